#!/usr/bin/env python3
# Stand-in for sing-box, the proxy core the app runs as a process ("libsingbox.so" in its native
# library folder, started as `run -c <config> -D <dir> --disable-color`). It reads the config the
# app writes, serves each SOCKS inbound with its users, follows the route rules (inbound, network,
# port, protocol, ip_is_private, domain_suffix, ip_cidr; actions route, reject, hijack-dns, sniff)
# and, for every outbound or endpoint type, connects straight to the destination. It speaks none of
# the proxy protocols: it only resolves an outbound's server and, for the TCP ones, dials it to see
# that it is up. Names are resolved through the hosts file that the parent JVM's
# -Djdk.net.hosts.file setting names, never through the DNS servers of the config; hijacked DNS
# queries are answered from that file too. Only loopback destinations are reached. A config that
# does not parse and a port that is taken end it with sing-box's own error lines.
import ipaddress, json, os, socket, struct, sys, threading

OUT_TYPES = {"direct", "block", "socks", "http", "shadowsocks", "vmess", "trojan", "hysteria",
             "shadowtls", "tuic", "hysteria2", "anytls", "vless", "ssh", "selector", "urltest"}
UDP_TYPES = {"hysteria", "hysteria2", "tuic", "wireguard"}
HOSTS = {}


def fatal(msg):
    print("FATAL[0000] " + msg, flush=True)
    sys.exit(1)


def load_hosts():
    try:
        with open("/proc/%d/cmdline" % os.getppid(), "rb") as f:
            args = f.read().decode("utf-8", "replace").split("\0")
        path = next(a.split("=", 1)[1] for a in args if a.startswith("-Djdk.net.hosts.file="))
        for line in open(path, encoding="utf-8"):
            parts = line.split("#", 1)[0].split()
            for name in parts[1:]:
                HOSTS.setdefault(name.lower(), parts[0])
    except (OSError, StopIteration):
        pass


def resolve(name):
    try:
        return str(ipaddress.ip_address(name))
    except ValueError:
        ip = HOSTS.get(name.lower().rstrip("."))
        if ip is None:
            raise OSError("lookup %s: no such host" % name)
        return ip


def as_list(v):
    return v if isinstance(v, list) else [] if v is None else [v]


class Box:
    def __init__(self, cfg):
        self.outs = {}
        for key in ("outbounds", "endpoints"):
            for i, o in enumerate(cfg.get(key) or []):
                t = o.get("type", "")
                if t not in (OUT_TYPES if key == "outbounds" else {"wireguard"}):
                    raise ValueError("%s[%d]: unknown %s type: %s" % (key, i, key[:-1], t))
                self.outs[o.get("tag", "")] = o
        route = cfg.get("route") or {}
        self.rules = route.get("rules") or []
        first = next(iter(self.outs), "direct")
        self.final = route.get("final") or first
        for i, r in enumerate(self.rules):
            if r.get("action", "route") == "route" and r.get("outbound") not in self.outs:
                raise LookupError("initialize rule[%d]: outbound not found: %s" % (i, r.get("outbound")))

    def match(self, r, inbound, net, host, port):
        ip = None
        try:
            ip = ipaddress.ip_address(host)
        except ValueError:
            pass
        checks = {
            "inbound": lambda v: inbound in as_list(v),
            "network": lambda v: net in as_list(v),
            "port": lambda v: port in as_list(v),
            "protocol": lambda v: "dns" in as_list(v) and net == "udp" and port == 53,
            "ip_is_private": lambda v: ip is not None and (ip.is_private or ip.is_loopback) == v,
            "domain_suffix": lambda v: ip is None and any(
                host.lower() == s or host.lower().endswith("." + s.lstrip(".")) for s in as_list(v)),
            "ip_cidr": lambda v: ip is not None and any(ip in ipaddress.ip_network(c, False) for c in as_list(v)),
        }
        for k, v in r.items():
            if k in ("action", "outbound", "server"):
                continue
            if k not in checks or not checks[k](v):
                return False
        return True

    def route(self, inbound, net, host, port):
        """An outbound object, "dns" for a hijacked query, or None for a rejection."""
        for r in self.rules:
            if not self.match(r, inbound, net, host, port):
                continue
            act = r.get("action", "route")
            if act == "route":
                return self.outs[r["outbound"]]
            if act == "reject":
                return None
            if act == "hijack-dns":
                return "dns"
        return self.outs.get(self.final, {"type": "direct"})

    def dial(self, out, host, port):
        """Checks the outbound's server, then connects straight to a loopback destination."""
        if out.get("type") == "block":
            raise PermissionError("blocked")
        server = out.get("server") or ((out.get("peers") or [{}])[0].get("address"))
        if server:
            sip = resolve(server)
            if out.get("type") not in UDP_TYPES:
                socket.create_connection((sip, int(out.get("server_port") or 443)), 5).close()
        ip = resolve(host)
        if not ipaddress.ip_address(ip).is_loopback:
            raise PermissionError("refused: " + ip)
        return ip


def read(s, n):
    b = b""
    while len(b) < n:
        c = s.recv(n - len(b))
        if not c:
            raise EOFError
        b += c
    return b


def read_addr(s):
    atyp = read(s, 1)[0]
    if atyp == 1:
        host = socket.inet_ntoa(read(s, 4))
    elif atyp == 4:
        host = socket.inet_ntop(socket.AF_INET6, read(s, 16))
    else:
        host = read(s, read(s, 1)[0]).decode("ascii", "replace")
    return host, struct.unpack(">H", read(s, 2))[0]


def pack_addr(host, port):
    try:
        ip = ipaddress.ip_address(host)
        a = bytes([1 if ip.version == 4 else 4]) + ip.packed
    except ValueError:
        a = bytes([3, len(host)]) + host.encode("ascii")
    return a + struct.pack(">H", port)


def unpack_udp(d):
    atyp, o = d[3], 4
    if atyp == 1:
        host, o = socket.inet_ntoa(d[4:8]), 8
    elif atyp == 4:
        host, o = socket.inet_ntop(socket.AF_INET6, d[4:20]), 20
    else:
        host, o = d[5:5 + d[4]].decode("ascii", "replace"), 5 + d[4]
    return host, struct.unpack(">H", d[o:o + 2])[0], d[o + 2:]


def dns_answer(q):
    """Answers an A query from the hosts file: the address, NXDOMAIN for an unknown name."""
    i, labels = 12, []
    while q[i]:
        labels.append(q[i + 1:i + 1 + q[i]].decode("ascii", "replace"))
        i += 1 + q[i]
    qtype = struct.unpack(">H", q[i + 1:i + 3])[0]
    question = q[12:i + 5]
    ip = HOSTS.get(".".join(labels).lower())
    flags = 0x8180 if ip else 0x8183
    ans = b""
    if ip and qtype == 1 and ":" not in ip:
        ans = b"\xc0\x0c" + struct.pack(">HHIH", 1, 1, 60, 4) + socket.inet_aton(ip)
    return q[:2] + struct.pack(">HHHHH", flags, 1, 1 if ans else 0, 0, 0) + question + ans


def pipe(a, b):
    try:
        while True:
            d = a.recv(65536)
            if not d:
                break
            b.sendall(d)
    except OSError:
        pass
    for s in (a, b):
        try:
            s.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass


def udp_assoc(box, tag, c):
    u = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    u.bind(("127.0.0.1", 0))
    out = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    client = []
    c.sendall(b"\x05\x00\x00" + pack_addr("127.0.0.1", u.getsockname()[1]))

    def back():
        try:
            while True:
                d, (h, p) = out.recvfrom(65536)
                if client:
                    u.sendto(b"\x00\x00\x00" + pack_addr(h, p) + d, client[0])
        except OSError:
            pass

    def serve():
        try:
            while True:
                d, src = u.recvfrom(65536)
                client[:] = [src]
                host, port, body = unpack_udp(d)
                ob = box.route(tag, "udp", host, port)
                if ob == "dns":
                    u.sendto(d[:len(d) - len(body)] + dns_answer(body), src)
                elif ob is not None:
                    try:
                        out.sendto(body, (box.dial(ob, host, port), port))
                    except (OSError, PermissionError):
                        pass
        except (OSError, IndexError, struct.error):
            pass

    for f in (back, serve):
        threading.Thread(target=f, daemon=True).start()
    try:
        while c.recv(1024):
            pass
    except OSError:
        pass
    u.close()
    out.close()


def serve_socks(box, tag, users, c):
    try:
        methods = read(c, read(c, 2)[1])
        need = 2 if users else 0
        if need not in methods:
            c.sendall(b"\x05\xff")
            return
        c.sendall(bytes([5, need]))
        if users:
            read(c, 1)
            user = read(c, read(c, 1)[0]).decode("utf-8", "replace")
            pw = read(c, read(c, 1)[0]).decode("utf-8", "replace")
            ok = any(u.get("username") == user and u.get("password") == pw for u in users)
            c.sendall(b"\x01" + (b"\x00" if ok else b"\x01"))
            if not ok:
                return
        _, cmd, _ = read(c, 3)
        host, port = read_addr(c)
        if cmd == 3:
            return udp_assoc(box, tag, c)
        ob = box.route(tag, "tcp", host, port) if cmd == 1 else None
        if ob is None or ob == "dns":
            c.sendall(b"\x05\x02\x00" + pack_addr("0.0.0.0", 0))
            return
        try:
            r = socket.create_connection((box.dial(ob, host, port), port), 5)
        except PermissionError:
            c.sendall(b"\x05\x02\x00" + pack_addr("0.0.0.0", 0))
            return
        except OSError:
            c.sendall(b"\x05\x05\x00" + pack_addr("0.0.0.0", 0))
            return
        r.settimeout(None)
        for x in (r, c):  # as Go's net package does for every TCP connection
            x.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        c.sendall(b"\x05\x00\x00" + pack_addr(*r.getsockname()[:2]))
        threading.Thread(target=pipe, args=(r, c), daemon=True).start()
        pipe(c, r)
        r.close()
    except (OSError, EOFError, IndexError):
        pass
    finally:
        c.close()


def main():
    args = sys.argv[1:]
    if not args or args[0] != "run" or "-c" not in args:
        fatal("usage: run -c <config> [-D <dir>] [--disable-color]")
    path = args[args.index("-c") + 1]
    if "-D" in args:
        os.chdir(args[args.index("-D") + 1])
    try:
        with open(path, encoding="utf-8") as f:
            cfg = json.load(f)
        if not isinstance(cfg, dict):
            raise ValueError("json: cannot unmarshal into Go value of type option._Options")
        box = Box(cfg)
    except LookupError as e:
        fatal("create service: " + str(e).strip("'\""))
    except (OSError, ValueError) as e:
        fatal("decode config at %s: %s" % (path, e))
    load_hosts()
    servers = []
    for i, ib in enumerate(cfg.get("inbounds") or []):
        if ib.get("type") != "socks":
            fatal("decode config at %s: inbounds[%d]: unknown inbound type: %s" % (path, i, ib.get("type")))
        tag, addr, port = ib.get("tag", ""), ib.get("listen", "127.0.0.1"), int(ib.get("listen_port", 0))
        s = socket.socket()
        try:
            s.bind((addr, port))
        except OSError as e:
            fatal("start service: start inbound/socks[%s]: listen tcp %s:%d: bind: %s"
                  % (tag, addr, port, os.strerror(e.errno).lower()))
        s.listen(64)
        servers.append((s, tag, ib.get("users") or []))
    print("INFO[0000] sing-box started", flush=True)

    def accept(s, tag, users):
        while True:
            c, _ = s.accept()
            threading.Thread(target=serve_socks, args=(box, tag, users, c), daemon=True).start()

    for s, tag, users in servers:
        threading.Thread(target=accept, args=(s, tag, users), daemon=True).start()
    threading.Event().wait()


if __name__ == "__main__":
    main()
