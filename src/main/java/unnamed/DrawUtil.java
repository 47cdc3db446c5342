/*
 * Drawing helpers. One is a lazily seeded random source; the other fills an area with one-pixel
 * lines whose color steps linearly from one RGB value to another.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class DrawUtil {
   private static Random random;
   
   /**
    * The generator is seeded from the clock on first use. The remainder of nextInt lies between
    * -(bound-1) and bound-1, so abs gives a result from 0 to bound-1. A bound of 0 throws
    * ArithmeticException.
    */
   public static final int nextRandom(int bound) {
      if(random == null) {
         random = new Random(System.currentTimeMillis());
      }
      return Math.abs(random.nextInt() % bound);
   }
   
   // draws one line per step, blending from startColor to endColor
   public static final void fillGradient(Graphics g, boolean horizontal,
         int x, int y, int width, int height,
         int startColor, int endColor,
         int indent, int lineOffset, int keepLength) {
      // Shifting left then unsigned-right keeps one byte. For 0x336699 this gives red 0x33, green
      // 0x66 and blue 0x99; any alpha byte is dropped.
      int startRed = startColor << 8 >>> 24;
      int startGreen = startColor << 16 >>> 24;
      int startBlue = startColor << 24 >>> 24;
      int endRed = endColor << 8 >>> 24;
      int endGreen = endColor << 16 >>> 24;
      int endBlue = endColor << 24 >>> 24;
      int lines = horizontal ? height : width;
      int length = horizontal ? width : height;
      if(lines <= 0) {
         return;
      }

      for(int line = 0; line < lines; ++line) {
         int red = startRed;
         int green = startGreen;
         int blue = startBlue;
         if(lines != 1) {
            red += line * (endRed - startRed) / (lines - 1);
            green += line * (endGreen - startGreen) / (lines - 1);
            blue += line * (endBlue - startBlue) / (lines - 1);
         }
         g.setColor(red << 16 | green << 8 | blue << 0);
         int inset = indent * line;
         int lineLength = length - (1 - keepLength) * 2 * inset;
         if(horizontal) {
            g.fillRect(x + inset, y + (line * lineOffset), lineLength, 1);
         } else {
            g.fillRect(x + (line * lineOffset), y + inset, 1, lineLength);
         }
      }
   }
}
