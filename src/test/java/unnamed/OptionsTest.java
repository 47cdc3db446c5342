/*
 * Toggles sound and vibration in the options screen and checks each place the setting lives:
 * EventSink, the option labels and store 0 of the RMS, which a restart reads back.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class OptionsTest {
   private Phone phone;

   @After
   public void stop() throws Exception {
      if (phone != null) phone.stop();
   }

   /**
    * Labels use texts 133 and 134 when on, 135 and 136 when off; fields 0 and 1 of store 0 hold 1
    * or 0.
    */
   private void expect(boolean sound, boolean vibration) throws Exception {
      assertEquals(sound, phone.call("EventSink", "isSoundOn", null));
      assertEquals(vibration, phone.call("EventSink", "isVibrationOn", null));
      String[] labels = (String[])phone.get("Widget", "optionLabels");
      assertEquals(phone.texts(sound ? 133 : 135), labels[0]);
      assertEquals(phone.texts(vibration ? 134 : 136), labels[1]);
      assertEquals(sound ? 1 : 0, phone.stored(0, 0));
      assertEquals(vibration ? 1 : 0, phone.stored(0, 1));
   }

   /**
    * Option items 0 and 1 each flip their setting once.
    */
   private void toggleBoth() throws Exception {
      phone.choose(2, "optionsScreen");
      phone.choose(0);
      phone.choose(1);
      phone.go(Phone.SOFT_RIGHT, "mainMenu");
   }

   @Test
   public void soundAndVibrationAreStoredAndInForceAfterARestart() throws Exception {
      phone = Phone.start();
      phone.toMainMenu();
      expect(true, true);
      toggleBoth();
      expect(false, false);
      // The in-memory RMS is kept, so the stored settings must be in force again.
      phone.restart();
      phone.toMainMenu();
      expect(false, false);
      toggleBoth();
      phone.restart();
      phone.toMainMenu();
      expect(true, true);
   }
}
