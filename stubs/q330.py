#!/usr/bin/env python3
"""Stand-in for a Q330 digitizer on 127.0.0.1 (for Q330FrontEnd and the Q330 broadcast commands).

Speaks the UDP packet protocol described in kmi/q330/Q330Defs.java, written here on its own:
registration by challenge and MD5 response on the base port and the logical port's control port,
logical-port info, status, fixed info, calibration counts, token memory and the commands. On the
data port it streams one data record set per second for inputs 1-6 at the rates selected with
C1_SLOG (a sine of its own per input, computed for each sample's time) plus SOH channels (the two
sensor temperatures 1056/1057 follow the unit's own), keeping
at most WINDOW records unacknowledged and resending from the last ack. Each command it takes is
written as a line to the --log file.

  python3 stubs/q330.py --base-port 15330 [--logical-port 1] [--serial HEX] [--auth HEX]
                        [--window 4] [--station NAME] [--log FILE]
"""
import argparse
import hashlib
import math
import os
import select
import socket
import struct
import time

HOST = "127.0.0.1"
EPOCH_2000 = 946684800
SPS = [1, 10, 20, 40, 50, 100, 200]
DELAY_US = [0, 200000, 100000, 50000, 40000, 20000, 10000, 8000]  # filter delay per frequency bit
NAMES = {0x10: "C1_RQSRV", 0x11: "C1_SRVRSP", 0x12: "C1_DSRV", 0x15: "C1_SLOG", 0x17: "C1_CTRL",
         0x18: "C1_SMUX", 0x19: "C1_SPREAMP", 0x1A: "C1_SPGA", 0x1C: "C1_RQFIX", 0x1D: "C1_RQLOG",
         0x1E: "C1_QCAL", 0x1F: "C1_RQSTAT", 0x20: "C1_SRTC", 0x21: "C1_SSC", 0x22: "C1_SMODE",
         0x23: "C1_RQCCNT", 0x41: "C1_RQMEM"}
CTRL = {0x01: "SAVE", 0x02: "REBOOT", 0x04: "RESYNC", 0x100: "FLUSH", 0x200: "POWERCYCLE",
        0x400: "NOPOWERCYCLE"}


def crc_table():
    table = []
    for count in range(256):
        tdata, accum = count << 24, 0
        for _ in range(8):
            if (tdata ^ accum) & 0x80000000:
                accum = ((accum << 1) ^ 0x56070368) & 0xFFFFFFFF
            else:
                accum = (accum << 1) & 0xFFFFFFFF
            tdata = (tdata << 1) & 0xFFFFFFFF
        table.append(accum)
    return table


TABLE = crc_table()


def crc(data):
    value = 0
    for b in data:
        value = ((value << 8) & 0xFFFFFFFF) ^ TABLE[((value >> 24) ^ b) & 0xFF]
    return value


def packet(cmd, seq, ack, payload=b""):
    body = struct.pack(">BBHHH", cmd, 2, len(payload), seq, ack) + payload
    return struct.pack(">I", crc(body)) + body


def compress(samples):
    """First sample, word count, 2-bit map, words: 4 x 8-bit, 2 x 16-bit or 1 x 32-bit diffs."""
    diffs = [b - a for a, b in zip(samples, samples[1:])]
    codes, words, i = [], b"", 0
    while i < len(diffs):
        if len(diffs) - i >= 4 and all(-128 <= d < 128 for d in diffs[i:i + 4]):
            codes.append(1); words += struct.pack(">4b", *diffs[i:i + 4]); i += 4
        elif len(diffs) - i >= 2 and all(-32768 <= d < 32768 for d in diffs[i:i + 2]):
            codes.append(2); words += struct.pack(">2h", *diffs[i:i + 2]); i += 2
        else:
            codes.append(3); words += struct.pack(">i", diffs[i]); i += 1
    amap = bytearray((len(codes) + 3) // 4)
    for n, code in enumerate(codes):
        amap[n // 4] |= code << (6 - 2 * (n % 4))
    return struct.pack(">iH", samples[0], len(codes)) + bytes(amap) + words


def data_blockette(btype, ch, bit, seg, samples):
    body = compress(samples)
    return struct.pack(">BBBBHH", btype, ch, bit, seg, 8 + len(body), len(samples)) + body


class Q330:
    def __init__(self, args):
        self.args = args
        self.serial = int(args.serial, 16)
        self.auth = int(args.auth, 16)
        self.lp = args.logical_port
        self.socks = {}
        for port in (args.base_port, args.base_port + 2 * self.lp, args.base_port + 2 * self.lp + 1):
            s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
            s.bind((HOST, port))
            self.socks[s] = port
        self.data_port = args.base_port + 2 * self.lp + 1
        self.registered = set()   # (server port, client address)
        self.challenges = {}
        self.regnum = 0
        self.masks = [0] * 6
        self.gains = [1] * 6
        self.high_sps = 0
        self.preamps = 0
        self.clock_offset = 0.0
        self.data_client = None
        self.pending = []         # records not yet sent: (seq, bytes)
        self.unacked = []         # (seq, bytes)
        self.last_send = 0.0
        self.seq = 0
        self.last_second = None
        self.log = open(args.log, "a", buffering=1) if args.log else None

    def note(self, text):
        if self.log:
            self.log.write(text + "\n")

    def now(self):
        return time.time() + self.clock_offset

    # ----------------------------------------------------------- commands
    def reply(self, sock, addr, cmd, seq, payload=b""):
        sock.sendto(packet(cmd, 0, seq, payload), addr)

    def handle_cmd(self, sock, port, addr, pkt):
        cmd, seq = pkt[4], struct.unpack(">H", pkt[8:10])[0]
        payload = pkt[12:]
        key = (port, addr)
        if cmd == 0x10:
            if struct.unpack(">Q", payload[:8])[0] != self.serial:
                return self.reply(sock, addr, 0xA2, seq, struct.pack(">H", 1))
            self.regnum = (self.regnum + 1) & 0xFFFF
            challenge = int.from_bytes(os.urandom(8), "big")
            ip = struct.unpack(">I", socket.inet_aton(HOST))[0]
            self.challenges[key] = (challenge, ip, port, self.regnum)
            return self.reply(sock, addr, 0xA1, seq, struct.pack(">QIHH", challenge, ip, port, self.regnum))
        if cmd == 0x11:
            serial, challenge, ip, sport, reg, rnd = struct.unpack(">QQIHHQ", payload[:32])
            text = "%016x%08x%04x%04x%016x%016x%016x" % (challenge, ip, sport, reg, self.auth, self.serial, rnd)
            if self.challenges.pop(key, None) != (challenge, ip, sport, reg) or \
                    hashlib.md5(text.encode()).digest() != payload[32:48]:
                self.note("REFUSED registration from %s:%d" % addr)
                return self.reply(sock, addr, 0xA2, seq, struct.pack(">H", 3))
            self.registered.add(key)
            self.note("REGISTERED port %d" % port)
            return self.reply(sock, addr, 0xA0, seq)
        if cmd == 0x12:
            self.registered.discard(key)
            self.note("C1_DSRV port %d" % port)
            return self.reply(sock, addr, 0xA0, seq)
        if key not in self.registered:
            return self.reply(sock, addr, 0xA2, seq, struct.pack(">H", 2))
        name = NAMES.get(cmd, "0x%02X" % cmd)
        if cmd == 0x1D:
            return self.reply(sock, addr, 0xA4, seq, struct.pack(">HHH", self.lp, 0, self.args.window))
        if cmd == 0x1F:
            return self.reply(sock, addr, 0xA9, seq, struct.pack(">HhiH", *self.status()))
        if cmd == 0x1C:
            return self.reply(sock, addr, 0xA3, seq, self.fixed())
        if cmd == 0x23:
            grounded = [3 * (i + 1) for i in range(6)]
            reference = [self.reference_counts(i) for i in range(6)]
            return self.reply(sock, addr, 0xA5, seq, struct.pack(">12i", *(grounded + reference)))
        if cmd == 0x41:
            net_sta = ("XX" + self.args.station.ljust(5)[:5]).encode()
            tokens = bytes([3, len(net_sta)]) + net_sta
            return self.reply(sock, addr, 0xA6, seq, struct.pack(">HH", 1, len(tokens)) + tokens)
        text = self.apply(cmd, payload)
        self.note("%s %s" % (name, text))
        self.reply(sock, addr, 0xA0, seq)
        if cmd == 0x17 and "REBOOT" in text:
            self.reboot()

    def apply(self, cmd, payload):
        if cmd == 0x15:
            lp, flags = struct.unpack(">HH", payload[:4])
            self.masks = list(payload[4:10])
            if flags & 1:
                self.pending, self.unacked = [], []
            return "masks=%s flush=%d" % (",".join("%02X" % m for m in self.masks), flags & 1)
        if cmd == 0x17:
            flags = struct.unpack(">H", payload[:2])[0]
            if flags & 0x100:
                self.pending, self.unacked = [], []
            return " ".join(v for k, v in sorted(CTRL.items()) if flags & k)
        if cmd == 0x1A:
            self.gains = list(payload[:6])
            self.high_sps = struct.unpack(">H", payload[6:8])[0]
            return "gains=%s high=%d" % (",".join(map(str, self.gains)), self.high_sps)
        if cmd == 0x20:
            sec, usec = struct.unpack(">II", payload[:8])
            self.clock_offset = sec + EPOCH_2000 + usec / 1e6 - time.time()
            return "offset=%.3f" % self.clock_offset
        if cmd == 0x19:
            self.preamps = struct.unpack(">H", payload[:2])[0]
        if cmd == 0x1E:
            return " ".join(str(v) for v in struct.unpack(">7H", payload[:14]))
        return " ".join(str(v) for v in struct.unpack(">%dH" % (len(payload) // 2), payload))

    def reboot(self):
        self.registered.clear()
        self.masks = [0] * 6
        self.data_client = None
        self.pending, self.unacked = [], []

    def status(self):
        t = self.now()
        return (83, 25 + int(2 * math.sin(t / 600.0)), int(5 * math.sin(t / 60.0)), self.preamps)

    def reference_counts(self, i):
        return 1000000 * self.gains[i]

    def fixed(self):
        s = self.serial
        return struct.pack(">QQQQIIHHHHH8i", s, s ^ 0xA1, s ^ 0xB1, s ^ 0xB2, 101, 102,
                           0x0168, 0x0105, 0x0203, 0x0101, 0x0304, *DELAY_US)

    # ----------------------------------------------------------- data
    def wave(self, ch, t):
        return int(round(100 * ch + 1000 * ch * math.sin(2 * math.pi * 0.1 * ch * t)))

    def make_records(self, second):
        blks = []
        for ch in range(1, 7):
            for bit in range(8):
                if not self.masks[ch - 1] & (1 << bit):
                    continue
                sps = SPS[bit] if bit < 7 else (self.high_sps or 250)
                t0 = second - DELAY_US[bit] / 1e6
                samples = [self.wave(ch, t0 + k / sps) for k in range(sps)]
                if sps <= 100:
                    blks.append(data_blockette(0xA0, ch, bit, 0, samples))
                else:
                    parts = [samples[i:i + 100] for i in range(0, sps, 100)]
                    for n, part in enumerate(parts):
                        seg = n | (0x80 if n == len(parts) - 1 else 0)
                        blks.append(data_blockette(0xF0, ch, bit, seg, part))
        if not blks:
            return
        status = self.status()
        for ch, value in ((1001, status[0]), (1002, status[1]), (1004, 120), (1005, 30), (1010, 2048),
                          (1020, 0), (1021, 0xC1), (1050, 1), (1051, -2), (1052, 3),
                          (1056, status[1] - 2), (1057, status[1] - 3)):
            blks.append(struct.pack(">BBHi", 0x10, 0, ch, value))
        head = struct.pack(">Ii", second - EPOCH_2000, status[2])
        body = b""
        for blk in blks:
            if body and len(body) + len(blk) > 540:
                self.queue(head + body)
                body = b""
            body += blk
        self.queue(head + body)

    def queue(self, record):
        self.pending.append((self.seq, packet(0x00, self.seq, 0, record)))
        self.seq = (self.seq + 1) & 0xFFFF
        del self.pending[:-1000]

    def handle_ack(self, ack):
        while self.unacked and ((ack - self.unacked[0][0]) & 0xFFFF) < 0x8000:
            self.unacked.pop(0)
            self.last_send = time.time()

    def send_window(self, sock):
        if self.data_client is None:
            return
        if self.unacked and time.time() - self.last_send > 1.0:
            for _, pkt in self.unacked:      # no progress: resend from the last ack
                sock.sendto(pkt, self.data_client)
            self.last_send = time.time()
        while self.pending and len(self.unacked) < self.args.window:
            item = self.pending.pop(0)
            sock.sendto(item[1], self.data_client)
            self.unacked.append(item)
            self.last_send = time.time()

    def run(self):
        data_sock = [s for s, p in self.socks.items() if p == self.data_port][0]
        while True:
            ready, _, _ = select.select(list(self.socks), [], [], 0.05)
            for sock in ready:
                pkt, addr = sock.recvfrom(2048)
                port = self.socks[sock]
                if len(pkt) < 12 or struct.unpack(">I", pkt[:4])[0] != crc(pkt[4:]) or \
                        struct.unpack(">H", pkt[6:8])[0] != len(pkt) - 12:
                    continue
                if port != self.data_port:
                    self.handle_cmd(sock, port, addr, pkt)
                elif pkt[4] == 0x0B and any(p != self.data_port for p, _ in self.registered):
                    self.data_client = addr
                    self.pending[:0], self.unacked = self.unacked, []
                    self.note("DT_OPEN from %s:%d" % addr)
                elif pkt[4] == 0x0A and addr == self.data_client:
                    self.handle_ack(struct.unpack(">H", pkt[10:12])[0])
            second = int(self.now())
            if second != self.last_second:
                self.last_second = second
                if self.data_client is not None:
                    self.make_records(second)
            self.send_window(data_sock)


def main():
    parser = argparse.ArgumentParser(description="Q330 digitizer stand-in on 127.0.0.1")
    parser.add_argument("--base-port", type=int, default=5330)
    parser.add_argument("--logical-port", type=int, default=1)
    parser.add_argument("--serial", default="0000000000000000")
    parser.add_argument("--auth", default="0000000000000000")
    parser.add_argument("--window", type=int, default=4)
    parser.add_argument("--station", default="1")
    parser.add_argument("--log")
    Q330(parser.parse_args()).run()


if __name__ == "__main__":
    main()
