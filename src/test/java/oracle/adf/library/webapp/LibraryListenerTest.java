/*
 * Starts the real web app over a fresh web root and stops it at once, then checks which jar
 * entries were copied into that web root at startup. A jar with the index has only its listed
 * pages copied, plus its WEB-INF entries. A faces jar without an index has its pages and most XML
 * copied. Other jars copy nothing, and with provider-lazy-inited set nothing is copied at all.
 */
package oracle.adf.library.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryListenerTest {

  private static final String INDEX = LibraryListener.ADF_WEB_INDEX;

  @Test
  void copiesIndexedPagesAndWebInfAtStartup(@TempDir Path root) throws Exception {
    Path first = TestWebApp.jar(root, "a.jar", INDEX, "pages/home.jspx\npages/part.jsff\n",
        "pages/home.jspx", "<home/>", "pages/part.jsff", "<part/>", "pages/unlisted.jspx", "<u/>",
        "WEB-INF/", "", "WEB-INF/adfc-lib.xml", "<adfc/>");
    // The copied page takes this time from the jar file rather than the entry's own time, which is
    // the moment it was written.
    Files.setLastModifiedTime(first, FileTime.fromMillis(1600000000000L));
    // Lists the same page with other text; the checks expect a.jar's copy.
    TestWebApp.jar(root, "b.jar", INDEX, "pages/home.jspx\n", "pages/home.jspx", "<other/>");
    TestWebApp.jar(root, "c.jar", "pages/plain.jspx", "<plain/>");
    TestWebApp.start(root, null).stop();

    assertEquals("<home/>", Files.readString(root.resolve("pages/home.jspx")));
    assertEquals("<part/>", Files.readString(root.resolve("pages/part.jsff")));
    assertEquals("<adfc/>", Files.readString(root.resolve("WEB-INF/adfc-lib.xml")));
    assertEquals(1600000000000L, Files.getLastModifiedTime(root.resolve("pages/home.jspx")).toMillis());
    assertFalse(Files.exists(root.resolve("pages/unlisted.jspx")));
    assertFalse(Files.exists(root.resolve("pages/plain.jspx")));
  }

  @Test
  void copiesPagesAndXmlOfAFacesJarWithoutIndex(@TempDir Path root) throws Exception {
    TestWebApp.jar(root, "f.jar", "META-INF/faces-config.xml", "<faces-config/>", "pages/f.jspx", "f",
        "conf/beans.xml", "b", "pages/fPageDef.xml", "d", "images/f.png", "p", "LICENSE", "l",
        "WEB-INF/f-lib.xml", "w");
    TestWebApp.start(root, null).stop();

    assertTrue(Files.exists(root.resolve("pages/f.jspx")));
    assertTrue(Files.exists(root.resolve("conf/beans.xml")));
    assertTrue(Files.exists(root.resolve("WEB-INF/f-lib.xml")));
    assertFalse(Files.exists(root.resolve("META-INF")));
    // PageDef XML, META-INF and non-page files such as images and LICENSE stay in the jar.
    assertFalse(Files.exists(root.resolve("pages/fPageDef.xml")));
    assertFalse(Files.exists(root.resolve("images")));
    assertFalse(Files.exists(root.resolve("LICENSE")));
  }

  @Test
  void providerLazyInitedLeavesWebRootUntouched(@TempDir Path root) throws Exception {
    TestWebApp.jar(root, "a.jar", INDEX, "pages/home.jspx\n", "pages/home.jspx", "<home/>");
    // With provider-lazy-inited true the web root stays untouched, though a.jar is indexed.
    TestWebApp.start(root, "<filter><filter-name>LibraryFilter</filter-name><init-param>"
        + "<param-name>provider-lazy-inited</param-name><param-value>true</param-value></init-param></filter>")
        .stop();

    assertFalse(Files.exists(root.resolve("pages")));
  }
}
