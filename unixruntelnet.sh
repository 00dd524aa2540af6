#!/bin/sh
# Terminal window on a unit's command console, started by the layout configurator (SMARTSTalk,
# Setup > Terminal Window) from its working directory: sh unixruntelnet.sh <ip address> <port>
exec xterm -T "ROCKTalk $1:$2" -e telnet "$1" "$2"
