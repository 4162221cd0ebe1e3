/*
 * Part of the stand-in finance server: sends every https request the app makes to the server on
 * 127.0.0.1, keeping host, path and query ("https://host/p?q" becomes
 * "http://127.0.0.1:PORT/host/p?q"). The app's URLs stay as they are.
 */
package stubserver;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

public class Routing {
    private static boolean installed;

    /**
     * Points the app's https requests at the server on this port; safe to call again. The port is a
     * system property because the URL handler is one per JVM, while each Robolectric sandbox loads
     * this class anew.
     */
    public static synchronized void install(int serverPort) {
        System.setProperty("stubserver.port", String.valueOf(serverPort));
        if (installed) return;
        installed = true;
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // Characters a URI may not hold ("^", "|", spaces...) are percent-encoded, as a
                    // browser would send them.
                    StringBuilder file = new StringBuilder();
                    for (byte b : (u.getFile().isEmpty() ? "/" : u.getFile()).getBytes(StandardCharsets.UTF_8)) {
                        int c = b & 0xff;
                        if (c <= ' ' || c >= 127 || "\"<>\\^`{|}".indexOf(c) >= 0) file.append(String.format("%%%02X", c));
                        else file.append((char) c);
                    }
                    // Every https host goes to the one local server over plain http, so no TLS
                    // handshake or certificate check happens as it would with the real sites.
                    return new URL("http://127.0.0.1:" + System.getProperty("stubserver.port") + "/" + u.getHost() + file).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier sandbox; it reads the same port property.
        }
    }
}
