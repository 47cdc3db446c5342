/*
 * Checks rules of the running MIDlet by reaching its classes and members by name through one
 * Phone, started once for the whole class and left at the main menu. Each test drives one area
 * (record stores, text tables, keys, palette images, resource streams, level maps) and asserts on
 * the values it finds. Because the tests share that one phone, whatever one test writes or loads
 * stays in place for the tests after it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, through the classes of the running MIDlet. */
public class RulesTest {
   private static Phone phone;

   @BeforeClass
   public static void start() throws Exception {
      // Started once for the class rather than once per test, so every test runs against the same
      // MIDlet instance.
      phone = Phone.start();
      phone.toMainMenu();
   }

   @AfterClass
   public static void stop() throws Exception {
      phone.stop();
   }

   /**
    * Reads the raw bytes of one field of record 0 in the given store, passing null as the target
    * object.
    */
   private byte[] field(int store, int field) throws Exception {
      return (byte[])phone.call("RecordStorage", "readField", null, store, 0, field);
   }

   @Test
   public void recordStoresStartWithTheirDefaultsAndWriteEachFieldApart() throws Exception {
      assertArrayEquals(new byte[] { 1 }, field(0, 0));
      assertArrayEquals(new byte[] { 1 }, field(0, 1));
      assertArrayEquals(new byte[] { 0 }, field(1, 0));
      assertArrayEquals(new byte[27], field(2, 0));
      // Sets store 0 field 1 to 0 and leaves field 0 at 1, which shows that a write touches only
      // the field it names.
      phone.call("RecordStorage", "writeFieldInt", null, 0, 0, 1, 0);
      assertEquals(1, phone.stored(0, 0));
      assertEquals(0, phone.stored(0, 1));
      phone.call("RecordStorage", "writeFieldInt", null, 1, 0, 0, 300);
      // 300 is 0x12C, so the byte kept is 0x2C, which is 44.
      assertEquals("a one-byte field keeps the low byte", 44, phone.stored(1, 0));
      // After both stores are saved, the test expects store 0 field 1 and store 1 field 0 to read
      // their starting values again, 1 and 0.
      phone.call("RecordStorage", "saveStore", null, 0);
      phone.call("RecordStorage", "saveStore", null, 1);
      assertEquals(1, phone.stored(0, 1));
      assertEquals(0, phone.stored(1, 0));
   }

   @Test
   public void textsLeftOutOfMemoryAreReadOnDemandAndPlaceholdersFillInOrder() throws Exception {
      // Slots of the table stay null until their text is needed; phone.texts(5) reads slot 5 on
      // demand.
      String[] texts = (String[])phone.get("Tables", "texts");
      assertNull(texts[5]);
      assertEquals("Old Forest, part 2 cleared!", phone.texts(5));
      assertEquals("Controls", texts[76]);
      // An id outside the table comes back as "!" followed by the id.
      assertEquals("!400", phone.texts(400));
      // formatSingle puts its argument into the placeholder of text 139.
      assertEquals("Best: 42%", phone.call("Tables", "formatSingle", null, 139, "42"));
      assertTrue(texts[105], texts[105].startsWith("Version 1.0.0 $Name:  $\nDevice 69\nBuild 20050801:1124\n"));
      // Each whole occurrence of the search string is replaced, so both "Acme Games" become "Acme
      // Games Inc".
      assertEquals("(c) Acme Games Inc. Acme Games Inc", phone.call("Tables", "replaceAll", null,
            "(c) Acme Games. Acme Games", "Acme Games", "Acme Games Inc"));
      assertEquals("the unfinished match at the end stays", "(c) Acme Games Inc. Acme", phone.call("Tables",
            "replaceAll", null, "(c) Acme Games. Acme", "Acme Games", "Acme Games Inc"));
   }

   @Test
   public void digitKeysMapToGameActionsAndTheSoftKeysToTheScreensCommands() throws Exception {
      Object canvas = phone.get("Screen", "instance");
      // Each pair holds a key character and the game action getGameAction must return for it.
      int[][] keys = { { '2', 1 }, { '4', 2 }, { '6', 5 }, { '8', 6 }, { '5', 8 }, { '0', 16 }, { '7', 23 },
         { '*', 26 }, { '#', 27 } };
      for (int[] k : keys) {
         assertEquals(k[1], phone.call("Screen", "getGameAction", canvas, k[0]));
      }
      Object menu = phone.get("Widget", "mainMenu");
      // Key codes -128 and -127 select the menu's left and right commands; any other code, 8 here,
      // gives null.
      assertSame(phone.get(menu, "leftCommand"), phone.call("Screen", "getCommandFor", null, -128, menu));
      assertSame(phone.get(menu, "rightCommand"), phone.call("Screen", "getCommandFor", null, -127, menu));
      assertNull(phone.call("Screen", "getCommandFor", null, 8, menu));
   }

   @Test
   public void theKeyQueueHoldsSevenKeysAndDropsTheRest() throws Exception {
      Object canvas = phone.get("Screen", "instance");
      phone.call("Screen", "hideNotify", canvas); // stops the frame loop that takes the keys
      // Gives the frame loop time to stop before the buffer is read.
      Thread.sleep(300);
      // Bytes 0 to 7 form a ring of key slots, byte 8 is the read index and byte 9 the write
      // index.
      byte[] buffer = (byte[])phone.get("Screen", "keyBuffer");
      int read = buffer[8];
      for (int k = 0; k < 10; ++k) {
         phone.call("Screen", "queueKey", canvas, k);
      }
      // Ten keys are queued, but only seven are taken: keys 0 to 6 fill the ring and keys 7 to 9
      // are dropped.
      assertEquals(7, (buffer[9] - read + 8) % 8);
      assertEquals(0, buffer[read]);
      assertEquals(6, buffer[(read + 6) % 8]);
      // Empties the queue by moving the read index up to the write index, so the restarted loop
      // does not act on the test keys.
      buffer[8] = buffer[9];
      phone.call("Screen", "showNotify", canvas);
   }

   private static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      // Copies a 1×1 region so that only the ARGB value of the one pixel is read.
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0];
   }

   @Test
   public void aPaletteGivesTheSamePictureInOtherColours() throws Exception {
      // With no palette index the image keeps its own colours; palette 0 matches them, while
      // palettes 1 and 2 change the inside pixel but not the corner.
      Image own = (Image)phone.call("ResourceLoader", "loadImage", null, 131);
      Image plain = (Image)phone.call("ResourceLoader", "loadImage", null, 131, 0);
      Image red = (Image)phone.call("ResourceLoader", "loadImage", null, 131, 1);
      Image blue = (Image)phone.call("ResourceLoader", "loadImage", null, 131, 2);
      assertEquals(own.getWidth(), red.getWidth());
      assertEquals(own.getHeight(), red.getHeight());
      assertEquals(pixel(own, 5, 5), pixel(plain, 5, 5));
      assertNotEquals(pixel(own, 5, 5), pixel(red, 5, 5));
      assertNotEquals(pixel(red, 5, 5), pixel(blue, 5, 5));
      assertEquals("the edge keeps its entry", pixel(own, 0, 0), pixel(red, 0, 0));
   }

   @Test
   public void aStreamOutlivesTheReleaseOfItsResourceAndAMissingOneThrows() throws Exception {
      DataInputStream map = (DataInputStream)phone.call("ResourceLoader", "openStream", null, 5, 6);
      // The stream is released before it is read, yet the ints 4 and 40 still come through.
      phone.call("ResourceLoader", "release", null, 5, 6);
      assertEquals("layers", 4, map.readInt());
      assertEquals("columns", 40, map.readInt());
      try {
         phone.call("ResourceLoader", "openStream", null, 5, 999);
         fail();
      } catch (InvocationTargetException e) {
         assertTrue(e.getCause() instanceof IOException);
      }
   }

   @Test
   public void aLevelMapDecodesItsRunsIntoLayersAndTilesBlockBySide() throws Exception {
      phone.progress(0);
      phone.startLevel();
      short[][][] layers = (short[][][])phone.get("LevelScene", "layers");
      assertEquals(16, layers[3].length);
      assertEquals(40, layers[3][0].length);
      assertEquals("ground to reveal", 2, layers[0][3][7] & 0xFF);
      assertEquals("wall", 1, layers[3][3][0]);
      assertEquals("open air", 0, layers[3][3][1]);
      assertEquals("floor", 1, layers[3][14][20]);
      // The tile map uses 16-pixel tiles, so (320, 224) is column 20, row 14, a floor tile with
      // flags 15; the row above gives 0.
      assertEquals(15, phone.call("LevelScene", "getTileFlags", null, 20 * 16, 14 * 16));
      assertEquals(0, phone.call("LevelScene", "getTileFlags", null, 20 * 16, 13 * 16));
      // The player's posY is 224 − 27 = 197, which puts it on the floor row.
      assertEquals("the player stands on the floor", 14 * 16 - 27, ((Number)phone.get(phone.player(), "posY")).intValue());
   }

   @Test
   public void everyStageOfEveryLevelLoadsWhole() throws Exception {
      for (int level = 0; level < 27; ++level) {
         // Levels come in threes: level 10 gives node 3, group 1, part 1.
         int node = level / 3;
         phone.call("LevelScene", "setLevel", null, level, node / 3, node, level % 3);
         phone.call("LevelScene", "startLevel", null);
         assertNotNull(phone.player());
         assertEquals("level " + level + ": one goal", 1, phone.integer("LevelScene", "targetsLeft"));
         assertTrue(phone.integer("LevelScene", "collectibleCount") > 0);
         loadedWhole();
         int stages = phone.integer("LevelScene", "stageCount");
         assertTrue(stages >= 3);
         for (int stage = 1; stage < stages; ++stage) {
            phone.set("LevelScene", "stage", stage);
            phone.call("LevelScene", "loadStage", null);
            // The first stage, loaded by startLevel, has one target; each later stage has two.
            assertEquals("level " + level + " stage " + stage, 2, phone.integer("LevelScene", "targetsLeft"));
            loadedWhole();
         }
         phone.call("LevelScene", "unload", null);
      }
   }

   /** A stage read to its end fills every slot it counted. */
   private void loadedWhole() throws Exception {
      // Every slot of both the objects and actors arrays must be filled, not null.
      for (String list : new String[] { "objects", "actors" }) {
         for (Object sprite : (Object[])phone.get("LevelScene", list)) assertNotNull(list, sprite);
      }
   }
}
