#!/usr/bin/env bash
# Starts the local cluster on 127.0.0.1: a KDC (Kerby), a MiniDFSCluster + MiniYARNCluster
# (MapReduce runs on it: the framework of cluster/mapreduce, and a job history server),
# HiveServer2 2.3.10 (embedded Derby, local MapReduce, warehouse on the mini HDFS), the Spark submit
# stand-in (stubs/spark-submit-server) and a PostgreSQL server (Debian's postgresql-15, the database the
# Hive DB Writer's test writes into). Builds what it needs first (cluster/pom.xml), waits until every
# service answers, and writes the settings the program and the cluster tests read into cluster/run/:
#   cluster.properties             addresses, conf dir, keytabs (read by modules/obsavo-cluster-it)
#   obsavo-connection-entry.xml    a connection in the program's own format (hadoopVersion hadoop-local)
#   conf/                          the Hadoop client configuration (core/hdfs/yarn/mapred-site.xml)
#   config/obsavo_connections.xml  that connection, in a host configuration directory (the README's example)
# Stop with cluster/stop.sh. Needs Java 17 and Maven. Ports can be moved with the variables below.
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(dirname "$HERE")
RUN=$HERE/run
NN_PORT=${OBSAVO_NN_PORT:-8020}
NN_HTTP_PORT=${OBSAVO_NN_HTTP_PORT:-9870}
RM_BASE_PORT=${OBSAVO_RM_BASE_PORT:-8030}     # scheduler; +1 tracker, +2 client, +3 admin
RM_WEB_PORT=${OBSAVO_RM_WEB_PORT:-8088}
JHS_PORT=${OBSAVO_JHS_PORT:-10020}            # MapReduce job history server
JHS_WEB_PORT=${OBSAVO_JHS_WEB_PORT:-19888}
HIVE_PORT=${OBSAVO_HIVE_PORT:-10000}
METASTORE_PORT=${OBSAVO_METASTORE_PORT:-9083}   # HiveServer2's metastore, served to Spark
SUBMIT_PORT=${OBSAVO_SUBMIT_PORT:-18099}
# Java's Kerberos client takes the KDC from java.security.krb5.kdc as a host only, so the KDC is on port 88
KDC_PORT=${OBSAVO_KDC_PORT:-88}
# not 5432: Debian's package may start its own server there
PG_PORT=${OBSAVO_PG_PORT:-15432}
NM_MEMORY_MB=${OBSAVO_NM_MEMORY_MB:-6144}
TIMEOUT=${OBSAVO_START_TIMEOUT:-240}
REALM=OBSAVO.LOCAL
HOST=127.0.0.1
USER_NAME=$(id -un)
# the Java 17 opens (root pom, jvm.opens) for the Hadoop and Hive JVMs
OPENS="--add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.lang.invoke=ALL-UNNAMED
 --add-opens=java.base/java.lang.reflect=ALL-UNNAMED --add-opens=java.base/java.io=ALL-UNNAMED
 --add-opens=java.base/java.net=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED
 --add-opens=java.base/java.util=ALL-UNNAMED --add-opens=java.base/java.util.concurrent=ALL-UNNAMED
 --add-opens=java.base/java.util.concurrent.atomic=ALL-UNNAMED --add-opens=java.base/java.util.regex=ALL-UNNAMED
 --add-opens=java.base/java.time=ALL-UNNAMED --add-opens=java.base/java.text=ALL-UNNAMED
 --add-opens=java.base/jdk.internal.ref=ALL-UNNAMED --add-opens=java.base/jdk.internal.loader=ALL-UNNAMED
 --add-opens=java.base/sun.nio.ch=ALL-UNNAMED --add-opens=java.base/sun.nio.cs=ALL-UNNAMED
 --add-opens=java.base/sun.security.action=ALL-UNNAMED --add-opens=java.base/sun.util.calendar=ALL-UNNAMED
 --add-opens=java.sql/java.sql=ALL-UNNAMED --add-exports=java.security.jgss/sun.security.krb5=ALL-UNNAMED
 --add-opens=java.security.jgss/sun.security.krb5=ALL-UNNAMED -Djdk.reflect.useDirectMethodHandle=false"

started=0
fail() {
  echo "cluster/start.sh: $*" >&2
  if [ "$started" = 1 ]; then echo "cluster/start.sh: stopping what was started" >&2; bash "$HERE/stop.sh" >&2 || true; fi
  exit 1
}
trap 'fail "failed at line $LINENO"' ERR

command -v java >/dev/null || fail "java not found (Java 17 is needed)"
command -v mvn >/dev/null || fail "mvn not found"
JAVA_BIN=$(command -v java)
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$JAVA_BIN")")")}
export JAVA_HOME
java_major=$("$JAVA_HOME/bin/java" -XshowSettings:properties -version 2>&1 | sed -n 's/ *java.specification.version = //p')
[ "${java_major%%.*}" -ge 17 ] 2>/dev/null || fail "Java 17 or later is needed (found $java_major at $JAVA_HOME)"

listening() { (exec 3<>"/dev/tcp/$HOST/$1") 2>/dev/null; }

for f in "$RUN"/*.pid; do
  if [ -e "$f" ] && kill -0 "$(cat "$f")" 2>/dev/null; then
    fail "already running ($(basename "$f" .pid), pid $(cat "$f")); run cluster/stop.sh first"
  fi
done
for p in $NN_PORT $NN_HTTP_PORT $RM_BASE_PORT $((RM_BASE_PORT+1)) $((RM_BASE_PORT+2)) $((RM_BASE_PORT+3)) $RM_WEB_PORT $JHS_PORT $JHS_WEB_PORT $HIVE_PORT $METASTORE_PORT $SUBMIT_PORT $KDC_PORT $PG_PORT; do
  if listening "$p"; then fail "port $p on $HOST is taken; stop its owner or move the port (OBSAVO_*_PORT at the top of $0)"; fi
done
if [ "$KDC_PORT" -lt 1024 ] && [ "$(id -u)" != 0 ]; then
  fail "the KDC needs port $KDC_PORT (below 1024): run as root, or set OBSAVO_KDC_PORT (Java then needs a krb5.conf naming the port)"
fi

t_start=$(date +%s)
rm -rf "$RUN"
mkdir -p "$RUN/logs"
echo "building cluster/ (log: $RUN/logs/build.log)"
if ! mvn -B -f "$HERE/pom.xml" install -DskipTests > "$RUN/logs/build.log" 2>&1; then
  tail -40 "$RUN/logs/build.log" >&2; fail "build failed"
fi

# start NAME CWD JAVA-ARGS...: runs a JVM in the background, log in run/logs/NAME.log, pid in run/NAME.pid
start() {
  local name=$1 cwd=$2; shift 2
  mkdir -p "$cwd"
  (cd "$cwd" && exec "$JAVA_HOME/bin/java" "$@" > "$RUN/logs/$name.log" 2>&1 < /dev/null) &
  echo $! > "$RUN/$name.pid"
  started=1
  echo "started $name (pid $!)"
}
# wait_for NAME CHECK...: until CHECK succeeds; fails with the log tail if the JVM dies or time runs out
wait_for() {
  local name=$1; shift
  local pid; pid=$(cat "$RUN/$name.pid")
  local t0; t0=$(date +%s)
  until "$@"; do
    if ! kill -0 "$pid" 2>/dev/null; then
      tail -40 "$RUN/logs/$name.log" >&2; fail "$name exited during start (log: $RUN/logs/$name.log)"
    fi
    if [ $(( $(date +%s) - t0 )) -ge "$TIMEOUT" ]; then
      tail -40 "$RUN/logs/$name.log" >&2; fail "$name did not answer within ${TIMEOUT}s (log: $RUN/logs/$name.log)"
    fi
    sleep 1
  done
  echo "$name answers ($(( $(date +%s) - t0 ))s)"
}

KDC_PASSWORD=obsavo-pw-$RANDOM$RANDOM
start kdc "$RUN/kdc" -Xmx128m -cp "$HERE/kdc/target/classes:$HERE/kdc/target/lib/*" eu.obsavo.cluster.Kdc \
  "$RUN/kdc" "$REALM" "$KDC_PORT" obsavo obsavo-pw "$KDC_PASSWORD"
start minicluster "$RUN/yarn" -Xmx1536m $OPENS -cp "$HERE/minicluster/target/classes:$HERE/minicluster/target/lib/*" \
  eu.obsavo.cluster.MiniCluster "$RUN" "$NN_PORT" "$NN_HTTP_PORT" "$RM_BASE_PORT" "$RM_WEB_PORT" "$NM_MEMORY_MB" \
  "$JHS_PORT" "$JHS_WEB_PORT" "$HERE/mapreduce/target/lib/*" "$(echo $OPENS)"

# PostgreSQL: a fresh database cluster in run/postgres (user obsavo, password login), TCP on $HOST only;
# it refuses to run as root, so root runs it as the user postgres the Debian package makes
PG_BIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)
[ -x "$PG_BIN/postgres" ] || fail "PostgreSQL not found (Debian: apt-get install -y postgresql-15)"
PG=$RUN/postgres
PG_PASSWORD=obsavo-db-$RANDOM$RANDOM
AS_PG=()
mkdir -p "$PG"
(umask 077; echo "$PG_PASSWORD" > "$PG/password")
if [ "$(id -u)" = 0 ]; then chown postgres "$PG" "$PG/password"; AS_PG=(runuser -u postgres --); fi
"${AS_PG[@]}" "$PG_BIN/initdb" -D "$PG/data" -U obsavo --pwfile="$PG/password" --auth=scram-sha-256 \
  > "$RUN/logs/postgres-initdb.log" 2>&1 || { tail -20 "$RUN/logs/postgres-initdb.log" >&2; fail "initdb failed"; }
rm -f "$PG/password"
(cd "$PG" && exec "${AS_PG[@]}" "$PG_BIN/postgres" -D "$PG/data" -p "$PG_PORT" -c listen_addresses="$HOST" \
  -c unix_socket_directories= > "$RUN/logs/postgres.log" 2>&1 < /dev/null) &
echo $! > "$RUN/postgres.pid"
echo "started postgres (pid $!)"

wait_for kdc test -f "$RUN/kdc/READY"
wait_for minicluster test -f "$RUN/READY"
wait_for postgres listening "$PG_PORT"
# stop.sh stops the server itself (its first process id), not the runuser around it
head -1 "$PG/data/postmaster.pid" > "$RUN/postgres.pid"
start jobhistory "$RUN/jobhistory" -Xmx256m $OPENS -Dlog4j.configuration="file:$HERE/minicluster/src/main/resources/log4j.properties" -cp "$RUN/conf:$HERE/mapreduce/target/lib/*" \
  org.apache.hadoop.mapreduce.v2.hs.JobHistoryServer

HIVE=$RUN/hive
mkdir -p "$HIVE/conf" "$HIVE/scratch" "$HIVE/tmp" "$HIVE/resources"
chmod 1777 "$HIVE/scratch"
prop() { printf '  <property><name>%s</name><value>%s</value></property>\n' "$1" "$2"; }
{
  echo '<?xml version="1.0"?>'; echo '<configuration>'
  prop javax.jdo.option.ConnectionURL "jdbc:derby:;databaseName=$HIVE/metastore_db;create=true"
  prop javax.jdo.option.ConnectionDriverName org.apache.derby.jdbc.EmbeddedDriver
  prop datanucleus.schema.autoCreateAll true
  prop hive.metastore.schema.verification false
  prop hive.metastore.uris ""
  prop hive.metastore.port "$METASTORE_PORT"
  prop hive.metastore.warehouse.dir "hdfs://$HOST:$NN_PORT/user/hive/warehouse"
  prop hive.exec.scratchdir /tmp/hive
  prop hive.exec.local.scratchdir "$HIVE/scratch"
  prop hive.downloaded.resources.dir "$HIVE/resources/\${hive.session.id}_resources"
  prop hive.querylog.location "$HIVE/tmp"
  prop hive.server2.logging.operation.log.location "$HIVE/tmp/operation_logs"
  prop hive.execution.engine mr
  prop mapreduce.framework.name local
  prop hive.exec.submit.local.task.via.child false
  prop hive.server2.thrift.bind.host "$HOST"
  prop hive.server2.thrift.port "$HIVE_PORT"
  prop hive.server2.transport.mode binary
  prop hive.server2.authentication NONE
  prop hive.server2.enable.doAs false
  prop hive.server2.webui.port 0
  prop hive.stats.autogather false
  echo '</configuration>'
} > "$HIVE/conf/hive-site.xml"
start hiveserver2 "$HIVE" -Xmx1536m $OPENS -Djava.io.tmpdir="$HIVE/tmp" -Dderby.stream.error.file="$RUN/logs/derby.log" \
  -cp "$RUN/conf:$HIVE/conf:$HERE/hive/target/classes:$HERE/hive/target/lib/*" eu.obsavo.cluster.HiveServer2Main

SPARK_JARS=$ROOT/stubs/spark-submit-server/target/lib
# the cluster's Spark defaults, which SparkSubmit reads from SPARK_CONF_DIR: Kryo, as clusters commonly set it
mkdir -p "$RUN/spark-conf"
echo "spark.serializer org.apache.spark.serializer.KryoSerializer" > "$RUN/spark-conf/spark-defaults.conf"
export SPARK_CONF_DIR=$RUN/spark-conf
start spark-submit-server "$RUN/spark-submit" -Xmx128m \
  -cp "$ROOT/stubs/spark-submit-server/target/classes:$SPARK_JARS/*" eu.obsavo.stubs.submit.SparkSubmitServer \
  "$SUBMIT_PORT" "$RUN/conf" "$SPARK_JARS" "$RUN/logs/spark-submit-server.log" "$RUN/spark-submit"
submit_answers() {
  (exec 3<>"/dev/tcp/$HOST/$SUBMIT_PORT" && printf 'GET /v1/info/version HTTP/1.0\r\nHost: %s\r\n\r\n' "$HOST" >&3 \
    && grep -q cscVersion <&3) 2>/dev/null
}
wait_for spark-submit-server submit_answers
wait_for hiveserver2 listening "$HIVE_PORT"
wait_for jobhistory listening "$JHS_PORT"
wait_for hiveserver2 listening "$METASTORE_PORT"

cat > "$RUN/cluster.properties" <<PROPS
# written by cluster/start.sh; every service binds $HOST only
hadoop.conf.dir=$RUN/conf
hdfs.url=hdfs://$HOST:$NN_PORT
hdfs.namenode.port=$NN_PORT
yarn.resourcemanager.address=$HOST:$((RM_BASE_PORT+2))
yarn.resourcemanager.port=$((RM_BASE_PORT+2))
mapreduce.jobhistory.address=$HOST:$JHS_PORT
hive.host=$HOST
hive.port=$HIVE_PORT
hive.jdbc.url=jdbc:hive2://$HOST:$HIVE_PORT/default
hive.user=$USER_NAME
submit.url=http://$HOST:$SUBMIT_PORT
spark.jars.dir=$SPARK_JARS
kdc.realm=$REALM
kdc.host=$HOST
kdc.port=$KDC_PORT
kdc.krb5.conf=$RUN/kdc/krb5.conf
kdc.client.principal=obsavo@$REALM
kdc.client.keytab=$RUN/kdc/client.keytab
kdc.password.principal=obsavo-pw@$REALM
kdc.password=$KDC_PASSWORD
kdc.wrong.password.keytab=$RUN/kdc/wrong-password.keytab
postgres.jdbc.url=jdbc:postgresql://$HOST:$PG_PORT/postgres
postgres.user=obsavo
postgres.password=$PG_PASSWORD
connection.file=$RUN/obsavo-connection-entry.xml
PROPS

kv() { printf '    <keyvalueenabledelement><key>%s</key><valuee>%s</valuee><enabled>T</enabled></keyvalueenabledelement>\n' "$1" "$2"; }
{
  echo '<?xml version="1.0" encoding="UTF-8"?>'
  echo '<obsavo-connection-entry>'
  echo "  <name>local</name>"
  echo "  <masterAddress>$HOST</masterAddress>"
  echo "  <multipleMasterAddress>F</multipleMasterAddress>"
  # the tags the program writes empty for a single master and no proxy or principals (it compares them when it
  # checks whether a connection changed)
  for tag in jobtrackerAddress namenodeAddress jobHistoryServerAddress hiveserverAddress obsavoProxyName \
      obsavoProxySource hdfsCertificate mapredCertificate hivePrincipal jobHistoryServerPrincipal localTestImpersonatedUser; do
    echo "  <$tag></$tag>"
  done
  echo "  <hadoopVersion>hadoop-local</hadoopVersion>"
  echo "  <useDefaultPorts>F</useDefaultPorts>"
  echo "  <hdfsPort>$NN_PORT</hdfsPort>"
  echo "  <mapredPort>$((RM_BASE_PORT+2))</mapredPort>"
  echo "  <jobHistoryServerPort>$JHS_PORT</jobHistoryServerPort>"
  echo "  <hivePort>$HIVE_PORT</hivePort>"
  echo "  <hiveDB>default</hiveDB>"
  echo "  <hiveusername>$USER_NAME</hiveusername>"
  echo "  <hivepassword></hivepassword>"
  echo "  <hadoopusername>$USER_NAME</hadoopusername>"
  echo "  <hdfs_directory>/tmp/obsavo/</hdfs_directory>"
  echo "  <useObsavoProxy>F</useObsavoProxy>"
  echo "  <useContainerPool>F</useContainerPool>"
  echo "  <obsavoProxyAppServer>http://$HOST:$SUBMIT_PORT</obsavoProxyAppServer>"
  echo "  <securityEnabled>F</securityEnabled>"
  echo "  <realm>$REALM</realm>"
  echo "  <kdc>$HOST</kdc>"
  echo "  <krbConfFile>$RUN/kdc/krb5.conf</krbConfFile>"
  echo "  <clientPrincipal>obsavo@$REALM</clientPrincipal>"
  echo "  <keytabFile>$RUN/kdc/client.keytab</keytabFile>"
  echo "  <sparkVersion>SPARK_3</sparkVersion>"
  echo "  <sparkAssemblyJar>local://$SPARK_JARS</sparkAssemblyJar>"
  echo "  <sparkHeuristicAllocationPercentage>50</sparkHeuristicAllocationPercentage>"
  # static, as the advanced Spark settings below give it: the mini YARN has no external shuffle service
  echo "  <sparkResourceAllocationPolicy>static_default</sparkResourceAllocationPolicy>"
  echo "  <advancedHadoopSettings>"
  kv yarn.resourcemanager.hostname "$HOST"
  kv yarn.resourcemanager.scheduler.address "$HOST:$RM_BASE_PORT"
  kv yarn.resourcemanager.resource-tracker.address "$HOST:$((RM_BASE_PORT+1))"
  kv yarn.resourcemanager.admin.address "$HOST:$((RM_BASE_PORT+3))"
  kv dfs.replication 1
  echo "  </advancedHadoopSettings>"
  echo "  <advancedHiveSettings>"
  kv hive.metastore.uris "thrift://$HOST:$METASTORE_PORT"
  echo "  </advancedHiveSettings>"
  echo "  <advancedSparkSettings>"
  kv spark.executor.instances 1
  kv spark.executor.memory 512m
  kv spark.driver.memory 512m
  echo "  </advancedSparkSettings>"
  echo "  <advancedObsavoProxySettings/>"
  echo '</obsavo-connection-entry>'
} > "$RUN/obsavo-connection-entry.xml"
# the same connection in the connections file of a host configuration directory (the README's example)
mkdir -p "$RUN/config"
# (its passwords, none here, would be encrypted with the file's key: a fresh AES key)
{ echo "<obsavo-entries key=\"$(head -c 16 /dev/urandom | base64)\">"; tail -n +2 "$RUN/obsavo-connection-entry.xml"; echo '</obsavo-entries>'; } > "$RUN/config/obsavo_connections.xml"

trap - ERR
echo "cluster up in $(( $(date +%s) - t_start ))s: HDFS hdfs://$HOST:$NN_PORT, YARN $HOST:$((RM_BASE_PORT+2)), job history $HOST:$JHS_PORT, Hive jdbc:hive2://$HOST:$HIVE_PORT, metastore thrift://$HOST:$METASTORE_PORT, submit http://$HOST:$SUBMIT_PORT, KDC $HOST:$KDC_PORT ($REALM), PostgreSQL $HOST:$PG_PORT"
echo "settings: $RUN/cluster.properties; stop with: bash cluster/stop.sh"
