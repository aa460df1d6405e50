#!/bin/sh
# Stand-in for the STEP server: runs Debian's OpenSSH sshd on 127.0.0.1 with keys generated in
# run/ and a forced command (step-command.sh) that answers deploy, logs, startstep and stopstep.
# Usage: start.sh [port]  (default: a free port). Writes port and client_key for the build into
# run/, or the folder that STEP_SERVER_RUN names.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=${STEP_SERVER_RUN:-$HERE/run}
PORT=${1:-$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')}
mkdir -p "$RUN/server/deploy" "$RUN/server/logs"
[ "$(id -u)" != 0 ] || mkdir -p /run/sshd
[ -f "$RUN/host_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$RUN/host_key"
[ -f "$RUN/client_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$RUN/client_key"
[ -f "$RUN/server/logs/step.log" ] || echo "$(date) STEP server stand-in created" > "$RUN/server/logs/step.log"
echo "command=\"$HERE/step-command.sh $RUN/server\" $(cat "$RUN/client_key.pub")" > "$RUN/authorized_keys"
chmod 600 "$RUN/authorized_keys"
cat > "$RUN/sshd_config" <<CONF
ListenAddress 127.0.0.1
Port $PORT
HostKey $RUN/host_key
PidFile $RUN/sshd.pid
AuthorizedKeysFile $RUN/authorized_keys
PasswordAuthentication no
KbdInteractiveAuthentication no
PermitRootLogin prohibit-password
AllowTcpForwarding yes
StrictModes no
UsePAM no
CONF
/usr/sbin/sshd -f "$RUN/sshd_config" -E "$RUN/sshd.log"
echo "$PORT" > "$RUN/port"
# ssh checks the host key against the user's known_hosts; the stand-in's own key is put there.
mkdir -p "$HOME/.ssh"
ssh-keygen -q -R "[localhost]:$PORT" >/dev/null 2>&1 || true
echo "[localhost]:$PORT $(cat "$RUN/host_key.pub")" >> "$HOME/.ssh/known_hosts"
echo "STEP server stand-in listening on 127.0.0.1:$PORT, key $RUN/client_key"
