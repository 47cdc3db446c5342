/*
 * A full-screen canvas that runs the frame loop. showNotify starts a thread running run(). Each
 * frame, run measures elapsed time, looks at one queued key, lets currentScreen update and choose
 * the next widget, and repaints only what was marked. Input arrives on the UI thread: a key press
 * sets a bit in keyState and goes into a ring buffer kept in keyBuffer, and soft keys become the
 * codes -128 and -127. paused, keyState, startTime and the buffer indices are shared between
 * threads and are read and written while holding the lock on instance. Commands are held in two
 * slots chosen by priority and drawn by the canvas itself.
 */
package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Runs its own frame loop and draws its own soft keys; redraws cover only the dirty rectangle
 * dirtyLeft/dirtyTop/dirtyRight/dirtyBottom.
 */
public final class Screen extends Canvas implements CommandListener, Runnable {
   /**
    * The dirty rectangle as edges. Left greater than right means nothing is dirty.
    */
   private static int dirtyLeft;

   private static int dirtyTop;

   private static int dirtyRight;

   private static int dirtyBottom;

   public static Screen instance;

   private static boolean paused;

   /**
    * One bit per game action currently held down, set and cleared by the key handlers.
    */
   private int keyState;

   public static int width;

   public static int height;

   public static int contentHeight;

   /**
    * While running this is the absolute start time; while paused it holds the elapsed
    * milliseconds. Swapping between the two keeps the paused time out of frameTime.
    */
   private long startTime;

   private int frameTime;

   private int lastFrameTime;

   private int deltaTime;

   /**
    * The loop in run keeps going only while this equals its own thread, so setting it to null or
    * replacing it ends an older loop.
    */
   private Thread thread;

   /**
    * Set to 1 or 2 from the placement setting; addCommand puts priority 2 in the right slot.
    */
   public static int leftPriority;

   public static int rightPriority;

   public static Command pauseCommand;

   public static Command quitCommand;

   public static Command selectCommand;

   public static Command retryCommand;

   public static Command changeCommand;

   public static Command backCommand;

   public static Command blankCommand1;

   public static Command blankCommand2;

   public static Command blankLeftCommand;

   public static Command blankRightCommand;

   /**
    * Slots 0 to 7 hold queued keys, slot 8 is the read index and slot 9 the write index. One slot
    * always stays empty, so at most 7 keys wait at a time.
    */
   private static byte[] keyBuffer = new byte[10];

   public static Object font;

   private Command leftCommand;

   private Command rightCommand;

   public static short softKeyHeight;

   public static Widget currentScreen;

   public Screen(Display d) {
      instance = this;

      setFullScreenMode(true);
      width = getWidth();
      height = getHeight();

      // Keeps contentHeight 7 pixels above the bottom edge.
      contentHeight = height - 7;

      // Starts with an empty dirty rectangle, so nothing is redrawn until something is marked.
      resetDirty();

      startTime = System.currentTimeMillis();
   }

   public final void sizeChanged(int w, int h) {
      width = w;
      height = h;

      contentHeight = height - 7;
      setDirtyFull();
   }

   public final void hideNotify() {
      synchronized(instance) {
         if(!paused) {
            paused = true;
            // Turns the absolute start time into elapsed time. The paused check makes repeated
            // calls harmless.
            startTime = System.currentTimeMillis() - startTime;

            ResourceLoader.setPaused(true);

            EventSink.flush();

            if(currentScreen == Widget.introScreen) {
               Widget.introScreen.onActivate();

               setScreen(Widget.introScreen);
            }
         }
      }
      // Done outside the lock; the loop stops either through this or through the paused flag.
      thread = null;
   }

   /**
    * Blocks the calling thread until showNotify clears paused and calls notifyAll. An interrupt
    * just checks the flag again.
    */
   public static final void waitWhilePaused() {
      synchronized(instance) {
         while(paused) {
            try {
               instance.wait();
            } catch(InterruptedException e) {
            }
         }
      }
   }

   public final void showNotify() {
      synchronized(instance) {
         if(paused) {
            paused = false;

            ResourceLoader.setPaused(paused);
            keyState = 0;

            // Rebuilds the absolute start from the elapsed time. If 5000 ms had passed at pause
            // and the clock now reads T, startTime becomes T-5000 and frameTime continues from
            // 5000.
            startTime = System.currentTimeMillis() - startTime;

            setDirtyFull();

            LevelScene.fullRedraw = true;

            instance.notifyAll();
         }
      }
      // A new thread is started on every showNotify; any older loop stops because thread no longer
      // points to it.
      thread = new Thread(this);
      thread.start();
   }

   public final void run() {
      boolean isPaused;
      int inputState;
      long sTime;

      for(Thread t = Thread.currentThread(); t == thread;) {
         // Reads the shared state once under the lock, and the rest of the frame uses these
         // copies.
         synchronized(instance) {
            isPaused = paused;

            inputState = keyState;

            sTime = startTime;
         }

         if(isPaused) {
            break;
         }

         // Clearing at the start of the frame means only what is marked during this update gets
         // repainted.
         resetDirty();

         frameTime = (int)(System.currentTimeMillis() - sTime);

         deltaTime = frameTime - lastFrameTime;

         lastFrameTime = frameTime;

         byte key = 0;
         boolean pressed = false;
         synchronized(instance) {
            if(keyBuffer[9] != keyBuffer[8]) {
               pressed = true;

               // Looks at the oldest queued key without removing it.
               key = keyBuffer[keyBuffer[8]];
            }
         }

         Widget nextScreen = currentScreen.update(
               deltaTime, key, inputState);

         // The key is removed only when update returns a widget. A null result leaves the key
         // queued, so it is offered again next frame.
         if(pressed && nextScreen != null) {
            synchronized(instance) {
               keyBuffer[8] = (byte)((keyBuffer[8] + 1) % 8);
            }
         }

         if(nextScreen != null && nextScreen != currentScreen) {
            setScreen(nextScreen);
         }

         // An empty rectangle has dirtyLeft greater than dirtyRight, so no repaint happens.
         if(dirtyLeft < dirtyRight) {
            if(dirtyLeft < 0) {
               dirtyLeft = 0;
            }
            if(dirtyTop < 0) {
               dirtyTop = 0;
            }
            if(dirtyRight > width) {
               dirtyRight = width;
            }
            if(dirtyBottom > height) {
               dirtyBottom = height;
            }
            repaint(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft,
                  dirtyBottom - dirtyTop);

            // Waits for paint to finish, so the next frame cannot clear the dirty rectangle while
            // painting is still in progress.
            serviceRepaints();
         }

         if(GameMIDletECKO.task != 0) {
            try {
               Thread.sleep(100L);
            } catch(InterruptedException e) {
            }
         }
      }

      // Reached when the loop ends because of a pause; a running game is replaced by the pause
      // widget.
      if(currentScreen == Widget.gameScreen) {
         Widget.pauseScreen.onActivate();

         setScreen(Widget.pauseScreen);
      }
   }

   /**
    * Empties the key queue so keys pressed on the old screen are not given to the new one. It then
    * swaps the soft-key commands, tells the new widget which one it replaced, and marks the whole
    * screen dirty.
    */
   public final void setScreen(Widget newScreen) {
      synchronized(instance) {
         keyBuffer[8] = 0;
         keyBuffer[9] = 0;
      }

      Widget oldScreen = currentScreen;

      if(currentScreen != null) {
         removeCommand(currentScreen.leftCommand);
         removeCommand(currentScreen.rightCommand);
      }

      currentScreen = newScreen;
      if(currentScreen.leftCommand != null) {
         addCommand(currentScreen.leftCommand);
      }
      if(currentScreen.rightCommand != null) {
         addCommand(currentScreen.rightCommand);
      }

      currentScreen.onEnter(oldScreen);

      markDirty(0, 0, width, height);
   }

   /**
    * Needs the text table to be loaded. With placement 0 the left commands get priority 1 and the
    * right ones priority 2; otherwise the two are swapped. Since addCommand puts priority 2 on the
    * right, a nonzero placement moves pauseCommand to the right slot.
    */
   public static final void createCommands() {
      blankCommand1 = new Command("", Command.SCREEN, 1);
      blankCommand2 = new Command("", Command.SCREEN, 2);
      if(GameMIDletECKO.placement == 0) {
         leftPriority = 1;
         rightPriority = 2;
         blankLeftCommand = blankCommand1;
         blankRightCommand = blankCommand2;
      } else {
         leftPriority = 2;
         rightPriority = 1;
         blankLeftCommand = blankCommand2;
         blankRightCommand = blankCommand1;
      }
      pauseCommand = new Command(Tables.texts[128], Command.SCREEN,
            leftPriority);
      quitCommand = new Command(Tables.texts[124], Command.SCREEN, rightPriority);
      selectCommand = new Command(Tables.texts[127], Command.SCREEN,
            leftPriority);
      retryCommand = new Command(Tables.texts[126], Command.SCREEN,
            leftPriority);
      changeCommand = new Command(Tables.texts[132], Command.SCREEN,
            leftPriority);
      backCommand = new Command(Tables.texts[116], Command.SCREEN,
            rightPriority);
   }

   /**
    * Turns the soft-key codes queued by commandAction back into the widget's own commands.
    */
   public static final Command getCommandFor(int key, Widget scr) {
      if(key == -128) {
         return scr.leftCommand;
      }

      if(key == -127) {
         return scr.rightCommand;
      }

      return null;
   }

   /**
    * Codes 6/-6 and 7/-7 are taken as the left and right soft keys; a soft key with no command
    * falls through to being treated as a normal key. The assignment to keyState, rather than an
    * OR, means only the most recently pressed action counts as held.
    */
   public final void keyPressed(int keyCode) {
      Command command = null;

      switch(keyCode) {
      case -7:
      case 7:
         if(rightCommand != null) {
            command = rightCommand;
         }
         break;
      case -6:
      case 6:
         if(leftCommand != null) {
            command = leftCommand;
         }
         break;
      }

      if(command != null) {
         commandAction(command, this);
         return;
      }

      int action = getGameAction(keyCode);

      synchronized(instance) {
         keyState = 1 << action;
      }

      queueKey(action);
   }

   public final void keyReleased(int keyCode) {
      int action = getGameAction(keyCode);

      synchronized(instance) {
         keyState &=  ~(1 << action);
      }
   }

   /**
    * Number keys override the platform mapping: 1, 2 and 3 become UP, 4 LEFT, 6 RIGHT, 8 DOWN and
    * 5 FIRE. The keys 0, 7 and 9 become 16 plus the digit, giving 16, 23 and 25; star becomes 26
    * and pound 27. All of these stay below 32, so the shift into keyState fits in an int.
    */
   public final int getGameAction(int keyCode) {
      int action = super.getGameAction(keyCode);

      if((KEY_NUM0 <= keyCode && keyCode <= KEY_NUM9)) {
         switch(keyCode) {
         case KEY_NUM1:
         case KEY_NUM2:
         case KEY_NUM3:
            action = UP;
            break;
         case KEY_NUM4:
            action = LEFT;
            break;
         case KEY_NUM8:
            action = DOWN;
            break;
         case KEY_NUM6:
            action = RIGHT;
            break;
         case KEY_NUM5:
            action = FIRE;
            break;
         default:
            action = 16 + (keyCode - KEY_NUM0);
            break;
         }
      } else if(keyCode == KEY_STAR) {
         action = 26;
      } else if(keyCode == KEY_POUND) {
         action = 27;
      }
      return action;
   }

   /**
    * Only the current widget's commands are turned into keys; any other command is ignored.
    */
   public final void commandAction(Command action, Displayable d) {
      int k = -1;
      if(currentScreen.leftCommand == action) {
         k = -128;
      } else if(currentScreen.rightCommand == action) {
         k = -127;
      }

      if(k != -1) {
         queueKey(k);
      }
   }

   public final void queueKey(int key) {
      synchronized(instance) {
         // The buffer is full when advancing the write index would reach the read index. With read
         // at 0 and write at 7, the new key is dropped. Keys are stored as bytes, which holds -128
         // and -127.
         if((keyBuffer[9] + 1) % 8 != keyBuffer[8]) {
            keyBuffer[keyBuffer[9]] = (byte)key;
            keyBuffer[9] = (byte)((keyBuffer[9] + 1) % 8);
         }
      }
   }

   /**
    * Clips drawing to the dirty rectangle. The game widget is drawn by LevelScene for just that
    * area, and soft keys are drawn last, on top.
    */
   public final void paint(Graphics g) {
      g.setClip(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft,
            dirtyBottom - dirtyTop);

      if(currentScreen == Widget.gameScreen) {
         LevelScene.render(g, dirtyLeft, dirtyTop,
               dirtyRight - dirtyLeft,
               dirtyBottom - dirtyTop);
      } else {
         currentScreen.paint(g);
      }

      paintSoftKeys(g);
   }

   /**
    * Grows the dirty rectangle to cover the new area. Starting from empty, (10, 20, 30, 40) gives
    * left 10, right 40, top 20 and bottom 60.
    */
   public static final void markDirty(int x, int y, int w, int h) {
      int x2 = x + w;
      int y2 = y + h;
      if(x < dirtyLeft) {
         dirtyLeft = x;
      }

      if(x2 > dirtyRight) {
         dirtyRight = x2;
      }

      if(y < dirtyTop) {
         dirtyTop = y;
      }

      if(y2 > dirtyBottom) {
         dirtyBottom = y2;
      }
   }

   /**
    * The reversed extremes make the rectangle empty, so the next markDirty sets all four edges.
    */
   private static void resetDirty() {
      dirtyTop = Integer.MAX_VALUE;
      dirtyRight = 0;
      dirtyLeft = Integer.MAX_VALUE;
      dirtyBottom = 0;
   }

   public static final void setDirtyFull() {
      dirtyRight = width;
      dirtyLeft = 0;
      dirtyBottom = height;
      dirtyTop = 0;
   }

   /**
    * Moves the dirty rectangle without changing its size.
    */
   public static final void shiftDirty(int dx, int dy) {
      dirtyLeft += dx;
      dirtyRight += dx;

      dirtyTop += dy;
      dirtyBottom += dy;
   }

   /**
    * Priority 2 goes to the right slot and any other priority to the left, replacing whatever was
    * there before.
    */
   public final void addCommand(Command action) {
      if(action != null) {
         if(action.getPriority() == 2) {
            rightCommand = action;
         } else {
            leftCommand = action;
         }

         repaint();
      }
   }

   public final void removeCommand(Command action) {
      if(leftCommand == action) {
         leftCommand = null;
      }

      if(rightCommand == action) {
         rightCommand = null;
      }

      repaint();
   }

   // soft keys are handled by the canvas itself
   public final void setCommandListener(CommandListener l) {
   }

   public final void paintSoftKeys(Graphics g) {
      int y = height - softKeyHeight;
      if(leftCommand != null) {
         String leftLabel = leftCommand.getLabel();
         paintSoftKey(g, true, leftLabel,
               y, Widget.textWidth(font, leftLabel), false);
      }

      if(rightCommand != null) {
         String rightLabel = rightCommand.getLabel();
         paintSoftKey(g, false, rightLabel,
               y, Widget.textWidth(font, rightLabel), false);
      }
   }

   /**
    * The key box is 2 pixels wider than the text and lines up with the left or right edge. The
    * clip is reset to the full screen first, so the label is drawn even outside the dirty area. A
    * black background is filled only when lineOnly is set; paintSoftKeys passes false, so labels
    * are drawn over what is already there.
    */
   public final void paintSoftKey(Graphics g, boolean toLeft, String label,
         int y, int textWidth, boolean lineOnly) {
      g.setClip(0, 0, width, height);

      int w = 2 + textWidth;
      int x = toLeft ? 0 : width - w;
      int textX = x + 1;
      if(lineOnly) {
         g.setColor(0);
         g.fillRect(x, y, w, softKeyHeight);
      }

      Widget.drawText(font, g, 0xffffff, label, textX,
            y + 1, 0);
   }
}
