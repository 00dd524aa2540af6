#!/usr/bin/env python3
# Stand-in for a DFS serial digitizer (read by DFSFrontEnd): on the device end of a socat
# pseudo-terminal pair it sends, in real time, the frames of one mode with samples of its own
# waveform: channel k (from 0) carries offset + round(1000 * (k + 1) * sin(2 pi n / sps)).
#   mode 1: 2 bytes per channel (big-endian) + "\n\r"
#   mode 2: a 5-byte header + 3 bytes per channel (big-endian) + "\n\r"
#   mode 3: the first channel's sample as ASCII digits + "\r"
#   mode 4: 'K', 16, then four 3-byte little-endian samples (channels in turn), a 16-bit frame
#           count and a CRC-16/ARC of the 14 bytes before it (both little-endian)
#   mode 5: 3 bytes per channel (big-endian) + "\n\r"
# Usage: dfs.py DEVICE MODE NCHANNELS SPS [OFFSET [BADCRC]]; with BADCRC = n, every n-th frame of
# mode 4 carries a wrong CRC.
import math
import os
import sys
import time

from mzd24_units import crc16  # the MZD24 stand-in's CRC-16/ARC, in the same folder


def main():
    dev, mode, nch, sps = sys.argv[1], int(sys.argv[2]), int(sys.argv[3]), int(sys.argv[4])
    offset = int(sys.argv[5]) if len(sys.argv) > 5 else 0
    badcrc = int(sys.argv[6]) if len(sys.argv) > 6 and sys.argv[6] else 0
    fd = os.open(dev, os.O_WRONLY)

    def sample(k, n):
        return offset + round(1000 * (k + 1) * math.sin(2 * math.pi * n / sps))

    n = 0
    count = 0
    start = time.time()
    while True:
        frame = b""
        if mode == 4:
            # four samples: one channel's next four, or two channels' next two each
            vals = [sample(i % nch, n + i // nch) for i in range(4)]
            n += 4 // nch
            body = b"".join((v & 0xFFFFFF).to_bytes(3, "little") for v in vals) + count.to_bytes(2, "little")
            crc = crc16(body) ^ (0xFFFF if badcrc and count % badcrc == badcrc - 1 else 0)
            frame = b"K\x10" + body + crc.to_bytes(2, "little")
            count = (count + 1) % 65536
        else:
            if mode == 1:
                frame = b"".join((sample(k, n) & 0xFFFF).to_bytes(2, "big") for k in range(nch)) + b"\n\r"
            elif mode == 2:
                frame = b"DFS" + (n & 0xFFFF).to_bytes(2, "big") + \
                    b"".join((sample(k, n) & 0xFFFFFF).to_bytes(3, "big") for k in range(nch)) + b"\n\r"
            elif mode == 3:
                frame = str(sample(0, n)).encode() + b"\r"
            else:
                frame = b"".join((sample(k, n) & 0xFFFFFF).to_bytes(3, "big") for k in range(nch)) + b"\n\r"
            n += 1
        try:
            os.write(fd, frame)
        except OSError:  # the pseudo-terminal is gone
            return
        delay = start + n / sps - time.time()
        if delay > 0:
            time.sleep(delay)


if __name__ == "__main__":
    main()
