#!/bin/sh
# Stand-in for the STEP server: the forced command of its sshd. Answers the command that ssh was
# given ($SSH_ORIGINAL_COMMAND) on the server folder named by the first argument.
SERVER="$1"
LOG="$SERVER/logs/step.log"
case "$SSH_ORIGINAL_COMMAND" in
deploy)
	cat > "$SERVER/deploy/partnerExt.zip"
	if [ ! -s "$SERVER/deploy/partnerExt.zip" ]; then
		echo "Error: no deployable received" >&2
		exit 1
	fi
	echo "Received $(wc -c < "$SERVER/deploy/partnerExt.zip") bytes:"
	jar tf "$SERVER/deploy/partnerExt.zip"
	echo "$(date) deployed partnerExt.zip" >> "$LOG"
	;;
logs)
	cd "$SERVER/logs" && jar cM *.log
	;;
startstep)
	if [ -f "$SERVER/running" ]; then
		echo "Error: STEP server is already running" >&2
		exit 1
	fi
	touch "$SERVER/running"
	echo "$(date) STEP server started" >> "$LOG"
	echo "STEP server started"
	;;
stopstep)
	if [ ! -f "$SERVER/running" ]; then
		echo "Error: STEP server is not running" >&2
		exit 1
	fi
	rm -f "$SERVER/running"
	echo "$(date) STEP server stopped" >> "$LOG"
	echo "STEP server stopped"
	;;
*)
	echo "Error: unknown command '$SSH_ORIGINAL_COMMAND'" >&2
	exit 1
	;;
esac
