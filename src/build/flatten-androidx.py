#!/usr/bin/env python3
"""Flatten AndroidX (and other Google-Maven) dependencies for a Maven build.

Why: Kotlin-multiplatform-era AndroidX POMs (Compose, lifecycle >= 2.8, ...) reference AARs without
<type>aar</type> (Maven then looks for a .jar that does not exist) and pin exact ranges like
[1.7.6] that Maven's nearest-wins mediation turns into "Could not resolve version conflict".
Gradle resolves them with Gradle-module metadata and highest-version-wins; Maven cannot.

What: reads ROOTS (lines "group:artifact:version", or "group:artifact:version:test" for test scope), lets Maven download every POM of the graph
(`mvn dependency:tree` on a scratch POM: collection only needs POMs, so it works even where the
full resolution fails), then resolves the closure itself with highest-version-wins and prints a
<dependency> block: every artifact with its real type (aar/jar), an explicit version and a
*:* exclusion, so Maven resolves nothing transitively for these. KMP "root" artifacts (a POM whose
only job is to point at NAME-android / NAME-jvm) are left out; their -android/-jvm artifact is kept.

Usage: python3 src/build/flatten-androidx.py src/build/androidx-roots.txt          (prints the block)
       python3 src/build/flatten-androidx.py src/build/androidx-roots.txt pom.xml  (rewrites the block
       between the BEGIN/END markers in pom.xml)
"""
import os
import re
import subprocess
import sys
import tempfile
import xml.etree.ElementTree as ET

M2 = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
NS = "{http://maven.apache.org/POM/4.0.0}"


def vkey(v):
    parts = re.split(r"[.\-]", v)
    key = []
    for p in parts:
        if p.isdigit():
            key.append((2, int(p), ""))
        else:
            m = re.match(r"(alpha|beta|rc)(\d*)", p, re.I)
            if m:
                rank = {"alpha": -3, "beta": -2, "rc": -1}[m.group(1).lower()]
                key.append((1, rank, int(m.group(2) or 0)))
            else:
                key.append((1, 0, p))
    return key


def clean_version(v):
    v = v.strip()
    m = re.fullmatch(r"\[([^,\]]+)\]", v) or re.fullmatch(r"\[([^,]+),\s*\1\]", v)
    if m:
        return m.group(1)
    m = re.fullmatch(r"[\[(]([^,]*),([^\])]*)[\])]", v)
    if m:  # a real range: take the upper bound if closed, else the lower bound
        return m.group(2).strip() if v.endswith("]") and m.group(2).strip() else m.group(1).strip()
    return v


def pom_path(g, a, v):
    return os.path.join(M2, g.replace(".", "/"), a, v, f"{a}-{v}.pom")


def fetch_pom(g, a, v):
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        subprocess.run(["mvn", "-q", "dependency:get", f"-Dartifact={g}:{a}:{v}:pom", "-Dtransitive=false"],
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return p if os.path.exists(p) else None


_pom_cache = {}
STRICT = []
COPIED = []
DROPPED = []


def read_pom(g, a, v):
    k = (g, a, v)
    if k in _pom_cache:
        return _pom_cache[k]
    p = fetch_pom(g, a, v)
    info = {"packaging": "jar", "deps": [], "props": {}, "dm": {}, "constraints": []}
    if p:
        root = ET.parse(p).getroot()
        t = lambda el, name: (el.findtext(NS + name) or el.findtext(name) or "").strip()
        parent = root.find(NS + "parent")
        if parent is not None:
            pi = read_pom(t(parent, "groupId"), t(parent, "artifactId"), t(parent, "version"))
            info["props"].update(pi["props"])
            info["dm"].update(pi["dm"])
        info["packaging"] = t(root, "packaging") or "jar"
        props = root.find(NS + "properties")
        if props is not None:
            for e in props:
                info["props"][e.tag.replace(NS, "")] = (e.text or "").strip()
        info["props"].update({"project.version": v, "project.groupId": g, "version": v})

        def subst(s):
            for _ in range(5):
                s2 = re.sub(r"\$\{([^}]+)\}", lambda m: info["props"].get(m.group(1), m.group(0)), s)
                if s2 == s:
                    break
                s = s2
            return s

        dm = root.find(NS + "dependencyManagement")
        if dm is not None:
            for d in dm.iter(NS + "dependency"):
                dg, da, dv = subst(t(d, "groupId")), subst(t(d, "artifactId")), subst(t(d, "version"))
                info["dm"][(dg, da)] = dv
                # Gradle writes its dependency constraints (e.g. "all lifecycle-* at 2.8.3") here
                if t(d, "scope") != "import" and dv and "${" not in dv:
                    info["constraints"].append((dg, da, clean_version(dv)))
        deps = root.find(NS + "dependencies")
        if deps is not None:
            for d in deps.findall(NS + "dependency"):
                scope = t(d, "scope") or "compile"
                if scope in ("test", "provided", "system") or t(d, "optional") == "true":
                    continue
                dg, da = subst(t(d, "groupId")), subst(t(d, "artifactId"))
                dv = subst(t(d, "version")) or info["dm"].get((dg, da), "")
                if not dv or "${" in dv:
                    continue
                info["deps"].append((dg, da, clean_version(dv)))
    _pom_cache[k] = info
    return info


def prefetch(roots):
    """One Maven run downloads (nearly) every POM of the graph: collection reads them all."""
    with tempfile.TemporaryDirectory() as d:
        deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                       f"<type>pom</type></dependency>" for g, a, v in roots)
        with open(os.path.join(d, "pom.xml"), "w") as f:
            f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                    '<groupId>x</groupId><artifactId>flatten</artifactId><version>1</version>'
                    f"<dependencies>{deps}</dependencies></project>")
        subprocess.run(["mvn", "-q", "-f", os.path.join(d, "pom.xml"), "dependency:tree"],
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


def is_kmp_root(g, a, info):
    return any(dg == g and da in (a + "-android", a + "-jvm") for dg, da, _ in info["deps"])


def resolve(roots):
    selected = {}
    while True:
        requested = {}
        constraints = {}
        seen = set()
        stack = [(g, a, v) for g, a, v in roots]
        for g, a, v in roots:
            requested.setdefault((g, a), set()).add(v)
        while stack:
            g, a, v = stack.pop()
            v = selected.get((g, a), v)
            if (g, a, v) in seen:
                continue
            seen.add((g, a, v))
            for cg, ca, cv in read_pom(g, a, v)["constraints"]:
                for suffix in ("", "-android", "-jvm"):  # a constraint on a KMP root binds its variants too
                    constraints.setdefault((cg, ca + suffix), set()).add(cv)
            for dg, da, dv in read_pom(g, a, v)["deps"]:
                requested.setdefault((dg, da), set()).add(dv)
                stack.append((dg, da, dv))
        new = {ga: max(vs | constraints.get(ga, set()), key=vkey) for ga, vs in requested.items()}
        # highest version wins, as in Gradle; a root written "g:a:v!" is a strict pin
        for g, a, v in STRICT:
            new[(g, a)] = v
        if new == selected:
            return selected
        selected = new


def main():
    args = sys.argv[1:]
    write = args[1] if len(args) > 1 else None
    main_roots, test_roots = [], []
    for line in open(args[0]):
        line = line.split("#")[0].strip()
        if not line:
            continue
        if line.startswith("-"):  # a group left out of the closure
            DROPPED.append(line[1:])
            continue
        f = line.split(":")
        g, a, v = f[0], f[1], f[2]
        if v.endswith("@copy"):  # its POM cannot be read by Maven: the pom fetches the AAR by dependency:copy
            v = v[:-5]
            COPIED.append((g, a))
        if v.endswith("!"):
            v = v[:-1]
            STRICT.append((g, a, v))
        (test_roots if len(f) > 3 and f[3] == "test" else main_roots).append((g, a, v))
    prefetch(main_roots + test_roots)
    sel_main = resolve(main_roots)
    sel_all = resolve(main_roots + test_roots) if test_roots else sel_main
    missing = []
    out = ["    <!-- BEGIN flattened android deps: generated by src/build/flatten-androidx.py from"
           " src/build/androidx-roots.txt; do not edit by hand -->"]
    entries = [(ga, v, "compile") for ga, v in sel_main.items()]
    for ga, v in sel_all.items():
        if ga not in sel_main:
            entries.append((ga, v, "test"))
        elif vkey(v) > vkey(sel_main[ga]):
            print(f"note: test roots want {ga[0]}:{ga[1]}:{v}, main has {sel_main[ga]}", file=sys.stderr)
    for (g, a), v, scope in sorted(entries, key=lambda e: (e[2], e[0])):
        info = read_pom(g, a, v)
        if not os.path.exists(pom_path(g, a, v)):
            missing.append(f"{g}:{a}:{v}")
        if info["packaging"] == "pom" or is_kmp_root(g, a, info) or (g, a) in COPIED or g in DROPPED:
            continue
        typ = "<type>aar</type>" if info["packaging"] == "aar" else ""
        sc = "<scope>test</scope>" if scope == "test" else ""
        out.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}{sc}"
                   "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
                   "</dependency>")
    out.append("    <!-- END flattened android deps -->")
    if missing:
        sys.exit("not served by the repository (raise a root so that a served version wins): " + " ".join(missing))
    block = "\n".join(out)
    if write:
        pom = open(write).read()
        pom, n = re.subn(r"    <!-- BEGIN flattened android deps.*?<!-- END flattened android deps -->", lambda m: block,
                         pom, flags=re.S)
        if n != 1:
            sys.exit("markers not found in " + write)
        open(write, "w").write(pom)
        print(f"wrote {len(out) - 2} dependencies into {write}", file=sys.stderr)
    else:
        print(block)


if __name__ == "__main__":
    main()
