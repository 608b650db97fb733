/*
 * Runs a mobile game on one full-screen Canvas. A worker thread turns held keys into per-tick
 * press bits, handles the current screen's input, carries out pending state changes, then repaints
 * and waits 50 ms, while paint draws and animates the screen named by stateId. changeState only
 * records a target; the loop then frees the old state's images, loads the new state's data and
 * swaps stateId. Entering state 10 parses one scene archive entry into objects, triggers and
 * scripts, then loads animations and tiles. Script commands either chain at once or wait across
 * calls on static flags that paint and run update.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The platform calls paint, keyPressed, keyReleased, hideNotify and showNotify, while the thread
 * started in the constructor executes run; both sides read and write the fields below. Most screen
 * state is static, which lets the static script interpreter change it directly.
 */
public final class QuakeCanvas extends Canvas
implements Runnable
  {
    /**
     * Small plain system font; currentFont starts as the same object, and the intro screen wraps
     * its text with this one.
     */
    private static Font defaultFont;
    private static Font currentFont;
    /**
     * Width of the single character the static block measures; dialogs lay text out on a grid of
     * cells this wide, and banners center on string length times this width.
     */
    private static int charWidth;
    /**
     * Line pitch for all wrapped text: the font height, or charWidth plus 2 when the measured
     * character is exactly as tall as the font, which leaves a gap between lines of square glyphs.
     */
    private static int lineHeight;
    private Main mainMidlet;
    private boolean paused;
    private boolean quitRequested;
    private boolean continueRequested;
    private boolean newGameRequested;
    /**
     * Archive entry index of the current level, used for both the scene data and the tile map;
     * chapter rows 0 to 6 choose 0, 2, 4, 6, 11, 8 and 10, and script command 14 sets it directly.
     */
    private static int levelIndex;
    /**
     * Hero start position for the next level load; -1 in either coordinate keeps the position the
     * level data gives, and script command 14 sets both.
     */
    private static int startX;
    private static int startY;
    /**
     * Counts frames on the ending screen 14, which returns to the title after 140 frames and
     * accepts a key only after 100; level input in state 10 also requires it to be non-negative.
     */
    private int stateTimer;
    /**
     * Step of the level-timeout sequence in state 10: 0 shakes the screen, 1 shows the failure
     * dialog, 2 returns to chapter selection; choosing a chapter resets it to 0.
     */
    private int missionStep;
    /**
     * Level countdown in units where one minute is 3600; state 10 subtracts 3 per uncovered frame,
     * so one displayed second lasts 20 frames and one displayed minute 1200.
     */
    private static int missionSeconds;
    /**
     * Mission description read from the string resource by script command 25 and shown in the help
     * panel by in-game menu row 1.
     */
    private static String missionText;
    /**
     * Alpha 0 to 255 used to tint the current logo slide in state 3; fadeIn chooses whether it
     * rises or, once fadeTimer passes 15, falls.
     */
    private int fadeAlpha;
    private boolean fadeIn;
    private int fadeTimer;
    /**
     * In state 3 the index of the logo slide, 5 meaning done; in states 4 and 40 the frame number
     * of the title animation, which stops counting at 47.
     */
    private int sceneStep;
    /**
     * X positions of three title images, starting at 16, 97 and 150 and moved 27 px right once, at
     * animation step 35.
     */
    private int[] arrowX;
    /**
     * Main menu labels; only the length is read, as the item count and to split the label strip
     * image into equal frames.
     */
    private static String[] menuLabelsMain;
    private int menuIndex;
    private int menuCount;
    /**
     * Frames left of the arrow nudge after left or right in the main menu; set to 4, and the
     * nudged arrow shifts 2 px while the value is odd.
     */
    private byte flashFrames;
    private boolean flashLeft;
    private boolean flashRight;
    /**
     * Highlighted chapter row, wrapping within 0 to chaptersOpen - 1; on entering state 17 it is
     * set to the newest unlocked chapter.
     */
    private int chapterIndex;
    /**
     * Number of unlocked chapters, from 1 up to chapterCount; it is the int stored first in the
     * save record.
     */
    private int chaptersOpen;
    private int chapterCount;
    /**
     * Results screen phase: 0 counts the base score up, 1 the time bonus, 2 the total, and 3 shows
     * the rank and lets the next key leave.
     */
    private int resultStage;
    private int resultX;
    private int resultY;
    /**
     * Sum of baseScore and timeBonus; 9000 or more gives rank 2, 6800 or more rank 1, anything
     * less rank 0.
     */
    private int totalScore;
    private int timeBonus;
    /**
     * Length of the current mission in minutes as set by script command 25; it divides 1500 for
     * the per-minute time bonus, so it must be non-zero when the results screen loads.
     */
    private int missionMinutes;
    private int baseScore;
    private int rank;
    /**
     * Counters shown on the results screen, each rising by 60 per frame and drawn as the smaller
     * of itself and its target, so the last step never overshoots on screen.
     */
    private int shownBase;
    private int shownTime;
    private int shownTotal;
    /**
     * Frame counter driving the fixed intro timeline in state 18; at 230 it leaves for chapter
     * selection.
     */
    private int introTimer;
    private String[] introTexts;
    /**
     * Wrapped lines of each intro text, one array per text, filled when state 18 loads.
     */
    private String[][] introLines;
    private int introX;
    private int introY;
    /**
     * In-game menu labels; only the length is read, as the row count and to divide the label strip
     * image.
     */
    private static String[] menuLabels;
    private int menuRowHeight;
    /**
     * True while the in-game menu or a page opened from it is up; paint then skips every overlay
     * except the banner, and back on the help page returns to the menu instead of the title.
     */
    public static boolean inGameMenu;
    /**
     * Selected in-game menu row, wrapping within the label count and reset to 0 whenever the menu
     * opens.
     */
    private static int menuSelection;
    private int menuLabelCount;
    /**
     * Script variables, 400 shorts changed and tested by script commands 0 and 1; flags[3]
     * receives the minigame result (1 win, 2 loss), and flags[5] over flags[4] is the HUD counter
     * and the base of the score.
     */
    private static short[] flags;
    private static int scriptCount;
    public static int scriptGroup;
    public static int scriptIndex;
    /**
     * Script commands per group: scripts[group][command] holds the opcode in element 0 and its
     * arguments after it.
     */
    private static short[][][] scripts;
    /**
     * Owner id read for each script group from the scene data.
     */
    public static short[] scriptOwners;
    /**
     * True while a group is being run; runScript returns at once while it is false.
     */
    public static boolean scriptRunning;
    /**
     * True on the first call of a command; waiting commands start their effect when it is set,
     * clear it, and on later calls only poll for completion.
     */
    private static boolean scriptFirstStep;
    /**
     * Actor last addressed by script commands 16, 19 or 23; commands 19 and 23 poll it on later
     * calls.
     */
    private static Actor targetActor;
    /**
     * Id passed to scheduleScript; command 4 looks up the actor with this id.
     */
    private static int scriptArg;
    /**
     * Actor moved by script command 22, which walks it toward targetX and targetY by up to 4 px
     * per axis per call.
     */
    private static Actor moveActor;
    private static int targetX;
    private static int targetY;
    /**
     * True while command 22 still has distance to cover.
     */
    static boolean moving;
    /**
     * Set when command 22 starts, so the facing is chosen once, from the larger of the two
     * distances.
     */
    private static boolean moveStarting;
    /**
     * Set while the canvas is hidden; playMusic then only records the track and loop count.
     */
    private static boolean hidden;
    /**
     * Current screen; paint and run switch on it. It starts at 0, which neither switch handles, so
     * only the black fill appears until changeState runs.
     */
    private byte stateId;
    /**
     * Screen being left, whose images the transition frees when flag 2 is set.
     */
    private byte previousStateId;
    private byte nextStateId;
    /**
     * Transition flags: 1 shows the loading screen, 2 frees the previous state's resources, 4
     * loads the next state's resources, 8 stops the music at once, 16 restarts the current track
     * when the switch completes.
     */
    private int transitionFlags;
    private static String[] tipTexts;
    /**
     * Wrapped tip shown on the loading screen, picked at random when a loading transition starts.
     */
    private String[] loadingLines;
    /**
     * Set by run once the next state's resources are loaded; declared volatile, as it is read
     * across threads.
     */
    volatile boolean transitionLoaded;
    /**
     * True from changeState until stateId is switched; state input is skipped and paint draws only
     * the loading screen or black.
     */
    private boolean inTransition;
    boolean showLoading;
    /**
     * Progress of the transition; with a loading screen the switch waits until it reaches 265, and
     * run sets it to 263 itself when there is no loading screen.
     */
    volatile int transitionPhase;
    int frameStep;
    /**
     * Frame counter for the loading sprite, reset at each loading transition.
     */
    private int loadingFrame;
    /**
     * Lines of the scrolling text on the help, about and ending screens; null once cleared.
     */
    private static String[] textLines;
    /**
     * Pixel height of the scrolling text, line count times lineHeight.
     */
    private static int scrollLength;
    /**
     * Y of the first scrolling line; it starts at 320, below the screen, and moves 2 px per frame.
     */
    private static int scrollY;
    private static int scrollTicks;
    private static boolean scrollClearBg;
    private static Image scrollImage;
    /**
     * scrollText frees the text 40 frames after it stops only when this is set.
     */
    private static boolean scrollDone;
    /**
     * When set, up and down keys pick the scroll direction.
     */
    private static boolean scrollByKeys;
    private static boolean scrollForward;
    /**
     * True while a dialog box is shown; paint draws it and handles its key.
     */
    private static boolean dialogActive;
    private static String dialogTitle;
    private static int dialogIcon;
    /**
     * Set by hideDialog; tutorials and script command 5 wait on it to learn that the player closed
     * the dialog, then call hideDialog again themselves.
     */
    private static boolean canSkipDialog;
    /**
     * The dialog text split into two strings of equal length: [0] holds the plain characters with
     * '&' at highlighted positions, [1] the highlighted characters with spaces elsewhere.
     */
    private static String[] dialogParts;
    /**
     * Current page of dialogParts as character arrays, with the same two-row layout.
     */
    private static char[][] dialogChars;
    /**
     * Characters per dialog line, 225 divided by charWidth; a page holds two lines.
     */
    private static int charsPerLine;
    /**
     * Start and end character index of the current page within dialogParts.
     */
    private static int dialogStart;
    private static int dialogEnd;
    /**
     * Characters of the page drawn so far; one more appears every second frame.
     */
    private static int visibleChars;
    private static int dialogOffset;
    private static int charTick;
    /**
     * True once the current page reaches the end of the text, so the next key closes the dialog.
     */
    private static boolean dialogFinished;
    /**
     * Dialog layout computed once in the static block from lineHeight and charWidth: a text panel
     * along the bottom and a name box above its left end.
     */
    private static int textPanelH;
    private static int textPanelY;
    private static int dialogNameW;
    private static int dialogTitleH;
    private static int dialogTitleY;
    private static int dialogTextY;
    private static int dialogLineY;
    private static int dialogTitleX;
    private static Image dialogIconImage;
    /**
     * Image indices for dialog icons 1 to 6; icon 0 means no icon.
     */
    private static int[] iconIndices;
    /**
     * True while the help panel is up; paint handles its keys, and run refuses pause and menu in
     * state 10 meanwhile.
     */
    boolean helpVisible;
    private String[] helpLines;
    /**
     * Index of the first help line on the current page, moving forward helpLinesPerPage lines at a
     * time.
     */
    private int scrollOffset;
    private int helpLinesPerPage;
    /**
     * Top-left of the shared panel image used by the in-game menu, the choice list and the help
     * panel.
     */
    private int panelX;
    private int panelY;
    /**
     * Frame of the title strip image shown on the help panel.
     */
    private int helpPage;
    /**
     * Banner state: a centered one-line message drawn even over the in-game menu, closed by a key
     * or once bannerTicks passes 30.
     */
    private static boolean bannerActive;
    private static String bannerText;
    private static int bannerTicks;
    /**
     * Set by hideBanner; script command 5 in banner mode waits on it.
     */
    private static boolean bannerDone;
    /**
     * Left edge that centers the banner text, assuming each character is charWidth wide.
     */
    private static int bannerX;
    private static int bannerH;
    private static int bannerY;
    private static int bannerTextY;
    /**
     * Credits overlay from script command 5 mode 2: lines revealed downward one pixel row per
     * frame through a growing clip.
     */
    private static boolean creditsActive;
    /**
     * Set by the key once every line is visible; the script then clears the overlay.
     */
    private static boolean creditsDone;
    /**
     * Height in pixels revealed so far, up to creditHeight.
     */
    private static int creditsVisible;
    private static String[] creditLines;
    private static int creditCount;
    private static int creditHeight;
    /**
     * Y of the first credit line, chosen to center the block vertically.
     */
    private static int creditTop;
    /**
     * Full-screen hint from script command 18 with an optional image and optional text.
     */
    private static boolean hintActive;
    private static String[] hintLines;
    /**
     * Frames the hint has been up; a key closes it once this passes 20, and paint closes it once
     * it passes 60.
     */
    private static int hintTicks;
    /**
     * Set by hideHint; command 18 waits on it.
     */
    private static boolean hintDismissed;
    private static boolean hintHasText;
    private static Image hintImage;
    /**
     * Y of the first hint line: 5 px below the image, or centered when there is no image.
     */
    private static int hintTextY;
    private static int hintImageX;
    private static int hintImageY;
    /**
     * Block wipe state: an odd wipeMode counts wipeStep up to 10, an even one counts it down to 0,
     * and -1 runs the count without drawing.
     */
    private static boolean wipeActive;
    /**
     * Set when wipeStep reaches its end; script command 7 waits on it.
     */
    private static boolean wipeDone;
    private static int wipeMode;
    private static int wipeStep;
    /**
     * Set when a level loads, so the level stays black until a script wipe clears it.
     */
    private static boolean screenCleared;
    /**
     * Screen flash from script command 9 mode 0: alternating black and white fills each frame
     * until flashTimer passes flashLength.
     */
    private static boolean flashActive;
    private static boolean flashDone;
    private static int flashTimer;
    private static int flashLength;
    /**
     * Screen shake: drawWorld offsets the whole level by 2 px per axis, cycling through shakeX and
     * shakeY, until shakeTimer passes shakeLength.
     */
    private static boolean screenShaking;
    private static boolean shakeDone;
    private static int shakeTimer;
    private static int shakeLength;
    /**
     * Four offsets visited in order by shakeTimer modulo 4: (-2, -2), (2, -2), (2, 2), (-2, 2).
     */
    private static int[] shakeX;
    private static int[] shakeY;
    /**
     * True while the choice list of state 23 is open; cleared when it closes.
     */
    public static boolean choiceOpen;
    private int choiceCount;
    private String[] choiceTexts;
    /**
     * Highlighted choice, wrapping within choiceCount; package-visible, so code outside this class
     * can read the pick.
     */
    int choiceIndex;
    /**
     * Item list changed by script commands 12 and 13.
     */
    private static AchievementList items;
    private static boolean unlockPending;
    private static short[] unlocks;
    /**
     * Top-left of the view in map pixels; the tile buffer and actors are drawn relative to it.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Point the camera centers on, taken from the target's posX and drawnY on each update.
     */
    private static int focusX;
    private static int focusY;
    /**
     * While positive, each camera update moves cameraY 4 px up or down alternately and counts
     * down.
     */
    private static int jitterTicks;
    /**
     * Actor the camera follows; null keeps the last focus point.
     */
    private static Actor cameraTarget;
    /**
     * True once the camera is within 4 px of its wanted x; script command 8 waits on it.
     */
    private static boolean cameraArrived;
    /**
     * Shift amounts that turn cell coordinates into pixels: 4 (16 px) across, and 4 or, for
     * isometric maps, 3 (8 px) down.
     */
    private static int tileShiftX;
    private static int tileShiftY;
    /**
     * Selects the wrapping buffer path in drawWorld; set true in the static block.
     */
    private static boolean tilesReady;
    /**
     * Tile groups as [group][row][column]; groups 0 and 1 are drawn under the actors, group 2 over
     * them, and group 3 is read by pickTile.
     */
    private static short[][][] tileMap;
    /**
     * Tile sheet per group; consecutive groups naming the same sheet share one Image.
     */
    private static Image[] tileImages;
    /**
     * Tiles per sheet row for each group, sheet width over cell width.
     */
    private static byte[] tilesPerRow;
    /**
     * When set, drawWorld redraws the whole visible range into the buffer instead of only newly
     * exposed cells.
     */
    private static boolean cameraJump;
    /**
     * True when the last tile group has one layer; it changes the cell height shift and the actor
     * depth sort.
     */
    static boolean isometric;
    private static int tileGroupCount;
    private static short[] tileRows;
    private static short[] tileCols;
    private static byte[] tileCellW;
    private static byte[] tileCellH;
    private static byte[] layerCount;
    /**
     * Off-screen image holding groups 0 and 1 for a window a little larger than the screen,
     * addressed modulo its size.
     */
    private static Image tileBuffer;
    private static Graphics bufferGraphics;
    /**
     * Buffer size in pixels: the screen size rounded to whole cells plus one extra cell, so a
     * partly visible cell at each edge fits.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    private static int mapRows;
    private static int mapCols;
    private static int cellW;
    private static int cellH;
    private static int mapWidthPx;
    private static int mapHeightPx;
    /**
     * Buffer size in cells; map cell (x, y) is stored at (x mod bufferCols, y mod bufferRows).
     */
    private static int bufferRows;
    private static int bufferCols;
    /**
     * Cell range currently held in the buffer, used to draw only what scrolling exposes.
     */
    private static int drawLeft;
    private static int drawRight;
    private static int drawTop;
    private static int drawBottom;
    /**
     * Size of tile group 3, which pickTile uses as its bounds.
     */
    private static int overlayRows;
    private static int overlayCols;
    private static int overlayCellW;
    private static int overlayCellH;
    private static int overlayPx;
    private static Random random;
    /**
     * Raw bytes of the current level's scene entry; object records stay in it and actorData holds
     * their offsets.
     */
    public static byte[] sceneBytes;
    private static int sceneHeaderCount;
    /**
     * Header bytes that open the scene entry, after their count byte.
     */
    private static byte[] sceneHeader;
    static int sceneObjectCount;
    private static int spawnCount;
    /**
     * Animation ids listed by the scene; their animations and images are loaded when the level
     * starts.
     */
    private static short[] spawnIds;
    /**
     * Per-object saved flags, set to -1 at every level load.
     */
    static int[] actorFlags;
    private static int[] actorDataSlots;
    /**
     * Byte offset of each object's record in sceneBytes.
     */
    static int[] actorData;
    /**
     * Four shorts per object read from each record at offset 16; actorBounds holds the four read
     * at offset 24.
     */
    static short[] actorBoxes;
    static short[] actorBounds;
    /**
     * Trigger table of the scene; the level load in run describes its layout.
     */
    static int triggerCount;
    static short[] triggerFrames;
    static short[] triggerMembers;
    static short[][] triggerData;
    static byte[][][] triggerBlobs;
    static int activeGroup;
    static int triggerIndex;
    /**
     * While set, the level ignores the pause and menu keys.
     */
    static boolean triggersActive;
    static boolean triggerPending;
    static boolean runAllTriggers;
    /**
     * Animation images indexed by their id in the animation image archive, shared by all actors.
     */
    static Image[] animImages;
    /**
     * Animation records indexed by id, loaded on first use and kept until the level is released.
     */
    static AnimationData[] animations;
    private static int animCount;
    private static int[] animFlags;
    private static short[] animImageIds;
    /**
     * Lazily created images indexed like ImageTable.paths; a slot set to null is loaded again on
     * next use.
     */
    private static Object[] imageCache;
    /**
     * Pool of maxActors Actor objects; the first actorCount are live, and scene objects occupy the
     * first sceneObjectCount slots.
     */
    public static Actor[] actors;
    /**
     * Live actors that have an animation to draw, in draw order after sortActors.
     */
    public static Actor[] visibleActors;
    public static int visibleCount;
    private static int actorCount;
    private static int maxActors;
    /**
     * Slot used by the pending spawn swap and handed to newly spawned actors; set to maxActors at
     * each level load.
     */
    private static int nextSpawnSlot;
    private static int pendingSpawnCount;
    /**
     * Entry table of the archive opened most recently, 6 bytes per entry; entrySize reads it, and
     * loaders set it to null when they close their stream.
     */
    private static byte[] indexBytes;
    private static int indexCount;
    /**
     * One MIDI player per music entry, created on first play; its length is the entry count of the
     * sound archive.
     */
    private static Player[] players;
    public static boolean soundEnabled;
    /**
     * Track playing or last requested, -1 after a close; resumeGame and transitions replay it with
     * musicLoops.
     */
    private static int musicTrack;
    private static int musicLoops;
    /**
     * Time of the last player creation or stop; playMusic waits 100 ms when a start follows closer
     * than that.
     */
    private static long lastMusicStart;
    /**
     * Key state as bitmasks from mapKeyCode: heldKeys is written by the UI thread, and each run
     * tick derives pressedKeys (newly down) and releasedKeys (newly up) against prevHeldKeys.
     */
    private static int prevHeldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    /**
     * Set for one tick when the same key combination is pressed again within 4 ticks.
     */
    private static int tapKeys;
    private static int lastPressedKeys;
    private static int pressTicks;
    private static int heldKeys;
    private static int[] keyCounts;
    /**
     * Minigame chosen by script command 24: 0 is state 41, 1 is state 43, 2 is state 42.
     */
    private static byte pendingScene;
    /**
     * Set by a minigame on its last frame; command 24 waits on it.
     */
    private static boolean minigameFinished;
    /**
     * Ticks left in the minigame, counted down once per frame and shown by drawTimer.
     */
    private static int timeLimit;
    private int introTicks;
    /**
     * Direction numbers 0 to 3 the player must enter in order in minigame 41.
     */
    private int[] sequence;
    private int sequenceIndex;
    /**
     * Set after a wrong key in minigame 41; input stops until the missed item's action ends and
     * the queue is reshuffled.
     */
    private boolean wrongInput;
    /**
     * Gauge and score bar layout from the static block; the bar's inner height of pieceH - 8 = 100
     * px matches the 100 × score / goal fill in drawGauge.
     */
    private static int gaugeW;
    private static int gaugeH;
    private static int gaugeStart;
    private static int gaugeY;
    private static int pieceSize;
    private static int pieceH;
    private static int pieceX;
    private static int pieceY;
    private int score;
    private int goalScore;
    private int endTicks;
    /**
     * Minigame phase: -1 countdown, 0 play, 1 won, 2 lost; the last two minus 1 also select the
     * result banner frame.
     */
    private byte minigameState;
    /**
     * Fixed actors of the current minigame; element 0 is spawned from animation 13 in all three.
     */
    private Actor[] minigameActors;
    /**
     * Moving items of minigames 41 and 42.
     */
    private Vector minigameQueue;
    private boolean showTip1;
    /**
     * X of the first item of minigame 41; items are drawn 30 px apart.
     */
    private int queueX;
    /**
     * Tutorial dialog step: 0 shows the tip, 1 waits for the close, 2 clears the tip flag.
     */
    private int tutorialStep;
    private boolean showTip2;
    /**
     * Position of the slider track image in minigame 43; the slider is drawn at slideX plus its
     * own posX.
     */
    private static int slideX;
    private static int slideY;
    /**
     * Direction of the slider; slideReady allows one press per pass and is set again at each end.
     */
    private boolean slideRight;
    private boolean slideReady;
    private boolean showTip3;
    /**
     * Texts of the confirm pages 45 to 48, indexed by state minus 45; '^' starts a new line.
     */
    private String[] confirmTexts;
    /**
     * Wrapped lines of the current confirm page.
     */
    private String[] pageTexts;
    
    /**
     * Returns the canvas held by Main, which run sets to null when the loop ends.
     */
    public static QuakeCanvas getInstance()
      {
        return Main.canvas;
      }
    
    /**
     * Fields are set before the worker thread starts on the last line, so run sees them
     * initialized; menuCount and menuLabelCount copy the static label arrays' lengths.
     */
    public QuakeCanvas(final Main mainMidlet)
      {
        this.menuCount = QuakeCanvas.menuLabelsMain.length;
        this.chaptersOpen = 1;
        this.chapterCount = 7;
        this.resultX = 20;
        this.resultY = 80;
        this.introTexts = new String[] {
            "\u548c\u5f80\u5e38\u4e00\u6837\uff0c\u51cc\u6668\u7684\u5510\u5c71\u5e02\u4e00\u7247\u7965\u548c\u5b89\u9759\u3002",
            "\u4f46\u5bc2\u9759\u5f88\u5feb\u88ab\u6253\u7834\u3002\u5168\u57ce\u987f\u65f6\u9e21\u98de\u72d7\u8df3\u6df7\u4e71\u4e0d\u582a\uff0c\u597d\u50cf\u5728\u9884\u793a\u7740\u707e\u96be\u7684\u964d\u4e34\u3002",
            "\u9877\u523b\u4e4b\u95f4\uff0c\u5927\u5730\u5f00\u59cb\u98a4\u52a8\uff0c\u800c\u719f\u7761\u7684\u4eba\u4eec\u7b3c\u7f69\u5728\u4e86\u6b7b\u4ea1\u7684\u9ed1\u6697\u4e4b\u4e0b\u2026\u2026"
          };
        this.introLines = new String[this.introTexts.length][];
        this.introY = 80;
        this.menuRowHeight = 24;
        this.menuLabelCount = QuakeCanvas.menuLabels.length;
        this.transitionPhase = 0;
        this.frameStep = 1;
        this.helpLinesPerPage = 4;
        this.panelX = 32;
        this.panelY = 56;
        this.showTip1 = true;
        this.showTip2 = true;
        this.showTip3 = true;
        this.confirmTexts = new String[] {
            "\u4f60\u786e\u5b9a\u8bbf\u95ee\u6e38\u620f\u9891\u9053\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f",
            "\u786e\u8ba4\u9000\u51fa",
            "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f^\u5c3d\u5728\u6e38\u620f\u9891\u9053^wap.games.example",
            "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f"
          };
        this.mainMidlet = mainMidlet;
        this.setFullScreenMode(true);
        // Script variables get their defaults before any save is read.
        clearVariables();
        // run starts here and keeps looping until quitRequested.
        new Thread(this).start();
      }
    
    /**
     * Any record counts as a save; a missing store makes openRecordStore throw, which yields
     * false.
     */
    private static boolean hasSaveRecord()
      {
        try
          {
            final RecordStore store = RecordStore.openRecordStore("EarthQuake", false);
            final boolean found = store.getNumRecords() > 0;
            store.closeRecordStore();
            return found;
          }
        catch (Exception ex)
          {
            return false;
          }
      }
    
    /**
     * Record 1 holds chaptersOpen (int) and the three tip flags (booleans) in this order.
     * loadProgress reads the same order. The first save adds the record and later saves overwrite
     * it.
     */
    private void saveProgress()
      {
        try
          {
            final RecordStore store = RecordStore.openRecordStore("EarthQuake", true);
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(os);
            dos.writeInt(this.chaptersOpen);
            dos.writeBoolean(this.showTip1);
            dos.writeBoolean(this.showTip2);
            dos.writeBoolean(this.showTip3);
            final byte[] data = os.toByteArray();
            // A record count above 0 is taken to mean record 1 exists and is overwritten.
            if (store.getNumRecords() > 0)
              {
                store.setRecord(1, data, 0, data.length);
              }
            else
              {
                store.addRecord(data, 0, data.length);
              }
            store.closeRecordStore();
            dos.close();
          }
        catch (Exception ex) {}
      }
    
    /**
     * Reads back the save in the order saveProgress writes it. A failure leaves every field not
     * yet read unchanged and only prints the trace.
     */
    private void loadProgress()
      {
        DataInputStream dis = null;
        try
          {
            final RecordStore store = RecordStore.openRecordStore("EarthQuake", false);
            final byte[] record = store.getRecord(1);
            dis = new DataInputStream(new ByteArrayInputStream(record));
            this.chaptersOpen = dis.readInt();
            this.showTip1 = dis.readBoolean();
            this.showTip2 = dis.readBoolean();
            this.showTip3 = dis.readBoolean();
            store.closeRecordStore();
          }
        catch (Exception ex)
          {
            ex.printStackTrace();
          }
        finally
          {
            if (dis != null)
              {
                try
                  {
                    dis.close();
                  }
                catch (IOException e) {}
              }
          }
      }
    
    /**
     * Resets every script variable: 0 and 1 to 1, the rest to 0. It runs at construction, on a new
     * game when its first level loads, and whenever the chapter screen loads, so each chapter
     * starts from these values.
     */
    private static void clearVariables()
      {
        flags[0] = 1;
        flags[1] = 1;
        flags[2] = 0;
        // The loop starts at 3 because 0 to 2 were set above.
        for (int i = 3; i < flags.length; ++i)
          {
            flags[i] = 0;
          }
      }
    
    /**
     * Draws the title animation frame for sceneStep and advances it. Before step 5 only the
     * backdrop shows; three images join at steps 5, 15 and 25.
     */
    private void drawSceneAnimation(final Graphics g)
      {
        clearScreen(g, 0);
        g.drawImage(getImage(53), 0, 0, 20);
        if (this.sceneStep >= 5)
          {
            if (this.sceneStep < 15)
              {
                g.drawImage(getImage(54), this.arrowX[0], 35, 20);
              }
            else if (this.sceneStep < 25)
              {
                g.drawImage(getImage(54), this.arrowX[0], 35, 20);
                g.drawImage(getImage(55), this.arrowX[1], 45, 20);
              }
            else if (this.sceneStep < 35)
              {
                g.drawImage(getImage(54), this.arrowX[0], 35, 20);
                g.drawImage(getImage(55), this.arrowX[1], 45, 20);
                g.drawImage(getImage(56), this.arrowX[2], 32, 20);
              }
            else if (this.sceneStep < 36)
              {
                // Step 35 lasts one frame, so the three images move 27 px right exactly once and a
                // fourth image appears at y -66.
                g.drawImage(getImage(54), this.arrowX[0], 35, 20);
                g.drawImage(getImage(55), this.arrowX[1], 45, 20);
                g.drawImage(getImage(56), this.arrowX[2], 32, 20);
                g.drawImage(getImage(57), 7, -66, 20);
                this.arrowX[0] += 27;
                this.arrowX[1] += 27;
                this.arrowX[2] += 27;
              }
            else if (this.sceneStep < 41)
              {
                g.drawImage(getImage(54), this.arrowX[0], 35, 20);
                g.drawImage(getImage(55), this.arrowX[1], 45, 20);
                g.drawImage(getImage(56), this.arrowX[2], 32, 20);
                // Steps 36 to 40 drop the fourth image 27 px per step, y = -93 + (step - 35) × 27,
                // from -66 at step 36 to 42 at step 40.
                g.drawImage(getImage(57), 7, -93 + (this.sceneStep - 35) * 27, 20);
              }
            else if (this.sceneStep < 43)
              {
                g.drawImage(getImage(54), this.arrowX[0], 35, 20);
                g.drawImage(getImage(55), this.arrowX[1], 45, 20);
                g.drawImage(getImage(56), this.arrowX[2], 32, 20);
                // Steps 41 and 42 hold it at y 15; steps 43 and 44 hold it at y 13.
                g.drawImage(getImage(57), 7, 15, 20);
              }
            else if (this.sceneStep < 45)
              {
                g.drawImage(getImage(54), this.arrowX[0], 35, 20);
                g.drawImage(getImage(55), this.arrowX[1], 45, 20);
                g.drawImage(getImage(56), this.arrowX[2], 32, 20);
                g.drawImage(getImage(57), 7, 13, 20);
                // Requests the main menu with load-only flags; state 40 draws this same animation,
                // so sceneStep keeps counting into the final branch.
                this.changeState((byte)40, 4, null);
              }
            else
              {
                g.drawImage(getImage(54), this.arrowX[0], 35, 20);
                g.drawImage(getImage(55), this.arrowX[1], 45, 20);
                g.drawImage(getImage(56), this.arrowX[2], 32, 20);
                g.drawImage(getImage(57), 7, 15, 20);
                // From step 45 on, the final frame also shows image 59.
                g.drawImage(getImage(59), 140, 110, 20);
              }
          }
        // Counting stops at 47, which keeps the last frame on screen.
        if (this.sceneStep < 47)
          {
            ++this.sceneStep;
          }
      }
    
    /**
     * Drops all level data so the next level starts empty: scene tables, triggers, animations,
     * actors and tiles. It expects the actor pool a level load creates. The script state is
     * cleared last.
     */
    private static void releaseResources()
      {
        triggersActive = false;
        Actor.hero = null;
        hideDialog();
        cameraX = 0;
        cameraY = 0;
        cameraTarget = null;
        sceneHeaderCount = 0;
        sceneHeader = null;
        sceneObjectCount = 0;
        spawnCount = 0;
        spawnIds = null;
        actorData = null;
        actorBoxes = null;
        triggerCount = 0;
        triggerFrames = null;
        triggerMembers = null;
        triggerData = null;
        triggerBlobs = null;
        animImages = null;
        animations = null;
        animCount = 0;
        animFlags = null;
        visibleCount = 0;
        actorCount = 0;
        // Every pool slot is reset, not only live ones, and its images and index cleared, so
        // addVisibleActor skips it.
        for (int i = 0; i < maxActors; ++i)
          {
            actors[i].reset();
            actors[i].images = null;
            actors[i].index = -1;
          }
        tilesPerRow = null;
        tileRows = null;
        tileCols = null;
        tileCellW = null;
        tileCellH = null;
        tileMap = null;
        tileImages = null;
        tileBuffer = null;
        bufferGraphics = null;
        System.gc();
        clearScriptState();
        System.gc();
      }
    
    /**
     * Drawing and animation both advance here, so every counter in paint is per frame. The
     * transition, pause and state screens are drawn first. Overlays are skipped while
     * inGameMenu is set, except the banner.
     */
    @Override
    protected final void paint(final Graphics g)
      {
        // Clears a 360 × 360 area, larger than the 240 × 320 layout the states draw in.
        g.setColor(0);
        g.fillRect(0, 0, 360, 360);
        g.setFont(currentFont);
        // During a transition only the loading screen is drawn; without one the frame stays black
        // until the switch.
        if (this.inTransition)
          {
            if (this.showLoading)
              {
                clearScreen(g, 0);
                g.setColor(16777215);
                if (this.loadingLines != null)
                  {
                    for (int i = 0; i < this.loadingLines.length; ++i)
                      {
                        g.drawString(this.loadingLines[i], 10, 30 + i * 25, 20);
                      }
                  }
                // The loading sprite shows frame 0 when loadingFrame mod 6 is 4 or 5 and frame 1
                // otherwise.
                drawFrameSprite(g, (this.loadingFrame % 6 > 3) ? 0 : 1, getImage(25), 25, 220, 0, 20, 67, 95);
                ++this.loadingFrame;
              }
            return;
          }
        // Pause screen; run leaves it on key 64 and restarts the music.
        if (this.paused)
          {
            clearScreen(g, 0);
            g.setColor(16777215);
            // The expression 240 - w >> 1 groups as (240 - w) >> 1, centering a w px string; at w
            // = 40 it starts at x 100.
            g.drawString("\u6682\u505c", 240 - g.getFont().stringWidth("\u6682\u505c") >> 1, 160, 20);
            drawNextArrow(g, 240, 320);
            return;
          }
        switch (this.stateId)
          {
            // Sound prompt: run turns sound on for key 32 and off for key 64, both going on to the
            // logo slides.
            case 2:
              {
                clearScreen(g, 0);
                drawFrameSprite(g, 5, getImage(52), 120, 160, 0, 3, 20, 20);
                drawPrevArrow(g, 0, 320);
                drawNextArrow(g, 240, 320);
                break;
              }
            // Logo slides: each fades in by 20 per frame, holds, fades out and hands over to the
            // next; at slide 5 the title is requested. Key 128 in run jumps straight to 5.
            case 3:
              {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                switch (this.sceneStep)
                  {
                    case 0:
                      {
                        drawTintedImage(g, getImage(20), this.fadeAlpha, 0, 47);
                        break;
                      }
                    case 1:
                      {
                        drawTintedImage(g, getImage(21), this.fadeAlpha, 0, 47);
                        break;
                      }
                    case 2:
                      {
                        drawTintedImage(g, getImage(22), this.fadeAlpha, 0, 47);
                        break;
                      }
                    case 3:
                      {
                        drawTintedImage(g, getImage(23), this.fadeAlpha, 0, 47);
                        break;
                      }
                    case 4:
                      {
                        drawTintedImage(g, getImage(24), this.fadeAlpha, 0, 47);
                        break;
                      }
                    case 5:
                      {
                        this.changeState((byte)4, 7, null);
                        break;
                      }
                  }
                // Fading in, 20 × 13 = 260 passes 255 on the 13th frame, which clamps to 255 and
                // starts the hold.
                if (this.fadeIn)
                  {
                    this.fadeAlpha += 20;
                    if (this.fadeAlpha > 255)
                      {
                        this.fadeAlpha = 255;
                        this.fadeIn = false;
                        this.fadeTimer = 0;
                      }
                  }
                else
                  {
                    // The hold lasts until fadeTimer passes 15; fading out from 255 crosses 0
                    // after 13 frames, and the next slide then fades in.
                    ++this.fadeTimer;
                    if (this.fadeTimer > 15)
                      {
                        this.fadeAlpha -= 20;
                        if (this.fadeAlpha < 0)
                          {
                            this.fadeAlpha = 0;
                            this.fadeIn = true;
                            ++this.sceneStep;
                          }
                      }
                  }
                g.setColor(16777215);
                // Skip hint on the bottom row, centered the same way as the pause label.
                g.drawString("\u6309OK\u952e\u8df3\u8fc7", 240 - currentFont.stringWidth("\u6309OK\u952e\u8df3\u8fc7") >> 1, 320 - lineHeight, 20);
                break;
              }
            case 4:
              {
                drawSceneAnimation(g);
                break;
              }
            // Help and about pages: text scrolls inside the area below y 45 over image 44; key 64
            // leaves.
            case 5:
            case 6:
              {
                clearScreen(g, 0);
                g.drawImage(getImage(44), 0, 0, 20);
                g.setClip(0, 45, 240, 320);
                g.setColor(0);
                scrollText();
                drawText(g, 0, 0);
                drawNextArrow(g, 240, 320);
                break;
              }
            // Level screen. While the menu, a dialog, credits, help or a shake is up the countdown
            // pauses, and the only work is finishing the timeout shake.
            case 10:
              {
                drawWorld(g);
                if (inGameMenu || dialogActive || creditsActive || this.helpVisible || screenShaking)
                  {
                    switch (this.missionStep)
                      {
                        case 0:
                          {
                            // Shake finished: the next uncovered frame shows the failure dialog.
                            if (shakeDone)
                              {
                                stopShake();
                                ++this.missionStep;
                              }
                            break;
                          }
                      }
                  }
                else
                  {
                    // Counts down only while nothing covers the level.
                    missionSeconds -= 3;
                    // Start values are whole minutes times 3600 and the step is 3, which divides
                    // 18000, so any mission longer than 5 minutes hits exactly 18000 and the
                    // warning shows once.
                    if (missionSeconds == 18000)
                      {
                        showDialog("\u5927\u5587\u53ed", "\u7d27\u6025\u901a\u77e5\uff015\u5206\u949f\u540e\u4f59\u9707\u5c06\u81f3\uff0c\u8bf7\u8fc5\u901f\u5b8c\u6210\u4efb\u52a1\u5230\u8fbe\u76ee\u7684\u5730\uff0c\u5426\u5219\u4efb\u52a1\u4f1a\u5931\u8d25\u3002", 6);
                      }
                    else if (missionSeconds <= 0)
                      {
                        // Time is up: step 0 starts a 5 frame shake, step 1 shows the failure
                        // dialog, and step 2, reached once that dialog is closed, returns to
                        // chapter selection.
                        switch (this.missionStep)
                          {
                            case 0:
                              {
                                startShake(5);
                                break;
                              }
                            case 1:
                              {
                                showDialog("\u5927\u5587\u53ed", "\u4f59\u9707\u5df2\u5230\uff0c\u4f60\u6ca1\u6709\u5728\u89c4\u5b9a\u65f6\u95f4\u5185\u5b8c\u6210\u4efb\u52a1\uff0c\u4efb\u52a1\u5931\u8d25\u3002\u8bf7\u4ece\u9009\u5173\u83dc\u5355\u4e2d\u91cd\u65b0\u672c\u7ae0\u6e38\u620f\u3002", 6);
                                ++this.missionStep;
                                break;
                              }
                            case 2:
                              {
                                this.changeState((byte)17, 7, null);
                                break;
                              }
                          }
                      }
                  }
                break;
              }
            // Ending screen: white text scrolls over image 0 in the area below y 200; after 140
            // frames it returns to the title.
            case 14:
              {
                clearScreen(g, 0);
                g.drawImage(getImage(0), 0, 40, 20);
                g.setClip(0, 200, 240, 320);
                scrollText();
                drawText(g, -30, 16777215);
                ++this.stateTimer;
                if (this.stateTimer > 140)
                  {
                    this.changeState((byte)4, 7, null);
                  }
                break;
              }
            // Results screen: four row labels 30 px apart, with values counting up beside them and
            // the rank appearing in the fourth row.
            case 16:
              {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(getImage(44), 0, 0, 20);
                drawFrameSprite(g, 0, getImage(48), 82, 40, 0, 20, 76, 18);
                for (int i = 0; i < 4; ++i)
                  {
                    drawFrameSprite(g, i, getImage(49), this.resultX, this.resultY + i * 30, 0, 20, 58, 14);
                  }
                drawDigits(g, getImage(51), String.valueOf((this.shownBase < this.baseScore) ? this.shownBase : this.baseScore), 120, this.resultY, 9, 1);
                if (this.resultStage > 0)
                  {
                    drawDigits(g, getImage(51), String.valueOf((this.shownTime < this.timeBonus) ? this.shownTime : this.timeBonus), 120, this.resultY + 30, 9, 1);
                  }
                if (this.resultStage > 1)
                  {
                    drawDigits(g, getImage(51), String.valueOf((this.shownTotal < this.totalScore) ? this.shownTotal : this.totalScore), 120, this.resultY + 60, 9, 1);
                  }
                if (this.resultStage > 2)
                  {
                    drawFrameSprite(g, this.rank, getImage(50), 120, this.resultY + 90, 0, 20, 49, 22);
                  }
                // Each phase adds 60 per frame and moves on once its target is reached; a base
                // score of 8500 takes 142 frames.
                switch (this.resultStage)
                  {
                    case 0:
                      {
                        this.shownBase += 60;
                        if (this.shownBase >= this.baseScore)
                          {
                            ++this.resultStage;
                          }
                        break;
                      }
                    case 1:
                      {
                        this.shownTime += 60;
                        if (this.shownTime >= this.timeBonus)
                          {
                            ++this.resultStage;
                          }
                        break;
                      }
                    case 2:
                      {
                        this.shownTotal += 60;
                        if (this.shownTotal >= this.totalScore)
                          {
                            ++this.resultStage;
                          }
                        break;
                      }
                  }
                // OK label in the lower left; key 160 in run skips the counting or leaves.
                drawOutlinedString(g, "\u786e\u5b9a", 0, 320 - lineHeight, 0, 16777215);
                break;
              }
            // Chapter selection: one row per unlocked chapter, 20 px apart, with the selected row
            // highlighted behind its label.
            case 17:
              {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(getImage(44), 0, 0, 20);
                g.setColor(13999203);
                for (int i = 0; i < this.chaptersOpen; ++i)
                  {
                    if (i == this.chapterIndex)
                      {
                        g.fillRect(71, this.panelY + 43 + i * 20, 98, 18);
                      }
                    // Frame height 98 / chapterCount gives 14 px per chapter label in the strip
                    // image.
                    drawFrameSprite(g, i, getImage(45), 76, this.panelY + 45 + i * 20, 0, 20, 88, 98 / this.chapterCount);
                  }
                drawPrevArrow(g, 0, 320);
                drawNextArrow(g, 240, 320);
                break;
              }
            // Intro timeline by introTimer: three panels, each a black gap, the image alone, then
            // the image with its wrapped text; the third adds white flashes and alternation with
            // image 4 before chapter selection at 230.
            case 18:
              {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // Frames 0 to 9, 80 to 89 and 160 to 169 draw nothing beyond the black fill.
                if (this.introTimer >= 10)
                  {
                    if (this.introTimer < 20)
                      {
                        g.drawImage(getImage(1), this.introX, this.introY, 20);
                      }
                    else if (this.introTimer < 80)
                      {
                        g.drawImage(getImage(1), this.introX, this.introY, 20);
                        g.setColor(16777215);
                        for (int i = 0; i < this.introLines[0].length; ++i)
                          {
                            g.drawString(this.introLines[0][i], this.introX, this.introY + 100 + 10 + i * 25, 20);
                          }
                      }
                    else if (this.introTimer >= 90)
                      {
                        if (this.introTimer < 100)
                          {
                            g.drawImage(getImage(2), this.introX, this.introY, 20);
                          }
                        else if (this.introTimer < 160)
                          {
                            g.drawImage(getImage(2), this.introX, this.introY, 20);
                            g.setColor(16777215);
                            for (int i = 0; i < this.introLines[1].length; ++i)
                              {
                                g.drawString(this.introLines[1][i], this.introX, this.introY + 100 + 10 + i * 25, 20);
                              }
                          }
                        else if (this.introTimer >= 170)
                          {
                            if (this.introTimer < 180)
                              {
                                g.drawImage(getImage(3), this.introX, this.introY, 20);
                              }
                            else if (this.introTimer < 190)
                              {
                                g.drawImage(getImage(3), this.introX, this.introY, 20);
                                // During 180 to 189 the panel is covered white when introTimer mod
                                // 4 is 3, one frame in four.
                                if (this.introTimer % 4 > 2)
                                  {
                                    g.setColor(16777215);
                                    g.fillRect(this.introX, this.introY, 176, 100);
                                  }
                              }
                            else if (this.introTimer < 200)
                              {
                                // From 190 the panel alternates between image 3 and image 4 each
                                // frame.
                                if (this.introTimer % 2 == 0)
                                  {
                                    g.drawImage(getImage(3), this.introX, this.introY, 20);
                                  }
                                else
                                  {
                                    g.drawImage(getImage(4), this.introX, this.introY, 20);
                                  }
                              }
                            else if (this.introTimer < 230)
                              {
                                if (this.introTimer % 2 == 0)
                                  {
                                    g.drawImage(getImage(3), this.introX, this.introY, 20);
                                  }
                                else
                                  {
                                    g.drawImage(getImage(4), this.introX, this.introY, 20);
                                  }
                                g.setColor(16777215);
                                for (int i = 0; i < this.introLines[2].length; ++i)
                                  {
                                    g.drawString(this.introLines[2][i], this.introX, this.introY + 100 + 10 + i * 25, 20);
                                  }
                              }
                            else
                              {
                                this.changeState((byte)17, 7, null);
                              }
                          }
                      }
                  }
                ++this.introTimer;
                break;
              }
            case 23:
              {
                // The choice that an Actor of state 3 opens, drawn like the in-game menu of state
                // 31 but without the level, which would go on moving behind it.
                g.drawImage(getImage(43), this.panelX, this.panelY, 20);
                for (int i = 0; i < this.choiceCount; ++i)
                  {
                    if (i == this.choiceIndex)
                      {
                        g.setColor(13999203);
                        g.fillRect(68, this.panelY + 43 + i * this.menuRowHeight, 103, 23);
                      }
                    if (this.choiceTexts[i] != null)
                      {
                        g.setColor(7492405);
                        g.drawString(this.choiceTexts[i], 73, this.panelY + 45 + i * this.menuRowHeight, 20);
                      }
                  }
                break;
              }
            // In-game menu drawn over the level; drawWorld still updates actors each frame, but
            // the countdown code of state 10 does not run here.
            case 31:
              {
                drawWorld(g);
                g.drawImage(getImage(43), this.panelX, this.panelY, 20);
                g.setColor(13999203);
                for (int i = 0; i < this.menuLabelCount; ++i)
                  {
                    if (i == menuSelection)
                      {
                        g.fillRect(68, this.panelY + 43 + i * this.menuRowHeight, 103, 23);
                      }
                    // Each row is one frame of the label strip, 90 / 5 = 18 px tall.
                    drawFrameSprite(g, i, getImage(40), 73, this.panelY + 45 + i * this.menuRowHeight, 0, 20, 93, 90 / this.menuLabelCount);
                  }
                // Row 2 also shows the sound state icon.
                drawFrameSprite(g, soundEnabled ? 0 : 1, getImage(41), 133, this.panelY + 45 + 2 * this.menuRowHeight, 0, 20, 18, 18);
                drawPrevArrow(g, 0, 320);
                drawNextArrow(g, 240, 320);
                break;
              }
            // Main menu over the title animation, showing one label frame at a time, 147 / 7 = 21
            // px tall.
            case 40:
              {
                clearScreen(g, 0);
                drawSceneAnimation(g);
                drawFrameSprite(g, this.menuIndex, getImage(39), 81, 280, 0, 20, 78, 147 / menuLabelsMain.length);
                if (this.menuIndex == 3)
                  {
                    drawFrameSprite(g, soundEnabled ? 1 : 0, getImage(42), 131, 280, 0, 20, 20, 21);
                  }
                int leftOffset = 0;
                int rightOffset = 0;
                if (this.flashLeft)
                  {
                    // The nudged arrow moves 2 px outward on odd frames while flashFrames counts
                    // down.
                    leftOffset = ((this.flashFrames % 2 == 0) ? 0 : 2);
                  }
                if (this.flashRight)
                  {
                    rightOffset = ((this.flashFrames % 2 == 0) ? 0 : 2);
                  }
                drawDirectImage(g, getImage(58), 55 - leftOffset, 281, 0);
                // Transform 2 mirrors the arrow horizontally for the right side.
                drawDirectImage(g, getImage(58), rightOffset + 164, 281, 2);
                if (this.flashFrames > 0)
                  {
                    --this.flashFrames;
                    // While frames remain the flags are kept; the first frame at 0 clears both.
                    break;
                  }
                this.flashRight = false;
                this.flashLeft = false;
                break;
              }
            case 41:
              {
                // The tip shows once per flag. Play waits until the dialog is closed and the flag
                // cleared, because introTicks only counts after that.
                if (this.showTip1)
                  {
                    switch (this.tutorialStep)
                      {
                        case 0:
                          {
                            showDialog("\u6e38\u620f\u63d0\u793a", "\u4ece\u5de6\u81f3\u53f3\u6309\u4e0b\u5c4f\u5e55\u4e0b\u65b9\u56fe\u793a\u4e2d\u5bf9\u5e94\u7684\u65b9\u5411\u952e\u3002\u6b63\u786e\u6309\u5bf9\u4e00\u7ec44\u4e2a\u53ef\u4ee5\u589e\u52a0\u84c4\u529b\u69fd\u7684\u5206\u6570\u3002\u5f53\u84c4\u529b\u69fd\u6ee1\u65f6\u5373\u53ef\u80dc\u5229\u3002", 0);
                            this.tutorialStep++;
                            break;
                          }
                        case 1:
                          {
                            if (canSkipDialog)
                              {
                                hideDialog();
                                this.tutorialStep++;
                              }
                            break;
                          }
                        case 2:
                          {
                            this.showTip1 = false;
                            break;
                          }
                      }
                  }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(getImage(15), 0, 0, 20);
                // Background gauge along the bottom 30 px and the score bar at the right edge.
                this.drawGauge(g, 0, gaugeY, gaugeW, gaugeH, false);
                this.drawGauge(g, pieceX, pieceY, pieceSize, pieceH, true);
                this.drawTimer(g);
                this.minigameActors[0].update();
                this.minigameActors[1].update();
                this.minigameActors[1].drawSprite(g, 90, 190, false, false);
                this.minigameActors[0].drawSprite(g, 150, 190, false, false);
                // During play the four items are drawn 30 px apart from queueX.
                if (this.minigameState == 0)
                  {
                    for (int i = 0; i < this.minigameQueue.size(); ++i)
                      {
                        ((Actor)this.minigameQueue.elementAt(i)).update();
                        ((Actor)this.minigameQueue.elementAt(i)).drawSprite(g, this.queueX + i * 30, 305, false, false);
                      }
                  }
                // The figure's action 1 returns to action 0 when it ends.
                if (this.minigameActors[0].getState() == 1 && this.minigameActors[0].isFinished())
                  {
                    this.minigameActors[0].applyAction(0, true);
                  }
                // All four keys matched: when the last item's action 4 to 7 ends, the figure plays
                // action 1 and every item action 12; when that ends the round scores 10 and a new
                // sequence is drawn. Six rounds reach the goal of 60.
                if (this.sequenceIndex >= this.sequence.length)
                  {
                    final Actor last = (Actor)this.minigameQueue.elementAt(this.sequenceIndex - 1);
                    switch (last.getState())
                      {
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                          {
                            if (last.isFinished())
                              {
                                this.minigameActors[0].applyAction(1, true);
                                for (int i = 0; i < this.minigameQueue.size(); ++i)
                                  {
                                    ((Actor)this.minigameQueue.elementAt(i)).applyAction(12, false);
                                  }
                              }
                            break;
                          }
                        case 12:
                          {
                            if (last.isFinished())
                              {
                                this.score += 10;
                                this.shuffleQueue();
                              }
                            break;
                          }
                      }
                  }
                else if (this.wrongInput)
                  {
                    // A wrong key shows image 18 above the gauge; when the missed item's action
                    // ends the sequence is redrawn, so the round restarts without scoring.
                    g.drawImage(getImage(18), 102, gaugeY - 18 - 5, 20);
                    final Actor actor = (Actor)this.minigameQueue.elementAt(this.sequenceIndex);
                    if (actor.isFinished())
                      {
                        this.shuffleQueue();
                      }
                  }
                // Countdown: from introTicks 5 to 14 frame 0 of image 17, from 15 to 29 the whole
                // image, then its two halves slide apart 30 px per tick; at tick 34 the move
                // reaches 120 and play starts.
                if (this.minigameState == -1)
                  {
                    if (this.introTicks >= 5)
                      {
                        if (this.introTicks < 15)
                          {
                            drawFrameSprite(g, 0, getImage(17), 82, 320 - gaugeH - 5, 0, 36, 38, 36);
                          }
                        else if (this.introTicks < 30)
                          {
                            g.drawImage(getImage(17), 82, 320 - gaugeH - 5, 36);
                          }
                        else
                          {
                            final int move = (this.introTicks - 30) * 30;
                            drawFrameSprite(g, 0, getImage(17), 82 - move, 320 - gaugeH - 5, 0, 36, 38, 36);
                            drawFrameSprite(g, 1, getImage(17), move + 120, 320 - gaugeH - 5, 0, 36, 38, 36);
                            if (move >= 120)
                              {
                                this.minigameState = 0;
                              }
                          }
                      }
                    // introTicks counts only once the tip flag is cleared, so the countdown waits
                    // for the tutorial dialog.
                    if (!this.showTip1)
                      {
                        ++this.introTicks;
                      }
                  }
                else if (this.minigameState == 0)
                  {
                    // One tick per frame; if the goal and the time limit are both reached on the
                    // same frame, the loss check runs second and decides.
                    --timeLimit;
                    if (this.score >= this.goalScore)
                      {
                        this.endTicks = 0;
                        this.minigameState = 1;
                      }
                    if (timeLimit <= 0)
                      {
                        this.endTicks = 0;
                        this.minigameState = 2;
                      }
                  }
                else if (this.endTicks < 20)
                  {
                    // Result banner frame minigameState - 1 rises 20 px per tick from the bottom
                    // and stops at y 143, reached at tick 9; after 20 ticks the minigame ends.
                    ++this.endTicks;
                    int offsetY = 320 - this.endTicks * 20;
                    if (offsetY < 143)
                      {
                        offsetY = 143;
                      }
                    drawFrameSprite(g, this.minigameState - 1, getImage(16), 72, offsetY, 0, 20, 95, 33);
                  }
                else
                  {
                    // flags[3] receives 1 for a win, 2 for a loss. Flags 3 free this minigame and
                    // show the loading screen but load nothing, so the level, entered from with
                    // flags 5, resumes as it was.
                    minigameFinished = true;
                    flags[3] = this.minigameState;
                    this.changeState((byte)10, 3, null);
                  }
                break;
              }
            case 42:
              {
                // Same tutorial flow as state 41 with its own tip flag.
                if (this.showTip2)
                  {
                    switch (this.tutorialStep)
                      {
                        case 0:
                          {
                            showDialog("\u6e38\u620f\u63d0\u793a", "\u5de6\u53f3\u7bad\u5934\u7684\u5c0f\u7403\u8fdb\u5165\u5de6\u4fa7\u84dd\u8272\u533a\u57df\u65f6\uff0c\u6309\u4e0b\u5bf9\u5e94\u7684\u65b9\u5411\u952e\u3002\u6b63\u786e\u6309\u5bf9\u4e00\u4e2a\u53ef\u4ee5\u589e\u52a0\u84c4\u529b\u69fd\u7684\u5206\u6570\u3002\u5f53\u84c4\u529b\u69fd\u6ee1\u65f6\u5373\u53ef\u80dc\u5229\u3002", 0);
                            this.tutorialStep++;
                            break;
                          }
                        case 1:
                          {
                            if (canSkipDialog)
                              {
                                hideDialog();
                                this.tutorialStep++;
                              }
                            break;
                          }
                        case 2:
                          {
                            this.showTip2 = false;
                            break;
                          }
                      }
                  }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(getImage(15), 0, 0, 20);
                this.drawGauge(g, 0, gaugeY, gaugeW, gaugeH, false);
                // Three nested bars span x 15 to 24; run accepts keys only for an item whose posX
                // is between 11 and 29.
                g.setColor(2180292);
                g.fillRect(15, gaugeY + 4, 10, gaugeH - 8);
                g.setColor(1429734);
                g.fillRect(16, gaugeY + 4, 8, gaugeH - 8);
                g.setColor(8251637);
                g.fillRect(17, gaugeY + 4, 6, gaugeH - 8);
                this.drawGauge(g, pieceX, pieceY, pieceSize, pieceH, true);
                this.drawTimer(g);
                g.drawImage(getImage(13), 90, 190, 20);
                this.minigameActors[0].update();
                this.minigameActors[0].drawSprite(g, 130, 214, false, false);
                // The figure's action 5 returns to action 4 when it ends.
                if (this.minigameActors[0].getState() == 5 && this.minigameActors[0].isFinished())
                  {
                    this.minigameActors[0].applyAction(4, true);
                  }
                // Items are drawn, then moved 4 px left while getState is even; odd actions play
                // in place.
                if (this.minigameState == 0)
                  {
                    for (int i = 0; i < this.minigameQueue.size(); ++i)
                      {
                        final Actor actor = (Actor)this.minigameQueue.elementAt(i);
                        actor.update();
                        actor.drawSprite(g, actor.posX, actor.posY, false, false);
                        if (actor.getState() % 2 != 1)
                          {
                            actor.posX -= 4;
                          }
                      }
                  }
                // Items whose odd action has finished are taken out of the queue.
                for (int i = 0; i < this.minigameQueue.size(); ++i)
                  {
                    final Actor sprite = (Actor)this.minigameQueue.elementAt(i);
                    if (sprite.getState() % 2 == 1 && sprite.isFinished())
                      {
                        this.minigameQueue.removeElementAt(i);
                      }
                  }
                if (this.minigameState == -1)
                  {
                    if (this.introTicks >= 5)
                      {
                        if (this.introTicks < 15)
                          {
                            drawFrameSprite(g, 0, getImage(17), 82, 320 - gaugeH - 5, 0, 36, 38, 36);
                          }
                        else if (this.introTicks < 30)
                          {
                            g.drawImage(getImage(17), 82, 320 - gaugeH - 5, 36);
                          }
                        else
                          {
                            final int move = (this.introTicks - 30) * 30;
                            drawFrameSprite(g, 0, getImage(17), 82 - move, 320 - gaugeH - 5, 0, 36, 38, 36);
                            drawFrameSprite(g, 1, getImage(17), move + 120, 320 - gaugeH - 5, 0, 36, 38, 36);
                            if (move >= 120)
                              {
                                this.minigameState = 0;
                              }
                          }
                      }
                    if (!this.showTip2)
                      {
                        ++this.introTicks;
                      }
                  }
                else if (this.minigameState == 0)
                  {
                    // A new item spawns every 10 ticks at x 230 with action 0 or 2 at random;
                    // timeLimit 420 makes the first spawn happen on the first tick of play.
                    if (timeLimit % 10 == 0)
                      {
                        final Actor actor = spawnActor(9, 0, false);
                        // randomInt(0, 0, 100) % 2 << 1 groups as (r % 2) << 1, giving 0 or 2.
                        actor.applyAction(randomInt(0, 0, 100) % 2 << 1, true);
                        actor.posX = 230;
                        actor.posY = 305;
                        this.minigameQueue.addElement(actor);
                      }
                    --timeLimit;
                    if (this.score >= this.goalScore)
                      {
                        this.endTicks = 0;
                        this.minigameState = 1;
                      }
                    if (timeLimit <= 0)
                      {
                        this.endTicks = 0;
                        this.minigameState = 2;
                      }
                  }
                else if (this.endTicks < 20)
                  {
                    ++this.endTicks;
                    int offsetY = 320 - this.endTicks * 20;
                    if (offsetY < 143)
                      {
                        offsetY = 143;
                      }
                    drawFrameSprite(g, this.minigameState - 1, getImage(16), 72, offsetY, 0, 20, 95, 33);
                  }
                else
                  {
                    minigameFinished = true;
                    flags[3] = this.minigameState;
                    this.changeState((byte)10, 3, null);
                  }
                break;
              }
            case 43:
              {
                if (this.showTip3)
                  {
                    switch (this.tutorialStep)
                      {
                        case 0:
                          {
                            showDialog("\u6e38\u620f\u63d0\u793a", "\u5c3d\u91cf\u5728\u6ed1\u6746\u79fb\u52a8\u5230\u4e2d\u592e\u7ea2\u8272\u533a\u57df\u65f6\uff0c\u6309\u4e0b5\u952e\u3002\u5728\u4e0d\u540c\u7684\u533a\u57df\u6309\u952e\u53ef\u4ee5\u589e\u52a0\u84c4\u529b\u69fd\u4e00\u5b9a\u7684\u5206\u6570\u3002\u5f53\u84c4\u529b\u69fd\u6ee1\u65f6\u5373\u53ef\u80dc\u5229\u3002", 0);
                            this.tutorialStep++;
                            break;
                          }
                        case 1:
                          {
                            if (canSkipDialog)
                              {
                                hideDialog();
                                this.tutorialStep++;
                              }
                            break;
                          }
                        case 2:
                          {
                            this.showTip3 = false;
                            break;
                          }
                      }
                  }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(getImage(15), 0, 0, 20);
                this.drawGauge(g, 0, gaugeY, gaugeW, gaugeH, false);
                this.drawGauge(g, pieceX, pieceY, pieceSize, pieceH, true);
                this.drawTimer(g);
                this.minigameActors[0].update();
                this.minigameActors[1].update();
                this.minigameActors[2].update();
                // The two figures flank the slider track drawn at slideX, slideY.
                this.minigameActors[0].drawSprite(g, 155, 190, false, false);
                this.minigameActors[1].drawSprite(g, 85, 190, false, false);
                g.drawImage(getImage(14), slideX, slideY, 20);
                if (this.minigameState == 0)
                  {
                    // The slider is drawn at slideX + posX, during play only.
                    this.minigameActors[2].drawSprite(g, slideX + this.minigameActors[2].posX, this.minigameActors[2].posY, false, false);
                  }
                if (this.minigameState == -1)
                  {
                    if (this.introTicks >= 5)
                      {
                        if (this.introTicks < 15)
                          {
                            drawFrameSprite(g, 0, getImage(17), 82, 320 - gaugeH - 5, 0, 36, 38, 36);
                          }
                        else if (this.introTicks < 30)
                          {
                            g.drawImage(getImage(17), 82, 320 - gaugeH - 5, 36);
                          }
                        else
                          {
                            final int move = (this.introTicks - 30) * 30;
                            drawFrameSprite(g, 0, getImage(17), 82 - move, 320 - gaugeH - 5, 0, 36, 38, 36);
                            drawFrameSprite(g, 1, getImage(17), move + 120, 320 - gaugeH - 5, 0, 36, 38, 36);
                            if (move >= 120)
                              {
                                this.minigameState = 0;
                              }
                          }
                      }
                    if (!this.showTip3)
                      {
                        ++this.introTicks;
                      }
                  }
                else if (this.minigameState == 0)
                  {
                    // Finished actions return to their loops: figure 0 from 3 to 2, the other two
                    // from 1 to 0.
                    if (this.minigameActors[0].getState() == 3 && this.minigameActors[0].isFinished())
                      {
                        this.minigameActors[0].applyAction(2, true);
                      }
                    if (this.minigameActors[1].getState() == 1 && this.minigameActors[1].isFinished())
                      {
                        this.minigameActors[1].applyAction(0, true);
                      }
                    if (this.minigameActors[2].getState() == 1 && this.minigameActors[2].isFinished())
                      {
                        this.minigameActors[2].applyAction(0, true);
                      }
                    // The slider moves 6 px per frame between 0 and 143: 0, 6, …, 138, then 144
                    // clamped to 143, 24 frames per pass; each end enables one press.
                    if (this.slideRight)
                      {
                        this.minigameActors[2].posX += 6;
                        if (this.minigameActors[2].posX >= 143)
                          {
                            this.minigameActors[2].posX = 143;
                            this.slideRight = false;
                            this.slideReady = true;
                          }
                      }
                    else
                      {
                        this.minigameActors[2].posX -= 6;
                        if (this.minigameActors[2].posX <= 0)
                          {
                            this.minigameActors[2].posX = 0;
                            this.slideRight = true;
                            this.slideReady = true;
                          }
                      }
                    --timeLimit;
                    if (this.score >= this.goalScore)
                      {
                        this.endTicks = 0;
                        this.minigameState = 1;
                      }
                    if (timeLimit <= 0)
                      {
                        this.endTicks = 0;
                        this.minigameState = 2;
                      }
                  }
                else if (this.endTicks < 20)
                  {
                    ++this.endTicks;
                    int offsetY = 320 - this.endTicks * 20;
                    if (offsetY < 143)
                      {
                        offsetY = 143;
                      }
                    drawFrameSprite(g, this.minigameState - 1, getImage(16), 72, offsetY, 0, 20, 95, 33);
                  }
                else
                  {
                    minigameFinished = true;
                    flags[3] = this.minigameState;
                    this.changeState((byte)10, 3, null);
                  }
                break;
              }
            case 45:
              {
                clearScreen(g, 0);
                g.setColor(16777215);
                g.drawImage(getImage(28), 0, 0, 20);
                final int textX = 240 - currentFont.stringWidth(this.pageTexts[0]) >> 1;
                final int textY = 320 - this.pageTexts.length * 30 >> 1;
                g.setFont(currentFont);
                for (int i = 0; i < this.pageTexts.length; ++i)
                  {
                    g.drawString(this.pageTexts[i], textX, textY + i * 30, 20);
                  }
                // Soft key labels: OK on the left, back or exit on the right, 2 px above the
                // bottom text row.
                g.drawString("\u786e\u5b9a", 0, 320 - lineHeight - 2, 20);
                g.drawString("\u8fd4\u56de", 240 - currentFont.stringWidth("\u8fd4\u56de"), 320 - lineHeight - 2, 20);
                break;
              }
            case 46:
              {
                clearScreen(g, 0);
                g.setColor(16777215);
                final int textX = 240 - currentFont.stringWidth(this.pageTexts[0]) >> 1;
                final int textY = 320 - this.pageTexts.length * 30 >> 1;
                for (int i = 0; i < this.pageTexts.length; ++i)
                  {
                    g.drawString(this.pageTexts[i], textX, textY + i * 30, 20);
                  }
                g.drawString("\u786e\u5b9a", 0, 320 - lineHeight - 2, 20);
                g.drawString("\u8fd4\u56de", 240 - currentFont.stringWidth("\u8fd4\u56de"), 320 - lineHeight - 2, 20);
                break;
              }
            case 47:
              {
                clearScreen(g, 0);
                g.setColor(16777215);
                g.drawImage(getImage(28), 0, 0, 20);
                final int textX = 240 - currentFont.stringWidth(this.pageTexts[0]) >> 1;
                final int textY = 320 - this.pageTexts.length * 30 >> 1;
                for (int i = 0; i < this.pageTexts.length; ++i)
                  {
                    g.drawString(this.pageTexts[i], textX, textY + i * 30, 20);
                  }
                g.drawString("\u786e\u5b9a", 0, 320 - lineHeight - 2, 20);
                g.drawString("\u9000\u51fa", 240 - currentFont.stringWidth("\u9000\u51fa"), 320 - lineHeight - 2, 20);
                break;
              }
            case 48:
              {
                clearScreen(g, 0);
                g.setColor(16777215);
                final int textX = 240 - currentFont.stringWidth(this.pageTexts[0]) >> 1;
                final int textY = 320 - this.pageTexts.length * 30 >> 1;
                for (int i = 0; i < this.pageTexts.length; ++i)
                  {
                    g.drawString(this.pageTexts[i], textX, textY + i * 30, 20);
                  }
                g.drawString("\u786e\u5b9a", 0, 320 - lineHeight - 2, 20);
                g.drawString("\u8fd4\u56de", 240 - currentFont.stringWidth("\u8fd4\u56de"), 320 - lineHeight - 2, 20);
                break;
              }
          }
        // Overlays are skipped entirely while the in-game menu is up, apart from the banner at the
        // end.
        if (!inGameMenu)
          {
            if (wipeActive)
              {
                if (wipeActive)
                  {
                    // Odd modes count up to 10, covering the screen; even modes count down to 0,
                    // uncovering it. Mode -1 counts without drawing.
                    if (wipeMode % 2 == 1)
                      {
                        ++wipeStep;
                        if (wipeStep >= 10)
                          {
                            wipeDone = true;
                            wipeActive = false;
                            wipeStep = 10;
                          }
                      }
                    else
                      {
                        --wipeStep;
                        if (wipeStep < 0)
                          {
                            wipeDone = true;
                            wipeActive = false;
                            wipeStep = 0;
                          }
                      }
                  }
                if (wipeMode != -1)
                  {
                    g.setColor(0);
                    // progress is wipeStep / 10 in 16.16 fixed point.
                    final int progress = Math.min((wipeStep << 16) / 10, 65536);
                    if (!wipeDone)
                      {
                        // A 20 by 15 grid of blocks, each growing from its top-left corner, with
                        // blocks further right and down growing faster by row × col / 32. At step
                        // 5 (32768) block row 4, col 4 scales by 32768 + 65536 × 16 / 64 = 49152,
                        // three quarters of full size.
                        for (int row = 0; row < 15; ++row)
                          {
                            for (int col = 0; col < 20; ++col)
                              {
                                final int blockX = col * 240 / 20;
                                final int blockY = row * 320 / 15;
                                final int blockW = (col + 1) * 240 / 20 - blockX;
                                final int blockH = (row + 1) * 320 / 15 - blockY;
                                final int scale = Math.min(progress + progress * 2 * (row * col) / 64, 65536);
                                g.fillRect(blockX, blockY, blockW * scale / 65536, blockH * scale / 65536);
                              }
                          }
                      }
                    else if (wipeMode % 2 == 1)
                      {
                        // After a closing wipe the screen stays fully black.
                        g.fillRect(0, 0, 240, 320);
                      }
                  }
              }
            // Black covers everything while a loaded level waits for its first wipe or while a
            // closing wipe has finished.
            if (screenCleared || wipeStep >= 10)
              {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
              }
            if (dialogActive)
              {
                // Key 144 reveals the whole page while it is still typing, closes the dialog on
                // the last page, and otherwise turns to the next page.
                if (pressed(144))
                  {
                    clearKeys();
                    if (visibleChars < dialogChars[0].length)
                      {
                        visibleChars = dialogChars[0].length;
                      }
                    else if (dialogFinished)
                      {
                        hideDialog();
                      }
                    else
                      {
                        advanceDialogText();
                      }
                  }
                if (dialogActive)
                  {
                    if (dialogIcon != 0)
                      {
                        // The icon sits right-aligned just above the text panel.
                        g.drawImage(dialogIconImage, 240 - dialogIconImage.getWidth(), textPanelY - dialogIconImage.getHeight(), 20);
                      }
                    drawPanel(g, 0, textPanelY, 240, textPanelH);
                    drawPanel(g, 5, dialogTitleY, dialogNameW, dialogTitleH);
                    drawOutlinedString(g, dialogTitle, dialogTitleX, dialogTextY + 2, 2108462, 16777215);
                    // Character i goes to column i mod charsPerLine and row i / charsPerLine; an
                    // '&' in row 0 marks a highlighted position, drawn from dialogChars[1] in its
                    // own colors.
                    for (int i = 0; i < visibleChars; ++i)
                      {
                        final char ch = dialogChars[0][i];
                        if (ch == '&')
                          {
                            drawOutlinedChar(g, dialogChars[1][i], 10 + i % charsPerLine * charWidth, dialogLineY + i / charsPerLine * lineHeight + 2, 2359296, 16776960);
                          }
                        else
                          {
                            drawOutlinedChar(g, dialogChars[0][i], 10 + i % charsPerLine * charWidth, dialogLineY + i / charsPerLine * lineHeight + 2, 2108462, 16777215);
                          }
                      }
                    // charTick alternates 0 and 1, so a character is added every second frame.
                    if (charTick++ > 0 && visibleChars < dialogChars[0].length)
                      {
                        ++visibleChars;
                        charTick = 0;
                      }
                  }
              }
            if (creditsActive)
              {
                // The first key shows all credits at once, the second marks them done for the
                // script.
                if (pressed(144))
                  {
                    if (creditsVisible < creditHeight)
                      {
                        creditsVisible = creditHeight;
                      }
                    else
                      {
                        creditsDone = true;
                      }
                    clearKeys();
                  }
                else if (creditsVisible < creditHeight)
                  {
                    ++creditsVisible;
                  }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                // The clip grows 1 px per frame from creditTop, revealing the lines downward.
                g.setClip(0, creditTop, 240, creditsVisible);
                for (int i = 0; i < creditCount; ++i)
                  {
                    g.drawString(creditLines[i], 12, creditTop + (lineHeight + 2) * i, 0);
                  }
                g.setClip(0, 0, 240, 320);
              }
            if (hintActive)
              {
                clearScreen(g, 0);
                if (hintImage != null)
                  {
                    g.drawImage(hintImage, hintImageX, hintImageY, 20);
                  }
                if (hintHasText)
                  {
                    g.setColor(16777215);
                    for (int i = 0; i < hintLines.length; ++i)
                      {
                        g.drawString(hintLines[i], 10, hintTextY + (lineHeight + 2) * i, 20);
                      }
                  }
                // A hint closes itself once hintTicks passes 60.
                if (++hintTicks > 60)
                  {
                    hideHint();
                  }
              }
            // Alternates black and white each frame; flashDone is set once flashTimer passes
            // flashLength, and the script then clears the flash.
            if (flashActive)
              {
                if (flashTimer % 2 == 0)
                  {
                    g.setColor(0);
                  }
                else
                  {
                    g.setColor(16777215);
                  }
                g.fillRect(0, 0, 240, 320);
                if (flashTimer++ > flashLength)
                  {
                    flashDone = true;
                  }
              }
            if (this.helpVisible)
              {
                // Key 32 pages forward while more lines remain; there is no way back. Key 64
                // closes the panel and drops image 46.
                if (pressed(32))
                  {
                    if (this.scrollOffset + this.helpLinesPerPage < this.helpLines.length)
                      {
                        this.scrollOffset += this.helpLinesPerPage;
                      }
                  }
                else if (pressed(64))
                  {
                    imageCache[46] = null;
                    this.helpLines = null;
                    this.helpVisible = false;
                  }
                if (this.helpLines != null)
                  {
                    g.drawImage(getImage(43), this.panelX, this.panelY, 20);
                    drawFrameSprite(g, this.helpPage, getImage(48), 82, this.panelY + 40, 0, 20, 76, 18);
                    // Frame 1 of image 46 sits at the lower right; frame 0 at the lower left shows
                    // while more pages remain.
                    drawFrameSprite(g, 1, getImage(46), this.panelX + 176 - 29 - 10, this.panelY + 208 - 15 - 10, 0, 20, 29, 15);
                    if (this.helpLinesPerPage + this.scrollOffset < this.helpLines.length)
                      {
                        drawFrameSprite(g, 0, getImage(46), this.panelX + 10, this.panelY + 208 - 15 - 10, 0, 20, 29, 15);
                      }
                    g.setColor(7492405);
                    for (int i = 0; i < this.helpLinesPerPage; ++i)
                      {
                        if (i + this.scrollOffset < this.helpLines.length)
                          {
                            g.drawString(this.helpLines[i + this.scrollOffset], this.panelX + 15, this.panelY + 60 + i * (lineHeight + 2), 20);
                          }
                      }
                  }
              }
          }
        // The banner is drawn last, even over the in-game menu; run closes it.
        if (bannerActive)
          {
            drawPanel(g, 0, bannerY, 240, bannerH);
            drawOutlinedString(g, bannerText, bannerX, bannerTextY, 2108462, 16777215);
          }
      }
    
    /**
     * Updates and draws the level for one frame: applies the shake, adds pending spawns, updates
     * actors, removes flagged ones, sorts, moves the camera, then draws the buffered ground, the
     * actors, tile group 2 and the HUD, in that order.
     */
    private void drawWorld(final Graphics g)
      {
        if (screenShaking)
          {
            // translate adds to this Graphics' origin, so the shake offset applies to everything
            // drawn later in this paint.
            g.translate(shakeX[shakeTimer % 4], shakeY[shakeTimer % 4]);
            if (shakeTimer++ > shakeLength)
              {
                shakeDone = true;
                g.translate(0, 0);
              }
          }
        // Pending spawns are swapped from nextSpawnSlot into the slots right after the live
        // actors, which then count as live.
        if (pendingSpawnCount > 0)
          {
            for (int i = 0; i < pendingSpawnCount; ++i)
              {
                final int slot = i + actorCount;
                final Actor swapped = actors[nextSpawnSlot];
                actors[nextSpawnSlot] = actors[slot];
                actors[slot] = swapped;
                actors[slot].index = slot;
                actors[nextSpawnSlot].reset();
                addVisibleActor(slot);
                ++nextSpawnSlot;
              }
            actorCount += pendingSpawnCount;
            pendingSpawnCount = 0;
          }
        // Actors with state 2 in sequence 2 get this extra update, so they advance two steps per
        // frame.
        for (int i = 0; i < actorCount; ++i)
          {
            if (actors[i].state == 2 && actors[i].getState() == 2)
              {
                actors[i].update();
              }
          }
        for (int i = 0; i < actorCount; ++i)
          {
            actors[i].update();
          }
        for (int i = 0; i < actorCount; ++i)
          {
            final Actor obj = actors[i];
            // Flag 64 removes an actor: a scene object is reset in its own slot with flag 28,
            // keeping slot and index; any other actor is reset and moved out of the live range,
            // and actorCount drops by one. The visible list is rebuilt after each removal.
            if (obj.hasFlag(64))
              {
                final int slot = obj.index;
                if (slot < sceneObjectCount)
                  {
                    actors[slot].reset();
                    actors[slot].index = slot;
                    actors[slot].setFlag(28, true);
                  }
                else
                  {
                    for (int j = slot; j < actorCount && slot < actorCount; ++j)
                      {
                        if (actors[j].index >= 0)
                          {
                            --actors[j + 1].index;
                            actors[j].index = -1;
                            actors[j].reset();
                            final Actor actor = actors[j + 1];
                            actors[j + 1] = actors[j];
                            actors[j] = actor;
                          }
                      }
                    --actorCount;
                  }
                refreshVisibleActors();
              }
          }
        // Depth order before drawing, so nearer actors are drawn later.
        sortActors(visibleActors, visibleCount);
        // Eases the camera toward its target once per frame.
        updateCamera(false);
        if (tileImages != null)
          {
            final int prevClipW = g.getClipWidth();
            final int prevClipH = g.getClipHeight();
            final int camX = cameraX;
            final int camY = cameraY;
            // Cell ranges of the view, clamped to the map.
            int cellMinX = camX >> tileShiftX;
            // The shifts group as (camX + 240) >> tileShiftX; with camX 100 and 16 px cells the
            // columns are 6 to 21 before clamping.
            int cellMaxX = camX + 240 >> tileShiftX;
            int cellMinY = camY / cellH;
            int cellMaxY = camY + 320 >> tileShiftY;
            if (cellMinY < 0)
              {
                cellMinY = 0;
              }
            if (cellMaxY >= mapRows)
              {
                cellMaxY = mapRows - 1;
              }
            if (cellMinX < 0)
              {
                cellMinX = 0;
              }
            if (cellMaxX >= mapCols)
              {
                cellMaxX = mapCols - 1;
              }
            if (tilesReady)
              {
                // After a jump the whole visible range is drawn into the buffer.
                if (cameraJump)
                  {
                    drawLeft = cellMinX;
                    drawRight = cellMaxX;
                    drawTop = cellMinY;
                    drawBottom = cellMaxY;
                    drawTileLayer(bufferGraphics, drawLeft, drawTop, drawRight, drawBottom, true, 0, 0);
                    cameraJump = false;
                  }
                else
                  {
                    // Otherwise only columns or rows that scrolled into view are drawn: moving
                    // right drawRight + 1 to cellMaxX, moving left cellMinX to drawLeft - 1, and
                    // the same for rows.
                    if (cellMinX != drawLeft || cellMaxX != drawRight)
                      {
                        if (cellMaxX > drawRight)
                          {
                            drawTileLayer(bufferGraphics, drawRight + 1, cellMinY, cellMaxX, cellMaxY, true, 0, 0);
                          }
                        else
                          {
                            drawTileLayer(bufferGraphics, cellMinX, cellMinY, drawLeft - 1, cellMaxY, true, 0, 0);
                          }
                        drawLeft = cellMinX;
                        drawRight = cellMaxX;
                      }
                    if (cellMinY != drawTop || cellMaxY != drawBottom)
                      {
                        if (cellMaxY > drawBottom)
                          {
                            drawTileLayer(bufferGraphics, cellMinX, drawBottom + 1, cellMaxX, cellMaxY, true, 0, 0);
                          }
                        else
                          {
                            drawTileLayer(bufferGraphics, cellMinX, cellMinY, cellMaxX, drawTop - 1, true, 0, 0);
                          }
                        drawTop = cellMinY;
                        drawBottom = cellMaxY;
                      }
                  }
                // The buffer wraps around, so the visible area may be split into up to four pieces
                final int bufX = camX % bufferWidth;
                final int bufY = camY % bufferHeight;
                // With 16 px cells the buffer is 256 × 336. For camX 200, bufX is 200 and bufEndX
                // is 440 mod 256 = 184, so the view is split: 56 px from buffer x 200, then 184 px
                // from buffer x 0 placed at screen x 56.
                final int bufEndX = (camX + 240) % bufferWidth;
                final int bufEndY = (camY + 320) % bufferHeight;
                if (bufEndX > bufX)
                  {
                    if (bufEndY > bufY)
                      {
                        drawRegionSprite(g, tileBuffer, bufX, bufY, 240, 320, 0, 0, 0, 0);
                      }
                    else
                      {
                        drawRegionSprite(g, tileBuffer, bufX, bufY, 240, 320 - bufEndY, 0, 0, 0, 0);
                        drawRegionSprite(g, tileBuffer, bufX, 0, 240, bufEndY, 0, 0, 320 - bufEndY, 0);
                      }
                  }
                else if (bufEndY > bufY)
                  {
                    drawRegionSprite(g, tileBuffer, bufX, bufY, 240 - bufEndX, 320, 0, 0, 0, 0);
                    drawRegionSprite(g, tileBuffer, 0, bufY, bufEndX, 320, 0, 240 - bufEndX, 0, 0);
                  }
                else
                  {
                    drawRegionSprite(g, tileBuffer, bufX, bufY, 240 - bufEndX, 320 - bufEndY, 0, 0, 0, 0);
                    drawRegionSprite(g, tileBuffer, bufX, 0, 240 - bufEndX, bufEndY, 0, 0, 320 - bufEndY, 0);
                    drawRegionSprite(g, tileBuffer, 0, bufY, bufEndX, 320 - bufEndY, 0, 240 - bufEndX, 0, 0);
                    drawRegionSprite(g, tileBuffer, 0, 0, bufEndX, bufEndY, 0, 240 - bufEndX, 320 - bufEndY, 0);
                  }
              }
            else
              {
                // Without the buffer both ground groups are drawn straight to the screen, offset
                // by the camera.
                drawTileLayer(g, cellMinX, cellMinY, cellMaxX, cellMaxY, false, camX, camY);
              }
            g.setClip(0, 0, prevClipW, prevClipH);
          }
        // Actors are drawn between the ground and group 2.
        for (int i = 0; i < visibleCount; ++i)
          {
            visibleActors[i].render(g);
          }
        if (tileImages != null)
          {
            final int prevClipW = g.getClipWidth();
            final int prevClipH = g.getClipHeight();
            final int camX = cameraX;
            final int camY = cameraY;
            int cellMinX = camX >> tileShiftX;
            int cellMaxX = camX + 240 >> tileShiftX;
            int cellMinY = camY / cellH;
            int cellMaxY = camY + 320 >> tileShiftY;
            if (cellMinY < 0)
              {
                cellMinY = 0;
              }
            if (cellMaxY >= mapRows)
              {
                cellMaxY = mapRows - 1;
              }
            if (cellMinX < 0)
              {
                cellMinX = 0;
              }
            if (cellMaxX >= mapCols)
              {
                cellMaxX = mapCols - 1;
              }
            // Group 2 is drawn over the actors every frame. A cell's low 12 bits hold the tile
            // number plus 1, 0 meaning empty, and the top 4 bits the transform; 0x2005 draws tile
            // 4 with transform 2.
            for (int y = cellMinY; y <= cellMaxY; ++y)
              {
                for (int x = cellMinX; x <= cellMaxX; ++x)
                  {
                    final int tileRaw = tileMap[2][y][x];
                    final int index = (tileRaw & 0xFFF) - 1;
                    final int transform = (tileRaw & 0xF000) >> 12;
                    final int destX = (x << tileShiftX) - camX;
                    final int destY = (y << tileShiftY) - camY;
                    // Sheet position: tile index modulo tiles per row gives the column, the
                    // quotient the row, each scaled by the cell shift.
                    final int sheetCol = index % tilesPerRow[2] << tileShiftX;
                    final int sheetRow = index / tilesPerRow[2] << tileShiftY;
                    if (index >= 0)
                      {
                        drawRegionSprite(g, tileImages[2], sheetCol, sheetRow, cellW, cellH, transform, destX, destY, 0);
                      }
                  }
              }
            g.setClip(0, 0, prevClipW, prevClipH);
          }
        // The HUD bar is drawn only while the hero is at least 30 px below the top of the view, so
        // the bar does not cover the hero.
        if (Actor.hero.posY - cameraY >= 30)
          {
            drawPanel(g, 0, 0, 240, 21);
            g.drawImage(getImage(60), 5, 5, 20);
            final Image img = getImage(64);
            // The counter flags[5]/flags[4], right-aligned to end near x 73 at 7 px per glyph.
            final String str = flags[5] + "/" + flags[4];
            drawDigits(g, img, str, 73 - str.length() * 7, 4, 6, 1);
            // missionSeconds 18000 gives 5 minutes and 0 seconds, shown as 05:00.
            final int minutes = missionSeconds / 3600;
            final int seconds = missionSeconds / 60 % 60;
            g.drawImage(getImage(61), 129, 5, 20);
            final String timeStr = ((minutes > 9) ? String.valueOf(minutes) : "0" + minutes) + ":" + ((seconds > 9) ? String.valueOf(seconds) : "0" + seconds);
            drawDigits(g, getImage(64), timeStr, 187, 4, 6, 1);
          }
      }
    
    /**
     * Dark box with two light outlines 2 px apart, used for the dialog, name box, banner and HUD.
     */
    private static void drawPanel(final Graphics g, final int x, final int y, final int w, final int h) {
        g.setColor(3223598);
        g.fillRect(x, y, w, h);
        g.setColor(13618890);
        g.drawRect(x, y, w, h);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
    }
    
    /**
     * Closes the in-game menu: frees its two images and returns to state 10 with flag 2 only,
     * which frees nothing for state 31 and loads nothing, so the level continues; then the last
     * track resumes.
     */
    private void resumeGame() {
        inGameMenu = false;
        imageCache[40] = null;
        imageCache[41] = null;
        changeState((byte) 10, 2, null);
        playMusic(musicTrack, musicLoops);
    }
    
    /**
     * Worker loop, one tick per iteration: key edges, input for the topmost layer, transition
     * work, then a repaint and a 50 ms wait when no transition is pending.
     */
    @Override
    public final void run() {
        while (!this.quitRequested) {
            try {
                final int keys = heldKeys;
                // pressedKeys holds keys that went down since the last tick and releasedKeys those
                // that went up.
                pressedKeys = (~prevHeldKeys & keys);
                releasedKeys = (prevHeldKeys & ~keys);
                prevHeldKeys = keys;
                ++pressTicks;
                if (pressedKeys != 0) {
                    // The same combination pressed again within 4 ticks becomes a tap for one
                    // tick; a press at tick 10 and another at tick 12 sets tapKeys at tick 12.
                    if (lastPressedKeys != 0 && pressTicks < 4 && lastPressedKeys == pressedKeys) {
                        tapKeys = pressedKeys;
                        lastPressedKeys = 0;
                    } else {
                        pressTicks = 0;
                        tapKeys = 0;
                        lastPressedKeys = pressedKeys;
                    }
                } else if (tapKeys != 0) {
                    tapKeys = 0;
                }
                // Only one layer gets input per tick, in the order pause, banner, hint, then the
                // current state; the state gets none during a transition.
                if (this.paused) {
                    if (pressed(64)) {
                        this.paused = false;
                        playMusic(musicTrack, -1);
                        clearKeys();
                    }
                } else if (bannerActive) {
                    if (pressed(144)) {
                        clearKeys();
                        hideBanner();
                    } else if (bannerTicks++ > 30) {
                        hideBanner();
                    }
                } else if (hintActive) {
                    // A hint ignores keys until hintTicks passes 20.
                    if (hintTicks > 20 && pressed(144)) {
                        hideHint();
                    }
                } else if (!this.inTransition) {
                    switch (this.stateId) {
                        // Sound prompt: key 32 enables sound and key 64 disables it; the flag is
                        // set before the next iteration loads state 3, whose load starts the
                        // music.
                        case 2: {
                            if (pressed(32)) {
                                this.changeState((byte) 3, 7, null);
                                soundEnabled = true;
                                break;
                            }
                            if (pressed(64)) {
                                this.changeState((byte) 3, 7, null);
                                soundEnabled = false;
                            }
                            break;
                        }
                        case 3: {
                            // Key 128 jumps to slide 5, which requests the title on the next
                            // frame.
                            if (pressed(128)) {
                                this.sceneStep = 5;
                            }
                            break;
                        }
                        case 5:
                        case 6: {
                            // Back from help or about returns to the in-game menu when it opened
                            // them, otherwise to the main menu.
                            if (pressed(64)) {
                                if (inGameMenu) {
                                    this.changeState((byte) 31, 2, null);
                                    break;
                                }
                                this.changeState((byte) 40, 2, null);
                            }
                            break;
                        }
                        case 10: {
                            // Pause and menu are refused while triggers or a script run, help is
                            // open, or stateTimer is negative.
                            if (!triggersActive && !scriptRunning && !this.helpVisible && this.stateTimer >= 0) {
                                if (pressed(64)) {
                                    this.paused = true;
                                    stopMusic(musicTrack, false);
                                    clearKeys();
                                    break;
                                }
                                if (!scriptRunning && pressed(32)) {
                                    inGameMenu = true;
                                    menuSelection = 0;
                                    // The menu images load before the switch, so the first menu
                                    // frame has them.
                                    getImage(40);
                                    getImage(41);
                                    this.changeState((byte) 31, 4, null);
                                    stopMusic(musicTrack, false);
                                    clearKeys();
                                }
                            }
                            break;
                        }
                        case 13:
                        case 14: {
                            // The ending accepts 128, 32 or 16 once 100 frames have passed.
                            if (pressed(176) && this.stateTimer > 100) {
                                this.changeState((byte) 4, 7, null);
                            }
                            break;
                        }
                        case 16: {
                            if (pressed(160)) {
                                // The first press finishes the counting at once; the next one
                                // leaves.
                                if (this.resultStage <= 2) {
                                    this.resultStage = 3;
                                    this.shownTime = this.timeBonus;
                                    this.shownBase = this.baseScore;
                                    this.shownTotal = this.totalScore;
                                    break;
                                }
                                if (this.resultStage >= 3) {
                                    // Finishing the newest unlocked chapter unlocks one more, up
                                    // to chapterCount (7), and saves. Replaying an older chapter
                                    // saves nothing.
                                    if (this.chapterIndex == this.chaptersOpen - 1) {
                                        if (this.chaptersOpen < this.chapterCount) {
                                            ++this.chaptersOpen;
                                        }
                                        this.saveProgress();
                                    }
                                    // The last chapter, index 6, leads to the ending; the others
                                    // to chapter selection.
                                    if (this.chapterIndex >= this.chapterCount - 1) {
                                        this.changeState((byte) 14, 7, null);
                                        break;
                                    }
                                    this.changeState((byte) 17, 7, null);
                                }
                            }
                            break;
                        }
                        case 17: {
                            // Up and down wrap within the unlocked chapters.
                            if (pressed(256)) {
                                --this.chapterIndex;
                                if (this.chapterIndex < 0) {
                                    this.chapterIndex = this.chaptersOpen - 1;
                                }
                                break;
                            }
                            if (pressed(2048)) {
                                ++this.chapterIndex;
                                if (this.chapterIndex > this.chaptersOpen - 1) {
                                    this.chapterIndex = 0;
                                }
                                break;
                            }
                            if (pressed(160)) {
                                // Chapter rows map to level entries out of order: row 4 uses 11,
                                // rows 5 and 6 use 8 and 10.
                                switch (this.chapterIndex) {
                                    case 0: {
                                        levelIndex = 0;
                                        break;
                                    }
                                    case 1: {
                                        levelIndex = 2;
                                        break;
                                    }
                                    case 2: {
                                        levelIndex = 4;
                                        break;
                                    }
                                    case 3: {
                                        levelIndex = 6;
                                        break;
                                    }
                                    case 4: {
                                        levelIndex = 11;
                                        break;
                                    }
                                    case 5: {
                                        levelIndex = 8;
                                        break;
                                    }
                                    case 6: {
                                        levelIndex = 10;
                                        break;
                                    }
                                }
                                // missionStep restarts the timeout sequence; flags 7 free the
                                // chapter screen, load the level and show the loading screen.
                                this.missionStep = 0;
                                this.changeState((byte) 10, 7, null);
                                break;
                            }
                            if (pressed(64)) {
                                this.changeState((byte) 4, 7, null);
                            }
                            break;
                        }
                        case 23: {
                            // Closing the choice returns to the level with flag 2 only, so nothing
                            // is reloaded.
                            if (pressed(176)) {
                                this.choiceTexts = null;
                                choiceOpen = false;
                                this.changeState((byte) 10, 2, null);
                                break;
                            }
                            if (pressed(260)) {
                                --this.choiceIndex;
                                if (this.choiceIndex < 0) {
                                    this.choiceIndex = this.choiceCount - 1;
                                }
                                break;
                            }
                            if (pressed(2056)) {
                                ++this.choiceIndex;
                                if (this.choiceIndex > this.choiceCount - 1) {
                                    this.choiceIndex = 0;
                                }
                            }
                            break;
                        }
                        case 31: {
                            if (pressed(64)) {
                                // Back closes the menu and resumes the level.
                                this.resumeGame();
                                break;
                            }
                            if (pressed(256)) {
                                --menuSelection;
                                if (menuSelection < 0) {
                                    menuSelection = this.menuLabelCount - 1;
                                }
                                break;
                            }
                            if (pressed(2048)) {
                                ++menuSelection;
                                if (menuSelection > this.menuLabelCount - 1) {
                                    menuSelection = 0;
                                }
                                break;
                            }
                            if (pressed(160)) {
                                switch (menuSelection) {
                                    case 0: {
                                        this.resumeGame();
                                        break;
                                    }
                                    case 1: {
                                        this.resumeGame();
                                        // resumeGame requests the state change first. The help
                                        // panel is then opened over the resumed level.
                                        this.showHelp(missionText, 3);
                                        break;
                                    }
                                    case 2: {
                                        // Only the flag changes here. resumeGame's playMusic
                                        // respects it when the menu is left.
                                        soundEnabled = !soundEnabled;
                                        break;
                                    }
                                    case 3: {
                                        // Rows 3 and 4 open the help text and the return-to-title
                                        // confirm with flag 4 only, keeping the level loaded;
                                        // inGameMenu stays set, so both lead back to this menu.
                                        this.changeState((byte) 6, 4, null);
                                        break;
                                    }
                                    case 4: {
                                        this.changeState((byte) 48, 4, null);
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 40: {
                            // Left and right wrap through the seven items and nudge the matching
                            // arrow for 4 frames.
                            if (pressed(512)) {
                                if (this.menuIndex > 0) {
                                    --this.menuIndex;
                                }
                                else {
                                    this.menuIndex = this.menuCount - 1;
                                }
                                this.flashLeft = true;
                                this.flashFrames = 4;
                                break;
                            }
                            if (pressed(1024)) {
                                if (this.menuIndex < this.menuCount - 1) {
                                    ++this.menuIndex;
                                }
                                else {
                                    this.menuIndex = 0;
                                }
                                this.flashRight = true;
                                this.flashFrames = 4;
                                break;
                            }
                            if (pressed(160)) {
                                switch (this.menuIndex) {
                                    // New game: tip flags and chapters reset in memory only; the
                                    // save is rewritten when a chapter is finished.
                                    case 0: {
                                        this.newGameRequested = true;
                                        this.showTip1 = true;
                                        this.showTip2 = true;
                                        this.showTip3 = true;
                                        this.chaptersOpen = 1;
                                        this.changeState((byte) 18, 7, null);
                                        break;
                                    }
                                    case 1: {
                                        // Continue falls back to a new game when there is no save
                                        // record.
                                        if (hasSaveRecord()) {
                                            this.continueRequested = true;
                                            this.changeState((byte) 17, 7, null);
                                            break;
                                        }
                                        this.newGameRequested = true;
                                        this.showTip1 = true;
                                        this.showTip2 = true;
                                        this.showTip3 = true;
                                        this.chaptersOpen = 1;
                                        this.changeState((byte) 18, 7, null);
                                        break;
                                    }
                                    case 2: {
                                        this.changeState((byte) 45, 4, null);
                                        break;
                                    }
                                    case 3: {
                                        // The assignment flips soundEnabled and tests the new
                                        // value. Turning sound on changes a forgotten track (-1)
                                        // to 0, stops it and plays track 0 with the stored loop
                                        // count; turning it off only stops the track.
                                        if (soundEnabled = !soundEnabled) {
                                            if (musicTrack == -1) {
                                                musicTrack = 0;
                                            }
                                            stopMusic(musicTrack, false);
                                            playMusic(0, musicLoops);
                                            break;
                                        }
                                        stopMusic(musicTrack, false);
                                        break;
                                    }
                                    case 4: {
                                        this.changeState((byte) 6, 4, null);
                                        break;
                                    }
                                    case 5: {
                                        this.changeState((byte) 5, 4, null);
                                        break;
                                    }
                                    case 6: {
                                        this.changeState((byte) 46, 4, null);
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 41: {
                            // Input counts only during play; after a wrong key nothing is read
                            // until the reshuffle, and after the fourth correct key input waits
                            // for the round to end.
                            if (!this.wrongInput && this.minigameState == 0 && this.sequenceIndex < this.sequence.length) {
                                int key = -1;
                                // Keys map to direction numbers 0 to 3; a match starts the item's
                                // action key + 4, a miss action key + 8.
                                if (pressed(256)) {
                                    key = 0;
                                }
                                else if (pressed(512)) {
                                    key = 2;
                                }
                                else if (pressed(1024)) {
                                    key = 3;
                                }
                                else if (pressed(2048)) {
                                    key = 1;
                                }
                                if (key != -1) {
                                    if (this.sequence[this.sequenceIndex] == key) {
                                        ((Actor)this.minigameQueue.elementAt(this.sequenceIndex)).applyAction(this.sequence[this.sequenceIndex] + 4, true);
                                        if (this.sequenceIndex < this.sequence.length) {
                                            ++this.sequenceIndex;
                                        }
                                        break;
                                    }
                                    this.wrongInput = true;
                                    ((Actor)this.minigameQueue.elementAt(this.sequenceIndex)).applyAction(this.sequence[this.sequenceIndex] + 8, true);
                                }
                            }
                            break;
                        }
                        case 42: {
                            if (this.minigameState == 0) {
                                // The first queued item with posX between 11 and 29 is the target;
                                // only it can be hit.
                                Actor target = null;
                                if (this.minigameQueue.size() > 0) {
                                    for (int i = 0; i < this.minigameQueue.size(); ++i) {
                                        final Actor candidate = (Actor)this.minigameQueue.elementAt(i);
                                        if (candidate.posX > 10 && candidate.posX < 30) {
                                            target = candidate;
                                            break;
                                        }
                                    }
                                }
                                if (target != null) {
                                    // Key 512 scores on an item whose state is 0 and key 1024 on
                                    // one whose state is 2, starting the odd action after which it
                                    // is removed; the other key starts action 4 on it instead.
                                    if (pressed(512)) {
                                        if (target.getState() == 0) {
                                            ++this.score;
                                            target.applyAction(1, true);
                                            this.minigameActors[0].applyAction(5, true);
                                            break;
                                        }
                                        target.applyAction(4, true);
                                        break;
                                    }
                                    if (pressed(1024)) {
                                        if (target.getState() == 2) {
                                            ++this.score;
                                            target.applyAction(3, true);
                                            this.minigameActors[0].applyAction(5, true);
                                            break;
                                        }
                                        target.applyAction(4, true);
                                    }
                                }
                            }
                            break;
                        }
                        case 43: {
                            // One press per slider pass. Distance from x 71 scores 10 under 7 px,
                            // 4 under 20, 2 under 45, otherwise 1; posX 66 is 5 away and scores
                            // 10.
                            if (this.minigameState == 0 && this.slideReady && pressed(128)) {
                                final int dist = Math.abs(this.minigameActors[2].posX - 71);
                                if (dist < 7) {
                                    this.minigameActors[0].applyAction(3, true);
                                    this.minigameActors[1].applyAction(1, true);
                                    this.minigameActors[2].applyAction(1, true);
                                    this.score += 10;
                                }
                                else if (dist < 20) {
                                    this.score += 4;
                                }
                                else if (dist < 45) {
                                    this.score += 2;
                                }
                                else {
                                    ++this.score;
                                }
                                if (this.score >= this.goalScore) {
                                    this.score = this.goalScore;
                                }
                                this.slideReady = false;
                            }
                            break;
                        }
                        case 45: {
                            // OK on this page quits and sets Main.openPortal, which makes run
                            // issue a platform request after the loop; back returns to the main
                            // menu.
                            if (pressed(160)) {
                                this.quitRequested = true;
                                Main.openPortal = true;
                                break;
                            }
                            if (pressed(64)) {
                                this.changeState((byte) 40, 2, null);
                            }
                            break;
                        }
                        case 46: {
                            if (pressed(160)) {
                                // The exit confirm leads to state 47, where OK and back both quit,
                                // with or without the platform request.
                                this.changeState((byte) 47, 6, null);
                                break;
                            }
                            if (pressed(64)) {
                                this.changeState((byte) 40, 2, null);
                            }
                            break;
                        }
                        case 47: {
                            if (pressed(160)) {
                                Main.openPortal = true;
                                this.quitRequested = true;
                                break;
                            }
                            if (pressed(64)) {
                                Main.openPortal = false;
                                this.quitRequested = true;
                            }
                            break;
                        }
                        case 48: {
                            // Confirmed return to title: closes the menu and releases the level
                            // here, since the switch to state 4 leaves from state 48 and frees
                            // only that page.
                            if (pressed(160)) {
                                inGameMenu = false;
                                imageCache[40] = null;
                                imageCache[41] = null;
                                releaseResources();
                                playMusic(0, -1);
                                this.changeState((byte) 4, 7, null);
                                break;
                            }
                            if (pressed(64)) {
                                this.changeState((byte) 31, 6, null);
                            }
                            break;
                        }
                    }
                }
                // Transition work: the first pass frees and loads, guarded by transitionLoaded,
                // and a pass completes the switch once it is allowed.
                if (this.inTransition) {
                    if (!this.transitionLoaded) {
                        // Flag 2 drops what the previous state loaded; leaving state 10 releases
                        // the whole level.
                        if ((this.transitionFlags & 0x2) != 0x0) {
                            switch (this.previousStateId) {
                                case 3: {
                                    imageCache[20] = null;
                                    imageCache[21] = null;
                                    imageCache[22] = null;
                                    imageCache[23] = null;
                                    imageCache[24] = null;
                                    break;
                                }
                                case 5:
                                case 6: {
                                    imageCache[44] = null;
                                    clearText();
                                    break;
                                }
                                case 10: {
                                    releaseResources();
                                    break;
                                }
                                case 14: {
                                    imageCache[0] = null;
                                    clearText();
                                    break;
                                }
                                case 16: {
                                    imageCache[48] = null;
                                    imageCache[44] = null;
                                    imageCache[49] = null;
                                    imageCache[50] = null;
                                    imageCache[51] = null;
                                    break;
                                }
                                case 17: {
                                    imageCache[44] = null;
                                    imageCache[45] = null;
                                    break;
                                }
                                case 18: {
                                    imageCache[1] = null;
                                    imageCache[2] = null;
                                    imageCache[3] = null;
                                    imageCache[4] = null;
                                    break;
                                }
                                case 40: {
                                    imageCache[53] = null;
                                    imageCache[54] = null;
                                    imageCache[55] = null;
                                    imageCache[56] = null;
                                    imageCache[57] = null;
                                    imageCache[59] = null;
                                    imageCache[58] = null;
                                    imageCache[39] = null;
                                    imageCache[42] = null;
                                    break;
                                }
                                case 41: {
                                    imageCache[15] = null;
                                    imageCache[16] = null;
                                    imageCache[19] = null;
                                    imageCache[18] = null;
                                    imageCache[17] = null;
                                    unloadAnimation(8);
                                    unloadAnimation(13);
                                    unloadAnimation(12);
                                    // Minigame items are dropped with their images; their
                                    // animations were loaded by spawnActor.
                                    this.minigameQueue.removeAllElements();
                                    this.minigameActors = null;
                                    this.sequence = null;
                                    break;
                                }
                                case 42: {
                                    imageCache[15] = null;
                                    imageCache[16] = null;
                                    imageCache[19] = null;
                                    imageCache[13] = null;
                                    imageCache[17] = null;
                                    unloadAnimation(9);
                                    unloadAnimation(13);
                                    this.minigameQueue.removeAllElements();
                                    this.minigameActors = null;
                                    this.sequence = null;
                                    break;
                                }
                                case 43: {
                                    imageCache[15] = null;
                                    imageCache[16] = null;
                                    imageCache[19] = null;
                                    imageCache[18] = null;
                                    imageCache[14] = null;
                                    imageCache[17] = null;
                                    unloadAnimation(13);
                                    unloadAnimation(10);
                                    unloadAnimation(11);
                                    this.minigameActors = null;
                                    break;
                                }
                                case 45:
                                case 46:
                                case 47:
                                case 48: {
                                    imageCache[28] = null;
                                    this.pageTexts = null;
                                    break;
                                }
                            }
                            System.gc();
                        }
                        // Flag 4 sets up the next state.
                        if ((this.transitionFlags & 0x4) != 0x0) {
                            switch (this.nextStateId) {
                                // Logo slides: resets the fade, preloads all five slides and
                                // starts track 0 looping.
                                case 3: {
                                    this.sceneStep = 0;
                                    this.fadeAlpha = 0;
                                    this.fadeIn = true;
                                    this.fadeTimer = 0;
                                    getImage(20);
                                    getImage(21);
                                    getImage(22);
                                    getImage(23);
                                    getImage(24);
                                    playMusic(0, -1);
                                    break;
                                }
                                case 4: {
                                    getImage(53);
                                    getImage(54);
                                    getImage(55);
                                    getImage(56);
                                    getImage(57);
                                    getImage(59);
                                    getImage(58);
                                    getImage(39);
                                    getImage(42);
                                    this.sceneStep = 0;
                                    // Title animation images are preloaded and the animation
                                    // restarts from step 0.
                                    this.arrowX = new int[3];
                                    this.arrowX[0] = 16;
                                    this.arrowX[1] = 97;
                                    this.arrowX[2] = 150;
                                    break;
                                }
                                case 5: {
                                    getImage(44);
                                    showText(readLines("/help.txt")[1], false, false, null, true);
                                    break;
                                }
                                case 6: {
                                    getImage(44);
                                    showText(readLines("/help.txt")[0], false, false, null, true);
                                    break;
                                }
                                case 10: {
                                    // A new game clears the start position and script variables; a
                                    // chapter picked from the list was already cleared when state
                                    // 17 loaded.
                                    if (this.newGameRequested) {
                                        startX = -1;
                                        startY = -1;
                                        clearVariables();
                                    }
                                    // Yields to other threads for 100 ms before allocating the
                                    // level.
                                    waitMillis(100);
                                    visibleCount = 0;
                                    actorCount = 0;
                                    // A fresh pool of 240 actors on every level load, each
                                    // starting with index -1.
                                    actors = new Actor[maxActors];
                                    visibleActors = new Actor[maxActors];
                                    for (int i = 0; i < maxActors; ++i) {
                                        actors[i] = new Actor();
                                        actors[i].index = -1;
                                    }
                                    nextSpawnSlot = maxActors;
                                    pendingSpawnCount = 0;
                                    loadSceneData(levelIndex);
                                    int pos = 0;
                                    // Scene layout: a header count byte and the header bytes, a
                                    // u16 spawn count and u16 animation ids, a u16 object count
                                    // and the object records.
                                    sceneHeaderCount = sceneBytes[pos];
                                    ++pos;
                                    sceneHeader = new byte[sceneHeaderCount];
                                    for (int i = 0; i < sceneHeaderCount; ++i) {
                                        sceneHeader[i] = sceneBytes[pos];
                                        ++pos;
                                    }
                                    // readBigEndian with length 2 gives 0 to 65535; the casts to
                                    // short restore negative ids.
                                    spawnCount = readBigEndian(sceneBytes, pos, 2);
                                    pos += 2;
                                    spawnIds = new short[spawnCount];
                                    for (int i = 0; i < spawnCount; ++i) {
                                        spawnIds[i] = (short) readBigEndian(sceneBytes, pos, 2);
                                        pos += 2;
                                    }
                                    sceneObjectCount = readBigEndian(sceneBytes, pos, 2);
                                    pos += 2;
                                    actorData = new int[sceneObjectCount];
                                    actorBoxes = new short[sceneObjectCount << 2];
                                    actorBounds = new short[sceneObjectCount << 2];
                                    for (int i = 0; i < sceneObjectCount; ++i) {
                                        // Object records begin with their length as a u16. Four
                                        // trigger box shorts start 16 bytes into the record and four
                                        // bound shorts 24 bytes in. The next record starts 16 +
                                        // length bytes later.
                                        actorData[i] = pos;
                                        actorBoxes[i << 2] = (short) readBigEndian(sceneBytes, pos + 12 + 3 + 1, 2);
                                        actorBoxes[(i << 2) + 1] = (short) readBigEndian(sceneBytes, pos + 14 + 3 + 1, 2);
                                        actorBoxes[(i << 2) + 2] = (short) readBigEndian(sceneBytes, pos + 16 + 3 + 1, 2);
                                        actorBoxes[(i << 2) + 3] = (short) readBigEndian(sceneBytes, pos + 18 + 3 + 1, 2);
                                        actorBounds[i << 2] = (short) readBigEndian(sceneBytes, pos + 20 + 3 + 1, 2);
                                        actorBounds[(i << 2) + 1] = (short) readBigEndian(sceneBytes, pos + 22 + 3 + 1, 2);
                                        actorBounds[(i << 2) + 2] = (short) readBigEndian(sceneBytes, pos + 24 + 3 + 1, 2);
                                        actorBounds[(i << 2) + 3] = (short) readBigEndian(sceneBytes, pos + 26 + 3 + 1, 2);
                                        pos += 16 + readBigEndian(sceneBytes, pos, 2);
                                    }
                                    actorCount = sceneObjectCount;
                                    int triggerPos = pos;
                                    int scriptPos;
                                    // Trigger table: a count byte, then per trigger a frame count
                                    // short, an entry count byte, and entries of one short plus a
                                    // blob of (length byte × 10) bytes. triggerMembers holds the
                                    // entry count. A count of 0 still occupies its single byte.
                                    if ((triggerCount = sceneBytes[triggerPos]) != 0) {
                                        ++triggerPos;
                                        triggerFrames = new short[triggerCount];
                                        triggerMembers = new short[triggerCount];
                                        triggerData = new short[triggerCount][];
                                        triggerBlobs = new byte[triggerCount][][];
                                        for (int i = 0; i < triggerCount; ++i) {
                                            triggerFrames[i] = readShortAt(sceneBytes, triggerPos);
                                            triggerPos += 2;
                                            final byte entryCount = sceneBytes[triggerPos];
                                            ++triggerPos;
                                            triggerMembers[i] = entryCount;
                                            triggerData[i] = new short[entryCount];
                                            triggerBlobs[i] = new byte[entryCount][];
                                            for (int j = 0; j < entryCount; ++j) {
                                                triggerData[i][j] = readShortAt(sceneBytes, triggerPos);
                                                triggerPos += 2;
                                                final byte blobLength = sceneBytes[triggerPos];
                                                ++triggerPos;
                                                triggerBlobs[i][j] = new byte[blobLength * 10];
                                                System.arraycopy(sceneBytes, triggerPos, triggerBlobs[i][j], 0, triggerBlobs[i][j].length);
                                                triggerPos += triggerBlobs[i][j].length;
                                            }
                                        }
                                        scriptPos = triggerPos;
                                    } else {
                                        scriptPos = triggerPos + 1;
                                    }
                                    if (scriptPos != 0) {
                                        // Script table: a count byte, then per group an owner id
                                        // short, a command count short, and commands made of an
                                        // opcode byte, an argument count byte and that many
                                        // shorts. Element 0 of each command array holds the
                                        // opcode.
                                        scriptCount = sceneBytes[scriptPos];
                                        ++scriptPos;
                                        scripts = new short[scriptCount][][];
                                        scriptOwners = new short[scriptCount];
                                        for (int i = 0; i < scripts.length; ++i) {
                                            scriptOwners[i] = readShortAt(sceneBytes, scriptPos);
                                            scriptPos += 2;
                                            final short commandCount = readShortAt(sceneBytes, scriptPos);
                                            scriptPos += 2;
                                            scripts[i] = new short[commandCount][];
                                            for (int j = 0; j < commandCount; ++j) {
                                                final byte opcode = sceneBytes[scriptPos];
                                                ++scriptPos;
                                                final int length = sceneBytes[scriptPos] + 1;
                                                ++scriptPos;
                                                scripts[i][j] = new short[length];
                                                scripts[i][j][0] = opcode;
                                                for (int k = 1; k < length; ++k) {
                                                    scripts[i][j][k] = readShortAt(sceneBytes, scriptPos);
                                                    scriptPos += 2;
                                                }
                                            }
                                        }
                                    }
                                    // Every listed animation is loaded before its images are
                                    // counted, since the counts come from the animation records.
                                    for (int i = 0; i < spawnIds.length; ++i) {
                                        loadAnimation(spawnIds[i]);
                                    }
                                    waitMillis(50);
                                    // Animations with flag bit 1 have no images of their own and
                                    // are left out; the others' image ids are collected,
                                    // duplicates included, for one forward pass through the image
                                    // archive.
                                    int imageTotal = 0;
                                    for (int i = 0; i < spawnIds.length; ++i) {
                                        final AnimationData anim = animations[spawnIds[i]];
                                        if ((anim.flags & 1) == 0) {
                                            imageTotal += anim.imageIds.length;
                                        }
                                    }
                                    animImageIds = new short[imageTotal];
                                    int imagePos = -1;
                                    for (int i = 0; i < spawnIds.length; ++i) {
                                        final AnimationData anim = animations[spawnIds[i]];
                                        if ((anim.flags & 1) == 0) {
                                            for (int j = 0; j < anim.imageIds.length; ++j) {
                                                ++imagePos;
                                                animImageIds[imagePos] = (short) anim.imageIds[j];
                                            }
                                        }
                                    }
                                    loadAnimationImages(animImageIds);
                                    waitMillis(50);
                                    // Tile map entry with the same index as the scene entry.
                                    loadTileMap(0, levelIndex);
                                    isometric = layerCount[tileGroupCount - 1] == 1;
                                    // The tile groups are indexed [row][column], that is [y][x].
                                    mapRows = tileRows[0];
                                    mapCols = tileCols[0];
                                    cellW = tileCellW[0];
                                    cellH = tileCellH[0];
                                    mapWidthPx = mapCols * cellW;
                                    mapHeightPx = mapRows * cellH;
                                    overlayRows = tileRows[3];
                                    overlayCols = tileCols[3];
                                    overlayCellW = tileCellW[3];
                                    overlayCellH = tileCellH[3];
                                    overlayPx = overlayRows * overlayCellW;
                                    // Buffer sizes: with 16 px cells, (240 + 0) / 16 × 16 + 16 =
                                    // 256 wide and 336 tall, 16 columns and 21 rows, one cell more
                                    // than the screen so a partly shown cell fits at each edge.
                                    bufferWidth = (240 + 240 % cellW) / cellW * cellW + cellW;
                                    bufferRows = (bufferHeight = (320 + 320 % cellH) / cellH * cellH + cellH) / cellH;
                                    bufferCols = bufferWidth / cellW;
                                    if (tilesReady) {
                                        (bufferGraphics = (tileBuffer = Image.createImage(bufferWidth, bufferHeight)).getGraphics()).setColor(2170910);
                                        bufferGraphics.fillRect(0, 0, tileBuffer.getWidth(), tileBuffer.getHeight());
                                    }
                                    loadTiles(false);
                                    // Isometric maps use cells 8 px tall in the shifted
                                    // arithmetic.
                                    if (isometric) {
                                        tileShiftX = 4;
                                        tileShiftY = 3;
                                    } else {
                                        tileShiftX = 4;
                                        tileShiftY = 4;
                                    }
                                    // The first buffered frame draws the full view.
                                    cameraJump = true;
                                    visibleCount = 0;
                                    actorCount = 0;
                                    actorFlags = new int[sceneObjectCount];
                                    actorDataSlots = new int[sceneObjectCount];
                                    for (int i = 0; i < sceneObjectCount; ++i) {
                                        actorFlags[i] = -1;
                                        actorDataSlots[i] = 0;
                                    }
                                    // Scene objects load into the first slots in record order, and
                                    // each that passes addVisibleActor is listed for drawing.
                                    for (int i = 0; i < sceneObjectCount; ++i) {
                                        actors[i].loadFromLevel(i);
                                        actors[i].initActor();
                                        if (actorFlags[i] != -1 && actors[i].state != 2) {
                                            actors[i].flags = actorFlags[i];
                                            actors[i].posX = ((int[]) null)[i];
                                            actors[i].drawnY = ((int[]) null)[i];
                                            actors[i].posY = actors[i].drawnY;
                                        }
                                        addVisibleActor(i);
                                        ++actorCount;
                                    }
                                    // A start position from script command 14 overrides the hero's
                                    // loaded position.
                                    if (startX != -1 && startY != -1) {
                                        Actor.hero.posX = startX;
                                        Actor.hero.drawnY = startY;
                                        Actor.hero.posY = Actor.hero.drawnY;
                                    }
                                    // The camera snaps to the hero, so the first frame needs no
                                    // easing.
                                    setCameraTarget(Actor.hero, true);
                                    // The level stays black until a script wipe clears
                                    // screenCleared.
                                    screenCleared = true;
                                    this.newGameRequested = false;
                                    // Panel and HUD images load before the first frame.
                                    getImage(43);
                                    getImage(60);
                                    getImage(61);
                                    getImage(64);
                                    break;
                                }
                                case 14: {
                                    // Ending: restarts the frame count and starts the closing text
                                    // scroll without key control.
                                    this.stateTimer = 0;
                                    getImage(0);
                                    showText("\u672c\u6b21\u5730\u9707\u4e2d\uff0c\u50cf\u5b8b\u6587\u6d69\u8fd9\u6837\u4ee5\u53d7\u707e\u8005\u7684\u8eab\u4efd\u4e3b\u52a8\u52a0\u5165\u5230\u6297\u707e\u6551\u9669\u7684\u4eba\u8fd8\u6709\u5f88\u591a\uff0c\u4ed6\u4eec\u548c\u5168\u56fd\u4eba\u6c11\u56e2\u7ed3\u5728\u4e00\u8d77\uff0c\u4f17\u5fd7\u6210\u57ce\uff0c\u6fc0\u52b1\u7740\u4e00\u4ee3\u4ee3\u7684\u4eba\u4eec\u3002\u4ec5\u4ee5\u6b64\u6e38\u620f\u732e\u7ed9\u6240\u6709\u5730\u9707\u4e2d\u53d7\u96be\u7684\u4eba\uff0c\u8ba9\u6211\u4eec\u4e00\u8d77\u7948\u798f\uff0c\u52c7\u6562\u9762\u5bf9\u4eba\u751f\u3002", false, false, null, false);
                                    break;
                                }
                                case 16: {
                                    getImage(48);
                                    getImage(44);
                                    getImage(49);
                                    getImage(50);
                                    getImage(51);
                                    this.resultStage = 0;
                                    this.shownBase = 0;
                                    this.shownTime = 0;
                                    this.shownTotal = 0;
                                    // The base score spreads 8500 over flags[4], dividing first:
                                    // flags[4] 10 and flags[5] 7 give 850 × 7 = 5950; flags[4] 3
                                    // gives at most 2833 × 3 = 8499.
                                    this.baseScore = flags[5] * (8500 / flags[4]);
                                    // Remaining whole minutes times 1500 / mission length. For
                                    // example, a 10 mission with 5 left gives 5 × 150 = 750.
                                    this.timeBonus = missionSeconds / 3600 * (1500 / this.missionMinutes);
                                    this.totalScore = this.baseScore + this.timeBonus;
                                    // With 5950 base and 750 bonus, 6700 is below 6800 and ranks
                                    // 0.
                                    if (this.totalScore >= 9000) {
                                        this.rank = 2;
                                    }
                                    else if (this.totalScore >= 6800) {
                                        this.rank = 1;
                                    }
                                    else {
                                        this.rank = 0;
                                    }
                                    // The music player is closed here; the next playMusic creates
                                    // it again.
                                    stopMusic(musicTrack, true);
                                    break;
                                }
                                case 17: {
                                    // Loading replaces chaptersOpen and the tip flags from record
                                    // 1. clearVariables then resets all flags for the chosen
                                    // chapter.
                                    if (this.continueRequested) {
                                        this.continueRequested = false;
                                        this.loadProgress();
                                    }
                                    clearVariables();
                                    getImage(44);
                                    getImage(45);
                                    // The newest unlocked chapter is preselected.
                                    this.chapterIndex = this.chaptersOpen - 1;
                                    playMusic(0, -1);
                                    break;
                                }
                                case 18: {
                                    getImage(1);
                                    getImage(2);
                                    getImage(3);
                                    getImage(4);
                                    this.introX = 32;
                                    for (int i = 0; i < this.introLines.length; ++i) {
                                        // Intro text wraps at 176 px, the width of the intro
                                        // panel's white flash rectangle.
                                        this.introLines[i] = wrapText(this.introTexts[i], defaultFont, 176, '^');
                                    }
                                    this.introTimer = 0;
                                    break;
                                }
                                case 31: {
                                    menuSelection = 0;
                                    break;
                                }
                                case 41: {
                                    getImage(15);
                                    getImage(16);
                                    getImage(19);
                                    getImage(18);
                                    getImage(17);
                                    // Four items, a fresh random sequence, 300 ticks and a goal of
                                    // 60.
                                    this.sequence = new int[4];
                                    this.minigameQueue = new Vector();
                                    for (int i = 0; i < this.sequence.length; ++i) {
                                        this.minigameQueue.addElement(spawnActor(8, 0, false));
                                    }
                                    this.shuffleQueue();
                                    this.minigameActors = new Actor[2];
                                    this.minigameActors[0] = spawnActor(13, 0, false);
                                    this.minigameActors[1] = spawnActor(12, 0, false);
                                    timeLimit = 300;
                                    this.introTicks = 0;
                                    this.goalScore = 60;
                                    this.score = 0;
                                    this.endTicks = -1;
                                    this.tutorialStep = 0;
                                    this.queueX = 60;
                                    this.minigameState = -1;
                                    break;
                                }
                                case 42: {
                                    getImage(15);
                                    getImage(16);
                                    getImage(19);
                                    getImage(13);
                                    getImage(17);
                                    this.minigameQueue = new Vector();
                                    this.minigameActors = new Actor[2];
                                    // The figure starts in action 4, which its action 5 returns
                                    // to; items spawn only during play.
                                    this.minigameActors[0] = spawnActor(13, 4, false);
                                    this.minigameActors[1] = spawnActor(9, 0, false);
                                    timeLimit = 420;
                                    this.introTicks = 0;
                                    this.goalScore = 15;
                                    this.score = 0;
                                    this.endTicks = -1;
                                    this.tutorialStep = 0;
                                    this.minigameState = -1;
                                    break;
                                }
                                case 43: {
                                    getImage(15);
                                    getImage(16);
                                    getImage(19);
                                    getImage(18);
                                    getImage(14);
                                    getImage(17);
                                    // The slider sits 8 px below the track top, starts moving
                                    // right and is ready for a press.
                                    this.minigameActors = new Actor[3];
                                    this.minigameActors[0] = spawnActor(13, 2, false);
                                    this.minigameActors[1] = spawnActor(10, 0, false);
                                    this.minigameActors[2] = spawnActor(11, 0, false);
                                    this.minigameActors[2].posY = slideY + 8;
                                    timeLimit = 300;
                                    this.introTicks = 0;
                                    this.goalScore = 80;
                                    this.score = 0;
                                    this.endTicks = -1;
                                    this.tutorialStep = 0;
                                    this.minigameState = -1;
                                    this.slideRight = true;
                                    this.slideReady = true;
                                    break;
                                }
                                case 45:
                                case 46:
                                case 47: {
                                    getImage(28);
                                    // Confirm text for states 45 to 47 comes from confirmTexts by
                                    // state minus 45; image 28 is their backdrop.
                                    this.pageTexts = wrapText(this.confirmTexts[this.nextStateId - 45], currentFont, 180, '^');
                                    break;
                                }
                                case 48: {
                                    // State 48 uses the same text table without the backdrop
                                    // image.
                                    this.pageTexts = wrapText(this.confirmTexts[this.nextStateId - 45], currentFont, 180, '^');
                                    break;
                                }
                            }
                        }
                        // Without a loading screen the phase is set here, and the !showLoading
                        // test below lets the switch happen in this same pass.
                        if (!this.showLoading) {
                            this.transitionPhase = 263;
                        }
                        this.transitionLoaded = true;
                    }
                    // With a loading screen the switch waits until loading is done and
                    // transitionPhase reaches 265.
                    if ((this.transitionLoaded && this.transitionPhase >= 265) || !this.showLoading) {
                        this.inTransition = false;
                        // Keys pressed during the transition are dropped so they do not act on the
                        // new screen.
                        clearKeys();
                        this.stateId = this.nextStateId;
                        this.transitionPhase = 265;
                        // Mode -1 with step 0 makes the pending wipe finish silently on the next
                        // frame, ending any half-done wipe.
                        wipeMode = -1;
                        wipeStep = 0;
                        wipeActive = true;
                        wipeDone = false;
                        this.loadingLines = null;
                        // The loading sprite image is freed along with the tip lines.
                        imageCache[25] = null;
                        if ((this.transitionFlags & 0x10) != 0x0) {
                            playMusic(musicTrack, musicLoops);
                        }
                    }
                } else {
                    // repaint plus serviceRepaints runs paint before the wait, so paint, whose
                    // counters advance once per call, runs about once per iteration.
                    this.repaint();
                    this.serviceRepaints();
                    waitMillis(50);
                }
            }
            catch (Exception e) {
                // An exception ends this tick's work; it is printed and the loop goes on.
                e.printStackTrace();
            }
        }
        // Leaving the loop: the player is closed, the canvas reference cleared, the optional
        // platform request made, then the MIDlet ends.
        stopMusic(musicTrack, true);
        Main.canvas = null;
        if (Main.openPortal) {
            try {
                Main.instance.platformRequest("http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel");
            }
            catch (Exception ex) {}
        }
        this.mainMidlet.notifyDestroyed();
    }
    
    /**
     * Busy-waits with yields until at least delay ms have passed; it does not sleep.
     */
    private static void waitMillis(final int delay) {
        final long startTime = System.currentTimeMillis();
        do {
            Thread.yield();
        } while (System.currentTimeMillis() - startTime < delay);
    }
    
    /**
     * Starts a group at command 0; a group already running is replaced without cleanup. The first
     * runScript call executes command 0 with scriptFirstStep set.
     */
    public static void scheduleScript(final int group, final int arg) {
        scriptRunning = true;
        scriptGroup = group;
        scriptIndex = 0;
        scriptFirstStep = true;
        scriptArg = arg;
    }
    
    /**
     * Stops scripting; -1 marks no group, index or argument.
     */
    private static void clearScriptState() {
        scriptRunning = false;
        scriptIndex = -1;
        scriptGroup = -1;
        scriptFirstStep = false;
        scriptArg = -1;
    }
    
    /**
     * Executes the current command once. Commands that finish call nextCommand, which runs the
     * following command at once, so a run of instant commands completes in one call and stops at
     * the first one that waits.
     */
    public static void runScript() {
        if (!scriptRunning) {
            return;
        }
        executeCommand(scripts[scriptGroup][scriptIndex]);
    }
    
    /**
     * Interprets one command, cmd[0] being the opcode and the rest its arguments.
     */
    private static void executeCommand(final short[] cmd) {
        switch (cmd[0]) {
            // Opcode -1 does nothing and moves on, as do 3 and, once no banner shows, 20.
            case -1: {
                nextCommand();
                return;
            }
            case 0: {
                final short flag = cmd[1];
                final short op = cmd[2];
                switch (cmd[3]) {
                    case 0: {
                        flags[flag] = calcValue(flags[flag], op, cmd[4]);
                        break;
                    }
                    case 1: {
                        flags[flag] = calcValue(flags[flag], op, flags[cmd[5]]);
                        break;
                    }
                }
                nextCommand();
                return;
            }
            case 1: {
                boolean cond = false;
                final short flag = cmd[1];
                final short op = cmd[2];
                switch (cmd[3]) {
                    case 0: {
                        cond = compareValues(flags[flag], op, cmd[4]);
                        break;
                    }
                    case 1: {
                        cond = compareValues(flags[flag], op, flags[cmd[5]]);
                        break;
                    }
                }
                if (cond) {
                    nextCommand();
                    return;
                }
                scriptIndex = cmd[cmd.length - 1];
                nextCommand();
                return;
            }
            case 2: {
                scriptIndex = cmd[1];
                nextCommand();
                return;
            }
            case 3: {
                nextCommand();
                return;
            }
            case 4: {
                findActor(scriptArg).enterLevel(cmd[1]);
                return;
            }
            default: {
                if (bannerActive) {
                    return;
                }
                switch (cmd[0]) {
                    case 5: {
                        final short mode = cmd[4];
                        if (scriptFirstStep) {
                            switch (mode) {
                                case 0: {
                                    showDialog(readStringResource(cmd[1]), readStringResource(cmd[2]), cmd[3]);
                                    break;
                                }
                                case 1: {
                                    showBanner(readStringResource(cmd[2]));
                                    break;
                                }
                                case 2: {
                                    final String text = readStringResource(cmd[2]);
                                    creditLines = wrapText(text, currentFont, 214, '^');
                                    creditTop = 320 - creditLines.length * (lineHeight + 2) >> 1;
                                    creditHeight = creditLines.length * (lineHeight + 2);
                                    creditCount = creditLines.length;
                                    creditsVisible = 0;
                                    creditsActive = true;
                                    creditsDone = false;
                                    clearKeys();
                                    break;
                                }
                            }
                            scriptFirstStep = false;
                            return;
                        }
                        switch (mode) {
                            case 0: {
                                if (canSkipDialog) {
                                    hideDialog();
                                    nextCommand();
                                }
                                break;
                            }
                            case 1: {
                                if (bannerDone) {
                                    nextCommand();
                                }
                                break;
                            }
                            case 2: {
                                if (creditsDone) {
                                    creditsActive = false;
                                    creditsDone = true;
                                    creditsVisible = 0;
                                    creditLines = null;
                                    creditTop = 0;
                                    nextCommand();
                                }
                                break;
                            }
                        }
                        return;
                    }
                    case 6: {
                        if (pressed(1 << cmd[1])) {
                            nextCommand();
                        }
                        return;
                    }
                    case 7: {
                        if (scriptFirstStep) {
                            final short mode = cmd[1];
                            screenCleared = false;
                            wipeMode = mode;
                            wipeStep = 10;
                            if (mode % 2 == 1) {
                                wipeStep = 0;
                            }
                            wipeActive = true;
                            wipeDone = false;
                            scriptFirstStep = false;
                            return;
                        }
                        if (wipeDone) {
                            nextCommand();
                        }
                        return;
                    }
                    case 8: {
                        if (scriptFirstStep) {
                            setCameraTarget(findActor(cmd[1]), cmd[2] == 1);
                            scriptFirstStep = false;
                            return;
                        }
                        if (cameraArrived) {
                            nextCommand();
                        }
                        return;
                    }
                    case 9: {
                        final short mode = cmd[1];
                        if (scriptFirstStep) {
                            switch (mode) {
                                case 0: {
                                    flashActive = true;
                                    flashDone = false;
                                    flashTimer = 0;
                                    flashLength = cmd[2];
                                    break;
                                }
                                case 1: {
                                    startShake(cmd[2]);
                                    break;
                                }
                            }
                            scriptFirstStep = false;
                            return;
                        }
                        switch (mode) {
                            case 0: {
                                if (flashDone) {
                                    flashActive = false;
                                    flashDone = true;
                                    flashTimer = -1;
                                    flashLength = -1;
                                    nextCommand();
                                }
                                break;
                            }
                            case 1: {
                                if (shakeDone) {
                                    stopShake();
                                    nextCommand();
                                }
                                break;
                            }
                        }
                        return;
                    }
                    case 10: {
                        if (!QuestState.started && !QuestState.finished) {
                            QuestState.started = true;
                        }
                        nextCommand();
                        return;
                    }
                    case 11: {
                        if (QuestState.started && !QuestState.finished) {
                            QuestState.finished = true;
                        }
                        nextCommand();
                        return;
                    }
                    case 12: {
                        final short itemId = cmd[1];
                        showBanner("\u83b7\u5f97" + new Item(itemId).name);
                        if (items.add(new Item(itemId))) {
                            nextCommand();
                        }
                        return;
                    }
                    case 13: {
                        if (items.remove(items.find(cmd[1]))) {
                            nextCommand();
                        }
                        return;
                    }
                    case 14: {
                        nextCommand();
                        levelIndex = cmd[1];
                        startX = cmd[2];
                        startY = cmd[3];
                        Main.canvas.changeState((byte) 10, 7, null);
                        return;
                    }
                    case 15: {
                        final short track = cmd[1];
                        if (cmd[2] == 0) {
                            playMusic(track, -1);
                        } else {
                            stopMusic(musicTrack, false);
                        }
                        nextCommand();
                        return;
                    }
                    case 16: {
                        (targetActor = findActor(cmd[1])).setFlag(8, cmd[2] != 0);
                        targetActor.setFlag(16, cmd[3] == 0);
                        nextCommand();
                        return;
                    }
                    case 17: {
                        Main.canvas.changeState((byte) 16, 7, null);
                        return;
                    }
                    case 18: {
                        if (scriptFirstStep) {
                            final short imageId = cmd[1];
                            final boolean withText = cmd[2] == 0;
                            final String text = readStringResource(cmd[3]);
                            hintActive = true;
                            hintDismissed = false;
                            if (imageId != -1) {
                                hintImage = null;
                                try {
                                    hintImage = Image.createImage("/hint" + imageId + ".png");
                                }
                                catch (IOException e) {}
                                if (hintImage != null) {
                                    hintImageX = 240 - hintImage.getWidth() >> 1;
                                    hintImageY = 320 - hintImage.getHeight() >> 1;
                                }
                            }
                            hintHasText = withText;
                            if (withText) {
                                hintLines = wrapText(text, currentFont, 214, '^');
                                if (hintImage != null) {
                                    hintTextY = hintImageY + hintImage.getHeight() + 5;
                                } else {
                                    hintTextY = 320 - hintLines.length * (lineHeight + 2) >> 1;
                                }
                            }
                            scriptFirstStep = false;
                            return;
                        }
                        if (hintDismissed) {
                            nextCommand();
                        }
                        return;
                    }
                    case 19: {
                        if (scriptFirstStep) {
                            (targetActor = findActor(cmd[1])).applyAction(cmd[2], true);
                            scriptFirstStep = false;
                            return;
                        }
                        if (targetActor != null) {
                            if (targetActor.isFinished()) {
                                nextCommand();
                            }
                            return;
                        }
                        nextCommand();
                        return;
                    }
                    case 20: {
                        nextCommand();
                        return;
                    }
                    case 22: {
                        if (scriptFirstStep) {
                            moveActor = findActor(cmd[1]);
                            targetX = cmd[2];
                            targetY = cmd[3];
                            moving = true;
                            moveStarting = true;
                            scriptFirstStep = false;
                            return;
                        }
                        // Moves up to 4 px per tick on each axis and takes the remainder as the
                        // last step. For example, a distance of 10 goes 4, 4, 2. drawnY is kept
                        // equal to posY so that camera and depth sorting follow the move.
                        final int distX = Math.abs(moveActor.posX - targetX);
                        final int distY = Math.abs(moveActor.posY - targetY);
                        if (moveStarting) {
                            if (distX > distY) {
                                if (moveActor.posX > targetX) {
                                    if (moveActor.getState() != 6) {
                                        moveActor.direction = Actor.DIR_DOWN;
                                    }
                                } else if (moveActor.posX < targetX && moveActor.getState() != 7) {
                                    moveActor.direction = Actor.DIR_LEFT;
                                }
                            } else if (moveActor.posY > targetY) {
                                if (moveActor.getState() != 4) {
                                    moveActor.direction = Actor.DIR_UP;
                                }
                            } else if (moveActor.posY < targetY && moveActor.getState() != 5) {
                                moveActor.direction = Actor.DIR_UP;
                            }
                            moveStarting = false;
                        }
                        if (moveActor.getState() != 4 + moveActor.direction) {
                            moveActor.applyAction(moveActor.direction + 4, true);
                        }
                        final int stepX = distX > 4 ? 4 : distX;
                        if (moveActor.posX > targetX) {
                            moveActor.posX -= stepX;
                        } else if (moveActor.posX < targetX) {
                            moveActor.posX += stepX;
                        }
                        final int stepY = distY > 4 ? 4 : distY;
                        if (moveActor.posY > targetY) {
                            moveActor.posY -= stepY;
                        } else if (moveActor.posY < targetY) {
                            moveActor.posY += stepY;
                        }
                        moveActor.drawnY = moveActor.posY;
                        if (moveActor.posX == targetX && moveActor.posY == targetY) {
                            moving = false;
                            nextCommand();
                        }
                        return;
                    }
                    case 23: {
                        if (scriptFirstStep) {
                            (targetActor = findActor(cmd[1])).engaged = true;
                            targetActor.attachment.applyAction(cmd[2], true);
                            scriptFirstStep = false;
                            return;
                        }
                        // Waits on the attachment's engaged flag, not on the target's own.
                        if (!targetActor.attachment.engaged) {
                            nextCommand();
                        }
                        return;
                    }
                    case 24: {
                        if (scriptFirstStep) {
                            switch (pendingScene = (byte) cmd[1]) {
                                case 0: {
                                    Main.canvas.changeState((byte) 41, 5, null);
                                    break;
                                }
                                case 1: {
                                    Main.canvas.changeState((byte) 43, 5, null);
                                    break;
                                }
                                case 2: {
                                    Main.canvas.changeState((byte) 42, 5, null);
                                    break;
                                }
                            }
                            // The previous minigame left it set, and the level can still draw a
                            // frame before the switch completes.
                            minigameFinished = false;
                            scriptFirstStep = false;
                            return;
                        }
                        // minigameFinished is set by the minigame's last frame.
                        if (minigameFinished) {
                            nextCommand();
                        }
                        return;
                    }
                    case 25: {
                        // The value is stored as minutes times 3600, while the HUD divides by 3600
                        // for the first field and by 60 modulo 60 for the second. So cmd[1] = 10
                        // shows "10:00". missionMinutes keeps cmd[1] for the time bonus.
                        missionSeconds = cmd[1] * 3600;
                        Main.canvas.missionMinutes = missionSeconds / 3600;
                        missionText = readStringResource(cmd[2]);
                        nextCommand();
                        return;
                    }
                    case 26: {
                        if (scriptFirstStep) {
                            Main.canvas.showHelp(readStringResource(cmd[1]), 1);
                            scriptFirstStep = false;
                            return;
                        }
                        if (!Main.canvas.helpVisible) {
                            nextCommand();
                        }
                        return;
                    }
                }
                return;
            }
        }
    }
    
    private static void nextCommand() {
        scriptFirstStep = true;
        ++scriptIndex;
        if (scriptIndex < scripts[scriptGroup].length - 1) {
            executeCommand(scripts[scriptGroup][scriptIndex]);
        }
        else {
            clearScriptState();
        }
    }
    
    private static boolean compareValues(final int left, final int op, final int right) {
        switch (op) {
            case 0: {
                return left < right;
            }
            case 1: {
                return left <= right;
            }
            case 2: {
                return left > right;
            }
            case 3: {
                return left >= right;
            }
            case 4: {
                return left == right;
            }
            case 5: {
                return left != right;
            }
            default: {
                return false;
            }
        }
    }
    
    private static short calcValue(final int left, final int op, final int right) {
        int result = left;
        switch (op) {
            case 0: {
                result = right;
                break;
            }
            case 1: {
                result = left + right;
                break;
            }
            case 2: {
                result = left - right;
                break;
            }
            case 3: {
                result = left * right;
                break;
            }
            case 4: {
                result = left / right;
                break;
            }
            case 5: {
                result = left % right;
                break;
            }
            case 6: {
                result = left + right;
                break;
            }
            case 7: {
                result = Math.abs(right);
                break;
            }
            case 8: {
                result = (left & right);
                break;
            }
            case 9: {
                result = (left | right);
                break;
            }
            case 10: {
                result = (left ^ right);
                break;
            }
            case 11: {
                result = (~right);
                break;
            }
            case 12: {
                result = (left << right);
                break;
            }
            case 13: {
                result = left >> right;
                break;
            }
        }
        if (result > 32767) {
            throw new NumberFormatException("\u6570\u636e\u6ea2\u51fa");
        }
        return (short)result;
    }
    
    @Override
    public final void hideNotify() {
        if (this.quitRequested) {
            return;
        }
        hidden = true;
        this.paused = true;
        stopMusic(musicTrack, false);
    }
    
    @Override
    public final void showNotify() {
        hidden = false;
    }
    
    public final void changeState(final byte nextStateId, final int transitionFlags, final Object[] args) {
        clearKeys();
        this.transitionFlags = transitionFlags;
        if ((transitionFlags & 0x8) != 0x0) {
            stopMusic(musicTrack, false);
        }
        this.nextStateId = nextStateId;
        this.previousStateId = this.stateId;
        this.showLoading = ((transitionFlags & 0x1) != 0x0);
        this.transitionLoaded = false;
        this.inTransition = true;
        this.transitionPhase = 0;
        this.frameStep = 1;
        if (this.showLoading) {
            this.loadingFrame = 0;
            getImage(25);
            this.loadingLines = wrapText(tipTexts[randomInt(0, 0, tipTexts.length)], currentFont, 220, '^');
            new GameLoop(this).start();
            Thread.yield();
        }
    }
    
    private static void showText(final String text, final boolean clearBackground, final boolean autoClose, final Image image, final boolean scrollable) {
        textLines = wrapText(text, currentFont, 240, '^');
        scrollLength = textLines.length * lineHeight;
        scrollY = 320;
        scrollTicks = 0;
        scrollClearBg = false;
        scrollImage = null;
        scrollDone = false;
        scrollByKeys = scrollable;
        scrollForward = true;
    }
    
    private static void scrollText() {
        if (scrollByKeys) {
            if (pressed(256)) {
                scrollForward = true;
            }
            else if (pressed(2048)) {
                scrollForward = false;
            }
        }
        if (scrollForward) {
            scrollY -= 2;
            if (scrollY + scrollLength < 224) {
                scrollY += 2;
                if (scrollDone && scrollTicks++ > 40) {
                    clearText();
                }
            }
        }
        else {
            scrollY += 2;
            if (scrollY >= 224) {
                scrollY -= 2;
                if (scrollDone && scrollTicks++ > 40) {
                    clearText();
                }
            }
        }
    }
    
    private static void clearText() {
        textLines = null;
        final Image image = scrollImage;
        if (image != null) {
            for (int i = 0; i < imageCache.length; ++i) {
                if (image.equals(imageCache[i])) {
                    imageCache[i] = null;
                    break;
                }
            }
        }
        scrollImage = null;
    }
    
    private static void drawText(final Graphics g, final int offsetY, final int color) {
        if (scrollClearBg) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        if (scrollImage != null) {
            g.drawImage(scrollImage, 120, 160, 3);
        }
        g.setColor(color);
        for (int i = 0; i < textLines.length; ++i) {
            g.drawString(textLines[i], 120, offsetY + i * lineHeight + scrollY, 17);
        }
    }
    
    private static void showDialog(final String title, final String text, final int icon) {
        if (icon != 0) {
            dialogIconImage = getImage(iconIndices[icon - 1]);
        }
        dialogActive = true;
        canSkipDialog = false;
        dialogTitle = title;
        dialogIcon = icon;
        dialogTitleX = 5 + (dialogNameW - currentFont.stringWidth(title)) / 2;
        dialogParts = new String[2];
        dialogChars = new char[2][];
        dialogStart = 0;
        dialogEnd = 0;
        dialogFinished = false;
        final StringBuffer content = new StringBuffer(text);
        final StringBuffer plainText = new StringBuffer();
        final StringBuffer markedText = new StringBuffer();
        // Text between the two markers is drawn highlighted
        int plain = 1;
        for (int i = 0; i < content.length(); ++i) {
            final char c = content.charAt(i);
            if (c == '\u2227') {
                plain = 0;
            }
            else if (c == '\u2228') {
                plain = 1;
            }
            else if (plain != 0) {
                plainText.append(c);
                markedText.append(' ');
            }
            else {
                plainText.append('&');
                markedText.append(c);
            }
        }
        dialogParts[0] = plainText.toString();
        dialogParts[1] = markedText.toString();
        advanceDialogText();
        clearKeys();
    }
    
    private static void hideDialog() {
        dialogActive = false;
        canSkipDialog = true;
        dialogTitle = null;
        dialogIconImage = null;
        if (dialogIcon != 0) {
            final int index = iconIndices[dialogIcon - 1];
            imageCache[index] = null;
        }
        dialogParts = null;
        dialogChars = null;
    }
    
    private void showHelp(final String text, final int helpPage) {
        getImage(46);
        getImage(48);
        this.helpLines = wrapText(text, currentFont, 146, '^');
        this.scrollOffset = 0;
        this.helpVisible = true;
        this.helpPage = helpPage;
    }
    
    private static void advanceDialogText() {
        visibleChars = 0;
        dialogChars[0] = new char[charsPerLine << 1];
        dialogStart = dialogEnd;
        dialogEnd += dialogChars[0].length;
        if (dialogEnd >= dialogParts[0].length()) {
            dialogEnd = dialogParts[0].length();
            dialogFinished = true;
        }
        dialogChars[0] = dialogParts[0].substring(dialogStart, dialogEnd).toCharArray();
        dialogChars[1] = dialogParts[1].substring(dialogStart, dialogEnd).toCharArray();
    }
    
    private static void drawOutlinedChar(final Graphics g, final char ch, final int x, final int y, final int outline, final int fill) {
        g.setColor(outline);
        g.drawChar(ch, x - 1, y, 20);
        g.drawChar(ch, x + 1, y, 20);
        g.drawChar(ch, x, y - 1, 20);
        g.drawChar(ch, x, y + 1, 20);
        g.setColor(fill);
        g.drawChar(ch, x, y, 20);
    }
    
    private static void drawOutlinedString(final Graphics g, final String text, final int x, final int y, final int outline, final int fill) {
        g.setColor(outline);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(fill);
        g.drawString(text, x, y, 20);
    }
    
    private static void drawDirectImage(final Graphics g, final Image img, final int x, final int y, int transform) {
        switch (transform) {
            case 1: {
                transform = 16384;
                break;
            }
            case 2: {
                transform = 8192;
                break;
            }
            case 3: {
                transform = 180;
                break;
            }
            case 5: {
                transform = 270;
                break;
            }
            case 6: {
                transform = 90;
                break;
            }
        }
        final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(img, x, y, 20, transform);
    }
    
    private static void drawTintedImage(final Graphics g, final Image img, final int alpha, final int x, final int y) {
        final int mask = alpha << 24 | 0x00FFFFFF;
        final int w = img.getWidth();
        final int h = img.getHeight();
        final int[] pixels = new int[w * h];
        img.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] &= mask;
        }
        g.drawRGB(pixels, 0, w, x, y, w, h, true);
    }
    
    private static void showBanner(final String s) {
        bannerActive = true;
        bannerText = s;
        bannerDone = false;
        bannerTicks = 0;
        bannerX = 240 - charWidth * s.length() >> 1;
        clearKeys();
    }
    
    private static void hideBanner() {
        bannerActive = false;
        bannerText = null;
        bannerDone = true;
        bannerTicks = 0;
    }
    
    private static void hideHint() {
        if (wipeStep >= 10) {
            wipeStep = 0;
        }
        hintImage = null;
        hintTextY = 0;
        hintImageX = 0;
        hintImageY = 0;
        hintLines = null;
        hintDismissed = true;
        hintActive = false;
    }
    
    private static void startShake(final int length) {
        screenShaking = true;
        shakeDone = false;
        shakeTimer = 0;
        shakeLength = length;
    }
    
    private static void stopShake() {
        screenShaking = false;
        shakeDone = true;
        shakeTimer = -1;
        shakeLength = -1;
    }
    
    public final void showChoices(final int count, final String title, final String s, final String s2, final String s3, final String s4) {
        this.choiceCount = count;
        this.choiceTexts = new String[count];
        if ((s != null && !s.equals("")) && count > 0) {
            this.choiceTexts[0] = s;
        }
        if ((s2 != null && !s2.equals("")) && count >= 2) {
            this.choiceTexts[1] = s2;
        }
        if ((s3 != null && !s3.equals("")) && count >= 3) {
            this.choiceTexts[2] = s3;
        }
        if ((s4 != null && !s4.equals("")) && count >= 4) {
            this.choiceTexts[3] = s4;
        }
        this.choiceIndex = 0;
        choiceOpen = true;
        this.changeState((byte) 23, 4, null);
    }
    
    static void setCameraTarget(final Actor target, final boolean jump) {
        cameraTarget = target;
        cameraJump = jump;
        cameraArrived = jump;
        updateCamera(jump);
    }
    
    private static void updateCamera(final boolean jump) {
        if (cameraTarget != null) {
            focusX = cameraTarget.posX;
            focusY = cameraTarget.drawnY;
        }
        int wantedX = focusX - 120;
        final int maxX = mapWidthPx - 240;
        if (wantedX < 0) {
            wantedX = 0;
        }
        else if (wantedX >= maxX && (wantedX = maxX - 1) < 0) {
            wantedX = 0;
        }
        int wantedY = focusY - 160;
        final int maxY = mapHeightPx - 320;
        if (wantedY < 0) {
            wantedY = 0;
        }
        else if (wantedY >= maxY && (wantedY = maxY - 1) < 0) {
            wantedY = 0;
        }
        if (jitterTicks > 0) {
            cameraY += ((jitterTicks % 2 == 1) ? 4 : -4);
            --jitterTicks;
        }
        if (jump) {
            cameraX = wantedX;
            cameraY = wantedY;
            focusX = wantedX + 120;
            focusY = wantedY + 160;
        }
        else {
            int diffX = wantedX - cameraX;
            int diffY = wantedY - cameraY;
            final int absX = Math.abs(diffX);
            final int absY = Math.abs(diffY);
            // Limit the step to 30 pixels along the major axis, keeping the direction
            if (absX > absY) {
                if (absX > 30) {
                    final int slope = (diffY << 8) / diffX;
                    diffY = (diffX = (diffX > 0) ? 30 : -30) * slope >> 8;
                }
            }
            else if (absX < absY && absY > 30) {
                final int slope = (diffX << 8) / diffY;
                diffX = (diffY = (diffY > 0) ? 30 : -30) * slope >> 8;
            }
            cameraX += diffX / 2;
            cameraY += diffY / 2;
        }
        // Counts as arrived when the camera is less than 4 px from the wanted x. Easing by halves
        // stops 1 px short, which can lie in another 4 px bucket. The y position is not checked.
        cameraArrived = Math.abs(wantedX - cameraX) < 4;
    }
    
    private static void loadTileMap(final int fileIndex, final int map) {
        DataInputStream in = null;
        try {
            in = openResourceAt("/p0.bin", map);
            tileGroupCount = in.readUnsignedByte();
            layerCount = new byte[tileGroupCount];
            tileRows = new short[tileGroupCount];
            tileCols = new short[tileGroupCount];
            tileCellW = new byte[tileGroupCount];
            tileCellH = new byte[tileGroupCount];
            tileMap = new short[tileGroupCount][][];
            for (int i = 0; i < tileGroupCount; ++i) {
                layerCount[i] = in.readByte();
                tileCols[i] = in.readShort();
                tileRows[i] = in.readShort();
                tileCellW[i] = in.readByte();
                tileCellH[i] = in.readByte();
                tileMap[i] = new short[tileRows[i]][tileCols[i]];
                if (i + 1 == tileGroupCount) {
                    for (int j = 0; j < tileRows[i]; ++j) {
                        for (int k = 0; k < tileCols[i]; ++k) {
                            tileMap[i][j][k] = in.readByte();
                        }
                    }
                }
                else {
                    for (int j = 0; j < tileRows[i]; ++j) {
                        for (int k = 0; k < tileCols[i]; ++k) {
                            tileMap[i][j][k] = in.readShort();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            System.out.println("plfd");
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {}
            }
        }
    }
    
    private static void loadTiles(final boolean reload) {
        if (tileImages == null) {
            tileImages = new Image[ResourceTable.levelTiles[levelIndex].length];
            tilesPerRow = new byte[tileImages.length];
            for (int i = 0; i < tileImages.length; ++i) {
                try {
                    final int n = ResourceTable.levelTiles[levelIndex][i];
                    if (i > 0 && ResourceTable.levelTiles[levelIndex][i - 1] == n) {
                        tileImages[i] = tileImages[i - 1];
                    }
                    else {
                        tileImages[i] = Image.createImage("/" + ResourceTable.tileFiles[n]);
                    }
                }
                catch (IOException e) {
                    System.out.println("!!! /" + ResourceTable.tileFiles[ResourceTable.levelTiles[levelIndex][i]]);
                }
                tilesPerRow[i] = (byte)(tileImages[i].getWidth() / tileCellW[i]);
            }
        }
    }
    
    private static void drawTileLayer(final Graphics g, final int leftCol, final int topRow, final int rightCol, final int bottomRow, final boolean toBuffer, final int offsetX, final int offsetY) {
        g.setColor(0);
        if (toBuffer) {
            for (int y = topRow; y <= bottomRow; ++y) {
                for (int x = leftCol; x <= rightCol; ++x) {
                    final int bgRaw = tileMap[0][y][x];
                    final int bgIndex = (bgRaw & 0xFFF) - 1;
                    final int bgFlip = (bgRaw & 0xF000) >> 12;
                    final int dstX = x % bufferCols << tileShiftX;
                    final int dstY = y % bufferRows << tileShiftY;
                    final int srcX = bgIndex % tilesPerRow[0] << tileShiftX;
                    final int srcY = bgIndex / tilesPerRow[0] << tileShiftY;
                    if (bgIndex >= 0) {
                        drawRegionSprite(g, tileImages[0], srcX, srcY, cellW, cellH, bgFlip, dstX, dstY, 0);
                    }
                    final int midRaw = tileMap[1][y][x];
                    final int midIndex = (midRaw & 0xFFF) - 1;
                    final int midFlip = (midRaw & 0xF000) >> 12;
                    final int dstX2 = x % bufferCols << tileShiftX;
                    final int dstY2 = y % bufferRows << tileShiftY;
                    final int srcX2 = midIndex % tilesPerRow[1] << tileShiftX;
                    final int srcY2 = midIndex / tilesPerRow[1] << tileShiftY;
                    if (midIndex >= 0) {
                        drawRegionSprite(g, tileImages[1], srcX2, srcY2, cellW, cellH, midFlip, dstX2, dstY2, 0);
                    }
                }
            }
            return;
        }
        for (int y = topRow; y <= bottomRow; ++y) {
            for (int x = leftCol; x <= rightCol; ++x) {
                final int bgRaw = tileMap[0][y][x];
                final int bgIndex = (bgRaw & 0xFFF) - 1;
                final int bgFlip = (bgRaw & 0xF000) >> 12;
                final int dstX = x * cellW - offsetX;
                final int dstY = y * cellH - offsetY;
                final int srcX = bgIndex % tilesPerRow[0] << tileShiftX;
                final int srcY = bgIndex / tilesPerRow[0] << tileShiftY;
                if (bgIndex >= 0) {
                    drawRegionSprite(g, tileImages[0], srcX, srcY, cellW, cellH, bgFlip, dstX, dstY, 0);
                }
                final int midRaw = tileMap[1][y][x];
                final int midIndex = (midRaw & 0xFFF) - 1;
                final int midFlip = (midRaw & 0xF000) >> 12;
                final int dstX2 = (x << tileShiftX) - offsetX;
                final int dstY2 = (y << tileShiftY) - offsetY;
                final int srcX2 = midIndex % tilesPerRow[1] << tileShiftX;
                final int srcY2 = midIndex / tilesPerRow[1] << tileShiftY;
                if (midIndex >= 0) {
                    drawRegionSprite(g, tileImages[1], srcX2, srcY2, cellW, cellH, midFlip, dstX2, dstY2, 0);
                }
            }
        }
    }
    
    private static int isoProject(final int x, final int y) {
        final int px = x + mapWidthPx;
        final int py = y + (mapHeightPx + (overlayCellH >> 1));
        final int half = overlayCellW >> 1;
        final int halfX = px >> 1;
        return ((py + halfX) / half << 16) + (py - halfX) / half;
    }
    
    public static int pickTile(final int px, final int py, final int depth, final boolean diamond, final boolean exact) {
        int result = px / cellW << 16 | py / cellH;
        if (diamond) {
            final int centerX = px / overlayCellW * overlayCellW + overlayCellW / 2;
            final int centerY = py / overlayCellH * overlayCellH + overlayCellH / 2;
            final int dx = (px - centerX) * overlayCellH / 2;
            final int dy = (py - centerY) * overlayCellW / 2;
            int col;
            int row;
            // Points inside the diamond belong to the even row, the rest to the shifted odd row
            if (Math.abs(dx) + Math.abs(dy) <= overlayCellW * overlayCellH / 4) {
                col = px / overlayCellW;
                row = py / overlayCellH << 1;
            }
            else {
                final int shiftedX = px - overlayCellW / 2;
                final int shiftedY = py - overlayCellH / 2;
                col = shiftedX / overlayCellW;
                row = (shiftedY / overlayCellH << 1) + 1;
            }
            result = (col << 16 | row);
        }
        final int tx = result >> 16;
        final int ty = result & 0xFFFF;
        if (tx >= 0 && ty >= 0 && tx < overlayCols && ty < overlayRows) {
            return tileMap[3][ty][tx] - 1;
        }
        return -1;
    }
    
    private static void drawDigits(final Graphics g, final Image img, final String text, final int x, final int y, final int charW, final int charGap) {
        for (int i = 0; i < text.length(); ++i) {
            final String ch = text.substring(i, i + 1);
            int glyph = ch.hashCode();
            final int nx = i * (charW + charGap) + x;
            if (glyph == 47) {
                glyph = 58;
            }
            else if (glyph == 58) {
                glyph = 59;
            }
            else if (glyph == 45) {
                glyph = 60;
            }
            else if (glyph == 37) {
                glyph = 61;
            }
            final int frame = glyph - 48;
            g.setClip(nx, y, charW, img.getHeight());
            g.drawImage(img, nx - frame * charW, y, 20);
        }
        g.setClip(0, 0, 240, 320);
    }
    
    public static int randomInt(final int min, final int unused, final int n) {
        if (n <= 0) {
            return 0;
        }
        return (random.nextInt() >>> 1) % n;
    }
    
    public static String readStringResource(final int id) {
        String s = "";
        final DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
        try {
            is.readUnsignedShort();
            for (int i = 0; i < id; ++i) {
                is.readUTF();
            }
            s = is.readUTF();
        }
        catch (Exception e) {
            System.out.println("s");
        }
        finally {
            try {
                is.close();
                indexBytes = null;
                System.gc();
            }
            catch (IOException e) {}
        }
        return s;
    }
    
    /**
     * Reads exactly this entry's bytes. entrySize must run while indexBytes is still set.
     */
    private static void loadSceneData(final int sceneIndex) {
        DataInputStream in = null;
        try {
            in = openResourceAt("/c.bin", sceneIndex);
            final int size = entrySize(sceneIndex);
            sceneBytes = new byte[size];
            in.readFully(sceneBytes, 0, size);
        }
        catch (Exception e) {
            System.out.println("scene");
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                    indexBytes = null;
                    System.gc();
                }
                catch (IOException e) {}
            }
        }
    }
    
    private static AnimationData loadAnimation(final int animIndex) {
        DataInputStream in = null;
        if (animations == null) {
            try {
                in = openResource("/a.bin");
                animations = new AnimationData[animCount = in.readShort()];
                animFlags = new int[animCount];
            }
            catch (Exception e) {}
            finally {
                if (in != null) {
                    try {
                        in.close();
                        in = null;
                        indexBytes = null;
                        System.gc();
                    }
                    catch (IOException e) {}
                }
            }
        }
        try {
            if (animations[animIndex] == null) {
                in = openResourceAt("/a.bin", animIndex);
                in.readUnsignedShort();
                final AnimationData data = new AnimationData();
                data.load(in);
                animations[animIndex] = data;
                animFlags[animIndex] = data.flags;
            }
        }
        catch (Exception e) {
            System.out.println("anim");
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                    indexBytes = null;
                    System.gc();
                }
                catch (IOException e) {}
            }
        }
        return animations[animIndex];
    }
    
    private static void loadAnimationImages(final short[] animationIds) {
        if (animImages == null) {
            animImages = new Image[ResourceTable.animImageFiles.length];
        }
        final int last = animationIds.length - 1;
        for (int j = 0; j < animationIds.length - 1; ++j) {
            for (int k = 0; k < last - j; ++k) {
                if (animationIds[k] > animationIds[k + 1]) {
                    final short temp = animationIds[k];
                    animationIds[k] = animationIds[k + 1];
                    animationIds[k + 1] = temp;
                }
            }
        }
        // Number of entries to skip in the archive before each wanted image
        final int[] gaps = new int[animationIds.length];
        gaps[0] = animationIds[0];
        for (int i = 0; i < gaps.length - 1; ++i) {
            gaps[i + 1] = animationIds[i + 1] - animationIds[i] - 1;
        }
        try {
            final DataInputStream in = openResource("/ai.bin");
            indexBytes = new byte[(indexCount = in.readUnsignedShort()) * 6];
            in.readFully(indexBytes, 0, indexCount * 6);
            for (int i = 0; i < gaps.length; ++i) {
                if (gaps[i] == 0) {
                    if (animImages[animationIds[i]] == null) {
                        final int length = in.readUnsignedShort();
                        final byte[] imageData = new byte[length];
                        in.readFully(imageData);
                        animImages[animationIds[i]] = Image.createImage(imageData, 0, length);
                    }
                }
                else if (gaps[i] > 0) {
                    for (int skip = 0; skip < gaps[i]; ++skip) {
                        in.skip(in.readUnsignedShort());
                    }
                    final int length = in.readUnsignedShort();
                    final byte[] imageData = new byte[length];
                    in.readFully(imageData);
                    animImages[animationIds[i]] = Image.createImage(imageData, 0, length);
                }
            }
            in.close();
        }
        catch (Exception e) {
            System.out.println("   error animation image");
        }
    }
    
    private static void unloadAnimation(final int animIndex) {
        if (animations == null) {
            return;
        }
        final AnimationData anim = animations[animIndex];
        for (int i = 0; i < anim.imageIds.length; ++i) {
            final int imgId = anim.imageIds[i];
            animImages[imgId] = null;
            for (int j = 0; j < actorCount; ++j) {
                if (actors[j].state == animIndex) {
                    actors[j].images = null;
                }
            }
        }
        System.gc();
    }
    
    private static Image getImage(final int idx) {
        if (imageCache[idx] == null) {
            try {
                imageCache[idx] = Image.createImage(ImageTable.paths[idx]);
            }
            catch (IOException e) {
                System.out.println("!!! " + ImageTable.paths[idx]);
            }
        }
        return (Image)imageCache[idx];
    }
    
    public static Actor spawnActor(final int animId, final int state, final boolean inCombat) {
        loadAnimation(animId);
        if (animImages == null) {
            animImages = new Image[ResourceTable.animImageFiles.length];
        }
        final AnimationData anim;
        if (((anim = animations[animId]).flags & 0x1) == 0x0) {
            for (int i = 0; i < anim.imageIds.length; ++i) {
                final int imgId = anim.imageIds[i];
                if (animImages[imgId] == null) {
                    DataInputStream in = null;
                    try {
                        in = openResourceAt("/ai.bin", imgId);
                        final int length = in.readUnsignedShort();
                        final byte[] imageData = new byte[length];
                        in.readFully(imageData);
                        animImages[imgId] = Image.createImage(imageData, 0, length);
                    }
                    catch (Exception ex) {}
                    finally {
                        if (in != null) {
                            try {
                                in.close();
                                indexBytes = null;
                                System.gc();
                            }
                            catch (IOException e) {}
                        }
                    }
                }
            }
            for (int i = 0; i < actorCount; ++i) {
                if (actors[i] != null && actors[i].animation != null && actors[i].state == animId) {
                    actors[i].images = new Image[anim.imageIds.length];
                    for (int j = 0; j < anim.imageIds.length; ++j) {
                        actors[i].images[j] = animImages[anim.imageIds[j]];
                    }
                }
            }
        }
        final Actor actor = new Actor();
        actor.placeSprite(nextSpawnSlot, animId, state);
        return actor;
    }
    
    public static Actor findActor(final int id) {
        for (int i = 0; i < actors.length; ++i) {
            if (id == actors[i].spawnId) {
                return actors[i];
            }
        }
        return null;
    }
    
    private static void addVisibleActor(final int index) {
        final Actor actor;
        if ((actor = actors[index]).index >= 0 && !actor.hasFlag(80) && actor.animation != null && (actor.animation.flags & 0x1) == 0x0) {
            visibleActors[visibleCount] = actor;
            ++visibleCount;
        }
    }
    
    public static void refreshVisibleActors() {
        visibleCount = 0;
        for (int i = 0; i < actorCount; ++i) {
            addVisibleActor(i);
        }
    }
    
    private static DataInputStream openResource(final String resourcePath) {
        return new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
    }
    
    /**
     * Archive layout used by every binary resource: an unsigned short entry count, then 6 bytes
     * per entry (a 4-byte end offset and a 2-byte alias), then the entry data. The entry index is
     * left in indexBytes and indexCount, so entrySize and the players array depend on the most
     * recent call. The returned stream is positioned at the start of the entry's data. Entry 0
     * always starts at data offset 0, and entry n starts where entry n-1 ends. For example, with
     * end offsets 100 and 250, entry 2 starts 250 bytes in.
     */
    private static DataInputStream openResourceAt(final String resourcePath, final int entryIndex) throws IOException {
        final DataInputStream in = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
        indexBytes = new byte[(indexCount = in.readUnsignedShort()) * 6];
        in.readFully(indexBytes, 0, indexCount * 6);
        int offset;
        final short alias;
        // An entry may refer to another entry's data; -1 means it has its own
        if ((alias = (short)readBigEndian(indexBytes, entryIndex * 6 + 4, 2)) == -1) {
            offset = entryIndex > 0 ? readBigEndian(indexBytes, (entryIndex - 1) * 6, 4) : 0;
            int m = entryIndex - 1;
            while (offset == -1) {
                offset = readBigEndian(indexBytes, m-- * 6, 4);
            }
        }
        else {
            offset = alias > 0 ? readBigEndian(indexBytes, (alias - 1) * 6, 4) : 0;
            int m = alias - 1;
            while (offset == -1) {
                offset = readBigEndian(indexBytes, m-- * 6, 4);
            }
        }
        in.skip(offset);
        return in;
    }
    
    private static int entrySize(final int n) {
        int prevEnd = 0;
        if (n > 0) {
            prevEnd = readBigEndian(indexBytes, (n - 1) * 6, 4);
        }
        return readBigEndian(indexBytes, n * 6, 4) - prevEnd;
    }
    
    public static final int readBigEndian(final byte[] buf, final int start, final int length) {
        int result = 0;
        for (int i = 0; i < length; ++i) {
            result = (result << 8 | (buf[start + i] & 0xFF));
        }
        return result;
    }
    
    static short readShortAt(final byte[] buf, final int start) {
        return (short)((buf[start] << 8) + (0xFF & buf[start + 1]));
    }
    
    static byte readByteAt(final byte[] buf, final int start) {
        return buf[start];
    }
    
    private static void playMusic(final int musicIndex, final int loopCount) {
        if (musicIndex < 0) {
            return;
        }
        // The track playing so far stops before musicTrack names the new one.
        if (musicTrack != musicIndex) {
            stopMusic(musicTrack, false);
        }
        musicLoops = loopCount;
        musicTrack = musicIndex;
        if (!soundEnabled || hidden) {
            return;
        }
        if (players == null) {
            try {
                final DataInputStream tempIn = openResourceAt("/sd.bin", 0);
                tempIn.close();
                players = new Player[indexCount];
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (players[musicIndex] == null) {
            DataInputStream in = null;
            try {
                in = openResourceAt("/sd.bin", musicIndex);
                final byte[] buf = new byte[entrySize(musicIndex)];
                in.readFully(buf);
                final InputStream source = new ByteArrayInputStream(buf);
                players[musicIndex] = Manager.createPlayer(source, "audio/midi");
                players[musicIndex].realize();
                source.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                        indexBytes = null;
                        System.gc();
                    }
                    catch (IOException e) {}
                }
            }
            lastMusicStart = System.currentTimeMillis();
        }
        // A started player is stopped before it is started again.
        if (players[musicIndex] == null || players[musicIndex].getState() == Player.STARTED) {
            stopMusic(musicTrack, false);
        }
        try {
            if (System.currentTimeMillis() - lastMusicStart < 100L) {
                Thread.sleep(100L);
            }
            musicLoops = loopCount;
            musicTrack = musicIndex;
            players[musicIndex].setLoopCount(loopCount);
            players[musicIndex].start();
        }
        catch (Exception e) {
            System.out.println("pSd");
        }
    }
    
    private static void stopMusic(final int musicIndex, final boolean closePlayer) {
        if (musicIndex < 0 || players == null || players[musicIndex] == null) {
            return;
        }
        try {
            players[musicIndex].stop();
            if (closePlayer) {
                players[musicIndex].close();
                // A closed player cannot start again, so the next playMusic creates a new one.
                players[musicIndex] = null;
                musicTrack = -1;
                musicLoops = -1;
                System.gc();
            }
            lastMusicStart = System.currentTimeMillis();
        }
        catch (Exception ex) {
            System.out.println("sSd");
        }
    }
    
    public static void clearKeys() {
        releasedKeys |= pressedKeys;
        lastPressedKeys = 0;
        tapKeys = 0;
        pressedKeys = 0;
        prevHeldKeys = 0;
        pressTicks = 0;
        heldKeys = 0;
        for (int i = 0; i < 32; i++) {
            keyCounts[i] = 0;
        }
    }
    
    public static boolean anyKeyHeld(final int n) {
        return (prevHeldKeys & 0xF0F) != 0x0;
    }
    
    public static boolean pressed(final int n) {
        return (pressedKeys & n) != 0x0;
    }
    
    public static boolean isKeyReleased(final int n) {
        return (releasedKeys & 0xF0F) != 0x0;
    }
    
    public final void keyPressed(final int n) {
        heldKeys |= this.mapKeyCode(n);
    }
    
    public final void keyReleased(final int n) {
        heldKeys &= ~this.mapKeyCode(n);
    }
    
    private int mapKeyCode(final int n) {
        switch (n) {
            case KEY_POUND: {
                return 1048576;
            }
            case KEY_STAR: {
                return 524288;
            }
            case KEY_NUM0: {
                return 65536;
            }
            case KEY_NUM1: {
                return 4096;
            }
            case KEY_NUM2: {
                return 256;
            }
            case KEY_NUM3: {
                return 8192;
            }
            case KEY_NUM4: {
                return 512;
            }
            case KEY_NUM5: {
                return 128;
            }
            case KEY_NUM6: {
                return 1024;
            }
            case KEY_NUM7: {
                return 16384;
            }
            case KEY_NUM8: {
                return 2048;
            }
            case KEY_NUM9: {
                return 32768;
            }
            default: {
                try {
                    switch (this.getGameAction(n)) {
                        case UP: {
                            return 256;
                        }
                        case LEFT: {
                            return 512;
                        }
                        case RIGHT: {
                            return 1024;
                        }
                        case DOWN: {
                            return 2048;
                        }
                    }
                }
                catch (Exception ex) {}
                switch (Math.abs(n)) {
                    case 5:
                    case 20: {
                        return 128;
                    }
                    case 6:
                    case 22: {
                        return 32;
                    }
                    case 7:
                    case 21: {
                        return 64;
                    }
                    default: {
                        return 0;
                    }
                }
            }
        }
    }
    
    /**
     * Transforms with bit 4 set turn the region by 90 degrees, so width and height swap for the
     * anchor math. Anchors are applied by hand and the region is drawn TOP|LEFT. BASELINE throws.
     */
    public static void drawRegionSprite(final Graphics g, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor) {
        int drawX = 0;
        int drawY = 0;
        int drawW = width;
        int drawH = height;
        if ((transform & 0x4) != 0x0) {
            drawW = height;
            drawH = width;
        }
        if ((anchor & Graphics.BASELINE) != 0x0) {
            throw new IllegalArgumentException();
        }
        if ((anchor & Graphics.HCENTER) != 0x0) {
            drawX = drawW >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0x0) {
            drawX = drawW;
        }
        if ((anchor & Graphics.VCENTER) != 0x0) {
            drawY = drawH >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0x0) {
            drawY = drawH;
        }
        final int combined = drawX << 16 | drawY;
        g.drawRegion(image, srcX, srcY, width, height, transform, x - (combined >> 16 & 0xFFFF), y - (short)combined, 20);
    }
    
    private static void drawFrameSprite(final Graphics g, final int frame, final Image img, final int x, final int y, final int unusedFlags, final int anchor, final int frameW, final int frameH) {
        if (frame == -1) {
            return;
        }
        final int framesPerRow = img.getWidth() / frameW;
        drawRegionSprite(g, img, frame % framesPerRow * frameW, frame / framesPerRow * frameH, frameW, frameH, 0, x, y, anchor);
    }
    
    private static void clearScreen(final Graphics g, final int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }
    
    private static String[] wrapText(final String content, final Font font, final int maxWidth, final char delimiter) {
        final Vector lines = new Vector();
        try {
            final String text = content + '^';
            int breakPos = 0;
            int lineStart = 0;
            for (int i = 0; i < text.length(); ++i) {
                final char ch = text.charAt(i);
                final boolean isEnd = ch == '^';
                if ((ch == ' ' || ch == ',') && isAsciiChar(ch) || isEnd || !isAsciiChar(ch)) {
                    breakPos = i;
                }
                final boolean overflow = font.stringWidth(text.substring(lineStart, i + 1)) > maxWidth;
                if (overflow || isEnd) {
                    if (overflow) {
                        breakPos = i;
                    }
                    lines.addElement(text.substring(lineStart, breakPos));
                    if (isEnd) {
                        lineStart = breakPos + 1;
                    }
                    else {
                        lineStart = breakPos;
                    }
                }
            }
        }
        catch (Exception e) {
            System.out.println("subS");
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    private static boolean isAsciiChar(final char c) {
        return (short) c < 255;
    }
    
    private static String[] readLines(final String filePath) {
        final StringBuffer sb = new StringBuffer();
        final Vector lines = new Vector();
        DataInputStream in = null;
        try {
            in = new DataInputStream(filePath.getClass().getResourceAsStream(filePath));
            in.skip(2L);
            char ch;
            while ((ch = in.readChar()) != -1) {
                if (ch == '\n') {
                    sb.deleteCharAt(sb.length() - 1);
                    lines.addElement(sb.toString());
                    sb.delete(0, sb.length());
                    continue;
                }
                sb.append(ch);
            }
            in.close();
        }
        catch (EOFException e) {}
        catch (IOException e) {
            System.out.println(filePath);
        }
        finally {
            // The loop ends only at end of file, so the stream is closed here.
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {}
            }
        }
        if (sb.length() > 0) {
            lines.addElement(sb.toString());
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    private static void drawPrevArrow(final Graphics g, final int x, final int y) {
        drawFrameSprite(g, 1, getImage(52), 0, 300, 0, 20, 20, 20);
    }
    
    private static void drawNextArrow(final Graphics g, final int x, final int y) {
        drawFrameSprite(g, 4, getImage(52), 220, 300, 0, 20, 20, 20);
    }
    
    /**
     * Merge sort by posY × multiplier. Ties keep the earlier half first, so equal depths are drawn
     * in list order.
     */
    private void sortActors(final Actor[] list, final int count) {
        if (count > 1) {
            final Actor[] firstHalf = new Actor[count >> 1];
            final Actor[] secondHalf = new Actor[count - (count >> 1)];
            for (int i = 0; i < count >> 1; ++i) {
                firstHalf[i] = list[i];
            }
            for (int i = count >> 1; i < count; ++i) {
                secondHalf[i - (count >> 1)] = list[i];
            }
            this.sortActors(firstHalf, count >> 1);
            this.sortActors(secondHalf, count - (count >> 1));
            if (isometric) {
                for (int i = 0; i < count; ++i) {
                    for (int j = i + 1; j < count; ++j) {
                        final int projectedI = isoProject(list[i].posX, list[i].drawnY * list[i].multiplier);
                        final short lowI = (short)projectedI;
                        final short highI = (short)(projectedI >> 16);
                        final int highEndI = highI + list[i].limits[2];
                        final int lowEndI = lowI + list[i].limits[3];
                        final int projectedJ = isoProject(list[j].posX, list[j].drawnY * list[j].multiplier);
                        final short lowJ = (short)projectedJ;
                        final short highJ = (short)(projectedJ >> 16);
                        final int highEndJ = highJ + list[j].limits[2];
                        final int lowEndJ = lowJ + list[j].limits[3];
                        if (lowEndI > lowJ && highEndI > highJ && (lowI >= lowEndJ || highI >= highEndJ)) {
                            final Actor actor = list[j];
                            list[j] = list[i];
                            list[i] = actor;
                        }
                    }
                }
                return;
            }
            final int secondCount = count - (count >> 1);
            final int firstCount = count >> 1;
            int i = 0;
            int j = 0;
            for (int k = 0; k < firstCount + secondCount; ++k) {
                if (i < firstCount && j < secondCount && compareDepth(firstHalf[i], secondHalf[j])) {
                    list[k] = firstHalf[i];
                    ++i;
                }
                else if (i < firstCount && j < secondCount && !compareDepth(firstHalf[i], secondHalf[j])) {
                    list[k] = secondHalf[j];
                    ++j;
                }
                else if (i >= firstCount) {
                    list[k] = secondHalf[j];
                    ++j;
                }
                else if (j >= secondCount) {
                    list[k] = firstHalf[i];
                    ++i;
                }
            }
        }
    }
    
    private static boolean compareDepth(final Actor a, final Actor b) {
        return a.posY * a.multiplier <= b.posY * b.multiplier;
    }
    
    /**
     * randomInt(0, 0, 4) yields 0 to 3, one for each direction key. Each item shows its direction
     * as an action of the same number.
     */
    private void shuffleQueue() {
        for (int i = 0; i < this.sequence.length; ++i) {
            this.sequence[i] = randomInt(0, 0, 4);
            ((Actor)this.minigameQueue.elementAt(i)).applyAction(this.sequence[i], true);
        }
        this.sequenceIndex = 0;
        this.wrongInput = false;
    }
    
    private void drawGauge(final Graphics g, final int x, final int y, final int w, final int h, final boolean showFill) {
        g.setColor(13610806);
        g.fillRect(x, y, w, h);
        g.setColor(2103066);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(7358544);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(4139054);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
        g.setColor(2103064);
        g.fillRect(x + 4, y + 4, w - 8, h - 8);
        if (showFill) {
            final int fill = 100 * this.score / this.goalScore;
            g.setColor(16711680);
            g.fillRect(x + 4, y + h - 4 - fill, w - 8, fill);
        }
    }
    
    private void drawTimer(final Graphics g) {
        final int m = timeLimit / 60;
        final int s = timeLimit % 60;
        g.setColor(0);
        g.fillRect(88, 48, 72, 23);
        final String str = ((m > 9) ? String.valueOf(m) : "0" + m) + "/" + ((s > 9) ? String.valueOf(s) : "0" + s);
        drawDigits(g, getImage(19), str, 90, 50, 12, 2);
    }
    
    static {
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        currentFont = defaultFont;
        charWidth = currentFont.charWidth('\u4e2d');
        lineHeight = (charWidth == currentFont.getHeight()) ? (charWidth + 2) : currentFont.getHeight();
        startX = -1;
        startY = -1;
        menuLabelsMain = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
                "\u58f0\u97f3", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
        menuLabels = new String[] { "\u8fd4\u56de\u6e38\u620f", "\u672c\u5173\u4efb\u52a1", "\u97f3\u4e50",
                "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355" };
        inGameMenu = false;
        flags = new short[400];
        scriptGroup = -1;
        scriptIndex = -1;
        scriptRunning = false;
        tipTexts = new String[] { "\u6839\u636e\u8def\u9762\u7684\u7bad\u5934\u63d0\u793a\u65b9\u5411\u884c\u8d70\uff0c\u4f1a\u5c11\u8d70\u5f2f\u8def\u3002",
                "\u6cbf\u9014\u6551\u52a9\u7684\u4eba\u8d8a\u591a\uff0c\u6e38\u620f\u8bc4\u5206\u4e5f\u5c31\u8d8a\u9ad8\u3002",
                "\u5728\u573a\u666f\u9650\u5b9a\u65f6\u95f4\u91cc\u6551\u52a9\u4ed6\u4eba\uff0c\u53ef\u4ee5\u63d0\u9ad8\u6e38\u620f\u8bc4\u4ef7\u3002",
                "\u9605\u8bfb\u8def\u8fb9\u7684\u9632\u9707\u624b\u518c\uff0c\u53ef\u4ee5\u83b7\u5f97\u9632\u9707\u77e5\u8bc6\u3002",
                "\u6551\u52a9\u707e\u6c11\u65f6\uff0c\u8d70\u5230\u533b\u7597\u5305\u65c1\u4fbf\u53ef\u81ea\u52a8\u83b7\u5f97\u533b\u7597\u5305\u3002",
                "\u6551\u52a9\u5c0f\u6e38\u620f\u5931\u8d25\u4e0d\u5f71\u54cd\u4e3b\u7ebf\u5267\u60c5\u3002",
                "\u5404\u5173\u5361\u5728\u5373\u5c06\u7ed3\u675f\u65f6\u4f1a\u5f39\u51fa\u63d0\u793a\u5bf9\u8bdd",
                "\u6551\u52a9\u5c0f\u6e38\u620f\u5931\u8d25\u540e\u53ef\u91cd\u65b0\u5c1d\u8bd5\u6551\u52a9\u3002",
                "\u9ad8\u5c42\u5efa\u7b51\u697c\u68af\u4e0b\uff0c\u7535\u68af\u8f7b\u6613\u4e0d\u53ef\u642d\u3002",
                "\u5e73\u623f\u907f\u9707\u6709\u8bb2\u7a76\uff0c\u662f\u8dd1\u662f\u7559\u4e24\u53ef\u6c42\u3002",
                "\u7535\u6e90\u71c3\u6c14\u662f\u9690\u60a3\uff0c\u9707\u65f6\u53ca\u65f6\u5173\u4e0a\u95f8\u3002",
                "\u5f3a\u9707\u98a0\u7c38\u7ad9\u7acb\u96be\uff0c\u5c31\u8fd1\u8eb2\u907f\u6700\u660e\u89c1\u3002",
                "\u5e8a\u4e0b\u684c\u4e0b\u5c0f\u5f00\u95f4\uff0c\u4f0f\u800c\u5f85\u5b9a\u4fdd\u5b89\u5168\u3002",
                "\u9707\u65f6\u706b\u707e\u6613\u53d1\u751f\uff0c\u4f0f\u5728\u5730\u4e0a\u8981\u9547\u9759\u3002",
                "\u6cbe\u6e7f\u6bdb\u5dfe\u53e3\u9f3b\u6342\uff0c\u5f2f\u8170\u530d\u5310\u9006\u98ce\u884c\u3002",
                "\u9707\u65f6\u5f00\u8f66\u592a\u53ef\u6015\uff0c\u611f\u89c9\u6709\u9707\u5feb\u505c\u4e0b\u3002",
                "\u9707\u65f6\u5c31\u5730\u6765\u8eb2\u907f\uff0c\u5343\u4e07\u522b\u5728\u9ad8\u6865\u4e0b\u3002",
                "\u9707\u540e\u522b\u6025\u5f80\u5bb6\u8dd1\uff0c\u4f59\u9707\u53d1\u751f\u53d7\u4e0d\u4e86\u3002" };
        canSkipDialog = true;
        dialogParts = new String[2];
        dialogChars = new char[2][];
        charsPerLine = 225 / charWidth;
        dialogOffset = 0;
        textPanelH = (lineHeight << 1) + 12;
        textPanelY = 320 - textPanelH;
        dialogNameW = (charWidth << 2) + 20;
        dialogTitleH = lineHeight + 10;
        dialogTitleY = 320 - textPanelH - 3 - dialogTitleH;
        dialogTextY = dialogTitleY + (dialogTitleH - lineHeight) / 2;
        dialogLineY = textPanelY + 5;
        iconIndices = new int[] { 5, 6, 7, 8, 9, 10 };
        bannerH = lineHeight + 10;
        bannerY = 160 - bannerH / 2;
        bannerTextY = bannerY + 5;
        wipeDone = true;
        wipeMode = -1;
        shakeX = new int[] { -2, 2, 2, -2 };
        shakeY = new int[] { -2, -2, 2, 2 };
        choiceOpen = false;
        items = new AchievementList();
        unlockPending = false;
        unlocks = new short[4];
        tilesReady = true;
        random = new Random(System.currentTimeMillis());
        imageCache = new Object[ImageTable.paths.length];
        maxActors = 240;
        musicTrack = 0;
        musicLoops = -1;
        keyCounts = new int[32];
        final int[] sineTable = new int[91];
        sineTable[1] = 71;
        sineTable[2] = 142;
        sineTable[3] = 214;
        sineTable[4] = 285;
        sineTable[5] = 357;
        sineTable[6] = 428;
        sineTable[7] = 499;
        sineTable[8] = 570;
        sineTable[9] = 641;
        sineTable[10] = 711;
        sineTable[11] = 781;
        sineTable[12] = 851;
        sineTable[13] = 921;
        sineTable[14] = 990;
        sineTable[15] = 1060;
        sineTable[16] = 1128;
        sineTable[17] = 1197;
        sineTable[18] = 1265;
        sineTable[19] = 1333;
        sineTable[20] = 1400;
        sineTable[21] = 1468;
        sineTable[22] = 1534;
        sineTable[23] = 1600;
        sineTable[24] = 1665;
        sineTable[25] = 1730;
        sineTable[26] = 1795;
        sineTable[27] = 1859;
        sineTable[28] = 1922;
        sineTable[29] = 1985;
        sineTable[30] = 2048;
        sineTable[31] = 2109;
        sineTable[32] = 2170;
        sineTable[33] = 2230;
        sineTable[34] = 2290;
        sineTable[35] = 2349;
        sineTable[36] = 2407;
        sineTable[37] = 2464;
        sineTable[38] = 2521;
        sineTable[39] = 2577;
        sineTable[40] = 2632;
        sineTable[41] = 2686;
        sineTable[42] = 2740;
        sineTable[43] = 2793;
        sineTable[44] = 2845;
        sineTable[45] = 2896;
        sineTable[46] = 2946;
        sineTable[47] = 2995;
        sineTable[48] = 3043;
        sineTable[49] = 3091;
        sineTable[50] = 3137;
        sineTable[51] = 3183;
        sineTable[52] = 3227;
        sineTable[53] = 3271;
        sineTable[54] = 3313;
        sineTable[55] = 3355;
        sineTable[56] = 3395;
        sineTable[57] = 3434;
        sineTable[58] = 3473;
        sineTable[59] = 3510;
        sineTable[60] = 3547;
        sineTable[61] = 3582;
        sineTable[62] = 3616;
        sineTable[63] = 3649;
        sineTable[64] = 3681;
        sineTable[65] = 3712;
        sineTable[66] = 3741;
        sineTable[67] = 3770;
        sineTable[68] = 3797;
        sineTable[69] = 3823;
        sineTable[70] = 3849;
        sineTable[71] = 3872;
        sineTable[72] = 3895;
        sineTable[73] = 3917;
        sineTable[74] = 3937;
        sineTable[75] = 3956;
        sineTable[76] = 3974;
        sineTable[77] = 3991;
        sineTable[78] = 4006;
        sineTable[79] = 4020;
        sineTable[80] = 4033;
        sineTable[81] = 4045;
        sineTable[82] = 4056;
        sineTable[83] = 4065;
        sineTable[84] = 4073;
        sineTable[85] = 4080;
        sineTable[86] = 4086;
        sineTable[87] = 4090;
        sineTable[88] = 4093;
        sineTable[89] = 4095;
        sineTable[90] = 4096;
        gaugeW = 240;
        gaugeH = 30;
        gaugeStart = 0;
        gaugeY = 290;
        pieceSize = 16;
        pieceH = 108;
        pieceX = 240 - pieceSize;
        pieceY = 160 - pieceH / 2;
        slideX = 48;
        slideY = gaugeY + (gaugeH - 17 >> 1);
    }
}
