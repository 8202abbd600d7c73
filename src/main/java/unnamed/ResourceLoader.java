package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Resources, strings and saves. Resource id N is the jar entry "/res/N" (images PNG, sounds MIDI,
 * tables raw bytes); the strings are the lines "N<tab>text" of "/res/text" (UTF-8, '|' breaks a
 * line on screen); saves are one RecordStore per record number, named "r" + record.
 */
public class ResourceLoader {
   /** Scratch text for one screen row or message at a time (callers clear it first). */
   static TextBuffer buffer = new TextBuffer(64);
   /** Characters of the team name pool, read by PlayCalculator. */
   static TextBuffer stringPool = new TextBuffer(512);
   /** Separator put between message parts, team names and numbers. */
   static TextBuffer spaceText = new TextBuffer(" ");
   /** Never loaded: taking it drops the menu header before a large splash image loads. */
   static Frame headerFrame;
   /** Scratch results: the two nearest players, and a saved position. */
   static Point targetPair = new Point();
   static MotionVector tmpVector = new MotionVector();

   private static String[] texts;
   private static int[] crcTable;

   /** The whole resource; throws if it is not in the jar. */
   public static byte[] readBytes(int id) {
      return bytes("/res/" + id);
   }

   private static byte[] bytes(String name) {
      try {
         InputStream in = ResourceLoader.class.getResourceAsStream(name);
         if (in == null) {
            throw new RuntimeException("missing resource " + name);
         }
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] chunk = new byte[1024];
         for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
         }
         in.close();
         return out.toByteArray();
      } catch (java.io.IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   /** A stream over the resource; it supports mark and reset (the mark starts at 0). */
   static DataInputStream openStream(int id) {
      return new DataInputStream(new ByteArrayInputStream(readBytes(id)));
   }

   static int getDataLength(int id) {
      return readBytes(id).length;
   }

   /** Copies the resource into buf from off (as much as fits); returns the bytes copied. */
   static int readData(int id, byte[] buf, int off) {
      byte[] data = readBytes(id);
      int n = Math.min(data.length, buf.length - off);
      System.arraycopy(data, 0, buf, off, n);
      return n;
   }

   /** The image with every palette colour set to rgb (its transparency kept): a font in one colour. */
   static Image loadTintedImage(int id, int rgb) {
      byte[] palette = new byte[768];
      for (int i = 0; i < 768; i += 3) {
         palette[i] = (byte)(rgb >> 16);
         palette[i + 1] = (byte)(rgb >> 8);
         palette[i + 2] = (byte)rgb;
      }
      return loadFrame(id, palette, 0).image;
   }

   static Frame loadFrame(int id) {
      byte[] png = readBytes(id);
      return new Frame(Image.createImage(png, 0, png.length));
   }

   /**
    * An indexed PNG whose PLTE entries are replaced by the RGB triples at palette[off...], three
    * bytes per entry, as many as the PNG's palette has; tRNS (transparency) is kept.
    */
   static Frame loadFrame(int id, byte[] palette, int off) {
      byte[] png = readBytes(id);
      for (int p = 8; p + 12 <= png.length; ) {
         int len = (png[p] & 0xFF) << 24 | (png[p + 1] & 0xFF) << 16 | (png[p + 2] & 0xFF) << 8 | png[p + 3] & 0xFF;
         if (png[p + 4] == 'P' && png[p + 5] == 'L' && png[p + 6] == 'T' && png[p + 7] == 'E') {
            System.arraycopy(palette, off, png, p + 8, Math.min(len, palette.length - off));
            int crc = crc(png, p + 4, len + 4);
            for (int i = 0; i < 4; i++) {
               png[p + 8 + len + i] = (byte)(crc >>> (24 - 8 * i));
            }
            break;
         }
         p += len + 12;
      }
      return new Frame(Image.createImage(png, 0, png.length));
   }

   private static int crc(byte[] data, int off, int len) {
      if (crcTable == null) {
         crcTable = new int[256];
         for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
               c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            crcTable[n] = c;
         }
      }
      int c = -1;
      for (int i = off; i < off + len; i++) {
         c = crcTable[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
      }
      return ~c;
   }

   /** A new blank mutable image to draw on. */
   static Frame getFrame(int width, int height) {
      return new Frame(Image.createImage(width, height));
   }

   /** The part of a frame at (x, y), width by height, as a frame of its own. */
   static Frame cropFrame(Frame frame, int x, int y, int width, int height) {
      return new Frame(Image.createImage(frame.image, x, y, width, height, 0));
   }

   private static String text(int id) {
      if (texts == null) {
         String[] table = new String[400];
         String all;
         try {
            all = new String(bytes("/res/text"), "UTF-8");
         } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
         }
         for (int start = 0, end; start < all.length(); start = end + 1) {
            if ((end = all.indexOf('\n', start)) < 0) {
               end = all.length();
            }
            int tab = all.indexOf('\t', start);
            if (tab > start && tab < end && all.charAt(start) >= '0' && all.charAt(start) <= '9') {
               table[Integer.parseInt(all.substring(start, tab))] = all.substring(tab + 1, end);
            }
         }
         texts = table;
      }
      return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
   }

   /** Text id as a new buffer. */
   static TextBuffer loadString(int id) {
      return new TextBuffer(text(id));
   }

   /** Replaces the contents of dest with text id. */
   static void fillText(int id, TextBuffer dest) {
      dest.setLength(0);
      dest.append(text(id));
   }

   static void appendText(int id, TextBuffer dest) {
      dest.append(text(id));
   }

   /** Replaces the contents of dest with count characters from in: one byte each, or two if wide. */
   static void readStrings(DataInputStream in, TextBuffer dest, int count, boolean wide) throws java.io.IOException {
      dest.setLength(0);
      for (int i = 0; i < count; i++) {
         dest.append(wide ? in.readChar() : (char)in.readUnsignedByte());
      }
   }

   /** Reads save record into buf from off; returns its length, or 0 when there is none. */
   static int readSaveData(int record, byte[] buf, int off) {
      try {
         RecordStore store = RecordStore.openRecordStore("r" + record, true);
         int n = 0;
         if (store.getNumRecords() > 0) {
            byte[] data = store.getRecord(1);
            n = data == null ? 0 : Math.min(data.length, buf.length - off);
            if (n > 0) {
               System.arraycopy(data, 0, buf, off, n);
            }
         }
         store.closeRecordStore();
         return n;
      } catch (Exception e) {
         return 0;
      }
   }

   /** Stores the first len bytes of buf as save record; returns false if the phone refused. */
   static boolean writeSaveData(int record, byte[] buf, int len) {
      try {
         RecordStore store = RecordStore.openRecordStore("r" + record, true);
         if (store.getNumRecords() == 0) {
            store.addRecord(buf, 0, len);
         } else {
            store.setRecord(1, buf, 0, len);
         }
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
