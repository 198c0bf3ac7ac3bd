#!/usr/bin/env python3
"""Unpacks the classes.jar of each AAR into the class folder, and writes one R.java per AAR package
from the AARs' R.txt files, as an app build would: every (type, name) gets one id across all
libraries, so that no two libraries' ids collide."""
import io, os, re, sys, zipfile

aars, out, classes = sys.argv[1], sys.argv[2], sys.argv[3]
libs = []
for d in sorted(f for f in os.listdir(aars) if f.endswith('.aar')):
    with zipfile.ZipFile(os.path.join(aars, d)) as aar:
        names = aar.namelist()
        if 'classes.jar' in names:
            with zipfile.ZipFile(io.BytesIO(aar.read('classes.jar'))) as jar:
                jar.extractall(classes, [n for n in jar.namelist() if n != 'META-INF/MANIFEST.MF'])
        if 'R.txt' not in names:
            continue
        package = re.search(r'package="([^"]+)"', aar.read('AndroidManifest.xml').decode()).group(1)
        libs.append((package, [l.split(None, 3) for l in aar.read('R.txt').decode().splitlines() if l.strip()]))

ids, next_id, type_index = {}, {}, {}
for _, rows in libs:
    for kind, rtype, name, _ in rows:
        if rtype != 'styleable' and (rtype, name) not in ids:
            t = type_index.setdefault(rtype, len(type_index) + 1)
            next_id[rtype] = next_id.get(rtype, 0) + 1
            ids[(rtype, name)] = 0x7f000000 | (t << 16) | next_id[rtype]

packages = {}
for package, rows in libs:
    packages.setdefault(package, {}).update({(r[1], r[2]): r for r in rows})
for package, rows in packages.items():
    lines, types = [], sorted({t for t, _ in rows})
    for rtype in types:
        lines.append(f'  public static final class {rtype} {{')
        for (t, name), (kind, _, _, value) in sorted(rows.items()):
            # A framework attribute keeps the id it has in R.txt; a library's own gets its new id.
            if t != rtype:
                continue
            if kind == 'int[]':
                given = [int(v, 16) for v in value.strip('{} ').replace(',', ' ').split()]
                attrs = {int(r[3]): k[1][len(name) + 1:] for k, r in rows.items()
                         if k[0] == 'styleable' and r[0] == 'int' and k[1].startswith(name + '_')}
                items = [str(v or ids.get(('attr', attrs.get(i)), 0)) for i, v in enumerate(given)]
                lines.append(f'    public static final int[] {name} = {{ {", ".join(items)} }};')
            elif t == 'styleable':
                lines.append(f'    public static final int {name} = {value.strip()};')
            else:
                lines.append(f'    public static final int {name} = 0x{ids[(t, name)]:08x};')
        lines.append('  }')
    path = os.path.join(out, *package.split('.'))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, 'R.java'), 'w', encoding='utf-8') as f:
        f.write(f'package {package};\n\npublic final class R {{\n' + '\n'.join(lines) + '\n}\n')
