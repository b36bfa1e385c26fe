/*
 * Copies web content out of library jars into the exploded web root at startup. contextInitialized
 * records the context and finds the web root as the parent of WEB-INF. Unless _isOC4J is set or no
 * root was found, it then runs prepareWarRoot. For each library jar, the entries named in an index
 * file are copied, followed by the jar's WEB-INF entries; a jar without an index but with a
 * faces-config marker has its qualifying entries copied instead. A name set shared across jars
 * lets the first jar that lists a name win, and a timestamp check skips targets that are already
 * current.
 */
package oracle.adf.library.webapp;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;

import oracle.adf.share.jsp.ADFLibUtils;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;

public class LibraryListener
{
  private static final String LOG_NAME = LibraryListener.class.getSimpleName();
  private ServletContext _sc = null;
  private boolean _isOC4J = false;
  private URL _resRoot = null;
  /**
   * Relative to each jar's root; it is read as UTF-8 with one entry name per line.
   */
  public static final String ADF_WEB_INDEX = "META-INF/adflibWEBINDEX.txt";
  /**
   * Extensions copied from non-indexed jars outside WEB-INF, where ".xml" is also accepted.
   */
  private static final String COPY_EXTENSIONS = ",jspx,jsff,jsp,jspf,";
  private static final String WEBINF = "/WEB-INF";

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

  public LibraryListener()
  {
    super();
  }

  void contextDestroyed(ServletContext sc)
  {
    log(
      "Destroyed: ",
      sc);

    // Clearing the context means a later contextInitialized is not treated as a reinitialization.
    _sc = null;
  }

  void contextInitialized(ServletContext sc)
  {
    // A repeat call only adds a log line; the rest of the work is done again.
    boolean reinit = _sc != null;

    if (reinit)
    {
      log(
        "Reinitializing: ",
        _sc);
    }

    _sc = sc;

    String si = _sc.getServerInfo();
    // _isOC4J is decided by a prefix test on the server info string.
    _isOC4J = si.startsWith("Oracle Containers for J2EE");

    setResourceRoot();
    log(
      si + ": " + _sc + " @ ",
      _resRoot);

    // Prints a console hint about the provider-lazy-inited init parameter.
    if (si.contains("WebLogic Server"))
    {
      System.out
        .println("Warning: Starting ADF Library jar post-deployment on WebLogic Server. Is \"provider-lazy-inited\" init-param missing from LibraryFilter? Ignore this warning if the ADFJspResourceProvider is not being used.");
    }

    // outside OC4J copy the library documents into the web root now
    if (!_isOC4J && (_resRoot != null))
    {
      System.out.println("Started: "
        + "ADF Library non-ADFJspResourceProvider post-deployment");

      long began = System.currentTimeMillis();
      prepareWarRoot();
      long ended = System.currentTimeMillis();
      System.out.println("Finished: "
        + "ADF Library non-ADFJspResourceProvider post-deployment"
        + " (millis): "
        + (ended - began));
    }
  }

  private void setResourceRoot()
  {
    try
    {
      // getRealPath is tried only when getResource returns null.
      URL resRoot = _sc.getResource(WEBINF);

      if (resRoot != null)
      {
        resRoot = URLFileSystem.getParent(resRoot);
      }
      else
      {
        String resRootStr = _sc.getRealPath(WEBINF);

        if ((resRootStr != null) && (resRootStr.length() > 0))
        {
          resRoot = URLFileSystem.getParent(URLFactory.newDirURL(resRootStr));
        }
        else
        {
          if (!_isOC4J)
          {
            log(
              "Unable to determine resource root location!",
              "");
          }
        }
      }

      _resRoot = resRoot;
    }
    catch (Exception e)
    {
      // On failure _resRoot keeps its earlier value, which is null on a first start, so
      // prepareWarRoot is skipped.
      log(
        _sc.getServletContextName(),
        e);
    }
  }

  private void prepareWarRoot()
  {
    // Shared across every jar, so the earliest jar in URL order decides each entry name.
    HashSet<String> seenOnClasspath = new HashSet<String>();
    // Messages are gathered here and logged in one call at the end.
    StringBuilder logBuf = new StringBuilder();
    URL[] urls = null;

    try
    {
      urls = ADFLibUtils.getInstance(_sc)
        .getADFLibraryURLs();
    }
    catch (IOException ee)
    {
      log(
        "Getting resources: ",
        ee.toString());
      ee.printStackTrace();
      // Without the URL list, nothing is copied at all.
      return;
    }

    for (URL jarURL : urls)
    {
      if (LOGGING)
      {
        logBuf.append("Preparing: " + jarURL + "\n");
      }

      BufferedReader rdr = null;
      // The index location is resolved against the jar URL.
      URL indexURL = URLFactory.newURL(
        jarURL,
        ADF_WEB_INDEX);

      try
      {
        try
        {
          rdr = new BufferedReader(new InputStreamReader(
            URLFileSystem.openInputStream(indexURL),
            "UTF8"));
        }
        catch (FileNotFoundException fnf)
        {
          // A jar without an index is not an error.
        }
        catch (IOException ioe)
        {
          if (LOGGING)
          {
            logBuf
              .append("Opening " + ioe + "\n");
          }
        }

        if (rdr != null)
        {
          // A one-element array lets processEntry fetch the jar timestamp lazily, once per jar,
          // and reuse it for every later entry.
          long[] lastModSrc = new long[1];
          lastModSrc[0] = 0l;

          String nm;

          // Process the indexed entries.
          while ((nm = rdr.readLine()) != null)
          {
            processEntry(
              nm,
              jarURL,
              lastModSrc,
              seenOnClasspath,
              logBuf);
          }

          // If that worked then process the jar WEB-INF entries.
          processJarWEBINF(
            jarURL,
            seenOnClasspath,
            logBuf);
        }
        else
        {
          // Without an index, a jar with a META-INF/faces-config.xml is
          // copied out as a web project jar.
          URL webURL = URLFactory.newURL(
            jarURL,
            WEB_PROJECT_MARKER);

          if (URLFileSystem.exists(webURL))
          {
            processFallbackJar(
              jarURL,
              seenOnClasspath,
              logBuf);
          }
        }
      }
      catch (IOException e)
      {
        // A failure is logged for that jar only, and the loop continues with the next jar.
        log(jarURL.toString(), " " + e);
      }
      finally
      {
        if (rdr != null)
        {
          try
          {
            rdr.close();
          }
          catch (IOException ee)
          {
            if (LOGGING)
            {
              logBuf
                .append("Closing " + ee + "\n");
            }
          }
        }
      }
    }

    log(logBuf.toString(), "");
  }

  /**
   * Turns a jar URL into a file path that can be opened with JarFile.
   * 
   * @param jarURL
   * @return the jar file path
   */
  private String getOpenablePath(URL jarURL)
  {
    // For example, "jar:file:/lib/x.jar!/" has path "file:/lib/x.jar!/"; stripping "!/" and the
    // part up to the first colon gives "/lib/x.jar".
    String jarPath = jarURL.getPath();

    if (jarPath.endsWith("!/"))
    {
      jarPath = jarPath.substring(
        0,
        jarPath.length() - 2);
    }

    int xp = jarPath.indexOf(':');

    if (xp != -1)
    {
      // strip a protocol prefix such as "file:"
      jarPath = jarPath.substring(xp + 1);
    }

    return jarPath;
  }

  /**
   * @param nm
   * @param jarURL
   * @param lastModSrc
   * @param seenOnClasspath
   * @param logBuf
   */
  private void processEntry(
    String nm,
    URL jarURL,
    long[] lastModSrc,
    HashSet<String> seenOnClasspath,
    StringBuilder logBuf)
  {
    // A name is marked seen before it is copied, so later jars skip it even if this copy fails.
    if (seenOnClasspath.contains(nm))
    {
      if (LOGGING)
      {
        logBuf
          .append(nm + " seen before this jar\n");
      }

      return;
    }
    else
    {
      seenOnClasspath.add(nm);
    }

    // Don't process it if already present and up-to-date.
    if (lastModSrc[0] == 0l)
    {
      // Ask the jar file for its timestamp and
      // apply to any files copied from it.
      lastModSrc[0] = URLFileSystem.lastModified(jarURL);
    }

    URL srcURL = URLFactory.newURL(
      jarURL,
      nm);
    URL shouldBeHere = URLFactory.newURL(
      _resRoot,
      nm);
    long lastMod = URLFileSystem.lastModified(shouldBeHere);

    // An existing target (lastMod at least 1) is skipped in production mode, and in dev mode only
    // when its time equals the jar's; target 1000 against jar 2000 is recopied in dev mode but
    // left alone in production.
    if ((lastMod >= 1) && !(DEV_MODE && (lastMod != lastModSrc[0])))
    {
      if (LOGGING)
      {
        logBuf
          .append(nm + " seen before this jar or up-to-date\n");
      }
    }
    else
    {
      // Copy the entry from this jar to the local webroot.

      try
      {
        // After the copy, the target is stamped with the jar time so the equality test above
        // matches on the next start.
        URLFileSystem.copy(
          srcURL,
          shouldBeHere);

        // set last modified time to the same as in the jar file
        URLFileSystem.setLastModified(
          shouldBeHere,
          lastModSrc[0]);

        if (LOGGING)
        {
          logBuf
            .append("Copied to " + shouldBeHere + "\n");
        }
      }
      catch (IOException e)
      {
        // Copy failures are recorded even when LOGGING is off.
        logBuf.append(" " + e + " "
          + shouldBeHere + "\n");
      }
    }
  }

  /**
   * @param jarURL
   * @param seenOnClasspath
   * @param logBuf
   * @throws IOException
   */
  private void processFallbackJar(
    URL jarURL,
    HashSet<String> seenOnClasspath,
    StringBuilder logBuf) throws IOException
  {
    String jarPath = getOpenablePath(jarURL);
    JarFile file = new JarFile(jarPath);
    try
    {
      long[] lastModSrc = new long[1];
      lastModSrc[0] = 0l;

      // Copy everything from the jar to the local webroot
      // that is not in the META-INF area.
      Enumeration<JarEntry> entries = file.entries();

      while (entries.hasMoreElements())
      {
        JarEntry entry = entries.nextElement();
        String nm = entry.getName();

        // Names beginning with "META-INF/" are never copied from a fallback jar.
        if (nm.startsWith(METAINF_DIR))
        {
          if (LOGGING)
          {
            logBuf
              .append(nm
                + " excluded by META-INF\n");
          }

          continue;
        }

        // WEB-INF entries are always copied; others only by extension
        if (!nm.startsWith(WEBINF_DIR))
        {
          int x = nm.lastIndexOf('.');

          if (x == -1)
          {
            if (LOGGING)
            {
              logBuf
                .append(nm
                  + " excluded by no extension\n");
            }

            continue;
          }

          String ext = "," + nm.substring(x + 1)
            .toLowerCase() + ",";

          // For example, "pages/a.jspx" passes, "img/a.png" is skipped, and "x.xml" passes on to
          // the PageDef check.
          if (
            (COPY_EXTENSIONS.indexOf(ext) == -1) && !ext.equals(",xml,"))
          {
            if (LOGGING)
            {
              logBuf
                .append(nm + " excluded by "
                  + COPY_EXTENSIONS + "\n");
            }

            continue;
          }

          // Only names ending in PageDef.xml or PageDef1.xml are excluded here; any other xml
          // outside WEB-INF is copied.
          if (nm.endsWith("PageDef.xml") || nm.endsWith("PageDef1.xml"))
          {
            if (LOGGING)
            {
              logBuf
                .append(nm + " excluded by known pagedef xml\n");
            }

            continue;
          }
        }

        processEntry(
          entry.getName(),
          jarURL,
          lastModSrc,
          seenOnClasspath,
          logBuf);
      }
    }
    finally
    {
      // The jar is closed even if processing an entry throws.
      file.close();
    }
  }

  /**
   * @param jarURL
   * @param seenOnClasspath
   * @param logBuf
   * @throws IOException
   */
  private void processJarWEBINF(
    URL jarURL,
    HashSet<String> seenOnClasspath,
    StringBuilder logBuf) throws IOException
  {
    String jarPath = getOpenablePath(jarURL);
    JarFile file = new JarFile(jarPath);
    try
    {
      long[] lastModSrc = new long[1];
      lastModSrc[0] = 0l;

      // Copy WEB-INF children from the jar to
      // the local development webroot.
      Enumeration<JarEntry> entries = file.entries();

      while (entries.hasMoreElements())
      {
        JarEntry entry = entries.nextElement();
        String nm = entry.getName();

        // Only "WEB-INF/" names are taken, and the shared seen set keeps entries already handled
        // through the index from being copied again.
        if (nm.startsWith(WEBINF_DIR))
        {
          processEntry(
            entry.getName(),
            jarURL,
            lastModSrc,
            seenOnClasspath,
            logBuf);
        }
      }
    }
    finally
    {
      file.close();
    }
  }

  /**
   * Jar entry names have no leading slash, so these are "WEB-INF" and "WEB-INF/".
   */
  private static final String WEBINF_NAME = WEBINF.substring(1);
  private static final String WEBINF_DIR = WEBINF_NAME + '/';
  private static final String METAINF_NAME = "META-INF";
  private static final String METAINF_DIR = METAINF_NAME + '/';
  private static final String WEB_PROJECT_MARKER = METAINF_DIR
    + "faces-config.xml";
  private static final boolean LOGGING = LibraryUtils.LOGGING;
  private static final String TRUE_STR = Boolean.TRUE.toString();

  // Dev mode unless adflib.production=true; when adflib.production is not
  // set, follows wlw.iterativeDev (default true).
  private static final boolean DEV_MODE = initDevMode();

  private static boolean initDevMode()
  {
    try
    {
      String prodMode = System.getProperty("adflib.production");

      if (prodMode != null)
      {
        // When adflib.production is set, dev mode is on unless it equals "true" ignoring case, so
        // "TRUE" selects production.
        return !TRUE_STR.equalsIgnoreCase(prodMode);
      }
      else
      {
        // With adflib.production unset, dev mode follows wlw.iterativeDev, which defaults to
        // "true".
        return TRUE_STR.equalsIgnoreCase(System.getProperty(
          "wlw.iterativeDev",
          TRUE_STR));
      }
    }
    catch (Exception e)
    {
      // For example, a SecurityException from reading properties is printed, and dev mode is then
      // assumed.
      System.out
        .println("initDevMode: " + e.toString());
    }

    // default to dev mode
    return true;
  }
}
