#!/usr/bin/env python3
"""Stand-in for the online navdata service that OnlineNavProvider talks to (OnlineNavProvider.baseUrl).

Answers the endpoints the app calls, computed from the sample navdata the app ships
(src/main/assets/navdata/navdata.sql, loaded into an in-memory SQLite database at start):
  POST /api/v1/auth/trial                 trial token with an expiry (expires_in seconds)
  POST /api/v1/auth/session               licence-key session: always refused (no licence server here)
  GET  /api/v1/wedeck/nav/query           bbox layers (airports, navaids, waypoints, airways, airspaces, runways)
  GET  /api/v1/wedeck/nav/search          airports / navaids by ident or name
  GET  /api/v1/wedeck/nav/airport/{icao}/runways | /details
  POST /api/v1/wedeck/nav/route           SID + shortest airway path + STAR + approach
  POST /api/v1/wedeck/nav/route/sids | /route/stars | /route/approaches
Every /api/v1/wedeck/nav/ request needs "Authorization: Bearer <token>" from /auth/trial.
Run: python3 stubs/navservice/navservice.py [--port 8787] [--sql PATH] [--ttl 3600]
"""
import argparse, heapq, json, math, os, re, secrets, sqlite3, sys, threading, time
from http.server import ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs, unquote
sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
from jsonhttp import JsonHandler

SQL_DEFAULT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main", "assets", "navdata", "navdata.sql")
NAV = "/api/v1/wedeck/nav"


def dist_nm(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 3440.065 * 2 * math.atan2(math.sqrt(a), math.sqrt(1 - a))


def rwy_of_name(name):
    """Approach names carry the runway: "I36R" -> "36R", "VOR-A" -> ""."""
    m = re.match(r"^.(\d{2}[LRC]?)", name)
    return m.group(1) if m else ""


def rwy_match(proc_rwy, rwy):
    """Same rule as the app's offline lists: exact, "36B" for 36L/36R, "36" for any 36."""
    num = re.match(r"\d*", rwy).group(0)
    return (proc_rwy == "" or proc_rwy == rwy or (proc_rwy.endswith("B") and proc_rwy[:-1] == num)
            or (not any(c in "LRB" for c in proc_rwy) and proc_rwy == num))


class NavService:
    def __init__(self, sql_path, ttl):
        self.db = sqlite3.connect(":memory:", check_same_thread=False)
        self.db.row_factory = sqlite3.Row
        with open(sql_path, encoding="utf-8") as f:
            self.db.executescript(f.read())
        self.lock = threading.Lock()
        self.ttl = ttl
        self.tokens = {}

    def q(self, sql, *args):
        with self.lock:
            return [dict(r) for r in self.db.execute(sql, args).fetchall()]

    # ── auth ──
    def trial(self, body):
        token = secrets.token_hex(16)
        self.tokens[token] = time.time() + self.ttl
        return 200, {"token": token, "expires_in": self.ttl, "type": "trial", "source": body.get("source", "")}

    def authorized(self, header):
        token = (header or "").removeprefix("Bearer ").strip()
        return self.tokens.get(token, 0) > time.time()

    # ── bbox ──
    def query(self, p):
        la0, lo0, la1, lo1 = (float(p[k]) for k in ("minLat", "minLon", "maxLat", "maxLon"))
        layers = set(p.get("layers", "airports,navaids,waypoints,airways,airspaces,runways").split(","))
        box = (la0, la1, lo0, lo1)
        inbox = "lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?"
        out = {}
        if "airports" in layers:
            out["airports"] = self.q(f"SELECT icao, name, lat, lon, elevation, has_tower, runway_count FROM airports WHERE {inbox}", *box)
        if "navaids" in layers:
            out["navaids"] = self.q("SELECT ident, type, name, lat, lon, freq, frequency, range_nm, has_dme, is_vortac, dme_only, "
                                    f"ils_heading, ils_width, ils_has_gs FROM navaids WHERE {inbox}", *box)
        if "waypoints" in layers:
            out["waypoints"] = self.q(f"SELECT ident, lat, lon, type, airport_ident FROM waypoints WHERE {inbox}", *box)
        if "airways" in layers:
            out["airways"] = self.q("SELECT name, level, from_ident, from_lat, from_lon, to_ident, to_lat, to_lon FROM airways "
                                    "WHERE (from_lat BETWEEN ? AND ? AND from_lon BETWEEN ? AND ?) "
                                    "OR (to_lat BETWEEN ? AND ? AND to_lon BETWEEN ? AND ?)", *box, *box)
        if "runways" in layers:
            out["runways"] = self.q(f"SELECT airport_icao, ident, lat, lon, length, width, heading, surface FROM runways WHERE {inbox}", *box)
        if "airspaces" in layers:
            out["airspaces"] = []
            for a in self.q("SELECT name, type, bottom_alt, top_alt, boundary FROM airspaces"):
                pts = [tuple(map(float, s.split(","))) for s in a["boundary"].split(";") if s.count(",") == 1]
                if pts and min(x for x, _ in pts) <= la1 and max(x for x, _ in pts) >= la0 \
                        and min(y for _, y in pts) <= lo1 and max(y for _, y in pts) >= lo0:
                    out["airspaces"].append(a)
        out["count"] = sum(len(v) for v in out.values())
        return 200, out

    def search(self, p):
        text, kind, limit = p.get("q", "").strip(), p.get("type", "airport"), int(p.get("limit", 20))
        like = f"%{text}%"
        aps = [] if kind in ("navaid", "waypoint") else self.q(
            "SELECT icao, icao AS ident, name, lat, lon, elevation FROM airports WHERE icao LIKE ? OR name LIKE ? "
            "ORDER BY icao != ?, icao LIMIT ?", like, like, text.upper(), limit)
        navs = [] if kind == "airport" else self.q(
            "SELECT ident, name, type, lat, lon, frequency FROM navaids WHERE ident LIKE ? OR name LIKE ? "
            "ORDER BY ident != ?, ident LIMIT ?", like, like, text.upper(), limit)
        return 200, {"airports": aps, "navaids": navs, "results": (aps + navs)[:limit]}

    # ── airport ──
    def airport(self, icao):
        rows = self.q("SELECT icao, name, lat, lon, elevation, has_tower, runway_count FROM airports WHERE icao = ?", icao.upper())
        return rows[0] if rows else None

    def runways(self, icao):
        if not self.airport(icao):
            return 404, {"error": f"unknown airport {icao}"}
        rws = self.q("SELECT ident, lat, lon, heading, length, length AS length_ft, width, surface FROM runways "
                     "WHERE airport_icao = ? ORDER BY ident", icao.upper())
        return 200, {"icao": icao.upper(), "runways": rws}

    def details(self, icao):
        info = self.airport(icao)
        if not info:
            return 404, {"error": f"unknown airport {icao}"}
        i = info["icao"]
        return 200, {
            "info": info,
            "runways": self.runways(i)[1]["runways"],
            "frequencies": self.q("SELECT type, frequency, name FROM frequencies WHERE airport_icao = ? ORDER BY type", i),
            "towers": self.q("SELECT lat, lon, frequency FROM towers WHERE airport_icao = ?", i),
            "taxiway_nodes": self.q("SELECT node_id, lat, lon, node_name FROM taxiway_nodes WHERE airport_icao = ?", i),
            "taxiway_edges": self.q("SELECT from_node_id, to_node_id, taxiway_name, restriction FROM taxiway_edges WHERE airport_icao = ?", i),
            "parkings": self.q("SELECT name, lat, lon, heading FROM parkings WHERE airport_icao = ?", i),
        }

    # ── procedures ──
    def procedures(self, kind, body):
        ptype, key = {"sids": ("SID", "sids"), "stars": ("STAR", "stars"), "approaches": ("APPCH", "approaches")}[kind]
        icao, rwy = body.get("icao", "").upper(), body.get("runway", "")
        if not self.airport(icao):
            return 404, {"error": f"unknown airport {icao}"}
        out = []
        for r in self.q("SELECT DISTINCT name, COALESCE(runway_ident, '') AS runway_ident FROM procedures "
                        "WHERE airport_icao = ? AND type = ? ORDER BY name", icao, ptype):
            r["runway_ident"] = r["runway_ident"] or (rwy_of_name(r["name"]) if ptype == "APPCH" else "")
            if not rwy or rwy_match(r["runway_ident"], rwy):
                out.append(r)
        return 200, {key: out}

    def fix(self, ident, t1, t2, t3, ref, icao):
        """Position of a procedure fix by its type columns, nearest to ref (lat, lon)."""
        if t1 == "RUNWAY":
            rows = self.q("SELECT lat, lon FROM runways WHERE airport_icao = ? AND ident = ?", icao, ident.removeprefix("RW"))
        elif t1 == "NDB" or (t1, t2) in (("P", "N"), ("D", "B")):
            rows = self.q("SELECT lat, lon FROM navaids WHERE ident = ? AND type = 'NDB'", ident)
        elif t1 == "VOR" or t3.startswith("V") or (t1, t2) == ("D", " "):
            rows = self.q("SELECT lat, lon FROM navaids WHERE ident = ? AND type = 'VOR'", ident)
        elif t1 == "AIRPORT" or (t1, t2) == ("P", "A"):
            rows = self.q("SELECT lat, lon FROM airports WHERE icao = ?", ident)
        else:
            rows = self.q("SELECT lat, lon FROM waypoints WHERE ident = ?", ident)
        return min(((r["lat"], r["lon"]) for r in rows), key=lambda c: dist_nm(*ref, *c), default=None)

    def legs(self, icao, ptype, name, rwy, ref):
        rows = self.q("SELECT seq, fix_ident, leg_type, fix_type1, fix_type2, fix_type3, lat, lon, COALESCE(runway, '') AS runway "
                      "FROM procedure_legs WHERE airport_icao = ? AND proc_type = ? AND proc_name = ? ORDER BY seq", icao, ptype, name)
        common = [r for r in rows if r["runway"] == ""]
        specific = [r for r in rows if r["runway"] and rwy and rwy_match(r["runway"], rwy)]
        out = []
        for r in (specific + common if ptype == "SID" else common + specific):
            pos = (r["lat"], r["lon"]) if (r["lat"], r["lon"]) != (0, 0) else \
                self.fix(r["fix_ident"], r["fix_type1"] or "", r["fix_type2"] or "", r["fix_type3"] or "", ref, icao)
            if pos is None:
                continue
            out.append({"fix_ident": r["fix_ident"], "lat": pos[0], "lon": pos[1], "leg_type": r["leg_type"],
                        "fix_type3": r["fix_type3"] or "", "altitude": 0, "speed_limit": 0})
            ref = pos
        return out

    # ── route ──
    def airway_path(self, start, end):
        """Shortest path over the airway segments (both directions) between the nodes nearest to start and end."""
        graph, pos = {}, {}
        for s in self.q("SELECT name, from_ident, from_lat, from_lon, to_ident, to_lat, to_lon FROM airways"):
            a, b = s["from_ident"], s["to_ident"]
            pos[a], pos[b] = (s["from_lat"], s["from_lon"]), (s["to_lat"], s["to_lon"])
            d = dist_nm(*pos[a], *pos[b])
            graph.setdefault(a, []).append((b, d, s["name"]))
            graph.setdefault(b, []).append((a, d, s["name"]))
        if not pos:
            return []
        src = min(pos, key=lambda n: dist_nm(*start, *pos[n]))
        dst = min(pos, key=lambda n: dist_nm(*end, *pos[n]))
        best, prev, heap = {src: 0.0}, {}, [(0.0, src)]
        while heap:
            d, n = heapq.heappop(heap)
            if n == dst or d > best.get(n, math.inf):
                continue
            for m, w, awy in graph[n]:
                if d + w < best.get(m, math.inf):
                    best[m], prev[m] = d + w, (n, awy)
                    heapq.heappush(heap, (d + w, m))
        if dst not in best:
            return []
        path, n = [], dst
        while n != src:
            p, awy = prev[n]
            path.append({"ident": n, "lat": pos[n][0], "lon": pos[n][1], "airway": awy})
            n = p
        path.append({"ident": src, "lat": pos[src][0], "lon": pos[src][1], "airway": ""})
        return path[::-1]

    def route(self, b):
        org, dst = self.airport(b.get("origin", "")), self.airport(b.get("destination", ""))
        if not org or not dst:
            return 404, {"error": "unknown origin or destination"}
        o, d = (org["lat"], org["lon"]), (dst["lat"], dst["lon"])
        dep = self.legs(org["icao"], "SID", b["departure_procedure"], b.get("origin_runway", ""), o) if b.get("departure_procedure") else []
        arr = self.legs(dst["icao"], "STAR", b["arrival_procedure"], b.get("dest_runway", ""), d) if b.get("arrival_procedure") else []
        start = (dep[-1]["lat"], dep[-1]["lon"]) if dep else o
        appr_ref = (arr[-1]["lat"], arr[-1]["lon"]) if arr else d
        appr = self.legs(dst["icao"], "APPCH", b["approach_procedure"], b.get("dest_runway", ""), appr_ref) if b.get("approach_procedure") else []
        end = (arr[0]["lat"], arr[0]["lon"]) if arr else (appr[0]["lat"], appr[0]["lon"]) if appr else d
        enr = self.airway_path(start, end)
        if dep and enr and enr[0]["ident"] == dep[-1]["fix_ident"]:
            enr = enr[1:]
        if arr and enr and enr[-1]["ident"] == arr[0]["fix_ident"]:
            enr = enr[:-1]
        pts = [o] + [(p["lat"], p["lon"]) for p in dep + enr + arr + appr] + [d]
        total = sum(dist_nm(*pts[i], *pts[i + 1]) for i in range(len(pts) - 1))
        return 200, {"route": {
            "origin": org["icao"], "destination": dst["icao"],
            "origin_lat": o[0], "origin_lon": o[1], "dest_lat": d[0], "dest_lon": d[1],
            "departure": {"procedure": b.get("departure_procedure", ""), "legs": dep},
            "enroute": {"waypoints": enr},
            "arrival": {"procedure": b.get("arrival_procedure", ""), "legs": arr},
            "approach": {"procedure": b.get("approach_procedure", ""), "legs": appr},
            "total_distance_nm": round(total, 1)}}


def make_handler(svc):
    class Handler(JsonHandler):
        def handle_any(self, body):
            u = urlparse(self.path)
            p = {k: v[0] for k, v in parse_qs(u.query).items()}
            path = unquote(u.path)
            if path == "/api/v1/auth/trial":
                return self.reply(*svc.trial(body))
            if path == "/api/v1/auth/session":
                return self.reply(403, {"error": "licence key not accepted by this stand-in"})
            if not path.startswith(NAV + "/"):
                return self.reply(404, {"error": "not found"})
            if not svc.authorized(self.headers.get("Authorization")):
                return self.reply(401, {"error": "missing or expired token"})
            sub = path[len(NAV):]
            m = re.fullmatch(r"/airport/([^/]+)/(runways|details)", sub)
            try:
                if sub == "/query":
                    return self.reply(*svc.query(p))
                if sub == "/search":
                    return self.reply(*svc.search(p))
                if m:
                    return self.reply(*(svc.runways if m.group(2) == "runways" else svc.details)(m.group(1)))
                if sub == "/route" and self.command == "POST":
                    return self.reply(*svc.route(body))
                m = re.fullmatch(r"/route/(sids|stars|approaches)", sub)
                if m and self.command == "POST":
                    return self.reply(*svc.procedures(m.group(1), body))
            except (KeyError, ValueError) as e:
                return self.reply(400, {"error": f"bad request: {e}"})
            self.reply(404, {"error": "not found"})

        def do_GET(self):
            self.handle_any({})

        def do_POST(self):
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            try:
                body = json.loads(raw or b"{}")
            except ValueError:
                return self.reply(400, {"error": "body is not JSON"})
            self.handle_any(body)

    return Handler


def main():
    ap = argparse.ArgumentParser(description="navdata service stand-in")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8787)
    ap.add_argument("--sql", default=SQL_DEFAULT, help="navdata SQL script (schema + INSERTs)")
    ap.add_argument("--ttl", type=int, default=3600, help="token lifetime in seconds")
    a = ap.parse_args()
    srv = ThreadingHTTPServer((a.host, a.port), make_handler(NavService(a.sql, a.ttl)))
    print(f"navservice on http://{a.host}:{srv.server_address[1]} ({a.sql})", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
