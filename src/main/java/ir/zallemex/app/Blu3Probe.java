package ir.zallemex.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Connectivity probes run through a local SOCKS5 proxy. */
final class Blu3Probe {
    static final String DL_URL = "https://speed.cloudflare.com/__down?bytes=";
    static final String DL_URL_2 = "https://cachefly.cachefly.net/1mb.test";
    static final String PING_URL = "https://www.gstatic.com/generate_204";
    static final String PING_URL_2 = "https://cp.cloudflare.com/generate_204";
    static final String LIGHT_PING_URL = "http://www.gstatic.com/generate_204";
    static final String LIGHT_PING_URL_2 = "http://cp.cloudflare.com/generate_204";
    static final String DNS_NAME = "www.gstatic.com";
    private Blu3Probe(){}

    /**
     * The fallback endpoint has a fixed size and ignores bytes; the primary gets the count
     * appended, e.g. dlUrl(false, 1000) gives DL_URL followed by "1000".
     */
    static String dlUrl(boolean fb, long bytes){
        return fb ? DL_URL_2 : DL_URL + bytes;
    }

    static String pingUrl(boolean light, boolean fb){
        if (light) return fb ? LIGHT_PING_URL_2 : LIGHT_PING_URL;
        return fb ? PING_URL_2 : PING_URL;
    }

    /**
     * Light mode makes no network call and returns a Dl with zero bytes and err "light", which
     * fails any ok() check that needs bytes.
     */
    static Dl downloadTest(int socks, String user, String pass, boolean light, boolean fb, long need, int timeoutMs) {
        if (light) {
            Dl r = new Dl();
            r.err = "light";
            return r;
        }
        return download(socks, user, pass, dlUrl(fb, need), need, timeoutMs);
    }

    /**
     * In light mode two HEAD probes of 5 s each are tried, and the second runs only if the first
     * fails. Otherwise one download of CHECK_BYTES must pass within CHECK_CAP_MS.
     */
    static boolean check(int socks, String user, String pass, boolean light, boolean plain, boolean fb) {
        if (light) {
            return head(socks, user, pass, pingUrl(!plain, false), 5000) >= 0
                    || head(socks, user, pass, pingUrl(!plain, true), 5000) >= 0;
        }
        long begin = System.currentTimeMillis();
        Dl r = download(socks, user, pass, dlUrl(fb, Blu3Rank.CHECK_BYTES), Blu3Rank.CHECK_BYTES,
                Blu3Rank.CHECK_CAP_MS);
        if (r.ok(Blu3Rank.CHECK_BYTES)) return true;
        // The retry gets only what is left of the shared cap. For example, with a cap of 8000 ms
        // and 6500 ms already used, left is 1500 and the retry runs with 1500 ms. It is attempted
        // only when the first endpoint answered a non-2xx status and at least 1000 ms remain, so
        // timeouts and I/O errors are not retried.
        int left = (int) (Blu3Rank.CHECK_CAP_MS - (System.currentTimeMillis() - begin));
        return r.endpointError() && left >= 1000
                && download(socks, user, pass, dlUrl(!fb, Blu3Rank.CHECK_BYTES), Blu3Rank.CHECK_BYTES, left)
                        .ok(Blu3Rank.CHECK_BYTES);
    }

    /**
     * Returns the elapsed milliseconds from before the SOCKS connect to the status line, so the
     * result includes the tunnel and TLS setup, or -1 on any failure or when the elapsed time
     * exceeds timeoutMs.
     */
    static int head(int socks, String user, String pass, String url, int timeoutMs) {
        long begin = System.nanoTime();
        long deadline = System.currentTimeMillis() + timeoutMs;
        Socket raw = null;
        try {
            Url u = Url.parse(url);
            raw = socks(socks, user, pass, u.host, u.port, deadline);
            Socket s = u.tls ? tls(raw, u.host, u.port, deadline) : raw;
            OutputStream out = s.getOutputStream();
            String req = "HEAD " + u.path + " HTTP/1.1\r\n"
                    + "Host: " + u.host + "\r\n"
                    + "User-Agent: Mozilla/5.0\r\n"
                    + "Accept: */*\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(req.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            // Reads wait only until the shared deadline; once it has passed, this throws and the
            // probe returns -1.
            remaining(s, deadline);
            String status = line(in);
            if (!status.startsWith("HTTP/")) return -1;
            // Over TLS any HTTP status line counts as success. Over plain HTTP the second token
            // must be exactly "204", as in "HTTP/1.1 204 No Content".
            if (!u.tls) {
                String[] p = status.split(" ");
                if (p.length < 2 || !"204".equals(p[1])) return -1;
            }
            int ms = (int) ((System.nanoTime() - begin) / 1_000_000L);
            try { s.close(); } catch (Exception ignored) {}
            return ms <= timeoutMs ? ms : -1;
        } catch (Throwable ignored) {
            return -1;
        } finally {
            close(raw);
        }
    }

    /**
     * Only https URLs are accepted. The result keeps bytes, ms and status even when err is set
     * later, so a partial transfer is still visible to callers.
     */
    static Dl download(int socks, String user, String pass, String url, long needBytes, int timeoutMs) {
        Dl out = new Dl();
        long deadline = System.currentTimeMillis() + timeoutMs;
        Socket raw = null;
        try {
            Url u = Url.parse(url);
            if (!u.tls) throw new IOException("url");
            raw = socks(socks, user, pass, u.host, u.port, deadline);
            SSLSocket s = tls(raw, u.host, u.port, deadline);
            OutputStream outReq = s.getOutputStream();
            // needBytes > 0 adds a Range header; needBytes 1000 gives "Range: bytes=0-999".
            // Identity encoding keeps the counted bytes equal to the bytes sent.
            outReq.write(("GET " + u.path + " HTTP/1.1\r\n"
                    + "Host: " + u.host + "\r\n"
                    + "User-Agent: Mozilla/5.0\r\n"
                    + "Accept: */*\r\n"
                    + "Accept-Encoding: identity\r\n"
                    + (needBytes > 0 ? "Range: bytes=0-" + (needBytes - 1L) + "\r\n" : "")
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            outReq.flush();
            // Timing starts after the request is flushed, so ms covers waiting for the headers
            // plus the body, but not the tunnel or TLS setup.
            long begin = System.nanoTime();
            InputStream in = s.getInputStream();
            remaining(s, deadline);
            Head h = headers(in);
            out.status = h.status;
            // Non-2xx replies return at once with err such as "http 404"; 206 Partial Content
            // passes.
            if (h.status < 200 || h.status >= 300) {
                out.err = "http " + h.status;
                return out;
            }
            byte[] b = new byte[16384];
            // Each chunk-size line is hex with any ";extension" removed. For example, "4000;x=y"
            // gives 0x4000 = 16384 bytes. An empty or zero size ends the body. A chunk is always
            // read to its end, so bytes can exceed needBytes by up to one chunk.
            if (h.chunked) {
                while (out.bytes < needBytes) {
                    remaining(s, deadline);
                    String szLine = line(in).trim();
                    int semi = szLine.indexOf(';');
                    if (semi >= 0) szLine = szLine.substring(0, semi);
                    long left = szLine.isEmpty() ? -1L : Long.parseLong(szLine, 16);
                    if (left <= 0) break;
                    while (left > 0) {
                        remaining(s, deadline);
                        int n = in.read(b, 0, (int) Math.min(b.length, left));
                        // EOF inside a chunk is an error, unlike the length-delimited path below,
                        // where EOF just stops the loop.
                        if (n < 0) throw new IOException("eof");
                        left -= n;
                        out.bytes += n;
                        out.ms = (System.nanoTime() - begin) / 1_000_000L;
                    }
                    // Consumes the CRLF that follows each chunk's data.
                    line(in);
                }
            } else {
                // For Content-Length 1048576 and needBytes 500000, limit is 500000; without
                // Content-Length (-1) the loop reads needBytes or until EOF.
                long limit = h.length >= 0 ? Math.min(h.length, needBytes) : needBytes;
                while (out.bytes < limit) {
                    remaining(s, deadline);
                    int n = in.read(b, 0, (int) Math.min(b.length, limit - out.bytes));
                    if (n < 0) break;
                    out.bytes += n;
                    out.ms = (System.nanoTime() - begin) / 1_000_000L;
                }
            }
            try { s.close(); } catch (Exception ignored) {}
        } catch (SocketTimeoutException e) {
            out.err = "timeout";
        } catch (Throwable t) {
            // Non-I/O failures, such as NumberFormatException from a bad chunk size, are reported
            // by their simple class name.
            out.err = t instanceof IOException ? "io" : t.getClass().getSimpleName();
        } finally {
            close(raw);
        }
        return out;
    }

    /**
     * Fetches /cdn-cgi/trace from host over HTTPS and returns {country, egress ip}, each "" when
     * its line is absent, and both "" on any failure.
     */
    static String[] trace(int socks, String user, String pass, String host, int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        Socket raw = null;
        try {
            // 253 is the longest DNS name; socks() would reject names over 255 bytes anyway.
            if (host == null || host.isEmpty() || host.length() > 253) return new String[]{"", ""};
            raw = socks(socks, user, pass, host, 443, deadline);
            SSLSocket s = tls(raw, host, 443, deadline);
            OutputStream out = s.getOutputStream();
            out.write(("GET /cdn-cgi/trace HTTP/1.1\r\n"
                    + "Host: " + host + "\r\n"
                    + "User-Agent: Blu3\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] b = new byte[2048];
            int total = 0;
            // The raw response, headers included, is buffered up to about 16 KiB. The limit is
            // checked before each read of up to 2048 bytes, so the total can exceed it by less
            // than one buffer.
            while (total < 16 * 1024) {
                remaining(s, deadline);
                int n = in.read(b);
                if (n <= 0) break;
                body.write(b, 0, n);
                total += n;
            }
            String txt = new String(body.toByteArray(), StandardCharsets.UTF_8);
            // Both patterns match whole lines, with an optional trailing CR: loc must be two
            // uppercase letters, and ip must be 3 to 45 hex digits, dots or colons.
            Matcher loc = Pattern.compile("(?m)^loc=([A-Z]{2})\\r?$").matcher(txt);
            Matcher ip = Pattern.compile("(?m)^ip=([0-9a-fA-F.:]{3,45})\\r?$").matcher(txt);
            String cc = loc.find() ? loc.group(1) : "";
            String egress = ip.find() ? ip.group(1) : "";
            try { s.close(); } catch (Exception ignored) {}
            return new String[]{cc, egress};
        } catch (Throwable ignored) {
            return new String[]{"", ""};
        } finally {
            close(raw);
        }
    }

    /**
     * The TCP control connection stays open until the finally block because the UDP association
     * lasts only as long as it does. Returns true if the relayed resolver answers with records or
     * with NXDOMAIN.
     */
    static boolean dns(int socks, String user, String pass, String qname, int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        Socket tcp = new Socket();
        DatagramSocket udp = null;
        try {
            tcp.setTcpNoDelay(true);
            tcp.connect(new InetSocketAddress("127.0.0.1", socks),
                    (int) Math.max(1L, Math.min(4000L, deadline - System.currentTimeMillis())));
            remaining(tcp, deadline);
            hello(tcp, user, pass);
            OutputStream out = tcp.getOutputStream();
            InputStream in = tcp.getInputStream();
            // A UDP ASSOCIATE request that gives an IPv4 client address of all zeros and port 0.
            out.write(new byte[]{5, 3, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            remaining(tcp, deadline);
            int version = in.read();
            int reply = in.read();
            // Skips the reserved byte of the reply.
            in.read();
            int typ = in.read();
            if (version != 5 || reply != 0) return false;
            byte[] rawAddr;
            if (typ == 1) rawAddr = new byte[4];
            else if (typ == 4) rawAddr = new byte[16];
            else if (typ == 3) {
                int nLen = in.read();
                if (nLen < 0) return false;
                rawAddr = new byte[nLen];
            } else return false;
            readFully(in, rawAddr);
            // Big-endian port. A -1 from EOF makes the value negative, so it is rejected here.
            int port = (in.read() << 8) | in.read();
            if (port <= 0) return false;
            InetAddress relay;
            if (typ == 3) relay = InetAddress.getByName(new String(rawAddr, StandardCharsets.US_ASCII));
            else relay = InetAddress.getByAddress(rawAddr);
            // A wildcard bound address cannot be sent to, so loopback is used instead.
            if (relay.isAnyLocalAddress()) relay = InetAddress.getByName("127.0.0.1");
            // The transaction ID comes from the low 16 bits of nanoTime; dnsAnswer matches replies
            // against it.
            byte[] body = dnsQuery(qname, (int) (System.nanoTime() & 0xffffL));
            // SOCKS5 UDP header addressed to 1.1.1.1:53, followed by the DNS query
            byte[] req = new byte[10 + body.length];
            // Bytes 0 to 2 stay zero: the reserved pair and fragment number 0.
            req[3] = 1; req[4] = 1; req[5] = 1; req[6] = 1;
            req[7] = 1; req[8] = 0;
            req[9] = 53;
            System.arraycopy(body, 0, req, 10, body.length);
            udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            byte[] buf = new byte[2048];
            // The query is resent every 2.5 s until the deadline, in case a datagram is lost.
            while (System.currentTimeMillis() < deadline) {
                udp.send(new DatagramPacket(req, req.length, relay, port));
                long waitUntil = Math.min(deadline, System.currentTimeMillis() + 2500L);
                while (System.currentTimeMillis() < waitUntil) {
                    // The timeout is at least 1 ms, because 0 would mean wait forever.
                    udp.setSoTimeout((int) Math.max(1L, waitUntil - System.currentTimeMillis()));
                    DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                    try { udp.receive(pkt); }
                    catch (SocketTimeoutException e) { break; }
                    // -1 marks a stray or malformed datagram, so waiting continues within the
                    // current window.
                    int ans = dnsAnswer(buf, pkt.getLength(), body);
                    if (ans >= 0) return ans == 1;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (udp != null) udp.close();
            close(tcp);
        }
    }

    static byte[] dnsQuery(String name, int id) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id >> 8); out.write(id & 0xff);
        out.write(1); out.write(0); out.write(0);
        out.write(1); out.write(0); out.write(0);
        out.write(0); out.write(0); out.write(0); out.write(0);
        for (String part : name.split("\\.")) {
            byte[] b = part.getBytes(StandardCharsets.US_ASCII);
            if (b.length == 0 || b.length > 63) throw new IOException("name");
            out.write(b.length); out.write(b, 0, b.length);
        }
        out.write(0);
        out.write(0); out.write(1);
        out.write(0); out.write(1);
        return out.toByteArray();
    }

    /**
     * p is a SOCKS5 UDP datagram: the fragment byte must be 0, and the DNS message starts after
     * the relay header. That header is 10 bytes for IPv4, 22 for IPv6, and name length + 7 for a
     * domain (4 fixed + 1 length + name + 2 port). The reply must echo the ID and have the QR bit
     * set.
     */
    static int dnsAnswer(byte[] p, int n, byte[] body) {
        if (n < 10 || p[2] != 0) return -1;
        int offset;
        if (p[3] == 1) offset = 10;
        else if (p[3] == 4) offset = 22;
        else if (p[3] == 3) offset = (p[4] & 0xff) + 7;
        else return -1;
        if (n < offset + 12 || p[offset] != body[0] || p[offset + 1] != body[1]) return -1;
        if ((p[offset + 2] & 0x80) == 0) return -1;
        int rcode = p[offset + 3] & 0x0f;
        int answers = ((p[offset + 6] & 0xff) << 8) | (p[offset + 7] & 0xff);
        // NXDOMAIN counts as a working resolver (1); NOERROR needs at least one answer, and other
        // codes such as SERVFAIL give 0.
        if (rcode == 3) return 1;
        return rcode == 0 && answers > 0 ? 1 : 0;
    }

    /**
     * Offers exactly one method: username/password (2) when user is non-empty, otherwise no auth
     * (0). The proxy must choose that method. Credentials go in a version 1 sub-negotiation, each
     * at most 255 UTF-8 bytes, and status 0 is success.
     */
    private static void hello(Socket s, String user, String pass) throws IOException {
        OutputStream out = s.getOutputStream();
        InputStream in = s.getInputStream();
        boolean auth = user != null && !user.isEmpty();
        out.write(auth ? new byte[]{5, 1, 2} : new byte[]{5, 1, 0});
        out.flush();
        int ver = in.read(), m = in.read();
        if (ver != 5) throw new IOException("socks ver");
        if (auth) {
            if (m != 2) throw new IOException("socks auth refused");
            byte[] u = user.getBytes(StandardCharsets.UTF_8);
            byte[] p = (pass == null ? "" : pass).getBytes(StandardCharsets.UTF_8);
            if (u.length > 255 || p.length > 255) throw new IOException("socks creds");
            byte[] req = new byte[3 + u.length + p.length];
            req[0] = 1;
            req[1] = (byte) u.length;
            System.arraycopy(u, 0, req, 2, u.length);
            req[2 + u.length] = (byte) p.length;
            System.arraycopy(p, 0, req, 3 + u.length, p.length);
            out.write(req);
            out.flush();
            if (in.read() != 1 || in.read() != 0) throw new IOException("socks auth failed");
        } else if (m != 0) {
            throw new IOException("socks method");
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; early EOF throws.
     */
    private static void readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) throw new IOException("eof");
            off += n;
        }
    }

    /**
     * The connect timeout is the time left, clamped to 1..4000 ms, since 0 would mean no timeout.
     * CONNECT sends the host as a domain name (type 3), so the proxy resolves it. For
     * "cp.cloudflare.com" (17 bytes) the request is 24 bytes. On success the caller owns the
     * returned socket; on IOException it is closed before rethrowing.
     */
    static Socket socks(int port, String user, String pass, String host, int targetPort, long deadline)
            throws IOException {
        Socket s = new Socket();
        try {
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress("127.0.0.1", port),
                    (int) Math.max(1L, Math.min(4000L, deadline - System.currentTimeMillis())));
            remaining(s, deadline);
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            hello(s, user, pass);
            byte[] h = host.getBytes(StandardCharsets.US_ASCII);
            if (h.length > 255) throw new IOException("host");
            byte[] req = new byte[7 + h.length];
            req[0] = 5; req[1] = 1; req[2] = 0; req[3] = 3; req[4] = (byte) h.length;
            System.arraycopy(h, 0, req, 5, h.length);
            req[5 + h.length] = (byte) (targetPort >> 8);
            req[6 + h.length] = (byte) (targetPort & 0xff);
            out.write(req);
            out.flush();
            remaining(s, deadline);
            int ver = in.read(), rep = in.read(); in.read();
            int typ = in.read();
            if (ver != 5 || rep != 0) throw new IOException("socks connect rep=" + rep);
            int rawN = typ == 1 ? 4 : typ == 4 ? 16 : typ == 3 ? in.read() : -1;
            if (rawN < 0) throw new IOException("socks atyp");
            // Skips the bound address and port so the stream starts at the tunneled data.
            for (int i = 0; i < rawN + 2; i++) if (in.read() < 0) throw new IOException("eof");
            return s;
        } catch (IOException e) { close(s); throw e; }
    }

    /**
     * autoClose is true, so closing the TLS socket closes the tunnel too. If setting hostname
     * verification fails, the error is ignored and the handshake uses the default parameters.
     */
    private static SSLSocket tls(Socket raw, String host, int port, long deadline) throws IOException {
        SSLSocket s = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(raw, host, port, true);
        try {
            SSLParameters ssl = s.getSSLParameters();
            ssl.setEndpointIdentificationAlgorithm("HTTPS");
            s.setSSLParameters(ssl);
        } catch (Throwable ignored) {}
        remaining(s, deadline);
        s.startHandshake();
        return s;
    }

    /**
     * The status code is the second space-separated token. The running header size is checked
     * after the blank-line test and capped at 32 KiB. Lines with no colon, or starting with one,
     * are skipped. An unparsable Content-Length leaves length unchanged, and a later valid one
     * overrides an earlier one.
     */
    private static Head headers(InputStream in) throws IOException {
        Head h = new Head();
        String status = line(in);
        if (!status.startsWith("HTTP/")) throw new IOException("http");
        String[] sp = status.split(" ");
        h.status = sp.length > 1 ? SingboxLinks.toInt(sp[1], 0) : 0;
        int total = 0;
        while (true) {
            String ln = line(in);
            total += ln.length();
            if (ln.isEmpty()) return h;
            if (total > 32 * 1024) throw new IOException("headers");
            int i = ln.indexOf(':');
            if (i <= 0) continue;
            String key = ln.substring(0, i).trim().toLowerCase(Locale.US);
            String val = ln.substring(i + 1).trim();
            if ("content-length".equals(key)) {
                try {
                    h.length = Long.parseLong(val);
                } catch (Exception ignored) {
                }
            } else if ("transfer-encoding".equals(key)
                    && val.toLowerCase(Locale.US).contains("chunked")) {
                h.chunked = true;
            }
        }
    }

    /**
     * Reads one byte at a time so nothing past the line is consumed, which matters because the
     * body is read from the same stream. Each byte becomes a char directly, and CRs are dropped
     * anywhere in the line. EOF returns a partial line, or throws if nothing was read.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder(64);
        while (true) {
            int c = in.read();
            if (c < 0) {
                if (b.length() == 0) throw new IOException("eof");
                return b.toString();
            }
            if (c == '\n') return b.toString();
            if (c != '\r') b.append((char) c);
            if (b.length() > 8192) throw new IOException("line");
        }
    }

    /**
     * left is positive when set, so the socket never gets timeout 0, which means infinite.
     */
    private static void remaining(Socket s, long deadline) throws IOException {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) throw new SocketTimeoutException("deadline");
        s.setSoTimeout((int) Math.min(Integer.MAX_VALUE, left));
    }

    private static void close(Socket s) {
        try { if (s != null) s.close(); } catch (Throwable ignored) {}
    }

    /**
     * status stays 0 when no status line was parsed. endpointError() is true only for a received
     * non-2xx status.
     */
    static final class Dl {
        int status;
        long bytes, ms;
        String err = "";
        boolean ok(long need) {
            return Blu3Rank.passed(bytes, need);
        }

        boolean endpointError() {
            return status > 0 && (status < 200 || status >= 300);
        }

        /**
         * bytes*8/ms gives kilobits per second: 1,000,000 bytes in 2000 ms gives 4000.
         */
        double kbps() {
            return ms <= 0 ? 0 : bytes * 8.0 / ms;
        }
    }

    private static final class Head {
        int status;
        /**
         * -1 means no usable Content-Length was seen.
         */
        long length = -1;
        boolean chunked;
    }

    static final class Url {
        String host;
        int port = 443;
        String path = "/";
        boolean tls = true;

        static Url parse(String url) throws IOException {
            if (url == null) throw new IOException("url");
            Url out = new Url();
            String rest;
            if (url.startsWith("https://")) rest = url.substring(8);
            else if (url.startsWith("http://")) { rest = url.substring(7); out.tls = false; out.port = 80; }
            else throw new IOException("url");
            int slash = rest.indexOf('/');
            String auth = slash < 0 ? rest : rest.substring(0, slash);
            out.path = slash < 0 ? "/" : rest.substring(slash);
            int colon = auth.lastIndexOf(':');
            if (colon > 0 && auth.indexOf(']') < colon) {
                out.port = SingboxLinks.toPort(auth.substring(colon + 1), out.port);
                auth = auth.substring(0, colon);
            }
            out.host = auth;
            if (out.host.isEmpty()) throw new IOException("url");
            return out;
        }
    }
}
