#!/usr/bin/env bash
# 安装(缺少时)并启动Redis与MariaDB(127.0.0.1)，按schema.sql建库建表，建config.properties中的数据库用户
set -e
cd "$(dirname "$0")"
if ! command -v redis-server >/dev/null || ! command -v mysqld_safe >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server mariadb-server >/dev/null
fi
redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --dir /tmp --daemonize yes >/dev/null
if ! mysqladmin ping --silent >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
	for i in $(seq 1 60); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mysql < src/main/resources/schema.sql
conf=src/main/resources/config.properties
user=$(sed -n 's/^db.user=//p' $conf)
pass=$(sed -n 's/^db.password=//p' $conf)
mysql -e "CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$pass'; GRANT ALL ON ipd.* TO '$user'@'127.0.0.1';"
echo "redis and mariadb are up"
