/*
 * Stand-in for the probe endpoints the app names (www.gstatic.com, cp.cloudflare.com,
 * speed.cloudflare.com, cachefly.cachefly.net; stubs/hosts points them here), added to WebHosts'
 * HTTP and HTTPS fronts: /generate_204 (204), /__down?bytes=N (N bytes) and /1mb.test (1 MiB),
 * both honouring Range, and /cdn-cgi/trace (h=, ip= the caller's address, ts=, loc=). loc is the
 * exit's country: the system property stubs.loc, else XX (unknown).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProbeEndpoints {
    private ProbeEndpoints() {}

    public static void install() throws Exception {
        WebHosts.handle("/generate_204", x -> send(x, 204, null));
        WebHosts.handle("/__down", x -> {
            Matcher m = Pattern.compile("(?:^|&)bytes=(\\d+)").matcher(String.valueOf(x.getRequestURI().getRawQuery()));
            bytes(x, m.find() ? Long.parseLong(m.group(1)) : 0);
        });
        WebHosts.handle("/1mb.test", x -> bytes(x, 1 << 20));
        WebHosts.handle("/cdn-cgi/trace", x -> send(x, 200, ("h=" + x.getRequestHeaders().getFirst("Host")
                + "\nip=" + x.getRemoteAddress().getAddress().getHostAddress()
                + "\nts=" + System.currentTimeMillis() / 1000.0
                + "\nvisit_scheme=" + (x instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http")
                + "\nloc=" + System.getProperty("stubs.loc", "XX") + "\n").getBytes(StandardCharsets.US_ASCII)));
    }

    private static void send(HttpExchange x, int code, byte[] body) throws IOException {
        boolean none = body == null || "HEAD".equals(x.getRequestMethod());
        x.getResponseHeaders().set("Content-Type", "text/plain");
        x.sendResponseHeaders(code, none ? -1 : body.length);
        if (!none) x.getResponseBody().write(body);
        x.close();
    }

    /** total zero bytes, or the part a "Range: bytes=a-b" asks for (206). */
    private static void bytes(HttpExchange x, long total) throws IOException {
        long from = 0, to = total - 1;
        int code = 200;
        Matcher r = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
        if (r.matches() && total > 0) {
            if (!r.group(1).isEmpty()) from = Long.parseLong(r.group(1));
            if (!r.group(2).isEmpty()) to = Math.min(to, Long.parseLong(r.group(2)));
            if (r.group(1).isEmpty() && !r.group(2).isEmpty()) { from = Math.max(0, total - Long.parseLong(r.group(2))); to = total - 1; }
            if (from > to) { x.getResponseHeaders().set("Content-Range", "bytes */" + total); send(x, 416, null); return; }
            code = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        long n = to - from + 1;
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        boolean head = "HEAD".equals(x.getRequestMethod());
        x.sendResponseHeaders(code, head || n == 0 ? -1 : n);
        if (!head) {
            OutputStream o = x.getResponseBody();
            byte[] b = new byte[16384];
            for (long left = n; left > 0; left -= b.length) o.write(b, 0, (int) Math.min(b.length, left));
        }
        x.close();
    }
}
