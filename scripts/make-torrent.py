#!/usr/bin/env python3
"""Writes the bundled torrent, the asset TorrentManager copies, for src/main/assets/manifest.json.

A stand-in for the real torrent of the game: plain bencoded metainfo (no tracker; players find
each other through the DHT) whose folder is "data" and whose files are the manifest's, with the
SHA-1 of each 16 KiB piece of the made-up content stubs/servers/GameArchive.kt gives those files.
Run it from the project folder when manifest.json changes, and commit its output.

usage: scripts/make-torrent.py
"""

import hashlib, json, re

def bencode(v):
    if isinstance(v, int):
        return b'i%de' % v
    if isinstance(v, str):
        v = v.encode()
    if isinstance(v, bytes):
        return b'%d:%s' % (len(v), v)
    if isinstance(v, list):
        return b'l' + b''.join(map(bencode, v)) + b'e'
    return b'd' + b''.join(bencode(k) + bencode(v[k]) for k in sorted(v)) + b'e'

def content(path, size):
    """GameArchive's bytes for a file: (path.hashCode() + i).toByte()."""
    h = 0
    for c in path:
        h = (31 * h + ord(c)) & 0xffffffff
    return bytes((h + i) & 0xff for i in range(size))

files = json.load(open('src/main/assets/manifest.json'))['files']
data = b''.join(content(path, size) for path, size in files)
piece = 16384
name = re.search(r'assets\.open\("([^"]+\.torrent)"\)', open('src/main/java/site/alrevo/app/TorrentManager.kt').read())[1]
with open('src/main/assets/' + name, 'wb') as out:
    out.write(bencode({'info': {
        'files': [{'length': size, 'path': path.split('/')} for path, size in files],
        'name': 'data',
        'piece length': piece,
        'pieces': b''.join(hashlib.sha1(data[i:i + piece]).digest() for i in range(0, len(data), piece)),
    }}))
