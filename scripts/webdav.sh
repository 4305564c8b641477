#!/usr/bin/env bash
# The WebDAV server the tests use: rclone serve webdav on 127.0.0.1, Basic auth, files under /tmp.
# Usage: scripts/webdav.sh start|stop (start does nothing when it already runs). The tests reach it
# at http://127.0.0.1:18081/dav as ufile / ufile-pass (see WebdavProtocolTest).
PORT=18081
DIR=/tmp/ufile-webdav
PID=$DIR.pid
running() { [ -f $PID ] && kill -0 "$(cat $PID)" 2>/dev/null; }
case "$1" in
start)
    running && exit 0
    mkdir -p $DIR
    rclone serve webdav --addr 127.0.0.1:$PORT --baseurl /dav --user ufile --pass ufile-pass $DIR >$DIR.log 2>&1 &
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
