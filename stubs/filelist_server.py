#!/usr/bin/env python3
"""Stand-in for a unit's web server as the data-file viewer's web panel (SMARTSViewerContainer)
uses it: "GET /filelist" answers a line "name|size|time" for each file of a folder, and
"GET /<host>/<host>/<name>" answers that file's bytes, each after an HTTP header sent on its
own (a short pause between them); then the connection is closed. The panel's requests end with
their last header line, not a blank line.

    python3 stubs/filelist_server.py FOLDER PORT      (on 127.0.0.1)
"""
import os
import socketserver
import sys
import time


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        request = self.rfile.readline().decode("latin-1").split()
        while True:   # the header lines, up to a blank line or the last one the panel sends
            line = self.rfile.readline().decode("latin-1").strip()
            if not line or line.lower().startswith("connection:"):
                break
        path = request[1] if len(request) > 1 else "/"
        if path == "/filelist":
            body = b""
            for name in sorted(os.listdir(FOLDER)):
                full = os.path.join(FOLDER, name)
                if os.path.isfile(full):
                    stamp = time.strftime("%Y/%m/%d %H:%M:%S", time.gmtime(os.path.getmtime(full)))
                    body += ("%s|%d|%s\r\n" % (name, os.path.getsize(full), stamp)).encode()
            self.reply(b"200 OK", "text/plain", body)
            return
        name = os.path.basename(path.split("/", 3)[-1])
        full = os.path.join(FOLDER, name)
        if os.path.isfile(full):
            with open(full, "rb") as f:
                self.reply(b"200 OK", "application/octet-stream", f.read())
        else:
            self.reply(b"404 Not Found", "text/plain", b"no such file\r\n")

    def reply(self, status, kind, body):
        # the header on its own, as the unit's server sends it, then the body
        self.wfile.write(b"HTTP/1.0 " + status + b"\r\nContent-Type: " + kind.encode()
                         + b"\r\nContent-Length: " + str(len(body)).encode() + b"\r\n\r\n")
        time.sleep(0.2)
        self.wfile.write(body)


if __name__ == "__main__":
    FOLDER = sys.argv[1]
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    with socketserver.ThreadingTCPServer(("127.0.0.1", int(sys.argv[2])), Handler) as server:
        server.serve_forever()
