// Stand-in for Oracle ADF's oracle.adf.share.jsp.ADFLibUtils, which no registry serves;
// written from its callers in oracle.adf.library.webapp.
package oracle.adf.share.jsp;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;

/**
 * One instance per servlet context, created as oracle.adf.library.webapp.LibraryUtils;
 * knows the library jars in the context's /WEB-INF/lib/.
 */
public class ADFLibUtils {

  private static final String INSTANCE_ATTR = ADFLibUtils.class.getName();
  private static final String IMPL_CLASS_NAME = "oracle.adf.library.webapp.LibraryUtils";
  private static final String LIB_DIR = "/WEB-INF/lib/";

  private final ServletContext _servletContext;
  private ClassLoader _loader = null;

  public ADFLibUtils(ServletContext servletContext) {
    _servletContext = servletContext;
  }

  /** The instance of the servlet context, created on first use. */
  public static synchronized ADFLibUtils getInstance(ServletContext sc) {
    ADFLibUtils utils = (ADFLibUtils) sc.getAttribute(INSTANCE_ATTR);
    if (utils == null) {
      try {
        utils = (ADFLibUtils) Class.forName(IMPL_CLASS_NAME)
            .getConstructor(ServletContext.class).newInstance(sc);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
      sc.setAttribute(INSTANCE_ATTR, utils);
    }
    return utils;
  }

  /** The jar:file:…!/ URLs of the jars in /WEB-INF/lib/, in name order. */
  public URL[] getADFLibraryURLs() throws IOException {
    ArrayList<URL> urls = new ArrayList<>();
    Set<String> paths = _servletContext.getResourcePaths(LIB_DIR);
    if (paths != null) {
      for (String path : new TreeSet<>(paths)) {
        if (path.endsWith(".jar"))
          urls.add(new URL("jar:" + _servletContext.getResource(path) + "!/"));
      }
    }
    return urls.toArray(new URL[0]);
  }

  protected void setADFLibraryLoader(ClassLoader loader) {
    _loader = loader;
  }
}
