#!/usr/bin/env python3
# Stand-in for a SeedLink server (read by SLinkMirror), on 127.0.0.1. After a client sends
# "DATA\r" it streams, in real time, each 512-byte miniSEED record as soon as its samples are due,
# behind an 8-byte header "SL" + 6 hex digits of sequence. The records (station STUB, network XX,
# location 00, channels HHZ and HHN, 100 sps, 32-bit integers, 112 samples each) hold its own
# waveform: at time t (s) channel k (from 0) carries round(1000 * (k + 1) * sin(2 pi t)).
# Usage: seedlink.py PORT
import math
import socket
import struct
import sys
import threading
import time

SPS, PER_RECORD, CHANNELS = 100, 112, ("HHZ", "HHN")


def record(seq, channel, k, start_ms):
    t = time.gmtime(start_ms // 1000)
    samples = [round(1000 * (k + 1) * math.sin(2 * math.pi * (start_ms + i * 10) / 1000.0)) for i in range(PER_RECORD)]
    head = b"%06dD " % (seq % 1000000) + b"STUB " + b"00" + channel.encode() + b"XX"
    head += struct.pack(">HHBBBBH", t.tm_year, t.tm_yday, t.tm_hour, t.tm_min, t.tm_sec, 0, (start_ms % 1000) * 10)
    head += struct.pack(">HhhBBBBiHH", PER_RECORD, SPS, 1, 0, 0, 0, 1, 0, 64, 48)
    head += struct.pack(">HHBBBB", 1000, 0, 3, 1, 9, 0)
    rec = head.ljust(64, b"\0") + struct.pack(">%di" % PER_RECORD, *samples)
    return rec.ljust(512, b"\0")


def serve(conn):
    buf = b""
    while b"DATA\r" not in buf:
        data = conn.recv(100)
        if not data:
            return
        buf += data
    start = (int(time.time() * 1000) // 1000) * 1000
    seq, n = 0, 0
    try:
        while True:
            due = start + (n + PER_RECORD) * 10
            delay = due / 1000.0 - time.time()
            if delay > 0:
                time.sleep(delay)
            for k, ch in enumerate(CHANNELS):
                seq += 1
                conn.sendall(b"SL%06X" % seq + record(seq, ch, k, start + n * 10))
            n += PER_RECORD
    except OSError:
        pass
    finally:
        conn.close()


def main():
    srv = socket.socket()
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind(("127.0.0.1", int(sys.argv[1])))
    srv.listen(4)
    print("ready", flush=True)
    while True:
        conn, _ = srv.accept()
        threading.Thread(target=serve, args=(conn,), daemon=True).start()


if __name__ == "__main__":
    main()
