// Stand-in for Oracle ADF's oracle.adf.share.jsp.JSPProviderHelper, which no registry serves;
// declares what ADFJspResourceProvider calls on each helper of its chain.
package oracle.adf.share.jsp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public interface JSPProviderHelper {

  void init(ServletContext sc, Hashtable params) throws IOException;

  /** The URI that this helper serves the path under, null when it does not serve it. */
  String getProviderURI(String pathInfo);

  long getLastModified(String pathInfo, HttpServletRequest req) throws IOException;

  InputStream fromStream(String pathInfo) throws IOException;

  void destroy();
}
