/*
 * Runs the real web.xml in embedded Jetty over one web root shared by all tests, with a library
 * jar whose documents LibraryFilter serves through ResourceServlet. Checks response headers, a 304
 * answer, a per-extension expiry given as a ResourceServlet init parameter, and the requests that
 * the filter leaves to the container.
 */
package oracle.adf.library.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryFilterTest {

  @TempDir
  static Path root;
  static Server server;

  @BeforeAll
  static void start() throws Exception {
    // images/local.png is in both the jar and the web root; docs/readme.txt and adf/icon.png are
    // in the jar only to be refused.
    TestWebApp.jar(root, "lib.jar", "images/logo.png", "logo bytes", "scripts/app.js", "var app;",
        "images/local.png", "from jar", "docs/readme.txt", "text", "adf/icon.png", "icon");
    Files.createDirectories(root.resolve("images"));
    Files.writeString(root.resolve("images/local.png"), "from root");
    // expires.js is in seconds: 60 here gives .js documents an Expires header about 60000 ms
    // ahead.
    server = TestWebApp.start(root, "<servlet><servlet-name>ResourceServlet</servlet-name>"
        + "<init-param><param-name>expires.js</param-name><param-value>60</param-value></init-param></servlet>");
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  @Test
  void servesDocumentFromLibraryJar() throws Exception {
    HttpURLConnection conn = TestWebApp.get(server, "/images/logo.png");
    assertEquals(200, conn.getResponseCode());
    assertEquals("logo bytes", new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    assertEquals("image/png", conn.getContentType());
    assertTrue(conn.getLastModified() > 0);
    // 31449600000 ms is 364 days, the expiry for a .png, which has no expires parameter; a minute
    // of slack covers the time the request takes.
    long yearAhead = System.currentTimeMillis() + 31449600000L;
    assertTrue(Math.abs(conn.getExpiration() - yearAhead) < 60000);
    assertEquals("Public", conn.getHeaderField("Cache-Control"));
  }

  @Test
  void answersNotModifiedFromLastModifiedOn() throws Exception {
    // The Last-Modified of a first response, sent back as If-Modified-Since, must be answered with
    // 304.
    long lastModified = TestWebApp.get(server, "/images/logo.png").getLastModified();
    HttpURLConnection conn = TestWebApp.get(server, "/images/logo.png");
    conn.setIfModifiedSince(lastModified);
    assertEquals(304, conn.getResponseCode());
  }

  @Test
  void expiresPerExtension() throws Exception {
    HttpURLConnection conn = TestWebApp.get(server, "/scripts/app.js");
    assertEquals(200, conn.getResponseCode());
    // Expires minus now should be 60000 ms; ten seconds of slack allow for the request.
    assertTrue(Math.abs(conn.getExpiration() - System.currentTimeMillis() - 60000) < 10000);
  }

  @Test
  void passesOnWhatItDoesNotServe() throws Exception {
    // The web root's file wins over the jar entry of the same name, which holds "from jar".
    HttpURLConnection local = TestWebApp.get(server, "/images/local.png");
    assertEquals(200, local.getResponseCode());
    assertEquals("from root", new String(local.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    // missing, then again once cached as missing
    assertEquals(404, TestWebApp.get(server, "/images/missing.png").getResponseCode());
    assertEquals(404, TestWebApp.get(server, "/images/missing.png").getResponseCode());
    // no LibraryRequest, an extension outside the list, an excluded servlet path
    assertEquals(404, TestWebApp.get(server, "/adflib/images/logo.png").getResponseCode());
    assertEquals(404, TestWebApp.get(server, "/docs/readme.txt").getResponseCode());
    assertEquals(404, TestWebApp.get(server, "/adf/icon.png").getResponseCode());
  }
}
