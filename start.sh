#!/usr/bin/env bash
# Starts the app on its host here (Robolectric, stubs/host/host/Host.java) with the park server
# stand-in, then carries out the given steps as a user would.
#   bash start.sh [--data URI] [--extra KEY=VALUE]... [--location LAT,LNG,PROVINCE,CITY] [--set KEY=VALUE]...
#                 [ACTIVITY] [STEP]...
# ACTIVITY: a class name, short ones taken under com.brimeria.hbc (default: the launcher).
# --set: a setting of the park server stand-in (a system property such as park.hybrid.appStatus=1).
# STEP: click:ID  tap:TEXT  type:ID=TEXT  sms:ID  item:ID=POSITION  touch:ID=X,Y  swipe:ID=X1,Y1,X2,Y2
#       scroll:ID=end|top  pick:FILE  back  next  start:ACTIVITY  wait:MS  js:Method(arg,arg)
set -euo pipefail
cd "$(dirname "$0")"
bash build/install.sh
data="" extras="" activity="" location="" settings=()
while [ $# -gt 0 ]; do
  case "$1" in
    --data) data=$2; shift 2 ;;
    --extra) extras="${extras:+$extras,}$2"; shift 2 ;;
    --location) location=$2; shift 2 ;;
    --set) settings+=("-D$2"); shift 2 ;;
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
  -Dhost.data="$data" -Dhost.extras="$extras" -Dhost.location="$location" -Dhost.steps="$steps" "${settings[@]}"
