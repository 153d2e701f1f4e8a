#!/bin/bash
# Writes the bundled default wallpaper (src/main/wallpaper/default) with the package writer into the
# app's assets, assets/default/src: into target/assets and into the resource package that Robolectric
# loads (its assets come from there).
set -e
cd "$(dirname "$0")/.."
java -cp target/classes backend.PackageWriter src/main/wallpaper/default target/assets/default/src > /dev/null
jar uf0M target/resources.ap_ -C target assets/default
