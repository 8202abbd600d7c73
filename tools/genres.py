#!/usr/bin/env python3
"""Writes the game's images, sounds, font data and string table to src/main/resources/res/.

Resource id N is the file res/N (PNG, MIDI or raw bytes); the strings are res/text, one
"<id>\t<text>" line per id (UTF-8). The art is plain placeholder art of the sizes the code needs.
Run from the repository root: python3 tools/genres.py (standard library only).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')

CLEAR = (0, 0, 0, 0)
WHITE = (255, 255, 255, 255)
BLACK = (0, 0, 0, 255)
GRASS = (0x52, 0x8C, 0x32, 255)
NAVY = (0x13, 0x18, 0x48, 255)
YELLOW = (255, 221, 0, 255)
RED = (220, 40, 40, 255)
GREEN = (40, 200, 60, 255)
GOLD = (230, 180, 30, 255)

# 3x5 pixel letters for the placeholder labels (rows top to bottom).
GLYPHS = {}
for _line in """
A .#. #.# ### #.# #.#   B ##. #.# ##. #.# ##.   C .## #.. #.. #.. .##   D ##. #.# #.# #.# ##.
E ### #.. ##. #.. ###   F ### #.. ##. #.. #..   G .## #.. #.# #.# .##   H #.# #.# ### #.# #.#
I ### .#. .#. .#. ###   J ..# ..# ..# #.# .#.   K #.# #.# ##. #.# #.#   L #.. #.. #.. #.. ###
M #.# ### ### #.# #.#   N ##. #.# #.# #.# #.#   O .#. #.# #.# #.# .#.   P ##. #.# ##. #.. #..
Q .#. #.# #.# ##. .##   R ##. #.# ##. #.# #.#   S .## #.. .#. ..# ##.   T ### .#. .#. .#. .#.
U #.# #.# #.# #.# ###   V #.# #.# #.# #.# .#.   W #.# #.# ### ### #.#   X #.# #.# .#. #.# #.#
Y #.# #.# .#. .#. .#.   Z ### ..# .#. #.. ###   0 ### #.# #.# #.# ###   1 .#. ##. .#. .#. ###
2 ##. ..# .#. #.. ###   3 ##. ..# .#. ..# ##.   4 #.# #.# ### ..# ..#   5 ### #.. ##. ..# ##.
6 .## #.. ### #.# ###   7 ### ..# .#. .#. .#.   8 ### #.# ### #.# ###   9 ### #.# ### ..# ##.
! .#. .#. .#. ... .#.   . ... ... ... ... .#.   - ... ... ### ... ...
""".split('\n'):
    _f = _line.split()
    for _n in range(0, len(_f), 6):
        GLYPHS[_f[_n]] = ''.join(_f[_n + 1:_n + 6])
GLYPHS[' '] = '.' * 15


class Img:
    def __init__(self, w, h, fill=CLEAR):
        self.w, self.h = w, h
        self.px = [[fill] * w for _ in range(h)]

    def rect(self, x, y, w, h, c):
        for j in range(max(0, y), min(self.h, y + h)):
            for i in range(max(0, x), min(self.w, x + w)):
                self.px[j][i] = c

    def ellipse(self, x, y, w, h, c, ring=0):
        cx, cy, rx, ry = x + (w - 1) / 2, y + (h - 1) / 2, w / 2, h / 2
        for j in range(y, y + h):
            for i in range(x, x + w):
                d = ((i - cx) / rx) ** 2 + ((j - cy) / ry) ** 2
                inner = ((i - cx) / max(rx - ring, 0.5)) ** 2 + ((j - cy) / max(ry - ring, 0.5)) ** 2
                if d <= 1 and (ring == 0 or inner > 1):
                    self.rect(i, j, 1, 1, c)

    def tri(self, x, y, w, h, direction, c):
        """A filled triangle in the box pointing 'up', 'down', 'left' or 'right'."""
        for j in range(h):
            for i in range(w):
                if direction in ('up', 'down'):
                    t = j if direction == 'up' else h - 1 - j
                    half = (w / 2) * (t + 1) / h
                    ok = abs(i + 0.5 - w / 2) <= half
                else:
                    t = i if direction == 'left' else w - 1 - i
                    half = (h / 2) * (t + 1) / w
                    ok = abs(j + 0.5 - h / 2) <= half
                if ok:
                    self.rect(x + i, y + j, 1, 1, c)

    def text(self, s, x, y, c, scale=1, rotate=False):
        for ch in s.upper():
            g = GLYPHS.get(ch, GLYPHS[' '])
            for r in range(5):
                for col in range(3):
                    if g[r * 3 + col] == '#':
                        if rotate:  # turned a quarter clockwise: 5 wide, 3 high
                            self.rect(x + (4 - r) * scale, y + col * scale, scale, scale, c)
                        else:
                            self.rect(x + col * scale, y + r * scale, scale, scale, c)
            if rotate:
                y += 4 * scale
            else:
                x += 4 * scale

    def centre_text(self, s, c, scale, y=None):
        w = (4 * len(s) - 1) * scale
        self.text(s, (self.w - w) // 2, (self.h - 5 * scale) // 2 if y is None else y, c, scale)

    def png(self):
        """Indexed PNG (colour type 3) with tRNS when any pixel is not opaque."""
        palette = []
        index = {}
        rows = b''
        for row in self.px:
            line = bytearray([0])
            for p in row:
                if p not in index:
                    index[p] = len(palette)
                    palette.append(p)
                line.append(index[p])
            rows += bytes(line)
        assert len(palette) <= 256

        def chunk(kind, data):
            return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
        out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
        out += chunk(b'PLTE', b''.join(bytes(p[:3]) for p in palette))
        if any(p[3] != 255 for p in palette):
            out += chunk(b'tRNS', bytes(p[3] for p in palette))
        return out + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')


def card(w, h, bg, label, fg=WHITE, scale=2, border=None):
    img = Img(w, h, bg)
    if border:
        img.rect(0, 0, w, 2, border); img.rect(0, h - 2, w, 2, border)
        img.rect(0, 0, 2, h, border); img.rect(w - 2, 0, 2, h, border)
    lines = label.split('|')
    top = (h - (len(lines) * 6 - 1) * scale) // 2
    for n, line in enumerate(lines):
        img.centre_text(line, fg, scale, top + n * 6 * scale)
    return img


def images():
    res = {}
    res[29] = card(100, 50, NAVY, 'LOGO', WHITE, 3)                          # logo, on white
    title = card(176, 220, GRASS, 'FOOTBALL', WHITE, 4)                      # title splash
    for y in (30, 190):
        title.rect(0, y, 176, 2, WHITE)
    res[58] = title
    cursor = Img(8, 9)                                                       # menu cursor
    cursor.tri(0, 0, 8, 9, 'right', YELLOW)
    res[30] = cursor
    header = card(176, 28, NAVY, 'FOOTBALL', YELLOW, 3)                      # menu header
    header.rect(0, 26, 176, 2, YELLOW)
    res[48] = header
    res[52] = card(110, 50, NAVY, 'SEASON|OVER', WHITE, 2, WHITE)            # result 86/87
    res[53] = card(110, 50, GOLD, 'CHAMPIONS', BLACK, 2, WHITE)              # result 89
    res[54] = card(110, 50, GRASS, 'PLAYOFFS', WHITE, 2, WHITE)              # results 90-92
    res[55] = card(160, 100, GRASS, 'KICKOFF', WHITE, 3, WHITE)              # pre-match pictures
    res[56] = card(160, 100, GRASS, 'GAME DAY', WHITE, 3, WHITE)
    res[57] = card(160, 100, GRASS, 'READY!', WHITE, 3, WHITE)

    # 42: grass tile (columns 0-79; rows 0-29 top half, 31-60 bottom half), yard digits 0-5 as
    # 13x9 cells at columns 81-93, rows 9k; arrows 7x7 at rows 54-60, columns 80-86 and 87-93.
    field = Img(95, 61, GRASS)
    field.rect(0, 0, 80, 1, WHITE)
    field.rect(0, 31, 80, 1, WHITE)
    for k in range(6):
        field.text(str(k), 82, 9 * k + 1, WHITE, 2, rotate=True)
    field.tri(80, 54, 7, 7, 'up', WHITE)
    field.tri(87, 54, 7, 7, 'down', WHITE)
    res[42] = field
    hashes = Img(5, 30)                                                      # 43: hash marks
    for y in range(0, 30, 6):
        hashes.rect(0, y, 5, 1, WHITE)
    res[43] = hashes
    res[44] = Img(5, 23, YELLOW)                                             # goal post base
    bar = Img(46, 6)
    bar.rect(0, 3, 46, 3, YELLOW)
    res[45] = bar                                                            # crossbar
    left = Img(9, 45)
    left.rect(5, 0, 4, 45, YELLOW)
    res[46] = left                                                           # left upright
    res[47] = Img(4, 45, YELLOW)                                             # right upright
    arrows = Img(23, 11)                                                     # 49: option arrows
    arrows.tri(0, 0, 6, 11, 'left', YELLOW)
    arrows.tri(17, 0, 6, 11, 'right', YELLOW)
    arrows.tri(7, 0, 10, 6, 'up', YELLOW)
    arrows.tri(7, 5, 10, 6, 'down', YELLOW)
    res[49] = arrows
    icons = Img(30, 10)                                                      # 64: 3 state icons
    for n, c in enumerate((GREEN, YELLOW, RED)):
        icons.ellipse(10 * n + 1, 1, 8, 8, c)
    res[64] = icons
    grid = Img(50, 30)                                                       # 65: receivers x states
    for row, c in enumerate((GREEN, YELLOW, RED)):
        for col in range(5):
            grid.ellipse(10 * col, 10 * row, 10, 10, c)
            if col < 4:
                grid.text('2468'[col], 10 * col + 4, 10 * row + 3, BLACK if c != RED else WHITE)
    res[65] = grid
    # 38: target marker, 4 palette entries (index 0 clear); its colours come from resource 39.
    marker = Img(14, 8)
    marker.ellipse(0, 0, 14, 8, (255, 255, 0, 255), 2)
    marker.ellipse(3, 2, 8, 4, (128, 128, 0, 255))
    marker.ellipse(5, 3, 4, 2, (60, 60, 0, 255))
    res[38] = marker
    font = Img(8, 8)                                                         # 11: font image (unused by kind 0)
    font.rect(0, 0, 1, 1, WHITE)
    res[11] = font
    return {k: v.png() for k, v in res.items()}


def marker_palettes():
    """Resource 39: three 4-entry RGB palettes for image 38 (at 0, 12 and 24)."""
    out = b''
    for ring, mid, core in ((0xFFFF00, 0xFFAA00, 0xFFFFFF), (0x00FF40, 0x00A030, 0xFFFFFF), (0xFF3030, 0xA00000, 0xFFFFFF)):
        out += bytes(3) + b''.join(struct.pack('>I', c)[1:] for c in (ring, mid, core))
    return out


def midi(notes, program=0, tempo=500000):
    """Type-0 standard MIDI file: notes are (key, ticks) at 96 ticks a beat, key 0 = rest."""
    track = b'\x00\xff\x51\x03' + struct.pack('>I', tempo)[1:] + bytes([0, 0xC0, program])
    wait = 0

    def delta(n):
        out = [n & 0x7F]
        n >>= 7
        while n:
            out.insert(0, 0x80 | (n & 0x7F))
            n >>= 7
        return bytes(out)
    for key, ticks in notes:
        if key == 0:
            wait += ticks
            continue
        track += delta(wait) + bytes([0x90, key, 100]) + delta(ticks) + bytes([0x80, key, 0])
        wait = 0
    track += delta(wait) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def sounds():
    return {
        22: midi([(60, 48), (64, 48), (67, 48), (72, 144)], 61),             # touchdown fanfare
        23: midi([(72, 48), (67, 96)], 11),                                  # short cue
        24: midi([(55, 48), (60, 48), (64, 48), (67, 96)], 56),              # match start
        25: midi([(48, 96), (43, 144)], 57),                                 # low cue
        26: midi([(67, 48), (72, 48), (76, 96)], 56),                        # second-half cue
        27: midi([(60, 96), (60, 48), (67, 48), (72, 96), (67, 48), (72, 192)], 61, 400000),  # title
        28: midi([(72, 96)], 0),                                             # sound-on sample
    }


TEXTS = {
    1: 'Quit', 11: 'Enable sound?', 12: 'Quit the game?', 13: 'Menu', 15: 'Next', 22: 'Select',
    26: 'Resume Match', 27: 'Continue Season', 28: 'Continue', 29: 'New Game', 30: 'Team',
    31: 'Play Now', 33: 'Exit', 34: 'Options', 35: 'Sound: On', 36: 'Sound: Off', 39: 'Records',
    40: 'Reset Records', 41: 'About', 47: 'Back', 48: 'Roster', 49: 'Statistics', 50: 'Help',
    61: 'Reset all records?', 62: 'Yes', 64: 'No', 65: 'Play', 76: 'Playoffs', 77: '---',
    81: 'Home', 82: 'Away', 84: 'Week ',
    86: 'The season is over. Your team did not reach the playoffs.',
    87: 'Your team is out of the playoffs. The season is over.',
    89: 'Champions! Your team has won the title.',
    90: 'Division champions! Your team goes to the playoffs.',
    91: 'Your team goes on to the next round of the playoffs.',
    92: 'The regular season is over. On to the playoffs!',
    94: 'vs', 99: 'Start a new game? The saved season will be lost.',
    100: 'Atlantic', 101: 'Pacific', 102: 'North', 103: 'South', 104: 'East', 105: 'West',
    107: 'Info', 108: 'Speed', 109: 'Power', 110: 'Accuracy', 111: 'Arm', 112: 'Rating',
    113: 'Hands', 114: 'Routes', 115: 'Catching', 116: 'Strength', 117: 'Technique',
    118: 'Pass Rush', 119: 'Tackling', 120: 'Coverage', 121: 'Kick Power', 122: 'Kick Aim',
    123: 'Mobility', 136: 'View',
    149: 'Run', 150: 'Short Pass', 151: 'Long Pass', 152: 'Special Teams', 153: 'Run Defense',
    154: 'Pass Defense', 155: 'Blitz', 156: 'Kick Return',
    # Match messages (PlayScreen2): '#x#' placeholders are filled in by formatMessage.
    158: 'The extra point is good.', 159: 'The two-point conversion is good!',
    160: 'The conversion attempt fails.',
    162: '#id# catches the pass for a gain of #g# yards.', 163: '#id# catches the pass for no gain.',
    164: '#id# catches the pass for a loss of #g# yards.', 165: '#c# runs for a gain of #g# yards.',
    166: '#c# runs for no gain.', 167: '#c# is stopped for a loss of #g# yards.',
    168: 'Incomplete pass.', 169: 'Fumble by #fu#!', 170: 'Dropped by #b#.', 171: 'Turnover on downs.',
    172: 'First down!', 173: 'The ball is dead at the #s#.', 174: 'The play ends at the #s#.',
    175: 'Intercepted by #id#!', 176: 'Recovered by #re# at the #rs#.',
    177: 'The quarterback is sacked.', 178: 'Time out.',
    179: '#c# returns the kick to the #s#.', 180: 'Two-minute warning.',
    181: 'Score', 182: 'Total Yards', 183: 'Rushing', 184: 'Passing', 185: 'Possession',
    186: 'End of 1st Quarter', 187: 'Half Time', 188: 'End of 3rd Quarter', 189: 'End of Regulation',
    190: 'Final Score',
    193: 'The #fg# yard field goal is good!', 194: 'The #fg# yard field goal is no good.',
    195: 'The extra point is no good.', 196: 'Touchback.',
    197: 'The kickoff goes out of bounds. Ball on the', 198: 'The kick is downed at the #s#.',
    199: 'Tackled by #t#.', 200: 'Interception!', 201: 'Fumble!',
    202: 'Touchdown! #c# runs it in.', 203: 'Touchdown! #id# scores on the catch.',
    204: 'Touchdown! #c# takes the kick all the way!', 205: 'Touchdown! #c# scores on the kick play.',
    206: 'Touchdown! #c# scores on the fumble return.', 207: 'Safety!',
    208: '#c# recovers the kick!', 225: 'Final whistle. Press * for a rematch or 5 to leave.',
    297: 'Poor', 298: 'Fair', 299: 'Average', 300: 'Good', 301: 'Very Good', 302: 'Great', 303: 'Elite',
    304: 'Mode', 305: 'Quarter Length', 306: 'Vibration: On', 307: 'Vibration: Off', 310: 'Pick a defender',
    311: 'with the arrow keys', 312: 'Loading...', 317: 'st', 318: 'nd', 319: 'rd', 320: 'th',
    321: 'Spin', 322: 'Juke', 323: 'Stiff Arm', 324: 'Hurdle', 325: 'Truck', 326: 'Dive',
    327: 'Jump Catch', 328: 'Swat Ball', 329: 'Big Hit', 330: 'Burst', 331: 'Blitz',
    332: 'Swim', 333: 'Shed Block', 334: 'Out of Bounds', 336: 'Rip', 337: 'Sprint',
    339: 'Bump',
    343: 'HELP| |New Game: pick the teams, the mode (one exhibition match or a season), the'
         ' playoff rounds and the quarter length, then play; a season leads your team through'
         ' weekly matches and the playoffs.| |Play Now: a new start with the last choices.'
         ' Continue picks up where you left off.| |'
         'In a match: choose a play with the arrow keys and 5, then run with the arrow keys.'
         ' To pass, press OK or 5 to show the receivers, then the key on a receiver\'s icon (2, 4, 6'
         ' or 8) throws to him.'
         ' The Menu key offers moves for the ball carrier and # calls a time out. Quit leaves the'
         ' match; it can be resumed from the main menu.| |Team: see your roster and reorder the'
         ' depth chart; Info shows a player\'s ratings.',
    345: 'ABOUT| |American football for MIDP 2 phones.',
}


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    files.update(images())
    files.update(sounds())
    files[39] = marker_palettes()
    files[10] = bytes([0, 8, 0])  # font: Tracker kind 0, platform font, Font.SIZE_SMALL, plain
    for rid, data in sorted(files.items()):
        with open(os.path.join(OUT, str(rid)), 'wb') as f:
            f.write(data)
    with open(os.path.join(OUT, 'text'), 'w', encoding='utf-8', newline='\n') as f:
        for tid in sorted(TEXTS):
            assert '\n' not in TEXTS[tid] and '\t' not in TEXTS[tid]
            f.write('%d\t%s\n' % (tid, TEXTS[tid]))


if __name__ == '__main__':
    main()
