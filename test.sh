#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric: ./test.sh [maven options, e.g. -Dtest=MainActivityTest]
# The build goes online once; the tests then run offline inside a network namespace made here,
# the test LAN 10.77.0.0/24, so the Epson scan never probes the machine's own network.
set -euo pipefail
cd "$(dirname "$0")"

# Compiles and fetches all that the offline run needs (surefire's provider too).
mvn -B -q test -Dtest=NONE -Dsurefire.failIfNoSpecifiedTests=false

NS="pos-test-lan-$$"
ip netns add "$NS"
trap 'ip netns del "$NS"' EXIT
ip netns exec "$NS" sh -c 'ip link set lo up; ip link add lan0 type veth peer name lan1;
    ip addr add 10.77.0.1/24 dev lan0; ip addr add 10.77.0.2/24 dev lan0;
    ip link set lan0 up; ip link set lan1 up'

# The Epson scan test checks this before it scans.
export POS_TEST_LAN=10.77.0
ip netns exec "$NS" mvn -B -o test "$@"
