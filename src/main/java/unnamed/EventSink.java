package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound and vibration. A sound key is (type << 16) | id, the numbering of ResourceLoader: type 2
 * is a MIDI sound, type 9 a sampled one. One channel: a new sound closes the one playing. Nothing
 * here throws into the game, so a host without an audio device plays nothing and goes on.
 */
public final class EventSink {
   private static Display display;

   private static boolean soundOn = true;

   private static boolean vibrationOn = true;

   // key -> the sound's bytes; a player is made anew for every play, since a finished one closes
   private static final Hashtable sounds = new Hashtable();

   private static Player player;

   /**
    * -1 while no player is open. playSound never stores a negative key.
    */
   private static int playerKey = -1;

   public static final void setDisplay(Display d) {
      display = d;
   }

   public static final void setSoundOn(boolean on) {
      soundOn = on;
   }

   public static final boolean isSoundOn() {
      return soundOn;
   }

   public static final void setVibrationOn(boolean on) {
      vibrationOn = on;
   }

   public static final boolean isVibrationOn() {
      return vibrationOn;
   }

   /**
    * Reads the sound into memory without playing it, whatever the sound setting.
    */
   public static final void post(int key) {
      load(key);
   }

   private static byte[] load(int key) {
      Integer k = new Integer(key);
      byte[] data = (byte[])sounds.get(k);
      if(data == null) {
         try {
            // the stream holds the whole resource in memory, so available() is its length
            DataInputStream in = ResourceLoader.openStream(key >>> 16, key & 0xFFFF);
            byte[] bytes = new byte[in.available()];
            in.readFully(bytes);
            in.close();
            // Only a sound that was read whole is cached, so a failed read is tried again on the
            // next call.
            sounds.put(k, bytes);
            data = bytes;
         } catch(Throwable t) {
            // a missing sound is no sound
         }
      }
      return data;
   }

   /**
    * Plays sound key once, in place of the one playing, while sound is on; a negative key is no
    * sound.
    */
   public static final void playSound(int key) {
      if(key < 0 || !soundOn) {
         return;
      }
      byte[] data = load(key);
      // The playing sound stops even when the new one cannot be loaded, so a missing sound still
      // silences the channel.
      stop();
      if(data == null) {
         return;
      }
      try {
         Player p = Manager.createPlayer(new ByteArrayInputStream(data),
               (key >>> 16) == 9 ? "audio/x-wav" : "audio/midi");
         if(p != null) {
            // Kept before realize, so stop can still close the player when realize, prefetch or
            // start throws.
            player = p;
            playerKey = key;
            p.realize();
            p.prefetch();
            p.start();
         }
      } catch(Throwable t) {
      }
   }

   public static final void stop() {
      // Cleared before close, so a close that throws still leaves no stale player behind.
      Player p = player;
      player = null;
      playerKey = -1;
      if(p != null) {
         try {
            p.close();
         } catch(Throwable t) {
         }
      }
   }

   /**
    * Called while the MIDlet is hidden, under the Screen lock: closes the player and ends any
    * vibration, keeping the loaded sounds and the settings.
    */
   public static final void flush() {
      stop();
      if(display != null) {
         try {
            // 0 ends a vibration in progress. This runs even with vibration off, so one started
            // before the setting changed also ends.
            display.vibrate(0);
         } catch(Throwable t) {
         }
      }
   }

   public static final void unload(int key) {
      // Only the player of this very key is closed. Another sound keeps playing.
      if(playerKey == key) {
         stop();
      }
      sounds.remove(new Integer(key));
   }

   public static final void vibrate(int ms) {
      if(vibrationOn && display != null) {
         try {
            display.vibrate(ms);
         } catch(Throwable t) {
         }
      }
   }
}
