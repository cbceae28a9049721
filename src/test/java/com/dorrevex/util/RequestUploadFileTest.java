/*
 * Runs an embedded Jetty server on loopback whose servlet passes each POST to the current
 * RequestUploadFile, using the current mode. The test sets both fields before each request. A
 * hand-built multipart body with a plain field, two files and an empty-filename part is posted
 * twice. Mode 1 must write the files into a folder, and mode 2 must keep them as in-memory byte
 * streams; both must record names and sizes. A raw socket then sends a truncated request. The test
 * checks that an error message was recorded and that no handle on the partial file stays open.
 */
package com.dorrevex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RequestUploadFileTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder ();

  /**
   * Content ending in CRLF checks that the parser keeps the file's own CRLF and strips only the
   * CRLF that comes before the next boundary.
   */
  private static final byte[] A = "line one\r\nline two\r\n".getBytes (StandardCharsets.UTF_8);

  /**
   * Lone '\n' and '\r' and no final newline check that these bytes are copied as data, not treated
   * as line ends.
   */
  private static final byte[] B = "x\ny\rz no newline".getBytes (StandardCharsets.UTF_8);

  private RequestUploadFile upload;

  private int mode;

  /**
   * The servlet releases one permit after each Upload call returns. Only the truncated request
   * needs it, because post already waits for the response.
   */
  private final Semaphore done = new Semaphore (0);

  /**
   * Builds the boundary line, the disposition header, an optional Content-Type header and the
   * blank line that ends the part headers. For example, part("name=\"note\"", null) gives
   * "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\n".
   */
  private static String part (String disposition, String type)
  {
    return "--XyZ\r\nContent-Disposition: form-data; " + disposition + "\r\n"
            + (type == null ? "" : "Content-Type: " + type + "\r\n") + "\r\n";
  }

  private void post (int port) throws Exception
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream ();
    body.write (part ("name=\"note\"", null).getBytes (StandardCharsets.UTF_8));
    body.write ("plain field\r\n".getBytes (StandardCharsets.UTF_8));
    // The filename carries a Windows path, and only "a.txt" is expected, so the folder prefix must
    // be removed before the file is saved.
    body.write (part ("name=\"f1\"; filename=\"C:\\docs\\a.txt\"", "text/plain")
            .getBytes (StandardCharsets.UTF_8));
    body.write (A);
    // The leading CRLF ends A's part. It belongs to the delimiter, not to the file content.
    body.write (("\r\n" + part ("name=\"f2\"; filename=\"b.bin\"",
            "application/octet-stream")).getBytes (StandardCharsets.UTF_8));
    body.write (B);
    // f3 has an empty filename and no content, and the expected name lists hold only two entries,
    // so such a part is skipped. "--XyZ--" closes the body.
    body.write (("\r\n" + part ("name=\"f3\"; filename=\"\"", "application/octet-stream")
            + "\r\n--XyZ--\r\n").getBytes (StandardCharsets.UTF_8));

    HttpURLConnection conn = (HttpURLConnection) new URL ("http://127.0.0.1:" + port
            + "/upload").openConnection ();
    conn.setDoOutput (true);
    conn.setRequestProperty ("Content-Type", "multipart/form-data; boundary=XyZ");
    OutputStream out = conn.getOutputStream ();
    out.write (body.toByteArray ());
    out.close ();
    // A 200 response means doPost has returned, so the upload's lists are complete before the
    // assertions read them.
    assertEquals (200, conn.getResponseCode ());
  }

  @Test
  public void uploadSavesFilesToFolderOrMemory () throws Exception
  {
    Server server = new Server ();
    ServerConnector connector = new ServerConnector (server);
    connector.setHost ("127.0.0.1");
    server.addConnector (connector);
    ServletContextHandler context = new ServletContextHandler ();
    context.addServlet (new ServletHolder (new HttpServlet ()
    {
      // doPost declares no checked exceptions, so Upload must not throw any.
      protected void doPost (HttpServletRequest request, HttpServletResponse response)
      {
        upload.Upload (request, mode, "UTF-8");
        done.release ();
      }
    }), "/upload");
    server.setHandler (context);
    server.start ();
    try
    {
      File folder = new File (tmp.getRoot (), "uploads");
      upload = new RequestUploadFile (folder.getPath ());
      mode = 1;
      post (connector.getLocalPort ());
      assertEquals (Arrays.asList ("a.txt", "b.bin"), upload.getFileNameList ());
      assertArrayEquals (A, Files.readAllBytes (new File (folder, "a.txt").toPath ()));
      assertArrayEquals (B, Files.readAllBytes (new File (folder, "b.bin").toPath ()));
      // Sizes are reported as Long values that equal the byte counts of A and B.
      assertEquals (Arrays.asList ((long) A.length, (long) B.length), upload.getFilesize ());

      // The no-argument constructor has no folder, and mode 2 collects each file in a
      // ByteArrayOutputStream.
      upload = new RequestUploadFile ();
      mode = 2;
      post (connector.getLocalPort ());
      assertEquals (Arrays.asList ("a.txt", "b.bin"), upload.getFileNameList ());
      assertArrayEquals (A, ((ByteArrayOutputStream) upload.getFileByteStreamList ().get (0))
              .toByteArray ());
      assertArrayEquals (B, ((ByteArrayOutputStream) upload.getFileByteStreamList ().get (1))
              .toByteArray ());
      assertEquals (Arrays.asList ((long) A.length, (long) B.length), upload.getFilesize ());

      // the client goes away in the middle of a file
      upload = new RequestUploadFile (folder.getPath ());
      mode = 1;
      // Removes permits left by the two earlier posts, so tryAcquire can only succeed once this
      // request has been handled.
      done.drainPermits ();
      Socket socket = new Socket ("127.0.0.1", connector.getLocalPort ());
      // Content-Length promises 999 bytes, but only the headers and "half" are sent before the
      // socket closes, so the servlet's read ends in the middle of a file.
      socket.getOutputStream ().write (("POST /upload HTTP/1.1\r\nHost: localhost\r\n"
              + "Content-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: 999\r\n\r\n"
              + part ("name=\"f\"; filename=\"cut.txt\"", "text/plain") + "half")
              .getBytes (StandardCharsets.UTF_8));
      socket.close ();
      assertTrue (done.tryAcquire (10, TimeUnit.SECONDS));
      assertTrue (upload.getErrorMessage ().length () > 0);
      // toRealPath inside openHandles needs cut.txt to exist, so this requires that the partial
      // file was created and that its stream was closed after the failure.
      assertEquals (0, UtilTest.openHandles (new File (folder, "cut.txt")));
    } finally
    {
      server.stop ();
    }
  }
}
