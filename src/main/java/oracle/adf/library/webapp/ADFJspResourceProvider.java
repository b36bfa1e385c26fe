package oracle.adf.library.webapp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.share.jsp.ADFLibUtils;
import oracle.adf.share.jsp.JSPProviderHelper;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.jsp.provider.JspResourceProvider;

/**
   * This is the core class that implements the library usage JspResourceProvider interface.
   */
  public class ADFJspResourceProvider implements JspResourceProvider, Destroyable
  {


  public void init(String sRepositoryRoot, String contextRoot, String sConfigRoot, ServletContext sc, HttpServletRequest req, Hashtable params)
    throws IllegalStateException
  {
    // Fast path: reading the volatile flag avoids taking the lock once init has finished.
    if(_initedAtomic==0)
      syncInit(sRepositoryRoot, contextRoot, sConfigRoot, sc, req, params);
  }

  private synchronized void syncInit(String sRepositoryRoot, String contextRoot,
                                    String sConfigRoot, ServletContext sc, HttpServletRequest req, Hashtable params)
    throws IllegalStateException
  {
    if(_initedAtomic!=0) return;  // check again now we are in sync section
    _myutils = (LibraryUtils)ADFLibUtils.getInstance(sc);
        _myutils.addProvider(this);
    _sc = sc;
    _ctxRoot = contextRoot;

    // set the repository root: explicit first, web context root second and parent of WEB-INF third
    if(sRepositoryRoot!=null)  // explicitly set
    {
      _repRoot = URLFactory.newDirURL(sRepositoryRoot);
      LibraryUtils.log (null, LOG_NAME, "Initialized from parameter ", _repRoot);
    }
    else  // go get it from the ServletContext (do it messy)
    {
      _repRoot = scGetResource("/");
      // Falls back to the parent of /WEB-INF. If both lookups give null, _repRoot stays null.
      if(_repRoot == null)
      {
        _repRoot = scGetResource(WEB_INF_ROOT);
        if(_repRoot != null)
          _repRoot = URLFileSystem.getParent(_repRoot);
      }
      LibraryUtils.log (null, LOG_NAME, "Initialized from computed ", _repRoot);
    }
 
    boolean bDefaultHelper = false;
    _providers = new TreeMap<Integer, ProviderWrapper>();
    Enumeration enumNames = sc.getInitParameterNames();

    // find the provider(s) and instantiate
    while(enumNames.hasMoreElements())
    {
      String sParam = enumNames.nextElement().toString();
      if(sParam.length() > PROVIDER_PARAM_MINLEN && PROVIDER_PARAM_PREFIX.equalsIgnoreCase(sParam.substring(0, PROVIDER_PARAM_MINLEN)))
      {
        String sProviderCN = sc.getInitParameter(sParam);
        // The key is the parameter name after the prefix, read by Integer.decode, so
        // "oracle.adf.jsp.provider.10" gives 10 and hex such as "0x1F" also works. A suffix that
        // is not a number throws NumberFormatException out of init. Two names that decode to the
        // same key leave only the later provider, even though both were initialized.
        _providers.put(Integer.decode(sParam.substring(PROVIDER_PARAM_MINLEN)), 
                       new ProviderWrapper(loadAndInitProvider(sProviderCN, sc, params)));
        if(sProviderCN.equals(FALLBACK_CLASS_NAME)) bDefaultHelper = true;
      }
    }

    // if no user used JarJSPProviderHelper, force it in at the end of the list
    if(!bDefaultHelper)
      _providers.put(Integer.MAX_VALUE, 
                     new ProviderWrapper(loadAndInitProvider(FALLBACK_CLASS_NAME, sc, params)));   // instantiate it


    initJspExtensions(sc.getInitParameter(EXTENSION_PROPERTY));

    // Set only after the providers and extensions are ready, so unsynchronized readers never see a
    // half-built state. If anything above throws, the flag stays 0 and a later init call runs the
    // whole setup again.
    _initedAtomic = 1;  // set init flag to say we are done
  }


  // throws exception if not inited, if interrupted during init then user should not continue so forget it
  private final synchronized void waitOnInit()
  {
    if(_initedAtomic==0)
      throw new IllegalStateException("The init method must be called before any other method");
  }  

  public String getProviderURI(String sPathInfo)
  {
    if(_initedAtomic==0) waitOnInit();  // if not inited, wait now

    if(isJspURI(sPathInfo))
    {
      String sProvName = null;
      // Providers are asked in ascending key order, and the first non-null answer wins; later
      // providers are not asked.
      for (ProviderWrapper wrap: _providers.values())
      {
        sProvName = wrap.provider.getProviderURI(sPathInfo);

        // if there has been a change then thats who is responsible AND the new prefix
        if(sProvName!=null)
        {
          LibraryUtils.log (null, LOG_NAME, "getProviderURI matched on ", sPathInfo);

          setProviderPrefix (wrap, sProvName, sPathInfo);
          return sProvName;
        }
      }
    }

    LibraryUtils.log (null, LOG_NAME, "getProviderURI defaulting on ", sPathInfo);

    return sPathInfo;
  }

// throws an exception if the prefix is invalid
  private final void setProviderPrefix (ProviderWrapper wrap, String sProvURI, String sPathInfo)
  {
    // Works out which prefix the provider added in front of the path. Example: path "/pages/a.jsp"
    // (12 chars) mapped to "/lib1/pages/a.jsp" (17 chars) gives diff 5 and the cut "/lib1/", whose
    // '/' at index 5 makes the prefix "/lib1/". The '/' search starts at index 1 so a leading '/'
    // is not taken as the end of the prefix.
    final int lenNew = sProvURI.length();
    final int lenOld = sPathInfo.length();
    final int diff = lenNew - lenOld;
    if(diff > 0 && sProvURI.endsWith(sPathInfo))
    {
      sProvURI = sProvURI.substring (0, diff+1);   // get the prefix + first char of root path
      final int pos = sProvURI.indexOf('/', 1);
      if(pos==-1)  // too bad - expected prefix
        throw new IllegalArgumentException ("Transformation must use a prefix path element");

      wrap.prefix = sProvURI.substring(0, pos+1);
      return;
    }

    // for all streaming cases - (NO useful prefixes))
    wrap.allowEmptyPrefix = true;
  }

  // the provider whose prefix starts the path, if any
  private final JSPProviderHelper findProvider (String sPathInfo)
  {
    // Only providers given a prefix by getProviderURI can match here, and the first one in key
    // order wins.
    for (ProviderWrapper wrap: _providers.values())
      if (wrap.prefix!=null && sPathInfo.startsWith(wrap.prefix)) return wrap.provider;

    return null;
  }

  // all providers who ask for streaming access
  private final Collection<JSPProviderHelper> getWildcardProviders()
  {
    Collection<ProviderWrapper> values = _providers.values();
    ArrayList<JSPProviderHelper> list = new ArrayList<JSPProviderHelper>(values.size());
    // Loops over a snapshot of the providers rather than the live map view.
    ArrayList<ProviderWrapper> copy = new ArrayList<ProviderWrapper>(values); // iterate over a local copy
    for (ProviderWrapper wrap: copy)
      if (wrap.allowEmptyPrefix) list.add(wrap.provider);

    return (list);
  }

// detach the current providers and reset the init flag, returning the detached providers
  private synchronized TreeMap<Integer, ProviderWrapper> reinitProviders()
  {
    try
    {
      TreeMap<Integer, ProviderWrapper> providers = _providers != null ? _providers : new TreeMap<Integer, ProviderWrapper>();
      // Nulling the map means nothing reaches the old providers after destroy.
      _providers = null;  // do this so on restart it will fail until re-done on re-init
      return providers;
    }
    finally
    {
      // Reset in finally so the flag drops to 0 even if detaching fails. Later calls then throw
      // IllegalStateException until init runs again.
      _initedAtomic = 0;
    }
  }
    
  @Override
  public void dispatchDestroy()
  {                                                                                      
    // Providers are destroyed outside the lock, after the flag has been reset.
    TreeMap<Integer, ProviderWrapper> providers = reinitProviders();
    for (ProviderWrapper wrap: providers.values())
    {
      LibraryUtils.log (null, LOG_NAME, "Destroying ", wrap.provider.getClass().getName());
      wrap.provider.destroy();
    }
  }

  public long getLastModified (String sPathInfo, HttpServletRequest req)
    throws FileNotFoundException, IOException
  {
    if(_initedAtomic==0) waitOnInit();  // if not inited, wait now

    LibraryUtils.log (null, LOG_NAME, "getLastModified[2] called ", sPathInfo);

    if(isJspURI(sPathInfo))  // look for the provider if this is a JSP or it could be an image or anything in the doc. library
    {
      JSPProviderHelper provider = findProvider (sPathInfo);
      if(provider != null)  // we found a provider let it look for/and stream any changes
      {
        LibraryUtils.log (null, LOG_NAME, "getLastModified[2] matched on ", sPathInfo);
        return provider.getLastModified(sPathInfo, req);
      }

      // nobody explicitly handled it so try each wildcard and stop when one works
      for (JSPProviderHelper wild: getWildcardProviders())
      {
        long lastMod = wild.getLastModified(sPathInfo, req);
        // 0 and -1 both mean the provider has no time for this path, so the next wildcard is
        // asked.
        if(lastMod != -1 && lastMod != 0)
        {
          LibraryUtils.log (null, LOG_NAME, "getLastModified[2] wildcarded on ", sPathInfo);
          return lastMod;
        }
                if(LibraryUtils.LOGGING)
                  LibraryUtils.log (null, LOG_NAME, "getLastModified[2] wildcard failed on ", sPathInfo, " provider="+wild.getClass().getName());
      }
    }

    return internalLastModified (sPathInfo);  // local loading of anything
  }


  // get the input stream etc, we use the full path to allow multiple providers
  public InputStream fromStream(String sPathInfo)
    throws FileNotFoundException, IOException
  {
    if(_initedAtomic==0) waitOnInit();  // if not inited, wait now

    if(isJspURI(sPathInfo))
    {    
      JSPProviderHelper provider = findProvider (sPathInfo);
      if(provider != null)  // we found a provider let it look for/and stream any changes
      {
        LibraryUtils.log (null, LOG_NAME, "fromStream matched on ", sPathInfo);
        return provider.fromStream(sPathInfo);
      }

      // nobody explicitly handled it so try each wildcard and stop when one works
      for (JSPProviderHelper wild: getWildcardProviders())
      {
        InputStream istrm = wild.fromStream(sPathInfo);
        if(istrm != null)
        {
          LibraryUtils.log (null, LOG_NAME, "fromStream wildcarded on ", sPathInfo);
          return istrm;
        }
                if(LibraryUtils.LOGGING)
                  LibraryUtils.log (null, LOG_NAME, "fromStream wildcard failed on ", sPathInfo, " provider="+wild.getClass().getName());
      }
    }

    return internalFromStream (sPathInfo);
  }


  // only JSP URIs are passed to the providers, anything else is resolved locally
  public long getLastModified(String sPathInfo) throws FileNotFoundException, IOException
  {
    if(_initedAtomic==0) waitOnInit();  // if not inited, wait now

    LibraryUtils.log (null, LOG_NAME, "getLastModified called ", sPathInfo);

    if(isJspURI(sPathInfo)) // see if a provider explicitly claimed it, then ask that exact guy
    {
      JSPProviderHelper provider = findProvider (sPathInfo);
      if(provider != null)  // we found a provider let it look for/and stream any changes
      {
        LibraryUtils.log (null, LOG_NAME, "getLastModified matched on ", sPathInfo);
        return provider.getLastModified(sPathInfo, null);
      }

      // nobody explicitly handled it so try each wildcard and stop when one works
      for (JSPProviderHelper wild: getWildcardProviders())
      {
        long lastMod = wild.getLastModified(sPathInfo, null);
        if(lastMod != -1 && lastMod != 0)
        {
          LibraryUtils.log (null, LOG_NAME, "getLastModified wildcarded on ", sPathInfo);
          return lastMod;
        }
                if(LibraryUtils.LOGGING)
                  LibraryUtils.log (null, LOG_NAME, "getLastModified wildcard failed on ", sPathInfo, " provider="+wild.getClass().getName());
      }
    }

    return internalLastModified (sPathInfo);  // local loading of anything
  }


  public InputStreamReader fromReader(String sPathInfo, String sEncoding)
    throws FileNotFoundException, IOException, UnsupportedEncodingException
  {
    if(_initedAtomic==0) waitOnInit();  // if not inited, wait now
    // Readers bypass the providers even for JSP paths.
    InputStream istrm = internalFromStream(sPathInfo);  // always served as a simple local resource
    return (sEncoding != null ? new InputStreamReader(istrm, sEncoding) : new InputStreamReader(istrm));
  }


  public OutputStream toStream(String sPathInfo)
    throws FileNotFoundException, IOException
  {
    if(_initedAtomic==0) waitOnInit();  // if not inited, wait now

    // Writes always go under the repository root and never through the providers.
    URL url = URLFactory.newURL(_repRoot, sPathInfo);
    try
    {
      return URLFileSystem.openOutputStream(url);
    }
    catch (FileNotFoundException fnf)  // might be a directory not existing
    {
      // Creates the missing parent directories, then tries once more. A second
      // FileNotFoundException propagates.
      URLFileSystem.mkdirs(URLFileSystem.getParent(url));
      return URLFileSystem.openOutputStream(url);
    }
  }


  public PrintWriter toPrintWriter(String sPathInfo)
    throws FileNotFoundException, IOException
  {
    if(_initedAtomic==0) waitOnInit();  // if not inited, wait now

    return new PrintWriter(toWriter(sPathInfo));
  }


  public PrintWriter toPrintWriter(String sPathInfo, String sEncoding)
    throws FileNotFoundException, IOException, UnsupportedEncodingException
  {
    if(_initedAtomic==0) waitOnInit();  // if not inited, wait now

    return new PrintWriter(toWriter(sPathInfo, sEncoding));
  }


  public OutputStreamWriter toWriter(String sPathInfo)
    throws FileNotFoundException, IOException
  {
    if(_initedAtomic==0) waitOnInit();  // if not inited, wait now

    try
    {
      return toWriter(sPathInfo, null);
    }
    catch (UnsupportedEncodingException e)
    {
      IOException ioe = new IOException();
      ioe.initCause(e);
      throw ioe;
    }
  }


  public OutputStreamWriter toWriter(String sPathInfo, String sEncoding)
    throws FileNotFoundException, IOException, UnsupportedEncodingException
  {
    if(_initedAtomic==0) waitOnInit();  // if not inited, wait now

    return (sEncoding != null ? new OutputStreamWriter(toStream(sPathInfo), sEncoding) : new OutputStreamWriter(toStream(sPathInfo)));
  }


  public String getRepositoryRoot()
  {
    if(_initedAtomic==0) waitOnInit();  // if not inited, wait now

    LibraryUtils.log (null, LOG_NAME, "getRepositoryRoot returning ", _repRoot);
    return _repRoot.getPath();
  }


  public String[] listClassRepositories(String sPath)
  {
    if(_initedAtomic==0) waitOnInit();  // if not inited, wait now

    try
    {
      File f = new File(URLFactory.newDirURL(_repRoot, sPath).getPath());
      // File.list gives null when the path is not a directory, and any exception also gives null.
      return f.list(jarFilter);
    }
    catch (Exception e)
    {
      return null;
    }
  }


  public String translateToContextPath(String sWebPath)
  {
    if(_initedAtomic==0) waitOnInit();  // if not inited, wait now

    // join the context root and the web path with exactly one '/'
    StringBuilder buf = new StringBuilder(_ctxRoot.length()+sWebPath.length()+8);
    buf.append(_ctxRoot);
    if(!_ctxRoot.endsWith("/")) buf.append('/');
    if(sWebPath.startsWith("/"))
      buf.append(sWebPath.substring(1));  // common mistake case where doc root forces us to specify .. and consequently first /
    else
      buf.append(sWebPath);
    return (buf.toString());
  }


  public String translateToAbsolutePath(String sWebPath)
  {
    return getRepAbsPath(sWebPath);
  }


  public String getAbsolutePath(String sWebPath)
  {
    return getRepAbsPath(sWebPath);
  }


  private final String getRepAbsPath(String sWebPath)
  {
    if(_initedAtomic==0) waitOnInit();  // if not inited, wait now
    URL url = URLFactory.newURL(_repRoot, sWebPath);
    return url.getPath();
  }



  // return the last modified time regardless of provider
  private long internalLastModified (String sPathInfo)
    throws FileNotFoundException, IOException
  {
    URL absURL = _sc.getResource(sPathInfo);
    if(absURL==null)
    {
      LibraryUtils.log (null, LOG_NAME, "internalLastModified throwing FNF on ", sPathInfo);
      throw new FileNotFoundException(sPathInfo);
    }

    // WARNING - these methods don't all throw IOException if the file has disappeared so have to do weird workaround to determine nature of error
    long lastMod = URLFileSystem.lastModified(absURL);
    // 0 and -1 are treated as failure rather than as real times.
    if(lastMod !=0 && lastMod != -1)
    {
      if(LibraryUtils.LOGGING)
        LibraryUtils.log (null, LOG_NAME, "internalLastModified on ", absURL);
      return lastMod;  // that was easy! :-)
    }

    // try again now we know we have a valid resource and had an error with the first attempt
    if(!absURL.getProtocol().equalsIgnoreCase("file"))  // nowhere near as complex for isolated URLs
    {
      LibraryUtils.log (null, LOG_NAME, "internalLastModified with ", absURL);
      // Non-file URLs get 1, a non-zero time that callers accept as valid.
      return 1;
    }

    LibraryUtils.log (null, LOG_NAME, "internalLastModified exception on ", absURL);
    // For files, existence separates a missing file (FileNotFoundException) from other failures
    // (IOException).
    if(!URLFileSystem.exists(absURL))
    {
      LibraryUtils.log (null, LOG_NAME, "internalLastModified throwing FNF on ", absURL);
      throw new FileNotFoundException(absURL.toString());
    }

    // the resource exists but there is something wrong
    LibraryUtils.log (null, LOG_NAME, "internalLastModified throwing IOE on ", absURL);
    throw new IOException(absURL.toString());
  }


  // return the stream for non-JSP or default handling of jars, jsp from disk etc
  private InputStream internalFromStream (String sPathInfo)
    throws FileNotFoundException, IOException
  {
    URL absURL = _sc.getResource(sPathInfo);
    if(absURL==null)
    {
      LibraryUtils.log (null, LOG_NAME, "internalFromStream throwing FNF on ", sPathInfo);
      throw new FileNotFoundException(sPathInfo); // not existing anywhere
    }

    LibraryUtils.log (null, LOG_NAME, "internalFromStream on ", absURL);
    return new BufferedInputStream(_sc.getResourceAsStream(sPathInfo));
  }


  private JSPProviderHelper loadAndInitProvider(String sCN, ServletContext sc, Hashtable params)
  {
    try
    {
      // prefer the context classloader, falling back to our own
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if(loader==null) loader = getClass().getClassLoader();
      // Passing true runs the class's static initializers on load.
      Class clazz = Class.forName(sCN, true, loader);  // use loader not classloader to get the CL !
      JSPProviderHelper ret = (JSPProviderHelper)clazz.newInstance();
      if(ret!=null)
      {
        ret.init(sc, params);
        LibraryUtils.log (null, LOG_NAME, "Initialized ", sCN);
      }
      return ret;
    }
    catch (Exception e)
    {
      // Any load or init failure aborts syncInit and leaves the provider not initialized.
      throw new IllegalStateException(e);
    }
  }


  // 100% safe against any exception
  private URL scGetResource(String sPathInfo)
  {
    try
    {
      return _sc.getResource(sPathInfo);
    }
    catch (Exception e)
    {
      // Any exception becomes null so the /WEB-INF fallback can still be tried.
      return null;
    }
  }
  
  private static class JarFilter implements FilenameFilter
  {
    public JarFilter() { super (); }
    @Override
    public boolean accept(File dir, String name)
    {
        // A name with no dot is rejected; the check on the extension ignores case, so "lib.JAR"
        // passes.
        final int pos = name.lastIndexOf('.');
        if(pos == -1) return false;
        // only zip+jar files
        final String ext = name.substring(pos+1);
        return ext.equalsIgnoreCase("jar") || ext.equalsIgnoreCase("zip");
    }
  }


  /**
   * One shared instance is enough because the filter holds no state.
   */
  private static JarFilter jarFilter = new JarFilter();

  /**
   * Leading and trailing commas let every entry be matched as ",ext,".
   */
  private static final String DEFAULT_JSP_EXTENSIONS = ",jsp,jspx,jsff,jspf,";
  private static final String EXTENSION_PROPERTY = "oracle.adf.library.jsp.extensions";
  private static final String WEB_INF_ROOT = "/WEB-INF";
  private static final String FALLBACK_CLASS_NAME = "oracle.adf.library.webapp.JarJSPProviderHelper";
  private static final String PROVIDER_PARAM_PREFIX = "oracle.adf.jsp.provider.";
  private static final int PROVIDER_PARAM_MINLEN = PROVIDER_PARAM_PREFIX.length();
  private static final String LOG_NAME = ADFJspResourceProvider.class.getSimpleName();

  private LibraryUtils  _myutils = null;
  private ServletContext _sc = null;
  private URL _repRoot = null;
  private String             _ctxRoot = "/";
  /**
   * 0 means not ready and 1 means ready. Volatile so the unsynchronized checks see the value
   * written under the lock.
   */
  private volatile int _initedAtomic = 0;

  // keep list of provider data so we can daisychain
  private TreeMap<Integer, ProviderWrapper> _providers = null; // the chain of providers we will create and play with

  private String _jspExtensions = DEFAULT_JSP_EXTENSIONS;


  // just a tidy structure to group 'em together
  private static class ProviderWrapper
  {
    public ProviderWrapper (JSPProviderHelper provider)
    {
      super ();
      this.provider = provider;
    }

    public JSPProviderHelper provider;
    /**
     * Stays null until getProviderURI sees this provider add a prefix. It may be overwritten by
     * later matches.
     */
    public String prefix = null;
    public boolean allowEmptyPrefix = false;
  }



  // true if the path's extension is in the configured JSP extension list
  private final boolean isJspURI (String sPath)
  {
    // MUST lowercase because "pages"+"/"+"test.JSPX" is valid URI
    final int extX = sPath.lastIndexOf('.');
    if(extX != -1)
    {
      // Wrapping in commas stops partial hits, so "js" cannot match inside ",jsp,". Example:
      // "pages/test.JSPX" gives ",jspx," and matches; "a.jsp.bak" gives ",bak," and does not.
      final String ext = ","+sPath.substring(extX+1).toLowerCase()+",";  // avoid fake matches on extensions
      return _jspExtensions.contains(ext);
    }
    return false;
  }


  /**
   * The servlet context parameter wins over the system property. Added extensions are appended to
   * the defaults and never replace them. Example: ",xhtml" gives ",jsp,jspx,jsff,jspf,xhtml,".
   * Entries are not lowercased, so only lowercase ones can match.
   */
  private void initJspExtensions (String scExtensions)
  {
    try
    {
      String addon = "";

      // favour the servlet context param
      if(scExtensions!=null && scExtensions.length() > 0)
        addon = scExtensions;
      else
        addon = System.getProperty(EXTENSION_PROPERTY, ""); // now just java property

      if(addon.length()>0)
      {
        if(addon.charAt(0)==',')
          _jspExtensions += addon.substring(1); // skip the leading ',' as the list already ends with one
        else
          _jspExtensions += addon;

        if(_jspExtensions.charAt(_jspExtensions.length()-1) != ',') _jspExtensions += ","; // again safety first
        LibraryUtils.log (null, LOG_NAME, "\"jsp\" extensions overridden ", _jspExtensions);
      }
    }
    catch (Exception e)
    {
      // On failure the list keeps whatever it held, and init continues.
      e.printStackTrace();
    }
  }


  }
