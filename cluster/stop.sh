#!/usr/bin/env bash
# Stops what cluster/start.sh started, by the process ids in cluster/run/*.pid (SIGTERM, then SIGKILL after 30 s).
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=$HERE/run
for name in spark-submit-server hiveserver2 jobhistory minicluster kdc postgres; do
  f=$RUN/$name.pid
  [ -f "$f" ] || continue
  pid=$(cat "$f")
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "stopped $name (pid $pid)"
  fi
  rm -f "$f"
done
exit 0
