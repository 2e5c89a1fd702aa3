#!/usr/bin/env python3
# Stand-in for the agent server (a Hub or a direct node), used for local runs and tests of the app.
# It does the real work on in-memory state seeded from stubs/seed.json; GET /_stub/state shows it.
#   python3 stubs/agent_server.py --role hub|node --port N [--mount /work] [--data stubs/seed.json]
# The first line printed is "listening http://127.0.0.1:PORT<mount>".
import argparse, base64, hashlib, json, math, re, secrets, struct, sys, threading, time, urllib.request, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qsl, unquote, urlsplit

APP = Path(__file__).resolve().parent.parent / "src/main/java/com/mivora/app"


def wire_names(rel, pattern):
    # Some wire names (headers, cookies) carry the product's original name, which is not written
    # here: they are read at start-up from the app's own source files.
    m = re.search(pattern, (APP / rel).read_text(), re.S)
    if not m:
        sys.exit(f"agent_server: wire name not found in {rel}")
    return m.groups()


CLIENT_HEADER = wire_names("net/SourceHttp.kt", r'\.header\("(X-[\w-]+-Client)"')[0]
LOGIN_HEADER = wire_names("net/SourceHttp.kt", r'response\.header\("([^"]+)"\)')[0]
SOURCE_HEADER = wire_names("net/SourceApi.kt", r'mapOf\("([^"]+)" to "phone"\)')[0]
SESSION_COOKIE = dict(zip(("hub", "node"), wire_names("auth/NativeLogin.kt", r'ServerKind\.HUB -> "([^"]+)"\s*else -> "([^"]+)"')))
TOKEN_COOKIE = dict(zip(("hub", "node"), wire_names("listen/MediaAuth.kt", r'ServerKind\.HUB\) \{\s*"([^"]+)"\s*\} else \{\s*"([^"]+)"')))

LOCK = threading.RLock()
OPENER = urllib.request.build_opener(urllib.request.ProxyHandler({}))
LAST_COOKIE = {"requests": 0, "received": False, "cookie": None}
DEFAULTS = dict(name=None, project_name=None, archived=False, pinned=False, pin_order=None, active_run=False,
                interaction_required=False, pending_interaction_count=0, attention_seq=0, seen_through_seq=0, outcome=None)
ENTRY = ("id", "number", "name", "short_title", "long_title", "project_name", "archived", "pinned", "pin_order",
         "active_run", "interaction_required", "pending_interaction_count", "last_message_at", "message_count",
         "attention_seq", "seen_through_seq")


class Err(Exception):
    pass  # Err(status, message[, headers])


def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def etag(data):
    return '"%s"' % hashlib.sha256(data).hexdigest()[:24]


def now():
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())


def wav(seconds, hz, rate=8000):
    pcm = struct.pack(f"<{seconds * rate}h", *(int(8000 * math.sin(2 * math.pi * hz * i / rate)) for i in range(seconds * rate)))
    fmt = struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
    return b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + fmt + b"data" + struct.pack("<I", len(pcm)) + pcm


def png(rgb, size=16):
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def seed_store(store, clock):
    ss, fill = store["sessions"], store.pop("filler", None)
    if fill:
        top, prefix = max(s["number"] for s in ss), store["store_instance_id"].removeprefix("store-")
        ss += [{"id": f"{prefix}-{top + i}", "number": top + i, "title": f"{fill['title']} {i}"} for i in range(1, fill["count"] + 1)]
    for i, s in enumerate(ss):
        title = s.pop("title")
        s.update({**DEFAULTS, **s}, long_title=title, short_title=" ".join(title.split()[:3]))
        s.setdefault("last_message_at", clock - i * 3_600_000)
        s.setdefault("message_count", 4 + 3 * i)


def unseen(s):
    return s["attention_seq"] > s["seen_through_seq"]


def title(s):
    return s["long_title"] or s["short_title"] or s["id"]


def ordered(store):
    live = [s for s in store["sessions"] if not s["archived"]]
    return sorted(live, key=lambda s: (not s["pinned"], s["pin_order"] or 0, -s["last_message_at"]))


def entry(store, s):
    return {k: s[k] for k in ENTRY} | {"attention_unseen": unseen(s), "attention_store_instance_id": store["store_instance_id"]}


def find(store, sid):
    s = next((s for s in store["sessions"] if s["id"] == sid), None)
    if s is None:
        raise Err(404, f"no session {sid}")
    return s


def limit(q, default, top):
    try:
        return max(1, min(int(q.get("limit", default)), top))
    except ValueError:
        raise Err(400, "bad limit")


def store_route(h, method, sub, q, b, store):
    """The direct node's session API; the Hub serves the same under /node/{id}/v1/..."""
    if method == "GET" and sub == "/v1/sessions/status":
        return {"sessions": [entry(store, s) for s in ordered(store)]}
    if method == "GET" and sub == "/v1/attention":
        kind, n = q.get("kind"), limit(q, 250, 500)
        if kind not in ("input_required", "unseen"):
            raise Err(400, "kind must be input_required or unseen")
        hits = [s for s in ordered(store) if (s["interaction_required"] if kind == "input_required" else unseen(s))]
        items = [{"session_id": s["id"], "session_number": s["number"], "kind": kind, "attention_seq": s["attention_seq"],
                  "seen_through_seq": s["seen_through_seq"], "short_title": s["short_title"], "long_title": s["long_title"],
                  "outcome": s["outcome"], "lifecycle_state": "running" if s["active_run"] else "idle",
                  "interaction_required": s["interaction_required"], "pending_interaction_count": s["pending_interaction_count"]}
                 for s in hits[:n]]
        return {"store_instance_id": store["store_instance_id"], "has_more": len(hits) > n, "items": items}
    if method == "GET" and sub == "/v1/sessions":
        n, cursor = limit(q, 30, 100), q.get("cursor", "")
        if cursor and not re.fullmatch(r"c\d+", cursor):
            raise Err(400, "bad cursor")
        start, ss = int(cursor[1:] or 0), ordered(store)
        nxt = f"c{start + n}" if start + n < len(ss) else None
        return {"sessions": [entry(store, s) for s in ss[start:start + n]], "next_cursor": nxt}
    if method == "GET" and sub == "/v1/sessions/search":
        text, n = q.get("q", "").strip().lower(), limit(q, 50, 50)
        hits = [s for s in ordered(store) if text and any(text in (t or "").lower() for t in (s["name"], s["short_title"], s["long_title"]))]
        return {"sessions": [entry(store, s) | {"snippet": title(s)} for s in hits[:n]]}
    if method == "PATCH" and sub == "/v1/sessions/pinned-order":
        pinned = {s["id"]: s for s in store["sessions"] if s["pinned"]}
        ids = b.get("session_ids") or []
        if not isinstance(ids, list) or any(i not in pinned for i in ids):
            raise Err(400, "session_ids must name pinned sessions")
        rest = sorted((s for i, s in pinned.items() if i not in ids), key=lambda s: s["pin_order"] or 0)
        for order, s in enumerate([pinned[i] for i in ids] + rest, 1):
            s["pin_order"] = order
        return {"pinned": [{"id": s["id"], "pin_order": s["pin_order"]} for s in ordered(store) if s["pinned"]]}
    m = re.fullmatch(r"/v1/sessions/([^/]+)(/attention/seen)?", sub)
    if m and method == ("POST" if m[2] else "PATCH"):
        s = find(store, unquote(m[1]))
        if m[2]:
            if b.get("store_instance_id") != store["store_instance_id"]:
                raise Err(409, "store instance changed")
            s["seen_through_seq"] = max(s["seen_through_seq"], min(int(b.get("through_seq") or 0), s["attention_seq"]))
            ST["seen_log"].append({"session_id": s["id"], "through_seq": b.get("through_seq"), "source": h.headers.get(SOURCE_HEADER)})
            return {"ok": True, "seen_through_seq": s["seen_through_seq"]}
        if b.get("name") is not None:
            if not str(b["name"]).strip():
                raise Err(400, "name must not be blank")
            s["name"] = s["long_title"] = s["short_title"] = str(b["name"]).strip()
        if b.get("archived") is not None:
            s["archived"] = bool(b["archived"])
        if b.get("pinned") is not None:
            if b["pinned"] and not s["pinned"]:
                s["pin_order"] = max((x["pin_order"] or 0 for x in store["sessions"] if x["pinned"]), default=0) + 1
            s["pinned"] = bool(b["pinned"])
            s["pin_order"] = s["pin_order"] if s["pinned"] else None
        return entry(store, s)
    raise Err(404, "not found")


def node_of(nid):
    n = next((n for n in ST["nodes"] if n["id"] == nid), None)
    if n is None:
        raise Err(404, f"no node {nid}")
    return n


def hub_node(n):
    live, base = ordered(n), f"{M}/node/{n['id']}"
    live.sort(key=lambda s: -s["last_message_at"])
    summary = lambda s: entry(n, s) | {"resume_path": f"{base}/chat/{s['number']}"}
    sessions = {"active_count": sum(s["active_run"] for s in live),
                "input_required_count": sum(s["interaction_required"] for s in live),
                "unseen_count": sum(unseen(s) for s in live),
                "active": [summary(s) for s in live if s["active_run"]],
                "recent": [summary(s) for s in live if not s["active_run"]][:10]}
    return {k: n[k] for k in ("id", "name", "url", "has_token", "status")} | {
        "proxy_path": base + "/", "new_session_path": base + "/", "sessions": sessions, "diagnostics": n.get("diagnostics", [])}


def check_node(b):
    """Tries `<url>/healthz` with a short timeout, as the Hub's Test does."""
    url, token = str(b.get("url") or "").strip().rstrip("/"), b.get("token")
    if not re.match(r"https?://[^/]", url):
        return {"reachable": False, "state": "invalid", "latency_ms": 0, "error": "the URL must start with http:// or https://"}
    headers = {"Accept": "application/json"} | ({"Authorization": f"Bearer {token}"} if token else {})
    start = time.monotonic()
    try:
        with OPENER.open(urllib.request.Request(url + "/healthz", headers=headers), timeout=3) as r:
            health = json.loads(r.read())
        if health.get("status") != "ok":
            raise ValueError("the health check did not answer ok")
        return {"reachable": True, "state": "ok", "latency_ms": round((time.monotonic() - start) * 1000),
                "version": health.get("version"), "agent": health.get("agent")}
    except Exception as e:
        return {"reachable": False, "state": "unreachable", "latency_ms": 0, "error": str(e)}


def hub_route(h, method, rel, q, b, sess, probe):
    nodes = ST["nodes"]
    m = re.fullmatch(r"/node/([^/]+)(/v1/.+)", rel)
    if m:
        n = node_of(m[1])
        if not n["status"]["reachable"]:
            raise Err(502, f"node {n['name']} is unreachable")
        return store_route(h, method, m[2], q, b, n)
    route = (method, rel)
    if route == ("GET", "/api/nodes"):
        return {"nodes": [hub_node(n) for n in nodes]}
    if route == ("GET", "/api/attention"):
        pairs = [(n, s) for n in nodes for s in ordered(n)]
        common = lambda n, s: {"node_id": n["id"], "node_name": n["name"], "session_id": s["id"], "session_number": s["number"],
                               "title": title(s), "resume_path": f"{M}/node/{n['id']}/chat/{s['number']}"}
        needs = [common(n, s) | {"pending_interaction_count": s["pending_interaction_count"]} for n, s in pairs if s["interaction_required"]]
        inbox = [common(n, s) | {"store_instance_id": n["store_instance_id"], "outcome": s["outcome"] or "", "attention_seq": s["attention_seq"]}
                 for n, s in pairs if unseen(s)]
        n = limit(q, 500, 500)
        return {"total_running": sum(s["active_run"] for _, s in pairs), "total_input_required": len(needs),
                "total_unseen": len(inbox), "has_more": len(needs) + len(inbox) > n,
                "nodes": [{"node_id": x["id"], "node_name": x["name"]} for x in nodes], "input_required": needs[:n], "inbox": inbox[:n]}
    if route == ("POST", "/api/attention/seen"):
        n = next((n for n in nodes if n["store_instance_id"] == b.get("store_instance_id")), None)
        if n is None:
            raise Err(404, "unknown store instance")
        s = find(n, b.get("session_id"))
        was = unseen(s)
        s["seen_through_seq"] = max(s["seen_through_seq"], min(int(b.get("attention_seq") or 0), s["attention_seq"]))
        ST["seen_log"].append({"session_id": s["id"], "through_seq": b.get("attention_seq"), "source": h.headers.get(SOURCE_HEADER)})
        return {"cleared": int(was and not unseen(s))}
    if route == ("POST", "/api/attention/clear"):
        cleared = failed = 0
        for n in nodes:
            for s in filter(unseen, ordered(n)):
                if n["status"]["reachable"]:
                    s["seen_through_seq"], cleared = s["attention_seq"], cleared + 1
                else:
                    failed += 1
        return {"cleared": cleared, "failed": failed}
    if route == ("POST", "/api/nodes/test"):
        return {"status": probe}
    if route == ("POST", "/api/nodes"):
        name, url = str(b.get("name") or "").strip(), str(b.get("url") or "").strip()
        if not name or not url:
            raise Err(400, "name and url are required")
        nid = base = re.sub(r"[^a-z0-9]+", "-", name.lower()).strip("-") or "node"
        while any(n["id"] == nid for n in nodes):
            nid = f"{base}-{len(nodes) + 1}" if nid == base else nid + "x"
        nodes.append({"id": nid, "name": name, "url": url, "has_token": bool(b.get("token")), "status": probe,
                      "store_instance_id": f"store-{nid}", "sessions": []})
        return {"id": nid, "warning": None if probe["reachable"] else f"The node was added but is not reachable: {probe['error']}"}
    m = re.fullmatch(r"/api/nodes/([^/]+)", rel)
    if m and method == "DELETE":
        nodes.remove(node_of(unquote(m[1])))
        return {"removed": unquote(m[1])}
    if route == ("PATCH", "/api/nodes/order"):
        ids, known = b.get("node_ids") or [], {n["id"]: n for n in nodes}
        if not isinstance(ids, list) or any(i not in known for i in ids):
            raise Err(400, "node_ids must name known nodes")
        nodes[:] = [known[i] for i in dict.fromkeys(ids)] + [n for n in nodes if n["id"] not in ids]
        return {"node_ids": [n["id"] for n in nodes]}
    if route == ("GET", "/api/auth/session"):
        info = {k: sess.get(k, "") for k in ("session_id", "created_at", "last_seen_at", "user_agent", "peer")}
        return {"administrator": ST["administrator"], "active_sessions": len(ST["auth_sessions"]), "session": info,
                "recently_authenticated": time.time() - sess.get("authenticated_at", 0) < 300}
    if route == ("GET", "/api/auth/credentials"):
        return {"credentials": ST["credentials"]}
    if route == ("POST", "/api/auth/logout"):
        ST["auth_sessions"].remove(sess)
        return {"ok": True}
    if route == ("POST", "/api/auth/sessions/revoke-others"):
        revoked = len(ST["auth_sessions"]) - 1
        ST["auth_sessions"][:] = [sess]
        return {"revoked": revoked}
    if route == ("GET", "/api/delegations"):
        return {"delegations": ST["delegations"]}
    raise Err(404, "not found")


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, status, obj=None, headers=None, ctype="application/json"):
        body = obj if isinstance(obj, bytes) else b"" if obj is None else json.dumps(obj).encode()
        self.send_response(status)
        for k, v in {"Content-Type": ctype, "Content-Length": str(len(body)), **(headers or {})}.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def blob(self, data, ctype):
        """Whole file, or the requested range; If-Range with another validator gets the whole file."""
        size, tag = len(data), etag(data)
        headers, start, end, status = {"ETag": tag, "Accept-Ranges": "bytes"}, 0, size - 1, 200
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if m and (m[1] or m[2]) and self.headers.get("If-Range", tag) == tag:
            start, end = (int(m[1]), min(int(m[2] or size - 1), size - 1)) if m[1] else (max(0, size - int(m[2])), size - 1)
            if start >= size or start > end:
                raise Err(416, "range not satisfiable", {"Content-Range": f"bytes */{size}", **headers})
            status, headers["Content-Range"] = 206, f"bytes {start}-{end}/{size}"
        self.send(status, data[start:end + 1], headers, ctype)

    def cookies(self):
        return dict(p.strip().split("=", 1) for p in self.headers.get("Cookie", "").split(";") if "=" in p)

    def session(self):
        auth, cookie = self.headers.get("Authorization", ""), self.cookies().get(SESSION_COOKIE[ROLE])
        for s in ST["auth_sessions"]:
            if (s["via"] == "token" and auth == f"Bearer {ST['token']}") or (s["via"] == "cookie" and cookie and cookie == s["cookie"]):
                s.update(last_seen_at=now(), peer=self.client_address[0])
                return s

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            b = json.loads(raw or b"{}")
        except ValueError:
            raise Err(400, "the body is not JSON")
        if not isinstance(b, dict):
            raise Err(400, "the body must be a JSON object")
        return b

    def serve(self, method):
        try:
            self.route(method)
        except Err as e:
            self.send(e.args[0], {"error": e.args[1]}, e.args[2] if len(e.args) > 2 else None)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def route(self, method):
        url = urlsplit(self.path)
        path, q, origin = url.path, dict(parse_qsl(url.query)), f"http://{self.headers.get('Host', '')}"
        if path == "/_stub/state":
            with LOCK:
                return self.send(200, ST)
        if path == "/_stub/last-cookie":
            return self.send(200, LAST_COOKIE)
        if path == "/echo-cookie":  # outside the mount: records whether a cookie came along
            LAST_COOKIE.update(requests=LAST_COOKIE["requests"] + 1, received="Cookie" in self.headers, cookie=self.headers.get("Cookie"))
            return self.blob(next(iter(MEDIA.values())), "audio/wav")
        if path in ("/redirect-out", f"{M}/redirect-out") and q.get("to"):
            return self.send(302, None, {"Location": q["to"]})
        if not path.startswith(M + "/"):
            raise Err(404, "not found")
        rel, writes = path[len(M):], method in ("POST", "PATCH", "DELETE")
        if writes and self.headers.get("Origin") != origin:
            raise Err(403, "the Origin header does not match this server")
        if rel == "/healthz":
            return self.send(200, {"status": "ok", "role": ROLE, "version": ST["version"]} | ({"agent": ST["node"]["agent"]} if ROLE == "node" else {}))
        m = re.fullmatch(r"/auth/native/([A-Za-z0-9_-]+)", rel)
        if m and method == "GET":  # plays the browser's part once the passkey has been checked
            code = b64(secrets.token_bytes(32))
            with LOCK:
                ST["codes"][code] = {"challenge": m[1], "expires": time.time() + 300}
            return self.send(302, None, {"Location": f"mivora-auth://callback?state={m[1]}&code={code}"})
        if rel == "/api/auth/native/redeem" and method == "POST":
            return self.redeem(self.body())
        m = re.fullmatch(r"/(media|artwork)/([^/]+)", rel)
        if m and method in ("GET", "HEAD"):
            data = (MEDIA if m[1] == "media" else ART).get(unquote(m[2]))
            if data is None:
                raise Err(404, "no such file")
            if m[1] == "media" and self.cookies().get(TOKEN_COOKIE[ROLE]) != ST["token"]:
                raise Err(401, "the media token cookie is missing or wrong")
            return self.blob(data, "audio/wav" if m[1] == "media" else "image/png")
        b = self.body() if writes else {}
        with LOCK:
            sess = self.session()
        if sess is None:
            raise Err(401, "authentication required", {LOGIN_HEADER: f"{origin}{M}/auth/native/"})
        probe = check_node(b) if ROLE == "hub" and method == "POST" and rel in ("/api/nodes", "/api/nodes/test") else None
        with LOCK:
            ST["last_client"] = self.headers.get(CLIENT_HEADER)
            out = hub_route(self, method, rel, q, b, sess, probe) if ROLE == "hub" else store_route(self, method, rel, q, b, ST["node"])
            self.send(200, out)

    def redeem(self, b):
        verifier = str(b.get("code_verifier") or "")
        with LOCK:
            code = ST["codes"].pop(str(b.get("code")), None)
            if not code or code["expires"] < time.time() or b64(hashlib.sha256(verifier.encode()).digest()) != code["challenge"]:
                raise Err(400, "invalid or expired sign-in code")
            value = b64(secrets.token_bytes(32))
            ST["auth_sessions"].append({"session_id": "hs-" + secrets.token_hex(4), "via": "cookie", "cookie": value,
                                        "peer": self.client_address[0], "user_agent": self.headers.get("User-Agent", ""),
                                        "created_at": now(), "last_seen_at": now(), "authenticated_at": time.time()})
        self.send(200, {"ok": True}, {"Set-Cookie": f"{SESSION_COOKIE[ROLE]}={value}; Path={M}/; HttpOnly"})


for _method in ("GET", "HEAD", "POST", "PATCH", "DELETE"):
    setattr(Handler, f"do_{_method}", lambda self, m=_method: self.serve(m))


def main():
    global ROLE, M, ST, MEDIA, ART
    p = argparse.ArgumentParser(description="Stand-in agent server (Hub or direct node)")
    p.add_argument("--role", choices=("hub", "node"), required=True)
    p.add_argument("--port", type=int, default=0)
    p.add_argument("--mount", default="")
    p.add_argument("--data", default=str(Path(__file__).with_name("seed.json")))
    a = p.parse_args()
    ROLE, M = a.role, "/" + a.mount.strip("/") if a.mount.strip("/") else ""
    ST = json.loads(Path(a.data).read_text())
    for store in ST["nodes"] + [ST["node"]]:
        seed_store(store, ST["clock"])
    MEDIA = {f["name"]: wav(f["seconds"], f["hz"]) for f in ST.pop("media")}
    ART = {f["name"]: png(f["rgb"]) for f in ST.pop("artwork")}
    ST.update(role=ROLE, mount=M, codes={}, seen_log=[], last_client=None,
              files={f"{M}/{kind}/{k}": {"size": len(v), "etag": etag(v)}
                     for kind, group in (("media", MEDIA), ("artwork", ART)) for k, v in group.items()})
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    server.daemon_threads = True
    print(f"listening http://127.0.0.1:{server.server_address[1]}{M}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
