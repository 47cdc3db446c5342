package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Resources are (type, id): 1 image, 2 and 9 sounds, 5 data, 6 palette. Each is the jar entry
 * "/" + id + its type's extension. Source bytes stay cached until released; images and streams
 * already handed out never depend on the cache.
 */
public final class ResourceLoader {
   /**
    * Indexed by type, so a type above 9 throws ArrayIndexOutOfBoundsException. A null entry
    * appends the text "null" to the name.
    */
   private static final String[] extensions = { null, ".png", ".mid", null,
      null, ".dat", ".pal", null, null, ".wav" };

   private static GameMIDletECKO midlet;

   // (type << 16) | id -> source bytes
   private static final Hashtable cache = new Hashtable();

   /**
    * Built on the first call of crc().
    */
   private static int[] crcTable;

   /**
    * The config keeps none of its values, so only the MIDlet is kept.
    */
   public static final void init(GameMIDletECKO m, GameConfig config) {
      midlet = m;
   }

   /**
    * Every load runs on its caller's thread from here on; the splash shows the loader's status.
    */
   public static final void start() {
      midlet.setStatusText(1);
   }

   /**
    * Called under the Screen lock, so it must not block. While the MIDlet is hidden the cached
    * bytes are given back; later loads read them again.
    */
   public static final void setPaused(boolean paused) {
      if(paused) {
         // Only pausing acts. On resume the cache refills as loads ask for it.
         cache.clear();
      }
   }

   private static byte[] source(int type, int id) throws IOException {
      // The type takes the upper 16 bits, so ids must stay below 65536 to keep keys apart: type 1,
      // id 3 is 0x10003.
      Integer key = new Integer(type << 16 | id);
      byte[] data = (byte[])cache.get(key);
      if(data == null) {
         InputStream in = GameMIDletECKO.class.getResourceAsStream("/" + id
               + extensions[type]);
         if(in == null) {
            throw new IOException("no resource " + type + "/" + id);
         }
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         // Reads to the end of the stream, where read returns -1. A 1024-byte buffer never reads
         // 0.
         for(int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
         }
         in.close();
         data = out.toByteArray();
         // A failed read caches nothing, so the next call goes to the jar again.
         cache.put(key, data);
      }
      return data;
   }

   public static final Image loadImage(int imageId) {
      return loadImage(imageId, 0);
   }

   /**
    * The same picture in palette paletteId: the PNG's PLTE chunk takes the palette's colours. With
    * palette 0, or when no palette applies, the image keeps its own colours.
    */
   public static final Image loadImage(int imageId, int paletteId) {
      try {
         byte[] png = source(1, imageId);
         // Any failure with the palette, missing or unreadable after recolouring, falls through to
         // the image's own colours.
         if(paletteId != 0) {
            try {
               byte[] recoloured = recolour(png, source(6, paletteId));
               return Image.createImage(recoloured, 0, recoloured.length);
            } catch(Exception e) {
            }
         }
         return Image.createImage(png, 0, png.length);
      } catch(Exception e) {
         // A missing or undecodable image reaches the caller unchecked, with its id in the
         // message.
         throw new RuntimeException("image " + imageId + ": " + e);
      }
   }

   public static final Image loadPackedImage(int imageId, int paletteId) {
      return loadImage(imageId, paletteId);
   }

   /**
    * Images firstId..firstId+count-1 in palette paletteId, written into dest when it holds count
    * images, else into a new array. With release set, their source bytes are dropped afterwards.
    */
   public static final Image[] loadImages(Image[] dest, int firstId, int count,
         int paletteId, boolean release) {
      // A longer dest is reused, and its entries past count are left as they were.
      if(dest == null || dest.length < count) {
         dest = new Image[count];
      }
      for(int i = 0; i < count; ++i) {
         dest[i] = loadImage(firstId + i, paletteId);
      }
      if(release) {
         // Only the images are released. The palette's bytes stay cached.
         releaseRange(1, firstId, count);
      }
      return dest;
   }

   /**
    * Reads resources (type, firstId..firstId+count-1) into the cache and returns their bytes.
    */
   public static final Object[] loadImages(Object[] dest, int type, int firstId,
         int count, boolean release) {
      if(dest == null || dest.length < count) {
         dest = new Object[count];
      }
      for(int i = 0; i < count; ++i) {
         try {
            // A missing resource leaves its slot untouched, which is null in a new array.
            dest[i] = source(type, firstId + i);
         } catch(IOException e) {
         }
      }
      if(release) {
         releaseRange(type, firstId, count);
      }
      return dest;
   }

   /**
    * A stream over the whole resource, so a release that follows does not break it.
    */
   public static final DataInputStream openStream(int type, int id) throws IOException {
      return new DataInputStream(new ByteArrayInputStream(source(type, id)));
   }

   public static final void release(int type, int id) {
      cache.remove(new Integer(type << 16 | id));
   }

   public static final void releaseRange(int type, int firstId, int count) {
      for(int i = 0; i < count; ++i) {
         release(type, firstId + i);
      }
   }

   private static byte[] recolour(byte[] png, byte[] palette) {
      // chunks start after the 8-byte signature: length, type, data, crc
      for(int pos = 8; pos + 8 <= png.length;) {
         // Big-endian length of the chunk data alone, so the whole chunk takes 12 + length bytes.
         int length = (png[pos] & 255) << 24 | (png[pos + 1] & 255) << 16
            | (png[pos + 2] & 255) << 8 | (png[pos + 3] & 255);
         if(png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T'
               && png[pos + 7] == 'E') {
            // Only the PLTE data changes size. A 1000-byte PNG with a 48-byte PLTE and a 30-byte
            // palette gives 1000 - 48 + 30 = 982 bytes.
            byte[] result = new byte[png.length - length + palette.length];
            System.arraycopy(png, 0, result, 0, pos);
            writeInt(result, pos, palette.length);
            System.arraycopy(png, pos + 4, result, pos + 4, 4);
            System.arraycopy(palette, 0, result, pos + 8, palette.length);
            // The CRC covers the chunk type and data, not the length.
            writeInt(result, pos + 8 + palette.length,
                  crc(result, pos + 4, 4 + palette.length));
            // Everything after the old chunk's CRC shifts by palette.length - length.
            System.arraycopy(png, pos + 12 + length, result,
                  pos + 12 + palette.length, png.length - pos - 12 - length);
            return result;
         }
         pos += 12 + length;
      }
      // With no PLTE chunk, as in a truecolour PNG, the bytes come back unchanged.
      return png;
   }

   private static void writeInt(byte[] b, int pos, int v) {
      b[pos] = (byte)(v >>> 24);
      b[pos + 1] = (byte)(v >>> 16);
      b[pos + 2] = (byte)(v >>> 8);
      b[pos + 3] = (byte)v;
   }

   // CLDC has no java.util.zip, so the chunk CRC-32 is computed here
   private static int crc(byte[] b, int off, int len) {
      if(crcTable == null) {
         int[] table = new int[256];
         for(int n = 0; n < 256; ++n) {
            int c = n;
            for(int k = 0; k < 8; ++k) {
               // The reflected CRC-32 polynomial that PNG uses.
               c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            table[n] = c;
         }
         crcTable = table;
      }
      // Starts from all ones and ends inverted, as PNG's CRC-32 requires.
      int c = -1;
      for(int i = off; i < off + len; ++i) {
         c = crcTable[(c ^ b[i]) & 255] ^ (c >>> 8);
      }
      return ~c;
   }
}
