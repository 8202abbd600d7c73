/*
 * Runs the application's screen flow as a state machine: updateState advances the current state
 * once per frame and render draws it, and both read shared static fields such as state, entering,
 * needsRedraw and stateTicks. A change is asked for with requestState, which only records
 * nextState; enterState carries it out at the end of updateState, first tearing down the old state
 * and then setting up the new one. Loading in state 0 and match setup in state 5 are split into
 * steps that run one per frame through tryLoadStep, failLoadStep and finishLoadStep, which also
 * feed the progress bar. Small integer math helpers read lookup tables that are filled during
 * loading.
 */
package unnamed;

import java.io.DataInputStream;

public final class GameController {
	
	static boolean suspended;
	static boolean exitRequested;
	
	/**
	 * Current state code: 0 loading, 2 and 3 timed startup images, 5 match, 6 main menu, 8 and 10
	 * text pages, 13 team setup, 14 short pause before a match, 15 matchup screen, 18 confirmation
	 * text, 30 extras screen.
	 */
	static int state;
	/**
	 * Target of the last requestState; enterState runs when it differs from state at the end of
	 * updateState.
	 */
	private static int nextState;
	/**
	 * Frames spent in the current state, reset on request and on entry and capped at 100; render
	 * draws nothing for a state until this reaches 1.
	 */
	private static int stateTicks;
	/**
	 * Running sum of the delta values passed to updateState since the last request or entry.
	 */
	private static int stateElapsed;
	private static boolean needsRedraw;
	
	/**
	 * True during a state's setup phase; render then shows the loading bar (state 0) or the busy
	 * panel instead of the state's own screen.
	 */
	private static boolean entering;
	
	/**
	 * Panel along the bottom of the content area, as tall as the panel image; progressBar is a
	 * 20-wide block that slides across it.
	 */
	private static Rect progressBox;
	private static Rect progressBar;
	/**
	 * Set while a popup is open over the main menu; the busy panel then adds a second background
	 * fill.
	 */
	private static boolean dialogShown;
	
	/**
	 * Set once during loading and copied into menuRects[0]; after that drawMenuItem,
	 * drawMenuItemText and state 18 use it as a scratch rectangle, so its contents never survive a
	 * draw.
	 */
	static Rect menuRect;
	private static int returnState;
	/**
	 * Passed to Ui.drawPage on the next draw of a text page, then cleared.
	 */
	private static boolean textDirty;
	
	/**
	 * Cleared on every entry so that each state sets its soft keys only once.
	 */
	private static boolean softKeysSet;
	/**
	 * Clock time at which states 2 and 3 were entered; both move on after 3000.
	 */
	private static long stateStartTime;
	/**
	 * Menu layout: [0] the whole menu area, [1] the header row, [2] the list area, [3] the first
	 * list row; later rows are placed by adding multiples of its height.
	 */
	private static Rect[] menuRects;
	private static Image backgroundImage;
	private static Image panelImage;
	private static int selectedIndex;
	private static int scrollTop;
	/**
	 * Number of selectable rows; pollAction never moves selectedIndex past itemCount - 1.
	 */
	private static int itemCount;
	/**
	 * Number of rows drawn, counted from scrollTop.
	 */
	private static int visibleCount;
	private static boolean cursorVisible;
	private static Sprite splashSprite;
	static Image logoImage;
	
	/**
	 * Thirty-four tables read from resource 36 in state 0 and handed to other classes.
	 */
	private static int[][] tableData = new int[34][];
	
	/**
	 * Equals the width times 32, because the shift by 14 and the division by 512 together multiply
	 * by 16384/512; a bounds width of 240 gives 7680.
	 */
	static int gridWidth = (Screen.bounds.width << 6 << 8) / 512;
	static int gridHeight = (Screen.bounds.height << 6 << 8) / 512;
	/**
	 * One hundred percent of the canvas width is the width itself; hudX sits 41 pixels left of it.
	 */
	static final int viewWidth = 100 * App.canvas.getWidth() / 100;
	static final int hudX = viewWidth - 41;
	/**
	 * Leaves 15 pixels at the bottom of the canvas; hudY is 4 pixels below this edge.
	 */
	static final int viewHeight = 100 * App.canvas.getHeight() / 100 - 15;
	static final int hudY = viewHeight + 4;
	static int wrapX = Screen.bounds.right - 9;
	static int wrapY = Screen.bounds.height - 9;
	/**
	 * Set by resume; makes the loading screen clear the whole canvas on every frame rather than
	 * only on the first.
	 */
	static boolean forceIntro = false;
	
	/**
	 * Set by the final loading step, after which state 0 moves to state 2.
	 */
	private static boolean assetsLoaded = false;
	
	private static byte[] tempBytes;
	/**
	 * Stays open between frames, so later loading steps keep reading where earlier ones stopped.
	 */
	private static DataInputStream loadStream;
	private static int readLength;
	/**
	 * Command ids of the main menu rows, built by setupCommands; -1 marks an empty slot.
	 */
	private static int[] menuCommands = null;
	/**
	 * When false, slot 0 of menuCommands is hidden and every row index is shifted by one.
	 */
	private static boolean hasSecondOption;
	
	/**
	 * Chooses the main menu's first soft key; set to 30 when confirmation action 3 is cancelled.
	 */
	private static int menuMode;
	/**
	 * Text id shown by state 18; pendingArg2 is the action run when that confirmation is accepted.
	 */
	private static int pendingArg1;
	private static int pendingArg2;
	
	private static Sprite introSprite;
	/**
	 * False while a popup is open in the menu; releaseMatch sets it back to true.
	 */
	private static boolean menuActive = true;
	private static int[] setupRows = new int[]{82, 83, 221};
	
	/**
	 * Tables 17 and 18; angleTable is table 1, read by angleLookup, and shiftTable is table 0,
	 * read by approxSqrt.
	 */
	static int[] directionZ;
	static int[] directionX;
	private static int[] angleTable;
	private static int[] shiftTable;
	
	/**
	 * Index of the next tryLoadStep call within the current frame.
	 */
	private static int loadStep;
	/**
	 * Count of steps completed; loadTotal is how many steps are allowed so far, and loadMax is the
	 * most tryLoadStep calls seen in one frame, which the bar uses as its full length.
	 */
	private static int loadDone;
	private static int loadTotal;
	private static int loadMax;
	
	/**
	 * Must run before the first updateState, because the third loading step writes into menuRect.
	 */
	static final void resetGame() {
		suspended = false;
		exitRequested = false;
		menuRect = new Rect();
		enterState(0);
	}
	
	static final void updateState(long delta) {
		// Ticks are counted only when no enterState ran during this frame, and states 0 and 3 call
		// enterState directly.
		int stateBefore = state;
		switch (state) {
			case 0: {
				// Closes the previous frame's step accounting and, if that frame's step succeeded,
				// allows one more step.
				finishLoadStep();
				Ui.update();
				if (tryLoadStep()) {
					try {
						progressBox = new Rect();
						progressBox.set(Screen.contentArea.left, Screen.contentArea.bottom - Ui.panelImage.getHeight(), Screen.contentArea.width, Ui.panelImage.getHeight());
						progressBar = new Rect();
						progressBar.set(0, progressBox.top, 20, progressBox.height);
						App.prepare();
						App.flush();
					} catch (Exception exception) {
						System.err.println("Loading error: NFL06App.java Line: 2782");
						failLoadStep();
					}
				}
				if (tryLoadStep()) {
					try {
						App.flush();
					} catch (Exception exception) {
						System.err.println("Loading error: NFL06App.java Line: 2792");
						failLoadStep();
					}
				}
				if (tryLoadStep()) {
					try {
						menuRect.set(Screen.contentArea.left, Screen.contentArea.top + 3, Screen.contentArea.width, Screen.contentArea.height - 5);
						backgroundImage = Ui.backgroundImage;
						panelImage = Ui.panelImage;
						menuRects = new Rect[6];
						for (int i = 0; i < menuRects.length; i++)
							menuRects[i] = new Rect();
						menuRects[0].setTo(menuRect);
						menuRects[1].set(menuRects[0].left, menuRects[0].top, (menuRects[0]).width, backgroundImage.getHeight());
						// The list area starts 4% of the canvas height below the header and takes
						// the rest of the menu area, minus that gap and Layout.margin.
						menuRects[2].set(menuRects[1].left, menuRects[1].bottom + 4 * App.canvas.getHeight() / 100, menuRects[1].width, menuRects[0].height - (menuRects[1].height + 4 * App.canvas.getHeight() / 100 + Layout.margin));
						// Each row is inset by twice 2% of the canvas width on each side and is as
						// tall as the panel image plus 1% of the canvas height.
						menuRects[3].set(menuRects[2].left + 2 * (2 * App.canvas.getWidth() / 100), menuRects[2].top, menuRects[2].width - 4 * (2 * App.canvas.getWidth() / 100), panelImage.getHeight() + 1 * App.canvas.getHeight() / 100);
						visibleCount = menuRects[2].height / menuRects[3].height;
						// Adds two rows beyond those that fit whole; for example, a list 200 high
						// with rows 30 high gives 6 + 2 = 8.
						visibleCount += 2;
						selectedIndex = 0;
						scrollTop = 0;
						itemCount = 0;
						cursorVisible = false;
						App.flush();
					} catch (Exception exception) {
						System.err.println("Loading error: NFL06App.java Line: 2810");
						failLoadStep();
					}
				}
				if (tryLoadStep()) {
					try {
						// The stream is read again by the steps that fill Routes.paths and
						// Media.blocks, so those steps must keep this order to match the
						// resource's layout.
						loadStream = Resources.openStream(36);
						// Tables 0-14 are unsigned bytes, 15-16 signed bytes, 17-27 shorts, the rest ints
						for (int i = 0; i < tableData.length; i++) {
							// Each table is prefixed by a short that counts entries, not bytes.
							readLength = loadStream.readShort();
							tableData[i] = new int[readLength];
							for (int j = 0; j < readLength; j++)
								if (i <= 14)
									tableData[i][j] = loadStream.readUnsignedByte();
								else if (i <= 16)
									tableData[i][j] = loadStream.readByte();
								else if (i <= 27)
									tableData[i][j] = loadStream.readShort();
								else
									tableData[i][j] = loadStream.readInt();
						}
						shiftTable = tableData[0];
						angleTable = tableData[1];
						directionZ = tableData[17];
						directionX = tableData[18];
						App.flush();
					} catch (Exception exception) {
						System.err.println("Loading error: NFL06App.java Line: 2848");
						failLoadStep();
					}
				}
				if (tryLoadStep()) {
					try {
						Match.table2 = tableData[2];
						Match.table3 = tableData[3];
						Match.table5 = tableData[5];
						Match.table6 = tableData[6];
						Match.table7 = tableData[7];
						Match.table8 = tableData[8];
						Match.table10 = tableData[10];
						Match.table11 = tableData[11];
						Match.table12 = tableData[12];
						Match.table13 = tableData[13];
						Match.table14 = tableData[14];
						App.flush();
					} catch (Exception exception) {
						System.err.println("Loading error: NFL06App.java Line: 2868");
						failLoadStep();
					}
				}
				if (tryLoadStep()) {
					try {
						Motion.deltas = tableData[15];
						App.flush();
					} catch (Exception exception) {
						System.err.println("Loading error: NFL06App.java Line: 2872");
						failLoadStep();
					}
				}
				if (tryLoadStep()) {
					try {
						Media.table16 = tableData[16];
						App.flush();
					} catch (Exception exception) {
						System.err.println("Loading error: NFL06App.java Line: 2882");
						failLoadStep();
					}
				}
				if (tryLoadStep()) {
					try {
						Tactics.table19 = tableData[19];
						Tactics.table20 = tableData[20];
						Tactics.table21 = tableData[21];
						Tactics.table22 = tableData[22];
						Tactics.table23 = tableData[23];
						Tactics.table27 = tableData[27];
						Tactics.table28 = tableData[28];
						Tactics.table29 = tableData[29];
						Tactics.table30 = tableData[30];
						Tactics.table31 = tableData[31];
						App.flush();
					} catch (Exception exception) {
						System.err.println("Loading error: NFL06App.java Line: 2904");
						failLoadStep();
					}
				}
				if (tryLoadStep()) {
					try {
						Routes.table32 = tableData[32];
						Routes.table33 = tableData[33];
						// The last entry of Routes.paths is not filled here.
						for (int i = 0; i < Routes.paths.length - 1; i++) {
							readLength = loadStream.readShort();
							Routes.paths[i] = new short[readLength];
							for (int j = 0; j < readLength; j++)
								Routes.paths[i][j] = loadStream.readShort();
						}
						App.flush();
					} catch (Exception exception) {
						System.err.println("Loading error: NFL06App.java Line: 2924");
						failLoadStep();
					}
				}
				if (tryLoadStep()) {
					try {
						for (int i = 0; i < Media.blocks.length; i++) {
							readLength = loadStream.readShort();
							// Reads into blocks that are already allocated; a block shorter than
							// readLength, or a stream that ends early, throws, and the step is
							// then retried.
							loadStream.readFully(Media.blocks[i], 0, readLength);
						}
						loadStream.close();
						loadStream = null;
						App.flush();
					} catch (Exception exception) {
						System.err.println("Loading error: NFL06App.java Line: 2937");
						failLoadStep();
					}
				}
				if (tryLoadStep()) {
					try {
						// Only indexes resource 18: each of its six chunks has a short length
						// prefix. The loop records where each chunk's data starts and length / 8,
						// then skips the data; lengths 80 and 40 give offsets 2 and 84 and sizes
						// 10 and 5.
						loadStream = Resources.openStream(18);
						int offset = 0;
						for (int i = 0; i < 6; i++) {
							offset += 2;
							Media.chunkOffsets[i] = offset;
							readLength = loadStream.readShort();
							Media.chunkSizes[i] = readLength / 8;
							offset += readLength;
							loadStream.skipBytes(readLength);
						}
						loadStream.close();
						loadStream = null;
						App.flush();
					} catch (Exception exception) {
						System.err.println("Loading error: NFL06App.java Line: 2963");
						failLoadStep();
					}
				}
				if (tryLoadStep()) {
					try {
						App.flush();
						tempBytes = Assets.loadBytes(10);
						logoImage = new Image(16777215, tempBytes);
						tempBytes = null;
						App.flush();
					} catch (Exception exception) {
						System.err.println("Loading error: NFL06App.java Line: 2974");
						failLoadStep();
					}
				}
				// These four calls run on every frame of state 0, outside the step gating.
				Teams.init();
				Settings.init();
				Match.init();
				Match.reset();
				if (tryLoadStep()) {
					try {
						Records.load();
						App.flush();
					} catch (Exception exception) {
						System.err.println("Loading error: NFL06App.java Line: 2988");
						failLoadStep();
					}
				}
				if (tryLoadStep()) {
					try {
						introSprite = Resources.loadSprite(22);
						assetsLoaded = true;
						App.flush();
					} catch (Exception exception) {
						System.err.println("Loading error: NFL06App.java Line: 2994");
						failLoadStep();
					}
				}
				// The state switches in the same frame in which the last step succeeds.
				if (assetsLoaded) {
					dialogShown = false;
					enterState(2);
				}
				break;
			}
			case 2: {
				// The first frame only ends the setup phase; the 3000 timeout counts from entry.
				if (entering)
					entering = false;
				else if ((int) (Clock.now() - stateStartTime) > 3000) {
					Ui.resetInput();
					requestState(3);
				}
				needsRedraw = true;
				break;
			}
			case 3: {
				if ((int) (Clock.now() - stateStartTime) > 3000) {
					Ui.resetInput();
					// Entering directly moves the state in the middle of the update; stateBefore
					// then stops the tick count for this frame.
					enterState(6);
				} else
					Match.preload();
				break;
			}
			case 5: {
				// Setup phase: one step per frame, with Game.start called on each setup frame
				// outside the gating. The last step clears entering, so play begins on the next
				// frame.
				if (entering) {
					finishLoadStep();
					if (tryLoadStep())
						try {
							App.flush();
						} catch (Exception exception) {
							System.err.println("Loading error: NFL06App.java Line: 5089");
							failLoadStep();
						}
					if (tryLoadStep())
						try {
							introSprite = null;
							App.flush();
							App.flush();
						} catch (Exception exception) {
							System.err.println("Loading error: NFL06App.java Line: 5093");
							failLoadStep();
						}
					if (tryLoadStep())
						try {
							Match.load();
							App.flush();
						} catch (Exception exception) {
							System.err.println("Loading error: NFL06App.java Line: 5101");
							failLoadStep();
						}
					if (tryLoadStep())
						try {
							App.flush();
						} catch (Exception exception) {
							System.err.println("Loading error: NFL06App.java Line: 5104");
							failLoadStep();
						}
					Game.start();
					if (tryLoadStep())
						try {
							Settings.setFlag(65536, true);
							App.flush();
						} catch (Exception exception) {
							System.err.println("Loading error: NFL06App.java Line: 5110");
							failLoadStep();
						}
					if (tryLoadStep())
						try {
							Settings.save();
							App.flush();
						} catch (Exception exception) {
							System.err.println("Loading error: NFL06App.java Line: 5114");
							failLoadStep();
						}
					if (tryLoadStep())
						try {
							Settings.load();
							App.flush();
						} catch (Exception exception) {
							System.err.println("Loading error: NFL06App.java Line: 5118");
							failLoadStep();
						}
					if (tryLoadStep())
						try {
							entering = false;
							needsRedraw = true;
							App.flush();
						} catch (Exception exception) {
							System.err.println("Loading error: NFL06App.java Line: 5124");
							failLoadStep();
						}
				} else {
					splashSprite = null;
					if (!softKeysSet) {
						Ui.setSoftKey(120, 7);
						softKeysSet = true;
					}
					Game.update(Clock.now());
					// A finished game returns to the menu. Command 120 toggles Match around a
					// screen refresh while it is active, then sets flag 1 so that releaseMatch
					// keeps flag 65536.
					if (Game.finished)
						requestState(6);
					else if (Ui.commandPressed && Ui.command == 120) {
						if (Match.active)
							Match.toggle();
						Screen.refresh();
						if (Match.active) {
							Match.toggle();
							Screen.refresh();
						}
						Settings.setFlag(1, true);
						requestState(6);
					}
				}
				break;
			}
			case 6: {
				// While a popup is open the menu does nothing and waits. menuActive = false makes
				// releaseMatch run once the popup closes.
				if (Popup.instance != null) {
					entering = true;
					needsRedraw = false;
					dialogShown = true;
					menuActive = false;
					break;
				}
				// A false menuActive here means a popup has just closed.
				if (!menuActive)
					releaseMatch();
				entering = false;
				needsRedraw = true;
				dialogShown = false;
				if (!softKeysSet) {
					Ui.setSoftKey(menuMode == 0 ? 34 : 48, 7);
					Ui.setSoftKey(22, 4);
					softKeysSet = true;
				}
				menuInput:
				{
					// pollAction results: 0 nothing, 1 soft command, 2 cursor moved, 3 left or
					// right, 4 select.
					switch (pollAction()) {
						case 0:
						case 2:
						case 3: {
							needsRedraw = true;
							break menuInput;
						}
						case 1: {
							// Command 34 asks to confirm action 0 with text 12 and command 48 is
							// ignored; any other command falls through to select.
							if (Ui.command == 34) {
								askConfirm(12, 0);
								break menuInput;
							}
							if (Ui.command == 48)
								break menuInput;
						}
						case 4: {}
					}
					// With slot 0 hidden, selectedIndex 0 reads menuCommands[1], which is 29.
					switch (menuCommands[selectedIndex + (hasSecondOption ? 0 : 1)]) {
						case 26:
						case 28: {
							// Goes to state 14, which enters the match state 5 a few frames later.
							Settings.prepareMatch();
							Media.matchStarting = true;
							requestState(14);
							break;
						}
						case 27: {
							requestState(15);
							break;
						}
						case 29: {
							// With the extra slot shown, 29 and 32 first ask for confirmation
							// (text 96 or 100 chosen by flag 32768) with actions 1 and 2;
							// otherwise they act at once.
							if (hasSecondOption)
								askConfirm(Settings.hasFlag(32768) ? 96 : 100, 1);
							else
								requestState(13);
							break;
						}
						case 31: {
							requestState(10);
							break;
						}
						case 32: {
							if (hasSecondOption)
								askConfirm(Settings.hasFlag(32768) ? 96 : 100, 2);
							else {
								Teams.setupQuickMatch();
								requestState(15);
							}
							break;
						}
						case 42: {
							requestState(8);
							break;
						}
						case 45: {
							requestState(30);
							break;
						}
					}
				}
				needsRedraw = true;
				break;
			}
			case 8:
			case 10: {
				if (entering) {
					entering = false;
					needsRedraw = true;
				} else {
					if (!softKeysSet) {
						Ui.setSoftKey(15, 4);
						softKeysSet = true;
					}
					// Redraws only when scrollText reports that the page moved.
					needsRedraw = Ui.scrollText(100);
					int action = pollAction();
					if (action == 1 && Ui.command == 15)
						requestState(returnState);
				}
				break;
			}
			case 13: {
				if (!softKeysSet) {
					Ui.setSoftKey(48, 7);
					Ui.setSoftKey(22, 4);
					softKeysSet = true;
				}
				switch (pollAction()) {
					case 1: {
						// Any command except 22 cancels and returns to the menu; 22 falls through
						// to confirm.
						if (Ui.command != 22) {
							Settings.assignTeam(Settings.homeTeam, -1);
							requestState(6);
							break;
						}
					}
					case 4: {
						Teams.applySelection();
						// Keeps only bits 0x2000, 0x10, 0x8 and 0x4 of the settings flags.
						Settings.flags &= 0x201c;
						requestState(15);
						break;
					}
					case 2: {
						needsRedraw = true;
						break;
					}
					case 3: {
						// Bits 0x2008 step forward and 0x804 step back; these are the same masks
						// with which pollAction reports result 3.
						if ((Ui.keyMask & 0x2008) != 0) {
							// setupRows has three rows: home team, away team and difficulty.
							// selectedIndex, capped by itemCount, picks the row.
							switch (setupRows[selectedIndex]) {
								case 82: {
									moveSelection(1, 0);
									break;
								}
								case 83: {
									moveSelection(0, 1);
									break;
								}
								case 221: {
									// Difficulty cycles through 0, 1 and 2: forward from 2 gives
									// 0, and back from 0 gives 2.
									Settings.difficulty = (Settings.difficulty + 1) % 3;
									break;
								}
							}
							needsRedraw = true;
						} else if ((Ui.keyMask & 0x804) != 0) {
							switch (setupRows[selectedIndex]) {
								case 82: {
									moveSelection(-1, 0);
									break;
								}
								case 83: {
									moveSelection(0, -1);
									break;
								}
								case 221: {
									Settings.difficulty = Settings.difficulty == 0 ? 2 : Settings.difficulty - 1;
									break;
								}
							}
							needsRedraw = true;
						}
						break;
					}
				}
				break;
			}
			case 14: {
				// Ticks start at 0 on entry, so the request is made on the seventh update.
				if (stateTicks > 5)
					requestState(5);
				break;
			}
			case 15: {
				if (!softKeysSet) {
					Ui.setSoftKey(66, 4);
					Ui.setSoftKey(48, 7);
					softKeysSet = true;
				}
				switch (pollAction()) {
					case 1: {
						// Any command except 66 goes back: to the menu if flag 256 was set (and
						// clears it), otherwise to team setup; 66 falls through and starts the
						// match.
						if (Ui.command != 66) {
							if (Settings.hasFlag(256)) {
								Settings.setFlag(256, false);
								requestState(6);
							} else
								requestState(13);
							break;
						}
					}
					case 4: {
						requestState(14);
						needsRedraw = true;
						break;
					}
					case 2:
					case 3: {
						needsRedraw = true;
						break;
					}
				}
				break;
			}
			case 18: {
				// Redraws when the text scrolls, and always on the second frame.
				needsRedraw = Ui.scrollText(4);
				if (stateTicks == 1)
					needsRedraw = true;
				// The first frame only sets the soft keys; input is read from the next frame on.
				if (!softKeysSet) {
					Ui.setSoftKey(63, 4);
					Ui.setSoftKey(65, 7);
					softKeysSet = true;
				} else
					switch (pollAction()) {
						case 1: {
							// Any command except 63 cancels; 63 falls through to confirm.
							if (Ui.command != 63) {
								switch (pendingArg2) {
									case 3: {
										menuMode = 30;
										break;
									}
								}
								requestState(6);
								break;
							}
						}
						case 4: {
							// Confirm acts on pendingArg2: 0 and 5 open a Popup, which the menu
							// then waits on; 1 and 2 clear flag 98304 and set up the selection or
							// the quick match; 3 resets the settings.
							switch (pendingArg2) {
								case 0: {
									new Popup();
									break;
								}
								case 1: {
									Settings.setFlag(98304, false);
									Teams.setupSelection();
									requestState(13);
									break;
								}
								case 2: {
									Settings.setFlag(98304, false);
									Teams.setupQuickMatch();
									requestState(15);
									break;
								}
								case 3: {
									Settings.reset();
									requestState(6);
									break;
								}
								case 5: {
									new Popup();
									break;
								}
							}
							break;
						}
					}
				break;
			}
			case 30: {
				if (App.extraScreen.isRunning()) {
					App.extraScreen.update();
					break;
				}
				App.extraScreen.reset();
				requestState(6);
				break;
			}
		}
		// Stops at 100, so the counter cannot grow without bound, while checks such as stateTicks
		// == 1 still hold.
		if (stateBefore == state && stateTicks < 100)
			stateTicks++;
		stateElapsed = (int) (stateElapsed + delta);
		// A pending request is applied here, after the state's own work for the frame.
		if (state != nextState)
			enterState(nextState);
	}
	
	static final void render(Graphics2 g2) {
		if (entering) {
			if (state == 0) {
				// The full canvas is cleared only on the first frame or after a resume; the bar is
				// redrawn on top of it.
				if (stateTicks < 1 || forceIntro) {
					g2.setColor(0);
					g2.fillRect(0, 0, 100 * App.canvas.getWidth() / 100, 100 * App.canvas.getHeight() / 100);
				}
				// The bar is 90% of the width, centred, and 3% of the height; on a 240x320 canvas
				// it sits at x 12, y 156, is 216 wide, and fills 72 when 5 of 15 steps are done.
				int barWidth = 90 * App.canvas.getWidth() / 100;
				g2.setColor(-1);
				g2.drawRect(50 * App.canvas.getWidth() / 100 - 90 * App.canvas.getWidth() / 100 / 2, 50 * App.canvas.getHeight() / 100 - 3 * App.canvas.getHeight() / 100 / 2, barWidth, 3 * App.canvas.getHeight() / 100);
				// loadMax is still 0 during the first frame; this guard avoids dividing by zero.
				if (loadMax > 0)
					g2.fillRect(50 * App.canvas.getWidth() / 100 - 90 * App.canvas.getWidth() / 100 / 2, 50 * App.canvas.getHeight() / 100 - 3 * App.canvas.getHeight() / 100 / 2, barWidth * loadDone / loadMax, 3 * App.canvas.getHeight() / 100);
				return;
			}
			Ui.fillBackground(g2, 0);
			if (dialogShown)
				Ui.fillBackground(g2, 1251400);
			Ui.drawBox(g2, progressBox, 16777215, true);
			Ui.drawBox(g2, progressBar, 16711680, true);
			Ui.drawText(g2, Ui.panelImage, 0, 228, progressBox, 17);
			// The busy bar slides right and wraps back to the left edge
			if (progressBar.left >= Screen.bounds.right) {
				progressBar.move(0, progressBox.top, true);
				return;
			}
			progressBar.move(10, 0, false);
			return;
		}
		// Nothing is drawn before one full update in the state, and only while needsRedraw is set.
		if (stateTicks < 1 || !needsRedraw)
			return;
		switch (state) {
			case 0: {
				needsRedraw = false;
				break;
			}
			case 2: {
				Ui.fillBackground(g2, 16777215);
				g2.drawSprite(introSprite, 50 * App.canvas.getWidth() / 100, 50 * App.canvas.getHeight() / 100, 3);
				needsRedraw = false;
				break;
			}
			case 3: {
				g2.drawSprite(splashSprite, 50 * App.canvas.getWidth() / 100, 50 * App.canvas.getHeight() / 100, 3);
				needsRedraw = false;
				break;
			}
			case 5: {
				if (!entering)
					Game.paint(g2);
				break;
			}
			case 6: {
				// Stays null until setupCommands runs on the first entry into state 6.
				if (menuCommands != null)
					drawOptions(g2, menuCommands, hasSecondOption ? 0 : 1, 9);
				break;
			}
			case 8:
			case 10: {
				needsRedraw = false;
				Ui.drawPage(g2, 16777215, 17, textDirty);
				textDirty = false;
				break;
			}
			case 13: {
				drawOptions(g2, setupRows, 0, 9);
				// Each row is built in the shared textBuffer, which is cleared first. The selected
				// row is wrapped in arrows and the others are padded with two spaces on each side,
				// keeping the width the same.
				Resources.textBuffer.setLength(0);
				if (selectedIndex == 0 && cursorVisible) {
					Resources.textBuffer.append("<< ");
					Resources.textBuffer.append(Teams.all[Settings.homeTeam].name);
					Resources.textBuffer.append(" >>");
				} else {
					Resources.textBuffer.append("  ");
					Resources.textBuffer.append(Teams.all[Settings.homeTeam].name);
					Resources.textBuffer.append("  ");
				}
				drawMenuItemText(g2, 0, Resources.textBuffer, 8);
				Resources.textBuffer.setLength(0);
				if (selectedIndex == 1 && cursorVisible) {
					Resources.textBuffer.append("<< ");
					Resources.textBuffer.append(Teams.all[Settings.awayTeam].name);
					Resources.textBuffer.append(" >>");
				} else {
					Resources.textBuffer.append("  ");
					Resources.textBuffer.append(Teams.all[Settings.awayTeam].name);
					Resources.textBuffer.append("  ");
				}
				drawMenuItemText(g2, 1, Resources.textBuffer, 8);
				Resources.textBuffer.setLength(0);
				if (selectedIndex == 2 && cursorVisible) {
					Resources.textBuffer.append("<< ");
					Resources.textBuffer.append(Teams.levelNames[Settings.difficulty]);
					Resources.textBuffer.append(" >>");
				} else {
					Resources.textBuffer.append("  ");
					Resources.textBuffer.append(Teams.levelNames[Settings.difficulty]);
					Resources.textBuffer.append("  ");
				}
				drawMenuItemText(g2, 2, Resources.textBuffer, 8);
				break;
			}
			case 14: {
				Ui.fillBackground(g2, 1251400);
				break;
			}
			case 15: {
				Ui.fillBackground(g2, 1251400);
				drawHeader(g2, 9);
				drawMenuItemText(g2, 0, Teams.all[Settings.homeTeam].name, 4);
				// Row 1 shows text 95 between the two team names.
				drawMenuItem(g2, 1, 95, 1);
				drawMenuItemText(g2, 2, Teams.all[Settings.awayTeam].name, 8);
				break;
			}
			case 18: {
				needsRedraw = false;
				// The background is filled only on the third frame.
				if (stateTicks == 2)
					Ui.fillBackground(g2, 1251400);
				Ui.drawPage(g2, 16777215, 17, textDirty);
				textDirty = false;
				break;
			}
			case 30: {
				App.extraScreen.paint(g2);
				break;
			}
		}
	}
	
	/**
	 * Restarts the tick and elapsed counters; the state itself changes at the end of updateState,
	 * and a later call in the same frame overwrites an earlier one.
	 */
	static final void requestState(int next) {
		Ui.resetCommands();
		nextState = next;
		Ui.resetInput();
		stateElapsed = 0;
		stateTicks = 0;
	}
	
	private static void enterState(int newState) {
		// Set first so that the check at the end of updateState sees no pending change.
		nextState = newState;
		switch (state) {
			case 2: {
				// Re-entering state 2, as resume can do, keeps the intro sprite.
				if (nextState != 2)
					introSprite = null;
				break;
			}
			case 3: {
				splashSprite = null;
				App.flush();
				break;
			}
			case 5: {
				// Leaving the match stops the game and saves the settings.
				releaseMatch();
				Settings.save();
				break;
			}
		}
		state = newState;
		stateElapsed = 0;
		stateTicks = 0;
		needsRedraw = false;
		entering = true;
		Ui.resetInput();
		Ui.resetCommands();
		if (newState == 14) {
			Ui.setSoftKey(64, 7);
			Ui.setSoftKey(64, 4);
		}
		// These resets must come before the per-state setup, because cases such as 2 test
		// softKeysSet and set itemCount.
		softKeysSet = false;
		selectedIndex = 0;
		scrollTop = 0;
		itemCount = 0;
		switch (state) {
			case 0: {
				// Resets the counters so that loading restarts from step 0.
				clearLoadCounters();
				entering = true;
				needsRedraw = true;
				break;
			}
			case 2: {
				cursorVisible = false;
				itemCount = 1;
				stateStartTime = Clock.now();
				if (!softKeysSet) {
					Ui.setSoftKey(64, 7);
					Ui.setSoftKey(64, 4);
					softKeysSet = true;
				}
				break;
			}
			case 3: {
				cursorVisible = false;
				itemCount = 1;
				splashSprite = Resources.loadSprite(33);
				entering = false;
				needsRedraw = true;
				stateStartTime = Clock.now();
				break;
			}
			case 5: {
				entering = true;
				needsRedraw = false;
				clearLoadCounters();
				break;
			}
			case 6: {
				// setupCommands clears entering itself.
				setupCommands();
				break;
			}
			case 8: {
				TextBank.open(3);
				Resources.loadString(260, Ui.pageText);
				TextBank.close(3);
				// Appends the MIDlet-Version application property.
				Ui.pageText.append("| |Version ");
				Ui.pageText.append(AppInfo.getProperty("MIDlet-Version"));
				Ui.layoutPage(panelImage, Ui.pageArea, 0);
				Ui.setBackCommand(34);
				returnState = 6;
				textDirty = true;
				break;
			}
			case 10: {
				TextBank.open(2);
				Ui.layoutString(259, panelImage, Ui.pageArea, 0);
				textDirty = true;
				TextBank.close(2);
				returnState = 6;
				Ui.setBackCommand(34);
				break;
			}
			case 13: {
				cursorVisible = true;
				itemCount = setupRows.length;
				entering = false;
				needsRedraw = true;
				break;
			}
			case 14: {
				cursorVisible = false;
				itemCount = 1;
				entering = false;
				needsRedraw = true;
				textDirty = true;
				break;
			}
			case 15: {
				cursorVisible = false;
				itemCount = 5;
				entering = false;
				needsRedraw = true;
				break;
			}
			case 18: {
				// Lays out the confirmation text at 10,10, 20 narrower and 20 shorter than
				// pageArea.
				menuRect.set(10, 10, Ui.pageArea.width - 20, Ui.pageArea.height - 20);
				Ui.layoutString(pendingArg1, panelImage, menuRect, 3);
				returnState = 6;
				textDirty = true;
				entering = false;
				needsRedraw = true;
				break;
			}
			case 30: {
				entering = false;
				needsRedraw = true;
				TextBank.open(4);
				App.extraScreen.reset();
				break;
			}
		}
		// Clears the key timers so that a held key does not carry over into the new state.
		Ui.keyHoldTime = 0L;
		Ui.keyPressTime = 0L;
	}
	
	private static void askConfirm(int textId, int actionId) {
		pendingArg1 = textId;
		pendingArg2 = actionId;
		requestState(18);
	}
	
	static final void pause() {
		suspended = true;
		needsRedraw = false;
		if (state == 5 && Match.active) {
			Match.toggle();
			Screen.refresh();
		}
	}
	
	/**
	 * During match setup, the match is abandoned to the menu with flag 1 set. During play, command
	 * 120 is faked so that the next update leaves through the normal path.
	 */
	static final void resume() {
		forceIntro = true;
		if (state == 0 || state == 5 || state == 30) {
			if (state == 5)
				if (entering) {
					Settings.setFlag(1, true);
					enterState(6);
				} else {
					Ui.commandPressed = true;
					Ui.command = 120;
				}
			needsRedraw = true;
		} else if (state != 6 || menuMode != 0)
			enterState(state);
		suspended = false;
	}
	
	static final void requestExit() {
		needsRedraw = false;
		suspended = false;
		exitRequested = true;
	}
	
	static final void releaseAssets() {
		progressBox = null;
		progressBar = null;
		menuRect = null;
		menuRects = null;
		backgroundImage = null;
		panelImage = null;
	}
	
	private static void drawHeader(Graphics2 graphics, int index) {
		// Draws text 9 into the header row menuRects[1].
		Ui.drawText(graphics, backgroundImage, 16777215, 9, menuRects[1], 3);
	}
	
	private static void drawMenuItem(Graphics2 graphics, int index, int item, int flags) {
		// Rows outside scrollTop to scrollTop + visibleCount - 1 are skipped; with scrollTop 2,
		// index 4 is drawn two rows below menuRects[3].
		if (index < scrollTop || index >= visibleCount + scrollTop)
			return;
		menuRect.set(menuRects[3].left, menuRects[3].top + menuRects[3].height * (index - scrollTop), menuRects[3].width, menuRects[3].height);
		int color = 16777215;
		if (item == 45)
			color = 16711680;
		// The highlight for the selected row overrides the special colour of item 45.
		if (selectedIndex == index && cursorVisible)
			color = 16776960;
		Ui.drawText(graphics, panelImage, color, item, menuRect, flags | 2);
	}
	
	private static void drawMenuItemText(Graphics2 graphics, int index, Menu menu, int flags) {
		// The length is read before the visibility check.
		int length = menu.length();
		if (index < scrollTop || index >= visibleCount + scrollTop)
			return;
		menuRect.set(menuRects[3].left, menuRects[3].top + menuRects[3].height * (index - scrollTop), menuRects[3].width, menuRects[3].height);
		int color = 16777215;
		if (selectedIndex == index && cursorVisible)
			color = 16776960;
		Ui.drawBuffer(graphics, panelImage, color, menu, 0, length, menuRect, flags | 2);
	}
	
	/**
	 * Checks soft commands first, then navigation keys, then select. Moving down stops at the last
	 * row and scrolls when the cursor leaves the window: with visibleCount 5, scrollTop 0 and
	 * selectedIndex 4, down gives 5 and scrollTop 1.
	 */
	private static int pollAction() {
		int result = 0;
		if (Ui.commandPressed)
			result = 1;
		else if (Ui.keyEvent) {
			if ((Ui.actionMask & 0x1ef0f) != 0) {
				if ((Ui.keyMask & 0x8002) != 0) {
					if (selectedIndex != itemCount - 1 && ++selectedIndex >= scrollTop + visibleCount)
						scrollTop++;
					result = 2;
				} else if ((Ui.keyMask & 0x201) != 0) {
					if (selectedIndex != 0 && --selectedIndex < scrollTop)
						scrollTop--;
					result = 2;
				} else if ((Ui.keyMask & 0x2008) != 0 || (Ui.keyMask & 0x804) != 0)
					result = 3;
			} else if ((Ui.actionMask & 0x1010) != 0)
				result = 4;
		}
		return result;
	}
	
	private static void drawOptions(Graphics2 graphics, int[] options, int first, int count) {
		Ui.fillBackground(graphics, 1251400);
		drawHeader(graphics, 9);
		// Empty -1 slots are skipped but keep their row position.
		for (int i = first; i < options.length; i++)
			if (options[i] != -1)
				drawMenuItem(graphics, i - first, options[i], 4);
	}
	
	static final void setupCommands() {
		// Starts at five slots plus one per available extra. With neither extra the list is 0, 29,
		// 32, 31, 42; with only the extra screen it is 0, 29, 32, 45, 31, 42. With only Extras
		// available, the last slot stays -1 because index is not advanced after 42.
		int count = 5;
		if (App.extraScreen.isAvailable())
			count++;
		if (Extras.available())
			count++;
		int index = 0;
		menuCommands = new int[count];
		for (int i = 0; i < count; i++)
			menuCommands[i] = -1;
		menuCommands[index++] = 0;
		menuCommands[index++] = 29;
		menuCommands[index++] = 32;
		if (App.extraScreen.isAvailable())
			menuCommands[index++] = 45;
		menuCommands[index++] = 31;
		menuCommands[index] = 42;
		cursorVisible = true;
		// Slot 0 is shown and its command is chosen by the flags: 28 when 32768 and 65536 are both
		// set, 27 with 32768 alone, otherwise 26.
		if (Settings.hasFlag(98304)) {
			itemCount = menuCommands.length;
			hasSecondOption = true;
			if (Settings.hasFlag(32768))
				if (Settings.hasFlag(65536))
					menuCommands[0] = 28;
				else
					menuCommands[0] = 27;
			else
				menuCommands[0] = 26;
		} else {
			itemCount = menuCommands.length - 1;
			hasSecondOption = false;
		}
		entering = false;
		needsRedraw = true;
		App.flush();
	}
	
	private static void releaseMatch() {
		Game.stop();
		App.flush();
		// Flag 65536 is kept only when flag 1 is set, which happens when the player leaves the
		// match or it is abandoned on resume.
		if (!Settings.hasFlag(1))
			Settings.setFlag(65536, false);
		menuActive = true;
	}
	
	private static void moveSelection(int dx, int dy) {
		// Wraps each team index within Teams.all and repeats until home and away differ: with home
		// 5, away 6 and dx 1, home reaches 6, matches away, and moves on to 7.
		do {
			if ((Settings.homeTeam += dx) == Teams.all.length)
				Settings.homeTeam = 0;
			else if (Settings.homeTeam < 0)
				Settings.homeTeam = Teams.all.length - 1;
			if ((Settings.awayTeam += dy) == Teams.all.length)
				Settings.awayTeam = 0;
			else if (Settings.awayTeam < 0)
				Settings.awayTeam = Teams.all.length - 1;
		} while (Settings.homeTeam == Settings.awayTeam);
	}
	
	static final boolean isInRange(int value) {
		// True for 0 through 21.
		if (value < 22 && value >= 0)
			return true;
		return false;
	}
	
	/**
	 * The result overflows int once either difference passes 46340.
	 */
	static final int distanceSquared(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		return dx * dx + dy * dy;
	}
	
	static final int approxSqrt(int value) {
		// Picks a bracket, shifts the value right by 2k so the table index falls in 64..255 (or
		// 0..255 below 256), and scales the entry by 2^(k-4). Each two bits of input shift match
		// one bit of output shift. For 100000 this gives shiftTable[97] << 1. Negative input
		// returns -1.
		if (value >= 65536) {
			if (value >= 16777216) {
				if (value >= 268435456) {
					if (value >= 1073741824)
						return shiftTable[value >> 24] << 8;
					return shiftTable[value >> 22] << 7;
				}
				if (value >= 67108864)
					return shiftTable[value >> 20] << 6;
				return shiftTable[value >> 18] << 5;
			}
			if (value >= 1048576) {
				if (value >= 4194304)
					return shiftTable[value >> 16] << 4;
				return shiftTable[value >> 14] << 3;
			}
			if (value >= 262144)
				return shiftTable[value >> 12] << 2;
			return shiftTable[value >> 10] << 1;
		}
		if (value >= 256) {
			if (value >= 4096) {
				if (value >= 16384)
					return shiftTable[value >> 8];
				return shiftTable[value >> 6] >> 1;
			}
			if (value >= 1024)
				return shiftTable[value >> 4] >> 2;
			return shiftTable[value >> 2] >> 3;
		}
		if (value >= 0)
			return shiftTable[value] >> 4;
		return -1;
	}
	
	static final int angleLookup(int dx, int dy, boolean flag) {
		int absX = dx;
		if (dx < 0)
			absX = -absX;
		int absY = dy;
		if (dy < 0)
			absY = -absY;
		// Quadrant 0 is dx >= 0 with dy <= 0, 1 is dx >= 0 with dy > 0, 2 is dx < 0 with dy > 0,
		// and 3 is dx < 0 with dy <= 0.
		int quadrant = 0;
		if (dy > 0)
			quadrant++;
		if (dx < 0)
			quadrant = 3 - quadrant;
		int sector;
		// Sector 0 when |dx| > 2|dy|, 1 when |dx| > |dy| / 2, otherwise 2; dx -10 with dy 3 gives
		// quadrant 2, sector 0, index 6.
		if (absX > absY << 1)
			sector = 0;
		else if (absX > absY / 2)
			sector = 1;
		else
			sector = 2;
		return angleTable[quadrant * 3 + sector];
	}
	
	private static void clearLoadCounters() {
		loadDone = 0;
		loadTotal = 0;
		loadStep = 0;
		loadMax = 0;
	}
	
	// Loading runs one new step per frame; steps already completed are skipped
	static final boolean tryLoadStep() {
		// On frame n only call n - 1 succeeds: earlier calls find loadStep below loadDone, and
		// later calls find loadDone equal to loadTotal.
		if (loadStep == loadDone && loadDone < loadTotal) {
			loadDone++;
			loadStep++;
			return true;
		}
		loadStep++;
		return false;
	}
	
	static final void failLoadStep() {
		// Removes the step from the done count; the rest of this frame's calls fail, and the next
		// frame retries the same step.
		loadDone--;
	}
	
	private static void finishLoadStep() {
		// Keeps the largest call count seen as the bar's full length. A new step is granted only
		// if the last one succeeded; otherwise the error is logged and loadTotal stays the same,
		// so the failed step runs again.
		if (loadStep > loadMax)
			loadMax = loadStep;
		loadStep = 0;
		if (loadDone == loadTotal)
			loadTotal++;
		else
			System.err.println("Last loading update failed");
	}
}
