"""Writes a public.xml that pins every resource of R.java that src/main/res defines to R.java's id."""
import os
import re
import sys

r_java, res_dir = sys.argv[1], sys.argv[2]
defined = set()
for folder in os.listdir(res_dir) if os.path.isdir(res_dir) else []:
    kind = folder.split('-')[0]
    for fname in os.listdir(os.path.join(res_dir, folder)):
        path = os.path.join(res_dir, folder, fname)
        if kind == 'values':
            text = open(path, encoding='utf-8').read()
            for tag, typ, name in re.findall(r'<(\w[\w-]*)\s+(?:type="(\w+)"\s+)?name="([^"]+)"', text):
                if tag in ('string', 'color', 'dimen', 'style', 'array', 'string-array', 'integer-array', 'bool', 'integer'):
                    defined.add(({'string-array': 'array', 'integer-array': 'array'}.get(tag, tag), name.replace('.', '_'), name))
                elif tag == 'item' and typ:
                    defined.add((typ, name, name))
        else:
            defined.add((kind, fname.split('.')[0], fname.split('.')[0]))
            if fname.endswith('.xml'):
                for name in re.findall(r'@\+id/(\w+)', open(path, encoding='utf-8').read()):
                    defined.add(('id', name, name))

real_names = {(t, key): name for t, key, name in defined}
print('<?xml version="1.0" encoding="utf-8"?>\n<resources>')
kind = None
for line in open(r_java, encoding='utf-8'):
    m = re.search(r'class (\w+) \{', line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r'public static int (\w+) = (\d+);', line)
    if m and (kind, m.group(1)) in real_names:
        name = real_names[(kind, m.group(1))]
        if kind == 'id':  # aapt1 takes a public id only when values define it
            print('  <item type="id" name="%s"/>' % name)
        print('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(m.group(2))))
print('</resources>')
