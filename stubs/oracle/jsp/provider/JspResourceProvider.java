// Stand-in for the OC4J JSP container's oracle.jsp.provider.JspResourceProvider, which no
// registry serves; declares the methods that ADFJspResourceProvider implements.
package oracle.jsp.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public interface JspResourceProvider {

  void init(String sRepositoryRoot, String contextRoot, String sConfigRoot, ServletContext sc,
            HttpServletRequest req, Hashtable params);

  String getProviderURI(String sPathInfo);

  long getLastModified(String sPathInfo, HttpServletRequest req) throws IOException;

  long getLastModified(String sPathInfo) throws IOException;

  InputStream fromStream(String sPathInfo) throws IOException;

  InputStreamReader fromReader(String sPathInfo, String sEncoding) throws IOException;

  OutputStream toStream(String sPathInfo) throws IOException;

  PrintWriter toPrintWriter(String sPathInfo) throws IOException;

  PrintWriter toPrintWriter(String sPathInfo, String sEncoding) throws IOException;

  OutputStreamWriter toWriter(String sPathInfo) throws IOException;

  OutputStreamWriter toWriter(String sPathInfo, String sEncoding) throws IOException;

  String getRepositoryRoot();

  String[] listClassRepositories(String sPath);

  String translateToContextPath(String sWebPath);

  String translateToAbsolutePath(String sWebPath);

  String getAbsolutePath(String sWebPath);
}
