#!/usr/bin/env python3
"""Stand-in for the X-Plane flight simulator's UDP data interface (port 49000), as WeDeck's
shared/xplane/XPlaneClient uses it. Python 3 standard library only.

It answers RREF subscriptions ("RREF\\0" + int freq + int index + char[400] path) with
"RREF," + (int index, float value) pairs at each subscription's rate (freq 0 unsubscribes),
for a simulated flight whose values change over time, and applies what it receives:
  DREF  ("DREF\\0" + float value + char[500] path)   sets that dataref; the autopilot datarefs
        (heading_mag, altitude, airspeed_dial_kts, vertical_velocity) steer the flight
  CMND  ("CMND\\0" + command)                         gear up/down/toggle, flaps up/down, pause
  PREL  ("PREL\\0" + type, plane, apt[8], rwy, dir, lat, lon, ele m, psi true, speed m/s)
        moves the aircraft there; a speed of 0 parks it on the ground
Every packet received is printed. All little-endian, as X-Plane's own.

Usage: python3 xplane_standin.py [--host 127.0.0.1] [--port 49000]
"""
import argparse
import math
import select
import socket
import struct
import time

FT = 0.3048
KT = 0.514444
MAGVAR = -6.0          # 磁差（西偏为负）：磁航向 = 真航向 - 磁差
GROUND_M = 4.0         # 场地标高（米）

P = 'sim/flightmodel/position/'
AP = 'sim/cockpit/autopilot/'
ENG = 'sim/flightmodel/engine/'


def initial_state():
    s = {
        P + 'latitude': 31.1434, P + 'longitude': 121.8052, P + 'elevation': 1500.0,
        P + 'indicated_airspeed': 250.0, P + 'true_psi': 90.0, P + 'theta': 2.0, P + 'phi': 0.0,
        'sim/cockpit2/gauges/indicators/vvi_fpm_pilot': 0.0,
        'sim/flightmodel/gear/deploy_ratio': 0.0, 'sim/flightmodel/controls/flaprat': 0.0,
        'sim/flightmodel/failures/onground': 0.0, 'sim/aircraft/engine/acf_num_engines': 2.0,
        ENG + 'ENGN_thro[0]': 0.7, ENG + 'ENGN_thro[1]': 0.7,
        ENG + 'ENGN_N1_[0]': 85.0, ENG + 'ENGN_N1_[1]': 85.0,
        ENG + 'ENGN_running[0]': 1.0, ENG + 'ENGN_running[1]': 1.0,
        AP + 'autopilot_mode': 2.0, AP + 'heading_mag': 150.0, AP + 'altitude': 8000.0,
        'sim/cockpit2/autopilot/airspeed_dial_kts': 280.0, AP + 'vertical_velocity': 1500.0,
        'sim/cockpit/radios/nav1_freq_hz': 11030.0, 'sim/cockpit/radios/com1_freq_hz': 12345.0,
        'sim/cockpit/radios/transponder_code': 2000.0,
        'sim/aircraft/weight/acf_m_fuel_tot': 16000.0,
        'sim/weather/wind_direction_degt': 270.0, 'sim/weather/wind_speed_kt': 25.0,
        'sim/weather/barometer_sea': 29.92,
        'sim/cockpit2/gauges/actuators/barometer_setting_in_hg_pilot': 29.92,
    }
    for i, (fuel, rat) in enumerate([(4000.0, 0.25), (8000.0, 0.5), (4000.0, 0.25)]):
        s['sim/flightmodel/weight/m_fuel[%d]' % i] = fuel
        s['sim/aircraft/overflow/acf_tank_rat[%d]' % i] = rat
    return s


def toward(value, target, step):
    return target if abs(target - value) <= step else value + math.copysign(step, target - value)


class Sim:
    def __init__(self):
        self.s = initial_state()
        self.paused = False
        self.derive(0.0)

    def step(self, dt):
        s = self.s
        if self.paused or s['sim/flightmodel/failures/onground']:
            self.derive(0.0)
            return
        # 自动驾驶：向目标航向转弯（最大 1.5°/s），向目标高度爬升/下降，向目标速度加减速
        hdg_mag = (s[P + 'true_psi'] - MAGVAR) % 360
        diff = (s[AP + 'heading_mag'] - hdg_mag + 540) % 360 - 180
        rate = max(-1.5, min(1.5, diff))
        s[P + 'true_psi'] = (s[P + 'true_psi'] + rate * dt) % 360
        s[P + 'phi'] = toward(s[P + 'phi'], rate * 16, 5 * dt)
        alt_ft = s[P + 'elevation'] / FT
        gap = s[AP + 'altitude'] - alt_ft
        vvi = 0.0 if abs(gap) < 20 else math.copysign(min(abs(s[AP + 'vertical_velocity']) or 1000, abs(gap) * 6), gap)
        s['sim/cockpit2/gauges/indicators/vvi_fpm_pilot'] = toward(
            s['sim/cockpit2/gauges/indicators/vvi_fpm_pilot'], vvi, 500 * dt)
        s[P + 'elevation'] = max(GROUND_M, s[P + 'elevation'] + s['sim/cockpit2/gauges/indicators/vvi_fpm_pilot'] / 60 * dt * FT)
        s[P + 'indicated_airspeed'] = toward(s[P + 'indicated_airspeed'], s['sim/cockpit2/autopilot/airspeed_dial_kts'], 2 * dt)
        self.derive(dt)
        # 按地速沿真航迹移动
        gs = s[P + 'groundspeed'] * dt
        trk = math.radians(s[P + 'true_psi'])
        s[P + 'latitude'] += gs * math.cos(trk) / 111320.0
        s[P + 'longitude'] += gs * math.sin(trk) / (111320.0 * math.cos(math.radians(s[P + 'latitude'])))
        # 燃油：每发 0.6 kg/s × 油门，先用外侧油箱
        burn = sum(s[ENG + 'ENGN_thro[%d]' % e] * 0.6 * dt for e in range(2))
        for i in (0, 2, 1):
            k = 'sim/flightmodel/weight/m_fuel[%d]' % i
            take = min(s[k], burn)
            s[k] -= take
            burn -= take
        self.derive(0.0)

    def derive(self, dt):
        """由状态推出的数据引用"""
        s = self.s
        alt_ft = s[P + 'elevation'] / FT
        on_ground = s['sim/flightmodel/failures/onground']
        tas_kt = 0.0 if on_ground else s[P + 'indicated_airspeed'] * (1 + 0.02 * alt_ft / 1000)
        head = s['sim/weather/wind_speed_kt'] * math.cos(math.radians(s['sim/weather/wind_direction_degt'] - s[P + 'true_psi']))
        s[P + 'true_airspeed'] = tas_kt * KT
        s[P + 'groundspeed'] = 0.0 if on_ground else max(0.0, tas_kt - head) * KT
        s[P + 'mag_psi'] = (s[P + 'true_psi'] - MAGVAR) % 360
        s[P + 'hpath'] = s[P + 'true_psi']
        s[P + 'machno'] = tas_kt / (661.5 - 0.0022 * alt_ft)
        s[P + 'y_agl'] = s[P + 'elevation'] - GROUND_M
        s[P + 'theta'] = 2.0 + s['sim/cockpit2/gauges/indicators/vvi_fpm_pilot'] / 500
        s['sim/cockpit2/gauges/indicators/altitude_ft_pilot'] = alt_ft + (s['sim/cockpit2/gauges/actuators/barometer_setting_in_hg_pilot'] - s['sim/weather/barometer_sea']) * 1000
        s['sim/flightmodel/forces/g_nrml'] = 1 / math.cos(math.radians(s[P + 'phi']))
        s['sim/weather/temperature_ambient_c'] = 15 - 1.98 * alt_ft / 1000
        s['sim/flightmodel/fuel/total_fuel_kgs'] = sum(s['sim/flightmodel/weight/m_fuel[%d]' % i] for i in range(3))
        for e in range(2):
            thro = s[ENG + 'ENGN_thro[%d]' % e]
            n1 = ENG + 'ENGN_N1_[%d]' % e
            s[n1] = toward(s[n1], 20 + 80 * thro, 10 * dt)
            s[ENG + 'ENGN_EGT_c[%d]' % e] = 300 + 6 * s[n1]
            s[ENG + 'ENGN_FF_[%d]' % e] = 0.6 * thro

    def command(self, name):
        s = self.s
        gear, flaps = 'sim/flightmodel/gear/deploy_ratio', 'sim/flightmodel/controls/flaprat'
        if name == 'sim/flight_controls/landing_gear_down':
            s[gear] = 1.0
        elif name == 'sim/flight_controls/landing_gear_up':
            s[gear] = 0.0
        elif name == 'sim/flight_controls/landing_gear_toggle':
            s[gear] = 1.0 - s[gear]
        elif name == 'sim/flight_controls/flaps_down':
            s[flaps] = min(1.0, s[flaps] + 0.25)
        elif name == 'sim/flight_controls/flaps_up':
            s[flaps] = max(0.0, s[flaps] - 0.25)
        elif name == 'sim/operation/pause_toggle':
            self.paused = not self.paused
        else:
            return False
        self.derive(0.0)
        return True

    def place(self, lat, lon, ele, psi, spd):
        s = self.s
        s[P + 'latitude'], s[P + 'longitude'], s[P + 'elevation'], s[P + 'true_psi'] = lat, lon, ele, psi
        s['sim/flightmodel/failures/onground'] = 1.0 if spd <= 0 else 0.0
        s[P + 'indicated_airspeed'] = max(0.0, spd / KT / (1 + 0.02 * ele / FT / 1000))
        s['sim/cockpit2/autopilot/airspeed_dial_kts'] = s[P + 'indicated_airspeed']
        s[AP + 'heading_mag'] = (psi - MAGVAR) % 360
        s[AP + 'altitude'] = ele / FT
        s['sim/cockpit2/gauges/indicators/vvi_fpm_pilot'] = 0.0
        s[P + 'phi'] = 0.0
        self.derive(0.0)


def cstr(b):
    return b.split(b'\0', 1)[0].decode('ascii', 'replace')


def main():
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--host', default='127.0.0.1')
    ap.add_argument('--port', type=int, default=49000)
    args = ap.parse_args()
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((args.host, args.port))
    print('X-Plane stand-in on %s:%d' % (args.host, args.port), flush=True)
    sim = Sim()
    subs = {}          # 客户端地址 -> {index: [path, freq, next_due]}
    last = time.monotonic()
    while True:
        ready, _, _ = select.select([sock], [], [], 0.02)
        if ready:
            data, addr = sock.recvfrom(2048)
            head = data[:4]
            if head == b'RREF' and len(data) >= 13:
                freq, idx = struct.unpack_from('<ii', data, 5)
                path = cstr(data[13:413])
                print('RREF %s freq=%d index=%d %s' % (addr, freq, idx, path), flush=True)
                client = subs.setdefault(addr, {})
                if freq > 0:
                    client[idx] = [path, freq, 0.0]
                else:
                    client.pop(idx, None)
            elif head == b'DREF' and len(data) >= 9:
                value, = struct.unpack_from('<f', data, 5)
                path = cstr(data[9:509])
                sim.s[path] = value
                sim.derive(0.0)
                print('DREF %s %s = %g' % (addr, path, value), flush=True)
            elif head == b'CMND':
                name = cstr(data[5:])
                print('CMND %s %s%s' % (addr, name, '' if sim.command(name) else ' (no effect here)'), flush=True)
            elif head == b'PREL' and len(data) >= 69:
                start, plane = struct.unpack_from('<ii', data, 5)
                lat, lon, ele, psi, spd = struct.unpack_from('<5d', data, 29)
                print('PREL %s type=%d plane=%d lat=%.6f lon=%.6f ele=%.1fm psi=%.1f spd=%.1fm/s'
                      % (addr, start, plane, lat, lon, ele, psi, spd), flush=True)
                sim.place(lat, lon, ele, psi, spd)
            else:
                print('? %s %r' % (addr, data[:16]), flush=True)
        now = time.monotonic()
        sim.step(now - last)
        last = now
        for addr, client in list(subs.items()):
            due = [(i, e) for i, e in client.items() if e[2] <= now]
            for k in range(0, len(due), 100):
                out = b'RREF,' + b''.join(struct.pack('<if', i, sim.s.get(e[0], 0.0)) for i, e in due[k:k + 100])
                sock.sendto(out, addr)
            for _, e in due:
                e[2] = now + 1.0 / e[1]


if __name__ == '__main__':
    main()
