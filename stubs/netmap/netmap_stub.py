#!/usr/bin/env python3
"""Stand-in for the network flight map server (CFC / ChinaFlier "airline_list") that
traffic/FlightMapProvider polls. Serves GET /airline_list: a JSON array of online pilots
flying loops around Beijing (ZBAA 40.07,116.59); positions are computed from the clock, so
the aircraft move between polls.

Written from FlightMapProvider.parseResponse: LAT/LNG/Altitude(ft)/Speed(kt)/Squawk as
strings, HDG/VSpeed(ft/min)/Duration(min)/Online as numbers.

    python3 stubs/netmap/netmap_stub.py PORT
    app: setting flightmap_url in prefs wedeck_nav (LaunchApp: -Dlaunch.prefs="wedeck_nav:flightmap_url=http://127.0.0.1:PORT")
"""
import os, sys, time
from http.server import ThreadingHTTPServer
sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
from flightloop import fly
from jsonhttp import JsonHandler

# callsign, model, dep, dep name, arr, arr name, route text, speed kt, squawk, loop of (lat, lon, alt ft)
PILOTS = [
    ("CCA1501", "B738", "ZBAA", "北京首都", "ZSSS", "上海虹桥", "ELKUR W45 TONIL", 280, 4301,
     [(40.07, 116.59, 3000), (39.80, 116.90, 12000), (39.40, 117.20, 24000), (39.80, 116.90, 12000)]),
    ("CSN3102", "A321", "ZGGG", "广州白云", "ZBAA", "北京首都", "VYK A461 ", 250, 2215,
     [(39.60, 116.30, 9000), (39.90, 116.45, 5000), (40.07, 116.59, 1200), (39.90, 116.45, 5000)]),
    ("CES5131", "A320", "ZBAA", "北京首都", "ZSPD", "上海浦东", "", 450, 6012,
     [(40.30, 116.20, 29100), (40.30, 117.00, 29100), (39.80, 117.00, 29100), (39.80, 116.20, 29100)]),
    ("HXA7777", "C172", "ZBAA", "北京首都", "ZBAA", "北京首都", "VFR", 95, 7000,
     [(40.12, 116.52, 1500), (40.12, 116.66, 1500), (40.02, 116.66, 1500), (40.02, 116.52, 1500)]),
]
START = time.time()


def airline_list():
    t = time.time() - START
    out = []
    for i, (cs, model, dep, depn, arr, arrn, route, kt, sq, loop) in enumerate(PILOTS):
        lat, lon, alt, trk, climb = fly(loop, kt, t + i * 600)
        vs = climb * 60   # ft/min
        out.append({"Callsign": cs, "LAT": "%.5f" % lat, "LNG": "%.5f" % lon, "Altitude": "%d" % alt,
                    "HDG": round(trk), "Speed": "%d" % kt, "Squawk": "%04d" % sq, "VSpeed": round(vs),
                    "Model": model, "AirportD": dep, "AirportA": arr, "AirportDName": depn,
                    "AirportAName": arrn, "FPlan": route, "Duration": 20 + int(t // 60) + i * 7, "Online": 1})
    return out


class Handler(JsonHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/airline_list":
            self.send_error(404)
            return
        self.reply(200, airline_list())


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8081
    print("netmap stand-in on http://127.0.0.1:%d/airline_list" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
