/*
 * Serves JSP pages stored inside the servlet context's library jars. init builds one class loader
 * over the library URLs, and each lookup method resolves the page path through it to report
 * presence, modification time or content, giving null or 0 when no jar holds the page. init must
 * run before any lookup, and destroy closes the shared loader.
 */
package oracle.adf.library.webapp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.share.common.rc.util.LoaderUtil;
import oracle.adf.share.jsp.ADFLibUtils;
import oracle.adf.share.jsp.JSPProviderHelper;
import oracle.ide.net.URLFileSystem;

/**
 * The last helper of ADFJspResourceProvider's chain: streams the pages that the
 * library jars of the servlet context hold.
 */
public class JarJSPProviderHelper implements JSPProviderHelper {

  private static final String LOG_NAME = JarJSPProviderHelper.class.getSimpleName();

  private URLClassLoader _loader = null;

  public void init(ServletContext sc, Hashtable params) throws IOException {
    _loader = LoaderUtil.getLoader(ADFLibUtils.getInstance(sc).getADFLibraryURLs(), null);
  }

  /** The path itself when a library jar holds the page, else null. */
  public String getProviderURI(String pathInfo) {
    return findPage(pathInfo) != null ? pathInfo : null;
  }

  public long getLastModified(String pathInfo, HttpServletRequest req) {
    URL url = findPage(pathInfo);
    // A page no jar holds reports 0 rather than a timestamp.
    return url != null ? URLFileSystem.lastModified(url) : 0;
  }

  public InputStream fromStream(String pathInfo) throws IOException {
    URL url = findPage(pathInfo);
    return url != null ? URLFileSystem.openInputStream(url) : null;
  }

  public void destroy() {
    try {
      _loader.close();
    } catch (IOException e) {
      // A close failure is only logged, so destroy still returns normally.
      LibraryUtils.log(null, LOG_NAME, "destroy: ", e);
    }
  }

  private URL findPage(String pathInfo) {
    // Class loader resource names take no leading slash, so "/pages/a.jsp" is looked up as
    // "pages/a.jsp".
    return _loader.getResource(pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo);
  }
}
