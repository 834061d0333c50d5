#!/bin/sh
# Stand-in for the ad network (not rebuilt): serves the placeholder ad.png beside it on localhost:8765,
# where ad.url in src/main/resources/app.prop points.
cd "$(dirname "$0")" && exec python3 -m http.server 8765 --bind 127.0.0.1
