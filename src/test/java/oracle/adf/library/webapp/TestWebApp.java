package oracle.adf.library.webapp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** Writes library jars into a web root and runs the real web.xml over it in embedded Jetty. */
final class TestWebApp {

  /** Writes WEB-INF/lib/name with the given entry names and texts, in pairs. */
  static Path jar(Path webRoot, String name, String... namesAndTexts) throws IOException {
    Path jar = webRoot.resolve("WEB-INF/lib/" + name);
    Files.createDirectories(jar.getParent());
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      // Names and texts must come in pairs. With an odd count, the last name's entry is opened and
      // then the missing text throws ArrayIndexOutOfBoundsException.
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        out.putNextEntry(new JarEntry(namesAndTexts[i]));
        out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return jar;
  }

  /** Starts src/main/webapp/WEB-INF/web.xml, with the override's elements merged over it, on a free port. */
  static Server start(Path webRoot, String override) throws Exception {
    // Port 0 lets the system pick a free port; get reads back the one that was bound.
    Server server = new Server(new InetSocketAddress("localhost", 0));
    WebAppContext webapp = new WebAppContext(webRoot.toString(), "/");
    // This path is relative to the working folder, so the tests must run from the project folder.
    webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
    if (override != null) {
      Path file = Files.createDirectories(webRoot.resolve("WEB-INF")).resolve("override-web.xml");
      Files.writeString(file, "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">"
          + override + "</web-app>");
      webapp.addOverrideDescriptor(file.toString());
    }
    server.setHandler(webapp);
    server.start();
    return server;
  }

  static HttpURLConnection get(Server server, String path) throws IOException {
    // The only connector is the one the Server constructor made.
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    // openConnection sends nothing yet, so callers can still set headers such as
    // If-Modified-Since.
    return (HttpURLConnection) new URL("http", "localhost", port, path).openConnection();
  }
}
