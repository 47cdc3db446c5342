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
   static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   private final Common host;

   private MIDlet midlet;

   private Phone(Common host) {
      this.host = host;
   }

   /** Starts the MIDlet; properties are JAD lines such as "ENABLE-CHEATS: true". */
   public static Phone start(String... properties) throws Exception {
      Field f = Headless.class.getDeclaredField("emulator");
      f.setAccessible(true);
      Common host = (Common)f.get(new Headless());
      File jad = File.createTempFile("game", ".jad");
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
      call("Screen", "hideNotify", get("Screen", "instance"));
   }

   public boolean running() {
      return MIDletBridge.getCurrentMIDlet() == midlet;
   }

   private Class<?> type(String name) throws ClassNotFoundException {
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

   /** The name of the Widget field that holds this screen. */
   public String name(Object screen) throws Exception {
      for (Field f : type("Widget").getDeclaredFields()) {
         f.setAccessible(true);
         if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.get(null) == screen && screen != null) {
            return f.getName();
         }
      }
      return String.valueOf(screen);
   }

   public void press(int keyCode) throws Exception {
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
      waitFor("introScreen", 20);
      long end = System.currentTimeMillis() + 20000;
      while (!on("mainMenu") && System.currentTimeMillis() < end) {
         press(FIRE);
         Thread.sleep(200);
      }
      waitFor("mainMenu", 5);
   }
}
