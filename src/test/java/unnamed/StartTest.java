package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartTest {
   private Phone phone;

   @After
   public void stop() throws Exception {
      if (phone != null) phone.stop();
   }

   @Test
   public void splashThenIntroThenMainMenu() throws Exception {
      phone = Phone.start();
      assertTrue(phone.on("splashScreen"));
      phone.toMainMenu();
   }
}
