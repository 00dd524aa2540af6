#!/usr/bin/env python3
"""Stand-in for MZD24 digitizer units on an RS-485 line, the devices behind kmi.mzd24 (MZD24Group,
MZD24IOManifold, MZD24Digitizer) and so behind the MZD24FrontEnd and TSASMAFrontEnd modules. It is
not a digitizer: its PPS is the second boundary of this machine's clock and its three channels
are a waveform of its own.

It answers the line protocol that kmi.mzd24.MZD24Pkt and MZD24Digitizer describe, on one end of a
socat pseudo-terminal pair, the program on the other:
    socat pty,raw,echo=0,link=/tmp/mzd0 pty,raw,echo=0,link=/tmp/mzd1 &
    python3 stubs/mzd24_units.py /tmp/mzd1 1001,1002 [firefly]
Each serial number is one unit. Running units keep each whole second of data (unit time, set by
SETTIME) and hand it on at the next DATA poll, compressed as kmi.tools.GenComp reads it. Sample i
of each second, with t = i/sps (the waves repeat each second), A = 1000 * gain, s = serial % 1000:
    X = round(A sin(2 pi t)) + s, Y = round(A sin(4 pi t)) + 50000 + s,
    Z = round(A sin(10 pi t)) - 50000 + s,
plus 5000 on every channel during the second scheduled by FT. "firefly" sends the blocks in the
order Y, X, Z.
"""
import math
import os
import struct
import sys
import time
import tty

(DISCOVER, VERSION, STOP, SELFTEST, WAITPPS, SETTIME, SPS, GAIN, START, DATA, FT, IMAGE,
 WRITE) = range(1, 14)
REPLY = 0x80
BROADCAST = 0xFFFFFFFF


def crc16(data):
    """CRC-16/ARC (polynomial 0x8005 reflected, start 0)."""
    crc = 0
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def packet(cmd, status, serial, data=b""):
    body = struct.pack(">BBBBIH", 0xAA, 0x55, cmd, status, serial, len(data)) + data
    return body + struct.pack(">H", crc16(body))


def compress(samples):
    """First differences, 1-5 bytes each by the top bits of the first byte."""
    out, prev = bytearray(), 0
    for v in samples:
        d = v - prev
        prev = v
        if -64 <= d < 64:
            out.append(d & 0x7F)
        elif -(1 << 13) <= d < (1 << 13):
            out += struct.pack(">H", 0x8000 | (d & 0x3FFF))
        elif -(1 << 20) <= d < (1 << 20):
            out += struct.pack(">I", 0xC00000 | (d & 0x1FFFFF))[1:]
        else:
            out += bytes([0xE0]) + struct.pack(">i", d)
    return bytes(out)


class Unit:
    def __init__(self, serial, firefly):
        self.serial = serial
        self.firefly = firefly
        self.version = "1.00"
        self.offset = 0            # unit seconds - this machine's seconds
        self.sps, self.gain = 100, 1
        self.running = False
        self.next_sec = 0          # first unit second not yet kept
        self.seconds = []          # kept whole seconds, oldest first
        self.ft = 0
        self.image = bytearray()

    def samples(self, sec):
        a, s = 1000 * self.gain, self.serial % 1000
        chans = []
        for f, dc in ((1, 0), (2, 50000), (5, -50000)):
            chans.append([round(a * math.sin(2 * math.pi * f * i / self.sps)) + dc + s
                          + (5000 if sec == self.ft else 0) for i in range(self.sps)])
        return chans

    def keep_seconds(self):
        now = int(time.time()) + self.offset
        while self.running and self.next_sec < now:
            x, y, z = (compress(c) for c in self.samples(self.next_sec))
            blocks = (y, x, z) if self.firefly else (x, y, z)
            second, third = 16 + len(blocks[0]), 16 + len(blocks[0]) + len(blocks[1])
            self.seconds = self.seconds[-9:] + [struct.pack(">IIII", self.next_sec, self.sps, second, third)
                                                + b"".join(blocks)]
            self.next_sec += 1

    def handle(self, cmd, data):
        """Returns (status, reply data) for a command addressed to this unit."""
        arg = struct.unpack(">i", data[:4])[0] if len(data) >= 4 else 0
        if cmd == VERSION:
            return 0, self.version.encode()
        if cmd == STOP:
            self.running, self.seconds = False, []
        elif cmd == SELFTEST:
            return 0, struct.pack(">I", 0)
        elif cmd == WAITPPS:
            time.sleep(math.ceil(time.time()) - time.time())
        elif cmd == SETTIME:
            self.offset = arg - int(time.time())
        elif cmd == SPS and 0 < arg <= 4000:
            self.sps = arg
        elif cmd == GAIN:
            self.gain = arg
        elif cmd == START:
            self.running, self.seconds = True, []
            self.next_sec = int(time.time()) + self.offset + 1
        elif cmd == DATA:
            self.keep_seconds()
            return 0, self.seconds.pop(0) if self.seconds else b""
        elif cmd == FT:
            self.ft = arg
        elif cmd == IMAGE:
            off = arg
            self.image[off:off + len(data) - 4] = data[4:]
        elif cmd == WRITE:
            if arg != len(self.image):
                return 1, b""
            self.version = "image %d bytes, CRC %04x" % (arg, crc16(self.image))
            self.image = bytearray()
        else:
            return 0xFF, b""
        return 0, b""


def main():
    if len(sys.argv) < 3:
        sys.exit("usage: mzd24_units.py <pty> <serial>[,<serial>...] [firefly]")
    fd = os.open(sys.argv[1], os.O_RDWR | os.O_NOCTTY)
    tty.setraw(fd)
    firefly = sys.argv[3:] == ["firefly"]
    units = [Unit(int(s), firefly) for s in sys.argv[2].split(",")]
    buf = bytearray()
    while True:
        buf += os.read(fd, 4096)
        while True:
            start = buf.find(b"\xaa\x55")
            if start < 0:
                del buf[:-1]
                break
            del buf[:start]
            if len(buf) < 10:
                break
            n = struct.unpack(">H", buf[8:10])[0]
            if len(buf) < 12 + n:
                break
            pkt, buf = bytes(buf[:12 + n]), buf[12 + n:]
            if struct.unpack(">H", pkt[-2:])[0] != crc16(pkt[:-2]) or pkt[2] & REPLY:
                continue
            cmd, serial, data = pkt[2], struct.unpack(">I", pkt[4:8])[0], pkt[10:-2]
            for u in units:
                if cmd == DISCOVER and serial == BROADCAST:
                    lo, hi = struct.unpack(">II", data[:8])
                    if lo <= u.serial <= hi:
                        os.write(fd, packet(cmd | REPLY, 0, u.serial))
                elif serial == u.serial:
                    status, reply = u.handle(cmd, data)
                    os.write(fd, packet(cmd | REPLY, status, u.serial, reply))


if __name__ == "__main__":
    main()
