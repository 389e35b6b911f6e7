#!/usr/bin/env bash
# Brings up the stand-in passage server (idempotent): a network namespace with a veth pair on a
# private /30 (host 10.213.77.1, server 10.213.77.2 in namespace pigview-srv), and the UDP receiver
# in it. The app binds the destination port on the host, so the receiver can't share the host's
# address. Packets land in $PIGVIEW_PASSAGE_DIR (default /tmp/pigview-passage-server).
set -euo pipefail
cd "$(dirname "$0")"
NS=pigview-srv HOST_IP=10.213.77.1 SRV_IP=10.213.77.2 PORT=${PIGVIEW_PASSAGE_PORT:-47110}
DIR=${PIGVIEW_PASSAGE_DIR:-/tmp/pigview-passage-server} LOG=/tmp/pigview-passage-server.log
if ! command -v ip >/dev/null; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y iproute2
fi
ip netns list | grep -qw "$NS" || ip netns add "$NS"
if ! ip link show pv-host >/dev/null 2>&1; then
    ip link add pv-host type veth peer name pv-srv
    ip link set pv-srv netns "$NS"
fi
ip addr replace "$HOST_IP/30" dev pv-host
ip link set pv-host up
ip -n "$NS" addr replace "$SRV_IP/30" dev pv-srv
ip -n "$NS" link set pv-srv up
ip -n "$NS" link set lo up
listening() { ip netns exec "$NS" ss -Hlun "src $SRV_IP:$PORT" | grep -q .; }
if ! listening; then
    mkdir -p "$DIR"
    setsid ip netns exec "$NS" java -Xmx48m PassageServer.java "$SRV_IP" "$PORT" "$DIR" \
        </dev/null >>"$LOG" 2>&1 &
    for _ in $(seq 1 150); do listening && break; sleep 0.2; done
    listening || { echo "passage server did not start; see $DIR/../pigview-passage-server.log" >&2; exit 1; }
fi
echo "passage server listening on $SRV_IP:$PORT (udp), packets in $DIR"
