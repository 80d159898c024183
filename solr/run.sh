#!/usr/bin/env bash
# SolrCloud 6.6.6 with its embedded ZooKeeper: ZooKeeper on 127.0.0.1:9983, Solr on http://127.0.0.1:8983/solr.
# usage: solr/run.sh start | stop      (state lives in solr/run/; delete it for a fresh cluster)
set -eu
cd "$(dirname "$0")"
case "${1:-start}" in
start)
  [ -f run/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=run/cp.txt
  mkdir -p run/home
  cp home/solr.xml home/zoo.cfg run/home/
  cd run/home
  nohup java -Xmx512m -DzkRun -Djetty.testMode=true -Dsolr.log.dir=.. \
    -Dbootstrap_confdir=../../configset -Dcollection.configName=apollo \
    -cp "$(cat ../cp.txt)" org.apache.solr.client.solrj.embedded.JettySolrRunner > ../solr.log 2>&1 &
  echo $! > ../pid
  for i in $(seq 1 240); do
    curl -sf -o /dev/null "http://127.0.0.1:8983/solr/admin/info/system?wt=json" && { echo "SolrCloud is up (pid $(cat ../pid))"; exit 0; }
    kill -0 "$(cat ../pid)" 2>/dev/null || break
    sleep 0.5
  done
  echo "SolrCloud did not start; see solr/run/solr.log" >&2; exit 1;;
stop)
  [ -f run/pid ] && kill "$(cat run/pid)" 2>/dev/null || true
  rm -f run/pid;;
esac
