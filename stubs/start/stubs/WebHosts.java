/*
 * Stand-in for the web hosts the app names (stubs/hosts points their names at this machine): one
 * HTTP server on 127.0.0.1:80 and one HTTPS server on 127.0.0.1:443 with the build's certificate
 * (target/hosts.p12). The stand-ins of the probe endpoints and of the app's server add their paths.
 */
package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebHosts {
    private static HttpServer http;
    private static HttpsServer https;

    private WebHosts() {}

    /** Starts both servers once; later calls keep the running ones. */
    public static synchronized void start() throws Exception {
        if (http != null) return;
        InetAddress lo = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/hosts.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpServer h = HttpServer.create(new InetSocketAddress(lo, 80), 64);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(lo, 443), 64);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        h.setExecutor(Executors.newCachedThreadPool());
        s.setExecutor(Executors.newCachedThreadPool());
        h.start();
        s.start();
        http = h;
        https = s;
    }

    /** Serves a path on both servers; a path handled before is replaced. */
    public static synchronized void handle(String path, HttpHandler handler) throws Exception {
        start();
        for (HttpServer srv : new HttpServer[]{http, https}) {
            try { srv.removeContext(path); } catch (IllegalArgumentException ignored) {}
            srv.createContext(path, handler);
        }
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = null;
        https = null;
    }
}
