#!/usr/bin/env bash
# Installs and starts MariaDB from Debian's packages when it is missing or stopped, creates the
# server's database (radius) and the tests' database (radius_test) for user radius, password
# radius (as in DatabaseConf.properties), and loads schema.sql into radius. Run as root.
set -e
cd "$(dirname "$0")"
if ! command -v mariadb >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
mariadb -e "select 1" >/dev/null 2>&1 || service mariadb start >/dev/null
mariadb -e "create database if not exists radius; create database if not exists radius_test;
  create user if not exists 'radius'@'localhost' identified by 'radius';
  grant all on radius.* to 'radius'@'localhost'; grant all on radius_test.* to 'radius'@'localhost';"
mariadb radius < schema.sql
