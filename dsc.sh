#!/bin/sh
# Starts DSC: turns the flags that the help text names into the positional arguments of
# CLMigrationUtility.main (input, output, source db, conversion type, [target db]) and runs
# target/dsctool.jar with config/ of this folder and the log folder. Works from any folder.
#   sh dsc.sh -V | --version
#   sh dsc.sh -H | --help
#   sh dsc.sh -S <source-database> [-T <target-database>] -I <input-folder> -O <output-folder>
#             [-M <conversion-type>] [-L <log-folder>] [-VN <version-number>]
# Arguments of the form -Dname=value are handed to java (e.g. -DAPPLICATION_LANG=perl).
ROOT=$(cd "$(dirname "$0")" && pwd)

absolute() {
    case "$1" in
        /*) echo "$1" ;;
        *) echo "$PWD/$1" ;;
    esac
}

SRC= TGT= IN= OUT= TYPE= LOG= JOPTS= FLAGS= ONE=
if [ $# -ne 1 ]; then
    while [ $# -gt 0 ]; do
        case "$1" in
            -S|--source-db) SRC=$2; FLAGS=1; shift ;;
            -T|--target-db) TGT=$2; FLAGS=1; shift ;;
            -I|--input-folder) IN=$(absolute "$2"); FLAGS=1; shift ;;
            -O|--output-folder) OUT=$(absolute "$2"); FLAGS=1; shift ;;
            -M|--conversion-type) TYPE=$2; FLAGS=1; shift ;;
            -L|--log-folder) LOG=$(absolute "$2"); FLAGS=1; shift ;;
            -VN|--version-number) FLAGS=1; shift ;;
            -V|--version|-H|--help) ONE=$1 ;;
            -D*) JOPTS="$JOPTS $1" ;;
            *) FLAGS=0; break ;;
        esac
        [ $# -gt 0 ] && shift
    done
fi

LOG=${LOG:-$ROOT/log}
mkdir -p "$LOG"
case "$TYPE" in
    ""|[dD][dD][lL]) TYPE=bulk ;;
    [pP][lL][sS][qQ][lL]) TYPE=blogic ;;
esac

if [ ! -f "$ROOT/target/dsctool.jar" ]; then
    (cd "$ROOT" && mvn -q -B -DskipTests package) || exit 1
fi

if [ -n "$ONE" ]; then
    set -- "$ONE"
elif [ "$FLAGS" = 1 ]; then
    set --
    for a in "$IN" "$OUT" "$SRC"; do
        [ -n "$a" ] && set -- "$@" "$a"
    done
    [ $# -eq 3 ] && set -- "$@" "$TYPE"
    [ -n "$TGT" ] && set -- "$@" "$TGT"
fi

cd "$ROOT" || exit 1
# shellcheck disable=SC2086
exec java -Dconfig.dir="$ROOT/config" -DLOGFILE_PATH="$LOG" $JOPTS -jar "$ROOT/target/dsctool.jar" "$@"
