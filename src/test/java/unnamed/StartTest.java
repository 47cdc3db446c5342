/*
 * Follows startup on a fresh phone for each test, from the splash screen through the intro to the
 * main menu. Along the way it checks the loading counters, the status text and the sounds that
 * were read, then the lines of the main menu.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class StartTest {
   private Phone phone;

   @After
   public void stop() throws Exception {
      // phone stays null if Phone.start threw before it could be assigned.
      if (phone != null) phone.stop();
   }

   @Test
   public void theSplashCountsTheLoadingThenTheIntroGivesWayToTheMainMenu() throws Exception {
      phone = Phone.start();
      assertTrue(phone.on("splashScreen"));
      phone.waitFor("introScreen", 20);
      // the last loading step preloads the twelve sounds under text 108
      assertEquals(12, phone.integer("com.ixvovio.game.GameMIDletECKO", "total"));
      assertEquals(12, phone.integer("com.ixvovio.game.GameMIDletECKO", "progress"));
      // The status text left after loading is text 108.
      assertEquals(phone.texts(108), phone.get("com.ixvovio.game.GameMIDletECKO", "statusText"));
      assertEquals("the twelve sounds are read", 12, ((java.util.Hashtable<?, ?>)phone.get("EventSink", "sounds")).size());
      phone.toMainMenu();
      // Reads the lines of the list shown on the current screen, in menu order.
      assertEquals(Arrays.asList("Play", "Gallery", "Options", "Help", "About", "Reset", "Exit"),
            Arrays.asList((String[])phone.get(phone.list(phone.screen()), "lines")));
   }
}
