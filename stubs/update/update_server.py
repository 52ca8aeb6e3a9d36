#!/usr/bin/env python3
"""Stand-in for WeDeck's update server (UpdateManager: GET /api/v1/check, then the package download).

Serves ONE package file: --file PATH (an .apk, or any file: with --targz it is packed at start into
a .tar.gz holding it as wedeck-mobile-VERSION.apk). /api/v1/check answers hasUpdate when --version
is newer than the client's ?version=, with the size and SHA-256 computed from the served file.
Run: python3 stubs/update/update_server.py --file some.apk --version 9.9.9 [--targz] [--port 8462]
Point the app at it: -Dwedeck.update.server=http://127.0.0.1:8462 (or pref server_url in wedeck_update).
"""
import argparse, hashlib, io, os, sys, tarfile
from http.server import ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
from jsonhttp import JsonHandler


def vkey(v):
    return [int(p) if p.isdigit() else 0 for p in v.split(".")]


class Handler(JsonHandler):
    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        if u.path == "/api/v1/check":
            if q.get("product") != A.product or q.get("platform", "android") != "android":
                return self.reply(200, {"hasUpdate": False})
            has = vkey(A.version) > vkey(q.get("version", "0"))
            ans = {"hasUpdate": has}
            if has:
                ans.update(latestVersion=A.version, releaseNotes=A.notes, mandatory=A.mandatory,
                           fullPackageUrl="http://127.0.0.1:%d/download/%s" % (SRV.server_port, NAME),
                           fullPackageSize=len(DATA), fullPackageSha256=hashlib.sha256(DATA).hexdigest())
            return self.reply(200, ans)
        if u.path == "/download/" + NAME:
            self.send_response(200)
            self.send_header("Content-Type", "application/octet-stream")
            self.send_header("Content-Length", str(len(DATA)))
            self.end_headers()
            return self.wfile.write(DATA)
        self.reply(404, {"message": "not found"})

    def log_message(self, fmt, *args):
        sys.stderr.write("update-stub: %s\n" % (fmt % args))


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--file", required=True)
    ap.add_argument("--version", default="9.9.9")
    ap.add_argument("--notes", default="")
    ap.add_argument("--product", default="wedeck-mobile")
    ap.add_argument("--mandatory", action="store_true")
    ap.add_argument("--targz", action="store_true")
    ap.add_argument("--port", type=int, default=8462)
    A = ap.parse_args()
    DATA = open(A.file, "rb").read()
    NAME = os.path.basename(A.file)
    if A.targz:
        buf = io.BytesIO()
        with tarfile.open(fileobj=buf, mode="w:gz", format=tarfile.USTAR_FORMAT) as tar:
            info = tarfile.TarInfo("wedeck-mobile-%s.apk" % A.version)
            info.size = len(DATA)
            tar.addfile(info, io.BytesIO(DATA))
        DATA, NAME = buf.getvalue(), "wedeck-mobile-%s.tar.gz" % A.version
    A.notes = A.notes or "WeDeck %s (%s, %d bytes)" % (A.version, NAME, len(DATA))
    SRV = ThreadingHTTPServer(("127.0.0.1", A.port), Handler)
    print("update stand-in on http://127.0.0.1:%d serving %s sha256=%s" % (
        SRV.server_port, NAME, hashlib.sha256(DATA).hexdigest()), flush=True)
    SRV.serve_forever()
