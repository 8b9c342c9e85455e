#!/usr/bin/env python3
"""Writes the six resource files the game reads, as placeholders.

Run from the repository root:  python3 tools/make_resources.py

It writes, into src/main/resources/ (layouts in shared/design/resources.md):
  d               six silent sound clips, then the lookup tables
  i               24 single-colour PNGs of exact byte sizes
  s               the sprite pack: 48 sheets of single-colour frames
  strings.str     337 plain English labels
  levels.dat      70 levels
  levels_txt.dat  55 stage names

Python 3 standard library only. The output is the same on every run.
"""

import math
import os
import struct
import zlib

OUT = os.path.join("src", "main", "resources")


def u16(v):
    return struct.pack("<H", v)


def u32(v):
    return struct.pack("<I", v)


def crc(data):
    return struct.pack(">I", zlib.crc32(data) & 0xFFFFFFFF)


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + crc(kind + data)


def rgb(value):
    return bytes([value >> 16 & 255, value >> 8 & 255, value & 255])


PNG_SIGNATURE = b"\x89PNG\r\n\x1a\n"

# levelColors of GameCanvas: one colour per world.
WORLD_COLORS = [0x85287D, 0x283A87, 0x1E8022, 0xA20703, 0xBC5800]

# Paddle widths in pixels (paddleWidths), one per Player.sizeIndex.
PADDLE_WIDTHS = [16, 20, 24, 32, 40]


# ---------------------------------------------------------------------------------------------
# /d: sound clips, then tables

def make_d():
    out = bytearray()
    for length in (1366, 948, 395, 377, 2537, 285):
        out += bytes(length)  # silent clips of the fixed lengths
    for i in range(256):
        out += u16(math.isqrt(256 * i))  # sqrtTable[i] = 16 * sqrt(i)
    icons = [(8 + 30 * (i % 4), 40 + 36 * (i // 4)) for i in range(8)]
    for x, y in icons:
        out += bytes([x, y])  # menuIconPositions
    for x, y in icons:
        out += bytes([x - 2, y - 2])  # menuHighlightPositions
    out += bytes(PADDLE_WIDTHS)  # paddleWidths
    out += bytes(27 + 16 + 20 + 14 + 10 + 10 + 10)  # link tables: no sharing
    out += bytes(5)  # stageIconOffsets: every world uses sprite 14
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# /i: 24 PNGs back to back

# imageSizes of GameCanvas, and the width, height and colour of each image.
IMAGES = [
    (739, 40, 56, WORLD_COLORS[0]),  # 0-4 world portraits
    (661, 40, 56, WORLD_COLORS[1]),
    (901, 40, 56, WORLD_COLORS[2]),
    (795, 40, 56, WORLD_COLORS[3]),
    (702, 40, 56, WORLD_COLORS[4]),
    (1715, 108, 114, 0x42143E),  # 5-9 playfield backgrounds, darker world colours
    (2412, 108, 114, 0x141D43),
    (1533, 108, 114, 0x0F4011),
    (2166, 108, 114, 0x510301),
    (1566, 108, 114, 0x5E2C00),
    (132, 8, 8, 0xE04040),  # 10 badge / lives icon
    (132, 8, 8, 0xE04040),  # 11 boss hit icon
    (716, 108, 40, 0xC0C0C0),  # 12 intro logo
    (2515, 128, 104, 0x306030),  # 13 world map
    (711, 128, 140, 0x806040),  # 14 paper background
    (145, 16, 16, 0x808080),  # 15 never loaded
    (120, 5, 7, 0xFFFFFF),  # 16 arrow right
    (121, 5, 7, 0xFFFFFF),  # 17 arrow left
    (120, 64, 6, 0xC0C0C0),  # 18 menu top bar
    (119, 64, 6, 0xC0C0C0),  # 19 menu bottom bar
    (123, 20, 20, 0xFFFF00),  # 20 map highlight
    (4449, 128, 140, 0x202050),  # 21 title background
    (700, 64, 48, 0x404080),  # 22-23 splash pictures
    (936, 64, 48, 0x408040),
]


def plain_png(size, width, height, colour):
    """A one-colour palette PNG padded to exactly size bytes with a tEXt chunk."""
    head = PNG_SIGNATURE + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
    head += chunk(b"PLTE", rgb(colour))
    head += chunk(b"IDAT", zlib.compress(bytes(height * (width + 1)), 9))
    end = chunk(b"IEND", b"")
    gap = size - len(head) - len(end)
    assert gap >= 20, (size, gap)
    return head + chunk(b"tEXt", b"Comment\x00" + b" " * (gap - 20)) + end


def make_i():
    return b"".join(plain_png(*image) for image in IMAGES)


# ---------------------------------------------------------------------------------------------
# /s: the sprite pack

# 16 colours; index 0 is made transparent by the tRNS chunk.
PALETTE = [
    0x000000, 0xFFFFFF, 0x808080, 0xE02020, 0x20C020, 0x2040E0, 0xF0E020, 0x20D0D0,
    0xD020D0, 0xF08020, 0x8040C0, 0x805020, 0xF0A0B0, 0x106030, 0x203070, 0xC0C0C0,
]


def palette_bytes(colours):
    return b"".join(rgb(c) for c in colours)


def tinted(colour):
    """The base palette with entry 1 replaced (frames drawn in index 1 take that colour)."""
    return PALETTE[:1] + [colour] + PALETTE[2:]


def fill(w, h, xoff, yoff, index):
    """A frame of one colour: (w, h, xoff, yoff, rows of palette indices)."""
    return (w, h, xoff, yoff, [[index] * w for _ in range(h)])


def glyph(w, h, index):
    """A font frame: a 3x5 block of one colour in the top-left corner."""
    rows = [[index if x < 3 and y < 5 else 0 for x in range(w)] for y in range(h)]
    return (w, h, 0, 0, rows)


def sprite_header(frames, anims):
    """Entry 2i: frame table and animations. Each animation entry is frame, 0, 6, 0, 0."""
    out = bytearray(u16(len(frames)))
    for w, h, xoff, yoff, _ in frames:
        out += struct.pack("<BBbb", w, h, xoff, yoff)
    out += bytes([len(anims), sum(len(a) for a in anims)])
    for anim in anims:
        out.append(len(anim))
        for frame in anim:
            out += bytes([frame, 0, 6, 0, 0])
    return bytes(out)


def frame_record(w, h, rows):
    """Three checksums, then the raw scanlines packed as nibbles, high nibble first."""
    raw = b"".join(bytes([0] + row) for row in rows)  # filter byte 0, then w indices
    n = len(raw)
    adler = struct.pack(">I", zlib.adler32(raw))
    ihdr_crc = crc(b"IHDR" + struct.pack(">II", w, h) + bytes([8, 3, 0, 0, 0]))
    idat_crc = crc(b"IDAT" + b"\x78\x9c\x01" + struct.pack("<HH", n, n ^ 0xFFFF) + raw + adler)
    if n % 2:
        raw += b"\x00"  # padding nibble
    nibbles = bytes(raw[k] << 4 | raw[k + 1] for k in range(0, n, 2))
    return ihdr_crc + adler + idat_crc + nibbles


def sprite_image(palettes, frames):
    """Entry 2i+1: PNG prefix, layer count, extra palettes, frame records."""
    out = PNG_SIGNATURE + chunk(b"IHDR", struct.pack(">IIBBBBB", 0, 0, 8, 3, 0, 0, 0))
    out += chunk(b"PLTE", palette_bytes(palettes[0]))
    out += chunk(b"tRNS", b"\x00")
    out += bytes([len(palettes) - 1])
    for colours in palettes[1:]:
        data = palette_bytes(colours)
        out += data + crc(b"PLTE" + data)
    for w, h, _, _, rows in frames:
        out += frame_record(w, h, rows)
    return out


def one_each(count):
    """Animation k shows frame k."""
    return [[k] for k in range(count)]


def make_sprite(i):
    """(palettes, frames, animations) of sprite i (resources.md 3.6)."""
    palettes = [PALETTE]
    anims = []
    icons = [0, 31, 11, 27, 12, 10, 44, 1]  # menuIcons[0..7]
    if i in icons:  # world-map icons: open, selected, locked
        frames = [fill(16, 16, 0, 0, 3 + icons.index(i)), fill(16, 16, 0, 0, 1), fill(16, 16, 0, 0, 2)]
        anims = [[0, 1, 2]] * 23
    elif i == 2:  # playfield border, one layer per world colour
        frames = [fill(4, 4, 0, 0, 1) for _ in range(8)]
        palettes = [tinted(c) for c in WORLD_COLORS]
    elif i == 3:  # critter: walk, eat, stunned
        frames = [fill(24, 16, 12, 16, c) for c in (11, 9, 2)]
        anims = one_each(3)
    elif i == 4:  # slot machine body
        frames = [fill(32, 40, 16, 20, 15)]
    elif i == 5:  # slot lever
        frames = [fill(4, 10, 0, 0, 3) for _ in range(4)]
    elif i == 6:  # slot reels
        frames = [fill(8, 8, 0, 0, c) for c in (3, 4, 5)]
    elif i == 7:  # boss beam emitter
        frames = [fill(8, 4, 4, 0, c) for c in (7, 1)]
    elif i == 8:  # flying boss body, four tints
        frames = [fill(32, 24, 16, 12, 1)]
        palettes = [tinted(c) for c in (0xC0C0C0, 0xE0A0A0, 0xE06060, 0xE02020)]
    elif i == 9:  # its shadow: dark, and red
        frames = [fill(24, 4, 12, 2, 1)]
        palettes = [tinted(c) for c in (0x404040, 0xC02020)]
    elif i == 13:  # explosion: shrinking squares
        frames = [fill(s, s, s // 2, s // 2, c) for s, c in ((10, 6), (8, 9), (6, 3), (4, 11))]
        anims = [[0, 1, 2, 3]]
    elif i == 14:  # the ten pictures of a world
        frames = [fill(16, 16, 0, 0, 3 + k) for k in range(10)]
        anims = [list(range(10))]
    elif i == 28:  # paddle: 5 widths x (plain, laser, catch, both)
        frames = [fill(w, 6, w // 2, 0, c) for c in (15, 3, 4, 6) for w in PADDLE_WIDTHS]
        anims = one_each(20)
    elif i == 30:  # paddle thrusters
        frames = [fill(3, 3, 0, 0, 9), fill(3, 3, 3, 0, 9)]
        anims = one_each(2)
    elif i == 32:  # shop special item
        frames = [fill(16, 16, 0, 0, c) for c in (8, 10)]
    elif i == 33:  # balls: 9 px big (2) and piercing (6), else 6 px
        frames = [fill(6, 6, 3, 3, 1) for _ in range(8)]
        frames[2] = fill(9, 9, 4, 4, 1)
        frames[6] = fill(9, 9, 4, 4, 3)
        anims = one_each(8)
    elif i == 36:  # brick tiles
        frames = [fill(10, 5, 0, 0, 2 + k % 14) for k in range(23)]
        anims = one_each(23)
    elif i == 40:  # sparkle
        frames = [fill(3, 3, 1, 1, c) for c in (6, 1)]
        anims = [[0, 1]]
    elif i == 41:  # falling bonuses
        frames = [fill(10, 5, 0, 0, 2 + k) for k in range(14)]
        anims = one_each(14)
    elif i == 45:  # font 0, normal text
        frames = [glyph(5, 7, 1) for _ in range(62)]
    elif i == 46:  # font 1, HUD digits
        frames = [glyph(6, 7, 1) for _ in range(62)]
    elif i == 47:  # font 2, highlighted text
        frames = [glyph(5, 7, 6) for _ in range(62)]
    else:  # unused sheets: one transparent pixel
        frames = [fill(1, 1, 0, 0, 0)]
        anims = [[0]]
    return palettes, frames, anims


def make_s():
    entries = []
    for i in range(48):
        palettes, frames, anims = make_sprite(i)
        entries.append(sprite_header(frames, anims))
        entries.append(sprite_image(palettes, frames))
    entries.append(b"")  # entry 96: its size is never known, so it stays empty
    out = bytearray(u16(len(entries)))
    offset = 0
    for entry in entries:
        out += u32(offset)
        offset += len(entry)
    return bytes(out) + b"".join(entries)


# ---------------------------------------------------------------------------------------------
# /levels.dat and /levels_txt.dat

def level(x, y, w, h, tiles, items):
    return bytes([x, y, w, h, 180]) + bytes(tiles) + bytes(items)


def make_levels():
    levels = []
    for n in range(70):
        if n < 50 or n >= 60:  # regular and picture stages: 11x4 plain bricks, picture at (5, 1)
            items = [0] * 44
            items[5 + 1 * 11] = 29
            levels.append(level(0, 2, 11, 4, [1] * 44, items))
        elif n == 50:  # critter: rows 0..3 bricks, rows 4..15 empty
            levels.append(level(1, 4, 9, 16, [1] * 36 + [0] * 108, [0] * 144))
        elif n == 52:  # falling rows: empty 11x18
            levels.append(level(0, 0, 11, 18, [0] * 198, [0] * 198))
        else:  # other bosses and the duels: one empty row
            levels.append(level(0, 0, 11, 1, [0] * 11, [0] * 11))
    return pack_table(levels)


def make_level_texts():
    names = ["PICTURE %d" % (n + 1) for n in range(50)] + ["BOSS %d" % (k + 1) for k in range(5)]
    entries = [u16(n) + u16(len(name)) + name.encode("ascii") for n, name in enumerate(names)]
    return pack_table(entries)


def pack_table(entries):
    """u16 count, u32 offsets from the end of the header, then the entries."""
    out = bytearray(u16(len(entries)))
    offset = 0
    for entry in entries:
        out += u32(offset)
        offset += len(entry)
    return bytes(out) + b"".join(entries)


# ---------------------------------------------------------------------------------------------
# /strings.str
#
# Sprite fonts draw only bytes 0x20..0x5D and letters. '*' splits the texts that need it;
# wrapped texts (messages, hints, story) end with a space, which the wrapping replaces.

TEXTS = {
    0: "PLAY", 1: "NEW GAME", 2: "CONTINUE", 5: ": ON", 6: ": OFF", 7: "HELP", 8: "HELP",
    9: "ABOUT", 10: "QUIT",
    # bonus caught
    16: "EXTRA LIFE", 17: "FASTER BALL", 18: "SLOWER BALL", 19: "STICKY PADDLE",
    20: "WIDER PADDLE", 21: "TWO MORE BALLS", 22: "NARROWER PADDLE", 23: "BIG BALL",
    24: "MAGNET", 25: "SAFETY NET", 26: "BLINKING PADDLE", 27: "500 POINTS", 28: "FIRE BALL",
    29: "LASER",
    # world map entries
    30: "WORLD 1", 31: "SHOP", 32: "WORLD 2", 33: "SECRET CHALLENGE", 34: "WORLD 3",
    35: "WORLD 4", 36: "WORLD 5", 37: "RANDOM STAGES", 39: "NOT OPEN YET",
    40: "STAGE ", 41: "PRESS FIRE TO LAUNCH", 42: "NO LIVES LEFT", 43: "CONTINUE?",
    44: "YES", 45: "NO", 47: "PICTURE SHOP",
    51: "RANK 1", 52: "RANK 2", 53: "RANK 3", 54: "RANK 4", 55: "RANK 5",
    # hints: first stage of a world, two pages each
    57: "WELCOME TO WORLD 1. MOVE THE PADDLE AND KEEP THE BALL IN PLAY. ",
    58: "BREAK EVERY BRICK TO CLEAR THE STAGE. ",
    59: "WELCOME TO WORLD 2. SOME BRICKS NEED MORE THAN ONE HIT. ",
    60: "CATCH THE FALLING BONUSES WITH THE PADDLE. ",
    61: "WELCOME TO WORLD 3. SOME BRICKS EXPLODE AND BREAK THEIR NEIGHBOURS. ",
    62: "CATCH THE FALLING PICTURE TO KEEP IT. ",
    63: "WELCOME TO WORLD 4. SOME BRICKS BREAK ONLY FROM ONE SIDE. ",
    64: "A FIRE BALL BREAKS THEM FROM ANY SIDE. ",
    65: "WELCOME TO WORLD 5, THE LAST WORLD. ",
    66: "THE BRICKS ARE HARDER HERE. GOOD LUCK. ",
    # hints: half of a world done
    67: "HALF OF WORLD 1 IS DONE. ", 68: "HALF OF WORLD 2 IS DONE. ",
    69: "HALF OF WORLD 3 IS DONE. ", 70: "HALF OF WORLD 4 IS DONE. ",
    71: "HALF OF WORLD 5 IS DONE. ",
    # hints: world cleared, two pages each
    72: "WORLD 1 IS CLEARED. ", 73: "A NEW WORLD IS OPEN ON THE MAP. ",
    74: "WORLD 2 IS CLEARED. ", 75: "A NEW WORLD IS OPEN ON THE MAP. ",
    76: "WORLD 3 IS CLEARED. ", 77: "A NEW WORLD IS OPEN ON THE MAP. ",
    78: "WORLD 4 IS CLEARED. ", 79: "A NEW WORLD IS OPEN ON THE MAP. ",
    80: "THE LAST BOSS IS NEXT. BE READY. ",
    # letters of the secret challenge
    81: "1", 82: "2", 83: "3", 84: "4", 85: "5",
    # hints: pictures still missing
    86: "SOME PICTURES OF WORLD 1 ARE STILL MISSING. ",
    87: "SOME PICTURES OF WORLD 2 ARE STILL MISSING. ",
    88: "SOME PICTURES OF WORLD 3 ARE STILL MISSING. ",
    89: "SOME PICTURES OF WORLD 4 ARE STILL MISSING. ",
    90: "SOME PICTURES OF WORLD 5 ARE STILL MISSING. ",
    # hints: all pictures of a world, two pages each
    91: "ALL PICTURES OF WORLD 1 ARE YOURS. ", 92: "ITS LETTER NOW SHOWS IN THE SECRET CHALLENGE. ",
    93: "ALL PICTURES OF WORLD 2 ARE YOURS. ", 94: "ITS LETTER NOW SHOWS IN THE SECRET CHALLENGE. ",
    95: "ALL PICTURES OF WORLD 3 ARE YOURS. ", 96: "ITS LETTER NOW SHOWS IN THE SECRET CHALLENGE. ",
    97: "ALL PICTURES OF WORLD 4 ARE YOURS. ", 98: "ITS LETTER NOW SHOWS IN THE SECRET CHALLENGE. ",
    99: "ALL PICTURES OF WORLD 5 ARE YOURS ",
    134: "LOADING", 135: "TIME LEFT ", 136: "SCORE ",
    # story, ending, extras
    137: "THE BRICKS HAVE TAKEN FIVE WORLDS AND HIDDEN THEIR PICTURES. ",
    138: "TAKE YOUR PADDLE AND BALL AND WIN THEM BACK. ",
    139: "EACH WORLD HAS TEN STAGES AND A BOSS AT THE END. ",
    140: "FIND THE PICTURES, OR BUY THE MISSING ONES IN THE SHOP. ",
    141: "THE END", 142: "ALL FIVE WORLDS ARE FREE AGAIN. THANK YOU FOR PLAYING. YOUR MONEY: ",
    143: "EXTRAS", 144: "THE SHOP AND THE SECRET CHALLENGE OPEN AS YOU PLAY. ",
    # secret challenge screen
    145: "FIND ALL FIVE LETTERS*TO OPEN THE CHALLENGE ", 146: "ONE LETTER PER WORLD",
    147: "COMPLETE", 148: "MORE WORLDS!", 149: "THE CHALLENGE IS OPEN",
    150: "STORY", 151: "EXTRAS",
    # pause menu
    153: "RESUME", 154: "SOUND", 155: "MAIN MENU", 156: "QUIT",
    # stage end
    157: "BONUS GOAL MISSED", 158: "BONUS GOAL REACHED", 159: "STAGE CLEAR",
    160: "ALL DUELS WON", 161: "WELL PLAYED", 162: "NO LIFE LOST", 163: "PICTURE FOUND",
    164: "NO PICTURE FOUND", 168: "ALL UNLOCKED", 169: "INFINITE LIVES",
    # about pages
    172: "BREAK THE BRICKS", 173: "WITH BALL AND PADDLE", 174: "IN FIVE WORLDS",
    175: "AND FIND 50 PICTURES", 176: "VERSION", 177: "PRESS A KEY",
    178: "CREDITS", 336: "GAME DESIGN", 181: "PROGRAMMING", 180: "GRAPHICS", 179: "SOUND",
    182: "TESTING", 183: "QUALITY TEAM", 246: "LEVEL DESIGN", 247: "PRODUCTION",
    184: "THANKS", 185: "TO EVERY PLAYER", 259: "AND TESTER",
    186: "MADE FOR", 187: "MIDP 2.0 PHONES", 249: "WITH JAVA ME",
    188: "HELP", 189: "SEE THE HELP PAGES", 250: "NOTICE", 270: "THANK YOU FOR PLAYING",
    # yes/no panel
    192: "ARE YOU SURE", 193: "YES", 194: "NO", 251: "QUIT THE GAME",
    # shop
    195: "SHOP", 196: "SPEND YOUR MONEY", 197: "PICK AN ITEM*AND PRESS FIRE",
    198: "LIFE", 199: "PICTURE", 200: "SPECIAL", 201: "SEE LIST",
    202: "YOU BOUGHT A LIFE ", 203: "NOT ENOUGH MONEY ", 204: "RANDOM STAGES ARE NOW OPEN ",
    207: "YOU PAY:",
    # picture shop
    208: "PRICE", 209: "LOCKED", 210: "OWNED", 211: "FOR SALE",
    212: "YOU ALREADY OWN THIS PICTURE ", 213: "YOU BOUGHT ", 214: ". ",
    215: "ITS WORLD IS STILL LOCKED ",
    216: ": ON", 217: ": OFF", 218: "MAGNET ACTIVE",
    # bonus goals
    220: "LOSE NO LIFE", 221: "FINISH WITH 120 S LEFT", 222: "CATCH EVERY BONUS",
    223: "BONUS GOAL", 224: "REWARD",
    228: "WORLD CLEARED", 230: "NEW WORLD OPEN", 236: "PICTURES: ", 238: "LOCKED",
    239: "YOUR EXTRAS", 240: "VIBRATION", 241: "RESET GAME", 242: "OPTIONS",
    # help pages
    244: "BREAK ALL THE BRICKS*TO CLEAR A STAGE ",
    245: "MOVE LEFT AND RIGHT*FIRE LAUNCHES THE BALL ",
    261: "CATCH THE BONUSES*WITH YOUR PADDLE ", 262: "SOME BONUSES HURT",
    263: "FIND THE PICTURE*HIDDEN IN EACH STAGE ",
    264: "EARN MONEY*FROM BRICKS AND BONUSES ", 265: "SPEND IT*IN THE SHOP ",
    266: "BEAT THE BOSSES", 267: "TO OPEN*NEW WORLDS ",
    # duels
    252: "CHALLENGE DUEL", 253: "REWARD:",
    # hints: a world again
    254: "WORLD 1 AGAIN. GOOD LUCK. ", 255: "WORLD 2 AGAIN. GOOD LUCK. ",
    256: "WORLD 3 AGAIN. GOOD LUCK. ", 257: "WORLD 4 AGAIN. GOOD LUCK. ",
    258: "WORLD 5 AGAIN. GOOD LUCK. ",
    260: "ENJOY THE PICTURE STAGES ",
    271: "ALL PROGRESS*WILL BE LOST", 272: "THE GAME WAS RESET ",
    # map captions
    280: "PLAY RANDOM STAGES", 281: "PLAY THE CHALLENGE", 282: "RANDOM STAGE",
    283: "BUY IT IN THE SHOP", 284: "FIND ALL FIVE LETTERS",
    285: "YOU ALREADY OWN THIS ITEM ", 287: "WORLD 5 NEEDS $1000000 ",
    # world-info screen
    303: "THE FIRST WORLD*TEN STAGES AND A BOSS", 305: "THE SECOND WORLD*TEN STAGES AND A BOSS",
    307: "THE THIRD WORLD*TEN STAGES AND A BOSS", 309: "THE FOURTH WORLD*TEN STAGES AND A BOSS",
    311: "THE LAST WORLD*TEN STAGES AND A BOSS",
    313: "PICTURES", 314: "RANK: ", 320: "BOSS",
    321: "CRITTER", 322: "FLYING BOSS", 323: "FALLING ROWS", 324: "SLOT MACHINE",
    325: "RIVAL PADDLE",
    326: "BEGINNER", 327: "PLAYER", 328: "EXPERT", 329: "MASTER",
    330: "RESULT", 331: "PLEASE WAIT ", 332: "YOU HAVE 99 LIVES ",
    # splash screen, system font
    333: "WELCOME", 334: "TO THE GAME", 335: "LOADING",
}

# hints after stages of world w: early, late, boss next
for w in range(5):
    TEXTS[288 + 3 * w] = "KEEP GOING IN WORLD %d. " % (w + 1)
    TEXTS[289 + 3 * w] = "WORLD %d IS NEARLY DONE. " % (w + 1)
    TEXTS[290 + 3 * w] = "THE BOSS OF WORLD %d IS NEXT. " % (w + 1)


def make_strings():
    out = bytearray(u16(337))
    for n in range(337):
        text = TEXTS.get(n, "TEXT %d" % n).encode("ascii")
        out += u16(len(text)) + text
    return bytes(out)


# ---------------------------------------------------------------------------------------------

def main():
    files = {
        "d": make_d(),
        "i": make_i(),
        "s": make_s(),
        "strings.str": make_strings(),
        "levels.dat": make_levels(),
        "levels_txt.dat": make_level_texts(),
    }
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-15s %6d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
