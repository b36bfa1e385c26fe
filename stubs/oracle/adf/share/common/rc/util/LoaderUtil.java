// Stand-in for Oracle ADF's oracle.adf.share.common.rc.util.LoaderUtil, which no registry serves.
package oracle.adf.share.common.rc.util;

import java.net.URL;
import java.net.URLClassLoader;

public class LoaderUtil {

  /** A class loader over the given URLs. */
  public static URLClassLoader getLoader(URL[] urls, ClassLoader parent) {
    return new URLClassLoader(urls, parent);
  }
}
