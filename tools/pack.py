#!/usr/bin/env python3
"""Writes the packed resource src/main/resources/a from tools/tables.txt and placeholder art.

Layout, as the game reads it: from 0 what GameMidlet reads at start (three images, each a
2-byte length and a PNG; the help texts, card names and help-cursor labels as Java UTF strings;
88 card costs; the path points and obstacles, each x and y as 2 bytes and a type byte); at 6587
the 3 splash images, at 12269 the 6 menu images, at 21345 the 13 map images, at 33637 the 9
battle images, each exactly its length in the reading class's table. The art is blank: one
flat-colour PNG each, padded to its length with an ancillary chunk."""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources", "a")

def png(w, h, rgb, length=None):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    head = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
    body = chunk(b"IDAT", zlib.compress(rows, 9))
    end = chunk(b"IEND", b"")
    if length is not None:
        pad = length - len(head) - len(body) - len(end) - 12
        assert pad >= 0, (w, h, length)
        body += chunk(b"paDd", b"\0" * pad)
    return head + body + end

# (length, width, height, colour) in reading order
SPLASH = [(2811, 128, 100, (40, 60, 120)), (1425, 128, 100, (60, 120, 40)), (1446, 128, 100, (120, 60, 40))]
MENU = [(4420, 128, 128, (150, 110, 70)),    # menu background
        (1200, 49, 103, (230, 200, 150)),    # six items, 18 pixels apart
        (1343, 128, 36, (120, 80, 50)),      # high-score title
        (369, 20, 32, (60, 160, 60)),        # sound on (14 high) and off (18 high)
        (655, 52, 32, (40, 80, 220)),        # the player's walker, two 26-pixel frames
        (1089, 52, 32, (200, 40, 40))]       # the enemy's walker
MAP = [(1182, 20, 20, (230, 210, 60)), (1238, 20, 20, (120, 80, 30)), (994, 20, 20, (240, 190, 0)),  # slots
       (1908, 32, 32, (40, 80, 220)), (1463, 32, 32, (200, 40, 40)),                                  # castles
       (520, 16, 16, (30, 110, 30)), (657, 18, 18, (90, 90, 90)), (591, 16, 12, (50, 90, 160)),
       (1773, 24, 24, (20, 80, 20)), (1291, 20, 16, (130, 120, 110)),                                 # obstacles
       (187, 16, 16, (100, 170, 80)),                                                                 # ground tile
       (242, 8, 12, (60, 100, 255)), (246, 8, 12, (255, 60, 60))]                                     # flags
BATTLE = [(528, 16, 16, (110, 150, 90)),     # ground tile
          (1130, 45, 30, (220, 220, 200)),   # three card frames, 15 wide
          (1525, 80, 40, (240, 230, 190)),   # text panel
          (2289, 128, 37, (90, 130, 200)),   # background
          (1036, 12, 12, (200, 40, 40)), (1037, 12, 12, (40, 80, 220)),  # whose turn
          (756, 36, 19, (200, 180, 120)),    # food, wood and coin icons, 12 wide
          (289, 20, 20, (40, 80, 220)), (200, 20, 20, (200, 40, 40))]    # workers
HEADER_IMAGES = [(12, 12, (255, 220, 0)),    # player icon
                 (52, 10, (40, 80, 220)),    # the player's progress marker, two frames
                 (52, 10, (200, 40, 40))]    # the enemy's

def sections():
    result, name = {}, None
    for line in open(os.path.join(HERE, "tables.txt"), encoding="utf-8"):
        line = line.rstrip("\n")
        if line.startswith("["):
            name = line.strip("[]")
            result[name] = []
        elif line.strip() and not line.startswith("#"):
            result[name].append(line)
    return result

def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data

def points(lines, count):
    numbers = [int(n) for line in lines for n in line.split()]
    assert len(numbers) == 3 * count, (len(numbers), count)
    return b"".join(struct.pack(">hhb", *numbers[i:i + 3]) for i in range(0, len(numbers), 3))

def main():
    t = sections()
    out = b"".join(struct.pack(">H", len(p)) + p for p in (png(*i) for i in HEADER_IMAGES))
    assert len(t["help"]) == 4
    out += b"".join(utf(line.split("\t")[1].replace("\\n", "\n")) for line in t["help"])
    costs = b""
    assert len(t["cards"]) == 88
    for number, line in enumerate(t["cards"]):
        n, cost, name, effect = line.split()
        assert int(n) == number and len(name) == 4 and len(effect) <= 10, line
        out += utf(name + effect)
        costs += bytes([int(cost)])
    assert len(t["labels"]) == 12
    for line in t["labels"]:
        name, text = line.split()
        assert len(name) == 4 and len(text) <= 10, line
        out += utf(name + text)
    out += costs + points(t["path"], 19) + points(t["obstacles"], 79)
    print("start tables: %d of 6587 bytes" % len(out))
    assert len(out) <= 6587
    out += b"\0" * (6587 - len(out))
    for group in (SPLASH, MENU, MAP, BATTLE):
        out += b"".join(png(w, h, rgb, length) for length, w, h, rgb in group)
    assert len(out) == 33637 + 8790
    open(OUT, "wb").write(out)

main()
