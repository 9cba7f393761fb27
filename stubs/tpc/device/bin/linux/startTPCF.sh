#!/bin/sh
# Stand-in for the storage server's start script: starts this tree's stand-in device server in the
# background, its output in device/log/server.log and its pid in device/server.pid, and returns at
# once.
TREE=$(cd "$(dirname "$0")/../../.." && pwd)
mkdir -p "$TREE/device/log"
nohup java "$TREE/device/apps/was/DeviceServer.java" "$TREE" >"$TREE/device/log/server.log" 2>&1 </dev/null &
echo $! >"$TREE/device/server.pid"
echo "Device server started, pid $!"
