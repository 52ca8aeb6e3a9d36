#!/usr/bin/env python3
"""Stand-in for WeDeck's licence server (LicenseManager: activate, verify, trial status).

It holds no keys and no signing key, so it ALWAYS refuses, in the shape LicenseManager reads:
HTTP 200 with {"code": N, "message": "..."} and no data/signature. code 1 = key format wrong,
2 = key unknown (every well-formed key), for trial status 2 = no signed trial record.
Run: python3 stubs/license/license_server.py [--port 8461]   (binds 127.0.0.1; port 0 = any free port)
Point the app at it: -Dwedeck.license.server=http://127.0.0.1:8461 (or pref server_url in wedeck_license).
"""
import argparse, json, os, re, sys
from http.server import ThreadingHTTPServer
sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
from jsonhttp import JsonHandler

KEY_RE = re.compile(r"^WDECK-[A-Z0-9]+(-[A-Z0-9]+)*$")


def refuse(path, req):
    key = str(req.get("license_key", "")).strip()
    if not req.get("machine_id"):
        return 1, "machine_id missing"
    if path.endswith("/trial/status"):
        return 2, "no trial record for machine %s" % req["machine_id"]
    if not KEY_RE.match(key):
        return 1, "malformed license key"
    return 2, "license key not found"  # no key is ever issued here


class Handler(JsonHandler):
    def do_POST(self):
        if self.path not in ("/api/v1/wedeck/license/activate", "/api/v1/wedeck/license/verify",
                             "/api/v1/wedeck/trial/status"):
            return self.reply(404, {"code": 404, "message": "not found"})
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            return self.reply(400, {"code": 1, "message": "body is not JSON"})
        code, msg = refuse(self.path, req)
        self.reply(200, {"code": code, "message": msg})

    def log_message(self, fmt, *args):
        sys.stderr.write("license-stub: %s\n" % (fmt % args))


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8461)
    srv = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    print("license stand-in on http://127.0.0.1:%d" % srv.server_port, flush=True)
    srv.serve_forever()
