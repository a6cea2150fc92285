#!/usr/bin/env bash
# Starts the app on its host here (Robolectric, stubs/host/host/Host.java) with the park server
# stand-in, then carries out the given steps as a user would.
#   bash start.sh [--data URI] [--extra KEY=VALUE]... [ACTIVITY] [STEP]...
# ACTIVITY: a class name, short ones taken under com.brimeria.hbc (default: the launcher).
# STEP: click:ID  tap:TEXT  type:ID=TEXT  item:ID=POSITION  back  next  wait:MS  js:Method(arg,arg)
set -euo pipefail
cd "$(dirname "$0")"
bash build/install.sh
data="" extras="" activity=""
while [ $# -gt 0 ]; do
  case "$1" in
    --data) data=$2; shift 2 ;;
    --extra) extras="${extras:+$extras,}$2"; shift 2 ;;
    *) break ;;
  esac
done
if [ $# -gt 0 ] && [[ "$1" != *:* ]] && [ "$1" != back ] && [ "$1" != next ]; then
  activity=$1; shift
  [[ "$activity" == *.*.* ]] || activity="com.brimeria.hbc.${activity#.}"
fi
steps=$(IFS=';'; echo "$*")
exec mvn -q -B test -Dtest=Host -Dsurefire.failIfNoSpecifiedTests=false \
  -Dhost.activity="${activity:-com.brimeria.hbc.actitivy.WaitActivity}" \
  -Dhost.data="$data" -Dhost.extras="$extras" -Dhost.steps="$steps"
