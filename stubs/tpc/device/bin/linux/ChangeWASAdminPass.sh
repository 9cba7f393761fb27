#!/bin/sh
# Stand-in for the storage server's admin password script: records USER and PASSWORD as the device
# server's admin login in device/conf/admin.login. Any further arguments are ignored.
TREE=$(cd "$(dirname "$0")/../../.." && pwd)
if [ -z "$1" ] || [ -z "$2" ]; then
    echo "Usage: ChangeWASAdminPass.sh USER PASSWORD" >&2
    exit 1
fi
printf '%s\n%s\n' "$1" "$2" >"$TREE/device/conf/admin.login"
echo "Admin login changed for $1"
