#!/usr/bin/env python3
"""Stand-in for the Blackfin DSP boards of a Rock unit, on its NSSP link; not a rebuild of the boards.

It opens a pseudo-terminal and links the NSSP data path (setting NSSPIOFilename) to it; the host
writes "boards=N" and other settings to the control file (NSSPCtlFilename). A packet is 0xA5 0x5A,
type, board, payload length (u16 big-endian), payload. Each command (type 5, text) is answered by
an ack (type 4) "cmd,status"; status 0 unless an "sps" command is malformed. After "run", every
second brings one data packet (type 2) per channel set by "sps,n,ch,rate,..." and one SOH packet
(type 3) per board; "clr" stops both until the next "run". Channel index k (board*4 + channel)
carries 1000*(k+1)*sin(2*pi*(k+1)*i/sps) counts as 24-bit samples in 32-bit words. The SOH holds
the board's clock (quality 100 once "tim,set" came) and the TCXO DAC value of "tim,dac".

Usage: python3 stubs/rockdsp.py IO_PATH CTL_PATH
It prints "ready" once the link exists, then "BF<n> <command>" for each command received.
"""
import fcntl, math, os, pty, select, struct, sys, time, tty

SYNC = b"\xa5\x5a"


def frame(ptype, board, payload):
    return SYNC + struct.pack(">BBH", ptype, board, len(payload)) + payload


class Board:
    def __init__(self, n):
        self.n = n
        self.channels = {}      # local channel -> sps
        self.running = False
        self.clock_set = False
        self.dac = 0

    def command(self, text):
        f = text.split(",")
        status = 0
        if f[0] == "sps":
            try:
                vals = [int(x) for x in f[1:]]
                if len(vals) != 1 + 2 * vals[0]:
                    raise ValueError
                self.channels = dict(zip(vals[1::2], vals[2::2]))
            except ValueError:
                status = 1
        elif f[0] == "run":
            self.running = True
        elif f[0] == "clr":
            self.running = False
        elif f[0] == "tim" and len(f) > 2 and f[1] == "set":
            self.clock_set = True
        elif f[0] == "tim" and len(f) > 2 and f[1] == "dac":
            self.dac = int(f[2])
        return "%s,%d" % (f[0], status)

    def second(self, sec):
        out = []
        if not self.running:
            return out
        for ch, sps in sorted(self.channels.items()):
            idx = self.n * 4 + ch
            freq = 1 + idx
            s = [int(1000 * (idx + 1) * math.sin(2 * math.pi * freq * i / sps)) << 8 for i in range(sps)]
            out.append(frame(2, self.n, struct.pack(">iiHH%di" % sps, sec, 0, idx, sps, *s)))
        v = [0] * 38
        v[0] = sec
        v[1] = 100 if self.clock_set else 0
        v[18] = self.dac
        out.append(frame(3, self.n, struct.pack(">38ii", *v, 0)))
        return out


def main():
    io_path, ctl_path = sys.argv[1], sys.argv[2]
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(io_path):
        os.remove(io_path)
    os.symlink(os.ttyname(slave), io_path)
    open(ctl_path, "a").close()
    fcntl.fcntl(master, fcntl.F_SETFL, fcntl.fcntl(master, fcntl.F_GETFL) | os.O_NONBLOCK)
    print("ready", flush=True)
    boards = {}
    inbuf, outbuf = b"", b""
    next_sec = int(time.time()) + 1
    while True:
        r, w, _ = select.select([master], [master] if outbuf else [], [], max(0, next_sec - time.time()))
        if r:
            try:
                inbuf += os.read(master, 65536)
            except OSError:
                pass
            while True:
                i = inbuf.find(SYNC)
                if i < 0 or len(inbuf) - i < 6:
                    break
                ptype, bf, n = struct.unpack(">BBH", inbuf[i + 2:i + 6])
                if len(inbuf) - i - 6 < n:
                    break
                payload, inbuf = inbuf[i + 6:i + 6 + n], inbuf[i + 6 + n:]
                if ptype == 5:
                    print("BF%d %s" % (bf, payload.decode("ascii")), flush=True)
                    b = boards.setdefault(bf, Board(bf))
                    outbuf += frame(4, bf, b.command(payload.decode("ascii")).encode("ascii"))
        if w:
            try:
                outbuf = outbuf[os.write(master, outbuf[:4096]):]
            except BlockingIOError:
                pass
        if time.time() >= next_sec:
            with open(ctl_path) as f:
                nbf = [int(l.split("=")[1]) for l in f if l.startswith("boards=")]
            for bf in range(nbf[-1] if nbf else 0):
                for p in boards.setdefault(bf, Board(bf)).second(next_sec - 1):
                    if len(outbuf) < 1 << 20:
                        outbuf += p
            next_sec += 1


if __name__ == "__main__":
    main()
