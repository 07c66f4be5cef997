#!/bin/bash
# Arranca un clúster PostgreSQL desechable en 127.0.0.1 con el puerto, la base de datos, el usuario
# y la contraseña de credenciales.properties. Como root lo arranca el usuario postgres.
set -e
cd "$(dirname "$0")"
leer() { sed -n "s/^$1=//p" credenciales.properties | tr -d '\r'; }
PUERTO=$(leer puerto) BD=$(leer nombre_bd) USUARIO=$(leer usuario) CLAVE=$(leer password)
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
DATOS=/tmp/backend-pg-$PUERTO
COMO=()
[ "$(id -u)" = 0 ] && COMO=(runuser -u postgres --)

"${COMO[@]}" "$BIN/pg_ctl" -D "$DATOS" -m fast stop >/dev/null 2>&1 || true
rm -rf "$DATOS" "$DATOS.clave"
echo "$CLAVE" > "$DATOS.clave"
[ ${#COMO[@]} -gt 0 ] && chown postgres "$DATOS.clave"
"${COMO[@]}" "$BIN/initdb" -D "$DATOS" -U "$USUARIO" --pwfile="$DATOS.clave" -A scram-sha-256 -E UTF8 >/dev/null
rm -f "$DATOS.clave"
"${COMO[@]}" "$BIN/pg_ctl" -D "$DATOS" -l "$DATOS.log" -w \
	-o "-c listen_addresses=127.0.0.1 -p $PUERTO -k /tmp" start >/dev/null
PGPASSWORD="$CLAVE" "$BIN/createdb" -h 127.0.0.1 -p "$PUERTO" -U "$USUARIO" "$BD"
echo "PostgreSQL en 127.0.0.1:$PUERTO, base de datos $BD"
