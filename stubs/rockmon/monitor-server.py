#!/usr/bin/env python3
# Stand-in for the monitor server that RockMonClient reports to (through kmi.rockmon.RMClient).
# Each connection brings one report: "key=value" lines ended by an empty line. The report is
# appended to RECORD_FILE (its lines, then a line "--"), and the answer holds "<Request>=1" for each
# REQUEST given (KBTri, SNSCal, RHRestart, Reboot), in the answer to the first report only, then
# an empty line.
# Usage: monitor-server.py PORT RECORD_FILE [REQUEST ...]   (listens on 127.0.0.1)
import socketserver
import sys

port, record, pending = int(sys.argv[1]), sys.argv[2], sys.argv[3:]


class Report(socketserver.StreamRequestHandler):
    def handle(self):
        global pending
        lines = []
        for raw in self.rfile:
            line = raw.decode("latin-1").rstrip("\r\n")
            if not line:
                break
            lines.append(line)
        with open(record, "a") as f:
            f.write("\n".join(lines + ["--"]) + "\n")
        answer = "".join(r + "=1\n" for r in pending) + "\n"
        pending = []
        self.wfile.write(answer.encode())


socketserver.TCPServer.allow_reuse_address = True
with socketserver.TCPServer(("127.0.0.1", port), Report) as server:
    server.serve_forever()
