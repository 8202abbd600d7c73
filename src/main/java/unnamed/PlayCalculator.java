package unnamed;

import java.io.DataInputStream;

final class PlayCalculator {
	/**
	 * Maps each of the 35 slots to an index into positionCodes. The values run from 0 to 19, one
	 * per code.
	 */
	static final int[] positionGroups = {0, 0, 1, 2, 3, 3, 3, 3, 4, 4, 5, 6, 6, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 11, 12, 13, 13, 13, 13, 14, 15, 16, 17, 18, 19};

	static final TextBuffer[] positionCodes = {
		new TextBuffer("QB"), new TextBuffer("HB"), new TextBuffer("FB"), new TextBuffer("WR"), new TextBuffer("TE"), new TextBuffer("CE"), new TextBuffer("OG"), new TextBuffer("OT"), new TextBuffer("DT"), new TextBuffer("DE"),
		new TextBuffer("MLB"), new TextBuffer("SB"), new TextBuffer("WB"), new TextBuffer("CB"), new TextBuffer("SS"), new TextBuffer("FS"), new TextBuffer("PK"), new TextBuffer("PT"), new TextBuffer("PR"), new TextBuffer("KR")
	};

	static TeamStats[] teams;

	private static byte[] matchHome = new byte[284];

	private static byte[] matchAway = new byte[284];

	private static byte[] matchHomeScore = new byte[284];

	private static byte[] matchAwayScore = new byte[284];

	// bits 0-2: playoff round, bit 3: playoff match, bit 4: focus flag
	private static byte[] matchFlags = new byte[284];

	private static int matchCount = 0;

	private static int matchStart = 0;

	/**
	 * Indexed by GameSettings.seasonMode.
	 */
	static final byte[] seasonLengths = {1, 7, 16};

	static final byte[] playoffRounds = {2, 4};

	/**
	 * Indexed by GameSettings.gameLength.
	 */
	static final byte[] quarterLengths = {3, 5, 7};

	private static byte[] pairTable;

	protected static PlayEntry[][] slots = new PlayEntry[2][35];

	private static byte[] loadedTeams = new byte[2];

	private static int teamCount;

	private static TextBuffer messageBuilder = new TextBuffer(64);

	static int focusIndex = -1;

	static boolean focusLocked = false;

	/**
	 * Values of the set-up rows (GameMain state 13): season length (seasonMode: 1, 7 or 16
	 * games), playoff format (playoffFormat: 2 or 4 rounds, taken from the length) and game length
	 * (gameLength: minutes per quarter from quarterLengths).
	 */
	static final TextBuffer[] modeNames = {new TextBuffer("Exhibition"), new TextBuffer("7 Games"), new TextBuffer("16 Games")};

	static final TextBuffer[] playoffNames = {new TextBuffer("2 Rounds"), new TextBuffer("4 Rounds")};

	static final TextBuffer[] lengthNames = {new TextBuffer("3 Min"), new TextBuffer("5 Min"), new TextBuffer("7 Min")};


	static final void loadGameData() {
		int playerSquadCount;
		DataInputStream playerStream;
		if(GameMain.tryLoadStep()) {
			try {
				playerStream = ResourceLoader.openStream(59);
				playerStream.readShort();
				teamCount = playerStream.readShort();
				playerSquadCount = playerStream.readShort();
				teams = new TeamStats[teamCount];

				for(int idx = 0; idx < teamCount; ++idx) {
					teams[idx] = new TeamStats(playerStream);
				}

				ResourceLoader.readStrings(playerStream, ResourceLoader.stringPool, (short)playerSquadCount, false);

				for(playerSquadCount = 0; playerSquadCount < teamCount; ++playerSquadCount) {
					TeamStats team = teams[playerSquadCount];
					// Short names are always exactly three characters from the pool.
					team.shortName = ResourceLoader.stringPool.slice(team.shortOffset, team.shortOffset + 3).copy();
					team.name = ResourceLoader.stringPool.slice(team.fullOffset, team.fullOffset + team.fullLength).copy();
				}

				playerStream.close();
				GameEngine.yieldFrame();
			} catch (Exception e) {
				System.err.println("Loading error: MetaGameData.java Line: 415");
				GameMain.failLoadStep();
			}
		}

		if(GameMain.tryLoadStep()) {
			try {
				for(int idx = 0; idx < teamCount; ++idx) {
					teams[idx].games = teams[idx].wins = teams[idx].losses = 0;
				}

				playerStream = ResourceLoader.openStream(60);
				playerStream.readShort();
				playerSquadCount = playerStream.readShort();
				playerStream.skipBytes(2);
				// Two bytes per row: the home id, then the away id.
				pairTable = new byte[playerSquadCount << 1];
				playerStream.readFully(pairTable, 0, playerSquadCount << 1);
				playerStream.close();
				GameEngine.yieldFrame();
			} catch (Exception e) {
				System.err.println("Loading error: MetaGameData.java Line: 437");
				GameMain.failLoadStep();
			}
		}

		if(GameMain.tryLoadStep()) {
			try {
				for(int side = 0; side < 2; ++side) {
					loadedTeams[side] = -1;

					for(int idx = 0; idx < 35; ++idx) {
						slots[side][idx] = new PlayEntry();
					}
				}

				GameSettings.setPair(10, 26);
				GameEngine.yieldFrame();
			} catch (Exception e) {
				System.err.println("Loading error: MetaGameData.java Line: 448");
				GameMain.failLoadStep();
			}
		}
	}

	static final void loadPlayerSlots() {
		try {
			DataInputStream inputStream = ResourceLoader.openStream(20);
			int numSlots = inputStream.readUnsignedByte();
			PlayEntry templateSlot = new PlayEntry();

			int idx;
			int repeat;
			// Each record gives a repeat count and eight attributes, copied into consecutive
			// entries on both sides. The repeat counts must total at most 35.
			for(idx = 0, repeat = 0; repeat < numSlots; ++repeat) {
				int letterCount = inputStream.readUnsignedByte();
				templateSlot.speed = (byte)inputStream.readUnsignedByte();
				templateSlot.strength = (byte)inputStream.readUnsignedByte();
				templateSlot.agility = (byte)inputStream.readUnsignedByte();
				templateSlot.awareness = (byte)inputStream.readUnsignedByte();
				templateSlot.catching = (byte)inputStream.readUnsignedByte();
				templateSlot.throwing = (byte)inputStream.readUnsignedByte();
				templateSlot.tackling = (byte)inputStream.readUnsignedByte();
				templateSlot.blocking = (byte)inputStream.readUnsignedByte();

				for(int letteridx = 0; letteridx < letterCount; ++letteridx) {
					slots[0][idx].set((byte)idx, templateSlot.speed, templateSlot.strength, templateSlot.agility, templateSlot.awareness, templateSlot.catching, templateSlot.throwing, templateSlot.tackling, templateSlot.blocking);
					slots[1][idx].set((byte)idx, templateSlot.speed, templateSlot.strength, templateSlot.agility, templateSlot.awareness, templateSlot.catching, templateSlot.throwing, templateSlot.tackling, templateSlot.blocking);
					++idx;
				}
			}

			inputStream.close();
			messageBuilder.setLength(0);

			for(idx = 0; idx < 2; ++idx) {
				inputStream = ResourceLoader.openStream(21);
				repeat = idx == 0?GameSettings.homeTeam:GameSettings.awayTeam;
				// Skips to this slot's two-byte entry in the offset table. The entry is an
				// absolute offset.
				inputStream.skipBytes(repeat << 1);
				// After the skip and the short read, 2 * repeat + 2 bytes have been consumed.
				// Example: with repeat 3 and an offset of 100, 8 bytes are read and 92 more are
				// skipped.
				inputStream.skipBytes(inputStream.readUnsignedShort() - (repeat << 1) - 2);

				for(repeat = 0; repeat < 35; ++repeat) {
					PlayEntry slot = slots[idx][repeat];
					slot.letter = (char)inputStream.readByte();
					byte letterCount = inputStream.readByte();
					ResourceLoader.readStrings(inputStream, messageBuilder, letterCount, false);
					slot.text = messageBuilder.copy();
					// Capacity is the text plus the three characters of the letter, the dot and
					// the space.
					slot.display = new TextBuffer(slot.text.length() + 3);
					slot.display.append(new StringBuffer().append(slot.letter).append(". ").toString());
					slot.display.append(slot.text);
				}

				inputStream.close();
			}
		} catch (Exception e) {
		}

	}

	static final void finishMatch() {
		if(!GameSettings.hasFlag(256) && isSeason()) {
			if(!GameSettings.hasFlag(32)) {
				if(isFullSeason()) {
					simulateWeek();
				} else {
					// Marks where this round's matches begin, so playsThisRound only checks teams
					// against the current round.
					matchStart = matchCount;
					byte userId = GameSettings.activeSlot.index;
					byte opponentId = GameSettings.opposingSlot.index;

					for(int home = 0; home != teamCount; ++home) {
						if(home != userId && home != opponentId && !playsThisRound(home)) {
							// Opponents are drawn only from indices above home, and the wrap goes
							// back to home + 1.
							int away = PlayState.randomRange(home + 1, teamCount - 1);

							// walk forward (wrapping) to the next free opponent; from week 4 on it must share conference and division
							do {
								++away;
								if(away == teamCount) {
									away = home + 1;
								}
							} while(away == userId || away == opponentId || away == home || GameSettings.week >= 4 && !sameDivision(home, away) || playsThisRound(away));

							simulateMatch(home, away, false);
						}
					}

					++GameSettings.week;
				}
			} else if(hasFourRounds()) {
				scheduleRound();
			} else {
				if(GameSettings.playoffRound == 0) {
					byte[][] ranked;
					simulateMatch((ranked = rankDivisionWinners(otherConference()))[0][0], ranked[1][0], true);
				}

				++GameSettings.playoffRound;
			}
		}

		// The user's own result is logged as a non-playoff match, so it counts in every
		// ranking.
		if(isSeason() && !GameSettings.hasFlag(32)) {
			++GameSettings.gamesPlayed;
			addMatch(GameSettings.activeSlot.index, GameSettings.opposingSlot.index, GameSettings.scores[0], GameSettings.scores[1], -1, false);
		}

		updateStandings();
		if(!GameSettings.hasFlag(256) && isSeason()) {
			if(!GameSettings.hasFlag(32)) {
				// seasonLengths gives the number of games per season: 1, 7 or 16.
				if(GameSettings.gamesPlayed < seasonLengths[GameSettings.seasonMode]) {
					setNextOpponent();
					GameSettings.seasonStatus = 1;
				} else if(GameSettings.gamesPlayed == seasonLengths[GameSettings.seasonMode]) {
					// At the last step a division winner moves on directly. Otherwise seasonWins of at
					// least 10 in a full season, or at least 4 in a short one, moves on and sets bit
					// 128.
					boolean isLeader = GameSettings.activeSlot.index == divisionWinner(GameSettings.activeSlot.conference, GameSettings.activeSlot.division);
					if(isLeader) {
						choosePlayoffOpponent();
						GameSettings.flags |= 32;
						GameSettings.seasonStatus = 3;
					} else if(isFullSeason() && GameSettings.seasonWins >= 10) {
						GameSettings.flags |= 128;
						choosePlayoffOpponent();
						GameSettings.flags |= 32;
						GameSettings.seasonStatus = 3;
					} else if(!isFullSeason() && GameSettings.seasonWins >= 4) {
						GameSettings.flags |= 128;
						choosePlayoffOpponent();
						GameSettings.flags |= 32;
						GameSettings.seasonStatus = 3;
					} else {
						GameSettings.seasonStatus = 2;
					}
				}
			} else if(!GameSettings.hasFlag(64)) {
				if(GameSettings.scores[0] < GameSettings.scores[1]) {
					GameSettings.seasonStatus = 4;
				} else {
					choosePlayoffOpponent();
					// The last round index is 1 when playoffFormat is 0 and 3 when playoffFormat is 1.
					if(GameSettings.playoffRound == playoffRounds[GameSettings.playoffFormat] - 1) {
						GameSettings.seasonStatus = 5;
						GameSettings.flags |= 64;
					}
				}
			} else if(GameSettings.scores[0] < GameSettings.scores[1]) {
				GameSettings.seasonStatus = 4;
			} else {
				GameSettings.seasonStatus = 7;
			}
		}

		// 259 combines the bits 256, 2 and 1.
		GameSettings.setFlag(259, false);
		loadRosters();
	}

	static final void beginGame() {
		GameSettings.gameLength = 0;
		resetSeason();
		GameSettings.flags |= 256;
		GameSettings.setPair(10, 26);
		GameSettings.stage = 0;
		loadRosters();
	}

	static final void resetSeason() {
		// 483 combines the bits 256, 128, 64, 32, 2 and 1.
		GameSettings.setFlag(483, false);
		GameSettings.gamesPlayed = 0;
		GameSettings.seasonWins = 0;
		GameSettings.playoffRound = 0;
		GameSettings.holdTicks = 0;
		GameSettings.week = 0;
		GameSettings.rollCount = 0;
		GameSettings.sideMark = 0;
		matchCount = 0;
		GameSettings.seasonStatus = 0;
		GameSettings.seasonGames = seasonLengths[GameSettings.seasonMode];
		GameSettings.quarterMinutes = (short)quarterLengths[GameSettings.gameLength];
	}

	static final void advancePlay() {
		GameSettings.seasonGames = seasonLengths[GameSettings.seasonMode];
		GameSettings.quarterMinutes = (short)quarterLengths[GameSettings.gameLength];
		if(!GameSettings.hasFlag(256) && !GameSettings.hasFlag(1) && !GameSettings.hasFlag(2)) {
			boolean alreadyActive = GameSettings.seasonStatus == 1 || GameSettings.seasonStatus == 3 || GameSettings.seasonStatus == 5;
			if(!alreadyActive) {
				if(isSeason()) {
					setNextOpponent();
					GameSettings.seasonStatus = 1;
				} else {
					GameSettings.setPair(GameSettings.homeTeam, GameSettings.awayTeam);
				}
			}
		}

		matchCount = 0;
		GameSettings.setFlag(2, false);
	}

	/**
	 * GameMain state 13 confirmed: takes the chosen pairing and starts a fresh season record with
	 * the chosen options (season length, game length). GameMain then sets the season flag.
	 */
	static final void setupMatch() {
		GameSettings.setPair(GameSettings.homeTeam, GameSettings.awayTeam);
		resetSeason();
	}

	/**
	 * Second half of the set-up: in a season GameSettings.opponents and the first opponent, otherwise the
	 * chosen pair; then both rosters.
	 */
	static final void finishSetup() {
		setupLineup();
		loadRosters();
	}

	/**
	 * Main menu: starts again with the user's team and the last options, as a season when a
	 * season length is chosen (flag 32768), else as a single match.
	 */
	static final void startSeason() {
		setupMatch();
		GameSettings.setFlag(32768, isSeason());
		finishSetup();
	}

	/**
	 * Loads both rosters for the current pairing. When the user's team is the one already loaded,
	 * its depth order (which player holds which roster slot) is put back afterwards.
	 */
	static final void loadRosters() {
		byte[] order = new byte[35];
		for(int idx = 0; idx < 35; ++idx) {
			order[idx] = slots[0][idx].role;
		}

		boolean sameTeam = loadedTeams[0] == GameSettings.homeTeam;
		loadPlayerSlots();
		loadedTeams[0] = (byte)GameSettings.homeTeam;
		loadedTeams[1] = (byte)GameSettings.awayTeam;
		for(int idx = 0; sameTeam && idx < 35; ++idx) {
			for(int idx2 = idx; idx2 < 35; ++idx2) {
				if(slots[0][idx2].role == order[idx]) {
					PlayEntry swap = slots[0][idx2];
					slots[0][idx2] = slots[0][idx];
					slots[0][idx] = swap;
					break;
				}
			}
		}
	}

	/**
	 * Ranks the conference's 16 teams by points from matches within the conference only. It skips
	 * the eight division winners and the user's team and returns at most two ids. An unfilled entry
	 * stays 0.
	 */
	private static byte[] wildCards(int conference) {
		byte[][] ranked = new byte[16][];
		int rankedCount = 0;

		for(int idx = 0; idx < teamCount; ++idx) {
			if(teams[idx].conference == conference) {
				byte[] row = new byte[6];
				byte teamId = teams[idx].index;
				row[0] = teamId;

				for(int idx2 = 0; idx2 < matchCount; ++idx2) {
					byte homeId = matchHome[idx2];
					byte awayId = matchAway[idx2];
					if(!isPlayoff(idx2)) {
						if(teamId == homeId) {
							if(sameConference(teamId, awayId)) {
								if(matchHomeScore[idx2] > matchAwayScore[idx2]) {
									++row[1];
									row[4] += 2;
								} else if(matchHomeScore[idx2] < matchAwayScore[idx2]) {
									++row[2];
								} else {
									++row[3];
									++row[4];
								}
							}
						} else if(teamId == awayId && sameConference(teamId, homeId)) {
							if(matchAwayScore[idx2] > matchHomeScore[idx2]) {
								++row[1];
								row[4] += 2;
							} else if(matchAwayScore[idx2] < matchHomeScore[idx2]) {
								++row[2];
							} else {
								++row[3];
								++row[4];
							}
						}
					}
				}

				ranked[rankedCount] = row;
				++rankedCount;
			}
		}

		for(int idx = 0; idx < 15; ++idx) {
			for(int idx2 = 0; idx2 < 15; ++idx2) {
				if(ranked[idx2][4] < ranked[idx2 + 1][4]) {
					byte[] tmp = ranked[idx2];
					ranked[idx2] = ranked[idx2 + 1];
					ranked[idx2 + 1] = tmp;
				}
			}
		}

		byte[][] sorted = ranked;
		byte[] winners = new byte[8];

		// idx >> 2 is the conference and idx & 3 is the division. Example: idx 5 is conference 1,
		// division 1.
		for(int idx = 7; idx >= 0; --idx) {
			winners[idx] = divisionWinner(idx >> 2, idx & 3);
		}

		byte[] result = new byte[2];
		int resultCount = 0;

		for(int idx = 0; resultCount < 2 && idx < sorted.length; ++idx) {
			byte candidate = sorted[idx][0];
			byte[] set = winners;
			int idx2 = 0;

			boolean found;
			while(true) {
				if(idx2 >= set.length) {
					found = false;
					break;
				}

				if(set[idx2] == candidate) {
					found = true;
					break;
				}

				++idx2;
			}

			if(!found && sorted[idx][0] != GameSettings.activeSlot.index) {
				result[resultCount++] = sorted[idx][0];
			}
		}

		return result;
	}

	/**
	 * Returns the four division winners of a conference, sorted by overall points from high to low.
	 */
	private static byte[][] rankDivisionWinners(int conference) {
		byte[][] ranked = new byte[4][];

		int finalIdx;
		for(finalIdx = 0; finalIdx < 4; ++finalIdx) {
			ranked[finalIdx] = teamRecord(divisionWinner(conference, finalIdx));
		}

		for(finalIdx = 3; finalIdx > 0; --finalIdx) {
			for(int idx = 0; idx < finalIdx; ++idx) {
				if(ranked[idx][4] < ranked[idx + 1][4]) {
					byte[] tmp = ranked[idx];
					ranked[idx] = ranked[idx + 1];
					ranked[idx + 1] = tmp;
				}
			}
		}

		return ranked;
	}

	/**
	 * Picks the winner of one conference and division by points in non-playoff matches. This
	 * assumes exactly four teams share each conference and division: fewer leaves a null row for
	 * the sort, and more overflows the array.
	 */
	private static byte divisionWinner(int conference, int division) {
		byte result = 0;
		byte[][] ranked = new byte[4][];
		int rankedCount = 0;

		int idx;
		for(idx = 0; idx < teamCount; ++idx) {
			if(teams[idx].conference == conference && teams[idx].division == division) {
				ranked[rankedCount] = teamRecord(teams[idx].index);
				++rankedCount;
			}
		}

		for(idx = 0; idx < 3; ++idx) {
			for(int idx2 = 0; idx2 < 3; ++idx2) {
				if(ranked[idx2][4] < ranked[idx2 + 1][4]) {
					byte[] tmp = ranked[idx2];
					ranked[idx2] = ranked[idx2 + 1];
					ranked[idx2 + 1] = tmp;
				}
			}
		}

		byte[][] sorted = ranked;
		byte[] first = sorted[0];
		byte[] second = sorted[1];
		byte[] third = sorted[2];
		if(first[4] > second[4]) {
			result = first[0];
		} else if(first[4] == second[4] && first[4] == third[4]) {
			byte choice = 0;
			byte[][] byDivision = rankInDivision(conference, division);
			byte[] divFirst = byDivision[0];
			byte[] divSecond = byDivision[1];
			byte[] divThird = byDivision[2];
			byte[] divFourth = byDivision[3];
			int roll = randomBelow(100);
			if(divFirst[4] > divSecond[4]) {
				choice = divFirst[0];
			} else if(divFirst[4] == divSecond[4]) {
				if(divFirst[4] == divThird[4]) {
					if(divFirst[4] == divFourth[4]) {
						// A four-way tie gives each team a quarter of the rolls. A three-way tie
						// splits them at 33 and 66.
						if(roll < 25) {
							choice = divFirst[0];
						} else if(roll >= 50) {
							if(roll < 75) {
								choice = divThird[0];
							} else {
								choice = divFourth[0];
							}
						} else {
							choice = divSecond[0];
						}
					} else if(roll < 33) {
						choice = divFirst[0];
					} else if(roll >= 66) {
						choice = divThird[0];
					} else {
						choice = divSecond[0];
					}
				} else if(roll < 50) {
					choice = divFirst[0];
				} else {
					choice = divSecond[0];
				}
			}

			result = choice;
		} else if(first[4] == second[4]) {
			// With exactly two tied, head-to-head results decide first. A non-win counts for the
			// other team, then points within the division, then a coin flip.
			byte leadId = first[0];
			byte secondId = second[0];
			int leadWins = 0;
			int otherWins = 0;

			for(int idx2 = 0; idx2 < matchCount; ++idx2) {
				if(matchHome[idx2] == leadId && matchAway[idx2] == secondId) {
					if(matchHomeScore[idx2] > matchAwayScore[idx2]) {
						++leadWins;
					} else {
						++otherWins;
					}
				} else if(matchHome[idx2] == secondId && matchAway[idx2] == leadId) {
					if(matchAwayScore[idx2] > matchHomeScore[idx2]) {
						++leadWins;
					} else {
						++otherWins;
					}
				}
			}

			switch(leadWins - otherWins > 0? 0 : (leadWins - otherWins < 0? 1 : 2)) {
			case 0:
				result = first[0];
				break;
			case 1:
				result = second[0];
				break;
			default:
				byte leadPick = first[0];
				byte secondPick = second[0];
				byte leadScore = 0;
				byte secondScore = 0;
				byte[][] byDivision2 = rankInDivision(conferenceOf(leadPick), divisionOf(leadPick));

				for(int idx2 = 0; idx2 < 4; ++idx2) {
					if(byDivision2[idx2][0] == leadPick) {
						leadScore = byDivision2[idx2][4];
					} else if(byDivision2[idx2][0] == secondPick) {
						secondScore = byDivision2[idx2][4];
					}
				}

				byte pick;
				if(leadScore > secondScore) {
					pick = leadPick;
				} else if(leadScore < secondScore || randomBelow(100) >= 50) {
					pick = secondPick;
				} else {
					pick = leadPick;
				}

				result = pick;
			}
		}

		return result;
	}

	// row layout: id, wins, losses, ties, points
	private static byte[] teamRecord(int team) {
		byte[] row = new byte[6];
		byte id = (byte)team;
		row[0] = id;

		// Playoff matches are excluded. A win scores 2 and a tie scores 1.
		for(int idx = 0; idx < matchCount; ++idx) {
			if(!isPlayoff(idx)) {
				if(matchHome[idx] == id) {
					if(matchHomeScore[idx] > matchAwayScore[idx]) {
						++row[1];
						row[4] += 2;
					} else if(matchHomeScore[idx] < matchAwayScore[idx]) {
						++row[2];
					} else {
						++row[3];
						++row[4];
					}
				} else if(matchAway[idx] == id) {
					if(matchAwayScore[idx] > matchHomeScore[idx]) {
						++row[1];
						row[4] += 2;
					} else if(matchAwayScore[idx] < matchHomeScore[idx]) {
						++row[2];
					} else {
						++row[3];
						++row[4];
					}
				}
			}
		}

		return row;
	}

	private static int conferenceOf(int idx) {
		return teams[idx].conference;
	}

	private static int divisionOf(int idx) {
		return teams[idx].division;
	}

	private static boolean sameDivision(int first, int second) {
		if(conferenceOf(first) == conferenceOf(second) && divisionOf(first) == divisionOf(second)) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean sameConference(int first, int second) {
		if(conferenceOf(first) == conferenceOf(second)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Counts only matches whose opponent shares both conference and division.
	 */
	private static byte[][] rankInDivision(int conference, int division) {
		byte[][] ranked = new byte[4][];
		int rankedCount = 0;

		for(int idx = 0; idx < teamCount; ++idx) {
			if(teams[idx].conference == conference && teams[idx].division == division) {
				byte[] row = new byte[6];
				byte teamId = teams[idx].index;
				row[0] = teamId;

				for(int idx2 = 0; idx2 < matchCount; ++idx2) {
					byte homeId = matchHome[idx2];
					byte awayId = matchAway[idx2];
					if(!isPlayoff(idx2)) {
						if(teamId == homeId) {
							if(sameDivision(teamId, awayId)) {
								if(matchHomeScore[idx2] > matchAwayScore[idx2]) {
									++row[1];
									row[4] += 2;
								} else if(matchHomeScore[idx2] < matchAwayScore[idx2]) {
									++row[2];
								} else {
									++row[3];
									++row[4];
								}
							}
						} else if(teamId == awayId && sameDivision(teamId, homeId)) {
							if(matchAwayScore[idx2] > matchHomeScore[idx2]) {
								++row[1];
								row[4] += 2;
							} else if(matchAwayScore[idx2] < matchHomeScore[idx2]) {
								++row[2];
							} else {
								++row[3];
								++row[4];
							}
						}
					}
				}

				ranked[rankedCount] = row;
				++rankedCount;
			}
		}

		for(int idx = 0; idx < 3; ++idx) {
			for(int idx2 = 0; idx2 < 3; ++idx2) {
				if(ranked[idx2][4] < ranked[idx2 + 1][4]) {
					byte[] tmp = ranked[idx2];
					ranked[idx2] = ranked[idx2 + 1];
					ranked[idx2 + 1] = tmp;
				}
			}
		}

		return ranked;
	}

	/**
	 * Returns the winner of the first playoff match of this round whose home team is in the
	 * conference and which has not been taken yet. It then locks that match, so repeated calls
	 * walk through successive matches.
	 */
	private static int claimPlayoffWinner(int conference, int round) {
		byte result = -1;
		boolean done = false;

		for(int idx = 0; idx < matchCount && !done; ++idx) {
			if(isPlayoff(idx) && getRound(idx) == round && (matchFlags[idx] & 16) == 0 && conferenceOf(matchHome[idx]) == conference) {
				if(matchHomeScore[idx] > matchAwayScore[idx]) {
					result = matchHome[idx];
				} else {
					result = matchAway[idx];
				}

				setFocus(idx, true);
				done = true;
			}
		}

		// Falls back to 0 when no match qualifies.
		if(result == -1) {
			result = 0;
		}

		return result;
	}

	static final boolean isTopTwoSeed() {
		byte[][] ranked = rankDivisionWinners(GameSettings.activeSlot.conference);
		if(GameSettings.activeSlot.index == ranked[0][0] || GameSettings.activeSlot.index == ranked[1][0]) {
			return true;
		} else {
			return false;
		}
	}

	static final boolean isWildCard() {
		return GameSettings.hasFlag(128);
	}

	/**
	 * With four rounds the pick depends on playoffRound, on bit 128 and on whether the user's team
	 * is among the top two division winners. Otherwise the first round takes the best division
	 * winner that is not the user's team, and later rounds take a claimed round-0 winner from the
	 * other conference.
	 */
	private static void choosePlayoffOpponent() {
		int pick;
		byte[][] ranked;
		byte[][] rankedOther;
		byte pickA;
		byte result;
		if(hasFourRounds()) {
			pick = 0;
			byte[][] ranked2 = rankDivisionWinners(GameSettings.activeSlot.conference);
			byte[] picks = wildCards(GameSettings.activeSlot.conference);
			if(GameSettings.playoffRound == 0) {
				byte top2;
				if(GameSettings.hasFlag(128)) {
					// Index 3 is the lowest-ranked division winner.
					byte lowIdx = 3;
					top2 = ranked2[lowIdx][0];
					pick = top2;
				} else if(isTopTwoSeed()) {
					scheduleRound();
					top2 = 0;
					pick = claimPlayoffWinner(GameSettings.activeSlot.conference, top2);
				} else {
					pick = picks[1];
				}
			} else if(GameSettings.playoffRound == 1) {
				if(GameSettings.hasFlag(128)) {
					pickA = picks[0];
					byte pickB = ranked2[2][0];
					byte first = pickA;
					result = -1;

					for(int idx = 0; idx < matchCount; ++idx) {
						if(isPlayoff(idx) && getRound(idx) == 0) {
							if(matchHome[idx] == first && matchAway[idx] == pickB) {
								if(matchHomeScore[idx] <= matchAwayScore[idx]) {
									result = matchAway[idx];
								} else {
									result = matchHome[idx];
								}
							} else if(matchHome[idx] == pickB && matchAway[idx] == first) {
								if(matchHomeScore[idx] > matchAwayScore[idx]) {
									result = matchHome[idx];
								} else {
									result = matchAway[idx];
								}
							}
						}
					}

					if(result == -1) {
						result = 0;
					}

					pick = result;
				} else if(isTopTwoSeed()) {
					byte mode = 0;
					pick = claimPlayoffWinner(GameSettings.activeSlot.conference, mode);
				} else {
					pick = ranked2[1][0];
				}
			} else {
				byte mode;
				if(GameSettings.playoffRound == 2) {
					mode = 1;
					pick = claimPlayoffWinner(GameSettings.activeSlot.conference, mode);
				} else if(GameSettings.playoffRound == 3) {
					mode = 2;
					pick = claimPlayoffWinner(otherConference(), mode);
				}
			}

			GameSettings.setPair(GameSettings.homeTeam, pick);
		} else {
			pick = 0;
			int pickOther = 0;
			if(GameSettings.playoffRound == 0) {
				ranked = rankDivisionWinners(GameSettings.activeSlot.conference);
				rankedOther = ranked;
				pickA = 0;

				// pick serves only as the found flag here.
				while(pickA < rankedOther.length && pick == 0) {
					if(rankedOther[pickA][0] != GameSettings.activeSlot.index) {
						pick = 1;
						pickOther = rankedOther[pickA][0];
					}

					++pickA;
				}
			} else {
				pickOther = claimPlayoffWinner(otherConference(), 0);
			}

			GameSettings.setPair(GameSettings.homeTeam, pickOther);
		}

	}

	/**
	 * With a 16-step period the active player's opponent comes from pairTable block week * 16.
	 * With a 7-step period it comes from GameSettings.opponents.
	 */
	private static void setNextOpponent() {
		int nextPartner;
		if(seasonLengths[GameSettings.seasonMode] == 16) {
			int idx;
			int to = (idx = GameSettings.week << 4) + 16;
			nextPartner = findPairPartner(idx, to);
			// -1 means the user's team is absent from this block. simulateWeek plays out the
			// block and advances week, and the next block is searched.
			if(nextPartner == -1) {
				simulateWeek();
				idx = GameSettings.week << 4;
				to = idx + 16;
				nextPartner = findPairPartner(idx, to);
			}

			GameSettings.setPair(GameSettings.homeTeam, nextPartner);
		} else if(seasonLengths[GameSettings.seasonMode] == 7) {
			if(GameSettings.week < 7) {
				nextPartner = GameSettings.opponents[GameSettings.week];
				GameSettings.setPair(GameSettings.homeTeam, nextPartner);
			}

			GameSettings.sideToggle ^= 1;
		}

	}

	/**
	 * Scans rows from..to-1 of pairTable, two bytes per row. sideToggle records which column held
	 * the active player. If the player appears twice, the last row wins.
	 */
	private static int findPairPartner(int from, int to) {
		byte found = -1;

		for(int idx = from; idx < to; ++idx) {
			if(pairTable[idx << 1] == GameSettings.activeSlot.index) {
				GameSettings.sideToggle = 0;
				found = pairTable[(idx << 1) + 1];
			} else if(pairTable[(idx << 1) + 1] == GameSettings.activeSlot.index) {
				GameSettings.sideToggle = 1;
				found = pairTable[idx << 1];
			}
		}

		return found;
	}

	private static int randomBelow(int limit) {
		if(limit == 0) {
			return 0;
		} else {
			return PlayState.randomRange(0, limit - 1);
		}
	}

	/**
	 * Only the seven GameSettings.opponents entries are checked.
	 */
	private static boolean isInLineup(int id) {
		for(int idx = 0; idx < 7; ++idx) {
			if(GameSettings.opponents[idx] == id) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Outside a full season GameSettings.opponents holds four random teams from other conferences or divisions
	 * first, then three from the user's own conference and division.
	 */
	static final void setupLineup() {
		int candidate;
		if(isSeason()) {
			if(!isFullSeason()) {
				int firstCount = 0;
				int secondCount = 0;
				int slotIdx = 0;
				boolean firstDone = false;
				boolean secondDone = false;
				GameSettings.week = 0;

				for(candidate = 0; candidate < 7; ++candidate) {
					GameSettings.opponents[candidate] = -1;
				}

				// four opponents from other groups, then three from the player's own group
				while(!firstDone) {
					candidate = randomBelow(teamCount);
					if(!inUserDivision(candidate) && !isInLineup(candidate) && firstCount < 4 && candidate != GameSettings.activeSlot.index) {
						GameSettings.opponents[slotIdx++] = (short)candidate;
						++firstCount;
					}

					if(firstCount == 4) {
						firstDone = true;
					}
				}

				// With four teams per conference and division, exactly three others exist, so this
				// loop ends up taking all of them.
				while(!secondDone) {
					candidate = randomBelow(teamCount);
					if(inUserDivision(candidate) && !isInLineup(candidate) && secondCount < 3 && candidate != GameSettings.activeSlot.index) {
						GameSettings.opponents[slotIdx++] = (short)candidate;
						++secondCount;
					}

					if(secondCount == 3) {
						secondDone = true;
					}
				}
			}

			setNextOpponent();
		} else {
			GameSettings.setPair(GameSettings.homeTeam, GameSettings.awayTeam);
		}

	}

	private static void scheduleRound() {
		int othTeam = 0;
		byte team = GameSettings.activeSlot.conference;
		othTeam = otherConference();
		byte[] picksMine = wildCards(team);
		byte[] picksOther = wildCards(othTeam);
		byte[][] rankedMine = rankDivisionWinners(team);
		byte[][] rankedOther = rankDivisionWinners(othTeam);
		if(GameSettings.playoffRound == 0) {
			simulateMatch(picksOther[0], rankedOther[2][0], true);
			simulateMatch(picksOther[1], rankedOther[3][0], true);
			if(GameSettings.hasFlag(128)) {
				simulateMatch(rankedMine[2][0], picksMine[0], true);
			} else if(isTopTwoSeed()) {
				simulateMatch(picksMine[0], rankedMine[2][0], true);
				simulateMatch(picksMine[1], rankedMine[3][0], true);
			} else {
				byte pickFirst = picksMine[0];
				byte pickSecond;
				if(GameSettings.activeSlot.index == rankedMine[3][0]) {
					pickSecond = rankedMine[2][0];
				} else {
					pickSecond = rankedMine[3][0];
				}

				simulateMatch(pickSecond, pickFirst, true);
			}
		} else if(GameSettings.playoffRound == 1) {
			// Each call claims a different round-0 match because the previous call locked its
			// match.
			simulateMatch(claimPlayoffWinner(otherConference(), 0), rankedOther[0][0], true);
			simulateMatch(claimPlayoffWinner(otherConference(), 0), rankedOther[1][0], true);
			byte mode;
			byte pickLead;
			if(GameSettings.hasFlag(128)) {
				mode = 0;
				simulateMatch(claimPlayoffWinner(GameSettings.activeSlot.conference, mode), rankedMine[0][0], true);
			} else if(isTopTwoSeed()) {
				if(GameSettings.activeSlot.index == rankedMine[0][0]) {
					pickLead = rankedMine[1][0];
				} else {
					pickLead = rankedMine[0][0];
				}

				mode = 0;
				simulateMatch(pickLead, claimPlayoffWinner(GameSettings.activeSlot.conference, mode), true);
			} else {
				mode = 0;
				simulateMatch(rankedMine[1][0], claimPlayoffWinner(GameSettings.activeSlot.conference, mode), true);
			}
		} else if(GameSettings.playoffRound == 2) {
			// Java evaluates arguments left to right, so the home side takes the earlier unclaimed
			// round-1 match and the away side takes the next one.
			simulateMatch(claimPlayoffWinner(otherConference(), 1), claimPlayoffWinner(otherConference(), 1), true);
		}

		++GameSettings.playoffRound;
	}

	private static int otherConference() {
		return GameSettings.activeSlot.conference != 0?0:1;
	}

	/**
	 * Plays out the 16 pairs of the current block except any that involve the active player, then
	 * moves to the next block. Example: week 2 covers rows 32-47, bytes 64-95.
	 */
	private static void simulateWeek() {
		boolean done = false;
		int count = 0;
		int pairIdx = GameSettings.week << 4;
		// Stops after 17 blocks, or 272 rows. pairTable must hold at least that many rows for the
		// cycles reached.
		if(GameSettings.week < 17) {
			do {
				byte home = pairTable[pairIdx << 1];
				byte away = pairTable[(pairIdx << 1) + 1];
				if(home != GameSettings.activeSlot.index && away != GameSettings.activeSlot.index) {
					simulateMatch(home, away, false);
				}

				if(count == 15) {
					done = true;
				}

				++pairIdx;
				++count;
			} while(!done);

			++GameSettings.week;
		}
	}

	private static void simulateMatch(int home, int away, boolean playoff) {
		int homeScore = 0;
		int awayScore = 0;
		boolean decided = false;
		if(home > -1 && away > -1) {
			// reroll until the scores differ
			do {
				// Edges are rating differences, so either score can go negative before the clamp.
				// Example: offense 30 against defense 20 gives edge 10; with a roll of 25 the
				// score is (10 + 25) / 3 = 11.
				int homeEdge = teams[home].offenseRating - teams[away].defenseRating;
				int awayEdge = teams[away].offenseRating - teams[home].defenseRating;
				int homeRoll = randomBelow(50);
				int awayRoll = randomBelow(50);
				homeScore = (homeEdge + homeRoll) / 3;
				awayScore = (awayEdge + awayRoll) / 3;
				if(homeScore < 0) {
					homeScore = 0;
				}

				if(awayScore < 0) {
					awayScore = 0;
				}

				if(homeScore != awayScore) {
					decided = true;
				}
			} while(!decided);

			int finalHome;
			int finalAway;
			if(homeScore > awayScore) {
				// The winner is rounded up and the loser down, so the winner stays strictly ahead.
				// Example: 11 against 4 becomes 13 against 3.
				finalHome = adjustScoreUp(homeScore);
				finalAway = adjustScoreDown(awayScore);
			} else {
				finalHome = adjustScoreDown(homeScore);
				finalAway = adjustScoreUp(awayScore);
			}

			addMatch(home, away, finalHome, finalAway, playoff?GameSettings.playoffRound:-1, playoff);
		}

	}

	/**
	 * Maps 1-2 to 3, 4-5 to 6, 8 to 9 and 11-12 to 13; every other value is returned unchanged. It
	 * never lowers a score.
	 */
	private static int adjustScoreUp(int score) {
		int adjusted = score;
		switch(score) {
		case 1:
		case 2:
			adjusted = 3;
			break;
		case 3:
		case 6:
		case 7:
		case 9:
		case 10:
		case 13:
		default:
			break;
		case 4:
		case 5:
			adjusted = 6;
			break;
		case 8:
			adjusted = 9;
			break;
		case 11:
		case 12:
			adjusted = 13;
		}

		return adjusted;
	}

	/**
	 * Maps 1-2 to 0, 4-5 to 3, 8 to 7 and 11-12 to 10; every other value is returned unchanged. It
	 * never raises a score.
	 */
	private static int adjustScoreDown(int score) {
		int adjusted = score;
		switch(score) {
		case 1:
		case 2:
			adjusted = 0;
			break;
		case 3:
		case 6:
		case 7:
		case 9:
		case 10:
		case 13:
		default:
			break;
		case 4:
		case 5:
			adjusted = 3;
			break;
		case 8:
			adjusted = 7;
			break;
		case 11:
		case 12:
			adjusted = 10;
		}

		return adjusted;
	}

	private static boolean playsThisRound(int id) {
		boolean used = false;

		// Looks only at matches from matchStart on, which is the current round.
		for(int idx = matchStart; idx < matchCount; ++idx) {
			if(matchHome[idx] == id || matchAway[idx] == id) {
				used = true;
				break;
			}
		}

		return used;
	}

	private static boolean inUserDivision(int idx) {
		if(teams[idx].division == GameSettings.activeSlot.division && teams[idx].conference == GameSettings.activeSlot.conference) {
			return true;
		} else {
			return false;
		}
	}

	private static int getRound(int idx) {
		return matchFlags[idx] & 7;
	}

	private static boolean isPlayoff(int idx) {
		if((matchFlags[idx] & 8) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Bit 4 (mask 239 clears it) marks a match as already taken by claimPlayoffWinner. This also
	 * moves the global focus to that match.
	 */
	static final void setFocus(int index, boolean locked) {
		focusIndex = index;
		focusLocked = locked;
		matchFlags[index] = (byte)(matchFlags[index] & 239 | (locked? 16 : 0));
	}

	private static void addMatch(int home, int away, int homeScore, int awayScore, int round, boolean playoff) {
		matchHome[matchCount] = (byte)home;
		matchAway[matchCount] = (byte)away;
		matchHomeScore[matchCount] = (byte)homeScore;
		matchAwayScore[matchCount] = (byte)awayScore;
		// A round value of -1 stores 7 in the round bits, because -1 & 7 is 7. Non-playoff matches
		// therefore never match rounds 0 to 2.
		matchFlags[matchCount] = (byte)(matchFlags[matchCount] & 248 | round & 7);
		// Sets bit 3 for playoff matches, which every ranking routine skips. matchCount must stay
		// below the 284-entry capacity, or these writes throw.
		matchFlags[matchCount] = (byte)(matchFlags[matchCount] & 247 | (playoff? 8 : 0));
		// Every new match takes the focus unlocked and clears its bit 4, so claimPlayoffWinner can
		// still claim it.
		setFocus(matchCount, false);
		++matchCount;
	}

	/**
	 * Wins, losses and games are rebuilt from the whole match log on every call. A tie adds only a
	 * game.
	 */
	static final void updateStandings() {
		++GameSettings.careerGames;
		GameSettings.careerPointsAgainst += GameSettings.scores[1];
		GameSettings.careerPointsFor += GameSettings.scores[0];
		if(GameSettings.scores[0] > GameSettings.scores[1]) {
			++GameSettings.careerWins;
			++GameSettings.seasonWins;
		} else if(GameSettings.scores[0] == GameSettings.scores[1]) {
			++GameSettings.careerTies;
		}

		computeStandings();
	}

	/**
	 * Rebuilds every team's record from the match log without adding anything to the totals, so
	 * the standings screen may call it on every visit.
	 */
	static final void computeStandings() {
		for(int idx = 0; idx < teamCount; ++idx) {
			teams[idx].losses = 0;
			teams[idx].wins = 0;
			teams[idx].games = 0;
		}

		for(int idx = 0; idx < matchCount; ++idx) {
			if(matchHomeScore[idx] > matchAwayScore[idx]) {
				++teams[matchHome[idx]].wins;
				++teams[matchAway[idx]].losses;
			} else if(matchHomeScore[idx] < matchAwayScore[idx]) {
				++teams[matchAway[idx]].wins;
				++teams[matchHome[idx]].losses;
			}

			++teams[matchAway[idx]].games;
			++teams[matchHome[idx]].games;
		}

	}

	static final void saveState() {
		GameSettings.writeShort(matchCount);
		GameSettings.writeByte(matchStart);

		// All 284 entries are written whatever matchCount is, so the saved record has a fixed
		// length.
		for(int idx = 0; idx < 284; ++idx) {
			GameSettings.writeByte(matchHome[idx]);
			GameSettings.writeByte(matchAway[idx]);
			GameSettings.writeByte(matchHomeScore[idx]);
			GameSettings.writeByte(matchAwayScore[idx]);
			GameSettings.writeByte(matchFlags[idx]);
		}

		for(int idx = 0; idx < 35; ++idx) {
			if(slots[0][idx] != null) {
				GameSettings.writeByte(slots[0][idx].role);
			} else {
				GameSettings.writeByte(-1);
			}
		}

	}

	static final void loadState() {
		// The read order must mirror saveState exactly: count, start, 284 five-byte entries, then
		// 35 slot indices.
		matchCount = GameSettings.readShort();
		matchStart = GameSettings.readByte();

		for(int idx = 0; idx < 284; ++idx) {
			matchHome[idx] = GameSettings.readByte();
			matchAway[idx] = GameSettings.readByte();
			matchHomeScore[idx] = GameSettings.readByte();
			matchAwayScore[idx] = GameSettings.readByte();
			matchFlags[idx] = GameSettings.readByte();
		}

		// restore the saved slot order by swapping entries into place
		byte savedIndex;
		for(int idx = 0; idx < 35; ++idx) {
			// A saved -1 means the slot was null at save time, and that position is left alone.
			if((savedIndex = GameSettings.readByte()) != -1 && slots[0][idx] != null && slots[0][idx].role != savedIndex) {
				for(int idx2 = 0; idx2 < 35; ++idx2) {
					if(slots[0][idx2] != null && slots[0][idx2].role == savedIndex) {
						PlayEntry swap = slots[0][idx2];
						slots[0][idx2] = slots[0][idx];
						slots[0][idx] = swap;
					}
				}
			}
		}

	}

	private static boolean isSeason() {
		if(GameSettings.seasonMode > 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isFullSeason() {
		if(GameSettings.seasonMode == 2) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean hasFourRounds() {
		if(GameSettings.playoffFormat != 0) {
			return true;
		} else {
			return false;
		}
	}
}
