#!/usr/bin/env bash
# The CardDAV server the tests use: Debian's radicale on 127.0.0.1, htpasswd auth (plain file), data under /tmp.
# Usage: scripts/radicale.sh start|stop (start does nothing when it already runs). The tests reach it at
# http://127.0.0.1:15232 as ufile / ufile-pass (see ContactsBackupTest).
PORT=15232
DIR=/tmp/ufile-radicale
PID=$DIR.pid
running() { [ -f $PID ] && kill -0 "$(cat $PID)" 2>/dev/null; }
case "$1" in
start)
    running && exit 0
    mkdir -p $DIR/collections
    echo "ufile:ufile-pass" >$DIR/users
    printf '[server]\nhosts = 127.0.0.1:%s\n[auth]\ntype = htpasswd\nhtpasswd_filename = %s\nhtpasswd_encryption = plain\n[rights]\ntype = owner_only\n[storage]\nfilesystem_folder = %s\n' \
        $PORT $DIR/users $DIR/collections >$DIR/config
    radicale --config $DIR/config >$DIR.log 2>&1 &
    echo $! >$PID
    for i in $(seq 50); do
        (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null && exit 0
        sleep 0.2
    done
    cat $DIR.log; exit 1 ;;
stop)
    running && kill "$(cat $PID)"
    rm -f $PID ;;
*)
    echo "usage: $0 start|stop"; exit 2 ;;
esac
