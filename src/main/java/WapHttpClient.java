/*
 * Builds and sends HTTP requests over the MIDP connection framework, then reads the response. A
 * request goes either straight to the URL's host or, in the mobile view, to the address in
 * proxyAddress with the real host passed in an x-online-host header. readBytes calls readResponse,
 * which calls sendRequest, which calls openConnection. openConnection splits the URL with splitUrl
 * and extractBetween, closes any connection and response stream held in fields, and stores the new
 * connection in conn. sendRequest then reads the status and headers from conn, so an instance
 * serves one request at a time. Results come back as Object arrays.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class WapHttpClient
{
  /**
   * Current connection, replaced by each openConnection call and read afterwards by sendRequest.
   */
  HttpConnection conn = null;
  HttpConnection prevConn = null;
  String buffer = "";

  long lastTime = 0L;

  /**
   * Gateway host and port for the mobile-view route.
   */
  String proxyAddress = "10.0.0.172:80";

  final String host = "www.booksite.example";

  final String basePath = "/";

  final String pathPrefix = "wap";
  public boolean connected = false;

  String lastUrl = null;

  boolean useProxy = true;

  boolean closed = false;

  InputStream responseStream = null;

  InputStream tempStream = null;

  OutputStream outputStream = null;

  final boolean secure = false;

  final boolean debug = false;

  private final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  final boolean keepAlive = true;

  /**
   * Cleared at the start of openConnection; if it is true once the connection is open, the request
   * fails with an exception.
   */
  boolean aborted = false;

  public WapHttpClient() {
  }

  // 从source中提取start和end之间的子串
  public String extractBetween(String source, String start, String end)
  {
    // Returns null when this check holds.
    if (GameCanvas2.verifyKey0())
      return null;
    String result = null;
    int s1 = source.indexOf(start);
    if (s1 != -1)
    {
      s1 = s1 + start.length();
    }
    else
    {
      s1 = 0;
    }
    int s2;
    if ((s2 = source.indexOf(end, s1 + 1)) == -1)
    {
      s2 = source.length();
    }
    return source.substring(s1, s2);
  }

  // 发送HTTP请求，返回响应流、状态码、响应头和内容长度
  public Object[] sendRequest(String url, String referer, String verb, String[][] headers, byte[] body, boolean haveCookies, boolean useMobilePhoneView, boolean needResponseBody, boolean fastMode) throws Exception {
    OutputStream requestStream = null;
    InputStream responseStream = null;
    int responseCode = 0;
    Vector headerVector = null;
    int length = 0;
    if (body != null)
    {
      length = body.length;
    }
    // Exceptions from opening the connection propagate to the caller; only the later steps are
    // guarded.
    requestStream = openConnection(url, referer, verb, headers, haveCookies, useMobilePhoneView, needResponseBody, fastMode);
    try
    {
      // A POST whose output stream could not be opened yields null instead of a result array.
      if ((requestStream == null) && (verb.equals("POST")))
      {
        return null;
      }

      if ((verb.equals("POST")) && (length > 0))
      {
        try
        {
          requestStream.write(body);
        }
        catch (Exception e)
        {
        }
        finally
        {
          // The output stream is closed even if writing fails, before the response code is
          // requested.
          requestStream.close();
          requestStream = null;
        }
      }

      try
      {
        responseCode = conn.getResponseCode();
      }
      catch (IOException e)
      {
        // Failing to read the status is treated as 200.
        responseCode = HttpConnection.HTTP_OK;
      }

      if (responseStream != null)
      {
        responseStream = null;
      }
      responseStream = conn.openInputStream();

      headerVector = new Vector();
      // length now holds the Content-length header, or -1 if there is none, no longer the body
      // size.
      length = conn.getHeaderFieldInt("Content-length", -1);
      // Headers are read by index until the key is null, each stored as a {name, value} pair.
      for (int i = 0; conn.getHeaderFieldKey(i) != null; i++)
      {
        String headerField = conn.getHeaderFieldKey(i);
        String headerValue = conn.getHeaderField(i);
        headerVector.addElement(new String[] { headerField, headerValue });
      }
    }
    catch (Exception e)
    {
    }
    // Any failure inside the block is swallowed, so the stream and header vector may be null here.
    // Layout: [stream, Integer code, Vector of pairs, Integer length].
    return new Object[] { responseStream, new Integer(responseCode), headerVector, new Integer(length) };
  }

  // 读取HTML内容
  Object[] readResponse(String url, String referer, String verb, String[][] headers, byte[] body, boolean haveCookies, boolean useMobilePhoneView, boolean needResponseBody, boolean fastMode) throws Exception
  {
    Object[] connResult = sendRequest(url, referer, verb, headers, body, haveCookies, useMobilePhoneView, needResponseBody, fastMode);
    if (connResult == null)
    {
      return null;
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    InputStream input = (InputStream)connResult[0];
    if (input == null)
    {
      return null;
    }
    int nextByte = 0;

    if (needResponseBody)
    {
      // 只读完响应，不保存内容，写入一个标记字节
      try
      {
        // The stream is still read to its end, but the result holds only that single byte, not the
        // body.
        while ((nextByte = input.read()) != -1)
        {
        }
        bytes.write(97);
      }
      catch (IOException e)
      {
      }
      finally
      {
        try
        {
          if (input != null)
          {
            input.close();
            input = null;
          }
        }
        catch (Exception e)
        {
          System.out.println("ex");
        }
      }
    }
    else
    {
      try
      {
        // A read error ends the loop, and the bytes read so far are returned.
        while ((nextByte = input.read()) != -1)
        {
          bytes.write((byte)nextByte);
        }
      }
      catch (IOException e)
      {
      }
      finally
      {
        try
        {
          if (input != null)
          {
            input.close();
            input = null;
          }
        }
        catch (Exception e)
        {
          System.out.println("ex");
        }
      }
    }
    // The content length from sendRequest is dropped; the result is [bytes, code, headers].
    return new Object[] { bytes.toByteArray(), connResult[1], connResult[2] };
  }

  Object[] readBytes(String url, String referer, String verb, String[][] headers, byte[] body, boolean haveCookies, boolean useMobilePhoneView, boolean needResponseBody, boolean fastMode)
    throws Exception
  {
    Object[] result = readResponse(url, referer, verb, headers, body, haveCookies, useMobilePhoneView, needResponseBody, fastMode);
    if (result == null)
    {
      return null;
    }
    return new Object[] { (byte[])result[0], result[1], result[2] };
  }

  public OutputStream openConnection(String url, String referer, String verb, String[][] headers, boolean haveCookies, boolean useMobilePhoneView, boolean needResponseBody, boolean fastMode)
    throws Exception
  {
    this.aborted = false;

    // Expects three parts: host, path and query.
    String[] splitedUrl = splitUrl(url);
    String basePath = splitedUrl[0];
    String path = splitedUrl[1];
    String query = splitedUrl[2];

    OutputStream requestStream = null;

    // The previous connection and response stream are closed before a new one is opened; close
    // failures are ignored.
    if (this.conn != null)
    {
      try
      {
        if (this.conn != null)
        {
          this.conn.close();
        }
      }
      catch (IOException e)
      {
      }
    }

    if (this.conn != null)
    {
      this.conn = null;
    }

    if (this.responseStream != null)
    {
      try
      {
        this.responseStream.close();
      }
      catch (IOException e)
      {
      }
    }

    if (this.responseStream != null)
    {
      this.responseStream = null;
    }
    try
    {
      // Mobile view connects to the gateway and sets the host header and fixed agent, accept and
      // form content-type headers. The direct route connects to the host itself.
      if (useMobilePhoneView)
      {
        path = path + query;
        String fullUrl = "http://" + this.proxyAddress + path;
        XConnection smsConnection = new XConnection();
        Connection connection;
        if (fullUrl.startsWith("sms"))
        {
          connection = smsConnection;
        }
        else
        {
          connection = Connector.open(fullUrl);
        }
        this.conn = ((HttpConnection)connection);
        this.conn.setRequestProperty("x-online-host", basePath);
        this.conn.setRequestProperty("user-agent", "Nokia6110Navigator/03.58.1");
        this.conn.setRequestProperty("accept", "image/vnd.wap.wbmp, image/gif, image/jpeg, application/vnd.wap.mms-message, audio/midi, audio/sp-midi, audio/imelody, text/x-imelody, application/java-archive, text/vnd.sun.j2me.app-descriptor, text/vnd.wap.wml, application/vnd.wap.xhtml+xml, text/html, text/plain, application/xhtml+xml, text/vnd.wap.wmlscript");

        this.conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
      }
      else {
        path = path + query;
        url = "http://" + basePath + path;
        XConnection smsConnection = new XConnection();
        Connection connection;
        if (url.startsWith("sms"))
        {
          connection = smsConnection;
        }
        else
        {
          connection = Connector.open(url);
        }
        this.conn = ((HttpConnection)connection);
      }
      if (this.aborted)
      {
        throw new Exception();
      }
      if (referer != null)
      {
        this.conn.setRequestProperty("Referer", referer);
      }
      // Header pairs with a null name or value are skipped.
      if (headers != null)
      {
        for (int i = 0; i < headers.length; i++)
        {
          String name = headers[i][0];
          if (name != null)
          {
            String value = headers[i][1];
            if (value != null)
            {
              this.conn.setRequestProperty(name, value);
            }
          }
        }
      }

      this.conn.setRequestMethod(verb);

      if (verb.equals("POST"))
      {
        try
        {
          // Only POST opens an output stream; if that fails it stays null, and sendRequest then
          // returns null.
          requestStream = this.conn.openOutputStream();
        }
        catch (Exception e)
        {
        }
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    return requestStream;
  }

  // 分拆请求地址，分离出域名、路径和参数部分
  public String[] splitUrl(String url)
  {
    // Returns null when this check holds.
    if (GameCanvas2.verifyKey0())
      return null;
    String basePath = "";
    String path = "";
    // The query defaults to "?", so a path with no query still ends in "?" when openConnection
    // joins them.
    String query = "?";
    String[] result = null;

    int queryPos = url.indexOf('?');
    if (queryPos != -1)
    {
      query = url.substring(queryPos);
      url = url.substring(0, queryPos);
    }

    if (url.startsWith("http://"))
    {
      basePath = extractBetween(url, "http://", "/");
      path = url.indexOf('/', 7) == -1 ? "/" : "/" + extractBetween(url, "http://" + basePath + "/", "?");
    }
    else
    {
      // A relative URL goes to the fixed default host with "/wap" in front of it, so "/page"
      // becomes "/wap/page".
      basePath = "www.booksite.example";
      path = extractBetween("/wap" + url, "", "?");
    }

    return new String[] { basePath, path, query };
  }
}
