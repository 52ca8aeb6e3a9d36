#!/usr/bin/env python3
"""Stand-in for the ADS-B state-vector API and its OAuth2 token server that
traffic/AdsbProvider talks to:
  POST <token path>     grant_type=client_credentials&client_id=..&client_secret=..
                        -> {"access_token", "expires_in", "token_type"}; wrong client -> 401
  GET  /api/states/all?lamin=&lamax=&lomin=&lomax=
                        -> {"time", "states": [[icao24, callsign, country, time_position,
                           last_contact, lon, lat, baro_alt m, on_ground, velocity m/s,
                           true_track, vertical_rate m/s, sensors, geo_alt, squawk, spi, source]]}
                        only the aircraft inside the box; anonymous allowed, a bad or expired
                        Bearer token -> 401.
Aircraft fly loops around Beijing (ZBAA 40.07,116.59), positions computed from the clock, so
they move between polls. Written from AdsbProvider's requests and parser.

    python3 stubs/adsb/adsb_stub.py PORT [TOKEN_PORT] [--client-id ID --client-secret S --expires-in N]
    app: settings adsb_url / adsb_token_url in prefs wedeck_nav, e.g. LaunchApp's
         -Dlaunch.prefs="wedeck_nav:adsb_url=http://127.0.0.1:PORT;wedeck_nav:adsb_token_url=http://127.0.0.1:TOKEN_PORT/auth/realms/opensky-network/protocol/openid-connect/token"
"""
import argparse, os, secrets, sys, threading, time
from http.server import ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
from flightloop import fly
from jsonhttp import JsonHandler

TOKEN_PATH = "/auth/realms/opensky-network/protocol/openid-connect/token"
# icao24, callsign, squawk, speed kt (0 = parked), loop of (lat, lon, baro alt m)
AIRCRAFT = [
    ("780a3b", "CCA1831", "4721", 260, [(40.07, 116.59, 300), (40.25, 116.75, 3000), (40.45, 116.95, 7000), (40.25, 116.75, 3000)]),
    ("7806f1", "CHH7172", "2310", 240, [(39.75, 116.35, 2500), (39.95, 116.50, 1200), (40.07, 116.59, 300), (39.95, 116.50, 1200)]),
    ("780e52", "CSN6901", "6033", 460, [(40.60, 116.00, 10400), (40.60, 117.30, 10400), (39.50, 117.30, 10400), (39.50, 116.00, 10400)]),
    ("7809c4", "CXA8101", "1602", 430, [(39.20, 115.80, 9800), (41.00, 117.60, 9800)]),
    ("78044e", "CCA1102", None, 0, [(40.0745, 116.5960, None)]),
]
START = time.time()
TOKENS = {}  # token -> expiry time
LOCK = threading.Lock()


def states(q):
    now = time.time()
    box = [float(q[k][0]) if k in q else None for k in ("lamin", "lamax", "lomin", "lomax")]
    out = []
    for i, (icao, cs, sq, kt, loop) in enumerate(AIRCRAFT):
        lat, lon, alt, trk, vr = fly(loop, kt, now - START + i * 300)
        if (box[0] is not None and lat < box[0]) or (box[1] is not None and lat > box[1]) or \
           (box[2] is not None and lon < box[2]) or (box[3] is not None and lon > box[3]):
            continue
        geo = None if alt is None else round(alt + 30, 1)
        out.append([icao, cs.ljust(8), "China", int(now), int(now), round(lon, 5), round(lat, 5),
                    None if alt is None else round(alt, 1), kt == 0, round(kt * 0.514444, 2), trk and round(trk, 1),
                    vr and round(vr, 2), None, geo, sq, False, 0])
    return {"time": int(now), "states": out}


class Handler(JsonHandler):
    def do_POST(self):
        if urlsplit(self.path).path != TOKEN_PATH:
            return self.reply(404, {"error": "not_found"})
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        get = lambda k: form.get(k, [""])[0]
        if get("grant_type") != "client_credentials":
            return self.reply(400, {"error": "unsupported_grant_type"})
        if (get("client_id"), get("client_secret")) != (ARGS.client_id, ARGS.client_secret):
            return self.reply(401, {"error": "invalid_client"})
        token = secrets.token_hex(16)
        with LOCK:
            TOKENS[token] = time.time() + ARGS.expires_in
        self.reply(200, {"access_token": token, "expires_in": ARGS.expires_in, "token_type": "Bearer"})

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/api/states/all":
            return self.reply(404, {"error": "not_found"})
        auth = self.headers.get("Authorization", "")
        if auth:
            with LOCK:
                if TOKENS.get(auth.removeprefix("Bearer "), 0) < time.time():
                    return self.reply(401, {"error": "invalid_token"})
        self.reply(200, states(parse_qs(url.query)))


if __name__ == "__main__":
    p = argparse.ArgumentParser()
    p.add_argument("port", type=int)
    p.add_argument("token_port", type=int, nargs="?")
    p.add_argument("--client-id", default="wedeck")
    p.add_argument("--client-secret", default="secret")
    p.add_argument("--expires-in", type=int, default=1800)
    ARGS = p.parse_args()
    for port in {ARGS.port, ARGS.token_port or ARGS.port}:
        srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
        threading.Thread(target=srv.serve_forever, daemon=True).start()
    print("adsb stand-in: api http://127.0.0.1:%d/api/states/all  token http://127.0.0.1:%d%s"
          % (ARGS.port, ARGS.token_port or ARGS.port, TOKEN_PATH), flush=True)
    threading.Event().wait()
