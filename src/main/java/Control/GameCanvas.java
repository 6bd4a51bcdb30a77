/*
 * Runs a J2ME game as one full-screen Canvas. The byte field state decides what paint draws, what
 * each pass of run updates and how keyPressed and keyReleased react. The constructor starts a
 * thread on run, which updates the current state, repaints, waits for the paint and sleeps out the
 * rest of a 60 ms frame. Every scene change goes through enterScene and the loading state 2: there
 * run raises progress by 5 each frame and calls releaseScene and initScene at fixed progress
 * values, and the level loaders work in stages keyed to progress 35, 55 and 75. Level data is held
 * in public static fields (hero, layers, mapData, sprites, effects, viewX, viewY, imageBanks), and
 * the record store LSR keeps the highest unlocked chapter and a five-entry score table.
 */
package Control;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import unnamed.Drawable;
import unnamed.MenuRenderer;

/**
 * Runnable so the constructor can hand this canvas to a new Thread. The loop in run advances timed
 * logic each frame, while the key callbacks change fields that run and paint then read.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Renderer that paint delegates every screen to; the constructor builds it as a MenuRenderer
     * around this canvas.
     */
    private Drawable screen;
    private MainMIDlet midlet;
    private boolean running;
    /**
     * Target frame length in milliseconds, set to 60 by the constructor. run sleeps for whatever
     * is left after a frame's work, so a frame that takes 15 ms is followed by a 45 ms sleep, and
     * a frame slower than 60 ms gets no sleep.
     */
    private static long frameDelay;
    /**
     * Frames counted by run while the canvas is visible. Many timings use this value modulo 2, 3,
     * 5 or 30. setState, setDialog, setIntroSprite and some story steps reset it to 0, so those
     * timings restart at each change.
     */
    public static int frameCounter = 0;
    /**
     * Current screen code. Judging by the branches in paint: 0 splash, 1 sound prompt, 2 loading,
     * 3 main menu, 4 play, 5 in-play menu, 6 and 7 result screens, 8 dialogue, 9 chapter select,
     * 10 title, 12 guided level, 13 chapter intro, 14 story, 15 final win, 16 promo. Change it
     * through setState so previousState and frameCounter stay in step.
     */
    public byte state = 0;
    /**
     * State held before the last setState. The dialogue state 8 uses it to go back to the guided
     * level. loadLevel uses it to skip the chapter intro when loading started from state 5 or 7.
     */
    private byte previousState = 0;
    private SpriteLoader loader = null;
    /**
     * Pending loading job written by enterScene: the scene that initScene builds and the scene
     * that releaseScene frees (-1 for none). nextState is the state entered when loading ends.
     * Both scene fields go back to -1 when loading finishes.
     */
    private byte sceneToInit = 0;
    private byte sceneToRelease = -1;
    private byte nextState = 0;
    /**
     * Loading progress, 0 to 100. run adds 5 per frame in state 2, and the staged level loaders
     * also jump it forward by 10 or 20 after each of their stages.
     */
    public int progress = 0;
    /**
     * Wrapped lines of a random tip. enterScene loads them for most targets and leaves them null
     * for the title, splash and main menu.
     */
    public String[] tipLines = null;
    private Player player;
    /**
     * 0 while sound is on and 1 while it is off. playTrack does nothing while it is 1.
     */
    public byte soundOff = 0;
    /**
     * Volume from 0 to 100. The menus move it in steps of 20, and setVolume clamps it before
     * passing it to the player.
     */
    public int volume = 60;
    public byte unusedFlag = 0;
    /**
     * Main menu page: 0 shows the list, and 1 to 4 are the pages reached through menuCodes. Each
     * page goes back to 0 on key -7.
     */
    public byte subState = 0;
    /**
     * Row of the main menu list as an index into menuCodes. It wraps at both ends.
     */
    public byte cursor = 0;
    /**
     * Lines of the help entry at pageIndex, wrapped to the box size. The page-counting loops also
     * leave their last result here, which is why they run from the last entry down to entry 0.
     */
    public String[] pageLines = null;
    private String[] aboutLines = null;
    /**
     * Index of the help entry shown. On the about page (subState 4) the same field serves as the
     * page number.
     */
    private byte pageIndex = 0;
    /**
     * Text box size for help and about pages, set to 150 by 110 in scene 3. wrapText gets boxWidth
     * / charSpacing * (boxHeight / lineHeight) characters per page.
     */
    public int boxWidth = 0;
    public int boxHeight = 0;
    private String[] helpTexts;
    /**
     * Total wrapped lines over all help entries. It is recounted whenever the help text is loaded.
     */
    public byte totalPages = 0;
    /**
     * pageOffset is the line within the current help entry, and pageNumber is the running line
     * number across all entries. Stepping right from the last line of entry 0 to the first line of
     * entry 1 raises pageNumber by one and sets pageOffset back to 0.
     */
    public byte pageOffset = 0;
    public byte pageNumber = 0;
    /**
     * Codes behind the main menu rows. 0 opens chapter select, 5 opens the website and 6 opens
     * confirm box type 1; the other codes become subState.
     */
    private byte[] menuCodes = null;
    /**
     * Active confirm box, -1 when none. setDialog sets it together with dialogText. While it is
     * above 0, paint draws the box over any state and keyPressed handles only keys -6 and -7 for
     * it. Type 6 closes itself in run.
     */
    public byte dialogType = -1;
    public String dialogText = null;
    /**
     * Parsed script from loadScript or loadDialog, one entry per line after the header line, each
     * entry holding a key, a number and a text. loadScript reuses these fields for help and about
     * text, so loading help replaces any dialogue held here.
     */
    private String[] entryKeys = null;
    /**
     * Entry currently shown in the dialogue state. When it reaches entryCount the dialogue ends.
     */
    private byte entryIndex = -1;
    private byte entryCount = -1;
    private byte[] entryValues = null;
    /**
     * Set to -1 when a script is loaded or the next entry starts. State 8 raises it by one per
     * frame until it reaches 2.
     */
    public byte textPhase = -1;
    /**
     * Current dialogue entry split into box-sized chunks. lineIndex picks the chunk and charIndex
     * says how much of it is shown.
     */
    public String[] wrappedLines;
    private String[] entryTexts = null;
    public int charIndex = 0;
    public int lineIndex = 0;
    /**
     * Dialogue box size used for the chunk length. For example, with a charSpacing of 10 and a
     * lineHeight of 20, each chunk holds 230 / 10 * (80 / 20) = 23 * 4 = 92 characters.
     */
    private int textWidth = 230;
    public int textHeight = 80;
    public byte lineSpacing = 75;
    /**
     * 1 while the canvas is shown and 0 after hideNotify. While it is 0, run skips all updates but
     * still repaints, paint adds the pause overlay, and keyPressed ignores every key except -7.
     */
    public byte visible = 1;
    /**
     * Story images: 11 from cartoon.c and four single images, all filled by loadCartoon.
     */
    public Image[] cartoonFrames = null;
    /**
     * Story text, one character per entry, ending with an empty entry. storyIndex marks how far
     * the text has advanced.
     */
    public String[] storyLines = null;
    /**
     * Story step. Even steps below 12 advance the text. Odd steps below 12 wait 20 frames and then
     * load the next text through setStoryStage. Steps 12 to 14 run the closing text and the
     * sceneCounter changes.
     */
    public byte storyStage = 0;
    /**
     * Screen-sized ARGB buffer filled with opaque black (0xFF000000). applyMask sets pixels to 0,
     * which is fully transparent in ARGB.
     */
    public int[] pixelBuffer = null;
    /**
     * Mask loaded from rgb.ddd. Each non-zero entry marks a pixel that applyMask clears.
     */
    private short[] rgbData = null;
    public byte storyTick = 0;
    public byte storyIndex = 0;
    /**
     * Number of the text set last loaded by setStoryStage, from 0 to 6.
     */
    private int storySubStage = 0;
    /**
     * Index into GraphicsUtil.alphaLevels used by the closing story steps. Step 12 raises it to
     * the last index and sets sceneFlag, and step 13 lowers it to 6.
     */
    public byte sceneCounter = 0;
    public byte sceneFlag = 0;
    /**
     * Frame sequence indexed by headFrame, bodyFrame and legFrame. Each of the three moves one
     * entry every 5 frames in its pair of story steps (4–5, 6–7, 8–9) and stops at the last entry.
     */
    public byte[] animCycle = new byte[]{
        0, 1, 2, 1, 2, 3, 3, 3
    };
    public byte headFrame = 0;
    public byte bodyFrame = 0;
    public byte legFrame = 0;
    /**
     * Hero of the current level. It is replaced with a new Player2 whenever a level scene is built
     * and set to null when play is released.
     */
    public static Player2 hero = null;
    /**
     * Fifteen image banks. Bank 3 is loaded once by the constructor. Scenes fill and clear the
     * others: 0, 1, 2, 4 and 14 for play, 5 for the title, 6 and 7 for the main menu, 8 to 11 for
     * enemy images, 12 for tile 27 and 13 for the result screen.
     */
    public static Image[][] imageBanks = null;
    /**
     * Four level lists: 0 holds non-wall pieces, 1 wall pieces, 2 is created empty here and read
     * by refreshSprites, and 3 holds creatures. The field is null between levels, and the loaders
     * test that to decide whether the map must be built.
     */
    public static Vector[] layers = null;
    /**
     * Camera offset added to world positions when drawing. After clamping, viewX lies between minX
     * and 0, and viewY between minY and a small top limit (5 during play, 0 right after loading).
     */
    public static int viewX = 0;
    public static int viewY = 0;
    /**
     * Tile step in pixels: 40 across and 24 down, because rows sit 16 pixels closer together than
     * the 40-pixel tile height.
     */
    public static int tileW = 0;
    public static int tileH = 0;
    private int tileWidth = 0;
    private int tileHeight = 0;
    /**
     * Level grid indexed [row][column]. 0 marks an empty cell; other values are tile codes.
     */
    public static byte[][] mapData;
    /**
     * Chapter being played, starting at 1. showResult raises it after a win, so a value above 50
     * means the last chapter is done.
     */
    public byte chapter = 1;
    public static byte[][] keyData;
    public static byte[][] tileData;
    /**
     * score carries over from chapter to chapter; on a win bonus and the time bonus bonusTime are
     * added to it.
     */
    public static int score = 0;
    public static int bonus = 0;
    public static int bonusTime = 0;
    /**
     * Remaining time-bonus tiers, 5 at the start of play. decayTime removes one tier on each
     * restart and sets bonusTime to timeCount * 100.
     */
    private byte timeCount = 0;
    /**
     * 49 flag values fed into layer-1 sprites whose canPush is 3 and actionType is 2, one value
     * per frame. cycleIndex wraps to 0 after the last value.
     */
    private byte[] cycleFrames = new byte[]{
        32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 
        32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 
        32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 
        47, 47, 47, 47, 47, 47, 49, 50, 50, 50, 
        50, 50, 50, 50, 50, 49, 48, 47, 47
    };
    private byte cycleIndex = 0;
    /**
     * timer stays at 0 or above while the start countdown runs. It becomes -1 when countdown drops
     * below 0, and play input and updates wait for that.
     */
    public int timer = 100;
    public int countdown = 0;
    /**
     * 1 while the level has a chapter intro that has not been shown yet.
     */
    private byte introPending = 0;
    /**
     * Map overview image, loaded once and dropped by clearMapScale. scaleX and scaleY are the
     * divisors worked out by setMapScale.
     */
    public Image mapImage = null;
    public int scaleX = 0;
    public int scaleY = 0;
    /**
     * Banks released with scene 11: the enemy banks 8 to 11 and bank 12, so the next chapter loads
     * its own enemy images.
     */
    private byte[] preloadIds = new byte[]{8, 9, 10, 11, 12};
    /**
     * Banks released with scene 4. Besides the banks in preloadIds, these include the play banks
     * 0, 1, 2, 4 and 14, which are kept from one chapter to the next.
     */
    private byte[] clearIds = new byte[]{0, 1, 2, 4, 8, 9, 10, 11, 12, 14};
    /**
     * Draw list rebuilt every play frame by refreshSprites and ordered by row or depth.
     */
    private static Vector sprites = new Vector();
    private int spriteCount = 0;
    /**
     * Short-lived Blast effects. Each is ticked once a frame and removed when its frame passes 6.
     */
    public static Vector effects = null;
    /**
     * Lowest camera offsets: screen size minus map size in pixels. A map 20 columns wide on a
     * 240-pixel screen gives 240 - 800 = -560.
     */
    private int minX = 0;
    private int minY = 0;
    /**
     * Half the screen height. Before clamping, the camera puts the hero's pixelY at this screen
     * row.
     */
    private int centerY = 0;
    /**
     * Frames since bonusTime last dropped. updateScroll lowers bonusTime when this passes 16.
     */
    private int frameTimer = 0;
    public Image[] winImages = null;
    /**
     * Animation frame of the result and final-win screens, from 0 to 6, advanced by animate.
     */
    public byte animStep = 0;
    /**
     * Chapter intro list from intro.ddd. Element 0 is the number of entries, and elements 1 up to
     * that number are the ids passed to loadIntroText and setIntroSprite.
     */
    public byte[] introSeq = null;
    public byte introIndex = 0;
    public Vector introSprites = null;
    public String[] introText = null;
    /**
     * Set to 1 when the player leaves the intro. State 13 then steps stepIndex back to 0 before
     * returning to play.
     */
    private byte leaving = 0;
    /**
     * In-play menu images: 10 text images followed by four menu images.
     */
    private Image[] menuIcons = null;
    private byte[] menuIconIds = null;
    /**
     * In-play menu row, 0 to 4, wrapping at both ends.
     */
    public byte menuCursor = 0;
    /**
     * In-play menu page: 0 is the list, 3 the volume page and 4 the help page. The value is copied
     * from menuCursor.
     */
    public byte menuMode = 0;
    /**
     * 1 while sliderValue is above pageSize (25), so chapter select shows its second page.
     */
    public byte secondPage = 0;
    private byte pageSize = 25;
    /**
     * Two number drawers for chapter select, built from two digit sets of sz.c.
     */
    public NumberRenderer[] buttons = null;
    /**
     * Chapter picked in chapter select, kept between 1 and maxChapter.
     */
    public byte sliderValue;
    public Image[] topImages = null;
    /**
     * Title animation data from top.data. topFrames holds a position in rows 0, 1 and 2, and
     * topState holds the step of the animation, which is 2 when it has finished.
     */
    private short[][] topMapData = null;
    public byte[] topFrames;
    public byte topState = 0;
    /**
     * Score table of five entries. insertScore keeps it ordered from highest to lowest, and it is
     * stored with playerNames in record 1 of LSR.
     */
    private int[] scores;
    /**
     * Highest chapter unlocked, from 1 to 50.
     */
    public byte maxChapter;
    private String[] playerNames;
    private RecordStore recordStore;
    /**
     * Guided-level key list, filled by loadGuidedLevel.
     */
    public int[] directionKeys = null;
    private byte pendingFlag = 0;
    /**
     * Step of the guided level, 0 to 14. run, keyPressed, keyReleased and the end of a dialogue
     * move it on.
     */
    private byte phase = 0;
    /**
     * -1 while a guided step's key is held or the camera pans. Otherwise it holds a step number
     * set by the phase code. resetScript adds 1 when a dialogue ends, so the end of dialogue 0
     * moves it from -1 to 0.
     */
    public byte pendingDir = -1;
    /**
     * Offsets stepped through by stepIndex on the chapter intro and result screens, from -300 at
     * index 0 to 0 at index 7. Those screens accept keys only at the last index.
     */
    public int[] scrollSteps = null;
    public byte stepIndex = 0;
    /**
     * Values on the win screen. Each frame in state 6 lowers them by 10, down to 0.
     */
    public int[] scoreSteps = null;

    /**
     * Sets up the canvas, reads the saved progress and starts the game thread. On first run the
     * record store LSR is created with a one-byte record 1, which saveScores later overwrites. On
     * later runs loadScores reads it. Any record-store failure is ignored, and the defaults set
     * above stay.
     */
    public GameCanvas(final MainMIDlet midlet) {
        this.topFrames = new byte[5];
        this.sliderValue = 1;
        this.scores = new int[5];
        this.maxChapter = 1;
        this.playerNames = new String[]{"", "", "", "", ""};
        this.midlet = midlet;
        this.loader = new SpriteLoader();
        this.screen = new MenuRenderer(this);
        GraphicsUtil.initBuffer(GraphicsUtil.alphaLevels[0]);
        GameCanvas.frameDelay = 60L;
        this.running = true;
        (GameCanvas.imageBanks = new Image[15][])[3] = new Image[20];
        this.loader.loadImages(GameCanvas.imageBanks[3], "/kuang.c", 0, GameCanvas.imageBanks[3].length);
        try {
            this.recordStore = RecordStore.openRecordStore("LSR", true);
            if (this.recordStore.getNumRecords() <= 0) {
                // First run: a one-byte record holding 0 becomes record 1. If loadScores later
                // reads it, maxChapter 0 is turned into 1 and the missing scores end the read, so
                // the table stays at zero with empty names.
                final byte[] source = new byte[1];
                source[0] = 0;
                this.recordStore.addRecord(source, 0, source.length);
            } else {
                this.loadScores();
            }
        }
        catch (Exception ex) {}
        finally {
            // The store is closed here even after loadScores, which opens and closes it on its
            // own. Errors from either close are ignored.
            try {
                this.recordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        // state is still 0, so the splash screen is the first thing paint shows.
        new SplashScreen(this);
        this.setFullScreenMode(true);
        // The thread starts last, after every field the loop uses has been set.
        new Thread(this).start();
    }

    /**
     * Clears the whole screen, then draws the current state. The overlay states (chapter intro,
     * in-play menu, results) first draw the play field with the shared camera and draw list, then
     * draw their own panel; dialogue does the same over paintGuidedLevel. The confirm box and the
     * pause overlay come last, so they cover any state.
     */
    protected final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
        GraphicsUtil.clearScreen(graphics, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
        if (this.screen != null) {
            switch (this.state) {
                case 15: {
                    this.screen.paintFinalWin(graphics);
                    break;
                }
                case 4: {
                    this.screen.paintPlay(graphics, GameCanvas.sprites, GameCanvas.viewX, GameCanvas.viewY);
                    break;
                }
                case 9: {
                    this.screen.paintChapterSelect(graphics);
                    break;
                }
                case 10: {
                    this.screen.paintTitle(graphics, GameCanvas.imageBanks[5], this.topMapData);
                    break;
                }
                case 0: {
                    this.screen.paintSplash(graphics);
                    break;
                }
                case 14: {
                    this.screen.paintStory(graphics);
                    break;
                }
                case 13: {
                    this.screen.paintPlay(graphics, GameCanvas.sprites, GameCanvas.viewX, GameCanvas.viewY);
                    this.screen.paintChapterIntro(graphics);
                    break;
                }
                case 3: {
                    this.screen.paintMainMenu(graphics, GameCanvas.imageBanks[6], GameCanvas.imageBanks[7], this.playerNames, this.scores);
                    break;
                }
                case 12: {
                    this.screen.paintGuidedLevel(graphics, GameCanvas.viewX, GameCanvas.viewY, GameCanvas.sprites);
                    break;
                }
                case 8: {
                    this.screen.paintGuidedLevel(graphics, GameCanvas.viewX, GameCanvas.viewY, GameCanvas.sprites);
                    this.screen.paintDialogue(graphics);
                    break;
                }
                case 1: {
                    this.screen.paintSoundPrompt(graphics);
                    break;
                }
                case 16: {
                    SplashScreen.drawPromo(graphics);
                    break;
                }
                case 5: {
                    this.screen.paintPlay(graphics, GameCanvas.sprites, GameCanvas.viewX, GameCanvas.viewY);
                    this.screen.paintInPlayMenu(graphics, this.menuIcons);
                    break;
                }
                case 6: {
                    this.screen.paintPlay(graphics, GameCanvas.sprites, GameCanvas.viewX, GameCanvas.viewY);
                    this.screen.paintResult(graphics);
                    break;
                }
                case 7: {
                    this.screen.paintPlay(graphics, GameCanvas.sprites, GameCanvas.viewX, GameCanvas.viewY);
                    this.screen.paintResult(graphics);
                    break;
                }
                case 2: {
                    this.screen.paintLoading(graphics);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (this.dialogType > 0) {
            this.screen.paintDialog(graphics);
        }
        if (this.visible == 0) {
            this.screen.paintPause(graphics);
        }
    }

    /**
     * Game loop. Each pass runs the current state's logic only while visible is not 0, then
     * repaints and waits in serviceRepaints until the paint is done, then sleeps out the rest of
     * frameDelay. An InterruptedException from the sleep ends the loop.
     */
    public final void run() {
        try {
            while (this.running) {
                final long currentTimeMillis = System.currentTimeMillis();
                if (this.visible != 0) {
                    //游戏计数
                    if (++GameCanvas.frameCounter > 10000) {
                        // Past 10000 the counter restarts at 0 with a garbage collection. Timings
                        // based on % see that jump once every 10000 frames.
                        GameCanvas.frameCounter = 0;
                        System.gc();
                    }
                    // Type 6 is opened by setDialog, which zeroes frameCounter. It therefore
                    // closes when the counter reaches 30, about 1.8 s at 60 ms a frame.
                    if (this.dialogType == 6 && GameCanvas.frameCounter % 30 == 0) {
                        this.dialogType = -1;
                    }
                    switch (this.state) {
                        case 0: {
                            break;
                        }
                        case 15: {
                            this.animate();
                            break;
                        }
                        case 4: {
                            // Start countdown: countdown drops on every second frame, and play
                            // stays frozen until it goes below 0. Starting from 16, the 17th drop
                            // comes on frame 34, and timer then becomes -1.
                            if (this.timer >= 0) {
                                if (GameCanvas.frameCounter % 2 == 0) {
                                    --this.countdown;
                                }
                                if (this.countdown < 0) {
                                    this.countdown = 0;
                                    this.timer = -1;
                                }
                                break;
                            }
                            // startIntro sets introPending, so a level with an intro switches to the
                            // intro overlay as soon as the countdown ends.
                            if (this.introPending > 0) {
                                this.setState((byte)13);
                            }
                            // The draw list holds only sprites visible at the current camera.
                            // Because of that, the update loop in updateScroll leaves off-screen
                            // pieces and creatures untouched for this frame.
                            this.refreshSprites();
                            this.updateScroll();
                            break;
                        }
                        case 6:
                        case 7: {
                            if (this.state == 6) {
                                this.animate();
                                // Win screen only: each value falls by 10 a frame and settles at
                                // 0. 250 takes 25 frames and 110 takes 11.
                                for (int i = 0; i < this.scoreSteps.length; ++i) {
                                    this.scoreSteps[i] -= 10;
                                    if (this.scoreSteps[i] - 10 < 0) {
                                        this.scoreSteps[i] = 0;
                                    }
                                }
                            }
                            // The hero keeps animating behind both result screens.
                            GameCanvas.hero.updateAnimation();
                            GameCanvas.hero.nextAnimFrame();
                            // stepIndex walks through scrollSteps once and stays on the last
                            // entry. handleResultKey acts only when it is there.
                            if (++this.stepIndex > this.scrollSteps.length - 1) {
                                this.stepIndex = (byte)(this.scrollSteps.length - 1);
                            }
                            break;
                        }
                        case 2: {
                            // Loading a simple scene takes 21 frames (progress 5 to 105). progress
                            // is 5 on the first frame, so the current music stops as soon as
                            // loading starts.
                            this.progress += 5;
                            if (this.progress == 5) {
                                this.closePlayer();
                            }
                            // Simple scenes are released and built in one go at progress 50.
                            // Scenes 4, 11 and 12 are built in stages: initScene runs every frame,
                            // and each stage acts at one progress value and then moves progress on
                            // itself.
                            if (this.sceneToInit != 4 && this.sceneToInit != 11 && this.sceneToInit != 12) {
                                if (this.progress == 50) {
                                    if (this.sceneToRelease >= 0) {
                                        this.releaseScene(this.sceneToRelease);
                                    }
                                    this.initScene(this.sceneToInit);
                                }
                            }
                            else {
                                // Release happens first, at 10, before any stage. Trace for scene
                                // 4: at 35 the hero is built and progress jumps to 45, then 50; at
                                // 55 the map is built and progress jumps to 65, then 70; at 75 the
                                // creatures are loaded and progress jumps to 95, then 100 and 105
                                // finish.
                                if (this.progress == 10) {
                                    this.releaseScene(this.sceneToRelease);
                                }
                                this.initScene(this.sceneToInit);
                            }
                            // progress passes 100 on the frame after it reaches 100.
                            if (this.progress > 100) {
                                this.progress = 100;
                                final byte nextState = this.nextState;
                                if (this.soundOff == 0) {
                                    // The track is chosen by the new state, so the music matches
                                    // the screen that opens.
                                    this.playTrack(nextState);
                                }
                                this.sceneToInit = -1;
                                this.sceneToRelease = -1;
                                this.setState(nextState);
                            }
                            break;
                        }
                        case 12: {
                            Creature creature = null;
                            // Before phase 12 the first creature's counter is held at 0 every
                            // frame.
                            if (GameCanvas.layers[3].size() > 0) {
                                creature = (Creature)GameCanvas.layers[3].elementAt(0);
                                if (this.phase < 12) {
                                    creature.counter = 0;
                                }
                            }
                            // Phase script: 0 waits for the hero to reach row 6; phases 1 to 3, 5
                            // and 6 wait for set keys in keyPressed and keyReleased; 4 and 11 wait
                            // for a tile right of the hero; 7 and 8 pan the camera; 9 and 10 wait
                            // on the creature; 12 waits for layer 3 to empty; 13 opens the last
                            // dialogue. Dialogues switch to state 8 and return here when they
                            // finish.
                            switch (this.phase) {
                                case 8: {
                                    // Pans right 3 px a frame until viewX passes screenWidth/2 -
                                    // pixelX - 120, which puts the hero about 120 pixels left of
                                    // the screen centre.
                                    GameCanvas.viewX += 3;
                                    this.pendingDir = -1;
                                    if (GameCanvas.viewX > GraphicsUtil.screenWidth / 2 - GameCanvas.hero.pixelX - 120) {
                                        this.phase = 9;
                                        this.pendingDir = 5;
                                    }
                                    break;
                                }
                                case 9: {
                                    // Phases 9 and 10 each wait for the creature to be in
                                    // stateStunned. Phase 10 then sets the hero's state before
                                    // moving on.
                                    if (creature.state == GraphicsUtil.stateStunned) {
                                        this.phase = 10;
                                    }
                                    break;
                                }
                                case 10: {
                                    if (creature.state == GraphicsUtil.stateStunned) {
                                        GameCanvas.hero.setStateAndFrame(GraphicsUtil.stateMove, (byte)7);
                                        this.phase = 11;
                                    }
                                    break;
                                }
                                case 12: {
                                    if (creature != null && creature.state == GraphicsUtil.stateStunned) {
                                        creature.counter = 0;
                                    }
                                    if (GameCanvas.layers[3].size() == 0) {
                                        this.phase = 13;
                                    }
                                    break;
                                }
                                case 13: {
                                    if (GameCanvas.hero.stateTicks > 10) {
                                        GameCanvas.hero.stateTicks = 0;
                                        this.loadDialog(2);
                                        this.phase = 14;
                                    }
                                    break;
                                }
                                case 0: {
                                    // Once row 6 is reached: the hero stops, dialogue 0 starts,
                                    // and the creature is put in the hero's row, three columns
                                    // from the right edge of the map.
                                    if (GameCanvas.hero.prevTileY == 6) {
                                        GameCanvas.hero.setStateAndFrame(GraphicsUtil.stateIdle, (byte) 1);
                                        this.loadDialog(0);
                                        creature.setTilePosition(GameCanvas.hero.tileY, GameCanvas.mapData[0].length - 3);
                                        creature.setStateAndFrame(GraphicsUtil.stateIdle, (byte) 6);
                                        this.phase = 1;
                                    }
                                    break;
                                }
                                case 4: {
                                    // Waits until the cell right of the hero's previous tile holds
                                    // a tile, then stops the hero and starts dialogue 1.
                                    if (GameCanvas.mapData[GameCanvas.hero.prevTileY][GameCanvas.hero.prevTileX + 1] != 0 && GameCanvas.hero != null) {
                                        GameCanvas.hero.moveStep = 0;
                                        GameCanvas.hero.queuedDir = 0;
                                        GameCanvas.hero.setStateAndFrame(GraphicsUtil.stateIdle, (byte) 3);
                                        this.phase = 5;
                                        this.loadDialog(1);
                                    }
                                    break;
                                }
                                case 7: {
                                    this.pendingDir = -1;
                                    // Pans left 3 px a frame. Once viewX is below minX, the clamp
                                    // further down sets it back to minX for this frame.
                                    if ((GameCanvas.viewX -= 3) < this.minX) {
                                        this.phase = 8;
                                    }
                                    break;
                                }
                                case 11: {
                                    if (GameCanvas.mapData[GameCanvas.hero.prevTileY][GameCanvas.hero.prevTileX + 1] != 0 && GameCanvas.hero != null) {
                                        GameCanvas.hero.moveStep = 0;
                                        GameCanvas.hero.queuedDir = 0;
                                        GameCanvas.hero.setStateAndFrame(GraphicsUtil.stateIdle, (byte) 3);
                                        this.pendingDir = 7;
                                        this.phase = 12;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            this.refreshSprites();
                            // Before phase 5 the camera follows the hero. From phase 5 on it stays
                            // where the phases above moved it, and is still clamped below.
                            if (this.phase < 5) {
                                GameCanvas.viewX = GraphicsUtil.screenWidth / 2 - GameCanvas.hero.pixelX - 20;
                                GameCanvas.viewY = this.centerY - GameCanvas.hero.pixelY;
                            }
                            // Clamp order matters: the upper limits come first, then minX and
                            // minY. A map smaller than the screen (positive minX or minY)
                            // therefore ends up at minX or minY.
                            if (GameCanvas.viewX > 0) {
                                GameCanvas.viewX = 0;
                            }
                            if (GameCanvas.viewY > 5) {
                                GameCanvas.viewY = 5;
                            }
                            if (GameCanvas.viewX < this.minX) {
                                GameCanvas.viewX = this.minX;
                            }
                            if (GameCanvas.viewY < this.minY) {
                                GameCanvas.viewY = this.minY;
                            }
                            // Same per-frame work as updateScroll: wall cells are restored, flags
                            // cycled, sprites updated and effects aged. The time-bonus countdown
                            // and the result checks are left out here.
                            for (int k = 0; k < GameCanvas.layers[1].size(); ++k) {
                                final Sprite sprite = (Sprite)GameCanvas.layers[1].elementAt(k);
                                // A wall cell that has been set to 0 gets its tile code back on
                                // every frame.
                                if (GameCanvas.mapData[sprite.tileY][sprite.tileX] == 0) {
                                    GameCanvas.mapData[sprite.tileY][sprite.tileX] = (byte)sprite.tileCode;
                                }
                                if (sprite.canPush == 3 && sprite.actionType == 2) {
                                    sprite.flags = this.cycleFrames[this.cycleIndex];
                                }
                                else if (sprite.canPush == 3 && sprite.actionType == 3) {
                                    sprite.update();
                                }
                            }
                            ++this.cycleIndex;
                            if (this.cycleIndex > this.cycleFrames.length - 1) {
                                this.cycleIndex = 0;
                            }
                            for (int l = 0; l < GameCanvas.sprites.size(); ++l) {
                                ((Sprite)GameCanvas.sprites.elementAt(l)).update();
                            }
                            int size;
                            if ((size = GameCanvas.effects.size()) > 0) {
                                // Removing at i shifts the later effects down, so i and size both
                                // drop by one to reach the next effect.
                                for (int i = 0; i < size; ++i) {
                                    final Blast blast = (Blast)GameCanvas.effects.elementAt(i);
                                    blast.tick();
                                    if (blast.frame > 6) {
                                        GameCanvas.effects.removeElementAt(i);
                                        --size;
                                        --i;
                                    }
                                }
                            }
                            break;
                        }
                        case 13: {
                            // While entering, stepIndex moves forward to the last offset and stays
                            // there. While leaving, it moves back; at 0 the intro is dropped and
                            // play resumes in state 4.
                            if (this.leaving == 0) {
                                if (++this.stepIndex > this.scrollSteps.length - 1) {
                                    this.stepIndex = (byte)(this.scrollSteps.length - 1);
                                }
                            }
                            else if (--this.stepIndex < 0) {
                                this.stepIndex = 0;
                                this.scrollSteps = null;
                                this.introSprites = null;
                                // Cleared so that state 4 does not send play back to the intro.
                                this.introPending = 0;
                                this.setState((byte)4);
                            }
                            if (this.introSprites != null && this.introSprites.size() > 0) {
                                for (int i = 0; i < this.introSprites.size(); ++i) {
                                    final Creature creature = (Creature)this.introSprites.elementAt(i);
                                    // While shown in the intro, creatures with behaviour 3 have
                                    // stateTicks forced to 0 on every frame.
                                    if (creature.behaviour == 3) {
                                        creature.stateTicks = 0;
                                    }
                                    creature.update();
                                }
                            }
                            break;
                        }
                        case 8: {
                            // textPhase counts the first frames of a dialogue entry, from -1 up to
                            // 2.
                            if (this.textPhase < 2) {
                                ++this.textPhase;
                            }
                            break;
                        }
                        case 10: {
                            // Title animation, step 0: rows 0 and 1 advance to their last position
                            // and stay there. When row 2 passes its fifth-last position, row 1
                            // jumps to its third-last and step 1 begins.
                            if (this.topState == 0) {
                                if (++this.topFrames[0] > this.topMapData[0].length - 1) {
                                    --this.topFrames[0];
                                }
                                if (++this.topFrames[1] > this.topMapData[1].length - 1) {
                                    --this.topFrames[1];
                                }
                                if (++this.topFrames[2] > this.topMapData[2].length - 5) {
                                    this.topFrames[1] = (byte)(this.topMapData[1].length - 3);
                                    this.topState = 1;
                                }
                                break;
                            }
                            // Step 1: row 2 runs to its end, which finishes the animation (step
                            // 2), and row 1 keeps advancing to its last position.
                            if (this.topState == 1) {
                                if (++this.topFrames[2] > this.topMapData[2].length - 1) {
                                    --this.topFrames[2];
                                    this.topState = 2;
                                }
                                if (++this.topFrames[1] > this.topMapData[1].length - 1) {
                                    --this.topFrames[1];
                                }
                            }
                            break;
                        }
                        case 14: {
                            // Steps 0 to 11 come in pairs. An even step adds one character every 3
                            // frames; at the last character it moves to the odd step with
                            // frameCounter at 0. The odd step waits 20 frames and loads the next
                            // text. Six pairs load texts 1 to 6, so step 12 starts with text 6.
                            if (this.storyStage < 12) {
                                if (this.storyStage % 2 == 0) {
                                    // The && means storyIndex rises only on frames divisible by 3.
                                    if (GameCanvas.frameCounter % 3 == 0 && ++this.storyIndex > this.storyLines.length - 1) {
                                        this.storyIndex = (byte)(this.storyLines.length - 1);
                                        ++this.storyStage;
                                        GameCanvas.frameCounter = 0;
                                    }
                                }
                                else if (GameCanvas.frameCounter > 20) {
                                    ++this.storyStage;
                                    this.setStoryStage(++this.storySubStage);
                                }
                            }
                            // storyTick cycles through 0, 1 and 2.
                            this.storyTick = (byte)((this.storyTick + 1) % 3);
                            switch (this.storyStage) {
                                case 4:
                                case 5: {
                                    // Each pair of steps moves one frame index one animCycle entry
                                    // every 5 frames: 4–5 moves headFrame, 6–7 bodyFrame and 8–9
                                    // legFrame, each stopping at the last entry.
                                    if (GameCanvas.frameCounter % 5 == 0 && ++this.headFrame > this.animCycle.length - 1) {
                                        this.headFrame = (byte)(this.animCycle.length - 1);
                                    }
                                    break;
                                }
                                case 6:
                                case 7: {
                                    if (GameCanvas.frameCounter % 5 == 0 && ++this.bodyFrame > this.animCycle.length - 1) {
                                        this.bodyFrame = (byte)(this.animCycle.length - 1);
                                    }
                                    break;
                                }
                                case 8:
                                case 9: {
                                    if (GameCanvas.frameCounter % 5 == 0 && ++this.legFrame > this.animCycle.length - 1) {
                                        this.legFrame = (byte)(this.animCycle.length - 1);
                                    }
                                    break;
                                }
                                case 12: {
                                    if (GameCanvas.frameCounter % 3 == 0) {
                                        if (++this.storyIndex > this.storyLines.length - 1) {
                                            this.storyIndex = (byte)(this.storyLines.length - 1);
                                        }
                                        // sceneCounter moves only once more than 10 characters are
                                        // out. It then climbs every 3 frames to the last
                                        // alphaLevels index, and step 13 starts.
                                        if (this.storyIndex > 10 && ++this.sceneCounter > GraphicsUtil.alphaLevels.length - 1) {
                                            this.sceneCounter = (byte)(GraphicsUtil.alphaLevels.length - 1);
                                            this.sceneFlag = 1;
                                            this.storyStage = 13;
                                        }
                                    }
                                    break;
                                }
                                case 13: {
                                    if (GameCanvas.frameCounter % 3 == 0) {
                                        if (++this.storyIndex > this.storyLines.length - 1) {
                                            this.storyIndex = (byte)(this.storyLines.length - 1);
                                        }
                                        // sceneCounter falls to 6 and stays there. Once the text
                                        // is also complete, step 14 starts with frameCounter at 0.
                                        if (--this.sceneCounter < 6) {
                                            this.sceneCounter = 6;
                                            if (this.storyIndex == this.storyLines.length - 1) {
                                                this.storyStage = 14;
                                                GameCanvas.frameCounter = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 14: {
                                    // Step 14 waits 40 frames, about 2.4 s, then starts play.
                                    // Releasing the story sets chapter back to 1.
                                    if (GameCanvas.frameCounter > 40) {
                                        this.enterScene((byte)4, (byte)4, (byte)14);
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Repainting continues while hidden, so the pause overlay is drawn.
                this.repaint();
                this.serviceRepaints();
                // Frame time does not include the sleep. A frame that ran over frameDelay is
                // followed by the next one right away.
                final long elapsed = System.currentTimeMillis() - currentTimeMillis;
                if (elapsed < GameCanvas.frameDelay) {
                    Thread.sleep(GameCanvas.frameDelay - elapsed);
                }
            }
        }
        catch (InterruptedException ex4) {}
    }

    /**
     * Routes one key press. While hidden, only key -7 matters. An open confirm box takes keys
     * before the state does; otherwise the current state decides. Direction keys come in pairs of
     * a negative code and a numeric-pad code, such as -1 with KEY_NUM2, matching keyToDirection.
     */
    protected final void keyPressed(final int keyCode) {
        if (this.visible == 0) {
            if (keyCode == -7) {
                // hideNotify stops a started track and leaves it prefetched, so only such a track is
                // restarted here.
                if (this.soundOff == 0 && this.player != null && this.player.getState() == Player.PREFETCHED) {
                    this.startPlayer();
                }
                this.visible = 1;
            }
            return;
        }
        if (this.dialogType > 0) {
            switch (keyCode) {
                // On type 4 this key skips the guided level and goes to the story instead. For
                // every type it closes the box.
                case -7: {
                    if (this.dialogType == 4) {
                        this.enterScene((byte)14, (byte)14, (byte)9);
                    }
                    this.clearDialog();
                    return;
                }
                // Key -6 carries out the box: type 1 stops the music and goes to the promo screen,
                // 2 returns to the main menu and releases play, 3 stops the music, 4 loads the
                // guided level, and 5 reloads the chapter with one fewer time-bonus tier and no
                // bonus.
                case -6: {
                    if (this.dialogType == 1) {
                        if (this.player != null) {
                            this.player.close();
                        }
                        this.playTrack(-1);
                        this.setState((byte)16);
                    }
                    else if (this.dialogType == 2) {
                        this.enterScene((byte)3, (byte)3, (byte)4);
                        this.clearMenuImages();
                    }
                    else if (this.dialogType == 3) {
                        if (this.player != null) {
                            this.player.close();
                        }
                    }
                    else if (this.dialogType == 4) {
                        this.enterScene((byte)12, (byte)12, (byte)9);
                    }
                    else if (this.dialogType == 5) {
                        this.enterScene((byte)4, (byte)11, (byte)11);
                        this.decayTime();
                        GameCanvas.bonus = 0;
                        this.clearMenuImages();
                    }
                    this.clearDialog();
                    return;
                }
                default: {
                    return;
                }
            }
        }
        switch (this.state) {
            case 15: {
                if (keyCode == -7) {
                    this.enterScene((byte)3, (byte)3, (byte)15);
                    return;
                }
                if (keyCode == -6) {
                    this.showNameEntry();
                }
                return;
            }
            case 12: {
                // Each phase takes only its own key and passes it to the hero. Phases 1 to 4 want
                // keys 2, 8, 4 and 6, and phases 5, 6, 9 and 12 want key 5. keyReleased then moves
                // phases 1, 2, 3, 5 and 6 on.
                switch (this.phase) {
                    case 1: {
                        if (keyToDirection(keyCode) == 2 && GameCanvas.hero != null) {
                            GameCanvas.hero.keyPressed(keyCode);
                            this.pendingDir = -1;
                        }
                        return;
                    }
                    case 2: {
                        if (keyToDirection(keyCode) == 8 && GameCanvas.hero != null) {
                            GameCanvas.hero.keyPressed(keyCode);
                            this.pendingDir = -1;
                        }
                        return;
                    }
                    case 3: {
                        if (keyToDirection(keyCode) == 4 && GameCanvas.hero != null) {
                            GameCanvas.hero.keyPressed(keyCode);
                            this.pendingDir = -1;
                        }
                        return;
                    }
                    case 4: {
                        if (keyToDirection(keyCode) == 6 && GameCanvas.hero != null) {
                            GameCanvas.hero.keyPressed(keyCode);
                            this.pendingDir = -1;
                        }
                        return;
                    }
                    case 5: {
                        if (keyToDirection(keyCode) == 5 && GameCanvas.hero != null) {
                            GameCanvas.hero.keyPressed(keyCode);
                            this.pendingDir = -1;
                        }
                        return;
                    }
                    case 6: {
                        if (keyToDirection(keyCode) == 5 && GameCanvas.hero != null) {
                            GameCanvas.hero.keyPressed(keyCode);
                            this.pendingDir = -1;
                        }
                        return;
                    }
                    case 9: {
                        if (keyToDirection(keyCode) == 5 && GameCanvas.hero != null) {
                            GameCanvas.hero.keyPressed(keyCode);
                            this.pendingDir = -1;
                        }
                        return;
                    }
                    case 12: {
                        if (keyToDirection(keyCode) == 5 && GameCanvas.hero != null) {
                            GameCanvas.hero.keyPressed(keyCode);
                            this.pendingDir = -1;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 8: {
                switch (keyCode) {
                    case KEY_NUM5:
                    case -5: {
                        // Key 5 on a fully shown chunk moves to the next chunk, then to the next
                        // entry, and past the last entry ends the dialogue. On a chunk still being
                        // shown it shows the rest at once.
                        if (this.charIndex == this.wrappedLines[this.lineIndex].length()) {
                            if (this.lineIndex < this.wrappedLines.length - 1) {
                                ++this.lineIndex;
                                this.charIndex = 0;
                            }
                            else {
                                ++this.entryIndex;
                                if (this.entryIndex >= this.entryCount) {
                                    // Guided-level dialogues return to the level. After the last
                                    // one (phase 14), chapter and score are reset and the story
                                    // plays, releasing the play data.
                                    if (this.previousState == 12) {
                                        if (this.phase < 14) {
                                            this.setState((byte)12);
                                        }
                                        else {
                                            this.chapter = 1;
                                            GameCanvas.score = 0;
                                            GameCanvas.bonus = 0;
                                            this.enterScene((byte)14, (byte)14, (byte)4);
                                        }
                                        this.resetScript();
                                    }
                                }
                                else {
                                    // Later entries are wrapped at the dialogue-box size, whatever
                                    // the file header chose for the first entry.
                                    this.wrappedLines = wrapText(this.entryTexts[this.entryIndex], this.textWidth / GraphicsUtil.charSpacing * (this.textHeight / GraphicsUtil.lineHeight));
                                    this.lineIndex = 0;
                                    this.charIndex = 0;
                                    this.textPhase = -1;
                                }
                            }
                        }
                        else if (this.charIndex < this.wrappedLines[this.lineIndex].length()) {
                            this.charIndex = this.wrappedLines[this.lineIndex].length();
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 10: {
                // Key 5 on the title goes to the main menu and releases the title resources.
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    this.enterScene((byte)3, (byte)3, (byte)10);
                }
                return;
            }
            case 0: {
                SplashScreen.handleKey(keyCode);
                return;
            }
            case 1: {
                // Sound prompt: -7 starts with sound off and volume 0, -6 with sound on at volume
                // 60. Both continue to the title, and releaseScene has no case for scene 1.
                switch (keyCode) {
                    case -7: {
                        this.soundOff = 1;
                        this.volume = 0;
                        this.enterScene((byte)10, (byte)10, (byte)1);
                        return;
                    }
                    case -6: {
                        this.soundOff = 0;
                        this.volume = 60;
                        this.enterScene((byte)10, (byte)10, (byte)1);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 9: {
                // Up and down move 5 chapters, left and right move 1, and a move that leaves the
                // range 1 to maxChapter is undone. With maxChapter 12, down from 9 gives 14, which
                // is undone back to 9.
                switch (keyCode) {
                    case KEY_NUM8:
                    case -2: {
                        this.sliderValue += 5;
                        if (this.sliderValue > this.maxChapter) {
                            this.sliderValue -= 5;
                        }
                        // secondPage follows sliderValue: above 25 means page two.
                        if (this.sliderValue > this.pageSize) {
                            this.secondPage = 1;
                        }
                        return;
                    }
                    case KEY_NUM2:
                    case -1: {
                        this.sliderValue -= 5;
                        if (this.sliderValue < 1) {
                            this.sliderValue += 5;
                        }
                        if (this.sliderValue <= this.pageSize) {
                            this.secondPage = 0;
                        }
                        return;
                    }
                    case -3:
                    case KEY_NUM4: {
                        --this.sliderValue;
                        if (this.sliderValue < 1) {
                            ++this.sliderValue;
                        }
                        if (this.sliderValue <= this.pageSize) {
                            this.secondPage = 0;
                        }
                        return;
                    }
                    case -4:
                    case KEY_NUM6: {
                        ++this.sliderValue;
                        if (this.sliderValue > this.maxChapter) {
                            --this.sliderValue;
                        }
                        if (this.sliderValue > this.pageSize) {
                            this.secondPage = 1;
                        }
                        return;
                    }
                    case -6:
                    case KEY_NUM5:
                    case -5: {
                        // Chapter 1 first asks about the guided level (confirm box type 4). Other
                        // chapters start play straight away.
                        this.chapter = this.sliderValue;
                        if (this.chapter == 1) {
                            this.setDialog((byte)4);
                            return;
                        }
                        this.enterScene((byte)4, (byte)4, (byte)9);
                        return;
                    }
                    case -7: {
                        this.enterScene((byte)3, (byte)3, (byte)9);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 5: {
                switch (this.menuMode) {
                    // Menu rows: 0 asks to return to the main menu, 1 resumes, 2 asks to restart,
                    // and 3 and 4 open the volume and help pages by copying the row into menuMode.
                    case 0: {
                        switch (keyCode) {
                            case KEY_NUM5:
                            case -5: {
                                if (this.menuCursor == 0) {
                                    this.setDialog((byte)2);
                                    return;
                                }
                                if (this.menuCursor == 1) {
                                    this.setState((byte)4);
                                    this.clearMenuImages();
                                    return;
                                }
                                if (this.menuCursor == 2) {
                                    this.setDialog((byte)5);
                                    return;
                                }
                                this.menuMode = this.menuCursor;
                                return;
                            }
                            case KEY_NUM8:
                            case -2: {
                                if (++this.menuCursor > 4) {
                                    this.menuCursor = 0;
                                }
                                return;
                            }
                            case KEY_NUM2:
                            case -1: {
                                if (--this.menuCursor < 0) {
                                    this.menuCursor = 4;
                                }
                                return;
                            }
                            case -7: {
                                this.setState((byte)4);
                                this.clearMenuImages();
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 4: {
                        switch (keyCode) {
                            case -4:
                            case KEY_NUM6: {
                                if (++this.pageOffset > this.pageLines.length - 1) {
                                    if (this.pageIndex == this.entryCount - 1) {
                                        --this.pageOffset;
                                        return;
                                    }
                                    ++this.pageNumber;
                                    this.pageLines = wrapText(this.helpTexts[++this.pageIndex], this.boxWidth / GraphicsUtil.charSpacing * (this.boxHeight / GraphicsUtil.lineHeight));
                                    this.pageOffset = 0;
                                    return;
                                }
                                ++this.pageNumber;
                                return;
                            }
                            case -3:
                            case KEY_NUM4: {
                                if (--this.pageOffset < 0) {
                                    if (this.pageIndex == 0) {
                                        this.pageOffset = 0;
                                        this.pageNumber = 0;
                                        return;
                                    }
                                    --this.pageNumber;
                                    this.pageLines = wrapText(this.helpTexts[--this.pageIndex], this.boxWidth / GraphicsUtil.charSpacing * (this.boxHeight / GraphicsUtil.lineHeight));
                                    this.pageOffset = (byte)(this.pageLines.length - 1);
                                    return;
                                }
                                --this.pageNumber;
                                return;
                            }
                            // Leaving help rewraps entry 0, so the next visit opens on the first
                            // page.
                            case -7: {
                                this.menuMode = 0;
                                this.pageIndex = 0;
                                this.pageNumber = 0;
                                this.pageOffset = 0;
                                this.pageLines = wrapText(this.helpTexts[this.pageIndex], this.boxWidth / GraphicsUtil.charSpacing * (this.boxHeight / GraphicsUtil.lineHeight));
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 3: {
                        switch (keyCode) {
                            // Leaving with volume 0 turns sound off and frees the player.
                            case -7: {
                                if (this.volume == 0) {
                                    this.soundOff = 1;
                                    this.closePlayer();
                                }
                                this.menuMode = 0;
                                return;
                            }
                            case -4:
                            case KEY_NUM6: {
                                // Raises the volume by 20, to at most 100: 60 goes to 80, then
                                // 100, then stays at 100. If sound was off it is turned on, and
                                // the play music (track 4) starts when there is no player.
                                this.volume += 20;
                                if (this.volume >= 100) {
                                    this.volume = 100;
                                }
                                if (this.soundOff == 1) {
                                    this.soundOff = 0;
                                    if (this.hasPlayer() == 0) {
                                        this.playTrack(4);
                                        return;
                                    }
                                    this.setVolume(this.volume);
                                    return;
                                }
                                if (this.hasPlayer() != 0) {
                                    this.setVolume(this.volume);
                                }
                                return;
                            }
                            case -3:
                            case KEY_NUM4: {
                                // Lowers the volume by 20: 60 goes to 40, 20, then 0. Reaching 0
                                // marks sound off, but the player stays until the page is left.
                                this.volume -= 20;
                                if (this.volume <= 0) {
                                    this.volume = 0;
                                    this.soundOff = 1;
                                }
                                if (this.hasPlayer() != 0) {
                                    this.setVolume(this.volume);
                                }
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            case 3: {
                switch (this.subState) {
                    case 0: {
                        switch (keyCode) {
                            case -5:
                            case KEY_NUM5: {
                                // menuCodes lists 0 to 6 in order, so each code equals its row.
                                if (this.menuCodes[this.cursor] == 0) {
                                    this.enterScene((byte)9, (byte)9, (byte)3);
                                    return;
                                }
                                if (this.menuCodes[this.cursor] == 6) {
                                    this.setDialog((byte)1);
                                    return;
                                }
                                if (this.menuCodes[this.cursor] == 5) {
                                    this.midlet.openWebsite();
                                    return;
                                }
                                // Codes 1 to 4 open a page.
                                this.subState = this.menuCodes[this.cursor];
                                return;
                            }
                            case KEY_NUM8:
                            case -2: {
                                if (++this.cursor > this.menuCodes.length - 1) {
                                    this.cursor = 0;
                                }
                                return;
                            }
                            case KEY_NUM2:
                            case -1: {
                                if (--this.cursor < 0) {
                                    this.cursor = (byte)(this.menuCodes.length - 1);
                                }
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 1: {
                        if (keyCode == -7) {
                            this.subState = 0;
                        }
                        return;
                    }
                    case 2: {
                        switch (keyCode) {
                            case -7: {
                                if (this.volume == 0) {
                                    this.soundOff = 1;
                                    this.closePlayer();
                                }
                                this.subState = 0;
                                return;
                            }
                            case -4:
                            case KEY_NUM6: {
                                // Same volume rules as the in-play menu, except that switching
                                // sound on here starts the menu music (track 3).
                                this.volume += 20;
                                if (this.volume >= 100) {
                                    this.volume = 100;
                                }
                                if (this.soundOff == 1) {
                                    this.soundOff = 0;
                                    if (this.hasPlayer() == 0) {
                                        this.playTrack(3);
                                        return;
                                    }
                                    this.setVolume(this.volume);
                                    return;
                                }
                                if (this.hasPlayer() != 0) {
                                    this.setVolume(this.volume);
                                }
                                return;
                            }
                            case -3:
                            case KEY_NUM4: {
                                this.volume -= 20;
                                if (this.volume <= 0) {
                                    this.volume = 0;
                                    this.soundOff = 1;
                                }
                                if (this.hasPlayer() != 0) {
                                    this.setVolume(this.volume);
                                }
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 3: {
                        // Same help paging, and the same reset on exit, as in-play menu mode 4.
                        switch (keyCode) {
                            case -7: {
                                this.subState = 0;
                                this.pageIndex = 0;
                                this.pageNumber = 0;
                                this.pageOffset = 0;
                                this.pageLines = wrapText(this.helpTexts[this.pageIndex], this.boxWidth / GraphicsUtil.charSpacing * (this.boxHeight / GraphicsUtil.lineHeight));
                                return;
                            }
                            case -4:
                            case KEY_NUM6: {
                                if (++this.pageOffset > this.pageLines.length - 1) {
                                    if (this.pageIndex == this.entryCount - 1) {
                                        --this.pageOffset;
                                        return;
                                    }
                                    ++this.pageNumber;
                                    this.pageLines = wrapText(this.helpTexts[++this.pageIndex], this.boxWidth / GraphicsUtil.charSpacing * (this.boxHeight / GraphicsUtil.lineHeight));
                                    this.pageOffset = 0;
                                    return;
                                }
                                ++this.pageNumber;
                                return;
                            }
                            case -3:
                            case KEY_NUM4: {
                                if (--this.pageOffset < 0) {
                                    if (this.pageIndex == 0) {
                                        this.pageOffset = 0;
                                        this.pageNumber = 0;
                                        return;
                                    }
                                    --this.pageNumber;
                                    this.pageLines = wrapText(this.helpTexts[--this.pageIndex], this.boxWidth / GraphicsUtil.charSpacing * (this.boxHeight / GraphicsUtil.lineHeight));
                                    this.pageOffset = (byte)(this.pageLines.length - 1);
                                    return;
                                }
                                --this.pageNumber;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 4: {
                        switch (keyCode) {
                            case -7: {
                                this.subState = 0;
                                this.pageIndex = 0;
                                return;
                            }
                            case -4:
                            case KEY_NUM6: {
                                ++this.pageIndex;
                                if (this.pageIndex > this.pageLines.length - 1) {
                                    this.pageIndex = (byte)(this.pageLines.length - 1);
                                }
                                return;
                            }
                            case -3:
                            case KEY_NUM4: {
                                --this.pageIndex;
                                if (this.pageIndex < 0) {
                                    this.pageIndex = 0;
                                }
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            case 2: {
                return;
            }
            case 4: {
                // Keys are ignored during the start countdown and while the chapter intro is still
                // due.
                if (this.timer >= 0 || this.introPending != 0) {
                    return;
                }
                if (keyCode == -7) {
                    // The in-play menu opens only while the hero is in stateIdle. Its images and
                    // help text are loaded here, and clearMenuImages drops them again.
                    if (GameCanvas.hero != null && GameCanvas.hero.state == GraphicsUtil.stateIdle) {
                        this.menuCursor = 1;
                        this.menuIconIds = new byte[]{16, 14, 15, 2, 3, 19, 17, 18, 9, 10};
                        this.menuIcons = new Image[this.menuIconIds.length + 4];
                        for (int i = 0; i < this.menuIcons.length - 4; ++i) {
                            this.menuIcons[i] = this.loader.loadImage("/text.c", this.menuIconIds[i], 1);
                        }
                        this.menuIcons[this.menuIcons.length - 4] = this.loader.loadImage("/menu.c", 5, 1);
                        this.menuIcons[this.menuIcons.length - 3] = this.loader.loadImage("/menu.c", 16, 1);
                        this.menuIcons[this.menuIcons.length - 2] = this.loader.loadImage("/menu.c", 17, 1);
                        this.menuIcons[this.menuIcons.length - 1] = this.loader.loadImage("/menu.c", 1, 1);
                        this.menuMode = 0;
                        this.helpTexts = this.loadScript("help");
                        this.totalPages = 0;
                        // Counting runs from the last entry down, so pageLines ends up holding
                        // entry 0's lines, ready for pageIndex 0.
                        for (int j = this.helpTexts.length - 1; j >= 0; --j) {
                            this.pageLines = wrapText(this.helpTexts[j], this.boxWidth / GraphicsUtil.charSpacing * (this.boxHeight / GraphicsUtil.lineHeight));
                            this.totalPages += this.pageLines.length;
                        }
                        this.pageIndex = 0;
                        this.pageOffset = 0;
                        this.setState((byte)5);
                    }
                    return;
                }
                if (GameCanvas.hero != null) {
                    GameCanvas.hero.keyPressed(keyCode);
                }
                return;
            }
            case 6: {
                this.handleResultKey(keyCode);
                return;
            }
            case 7: {
                this.handleResultKey(keyCode);
                return;
            }
            case 13: {
                // Keys act only once the intro has finished sliding in and is not leaving.
                if (this.leaving != 0 || this.stepIndex != this.scrollSteps.length - 1) {
                    return;
                }
                switch (keyCode) {
                    case -5:
                    case KEY_NUM5: {
                        // Key 5 goes to the next entry and, past the last one, starts leaving.
                        // Keys 6 and 4 cycle through entries 1 to introSeq[0], wrapping at both
                        // ends.
                        if (++this.introIndex > this.introSeq[0]) {
                            this.introIndex = this.introSeq[0];
                            if (this.leaving == 0) {
                                this.leaving = 1;
                            }
                            return;
                        }
                        this.loadIntroText(this.introSeq[this.introIndex]);
                        this.setIntroSprite(this.introSeq[this.introIndex]);
                        return;
                    }
                    case -4:
                    case KEY_NUM6: {
                        if (++this.introIndex > this.introSeq[0]) {
                            this.introIndex = 1;
                        }
                        this.loadIntroText(this.introSeq[this.introIndex]);
                        this.setIntroSprite(this.introSeq[this.introIndex]);
                        return;
                    }
                    case -3:
                    case KEY_NUM4: {
                        if (--this.introIndex < 1) {
                            this.introIndex = this.introSeq[0];
                        }
                        this.loadIntroText(this.introSeq[this.introIndex]);
                        this.setIntroSprite(this.introSeq[this.introIndex]);
                        return;
                    }
                    case -6: {
                        return;
                    }
                    case -7: {
                        if (this.leaving == 0) {
                            this.leaving = 1;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 14: {
                if (keyCode == KEY_NUM5 || keyCode == -5) {
                    // Key 5 skips ahead. In an even step below 12 it completes the text and starts
                    // the wait. In an odd step it loads the next text at once and puts each frame
                    // index whose steps have been passed at its last frame. At step 12 it jumps to
                    // step 14 with the text complete; at step 13 it starts play.
                    if (this.storyStage < 12) {
                        if (this.storyStage % 2 == 0) {
                            this.storyIndex = (byte)(this.storyLines.length - 1);
                            ++this.storyStage;
                            GameCanvas.frameCounter = 0;
                            return;
                        }
                        if (++this.storyStage >= 4) {
                            this.headFrame = (byte)(this.animCycle.length - 1);
                        }
                        if (this.storyStage >= 6) {
                            this.bodyFrame = (byte)(this.animCycle.length - 1);
                        }
                        if (this.storyStage >= 8) {
                            this.legFrame = (byte)(this.animCycle.length - 1);
                        }
                        this.setStoryStage(++this.storySubStage);
                        return;
                    }
                    if (this.storyStage == 12) {
                        this.sceneFlag = 1;
                        this.sceneCounter = 6;
                        this.storyIndex = (byte)(this.storyLines.length - 1);
                        this.storyStage = 14;
                        return;
                    }
                    if (this.storyStage == 13) {
                        this.enterScene((byte)4, (byte)4, (byte)14);
                    }
                }
                return;
            }
            case 16: {
                // Promo screen: -7 quits, and -6 opens the website and then quits. Other keys do
                // nothing.
                switch (keyCode) {
                    case -7: {
                        break;
                    }
                    case -6: {
                        this.midlet.openWebsite();
                        break;
                    }
                    default: {
                        return;
                    }
                }
                this.midlet.notifyDestroyed();
                System.gc();
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Passes releases to the hero during play once the countdown is over. In the guided level,
     * letting go of the key a phase waits for moves to the next phase and sets pendingDir.
     */
    protected final void keyReleased(final int keyCode) {
        switch (this.state) {
            case 4: {
                if (this.timer >= 0) {
                    return;
                }
                if (GameCanvas.hero != null) {
                    GameCanvas.hero.keyReleased(keyCode);
                }
                return;
            }
            case 12: {
                switch (this.phase) {
                    case 1: {
                        if (keyToDirection(keyCode) == 2 && GameCanvas.hero != null) {
                            GameCanvas.hero.keyReleased(keyCode);
                            this.phase = 2;
                            this.pendingDir = 1;
                        }
                        return;
                    }
                    case 2: {
                        if (keyToDirection(keyCode) == 8 && GameCanvas.hero != null) {
                            GameCanvas.hero.keyReleased(keyCode);
                            this.phase = 3;
                            this.pendingDir = 2;
                        }
                        return;
                    }
                    case 3: {
                        if (keyToDirection(keyCode) == 4 && GameCanvas.hero != null) {
                            GameCanvas.hero.keyReleased(keyCode);
                            this.phase = 4;
                            this.pendingDir = 3;
                            // Phase 3 done: every layer-0 piece with actionType 1 moves to the
                            // hero's row. Its old and new cells in mapData are updated so the grid
                            // matches, and the creature is placed again as in phase 0.
                            for (int i = 0; i < GameCanvas.layers[0].size(); ++i) {
                                final Piece piece;
                                if ((piece = (Piece)GameCanvas.layers[0].elementAt(i)).actionType == 1) {
                                    GameCanvas.mapData[piece.tileY][piece.tileX] = 0;
                                    piece.setTilePosition(GameCanvas.hero.tileY, piece.tileX);
                                    GameCanvas.mapData[piece.tileY][piece.tileX] = (byte)piece.tileCode;
                                }
                            }
                            if (0 < GameCanvas.layers[3].size()) {
                                final Creature creature = (Creature)GameCanvas.layers[3].elementAt(0);
                                creature.setTilePosition(GameCanvas.hero.tileY, GameCanvas.mapData[0].length - 3);
                                creature.setStateAndFrame(GraphicsUtil.stateIdle, (byte) 6);
                            }
                        }
                        return;
                    }
                    case 5: {
                        if (keyToDirection(keyCode) == 5 && GameCanvas.hero != null) {
                            GameCanvas.hero.keyReleased(keyCode);
                            this.phase = 6;
                            this.pendingDir = 4;
                        }
                        return;
                    }
                    case 6: {
                        if (keyToDirection(keyCode) == 5 && GameCanvas.hero != null) {
                            GameCanvas.hero.keyReleased(keyCode);
                            this.phase = 7;
                            this.pendingDir = 5;
                        }
                        return;
                    }
                    case 9: {
                        if (keyToDirection(keyCode) == 5 && GameCanvas.hero != null) {
                            GameCanvas.hero.keyReleased(keyCode);
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {}
        }
    }

    protected final void hideNotify() {
        if (this.soundOff == 0) {
            try {
                // Only a started track is stopped. The catch also covers a null player. Play
                // stays frozen until the -7 key, since showNotify does nothing.
                if (this.player.getState() == Player.STARTED) {
                    this.stopPlayer();
                }
            }
            catch (Exception ex) {}
        }
        this.visible = 0;
    }

    protected final void showNotify() {
    }

    /**
     * Schedules a scene change through the loading state. sceneToInit is the scene to build,
     * sceneToRelease is the scene to release (-1 for none), and nextState is the state shown after
     * loading. A random tip is loaded for every target except 10, 0 and 3.
     */
    public final void enterScene(final byte nextState, final byte sceneToInit, final byte sceneToRelease) {
        this.nextState = nextState;
        this.sceneToInit = sceneToInit;
        this.sceneToRelease = sceneToRelease;
        // progress restarts, so the loading state begins from 0 on its next frame.
        this.progress = 0;
        if (this.tipLines != null) {
            this.tipLines = null;
        }
        if (nextState != 10 && nextState != 0 && nextState != 3) {
            this.tipLines = GraphicsUtil.loadWrappedStrings("/txt/tip.txt", GraphicsUtil.randomRange(0, 8));
        }
        this.setState((byte)2);
    }

    /**
     * Starts the music for a state code: 0 plays kg once, 3, 10 and 12 loop demo2, 4 loops demo1,
     * and 9 and 14 loop demo3; -1 only stops the music. Any current player is closed first, so one
     * track plays at a time. Other codes, and any call while soundOff is 1, change nothing.
     */
    public final void playTrack(final int track) {
        if (this.soundOff == 0) {
            switch (track) {
                case -1: {
                    if (this.hasPlayer() != 0) {
                        this.closePlayer();
                        return;
                    }
                    break;
                }
                case 0: {
                    if (this.hasPlayer() != 0) {
                        this.closePlayer();
                    }
                    if (this.player == null) {
                        this.createPlayer("kg", 1);
                        this.startPlayer();
                        this.setVolume(this.volume);
                        return;
                    }
                    break;
                }
                case 3:
                case 10:
                case 12: {
                    if (this.hasPlayer() != 0) {
                        this.closePlayer();
                    }
                    if (this.player == null) {
                        this.createPlayer("demo2", -1);
                        this.startPlayer();
                        this.setVolume(this.volume);
                        return;
                    }
                    break;
                }
                case 4: {
                    if (this.hasPlayer() != 0) {
                        this.closePlayer();
                    }
                    if (this.player == null) {
                        this.createPlayer("demo1", -1);
                        this.startPlayer();
                        this.setVolume(this.volume);
                        return;
                    }
                    break;
                }
                case 9:
                case 14: {
                    if (this.hasPlayer() != 0) {
                        this.closePlayer();
                    }
                    if (this.player == null) {
                        this.createPlayer("demo3", -1);
                        this.startPlayer();
                        this.setVolume(this.volume);
                        return;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Every state change goes through here. It records previousState and zeroes frameCounter, so
     * timings based on % start fresh in the new state.
     */
    private void setState(final byte state) {
        this.previousState = this.state;
        this.state = state;
        GameCanvas.frameCounter = 0;
        System.gc();
    }

    /**
     * Builds the resources of a scene. Scenes 4, 11 and 12 are staged: they are called on every
     * loading frame but act only at particular progress values, and move progress on themselves.
     * The other scenes finish in one call at progress 50.
     */
    private void initScene(final int scene) {
        switch (scene) {
            case 3: {
                this.boxWidth = 150;
                this.boxHeight = 110;
                this.cursor = 0;
                // Bank 6 holds 19 images from menu.c, with entry 6 replaced by the title map
                // image. Bank 7 holds text images 0 to 13.
                GameCanvas.imageBanks[6] = new Image[19];
                this.loader.loadImages(GameCanvas.imageBanks[6], "/menu.c", 0, GameCanvas.imageBanks[6].length);
                GameCanvas.imageBanks[6][6] = GraphicsUtil.loadMapImage("title");
                this.menuCodes = new byte[]{0, 1, 2, 3, 4, 5, 6};
                this.menuIconIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
                GameCanvas.imageBanks[7] = new Image[this.menuIconIds.length];
                for (int i = 0; i < this.menuIconIds.length; ++i) {
                    GameCanvas.imageBanks[7][i] = this.loader.loadImage("/text.c", this.menuIconIds[i], 1);
                }
                this.aboutLines = this.loadScript("about");
                // The about text is the first entry of its script, wrapped into box-sized pages.
                this.aboutLines = wrapText(this.aboutLines[0], this.boxWidth / GraphicsUtil.charSpacing * (this.boxHeight / GraphicsUtil.lineHeight));
                // loadScript also rewrites the shared entry fields, so entryCount now belongs to
                // help, which is what the help paging checks.
                this.helpTexts = this.loadScript("help");
                this.totalPages = 0;
                // Counting from the last entry down leaves pageLines holding entry 0.
                for (int j = this.helpTexts.length - 1; j >= 0; --j) {
                    this.pageLines = wrapText(this.helpTexts[j], this.boxWidth / GraphicsUtil.charSpacing * (this.boxHeight / GraphicsUtil.lineHeight));
                    this.totalPages += this.pageLines.length;
                }
                this.pageIndex = 0;
                this.pageOffset = 0;
                break;
            }
            case 4: {
                // Stage at progress 35: score, timers and camera are reset, the play banks are
                // loaded if bank 0 is still null, and a new hero is made.
                if (this.progress == 35) {
                    GameCanvas.viewX = 0;
                    GameCanvas.viewY = 0;
                    GameCanvas.score = 0;
                    GameCanvas.bonus = 0;
                    this.frameTimer = 0;
                    // A fresh time bonus: 500 points in five tiers.
                    GameCanvas.bonusTime = 500;
                    this.timeCount = 5;
                    this.timer = 50;
                    this.countdown = 16;
                    if (GameCanvas.imageBanks[0] == null) {
                        GameCanvas.imageBanks[0] = GraphicsUtil.loadImageArray("/e_mode/e0.data");
                        GameCanvas.imageBanks[1] = new Image[59];
                        this.loader.loadImages(GameCanvas.imageBanks[1], "/map.c", 0, GameCanvas.imageBanks[1].length);
                        GameCanvas.imageBanks[2] = new Image[25];
                        this.loader.loadImages(GameCanvas.imageBanks[2], "/show.c", 0, GameCanvas.imageBanks[2].length);
                        GameCanvas.imageBanks[4] = new Image[10];
                        this.loader.loadImages(GameCanvas.imageBanks[4], "/sz2.c", 0, GameCanvas.imageBanks[4].length);
                        GameCanvas.imageBanks[14] = new Image[10];
                        this.loader.loadImages(GameCanvas.imageBanks[14], "/sz2.c", 10, GameCanvas.imageBanks[14].length);
                    }
                    if (GameCanvas.hero != null) {
                        GameCanvas.hero = null;
                    }
                    if (GameCanvas.hero == null) {
                        GameCanvas.hero = new Player2(this);
                        this.addSprite(GameCanvas.hero);
                    }
                    this.progress = 45;
                    break;
                }
                // Stage at progress 55: when layers is null, the chapter map, key data and tile
                // data are read, and every non-zero cell becomes a Piece.
                if (this.progress == 55) {
                    if (GameCanvas.layers == null) {
                        GameCanvas.mapData = ResourceReader.loadByteArrays("/mapdata/" + this.chapter + ".ddd");
                        GameCanvas.keyData = ResourceReader.loadByteArrays("/mapdata/k.data");
                        GameCanvas.tileData = ResourceReader.loadByteArrays("/mapdata/kuai.data");
                        (GameCanvas.layers = new Vector[4])[0] = new Vector();
                        GameCanvas.layers[1] = new Vector();
                        GameCanvas.layers[2] = new Vector();
                        this.tileWidth = 40;
                        this.tileHeight = 40;
                        GameCanvas.tileW = this.tileWidth;
                        GameCanvas.tileH = this.tileHeight - 16;
                        boolean needsBlastImages = false;
                        // A cell at row 2, column 3 becomes a Piece at pixel (120, 48), since x =
                        // column * 40 and y = row * 24.
                        for (int k = 0; k < GameCanvas.mapData.length; ++k) {
                            for (int l = 0; l < GameCanvas.mapData[0].length; ++l) {
                                if (GameCanvas.mapData[k][l] != 0) {
                                    if (isWall(k, l)) {
                                        GameCanvas.layers[1].addElement(new Piece(GameCanvas.mapData[k][l], this.tileWidth, this.tileHeight, l * GameCanvas.tileW, k * GameCanvas.tileH, k, l));
                                    }
                                    else {
                                        if (GameCanvas.mapData[k][l] == 27) {
                                            needsBlastImages = true;
                                        }
                                        GameCanvas.layers[0].addElement(new Piece(GameCanvas.mapData[k][l], this.tileWidth, this.tileHeight, l * GameCanvas.tileW, k * GameCanvas.tileH, k, l));
                                    }
                                }
                            }
                        }
                        // Bank 12 is loaded only when the map contains tile 27.
                        if (needsBlastImages) {
                            GameCanvas.imageBanks[12] = new Image[10];
                            this.loader.loadImages(GameCanvas.imageBanks[12], "/show2.c", 0, GameCanvas.imageBanks[12].length);
                        }
                    }
                    this.centerY = GraphicsUtil.screenHeight >> 1;
                    // minX and minY are recomputed even when the map was kept.
                    this.minX = GraphicsUtil.screenWidth - GameCanvas.mapData[0].length * GameCanvas.tileW;
                    this.minY = GraphicsUtil.screenHeight - GameCanvas.mapData.length * GameCanvas.tileH;
                    this.progress = 65;
                    break;
                }
                // Stage at progress 75: creature data is loaded, the hero and camera are placed,
                // and the chapter intro starts if there is one.
                if (this.progress == 75) {
                    final short[][][] creatureFrames1 = GraphicsUtil.loadTileData("/e_mode/xml1.data");
                    final short[][][] creatureFrames2 = GraphicsUtil.loadTileData("/e_mode/xml2.data");
                    final short[][][] creatureFrames3 = GraphicsUtil.loadTileData("/e_mode/xml3.data");
                    final short[][][] creatureFrames4 = GraphicsUtil.loadTileData("/e_mode/xml4.data");
                    final byte[][][] frameSizes = new byte[4][][];
                    for (int i = 0; i < frameSizes.length; ++i) {
                        frameSizes[i] = ResourceReader.loadByteArrays("/e_mode/enemy0" + (i + 1) + ".data");
                    }
                    GameCanvas.layers[3] = new Vector();
                    // In e_map, bytes 1 and 2 give the hero's row and column. From byte 3, each
                    // creature takes three bytes: behaviour, row and column. The count is length /
                    // 3 - 1, so a 12-byte file gives creatures at offsets 3, 6 and 9.
                    final byte[] enemyData = ResourceReader.loadBytes("/e_point/e_map" + this.chapter + ".data");
                    for (byte index = 0; index < enemyData.length / 3 - 1; ++index) {
                        final byte offset = (byte)(index * 3 + 3);
                        final int type;
                        // type is the behaviour byte minus 1 and selects the frame data. A type
                        // outside 0 to 3 adds no creature.
                        loadEnemyImages(type = enemyData[offset] - 1);
                        if (type == 0) {
                            GameCanvas.layers[3].addElement(new Creature(enemyData[offset], enemyData[offset + 1], enemyData[offset + 2], frameSizes[type], creatureFrames1[0], creatureFrames1[1], index));
                        }
                        else if (type == 1) {
                            GameCanvas.layers[3].addElement(new Creature(enemyData[offset], enemyData[offset + 1], enemyData[offset + 2], frameSizes[type], creatureFrames2[0], creatureFrames2[1], index));
                        }
                        else if (type == 2) {
                            GameCanvas.layers[3].addElement(new Creature(enemyData[offset], enemyData[offset + 1], enemyData[offset + 2], frameSizes[type], creatureFrames3[0], creatureFrames3[1], index));
                        }
                        else if (type == 3) {
                            GameCanvas.layers[3].addElement(new Creature(enemyData[offset], enemyData[offset + 1], enemyData[offset + 2], frameSizes[type], creatureFrames4[0], creatureFrames4[1], index));
                        }
                    }
                    this.setMapScale(GameCanvas.mapData[0].length * GameCanvas.tileW, GameCanvas.mapData.length * GameCanvas.tileH);
                    GameCanvas.hero.resetState();
                    GameCanvas.hero.setTilePosition(enemyData[1], enemyData[2]);
                    GameCanvas.effects = new Vector();
                    // Initial camera: the hero sits 20 pixels right of the screen centre, clamped
                    // with 0 as the top limit.
                    GameCanvas.viewX = GraphicsUtil.screenWidth / 2 - GameCanvas.hero.pixelX + 20;
                    GameCanvas.viewY = this.centerY - GameCanvas.hero.pixelY;
                    if (GameCanvas.viewX > 0) {
                        GameCanvas.viewX = 0;
                    }
                    if (GameCanvas.viewY > 0) {
                        GameCanvas.viewY = 0;
                    }
                    if (GameCanvas.viewX < this.minX) {
                        GameCanvas.viewX = this.minX;
                    }
                    if (GameCanvas.viewY < this.minY) {
                        GameCanvas.viewY = this.minY;
                    }
                    this.refreshSprites();
                    this.updateScroll();
                    final byte[][] intros;
                    // Row chapter - 1 of intro.ddd is this chapter's intro list. A first byte
                    // above 0 means there are intro entries.
                    if ((intros = ResourceReader.loadByteArrays("/e_mode/intro.ddd"))[this.chapter - 1][0] > 0) {
                        this.startIntro(intros[this.chapter - 1]);
                    }
                    // 95 leaves two more loading frames, 100 and 105, before the switch.
                    this.progress = 95;
                }
                break;
            }
            case 9: {
                // Chapter select opens at chapter 1 on page one.
                this.sliderValue = 1;
                this.secondPage = 0;
                this.topImages = new Image[2];
                this.topImages[0] = GraphicsUtil.loadMapImage("top");
                this.topImages[1] = GraphicsUtil.loadMapImage("diary");
                final Image[] selectedDigits = new Image[10];
                // Two digit sets from sz.c, one starting at image 10 and one at image 0, go to the
                // two number drawers.
                this.loader.loadImages(selectedDigits, "/sz.c", 10, selectedDigits.length);
                (this.buttons = new NumberRenderer[2])[0] = new NumberRenderer(selectedDigits, (byte)0);
                final Image[] digits = new Image[10];
                this.loader.loadImages(digits, "/sz.c", 0, digits.length);
                this.buttons[1] = new NumberRenderer(digits, (byte)0);
                break;
            }
            case 10: {
                // Title bank 5: the top and title map images, then menu.c images 2, 3 and 4.
                GameCanvas.imageBanks[5] = new Image[5];
                final byte[] menuImageIds = {2, 3, 4};
                GameCanvas.imageBanks[5][0] = GraphicsUtil.loadMapImage("top");
                GameCanvas.imageBanks[5][1] = GraphicsUtil.loadMapImage("title");
                for (int i = 0; i < menuImageIds.length; ++i) {
                    GameCanvas.imageBanks[5][i + 2] = this.loader.loadImage("/menu.c", menuImageIds[i], 1);
                }
                this.topMapData = ResourceReader.loadShortArrays("/mapdata/top.data");
                this.topState = 0;
                break;
            }
            case 11: {
                this.loadLevel();
                break;
            }
            case 15: {
                this.animStep = 0;
                this.winImages = new Image[10];
                // loadImages is asked for 9 images from gowin.c here, leaving entry 9 for win.c
                // image 4.
                this.loader.loadImages(this.winImages, "/gowin.c", 0, this.winImages.length - 1);
                this.winImages[9] = this.loader.loadImage("/win.c", 4, 1);
                break;
            }
            case 6: {
                this.showResult((byte)6);
                break;
            }
            case 7: {
                this.showResult((byte)7);
                break;
            }
            case 12: {
                this.loadGuidedLevel();
                break;
            }
            case 14: {
                this.loadCartoon();
                break;
            }
            default: {
                break;
            }
        }
        System.gc();
    }

    /**
     * Drops what a scene built so memory can be reclaimed before the next scene loads. The loading
     * state calls it before initScene.
     */
    private void releaseScene(final int scene) {
        switch (scene) {
            case 3: {
                GameCanvas.imageBanks[6] = null;
                GameCanvas.imageBanks[7] = null;
                this.pageLines = null;
                this.aboutLines = null;
                this.helpTexts = null;
                break;
            }
            // Leaving play fully: hero, map, every level list, the draw list, effects and the
            // banks in clearIds all go.
            case 4: {
                if (GameCanvas.hero != null) {
                    GameCanvas.hero = null;
                }
                if (GameCanvas.imageBanks != null) {
                    for (int i = 0; i < this.clearIds.length; ++i) {
                        if (GameCanvas.imageBanks[this.clearIds[i]] != null) {
                            GameCanvas.imageBanks[this.clearIds[i]] = null;
                        }
                    }
                }
                if (GameCanvas.mapData != null) {
                    GameCanvas.mapData = null;
                }
                this.clearMapScale();
                if (GameCanvas.layers != null) {
                    for (int j = 0; j < GameCanvas.layers.length; ++j) {
                        if (GameCanvas.layers[j] != null) {
                            GraphicsUtil.clearVector(GameCanvas.layers[j]);
                        }
                    }
                    GameCanvas.layers = null;
                }
                if (GameCanvas.keyData != null) {
                    GameCanvas.keyData = null;
                }
                if (GameCanvas.tileData != null) {
                    GameCanvas.tileData = null;
                }
                if (GameCanvas.sprites != null) {
                    GraphicsUtil.clearVector(GameCanvas.sprites);
                }
                if (GameCanvas.effects != null) {
                    GraphicsUtil.clearVector(GameCanvas.effects);
                }
                break;
            }
            case 9: {
                for (int i = 0; i < 2; ++i) {
                    this.buttons[i].digits = null;
                    this.buttons[i] = null;
                }
                this.topImages = null;
                break;
            }
            case 10: {
                GameCanvas.imageBanks[5] = null;
                this.topMapData = null;
                break;
            }
            // Between chapters, the map and the lists go, but play banks 0, 1, 2, 4 and 14 stay.
            // Only the banks in preloadIds are cleared, so loadLevel can load the next chapter's
            // enemy images.
            case 11: {
                if (GameCanvas.mapData != null) {
                    GameCanvas.mapData = null;
                }
                this.clearMapScale();
                if (GameCanvas.layers != null) {
                    for (int k = 0; k < GameCanvas.layers.length; ++k) {
                        if (GameCanvas.layers[k] != null) {
                            GraphicsUtil.clearVector(GameCanvas.layers[k]);
                        }
                    }
                    GameCanvas.layers = null;
                }
                if (GameCanvas.effects != null) {
                    GraphicsUtil.clearVector(GameCanvas.effects);
                }
                if (GameCanvas.keyData != null) {
                    GameCanvas.keyData = null;
                }
                if (GameCanvas.tileData != null) {
                    GameCanvas.tileData = null;
                }
                if (GameCanvas.sprites != null) {
                    GraphicsUtil.clearVector(GameCanvas.sprites);
                }
                if (GameCanvas.imageBanks != null) {
                    for (int l = 0; l < this.preloadIds.length; ++l) {
                        if (GameCanvas.imageBanks[this.preloadIds[l]] != null) {
                            GameCanvas.imageBanks[this.preloadIds[l]] = null;
                        }
                    }
                }
                System.gc();
                break;
            }
            case 15: {
                this.winImages = null;
                break;
            }
            case 14: {
                this.cartoonFrames = null;
                this.storyLines = null;
                this.pixelBuffer = null;
                this.rgbData = null;
                // Leaving the story sets chapter to 1, the chapter the story leads into.
                this.chapter = 1;
                break;
            }
            case 12: {
                this.loadLevel();
                break;
            }
            case 8: {
                // Leaving dialogue clears the parsed script.
                this.resetScript();
                break;
            }
            case 6:
            case 7: {
                this.clearWinImages();
                break;
            }
            default: {
                break;
            }
        }
        System.gc();
    }

    /**
     * Reads /<name>.xtx and parses every line after the first as key=number=text. For example,
     * a=3=Hello gives key a, value 3 and text Hello; the text may contain more '=' characters.
     * Returns entryTexts, which stay in the shared entry fields together with entryCount. A line
     * without two '=' makes substring or parseInt throw.
     */
    private String[] loadScript(final String name) {
        final String[] lines = this.readTextResource("/" + name + ".xtx");
        this.entryCount = (byte)(lines.length - 1);
        this.entryKeys = new String[this.entryCount];
        this.entryValues = new byte[this.entryCount];
        this.entryTexts = new String[this.entryCount];
        this.textPhase = -1;
        for (byte i = 0; i < this.entryCount; ++i) {
            final int firstEquals = lines[i + 1].indexOf("=");
            final int secondEquals = lines[i + 1].indexOf("=", firstEquals + 1);
            this.entryKeys[i] = lines[i + 1].substring(0, firstEquals);
            this.entryValues[i] = (byte)Integer.parseInt(lines[i + 1].substring(firstEquals + 1, secondEquals));
            this.entryTexts[i] = lines[i + 1].substring(secondEquals + 1);
        }
        return this.entryTexts;
    }

    /**
     * Opens a confirm box of the given type with its prompt text. frameCounter is zeroed because
     * type 6 closes itself after 30 frames.
     */
    private void setDialog(final byte dialogType) {
        GameCanvas.frameCounter = 0;
        if ((this.dialogType = dialogType) == 1 || this.dialogType == 3) {
            this.dialogText = "确定退出游戏";
        }
        else if (this.dialogType == 2) {
            this.dialogText = "确定回主菜单";
        }
        else if (this.dialogType == 4) {
            this.dialogText = "是否进入教学";
        }
        else if (this.dialogType == 5) {
            this.dialogText = "是否重新开始";
        }
        else if (this.dialogType == 6) {
            this.dialogText = "没有存档";
        }
    }

    private void clearDialog() {
        this.dialogType = -1;
        this.dialogText = null;
    }

    /**
     * Left-pads with '0' to at least three characters: 2 gives 002, 45 gives 045 and 1234 stays
     * 1234.
     */
    private static String zeroPad(final int number, final int width) {
        String s;
        for (s = Integer.toString(number); s.length() < 3; s = "0" + s) {}
        return s;
    }

    /**
     * Loads /txt/dNNN.xtx for a dialogue id (id 2 reads d002.xtx), parses it like loadScript and
     * opens state 8 at entry 0. The first line is a byte header: 5 wraps at the dialogue box size,
     * 4 wraps at a 100 by 500 box, and other values keep the previous wrappedLines.
     */
    private void loadDialog(final int id) {
        final String[] lines = this.readTextResource("/txt/d" + zeroPad(id, 3) + ".xtx");
        final byte header = Byte.parseByte(lines[0]);
        this.entryCount = (byte)(lines.length - 1);
        this.entryKeys = new String[this.entryCount];
        this.entryValues = new byte[this.entryCount];
        this.entryTexts = new String[this.entryCount];
        this.textPhase = -1;
        for (byte i = 0; i < this.entryCount; ++i) {
            final int firstEquals = lines[i + 1].indexOf("=");
            final int secondEquals = lines[i + 1].indexOf("=", firstEquals + 1);
            this.entryKeys[i] = lines[i + 1].substring(0, firstEquals);
            this.entryValues[i] = (byte)Integer.parseInt(lines[i + 1].substring(firstEquals + 1, secondEquals));
            this.entryTexts[i] = lines[i + 1].substring(secondEquals + 1);
        }
        this.entryIndex = 0;
        if (header == 5) {
            this.charIndex = 0;
            this.lineIndex = 0;
            this.wrappedLines = wrapText(this.entryTexts[this.entryIndex], this.textWidth / GraphicsUtil.charSpacing * (this.textHeight / GraphicsUtil.lineHeight));
        }
        else if (header == 4) {
            this.charIndex = 0;
            this.lineIndex = 0;
            this.wrappedLines = wrapText(this.entryTexts[this.entryIndex], 100 / GraphicsUtil.charSpacing * (500 / GraphicsUtil.lineHeight));
        }
        this.setState((byte)8);
    }

    /**
     * Splits text into chunks of chunkSize characters, with the last chunk possibly shorter. 10 characters
     * with chunkSize = 4 give chunks of 4, 4 and 2. chunkSize must be positive, and an empty string gives an empty
     * array.
     */
    private static String[] wrapText(final String text, final int chunkSize) {
        int chunkCount;
        if (text.length() % chunkSize == 0) {
            chunkCount = text.length() / chunkSize;
        }
        else {
            chunkCount = text.length() / chunkSize + 1;
        }
        final String[] chunks = new String[chunkCount];
        for (int i = 0; i < chunks.length; ++i) {
            if (i < chunkCount - 1) {
                chunks[i] = text.substring(i * chunkSize, (i + 1) * chunkSize);
            }
            else {
                chunks[i] = text.substring(i * chunkSize, text.length());
            }
        }
        return chunks;
    }

    /**
     * Clears the parsed dialogue and moves pendingDir on by one.
     */
    private void resetScript() {
        this.entryKeys = null;
        this.entryTexts = null;
        this.entryValues = null;
        this.entryIndex = 0;
        ++this.pendingDir;
    }

    /**
     * Reads a resource as UTF-8 in 10 KB pieces and splits it into lines. A missing resource or a
     * read error leaves the text empty, which gives a single empty line.
     */
    private String[] readTextResource(final String path) {
        String text = "";
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        final byte[] buffer = new byte[10240];
        try {
            final InputStream stream;
            if ((stream = this.getClass().getResourceAsStream(path)) != null) {
                int count;
                while ((count = stream.read(buffer)) > 0) {
                    dataOutputStream.write(buffer, 0, count);
                }
                text = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
                stream.close();
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {
            System.out.println("getTextByUTF Error:" + ex.toString());
        }
        final Vector<String> vector = new Vector<String>();
        int lineStart = 0;
        // lines end with "\r\n": the character before each '\n' is dropped
        for (int i = text.indexOf("\n", 1); i != -1; i = text.indexOf("\n", lineStart + 1)) {
            // For ab\r\ncd the first '\n' is at index 3, which gives ab. The next line starts at
            // that '\n' and comes out as \ncd, trimmed below to cd.
            vector.addElement(text.substring(lineStart, i - 1));
            lineStart = i;
        }
        vector.addElement(text.substring(lineStart, text.length()));
        final String[] lines = new String[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            lines[j] = vector.elementAt(j);
            // Removes the '\n' that begins every line after the first.
            if (lines[j].length() != 0 && lines[j].charAt(0) == '\n') {
                lines[j] = lines[j].substring(1);
            }
        }
        return lines;
    }

    /**
     * Prepares the story: 15 images, a black screen-sized buffer, the mask and the first text. The
     * three frame indexes and sceneCounter start at 0.
     */
    private void loadCartoon() {
        this.storyStage = 0;
        this.storyTick = 0;
        this.cartoonFrames = new Image[15];
        this.loader.loadImages(this.cartoonFrames, "/cartoon.c", 0, 11);
        this.cartoonFrames[11] = this.loader.loadImage("/menu.c", 0, 1);
        this.cartoonFrames[12] = this.loader.loadImage("/show.c", 13, 1);
        this.cartoonFrames[13] = this.loader.loadImage("/show.c", 14, 1);
        this.cartoonFrames[14] = this.loader.loadImage("/show.c", 15, 1);
        this.pixelBuffer = new int[GraphicsUtil.screenWidth * GraphicsUtil.screenHeight];
        this.rgbData = ResourceReader.loadShorts("/e_mode/rgb.ddd");
        for (int i = 0; i < this.pixelBuffer.length; ++i) {
            this.pixelBuffer[i] = -16777216;
        }
        this.setStoryStage(0);
        this.sceneFlag = 0;
        this.sceneCounter = 0;
        this.headFrame = 0;
        this.bodyFrame = 0;
        this.legFrame = 0;
    }

    /**
     * Mask entry i lands at column x + i % 120 and row y + i / 120. For example, entry 250 with
     * (47, 146) clears column 57, row 148.
     */
    private void applyMask(final int x, final int y) {
        // the mask is 120 pixels wide; indices past 76800 pixels are skipped
        for (int i = 0; i < this.rgbData.length; ++i) {
            if (this.rgbData[i] != 0) {
                final int pixel;
                if ((pixel = GraphicsUtil.screenWidth * (y + i / 120) + x + i % 120) < 76800) {
                    this.pixelBuffer[pixel] = 0;
                }
            }
        }
    }

    /**
     * Loads text set n, one character per entry and ending in an empty entry, and restarts
     * storyIndex. Sets 1 to 5 also clear the mask at a fixed spot in pixelBuffer. Set 6 is the
     * long closing text and resets sceneCounter. Other values only record the number.
     */
    private void setStoryStage(final int storySubStage) {
        this.storySubStage = storySubStage;
        switch (storySubStage) {
            case 0: {
                this.storyIndex = 0;
                this.storyLines = new String[]{
                    "这", "是", "一", "处", "不", "为", "人", "知", 
                    "的", "山", "洞", ""
                };
                break;
            }
            case 1: {
                this.storyIndex = 0;
                this.storyLines = new String[]{
                    "里", "面", "时", "刻", "充", "斥", "着", ""
                };
                this.applyMask(47, 146);
                break;
            }
            case 2: {
                this.storyIndex = 0;
                this.storyLines = new String[]{
                    "无", "数", "生", "与", "死", "的", "较", "量", ""
                };
                this.applyMask(0, 24);
                break;
            }
            case 3: {
                this.storyIndex = 0;
                this.storyLines = new String[]{
                    "没", "有", "道", "理", "可", "讲", ""
                };
                this.applyMask(103, 0);
                break;
            }
            case 4: {
                this.storyIndex = 0;
                this.storyLines = new String[]{
                    "没", "有", "善", "良", "的", "优", "待", ""
                };
                this.applyMask(71, 204);
                break;
            }
            case 5: {
                this.storyIndex = 0;
                this.storyLines = new String[]{
                    "活", "下", "去", "是", "最", "大", "的", "奢",
                    "望", ""
                };
                this.applyMask(0, 200);
                break;
            }
            case 6: {
                this.storyIndex = 0;
                this.sceneCounter = 0;
                this.storyLines = new String[]{
                    "传", "说", "中", "", "", "", "", "", "穿", "过", 
                    "最", "阴", "森", "的", "密", "境", "有", "一", 
                    "座", "快", "乐", "之", "门", "", "那", "是", 
                    "勇", "敢", "者", "的", "奖", "励", "那", "是",
                    "善", "良", "者", "的", "天", "堂", ""
                };
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * On each axis, the scale is the map size divided by the overview image size, plus 1, when the
     * map is larger than the image. A map 800 pixels wide with a 100-pixel image gives 800 / 100 +
     * 1 = 9; a map no wider than the image gives 1.
     */
    private void setMapScale(final int mapWidth, final int mapHeight) {
        if (this.mapImage == null) {
            this.mapImage = GraphicsUtil.loadMapImage("mapsc");
        }
        this.scaleX = 1;
        this.scaleY = 1;
        if (mapWidth > this.mapImage.getWidth()) {
            this.scaleX = mapWidth / this.mapImage.getWidth() + 1;
        }
        if (mapHeight > this.mapImage.getHeight()) {
            this.scaleY = mapHeight / this.mapImage.getHeight() + 1;
        }
    }

    private void clearMapScale() {
        this.mapImage = null;
        this.scaleX = 0;
        this.scaleY = 0;
    }

    /**
     * Loads bank 8 + type from e<type+1>.data unless it is already loaded. Values of type outside 0–3 load
     * nothing.
     */
    private static void loadEnemyImages(final int type) {
        final byte[] banks = {8, 9, 10, 11};
        for (int i = 0; i < banks.length; ++i) {
            if (type == i && GameCanvas.imageBanks[banks[i]] == null) {
                GameCanvas.imageBanks[banks[i]] = GraphicsUtil.loadImageArray("/e_mode/e" + (i + 1) + ".data");
            }
        }
    }

    /**
     * Builds the next chapter, or the same one again, for scene 11 in two stages, at progress 55
     * and 75. Unlike scene 4 it keeps score and the loaded play banks. It skips the chapter intro
     * when loading began from the in-play menu (state 5) or the loss screen (state 7).
     */
    private void loadLevel() {
        if (this.progress == 55) {
            GameCanvas.viewX = 0;
            GameCanvas.viewY = 0;
            if (GameCanvas.layers == null) {
                GameCanvas.bonus = 0;
                this.timer = 50;
                this.frameTimer = 0;
                // countdown starts at the last alphaLevels index here rather than at 16.
                this.countdown = GraphicsUtil.alphaLevels.length - 1;
                GameCanvas.mapData = ResourceReader.loadByteArrays("/mapdata/" + this.chapter + ".ddd");
                GameCanvas.keyData = ResourceReader.loadByteArrays("/mapdata/k.data");
                GameCanvas.tileData = ResourceReader.loadByteArrays("/mapdata/kuai.data");
                if (GameCanvas.hero != null) {
                    GameCanvas.hero = null;
                }
                if (GameCanvas.hero == null) {
                    GameCanvas.hero = new Player2(this);
                    this.addSprite(GameCanvas.hero);
                }
                (GameCanvas.layers = new Vector[4])[0] = new Vector();
                GameCanvas.layers[1] = new Vector();
                GameCanvas.layers[2] = new Vector();
                this.tileWidth = 40;
                this.tileHeight = 40;
                GameCanvas.tileW = this.tileWidth;
                GameCanvas.tileH = this.tileHeight - 16;
                boolean needsBlastImages = false;
                for (int i = 0; i < GameCanvas.mapData.length; ++i) {
                    for (int j = 0; j < GameCanvas.mapData[0].length; ++j) {
                        if (GameCanvas.mapData[i][j] != 0) {
                            if (isWall(i, j)) {
                                GameCanvas.layers[1].addElement(new Piece(GameCanvas.mapData[i][j], this.tileWidth, this.tileHeight, j * GameCanvas.tileW, i * GameCanvas.tileH, i, j));
                            }
                            else {
                                if (GameCanvas.mapData[i][j] == 27) {
                                    needsBlastImages = true;
                                }
                                GameCanvas.layers[0].addElement(new Piece(GameCanvas.mapData[i][j], this.tileWidth, this.tileHeight, j * GameCanvas.tileW, i * GameCanvas.tileH, i, j));
                            }
                        }
                    }
                }
                if (needsBlastImages) {
                    GameCanvas.imageBanks[12] = new Image[10];
                    this.loader.loadImages(GameCanvas.imageBanks[12], "/show2.c", 0, GameCanvas.imageBanks[12].length);
                }
            }
            this.centerY = GraphicsUtil.screenHeight >> 1;
            this.minX = GraphicsUtil.screenWidth - GameCanvas.mapData[0].length * GameCanvas.tileW;
            this.minY = GraphicsUtil.screenHeight - GameCanvas.mapData.length * GameCanvas.tileH;
            this.progress = 65;
            return;
        }
        if (this.progress == 75) {
            final short[][][] creatureFrames1 = GraphicsUtil.loadTileData("/e_mode/xml1.data");
            final short[][][] creatureFrames2 = GraphicsUtil.loadTileData("/e_mode/xml2.data");
            final short[][][] creatureFrames3 = GraphicsUtil.loadTileData("/e_mode/xml3.data");
            final short[][][] creatureFrames4 = GraphicsUtil.loadTileData("/e_mode/xml4.data");
            final byte[][][] frameSizes = new byte[4][][];
            for (int k = 0; k < frameSizes.length; ++k) {
                frameSizes[k] = ResourceReader.loadByteArrays("/e_mode/enemy0" + (k + 1) + ".data");
            }
            GameCanvas.layers[3] = new Vector();
            final byte[] enemyData = ResourceReader.loadBytes("/e_point/e_map" + this.chapter + ".data");
            for (byte index = 0; index < enemyData.length / 3 - 1; ++index) {
                final byte offset = (byte)(index * 3 + 3);
                final int type;
                loadEnemyImages(type = enemyData[offset] - 1);
                if (type == 0) {
                    GameCanvas.layers[3].addElement(new Creature(enemyData[offset], enemyData[offset + 1], enemyData[offset + 2], frameSizes[type], creatureFrames1[0], creatureFrames1[1], index));
                }
                else if (type == 1) {
                    GameCanvas.layers[3].addElement(new Creature(enemyData[offset], enemyData[offset + 1], enemyData[offset + 2], frameSizes[type], creatureFrames2[0], creatureFrames2[1], index));
                }
                else if (type == 2) {
                    GameCanvas.layers[3].addElement(new Creature(enemyData[offset], enemyData[offset + 1], enemyData[offset + 2], frameSizes[type], creatureFrames3[0], creatureFrames3[1], index));
                }
                else if (type == 3) {
                    GameCanvas.layers[3].addElement(new Creature(enemyData[offset], enemyData[offset + 1], enemyData[offset + 2], frameSizes[type], creatureFrames4[0], creatureFrames4[1], index));
                }
            }
            this.setMapScale(GameCanvas.mapData[0].length * GameCanvas.tileW, GameCanvas.mapData.length * GameCanvas.tileH);
            GameCanvas.hero.setTilePosition(enemyData[1], enemyData[2]);
            GameCanvas.effects = new Vector();
            GameCanvas.viewX = GraphicsUtil.screenWidth / 2 - GameCanvas.hero.pixelX + 20;
            GameCanvas.viewY = this.centerY - GameCanvas.hero.pixelY;
            if (GameCanvas.viewX > 0) {
                GameCanvas.viewX = 0;
            }
            if (GameCanvas.viewY > 0) {
                GameCanvas.viewY = 0;
            }
            if (GameCanvas.viewX < this.minX) {
                GameCanvas.viewX = this.minX;
            }
            if (GameCanvas.viewY < this.minY) {
                GameCanvas.viewY = this.minY;
            }
            this.refreshSprites();
            this.updateScroll();
            final byte[][] intros;
            if (this.previousState != 5 && this.previousState != 7 && (intros = ResourceReader.loadByteArrays("/e_mode/intro.ddd"))[this.chapter - 1][0] > 0) {
                this.startIntro(intros[this.chapter - 1]);
            }
            this.progress = 95;
        }
    }

    /**
     * True for every cell of row 0 except tile 44, for the first and last columns, and for tiles
     * 28 to 33 and 43. Those cells become layer-1 pieces; every other non-zero cell goes to layer
     * 0.
     */
    private static boolean isWall(final int row, final int col) {
        return ((GameCanvas.mapData[row][col] != 44 && row == 0) || col == 0 || col == GameCanvas.mapData[0].length - 1 || (GameCanvas.mapData[row][col] >= 28 && GameCanvas.mapData[row][col] <= 33) || GameCanvas.mapData[row][col] == 43);
    }

    /**
     * Rebuilds the draw list from the level lists. Finished entries are removed for good: layer-0
     * pieces with lastAction 1, and creatures and layer-2 pieces with any lastAction other than 0.
     * Pieces go in through addSprite's depth order and the hero and creatures through
     * insertSprite's row order; anything off screen is left out for this frame.
     */
    private void refreshSprites() {
        GameCanvas.sprites.removeAllElements();
        if (GameCanvas.layers != null) {
            int count = GameCanvas.layers[0].size();
            for (int i = 0; i < count; ++i) {
                final Piece piece;
                if ((piece = (Piece)GameCanvas.layers[0].elementAt(i)).lastAction == 1) {
                    GameCanvas.layers[0].removeElementAt(i);
                    --i;
                    --count;
                }
                else {
                    this.addSprite(piece);
                }
            }
        }
        insertSprite(GameCanvas.hero);
        if (GameCanvas.layers[3].size() > 0) {
            for (int j = 0; j < GameCanvas.layers[3].size(); ++j) {
                final Creature creature;
                if ((creature = (Creature)GameCanvas.layers[3].elementAt(j)).lastAction == 0) {
                    // A behaviour-4 creature in stateLeap is appended at the end of the list
                    // rather than sorted, so it is drawn after everything placed before it.
                    if (creature.behaviour == 4 && creature.state == GraphicsUtil.stateLeap) {
                        GameCanvas.sprites.addElement(creature);
                    }
                    else {
                        insertSprite(creature);
                    }
                }
                else {
                    GameCanvas.layers[3].removeElementAt(j);
                    --j;
                }
            }
        }
        if (GameCanvas.layers[2].size() > 0) {
            for (int k = 0; k < GameCanvas.layers[2].size(); ++k) {
                final Piece piece;
                if ((piece = (Piece)GameCanvas.layers[2].elementAt(k)).lastAction == 0) {
                    // A layer-2 piece in stateGrab stays in its list but is not put in the draw
                    // list.
                    if (piece.state != GraphicsUtil.stateGrab) {
                        this.addSprite(piece);
                    }
                }
                else {
                    GameCanvas.layers[2].removeElementAt(k);
                    --k;
                }
            }
        }
    }

    /**
     * Per-frame play update. It puts the hero 20 pixels left of the screen centre, clamped to the
     * map, then refreshes wall cells and flags and updates every listed sprite. It then checks for
     * a result, counts down the time bonus and ages effects.
     */
    private void updateScroll() {
        GameCanvas.viewX = GraphicsUtil.screenWidth / 2 - GameCanvas.hero.pixelX - 20;
        GameCanvas.viewY = this.centerY - GameCanvas.hero.pixelY;
        if (GameCanvas.viewX > 0) {
            GameCanvas.viewX = 0;
        }
        if (GameCanvas.viewY > 5) {
            GameCanvas.viewY = 5;
        }
        if (GameCanvas.viewX < this.minX) {
            GameCanvas.viewX = this.minX;
        }
        if (GameCanvas.viewY < this.minY) {
            GameCanvas.viewY = this.minY;
        }
        for (int i = 0; i < GameCanvas.layers[1].size(); ++i) {
            final Sprite sprite = (Sprite)GameCanvas.layers[1].elementAt(i);
            if (GameCanvas.mapData[sprite.tileY][sprite.tileX] == 0) {
                GameCanvas.mapData[sprite.tileY][sprite.tileX] = (byte)sprite.tileCode;
            }
            if (sprite.canPush == 3 && sprite.actionType == 2) {
                sprite.flags = this.cycleFrames[this.cycleIndex];
            }
            else if (sprite.canPush == 3 && sprite.actionType == 3) {
                sprite.update();
            }
        }
        ++this.cycleIndex;
        if (this.cycleIndex > this.cycleFrames.length - 1) {
            this.cycleIndex = 0;
        }
        for (int j = 0; j < GameCanvas.sprites.size(); ++j) {
            ((Sprite)GameCanvas.sprites.elementAt(j)).update();
        }
        // A hero in stateWin goes to result 6 once stateTicks passes 20. A hero in
        // stateIntangible goes to result 7 once it passes 10. Otherwise the time bonus loses 1
        // every 17 frames, so 500 lasts 8500 frames, about 8.5 minutes.
        if (GameCanvas.hero.state == GraphicsUtil.stateWin) {
            if (GameCanvas.hero.stateTicks > 20) {
                this.showResult((byte)6);
            }
        }
        else if (GameCanvas.hero.state == GraphicsUtil.stateIntangible) {
            if (GameCanvas.hero.stateTicks > 10) {
                this.showResult((byte)7);
            }
        }
        else if (GameCanvas.bonusTime > 0) {
            ++this.frameTimer;
            if (this.frameTimer > 16) {
                this.frameTimer = 0;
                --GameCanvas.bonusTime;
            }
        }
        int size;
        if ((size = GameCanvas.effects.size()) > 0) {
            for (int k = 0; k < size; ++k) {
                final Blast blast = (Blast)GameCanvas.effects.elementAt(k);
                blast.tick();
                if (blast.frame > 6) {
                    GameCanvas.effects.removeElementAt(k);
                    --size;
                    --k;
                }
            }
        }
    }

    /**
     * Inserts the sprite before the first entry in a lower row (greater tileY). While facing is
     * dirUp, its prevTileY is compared instead. A sprite off screen is not added; one with
     * no lower-row entry in the list is appended.
     */
    private static void insertSprite(final Sprite sprite) {
        if (!sprite.isVisibleAt(GameCanvas.viewX, GameCanvas.viewY)) {
            return;
        }
        for (int i = 0; i < GameCanvas.sprites.size(); ++i) {
            final Sprite other = (Sprite)GameCanvas.sprites.elementAt(i);
            if (sprite.facing == GraphicsUtil.dirUp) {
                if (sprite.prevTileY < other.tileY) {
                    GameCanvas.sprites.insertElementAt(sprite, i);
                    return;
                }
            }
            else if (sprite.tileY < other.tileY) {
                GameCanvas.sprites.insertElementAt(sprite, i);
                return;
            }
        }
        GameCanvas.sprites.addElement(sprite);
    }

    /**
     * Inserts by depth, with the key pixelY + animTick - pathIndex. If the new key is larger than
     * the last entry's, the sprite is appended. Otherwise it goes before the first entry whose
     * pixelY + animTick is at least its own. With entries at 100 and 140 and a new sprite at 120
     * (no animTick or pathIndex), it lands between them.
     */
    private void addSprite(final Sprite sprite) {
        if (!sprite.isVisibleAt(GameCanvas.viewX, GameCanvas.viewY)) {
            return;
        }
        this.spriteCount = GameCanvas.sprites.size();
        if (this.spriteCount == 0) {
            GameCanvas.sprites.addElement(sprite);
            return;
        }
        final Sprite last;
        if ((last = (Sprite)GameCanvas.sprites.elementAt(this.spriteCount - 1)).pixelY + last.animTick - last.pathIndex < sprite.pixelY + sprite.animTick - sprite.pathIndex) {
            GameCanvas.sprites.addElement(sprite);
            return;
        }
        for (int i = 0; i < this.spriteCount; ++i) {
            final Sprite other;
            if ((other = (Sprite)GameCanvas.sprites.elementAt(i)).pixelY + other.animTick >= sprite.pixelY + sprite.animTick) {
                GameCanvas.sprites.insertElementAt(sprite, i);
                return;
            }
        }
    }

    /**
     * hero must not be null when this is called.
     */
    public static byte getHeroPhase() {
        return GameCanvas.hero.phase;
    }

    /**
     * Advances animStep on two of every three frames and wraps it after 6. For frameCounter 0, 1,
     * 2 and 3 the step goes +1, +1, none, +1.
     */
    private void animate() {
        if (GameCanvas.frameCounter % 3 < 2) {
            this.animStep = (byte)((this.animStep + 1) % 7);
        }
    }

    /**
     * Prepares the chapter intro for state 13. It starts at entry 1 with the slide offsets at
     * index 0 and shows that entry's creature and text. introPending is set so play moves to the
     * intro once the countdown ends.
     */
    private void startIntro(final byte[] introSeq) {
        this.leaving = 0;
        this.introSeq = introSeq;
        this.introIndex = 1;
        this.stepIndex = 0;
        this.introSprites = new Vector();
        this.scrollSteps = new int[]{-300, -240, -210, -160, -75, -30, 10, 0};
        this.setIntroSprite(this.introSeq[this.introIndex]);
        this.loadIntroText(this.introSeq[this.introIndex]);
        this.introPending = 1;
    }

    /**
     * Reads entry id of intro.txt into introText.
     */
    private void loadIntroText(final int id) {
        this.introText = GraphicsUtil.loadStrings("/txt/intro.txt", id);
    }

    /**
     * Shows a copy of the first mode-2 creature whose behaviour is id + 1, placed at (93, 70). Id 3
     * uses frame 13 and the others frame 5. Because the shown sprite is a new Creature, the
     * level's creature keeps its own position.
     */
    private void setIntroSprite(final int id) {
        GameCanvas.frameCounter = 0;
        switch (id) {
            case 0: {
                if (this.introSprites != null) {
                    this.introSprites.removeAllElements();
                }
                for (int i = 0; i < GameCanvas.layers[3].size(); ++i) {
                    final Creature creature;
                    if ((creature = (Creature)GameCanvas.layers[3].elementAt(i)).mode == 2 && creature.behaviour == 1) {
                        this.introSprites.addElement(new Creature(creature.behaviour, creature.tileY, creature.tileX, creature.frameSizes, creature.frameData, creature.animations, creature.ownerId));
                        break;
                    }
                }
                for (int j = 0; j < this.introSprites.size(); ++j) {
                    final Creature shown;
                    if ((shown = (Creature)this.introSprites.elementAt(j)).mode == 2 && shown.behaviour == 1) {
                        shown.pixelX = 93;
                        shown.pixelY = 70;
                        shown.setStateAndFrame(GraphicsUtil.stateIdle, (byte) 5);
                        return;
                    }
                }
                return;
            }
            case 1: {
                if (this.introSprites != null) {
                    this.introSprites.removeAllElements();
                }
                for (int k = 0; k < GameCanvas.layers[3].size(); ++k) {
                    final Creature creature;
                    if ((creature = (Creature)GameCanvas.layers[3].elementAt(k)).mode == 2 && creature.behaviour == 2) {
                        this.introSprites.addElement(new Creature(creature.behaviour, creature.tileY, creature.tileX, creature.frameSizes, creature.frameData, creature.animations, creature.ownerId));
                        break;
                    }
                }
                for (int l = 0; l < this.introSprites.size(); ++l) {
                    final Creature shown;
                    if ((shown = (Creature)this.introSprites.elementAt(l)).mode == 2 && shown.behaviour == 2) {
                        shown.pixelX = 93;
                        shown.pixelY = 70;
                        shown.setStateAndFrame(GraphicsUtil.stateIdle, (byte) 5);
                        return;
                    }
                }
                return;
            }
            case 2: {
                if (this.introSprites != null) {
                    this.introSprites.removeAllElements();
                }
                for (int i = 0; i < GameCanvas.layers[3].size(); ++i) {
                    final Creature creature;
                    if ((creature = (Creature)GameCanvas.layers[3].elementAt(i)).mode == 2 && creature.behaviour == 3) {
                        this.introSprites.addElement(new Creature(creature.behaviour, creature.tileY, creature.tileX, creature.frameSizes, creature.frameData, creature.animations, creature.ownerId));
                        break;
                    }
                }
                for (int j = 0; j < this.introSprites.size(); ++j) {
                    final Creature shown;
                    if ((shown = (Creature)this.introSprites.elementAt(j)).mode == 2 && shown.behaviour == 3) {
                        shown.pixelX = 93;
                        shown.pixelY = 70;
                        shown.setStateAndFrame(GraphicsUtil.stateIdle, (byte) 5);
                        return;
                    }
                }
                return;
            }
            case 3: {
                if (this.introSprites != null) {
                    this.introSprites.removeAllElements();
                }
                for (int i = 0; i < GameCanvas.layers[3].size(); ++i) {
                    final Creature creature;
                    if ((creature = (Creature)GameCanvas.layers[3].elementAt(i)).mode == 2 && creature.behaviour == 4) {
                        this.introSprites.addElement(new Creature(creature.behaviour, creature.tileY, creature.tileX, creature.frameSizes, creature.frameData, creature.animations, creature.ownerId));
                        break;
                    }
                }
                for (int j = 0; j < this.introSprites.size(); ++j) {
                    final Creature shown;
                    if ((shown = (Creature)this.introSprites.elementAt(j)).mode == 2 && shown.behaviour == 4) {
                        shown.pixelX = 93;
                        shown.pixelY = 70;
                        shown.setStateAndFrame(GraphicsUtil.stateIdle, (byte) 13);
                        return;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Drops the in-play menu images and the help lines.
     */
    private void clearMenuImages() {
        if (this.menuIcons != null) {
            this.menuIcons = null;
        }
        if (this.menuIconIds != null) {
            this.menuIconIds = null;
        }
        if (this.pageLines != null) {
            this.pageLines = null;
        }
    }

    /**
     * Returns 1 when a step of 5 down would fall below chapter 1: blockedUp(5) is 1 and blockedUp(6)
     * is 0.
     */
    public static byte blockedUp(final byte chapter) {
        return (byte)((chapter > 5) ? 0 : 1);
    }

    /**
     * Returns 1 when moving 5 chapters on would pass maxChapter, or when chapter is above 45. With
     * maxChapter 50, chapter 45 gives 0 and chapter 46 gives 1.
     */
    public final byte blockedDown(final byte chapter) {
        return (byte)((chapter > 45 || chapter + 5 > this.maxChapter) ? 1 : 0);
    }

    /**
     * Returns 1 only at chapter 1 or below.
     */
    public static byte blockedLeft(final byte chapter) {
        return (byte)((chapter > 1) ? 0 : 1);
    }

    /**
     * Returns 1 at chapter 50 and above, or when chapter + 1 passes maxChapter. This matches the
     * right-key limit in chapter select.
     */
    public final byte blockedRight(final byte chapter) {
        return (byte)((chapter >= 50 || chapter + 1 > this.maxChapter) ? 1 : 0);
    }

    /**
     * Reads record 1: a byte for maxChapter (0 becomes 1, above 50 becomes 50), five ints for
     * scores and five UTF strings for names. A read that stops early keeps whatever was read
     * before it. Errors are ignored and the store is closed.
     */
    private void loadScores() {
        try {
            this.recordStore = RecordStore.openRecordStore("LSR", true);
            this.recordStore.getRecordSize(1);
            final byte[] record = this.recordStore.getRecord(1);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            this.maxChapter = dataInputStream.readByte();
            if (this.maxChapter == 0) {
                this.maxChapter = 1;
            }
            else if (this.maxChapter > 50) {
                this.maxChapter = 50;
            }
            for (int i = 0; i < this.scores.length; ++i) {
                this.scores[i] = dataInputStream.readInt();
            }
            for (int j = 0; j < this.playerNames.length; ++j) {
                this.playerNames[j] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception ex) {}
        finally {
            try {
                this.recordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
    }

    /**
     * Raises maxChapter to the current chapter, at most 50, before writing, so finishing a chapter
     * unlocks the next one in chapter select. Record 1 is overwritten with the same layout
     * loadScores reads.
     */
    private void saveScores() {
        try {
            this.recordStore = RecordStore.openRecordStore("LSR", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (this.maxChapter < this.chapter) {
                this.maxChapter = (byte)Math.min(this.chapter, 50);
            }
            dataOutputStream.writeByte(this.maxChapter);
            for (int i = 0; i < this.scores.length; ++i) {
                dataOutputStream.writeInt(this.scores[i]);
            }
            for (int j = 0; j < this.playerNames.length; ++j) {
                dataOutputStream.writeUTF(this.playerNames[j]);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Record 1 exists from the constructor's first run. A failed write is printed and
            // skipped.
            this.recordStore.setRecord(1, byteArray, 0, byteArray.length);
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {
            System.out.println("rms_Write_RMS have error." + ex.toString());
        }
        finally {
            try {
                this.recordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
    }

    /**
     * Puts score into the table at the first place whose score it equals or beats, moves the rest
     * down and drops the fifth. Scores 500, 300, 100, 0, 0 plus 250 give 500, 300, 250, 100, 0.
     * The table changes only in memory here.
     */
    public final void insertScore(String name, int score) {
        final int[] newScores = new int[5];
        final String[] newNames = new String[5];
        for (byte i = 0; i < 5; ++i) {
            newScores[i] = this.scores[i];
            newNames[i] = this.playerNames[i];
        }
        boolean canInsert = true;
        for (byte i = 0; i < 5; ++i) {
            // canInsert allows one insertion only, and score and name are cleared after it.
            if (score >= newScores[i] && canInsert) {
                for (byte j = 4; j > i; --j) {
                    newScores[j] = newScores[j - 1];
                    newNames[j] = newNames[j - 1];
                }
                newScores[i] = score;
                newNames[i] = name;
                score = 0;
                name = "";
                canInsert = false;
            }
        }
        for (byte i = 0; i < 5; ++i) {
            this.scores[i] = newScores[i];
            this.playerNames[i] = newNames[i];
        }
    }

    /**
     * Hands the display over to the midlet's form for entering a name.
     */
    private void showNameEntry() {
        this.midlet.initUi();
        this.midlet.display.setCurrent(this.midlet.form);
    }

    /**
     * Saves, clears the score and loads the main menu. After the final win (chapter past 50) it
     * releases scene 15, otherwise play. subState is set after enterScene, which only starts
     * loading, so the menu opens on the page for code 1.
     */
    public final void returnToMenu() {
        this.saveScores();
        GameCanvas.score = 0;
        GameCanvas.bonus = 0;
        if (this.chapter > 50) {
            this.enterScene((byte)3, (byte)3, (byte)15);
        }
        else {
            this.enterScene((byte)3, (byte)3, (byte)4);
            this.clearWinImages();
        }
        this.subState = 1;
    }

    /**
     * Builds the guided level in three stages, at progress 35, 55 and 75, from the fixed map
     * -1.ddd and the creature file e_map0. It ends at progress 85 with phase 0.
     */
    private void loadGuidedLevel() {
        if (this.progress == 35) {
            // Entries 0 to 5 are the keyToDirection codes that guided phases 1 to 6 wait for.
            // Entries 6 and 8 stay 0.
            this.directionKeys = new int[9];
            this.directionKeys[0] = 2;
            this.directionKeys[1] = 8;
            this.directionKeys[2] = 4;
            this.directionKeys[3] = 6;
            this.directionKeys[4] = 5;
            this.directionKeys[5] = 5;
            this.directionKeys[7] = 5;
            GameCanvas.viewX = 0;
            GameCanvas.viewY = 0;
            GameCanvas.score = 0;
            GameCanvas.bonus = 0;
            // Banks already loaded by an earlier play scene are reused.
            if (GameCanvas.imageBanks[0] == null) {
                GameCanvas.imageBanks[0] = GraphicsUtil.loadImageArray("/e_mode/e0.data");
                GameCanvas.imageBanks[1] = new Image[59];
                this.loader.loadImages(GameCanvas.imageBanks[1], "/map.c", 0, GameCanvas.imageBanks[1].length);
                GameCanvas.imageBanks[2] = new Image[24];
                this.loader.loadImages(GameCanvas.imageBanks[2], "/show.c", 0, GameCanvas.imageBanks[2].length);
                GameCanvas.imageBanks[4] = new Image[10];
                this.loader.loadImages(GameCanvas.imageBanks[4], "/sz2.c", 0, GameCanvas.imageBanks[4].length);
                GameCanvas.imageBanks[14] = new Image[10];
                this.loader.loadImages(GameCanvas.imageBanks[14], "/sz2.c", 10, GameCanvas.imageBanks[14].length);
            }
            if (GameCanvas.hero == null) {
                GameCanvas.hero = new Player2(this);
                this.addSprite(GameCanvas.hero);
            }
            this.progress = 45;
            return;
        }
        if (this.progress == 55) {
            // chapter follows the chapter-select slider.
            this.chapter = this.sliderValue;
            if (GameCanvas.layers == null) {
                GameCanvas.mapData = ResourceReader.loadByteArrays("/mapdata/-1.ddd");
                GameCanvas.keyData = ResourceReader.loadByteArrays("/mapdata/k.data");
                GameCanvas.tileData = ResourceReader.loadByteArrays("/mapdata/kuai.data");
                (GameCanvas.layers = new Vector[4])[0] = new Vector();
                GameCanvas.layers[1] = new Vector();
                GameCanvas.layers[2] = new Vector();
                this.tileWidth = 40;
                this.tileHeight = 40;
                GameCanvas.tileW = this.tileWidth;
                GameCanvas.tileH = this.tileHeight - 16;
                boolean needsBlastImages = false;
                for (int i = 0; i < GameCanvas.mapData.length; ++i) {
                    for (int j = 0; j < GameCanvas.mapData[0].length; ++j) {
                        if (GameCanvas.mapData[i][j] != 0) {
                            if (isWall(i, j)) {
                                GameCanvas.layers[1].addElement(new Piece(GameCanvas.mapData[i][j], this.tileWidth, this.tileHeight, j * GameCanvas.tileW, i * GameCanvas.tileH, i, j));
                            }
                            else {
                                if (GameCanvas.mapData[i][j] == 27) {
                                    needsBlastImages = true;
                                }
                                GameCanvas.layers[0].addElement(new Piece(GameCanvas.mapData[i][j], this.tileWidth, this.tileHeight, j * GameCanvas.tileW, i * GameCanvas.tileH, i, j));
                            }
                        }
                    }
                }
                if (needsBlastImages) {
                    GameCanvas.imageBanks[12] = new Image[10];
                    this.loader.loadImages(GameCanvas.imageBanks[12], "/show2.c", 0, GameCanvas.imageBanks[12].length);
                }
            }
            this.centerY = GraphicsUtil.screenHeight >> 1;
            this.minX = GraphicsUtil.screenWidth - GameCanvas.mapData[0].length * GameCanvas.tileW;
            this.minY = GraphicsUtil.screenHeight - GameCanvas.mapData.length * GameCanvas.tileH;
            this.progress = 65;
            return;
        }
        if (this.progress == 75) {
            final short[][][] creatureFrames1 = GraphicsUtil.loadTileData("/e_mode/xml1.data");
            final short[][][] creatureFrames2 = GraphicsUtil.loadTileData("/e_mode/xml2.data");
            final short[][][] creatureFrames3 = GraphicsUtil.loadTileData("/e_mode/xml3.data");
            final short[][][] creatureFrames4 = GraphicsUtil.loadTileData("/e_mode/xml4.data");
            final byte[][][] frameSizes = new byte[4][][];
            for (int k = 0; k < frameSizes.length; ++k) {
                frameSizes[k] = ResourceReader.loadByteArrays("/e_mode/enemy0" + (k + 1) + ".data");
            }
            GameCanvas.layers[3] = new Vector();
            final byte[] enemyData = ResourceReader.loadBytes("/e_point/e_map0.data");
            for (byte index = 0; index < enemyData.length / 3 - 1; ++index) {
                final byte offset = (byte)(index * 3 + 3);
                final int type;
                loadEnemyImages(type = enemyData[offset] - 1);
                if (type == 0) {
                    GameCanvas.layers[3].addElement(new Creature(enemyData[offset], enemyData[offset + 1], enemyData[offset + 2], frameSizes[type], creatureFrames1[0], creatureFrames1[1], index));
                }
                else if (type == 1) {
                    GameCanvas.layers[3].addElement(new Creature(enemyData[offset], enemyData[offset + 1], enemyData[offset + 2], frameSizes[type], creatureFrames2[0], creatureFrames2[1], index));
                }
                else if (type == 2) {
                    GameCanvas.layers[3].addElement(new Creature(enemyData[offset], enemyData[offset + 1], enemyData[offset + 2], frameSizes[type], creatureFrames3[0], creatureFrames3[1], index));
                }
                else if (type == 3) {
                    GameCanvas.layers[3].addElement(new Creature(enemyData[offset], enemyData[offset + 1], enemyData[offset + 2], frameSizes[type], creatureFrames4[0], creatureFrames4[1], index));
                }
            }
            this.setMapScale(GameCanvas.mapData[0].length * GameCanvas.tileW, GameCanvas.mapData.length * GameCanvas.tileH);
            GameCanvas.hero.setTilePosition(enemyData[1], enemyData[2]);
            GameCanvas.hero.pathStep = 0;
            GameCanvas.hero.facing = GraphicsUtil.dirDown;
            // The guided level starts with the hero facing dirDown in stateMove.
            GameCanvas.hero.setStateAndFrame(GraphicsUtil.stateMove, (byte)5);
            GameCanvas.effects = new Vector();
            GameCanvas.viewX = GraphicsUtil.screenWidth / 2 - GameCanvas.hero.pixelX + 20;
            GameCanvas.viewY = this.centerY - GameCanvas.hero.pixelY;
            if (GameCanvas.viewX > 0) {
                GameCanvas.viewX = 0;
            }
            if (GameCanvas.viewY > 0) {
                GameCanvas.viewY = 0;
            }
            if (GameCanvas.viewX < this.minX) {
                GameCanvas.viewX = this.minX;
            }
            if (GameCanvas.viewY < this.minY) {
                GameCanvas.viewY = this.minY;
            }
            this.pendingDir = -1;
            this.phase = 0;
            // 85 leaves four more loading frames: 90, 95, 100 and 105.
            this.progress = 85;
        }
    }

    /**
     * Maps both key forms to numeric-pad digits: -1 or KEY_NUM2 gives 2, -2 or KEY_NUM8 gives 8,
     * -3 or KEY_NUM4 gives 4, -4 or KEY_NUM6 gives 6, and -5 or KEY_NUM5 gives 5. Any other key
     * gives 0.
     */
    private static byte keyToDirection(final int keyCode) {
        switch (keyCode) {
            case -5:
            case KEY_NUM5: {
                return 5;
            }
            case -4:
            case KEY_NUM6: {
                return 6;
            }
            case -3:
            case KEY_NUM4: {
                return 4;
            }
            case -2:
            case KEY_NUM8: {
                return 8;
            }
            case -1:
            case KEY_NUM2: {
                return 2;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Creates and prefetches a MIDI player for /sound/<name>.mid with the given loop count, where
     * -1 loops without end. player is replaced only when Manager.createPlayer succeeds; any
     * exception is printed.
     */
    private void createPlayer(final String name, final int loopCount) {
        final InputStream stream = this.getClass().getResourceAsStream("/sound/" + name + ".mid");
        try {
            (this.player = Manager.createPlayer(stream, "audio/midi")).prefetch();
            this.player.setLoopCount(loopCount);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clamps the volume to 0–100, stores it and applies it through the player's VolumeControl.
     * player must not be null.
     */
    private void setVolume(final int volume) {
        this.volume = volume;
        if (this.volume > 100) {
            this.volume = 100;
        }
        else if (this.volume <= 0) {
            this.volume = 0;
        }
        ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(this.volume);
    }

    /**
     * Stops a started player, closes it and sets player to null. With no player it does nothing.
     */
    private void closePlayer() {
        if (this.player != null) {
            if (this.player.getState() == Player.STARTED) {
                this.stopPlayer();
            }
            this.player.close();
            this.player = null;
        }
    }

    private void stopPlayer() {
        if (this.player != null) {
            try {
                this.player.stop();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void startPlayer() {
        if (this.player != null) {
            try {
                this.player.start();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns 1 while a player exists, otherwise 0.
     */
    private byte hasPlayer() {
        return (byte)((this.player != null) ? 1 : 0);
    }

    /**
     * Opens a result screen without going through the loading state. On a win (6) it loads the win
     * images, adds bonus and bonusTime to score, moves to the next chapter and saves. A loss (7)
     * only loads its four images.
     */
    private void showResult(final byte state) {
        this.stepIndex = 0;
        this.scrollSteps = new int[]{-300, -240, -210, -160, -75, -30, 10, 0};
        if (state == 6) {
            this.scoreSteps = new int[]{110, 130, 150, 170, 190, 210, 230, 250};
            GameCanvas.imageBanks[13] = new Image[11];
            GameCanvas.imageBanks[13][0] = this.loader.loadImage("/win.c", 0, 1);
            GameCanvas.imageBanks[13][1] = this.loader.loadImage("/win.c", 2, 1);
            GameCanvas.imageBanks[13][2] = this.loader.loadImage("/win.c", 3, 1);
            GameCanvas.imageBanks[13][10] = this.loader.loadImage("/win.c", 6, 1);
            for (int i = 0; i < 7; ++i) {
                GameCanvas.imageBanks[13][i + 3] = this.loader.loadImage("/gowin.c", i + 2, 1);
            }
            // Example: score 1200 with bonus 300 and bonusTime 420 becomes 1920.
            GameCanvas.score += GameCanvas.bonus;
            GameCanvas.score += GameCanvas.bonusTime;
            ++this.chapter;
            this.saveScores();
        }
        else if (state == 7) {
            GameCanvas.imageBanks[13] = new Image[4];
            GameCanvas.imageBanks[13][0] = this.loader.loadImage("/win.c", 1, 1);
            GameCanvas.imageBanks[13][1] = this.loader.loadImage("/win.c", 6, 1);
            GameCanvas.imageBanks[13][2] = this.loader.loadImage("/win.c", 4, 1);
            GameCanvas.imageBanks[13][3] = this.loader.loadImage("/win.c", 5, 1);
        }
        this.setState(state);
    }

    /**
     * Each restart costs one time-bonus tier. Starting from 5 tiers, bonusTime becomes 400, then
     * 300, 200, 100 and 0, and stays at 0 after that.
     */
    private void decayTime() {
        this.frameTimer = 0;
        if (this.timeCount > 0) {
            --this.timeCount;
            GameCanvas.bonusTime = this.timeCount * 100;
        }
        else {
            GameCanvas.bonusTime = (this.timeCount = 0);
        }
    }

    /**
     * Drops the result images and the slide offsets.
     */
    private void clearWinImages() {
        if (GameCanvas.imageBanks[13] != null) {
            GameCanvas.imageBanks[13] = null;
        }
        this.scrollSteps = null;
    }

    private void handleResultKey(final int keyCode) {
        // Keys act only once the result screen has finished sliding in.
        if (this.stepIndex == this.scrollSteps.length - 1) {
            switch (keyCode) {
                case -7: {
                    // After a win, chapter has already been raised. Past 50 the game goes to the
                    // final win screen; otherwise the next chapter loads with a full time bonus.
                    if (this.state == 6) {
                        if (this.chapter > 50) {
                            this.enterScene((byte)15, (byte)15, (byte)4);
                            this.clearWinImages();
                            return;
                        }
                        GameCanvas.bonusTime = 500;
                        this.timeCount = 5;
                        this.enterScene((byte)4, (byte)11, (byte)11);
                        return;
                    }
                    // After a loss, the same chapter reloads with no bonus and one fewer
                    // time-bonus tier.
                    if (this.state == 7) {
                        GameCanvas.bonus = 0;
                        this.decayTime();
                        this.enterScene((byte)4, (byte)11, (byte)11);
                        this.clearWinImages();
                    }
                    break;
                }
                case -6: {
                    // Name entry is offered when score beats any table entry. With a table of 500,
                    // 300, 250, 100, 0, a score of 50 beats the last entry, but a score of 0 beats
                    // none and goes to chapter select.
                    boolean beatsTable = false;
                    for (int i = 0; i < this.scores.length; ++i) {
                        if (GameCanvas.score > this.scores[i]) {
                            beatsTable = true;
                            break;
                        }
                    }
                    if (beatsTable) {
                        this.showNameEntry();
                        return;
                    }
                    GameCanvas.score = 0;
                    GameCanvas.bonus = 0;
                    this.enterScene((byte)9, (byte)9, (byte)4);
                    this.clearWinImages();
                    return;
                }
                default: {
                    break;
                }
            }
        }
    }
}
