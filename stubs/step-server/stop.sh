#!/bin/sh
# Stand-in for the STEP server: stops the sshd that start.sh started, by its pid.
RUN=${STEP_SERVER_RUN:-$(cd "$(dirname "$0")" && pwd)/run}
[ -f "$RUN/sshd.pid" ] && kill "$(cat "$RUN/sshd.pid")" && rm -f "$RUN/sshd.pid" && echo "STEP server stand-in stopped"
