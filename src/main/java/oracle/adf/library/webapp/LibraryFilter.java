/*
 * Serves static documents (images, scripts, stylesheets and HTML by default) out of library jars
 * when they are not in the web root. init derives the web-root URL, reads init parameters, builds
 * the class loader used for lookups and, when no resource provider is registered and lazy init is
 * off, starts a LibraryListener. For each request, doFilter derives the document name, screens it
 * by servlet path and extension, then handleDoc either passes it to the chain, forwards it under
 * the forwarding prefix wrapped in a LibraryRequest, or copies it into the web root. Lookup
 * results are cached per document name under a shared lock.
 */
package oracle.adf.library.webapp;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.share.common.rc.util.LoaderUtil;
import oracle.adf.share.jsp.ADFLibUtils;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;

public class LibraryFilter implements Filter
{
  private static final String LOG_NAME = LibraryFilter.class.getSimpleName();
  private FilterConfig _filterConfig = null;
  private String _contextPath = null;
  private int _contextPathLen = 0;
  private URL _resourceRoot = null;
  /**
   * Both lists are lowercase and wrapped in commas so membership is a contains(",ext,") test that
   * cannot match part of a longer entry: ",js," is not found in ",json,".
   */
  private String _extensionList = ",png,jpg,jpeg,gif,js,css,htm,html,";
  /**
   * First servlet-path segments whose requests are left alone; processInitParams appends the
   * forwarding prefix here so forwarded requests are not looked up again.
   */
  private String _servletList = ",adf,afr,adflib,"; // @TODO NLS?
  /**
   * Target prefix for forwards; when it is empty, forwardOrCopy gets no dispatcher and copies the
   * document into the web root instead.
   */
  private String _fwdPrefix = "/adflib";
  /**
   * When true, lookups use a loader over the library jar URLs only; otherwise the thread context
   * class loader is used.
   */
  private boolean _adflibsOnly = true;
  /**
   * When true, init never starts the listener fallback, even when no provider is registered.
   */
  private boolean _providerLazyInited = false;
  private ClassLoader _loader = null;
  /**
   * Set only after contextInitialized succeeds, so destroy calls contextDestroyed only for a
   * listener that was actually started.
   */
  private LibraryListener contextListener = null; // fallback if no
                                                  // resource-provider found
  private boolean listenerInited = false;

  /**
   * LRU cache of document names to their resolved URLs; _resourceRoot marks
   * a document known to be missing.
   */
  private LinkedHashMap<String, URL> _cachedNames =
    new LinkedHashMap<String, URL>(50, 0.75f, true)
    {
      // The map is built in access order (third constructor argument true), so evicting the eldest
      // entry once size exceeds 50 makes it an LRU cache: the 51st distinct name drops the least
      // recently read one.
      protected boolean removeEldestEntry(Map.Entry<String, URL> eldest)
      {
        return size() > 50;
      }
    };

  /**
   * Guards _cachedNames; handleDoc also holds it across the loader lookup and the forward or copy.
   */
  private Object _lock = new Object();
  private LibraryUtils _myutils = null;

  /**
   * Log message
   * 
   * @param msg
   */
  private static final void log(String msg)
  {
    LibraryUtils.log(
      null,
      LOG_NAME,
      msg);
  }

  /**
   * Log message
   * 
   * @param msg
   * @param o
   */
  private static final void log(String msg, Object o)
  {
    LibraryUtils.log(
      null,
      LOG_NAME,
      msg,
      o);
  }

  /**
   * Log message
   * 
   * @param msg
   * @param o
   * @param req
   */
  private static final void log(String msg, Object o, HttpServletRequest req)
  {
    LibraryUtils.log(
      req,
      LOG_NAME,
      msg,
      o);
  }

  public LibraryFilter()
  {
    super();
  }

  public void init(FilterConfig filterConfig) throws ServletException
  {
    try
    {
      if (LibraryUtils.LOGGING)
      {
        log("init called.");
      }

      ServletContext sc = filterConfig.getServletContext();
      _filterConfig = filterConfig;
      // Its length is stored so getDocName can cut the context path off the request URI.
      _contextPath = sc.getContextPath();

      if (LibraryUtils.LOGGING)
      {
        log("ContextPath:    ", _contextPath);
      }

      if (_contextPath != null)
      {
        _contextPathLen = _contextPath.length();
      }

      // Both helpers read _filterConfig, so it must be assigned before these calls.
      calculateResourceRoot();
      processInitParams();

      // Must come before initClassLoader, which reads the library URLs from these shared utils
      // when _adflibsOnly is set.
      _myutils = (LibraryUtils) ADFLibUtils.getInstance(sc);
      initClassLoader();
      _myutils.setADFLibClassLoader(_loader);

      // The listener copies library content up front, and it is used only when no provider is
      // registered and lazy init was not requested.
      if ((_myutils.getProviders().size() == 0) && !_providerLazyInited)
      {
        if (LibraryUtils.LOGGING)
        {
          log("Initializing the context listener - no resource provider");
        }

        if (contextListener == null)
        {
          contextListener = new LibraryListener();
        }

        contextListener.contextInitialized(sc);
        listenerInited = true;
      }
      else
      {
        if (LibraryUtils.LOGGING)
        {
          log("Not initializing the context listener");
        }
      }
    }
    catch (Exception e)
    {
      if (LibraryUtils.LOGGING)
      {
        log(e.toString());
      }

      // Wrapped so that any failure surfaces through the exception type init declares.
      throw new ServletException(e);
    }
  }

  public void destroy()
  {
    if (LibraryUtils.LOGGING)
    {
      log("destroy called.");
    }

    // Read here, before _filterConfig is cleared further down.
    ServletContext sc = _filterConfig.getServletContext();

    try
    {
      if ((contextListener != null) && listenerInited)
      {
        contextListener.contextDestroyed(sc);
      }
    }
    finally
    {
      // Reset in finally so the flag is cleared even when contextDestroyed throws.
      listenerInited = false;
    }

    // allow the providers trailing around to destroy themselves
    for (Destroyable provider : _myutils.getProviders().values())
    {
      // Each provider registered in the shared utils is asked to destroy itself.
      provider.dispatchDestroy();
    }

    _filterConfig = null;
    _loader = null;
    _contextPath = null;
    _contextPathLen = 0;
    _resourceRoot = null;
    _cachedNames.clear();
    _cachedNames = null;
    // Removes this filter's loader from the shared utils, which outlive the filter.
    _myutils.setADFLibClassLoader(null);
  }

  public void doFilter(
    ServletRequest request,
    ServletResponse response,
    FilterChain chain) throws IOException, ServletException
  {
    // If the document is not present in the web root, ask the class loader
    // whether it is available in one of the jar files (i.e. as a ClassLoader
    // resource). If it is, the request is forwarded with a LibraryRequest
    // or the document is copied out.
    //
    if (
      (_loader != null) && request instanceof HttpServletRequest
        && (request.getAttribute("__adflibDocURL") == null))
    {
      // handleDoc sets the __adflibDocURL attribute when the document exists locally, so if the
      // same request passes through this filter again, the lookup is skipped.
      HttpServletRequest httpReq = (HttpServletRequest) request;
      String docName = getDocName(httpReq);

      // The policy check runs first, so excluded or wrongly typed requests never touch the cache
      // or the loader; handleDoc returns true only for a forward.
      if (complyWithPolicy(docName, httpReq) && handleDoc(docName, httpReq, response))
      {
        // The request has been forwarded; don't call doFilter on the
        // chain as well.
        //
        return;
      }
    }

    // Also reached after a copy or a miss, so the chain then handles the request normally,
    // including a file just copied into the web root.
    chain.doFilter(
      request,
      response);
  }

  /**
   * @param docName
   * @param httpReq
   * @param response
   * @return true if handled as a forward
   * @throws ServletException
   */
  private boolean handleDoc(
    String docName,
    HttpServletRequest httpReq,
    ServletResponse response) throws ServletException
  {
    boolean forwarded = false;

    try
    {
      // Where the document would sit in the web root; it is also the destination if the document
      // is copied.
      URL shouldBeHere = URLFactory.newURL(
        _resourceRoot,
        docName);
      boolean inDocRoot = URLFileSystem.exists(shouldBeHere);

      if (!inDocRoot)
      {
        // check whether the document exists as a local resource
        // under the servlet path
        String altDocName = httpReq.getServletPath() + docName;
        // For example, servlet path "/faces" and docName "/img/a.png" check "/faces/img/a.png" in
        // the web application.
        URL docURL = _filterConfig.getServletContext().getResource(altDocName);

        if (docURL != null)
        {
          if (LibraryUtils.LOGGING)
          {
            log(
              "NOP on LOCAL file:    ",
              altDocName);
          }

          // Marks the request so doFilter will not repeat the lookup for it.
          httpReq.setAttribute(
            "__adflibDocURL",
            docURL);
          return false; // just NOP since the file is local

        }

        // The cache check, the loader lookup and the forward or copy all run under the lock, so
        // concurrent library-document requests are handled one at a time.
        synchronized (_lock)
        {
          docURL = _cachedNames.get(docName);

          if (docURL == null)
          {
            { // check with classloader for file presence
              // Loader resource names have no leading slash, so one is stripped unless the name
              // contains a colon: "/img/a.png" becomes "img/a.png".
              docURL = _loader.getResource((docName.charAt(0) == '/') && (docName.indexOf(':') == -1) ? docName
                .substring(1)
                : docName);

              if (docURL == null)
              {
                // failed, try again with the servlet path prefixed
                docURL = _loader.getResource((altDocName.charAt(0) == '/') && (altDocName.indexOf(':') == -1) ? altDocName
                  .substring(1)
                  : altDocName);

                if (docURL != null)
                {
                  // From here on, the cache key and the forwarded name are the servlet-prefixed
                  // form.
                  docName = altDocName;
                }
              }

              if (docURL == null)
              {
                // cache stub-URL as a document-missing indicator
                _cachedNames.put(
                  docName,
                  _resourceRoot);

                if (LibraryUtils.LOGGING)
                {
                  if (LibraryUtils.LOGGING_FINEST)
                  {
                    log(
                      "Cached as missing: ",
                      docName,
                      httpReq);
                  }
                  else
                  {
                    log(
                      "Cached as missing: ",
                      docName);
                  }
                }
              }
              else
              {
                forwarded = forwardOrCopy(
                  docName,
                  docURL,
                  shouldBeHere,
                  httpReq,
                  response);
              }
            }
          }
          else
          {
            // Identity comparison: only the marker object stored for a miss matches, so an entry
            // found here as the marker skips the loader until it is evicted.
            if (docURL == this._resourceRoot)
            {
              // don't try to get resource again because cache stub was found
              if (LibraryUtils.LOGGING)
              {
                if (LibraryUtils.LOGGING_FINEST)
                {
                  log(
                    "Ignoring cached missing: ",
                    docName,
                    httpReq);
                }
                else
                {
                  log(
                    "Ignoring cached missing: ",
                    docName);
                }
              }
            }
            else
            {
              // use the cached source document location
              forwarded = forwardOrCopy(
                docName,
                docURL,
                shouldBeHere,
                httpReq,
                response);
            }
          }
        }
      }
      else
      {
        if (LibraryUtils.LOGGING)
        {
          log(
            "NOP on file:    ",
            docName);
        }
      }

      return forwarded;
    }
    catch (Exception e)
    {
      if (LibraryUtils.LOGGING)
      {
        log(e.toString());
      }

      // Any failure, including I/O from the forward or copy, is reported as a ServletException.
      throw new ServletException(e);
    }
  }

  /**
   * @param docName
   * @param docURL
   * @param shouldBeHere
   * @param request
   * @param response
   * @return true if handled as a forward
   * @throws ServletException
   * @throws IOException
   */
  private boolean forwardOrCopy(
    String docName,
    URL docURL,
    URL shouldBeHere,
    HttpServletRequest request,
    ServletResponse response) throws ServletException, IOException
  {
    boolean forwarded = false;
    RequestDispatcher dispatcher = null;

    // An empty prefix leaves the dispatcher null, which selects the copy branch.
    if (_fwdPrefix.length() > 0)
    {
      dispatcher = request.getRequestDispatcher(_fwdPrefix + docName);
    }

    if (dispatcher != null)
    {
      // For example, "/img/a.png" is forwarded to "/adflib/img/a.png", and the wrapper carries the
      // name, the resolved URL and the prefix.
      dispatcher.forward(
        new LibraryRequest(
          request,
          docName,
          docURL,
          _fwdPrefix),
        response);
      forwarded = true;
    }
    else
    {
      // A copy is not a forward, so false is returned and the caller lets the chain handle the
      // request.
      URLFileSystem.copy(
        docURL,
        shouldBeHere);

      if (LibraryUtils.LOGGING)
      {
        log(
          "Copied document: ",
          shouldBeHere);
      }
    }

    return forwarded;
  }

  /**
   * @param httpReq
   * @return the portion of the URL path after context root (/myWebApp) and
   *         servletPath (/faces)
   */
  private String getDocName(HttpServletRequest httpReq)
  {
    // Path info is used when present; otherwise the name is derived from the request URI.
    String docName = httpReq.getPathInfo();

    if ((docName == null) || (docName.length() == 0))
    {
      String requestURI = httpReq.getRequestURI();
      // For example, context "/app" and URI "/app/faces/img/a.png" give "/faces/img/a.png", and
      // servlet path "/faces" then reduces it to "/img/a.png".
      docName = requestURI.substring(_contextPathLen);

      String servletPath = httpReq.getServletPath();

      // The shorter-length test keeps the whole name when it equals the servlet path, for example
      // servlet path "/img/a.png" for URI "/app/img/a.png" leaves "/img/a.png".
      if (
        (servletPath != null) && (servletPath.length() < docName.length())
          && docName.startsWith(servletPath))
      {
        docName = docName.substring(servletPath.length());
      }
    }

    return docName;
  }

  /**
   * @param docName
   * @param httpReq
   * @return true for filter this request through further document processing
   */
  private boolean complyWithPolicy(
    String docName,
    HttpServletRequest httpReq)
  {
    if ((docName == null) || (docName.length() == 0))
    {
      if (LibraryUtils.LOGGING)
      {
        log("Skipping (empty docname)");
      }

      return false;
    }

    boolean ret = true;

    if (_servletList.length() != 0)
    {
      String path = httpReq.getServletPath();
      // check servletPath for servlets that should be excluded
      if ((path != null) && (path.length() > 1))
      {
        // The first path segment is taken: "/adflib/x" gives "adflib", and "/faces" gives "faces"
        // when there is no second slash.
        int end = path.indexOf('/', 1);

        if (end == -1)
        {
          end = path.length();
        }

        String s = ("," + path.substring(1, end) + ",").toLowerCase();

        if (_servletList.contains(s))
        {
          if (LibraryUtils.LOGGING)
          {
            log(
              "Skipping (servlet): ",
              httpReq.getRequestURI());
          }

          ret = false;
        }
      }
      else
      {
        // A null, empty or "/" servlet path is only logged; it does not exclude the request.
        if (LibraryUtils.LOGGING)
        {
          LibraryUtils.log(
            httpReq,
            LOG_NAME,
            "Unexpected servlet path in request:");
        }
      }
    }

    if (ret && (_extensionList.length() != 0))
    {
      // A name without a dot becomes ",," and passes only if the list has an empty entry;
      // "/img/a.PNG" gives ",png,".
      String ext = ",,";
      int dot = docName.lastIndexOf('.');

      if (dot != -1)
      {
        ext = ("," + docName.substring(dot + 1) + ",").toLowerCase();
      }

      if (!_extensionList.contains(ext))
      {
        if (LibraryUtils.LOGGING)
        {
          log(
            "Skipping (extension): ",
            httpReq.getRequestURI());
        }

        ret = false;
      }
    }

    return ret;
  }

  private void calculateResourceRoot() throws MalformedURLException
  {
    ServletContext ctx = _filterConfig.getServletContext();

    // The web root is the parent of WEB-INF; the real-path form below is tried when getResource
    // returns null.
    _resourceRoot = URLFileSystem.getParent(ctx.getResource("/WEB-INF"));

    if (_resourceRoot == null)
    {
      _resourceRoot = URLFileSystem.getParent(URLFactory.newDirURL(ctx
        .getRealPath("/WEB-INF")));
    }

    if (LibraryUtils.LOGGING)
    {
      log(
        "Resource root:  ",
        _resourceRoot);
    }
  }

  /**
   * Get init param
   * 
   * @throws IOException
   */
  private void processInitParams() throws IOException
  {
    Enumeration names = _filterConfig.getInitParameterNames();

    while (names.hasMoreElements())
    {
      String name = names.nextElement()
        .toString();

      String value = _filterConfig.getInitParameter(name);

      if (LibraryUtils.LOGGING)
      {
        LibraryUtils.log(
          null,
          null,
          name,
          "=",
          value);
      }

      // Names are matched case-insensitively, and unknown parameters are ignored.
      if (name.equalsIgnoreCase("exclude-servlet-list"))
      {
        _servletList = getCommaList(value).toLowerCase();
      }
      else if (name.equalsIgnoreCase("include-extension-list"))
      {
        _extensionList = getCommaList(value).toLowerCase();
      }
      else if (name.equalsIgnoreCase("adf-library-jars-only"))
      {
        _adflibsOnly = Boolean.parseBoolean(value);
      }
      else if (name.equalsIgnoreCase("forwarding-prefix"))
      {
        _fwdPrefix = value.trim();
      }
      else if (name.equalsIgnoreCase("provider-lazy-inited"))
      {
        _providerLazyInited = Boolean.parseBoolean(value);
      }
    }

    // if fwd prefix specified then add it as an excluded servlet
    if (_fwdPrefix.length() > 0)
    {
      // For example, "adflib" becomes "/adflib".
      if (_fwdPrefix.charAt(0) != '/')
      {
        // ensure path-qualified servlet target
        _fwdPrefix = "/" + _fwdPrefix;
      }

      String fwdCheck = "," + _fwdPrefix.substring(1)
        .toLowerCase() + ",";

      if (!_servletList.contains(fwdCheck))
      {
        // if non-contained then enter it into exclusion
        if (_servletList.endsWith(","))
        {
          _servletList += fwdCheck.substring(1);
        }
        else
        {
          _servletList += fwdCheck;
        }
      }
    }
  }

  /**
   * initialize the classloader
   * 
   * @throws IOException
   */
  private void initClassLoader() throws IOException
  {
    if (_adflibsOnly)
    {
      // Builds a loader over the library jar URLs held by the shared utils.
      _loader = LoaderUtil.getLoader(
        _myutils.getADFLibraryURLs(),
        null);
    }
    else
    {
      ClassLoader loader = Thread.currentThread()
        .getContextClassLoader();

      if (loader == null)
      {
        // Used when the thread has no context class loader.
        loader = this.getClass()
          .getClassLoader();
      }

      _loader = loader;
    }
  }

  /**
   * @param value
   * @return the value wrapped in leading and trailing commas, unless empty
   */
  private String getCommaList(String value)
  {
    // An empty value stays empty, which turns the matching check off in complyWithPolicy; "png,js"
    // becomes ",png,js,".
    if (value.length() > 0)
    {
      if (!value.startsWith(","))
      {
        value = "," + value;
      }

      if (!value.endsWith(","))
      {
        value = value + ",";
      }
    }

    return value;
  }
}
