#!/usr/bin/env python3
"""Stand-in for the two modems behind the serial modules of kmi.smarts.lib.RS232Com:

  pager: a Hayes dial-up modem and, once it has dialled, the paging service behind it (the
         dialogue AlphaNumericPager expects): ID= -> M -> PAGER ID? -> id -> ENTER MSG ->
         text -> MORE PAGES? -> N. Each page taken is written to the log as "PAGE <id> <text>".
  gsm:   a GSM modem taking SMS by AT commands: AT+CMGS=<address or length> is answered with
         the "> " prompt, the message that follows ends with Ctrl-Z and is answered with
         "+CMGS: <n>" and OK; it is written to the log as "SMS <address> <message>".

Neither dials or sends anything. Every line received goes to the log as "RX <line>"; commands
starting with AT are answered OK (ATD: CONNECT), anything else ERROR. It runs on one end of a
socat pseudo-terminal pair, the program on the other:
    socat pty,raw,echo=0,link=/tmp/modem0 pty,raw,echo=0,link=/tmp/modem1 &
    python3 stubs/modem.py /tmp/modem1 pager pages.txt
"""
import os
import sys
import tty

port, kind, logname = sys.argv[1], sys.argv[2], sys.argv[3]
fd = os.open(port, os.O_RDWR | os.O_NOCTTY)
tty.setraw(fd)
log = open(logname, "a", buffering=1)


def send(text):
    os.write(fd, text.encode("latin-1"))


state, pager_id, address, sent = "command", "", "", 0
buf = b""
while True:
    data = os.read(fd, 1024)
    if not data:
        break
    buf += data
    # in a GSM message only Ctrl-Z ends the text
    ends = b"\x1a" if state == "sms" else b"\r"
    while ends in buf:
        line, buf = buf.split(ends, 1)
        text = line.decode("latin-1").strip("\r\n")
        if state == "sms":
            sent += 1
            log.write("SMS %s %s\n" % (address, text))
            send("\r\n+CMGS: %d\r\n\r\nOK\r\n" % sent)
            state = "command"
            continue
        if not text:
            continue
        log.write("RX %s\n" % text)
        upper = text.upper()
        if upper.startswith("ATH") and state != "command":
            # the program hangs up in the middle of a dialogue
            state = "command"
        if state == "command":
            if kind == "pager" and upper.startswith("ATD"):
                send("\r\nCONNECT 1200\r\n")
                send("ID=")
                state = "id"
            elif kind == "gsm" and upper.startswith("AT+CMGS="):
                address = text[8:].strip('"')
                send("\r\n> ")
                state = "sms"
            elif upper.startswith("AT"):
                send("\r\nOK\r\n")
            else:
                send("\r\nERROR\r\n")
        elif state == "id":
            if upper == "M":
                send("\rPAGER ID? ")
                state = "pagerid"
        elif state == "pagerid":
            pager_id = text
            send("\rENTER MSG \r")
            state = "message"
        elif state == "message":
            log.write("PAGE %s %s\n" % (pager_id, text))
            send("\rMORE PAGES? ")
            state = "more"
        elif state == "more":
            send("\rGOODBYE\r\r\nNO CARRIER\r\n")
            state = "command"
