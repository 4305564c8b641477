#!/usr/bin/env bash
# Real Samba server for the SMB tests: a private smb.conf under $SAMBA_DIR (default /tmp/ufile-samba),
# user ufile/ufile123, share "share" on $SAMBA_DIR/share, SMB1 allowed (jcifs), smbd on 127.0.0.1:445.
# Needs root and Debian's samba. `scripts/samba.sh` starts it (again only if not running); `scripts/samba.sh stop` stops it.
set -euo pipefail
D=${SAMBA_DIR:-/tmp/ufile-samba}
CONF=$D/smb.conf
PID=$D/run/smbd.pid
running() { [ -f $PID ] && kill -0 "$(cat $PID)" 2>/dev/null; }
if [ "${1:-start}" = stop ]; then
    if running; then kill "$(cat $PID)"; fi
    exit 0
fi
running && exit 0
mkdir -p $D/share $D/run $D/lock $D/state $D/cache $D/private $D/log
cat > $CONF <<CONF
[global]
    interfaces = 127.0.0.1
    bind interfaces only = yes
    smb ports = 445
    disable netbios = yes
    server min protocol = NT1
    server role = standalone server
    map to guest = never
    passdb backend = tdbsam:$D/private/passdb.tdb
    private dir = $D/private
    lock directory = $D/lock
    state directory = $D/state
    cache directory = $D/cache
    pid directory = $D/run
    ncalrpc dir = $D/run/ncalrpc
    log file = $D/log/%m.log
    load printers = no
    printing = bsd
    printcap name = /dev/null
[share]
    path = $D/share
    read only = no
    valid users = ufile
CONF
id ufile >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin ufile
chown ufile $D/share
printf 'ufile123\nufile123\n' | smbpasswd -c $CONF -s -a ufile >/dev/null
smbd -D -s $CONF
for i in $(seq 50); do running && (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0; sleep 0.2; done
echo "smbd did not start, see $D/log" >&2; exit 1
