// Stand-in for Oracle JDeveloper's oracle.ide.net.URLFactory, which no registry serves;
// joins file: and jar:file:…!/ URLs.
package oracle.ide.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class URLFactory {

  /** Joins a folder URL and a relative name with exactly one '/'. */
  public static URL newURL(URL dir, String name) {
    String base = dir.toString();
    if (base.endsWith("/"))
      base = base.substring(0, base.length() - 1);
    return toURL(base + (name.startsWith("/") ? name : "/" + name));
  }

  /** The folder URL of a file system path. */
  public static URL newDirURL(String path) {
    return toURL(dirSpec("file:" + new File(path).getAbsolutePath()));
  }

  public static URL newDirURL(URL dir, String name) {
    return toURL(dirSpec(newURL(dir, name).toString()));
  }

  private static String dirSpec(String spec) {
    return spec.endsWith("/") ? spec : spec + "/";
  }

  static URL toURL(String spec) {
    try {
      return new URL(spec);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
