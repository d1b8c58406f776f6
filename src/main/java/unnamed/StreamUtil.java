/*
 * Serializes int matrices, int arrays, boolean arrays and string arrays to DataOutputStream data
 * and reads them back. Each write method first encodes the whole array in memory as an element
 * count followed by the elements. It then writes the byte length of that block and the block
 * itself. The matching read method reads the length, takes exactly that many bytes with readFully
 * and decodes them, so reads must follow the order of the writes. A null array is written as
 * length 0 and read back as null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StreamUtil {
   private static final byte[] matrixToBytes(int[][] matrix) {
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytesOut);
      // An empty array that is not null still yields a 4-byte block holding 0, so it reads back as
      // an empty array, not as null.
      if(matrix != null) {
         int length = matrix.length;

         try {
            out.writeInt(length);

            for(int row = 0; row < length; ++row) {
               out.writeInt(matrix[row].length);

               // Each row carries its own count, so rows of different lengths survive. {{1, 2},
               // {3}} encodes as 4 + (4 + 8) + (4 + 4) = 24 bytes. A null row throws inside the
               // try, and the block written so far is returned.
               for(int col = 0; col < matrix[row].length; ++col) {
                  out.writeInt(matrix[row][col]);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return bytesOut.toByteArray();
      } else {
         return null;
      }
   }

   private static final int[][] bytesToMatrix(byte[] data) {
      ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytesIn);
      int[][] matrix = null;

      try {
         // If the data runs out, the exception is printed and the matrix comes back with the
         // unread rows left null. If the first count cannot be read, the result is null.
         matrix = new int[in.readInt()][];

         for(int row = 0; row < matrix.length; ++row) {
            int[] values = new int[in.readInt()];

            for(int col = 0; col < values.length; ++col) {
               values[col] = in.readInt();
            }

            matrix[row] = values;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return matrix;
   }

   private static final byte[] intsToBytes(int[] values) {
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytesOut);
      if(values != null) {
         int length = values.length;

         try {
            // {5, 7} encodes as 4 + 2 × 4 = 12 bytes, so writeInts puts 16 bytes on the stream,
            // counting its length prefix.
            out.writeInt(length);

            for(int i = 0; i < length; ++i) {
               out.writeInt(values[i]);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return bytesOut.toByteArray();
      } else {
         return null;
      }
   }

   private static final int[] bytesToInts(byte[] data) {
      ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytesIn);
      int[] values = null;

      try {
         values = new int[in.readInt()];

         for(int i = 0; i < values.length; ++i) {
            values[i] = in.readInt();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return values;
   }

   private static final byte[] booleansToBytes(boolean[] values) {
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytesOut);
      if(values != null) {
         int length = values.length;

         try {
            // Each boolean takes one byte, so {true, false} makes a 6-byte block.
            out.writeInt(length);

            for(int i = 0; i < length; ++i) {
               out.writeBoolean(values[i]);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return bytesOut.toByteArray();
      } else {
         return null;
      }
   }

   /**
    * This decoder catches nothing, so a short block throws EOFException up through readBooleans to
    * its caller.
    */
   private static final boolean[] bytesToBooleans(byte[] data) throws IOException {
      ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytesIn);
      boolean[] values = new boolean[in.readInt()];

      for(int i = 0; i < values.length; ++i) {
         values[i] = in.readBoolean();
      }

      return values;
   }

   public static final byte[] stringsToBytes(String[] strings) {
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytesOut);
      if(strings != null) {
         int length = strings.length;

         try {
            out.writeInt(length);

            for(int i = 0; i < length; ++i) {
               // A null element is written as the text "null", and bytesToStrings turns that text
               // back into null, so a real string "null" also reads back as null. writeUTF throws
               // for a string over 65535 encoded bytes, and the block written up to that point is
               // returned.
               if(strings[i] != null) {
                  out.writeUTF(strings[i]);
               } else {
                  out.writeUTF("null");
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return bytesOut.toByteArray();
      } else {
         return null;
      }
   }

   public static final String[] bytesToStrings(byte[] data) {
      ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytesIn);
      String[] strings = null;

      try {
         strings = new String[in.readInt()];

         for(int i = 0; i < strings.length; ++i) {
            // On failure the exception is printed, and slots not yet read stay null in the
            // returned array.
            strings[i] = in.readUTF();
            if(strings[i].equals("null")) {
               strings[i] = null;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return strings;
   }

   public static final boolean[] readBooleans(DataInputStream in) throws IOException {
      int size = 0;
      // A length of 0 means the writer had null. Errors pass to the caller here, while readInts,
      // readStrings and readMatrix print them and return null.
      if((size = in.readInt()) != 0) {
         byte[] data = new byte[size];
         in.readFully(data);
         return bytesToBooleans(data);
      } else {
         return null;
      }
   }

   public static final int[] readInts(DataInputStream in) {
      try {
         int size = 0;
         if((size = in.readInt()) == 0) {
            return null;
         } else {
            byte[] data = new byte[size];
            in.readFully(data);
            return bytesToInts(data);
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final String[] readStrings(DataInputStream in) {
      try {
         int size = 0;
         if((size = in.readInt()) == 0) {
            return null;
         } else {
            byte[] data = new byte[size];
            in.readFully(data);
            return bytesToStrings(data);
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final void writeMatrix(DataOutputStream out, int[][] matrix) {
      try {
         // The block is built fully before anything reaches out. Exceptions from out are printed
         // and are not passed to the caller, which holds for writeInts, writeBooleans and
         // writeStrings as well.
         byte[] data = matrixToBytes(matrix);
         if(data == null) {
            out.writeInt(0);
         } else {
            out.writeInt(data.length);
            out.write(data);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static final int[][] readMatrix(DataInputStream in) {
      try {
         int size = 0;
         if((size = in.readInt()) == 0) {
            return null;
         } else {
            byte[] data = new byte[size];
            in.readFully(data);
            return bytesToMatrix(data);
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final void writeInts(DataOutputStream out, int[] values) {
      try {
         byte[] data = intsToBytes(values);
         if(data == null) {
            out.writeInt(0);
         } else {
            out.writeInt(data.length);
            out.write(data);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static final void writeBooleans(DataOutputStream out, boolean[] values) {
      try {
         byte[] data = booleansToBytes(values);
         if(data == null) {
            out.writeInt(0);
         } else {
            out.writeInt(data.length);
            out.write(data);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static final void writeStrings(DataOutputStream out, String[] strings) {
      try {
         // The null-element handling comes from stringsToBytes, and a null array writes only the 0
         // length that readStrings turns back into null.
         byte[] data = stringsToBytes(strings);
         if(data == null) {
            out.writeInt(0);
         } else {
            out.writeInt(data.length);
            out.write(data);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
