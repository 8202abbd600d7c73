/*
 * Holds the static state of one football game and its current play: the game and play clocks,
 * possession, down and field markers, the 22 units and the loaded play definitions.
 * restoreOrStartPlay or startNewPlay prepare a game, and setupFormation places both teams from an
 * offense play and a defense play. setupFormation also fills the pass-target and cover tables that
 * assignDefender, setPickingDefender and the units read later. Each tick, assignPlayerSlots
 * updates every behavior and then every unit, while advanceClock drains the play clock and the
 * game clock. snapshotState copies down, possession and field lines, and restoreSnapshot writes
 * them back and credits passing or rushing yards. loadPlayData and loadFormationData read play
 * definitions and yard tables from numbered resources through loadDataChunk.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

public final class PlayState
{
	static int[] runAnims;
	static int[] hitAnims;
	static int[] standAnims;
	static int[] grappleAnims;
	static int[] actionAnims;
	static int[] clashAnims;
	static int[] sidestepAnims;
	static int[] gestureAnims;
	static int[] turnAnims;
	static int[] playerTargets;
	static int[] pushAnims;
	static boolean hasBallCarrier;
	/**
	 * Current phase number. tickPlayClock moves pendingPhase into it, chooseNextReceiver branches
	 * on 3, and rollTackle applies fatigue only on 4.
	 */
	static int playPhase;
	/**
	 * Nonzero means a phase change is queued; tickPlayClock applies it on its next call and then
	 * zeroes it.
	 */
	static int pendingPhase;
	static int playTicks;
	static int phaseTicks;
	static int selectedPlayerIndex;
	/**
	 * Index of the unit holding the ball, or -1. Change it only through setBallCarrier, which
	 * keeps hasBall, hasBallCarrier and the ball position in step with it.
	 */
	static int ballCarrierIndex;
	/**
	 * The user-controlled unit, valid in 0..21. setActivePlayer sets it to -1 when the chosen unit
	 * has ability flag 0x200.
	 */
	static int activePlayerIndex;
	static int lastPlayPhase;
	/**
	 * Team index (0 or 1); getQuarterback and isCarrierReady read players[snapSide * 11].
	 */
	static int snapSide;
	static boolean isPlayActive;
	static boolean hasPendingPlay;
	/**
	 * Play clock in milliseconds, reset to 15000 by resetCountdown and drained by advanceClock
	 * while playClockRunning is set.
	 */
	private static int playClock;
	private static int clockBackup;
	static boolean clockRunning;
	static boolean playClockRunning;
	static boolean twoMinuteWarned;
	static boolean isFirstPlay  = true;
	static boolean linesVisible;
	static int playersAssigned;
	private static Random random;
	static EntityDef[] formationSlots = new EntityDef[2];
	static int[] slotCapacity       = new int[8];
	static int[] playerOrder   = new int[11];
	/**
	 * Indexed by cover slot 0..3: the defender lined up against coveredPlayers[k], or -1.
	 */
	static int[] coverDefenders     = new int[4];
	/**
	 * Offense units chosen as pass targets 0..3, or -1. setupFormation fills them from ability
	 * bits 32768..262144 and assignDefender fills the first free one; playersAssigned counts the
	 * entries made.
	 */
	static int[] passTargets   = new int[4];
	static int[] coveredPlayers = new int[4];
	/**
	 * Built by setupFormation: index 10 holds the role-10 receiver's x, and outward from it come
	 * alternating midpoints and receiver x values, then steps of 510. The array is reversed when
	 * fieldDirection is -1.
	 */
	static int[] lineOfScrimmage    = new int[21];
	static BitmapFont fontMain = null;
	static EntityDef[] offensePlays;
	static EntityDef[] defensePlays;
	/**
	 * yardTableA takes the first five tables, and only from the offense resource. yardTableB and
	 * yardTableC take tables 5 and up from the offense and defense resources.
	 */
	static int[][] yardTableA;
	static int[][] yardTableB;
	static int[][] yardTableC;
	/**
	 * loadPlayData fills the first 36 cells, row by row, with 0..35.
	 */
	static int[][] playerIndexGrid      = new int[4][10];
	static int[][] formationGrid       = new int[4][6];
	static int playerCount;
	private static int playerCountCap;
	static int formationSize;
	static int[] routeIndices;
	static int[] formationIndices;
	static int[][] quarterbackSlots       = new int[1][4];
	static int[][] kickerSlots = new int[1][2];
	static EntityDef currentPlay;
	/**
	 * Each unit's squared distance to the ball, refreshed by assignPlayerSlots.
	 */
	static int[] playerScores   = new int[22];
	/**
	 * Partner index for a defender in behavior state 5 or 6 and for the unit it is paired with; -1
	 * otherwise.
	 */
	static short[] pairedPlayers     = new short[22];
	/**
	 * The 22 units; team t occupies indices t*11 to t*11+10. restoreOrStartPlay creates them once
	 * and reuses them.
	 */
	static Unit[] players;
	/**
	 * Scratch list for setupFormation: the offense units with roles 8..15, sorted by x.
	 */
	private static Unit[] receiverQueue = new Unit[10];
	/**
	 * Per-team value starting at 179. setupFormation raises the defense's entry by 20 on each
	 * result-2 formation and sets it to 255 once it has reached 235, so the values run 179, 199,
	 * 219, 239, 255.
	 */
	static int[] cameraOffsets = new int[2];
	static boolean playClockStarted;
	/**
	 * setupFormation sets it to +1 or -1 from where most offense units stand relative to the ball
	 * spot; a tie gives +1.
	 */
	static int fieldDirection;
	static boolean isTimerLimited = false;
	static boolean isCameraLocked = false;
	/**
	 * 100 by default; setTimerLimit sets 25 while a receiver or a defender is being picked.
	 */
	static int timerLimit = 100;
	static int delayTicks = 0;
	static boolean pickingReceiver = false;
	static boolean pickingDefender;
	static boolean defenderConfirmed;
	static int confirmDelay;
	/**
	 * Team-0 indices in ascending computeDistanceScore order, with -1 after the last ranked unit;
	 * built by setPickingDefender.
	 */
	static int[] playerRanks = new int[11];
	static int selectedRank;
	private static int playMode;
	/**
	 * Multipliers scaled by 256 and indexed by fatigue 0..4 in rollTackle; index 4 scales a chance
	 * by 358/256, about 1.4.
	 */
	private static int[] yardScaleTable = new int[]{256, 282, 307, 332, 358};
	private static int[] playerIndexList;
	/**
	 * Receives each play name read by loadDataChunk before it is passed to EntityDef.
	 */
	private static TextBuffer bitReader;
	private static DataInputStream dataStream;
	/**
	 * Scratch point reused by findNearestDistance.
	 */
	private static Point tempPoint;
	/**
	 * Per-play unit indices, -1 when no unit is recorded. restoreSnapshot reads passTargetIndex,
	 * catcherIndex, kickerIndex and punterIndex to decide which yards to credit.
	 */
	static int       passTargetIndex;
	static int       deflectorIndex;
	static int       catcherIndex;
	static int fumblerIndex;
	static int  kickerIndex;
	static int       punterIndex;
	static int  recovererIndex;
	static int  tacklerIndex;
	static int  returnerIndex;
	static int snapJ;
	/**
	 * Nonzero stops snapshotState from measuring snapDelta and stops restoreSnapshot from
	 * crediting yards.
	 */
	static int       possessionChanges;
	static int       fumbleZ;
	static int  recoveryZ;
	static int  returnStartZ;
	static int       playType;
	static int      statusCode;
	static int       statusX;
	static int       statusY;
	/**
	 * The gain snapshotState measures; restoreSnapshot adds it to passing or rushing yards and
	 * compares it with currentPlay.level.
	 */
	static int       snapDelta;
	static int       snapPlayType;
	static int       snapFieldX;
	static int       snapFieldY;
	static int       snapFieldZ;
	static int       savedSnapSide;
	static int   snapPossession;
	static int       snapDown;
	static boolean isPassInFlight;
	/**
	 * Per-team amounts that restoreSnapshot adds to the scores; snapshotState zeroes both.
	 */
	static short[]      snapBuffer = new short[2];
	// Per-play state kept for Unit: the carrier's forward progress z (the spot a down ends at),
	// the kicker who has kicked from the holder (-1 before the kick), and 1 once the quarterback
	// has left the pocket, which shortens the linemen's engagements. resetPlayStats resets them.
	static int markerZ;
	static int receiverIndex = -1;
	static int pressureMode;

	static boolean isIdle()
	{
		// clearStatus sets statusCode to 0, so this is true right after it.
		if (statusCode == 0)
			return true;

		return false;
	}

	static int minClock()
	{
		// For example, playClock 15400 after startPlayClock and clockBackup 15000 give 15000.
		if (playClock > clockBackup)
			return clockBackup;

		return playClock;
	}

	/**
	 * Returns 1 while possession equals snapSide, otherwise -1.
	 */
	static int getTeamDirection()
	{
		// After resetState both values are -1, so this gives 1.
		if (GameSettings.offenseSide != snapSide)
			return -1;

		return 1;
	}

	static final void setPlayMode(int mode)
	{
		playMode = mode;
	}

	/**
	 * Mode 0 allows no unit, mode 1 only units in mode 4 (enterPlayMode sets it), and mode 2 any
	 * unit. setupFormation and selectPlayer set it back to 0.
	 */
	static final boolean isSelectable(int index)
	{
		switch (playMode)
		{
			case 0:
				return false;

			case 1:
				if (players[index].mode == 4)
					return true;

				return false;

			case 2:
				return true;

			default:
				return false;
		}
	}

	static final boolean hasBallCarrierIndex()
	{
		if (ballCarrierIndex != -1)
			return true;

		return false;
	}

	static final int getGameClock()
	{
		return GameSettings.clockMs;
	}

	/**
	 * Adds amount to the team's score; a zero amount leaves it untouched.
	 */
	private static void addToCounter(int team, short amount)
	{
		if (amount == 0)
			return;

		GameSettings.scores[team] += amount;
	}

	static void  resetState()
	{
		// With flag 65536 set, the game-level values are kept. restoreOrStartPlay checks the same
		// flag to resume instead of starting over.
		if (GameSettings.hasFlag(65536) == false)
		{
			playTicks       = 0;
			phaseTicks     = 0;
			GameSettings.playType  = 0;
			ballCarrierIndex = -1;
			GameSettings.offenseSide = -1;
			GameSettings.scrimmageLine             = 0;
			GameSettings.firstDownLine             = 0;
			GameSettings.ballSpotX             = 0;
			lastPlayPhase           = 0;
			snapSide       = -1;
			GameSettings.down            = 0;
			isPlayActive            = false;
			playPhase               = 0;
			pendingPhase            = 0;
			GameSettings.clockMs       = 180000;
			playClock          = 15000;
			clockBackup        = 15000;
			GameSettings.quarter        = 0;
			GameSettings.timeouts       = 3;
			clockRunning            = false;
			playClockRunning             = false;
			twoMinuteWarned          = false;
			linesVisible             = true;

			for (int team = 0; team < 2; team++)
			{
				GameSettings.scores[team] = 0;
				GameSettings.rushingYards[team] = 0;
				GameSettings.passingYards[team] = 0;
				GameSettings.possessionTime[team] = 0;
			}
		}

		// These per-play tables are reset whether or not the game values are kept.
		cameraOffsets[0] = 179;
		cameraOffsets[1] = 179;
		slotCapacity[0] = 512;
		slotCapacity[1] = 1024;
		slotCapacity[2] = 8192;
		slotCapacity[3] = 65536;
		slotCapacity[4] = 32768;
		slotCapacity[5] = 16384;
		slotCapacity[6] = 2048;
		slotCapacity[7] = 256;
		passTargets[0] = -1;
		passTargets[1] = -1;
		passTargets[2] = -1;
		passTargets[3] = -1;
		coverDefenders[0] = -1;
		coverDefenders[1] = -1;
		coverDefenders[2] = -1;
		coverDefenders[3] = -1;
	}

	static boolean restoreOrStartPlay()
	{
		PlayScreen2.gameEnding   = false;
		PlayScreen2.gameEndShown    = false;
		PlayScreen2.finalWhistle = false;
		selectedPlayerIndex      = -1;

		if (GameSettings.hasFlag(65536))
		{
			resetCountdown();
			playPhase         = 2;
			phaseTicks       = 0;

			// With a full first quarter the play clock counts as not started; for example,
			// quarterMinutes 3 matches only when clockMs is 180000.
			if ((GameSettings.quarter == 0) && (GameSettings.clockMs == GameSettings.quarterMinutes * 60 * 1000))
				playClockStarted = false;
			else
				playClockStarted = true;
		}
		else
		{
			playClockStarted     = false;
			GameSettings.scores[0] = 0;
			GameSettings.scores[1] = 0;
			resetPlayClock();
			resetCountdown();

			if (GameSettings.firstPossession == -1)
				setPossession(0);
			else
				setPossession(GameSettings.firstPossession);

			// setPossession has already replaced a -1 firstPossession with 0, so in that case
			// snapSide becomes 1.
			snapSide        = GameSettings.firstPossession ^ 0x1;
			playPhase          = 1;
			GameSettings.down = 0;
			GameSettings.quarter   = 0;
			GameSettings.playType = 1;
			setFieldPosX(0xF00);
			linesVisible      = false;
			setupCameraState();
		}

		fontMain = GameMain.matchFont;

		// The units are created on the first call only, so a resumed game keeps their objects.
		if (players == null)
		{
			players = new Unit[30 - 8];

			for (int i = 0; i < 30 - 8; i++)
				players[i] = new Unit();
		}

		ballCarrierIndex          = -1;
		hasBallCarrier = false;
		playTicks       = 0;
		pendingPhase    = 0;
		phaseTicks     = 0;
		HudDisplay.resetInput();
		clampFieldX(0);

		return true;
	}

	/**
	 * Does the same as the fresh-game branch of restoreOrStartPlay and also plays sound 24, but it
	 * does not create the units.
	 */
	static boolean startNewPlay()
	{
		PlayScreen2.gameEnding   = false;
		PlayScreen2.gameEndShown    = false;
		PlayScreen2.finalWhistle = false;
		selectedPlayerIndex      = -1;
		playClockStarted     = false;
		GameSettings.scores[0] = 0;
		GameSettings.scores[1] = 0;
		resetPlayClock();
		resetCountdown();

		if (GameSettings.firstPossession == -1)
			setPossession(0);
		else
			setPossession(GameSettings.firstPossession);

		snapSide        = GameSettings.firstPossession ^ 0x1;
		playPhase          = 1;
		GameSettings.down = 0;
		GameSettings.quarter   = 0;
		GameSettings.playType = 1;
		setFieldPosX(0xF00);
		linesVisible      = false;
		SoundPlayer.play(24);
		setupCameraState();
		ballCarrierIndex          = -1;
		hasBallCarrier = false;
		playTicks       = 0;
		pendingPhase    = 0;
		phaseTicks     = 0;
		HudDisplay.resetInput();
		clampFieldX(0);

		return true;
	}

	static final int randomNonNegative()
	{
		int value;

		// A negative draw is negated.
		if ((value = random.nextInt()) < 0)
			value = -value;

		return value;
	}

	static final short randomByte()
	{
		return (short) randomRange(0, 255);
	}

	static final boolean randomBool()
	{
		if ((random.nextInt() & 0x1) != 0)
			return true;

		return false;
	}

	/**
	 * Both bounds are inclusive, and min is returned when min > max. For example, 0..255 takes the
	 * draw modulo 256.
	 */
	static final int randomRange(int min, int max)
	{
		if (min > max)
			return min;

		return min + randomNonNegative() % ((max + 1) - min);
	}

	static void advanceClock(int elapsed)
	{
		// step equals elapsed, so both clocks drop by the elapsed milliseconds and stop at 0.
		int step = (elapsed * 1000) / 1000;

		if (playClockRunning == true)
		{
			if (playClock > step)
				playClock -= step;
			else if (playClock != 0)
				playClock = 0;
		}

		// The game clock runs only while clockRunning is set and the play clock has time left.
		if ((clockRunning) && (playClock != 0))
		{
			int previousClock = GameSettings.clockMs;

			if (GameSettings.clockMs > step)
				GameSettings.clockMs -= step;
			else if (GameSettings.clockMs != 0)
				GameSettings.clockMs = 0;

			// Possession time counts whole seconds crossed, rounding up. For example, 5001 ms to
			// 4999 ms gives 6 and 5 seconds, so 1 second is added.
			int previousSeconds = (previousClock + 999) / 1000;
			int currentSeconds = (GameSettings.clockMs + 999) / 1000;

			if (previousSeconds > currentSeconds)
				GameSettings.possessionTime[GameSettings.offenseSide] += previousSeconds - currentSeconds;

			// crossing the two-minute mark in the second or fourth quarter
			if (((GameSettings.quarter) == 1 || (GameSettings.quarter) == 3) && previousClock > 120000 && GameSettings.clockMs <= 120000)
				twoMinuteWarned = true;
		}
	}

	static void assignPlayerSlots()
	{
		// Runs only while playTicks is 0. The partner pass reads offenseSide^1, so offenseSide
		// must be 0 or 1.
		if (playTicks != 0)
			return;

		for (int i = 0; i < 30 - 8; i++)
		{
			playerScores[i] = players[i].distanceSqToBall();
			pairedPlayers[i] = -1;
		}

		int start;
		int end = (start = (GameSettings.offenseSide ^ 0x1) * 11) + 11;

		for (; start < end; start++)
		{
			switch (players[start].behavior.state)
			{
				case 5:
				case 6:
					int partner;

					if ((partner = players[start].behavior.stateParam) != -1)
					{
						pairedPlayers[start] = (short) partner;
						pairedPlayers[partner] = (short) start;
					}

					break;
			}
		}

		// Every behavior updates before any unit does, each from a cleared pendingAction, and both
		// passes run from index 21 down to 0.
		for (int i = 30 - 9; i >= 0; i--)
		{
			Unit unit;
			(unit = players[i]).pendingAction = 0;
			unit.behavior.update();
		}

		for (int i = 30 - 9; i >= 0; i--)
			players[i].update();
	}

	/**
	 * Places the offense from playbook1 and the defense from playbook2 for the team in possession.
	 * Returns 2 when a non-special play has no unit in coveredPlayers[0], otherwise 1.
	 */
	static int setupFormation(EntityDef playbook1, EntityDef playbook2)
	{
		playMode = 0;
		currentPlay = playbook1;
		int result;
		// Play flag 0x1 marks special teams, which get sprite sequences 10/11, offense mode 6, no
		// receiver line and result 1.
		boolean specialTeams = ((playbook1.flags & 0x1) != 0) ? true : false;
		result = 1;
		int fieldX = GameSettings.scrimmageLine;
		int fieldZ = GameSettings.ballSpotX;
		int offenseBase = GameSettings.offenseSide * 11;
		int defenseBase = (GameSettings.offenseSide ^ 0x1) * 11;

		for (int slot = 3; slot >= 0; slot--)
		{
			passTargets[slot] = -1;
			coverDefenders[slot] = -1;
			coveredPlayers[slot] = -1;
		}

		playersAssigned = 0;
		// applyPendingPlay acts only when this is true, so it runs for non-special plays.
		isPlayActive = !specialTeams;
		int receiverCount = 0;
		fieldDirection = 0;
		int swapIndex = -1;
		int swapRole = -1;
		boolean hasWildcard = false;

		for (int i = 0; i < 11; i++)
		{
			if (playbook1.items[i].role == 100)
			{
				hasWildcard = true;
				break;
			}
		}

		// a role-100 slot stands in for the first role 0..9 missing from the formation
		if (hasWildcard)
		{
			// Only the first role-2 slot is examined; the outer break ends the search after it
			// whether or not an unused role was found.
			for (int i = 0; i < 11; i++)
			{
				if (playbook1.items[i].role != 2)
					continue;

				for (int role = 0; role <= 9; role++)
				{
					boolean used = false;

					for (int j = 0; j < 11; j++)
					{
						if (playbook1.items[j].role == role)
						{
							used = true;
							break;
						}
					}

					if (!used)
					{
						swapIndex = i;
						swapRole = role;
						break;
					}
				}

				break;
			}
		}

		for (int i = 0; i < 11; i++)
		{
			Unit unit = players[offenseBase + i];

			if (swapIndex != i)
				unit.playSlot = playbook1.items[i];
			else
				unit.playSlot = playbook1.items[swapRole];

			// unit.playSlot refers to the play's own PlayerSlot object, so this rewrite of role
			// 100 to 2 stays in the play definition.
			if (unit.playSlot.role == 100)
				unit.playSlot.role = 2;

			unit.unitType = PlayCalculator.slots[unit.side][unit.playSlot.role];
			unit.abilityFlags = unit.playSlot.flags;
			int flags = unit.abilityFlags;

			if (unit.playSlot.role >= 8 && unit.playSlot.role <= 15)
				receiverQueue[receiverCount++] = unit;

			// Pass-target bits 32768, 65536, 131072 and 262144 map to slots 0..3.
			int targetSlot = -2;

			// When several of these bits are set, the highest one wins. The same holds for the
			// cover bits 8..64 below.
			if ((flags & 32768) != 0)
				targetSlot = 0;

			if ((flags & 65536) != 0)
				targetSlot = 1;

			if ((flags & 131072) != 0)
				targetSlot = 2;

			if ((flags & 262144) != 0)
				targetSlot = 3;

			if (targetSlot != -2)
			{
				passTargets[targetSlot] = unit.index;
				playersAssigned++;
			}

			int coverSlot = -2;

			if ((flags & 8) != 0)
				coverSlot = 0;

			if ((flags & 16) != 0)
				coverSlot = 1;

			if ((flags & 32) != 0)
				coverSlot = 2;

			if ((flags & 64) != 0)
				coverSlot = 3;

			if (coverSlot != -2)
				coveredPlayers[coverSlot] = unit.index;

			unit.setPassSlot(coverSlot);
			// Offense units stand 64 units per step of the slot's x from the ball spot and 64 per
			// step of its y from the scrimmage line.
			unit.position.x = fieldZ + 64 * playbook1.items[i].x;
			unit.position.y = 0;
			unit.position.z = fieldX + 64 * playbook1.items[i].y;

			// Units whose role group is 5 do not count toward fieldDirection.
			if (PlayCalculator.positionGroups[unit.unitType.role] != 5)
			{
				if (unit.position.x >= fieldZ)
					fieldDirection++;
				else
					fieldDirection--;
			}

			unit.resetState(unit.playSlot.scriptIndex);
			// The first matching test sets the sequence, except that flags 0x80 and 0x2000
			// together give 135.
			int sequence = 13;

			if (specialTeams)
				sequence = 10;
			else if (((flags & 0x200) != 0))
				sequence = 9;
			else if (((flags & 0x1000) != 0))
				sequence = 111;
			else if (((flags & 0x2000) != 0))
				sequence = 112;
			else if (((flags & 0x80) != 0))
				sequence = 14;
			else if (((flags & 0x1) != 0))
				sequence = 11;

			if (((flags & 0x80) != 0) && ((flags & 0x2000) != 0))
				sequence = 135;

			unit.sprite.play(sequence);
			// 12416 is 0x80|0x1000|0x2000, giving mode 4, and 120 is the cover bits 8..64, giving
			// mode 2.
			int mode = 1;

			if ((playbook1.flags & 0x1) != 0)
				mode = 6;
			else if (((flags & 12416) != 0))
				mode = 4;
			else if (((flags & 16384) != 0))
				mode = 5;
			else if (((flags & 120) != 0))
				mode = 2;

			unit.mode = mode;
		}

		if ((playbook1.flags & 0x1) == 0)
		{
			int count = receiverCount;

			// sort receivers by x
			for (int i = 0; i != count; i++)
			{
				for (int j = i + 1; j != count; j++)
				{
					if (receiverQueue[j].position.x < receiverQueue[i].position.x)
					{
						Unit unit = receiverQueue[j];
						receiverQueue[j] = receiverQueue[i];
						receiverQueue[i] = unit;
					}
				}
			}

			int center;

			// The role-10 receiver anchors lineOfScrimmage[10].
			for (center = 0; center != receiverCount && receiverQueue[center].playSlot.role != 10; center++)
			{
			}

			lineOfScrimmage[10] = receiverQueue[center].position.x;
			int left = 9;

			// Each receiver to the left fills two entries: the midpoint to the entry just outward
			// from center, then its own x. For example, center x 0 and receiver x -400 give entry
			// 9 = -200 and entry 8 = -400.
			for (int i = center - 1; i >= 0; i--)
			{
				int x = receiverQueue[i].position.x;
				int next = lineOfScrimmage[left + 1];
				int mid = next - (next - x) / 2;
				lineOfScrimmage[left--] = mid;
				lineOfScrimmage[left--] = x;
			}

			// Entries left over step outward by 510 each.
			for (int i = left; i >= 0; i--)
				lineOfScrimmage[i] = lineOfScrimmage[i + 1] - 510;

			int right = 11;

			for (int i = center + 1; i != receiverCount; i++)
			{
				int x = receiverQueue[i].position.x;
				int previous = lineOfScrimmage[right - 1];
				int mid = previous + (x - previous) / 2;
				lineOfScrimmage[right++] = mid;
				lineOfScrimmage[right++] = x;
			}

			for (int i = right; i != lineOfScrimmage.length; i++)
				lineOfScrimmage[i] = lineOfScrimmage[i - 1] + 510;
		}

		// A non-special play with no unit in cover slot 0 gives result 2 and raises the defense's
		// camera offset.
		if (((playbook1.flags & 0x1) == 0) && (coveredPlayers[0] == -1))
		{
			result = 2;

			if (cameraOffsets[GameSettings.offenseSide ^ 0x1] >= 235)
				cameraOffsets[GameSettings.offenseSide ^ 0x1] = 255;
			else
				cameraOffsets[GameSettings.offenseSide ^ 0x1] += 20;
		}

		if (fieldDirection < 0)
			fieldDirection = -1;
		else
			fieldDirection = 1;

		// Reverses the line so index 0 stays on the side the offense faces.
		if (fieldDirection != 1)
		{
			int j = lineOfScrimmage.length - 1;

			for (int i = 0; i != j; i++, j--)
			{
				int tmp = lineOfScrimmage[j];
				lineOfScrimmage[j] = lineOfScrimmage[i];
				lineOfScrimmage[i] = tmp;
			}
		}

		for (int i = 0; i < 11; i++)
		{
			Unit unit;
			(unit = players[defenseBase + i]).playSlot = playbook2.items[i];
			unit.unitType = PlayCalculator.slots[unit.side][unit.playSlot.role];
			unit.abilityFlags = unit.playSlot.flags;
			int flags = unit.abilityFlags;
			int coverSlot = -2;

			// A defender takes cover slot k only when coveredPlayers[k], the unit he covers,
			// is filled.
			if ((flags & 8) != 0 && (coveredPlayers[0] != -1))
				coverSlot = 0;

			if ((flags & 16) != 0 && (coveredPlayers[1] != -1))
				coverSlot = 1;

			if ((flags & 32) != 0 && (coveredPlayers[2] != -1))
				coverSlot = 2;

			if ((flags & 64) != 0 && (coveredPlayers[3] != -1))
				coverSlot = 3;

			if (coverSlot != -2)
				coverDefenders[coverSlot] = defenseBase + i;

			// Defender offsets are mirrored by fieldDirection so they face the offense.
			int x = fieldZ + (64 * playbook2.items[i].x) * fieldDirection;

			// A cover defender lines up on his covered unit's x, pushed out to 892 from the ball
			// when closer. With ball x 0, a unit at 300 gives 892, one at -300 gives -892, and one
			// at 0 gives 892.
			if (coverSlot != -2)
			{
				x = players[coveredPlayers[coverSlot]].position.x;
				int ballX = RacerAi.position.x;

				if (x > ballX - 892 && x < ballX + 892)
				{
					if (x < ballX)
						x = ballX - 892;
					else
						x = ballX + 892;
				}
			}

			// With play flag 0x2 and a defense play passing hasReturner, the last defender lines up
			// at fieldZ, 5760 (12 × 480) back from fieldX.
			if (((playbook1.flags & 0x2) != 0) && i == 10 && hasReturner(playbook2) == true)
			{
				unit.position.x = fieldZ;
				unit.position.y = 0;
				int z;

				if ((z = fieldX - 12 * 480) < -11520)
					z = -11520;

				unit.position.z = z;
			}
			else
			{
				unit.position.x = x;
				unit.position.y = 0;
				int z;

				// Defenders go back from fieldX by 64 per step of the slot's y, no deeper than
				// -11520.
				if ((z = fieldX - 64 * playbook2.items[i].y) < -11520)
					z = -11520;

				unit.position.z = z;
			}

			unit.resetState(playbook2.items[i].scriptIndex);
			unit.setPassSlot(coverSlot);

			if ((flags & 1024) != 0)
				unit.behavior.reversing = true;

			if ((flags & 2048) != 0)
				unit.behavior.pressCoverage = true;

			int sequence = 12;

			if (specialTeams)
				sequence = 11;
			else if ((flags & 0x1) != 0)
				sequence = 10;

			unit.sprite.play(sequence);
			unit.mode = 6;
		}

		return result;
	}

	static void setBallCarrier(int index)
	{
		// The old carrier loses its hasBall flag before the index changes.
		if (ballCarrierIndex != -1)
			players[ballCarrierIndex].hasBall = false;

		ballCarrierIndex = index;

		if (ballCarrierIndex != -1)
		{
			Unit unit;
			(unit = players[ballCarrierIndex]).hasBall = true;
			hasBallCarrier = true;
			// The ball's position becomes the carrier's position object, so the ball moves with
			// that unit; with no carrier it goes back to RacerAi.origin.
			RacerAi.position = unit.position;
		}
		else
		{
			hasBallCarrier = false;
			RacerAi.position = RacerAi.origin;
		}
	}

	static void selectPlayer(int index)
	{
		setBallCarrier(index);
		// index / 11 is the team: 0..10 is team 0, 11..21 team 1.
		setPossession(index / 11);
		players[index].behavior.issueOrder(7, 0);

		// Only a team-0 carrier becomes the active player, and playMode drops to 0 when control
		// changes.
		if (index < 11 && index != -1)
		{
			if (index == activePlayerIndex)
				return;

			setActivePlayer(index);
			playMode = 0;
		}
	}

	static void setActivePlayer(int index)
	{
		if (activePlayerIndex == index)
			return;

		// The old unit releases its buttons before control moves.
		if (isValidPlayer() == true)
			getActivePlayer().releaseButtons();

		// A unit with ability flag 0x200 cannot take control; activePlayerIndex becomes -1
		// instead.
		if (GameMain.isValidIndex(index) == true && (((players[index].abilityFlags & 0x200) != 0)))
		{
			activePlayerIndex = -1;
			return;
		}

		activePlayerIndex = index;

		if (isValidPlayer() == true)
			getActivePlayer().takeUserControl();
	}

	static void setPossession(int team)
	{
		// The first possession set while firstPossession is -1 also fixes firstPossession.
		if (GameSettings.firstPossession == -1)
			GameSettings.firstPossession = team;

		GameSettings.offenseSide = team;
	}

	static void clampFieldX(int value)
	{
		// Clamps GameSettings.ballSpotX to -640..640.
		GameSettings.ballSpotX = value;

		if (value < -640)
			GameSettings.ballSpotX = -640;

		if (GameSettings.ballSpotX > 640)
			GameSettings.ballSpotX = 640;
	}

	static void setFieldPosX(int value)
	{
		// Clamps the scrimmage line to -9408..9408.
		GameSettings.scrimmageLine = value;

		if (value < -9408)
			GameSettings.scrimmageLine = -9408;

		if (value > 9408)
			GameSettings.scrimmageLine = 9408;
	}

	static void setFieldPosY(int value)
	{
		// Clamps the first-down line to -9600..9600.
		GameSettings.firstDownLine = value;

		if (value < -150 * 64)
			GameSettings.firstDownLine = -150 * 64;

		if (value > 150 * 64)
			GameSettings.firstDownLine = 150 * 64;

		// Only first-down line changes set linesVisible.
		linesVisible = true;
	}

	static void hideLines()
	{
		linesVisible = false;
	}

	/**
	 * Issues the order with parameter 0 to the offense first, then the defense.
	 */
	static final void issueOrderToAll(int order)
	{
		int start;
		int end = (start = GameSettings.offenseSide * 11) + 11;

		for (; start < end; start++)
			players[start].behavior.issueOrder(order, 0);

		int otherStart;
		int otherEnd = (otherStart = (GameSettings.offenseSide ^ 0x1) * 11) + 11;

		for (; otherStart < otherEnd; otherStart++)
			players[otherStart].behavior.issueOrder(order, 0);
	}

	static final void applyPendingPlay()
	{
		if (!isPlayActive)
			return;

		issueOrderToAll(2);
		// Clearing isPlayActive makes a second call do nothing until setupFormation sets it again.
		isPlayActive = false;
		int offenseBase = GameSettings.offenseSide * 11;
		int defenseBase = (GameSettings.offenseSide ^ 0x1) * 11;

		for (int i = 10; i >= 0; i--)
		{
			Unit unit;

			// Offense units with ability flag 0x80000 keep their mode. Other offense units with the
			// ball get 3 and the rest 1; the whole defense gets 6.
			if ((((unit = players[offenseBase + i]).abilityFlags & 0x80000) == 0))
			{
				unit.mode = 1;

				if (unit.hasBall)
					unit.mode = 3;
			}

			players[defenseBase + i].mode = 6;
		}
	}

	static void resetPlayClock()
	{
		// Resets the game clock to one quarter; for example, quarterMinutes 5 gives 300000, and 0
		// gives 180000.
		GameSettings.clockMs = (GameSettings.quarterMinutes != 0) ? ((GameSettings.quarterMinutes * 60) * 1000) : (180000);
		clockRunning = false;
	}

	static void resetCountdown()
	{
		// Stops the play clock at 15000 ms.
		playClock = 15000;
		playClockRunning = false;
	}

	static void startPlayClock()
	{
		if (PlayScreen2.timeoutCalled == true)
			return;

		if (playClockRunning)
			return;

		// clockBackup keeps the play clock from before it starts; minClock reports the smaller of
		// the two.
		clockBackup = playClock;
		// Adds the game clock's part-second; clockMs 59400 turns 15000 into 15400.
		playClock += GameSettings.clockMs % 1000;
		playClockRunning = true;
	}

	static void roundClock()
	{
		clockRunning = false;
		// Rounds the game clock up to a whole second and stops it. For example, 59400 becomes
		// 60000, while 60000 stays.
		GameSettings.clockMs = (GameSettings.clockMs += 999) / 1000;
		GameSettings.clockMs = GameSettings.clockMs * 1000;
	}

	static void refreshPlayerStates()
	{
		// Same rule as applyPendingPlay, but with no exception for ability flag 0x80000 and no
		// isPlayActive check.
		for (int i = 0; i < 30 - 8; i++)
			if (players[i].side == GameSettings.offenseSide)
			{
				if (players[i].hasBall)
					players[i].mode = 3;
				else
					players[i].mode = 1;
			}
			else
				players[i].mode = 6;
	}

	static void clearPlayerStates(int mode)
	{
		// Sets every unit that exists to mode 6.
		for (int i = 0; i < 30 - 8; i++)
			if (players[i] != null)
			{
				players[i].mode = 6;
			}
	}

	static void setupCameraState()
	{
		GameSettings.setFlag(1, true);
		GameSettings.setFlag(1024, false);
	}

	static void resetAllPlayers()
	{
		// Puts every unit in phase 0 and plays sprite sequence 8.
		for (int i = 0; i < 30 - 8; i++)
		{
			Unit unit;
			(unit = players[i]).setPhase(0);
			unit.sprite.play(8);
		}
	}

	static void chooseNextReceiver()
	{
		int target = -1;

		if (playPhase == 3)
		{
			target = activePlayerIndex;

			// Cycles forward through team 0, wrapping at 11, to the next unit that isSteerable.
			// Starting from -1, the search begins at 0.
			do
			{
				target = (target + 1) % 11;
			}
			while (!players[target].isSteerable());
		}
		else
		{
			// Measures from the pass target when RacerAi.mode is 2 and it has one, otherwise from
			// the ball.
			int ballX;
			int ballZ;
			int carrier;

			if ((RacerAi.mode == 2) && ((carrier = RacerAi.targetIndex) != -1))
			{
				ballX = players[carrier].position.x;
				ballZ = players[carrier].position.z;
			}
			else
			{
				ballX = RacerAi.position.x;
				ballZ = RacerAi.position.z;
			}

			int best = 0;

			for (short i = 0; i < 11; i++)
			{
				int distance;

				if ((players[i].idle == true) && (i != activePlayerIndex))
				{
					// The first idle candidate is taken unconditionally; after that, ties go to
					// the later index because the test is <=.
					if (((distance = GameMain.distanceSquared(ballX, ballZ, players[i].position.x, players[i].position.z)) <= best) || (target == -1))
					{
						best = distance;
						target = i;
					}
				}
			}
		}

		if (target == -1)
			return;

		// A chosen unit in mode 1 is switched to mode 6 before it takes control.
		if (players[target].mode == 1)
			players[target].mode = 6;

		setActivePlayer(target);
		PlayScreen.showNameTag(target);
	}

	static void tickPlayClock()
	{
		// Counts ticks in the current phase and applies a queued pendingPhase, restarting the
		// count at 0.
		phaseTicks++;

		if (pendingPhase != 0)
		{
			playPhase = pendingPhase;
			pendingPhase = 0;
			phaseTicks = 0;
		}
	}

	static final boolean isValidPlayer()
	{
		if ((activePlayerIndex < 22) && (activePlayerIndex >= 0))
			return true;

		return false;
	}

	static final boolean hasActivePlayer()
	{
		if (GameMain.isValidIndex(selectedPlayerIndex) == true)
			return true;

		return isValidPlayer();
	}

	static final Unit getActivePlayer()
	{
		// With no valid active player this returns unit 0, so callers that care must check
		// isValidPlayer.
		if (isValidPlayer())
			return players[activePlayerIndex];

		return players[0];
	}

	static final Unit getSelectedPlayer()
	{
		if (GameMain.isValidIndex(selectedPlayerIndex) == true)
			return players[selectedPlayerIndex];

		return getActivePlayer();
	}

	static final Unit getBallCarrier()
	{
		// With no carrier this returns unit 0, so callers must check hasBallCarrier first.
		if (hasBallCarrier == true)
			return players[ballCarrierIndex];

		return players[0];
	}

	static final Unit getTargetPlayer()
	{
		return RacerAi.getTargetPlayer();
	}

	static final int getCurrentPlayerIndex()
	{
		// The selected index wins over the active one when it is valid.
		if (GameMain.isValidIndex(selectedPlayerIndex) == true)
			return selectedPlayerIndex;

		return activePlayerIndex;
	}

	private static boolean sameSign(int a, int b)
	{
		// Zero counts as positive.
		if ((a ^ b) >= 0)
			return true;

		return false;
	}

	// Intersects segment (x1,y1)-(x2,y2) with (x3,y3)-(x4,y4); the rounded crossing point goes to out.
	final static boolean intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, Point out)
	{
		int dx1 = x2 - x1;
		int dx2 = x3 - x4;
		int xMin;
		int xMax;

		if (dx1 < 0)
		{
			xMin = x2;
			xMax = x1;
		}
		else
		{
			xMin = x1;
			xMax = x2;
		}

		// Cheap bounding-box rejection on x, then on y, before any products are formed.
		if (dx2 > 0)
		{
			if (xMax < x4 || x3 < xMin)
				return false;
		}
		else if (xMax < x3 || x4 < xMin)
			return false;

		int dy1 = y2 - y1;
		int dy2 = y3 - y4;
		int yMin;
		int yMax;

		if (dy1 < 0)
		{
			yMin = y2;
			yMax = y1;
		}
		else
		{
			yMin = y1;
			yMax = y2;
		}

		if (dy2 > 0)
		{
			if (yMax < y4 || y3 < yMin)
				return false;
		}
		else if (yMax < y3 || y4 < yMin)
			return false;

		int dx4 = x1 - x3;
		int dy4 = y1 - y3;
		// denom/num is the crossing's fraction along the first segment and vx1/num its fraction
		// along the second; each must lie between 0 and num, with num's sign.
		int denom = dy2 * dx4 - dx2 * dy4;
		int num;

		if ((num = dy1 * dx2 - dx1 * dy2) > 0)
		{
			if (denom < 0 || denom > num)
				return false;
		}
		else if (denom > 0 || denom < num)
			return false;

		int vx1 = dx1 * dy4 - dy1 * dx4;

		if (num > 0)
		{
			if (vx1 < 0 || vx1 > num)
				return false;
		}
		else if (vx1 > 0 || vx1 < num)
			return false;

		// num 0 means the segments are parallel, so there is no single crossing point.
		if (num == 0)
			return false;
		else
		{
			int sn = denom * dx1;
			// Adds half of num with the quotient's sign so the division rounds to nearest. For
			// example, x1 0, dx1 10, denom 1 and num 3 give (10 + 1) / 3 = 3.
			int round = sameSign(sn, num) ? num / 2 : -num / 2;
			out.x = x1 + (sn + round) / num;
			sn = denom * dy1;
			round = sameSign(sn, num) ? num / 2 : -num / 2;
			out.y = y1 + (sn + round) / num;
			return true;
		}
	}

	static final int rollTackle(Unit actor, Unit target)
	{
		// Returns 0 when the target is not AI-controlled, when the actor is engaged with some
		// other unit, or when the actor is not moving.
		if (!target.aiControlled)
			return 0;

		if (actor.active == true && actor.partnerIndex != target.index)
			return 0;

		if (actor.velocity.x == 0 && actor.velocity.z == 0)
			return 0;

		// Sprite flags 0x300 with the target's direction within 1 of the actor's give 2 outright.
		if ((actor.sprite.flags & 0x300) != 0 && target.directionDelta(players[actor.index]) <= 1)
			return 2;

		if (target.isLocked() && (actor.sprite.flags & 0x10) != 0)
			return 2;

		// With sprite flag 0x20 the result is a coin flip between 2 and 1.
		if ((actor.sprite.flags & 0x20) != 0)
			if (PlayState.randomByte() < 128)
				return 2;
			else
				return 1;

		int possessionFactor = 64 * target.ratingFactor(1, false);
		int speedFactor      = Unit.sizes[actor.unitType.tackling];
		// Multiplies the two factors and divides by 65536, so the chance can be compared with a
		// 0..255 byte roll.
		int chance           = (possessionFactor * speedFactor) >> 16;

		if ((actor.sprite.flags & 0x20) != 0)
		{
			int size = Unit.sizes[actor.unitType.strength];
			chance = (chance * 9) / 10;
			chance = (chance * size) >> 8;
		}

		if ((actor.sprite.flags & 0x40) != 0)
		{
			int size = Unit.sizes[actor.unitType.strength];
			chance = (chance * 9) / 10;
			chance = (chance * size) >> 8;
		}

		if ((actor.sprite.flags & 0x10) != 0)
		{
			chance <<= 1;
		}

		if (playPhase == 4)
		{
			int fatigue = 0;

			if (target.active == true)
				fatigue = (target.runTicks * 77) >> 9;

			if (fatigue > 4)
				fatigue = 4;

			chance = (chance * yardScaleTable[fatigue]) >> 8;
		}

		// A roll under the chance returns 0; otherwise a second chance built from the actor's
		// weight decides whether the result is 2.
		if (randomByte() < chance)
			return 0;

		chance = (8 * Unit.weights[actor.unitType.tackling] * target.ratingFactor(1, true)) >> 16;

		if (randomByte() < chance)
			return 2;

		// A locked target ends in a coin flip between 2 and 0; otherwise the result is 1.
		if (target.isLocked())
		{
			if (randomBool())
				return 2;
			else
				return 0;
		}

		return 1;
	}

	public static final void loadPlayData()
	{
		// Each tryLoadStep gate runs one load stage; a failing stage prints a message and calls
		// failLoadStep.
		if (GameMain.tryLoadStep() == true)
		{
			try
			{
				playerIndexList = new int[36 + 2];
				playerCount = playerCountCap = 36;

				for (int i = 0; i < 36; i++)
				{
					playerIndexList[i] = i;
					playerIndexGrid[i/10][i%10] = i;
				}

				routeIndices = new int[playerCountCap << 1];

				// Even entries hold i/2 (0, 1, 2, …) and odd entries stay 0; the array has 72
				// entries.
				for (int i = 0; i < routeIndices.length; i += 2)
					routeIndices[i] = i >> 1;

				GameEngine.yieldFrame();
			}
			catch (Exception e)
			{
				System.err.println("Loading error: nflGlobals.java Line: 2456");
				GameMain.failLoadStep();
			}
		}

		// Runs after the gated stage, whether or not that stage ran this call. It fills entries 36
		// and 37, which kickerSlots then names.
		loadDataChunk(15, playerIndexList, 36, 2);
		kickerSlots[0][0]=36;
		kickerSlots[0][1]=36+1;
	}

	public static final void loadFormationData()
	{
		if (GameMain.tryLoadStep() == true)
		{
			try
			{
				playerIndexList = new int[28];
				formationSize = 24;
				formationIndices = new int[24];

				for (int i = 0; i < 24; i++)
				{
					playerIndexList[i] = i;
					formationGrid[i/6][i%6] = i;
					formationIndices[i] = i;
				}

				GameEngine.yieldFrame();
			}
			catch (Exception e)
			{
				System.err.println("Loading error: nflGlobals.java Line: 2535");
				GameMain.failLoadStep();
			}
		}

		// Fills entries 24..27 of the list, which quarterbackSlots then names.
		loadDataChunk(16, playerIndexList, 24, 4);
		quarterbackSlots[0][0]=24;
		quarterbackSlots[0][1]=24+1;
		quarterbackSlots[0][2]=24+2;
		quarterbackSlots[0][3]=24+3;
	}

	// Reads the play definitions from resource fileId, then the matching yard tables (13 or 14).
	private final static void loadDataChunk(int fileId, int[] indices, int offset, int extra)
	{
		boolean isOffense = (fileId == 15) ? true : false;

		try
		{
			if (GameMain.tryLoadStep() == true)
			{
				try
				{
					int count = 0;
					dataStream = ResourceLoader.openStream(fileId);
					byte entryCount = dataStream.readByte();

					// The extra trailing entries get the last play numbers; for example,
					// entryCount 50 and extra 2 give 48 and 49.
					for (int i = 0; i < extra; i++)
						indices[offset + i] = entryCount - (extra - i);

					// The play array has offset + extra slots.
					count = offset + extra;
					dataStream.skipBytes(2);
					EntityDef[] plays;

					if (isOffense == true)
						plays = offensePlays = new EntityDef[count];
					else
						plays = defensePlays = new EntityDef[count];

					bitReader.setLength(0);
					PlayerSlot[] slots = new PlayerSlot[11];
					int playIndex = 0;

					for (int i = 0; i < entryCount; i++)
					{
						byte nameLength = dataStream.readByte();
						ResourceLoader.readStrings(dataStream, bitReader, nameLength, false);
						int packed;
						int formation = (packed = dataStream.readUnsignedByte()) >> 4;
						int variant = packed & 0xF;

						for (int j = 0; j < 11; j++)
						{
							byte x = dataStream.readByte();
							byte y = dataStream.readByte();
							byte role = dataStream.readByte();
							byte phase = dataStream.readByte();
							int flagByte;
							int flags;

							// a 0xC0 high nibble marks a short 6-bit flag value, otherwise 4 bytes follow
							if (((flagByte = dataStream.readUnsignedByte()) & 0xF0) == 192)
								flags = flagByte & 0x3F;
							else
								flags = (flagByte << 24) | (dataStream.readUnsignedByte() << 16) | (dataStream.readUnsignedByte() << 8) | dataStream.readUnsignedByte();

							slots[j] = new PlayerSlot(x, y, role, phase, flags);
						}

						byte modifier = dataStream.readByte();
						int playFlags = dataStream.readUnsignedByte();
						int yardage = dataStream.readUnsignedByte();
						// Each play keeps its position i in the file.
						plays[playIndex] = new EntityDef(bitReader, formation, variant, slots, modifier, playFlags, yardage, i);
						playIndex++;
					}

					dataStream.close();
					GameEngine.yieldFrame();
				}
				catch (Exception e)
				{
					System.err.println("Loading error: nflGlobals.java Line: 2731");
					GameMain.failLoadStep();
				}
			}

			if (GameMain.tryLoadStep() == true)
			{
				try
				{
					int tableId;

					if (isOffense == true)
						tableId = 13;
					else
						tableId = 14;

					int length = ResourceLoader.getDataLength(tableId);
					dataStream = ResourceLoader.openStream(tableId);
					// The header gives its own size and the table count; word offsets of the
					// tables follow it.
					int headerSize = dataStream.readUnsignedShort();
					int tableCount = dataStream.readUnsignedShort();
					int[][] tables;

					if (isOffense == true)
						tables = yardTableB = new int[tableCount][];
					else
						tables = yardTableC = new int[tableCount][];

					if (yardTableA == null)
						yardTableA = new int[5][];

					int position = 0;
					dataStream.reset();
					dataStream.skipBytes(headerSize);
					// Each table is read by resetting to this mark after the header and skipping
					// forward from there.
					dataStream.mark(length);

					for (int t = 0; t < tableCount; t++)
					{
						dataStream.reset();
						dataStream.skipBytes(position);
						int start = dataStream.readUnsignedShort();
						int size;

						// A table's size is the gap to the next table's start, in shorts; the last
						// table runs to the end of the data. For example, start 10 is byte 20,
						// skipped as 20 - headerSize past the mark.
						if (t == tableCount - 1)
							size = (length - (start << 1)) / 2;
						else
							size = dataStream.readUnsignedShort() - start;

						int byteOffset = start << 1;

						// Tables 0..4 go only to yardTableA and only from the offense file, so
						// slots 0..4 of yardTableB and yardTableC stay null.
						if (t < 5)
						{
							if (isOffense == true)
								yardTableA[t] = new int[size];
						}
						else
							tables[t] = new int[size];

						dataStream.reset();
						dataStream.skipBytes(byteOffset - headerSize);

						for (int k = 0; k < size; k++)
							if (t < 5)
							{
								if (isOffense == true)
									yardTableA[t][k] = dataStream.readShort();
							}
							else
							{
								short value = 0;

								// A failed read leaves 0 in that entry and the loop goes on.
								try
								{
									value = dataStream.readShort();
								}
								catch (Exception ignored)
								{
								}

								tables[t][k] = value;
							}

						position += 2;
					}

					dataStream.close();
					GameEngine.yieldFrame();
				}
				catch (Exception e)
				{
					System.err.println("Loading error: nflGlobals.java Line: 2896");
					GameMain.failLoadStep();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	static final boolean isOnsideKick()
	{
		// A kickoff play whose name starts with 'O'.
		if ((GameSettings.playType == 1) && (getCurrentPlaybook().name.charAt(0) == 'O'))
			return true;

		return false;
	}

	static final int findNearestDistance(int team, int x, int y)
	{
		// Searches the units of team^1, the other team, and returns the smallest squared distance
		// to (x, y).
		tempPoint.x = x;
		tempPoint.y = y;
		int start;
		int end = (start = (team ^ 0x1) * 11) + 11;
		int nearest = 268435455;

		for (; start < end; start++)
		{
			int distance = players[start].distanceSqToPoint(tempPoint);

			if (nearest > distance)
				nearest = distance;
		}

		return nearest;
	}

	static final void assignDefender(Unit unit)
	{
		int slot;

		// passTargets and coveredPlayers are filled independently, each at its first free index. With
		// all four taken, the unit is not recorded but still gets mode 2.
		for (slot = 0; slot != 4; slot++)
			if (passTargets[slot] == -1)
			{
				passTargets[slot] = unit.index;
				playersAssigned++;
				// Shows the stats board for the new target's slot.
				PlayScreen.playerStatsBoard[slot].setVisible(true);
				break;
			}

		for (slot = 0; slot != 4; slot++)
			if (coveredPlayers[slot] == -1)
			{
				coveredPlayers[slot] = unit.index;
				unit.setPassSlot(slot);
				break;
			}

		unit.mode = 2;
	}

	static final int getPlayerSpeed(int side)
	{
		// The speed is 40 plus the blocking value of the side's slot 31.
		return 40 + PlayCalculator.slots[side][31].blocking;
	}

	static final void resetPlayStats()
	{
		// The unit indices start at -1 (no unit); snapJ, the counter, the spots and playType at 0.
		passTargetIndex = deflectorIndex = catcherIndex = fumblerIndex = kickerIndex = punterIndex = recovererIndex = tacklerIndex = returnerIndex = -1;
		possessionChanges = snapJ = fumbleZ = recoveryZ = returnStartZ = playType = 0;
		markerZ = GameSettings.scrimmageLine;
		receiverIndex = -1;
		pressureMode = 0;
	}

	/**
	 * The last two minutes of the fourth quarter or of overtime.
	 */
	static final boolean isLateGame()
	{
		return GameSettings.quarter >= 3 && GameSettings.clockMs <= 120000;
	}

	static void clearStatus()
	{
		statusCode = 0;
		// Also rounds the current statusY.
		normalizeIntermediate();
	}

	static void setStatus(int code, int x, int y)
	{
		statusCode = code;
		statusX = x;
		statusY = y;
		normalizeIntermediate();
	}

	// rounds statusY to the nearest multiple of 192 inside the field
	private static void normalizeIntermediate()
	{
		int value;

		if ((value = statusY) > 0 && value < 9408)
			value += 32 * 3;

		if (value < 0 && value > -9408)
			value -= 32 * 3;

		statusY = (value / (32 * 6)) * (32 * 6);
	}

	static final void snapshotState()
	{
		// True while the ball carrier is in mode 4 and statusY lies beyond scrimmageLine, unless
		// statusCode is 1, 5 or 6.
		isPassInFlight = hasBallCarrier && getBallCarrier().mode == 4 && statusY > GameSettings.scrimmageLine && statusCode != 6 && statusCode != 5 && statusCode != 1;

		// A gain is measured only for playType 3 with no change of possession and no kick, unless
		// statusCode is 6; the spot is clamped to ±9600.
		if (possessionChanges == 0 && kickerIndex == -1 && playType == 3 && statusCode != 6)
		{
			int value;

			if ((value = statusY) < -150 * 64)
				value = -150 * 64;
			else if (value > 150 * 64)
				value = 150 * 64;

			// This is the gain from scrimmageLine to the clamped status point. For example, scrimmageLine 1000
			// and statusY 2000 give -1000.
			snapDelta = GameSettings.scrimmageLine - value;
		}
		else
			snapDelta = 0;

		snapPlayType     = playType;
		snapFieldX   = GameSettings.scrimmageLine;
		snapFieldY   = GameSettings.firstDownLine;
		snapFieldZ   = GameSettings.ballSpotX;
		savedSnapSide = snapSide;
		snapPossession   = GameSettings.offenseSide;
		snapDown    = GameSettings.down;
		snapBuffer[0] = snapBuffer[1] = 0;
	}

	static final void restoreSnapshot()
	{
		addToCounter(0, snapBuffer[0]);
		addToCounter(1, snapBuffer[1]);
		GameSettings.down  = snapDown;
		// Possession is restored before snapSide. setFieldPosY shows the lines, and
		// statusCode 4 hides them below.
		// Yards go to the team that ran the play, before a change of possession below.
		int offense = GameSettings.offenseSide;
		setPossession(snapPossession);
		snapSide    = savedSnapSide;
		clampFieldX(snapFieldZ);
		setFieldPosY(snapFieldY);
		setFieldPosX(snapFieldX);
		GameSettings.playType = snapPlayType;

		// True when the gain reaches the current play's level; it decides whether the catcher's
		// gain counts toward his total.
		boolean reachedYards = snapDelta >= currentPlay.level ? true : false;

		// A catch by the pass target credits passing yards; a thrown pass with no catch credits
		// nothing; a pass still in flight credits passing yards; a change of possession credits
		// nothing; a play with no kicker or punter credits rushing yards.
		if ((passTargetIndex != -1) && (catcherIndex == passTargetIndex) && statusCode != 6)
		{
			if (reachedYards)
				players[catcherIndex].gainTotal += players[catcherIndex].gain;

			GameSettings.passingYards[offense] += snapDelta;
		}
		else if ((catcherIndex == -1) && (passTargetIndex != -1));
		else if (isPassInFlight)
		{
			GameSettings.passingYards[offense] += snapDelta;
		}
		else if (possessionChanges != 0)
		{
			if ((passTargetIndex != -1) && (catcherIndex != passTargetIndex) && (catcherIndex != -1))
			{
			}
		}
		else if ((kickerIndex == -1) && (punterIndex == -1))
		{
			GameSettings.rushingYards[offense] += snapDelta;
		}

		if (statusCode == 4)
			linesVisible = false;

		if (playClockStarted == false)
			playClockStarted = true;
	}

	static final boolean nextDown()
	{
		// Counts snapDown up to 3; at 3 it returns true and stops counting.
		if (snapDown == 3)
			return true;

		snapDown++;
		return false;
	}

	static final void clampMarker()
	{
		if ((snapFieldY = snapFieldX - 480 * 4) < -150 * 64)
			snapFieldY = -150 * 64;
	}

	static final void setMarker(int value)
	{
		// At or beyond -9600 the value is replaced by half the distance from snapFieldX to -9600,
		// plus 64.
		if (value <= -150 * 64)
			value = (-150 * 64 - snapFieldX) / 2 + 16 * 4;

		snapFieldX = value;
	}

	static final EntityDef getCurrentPlaybook()
	{
		// Possession 1 gets userPlay; 0 and -1 get opponentPlay.
		if (GameSettings.offenseSide != 1)
			return PlayScreen2.opponentPlay;

		return PlayScreen2.userPlay;
	}

	static final boolean isCarrierReady()
	{
		Unit unit;

		// The quarterback must have the ball, or RacerAi.mode must be 4, before the midline check
		// counts.
		if (!((unit = players[snapSide * 11]).hasBall) && RacerAi.mode != 4)
			return false;

		return unit.isNearMidline();
	}

	static final Unit getQuarterback()
	{
		return players[snapSide * 11];
	}

	static final boolean hasReturner(EntityDef play)
	{
		// name needs at least six characters when it starts with "PU".
		if (play.name.charAt(0) == 'P' && play.name.charAt(1) == 'U' && play.name.charAt(5) != 'B')
			return true;

		return false;
	}

	static final void setTimerLimit(int limit)
	{
		// Also turns on the limit that resetTimerLimit and exitPlayMode turn off.
		isTimerLimited = true;
		timerLimit = limit;
	}

	static final void resetTimerLimit()
	{
		isTimerLimited = false;
		timerLimit = 100;
	}

	static final void enterPlayMode()
	{
		// Mode 1 lets only units in mode 4 be selected while a receiver is picked.
		playMode = 1;
		HudDisplay.setSoftKey(13, 4);
		pickingReceiver = true;
		PlayState.setTimerLimit(25);
		isCameraLocked = true;
		// A throwing rating of 7 gives 4000, and each step lower takes off 500, so 5 gives 3000.
		delayTicks = 4000 - (7 - getQuarterback().unitType.throwing) * 500;
	}

	static final void exitPlayMode()
	{
		// Undoes enterPlayMode's button, picking flag, delay, timer limit and camera lock;
		// playMode is left as it is.
		HudDisplay.clearButton(13);
		pickingReceiver = false;
		delayTicks = 0;
		isTimerLimited = false;
		isCameraLocked = false;
	}

	static final void setPickingDefender(boolean enable)
	{
		int found = 0;
		pickingDefender = enable;
		defenderConfirmed = false;
		isCameraLocked = enable;
		isTimerLimited =  enable;
		selectedRank = -1;

		// Ranks team-0 units, gives control to the best one and opens its move menu.
		if (enable)
		{
			setTimerLimit(25);
			delayTicks = 1000;
			int[] distances = new int[11];

			for (int i = 0; i < 11; i++)
			{
				playerRanks[i] = -1;
				distances[i] = 268435455;
			}

			int bestDistance = 2147483647;
			int bestIndex = 0;

			// rank the closest players, keeping the sorted distances alongside
			for (int i = 0; i < 11; i++)
			{
				Unit unit = players[i];
				int distance = computeDistanceScore(unit);

				if (distance < bestDistance)
				{
					bestDistance = distance;
					bestIndex = i;
				}

				// Only scores below 14745600, the value computeDistanceScore gives for unavailable
				// units, are ranked; insertion keeps the list in ascending order.
				if (distance < 14745600)
				{
					for (int rank = 0; rank < 11; rank++)
					{
						if (distance < distances[rank])
						{
							for (int j = 10; j > rank; j--)
							{
								playerRanks[j] = playerRanks[j - 1];
								distances[j] = distances[j - 1];
							}

							playerRanks[rank] = i;
							distances[rank] = distance;
							found++;
							break;
						}
					}
				}
			}

			// When no unit ranks, the lowest score overall is used, so at least one unit is
			// picked.
			if (found == 0)
			{
				playerRanks[0] = bestIndex;
				distances[0] = bestDistance;
				found = 1;
			}

			if (found > 0)
			{
				selectedRank = 0;
				PlayState.setActivePlayer(PlayState.playerRanks[selectedRank]);
				PlayScreen.closeMenu();
				PlayState.getActivePlayer().openMoveMenu();
			}
		}

		// Turning picking off, or finding nobody, clears the delay and closes the menu.
		if (!enable || found == 0)
		{
			if (found == 0)
			{
				pickingDefender = false;
				isCameraLocked = false;
				isTimerLimited = false;
			}

			delayTicks = 0;
			PlayScreen.closeMenu();
		}
	}

	static final void setDelay()
	{
		// Marks the pick as confirmed and sets both the confirm delay and the shared delay to
		// 1500.
		defenderConfirmed = true;
		confirmDelay = 1500;
		delayTicks = 1500;
	}

	static final int computeDistanceScore(Unit unit)
	{
		// The 14745600 score, 3840 squared, marks a unit as unavailable: RacerAi.mode 128, a
		// downed unit or an active cooldown.
		if ((RacerAi.mode == 128) || unit.isDown() || (unit.actionCooldown > 0))
			return 14745600;

		int score;

		if (hasBallCarrierIndex() == true)
		{
			score = unit.distanceSqTo(PlayState.getBallCarrier().index);

			// Units with larger z than the carrier score four times their distance (twice for the
			// pass target below), so they rank later.
			if (unit.position.z > PlayState.getBallCarrier().position.z)
				score <<= 2;
		}
		else if (RacerAi.mode == 2)
		{
			score = unit.distanceSqTo(RacerAi.getTargetPlayer().index);

			if (unit.position.z > RacerAi.getTargetPlayer().position.z)
				score <<= 1;
		}
		else
			score = unit.distanceSqToBall();

		return score;
	}

	static
	{
		// Sets the starting values and allocates the random source, the name buffer and the
		// scratch point that the methods above use.
		random = new Random();
		offensePlays = null;
		defensePlays = null;
		yardTableA = null;
		yardTableB = null;
		yardTableC = null;
		formationIndices = null;
		currentPlay = null;
		players = null;
		receiverQueue = new Unit[10];
		playClockStarted = false;
		fieldDirection = 0;
		pickingDefender = false;
		defenderConfirmed = false;
		playMode = 0;
		playerIndexList = null;
		bitReader = new TextBuffer(20);
		dataStream = null;
		tempPoint = new Point();
	}
}
