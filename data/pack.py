#!/usr/bin/env python3
"""Packs the readable data sources in data/*.txt into src/main/resources (info.bar, dataNNN.bar,
igm_1.png), in the layouts the readers in GameCanvas.java and Sprite.java define.

usage: python3 data/pack.py

A source file is a list of chunks. '#' starts a comment. A chunk starts with '@ID FILE KIND' and
goes in data file FILE; chunks stand in each file in the order of their ids. Kinds:
  text    one item a line: 'TEXTID text' (TEXTID = ID*256 + item); escapes \\r \\n \\\\ \\xNN
  table   'array W' (lines of W-tuples) or 'arrays W' ('row' starts each row of W-tuples)
  sprite  'palettes N', 'frame x y w h' lines, 'anim' lines each followed by its 5-number records
  map     one line a tile row of shorts
  scene   one line a record of shorts
  script  'path ID', 'script TYPE MODE [OBJECT]', 'at TIME', then 'OP ARG..' command lines;
          an argument is a 16-bit value, or bN one byte, or iN 32 bits
  hex     the bytes in hex
The file igm.txt holds '@png W H R G B' and 'outline X Y W H R G B' lines.
"""
import glob, os, re, struct, zlib

here = os.path.dirname(os.path.abspath(__file__))
res = os.path.join(here, '..', 'src', 'main', 'resources')
code = open(os.path.join(here, '..', 'src', 'main', 'java', 'unnamed', 'GameCanvas.java')).read()
op_sizes = [int(x) for x in re.search(r'opSizes = \{(.*?)\};', code, re.S).group(1).split(',')]


def short_op_size(op):
    if op >= 100:
        return op_sizes[op - 100]
    if op in (11, 12, 21, 31, 41, 23, 24, 43, 44):
        return 4
    if op == 13:
        return 5
    if op in (22, 32, 42):
        return 1
    if 34 <= op <= 39:
        return ((1 + (op - 34) % 3) << 1) + (2 if op <= 36 else 0)
    return 0


def le16(v):
    return struct.pack('<H', v & 0xffff)


def be16(v):
    return struct.pack('>H', v & 0xffff)


def unescape(s):
    out, i = bytearray(), 0
    while i < len(s):
        c = s[i]
        if c == '\\':
            e = s[i + 1]
            if e == 'x':
                out.append(int(s[i + 2:i + 4], 16))
                i += 4
                continue
            out.append({'r': 13, 'n': 10, '\\': 92}[e])
            i += 2
            continue
        out += c.encode('latin-1')
        i += 1
    return bytes(out)


def pack_text(cid, lines):
    out = bytearray([len(lines)])
    for k, line in enumerate(lines):
        tid, _, text = line.partition(' ')
        assert int(tid) == (cid << 8) + k, 'text %s stands where %d belongs' % (tid, (cid << 8) + k)
        b = unescape(text)
        out += bytes([len(b)]) if len(b) < 255 else bytes([255]) + struct.pack('>H', len(b))
        out += b
    return bytes(out)


def pack_table(cid, lines):
    out, tuples, width, rows = bytearray(), None, 0, None

    def flush():
        if rows is not None:
            out.extend(struct.pack('>i', len(rows)))
            for r in rows:
                out.extend(struct.pack('>i', len(r) // width) + b''.join(struct.pack('>h', v) for v in r))
        elif tuples is not None:
            out.extend(struct.pack('>i', len(tuples) // width) + b''.join(struct.pack('>h', v) for v in tuples))

    for line in lines:
        w = line.split()
        if w[0] in ('array', 'arrays'):
            flush()
            width = int(w[1])
            tuples, rows = ([], None) if w[0] == 'array' else (None, [])
        elif w[0] == 'row':
            rows.append([int(v) for v in w[1:]])
        else:
            (rows[-1] if rows is not None else tuples).extend(int(v) for v in w)
    flush()
    return bytes(out)


def pack_sprite(cid, lines):
    palettes, frames, anims = 1, [], []
    for line in lines:
        w = line.split()
        if w[0] == 'palettes':
            palettes = int(w[1])
        elif w[0] == 'frame':
            frames.append([int(v) for v in w[1:5]])
        elif w[0] == 'anim':
            anims.append([])
        else:
            anims[-1].append([int(v) & 255 for v in w])
    out = bytearray([palettes]) + le16(len(frames))
    for f in frames:
        out += b''.join(le16(v) for v in f)
    out += le16(len(anims)) + b''.join(le16(len(a)) for a in anims)
    for a in anims:
        for r in a:
            assert len(r) == 5, 'sprite %d: a record has 5 numbers' % cid
            out += bytes(r)
    return bytes(out)


def pack_map(cid, lines):
    rows = [[int(v) for v in line.split()] for line in lines]
    out = bytearray([len(rows[0]), len(rows)]) + bytes(4)
    for r in rows:
        assert len(r) == len(rows[0]), 'map %d: rows differ in width' % cid
        out += b''.join(be16(v) for v in r)
    return bytes(out)


def pack_scene(cid, lines):
    out = bytearray()
    for line in lines:
        r = [int(v) for v in line.split()]
        out += bytes([len(r)]) + b''.join(le16(v) for v in r)
    return bytes(out)


def arg_bytes(token):
    if token[0] == 'b':
        return bytes([int(token[1:]) & 255])
    if token[0] == 'i':
        return struct.pack('<I', int(token[1:]) & 0xffffffff)
    return le16(int(token))


def pack_script(cid, lines):
    paths = []
    for line in lines:
        w = line.split()
        if w[0] == 'path':
            paths.append((int(w[1]), []))
        elif w[0] == 'script':
            paths[-1][1].append(([int(v) for v in w[1:]], []))
        elif w[0] == 'at':
            paths[-1][1][-1][1].append((int(w[1]), []))
        else:
            op, args = int(w[0]), b''.join(arg_bytes(t) for t in w[1:])
            assert len(args) == short_op_size(op), 'script %d: op %d takes %d argument bytes' % (cid, op, short_op_size(op))
            paths[-1][1][-1][1][-1][1].append(le16(op) + args)
    out = bytearray([len(paths)])
    for pid, scripts in paths:
        out += le16(pid) + bytes([len(scripts), 0, 0])
        for head, blocks in scripts:
            out += bytes([head[0], head[1]]) + (le16(head[2]) if head[0] == 2 else b'') + le16(len(blocks))
            for time, commands in blocks:
                out += le16(time) + bytes([len(commands)]) + b''.join(commands)
    return bytes(out)


def pack_hex(cid, lines):
    return bytes.fromhex(''.join(lines))


def png(width, height, back, outlines):
    rows = []
    for y in range(height):
        row = bytearray(back * width)
        for x0, y0, w, h, colour in outlines:
            if y0 <= y < y0 + h:
                for x in range(x0, x0 + w):
                    if y in (y0, y0 + h - 1) or x in (x0, x0 + w - 1):
                        row[3 * x:3 * x + 3] = colour
        rows.append(b'\0' + bytes(row))

    def part(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    head = struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)
    return b'\x89PNG\r\n\x1a\n' + part(b'IHDR', head) + part(b'IDAT', zlib.compress(b''.join(rows), 9)) + part(b'IEND', b'')


packers = {'text': pack_text, 'table': pack_table, 'sprite': pack_sprite, 'map': pack_map,
           'scene': pack_scene, 'script': pack_script, 'hex': pack_hex}
chunks, png_spec, outlines = {}, None, []
for name in sorted(glob.glob(os.path.join(here, '*.txt'))):
    current = None
    for raw in open(name, encoding='latin-1').read().split('\n'):
        text = current is not None and current[2] == 'text'
        line = raw if text else raw.split('#')[0].strip()
        if not line or line.startswith('#'):
            continue
        w = line.split()
        if w[0] == '@png':
            png_spec, current = [int(v) for v in w[1:]], (None, None, 'png', outlines)
        elif w[0].startswith('@'):
            current = (int(w[0][1:]), int(w[1]), w[2], [])
            assert current[0] not in chunks, 'chunk %d is given twice' % current[0]
            chunks[current[0]] = current
        elif current[2] == 'png':
            outlines.append([int(v) for v in w[1:]])
        else:
            current[3].append(line)

ids = sorted(chunks)
assert ids == list(range(len(ids))), 'chunk ids run from 0 without gaps'
files = {}
for cid in ids:
    _, f, kind, lines = chunks[cid]
    files.setdefault(f, []).append(packers[kind](cid, lines))
index = bytearray([max(files) + 1]) + struct.pack('>i', len(ids))
position = {}
for cid in ids:
    f = chunks[cid][1]
    index += struct.pack('>i', (f << 24) | position.get(f, 0))
    position[f] = position.get(f, 0) + 1
open(os.path.join(res, 'info.bar'), 'wb').write(bytes(index))
for f in range(max(files) + 1):
    body = bytearray(struct.pack('>i', len(files.get(f, []))))
    for b in files.get(f, []):
        body += struct.pack('>i', len(b)) + b
    open(os.path.join(res, 'data%03d.bar' % f), 'wb').write(bytes(body))
open(os.path.join(res, 'igm_1.png'), 'wb').write(
    png(png_spec[0], png_spec[1], bytes(png_spec[2:5]), [o[:4] + [bytes(o[4:7])] for o in outlines]))
