#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: blank placeholder art (indexed PNGs in
flat colours), palettes, silent sounds, the texts (/1.dat), the world map (/2.dat), the level
maps (6..14.dat) and the stage files (15..143.dat). Run it from the project root."""
import os, struct, zlib, sys
sys.path.insert(0, os.path.dirname(__file__))
from texts import TEXTS

OUT = "src/main/resources"

def put(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)

# ---- images: 8-bit indexed PNGs, four palette entries (0 transparent, 1 fill, 2 edge, 3 mark)

def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

def png(w, h, colours, pixel):
    rows = b"".join(b"\0" + bytes(pixel(x, y) for x in range(w)) for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", b"".join(struct.pack("BBB", *c) for c in colours))
            + chunk(b"tRNS", b"\0") + chunk(b"IDAT", zlib.compress(rows)))

def colour(n):
    return ((n * 97 + 60) % 200 + 40, (n * 57 + 120) % 200 + 40, (n * 31 + 200) % 200 + 40)

def box(w, h, fill, inset=(0, 0, 0, 0), mark=None):
    """A flat box with an edge; inset (left, top, right, bottom) stays transparent."""
    l, t, r, b = inset
    def pixel(x, y):
        if x < l or y < t or x >= w - r or y >= h - b:
            return 0
        if x in (l, w - r - 1) or y in (t, h - b - 1):
            return 2
        return mark(x, y) if mark else 1
    return png(w, h, [(0, 0, 0), fill, (20, 20, 20), (255, 255, 255)], pixel)

SIZES = [((3, 4), 120, 60), ((5, 5), 176, 128), ((6, 7), 176, 32), ((8, 8), 176, 40),
         ((9, 9), 176, 48), ((10, 11), 80, 100), ((12, 12), 176, 208), ((13, 13), 144, 64),
         ((15, 15), 176, 24), ((16, 21), 16, 16), ((22, 22), 176, 160), ((26, 26), 8, 8),
         ((27, 29), 144, 64), ((30, 75), 25, 27), ((76, 77), 32, 16), ((78, 79), 32, 8),
         ((80, 80), 16, 16), ((81, 85), 8, 8), ((86, 86), 48, 48), ((87, 122), 16, 16),
         ((123, 127), 24, 24), ((128, 130), 4, 4), ((131, 131), 10, 10), ((132, 658), 16, 16),
         ((659, 659), 176, 200)]
TILE_SETS = [(269, 66), (132, 60), (192, 77)]  # first image and count, by world

def image(i, w, h):
    if 30 <= i <= 75:  # player frames: the 11 by 27 body is drawn 7 px left of the frame
        return box(w, h, (240, 120, 40), (7, 0, 7, 0))
    for world, (first, count) in enumerate(TILE_SETS):
        if first <= i < first + count:
            t = i - first  # 0 unrevealed ground, 1 solid block, 2 ground
            return box(w, h, [(30, 30, 60), (140, 90, 50), (60, 160 - 30 * world, 60)][min(t, 2)])
    if 335 <= i <= 658:  # banner tiles: a 9 by 4 picture, recoloured by the stage palettes
        t = (i - 335) % 36
        return box(w, h, (200, 200, 200), mark=lambda x, y: 1 + (t + (x + y) // 8) % 3)
    return box(w, h, colour(i))

os.makedirs(OUT, exist_ok=True)
for (first, last), w, h in SIZES:
    for i in range(first, last + 1):
        put("%d.png" % i, image(i, w, h))
put("2.png", box(120, 60, (40, 90, 200)))  # the splash

for p in list(range(1, 19)) + list(range(22, 50)):
    put("%d.pal" % p, b"".join(struct.pack("BBB", *c)
                               for c in [(0, 0, 0), colour(p * 3), (20, 20, 20), colour(p * 3 + 1)]))

# ---- silent sounds: a type-0 MIDI file holding only its end of track; a short 8 kHz WAV
track = b"\x00\xff\x2f\x00"
midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track
for i in range(1, 13):
    put("%d.mid" % i, midi)
samples = b"\x80" * 800
put("1.wav", b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt "
    + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data" + struct.pack("<I", len(samples)) + samples)

# ---- /1.dat: int count, then writeUTF strings
def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b
put("1.dat", struct.pack(">i", len(TEXTS)) + b"".join(utf(s) for s in TEXTS))

# ---- /2.dat: the world map, 9 nodes on a 3 by 3 grid joined in a snake, 3 levels a node
GRID = [(0, 0), (1, 0), (2, 0), (2, 1), (1, 1), (0, 1), (0, 2), (1, 2), (2, 2)]  # node -> (col, row)
def node_xy(n):
    return 30 + 58 * GRID[n][0], 26 + 54 * GRID[n][1]
edges = [(n, n + 1) for n in range(8)]
def edge_towards(n, dc, dr):
    for e, (a, b) in enumerate(edges):
        if n in (a, b):
            o = b if n == a else a
            if (GRID[o][0] - GRID[n][0], GRID[o][1] - GRID[n][1]) == (dc, dr):
                return e
    return -1
d = struct.pack(">bbbhhbbbb", 3, 3, 3, 176, 160, 16, 8, 0, 9)
for n in range(9):  # region, x, y, edges up, down, left, right
    d += struct.pack(">bhhbbbb", n // 3, *node_xy(n), edge_towards(n, 0, -1), edge_towards(n, 0, 1),
                     edge_towards(n, -1, 0), edge_towards(n, 1, 0))
d += struct.pack(">b", len(edges))
for a, b in edges:
    (ax, ay), (bx, by) = node_xy(a), node_xy(b)
    d += struct.pack(">bbbbhhhhhh", a // 3, a, b, 3, ax, ay, (ax + bx) // 2, (ay + by) // 2, bx, by)
d += bytes(k // 3 for k in range(27)) + bytes(k % 3 for k in range(27))
put("2.dat", d)

# ---- level maps 6..14: 40 by 16 cells, solid walls and floor; ground to reveal in layer 0
COLS, ROWS, FLOOR = 40, 16, 14  # the floor's top is at y = 224
def rle(cells):
    out, i = b"", 0
    while i < len(cells):
        j = i
        while j < len(cells) and cells[j] == cells[i] and j - i < 16383:
            j += 1
        n = j - i
        if n > 1:
            out += bytes([0x80 | (n & 0x7F), 0x80 | (n >> 7)])
        out += bytes([cells[i]])
        i = j
    return out
def level_map(node):
    ground = [2] * (COLS * ROWS)
    empty = [0] * (COLS * ROWS)
    solid = [1 if r >= FLOOR or c in (0, COLS - 1) else 0 for r in range(ROWS) for c in range(COLS)]
    if node % 3 == 1:  # a ledge to climb onto
        for c in range(14, 18):
            solid[11 * COLS + c] = 1
    flags = [0, 15] + [0] * 75
    return (struct.pack(">iiii", 4, COLS, ROWS, len(flags)) + struct.pack(">%dh" % len(flags), *flags)
            + rle(ground) + rle(empty) + rle(empty) + rle(solid))
for node in range(9):
    put("%d.dat" % (6 + node), level_map(node))

# ---- stage files
STAGE_FILES = [15, 18, 22, 26, 29, 33, 37, 42, 46, 49, 53, 58, 62, 66, 71, 76, 80, 85, 90, 96, 102,
               108, 114, 120, 126, 132, 138]
AREA_STAGES = [3, 3, 4, 1, 3, 4, 3, 3, 4]
FLOOR_Y = FLOOR * 16

def stage(count, groups):
    """groups: kind -> list of records (each a list of shorts); groups 0..9 hold kinds 1..512."""
    recs = [groups.get(1 << g, []) for g in range(10)]
    d = struct.pack(">hh", count, 10) + struct.pack(">10h", *[len(r) for r in recs])
    for rs in recs:
        for r in rs:
            d += b"".join(struct.pack(">H" if v > 32767 else ">h", v) for v in r)
    return d

def item(x, kind=0, chain=0, order=0, window=0, link=0, reveal=(0, 0, 0, 0), y=FLOOR_Y - 8):
    return [x, y, kind, chain, order, window, link, 0] + list(reveal)

def level_objects(k):
    """Stage 0 of level k: every level has the player, ground orbs and the goal; each object kind
    and item type is met in at least one level."""
    g = {1: [[96, FLOOR_Y - 14, 0]], 512: [[560, FLOOR_Y - 8]],
         128: [item(200, reveal=(0, 0, 20, ROWS)), item(400, reveal=(0, 20, 20, ROWS))]}
    extra = k % 9
    if extra == 0:    # a sign with its hint
        g[256] = [[150, FLOOR_Y - 8, 0]]
    elif extra == 1:  # a moving platform, and a hidden one that a switch orb releases
        g[2] = [[0, 0, 0, 2, 260, 190, 1000, 1500, 340, 190, 1000, 1500],
                [0, 7, 0, 2, 420, 170, 1000, 1500, 500, 170, 1000, 1500]]
        g[128].append(item(300, link=7, reveal=(0, 0, 1, 1)))
    elif extra == 2:  # a spring, under the player's start
        g[1] = [[96, FLOOR_Y - 80, 0]]
        g[32] = [[96, FLOOR_Y - 8, 0]]
    elif extra == 3:  # a patrolling enemy
        g[4] = [[1, 1, 0, 0, 2, 320, FLOOR_Y - 8, 2000, 1000, 460, FLOOR_Y - 8, 2000, 1000]]
    elif extra == 4:  # a spawner
        g[8] = [[1, 0, 1, 330, FLOOR_Y - 17, 1000, 1000]]
    elif extra == 5:  # a beam out of reach above the way: charging, firing shots, or one by one
        g[16] = [[420, FLOOR_Y - 100, (2, 0, 1)[k // 9], 10, 250, 290, 110, 500, 5]]
    elif extra == 6:  # a gate to push down; a switch orb opens a locked gate and shows a spring
        g[32] = [[530, FLOOR_Y - 8, 9]]
        g[64] = [[300, FLOOR_Y - 24, 0, 48, 0], [480, FLOOR_Y - 24, 0, 48, 9]]
        g[128].append(item(250, link=9, reveal=(0, 0, 1, 1)))
    elif extra == 7:  # orbs in order (type 1) and a set (type 2)
        g[128] += [item(240 + 30 * i, 1, 1, i) for i in range(3)]
        g[128] += [item(360 + 30 * i, 2, 2, i, window=5000) for i in range(2)]
    elif extra == 8:  # an orb to stand on (type 3), at the start, and a timed order (type 4)
        g[128] += [item(96, 3, window=500)]
        g[128] += [item(330 + 30 * i, 4, 4, i, window=5000) for i in range(2)]
    return g

for k in range(27):
    world, area = k // 9, k % 3
    files = (STAGE_FILES[k + 1] if k < 26 else 144) - STAGE_FILES[k]
    count = min(files, AREA_STAGES[3 * world + area] + 2)
    put("%d.dat" % STAGE_FILES[k], stage(count, level_objects(k)))
    for s in range(1, count):  # picture stages: two orbs near the goal paint the 9 by 4 picture
        put("%d.dat" % (STAGE_FILES[k] + s),
            stage(count, {128: [item(520, reveal=(0, 0, 5, 4)), item(600, reveal=(0, 5, 4, 4))]}))
