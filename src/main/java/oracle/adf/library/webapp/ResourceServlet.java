package oracle.adf.library.webapp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.ide.net.URLFileSystem;

/**
 * A not very robust servlet for serving doc files out of a InputStream.
 * <p>
 * Servlet init parameters:
 * <p>
 *  <ul>
 *    <li><b>expires<b/>Default is same as expires.*<br/>
 *            Format is: &lt;number&gt;[*&lt;number&gt;]*<br/>
 *            The units are seconds. Negative number to disable.<br/>
 *            default is 31449600 (52*7*24*60*60)
 *    <li><b>expires.&lt;extension;gt;</b>: Specific setting for the file extension.
 *     <li><b>extensions</b>: Extensions to serve. See @link{#CACHEABLE_EXTENSIONS}.
 *     <li><b>visibility</b>: Cache visibility. See @link{#PUBLIC_VISIBILITY}.
 *     </ul>
 * @see LibraryFilter
 */
public class ResourceServlet extends HttpServlet {

  private static final String EXPIRES_HDR = "Expires";
  private static final String IF_MODIFIED_SINCE_HDR = "If-Modified-Since";
  private static final String LAST_MODIFIED_HDR = "Last-Modified";
  /** One year. */
  private static final long SECS_IN_ONE_YEAR = 31449600L;
  private static final String HTTP_PROTO = "HTTP/";

  /**
   * Public visibility.
   * @see #visibility
   */
  private static final String PUBLIC_VISIBILITY = "Public";

  /** Extensions that will be cached, by default.
   * Used if the extensions are not specified in the init params.
   * <br/>List must start, and end, with '.'
   */
  private static final String CACHEABLE_EXTENSIONS = ".png.jpg.jpeg.gif.js.css.";

  /**
   * Parameter to specify extensions.
   * @see #CACHEABLE_EXTENSIONS
   * @see #cacheableExtensions
   */
  private static final String EXTENSIONS_PARAM = "extensions";
  /**
   * Parameter controlling caching of "expires".
   */
  private static final String EXPIRES_PARAM = "expires";
  /**
   * Parameter specifying cache "visibilty".
   * @see #visibility
   * @see #PUBLIC_VISIBILITY
   */
  private static final String VISIBILITY_PARAM = "visibility";

  /**
   * Specifies for each file extension the expires time.
   * if the value is -1 then the file is not cached.
   * This property overrides the value of @link{#expires}.
   * @see #expires
   */
  private Map<String, Long> expiresMap = new HashMap<>();

  private long expires = 0;

  /**
   * Extensions to handle. Each extension is surrounded with dots.
   * E.g., {".png.jpg.jpeg.gif.js.css."}
   */
  private String cacheableExtensions = null;

  /**
   * Cache visibility, defaults to public.
   * @see #PUBLIC_VISIBILITY
   */
  private String visibility = null;

  public void init() {
    Enumeration<String> paramNames = getInitParameterNames();
    while (paramNames.hasMoreElements()) {
      // The name is trimmed and lowercased before the prefix and equality checks below.
      String name = paramNames.nextElement().trim().toLowerCase();
      if (name.startsWith(EXPIRES_PARAM)) {
        String val = getInitParameter(name).trim();
        if (LibraryUtils.LOGGING)
          log(null, name + "=" + val);

        // A bare "expires" sets the default. A longer name uses its remainder as the map key, so
        // "expires.png" gives ".png".
        if (name.length() == EXPIRES_PARAM.length()) {
          if (val.equalsIgnoreCase("off")) {
            expires = 0;
            expiresMap = Collections.emptyMap();
            // Returning here skips any remaining parameters and the defaults below. expires stays
            // 0, so shouldSendFile never sets cache headers, and cacheableExtensions and
            // visibility are read only when expires > 0.
            return;
          }
          expires = getExpiresParamValue(val);
        } else {
          String extension = name.substring(EXPIRES_PARAM.length());
          expiresMap.put(extension, getExpiresParamValue(val));
        }
      } else if (name.equalsIgnoreCase(EXTENSIONS_PARAM)) {
        cacheableExtensions = getInitParameter(name).trim();
      } else if (name.equalsIgnoreCase(VISIBILITY_PARAM)) {
        visibility = getInitParameter(name).trim();
      }
    }

    // Zero means unset, or a product of 0, and becomes one year. A negative value is kept and
    // suppresses cache headers, since shouldSendFile requires expires > 0.
    if (expires == 0) {
      expires = SECS_IN_ONE_YEAR;
    }

    if (cacheableExtensions == null) {
      cacheableExtensions = CACHEABLE_EXTENSIONS;
    }

    if (visibility == null) {
      visibility = PUBLIC_VISIBILITY;
    }
  }


  protected void doGet(HttpServletRequest request, HttpServletResponse response) 
      throws ServletException, IOException {
    int status = HttpServletResponse.SC_OK;
    boolean fileCompleted = false;
    try {
      // The document URL arrives as a request attribute. Without a URL there, the response is 404.
      Object docURLObject = request.getAttribute("__adflibDocURL");
      URL docURL;
      if (!(docURLObject instanceof URL)) {
          status = HttpServletResponse.SC_NOT_FOUND;
          log(request, ": no JAR URL (or request not from LibraryFilter).");
      }
      docURL = (URL) docURLObject;

      if (status == HttpServletResponse.SC_OK) {
        status = shouldSendFile(docURL, request, response);
        if (status == HttpServletResponse.SC_OK) {
            setMimeType(request, response);
            long storageLength = URLFileSystem.getLength(docURL);
            int realLength = 0;
            // file exists and was modified since last request
            // need to serve the file.
            InputStream ins = null;
            OutputStream outs = null;
            try {
              ins = new BufferedInputStream(URLFileSystem.openInputStream(docURL), 2048);
              outs = new BufferedOutputStream(response.getOutputStream(), 2048);
              // The loop copies one byte at a time through the 2048-byte buffers and counts the
              // bytes in realLength for the length check and Content-Length.
              for (int c = -1; (c = ins.read()) != -1; realLength++) {
                outs.write(c);
              }
              if (realLength != storageLength) {
                log(request, ": Length mis-match (" + storageLength + "!=" + realLength + "):");
              }
              fileCompleted = true;
            } catch (IOException e) {
              // A null stream means opening failed, which gives 403. A failure after opening,
              // during the copy, gives 404.
              if (ins == null)
                status = HttpServletResponse.SC_FORBIDDEN;
              else
                status = HttpServletResponse.SC_NOT_FOUND;
              log(request, ": giving up with: ", e.getMessage());
            } finally {
              try {
                response.setContentLength(realLength);
              } catch (Exception e) { }
              if (ins != null)
                try {
                  ins.close();
                } catch (IOException e) { }
              if (outs != null)
                try {
                  outs.close();
                } catch (IOException e) { }
            }
          }
        }
      // Any status other than 200, including 304 from shouldSendFile, goes through sendError.
      if (status == HttpServletResponse.SC_OK)
        response.setStatus(status);
      else
        response.sendError(status);
    } finally {
      log(null, ": status=" + status + " fileCompleted=" + fileCompleted + " ", request.getPathInfo());
    }
  }

  /**
   * Decides whether the file should be sent, based 
   * on the If-Modified-Since header (if not missing).
   * Sets the Last-Modified header and, for cacheable
   * extensions, the caching headers.
   * <p>
   * @return 304 if the file has not been modified since, otherwise 200
   */
  private int shouldSendFile(URL docURL, HttpServletRequest request, 
                             HttpServletResponse response) {
    int status = HttpServletResponse.SC_OK;
    long lastModified = URLFileSystem.lastModified(docURL);
    // 0 and -1 are treated as an unknown time. No Last-Modified is set, 304 is never returned and
    // no cache headers are added, so the file is always sent.
    if (lastModified != 0 && lastModified != -1) {

      // truncate to whole seconds
      lastModified = lastModified - (lastModified % 1000);

      response.setDateHeader(LAST_MODIFIED_HDR, lastModified);
      long modSince = request.getDateHeader(IF_MODIFIED_SINCE_HDR);
      // getDateHeader returns -1 when the header is absent, and lastModified is positive here, so
      // a missing header always sends the file.
      if (modSince >= lastModified) {
        status = HttpServletResponse.SC_NOT_MODIFIED;
      } else if (expires > 0) {
        String ext = URLFileSystem.getSuffix(docURL).toLowerCase();
        // The list ends with '.', so the last extension also matches ext + ".".
        if (ext.length() > 0 && cacheableExtensions.contains(ext + "."))
          setCacheHeaders(ext, request, response);
      }
    } else {
      log(null, ": lastModified not supported on: ", docURL);
    }

    return status;
  }

  private void setMimeType(HttpServletRequest request, HttpServletResponse response) {
    final String mimeType = getServletContext().getMimeType(request.getRequestURI());
    if (mimeType != null && mimeType.length() > 0)
      response.setContentType(mimeType);
    else
      log(null, ": Mime type empty on: ", request.getPathInfo());
  }

  /**
   * Gets the value of the expire String, the product of its
   * '*'-separated numbers.
   * @param val the String, see types above.
   */
  private long getExpiresParamValue(String val) {
    StringTokenizer st = new StringTokenizer(val, "*");
    // An empty or all-'*' string yields 0, which init replaces with one year for the bare
    // "expires".
    if (!st.hasMoreTokens())
      return 0;

    long ret = 1;
    while (st.hasMoreTokens()) {
      String tok = st.nextToken().trim();
      // A non-numeric token throws NumberFormatException out of init. For example, "52*7*24*60*60"
      // gives 31449600.
      ret *= Long.parseLong(tok);
    }

    return ret;
  }

  /**
   * Gets the seconds to add to the system time the file will expire.
   * @return the number of seconds to add to the time
   */
  private final long getSecondsToExpire(String extension) {

    Long val = expiresMap.get(extension);
    // A per-extension entry overrides the default even when it is 0 or negative.
    return val != null ? val : expires;

  }

  /**
   * Sets the caching headers that relate to file the expiration.
   * @param request
   * @param extension
   */
  private void setCacheHeaders(String extension, HttpServletRequest request, 
                               HttpServletResponse response) {
    long currTime = new Date().getTime();
    // Seconds are converted to milliseconds. With the default 31449600 s, Expires is now +
    // 31449600000 ms.
    long expiresValue = currTime + (getSecondsToExpire(extension) * 1000);

    // overwrite an existing Expires header instead of adding a second one
    if (response.containsHeader(EXPIRES_HDR)) {
      response.setDateHeader(EXPIRES_HDR, expiresValue);
    } else {
      response.addDateHeader(EXPIRES_HDR, expiresValue);
    }

    // only set Cache-Control when dealing with HTTP newer than 1.0
    try {
      // For example, "HTTP/1.1" gives 1.1 and sends Cache-Control, while "HTTP/1.0" or an
      // unrecognised protocol gives 1.0 and sends only Expires.
      double d = Double.parseDouble(getProtocolVersion(request));
      if (d > 1.0) {
        response.addHeader("Cache-Control", visibility);
      }
    }
    catch (NumberFormatException e) {
      log(null, ": Couldn't get protocol version: ", request.getProtocol());
    }

  }

  /**
   * Very brute-force approach to getting the HTTP version from
   * the request.
   * @param request
   * @return the HTTP version. Defaults to 1.0
   */
  private String getProtocolVersion(HttpServletRequest request) {
    String protocol = request.getProtocol();
    if (protocol != null) {
      int index = 0;
      if (!protocol.startsWith(HTTP_PROTO)) {
        // The search is case-insensitive, so "http/1.1" gives index 0 and "1.1".
        index = protocol.toUpperCase().indexOf(HTTP_PROTO);
        if (index == -1) {
          return "1.0";
        }
      }
      return protocol.substring(index + HTTP_PROTO.length());
    }

    return "1.0";
  }

  private static final String LOG_NAME = ResourceServlet.class.getSimpleName();

  private final void log(HttpServletRequest req, String message, Object value) {
    LibraryUtils.log(req, LOG_NAME, message, value);
  }
  
  private final void log(HttpServletRequest req, String message) {
    LibraryUtils.log(req, LOG_NAME, message);
  }
}
