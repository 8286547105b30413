/*
 * Loads a string-to-string table from the named record store into a Hashtable when opened, lets
 * callers read and change entries in memory only, and writes the whole table back when save is
 * called. Any read or write error is swallowed: open then returns whatever was parsed, and save
 * simply returns.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A small string map kept in record 1 of the RMS store of its name: a count, then key and value
 * pairs as UTF strings.
 */
public class RecordStoreMap {

   String name;

   Hashtable values = new Hashtable();

   public static RecordStoreMap open(String name) {
      RecordStoreMap map = new RecordStoreMap();
      map.name = name;
      byte[] data = new byte[512];
      // The record is copied into a fixed 512-byte buffer, so only that much is parsed; when the
      // call reports nothing read, the map starts empty.
      if (GameCanvas.accessRecordStore(name, false, 1, data, 0, data.length) > 0) {
         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // If parsing fails partway, the pairs already read are kept and the rest are dropped.
            for (int n = in.readShort(); n > 0; n--) {
               map.values.put(in.readUTF(), in.readUTF());
            }
         } catch (Exception e) {
         }
      }
      return map;
   }

   public String get(String key) {
      return (String) values.get(key);
   }

   public void put(String key, String value) {
      values.put(key, value);
   }

   public void save() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeShort(values.size());
         // Hashtable keys come in no fixed order, so pairs may be written in a different order
         // each save; open does not depend on the order.
         for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            out.writeUTF((String) values.get(key));
         }
         byte[] data = bytes.toByteArray();
         GameCanvas.accessRecordStore(name, true, 1, data, 0, data.length);
      } catch (Exception e) {
      }
   }
}
