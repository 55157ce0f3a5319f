#!/usr/bin/env python3
"""Writes the game's data under src/main/resources: /rdataj.bin (DataTableLoader's tables), the
maps (Camera), the sprites (SpriteLoader) and blank placeholder images and music.
Run from the project's top folder: python3 tools/make_data.py"""
import struct, zlib, os

OUT = "src/main/resources"

def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)

def b(*v): return struct.pack(">%db" % len(v), *v)
def h(*v): return struct.pack(">%dh" % len(v), *v)
def i(*v): return struct.pack(">%di" % len(v), *v)
def utf(s):
    d = s.encode("utf-8")
    return struct.pack(">H", len(d)) + d

def png(width, height, pixel):
    """A plain RGB PNG; pixel(x, y) gives (r, g, b)."""
    raw = b"".join(b"\0" + bytes(c for x in range(width) for c in pixel(x, y)) for y in range(height))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))

def plain(width, height, colour):
    return png(width, height, lambda x, y: colour)

# /rdataj.bin: signature; records (typeId, group, id, row, slot, values); slots; rows of
# (animation number, kind) pairs, one pair a column.
HERO = [800, 800, 20, 100, 0, 0, 0, 0]  # health, max health, defence, attack, experience, 3 unused
records = [("hero", 0, 0, 0, 0, HERO), ("grunt", 1, 0, 1, 0, [100]), ("boss", 2, 0, 1, 0, [10000])]
data = b"SEROLE\n" + b(len(records))
for type_id, group, rid, row, slot, values in records:
    data += utf(type_id) + h(group) + b(rid, row, slot, len(values)) + i(*values)
data += b(1, 0)  # one slot, empty
# columns: 0 stand, 1 walk, 2 unit attack, 4 attack, 5 second swing, 7 hurt; three animations
# (up, down, side) from each base number
rows = [[0, 3, 0, 0, 6, 9, 0, 12], [0, 3, 6, 0, 0, 0, 0, 9]]
data += b(8, len(rows))
for row in rows:
    for number in row:
        data += b(number, 0)
write("rdataj.bin", data)

# Sprites: cells 16x44 in a strip: 0-2 standing up, down, side; 3-5 striking; 6 hurt.
# A frame: cell, move x, y, box x, y, w, h, hit x, y, w, h (facing right; halted mirrors it).
BOX = (-6, -8, 12, 8)
HITS = [(-8, -64, 16, 22), (-8, 0, 16, 22), (4, -20, 22, 16)]
MOVES = [(0, -3), (0, 3), (3, 0)]
def frame(cell, move=(0, 0), hit=(0, 0, 0, 0)):
    return b(cell, *move) + b(*BOX) + b(*hit)
def animations(columns):
    out = []
    for column in columns:
        for d in range(3):
            if column == "stand":
                out.append([frame(d)])
            elif column == "walk":
                out.append([frame(d, MOVES[d])] * 2)
            elif column == "attack":
                out.append([frame(d), frame(d), frame(3 + d, hit=HITS[d]), frame(3 + d, hit=HITS[d])])
            else:
                out.append([frame(6)] * 2)
    return out
def sprite(name, anims, colour):
    data = b(16, 44, len(anims))
    for anim in anims:
        data += b(len(anim)) + b"".join(anim)
    write("spr/%s.bin" % name, data)
    def pixel(x, y):
        cell, x = divmod(x, 16)
        if cell == 6:
            return (200, 30, 30)
        c = colour if cell < 3 else tuple(min(255, v + 90) for v in colour)
        front = [y < 4, y >= 40, x >= 12][cell % 3]
        return tuple(min(255, v + 60) for v in c) if front else c
    write("spr/%s0.dat" % name, png(16 * 7, 44, pixel))
sprite("hero", animations(["stand", "walk", "attack", "attack", "hurt"]), (40, 80, 200))
sprite("grunt", animations(["stand", "walk", "attack", "hurt"]), (40, 150, 40))
sprite("boss", animations(["stand", "walk", "attack", "hurt"]), (120, 40, 140))
write("spr/save.bin", b(16, 24, 1, 1) + frame(0))
write("spr/save0.dat", plain(16, 24, (0, 200, 200)))

# Maps: size; tiles (0 floor, 1 wall, 2 doorway); sprites (slot, name); objects (set, slot, x, y,
# kind, group, id, level, link, name); slots (row, column, height, width, side, map, slot).
SPRITES = [(1, "grunt"), (2, "boss"), (3, "save")]
def unit(x, y, level, boss=False):
    return (1, 2 if boss else 1, x, y, 104, 2 if boss else 1, 0, level, 0, "")
def game_map(number, columns, height, walls, objects, slots):
    tiles = [[1 if r in (0, height - 1) or c in (0, columns - 1) else 0 for c in range(columns)] for r in range(height)]
    for r0, c0, r1, c1 in walls:
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                tiles[r][c] = 1
    for row, col, hgt, wid, side, to_map, to_slot in slots:
        for r in range(row, row + hgt):
            for c in range(col, col + wid):
                tiles[r][c] = 2
    data = b(columns, height) + b(*[t for r in tiles for t in r])
    data += b(len(SPRITES)) + b"".join(b(s) + utf(n) for s, n in SPRITES)
    data += b(len(objects))
    for st, slot, x, y, kind, group, oid, level, link, name in objects:
        data += b(st, slot) + h(x, y) + b(kind, group, oid, level) + h(link) + utf(name)
    data += b(len(slots)) + b"".join(b(*s) for s in slots)
    write("map/%d.bin" % number, data)
# Map 0: the hero starts at (164, 765); ten kills open the doorway at the top, to map 2.
game_map(0, 30, 52, [(40, 5, 40, 20), (44, 20, 45, 21)],
         [unit(60 + 40 * (k % 9), 90 + 48 * k, 1 + k % 10) for k in range(12)]
         + [(1, 3, 220, 790, 3, 3, 0, 0, 199, "\u5b58\u6863")],
         [(0, 13, 1, 4, 1, 2, 0)])
# Map 2 (mode 2, its doorway always open, back to map 0): the level-30 unit.
game_map(2, 20, 30, [(15, 3, 15, 8)],
         [unit(160, 120, 30, True)] + [unit(60 + 60 * k, 300, 5 + k) for k in range(4)],
         [(29, 8, 1, 4, 0, 0, 0)])

# Blank placeholder images for GameMenu, and a blank MIDI track.
for name, size, colour in [("menu", (240, 200), (30, 30, 70)), ("main", (120, 16), (200, 200, 200)),
                           ("j", (12, 16), (230, 200, 40)), ("main2", (200, 8), (90, 90, 90)),
                           ("0", (72, 24), (200, 60, 60)), ("1", (72, 24), (220, 140, 40)),
                           ("more", (72, 24), (150, 60, 200)), ("3", (72, 24), (60, 180, 60)),
                           ("4", (72, 24), (60, 180, 200)), ("5", (72, 24), (60, 80, 220)),
                           ("6", (72, 24), (140, 140, 140))]:
    write("img/%s.dat" % name, plain(size[0], size[1], colour))
write("music/bg.mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00")
