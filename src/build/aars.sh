#!/bin/bash
# Maven leaves AARs off the class path: this unpacks the classes of each AAR that the build copied to
# <target>/aars into <target>/classes, and makes the R classes that Android's build makes for each library
# from its R.txt (PreviewView reads androidx.camera.view.R.styleable, for one). An AAR's R.txt holds 0 for
# each id; as when an app is linked, each type and name gets one id of its own, the same in every library.
set -e
target=$1
classes=$target/classes
sources=$target/aar-r
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
rm -rf "$sources"
mkdir -p "$classes" "$tmp/r"
for aar in "$target"/aars/*.aar; do
  rm -f "$tmp"/classes.jar "$tmp"/R.txt "$tmp"/AndroidManifest.xml
  unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml -d "$tmp" 2>/dev/null || true
  if [ -f "$tmp/classes.jar" ]; then
    unzip -qqo "$tmp/classes.jar" -d "$classes" -x 'META-INF/*'
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" 2>/dev/null | head -1)
  if [ -s "$tmp/R.txt" ] && [ -n "$pkg" ]; then
    mv "$tmp/R.txt" "$tmp/r/$pkg"
    mkdir -p "$sources/${pkg//.//}"
  fi
done
awk -v sources="$sources" '
  function flush(   i, out) {
    if (pkg == "") return
    out = sources "/" path "/R.java"
    print "package " pkg ";\npublic final class R {" > out
    for (i = 1; i <= n; i++) print "  public static final class " order[i] " {\n" body[order[i]] "  }" > out
    print "}" > out
    close(out)
  }
  FNR == 1 { flush(); pkg = FILENAME; sub(/.*\//, "", pkg); path = pkg; gsub(/\./, "/", path); n = 0; split("", body) }
  NF >= 4 {
    value = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value)
    if ($1 == "int" && $2 != "styleable") {
      if (!($2 in types)) types[$2] = ++ntypes
      if (!(($2, $3) in ids)) ids[$2, $3] = sprintf("0x%08x", 2130706432 + types[$2] * 65536 + count[$2]++)
      value = ids[$2, $3]
    }
    if (!($2 in body)) order[++n] = $2
    body[$2] = body[$2] "    public static " ($1 == "int" ? "final int " : "int[] ") $3 " = " value ";\n"
  }
  END { flush() }' "$tmp"/r/*
find "$sources" -name R.java > "$tmp/list"
if [ -s "$tmp/list" ]; then
  javac -nowarn -d "$classes" "@$tmp/list"
fi
