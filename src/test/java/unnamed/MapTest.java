/*
 * Checks the world map and the level picker through Phone: the map cursor's moves between nodes,
 * the node names, locked nodes, and the picker's list of levels with their best scores. Each test
 * starts a fresh run and polls the Widget fields that hold the cursor's node and move.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The world map and the level picker. */
public class MapTest {
   private Phone phone;

   @After
   public void stop() throws Exception {
      if (phone != null) phone.stop();
   }

   /**
    * Up to 50 polls of 50 ms; the cursor has arrived once no move is under way and the current
    * node is the one wanted.
    */
   private void waitForCursor(int node) throws Exception {
      for (int n = 0; n < 50 && (phone.integer("Widget", "movingFrom") != -1
            || phone.integer("Widget", "currentNode") != node); ++n) {
         Thread.sleep(50);
      }
      assertEquals(node, phone.integer("Widget", "currentNode"));
   }

   @Test
   public void theCursorFollowsTheEdgesShowsNodeNamesAndLockedNodesStayClosed() throws Exception {
      phone = Phone.start();
      phone.toMainMenu();
      phone.go(Phone.FIRE, "mapScreen");
      waitForCursor(0);
      phone.press(Phone.RIGHT);
      waitForCursor(1);
      assertEquals(phone.texts(145), phone.text("infoLabel"));
      phone.press(Phone.UP); // node 1 has no edge upwards
      Thread.sleep(500);
      waitForCursor(1);
      // Phone.toPicker takes node min(k, 26) / 3 for level k, so node 1 holds levels 3 to 5, which
      // a fresh run has not reached.
      phone.press(Phone.FIRE); // node 1 is locked until level 3
      Thread.sleep(500);
      assertTrue(phone.on("mapScreen"));
      phone.press(Phone.LEFT);
      waitForCursor(0);
      assertEquals(phone.texts(144), phone.text("infoLabel"));
      phone.go(Phone.FIRE, "levelPicker");
   }

   @Test
   public void thePickerListsTheNodesLevelsWithTheirBestAndLocksTheRest() throws Exception {
      phone = Phone.start();
      phone.toMainMenu();
      // Progress 1 puts the next level on node 0, whose levels 0 to 2 are Part 1 to Part 3;
      // bestScores[0] is level 0's best.
      phone.progress(1);
      ((byte[])phone.get("Widget", "bestScores"))[0] = 80;
      phone.toPicker();
      Object list = phone.get("Widget", "levelList");
      assertEquals(Arrays.asList("Part 1", "Part 2", "Part 3"), Arrays.asList((String[])phone.get(list, "lines")));
      // The picker opens on the next unplayed level, 1.
      assertEquals(1, phone.get(list, "selected"));
      assertEquals("Best: 0%", phone.text("numberLabel"));
      phone.press(Phone.UP);
      assertEquals(0, phone.get(list, "selected"));
      assertEquals("Best: 80%", phone.text("numberLabel"));
      phone.press(Phone.DOWN);
      // The second DOWN would reach level 2, past the progress, so the selection stays at 1.
      phone.press(Phone.DOWN); // level 2 is locked
      assertEquals(1, phone.get(list, "selected"));
      phone.go(Phone.FIRE, "gameScreen");
      assertEquals(1, phone.integer("LevelScene", "level"));
   }

   @Test
   public void withCheatsKeyZeroOnTheMapUnlocksEveryLevel() throws Exception {
      // One run without cheats and one with, each stopped before the next starts.
      for (String cheats : new String[] { "false", "true" }) {
         phone = Phone.start("ENABLE-CHEATS: " + cheats);
         phone.toMainMenu();
         phone.go(Phone.FIRE, "mapScreen");
         waitForCursor(0);
         phone.press('0');
         // With cheats on, key 0 sets visitedCount to 26; without them it stays 0.
         assertEquals(cheats.equals("true") ? 26 : 0, phone.integer("Widget", "visitedCount"));
         phone.stop();
      }
      // Already stopped, so the stop after the test must skip it.
      phone = null;
   }
}
