#!/usr/bin/env python3
"""Writes the game's data resources to src/main/resources/res/ (resource id N is the file res/N).

  62      34 tables, 136 animation scripts and 8 arrow-head blocks (read by GameMain at boot)
  61      frame geometry of the player sprite sheets (AnimPlayer)
  0..8    player sprite sheets, indexed PNGs coloured by a team palette (ImageCache)
  63      team palettes: two shared 48-byte blocks, then one 48-byte block per kit id (ImageCache)
  35, 37  ball palettes and ball sheet (RacerAi)
  13, 14  behaviour scripts of the players (Navigator; both files hold the same tables)
  15, 16  playbooks: 38 offence plays, 28 defence plays (PlayState)
  17-19   the computer's play-calling rules (BattleScreen)
  20, 21  rating template and rosters; 59 teams; 60 schedule (PlayCalculator)

Everything is big-endian, as DataInputStream reads it. Run from anywhere:
python3 tools/gendata.py (standard library only). The content is plain but complete.
"""
import math
import os
import random
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def write(res_id, data):
    with open(os.path.join(OUT, str(res_id)), 'wb') as f:
        f.write(bytes(data))


def s16(v):
    return struct.pack('>h', v)


def u16(v):
    return struct.pack('>H', v)


def s32(v):
    return struct.pack('>i', v)


# ---------------------------------------------------------------------------------------------
# Directions: 0 = up the screen (-z, the way the offence attacks), then clockwise: 2 = +x (right),
# 4 = +z (down), 6 = -x. DX/DZ are the unit vectors times 256.
DX = [0, 181, 256, 181, 0, -181, -256, -181]
DZ = [-256, -181, 0, 181, 256, 181, 0, -181]

# ---------------------------------------------------------------------------------------------
# Player sprite sheet: one sheet of 32 frames ("keys"), 8 per row, each CELL_W x CELL_H.
CELL_W, CELL_H = 14, 18
K_STAND = 0      # keys 0..7: standing, facing direction d
K_RUN_A = 8      # keys 8..15: running, first stride, facing d
K_RUN_B = 16     # keys 16..23: running, second stride, facing d
K_DOWN = 24      # lying on the ground
K_SET_UP = 25    # crouched in a stance, facing up (offence)
K_SET_DOWN = 26  # crouched in a stance, facing down (defence)
K_KICK = 27      # kicking leg out
K_THROW = 28     # arm up: throw, hand-off
K_DIVE = 29      # diving forward
K_KNEEL = 30     # kneeling: getting up, holding for a kick
K_CHEER = 31     # both arms up
NUM_KEYS = 32

# ---------------------------------------------------------------------------------------------
# Animation scripts (AnimPlayer.runScript). A script is a list of 16-bit words: commands 0x4000..
# 0x4019 with their operands, or a frame triple [0x100 | key, sub-frame, ticks] (sheet 0 only).
SETF, STOP, VXZ, RESTART, GOTO = 0x4000, 0x4001, 0x4004, 0x4005, 0x4006
WAIT_BALL, ACTIVATE, PUNT, RUN, END = 0x400C, 0x400D, 0x4015, 0x4018, 0x4019
RUN_SPEED = 96   # velocity of a running player per tick (times the speed rating factor / 256)


def F(key, ticks):
    """A frame of sheet 0 shown for ticks ticks."""
    return [0x100 | key, 0, ticks]


# Animation script numbers that the code plays directly, and the ones the tables below point at.
A_RUN = 0          # 0..7: run in the unit's move direction, drawn facing d (runAnims, turnAnims)
A_STAND = 8        # stand still (reset; after a kick)
A_GET_UP = 9       # get up from the ground
A_SPECIAL = 10     # special-teams stance of the side with the ball (the kicking team)
A_SET_DEF2 = 11    # special-teams stance of the other side (the kick returners)
A_SET_DEF = 12     # defence stance
A_SET_OFF = 13     # offence stance
A_PUNTER = 14      # punter (flag 0x80): waits for the snap, then punts
A_STAND_UP = 15    # stand facing up
A_STAND_D = 16     # 16..23: stand facing d (standAnims)
A_WRAPPED = 24     # 24..31: wrapped up: struggle, then go down (hitAnims 0..7)
A_KNOCKED = 32     # 32..39: knocked down at once (hitAnims 8..15)
A_TACKLE = 40      # 40..47: tackle / win a clash, then stand (actionAnims 0..23)
A_DIVE = 48        # 48..55: dive forward (actionAnims 24..31)
A_ENGAGE = 56      # 56..63: engaged in a block, can still push (grappleAnims)
A_JOLT = 64        # 64..71: short jolt, then stand (clashAnims, pushAnims)
A_MOVE1 = 72       # 72..79, 80..87, 88..95: ball-carrier moves (gestureAnims)
A_HANDOFF = 98     # 98, 99: hand-off / pitch; releases the ball half way (playerTargets)
A_WIN = 108        # clash outcomes 108, 116 (winner) and 126 (loser)
A_JUKE_L = 109
A_JUKE_R = 110
A_HOLDER = 111     # holder's stance: kneel, and when the snap arrives, hold (flag 0x400 = ready)
A_SHOTGUN = 112    # shotgun quarterback stance
A_CHEER = 113      # touchdown
A_LOSE = 126
A_QB = 135         # quarterback under centre: stance, and a short drop once he has the ball
A_SIDE_R = 124     # run right / left near a sideline
A_SIDE_L = 125


def build_anims():
    a = [None] * 136
    for d in range(8):
        a[A_RUN + d] = [SETF, 0, RUN, -1, RUN_SPEED] + F(K_RUN_A + d, 3) + F(K_RUN_B + d, 3) + [RESTART]
        a[A_STAND_D + d] = [SETF, 0, STOP] + F(K_STAND + d, 20) + [RESTART]
        # Flag 1 = busy (no input); flag 2 = down (a ball carrier with it is tackled).
        a[A_WRAPPED + d] = [SETF, 1, STOP] + F(K_STAND + d, 6) + [SETF, 3] + F(K_DOWN, 15) + [SETF, 0, GOTO, A_GET_UP]
        a[A_KNOCKED + d] = [SETF, 3, STOP] + F(K_DOWN, 20) + [SETF, 0, GOTO, A_GET_UP]
        a[A_TACKLE + d] = [SETF, 1, STOP] + F(K_DIVE, 6) + [SETF, 0, GOTO, A_STAND_D + d]
        a[A_DIVE + d] = [SETF, 1, RUN, -1, 64] + F(K_DIVE, 6) + [STOP] + F(K_DOWN, 6) + [SETF, 0, GOTO, A_GET_UP]
        a[A_ENGAGE + d] = [SETF, 0, STOP] + F(K_RUN_A + d, 10) + [RESTART]
        a[A_JOLT + d] = [SETF, 1, STOP] + F(K_RUN_B + d, 5) + [SETF, 0, GOTO, A_STAND_D + d]
        # Flags 0x10 / 0x20 / 0x40 mark the carrier's special moves; the run goes on afterwards.
        for n, flag in enumerate((0x11, 0x21, 0x41)):
            a[A_MOVE1 + 8 * n + d] = [SETF, flag] + F(K_RUN_B + d, 6) + [SETF, 0, GOTO, A_RUN + d]
    a[A_STAND] = [SETF, 0, STOP] + F(K_STAND + 4, 20) + [RESTART]
    a[A_STAND_UP] = [SETF, 0, STOP] + F(K_STAND + 0, 20) + [RESTART]
    a[A_GET_UP] = [SETF, 1, STOP] + F(K_KNEEL, 5) + [SETF, 0, GOTO, A_STAND]
    a[A_SPECIAL] = [SETF, 0, STOP] + F(K_SET_UP, 20) + [RESTART]     # kicking team faces downfield
    a[A_SET_DEF2] = [SETF, 0, STOP] + F(K_SET_DOWN, 20) + [RESTART]  # kick returners face the kicker
    a[A_SET_DEF] = [SETF, 0, STOP] + F(K_SET_DOWN, 20) + [RESTART]
    a[A_SET_OFF] = [SETF, 0, STOP] + F(K_SET_UP, 20) + [RESTART]
    # The punter stands until the snap reaches him, then kicks (flag 1 keeps him from running).
    a[A_PUNTER] = ([SETF, 0, STOP] + F(K_STAND, 1) + [WAIT_BALL, SETF, 1] + F(K_STAND, 3) + F(K_KICK, 3)
                   + [PUNT] + F(K_KICK, 5) + [SETF, 0, GOTO, A_STAND_UP])
    a[A_SHOTGUN] = [SETF, 0, STOP] + F(K_STAND, 20) + [RESTART]
    # Flag 0x400 tells a kicker next to the holder that the ball is down: the kick starts.
    a[A_HOLDER] = [SETF, 0, STOP] + F(K_KNEEL, 1) + [WAIT_BALL, SETF, 0x401] + F(K_KNEEL, 50) + [RESTART]
    # Quarterback under centre: after the snap a short drop back (+z), then stand facing up.
    a[A_QB] = ([SETF, 0, STOP] + F(K_SET_UP, 1) + [WAIT_BALL, SETF, 1, VXZ, 0, 48] + F(K_RUN_A, 3) + F(K_RUN_B, 3)
               + [STOP, SETF, 0, GOTO, A_STAND_UP])
    for n in (A_HANDOFF, A_HANDOFF + 1):
        a[n] = [SETF, 1, STOP] + F(K_THROW, 5) + [ACTIVATE] + F(K_THROW, 3) + [SETF, 0, GOTO, A_STAND_UP]
    a[A_WIN] = [SETF, 1, STOP] + F(K_THROW, 5) + [SETF, 0, GOTO, A_STAND]
    a[116] = list(a[A_WIN])
    a[A_LOSE] = [SETF, 1, STOP] + F(K_DOWN, 10) + [SETF, 0, GOTO, A_GET_UP]
    # Jukes (flags 0x300): a short cut, then the run goes on in the old direction.
    a[A_JUKE_L] = [SETF, 0x301, RUN, 7, RUN_SPEED] + F(K_RUN_A + 7, 5) + [SETF, 0, GOTO, A_RUN]
    a[A_JUKE_R] = [SETF, 0x301, RUN, 1, RUN_SPEED] + F(K_RUN_A + 1, 5) + [SETF, 0, GOTO, A_RUN]
    a[A_CHEER] = [SETF, 1, STOP] + F(K_CHEER, 20) + [SETF, 0, GOTO, A_STAND]
    a[A_SIDE_R] = list(a[A_RUN + 2])
    a[A_SIDE_L] = list(a[A_RUN + 6])
    # Every other number still gets a plain stand, so no play() can meet an empty script.
    for n in range(136):
        if a[n] is None:
            a[n] = list(a[A_STAND])
    return a


# The index tables the game looks animations up in (resource 62, unsigned bytes), by facing d.
ANIM_TABLES = {
    2: [A_RUN + d for d in range(8)],                                  # runAnims
    3: [A_STAND_D + d for d in range(8)],                              # standAnims
    5: [A_WRAPPED + d for d in range(8)] + [A_KNOCKED + d for d in range(8)],   # hitAnims
    6: [A_TACKLE + d for d in range(8)] * 3 + [A_DIVE + d for d in range(8)],  # actionAnims
    7: [A_ENGAGE + d for d in range(8)],                               # grappleAnims
    8: [A_JOLT + d for d in range(8)],                                 # clashAnims
    10: [A_MOVE1 + n for n in range(24)],                              # gestureAnims
    11: [A_RUN + 2, A_RUN + 6],                                        # sidestepAnims (right, left)
    12: [A_RUN + d for d in range(8)],                                 # turnAnims
    13: [A_HANDOFF, A_HANDOFF + 1],                                    # playerTargets (hand-off)
    14: [A_JOLT + d for d in range(8)],                                 # pushAnims
}

# ---------------------------------------------------------------------------------------------
# Behaviour scripts (Navigator), resources 13 and 14. Opcodes 4096 and up, operands in 64-unit
# cells. "Forward" is -z: for the offence towards the goal it attacks, for the defence away from
# the line. Both files hold the same tables, so a script number means the same script whichever
# file the unit reads. Tables 0..4 are the shared fallbacks the code loads by itself.
WAIT_SNAP, MOVE, WAIT_AT, SET_MODE = 4096, 4097, 4099, 4101
PAUSE, HALT, PEN_LINE, ARROW = 4108, 4109, 4110, 4117
HAND_OFF, WAIT_HOLD = 4122, 4132
M_PURSUE, M_BLOCK, M_COVER, M_ROUTE, M_CARRY, M_PASSER, M_KICKOFF = 2, 3, 4, 5, 8, 7, 12

SCRIPTS = [
    [HALT],                          # 0: pass target: keeps mode 6 (run under the ball)
    [SET_MODE, M_PURSUE, HALT],      # 1: defence after a change: pursue the ball / carrier
    [SET_MODE, M_BLOCK, HALT],       # 2: offence without the ball: block
    [SET_MODE, M_CARRY, HALT],       # 3: ball carrier: run for the goal
    [WAIT_SNAP, SET_MODE, M_KICKOFF, HALT],   # 4: kickoff team
]
SCRIPT_IDS = {}


def script(name, words):
    """Adds a behaviour script once and returns its table number (>= 5 for the plays)."""
    if name not in SCRIPT_IDS:
        SCRIPT_IDS[name] = len(SCRIPTS)
        SCRIPTS.append(list(words))
    return SCRIPT_IDS[name]


def screen_dir(fwd, side):
    """Direction 0..7 of a leg of fwd cells forward (up the screen) and side cells right."""
    best, best_dot = 0, None
    for d in range(8):
        dot = DX[d] * side - DZ[d] * fwd
        if best_dot is None or dot > best_dot:
            best, best_dot = d, dot
    return best


def route(legs, last_scale=3):
    """A receiver's pattern: after the snap run the legs (fwd, side) one after the other, the last
    one on and on. The PEN_LINE/ARROW words only draw the route in the play-calling diagram."""
    w = [WAIT_SNAP, SET_MODE, M_ROUTE]
    for f, s in legs:
        w += [PEN_LINE, f, s]
    w += [ARROW, screen_dir(*legs[-1])]
    for f, s in legs[:-1]:
        w += [MOVE, f, s, WAIT_AT]
    f, s = legs[-1]
    w += [MOVE, f * last_scale, s * last_scale, HALT]
    return w


def block():
    return [WAIT_SNAP, SET_MODE, M_BLOCK, PEN_LINE, 3, 0, HALT]


def runner(f, s, f2, s2):
    """A back waiting for the hand-off: heads for (f, s), then (with the ball) runs for the goal."""
    return [WAIT_SNAP, MOVE, f, s, WAIT_HOLD, SET_MODE, M_CARRY, PEN_LINE, f, s, PEN_LINE, f2, s2,
            ARROW, screen_dir(f2, s2), HALT]


def rush(s=0):
    # In the defence diagram a positive first PEN_LINE operand is up, towards the defence's own
    # goal, so the rush towards the offence is drawn downwards.
    return [WAIT_SNAP, SET_MODE, M_PURSUE, PEN_LINE, -8, s, ARROW, screen_dir(-8, s), HALT]


def delayed_pursuit(ticks):
    return [WAIT_SNAP, PAUSE, 63 * ticks, SET_MODE, M_PURSUE, PEN_LINE, -5, 0, ARROW, 4, HALT]


def man_cover():
    return [WAIT_SNAP, SET_MODE, M_COVER, PEN_LINE, 6, 0, HALT]


def deep_drop(f):
    return [WAIT_SNAP, PEN_LINE, f, 0, MOVE, f, 0, WAIT_AT, SET_MODE, M_PURSUE, HALT]


def returner():
    return [WAIT_SNAP, SET_MODE, M_KICKOFF, PEN_LINE, 12, 0, ARROW, 0, HALT]


# ---------------------------------------------------------------------------------------------
# Playbooks (resources 15, 16). A slot is (x, y, roster slot, script, flags); x is cells to the
# right of the ball, y cells behind the line (offence) or off the line (defence).
# Roster slots: 0 QB, 2 HB, 3 FB, 4-7 WR, 8-9 TE, 10 C, 11-12 OG, 13-14 OT, 15-17 DT, 18-20 DE,
# 21-22 MLB, 23 SB, 24 WB, 25-28 CB, 29 SS, 30 FS, 31 PK, 32 PT, 33 PR, 34 KR.
QB, HB, FB, WR1, WR2, WR3, WR4, TE1, TE2, C, OG1, OG2, OT1, OT2 = 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14
DT1, DT2, DE1, DE2, MLB, SB, WB, CB1, CB2, CB3, SS, FS, PK, PT, PR, KR = 15, 16, 18, 19, 21, 23, 24, 25, 26, 27, 29, 30, 31, 32, 33, 34

# Slot flags (offence): 2 may engage in a block; 0x80|0x2000 quarterback under centre (anim 135),
# 0x2000 shotgun quarterback (anim 112), 0x1000 holder (anim 111), 0x4000 place kicker,
# 0x80 punter (anim 14);
# receiver k: (8 << k) | (0x8000 << k); 0x800000 / 0x1000000: the QB looks at him only 4 / 10 yards
# downfield; 0x08000000 / 0x10000000: the QB waits 8 / 16 ticks before looking.
# 0x100000 / 0x80000 on the punter: punt to the left / right.
BLOCKER = 2
QB_CENTER, QB_GUN, HOLDER, KICKER, PUNTER = 0x80 | 0x2000, 0x2000, 0x1000, 0x4000, 0x80


def rcv(k, deep=False):
    return (8 << k) | (0x8000 << k) | (0x1000000 if deep else 0x800000)


# Play flags: 0x10 run, 0x20 short pass, 0x40 long pass, 0x80 kneel (never picked by the
# computer), 0x02 punt, 0x08 field goal / extra point, 0x01 kickoff (special teams: every
# player of the kicking side gets animation 10 and the kickoff behaviour; a punt is not one of
# these, so that its punter keeps his own animation 14 and waits for the snap).
RUN_P, SHORT_P, LONG_P, KNEEL_P, PUNT_P, KICK_P, KICKOFF_P = 0x10, 0x20, 0x40, 0x80, 0x02, 0x08, 0x01
# Defence flags match the offence plays they suit (the computer's first guesses).
RUN_D, PASS_D, ALL_D, PUNT_D, FGB_D, RET_D = 0x10, 0x60, 0x70, 0x02, 0x08, 0x01


def line(scr):
    """The five interior linemen, slots 1..5: centre, guards, tackles."""
    return [(0, 1, C, scr, BLOCKER), (-5, 1, OG1, scr, BLOCKER), (5, 1, OG2, scr, BLOCKER),
            (-10, 1, OT1, scr, BLOCKER), (10, 1, OT2, scr, BLOCKER)]


def offence_plays():
    blk = script('block', block())
    qb_pass = script('qb pass', [WAIT_SNAP, SET_MODE, M_PASSER, HALT])
    qb_hb = script('qb handoff hb', [WAIT_SNAP, HAND_OFF, 6, HALT])
    qb_fb = script('qb handoff fb', [WAIT_SNAP, HAND_OFF, 7, HALT])
    qb_run = script('qb sneak', [WAIT_SNAP, SET_MODE, M_CARRY, PEN_LINE, 6, 0, ARROW, 0, HALT])
    qb_still = script('qb kneel', [WAIT_SNAP, HALT])
    plays = []

    def add(name, flags, level, slots):
        assert len(slots) == 11, name
        plays.append((name, 0, slots, flags, level))

    def i_form(qb, hb, fb, te, wr1, wr2, qbf=QB_CENTER):
        """I formation: QB under centre, FB and HB behind him, a TE right, two wide-outs."""
        return ([(0, 8, QB, qb, qbf)] + line(blk) +
                [(0, 20, HB, hb[0], hb[1]), (0, 14, FB, fb[0], fb[1]), (15, 1, TE1, te[0], te[1]),
                 (-45, 1, WR1, wr1[0], wr1[1]), (45, 2, WR2, wr2[0], wr2[1])])

    def gun(qb, hb, r3, r4, wr1, wr2):
        """Shotgun: QB five yards back, HB beside him, four receivers."""
        return ([(0, 15, QB, qb, QB_GUN)] + line(blk) +
                [(6, 15, HB, hb[0], hb[1]), (-30, 2, WR3, r3[0], r3[1]), (30, 2, WR4, r4[0], r4[1]),
                 (-45, 1, WR1, wr1[0], wr1[1]), (45, 2, WR2, wr2[0], wr2[1])])

    wr_blk = lambda k: (blk, rcv(k))          # a wide-out who blocks on a run but can be covered
    back_blk = (blk, BLOCKER)

    # Row 0: runs.
    run_mid = script('hb dive', runner(12, 0, 20, 0))
    run_l = script('hb sweep l', runner(3, -20, 20, -6))
    run_r = script('hb sweep r', runner(3, 20, 20, 6))
    run_ol = script('hb off tackle l', runner(10, -9, 20, -3))
    run_or = script('hb off tackle r', runner(10, 9, 20, 3))
    fb_mid = script('fb dive', runner(8, 0, 18, 0))
    toss_l = script('hb toss l', runner(0, -30, 18, -10))
    toss_r = script('hb toss r', runner(0, 30, 18, 10))
    draw = script('hb draw', runner(8, -6, 20, 0))
    add('QB SNEAK', RUN_P, 2, i_form(qb_run, back_blk, back_blk, (blk, BLOCKER | rcv(2)), wr_blk(0), wr_blk(1)))
    add('HB DIVE', RUN_P, 4, i_form(qb_hb, (run_mid, rcv(3)), back_blk, (blk, BLOCKER | rcv(2)), wr_blk(0), wr_blk(1)))
    add('HB SWEEP L', RUN_P, 5, i_form(qb_hb, (run_l, rcv(3)), back_blk, (blk, BLOCKER | rcv(2)), wr_blk(0), wr_blk(1)))
    add('HB SWEEP R', RUN_P, 5, i_form(qb_hb, (run_r, rcv(3)), back_blk, (blk, BLOCKER | rcv(2)), wr_blk(0), wr_blk(1)))
    add('FB DIVE', RUN_P, 3, i_form(qb_fb, back_blk, (fb_mid, BLOCKER), (blk, BLOCKER | rcv(2)), wr_blk(0), wr_blk(1)))
    add('OFF TACKLE L', RUN_P, 4, i_form(qb_hb, (run_ol, rcv(3)), back_blk, (blk, BLOCKER | rcv(2)), wr_blk(0), wr_blk(1)))
    add('OFF TACKLE R', RUN_P, 4, i_form(qb_hb, (run_or, rcv(3)), back_blk, (blk, BLOCKER | rcv(2)), wr_blk(0), wr_blk(1)))
    add('HB TOSS L', RUN_P, 5, i_form(qb_hb, (toss_l, rcv(3)), back_blk, (blk, BLOCKER | rcv(2)), wr_blk(0), wr_blk(1)))
    add('HB TOSS R', RUN_P, 5, i_form(qb_hb, (toss_r, rcv(3)), back_blk, (blk, BLOCKER | rcv(2)), wr_blk(0), wr_blk(1)))
    add('HB DRAW', RUN_P, 4, i_form(qb_hb, (draw, rcv(3)), back_blk, (blk, BLOCKER | rcv(2)), wr_blk(0), wr_blk(1)))

    # Receiver patterns (fwd, side) for the left (L) and right (R) wide-outs and the slots.
    def r(name, legs):
        return script(name, route(legs))

    slant_l, slant_r = r('slant l', [(6, 0), (12, 12)]), r('slant r', [(6, 0), (12, -12)])
    out_l, out_r = r('out l', [(15, 0), (0, -12)]), r('out r', [(15, 0), (0, 12)])
    hook_l, hook_r = r('hook l', [(18, 0), (-3, 3)]), r('hook r', [(18, 0), (-3, -3)])
    flat_l, flat_r = r('flat l', [(3, -15)]), r('flat r', [(3, 15)])
    cross_l, cross_r = r('cross l', [(9, 0), (3, 20)]), r('cross r', [(9, 0), (3, -20)])
    curl_l, curl_r = r('curl l', [(24, 0), (-4, 3)]), r('curl r', [(24, 0), (-4, -3)])
    go = r('go', [(30, 0)])
    post_l, post_r = r('post l', [(24, 0), (20, 12)]), r('post r', [(24, 0), (20, -12)])
    corner_l, corner_r = r('corner l', [(24, 0), (20, -12)]), r('corner r', [(24, 0), (20, 12)])
    deep_out_l, deep_out_r = r('deep out l', [(30, 0), (0, -12)]), r('deep out r', [(30, 0), (0, 12)])
    seam_l, seam_r = r('seam l', [(6, -6), (30, 0)]), r('seam r', [(6, 6), (30, 0)])
    pc_l, pc_r = r('post corner l', [(18, 0), (9, 9), (15, -12)]), r('post corner r', [(18, 0), (9, -9), (15, 12)])
    dcross_l, dcross_r = r('deep cross l', [(18, 0), (6, 24)]), r('deep cross r', [(18, 0), (6, -24)])
    drag = r('drag', [(4, 0), (2, -20)])

    # The field-goal / extra-point unit: the holder (slot 0) kneels 7 yards back; the kicker
    # walks up to him once the ball is snapped and kicks when the holder has it down.
    kicker = script('fg kicker', [WAIT_SNAP, PAUSE, 63 * 3, MOVE, 5, 4, WAIT_AT, HALT])
    still = script('stay', [WAIT_SNAP, HALT])
    fg = ([(0, 21, PT, still, HOLDER), (-4, 27, PK, kicker, KICKER)] + line(blk) +
          [(15, 1, TE1, blk, BLOCKER), (-15, 1, TE2, blk, BLOCKER), (-18, 3, FB, blk, BLOCKER),
           (18, 3, HB, blk, BLOCKER)])
    S = lambda scr, k, deep=False: (scr, rcv(k, deep))
    # Row 1: short passes (QB looks from the start).
    add('SLANTS', SHORT_P, 6, i_form(qb_pass, S(flat_r, 3), back_blk, S(drag, 2), S(slant_l, 0), S(slant_r, 1)))
    add('OUTS', SHORT_P, 7, i_form(qb_pass, S(flat_l, 3), back_blk, S(hook_r, 2), S(out_l, 0), S(out_r, 1)))
    add('HOOKS', SHORT_P, 7, i_form(qb_pass, S(flat_r, 3), back_blk, S(cross_r, 2), S(hook_l, 0), S(hook_r, 1)))
    add('HB FLAT', SHORT_P, 5, i_form(qb_pass, S(flat_l, 0), back_blk, S(hook_r, 2), S(go, 1), S(go, 3)))
    add('TE CROSS', SHORT_P, 7, i_form(qb_pass, S(flat_r, 3), back_blk, S(cross_r, 0), S(hook_l, 1), S(curl_r, 2)))
    add('SG SLANTS', SHORT_P, 6, gun(qb_pass, (blk, BLOCKER), S(slant_l, 2), S(slant_r, 3), S(slant_l, 0), S(slant_r, 1)))
    add('SG CURLS', SHORT_P, 8, gun(qb_pass, (blk, BLOCKER), S(curl_l, 2), S(curl_r, 3), S(curl_l, 0), S(curl_r, 1)))
    add('QUICK OUTS', SHORT_P, 6, gun(qb_pass, (blk, BLOCKER), S(out_l, 2), S(out_r, 3), S(hook_l, 0), S(hook_r, 1)))
    # 18: the extra-point kick again: BattleScreen takes offensePlays[18] as the computer's try
    # kick after a resumed match (on a fresh one it finds the last flags == 8 play, 30).
    add('PAT KICK', KICK_P, 0, fg)
    add('DRIVE', SHORT_P, 8, i_form(qb_pass, S(flat_r, 3), back_blk, S(cross_l, 2), S(drag, 0), S(curl_r, 1)))

    L = lambda scr, k: (scr, rcv(k, True))
    qb_deep = script('qb pass deep', [WAIT_SNAP, SET_MODE, M_PASSER, HALT])
    # Row 2: long passes.
    add('FOUR VERTS', LONG_P, 15, gun(qb_deep, (blk, BLOCKER), L(seam_l, 2), L(seam_r, 3), L(go, 0), L(go, 1)))
    add('POSTS', LONG_P, 15, i_form(qb_deep, (blk, BLOCKER), back_blk, S(hook_r, 2), L(post_l, 0), L(post_r, 1)))
    add('CORNERS', LONG_P, 15, i_form(qb_deep, (blk, BLOCKER), back_blk, S(flat_r, 2), L(corner_l, 0), L(corner_r, 1)))
    add('DEEP OUTS', LONG_P, 12, i_form(qb_deep, S(flat_l, 3), back_blk, S(hook_r, 2), L(deep_out_l, 0), L(deep_out_r, 1)))
    add('STREAKS', LONG_P, 20, i_form(qb_deep, (blk, BLOCKER), back_blk, L(seam_r, 2), L(go, 0), L(go, 1)))
    add('FLY LEFT', LONG_P, 20, i_form(qb_deep, S(flat_r, 3), back_blk, S(hook_r, 2), L(go, 0), S(curl_r, 1)))
    add('FLY RIGHT', LONG_P, 20, i_form(qb_deep, S(flat_l, 3), back_blk, S(hook_r, 2), S(curl_l, 0), L(go, 1)))
    add('POST CORNER', LONG_P, 18, i_form(qb_deep, (blk, BLOCKER), back_blk, S(flat_r, 2), L(pc_l, 0), L(pc_r, 1)))
    add('DEEP CROSS', LONG_P, 14, gun(qb_deep, (blk, BLOCKER), L(dcross_l, 2), S(drag, 3), L(go, 0), L(dcross_r, 1)))
    add('HAIL MARY', LONG_P, 30, gun(qb_deep, (blk, BLOCKER), L(go, 2), L(go, 3), L(go, 0), L(go, 1)))

    # Row 3: special teams. 30 field goal / extra point, 31 goal-line play (the two-point try),
    # 32..34 punts (middle, left, right), 35 kneel.
    add('FIELD GOAL', KICK_P, 0, fg)
    add('GOAL LINE', RUN_P, 1, i_form(qb_hb, (run_mid, rcv(3)), back_blk, (blk, BLOCKER | rcv(2)), S(slant_l, 0), S(slant_r, 1)))
    gunner = script('gunner', [WAIT_SNAP, SET_MODE, M_ROUTE, PEN_LINE, 25, 0, ARROW, 0, MOVE, 90, 0, HALT])
    punt_blk = script('punt block', [WAIT_SNAP, SET_MODE, M_BLOCK, PEN_LINE, 3, 0, HALT])

    def punt(side_flag):
        return ([(0, 45, PT, still, PUNTER | side_flag)] + line(punt_blk) +
                [(15, 2, TE1, punt_blk, BLOCKER), (-15, 2, TE2, punt_blk, BLOCKER),
                 (-6, 12, FB, punt_blk, BLOCKER), (-55, 1, WR1, gunner, 0), (55, 1, WR2, gunner, 0)])
    add('PUNT', PUNT_P, 0, punt(0))
    add('PUNT LEFT', PUNT_P, 0, punt(0x100000))
    add('PUNT RIGHT', PUNT_P, 0, punt(0x80000))
    add('QB KNEEL', KNEEL_P, 0, i_form(qb_still, back_blk, back_blk, (blk, BLOCKER), (blk, 0), (blk, 0)))

    # 36 kickoff and 37 onside kick: the kicker (slot 0) runs up to the ball, the rest cover.
    # The kicking side is the side with the ball (this play is placed as the offence, behind the
    # ball); the return sets 24..27 are placed as its defence, downfield.
    kt = 4   # shared table 4, whatever file the kicking team reads
    kickoff = [(0, 8, PK, kt, 0)] + [(x, 1, role, kt, 0) for x, role in
                                     ((-60, WR1), (-45, WR3), (-30, TE1), (-18, OG1), (-6, HB),
                                      (6, FB), (18, OG2), (30, TE2), (45, WR4), (60, WR2))]
    add('KICKOFF', KICKOFF_P, 0, kickoff)
    onside = [(0, 8, PK, kt, 0)] + [(x, 1, role, kt, 0) for x, role in
                                    ((-36, WR1), (-28, WR3), (-20, TE1), (-12, OG1), (-5, HB),
                                     (5, FB), (12, OG2), (20, TE2), (28, WR4), (36, WR2))]
    add('ONSIDE KICK', KICKOFF_P, 0, onside)
    assert len(plays) == 38
    return plays


def defence_plays():
    plays = []

    def add(name, flags, level, slots, style=1):
        assert len(slots) == 11, name
        plays.append((name, style, slots, flags, level))

    dl_rush = script('d rush', rush(0))
    dl_rush_l = script('d rush l', rush(-4))
    dl_rush_r = script('d rush r', rush(4))
    lb_pursue = script('d pursue 2', delayed_pursuit(2))
    lb_read = script('d pursue 6', delayed_pursuit(6))
    man = script('d man', man_cover())
    deep = script('d deep', deep_drop(10))
    deep2 = script('d deep 2', deep_drop(20))

    def four_three(lb1, lb2, lb3, cb1, cb2, ss, fs, ss_flags=32):
        """4-3: slot 0 DE, 1-2 DT, 3 MLB (the user's man), 4 DE, 5 SB, 6 WB, 7-8 CB, 9 SS, 10 FS.
        CBs cover receivers 0 and 1, the SS receiver 2 and the SB receiver 3 when they take man."""
        return [(-13, 9, DE1, dl_rush_l, BLOCKER), (-4, 9, DT1, dl_rush, BLOCKER),
                (4, 9, DT2, dl_rush, BLOCKER), (0, 20, MLB, lb1, 0), (13, 9, DE2, dl_rush_r, BLOCKER),
                (-15, 19, SB, lb2[0], lb2[1]), (15, 19, WB, lb3, 0),
                (-45, 14, CB1, cb1, 8), (45, 14, CB2, cb2, 16), (20, 35, SS, ss, ss_flags),
                (0, 48, FS, fs, 0)]

    def nickel(lb1, cb3, ss, fs):
        return [(-13, 9, DE1, dl_rush_l, BLOCKER), (-4, 9, DT1, dl_rush, BLOCKER),
                (4, 9, DT2, dl_rush, BLOCKER), (0, 20, MLB, lb1, 0), (13, 9, DE2, dl_rush_r, BLOCKER),
                (-30, 14, CB3, cb3, 32), (15, 19, WB, lb_read, 64),
                (-45, 14, CB1, man, 8), (45, 14, CB2, man, 16), (20, 35, SS, ss, 0), (0, 48, FS, fs, 0)]

    # Row 0: against the run.
    add('4-3 RUN', RUN_D, 4, four_three(lb_pursue, (lb_pursue, 0), lb_pursue, man, man, lb_read, deep))
    add('4-3 FILL', RUN_D, 4, four_three(dl_rush, (lb_pursue, 0), lb_pursue, man, man, lb_pursue, deep))
    add('RUN BLITZ', RUN_D, 3, four_three(dl_rush, (dl_rush_l, 0), dl_rush_r, man, man, lb_pursue, deep))
    add('STACK', RUN_D, 4, four_three(lb_pursue, (lb_pursue, 0), lb_pursue, man, man, deep, deep2))
    add('CRASH L', RUN_D, 4, four_three(lb_pursue, (dl_rush_l, 0), lb_read, man, man, lb_read, deep))
    add('CRASH R', RUN_D, 4, four_three(lb_pursue, (lb_read, 0), dl_rush_r, man, man, lb_read, deep))
    # Row 1: against the pass (man coverage).
    add('MAN', PASS_D, 6, four_three(lb_read, (man, 64), lb_read, man, man, man, deep))
    add('MAN DEEP', PASS_D, 8, four_three(lb_read, (man, 64), lb_read, man, man, man, deep2))
    add('NICKEL', PASS_D, 7, nickel(lb_read, man, deep, deep2))
    add('DIME', PASS_D, 8, nickel(deep, man, deep, deep2))
    add('PREVENT', PASS_D, 10, four_three(deep, (man, 64), deep, man, man, deep2, deep2))
    add('MAN UNDER', PASS_D, 6, four_three(lb_read, (man, 64), lb_pursue, man, man, man, deep2))
    # Row 2: pressure.
    add('BLITZ', ALL_D, 5, four_three(dl_rush, (dl_rush_l, 0), dl_rush_r, man, man, man, deep))
    add('ZERO BLITZ', ALL_D, 4, four_three(dl_rush, (dl_rush_l, 0), dl_rush_r, man, man, dl_rush, man))
    add('MLB BLITZ', ALL_D, 5, four_three(dl_rush, (man, 64), lb_read, man, man, man, deep))
    add('SAFETY BLITZ', ALL_D, 5, four_three(lb_read, (man, 64), lb_read, man, man, dl_rush, deep))
    add('NICKEL BLITZ', ALL_D, 5, nickel(dl_rush, dl_rush_l, man, deep))
    add('SPY', ALL_D, 6, four_three(lb_read, (man, 64), lb_pursue, man, man, man, deep2))
    # Row 3: special teams. 18..21 against punts ("PUNT R..." sets keep a returner 30 yards deep,
    # the code reads the 6th letter: 'B' = no returner), 22 goal line, 23 field-goal block.
    pr = script('punt returner', [WAIT_SNAP, SET_MODE, M_PURSUE, PEN_LINE, 10, 0, HALT])
    hold_up = script('d hold up', [WAIT_SNAP, PAUSE, 63 * 4, SET_MODE, M_PURSUE, PEN_LINE, -3, 0, HALT])

    def punt_return(rushers, last):
        rows = [(-13, 9, DE1, rushers, BLOCKER), (-4, 9, DT1, rushers, BLOCKER), (4, 9, DT2, rushers, BLOCKER),
                (0, 20, MLB, hold_up, 0), (13, 9, DE2, rushers, BLOCKER), (-20, 17, SB, hold_up, 0),
                (20, 17, WB, hold_up, 0), (-55, 14, CB1, hold_up, 0), (55, 14, CB2, hold_up, 0),
                (0, 35, SS, hold_up, 0)]
        return rows + [last]
    add('PUNT RETURN', PUNT_D, 3, punt_return(hold_up, (0, 90, PR, pr, 0)))
    add('PUNT RET SAFE', PUNT_D, 3, punt_return(hold_up, (10, 90, PR, pr, 0)))
    add('PUNT BLOCK', PUNT_D, 2, punt_return(dl_rush, (0, 40, FS, deep, 0)))
    add('PUNT RUSH', PUNT_D, 2, punt_return(dl_rush, (0, 90, PR, pr, 0)))
    add('GOAL LINE D', ALL_D, 1, four_three(dl_rush, (lb_pursue, 0), lb_pursue, man, man, lb_pursue, lb_read))
    add('FG BLOCK', FGB_D, 0, four_three(dl_rush, (dl_rush_l, 0), dl_rush_r, dl_rush_l, dl_rush_r, dl_rush, lb_read))

    # 24..27 kick returns (kick-off formations of the receiving team). Slot 0 is the returner,
    # who goes to where the ball comes down; the others block once it is in the air.
    ret = script('kick returner', returner())
    wall = script('return wall', [WAIT_SNAP, SET_MODE, M_KICKOFF, PEN_LINE, 6, 0, HALT])

    def kick_return(xs, deep_y):
        slots = [(0, deep_y, KR, ret, 0)]
        roles = [OG1, OG2, TE1, TE2, FB, HB, WR1, WR2, SB, PR]
        for n, (x, y) in enumerate(xs):
            slots.append((x, y, roles[n], wall, BLOCKER))
        return slots
    front = [(-40, 33), (-20, 33), (0, 33), (20, 33), (40, 33), (-25, 60), (0, 60), (25, 60), (-12, 95)]
    add('RETURN MIDDLE', RET_D, 5, kick_return(front + [(12, 95)], 120), 2)
    add('RETURN LEFT', RET_D, 5, kick_return(front + [(-30, 95)], 120), 2)
    add('RETURN RIGHT', RET_D, 5, kick_return(front + [(30, 95)], 120), 2)
    hands = [(-36, 30), (-24, 30), (-12, 30), (0, 30), (12, 30), (24, 30), (36, 30), (-18, 50), (18, 50), (0, 70)]
    add('ONSIDE HANDS', RET_D, 5, kick_return(hands, 100), 2)
    assert len(plays) == 28
    return plays


def encode_flags(f):
    """A slot's flags: one byte 0xC0|f for 0..15 (the reader wants the high nibble 0xC), otherwise
    four bytes (whose first byte must then not start with 0xC)."""
    if 0 <= f <= 0x0F:
        return bytes([0xC0 | f])
    assert (f >> 28) & 0xF != 0xC, hex(f)
    return struct.pack('>I', f)


def playbook(plays):
    """s8 count, 2 unused bytes, then per play: s8 name length, name (one byte a character),
    u8 formation (unused), 11 slots (s8 x, s8 y, s8 roster slot, s8 script, flags), s8 diagram
    style (0 offence, 1 defence, 2 kick return), u8 play flags, u8 expected gain in yards."""
    out = bytearray([len(plays), 0, 0])
    for name, style, slots, flags, level in plays:
        out += bytes([len(name)]) + name.encode('ascii') + bytes([0])
        for x, y, role, scr, fl in slots:
            assert -128 <= x <= 127 and -128 <= y <= 127 and 0 <= scr <= 127 and 0 <= role < 35
            out += struct.pack('>bbbb', x, y, role, scr) + encode_flags(fl)
        out += struct.pack('>bBB', style, flags, level)
    return out


def behaviour_file():
    """u16 header size (4), u16 table count, the tables' start offsets in 16-bit words from the
    file start, then the tables as s16 words; the last table runs to the end of the file."""
    n = len(SCRIPTS)
    out = bytearray(u16(4) + u16(n))
    pos = 2 + n
    for s in SCRIPTS:
        out += u16(pos)
        pos += len(s)
    for s in SCRIPTS:
        for w in s:
            out += s16(w)
    return out


# ---------------------------------------------------------------------------------------------
# The computer's play calling (resources 17, 18, 19). A rule is 8 signed bytes:
# [op, score difference (user - computer), 0, down (0..3), op, yards to the goal (-1 = the
# kicker's range), op, yards to go]; op 1 >, 2 <, 4 ==, 5 >=, 6 <=, 0 = any. The first rule of a
# game stage that holds picks a row of 19; when none holds, the first rule is used.
ANY, GT, LT, EQ, GE, LE = 0, 1, 2, 4, 5, 6
ROW_BALANCED, ROW_PASS, ROW_PUNT, ROW_FG, ROW_SHORT, ROW_TWO = 1, 2, 3, 4, 5, 6
RULES = [
    ([ANY, 0, 0, 0, ANY, 0, ANY, 0], ROW_BALANCED),     # first down: mix (also the default)
    ([ANY, 0, 0, 3, LE, 32, ANY, 0], ROW_FG),           # 4th down within 32 yards: field goal
    ([ANY, 0, 0, 3, LE, 50, LE, 1], ROW_SHORT),         # 4th and 1 in their half: go for it
    ([ANY, 0, 0, 3, ANY, 0, ANY, 0], ROW_PUNT),         # other 4th downs: punt
    ([ANY, 0, 0, 2, ANY, 0, GE, 7], ROW_PASS),          # 3rd and long: pass
    ([ANY, 0, 0, 2, ANY, 0, LE, 2], ROW_SHORT),         # 3rd and short
    ([ANY, 0, 0, 1, ANY, 0, GE, 10], ROW_PASS),         # 2nd and long
    ([ANY, 0, 0, 1, ANY, 0, ANY, 0], ROW_BALANCED),
    ([ANY, 0, 0, 2, ANY, 0, ANY, 0], ROW_BALANCED),
]
LATE_RULES = [([GT, 0, 0, d, ANY, 0, ANY, 0], ROW_PASS) for d in range(3)]   # behind late: pass
# Rows: (play-flag mask, least expected gain, weight) triples; a play fits when it has every bit
# of the mask. Rule 280 (the try after a touchdown) needs a gain of at least 1.
ROWS = [
    [(0x10, 0, 50), (0x20, 0, 35), (0x40, 0, 15)],
    [(0x20, 0, 50), (0x40, 0, 35), (0x10, 0, 15)],
    [(0x02, 0, 1)],
    [(0x08, 0, 1)],
    [(0x10, 0, 70), (0x20, 0, 30)],
    [(0x20, 1, 50), (0x10, 1, 50)],
]


def play_calling():
    blocks, row_of = [], []
    for stage in range(6):   # Q1/Q2 early, Q2 last 2:00, Q3, Q4 early, Q4 late, last 0:20
        rules = RULES[:1] + (LATE_RULES if stage >= 4 else []) + RULES[1:]
        blocks.append(rules)
        row_of += [row for _, row in rules]
    assert len(row_of) <= 280
    r17 = bytearray()
    for rules in blocks:
        r17 += s16(8 * len(rules))
        for rule, _ in rules:
            r17 += struct.pack('>8b', *rule)
    rows = row_of + [ROW_BALANCED] * (281 - len(row_of))
    rows[280] = ROW_TWO
    r18 = bytes(281) + bytes(rows)     # 281 level bytes (all 0), then 281 row numbers (1-based)
    r19 = bytearray([len(ROWS)])
    for row in ROWS:
        r19 += bytes([len(row)])
        for mask, level, weight in row:
            r19 += struct.pack('>3b', mask, level, weight)
    return r17, r18, r19


# ---------------------------------------------------------------------------------------------
# Resource 62: 34 tables (s16 count + values; tables 0-14 u8, 15 s8, 16-27 s16, 28-33 s32),
# then the 136 animation scripts (s16 count + s16 words), then 8 arrow-head blocks (s16 4 + 4 bytes).
def tables62():
    t = [[] for _ in range(34)]
    t[0] = [int(16 * i ** 0.5) for i in range(256)]     # 16 * square root, for the integer sqrt
    t[1] = [2, 1, 0, 2, 3, 4, 6, 5, 4, 6, 7, 0]          # direction by quadrant*3 + steepness
    for n, values in ANIM_TABLES.items():                # animation numbers by facing
        t[n] = values
    t[16] = [80, -6, 80, 132, -6, 63, 166, 63]           # play-calling arrows: up, down, left, right
    t[17] = DZ                                           # z of direction d, times 256
    t[18] = DX                                           # x of direction d, times 256
    # Rating tables, indexed by a rating class 0..7 (16 entries for safety); 256 = x1.
    t[19] = [200 + 16 * min(r, 7) for r in range(16)]    # running speed factor
    t[20] = [208 + 12 * min(r, 7) for r in range(16)]    # strength weight in contests
    t[21] = [208 + 12 * min(r, 7) for r in range(16)]    # size factor in contests
    t[22] = [160 + 24 * min(r, 7) for r in range(16)]    # rating factor (own side)
    t[23] = [352 - 24 * min(r, 7) for r in range(16)]    # rating factor (opponent's side)
    t[27] = [6000 + 800 * min(r, 7) for r in range(16)]  # throwing range in world units
    t[28] = [v * 8 // 256 for v in DX]                   # push while held, x per partner facing
    t[29] = [v * 8 // 256 for v in DZ]                   # ... and z
    t[30] = [v * 80 // 256 for v in DX]                  # half the gap of two engaged players, x
    t[31] = [v * 80 // 256 for v in DZ]                  # ... and z
    t[32] = [v * 40 // 256 for v in DX]                  # push velocity by direction, x
    t[33] = [v * 40 // 256 for v in DZ]                  # ... and z
    out = bytearray()
    for n, values in enumerate(t):
        out += s16(len(values))
        for v in values:
            if n <= 14:
                assert 0 <= v <= 255
                out += bytes([v])
            elif n == 15:
                out += struct.pack('>b', v)
            elif n <= 27:
                out += s16(v)
            else:
                out += s32(v)
    for words in build_anims():
        out += s16(len(words))
        for w in words:
            out += struct.pack('>h', w if w < 0x8000 else w - 0x10000)
    # Arrow heads for route diagrams: two short strokes back from the tip, per direction.
    for d in range(8):
        ux, uy = DX[d] / 256.0, DZ[d] / 256.0            # screen y grows downwards like z
        strokes = []
        for turn in (0.6, -0.6):
            c, s = math.cos(turn), math.sin(turn)
            bx, by = -ux, -uy
            strokes += [int(round(3 * (bx * c - by * s))), int(round(3 * (bx * s + by * c)))]
        out += s16(4) + struct.pack('>4b', *strokes)
    return out


# ---------------------------------------------------------------------------------------------
# PNG writing (indexed colour, index 0 transparent).
def png(width, height, rows, palette):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = b''.join(b'\0' + bytes(row) for row in rows)
    plte = b''.join(bytes(c) for c in palette)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'tRNS', b'\0') + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


# Sheet colour indices. 0-15 and 32-47 are shared by all teams, 16-31 are the team's jersey
# colours and 48-63 its helmet/trim colours (the team palette replaces all 64 entries).
C_CLEAR, C_OUTLINE, C_SKIN, C_PANTS, C_SHOE, C_MASK = 0, 1, 2, 32, 33, 34
C_JERSEY, C_JERSEY_DARK, C_HELMET, C_STRIPE = 16, 17, 48, 49


def shade(rgb, f):
    return tuple(max(0, min(255, int(c * f))) for c in rgb)


def kit_block(rgb):
    """16 colours of one kit: the colour, a darker shade, then lighter and darker steps."""
    return [rgb, shade(rgb, 0.65)] + [shade(rgb, 0.5 + 0.05 * i) for i in range(14)]


SHARED0 = [(255, 0, 255), (16, 16, 16), (214, 160, 112), (240, 240, 240), (128, 128, 128),
           (64, 64, 64), (139, 69, 19)] + [(0, 0, 0)] * 9
SHARED1 = [(232, 232, 224), (24, 24, 24), (200, 200, 200)] + [(0, 0, 0)] * 13


def draw_player(px, ox, oy, key):
    """Draws one frame into the sheet's pixel rows: a helmet, a jersey, pants and legs."""
    def dot(x, y, c):
        if 0 <= x < CELL_W and 0 <= y < CELL_H:
            px[oy + y][ox + x] = c

    def box(x, y, w, h, c):
        for j in range(y, y + h):
            for i in range(x, x + w):
                dot(i, j, c)

    if key == K_DOWN:      # lying across the bottom of the cell
        box(1, 12, 12, 5, C_OUTLINE)
        box(2, 13, 3, 3, C_HELMET)
        box(5, 13, 5, 3, C_JERSEY)
        box(10, 13, 2, 3, C_PANTS)
        return
    if key == K_DIVE:
        box(1, 9, 12, 5, C_OUTLINE)
        box(9, 10, 3, 3, C_HELMET)
        box(3, 10, 6, 3, C_JERSEY)
        box(2, 10, 1, 3, C_PANTS)
        return
    low = key in (K_SET_UP, K_SET_DOWN, K_KNEEL)
    top = 5 if low else 1
    facing = key % 8 if key < 24 else (4 if key == K_SET_DOWN else 0)
    # helmet with a face mask on the side the player faces
    box(4, top, 6, 5, C_OUTLINE)
    box(5, top + 1, 4, 3, C_HELMET)
    box(5, top + 1, 4, 1, C_STRIPE)
    mx, my = {0: (6, top), 1: (8, top), 2: (9, top + 2), 3: (8, top + 4), 4: (6, top + 4),
              5: (4, top + 4), 6: (4, top + 2), 7: (4, top)}[facing]
    if facing in (2, 3, 4, 5, 6):
        box(mx, my, 2, 1, C_MASK)
    # jersey and arms
    box(3, top + 5, 8, 6, C_OUTLINE)
    box(4, top + 6, 6, 4, C_JERSEY)
    box(4, top + 9, 6, 1, C_JERSEY_DARK)
    if key in (K_THROW, K_CHEER):
        box(10, top + 1, 2, 5, C_SKIN)
        if key == K_CHEER:
            box(2, top + 1, 2, 5, C_SKIN)
    else:
        box(2, top + 6, 1, 3, C_SKIN)
        box(11, top + 6, 1, 3, C_SKIN)
    # pants and legs (two strides for running)
    if low:
        box(4, top + 10, 6, 2, C_PANTS)
        box(3, top + 12, 8, 1, C_SHOE)
        return
    box(4, 11, 6, 2, C_PANTS)
    if K_RUN_A <= key < K_RUN_A + 8:
        legs = [(3, 13, 2, 3), (8, 13, 2, 4)]
    elif K_RUN_B <= key < K_RUN_B + 8:
        legs = [(4, 13, 2, 4), (9, 13, 2, 3)]
    elif key == K_KICK:
        legs = [(4, 13, 2, 4), (9, 12, 4, 2)]
    else:
        legs = [(4, 13, 2, 4), (8, 13, 2, 4)]
    for x, y, w, h in legs:
        box(x, y, w, h, C_PANTS)
        box(x, y + h, w, 1, C_SHOE)


def player_sheet():
    cols, rows_n = 8, NUM_KEYS // 8
    w, h = cols * CELL_W, rows_n * CELL_H
    px = [[0] * w for _ in range(h)]
    geometry = bytearray()
    for key in range(NUM_KEYS):
        ox, oy = (key % cols) * CELL_W, (key // cols) * CELL_H
        draw_player(px, ox, oy, key)
        # source x, y, width, height, then the anchor (the feet) inside the frame
        geometry += bytes([ox, oy, CELL_W, CELL_H, CELL_W // 2, CELL_H - 1])
    palette = SHARED0 + kit_block((200, 40, 40)) + SHARED1 + kit_block((240, 200, 0))
    return png(w, h, px, palette), geometry


def ball_files():
    """Ball sheet 37 (40 x 8: four 8x8 spin frames, then the shadow) and its three 16-colour
    palettes in 35: a good throw, and the wobbling colours of a poor and a very poor one."""
    w, h = 40, 8
    px = [[0] * w for _ in range(h)]
    shapes = [  # brown body (1), dark edge (2), laces (3), for the four spin steps
        ["........", "..2222..", ".211112.", "21133112", "21111112", ".211112.", "..2222..", "........"],
        ["........", "...222..", "..21112.", ".2131112", "2111312.", ".21112..", "..222...", "........"],
        ["...22...", "..2112..", "..2132..", "..2132..", "..2112..", "..2112..", "..2112..", "...22..."],
        ["........", "..222...", ".21112..", "2111312.", ".2131112", "..21112.", "...222..", "........"],
    ]
    for n, shape in enumerate(shapes):
        for y, row in enumerate(shape):
            for x, ch in enumerate(row):
                if ch != '.':
                    px[y][8 * n + x] = int(ch)
    for y, row in enumerate(["........", "........", "........", "..4444..", ".444444.", "..4444..",
                             "........", "........"]):
        for x, ch in enumerate(row):
            if ch != '.':
                px[y][32 + x] = 4
    base = [(255, 0, 255), (150, 80, 30), (80, 40, 10), (250, 250, 250), (20, 50, 20)] + [(0, 0, 0)] * 11
    poor = [(255, 0, 255), (200, 110, 40), (120, 50, 10), (250, 250, 250), (20, 50, 20)] + [(0, 0, 0)] * 11
    bad = [(255, 0, 255), (230, 70, 40), (140, 30, 10), (250, 250, 250), (20, 50, 20)] + [(0, 0, 0)] * 11
    pal35 = b''.join(bytes(c) for c in base + poor + bad)
    return png(w, h, px, base), pal35


# ---------------------------------------------------------------------------------------------
# League: 32 made-up teams, conference 0/1, division 0..3, 4 teams each (id = c*16 + d*4 + i).
TEAMS = [
    ('BAY', 'Bay City Gulls', (30, 90, 170), (230, 230, 230)),
    ('HIL', 'Hillside Rams', (20, 40, 110), (200, 170, 60)),
    ('PRT', 'Port Mariners', (0, 120, 120), (250, 250, 250)),
    ('CAP', 'Capitol Eagles', (120, 20, 30), (230, 190, 40)),
    ('RIV', 'River Otters', (90, 60, 30), (240, 200, 120)),
    ('STL', 'Steel Town Hawks', (40, 40, 40), (250, 180, 0)),
    ('LAK', 'Lakeshore Pike', (60, 130, 60), (255, 255, 255)),
    ('NOR', 'North Wolves', (110, 110, 120), (20, 20, 80)),
    ('DES', 'Desert Scorpions', (200, 120, 40), (60, 20, 10)),
    ('MES', 'Mesa Coyotes', (170, 60, 20), (240, 230, 200)),
    ('CAN', 'Canyon Bulls', (140, 0, 0), (0, 0, 0)),
    ('PLA', 'Plains Riders', (240, 140, 0), (20, 40, 90)),
    ('BAV', 'Bayou Gators', (0, 90, 50), (240, 200, 60)),
    ('PEA', 'Peach Falcons', (180, 0, 40), (20, 20, 20)),
    ('GUL', 'Gulf Pelicans', (70, 150, 220), (250, 120, 60)),
    ('CAR', 'Coastal Storm', (0, 140, 200), (20, 20, 20)),
    ('MTN', 'Mountain Bison', (100, 60, 140), (240, 240, 240)),
    ('VAL', 'Valley Stallions', (0, 60, 140), (250, 250, 250)),
    ('ORE', 'Ore City Miners', (160, 130, 40), (30, 30, 30)),
    ('SUM', 'Summit Lynx', (50, 50, 100), (180, 220, 255)),
    ('BRG', 'Bridgeport Giants', (10, 40, 120), (200, 30, 40)),
    ('HAR', 'Harbor Pilots', (0, 70, 90), (250, 220, 0)),
    ('KEY', 'Keystone Blaze', (220, 60, 0), (30, 30, 30)),
    ('EMP', 'Empire Knights', (80, 80, 80), (180, 0, 0)),
    ('GLA', 'Glacier Bears', (200, 220, 240), (20, 60, 120)),
    ('TIM', 'Timber Jacks', (30, 80, 40), (200, 120, 40)),
    ('RAP', 'Rapids Salmon', (220, 100, 110), (10, 60, 100)),
    ('PIN', 'Pine Hornets', (250, 200, 0), (10, 10, 10)),
    ('SUN', 'Sun Coast Rays', (0, 160, 170), (250, 150, 0)),
    ('ISL', 'Island Sharks', (60, 100, 160), (200, 200, 200)),
    ('GOL', 'Gold Rush 49s', (170, 0, 0), (210, 170, 80)),
    ('CIT', 'Citrus Suns', (255, 130, 0), (0, 80, 160)),
]
KIT_ALT = 64   # kit 64: the white alternate jersey; kits 0..31 jerseys, 32..63 helmets


def team_palettes():
    out = bytearray()
    for c in SHARED0 + SHARED1:
        out += bytes(c)
    kits = [kit_block(t[2]) for t in TEAMS] + [kit_block(t[3]) for t in TEAMS] + [kit_block((236, 236, 236))]
    for kit in kits:
        for c in kit:
            out += bytes(c)
    return out


def teams59():
    """s16 0, s16 team count, s16 name-pool length, then per team: u8 id, u8 conference,
    u8 division, u8 offence, u8 defence, u16 short-name offset, u16 full-name offset,
    u8 full-name length, u8 kit ids (alternate, usual), u8 helmet kits (alternate, usual);
    then the pool (one byte a character)."""
    pool = bytearray()
    recs = bytearray()
    rng = random.Random(59)
    for tid, (short, full, _, _) in enumerate(TEAMS):
        so = len(pool)
        pool += short.encode('ascii')
        fo = len(pool)
        pool += full.encode('ascii')
        off, dfn = rng.randint(20, 40), rng.randint(20, 40)
        recs += bytes([tid, tid // 16, (tid // 4) % 4, off, dfn]) + u16(so) + u16(fo)
        recs += bytes([len(full), KIT_ALT, tid, 32 + tid, 32 + tid])
    return s16(0) + s16(len(TEAMS)) + s16(len(pool)) + recs + pool


def schedule60():
    """17 weeks of 16 games (home id, away id); every team plays every week of the 16-game
    season: its division twice, a division of its conference, a division of the other
    conference, and two teams of another division of its conference. Week 17 is empty (-1)."""
    def tid(c, d, i):
        return c * 16 + d * 4 + i
    weeks = []
    rr = [[(0, 1), (2, 3)], [(0, 2), (1, 3)], [(0, 3), (1, 2)]]
    for rnd in range(6):                     # division games, home and away
        games = []
        for c in range(2):
            for d in range(4):
                for a, b in rr[rnd % 3]:
                    h, v = (a, b) if rnd < 3 else (b, a)
                    games.append((tid(c, d, h), tid(c, d, v)))
        weeks.append(games)
    for rnd in range(4):                     # division d against division d^1, same conference
        games = []
        for c in range(2):
            for d in (0, 2):
                for i in range(4):
                    j = (i + rnd) % 4
                    games.append((tid(c, d, i), tid(c, d ^ 1, j)) if rnd % 2 == 0 else (tid(c, d ^ 1, j), tid(c, d, i)))
        weeks.append(games)
    for rnd in range(4):                     # division d of conference 0 against d of conference 1
        games = []
        for d in range(4):
            for i in range(4):
                j = (i + rnd) % 4
                games.append((tid(0, d, i), tid(1, d, j)) if (rnd + d) % 2 == 0 else (tid(1, d, j), tid(0, d, i)))
        weeks.append(games)
    for rnd in range(2):                     # division d against division d^2, same conference
        games = []
        for c in range(2):
            for d in (0, 1):
                for i in range(4):
                    j = (i + rnd) % 4
                    games.append((tid(c, d, i), tid(c, d ^ 2, j)) if rnd == 0 else (tid(c, d ^ 2, j), tid(c, d, i)))
        weeks.append(games)
    weeks.append([(-1, -1)] * 16)
    out = bytearray(s16(0) + s16(16 * len(weeks)) + bytes(2))
    for games in weeks:
        assert len(games) == 16
        seen = set()
        for h, v in games:
            if h >= 0:
                assert h not in seen and v not in seen
                seen.update((h, v))
            out += struct.pack('>bb', h, v)
    return out


# Rating template (resource 20): per record a repeat count and 8 ratings 0..7 for consecutive
# roster slots, in the order speed, strength, agility, awareness, catching, throwing, tackling,
# blocking. The kicker's blocking is his range: 40 + blocking yards.
RATINGS = [
    (2, [3, 3, 4, 6, 3, 6, 2, 2]),   # QB
    (1, [6, 4, 6, 4, 4, 2, 3, 3]),   # HB
    (1, [4, 6, 4, 4, 4, 1, 4, 6]),   # FB
    (4, [6, 2, 6, 4, 6, 1, 2, 2]),   # WR
    (2, [4, 5, 4, 4, 5, 1, 3, 5]),   # TE
    (5, [2, 6, 3, 4, 1, 1, 3, 6]),   # C, OG, OT
    (6, [3, 6, 4, 4, 1, 1, 6, 3]),   # DT, DE
    (4, [4, 5, 5, 5, 3, 1, 5, 3]),   # MLB, SB, WB
    (4, [6, 3, 6, 4, 4, 1, 4, 2]),   # CB
    (2, [5, 4, 5, 5, 4, 1, 5, 2]),   # SS, FS
    (1, [2, 2, 3, 4, 1, 1, 1, 5]),   # PK
    (1, [2, 2, 3, 4, 1, 4, 1, 2]),   # PT
    (2, [6, 2, 6, 4, 5, 1, 2, 2]),   # PR, KR
]


def ratings20():
    assert sum(n for n, _ in RATINGS) == 35
    out = bytearray([len(RATINGS)])
    for n, values in RATINGS:
        out += bytes([n] + values)
    return out


SURNAMES = """Abbot Baker Barnes Bell Brooks Burke Carter Chase Clark Cole Cooper Cross Dalton Davis
Dixon Drake Duncan Ellis Evans Fisher Fleming Ford Foster Fox Gaines Grant Graves Gray Hale Hayes
Hill Holt Hudson Hunt Irwin Jacobs James Jensen Kane Keller Knox Lane Lewis Logan Lowe Lyons Mack
Marsh Mason Miles Moore Morgan Nash Nolan Owens Parker Payne Pierce Porter Price Quinn Reed Reyes
Riley Rowe Russell Sawyer Shaw Simms Slade Stone Sutton Tate Turner Vance Wade Walsh Ward Webb
West Wilder Wolfe Young""".split()


def rosters21():
    """At byte 2*t the offset of team t's block; a block is 35 x (s8 initial, s8 name length,
    the name)."""
    rng = random.Random(21)
    blocks = []
    for t in range(len(TEAMS)):
        b = bytearray()
        for _ in range(35):
            name = rng.choice(SURNAMES)
            b += bytes([ord(rng.choice('ABCDEFGHJKLMNPRSTW')), len(name)]) + name.encode('ascii')
        blocks.append(b)
    out = bytearray()
    pos = 2 * len(blocks)
    for b in blocks:
        out += u16(pos)
        pos += len(b)
    for b in blocks:
        out += b
    return out


# Sheet slots that ImageCache loads (its frameIndexes), and the resource id of each.
SHEET_SLOTS = [0, 1, 2, 3, 4, 5, 9, 12, 17]
SHEET_IDS = [4, 6, 3, 0, 8, 7, 1, 5, 2]


def main():
    os.makedirs(OUT, exist_ok=True)
    write(62, tables62())
    sheet, geometry = player_sheet()
    for res_id in SHEET_IDS:       # every slot shows the same plain sheet
        write(res_id, sheet)
    frame_data = bytearray()
    for _ in SHEET_SLOTS:          # u16 byte count, u8 sub-frames per key (1), the 6-byte records
        frame_data += u16(len(geometry)) + bytes([1]) + geometry
    write(61, frame_data)
    write(63, team_palettes())
    ball, pal35 = ball_files()
    write(37, ball)
    write(35, pal35)
    off, dfn = offence_plays(), defence_plays()
    assert len(SCRIPTS) <= 128
    write(15, playbook(off))
    write(16, playbook(dfn))
    beh = behaviour_file()
    write(13, beh)
    write(14, beh)
    r17, r18, r19 = play_calling()
    write(17, r17)
    write(18, r18)
    write(19, r19)
    write(20, ratings20())
    write(21, rosters21())
    write(59, teams59())
    write(60, schedule60())


if __name__ == '__main__':
    main()
