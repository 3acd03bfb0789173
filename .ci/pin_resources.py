#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml) so that every resource defined under
src/main/res keeps the number that the committed R.java gives it. Run after adding a resource."""
import os, re, sys

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
res = os.path.join(root, "src/main/res")
rjava = os.path.join(root, "src/main/java/com/evlevio/bestpayclientlite/R.java")

numbers, kind = {}, None
for line in open(rjava, encoding="utf-8"):
    m = re.search(r"class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.search(r"int (\w+) = (\d+);", line)
    if m:
        numbers[(kind, m.group(1))] = int(m.group(2))

defined, layout_ids = set(), set()
for folder in sorted(os.listdir(res)):
    kind = folder.split("-")[0]
    for name in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, name)
        text = open(path, encoding="utf-8", errors="replace").read() if name.endswith(".xml") else ""
        if kind == "values":
            if name in ("public.xml", "ids.xml"):
                continue
            for tag, rname in re.findall(r'<(string|color|style|drawable|item type="id")\s+name="([^"]+)"', text):
                defined.add(("id" if tag.startswith("item") else tag, rname.replace(".", "_")))
        else:
            defined.add((kind, name.split(".")[0]))
        layout_ids.update(re.findall(r'@\+id/(\w+)', text))
for i in layout_ids:
    defined.add(("id", i))

missing = sorted(d for d in defined if d not in numbers)
if missing:
    sys.exit("not in R.java: " + ", ".join(f"{k}/{n}" for k, n in missing))
with open(os.path.join(res, "values/ids.xml"), "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for k, n in sorted(d for d in defined if d[0] == "id"):
        f.write(f'    <item type="id" name="{n}"/>\n')
    f.write("</resources>\n")
with open(os.path.join(res, "values/public.xml"), "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for k, n in sorted(defined, key=lambda d: numbers[d]):
        f.write(f'    <public type="{k}" name="{n}" id="0x{numbers[(k, n)]:08x}"/>\n')
    f.write("</resources>\n")
print(f"pinned {len(defined)} resources")
