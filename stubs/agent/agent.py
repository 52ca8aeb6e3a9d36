#!/usr/bin/env python3
"""Stand-in for the PC-side WeDeck agent (the program next to a flight simulator that connects to
the app's Agent Hub, shared/bridge/BridgeServer.kt). Python 3 standard library only.

Line protocol (one JSON object per line, UTF-8, both ways):
  agent -> app : {"type":"register","agent_id","name","sim"}
                 {"type":"aircraft","callsign","lat","lon","alt"(ft),"heading","ground_speed"(kt),"vertical_speed"(fpm)}
                 {"type":"voice_data","audio": base64 PCM s16le 16 kHz mono}
  app -> agent : {"type":"command","action":"sim_command"|"set_dref"|"reposition","params":{...}}
                 {"type":"flight_plan","waypoints":[{"ident","lat","lon",...}, ...]}
                 {"type":"voice_data","audio": base64}

It flies a simulated aircraft: moves along its heading at its ground speed, steers to the waypoints
of the last flight plan, applies reposition, keeps set_dref values, toggles pause on a command whose
name contains "pause", and answers every voice_data with a short tone (also sent every --voice-every s).

  python3 agent.py --host 127.0.0.1 --port 29999 [--no-tls] [--wait 600] [--duration 20]
"""
import argparse, base64, json, math, socket, ssl, struct, sys, threading, time


def tone(freq=440.0, secs=0.2, rate=16000):
    n = int(secs * rate)
    pcm = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / rate))) for i in range(n))
    return base64.b64encode(pcm).decode("ascii")


def bearing_nm(lat1, lon1, lat2, lon2):
    p1, p2, dl = math.radians(lat1), math.radians(lat2), math.radians(lon2 - lon1)
    brg = math.degrees(math.atan2(math.sin(dl) * math.cos(p2),
                                  math.cos(p1) * math.sin(p2) - math.sin(p1) * math.cos(p2) * math.cos(dl))) % 360
    d = 2 * math.asin(math.sqrt(math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2))
    return brg, math.degrees(d) * 60.0


class Agent:
    def __init__(self, a):
        self.a = a
        self.lat, self.lon, self.alt, self.hdg, self.gs = a.lat, a.lon, a.alt, a.hdg, a.speed
        self.vs, self.paused, self.drefs, self.route = 0.0, False, {}, []
        self.lock, self.wlock = threading.Lock(), threading.Lock()
        self.stop = threading.Event()

    def connect(self):
        # Like a PC-side agent waiting for the app: retry until the hub listens (up to --wait seconds).
        end, told = time.time() + self.a.wait, False
        while True:
            try:
                raw = socket.create_connection((self.a.host, self.a.port), timeout=10)
                break
            except OSError as e:
                if time.time() >= end:
                    raise
                if not told:
                    print(f"[agent] {self.a.host}:{self.a.port} not listening yet ({e}); retrying", flush=True)
                    told = True
                time.sleep(1.0)
        if self.a.tls:
            ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_CLIENT)
            ctx.check_hostname, ctx.verify_mode = False, ssl.CERT_NONE  # the app's certificate is self-signed
            raw = ctx.wrap_socket(raw, server_hostname=self.a.host)
            print(f"[agent] TLS {raw.version()} {raw.cipher()[0]}", flush=True)
        raw.settimeout(None)
        self.sock = raw
        print(f"[agent] connected to {self.a.host}:{self.a.port}", flush=True)

    def send(self, obj):
        with self.wlock:
            self.sock.sendall((json.dumps(obj) + "\n").encode("utf-8"))

    def handle(self, m):
        t = m.get("type")
        with self.lock:
            if t == "command":
                act, p = m.get("action"), m.get("params") or {}
                print(f"[agent] command {act} {json.dumps(p)}", flush=True)
                if act == "sim_command":
                    if "pause" in str(p.get("command", "")):
                        self.paused = not self.paused
                        print(f"[agent]   paused={self.paused}", flush=True)
                elif act == "set_dref":
                    self.drefs[p.get("name")] = p.get("value")
                    print(f"[agent]   dref {p.get('name')} = {p.get('value')} ({len(self.drefs)} set)", flush=True)
                elif act == "reposition":
                    self.lat, self.lon = float(p["lat"]), float(p["lon"])
                    self.alt, self.hdg = float(p.get("alt", self.alt)), float(p.get("hdg", self.hdg))
                    print(f"[agent]   now at {self.lat:.5f},{self.lon:.5f} {self.alt:.0f} ft hdg {self.hdg:.0f}", flush=True)
                else:
                    print(f"[agent]   unknown action {act}", flush=True)
            elif t == "flight_plan":
                wps = m.get("waypoints") or []
                self.route = [w for w in wps if "lat" in w and "lon" in w]
                print(f"[agent] flight plan {len(wps)} waypoints: "
                      + " ".join(str(w.get("ident", "?")) for w in wps), flush=True)
            elif t == "voice_data":
                pcm = base64.b64decode(m.get("audio", ""))
                print(f"[agent] voice {len(pcm)} bytes ({len(pcm) / 32000:.2f} s), replying with a tone", flush=True)
            else:
                print(f"[agent] ? {m}", flush=True)
        if t == "voice_data":
            self.send({"type": "voice_data", "audio": tone(660.0)})

    def reader(self):
        f = self.sock.makefile("r", encoding="utf-8")
        for line in f:
            if line.strip():
                self.handle(json.loads(line))
        print("[agent] server closed the connection", flush=True)
        self.stop.set()

    def step(self, dt):
        with self.lock:
            if self.paused:
                return
            if self.route:
                w = self.route[0]
                brg, dist = bearing_nm(self.lat, self.lon, float(w["lat"]), float(w["lon"]))
                if dist < 1.0:
                    print(f"[agent] passed {w.get('ident', '?')}", flush=True)
                    self.route.pop(0)
                else:
                    turn = (brg - self.hdg + 540) % 360 - 180  # standard rate, 3 deg/s
                    self.hdg = (self.hdg + max(-3 * dt, min(3 * dt, turn))) % 360
                if "alt" in w:
                    self.vs = max(-1500.0, min(1500.0, (float(w["alt"]) - self.alt) * 6))
            d = self.gs * dt / 3600.0 / 60.0  # degrees of arc travelled
            self.lat += d * math.cos(math.radians(self.hdg))
            self.lon += d * math.sin(math.radians(self.hdg)) / max(0.01, math.cos(math.radians(self.lat)))
            self.alt += self.vs * dt / 60.0

    def run(self):
        self.connect()
        a = self.a
        self.send({"type": "register", "agent_id": a.id, "name": a.name, "sim": "stand-in"})
        threading.Thread(target=self.reader, daemon=True).start()
        start = last = last_voice = time.time()
        n = 0
        while not self.stop.is_set() and (a.duration <= 0 or time.time() - start < a.duration):
            now = time.time()
            self.step(now - last)
            last = now
            with self.lock:
                msg = {"type": "aircraft", "callsign": a.callsign, "lat": round(self.lat, 6), "lon": round(self.lon, 6),
                       "alt": round(self.alt, 1), "heading": round(self.hdg, 1), "ground_speed": self.gs,
                       "vertical_speed": self.vs}
            self.send(msg)
            n += 1
            if n % max(1, int(5 * a.rate)) == 1:
                print(f"[agent] sent aircraft {msg['lat']},{msg['lon']} alt {msg['alt']} hdg {msg['heading']}", flush=True)
            if a.voice_every > 0 and now - last_voice >= a.voice_every:
                last_voice = now
                self.send({"type": "voice_data", "audio": tone()})
                print("[agent] sent voice tone", flush=True)
            self.stop.wait(1.0 / a.rate)
        self.sock.close()
        print("[agent] done", flush=True)


def main():
    p = argparse.ArgumentParser(description="WeDeck agent stand-in")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=29999)
    p.add_argument("--no-tls", dest="tls", action="store_false", help="plain TCP (server started without TLS)")
    p.add_argument("--id", default="stand-in-1")
    p.add_argument("--name", default="Stand-in PC")
    p.add_argument("--callsign", default="WDK001")
    p.add_argument("--lat", type=float, default=31.1979)
    p.add_argument("--lon", type=float, default=121.3363)
    p.add_argument("--alt", type=float, default=3000.0)
    p.add_argument("--hdg", type=float, default=90.0)
    p.add_argument("--speed", type=float, default=250.0, help="ground speed, kt")
    p.add_argument("--rate", type=float, default=2.0, help="position messages per second")
    p.add_argument("--voice-every", type=float, default=0.0, help="send a tone every N seconds (0: only as a reply)")
    p.add_argument("--wait", type=float, default=600.0, help="seconds to keep retrying until the hub listens")
    p.add_argument("--duration", type=float, default=0.0, help="seconds to run (0: until the server closes)")
    Agent(p.parse_args()).run()


if __name__ == "__main__":
    sys.exit(main())
