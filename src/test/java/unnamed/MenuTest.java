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

   private void open(String... properties) throws Exception {
      phone = Phone.start(properties);
      phone.toMainMenu();
   }

   @Test
   public void eachMainMenuItemOpensItsScreenAndTheRightSoftKeyComesBack() throws Exception {
      open();
      String[] screens = { "mapScreen", "levelScreen", "optionsScreen", "extrasMenu", "creditsScreen",
         "resetScreen", "quitScreen" };
      for (int i = 0; i < screens.length; ++i) {
         phone.choose(i);
         phone.waitFor(screens[i], 5);
         phone.press(Phone.SOFT_RIGHT);
         phone.waitFor("mainMenu", 5);
      }
   }

   @Test
   public void helpHasThreePages() throws Exception {
      open();
      phone.choose(3);
      phone.waitFor("extrasMenu", 5);
      String[] pages = { "itemOne", "itemTwo", "itemThree" };
      for (int i = 0; i < 3; ++i) {
         phone.choose(i);
         phone.waitFor(pages[i], 5);
         String page = textOf(phone.screen());
         assertTrue(page, page.contains(phone.texts(76 + i)));
         assertTrue(page, page.contains(phone.texts(79 + i).substring(0, 10)));
         phone.press(Phone.SOFT_RIGHT);
         phone.waitFor("extrasMenu", 5);
      }
   }

   /** All the lines of a screen's widgets. */
   private String textOf(Object widget) throws Exception {
      String s = phone.text(widget);
      Object[] children = (Object[])phone.get(widget, "children");
      for (int i = 0; children != null && i < children.length; ++i) s += " " + textOf(children[i]);
      return s;
   }

   @Test
   public void aboutFillsInTheVersionAndTheDeviceIdFromTheJad() throws Exception {
      open("MIDlet-Version: 2.3.4", "SWP-Device-Id: 77");
      phone.choose(4);
      phone.waitFor("creditsScreen", 5);
      String about = textOf(phone.screen());
      assertTrue(about, about.contains("Version 2.3.4"));
      assertTrue(about, about.contains("Device 77"));
      assertTrue(about, about.contains("Acme Games Inc."));
   }

   @Test
   public void theGalleryShowsUnlockedPicturesWithCaptionsAndMarksLockedOnes() throws Exception {
      open();
      phone.progress(2);
      phone.choose(1);
      phone.waitFor("levelScreen", 5);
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
      phone.call("RecordStorage", "writeFieldInt", null, 2, 0, 0, 90);
      phone.choose(5);
      phone.waitFor("resetScreen", 5);
      phone.choose(0);
      phone.waitFor("mainMenu", 5);
      assertEquals(5, phone.stored(1, 0));
      phone.choose(5);
      phone.waitFor("resetScreen", 5);
      phone.choose(1);
      phone.waitFor("mainMenu", 8);
      assertEquals(0, phone.stored(1, 0));
      assertEquals(0, phone.stored(2, 0));
      assertEquals(0, phone.integer("Widget", "visitedCount"));
      assertEquals("the sound setting stays", 1, phone.stored(0, 0));
   }

   @Test
   public void exitEndsTheMidletOnlyAfterTheConfirmation() throws Exception {
      open();
      phone.choose(6);
      phone.waitFor("quitScreen", 5);
      phone.choose(0);
      phone.waitFor("mainMenu", 5);
      phone.choose(6);
      phone.waitFor("quitScreen", 5);
      phone.choose(1);
      Thread.sleep(500);
      assertFalse(phone.running());
      phone = null;
   }

   @Test
   public void softKeyPlacementFromTheJadSwapsTheSoftKeys() throws Exception {
      open();
      assertEquals("Select", phone.softKey("leftCommand"));
      phone.press(Phone.SOFT_LEFT);
      phone.waitFor("mapScreen", 5);
      assertEquals("Exit", phone.softKey("rightCommand"));
      phone.stop();
      open("JAD_SK_PLACEMENT: 1");
      assertEquals("Select", phone.softKey("rightCommand"));
      phone.press(Phone.SOFT_RIGHT);
      phone.waitFor("mapScreen", 5);
      assertEquals("Exit", phone.softKey("leftCommand"));
      phone.press(Phone.SOFT_LEFT);
      phone.waitFor("mainMenu", 5);
   }
}
