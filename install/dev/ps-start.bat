# Start script of the install folder install/ of this checkout. The launcher runs it as
# `cmd /c <install>\dev\ps-start.bat "<java home>"`; on this machine stubs/bin/cmd runs it with sh.
# It starts both web apps with the README's Tomcat start (port 8080) in the background and returns.
repo=$(cd "$(dirname "$0")/../.." && pwd) || exit 1
[ -n "$1" ] && export JAVA_HOME="$1"
cd "$repo" || exit 1
mkdir -p target
setsid mvn -B -DskipTests -Pstart package > target/ps-start.log 2>&1 < /dev/null &
echo $! > target/ps-start.pid
echo "Tomcat is starting with /ps and /ps-publisher (log: $repo/target/ps-start.log)"
