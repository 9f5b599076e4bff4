/*
 * Runs a turn-based tactics game on a 128 by 160 pixel canvas. Its own thread calls handleInput,
 * update, repaint and serviceRepaints once per frame, and nearly all behaviour hangs off the short
 * field state, which setState changes after running exit actions for the old value and entry
 * actions for the new one. Key callbacks set bits in pressedKeys; handleInput turns newly pressed
 * bits into cursor, menu, list and dialog actions, while update drives loading, unit animation,
 * battles, turns and level flow. The map is tileGrid, whose four layers per tile hold the terrain
 * tile, the unit id, the building index and a move or attack mark that the range, path and drawing
 * code all share. Items are two-byte arrays owned by the items vector and referenced from unit
 * slots and category lists; levels, item data, layouts and texts come from resources, while
 * options and progress go to record stores.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the Canvas that is drawn and the Runnable of its own game thread; the static
 * instance field lets other classes reach the one object the constructor registers.
 */
public final class GameState extends Canvas implements Runnable
{
	/**
	 * Each key code matches the keyBits entry at the same index, and keyPressed and keyReleased
	 * set or clear that bit. The direction bits are 1, 2, 4 and 8, which scrollCursor turns into
	 * left, right, up and down moves. So entries 5, 6, 9 and 10 press two directions at once and
	 * move the cursor diagonally.
	 */
	public int[] keyCodes =
	{
		52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11,
	};

	/**
	 * Beyond the directions, 0x10 is the select bit that most states act on, and 0x40 backs out of
	 * most screens. handleInput clears 0x20 and 0x40 after each key change, so those two act once
	 * per press.
	 */
	public int[] keyBits =
	{
		1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024,
	};

	/**
	 * Written by the key callbacks on the event thread and partly cleared by handleInput on the
	 * game thread; both sides change it under the object's lock.
	 */
	public short pressedKeys;
	/**
	 * The value of pressedKeys when handleInput last saw a change. XOR with the current bits gives
	 * exactly the bits pressed or released since then.
	 */
	public short prevKeys;
	public boolean paused;
	/**
	 * Sampled once at the top of each loop pass, so every timer compared against it within one
	 * frame sees the same time.
	 */
	public static long frameTime;
	public long nextFrameAt;
	public Thread gameThread = null;
	public boolean quit;
	public Random random = new Random( System.currentTimeMillis() );
	public SlotSelector gameMenu;
	public SlotSelector unitActionMenu;
	public SlotSelector choiceMenu;
	public SlotSelector titleMenu;
	public SlotSelector infoMenu;
	public SlotSelector quitMenu;
	public SlotSelector difficultyMenu;
	public SlotSelector optionsMenu;
	public SlotSelector preparationMenu;
	public SlotSelector itemActionMenu;
	public SlotSelector unitListMenu;
	/**
	 * When set, layoutMenu leaves the menu's cursor where it was instead of resetting it.
	 * layoutMenu and setState clear it again, so it lasts for one layout only.
	 */
	public boolean keepMenuPosition;
	public SlotSelector activeMenu;
	public int menuX;
	public int menuY;
	/**
	 * While this is set, paint redraws the state's static background, panels and menus, then
	 * clears it; the moving parts of each state are drawn on every paint.
	 */
	public boolean dirty;
	/**
	 * After buildPath, entries pathIndex down to 0 of pathBuffer run from the tile next to the
	 * unit out to the destination; each entry is {tileX, tileY}.
	 */
	public int pathIndex;
	public final byte[][] pathBuffer = new byte[10][2];
	/**
	 * Largest upper range of the two weapon slots. computeMoveRange sets it, and spreadMove uses
	 * it to mark how far attacks reach from the edge of the move area.
	 */
	public int maxRange;
	public Player rangeUnit;
	/**
	 * One {min, max} distance pair per weapon slot, filled by loadRange from getItemStat(slot, 0)
	 * and getItemStat(slot, 1). collectTargets accepts a tile when its distance lies inside either
	 * pair.
	 */
	public final byte[][] rangeBuffers = new byte[2][2];
	public final byte[] rangeSlots =
	{
		0, 1,
	};
	/**
	 * The 25 units of all groups, indexed by unit id; ids in tileGrid layer 1, in candidateIds and
	 * in the groups all point into this array.
	 */
	public Player[] players;
	/**
	 * Deployment tiles {tileX, tileY} from the level file. startPositionCount of them are valid,
	 * and that count also limits how many party units can be deployed.
	 */
	public final byte[][] startPositions = new byte[8][2];
	public int startPositionCount;
	/**
	 * Ids of the units collectTargets found in range, candidateCount entries long; candidateIndex
	 * is the one the target cursor shows.
	 */
	public byte[] candidateIds;
	public int candidateCount;
	public int candidateIndex;
	public int selectedUnit;
	public int attackSlot;
	public Player defender;
	public Player attacker;
	/**
	 * Text colour of each unit-list row, indexed by name text id minus 35. The value 10526880
	 * marks a row as not selected, and toggleListEntry compares against it.
	 */
	public int[] unitListColors = new int[13];
	public int selectedCount;
	/**
	 * Flag bits in the order writeFlagIcons tests them; flagIcon turns each bit into an image
	 * index for the text escape.
	 */
	public final int[] flagBits =
	{
		4, 1, 8, 2,
	};
	/**
	 * One byte row per item id, loaded from /bt.d. Columns used here: [0] category (list and icon
	 * index), [1] name text for menus, [2] price in steps of 50 gold, [3] skill level needed, [4]
	 * and [5] minimum and maximum range, [6] uses when new (0 means unlimited), [8] number of
	 * property pairs. From [9] come the {property, value} pairs that getItemProperty searches.
	 */
	public byte[][] itemData = new byte[0][];
	public final byte[] reachColumns =
	{
		4, 5,
	};
	/**
	 * Every item the game tracks, each a {item id, uses left} array. Units, inventory and shop
	 * lists hold references to these same arrays, and saves record each item by its index here.
	 */
	public Vector items;
	/**
	 * Arrays released by readGame; obtainSlot reuses them before it makes a new array.
	 */
	public final Vector freeSlots = new Vector();
	/**
	 * One row per building type: [0] image, [1] name text, [2] and [3] flag offsets inside the
	 * tile, [4] defence bonus and [5] recovery (shown in tile info and loaded into
	 * terrainModifiers), and [6] 1 when ownership is drawn and capture is offered.
	 */
	public final byte[][] buildingTypes =
	{
		{ 46, 1, 2, 20, 2, 0, 1, 1, 2, 1, },
		{ 39, 2, 2, 20, 1, 0, 1, 1, 3, 10, },
		{ 48, 3, 7, 9, 2, 1, 1, 1, 1, 1, },
		{ 15, 4, 8, 10, 1, 1, 1, 1, 6, 2, },
		{ 47, 5, 3, 20, 3, 0, 1, 1, 0, 1, },
		{ 40, 6, 3, 21, 1, 2, 1, 1, 7, 5, },
		{ 16, 7, 3, 22, 1, 0, 1, 1, 15, 20, },
		{ 50, 8, 7, 14, 2, 0, 1, 1, 14, 1, },
		{ 21, 9, 4, 28, 1, 0, 0, 0, },
		{ 38, 10, 0, 0, 1, 0, 0, 0, },
		{ 49, 11, 0, 0, 0, 0, 0, 0, },
		{ 0, 9, 4, 28, 1, 1, 0, 0, },
	};
	/**
	 * Up to 20 buildings from the level, each {tileX, tileY, type, owner group or -1}. tileGrid
	 * layer 2 holds the index into this array.
	 */
	public final byte[][] buildings = new byte[20][4];
	public static int buildingCount;
	/**
	 * Indexed [tileX][tileY][layer] and always 20 by 20. Layer 0 is the terrain tile, 1 a unit id
	 * or -1, 2 a building index or -1, and 3 the range mark: 0 and up is moves left, -1 unmarked,
	 * -2 or below attack area. fillLayer and clearBlockedMarks sweep all 20 by 20 tiles; other
	 * access is bounded by inMap.
	 */
	public byte[][][] tileGrid;
	/**
	 * One row per terrain type from terrainType: [0] defence bonus and [1] move cost, where 127
	 * marks a tile no unit can enter. Type 2 costs 3, and spreadMove also keeps classes 0 and 9
	 * off any tile whose cost equals that value.
	 */
	public final byte[][] terrainTable =
	{
		{ 0, 1, },
		{ -1, 2, },
		{ 3, 3, },
		{ 0, 1, },
		{ 0, 127, },
		{ 0, 1, },
		{ 0, 1, },
		{ 1, 2, },
		{ 0, 127, },
		{ 0, 127, },
	};
	/**
	 * Effect list passed to Player.applyEffects. Only indexes 2 and 4 are rewritten, per
	 * tile, by loadTerrainModifiers.
	 */
	public final byte[] terrainModifiers =
	{
		2, 0, 0, 6, 0,
	};
	/**
	 * Added to every terrain byte that loadLevel reads, before the byte is stored in layer 0.
	 */
	public static int tileOffset = 0;
	/**
	 * The three pairs of groups whose mutual sideFlags loadLevel reads, one byte per pair. The
	 * value is stored on both groups, so the relation is symmetric.
	 */
	public final byte[][] allyPairs =
	{
		{ 0, 1, },
		{ 0, 2, },
		{ 1, 2, },
	};
	/**
	 * Every 80 ms, update adds pulseStep to cursorPulse and flips the step at 0 and 2. This gives
	 * 0, 1, 2, 1, 0, 1 and so on, so drawCursor's box grows and shrinks by up to 2 px on each
	 * side.
	 */
	public long blinkTime;
	public byte cursorPulse;
	public byte pulseStep = 1;
	public int level;
	public int savedLevel;
	/**
	 * Read from the full level data. In state 31, update opens the preparation menu when
	 * openShopAtStart is 1, or else the intro chain when showIntroAtStart is 1.
	 */
	public byte openShopAtStart;
	public byte showIntroAtStart;
	public boolean turnEnded;
	/**
	 * state is the current screen or phase, and setState stores the value it replaced in
	 * previousState, which many back keys return to. returnState is set by callers before a
	 * waiting state (54, 55, 112) that moves on to it.
	 */
	public short state;
	public short previousState;
	public short returnState;
	public int difficulty;
	public boolean soundOn;
	public boolean musicOn;
	public boolean vibrationOn;
	public boolean tutorialOn;
	public boolean showTileInfo;
	public UnitGroup[] groups;
	public int currentGroup;
	public int turnNumber;
	/**
	 * Row 1 holds up to ten level flags and row 0 up to ten party flags; loadLevel reads both.
	 */
	public final byte[][] levelFlags = new byte[2][10];
	public int levelResult;
	public static GameState instance;
	public Image[] images;
	public Image splashImage;
	public Image loadingImage;
	public Image tilesImage;
	/**
	 * Colour per group index. drawUnit and the battle names pick one by stats[3], and the battle
	 * screen ORs 0x999999 onto it to lighten it.
	 */
	public static final int[] teamColors =
	{
		0xff,
		0xff0000,
		0x00ff00,
	};
	public int cameraX;
	public int cameraY;
	public int cursorX;
	public int cursorY;
	public int targetX;
	public int targetY;
	/**
	 * Map size in tiles and in pixels, 16 pixels per tile. maxCameraX and maxCameraY are the
	 * largest camera offsets, and 0 when the map fits the screen.
	 */
	public short mapWidth;
	public short mapHeight;
	public short mapPixelWidth;
	public short mapPixelHeight;
	public short maxCameraX;
	public short maxCameraY;
	/**
	 * Repeat timing for held direction keys. scrollCursor moves only when scrollDelay ms have
	 * passed since lastScrollTime; heldDirections holds the direction bits still in force.
	 */
	public long scrollDelay;
	public long lastScrollTime;
	public short heldDirections;
	/**
	 * Indexes of text slots reserved by setupTextSlots and rewritten at run time by writeNumber
	 * and similar calls.
	 */
	public int textSlotBase;
	public int bonusTextSlot;
	public int itemInfoText;
	public int pointsText;
	public int numberText;
	public int statText;
	public int hpText;
	/**
	 * 1 runs the battle at normal pace. The back key in state 100 sets 2, which applies damage in
	 * one step and triples the experience steps per frame.
	 */
	public byte battleSpeed;
	public long timer;
	public byte battlePhase;
	public boolean playerAttacking;
	public int weaponExpGain;
	public int armorExpGain;
	public int weaponSkill;
	public long flashTime;
	public boolean flashVisible = true;
	public boolean flashScreen = false;
	public byte shake = 0;
	/**
	 * Per battle side: [0] unit id, [1] damage still to apply (negative heals), [2] flags. The
	 * flags are 1 side finished, 4 miss, 8 doubled damage, 0x10 a blow that cancels the other
	 * side's, 0x20 lethal blow, 0x40 strikes first, and 0x80 a fallen unit no longer drawn.
	 * setupBattle puts the party's side at index 0, which is drawn on the left.
	 */
	public short[][] combatants = new short[2][3];
	public Player leftUnit;
	public Player rightUnit;
	public byte activeSide;
	public boolean messageShown;
	public boolean mapVisible;
	public boolean skipAnimation = false;
	public int delayCounter;
	/**
	 * Ten lists per kind, indexed by item category itemData[id][0]. Each holds references into
	 * items, so removing an entry from a list does not remove the item itself.
	 */
	public Vector[] inventory = new Vector[10];
	public Vector[] shopStock = new Vector[10];
	public Vector[] currentList;
	public short callerState;
	public int equipSlot;
	/**
	 * Screen layouts from /bt.d; drawLayout reads each element as a short array. [0] is the
	 * element kind, [1] a value or id (negative hides most kinds), [2] and [3] the position, [4]
	 * and [5] size or extra values, [6] an anchor or colour index.
	 */
	public short[][][] layouts = new short[0][][];
	/**
	 * Modifier indexes shown as bonus lines in the battle preview; line n uses text 246 + n.
	 */
	public final int[] bonusStats =
	{
		3, 5, 4,
	};
	public byte[] shopStockData = new byte[0];
	/**
	 * Image index per item category, -1 where a category has none; fillItemsPage picks a fallback
	 * image in that case.
	 */
	public short[] categoryIcons =
	{
		37, 23, 36, 24, 25, 22, 29, 26, -1, 35,
	};
	public short gold = 0;
	/**
	 * Per building type, how many the group on the transfer screen owns; buildingKinds counts the
	 * types with at least one.
	 */
	public byte[] buildingCounts = new byte[8];
	public byte buildingKinds;
	public int listSize;
	public int listIndex;
	public int listTop;
	public int category;
	/**
	 * The unit the info screens and tile box show. updateTileInfo sets it from the tile under the
	 * cursor, so it is -1 when that tile is empty.
	 */
	public int infoUnit;
	public int infoPage;
	public int transferGroup;
	public boolean extraCategory;
	/**
	 * Revives left. reviveUnit spends one, and loadLevel adds one per full level load from level 9
	 * on.
	 */
	public byte reviveCount;
	/**
	 * Palette that layouts and drawing code pick by index. drawPanel uses [10] for borders and [8]
	 * for fills, and separator lines use [9].
	 */
	public int[] colors =
	{
		0xffffff,
		0xffff00,
		0xfd5351,
		0x44ff48,
		0x999999,
		0x5182fd,
		0xb867fc,
		0xff9047,
		0x211d19,
		0xb27437,
		0xa0420a,
	};
	public int winConditionCount;
	public int loseConditionCount;
	/**
	 * Up to eight conditions each, stored as byte streams: [0] length, then opcodes with operands
	 * that conditionMet reads.
	 */
	public final byte[][] winConditions = new byte[8][25];
	public final byte[][] loseConditions = new byte[8][25];
	public boolean levelFinished;
	private int terrainName;
	private int terrainRecovery;
	private int terrainBonus;
	private int infoBoxX;
	private int unitBoxX;
	/**
	 * One flag per tutorial state 500 to 518 (tutorialSlot maps a state to its index). A flag is
	 * set once that tutorial text has been shown, and the flags are saved with the game.
	 */
	private byte[] tutorialSeen;
	private short currentTutorial;
	public String recordName;
	public RecordStore recordStore;
	/**
	 * Paging state for text dialogs and the scroll screens. textLine is the current text id or
	 * line, kept between firstLine and lastLine, and textOffset is where wrapping starts inside
	 * it. nextTextOffset is what the last wrapText call returned, negative when everything fitted.
	 */
	public short textLine;
	public short firstLine;
	public short lastLine;
	public short nextTextOffset;
	public short textOffset;
	public short textWidth;
	public short textHeight;
	public short textId;
	/**
	 * 0 when no dialog is open; 1 and 5 page through text lines, 2 is a timed popup, 3 a
	 * full-screen text and 4 a yes/no box. While it is nonzero, handleInput and update serve only
	 * the dialog.
	 */
	public short dialogType;
	/**
	 * The state closeDialog enters when the dialog ends; -1 means stay in the current state.
	 */
	private short nextState = -1;
	public int dialogText;
	public int dialogIcon;
	public int dialogHalfHeight;
	public short dialogConfirmState;
	public short dialogCancelState;
	public int leftSoftIcon = -1;
	public int rightSoftIcon = -1;
	/**
	 * MIDP Graphics anchor values, picked by index from layout data; for example 20 is TOP|LEFT
	 * and 3 centres both ways.
	 */
	public int[] anchors =
	{
		4, 8, 1, 20, 24, 36, 40, 3,
	};
	/**
	 * Loading steps done, 0 to 6; the loading bar fills 64 * loadProgress / 6 px.
	 */
	public byte loadProgress = 0;
	public BitmapFont font;
	public boolean musicPlaying;
	public boolean soundPlayed;
	/**
	 * playSound skips clip 6 while musicOn is off. currentSound is the last clip started and the
	 * only one stopSound stops.
	 */
	public AudioClip[] sounds = new AudioClip[7];
	public int currentSound = 0;

	/**
	 * Registers the object in the static instance before anything else, so other classes can reach
	 * it.
	 */
	public GameState()
	{
		instance = this;
		previousState = 0;
		state = 0;
	}

	/**
	 * The thread starts before the state is set, so its first passes can run while state is still
	 * 0, which update and paint ignore. State 20 then starts loading. Exceptions here are
	 * discarded.
	 */
	public final void start()
	{
		try
		{
			gameThread = new Thread( this );
			gameThread.start();

			quit = false;
			setFullScreenMode( true );

			setState( (short) 20 );
			Display.getDisplay( GM.instance ).setCurrent( this );
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Setting dirty makes paint rebuild the static part of the screen after the canvas was hidden.
	 */
	public final void resume()
	{
		paused = false;
		dirty = true;
	}

	public final void pause()
	{
		paused = true;
		stopSound();
	}

	public final void hideNotify()
	{
		pause();
	}

	public final void showNotify()
	{
		resume();
	}

	/**
	 * Each pass sleeps 50 ms and runs a frame only when 62 ms have passed since the last one and
	 * the game is not paused. With short frames, one pass in two runs a frame, about every 100 ms.
	 */
	public final void run()
	{
		while ( !quit )
		{
			frameTime = System.currentTimeMillis();

			if ( ( frameTime >= nextFrameAt ) && !paused )
			{
				nextFrameAt = frameTime + 62L;

				// Lets playSound start at most one clip per frame.
				soundPlayed = false;

				// State 10 is the quit request: the loop ends, sound stops and the application is
				// told it is finished.
				if ( state == 10 )
				{
					quit = true;

					stopSound();

					gameThread = null;
					GM.instance.notifyDestroyed();
				}
				else
				{
					handleInput();
					update();

					repaint();
					serviceRepaints();
				}
			}

			try
			{
				Thread.sleep( 50L );
			}
			catch ( Exception e )
			{
			}
		}
	}

	/**
	 * Falls back to the first party unit when the cursor is on an empty tile, then opens the info
	 * screen.
	 */
	private void showUnitInfo()
	{
		infoUnit = tileGrid[pixelToTileX( cursorX )][pixelToTileY( cursorY )][1];

		if ( infoUnit < 0 )
		{
			infoUnit = groups[0].unitIds[0];
		}

		setState( (short) 506 );
	}

	/**
	 * Scans from the end of keyCodes; the first match wins, and unknown keys are ignored.
	 */
	public final synchronized void keyPressed( int keyCode )
	{
		for ( int i = keyCodes.length - 1; i >= 0; i-- )
		{
			if ( keyCode == keyCodes[i] )
			{
				pressedKeys |= keyBits[i];
				return;
			}
		}
	}

	public final synchronized void keyReleased( int keyCode )
	{
		for ( int i = keyCodes.length - 1; i >= 0; i-- )
		{
			if ( keyCode == keyCodes[i] )
			{
				pressedKeys &= ~keyBits[i];
				return;
			}
		}
	}

	private void handleInput()
	{
		// The scrolling states 62 and 63 act on held keys every frame, not just on new presses, so
		// holding up or down keeps scrolling.
		if ( ( pressedKeys != 0 ) && ( dialogType == 0 ) )
		{
			switch ( state )
			{
				case 62:
				case 63:
					if ( ( pressedKeys & 4 ) != 0 )
					{
						if ( --textLine < firstLine )
							textLine = firstLine;
					}
					else
					{
						if ( ( pressedKeys & 8 ) == 0 )
							break;

						if ( ++textLine > lastLine )
							textLine = lastLine;
					}

					dirty = true;
					scrollTextTo( textLine );

					break;

				default:
					break;
			}
		}

		// Everything below runs only on frames where some key bit changed.
		if ( prevKeys != pressedKeys )
		{
			keys:
			{
				short pressed;

				// Only the newly pressed bits. Example: prevKeys 0x01 and pressedKeys 0x11 give
				// 0x10 & 0x11 = 0x10, so the held direction is not repeated.
				if ( ( pressed = (short) ( ( prevKeys ^ pressedKeys ) & pressedKeys ) ) != 0 )
				{
					// An open dialog takes every key press, and the current state sees none.
					if ( dialogType != 0 )
					{
						switch ( dialogType )
						{
							// Paged text. 0x20 closes at once, and a lone up key goes back to the
							// start of the line or to the previous line. Down or 0x40 first shows
							// the rest of the current line, then moves to the next; moving past
							// lastLine closes the dialog.
							case 1:
							case 5:
								if ( ( pressed & 0x20 ) != 0 )
								{
									closeDialog();
									break;
								}

								if ( pressed == 4 )
								{
									if ( textOffset > 0 )
									{
										textOffset = 0;
										break;
									}

									textLine--;

									if ( textLine < firstLine )
										textLine = firstLine;

									break;
								}

								if ( ( pressed != 8 ) && ( ( pressed & 0x40 ) == 0 ) )
									break;

								if ( nextTextOffset >= 0 )
								{
									textOffset = nextTextOffset;
									break;
								}

								textLine++;

								if ( textLine > lastLine )
								{
									textLine = lastLine;
									closeDialog();
									break;
								}

								textOffset = 0;
								break;

							case 2:
								closeDialog();
								break;

							// The full-screen text pages only with 0x40 and closes after the last
							// line.
							case 3:
								if ( ( pressed & 0x40 ) != 0 )
								{
									if ( nextTextOffset >= 0 )
									{
										textOffset = nextTextOffset;
										break;
									}

									textLine++;

									if ( textLine > lastLine )
									{
										textLine = lastLine;
										closeDialog();
										break;
									}

									textOffset = 0;
								}
								break;

							// In the yes/no box, 0x40 enters dialogCancelState and 0x20 enters
							// dialogConfirmState; each is followed by closeDialog.
							case 4:
								if ( ( pressed & 0x40 ) != 0 )
								{
									setState( dialogCancelState );
									closeDialog();
									break;
								}

								if ( ( pressed & 0x20 ) != 0 )
								{
									setState( dialogConfirmState );
									closeDialog();
								}
								break;

							default:
								break;
						}
					}
					else
					{
						// While 0x100 is held, the info and list screens draw a detail overlay, so
						// a new press must force a full redraw.
						if ( ( ( pressedKeys & 0x100 ) != 0 )
								&& ( ( state == 511 ) || ( state == 510 ) || ( state == 513 ) || ( state == 506 ) || ( state == 509 ) ) )
						{
							dirty = true;
						}

						switch ( state )
						{
							case 26:
								setState( (short) 60 );
								break keys;

							case 29:
								// Map input works only on the party's turn (group 0).
								if ( currentGroup == 0 )
								{
									pressDirections( pressedKeys );

									if ( ( pressed & 0x80 ) != 0 )
									{
										showTileInfo = !showTileInfo;
									}

									if ( ( pressed & 0x20 ) != 0 )
									{
										fillLayer( 3, (byte) -1 );
										setState( (short) 65 );
									}

									// Selecting a unit always shows its move range, but only a
									// unit of the current group becomes selected and moves on to
									// state 501.
									if ( ( pressed & 0x10 ) != 0 )
									{
										fillLayer( 3, (byte) -1 );

										int tileX = pixelToTileX( cursorX );
										int tileY = pixelToTileY( cursorY );
										byte id;

										// A unit can be picked only when stats[25] equals stats[30].
										// Its move range is shown even for units of other teams,
										// but only the current team's unit is selected.
										if ( ( ( id = tileGrid[tileX][tileY][1] ) != -1 )
												&& ( players[id].stats[25] == players[id].stats[30] ) )
										{
											computeMoveRange( players[id] );

											if ( players[id].stats[3] == currentGroup )
											{
												selectedUnit = id;
												setState( (short) 501 );
											}
										}
									}

									if ( ( pressed & 0x200 ) != 0 )
									{
										showUnitInfo();
									}
								}

								// On the party's turn, the back key ends the turn once it is
								// flagged as ended. Before that, it cycles to the next unit still
								// ready and scrolls there through state 160.
								if ( ( ( pressed & 0x40 ) != 0 ) && ( currentGroup == 0 ) )
								{
									if ( turnEnded )
									{
										endTurn();
									}
									else
									{
										fillLayer( 3, (byte) -1 );

										if ( selectedUnit == -1 )
										{
											selectedUnit = nextReadyUnit( 0 );
										}
										else
										{
											int next;

											if ( ( next = nextReadyUnit( selectedUnit ) ) != -1 )
												selectedUnit = next;
										}

										if ( selectedUnit != -1 )
											followTo( pixelToTileX( players[selectedUnit].posX ),
													pixelToTileY( players[selectedUnit].posY ) );
									}
								}

								break keys;

							case 56:
							case 57:
							case 58:
							case 60:
							case 61:
							case 65:
							case 66:
							case 67:
							case 68:
							case 75:
							case 502:
							case 507:
							case 508:
							case 518:
								handleMenuKey( pressed );
								break keys;

							// Target choice: any direction moves to the next candidate in a loop.
							// Select opens the battle preview, or starts the battle directly for a
							// healer.
							case 59:
								if ( ( pressed & 0x40 ) != 0 )
									setState( (short) 56 );

								if ( ( pressed & 0xf ) != 0 )
								{
									if ( ++candidateIndex >= candidateCount )
									{
										candidateIndex = 0;
									}

									Player target = players[candidateIds[candidateIndex]];

									moveCursor( target.posX, target.posY, 16 );
								}

								if ( ( pressed & 0x10 ) != 0 )
								{
									if ( !players[selectedUnit].isHealer() )
									{
										setState( (short) 503 );
									}
									else
									{
										startBattle( selectedUnit, candidateIds[candidateIndex], attackSlot );
									}
								}

								break keys;

							case 62:
							case 63:
								if ( ( ( pressedKeys & 0x10 ) == 0 ) && ( ( pressedKeys & 0x40 ) == 0 ) )
									break keys;

								setState( (short) 60 );
								break keys;

							case 100:
								if ( ( pressedKeys & 0x40 ) != 0 )
								{
									rightSoftIcon = -1;
									battleSpeed = 2;
								}

								break keys;

							case 210:
								if ( ( pressed & 0x40 ) != 0 )
									setState( (short) 29 );

								break keys;

							case 300:
								if ( ( pressed & 0x40 ) != 0 )
									setState( (short) 493 );

								break keys;

							// Move choice: back resets the unit and returns to the map. Select
							// moves only to a tile with a move mark that is free or holds the unit
							// itself.
							case 501:
								pressDirections( pressedKeys );

								if ( ( pressed & 0x40 ) != 0 )
								{
									players[selectedUnit].setState( (short) 0 );
									fillLayer( 3, (byte) -1 );

									setState( (short) 29 );
								}

								if ( ( pressed & 0x10 ) != 0 )
								{
									int tileX = pixelToTileX( cursorX );
									int tileY = pixelToTileY( cursorY );

									if ( canMoveTo( players[selectedUnit], tileX, tileY ) )
										moveUnit( players[selectedUnit], tileX, tileY );
								}

								break keys;

							case 503:
								if ( ( ( pressed & 0x20 ) == 0 ) && ( ( pressed & 0x10 ) == 0 ) )
								{
									if ( ( pressed & 0x40 ) != 0 )
										setState( (short) 59 );

									break keys;
								}

								startBattle( selectedUnit, candidateIds[candidateIndex], attackSlot );
								break keys;

							// Leaves the switch without breaking out of the block, so the info
							// navigation after it runs.
							case 506:
								break;

							case 509:
								if ( ( pressed & 0x40 ) != 0 )
								{
									setState( (short) 508 );
									break keys;
								}

								if ( ( ( pressed & 0x10 ) != 0 ) && ( infoPage == 0 ) )
								{
									openItemActions( listIndex );
									break keys;
								}

								break;

							// In the shop, 0x20 switches to the inventory list; the other keys
							// share the inventory handling below.
							case 511:
								if ( ( pressed & 0x20 ) != 0 )
								{
									setState( (short) 510 );
									break keys;
								}

								// falls through
							case 510:
								if ( ( pressed & 0x40 ) != 0 )
								{
									setState( callerState );
									break keys;
								}

								if ( ( pressed & 0x20 ) != 0 )
								{
									setState( (short) 511 );
									break keys;
								}

								if ( ( pressed & 0x10 ) != 0 )
								{
									// Only non-empty lists can be picked from, and only rows that
									// fillItemList did not grey (column 5 is 0).
									if ( ( currentList[category].size() > 0 ) && ( layouts[5][listIndex - listTop][5] == 0 ) )
									{
										// Coming from the equipment screen, the picked item is
										// bought or taken from the inventory and put into
										// equipSlot at once. itemIndex is found before the list
										// changes. For 238, the item being replaced goes back into
										// the inventory.
										if ( callerState == 509 )
										{
											short itemIndex = (short) items.lastIndexOf( getFromList( currentList, category, listIndex ) );

											if ( state == 511 )
											{
												buyItem();
											}
											else
											{
												removeFromList( currentList, category, listIndex );
											}

											if ( itemActionMenu.ids[itemActionMenu.index] == 238 )
											{
												byte[] previous = players[infoUnit].items[equipSlot];

												players[infoUnit].equip( equipSlot, itemIndex );

												addToList( inventory, items.lastIndexOf( previous ) );
											}
											else if ( itemActionMenu.ids[itemActionMenu.index] == 236 )
											{
												players[infoUnit].equip( equipSlot, itemIndex );
											}

											setState( (short) 509 );
										}
										else if ( state == 510 )
										{
											if ( !isPriceless( getFromList( currentList, category, listIndex ) ) )
											{
												showSellAction();
											}
										}
										else
										{
											showBuyAction();
										}
									}

									break keys;
								}

								// Up and down move within the category and refresh the rows,
								// detail box and gold line. Left and right change category with
								// wrap-around.
								if ( moveListCursor( pressed, currentList[category].size() ) )
								{
									fillItemList( currentList, category, listTop );
									showItemDetails( getFromList( currentList, category, listIndex ) );
									showGold( currentList );

									break keys;
								}

								if ( ( pressed & 1 ) != 0 )
								{
									category--;
									category = selectCategory( currentList, category );

									break keys;
								}

								if ( ( pressed & 2 ) != 0 )
								{
									category++;
									category = selectCategory( currentList, category );
								}

								break keys;

							// Building screen: left and right step through the groups, up and down
							// through the building kinds.
							case 513:
								if ( ( pressed & 0x40 ) != 0 )
								{
									setState( (short) 29 );
									break keys;
								}

								if ( ( pressed & 2 ) != 0 )
								{
									nextTransferGroup( 1 );
									break keys;
								}

								if ( ( pressed & 1 ) != 0 )
								{
									nextTransferGroup( -1 );
									break keys;
								}

								if ( moveListCursor( pressed, buildingKinds ) )
								{
									updateBuildingInfo();
								}

								break keys;

							default:
								break keys;
						}

						// unit information screens (506, 509)
						if ( ( ( pressed & 0x200 ) == 0 ) && ( ( pressed & 0x40 ) == 0 ) )
						{
							if ( ( pressed & 0x20 ) != 0 )
							{
								infoUnit = nextMember( infoUnit, state == 506 );
								showInfoPage( infoPage );
							}
							else if ( moveListCursor( pressed, listSize ) )
							{
								switch ( infoPage )
								{
									case 0:
										showItemDetails( players[infoUnit].items[listIndex] );
										break;

									default:
										break;
								}
							}
							else if ( ( pressed & 1 ) != 0 )
							{
								infoPage = showInfoPage( infoPage - 1 );
							}
							else if ( ( pressed & 2 ) != 0 )
							{
								infoPage = showInfoPage( infoPage + 1 );
							}
						}
						else
						{
							setState( previousState );
						}
					}
				}
			}

			// Clears the one-shot bits under the lock. Because they never stay set across frames,
			// each press acts once and no release edge is reported for them.
			synchronized ( this )
			{
				pressedKeys &= ~0x20;
				pressedKeys &= ~0x40;
			}

			short released;

			// Bits that were set before and are now clear.
			if ( ( ( released = (short) ( ( prevKeys ^ pressedKeys ) & prevKeys ) ) != 0 ) && ( dialogType == 0 ) )
			{
				if ( ( ( released & 0x100 ) != 0 )
						&& ( ( state == 511 ) || ( state == 510 ) || ( state == 513 ) || ( state == 506 ) || ( state == 509 ) ) )
				{
					dirty = true;
				}

				switch ( state )
				{
					// Releasing keys on the map resets the held directions to the keys still down,
					// so scrolling stops in the released direction.
					case 29:
					case 501:
						heldDirections = pressedKeys;
						break;

					default:
						break;
				}
			}

			// Recorded last, so the next change is measured from this frame.
			prevKeys = pressedKeys;
		}
	}

	/**
	 * Marks the selected unit as done (state 5), clears the range marks, deselects the unit and
	 * returns to the map. updateCursorInfo may then move on to the win, loss or end-of-turn
	 * states.
	 */
	public final void finishUnitTurn()
	{
		players[selectedUnit].setState( (short) 5 );
		fillLayer( 3, (byte) -1 );

		selectedUnit = -1;

		setState( (short) 29 );
		updateCursorInfo();
	}

	/**
	 * keys is the newly pressed mask, and the switch matches it exactly, so a press that combines
	 * bits matches no case.
	 */
	private void handleMenuKey( short keys )
	{
		if ( activeMenu != null )
		{
			Player unit = null;

			if ( selectedUnit != -1 )
				unit = players[selectedUnit];

			// Text id of the highlighted entry; menu actions are chosen by text id except where
			// the state decides.
			short textId = activeMenu.ids[activeMenu.index];

			switch ( keys )
			{
				// Left closes the options menu unless it was opened from the title screen, and it
				// closes the info and quit submenus back to the game menu.
				case 1:
					switch ( state )
					{
						case 61:
							if ( previousState != 60 )
							{
								setState( previousState );
							}
							break;

						case 67:
						case 68:
							setState( (short) 65 );
							break;

						default:
							break;
					}
					return;

				// Right opens a submenu through state 112, which draws the game menu once and then
				// enters returnState, so the submenu appears over it.
				case 2:
					switch ( textId )
					{
						case 208:
							returnState = 67;
							setState( (short) 112 );
							break;

						case 209:
							returnState = 68;
							setState( (short) 112 );
							break;

						case 210:
							returnState = 61;
							setState( (short) 112 );
							break;

						case 234:
							setState( (short) 61 );
							break;

						default:
							break;
					}
					return;

				// Up and down move the menu cursor and force a redraw.
				case 4:
					dirty = true;
					activeMenu.advance( true );
					return;

				case 8:
					dirty = true;
					activeMenu.advance( false );
					return;

				case 16:
					switch ( state )
					{
						// Weapon choice: the chosen slot is stored and target selection begins.
						case 56:
							attackSlot = activeMenu.index;
							setState( (short) 59 );
							return;

						// Choosing the second weapon runs the same unequip and equip swap as
						// startBattle, then the unit's turn ends.
						case 57:
							if ( activeMenu.index != 0 )
							{
								unit.equip( 1, unit.unequip( 0 ) );
							}

							finishUnitTurn();
							return;

						// Item use: menu rows 0 to 2 are item slots 3 to 5. hpBefore lets the heal
						// amount be shown after the effects are applied.
						case 58:
						{
							int slot = 3 + activeMenu.index;
							short hpBefore = unit.stats[22];

							unit.applyItem( slot );

							byte itemId;

							// item 70 also affects allied neighbours
							if ( ( itemId = unit.items[slot][0] ) == 70 )
							{
								// Player.DIRECTIONS gives the four neighbour offsets. Only allied,
								// non-healer units on the map get the item's effects.
								for ( int dir = 0; dir < 4; dir++ )
								{
									int tileX = pixelToTileX( unit.posX ) + Player.DIRECTIONS[dir][0];
									int tileY = pixelToTileY( unit.posY ) + Player.DIRECTIONS[dir][1];
									byte neighborId;
									Player neighbor;

									if ( inMap( tileX, tileY ) && ( ( neighborId = tileGrid[tileX][tileY][1] ) != -1 )
											&& !( neighbor = players[neighborId] ).isHealer()
											&& groups[unit.stats[3]].isAllied( neighbor ) )
									{
										neighbor.applyEffects( itemData[itemId], 8 );
										neighbor.startEffect( 44, 3 );
									}
								}
							}

							// The item is used up before the turn ends, and the effect popups
							// start afterwards. State 54 waits for the unit animations, then
							// returns to whatever state finishUnitTurn left.
							consumeItem( unit, slot );
							finishUnitTurn();

							// Item 70 also shows effect 44 on the user unless the user is a
							// healer; otherwise a positive HP change shows effect 41 with the
							// amount.
							if ( ( itemId == 70 ) && !unit.isHealer() )
							{
								unit.startEffect( 44, 3 );
							}
							else
							{
								int gain;

								if ( ( gain = unit.stats[22] - hpBefore ) > 0 )
								{
									unit.startEffect( 41, gain );
								}
							}

							returnState = state;
							setState( (short) 54 );
							return;
						}

						case 66:
							// New game: resets all 19 tutorial flags, then starts level 1 from
							// nothing, as a restart without a save does.
							difficulty = difficultyMenu.index;

							for ( int i = 0; i < 19; i++ )
							{
								tutorialSeen[i] = 0;
							}

							savedLevel = -1;
							continueOrRestart();
							return;

						case 75:
						{
							// Item actions 236 to 240, chosen from the equipment screen or from a
							// list.
							switch ( activeMenu.ids[activeMenu.index] )
							{
								case 236:
								case 238:
								{
									// Opens the inventory on the category that fits the slot:
									// slots 0 and 1 show category 0, slot 2 category 5, and later
									// slots category 8.
									if ( equipSlot < 2 )
										category = 0;
									else if ( equipSlot == 2 )
										category = 5;
									else
										category = 8;

									callerState = 509;
									setState( (short) 510 );
									return;
								}

								case 237:
									addToList( inventory, players[infoUnit].unequip( equipSlot ) );
									break;

								// Selling from the equipment screen takes the item out of its
								// slot; selling from a list sells the item and removes it from
								// that list.
								case 239:
								{
									if ( previousState == 509 )
									{
										sellItem( (byte[]) items.elementAt( players[infoUnit].unequip( equipSlot ) ) );
										break;
									}

									sellItem( (byte[]) currentList[category].elementAt( listIndex ) );
									removeFromList( currentList, category, listIndex );
									break;
								}

								// Buying creates or refills an item, files it in the inventory and
								// takes the price from gold.
								case 240:
									addToList( inventory, addItem( getFromList( shopStock, category, listIndex )[0] ) );
									buyItem();
									break;

								default:
									break;
							}

							setState( previousState );
							return;
						}

						case 508:
							toggleDeploy( activeMenu.ids[activeMenu.index], 16777215 );
							return;

						case 518:
							reviveUnit( activeMenu.ids[activeMenu.index] );
							return;

						default:
							// Entries of the main, title, game, options and preparation menus,
							// told apart by text id.
							switch ( textId )
							{
								case 189:
								case 190:
								case 191:
									setState( (short) 56 );
									return;

								case 192:
									// Capture ends the unit's turn inside captureBuilding; the
									// tile info and conditions are refreshed afterwards.
									captureBuilding( unit );
									updateCursorInfo();
									return;

								case 193:
									finishUnitTurn();
									return;

								case 194:
									setState( (short) 57 );
									return;

								case 195:
									setState( (short) 58 );
									return;

								case 196:
									setState( (short) 66 );
									return;

								case 197:
									setState( (short) 494 );
									return;

								case 199:
								case 234:
									setState( (short) 61 );
									// Option pairs: either text of a pair toggles the same
									// setting, and refreshOptions then swaps which one shows.
									return;

								case 200:
									setState( (short) 62 );
									return;

								case 201:
									setState( (short) 63 );
									return;

								case 202:
									setState( (short) 10 );
									return;

								case 203:
									setState( (short) 29 );
									return;

								case 204:
									endTurn();
									return;

								case 208:
									returnState = 67;
									setState( (short) 112 );
									return;

								case 209:
									returnState = 68;
									setState( (short) 112 );
									return;

								case 210:
									returnState = 61;
									setState( (short) 112 );
									return;

								case 211:
									setState( (short) 29 );
									showUnitInfo();
									return;

								case 212:
									setState( (short) 210 );
									break;

								case 213:
									setState( (short) 513 );
									return;

								case 214:
									setState( (short) 496 );
									return;

								case 215:
									stopSound();
									setState( (short) 60 );
									return;

								case 218:
								case 219:
									soundOn = !soundOn;
									refreshOptions( soundOn );
									return;

								case 220:
								case 221:
									dirty = true;
									musicOn = !musicOn;
									refreshOptions( musicOn );
									return;

								case 222:
								case 223:
									vibrationOn = !vibrationOn;
									// Vibrates once, so the new setting can be felt when it is
									// turned on.
									vibrate();
									refreshOptions( vibrationOn );
									return;

								case 224:
								case 225:
									tutorialOn = !tutorialOn;
									refreshOptions( tutorialOn );
									return;

								case 226:
								case 227:
									showTileInfo = !showTileInfo;
									refreshOptions( showTileInfo );
									return;

								case 228:
									setState( (short) 508 );
									return;

								// Opening the inventory or shop from the menu with no equip slot
								// shows every category as usable. callState records this menu as
								// the state to return to.
								case 229:
									equipSlot = -1;
									callState( (short) 510 );
									return;

								case 230:
									equipSlot = -1;
									callState( (short) 511 );
									return;

								case 231:
									showReviveList();
									setState( (short) 518 );
									return;

								case 232:
									setState( (short) 498 );
									return;

								case 235:
									stopSound();
									setState( (short) 60 );
									return;

								default:
									break;
							}
							break;
					}
					break;

				// 0x20 closes the game menu, or on the deploy list opens the info screen for the
				// highlighted unit.
				case 32:
					switch ( state )
					{
						case 65:
							setState( (short) 29 );
							break;

						case 508:
							infoUnit = findMember( unitListMenu.ids[unitListMenu.index] );
							setState( (short) 509 );
							break;

						default:
							break;
					}
					return;

				// Back key. In state 502 it undoes the move: enterLevel is called on the unit, and
				// its move range is recomputed before returning to move choice.
				case 64:
					switch ( state )
					{
						case 56:
						case 57:
						case 58:
							setState( (short) 502 );
							break;

						case 61:
						case 75:
							setState( previousState );
							break;

						case 65:
							setState( (short) 29 );
							break;

						case 66:
							setState( (short) 60 );
							break;

						case 67:
						case 68:
							setState( (short) 65 );
							break;

						case 502:
							unit.enterLevel();
							fillLayer( 3, (byte) -1 );
							computeMoveRange( unit );
							setState( (short) 501 );
							break;

						case 508:
						case 518:
							setState( (short) 507 );
							break;

						default:
							break;
					}
					return;

				default:
					break;
			}
		}
	}

	/**
	 * Scales nextInt down by MAX_VALUE / bound and drops the sign. Example: bound 100 gives the
	 * divisor 21474836, and nextInt 1073741823 then gives 49. A bound of 0 or less returns 0.
	 */
	public final int randomInt( int bound )
	{
		if ( bound > 0 )
		{
			return Math.abs( random.nextInt() / ( Integer.MAX_VALUE / bound ) );
		}

		return 0;
	}

	/**
	 * Returns -1, 0 or 1 by the sign of value.
	 */
	public static byte sign( int value )
	{
		if ( value < 0 )
			return -1;

		if ( value > 0 )
			return 1;

		return 0;
	}

	/**
	 * Each option has two texts: textId, shown while the option is off, and textId + 1, shown
	 * while it is on. setSlot with true hides an entry.
	 */
	private void setToggle( int textId, boolean on )
	{
		optionsMenu.setSlot( textId, !on );
		optionsMenu.setSlot( textId + 1, on );
	}

	/**
	 * After a toggle the visible text moves between the two entries of its pair. Moving `index`
	 * by one keeps the cursor on it: `up` is true when the entry that is now visible comes first.
	 */
	private void refreshOptions( boolean up )
	{
		dirty = true;
		setToggle( 218, soundOn );
		setToggle( 220, musicOn );
		setToggle( 222, vibrationOn );
		setToggle( 224, tutorialOn );
		setToggle( 226, showTileInfo );

		if ( up )
			optionsMenu.index--;
		else
			optionsMenu.index++;

		if ( musicOn )
		{
			if ( ( previousState == 60 ) && !musicPlaying )
			{
				playSound( 6 );
				musicPlaying = true;
			}
		}
		else
		{
			stopSound();
		}

		keepMenuPosition = true;
		optionsMenu.reset( false );
	}

	/**
	 * Sizes the menu from its widest text plus 8 px, and from 13 px per visible row plus 4, capped
	 * at menu.total rows. includeHidden counts hidden texts too, so the options menu keeps one
	 * width when texts toggle.
	 */
	private void layoutMenu( SlotSelector menu, boolean includeHidden )
	{
		// Example: 5 visible entries with total 7 give height 5 * 13 + 4 = 69; with 9 visible
		// entries the height stays at 7 rows, 95.
		int rows;

		if ( ( rows = menu.countFreeInRange( 0, menu.size - 1 ) ) > menu.total )
			rows = menu.total;

		int widest = 0;

		for ( int i = 0; i < menu.size; i++ )
		{
			int width;

			if ( ( includeHidden || ( menu.flags[i] == 0 ) ) && ( ( width = font.getRowWidth( menu.ids[i] ) ) > widest ) )
				widest = width;
		}

		menu.width = widest + 8;
		menu.height = rows * 13 + 4;

		if ( !keepMenuPosition )
		{
			menu.reset( true );
		}

		keepMenuPosition = false;
	}

	/**
	 * Resets the clip to the whole screen, then fills a 2 px border in colors[10] and the inside
	 * in colors[8].
	 */
	private void drawPanel( Graphics graphics, int x, int y, int width, int height )
	{
		graphics.setClip( 0, 0, 128, 160 );
		graphics.setColor( colors[10] );
		graphics.fillRect( x - 2, y - 2, width + 4, height + 4 );
		graphics.setColor( colors[8] );
		graphics.fillRect( x, y, width, height );
	}

	private void drawFrame( Graphics graphics, int x, int y, int width, int height )
	{
		drawPanel( graphics, x, y, width, height );
	}

	/**
	 * A title adds a 13 px row and may widen the frame. Rows beyond menu.total are counted but
	 * not drawn, which sizes the scroll bar.
	 */
	private void drawMenu( Graphics graphics, SlotSelector menu, int x, int y, boolean centered, int titleId, int[] itemColors )
	{
		int width = menu.width;
		int height = menu.height;
		int lineY = y + 4;

		// A title wider than the entries widens the frame to the title's width plus 8 px.
		if ( titleId >= 0 )
		{
			int titleWidth = font.getRowWidth( titleId ) + 4 + 4;

			if ( menu.width < titleWidth )
				width = titleWidth;

			height += 13;
		}

		drawFrame( graphics, x - 7, y - 7, width + 14, height + 14 );

		if ( titleId >= 0 )
		{
			lineY -= 6;

			font.drawRowFlags( graphics, titleId, x + width / 2, lineY - 2, 1, 16777215 );
			graphics.setClip( 0, 0, 128, 160 );
			graphics.setColor( colors[9] );
			graphics.drawLine( x, lineY + 12 - 2, x + width, lineY + 12 - 2 );

			lineY += 19;
		}

		// Starts at menu.cursor, the first entry in view. Hidden entries (flags not 0) take no
		// row, and the highlight box is drawn for menu.index.
		int index = menu.cursor;
		int shown = 0;
		int startY = lineY;

		do
		{
			if ( menu.flags[index] == 0 )
			{
				if ( index == menu.index )
				{
					graphics.setColor( 16776960 );
					graphics.setClip( 0, 0, 128, 160 );
					graphics.drawRect( x - 4, lineY - 1, width + 8 - 1, 12 );
				}

				if ( shown < menu.total )
				{
					int color;

					if ( itemColors != null )
						color = itemColors[index];
					else
						color = 16777215;

					if ( centered )
						font.drawRowFlags( graphics, menu.ids[index], x + width / 2, lineY, 1, color );
					else
						font.drawRowFlags( graphics, menu.ids[index], x + 4, lineY, 4, color );

					lineY += 13;
				}

				shown++;
			}

			index++;
		}
		while ( index < menu.size );

		// A scroll bar appears once the visible entries from the cursor on, plus the cursor,
		// exceed menu.total.
		if ( shown + menu.cursor > menu.total )
		{
			graphics.setClip( 0, 0, 128, 160 );
			drawScrollBar( graphics, x + width, startY + 6 - 4, 4, height - 13 - startY + y + 4, menu.index, index,
					colors[9] );
		}
	}

	/**
	 * Needs layer 3 filled by computeMoveRange. Returns false for an unmarked tile or when the
	 * target is the unit's own tile. Example: 3 moves and a target two tiles right over cost-1
	 * ground mark 3, 2 and 1. Entries 0 to 2 are then target, middle and start, and pathIndex ends
	 * at 1.
	 */
	public final boolean buildPath( int tileX, int tileY )
	{
		pathIndex = -1;

		if ( tileGrid[tileX][tileY][3] != -1 )
		{
			pathIndex++;
			pathBuffer[pathIndex][0] = (byte) tileX;
			pathBuffer[pathIndex][1] = (byte) tileY;

			tracePath( pathBuffer[pathIndex] );

			if ( --pathIndex >= 0 )
				return true;

			return false;
		}

		return false;
	}

	/**
	 * Climbs to the neighbour with the most moves left, which leads back toward the unit, until no
	 * neighbour is higher. Among equal neighbours, the first found wins, which is the highest
	 * direction index.
	 */
	private void tracePath( byte[] position )
	{
		int bestDir = 0;
		byte start;
		byte best = start = tileGrid[position[0]][position[1]][3];

		for ( int dir = 3; dir >= 0; dir-- )
		{
			int nextX = position[0] + Player.DIRECTIONS[dir][0];
			int nextY = position[1] + Player.DIRECTIONS[dir][1];
			byte value;

			if ( inMap( nextX, nextY ) && ( ( value = tileGrid[nextX][nextY][3] ) > best ) )
			{
				best = value;
				bestDir = dir;
			}
		}

		if ( best != start )
		{
			pathIndex++;
			pathBuffer[pathIndex][0] = (byte) ( position[0] + Player.DIRECTIONS[bestDir][0] );
			pathBuffer[pathIndex][1] = (byte) ( position[1] + Player.DIRECTIONS[bestDir][1] );

			tracePath( pathBuffer[pathIndex] );
		}
	}

	/**
	 * Slot 2's item effects are applied for the calculation and reverted afterwards, so
	 * modifiers[2], the move allowance written on the unit's tile, includes them.
	 */
	public final void computeMoveRange( Player unit )
	{
		unit.applyItem( 2 );

		short tileX = unit.stats[1];
		short tileY = unit.stats[2];

		candidateCount = 0;
		candidateIndex = 0;
		tileGrid[tileX][tileY][3] = unit.modifiers[2];
		// maxRange must be set before spreadMove, which uses it for the attack ring.
		maxRange = Math.max( unit.getItemStat( 0, 1 ), unit.getItemStat( 1, 1 ) );
		rangeUnit = unit;
		spreadMove( tileX, tileY );
		// Removes the attack marks that spreadMove placed on impassable tiles.
		clearBlockedMarks();
		unit.revertItem( 2 );
	}

	/**
	 * Depth-first flood from a tile, carrying the moves left in layer 3. A neighbour is revisited
	 * when it is reached with more moves left than before. Example: arriving with 4 moves on a
	 * tile that costs 1 writes 3 there.
	 */
	private void spreadMove( int tileX, int tileY )
	{
		byte moves = tileGrid[tileX][tileY][3];
		byte newTiles = 0;
		int blocked = 0;

		for ( int dir = 3; dir >= 0; dir-- )
		{
			int nextX = tileX + Player.DIRECTIONS[dir][0];
			int nextY = tileY + Player.DIRECTIONS[dir][1];

			if ( inMap( nextX, nextY ) )
			{
				int cost = moveCost( rangeUnit, nextX, nextY );
				int left = moves - cost;
				short unitClass = rangeUnit.stats[4];

				// Classes 0 and 9 cannot enter tiles whose cost equals terrain type 2's cost,
				// however many moves they have left.
				if ( ( cost == terrainTable[2][1] ) && ( ( unitClass == 0 ) || ( unitClass == 9 ) ) )
				{
					left = -1;
				}

				if ( left >= 0 )
				{
					byte current;

					// Marks of -1 and below, attack marks included, are overwritten; a move mark
					// is kept only if it is already at least as high.
					if ( ( ( current = tileGrid[nextX][nextY][3] ) <= -1 ) || ( current < left ) )
					{
						if ( current == -1 )
							newTiles++;

						tileGrid[nextX][nextY][3] = (byte) left;

						spreadMove( nextX, nextY );
					}
				}
				else
				{
					blocked = 1;
				}
			}
		}

		// A tile that opened no new tiles, or that had a neighbour out of reach, lies on the edge
		// of the area, so the attack area is spread from it.
		if ( ( newTiles == 0 ) || ( blocked != 0 ) )
			markAttackArea( tileX, tileY, maxRange );
	}

	private void loadRange( int index, Player unit )
	{
		for ( int bound = 1; bound >= 0; bound-- )
			rangeBuffers[index][bound] = (byte) unit.getItemStat( rangeSlots[index], bound );
	}

	/**
	 * Loads both weapon ranges and scans out to the larger upper bound.
	 */
	public final void computeAttackRange( Player unit )
	{
		byte widest = 0;

		for ( int i = 1; i >= 0; i-- )
		{
			loadRange( i, unit );

			for ( int bound = 1; bound >= 0; bound-- )
			{
				if ( rangeBuffers[i][bound] > widest )
					widest = rangeBuffers[i][bound];
			}
		}

		collectTargets( unit, widest );
	}

	/**
	 * The other slot's range becomes {0, 0}, which no distance matches, because the unit's own
	 * tile at distance 0 is skipped.
	 */
	private void computeWeaponRange( Player unit, int index )
	{
		loadRange( index, unit );
		rangeBuffers[( index + 1 ) % 2][0] = 0;
		rangeBuffers[( index + 1 ) % 2][1] = 0;

		collectTargets( unit, rangeBuffers[index][1] );
	}

	/**
	 * Scans the square of side 2 * reach + 1 around the unit using Manhattan distance, and marks
	 * passable tiles inside either weapon range as -2. Example: a unit at (5,5) with range 1 to 2
	 * accepts (6,6) at distance 2, but not (7,6) at distance 3.
	 */
	private void collectTargets( Player unit, int reach )
	{
		int unitX = pixelToTileX( unit.posX );
		int unitY = pixelToTileY( unit.posY );

		candidateCount = 0;
		candidateIndex = 0;

		for ( int tileX = unitX - reach; tileX <= unitX + reach; tileX++ )
		{
			for ( int tileY = unitY - reach; tileY <= unitY + reach; tileY++ )
			{
				int steps;

				if ( inMap( tileX, tileY ) && ( ( steps = Math.abs( unitX - tileX ) + Math.abs( unitY - tileY ) ) != 0 ) )
				{
					for ( int i = 1; i >= 0; i-- )
					{
						if ( ( steps >= rangeBuffers[i][0] ) && ( steps <= rangeBuffers[i][1] ) )
						{
							if ( moveCost( null, tileX, tileY ) < 127 )
								tileGrid[tileX][tileY][3] = -2;

							byte id = tileGrid[tileX][tileY][1];

							if ( isEnemy( unit, id ) && canUseOn( unit, players[id], i ) )
							{
								// An enemy is listed once, even when both weapons reach it.
								candidateIds[candidateCount++] = id;
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sweeps all 20 by 20 tiles and resets attack marks on tiles that moveCost treats as
	 * impassable back to -1.
	 */
	private void clearBlockedMarks()
	{
		for ( int tileX = 19; tileX >= 0; tileX-- )
		{
			for ( int tileY = 19; tileY >= 0; tileY-- )
			{
				if ( ( tileGrid[tileX][tileY][3] <= -2 ) && ( moveCost( null, tileX, tileY ) >= 127 ) )
					tileGrid[tileX][tileY][3] = -1;
			}
		}
	}

	/**
	 * The mark is -2 minus the reach left after this step, so a deeper mark means more reach.
	 * Example: reach 2 marks the neighbours -3 and their neighbours -2. Tiles with moves left (0
	 * and up) are never overwritten, and a tile is rewritten only with a deeper mark.
	 */
	private void markAttackArea( int tileX, int tileY, int reach )
	{
		reach--;

		for ( int dir = 3; dir >= 0; dir-- )
		{
			int nextX = tileX + Player.DIRECTIONS[dir][0];
			int nextY = tileY + Player.DIRECTIONS[dir][1];
			byte value;

			if ( inMap( nextX, nextY ) && ( ( value = tileGrid[nextX][nextY][3] ) > -2 - reach ) && ( value <= -1 ) )
			{
				tileGrid[nextX][nextY][3] = (byte) ( -2 - reach );

				if ( reach > 0 )
				{
					markAttackArea( nextX, nextY, reach );
				}
			}
		}
	}

	/**
	 * Hands out the start positions in order to the party units not in state 8, walking the party
	 * from its last member, then lets the party refresh.
	 */
	private void placeDeployedUnits()
	{
		int index = groups[0].unitCount - 1;
		int position = 0;

		for ( ; index >= 0; index-- )
		{
			Player unit;

			if ( ( unit = players[groups[0].unitIds[index]] ).stats[26] != 8 )
			{
				unit.stats[1] = (short) startPositions[position][0];
				unit.stats[2] = (short) startPositions[position][1];

				position++;
			}
		}

		groups[0].refresh();
	}

	/**
	 * The path is built before layer 3 is cleared, because buildPath reads the marks. State 55
	 * waits for the move. A mounted unit plays clip 0 and other units clip 1, except class 4;
	 * staying in place plays nothing.
	 */
	public final void moveUnit( Player unit, int tileX, int tileY )
	{
		buildPath( tileX, tileY );
		unit.setState( (short) 2 );

		fillLayer( 3, (byte) -1 );

		returnState = 29;

		setState( (short) 55 );

		if ( ( tileX != unit.stats[1] ) || ( tileY != unit.stats[2] ) )
		{
			if ( unit.isMounted() )
			{
				playSound( 0 );
				return;
			}

			if ( unit.stats[4] != 4 )
			{
				playSound( 1 );
			}
		}
	}

	/**
	 * Distance in tiles along the grid (Manhattan), taken from the units' pixel positions.
	 */
	public final int distance( Player unit, Player other )
	{
		return Math.abs( pixelToTileX( unit.posX ) - pixelToTileX( other.posX ) )
				+ Math.abs( pixelToTileY( unit.posY ) - pixelToTileY( other.posY ) );
	}

	/**
	 * A unit is never its own enemy, and -1 means no unit. Class 5 units target groups their own
	 * group has sideFlags 1 toward; all other units target groups with sideFlags 0.
	 */
	public final boolean isEnemy( Player unit, byte id )
	{
		if ( id != -1 )
		{
			if ( id == unit.stats[0] )
			{
				return false;
			}

			Player other = players[id];
			int relation = 0;

			if ( unit.stats[4] == 5 )
			{
				relation = 1;
			}

			if ( groups[unit.stats[3]].sideFlags[other.stats[3]] == relation )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Class 5 units cannot use item types 60 or 58 on a target already at full HP (stats[22] at
	 * least stats[27]).
	 */
	public static boolean canUseOn( Player unit, Player other, int slot )
	{
		int itemType;

		if ( ( unit.stats[4] == 5 ) && ( ( ( itemType = unit.getItemId( slot ) ) == 60 ) || ( itemType == 58 ) )
				&& ( other.stats[22] >= other.stats[27] ) )
		{
			return false;
		}

		return true;
	}

	/**
	 * True when the tile distance lies within the minimum and maximum range of the item in the
	 * slot.
	 */
	public final boolean inRange( Player unit, Player other, int slot )
	{
		int steps;

		if ( ( ( steps = distance( unit, other ) ) >= unit.getItemStat( slot, 0 ) ) && ( steps <= unit.getItemStat( slot, 1 ) ) )
		{
			return true;
		}

		return false;
	}

	/**
	 * Works out the whole exchange in advance and stores it through setupBattle; the battle screen
	 * only plays it back. Equipment and terrain modifiers are applied to both units before the
	 * rolls and removed after them.
	 */
	public final void startBattle( int attackerId, int defenderId, int slot )
	{
		attacker = players[attackerId];
		defender = players[defenderId];

		groups[defender.stats[3]].onAttack( defender, attacker );
		attacker.syncTileFromPos();
		attacker.enterLevel();

		if ( slot != 0 )
		{
			attacker.equip( 1, attacker.unequip( 0 ) );
		}

		applyModifiers( attacker );
		applyModifiers( defender );

		byte attackerFlags = 0;
		byte defenderFlags = 0;
		byte[] counterWeapon = defender.items[0];
		int attackerDamage = 0;
		int defenderDamage = 0;

		distance( attacker, defender );

		int attackerHits = 1;
		boolean attackerHeals = attacker.isHealer();
		boolean defenderHeals = defender.isHealer();
		int attackerDouble = 0;
		int defenderDouble = 0;

		// Percent rolls: randomInt(100) below the hit chance is a hit. A hit with positive damage
		// by a non-healer is doubled when a second roll is below modifiers[3].
		if ( randomInt( 100 ) < attacker.getHitChance( defender ) )
		{
			if ( ( ( attackerDamage = attacker.computeDamage( defender ) ) > 0 ) && ( randomInt( 100 ) < attacker.modifiers[3] )
					&& !attackerHeals )
			{
				attackerDouble = 1;
				attackerDamage *= 2;
				attackerFlags = 8;
			}
		}
		else
		{
			attackerHits = 0;
			attackerFlags = 4;
		}

		int counters = 0;

		// There is no counter when either side heals or the defender has nothing in slot 0. A
		// clean single hit can block the counter with a roll under modifiers[4] (flag 0x10).
		// Otherwise the defender counters if the attacker is within its slot 0 range.
		if ( !attackerHeals && !defenderHeals && ( counterWeapon != null ) )
		{
			if ( ( attackerHits != 0 ) && ( attackerDouble == 0 ) && ( randomInt( 100 ) < attacker.modifiers[4] ) )
			{
				attackerFlags |= 0x10;
			}
			else if ( inRange( defender, attacker, 0 ) )
			{
				counters = 1;
			}
		}

		if ( counters != 0 )
		{
			int strikesFirst = 0;

			// The defender strikes first (0x40) only when both rolls against modifiers[5] go its
			// way. If it then hits without doubling and rolls under modifiers[4], the attacker's
			// blow is cancelled.
			if ( ( randomInt( 100 ) < defender.modifiers[5] ) && ( randomInt( 100 ) >= defender.modifiers[5] ) )
			{
				defenderFlags = 64;
				strikesFirst = 1;
			}

			if ( randomInt( 100 ) < defender.getHitChance( attacker ) )
			{
				if ( ( ( defenderDamage = defender.computeDamage( attacker ) ) > 0 ) && ( randomInt( 100 ) < defender.modifiers[3] ) )
				{
					defenderDamage *= 2;
					defenderDouble = 1;
					defenderFlags |= 8;
				}
			}
			else
			{
				defenderFlags |= 4;
			}

			if ( ( strikesFirst != 0 ) && ( defenderDouble == 0 ) && ( randomInt( 100 ) < defender.modifiers[4] ) )
			{
				defenderFlags |= 0x10;
				attackerFlags |= 1;
				attackerDamage = 0;
			}
		}
		else
		{
			// Flag 1 on the defender means its side has nothing to do.
			defenderFlags = 1;
		}

		// A healer's damage is the HP change its item would make: the effects are applied to
		// measure it, then the HP is put back. Example: 10 HP rising to 15 gives -5, which
		// updateBattle later adds one point at a time.
		if ( attackerHeals )
		{
			short hp = defender.stats[22];
			byte itemId = attacker.items[0][0];

			defender.applyEffects( itemData[itemId], 8 );

			attackerDamage = hp - defender.stats[22];
			defender.stats[22] = hp;
		}

		// If the first blow kills, the second never lands and its damage is dropped.
		if ( ( defenderFlags & 0x40 ) != 0 )
		{
			if ( attacker.stats[22] - defenderDamage <= 0 )
				attackerDamage = 0;
		}
		else if ( defender.stats[22] - attackerDamage <= 0 )
		{
			defenderDamage = 0;
		}

		// Flag 0x20 marks a blow that brings the target to 0 HP or below.
		if ( attacker.stats[22] - defenderDamage <= 0 )
			defenderFlags |= 0x20;

		if ( defender.stats[22] - attackerDamage <= 0 )
			attackerFlags |= 0x20;

		removeModifiers( attacker );
		removeModifiers( defender );

		setupBattle( attackerId, defenderId, attackerDamage, defenderDamage, attackerFlags, defenderFlags );

		// State 32 then pauses 5 frames on the defender before the battle screen.
		selectedUnit = -1;

		fillLayer( 3, (byte) -1 );
		setState( (short) 32 );
	}

	/**
	 * Makes every list row visible and gives every row the same colour; callers then hide rows by
	 * name id.
	 */
	private void resetUnitList( int color )
	{
		selectedCount = 0;
		unitListMenu.setAll( true );

		for ( int i = 0; i < unitListColors.length; i++ )
			unitListColors[i] = color;
	}

	/**
	 * A revive needs one left, and a unit that is not a healer and whose stat 15 whole part is 0
	 * or below. The count text is rewritten afterwards.
	 */
	private void reviveUnit( int nameId )
	{
		int id = findMember( nameId );

		if ( ( reviveCount > 0 ) && ( players[id].getWhole( 15 ) <= 0 ) && !players[id].isHealer() )
		{
			reviveCount--;

			font.writeNumber( numberText, 0, reviveCount, false, (byte) 126 );
			// Revival sets stats[15] to 100 times the unit's base value of stat 15.
			players[id].stats[15] = (short) ( players[id].getTableValue( 15 ) * 100 );

			unitListColors[nameId - 35] = 16777215;

			dirty = true;
		}
	}

	/**
	 * Writes the selected count, then startPositionCount after it in the same slot.
	 */
	private void updateSelectedCountText()
	{
		int offset = font.writeNumber( numberText, 0, selectedCount, false, (byte) 54 );
		font.writeNumber( numberText, offset, startPositionCount, false, (byte) 126 );

		dirty = true;
	}

	/**
	 * Lists the idle party units. Those with stat 15 above 0 are marked white with a limit of 999,
	 * which never caps them.
	 */
	private void showReviveList()
	{
		resetUnitList( 10526880 );

		for ( int i = 0; i < groups[0].unitCount; i++ )
		{
			if ( players[groups[0].unitIds[i]].isIdle() )
			{
				int nameId = players[groups[0].unitIds[i]].getNameId();

				unitListMenu.setSlot( nameId, false );

				if ( players[groups[0].unitIds[i]].getWhole( 15 ) > 0 )
					toggleListEntry( nameId - 35, 16777215, groups[0].unitIds[i], 999, true );
			}
		}

		dirty = true;
	}

	/**
	 * Protected units (named in a lose condition) are selected in yellow and cannot be removed.
	 * Units already in state 11 stay selected, and the rest go to state 8.
	 */
	private void showDeployList()
	{
		resetUnitList( 10526880 );

		for ( int i = 0; i < groups[0].unitCount; i++ )
		{
			if ( players[groups[0].unitIds[i]].isIdle() )
			{
				int nameId = players[groups[0].unitIds[i]].getNameId();

				unitListMenu.setSlot( nameId, false );

				if ( isProtectedUnit( groups[0].unitIds[i] ) )
					toggleDeploy( nameId, 16776960 );
				else if ( players[groups[0].unitIds[i]].stats[26] == 11 )
					toggleDeploy( nameId, 16777215 );
				else
					players[groups[0].unitIds[i]].setState( (short) 8 );
			}
		}

		updateSelectedCountText();
	}

	/**
	 * Protected units are selected first, then the remaining idle units from the end of the party
	 * until the start positions are used up.
	 */
	private void autoDeploy()
	{
		resetUnitList( 10526880 );

		for ( int i = 0; i < groups[0].unitCount; i++ )
		{
			if ( players[groups[0].unitIds[i]].isIdle() )
			{
				int nameId = players[groups[0].unitIds[i]].getNameId();

				unitListMenu.setSlot( nameId, false );

				if ( isProtectedUnit( groups[0].unitIds[i] ) )
					toggleDeploy( nameId, 16776960 );
				else
					players[groups[0].unitIds[i]].setState( (short) 8 );
			}
		}

		for ( int i = groups[0].unitCount - 1; i >= 0; i-- )
		{
			if ( players[groups[0].unitIds[i]].isIdle() )
				toggleDeploy( players[groups[0].unitIds[i]].getNameId(), 16777215 );
		}

		dirty = true;
	}

	/**
	 * Maps a name text id to the party unit's id, or to -1 when no party unit has that name.
	 */
	private int findMember( int nameId )
	{
		for ( int i = 0; i < groups[0].unitCount; i++ )
		{
			if ( nameId == players[groups[0].unitIds[i]].getNameId() )
			{
				return groups[0].unitIds[i];
			}
		}

		return -1;
	}

	/**
	 * Result 1 means the unit was selected (state 11), 2 that it was removed (state 8); 0 changes
	 * nothing.
	 */
	private void toggleDeploy( int nameId, int color )
	{
		int id = findMember( nameId );
		int result;

		if ( ( result = toggleListEntry( nameId - 35, color, id, startPositionCount, !isProtectedUnit( id ) ) ) == 1 )
		{
			players[id].setState( (short) 11 );
		}
		else if ( result == 2 )
		{
			players[id].setState( (short) 8 );
		}

		updateSelectedCountText();
	}

	/**
	 * Selects an unselected row when under the limit, or unselects a selected row that is
	 * removable. Example: with limit 4 and 4 already selected, a fifth row stays unselected and 0
	 * is returned.
	 */
	private int toggleListEntry( int row, int color, int id, int limit, boolean removable )
	{
		dirty = true;

		if ( unitListColors[row] == 10526880 )
		{
			if ( ( selectedCount < limit ) && ( id >= 0 ) )
			{
				selectedCount++;
				unitListColors[row] = color;

				return 1;
			}
		}
		else if ( ( id >= 0 ) && removable )
		{
			unitListColors[row] = 10526880;
			selectedCount--;

			return 2;
		}

		return 0;
	}

	/**
	 * Searches the property pairs from column 9; a missing property reads as 0.
	 */
	private int getItemProperty( int itemId, int property )
	{
		for ( int i = 0; i < itemData[itemId][8]; i++ )
		{
			if ( itemData[itemId][9 + i * 2] == property )
			{
				return itemData[itemId][9 + i * 2 + 1];
			}
		}

		return 0;
	}

	private byte[] obtainSlot()
	{
		byte[] slot;

		if ( freeSlots.size() > 0 )
		{
			slot = (byte[]) freeSlots.elementAt( 0 );
			freeSlots.removeElementAt( 0 );
		}
		else
		{
			slot = new byte[2];
		}

		return slot;
	}

	/**
	 * Before adding a new array, refills an existing array of the same id that has no uses left,
	 * so spent items are recycled. Returns the item's index in items.
	 */
	public final short addItem( byte id )
	{
		for ( int i = items.size() - 1; i >= 0; i-- )
		{
			byte[] slot;

			if ( ( ( slot = (byte[]) items.elementAt( i ) )[0] == id ) && ( slot[1] == 0 ) )
			{
				slot[1] = itemData[id][6];
				return (short) i;
			}
		}

		byte[] slot;

		( slot = obtainSlot() )[0] = id;
		slot[1] = itemData[id][6];

		items.addElement( slot );

		return (short) ( items.size() - 1 );
	}

	/**
	 * Rebuilds layer 2 from the buildings array.
	 */
	private void indexBuildings()
	{
		fillLayer( 2, (byte) -1 );

		for ( int i = buildingCount - 1; i >= 0; i-- )
			tileGrid[buildings[i][0]][buildings[i][1]][2] = (byte) i;
	}

	/**
	 * The turn ends first. removeBuilding is called on the previous owner, the capturing unit's
	 * group becomes the owner, and applyBuilding goes to currentGroup, the group whose turn it is.
	 */
	public final void captureBuilding( Player unit )
	{
		finishUnitTurn();

		byte building;

		if ( ( building = tileGrid[unit.stats[1]][unit.stats[2]][2] ) != -1 )
		{
			byte owner = buildings[building][3];
			byte type = buildings[building][2];

			if ( owner != -1 )
				groups[owner].removeBuilding( type );

			buildings[building][3] = (byte) unit.stats[3];

			groups[currentGroup].applyBuilding( type );
		}
	}

	public final boolean inMap( int tileX, int tileY )
	{
		if ( ( tileX >= 0 ) && ( tileX < mapWidth ) && ( tileY >= 0 ) && ( tileY < mapHeight ) )
		{
			return true;
		}

		return false;
	}

	/**
	 * Sweeps all 20 by 20 tiles regardless of the map size.
	 */
	public final void fillLayer( int layer, byte value )
	{
		for ( int tileX = 19; tileX >= 0; tileX-- )
		{
			for ( int tileY = 19; tileY >= 0; tileY-- )
			{
				tileGrid[tileX][tileY][layer] = value;
			}
		}
	}

	/**
	 * A building replaces the terrain values: index 2 gets its defence bonus and index 4 its
	 * recovery. Plain terrain leaves the recovery at 0.
	 */
	public final void loadTerrainModifiers( int tileX, int tileY )
	{
		byte building;

		if ( ( building = tileGrid[tileX][tileY][2] ) != -1 )
		{
			byte[] type = buildingTypes[buildings[building][2]];

			terrainModifiers[2] = type[4];
			terrainModifiers[4] = type[5];
			return;
		}

		terrainModifiers[2] = terrainTable[terrainType( tileX, tileY )][0];
		terrainModifiers[4] = 0;
	}

	public final void applyModifiers( Player unit )
	{
		applyModifiers( unit, 0 );
	}

	/**
	 * Must be undone by removeModifiers with the same slot while the unit is on the same tile,
	 * because both look up the terrain under the unit's pixel position.
	 */
	public final void applyModifiers( Player unit, int slot )
	{
		applyEquipment( unit, slot );

		loadTerrainModifiers( pixelToTileX( unit.posX ), pixelToTileY( unit.posY ) );

		unit.applyEffects( terrainModifiers, 0 );
	}

	/**
	 * Healers do not apply the weapon slot; slot 2 is always applied.
	 */
	private static void applyEquipment( Player unit, int slot )
	{
		if ( !unit.isHealer() )
			unit.applyItem( slot );

		unit.applyItem( 2 );
	}

	public final void removeModifiers( Player unit )
	{
		removeModifiers( unit, 0 );
	}

	public final void removeModifiers( Player unit, int slot )
	{
		removeEquipment( unit, slot );

		loadTerrainModifiers( pixelToTileX( unit.posX ), pixelToTileY( unit.posY ) );

		unit.revertEffects( terrainModifiers, 0 );
	}

	private static void removeEquipment( Player unit, int slot )
	{
		if ( !unit.isHealer() )
		{
			unit.revertItem( slot );
		}

		unit.revertItem( 2 );
	}

	/**
	 * Unlimited items (uses 0 in itemData) are never used up. Example: with 1 use left the count
	 * drops to 0, the item is unequipped and true is returned. The array stays in items with 0
	 * uses, for addItem to refill.
	 */
	public final boolean consumeItem( Player unit, int slot )
	{
		byte[] item;

		if ( ( ( item = unit.items[slot] ) != null ) && ( itemData[item[0]][6] != 0 ) && ( --item[1] <= 0 ) )
		{
			unit.unequip( slot );

			return true;
		}

		return false;
	}

	/**
	 * The tile needs a move mark (0 or more) and no unit other than this one.
	 */
	public final boolean canMoveTo( Player unit, int tileX, int tileY )
	{
		if ( tileGrid[tileX][tileY][3] < 0 )
			return false;

		byte id;

		if ( ( ( id = tileGrid[tileX][tileY][1] ) != -1 ) && ( id != unit.stats[0] ) )
			return false;

		return true;
	}

	/**
	 * A null unit checks only terrain and buildings. Units of a group the mover's group has
	 * sideFlags 0 toward block movement, except for class 4 movers. Building type 10 blocks every
	 * unit.
	 */
	private int moveCost( Player unit, int tileX, int tileY )
	{
		byte id;

		if ( ( unit != null ) && ( ( id = tileGrid[tileX][tileY][1] ) != -1 ) )
		{
			Player other = players[id];

			if ( ( unit.stats[4] != 4 ) && ( groups[unit.stats[3]].sideFlags[other.stats[3]] == 0 ) )
			{
				return 127;
			}
		}

		byte building;

		if ( ( ( building = tileGrid[tileX][tileY][2] ) != -1 ) && ( buildings[building][2] == 10 ) )
		{
			return 127;
		}

		return terrainTable[terrainType( tileX, tileY )][1];
	}

	/**
	 * Maps the tile byte to a terrain row by range. Example: tile 12 falls in 10 to 18, so it is
	 * type 2. Off-map tiles, negative bytes and bytes of 50 and above give type 9.
	 */
	public final int terrainType( int tileX, int tileY )
	{
		if ( !inMap( tileX, tileY ) )
			return 9;

		byte tile;

		if ( ( tile = tileGrid[tileX][tileY][0] ) >= 50 )
			return 9;

		if ( tile >= 47 )
			return 8;

		if ( tile >= 37 )
			return 7;

		if ( tile >= 35 )
			return 6;

		if ( tile >= 28 )
			return 5;

		if ( tile >= 21 )
			return 4;

		if ( tile >= 19 )
			return 3;

		if ( tile >= 10 )
			return 2;

		if ( tile >= 5 )
			return 1;

		if ( tile >= 0 )
			return 0;

		return 9;
	}

	/**
	 * Load errors are discarded. finishLevel(0) then sends state 31 into level setup.
	 */
	private void startLevel()
	{
		stopSound();

		playSound( -1 );

		try
		{
			loadLevel( level, true );
		}
		catch ( Exception e )
		{
		}

		finishLevel( 0 );
	}

	/**
	 * Result 0 starts the loaded level through state 31; any other result moves on from a finished
	 * level.
	 */
	private void finishLevel( int result )
	{
		selectedUnit = -1;
		levelResult = result;
		currentGroup = -1;
		setState( (short) 31 );

		mapVisible = false;
	}

	/**
	 * Reads /level<id> in this order: width, height, tiles row by row, the building count with
	 * four bytes per building, three alliance bytes, groups 1 and 2, win and lose conditions,
	 * level flags and start positions. A full load then reads the shop and intro flags, the party,
	 * gold in steps of 50, the starting items and the party flags.
	 */
	private void loadLevel( int levelId, boolean full ) throws Exception
	{
		selectedUnit = -1;
		turnEnded = false;
		levelFinished = false;

		fillLayer( 1, (byte) -1 );
		fillLayer( 3, (byte) -1 );

		( (SideGroup) groups[1] ).clear();
		( (SideGroup) groups[2] ).clear();

		InputStream resourceStream = getClass().getResourceAsStream( "/level" + levelId );
		DataInputStream stream = new DataInputStream( resourceStream );

		mapWidth = stream.readByte();
		mapHeight = stream.readByte();

		mapPixelWidth = (short) ( mapWidth * 16 );
		mapPixelHeight = (short) ( mapHeight * 16 );

		// A map smaller than the screen gives a negative limit, which is cut to 0 here;
		// clampCameraX and clampCameraY then centre it.
		maxCameraX = (short) ( mapPixelWidth - 128 );
		maxCameraY = (short) ( mapPixelHeight - 160 );

		if ( maxCameraX < 0 )
			maxCameraX = 0;

		if ( maxCameraY < 0 )
			maxCameraY = 0;

		for ( int tileY = 0; tileY < mapHeight; tileY++ )
			for ( int tileX = 0; tileX < mapWidth; tileX++ )
				tileGrid[tileX][tileY][0] = (byte) ( tileOffset + stream.readByte() );

		buildingCount = stream.read();

		for ( int i = 0; i < buildingCount; i++ )
			for ( int n = 0; n < 4; n++ )
				buildings[i][n] = (byte) stream.read();

		// Units outside the party are put in state 3 before the groups reload their own units.
		for ( int i = 24; i >= 0; i-- )
		{
			Player unit;

			if ( ( unit = players[i] ).stats[3] != 0 )
			{
				unit.setState( (short) 3 );
			}
			else
			{
				unit.updateModifiers();
			}
		}

		for ( int i = 0; i < 3; i++ )
		{
			int allied = 0;

			if ( stream.readByte() != 0 )
			{
				allied = 1;
			}

			groups[allyPairs[i][0]].sideFlags[allyPairs[i][1]] = (byte) allied;
			groups[allyPairs[i][1]].sideFlags[allyPairs[i][0]] = (byte) allied;
		}

		groups[1].load( stream, false );
		groups[2].load( stream, false );

		winConditionCount = stream.readByte();
		readConditions( stream, winConditions, winConditionCount );

		loseConditionCount = stream.readByte();
		readConditions( stream, loseConditions, loseConditionCount );

		indexBuildings();

		currentGroup = 0;

		int flagCount = 0xff & stream.readByte();

		for ( int i = 0; i < flagCount; i++ )
			levelFlags[1][i] = stream.readByte();

		startPositionCount = 0;
		byte positionCount = stream.readByte();

		for ( int i = 0; i < positionCount; i++ )
		{
			startPositions[startPositionCount][0] = stream.readByte();
			startPositions[startPositionCount][1] = stream.readByte();

			startPositionCount++;
		}

		// From level 9 on, a tenth item category is offered and each full load adds a revive.
		extraCategory = levelNumber( level ) >= 9;

		if ( full )
		{
			openShopAtStart = stream.readByte();
			showIntroAtStart = stream.readByte();

			groups[0].load( stream, false );
			groups[0].collectUnits();

			gold += stream.read() * 50;

			int itemCount = stream.read();

			for ( int i = 0; i < itemCount; i++ )
			{
				byte itemId = (byte) stream.read();
				addToList( inventory, addItem( itemId ) );
			}

			int partyFlagCount = 0xff & stream.readByte();

			for ( int i = 0; i < partyFlagCount; i++ )
				levelFlags[0][i] = stream.readByte();

			if ( extraCategory )
			{
				reviveCount++;
			}
		}

		fillShop( levelNumber( levelId ) );

		// The shop is filled for the loaded level and the deploy list is set before the cursor
		// moves to the corner.
		autoDeploy();

		resourceStream.close();

		moveCursor( 0, 0, 16 );
	}

	/**
	 * Shows the unit's effect image and value above it while effectTimer is nonzero; the timer
	 * value also shifts the popup vertically.
	 */
	private void drawUnitStatus( Graphics graphics, int x, int y, int id )
	{
		Player unit = players[id];
		int popupY = y - 16 - 12 + unit.effectTimer;

		x += 10;

		if ( unit.effectTimer != 0 )
		{
			graphics.setClip( 0, 0, 128, 160 );
			graphics.setColor( colors[8] );

			graphics.fillRect( x - 3 - 4, popupY + 1, 17, 9 );
			graphics.drawImage( images[unit.effectId], x - 4, popupY, 24 );

			font.drawNumber( graphics, unit.effectValue, x + 6 - 4, popupY, 1, false, colors[0] );
		}
	}

	/**
	 * Draws the class image at index 51 + class, anchored at the bottom-left, with a small flag in
	 * the team's colour.
	 */
	private void drawUnit( Graphics graphics, Player unit, int x, int y )
	{
		graphics.drawImage( images[51 + unit.stats[4]], x, y, 36 );

		graphics.setColor( teamColors[unit.stats[3]] );
		graphics.fillRect( x + 1, y - 2, 3, 2 );
		graphics.fillRect( x + 1, y - 3, 2, 3 );
		graphics.setColor( 0 );
		graphics.drawLine( x, y, x + 6 - 1, y );
		graphics.drawLine( x, y, x, y - 6 + 1 );
		graphics.drawLine( x + 6 - 1, y, x, y - 6 + 1 );
	}

	/**
	 * Draws up to 9 columns by 11 rows from the camera's tile, which covers the 128 by 160 screen
	 * plus partial tiles. A negative camera offset (a map smaller than the screen) draws a border
	 * and black margins and starts drawing further in.
	 */
	private void drawMap( Graphics graphics )
	{
		int startTileX = cameraX / 16;
		int startTileY = cameraY / 16;
		int columns = 9;
		int rows = 11;
		int offsetX = cameraX % 16;
		int offsetY = cameraY % 16;
		int drawY = 0;
		int drawX = 0;

		graphics.setColor( colors[10] );

		if ( cameraX < 0 )
		{
			graphics.fillRect( -cameraX - 2, 0, 2, 160 );
			graphics.fillRect( 128 + cameraX, 0, 2, 160 );
		}

		if ( cameraY < 0 )
		{
			graphics.fillRect( 0, -cameraY - 2, 128, 2 );
			graphics.fillRect( 0, 160 + cameraY, 128, 2 );
		}

		graphics.setColor( 0 );

		if ( cameraX < 0 )
		{
			graphics.fillRect( 0, 0, -cameraX - 2, 160 );
			graphics.fillRect( 128 + cameraX + 2, 0, -cameraX - 2, 160 );
		}

		if ( cameraY < 0 )
		{
			graphics.fillRect( 0, 0, 128, -cameraY - 2 );
			graphics.fillRect( 0, 160 + cameraY + 2, 128, -cameraY - 2 );
		}

		if ( startTileX < 0 )
		{
			startTileX = 0;
			drawX = -cameraX;
			offsetX = 0;
		}

		if ( startTileY < 0 )
		{
			startTileY = 0;
			drawY = -cameraY;
			offsetY = 0;
		}

		if ( startTileX + 9 >= mapWidth )
			columns = mapWidth - startTileX;

		if ( startTileY + 11 >= mapHeight )
			rows = mapHeight - startTileY;

		for ( int column = 0; column < columns; column++ )
		{
			int tileX = startTileX + column;

			for ( int row = 0; row < rows; row++ )
			{
				int tileY = startTileY + row;
				int screenX = drawX - offsetX;
				int screenY = drawY - offsetY;
				byte tile;
				// tilesImage holds 5 tiles per row. Example: tile 12 is column 2, row 2, so the
				// image is drawn offset by 32, 32 and clipped to one tile.
				int imageX = ( tile = tileGrid[tileX][tileY][0] ) % 5 * 16;
				int imageY = tile / 5 * 16;

				graphics.setClip( screenX, screenY, 16, 16 );
				graphics.drawImage( tilesImage, screenX - imageX, screenY - imageY, 20 );
				graphics.setClip( 0, 0, 128, 160 );

				// Range marks show only on the party's turn: a blue frame where the unit can stop
				// and a red frame on attack marks.
				if ( currentGroup == 0 )
				{
					if ( ( tileGrid[tileX][tileY][3] >= 0 ) && ( tileGrid[tileX][tileY][1] == -1 ) )
					{
						graphics.setColor( 4607 );
						graphics.drawRect( screenX + 1, screenY + 1, 13, 13 );
					}

					if ( tileGrid[tileX][tileY][3] <= -2 )
					{
						graphics.setColor( 11141120 );
						graphics.drawRect( screenX + 1, screenY + 1, 13, 13 );
					}
				}

				byte building;

				if ( ( building = tileGrid[tileX][tileY][2] ) != -1 )
				{
					byte type = buildings[building][2];
					byte owner = buildings[building][3];

					graphics.setClip( 0, 0, 128, 160 );
					graphics.drawImage( images[buildingTypes[type][0]], screenX + 8, screenY + 16, 33 );

					// ownership flag
					if ( buildingTypes[type][6] == 1 )
					{
						if ( owner >= 0 )
							graphics.setColor( teamColors[owner] );
						else
							graphics.setColor( 16777215 );

						graphics.fillRect( screenX + buildingTypes[type][2], screenY - 16 + buildingTypes[type][3] - 7, 5, 3 );
						graphics.setColor( 0 );
						graphics.drawRect( screenX + buildingTypes[type][2], screenY - 16 + buildingTypes[type][3] - 7, 5, 3 );
						graphics.drawLine( screenX + buildingTypes[type][2], screenY - 16 + buildingTypes[type][3],
								screenX + buildingTypes[type][2], screenY - 16 + buildingTypes[type][3] - 7 );
					}
				}

				byte unitId;

				// The selected unit is skipped here and drawn from its pixel position below, so it
				// shows between tiles while moving. Units that have acted get a grey corner mark.
				if ( ( ( unitId = tileGrid[tileX][tileY][1] ) != -1 ) && ( unitId != selectedUnit ) )
				{
					Player unit;

					if ( ( unit = players[unitId] ).hasActed() )
					{
						drawUnit( graphics, unit, screenX, screenY + 16 - 1 );

						int markX = screenX;
						int markY = screenY + 16 - 1;

						graphics.setColor( 10066329 );
						graphics.fillRect( markX + 16 - 1 - 3, markY - 2, 3, 2 );
						graphics.fillRect( markX + 16 - 1 - 2, markY - 3, 2, 3 );
						graphics.setColor( 0 );
						graphics.drawLine( markX + 16 - 1, markY, markX + 16 - 1 - 6 + 1, markY );
						graphics.drawLine( markX + 16 - 1, markY, markX + 16 - 1, markY - 6 + 1 );
						graphics.drawLine( markX + 16 - 1 - 6 + 1, markY, markX + 16 - 1, markY - 6 + 1 );
					}
					else
					{
						drawUnit( graphics, unit, screenX, screenY + 16 - 1 );
					}

					drawUnitStatus( graphics, drawX - offsetX, drawY - offsetY + 16 - 1, unitId );
				}

				if ( selectedUnit != -1 )
				{
					Player unit;
					int unitX = ( unit = players[selectedUnit] ).posX - cameraX;

					if ( ( tileY == pixelToTileY( unit.posY - 1 ) + 1 ) && ( unit.stats[26] != 4 ) && ( unitX >= -16 ) && ( unitX <= 128 ) )
					{
						drawUnit( graphics, unit, unitX, unit.posY - cameraY + 16 - 1 );
						drawUnitStatus( graphics, players[selectedUnit].posX - cameraX, players[selectedUnit].posY - cameraY + 16 - 1,
								selectedUnit );
					}
				}

				drawY += 16;
			}

			drawY = 0;

			if ( cameraY / 16 < 0 )
			{
				drawY = -cameraY;
			}

			drawX += 16;
		}
	}

	/**
	 * Draws two rectangles, black and then white one pixel up and left, each grown by cursorPulse
	 * on every side.
	 */
	private void drawCursor( Graphics graphics )
	{
		for ( int i = 0; i < 2; i++ )
		{
			graphics.setColor( 16777215 * i );
			graphics.drawRect( cursorX - cameraX - cursorPulse + 1 - i, cursorY - cameraY - cursorPulse + 1 - i,
					15 + cursorPulse * 2, 15 + cursorPulse * 2 );
		}
	}

	/**
	 * Moves the cursor up to step pixels on each axis and snaps to the goal once within step.
	 * Example: from 0 toward 80 at step 32, the cursor goes to 32, then 64, then 80, and that last
	 * call returns true.
	 */
	private boolean scrollTowards( int tileX, int tileY, int step )
	{
		short goalX = tileToPixelX( tileX );
		short goalY = tileToPixelY( tileY );
		byte dirX = sign( goalX - cursorX );
		byte dirY = sign( goalY - cursorY );
		int newX = cursorX + step * dirX;
		int newY = cursorY + step * dirY;

		if ( Math.abs( goalX - newX ) < step )
		{
			newX = goalX;
		}

		if ( Math.abs( goalY - newY ) < step )
		{
			newY = goalY;
		}

		moveCursor( newX, newY, 16 );

		if ( ( goalX == newX ) && ( goalY == newY ) )
		{
			return true;
		}

		return false;
	}

	/**
	 * Entering 160 only when not already in it keeps previousState pointing at the state to go
	 * back to.
	 */
	public final void followTo( int tileX, int tileY )
	{
		targetX = tileX;
		targetY = tileY;

		if ( state != 160 )
			setState( (short) 160 );
	}

	/**
	 * Moves once per scrollDelay while a direction is held, cutting the delay by 25 ms per step
	 * from 180 down to 5. With no direction held, the delay resets to 180.
	 */
	private void scrollCursor( int margin )
	{
		if ( frameTime - lastScrollTime < scrollDelay )
		{
			return;
		}

		lastScrollTime = frameTime;

		if ( ( heldDirections & 0xf ) != 0 )
		{
			if ( ( heldDirections & 1 ) != 0 )
				cursorX -= 16;
			else if ( ( heldDirections & 2 ) != 0 )
				cursorX += 16;

			if ( ( heldDirections & 4 ) != 0 )
				cursorY -= 16;
			else if ( ( heldDirections & 8 ) != 0 )
				cursorY += 16;

			moveCursor( cursorX, cursorY, margin );

			// key repeat accelerates down to 5 ms
			scrollDelay -= 25L;

			if ( scrollDelay < 5L )
			{
				scrollDelay = 5L;
				return;
			}
		}
		else
		{
			scrollDelay = 180L;
		}
	}

	/**
	 * Backdates the last scroll so the next scrollCursor call moves at once.
	 */
	private void pressDirections( short keys )
	{
		heldDirections = mergeDirections( keys, heldDirections );

		lastScrollTime = frameTime - ( scrollDelay << 1 );
	}

	/**
	 * A new press cancels the opposite direction. Example: left held (1) and right pressed (2)
	 * give 3, then left is cleared, leaving 2.
	 */
	private static short mergeDirections( short keys, short current )
	{
		short result = (short) ( keys | current );

		if ( ( keys & 1 ) != 0 )
		{
			result &= ~2;
		}
		else if ( ( keys & 2 ) != 0 )
		{
			result &= ~1;
		}

		if ( ( keys & 4 ) != 0 )
		{
			result &= ~8;
		}
		else if ( ( keys & 8 ) != 0 )
		{
			result &= ~4;
		}

		return result;
	}

	private void moveCursor( int x, int y, int margin )
	{
		setCursor( x, y, margin, margin );
	}

	/**
	 * The cursor is clamped to the map, and the camera is pushed so the cursor keeps marginX and
	 * marginY pixels from the screen edges. Example: with margin 16, a cursor at camera + 100
	 * moves the camera right by 4 px, since the limit is 128 - 16 - 16 = 96.
	 */
	private void setCursor( int x, int y, int marginX, int marginY )
	{
		cursorX = x;
		cursorY = y;

		cursorX = clampCursorX( cursorX );
		cursorY = clampCursorY( cursorY );

		if ( cursorX - cameraX < marginX )
			cameraX = cursorX - marginX;

		if ( cursorX > cameraX + 128 - marginX - 16 )
			cameraX = cursorX - ( 128 - marginX - 16 );

		if ( cursorY - cameraY < marginY )
			cameraY = cursorY - marginY;

		if ( cursorY > cameraY + 160 - marginY - 16 )
			cameraY = cursorY - ( 160 - marginY - 16 );

		cameraX = clampCameraX( cameraX );
		cameraY = clampCameraY( cameraY );

		updateCursorInfo();
	}

	private int clampCursorX( int x )
	{
		if ( x < 0 )
			return 0;

		if ( x > mapPixelWidth - 16 )
			return mapPixelWidth - 16;

		return x;
	}

	private int clampCursorY( int y )
	{
		if ( y < 0 )
			return 0;

		if ( y > mapPixelHeight - 16 )
			return mapPixelHeight - 16;

		return y;
	}

	/**
	 * A map narrower than the screen gets a negative, centred offset. Example: a map 96 px wide
	 * gives (96 - 128) / 2 = -16.
	 */
	private int clampCameraX( int x )
	{
		if ( x < 0 )
			x = 0;
		else if ( x > maxCameraX )
			x = maxCameraX;

		if ( 128 > mapPixelWidth )
			x = ( mapPixelWidth - 128 ) / 2;

		return x;
	}

	private int clampCameraY( int y )
	{
		if ( y < 0 )
			y = 0;
		else if ( y > maxCameraY )
			y = maxCameraY;

		if ( 160 > mapPixelHeight )
			y = ( mapPixelHeight - 160 ) / 2;

		return y;
	}

	public static short tileToPixelX( int tile )
	{
		return (short) ( tile * 16 );
	}

	public static short tileToPixelY( int tile )
	{
		return (short) ( tile * 16 );
	}

	public static int pixelToTileX( int coord )
	{
		return coord / 16;
	}

	public static int pixelToTileY( int coord )
	{
		return coord / 16;
	}

	/**
	 * Refreshes the tile info and checks win and loss until the level is finished. In the map
	 * state it flags the turn as ended once all party units are done.
	 */
	private void updateCursorInfo()
	{
		updateTileInfo();

		if ( !levelFinished )
		{
			levelFinished = checkConditions();
		}

		if ( !turnEnded && ( state == 29 ) && groups[0].allDone() )
		{
			setState( (short) 504 );
		}
	}

	private static int levelNumber( int value )
	{
		return value;
	}

	/**
	 * Reserves dynamic slots after the font's fixed characters: 12 for the battle preview (6 per
	 * side), 4 bonus lines, then points, HP, 20 stat lines and the number slot. Some text rows are
	 * patched to show these slots, and the info text uses row index font.rowCount.
	 */
	private void setupTextSlots()
	{
		textSlotBase = font.charCount;
		bonusTextSlot = textSlotBase + 6 + 6;
		pointsText = 4 + bonusTextSlot;

		font.rowItems[font.rowStart[241] + 1] = (short) pointsText;

		hpText = pointsText + 1;
		statText = hpText + 1;
		numberText = statText + 20;

		font.rowItems[font.rowStart[325] + 1] = (short) numberText;
		font.rowItems[font.rowStart[324] + 1] = (short) numberText;
		font.rowItems[font.rowStart[323] + 1] = (short) numberText;

		itemInfoText = font.rowCount;
	}

	/**
	 * Builds the line as the escape code with 0, the label text, the escape code with color, then
	 * the signed value.
	 */
	private void writeStatLine( int slot, int labelId, int value, int color )
	{
		int offset = font.charStart[slot];

		font.charData[offset] = font.escapeCode;
		offset++;
		font.charData[offset] = 0;
		offset++;

		int end = offset + font.writeRow( labelId, slot, offset - font.charStart[slot], (byte) 127 ) - 2;

		font.charData[end] = font.escapeCode;
		end++;
		font.charData[end] = (byte) color;

		font.writeNumber( slot, end - font.charStart[slot] + 1, value, true, (byte) 126 );
	}

	/**
	 * Side 0 is the left side. Example: group 2 attacking group 1 keeps the attacker at index 0,
	 * while group 1 attacking group 2 swaps the two sides.
	 */
	private void setupBattle( int attackerId, int defenderId, int attackerDamage, int defenderDamage, byte attackerFlags,
			byte defenderFlags )
	{
		combatants[0][0] = (short) attackerId;
		combatants[1][0] = (short) defenderId;

		combatants[0][1] = (short) attackerDamage;
		combatants[1][1] = (short) defenderDamage;

		combatants[0][2] = (short) attackerFlags;
		combatants[1][2] = (short) defenderFlags;

		activeSide = 0;

		Player first = players[attackerId];
		Player second = players[defenderId];

		// the player's side is always drawn on the left
		if ( ( first.stats[3] != 0 ) && ( ( first.stats[3] == 1 ) || ( second.stats[3] == 0 ) ) )
		{
			activeSide = 1;

			short[] swap = combatants[0];

			combatants[0] = combatants[1];
			combatants[1] = swap;
		}

		leftUnit = players[combatants[0][0]];
		rightUnit = players[combatants[1][0]];

		byte otherSide = (byte) ( ( activeSide + 1 ) % 2 );

		// A defender that strikes first starts the exchange; a longer opening pause is set below.
		if ( ( defenderFlags & 0x40 ) != 0 )
			activeSide = otherSide;

		playerAttacking = leftUnit.stats[3] == 0;

		weaponExpGain = 0;
		armorExpGain = 0;

		writeExperience( leftUnit.getWhole( 24 ) + 1, leftUnit.getFraction( 24 ) );

		timer = frameTime + 1000L;
		battleSpeed = 1;

		setBattlePhase( (byte) 0 );

		if ( ( combatants[activeSide][2] & 0x40 ) != 0 )
		{
			timer = frameTime + 1000L + 1000L;
		}
	}

	/**
	 * Phase 1 lasts 200 ms, phase 2 lasts 750 ms, phase 7 lasts 3 s and every other phase 1 s.
	 */
	private void setBattlePhase( byte phase )
	{
		battlePhase = phase;

		switch ( battlePhase )
		{
			case 1:
				timer = frameTime + 200L;
				return;

			case 2:
				timer = frameTime + 750L;
				return;

			case 7:
				timer = frameTime + 3000L;
				return;

			default:
				timer = frameTime + 1000L;
				return;
		}
	}

	/**
	 * Phases run 0 pause, 1 strike start, 5 damage, 2 pause and side switch. From there it goes
	 * back to 0 for the other side, or on to 6 experience, 7 level-up and 3, which leaves for
	 * state 28.
	 */
	private void updateBattle()
	{
		short target = combatants[( activeSide + 1 ) % 2][0];
		short leftId = combatants[0][0];
		short rightId = combatants[1][0];

		if ( battlePhase == 5 )
		{
			if ( flashTime < frameTime )
			{
				flashTime = frameTime + 100L;
				flashVisible = !flashVisible;
			}

			// At normal speed, damage moves one point per frame and stops early when the target
			// reaches 0 HP; at speed 2 it is applied at once.
			if ( combatants[activeSide][1] != 0 )
			{
				if ( battleSpeed <= 1 )
				{
					if ( players[target].stats[22] > 0 )
					{
						int step = -sign( combatants[activeSide][1] );

						players[target].changeHealth( step );
						combatants[activeSide][1] += step;
						return;
					}

					combatants[activeSide][1] = 0;
					return;
				}

				players[target].changeHealth( -combatants[activeSide][1] );
				combatants[activeSide][1] = 0;
				return;
			}
		}
		else if ( ( battlePhase == 6 ) && ( ( weaponExpGain > 0 ) || ( armorExpGain > 0 ) ) )
		{
			// Each frame moves up to 3 points per speed step of weapon and armour experience into
			// the bars in layouts[10]. When incStat returns true, that row is refreshed and clip 4
			// plays.
			int steps = battleSpeed * 3;

			for ( int n = 0; n < steps; n++ )
			{
				if ( weaponExpGain-- > 0 )
				{
					layouts[10][2][4]++;
					layouts[10][2][5]++;

					if ( players[leftId].incStat( weaponSkill ) )
					{
						setSkillRow( layouts[10], leftId, 0, itemData[players[leftId].items[0][0]][0], 0 );
						playSound( 4 );
					}
				}

				if ( armorExpGain-- > 0 )
				{
					layouts[10][5][4]++;
					layouts[10][5][5]++;

					if ( players[leftId].incStat( 11 ) )
					{
						setSkillRow( layouts[10], leftId, 1, 5, 0 );
						playSound( 4 );
					}
				}
			}

			if ( ( weaponExpGain <= 0 ) && ( armorExpGain <= 0 ) )
			{
				timer = frameTime + 1000L + 1000L;
			}

			writeExperience( players[leftId].getWhole( 24 ) + 1, players[leftId].getFraction( 24 ) );

			return;
		}

		if ( timer < frameTime )
		{
			switch ( battlePhase )
			{
				case 0:
					setBattlePhase( (byte) 1 );
					return;

				case 1:
				{
					// Experience counts only when the party's unit is on the left. It gains weapon
					// experience for its own strike, and armour experience when it is struck while
					// wearing armour by a unit not of class 5 or 6. A miss halves the gain,
					// rounding up, so 5 becomes 3.
					if ( playerAttacking )
					{
						if ( ( activeSide == 0 ) && ( players[leftId].items[0] != null ) )
						{
							weaponSkill = itemData[players[leftId].items[0][0]][0] + 6;

							weaponExpGain = players[leftId].getExperienceGain( weaponSkill, ( combatants[0][2] & 0x20 ) != 0 );

							if ( ( combatants[activeSide][2] & 4 ) != 0 )
							{
								weaponExpGain = ( weaponExpGain + 1 ) / 2;
							}

							setSkillRow( layouts[10], leftId, 0, itemData[players[leftId].items[0][0]][0], 0 );
						}

						if ( ( target == leftId ) && ( players[target].stats[3] == 0 ) && ( players[leftId].items[2] != null )
								&& ( players[rightId].stats[4] != 5 ) && ( players[rightId].stats[4] != 6 ) )
						{
							armorExpGain = players[leftId].getExperienceGain( 11, ( combatants[0][2] & 0x20 ) != 0 );

							if ( ( combatants[activeSide][2] & 4 ) != 0 )
							{
								armorExpGain = ( armorExpGain + 1 ) / 2;
							}

							setSkillRow( layouts[10], leftId, 1, 5, 0 );
						}
					}

					// A hit by a unit of any class but 5 plays clip 5 and vibrates.
					if ( ( ( combatants[activeSide][2] & 4 ) == 0 ) && ( players[combatants[activeSide][0]].stats[4] != 5 ) )
					{
						playSound( 5 );
						vibrate();
					}

					setBattlePhase( (byte) 5 );
					return;
				}

				case 2:
					// Flag 1 marks the side as done. Once both sides are done, the exchange ends;
					// the experience page shows if the left unit did not fall and a skill row is
					// in use.
					combatants[activeSide][2] |= 1;
					activeSide = (byte) ( ( activeSide + 1 ) % 2 );

					if ( ( combatants[activeSide][2] & 1 ) != 0 )
					{
						if ( ( ( combatants[0][2] & 0x80 ) == 0 ) && ( ( layouts[10][0][1] >= 0 ) || ( layouts[10][3][1] >= 0 ) ) )
						{
							setBattlePhase( (byte) 6 );
							return;
						}

						setBattlePhase( (byte) 3 );
						return;
					}

					setBattlePhase( (byte) 0 );
					return;

				case 3:
				{
					setState( (short) 28 );

					// A party unit defeating a unit that is now in state 4 earns 10 gold per level
					// plus 0 to 9. Example: at level 3 it earns 30 to 39.
					if ( ( players[leftId].stats[3] == 0 ) && ( players[rightId].stats[26] == 4 ) )
					{
						short points = (short) ( 10 * level + randomInt( 10 ) );

						gold += points;

						font.writeNumber( pointsText, 0, points, false, (byte) 126 );
						showPopup( 241, 30, true );
						return;
					}

					return;
				}

				case 5:
					if ( ( combatants[activeSide][2] & 0x20 ) != 0 )
					{
						combatants[( activeSide + 1 ) % 2][2] |= 0x81;
					}

					setBattlePhase( (byte) 2 );
					return;

				case 6:
					// Player.needLevelUp and Player.statDeltas are static results from incStat.
					// Each positive delta gets a line, and the rest of the four lines are hidden.
					if ( Player.needLevelUp )
					{
						players[leftId].addLevel( 1 );

						playSound( 4 );

						for ( int i = 0; i < 4; i++ )
						{
							if ( Player.statDeltas[i] > 0 )
							{
								writeStatLine( bonusTextSlot + i, 242 + i, Player.statDeltas[i], 3 );
								font.rowItems[font.rowStart[itemInfoText] + i] = (short) ( bonusTextSlot + i );
							}
							else
							{
								font.rowItems[font.rowStart[itemInfoText] + i] = -1;
							}
						}

						setBattlePhase( (byte) 7 );
						return;
					}

					break;

				case 7:
					break;

				default:
					return;
			}

			// Reached from phase 6 without a level-up and from phase 7: the skill rows are cleared
			// and the battle ends.
			clearSkillRow( layouts[10], 0 );
			clearSkillRow( layouts[10], 1 );
			setBattlePhase( (byte) 3 );
		}
	}

	/**
	 * The right unit is drawn at x 93 and the left at x 35; fallen units (0x80) are skipped.
	 */
	private void drawCombatant( Graphics graphics, int side )
	{
		if ( ( combatants[side][2] & 0x80 ) != 0 )
			return;

		int x = 35;
		short id;

		if ( ( id = combatants[side][0] ) == combatants[1][0] )
			x = 93;

		drawUnit( graphics, players[id], x - 8, 85 );
	}

	private void drawBattle( Graphics graphics )
	{
		graphics.setColor( 0 );
		graphics.fillRect( 0, 0, 128, 160 );

		if ( shake > 0 )
			shake = (byte) -shake;
		else if ( shake < 0 )
			shake = 0;

		// During phase 5 the struck unit blinks with flashVisible, unless the blow missed.
		if ( ( battlePhase != 5 ) || ( ( combatants[activeSide][2] & 4 ) != 0 ) || flashVisible )
			drawCombatant( graphics, ( activeSide + 1 ) % 2 );

		drawCombatant( graphics, activeSide );

		graphics.setClip( 0, 0, 128, 160 );
		graphics.setColor( 16777215 );

		drawHitPoints( graphics, combatants[0][0], 19, 103 );
		drawHitPoints( graphics, combatants[1][0], 69, 103 );

		font.drawRowFlags( graphics, leftUnit.getNameId(), 34, 112, 1, teamColors[leftUnit.stats[3]] | 0x999999 );
		font.drawRowFlags( graphics, rightUnit.getNameId(), 94, 112, 1, teamColors[rightUnit.stats[3]] | 0x999999 );

		if ( flashScreen )
		{
			graphics.setClip( 0, 0, 128, 160 );

			clearScreen( graphics, 16777215 );

			flashScreen = false;

			if ( players[combatants[activeSide][0]].stats[4] != 6 )
				shake = 1;
		}

		// Effects and text are drawn 15 px higher; the translation is undone at the end.
		graphics.translate( 0, -15 );

		// An arrow in the striker's lightened team colour points from the striker toward the other
		// side.
		if ( ( battlePhase == 1 ) || ( battlePhase == 5 ) )
		{
			Player striker = leftUnit;

			if ( activeSide == 1 )
				striker = rightUnit;

			graphics.setColor( teamColors[striker.stats[3]] | 0x999999 );
			graphics.fillRect( 54, 90, 20, 5 );

			for ( int i = 0; i <= 10; i++ )
			{
				if ( activeSide == 0 )
				{
					graphics.drawLine( 74, 87 + i, 74 + ( i > 5 ? 10 - i : i ), 87 + i );
				}
				else
				{
					graphics.drawLine( 54, 87 + i, 54 - ( i > 5 ? 10 - i : i ), 87 + i );
				}
			}
		}

		switch ( battlePhase )
		{
			case 0:
				if ( ( combatants[activeSide][2] & 0x40 ) != 0 )
				{
					font.drawRowFlags( graphics, 152, 64, 30, 1, 16777215 );
				}
				break;

			case 5:
			{
				int messageId;

				if ( ( combatants[activeSide][2] & 8 ) != 0 )
				{
					messageId = 150;
				}
				else if ( ( combatants[activeSide][2] & 0x10 ) != 0 )
				{
					messageId = 151;
				}
				else
				{
					if ( ( combatants[activeSide][2] & 4 ) == 0 )
						break;

					messageId = 149;
				}

				font.drawRowFlags( graphics, messageId, 64, 30, 1, 16777215 );
				break;
			}

			case 6:
				font.wrapText( graphics, 153, 0, 64, 60, 85, 40, 1, 16777215 );
				graphics.setClip( 0, 0, 128, 160 );

				drawLayout( graphics, layouts[10] );
				break;

			case 7:
				graphics.setClip( 0, 0, 128, 160 );

				font.wrapText( graphics, itemInfoText, 0, 64, 50, 85, 40, 1, 16777215 );
				break;

			default:
				break;
		}

		graphics.translate( -graphics.getTranslateX(), -graphics.getTranslateY() );
	}

	/**
	 * Page 0 shows items, 1 skills and 2 stats. Holding 0x100 on page 0 draws the detail overlay
	 * instead of the cursor.
	 */
	private final void drawUnitInfo( Graphics graphics )
	{
		clearScreen( graphics, 0 );

		drawLayout( graphics, layouts[0] );
		drawLayout( graphics, layouts[1] );
		drawLayout( graphics, layouts[2] );

		switch ( infoPage )
		{
			case 0:
				drawLayout( graphics, layouts[4] );

				if ( ( pressedKeys & 0x100 ) != 0 )
				{
					drawLayout( graphics, layouts[17] );
					drawLayout( graphics, layouts[3] );
				}
				break;

			case 1:
				drawLayout( graphics, layouts[9] );
				break;

			case 2:
				drawLayout( graphics, layouts[7] );
				break;

			default:
				break;
		}

		if ( ( ( pressedKeys & 0x100 ) == 0 ) || ( infoPage != 0 ) )
		{
			int rows = 6;

			if ( infoPage == 1 )
				rows = listSize;

			if ( rows > 6 )
				drawScrollBar( graphics, layouts[0][2][2] + layouts[0][2][4] - 5 - 2, layouts[0][2][3] + 5, 5,
						layouts[0][2][5] - 5 - 5 - 4, listIndex, rows, colors[9] );

			drawListCursor( graphics );
		}

		if ( infoPage == 0 )
			font.drawRowFlags( graphics, 319, 64, 150, 1, 16777215 );
	}

	private final void drawBattlePreview( Graphics graphics )
	{
		drawMap( graphics );

		graphics.setClip( 0, 0, 128, 160 );
		drawPanel( graphics, 2, 17, 61, 126 );
		drawPanel( graphics, 65, 17, 61, 126 );
		graphics.translate( 2, 17 );

		drawLayout( graphics, layouts[11] );
		drawLayout( graphics, layouts[12] );
		drawLayout( graphics, layouts[13] );

		graphics.translate( -graphics.getTranslateX(), -graphics.getTranslateY() );
	}

	private final void drawMapMenu( Graphics graphics, int titleId, int[] itemColors )
	{
		drawMap( graphics );

		drawMenu( graphics, activeMenu, menuX, menuY, false, titleId, itemColors );
	}

	private final void drawItemList( Graphics graphics )
	{
		clearScreen( graphics, 0 );

		drawLayout( graphics, layouts[0] );
		drawLayout( graphics, layouts[6] );
		drawLayout( graphics, layouts[2] );
		drawLayout( graphics, layouts[5] );

		int total;

		if ( ( total = currentList[category].size() ) > 6 )
		{
			drawScrollBar( graphics, layouts[0][2][2] + layouts[0][2][4] - 5 - 2, layouts[0][2][3] + 5, 5,
					layouts[0][2][5] - 5 - 5 - 4, listIndex, total, colors[9] );
		}

		if ( ( pressedKeys & 0x100 ) != 0 )
		{
			drawLayout( graphics, layouts[17] );
			drawLayout( graphics, layouts[3] );
		}
		else
		{
			drawListCursor( graphics );
		}

		font.drawRowFlags( graphics, 319, 64, 150, 1, 16777215 );
	}

	/**
	 * Works in two parts: the static screen for the state, drawn only while dirty, and the
	 * per-frame part, drawn every time and followed by any dialog and the soft-key icons.
	 */
	public final void paint( Graphics graphics )
	{
		if ( dirty )
		{
			switch ( state )
			{
				case 56:
				case 57:
				case 58:
				case 65:
				case 112:
				case 502:
					drawMap( graphics );
					drawMenu( graphics, activeMenu, menuX, menuY, false, -1, null );
					break;

				// The title screen fills its background and falls through to draw its menu.
				case 60:
					clearScreen( graphics, colors[10] );
					graphics.setColor( 3932170 );
					graphics.fillRect( 2, 2, 124, 156 );

					// falls through
				case 61:
				case 66:
				case 67:
				case 68:
					drawMenu( graphics, activeMenu, menuX, menuY, false, -1, null );
					break;

				case 62:
				case 63:
					drawPanel( graphics, 2, 2, 124, 156 );
					drawScrollText( graphics, 6, 6, 4, 16777215 );
					break;

				case 75:
					drawMenu( graphics, itemActionMenu, 64, 80, false, -1, null );
					break;

				case 210:
				case 300:
					clearScreen( graphics, 0 );
					drawLayout( graphics, layouts[16] );
					drawLayout( graphics, layouts[6] );
					break;

				case 503:
					drawBattlePreview( graphics );
					break;

				case 506:
				case 509:
					drawUnitInfo( graphics );
					break;

				case 507:
					drawMapMenu( graphics, -1, null );
					break;

				case 508:
					drawMapMenu( graphics, 324, unitListColors );
					break;

				case 510:
				case 511:
					drawMap( graphics );
					drawItemList( graphics );
					break;

				case 513:
				{
					clearScreen( graphics, 0 );

					drawLayout( graphics, layouts[0] );
					drawLayout( graphics, layouts[6] );
					drawLayout( graphics, layouts[2] );
					drawLayout( graphics, layouts[14] );

					if ( buildingKinds > 6 )
					{
						drawScrollBar( graphics, layouts[0][2][2] + layouts[0][2][4] - 5, layouts[0][2][3] + 5, 5,
								layouts[0][2][5] - 5 - 5, listIndex, buildingKinds, 16777215 );
					}

					drawListCursor( graphics );

					if ( ( pressedKeys & 0x100 ) != 0 )
					{
						drawLayout( graphics, layouts[17] );
						drawLayout( graphics, layouts[15] );
					}

					font.drawRowFlags( graphics, 319, 64, 150, 1, 16777215 );
					break;
				}

				case 518:
					drawMapMenu( graphics, 325, unitListColors );
					break;

				default:
					break;
			}

			dirty = false;
		}

		switch ( state )
		{
			case 20:
			case 25:
				clearScreen( graphics, 16777215 );

				if ( loadingImage != null )
					graphics.drawImage( loadingImage, 64, 80, 3 );

				graphics.setColor( 0 );
				graphics.drawRect( 30, 138, 67, 8 );
				// Example: loadProgress 3 fills 64 * 3 / 6 = 32 px of the bar.
				graphics.fillRect( 32, 140, 64 * loadProgress / 6, 5 );
				break;

			case 26:
				clearScreen( graphics, 0 );
				graphics.drawImage( splashImage, 64, 80, 3 );
				font.drawRowFlags( graphics, 332, 3, 146, 4, 16776960 );
				break;

			case 29:
			case 160:
			case 501:
			case 504:
				drawMap( graphics );

				if ( currentGroup == 0 )
				{
					drawCursor( graphics );

					if ( showTileInfo )
						drawTileInfo( graphics );
				}
				break;

			case 31:
				if ( mapVisible )
					drawMap( graphics );
				break;

			case 32:
				drawMap( graphics );
				drawCursor( graphics );
				break;

			case 54:
			case 55:
				drawMap( graphics );
				break;

			case 59:
				drawMap( graphics );
				drawCursor( graphics );

				if ( showTileInfo )
					drawTileInfo( graphics );
				break;

			case 100:
				drawBattle( graphics );
				break;

			case 490:
			case 491:
			case 492:
			case 493:
			case 498:
			case 500:
			case 505:
			case 512:
			case 515:
				drawMap( graphics );
				break;

			case 494:
			case 495:
			case 496:
			case 497:
				// Drawing the message sets messageShown, which update waits for before the
				// blocking load.
				drawMessage( graphics, 331, -1, 64, 80 );
				messageShown = true;
				break;

			default:
				break;
		}

		graphics.setClip( 0, 0, 128, 160 );

		switch ( dialogType )
		{
			case 1:
			case 5:
				drawPanel( graphics, 5, 103, 118, 44 );
				// wrapText returns where the next page of the line begins, and the paging in
				// handleInput reads it back.
				nextTextOffset = font.wrapText( graphics, textLine, textOffset, 7, 106, 114, 32, 4, 16777215 );
				break;

			case 2:
				drawMessage( graphics, dialogText, dialogIcon, 64, 80 );
				break;

			case 3:
				drawPanel( graphics, 2, 2, 124, 156 );

				// Text shorter than the screen is centred vertically using dialogHalfHeight;
				// longer text pages from textOffset.
				if ( 80 > dialogHalfHeight + 8 )
				{
					nextTextOffset = font.wrapText( graphics, dialogText, 0, 64, 80 - dialogHalfHeight, 112, 160, 1,
							16777215 );
					break;
				}

				nextTextOffset = font.wrapText( graphics, dialogText, textOffset, 64, 4, 108, 144, 1, 16777215 );
				break;

			case 4:
				drawPanel( graphics, 17, 80 - dialogHalfHeight - 5, 94, dialogHalfHeight + dialogHalfHeight + 10 );
				font.wrapText( graphics, dialogText, 0, 64, 80 - dialogHalfHeight, 84, dialogHalfHeight + dialogHalfHeight, 1,
						16777215 );
				break;

			default:
				break;
		}

		graphics.setClip( 0, 0, 128, 160 );

		drawIcon( graphics, leftSoftIcon, 8, 153, 3 );
		drawIcon( graphics, rightSoftIcon, 119, 153, 3 );
	}

	/**
	 * Text wider than 95 px wraps to a second line and adds 12 px of height; an icon adds 19 px of
	 * width. Example: 60 px of text with an icon becomes 79, half 39, so the panel is 86 wide.
	 */
	private void drawMessage( Graphics graphics, int messageId, int iconId, int x, int y )
	{
		int messageWidth = font.getRowWidth( messageId );
		int extraHeight = 0;

		if ( messageWidth > 95 )
		{
			extraHeight = 12;
			messageWidth = 95;
		}

		int iconOffset = 0;

		if ( iconId >= 0 )
		{
			iconOffset = 7;
			messageWidth += 15;
			messageWidth += 4;
		}

		int halfWidth = messageWidth / 2;

		drawPanel( graphics, x - halfWidth - 4, y - 6 - 4, ( halfWidth + 4 ) * 2, 20 + extraHeight );

		font.wrapText( graphics, messageId, 0, x - iconOffset, y - 6, 95, 100, 1, 16777215 );
		graphics.setClip( 0, 0, 128, 160 );

		if ( iconId >= 0 )
			graphics.drawImage( images[iconId], x - 7 + halfWidth, y, 3 );
	}

	/**
	 * Skips groups whose slot is 13. Wrapping back to group 0 starts a new round: turnNumber
	 * goes up and every unit's updateModifiers runs.
	 */
	public final void endTurn()
	{
		skipAnimation = false;

		do
		{
			currentGroup++;

			if ( currentGroup >= 3 )
			{
				currentGroup = 0;

				turnEnded = false;

				// The soft keys are refreshed when a new round begins, so the turn-ended icon
				// clears.
				updateSoftKeys( state );
			}
		}
		while ( groups[currentGroup].status == 13 );

		if ( currentGroup == 0 )
		{
			turnNumber++;

			for ( int i = 24; i >= 0; i-- )
			{
				players[i].updateModifiers();
			}
		}

		setState( (short) 493 );
	}

	/**
	 * Finds the next unit of the current group in state 0, wrapping at 25. The start id itself is
	 * returned only when no other unit is ready, and -1 means none was found.
	 */
	private int nextReadyUnit( int start )
	{
		int id = start;

		do
		{
			if ( ++id >= 25 )
				id = 0;

			if ( ( players[id].stats[3] == currentGroup ) && ( players[id].stats[26] == 0 ) )
			{
				return id;
			}
		}
		while ( id != start );

		return -1;
	}

	/**
	 * Leaves only the current group active.
	 */
	private void prepareGroups()
	{
		for ( int i = 0; i < 3; i++ )
			groups[i].deactivate();

		groups[currentGroup].activate();
	}

	/**
	 * Announces the group's turn with popup text 326 + group when the group has units ready.
	 */
	private void startGroupTurn()
	{
		prepareGroups();

		fillLayer( 3, (byte) -1 );

		if ( groups[currentGroup].countReady() > 0 )
		{
			showPopup( 326 + currentGroup, -1, false );
		}
	}

	/**
	 * A dialog freezes the game: only the timed popup advances, and it closes once its timer
	 * passes.
	 */
	private void update()
	{
		if ( dialogType != 0 )
		{
			switch ( dialogType )
			{
				case 2:
					if ( timer < frameTime )
					{
						closeDialog();
					}
					break;

				default:
					break;
			}

			return;
		}

		// Runs the cursor pulse on an 80 ms clock.
		if ( blinkTime < frameTime )
		{
			blinkTime = frameTime + 80L;
			cursorPulse += pulseStep;

			if ( ( cursorPulse == 2 ) || ( cursorPulse == 0 ) )
			{
				pulseStep = (byte) -pulseStep;
			}
		}

		switch ( state )
		{
			case 20:
				setState( (short) 25 );
				return;

			// One loading step per frame, so the progress bar is repainted between steps.
			case 25:
				if ( loadProgress < 6 )
				{
					load( loadProgress );
					loadProgress++;
					return;
				}

				setState( (short) 26 );
				return;

			case 26:
				if ( frameTime > timer )
				{
					setState( (short) 60 );
					return;
				}
				break;

			case 28:
				setState( (short) 29 );
				updateCursorInfo();
				break;

			// In the map states, the current group acts through onActivate and every unit advances
			// its animation. On the party's turn, held keys scroll the cursor.
			case 29:
			case 501:
				groups[currentGroup].onActivate();

				for ( int i = 24; i >= 0; i-- )
				{
					players[i].takeTurn( skipAnimation );
				}

				if ( currentGroup == 0 )
				{
					scrollCursor( 16 );
					return;
				}
				break;

			// Result 0 means the level was just loaded: the units are collected, and the
			// preparation menu, the intro chain or the level start follows. Otherwise the game
			// returns to the title after level 15, or moves on to the next level.
			case 31:
				skipAnimation = false;

				if ( levelResult == 0 )
				{
					for ( int i = 0; i < 3; i++ )
						groups[i].collectUnits();

					currentGroup = 0;

					if ( openShopAtStart == 1 )
					{
						setState( (short) 507 );
						return;
					}

					if ( showIntroAtStart == 1 )
					{
						setState( (short) 498 );
						return;
					}

					setState( (short) 499 );
					return;
				}

				if ( levelNumber( level ) == 15 )
				{
					setState( (short) 60 );
					return;
				}

				setState( (short) 37 );
				return;

			// Waits five frames on the defender before the battle screen.
			case 32:
				if ( --delayCounter <= 0 )
				{
					setState( (short) 100 );
					return;
				}
				break;

			case 37:
				// Between levels all party units are restored to full HP (stats[27]), and the game
				// is saved before the next level loads.
				level++;

				for ( int i = 0; i < groups[0].unitCount; i++ )
				{
					Player unit = players[groups[0].unitIds[i]];

					unit.stats[22] = unit.stats[27];
				}

				saveGame();

				startLevel();
				return;

			// Waits until no unit is in state 9, then enters returnState.
			case 54:
			{
				boolean done = true;

				for ( int i = 24; i >= 0; i-- )
				{
					Player unit = players[i];

					unit.takeTurn( skipAnimation );

					if ( unit.stats[26] == 9 )
						done = false;
				}

				if ( done )
				{
					setState( returnState );
					return;
				}
				break;
			}

			// Waits until no unit is in state 1, 2, 9 or 10, keeping the cursor on the selected
			// unit. On the party's turn the action menu follows; otherwise returnState.
			case 55:
			{
				boolean done = true;

				for ( int i = 24; i >= 0; i-- )
				{
					Player unit = players[i];

					unit.takeTurn( true );

					short unitState = unit.stats[26];

					if ( ( unitState == 1 ) || ( unitState == 2 ) || ( unitState == 10 ) || ( unitState == 9 ) )
						done = false;
				}

				if ( selectedUnit != -1 )
					moveCursor( players[selectedUnit].posX, players[selectedUnit].posY, 16 );

				if ( done )
				{
					if ( currentGroup >= 0 )
						groups[currentGroup].onDeactivate();

					if ( currentGroup == 0 )
					{
						skipAnimation = false;

						setState( (short) 502 );
						return;
					}

					setState( returnState );
					return;
				}
				break;
			}

			case 100:
				updateBattle();
				return;

			// Leaves 112 once paint has drawn the game menu and cleared dirty.
			case 112:
				if ( !dirty )
				{
					setState( returnState );
					return;
				}
				break;

			case 160:
				if ( scrollTowards( targetX, targetY, 32 ) )
				{
					setState( previousState );

					updateCursorInfo();
					return;
				}
				break;

			// Loss and win popups; closeDialog then enters the given follow state.
			case 490:
				showPopupThen( 330, -1, false, (short) 496 );
				return;

			case 491:
				showPopupThen( 329, -1, true, (short) 499 );
				return;

			case 492:
				skipAnimation = false;

				setState( (short) 300 );
				return;

			// Starts the next group's turn and waits in 54 for the unit animations, then returns
			// to the map with the first ready unit in view.
			case 493:
				startGroupTurn();

				returnState = 29;

				setState( (short) 54 );

				selectedUnit = nextReadyUnit( 0 );

				if ( selectedUnit >= 0 )
				{
					moveCursor( players[selectedUnit].posX, players[selectedUnit].posY, 16 );
					return;
				}
				break;

			// The blocking load waits until paint has drawn the loading message once.
			case 494:
				if ( messageShown )
				{
					loadGame();
					return;
				}
				break;

			case 496:
				if ( messageShown )
				{
					continueOrRestart();
					return;
				}
				break;

			// Levels 1 to 4 pass through a tutorial state, and callState records 498 as the
			// caller. Each tutorial state moves on to 492 once its text has been seen.
			case 498:
				switch ( levelNumber( level ) )
				{
					case 1:
						callState( (short) 500 );
						return;

					case 2:
						callState( (short) 505 );
						return;

					case 3:
						callState( (short) 512 );
						return;

					case 4:
						callState( (short) 515 );
						return;

					default:
						callState( (short) 492 );
						return;
				}

			case 499:
				fillLayer( 1, (byte) -1 );
				finishLevel( 1 );
				return;

			case 500:
			case 505:
			case 512:
			case 515:
				if ( !tutorialPending( state ) )
				{
					setState( (short) 492 );
					return;
				}
				break;

			// Flags the turn as ended and goes back to the map, where the back key then ends it.
			case 504:
				turnEnded = true;

				setState( (short) 29 );
				return;

			// On levels 4, 6 and 9, a tutorial state runs first when its text is pending, and that
			// state then returns here.
			case 507:
				if ( tutorialOn )
				{
					int tutorialState = -1;

					switch ( levelNumber( level ) )
					{
						case 4:
							tutorialState = 514;
							break;

						case 6:
							tutorialState = 516;
							break;

						case 9:
							tutorialState = 517;
							break;

						default:
							break;
					}

					if ( tutorialPending( (short) tutorialState ) )
					{
						setState( (short) tutorialState );
						return;
					}
				}
				break;

			case 514:
			case 516:
			case 517:
				setState( (short) 507 );
				return;

			default:
				break;
		}
	}

	/**
	 * Runs the old state's exit actions, then the new state's entry actions and menu layout, then
	 * the tutorial text or soft keys. state changes last, so all of these still see the old value
	 * in state. Returns newState.
	 */
	public final int setState( short newState )
	{
		dirty = true;
		activeMenu = null;

		switch ( state )
		{
			case 26:
				splashImage = null;
				System.gc();
				break;

			case 32:
				attacker.setState( (short) 5 );
				break;

			case 57:
			case 58:
			case 62:
			case 63:
			case 67:
			case 68:
			case 510:
			case 511:
			case 518:
				keepMenuPosition = true;
				break;

			case 61:
				keepMenuPosition = true;
				saveOptions();
				break;

			// Leaving 112 rewrites state to 65, so previousState records the game menu and its
			// submenus return there.
			case 112:
				state = 65;
				break;

			default:
				break;
		}

		// Returning to the state that made a call ends that call.
		if ( newState == callerState )
			callerState = 0;

		switch ( newState )
		{
			case 20:
				images = new Image[61];
				loadingImage = loadImage( 0 );
				break;

			case 26:
				loadingImage = null;
				System.gc();
				splashImage = loadImage( 2 );
				tilesImage = loadImage( 3 );

				musicPlaying = false;

				if ( !musicPlaying )
				{
					playSound( 6 );
					musicPlaying = true;
				}

				timer = frameTime + 5000L;
				break;

			case 29:
				stopSound();
				break;

			case 32:
				delayCounter = 5;
				moveCursor( defender.posX, defender.posY, 16 );
				break;

			// A weapon entry is shown only when its slot holds an item that can be used on some
			// candidate in range. The third entry is always hidden.
			case 56:
			{
				Player unit = players[selectedUnit];

				setMenu( choiceMenu, 10, 10 );
				fillLayer( 3, (byte) -1 );
				computeAttackRange( unit );

				for ( int i = 0; i < 2; i++ )
				{
					int hidden = 1;
					byte[] item;

					if ( ( item = unit.items[rangeSlots[i]] ) != null )
					{
						for ( int n = 0; n < candidateCount; n++ )
						{
							Player target = players[candidateIds[n]];

							if ( canUseOn( unit, target, rangeSlots[i] ) && inRange( unit, target, rangeSlots[i] ) )
							{
								hidden = 0;
								break;
							}
						}

						short itemText = (short) itemData[item[0]][1];

						choiceMenu.ids[i] = itemText;
					}

					choiceMenu.flags[i] = (byte) hidden;
				}

				choiceMenu.flags[2] = 1;
				break;
			}

			case 57:
			{
				setMenu( choiceMenu, 10, 10 );

				Player unit = players[selectedUnit];

				for ( int i = 0; i < 2; i++ )
				{
					short itemText = (short) itemData[unit.items[i][0]][1];

					choiceMenu.ids[i] = itemText;
					choiceMenu.flags[i] = 0;
				}

				choiceMenu.flags[2] = 1;
				break;
			}

			case 58:
			{
				setMenu( choiceMenu, 10, 10 );

				Player unit = players[selectedUnit];

				for ( int i = 0; i < 3; i++ )
				{
					if ( unit.items[3 + i] != null )
					{
						short itemText = (short) itemData[unit.items[3 + i][0]][1];

						choiceMenu.ids[i] = itemText;
						choiceMenu.flags[i] = 0;
					}
					else
					{
						choiceMenu.flags[i] = 1;
					}
				}
				break;
			}

			case 59:
			{
				fillLayer( 3, (byte) -1 );
				computeWeaponRange( players[selectedUnit], attackSlot );
				candidateIndex = 0;

				Player target = players[candidateIds[0]];

				moveCursor( target.posX, target.posY, 16 );
				break;
			}

			// The continue entry is hidden when there is no save, and entry 198 always. The menu
			// is laid out here to learn its width for centring, and keepMenuPosition is kept for
			// the second layout below. Example: width 70 puts the menu at x 29.
			case 60:
			{
				titleMenu.setSlot( 197, savedLevel < 0 );
				titleMenu.setSlot( 198, true );

				boolean keepPosition = keepMenuPosition;

				layoutMenu( titleMenu, false );

				keepMenuPosition = keepPosition;

				setMenu( titleMenu, ( 128 - titleMenu.width ) / 2, 35 );

				currentGroup = 0;

				if ( !musicPlaying )
				{
					playSound( 6 );
					musicPlaying = true;
				}
				break;
			}

			case 61:
				setMenu( optionsMenu, 57, 80 );
				refreshOptions( true );

				keepMenuPosition = false;
				break;

			case 62:
				setupScrollText( (short) 268, (short) 106, (short) 140 );
				break;

			case 63:
				setupScrollText( (short) 269, (short) 106, (short) 140 );
				break;

			case 65:
				gameMenu.setSlot( 207, true );
				gameMenu.setSlot( 206, true );
				gameMenu.setSlot( 205, true );

				setMenu( gameMenu, 10, 10 );
				break;

			case 66:
				setMenu( difficultyMenu, 57, 80 );
				break;

			case 67:
				setMenu( infoMenu, 60, 60 );
				break;

			case 68:
				setMenu( quitMenu, 60, 60 );
				break;

			case 75:
				keepMenuPosition = false;

				activeMenu = itemActionMenu;
				break;

			case 112:
				activeMenu = gameMenu;
				keepMenuPosition = true;
				break;

			case 160:
				heldDirections = 0;
				break;

			case 210:
			case 300:
				setTitle( 291 );

				layouts[16][2][1] = (short) ( 292 + levelNumber( level ) - 1 );
				break;

			case 492:
				turnNumber = 0;
				break;

			case 493:
				if ( currentGroup == 0 )
					showTurnNumber();
				break;

			case 494:
			case 495:
			case 496:
			case 497:
				messageShown = false;
				break;

			case 498:
				stopSound();
				playSound( -1 );
				placeDeployedUnits();
				prepareGroups();
				break;

			// Builds the action menu. The attack text depends on class. Changing weapon is hidden
			// when a weapon slot is empty or the unit is a healer. Using items needs something in
			// slots 3 to 5. Capture needs a capturable building not already owned by the unit's
			// group.
			case 502:
			{
				fillLayer( 3, (byte) -1 );

				Player unit = players[selectedUnit];

				computeAttackRange( players[selectedUnit] );

				int tileX = pixelToTileX( unit.posX );
				int tileY = pixelToTileY( unit.posY );

				for ( int i = 0; i < 3; i++ )
				{
					unitActionMenu.setSlot( 189 + i, true );
				}

				int attackText = 189;
				short unitClass;

				if ( ( unitClass = unit.stats[4] ) == 5 )
					attackText = 191;
				else if ( unitClass == 6 )
					attackText = 190;

				unitActionMenu.setSlot( attackText, candidateCount <= 0 );
				unitActionMenu.setSlot( 194, ( unit.items[0] == null ) || ( unit.items[1] == null ) || unit.isHealer() );
				unitActionMenu.setSlot( 195, true );

				for ( int i = 0; i < 3; i++ )
				{
					if ( unit.items[3 + i] != null )
					{
						unitActionMenu.setSlot( 195, false );
						break;
					}
				}

				byte building;

				if ( ( building = tileGrid[tileX][tileY][2] ) == -1 )
				{
					unitActionMenu.setSlot( 192, true );
				}
				else
				{
					unitActionMenu.setSlot( 192, buildingTypes[buildings[building][2]][6] == 0 );

					if ( ( selectedUnit != -1 ) && ( buildings[building][3] == players[selectedUnit].stats[3] ) )
					{
						unitActionMenu.setSlot( 192, true );
					}
				}

				setMenu( unitActionMenu, 10, 10 );
				break;
			}

			// Fills both sides of the preview, each from its own side's point of view.
			case 503:
				fillBattlePreview( layouts[12], selectedUnit, attackSlot, candidateIds[candidateIndex], 0 );
				fillBattlePreview( layouts[13], candidateIds[candidateIndex], 0, selectedUnit, attackSlot );
				break;

			case 506:
				resetListCursor();

				infoPage = showInfoPage( 2 );
				break;

			case 507:
				setMenu( preparationMenu, 10, 10 );

				preparationMenu.setSlot( 231, !extraCategory );
				showDeployList();
				break;

			case 508:
				updateSelectedCountText();

				activeMenu = unitListMenu;
				break;

			case 509:
				infoPage = showInfoPage( 0 );
				break;

			// Entering a list state picks the current category again, which resets the cursor and
			// refills the rows, gold and details.
			case 510:
				currentList = inventory;
				category = selectCategory( inventory, category );
				break;

			case 511:
				currentList = shopStock;
				category = selectCategory( shopStock, category );
				break;

			case 513:
				setTitle( 213 );

				transferGroup = -1;

				nextTransferGroup( 1 );
				break;

			case 518:
				font.writeNumber( numberText, 0, reviveCount, false, (byte) 126 );

				activeMenu = unitListMenu;
				break;

			default:
				break;
		}

		// The options menu is sized with hidden texts counted, so its width stays put when options
		// toggle.
		if ( activeMenu != null )
			layoutMenu( activeMenu, activeMenu == optionsMenu );

		keepMenuPosition = false;

		// With tutorials on, the first entry to a state from 500 to 518 shows its tutorial text
		// (249 + slot). When the state being left is an intro state (500, 505, 512 or 515), the
		// dialog then continues to 492.
		if ( tutorialOn && markTutorial( newState ) )
		{
			int followState = -1;

			if ( ( state == 500 ) || ( state == 505 ) || ( state == 512 ) || ( state == 515 ) )
			{
				followState = 492;
			}

			showTextThen( 249 + currentTutorial, 249 + currentTutorial, (short) followState );
		}
		else if ( dialogType == 0 )
		{
			updateSoftKeys( newState );
		}

		previousState = state;
		state = newState;

		return newState;
	}

	/**
	 * Picks the soft-key icons for a state. On the map, the right key shows icon 6 until the turn
	 * ends and icon 3 after.
	 */
	private void updateSoftKeys( short forState )
	{
		switch ( forState )
		{
			case 29:
			case 504:
				if ( currentGroup == 0 )
				{
					leftSoftIcon = 5;
				}
				break;

			case 503:
				leftSoftIcon = 7;
				break;

			case 506:
			case 509:
				leftSoftIcon = 6;
				break;

			case 508:
				leftSoftIcon = 4;
				break;

			case 510:
				leftSoftIcon = 8;
				break;

			case 511:
				leftSoftIcon = 9;
				break;

			default:
				leftSoftIcon = -1;
				break;
		}

		switch ( forState )
		{
			case 29:
				if ( !turnEnded && ( currentGroup == 0 ) )
				{
					rightSoftIcon = 6;
					break;
				}

				// falls through
			case 504:
				if ( currentGroup == 0 )
				{
					rightSoftIcon = 3;
				}
				break;

			case 30:
			case 65:
			case 506:
			case 509:
			case 510:
			case 511:
			case 513:
				rightSoftIcon = 2;
				break;

			case 56:
			case 57:
			case 58:
			case 59:
			case 61:
			case 66:
			case 67:
			case 68:
			case 501:
			case 502:
			case 503:
			case 508:
			case 518:
				rightSoftIcon = 1;
				break;

			case 62:
			case 63:
			case 210:
			case 300:
				rightSoftIcon = 7;
				break;

			case 100:
				rightSoftIcon = 6;
				break;

			default:
				rightSoftIcon = -1;
				break;
		}

		dirty = true;
	}

	private boolean isPriceless( byte[] item )
	{
		if ( itemData[item[0]][2] == 0 )
			return true;

		return false;
	}

	/**
	 * An occupied slot offers remove, replace and, if the item has a price, sell; an empty slot
	 * offers equip only.
	 */
	private void openItemActions( int slot )
	{
		equipSlot = slot;
		itemActionMenu.setAll( true );

		if ( players[infoUnit].items[slot] != null )
		{
			itemActionMenu.setSlot( 237, false );
			itemActionMenu.setSlot( 238, false );

			if ( !isPriceless( players[infoUnit].items[slot] ) )
			{
				itemActionMenu.setSlot( 239, false );
			}
		}
		else
		{
			itemActionMenu.setSlot( 236, false );
		}

		setState( (short) 75 );
	}

	/**
	 * Writes an escape-and-icon pair for each set flag, in flagBits order, and returns the offset
	 * of the end code. Example: flags 5 give two pairs and return 4.
	 */
	private int writeFlagIcons( int slot, int start, int flags )
	{
		int offset = start;

		for ( int i = 0; i < flagBits.length; i++ )
		{
			if ( ( flags & flagBits[i] ) != 0 )
			{
				font.charData[font.charStart[slot] + offset] = font.escapeCode;
				font.charData[font.charStart[slot] + offset + 1] = flagIcon( flagBits[i] );
				offset += 2;
			}
		}

		font.charData[font.charStart[slot] + offset] = 126;

		return offset;
	}

	/**
	 * Fills one side's column of the battle preview: slots base to base+5 for layout 12 and from
	 * base+6 for layout 13. Damage and hit chance appear only when the weapon can be used on the
	 * other unit within range. An arrow pair marks weapon flags that meet the other unit's armour
	 * flags. Modifiers are applied for the figures and removed at the end.
	 */
	private void fillBattlePreview( short[][] layout, int unitId, int unitSlot, int otherId, int otherSlot )
	{
		Player unit = players[unitId];
		Player other = players[otherId];
		int slot = 0;
		int otherSlotIndex = 0;
		short[][] opposite = layouts[13];
		int slotOffset = 0;
		int otherOffset = 6;

		if ( layout == layouts[13] )
		{
			slotOffset = 6;
			otherOffset = 0;
			opposite = layouts[12];
		}

		if ( unitSlot != 0 )
			slot = 1;

		if ( otherSlot != 0 )
			otherSlotIndex = 1;

		for ( int line = textSlotBase + 0 + slotOffset; line <= textSlotBase + 2 + slotOffset; line++ )
			font.fillRow( line, (byte) 11, 0, 9, (byte) 126 );

		font.charData[font.charStart[textSlotBase + 4 + slotOffset]] = 126;
		font.charData[font.charStart[textSlotBase + 3 + slotOffset]] = 126;
		font.charData[font.charStart[textSlotBase + 5 + slotOffset]] = 126;

		applyModifiers( unit, slot );
		applyModifiers( other, otherSlotIndex );

		layout[1][1] = (short) unitId;

		byte weaponFlags = 0;
		int armorFlags = 0;

		layout[2][1] = 33;
		layout[4][1] = 33;
		layout[6][1] = -1;
		opposite[0][1] = (short) otherId;

		layout[2][4] = 0;
		opposite[4][4] = 0;

		if ( unit.items[2] != null )
		{
			layout[4][1] = categoryIcons[itemData[unit.items[2][0]][0]];
			writeFlagIcons( textSlotBase + 4 + slotOffset, 0, getItemProperty( unit.items[2][0], 9 ) );
		}
		else
		{
			layout[4][1] = 31;
			font.charData[font.charStart[textSlotBase + 4 + slotOffset]] = 126;
		}

		if ( unit.items[slot] != null )
		{
			layout[6][1] = layout[2][1] = categoryIcons[itemData[unit.items[slot][0]][0]];
			weaponFlags = unit.modifiers[8];

			writeFlagIcons( textSlotBase + 5 + slotOffset, 0, weaponFlags );
		}
		else
		{
			font.charData[font.charStart[textSlotBase + 5 + slotOffset]] = 126;
		}

		if ( other.items[2] != null )
			armorFlags = getItemProperty( other.items[2][0], 9 );

		if ( canUseOn( unit, other, slot ) && inRange( unit, other, slot ) )
		{
			if ( ( weaponFlags & armorFlags ) != 0 )
			{
				layout[2][4] = 1;
				opposite[4][4] = -1;
			}

			int offset = 0 + font.writeNumber( textSlotBase + 3 + slotOffset, 0, unit.computeDamage( other ), false, (byte) 127 );

			font.charData[font.charStart[textSlotBase + 3 + slotOffset] + offset++] = 54;
			font.charData[font.charStart[textSlotBase + 3 + slotOffset] + offset++] = 127;

			int end = offset + font.writeNumber( textSlotBase + 3 + slotOffset, offset, unit.getHitChance( other ), false, (byte) 12 );

			font.charData[font.charStart[textSlotBase + 3 + slotOffset] + end] = 126;

			for ( int n = 0; n < bonusStats.length; n++ )
			{
				if ( unit.modifiers[bonusStats[n]] != 0 )
				{
					int labelEnd;
					int valueEnd = ( labelEnd = font.writeRow( 246 + n, textSlotBase + 0 + n + slotOffset, 0, (byte) 127 ) )
							+ font.writeNumber( textSlotBase + 0 + n + slotOffset, labelEnd, unit.modifiers[bonusStats[n]], false,
									(byte) 12 );

					font.charData[font.charStart[textSlotBase + 0 + n + slotOffset] + valueEnd] = 126;
				}
			}
		}
		else
		{
			layout[6][1] = -1;

			font.fillRow( textSlotBase + 3 + slotOffset, (byte) 11, 0, 9, (byte) 126 );
			font.fillRow( textSlotBase + 5 + slotOffset, (byte) 11, 0, 9, (byte) 126 );
			font.fillRow( textSlotBase + 4 + otherOffset, (byte) 11, 0, 9, (byte) 126 );
		}

		removeModifiers( unit, slot );
		removeModifiers( other, otherSlotIndex );
	}

	/**
	 * Empty rows hold -308 in column 4, so 307 + -308 gives -1, which hides the name and the
	 * image.
	 */
	private void updateBuildingInfo()
	{
		layouts[15][0][1] = (short) ( 307 + layouts[14][listIndex - listTop][4] );

		if ( layouts[15][0][1] < 0 )
			layouts[15][1][1] = -1;
		else
			layouts[15][1][1] = (short) buildingTypes[layouts[14][listIndex - listTop][4]][0];

		dirty = true;
	}

	/**
	 * Skills with a positive level fill consecutive rows, shifted up by listTop. Rows above or
	 * below the six visible ones are counted but not drawn, so listSize is the full count.
	 */
	private void fillSkillPage( int id )
	{
		int rows = 0;

		for ( int skill = 0; skill < 10; skill++ )
		{
			if ( setSkillRow( layouts[9], id, rows - listTop, skill, 0 ) )
				rows++;
		}

		listSize = rows;

		for ( ; rows < 6; rows++ )
			clearSkillRow( layouts[9], rows );

		dirty = true;
	}

	/**
	 * Uses three layout elements per row: icon, level, and a bar whose fill is the fraction.
	 * Returns whether the unit has the skill, even when the row is off screen.
	 */
	private boolean setSkillRow( short[][] layout, int id, int row, int skill, int highlight )
	{
		Player unit = players[id];
		int base = row * 3;
		int value;

		if ( ( value = unit.getWhole( 6 + skill ) ) > 0 )
		{
			if ( ( row >= 0 ) && ( row < 6 ) )
			{
				layout[base][1] = categoryIcons[skill];
				layout[base][4] = (short) skill;

				layout[base + 1][1] = (short) value;
				layout[base + 2][1] = 0;
				layout[base + 2][4] = (short) unit.getFraction( 6 + skill );

				layout[base + 2][5] = (short) highlight;
			}

			return true;
		}

		return false;
	}

	/**
	 * Scales 0 to 100 onto the 74 px bar; for example 50 gives 37.
	 */
	private static int scaleBar( int value )
	{
		return value * 74 / 100;
	}

	private static void clearSkillRow( short[][] layout, int row )
	{
		int base = row * 3;

		layout[base][1] = -1;
		layout[base][4] = -1;
		layout[base][5] = 0;

		layout[base + 1][1] = -1;
		layout[base + 2][1] = -1;
	}

	/**
	 * Units off the map (state 8 or 11) get equipment effects only, skipping the terrain lookup.
	 */
	private void fillStatsPage( int id )
	{
		Player unit = players[id];
		boolean inactive = ( unit.stats[26] == 8 ) || ( unit.stats[26] == 11 );

		if ( inactive )
		{
			applyEquipment( unit, 0 );
		}
		else
		{
			applyModifiers( unit );
		}

		short power = unit.getAttack();
		int end = writeRange( textSlotBase + 3, 0, unit.getItemStat( 0, 0 ), unit.getItemStat( 0, 1 ) );

		font.charData[font.charStart[textSlotBase + 3] + ++end] = 126;

		layouts[7][6][1] = power < 0 ? (short) 0 : power;
		layouts[7][7][1] = 3;

		layouts[7][8][1] = unit.modifiers[6] < 0 ? (short) 0 : (short) unit.modifiers[6];
		layouts[7][9][1] = unit.modifiers[2] < 0 ? (short) 0 : (short) unit.modifiers[2];
		layouts[7][10][1] = unit.modifiers[1] < 0 ? (short) 0 : (short) unit.modifiers[1];
		layouts[7][11][1] = unit.modifiers[0] < 0 ? (short) 0 : (short) unit.modifiers[0];

		if ( unit.items[0] != null )
		{
			writeFlagIcons( textSlotBase + 5, 0, unit.modifiers[8] );
		}
		else
		{
			font.charData[font.charStart[textSlotBase + 5] + 0] = 126;
		}

		if ( unit.items[2] != null )
		{
			writeFlagIcons( textSlotBase + 4, 0, unit.modifiers[9] );
		}
		else
		{
			font.charData[font.charStart[textSlotBase + 4] + 0] = 126;
		}

		if ( inactive )
		{
			removeEquipment( unit, 0 );
		}
		else
		{
			removeModifiers( unit );
		}

		dirty = true;
	}

	/**
	 * Party units show their experience through writeExperience; other units show stats[23] in row
	 * 154 instead.
	 */
	private void fillUnitHeader( int id )
	{
		Player unit;

		if ( ( unit = players[id] ).stats[3] != 0 )
		{
			layouts[1][3][1] = 154;

			font.writeNumber( font.rowItems[font.rowStart[154] + 2], 0, unit.stats[23], false, (byte) 126 );
		}
		else
		{
			layouts[1][3][1] = 153;
			writeExperience( unit.stats[23], unit.getFraction( 24 ) );
		}

		layouts[1][0][1] = (short) id;
		layouts[1][1][1] = (short) unit.getNameId();
		layouts[1][2][1] = (short) ( 12 + unit.stats[4] );

		dirty = true;
	}

	/**
	 * Writes the level number into the third item of row 153 and the progress into its seventh.
	 */
	private void writeExperience( int value, int progress )
	{
		short slot = font.rowItems[font.rowStart[153] + 2];

		font.writeNumber( slot, 0, value, false, (byte) 126 );

		short progressSlot = font.rowItems[font.rowStart[153] + 6];

		font.charData[font.charStart[progressSlot] + font.writeNumber( progressSlot, 0, progress, false, (byte) 12 )] = 126;
	}

	/**
	 * Each of the six equipment slots gets an icon and a name text (item id + 48). Empty slots
	 * show a placeholder icon by slot kind and text 158. Items whose category has no icon use
	 * fixed images for ids 69 and 71 and a shared one otherwise.
	 */
	private void fillItemsPage( int id )
	{
		Player unit = players[id];

		for ( int slot = listTop; ( slot < 6 ) && ( slot - listTop < 6 ); slot++ )
		{
			if ( unit.items[slot] != null )
			{
				byte itemId = unit.items[slot][0];

				layouts[4][slot - listTop][1] = categoryIcons[itemData[itemId][0]];

				if ( layouts[4][slot - listTop][1] == -1 )
				{
					switch ( itemId )
					{
						case 69:
							layouts[4][slot - listTop][1] = 28;
							break;

						case 71:
							layouts[4][slot - listTop][1] = 27;
							break;

						default:
							layouts[4][slot - listTop][1] = 34;
							break;
					}
				}

				layouts[4][6 + slot - listTop][1] = (short) ( itemId + 48 );
			}
			else
			{
				if ( slot < 2 )
				{
					layouts[4][slot - listTop][1] = 33;
				}
				else if ( slot < 3 )
				{
					layouts[4][slot - listTop][1] = 31;
				}
				else
				{
					layouts[4][slot - listTop][1] = 32;
				}

				layouts[4][6 + slot - listTop][1] = 158;
			}
		}

		dirty = true;
	}

	/**
	 * A null item hides the detail box; otherwise the box shows flag icons, name, category icon,
	 * required skill and effect lines.
	 */
	private void showItemDetails( byte[] item )
	{
		if ( item == null )
		{
			for ( int i = 0; i < 4; i++ )
			{
				layouts[3][i][1] = -1;
			}
		}
		else
		{
			byte itemId = item[0];
			int offset = 0;
			int flags;

			if ( ( flags = getItemProperty( itemId, 9 ) | getItemProperty( itemId, 8 ) ) != 0 )
			{
				offset = writeFlagIcons( textSlotBase + 6, 0, flags );
				font.charData[font.charStart[textSlotBase + 6] + offset++] = 127;
			}

			writeItemName( textSlotBase + 6, item, offset );

			layouts[3][0][1] = 6;

			if ( callerState == 509 )
			{
				layouts[3][0][5] = layouts[5][listIndex - listTop][5];
			}
			else
			{
				layouts[3][0][5] = 0;
			}

			layouts[3][1][1] = categoryIcons[itemData[itemId][0]];

			if ( itemData[itemId][3] > 0 )
			{
				layouts[3][2][1] = itemData[itemId][3];
			}
			else
			{
				layouts[3][2][1] = -1;
			}

			// Categories 6 to 8 use fixed description rows starting at 135 + (id - 58). Example:
			// id 60 uses row 137.
			if ( ( itemData[itemId][0] >= 6 ) && ( itemData[itemId][0] <= 8 ) )
			{
				font.copyRow( 135 + ( itemId - 58 ), itemInfoText + 1 );
			}
			else
			{
				writeItemEffects( itemId, itemInfoText + 1 );
			}

			layouts[3][3][1] = (short) ( itemInfoText + 1 );
		}

		dirty = true;
	}

	/**
	 * Takes every item before the levelId-th -128 marker. Example: levelId 2 stocks the first two
	 * sections.
	 */
	private void fillShop( int levelId )
	{
		for ( int i = 0; i < shopStock.length; i++ )
			shopStock[i].removeAllElements();

		int separators = 0;

		// the stock list grows by one section per level; -128 ends a section
		for ( int i = 0; ( separators < levelId ) && ( i < shopStockData.length ); i++ )
		{
			if ( shopStockData[i] != -128 )
			{
				addToList( shopStock, addItem( shopStockData[i] ) );
			}
			else
			{
				separators++;
			}
		}
	}

	private void createItemLists()
	{
		for ( int i = 0; i < 10; i++ )
		{
			inventory[i] = new Vector( 10 );
			shopStock[i] = new Vector( 10 );
		}
	}

	/**
	 * Files the shared item array under its category; nothing is copied.
	 */
	public final void addToList( Vector[] lists, int index )
	{
		byte[] item = (byte[]) items.elementAt( index );

		lists[itemData[item[0]][0]].addElement( item );
	}

	private byte[] removeFromList( Vector[] lists, int listId, int index )
	{
		byte[] item;

		if ( ( item = getFromList( lists, listId, index ) ) != null )
			lists[listId].removeElementAt( index );

		return item;
	}

	private byte[] getFromList( Vector[] lists, int listId, int index )
	{
		byte[] item = null;

		if ( listIndex < lists[listId].size() )
		{
			item = (byte[]) lists[listId].elementAt( index );
		}

		return item;
	}

	/**
	 * Wraps over 9 categories, or 10 when extraCategory is set. When an equip slot is open, only
	 * categories that fit the slot and that the unit has the skill for count as usable, and the
	 * header shows the result.
	 */
	private int selectCategory( Vector[] lists, int newCategory )
	{
		int count = 10;
		boolean usable = true;

		if ( !extraCategory )
		{
			count--;
		}

		if ( newCategory >= count )
			newCategory = 0;
		else if ( newCategory < 0 )
			newCategory = count - 1;

		if ( equipSlot >= 0 )
		{
			usable = false;

			if ( equipSlot == 2 )
			{
				if ( newCategory == 5 )
					usable = players[infoUnit].getWhole( 11 ) > 0;
			}
			else if ( equipSlot > 2 )
			{
				if ( newCategory == 8 )
					usable = true;
			}
			else if ( ( newCategory < 5 ) || ( newCategory == 9 ) || ( newCategory == 7 ) || ( newCategory == 6 ) )
			{
				usable = players[infoUnit].getWhole( 6 + newCategory ) > 0;
			}
		}

		resetListCursor();
		showGold( lists );
		setCategoryHeader( newCategory, usable );

		fillItemList( lists, newCategory, 0 );
		showItemDetails( getFromList( lists, newCategory, listIndex ) );

		return newCategory;
	}

	private void resetListCursor()
	{
		listIndex = 0;
		listTop = 0;
	}

	/**
	 * The current state becomes callerState before the switch, so the called screen can return to
	 * it.
	 */
	private void callState( short newState )
	{
		callerState = state;

		setState( newState );
	}

	private void setTitle( int titleId )
	{
		layouts[6][0][1] = (short) titleId;
		layouts[6][1][1] = -1;
		layouts[6][2][1] = -1;
		layouts[2][1][1] = -1;

		dirty = true;
	}

	private void showGold( Vector[] lists )
	{
		int titleId = 160;

		if ( lists == inventory )
			titleId = 159;

		layouts[6][0][1] = (short) titleId;
		layouts[6][2][1] = 30;
		layouts[6][1][1] = gold;

		dirty = true;
	}

	/**
	 * Items with limited uses get their remaining count appended after the name.
	 */
	private void writeItemName( int slot, byte[] item, int offset )
	{
		byte itemId = item[0];
		int end = font.writeRow( itemId + 48, slot, offset, (byte) 126 );

		if ( itemData[itemId][6] > 0 )
		{
			font.charData[font.charStart[slot] + --end] = 127;
			font.charData[font.charStart[slot] + ++end] = 35;
			font.charData[font.charStart[slot] + ++end] = font.escapeCode;
			font.charData[font.charStart[slot] + ++end] = 3;

			end++;
			font.writeNumber( slot, end, item[1], false, (byte) 126 );
		}
	}

	/**
	 * Writes one line per property except 8 and 9, which show as flag icons instead. After the
	 * first line, a range line follows when the item has a minimum range above 0. Unused lines are
	 * hidden.
	 */
	private void writeItemEffects( int itemId, int textRef )
	{
		int line = 0;

		for ( int n = 0; ( n < itemData[itemId][8] ) && ( line < font.rowLengths[textRef] ); n++ )
		{
			byte effect;

			if ( ( ( effect = itemData[itemId][9 + n * 2] ) != 8 ) && ( effect != 9 ) )
			{
				font.rowItems[font.rowStart[textRef] + line] = (short) ( statText + line );
				writeEffect( statText + line, effect, itemData[itemId][9 + n * 2 + 1], ( effect == 3 ) || ( effect == 4 ) || ( effect == 5 ) );
				line++;
			}

			if ( ( line == 1 ) && ( itemData[itemId][4] > 0 ) )
			{
				font.rowItems[font.rowStart[textRef] + line] = (short) ( statText + line );

				int slot = statText + line;
				int end = font.writeRow( 120, slot, 0, (byte) 127 );

				font.charData[font.charStart[slot] + end] = font.escapeCode;
				font.charData[font.charStart[slot] + ++end] = 1;
				end++;

				int rangeEnd = writeRange( slot, end, itemData[itemId][4], itemData[itemId][5] );

				font.charData[font.charStart[slot] + ++rangeEnd] = font.escapeCode;
				font.charData[font.charStart[slot] + ++rangeEnd] = 0;
				font.charData[font.charStart[slot] + ++rangeEnd] = 126;

				line++;
			}
		}

		for ( ; line < font.rowLengths[textRef]; line++ )
		{
			font.rowItems[font.rowStart[textRef] + line] = -1;
		}
	}

	/**
	 * Writes from alone, or from and to with code 11 between them when they differ, and returns
	 * the index of the last character.
	 */
	private int writeRange( int slot, int offset, int from, int to )
	{
		int end = offset + font.writeNumber( slot, offset, from, false, (byte) 127 );

		end--;

		if ( from != to )
		{
			font.charData[font.charStart[slot] + end] = 11;
			end += font.writeNumber( slot, ++end, to, false, (byte) 127 );
		}

		end--;

		return end;
	}

	private void writeEffect( int slot, int effect, int value, boolean percent )
	{
		int end = font.writeRow( 121 + effect, slot, 0, (byte) 127 );

		font.charData[font.charStart[slot] + --end] = font.escapeCode;
		font.charData[font.charStart[slot] + ++end] = 1;

		int valueEnd = end + font.writeNumber( slot, ++end, value, true, (byte) 126 );

		if ( percent )
			font.charData[font.charStart[slot] + valueEnd++] = 12;

		font.charData[font.charStart[slot] + valueEnd] = font.escapeCode;
		font.charData[font.charStart[slot] + ++valueEnd] = 0;
		font.charData[font.charStart[slot] + ++valueEnd] = 126;
	}

	/**
	 * Shows six rows from start. Rows are greyed when, from the equip screen, the unit lacks the
	 * skill for an item, or when a shop item costs more than the gold. Shop rows show minus the
	 * item's value and inventory rows half of it. Example: value 300 shows -300 in the shop and
	 * 150 in the inventory.
	 */
	private void fillItemList( Vector[] lists, int listId, int start )
	{
		for ( int row = 0; row < 6; row++ )
		{
			layouts[5][row][1] = -1;
			layouts[5][row][5] = layouts[2][0][5];
			layouts[5][row + 6][1] = 0;
		}

		for ( int row = 0; ( row < 6 ) && ( row < lists[listId].size() ); row++ )
		{
			byte[] item;
			byte itemId = ( item = (byte[]) lists[listId].elementAt( start + row ) )[0];

			writeItemName( textSlotBase + row, item, 0 );

			layouts[5][row][1] = (short) row;

			if ( ( callerState == 509 ) && ( layouts[5][row][5] == 0 ) && ( players[infoUnit].getWhole( 6 + listId ) < itemData[itemId][3] )
					|| ( lists == shopStock ) && ( itemValue( item ) > gold ) )
			{
				layouts[5][row][5] = 2;
			}

			int price = -itemValue( item );

			if ( lists == inventory )
				price /= -2;

			layouts[5][row + 6][1] = (short) price;
		}

		dirty = true;
	}

	/**
	 * Selling pays half the item's current value.
	 */
	private void sellItem( byte[] item )
	{
		gold += itemValue( item ) / 2;
	}

	private void buyItem()
	{
		gold -= itemValue( (byte[]) currentList[category].elementAt( listIndex ) );
	}

	private void setCategoryHeader( int listId, boolean usable )
	{
		layouts[2][0][1] = (short) ( 167 + listId );
		layouts[2][1][1] = categoryIcons[listId];

		if ( usable )
		{
			layouts[2][0][5] = 0;
		}
		else
		{
			layouts[2][0][5] = 2;
		}

		dirty = true;
	}

	private void showSellAction()
	{
		itemActionMenu.setAll( true );
		itemActionMenu.setSlot( 239, false );

		setState( (short) 75 );
	}

	private void showBuyAction()
	{
		itemActionMenu.setAll( true );
		itemActionMenu.setSlot( 240, false );

		setState( (short) 75 );
	}

	/**
	 * Team -1 counts the buildings with no owner. Types 8 and up are not counted.
	 */
	private void countBuildings( int team )
	{
		for ( int i = 0; i < 8; i++ )
		{
			buildingCounts[i] = 0;
		}

		for ( int i = 0; i < buildingCount; i++ )
		{
			if ( ( buildings[i][3] == team ) && ( buildings[i][2] < 8 ) )
			{
				buildingCounts[buildings[i][2]]++;
			}
		}

		int row = 0;

		for ( int type = 0; type < 8; type++ )
		{
			if ( buildingCounts[type] > 0 )
			{
				layouts[14][row][1] = (short) ( 1 + type );
				layouts[14][row][4] = (short) type;
				layouts[14][row + 6][1] = (short) buildingCounts[type];

				row++;
			}
		}

		buildingKinds = (byte) row;

		for ( ; ( row < 8 ) && ( row < 6 ); row++ )
		{
			layouts[14][row][1] = -1;
			layouts[14][row][4] = -308;
			layouts[14][row + 6][1] = -1;
		}
	}

	private static byte flagIcon( int flag )
	{
		int icon = -1;

		switch ( flag )
		{
			case 1:
				icon = 10;
				break;

			case 2:
				icon = 12;
				break;

			case 4:
				icon = 9;
				break;

			case 8:
				icon = 11;
				break;

			default:
				break;
		}

		return (byte) icon;
	}

	/**
	 * Returns false when neither up nor down is pressed. The index wraps both ways, and listTop
	 * keeps it inside a six-row window. Example: moving to 6 with listTop 0 makes listTop 1.
	 */
	private boolean moveListCursor( short keys, int count )
	{
		if ( count <= 0 )
			count = 1;

		if ( ( keys & 4 ) != 0 )
		{
			listIndex--;
		}
		else
		{
			if ( ( keys & 8 ) == 0 )
				return false;

			listIndex++;
		}

		if ( listIndex < 0 )
			listIndex = count - 1;
		else if ( listIndex >= count )
			resetListCursor();

		if ( listTop > listIndex )
			listTop = listIndex;
		else if ( listTop <= listIndex - 6 + 1 )
			listTop = listIndex - 6 + 1;

		return true;
	}

	/**
	 * Elements with a negative value are skipped, except kind 6; the clip is reset after each
	 * element.
	 */
	private void drawLayout( Graphics graphics, short[][] layout )
	{
		for ( int i = 0; i < layout.length; i++ )
		{
			if ( ( layout[i][1] >= 0 ) || ( layout[i][0] == 6 ) )
			{
				switch ( layout[i][0] )
				{
					case 1:
						graphics.drawImage( images[layout[i][1]], layout[i][2], layout[i][3], anchors[layout[i][6]] );
						break;

					case 2:
						font.drawRowFlags( graphics, layout[i][1], layout[i][2], layout[i][3], anchors[layout[i][6]], colors[layout[i][5]] );
						break;

					case 4:
						font.wrapText( graphics, layout[i][1], 0, layout[i][2], layout[i][3], layout[i][4], layout[i][5],
								anchors[layout[i][6]], 16777215 );
						break;

					case 5:
						font.drawNumber( graphics, layout[i][1], layout[i][2], layout[i][3], anchors[layout[i][6]], false,
								colors[layout[i][5]] );
						break;

					case 6:
						// Kind 6 draws signed numbers and hides zero.
						if ( layout[i][1] != 0 )
						{
							font.drawNumber( graphics, layout[i][1], layout[i][2], layout[i][3], anchors[layout[i][6]], true,
									colors[layout[i][5]] );
						}
						break;

					case 7:
						graphics.drawImage( images[10], layout[i][2], layout[i][3], anchors[layout[i][6]] );
						font.drawNumber( graphics, layout[i][1], layout[i][2] - 1, layout[i][3] - 5, anchors[layout[i][6]], false,
								8912896 );
						break;

					case 8:
						graphics.setColor( colors[layout[i][6]] );
						graphics.drawLine( layout[i][2], layout[i][3], layout[i][4], layout[i][5] );
						break;

					case 9:
						graphics.setColor( colors[layout[i][5]] );
						font.drawCharacter( graphics, textSlotBase + layout[i][1], 0, layout[i][2], layout[i][3] );
						break;

					case 10:
						drawHitPoints( graphics, layout[i][1], layout[i][2], layout[i][3] );
						break;

					case 11:
						graphics.drawImage( images[layout[i][1]], layout[i][2], layout[i][3], 20 );

						if ( layout[i][4] != 0 )
						{
							int arrow = 13;

							if ( layout[i][4] < 0 )
							{
								arrow = 11;
							}

							graphics.drawImage( images[arrow], layout[i][2] + 63 - 8, layout[i][3] + 3, 24 );
						}
						break;

					// Kind 12 is a 74 px bar: the part up to [4] minus [5] is in the element
					// colour, then [5] is drawn in grey.
					case 12:
						graphics.setColor( colors[layout[i][6]] );
						graphics.drawRect( layout[i][2], layout[i][3], 74, 9 );
						graphics.fillRect( layout[i][2], layout[i][3], scaleBar( layout[i][4] - layout[i][5] ), 9 );

						if ( layout[i][5] > 0 )
						{
							graphics.setColor( 11184810 );
							graphics.fillRect( layout[i][2] + scaleBar( layout[i][4] - layout[i][5] ), layout[i][3],
									scaleBar( layout[i][5] ), 9 );
						}

						graphics.setColor( colors[layout[i][6]] );
						graphics.drawRect( layout[i][2], layout[i][3], 74, 9 );
						break;

					case 14:
					{
						short id = layout[i][1];

						graphics.drawImage( images[51 + players[id].stats[4]], layout[i][2] + 3, layout[i][3] - 5,
								anchors[layout[i][6]] );
						break;
					}

					case 15:
						writeHitPoints( layout[i][1] );

						graphics.drawImage( images[41], layout[i][2], layout[i][3] + 1, 24 );
						graphics.setColor( colors[0] );
						font.drawCharacter( graphics, hpText, 0, layout[i][2] - font.getWidth( hpText, 0 ), layout[i][3] + 11 );
						break;

					// Other kinds draw a box: a value above 1 is filled with colors[8] and
					// outlined, 1 is filled, and 0 is outlined.
					default:
						if ( layout[i][1] > 1 )
						{
							graphics.setColor( colors[8] );
							graphics.fillRect( layout[i][2], layout[i][3], layout[i][4] - 1, layout[i][5] - 1 );
							graphics.setColor( colors[layout[i][6]] );
							graphics.drawRect( layout[i][2], layout[i][3], layout[i][4] - 1, layout[i][5] - 1 );
							break;
						}

						graphics.setColor( colors[layout[i][6]] );

						if ( layout[i][1] == 1 )
						{
							graphics.fillRect( layout[i][2], layout[i][3], layout[i][4] - 1, layout[i][5] - 1 );
							break;
						}

						graphics.drawRect( layout[i][2], layout[i][3], layout[i][4] - 1, layout[i][5] - 1 );
						break;
				}
			}

			graphics.setClip( 0, 0, 128, 160 );
		}
	}

	private void drawListCursor( Graphics graphics )
	{
		int offset = ( listIndex - listTop ) * 17;

		graphics.setColor( 16776960 );
		graphics.drawRect( 4, 47 + offset, 118, 15 );
	}

	/**
	 * Pages wrap over 0 to 2; each page resets the list cursor and refreshes the header.
	 */
	private int showInfoPage( int page )
	{
		if ( page >= 3 )
			page = 0;
		else if ( page < 0 )
			page = 2;

		resetListCursor();

		fillUnitHeader( infoUnit );

		layouts[2][0][1] = (short) ( 155 + page );
		layouts[2][0][5] = 0;
		layouts[2][1][1] = -1;

		listSize = 6;

		switch ( page )
		{
			case 0:
				fillItemsPage( infoUnit );
				showItemDetails( players[infoUnit].items[listIndex] );
				break;

			case 1:
				fillSkillPage( infoUnit );
				break;

			case 2:
				fillStatsPage( infoUnit );
				break;

			default:
				break;
		}

		return page;
	}

	/**
	 * Steps through the groups 0 to 2 that have ready units, plus entry 3 for unowned buildings,
	 * trying at most 4 times.
	 */
	private int nextTransferGroup( int step )
	{
		int tries = 0;

		while ( tries < 4 )
		{
			tries++;
			transferGroup += step;

			if ( transferGroup >= 4 )
				transferGroup = 0;
			else if ( transferGroup < 0 )
				transferGroup = 3;

			if ( ( transferGroup >= 3 ) || ( groups[transferGroup].countReady() > 0 ) )
				break;
		}

		layouts[2][0][1] = (short) ( 315 + transferGroup );
		resetListCursor();
		countBuildings( transferGroup < 3 ? transferGroup : -1 );

		updateBuildingInfo();

		return transferGroup;
	}

	/**
	 * The thumb moves along length - size pixels, in proportion to position over total - 1.
	 */
	private static void drawScrollBar( Graphics graphics, int x, int y, int size, int length, int position, int total, int color )
	{
		int track = length - size;
		int half = size / 2;

		graphics.setColor( color );

		graphics.drawLine( x, y + half, x, y + track );
		graphics.fillRect( x - half, y + track * position / ( total - 1 ), size, size );
	}

	private final void continueOrRestart()
	{
		// loadGame has reset all 25 units; without a save, gold and the inventory start empty.
		if ( !loadGame() )
		{
			level = 1;
			reviveCount = 0;
			gold = 0;

			for ( short n = 0; n < 10; n++ )
				inventory[n].removeAllElements();

			startLevel();
		}
	}

	/**
	 * Loss is checked first, so a state that meets both counts as a loss.
	 */
	private final boolean checkConditions()
	{
		if ( anyConditionMet( loseConditions, loseConditionCount ) )
		{
			setState( (short) 490 );

			return true;
		}

		if ( anyConditionMet( winConditions, winConditionCount ) )
		{
			setState( (short) 491 );

			return true;
		}

		return false;
	}

	private final boolean anyConditionMet( byte[][] conditions, int count )
	{
		for ( int i = count - 1; i >= 0; i-- )
		{
			if ( conditionMet( conditions[i] ) )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Every opcode in a condition must hold. Opcode 1 id needs that unit in state 4, opcode 2
	 * building owner needs the building owned by that group, and opcode 4 turn needs turnNumber to
	 * be at least that value. Other opcodes are skipped. Example: opcode 4 with value 5 holds from
	 * turn 5 on.
	 */
	private final boolean conditionMet( byte[] condition )
	{
		byte length = condition[0];
		int pos = 1;

		while ( pos < length )
		{
			switch ( condition[pos++] )
			{
				case 1:
					if ( players[condition[pos++]].stats[26] != 4 )
						return false;

					continue;

				case 2:
				{
					byte building = condition[pos++];

					if ( buildings[building][3] != condition[pos++] )
						return false;

					continue;
				}

				case 4:
					if ( condition[pos++] > turnNumber )
						return false;

					continue;

				default:
					continue;
			}
		}

		return true;
	}

	/**
	 * Stores each condition's length byte first, then that many bytes.
	 */
	private static void readConditions( DataInputStream stream, byte[][] conditions, int count ) throws IOException
	{
		for ( int i = 0; i < count; i++ )
		{
			byte length = stream.readByte();

			conditions[i][0] = length;

			for ( int n = 0; n < length; n++ )
				conditions[i][n + 1] = stream.readByte();
		}
	}

	/**
	 * True when some lose condition names this unit with opcode 1.
	 */
	private final boolean isProtectedUnit( int id )
	{
		for ( int n = 0; n < loseConditionCount; n++ )
		{
			int pos = 1;

			while ( pos < loseConditions[n][0] )
			{
				switch ( loseConditions[n][pos++] )
				{
					case 1:
						if ( loseConditions[n][pos++] == id )
						{
							return true;
						}
						continue;

					case 2:
						pos++;
						break;

					case 4:
						break;

					default:
						continue;
				}

				pos++;
			}
		}

		return false;
	}

	/**
	 * Repeats the read until length bytes are in or the stream ends.
	 */
	private static void readFully( DataInputStream stream, byte[] buffer, int length ) throws IOException
	{
		int done = 0;
		int read;

		do
		{
			read = stream.read( buffer, done, length - done );
			done += read;
		}
		while ( ( read != -1 ) && ( done < length ) );
	}

	private void readFully( DataInputStream stream, byte[] buffer ) throws IOException
	{
		readFully( stream, buffer, buffer.length );
	}

	private void drawTileInfo( Graphics graphics )
	{
		drawPanel( graphics, infoBoxX, 112, 48, 30 );
		font.drawRowFlags( graphics, terrainName, infoBoxX + 24, 113, 1, 16777215 );

		infoBoxX += 3;

		font.drawRowFlags( graphics, 186, infoBoxX + 3, 122, 4, 16777215 );

		if ( terrainBonus != 0 )
			font.drawNumber( graphics, terrainBonus, infoBoxX + 30, 122, 4, true, colors[1] );
		else
			font.drawRowFlags( graphics, 188, infoBoxX + 30, 122, 4, 16777215 );

		font.drawRowFlags( graphics, 187, infoBoxX + 3, 131, 4, 16777215 );

		if ( terrainRecovery != 0 )
			font.drawNumber( graphics, terrainRecovery, infoBoxX + 30, 131, 4, true, colors[1] );
		else
			font.drawRowFlags( graphics, 188, infoBoxX + 30, 131, 4, 16777215 );

		infoBoxX -= 3;

		if ( infoUnit >= 0 )
		{
			drawPanel( graphics, unitBoxX, 2, 50, 22 );

			font.drawRowFlags( graphics, players[infoUnit].getNameId(), unitBoxX + 25, 3, 1, 16777215 );
			graphics.setClip( 0, 0, 128, 160 );
			drawHitPoints( graphics, infoUnit, unitBoxX + 5, 12 );
		}

		graphics.setClip( 0, 0, 128, 160 );
	}

	private void drawHitPoints( Graphics graphics, int id, int x, int y )
	{
		writeHitPoints( id );

		graphics.drawImage( images[41], x, y, 20 );
		graphics.setColor( colors[0] );

		font.drawCharacter( graphics, hpText, 0, x + 25 - font.getWidth( hpText, 0 ) / 2, y );
	}

	private void writeHitPoints( int id )
	{
		int end = font.writeNumber( hpText, 0, players[id].stats[22], false, (byte) 126 );

		font.charData[font.charStart[hpText] + end - 1] = 54;
		font.writeNumber( hpText, end, players[id].stats[27], false, (byte) 126 );
	}

	/**
	 * A building gives its own name, bonus and recovery; plain terrain gives its name (177 + type)
	 * and its bonus, with no recovery.
	 */
	private void updateTileInfo()
	{
		int tileX = pixelToTileX( cursorX );
		int tileY = pixelToTileY( cursorY );
		byte building;

		if ( ( building = tileGrid[tileX][tileY][2] ) != -1 )
		{
			byte type = buildings[building][2];

			terrainName = buildingTypes[type][1];
			terrainBonus = buildingTypes[type][4];
			terrainRecovery = buildingTypes[type][5];
		}
		else
		{
			int terrain = terrainType( tileX, tileY );

			terrainName = terrain + 177;
			terrainBonus = terrainTable[terrain][0];
			terrainRecovery = 0;
		}

		infoUnit = tileGrid[tileX][tileY][1];

		// keep the info boxes on the side away from the cursor
		if ( cursorX - cameraX + 8 > 64 )
		{
			unitBoxX = 3;
			infoBoxX = 3;
			return;
		}

		infoBoxX = 77;
		unitBoxX = 75;
	}

	/**
	 * Returns true the first time only, marking the tutorial as seen.
	 */
	private final boolean markTutorial( short forState )
	{
		if ( ( currentTutorial = tutorialSlot( forState ) ) == -1 )
			return false;

		if ( tutorialSeen[currentTutorial] == 1 )
			return false;

		tutorialSeen[currentTutorial] = 1;

		return true;
	}

	private final boolean tutorialPending( short forState )
	{
		short index;

		if ( ( index = tutorialSlot( forState ) ) == -1 )
			return false;

		if ( tutorialOn && ( tutorialSeen[index] == 0 ) )
			return true;

		return false;
	}

	/**
	 * Maps states 500 to 518 to tutorial slots 0 to 18.
	 */
	private static short tutorialSlot( short forState )
	{
		if ( ( forState >= 500 ) && ( forState <= 518 ) )
			return (short) ( forState - 500 );

		return -1;
	}

	/**
	 * Reads only the first record of the store.
	 */
	private ByteArrayInputStream openRecord( String name ) throws Exception
	{
		recordStore = RecordStore.openRecordStore( name, false );

		RecordEnumeration records = recordStore.enumerateRecords( null, null, false );

		return new ByteArrayInputStream( records.nextRecord() );
	}

	/**
	 * Deleting first means the store holds only the record that closeRecord adds.
	 */
	private ByteArrayOutputStream createRecord( String name ) throws Exception
	{
		try
		{
			RecordStore.deleteRecordStore( name );
		}
		catch ( Exception e )
		{
		}

		recordStore = RecordStore.openRecordStore( name, true );

		return new ByteArrayOutputStream();
	}

	private void closeRecord( ByteArrayOutputStream stream ) throws Exception
	{
		byte[] data = stream.toByteArray();

		recordStore.addRecord( data, 0, data.length );
		stream.close();
		recordStore.closeRecordStore();
		recordStore = null;
	}

	private void closeRecord( ByteArrayInputStream stream ) throws Exception
	{
		recordStore.closeRecordStore();
		stream.close();
		recordStore = null;
	}

	/**
	 * Byte order: sound, music, tutorials, saved level (signed, -1 for none), vibration, tile
	 * info. A missing store sets the defaults and clears the tutorial flags.
	 */
	private void loadOptions()
	{
		ByteArrayInputStream stream = null;

		try
		{
			stream = openRecord( "OpSt" );

			soundOn = stream.read() > 0;
			musicOn = stream.read() > 0;
			tutorialOn = stream.read() > 0;
			savedLevel = (byte) stream.read();
			vibrationOn = stream.read() > 0;
			showTileInfo = stream.read() > 0;
		}
		catch ( Exception e )
		{
			soundOn = true;
			musicOn = true;
			vibrationOn = true;
			showTileInfo = true;
			tutorialOn = true;
			savedLevel = -1;

			for ( int i = 0; i < 19; i++ )
				tutorialSeen[i] = 0;
		}

		if ( stream != null )
		{
			try
			{
				closeRecord( stream );
			}
			catch ( Exception e )
			{
			}
		}
	}

	private void saveOptions()
	{
		try
		{
			ByteArrayOutputStream stream;

			( stream = createRecord( "OpSt" ) ).write( soundOn ? 1 : 0 );
			stream.write( musicOn ? 1 : 0 );
			stream.write( tutorialOn ? 1 : 0 );
			stream.write( savedLevel );
			stream.write( vibrationOn ? 1 : 0 );
			stream.write( showTileInfo ? 1 : 0 );

			closeRecord( stream );
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Resets all units to state 3 first. A saved level of 1 or less counts as no save; otherwise
	 * items, lists, gold and the party come from the record, and the level is rebuilt with a full
	 * load.
	 */
	private boolean loadGame()
	{
		stopSound();

		int i = 24;

		try
		{
			for ( ; i >= 0; i-- )
				players[i].setState( (short) 3 );

			recordName = "PlSt";
			level = savedLevel;

			if ( level <= 1 )
				return false;

			ByteArrayInputStream stream = openRecord( recordName );

			readGame( new DataInputStream( stream ) );
			closeRecord( stream );

			loadLevel( level, true );
			finishLevel( 0 );
			updateCursorInfo();

			moveCursor( players[1].posX, players[1].posY, 16 );

			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	/**
	 * savedLevel is set before writing, so saveOptions stores it too.
	 */
	private boolean saveGame()
	{
		try
		{
			savedLevel = level;
			recordName = "PlSt";

			ByteArrayOutputStream stream = createRecord( recordName );

			writeGame( new DataOutputStream( stream ) );
			closeRecord( stream );

			saveOptions();

			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	/**
	 * Layout: item count and item arrays, the inventory and shop lists as indexes into items,
	 * gold, revives, difficulty, the party and the 19 tutorial flags. readGame reads the same
	 * order.
	 */
	private void writeGame( DataOutputStream stream ) throws Exception
	{
		short count = (short) items.size();

		stream.writeShort( count );

		for ( short i = 0; i < count; i++ )
			stream.write( (byte[]) items.elementAt( i ) );

		writeItemLists( stream, inventory );
		writeItemLists( stream, shopStock );

		stream.writeShort( gold );
		stream.writeByte( reviveCount );
		stream.writeByte( difficulty );

		groups[0].save( stream );

		for ( int i = 0; i < 19; i++ )
			stream.write( tutorialSeen[i] );
	}

	/**
	 * Each list is written as a size byte followed by the index of each of its items in items.
	 */
	private void writeItemLists( DataOutputStream stream, Vector[] lists ) throws Exception
	{
		for ( short n = 0; n < 10; n++ )
		{
			short size = (short) lists[n].size();

			stream.writeByte( size );

			for ( short i = 0; i < size; i++ )
			{
				byte[] item = (byte[]) lists[n].elementAt( i );

				stream.writeShort( items.lastIndexOf( item ) );
			}
		}
	}

	/**
	 * All current item arrays go to freeSlots for reuse before the saved items are read.
	 */
	private void readGame( DataInputStream stream ) throws Exception
	{
		SideGroup.moveElements( items, freeSlots, 0, items.size() );

		short count = stream.readShort();

		for ( short i = 0; i < count; i++ )
		{
			byte[] item = obtainSlot();

			readFully( stream, item );

			items.addElement( item );
		}

		readItemLists( stream, inventory );
		readItemLists( stream, shopStock );

		gold = stream.readShort();
		reviveCount = stream.readByte();
		difficulty = stream.readByte();

		groups[0].load( stream, true );

		for ( int i = 0; i < 19; i++ )
			tutorialSeen[i] = (byte) stream.read();
	}

	private void readItemLists( DataInputStream stream, Vector[] lists ) throws Exception
	{
		for ( short n = 0; n < 10; n++ )
		{
			lists[n].removeAllElements();

			byte size = stream.readByte();

			for ( short i = 0; i < size; i++ )
			{
				short index = stream.readShort();

				lists[n].addElement( items.elementAt( index ) );
			}
		}
	}

	/**
	 * closeDialog enters followState when the text ends.
	 */
	private void showTextThen( int first, int last, short followState )
	{
		nextState = followState;

		showText( first, last );
	}

	/**
	 * Pages through the text ids first to last as a dialog of type 1.
	 */
	private void showText( int first, int last )
	{
		firstLine = textLine = (short) first;
		lastLine = (short) last;

		textOffset = 0;

		dialogType = 1;
		leftSoftIcon = 2;
		rightSoftIcon = 6;
	}

	private void showPopupThen( int messageId, int icon, boolean levelUpSound, short followState )
	{
		nextState = followState;

		showPopup( messageId, icon, levelUpSound );
	}

	/**
	 * The popup closes after 1.5 s, through update.
	 */
	private void showPopup( int messageId, int icon, boolean levelUpSound )
	{
		dialogType = 2;

		dialogText = messageId;
		dialogIcon = icon;

		rightSoftIcon = -1;
		leftSoftIcon = -1;

		if ( levelUpSound )
		{
			playSound( 3 );
		}

		timer = frameTime + 1500L;
	}

	/**
	 * Without a follow state, only the soft keys are refreshed.
	 */
	private void closeDialog()
	{
		dialogType = 0;

		if ( nextState == -1 )
		{
			updateSoftKeys( state );
			return;
		}

		short followState = nextState;

		nextState = -1;

		setState( followState );
	}

	private void drawIcon( Graphics graphics, int imageIndex, int x, int y, int anchor )
	{
		if ( imageIndex >= 0 )
		{
			graphics.drawImage( images[imageIndex], x, y, anchor );
		}
	}

	/**
	 * The height is cut to whole 12 px lines. Example: 140 gives 132, which is 11 lines, so
	 * lastLine is the line count minus 12.
	 */
	private void setupScrollText( short messageId, short width, short height )
	{
		firstLine = 0;
		textLine = 0;
		nextTextOffset = 0;
		textOffset = 0;

		textId = messageId;
		textWidth = width;
		textHeight = (short) ( height - height % 12 );

		lastLine = (short) ( font.countLines( messageId, width ) - textHeight / 12 - 1 );
	}

	/**
	 * Walks the line breaks from the start of the text to reach the given line.
	 */
	private void scrollTextTo( int line )
	{
		textOffset = 0;

		for ( int i = 0; i < line; i++ )
			textOffset = (short) font.findBreak( textId, textOffset, textWidth );
	}

	private void drawScrollText( Graphics graphics, int x, int y, int align, int color )
	{
		font.wrapText( graphics, textId, textOffset, x, y, textWidth, textHeight, align, color );
		graphics.setClip( 0, 0, 128, 160 );

		if ( firstLine < lastLine )
		{
			drawScrollBar( graphics, x + textWidth + 8, y, 6, textHeight, textLine, lastLine + 1, 16776960 );
		}
	}

	private void showTurnNumber()
	{
		font.writeNumber( numberText, 0, turnNumber + 1, false, (byte) 126 );

		showPopup( 323, -1, false );
	}

	/**
	 * Cycles forward over ids with wrap-around, skipping units in state 4, units in state 8 when
	 * asked, and units of other teams.
	 */
	private int nextMember( int id, boolean skipInactive )
	{
		short team = players[id].stats[3];

		do
		{
			if ( ++id >= 25 )
				id = 0;
		}
		while ( ( players[id].stats[26] == 4 ) || ( ( players[id].stats[26] == 8 ) && skipInactive ) || ( team != players[id].stats[3] ) );

		return id;
	}

	/**
	 * Items with limited uses are worth price * remaining / uses. Example: price byte 4 (200 gold)
	 * with 2 of 5 uses left is worth 80. A null item is worth 0.
	 */
	private int itemValue( byte[] item )
	{
		int value = 0;

		if ( item != null )
		{
			value = itemData[item[0]][2] * 50;

			byte uses;

			// items with limited uses are worth their remaining share
			if ( ( uses = itemData[item[0]][6] ) != 0 )
				value = value * item[1] / uses;
		}

		return value;
	}

	private static Image loadImage( int id )
	{
		try
		{
			return Image.createImage( "/" + id + ".png" );
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	/**
	 * /p.hdr holds the count, then per image its id, 8 skipped bytes and its size. /p.pak holds
	 * the images back to back, read through one buffer.
	 */
	private void loadImages() throws Exception
	{
		DataInputStream header;
		short count;
		short[] imageIds = new short[count = ( header = new DataInputStream( getClass().getResourceAsStream( "/p.hdr" ) ) ).readShort()];
		short[] sizes = new short[count];

		for ( int i = 0; i < count; i++ )
		{
			imageIds[i] = header.readShort();
			header.readLong();
			sizes[i] = header.readShort();
		}

		header.close();

		byte[] buffer = new byte[sizes[0]];
		DataInputStream pack = new DataInputStream( getClass().getResourceAsStream( "/p.pak" ) );

		for ( int i = 0; i < count; i++ )
		{
			int done = 0;
			short size = sizes[i];
			int read;

			do
			{
				read = pack.read( buffer, done, size - done );
				done += read;
			}
			while ( ( read != -1 ) && ( done < size ) );

			images[imageIds[i]] = Image.createImage( buffer, 0, size );
		}

		pack.close();
	}

	/**
	 * Step 0 loads images; 1 item data, shop data and layouts; 2 texts; 3 options and the second
	 * loading image; 4 text slots and sounds; 5 the map, units, groups, item lists and menus.
	 * Errors are discarded.
	 */
	private void load( int step )
	{
		System.gc();

		try
		{
			switch ( step )
			{
				case 0:
					loadImages();
					break;

				case 1:
				{
					DataInputStream stream;
					short itemCount = ( stream = new DataInputStream( getClass().getResourceAsStream( "/bt.d" ) ) ).readShort();

					itemData = new byte[itemCount][];

					for ( int i = 0; i < itemCount; i++ )
					{
						short length = stream.readShort();

						itemData[i] = new byte[length];

						for ( int n = 0; n < length; n++ )
						{
							itemData[i][n] = stream.readByte();
						}
					}

					short stockLength = stream.readShort();

					shopStockData = new byte[stockLength];

					for ( int i = 0; i < stockLength; i++ )
					{
						shopStockData[i] = stream.readByte();
					}

					short layoutCount = stream.readShort();

					layouts = new short[layoutCount][][];

					for ( int i = 0; i < layoutCount; i++ )
					{
						short elementCount = stream.readShort();

						layouts[i] = new short[elementCount][];

						for ( int n = 0; n < elementCount; n++ )
						{
							short valueCount = stream.readShort();

							layouts[i][n] = new short[valueCount];

							for ( int v = 0; v < valueCount; v++ )
							{
								layouts[i][n][v] = stream.readShort();
							}
						}
					}

					stream.close();
					break;
				}

				case 2:
					font = new BitmapFont( "/texts.res", 41, colors, 2, 40 );
					font.writeText( GM.instance.getAppProperty( "MIDlet-Version" ), 268, 5, 2, (byte) 126 );
					break;

				case 3:
					tutorialSeen = new byte[19];

					loadOptions();

					loadingImage = null;
					loadingImage = loadImage( 1 );
					break;

				case 4:
					setupTextSlots();

					for ( int i = 0; i < 6; i++ )
						sounds[i] = loadSound( "/" + i + ".mmf" );

					sounds[6] = loadSound( "/6.mmf" );
					break;

				case 5:
					tileGrid = new byte[20][20][4];
					items = new Vector( 20 );
					players = new Player[25];
					candidateIds = new byte[10];
					candidateCount = 0;

					for ( int i = 24; i >= 0; i-- )
					{
						players[i] = new Player();
					}

					groups = new UnitGroup[3];
					groups[0] = new UnitGroup( 0 );
					groups[1] = new SideGroup( 1 );
					groups[2] = new SideGroup( 2 );

					createItemLists();

					unitActionMenu = new SlotSelector( 7, 189 );
					titleMenu = new SlotSelector( 7, 196 );
					gameMenu = new SlotSelector( 8, 203 );
					infoMenu = new SlotSelector( 3, 211 );
					quitMenu = new SlotSelector( 2, 214 );
					choiceMenu = new SlotSelector( 3 );
					optionsMenu = new SlotSelector( 10, 218 );
					difficultyMenu = new SlotSelector( 2, 216 );
					preparationMenu = new SlotSelector( 8, 228 );
					itemActionMenu = new SlotSelector( 5, 236 );
					unitListMenu = new SlotSelector( 13, 35 );
					unitListMenu.total = 10;
					break;

				default:
					break;
			}
		}
		catch ( Exception e )
		{
		}
	}

	private static AudioClip loadSound( String fileName )
	{
		AudioClip clip = null;

		try
		{
			clip = new AudioClip( 1, fileName );
		}
		catch ( Exception e )
		{
		}

		return clip;
	}

	private void stopSound()
	{
		musicPlaying = false;

		try
		{
			sounds[currentSound].stop();
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Plays one clip at a time and starts at most one per frame. Clip 6 needs musicOn, and -1
	 * plays nothing.
	 */
	private void playSound( int sound )
	{
		if ( soundOn && !soundPlayed && ( sound >= 0 ) && ( musicOn || ( sound != 6 ) ) )
		{
			if ( sounds[currentSound] != null )
				stopSound();

			currentSound = sound;

			try
			{
				sounds[currentSound].play( 1, 4 );
			}
			catch ( Exception e )
			{
			}

			soundPlayed = true;
		}
	}

	/**
	 * Errors from vibration are discarded.
	 */
	private void vibrate()
	{
		if ( vibrationOn )
		{
			try
			{
				Vibration.start( 1, 4 );
			}
			catch ( Exception e )
			{
			}
		}
	}

	/**
	 * Sets the menu and its position; setState lays it out afterwards.
	 */
	private void setMenu( SlotSelector menu, int x, int y )
	{
		activeMenu = menu;

		menuX = x;
		menuY = y;
	}

	/**
	 * Fills the whole 128 by 160 screen.
	 */
	private static void clearScreen( Graphics graphics, int color )
	{
		graphics.setColor( color );

		graphics.fillRect( 0, 0, 128, 160 );
	}
}
