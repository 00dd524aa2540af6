#!/usr/bin/env python3
"""Stand-in for the relay boards that the alarm modules drive (PGAGPIO, RockGPIO, OASISAlarms,
RECMIDSRelays, TriaxAlarm); not a rebuild of any board. It keeps its own relay state and answers
from it.

Binary command set (CommandSet Standard or ProXR), each command behind 0xFE:
  0xFC d / 0x31 d  select device d (no answer)     0x1B       reporting mode (no answer)
  0x21             test: answers 0x55              0x18       answers the relay mask byte
  0x28 m           sets the relays to mask m, answers 0x55
ASCII command set (TriaxAlarm): board 'A'-'P', 'H' (on) or 'L' (off), channel 'A'-'N', CR.
HTTP (CommandSet X600M): GET /state.json?relayNState=0|1&...&watchdog=S sets what it names and
answers the flat JSON {"relay1":"0",...,"relay16":"0","watchdog":"S"}.

Usage: python3 stubs/relayboard.py tcp PORT [ascii]     (on 127.0.0.1)
       python3 stubs/relayboard.py serial PATH [ascii]  (PATH: the board's end of a socat pty pair)
       python3 stubs/relayboard.py http PORT            (on 127.0.0.1)
It prints "ready", then the state after each change: "mask XX" (hex; bit n-1 is relay n) or,
for ASCII, "relay <board><channel> H|L" for each command ("bad command ..." for any other line).
"""
import http.server, os, socket, sys, threading, tty

lock = threading.Lock()
state = {"mask": 0, "watchdog": "0"}


def say(text):
    print(text, flush=True)


def set_mask(mask):
    if mask != state["mask"]:
        state["mask"] = mask
        say("mask %02X" % mask)


def binary(read, write):
    """Serves the binary command set on one link until it closes."""
    while True:
        b = read()
        if b is None:
            return
        if b != 0xFE:
            continue
        cmd = read()
        arg = read() if cmd in (0xFC, 0x31, 0x28) else 0
        if arg is None:
            return
        with lock:
            if cmd == 0x21:
                write(b"\x55")
            elif cmd == 0x18:
                write(bytes([state["mask"] & 0xFF]))
            elif cmd == 0x28:
                set_mask(arg)
                write(b"\x55")


def ascii_(read, write):
    """Serves the ASCII command set on one link until it closes."""
    frame = []
    while True:
        b = read()
        if b is None:
            return
        if b == 13:
            if len(frame) == 3 and frame[1] in b"HL":
                say("relay %c%c %c" % (frame[0], frame[2], frame[1]))
            else:
                say("bad command %r" % bytes(frame))
            frame = []
        else:
            frame.append(b)


class StateHandler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        path, _, query = self.path.partition("?")
        with lock:
            mask = state["mask"]
            for item in query.split("&") if path == "/state.json" else []:
                name, _, value = item.partition("=")
                if name == "watchdog":
                    state["watchdog"] = value
                elif name.startswith("relay") and name.endswith("State"):
                    n = int(name[5:-5]) - 1
                    mask = mask | (1 << n) if value == "1" else mask & ~(1 << n)
            set_mask(mask)
            body = "{" + ",".join('"relay%d":"%d"' % (n + 1, (mask >> n) & 1) for n in range(16)) \
                + ',"watchdog":"%s"}' % state["watchdog"]
        reply = ("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: %d\r\n"
                 "Connection: close\r\n\r\n%s" % (len(body), body))
        self.wfile.write(reply.encode())   # one write, as the modules read the reply once

    def log_message(self, *args):
        pass


def main():
    mode, where = sys.argv[1], sys.argv[2]
    serve = ascii_ if sys.argv[3:] == ["ascii"] else binary
    if mode == "http":
        server = http.server.ThreadingHTTPServer(("127.0.0.1", int(where)), StateHandler)
        say("ready")
        server.serve_forever()
    elif mode == "serial":
        fd = os.open(where, os.O_RDWR | os.O_NOCTTY)
        tty.setraw(fd)
        say("ready")

        def read():
            b = os.read(fd, 1)
            return b[0] if b else None
        serve(read, lambda data: os.write(fd, data))
    else:
        srv = socket.socket()
        srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        srv.bind(("127.0.0.1", int(where)))
        srv.listen(5)
        say("ready")
        while True:
            conn, _ = srv.accept()

            def read(conn=conn):
                try:
                    b = conn.recv(1)
                except OSError:
                    return None
                return b[0] if b else None
            threading.Thread(target=serve, args=(read, conn.sendall), daemon=True).start()


if __name__ == "__main__":
    main()
