#!/usr/bin/env python3
"""Stand-in for a Trimble TSIP GPS timing receiver, the device behind kmi.trimble.ATGIOManager
("atg") and kmi.trimble.CopernicusIOManager ("copernicus"). It is not a receiver: it has no sky,
only the clock of this machine and a few satellites it pretends to track.

It talks TSIP (DLE id data DLE ETX, DLE doubled inside, big-endian values) on one end of a socat
pseudo-terminal pair, the program on the other:
    socat pty,raw,echo=0,link=/tmp/gps0 pty,raw,echo=0,link=/tmp/gps1 &
    python3 stubs/tsip_gps.py /tmp/gps1 atg
Each UTC second it sends the time packet (atg: 0x8F-AD, copernicus: 0x8F-AB, then 0x8F-AC) built
from the clock.
It keeps the settings it is sent (0xBB, 0x8E-xx, 0x35) and reports them back (0xBB, 0x8F-xx,
0x55), and answers the requests 0x1F, 0x24, 0x26, 0x27, 0x37 and 0x8E-AC from its state.
"""
import os
import select
import struct
import sys
import time
import tty

DLE, ETX = 0x10, 0x03
GPS_EPOCH = 315964800          # 1980-01-06 in Unix seconds
LEAP_SECS = 18                 # GPS - UTC
LAT, LON, ALT = 0.6503, -2.0637, 120.0   # antenna position (radians, radians, metres)
SATS = [(2, 44.0), (5, 41.5), (12, 37.0), (25, 43.5)]   # tracked PRN, signal level (dB-Hz)


def frame(pid, data):
    body = bytes([pid]) + bytes(data)
    return bytes([DLE]) + body[:1] + body[1:].replace(bytes([DLE]), bytes([DLE, DLE])) + bytes([DLE, ETX])


class Receiver:
    def __init__(self, fd, model):
        self.fd = fd
        self.model = model
        self.settings = {0xBB: bytearray([0x00] + [0] * 42), 0x35: bytearray(4)}
        self.events = 0
        self.inbuf = bytearray()

    def send(self, pid, data):
        os.write(self.fd, frame(pid, data))

    def gps_time(self, now):
        gps = int(now) - GPS_EPOCH + LEAP_SECS
        return gps // 604800, gps % 604800

    def time_packet(self, now):
        t = time.gmtime(int(now))
        hms_dmy = bytes([t.tm_hour, t.tm_min, t.tm_sec, t.tm_mday, t.tm_mon])
        self.events = (self.events + 1) & 0xFFFF
        if self.model == "atg":     # primary UTC time 0x8F-AD
            data = struct.pack(">BHd", 0xAD, self.events, 0.0) + hms_dmy + struct.pack(">HBBBB", t.tm_year, 0, 0x03, 0, 0)
        else:                       # primary timing 0x8F-AB, UTC fields
            week, tow = self.gps_time(now)
            data = struct.pack(">BIHhB", 0xAB, tow, week, LEAP_SECS, 0x03) + bytes(reversed(hms_dmy[:3])) \
                + hms_dmy[3:] + struct.pack(">H", t.tm_year)
        self.send(0x8F, data)
        if self.model == "copernicus":   # its supplemental timing packet follows each second
            self.supplemental()

    def supplemental(self):
        """0x8F-AC: receiver mode, no faults (healthy), position."""
        self.send(0x8F, struct.pack(">BBBBIHHBBBBffIff", 0xAC, 7, 0, 100, 0, 0, 0, 0, 0, 0, 0,
                                    0.0, 0.0, 0x8000, 0.0, 30.0)
                  + struct.pack(">dddff", LAT, LON, ALT, 0.0, 0.0))

    def handle(self, pid, data):
        if pid == 0xBB:                      # receiver configuration: set what is not 0xFF, report
            cfg = self.settings[0xBB]
            for i, b in enumerate(data[1:len(cfg)], 1):
                if b != 0xFF:
                    cfg[i] = b
            self.send(0xBB, cfg)
        elif pid == 0x8E and data[:1] == b"\xac":   # supplemental timing request
            self.supplemental()
        elif pid == 0x8E and data:           # a setting: keep it, report it as 0x8F with its subcode
            key = (0x8E, data[0])
            if len(data) > 1:
                self.settings[key] = bytes(data[1:])
            self.send(0x8F, bytes(data[:1]) + self.settings.get(key, b""))
        elif pid == 0x35:                    # I/O options
            if len(data) == 4:
                self.settings[0x35] = bytearray(data)
            self.send(0x55, self.settings[0x35])
        elif pid == 0x1F:                    # software versions: application 1.30, core 2.05
            self.send(0x45, bytes([1, 30, 6, 15, 118, 2, 5, 3, 9, 117]))
        elif pid == 0x26:                    # health: doing fixes, no faults; machine code
            self.send(0x46, bytes([0x00, 0x00]))
            self.send(0x4B, bytes([0x5A, 0x00, 0x01]))
        elif pid == 0x24:                    # satellite selection: 3-D auto, DOPs, PRNs
            self.send(0x6D, bytes([len(SATS) << 4 | 0x04]) + struct.pack(">ffff", 1.8, 1.1, 1.4, 1.0)
                      + bytes(prn for prn, _ in SATS))
        elif pid == 0x27:                    # signal levels
            self.send(0x47, bytes([len(SATS)]) + b"".join(struct.pack(">Bf", prn, snr) for prn, snr in SATS))
        elif pid == 0x37:                    # last fix: time of week and week
            week, tow = self.gps_time(time.time())
            self.send(0x57, struct.pack(">BBfH", 0x08, 0x00, float(tow), week))
        else:                                # unparsable packet
            self.send(0x13, bytes([pid]) + bytes(data))

    def receive(self, chunk):
        """Takes whole packets from the bytes read so far and handles each."""
        self.inbuf += chunk
        while True:
            start = self.inbuf.find(bytes([DLE]))
            if start < 0:
                self.inbuf.clear()
                return
            del self.inbuf[:start]
            i, body = 1, bytearray()
            while i + 1 < len(self.inbuf):
                b = self.inbuf[i]
                if b == DLE and self.inbuf[i + 1] == DLE:
                    body.append(DLE)
                    i += 2
                elif b == DLE and self.inbuf[i + 1] == ETX:
                    break
                elif b == DLE:               # a lone DLE starts a new packet: drop the partial one
                    body = None
                    break
                else:
                    body.append(b)
                    i += 1
            else:
                return                       # incomplete: wait for more bytes
            del self.inbuf[:i + (2 if body is not None else 0)]
            if body and body[0] not in (DLE, ETX):
                self.handle(body[0], bytes(body[1:]))


def main():
    if len(sys.argv) != 3 or sys.argv[2] not in ("atg", "copernicus"):
        sys.exit("usage: tsip_gps.py <pty> atg|copernicus")
    fd = os.open(sys.argv[1], os.O_RDWR | os.O_NOCTTY)
    tty.setraw(fd)
    rx = Receiver(fd, sys.argv[2])
    next_sec = int(time.time()) + 1
    while True:
        ready, _, _ = select.select([fd], [], [], max(0.0, next_sec - time.time()))
        if ready:
            rx.receive(os.read(fd, 512))
        if time.time() >= next_sec:
            rx.time_packet(next_sec)
            next_sec = int(time.time()) + 1


if __name__ == "__main__":
    main()
