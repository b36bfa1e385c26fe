// Stand-in for Oracle JDeveloper's oracle.ide.net.URLFileSystem, which no registry serves;
// works on file: URLs and on jar:file:…!/ URLs (a jar's root or one of its entries).
package oracle.ide.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class URLFileSystem {

  private static final String JAR_SEPARATOR = "!/";

  public static boolean exists(URL url) {
    return isEntry(url) ? getEntry(url) != null : toFile(url).exists();
  }

  /** The time of the file or jar entry, 0 when missing; a jar root's is the jar file's. */
  public static long lastModified(URL url) {
    if (!isEntry(url))
      return toFile(url).lastModified();
    ZipEntry entry = getEntry(url);
    return entry == null ? 0 : entry.getTime();
  }

  public static long getLength(URL url) {
    if (!isEntry(url))
      return toFile(url).length();
    ZipEntry entry = getEntry(url);
    return entry == null ? 0 : entry.getSize();
  }

  /** @throws java.io.FileNotFoundException when the file or the entry is missing */
  public static InputStream openInputStream(URL url) throws IOException {
    if (!isJar(url))
      return new FileInputStream(toFile(url));
    URLConnection conn = url.openConnection();
    conn.setUseCaches(false); // the stream closes the jar
    return conn.getInputStream();
  }

  /** @throws java.io.FileNotFoundException when the folder is missing */
  public static OutputStream openOutputStream(URL url) throws IOException {
    return new FileOutputStream(toFile(url));
  }

  public static boolean mkdirs(URL url) {
    return toFile(url).mkdirs();
  }

  /** Copies a file or jar entry, making the target's folders; a folder URL is made as a folder. */
  public static void copy(URL src, URL dst) throws IOException {
    File target = toFile(dst);
    if (dst.getPath().endsWith("/")) {
      target.mkdirs();
      return;
    }
    target.getParentFile().mkdirs();
    try (InputStream in = openInputStream(src); OutputStream out = new FileOutputStream(target)) {
      in.transferTo(out);
    }
  }

  public static boolean setLastModified(URL url, long time) {
    return toFile(url).setLastModified(time);
  }

  /** The parent folder, ending in '/'; null for null. */
  public static URL getParent(URL url) {
    if (url == null)
      return null;
    String spec = url.toString();
    return URLFactory.toURL(spec.substring(0, spec.lastIndexOf('/', spec.length() - 2) + 1));
  }

  /** The extension with its dot, such as ".png"; "" when there is none. */
  public static String getSuffix(URL url) {
    String path = url.getPath();
    int dot = path.lastIndexOf('.');
    return dot > path.lastIndexOf('/') ? path.substring(dot) : "";
  }

  private static boolean isJar(URL url) {
    return "jar".equals(url.getProtocol());
  }

  private static boolean isEntry(URL url) {
    return isJar(url) && !entryName(url).isEmpty();
  }

  private static String entryName(URL url) {
    String path = url.getPath();
    return path.substring(path.indexOf(JAR_SEPARATOR) + JAR_SEPARATOR.length());
  }

  /** The file of a file: URL, or the jar file of a jar: URL. */
  private static File toFile(URL url) {
    if (!isJar(url))
      return new File(url.getPath());
    String path = url.getPath();
    return toFile(URLFactory.toURL(path.substring(0, path.indexOf(JAR_SEPARATOR))));
  }

  private static ZipEntry getEntry(URL url) {
    try (JarFile jar = new JarFile(toFile(url))) {
      return jar.getEntry(entryName(url));
    } catch (IOException e) {
      return null;
    }
  }
}
