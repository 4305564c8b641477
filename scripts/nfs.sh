#!/usr/bin/env bash
# Real NFSv3 server for the NFS tests: Debian's nfs-ganesha (VFS) exporting $DIR, with rpcbind for the
# client's portmapper queries, both on 127.0.0.1 only. Debian's rpcbind aborts when given -h, so it is
# handed sockets already bound to the loopback addresses (systemd socket activation, by a few lines of
# Python). Needs root, nfs-ganesha, nfs-ganesha-vfs and rpcbind. Usage: scripts/nfs.sh start|stop
# (start does nothing when it already runs). The tests mount 127.0.0.1:/tmp/ufile-nfs.
DIR=/tmp/ufile-nfs
RUN=/tmp/ufile-nfs-run
running() { [ -f $RUN/ganesha.pid ] && kill -0 "$(cat $RUN/ganesha.pid)" 2>/dev/null; }
stop() {
    for p in ganesha rpcbind; do
        [ -f $RUN/$p.pid ] && kill "$(cat $RUN/$p.pid)" 2>/dev/null
        for i in $(seq 50); do [ -f $RUN/$p.pid ] && kill -0 "$(cat $RUN/$p.pid)" 2>/dev/null || break; sleep 0.2; done
        rm -f $RUN/$p.pid
    done
}
case "$1" in
start)
    running && exit 0
    stop
    mkdir -p $DIR $RUN /var/run/ganesha
    cat > $RUN/ganesha.conf <<CONF
NFS_CORE_PARAM { Bind_addr = 127.0.0.1; Protocols = 3; NFS_Port = 2049; MNT_Port = 20048; Enable_NLM = false; Enable_RQUOTA = false; }
EXPORT { Export_Id = 1; Path = $DIR; Pseudo = $DIR; Protocols = 3; Transports = TCP; Access_Type = RW; Squash = No_Root_Squash; FSAL { Name = VFS; } }
CONF
    rm -f /run/rpcbind.sock
    python3 - >$RUN/rpcbind.log 2>&1 <<'PY' &
import os, socket
socks = []
for family, host in ((socket.AF_INET, "127.0.0.1"), (socket.AF_INET6, "::1")):
    for kind in (socket.SOCK_STREAM, socket.SOCK_DGRAM):
        s = socket.socket(family, kind)
        s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        s.bind((host, 111))
        socks.append(s)
unix = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
unix.bind("/run/rpcbind.sock")
socks.append(unix)
for i, s in enumerate(socks):
    if s.type == socket.SOCK_STREAM:
        s.listen(64)
    os.dup2(s.fileno(), 3 + i)
    os.set_inheritable(3 + i, True)
os.environ.update(LISTEN_PID=str(os.getpid()), LISTEN_FDS=str(len(socks)))
os.execv("/sbin/rpcbind", ["rpcbind", "-f"])
PY
    echo $! >$RUN/rpcbind.pid
    for i in $(seq 50); do rpcinfo -p 127.0.0.1 >/dev/null 2>&1 && break; sleep 0.2; done
    ganesha.nfsd -f $RUN/ganesha.conf -L $RUN/ganesha.log -N NIV_EVENT -p $RUN/ganesha.pid || exit 1
    for i in $(seq 100); do
        rpcinfo -p 127.0.0.1 2>/dev/null | grep -q mountd && exit 0
        sleep 0.2
    done
    cat $RUN/rpcbind.log $RUN/ganesha.log; exit 1 ;;
stop)
    stop ;;
*)
    echo "usage: $0 start|stop"; exit 2 ;;
esac
