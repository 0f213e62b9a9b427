#!/usr/bin/env python3
"""Rewrites a copy of an AAR's res/ so that Debian's aapt (v1) accepts what aapt2 wrote:
  - <id name="x"/> becomes <item type="id" name="x"/>;
  - <macro name="m">v</macro> is dropped and each @macro/m reference replaced by v;
  - an attribute named twice in one <declare-styleable> keeps its first line;
  - a framework attribute (android:x) named in a styleable gets no format of its own;
  - a <dimen> given in percent becomes an item of fraction format;
  - an @id/x that a layout names before it is declared becomes @+id/x.
Usage: fix-aar-res.py RES_DIR"""
import os
import re
import sys

res = sys.argv[1]
files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith(".xml")]
macros = {}
texts = {}
for path in files:
    with open(path, encoding="utf-8") as f:
        texts[path] = f.read()
    if os.path.basename(os.path.dirname(path)).startswith("values"):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', texts[path]):
            macros[m.group(1)] = m.group(2).strip()


def dedupe(match):
    seen = set()
    out = []
    for line in match.group(0).split("\n"):
        m = re.search(r'<attr name="([^"]+)"\s*/>', line)
        if m and m.group(1) in seen:
            continue
        if m:
            seen.add(m.group(1))
        out.append(line)
    return "\n".join(out)


for path, s in texts.items():
    t = s
    if os.path.basename(os.path.dirname(path)).startswith("values"):
        t = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<id name="([^"]*)"\s*>\s*</id>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", t)
        t = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe, t, flags=re.S)
        t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
        t = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
    else:
        t = re.sub(r'"@id/', '"@+id/', t)
    for _ in range(3):
        t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), t)
    if t != s:
        with open(path, "w", encoding="utf-8") as f:
            f.write(t)
