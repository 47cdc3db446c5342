/*
 * Runs one level of a tile-scrolling game. It loads tile images, sprite images, a run-length coded
 * layered map and a sprite file for each stage, then moves, collides and draws everything each
 * frame. startLevel fills the shared static state. update advances the player, the actors and the
 * camera and returns event flags. render draws the frame and records the camera position it drew,
 * which the next update compares against to detect scrolling. Collision is swept, with times in
 * 20.12 fixed point where 4096 is the whole move; the small state value sequences loading, stage
 * changes driven by task 3 and the level end.
 */
package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene
{
  /**
   * Phase of the level as update reads it: 0 playing, 1 freshly loaded and waiting for its first
   * update, 2 stage change while task 3 runs, 3 all stages done, 4 resuming after a stage change.
   */
  private static int state;
  private static int viewWidth;
  private static int viewHeight;
  private static Image[] tileImages;
  /**
   * Holds the last drawn tile frame. render swaps it with scrollBuffer after each scrolled frame,
   * so the two images and their Graphics must always be swapped together.
   */
  private static Image backBuffer;
  private static Graphics backGraphics;
  private static Image scrollBuffer;
  private static Graphics scrollGraphics;
  /**
   * Indexed by tile number. The low 4 bits decide collision: 0 lets sprites pass, 15 is a full
   * block, and any other value takes the slope path in checkTileRow.
   */
  private static short[] tileFlags;
  private static int layerCount;
  private static int rows;
  private static int cols;
  /**
   * Indexed [layer][row][col]. Layer 0 is ground and uses bit 0x200 as its revealed mark. Layers 1
   * and 2 are drawn over it only in stage 0. Layer 3 is the collision layer and is drawn in every
   * stage; checkTileRow uses its bit 0x100 as a mark that exists only during one collideTiles
   * call.
   */
  private static short[][][] layers;
  private static int mapWidth;
  private static int mapHeight;
  private static int stageCount;
  /**
   * cameraX and cameraY are where update wants the view. drawnX and drawnY are where render last
   * drew it; render sets them equal again at the end of each frame.
   */
  private static int cameraX;
  private static int cameraY;
  private static int drawnX;
  private static int drawnY;
  /**
   * Sub-pixel camera progress, with 12 fraction bits. A nonzero value keeps horizontal easing
   * running on later frames.
   */
  private static int scrollXFrac;
  private static int scrollYFrac;
  public static boolean fullRedraw;
  /**
   * The tile bounds and box spans below are shared by collideTiles and checkTileRow for the
   * current sweep.
   */
  private static int minRow;
  private static int maxRow;
  private static int minCol;
  private static int maxCol;
  private static int spanCols;
  private static int spanRows;
  /**
   * Move, start box and earliest hit are shared with timeOfImpact. Both collideSprites and
   * collideTiles overwrite them, so the two passes must never run interleaved.
   */
  private static int moveX;
  private static int moveY;
  private static int startLeft;
  private static int startRight;
  private static int startTop;
  private static int startBottom;
  private static int hitTime;
  private static int hitSide;
  public static int level;
  private static int world;
  private static int mapIndex;
  public static int area;
  private static boolean tilesLoaded;
  private static boolean spritesLoaded;
  private static boolean mapLoaded;
  /**
   * Stage 0 is the playfield with revealable ground. In later stages only the collision layer is
   * drawn, over the back buffer and the banner.
   */
  public static int stage;
  public static int targetsLeft;
  public static int stageStartTime;
  private static Sprite introSprite;
  /**
   * Starts at 6 when the player is read from a stage file. onTimeoutTick subtracts one; falling to
   * the map bottom sets it to 0.
   */
  private static int lives;
  /**
   * Reset to 0 at the start of each moving frame and raised through setHudLevel. It picks the HUD
   * icon, so it must stay within the three entries of hudImages.
   */
  private static int hudLevel;
  public static Image[][] spriteImages;
  public static Image[][] platformImages;
  public static Image[][] itemImages;
  public static Image[][] effectImages;
  public static int effectWidth;
  public static int effectHeight;
  private static Image[] hudImages;
  private static int hudIconWidth;
  private static int hudHeight;
  public static Image banner;
  public static int bannerX;
  public static int bannerY;
  private static Graphics bannerGraphics;
  private static Image[] bannerTiles;
  private static int bannerBase;
  private static int bannerIndex;
  /**
   * The player is kept outside every list. Its parent field holds a small marker sprite of kind
   * 8192, which does sit in actors.
   */
  private static Sprite player;
  /**
   * objects is the stage's full object list and visibleObjects the part overlapping the view. Both
   * are kept sorted by y and then x by addSprite. actors are appended in load order.
   */
  private static Sprite[] objects;
  private static int objectCount;
  private static Sprite[] visibleObjects;
  private static int visibleCount;
  private static Sprite[] actors;
  private static int actorCount;
  /**
   * Actor indices where the kind-2 and kind-4 groups began in loadStage. update collides the
   * player with the actors in [platformStart, enemyStart), and collides each actor at enemyStart
   * or above with the actors before it.
   */
  private static int platformStart;
  private static int enemyStart;
  /**
   * Game time in milliseconds, advanced only in whole steps of update. elapsed collects the deltas
   * until it exceeds 50.
   */
  private static int time;
  private static int elapsed;
  public static Random random = new Random();
  public static int collectibleCount;
  public static int collected;
  private static boolean skipTimeout;
  
  public static final void init()
  {
    // Both buffers are full-view images, so the scroll copy in render can shift one into the
    // other.
    viewWidth = Screen.width;
    viewHeight = Screen.height;
    
    backBuffer = Image.createImage(viewWidth, viewHeight);
    backGraphics = backBuffer.getGraphics();
    scrollBuffer = Image.createImage(viewWidth, viewHeight);
    scrollGraphics = scrollBuffer.getGraphics();
    
    // The banner is 9 by 4 tiles of 16 pixels, which is the layout revealTiles and buildBanner
    // draw into.
    banner = Image.createImage(144, 64);
    bannerGraphics = banner.getGraphics();
    
    // Centres the banner horizontally and puts its top 48 pixels above the view centre. For a 176
    // by 208 view that gives bannerX 16 and bannerY 56.
    bannerX = (viewWidth >> 1) - (banner.getWidth() >> 1);
    bannerY = (viewHeight >> 1) - 3 * banner.getHeight() / 4;
    
    // Only a starting capacity: addSprite doubles the array whenever it fills.
    visibleObjects = new Sprite[24];
  }
  
  /**
   * Returns 0 for a quiet frame, 1 when the last stage was finished, 2 when no lives remain, 6
   * once the finished state is reached, a door code, or the OR of the flags returned by the
   * sprites' update calls. Bit 1 of those flags is set whenever the whole view must be redrawn.
   */
  public static final int update(int keys, int delta)
  {
    int result = 0;
    elapsed += delta;
    // Logic runs only once more than 50 ms have built up, and then as one step covering all of
    // them. For example, deltas of 20 do nothing on two calls and give a single 60 ms step on the
    // third.
    if (elapsed > 50)
    {
      time += elapsed;
      int step = elapsed;
      elapsed = 0;
      
      if (GameMIDletECKO.cheatsEnabled)
      {
        // Cheat key 0 jumps straight to the last stage and clears the targets so the stage ends
        // next frame.
        if ((keys & 0x10000) != 0)
        {
          // Jumping skips the normal stage-1 path in loadStage, so the same back-buffer clear and
          // freeing of non-blocking tile images is done here.
          if (state == 0)
          {
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, viewWidth, viewHeight);
            for (int n = tileImages.length - 1; n >= 0; n--) {
              if ((tileFlags[n] & 0xF) == 0) {
                tileImages[n] = null;
              }
            }
          }
          stage = stageCount - 1;
          loadStage();
          
          bannerGraphics.setColor(0);
          bannerGraphics.fillRect(0, 0, banner.getWidth(), banner.getHeight());
          revealTiles(0, 0, 9, 4);
          
          targetsLeft = 0;
        }
        else if ((keys & 0x800000) != 0) {
          skipTimeout = true;
        }
      }
      if (state != 0)
      {
        // On the first frame after loading, every actor clock and the player clock start at the
        // current time. The camera is placed near the player and a full redraw is requested.
        if (state == 1)
        {
          for (int n = actorCount - 1; n >= 0; n--) {
            actors[n].stateTime = time;
            actors[n].lastTime = time;
          }
          player.stateTime = time;
          player.lastTime = time;
          player.dirty = false;
          // A large negative pathIndex makes time - pathIndex exceed 3000 at once.
          player.pathIndex = -1073741824;
          state = 0;
          
          drawnX = cameraX = Math.max(0, player.posX - viewWidth);
          drawnY = cameraY = Math.max(0, player.posY - viewHeight);
          fullRedraw = true;
          
          // The sound is chosen by world, so world must be 0 to 2.
          int[] worldEvents = { 131075, 131076, 131077 };
          EventSink.playSound(worldEvents[world]);
        }
        else
        {
          if (state == 2)
          {
            // While task 3 loads the next stage, only the intro sprite moves. When the task is no
            // longer 3, stage 1 gets a black banner and back buffer before the level moves to
            // state 4.
            if (GameMIDletECKO.task != 3)
            {
              if (stage == 1)
              {
                bannerGraphics.setColor(0);
                bannerGraphics.fillRect(0, 0, banner.getWidth(), banner.getHeight());
                
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, viewWidth, viewHeight);
                
                EventSink.playSound(131078);
              }
              state = 4;
            }
            else
            {
              result = introSprite.update(time, step, cameraX, cameraY, viewWidth, viewHeight);
              Screen.shiftDirty(-cameraX, -cameraY);
            }
            return result;
          }
          if (state == 3)
          {
            EventSink.playSound(131079);
            return 6;
          }
          if (state == 4)
          {
            // Moves the player's state clock forward by the time the stage change took. Putting
            // drawnX one pixel off the camera makes the next frame count as scrolled, so the whole
            // view is marked dirty and the visible list is rebuilt.
            player.stateTime += time - stageStartTime;
            drawnX = cameraX - 1;
            state = 0;
            // Restarts the interval that onTimeoutTick measures, so time spent loading does not
            // cost a life.
            player.pathIndex = time;
            return 0;
          }
        }
      }
      // A sprite left in player.nextSibling ends the frame at once. Its params[0] fills the upper
      // 16 bits of the result and bits 0x2 and 0x8 are set, so params[0] of 3 returns 0x3000A.
      if (player.nextSibling != null)
      {
        Sprite door = player.nextSibling;
        player.nextSibling = null;
        return door.params[0] << 16 | 0x2 | 0x8;
      }
      // With no targets left the level moves to the next stage. Stage 1 starts task 3 and keeps
      // the kind-512 visible object as the intro sprite. A later stage below stageCount does the
      // same without looking for an intro sprite, and the stage after the last switches to the
      // finished state.
      if (targetsLeft == 0)
      {
        stageStartTime = time;
        stage++;
        if (stage == 1)
        {
          for (int n = visibleCount - 1; n >= 0; n--) {
            if (visibleObjects[n].type == 512)
            {
              introSprite = visibleObjects[n];
              break;
            }
          }
          EventSink.playSound(589825);
          GameMIDletECKO.startTask(3);
          player.blinking = false;
          state = 2;
          return result;
        }
        if (stage < stageCount)
        {
          GameMIDletECKO.startTask(3);
          player.blinking = false;
          state = 2;
        }
        else
        {
          state = 3;
          Screen.markDirty(0, 0, viewWidth, viewHeight);
          result = 1;
        }
        return result;
      }
      // Checked before any movement, so the frame where lives reach 0 still runs completely and
      // the level ends on the following update.
      if (lives == 0)
      {
        EventSink.playSound(131080);
        return 2;
      }
      // Snapshots taken before movement; the comparison after the sprite updates decides whether
      // the HUD strip is redrawn.
      int oldLives = lives;
      int oldHud = hudLevel;
      hudLevel = 0;
      
      // Every sprite moves first and collisions are resolved afterwards. The player meets
      // platforms (kind 2) and visible objects of kinds 32 and 64 before the tile pass, so those
      // responses take effect before tiles are tested.
      player.moveStep(keys, time, step);
      for (int n = actorCount - 1; n >= 0; n--) {
        actors[n].moveStep(keys, time, step);
      }
      collideSprites(player, actors, platformStart, enemyStart, 2);
      collideSprites(player, visibleObjects, 0, visibleCount, 96);
      
      collideTiles(player, false);
      if (player.posX < 0) {
        player.posX = 0;
      }
      if (player.posX > mapWidth - player.width) {
        player.posX = mapWidth - player.width;
      }
      if (player.posY < 0) {
        player.posY = 0;
      }
      // Reaching the bottom of the map sets lives to 0, which ends the level on the next update.
      if (player.posY > mapHeight - player.height)
      {
        player.posY = mapHeight - player.height;
        lives = 0;
      }
      // the marker follows above the player's head
      Sprite marker = player.parent;
      marker.posX = player.posX + (player.width >> 1) - (marker.width >> 1);
      marker.posY = player.posY - 32;
      
      // Each actor from enemyStart upward is tested only against actors with lower indices, so
      // each pair is tried at most once. The masks are sums of kind values: 8198 covers kinds 2, 4
      // and 8192; 6 covers 2 and 4; 22 covers 2, 4 and 16.
      for (int n = actorCount - 1; n >= enemyStart; n--)
      {
        Sprite actor = actors[n];
        int mask = 0;
        switch (actor.type)
        {
        case 4: 
          mask = 8198;
          break;
        case 16: 
          mask = 6;
          break;
        case 32768: 
        case 65536: 
          mask = 22;
          break;
        default: 
          break;
        }
        if (mask != 0) {
          collideSprites(actor, actors, 0, n, mask);
        }
      }
      // The second player pass covers actor kinds 4, 8, 2048, 4096, 32768 and 65536 (104460), and
      // visible objects of kinds 128, 256 and 512 (896).
      collideSprites(player, actors, 0, actorCount, 104460);
      collideSprites(player, visibleObjects, 0, visibleCount, 896);
      
      int flags = player.update(time, step, cameraX, cameraY, viewWidth, viewHeight);
      
      // The target keeps the player a quarter of the view from the edge it faces away from. Facing
      // right with a 176-pixel view and posX 300 gives 300 - 44 = 256. Facing left with width 11
      // gives 300 + 11 + 44 - 176 = 179.
      boolean facing = player.facingLeft;
      if (facing) {
        cameraX = player.posX + player.width + viewWidth * 25 / 100 - viewWidth;
      } else {
        cameraX = player.posX - viewWidth * 25 / 100;
      }
      // ease the camera towards its target, fractions kept in 20.12 fixed point
      if ((scrollXFrac != 0) || (player.lastFacingLeft != facing))
      {
        int targetX = cameraX;
        int dx = cameraX - drawnX;
        // The cap is step × 1024 in 20.12, which is a quarter pixel per millisecond. A 60 ms step
        // allows 61440, which is 15 pixels.
        int maxStep = step * 2 * 512000 / 1000;
        if (dx < 0)
        {
          int want;
          if ((want = -dx << 12) < maxStep) {
            scrollXFrac -= want;
          } else {
            scrollXFrac -= maxStep;
          }
        }
        else
        {
          int want;
          if ((want = dx << 12) < maxStep) {
            scrollXFrac += want;
          } else {
            scrollXFrac += maxStep;
          }
        }
        int whole = scrollXFrac >> 12;
        cameraX = drawnX + whole;
        scrollXFrac -= whole << 12;
        // A fraction of 1 marks easing as unfinished, so the next frame eases again even though no
        // whole pixel is pending.
        if ((cameraX != targetX) && (scrollXFrac == 0)) {
          scrollXFrac = 1;
        } else if (cameraX == targetX) {
          scrollXFrac = 0;
        }
      }
      boolean followY = false;
      int mode;
      // Vertical easing applies in two cases. In player state 3 without horizontal speed, the
      // player is held a quarter view from the top. In state 0, the camera only eases when the
      // target lies above the drawn view. In every other case followY stays false and cameraY
      // jumps straight to its target.
      if (((mode = player.state) == 3) && (player.velX == 0))
      {
        cameraY = player.posY - viewHeight * 25 / 100;
        followY = true;
      }
      else
      {
        cameraY = player.posY + player.height + viewHeight * 25 / 100 - viewHeight;
        if ((mode == 0) && (cameraY < drawnY)) {
          followY = true;
        }
      }
      if (followY)
      {
        int targetY = cameraY;
        int dy = cameraY - drawnY;
        // The cap grows with view height: a 60 ms step in a 208-pixel view allows 60 × 4096 × 104
        // / 1000 = 25559, about 6 pixels.
        int maxStep = (step << 12) * (viewHeight >> 1) / 1000;
        if (dy < 0)
        {
          int want;
          if ((want = -dy << 12) < maxStep) {
            scrollYFrac -= want;
          } else {
            scrollYFrac -= maxStep;
          }
        }
        else
        {
          int want;
          if ((want = dy << 12) < maxStep) {
            scrollYFrac += want;
          } else {
            scrollYFrac += maxStep;
          }
        }
        int whole = scrollYFrac >> 12;
        cameraY = drawnY + whole;
        scrollYFrac -= whole << 12;
        if (cameraY == targetY) {
          scrollYFrac = 0;
        }
        if ((cameraY < targetY) && (!followY))
        {
          cameraY = targetY;
          scrollYFrac = 0;
        }
      }
      // Clamping to the map also clears the fraction, so easing does not keep pushing against the
      // edge.
      if (cameraX < 0)
      {
        cameraX = 0;
        scrollXFrac = 0;
      }
      if (cameraX > mapWidth - viewWidth)
      {
        cameraX = mapWidth - viewWidth;
        scrollXFrac = 0;
      }
      if (cameraY < 0)
      {
        cameraY = 0;
        scrollYFrac = 0;
      }
      if (cameraY > mapHeight - viewHeight)
      {
        cameraY = mapHeight - viewHeight;
        scrollYFrac = 0;
      }
      // Actor dirty flags are cleared before each update, so render draws only actors that their
      // update marked again.
      for (int n = actorCount - 1; n >= 0; n--)
      {
        Sprite actor = actors[n];
        actor.dirty = false;
        flags |= actor.update(time, step, cameraX, cameraY, viewWidth, viewHeight);
      }
      for (int n = visibleCount - 1; n >= 0; n--) {
        flags |= visibleObjects[n].update(time, step, cameraX, cameraY, viewWidth, viewHeight);
      }
      Screen.shiftDirty(-cameraX, -cameraY);
      if ((hudLevel != oldHud) || (lives != oldLives))
      {
        Screen.markDirty(0, 0, viewWidth, hudHeight);
        // The sound plays only when the HUD level rises from 0. The table is indexed by world.
        if ((hudLevel != oldHud) && (oldHud == 0))
        {
          int[] hudEvents = { -1, -1, -1 };
          EventSink.playSound(hudEvents[world]);
        }
      }
      // The banner area is redrawn every frame during stages after the first.
      if (stage > 0) {
        Screen.markDirty(bannerX, bannerY, 144, 64);
      }
      boolean scrolled = (cameraX != drawnX) || (cameraY != drawnY);
      // Any scroll marks the whole view dirty. Then the visible list is trimmed and refilled,
      // relying on both lists being sorted by y then x.
      if ((fullRedraw) || (scrolled))
      {
        flags |= 1;
        Screen.markDirty(0, 0, viewWidth, viewHeight);
        if (scrolled)
        {
          int right = cameraX + viewWidth;
          int bottom = cameraY + viewHeight;
          
          // drop visible objects that left the view
          if (cameraY < drawnY)
          {
            // Sorted by y, so when the view moves up the objects now below the view sit at the
            // tail and are dropped without shifting.
            for (int n = visibleCount - 1; (n >= 0) && (visibleObjects[n].posY >= bottom); n--) {
              visibleCount--;
            }
          }
          else if (cameraY > drawnY)
          {
            // Moving down, objects wholly above the view are dropped from the front. The scan
            // stops at the first object starting inside the view; objects that straddle the top
            // are kept and the scan goes past them.
            for (int n = 0; n < visibleCount; n++)
            {
              Sprite obj = visibleObjects[n];
              if (obj.posY + obj.height < cameraY)
              {
                visibleCount--;
                if (visibleCount > n)
                {
                  System.arraycopy(visibleObjects, n + 1, visibleObjects, n, visibleCount - n);
                  n--;
                }
              }
              else if (obj.posY >= cameraY) {
                break;
              }
            }
          }
          if (cameraX < drawnX)
          {
            for (int n = visibleCount - 1; n >= 0; n--)
            {
              Sprite obj = visibleObjects[n];
              if (obj.posX >= right)
              {
                visibleCount--;
                if (visibleCount > n) {
                  System.arraycopy(visibleObjects, n + 1, visibleObjects, n, visibleCount - n);
                }
              }
            }
          }
          else if (cameraX > drawnX)
          {
            for (int n = visibleCount - 1; n >= 0; n--)
            {
              Sprite obj = visibleObjects[n];
              if (obj.posX + obj.width < cameraX)
              {
                visibleCount--;
                if (visibleCount > n) {
                  System.arraycopy(visibleObjects, n + 1, visibleObjects, n, visibleCount - n);
                }
              }
            }
          }
          // add objects that came into the view
          if (cameraY < drawnY)
          {
            // Moving up, objects above the old top that overlap the new view are added. At the
            // first object at or below the old top, the rest of the view's rows are scanned only
            // for horizontal overlap, which covers a sideways move made in the same frame, and the
            // method returns. addSprite ignores sprites already listed.
            for (int n = 0; n < objectCount; n++)
            {
              Sprite obj = objects[n];
              // Inactive kind-128 objects are never brought into view; every other kind is
              // considered whether active or not.
              if ((obj.active) || (obj.type != 128))
              {
                if (obj.posY >= drawnY)
                {
                  for (int m = n; (m < objectCount) && (objects[m].posY < bottom); m++)
                  {
                    Sprite other = objects[m];
                    if ((other.posX + other.width > cameraX) && (other.posX < right)) {
                      addSprite(other, 2);
                    }
                  }
                  return flags;
                }
                if ((obj.posY + obj.height > cameraY) && (obj.posX + obj.width > cameraX) && (obj.posX < right)) {
                  addSprite(obj, 2);
                }
              }
            }
          }
          else if (cameraY > drawnY)
          {
            // The mirror of the upward case: walking back from the end, objects below the old
            // bottom are added, then the old vertical band is re-scanned for horizontal overlap.
            int oldBottom = drawnY + viewHeight;
            for (int n = objectCount - 1; n >= 0; n--)
            {
              Sprite obj = objects[n];
              if ((obj.active) || (obj.type != 128))
              {
                if (obj.posY < oldBottom)
                {
                  for (int m = n; (m >= 0) && (objects[m].posY >= drawnY); m--)
                  {
                    Sprite other = objects[m];
                    if ((other.posX + other.width > cameraX) && (other.posX < right)) {
                      addSprite(other, 2);
                    }
                  }
                  return flags;
                }
                if ((obj.posY < bottom) && (obj.posX + obj.width > cameraX) && (obj.posX < right)) {
                  addSprite(obj, 2);
                }
              }
            }
          }
          else if (cameraX != drawnX)
          {
            // A purely horizontal scroll scans objects from the top until one starts below the
            // view and adds those overlapping it.
            for (int n = 0; n < objectCount; n++)
            {
              Sprite obj = objects[n];
              if ((obj.active) || (obj.type != 128))
              {
                if (obj.posY >= bottom) {
                  return flags;
                }
                if ((obj.posY + obj.height > cameraY) && (obj.posX + obj.width > cameraX) && (obj.posX < right)) {
                  addSprite(obj, 2);
                }
              }
            }
          }
        }
      }
      return flags;
    }
    return 0;
  }
  
  /**
   * Keeps the highest value set during the current frame; update resets it to 0 before movement.
   */
  public static final void setHudLevel(int value)
  {
    if (value > hudLevel) {
      hudLevel = value;
    }
  }
  
  /**
   * Costs one life and vibrates whenever more than 3000 ms passed since player.pathIndex, then
   * restarts that interval. The cheat flag skipTimeout disables it.
   */
  public static final void onTimeoutTick()
  {
    if ((GameMIDletECKO.cheatsEnabled) && (skipTimeout)) {
      return;
    }
    if (time - player.pathIndex > 3000)
    {
      lives--;
      player.pathIndex = time;
      
      EventSink.vibrate(200);
    }
  }
  
  /**
   * The player's y in view coordinates, using the camera update last computed.
   */
  public static final int getPlayerScreenY()
  {
    return player.posY - cameraY;
  }
  
  /**
   * Appends to actors (list 0) without checking for duplicates. For objects (1) and visible
   * objects (2) it inserts in y-then-x order and does nothing if the sprite is already there. A
   * full array is doubled first; the chosen list must not be null.
   */
  public static final void addSprite(Sprite sprite, int listId)
  {
    Sprite[] list = null;
    int count = 0;
    switch (listId)
    {
    case 0: 
      list = actors;
      count = actorCount;
      break;
    case 1: 
      list = objects;
      count = objectCount;
      break;
    case 2: 
      list = visibleObjects;
      count = visibleCount;
      break;
    default: 
      break;
    }
    int length;
    if ((length = list.length) == 0)
    {
      list = new Sprite[8];
    }
    else if (count == length)
    {
      Sprite[] old = list;
      list = new Sprite[length * 2];
      System.arraycopy(old, 0, list, 0, length);
    }
    boolean placed = false;
    if (listId != 0)
    {
      // keep the list sorted by y, then x
      int sx = sprite.posX;
      int sy = sprite.posY;
      int n = 0;
      while (n < count)
      {
        Sprite other = list[n];
        if (sprite == other)
        {
          placed = true;
          break;
        }
        // Passes entries above the sprite or on the same row at the same or smaller x, so a new
        // sprite goes after equal positions. Inserting y 20 into y values 10, 20, 30, with x at
        // least that of the existing 20, stops at index 2.
        if ((sy >= other.posY) && ((sy != other.posY) || (sx >= other.posX)))
        {
          n++;
          continue;
        }
        System.arraycopy(list, n, list, n + 1, count - n);
        list[n] = sprite;
        placed = true;
        count++;
        break;
      }
    }
    if (!placed)
    {
      list[count] = sprite;
      count++;
    }
    switch (listId)
    {
    case 0: 
      actors = list;
      actorCount = count;
      return;
    case 1: 
      objects = list;
      objectCount = count;
      return;
    case 2: 
      visibleObjects = list;
      visibleCount = count;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Removes the first match from the end and shifts later actors down one slot, keeping their
   * order. Nothing happens if the sprite is not listed.
   */
  public static final void removeActor(Sprite sprite)
  {
    for (int n = actorCount - 1; n >= 0; n--) {
      if (sprite == actors[n])
      {
        actors[n] = null;
        
        System.arraycopy(actors, n + 1, actors, n, actorCount - n - 1);
        
        actorCount--;
        return;
      }
    }
  }
  
  /**
   * Looks up the collision-layer tile under a map pixel. x and y must lie inside the map, since
   * nothing is clamped.
   */
  public static final int getTileFlags(int x, int y)
  {
    int row = y / 16;
    int col = x / 16;
    return tileFlags[layers[3][row][col]];
  }
  
  /**
   * Swept box test of mover against others[from..to) whose kind shares a bit with kindMask.
   * Positions are taken at the start of the frame (lastPosX/lastPosY) and the move is this frame's delta
   * of each sprite. Leaves the shared start box, move and hitTime fields set for the last pair
   * tested.
   */
  private static void collideSprites(Sprite mover, Sprite[] others, int from, int to, int kindMask)
  {
    startLeft = mover.lastPosX;
    startRight = startLeft + mover.width - 1;
    startTop = mover.lastPosY;
    startBottom = startTop + mover.height - 1;
    int moverDx = mover.posX - mover.lastPosX;
    int moverDy = mover.posY - mover.lastPosY;
    
    // hitTime starts at one whole move. A pair is reported only if its impact is no later than the
    // earliest hit so far whose handler returned true.
    hitTime = 4096;
    for (int n = from; n < to; n++)
    {
      Sprite other = others[n];
      if ((other.active) && (other.visible) && ((other.type & kindMask) > 0))
      {
        int left = other.lastPosX;
        int top = other.lastPosY;
        int right = left + other.width - 1;
        int bottom = top + other.height - 1;
        int otherDx = other.posX - other.lastPosX;
        int otherDy = other.posY - other.lastPosY;
        // movement relative to the other sprite
        moveX = moverDx - otherDx;
        moveY = moverDy - otherDy;
        int t;
        // Quick rejection per axis: the start box swept by the relative move must reach the other
        // box on both axes, and with no motion on an axis they must already overlap on it. Only
        // then is timeOfImpact computed.
        if (((moveX >= 0) || ((startRight >= left) && (startLeft + moveX <= right)))
            && ((moveX != 0) || ((startRight >= left) && (startLeft <= right)))
            && ((moveX <= 0) || ((startLeft <= right) && (startRight + moveX >= left)))
            && ((moveY >= 0) || ((startBottom >= top) && (startTop + moveY <= bottom)))
            && ((moveY != 0) || ((startBottom >= top) && (startTop <= bottom)))
            && ((moveY <= 0) || ((startTop <= bottom) && (startBottom + moveY >= top)))
            && ((t = timeOfImpact(left, top, right, bottom)) >= 0) && (t <= hitTime))
        {
          // Each sprite is placed at time t along its own move, not the relative one, to decide
          // which face was met.
          int moverX = startLeft + (moverDx * t >> 12);
          int moverY = startTop + (moverDy * t >> 12);
          int moverRight = moverX + mover.width - 1;
          int moverBottom = moverY + mover.height - 1;
          int otherX = left + (otherDx * t >> 12);
          int otherY = top + (otherDy * t >> 12);
          int otherRight = otherX + other.width - 1;
          // Side codes: 12 when the mover lies below the other box, 3 above it, 10 to its right, 5
          // to its left, 0 when the boxes overlap.
          if (moverY > otherY + other.height - 1) {
            hitSide = 12;
          } else if (moverBottom < otherY) {
            hitSide = 3;
          } else if (moverX > otherRight) {
            hitSide = 10;
          } else if (moverRight < otherX) {
            hitSide = 5;
          } else {
            hitSide = 0;
          }
          boolean moverHit = mover.onCollision(other, hitSide, moverX, moverY, time);
          // The side code is mirrored before the other sprite is told: 3 and 12 swap, 5 and 10 swap.
          switch (hitSide)
          {
          case 3: 
            hitSide = 12;
            break;
          case 5: 
            hitSide = 10;
            break;
          case 10: 
            hitSide = 5;
            break;
          case 12: 
            hitSide = 3;
            break;
          default: 
            break;
          }
          // A non-short-circuit OR, so the other sprite is always told even when the mover already
          // accepted the hit.
          if (other.onCollision(mover, hitSide, otherX, otherY, time) | moverHit) {
            hitTime = t;
          }
        }
      }
    }
  }
  
  private static void collideTiles(Sprite sprite, boolean retry)
  {
    // The span is the sprite size in tiles rounded up, at least 1, plus one cell for a box not
    // aligned to the grid. An 11 by 27 sprite spans 2 columns by 3 rows.
    spanCols = sprite.width / 16;
    if (sprite.width % 16 > 0) {
      spanCols++;
    }
    spanRows = sprite.height / 16;
    if (sprite.height % 16 > 0) {
      spanRows++;
    }
    if (spanCols == 0) {
      spanCols = 1;
    }
    if (spanRows == 0) {
      spanRows = 1;
    }
    spanCols++;
    spanRows++;
    
    startLeft = sprite.lastPosX;
    startRight = startLeft + sprite.width - 1;
    startTop = sprite.lastPosY;
    startBottom = startTop + sprite.height - 1;
    
    hitTime = 4096;
    hitSide = 0;
    
    moveX = sprite.posX - sprite.lastPosX;
    moveY = sprite.posY - sprite.lastPosY;
    // Without movement no tile can be entered, so the shared bounds are left as they were.
    if ((moveX == 0) && (moveY == 0)) {
      return;
    }
    // The line runs along the edge that trails the move: the right or bottom edge when moving
    // negatively, the left or top edge otherwise. checkTileRow then covers the box from there
    // towards its other side.
    if (moveX < 0)
    {
      minCol = (sprite.lastPosX + sprite.width - 1) / 16;
      maxCol = (sprite.posX + sprite.width - 1) / 16;
    }
    else
    {
      minCol = sprite.lastPosX / 16;
      maxCol = sprite.posX / 16;
    }
    if (moveY < 0)
    {
      minRow = (sprite.lastPosY + sprite.height - 1) / 16;
      maxRow = (sprite.posY + sprite.height - 1) / 16;
    }
    else
    {
      minRow = sprite.lastPosY / 16;
      maxRow = sprite.posY / 16;
    }
    // Clamped to the map, so the Bresenham walk and the row lookups stay in bounds.
    if (minCol < 0) {
      minCol = 0;
    }
    if (maxCol < 0) {
      maxCol = 0;
    }
    if (minRow < 0) {
      minRow = 0;
    }
    if (maxRow < 0) {
      maxRow = 0;
    }
    if (minCol >= cols) {
      minCol = cols - 1;
    }
    if (maxCol >= cols) {
      maxCol = cols - 1;
    }
    if (minRow >= rows) {
      minRow = rows - 1;
    }
    if (maxRow >= rows) {
      maxRow = rows - 1;
    }
    // walk the tiles between start and end cell along a Bresenham line
    int majorDelta;
    if ((majorDelta = maxCol - minCol) < 0) {
      majorDelta = -majorDelta;
    }
    int minorDelta;
    if ((minorDelta = maxRow - minRow) < 0) {
      minorDelta = -minorDelta;
    }
    // For steep lines rows and columns swap roles, so the walk always steps one cell along the
    // longer axis and sometimes one along the shorter.
    boolean steep = minorDelta > majorDelta;
    if (steep)
    {
      int swap = minCol;
      minCol = minRow;
      minRow = swap;
      swap = maxCol;
      maxCol = maxRow;
      maxRow = swap;
      swap = majorDelta;
      majorDelta = minorDelta;
      minorDelta = swap;
    }
    int error = 0;
    int errorStep = minorDelta;
    int major = minCol;
    int minor = minRow;
    int majorStep = 1;
    if (minCol > maxCol) {
      majorStep = -1;
    }
    int minorStep = 1;
    if (minRow > maxRow) {
      minorStep = -1;
    }
    int majorEnd = maxCol;
    // The swap is undone here, so the min and max fields again mean columns and rows when the
    // swept range is computed below.
    if (steep)
    {
      int swap = minCol;
      minCol = minRow;
      minRow = swap;
      swap = maxCol;
      maxCol = maxRow;
      maxRow = swap;
    }
    // Widens the range to the columns the box covers over the whole move, limited to the box's end
    // position. For example, moving right from column 3 to column 5 with spanCols 2 gives maxCol
    // 6, cut to the end right-edge column.
    if (moveX < 0)
    {
      int swap = minCol;
      minCol = maxCol;
      maxCol = swap;
      minCol -= spanCols;
      if (minCol < sprite.posX / 16) {
        minCol = sprite.posX / 16;
      }
      if (minCol < 0) {
        minCol = 0;
      }
    }
    else
    {
      maxCol += spanCols - 1;
      if (maxCol > (sprite.posX + sprite.width - 1) / 16) {
        maxCol = (sprite.posX + sprite.width - 1) / 16;
      }
      if (maxCol >= cols) {
        maxCol = cols - 1;
      }
    }
    if (moveY < 0)
    {
      int swap = minRow;
      minRow = maxRow;
      maxRow = swap;
      minRow -= spanRows;
      if (minRow < sprite.posY / 16) {
        minRow = sprite.posY / 16;
      }
      if (minRow < 0) {
        minRow = 0;
      }
    }
    else
    {
      maxRow += spanRows - 1;
      if (maxRow > (sprite.posY + sprite.height - 1) / 16) {
        maxRow = (sprite.posY + sprite.height - 1) / 16;
      }
      if (maxRow >= rows) {
        maxRow = rows - 1;
      }
    }
    if (steep) {
      checkTileRow(sprite, major, minor);
    } else {
      checkTileRow(sprite, minor, major);
    }
    // Every cell on the line gets a checkTileRow call, so no tile the box sweeps through is
    // skipped on a fast move.
    while (major != majorEnd)
    {
      major += majorStep;
      error += errorStep;
      if (2 * error >= majorDelta)
      {
        minor += minorStep;
        error -= majorDelta;
      }
      if (steep)
      {
        checkTileRow(sprite, major, minor);
        continue;
      }
      checkTileRow(sprite, minor, major);
    }
    // clear the "already checked" marks
    short[][] solid = layers[3];
    // The marks may only be set inside the swept range, so clearing that same range restores the
    // layer.
    for (int row = minRow; row <= maxRow; row++)
    {
      short[] line = solid[row];
      for (int col = minCol; col <= maxCol; col++) {
        line[col] &= ~0x100;
      }
    }
    // The earliest hit moves the sprite to its contact point through hitTile. A second pass then
    // tests the new motion once; retry stops further nesting.
    if (hitTime < 4096)
    {
      int hitX = startLeft + (moveX * hitTime >> 12);
      int hitY = startTop + (moveY * hitTime >> 12);
      
      sprite.hitTile(hitSide, hitX, hitY);
      if (!retry) {
        collideTiles(sprite, true);
      }
    }
  }
  
  /**
   * Visits up to spanRows by spanCols cells from the given cell, walking against the move, and
   * records the earliest blocking contact in hitTime and hitSide. Each cell is tested once per
   * sweep thanks to the 0x100 mark.
   */
  private static void checkTileRow(Sprite sprite, int startRow, int startCol)
  {
    int row = startRow;
    short[][] solid = layers[3];
    for (int r = 0; (r < spanRows) && (row >= minRow); r++)
    {
      if (row > maxRow) {
        return;
      }
      short[] line = solid[row];
      int col = startCol;
      for (int c = 0; c < spanCols; c++)
      {
        if (c > 0) {
          if (moveX < 0) {
            col--;
          } else {
            col++;
          }
        }
        if ((col < minCol) || (col > maxCol)) {
          break;
        }
        short cell = line[col];
        // The mark is set before the test, so the same tile reached again from another line cell
        // is skipped.
        boolean seen = (cell & 0x100) > 0;
        int tile = cell & 0xFF;
        if (!seen)
        {
          line[col] = (short)(tile | 0x100);
          short flags = tileFlags[tile];
          if ((flags & 0xF) > 0)
          {
            int left = col * 16;
            int right = left + 16 - 1;
            int top = row * 16;
            int bottom = top + 16 - 1;
            int t;
            if ((t = timeOfImpact(left, top, right, bottom)) >= 0)
            {
              if ((flags & 0xF) != 15)
              {
                // sloped tile: mirror the movement so the slope can be handled in one orientation
                int x = sprite.posX;
                int y = sprite.posY;
                int fromX = sprite.lastPosX;
                int fromY = sprite.lastPosY;
                int open;
                // open holds the sides the tile does not block. Reflecting x and/or y about the
                // tile centre turns every slope into one orientation, where the surface is the
                // diagonal x - y = left - top and the box's bottom-left corner is the point
                // tested.
                if (((open = ~flags & 0xF) & 0x5) > 0)
                {
                  x = 2 * (left + 8) - x - sprite.width;
                  fromX = 2 * (left + 8) - fromX - sprite.width;
                }
                if ((open & 0xC) > 0)
                {
                  y = 2 * (top + 8) - y - sprite.height;
                  fromY = 2 * (top + 8) - fromY - sprite.height;
                }
                int dx = x - fromX;
                int dy = y - fromY;
                int fromBottom = fromY + sprite.height - 1;
                int hitX = fromX + (dx * t >> 12);
                int hitY = fromY + (dy * t >> 12);
                // The corner enters inside the tile's open area, so the diagonal decides. Its
                // crossing point comes from solving fromX + dx·s - (fromBottom + dy·s) = left -
                // top, using whichever axis moves more.
                if ((hitX > left) && (hitY + sprite.height - 1 < bottom))
                {
                  int absDx = dx;
                  if (dx < 0) {
                    absDx = -absDx;
                  }
                  int absDy = dy;
                  if (dy < 0) {
                    absDy = -absDy;
                  }
                  int slopeTime;
                  if (absDx > absDy)
                  {
                    if ((dx - dy == 0)
                        || ((hitX = (dx * (left - top + fromBottom) - dy * fromX) / (dx - dy)) < left)
                        || (hitX > right)) {
                      // Skips this tile: the path is parallel to the slope or crosses it outside
                      // the tile.
                      continue;
                    }
                    slopeTime = (fromX - hitX << 12) / -dx;
                  }
                  else
                  {
                    if ((dy - dx == 0)
                        || ((hitY = (dy * (top - left + fromX) - dx * fromBottom) / (dy - dx)) < top)
                        || (hitY > bottom)) {
                      continue;
                    }
                    slopeTime = (hitY - fromBottom << 12) / dy;
                  }
                  if ((slopeTime >= 0) && (slopeTime <= 4096))
                  {
                    int contact;
                    if (absDx > absDy)
                    {
                      // The contact time is one pixel before the crossing, as in timeOfImpact, so
                      // the box stops just short of the surface.
                      contact = (fromX - hitX - 1 << 12) / -dx;
                      if (fromX == hitX) {
                        contact = 0;
                      }
                    }
                    else
                    {
                      contact = (hitY - fromBottom - 1 << 12) / dy;
                      if (fromBottom == hitY) {
                        contact = 0;
                      }
                    }
                    if (contact < hitTime)
                    {
                      hitTime = contact;
                      hitSide = open;
                    }
                  }
                }
                else if (t < hitTime)
                {
                  // The box enters through a full face. Landing from above or coming from the
                  // right is taken directly with side open; other entries fall back to the
                  // solid-tile face test.
                  if (((hitY + sprite.height - 1 < top) && (hitX + sprite.width - 1 >= left))
                      || ((hitX > right) && (hitY + sprite.height - 1 <= bottom)))
                  {
                    hitTime = t;
                    hitSide = open;
                  }
                  else
                  {
                    int contactX = startLeft + (moveX * t >> 12);
                    int contactY;
                    if ((contactY = startTop + (moveY * t >> 12)) > bottom)
                    {
                      // A face next to a tile that blocks the matching side is an inner seam and
                      // is ignored. For example, a box rising into a tile whose lower neighbour
                      // has bits 0x3 set does not report side 12.
                      if ((row + 1 < rows) && ((tileFlags[solid[row + 1][col] & 0xFF] & 0x3) > 0)) {
                        continue;
                      }
                      hitSide = 12;
                    }
                    else if (contactY + sprite.height <= top)
                    {
                      if ((row - 1 >= 0) && ((tileFlags[solid[row - 1][col] & 0xFF] & 0xC) > 0)) {
                        continue;
                      }
                      hitSide = 3;
                    }
                    else if (contactX > right)
                    {
                      if ((col + 1 < cols) && ((tileFlags[solid[row][col + 1] & 0xFF] & 0x5) > 0)) {
                        continue;
                      }
                      hitSide = 10;
                    }
                    else
                    {
                      if ((col - 1 >= 0) && ((tileFlags[solid[row][col - 1] & 0xFF] & 0xA) > 0)) {
                        continue;
                      }
                      hitSide = 5;
                    }
                    hitTime = t;
                  }
                }
              }
              else if (t < hitTime)
              {
                // solid tile: a side is only hit if the neighbour on that side does not block it
                int contactX = startLeft + (moveX * t >> 12);
                int contactY;
                if ((contactY = startTop + (moveY * t >> 12)) > bottom)
                {
                  if ((row + 1 < rows) && ((tileFlags[solid[row + 1][col] & 0xFF] & 0x3) > 0)) {
                    continue;
                  }
                  hitSide = 12;
                }
                else if (contactY + sprite.height <= top)
                {
                  if ((row - 1 >= 0) && ((tileFlags[solid[row - 1][col] & 0xFF] & 0xC) > 0)) {
                    continue;
                  }
                  hitSide = 3;
                }
                else if (contactX > right)
                {
                  if ((col + 1 < cols) && ((tileFlags[solid[row][col + 1] & 0xFF] & 0x5) > 0)) {
                    continue;
                  }
                  hitSide = 10;
                }
                else
                {
                  if ((col - 1 >= 0) && ((tileFlags[solid[row][col - 1] & 0xFF] & 0xA) > 0)) {
                    continue;
                  }
                  hitSide = 5;
                }
                hitTime = t;
              }
            }
          }
        }
      }
      if (moveY < 0) {
        row--;
      } else {
        row++;
      }
    }
  }
  
  // Returns the 20.12 fixed point fraction of the current move at which the start box meets the given box, or -1.
  private static int timeOfImpact(int left, int top, int right, int bottom)
  {
    int enterX = 0;
    int enterY = 0;
    int leaveX = 4096;
    int leaveY = 4096;
    if ((moveX < 0) && (right < startLeft)) {
      enterX = (startLeft - right - 1 << 12) / -moveX;
    } else if ((moveX > 0) && (startRight < left)) {
      enterX = (left - startRight - 1 << 12) / moveX;
    }
    if ((moveY < 0) && (bottom < startTop)) {
      enterY = (startTop - bottom - 1 << 12) / -moveY;
    } else if ((moveY > 0) && (startBottom < top)) {
      enterY = (top - startBottom - 1 << 12) / moveY;
    }
    if (enterY > enterX) {
      enterX = enterY;
    }
    if (enterX >= 4096) {
      return -1;
    }
    // The leave time is when the box has passed the far side. If it does not come after the later
    // entry time, the boxes never overlap during the move.
    if ((moveX < 0) && (startRight > left)) {
      leaveX = (startRight - left << 12) / -moveX;
    } else if ((moveX > 0) && (right > startLeft)) {
      leaveX = (right - startLeft << 12) / moveX;
    }
    if ((moveY < 0) && (startBottom > top)) {
      leaveY = (startBottom - top << 12) / -moveY;
    } else if ((moveY > 0) && (bottom > startTop)) {
      leaveY = (bottom - startTop << 12) / moveY;
    }
    if (leaveY < leaveX) {
      leaveX = leaveY;
    }
    if (enterX < leaveX) {
      return enterX;
    }
    return -1;
  }
  
  /**
   * Draws the frame in view coordinates and then sets drawnX and drawnY, which the next update
   * uses to detect scrolling. The clip rectangle limits which sprites draw and whether the HUD
   * does.
   */
  public static final void render(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight)
  {
    if (state == 1) {
      return;
    }
    // Stages after the first reuse the back buffer as background, add the banner (hidden while
    // stage 1 is loading) and draw only the collision layer on top.
    if (stage > 0)
    {
      graphics.drawImage(backBuffer, 0, 0, 20);
      if ((state != 2) || (stage > 1)) {
        graphics.drawImage(banner, bannerX, bannerY, 20);
      }
      if (state == 3) {
        return;
      }
      drawTiles(graphics, 0, 0, viewWidth, viewHeight);
    }
    else
    {
      if (fullRedraw)
      {
        drawTiles(backGraphics, 0, 0, viewWidth, viewHeight);
        
        fullRedraw = false;
      }
      else if ((cameraX != drawnX) || (cameraY != drawnY))
      {
        // shift the old frame and only draw the uncovered strips
        int shiftX = drawnX - cameraX;
        int shiftY = drawnY - cameraY;
        scrollGraphics.drawImage(backBuffer, shiftX, shiftY, 20);
        if (cameraY < drawnY) {
          drawTiles(scrollGraphics, 0, 0, viewWidth, shiftY);
        } else if (cameraY > drawnY) {
          drawTiles(scrollGraphics, 0, viewHeight + shiftY, viewWidth, -shiftY);
        }
        if (cameraX < drawnX) {
          drawTiles(scrollGraphics, 0, 0, shiftX, viewHeight);
        } else if (cameraX > drawnX) {
          drawTiles(scrollGraphics, viewWidth + shiftX, 0, -shiftX, viewHeight);
        }
        Image swapImage = backBuffer;
        Graphics swapGraphics = backGraphics;
        backBuffer = scrollBuffer;
        backGraphics = scrollGraphics;
        scrollBuffer = swapImage;
        scrollGraphics = swapGraphics;
      }
      graphics.drawImage(backBuffer, 0, 0, 20);
    }
    drawnX = cameraX;
    drawnY = cameraY;
    
    // Sprites draw in map coordinates. Objects go first, then the intro sprite and the player,
    // then kinds 128 and 64 over the player, and actors last.
    graphics.translate(-cameraX, -cameraY);
    int worldX = clipX + cameraX;
    int worldY = clipY + cameraY;
    for (int n = visibleCount - 1; n >= 0; n--)
    {
      Sprite obj = visibleObjects[n];
      int kind = obj.type;
      if ((obj.dirty) && (kind != 128) && (kind != 64)) {
        visibleObjects[n].draw(graphics, worldX, worldY, clipWidth, clipHeight);
      }
    }
    if (state == 2) {
      introSprite.draw(graphics, worldX, worldY, clipWidth, clipHeight);
    }
    player.draw(graphics, worldX, worldY, clipWidth, clipHeight);
    for (int n = visibleCount - 1; n >= 0; n--)
    {
      Sprite obj = visibleObjects[n];
      int kind = obj.type;
      if ((obj.dirty) && ((kind == 128) || (kind == 64))) {
        visibleObjects[n].draw(graphics, worldX, worldY, clipWidth, clipHeight);
      }
    }
    for (int n = actorCount - 1; n >= 0; n--)
    {
      Sprite actor = actors[n];
      if (actor.dirty) {
        actor.draw(graphics, worldX, worldY, clipWidth, clipHeight);
      }
    }
    graphics.translate(cameraX, cameraY);
    int screenY;
    // Life icons are drawn only when the clip reaches into the HUD strip, one per life, spaced by
    // the icon width plus 2.
    if ((screenY = worldY - cameraY) < hudHeight)
    {
      Image icon = hudImages[hudLevel];
      
      int iconX = 0;
      for (int n = lives - 1; n >= 0; n--)
      {
        graphics.drawImage(icon, iconX, 0, 20);
        iconX += hudIconWidth + 2;
      }
    }
  }
  
  /**
   * x, y, width and height are a view rectangle, turned into tile rows and columns rounded outward
   * and clipped to the map. Stage 0 draws ground, detail and overlay; every stage draws the
   * collision layer.
   */
  private static void drawTiles(Graphics graphics, int x, int y, int width, int height)
  {
    int top = cameraY + y;
    int firstRow = top / 16;
    int bottom = top + height;
    int lastRow = bottom / 16;
    if (bottom % 16 > 0) {
      lastRow++;
    }
    if (lastRow > rows) {
      lastRow = rows;
    }
    int left = cameraX + x;
    int firstCol = left / 16;
    int right = left + width;
    int lastCol = right / 16;
    if (right % 16 > 0) {
      lastCol++;
    }
    if (lastCol > cols) {
      lastCol = cols;
    }
    Image[] images = tileImages;
    int startX = firstCol * 16 - cameraX;
    int startY = firstRow * 16 - cameraY;
    short[][] ground = layers[0];
    short[][] detail = layers[1];
    short[][] overlay = layers[2];
    short[][] solid = layers[3];
    int drawY = startY;
    for (int row = firstRow; row < lastRow; row++)
    {
      short[] groundRow = ground[row];
      short[] detailRow = detail[row];
      short[] overlayRow = overlay[row];
      short[] solidRow = solid[row];
      int drawX = startX;
      for (int col = firstCol; col < lastCol; col++)
      {
        if (stage == 0)
        {
          // tiles without the revealed bit (0x200) are drawn as tile 0
          boolean revealed = true;
          short tile;
          // A hidden cell also hides its detail and overlay tiles; only the collision tile is
          // still drawn.
          if (((tile = groundRow[col]) & 0x200) == 0)
          {
            tile = 0;
            revealed = false;
          }
          graphics.drawImage(images[tile & 0xFF], drawX, drawY, 20);
          
          short detailTile = detailRow[col];
          if (!revealed) {
            detailTile = 0;
          }
          if (detailTile != 0) {
            graphics.drawImage(images[detailTile], drawX, drawY, 20);
          }
          short overlayTile = overlayRow[col];
          if (!revealed) {
            overlayTile = 0;
          }
          if (overlayTile != 0) {
            graphics.drawImage(tileImages[overlayTile], drawX, drawY, 20);
          }
        }
        short solidTile;
        if ((solidTile = solidRow[col]) != 0) {
          graphics.drawImage(tileImages[solidTile], drawX, drawY, 20);
        }
        drawX += 16;
      }
      drawY += 16;
    }
  }
  
  /**
   * Outside stage 0 it copies the given cells of the 9 by 4 banner grid into the banner image. In
   * stage 0 it sets the revealed bit on the ground cells and forces a full redraw. The cells must
   * lie inside the map, since no bounds are checked there.
   */
  public static final void revealTiles(int row, int col, int width, int height)
  {
    if (stage > 0)
    {
      int remaining = height - 1;
      for (int r = row; (remaining >= 0) && (r < 4); r++, remaining--)
      {
        int c = col;
        int drawX = col * 16;
        int drawY = r * 16;
        for (int n = width - 1; (n >= 0) && (c < 9); n--)
        {
          bannerGraphics.drawImage(bannerTiles[(r * 9 + c)], drawX, drawY, 20);
          c++;
          drawX += 16;
        }
      }
      return;
    }
    Screen.markDirty(col * 16, row * 16, width * 16, height * 16);
    fullRedraw = true;
    
    short[][] ground = layers[0];
    for (int n = height - 1; n >= 0; n--)
    {
      short[] line = ground[row];
      int c = col;
      for (int m = width - 1; m >= 0; m--)
      {
        line[c] |= 0x200;
        c++;
      }
      row++;
    }
  }
  
  /**
   * Frees every level resource and clears the loaded flags, so the next startLevel reloads all of
   * it. The player must still exist when this is called.
   */
  public static final void unload()
  {
    player.setFrames(null);
    player.parent = null;
    player.nextSibling = null;
    player.params = null;
    player = null;
    introSprite = null;
    if (actors != null)
    {
      for (int n = actors.length - 1; n >= 0; n--)
      {
        Sprite actor;
        if ((actor = actors[n]) != null)
        {
          actor.setFrames(null);
          actor.parent = null;
          actor.nextSibling = null;
          actor.params = null;
        }
        actors[n] = null;
      }
      actors = null;
    }
    actorCount = 0;
    if (objects != null)
    {
      for (int n = objects.length - 1; n >= 0; n--)
      {
        Sprite obj;
        if ((obj = objects[n]) != null)
        {
          obj.setFrames(null);
          obj.parent = null;
          obj.nextSibling = null;
          obj.params = null;
        }
        objects[n] = null;
      }
      objects = null;
    }
    objectCount = 0;
    for (int n = visibleObjects.length - 1; n >= 0; n--) {
      visibleObjects[n] = null;
    }
    visibleCount = 0;
    
    tileFlags = null;
    layers = null;
    mapLoaded = false;
    for (int n = tileImages.length - 1; n >= 0; n--) {
      tileImages[n] = null;
    }
    tileImages = null;
    tilesLoaded = false;
    if (bannerTiles != null)
    {
      for (int n = bannerTiles.length - 1; n >= 0; n--) {
        bannerTiles[n] = null;
      }
      bannerTiles = null;
    }
    // The 36 banner resources were counted from bannerBase in loadStage.
    ResourceLoader.releaseRange(1, bannerBase, 36);
    for (int n = hudImages.length - 1; n >= 0; n--) {
      hudImages[n] = null;
    }
    hudImages = null;
    for (int n = spriteImages.length - 1; n >= 0; n--) {
      if (spriteImages[n] != null)
      {
        for (int m = spriteImages[n].length - 1; m > 0; m--) {
          spriteImages[n][m] = null;
        }
        spriteImages[n] = null;
      }
    }
    spriteImages = null;
    
    for (int n = platformImages.length - 1; n >= 0; n--)
    {
      for (int m = platformImages[n].length - 1; m >= 0; m--) {
        platformImages[n][m] = null;
      }
      platformImages[n] = null;
    }
    platformImages = null;
    for (int n = itemImages.length - 1; n >= 0; n--) {
      if (itemImages[n] != null)
      {
        for (int m = itemImages[n].length - 1; m >= 0; m--) {
          itemImages[n][m] = null;
        }
        itemImages[n] = null;
      }
    }
    itemImages = null;
    for (int n = effectImages.length - 1; n >= 0; n--)
    {
      for (int m = effectImages[n].length - 1; m >= 0; m--) {
        effectImages[n][m] = null;
      }
      effectImages[n] = null;
    }
    effectImages = null;
    
    spritesLoaded = false;
    System.gc();
  }
  
  /**
   * Loads the 36 banner tiles of the given world and area and paints them as 9 columns by 4 rows,
   * dropping each tile once drawn. The same banner image is returned on every call. For world 1,
   * area 2 the first resource is 335 + 108 + 72 = 515.
   */
  public static final Image buildBanner(int worldId, int areaId)
  {
    bannerTiles = ResourceLoader.loadImages(bannerTiles, 335 + 3 * worldId * 36 + areaId * 36, 36, 0, true);
    
    int drawX = 0;
    int drawY = 0;
    int index = 0;
    bannerGraphics.setColor(0);
    bannerGraphics.fillRect(0, 0, 144, 64);
    for (int r = 3; r >= 0; r--)
    {
      for (int c = 8; c >= 0; c--)
      {
        bannerGraphics.drawImage(bannerTiles[index], drawX, drawY, 20);
        
        bannerTiles[index] = null;
        index++;
        
        drawX += 16;
      }
      drawX = 0;
      drawY += 16;
    }
    bannerTiles = null;
    
    return banner;
  }
  
  /**
   * Only stores the ids; startLevel and loadStage read them.
   */
  public static final void setLevel(int levelId, int worldId, int mapId, int areaId)
  {
    level = levelId;
    world = worldId;
    mapIndex = mapId;
    area = areaId;
  }
  
  /**
   * Loads in four steps, updating the progress count and yielding between them, and waits whenever
   * the screen is paused. Tiles, sprite images and map are each loaded only while their flag is
   * false, so a restart reuses them.
   */
  public static final void startLevel()
  {
    GameMIDletECKO.statusText = Tables.texts[108];
    GameMIDletECKO.progress = 0;
    GameMIDletECKO.total = 4;
    if (bannerTiles != null)
    {
      for (int n = 35; n >= 0; n--) {
        bannerTiles[n] = null;
      }
      bannerTiles = null;
    }
    if (!tilesLoaded)
    {
      loadTileImages();
      tilesLoaded = true;
    }
    GameMIDletECKO.progress = 1;
    Thread.yield();
    
    Screen.waitWhilePaused();
    if (!spritesLoaded)
    {
      loadSpriteImages();
      spritesLoaded = true;
    }
    GameMIDletECKO.progress = 2;
    Thread.yield();
    
    Screen.waitWhilePaused();
    if (!mapLoaded)
    {
      loadMap();
      mapLoaded = true;
    }
    else
    {
      // hide all revealed ground tiles again
      short[][] ground = layers[0];
      for (int row = rows - 1; row >= 0; row--)
      {
        short[] line = ground[row];
        for (int col = cols - 1; col >= 0; col--) {
          // Masking to the low byte also drops any 0x100 check mark, not just the revealed bit.
          line[col] &= 0xFF;
        }
      }
    }
    GameMIDletECKO.progress = 3;
    Thread.yield();
    
    Screen.waitWhilePaused();
    stage = 0;
    // loadStage only ever lowers stageCount, so it must start at the maximum for the first stage's
    // file to set it.
    stageCount = Integer.MAX_VALUE;
    state = 1;
    
    collectibleCount = 0;
    collected = 0;
    if (GameMIDletECKO.cheatsEnabled) {
      skipTimeout = false;
    }
    loadStage();
    GameMIDletECKO.progress = 4;
  }
  
  /**
   * Task 3: loads the stage that update has just moved to.
   */
  public static final void continueLevel()
  {
    loadStage();
  }
  
  /**
   * Picks the tile image range by world. Any other world leaves the count at 0.
   */
  private static void loadTileImages()
  {
    int first = 0;
    int count = 0;
    switch (world)
    {
    case 0: 
      first = 269;
      count = 66;
      break;
    case 1: 
      first = 132;
      count = 60;
      break;
    case 2: 
      first = 192;
      count = 77;
      break;
    default: 
      break;
    }
    tileImages = ResourceLoader.loadImages(tileImages, first, count, 0, true);
  }
  
  /**
   * spriteImages is indexed by loadStage's group number, so group n draws with spriteImages[n].
   * itemImages is indexed by item type and platformImages by style. Each platform style holds two
   * own frames plus the same two shared frames.
   */
  private static void loadSpriteImages()
  {
    ResourceLoader.loadImages(null, 30, 102, 0, false);
    ResourceLoader.loadImages((Object[])null, 6, 1, 16, false);
    spriteImages = new Image[17][];
    spriteImages[0] = ResourceLoader.loadImages(null, 30, 46, 0, true);
    spriteImages[11] = ResourceLoader.loadImages(null, 78, 2, 0, true);
    spriteImages[3] = ResourceLoader.loadImages(null, 86, 1, 0, true);
    spriteImages[15] = ResourceLoader.loadImages(null, 84, 2, 0, true);
    spriteImages[16] = ResourceLoader.loadImages(null, 81, 3, 0, true);
    spriteImages[5] = ResourceLoader.loadImages(null, 88, 2, 0, true);
    spriteImages[6] = ResourceLoader.loadImages(null, 90, 3, 0, true);
    spriteImages[8] = ResourceLoader.loadImages(null, 93, 4, 0, true);
    spriteImages[10] = ResourceLoader.loadImages(null, 123, 5, 0, true);
    Image[] variants = new Image[4];
    variants[0] = ResourceLoader.loadImage(97);
    for (int n = 2; n >= 0; n--)
    {
      variants[1 + n] = ResourceLoader.loadImage(97, 14 + n);
      ResourceLoader.release(6, 14 + n);
    }
    ResourceLoader.release(1, 97);
    spriteImages[9] = variants;
    itemImages = new Image[5][];
    itemImages[0] = ResourceLoader.loadImages(null, 98, 1, 0, true);
    itemImages[1] = ResourceLoader.loadImages(null, 99, 5, 0, true);
    itemImages[2] = ResourceLoader.loadImages(null, 104, 5, 0, true);
    itemImages[3] = ResourceLoader.loadImages(null, 109, 4, 0, true);
    itemImages[4] = ResourceLoader.loadImages(null, 113, 10, 0, true);
    spriteImages[7] = itemImages[0];
    effectImages = new Image[6][];
    for (int n = 0; n < 5; n++)
    {
      effectImages[n + 1] = ResourceLoader.loadImages(null, 128, 3, 9 + n, false);
      ResourceLoader.release(1, 9 + n);
    }
    effectImages[0] = ResourceLoader.loadImages(null, 128, 3, 0, true);
    // Every effect frame set is assumed to have the size of the first frame of set 0.
    effectWidth = effectImages[0][0].getWidth();
    effectHeight = effectImages[0][0].getHeight();
    Image[] pair = new Image[2];
    pair[0] = ResourceLoader.loadImage(87, 0);
    pair[1] = ResourceLoader.loadImage(87, 8);
    ResourceLoader.release(1, 87);
    ResourceLoader.release(6, 8);
    spriteImages[1] = pair;
    platformImages = new Image[3][4];
    Image[] shared = ResourceLoader.loadImages(null, 76, 2, 5, false);
    ResourceLoader.release(6, 5);
    Image[] firstSet = ResourceLoader.loadImages(null, 76, 2, 0, false);
    for (int n = 0; n < 2; n++)
    {
      platformImages[0][n] = firstSet[n];
      platformImages[0][n + 2] = shared[n];
    }
    Image[] secondSet = ResourceLoader.loadImages(firstSet, 76, 2, 3, false);
    ResourceLoader.release(6, 3);
    for (int n = 0; n < 2; n++)
    {
      platformImages[1][n] = secondSet[n];
      platformImages[1][n + 2] = shared[n];
    }
    Image[] thirdSet = ResourceLoader.loadImages(secondSet, 76, 2, 4, true);
    ResourceLoader.release(6, 4);
    for (int n = 0; n < 2; n++)
    {
      platformImages[2][n] = thirdSet[n];
      platformImages[2][n + 2] = shared[n];
    }
    spriteImages[2] = platformImages[0];
    Image[] triple = new Image[3];
    triple[0] = ResourceLoader.loadImage(80, 0);
    triple[1] = ResourceLoader.loadImage(80, 7);
    ResourceLoader.release(6, 7);
    triple[2] = ResourceLoader.loadImage(80, 6);
    ResourceLoader.release(6, 6);
    ResourceLoader.release(1, 80);
    spriteImages[4] = triple;
    hudImages = new Image[3];
    hudImages[0] = ResourceLoader.loadImage(131, 1);
    ResourceLoader.release(6, 1);
    hudImages[1] = ResourceLoader.loadImage(131, 2);
    ResourceLoader.release(6, 2);
    hudImages[2] = ResourceLoader.loadImage(131, 0);
    ResourceLoader.release(1, 131);
    // The first HUD icon sets the HUD strip height and the spacing of the life icons.
    hudIconWidth = hudImages[0].getWidth();
    hudHeight = hudImages[0].getHeight();
  }
  
  private static void loadMap()
  {
    try
    {
      int[] mapFiles = { 6, 7, 8, 9, 10, 11, 12, 13, 14 };
      // The map resource is chosen by mapIndex, which must be 0 to 8.
      DataInputStream stream = ResourceLoader.openStream(5, mapFiles[mapIndex]);
      ResourceLoader.release(5, mapFiles[mapIndex]);
      layerCount = stream.readInt();
      cols = stream.readInt();
      rows = stream.readInt();
      // The header gives the layer count, columns, rows and tile flag count. The rest of the code
      // reads layers 0 to 3, so a map needs at least four layers.
      mapWidth = cols * 16;
      mapHeight = rows * 16;
      int tileTypes = stream.readInt();
      tileFlags = new short[tileTypes];
      for (int n = 0; n < tileTypes; n++) {
        tileFlags[n] = stream.readShort();
      }
      int cells = rows * cols;
      layers = new short[layerCount][rows][cols];
      for (int layer = 0; layer < layerCount; layer++)
      {
        // run-length coded: negative bytes give the run length in 7-bit groups, others a tile index
        short[][] grid = layers[layer];
        int pos = 0;
        int run = 1;
        int shift = 0;
        while (pos < cells)
        {
          byte value;
          // A non-negative byte writes its tile run times and resets the run. For example, bytes
          // -125, -127, 5 build run 3 | 1 << 7 = 131 and then write tile 5 into 131 cells. Tile
          // numbers are therefore limited to 0 to 127.
          if ((value = stream.readByte()) >= 0)
          {
            for (int n = run - 1; n >= 0; n--)
            {
              grid[pos / cols][pos % cols] = (short)value;
              pos++;
            }
            run = 1;
            shift = 0;
            continue;
          }
          if (shift > 0)
          {
            run |= (value & 0x7F) << 7 * shift++;
            continue;
          }
          run = value & 0x7F;
          shift++;
        }
      }
      stream.close();
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }
  
  /**
   * Clears all sprite lists and reads the sprite file for the current level and stage. Group n of
   * the file holds sprites of kind 1 << n. The first pass counts sizes so objects and actors are
   * allocated exactly; the second builds each sprite. Any exception ends loading silently with the
   * sprites built so far.
   */
  public static final void loadStage()
  {
    try
    {
      objectCount = 0;
      if (objects != null)
      {
        for (int n = objects.length - 1; n >= 0; n--) {
          objects[n] = null;
        }
        objects = null;
      }
      actorCount = 0;
      if (actors != null)
      {
        for (int n = actors.length - 1; n >= 0; n--) {
          actors[n] = null;
        }
        actors = null;
      }
      visibleCount = 0;
      for (int n = visibleObjects.length - 1; n >= 0; n--) {
        visibleObjects[n] = null;
      }
      int[] stageFiles = { 15, 18, 22, 26, 29, 33, 37, 42, 46, 49, 53, 58, 62, 66, 71, 76, 80, 85, 90, 96, 102, 108, 114,
          120, 126, 132, 138 };
      int[] bannerOffsets = { 22, 25, 28, 32, 33, 36, 40, 43, 46 };
      int[] areaStages = { 3, 3, 4, 1, 3, 4, 3, 3, 4 };
      // bannerIndex first indexes the tables by world and area, then becomes the banner resource
      // offset for this stage. With offset 22 and 3 area stages: stageCount 5 and stage 2 give 23,
      // stageCount 4 and stage 2 give 24, and the last stage uses 0.
      bannerBase = 335 + 3 * world * 36 + area * 36;
      bannerIndex = 3 * world + area;
      // This runs before the file's own count is read, so on a fresh level stageCount first drops
      // to the area limit and then to the file value if that is smaller.
      if (areaStages[bannerIndex] + 2 < stageCount) {
        stageCount = areaStages[bannerIndex] + 2;
      }
      if (stageCount < areaStages[bannerIndex] + 2) {
        bannerIndex = bannerOffsets[bannerIndex] + areaStages[bannerIndex] - stageCount + stage + 1;
      } else {
        bannerIndex = bannerOffsets[bannerIndex] + stage - 1;
      }
      if (stage > 0)
      {
        // Entering stage 1 frees the images of tiles that never block, since later stages draw
        // only the collision layer. tilesLoaded is cleared so the next startLevel reloads them.
        if (stage == 1)
        {
          for (int n = tileImages.length - 1; n >= 0; n--) {
            if ((tileFlags[n] & 0xF) == 0) {
              tileImages[n] = null;
            }
          }
          tilesLoaded = false;
        }
        else if (stage == stageCount - 1)
        {
          bannerIndex = 0;
        }
        bannerTiles = null;
        bannerTiles = ResourceLoader.loadImages(bannerTiles, bannerBase, 36, bannerIndex, true);
        ResourceLoader.release(6, bannerIndex);
      }
      DataInputStream stream = ResourceLoader.openStream(5, stageFiles[level] + stage);
      ResourceLoader.release(5, stageFiles[level] + stage);
      short fileStages;
      if ((fileStages = stream.readShort()) < stageCount) {
        stageCount = fileStages;
      }
      short groupCount = stream.readShort();
      int[] groupSizes = new int[groupCount];
      for (int n = 0; n < groupCount; n++)
      {
        short size = stream.readShort();
        // Actor slots: kinds 2 and 8 take one each; kinds 4 and 16 take two, for their shadow or
        // pivot companion. Kinds 128 and 512 also set the target count, with 512 overriding since
        // it comes later.
        switch (1 << n)
        {
        case 2: 
        case 8: 
          actorCount += size;
          break;
        case 4: 
        case 16: 
          actorCount += 2 * size;
          break;
        case 128: 
        case 512: 
          if (size > 0) {
            targetsLeft = size;
          }
          // fall through
        case 32: 
        case 64: 
        case 256: 
          objectCount += size;
          break;
        default: 
          break;
        }
        groupSizes[n] = size;
      }
      // One extra actor slot is for the player's marker. The player itself is never put in a list.
      actorCount++;
      objects = new Sprite[objectCount];
      actors = new Sprite[actorCount];
      objectCount = 0;
      actorCount = 0;
      Hashtable chains = new Hashtable();
      Hashtable links = new Hashtable();
      int halfW = 0;
      int halfH = 0;
      int[] itemHalfW = new int[5];
      int[] itemHalfH = new int[5];
      for (int n = 0; n < 5; n++)
      {
        itemHalfW[n] = itemImages[n][0].getWidth() >> 1;
        itemHalfH[n] = itemImages[n][0].getHeight() >> 1;
      }
      for (int group = 0; group < groupCount; group++)
      {
        Image[] images;
        // Positions in the file are centres, and half the first frame's size turns them into
        // top-left corners. Kinds 1 and 8 override this with fixed sizes. A group without images
        // keeps the previous group's halves.
        if ((images = spriteImages[group]) != null)
        {
          halfW = images[0].getWidth() >> 1;
          halfH = images[0].getHeight() >> 1;
        }
        int kind;
        switch (kind = 1 << group)
        {
        case 1: 
          halfW = 5;
          // The marker survives from the previous stage and is put back into the fresh actor list.
          if (player != null) {
            addSprite(player.parent, 0);
          }
          break;
        case 2: 
          platformStart = actorCount;
          break;
        case 4: 
          enemyStart = actorCount;
          break;
        case 8: 
          halfW = 17;
          halfH = 17;
          break;
        default: 
          break;
        }
        for (int n = groupSizes[group] - 1; n >= 0; n--)
        {
          // Yielding per sprite keeps the loading screen responsive, and pausing halts the load.
          Thread.yield();
          Screen.waitWhilePaused();
          Sprite sprite = new Sprite(kind);
          sprite.setFrames(images);
          int[] params = null;
          switch (kind)
          {
          case 1: 
            {
              sprite.lastPosX = sprite.posX = stream.readShort() - halfW;
              sprite.lastPosY = sprite.posY = stream.readShort() - halfH;
              sprite.width = 11;
              sprite.height = 27;
              sprite.reducedHeight = 23;
              sprite.facingLeft = stream.readShort() != 0;
              player = sprite;
              // The marker and the player point at each other through parent; update keeps the
              // marker 32 pixels above the player.
              Sprite marker = new Sprite(8192);
              marker.height = 4;
              marker.width = 4;
              marker.parent = sprite;
              player.parent = marker;
              lives = 6;
              addSprite(marker, 0);
              break;
            }
          case 2: 
          case 4: 
          case 8: 
            {
              if (kind == 2)
              {
                (params = new int[2])[0] = stream.readShort();
                Integer key;
                // A nonzero key hides and disables the sprite. links keeps the last sprite for
                // each key, and kind-128 items later pick it up through nextSibling.
                if ((key = new Integer(stream.readShort())).intValue() != 0)
                {
                  sprite.visible = false;
                  sprite.dirty = false;
                  sprite.active = false;
                  // links.put returns any earlier sprite with the same key, which is chained
                  // through nextSibling.
                  sprite.nextSibling = (Sprite)links.put(key, sprite);
                }
                sprite.frame = params[0];
              }
              else if (kind == 4)
              {
                Sprite shadow = new Sprite(2048);
                shadow.setFrames(spriteImages[11]);
                shadow.parent = sprite;
                addSprite(shadow, 0);
                sprite.nextSibling = shadow;
                // The shadow is added to actors before its owner, and the owner reaches it through
                // nextSibling. params[8] holds the style and must be 0 to 2 to index
                // platformImages.
                params = new int[10];
                short style = stream.readShort();
                params[8] = style;
                sprite.setFrames(null);
                sprite.setFrames(platformImages[style]);
                params[7] = stream.readShort();
                if (style == 0) {
                  params[7] = 1;
                }
                sprite.facingLeft = stream.readShort() != 0;
              }
              else if (kind == 8)
              {
                params = new int[2];
                short style = stream.readShort();
                params[1] = style;
                sprite.setFrames(platformImages[style]);
                sprite.width = 34;
                sprite.height = 34;
              }
              sprite.blinking = stream.readShort() != 0;
              short points = stream.readShort();
              int[] pathX = new int[points];
              int[] pathY = new int[points];
              int[] pathFlags = new int[points];
              int[] pathTimes = new int[points];
              // Each point holds x, y, a pause value and a segment time; the sprite starts at the
              // first point, so each path needs at least one point.
              for (int p = 0; p < points; p++)
              {
                pathX[p] = stream.readShort() - halfW;
                pathY[p] = stream.readShort() - halfH;
                pathFlags[p] = stream.readShort();
                pathTimes[p] = stream.readShort();
              }
              sprite.pathX = pathX;
              sprite.pathY = pathY;
              sprite.pauseTimes = pathFlags;
              sprite.segmentTimes = pathTimes;
              sprite.pathCount = points;
              sprite.lastPosX = sprite.posX = pathX[0];
              sprite.lastPosY = sprite.posY = pathY[0];
              sprite.pathIndex = 0;
              addSprite(sprite, 0);
              break;
            }
          case 16: 
            {
              (params = new int[14])[0] = stream.readShort();
              params[1] = stream.readShort();
              params[8] = stream.readShort();
              sprite.frame = params[8];
              params[11] = stream.readShort() << 12;
              params[4] = stream.readShort() << 12;
              params[5] = stream.readShort() << 12;
              // 1474560 is a full turn (360) in 20.12 fixed point
              while (params[4] < 0)
              {
                params[4] += 1474560;
                params[5] += 1474560;
              }
              params[6] = stream.readShort();
              params[7] = stream.readShort();
              params[10] = stream.readShort();
              if (params[8] == 0) {
                params[10] = 5;
              }
              params[2] = params[0];
              params[3] = params[1];
              Sprite pivot = new Sprite(4096);
              pivot.fracX = params[4];
              pivot.velX = params[11];
              pivot.params = params;
              sprite.posX = params[0] - halfW;
              sprite.posY = params[1] - halfH;
              sprite.parent = pivot;
              pivot.nextSibling = sprite;
              addSprite(sprite, 0);
              addSprite(pivot, 0);
              break;
            }
          case 32: 
            {
              sprite.lastPosX = sprite.posX = stream.readShort() - halfW;
              sprite.lastPosY = sprite.posY = stream.readShort() - halfH;
              Integer key;
              if ((key = new Integer(stream.readShort())).intValue() != 0)
              {
                sprite.visible = false;
                sprite.dirty = false;
                sprite.active = false;
                sprite.nextSibling = (Sprite)links.put(key, sprite);
              }
              addSprite(sprite, 1);
              break;
            }
          case 64: 
            {
              (params = new int[6])[0] = stream.readShort() - halfW;
              params[1] = stream.readShort() - halfH;
              params[4] = stream.readShort();
              params[2] = stream.readShort();
              Integer key = new Integer(stream.readShort());
              params[5] = key.intValue();
              // params[3] is the centre x of the sprite's second image frame, taken relative to
              // the unadjusted position.
              params[3] = params[0] + halfW - (images[1].getWidth() >> 1);
              sprite.lastPosX = sprite.posX = params[0];
              sprite.lastPosY = sprite.posY = params[1];
              sprite.frame = sprite.height = params[2];
              if (key.intValue() != 0)
              {
                sprite.nextSibling = (Sprite)links.put(key, sprite);
              }
              else
              {
                // Unkeyed sprites of this kind get a 48-pixel box. With params[4] of 0 the box is
                // moved so it ends at the right end of the first image.
                sprite.width = 48;
                if (params[4] == 0) {
                  sprite.lastPosX = sprite.posX = sprite.posX + images[0].getWidth() - 48;
                }
              }
              addSprite(sprite, 1);
              break;
            }
          case 128: 
            {
              // Only stage-0 items count toward collectibleCount.
              if (stage == 0) {
                collectibleCount++;
              }
              params = new int[8];
              sprite.lastPosX = sprite.posX = stream.readShort() - halfW;
              sprite.lastPosY = sprite.posY = stream.readShort() - halfH;
              short itemType = stream.readShort();
              Integer chainKey = new Integer(stream.readShort());
              // One stage file's items with chain key 10 lying below y 1000 are moved to chain key
              // 20 instead.
              if ((stageFiles[level] == 53) && (stage == 0) && (chainKey.intValue() == 10) && (sprite.lastPosY > 1000)) {
                chainKey = new Integer(20);
              }
              short order = stream.readShort();
              params[2] = stream.readUnsignedShort();
              // Links the item to the last hidden sprite stored under the given key, or to null
              // when there is none.
              sprite.nextSibling = (Sprite)links.get(new Integer(stream.readShort()));
              params[7] = stream.readShort();
              params[3] = stream.readShort();
              params[4] = stream.readShort();
              params[5] = stream.readShort();
              params[6] = stream.readShort();
              params[0] = itemType;
              params[1] = order;
              sprite.setFrames(null);
              sprite.setFrames(itemImages[itemType]);
              sprite.lastPosX = sprite.posX = sprite.posX + halfW - itemHalfW[itemType];
              sprite.lastPosY = sprite.posY = sprite.posY + halfH - itemHalfH[itemType];
              if ((itemType == 1) || (itemType == 2) || (itemType == 4))
              {
                // items with the same key form a ring ordered by params[1]; the table holds its first item
                Sprite head;
                // Walks while the new order is larger. Reaching the end appends before head;
                // stopping at the head makes the item the new head; otherwise it goes between
                // previous and cursor. For example, orders 2 and 5 with a new 4 give 2 → 4 → 5 →
                // 2. Equal orders go before the existing item.
                if ((head = (Sprite)chains.get(chainKey)) != null)
                {
                  Sprite cursor = head;
                  Sprite previous = null;
                  for (; order > cursor.params[1]; cursor = cursor.parent)
                  {
                    if (cursor.parent == head)
                    {
                      cursor.parent = sprite;
                      sprite.parent = head;
                      cursor = null;
                      break;
                    }
                    previous = cursor;
                  }
                  if (cursor != null) {
                    if (previous == null)
                    {
                      sprite.parent = head;
                      Sprite last;
                      for (last = head; last.parent != head; last = last.parent) {}
                      last.parent = sprite;
                      chains.put(chainKey, sprite);
                    }
                    else
                    {
                      previous.parent = sprite;
                      sprite.parent = cursor;
                    }
                  }
                }
                else
                {
                  chains.put(chainKey, sprite);
                  sprite.parent = sprite;
                }
              }
              addSprite(sprite, 1);
              break;
            }
          case 256: 
            sprite.lastPosX = sprite.posX = stream.readShort() - halfW;
            sprite.lastPosY = sprite.posY = stream.readShort() - halfH;
            (params = new int[1])[0] = stream.readShort();
            addSprite(sprite, 1);
            break;
          // Kind 512 stores its start position; update later picks this object from the visible
          // list as the intro sprite of stage 1.
          case 512: 
            sprite.lastPosX = sprite.posX = stream.readShort() - halfW;
            sprite.lastPosY = sprite.posY = stream.readShort() - halfH;
            (params = new int[2])[0] = sprite.posX;
            params[1] = sprite.posY;
            addSprite(sprite, 1);
            break;
          default: 
            break;
          }
          sprite.params = params;
        }
      }
      stream.close();
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }
}
