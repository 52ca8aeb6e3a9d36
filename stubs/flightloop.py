"""Shared by the traffic stand-ins (stubs/netmap, stubs/adsb): aircraft flying closed loops of
(lat, lon, alt) points, their position computed from the clock so that they move between polls."""
import math


def nm(a, b):
    dlat = (b[0] - a[0]) * 60
    dlon = (b[1] - a[1]) * 60 * math.cos(math.radians((a[0] + b[0]) / 2))
    return math.hypot(dlat, dlon), math.degrees(math.atan2(dlon, dlat)) % 360


def fly(loop, kt, t):
    """Where an aircraft at kt knots is after t seconds round its closed loop:
    lat, lon, alt, track, climb per second in alt's unit (track and climb None when parked)."""
    if kt == 0:
        return loop[0][0], loop[0][1], loop[0][2], None, None
    legs = [(a, b) + nm(a, b) for a, b in zip(loop, loop[1:] + loop[:1])]
    s = kt * t / 3600 % sum(l[2] for l in legs)
    for a, b, d, trk in legs:
        if s <= d:
            break
        s -= d
    f = s / d
    return a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1]), a[2] + f * (b[2] - a[2]), trk, \
        (b[2] - a[2]) / (d / kt * 3600)
