#!/bin/sh
# Starts a stand-in for one of the program's serial devices on a pseudo-terminal made by socat,
# linked to a device name that jSerialComm lists (it shows it as "PTY Device"):
#   brinebox       brine station of controllers/BrineBoxController      (default link /dev/ttyUSB0)
#   relay          relay module of controllers/RelayController          (default link /dev/ttyUSB1)
#   samplechanger  auto-calibration sample changer, AutoCalController   (default link /dev/ttyACM0)
# The responders are standin.serial.* in stubs/java, run from source by java.
# Usage: stubs/serial/start.sh DEVICE [LINK] [ARGS...]   (brinebox ARGS: "absent" = no analyzer docked)
# Runs until stopped (the script becomes socat; the responder ends with it).
dir=$(cd "$(dirname "$0")/../java/standin/serial" && pwd)
case "$1" in
  brinebox) class=BrineBoxStandIn; link=/dev/ttyUSB0 ;;
  relay) class=RelayStandIn; link=/dev/ttyUSB1 ;;
  samplechanger) class=SampleChangerStandIn; link=/dev/ttyACM0 ;;
  *) echo "usage: $0 brinebox|relay|samplechanger [LINK] [ARGS...]" >&2; exit 2 ;;
esac
shift
[ $# -gt 0 ] && { link=$1; shift; }
java_bin=${JAVA_HOME:+$JAVA_HOME/bin/}java
exec socat pty,link="$link",rawer EXEC:"$java_bin $dir/$class.java $*"
