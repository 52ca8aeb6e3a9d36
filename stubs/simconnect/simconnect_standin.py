#!/usr/bin/env python3
"""Stand-in for a SimConnect simulator (the TCP SimConnect server of MSFS / Prepar3D / FSX), for WeDeck's
shared/simconnect client. Written from that client's code (SimConnectClient, SimConnectManager, AircraftData).

Client -> stand-in: [size][protocol][0xF0000000 | packet id][sendId] + payload, little-endian int32s.
Stand-in -> client: [size][recv id][0] + payload, the layout SimConnectClient.processFrame reads.
Handled packets: Open (1) -> Open reply (2: version[8], sim name[256]); AddToDataDefinition (12: defineId,
name[256], units[256], datum type, epsilon, datum id; types INT32 1, INT64 2, FLOAT32 3, FLOAT64 4);
SubscribeToSystemEvent (23: clientEventId, name[256]); RequestDataOnSimObject (14: requestId, defineId,
objectId, period, ...; period 0 stops it, 1 sends once, any other every second).
While the flight runs, each request gets the user aircraft's values for its definition once a second
(each value packed as its definition's datum type) as SimObjectData (8: 0, requestId, defineId, objectId,
1, data). Each connection gets its own simulated flight: 2 s loading, SimStart (event 4), a flight from a
runway near Shanghai Pudong (take-off roll, climb to 6000 ft, alternating level and right-turn legs)
for --flight-seconds, SimStop, and again. Ctrl-C (or SIGTERM) sends Quit (3) to every client and stops.

Run: python3 stubs/simconnect/simconnect_standin.py [--port 50500] [--flight-seconds 60]
"""
import argparse, math, signal, socketserver, struct, sys, threading, time

SIM_NAME = "SimConnect stand-in"
LOAD_SECONDS = 2
CLIENTS = set()
DATUM_FORMATS = {1: "<i", 2: "<q", 3: "<f", 4: "<d"}  # SimConnect datum types INT32, INT64, FLOAT32, FLOAT64


def log(msg):
    print(time.strftime("%H:%M:%S"), msg, file=sys.stderr, flush=True)


def cstr(b):
    return b.split(b"\0", 1)[0].decode("utf-8", "replace")


def fixed(s, n):
    return s.encode()[: n - 1].ljust(n, b"\0")


class Flight:
    """User aircraft, stepped once a second."""
    WIND_FROM, WIND_KT, MAG_VAR_W = 330.0, 12.0, 6.0

    def __init__(self):
        self.lat, self.lon, self.alt, self.hdg = 31.1180, 121.8110, 13.0, 344.0
        self.tas = self.gs = self.vs = self.pitch = self.bank = 0.0
        self.on_ground, self.t = True, 0

    def step(self):
        self.t += 1
        headwind = self.WIND_KT * math.cos(math.radians(self.hdg - self.WIND_FROM))
        if self.on_ground:  # take-off roll: rotate at 150 kt true
            self.gs += 8.0
            self.tas = max(0.0, self.gs + headwind)
            if self.tas >= 150.0:
                self.on_ground, self.lift_off = False, self.t
        else:
            self.tas = min(250.0, self.tas + 2.0)
            self.vs = 1800.0 if self.alt < 6000.0 else 0.0
            self.alt = min(6000.0, self.alt + self.vs / 60.0)
            self.pitch = 7.0 if self.vs else 2.0
            self.bank = 25.0 if (self.t - self.lift_off) // 20 % 2 else 0.0  # 20 s level, 20 s turning
            self.hdg = (self.hdg + (3.0 if self.bank else 0.0)) % 360.0
            self.gs = self.tas - headwind
        nm = self.gs / 3600.0
        self.lat += nm / 60.0 * math.cos(math.radians(self.hdg))
        self.lon += nm / 60.0 * math.sin(math.radians(self.hdg)) / math.cos(math.radians(self.lat))

    def value(self, name):
        return {
            "PLANE LATITUDE": self.lat, "PLANE LONGITUDE": self.lon, "PLANE ALTITUDE": self.alt,
            "PLANE HEADING DEGREES TRUE": self.hdg, "AIRSPEED TRUE": self.tas, "VERTICAL SPEED": self.vs,
            "SIM ON GROUND": self.on_ground, "GROUND VELOCITY": self.gs,
            "PLANE HEADING DEGREES MAGNETIC": (self.hdg + self.MAG_VAR_W) % 360.0,
            "PLANE PITCH DEGREES": self.pitch, "PLANE BANK DEGREES": self.bank,
        }.get(name, 0.0)


class Connection(socketserver.BaseRequestHandler):
    def handle(self):
        self.lock, self.defs, self.subs, self.reqs, self.alive = threading.Lock(), {}, {}, {}, True
        CLIENTS.add(self)
        log(f"client {self.client_address[0]}:{self.client_address[1]} connected")
        try:
            while True:
                size, _proto, ptype, _send_id = struct.unpack("<iiIi", self.recv(16))
                self.on_packet(ptype & 0x0FFFFFFF, self.recv(size - 16))
        except OSError:
            pass
        finally:
            self.alive = False
            CLIENTS.discard(self)
            log("client disconnected")

    def recv(self, n):
        b = b""
        while len(b) < n:
            part = self.request.recv(n - len(b))
            if not part:
                raise ConnectionError("closed")
            b += part
        return b

    def send(self, recv_id, payload=b""):
        with self.lock:
            self.request.sendall(struct.pack("<iii", 12 + len(payload), recv_id, 0) + payload)

    def on_packet(self, pid, body):
        if pid == 1:
            major, minor, build_major, build_minor = struct.unpack_from("<4I", body, 264)
            log(f'Open from "{cstr(body[:256])}", protocol {cstr(body[261:264])} {major}.{minor}.{build_major}.{build_minor}')
            self.send(2, fixed(f"{major}.{minor}", 8) + fixed(SIM_NAME, 256))
            threading.Thread(target=self.run_sim, daemon=True).start()
        elif pid == 12:
            def_id, name, units = struct.unpack_from("<i", body)[0], cstr(body[4:260]), cstr(body[260:516])
            dtype = struct.unpack_from("<i", body, 516)[0]
            if dtype not in DATUM_FORMATS:
                log(f"definition {def_id}: {name} has unsupported datum type {dtype}, ignored")
                return
            with self.lock:
                self.defs.setdefault(def_id, []).append((name, DATUM_FORMATS[dtype]))
            log(f"definition {def_id} += {name} ({units}, type {dtype})")
        elif pid == 23:
            ev_id, name = struct.unpack_from("<i", body)[0], cstr(body[4:260])
            self.subs[name] = ev_id
            log(f"subscribed to {name} as event {ev_id}")
        elif pid == 14:
            req_id, def_id, obj_id, period = struct.unpack_from("<4i", body)
            with self.lock:
                if period == 0:
                    self.reqs.pop(req_id, None)
                else:
                    self.reqs[req_id] = (def_id, obj_id, period)
            log(f"request {req_id}: definition {def_id}, object {obj_id}, period {period}")
        else:
            log(f"packet id {pid} ignored")

    def event(self, name):
        if name in self.subs:
            self.send(4, struct.pack("<3i", 0, self.subs[name], 0))
            log(f"sent {name}")

    def run_sim(self):
        start, tick, flight = time.monotonic(), 0, None
        while self.alive:
            tick += 1
            time.sleep(max(0.0, start + tick - time.monotonic()))
            k = tick % (LOAD_SECONDS + ARGS.flight_seconds)
            try:
                if k == LOAD_SECONDS:
                    flight = Flight()
                    self.event("SimStart")
                elif k == 0 and flight:
                    flight = None
                    self.event("SimStop")
                if not flight:
                    continue
                flight.step()
                with self.lock:
                    reqs = list(self.reqs.items())
                for req_id, (def_id, obj_id, period) in reqs:
                    data = b"".join(struct.pack(f, int(flight.value(n)) if f in ("<i", "<q") else flight.value(n))
                                    for n, f in self.defs.get(def_id, []))
                    self.send(8, struct.pack("<5i", 0, req_id, def_id, obj_id, 1) + data)
                    if period == 1:
                        with self.lock:
                            self.reqs.pop(req_id, None)
            except OSError:
                return


if __name__ == "__main__":
    p = argparse.ArgumentParser(description="SimConnect simulator stand-in")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=50500)
    p.add_argument("--flight-seconds", type=int, default=60)
    ARGS = p.parse_args()
    signal.signal(signal.SIGTERM, signal.default_int_handler)  # kill stops it like Ctrl-C
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    server = socketserver.ThreadingTCPServer((ARGS.host, ARGS.port), Connection)
    log(f"SimConnect stand-in on {ARGS.host}:{ARGS.port}")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        for c in list(CLIENTS):
            c.send(3)
            log("sent Quit")
        server.server_close()
