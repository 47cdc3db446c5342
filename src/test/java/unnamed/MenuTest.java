/*
 * Walks the main menu and the screens it opens, by item index, with Phone pressing keys and
 * waiting on the Widget screen fields. Checks cover the help pages' texts, the about text built
 * from JAD properties, the gallery's locked pictures, the confirmations of reset and exit, and the
 * soft key placement. Stored values are read through RecordStorage.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The main menu and the screens it opens. */
public class MenuTest {
   private Phone phone;

   @After
   public void stop() throws Exception {
      if (phone != null) phone.stop();
   }

   /**
    * JAD properties are given at start, since the game reads them as it launches.
    */
   private void open(String... properties) throws Exception {
      phone = Phone.start(properties);
      phone.toMainMenu();
   }

   @Test
   public void eachMainMenuItemOpensItsScreenAndTheRightSoftKeyComesBack() throws Exception {
      open();
      // In main menu order: item i opens screens[i].
      String[] screens = { "mapScreen", "levelScreen", "optionsScreen", "helpMenu", "creditsScreen",
         "resetScreen", "quitScreen" };
      for (int i = 0; i < screens.length; ++i) {
         phone.choose(i, screens[i]);
         phone.go(Phone.SOFT_RIGHT, "mainMenu");
      }
   }

   @Test
   public void helpHasThreePages() throws Exception {
      open();
      phone.choose(3, "helpMenu");
      String[] pages = { "helpPage1", "helpPage2", "helpPage3" };
      // Page i must hold text 76 + i whole and the first ten characters of text 79 + i.
      for (int i = 0; i < 3; ++i) {
         phone.choose(i, pages[i]);
         String page = textOf(phone.screen());
         assertTrue(page, page.contains(phone.texts(76 + i)));
         assertTrue(page, page.contains(phone.texts(79 + i).substring(0, 10)));
         phone.go(Phone.SOFT_RIGHT, "helpMenu");
      }
   }

   /** All the lines of a screen's widgets. */
   private String textOf(Object widget) throws Exception {
      // Joins the widget's own lines with those of all its children, depth first.
      String s = phone.text(widget);
      Object[] children = (Object[])phone.get(widget, "children");
      for (int i = 0; children != null && i < children.length; ++i) s += " " + textOf(children[i]);
      return s;
   }

   @Test
   public void aboutFillsInTheVersionAndTheDeviceIdFromTheJad() throws Exception {
      open("MIDlet-Version: 2.3.4", "SWP-Device-Id: 77");
      phone.choose(4, "creditsScreen");
      String about = textOf(phone.screen());
      assertTrue(about, about.contains("Version 2.3.4"));
      assertTrue(about, about.contains("Device 77"));
      assertTrue(about, about.contains("Acme Games Inc."));
   }

   @Test
   public void theGalleryShowsUnlockedPicturesWithCaptionsAndMarksLockedOnes() throws Exception {
      open();
      // Progress 2 unlocks pictures 1 and 2; the third shows text 121 and the shared blank image.
      phone.progress(2);
      phone.choose(1, "levelScreen");
      Thread.sleep(300);
      assertEquals("Picture 1", phone.text("statusLabel"));
      phone.press(Phone.RIGHT);
      Thread.sleep(300);
      assertEquals("Picture 2", phone.text("statusLabel"));
      assertNotSame(phone.get("Widget", "blankImage"), phone.get(phone.get("Widget", "previewIcon"), "image"));
      phone.press(Phone.RIGHT);
      Thread.sleep(300);
      assertEquals(phone.texts(121), phone.text("statusLabel"));
      assertSame(phone.get("Widget", "blankImage"), phone.get(phone.get("Widget", "previewIcon"), "image"));
   }

   @Test
   public void resetClearsTheProgressOnlyAfterTheConfirmation() throws Exception {
      open();
      phone.progress(5);
      // Store 2 holds the best scores; 90 is written so the reset must clear it.
      phone.call("RecordStorage", "writeFieldInt", null, 2, 0, 0, 90);
      phone.choose(5, "resetScreen");
      // Item 0 cancels and leaves the progress as it was.
      phone.choose(0, "mainMenu");
      assertEquals(5, phone.stored(1, 0));
      phone.choose(5, "resetScreen");
      phone.choose(1, "mainMenu");
      assertEquals(0, phone.stored(1, 0));
      assertEquals(0, phone.stored(2, 0));
      assertEquals(0, phone.integer("Widget", "visitedCount"));
      // Store 0 holds the settings, which reset leaves alone.
      assertEquals("the sound setting stays", 1, phone.stored(0, 0));
   }

   @Test
   public void exitEndsTheMidletOnlyAfterTheConfirmation() throws Exception {
      open();
      phone.choose(6, "quitScreen");
      phone.choose(0, "mainMenu");
      phone.choose(6, "quitScreen");
      // No target screen: the MIDlet ends, so running() turns false.
      phone.choose(1);
      Thread.sleep(500);
      assertFalse(phone.running());
      // The run has ended, so the stop after the test is skipped.
      phone = null;
   }

   @Test
   public void softKeyPlacementFromTheJadSwapsTheSoftKeys() throws Exception {
      open();
      // By default the left soft key selects and the right one exits.
      assertEquals("Select", phone.softKey("leftCommand"));
      phone.go(Phone.SOFT_LEFT, "mapScreen");
      assertEquals("Exit", phone.softKey("rightCommand"));
      // The first run is stopped before a second starts with the swapped placement.
      phone.stop();
      open("JAD_SK_PLACEMENT: 1");
      assertEquals("Select", phone.softKey("rightCommand"));
      phone.go(Phone.SOFT_RIGHT, "mapScreen");
      assertEquals("Exit", phone.softKey("leftCommand"));
      phone.go(Phone.SOFT_LEFT, "mainMenu");
   }
}
