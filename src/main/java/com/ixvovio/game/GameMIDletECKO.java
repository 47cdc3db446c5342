/*
 * Entry point of the MIDlet. On the first start it reads application properties into static
 * fields, builds the config and the canvas, shows the splash widget and starts loading on a
 * background thread. Background work is chosen by the static task number: startTask stores it,
 * then starts a thread that runs run(), and run resets it to 0 when the work ends. While task is
 * nonzero, Screen's frame loop sleeps 100 ms per frame. Loading reports its state through
 * statusText, progress and total, which Tables.loadTexts and loadSounds update as they go.
 */
package com.ixvovio.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.EventSink;
import unnamed.GameConfig;
import unnamed.LevelScene;
import unnamed.RecordStorage;
import unnamed.ResourceLoader;
import unnamed.Screen;
import unnamed.Tables;
import unnamed.Widget;

public class GameMIDletECKO extends MIDlet implements Runnable {
	/**
	 * Null until the first startApp, so it also marks whether setup has already run.
	 */
	private static Display display = null;

	/**
	 * Set by the constructor; quit and startTask go through it, so they need the MIDlet to be
	 * constructed first.
	 */
	public static GameMIDletECKO instance;

	private static Screen gameScreen;

	public GameConfig config;

	/**
	 * 0 when idle; run treats 1 as the initial load, 2 as starting a level and 3 as continuing
	 * one.
	 */
	public static int task;

	/**
	 * Loading status shared with other classes: a caption, plus a step count that moves from 0
	 * toward total.
	 */
	public static String statusText;

	public static int progress;

	public static int total;

	public static byte carrierId;

	public static int deviceId;
   
   // soft key placement
   public static int placement;

	public static String version;

   public static String carrierDeviceId;

	public static String serverUrl;

	public static boolean cheatsEnabled = false;

	public GameMIDletECKO() {
		instance = this;
	}

   /**
    * Returns the application property with surrounding whitespace removed, or null when it is not
    * defined.
    */
   public final String readProperty(String key) {
      String value = getAppProperty(key);
      if (value != null) {
         value = value.trim();
      }
      return value;
   }
   
   /**
    * Each setting starts at a default and is replaced only when its property is present. The two
    * ids must also parse as positive numbers, so "0" keeps the default. A value that does not
    * parse throws NumberFormatException out of this method; for the carrier id this includes
    * anything outside the byte range, such as "200".
    */
   public final void loadSettings() {
      String value;

      // soft key placement
      placement = 0;
      if ((value = readProperty("JAD_SK_PLACEMENT")) != null) {
         placement = Integer.parseInt(value);
      }

      // carrier id
		carrierId = 16;
		if ((value = readProperty("SWP-Carrier-Id")) != null) {
			byte i = Byte.parseByte(value);
			if (i > 0) {
				carrierId = i;
			}
		}

      // device id
		deviceId = 69;
		if ((value = readProperty("SWP-Device-Id")) != null) {
			int i = Integer.parseInt(value);
			if (i > 0) {
				deviceId = i;
			}
		}

      // read carrier device id
      carrierDeviceId = "";
      if ((value = readProperty("CarrierDeviceID")) != null) {
         carrierDeviceId = value;
      }

      // server
		serverUrl = "live";
		if ((value = readProperty("SWP-Server")) != null) {
			serverUrl = value;
		}

      // game version
		version = "1.0.0";
		if ((value = readProperty("MIDlet-Version")) != null) {
			version = value;
		}

      // cheats enabled
		if ((value = readProperty("ENABLE-CHEATS")) != null && value.equals("true")) {
			cheatsEnabled = true;
		}
   }

	/**
	 * startApp runs again on every resume, but only the first call builds objects and starts
	 * loading; later calls just make the canvas current again.
	 */
	public final void startApp() throws MIDletStateChangeException {
		if(display == null) {
			display = Display.getDisplay(this);
			
         // Settings must be read before GameConfig is built, because the config receives
         // carrierId, deviceId and serverUrl.
         loadSettings();

			config = new GameConfig(0x01, (byte)0, carrierId, (byte)0x01,
               0x45, (byte)0x01, deviceId, "sioux", serverUrl);
			
			EventSink.setDisplay(display);
			
			gameScreen = new Screen(display);
			
			Widget.loadSplash();
			
			// Loading runs on its own thread, so the splash set just below is shown while it
			// proceeds.
			startTask(1);
			
			gameScreen.setScreen(Widget.splashScreen);
		}
		
		display.setCurrent(gameScreen);
	}

	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	public final void pauseApp() {
		gameScreen.hideNotify();
	}

	public static final void quit() {
		instance.notifyDestroyed();
	}

	/**
	 * Index 0 selects texts[106], so the text table must be loaded before this is called.
	 */
	public final void setStatusText(int index) {
		statusText = Tables.texts[106 + index];
	}

	public final void setProgress(int step, int newTotal) {
		total = newTotal;
		progress = step;
	}

	/**
	 * Marks loading as finished by setting progress equal to total.
	 */
	public final void syncProgress(int index, String text) {
		progress = total;
	}

	/**
	 * The task is stored before the thread starts so that run can read it; run clears it to 0 when
	 * done.
	 */
	public static final void startTask(int taskId) {
		task = taskId;

		new Thread(instance).start();
	}

	/**
	 * For task 1 the order matters: stores must exist before loadSounds reads them, and the texts
	 * must be loaded before loadSounds and createCommands index Tables.texts.
	 */
	public final void run() {
		switch(task) {
		case 1:
			initRecordStores();
			
			LevelScene.init();

			Tables.loadTexts(
					new DataInputStream
					( this.getClass().getResourceAsStream("/1.dat") ));
			
			ResourceLoader.init(this, config);
			ResourceLoader.start();
			
			loadSounds();
			
			Screen.createCommands();
			
			Widget.initAllScreens();
			
			break;
			
		case 2:
			LevelScene.startLevel();
			
			break;
			
		case 3:
			LevelScene.continueLevel();
			
			break;
		}
		
		// Resetting to 0 stops Screen's loop from sleeping 100 ms between frames.
		task = 0;
	}

	private void loadSounds() {
		// A freshly created store 0 holds 1 in both fields, so a first run starts with sound and
		// vibration on.
		boolean b = RecordStorage.readFieldInt(0, 0, 0) == 1;
		EventSink.setSoundOn(b);
		
		progress = 0;
		total = 12;
		statusText = Tables.texts[108];
		// Posts 12 events, counting down: the first is 0x2000C and the last is 0x20001. progress
		// climbs to 12 in step with them.
		for(int i = total ; i > 0 ; --i)
		{
			EventSink.post(0x20000 | i);
			++progress;
		}
		
		b = (RecordStorage.readFieldInt(0, 0, 1) == 1);
		EventSink.setVibrationOn(b);
	}

	private void initRecordStores() {
		RecordStorage.createStores();
	}
}
