#!/bin/sh
# Builds the stand-in engine archives, <abi>/<sha256>.zip, with Debian's gcc and its aarch64 cross
# gcc, and prints the catalog for src/main/assets/engine-catalog.json.
set -e
cd "$(dirname "$0")"
work=$(mktemp -d)
for abi in arm64-v8a x86_64; do
  case $abi in arm64-v8a) cc=aarch64-linux-gnu-gcc; libs="libc++_shared libSDL3 libadrenotools libglue5";;
               x86_64) cc=gcc; libs="libc++_shared libSDL3 libglue5";; esac
  mkdir -p "$work/$abi"
  for lib in $libs; do
    main=; [ $lib = libglue5 ] && main=-DENGINE_MAIN
    $cc -shared -fPIC -O2 -s -DLIBRARY="\"$lib\"" $main -o "$work/$abi/$lib.so" engine.c
  done
  rm -rf "$abi" && mkdir "$abi"
  (cd "$work/$abi" && touch -d 2026-01-01 *.so && zip -q -X -D "$work/$abi.zip" *.so)
  sum=$(sha256sum "$work/$abi.zip" | cut -d' ' -f1)
  cp "$work/$abi.zip" "$abi/$sum.zip"
done
python3 - "$work" <<'PY'
import hashlib, json, os, sys, zipfile
work = sys.argv[1]; catalog = {}
for abi in ("arm64-v8a", "x86_64"):
    data = open(os.path.join(work, abi + ".zip"), "rb").read()
    files = {}
    with zipfile.ZipFile(os.path.join(work, abi + ".zip")) as archive:
        for name in archive.namelist():
            body = archive.read(name)
            files[name] = [len(body), hashlib.sha256(body).hexdigest()]
    catalog[abi] = {"sha256": hashlib.sha256(data).hexdigest(), "bytes": len(data), "files": files}
print(json.dumps(catalog, indent=2))
PY
rm -rf "$work"
