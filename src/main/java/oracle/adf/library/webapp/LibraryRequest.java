package oracle.adf.library.webapp;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request that LibraryFilter forwards to ResourceServlet under the forwarding
 * prefix; it carries the library document's URL in the attribute "__adflibDocURL".
 */
public class LibraryRequest extends HttpServletRequestWrapper {

  private static final String DOC_URL_ATTR = "__adflibDocURL";

  private final String _docName;
  private final URL _docURL;
  private final String _fwdPrefix;

  public LibraryRequest(HttpServletRequest request, String docName, URL docURL, String fwdPrefix) {
    super(request);
    _docName = docName;
    _docURL = docURL;
    _fwdPrefix = fwdPrefix;
  }

  public Object getAttribute(String name) {
    return DOC_URL_ATTR.equals(name) ? _docURL : super.getAttribute(name);
  }

  public String getServletPath() {
    return _fwdPrefix;
  }

  public String getPathInfo() {
    return _docName;
  }
}
