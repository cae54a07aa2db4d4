/*
 * Runs a football game on a 132x176 MIDP canvas. run() asks for one repaint every 80 ms and waits
 * for paint, which dispatches on screenState to the start-up loader, the menus, the match loader
 * or the match. Key events set bits in keysDown, and updateKeys turns them into per-frame presses
 * at the start of each paint. A match frame updates the clock, the Match, Camera and Actor state
 * and the camera, draws the pitch from a wrapping tile cache, depth-sorts the actors while
 * recording them for replay, and then draws the HUD. drawMenu runs the front end, including a
 * 16-team cup that is saved to a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * {@code MatchCanvas} is the main game canvas.
 *
 * <p>It's responsible for running the main game thread, drawing the
 * menus, the pitch view, the HUD and handling input.
 * {@link #run()} drives the frame loop, {@code paint()} draws the current
 * screen and {@code keyPressed()} collects input.
 */
public final class MatchCanvas extends Canvas implements Runnable {
    static {
        new MatchCanvas();
    }

    /**
     * Screen x position after converting a 3D point to the small isometric
     * projection used by the match pitch.
     */
    public static int isoX;

    /**
     * Screen y position after converting a 3D point to the small isometric
     * projection used by the match pitch.
     */
    public static int isoY;

    /**
     * True while the game loop should keep running.
     */
    private static boolean running = true;

    /**
     * Increases once per frame and is used for simple animation timing.
     */
    public static long frameCounter = 0;

    /**
     * Current screen state, for example logo, menu, loading or match.
     */
    public static int screenState = 1;

    /**
     * Number of frames spent in current {@link #screenState}.
     */
    public static int stateTicks = 0;

    /**
     * Requests the logo screen to be redrawn on the next paint cycle.
     */
    public static boolean clearScreen = true;

    /**
     * Image of the splash logo.
     */
    private static Image logoImage;

    /** Top splash image. */
    private static Image splashBg;

    /** Bottom splash image. */
    private static Image splashFg;

    /**
     * True after the current paint call has finished drawing.
     */
    private volatile boolean frameDone;

    /**
     * Graphics object currently used for this paint call.
     */
    private static Graphics gfx;

    /**
     * True while actors are also animated as they are drawn.
     */
    public static boolean drawingPitch;

    /**
     * True while the loading screen also runs the match view in the
     * background.
     */
    public static boolean pitchActive = true;
    /**
     * Text table filled by readStrings. Menus, HUD notices and the record-store names all read it
     * by fixed index, so its order must match the packed data.
     */
    public static String[] strings;
    /**
     * Resource read by loadMenuData. It holds the string table, the tile map, the actor data and
     * the sprite records, in that order.
     */
    private static String dataPath = "/o.bin";

    /** Team flag icon sheet. */
    private static Image flagImage;

    /** Small menu font. */
    private static Image fontMini;

    /** Alternate small menu font. */
    private static Image fontAlt;

    /** Gameplay interface sprite sheet. */
    private static Image interfaceImage;

    /** Menu background image. */
    private static Image headerImage;

    /** Small prerendered title image. */
    private static Image titleImage;

    /** Small prerendered score image. */
    private static Image scoreImage;

    /** Main menu bar image. */
    private static Image menuBar;

    /** Referee image shown with match notices. */
    private static Image refereeImage;

    /** Penalty-area arc image. */
    private static Image halfCircle;

    /** Press photo image. */
    private static Image menuPhoto;
    /**
     * Shown over the pitch during the first 50 ticks of Match.state 1, together with the score
     * strip.
     */
    private static Image goalImage;

    /** Medium font images, one per palette. */
    private static Image[] fontMedium = new Image[2];

    /** Graphics for prerendering {@link #scoreImage}. */
    static Graphics scoreGfx;

    /** Graphics for prerendering {@link #titleImage}. */
    static Graphics titleGfx;

    /** Animation tick for menu information. */
    private static int animTick;

    /** Match duration in whole minutes, used by menu settings. */
    public static int matchMinutes = 3;

    /** Last selected main menu entry. */
    public static int savedChoice = 0;

    /** True after choosing a quick match from the main menu. */
    private static boolean quickMatch = false;

    /** Scroll offset for text/credits/statistics screens. */
    private static int scrollOffset = 0;

    /** 1 when the confirm screen quits the game, 0 when it ends the match. */
    private static int exitChoice;

    /** True when the menu was opened from the pause screen. */
    public static boolean fromPause = false;

    /**
     * Style value of the home team read from the database.
     */
    protected static int homeStyle = 0;

    /**
     * Style value of the away team read from the database.
     */
    protected static int awayStyle = 0;

    /** Names shown under each selected team. */
    public static String[] teamNames = new String[2];

    /** Menu shown after leaving the splash screen. */
    public static int homeMenu = 201;

    /**
     * Current menu page.
     */
    private static int menuState = homeMenu;

    /**
     * Game flow: 0 for single matches, 1 for the cup.
     */
    static int gameFlow = 0;

    /**
     * Currently selected row/item in menus.
     */
    static int menuIndex = 0;

    /**
     * 1 when music is switched off.
     */
    static int musicOff = 0;

    /**
     * Selected match duration index before applying it to the match.
     */
    static int durationIdx = 1;

    /** Number of teams already picked on the team screen. */
    static int pickStep = 0;

    /** First team slot of the chosen group: 0 or 16. */
    static int slotBase = 0;

    /** Selected slot for first team. */
    static int slotA = 0;

    /** Selected slot for second team. */
    static int slotB = 1;

    /** Kit variant of the first team. */
    static int homeKit = 0;

    /** Kit variant of the second team. */
    static int awayKit = 0;

    /** Linear selected kit combination. */
    static int kitPair = 0;

    /** Selected team group: 0 or 1. */
    public static int teamGroup = 0;

    /** Model drawn on the kit and team screens. */
    private static Camera kitModel;

    /** Current cup round: 0 to 2 group rounds, 3 to 5 knockout, 6 done. */
    static int cupRound;

    /** Number of fixtures in the current round. */
    static int fixtureCount;

    /** {@code fixtures[group][fixture][teamA/teamB/goalsA/goalsB]}. */
    static byte[][][] fixtures = new byte[4][6][4];

    /** Group shown in the table. */
    static int shownGroup;

    /**
     * True once the player's team is knocked out.
     */
    static boolean knockedOut;

    /**
     * Shuffled team order used to draw the groups.
     */
    static byte[] groupOrder;

    /**
     * Pairings of the four teams of a group in each of the three group
     * rounds.
     */
    static final byte[][] ROUND_PAIRS = {
        {0, 1, 2, 3},
        {0, 2, 1, 3},
        {0, 3, 1, 2}
    };

    /** Group of the player's team. */
    static int userGroup;

    /** Home team start offset used in match mode 2. */
    private static int practiceOffsetX = -4;

    /** Home team start offset used in match mode 2. */
    private static int practiceOffsetY = 8;

    /** Number of matches started this session. */
    private static int kickoffCount;

    /** Current period: 1 to 4, or 99 for penalties. */
    public static int matchPhase;

    /** Time played in the current period in milliseconds. */
    public static long elapsedMs;

    /** Previous timestamp used for incremental match time. */
    private static long lastTickMs;

    /** Current match minute. */
    public static int minutes;

    /** Current match second. */
    public static int seconds;

    /** Last second used when the score text image was refreshed. */
    public static int lastSeconds;

    /** Minute at which the current period ends. */
    public static int maxMinutes;

    /** True after the period clock has been stopped at its end. */
    private static boolean clockPaused;

    /**
     * Camera clamp around pitch width in isometric-camera coordinates.
     */
    private static int maxCamX;

    /**
     * Camera clamp around pitch height in isometric-camera coordinates.
     */
    private static int maxCamY;

    /** Current camera x position. */
    protected static int camX;

    /** Current camera y position. */
    protected static int camY;

    /** Last camera x movement/velocity in screen coordinates. */
    private static int velX;

    /** Last camera y movement/velocity in screen coordinates. */
    private static int velY;

    /**
     * Camera update mode: follow value, follow actor, or slide to
     * coordinates.
     */
    private static int cameraMode;

    /** Forces the current camera update to track instantly. */
    private static boolean forceSnap;

    /** Actor followed by the camera. */
    private static Actor cameraTarget;

    /** True if the camera target is a {@link Camera} whose facing offsets the view. */
    private static boolean targetIsPlayer;

    /** Camera target x position. */
    private static int targetX;

    /** Camera target y position. */
    private static int targetY;

    /** Step per frame in x, or target velocity in follow mode. */
    private static int stepX;

    /** Step per frame in y, or target velocity in follow mode. */
    private static int stepY;

    /** Number of frames used by a manual camera slide. */
    private static int stepCount;

    /** Start x used by a manual camera slide. */
    private static int startX;

    /** Start y used by a manual camera slide. */
    private static int startY;

    /**
     * True once a camera slide has reached its target.
     */
    public static boolean cameraLocked = false;

    /** Temporary Cohen-Sutherland/line clipping output x1. */
    public static int clipX1;

    /** Temporary Cohen-Sutherland/line clipping output y1. */
    public static int clipY1;

    /** Temporary Cohen-Sutherland/line clipping output x2. */
    public static int clipX2;

    /** Temporary Cohen-Sutherland/line clipping output y2. */
    public static int clipY2;

    /** Pitch width in tiles. */
    private static int tilesW;

    /** Pitch height in tiles. */
    private static int tilesH;
    /**
     * Tile width from the map header. initBuffer later sets it to 8, and the map maths elsewhere
     * shifts by 3, so pitch tiles are always handled as 8 pixels wide.
     */
    private static int tileW;
    /**
     * Tile height, set the same way as tileW.
     */
    private static int tileH;
    /**
     * Row-major tile map with two bytes per tile (an atlas index, then a flag byte) and tilesW
     * tiles per row.
     */
    private static byte[] mapData;

    /**
     * Width of the offscreen pitch cache.
     */
    private static int bufW;

    /**
     * Height of the offscreen pitch cache.
     */
    private static int bufH;

    /** Offscreen image used as a circular cache of visible pitch tiles. */
    private static Image bufferImage;

    /** Graphics for {@link #bufferImage}. */
    private static Graphics bufferGfx;

    /** Tile atlas for the field. */
    private static Image tileSheet;

    /**
     * Column count inside the field atlas.
     */
    private static int tileSheetCols;

    /** Forces the pitch cache to redraw its full tile area. */
    private static boolean redrawAll;

    /** First visible tile x position in {@link #bufferImage}. */
    private static int cachedX0;

    /** First visible tile y position in {@link #bufferImage}. */
    private static int cachedY0;

    /** Last visible tile x position in {@link #bufferImage}. */
    private static int cachedX1;

    /** Last visible tile y position in {@link #bufferImage}. */
    private static int cachedY1;

    /** Frame counter that slows down ball animation at low speed. */
    private static int ballFrameTick = 0;

    /**
     * x position of the sliding banner.
     */
    public static int wipeX;

    /**
     * State tick until which the banner is shown.
     */
    public static int wipeUntil = 0;

    /** True when the score strip is drawn. */
    private static boolean stripNeeded = false;

    /** True when the menu music should start on the main menu. */
    public static boolean menuMusicPending;

    /** Top of the last drawn list box. */
    private static int listTop;

    /** Widths of the medium font characters. */
    static final byte[] CHAR_WIDTHS_UPPER = {8, 7, 7, 7, 7, 7, 7, 8, 4, 6, 8,
            6, 9, 8, 8, 7, 8, 8, 7, 7, 9, 7, 10, 8, 7, 7, 6, 5, 6, 6, 6, 5, 5,
            6, 6, 5};
    /**
     * Pixel array filled by loadImage. It stays referenced after the image is built, so each
     * caller sets it to null to free the memory before the next load.
     */
    static int[] imageBuffer;

    /**
     * Palette storage used while decoding compressed images.
     */
    static int[][] imagePalette;

    /** Bitmap-font character widths. */
    static final byte[] CHAR_WIDTHS_SMALL = {4, 4, 4, 4, 4, 4, 4, 4, 1, 3, 4,
            3, 4, 4, 4, 4, 4, 4, 4, 3, 4, 4, 4, 4, 3, 4, 4, 4, 4, 4, 1, 4, 4,
            4, 4, 4, 4, 4, 4, 2, 2, 3, 2, 3, 3, 5, 7, 7, 7, 7};

    /** Ring buffer of recorded frames for the replay. */
    private static short[] eventQueue = new short[2580];

    /** Start of the oldest recorded frame. */
    public static int queueStart;

    /** Write position in the replay buffer. */
    public static int queueEnd;

    /** Read position while the replay plays. */
    public static int playPos;

    /** True once a frame has been recorded. */
    public static boolean queueWrapped;

    /** Frame being recorded or replayed. */
    private static short[] eventBuf = new short[131];

    /** Used length of {@link #eventBuf}. */
    private static int eventLen;
    /**
     * For each key bit, the frameCounter value of its last press. The slot is the bit's log2, so
     * 14 slots cover bits 1 to 8192.
     */
    private static long[] keyTime = new long[14];
    /**
     * For each key bit, the number of frames between its last two presses, recorded by keyPressed.
     */
    private static long[] keyInterval = new long[14];
    /**
     * Key bits currently held. keyPressed sets them and keyReleased clears them, both on the
     * platform's event thread.
     */
    private static int keysDown = 0;
    /**
     * Key bits that went down since the previous paint, computed by updateKeys. isJustPressed
     * tests these bits.
     */
    private static int keysPressed = 0;

    /** Last frame's key state. */
    private static int keysPrev = 0;

    /** Match mode: 0 for a normal match, 2 and 5 for the practice modes. */
    public static int matchMode;

    /** Aim bar horizontal position. */
    public static int barPos = 0;

    /** Aim bar direction. */
    public static boolean barDirUp = true;

    /** True while the aim bar is shown. */
    public static boolean showBar = false;
    /**
     * Shared random source behind randomRange. It supplies the quick-match teams, the group draw,
     * simulated cup scores and the random player attribute.
     */
    private static Random rng = new Random();
    public static int queueHead = 268;

    /** Number of records in {@link #formBytes}. */
    public static int formCount = 0;

    /** Loaded raw setup/formation data. */
    public static byte[] formBytes;

    /** Number of statistics per team. */
    public static int statCount = 10;

    /** Statistics/scoreboard field indexes. */
    public static int statShots = 0, statOnTarget = 1, statCorners = 2, statFouls = 3,
        statFreeKicks = 4, statThrowIns = 5, statPassesDone = 6, statPasses = 7,
        statTacklesWon = 8, statTackles = 9;

    /** Numeric team summary statistics. */
    public static short[][] teamStats = new short[2][statCount];

    /** Goal log: scoring side, player, player's team, minute, second. */
    private static byte[][] eventLog = new byte[100][5];

    /** Raw database file bytes. */
    static byte[] dbBytes;

    /** 3-letter team codes for widgets. */
    private static String[] shortNames = new String[32];

    /** Selected club names. */
    static String[] clubNames = new String[2];

    /** Player names for the selected teams. */
    public static String[][] playerLastNames = new String[2][11];

    /**
     * Home team names. loadPlayers fills it with the same String objects as playerLastNames[0],
     * and recordEvent and the statistics screen read home scorers from it.
     */
    public static String[] positionNames = new String[11];

    /** Player profile attributes stored inside the database. */
    public static byte[] playerAttrs = new byte[154];

    /** Two small ratings per team shown on the team screen. */
    public static byte[][] teamRatings = new byte[2][2];

    /** Kit colour of each selected team. */
    private static byte[] kitColours = new byte[2];

    /** Number of sound resources found in the sound file. */
    static int soundCount;

    /** Last requested music track id. */
    static int currentSong = 0;

    /** Currently playing JSR-135 player. */
    static Player player;

    /** Byte streams for sound resources. */
    static ByteArrayInputStream[] songs = new ByteArrayInputStream[12];

    /** True while restoring music after an interruption. */
    static boolean resumeMusic;

    /** Difficulty level: 0, 1 or 2. */
    public static int difficulty = 0;

    /** Real-time length of a whole match in milliseconds. */
    private static int matchMillis = 300000;

    /** When false, a match ends after regular time even on a draw. */
    private static boolean extraTimeAllowed = true;

    /** When false, a match ends after extra time even on a draw. */
    private static boolean penaltiesAllowed = true;
    public static final int[] pixelTable = new int[768];
    public static final byte[] fontTable = new byte[693];

    /** Position in the hidden key sequence. */
    private static int cheatStep;
    /**
     * Set once updateCheat sees the full key sequence on the main menu. While it is true, each
     * match frame runs updateDebugMenu first.
     */
    private static boolean cheatEnabled;
    /**
     * True while the debug option list covers the match. paint then skips the match update for
     * that frame.
     */
    private static boolean cheatMenu;

    /** True while gameplay is suspended by MIDP interruption APIs. */
    private static volatile boolean paused = false;

    /** Optional menu to return to after the pause menu. */
    static int resumeScreen = -1;

    /**
     * Creates the MIDP canvas and switches it into full-screen mode.
     */
    public MatchCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Converts a 3D point into the compact isometric projection used by
     * the match code.
     *
     * @param x point x coordinate
     * @param y point y coordinate
     * @param z point z coordinate
     */
    public static final void toIso(int x, int y, int z) {
        // Each term is shifted down by 8 and the sum by 8 again, so world units are 65536 per
        // coefficient step. The point (0,0,0) lands at (824,287). For x = 65536, 65536*238>>8
        // gives 60928 and >>8 gives 238, so isoX = 1062.
        isoX = 824 + ((y * 228 >> 8) + (x * 238 >> 8) >> 8);
        // For the same x, 65536*-79>>8 gives -20224 and >>8 gives -79, so isoY = 208. Height z
        // only lifts the point: z = 65536 gives 43520, then 170, so the point is drawn 170 pixels
        // higher.
        isoY = 287 + ((y * 76 >> 8) + (x * -79 >> 8) - (z * 85 >> 7) >> 8);
    }

    /**
     * Converts screen coordinates back to approximate 3D coordinates.
     *
     * @param x screen x coordinate
     * @param y screen y coordinate
     */
    public static final void fromIso(int x, int y) {
        // Inverts the ground part of toIso, with z taken as 0, using the determinant 238*76 +
        // 228*79 = 36100, and writes ground x and y into isoX and isoY. Results are 256 times
        // smaller than toIso's units: screen (1062,208) gives X 238 and Y -79, so x = ((-18012 -
        // 18088) << 8) / -36100 = 256, where toIso took 65536.
        isoX = ((y - 287) * 228 - (x - 824) * 76 << 8) / -36100;
        // With the same example, -79*238 - (-79)*238 is 0, so y comes back as 0, matching the y
        // given to toIso.
        isoY = ((x - 824) * -79 - (y - 287) * 238 << 8) / -36100;
    }

    /**
     * Main canvas thread. It caps the frame rate and asks MIDP to repaint
     * the canvas.
     */
    public final void run() {
        // Each pass of this loop is one frame. The loop ends only when quit clears running.
        while (running) {
            // While hidden, hideNotify sets paused and the loop only yields, so no repaint happens
            // and frameCounter stands still.
            if (paused) {
                Thread.yield();
            } else {
                // The deadline is taken before painting, so a frame takes 80 ms including paint
                // time (about 12 frames a second) unless the paint itself runs longer.
                long target = System.currentTimeMillis() + 80;
                // Cleared before repaint so that the wait below ends only when paint for this
                // frame sets it again.
                frameDone = false;
                repaint();

                // Waits for paint to finish, so the game logic inside paint never overlaps the
                // next frame's timing.
                while (!frameDone)
                    Thread.yield();

                // Yields away whatever is left of the 80 ms slot.
                while (System.currentTimeMillis() < target)
                    Thread.yield();

                // Counts painted frames only. Blink effects, arrow bobbing and key press timing
                // all read it.
                frameCounter++;
            }
        }

        // Once quit has cleared running, the application is destroyed and its shared instance
        // reference is dropped.
        RealFootball.instance.destroyApp(true);
        RealFootball.instance = null;
    }

    /**
     * Stops music and exits the canvas loop.
     */
    private static void quit() {
        // Music is stopped first. Any failure there is ignored, so running is still cleared.
        try {
            stopSong(0, soundCount);
        } catch (Exception e) {}

        running = false;
    }

    /**
     * Changes the current high-level screen and resets the frame counter for
     * that screen.
     *
     * @param state target screen id
     */
    public static final void setState(int state) {
        // stateTicks restarting at 0 drives the staged loaders, which act on exact tick counts.
        // Clearing wipeUntil keeps a banner from the previous screen from carrying over.
        screenState = state;
        stateTicks = 0;
        wipeUntil = 0;
    }

    /**
     * Draws the current screen, advances interface animation and collects the
     * current key state for this frame.
     *
     * @param g graphics object supplied by MIDP
     */
    protected final void paint(Graphics g) {
        // Stored statically so that the drawing helpers can use this frame's Graphics without it
        // being passed around.
        gfx = g;
        // Presses must be computed before any screen code runs, so that every isJustPressed check
        // in this frame agrees.
        updateKeys();
        switch (screenState) {
            case 1:
                // Tick 0 loads the logo. Ticks 11 to 20 each run one loader stage while the bar
                // fills over 9 steps: at tick 15 it fills 5 * 60 / 9 = 33 of 60 pixels.
                if (stateTicks == 0) {
                    try {
                        logoImage = Image.createImage("/logo.png");
                    } catch (Exception e) {}
                } else if (stateTicks > 10) {
                    drawProgressBar(35, 156, 60, stateTicks - 10, 9);
                    loadImages();
                }
                // The logo is drawn only while clearScreen is set (at start and after hideNotify),
                // so later ticks draw just the progress bar over it.
                if (clearScreen) {
                    g.setColor(0);
                    g.fillRect(0, 0, 132, 176);
                    // Anchor 17 is horizontal centre plus top, and (176 - height) >> 1 centres the
                    // logo vertically.
                    g.drawImage(logoImage, 66, 176 - logoImage.getHeight() >> 1,
                            17);
                    clearScreen = false;
                }
                break;

            case 2:
                drawMenu();
                break;

            case 3:
                // Starts the match on the same frame that switches to the match screen. The
                // pending flag makes the main menu restart its music when the player later returns
                // there.
                startMatch();
                setState(4);
                menuMusicPending = true;
                break;

            case 4:
                // With cheats on, the debug list may take over the frame and skip the whole match
                // update.
                if (cheatEnabled) {
                    updateDebugMenu();
                    if (cheatMenu)
                        break;
                }
                // Key bit 8192 opens the pause menu, except in training mode 5, where it leaves
                // the drill.
                if (isJustPressed(8192)) {
                    if (matchMode != 5) {
                        setState(2);
                        setMenuState(217);
                        fromPause = true;
                        break;
                    }
                    // In mode 5 the hint is dropped. If the last main-menu entry was 0 or 1, a
                    // normal match starts next; any other entry returns to the main menu.
                    Match.showingIntro = false;
                    if (savedChoice < 2) {
                        matchMode = 0;
                        setState(3);
                    } else {
                        exitToMenu();
                        homeMenu = 201;
                    }
                }

                // In mode 5, startPractice is called at the start of every frame in which Match is
                // in state 0.
                if (matchMode == 5 && Match.state == 0)
                    Match.startPractice();

                // During the intro the world is frozen: the pitch, actors and hint are drawn, but
                // no clock, world or camera update runs. A key closes the intro only after
                // introEndFrame.
                if (Match.showingIntro) {
                    if (frameCounter > Match.introEndFrame && anyKeyPressed())
                        Match.showingIntro = false;

                    drawPitch(camX, camY);
                    drawActors();
                    drawNotice();
                    break;
                }
                // Order matters here. The clock reads Match.state before updateWorld changes it,
                // and the camera must move before the pitch and actors are drawn at camX and camY.
                updateClock();
                updateWorld();
                updateCamera(false);
                drawPitch(camX, camY);
                // drawingPitch makes drawActors also advance the animations, so actors animate
                // only on real match frames and not during the intro.
                drawingPitch = true;
                drawActors();
                drawingPitch = false;
                drawHud();
                // The player cursor and pass marker appear in Match states 0 to 2, in sub-states
                // above 3, or once stateTimer reaches 10010. The pass marker is left out in the
                // training result states 14 to 16.
                if (Match.state == 0 || Match.state == 1 || Match.state == 2
                        || Match.subState > 3 || Match.stateTimer >= 10010) {
                    Actor.playerCursor.drawAt(g, camX, camY, Camera.userPlayer);
                    if (Match.state != 14 && Match.state != 15
                            && Match.state != 16) {
                        Actor.passMarker.drawAt(g, camX, camY, Match.passTarget);
                    }
                }
                drawAimBar();
                // Down arrow in the bottom right corner, since drawArrow type 2 points down.
                drawArrow(g, 127, 171, 2);
                break;

            case 6:
                // loadStep runs first and may draw the background pitch, but drawLoadingScreen
                // then paints over the whole screen.
                loadStep();
                drawLoadingScreen();
                break;

            case 8:
                g.drawImage(splashBg, 0, 0, 0);
                g.drawImage(splashFg, 0, 146, 0);
                g.setColor(120, 120, 120);
                g.setClip(0, 0, 132, 176);
                g.fillRect(0, 162, 132, 7);
                // Blinks: the text is shown for 5 ticks out of every 10.
                if (stateTicks % 10 < 5)
                    drawText(g, strings[2], 66, 163, 1);

                // Key bit 256 leaves the splash. Both splash halves are released, and the menu
                // header is decoded from palette 1 of the same file that gave the top splash.
                if (isJustPressed(256)) {
                    setState(2);
                    setMenuState(homeMenu);
                    splashBg = null;
                    splashFg = null;

                    try {
                        headerImage = loadImage("/splash_en_0.gli", 1);
                        imageBuffer = null;
                    } catch (Exception e) {}
                }
                break;

            case 9:
                g.setClip(0, 0, 132, 176);
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                g.setClip(0, 0, 132, 176);
                g.setColor(8355711);
                g.fillRect(10, 76, 112, 75);
                drawBox(8, 74, 116, 79);
                // The question is strings[91]; the two rows below show strings[45] and
                // strings[46].
                drawScrollText(strings[91], 66, 96, 10, 0, 176, 1);
                // The selected row gets a highlight band that sits 1 pixel above its black label
                // box.
                for (int i = 0; i < 2; ++i) {
                    if (i == menuIndex) {
                        g.setClip(0, 0, 132, 176);
                        g.setColor(15634176);
                        g.fillRect(10, 136 + 13 * i - 10 - 1, 112, 12);
                    }
                    g.setClip(0, 0, 132, 176);
                    g.setColor(0);
                    g.fillRect(35, 136 + i * 13 - 10, 62, 10);
                    drawText(g, strings[45 + i], 66, 136 + i * 13 + 3 - 10, 1);
                }
                g.setClip(0, 0, 132, 176);
                g.setColor(0);
                for (int i = 0; i < 3; ++i)
                    g.drawLine(10, 136 + i * 13 - 10 - 2, 122,
                            136 + i * 13 - 10 - 2);

                drawText(g, strings[10], 128, 168, 2);
                // 17 is bits 1 and 16, so either vertical key flips the cursor between the two
                // rows.
                if (isJustPressed(17))
                    menuIndex = 1 - menuIndex;

                // 8448 is 8192 plus 256. Row 0 stores musicOff 0 (music on) and row 1 stores
                // musicOff 1; the splash then opens, and song 7 plays unless music is off.
                if (isJustPressed(8448)) {
                    musicOff = menuIndex;
                    setState(8);
                    menuIndex = 0;
                    playSong(7);
                }
                break;
        }

        // Raised after drawing, so the first paint of any state sees stateTicks 0 and the next one
        // sees 1.
        ++stateTicks;
        // Releases the run loop, which is waiting on this flag for the frame.
        frameDone = true;
    }

    /**
     * Draws a simple loading progress bar.
     *
     * @param x bar x position
     * @param y bar y position
     * @param w bar width
     * @param value current progress value
     * @param max maximum progress value
     */
    private static void drawProgressBar(int x, int y, int w, int value,
            int max) {
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(8355711);
        gfx.fillRect(x, y, w, 8);
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(16741378);
        if (value > max)
            value = max;

        // The fill is proportional to value / max after capping: a value of 5 of 9 on a 60-pixel
        // bar fills 5 * 60 / 9 = 33 pixels.
        gfx.fillRect(x, y, value * w / max, 8);
    }

    /**
     * Draws the full loading screen frame and selects the current loading tip
     * text based on {@link #stateTicks}.
     */
    private static void drawLoadingScreen() {
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 132, 176);
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(8355711);
        gfx.fillRect(10, 66, 112, 100);
        gfx.setColor(0);
        gfx.fillRect(10, 154, 112, 12);
        drawBox(10, 66, 112, 100);
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(16777215);
        drawText(gfx, strings[103], 66, 76, 1);
        drawText(gfx, strings[102], 66, 146, 1);
        // On stateTicks 0 the bar is shown full. After that it fills over 120 ticks, which matches
        // the switch to the match at tick 121.
        drawProgressBar(36, 156, 60, stateTicks == 0 ? 120 : stateTicks, 120);
        // Tips change every 30 ticks: ticks 1-29 show strings[98], 30-59 strings[99], 60-90
        // strings[100], and later ticks strings[101]. Tick 0 also shows strings[101].
        if (stateTicks == 0 || stateTicks > 90) {
            drawScrollText(strings[101], 66, 96, 8, 0, 176, 1);
        } else if (stateTicks < 30) {
            drawScrollText(strings[98], 66, 96, 10, 0, 176, 1);
        } else if (stateTicks < 60) {
            drawScrollText(strings[99], 66, 96, 10, 0, 176, 1);
        } else {
            drawScrollText(strings[100], 66, 96, 10, 0, 176, 1);
        }
    }

    /**
     * Processes one loading stage after the loading screen has been painted.
     * Heavier data is loaded at separate tick counts so each paint call stays
     * reasonably small.
     */
    private static void loadStep() {
        try {
            // Each stage runs on one exact tick, so a stage broken by an exception is not retried.
            // The catch at the end leaves its fields unset.
            switch (stateTicks) {
                case 1:
                    // Tick 1 silences the menu music and loads the match images.
                    stopSong(0, soundCount);
                    goalImage = Image.createImage("/goal.png");
                    tileSheet = Image.createImage("/pitch_new4.png");
                    halfCircle = Image.createImage("/halfcircle.png");
                    refereeImage = Image.createImage("/match_referee.png");
                    menuPhoto = Image.createImage("/menu_photo_press.png");
                    // Number of atlas columns of 8-pixel tiles. redrawTiles uses it to find a
                    // tile's source cell.
                    tileSheetCols = tileSheet.getWidth() >> 3;
                    titleImage = Image.createImage(63, 6);
                    titleGfx = titleImage.getGraphics();
                    scoreImage = Image.createImage(60, 10);
                    scoreGfx = scoreImage.getGraphics();
                    // Needs scoreGfx from the line above. It draws the current score and clock
                    // into the score image.
                    refreshScoreImage();
                    break;

                case 41:
                    // Tick 41 creates the tile cache, which must exist before drawPitch runs at
                    // tick 82.
                    initBuffer();
                    break;

                case 81:
                    // Tick 81 loads the sprite graphics; exitToMenu unloads them again.
                    Sprite.bank.load();
                    break;

                case 82:
                    // Tick 82 sets up a match and draws its first frame, but only while
                    // pitchActive is set.
                    if (pitchActive) {
                        startMatch();
                        updateWorld();
                        updateCamera(false);
                        drawPitch(camX, camY);
                        drawingPitch = true;
                        drawActors();
                        drawingPitch = false;
                    }
                    break;

                case 121:
                    // pitchActive is cleared here, so later loading screens skip the background
                    // match unless it is set again. State 3 then starts a fresh match for real
                    // play.
                    pitchActive = false;
                    setState(3);
                    break;

                default:
                    // Ticks 83 to 120 keep the background match running with the normal frame
                    // updates.
                    if (stateTicks > 82 && pitchActive) {
                        updateWorld();
                        updateCamera(false);
                        drawPitch(camX, camY);
                        drawingPitch = true;
                        drawActors();
                        drawingPitch = false;
                    }
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * Loads the menu data and images in stages.
     */
    private void loadImages() {
        try {
            // Stages 11 to 20 each run on one tick of the logo screen, so the work is spread over
            // ten paints and the progress bar moves between them.
            switch (stateTicks) {
                case 11:
                    loadForm();
                    break;

                case 12:
                    // Strings must exist before tick 20 opens the music question, which reads
                    // strings[91].
                    loadMenuData();
                    break;

                case 13:
                    loadSounds();
                    break;

                case 14:
                    flagImage = Image.createImage("/menu_flag.png");
                    // Top splash half, decoded with palette 0.
                    splashBg = loadImage("/splash_en_0.gli", 0);
                    imageBuffer = null;
                    break;

                case 15:
                    // Team database. The menus need its short team codes.
                    loadDb();
                    break;

                case 16:
                    fontMini = Image.createImage("/menu_font_mini.png");
                    fontAlt = Image.createImage("/menu_font_mini_01.png");
                    splashFg = loadImage("/splash_en_1.gli", 0);
                    imageBuffer = null;
                    break;

                case 17:
                    fontMedium[0] = loadImage("/menu_font_medium.gli", 0);
                    imageBuffer = null;
                    break;

                case 18:
                    fontMedium[1] = loadImage("/menu_font_medium.gli", 1);
                    imageBuffer = null;
                    break;

                case 19:
                    menuBar = Image.createImage("/menu_mainmenu_bar.png");
                    interfaceImage = Image.createImage("/menu_interface.png");
                    break;

                case 20:
                    // The logo is no longer needed once loading is done. State 9 asks about music.
                    logoImage = null;
                    setState(9);
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * Loads the string table, compressed tile data, actor data and sprite
     * metadata.
     */
    private static void loadMenuData() {
        // Any read error is swallowed, which leaves strings, the map or the sprites unset for
        // later code.
        try {
            DataInputStream is = new DataInputStream(dataPath.getClass()
                    .getResourceAsStream(dataPath));
            // The file sections must come in this order: a top offset table (skipped), then the
            // parts read by readStrings, readMapHeader, readActors and readSprites.
            int offsetCount = is.readUnsignedShort();
            is.skipBytes(offsetCount * 4);
            readStrings(is);
            readMapHeader(is);
            readActors(is);
            readSprites(is);
            is.close();
        } catch (Exception e) {}
    }

    /**
     * Reads the UTF string table and inserts the current application version
     * into menu entry index 76.
     */
    private static void readStrings(DataInputStream is) throws Exception {
        // The per-string offset table is skipped. The strings then follow one after another in the
        // readUTF format, each with a 2-byte length.
        int count = is.readUnsignedShort();
        is.skipBytes(count * 4);
        strings = new String[count];
        for (int i = 0; i < count; ++i)
            strings[i] = is.readUTF();

        // Entry 76 must contain a '|' marker. The text before and after it is kept, and the
        // MIDlet-Version property from the application descriptor goes in between. The about
        // screen (menu 205) shows the result.
        int placeholder = strings[76].indexOf("|");
        strings[76] = strings[76].substring(0, placeholder)
                + RealFootball.instance.getAppProperty("MIDlet-Version")
                + strings[76].substring(placeholder + 1);
    }

    /**
     * Reads the tile map and tile size metadata used to draw the pitch.
     */
    private static void readMapHeader(DataInputStream is) throws Exception {
        // This section's offset table is kept, because its first entry gives the size of the map
        // section.
        int offsetCount = is.readUnsignedShort();
        byte[] offsets = new byte[offsetCount * 4];
        is.readFully(offsets);
        // One header byte is read and discarded before the four size bytes.
        is.readUnsignedByte();
        tilesW = is.readUnsignedByte();
        tilesH = is.readUnsignedByte();
        tileW = is.readUnsignedByte();
        tileH = is.readUnsignedByte();
        // The first offset counts the 5 header bytes just read, so the tile map is that size minus
        // 5.
        mapData = new byte[readInt(offsets, 0) - 5];
        is.readFully(mapData);
        // Largest camera x that keeps the 132-pixel view inside the map: a map 200 tiles wide
        // gives 1600 - 132 - 1 = 1467. updateCamera clamps camX to 0..maxCamX.
        maxCamX = (tilesW << 3) - 132 - 1;
        // The same limit for the 176-pixel view height.
        maxCamY = (tilesH << 3) - 176 - 1;
    }

    /**
     * Skips the offset table and lets {@link Actor} read its data.
     */
    private static void readActors(DataInputStream is) throws Exception {
        int offsetCount = is.readUnsignedShort();
        is.skipBytes(offsetCount * 4);
        // Actor.load must leave the stream at the start of the sprite section for readSprites.
        Actor.load(is);
    }

    /**
     * Reads the list of sprite records and attaches them to the actors.
     */
    private static void readSprites(DataInputStream is) throws Exception {
        int count = is.readUnsignedShort();
        Sprite.all = new Sprite[count];
        for (int i = 0; i < count; ++i) {
            // Two bytes in front of each sprite record are skipped.
            is.skipBytes(2);
            Sprite.all[i] = new Sprite();
            // The id is the record's position in the file, the value that replay frames and actor
            // spriteId refer to.
            Sprite.all[i].id = i;
            Sprite.all[i].load(is);
        }

        // This links each actor to its sprite record, so readActors must have filled Actor.all
        // first.
        for (int i = 0; i < Actor.count; ++i)
            Actor.all[i].sprite = Sprite.all[Actor.all[i].spriteId];
    }

    /**
     * Switches the menu renderer to the requested menu and resets menu cursor
     * defaults that depend on the selected flow.
     *
     * @param menu target menu state
     */
    public static final void setMenuState(int menu) {
        // Every menu change restarts animTick and the cursor, so blink timing and one-shot actions
        // keyed on animTick 1 restart too.
        menuState = menu;
        animTick = 0;
        menuIndex = 0;
        // On the team picker in the cup, the second team group starts the cursor on team 16. While
        // the second team is being picked, the cursor starts on it. Otherwise both picks reset to
        // team 0.
        if (menu == 206) {
            if (gameFlow == 1 && teamGroup == 1) {
                menuIndex = 16;
                slotA = 16;
            } else if (pickStep > 0) {
                menuIndex = slotB;
            } else {
                menuIndex = 0;
                slotA = 0;
                slotB = 0;
            }
        } else if (menu == 216) {
            // The confirm screen starts on row 1, which drawMenu treats as the cancel choice.
            menuIndex = 1;
        } else if (menu == 201) {
            // Returning to the main menu restores the last entry and resets the single-match
            // rules: extra time and penalties allowed, gameFlow 0.
            menuIndex = savedChoice;
            penaltiesAllowed = true;
            extraTimeAllowed = true;
            gameFlow = 0;
            if (menuMusicPending)
                playSong(7);

            menuMusicPending = false;
        } else if (menu == 210) {
            // The statistics list starts at the bottom of its 65..125 window and scrolls up.
            scrollOffset = 125;
        }
    }

    /**
     * Wraps cursor movement so first/last menu rows connect.
     */
    private static int wrapIndex(int value, int count) {
        // Works for any value from -count upwards: -1 with count 7 gives 6, and 7 gives 0.
        return (value + count) % count;
    }

    /**
     * Moves the selected item when one directional key was just pressed.
     */
    final static void moveSelection(int count) {
        if (isJustPressed(16)) {
            // Bit 16 moves down a row and bit 1 moves up, both wrapping. The pre-increment changes
            // menuIndex before it is wrapped.
            menuIndex = wrapIndex(++menuIndex, count);
        } else if (isJustPressed(1)) {
            menuIndex = wrapIndex(--menuIndex, count);
        }
    }

    /**
     * Draws the home player list and scrolls it so the cursor row stays
     * visible.
     */
    private static void drawTeamList() {
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(0);
        gfx.fillRect(-2, 30, 77, 91);
        drawBox(-2, 30, 77, 91);
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(6778997);
        for (int i = 0; i < 11; ++i)
            gfx.fillRect(0, 32 + i * 8, 72, 7);

        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(0);
        gfx.fillRect(0, 31, 15, 89);
        // Cursor rows above 10 shift the window so the cursor becomes the last row shown; rows 0
        // to 10 show from the top.
        int first = menuIndex > 10 ? menuIndex - 10 : 0;
        int rowY = 34;
        for (int j = first; j < first + 11; ++j) {
            if (j == menuIndex) {
                gfx.setColor(16751166);
                gfx.fillRect(-2, rowY - 2, 74, 7);
            }
            // The role label is strings[94 + role] and the name comes from the home team list.
            drawText(gfx, strings[94 + Match.home.players[j - first].role], 3, rowY - 1, 0);
            drawText(gfx, playerLastNames[0][j], 16, rowY - 1, 0);
            rowY += 8;
        }
    }

    /**
     * Draws the selected player model, the attribute bars and the player
     * list.
     */
    private static void drawKitPanel() {
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(6778997);
        gfx.fillRect(80, 40, 60, 63);
        drawBox(80, 40, 60, 63);
        drawFlag(80, 30, slotA);
        drawText(gfx, shortNames[slotA], 95, 30, 0);
        drawTeamList();
        for (int i = 0; i < 4; ++i) {
            // The meter value is 3 - attr + 1. Because loadPlayers stores attr as 3 minus a 2-bit
            // field, the meter shows the raw field plus 1 out of 4: a raw 2 gives attr 1, meter 3,
            // and 21 of 28 pixels.
            drawMeter(3 - playerAttrs[menuIndex * 7 + i] + 1, 4, 97,
                    70 + 8 * i);
            // Row 0 uses strings[51] for its fourth label instead of strings[50].
            drawText(gfx, strings[47 + (menuIndex != 0 || i != 3 ? i : 4)], 81,
                    70 + 8 * i, 0);
        }
        gfx.setClip(0, 0, 132, 176);
        ensureKitModel();
        // The model is animated every frame and held in animation 31. Row 0 draws it with palette
        // 2, and the other rows with palette 0.
        kitModel.animate();
        kitModel.setAnim(31, false);
        kitModel.sprite.draw(gfx, 106, 64, kitModel.flipX, kitModel.flipY, kitModel.frame,
                menuIndex == 0 ? 2 : 0);
    }

    /**
     * Draws the currently selected menu page and handles page-specific input.
     * This is the main text/user-input state machine for the front end.
     */
    private void drawMenu() {
        switch (menuState) {
            case 50:
                // Each frame draws one replay frame. Playback ends when replayEvents reports the
                // end of the buffer, or when bit 256 or 8192 is pressed.
                if (!replayEvents() && !isJustPressed(256)
                        && !isJustPressed(8192)) {
                    gfx.setClip(0, 0, 132, 176);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 132, 20);
                    gfx.setColor(0);
                    gfx.fillRect(0, 166, 132, 10);
                    // The R marker blinks 5 ticks in every 10.
                    if (animTick % 10 < 5)
                        drawText(gfx, "R", 5, 23, 1, 0);

                    drawText(gfx, strings[92], 129, 169, 2);
                } else {
                    // The next live drawPitch rebuilds the whole tile cache, and Match is told
                    // that play is coming back from a replay.
                    redrawAll = true;
                    Match.resumeFromReplay = true;
                    setState(4);
                }
                break;

            case 51:
                redrawAll = true;
                // Starts playback at the oldest frame still in the ring; menu 50 plays on from
                // there.
                playPos = queueStart;
                setMenuState(50);
                break;

            case 52:
                drawTitleBar(strings[59], true, true, true);
                drawKitPanel();
                // Lineup of 11 players. Confirm opens the match loader, and back returns to the
                // kit screen, or to the main menu in the cup.
                moveSelection(11);
                if (isJustPressed(8448)) {
                    setState(6);
                } else if (isJustPressed(4096))
                    setMenuState(gameFlow == 1 ? 201 : 208);

                break;

            case 201: {
                drawTitleBar(strings[29], false, true, true);
                gfx.setColor(16777215);
                gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                        Font.SIZE_SMALL));
                // Rows stack from y 28: a 1-pixel separator, then each row (16 pixels when
                // selected, 12 when not) followed by another separator. menuBar holds the selected
                // band in rows 0-15, the normal band in rows 16-27 and the separator in row 28,
                // and each slice is picked by clipping and offsetting the image.
                int n = 28;
                gfx.setClip(0, 28, 132, 1);
                gfx.drawImage(menuBar, 0, 0, 0);
                ++n;
                for (int i = 0; i < 7; ++i) {
                    if (menuIndex == i) {
                        gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                Font.SIZE_MEDIUM));
                        gfx.setClip(0, n, 132, 16);
                        gfx.drawImage(menuBar, 0, n, 0);
                        drawText(gfx, strings[11 + i], 15, n + 6, 0);
                        n += 16;
                    } else {
                        gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                Font.SIZE_SMALL));
                        gfx.setClip(0, n, 132, 12);
                        gfx.drawImage(menuBar, 0, n - 16, 0);
                        drawText(gfx, strings[11 + i], 15, n + 4, 0);
                        n += 12;
                    }
                    gfx.setClip(0, n, 132, 1);
                    gfx.drawImage(menuBar, 0, n - 28, 0);
                    ++n;
                }

                moveSelection(7);
                // Confirm with 256 or 8192 stores the entry so that setMenuState(201) can restore
                // it later.
                if (isJustPressed(256) || isJustPressed(8192)) {
                    savedChoice = menuIndex;
                    quickMatch = false;
                    switch (menuIndex) {
                        case 0:
                            gameFlow = 0;
                            // Quick match picks two different random teams from all 32, both in
                            // normal kits. If their first kit colours match, the second team
                            // switches to its alternate kit.
                            slotA = randomRange(0, 31);
                            do {
                                slotB = randomRange(0, 31);
                            } while (slotA == slotB);
                            loadTeam(0, slotA, 0);
                            loadTeam(1, slotB, 0);
                            kitPair = 0;
                            if (kitColours[0] == kitColours[1]) {
                                kitPair = 1;
                                loadTeam(1, slotB, 1);
                            }
                            setMenuState(208);
                            quickMatch = true;
                            durationIdx = 0;
                            difficulty = 0;
                            // Quick matches always run at 3 real minutes and the easiest
                            // difficulty.
                            matchMillis = 180000;
                            break;

                        case 1:
                            gameFlow = 0;
                            slotBase = 0;
                            slotA = 0;
                            slotB = 0;
                            // Single match starts at the settings menu with the picks reset to
                            // team 0.
                            setMenuState(202);
                            break;

                        case 2:
                            // Cup: progress restarts, and menu 218 chooses the team group.
                            gameFlow = 1;
                            cupRound = 0;
                            knockedOut = false;
                            setMenuState(218);
                            break;

                        case 3:
                            // Practice mode 2 goes straight to the match loader.
                            matchMode = 2;
                            setState(6);
                            break;

                        case 4:
                            setMenuState(204);
                            break;

                        case 5:
                            setMenuState(205);
                            // The about text starts at y 105, the bottom of its window.
                            scrollOffset = 105;
                            break;

                        case 6:
                            exitChoice = 1;
                            setMenuState(216);
                            break;
                    }
                }
                updateCheat();
                break;
            }

            case 202: {
                drawTitleBar(strings[54], true, true, true);
                // Duration index to minutes: 0→3, 1→5, 2→7, then 3→10, 4→15 and 5→20.
                matchMinutes = durationIdx < 3 ? 3 + durationIdx * 2
                        : -5 + durationIdx * 5;
                drawListBox(12, 45, 108, 2, 55, 40);
                for (int i = 0; i < 2; ++i)
                    drawText(gfx, strings[18 + i], 17, listTop + i * 12 + 3, 0);

                drawText(gfx, new StringBuffer().append("").append(matchMinutes)
                        .toString(), 87, listTop + 3, 1);
                drawText(gfx, strings[38 + difficulty], 87, listTop + 12 + 3, 1);
                drawBlinkArrows(87, 47 + menuIndex * 12, 22);
                moveSelection(2);
                // Bits 64 and 4 change the selected row's value; any other input falls through to
                // confirm and back. Durations wrap over 6 entries and difficulty over 3.
                if (!isJustPressed(64) && !isJustPressed(4)) {
                    if (isJustPressed(256) || isJustPressed(8192)) {
                        // The chosen minutes become the real length of the whole 90-minute match:
                        // 5 minutes gives 300000 ms for updateClock.
                        matchMillis = matchMinutes * 60 * 1000;
                        pickStep = 0;
                        setMenuState(206);
                        // The first team preview loads team 0 or team 16, depending on slotBase.
                        loadTeam(0, slotBase, 0);
                    } else if (isJustPressed(4096)) {
                        setMenuState(201);
                    }
                    break;
                }
                switch (menuIndex) {
                    case 0:
                        durationIdx = wrapIndex(durationIdx
                                + (isJustPressed(64) ? -1 : 1), 6);
                        break;
                    case 1:
                        difficulty = wrapIndex(difficulty
                                + (isJustPressed(64) ? -1 : 1), 3);
                        break;
                }
                break;
            }

            case 203:
                // Reads the saved cup of the chosen team group from the record store before
                // drawing, so cupRound shows whether a cup can be continued.
                persistState(false);
                // The right label appears only when the selected row can be used.
                drawTitleBar(strings[13], true,
                        menuIndex != 1 || cupRound != 0, true);
                drawListBox(15, 45, 102, 2, 10, 82);
                for (int i = 0; i < 2; ++i)
                    drawText(gfx, strings[20 + i], 66, listTop + i * 12 + 3, 1);

                // With no saved cup (cupRound 0), the continue row shows a notice, and selecting
                // it does nothing.
                if (menuIndex == 1 && cupRound == 0) {
                    drawBand(85, 25);
                    drawText(gfx, strings[133], 66, 95, 1);
                }
                moveSelection(2);
                if (isJustPressed(256) || isJustPressed(8192)) {
                    if (menuIndex == 0) {
                        // New cup: progress is cleared and the match settings are chosen next.
                        cupRound = 0;
                        knockedOut = false;
                        setMenuState(202);
                    } else if (cupRound != 0) {
                        // Continue reloads the player's team and then opens a screen by progress:
                        // 207 when knocked out or finished, the group table for rounds 1 to 3,
                        // otherwise the knockout tree.
                        loadTeam(0, slotA, 0);
                        shownGroup = userGroup;
                        if (knockedOut || cupRound == 6) {
                            setMenuState(207);
                        } else if (cupRound < 4) {
                            setMenuState(211);
                        } else {
                            setMenuState(212);
                        }
                    }
                } else if (isJustPressed(4096)) {
                    setMenuState(201);
                }
                break;

            case 204: {
                drawTitleBar(strings[15], true, true, true);
                // From the pause menu only two rows are offered, which hides the training row.
                drawListBox(15, 45, 98, fromPause ? 2 : 3, 45, 40);
                for (int i2 = 0; i2 < (fromPause ? 2 : 3); ++i2)
                    drawText(gfx, strings[31 + i2], 20, listTop + i2 * 12 + 3, 0);

                drawText(gfx, strings[45 + musicOff], 80, listTop + 3, 1);
                if (menuIndex == 0)
                    drawBlinkArrows(80, 47, 22);

                moveSelection(fromPause ? 2 : 3);
                // 8516 combines 8192, 256, 64 and 4. On row 0 any of them toggles music; rows 1
                // and 2 act only on 8192 or 256.
                if (isJustPressed(8516)) {
                    if (menuIndex == 0) {
                        musicOff = 1 - musicOff;
                    } else if (isJustPressed(8448) && menuIndex == 1) {
                        // Row 1 opens help. Row 2 starts training mode 5 through the loader.
                        setMenuState(215);
                    } else if (isJustPressed(8448) && menuIndex == 2) {
                        matchMode = 5;
                        setState(6);
                    }
                } else if (isJustPressed(4096)) {
                    // A song already playing is stopped here. playSong itself refuses to start
                    // while musicOff is 1.
                    if (musicOff == 1)
                        stopSong(0, soundCount);

                    setMenuState(fromPause ? 217 : 201);
                }
                break;
            }

            case 205:
                drawTitleBar(strings[16], true, false, false);
                gfx.setColor(8355711);
                gfx.fillRect(5, 40, 122, 75);
                drawBox(5, 40, 122, 75);
                // The text moves up 1 pixel per frame inside the 40..115 window and restarts at
                // 105 once drawScrollText reports that it has left the top.
                --scrollOffset;
                if (drawScrollText(strings[76], 66, scrollOffset, 10, 40, 115,
                        1))
                    scrollOffset = 105;

                if (isJustPressed(256) || isJustPressed(4096))
                    setMenuState(201);
                break;

            case 206: {
                drawTitleBar(strings[58], true, true, true);
                gfx.setClip(0, 0, 132, 176);
                gfx.setColor(2442831);
                gfx.fillRect(0, 73, 132, 10);
                gfx.setColor(8355711);
                gfx.fillRect(2, 28, 128, 30);
                gfx.setColor(0);
                gfx.fillRect(2, 58, 128, 10);
                // Group label: strings[88] for teams 0-15 and strings[89] for teams 16-31.
                drawText(gfx, strings[88 + menuIndex / 16], 66, 60, 1);
                drawBox(2, 28, 128, 40);

                // Page arrows appear only in single matches, where the cursor can switch pages.
                if (gameFlow == 0)
                    drawBlinkArrows(65, 38, 59);

                drawFlag(10, 74, slotA);
                drawText(gfx, shortNames[slotA], 30, 75, 0);
                drawText(gfx, strings[49], 8, 85, 0);
                drawText(gfx, strings[50], 8, 93, 0);
                drawMeter(teamRatings[0][0] + 1, 4, 25, 85);
                drawMeter(teamRatings[0][1] + 1, 4, 25, 93);
                drawText(gfx, strings[90], 6, 101, 0);
                drawText(gfx, clubNames[0], 20, 109, 0);
                // The second team's panel appears once the first pick has been made.
                if (pickStep > 0) {
                    drawFlag(76, 74, slotB);
                    drawText(gfx, shortNames[slotB], 96, 75, 0);
                    drawText(gfx, strings[49], 74, 85, 0);
                    drawText(gfx, strings[50], 74, 93, 0);
                    drawMeter(teamRatings[1][0] + 1, 4, 91, 85);
                    drawMeter(teamRatings[1][1] + 1, 4, 91, 93);
                    drawText(gfx, strings[90], 128, 101, 2);
                    drawText(gfx, clubNames[1], 86, 109, 0);
                }

                // Flags form two rows of 8, starting at x 12 and y 33, 14 and 12 pixels apart. A
                // cursor of 0-15 shows the first page and 16-31 the second, as teams j or j + 16.
                for (int j = 0; j < 16; ++j) {
                    if (menuIndex < 16) {
                        drawFlag(12 + j % 8 * 14,
                                33 + j / 8 * 12, j);
                        gfx.setColor(16777215);
                        // Frames are drawn on the last flag pass (j 15), so they sit on top of all
                        // the flags: white for picked teams, blinking yellow for the cursor while
                        // picking.
                        if (pickStep > 0 && slotA < 16 && j == 15) {
                            gfx.setClip(0, 0, 132, 176);
                            gfx.drawRect(12 + slotA % 8 * 14 - 1,
                                    33 + slotA / 8 * 12 - 1, 11, 9);
                        }
                        if (pickStep > 1 && slotB < 16 && j == 15) {
                            gfx.setClip(0, 0, 132, 176);
                            gfx.drawRect(12 + slotB % 8 * 14 - 1,
                                    33 + slotB / 8 * 12 - 1, 11, 9);
                        }
                        if (pickStep < 2 && animTick % 10 < 5 && j == 15) {
                            gfx.setClip(0, 0, 132, 176);
                            gfx.setColor(16776960);
                            gfx.drawRect(12 + menuIndex % 8 * 14 - 1,
                                    33 + menuIndex / 8 * 12 - 1, 11, 9);
                        }
                        continue;
                    }
                    drawFlag(12 + j % 8 * 14, 33 + j / 8 * 12,
                            j + 16);
                    gfx.setColor(16777215);
                    if (pickStep > 0 && slotA >= 16 && j == 15) {
                        gfx.setClip(0, 0, 132, 176);
                        gfx.drawRect(12 + slotA % 8 * 14 - 1,
                                33 + (slotA - 16) / 8 * 12 - 1, 11, 9);
                    }
                    if (pickStep > 1 && slotB >= 16 && j == 15) {
                        gfx.setClip(0, 0, 132, 176);
                        gfx.drawRect(12 + slotB % 8 * 14 - 1,
                                33 + (slotB - 16) / 8 * 12 - 1, 11, 9);
                    }
                    if (pickStep < 2 && animTick % 10 < 5 && j == 15) {
                        gfx.setClip(0, 0, 132, 176);
                        gfx.setColor(16776960);
                        gfx.drawRect(12 + (menuIndex - 16) % 8 * 14 - 1,
                                33 + (menuIndex - 16) / 8 * 12 - 1, 11, 9);
                    }
                }

                // 85 is bits 64, 16, 4 and 1. Only in single matches does moving wrap between
                // pages at the row ends: right from column 7 goes to team 16 (or to 0 from the
                // second page), and left from column 0 goes to 23 (or to 7). Up and down switch
                // rows within a page.
                if (isJustPressed(85) && pickStep < 2) {
                    if (menuIndex < 16) {
                        if (isJustPressed(4)) {
                            if (menuIndex % 8 == 7) {
                                if (gameFlow == 0)
                                    menuIndex = 16;
                            } else
                                ++menuIndex;
                        } else if (isJustPressed(64)) {
                            if (menuIndex % 8 == 0) {
                                if (gameFlow == 0)
                                    menuIndex = 23;
                            } else
                                --menuIndex;
                        } else if (isJustPressed(1) && menuIndex > 7) {
                            menuIndex -= 8;
                        } else if (isJustPressed(16) && menuIndex < 8) {
                            menuIndex += 8;
                        }
                    } else if (isJustPressed(4)) {
                        if (menuIndex % 8 == 7) {
                            if (gameFlow == 0)
                                menuIndex = 0;
                        } else
                            ++menuIndex;
                    } else if (isJustPressed(64)) {
                        if (menuIndex % 8 == 0) {
                            if (gameFlow == 0)
                                menuIndex = 7;
                        } else
                            --menuIndex;
                    } else if (isJustPressed(1) && menuIndex > 23) {
                        menuIndex -= 8;
                    } else if (isJustPressed(16) && menuIndex < 24) {
                        menuIndex += 8;
                    }
                    // Every move loads the team under the cursor into the side being picked, so
                    // the panels preview it.
                    loadTeam(pickStep, menuIndex, 0);
                    if (pickStep == 0) {
                        slotA = menuIndex;
                    } else
                        slotB = menuIndex;

                    break;
                }
                if (isJustPressed(8448)) {
                    // In the cup only one team is picked; menu 207 then draws the groups.
                    if (pickStep == 0 && gameFlow == 1) {
                        slotA = menuIndex;
                        setMenuState(207);
                    } else if (pickStep == 0) {
                        slotA = menuIndex;
                        ++pickStep;
                        // After the first single-match pick, the cursor jumps to another team (1
                        // if team 0 was taken, else 0) and loads it as the second side.
                        if (menuIndex == 0) {
                            menuIndex = 1;
                            slotB = 1;
                        } else {
                            menuIndex = 0;
                            slotB = 0;
                        }
                        loadTeam(1, menuIndex, 0);
                    } else if (pickStep == 1) {
                        slotB = menuIndex;
                        if (slotA == slotB) {
                            awayKit = 1;
                            kitPair = 1;
                        }
                        kitPair = 0;
                        // Same kit clash rule as quick match: a shared first kit colour puts the
                        // second team in its alternate kit.
                        if (kitColours[0] == kitColours[1]) {
                            kitPair = 1;
                            loadTeam(1, slotB, 1);
                        }
                        setMenuState(208);
                    }
                    break;
                }
                if (isJustPressed(4096)) {
                    // Back undoes one pick and reloads the team it returns to. With nothing
                    // picked, it leaves to the main menu in the cup or to the settings menu
                    // otherwise.
                    if (pickStep > 0) {
                        --pickStep;
                        if (pickStep == 1) {
                            menuIndex = slotB;
                        } else {
                            menuIndex = slotA;
                        }
                        loadTeam(pickStep, menuIndex, 0);
                        break;
                    }
                    menuIndex = 0;
                    setMenuState(gameFlow == 1 ? 201 : 202);
                }
                break;
            }

            case 207:
                drawTitleBar(strings[53], false, true, true);
                gfx.setColor(0);
                gfx.fillRect(11, 66, 109, 53);
                drawBox(11, 66, 109, 53);
                // cupRound 0 shows the chosen group's name. A knocked-out player also sees
                // strings[73]. A finished cup plays song 7 once on entry (animTick 1) and shows
                // strings[74] and [75]; other rounds show strings[74].
                if (cupRound == 0) {
                    if (teamGroup == 0) {
                        drawText(gfx, strings[63], 65, 89, 1);
                    } else if (teamGroup == 1) {
                        drawText(gfx, strings[64], 65, 89, 1);
                    }
                } else if (knockedOut) {
                    if (teamGroup == 0) {
                        drawText(gfx, strings[63], 65, 81, 1);
                    } else if (teamGroup == 1) {
                        drawText(gfx, strings[64], 65, 81, 1);
                    }
                    drawText(gfx, strings[73], 65, 91, 1);
                } else if (cupRound == 6) {
                    if (animTick == 1)
                        playSong(7);
                    drawText(gfx, strings[74], 65, 81, 1);
                    drawText(gfx, strings[75], 65, 91, 1);
                } else {
                    drawText(gfx, strings[74], 65, 91, 1);
                }
                if (isJustPressed(256) || isJustPressed(8192)) {
                    // Knocked out returns to the main menu, and after the groups (3) or the final
                    // (6) the knockout tree follows. Only cupRound 0 goes on to draw the groups.
                    if (knockedOut) {
                        setMenuState(201);
                        break;
                    }
                    if (cupRound == 3 || cupRound == 6) {
                        setMenuState(212);
                        break;
                    }
                    if (cupRound != 0) break;
                    // This draws four groups of four, with group j holding groupOrder[4j..4j+3],
                    // offset by 16 for the second team group. Round i uses ROUND_PAIRS[i]; for
                    // example, round 1 stores fixtures 2 and 3 as team 0 v 2 and team 1 v 3 of
                    // each group.
                    groupOrder = shuffleOrder(16);
                    for (int i = 0; i < 3; ++i) {
                        for (int j = 0; j < 4; ++j) {
                            for (int k = 0; k < 4; ++k) {
                                // userGroup ends up as the group that holds the player's team.
                                if (slotA == groupOrder[j * 4 + k]
                                        + (teamGroup == 1 ? 16 : 0)) {
                                    userGroup = j;
                                }
                                fixtures[j][i * 2 + k / 2][k % 2] = (byte) (groupOrder[j * 4 + ROUND_PAIRS[i][k]]
                                        + (teamGroup == 1 ? 16 : 0));
                            }
                        }
                    }
                    // The table first shows the player's own group.
                    shownGroup = userGroup;
                    setMenuState(211);
                    break;
                }
                break;

            case 208:
                // Created here because the kit model is drawn on this screen's first frame.
                ensureKitModel();
                drawTitleBar(strings[57], true, true, false);
                gfx.setClip(0, 0, 132, 176);
                gfx.setColor(8355711);
                gfx.fillRect(14, 36, 104, 48);
                gfx.setColor(0);
                gfx.fillRect(14, 84, 104, 12);
                drawBox(14, 36, 104, 60);
                drawBlinkArrows(65, 84, 40);
                drawText(gfx, strings[41 + homeKit], 40, 87, 1);
                drawText(gfx, strings[41 + awayKit], 92, 87, 1);
                drawText(gfx, shortNames[slotA], 22, 44, 0);
                drawFlag(42, 43, slotA);
                drawText(gfx, shortNames[slotB], 110, 44, 2);
                drawFlag(79, 43, slotB);
                gfx.setClip(0, 0, 132, 176);
                // The model animates on odd ticks only, at half the frame rate.
                if (stateTicks % 2 == 1)
                    kitModel.animate();

                // The same model is drawn twice: palette 0 for the first team and palette 1 for
                // the second.
                for (int i = 0; i < 2; ++i) {
                    kitModel.setAnim(31, false);
                    kitModel.sprite.draw(gfx, 35 + i * 56, 80, kitModel.flipX,
                            kitModel.flipY, kitModel.frame, i);
                }
                if (isJustPressed(64) || isJustPressed(4)) {
                    if (isJustPressed(64)) {
                        // kitPair 0-3 chooses normal or alternate kit per side. The first team
                        // uses kitPair / 2 and the second uses kitPair % 2, so 3 puts both in
                        // alternate kits.
                        kitPair = wrapIndex(--kitPair, 4);
                    } else if (isJustPressed(4)) {
                        kitPair = wrapIndex(++kitPair, 4);
                    }
                    homeKit = kitPair / 2;
                    awayKit = kitPair % 2;
                    // Both teams are reloaded so their colours follow the new pair.
                    loadTeam(0, slotA, homeKit);
                    loadTeam(1, slotB, awayKit);
                } else if (isJustPressed(256) || isJustPressed(8192)) {
                    // Normal match mode. Quick matches skip the lineup and start loading; other
                    // matches show the lineup first.
                    matchMode = 0;
                    kitModel = null;
                    if (quickMatch) {
                        setState(6);
                    } else {
                        setMenuState(52);
                    }
                } else if (isJustPressed(4096)) {
                    // Back leaves to the main menu in the cup or after a quick match. In a single
                    // match it returns to picking the second team.
                    if (gameFlow == 1) {
                        setMenuState(201);
                    } else if (quickMatch) {
                        setMenuState(201);
                    } else {
                        setMenuState(206);
                        pickStep = 1;
                    }
                }
                break;

            case 210: {
                int lineCount = 0;
                drawTitleBar(strings[55], false, true, true);
                drawBand(30, 120);
                gfx.drawImage(menuPhoto, 5, 130, 0);
                drawText(gfx, shortNames[slotA], 20, 40, 0);
                drawText(gfx, shortNames[slotB], 112, 40, 2);
                drawFlag(5, 38, slotA);
                drawFlag(116, 38, slotB);
                drawText(gfx, new StringBuffer().append("")
                        .append(Match.home.goals).toString(),
                        33, 54, 2);
                drawText(gfx, new StringBuffer().append("")
                        .append(Match.away.goals).toString(),
                        99, 54, 0);
                // Rows are the 8 statistic rows plus one per goal, with goals capped at 100 to
                // match eventLog.
                lineCount = Match.home.goals + Match.away.goals > 100 ? 108
                        : 8 + Match.home.goals + Match.away.goals;
                --scrollOffset;
                // When the last row scrolls above y 65, the list restarts at 125.
                if (scrollOffset + lineCount * 12 + 3 < 65)
                    scrollOffset = 125;

                for (int i = 0; i < lineCount; ++i) {
                    // Only rows inside the 65..125 window are drawn.
                    if (scrollOffset + i * 12 + 3 < 65 || scrollOffset + i * 12
                            + 3 > 125)
                        continue;

                    // The first 8 rows take their labels from strings[125] to [132].
                    if (i < 8)
                        drawText(gfx, strings[125 + i], 66,
                                scrollOffset + i * 12 + 3, 1);

                    // Row 6 is pass accuracy in percent: 12 of 20 passes gives 100 * 12 / 20 =
                    // 60%, and no passes gives 0%.
                    if (i == statPassesDone) {
                        drawText(gfx, new StringBuffer().append("")
                                .append(teamStats[0][statPasses] == 0 ? 0
                                        : 100 * teamStats[0][statPassesDone]
                                                / teamStats[0][statPasses])
                                .append('%').toString(), 4, scrollOffset + i
                                * 12 + 3, 0);
                        drawText(gfx, new StringBuffer().append("")
                                .append(teamStats[1][statPasses] == 0 ? 0
                                        : 100 * teamStats[1][statPassesDone]
                                                / teamStats[1][statPasses])
                                .append('%').toString(), 128, scrollOffset + i
                                * 12 + 3, 2);
                        continue;
                    }
                    // Row 7 shows tackles won as a percent of tackles; with none won it shows 0%.
                    if (i == 7) {
                        drawText(gfx, new StringBuffer().append("")
                                .append(teamStats[0][statTacklesWon] == 0 ? 0
                                        : 100 * teamStats[0][statTacklesWon]
                                                / teamStats[0][statTackles])
                                .append('%').toString(), 4, scrollOffset + i
                                * 12 + 3, 0);
                        drawText(gfx, new StringBuffer().append("")
                                .append(teamStats[1][statTacklesWon] == 0 ? 0
                                        : 100 * teamStats[1][statTacklesWon]
                                                / teamStats[1][statTackles])
                                .append('%').toString(), 128, scrollOffset + i
                                * 12 + 3, 2);
                        continue;
                    }
                    if (i > 7) {
                        // Goal rows read eventLog entry i - 8. When the scoring side differs from
                        // the scorer's team, the line starts with OG. Home names come from
                        // positionNames and away names from playerLastNames[1].
                        int n6 = i - 8;
                        String string = "";
                        if (eventLog[n6][0] != eventLog[n6][2]) {
                            string = new StringBuffer().append(string)
                                    .append("OG ").toString();
                            string = eventLog[n6][2] == 0
                                    ? new StringBuffer().append(string)
                                            .append(positionNames[eventLog[n6][1]])
                                            .append(" ").toString()
                                    : new StringBuffer()
                                            .append(string)
                                            .append(
                                                    playerLastNames[1][eventLog[n6][1]])
                                            .append(" ").toString();
                        } else if (eventLog[n6][0] == 0)
                            string = new StringBuffer().append(string)
                                    .append(positionNames[eventLog[n6][1]])
                                    .append(" ").toString();
                        else {
                            string = new StringBuffer().append(string)
                                    .append(playerLastNames[1][eventLog[n6][1]])
                                    .append(" ").toString();
                        }
                        String string2;
                        // -1 marks a shootout goal. Otherwise the minute and zero-padded seconds
                        // follow, as 23:05 for minute 23, second 5.
                        if (eventLog[n6][3] == -1) {
                            string2 = new StringBuffer().append(string)
                                    .append(" PEN").toString();
                        } else if (eventLog[n6][4] < 10) {
                            string2 = new StringBuffer().append(string)
                                    .append(" ").append(eventLog[n6][3])
                                    .append(":0").append(eventLog[n6][4])
                                    .append("   ").toString();
                        } else {
                            string2 = new StringBuffer().append(string)
                                    .append(" ").append(eventLog[n6][3])
                                    .append(":").append(eventLog[n6][4])
                                    .append("   ").toString();
                        }

                        drawText(gfx, new StringBuffer().append("")
                                .append(string2).toString(), 66,
                                scrollOffset + i * 12 + 3, 1);
                    } else {
                        drawText(gfx, new StringBuffer()
                                .append("").append(teamStats[0][i]).toString(), 4,
                                scrollOffset + i * 12 + 3, 0);
                        drawText(gfx, new StringBuffer()
                                .append("").append(teamStats[1][i]).toString(),
                                128, scrollOffset + i * 12 + 3, 2);
                    }
                }
                // Confirm: single matches return to the main menu. In the cup the results are
                // written and the results screen 214 opens.
                if (isJustPressed(8448)) {
                    if (gameFlow == 0) {
                        setMenuState(201);
                        break;
                    }
                    // Group rounds give every side of the round's two fixtures in each group a
                    // score. The player's team scores Match.home.goals and its opponent
                    // Match.away.goals, whichever side they stand on; every other side gets a
                    // random 0 to 4.
                    if (cupRound < 3) {
                        for (int i = 0; i < 4; ++i) {
                            for (int j = 0; j < 4; ++j) {
                                if (fixtures[i][cupRound * 2 + j / 2][j % 2] == slotA) {
                                    fixtures[i][cupRound * 2 + j / 2][2 + j
                                            % 2] = (byte) Match.home.goals;
                                } else if (fixtures[i][cupRound * 2 + j / 2][j
                                        % 2] == slotB) {
                                    fixtures[i][cupRound * 2 + j / 2][2 + j
                                            % 2] = (byte) Match.away.goals;
                                } else {
                                    fixtures[i][cupRound * 2 + j / 2][2 + j
                                            % 2] = (byte) randomRange(0, 4);
                                }
                            }
                        }
                        setMenuState(214);
                        break;
                    }
                    // Knockout: the player's fixture takes the real score, arranged by the side
                    // slotA occupies. The other fixtures get random scores.
                    for (int i = 0; i < fixtureCount; ++i) {
                        if (fixtures[cupRound - 3][i][0] == slotA) {
                            fixtures[cupRound - 3][i][2] = (byte) Match.home.goals;
                            fixtures[cupRound - 3][i][3] = (byte) Match.away.goals;
                            continue;
                        }
                        if (fixtures[cupRound - 3][i][1] == slotA) {
                            fixtures[cupRound - 3][i][3] = (byte) Match.home.goals;
                            fixtures[cupRound - 3][i][2] = (byte) Match.away.goals;
                            continue;
                        }
                        fixtures[cupRound - 3][i][2] = (byte) randomRange(0, 4);
                        fixtures[cupRound - 3][i][3] = (byte) randomRange(0, 4);
                        // knockout games cannot end in a draw
                        if (fixtures[cupRound - 3][i][2] == fixtures[cupRound - 3][i][3])
                            fixtures[cupRound - 3][i][2]++;
                    }
                    setMenuState(214);
                }
                break;
            }

            case 211: {
                drawTitleBar(strings[60], true, true, false);
                gfx.setClip(0, 0, 132, 176);
                gfx.setColor(16777215);
                gfx.fillRect(0, 30, 132, 1);
                gfx.fillRect(0, 41, 132, 1);
                gfx.setColor(0);
                gfx.fillRect(0, 31, 132, 10);
                drawBlinkArrows(65, 30, 24);
                // The header is strings[66] plus a group letter, where 65 + shownGroup gives A to
                // D.
                drawText(gfx, new StringBuffer().append(strings[66]).append(" ")
                        .append((char) (65 + shownGroup)).toString(), 66, 33, 1);
                gfx.setClip(0, 0, 132, 176);
                gfx.setColor(0);
                gfx.fillRect(11, 77, 109, 53);
                gfx.setClip(0, 0, 132, 176);
                gfx.setColor(8355711);
                gfx.fillRect(14, 87, 103, 40);
                gfx.setClip(0, 0, 132, 176);
                gfx.setColor(0);
                // Grid of 4 team rows 10 pixels apart and 6 number columns 13 pixels apart,
                // starting at x 39.
                for (int i = 1; i < 4; ++i)
                    gfx.drawLine(11, 87 + i * 10, 120, 87 + i * 10);

                for (int i = 0; i < 6; ++i)
                    gfx.drawLine(39 + i * 13, 87, 39 + i * 13, 129);

                // Headings strings[23] to [28] label the six table columns filled by tallyMatch:
                // points, wins, losses, draws, goals for and goals against.
                for (int i = 0; i < 6; ++i)
                    drawText(gfx, strings[23 + i], 39 + i * 13 + 7, 79, 1);

                drawBox(11, 77, 109, 53);
                short[][] table = new short[4][7];
                int[] order = new int[4];
                // order lists the group's positions, best first; the flags and numbers follow it.
                computeRanking(shownGroup, table, order);
                for (int l = 0; l < 4; ++l) {
                    // The player's flag is hidden on 2 of every 4 frames so that it blinks. slotA
                    // % 16 compares it with the 0-15 positions of the draw.
                    if (slotA % 16 != groupOrder[shownGroup * 4 + order[l]]
                            || animTick % 4 >= 0 && animTick % 4 < 2) {
                        drawFlag(19, 88 + l * 10, groupOrder[shownGroup
                                * 4 + order[l]]
                                + (teamGroup == 1 ? 16 : 0));
                    }
                }
                // Values are right-aligned inside each 13-pixel column.
                for (int l = 0; l < 6; ++l) {
                    for (int j = 0; j < 4; ++j) {
                        drawText(gfx, new StringBuffer().append("").append(
                                table[order[j]][l]).toString(), 39 + l * 13
                                + 11, 87 + j * 10 + 2, 2);
                    }
                }
                // Left and right switch between groups A to D, wrapping.
                if (isJustPressed(64)) {
                    shownGroup = wrapIndex(--shownGroup, 4);
                } else if (isJustPressed(4)) {
                    shownGroup = wrapIndex(++shownGroup, 4);
                } else if (isJustPressed(256) || isJustPressed(8192)) {
                    // Before the groups finish, the opponent is the other side of the player's
                    // fixture this round. Group games allow neither extra time nor penalties, and
                    // 8 results (4 groups x 2) are listed afterwards.
                    if (cupRound < 3) {
                        extraTimeAllowed = false;
                        penaltiesAllowed = false;
                        for (int l = 0; l < 4; ++l) {
                            if (fixtures[userGroup][cupRound * 2 + l / 2][l
                                    % 2] == slotA) {
                                slotB = fixtures[userGroup][cupRound * 2
                                        + l / 2][1 - l % 2];
                            }
                        }
                        loadTeam(1, slotB, 0);
                        setMenuState(213);
                        fixtureCount = 8;
                    } else {
                        // After the groups, knockout games allow extra time and penalties, and the
                        // player is out when ranked third or fourth.
                        extraTimeAllowed = true;
                        penaltiesAllowed = true;
                        computeRanking(userGroup, table, order);
                        knockedOut = groupOrder[userGroup * 4 + order[2]] == slotA
                                % 16
                                || groupOrder[userGroup * 4 + order[3]] == slotA % 16;
                        // Quarter-finals: the winner of group l is side 0 of fixture l and the
                        // runner-up is side 1 of fixture 3 - l, so group A's winner meets group
                        // D's runner-up.
                        for (int l = 0; l < 4; ++l) {
                            computeRanking(l, table, order);
                            fixtures[0][l][0] = (byte) (groupOrder[l * 4 + order[0]]
                                    + (teamGroup == 1 ? 16 : 0));
                            fixtures[0][3 - l][1] = (byte) (groupOrder[l * 4
                                    + order[1]] + (teamGroup == 1 ? 16 : 0));
                        }
                        setMenuState(207);
                    }
                } else if (isJustPressed(4096)) {
                    setMenuState(201);
                }
                break;
            }

            case 212:
                drawTitleBar(strings[53], true, true, false);
                gfx.setColor(0);
                gfx.fillRect(0, 28, 132, 86);
                gfx.setColor(9672088);
                // The tree is built bottom up: four brackets for the quarter-final pairs, two for
                // the semi-finals and one for the final.
                for (int i = 0; i < 4; ++i)
                    drawBracket(22 + i * 26, 86, 7);

                for (int i = 0; i < 2; ++i)
                    drawBracket(36 + i * 52, 66, 12);

                drawBracket(63, 46, 25);
                gfx.setColor(16777215);
                // Quarter-final flags, paired from fixtures[0].
                for (int i = 0; i < 8; ++i)
                    drawFlag(11 + i * 13, 94, fixtures[0][i / 2][i % 2]);

                // A later round's flags show only once that round is reached. Until then each slot
                // is a plain block in the white set above.
                if (cupRound > 3) {
                    drawFlag(18, 74, fixtures[1][0][0]);
                    drawFlag(44, 74, fixtures[1][0][1]);
                    drawFlag(70, 74, fixtures[1][1][0]);
                    drawFlag(96, 74, fixtures[1][1][1]);
                } else {
                    gfx.fillRect(18, 74, 10, 6);
                    gfx.fillRect(44, 74, 10, 6);
                    gfx.fillRect(70, 74, 10, 6);
                    gfx.fillRect(96, 74, 10, 6);
                }
                if (cupRound > 4) {
                    drawFlag(32, 54, fixtures[2][0][0]);
                    drawFlag(84, 54, fixtures[2][0][1]);
                } else {
                    gfx.fillRect(32, 54, 10, 6);
                    gfx.fillRect(84, 54, 10, 6);
                }
                if (cupRound > 5) {
                    drawFlag(59, 34, fixtures[3][0][0]);
                } else
                    gfx.fillRect(59, 34, 10, 6);

                if (isJustPressed(256) || isJustPressed(8192)) {
                    // After the final, the cup is cleared and saved as round 0 before the main
                    // menu opens.
                    if (cupRound == 6) {
                        cupRound = 0;
                        persistState(true);
                        setMenuState(201);
                        break;
                    }
                    // Round 3 (quarter-finals) has 4 fixtures, round 4 has 2 and round 5 has 1.
                    // The opponent is found among this round's fixtures.
                    if (cupRound == 3) {
                        fixtureCount = 4;
                    } else {
                        fixtureCount = cupRound == 4 ? 2 : 1;
                    }
                    for (int l = 0; l < fixtureCount * 2; ++l) {
                        if (fixtures[cupRound - 3][l / 2][l % 2] == slotA) {
                            slotB = fixtures[cupRound - 3][l / 2][1 - l % 2];
                        }
                    }
                    loadTeam(1, slotB, 0);
                    setMenuState(213);
                } else if (isJustPressed(4096)) {
                    setMenuState(201);
                }
                break;

            case 213:
                drawTitleBar(strings[61], false, true, true);
                gfx.setColor(0);
                gfx.fillRect(11, 77, 109, 53);
                gfx.setColor(8355711);
                gfx.fillRect(11, 77, 109, 41);
                drawBox(11, 77, 109, 53);
                drawFlag(24, 87, slotA);
                drawFlag(94, 87, slotB);
                drawText(gfx, shortNames[slotA], 30, 99, 1);
                drawText(gfx, shortNames[slotB], 99, 99, 1);
                drawText(gfx, strings[3], 66, 90, 1);
                // In the cup, the round name comes from strings[67 + cupRound].
                if (gameFlow == 1)
                    drawText(gfx, strings[67 + cupRound], 66, 122, 1);

                if (isJustPressed(256) || isJustPressed(8192)) {
                    // Kit clash check before the kit screen, as in quick matches.
                    kitPair = 0;
                    if (kitColours[0] == kitColours[1]) {
                        kitPair = 1;
                        loadTeam(1, slotB, 1);
                    }
                    setMenuState(208);
                }
                break;

            case 214:
                drawTitleBar(strings[56], false, true, false);
                gfx.setColor(8355711);
                gfx.fillRect(11, 44, 109, 53);
                drawBox(11, 44, 109, 53);
                if (cupRound < 3) {
                    // Scroll arrows bob by 2 pixels on alternate pairs of frames. They appear only
                    // in group rounds, where 8 results are listed 4 at a time.
                    int l = (frameCounter & 3L) > 1L ? 0 : 2;
                    if (menuIndex > 0) {
                        drawArrow(gfx, 65, 40 - l, 0);
                    }
                    if (menuIndex < fixtureCount - 4) {
                        drawArrow(gfx, 65, 100 + l, 2);
                    }
                }
                gfx.setColor(16777215);
                for (int l = 0; l < 4; ++l) {
                    int group;
                    int fixture;
                    if (l >= fixtureCount) continue;
                    if (cupRound < 3) {
                        // Group rounds list two fixtures per group, so row r shows group r / 2,
                        // fixture cupRound * 2 + r % 2.
                        group = (menuIndex + l) / 2;
                        fixture = cupRound * 2 + (menuIndex + l) % 2;
                    } else {
                        // Knockout rounds list their own fixtures directly.
                        group = cupRound - 3;
                        fixture = menuIndex + l;
                    }
                    drawText(gfx, new StringBuffer().append("").append(
                            fixtures[group][fixture][2]).toString(), 60,
                            49 + l * 12, 1);
                    drawText(gfx, "-", 66, 49 + l * 12, 1);
                    drawText(gfx, new StringBuffer().append("").append(
                            fixtures[group][fixture][3]).toString(), 72,
                            49 + l * 12, 1);
                    // The player's flags blink here as they do on the group table.
                    if (fixtures[group][fixture][0] != slotA || animTick
                            % 4 >= 0 && animTick % 4 < 2) {
                        drawFlag(31, 48 + l * 12, fixtures[group][fixture][0]);
                    }
                    if (fixtures[group][fixture][1] != slotA || animTick
                            % 4 >= 0 && animTick % 4 < 2) {
                        drawFlag(83, 48 + l * 12, fixtures[group][fixture][1]);
                    }
                }
                // menuIndex is the first visible row and is kept within 0..fixtureCount - 4. With
                // 4 or fewer fixtures it stays 0.
                if (isJustPressed(1)) {
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = 0;
                    }
                } else if (isJustPressed(16)) {
                    ++menuIndex;
                    if (menuIndex > fixtureCount - 4) {
                        menuIndex = fixtureCount - 4;
                    }
                    if (menuIndex < 0) {
                        menuIndex = 0;
                    }
                }
                if (isJustPressed(8448)) {
                    // Moves to the next round. From the knockout rounds, each fixture's winner
                    // fills slot l % 2 of fixture l / 2 in the next round, and a level score sends
                    // side 0 through. The player is out unless slotA is among the winners.
                    ++cupRound;
                    shownGroup = userGroup;
                    if (cupRound > 3) {
                        knockedOut = true;
                        for (int l = 0; l < fixtureCount; ++l) {
                            if (fixtures[cupRound - 4][l][2] >= fixtures[cupRound - 4][l][3]) {
                                fixtures[cupRound - 3][l / 2][l % 2] = fixtures[cupRound - 4][l][0];
                            } else {
                                fixtures[cupRound - 3][l / 2][l % 2] = fixtures[cupRound - 4][l][1];
                            }
                            if (fixtures[cupRound - 3][l / 2][l % 2] == slotA)
                                knockedOut = false;
                        }
                        if (knockedOut || cupRound == 6) {
                            setMenuState(207);
                        } else {
                            setMenuState(212);
                        }
                    } else {
                        setMenuState(211);
                    }
                    // After the last group round, the ranking decides whether the player is out
                    // (third or fourth place).
                    if (cupRound == 3) {
                        short[][] table = new short[4][7];
                        int[] order = new int[4];
                        computeRanking(userGroup, table, order);
                        knockedOut = groupOrder[userGroup * 4 + order[2]] == slotA
                                % 16
                                || groupOrder[userGroup * 4 + order[3]] == slotA % 16;
                    }
                    // Progress is saved after group rounds, and in the knockout only while still
                    // in and before the cup ends. A won cup (6) is saved as reset by menu 212
                    // instead.
                    if (cupRound < 3) {
                        persistState(true);
                    } else if (cupRound <= 5 && !knockedOut) {
                        persistState(true);
                    }
                }
                break;

            case 215:
                drawTitleBar(strings[32], true, true, false);
                // Five help pages, strings[77] to [81]. 8260 (8192, 64, 4) pages forward with
                // wrap, and 4352 (4096, 256) returns to the options.
                drawScrollText(strings[77 + menuIndex], 66, 58, 20, 0, 176, 1);
                if (isJustPressed(8260)) {
                    ++menuIndex;
                    if (menuIndex > 4) {
                        menuIndex = 0;
                    }
                } else if (isJustPressed(4352))
                    setMenuState(204);

                break;

            case 216:
                // exitChoice 1 titles the screen as quitting the game, and 0 as ending the match.
                if (exitChoice == 1) {
                    drawTitleBar(strings[17], true, true, true);
                } else {
                    drawTitleBar(strings[36], true, true, true);
                }
                drawListBox(15, 45, 102, 2, 10, 82);
                for (int i = 0; i < 2; ++i)
                    drawText(gfx, strings[45 + i], 66, listTop + i * 12 + 3, 1);

                moveSelection(2);
                if (isJustPressed(256) || isJustPressed(8192)) {
                    // Row 1 cancels back to the pause or main menu. Row 0 ends the match or quits
                    // the game.
                    if (menuIndex == 1) {
                        if (fromPause) {
                            setMenuState(217);
                        } else {
                            setMenuState(201);
                        }
                    } else if (exitChoice == 0) {
                        // exitToMenu opens menu 210, which the next call replaces with the main
                        // menu, so ending from pause skips the statistics screen.
                        exitToMenu();
                        setMenuState(201);
                        fromPause = false;
                    } else {
                        quit();
                    }
                } else if (isJustPressed(4096)) {
                    if (fromPause) {
                        setMenuState(217);
                    } else {
                        setMenuState(201);
                    }
                }
                break;

            case 217:
                // Pause rows: 0 resumes, 1 opens the options, 2 ends the match and 3 quits.
                drawTitleBar(strings[52], true, true, true);
                drawListBox(15, 45, 102, 4, 10, 82);
                for (int i = 0; i < 4; ++i)
                    drawText(gfx, strings[34 + i], 66, listTop + i * 12 + 3, 1);

                moveSelection(4);
                // Back resumes the match at once.
                if (isJustPressed(4096)) {
                    setState(4);
                    fromPause = false;
                } else if (isJustPressed(8448)) {
                    switch (menuIndex) {
                        case 0:
                            // Resume goes back to the replay if the pause came from one, otherwise
                            // to the match.
                            if (resumeScreen < 0) {
                                setState(4);
                            } else {
                                setMenuState(resumeScreen);
                                resumeScreen = -1;
                            }
                            fromPause = false;
                            break;
                        case 1:
                            setMenuState(204);
                            break;
                        case 2:
                            exitChoice = 0;
                            setMenuState(216);
                            break;
                        case 3:
                            exitChoice = 1;
                            setMenuState(216);
                            break;
                    }
                }
                break;

            case 218:
                drawTitleBar(strings[62], true, true, true);
                drawListBox(15, 45, 102, 2, 10, 82);
                for (int i = 0; i < 2; ++i)
                    drawText(gfx, strings[63 + i], 66, listTop + i * 12 + 3, 1);

                moveSelection(2);
                if (isJustPressed(256) || isJustPressed(8192)) {
                    // Group choice: row 0 takes teams 0-15 and row 1 teams 16-31, then the cup
                    // new/continue menu opens.
                    if (menuIndex == 0) {
                        teamGroup = 0;
                        slotBase = 0;
                        slotA = 0;
                        slotB = 0;
                    } else {
                        slotBase = 16;
                        slotA = 16;
                        slotB = 16;
                        teamGroup = 1;
                    }
                    setMenuState(203);
                } else if (isJustPressed(4096)) {
                    setMenuState(201);
                }
                break;
        }
        // Every menu ends with the full clip restored and animTick advanced, which drives the
        // blinking.
        resetClip();
        ++animTick;
    }

    /** Restores the normal full-screen clip. */
    public static final void resetClip() {
        gfx.setClip(0, 0, 132, 176);
    }

    /**
     * Creates the model used by the kit and team screens if it does not
     * exist yet.
     */
    private static void ensureKitModel() {
        if (kitModel != null) {
            return;
        }
        // A player object facing direction 4 with sprite 0, posed in animation 31, as the kit and
        // lineup screens draw it.
        kitModel = new Camera();
        kitModel.facing = 4;
        kitModel.sprite = Sprite.all[0];
        kitModel.setAnim(31, false);
    }

    /**
     * Draws a tiny directional arrow used by menu navigation.
     *
     * @param graphics target graphics object
     * @param x marker x position
     * @param y marker y position
     * @param type marker direction type
     */
    public static final void drawArrow(Graphics graphics, int x,
            int y, int type) {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(16777215);
        // Type 0 points up, 1 right, 2 down and 3 left. Each arrow is a small triangle of 4 lines
        // with its tip 2 pixels from (x, y).
        switch (type) {
            case 0:
                graphics.drawLine(x, y - 2, x, y - 2);
                graphics.drawLine(x - 1, y - 1, x + 1, y - 1);
                graphics.drawLine(x - 2, y, x + 2, y);
                graphics.drawLine(x - 3, y + 1, x + 3, y + 1);
                break;

            case 1:
                graphics.drawLine(x - 1, y - 3, x - 1, y + 3);
                graphics.drawLine(x, y - 2, x, y + 2);
                graphics.drawLine(x + 1, y - 1, x + 1, y + 1);
                graphics.drawLine(x + 2, y, x + 2, y);
                break;

            case 2:
                graphics.drawLine(x, y + 2, x, y + 2);
                graphics.drawLine(x - 1, y + 1, x + 1, y + 1);
                graphics.drawLine(x - 2, y, x + 2, y);
                graphics.drawLine(x - 3, y - 1, x + 3, y - 1);
                break;

            case 3:
                graphics.drawLine(x + 1, y - 3, x + 1, y + 3);
                graphics.drawLine(x, y - 2, x, y + 2);
                graphics.drawLine(x - 1, y - 1, x - 1, y + 1);
                graphics.drawLine(x - 2, y, x - 2, y);
                break;
        }
    }

    /**
     * Draws one team flag from the flag icon atlas.
     *
     * @param x icon x position
     * @param y icon y position
     * @param index icon index
     */
    static final void drawFlag(int x, int y, int index) {
        // The atlas holds flags in columns of 6, each 10x8 pixels, and uses cell index + 1. Team 7
        // uses cell 8: column 8 / 6 = 1 and row 8 % 6 = 2, so the atlas is shifted by 10 and 16.
        // Anchor 20 is top-left.
        gfx.setClip(x, y, 10, 8);
        gfx.drawImage(flagImage, x - (index + 1) / 6 * 10, y - (index + 1) % 6
                * 8, 20);
        resetClip();
    }

    /**
     * Draws a compact attribute meter.
     *
     * @param value current meter value
     * @param max maximum meter value
     * @param x meter x position
     * @param y meter y position
     */
    private static void drawMeter(int value, int max, int x,
            int y) {
        // A 30x5 outline with an inner 28 pixels split between fill and background: value 3 of max
        // 4 fills 3 * 28 / 4 = 21 pixels, leaving 7.
        gfx.setClip(x, y, 132, 176);
        gfx.setColor(16775902);
        gfx.drawRect(x, y, 29, 4);
        int w = value * 28 / max;
        gfx.setColor(16685312);
        gfx.fillRect(x + 1, y + 1, w, 3);
        gfx.setColor(3750265);
        gfx.fillRect(x + 1 + w, y + 1, 28 - w, 3);
    }

    /**
     * Draws a bracket joining two slots of the knockout tree.
     *
     * @param x center x position
     * @param y center y position
     * @param w half width of the bracket
     */
    static final void drawBracket(int x, int y, int w) {
        // A bar 2w + 2 wide at y, with a leg down at each end and a stem up from the centre,
        // linking two flags below to one above.
        gfx.fillRect(x - w, y, 2 * w + 2, 2);
        gfx.fillRect(x - w, y + 2, 2, 5);
        gfx.fillRect(x + w, y + 2, 2, 5);
        gfx.fillRect(x, y - 5, 2, 5);
    }

    /**
     * Draws the top/bottom title strip used by normal menu screens.
     *
     * @param title title text
     * @param left true draws the left softkey label
     * @param right true draws the right softkey label
     * @param flag unused
     */
    private void drawTitleBar(String title, boolean left,
            boolean right, boolean flag) {
        gfx.setClip(0, 0, 132, 176);
        // The header image fills the area below the 20-pixel top bar, and both bars are then
        // painted black.
        gfx.drawImage(headerImage, 0, 20, 0);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 132, 20);
        gfx.setColor(0);
        gfx.fillRect(0, 166, 132, 10);
        drawText(gfx, title, 66, 5, 1, 1);
        // The left label is strings[30] in a cup not entered from pause, else strings[43]. The
        // right label is strings[44].
        if (left)
            drawText(gfx, strings[gameFlow == 1 && !fromPause ? 30 : 43],
                    3, 168, 0);

        if (right)
            drawText(gfx, strings[44], 129, 168, 2);

        gfx.setClip(0, 0, 132, 176);
    }

    /**
     * Applies one match result to a group table.
     *
     * @param ss table to modify
     * @param a first team row
     * @param b second team row
     * @param scoreA first team score
     * @param scoreB second team score
     */
    final static void tallyMatch(short[][] ss, byte a, byte b,
            byte scoreA, byte scoreB) {
        // Columns: 0 points, 1 wins, 2 losses, 3 draws, 4 goals for, 5 goals against. A 2-1 win
        // gives a 3 points and a win, and gives b a loss; a has 2 for and 1 against, b has 1 for
        // and 2 against.
        if (scoreA > scoreB) {
            ss[a][0] += 3;
            ++ss[a][1];
            ++ss[b][2];
        } else if (scoreA == scoreB) {
            ++ss[a][0];
            ++ss[b][0];
            ++ss[a][3];
            ++ss[b][3];
        } else {
            ss[b][0] += 3;
            ++ss[a][2];
            ++ss[b][1];
        }

        ss[a][4] += scoreA;
        ss[a][5] += scoreB;
        ss[b][4] += scoreB;
        ss[b][5] += scoreA;
    }

    /**
     * Creates a shuffled index array for the group draw.
     *
     * @param count number of indexes to create
     * @return shuffled index array
     */
    final static byte[] shuffleOrder(int count) {
        byte[] array = new byte[count];
        for (int i = 0; i < count; ++i) {
            array[i] = (byte) i;
        }
        // Swaps each position with a random one from the whole array, leaving a permutation of
        // 0..count-1.
        for (int i = 0; i < count; ++i) {
            int randix = randomRange(0, count - 1);
            byte temp = array[i];
            array[i] = array[randix];
            array[randix] = temp;
        }
        return array;
    }

    /**
     * Ranks the teams of a group by points, goal difference and goals
     * scored.
     *
     * @param group group index
     * @param ss temporary team table
     * @param result output order indexes
     */
    final static void computeRanking(int group, short[][] ss,
            int[] result) {
        // Column 6 marks teams that already have a place.
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 7; ++j) {
                ss[i][j] = 0;
            }
        }
        // Only rounds already played are counted, two fixtures per round, so cupRound * 2 in all.
        // Fixture k pairs the ROUND_PAIRS[k / 2] entries at k % 2 * 2 and k % 2 * 2 + 1.
        for (int k = 0; k < cupRound * 2; ++k) {
            tallyMatch(ss, ROUND_PAIRS[k / 2][k % 2 * 2], ROUND_PAIRS[k / 2][k % 2 * 2 + 1], fixtures[group][k][2], fixtures[group][k][3]);
        }
        for (int i = 0; i < 4; ++i) {
            ss[i][6] = 0;
        }
        // Each pass picks the best unplaced row by points, then goal difference, then goals for. A
        // full tie goes to the later row, because the last comparison uses >=.
        for (int i = 0; i < 4; ++i) {
            result[i] = -1;
            for (int j = 0; j < 4; ++j) {
                if (ss[j][6] == 0) {
                    if (result[i] == -1) {
                        result[i] = j;
                        continue;
                    }
                    if (ss[j][0] > ss[result[i]][0]) {
                        result[i] = j;
                        continue;
                    }
                    if (ss[j][0] < ss[result[i]][0])
                        continue;
                    if (ss[j][4] - ss[j][5] > ss[result[i]][4]
                            - ss[result[i]][5]) {
                        result[i] = j;
                        continue;
                    }
                    if (ss[j][4] - ss[j][5] < ss[result[i]][4]
                            - ss[result[i]][5])
                        continue;
                    if (ss[j][4] >= ss[result[i]][4]) {
                        result[i] = j;
                    }
                }
            }
            // Marked as placed so that later passes skip it.
            ss[result[i]][6] = 1;
        }
    }

    /**
     * Reads or writes the saved cup progress in the RMS store.
     *
     * @param save true writes current values, false loads saved values
     */
    final static void persistState(boolean save) {
        RecordStore store = null;
        // The record is 118 bytes: minutes, difficulty, slotA, cupRound, the knocked-out flag and
        // userGroup, then 16 bytes of groupOrder, then fixtures as 4 x 6 x 4 = 96 bytes. Each
        // team group has its own store, named by strings[0] or strings[1].
        byte[] buf = new byte[118];
        try {
            if (teamGroup == 0) {
                store = RecordStore.openRecordStore(strings[0], true);
            } else if (teamGroup == 1) {
                store = RecordStore.openRecordStore(strings[1], true);
            }
            // Saving writes record 1, adding it if the store is empty. Loading happens only when
            // the store has a record.
            if (save) {
                buf[0] = (byte) matchMinutes;
                buf[1] = (byte) difficulty;
                buf[2] = (byte) slotA;
                buf[3] = (byte) cupRound;
                if (knockedOut) {
                    buf[4] = 1;
                } else {
                    buf[4] = 0;
                }
                buf[5] = (byte) userGroup;
                System.arraycopy(groupOrder, 0, buf, 6, 16);
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < 6; ++j) {
                        System.arraycopy(fixtures[i][j], 0, buf, 22 + i * 6 * 4 + j * 4, 4);
                    }
                }
                if (store.getNumRecords() == 0) {
                    store.addRecord(buf, 0, buf.length);
                } else {
                    store.setRecord(1, buf, 0, buf.length);
                }
            } else if (store.getNumRecords() > 0) {
                store.getRecord(1, buf, 0);
                matchMinutes = buf[0];
                // The real match length is recomputed from the saved minutes.
                matchMillis = matchMinutes * 60 * 1000;
                difficulty = buf[1];
                slotA = buf[2];
                cupRound = buf[3];
                knockedOut = buf[4] == 1;
                userGroup = buf[5];
                if (groupOrder == null) {
                    groupOrder = new byte[16];
                }
                System.arraycopy(buf, 6, groupOrder, 0, 16);
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < 6; ++j) {
                        System.arraycopy(buf, 22 + i * 6 * 4 + j * 4, fixtures[i][j], 0, 4);
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /** Prepares a new match from current menu state. */
    private static void startMatch() {
        if (matchMode == 0) {
            // The streaker is always due in the first normal match of the session, and
            // afterwards with a 1 in 3 chance.
            if (kickoffCount == 0 || randomRange(0, 2) == 0) {
                Match.streakerDue = true;
            }
            ++kickoffCount;
        }
        // Controller 0 goes to home and 1 to away by default. drawAimBar and the training messages
        // test for controller 0.
        Match.home.controller = 0;
        Match.away.controller = 1;
        // Modes 3 and 5 give the home team controller 1 as well. Mode 2 shifts the home team's
        // start by practiceOffsetX/practiceOffsetY.
        if (matchMode == 3 || matchMode == 5) {
            Match.home.controller = 1;
        } else if (matchMode == 2) {
            Match.home.startOffsetX = practiceOffsetX;
            Match.home.startOffsetY = practiceOffsetY;
        }
        // Home kicks off and attacks left to right in the first period.
        Match.kickoffTeam = 0;
        Match.home.leftToRight = true;
        Match.away.leftToRight = false;
        // Statistics and goals restart, and every player of both teams is reset.
        for (int i = 0; i < statCount; ++i) {
            teamStats[0][i] = 0;
            teamStats[1][i] = 0;
        }
        Match.home.goals = 0;
        Match.away.goals = 0;
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 11; ++j) {
                Match.teams[i].players[j].reset();
            }
        }
        Match.showingIntro = false;
        // Match state 2 with the kicking-off team. matchPhase starts at 0 so that beginPeriod
        // raises it to 1.
        Match.changeState(2, Match.kickoffTeam, 0, 0);
        matchPhase = 0;
        beginPeriod();
    }

    /** Leaves the match and opens the result or main menu. */
    public static final void exitToMenu() {
        // Any training drill focus is released before leaving.
        Match.streakerActive = false;
        if (Camera.focus != null) {
            Camera.releaseFocus();
            Camera.clearDrill();
        }

        setState(2);
        // Training mode 5 returns to the main menu; other matches show the statistics screen.
        if (matchMode == 5) {
            setMenuState(201);
        } else {
            setMenuState(210);
        }

        // Frees the sprite graphics loaded at loading tick 81.
        Sprite.bank.unload();
    }

    /**
     * Checks whether the match ends after the current period.
     */
    public static final boolean isPeriodOver() {
        boolean result = false;
        // Periods 1 and 3 never end the match. After period 2 the match ends unless extra time is
        // allowed and the score is level; after period 4, unless penalties are allowed and it is
        // level. The shootout (99) always ends it, so a cup group game at 1-1 ends after period 2.
        if (matchPhase == 2) {
            result = !extraTimeAllowed || Match.home.goals != Match.away.goals;
        } else if (matchPhase == 4) {
            result = !penaltiesAllowed || Match.home.goals != Match.away.goals;
        } else if (matchPhase == 99) {
            result = true;
        }
        return result;
    }

    /**
     * Moves from one period to the next, or to penalties.
     */
    public static final void advancePeriod() {
        if (isPeriodOver()) {
            exitToMenu();
            return;
        }
        // Level after extra time: the shootout starts with home kicking, in Match state 8 at x
        // 107008.
        if (matchPhase == 4) {
            matchPhase = 99;
            Match.penaltyCount = 0;
            Match.kickoffTeam = 0;
            Match.home.leftToRight = true;
            Match.away.leftToRight = false;
            Match.changeState(8, Match.kickoffTeam, 107008, 0);
        } else {
            // Otherwise ends are swapped: the other team kicks off and both teams change
            // direction.
            Match.kickoffTeam = 1 - Match.kickoffTeam;
            Match.home.leftToRight = !Match.home.leftToRight;
            Match.away.leftToRight = !Match.away.leftToRight;
            Match.changeState(2, Match.kickoffTeam, 0, 0);
            beginPeriod();
        }
    }

    /** Starts the next match period and resets match clock counters. */
    private static void beginPeriod() {
        // Periods 1 and 2 are 45 minutes long, and periods 3 and 4 are 15. minutes starts at the
        // displayed offset (45 for period 2, 15 for period 4), while maxMinutes is the length
        // within the period.
        ++matchPhase;
        elapsedMs = 0;
        minutes = matchPhase == 2 ? 45 : matchPhase == 4 ? 15 : 0;
        seconds = 0;
        clockPaused = false;
        maxMinutes = matchPhase <= 2 ? 45 : 15;
        refreshScoreImage();
    }

    /** Advances the displayed match clock unless a match event pauses it. */
    private static void updateClock() {
        // The clock runs only in live play (Match.state 0) and never on stateTicks 1; otherwise
        // the timestamp is moved to now. Paint raises stateTicks after any setState(4), so the
        // first match frame after a start, pause or replay rebases the time instead of counting
        // the gap.
        if (stateTicks != 1 && Match.state == 0) {
            // Practice modes 2 and 5 and the shootout keep no clock.
            if (matchMode != 2 && matchMode != 5) {
                if (matchPhase == 99) {
                    return;
                }
                if (!clockPaused) {
                    long currentTimeMillis = System.currentTimeMillis();
                    elapsedMs += currentTimeMillis - lastTickMs;
                    lastTickMs = currentTimeMillis;
                    // 5400 game seconds (90 minutes) pass over matchMillis of real time. With
                    // 300000 ms, 150000 ms elapsed gives 2700 seconds, shown as 45:00.
                    seconds = (int) (5400L * elapsedMs / matchMillis);
                    minutes = seconds / 60;
                    seconds %= 60;
                }

                // At the end of a period, the clock is held at its limit while the ball is in play
                // beyond ±67584 toward the goal attacked by the holder's team, or the last
                // toucher's team. Otherwise state 9 ends the period; ball states 0 to 2 end it at
                // once.
                if (minutes >= maxMinutes) {
                    if (Actor.ballState != 2 && Actor.ballState != 0 && Actor.ballState != 1
                            && ((Camera.holder == null ? Camera.lastTouch : Camera.holder)
                                    .team.leftToRight ? Actor.ball.worldX < 67584
                                    : Actor.ball.worldX > -67584)) {
                        Match.changeState(9, Match.kickoffTeam, Actor.ball.worldX, Actor.ball.worldY);
                        clockPaused = false;
                    } else {
                        clockPaused = true;
                    }
                    minutes = maxMinutes;
                    seconds = 0;
                }

                // In period 2 and period 4 the display is shifted: 30 minutes into period 2 shows
                // 75.
                if (matchPhase == 2) {
                    minutes += 45;
                } else if (matchPhase == 4) {
                    minutes += 15;
                }
                // The score image is redrawn about every 15 seconds: when seconds are 15 or more
                // past lastSeconds, at second 0, or after a wrap such as 58 to 3 (3 + 14 < 58).
                if (seconds > lastSeconds + 14 || seconds == 0
                        || seconds + 14 < lastSeconds) {
                    refreshScoreImage();
                    lastSeconds = seconds;
                }
                return;
            }
            return;
        }
        lastTickMs = System.currentTimeMillis();
    }

    /**
     * Updates all live actors and the match state for one frame.
     */
    private static void updateWorld() {
        int i;
        Actor actor;
        // Layer-0 actors update first, from the end of the list.
        for (i = Actor.count - 1; i >= 0; --i) {
            actor = Actor.all[i];
            if (actor.layer != 0)
                continue;

            actor.update();
        }
        // Drill actors update next, then Camera.updateAll runs. If Match is paused, only the ball
        // steps and nothing else moves this frame.
        if (Camera.focus != null) {
            Camera.focus.update();
            for (i = 0; i < Camera.extraCount; ++i) {
                Camera.extras[i].update();
            }
        }
        Camera.updateAll();
        if (Match.isPaused()) {
            Actor.ball.step();
            return;
        }
        if (Camera.focus != null) {
            // The drill logic may release the focus, so the focus is checked again before moving
            // it.
            Camera.updateDrill();

            if (Camera.focus != null) {
                Camera.focus.move();
            }

            for (i = 0; i < Camera.extraCount; ++i) {
                if (Camera.extras[i] == null)
                    continue;
                Camera.extras[i].move();
            }

        }
        // Match rules run first, then both teams decide, then the players move and finally the
        // ball, so movement follows this frame's decisions.
        Match.update();
        Match.home.think();
        Match.away.think();

        for (i = 10; i >= 0; --i) {
            Match.home.players[i].move();
            // In modes 1, 2 and 5 only the away keeper moves; the other away players stay where
            // they are.
            if (matchMode == 2 || matchMode == 1 || matchMode == 5) {
                if (i == 0) {
                    Match.away.keeper.move();
                }
            } else {
                Match.away.players[i].move();
            }
        }
        Actor.ball.step();
    }

    /**
     * Sets the camera to follow the ball or the player in focus.
     *
     * @param snap true to jump there at once
     */
    public static final void setCameraFollow(boolean snap) {
        cameraMode = 0;
        forceSnap = snap;
    }

    /**
     * Sets the camera to follow a specific actor.
     *
     * @param snap true for immediate snap, false for smooth movement
     * @param actor actor to center on
     * @param byFacing true when the actor's facing offsets the view
     *
     * @see #setCameraFollow(boolean)
     */
    public static final void setCameraTarget(boolean snap,
            Actor actor, boolean byFacing) {
        cameraMode = 1;
        forceSnap = snap;
        cameraTarget = actor;
        targetIsPlayer = byFacing;
    }

    /**
     * Sets the camera to slide to fixed screen coordinates.
     */
    public static final void setCameraTo(boolean snap, int x, int y,
            int step, int side) {
        // Shifts the point by 22 or 20 pixels in one of 8 directions, the same shifts updateCamera
        // applies for a player's facing.
        switch (side) {
            case 0:
                x -= 22;
                y -= 20;
                break;
            case 1:
                y -= 20;
                break;
            case 2:
                x += 22;
                y -= 20;
                break;
            case 3:
                x += 22;
                break;
            case 4:
                x += 22;
                y += 20;
                break;
            case 5:
                y += 20;
                break;
            case 6:
                x -= 22;
                y += 20;
                break;
            case 7:
                x -= 22;
                break;
        }

        cameraMode = 2;
        forceSnap = snap;

        // Only a new target restarts the slide, so repeated calls with the same point let it carry
        // on. 66 and 88 are half the 132x176 view, which puts the point in the centre.
        if (targetX != x - 66 || targetY != y - 88) {
            targetX = x - 66;
            targetY = y - 88;
            targetX = clamp(targetX, 0, maxCamX);
            targetY = clamp(targetY, 0, maxCamY);

            // Steps are 8.8 fixed point: the longer axis moves step pixels per frame, capped at
            // its distance, and the shorter one keeps the slope. From (0,0) to (100,50) with step
            // 4, stepX = 4 << 8 = 1024 and stepY = 1024 * 50 / 100 = 512, so 4 and 2 pixels per
            // frame.
            int dx = Math.abs(targetX - camX);
            int dy = Math.abs(targetY - camY);

            if (dx == 0 || dy == 0) {
                stepX = clamp(step, 0, dx) << 8;
                stepY = clamp(step, 0, dy) << 8;
            } else if (dx > dy) {
                stepX = clamp(step, 0, dx) << 8;
                stepY = stepX * dy / dx;
            } else {
                stepY = clamp(step, 0, dy) << 8;
                stepX = stepY * dx / dy;
            }

            if (targetX < camX) {
                stepX = -stepX;
            }
            if (targetY < camY) {
                stepY = -stepY;
            }

            stepCount = 0;
            startX = camX;
            startY = camY;
        }
    }

    /**
     * Updates the camera position from {@link #cameraMode}, current target,
     * follow/snap flags and interpolation mode.
     *
     * @param snap true to snap immediately, false to interpolate
     */
    public static final void updateCamera(boolean snap) {
        // A snap requested by a setter applies to one update only.
        if (forceSnap) {
            snap = true;
            forceSnap = false;
        }
        if (cameraMode == 0) {
            // Follow mode centres on the drill focus, else on the ball holder once they have held
            // it more than 2 frames or play is not live, else on the ball.
            if (Camera.focus != null || Camera.holder != null
                    && (Camera.holdTicks > 2 || Match.state != 0)) {
                if (Camera.focus != null) {
                    cameraTarget = Camera.focus;
                } else {
                    if (Camera.holder != null) {
                        cameraTarget = Camera.holder;
                    }
                }
                targetIsPlayer = true;
            } else {
                cameraTarget = Actor.ball;
                targetIsPlayer = false;
            }

        }
        if (cameraMode == 0 || cameraMode == 1) {
            toIso(cameraTarget.worldX, cameraTarget.worldY,
                    0);
            // The target's movement since it was last projected: its ground position now minus its
            // last screen position. easeStep uses it as the target's speed.
            stepX = isoX - cameraTarget.screenX;
            stepY = isoY - cameraTarget.screenY;
            targetX = isoX - 66;
            targetY = isoY - 88;
            // targetIsPlayer may only be true for a Camera target, because this cast throws for
            // any other actor.
            if (targetIsPlayer) {
                switch (((Camera) cameraTarget).facing) {
                    case 0:
                        targetX -= 22;
                        targetY -= 20;
                        break;
                    case 1:
                        targetY -= 20;
                        break;
                    case 2:
                        targetX += 22;
                        targetY -= 20;
                        break;
                    case 3:
                        targetX += 22;
                        break;
                    case 4:
                        targetX += 22;
                        targetY += 20;
                        break;
                    case 5:
                        targetY += 20;
                        break;
                    case 6:
                        targetX -= 22;
                        targetY += 20;
                        break;
                    case 7:
                        targetX -= 22;
                        break;
                }
            }
        }
        // A snap moves straight to the target and makes drawPitch redraw every visible tile.
        if (snap) {
            redrawAll = true;
            camX = targetX;
            camY = targetY;
            velX = 0;
            velY = 0;
        } else if (cameraMode == 2) {
            cameraLocked = false;
            // The slide position is the start plus stepCount steps, shifted out of 8.8. When the
            // next position would pass the target, the camera lands on it exactly, and once it is
            // there cameraLocked is raised.
            int newX = startX + (stepX * stepCount >> 8);
            int newY = startY + (stepY * stepCount >> 8);
            if (sameSideTest(targetX, targetY, camX,
                    camY, newX, newY)) {
                camX = targetX;
                camY = targetY;
            } else if (camX == targetX && camY == targetY) {
                cameraLocked = true;
            } else {
                camX = newX;
                camY = newY;
                ++stepCount;
            }
        } else {
            // Follow easing moves by easeStep but never reverses the previous frame's direction at
            // once; a reversal first stops for one frame.
            int diffX = targetX - camX;
            int diffY = targetY - camY;
            int stepXval = easeStep(diffX, stepX);
            int stepYval = easeStep(diffY, stepY);
            if (velX > 0 && stepXval < 0 || velX < 0 && stepXval > 0) {
                stepXval = 0;
            }
            if (velY > 0 && stepYval < 0 || velY < 0 && stepYval > 0) {
                stepYval = 0;
            }
            camX += stepXval;
            camY += stepYval;
            velX = stepXval;
            velY = stepYval;
        }
        // Every mode ends inside the map limits from readMapHeader.
        camX = clamp(camX, 0, maxCamX);
        camY = clamp(camY, 0, maxCamY);
    }

    /**
     * Computes a camera step toward a target, adding the target's own
     * velocity while it is far away.
     */
    private static int easeStep(int delta, int velocity) {
        // When the gap is no bigger than the target's speed, the whole gap is closed. Otherwise
        // the step takes the gap's sign and the speed's size plus 1 (gap under 16) or plus 2: gap
        // 40 with speed -3 gives 5, gap 10 with speed 3 gives 4, and gap -40 with speed 5 gives
        // -7.
        if ((delta >= 0 ? delta : -delta) > (velocity >= 0 ? velocity
                : -velocity)) {
            if (delta > 0) {
                int extra = delta < 16 ? 1 : 2;
                if (velocity > 0) {
                    delta = extra + velocity;
                } else {
                    delta = extra - velocity;
                }
            } else {
                int extra = delta > -16 ? -1 : -2;
                if (velocity < 0) {
                    delta = extra + velocity;
                } else {
                    delta = extra - velocity;
                }
            }
        }
        return delta;
    }

    /** Computes Cohen-Sutherland clipping code for one line point. */
    public static final int clipOutCode(int x, int y,
            int x0, int y0, int x3, int y3) {
        // Bits: 1 below y3, 2 above y0, 4 right of x3, 8 left of x0. A code of 0 means inside.
        int outcode = 0;
        if (y > y3) {
            outcode = 1;
        }
        if (y < y0) {
            outcode |= 2;
        }
        if (x > x3) {
            outcode |= 4;
        }
        if (x < x0) {
            outcode |= 8;
        }
        return outcode;
    }

    /**
     * Clips one line against the given window and stores the clipped
     * endpoints in the temporary clip result fields.
     */
    public static final boolean clipLine(int x1, int y1, int x2, int y2,
            int x0, int y0, int x3, int y3) {
        int x1C = 0;
        int y1C = 0;
        int outcode1 = clipOutCode(x1, y1, x0, y0, x3, y3);
        int outcode2 = clipOutCode(x2, y2, x0, y0, x3, y3);
        while (true) {
            // Both ends inside: accept. Both ends outside on the same side: reject.
            if ((outcode1 | outcode2) == 0) {
                clipX1 = x1;
                clipY1 = y1;
                clipX2 = x2;
                clipY2 = y2;
                return true;
            }
            if ((outcode1 & outcode2) != 0) {
                clipX1 = x1;
                clipY1 = y1;
                clipX2 = x2;
                clipY2 = y2;
                return false;
            }
            // Moves one outside endpoint onto the edge it crosses and tests again. For
            // (0,10)-(20,10) in a window with x 5..15, (0,10) first moves to (5,10), then (20,10)
            // to (15,10).
            int tempcode = outcode1 != 0 ? outcode1 : outcode2;
            if ((tempcode & 1) != 0) {
                x1C = x1 + (x2 - x1) * (y3 - y1) / (y2 - y1);
                y1C = y3;
            } else if ((tempcode & 2) != 0) {
                x1C = x1 + (x2 - x1) * (y0 - y1) / (y2 - y1);
                y1C = y0;
            } else if ((tempcode & 4) != 0) {
                y1C = y1 + (y2 - y1) * (x3 - x1) / (x2 - x1);
                x1C = x3;
            } else if ((tempcode & 8) != 0) {
                y1C = y1 + (y2 - y1) * (x0 - x1) / (x2 - x1);
                x1C = x0;
            }
            if (tempcode == outcode1) {
                outcode1 = clipOutCode(x1 = x1C, y1 = y1C, x0, y0, x3, y3);
                clipX1 = x1C;
                clipY1 = y1C;
            } else {
                outcode2 = clipOutCode(x2 = x1C, y2 = y1C, x0, y0, x3, y3);
                clipX2 = x1C;
                clipY2 = y1C;
            }
        }
    }

    /** Draws visible isometric field line segments for the pitch camera. */
    final static void drawPitchLines(int x, int y) {
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        // Segments are fixed in the pitch coordinates toIso produces. Each is clipped to the
        // camera's 132x176 window before being drawn relative to it.
        gfx.setColor(16777215);
        int i;
        for (i = 4; i < 17; ++i) {
            switch (i) {
                case 4:
                    x1 = 1123;
                    y1 = 387;
                    x2 = 524;
                    y2 = 187;
                    break;
                case 5:
                    x1 = 482;
                    y1 = 501;
                    x2 = 643;
                    y2 = 447;
                    break;
                case 6:
                    x1 = 643;
                    y1 = 447;
                    x2 = 344;
                    y2 = 347;
                    break;
                case 7:
                    x1 = 344;
                    y1 = 347;
                    x2 = 182;
                    y2 = 401;
                    break;
                case 8:
                    x1 = 1305;
                    y1 = 228;
                    x2 = 1464;
                    y2 = 174;
                    break;
                case 9:
                    x1 = 1305;
                    y1 = 228;
                    x2 = 1007;
                    y2 = 128;
                    break;
                case 10:
                    x1 = 1167;
                    y1 = 75;
                    x2 = 1007;
                    y2 = 128;
                    break;
                case 11:
                    x1 = 407;
                    y1 = 476;
                    x2 = 491;
                    y2 = 448;
                    break;
                case 12:
                    x1 = 491;
                    y1 = 448;
                    x2 = 339;
                    y2 = 397;
                    break;
                case 13:
                    x1 = 339;
                    y1 = 397;
                    x2 = 256;
                    y2 = 425;
                    break;
                case 14:
                    x1 = 1319;
                    y1 = 175;
                    x2 = 1393;
                    y2 = 150;
                    break;
                case 15:
                    x1 = 1319;
                    y1 = 175;
                    x2 = 1166;
                    y2 = 124;
                    break;
                case 16:
                    x1 = 1239;
                    y1 = 99;
                    x2 = 1166;
                    y2 = 124;
                    break;
            }
            if (clipLine(x1, y1, x2, y2, x, y, x + 132, y + 176))
                gfx.drawLine(clipX1 - x, clipY1 - y, clipX2 - x, clipY2
                        - y);
        }
        int x3 = 0;
        int y3 = 0;
        int width = 0;
        int height = 0;
        int startAngle = 0;
        int arcAngle = 0;
        // A single 168x45 ellipse, drawn whenever its bounding box overlaps the view.
        for (i = 1; i <= 1; ++i) {
            switch (i) {
                case 1:
                    x3 = 740;
                    y3 = 264;
                    width = 168;
                    height = 45;
                    arcAngle = 360;
                    break;
            }
            if (y3 < y + 176 && y3 + height > y && x3 < x + 132 && x3
                    + width > x) {
                gfx.drawArc(x3 - x, y3 - y, width, height,
                        startAngle, arcAngle);
            }
        }

        // Two halves of the halfCircle image (rows 39-77 and rows 0-38), placed with anchor 17
        // (horizontal centre, top) at fixed pitch points.
        gfx.drawRegion(halfCircle, 0, 39, 105, 39, 0, 1155 - x, 162 - y, 17);
        gfx.drawRegion(halfCircle, 0, 0, 105, 39, 0, 495 - x, 374 - y, 17);
        // Two marks drawn as 2x2 rectangles when they are inside the view.
        int px = 435;
        int py = 412;
        if (py < y + 176 && py + 1 > y && px < x + 132 && px + 1 > x) {
            gfx.drawRect(px - x, py - y, 1, 1);
        }
        px = 1213;
        py = 156;
        if (py < y + 176 && py + 1 > y && px < x + 132 && px + 1 > x) {
            gfx.drawRect(px - x, py - y, 1, 1);
        }
    }

    /** Creates the offscreen pitch tile cache. */
    private static void initBuffer() {
        // The cache is the view plus two tiles minus one pixel, rounded down to whole tiles: 147 &
        // -8 = 144 wide and 191 & -8 = 184 high. That is 18 by 23 tiles, the most a 132x176 view
        // can touch.
        tileW = 8;
        tileH = 8;
        bufW = (132 + (tileW << 1)) - 1 & -tileW;
        bufH = (176 + (tileH << 1)) - 1 & -tileH;
        bufferImage = Image.createImage(bufW, bufH);
        bufferGfx = bufferImage.getGraphics();
    }

    private static void drawPitch(int x, int y) {
        // Visible tile range, inclusive, in 8-pixel tiles.
        int newX0 = x >> 3;
        int newY0 = y >> 3;
        int newX1 = x + 132 >> 3;
        int newY1 = y + 176 >> 3;
        // A full redraw follows a snap or replay. Otherwise only newly exposed columns, then rows,
        // are drawn into the ring cache: moving from x 80 to 90 changes tiles 10..26 to 11..27, so
        // only column 27 is drawn.
        if (redrawAll) {
            redrawAll = false;
            redrawTiles(newX0, newY0, newX1, newY1);
            cachedX0 = newX0;
            cachedY0 = newY0;
            cachedX1 = newX1;
            cachedY1 = newY1;
        } else {
            int startStrip;
            int endStrip;
            if (cachedX0 != newX0 || cachedX1 != newX1) {
                // When both edges moved left, the new columns run from newX0 up to the old first
                // column. Otherwise they lie past the old last column.
                if (cachedX0 >= newX0 && cachedX1 >= newX1) {
                    startStrip = newX0;
                    endStrip = cachedX0 - 1;
                } else {
                    startStrip = cachedX1 + 1;
                    endStrip = newX1;
                }
                // New columns are drawn over the new row range. The row strip below then uses the
                // new column range, which covers the corner.
                redrawTiles(startStrip, newY0, endStrip, newY1);
                cachedX0 = newX0;
                cachedX1 = newX1;
            }
            if (cachedY0 != newY0 || cachedY1 != newY1) {
                if (cachedY0 >= newY0 && cachedY1 >= newY1) {
                    startStrip = newY0;
                    endStrip = cachedY0 - 1;
                } else {
                    startStrip = cachedY1 + 1;
                    endStrip = newY1;
                }
                redrawTiles(newX0, startStrip, newX1, endStrip);
                cachedY0 = newY0;
                cachedY1 = newY1;
            }
        }
        // These are positions in the ring cache, and a view that wraps its right or bottom edge is
        // copied in two or four pieces. x 100 gives sx0 100 and sx1 232 % 144 = 88, so cache
        // 100..143 fills screen 0..43 and cache 0..87 fills screen 44..131.
        int sx0 = x % bufW;
        int sy0 = y % bufH;
        int sx1 = (x + 132) % bufW;
        int sy1 = (y + 176) % bufH;
        if (sx1 > sx0) {
            if (sy1 > sy0) {
                blitBuffer(sx0, sy0, 132, 176, 0, 0);
            } else {
                blitBuffer(sx0, sy0, 132, 176 - sy1, 0, 0);
                blitBuffer(sx0, 0, 132, sy1, 0, 176 - sy1);
            }
        } else if (sy1 > sy0) {
            blitBuffer(sx0, sy0, 132 - sx1, 176, 0, 0);
            blitBuffer(0, sy0, sx1, 176, 132 - sx1, 0);
        } else {
            blitBuffer(sx0, sy0, 132 - sx1, 176 - sy1, 0, 0);
            blitBuffer(sx0, 0, 132 - sx1, sy1, 0, 176 - sy1);
            blitBuffer(0, sy0, sx1, 176 - sy1, 132 - sx1, 0);
            blitBuffer(0, 0, sx1, sy1, 132 - sx1, 176 - sy1);
        }

        gfx.setClip(0, 0, 132, 176);
        // Pitch lines are drawn over the tiles every frame, not cached.
        drawPitchLines(x, y);
    }

    private static void redrawTiles(int tx0, int ty0, int tx1,
            int ty1) {
        // Two map bytes per tile. After each row the index skips the tiles outside tx0..tx1.
        int mapIdx = (ty0 * tilesW + tx0) * 2;
        int mapSkip = (tilesW - 1 - tx1 + tx0) * 2;
        // Destination in the ring cache, wrapping at its edges in the same way as drawPitch's
        // source offsets.
        int destY = (ty0 << 3) % bufH;
        int startDestX = (tx0 << 3) % bufW;
        for (int y = ty0; y <= ty1; ++y) {
            int destX = startDestX;
            for (int x = tx0; x <= tx1; ++x) {
                byte tileVal = mapData[mapIdx++];
                byte atrValRaw = mapData[mapIdx++];
                // Bits 64 and 128 of the flag byte are passed to Sprite.transform, where 0 means
                // draw unchanged.
                int atrVal = Sprite.transform((atrValRaw & 64) != 0, (atrValRaw & 128) != 0);
                // Atlas cell: column tile % cols and row tile / cols, each times 8.
                int srcX = tileVal % tileSheetCols << 3;
                int srcY = tileVal / tileSheetCols << 3;
                // Clipped to one tile, so drawing the whole atlas offset by the cell position
                // paints just that tile.
                bufferGfx.setClip(destX, destY, tileW, tileH);
                if (atrVal == 0) {
                    Sprite.drawImage(bufferGfx, tileSheet, destX - srcX, destY - srcY, 0);
                } else {
                    Sprite.drawRegion(bufferGfx, tileSheet, srcX, srcY, tileW, tileH,
                            atrVal, destX, destY, 0);
                }
                destX += tileW;
                if (destX >= bufW)
                    destX -= bufW;
            }
            mapIdx += mapSkip;
            destY += tileH;
            if (destY >= bufH)
                destY -= bufH;
        }
    }

    /**
     * Draws one rectangular block from the prerendered pitch cache.
     */
    private static void blitBuffer(int ox,
            int oy, int w, int h, int dx,
            int dy) {
        // Drawing the whole cache offset by (dx - ox, dy - oy) under this clip copies the block at
        // (ox, oy) to (dx, dy).
        gfx.setClip(dx, dy, w, h);
        gfx.drawImage(bufferImage, dx - ox, dy - oy, 0);
    }

    /**
     * Sorts and draws the visible actors and records them for the replay.
     */
    private static void drawActors() {
        // Opens a replay frame with the camera position before any sprite is drawn. Each drawn
        // sprite adds itself through queueEvent, and queueFlush stores the frame at the end.
        startRecordFrame();
        Actor.drawCount = 0;
        if (Camera.focus != null) {
            int i = 0;
            // Drill actors (extras, then the focus) go into drawList by insertion on screenY, so
            // actors lower on screen come later and are drawn on top.
            while (i <= Camera.extraCount) {
                Actor actor;
                int j;
                if (i == Camera.extraCount) {
                    actor = Camera.focus;
                } else {
                    actor = Camera.extras[i];
                }
                actor.project(camX, camY);
                if (actor.visible) {
                    for (j = 0; j < Actor.drawCount; ++j) {
                        if (Actor.drawList[j].screenY >= actor.screenY)
                            break;
                    }
                    for (int k = Actor.drawCount; k > j; --k)
                        Actor.drawList[k] = Actor.drawList[k - 1];

                    Actor.drawList[j] = actor;
                    ++Actor.drawCount;
                }
                ++i;
            }
        }
        int ballScreenX = 0;
        int ballScreenY = 0;
        int i = 0;
        while (i < Actor.count) {
            int j;
            Actor actor;
            // Layer 3 is never drawn here. Layer 2 is drawn at once, beneath all the sorted
            // actors.
            if ((actor = Actor.all[i]).layer != 3) {
                actor.project(camX, camY);
                if (actor.visible) {
                    if (actor.layer == 2) {
                        actor.draw(gfx, camX, camY);
                    } else {
                        // The ball sorts by its shadow: its screen point is swapped for
                        // Actor.shadowX and shadowY, and the saved values are written back after
                        // the loop.
                        if (actor.spriteId == 2) {
                            ballScreenX = actor.screenX;
                            ballScreenY = actor.screenY;
                            actor.screenX = Actor.shadowX;
                            actor.screenY = Actor.shadowY;
                        }
                        Camera player;
                        // Mode 2 leaves out the away players except number 0. Mode 5 keeps only
                        // home numbers 9 and up and away number 0. Sprite 0 actors must be Camera
                        // objects for these casts.
                        if (matchMode != 2) {
                            if (matchMode != 5
                                    || actor.spriteId != 0
                                    || ((player = (Camera) actor).team.side == 0
                                            ? player.number >= 9
                                            : player.number == 0)) {
                                for (j = 0; j < Actor.drawCount; ++j) {
                                    if (Actor.drawList[j].screenY >= actor.screenY)
                                        break;
                                }
                                for (int k = Actor.drawCount; k > j; --k)
                                    Actor.drawList[k] = Actor.drawList[k - 1];

                                Actor.drawList[j] = actor;
                                ++Actor.drawCount;
                            }
                        } else if (actor.spriteId != 0
                                || (player = (Camera) actor).team.side != 1
                                || player.number == 0) {
                            for (j = 0; j < Actor.drawCount; ++j) {
                                if (Actor.drawList[j].screenY >= actor.screenY)
                                    break;
                            }
                            for (int k = Actor.drawCount; k > j; --k)
                                Actor.drawList[k] = Actor.drawList[k - 1];

                            Actor.drawList[j] = actor;
                            ++Actor.drawCount;
                        }
                    }
                }
            }
            ++i;
        }
        Actor.ball.screenX = ballScreenX;
        Actor.ball.screenY = ballScreenY;
        // Beyond the goal lines, the ball and sprite 3 are ordered by Actor.ballInFront() instead
        // of by screen y.
        if (Actor.ball.worldX > Actor.GOAL_LINE
                || Actor.ball.worldX < -Actor.GOAL_LINE) {
            int goalAt = -1;
            int ballAt = -1;
            for (int j = 0; j < Actor.drawCount; ++j) {
                Actor actor;
                if ((actor = Actor.drawList[j]).spriteId == 3) {
                    goalAt = j;
                    continue;
                }
                if (actor.spriteId != 2)
                    continue;
                ballAt = j;
            }
            // Only when both are in the list is the ball moved to just before or just after the
            // goal sprite, shifting the entries between them.
            if (goalAt != -1 && ballAt != -1) {
                if (goalAt < ballAt) {
                    if (!Actor.ballInFront()) {
                        for (int j = ballAt; j > goalAt; --j) {
                            Actor.drawList[j] = Actor.drawList[j - 1];
                        }
                        Actor.drawList[goalAt] = Actor.ball;
                    }
                } else if (Actor.ballInFront()) {
                    for (int j = ballAt; j < goalAt; ++j) {
                        Actor.drawList[j] = Actor.drawList[j + 1];
                    }
                    Actor.drawList[goalAt] = Actor.ball;
                }
            }
        }
        // Drawn back to front by screen y.
        for (i = 0; i < Actor.drawCount; ++i) {
            Actor.drawList[i].draw(gfx, camX, camY);
        }
        // Animation advances only on live match frames.
        if (drawingPitch) {
            for (i = 0; i < Actor.count; ++i) {
                Actor actor;
                if ((actor = Actor.all[i]).spriteId == 2) {
                    int speedX = actor.speedX >= 0 ? actor.speedX : -actor.speedX;
                    int speedY = actor.speedY >= 0
                            ? actor.speedY
                            : -actor.speedY;
                    int speedZ = actor.speedZ >= 0 ? actor.speedZ : -actor.speedZ;
                    int speed = speedX + speedY + speedZ;
                    if (speed > 1024) {
                        speed = 1024;
                    }
                    // slower balls advance their animation less often
                    int wait = 10 - (speed >> 6);
                    // wait runs from 10 at rest down to -6 at the 1024 cap. The ball gets a new
                    // frame every (wait + 1)th call, and never while wait is 8 or more, which
                    // means below a summed speed of 192. For example, speed 512 gives wait=2, so
                    // a new frame every 3rd call.
                    if (ballFrameTick++ >= wait) {
                        if (wait < 8) {
                            ballFrameTick = 0;
                            actor.animate();
                        }
                    }
                } else if (actor.layer != 3) {
                    actor.animate();
                }
            }

            if (Camera.focus != null) {
                i = 0;
                while (i <= Camera.extraCount) {
                    Actor actor;
                    if (i == Camera.extraCount) {
                        actor = Camera.focus;
                    } else {
                        actor = Camera.extras[i];
                    }
                    actor.animate();
                    ++i;
                }
            }
        }
        // Stores the frame recorded during drawing in the replay ring.
        queueFlush();
    }

    /** Draws normal match HUD and match event overlays. */
    private static void drawHud() {
        // Mode 5 shows a top bar with the strings[30] label.
        if (matchMode == 5) {
            drawTopBar(strings[30]);
        }
        // The power bar fills 40 * power / 12 pixels, so a power of 6 fills 20 of 40.
        if (matchMode == 2 && (Camera.powerMode == 2 || Camera.powerMode == 3)) {
            gfx.setClip(0, 0, 132, 176);
            int w = 40 * Camera.power / 12;
            gfx.setColor(16777215);
            gfx.drawRect(83, 158, 41, 4);
            gfx.setColor(16711680);
            gfx.fillRect(84, 159, w, 3);
        }
        if (matchMode != 2) {
            // The banner slides in 16 pixels per frame from x 132 until it passes 30 (132, 116,
            // ... 36, 20). It is placed in pitch coordinates, with camX added, so it stays fixed
            // on screen.
            if (stateTicks < wipeUntil) {
                if (wipeX > 30)
                    wipeX -= 16;

                Actor.banner.animate();
                Actor.banner.screenX = wipeX
                        + camX;
                Actor.banner.screenY = 21 + camY;
                Actor.banner.draw(gfx, camX, camY);
            } else {
                wipeX = 132;
            }

            if (Camera.powerMode == 2 || Camera.powerMode == 3) {
                gfx.setClip(0, 0, 132, 176);
                int w = 40 * Camera.power / 12;
                gfx.setColor(16777215);
                gfx.drawRect(83, 158, 41, 4);
                gfx.setColor(16711680);
                gfx.fillRect(84, 159, w, 3);
            }

            // Live-play states and state 9 set it again to draw the score and the player panel.
            stripNeeded = false;

            switch (Match.state) {
                // Notices show during the first 50 ticks of a Match state: state 1 shows the goal
                // image and score strip, and states 3 to 7 show the referee with strings[4], [5],
                // [6], [8] and [7].
                case 1:
                    if (Match.stateTimer < 50) {
                        gfx.drawImage(goalImage, 66, 40, 17);
                        drawScoreStrip();
                    }
                    break;
                case 3:
                    if (Match.stateTimer < 50) {
                        gfx.setClip(0, 0, 132, 176);
                        gfx.drawImage(refereeImage, 66, 20, 17);
                        drawText(gfx, strings[4], 66, 65, 1, 0);
                    }
                    break;
                case 4:
                    if (Match.stateTimer < 50) {
                        gfx.setClip(0, 0, 132, 176);
                        gfx.drawImage(refereeImage, 66, 20, 17);
                        drawText(gfx, strings[5], 66, 65, 1, 0);
                    }
                    break;
                case 5:
                    if (Match.stateTimer < 50) {
                        gfx.setClip(0, 0, 132, 176);
                        gfx.drawImage(refereeImage, 66, 20, 17);
                        drawText(gfx, strings[6], 66, 65, 1, 0);
                    }
                    break;
                case 6:
                    if (Match.stateTimer > 50)
                        break;
                    gfx.setClip(0, 0, 132, 176);
                    gfx.drawImage(refereeImage, 66, 20, 17);
                    drawText(gfx, strings[8], 66, 65, 1, 0);
                    break;
                case 7:
                    if (Match.stateTimer > 50)
                        break;

                    gfx.setClip(0, 0, 132, 176);
                    gfx.drawImage(refereeImage, 66, 20, 17);
                    drawText(gfx, strings[7], 66, 65, 1, 0);
                    break;
                case 8:
                    if (Match.stateTimer > 50)
                        break;

                    // Outside the shootout, state 8 shows strings[22] with the referee. In the
                    // shootout, once a kick has been taken, a board of kicks is shown.
                    if (matchPhase != 99) {
                        gfx.setClip(0, 0, 132, 176);
                        gfx.drawImage(refereeImage, 66, 20, 17);
                        drawText(gfx, strings[22], 66, 65, 1, 0);
                    }
                    if (matchPhase == 99 && Match.penaltyCount != 0) {
                        gfx.setClip(0, 0, 132, 176);
                        gfx.setColor(999718);
                        gfx.fillRect(6, 60, 116, 36);
                        gfx.setColor(0);
                        gfx.fillRect(6, 96, 116, 12);
                        gfx.setClip(0, 0, 132, 176);
                        gfx.setColor(8355711);
                        gfx.drawLine(6, 78, 122, 78);
                        for (int i = 0; i < 5; ++i)
                            gfx.drawLine(32 + 18 * i, 60, 32 + 18 * i, 95);

                        drawFlag(11, 64, slotA);
                        drawFlag(11, 82, slotB);
                        drawBox(6, 60, 116, 48);
                        gfx.setColor(16777215);
                        gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                Font.SIZE_SMALL));
                        drawText(gfx, strings[22], 66, 100, 1);

                        // Kick i goes in column i / 2 and row i % 2, beside the first team's flag
                        // for even kicks and the second team's for odd ones. Marker animation 13
                        // means scored and 12 missed, for at most 9 kicks from penaltyCount % 10.
                        for (int i = 0; i < Match.penaltyCount % 10; ++i) {
                            Actor.aimMarker.setAnim((Match.penaltyScored[i]
                                    ? 13
                                    : 12), false);

                            Actor.aimMarker.sprite.draw(gfx, 41 + 18 * (i / 2), 69 + 18
                                    * (i % 2), false, false, Actor.aimMarker.frame, 0);
                        }
                    }
                    break;
                case 9:
                    stripNeeded = true;
                    if (matchPhase != 99) {
                        gfx.setClip(0, 0, 132, 176);
                        gfx.drawImage(refereeImage, 66, 20, 17);
                        // Odd periods show strings[86] and even ones strings[87].
                        drawText(gfx, strings[87 - matchPhase % 2], 66, 65, 1, 0);
                    }
                    drawScoreStrip();
                    break;
                case 14:
                    drawTopBar(null);
                    // Outcomes 1 and 2 show the photo with strings[120] for 20 ticks, then
                    // strings[121] and [122]. Outcome 6 shows strings[123] and [124].
                    if (Match.trainingResult == 1 || Match.trainingResult == 2) {
                        drawBand(126, 38);
                        if (Match.stateTimer < 20) {
                            gfx.drawImage(menuPhoto, 2, 121, 0);
                            drawText(gfx, strings[120], 131, 141, 2, 0);
                        } else {
                            drawText(gfx, strings[121], 66, 132, 1);
                            drawText(gfx, strings[122], 66, 151, 1);
                        }
                    } else if (Match.trainingResult == 6) {
                        drawBand(126, 38);
                        drawText(gfx, strings[123], 66, 132, 1);
                        drawText(gfx, strings[124], 66, 151, 1);
                    }
                    break;
                case 15:
                    drawTopBar(null);

                    // trainingTicks * 50 / 1000 is shown top left, with the drill score bottom
                    // right.
                    drawText(gfx, new StringBuffer().append("")
                            .append(Match.trainingTicks * 50 / 1000).toString(), 5, 7, 0);

                    drawText(gfx, new StringBuffer().append(strings[110]).append(" ")
                            .append(Camera.drillScore).toString(), 130, 156, 2);
                    break;
                case 16:
                    drawTopBar(null);

                    if (Camera.focus != null) {
                        String s;
                        // On failure, the message depends on which controller owns the focus.
                        // drillScore 22 gives strings[113], no counted time gives strings[114],
                        // and otherwise strings[115] or [116] by controller.
                        if (Camera.drillFailed) {
                            if (Camera.focus.team.controller == 0) {
                                s = strings[111];
                            } else {
                                s = strings[112];
                            }
                        } else if (Camera.drillScore == 22) {
                            s = strings[113];
                        } else if (Match.trainingTicks < 1) {
                            s = strings[114];
                        } else {
                            if (Camera.focus.team.controller == 0) {
                                s = strings[115];
                            } else {
                                s = strings[116];
                            }

                        }

                        // For 30 ticks only the message shows. Then a summary shows 60 minus
                        // trainingTicks * 50 / 1000 (400 ticks gives 40), the hits and the misses.
                        if (Match.stateTimer < 30) {
                            drawBand(136, 38);
                            drawText(gfx, s, 66, 152, 1);
                        } else {
                            gfx.setClip(0, 0, 132, 176);
                            gfx.setColor(8355711);
                            gfx.fillRect(4, 50, 120, 36);
                            gfx.setColor(0);
                            gfx.fillRect(4, 86, 120, 12);
                            drawBox(4, 50, 120, 48);
                            drawText(gfx, strings[117], 9, 53, 0);
                            drawText(gfx, new StringBuffer().append("")
                                    .append(60 - Match.trainingTicks * 50 / 1000).toString(),
                                    119, 53, 2);

                            drawText(gfx, strings[118], 9, 65, 0);
                            drawText(gfx, new StringBuffer().append("")
                                    .append(Camera.drillHits).toString(), 119, 65, 2);

                            drawText(gfx, strings[119], 9, 77, 0);
                            drawText(gfx, new StringBuffer().append("")
                                    .append(Camera.drillMisses).toString(), 119, 77, 2);

                            drawText(gfx, s, 66, 89, 1);
                        }
                    }
                    break;
                default:
                    stripNeeded = true;
                    break;
            }
            // The score image is left out during the shootout; the player panel follows.
            if (stripNeeded) {
                gfx.setClip(69, 3, 60, 10);
                if (matchPhase != 99)
                    gfx.drawImage(scoreImage, 69, 3, 0);

                drawUserPanel();
            }
            gfx.setClip(0, 0, 132, 176);
        }
    }

    /** Draws the user panel with the title image and the energy dots. */
    private static void drawUserPanel() {
        if (Camera.userPlayer == null)
            return;

        gfx.setClip(2, 158, 67, 15);
        gfx.drawImage(interfaceImage, 2, 158, 0);
        gfx.setClip(0, 0, 132, 176);
        gfx.drawImage(titleImage, 5, 165, 0);

        // One dot per 10 energy, plus one: energy * 11 / 110 + 1, so 55 energy gives 6 dots, each
        // a 3x3 piece of the interface image.
        for (int i = 0; i < Match.home.energy * 11 / 110 + 1; ++i) {
            gfx.setClip(3 + i * 4, 159, 3, 3);
            gfx.drawImage(interfaceImage, 3 + i * 4 - 67, 159, 0);
        }
    }

    /** Draws a simple white one-pixel menu box frame. */
    private static void drawBox(int x, int y, int w, int h) {
        // Grows the box by 1 on each side, then draws edges that stop 2 pixels short of the
        // corners, with a single pixel inside each corner, which rounds the corners.
        --x;
        --y;
        w += 2;
        h += 2;
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(16777215);
        gfx.drawLine(x, y + 2, x, y + h - 3);
        gfx.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 3);
        gfx.drawLine(x + 2, y, x + w - 3, y);
        gfx.drawLine(x + 2, y + h - 1, x + w - 3, y + h - 1);
        gfx.drawLine(x + 1, y + 1, x + 1, y + 1);
        gfx.drawLine(x + w - 2, y + 1, x + w - 2, y + 1);
        gfx.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);
        gfx.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
    }

    /**
     * Draws a list box with selectable rows.
     */
    private static void drawListBox(int x, int y, int w, int rows,
            int labelX, int labelW) {
        // Each row is 12 pixels, plus 3 pixels of frame. listTop, 2 below y, tells callers where
        // row text starts. The selected row uses the highlight colour, and on the options screen
        // (204) only row 0 gets a black value box.
        int h = rows * 12 + 3;
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(0);
        gfx.fillRect(x, y, w, h);
        drawBox(x, y, w, h);
        gfx.setClip(0, 0, 132, 176);
        listTop = y + 2;
        for (int i = 0; i < rows; ++i) {
            if (i == menuIndex) {
                gfx.setColor(15634176);
            } else {
                gfx.setColor(6778997);
            }
            gfx.fillRect(x + 2, y + 2 + 12 * i, w - 4, 11);
            if (menuState == 204 && i != 0)
                continue;

            gfx.setClip(0, 0, 132, 176);
            gfx.setColor(0);
            gfx.fillRect(x + labelX, y + 2 + 12 * i + 1, labelW, 9);
        }
    }

    /**
     * Draws left/right blinking arrows used by value selectors.
     */
    private static void drawBlinkArrows(int x, int y, int offset) {
        // The arrows sit 2 pixels further out on frames 0 and 1 of every 4.
        int bob = (frameCounter & 3L) > 1L ? 0 : 2;
        drawArrow(gfx, x - offset - bob, y + 5, 3);
        drawArrow(gfx, x + offset + bob, y + 5, 1);
    }

    /**
     * Regenerates the small score/timer image.
     */
    public static final void refreshScoreImage() {
        // The left half shows the score and the right half the clock or drill score, inside a
        // white frame. drawHud copies this image each frame without drawing the text again.
        scoreGfx.setClip(0, 0, 60, 10);
        scoreGfx.setColor(255);
        scoreGfx.fillRect(0, 0, 30, 10);
        scoreGfx.setColor(0);
        scoreGfx.fillRect(30, 0, 30, 10);
        scoreGfx.setClip(0, 0, 60, 10);
        scoreGfx.setColor(16777215);
        scoreGfx.drawRect(0, 0, 59, 9);
        drawText(scoreGfx, new StringBuffer()
                .append(Match.home.goals).append("-").append(Match.away.goals)
                .toString(), 15, 3, 1);

        // During a drill, the right half shows drillScore instead of the clock.
        if (Camera.focus != null) {
            drawText(scoreGfx, new StringBuffer().append("").append(Camera.drillScore)
                    .toString(), 45, 3, 1);
            return;
        }
        String text = "";
        // The clock reads MM:SS with zero padding: 5 minutes 9 seconds gives 05:09.
        if (minutes < 10)
            text = new StringBuffer().append(text).append('0').toString();

        text = new StringBuffer().append(text).append(minutes).toString();
        text = new StringBuffer().append(text).append(':').toString();
        if (seconds < 10)
            text = new StringBuffer().append(text).append('0').toString();

        text = new StringBuffer().append(text).append(seconds).toString();
        drawText(scoreGfx, text, 45, 3, 1);
    }

    /** Draws the score strip with both teams and the last scorer. */
    private static void drawScoreStrip() {
        // Not shown in practice mode 2.
        if (matchMode == 2)
            return;

        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(803109);
        gfx.fillRect(4, 80, 124, 36);
        drawBox(4, 80, 124, 36);
        drawFlag(15, 84, slotA);
        drawFlag(107, 84, slotB);
        drawText(gfx, shortNames[slotA], 14, 98, 0);
        drawText(gfx, shortNames[slotB], 105, 98, 0);
        drawText(gfx, new StringBuffer().append("")
                .append(Match.home.goals).toString(),
                56, 87, 2);
        drawText(gfx, new StringBuffer().append("")
                .append(Match.away.goals).toString(),
                76, 87, 0);
        drawText(gfx, "-", 66, 87, 1);
        // During a goal, except in sub-state 3, the latest goal's scorer and time are shown. idx
        // is total goals minus 1, so recordEvent must already have logged the goal.
        if (Match.state == 1 && Match.subState != 3) {
            gfx.setClip(0, 0, 132, 176);
            gfx.setColor(0);
            gfx.fillRect(4, 104, 124, 12);
            int idx = Match.home.goals + Match.away.goals - 1;
            String text = "";
            if (eventLog[idx][3] < 10)
                text = new StringBuffer().append(text).append('0').toString();

            text = new StringBuffer().append(text).append(eventLog[idx][3]).toString();
            text = new StringBuffer().append(text).append(':').toString();
            if (eventLog[idx][4] < 10)
                text = new StringBuffer().append(text).append('0').toString();

            text = new StringBuffer().append(text).append(eventLog[idx][4]).toString();
            text = new StringBuffer().append(playerLastNames[eventLog[idx][2]][eventLog[idx][1]]).append(" ")
                    .append(text).toString();
            drawText(gfx, text, 66, 108, 1);
        }
    }

    /**
     * Prerenders a title into {@link #titleImage}.
     */
    public static final void drawTitle(String string) {
        // Clears the 63x6 image and centres the text at x 31.
        titleGfx.setClip(0, 0, 63, 6);
        titleGfx.setColor(0);
        titleGfx.fillRect(0, 0, 63, 6);
        drawText(titleGfx, string, 31, 0, 1);
    }

    /**
     * Measures text in the medium bitmap font.
     */
    private static int measureUpper(String text) {
        int total = 0;
        int len = text.length();
        for (int i = 0; i < len; ++i) {
            char c;
            // Capital letters use widths 0-25 and digits 26-35, each plus a 1-pixel gap; any other
            // character counts 3 pixels. "AB1" measures 9 + 8 + 6 = 23.
            if ((c = text.charAt(i)) >= 'A' && c <= 'Z') {
                total += CHAR_WIDTHS_UPPER[c - 65] + 1;
                continue;
            }
            if (c > '9' || c < '0') {
                total += 3;
                continue;
            }
            total += CHAR_WIDTHS_UPPER[26 + (c - 48)] + 1;
        }
        return total;
    }

    /**
     * Draws text in the medium bitmap font.
     */
    private static int drawText(Graphics graphics, String string, int x,
            int y, int align, int palette) {
        if (string == null) {
            return 0;
        }
        // The text is upper-cased first, since only capitals and digits have glyphs.
        int stringLen = measureUpper(string = string.toUpperCase());
        int px = x;
        // Align 0 is left, 1 centred and 2 right.
        if (align == 1) {
            px = x - (stringLen >> 1);
        } else if (align == 2) {
            px = x - stringLen;
        }
        // The clip allows only the text's 10-pixel line, so the font strip (one 10-pixel glyph row
        // per character) shows just the glyph moved up to y.
        graphics.setClip(px, y, stringLen + 20, 10);
        int len = string.length();
        for (int i = 0; i < len; ++i) {
            char c;
            if ((c = string.charAt(i)) >= 'A' && c <= 'Z') {
                graphics.drawImage(fontMedium[palette], px, y - (c - 65) * 10, 20);
                px += CHAR_WIDTHS_UPPER[c - 65] + 1;
                continue;
            }
            if (c > '9' || c < '0') {
                px += 3;
                continue;
            }
            graphics.drawImage(fontMedium[palette], px, y - (c - 48 + 26)
                    * 10, 20);
            px += CHAR_WIDTHS_UPPER[c - 48 + 26] + 1;
        }
        return stringLen;
    }

    /**
     * Loads one run-length compressed image from the custom `.gli` format.
     */
    public static final Image loadImage(String path, int page) throws Exception {
        DataInputStream dataFile;
        (dataFile = new DataInputStream(path.getClass()
                .getResourceAsStream(path))).skipBytes(4);
        // Header: 4 skipped bytes, width, height, 1 skipped byte, bits per palette index, 4 more
        // skipped bytes, then the palette count and palette size.
        int imgW = dataFile.readUnsignedShort();
        int imgH = dataFile.readUnsignedShort();
        dataFile.skipBytes(1);
        int bits = dataFile.readUnsignedByte();
        // Mask for the low index bits of each code byte: 4 bits give 255 >> 4 = 15.
        int bitMask = 255 >> 8 - bits;
        dataFile.readInt();
        int paletteCount = dataFile.readUnsignedByte();
        int paletteSize = dataFile.readUnsignedByte();
        imagePalette = new int[paletteCount][];
        for (int i = 0; i < paletteCount; ++i) {
            imagePalette[i] = new int[paletteSize];
            for (int j = 0; j < paletteSize; ++j) {
                short color;
                // Colours are 16-bit values, and a zero top nibble means transparent.
                if (((color = (short) dataFile.readUnsignedShort()) & 0xf000) == 0) {
                    color = 0;
                }
                imagePalette[i][j] = convertColor(color);
            }
        }
        int p = 0;
        int total;
        imageBuffer = new int[total = imgW * imgH];
        while (p < total) {
            // high bits hold the run length, low bits the palette index
            int code = dataFile.readUnsignedByte();
            // With 4 bits, code 0x35 is a run of 3 + 1 = 4 pixels of index 5. The page chooses
            // which palette colours the pixels, so one file yields several recolourings.
            int repeat = (code >> bits) + 1;
            int pal = imagePalette[page][code & bitMask];
            int end = p + repeat;
            while (p < end)
                imageBuffer[p++] = pal;
        }
        // The palette is dropped, but imageBuffer stays set until the caller clears it.
        imagePalette = null;
        dataFile.close();
        // Created with alpha, so transparent palette entries stay see-through.
        return Image.createRGBImage(imageBuffer, imgW, imgH,
                true);
    }

    /** Computes bitmap font length for small menu text. */
    private static int measureSmall(String string) {
        int stringLen = 0;
        int len = string.length();
        for (int i = 0; i < len; ++i) {
            char c;
            int n;
            // In the small font, letters use widths 0-25 and digits 29-38. Other characters are
            // looked up in strings[93] and use width 39 plus their position there; unknown ones
            // count 3 pixels.
            if ((c = string.charAt(i)) >= 'A' && c <= 'Z') {
                stringLen += CHAR_WIDTHS_SMALL[c - 65] + 1;
                continue;
            }
            if (c > '9' || c < '0') {
                if ((n = strings[93].indexOf(c)) < 0) {
                    stringLen += 3;
                    continue;
                }
                stringLen += CHAR_WIDTHS_SMALL[39 + n] + 1;
                continue;
            }
            stringLen += CHAR_WIDTHS_SMALL[29 + (c - 48)] + 1;
        }
        return stringLen;
    }

    /** Draws small bitmap menu text. */
    private static int drawText(Graphics graphics, String text,
            int x, int y, int align) {
        Image image;
        if (text == null)
            return 0;
        // On the about screen (205), a line starting with '-' uses the alternate font, without the
        // dash.
        if (menuState == 205 && text.length() != 0
                && text.charAt(0) == '-') {
            text = text.substring(1, text.length());
            image = fontAlt;
        } else {
            image = fontMini;
        }
        int stringLen = measureSmall(text = text.toUpperCase());
        int px = x;
        if (align == 1) {
            px = x - (stringLen >> 1);
        } else if (align == 2) {
            px = x - stringLen;
        }
        // Glyphs are 5 pixels tall, one row per character in the font strip.
        graphics.setClip(px, y, stringLen + 20, 5);
        int len = text.length();
        for (int i = 0; i < len; ++i) {
            char c;
            int n;
            if ((c = text.charAt(i)) >= 'A' && c <= 'Z') {
                graphics.drawImage(image, px, y - (c - 65) * 5, 20);
                px += CHAR_WIDTHS_SMALL[c - 65] + 1;
                continue;
            }
            if (c > '9' || c < '0') {
                if ((n = strings[93].indexOf(c)) < 0) {
                    px += 3;
                    continue;
                }
                // Extra characters from position 7 of strings[93] are 7 pixels tall and sit 2
                // pixels lower for each step past 7: position 8 is at row (39 + 8) * 5 + 2 = 237.
                if (n > 6) {
                    graphics.setClip(px, y, stringLen + 20, 7);
                    graphics.drawImage(image, px, y - (39 + n) * 5
                            - (n - 7) * 2, 20);
                } else {
                    graphics.drawImage(image, px, y - (39 + n) * 5, 20);
                }
                px += CHAR_WIDTHS_SMALL[39 + n] + 1;
                // The clip goes back to 5 pixels for the next glyph.
                graphics.setClip(px, y, stringLen + 20, 5);
                continue;
            }
            graphics.drawImage(image, px, y - (c - 48 + 29) * 5, 20);
            px += CHAR_WIDTHS_SMALL[29 + (c - 48)] + 1;
        }
        // Leaves the full-screen clip in place, unlike the medium-font version.
        graphics.setClip(0, 0, 132, 176);
        return stringLen;
    }

    /** Draws the hint shown before play starts. */
    private static void drawNotice() {
        // The hint text is strings[104 + hintIndex], drawn over a band with the down arrow.
        drawTopBar(strings[30]);
        drawArrow(gfx, 127, 171, 2);
        drawBand(131, 25);
        drawScrollText(strings[105 + Match.hintIndex - 1], 66, 136, 10, 0, 176,
                1);
    }

    /** Draws the top and bottom bars with an optional softkey label. */
    private static void drawTopBar(String string) {
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 132, 20);
        gfx.setColor(0);
        gfx.fillRect(0, 166, 132, 10);
        if (string != null)
            drawText(gfx, string, 124, 169, 2);

    }

    /** Draws a black horizontal band with white edges. */
    private static void drawBand(int y, int h) {
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(16777215);
        gfx.fillRect(0, y, 132, 1);
        gfx.setColor(0);
        gfx.fillRect(0, y + 1, 132, h - 2);
        gfx.setColor(16777215);
        gfx.fillRect(0, y + h - 1, 132, 1);
    }

    /**
     * Draws `^` separated lines inside a vertical window.
     *
     * @return true when the whole text has scrolled above the window
     */
    private static boolean drawScrollText(String string,
            int x, int y, int step, int minY, int maxY, int align) {
        int index = 0;
        int next;
        do {
            String line;
            // Lines are split at '^'. Each line sits step pixels below the one before and is drawn
            // only when it lies fully inside (minY, maxY).
            if ((next = string.indexOf('^', index)) > 0) {
                line = string.substring(index, next);
            } else {
                line = string.substring(index);
            }
            if (y > minY && y + step < maxY)
                drawText(gfx, line, x, y, align);

            // Stops once the next line would start below maxY.
            if ((y += step) > maxY)
                break;

            index = next + 1;
        } while (next > 0);
        // True only when the last line has been passed and the text ends above minY, meaning
        // scrolling text has left the window.
        if (next < 0 && y < minY)
            return true;
        return false;
    }

    /** Starts recording a replay frame with the camera position. */
    public static final void startRecordFrame() {
        // Frames are recorded only on the match screen: in live play, in sub-state 9, or in the
        // first 15 ticks of state 1 sub-state 1. The same test guards queueEvent and queueFlush,
        // so frames are stored whole.
        if (screenState != 4
                || Match.state != 0 && Match.subState != 9
                && (Match.state != 1 || Match.subState != 1 || Match.stateTimer > 14)) {
            return;
        }

        // Slot 0 later gets the frame length; slots 1 and 2 hold the camera.
        eventLen = 3;
        eventBuf[1] = (short) camX;
        eventBuf[2] = (short) camY;
    }

    /** Adds one drawn sprite to the replay frame being recorded. */
    public static final void queueEvent(int spriteId, int x, int y, boolean flipX,
            boolean flipY, int frame, int palette) {
        if (screenState != 4
                || Match.state != 0 && Match.subState != 9
                && (Match.state != 1 || Match.subState != 1 || Match.stateTimer > 14)) {
            return;
        }

        // Four shorts per sprite: sprite id in the high byte with the palette in the low byte,
        // then x and y doubled with their flip flag in bit 0, then the frame. x 500 flipped is
        // stored as 1001.
        eventBuf[eventLen++] = (short) ((spriteId << 8) + palette);
        eventBuf[eventLen++] = (short) ((x << 1) + (flipX ? 1 : 0));
        eventBuf[eventLen++] = (short) ((y << 1) + (flipY ? 1 : 0));
        eventBuf[eventLen++] = (short) frame;
    }

    /**
     * Writes the recorded frame into the replay ring buffer, dropping the
     * oldest frames when space runs out.
     */
    public static final void queueFlush() {
        if (screenState != 4
                || Match.state != 0 && Match.subState != 9
                && (Match.state != 1 || Match.subState != 1 || Match.stateTimer > 14)) {
            return;
        }

        // This is the free space in the ring. Before the first flush queueWrapped is false, so
        // queueStart = queueEnd = 0 gives all 2580 shorts.
        int free = queueStart >= queueEnd && queueWrapped ? queueStart - queueEnd
                : 2580 - queueEnd + queueStart;
        // Whole oldest frames are dropped, each starting with its own length, until the new frame
        // fits. queueStart therefore always sits on a frame boundary, where playback starts.
        while (free < eventLen) {
            free += eventQueue[queueStart];
            if ((queueStart += eventQueue[queueStart]) >= 2580)
                queueStart -= 2580;
        }
        eventBuf[0] = (short) eventLen;
        // A frame that would reach the end of the ring is split across it. When queueEnd + eventLen
        // is exactly 2580, the second copy is empty and queueEnd becomes 0.
        if (queueEnd + eventLen < 2580) {
            System.arraycopy(eventBuf, 0, eventQueue, queueEnd, eventLen);
            queueEnd += eventLen;
        } else {
            int head = 2580 - queueEnd;
            System.arraycopy(eventBuf, 0, eventQueue, queueEnd, head);
            System.arraycopy(eventBuf, head, eventQueue, 0,
                    eventLen - head);
            queueEnd = eventLen - head;
        }
        queueWrapped = true;
    }

    /**
     * Replays one recorded frame.
     *
     * @return true when replay should finish and gameplay should return.
     */
    public static final boolean replayEvents() {
        // Playback is done when it has caught up with the write position.
        if (playPos == queueEnd)
            return true;

        long until;
        // Busy-waits 80 ms for each replayed frame, on top of the run loop's own wait.
        for (until = System.currentTimeMillis() + 80; System.currentTimeMillis() < until;);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 132, 176);
        // A frame's first short is its length. A frame split across the end of the ring is joined
        // back together.
        eventLen = eventQueue[playPos];
        if (playPos + eventLen < 2580) {
            System.arraycopy(eventQueue, playPos, eventBuf, 0, eventLen);
        } else {
            int head = 2580 - playPos;
            System.arraycopy(eventQueue, playPos, eventBuf, 0, head);
            System.arraycopy(eventQueue, 0, eventBuf, head, eventLen
                    - head);
        }
        playPos += eventLen;
        if (playPos >= 2580)
            playPos -= 2580;
        // The pitch is drawn at the recorded camera, then the sprites are decoded in their drawn
        // order: 1001 >> 1 gives x 500, and 1001 & 1 gives flip 1. The arithmetic shift keeps
        // negative positions.
        drawPitch(eventBuf[1], eventBuf[2]);
        for (int i = 3; i < eventLen; i += 4) {
            int spriteId = eventBuf[i] >> 8;
            int palette = eventBuf[i] & 255;
            int x = eventBuf[i + 1] >> 1;
            int y = eventBuf[i + 2] >> 1;
            boolean flipX = (eventBuf[i + 1] & 1) == 1;
            boolean flipY = (eventBuf[i + 2] & 1) == 1;
            short frame = eventBuf[i + 3];
            Sprite.all[spriteId].draw(gfx, x, y, flipX, flipY, frame, palette);
        }
        return false;
    }

    private static void updateKeys() {
        // Bits down now but not at the previous paint, so a key held for three frames counts as
        // pressed only on the first.
        keysPressed = ~keysPrev & keysDown;
        keysPrev = keysDown;
    }

    protected final void keyPressed(int keyCode) {
        int key = keyMask(keyCode);
        keysDown |= key;
        // The slot is the mask's log2: 8192 gives slot 13.
        int slot = log2(key);
        keyInterval[slot] = frameCounter - keyTime[slot];
        keyTime[slot] = frameCounter;
    }

    protected final void keyReleased(int keyCode) {
        int key = keyMask(keyCode);
        keysDown &= ~key;
    }

    public static final boolean isHeld(int key) {
        if ((keysDown & key) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isJustPressed(int key) {
        if ((keysPressed & key) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean anyKeyPressed() {
        // 4095 covers bits 1 to 2048, so 4096 and 8192 never count as "any key".
        return isJustPressed(4095);
    }

    private static int keyMask(int keyCode) {
        // Digit, '*' and '#' codes are their ASCII values, as in MIDP. '2' and -59 give 1, '8' and
        // -60 give 16, '4' and -61 give 64, '6' and -62 give 4, '5' and -26 give 256. '1' gives
        // 128, '3' 2, '7' 32, '9' 8, '0' 1024, '#' 512 and '*' 2048. -1 gives 4096, -4 gives 8192,
        // and any other code gives 0.
        switch (keyCode) {
            case -1:
                return 4096;
            case -62:
            case 54:
                return 4;
            case -4:
                return 8192;
            case -61:
            case 52:
                return 64;
            case 49:
                return 128;
            case -59:
            case 50:
                return 1;
            case 51:
                return 2;
            case 55:
                return 32;
            case -60:
            case 56:
                return 16;
            case 57:
                return 8;
            case 35:
                return 512;
            case 42:
                return 2048;
            case -26:
            case 53:
                return 256;
            case 48:
                return 1024;
        }
        return 0;
    }

    /**
     * Draws and updates the aim bar and its marker on the pitch.
     */
    private static void drawAimBar() {
        // The bar shows in live play or while Match allows aiming, when the user's team holds the
        // ball or nobody does, the user player can aim, and the aim range is not empty.
        showBar = (Match.state == 0 || Match.allowAim)
                && (Camera.holder == null || Camera.holder.team.controller == 0)
                && Camera.userPlayer != null && Camera.userPlayer.canAim()
                && Camera.aimMin != Camera.aimMax;
        if (!showBar)
            return;

        // The highlighted segment covers 15360 aim units, scaled to the 40-pixel bar at x 83..123:
        // a range of 61440 gives 10 pixels. Its left edge is where -Actor.POST falls, and it is
        // trimmed to the bar.
        int size = 614400 / (Camera.aimMax - Camera.aimMin);
        int left = 83 + (-Actor.POST - Camera.aimMin) * 40
                / (Camera.aimMax - Camera.aimMin);
        int width = left + size <= 123 ? size : 123 - left;
        if (left < 83) {
            width = left + width - 83;
            left = 83;
        }
        gfx.setColor(255);
        if (left + width + 2 > 123) {
            width = 123 - left - 2;
        }
        gfx.fillRect(left, 166, width + 2, 5);
        gfx.setColor(16711680);
        gfx.drawRect(83, 166, 40, 5);
        // The marker sweeps by aimSpeed each frame, bouncing between 83 and 123. It holds still
        // while powerMode is 3 or the user player's action is 4, in live play or in sub-state 8.
        if (Camera.powerMode != 3
                && (Camera.userPlayer == null || Camera.userPlayer.action != 4)
                || Match.state != 0 && Match.subState != 8) {
            barPos += barDirUp ? Camera.userPlayer.aimSpeed : -Camera.userPlayer.aimSpeed;
            if (barPos >= 123) {
                barPos = 123;
                barDirUp = false;
            } else if (barPos <= 83) {
                barPos = 83;
                barDirUp = true;
            }
        }
        gfx.setClip(barPos - 2, 166, 5, 5);
        gfx.drawImage(interfaceImage, barPos - 2 - 67, 159, 0);
        int markerX = Match.home.leftToRight ? Actor.GOAL_LINE : -Actor.GOAL_LINE;
        // The marker sits on the goal line the home team attacks, at the aim value under barPos.
        int aimY = Camera.aimMin + (Camera.aimMax - Camera.aimMin) * (barPos - 83) / 40;
        // Animation 14 or 15 is chosen by attack direction, then toIso places the marker on the
        // pitch. barPos 103 is halfway along the bar, giving aimMin plus half the range.
        if (Match.home.leftToRight)
            Actor.aimMarker.setAnim(14, true);
        else
            Actor.aimMarker.setAnim(15, true);
        toIso(markerX, aimY, 0);
        Actor.aimMarker.screenX = isoX;
        Actor.aimMarker.screenY = isoY;
        Actor.aimMarker.draw(gfx, camX, camY);
    }

    /** Reads a big-endian 32-bit integer from a byte array. */
    public static final int readInt(byte[] buf, int off) {
        // Bytes 00 00 01 02 give 258.
        return (buf[off] & 255) << 24 | (buf[off + 1] & 255) << 16
                | (buf[off + 2] & 255) << 8 | (buf[off + 3] & 255);
    }

    /** Reads a big-endian 16-bit short. */
    public static final short readShort(byte[] buf, int off) {
        // The result is sign-extended: bytes FF FE give -2.
        return (short) ((buf[off] & 255) << 8 | buf[off + 1] & 255);
    }

    /**
     * Reads a 32-bit integer stored with little-endian byte order.
     */
    public static final int readIntLE(byte[] buf, int off) {
        // Bytes 02 01 00 00 give 258.
        return (buf[off + 3] & 255) << 24 | (buf[off + 2] & 255) << 16
                | (buf[off + 1] & 255) << 8 | (buf[off] & 255);
    }

    /**
     * Converts the game's compact 12-bit RGB color value into ARGB format.
     *
     * @param value compact 12-bit color value
     * @return ARGB color value
     */
    public static final int convertColor(short value) {
        if (value == 0) {
            return 0;
        }
        // Each 4-bit channel n becomes n * 17 (n in both nibbles), with full alpha: 0xF80 gives
        // 0xFFFF8800. The top nibble of value is not used here, and 0 maps to fully transparent.
        return 0xff000000 + ((value & 0xf00) << 8 | (value & 0xf00) << 12) + ((value & 0xf0) << 4 | (value & 0xf0) << 8) + ((value & 0xf) << 4 | (value & 0xf));
    }

    /** Integer log2 helper. */
    public static final int log2(int value) {
        int result;
        int s1;
        // A binary search over bit positions 16, 8, 4, 2 and 1 gives floor(log2) for positive
        // values. 8192 passes 256, 4096 and 8192 but not 16384, so the result is 8 + 4 + 1 = 13.
        // Values below 2 give 0.
        if (value >= 65536) {
            result = 16;
            s1 = 16777216;
        } else {
            result = 0;
            s1 = 256;
        }
        int s2;
        if (value >= s1) {
            result += 8;
            s2 = s1 << 4;
        } else {
            s2 = s1 >> 4;
        }
        int s3;
        if (value >= s2) {
            result += 4;
            s3 = s2 << 2;
        } else {
            s3 = s2 >> 2;
        }
        int s4;
        if (value >= s3) {
            result += 2;
            s4 = s3 << 1;
        } else {
            s4 = s3 >> 1;
        }
        if (value >= s4) {
            ++result;
        }
        return result;
    }

    public static final int clamp(int value, int min, int max) {
        // When min > max, max is returned.
        if (value > max)
            return max;
        if (value < min)
            return min;

        return value;
    }

    /** Returns an integer in an inclusive range. */
    public static final int randomRange(int min, int max) {
        // Bounds are inclusive and may come in either order: randomRange(0, 4) returns 0 to 4.
        if (max == min)
            return min;

        if (max < min) {
            int temp = min;
            min = max;
            max = temp;
        }
        return min + Math.abs(rng.nextInt()) % (max - min + 1);
    }

    /** Approximates Euclidean length using a cheap octagonal distance. */
    public static final int approxLength(int a, int b) {
        int oct;
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        if (a > b) {
            oct = b;
        } else {
            oct = a;
        }
        // Works out max + 0.375 * min with shifts: (300, 400) gives 700 - 150 - 75 + 37 = 512,
        // against a true length of 500.
        return a + b - (oct >> 1) - (oct >> 2) + (oct >> 3);
    }

    /** Computes magnitude in fixed-point-style scaled integer math. */
    public static final int magnitude(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        // For 8.8 fixed-point x and y, (x >> 8) * x is x squared in 8.8, and isqrt takes the root
        // of 256 times its input, which restores 8.8. x 768 (3.0) and y 1024 (4.0) give 2304 +
        // 4096 = 6400, and isqrt(6400) = 1280 (5.0).
        return isqrt((x >> 8) * x + (y >> 8) * y);
    }

    /** Converts a world offset to an approximate screen-space distance. */
    public static final int toScreenDist(int x, int y) {
        // Applies a fixed linear map to the offset, then takes approxLength of the two results.
        return approxLength(y * 600 / 672 + x * 984 / 1056, (y * 200 / 672
                + x * -327 / 1056 << 8)
                / 128);
    }

    /**
     * Checks whether two points lie on opposite sides of the line through
     * the second point that is perpendicular to the segment from the first
     * point to the third.
     */
    public static final boolean sameSideTest(int a, int b, int c, int d, int e, int f) {
        // With (i, j) = (c - e, d - f) and k = -(i*a + j*b), the two tests are the signs of (c,d)
        // - (a,b) and (e,f) - (a,b) dotted with (i, j). updateCamera passes the target, the camera
        // and the next slide point: a 10, c 8 and e 12 (y all 0) give 8 > 0 and -8 > 0, so true.
        int i = c - e;
        int j = d - f;
        int k = e * a - c * a + f * b - d * b;
        return i * c + j * d + k > 0 ^ i * e + j * f + k > 0;
    }

    /** Computes whether a point is inside the tolerance band around a line. */
    public static final boolean pointNearLine(int a, int b, int c,
            int d, int e, int f, int g) {
        // Uses the same crossing test, plus the cross product, which is the distance from (a,b) to
        // the line times the segment length. That is compared with g times approxLength of the
        // segment, so the result is true when (a,b) lies beside the segment within about g of it.
        int i = c - e;
        int j = d - f;
        int k = e * a - c * a + f * b - d * b;
        return i * c + j * d + k > 0 ^ i * e + j * f + k > 0
                && Math.abs(-j * a + i * b + (e * d - c * f)) < g * approxLength(i,
                        j);
    }

    /** Integer square root by Newton iteration in 8.8 fixed point. */
    public static final int isqrt(int value) {
        int x = value;

        while (true) {
            // Newton step toward the root of value * 256, x' = (x + value / x * 256) / 2, stopping
            // when a step changes x by less than 256. For 6400 the estimates run 6400, 3328, 1792,
            // 1280, and then stay at 1280.
            int nextX = x + value / x * 256 >> 1;
            if ((x >= nextX ? x - nextX : nextX - x) < 256)
                break;

            x = nextX;
        }

        return x;
    }

    /** Reads quick setup/formation payload from binary data. */
    public static final void loadForm() {
        try {
            DataInputStream is;
            // A count byte, then that many 67-byte records.
            formCount = (is = new DataInputStream("/form.bin".getClass()
                    .getResourceAsStream("/form.bin")))
                    .readByte();
            formBytes = new byte[formCount * 67];
            is.readFully(formBytes);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void countStat(int side, int stat) { teamStats[side][stat]++; }

    /** Records a goal in the goal log and adjusts the scorer's morale. */
    public static final void recordEvent(int side) {
        Camera cam;
        // The scorer is the penalty taker in the shootout, else the last player to touch the ball.
        if (matchPhase == 99) {
            cam = Match.penaltyTaker;
        } else {
            cam = Camera.lastTouch;
        }

        int idx;
        // idx is the newest goal, so the score must already include it. Goals past the 100th are
        // not logged.
        if ((idx = Match.home.goals + Match.away.goals - 1) >= 100) {
            return;
        }

        eventLog[idx][0] = (byte) side;
        eventLog[idx][2] = (byte) cam.team.side;
        // Extra-time minutes get 90 added. Period 3 minute 10 logs 100; period 4 already counts
        // from 15, so its fifth minute shows 20 and logs 110. Shootout goals log -1.
        if (matchPhase == 3 || matchPhase == 4) {
            eventLog[idx][3] = (byte) (minutes + 90);
        } else if (matchPhase == 99) {
            eventLog[idx][3] = -1;
        } else {
            eventLog[idx][3] = (byte) minutes;

        }
        eventLog[idx][4] = (byte) seconds;
        // Home scorers are found by matching the same String object in playerLastNames[0]. Away
        // scorers keep their number.
        if (cam.team.side == 0) {
            for (int i = 0; i < 11; ++i) {
                if (positionNames[cam.number] == playerLastNames[0][i]) {
                    eventLog[idx][1] = (byte) i;
                    break;
                }
            }
        } else {
            eventLog[idx][1] = (byte) cam.number;
        }

        // The last toucher gains 5 morale when the goal is for the scorer's own side, and loses 5
        // otherwise.
        if (side == cam.team.side) {
            Camera.lastTouch.morale += 5;
        } else
            Camera.lastTouch.morale -= 5;
    }

    /**
     * Loads the binary team database and extracts short club codes.
     */
    final static void loadDb() {
        // Up to 5000 bytes. Team records are 16 bytes each from byte 32, player entries 4 bytes
        // each from byte 544, and the text area starts at byte 1952.
        dbBytes = new byte[5000];
        readResource("/db.bin", dbBytes);
        parseNames();
    }

    /** Stores the 32 three-letter club names. */
    private static void parseNames() {
        for (int v = 0; v < 32; ++v) {
            // The three-letter code sits at bytes 3 to 5 of each team record.
            shortNames[v] = new String(dbBytes, 32 + v * 16 + 3, 3);
        }
    }

    /** Loads one team's record from the database into the given side. */
    final static void loadTeam(int teamIndex, int teamId, int variantOverride) {
        // Record layout: name offset (2 bytes), name length, three-letter code, 3 normal kit
        // colours, 3 alternate kit colours, style, first player entry (2 bytes), then the ratings
        // byte.
        int startIndex = 32 + teamId * 16;
        short nick = readShort(dbBytes, startIndex);
        startIndex += 2;
        byte teamInitialLength = dbBytes[startIndex++];
        clubNames[teamIndex] = decodeString(nick, teamInitialLength);
        startIndex += 3;
        byte kit0 = dbBytes[startIndex++]; // normal kit
        byte kit1 = dbBytes[startIndex++];
        byte kit2 = dbBytes[startIndex++];
        byte alt0 = dbBytes[startIndex++]; // variant outfit
        byte alt1 = dbBytes[startIndex++];
        byte alt2 = dbBytes[startIndex++];
        if (teamIndex == 0) {
            homeStyle = dbBytes[startIndex];
            Match.home.applyStyle(homeStyle);
        } else {
            awayStyle = dbBytes[startIndex];
            Match.away.applyStyle(awayStyle);
        }
        startIndex++;
        if (variantOverride == 0) {
            // kitColours keeps the first colour byte so callers can spot two sides with the same
            // kit.
            kitColours[teamIndex] = kit0;
            Sprite.setColours(teamIndex, 13, kit0, kit1, kit2);
        } else {
            kitColours[teamIndex] = alt0;
            Sprite.setColours(teamIndex, 13, alt0, alt1, alt2);
        }
        int playerIndex = readShort(dbBytes, startIndex);
        startIndex += 2;
        loadPlayers(teamIndex, playerIndex);
        byte colourValue = dbBytes[startIndex];
        // Ratings are bits 4-5 and bits 0-1: 0x21 gives 2 and 1, shown as meters of 3 and 2 out of
        // 4.
        teamRatings[teamIndex][0] = (byte) (colourValue >> 4 & 3);
        teamRatings[teamIndex][1] = (byte) (colourValue & 3);
    }

    /** Loads the names and ratings of a team's eleven players. */
    final static void loadPlayers(int teamIndex, int playerIndex) {
        for (int k = 0; k < 11; ++k) {
            // each player takes 7 bytes
            int pos = teamIndex * 77 + k * 7;
            // each player name entry takes 4 bytes
            int strOffset = 32 + (32 * 16)
                    + (playerIndex + k - 1) * 4;
            short strNameStart = readShort(dbBytes, strOffset);
            strOffset += 2;
            // The name length is the low 3 bits plus 4, so 4 to 11 characters. Player entries are
            // numbered from 1, hence the -1 above.
            int playerNameLength = (dbBytes[strOffset] & 7) + 4;
            strOffset++;
            playerLastNames[teamIndex][k] = decodeString(strNameStart,
                    playerNameLength);
            if (teamIndex == 0)
                positionNames[k] = playerLastNames[0][k];
            // Four 2-bit fields, each stored as 3 minus the field: 0x1B (fields 3, 2, 1, 0 from
            // the low bits) gives attributes 0, 1, 2, 3. The fifth attribute is random 0 to 4, and
            // bytes 5 and 6 of each player slot are not written.
            short meaningfulRaw = dbBytes[strOffset];
            playerAttrs[pos + 0] = (byte) (3 - (meaningfulRaw & 3));
            playerAttrs[pos + 1] = (byte) (3 - (meaningfulRaw >> 2 & 3));
            playerAttrs[pos + 2] = (byte) (3 - (meaningfulRaw >> 4 & 3));
            playerAttrs[pos + 3] = (byte) (3 - (meaningfulRaw >> 6 & 3));
            playerAttrs[pos + 4] = (byte) randomRange(0, 4);
        }
    }

    public static final int readResource(String path, byte[] buf) {
        try {
            InputStream inputStream = path.getClass().getResourceAsStream(path);

            int size = 0, n;
            // Reads until the buffer is full or the stream ends. Returns the number of bytes read,
            // or -1 if anything throws.
            while (size < buf.length && (n = inputStream.read(buf, size, buf.length - size)) > 0)
                size += n;
            inputStream.close();
            return size;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Reads a string from the text area of the database. */
    final static String decodeString(int off, int len) {
        byte[] data = new byte[len];
        // Offsets are relative to byte 1952. The bytes are decoded with the platform's default
        // charset.
        System.arraycopy(dbBytes, off + 1952, data, 0, len);
        return new String(data);
    }

    /**
     * Loads sound stream resources from the bundled binary audio collection.
     */
    final static void loadSounds() {
        try {
            DataInputStream dataStream = new DataInputStream("/sound.bin".getClass().getResourceAsStream("/sound.bin"));
            byte[] numOfSoundBytes = new byte[4];
            dataStream.readFully(numOfSoundBytes);
            // A little-endian count and offset table come first. The sounds follow back to back,
            // each as long as the gap to the next offset, so N offsets describe N - 1 sounds:
            // offsets 0, 100 and 250 give sounds of 100 and 150 bytes.
            int numOfSounds = readIntLE(numOfSoundBytes, 0);
            byte[] byteOffsets = new byte[numOfSounds * 4];
            dataStream.readFully(byteOffsets, 0, numOfSounds * 4);
            soundCount = numOfSounds - 1;
            for (int i = 0; i < soundCount; ++i) {
                int offset = readIntLE(byteOffsets, i * 4);
                byte[] soundBuf = new byte[readIntLE(byteOffsets, (i + 1) * 4) - offset];
                dataStream.readFully(soundBuf);
                songs[i] = new ByteArrayInputStream(soundBuf);
            }
            dataStream.close();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Restarts a selected sound stream unless music is switched off.
     *
     * @param songIndex index of the song as {@link #currentSong}
     *
     * @see #currentSong
     */
    final static void playSong(int songIndex) {
        // With music off (musicOff 1), every song is skipped.
        if (musicOff == 1)
            return;

        try {
            // Closes the previous player, rewinds the stream to its start, and realizes and starts
            // a new MIDI player. currentSong records the song for showNotify.
            stopSong(0, 0);
            songs[songIndex].reset();
            player = Manager.createPlayer(songs[songIndex], "audio/midi");
            player.realize();
            player.start();
            currentSong = songIndex;
        } catch (Exception e) {}
    }

    /**
     * Stops and closes the current player.
     *
     * @see #currentSong
     */
    final static void stopSong(int a, int b) {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.close();
            player = null;
        } catch (Exception e) {}
    }

    public static final int pickByDifficulty(int easy, int normal, int hard) {
        // This picks by difficulty: 0 returns the first argument, 1 the second and 2 the third.
        if (difficulty == 0)
            return easy;
        return difficulty == 2 ? hard : normal;
    }

    /**
     * The same three-way choice, for booleans.
     */
    public static final boolean pickByDifficultyBool(boolean easy, boolean normal, boolean hard) {
        if (difficulty == 0)
            return easy;
        return difficulty == 2 ? hard : normal;
    }

    /** Updates the hidden key sequence used to enable debug/cheat features. */
    private static void updateCheat() {
        if (!cheatEnabled) {
            // The sequence count restarts each time the main menu is entered.
            if (animTick == 1)
                cheatStep = 0;

            // Pressing '0', '4', '1', '7' (bits 1024, 64, 128, 32) in order enables cheats. Any
            // other key press restarts the count.
            if ((cheatStep == 0 && isJustPressed(1024))
                    || (cheatStep == 1 && isJustPressed(64))
                    || (cheatStep == 2 && isJustPressed(128))
                    || (cheatStep == 3 && isJustPressed(32))) {
                ++cheatStep;
            } else if (anyKeyPressed())
                cheatStep = 0;

            if (cheatStep == 4)
                cheatEnabled = true;
        }
        if (cheatEnabled) {
            gfx.setClip(0, 0, 132, 176);
            gfx.setColor(16777215);
            gfx.drawString("Cheat mode enabled", 0, 0, 0);
        }
    }

    /** Draws debug match/goal cheat options after {@link #updateCheat()}. */
    private static void updateDebugMenu() {
        // Works only in live play and outside practice modes 2 and 5. '*' (bit 2048) shows or
        // hides the list.
        if (Match.state != 0)
            return;

        if (matchMode != 2 && matchMode != 5) {
            if (isJustPressed(2048))
                cheatMenu = !cheatMenu;

            if (cheatMenu) {
                gfx.setClip(0, 0, 132, 176);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 132, 176);
                gfx.setColor(16777215);
                gfx.drawString("*: back", 0, 0, 0);
                gfx.drawString("1: power cut", 0, 15, 0);
                gfx.drawString("2: forza milan", 0, 30, 0);
                gfx.drawString("3: qiao inter", 0, 45, 0);
                gfx.drawString("4: streaker!", 0, 60, 0);
                // '1' sets period 4 and calls advancePeriod, which ends the match or starts
                // penalties. '2' and '3' score for the first and second team, raising the count
                // before recordEvent as a real goal does. '4' starts the streaker.
                if (isJustPressed(128)) {
                    matchPhase = 4;
                    advancePeriod();
                    cheatMenu = false;
                } else if (isJustPressed(1)) {
                    Match.changeState(1, 1, 0, 0);
                    ++Match.teams[0].goals;
                    refreshScoreImage();
                    recordEvent(0);
                    Match.subState = 2;
                    cheatMenu = false;
                } else if (isJustPressed(2)) {
                    Match.changeState(1, 0, 0, 0);
                    ++Match.teams[1].goals;
                    refreshScoreImage();
                    recordEvent(1);
                    Match.subState = 2;
                    cheatMenu = false;
                } else if (isJustPressed(64)) {
                    Match.streakerActive = true;
                    cheatMenu = false;
                }
            }
        }
    }

    /** Called by MIDP when the canvas is hidden. Pauses work and puts the
     * match into the pause menu.
     */
    protected final void hideNotify() {
        // Held keys are forgotten, and any previous resume target is dropped.
        paused = true;
        keysDown = 0;
        resumeScreen = -1;
        // A match or a replay is replaced by the pause menu. A replay is remembered in
        // resumeScreen, so resuming returns to it.
        if (screenState == 4 || ((screenState == 2) && (menuState == 50))) {
            if (screenState == 2)
                resumeScreen = menuState;
            setState(2);
            setMenuState(217);
            fromPause = true;
        }
        // Music playing at this point is noted so that showNotify can restart it.
        if ((player != null) && (player.getState() == Player.STARTED))
            resumeMusic = true;
        // Makes the logo screen draw again if the game was hidden during start-up.
        clearScreen = true;
    }

    /** Called by MIDP when the canvas becomes visible again. Resumes music if
     * it was playing before the pause.
     */
    protected final void showNotify() {
        paused = false;
        // Restarts the noted song from its beginning.
        if (resumeMusic)
            playSong(currentSong);
        resumeMusic = false;
    }
}
