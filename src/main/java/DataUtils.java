import java.io.DataInputStream;

public class DataUtils {

   // Reads bits packed eight to a byte, lowest bit first, into words of 32.
   public static int[] readBitSet(DataInputStream in, int bits) throws Exception {
      int[] set = new int[(bits + 31) >> 5];
      for (int i = 0; i < (bits + 7) >> 3; i++) {
         set[i >> 2] |= (in.readByte() & 255) << ((i & 3) << 3);
      }
      return set;
   }

   public static boolean testBit(int[] set, int bit) {
      return (set[bit >> 5] & (1 << (bit & 31))) != 0;
   }

   public static int readInt(byte[] data, int off) {
      return (data[off] & 255) << 24 | (data[off + 1] & 255) << 16
            | (data[off + 2] & 255) << 8 | (data[off + 3] & 255);
   }

   // The header is an unsigned short length and that many bytes.
   public static byte[] readHeader(DataInputStream in) throws Exception {
      byte[] header = new byte[in.readShort() & 65535];
      in.readFully(header);
      return header;
   }
}
