#!/usr/bin/env python3
"""Fails when a resource number that aapt wrote differs from the committed R.java's."""
import re, sys

def ids(path):
    out, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m and kind:
            out[(kind, m.group(1))] = int(m.group(2), 0)
    return out

made, committed = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"R.{k}.{n}: aapt {v:#x}, R.java {committed.get((k, n), 0):#x}"
       for (k, n), v in sorted(made.items()) if committed.get((k, n)) != v]
for b in bad:
    print("resource number differs:", b)
sys.exit(1 if bad else 0)
