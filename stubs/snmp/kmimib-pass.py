#!/usr/bin/env python3
# snmpd "pass" script serving the values file that SnmpHandler writes (default /tmp/KmiMibValues.txt,
# or the path given as first argument): lines "<oid> <type> <value>" under .1.3.6.1.4.1.59635.
# snmpd.conf:  pass .1.3.6.1.4.1.59635 /usr/bin/python3 <this file> [values file]
# snmpd calls it with -g OID (get), -n OID (get-next) or -s OID TYPE VALUE (set, refused).
import sys

args = sys.argv[1:]
path = "/tmp/KmiMibValues.txt"
if args and not args[0].startswith("-"):
    path = args.pop(0)

def key(oid):
    return [int(p) for p in oid.strip(".").split(".") if p]

rows = []
try:
    with open(path) as f:
        for line in f:
            parts = line.rstrip("\n").split(" ", 2)
            if len(parts) == 3:
                rows.append((key(parts[0]), parts[0], parts[1].lower(), parts[2]))
except OSError:
    pass
rows.sort()

if len(args) >= 2:
    want = key(args[1])
    if args[0] == "-g":
        hit = [r for r in rows if r[0] == want]
    elif args[0] == "-n":
        hit = [r for r in rows if r[0] > want][:1]
    else:
        print("not-writable")
        sys.exit(0)
    if hit:
        print(hit[0][1])
        print(hit[0][2])
        print(hit[0][3])
