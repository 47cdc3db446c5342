package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game as MicroEmulator's Headless host runs it: the MIDlet is loaded by the host's own
 * class loader, with RMS in memory and the given JAD properties. The test reads and presses
 * through the game's classes as that loader holds them.
 */
public final class Phone {
   /**
    * Keys 2, 4, 5, 6 and 8 by their ASCII codes, and the soft keys -6 and -7.
    */
   static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   private final Common host;

   private MIDlet midlet;

   private Phone(Common host) {
      this.host = host;
   }

   /** Starts the MIDlet; properties are JAD lines such as "ENABLE-CHEATS: true". */
   public static Phone start(String... properties) throws Exception {
      // The host is read from a private field of Headless.
      Field f = Headless.class.getDeclaredField("emulator");
      f.setAccessible(true);
      Common host = (Common)f.get(new Headless());
      File jad = File.createTempFile("game", ".jad");
      // The JAD file is removed when the JVM exits.
      jad.deleteOnExit();
      try (FileWriter w = new FileWriter(jad)) {
         for (String p : properties) {
            w.write(p + "\n");
         }
      }
      List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--propertiesjad",
            jad.getPath(), "com.ixvovio.game.GameMIDletECKO"));
      host.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
            true, false), J2SEDevice.class);
      Phone phone = new Phone(host);
      phone.launch();
      return phone;
   }

   private void launch() throws Exception {
      host.initMIDlet(true);
      midlet = MIDletBridge.getCurrentMIDlet();
      // Any other current MIDlet means this one did not launch.
      if (!midlet.getClass().getName().equals("com.ixvovio.game.GameMIDletECKO")) {
         throw new IllegalStateException("the MIDlet did not start: " + midlet);
      }
   }

   /** Ends this run, as hiding the MIDlet does, and starts the MIDlet again on the same RMS. */
   public void restart() throws Exception {
      stop();
      launch();
   }

   public void stop() throws Exception {
      // Goes through the canvas's hideNotify, the same path as the MIDlet being hidden.
      call("Screen", "hideNotify", get("Screen", "instance"));
   }

   public boolean running() {
      return MIDletBridge.getCurrentMIDlet() == midlet;
   }

   private Class<?> type(String name) throws ClassNotFoundException {
      // A plain name is a class of package unnamed. It is resolved through the MIDlet's loader,
      // since the test's own copy of a class is a different class with separate statics.
      return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true,
            midlet.getClass().getClassLoader());
   }

   /** A static field of a game class, or a field of target when target is not null. */
   public Object get(String cls, String field) throws Exception {
      Field f = type(cls).getDeclaredField(field);
      f.setAccessible(true);
      return f.get(null);
   }

   public Object get(Object target, String field) throws Exception {
      Field f = target.getClass().getDeclaredField(field);
      f.setAccessible(true);
      return f.get(target);
   }

   public void set(String cls, String field, Object value) throws Exception {
      Field f = type(cls).getDeclaredField(field);
      f.setAccessible(true);
      f.set(null, value);
   }

   public int integer(String cls, String field) throws Exception {
      return ((Number)get(cls, field)).intValue();
   }

   /** Calls the method of that name and argument count, on target or statically. */
   public Object call(String cls, String method, Object target, Object... args) throws Exception {
      for (Method m : type(cls).getDeclaredMethods()) {
         if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            return m.invoke(target, args);
         }
      }
      throw new NoSuchMethodException(cls + "." + method);
   }

   public Object screen() throws Exception {
      return get("Screen", "currentScreen");
   }

   public boolean on(String widget) throws Exception {
      return screen() == get("Widget", widget);
   }

   /** Waits up to seconds for the Widget screen of that name. */
   public void waitFor(String widget, double seconds) throws Exception {
      long end = System.currentTimeMillis() + (long)(seconds * 1000);
      while (!on(widget)) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("not on " + widget + " after " + seconds + " s; on " + name(screen()));
         }
         Thread.sleep(20);
      }
   }

   /** The names of the Widget fields that hold this screen, for messages. */
   public String name(Object screen) throws Exception {
      String names = "";
      for (Field f : type("Widget").getDeclaredFields()) {
         f.setAccessible(true);
         // screen != null keeps unset fields from all matching a null screen.
         if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.get(null) == screen && screen != null) {
            names += "|" + f.getName();
         }
      }
      return names;
   }

   public void press(int keyCode) throws Exception {
      // 80 ms down and 120 ms after, so the game sees the press and the release apart.
      hold(keyCode, 80);
      Thread.sleep(120);
   }

   public void hold(int keyCode, long ms) throws Exception {
      Object canvas = get("Screen", "instance");
      call("Screen", "keyPressed", canvas, keyCode);
      Thread.sleep(ms);
      call("Screen", "keyReleased", canvas, keyCode);
   }

   /** From the start to the main menu: the splash, then the intro skipped phase by phase. */
   public void toMainMenu() throws Exception {
      // The splash may load for up to 20 s before the intro.
      waitFor("introScreen", 20);
      long end = System.currentTimeMillis() + 20000;
      while (!on("mainMenu") && System.currentTimeMillis() < end) {
         // Each FIRE skips one intro phase.
         press(FIRE);
         Thread.sleep(200);
      }
      waitFor("mainMenu", 5);
   }

   /** Sets the stored progress to level k, as clearing levels 0..k-1 does. */
   public void progress(int k) throws Exception {
      // visitedCount is set as well as the store, so the map opens the same levels without a
      // restart.
      call("RecordStorage", "writeFieldInt", null, 1, 0, 0, k);
      set("Widget", "visitedCount", k);
   }

   /** From the main menu: Play, the map walks to the node of the next level, then its picker. */
   public void toPicker() throws Exception {
      choose(0, "mapScreen");
      long end = System.currentTimeMillis() + 15000;
      int k = integer("Widget", "visitedCount");
      // Three levels per node, capped at 26: progress 5 gives node 1, progress 26 or more gives
      // node 8.
      int node = Math.min(k, 26) / 3;
      while (integer("Widget", "currentNode") != node || integer("Widget", "movingFrom") != -1) {
         if (System.currentTimeMillis() > end) throw new AssertionError("the map cursor did not arrive");
         Thread.sleep(400);
         // the key queue holds seven moves: a longer way is walked on from where the cursor stopped
         if (integer("Widget", "movingFrom") == -1 && integer("Widget", "currentNode") != node) {
            call("Widget", "playPath", null, integer("Widget", "currentNode"), node);
         }
      }
      // Lets the cursor settle before FIRE opens the picker.
      Thread.sleep(300);
      go(FIRE, "levelPicker");
   }

   /** From the main menu into the next unplayed level; waits until the player stands. */
   public void startLevel() throws Exception {
      toPicker();
      go(FIRE, "gameScreen");
      Thread.sleep(500);
   }

   public Object player() throws Exception {
      return get("LevelScene", "player");
   }

   public int playerX() throws Exception {
      return ((Number)get(player(), "posX")).intValue();
   }

   /** Runs towards x, holding the direction key until the player is there or time is up. */
   public void runTo(int x, double seconds) throws Exception {
      long end = System.currentTimeMillis() + (long)(seconds * 1000);
      int key = playerX() < x ? RIGHT : LEFT;
      Object canvas = get("Screen", "instance");
      // The key is held rather than pressed, so the player keeps running until it is released.
      call("Screen", "keyPressed", canvas, key);
      try {
         while ((key == RIGHT ? playerX() < x : playerX() > x) && on("gameScreen")
               && System.currentTimeMillis() < end) {
            Thread.sleep(10);
         }
      } finally {
         // Released even when a call throws, so a held key does not leak into the next step.
         call("Screen", "keyReleased", canvas, key);
      }
   }

   /** Every sprite of the stage: the moving actors and the other objects. */
   public java.util.List<Object> sprites() throws Exception {
      java.util.List<Object> all = new java.util.ArrayList<Object>();
      for (String list : new String[] { "actors", "objects" }) {
         Object[] sprites = (Object[])get("LevelScene", list);
         for (int i = 0; sprites != null && i < sprites.length; ++i) {
            if (sprites[i] != null) all.add(sprites[i]);
         }
      }
      return all;
   }

   public java.util.List<Object> sprites(int kind) throws Exception {
      java.util.List<Object> found = new java.util.ArrayList<Object>();
      for (Object s : sprites()) {
         if (((Number)get(s, "type")).intValue() == kind) found.add(s);
      }
      return found;
   }

   /**
    * Plays the level as a player would: runs to the goal, then back and forth over the picture
    * stages' orbs, closing hint dialogs; watch is called every step. Ends on the level-clear flash
    * or on game over.
    */
   public void play(Runnable watch, double seconds) throws Exception {
      long end = System.currentTimeMillis() + (long)(seconds * 1000);
      // Heads for x 600 first, then swings between 500 and 600 each time it comes within 10 px.
      int target = 600;
      while (!on("flashScreen") && !on("exitMenu")) {
         if (System.currentTimeMillis() > end) throw new AssertionError("the level did not end");
         if (watch != null) watch.run();
         if (on("gameScreen")) {
            int x = playerX();
            if (Math.abs(x - target) < 10) target = target == 600 ? 500 : 600;
            runTo(target, 0.3);
         } else if (on("resultDialog")) {
            press(FIRE);
         } else {
            Thread.sleep(50);
         }
      }
   }

   /** The first list or grid in the widget's tree, the one that takes the keys. */
   public Object list(Object widget) throws Exception {
      int type = ((Number)get(widget, "type")).intValue();
      // A widget of type 12 or 16 is taken as the list or grid. The search is depth-first.
      if (type == 12 || type == 16) return widget;
      Object[] children = (Object[])get(widget, "children");
      for (int i = 0; children != null && i < children.length; ++i) {
         Object found = list(children[i]);
         if (found != null) return found;
      }
      return null;
   }

   /**
    * Presses key and waits for the target screen. A key queued while the screen changes is
    * dropped, as on the phone, so it is pressed again while the screen stays as it was.
    */
   public void go(int key, String target) throws Exception {
      Object from = screen();
      // Up to four presses, each given 1.5 s for the screen to change.
      for (int n = 0; n < 4 && screen() == from; ++n) {
         press(key);
         for (int wait = 0; wait < 75 && screen() == from; ++wait) Thread.sleep(20);
      }
      // The screen may pass through others before reaching the target.
      waitFor(target, 15);
   }

   /** Moves the cursor to item index and selects it, which leads to the target screen. */
   public void choose(int index, String target) throws Exception {
      move(index);
      go(FIRE, target);
   }

   /** Moves the current screen's cursor to item index and selects it. */
   public void choose(int index) throws Exception {
      move(index);
      press(FIRE);
   }

   private void move(int index) throws Exception {
      Object list = list(screen());
      boolean vertical = ((Boolean)get(list, "vertical")).booleanValue();
      // At most 20 steps, so a cursor that does not move cannot loop forever.
      for (int n = 0; n < 20; ++n) {
         int selected = ((Number)get(list, "selected")).intValue();
         if (selected == index) break;
         // With vertical set the cursor steps with RIGHT and LEFT, otherwise with DOWN and UP.
         press(selected < index ? (vertical ? RIGHT : DOWN) : (vertical ? LEFT : UP));
      }
   }

   /** The lines a text widget shows, joined by spaces. */
   public String text(Object widget) throws Exception {
      String[] lines = (String[])get(widget, "lines");
      String s = "";
      for (int i = 0; lines != null && i < lines.length; ++i) {
         s += (i > 0 ? " " : "") + lines[i];
      }
      return s;
   }

   public String text(String widget) throws Exception {
      return text(get("Widget", widget));
   }

   public String texts(int index) throws Exception {
      return (String)call("Tables", "getText", null, index);
   }

   public int stored(int store, int field) throws Exception {
      return ((Number)call("RecordStorage", "readFieldInt", null, store, 0, field)).intValue();
   }

   /** The colour at (x, y) of what the host's display shows. */
   public int pixel(int x, int y) {
      Object image = ((org.microemu.device.j2se.J2SEMutableImage)org.microemu.device.DeviceFactory.getDevice()
            .getDeviceDisplay().getDisplayImage()).getImage();
      // Alpha is masked off to match colours read with getRGB.
      return ((java.awt.image.BufferedImage)image).getRGB(x, y) & 0xFFFFFF;
   }

   public String softKey(String side) throws Exception {
      Object command = get(get("Screen", "instance"), side);
      return command == null ? null : ((javax.microedition.lcdui.Command)command).getLabel();
   }
}
