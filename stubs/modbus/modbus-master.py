#!/usr/bin/env python3
# Stand-in for a Modbus master (a PLC or SCADA poller) talking to the ModBus module, over TCP (MBAP
# header) or RTU on a serial device (a socat pseudo-terminal; CRC-16/MODBUS, low byte first).
# Usage: modbus-master.py tcp HOST PORT REQUEST...   or   modbus-master.py rtu DEVICE REQUEST...
# REQUEST: coils:ADDR:N (FC1), inputs:ADDR:N (FC4), coil:ADDR:on|off (FC5), unit:N (address the
# following requests to slave N; default 1), raw:HEX (RTU bytes sent as given, for framing checks). Each answer is printed on a line: the coil bits (0/1, first
# coil first), the register bytes in hex, the echoed coil write, or "no answer" / "bad ...".
import os
import select
import socket
import struct
import sys
import termios
import time

SLAVE = 1


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


class Tcp:
    def __init__(self, host, port):
        self.s = socket.create_connection((host, int(port)), timeout=3)
        self.tid = 0

    def ask(self, pdu):
        self.tid += 1
        self.s.sendall(struct.pack(">HHHB", self.tid, 0, len(pdu) + 1, SLAVE) + pdu)
        head = self.read(7)
        if head is None:
            return None
        tid, pid, length, unit = struct.unpack(">HHHB", head)
        if tid != self.tid or pid != 0:
            raise ValueError("bad MBAP header %s" % head.hex())
        return self.read(length - 1)

    def read(self, n):
        data = b""
        while len(data) < n:
            try:
                chunk = self.s.recv(n - len(data))
            except socket.timeout:
                return None
            if not chunk:
                return None
            data += chunk
        return data


class Rtu:
    def __init__(self, device):
        self.fd = os.open(device, os.O_RDWR | os.O_NOCTTY)
        attrs = termios.tcgetattr(self.fd)
        attrs[0] = attrs[1] = attrs[3] = 0
        attrs[2] = termios.CS8 | termios.CREAD | termios.CLOCAL
        attrs[4] = attrs[5] = termios.B9600
        termios.tcsetattr(self.fd, termios.TCSANOW, attrs)

    def send(self, frame):
        os.write(self.fd, frame)
        data, end = b"", time.time() + 3
        while time.time() < end:
            if select.select([self.fd], [], [], 0.3)[0]:
                data += os.read(self.fd, 256)
            elif data:
                break
        return data

    def ask(self, pdu):
        frame = bytes([SLAVE]) + pdu
        data = self.send(frame + struct.pack("<H", crc16(frame)))
        if not data:
            return None
        if len(data) < 4 or crc16(data[:-2]) != struct.unpack("<H", data[-2:])[0]:
            raise ValueError("bad CRC in %s" % data.hex())
        return data[1:-2]


def main():
    if sys.argv[1] == "tcp":
        link, requests = Tcp(sys.argv[2], sys.argv[3]), sys.argv[4:]
    else:
        link, requests = Rtu(sys.argv[2]), sys.argv[3:]
    for req in requests:
        kind, *args = req.split(":")
        time.sleep(0.2)  # a poll interval: the slave drops what arrives while it answers
        global SLAVE
        try:
            if kind == "unit":
                SLAVE = int(args[0])
                continue
            if kind == "raw":
                answer = link.send(bytes.fromhex(args[0]))
                print(answer.hex() if answer else "no answer")
                continue
            addr = int(args[0])
            if kind == "coils":
                n = int(args[1])
                pdu = link.ask(struct.pack(">BHH", 1, addr, n))
                if pdu is not None:
                    bits = [(pdu[2 + i // 8] >> (i % 8)) & 1 for i in range(n)]
                    print(" ".join(str(b) for b in bits))
            elif kind == "inputs":
                pdu = link.ask(struct.pack(">BHH", 4, addr, int(args[1])))
                if pdu is not None:
                    print(pdu[2:2 + pdu[1]].hex())
            elif kind == "coil":
                value = 0xFF00 if args[1] == "on" else 0
                pdu = link.ask(struct.pack(">BHH", 5, addr, value))
                if pdu is not None:
                    print("coil %d %s" % struct.unpack(">xHB", pdu[:4]))
            if pdu is None:
                print("no answer")
        except ValueError as e:
            print(e)
        sys.stdout.flush()


main()
