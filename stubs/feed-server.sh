#!/bin/sh
# Stand-in for the release feed: serves stubs/feed/ (releases.json and the page it links to) on
# this machine only, at http://127.0.0.1:${PORT:-8765}/releases.json, until stopped. The links in
# releases.json are served with the port it runs on.
# Point the app at it with the Updater's feed setting (Settings › Check for updates › Feed
# address, or the launch extra update_feed=... with ADB control on).
set -eu
port="${PORT:-8765}"
served="$(mktemp -d)"
cp "$(dirname "$0")"/feed/* "$served"
sed -i "s|127.0.0.1:8765/|127.0.0.1:$port/|" "$served/releases.json"
cd "$served"
exec python3 -m http.server "$port" --bind 127.0.0.1
