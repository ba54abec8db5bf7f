# Writes IsoMummy's archive /0.bw in its plainest working form, in the layouts the engine readers
# take (notes/data-formats.md): blank art, each text page holding only its own id, one level.
# Usage: python3 003_games/tools/make_0bw.py 003_games/src/main/resources/0.bw
import struct, zlib, sys
def b(v): return struct.pack('>b', v)
def h(v): return struct.pack('>h', v)
def i(v): return struct.pack('>i', v)
def z(v): return b'\x01' if v else b'\x00'
def utf(s): s = s.encode(); return h(len(s)) + s
def png(w, hgt):  # blank (fully transparent) RGBA image
    raw = b''.join(b'\x00' + b'\x00\x00\x00\x00' * w for _ in range(hgt))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, hgt, 8, 6, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
IMG = 70; SHEET = 49; T = 8  # the blank image, the map tile sheet, the tile size
def ent(active=False, layer=1, objs=()):  # entity-list part
    d = z(True) + z(active) + i(0) * 4 + b(layer)
    if active: d += i(len(objs)) + b''.join(objs) + b(0)
    return d
def tiles(groups, props=-1, blob=(), t=T):  # tile layer part: groups = list of frame counts per cell
    d = i(0) * 3 + b(len(groups)) + h(IMG) * len(groups) + b(1) + h(0) + i(len(groups))
    for cells in groups:
        d += i(len(cells))
        for k in cells:
            d += h(t) + h(t) + i(k) + i(0) + i(0) + b(0) + i(10) + b(0) + h(0) + h(0) + z(False)
            d += (b(0) + b(0)) * k
    d += b(0) + i(0) + i(0) + b(props) + b''.join(h(v) for v in blob)
    return d
def layer(oid, groups, props=-1, blob=(), t=T): return b(1) + h(oid) + ent() + tiles(groups, props, blob, t)
def sprite(oid):  # kind 3: one rect, one part, composed T x T
    return b(3) + h(oid) + h(IMG) + i(1) + h(0) + h(0) + h(T) + h(T) + i(1) + h(0) + h(0) + b(0) + b(0) + i(0) + i(0) + h(0) + h(0) + i(T) + i(T) + b(-1)
CHARS = ' 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ:.-'
def font(oid): return b(8) + h(oid) + h(IMG) + h(0) + h(0) + b(T) + b(T) + z(True) + b(len(CHARS)) + b''.join(struct.pack('>H', ord(c)) for c in CHARS)
def node(oid, parent, x, y): return b(2) + h(oid) + h(parent) + i(0) * 3 + i(x) + i(y) + b(-1) + z(True)
def tilemap(oid, active, layer, cells, tiles, objs=()):
    rows, cols = len(cells), len(cells[0])
    d = b(6) + h(oid) + ent(active, layer, objs) + h(SHEET) + h(2 * T) + h(T) + b(0) + i(rows) + i(cols)
    d += b''.join(bytes(r) for r in tiles)
    if active: d += b''.join(bytes(v & 255 for v in r) for r in cells)
    return d + b(1) + b(20) + b(0) + b(0)  # tiles up to 20 keep their numbers in every map
def sound(): return b(7) + b(100) + b'MThd' + i(6) + h(0) + h(1) + h(96) + b'MTrk' + i(4) + b'\x00\xff\x2f\x00'
R, C = 18, 18
cells = [[0] * C for _ in range(R)]
nodes = []  # fifteen trap areas (cell value 2), each with a piece of element 72
for r in (3, 6, 9, 12, 15):
    for c in (1, 7, 13):
        for y in (r, r + 1):
            for x in range(c, c + 4): cells[y][x] = 2
        nodes.append(node(100 + len(nodes), 72, c, r))
cells[0][1] = 3  # the player's start
cells[0][C - 1] = 4  # the exit, with its piece
nodes.append(node(100 + len(nodes), 72, C - 1, 0))
G = [[3] * 4] * 7  # seven groups of four cells, three frames each
# page 1, the header: two blobs, nine values (elements 45, 60, 61) and six (72's level-name text ids)
pages = {1: b(7) + h(1) + b(1) + b(2) + b(0) + utf('0') + bytes(16) + h(0) + utf('') + h(16) + h(16) + b(2) + b(9) + bytes(9) + b(6) + bytes(6)}
for t in (2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 18, 22, 23, 24, 25, 26, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 42):
    pages[t] = utf(str(t))
for t in (7, 16, 17, 19, 20, 21):  # scrolled pages (credits, help): the line separators the scroller counts
    pages[t] = utf('$' + str(t) + '$')
# element values: 45 is the player (points, life step, trap points, ... move, freeze and power times)
pages[45] = layer(45, G, 0, (1, 1000, 10, 10, 5000, 1, 1, 2000, 5000))
pages[60] = layer(60, G, 0, (0, 0, 0, 0, 0, 0, 20, 8, 0))
pages[61] = layer(61, G, 0, (0, 0, 0, 0, 0, 0, 20, 8, 0))
pages[71] = layer(71, G, t=4)  # the bar is half the screen wide and needs ten tiles
pages[72] = layer(72, G, 1, (3, 5, 11, 14, 22, 26))
for s in (58, 59, 64, 65, 66, 67, 68, 69): pages[s] = sprite(s)
for f in (62, 63): pages[f] = font(f)
for s in (46, 47, 48): pages[s] = sound()
pages[IMG] = png(len(CHARS) * T, 64)
pages[SHEET] = png(5 * 2 * T, 4 * T)  # twenty tiles
floor = [[1] * C for _ in range(R)]
floor[R - 1] = list(range(2, 20))  # every tile up to the footprints (16-19) the game draws later,
floor[R - 2][C - 1] = 20  # so the composed sheet keeps their numbers
board = tilemap(1, True, 4, cells, floor, nodes)
root = tilemap(2, False, 4, cells, [[1] * C for _ in range(R)])
pages[57] = b(11) + h(57) + b(4) + i(0) + i(0) + i(1) + h(72) + i(1) + board + b(1) + root + h(0) + h(0) + b(0)
n = max(pages) + 1
body, offs, pos = b'', [], 9 + 4 * n
for k in range(n):
    p = h(0) + pages.get(k, b'')
    offs.append(pos); body += p; pos += len(p)
open(sys.argv[1], 'wb').write(bytes(3) + i(pos) + h(n) + b''.join(i(o) for o in offs) + body)
