#!/usr/bin/env python3
"""Stand-in for the receivers of QSCDPush's UDP packets (QSCD intensity packets, 120 bytes).

QSCDPush binds the same UDP port it sends to, so no ordinary listener on this machine can bind it.
This receiver reads a raw IP socket instead (needs root), takes the UDP datagrams sent to --port
on 127.0.0.1, checks each packet's CRC (CRC32, or with --q330crc the Q330 CRC) over bytes 4..119
and writes one line per packet to --out: the check result and the packet in hex.

  sudo python3 stubs/qscd_receiver.py --port 9908 --out qscd.txt [--q330crc]
"""
import argparse
import socket
import struct
import zlib

from q330 import crc as q330_crc  # the Q330 stand-in's CRC, in the same folder


def main():
    parser = argparse.ArgumentParser(description="Receiver of QSCD packets on 127.0.0.1")
    parser.add_argument("--port", type=int, default=9908)
    parser.add_argument("--out", required=True)
    parser.add_argument("--q330crc", action="store_true")
    args = parser.parse_args()
    raw = socket.socket(socket.AF_INET, socket.SOCK_RAW, socket.IPPROTO_UDP)
    with open(args.out, "a", buffering=1) as out:
        while True:
            pkt = raw.recv(65535)
            ihl = (pkt[0] & 0x0F) * 4
            if pkt[16:20] != socket.inet_aton("127.0.0.1"):
                continue
            sport, dport, length = struct.unpack(">HHH", pkt[ihl:ihl + 6])
            data = pkt[ihl + 8:ihl + length]
            if dport != args.port or len(data) != 120:
                continue
            crc = q330_crc(data[4:]) if args.q330crc else zlib.crc32(data[4:])
            ok = "OK" if struct.unpack(">I", data[:4])[0] == crc else "BADCRC"
            out.write("%s %s\n" % (ok, data.hex()))


if __name__ == "__main__":
    main()
