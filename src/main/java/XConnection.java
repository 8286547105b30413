import javax.microedition.io.Connection;

// The connection WapHttpClient keeps for sms URLs; it holds nothing to close.
public class XConnection implements Connection {

   public void close() {
   }
}
