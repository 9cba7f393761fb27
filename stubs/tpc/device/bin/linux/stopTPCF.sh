#!/bin/sh
# Stand-in for the storage server's stop script: stops the device server that startTPCF.sh started
# and waits until it is gone.
TREE=$(cd "$(dirname "$0")/../../.." && pwd)
PIDFILE="$TREE/device/server.pid"
if [ ! -f "$PIDFILE" ]; then
    echo "Device server is not running"
    exit 1
fi
PID=$(cat "$PIDFILE")
kill "$PID" 2>/dev/null
i=0
while kill -0 "$PID" 2>/dev/null && [ $i -lt 50 ]; do
    sleep 0.2
    i=$((i + 1))
done
rm -f "$PIDFILE"
echo "Device server stopped"
