/*
 * Plays levels of the game end to end through Phone, which runs the MIDlet in an emulator host and
 * reaches the game's classes by reflection. Each test starts a fresh run, writes the stored
 * progress so the map and picker lead to the wanted level, then drives the player with key presses
 * while it reads sprite fields, lives, stage and screen. Play happens on the game's own threads,
 * so every check polls with sleeps and a bounded number of tries. Phone.stop hides the MIDlet
 * after each test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Playing levels, from the main menu as a player starts them. */
public class LevelTest {
   /**
    * Set by each test's start; null when a test ends the run itself, so the stop after the test
    * skips it.
    */
   private Phone phone;

   @After
   public void stop() throws Exception {
      if (phone != null) phone.stop();
   }

   /**
    * Phone.startLevel walks from the main menu to the next unplayed level, so writing progress
    * first makes that level the given one.
    */
   private void startLevel(int level, String... properties) throws Exception {
      phone = Phone.start(properties);
      phone.toMainMenu();
      phone.progress(level);
      phone.startLevel();
      assertEquals(level, phone.integer("LevelScene", "level"));
   }

   private int lives() throws Exception {
      return phone.integer("LevelScene", "lives");
   }

   private int number(Object sprite, String field) throws Exception {
      return ((Number)phone.get(sprite, field)).intValue();
   }

   private boolean active(Object sprite) throws Exception {
      return ((Boolean)phone.get(sprite, "active")).booleanValue();
   }

   /** From the level-clear flash, select through the dialogs to the results. */
   private void toResults() throws Exception {
      // At most 40 tries of 100 ms, about four seconds; FIRE is held back during a zoom or slide,
      // since a key queued while the screen changes is dropped.
      for (int n = 0; n < 40 && !phone.on("resultScreen"); ++n) {
         if (!phone.on("zoomWidget") && !phone.on("slideTransition")) phone.press(Phone.FIRE);
         Thread.sleep(100);
      }
      phone.waitFor("resultScreen", 5);
   }

   @Test
   public void playingLevelOneReachesTheResultsStoresTheBestAndUnlocksLevelTwo() throws Exception {
      startLevel(0);
      // A one-element array, so the anonymous Runnable can write the text it sees back to the
      // test.
      final String[] hint = { null };
      phone.play(new Runnable() {
         public void run() {
            try {
               // The dialog shows only for a while during play, so its text is caught on each
               // watched step.
               if (phone.on("resultDialog")) hint[0] = phone.text("resultText");
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      }, 60);
      assertTrue(phone.on("flashScreen"));
      // Only the first 20 characters are compared.
      assertEquals(phone.texts(29).substring(0, 20), hint[0].substring(0, 20));
      toResults();
      assertTrue(phone.text("messageLabel"), phone.text("messageLabel").contains("Best: 100%"));
      // Clearing level 0 makes the stored progress 1, and the best score of level 0 is stored as
      // the byte 100.
      assertEquals(1, phone.stored(1, 0));
      assertEquals(100, ((byte[])phone.call("RecordStorage", "readField", null, 2, 0, 0))[0]);
      phone.go(Phone.FIRE, "mapScreen");
      assertEquals(1, phone.integer("Widget", "visitedCount"));
   }

   @Test
   public void aFlagCountsOnceWhileThePlayerStaysOnIt() throws Exception {
      startLevel(1);
      // With two targets left, one count leaves 1 and the stage cannot move on; a second count
      // while standing would finish the stage.
      phone.set("LevelScene", "targetsLeft", 2); // as a stage with two flags counts them
      // The test takes the first sprite of kind 512 as the flag and runs to its x.
      Object flag = phone.sprites(512).get(0);
      phone.runTo(number(flag, "posX"), 10);
      // A full second on the flag gives repeated counting every chance to show.
      Thread.sleep(1000);
      assertEquals("still the first stage", 0, phone.integer("LevelScene", "stage"));
      assertEquals(1, phone.integer("LevelScene", "targetsLeft"));
   }

   /** After the level-clear flash: the results, then back to the main menu by the map. */
   private void backToMainMenu() throws Exception {
      toResults();
      phone.go(Phone.FIRE, "mapScreen");
      phone.go(Phone.SOFT_RIGHT, "mainMenu");
   }

   private boolean triggered(int itemType) throws Exception {
      // An item of the given type counts as triggered when its dirty flag is false.
      for (Object item : phone.sprites(128)) {
         if (((int[])phone.get(item, "params"))[0] == itemType && !((Boolean)phone.get(item, "dirty"))) return true;
      }
      return false;
   }

   /** Whether the display shows the sprite's art at the sprite's centre: it is drawn. */
   private boolean shown(Object sprite) throws Exception {
      // Example: posX 100, cameraX 40 and width 16 give screen x 100 - 40 + 8 = 68.
      int w = number(sprite, "width"), h = number(sprite, "height");
      int x = number(sprite, "posX") - phone.integer("LevelScene", "cameraX") + w / 2;
      int y = number(sprite, "posY") - phone.integer("LevelScene", "cameraY") + h / 2;
      // A centre outside the 176 by 220 display is never shown.
      if (x < 0 || y < 0 || x >= 176 || y >= 220) return false;
      Image art = (Image)phone.get(sprite, "image");
      // Sprites without a single image draw frames[frame].
      if (art == null) art = ((Image[])phone.get(sprite, "frames"))[number(sprite, "frame")];
      int[] rgb = new int[1];
      // One pixel at the art's centre; alpha is dropped before comparing it with the display's
      // pixel.
      art.getRGB(rgb, 0, 1, w / 2, h / 2, 1, 1);
      return (rgb[0] & 0xFFFFFF) == phone.pixel(x, y);
   }

   @Test
   public void eachKindOfLevelObjectIsMetInPlay() throws Exception {
      startLevel(1);
      // Indexed by level 1 to 8; index 0 is unused.
      final boolean[] seen = new boolean[9];
      // Smaller posY is higher up; 1000 starts above any value a level reaches, and it is reset
      // before each level.
      final int[] minY = { 1000 };
      final boolean[] platformShown = { false };
      List<Object> platforms = phone.sprites(2);
      // Of the two kind 2 sprites, the inactive one is taken as hidden and the other as moving.
      final Object hiddenPlatform = platforms.get(active(platforms.get(0)) ? 1 : 0);
      final Object movingPlatform = platforms.get(active(platforms.get(0)) ? 0 : 1);
      final int platformX = number(movingPlatform, "posX");
      assertFalse(active(hiddenPlatform));
      // Called on each step of play, so each check ORs in what that step showed for the current
      // level.
      Runnable watch = new Runnable() {
         public void run() {
            try {
               if (!phone.on("gameScreen")) return;
               int level = phone.integer("LevelScene", "level");
               minY[0] = Math.min(minY[0], number(phone.player(), "posY"));
               if (level == 1) {
                  platformShown[0] |= shown(movingPlatform);
                  // Level 1 passes only once the moving platform has been drawn, the hidden one is
                  // active and the moving one has left its start x.
                  seen[1] |= platformShown[0] && active(hiddenPlatform) && number(movingPlatform, "posX") != platformX;
               }
               if (level == 3) seen[3] |= lives() < 6;
               if (level == 4) seen[4] |= phone.sprites(4).size() > 0;
               // Any level may show a beam charging, so this check is not tied to a level.
               for (Object beam : phone.sprites(4096)) seen[5] |= number(beam, "state") == 3; // charging
               for (Object gate : phone.sprites(64)) seen[6] |= number(gate, "frame") < 48; // pushed down
               if (level == 7) seen[7] |= triggered(1) && triggered(2);
               if (level == 8) seen[8] |= triggered(3) && triggered(4);
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      };
      // Level 1 was started above; later levels start from the main menu that backToMainMenu
      // returns to.
      for (int level = 1; level <= 8; ++level) {
         if (level > 1) {
            phone.progress(level);
            phone.startLevel();
         }
         minY[0] = 1000;
         if (level == 8) Thread.sleep(1500); // the hold orb at the start is taken by standing on it
         phone.play(watch, 60);
         // Set after play, from the highest point the watch recorded.
         if (level == 2) seen[2] = minY[0] < 100; // bounced high off the spring under the start
         assertTrue("level " + level, seen[level]);
         backToMainMenu();
      }
   }

   @Test
   public void aHitCostsOneLifeWithinTheGraceTimeAndFallingOffEndsTheGame() throws Exception {
      startLevel(5);
      phone.hold('7', 400); // no cheats: no effect
      phone.runTo(385, 5); // under the charging beam
      // Up to 40 steps of 50 ms, two seconds, for the first hit.
      for (int n = 0; n < 40 && lives() == 6; ++n) Thread.sleep(50);
      assertEquals(5, lives());
      long hit = System.currentTimeMillis();
      // Up to ten seconds for the second hit.
      for (int n = 0; n < 200 && lives() == 5; ++n) Thread.sleep(50);
      assertEquals(4, lives());
      // 2900 ms leaves a margin for polling against the three-second grace.
      assertTrue("safe for three seconds", System.currentTimeMillis() - hit >= 2900);
      for (int retry = 0; retry < 2; ++retry) {
         // Full lives before the fall show that falling off ends the game by itself instead of
         // costing a life.
         phone.set("LevelScene", "lives", 6);
         Object player = phone.player();
         java.lang.reflect.Field y = player.getClass().getDeclaredField("posY");
         // A posY of mapHeight puts the player below the map.
         y.set(player, phone.integer("LevelScene", "mapHeight")); // off the bottom of the map
         phone.waitFor("exitMenu", 5);
         assertEquals(phone.texts(126), phone.softKey("leftCommand"));
         assertEquals(phone.texts(124), phone.softKey("rightCommand"));
         // The first round retries, which must restart the level at stage 0 with six lives; the
         // second leaves for the main menu.
         if (retry == 0) {
            phone.go(Phone.SOFT_LEFT, "gameScreen");
            assertEquals(6, lives());
            assertEquals(0, phone.integer("LevelScene", "stage"));
         } else {
            phone.go(Phone.SOFT_RIGHT, "mainMenu");
         }
      }
   }

   @Test
   public void theLeftSoftKeyOrHidingPausesAndThePauseMenuLeadsOn() throws Exception {
      startLevel(0);
      phone.go(Phone.SOFT_LEFT, "pauseScreen");
      assertEquals(java.util.Arrays.asList("Resume", "Help", "Options", "Main menu"),
            java.util.Arrays.asList((String[])phone.get(phone.list(phone.screen()), "lines")));
      phone.choose(0, "gameScreen");
      // Hiding must pause even from the game screen, and showing again must keep the pause screen.
      Object canvas = phone.get("Screen", "instance");
      phone.call("Screen", "hideNotify", canvas);
      phone.waitFor("pauseScreen", 5);
      phone.call("Screen", "showNotify", canvas);
      // Indexed by pause menu item; item 0 resumes and has no entry.
      String[] screens = { null, "helpMenu", "optionsScreen" };
      for (int i = 1; i <= 2; ++i) {
         phone.choose(i, screens[i]);
         phone.go(Phone.SOFT_RIGHT, "pauseScreen");
      }
      // In the leave screen item 0 goes back to the pause screen and item 1 to the main menu.
      phone.choose(3, "leaveLevelScreen");
      phone.choose(0, "pauseScreen");
      phone.choose(3, "leaveLevelScreen");
      phone.choose(1, "mainMenu");
   }

   @Test
   public void withCheatsKeySevenKeepsTheLivesAndKeyZeroEndsTheLevel() throws Exception {
      startLevel(14, "ENABLE-CHEATS: true");
      phone.hold('7', 400);
      phone.runTo(385, 5); // under the beam that fires shots
      // Four seconds under the beam let shots appear; six lives show that key 7 kept them.
      Thread.sleep(4000);
      assertFalse(phone.sprites(32768).isEmpty());
      assertEquals(6, lives());
      // Up to five presses of key 0, a second apart, until the flash appears.
      for (int n = 0; n < 5 && !phone.on("flashScreen"); ++n) {
         phone.hold('0', 300);
         Thread.sleep(1000);
      }
      phone.waitFor("flashScreen", 10);
   }

   @Test
   public void anOrbReleasesTheLockedGateWhereItsStageFilePutsItAndTheSpringKeyedBeforeIt() throws Exception {
      startLevel(6);
      Object gate = null;
      for (Object g : phone.sprites(64)) {
         // The gate whose params[5] is 9 is the locked one.
         if (((int[])phone.get(g, "params"))[5] == 9) gate = g;
      }
      Object spring = phone.sprites(32).get(0);
      assertEquals("locked", 9, ((int[])phone.get(gate, "params"))[5]);
      assertFalse(active(spring));
      phone.runTo(262, 5);
      Thread.sleep(300);
      assertEquals("pushable", 0, ((int[])phone.get(gate, "params"))[5]);
      // 480 - 8 + 16 - 48 = 440.
      assertEquals("x 480 less half its 16 px image, widened to 48 px to the left", 480 - 8 + 16 - 48,
            number(gate, "posX"));
      assertTrue(active(spring));
   }

   @Test
   public void theEndingFollowsTheLastLevel() throws Exception {
      startLevel(26);
      // A null watch plays without checks.
      phone.play(null, 60);
      toResults();
      boolean ending = false;
      // Up to 60 steps of 200 ms, twelve seconds; the ending shows as the preview box holding a
      // frame 100 pixels high.
      for (int n = 0; n < 60 && !phone.on("mainMenu"); ++n) {
         Object frame = phone.get(phone.get("Widget", "previewFrame"), "image");
         ending |= phone.on("previewBox") && frame != null && ((javax.microedition.lcdui.Image)frame).getHeight() == 100;
         if (phone.on("resultScreen") || phone.on("previewBox")) phone.press(Phone.FIRE);
         Thread.sleep(200);
      }
      assertTrue("the ending picture", ending);
      phone.waitFor("mainMenu", 5);
      // Clearing the last level, 26, makes visitedCount 27.
      assertEquals(27, phone.integer("Widget", "visitedCount"));
   }
}
