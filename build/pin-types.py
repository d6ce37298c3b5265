#!/usr/bin/env python3
"""Renumbers the resource types in an aapt-built package so that R.java's ids hold.

Debian's aapt always gives type id 1 to "attr", even when the app has no attributes, and
refuses a public.xml that puts another type there. The app's hand-written R.java starts
with drawable at 0x7f01. With no attributes, the resources.arsc that aapt writes only needs
its empty attr typeSpec dropped, each other typeSpec/type chunk's id lowered by one and
"attr" moved to the end of the type string pool, which is what this does; the compiled
manifest's references to the app's resources are lowered the same way. public.xml (less the first type) pins the rest.
"""
import struct, sys, zipfile

def patch(arsc):
    b = bytearray(arsc)
    _, header_size, _ = struct.unpack_from('<HHI', b, 0)
    pos = header_size
    while pos < len(b):
        ctype, chsize, csize = struct.unpack_from('<HHI', b, pos)
        if ctype == 0x0200:
            removed = patch_package(b, pos, chsize, csize)
            if removed:
                del b[removed:removed + 16]
                struct.pack_into('<I', b, pos + 4, csize - 16)
                struct.pack_into('<I', b, 4, len(b))
                csize -= 16
        pos += csize
    return bytes(b)

def pool_strings(b, pool):
    count, _, flags, start = struct.unpack_from('<IIII', b, pool + 8)
    offsets = [struct.unpack_from('<I', b, pool + 28 + 4 * i)[0] for i in range(count)]
    names = []
    for off in offsets:
        p = pool + start + off
        if flags & 0x100:
            p += 2 if b[p] & 0x80 else 1
            n = b[p]; p += 1
            names.append(bytes(b[p:p + n]).decode())
        else:
            n = struct.unpack_from('<H', b, p)[0]
            names.append(bytes(b[p + 2:p + 2 + 2 * n]).decode('utf-16le'))
    return offsets, names

def patch_package(b, pkg, header_size, size):
    type_strings = struct.unpack_from('<I', b, pkg + 268)[0]
    pool = pkg + type_strings
    offsets, names = pool_strings(b, pool)
    if names[0] != 'attr':
        return None
    pos, empty_attr = pkg + header_size, None
    while pos < pkg + size:
        ctype, _, csize = struct.unpack_from('<HHI', b, pos)
        if ctype in (0x0201, 0x0202) and b[pos + 8] == 1:
            if ctype == 0x0201 or struct.unpack_from('<I', b, pos + 12)[0]:
                sys.exit('the app defines attributes; type 1 cannot be freed')
            empty_attr = pos
        elif ctype in (0x0201, 0x0202):
            b[pos + 8] -= 1
        pos += csize
    for i, off in enumerate(offsets[1:] + offsets[:1]):
        struct.pack_into('<I', b, pool + 28 + 4 * i, off)
    struct.pack_into('<I', b, pkg + 272, len(names) - 1)
    return empty_attr

def patch_manifest(xml):
    """Lowers the type of each app resource that the compiled manifest refers to, as in the table."""
    b = bytearray(xml)
    pos = struct.unpack_from('<H', b, 2)[0]
    while pos < len(b):
        ctype, header_size, csize = struct.unpack_from('<HHI', b, pos)
        if ctype == 0x0102:
            start, size, count = struct.unpack_from('<HHH', b, pos + header_size + 8)
            for i in range(count):
                at = pos + header_size + start + i * size
                data = struct.unpack_from('<I', b, at + 16)[0]
                if b[at + 15] == 0x01 and data >> 24 == 0x7f:
                    struct.pack_into('<I', b, at + 16, data - 0x10000)
        pos += csize
    return bytes(b)

def main(apk):
    with zipfile.ZipFile(apk) as z:
        items = [(i, z.read(i.filename)) for i in z.infolist()]
    with zipfile.ZipFile(apk, 'w') as z:
        for info, data in items:
            if info.filename == 'resources.arsc':
                data = patch(data)
            elif info.filename == 'AndroidManifest.xml':
                data = patch_manifest(data)
            z.writestr(info, data)

main(sys.argv[1])
