/*
 * Drives ADFJspResourceProvider as a JSP container would, over one shared web root that holds a
 * library jar and a page of its own. Most tests init the provider on a bare Jetty context from
 * Oc4jExample.context, with no filter or listener running. The last test starts the full web app
 * so that stopping it reaches the provider. Reads go through text, which closes each stream.
 */
package oracle.adf.library.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ADFJspResourceProviderTest {

  /**
   * Shared by every test in the class and filled once by webRoot; tests that write get their own
   * temp folder instead.
   */
  @TempDir
  static Path root;

  @BeforeAll
  static void webRoot() throws Exception {
    // The jar holds a page of a default extension, an .xhtml page that is served only once that
    // extension is added, and a .png that the provider refuses.
    TestWebApp.jar(root, "pages.jar", "pages/home.jspx", "<home/>", "pages/x.xhtml", "<x/>",
        "images/i.png", "i");
    // A page that lives only in the web root, in no jar.
    Files.writeString(Files.createDirectories(root.resolve("pages")).resolve("local.jspx"), "<local/>");
  }

  private static ADFJspResourceProvider provider(String repositoryRoot, ServletContext sc) {
    ADFJspResourceProvider provider = new ADFJspResourceProvider();
    provider.init(repositoryRoot, "/", null, sc, null, new Hashtable());
    return provider;
  }

  private static String text(InputStream in) throws Exception {
    try (in) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void exampleReadsPageFromLibraryJar() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Captures what the example prints; the finally puts System.out back so that a failing run
    // does not leave later output swallowed.
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    try {
      Oc4jExample.main(new String[] { root.toString(), "/pages/home.jspx" });
    } finally {
      System.setOut(stdout);
    }
    String printed = out.toString(StandardCharsets.UTF_8);
    // The example prints the provider URI, a space and the time, then the page text; for a jar
    // page the URI is the path itself.
    assertTrue(printed.startsWith("/pages/home.jspx "), printed);
    assertTrue(printed.contains("<home/>"), printed);
  }

  @Test
  void readsWhatNoJarHoldsFromTheWebApp() throws Exception {
    ADFJspResourceProvider provider = provider(null, Oc4jExample.context(root.toString()).getServletContext());
    assertEquals("/pages/home.jspx", provider.getProviderURI("/pages/home.jspx"));
    assertEquals("<local/>", text(provider.fromStream("/pages/local.jspx")));
    assertEquals(Files.getLastModifiedTime(root.resolve("pages/local.jspx")).toMillis(),
        provider.getLastModified("/pages/local.jspx", null));
    // The .png is in the jar but is not served from it, and the web root has no such file, so it
    // is missing just like a page that exists nowhere.
    assertThrows(FileNotFoundException.class, () -> provider.fromStream("/images/i.png"));
    assertThrows(FileNotFoundException.class, () -> provider.getLastModified("/pages/none.jspx", null));
  }

  @Test
  void refusesCallsBeforeInit() {
    assertThrows(IllegalStateException.class, () -> new ADFJspResourceProvider().getProviderURI("/a.jspx"));
  }

  @Test
  void toWriterMakesFoldersUnderRepositoryRoot(@TempDir Path repository) throws Exception {
    // Generated sources go under the repository root, not the web root, and toWriter must make the
    // missing _pages/deep folders itself.
    ADFJspResourceProvider provider = provider(repository.toString(),
        Oc4jExample.context(root.toString()).getServletContext());
    try (Writer writer = provider.toWriter("/_pages/deep/home.java")) {
      writer.write("class home {}");
    }
    assertEquals("class home {}", Files.readString(repository.resolve("_pages/deep/home.java")));
  }

  @Test
  void addedExtensionIsServedFromTheJars() throws Exception {
    ContextHandler context = Oc4jExample.context(root.toString());
    // Adds xhtml to the extensions that the provider serves from the jars.
    context.setInitParameter("oracle.adf.library.jsp.extensions", "xhtml");
    ADFJspResourceProvider provider = provider(null, context.getServletContext());
    // The provider URI is asked before the stream is read, in the same order Oc4jExample uses.
    provider.getProviderURI("/pages/x.xhtml");
    assertEquals("<x/>", text(provider.fromStream("/pages/x.xhtml")));
  }

  @Test
  void numberedProvidersAreAskedInNumberOrder() {
    ContextHandler context = Oc4jExample.context(root.toString());
    // Helper 2 is set before helper 1, so the expected /FirstHelper/pages/home.jspx shows that the
    // numbers decide which helper answers, not the order in which they were set.
    context.setInitParameter("oracle.adf.jsp.provider.2", SecondHelper.class.getName());
    context.setInitParameter("oracle.adf.jsp.provider.1", FirstHelper.class.getName());
    ADFJspResourceProvider provider = provider(null, context.getServletContext());
    assertEquals("/FirstHelper/pages/home.jspx", provider.getProviderURI("/pages/home.jspx"));
  }

  /**
   * Answers every path with its own simple class name in front, so the URI tells which helper gave
   * it: /pages/home.jspx becomes /FirstHelper/pages/home.jspx here and
   * /SecondHelper/pages/home.jspx from SecondHelper.
   */
  public static class FirstHelper extends JarJSPProviderHelper {
    @Override
    public String getProviderURI(String pathInfo) {
      return "/" + getClass().getSimpleName() + pathInfo;
    }
  }

  public static class SecondHelper extends FirstHelper {
  }

  @Test
  void filterDestroyReachesRegisteredProvider(@TempDir Path webRoot) throws Exception {
    Server server = TestWebApp.start(webRoot, null);
    // Initing on the running app's context registers the provider. Stopping the server destroys
    // LibraryFilter, which destroys the provider, so afterwards it refuses calls as if it had
    // never been inited.
    ADFJspResourceProvider provider = provider(null, ((WebAppContext) server.getHandler()).getServletContext());
    server.stop();
    assertThrows(IllegalStateException.class, () -> provider.getProviderURI("/a.jspx"));
  }
}
