/*
 * Holds the game's string table, read from the /1.dat resource as an int count followed by that
 * many UTF strings, along with menu, level and pause string arrays built from it. loadTexts reads
 * every string but keeps only some, and reports progress through GameMIDletECKO's status fields.
 * getText returns a kept string or reads a dropped one again from the resource. formatText fills
 * "%U" placeholders in order.
 */
package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import java.io.DataInputStream;
import java.io.IOException;

public final class Tables {
   public static String[] texts;

   public static String[] menuTexts;

   public static int menuTextCount = 5;

   public static String[] levelNames;

   public static String[] pauseMenuTexts;

   /**
    * Any exception ends loading without notice and leaves the later arrays unset. Entry 0 is read
    * first and shown as the status, and total is count minus 1, so progress reaches total on the
    * last string.
    */
   public static final void loadTexts(DataInputStream dis) {
      try {
         texts = new String[dis.readInt()];
         texts[0] = dis.readUTF();

         GameMIDletECKO.total = texts.length - 1;
         GameMIDletECKO.statusText = texts[0];

         // Strings 28, 46, 56 and 69, and everything from 73 on, are kept in memory.
         int n = texts.length;
         for(int i = 1; i < n; ++i) {
            GameMIDletECKO.progress = i;
            String s = dis.readUTF();

            // these ranges are not kept in memory; getText reloads them on demand
            if(1 <= i && i < 28) {
               continue;
            }
            if(29 <= i && i < 46) {
               continue;
            }
            if(47 <= i && i < 56) {
               continue;
            }
            if(57 <= i && i < 69) {
               continue;
            }
            if(70 <= i && i < 73) {
               continue;
            }

            texts[i] = s;
         }

         // Raises the count from 5 to 7 before sizing menuTexts, which takes seven entries.
         ++menuTextCount;
         ++menuTextCount;
         menuTexts = new String[menuTextCount];
         menuTexts[0] = texts[110];
         menuTexts[1] = texts[111];
         menuTexts[2] = texts[113];
         menuTexts[3] = texts[114];
         menuTexts[4] = texts[115];
         menuTexts[5] = texts[112];
         menuTexts[6] = texts[116];

         levelNames = new String[] { texts[118], texts[119],
            texts[120] };

         pauseMenuTexts = new String[] { texts[129], texts[114],
            texts[113], texts[130] };

         // These fill the first four "%U" markers of text 105 in order: the version, a fixed tag,
         // the device id and a fixed string.
         String[] formatArgs = new String[] { GameMIDletECKO.version,
            "$Name:  $", String.valueOf(GameMIDletECKO.deviceId),
            "20050801:1124" };

         // The formatted result replaces entry 105, so later calls to getText(105) return it
         // without re-reading the resource.
         texts[105] = formatText(105, formatArgs);

         dis.close();
      } catch(Exception e) {
      }
   }

   /**
    * An index past the table returns "!" followed by the number, for example "!500". A dropped
    * entry is re-read by skipping the count and the index strings before it. The string is not
    * stored, so each call reads the file again.
    */
   public static final String getText(int index) {
      String result = null;
      if(index < texts.length) {
         String text = texts[index];
         if(text != null) {
            result = text;
         } else {
            try {
               DataInputStream dis = new DataInputStream(
                     "".getClass().getResourceAsStream("/1.dat"));
               dis.readInt();
               for(int i = 0; i < index; ++i) {
                  dis.readUTF();
               }
               result = dis.readUTF();
               dis.close();
            } catch(IOException e) {
               e.printStackTrace();
            }
         }
      } else {
         result = "!" + index;
      }

      return result;
   }

   /**
    * Each value replaces the first "%U" still left. "Level %U of %U" with {"2", "3"} gives "Level
    * 2 of 3", and values left over once the markers run out change nothing. A value that itself
    * contains "%U" is filled by the next value.
    */
   public static final String formatText(int textIdx, String[] targetVals) {
      String text = new String(getText(textIdx));
      for(int i = 0; i < targetVals.length; ++i) {
         text = replaceFirst(text, "%U", targetVals[i]);
      }

      return text;
   }

   public static final String formatSingle(int textIndex, String targetVal) {
      return formatText(textIndex, new String[] { targetVal });
   }

   /**
    * Replaces only the first occurrence, and returns the text unchanged when the target does not
    * appear.
    */
   public static final String replaceFirst(String text, String target,
         String replacement) {
      int i = 0;
      String result = null;
      if((i = text.indexOf(target)) != -1) {
         result = text.substring(0, i)
            + replacement + text.substring(i + target.length());
      } else {
         result = text;
      }

      return result;
   }

   /**
    * Walks the text one character at a time, keeping the matched part of the target in buf. For
    * "aab" with target "ab" and replacement "X", the second 'a' breaks the first partial match,
    * which emits 'a', and matching restarts there, giving "aX".
    */
   public static final String replaceAll(String text, String target,
         String replacement) {
      String result = "";
      char[] textarray = text.toCharArray();
      char[] targetarray = target.toCharArray();
      int i = 0;
      String buf = "";
      for(int i2 = 0; i2 < textarray.length; ++i2) {
         if(textarray[i2] == targetarray[i]) {
            if(i == 0) {
               buf = "";
            }
            buf += textarray[i2];
            if(i == targetarray.length - 1) {
               i = 0;
               buf = "";
               result += replacement;
            } else {
               ++i;
            }
         } else {
            if(buf.length() > 0) {
               // A partial match that fails keeps its first character; the search goes on from
               // the next one, so a match that starts inside it is still found.
               result += buf.charAt(0);
               i2 -= buf.length();
               buf = "";
               i = 0;
               continue;
            }
            result += textarray[i2];
         }
      }

      // A partial match at the end of the text is kept as it is.
      return result + buf;
   }
}
