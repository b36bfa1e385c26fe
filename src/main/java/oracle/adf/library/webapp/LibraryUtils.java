package oracle.adf.library.webapp;

import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.share.jsp.ADFLibUtils;

/**
 * LibraryUtils does creation and tracking of providers.
 */
public class LibraryUtils extends ADFLibUtils {

  /** Construct an instance.
   * @param servletContext the servlet context
   */
  public LibraryUtils(ServletContext servletContext) {
    super(servletContext);
  }

  /** Registers the given provider. */
  void addProvider(Destroyable provider) {
    _providers.put(provider, provider);
  }

  /** Get all the providers registered with this instance. */
  IdentityHashMap<Destroyable, Destroyable> getProviders() {
    return _providers;
  }

  /** Registers a custom class loader for the adflib context. */
  void setADFLibClassLoader(ClassLoader loader) {
    setADFLibraryLoader(loader);
  }

  /**
   * The initial size of 3 is only a capacity hint; the map grows as providers are added.
   */
  private IdentityHashMap<Destroyable, Destroyable> _providers =
      new IdentityHashMap<>(3);


  /**
   * Specifies the name for the java.util.logging.Logger used by adflibraries.webapp
   */
  private static final String LOGGER_NAME = "oracle.adf.library.webapp";

  /**
   * This field is declared above LOGGING and has no initializer. Static initializers run in
   * textual order and initIsLogging assigns it, so an initializer placed after LOGGING would
   * overwrite that value.
   */
  private static Logger logger;

  /**
   * adflibraries.webapp primary logging static instance boolean.
   * If System property adflib.debug is set, assigned
   * Boolean.parseBoolean(System.getProperty("adflib.debug")).
   * <p>
   * If System property adflib.debug is null, the java.util.logging
   * LOGGER_NAME Logger's level decides whether logging is on.
   */
  public static final boolean LOGGING = initIsLogging();

  /**
   * Reads "adflib.debug" property to see if adflibraries.webapp logging is on.
   * If the property is set, logger is left null and output goes to System.out.
   * Otherwise gets the LOGGER_NAME Logger, stores it in logger, and
   * leaves control of adflibraries.webapp logging to the configuration
   * of this Logger's level.
   * <p>
   * logger is used in code blocks:
   * <pre>
   * if (LOGGING) {
   *    // logging initializations.
   *    ...
   *    if (logger != null)
   *      logger.fine(...);
   *    else 
   *      System.out.println(...);
   * }
   * </pre>
   */  
  private static final boolean initIsLogging() {
    boolean ret = false;
    // Any failure, such as a SecurityException when reading the property, leaves ret false, so
    // logging is off.
    try {
      // LOGGING follows the Logger configuration
      // unless adflib.debug property is specified.
      String adflibLogging = System.getProperty("adflib.debug");
      if(adflibLogging != null) {
        logger = null;
        // Only "true", in any case, turns logging on. Any other value turns it off and also
        // bypasses the Logger, whatever its level.
        ret = Boolean.parseBoolean(adflibLogging);
      }
      else {
        logger = Logger.getLogger(LOGGER_NAME);  
        ret = logger.isLoggable(Level.FINE);
      }
    } 
    catch (Exception e) {
      System.out.println(e.toString());
    }
    return ret;
  }
  
  /**
   * This must follow LOGGING, which sets logger. When adflib.debug is set, logger is null, so this
   * is always false.
   */
  public static final boolean LOGGING_FINEST = LOGGING && 
      (logger != null && logger.isLoggable(Level.FINEST)); 

   /**
   * Class logging entry for adflibraries.webapp classes. 
   * <p>
   * Only logs if LOGGING is true. The message is written to logger at
   * level FINE, or to System.out if there is no logger.
   * If a request is given, its details are appended.
   * <p>
   * @param req HttpRequest
   * @param logName Name of logging object.
   * @param message Text string of message.
   */
  static final void log(HttpServletRequest req, String logName, 
                        String message, Object value, Object otherValue) {
    if (LOGGING) {
      StringBuilder buf = new StringBuilder();
      String prefix = logName == null ? "" : logName + ": ";
      // The values are appended with no separator, and a null value prints as "null".
      buf.append(prefix + message + value + otherValue + "\n");
      if (req != null)
        logRequest(req, buf);
      if (logger == null)
        System.out.println(buf.toString());
      else
        logger.fine(buf.toString());
    }
  }
  
  static final void log(HttpServletRequest req, String logName, 
                        String message, Object value) {
    if (LOGGING) {
      StringBuilder buf = new StringBuilder();
      String prefix = logName == null ? "" : logName + ": ";
      buf.append(prefix + message + value + "\n");
      if (req != null)
        logRequest(req, buf);
      if (logger == null)
        System.out.println(buf.toString());
      else
        logger.fine(buf.toString());
    }
  }
  
 
 static final void log(HttpServletRequest req, String logName, String message) {
    if (LOGGING) {
      StringBuilder buf = new StringBuilder();
      String prefix = logName == null ? "" : logName + ": ";
      buf.append(prefix + message + "\n");
      if (req != null)
        logRequest(req, buf);
      if (logger == null)
        System.out.println(buf.toString());
      else
        logger.fine(buf.toString());
    }
  }
  
 /**
  * Logs request wrapper chain, paths and headers when LibraryUtils.LOGGING is true.
  * @param req HttpRequest
  * @param buf String buffer for logRequest message contents.
  */
  private static final void logRequest(final HttpServletRequest req, StringBuilder buf) {
    String spac = "";
    ServletRequest r = req;
    // This is false only once a wrapper returns a null inner request, which ends the walk like the
    // break below.
    while (r instanceof ServletRequest) {
      buf.append(spac + "Request Type:   " + r.getClass().getName() + "\n");
      // Each wrapper level indents the next class name by three more spaces.
      spac += "   ";
      if (r instanceof ServletRequestWrapper) {
        ServletRequestWrapper wrq = (ServletRequestWrapper) r;
        r = wrq.getRequest();
      } else {
        break;
      }
    }
    buf.append("PathInfo:       " + req.getPathInfo() + "\n");
    buf.append("ServletPath:    " + req.getServletPath() + "\n");
    buf.append("RequestURI:     " + req.getRequestURI() + "\n");
    buf.append("RequestURL:     " + req.getRequestURL() + "\n");
    Enumeration names = req.getHeaderNames();
    while (names.hasMoreElements()) {
      String name = names.nextElement().toString();
      String value = req.getHeader(name);
      buf.append(name + "=" + value + "\n");
    }
  }
  

}
