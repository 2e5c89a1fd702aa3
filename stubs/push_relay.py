#!/usr/bin/env python3
# Stand-in for a Web Push relay, used for local runs and tests of the app's notifications.
# Registrations and messages live in memory; GET /_stub/state shows them.
#   python3 stubs/push_relay.py --port N      (first line printed: "listening http://127.0.0.1:PORT")
import argparse, base64, json, re, secrets, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

REGS = {}  # device token -> {device_secret, environment, application_server_key, active, queued: [ids], acked: [ids]}
BODIES = {}  # message id -> the aes128gcm record, byte for byte
COND = threading.Condition()
PING_SECONDS = 15


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, status, obj=None, headers=None):
        body = b"" if obj is None else json.dumps(obj).encode()
        self.send_response(status)
        for k, v in {"Content-Type": "application/json", "Content-Length": str(len(body)), **(headers or {})}.items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def registration(self, token, auth=True):
        """The registration, or an error status: unknown 404, wrong Device secret 401, retired 410."""
        r = REGS.get(token)
        if r is None:
            return 404
        if auth and self.headers.get("Authorization") != f"Device {r['device_secret']}":
            return 401
        return r if r["active"] else 410

    def do_POST(self):
        data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path == "/v1/register":
            try:
                b = json.loads(data)
            except ValueError:
                return self.send(400, {"error": "the body is not JSON"})
            token = str(b.get("device_token", ""))
            if not re.fullmatch(r"[0-9a-f]{64}", token) or not b.get("application_server_key"):
                return self.send(400, {"error": "device_token (64 hex) and application_server_key are required"})
            with COND:
                r = REGS.setdefault(token, {"queued": [], "acked": []})
                r.update(device_secret=secrets.token_urlsafe(24), environment=b.get("environment"),
                         application_server_key=b["application_server_key"], active=True)
            base = f"http://{self.headers.get('Host')}"
            return self.send(200, {"endpoint": f"{base}/v1/push/{token}", "device_secret": r["device_secret"], "stream": f"{base}/v1/stream/{token}"})
        m = re.fullmatch(r"/v1/push/([0-9a-f]+)", self.path)
        if m:  # RFC 8030 ingress: the body is queued as it came
            with COND:
                r = self.registration(m[1], auth=False)
                if isinstance(r, int):
                    return self.send(r, {"error": "no active subscription"})
                if not data:
                    return self.send(400, {"error": "empty push message"})
                mid = secrets.token_hex(8)
                BODIES[mid] = data
                r["queued"].append(mid)
                COND.notify_all()
            return self.send(201, None, {"Location": f"/v1/message/{mid}"})
        m = re.fullmatch(r"/v1/ack/([0-9a-f]+)", self.path)
        if m:
            with COND:
                token = next((t for t, r in REGS.items() if m[1] in r["queued"]), None)
                r = self.registration(token) if token else 404
                if isinstance(r, int):
                    return self.send(r, {"error": "unknown message"})
                r["queued"].remove(m[1])
                r["acked"].append(m[1])
                BODIES.pop(m[1], None)
            return self.send(200, {"ok": True})
        self.send(404, {"error": "not found"})

    def do_DELETE(self):
        m = re.fullmatch(r"/v1/register/([0-9a-f]+)", self.path)
        with COND:
            r = self.registration(m[1]) if m else 404
            if isinstance(r, int):
                return self.send(r, {"error": "no active registration"})
            r["active"] = False
            COND.notify_all()
        self.send(200, {"ok": True})

    def do_GET(self):
        if self.path == "/_stub/state":
            with COND:
                return self.send(200, {"registrations": REGS})
        m = re.fullmatch(r"/v1/stream/([0-9a-f]+)", self.path)
        with COND:
            r = self.registration(m[1]) if m else 404
        if isinstance(r, int):
            return self.send(r, {"error": "no stream for this device"})
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        sent = set()  # sent on this connection; unacked ones are sent again on the next
        pending = lambda: [i for i in r["queued"] if i not in sent] if r["active"] else None
        try:
            self.wfile.write(b": ping\n\n")
            while True:
                with COND:
                    if pending() == []:
                        COND.wait(PING_SECONDS)
                    ids = pending()
                    events = [(i, base64.urlsafe_b64encode(BODIES[i]).rstrip(b"=").decode()) for i in ids or []]
                if ids is None:
                    return  # retired: the stream ends
                self.wfile.write(b"".join(f'id: {i}\ndata: {json.dumps({"id": i, "body": body})}\n\n'.encode() for i, body in events) or b": ping\n\n")
                sent.update(ids)
        except (BrokenPipeError, ConnectionResetError):
            pass


def main():
    p = argparse.ArgumentParser(description="Stand-in Web Push relay")
    p.add_argument("--port", type=int, default=0)
    server = ThreadingHTTPServer(("127.0.0.1", p.parse_args().port), Handler)
    server.daemon_threads = True
    print(f"listening http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
