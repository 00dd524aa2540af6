#!/usr/bin/env python3
"""Stand-in for the PC host program of the legacy recorder (what talks to the runtime's
AltusTCPEmulator / AltusRS232Emulator modules). It plays the terminal user in command mode and
the host program in block mode, and prints what it decodes.

    python3 altus_host.py 127.0.0.1:PORT|/dev/ttyX REQUEST...

Requests, run in order:
    cmd "LINE"        type LINE at the "* " prompt, print the answer up to the next prompt
    block             type BLOCK: the link enters block mode
    params | status | extstatus
    dir PATH          open the directory, print its entries
    get NAME FILE     download NAME into FILE
    trigger | detrigger | settime SECONDS_SINCE_1980 | summary NAME
    sds SECONDS       start the real-time stream, print its records for SECONDS, stop it
                      (and count the records that still come in the next 2 s)
    command           a carriage return: back to command mode
Block frame: 'K' 'P', type, seq, sub-channel, short id, short length, data, short sum of the
bytes from type to the end of the data (all big-endian); a reply's type is the request's | 0x80,
0x80 is an acknowledgement {request, status}.
"""
import os, socket, struct, sys, termios, time, tty

class Link:
    def __init__(self, where):
        if ':' in where:
            host, port = where.rsplit(':', 1)
            self.sock = socket.create_connection((host, int(port)), timeout=30)
            self.fd = None
        else:
            self.sock = None
            self.fd = os.open(where, os.O_RDWR | os.O_NOCTTY)
            tty.setraw(self.fd)
        self.buf = b''
        self.prompted = False     # the "* " prompt has been read

    def send(self, data):
        if self.sock:
            self.sock.sendall(data)
        else:
            os.write(self.fd, data)

    def prompt(self):
        """A carriage return (a serial line shows no prompt by itself); waits for the prompt."""
        self.send(b'\r')
        self.read_until(b'* ')
        while self.fill(0.3):
            pass
        self.buf, self.prompted = b'', True

    def fill(self, timeout):
        if self.sock:
            self.sock.settimeout(timeout)
            try:
                got = self.sock.recv(65536)
            except socket.timeout:
                return False
            if not got:
                raise EOFError('link closed')
        else:
            import select
            if not select.select([self.fd], [], [], timeout)[0]:
                return False
            got = os.read(self.fd, 65536)
        self.buf += got
        return True

    def read_until(self, marker, timeout=30):
        end = time.time() + timeout
        while marker not in self.buf:
            if time.time() > end:
                raise TimeoutError('no %r in %r' % (marker, self.buf))
            self.fill(0.5)
        i = self.buf.index(marker) + len(marker)
        text, self.buf = self.buf[:i], self.buf[i:]
        return text

    def take(self, n, timeout=30):
        end = time.time() + timeout
        while len(self.buf) < n:
            if time.time() > end:
                raise TimeoutError('packet stopped short')
            self.fill(0.5)
        data, self.buf = self.buf[:n], self.buf[n:]
        return data

seq = 0

def frame(code, data=b''):
    body = struct.pack('>BBBHH', code, seq & 0xFF, 0, 0, len(data)) + data
    return b'KP' + body + struct.pack('>H', sum(body) & 0xFFFF)

def packet(link, timeout=30):
    """The next packet: (type, seq, data)."""
    link.read_until(b'KP', timeout)
    code, sq, sub, ident, n = struct.unpack('>BBBHH', link.take(7))
    data = link.take(n)
    s, = struct.unpack('>H', link.take(2))
    body = struct.pack('>BBBHH', code, sq, sub, ident, n) + data
    if s != sum(body) & 0xFFFF:
        raise ValueError('bad checksum')
    return code, sq, data

def request(link, code, data=b'', reply=None):
    """Sends a request; returns the reply of the same sequence (type, data)."""
    global seq
    seq = (seq + 1) & 0xFF
    link.send(frame(code, data))
    while True:
        t, sq, d = packet(link)
        if sq == seq and t in (reply or code | 0x80, 0x80):
            return t, d

def text(b):
    return b.split(b'\0')[0].decode('latin-1').strip()

def s1980(s):
    return time.strftime('%Y-%m-%d %H:%M:%S', time.gmtime(s + 315532800))

def ack(t, d):
    return 'ack %d status %d' % (d[0], d[1]) if t == 0x80 else None

def show_params(d):
    # unit block: instrument(1) size(2) installed(1) used(1) max(1) app(2) station(6) site(18)
    # comment(34) user codes(8) kb votes(2) ext votes(2) serial(4) lat(4) lon(4) elev(2) locks(8)
    # gps status(2) battery(2) temperature(2) clock(1) channel map(4) votes(2+2) pre/post/min(2*3) sps(2)
    instrument, size, installed, used, maxch = struct.unpack_from('>BHBBB', d, 0)
    station = text(d[8:14])
    pre, post, minrun, sps = struct.unpack_from('>hhhh', d, 115)
    print('params size %d instrument %d channels %d/%d/%d station %s pre %d post %d minrun %d sps %d'
          % (size, instrument, installed, used, maxch, station, pre, post, minrun, sps))

def show_status(d):
    t, events = struct.unpack_from('>iH', d, 0)
    serial, errors, trig, clock, drive_a, drive_b, batt, faults = struct.unpack_from('>iHBBqqhi', d, 12)
    print('status time %s events %d station %s serial %d triggered %d acquiring %d driveA %d battery %.1f'
          % (s1980(t), events, text(d[6:12]), serial, (trig >> 1) & 1, trig & 1, drive_a, batt / 10))

def show_extstatus(d):
    temp, clock, gps, lat, lon, alt = struct.unpack_from('>hBhddh', d, 0)
    print('extstatus temperature %.1f clock %d gps %d latitude %.4f longitude %.4f altitude %d'
          % (temp / 10, clock, gps, lat, lon, alt))

def main(argv):
    if len(argv) < 3:
        sys.exit(__doc__)
    link = Link(argv[1])
    args = argv[2:]
    while args:
        what = args.pop(0)
        if what == 'cmd':
            line = args.pop(0)
            if not link.prompted:
                link.prompt()
            link.send(line.encode() + b'\r')
            try:
                answer = link.read_until(b'\r\n* ')[:-2]
            except EOFError:                # Q hangs up
                answer, link.buf = link.buf, b''
            link.prompted = True
            print(answer.decode('latin-1').replace('\r', ''), end='')
        elif what == 'block':
            if not link.prompted:
                link.prompt()
            link.send(b'BLOCK\r')
            link.prompted = False
            link.read_until(b'Block mode\r\n')
            print('block mode')
            time.sleep(0.5)
        elif what == 'command':
            link.prompt()
            print('command mode')
        elif what in ('params', 'status', 'extstatus'):
            t, d = request(link, *{'params': (1,), 'status': (3,), 'extstatus': (30, b'', 0x86)}[what])
            print(ack(t, d)) if t == 0x80 else globals()['show_' + what](d)
        elif what == 'dir':
            t, d = request(link, 12, args.pop(0).encode())
            if d[1] != 1:
                print('no such directory')
                continue
            while True:
                t, d = request(link, 4)
                if not d:
                    break
                for i in range(0, len(d), 22):
                    e = d[i:i + 22]
                    size, when = struct.unpack_from('>Ii', e, 14)
                    print('entry %s %s %d %s%s' % (text(e[:13]), s1980(when), size,
                          'D' if e[13] & 0x10 else '-', 'A' if e[13] & 0x20 else '-'))
        elif what == 'get':
            name, out = args.pop(0), args.pop(0)
            t, d = request(link, 14, name.encode())
            if d[1] != 1:
                print('no such file')
                continue
            data = b''
            while True:
                t, d = request(link, 5)
                if not d:
                    break
                data += d
            open(out, 'wb').write(data)
            print('got %s %d bytes' % (name, len(data)))
        elif what in ('trigger', 'detrigger'):
            print(ack(*request(link, 24 if what == 'trigger' else 25)))
        elif what == 'settime':
            print(ack(*request(link, 26, struct.pack('>i', int(args.pop(0))))))
        elif what == 'summary':
            t, d = request(link, 27, args.pop(0).encode())
            if t == 0x80:
                print(ack(t, d))
                continue
            nch, bits, flags, sps, scans, trig, trig_ms, start, start_ms, tmap, cmap = \
                struct.unpack_from('>BBBHiihihii', d, 0)
            print('summary channels %d bits %d sps %d scans %d start %s.%03d trigger %s.%03d'
                  % (nch, bits, sps, scans, s1980(start), start_ms, s1980(trig), trig_ms))
            for i in range(nch):
                mx, mxo, mn, mno, fs, sens = struct.unpack_from('>iiiiff', d, 29 + 32 * i)
                print('channel %d %s max %d at %d min %d at %d' % (i + 1, text(d[29 + 32 * i + 24:29 + 32 * i + 30]),
                      mx, mxo, mn, mno))
        elif what == 'sds':
            secs = float(args.pop(0))
            print(ack(*request(link, 32, b'\1')))
            end = time.time() + secs
            while time.time() < end:
                try:
                    t, sq, d = packet(link, max(end - time.time(), 0.1))
                except TimeoutError:
                    break
                if t == 0x8A:
                    serial, rec, ch, flags, start, ms, sps, n = struct.unpack_from('>iiBBihhh', d, 0)
                    samples = [int.from_bytes(d[20 + 3 * i:23 + 3 * i], 'big', signed=True) for i in range(n)]
                    print('sds record %d channel %d start %s.%03d sps %d samples %s'
                          % (rec, ch, s1980(start), ms, sps, ' '.join(map(str, samples))))
            print(ack(*request(link, 32, b'\0')))
            late, end = 0, time.time() + 2
            while time.time() < end:
                try:
                    late += packet(link, max(end - time.time(), 0.1))[0] == 0x8A
                except TimeoutError:
                    break
            print('sds records after stop %d' % late)
        else:
            sys.exit('unknown request ' + what)
        sys.stdout.flush()

if __name__ == '__main__':
    main(sys.argv)
