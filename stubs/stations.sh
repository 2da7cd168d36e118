#!/usr/bin/env bash
# Stand-in for the stations' servers, which can't be had here: Debian's icecast2, fed by ezstream
# with a few generated songs (artist and title tags), answers every station address of the catalog
# on 127.0.0.1; stubs/hosts points the stations' host names there. Does nothing if already running.
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=/tmp/armenian-radio-stations
for tool in icecast2 ezstream sox lame curl; do
    command -v $tool >/dev/null || missing=1
done
if [ -n "$missing" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq icecast2 ezstream sox lame curl >/dev/null
fi
answers() { [ "$(curl -s -m 1 -o /dev/null -w '%{http_code}' http://127.0.0.1:8000/stream)" = 200 ]; }
answers && exit 0
mkdir -p $dir && chown icecast2:icecast $dir
: > $dir/playlist.txt
song=0
for tag in "Komitas|Krunk|440" "Sayat-Nova|Kamancha|523" "Arno Babajanyan|Elegy|659"; do
    IFS='|' read -r artist title tone <<< "$tag"
    song=$((song + 1))
    sox -q -n -r 44100 -c 2 $dir/song$song.wav synth 20 sine $tone vol 0.3
    lame --quiet -t -b 128 --ta "$artist" --tt "$title" $dir/song$song.wav $dir/song$song.mp3
    echo $dir/song$song.mp3 >> $dir/playlist.txt
done
icecast2 -b -c "$here/icecast.xml" >/dev/null
sleep 1
cp "$here/ezstream.xml" $dir/ezstream.xml && chmod 600 $dir/ezstream.xml
nohup ezstream -c $dir/ezstream.xml > $dir/ezstream.log 2>&1 &
for i in $(seq 50); do
    answers && exit 0
    sleep 0.2
done
echo "stations.sh: the local stations did not start (see $dir)" >&2
exit 1
