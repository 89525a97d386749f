# Stop script of the install folder install/ of this checkout. The launcher runs it as
# `cmd /c <install>\dev\ps-stop.bat "<java home>"`; on this machine stubs/bin/cmd runs it with sh.
# It ends the Tomcat start that ps-start.bat began (the whole process group, as Ctrl-C would).
repo=$(cd "$(dirname "$0")/../.." && pwd) || exit 1
pidfile="$repo/target/ps-start.pid"
if [ ! -f "$pidfile" ]; then
  echo "No Tomcat started by ps-start.bat ($pidfile is missing)."
  exit 1
fi
kill -TERM "-$(cat "$pidfile")" || exit 1
rm -f "$pidfile"
echo "Tomcat is stopping."
