package oracle.adf.library.webapp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Hashtable;

import org.eclipse.jetty.server.handler.ContextHandler;

/**
 * Plays the OC4J JSP container's part against ADFJspResourceProvider:
 * creates it, inits it over the web root given first and, for each page path
 * given after it, prints the provider URI, the time and the page's text.
 */
public class Oc4jExample {

  /** A context over the web root, from Jetty's own context classes. */
  static ContextHandler context(String webRoot) {
    // The context is never started. It only supplies a ServletContext whose resources come from
    // the web root.
    ContextHandler context = new ContextHandler("/");
    context.setResourceBase(webRoot);
    return context;
  }

  public static void main(String[] args) throws IOException {
    ADFJspResourceProvider provider = new ADFJspResourceProvider();
    // args[0] is the web root; every later argument is a page path.
    provider.init(null, "/", null, context(args[0]).getServletContext(), null, new Hashtable());
    try {
      for (int i = 1; i < args.length; i++) {
        System.out.println(provider.getProviderURI(args[i]) + " "
            + new Date(provider.getLastModified(args[i], null)));
        try (InputStream in = provider.fromStream(args[i])) {
          System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
      }
    } finally {
      // In a finally, so helpers are destroyed even when reading a page throws.
      provider.dispatchDestroy();
    }
  }
}
