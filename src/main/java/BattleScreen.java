/*
 * Runs one level of a trap-and-weapon defence game on a fixed cell grid. A level passes through
 * loading, a weapon selection menu or a gold-spending upgrade screen, an item info screen, an
 * intro movie, trap placement, the timed battle, and closing movies. The host calls setKeys, then
 * update once per frame, then draw and drawButtons. update handles keys by state, advances the
 * phase timers and changes state through setState, which releases the old state's assets in leave
 * and starts a new loading phase that enter spreads over frames. Battle data lives in the shared
 * BattleUnit list, kept ordered by y. Weapon and trap progress sits in the static tables unitState
 * and trapCounts, which carry over between levels until leave(-1) clears them.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Battle screen: gameplay, levels, trap placement and result effects.
 */
public final class BattleScreen
{
    /**
     * Holds spendable gold on the upgrade screen and during trap placement. During the battle,
     * update reuses it as a small flag: 0 while time remains, 1 once time is up, 2 after the
     * survivors are killed. At the end it holds the level's score from computeScore, which
     * nextLevel shows and which enter checks on the next level to choose the upgrade screen.
     */
    public int gold;
    /**
     * Copy of gold taken when the selection screen ends (updateWait, state 1, phase 6);
     * restoreState writes it back.
     */
    private int savedGold;
    /**
     * Gold moved onto the weapon slot of the upgrade screen, in steps of 10; on confirm it is
     * added to unitState[selectedLeft][0] and the clamp caps the stored total at
     * unitStats[selectedLeft][1].
     */
    private int slot0Adjust;
    /**
     * Gold moved onto the trap slot of the upgrade screen, in steps of 10; on confirm it is added
     * to trapCounts[selectedRight], capped at unitTable[selectedRight][5].
     */
    private int slot1Adjust;

    /**
     * Current battle state.
     */
    public int state;

    /**
     * Current UI phase.
     */
    public int phase;

    /**
     * Time of the current frame, set at the top of update and in start; every timer and animation
     * in the class reads it instead of asking for the clock.
     */
    private int now;
    /**
     * Time at which start ran for the current state; drawOverlayFx shows levelDuration minus the
     * time since this moment as the battle countdown.
     */
    private int frameTime;
    /**
     * Time of the last setPhase call; slide-ins, curtains, the trap menu delay and the battle
     * length are all measured from here.
     */
    private int phaseStart;
    /**
     * Set once loading has finished for the current state. While it is set enter returns at once,
     * and while it is clear draw shows only the loading animation; leave clears it so the next
     * state loads its assets again.
     */
    private boolean introDone;

    /**
     * Key events stored by setKeys and read by the next update, which overwrites both after
     * dispatching so that one press is handled in one frame only.
     */
    private int pressedKey, releasedKey;
    /**
     * Screen rectangle from GameScreen, fetched once in enter; all layout is computed from its
     * width and height.
     */
    private Rect screen;
    /**
     * Five-slot tween used for sliding panels and the list scroll: [0] start value, [1] current
     * value, [2] target value, [3] start time and [4] length in ms. Code animates [1] toward [2]
     * with Resources.interpolate and treats the slide as finished once [1] equals [2].
     */
    private int[] slide;

    /**
     * Weapon and trap icon sheets. enter loads them at given loading steps and leave releases
     * them, so any drawing that reads them must come after that state's loading. In state 5
     * weaponSheet is loaded from a different image than in the menus.
     */
    private SpriteSheet weaponSheet, trapSheet;
    /**
     * GameScreen given to enter; used to draw the gold and timer labels and the mini-map panel,
     * and by nextLevel to end the game after the last level.
     */
    private GameScreen hud;

    /**
     * One row per weapon. Column 0 and column 6 pick the kind icon, column 1 is the value
     * unitState[i][0] must reach for the weapon to be selectable, and columns 2 and 3 are
     * weaponSheet frames. Four blocks of five follow, one per level, starting at 4 + 5 * level:
     * hits needed to level up, damage per hit, a value not read per level, charges per reload and
     * reload time in ms. Row 0 at level 0, for example, needs 40 hits, deals 50, holds 1 charge
     * and reloads in 3000 ms.
     */
    public static final int[][] unitStats = {
            {0, 0, 10, 10, 40, 50, 0, 1, 3000, 50, 50, 0, 1, 2000, 90, 50, 0, 1, 1000, 0, 80, 1, 1, 1000},
            {0, 100, 8, 8, 60, 20, 0, 6, 3000, 75, 30, 0, 8, 2000, 90, 35, 0, 8, 1500, 0, 45, 0, 12, 1000},
            {0, 150, 11, 11, 60, 50, 0, 2, 3500, 50, 65, 0, 2, 3000, 60, 95, 0, 2, 2500, 0, 130, 0, 2, 2000},
            {1, 250, 7, 7, 60, 40, 0, 6, 5000, 60, 60, 0, 8, 4000, 60, 80, 0, 10, 3500, 0, 100, 0, 12, 3000},
            {1, 350, 9, 9, 70, 85, 0, 10, 8000, 85, 100, 0, 12, 8000, 85, 115, 0, 16, 6000, 0, 130, 0, 16, 5000},
            {0, 350, 6, 6, 50, 25, 0, 5, 3350, 75, 25, 0, 5, 3350, 70, 25, 0, 5, 3000, 0, 25, 0, 5, 2500},
            {1, 300, 12, 12, 50, 25, 1, 1, 9000, 100, 25, 1, 1, 9000, 150, 25, 1, 1, 9000, 0, 25, 1, 1, 9000}
    };
    /**
     * One row per trap type. Rows 0 to 6 are the traps the menu offers; higher rows are reached
     * through the type of trap units, for example preset traps from level data. Column 0 is the
     * gold cost, columns 1 and 3 are flags canPlaceAt uses to choose footprints, column 2 is the
     * starting hit points, column 4 the trapSheet frame, and column 5 the value trapCounts must
     * reach before the trap can be bought.
     */
    private static final int[][] unitTable = {
            {10, 1, 100, 0, 6, 0},
            {10, 0, 1, 1, 0, 30},
            {15, 1, 200, 0, 5, 30},
            {20, 0, 1, 1, 1, 30},
            {20, 1, 300, 0, 4, 30},
            {40, 0, 1, 1, 2, 30},
            {40, 1, 1, 1, 3, 30},

            {0, 1, 150, 0, 0, 0},

            {0, 1, 150, 0, 0, 0},
            {0, 1, 4, 0, 0, 0},
            {0, 1, 150, 0, 0, 0},
            {0, 1, 4, 0, 0, 0},
            {0, 1, 4, 0, 0, 0},
            {0, 1, 4, 0, 0, 0},
            {0, 1, 4, 0, 0, 0},

            {0, 1, 100, 0, 0, 0},
            {0, 1, 100, 0, 0, 0},
            {0, 1, 100, 0, 0, 0}
    };
    /**
     * One row per enemy type 0 to 3: base hit points before level and difficulty scaling, damage
     * dealt to a trap per contact, and the shortest and longest walk duration in ms that
     * spawnEnemy chooses between.
     */
    private static final int[][] unitRanges = {
            {300, 15, 18000, 24000},
            {100, 5, 20000, 28000},
            {200, 10, 22000, 28000},
            {1, 2, 10000, 16000}
    };
    /**
     * Per-weapon progress shared across levels, nine columns per unitStats row. Column 0 is gold
     * put toward the weapon, column 1 its level from 0 to 3, column 2 hits counted toward the next
     * level, column 6 charges left and column 8 the time of the last shot. Built by initTables and
     * cleared by resetStatics.
     */
    public static int[][] unitState;
    /**
     * Snapshot of the two selected unitState rows taken in start; restoreState copies it back.
     */
    private int[][] savedState;
    /**
     * Per-trap progress toward unitTable[i][5]; a trap is offered in the menu once the two values
     * are equal.
     */
    public static int[] trapCounts;

    /**
     * selectedLeft and selectedRight hold the chosen indexes or -1. On the selection screen both
     * are weapons; on the upgrade screen they are a weapon and a trap. cursor is the highlighted
     * row, slot or trap, scrollPos is the first visible list row, and activeUnit is the weapon in
     * hand during battle.
     */
    private byte selectedLeft, selectedRight, cursor, scrollPos, activeUnit;
    /**
     * Vertical gap between rows of the weapon list, sized so that three rows fill the screen.
     */
    private byte rowHeight;
    /**
     * Layout from layoutScreen. After layoutScreen runs, maxItemWidth holds the x of the icon
     * column's centre rather than a width, and labelX the left edge of the stats box; loadProgress
     * counts loading from 0 to 100.
     */
    private int panelHeight, maxItemHeight, maxItemWidth, labelX, loadProgress;
    /**
     * Scroll state that Dialog.drawMenuFrame returns and takes back on the next frame; leave drops
     * it when the info screen closes.
     */
    private int[] textScroll;
    /**
     * titleHeight is the height of the bottom bar sprite 91 and viewHeight the playfield above it;
     * footerHeight caches the height of the gold label, measured once by drawing it off screen.
     */
    private int titleHeight, viewHeight, footerHeight;
    /**
     * Enemy entry windows from level data: [0] width and [2] left x of the top-edge window, [1]
     * height and [3] top y of the left-edge window, [4] time of the last spawn and [5] delay
     * before the next spawn.
     */
    private int[] spawnWindow;
    /**
     * Target lines for entering enemies, one per side, each stored as two points ([0],[1]) and
     * ([2],[3]). parseKeys orders side 0 so [3] is at most [1] and side 1 so [0] is at most [2].
     */
    private int[][] spawnRects;
    /**
     * Index into every per-level table; set from GameScreen.getChapter in enter and advanced by
     * nextLevel.
     */
    private int levelIndex;
    /**
     * Base names of the map files that enter loads with the ".dmp2" suffix.
     */
    public static final String[] levelNames = {
            "1", "1", "7", "2", "2", "5", "3", "3", "9",
            "6", "6", "5", "4", "4", "7", "8", "8", "9"
    };

    /**
     * Names of the tables read from "1.geo" that describe each level's hero, walls, preset traps
     * and enemy paths.
     */
    public static final String[] levelFiles = {
            "1", "1", "7", "2", "2", "5", "3", "3", "9", "6", "6", "5", "4", "4", "7", "8", "8", "9"
    };
    /**
     * Per level and time segment: spawnEnemy adds an enemy only while BattleUnit.enemyCount is at
     * most this value and at most 20.
     */
    public static final byte[][] spawnWeights = {
            {5, 7, 5, 2},
            {5, 7, 11, 12, 2},
            {5, 5, 10, 10, 5, 5, 2},
            {5, 7, 12, 10, 5, 5, 2},
            {15, 7, 8, 10, 10, 5, 2},
            {13, 13, 14, 2},
            {12, 13, 15, 2},
            {5, 7, 11, 12, 2},
            {5, 5, 10, 10, 5, 5, 2},
            {5, 7, 12, 10, 5, 5, 2},
            {15, 7, 8, 10, 10, 5, 2},
            {13, 13, 14, 2},
            {7, 11, 7, 2},
            {5, 7, 11, 12, 2},
            {5, 5, 10, 10, 5, 5, 2},
            {5, 7, 12, 10, 5, 5, 2},
            {15, 7, 8, 10, 10, 5, 2},
            {13, 13, 14, 2}
    };

    /**
     * Per level. The row length is the number of equal time segments the level is split into, and
     * each value times 500 ms is the delay between spawns in that segment; a 3 gives one enemy
     * every 1500 ms.
     */
    public static final byte[][] spawnCounts = {
            {3, 2, 1, 5},
            {3, 2, 1, 3, 3},
            {2, 1, 2, 3, 3, 3, 3},
            {4, 4, 3, 2, 1, 2, 3},
            {2, 3, 3, 2, 2, 1, 3},
            {4, 4, 3, 3},
            {3, 2, 1, 3},
            {3, 2, 1, 3, 3},
            {2, 1, 2, 3, 3, 3, 3},
            {4, 4, 3, 2, 1, 2, 3},
            {2, 3, 3, 2, 2, 1, 3},
            {4, 4, 3, 3},
            {3, 2, 1, 3},
            {3, 2, 1, 3, 3},
            {2, 1, 2, 3, 3, 3, 3},
            {4, 4, 3, 2, 1, 2, 3},
            {2, 3, 3, 2, 2, 1, 3},
            {4, 4, 3, 3}
    };

    /**
     * Per level and segment: a four-bit mask of the enemy types that may spawn, bit i allowing
     * type i. A value of 10 sets bits 1 and 3, so only types 1 and 3 can appear.
     */
    public static final byte[][] spawnMasks = {
            {2, 2, 2, 2},
            {2, 2, 10, 10, 10},
            {2, 2, 10, 8, 10, 2, 2},
            {4, 4, 12, 8, 12, 4, 4},
            {8, 4, 12, 8, 4, 12, 12},
            {4, 2, 6, 2},
            {2, 4, 6, 4},
            {4, 10, 12, 8, 4},
            {2, 2, 10, 8, 10, 2, 2},
            {4, 4, 12, 8, 12, 4, 4},
            {8, 4, 13, 9, 4, 13, 12},
            {4, 3, 7, 3},
            {1, 3, 10, 11},
            {2, 2, 10, 8, 8},
            {2, 2, 11, 9, 10, 3, 2},
            {4, 5, 12, 9, 12, 5, 4},
            {8, 5, 12, 9, 5, 12, 12},
            {4, 3, 6, 3}
    };

    /**
     * Per level and segment: a band from 1 to 7 that chooses how long an enemy takes to walk,
     * higher bands giving shorter durations; the difficulty setting shifts it by two.
     */
    public static final byte[][] spawnKinds = {
            {1, 2, 3, 2},
            {1, 5, 3, 4, 3},
            {2, 3, 2, 3, 7, 3, 5},
            {5, 5, 3, 7, 3, 5, 7},
            {3, 1, 3, 4, 7, 5, 5},
            {2, 3, 5, 2},
            {4, 5, 4, 7},
            {7, 5, 3, 4, 3},
            {7, 5, 4, 3, 7, 2, 2},
            {7, 5, 1, 7, 3, 7, 2},
            {3, 5, 3, 4, 7, 5, 2},
            {5, 3, 5, 2},
            {5, 5, 4, 7},
            {4, 5, 7, 4, 6},
            {5, 5, 4, 5, 7, 5, 7},
            {6, 5, 6, 7, 3, 5, 4},
            {5, 6, 7, 4, 7, 5, 7},
            {6, 7, 7, 7}
    };

    /**
     * Per-level percentage applied to enemy hit points; type 0 has 300 base, so at 120 it starts
     * with 360.
     */
    public static final int[] levelDifficulty = {
            50, 50, 100, 100, 110, 120, 140, 160, 160, 180, 200, 250, 350, 400, 400, 500, 600, 820
    };

    /**
     * Length in ms of each level's spawning time. After it the battle allows 3500 ms more for the
     * remaining enemies to finish before scoring.
     */
    public static final int[] levelDuration = {
            120000, 120000, 120000, 150000, 120000, 120000, 150000, 150000, 180000,
            240000, 220000, 120000, 240000, 240000, 100000, 240000, 300000, 150000
    };
    /**
     * Pixel size of one grid cell, set to 6 when level data loads. snapDown, snapUp and every
     * footprint and reach box are multiples of it.
     */
    public static int cellSize;
    /**
     * Player unit built from level data. Its stage minus activeUnit * 3 is 6 when ready, 7 while
     * firing and 8 when out of charges.
     */
    public static BattleUnit hero;
    /**
     * Aiming and placement cursor moved with the number keys; updateCursorState picks its stage to
     * show what lies under it.
     */
    public static BattleUnit cursorUnit;
    /**
     * During placement this is the trap preview that follows the cursor; setPhase(8) calls
     * setActive(true) on it and clears it.
     */
    public static BattleUnit placedUnit;
    /**
     * Gates trap placement. Placing a trap clears it, and the next placement needs a direction key
     * first; while it is clear the preview is not drawn.
     */
    public static boolean tutorialShown;
    /**
     * In state 4, true from start until the trap menu is opened from browse mode. It selects the
     * browse-mode label and the opening curtain in drawOverlayFx.
     */
    private boolean attacking;
    /**
     * Traps bought this level; placement stops at 15 and each refund subtracts one.
     */
    private byte unitCount;
    /**
     * Enemy kills per type, counted only while the battle clock is running; computeScore weights
     * them.
     */
    private int[] killCounts;
    /**
     * Start time and shot count of the current weapon 6 burst.
     */
    private int lastHitTime;
    private byte hitStreak;
    /**
     * Camera glide state: per-axis speed from scrollSpeed, the start time and start position of
     * each glide, and the unshaken camera position.
     */
    private int velX, velY;
    private long dragStartTime, dragLastTime;
    private int dragStartX, dragStartY;
    private int scrollX, scrollY;
    /**
     * Camera offsets played one step after another by updateShake over 1100 ms after a mine
     * explodes.
     */
    private int[] shakeSeqX = {6, -5, 4, -4, 3, -2, 2, -1, 0};
    private int[] shakeSeqY = {-6, 5, -4, 3, -3, 2, 3, 1, 1};
    private int shakeStart = 0;
    private int shakeX, shakeY;
    /**
     * Per level, three pairs of (movie file number, movie id) for states 6, 7 and 8: intro, after
     * the battle, and when an enemy reaches its line.
     */
    public static final byte[][] levelMovies = {
            {1, 1, 1, 2, 3, 1},
            {1, 3, 1, 4, 3, 1},
            {3, 10, 3, 13, 3, 2},
            {3, 11, 3, 14, 3, 3},
            {3, 12, 3, 16, 3, 3},
            {3, 17, 3, 18, 3, 4},
            {3, 15, 3, 19, 3, 5},
            {3, 20, 3, 21, 3, 41},
            {3, 22, 3, 23, 3, 48},
            {3, 42, 3, 43, 3, 44},
            {3, 45, 3, 46, 3, 41},
            {3, 24, 3, 25, 3, 4},
            {3, 26, 3, 27, 3, 49},
            {3, 28, 3, 29, 3, 7},
            {3, 30, 3, 31, 3, 41},
            {3, 32, 3, 33, 3, 34},
            {3, 35, 3, 40, 3, 37},
            {3, 38, 3, 39, 3, 41}
    };
    /**
     * Id of the movie being played. When it is 35, the intro leads into state 6 again and enter
     * loads id 36 instead of the table value.
     */
    private byte movieId;
    /**
     * Cue times and texts of the current movie, read by loadMovie; textIndex is the next cue that
     * playTextLines has not yet shown.
     */
    private int[] textTimes;
    private String[] textLines;
    private int textIndex;
    /**
     * Remaining showings of five hint dialogs, each starting at 2 in enter: 0 on opening
     * selection, 1 on starting placement, 2 when the chosen trap is unaffordable, 3 when out of
     * gold, 4 when leaving placement with gold left.
     */
    private byte[] helpCharges;
    public static boolean hintsOn = true;
    public static boolean showBars = true;

    /**
     * Starts in state 0; the first enter call then chooses between the selection screen (1) and
     * the upgrade screen (2).
     */
    public BattleScreen()
    {
        state = 0;
    }

    /**
     * Sets up panel geometry for the state that just loaded and moves to phase 3, so that update
     * runs start in the same frame. For states 1 and 2 it measures weaponSheet frames, so it must
     * run after enter has loaded that sheet.
     */
    private void layoutScreen()
    {
        if(unitState == null)
        {
            initTables();
        }
        // The playfield height depends only on the screen and the bar sprite, so it is measured
        // once and kept for later states.
        if(viewHeight == 0)
        {
            titleHeight = GameScreen.spriteSheet.frames[91].height;
            viewHeight = screen.height - titleHeight;
        }
        switch(state)
        {
            case 1:
            case 2:
                selectedRight = -1;
                selectedLeft = -1;
                scrollPos = 0;
                cursor = 0;
                panelHeight = 25;
                maxItemHeight = 0;
                maxItemWidth = 0;
                // Finds the largest weapon icon so that every list row uses the same height and
                // the same icon column width.
                for(int i = 0; i < unitStats.length; i++)
                {
                    if(weaponSheet.frames[unitStats[i][2]].height > maxItemHeight)
                    {
                        maxItemHeight = weaponSheet.frames[unitStats[i][2]].height;
                    }
                    if(weaponSheet.frames[unitStats[i][2]].width > maxItemWidth)
                    {
                        maxItemWidth = weaponSheet.frames[unitStats[i][2]].width;
                    }
                }
                // Splits the leftover height into four gaps around three visible rows. With a
                // screen 208 high and 40-pixel icons: (208 - 120) / 4 + 1 = 23.
                rowHeight = (byte)(((screen.height - maxItemHeight * 3) / 4) + 1);
                // Full list height, used as the slide start distance; seven rows of 40 with eight
                // gaps of 23 give 280 + 184 = 464.
                panelHeight = maxItemHeight * unitStats.length + rowHeight * (unitStats.length + 1);
                // Splits the width left after the icon and the three-part stats box into three
                // equal gaps. A 176-wide screen with a 40 icon and a 50-wide box gives (176 - 40 -
                // 50) / 3 = 28.
                labelX = (screen.width - maxItemWidth - GameScreen.spriteSheet.frames[52].width - GameScreen.spriteSheet.frames[51].width - GameScreen.spriteSheet.frames[53].width) / 3;
                // From here maxItemWidth is the icon column centre: one gap plus half the icon, 28
                // + 20 = 48 in the example.
                maxItemWidth = labelX + (maxItemWidth >> 1);
                // Right-aligns the stats box one gap from the right edge: 176 - 28 - 50 = 98 in
                // the example.
                labelX = screen.width - labelX - GameScreen.spriteSheet.frames[52].width - GameScreen.spriteSheet.frames[51].width - GameScreen.spriteSheet.frames[53].width;
                // The upgrade screen slides in as one full-screen panel instead of a list.
                if(state == 2)
                {
                    panelHeight = screen.height;
                }
                // Clears any gold moved on a previous visit to the upgrade screen.
                slot1Adjust = 0;
                slot0Adjust = 0;
                setPhase(3);
                return;
            case 3:
                panelHeight = screen.height;
                setPhase(3);
                return;
            // The trap menu in placement is three quarters of the screen high; setPhase(4) centres
            // it in the playfield.
            case 4:
                panelHeight = (3 * screen.height) / 4;
                scrollPos = 0;
                cursor = 0;
                maxItemHeight = 0;
                maxItemWidth = 0;
                setPhase(3);
                return;
            case 5:
            case 6:
            case 7:
            case 8:
                setPhase(3);
                break;
            default:
                break;
        }
    }

    /**
     * Creates the shared progress tables on first use and leaves existing ones alone, so progress
     * carries over between levels. Rows start with everything 0 except column 5, which is 1.
     */
    public static void initTables()
    {
        if(unitState == null)
        {
            unitState = new int[unitStats.length][9];
            for(int i = 0; i < unitStats.length; i++)
            {
                unitState[i][0] = 0;
                unitState[i][1] = 0;
                unitState[i][2] = 0;
                unitState[i][3] = 0;
                unitState[i][4] = 0;
                unitState[i][5] = 1;
                unitState[i][6] = 0;
                unitState[i][7] = 0;
                unitState[i][8] = 0;
            }
        }
        if(trapCounts == null)
        {
            trapCounts = new int[7];
        }
    }

    /**
     * Moves the weapon list cursor up (direction 1) or down (2) with three rows visible. Going
     * down, scrollPos advances once the cursor reaches the last visible row, up to length - 3.
     * From scrollPos 0, cursor 2 triggers scrollPos 1, and scrolling stops at 4 with seven rows.
     */
    private void moveCursor(byte direction)
    {
        byte currentScroll = scrollPos;
        if(direction == 2)
        {
            cursor++;
            if(cursor >= (scrollPos + 3) - 1)
            {
                scrollPos++;
                if(scrollPos > unitStats.length - 3)
                {
                    scrollPos--;
                }
            }
            if(cursor >= unitStats.length)
            {
                cursor = (byte)(unitStats.length - 1);
            }
        }
        if(direction == 1)
        {
            cursor--;
            // Going up, the list scrolls back once the cursor reaches the first visible row, never
            // below 0.
            if(cursor < scrollPos + 1)
            {
                if(scrollPos > 0)
                {
                    scrollPos--;
                }
            }
            if(cursor < 0)
            {
                cursor = 0;
            }
        }
        // A scroll change reuses the slide tween to glide the list to its new offset over 500 ms;
        // draw starts rows at slide[1], so the panel and the scroll share one value.
        if(currentScroll != scrollPos)
        {
            slide[0] = slide[1];
            slide[2] = (-scrollPos) * (rowHeight + maxItemHeight);
            slide[3] = now;
            slide[4] = 500;
        }
    }

    /**
     * Stores the keys for the next update; update clears them after handling.
     */
    public final void setKeys(int pressed, int released)
    {
        pressedKey = pressed;
        releasedKey = released;
    }

    /**
     * Input for trap placement (state 4) by phase: 5 is the trap menu, 7 moves a new trap to
     * place, 8 browses the map and picks traps back up.
     */
    private void handleKey(int key, int released)
    {
        int r;
        switch(phase)
        {
            case 5:
                if(key == Canvas.KEY_NUM4)
                {
                    // Steps to the previous trap whose trapCounts value has reached its target; -1
                    // means no other trap is available and the cursor stays.
                    r = nextSlot(cursor, false);
                    if(r != -1)
                    {
                        cursor = (byte)r;
                    }
                    // Resets the menu description so the new trap's text starts at the top.
                    Dialog.menuIndex = 0;
                    Dialog.scrollOffset = 0;
                }
                if(key == Canvas.KEY_NUM6)
                {
                    r = nextSlot(cursor, true);
                    if(r != -1)
                    {
                        cursor = (byte)r;
                    }
                    Dialog.menuIndex = 0;
                    Dialog.scrollOffset = 0;
                }
                // gold - cost > -1 is the same as gold >= cost, so only an affordable trap can be
                // taken.
                if(((key == Canvas.KEY_NUM5) || (key == -6)) && ((gold - unitTable[cursor][0]) > -1))
                {
                    setPhase(6);
                }
                // Keys 2 and 8 scroll the description text inside the menu.
                if(key == Canvas.KEY_NUM2)
                {
                    Dialog.setScrollDirection(false);
                }
                if(key == Canvas.KEY_NUM8)
                {
                    Dialog.setScrollDirection(true);
                }
                break;
            case 7:
                // Any direction key shows the preview and allows placing again after tutorialShown
                // was cleared by the last placement.
                if((key == Canvas.KEY_NUM2) || (key == Canvas.KEY_NUM4) || (key == Canvas.KEY_NUM6) || (key == Canvas.KEY_NUM8) || (key == Canvas.KEY_NUM1) || (key == Canvas.KEY_NUM3) || (key == Canvas.KEY_NUM7) || (key == Canvas.KEY_NUM9))
                {
                    if(!tutorialShown)
                    {
                        tutorialShown = true;
                    }
                }
                applyKeyMove(key, placedUnit);
                // Stops only when the released key matches the move in progress, diagonals
                // included through variant, so releasing an unrelated key does not cut a move
                // short.
                if(((released == Canvas.KEY_NUM2) && (cursorUnit.moveType == 1) && (cursorUnit.variant == 0))
                        || ((released == Canvas.KEY_NUM4) && (cursorUnit.moveType == 3) && (cursorUnit.variant == 0))
                        || ((released == Canvas.KEY_NUM6) && (cursorUnit.moveType == 4) && (cursorUnit.variant == 0))
                        || ((released == Canvas.KEY_NUM8) && (cursorUnit.moveType == 2) && (cursorUnit.variant == 0))
                        || ((released == Canvas.KEY_NUM1) && (cursorUnit.moveType == 3) && (cursorUnit.variant == 1))
                        || ((released == Canvas.KEY_NUM3) && (cursorUnit.moveType == 4) && (cursorUnit.variant == 1))
                        || ((released == Canvas.KEY_NUM7) && (cursorUnit.moveType == 3) && (cursorUnit.variant == 2))
                        || ((released == Canvas.KEY_NUM9) && (cursorUnit.moveType == 4) && (cursorUnit.variant == 2)))
                {
                    // Nudges the stop point half a cell along the move before snapping. With
                    // cellSize 6, a leftward stop at (40,60) becomes (37,57), then snaps to
                    // (36,60).
                    r = cursorUnit.x;
                    int ty = cursorUnit.y;
                    if((cursorUnit.moveType == 3) || (cursorUnit.moveType == 4))
                    {
                        r += cursorUnit.moveType == 3 ? -(cellSize >> 1) : (cellSize >> 1);
                        ty -= cellSize >> 1;
                    }
                    if((cursorUnit.moveType == 1) || (cursorUnit.moveType == 2))
                    {
                        ty += cursorUnit.moveType == 1 ? -(cellSize >> 1) : (cellSize >> 1);
                    }
                    cursorUnit.setPosition(snapDown(r), snapUp(ty));
                    cursorUnit.stopMove();
                    // The preview copies the snapped cursor, and updateCursorState re-checks
                    // whether it may be placed there.
                    placedUnit.setPosition(cursorUnit.x, cursorUnit.y);
                    updateCursorState(placedUnit, false);
                }
                // Placing needs a direction key pressed since the last placement (tutorialShown)
                // and a free spot from canPlaceAt.
                if((key == Canvas.KEY_NUM5) && tutorialShown)
                {
                    placedUnit.setPosition(cursorUnit.x, cursorUnit.y);
                    if(canPlaceAt(placedUnit))
                    {
                        if(gold >= unitTable[placedUnit.type][0])
                        {
                            tutorialShown = false;
                            // Puts the trap into offset 1 of its 11-stage block, the starting
                            // stage that damageUnit and attackTargets work from.
                            placedUnit.setStage(1 + (11 * placedUnit.type), now, true);
                            // Gives the trap its starting hit points and adds it to the y-ordered
                            // list.
                            placedUnit.hp = unitTable[placedUnit.type][2];
                            placedUnit.insertSorted();
                            // The next preview is built first and the cost is read from its type.
                            // That type is cursor, the same as the trap just placed.
                            placedUnit = createUnit(cursor, cursorUnit.x, cursorUnit.y);
                            gold -= unitTable[placedUnit.type][0];
                            unitCount++;
                        }
                        else
                        {
                            // The chosen trap is too dear, but the cheapest (row 0) is still
                            // affordable: shows a hint while charges remain and returns to browse
                            // mode.
                            if(gold >= unitTable[0][0])
                            {
                                if((helpCharges[2] != 0) && hintsOn)
                                {
                                    helpCharges[2]--;
                                    GameScreen.showDialog(2, 0, Resources.getString(3), Resources.getString(217));
                                }
                                setPhase(8);
                            }
                        }
                        // After a purchase, placement ends when even row 0 is unaffordable or 15
                        // traps are out, each case with its own message.
                        if((gold < unitTable[0][0]) || (unitCount >= 15))
                        {
                            if(gold < unitTable[0][0])
                            {
                                if((helpCharges[3] != 0) && hintsOn)
                                {
                                    helpCharges[3]--;
                                    GameScreen.showDialog(2, 0, Resources.getString(3), Resources.getString(218));
                                }
                                setPhase(8);
                            }
                            else
                            {
                                if(unitCount >= 15)
                                {
                                    GameScreen.showDialog(2, 0, Resources.getString(3), Resources.getString(219));
                                    setPhase(8);
                                }
                            }
                        }
                    }
                }
                // Key code -6 leaves positioning for browse mode; setPhase(8) drops the preview.
                if(key == -6)
                {
                    setPhase(8);
                }
                break;
            case 8:
                // In browse mode the cursor moves without the head start used by applyKeyMove.
                if(key == Canvas.KEY_NUM4)
                {
                    cursorUnit.startMove(now, 3, 1000, 100);
                }
                if(key == Canvas.KEY_NUM6)
                {
                    cursorUnit.startMove(now, 4, 1000, 100);
                }
                if(key == Canvas.KEY_NUM2)
                {
                    cursorUnit.startMove(now, 1, 1000, 100);
                }
                if(key == Canvas.KEY_NUM8)
                {
                    cursorUnit.startMove(now, 2, 1000, 100);
                }
                if((key == Canvas.KEY_NUM2) || (key == Canvas.KEY_NUM4) || (key == Canvas.KEY_NUM6) || (key == Canvas.KEY_NUM8))
                {
                    updateCursorState(null, true);
                }
                // Stops the cursor only on release of the key that started the current move.
                if(((released == Canvas.KEY_NUM2) && (cursorUnit.moveType == 1)) || ((released == Canvas.KEY_NUM4) && (cursorUnit.moveType == 3))
                        || ((released == Canvas.KEY_NUM6) && (cursorUnit.moveType == 4)) || ((released == Canvas.KEY_NUM8) && (cursorUnit.moveType == 2)))
                {
                    cursorUnit.stopMove();
                    cursorUnit.setPosition(cursorUnit.x, cursorUnit.y);
                    updateCursorState(null, false);
                }
                if(key == Canvas.KEY_NUM5)
                {
                    // unitAt returns only traps bought this level, because level presets are
                    // marked placed; those cannot be picked up.
                    placedUnit = unitAt(cursorUnit.x, cursorUnit.y);
                    if(placedUnit != null)
                    {
                        // Refunds the trap's full cost and frees one of the 15 places before
                        // calling setActive(true) on it.
                        gold += unitTable[placedUnit.type][0];
                        unitCount--;
                        if(placedUnit != null)
                        {
                            placedUnit.setActive(true);
                            placedUnit = null;
                        }
                        updateCursorState(null, false);
                    }
                    else
                    {
                        // On empty ground, key 5 opens the trap menu when row 0 is affordable,
                        // trap 0 is unlocked and the cap is not reached; clearing attacking stops
                        // the opening curtain.
                        if((gold >= unitTable[0][0]) && (trapCounts[0] == unitTable[0][5]) && (unitCount < 15))
                        {
                            attacking = false;
                            setPhase(4);
                        }
                    }
                }
                if(key == -6)
                {
                    // With gold and places left and hints on, the first press shows a dialog and
                    // returns; once helpCharges[4] runs out, the press goes straight to phase 10.
                    if((gold >= unitTable[0][0]) && (helpCharges[4] != 0) && hintsOn && (unitCount < 15))
                    {
                        helpCharges[4]--;
                        GameScreen.showDialog(1, 6, Resources.getString(3), Resources.getString(320));
                        return;
                    }
                    // Phase 10 closes the curtain; updateIntro starts the battle 500 ms later.
                    setPhase(10);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps keypad keys to moves: 4 and 6 left and right, 2 and 8 up and down, and 1, 3, 7, 9
     * diagonals made of a left or right move plus variant 1 or 2. last is the preview passed on to
     * updateCursorState.
     */
    private void applyKeyMove(int key, BattleUnit last)
    {
        // Head start in ms for each move, equal to cellSize (6 ms); starting the move in the past
        // lets the first updateMove call below step at once.
        int r = (100 * cellSize) / 100;
        if(key == Canvas.KEY_NUM1)
        {
            cursorUnit.startMove(now - r, 3, 1000, 100);
            cursorUnit.variant = 1;
        }
        if(key == Canvas.KEY_NUM3)
        {
            cursorUnit.startMove(now - r, 4, 1000, 100);
            cursorUnit.variant = 1;
        }
        if(key == Canvas.KEY_NUM7)
        {
            cursorUnit.startMove(now - r, 3, 1000, 100);
            cursorUnit.variant = 2;
        }
        if(key == Canvas.KEY_NUM9)
        {
            cursorUnit.startMove(now - r, 4, 1000, 100);
            cursorUnit.variant = 2;
        }
        if(key == Canvas.KEY_NUM4)
        {
            cursorUnit.startMove(now - r, 3, 1000, 100);
        }
        if(key == Canvas.KEY_NUM6)
        {
            cursorUnit.startMove(now - r, 4, 1000, 100);
        }
        if(key == Canvas.KEY_NUM2)
        {
            cursorUnit.startMove(now - r, 1, 1000, 100);
        }
        if(key == Canvas.KEY_NUM8)
        {
            cursorUnit.startMove(now - r, 2, 1000, 100);
        }
        // Shows the moving cursor look and, if the move has steps, advances it in the same frame
        // so a tap moves at least once.
        if((key == Canvas.KEY_NUM2) || (key == Canvas.KEY_NUM4) || (key == Canvas.KEY_NUM6) || (key == Canvas.KEY_NUM8) || (key == Canvas.KEY_NUM1) || (key == Canvas.KEY_NUM3) || (key == Canvas.KEY_NUM7) || (key == Canvas.KEY_NUM9))
        {
            updateCursorState(last, true);
            if(cursorUnit.moveSteps > 0)
            {
                cursorUnit.updateMove(now, Camera.worldWidth, Camera.worldHeight, false);
            }
        }
    }

    /**
     * Battle input (state 5, phase 9): aiming, swapping weapons and firing.
     */
    private void handleKeyPlace(int key, int released)
    {
        // Hero stage relative to the weapon block: 6 ready, 7 firing, 8 empty.
        int stage = hero.stage - (activeUnit * 3);
        switch(phase)
        {
            case 9:
                // Aiming is locked while firing, except for weapon 6, whose shots keep following
                // the cursor.
                if((stage != 7) || (activeUnit == 6))
                {
                    applyKeyMove(key, null);
                    if(((released == Canvas.KEY_NUM2) && (cursorUnit.moveType == 1) && (cursorUnit.variant == 0))
                            || ((released == Canvas.KEY_NUM4) && (cursorUnit.moveType == 3) && (cursorUnit.variant == 0))
                            || ((released == Canvas.KEY_NUM6) && (cursorUnit.moveType == 4) && (cursorUnit.variant == 0))
                            || ((released == Canvas.KEY_NUM8) && (cursorUnit.moveType == 2) && (cursorUnit.variant == 0))
                            || ((released == Canvas.KEY_NUM1) && (cursorUnit.moveType == 3) && (cursorUnit.variant == 1))
                            || ((released == Canvas.KEY_NUM3) && (cursorUnit.moveType == 4) && (cursorUnit.variant == 1))
                            || ((released == Canvas.KEY_NUM7) && (cursorUnit.moveType == 3) && (cursorUnit.variant == 2))
                            || ((released == Canvas.KEY_NUM9) && (cursorUnit.moveType == 4) && (cursorUnit.variant == 2)))
                    {
                        cursorUnit.stopMove();
                        updateCursorState(null, false);
                    }
                    // Key # swaps between the two selected weapons, but only when ready and when a
                    // second weapon was chosen.
                    if((key == Canvas.KEY_POUND) && (stage == 6) && (selectedRight != -1))
                    {
                        activeUnit = activeUnit == selectedLeft ? selectedRight : selectedLeft;
                        hero.setStage((activeUnit * 3) + 6, now, true);
                    }
                }
                // Fires only on key 5 or -6, with the hero ready and the cursor not showing stage
                // 13, which marks a wall.
                if(((key != Canvas.KEY_NUM5) && (key != -6)) || (cursorUnit.stage == 13) || (stage != 6))
                {
                    break;
                }
                cursorUnit.stopMove();
                updateCursorState(null, false);
                hero.setStage((activeUnit * 3) + 7, now, false);
                // Other weapons hit at once through isPathClear, which also counts the hit. Weapon
                // 6 hits later through the shots of its burst.
                if(activeUnit != 6)
                {
                    isPathClear(cursorUnit);
                }
                // Starts the weapon 6 burst that updateBattle plays out.
                if(activeUnit == 6)
                {
                    lastHitTime = now;
                    hitStreak = 0;
                    hero.shooting = true;
                }
                // Weapon 5 counts its use here, because isPathClear returns before counting for
                // it.
                if(activeUnit == 5)
                {
                    unitState[activeUnit][2]++;
                }
                // Uses a charge and starts the reload clock read by updateBattle and the gauge.
                unitState[activeUnit][6]--;
                unitState[activeUnit][8] = now;
                // Levels up once the hit count passes the current level's threshold, up to level
                // 3. Weapon 0 at level 0 (threshold 40) moves to level 1 on hit 41, and the count
                // restarts at 0.
                if((unitState[activeUnit][2] > unitStats[activeUnit][4 + (5 * unitState[activeUnit][1])]) && (unitState[activeUnit][1] < 3))
                {
                    unitState[activeUnit][2] = 0;
                    unitState[activeUnit][1]++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes keys by state. States 4 and 5 go to their own handlers; the others are handled here.
     */
    private void handleKeyMode(int key, int released)
    {
        switch(state)
        {
            case 1:
                if(phase == 5)
                {
                    // Only a weapon whose unitState[c][0] has reached unitStats[c][1] can be
                    // selected.
                    if(((key == Canvas.KEY_NUM5) || (key == -6)) && (unitStats[cursor][1] == unitState[cursor][0]))
                    {
                        if(selectedLeft == -1)
                        {
                            selectedLeft = cursor;
                            // If weapon row 1 is still locked, the selection ends after one pick.
                            if(unitStats[1][1] != unitState[1][0])
                            {
                                setPhase(10);
                            }
                        }
                        else
                        {
                            // The second pick must differ from the first and ends the selection.
                            if(selectedLeft != cursor)
                            {
                                selectedRight = cursor;
                                setPhase(10);
                            }
                        }
                    }
                    if(key == Canvas.KEY_NUM2)
                    {
                        moveCursor((byte)1);
                    }
                    if(key == Canvas.KEY_NUM8)
                    {
                        moveCursor((byte)2);
                    }
                }
                break;
            case 2:
                if(phase == 5)
                {
                    // Keys 2 and 8 switch between the weapon slot (0) and the trap slot (1), but
                    // only when both slots are shown.
                    if(((key == Canvas.KEY_NUM2) || (key == Canvas.KEY_NUM8)) && (selectedLeft != -1) && (selectedRight != -1))
                    {
                        cursor = (byte)(cursor == 0 ? 1 : 0);
                    }
                    // Key 4 takes 10 gold back from the highlighted slot while that slot holds
                    // some.
                    if(key == Canvas.KEY_NUM4)
                    {
                        if((cursor == 0) && (slot0Adjust > 0))
                        {
                            slot0Adjust -= 10;
                            gold += 10;
                        }
                        if((cursor == 1) && (slot1Adjust > 0))
                        {
                            slot1Adjust -= 10;
                            gold += 10;
                        }
                    }
                    // Key 6 moves 10 gold into the highlighted slot while any gold remains.
                    if(key == Canvas.KEY_NUM6)
                    {
                        if((cursor == 0) && (gold > 0))
                        {
                            slot0Adjust += 10;
                            gold -= 10;
                        }
                        if((cursor == 1) && (gold > 0))
                        {
                            slot1Adjust += 10;
                            gold -= 10;
                        }
                    }
                    if((key != Canvas.KEY_NUM5) && (key != -6))
                    {
                        break;
                    }
                    // Confirming adds each slot's gold to its progress, capped at the item's
                    // target.
                    if(selectedLeft != -1)
                    {
                        unitState[selectedLeft][0] = Resources.clamp(unitState[selectedLeft][0] + slot0Adjust, 0, unitStats[selectedLeft][1]);
                    }
                    if(selectedRight != -1)
                    {
                        trapCounts[selectedRight] = Resources.clamp(trapCounts[selectedRight] + slot1Adjust, 0, unitTable[selectedRight][5]);
                    }
                    // Phase 6 slides the panel out; updateWait then chooses the next state from
                    // what became complete.
                    setPhase(6);
                }
                break;
            case 3:
                if(phase == 5)
                {
                    if((key == Canvas.KEY_NUM5) || (key == -6))
                    {
                        setPhase(6);
                    }
                    if(key == Canvas.KEY_NUM2)
                    {
                        Dialog.setScrollDirection(false);
                    }
                    if(key == Canvas.KEY_NUM8)
                    {
                        Dialog.setScrollDirection(true);
                    }
                }
                break;
            case 4:
                handleKey(key, released);
                break;
            case 5:
                handleKeyPlace(key, released);
                break;
            case 6:
            case 7:
            case 8:
                // Key code -7 skips a movie that is still playing, by moving to phase 6, whose
                // curtain and exit update handles.
                if((key == -7) && (phase != 6))
                {
                    Animation anm = Animation.find(Animation.basePath(), movieId + "");
                    if((anm.startTime >= 0) && ((now - anm.startTime) < anm.duration()))
                    {
                        setPhase(6);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drives the menu phases in states 1 and 2: slide in (4), wait for input (5), delay (10) and
     * slide out (6). On slide-out it chooses the next state.
     */
    private final void updateWait()
    {
        switch(phase)
        {
            case 4:
            case 5:
            case 6:
            case 10:
                // Tweens the panel each frame and returns until it arrives, so the checks below
                // run only after the slide ends.
                if(slide[1] != slide[2])
                {
                    slide[1] = Resources.interpolate(now, slide[3], slide[0], slide[2], slide[4]);
                    return;
                }
                if(phase == 4)
                {
                    // Shows the selection hint at most twice while hints are on, then opens the
                    // panel for input.
                    if((state == 1) && (helpCharges[0] != 0) && hintsOn)
                    {
                        helpCharges[0]--;
                        GameScreen.showDialog(2, 0, Resources.getString(3), Resources.getString(255));
                    }
                    setPhase(5);
                    return;
                }
                // After the final weapon pick there is a 2000 ms pause before the panel slides
                // out.
                if((phase == 10) && ((now - phaseStart) > 2000))
                {
                    setPhase(6);
                    return;
                }
                if(phase == 6)
                {
                    if(state == 1)
                    {
                        // Saves gold so restoreState can undo the level, then plays the intro
                        // movie (state 6) or goes to placement.
                        savedGold = gold;
                        if(levelMovies[levelIndex][0] != -1)
                        {
                            setState(6);
                            return;
                        }
                        setState(movieId == 35 ? 6 : 4);
                        return;
                    }
                    // Keeps only the slots whose item became complete, so the info screen covers
                    // only what was just unlocked.
                    if((selectedLeft != -1) && (unitStats[selectedLeft][1] != unitState[selectedLeft][0]))
                    {
                        selectedLeft = -1;
                    }
                    if((selectedRight != -1) && (unitTable[selectedRight][5] != trapCounts[selectedRight]))
                    {
                        selectedRight = -1;
                    }
                    // With nothing unlocked it returns to selection; otherwise the info screen
                    // (state 3) follows.
                    if((selectedLeft == -1) && (selectedRight == -1))
                    {
                        setState(1);
                        break;
                    }
                    setState(3);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds one enemy for the current time segment if the count limit allows. It chooses type, hit
     * points, walk duration, entry edge and target point on that side's line.
     */
    private final void spawnEnemy()
    {
        int index = currentSpawnIndex();
        // Both the segment's limit and a fixed 20 must allow one more enemy.
        if((BattleUnit.enemyCount <= spawnWeights[levelIndex][index]) && (BattleUnit.enemyCount <= 20))
        {
            BattleUnit left = new BattleUnit((byte)3);
            int b = 0;
            int mask = spawnMasks[levelIndex][index];
            // Counts the allowed types in the four-bit mask.
            for(int i = 0; i < 4; i++)
            {
                if((mask & 1) == 1)
                {
                    b++;
                }
                mask >>= 1;
            }
            // Chooses the pick-th allowed type with pick = roll * count / 100. With mask 10 (types
            // 1 and 3) and a roll of 70, pick = 140 / 100 = 1, so the loop skips type 1 and takes
            // type 3.
            int duration = MathUtil.random(100);
            int pick = (duration * b) / 100;
            mask = spawnMasks[levelIndex][index];
            for(int i = 0; i < 4; i++)
            {
                if((mask & 1) == 1)
                {
                    if(pick == 0)
                    {
                        if(i == 0)
                        {
                            left.type = 0;
                        }
                        if(i == 1)
                        {
                            left.type = 1;
                        }
                        if(i == 2)
                        {
                            left.type = 2;
                        }
                        if(i == 3)
                        {
                            left.type = 3;
                        }
                        break;
                    }
                    pick--;
                }
                mask >>= 1;
            }
            // Scales base hit points by the level percentage, then by difficulty: 300 at 120%
            // gives 360, then 270 on difficulty 0 (3/4) or 450 on difficulty 2 (5/4).
            left.hp = unitRanges[left.type][0];
            left.hp = (left.hp * levelDifficulty[levelIndex]) / 100;
            if(GameScreen.mDifficulty == 0)
            {
                left.hp = (3 * left.hp) >> 2;
            }
            else
            {
                if(GameScreen.mDifficulty == 2)
                {
                    left.hp = (5 * left.hp) >> 2;
                }
            }
            // Rounding can never leave an enemy with zero hit points.
            if(left.hp < 1)
            {
                left.hp = 1;
            }
            left.maxHp = left.hp;
            // Restarts the spawn timer with the current segment's delay.
            spawnWindow[4] = now;
            spawnWindow[5] = spawnCounts[levelIndex][index] * 500;
            int kind = spawnKinds[levelIndex][index];
            // Difficulty 0 moves the band two lower (1 to 3 become 1) and difficulty 2 two higher
            // (5 to 7 become 7), so enemies walk longer or shorter.
            if(GameScreen.mDifficulty == 0)
            {
                kind = spawnKinds[levelIndex][index] > 3 ? spawnKinds[levelIndex][index] - 2 : 1;
            }
            else
            {
                if(GameScreen.mDifficulty == 2)
                {
                    kind = spawnKinds[levelIndex][index] < 5 ? spawnKinds[levelIndex][index] + 2 : 7;
                }
            }
            // Each band subtracts a random part of the min-max spread from the longest duration.
            // For type 0 (18000 to 24000, spread 6000), band 1 subtracts up to 1500, band 4 up to
            // 6000, and band 7 starts at 19500 and subtracts up to 1500 more.
            switch(kind)
            {
                case 1:
                    duration = unitRanges[left.type][3] - MathUtil.random((unitRanges[left.type][3] - unitRanges[left.type][2]) >> 2);
                    break;
                case 2:
                    duration = unitRanges[left.type][3] - MathUtil.random((unitRanges[left.type][3] - unitRanges[left.type][2]) >> 1);
                    break;
                case 3:
                    duration = unitRanges[left.type][3] - MathUtil.random((3 * (unitRanges[left.type][3] - unitRanges[left.type][2])) / 4);
                    break;
                case 4:
                    duration = unitRanges[left.type][3] - MathUtil.random(unitRanges[left.type][3] - unitRanges[left.type][2]);
                    break;
                case 5:
                    duration = (unitRanges[left.type][3] - ((unitRanges[left.type][3] - unitRanges[left.type][2]) >> 2)) - MathUtil.random((3 * (unitRanges[left.type][3] - unitRanges[left.type][2])) / 4);
                    break;
                case 6:
                    duration = (unitRanges[left.type][3] - ((unitRanges[left.type][3] - unitRanges[left.type][2]) >> 1)) - MathUtil.random((unitRanges[left.type][3] - unitRanges[left.type][2]) >> 1);
                    break;
                case 7:
                    duration = (unitRanges[left.type][3] - ((3 * (unitRanges[left.type][3] - unitRanges[left.type][2])) / 4)) - MathUtil.random((unitRanges[left.type][3] - unitRanges[left.type][2]) >> 2);
                    break;
                default:
                    break;
            }
            // Enters from the left edge on a coin toss when that window has height, and always
            // when the top window has no width; otherwise from the top.
            if(((MathUtil.random(100) < 50) && (spawnWindow[1] > 0)) || (spawnWindow[0] < 1))
            {
                // Starts 20 pixels left of the map inside the left window and moves with moveType
                // 2, which updateUnit advances along y.
                left.setPosition(-20, spawnWindow[3] + MathUtil.random(spawnWindow[1]));
                left.startMove(now, 2, duration, 75);
                // The target y is taken at or below the entry y on side 0's line, and the target x
                // is read off the line at the same fraction of its height.
                int minY = spawnRects[0][3] > left.y ? spawnRects[0][3] : left.y;
                left.targetY = minY + MathUtil.random(spawnRects[0][1] - minY);
                int ratio = MathUtil.ratio(left.targetY - spawnRects[0][3], spawnRects[0][1] - spawnRects[0][3]);
                left.targetX = spawnRects[0][2] - MathUtil.percentOf(spawnRects[0][2] - spawnRects[0][0], ratio);
            }
            else
            {
                // Starts 20 pixels above the map inside the top window; the target x on side 1's
                // line is at or right of the entry x, and y is interpolated along the line.
                left.setPosition(spawnWindow[2] + MathUtil.random(spawnWindow[0]), -20);
                left.startMove(now, 2, duration, 75);
                int minX = spawnRects[1][0] > left.x ? spawnRects[1][0] : left.x;
                left.targetX = minX + MathUtil.random(spawnRects[1][2] - minX);
                int ratio = MathUtil.ratio(spawnRects[1][2] - left.targetX, spawnRects[1][2] - spawnRects[1][0]);
                left.targetY = spawnRects[1][3] + MathUtil.percentOf(spawnRects[1][1] - spawnRects[1][3], ratio);
            }
            // loadUnitSprites reads locators from the current stage's animation, so it runs after
            // setStage.
            left.init();
            left.setStage(0 + (15 * left.type), now, true);
            left.insertSorted();
            loadUnitSprites(left);
        }
    }

    /**
     * Per-frame logic for one enemy. Its stage minus type * 15 selects the phase: 0 walking, 1
     * attacking a trap, 2 to 5 hit reactions, 6 to 10 dying, 11 to 14 final animations before
     * removal.
     */
    private final void updateUnit(BattleUnit left)
    {
        int a = left.stage - (15 * left.type);
        switch(a)
        {
            case 0:
                if((left.type != 0) && (left.type != 1) && (left.type != 2) && (left.type != 3))
                {
                    break;
                }
                // While walking, each live trap is tested against the enemy's reach box.
                for(BattleUnit right = BattleUnit.first; right != null; right = right.next)
                {
                    if(right.kind == 2)
                    {
                        switch(right.type)
                        {
                            case 0:
                            case 2:
                            case 4:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                                if(right.hp != 0)
                                {
                                    // Blocking traps use footprint columns 0 and 1 as half-width
                                    // and height; every listed type except 0 is one cell shorter.
                                    int halfW = BattleUnit.footprints[right.type][0] * cellSize - 1;
                                    int height = BattleUnit.footprints[right.type][1] * cellSize - 1;
                                    if((right.type == 2) || (right.type == 4) || (right.type == 7) || (right.type == 8) || (right.type == 9)
                                            || (right.type == 10) || (right.type == 11) || (right.type == 12) || (right.type == 13)
                                            || (right.type == 14) || (right.type == 15) || (right.type == 16) || (right.type == 17))
                                    {
                                        height -= cellSize - 1;
                                    }
                                    int boxX = right.x - halfW;
                                    int boxY = right.y - height;
                                    // Reach box from BattleUnit.stats columns 4 and 5: half-cells
                                    // across and cells high.
                                    int reachW = (BattleUnit.stats[left.type][4] * (cellSize >> 1)) - 1;
                                    int reachH = (BattleUnit.stats[left.type][5] * cellSize) - 1;
                                    int px = left.x;
                                    int py = left.y;
                                    // For trap types 12 and 14 the reach box is raised by half its
                                    // height.
                                    if((right.type == 12) || (right.type == 14))
                                    {
                                        py -= reachH >> 1;
                                    }
                                    if(Resources.intersects(boxX, boxY, halfW << 1, height, px, py, reachW << 1, reachH))
                                    {
                                        // Most blocking traps stop the enemy to attack. Types 9,
                                        // 11, 12 and 14 instead take contact damage on every frame
                                        // of overlap. The return skips this frame's position
                                        // update, but position is computed from the move start
                                        // time, so the enemy jumps ahead once contact ends.
                                        if((right.type != 9) && (right.type != 11) && (right.type != 12) && (right.type != 14))
                                        {
                                            left.target = right;
                                            left.setStage((left.type * 15) + 1, now, false);
                                            return;
                                        }
                                        damageUnit(right, unitRanges[left.type][1]);
                                        return;
                                    }
                                }
                                break;
                            case 1:
                            case 3:
                            case 5:
                            case 6:
                                // Touching a mine-like trap (types 1, 3, 5, 6) that is not yet
                                // armed starts its fuse of 2000 to 3999 ms; attackTargets
                                // detonates it.
                                if((right.hp != 0) && !right.attacking)
                                {
                                    int halfW = BattleUnit.footprints[right.type][2] * cellSize - 1;
                                    int height = BattleUnit.footprints[right.type][3] * cellSize - 1;
                                    int boxX = right.x - halfW;
                                    int boxY = right.y - height;
                                    int reachW = (BattleUnit.stats[left.type][4] * (cellSize >> 1)) - 1;
                                    int reachH = (BattleUnit.stats[left.type][5] * cellSize) - 1;
                                    if(Resources.intersects(boxX, boxY, halfW << 1, height, left.x, left.y, reachW << 1, reachH))
                                    {
                                        right.attacking = true;
                                        right.moveStart = now;
                                        right.duration = 2000 + MathUtil.random(2000);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // y follows the walk over time and x moves the same fraction toward targetX.
                // Reaching the target line switches to state 8, and updateBattle stops the frame.
                if((left.moveType == 2) && (a == 0))
                {
                    left.y = left.startY + BattleUnit.travel(now, left.moveStart, left.duration, left.speed);
                    int b = MathUtil.ratio(left.y - left.startY, left.targetY - left.startY);
                    left.x = left.startX + MathUtil.percentOf(left.targetX - left.startX, b);
                    if(left.y == left.targetY)
                    {
                        setState(8);
                        return;
                    }
                }
                if((a == 2) && left.animDone)
                {
                    left.setStage((left.type * 15) + 0, now, true);
                    return;
                }
                break;
            case 1:
                // The attack deals damage once, BattleUnit.stats[type][6] ms into the stage.
                if(!left.attacking && ((now - left.stageStart) >= BattleUnit.stats[left.type][6]))
                {
                    left.attacking = true;
                    damageUnit(left.target, unitRanges[left.type][1]);
                }
                if(left.animDone)
                {
                    // Type 0 deals a second hit when the attack animation ends.
                    if(left.type == 0)
                    {
                        left.attacking = true;
                        damageUnit(left.target, unitRanges[left.type][1]);
                    }
                    // Returns to walking and restarts the move from the current time.
                    left.setStage((left.type * 15) + 0, now, true);
                    left.startMove(now, left.moveType, left.duration, left.speed);
                    return;
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                // Hit reactions resume walking when their animation ends.
                if(left.animDone)
                {
                    left.startMove(now, left.moveType, left.duration, left.speed);
                    left.setStage((left.type * 15) + 0, now, true);
                    return;
                }
                break;
            case 6:
                if(left.animDone)
                {
                    // Each dying stage moves on to its final stage (6 to 11, 7 to 12, 8 to 13, 9
                    // and 10 to 14). turned is saved and restored around setStage so the corpse
                    // keeps its facing.
                    boolean turned = left.turned;
                    left.setStage((left.type * 15) + 11, now, false);
                    left.turned = turned;
                    return;
                }
                break;
            case 7:
                if(left.animDone)
                {
                    boolean turned = left.turned;
                    left.setStage((left.type * 15) + 12, now, false);
                    left.turned = turned;
                    return;
                }
                break;
            case 8:
                if(left.animDone)
                {
                    boolean turned = left.turned;
                    left.setStage((left.type * 15) + 13, now, false);
                    left.turned = turned;
                    return;
                }
                break;
            case 9:
            case 10:
                if(left.animDone)
                {
                    boolean turned = left.turned;
                    left.setStage((left.type * 15) + 14, now, false);
                    left.turned = turned;
                    return;
                }
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                if(left.animDone)
                {
                    // Counts the kill only while the battle clock runs in state 5, so rerollUnits'
                    // clean-up kills do not score.
                    if(((now - phaseStart) < levelDuration[levelIndex]) && (state == 5))
                    {
                        killCounts[left.type]++;
                    }
                    left.setActive(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Used once after the clock runs out: every enemy still in phases 0 to 5 stops, loses all hit
     * points and gets death stage 7 (30%), 6 (30%) or 8 (40%), mirrored half the time.
     */
    private final void rerollUnits()
    {
        for(BattleUnit right = BattleUnit.first; right != null; right = right.next)
        {
            if((right.kind == 3) && ((right.stage - (15 * right.type)) < 6))
            {
                right.stopMove();
                right.hp = 0;
                int b = MathUtil.random(100);
                int a;
                if(b < 30)
                {
                    a = 7;
                }
                else if(b < 60)
                {
                    a = 6;
                }
                else
                {
                    a = 8;
                }
                right.setStage((15 * right.type) + a, now, false);
                if(MathUtil.random(100) < 50)
                {
                    right.turned = true;
                }
            }
        }
    }

    /**
     * Applies damage to a trap and chooses its hit animation from the damage looks its animation
     * set provides. damage may be 0, which plays a hit without losing points.
     */
    private final void damageUnit(BattleUnit left, int damage)
    {
        if(left.hp > 0)
        {
            int f = 0;
            int w = left.hp;
            int step = 0;
            // Hit points never drop below zero.
            left.hp = Resources.clamp(left.hp - damage, 0, left.hp);
            // A damaged trap of type 10 or 17 past its first stage has a 30% chance to be replaced
            // by a type 6 trap that goes off at once. The backdated moveStart and 1 ms fuse make
            // attackTargets detonate it in this same call.
            if(((left.type == 10) || (left.type == 17)) && (left.stage > ((11 * left.type) + 1)) && (MathUtil.random(100) < 30))
            {
                left.setActive(true);
                BattleUnit right = createUnit(6, left.x, left.y);
                right.setStage(1 + (11 * right.type), now, true);
                right.attacking = true;
                right.moveStart = now - 10;
                right.duration = 1;
                right.insertSorted();
                attackTargets(right);
                return;
            }
            // Counts how many damage looks (block offsets 2 to 5) have an animation.
            for(int a = 2; a < 6; a++)
            {
                if(BattleUnit.animIds[left.kind][(11 * left.type) + a] != -1)
                {
                    f++;
                }
            }
            if(f != 0)
            {
                step = unitTable[left.type][2] / f;
            }
            // Chooses the look from hit points before this hit: full health gives offset 1, no
            // looks gives offset 10, otherwise offset 1 + f - w / step. With 150 full points and 3
            // looks, step is 50 and 100 points gives offset 2.
            if(w == unitTable[left.type][2])
            {
                left.frame = (11 * left.type) + 1;
            }
            else if(f == 0)
            {
                left.frame = (11 * left.type) + 10;
            }
            else
            {
                left.frame = ((11 * left.type) + 1) + f - (w / step);
            }
            // The hit animation offset (6 + a) matches the look just chosen; attackTargets returns
            // to the look or the destroyed stage when it ends.
            int a = left.frame - ((11 * left.type) + 1);
            if(f == 0)
            {
                a = 0;
            }
            left.setStage((11 * left.type) + 6 + a, now, false);
        }
    }

    /**
     * Flight of one weapon 6 shot, set up by spawnShot: moves it toward its target, tests for hits
     * and changes its stage by distance.
     */
    private final void moveUnit(BattleUnit left)
    {
        // Stage 3 is the last stage; the shot is handed to setActive(true) when its animation
        // ends.
        if((left.stage == 3) && left.animDone)
        {
            left.setActive(true);
            return;
        }
        if(left.stage != 3)
        {
            int n;
            // Upward shots advance in y and move x the same fraction toward targetX, in either
            // direction.
            if(left.moveType == 1)
            {
                left.y = left.startY - BattleUnit.travel(now, left.moveStart, left.duration, left.speed);
                n = MathUtil.ratio(Math.abs(left.y - left.startY), Math.abs(left.targetY - left.startY));
                left.x = MathUtil.percentOf(Math.abs(left.targetX - left.startX), n);
                left.x = left.startX < left.targetX ? left.startX + left.x : left.startX - left.x;
            }
            else
            {
                // Sideways shots advance in x (moveType 4 right, otherwise left) and rise the same
                // fraction toward targetY.
                left.x = BattleUnit.travel(now, left.moveStart, left.duration, left.speed);
                left.x = left.moveType == 4 ? left.startX + left.x : left.startX - left.x;
                n = MathUtil.ratio(Math.abs(left.x - left.startX), Math.abs(left.targetX - left.startX));
                left.y = left.startY - MathUtil.percentOf(Math.abs(left.targetY - left.startY), n);
            }
            // A hit ends the shot at once.
            if(isPathClear(left))
            {
                left.setActive(true);
                return;
            }
            // distance travelled as a percentage of the 117 pixel range
            n = MathUtil.sqrt(((left.x - left.startX) * (left.x - left.startX)) + ((left.y - left.startY) * (left.y - left.startY)));
            // Shots aim 117 pixels out. At 88 pixels n is 75, which shows stage 2; over 99% it
            // enters stage 3, over 60% stage 2 and over 30% stage 1.
            n = (n * 100) / 117;
            if(n > 99)
            {
                if(left.stage != 3)
                {
                    left.setStage(3, now, false);
                }
            }
            else
            {
                if(n > 60)
                {
                    if(left.stage != 2)
                    {
                        left.setStage(2, now, true);
                    }
                }
                else
                {
                    if((n > 30) && (left.stage != 1))
                    {
                        left.setStage(1, now, true);
                    }
                }
            }
        }
    }

    /**
     * Per-frame logic for one trap, keyed on its stage minus type * 11. Blocking traps return from
     * hit animations; mine-like traps count down their fuse, explode and damage nearby enemies.
     */
    private final void attackTargets(BattleUnit left)
    {
        int a = left.stage - (left.type * 11);
        switch(left.type)
        {
            case 0:
            case 2:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                // When a hit animation (offsets 6 to 9) ends, the trap returns to the look
                // damageUnit stored in frame, or goes to offset 10 when out of hit points.
                if(left.animDone && (a >= 6) && (a < 10))
                {
                    if((left.hp == 0) && (a != 10))
                    {
                        left.setStage((left.type * 11) + 10, now, false);
                        return;
                    }
                    left.setStage(left.frame, now, false);
                    return;
                }
                break;
            case 1:
            case 3:
            case 5:
            case 6:
                // An armed mine explodes when its fuse ends: offset 6, look offset 2, hit points
                // 0, and a camera shake.
                if((a == 1) && left.attacking && ((now - left.moveStart) > left.duration))
                {
                    left.setStage((left.type * 11) + 6, now, false);
                    left.frame = (left.type * 11) + 2;
                    left.hp = 0;
                    left.attacking = false;
                    startShake();
                }
                // The unit is handed to setActive(true) when its explosion animation ends.
                if(a == 6)
                {
                    if(left.animDone)
                    {
                        left.setActive(true);
                        return;
                    }
                    // Damage starts 150 ms into the explosion. For most types attacking is set at
                    // once so damage lands once; type 6 keeps it clear until 3800 ms, so it
                    // damages enemies on every frame until then.
                    if(!left.attacking && ((now - left.stageStart) > 150))
                    {
                        if((left.type != 6) || ((now - left.stageStart) > 3800))
                        {
                            left.attacking = true;
                        }
                        for(BattleUnit right = BattleUnit.first; right != null; right = right.next)
                        {
                            if(right.kind == 3)
                            {
                                int b = right.type * 15;
                                if((right.stage - b) < 6)
                                {
                                    // Enemy box from BattleUnit.stats columns 4 and 5, centred on
                                    // the enemy.
                                    int w = BattleUnit.stats[right.type][4] * cellSize;
                                    int r = BattleUnit.stats[right.type][5] * cellSize;
                                    int x = right.x - w;
                                    int y = right.y - r;
                                    int f = 0;
                                    // Inner zone, footprint columns 0 and 1 on each side of the
                                    // mine: kills outright.
                                    if(Resources.intersects(left.x - (BattleUnit.footprints[left.type][0] * cellSize), left.y - (BattleUnit.footprints[left.type][1] * cellSize),
                                            BattleUnit.footprints[left.type][0] * cellSize * 2, BattleUnit.footprints[left.type][1] * cellSize * 2, x, y, w << 1, r << 1))
                                    {
                                        right.hp = 0;
                                        f = 1;
                                    }
                                    // Outer zone, footprint columns 2 and 3: the box spans two
                                    // units above the mine and one below. It kills type 3 and
                                    // halves the hit points of other types.
                                    if((f == 0) && Resources.intersects(left.x - (BattleUnit.footprints[left.type][2] * cellSize / 2),
                                            left.y - (2 * BattleUnit.footprints[left.type][3] * cellSize), BattleUnit.footprints[left.type][2] * cellSize,
                                            3 * BattleUnit.footprints[left.type][3] * cellSize, x, y, w << 1, r << 1))
                                    {
                                        if(right.type == 3)
                                        {
                                            right.hp = 0;
                                        }
                                        else
                                        {
                                            right.hp = Resources.clamp(right.hp - (right.maxHp / 2), 0, right.maxHp);
                                        }
                                        f = 1;
                                    }
                                    if(f != 0)
                                    {
                                        right.stopMove();
                                        // Type 6 always kills and uses the burning stage 9.
                                        if(left.type == 6)
                                        {
                                            right.hp = 0;
                                            right.setStage(b + 9, now, false);
                                        }
                                        else
                                        {
                                            // Dead enemies face away from the blast: turned is set
                                            // for enemies left of the mine, and for type 1 for
                                            // those on the right, which suggests type 1 art faces
                                            // the other way.
                                            if(right.hp == 0)
                                            {
                                                right.setStage(b + 8, now, false);
                                                if(right.x < left.x)
                                                {
                                                    if(right.type != 1)
                                                    {
                                                        right.turned = true;
                                                    }
                                                }
                                                else
                                                {
                                                    if(right.type == 1)
                                                    {
                                                        right.turned = true;
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // Survivors play hit reaction 3 or 4 on a coin toss.
                                                right.setStage(b + (MathUtil.random(100) < 50 ? 3 : 4), now, false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * One battle frame (phase 9): cursor and camera, reload, bursts and weapon 5 deployment, enemy
     * spawning, updating every unit by kind, then restoring y order.
     */
    private final void updateBattle()
    {
        int a = hero.stage - (activeUnit * 3);
        switch(phase)
        {
            case 9:
                if(cursorUnit.moveSteps > 0)
                {
                    cursorUnit.updateMove(now, Camera.worldWidth, Camera.worldHeight, false);
                }
                // Centres the camera on the cursor with the gliding scroll.
                scrollView(cursorUnit.x, cursorUnit.y, (byte)0, now, false);
                // Refills charges when they are empty and the reload time for the current level
                // has passed since the last shot.
                if((unitState[activeUnit][6] == 0) && ((now - unitState[activeUnit][8]) > unitStats[activeUnit][8 + (unitState[activeUnit][1] * 5)]))
                {
                    unitState[activeUnit][6] = unitStats[activeUnit][7 + (unitState[activeUnit][1] * 5)];
                }
                // A weapon 6 burst fires a shot each time the elapsed time passes shots * 150 ms;
                // the 4th shot, for example, waits until 450 ms. After 4000 ms the firing stage is
                // treated as finished.
                if((a == 7) && (activeUnit == 6))
                {
                    if((now - lastHitTime) > 4000)
                    {
                        hero.animDone = true;
                    }
                    else
                    {
                        if((now - lastHitTime) > (hitStreak * 150))
                        {
                            hitStreak++;
                            spawnShot();
                        }
                    }
                }
                // When the firing animation ends, the hero returns to ready if charges remain,
                // otherwise to the empty stage.
                if((a == 7) && hero.animDone)
                {
                    if(unitState[activeUnit][6] > 0)
                    {
                        if(a != 6)
                        {
                            hero.setStage((activeUnit * 3) + 6, now, true);
                        }
                    }
                    else
                    {
                        hero.setStage((activeUnit * 3) + 8, now, true);
                    }
                    // Weapon 5 drops a trap at the cursor whose type depends on the weapon level
                    // (1, 3, 5, 6 for levels 0 to 3). Its fuse is set already expired so
                    // attackTargets detonates it at once.
                    if(activeUnit == 5)
                    {
                        int r = 1;
                        if(unitState[activeUnit][1] == 1)
                        {
                            r = 3;
                        }
                        if(unitState[activeUnit][1] == 2)
                        {
                            r = 5;
                        }
                        if(unitState[activeUnit][1] == 3)
                        {
                            r = 6;
                        }
                        BattleUnit left = createUnit(r, cursorUnit.x, cursorUnit.y);
                        left.setStage(1 + (11 * left.type), now, true);
                        left.attacking = true;
                        left.moveStart = now - 10;
                        left.duration = 1;
                        left.insertSorted();
                        attackTargets(left);
                    }
                }
                // Returns from empty to ready as soon as the reload refills charges.
                if((a == 8) && (unitState[activeUnit][6] > 0))
                {
                    hero.setStage((activeUnit * 3) + 6, now, true);
                }
                // Keeps the cursor look in step with movement, reload and what lies under it.
                updateCursorState(null, cursorUnit.moveSteps != 0);
                // Spawns only in state 5, while the clock runs, once the current segment's delay
                // has passed.
                if(((now - spawnWindow[4]) > spawnWindow[5]) && ((now - phaseStart) < levelDuration[levelIndex]) && (state == 5))
                {
                    spawnEnemy();
                }
                for(BattleUnit right = BattleUnit.first; right != null; right = right.next)
                {
                    switch(right.kind)
                    {
                        case 2:
                            attackTargets(right);
                            break;
                        case 3:
                            updateUnit(right);
                            // An enemy reaching its line switches to state 8 inside updateUnit,
                            // and the rest of this frame's work is dropped.
                            if(state == 8)
                            {
                                return;
                            }
                            break;
                        case 4:
                            moveUnit(right);
                            break;
                        default:
                            break;
                    }
                }
                // keep the unit list ordered by y for drawing
                int r = 1;
                // Each out-of-order unit found is reinserted, and the scan restarts from the head
                // until a full pass finds none.
                while(r != 0)
                {
                    r = 0;
                    int lastY = BattleUnit.first.y;
                    for(BattleUnit unit = BattleUnit.first; unit != null; unit = unit.next)
                    {
                        if(unit.y < lastY)
                        {
                            unit.setActive(false);
                            unit.insertSorted();
                            r = 1;
                            break;
                        }
                        lastY = unit.y;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drives the placement state (4): the trap menu sliding in and out, positioning, browsing, and
     * the curtain before the battle.
     */
    private final void updateIntro()
    {
        switch(phase)
        {
            case 4:
            case 6:
                if(slide[1] != slide[2])
                {
                    slide[1] = Resources.interpolate(now, slide[3], slide[0], slide[2], slide[4]);
                    return;
                }
                // Once the menu has slid in, it waits for input in phase 5.
                if(phase == 4)
                {
                    setPhase(5);
                }
                // After the menu slides out, a preview of the chosen trap is created at the cursor
                // and shown; positioning (phase 7) begins.
                if(phase == 6)
                {
                    Dialog.menuIndex = 0;
                    Dialog.scrollOffset = 0;
                    placedUnit = createUnit(cursor, cursorUnit.x, cursorUnit.y);
                    tutorialShown = true;
                    updateCursorState(placedUnit, false);
                    setPhase(7);
                    return;
                }
                break;
            // Positioning and browsing only move the cursor and the camera; input does everything
            // else.
            case 7:
            case 8:
                if(cursorUnit.moveSteps > 0)
                {
                    cursorUnit.updateMove(now, Camera.worldWidth, Camera.worldHeight, true);
                }
                scrollView(cursorUnit.x, cursorUnit.y, (byte)0, now, false);
                return;
            // 500 ms after the curtain starts closing, the battle state begins.
            case 10:
                if((now - phaseStart) >= 500)
                {
                    setState(5);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the cursor stage. In placement with a preview, each trap family has three stages:
     * moving, placeable, blocked. Without one, 10 shows over a bought trap and 9 elsewhere. In
     * battle, 11 shows while reloading, 10 over an enemy, 13 over a wall and 9 otherwise.
     */
    private void updateCursorState(BattleUnit placing, boolean moving)
    {
        int stage = 0;
        if(state == 4)
        {
            if(placing != null)
            {
                if(placing.type == 0)
                {
                    // Type 0 uses stages 3, 4, 5, types 2 and 4 use 6, 7, 8, and mine-like types
                    // 0, 1, 2.
                    stage = moving ? 5 : canPlaceAt(placedUnit) ? 3 : 4;
                }
                if((placing.type == 2) || (placing.type == 4))
                {
                    stage = moving ? 8 : canPlaceAt(placedUnit) ? 6 : 7;
                }
                if((placing.type == 1) || (placing.type == 3) || (placing.type == 5) || (placing.type == 6))
                {
                    stage = moving ? 2 : canPlaceAt(placedUnit) ? 0 : 1;
                }
            }
            else
            {
                if(!moving)
                {
                    stage = unitAt(cursorUnit.x, cursorUnit.y) != null ? 10 : 9;
                }
                else
                {
                    stage = 9;
                }
            }
            cursorUnit.setStage(stage, now, true);
            return;
        }
        if(state == 5)
        {
            // With no charges left and the reload still running, the reload look wins over
            // anything under the cursor.
            if((unitState[activeUnit][6] == 0) && ((now - unitState[activeUnit][8]) < unitStats[activeUnit][8 + (unitState[activeUnit][1] * 5)]))
            {
                stage = 11;
            }
            else
            {
                if(!moving)
                {
                    BattleUnit unit = unitAt(cursorUnit.x, cursorUnit.y);
                    if(unit != null)
                    {
                        stage = unit.kind != 5 ? 10 : 13;
                    }
                    else
                    {
                        stage = 9;
                    }
                }
                else
                {
                    stage = 9;
                }
            }
            // Battle only calls setStage when the stage changes, so the cursor animation is not
            // restarted every frame.
            if(stage != cursorUnit.stage)
            {
                cursorUnit.setStage(stage, now, true);
            }
        }
    }

    /**
     * Applies the current weapon, or a weapon 6 shot, to every enemy it overlaps, and plays a hit
     * on blocking traps under the cursor. Returns true once something is hit; weapon 5 returns
     * false without testing.
     */
    private boolean isPathClear(BattleUnit body)
    {
        boolean blocked = false;
        // The hit box defaults to 2 by 2 pixels. Weapons 2 and 4 and shots use a square of two
        // cells, and weapon 3 a box four cells wide and two high.
        int sizeW = 2, sizeH = 2;
        if((activeUnit == 2) || (activeUnit == 4) || (body.kind == 4))
        {
            sizeW = sizeH = cellSize << 1;
        }
        if(activeUnit == 3)
        {
            sizeW = cellSize << 2;
            sizeH = cellSize << 1;
        }
        if(activeUnit == 5)
        {
            return false;
        }
        for(BattleUnit blocker = BattleUnit.first; blocker != null; blocker = blocker.next)
        {
            if(blocker.kind == 3)
            {
                boolean hit = false;
                int base = blocker.type * 15;
                // Only enemies still in phases 0 to 5 can be hit.
                if((blocker.stage - base) < 6)
                {
                    int c = BattleUnit.stats[blocker.type][0];
                    int d = BattleUnit.stats[blocker.type][1];
                    int c2 = blocker.x + blocker.offsets[0] - c;
                    int d2 = blocker.y + blocker.offsets[1] - d;
                    // The L_HEAT box, found by loadUnitSprites, takes double the level's damage.
                    if(Resources.intersects(body.x - (sizeW >> 1), body.y - (sizeH >> 1), sizeW, sizeH, c2, d2, c << 1, d << 1))
                    {
                        hit = true;
                        blocker.hp = Resources.clamp(blocker.hp - (2 * unitStats[activeUnit][5 + (5 * unitState[activeUnit][1])]), 0, blocker.hp);
                    }
                    // The L_BODY box is tested only if the first box missed and takes normal
                    // damage.
                    if(!hit)
                    {
                        c = BattleUnit.stats[blocker.type][2];
                        d = BattleUnit.stats[blocker.type][3];
                        c2 = blocker.x + blocker.offsets[2] - c;
                        d2 = blocker.y + blocker.offsets[3] - d;
                        if(Resources.intersects(body.x - (sizeW >> 1), body.y - (sizeH >> 1), sizeW, sizeH, c2, d2, c << 1, d << 1))
                        {
                            hit = true;
                            blocker.hp = Resources.clamp(blocker.hp - unitStats[activeUnit][5 + (5 * unitState[activeUnit][1])], 0, blocker.hp);
                        }
                    }
                }
                if(!hit)
                {
                    continue;
                }
                // A shot kills outright whatever it hits.
                if(body.kind == 4)
                {
                    blocker.hp = 0;
                }
                // Survivors react by weapon. Weapons 0 and 1 usually show the stage-2 effect at
                // the hit point (60% when walking) or else reaction 3 or 4. Weapon 2 gives 3 or 4,
                // and weapons 3 and 4 give 5.
                if(blocker.hp > 0)
                {
                    int roll = MathUtil.random(100);
                    if((activeUnit == 0) || (activeUnit == 1))
                    {
                        blocker.stopMove();
                        if((roll < 60) && ((blocker.stage - base) == 0))
                        {
                            blocker.setStage(base + 2, now, false);
                            blocker.bloodX = body.x;
                            blocker.bloodY = body.y;
                            blocker.flipped = MathUtil.random(100) < 50;
                            blocker.bloodType = MathUtil.random(100) < 50 ? (byte)1 : (byte)2;
                        }
                        else
                        {
                            blocker.stopMove();
                            blocker.setStage(base + (roll < 75 ? 3 : 4), now, false);
                        }
                    }
                    if(activeUnit == 2)
                    {
                        blocker.stopMove();
                        blocker.setStage(base + (roll < 50 ? 3 : 4), now, false);
                    }
                    if((activeUnit == 3) || (activeUnit == 4))
                    {
                        blocker.stopMove();
                        blocker.setStage(base + 5, now, false);
                    }
                }
                else
                {
                    blocker.stopMove();
                    // Killed enemies take a death stage: type 3 hit by weapon 3 or 4 gets 6 (30%)
                    // or 8, others 6 or 7. Shots and weapon 0 at level 3 use stage 10 instead.
                    if((body.kind != 4) && ((activeUnit != 0) || (unitState[activeUnit][1] != 3)))
                    {
                        if((blocker.stage - base) < 6)
                        {
                            blocker.stopMove();
                            if((blocker.type == 3) && ((activeUnit == 3) || (activeUnit == 4)))
                            {
                                if(MathUtil.random(100) < 30)
                                {
                                    blocker.setStage(base + 6, now, false);
                                }
                                else
                                {
                                    blocker.setStage(base + 8, now, false);
                                    if(MathUtil.random(100) < 50)
                                    {
                                        blocker.turned = true;
                                    }
                                }
                            }
                            else
                            {
                                blocker.setStage(base + (MathUtil.random(100) < 50 ? 6 : 7), now, false);
                            }
                        }
                    }
                    else
                    {
                        blocker.setStage(base + 10, now, false);
                    }
                }
                // The first hit counts toward leveling. Weapons 0 and 1 and shots stop there;
                // other weapons go on to hit every overlapping enemy.
                if(hit && !blocked)
                {
                    unitState[activeUnit][2]++;
                    blocked = true;
                    if((body.kind == 4) || (activeUnit <= 1))
                    {
                        return true;
                    }
                }
            }
            // Non-shot hits on a blocking trap play its hit animation with no damage. attacking
            // makes draw show the weapon effect over it for this frame.
            if((blocker.kind == 2) && (body.kind != 4) && ((blocker.type == 0) || (blocker.type == 2) || (blocker.type == 4) || (blocker.type == 7)
                    || (blocker.type == 8) || (blocker.type == 9) || (blocker.type == 10) || (blocker.type == 11) || (blocker.type == 12) || (blocker.type == 13)
                    || (blocker.type == 14) || (blocker.type == 15) || (blocker.type == 16) || (blocker.type == 17)))
            {
                int c = (BattleUnit.footprints[blocker.type][0] * cellSize) - 1;
                int d;
                // Type 0 is tested three footprint heights tall, others two.
                if(blocker.type == 0)
                {
                    d = (3 * BattleUnit.footprints[blocker.type][1] * cellSize) - 1;
                }
                else
                {
                    d = (2 * BattleUnit.footprints[blocker.type][1] * cellSize) - 1;
                }
                int c2 = blocker.x - c;
                int d2 = blocker.y - d;
                if((body.x >= c2) && (body.x < (c2 + (c << 1))) && (body.y >= d2) && (body.y < (d2 + d)))
                {
                    damageUnit(blocker, 0);
                    blocker.attacking = true;
                }
            }
        }
        return blocked;
    }

    /**
     * Returns the first unit under a point: in placement, traps bought this level; in battle,
     * enemies still in phases 0 to 5 (either box) and walls. Returns null if nothing matches.
     */
    private BattleUnit unitAt(int x, int y)
    {
        for(BattleUnit right = BattleUnit.first; right != null; right = right.next)
        {
            switch(right.kind)
            {
                case 2:
                    if(!right.placed && (state == 4))
                    {
                        int w = BattleUnit.footprints[right.type][0] * cellSize;
                        int r = BattleUnit.footprints[right.type][1] * cellSize - 1;
                        int c2 = right.x - w;
                        // A bought trap's hit area starts two heights above its anchor and spans
                        // two and a half heights.
                        int d2 = right.y - (r << 1);
                        if((x >= c2) && (x < (c2 + (w << 1))) && (y >= d2) && (y < (d2 + ((5 * r) / 2))))
                        {
                            return right;
                        }
                    }
                    break;
                case 3:
                    if((state == 5) && ((right.stage - (right.type * 15)) < 6))
                    {
                        int c = BattleUnit.stats[right.type][0];
                        int d = BattleUnit.stats[right.type][1];
                        int c2 = right.x + right.offsets[0] - c;
                        int d2 = right.y + right.offsets[1] - d;
                        if((x >= c2) && (x < (c2 + (c << 1))) && (y >= d2) && (y < (d2 + (d << 1))))
                        {
                            return right;
                        }
                        c = BattleUnit.stats[right.type][2];
                        d = BattleUnit.stats[right.type][3];
                        c2 = right.x + right.offsets[2] - c;
                        d2 = right.y + right.offsets[3] - d;
                        if((x >= c2) && (x < (c2 + (c << 1))) && (y >= d2) && (y < (d2 + (d << 1))))
                        {
                            return right;
                        }
                    }
                    break;
                case 5:
                    if((state == 5) && Resources.intersects(right.offsets[0], right.offsets[1], right.offsets[2], right.offsets[3], x, y, 1, 1))
                    {
                        return right;
                    }
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Decides whether the trap being placed fits. Each existing trap and, during placement, each
     * wall can refuse the spot; an empty map accepts it.
     */
    private boolean canPlaceAt(BattleUnit body)
    {
        for(BattleUnit blocker = BattleUnit.first; blocker != null; blocker = blocker.next)
        {
            if(blocker.kind == 2)
            {
                int c;
                int d;
                // Footprint columns 2 and 3 or 0 and 1 are chosen from the unitTable column 1
                // flags of both traps, and for the new trap also column 3 of the existing one.
                if(unitTable[blocker.type][1] == 0)
                {
                    if(unitTable[body.type][1] != 0)
                    {
                        c = BattleUnit.footprints[blocker.type][2] * cellSize - 1;
                        d = BattleUnit.footprints[blocker.type][3] * cellSize - 1;
                    }
                    else
                    {
                        c = BattleUnit.footprints[blocker.type][0] * cellSize - 1;
                        d = BattleUnit.footprints[blocker.type][1] * cellSize - 1;
                    }
                }
                else
                {
                    c = BattleUnit.footprints[blocker.type][0] * cellSize - 1;
                    d = BattleUnit.footprints[blocker.type][1] * cellSize - 1;
                }
                int bx = blocker.x - c;
                int by = blocker.y - d;
                int c2;
                int d2;
                if(unitTable[body.type][1] == 0)
                {
                    if(unitTable[blocker.type][3] != 1)
                    {
                        c2 = BattleUnit.footprints[body.type][2] * cellSize - 1;
                        d2 = BattleUnit.footprints[body.type][3] * cellSize - 1;
                    }
                    else
                    {
                        c2 = BattleUnit.footprints[body.type][0] * cellSize - 1;
                        d2 = BattleUnit.footprints[body.type][1] * cellSize - 1;
                    }
                }
                else
                {
                    c2 = BattleUnit.footprints[body.type][0] * cellSize - 1;
                    d2 = BattleUnit.footprints[body.type][1] * cellSize - 1;
                }
                int x = body.x - c2;
                int y = body.y - d2;
                // Refuses a spot within two cells across and exactly one cell above or below an
                // existing trap.
                if((Math.abs(bx - x) < (cellSize << 1)) && (Math.abs(by - y) == cellSize))
                {
                    return false;
                }
                // Two traps of types 2 or 4 need at least five cells across or two cells
                // vertically between them.
                if(((blocker.type == 2) || (blocker.type == 4)) && ((body.type == 2) || (body.type == 4))
                        && (Math.abs(bx - x) < (cellSize * 5)) && (Math.abs(by - y) < (cellSize << 1)))
                {
                    return false;
                }
                // Finally refuses any overlap of the two footprints.
                if(Resources.intersects(x, y, c2 << 1, d2, bx, by, c << 1, d))
                {
                    return false;
                }
            }
            // Walls block only during placement, tested with the new trap's footprint columns 2
            // and 3.
            if((blocker.kind == 5) && (state == 4))
            {
                int c = BattleUnit.footprints[body.type][2] * cellSize - 1;
                int d = BattleUnit.footprints[body.type][3] * cellSize - 1;
                int c2 = body.x - c;
                int d2 = body.y - d;
                if(Resources.intersects(blocker.offsets[0], blocker.offsets[1], blocker.offsets[2], blocker.offsets[3], c2, d2, c << 1, d))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a trap unit of the given type at a point, in the first stage of its 11-stage block.
     * The caller sets hit points and inserts it into the list when it becomes real.
     */
    private BattleUnit createUnit(int type, int x, int y)
    {
        BattleUnit left = new BattleUnit((byte)2);
        left.type = (byte)type;
        left.init();
        left.setPosition(x, y);
        left.setStage(0 + (left.type * 11), now, true);
        return left;
    }

    /**
     * Fires one weapon 6 shot from the hero's muzzle toward the cursor, aiming 117 pixels out with
     * up to 8 pixels of random spread on each axis.
     */
    private void spawnShot()
    {
        // The muzzle offset (LFIRE relative to LOCATOR) is read from the current animation once
        // and cached in hero.offsets.
        if(hero.offsets == null)
        {
            int animId = BattleUnit.animIds[hero.kind][hero.stage];
            Animation anm = Animation.find(hero.animFile(), animId + "");
            int locatorX = Animation.locate(anm, true, 0, "LOCATOR", true);
            int locatorY = Animation.locate(anm, false, 0, "LOCATOR", true);
            hero.offsets = new int[2];
            hero.offsets[0] = Animation.locate(anm, true, 0, "LFIRE", true) - locatorX;
            hero.offsets[1] = Animation.locate(anm, false, 0, "LFIRE", true) - locatorY;
        }
        int x = hero.x + hero.offsets[0];
        int y = hero.y + hero.offsets[1];
        BattleUnit shot = new BattleUnit((byte)4);
        shot.init();
        shot.setPosition(x, y);
        shot.setStage(0, now, true);
        // The aim point is never below the muzzle, so shots do not travel downward.
        if(cursorUnit.y < y)
        {
            y = cursorUnit.y;
        }
        // If the cursor is straight above the muzzle, x is moved by one pixel. That keeps dx
        // nonzero: the sideways branch then divides by dx, and the upward branch runs only when
        // |dy| >= |dx| >= 1.
        if(cursorUnit.x == x)
        {
            x++;
        }
        else
        {
            x = cursorUnit.x;
        }
        // Mostly sideways aims fly 117 pixels along x with y on the same line; a cursor 40 across
        // and 20 up gives a target 117 across and about 58 up, before the jitter.
        if(Math.abs(x - shot.x) > Math.abs(y - shot.y))
        {
            shot.targetX = x > shot.x ? shot.x + 117 : shot.x - 117;
            shot.targetX = (shot.targetX - 8) + MathUtil.random(16);
            shot.targetY = (((y - shot.y) * (shot.targetX - shot.x)) / (x - shot.x)) + shot.y;
            shot.targetY = (shot.targetY - 8) + MathUtil.random(16);
            shot.moveType = x > shot.x ? 4 : 3;
        }
        else
        {
            // Mostly upward aims fly 117 pixels up with x on the line.
            shot.targetY = shot.y - 117;
            shot.targetY = (shot.targetY - 8) + MathUtil.random(16);
            shot.targetX = (((x - shot.x) * (shot.targetY - shot.y)) / (y - shot.y)) + shot.x;
            shot.targetX = (shot.targetX - 8) + MathUtil.random(16);
            shot.moveType = 1;
        }
        shot.startMove(now, shot.moveType, 1800, 100);
        shot.insertSorted();
    }

    /**
     * Advances one frame. It handles the stored keys, steps loading in phase 1, runs layoutScreen
     * and start when their phases come up, then updates the current state. Always returns false.
     */
    public final boolean update(int now)
    {
        this.now = now;
        handleKeyMode(pressedKey, releasedKey);
        // Clears both key slots to a value that none of the key checks compares with, so the same
        // press is not handled again next frame.
        releasedKey = 2147483642;
        pressedKey = 2147483642;
        // Loading calls enter with progress 0, 5, ..., 95, then 100, which covers every step enter
        // acts on. The state is shown 750 ms after the start of loading at the earliest.
        if(phase == 1)
        {
            enter(hud, loadProgress);
            if(loadProgress < 96)
            {
                loadProgress += 5;
            }
            else
            {
                loadProgress = 100;
            }
            if((loadProgress == 100) && !introDone && ((this.now - phaseStart) > 750))
            {
                setPhase(2);
                introDone = true;
            }
        }
        // Phase 2 runs layoutScreen, which sets phase 3, so start runs in the same call.
        if(phase == 2)
        {
            layoutScreen();
        }
        if(phase == 3)
        {
            start(now);
        }
        switch(state)
        {
            case 1:
            case 2:
                updateWait();
                break;
            case 3:
                // In the info screen the panel slides first; only after it arrives are the phase
                // changes handled.
                if(slide[1] != slide[2])
                {
                    slide[1] = Resources.interpolate(this.now, slide[3], slide[0], slide[2], slide[4]);
                    break;
                }
                if(phase == 4)
                {
                    Dialog.menuIndex = 0;
                    Dialog.scrollOffset = 0;
                    setPhase(5);
                }
                // The weapon info closes first. If a trap was also unlocked, the info screen opens
                // again for it; otherwise selection follows.
                if(phase == 6)
                {
                    Dialog.menuIndex = 0;
                    Dialog.scrollOffset = 0;
                    if(selectedLeft != -1)
                    {
                        selectedLeft = -1;
                        if(selectedRight != -1)
                        {
                            setState(3);
                            break;
                        }
                        setState(1);
                        break;
                    }
                    if(selectedRight != -1)
                    {
                        selectedRight = -1;
                        setState(1);
                    }
                }
                break;
            case 4:
                updateIntro();
                break;
            case 5:
                updateBattle();
                // Skipped if updateBattle changed state this frame.
                if(state == 5)
                {
                    // Battle gold stays 0 while the clock runs and becomes the flag 1 when it
                    // stops.
                    if((this.now - phaseStart) < levelDuration[levelIndex])
                    {
                        gold = 0;
                    }
                    else if(gold == 0)
                    {
                        gold = 1;
                    }
                    if((this.now - phaseStart) >= levelDuration[levelIndex])
                    {
                        // For up to 3500 ms after the clock stops, remaining enemies finish. On
                        // the first of those frames rerollUnits kills them all, and the flag 2
                        // stops it from running again.
                        if((BattleUnit.enemyCount != 0) && ((this.now - phaseStart) < (levelDuration[levelIndex] + 3000 + 500)))
                        {
                            if(gold == 1)
                            {
                                rerollUnits();
                                gold = 2;
                            }
                            break;
                        }
                        // The score becomes gold for the next upgrade screen and adds to the
                        // total, then the closing movie (state 7) or the next level follows.
                        gold = computeScore();
                        GameScreen.mScore += gold;
                        if(levelMovies[levelIndex][2] != -1)
                        {
                            setState(7);
                            break;
                        }
                        nextLevel();
                    }
                }
                break;
            case 6:
            case 7:
            case 8:
                // Movies end 500 ms after their animation finishes, or 500 ms after a skip. Then
                // the intro leads to placement, the closing movie to the next level, and state 8
                // to a dialog.
                if(phase >= 3)
                {
                    Animation anm = Animation.find(Animation.basePath(), movieId + "");
                    if(((anm.startTime >= 0) && ((this.now - anm.startTime) >= (anm.duration() + 500)))
                            || ((phase == 6) && ((this.now - phaseStart) > 500)))
                    {
                        if(state == 6)
                        {
                            setState(movieId == 35 ? 6 : 4);
                            break;
                        }
                        if(state == 7)
                        {
                            nextLevel();
                            break;
                        }
                        GameScreen.showDialog(1, 8, Resources.getString(1), Resources.getString(251));
                        break;
                    }
                    // While the movie plays, its timed text cues are shown.
                    if((anm.startTime >= 0) && (phase != 6))
                    {
                        playTextLines(anm);
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Shows the results, advances to the next level and restarts loading from state 0. After the
     * last level it ends the game, records the high score and saves.
     */
    private void nextLevel()
    {
        if(levelIndex < (levelFiles.length - 1))
        {
            String[] strings = new String[]
            {
                Resources.getString(214),
                Resources.getString(215),
                "-------------------",
                Resources.getString(216)
            };
            // Results: total kills, the level score held in gold, a blank row and the overall
            // score.
            String[] items = new String[]
            {
                (killCounts[0] + killCounts[1] + killCounts[2] + killCounts[3]) + "",
                gold + "",
                "",
                GameScreen.mScore + ""
            };
            GameScreen.showDialogWithItems(0, Resources.getString(27), strings, items);
            GameScreen.setChapter(++levelIndex);
            setState(0);
            setPhase(1);
            return;
        }
        hud.enterPhase(3, true, false);
        GameScreen.mChapter = 0;
        GameScreen.insertHighScore();
        GameScreen.saveRecords((byte)0);
    }

    /**
     * Weights kills by enemy type (8, 4, 6, 2) and rounds down to a multiple of ten. Three type-0
     * kills and five type-3 kills give 24 + 10 = 34, scored as 30.
     */
    private int computeScore()
    {
        int r = 0;
        int i = 0;
        for(int a = 0; a < killCounts.length; a++)
        {
            if(a == 0)
            {
                i = 8;
            }
            if(a == 1)
            {
                i = 4;
            }
            if(a == 2)
            {
                i = 6;
            }
            if(a == 3)
            {
                i = 2;
            }
            r += killCounts[a] * i;
        }
        return (r / 10) * 10;
    }

    /**
     * Draws the three-wide, two-high stats box from sprite frames 52, 51, 53 over 63, 59, 60, with
     * its top-left corner at (x, y).
     */
    private void drawSlots(Graphics g, int x, int y)
    {
        TextRenderer.drawSprite(g, GameScreen.spriteSheet, 52, false, x, y);
        TextRenderer.drawSprite(g, GameScreen.spriteSheet, 51, false, x + GameScreen.spriteSheet.frames[52].width, y);
        TextRenderer.drawSprite(g, GameScreen.spriteSheet, 53, false, x + GameScreen.spriteSheet.frames[52].width + GameScreen.spriteSheet.frames[51].width, y);
        TextRenderer.drawSprite(g, GameScreen.spriteSheet, 63, false, x, y + GameScreen.spriteSheet.frames[51].height);
        TextRenderer.drawSprite(g, GameScreen.spriteSheet, 59, false, x + GameScreen.spriteSheet.frames[52].width, y + GameScreen.spriteSheet.frames[51].height);
        TextRenderer.drawSprite(g, GameScreen.spriteSheet, 60, false, x + GameScreen.spriteSheet.frames[52].width + GameScreen.spriteSheet.frames[51].width, y + GameScreen.spriteSheet.frames[51].height);
    }

    /**
     * Draws a progress tray under an icon. Its width comes from the last weapon icon, trimmed to
     * whole middle tiles between the end caps; the filled overlay is clipped to h percent of that
     * width.
     */
    private void drawTray(Graphics g, int y, int h)
    {
        int w = weaponSheet.frames[unitStats[unitStats.length - 1][3]].width - GameScreen.spriteSheet.frames[16].width - GameScreen.spriteSheet.frames[76].width;
        // Rounds the middle part down to whole tiles, so the caps meet the tiles without a gap.
        w = (w / GameScreen.spriteSheet.frames[17].width) * GameScreen.spriteSheet.frames[17].width;
        w += GameScreen.spriteSheet.frames[16].width + GameScreen.spriteSheet.frames[76].width;
        // Centres the tray on the icon column; maxItemWidth holds that centre after layoutScreen.
        int x = maxItemWidth - (w >> 1);
        int sh = MathUtil.percentOf(w, h);
        TextRenderer.drawSprite(g, GameScreen.spriteSheet, 16, false, x, y + 2);
        TextRenderer.drawSpriteFrame(g, GameScreen.spriteSheet, 78, false, x, y + 2, x, y, sh, screen.height);
        for(int px = x + GameScreen.spriteSheet.frames[16].width; px < (x + w) - GameScreen.spriteSheet.frames[76].width; px += GameScreen.spriteSheet.frames[17].width)
        {
            TextRenderer.drawSprite(g, GameScreen.spriteSheet, 17, false, px, y + 2);
            TextRenderer.drawSpriteFrame(g, GameScreen.spriteSheet, 79, false, px, y + 2, x, y, sh, screen.height);
        }
        TextRenderer.drawSprite(g, GameScreen.spriteSheet, 76, false, (x + w) - GameScreen.spriteSheet.frames[76].width, y + 2);
        TextRenderer.drawSpriteFrame(g, GameScreen.spriteSheet, 80, false, (x + w) - GameScreen.spriteSheet.frames[80].width, y + 2, x, y, sh, screen.height);
    }

    /**
     * Draws one icon with its stats box for the upgrade or info screen. adjust above -1 shows the
     * gold on the slot between arrows, percent above -1 draws the tray, and selected draws the
     * cursor mark.
     */
    private void drawSprites(Graphics g, SpriteSheet sheet, int type, int y, int adjust, int percent, boolean selected)
    {
        // The tray never shows more than full.
        int w = percent > 100 ? 100 : percent;
        // The info screen shows a weapon with its damage, reload seconds and kind icon, or a trap
        // icon centred on its own.
        if(state == 3)
        {
            if(selectedLeft != -1)
            {
                TextRenderer.drawSprite(g, sheet, type, false, maxItemWidth - (sheet.frames[type].width >> 1), y);
                drawSlots(g, labelX, y);
                TextRenderer.drawSprite(g, weaponSheet, 3, false, labelX + 1, y + 4);
                String unitHp = unitStats[selectedLeft][5] + "";
                TextRenderer.drawString(g, labelX + 1 + weaponSheet.frames[3].width + 2, y + 4 + ((weaponSheet.frames[3].height - TextRenderer.getLineHeight(0)) >> 1), unitHp, 0);
                TextRenderer.drawSprite(g, weaponSheet, 4, false, labelX + 1, y + weaponSheet.frames[3].height + 4);
                String unitSpeed = (unitStats[selectedLeft][8] / 1000) + "";
                TextRenderer.drawString(g, labelX + 1 + weaponSheet.frames[4].width + 2, y + weaponSheet.frames[3].height + 4 + ((weaponSheet.frames[4].height - TextRenderer.getLineHeight(0)) >> 1), unitSpeed, 0);
                if(unitStats[selectedLeft][0] == 0)
                {
                    type = 5;
                }
                else
                {
                    type = unitStats[selectedLeft][6] == 1 ? 1 : 2;
                }
                TextRenderer.drawSprite(g, weaponSheet, type, false, labelX + GameScreen.spriteSheet.frames[52].width + ((GameScreen.spriteSheet.frames[51].width - weaponSheet.frames[type].width) >> 1),
                        y + GameScreen.spriteSheet.frames[51].height - 2);
            }
            else
            {
                TextRenderer.drawSprite(g, sheet, type, false, (screen.width - sheet.frames[type].width) >> 1, y);
            }
        }
        else
        {
            TextRenderer.drawSprite(g, sheet, type, false, maxItemWidth - (sheet.frames[type].width >> 1), y);
            drawSlots(g, labelX, y);
        }
        if(adjust > -1)
        {
            TextRenderer.drawSprite(g, GameScreen.spriteSheet, 37, false, labelX + 2, y + ((GameScreen.spriteSheet.frames[51].height - GameScreen.spriteSheet.frames[37].height) >> 1));
            TextRenderer.drawSprite(g, GameScreen.spriteSheet, 37, true,
                    labelX + GameScreen.spriteSheet.frames[52].width + GameScreen.spriteSheet.frames[51].width + GameScreen.spriteSheet.frames[53].width - GameScreen.spriteSheet.frames[37].width - 2,
                    y + ((GameScreen.spriteSheet.frames[51].height - GameScreen.spriteSheet.frames[37].height) >> 1));
            TextRenderer.drawString(g,
                    labelX + GameScreen.spriteSheet.frames[52].width + ((GameScreen.spriteSheet.frames[51].width - TextRenderer.stringWidth(adjust + "", 0)) >> 1),
                    y + ((GameScreen.spriteSheet.frames[51].height - TextRenderer.getLineHeight(2)) >> 1), adjust + "", 0);
        }
        if(w > -1)
        {
            drawTray(g, y + sheet.frames[type].height, w);
        }
        if(selected)
        {
            TextRenderer.drawSprite(g, weaponSheet, 0, false, labelX + GameScreen.spriteSheet.frames[52].width + ((GameScreen.spriteSheet.frames[51].width - weaponSheet.frames[0].width) >> 1),
                    y + ((GameScreen.spriteSheet.frames[51].height - weaponSheet.frames[0].height) >> 1));
        }
    }

    /**
     * Searches the ring of seven menu traps from `from` in one direction for the nearest trap
     * other than `from` whose count has reached its target. From 2 going forward, with only 0 and
     * 2 available, it passes 3 to 6 and wraps to 0. Returns -1 if none is found.
     */
    private static int nextSlot(int from, boolean forward)
    {
        int result = -1;
        int step = 1;
        while(step < 7)
        {
            int i = from + (forward ? step : -step);
            if(i > 6)
            {
                i -= 7;
            }
            if(i < 0)
            {
                i = 7 + i;
            }
            if(trapCounts[i] != unitTable[i][5])
            {
                step++;
                continue;
            }
            if(i != from)
            {
                result = i;
            }
            break;
        }
        return result;
    }

    /**
     * Draws the trap menu: a sliding panel with the trap's name, its icon between its available
     * neighbours and the cost with its description.
     */
    private void drawOverlay(Graphics g)
    {
        int top = slide[1];
        GameScreen.paintTiles(g, slide[1], panelHeight);
        for(int x = 0; x <= screen.width; x += GameScreen.spriteSheet.frames[1].width)
        {
            TextRenderer.drawSprite(g, GameScreen.spriteSheet, 1, false, x, top);
            TextRenderer.drawSprite(g, GameScreen.spriteSheet, 1, false, x, top + panelHeight);
        }
        // The title bar reports its height, so the content below starts under it.
        int y = top + SliderWidget.paintWithLabel(g, GameScreen.spriteSheet, top, screen.width, Resources.getString(236 + cursor), now - phaseStart);
        for(int x = 0; x <= screen.width; x += GameScreen.spriteSheet.frames[1].width)
        {
            TextRenderer.drawSprite(g, GameScreen.spriteSheet, 1, false, x, y);
        }
        y += GameScreen.spriteSheet.frames[1].height;
        // Centre line of the icon row; the current trap and its neighbours are centred on it.
        int lineH = y + 2 + (trapSheet.frames[7].height >> 1);
        TextRenderer.drawSprite(g, trapSheet, 7, false, (screen.width - trapSheet.frames[7].width) >> 1, y + 2);
        TextRenderer.drawSprite(g, trapSheet, unitTable[cursor][4], false, (screen.width - trapSheet.frames[unitTable[cursor][4]].width) >> 1, lineH - (trapSheet.frames[unitTable[cursor][4]].height >> 1));
        // Neighbour icons and arrows appear only where nextSlot finds another available trap.
        int h = nextSlot(cursor, false);
        if(h > -1)
        {
            TextRenderer.drawSprite(g, trapSheet, unitTable[h][4], false, (screen.width / 4) - (trapSheet.frames[unitTable[h][4]].width >> 1), lineH - (trapSheet.frames[unitTable[h][4]].height >> 1));
            TextRenderer.drawSprite(g, GameScreen.spriteSheet, 37, false, 2, lineH - (GameScreen.spriteSheet.frames[37].height >> 1));
        }
        h = nextSlot(cursor, true);
        if(h > -1)
        {
            TextRenderer.drawSprite(g, trapSheet, unitTable[h][4], false, ((3 * screen.width) / 4) - (trapSheet.frames[unitTable[h][4]].width >> 1), lineH - (trapSheet.frames[unitTable[h][4]].height >> 1));
            TextRenderer.drawSprite(g, GameScreen.spriteSheet, 37, true, (screen.width - 2) - GameScreen.spriteSheet.frames[37].width, lineH - (GameScreen.spriteSheet.frames[37].height >> 1));
        }
        for(int x = 0; x <= screen.width; x += GameScreen.spriteSheet.frames[1].width)
        {
            TextRenderer.drawSprite(g, GameScreen.spriteSheet, 1, false, x, y + 4 + trapSheet.frames[7].height);
        }
        h = y + (GameScreen.spriteSheet.frames[1].height + 4 + trapSheet.frames[7].height);
        // The description fills what remains of the panel below the icon row.
        lineH = (panelHeight - h) + slide[1];
        textScroll = Dialog.drawMenuFrame(g, screen.width, lineH, GameScreen.spriteSheet, 0, h, textScroll, null, Resources.getString(205) + unitTable[cursor][0] + '\n' + Resources.getString(243 + cursor), false);
    }

    /**
     * Paints the frame for the current state. It fills black while loading or sliding out, shows
     * the loading animation, and after loading draws menus, the placement view, the battle or a
     * movie with curtains, then the HUD overlays.
     */
    public final void draw(Graphics g)
    {
        int textNo = 0;
        int y = 0;
        if((phase == 6) || (state == 0))
        {
            g.setColor(0x010101);
            g.fillRect(screen.x, screen.y, screen.width, screen.height);
        }
        if(phase == 1)
        {
            Animation.drawAnim(g, "2", "load.anm3", false, (screen.width >> 1) - 50, (screen.height >> 1) - 8, now, phaseStart, true, false);
            Animation.drawAnim(g, "1", "load.anm3", false, (screen.width >> 1) - 50, (screen.height >> 1) - 8, now, phaseStart, true, false);
        }
        // Nothing but the loading animation is drawn until loading has finished.
        if(!introDone)
        {
            return;
        }
        switch(state)
        {
            case 1:
                if(phase > 3)
                {
                    GameScreen.paintTiles(g, slide[1], panelHeight);
                    // Rows start at the tween value, so the same value slides the panel in and
                    // scrolls the list.
                    int rowY = slide[1] + rowHeight;
                    for(int unitIndex = 0; unitIndex < unitStats.length; unitIndex++)
                    {
                        // Locked weapons show frame 30 in place of their icon.
                        if(unitStats[unitIndex][1] != unitState[unitIndex][0])
                        {
                            TextRenderer.drawSprite(g, GameScreen.spriteSheet, 30, false, this.maxItemWidth - (GameScreen.spriteSheet.frames[30].width >> 1), rowY);
                        }
                        else
                        {
                            int icon = unitStats[unitIndex][3];
                            TextRenderer.drawSprite(g, this.weaponSheet, icon, false, this.maxItemWidth - (this.weaponSheet.frames[icon].width >> 1), rowY);
                        }
                        drawSlots(g, labelX, rowY);
                        TextRenderer.drawSprite(g, this.weaponSheet, 3, false, labelX + 1, rowY + 4);
                        // The stats shown are damage and reload seconds at the weapon's current
                        // level.
                        String unitHp = unitStats[unitIndex][5 + (unitState[unitIndex][1] * 5)] + "";
                        TextRenderer.drawString(g, labelX + 1 + this.weaponSheet.frames[3].width + 2, rowY + 4 + ((this.weaponSheet.frames[3].height - TextRenderer.getLineHeight(0)) >> 1), unitHp, 0);
                        TextRenderer.drawSprite(g, this.weaponSheet, 4, false, labelX + 1, rowY + this.weaponSheet.frames[3].height + 4);
                        String unitSpeed = (unitStats[unitIndex][8 + (unitState[unitIndex][1] * 5)] / 1000) + "";
                        TextRenderer.drawString(g, labelX + 1 + this.weaponSheet.frames[4].width + 2,
                                rowY + this.weaponSheet.frames[3].height + 4 + ((this.weaponSheet.frames[4].height - TextRenderer.getLineHeight(0)) >> 1), unitSpeed, 0);
                        int kindIcon;
                        if(unitStats[unitIndex][0] == 0)
                        {
                            kindIcon = 5;
                        }
                        else
                        {
                            kindIcon = unitStats[unitIndex][6] == 1 ? 1 : 2;
                        }
                        TextRenderer.drawSprite(g, this.weaponSheet, kindIcon, false,
                                labelX + GameScreen.spriteSheet.frames[52].width + ((GameScreen.spriteSheet.frames[51].width - this.weaponSheet.frames[kindIcon].width) >> 1),
                                rowY + GameScreen.spriteSheet.frames[51].height - 2);
                        if(unitIndex == cursor)
                        {
                            TextRenderer.drawSprite(g, this.weaponSheet, 0, false,
                                    labelX + GameScreen.spriteSheet.frames[52].width + ((GameScreen.spriteSheet.frames[51].width - this.weaponSheet.frames[0].width) >> 1),
                                    rowY + ((GameScreen.spriteSheet.frames[51].height - this.weaponSheet.frames[0].height) >> 1));
                        }
                        if((unitIndex == selectedLeft) || (unitIndex == selectedRight))
                        {
                            TextRenderer.drawSprite(g, GameScreen.spriteSheet, 27, false,
                                    labelX + GameScreen.spriteSheet.frames[52].width + ((GameScreen.spriteSheet.frames[51].width - GameScreen.spriteSheet.frames[27].width) >> 1),
                                    rowY + ((GameScreen.spriteSheet.frames[51].height - GameScreen.spriteSheet.frames[27].height) >> 1));
                        }
                        rowY += maxItemHeight + rowHeight;
                    }
                }
                break;
            case 2:
                if(phase > 3)
                {
                    GameScreen.paintTiles(g, slide[1], panelHeight);
                    hud.drawLabel(g, screen.width >> 1, slide[1] + 2, gold, false);
                    // If no weapon slot was given, draw fills it with the first locked weapon from
                    // row 1, and the trap slot with the first trap below its target. These choices
                    // then feed handleKeyMode.
                    if(selectedLeft == -1)
                    {
                        for(int a = 1; a < unitStats.length; a++)
                        {
                            if(unitStats[a][1] != unitState[a][0])
                            {
                                selectedLeft = (byte)a;
                                break;
                            }
                        }
                    }
                    if(selectedLeft != -1)
                    {
                        int icon = unitStats[selectedLeft][3];
                        int iconY = slide[1] + (screen.height / 3) - (this.weaponSheet.frames[icon].height >> 1);
                        // The tray shows stored progress plus this visit's gold as a share of the
                        // target.
                        drawSprites(g, this.weaponSheet, icon, iconY, slot0Adjust, MathUtil.ratio(unitState[selectedLeft][0] + slot0Adjust, unitStats[selectedLeft][1]), cursor == 0);
                    }
                    if(selectedRight == -1)
                    {
                        for(int a = 0; a < 7; a++)
                        {
                            if(unitTable[a][5] != trapCounts[a])
                            {
                                selectedRight = (byte)a;
                                break;
                            }
                        }
                    }
                    if(selectedRight != -1)
                    {
                        int icon = unitTable[selectedRight][4];
                        int iconY = slide[1] + ((2 * screen.height) / 3) - (trapSheet.frames[icon].height >> 1);
                        drawSprites(g, trapSheet, icon, iconY, slot1Adjust, MathUtil.ratio(trapCounts[selectedRight] + slot1Adjust, unitTable[selectedRight][5]), cursor == 1);
                    }
                }
                break;
            case 3:
                if(phase > 3)
                {
                    GameScreen.paintTiles(g, slide[1], panelHeight);
                    SliderWidget.paintWithLabel(g, GameScreen.spriteSheet, slide[1] + 0, screen.width, Resources.getString(206), now - phaseStart);
                    int icon;
                    SpriteSheet sheet;
                    // Shows the weapon if one was unlocked, otherwise the trap.
                    if(selectedLeft != -1)
                    {
                        icon = unitStats[selectedLeft][3];
                        sheet = this.weaponSheet;
                    }
                    else
                    {
                        icon = unitTable[selectedRight][4];
                        sheet = trapSheet;
                    }
                    int iconY = slide[1] + (screen.height >> 2) - (sheet.frames[icon].height >> 1);
                    drawSprites(g, sheet, icon, iconY, -1, -1, false);
                    int textTop;
                    // The text area starts below the stats box for a weapon, or below the icon for
                    // a trap.
                    if(selectedLeft != -1)
                    {
                        textTop = iconY + (GameScreen.spriteSheet.frames[51].height + GameScreen.spriteSheet.frames[59].height);
                    }
                    else
                    {
                        textTop = iconY + (sheet.frames[icon].height + 4);
                    }
                    int textH = (slide[1] + screen.height) - textTop;
                    if(selectedLeft != -1)
                    {
                        textScroll = Dialog.drawMenuFrame(g, screen.width, textH, GameScreen.spriteSheet, 0, textTop, textScroll, Resources.getString(221 + selectedLeft), Resources.getString(229 + selectedLeft), true);
                        break;
                    }
                    textScroll = Dialog.drawMenuFrame(g, screen.width, textH, GameScreen.spriteSheet, 0, textTop, textScroll, Resources.getString(236 + selectedRight), Resources.getString(243 + selectedRight), true);
                }
                break;
            case 4:
                if(phase > 3)
                {
                    Camera.render(g, 0, 0, now);
                    for(BattleUnit unit = BattleUnit.first; unit != null; unit = unit.next)
                    {
                        switch(unit.kind)
                        {
                            case 2:
                                unit.draw(g, unit.x - Camera.cameraX, unit.y - Camera.cameraY, now);
                                break;
                            default:
                                break;
                        }
                    }
                    // Weapon 5 shows the hero from its own animation file; its end marks the
                    // firing stage finished.
                    if(hero != null)
                    {
                        if(activeUnit != 5)
                        {
                            hero.draw(g, hero.x - Camera.cameraX, hero.y - Camera.cameraY, now);
                        }
                        else if(Animation.drawAnim(g, BattleUnit.animIds[hero.kind][hero.stage] + "", "geroi_min.anm3", false, hero.x - Camera.cameraX, hero.y - Camera.cameraY, now, hero.stageStart, false, false))
                        {
                            hero.animDone = true;
                        }
                    }
                    if((phase >= 4) && (phase < 7))
                    {
                        drawOverlay(g);
                    }
                    // While positioning, the trap preview is drawn one cell above the cursor
                    // point, and only while placing is allowed.
                    if(phase == 7)
                    {
                        int cx = cursorUnit.x - Camera.cameraX;
                        y = (cursorUnit.y - Camera.cameraY) - cellSize;
                        if(tutorialShown)
                        {
                            placedUnit.draw(g, cx, y, now);
                        }
                    }
                    if((phase == 7) || (phase == 8))
                    {
                        int cx = cursorUnit.x - Camera.cameraX;
                        y = (cursorUnit.y - Camera.cameraY) - cellSize;
                        cursorUnit.draw(g, cx, y, now);
                    }
                    if((phase != 7) && (phase != 8))
                    {
                        break;
                    }
                    // The top label bar slides in over 500 ms. When the cursor is near the top,
                    // the bar is moved up, partly off screen.
                    int barY = Resources.interpolate(now, phaseStart, -GameScreen.spriteSheet.frames[40].height, 0, 500);
                    if(y < (GameScreen.spriteSheet.frames[40].height << 1))
                    {
                        barY = y - (GameScreen.spriteSheet.frames[40].height << 1);
                    }
                    for(int x = 0; x <= screen.width; x += GameScreen.spriteSheet.frames[91].width)
                    {
                        TextRenderer.drawSprite(g, GameScreen.spriteSheet, 40, false, x, barY);
                    }
                    if(phase == 7)
                    {
                        SliderWidget.paintWithLabel(g, GameScreen.spriteSheet, barY, screen.width, Resources.getString(207), now - phaseStart);
                        g.setColor(0x00FF00);
                    }
                    else if(!attacking)
                    {
                        SliderWidget.paintWithLabel(g, GameScreen.spriteSheet, barY, screen.width, Resources.getString(208), now - phaseStart);
                        g.setColor(0xFF0000);
                    }
                    else
                    {
                        SliderWidget.paintWithLabel(g, GameScreen.spriteSheet, barY, screen.width, Resources.getString(209), now - phaseStart);
                        g.setColor(0x00FF00);
                    }
                    int frameY = barY + GameScreen.spriteSheet.frames[40].height;
                    // The playfield outline blinks every 250 ms below the bar.
                    if(blink(now - phaseStart, 250))
                    {
                        g.drawRect(0, frameY, screen.width - 1, viewHeight - frameY - 1);
                    }
                }
                break;
            case 5:
                if(phase >= 3)
                {
                    Camera.render(g, 0, 0, now);
                    // Firing effects at the cursor are drawn only within a quarter screen of the
                    // view; the same margin culls every unit below.
                    if((hero != null)
                            && ((cursorUnit.x - Camera.cameraX) > -(screen.width >> 2))
                            && ((cursorUnit.x - Camera.cameraX) < (screen.width + (screen.width >> 2)))
                            && ((cursorUnit.y - Camera.cameraY) > -(screen.height >> 2))
                            && ((cursorUnit.y - Camera.cameraY) < (screen.height + (screen.height >> 2))))
                    {
                        textNo = hero.stage - (activeUnit * 3);
                        // Picks the hit effect animation per weapon; weapon 5 uses its own effect
                        // file and weapon 6 none here.
                        if(textNo == 7)
                        {
                            if(activeUnit == 0)
                            {
                                textNo = 0;
                            }
                            if(activeUnit == 1)
                            {
                                textNo = 1;
                            }
                            if(activeUnit == 2)
                            {
                                textNo = 3;
                            }
                            if(activeUnit == 3)
                            {
                                textNo = 2;
                            }
                            if(activeUnit == 4)
                            {
                                textNo = 4;
                            }
                            if(activeUnit != 5)
                            {
                                if(activeUnit != 6)
                                {
                                    Animation.drawAnim(g, BattleUnit.animIds[hero.kind][textNo] + "", BattleUnit.animFiles[hero.kind], false, cursorUnit.x - Camera.cameraX, cursorUnit.y - Camera.cameraY, now, hero.stageStart, false, false);
                                }
                            }
                            else
                            {
                                Animation.drawAnim(g, BattleUnit.animIds[hero.kind][5] + "", "vzriv.anm3", false, cursorUnit.x - Camera.cameraX, cursorUnit.y - Camera.cameraY, now, hero.stageStart, false, false);
                            }
                        }
                    }
                    // Four passes set the draw layers. Pass 0: traps at rest. Pass 1: armed mines,
                    // types 9 and 11, destroyed blocking traps and dying enemies. Pass 2: other
                    // blocking traps, living enemies and explosion effects. Pass 3: shots.
                    for(int pass = 0; pass < 4; pass++)
                    {
                        for(BattleUnit unit = BattleUnit.first; unit != null; unit = unit.next)
                        {
                            switch(unit.kind)
                            {
                                case 2:
                                    if((unit.type != 0) && (unit.type != 2) && (unit.type != 4) && (unit.type != 7) && (unit.type != 8)
                                            && (unit.type != 9) && (unit.type != 11) && (unit.type != 10) && (unit.type != 12)
                                            && (unit.type != 13) && (unit.type != 14) && (unit.type != 15) && (unit.type != 16)
                                            && (unit.type != 17))
                                    {
                                        if(((unit.x - Camera.cameraX) > -(screen.width >> 2))
                                                && ((unit.x - Camera.cameraX) < (screen.width + (screen.width >> 2)))
                                                && ((unit.y - Camera.cameraY) > -(screen.height >> 2))
                                                && ((unit.y - Camera.cameraY) < (screen.height + (screen.height >> 2))))
                                        {
                                            // Armed mines (offset 1) are drawn in pass 1 only.
                                            if((unit.stage - (unit.type * 11)) == 1)
                                            {
                                                if(pass == 1)
                                                {
                                                    unit.draw(g, unit.x - Camera.cameraX, unit.y - Camera.cameraY, now);
                                                }
                                                break;
                                            }
                                            if(pass == 0)
                                            {
                                                unit.draw(g, unit.x - Camera.cameraX, unit.y - Camera.cameraY, now);
                                            }
                                            // Explosion effects are drawn in pass 2, type 6 with
                                            // its own animation file.
                                            if(pass == 2)
                                            {
                                                if(unit.type != 6)
                                                {
                                                    Animation.drawAnim(g, BattleUnit.animIds[unit.kind][unit.frame] + "", unit.animFile(), false, unit.x - Camera.cameraX, unit.y - Camera.cameraY, now, unit.stageStart, false, false);
                                                    break;
                                                }
                                                Animation.drawAnim(g, BattleUnit.animIds[unit.kind][unit.frame] + "", "fire.anm3", unit.flipped, unit.x - Camera.cameraX, unit.y - Camera.cameraY, now, unit.stageStart, false, false);
                                            }
                                        }
                                        break;
                                    }
                                    // Skips the unit unless it is type 9, type 11 or destroyed in
                                    // pass 1, or any other blocking trap in pass 2.
                                    if(((unit.type != 9) && (unit.type != 11) && ((unit.stage - (unit.type * 11)) != 10) || (pass != 1))
                                            && ((unit.type == 9) || (unit.type == 11) || ((unit.stage - (unit.type * 11)) == 10) || (pass != 2)))
                                    {
                                        break;
                                    }
                                    drawUnit(g, unit);
                                    // A blocking trap hit this frame gets the weapon effect on top
                                    // while the hero is firing. Otherwise its attacking flag is
                                    // cleared here, so the effect lasts a single frame.
                                    if(unit.attacking && ((hero.stage - (activeUnit * 3)) == 7) && (pass == 2) && (activeUnit != 6)
                                            && ((cursorUnit.x - Camera.cameraX) > -(screen.width >> 2))
                                            && ((cursorUnit.x - Camera.cameraX) < (screen.width + (screen.width >> 2)))
                                            && ((cursorUnit.y - Camera.cameraY) > -(screen.height >> 2))
                                            && ((cursorUnit.y - Camera.cameraY) < (screen.height + (screen.height >> 2))))
                                    {
                                        Animation.drawAnim(g, BattleUnit.animIds[hero.kind][textNo] + "", BattleUnit.animFiles[hero.kind], false, cursorUnit.x - Camera.cameraX, cursorUnit.y - Camera.cameraY, now, hero.stageStart, false, false);
                                        break;
                                    }
                                    unit.attacking = false;
                                    break;
                                case 3:
                                    // Dying enemies go into pass 1 beneath the living ones drawn
                                    // in pass 2.
                                    if((((unit.stage - (unit.type * 15)) >= 11) && (pass == 1))
                                            || (((unit.stage - (unit.type * 15)) < 11) && (pass == 2)))
                                    {
                                        if(((unit.x - Camera.cameraX) > -(screen.width >> 2))
                                                && ((unit.x - Camera.cameraX) < (screen.width + (screen.width >> 2)))
                                                && ((unit.y - Camera.cameraY) > -(screen.height >> 2))
                                                && ((unit.y - Camera.cameraY) < (screen.height + (screen.height >> 2)))
                                                && showBars && (unit.hp > 0))
                                        {
                                            // The health bar sits above the enemy's L_HEAT point,
                                            // one cell lower for types other than 3, and fills by
                                            // remaining hit points.
                                            int barX = unit.x - (GameScreen.spriteSheet.frames[29].width >> 1) - Camera.cameraX;
                                            int barY = unit.y + unit.offsets[1] - (cellSize << 1) - GameScreen.spriteSheet.frames[29].height - Camera.cameraY;
                                            if(unit.type != 3)
                                            {
                                                barY += cellSize;
                                            }
                                            TextRenderer.drawSprite(g, GameScreen.spriteSheet, 29, false, barX, barY);
                                            int r = MathUtil.ratio(unit.hp, unit.maxHp);
                                            int p = MathUtil.percentOf(GameScreen.spriteSheet.frames[29].width, r);
                                            TextRenderer.drawSpriteFrame(g, GameScreen.spriteSheet, 65, false, barX, barY, barX, 0, p, screen.height);
                                        }
                                        drawUnitFx(g, unit);
                                    }
                                    break;
                                case 4:
                                    if((pass == 3)
                                            && ((unit.x - Camera.cameraX) > -(screen.width >> 2))
                                            && ((unit.x - Camera.cameraX) < (screen.width + (screen.width >> 2)))
                                            && ((unit.y - Camera.cameraY) > -(screen.height >> 2))
                                            && ((unit.y - Camera.cameraY) < (screen.height + (screen.height >> 2))))
                                    {
                                        unit.draw(g, unit.x - Camera.cameraX, unit.y - Camera.cameraY, now);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    int cx = cursorUnit.x - Camera.cameraX;
                    int cy = cursorUnit.y - Camera.cameraY;
                    if((cx > -(screen.width >> 2)) && (cx < (screen.width + (screen.width >> 2))) && (cy > -(screen.height >> 2))
                            && (cy < (screen.height + (screen.height >> 2))))
                    {
                        // During firing the cursor plays frame 12 of its animations, timed from
                        // the hero's stage start.
                        if((hero.stage - (activeUnit * 3)) != 7)
                        {
                            cursorUnit.draw(g, cx, cy, now);
                        }
                        else
                        {
                            Animation.drawAnim(g, BattleUnit.animIds[cursorUnit.kind][12] + "", cursorUnit.animFile(), false, cx, cy, now, hero.stageStart, false, false);
                        }
                    }
                }
                // The hero is drawn last, above every unit.
                if(activeUnit != 5)
                {
                    hero.draw(g, hero.x - Camera.cameraX, hero.y - Camera.cameraY, now);
                }
                else if(Animation.drawAnim(g, BattleUnit.animIds[hero.kind][hero.stage] + "", "geroi_min.anm3", false, hero.x - Camera.cameraX, hero.y - Camera.cameraY, now, hero.stageStart, false, false))
                {
                    hero.animDone = true;
                }
                g.setColor(0x030303);
                break;
            case 6:
            case 7:
            case 8:
                if(phase >= 3)
                {
                    g.setColor(0x030303);
                    g.fillRect(screen.x, screen.y, screen.width, screen.height);
                    String file = Animation.basePath();
                    Animation anm = Animation.find(file, movieId + "");
                    // The movie sits in an 80-pixel band, centred and lifted by the subtitle
                    // sprite height.
                    int textH = GameScreen.spriteSheet.frames[96].height;
                    Animation.drawAnim(g, movieId + "", file, false, screen.width >> 1, (screen.height >> 1) - textH, now, -1L, false, true);
                    int curtain;
                    // Curtain bars close from the middle to the band edges in 400 ms, stay while
                    // the movie plays, and open again after it ends or is skipped.
                    if(((now - phaseStart) < 500) && (phase != 6))
                    {
                        curtain = Resources.interpolate(now - phaseStart, 0L, (screen.height >> 1) - textH, ((screen.height - 80) >> 1) - textH, 400);
                    }
                    else if(((anm.startTime >= 0) && ((now - anm.startTime) >= anm.duration())) || (phase == 6))
                    {
                        if(phase != 6)
                        {
                            curtain = Resources.interpolate(now - anm.startTime - anm.duration(), 0L, ((screen.height - 80) >> 1) - textH, (screen.height >> 1) - textH, 400);
                        }
                        else
                        {
                            curtain = Resources.interpolate(now - phaseStart, 0L, ((screen.height - 80) >> 1) - textH, (screen.height >> 1) - textH, 400);
                        }
                    }
                    else
                    {
                        curtain = ((screen.height - 80) >> 1) - textH;
                    }
                    g.fillRect(0, 0, screen.width, curtain);
                    g.fillRect(0, screen.height - curtain - (textH << 1), screen.width, screen.height >> 1);
                    // Edge sprites are drawn on the bars whenever they are not fully open.
                    if(curtain != ((screen.height >> 1) - textH))
                    {
                        for(int b = 0; b < screen.width; b += GameScreen.spriteSheet.frames[47].width)
                        {
                            TextRenderer.drawSprite(g, GameScreen.spriteSheet, 47, false, b, curtain - GameScreen.spriteSheet.frames[47].height);
                            TextRenderer.drawSprite(g, GameScreen.spriteSheet, 46, false, b, screen.height - curtain - (textH << 1));
                        }
                    }
                }
                break;
            default:
                break;
        }
        if(phase >= 3)
        {
            drawOverlayFx(g);
        }
    }

    /**
     * Draws the two corner button icons. With a popup open, the left icon appears only for a given
     * popup state. Menus show the left icon alone; placement and battle show both, except during
     * transitions and outside the battle clock plus 3000 ms. Movies show the right icon.
     */
    public final void drawButtons(Graphics g)
    {
        for(int b = 0; b < 2; b++)
        {
            int icon = -1;
            if((GameScreen.mPopupWindow != null) && (GameScreen.mPopupWindow.kind != 9))
            {
                if((b == 0) && (GameScreen.mPopupWindow.state == 2))
                {
                    icon = 13;
                }
            }
            else
            {
                switch(state)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if((GameScreen.mPopupWindow == null) && (phase != 6) && (phase != 10)
                                && ((state != 5) || (((now - phaseStart) >= 500) && ((now - phaseStart) < (levelDuration[levelIndex] + 3000)))))
                        {
                            icon = b == 0 ? 13 : 12;
                            if((b == 1) && ((state == 1) || (state == 2) || (state == 3)))
                            {
                                icon = -1;
                            }
                        }
                        break;
                    case 6:
                    case 7:
                    case 8:
                        if((GameScreen.mPopupWindow != null) && (b == 0) && (GameScreen.mPopupWindow.state == 2))
                        {
                            icon = 94;
                            break;
                        }
                        if(b == 1)
                        {
                            icon = 96;
                        }
                        break;
                    default:
                        break;
                }
            }
            if(icon != -1)
            {
                int x;
                if(b == 0)
                {
                    x = 3;
                }
                else
                {
                    x = screen.width - 3 - GameScreen.spriteSheet.frames[icon].width;
                }
                TextRenderer.drawSprite(g, GameScreen.spriteSheet, icon, false, x, screen.height - GameScreen.spriteSheet.frames[icon].height - 1);
            }
        }
    }

    /**
     * Draws a trap in the battle: blocking traps in hit animations play them first, and the trap
     * is drawn unless destroyed (offset 10 or more). Units outside the quarter-screen margin are
     * skipped.
     */
    private void drawUnit(Graphics g, BattleUnit s)
    {
        int a = s.stage - (s.type * 11);
        switch(s.type)
        {
            case 0:
            case 2:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                if((a >= 6) && (a < 10)
                        && ((s.x - Camera.cameraX) > -(screen.width >> 2))
                        && ((s.x - Camera.cameraX) < (screen.width + (screen.width >> 2)))
                        && ((s.y - Camera.cameraY) > -(screen.height >> 2))
                        && ((s.y - Camera.cameraY) < (screen.height + (screen.height >> 2))))
                {
                    Animation.drawAnim(g, BattleUnit.animIds[s.kind][s.frame] + "", s.animFile(), false, s.x - Camera.cameraX, s.y - Camera.cameraY, now, s.stageStart, true, false);
                }
                break;
            default:
                break;
        }
        if((a < 10)
                && ((s.x - Camera.cameraX) > -(screen.width >> 2))
                && ((s.x - Camera.cameraX) < (screen.width + (screen.width >> 2)))
                && ((s.y - Camera.cameraY) > -(screen.height >> 2))
                && ((s.y - Camera.cameraY) < (screen.height + (screen.height >> 2))))
        {
            s.draw(g, s.x - Camera.cameraX, s.y - Camera.cameraY, now);
        }
    }

    /**
     * Draws an enemy with its effects: stage offset 14 plays only the effect file and marks the
     * animation done when it ends, offsets 9 and 10 draw the unit with a fire overlay, and types 0
     * to 2 get blood effects for offsets 2 to 8.
     */
    private void drawUnitFx(Graphics g, BattleUnit s)
    {
        int a = s.stage - (s.type * 15);
        if(a == 14)
        {
            if(Animation.drawAnim(g, BattleUnit.animIds[s.kind][s.stage] + "", "fire.anm3", false, s.x - Camera.cameraX, s.y - Camera.cameraY, now, s.stageStart, false, false))
            {
                s.animDone = true;
            }
            return;
        }
        if((a == 9) || (a == 10))
        {
            s.draw(g, s.x - Camera.cameraX, s.y - Camera.cameraY, now);
            Animation.drawAnim(g, BattleUnit.animIds[s.kind][s.stage] + "", "fire.anm3", false, s.x - Camera.cameraX, s.y - Camera.cameraY, now, s.stageStart, false, false);
            return;
        }
        if(((s.x - Camera.cameraX) > -(screen.width >> 2)) && ((s.x - Camera.cameraX) < (screen.width + (screen.width >> 2)))
                && ((s.y - Camera.cameraY) > -(screen.height >> 2)) && ((s.y - Camera.cameraY) < (screen.height + (screen.height >> 2))))
        {
            s.draw(g, s.x - Camera.cameraX, s.y - Camera.cameraY, now);
            if((s.type == 0) || (s.type == 1) || (s.type == 2))
            {
                if(a == 2)
                {
                    // Offset 2 plays the blood effect at the hit point that isPathClear recorded.
                    Animation.drawAnim(g, s.bloodType + "", "blood.anm3", s.flipped, s.bloodX - Camera.cameraX, s.bloodY - Camera.cameraY, now, s.stageStart, false, false);
                }
                if((a == 3) || (a == 4) || (a == 5) || (a == 6) || (a == 7) || (a == 8))
                {
                    Animation.drawAnim(g, BattleUnit.animIds[s.kind][s.stage] + "", "blood.anm3", false, s.x - Camera.cameraX, s.y - Camera.cameraY, now, s.stageStart, false, false);
                }
            }
        }
    }

    /**
     * Draws the bottom HUD for placement and battle, then the curtain at the start and end of
     * these states.
     */
    private void drawOverlayFx(Graphics g)
    {
        switch(state)
        {
            case 4:
                for(int x = 0; x <= screen.width; x += GameScreen.spriteSheet.frames[91].width)
                {
                    TextRenderer.drawSprite(g, GameScreen.spriteSheet, 91, false, x, viewHeight);
                }
                for(int x = 0; x <= screen.width; x += GameScreen.spriteSheet.frames[1].width)
                {
                    TextRenderer.drawSprite(g, GameScreen.spriteSheet, 1, false, x, viewHeight);
                }
                // Measures the gold label once by drawing it below the screen, then centres it in
                // the bottom bar.
                if(footerHeight == 0)
                {
                    footerHeight = hud.drawLabel(g, screen.width >> 1, screen.height + 100, gold, false)[1];
                }
                hud.drawLabel(g, screen.width >> 1, viewHeight + GameScreen.spriteSheet.frames[1].height + ((titleHeight - footerHeight) >> 1), gold, false);
                break;
            case 5:
            {
                // Time left on the battle clock; frameTime is when the battle started, and the
                // value stops at zero.
                int remaining = (levelDuration[levelIndex] - now) + frameTime;
                if(remaining < 0)
                {
                    remaining = 0;
                }
                int cursorY = cursorUnit.y - Camera.cameraY;
                int panelY;
                // Like the top bar in placement, the timer moves up when the cursor is near the
                // top.
                if(cursorY < (GameScreen.spriteSheet.frames[91].height << 1))
                {
                    panelY = cursorY - (GameScreen.spriteSheet.frames[91].height << 1);
                }
                else
                {
                    panelY = 1;
                }
                hud.drawLabel(g, screen.width >> 1, panelY, remaining, true);
                for(int x = 0; x <= screen.width; x += GameScreen.spriteSheet.frames[91].width)
                {
                    TextRenderer.drawSprite(g, GameScreen.spriteSheet, 91, false, x, viewHeight);
                }
                for(int x = 0; x <= screen.width; x += GameScreen.spriteSheet.frames[1].width)
                {
                    TextRenderer.drawSprite(g, GameScreen.spriteSheet, 1, false, x, viewHeight);
                }
                int reloadX = screen.width - 2 - GameScreen.spriteSheet.frames[13].width - 2 - GameScreen.spriteSheet.frames[89].width;
                int reloadY = (viewHeight + (GameScreen.spriteSheet.frames[91].height >> 1)) - (GameScreen.spriteSheet.frames[89].height >> 1);
                TextRenderer.drawSprite(g, GameScreen.spriteSheet, 89, false, reloadX, reloadY);
                // The reload gauge fills from the bottom as the current reload time passes, capped
                // at full.
                int reload = MathUtil.ratio(now - unitState[activeUnit][8], unitStats[activeUnit][8 + (unitState[activeUnit][1] * 5)]);
                if(reload > 100)
                {
                    reload = 100;
                }
                int fill = MathUtil.percentOf(GameScreen.spriteSheet.frames[89].height, reload);
                TextRenderer.drawSpriteFrame(g, GameScreen.spriteSheet, 90, false, reloadX, reloadY, 0, reloadY + GameScreen.spriteSheet.frames[89].height - fill, screen.width, screen.height);
                int icon = unitStats[activeUnit][3];
                int iconX = reloadX - (2 + weaponSheet.frames[icon].width);
                int iconY = viewHeight + GameScreen.spriteSheet.frames[1].height + 2;
                TextRenderer.drawSprite(g, weaponSheet, icon, false, iconX, iconY);
                // The level bar starts left of the weapon icon, but never left of the screen
                // middle plus 2.
                int iconRight = iconX;
                if(iconX > ((screen.width >> 1) + 2))
                {
                    iconX = (screen.width >> 1) + 2;
                }
                int levelY = screen.height - 2 - GameScreen.spriteSheet.frames[93].height;
                TextRenderer.drawSprite(g, GameScreen.spriteSheet, 92, false, iconX, levelY);
                int progress;
                // At level 3 the bar stays full; otherwise it shows hits toward the next level.
                if(unitState[activeUnit][1] == 3)
                {
                    progress = 100;
                }
                else
                {
                    progress = MathUtil.ratio(unitState[activeUnit][2], unitStats[activeUnit][4 + (5 * unitState[activeUnit][1])]);
                }
                if(progress > 100)
                {
                    progress = 100;
                }
                int progressW = MathUtil.percentOf(GameScreen.spriteSheet.frames[93].width, progress);
                TextRenderer.drawSpriteFrame(g, GameScreen.spriteSheet, 93, false, iconX, levelY, iconX, 0, progressW, screen.height);
                // One stacked star per weapon level, centred over the icon.
                if(unitState[activeUnit][1] > 0)
                {
                    int starX = iconX + ((iconRight - iconX - GameScreen.spriteSheet.frames[20].width) >> 1);
                    int starY = levelY - GameScreen.spriteSheet.frames[20].height;
                    for(int k = 0; k < unitState[activeUnit][1]; k++)
                    {
                        TextRenderer.drawSprite(g, GameScreen.spriteSheet, 20, false, starX, starY);
                        starY -= GameScreen.spriteSheet.frames[20].height - 2;
                    }
                }
                g.setClip(0, 0, screen.width, screen.height);
                // Draws the mini-map panel and gets its content rectangle. The view frame, enemies
                // in phases 0 to 5 (red) and the cursor (green) are scaled into it as shares of
                // the world size, then the panel frame is drawn on top.
                int[] map = hud.drawPanel(g, GameScreen.spriteSheet.frames[13].width + 2, screen.height - 1, (screen.width >> 1) - (GameScreen.spriteSheet.frames[13].width + 2),
                        (4 * GameScreen.spriteSheet.frames[91].height) >> 1, false, true);
                g.setColor(0x0000FF);
                int viewX = map[0] + MathUtil.percentOf(map[2], MathUtil.ratio(Camera.cameraX, Camera.worldWidth));
                int viewY = map[1] + MathUtil.percentOf(map[3], MathUtil.ratio(Camera.cameraY, Camera.worldHeight));
                int viewW = MathUtil.percentOf(map[2], MathUtil.ratio(screen.width, Camera.worldWidth));
                g.drawRect(viewX, viewY, viewW, MathUtil.percentOf(map[3], MathUtil.ratio(screen.height, Camera.worldHeight)));
                g.setColor(0xFF0000);
                for(BattleUnit s = BattleUnit.first; s != null; s = s.next)
                {
                    int r = s.stage - (s.type * 15);
                    if((s.kind == 3) && (r < 6))
                    {
                        int x = map[0] + MathUtil.percentOf(map[2], MathUtil.ratio(s.x, Camera.worldWidth));
                        g.drawRect(x, map[1] + MathUtil.percentOf(map[3], MathUtil.ratio(s.y, Camera.worldHeight)), 1, 2);
                    }
                }
                g.setColor(0x00FF00);
                int markX = map[0] + MathUtil.percentOf(map[2], MathUtil.ratio(cursorUnit.x, Camera.worldWidth));
                g.drawRect(markX, map[1] + MathUtil.percentOf(map[3], MathUtil.ratio(cursorUnit.y, Camera.worldHeight)), 2, 2);
                hud.drawPanel(g, GameScreen.spriteSheet.frames[13].width + 2, screen.height - 1, (screen.width >> 1) - (GameScreen.spriteSheet.frames[13].width + 2),
                        (4 * GameScreen.spriteSheet.frames[91].height) >> 1, true, false);
                break;
            }
            default:
                break;
        }
        if((state == 4) || (state == 5))
        {
            boolean a = false;
            // Curtains play in battle for the first 500 ms and from 3000 ms after the clock ends,
            // and in placement at its start and on phase 10.
            if((state == 5) && (((now - phaseStart) < 500) || ((now - phaseStart) >= (levelDuration[levelIndex] + 3000))))
            {
                a = true;
            }
            if((state == 4) && ((attacking && (phase != 7) && ((now - phaseStart) < 500)) || (phase == 10)))
            {
                a = true;
            }
            if(a)
            {
                int y = 0;
                boolean animEnd = true;
                // Opening curtains go from half the screen to 0 and closing ones from 0 to half,
                // each in 400 ms; the one after the battle starts 3000 ms after the clock ends.
                if((now - phaseStart) < 500)
                {
                    if(phase != 10)
                    {
                        y = Resources.interpolate(now - phaseStart, 0L, screen.height >> 1, 0, 400);
                    }
                    else
                    {
                        y = Resources.interpolate(now - phaseStart, 0L, 0, screen.height >> 1, 400);
                    }
                    if((now - phaseStart) >= 400)
                    {
                        animEnd = false;
                    }
                }
                if((now - phaseStart) >= (levelDuration[levelIndex] + 3000))
                {
                    y = Resources.interpolate(now - phaseStart - levelDuration[levelIndex] - 3000, 0L, 0, screen.height >> 1, 400);
                    if((now - phaseStart - levelDuration[levelIndex] - 3000) >= 400)
                    {
                        animEnd = false;
                    }
                }
                g.setColor(0x030303);
                g.fillRect(0, -GameScreen.spriteSheet.frames[47].height, screen.width, y);
                g.fillRect(0, screen.height - y, screen.width, y);
                // While moving, the bars carry their edge sprites. Once finished, a closed curtain
                // becomes a full black fill and an open one draws nothing.
                if(animEnd)
                {
                    for(int x = 0; x < screen.width; x += GameScreen.spriteSheet.frames[47].width)
                    {
                        TextRenderer.drawSprite(g, GameScreen.spriteSheet, 47, false, x, y - GameScreen.spriteSheet.frames[47].height);
                        TextRenderer.drawSprite(g, GameScreen.spriteSheet, 46, false, x, screen.height - y);
                    }
                    return;
                }
                if((y < screen.height) && (y != 0))
                {
                    g.setColor(0x030303);
                    g.fillRect(0, 0, screen.width, screen.height);
                }
            }
        }
    }

    /**
     * Loads the current state's assets spread over loading steps and picks the first state on a
     * fresh level. Work happens only at the steps named below, and nothing is done once loading
     * has finished.
     */
    public final void enter(GameScreen hud, int step)
    {
        if(introDone)
        {
            return;
        }
        if(this.hud == null)
        {
            this.hud = hud;
        }
        if(screen == null)
        {
            screen = GameScreen.getScreenRect();
        }
        // The level is read again on every loading step, so a change of chapter takes effect on
        // the next load.
        levelIndex = GameScreen.getChapter();
        if(state == 0)
        {
            TextRenderer.loadFont("weapon.obj");
            // Goes to the upgrade screen when there is gold and either table is missing or the
            // last weapon or last trap is still incomplete; otherwise to weapon selection.
            if((gold != 0) && ((unitState == null) || (trapCounts == null)
                    || (unitStats[unitStats.length - 1][1] != unitState[unitStats.length - 1][0]) || (unitTable[6][5] != trapCounts[6])))
            {
                state = 2;
            }
            else
            {
                state = 1;
            }
            // Hint counters and kill counters are created once per screen object, not per level.
            if(helpCharges == null)
            {
                helpCharges = new byte[5];
                for(int a = 0; a < helpCharges.length; a++)
                {
                    helpCharges[a] = 2;
                }
            }
            if(killCounts == null)
            {
                killCounts = new int[4];
            }
        }
        switch(state)
        {
            case 1:
            case 2:
                // Menu sheets: weapon icons at step 30, trap icons at 40, images acquired at 50
                // and 60, if not already held.
                if((step == 30) && (weaponSheet == null))
                {
                    weaponSheet = TextRenderer.getSprite("weapon.obj", "weapon.png");
                }
                if((step == 40) && (trapSheet == null))
                {
                    trapSheet = TextRenderer.getSprite("weapon.obj", "lovushki.png");
                }
                if((step == 50) && (weaponSheet.image == null))
                {
                    TextRenderer.acquire(weaponSheet);
                }
                if((step == 60) && (trapSheet.image == null))
                {
                    TextRenderer.acquire(trapSheet);
                }
                if((step == 90) && (phase != 1))
                {
                    setPhase(2);
                    introDone = true;
                    return;
                }
                break;
            case 3:
                return;
            case 4:
                // Step 30 loads the level map and places the camera at the top-left of the
                // playfield.
                if(step == 30)
                {
                    try
                    {
                        Camera.load(levelNames[levelIndex] + ".dmp2");
                        Camera.start(now);
                        Camera.setBounds(screen.width, viewHeight);
                        Camera.setPosition(0, 0);
                    }
                    catch(Exception e)
                    {
                    }
                }
                // Step 40 fixes the cell size before level data is parsed, because parseKeys snaps
                // positions to it.
                if(step == 40)
                {
                    cellSize = 6;
                    Resources.loadTables("1.geo");
                    parseKeys(Resources.getTable(levelFiles[levelIndex]));
                    Resources.clearTables();
                }
                // Step 60 initialises the hero and cursor and places the camera with snap set, so
                // it starts still.
                if(step == 60)
                {
                    if(hero != null)
                    {
                        if(!hero.initialized)
                        {
                            hero.init();
                        }
                        scrollView(hero.x, hero.y, (byte)3, now, true);
                        Camera.setPosition(Camera.cameraX, Camera.cameraY);
                    }
                    if((cursorUnit != null) && !cursorUnit.initialized)
                    {
                        cursorUnit.init();
                    }
                }
                if(step == 80)
                {
                    // Weapon 5's effect animations are preloaded only when it is one of the
                    // selected weapons.
                    if((selectedLeft == 5) || (selectedRight == 5))
                    {
                        Animation.preload("vzriv.anm3");
                        Animation.preload("geroi_min.anm3");
                    }
                    unitCount = 0;
                    for(int a = 0; a < killCounts.length; a++)
                    {
                        killCounts[a] = 0;
                    }
                }
                if((step != 30) && (step != 40) && (step != 50) && (step == 60))
                {
                    return;
                }
                break;
            case 5:
                if((step == 30) && (weaponSheet == null))
                {
                    weaponSheet = TextRenderer.getSprite("weapon.obj", "weapon_interface.png");
                }
                if((step == 40) && (weaponSheet.image == null))
                {
                    TextRenderer.acquire(weaponSheet);
                }
                // Battle effects load at step 50 and kill counts reset at step 70.
                if(step == 50)
                {
                    Animation.preload("blood.anm3");
                    Animation.preload("fire.anm3");
                }
                if((step == 60) && ((selectedLeft == 5) || (selectedRight == 5)))
                {
                    Animation.preload("vzriv.anm3");
                    Animation.preload("geroi_min.anm3");
                }
                if(step == 70)
                {
                    for(int a = 0; a < killCounts.length; a++)
                    {
                        killCounts[a] = 0;
                    }
                }
                if((step != 30) && (step != 40) && (step != 50) && (step != 60) && (step == 70))
                {
                    return;
                }
                break;
            case 6:
            case 7:
            case 8:
            {
                int a;
                // Movie states use column pairs of levelMovies: 0 and 1 for the intro, 2 and 3
                // after the battle, 4 and 5 for state 8.
                if(state == 6)
                {
                    a = 0;
                }
                else if(state == 7)
                {
                    a = 2;
                }
                else
                {
                    a = 4;
                }
                if(step == 30)
                {
                    Animation.openMovie(levelMovies[levelIndex][a] + ".mov3");
                }
                if(step == 40)
                {
                    // After movie 35 the next intro movie is 36 rather than the table value.
                    if(movieId != 35)
                    {
                        movieId = levelMovies[levelIndex][a + 1];
                    }
                    else
                    {
                        movieId = 36;
                    }
                    Animation.setup(movieId + "", screen.width, 80);
                }
                if(step == 50)
                {
                    loadMovie();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads the current movie's cue times and texts and starts from its first cue.
     */
    private void loadMovie()
    {
        Animation anm = Animation.find(Animation.basePath(), movieId + "");
        textTimes = Animation.frameTimes(anm);
        textLines = Animation.frameTexts(anm);
        textIndex = 0;
    }

    /**
     * Shows at most one cue per frame: the first unshown cue whose time has passed queues a dialog
     * for each number in its text, and the rest wait for later frames.
     */
    private void playTextLines(Animation anm)
    {
        if(anm.startTime < 0)
        {
            return;
        }
        for(int a = textIndex; a < textTimes.length; a++)
        {
            if((now - anm.startTime) >= textTimes[a])
            {
                int[] keys = parseKey(textLines[a]);
                textIndex = (byte)(a + 1);
                for(int k = 0; k < keys.length; k++)
                {
                    GameScreen.queueDialog(keys[k], GameScreen.portraitOf(keys[k]), 9);
                }
                GameScreen.startQueuedDialogs();
                return;
            }
        }
    }

    /**
     * Changes state: releases the old state's assets, resets the phase, and starts loading for
     * every state except 0 and 2.
     */
    private void setState(int newState)
    {
        leave(newState);
        setPhase(0);
        state = newState;
        switch(state)
        {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                setPhase(1);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the phase and its start time. It also snaps the cursor to the grid and prepares the
     * slides for opening and closing panels.
     */
    public final void setPhase(int phase)
    {
        this.phase = phase;
        phaseStart = now;
        if(phase == 1)
        {
            loadProgress = 0;
        }
        if(cursorUnit != null)
        {
            cursorUnit.stopMove();
            cursorUnit.setPosition(snapDown(cursorUnit.x), snapUp(cursorUnit.y));
        }
        switch(state)
        {
            case 1:
            case 2:
            case 3:
                // In the menus, phase 6 slides the panel from where it is down to below the screen
                // in 500 ms.
                if(this.phase == 6)
                {
                    slide[0] = slide[1];
                    slide[2] = screen.height;
                    slide[3] = phaseStart;
                    slide[4] = 500;
                    return;
                }
                break;
            case 4:
                if(this.phase == 6)
                {
                    slide[0] = slide[1];
                    slide[2] = screen.height;
                    slide[3] = phaseStart;
                    slide[4] = 500;
                }
                // The trap menu slides in from above to sit centred in the playfield.
                if(this.phase == 4)
                {
                    slide = null;
                    slide = new int[5];
                    slide[0] = -panelHeight;
                    slide[1] = slide[0];
                    slide[3] = phaseStart;
                    slide[4] = 500;
                    slide[2] = (viewHeight - panelHeight) >> 1;
                }
                // Entering browse mode calls setActive(true) on any preview and clears it.
                if(this.phase == 8)
                {
                    if(placedUnit != null)
                    {
                        placedUnit.setActive(true);
                        placedUnit = null;
                    }
                    updateCursorState(null, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restores gold and the two weapon rows saved in start, then returns to weapon selection. It
     * assumes a weapon is selected.
     */
    public final void restoreState()
    {
        gold = savedGold;
        for(int a = 0; a < unitState[0].length; a++)
        {
            unitState[selectedLeft][a] = savedState[0][a];
            if(selectedRight != -1)
            {
                unitState[selectedRight][a] = savedState[1][a];
            }
        }
        setState(1);
    }

    /**
     * Releases what the current state loaded, depending on the state that comes next, and clears
     * introDone so the next state loads again. Passing -1 also clears the shared tables and units.
     */
    public final void leave(int stage)
    {
        if(introDone)
        {
            switch(state)
            {
                case 1:
                    if(weaponSheet != null)
                    {
                        TextRenderer.release(weaponSheet);
                    }
                    weaponSheet = null;
                    break;
                case 3:
                    textScroll = null;
                    // Trap icons stay for the next screen unless the battle comes next.
                    if(stage == 5)
                    {
                        if(trapSheet != null)
                        {
                            TextRenderer.release(trapSheet);
                        }
                        trapSheet = null;
                    }
                    break;
                case 4:
                    if(trapSheet != null)
                    {
                        TextRenderer.release(trapSheet);
                    }
                    trapSheet = null;
                    if((selectedLeft != 5) && (selectedRight != 5))
                    {
                        break;
                    }
                    Animation.release("vzriv.anm3");
                    Animation.release("geroi_min.anm3");
                    break;
                case 5:
                    if(weaponSheet != null)
                    {
                        TextRenderer.release(weaponSheet);
                    }
                    weaponSheet = null;
                    if(trapSheet != null)
                    {
                        TextRenderer.release(trapSheet);
                    }
                    trapSheet = null;
                    Animation.release("blood.anm3");
                    Animation.release("fire.anm3");
                    if((selectedLeft == 5) || (selectedRight == 5))
                    {
                        Animation.release("vzriv.anm3");
                        Animation.release("geroi_min.anm3");
                    }
                    // Leaving the battle empties the unit list and resets the camera.
                    BattleUnit.clearAll();
                    Camera.reset();
                    break;
                case 6:
                case 7:
                case 8:
                    Animation.releaseAll();
                    Animation.clearAll();
                    break;
                default:
                    break;
            }
            introDone = false;
        }
        if(stage == -1)
        {
            resetStatics();
        }
    }

    private static void resetStatics()
    {
        unitState = (int[][])null;
        trapCounts = null;
        hero = null;
        cursorUnit = null;
        placedUnit = null;
        tutorialShown = false;
    }

    /**
     * Starts the state that just finished loading and layout. Menus slide their panel in,
     * placement and battle save the selected weapon rows and set the hero and cursor, and movies
     * play their sound and wait for input.
     */
    private void start(int now)
    {
        this.frameTime = now;
        this.now = now;
        switch(state)
        {
            case 1:
            case 2:
            case 3:
                setPhase(4);
                slide = null;
                slide = new int[5];
                slide[0] = -panelHeight;
                slide[1] = slide[0];
                slide[2] = 0;
                slide[3] = phaseStart;
                slide[4] = 500;
                return;
            case 4:
            case 5:
                // The first selected weapon is in hand at the start.
                activeUnit = selectedLeft;
                savedState = (int[][])null;
                savedState = new int[2][unitState[0].length];
                for(int i = 0; i < unitState[0].length; i++)
                {
                    savedState[0][i] = unitState[selectedLeft][i];
                    if(selectedRight != -1)
                    {
                        savedState[1][i] = unitState[selectedRight][i];
                    }
                }
                if(state == 4)
                {
                    setPhase(8);
                    if(hero != null)
                    {
                        hero.setStage((activeUnit * 3) + 6, now, true);
                    }
                    // With no gold to spend, placement is skipped and the battle starts.
                    if(gold == 0)
                    {
                        setState(5);
                        return;
                    }
                    if((helpCharges[1] != 0) && hintsOn)
                    {
                        helpCharges[1]--;
                        GameScreen.showDialog(2, 0, Resources.getString(3), Resources.getString(256));
                    }
                    attacking = true;
                    return;
                }
                // The battle starts with the cursor 30 pixels up and left of the hero.
                setPhase(9);
                updateCursorState(null, false);
                cursorUnit.setPosition(hero.x - 30, hero.y - 30);
                return;
            case 6:
            case 7:
            case 8:
                if(state == 8)
                {
                    GameScreen.playSound((byte)2);
                }
                if(state == 7)
                {
                    GameScreen.playSound((byte)1);
                }
                setPhase(8);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the level from its event table. Keys have the form kind_sub with the values in an int
     * array: kind 1 is the hero (which also places the cursor), kind 2 a wall, kind 3 a preset
     * trap of type sub, kind 4 an enemy target line and kind 5 an entry window.
     */
    private void parseKeys(Hashtable events)
    {
        Enumeration e = events.keys();
        while(e.hasMoreElements())
        {
            e.nextElement();
        }
        Enumeration names = events.keys();
        while(names.hasMoreElements())
        {
            String key = (String)names.nextElement();
            int[] keys = parseKey(key);
            int[] ks = (int[])events.get(key);
            switch(keys[0])
            {
                case 1:
                    hero = new BattleUnit((byte)0);
                    hero.setPosition(snapDown(ks[1]), snapUp(ks[2]));
                    cursorUnit = new BattleUnit((byte)1);
                    cursorUnit.setPosition(hero.x - 30, hero.y - 30);
                    break;
                // A wall is stored as a rectangle in offsets: the given point minus the half sizes
                // in ks[3] and ks[4], then the full width and height.
                case 2:
                {
                    BattleUnit wall = new BattleUnit((byte)5);
                    wall.setPosition(ks[1], ks[2]);
                    wall.offsets = new int[4];
                    wall.offsets[0] = ks[1] - ks[3];
                    wall.offsets[1] = ks[2] - ks[4];
                    wall.offsets[2] = ks[3] << 1;
                    wall.offsets[3] = ks[4] << 1;
                    wall.insertAtTail();
                    break;
                }
                case 3:
                {
                    BattleUnit trap = new BattleUnit((byte)2);
                    trap.setPosition(snapDown(ks[1]), snapUp(ks[2]));
                    // Preset traps are marked placed, so unitAt will not offer them for refund.
                    trap.type = (byte)keys[1];
                    trap.hp = unitTable[trap.type][2];
                    trap.init();
                    trap.setStage(0 + (trap.type * 11), now, true);
                    trap.placed = true;
                    trap.insertSorted();
                    break;
                }
                case 4:
                {
                    if(spawnRects == null)
                    {
                        spawnRects = new int[2][4];
                    }
                    // Values ks[8] and ks[9] pack two offsets each, x in the high word and y in
                    // the signed low half; Resources does the unpacking. Sub 1 fills side 0, every
                    // other sub side 1.
                    int side = keys[1] == 1 ? 0 : 1;
                    spawnRects[side][0] = Resources.clamp(ks[1] + Resources.getHighWord(ks[8]), 0, 10000);
                    spawnRects[side][1] = Resources.clamp(ks[2] + Resources.toSignedShort(ks[8]), 0, 10000);
                    spawnRects[side][2] = Resources.clamp(ks[1] + Resources.getHighWord(ks[9]), 0, 10000);
                    spawnRects[side][3] = Resources.clamp(ks[2] + Resources.toSignedShort(ks[9]), 0, 10000);
                    if(spawnRects[0][3] > spawnRects[0][1])
                    {
                        int swap = spawnRects[0][1];
                        spawnRects[0][1] = spawnRects[0][3];
                        spawnRects[0][3] = swap;
                        swap = spawnRects[0][0];
                        spawnRects[0][0] = spawnRects[0][2];
                        spawnRects[0][2] = swap;
                    }
                    if(spawnRects[1][0] > spawnRects[1][2])
                    {
                        int swap = spawnRects[1][0];
                        spawnRects[1][0] = spawnRects[1][2];
                        spawnRects[1][2] = swap;
                        swap = spawnRects[1][1];
                        spawnRects[1][1] = spawnRects[1][3];
                        spawnRects[1][3] = swap;
                    }
                    break;
                }
                case 5:
                    if(spawnWindow == null)
                    {
                        spawnWindow = new int[6];
                    }
                    // Sub 1 gives the left-edge window (a y range) and any other sub gives the
                    // top-edge window (an x range), each stored as the lower end and the length.
                    if(keys[1] == 1)
                    {
                        int first = Resources.clamp(ks[2] + Resources.toSignedShort(ks[8]), 0, 10000);
                        int second = Resources.clamp(ks[2] + Resources.toSignedShort(ks[9]), 0, 10000);
                        spawnWindow[3] = first > second ? second : first;
                        spawnWindow[1] = Math.abs(first - second);
                    }
                    else
                    {
                        int first = Resources.clamp(ks[1] + Resources.getHighWord(ks[8]), 0, 10000);
                        int second = Resources.clamp(ks[1] + Resources.getHighWord(ks[9]), 0, 10000);
                        spawnWindow[2] = first > second ? second : first;
                        spawnWindow[0] = Math.abs(first - second);
                    }
                    spawnWindow[4] = 0;
                    spawnWindow[5] = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Splits a key on '_' into its decimal numbers, reading digits from the right. "3_12" gives
     * {3, 12}.
     */
    private static int[] parseKey(String key)
    {
        int a = 0, c = 0;
        byte numCount = 1;
        char[] kns = null;
        int[] keys = null;
        kns = key.toCharArray();
        for(a = 0; a < kns.length; a++)
        {
            if(kns[a] == '_')
            {
                numCount++;
            }
        }
        keys = new int[numCount];
        a = 1;
        for(c = kns.length - 1; c > -1; c--)
        {
            if(kns[c] == '_')
            {
                a = 1;
                numCount--;
            }
            else
            {
                keys[numCount - 1] += (kns[c] - 48) * a;
                a *= 10;
            }
        }
        return keys;
    }

    /**
     * Rounds a coordinate down to the grid: with cellSize 6, 20 becomes 18.
     */
    private static int snapDown(int x)
    {
        return (x / cellSize) * cellSize;
    }

    /**
     * Rounds up to the next grid line, moving even exact multiples: with cellSize 6, 20 and 18
     * both become 24.
     */
    private static int snapUp(int y)
    {
        return ((y / cellSize) + 1) * cellSize;
    }

    /**
     * Splits the battle clock into equal segments, one per spawnCounts entry. A 120000 ms level
     * with 4 segments is in segment 1 at 45000 ms (45000 * 4 / 120000), and the last segment
     * covers the time after the clock ends.
     */
    private int currentSpawnIndex()
    {
        int index = 0;
        if((now - phaseStart) > levelDuration[levelIndex])
        {
            index = spawnCounts[levelIndex].length - 1;
        }
        else
        {
            index = ((now - phaseStart) * spawnCounts[levelIndex].length) / levelDuration[levelIndex];
        }
        return Resources.clamp(index, 0, spawnCounts[levelIndex].length - 1);
    }

    /**
     * Moves the camera toward a point. side 0 centres it, side 4 puts the point at the left edge
     * and other values at the right edge and bottom. With snap set it jumps there; otherwise each
     * axis glides, and the shake offset is added on top.
     */
    private void scrollView(int x, int y, byte side, long time, boolean snap)
    {
        int tx = side == 4 ? x : x - screen.width;
        if(side == 0)
        {
            tx = x - (screen.width >> 1);
        }
        int ty = y - viewHeight;
        if(side == 0)
        {
            ty = y - (viewHeight >> 1);
        }
        // A snap clamps to the world, stops both glides and makes the current position the start
        // of any later glide.
        if(snap)
        {
            Camera.cameraX = scrollX = Resources.clamp(tx, 0, Camera.worldWidth - screen.width);
            Camera.cameraY = scrollY = Resources.clamp(ty, 0, Camera.worldHeight - viewHeight);
            velX = 0;
            dragStartTime = time;
            dragStartX = scrollX;
            velY = 0;
            dragLastTime = time;
            dragStartY = scrollY;
            return;
        }
        int w = Resources.clamp(tx, 0, Camera.worldWidth - screen.width);
        int h = Resources.clamp(ty, 0, Camera.worldHeight - viewHeight);
        // Glide position is start + elapsed * 100 / speed; a crossing of the target is clamped to
        // the target.
        if(velX != 0)
        {
            scrollX = interpolate(time, dragStartTime, dragStartX, velX, 100);
            if(((dragStartX < w) && (scrollX > w)) || ((dragStartX > w) && (scrollX < w)))
            {
                scrollX = w;
            }
        }
        // A new speed restarts the glide from the current point and time, so a speed change never
        // makes the camera jump.
        if(scrollX != w)
        {
            int oldVel = velX;
            velX = scrollSpeed(scrollX, w, true);
            if(oldVel != velX)
            {
                dragStartTime = time;
                dragStartX = scrollX;
            }
        }
        else
        {
            velX = 0;
        }
        // dragLastTime is the vertical counterpart of dragStartTime.
        if(velY != 0)
        {
            scrollY = interpolate(time, dragLastTime, dragStartY, velY, 100);
            if(((dragStartY < h) && (scrollY > h)) || ((dragStartY > h) && (scrollY < h)))
            {
                scrollY = h;
            }
        }
        if(scrollY != h)
        {
            int oldVel = velY;
            velY = scrollSpeed(scrollY, h, false);
            if(oldVel != velY)
            {
                dragLastTime = time;
                dragStartY = scrollY;
            }
        }
        else
        {
            velY = 0;
        }
        // Shake is added after the glide and clamped to the world, so it never pushes the view
        // past an edge.
        updateShake();
        Camera.cameraX = Resources.clamp(scrollX + shakeX, 0, Camera.worldWidth - screen.width);
        Camera.cameraY = Resources.clamp(scrollY + shakeY, 0, Camera.worldHeight - viewHeight);
    }

    /**
     * Linear motion at a rate given as ms per d pixels: b + elapsed * d / c. With c = 600 and d =
     * 100, 300 ms covers 50 pixels; a negative c moves the other way.
     */
    private static int interpolate(long now, long x, int b, int c, int d)
    {
        return (int)(b + (((now - x) * d) / c));
    }

    /**
     * Returns the glide period in ms per 100 pixels, signed by direction: 0 within the stop
     * distance, 600 beyond half a view, and 1800 minus a share of 1200 in between, so farther
     * targets glide faster. Half a view of 60 with 30 to go gives 1800 - 600 = 1200.
     */
    private int scrollSpeed(int from, int to, boolean horizontal)
    {
        int dir = from > to ? -1 : 1;
        int dist = Math.abs(to - from);
        // The stop distance is 14 pixels with cellSize 6, but only 1 near the world edges, so the
        // camera still reaches them.
        int stopDistance = (2 * cellSize) + 2;
        if(horizontal && ((to < stopDistance) || (to > ((Camera.worldWidth - screen.width) - stopDistance))))
        {
            stopDistance = 1;
        }
        if(!horizontal && ((to < stopDistance) || (to > ((Camera.worldHeight - viewHeight) - stopDistance))))
        {
            stopDistance = 1;
        }
        int halfView = horizontal ? screen.width >> 1 : viewHeight >> 1;
        int speed;
        if(dist < stopDistance)
        {
            speed = 0;
        }
        else if(dist > halfView)
        {
            speed = 600;
        }
        else
        {
            speed = 1800 - MathUtil.percentOf(1200, MathUtil.ratio(dist, halfView));
        }
        return speed * dir;
    }

    /**
     * Steps through the shake table over 1100 ms and stops at the end. At 500 ms the index is 500
     * * 9 / 1100 = 4, giving offsets (3, -3).
     */
    private void updateShake()
    {
        if(shakeStart != 0)
        {
            int index = ((now - shakeStart) * shakeSeqX.length) / 1100;
            if(index > (shakeSeqX.length - 1))
            {
                stopShake();
                return;
            }
            index = Resources.clamp(index, 0, shakeSeqX.length - 1);
            shakeX = shakeSeqX[index];
            shakeY = shakeSeqY[index];
        }
    }

    /**
     * Starts a shake; a shake already running restarts from the first step.
     */
    private void startShake()
    {
        shakeStart = now;
    }

    /**
     * Clears the offsets so the camera rests where the glide put it.
     */
    private void stopShake()
    {
        shakeStart = 0;
        shakeX = 0;
        shakeY = 0;
    }

    /**
     * True for the first `time` ms of every 2 * time period, so the outline shows half the time.
     */
    private static boolean blink(long now, int time)
    {
        if((now % (2 * time)) < time)
        {
            return true;
        }
        return false;
    }

    /**
     * Caches an enemy's L_HEAT and L_BODY points relative to its LOCATOR; isPathClear, unitAt and
     * the health bars use them. Type 2 reads them from the next stage's animation.
     */
    private static void loadUnitSprites(BattleUnit unit)
    {
        int stage = BattleUnit.animIds[unit.kind][unit.stage];
        if(unit.type == 2)
        {
            stage = BattleUnit.animIds[unit.kind][unit.stage + 1];
        }
        Animation anm = Animation.find(unit.animFile(), stage + "");
        int locatorX = Animation.locate(anm, true, 0, "LOCATOR", true);
        int locatorY = Animation.locate(anm, false, 0, "LOCATOR", true);
        unit.offsets = new int[4];
        unit.offsets[0] = Animation.locate(anm, true, 0, "L_HEAT", true) - locatorX;
        unit.offsets[1] = Animation.locate(anm, false, 0, "L_HEAT", true) - locatorY;
        unit.offsets[2] = Animation.locate(anm, true, 0, "L_BODY", true) - locatorX;
        unit.offsets[3] = Animation.locate(anm, false, 0, "L_BODY", true) - locatorY;
    }
}
