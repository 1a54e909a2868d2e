/*
 * Runs a shooting game on a MIDP phone canvas (the Nokia FullCanvas) on its own thread. run()
 * ticks about every 50 ms, and each tick calls handleInput, update and render, then copies an
 * off-screen buffer to the screen. The state field picks the screen: logo, menus, briefing, play,
 * stage clear, ending or trial over. During play, the stage field from 0 to 5 picks the scenery,
 * the enemy mix and the goal that ends the stage. Game objects live in parallel int arrays and
 * flags that every method shares, and much of the movement happens inside the draw methods that
 * render calls, so update and render each act on what the other wrote in the previous tick. Key
 * events arrive as bit flags and are folded into new, held and auto-repeat sets by updateKeys,
 * which handleInput calls last.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the constructor can start the game thread on the canvas itself. The key
 * fields and key helpers are static, so all instances share one key state.
 */
public class SharpShooterCanvas extends FullCanvas implements Runnable {
    /**
     * Each key owns one bit. NUM0 to NUM9 are bits 0 to 9, KEY_CODE_1024 and KEY_CODE_2048 are
     * bits 10 and 11, and LEFT, UP, RIGHT, DOWN, FIRE, LEFT_SOFT and RIGHT_SOFT are bits 16 to 22,
     * so DOWN is 1 << 19 = 524288.
     */
    public static final int DOWN = 524288;
    /**
     * Values of enemies[i][3]: 0 walks left, 1 walks right, -1 and 2 shoot, 3 is dying, 4 and -4
     * throw.
     */
    final int enemyThrowLeft;
    final int enemyThrowRight;
    final int enemyDying;
    final int enemyShootLeft;
    final int enemyShootRight;
    final int enemyWalkLeft;
    final int enemyWalkRight;
    /**
     * Values of state.
     */
    protected static final int STATE_ABOUT = 16;
    /**
     * Screens follow INIT, LOGO, SPLASH, MAIN_MENU, then BRIEFING, PLAYING and STAGE_CLEAR once
     * per stage. After the sixth stage, ENDING and ISLAND lead back to MAIN_MENU. The value 2
     * names no state.
     */
    protected static final int STATE_LOGO = 15;
    protected static final int STATE_ENDING = 8;
    protected static final int STATE_ISLAND = 10;
    protected static final int STATE_GAME_OVER = 7;
    protected static final int STATE_STAGE_CLEAR = 9;
    protected static final int STATE_HELP_MENU = 11;
    protected static final int STATE_STORY = 12;
    protected static final int STATE_INSTRUCTIONS = 13;
    protected static final int STATE_KEYS = 14;
    protected static final int STATE_INIT = 0;
    protected static final int STATE_SPLASH = 1;
    protected static final int STATE_MAIN_MENU = 3;
    protected static final int STATE_SOUND = 17;
    protected static final int STATE_EXIT = 18;
    protected static final int STATE_PLAYING = 5;
    protected static final int STATE_PAUSE = 4;
    protected static final int STATE_BRIEFING = 6;
    protected static final int STATE_TRIAL_OVER = 19;
    protected static int screenHeight;
    /**
     * Each *_KEYS mask joins an arrow bit with a keypad bit so either key works: DOWN_KEYS is DOWN
     * | NUM8 = 524288 + 256. Likewise LEFT_KEYS is LEFT | NUM4, RIGHT_KEYS is RIGHT | NUM6,
     * UP_KEYS is UP | NUM2 and FIRE_KEYS is FIRE | NUM5.
     */
    public static final int DOWN_KEYS = 524544;
    public static final int LEFT_KEYS = 65552;
    public static final int RIGHT_KEYS = 262208;
    public static final int FIRE_KEYS = 1048608;
    public static final int UP_KEYS = 131076;
    /**
     * The OR of every key bit defined here: bits 0 to 11 give 4095 and bits 16 to 22 give 8323072,
     * which sum to 8327167.
     */
    public static final int ANY_KEY = 8327167;
    public static final int LEFT = 65536;
    public static final int NUM0 = 1;
    public static final int NUM1 = 2;
    public static final int NUM2 = 4;
    public static final int NUM3 = 8;
    public static final int NUM4 = 16;
    public static final int NUM5 = 32;
    public static final int NUM6 = 64;
    public static final int NUM7 = 128;
    public static final int NUM8 = 256;
    public static final int NUM9 = 512;
    /**
     * Row numbers of the sound menu. Row 0 is the on choice and row 1 the off choice, matching the
     * soundMenuIndex cases in handleInput and the sync in update.
     */
    final int optionSoundOn;
    final int optionSoundOff;
    /**
     * playerState values: ±1 roll, ±2 throw, ±3 stand, ±4 walk. Positive values move or face left,
     * negative values right.
     */
    final int playerRollLeft;
    final int playerRollRight;
    final int playerStandLeft;
    final int playerStandRight;
    final int playerThrowLeft;
    final int playerThrowRight;
    final int playerWalkLeft;
    final int playerWalkRight;
    public static final int KEY_CODE_2048 = 2048;
    /**
     * Auto-repeat tuning set in the static block. A key held across ticks repeats once
     * repeatCounter reaches repeatDelay, and each repeat takes repeatStep off the counter, which
     * sets the gap between later repeats.
     */
    private static int repeatDelay;
    private static int repeatStep;
    public static final int RIGHT = 262144;
    /**
     * Target length of one tick in milliseconds. run sleeps out the rest of each tick, so the game
     * aims at 20 ticks a second, and every frame count in this class counts these ticks.
     */
    private static int frameTime = 50;
    public static final int FIRE = 1048576;
    public static final int LEFT_SOFT = 2097152;
    public static final int RIGHT_SOFT = 4194304;
    public static final int KEY_CODE_1024 = 1024;
    /**
     * Codes stored in paratrooperType, chosen from helicopterRow 0, 1 and 2 in moveHelicopter.
     * drawParatrooper and moveParatrooper branch on them.
     */
    final int paratrooperHigh;
    final int paratrooperMiddle;
    final int paratrooperLow;
    /**
     * Shared tick counter. During play updateSniper runs the sniper cycle on it, a sniper hit
     * zeroes it, and the briefing screen reuses it as its key delay.
     */
    int eventTimer;
    /**
     * Reused by several screens: logo and splash timing, and the stage clocks of stages 1, 2 and
     * 4. Each of those transitions sets it back to 0 for the next user.
     */
    int frameCounter;
    int menuFrameCounter;
    public static final int UP = 131072;
    int bulletDelay;
    protected static int screenWidth;
    /**
     * Ticks since the island plane last changed frame; every fourth tick it moves to the next,
     * larger frame.
     */
    int endingFrameTimer;
    boolean scatterGunDropping;
    boolean sniperVisible;
    boolean grenadeDropping;
    int[][] sinCosTable;
    /**
     * Which of the two frames of the current stage-clear pair is shown; it alternates 0 and 1
     * every third tick.
     */
    int winFrame;
    private boolean firstShow;
    static boolean running;
    private boolean paused;
    int trialTimer;
    /**
     * Explosion frame per enemy-bullet slot. Only fireEnemyBullets marks slots as grenades, and it
     * writes only slots 0 to 7, so eight entries cover every grenade.
     */
    int[] enemyGrenadeBoomFrame;
    boolean grenadeExploding;
    int aimY;
    /**
     * Ten player shots, each {y, free flag}. A shot has no x of its own and is always drawn and
     * tested at playerX + 6, so shots in flight follow the player sideways.
     */
    int[][] playerBullets;
    int winFrameTimer;
    final int enemyKinds;
    /**
     * Set by any hit. While it is true, checkPlayerHits ignores further bullets and counts
     * hurtTimer, and render makes the sprite flicker.
     */
    boolean playerHurt;
    int hurtTimer;
    boolean grenadeBlastActive;
    /**
     * One movement counter per enemy-bullet slot, so each projectile can step every tick or every
     * second tick on its own schedule.
     */
    int[] bulletStepTimer;
    int spawnTimer;
    /**
     * Left edge of the player. Walking moves it 4 px a tick and rolling 8 px, and
     * updatePlayerBounds undoes any step that carries it past 0 or 150.
     */
    int playerX;
    int playerY;
    /**
     * Shared by the briefing goal line and by the story, instructions and keys pages, so each
     * change of page zeroes its reveal fields before the next page draws with it.
     */
    TextBox objectiveText;
    TextBox briefingText;
    int fadeWidth;
    int fadeHeight;
    boolean soundEnabled;
    /**
     * Per enemy-bullet slot, whether that grenade's blast has already hurt the player; it stops
     * one blast from costing health on several ticks.
     */
    boolean[] grenadeHit;
    boolean[] enemyGone;
    int[] enemyHeight;
    int[] enemyWidth;
    int[] throwFrame;
    /**
     * Four enemy slots with 12 ints each. Column 0 is x, 1 the row y, 2 the free flag (1 = slot
     * empty), 3 the action code, and 4 and 5 the two x stops where it acts. Column 6 is the walk
     * base into enemyWalkFrames, 7 the shoot frame, 8 the dying frame, 9 is set to 1 at spawn, 10
     * is the throw base into enemyThrowFrames, and 11 the weapon (0 or 1 shoot, 2 throw).
     */
    int[][] enemies;
    int killCount;
    BulletAim enemyAim;
    boolean[] enemyFiring;
    /**
     * Thirteen enemy projectiles whose columns 0, 1, 3, 4 and 5 hold x, y, step x, step y and the
     * player x aimed at. Slots 0 to 7 go to soldiers in turn, slot 8 to the paratrooper, 9 to 11
     * to the helicopter and 12 to the sniper.
     */
    int[][] enemyBullets;
    int[] walkFrame;
    int[] actionTimer;
    int[] walkTimer;
    int[] dyingTimer;
    /**
     * Pixels trimmed from every side of an enemy's drawn frame to form its hit box: 1, 2 or 3 for
     * row types 0, 1 and 2, set in spawnEnemies.
     */
    int[] hitboxInset;
    SoundPlayer failSound;
    int finalPlaneFrame;
    int bulletHeight;
    int bulletWidth;
    /**
     * Next player-shot slot to overwrite. It cycles 0 to 9, so an eleventh shot reuses the oldest
     * slot even if that shot is still flying.
     */
    int nextBulletIndex;
    int flickerCounter;
    int stage;
    int[] enemyWalkFrames;
    boolean[] isGrenade;
    /**
     * While true, shots are drawn by drawScatterBullets, can wear down the helicopter in
     * updateHelicopter, and each costs one scatterAmmo. The flag drops when the ammo runs out.
     */
    boolean scatterGunActive;
    boolean healthDropping;
    boolean[] bulletActive;
    int playerFrame;
    int cursorFrame;
    int cursorTimer;
    /**
     * Current screen. handleInput, update and render each switch on it, and any of them may change
     * it during a tick.
     */
    protected int state = STATE_INIT;
    int helpMenuIndex;
    int explosionCount;
    int[][] endingExplosions;
    int mainMenuIndex;
    int soundMenuIndex;
    int pauseMenuIndex;
    protected int frameDelta;
    int[] barrelRespawnTimer;
    int barrelHeight;
    int barrelWidth;
    /**
     * Two barrels, each {x, y, free flag, frame base into barrelFrames, x offset, y offset}. The
     * last three are rewritten by drawBarrels as the barrel grows down the screen.
     */
    int[][] barrels;
    boolean[] barrelExploding;
    int barrelFrame;
    int barrelMoveTimer;
    int barrelFrameTimer;
    /**
     * Blast frame per player-grenade slot, advanced by drawGrenadeExplosion.
     */
    int[] playerGrenadeBoomFrame;
    int barrelBoomFrame;
    private long now;
    private long lastTime;
    /**
     * Row type per enemy slot. Type 0 walks at y 44, type 1 at y 70 and type 2 at y 105, each with
     * its own sprite sizes.
     */
    int[] enemyTypes;
    int islandPlaneFrame;
    int nextEnemyBulletIndex;
    /**
     * Filled by keyPressed and keyReleased on the system's event thread and drained by updateKeys
     * on the game thread once per tick. Events that arrive between ticks pile up as bits until
     * then.
     */
    private static int pressedKeys;
    private static int releasedKeys;
    private static int repeatKeys;
    private static int newKeys;
    /**
     * heldKeys is the set down now, previousKeys the set down last tick, newKeys the keys that
     * went down this tick, and repeatKeys the auto-repeat pulse read by isKeyHeld.
     */
    private static int heldKeys;
    private static int previousKeys;
    private static int repeatCounter;
    SoundPlayer boomSound;
    SoundPlayer fireSound;
    SoundPlayer grenadeBoomSound;
    SoundPlayer barrelBoomSound;
    SoundPlayer planeBoomSound;
    final SMIDlet midlet;
    boolean startingGame;
    int helicopterHitY;
    int winSpriteOffset;
    int playerHitX;
    int playerHitY;
    SoundPlayer bgmSound;
    Image backgroundImage;
    Image cpImage;
    Image bootstrapImage;
    Image playerImage;
    Image stringBgImage;
    Image portraitImage;
    Image bg1Image;
    Image bigBulletImage;
    Image hudImage;
    Image boomImage;
    Image bullseyeImage;
    Image bulletImage;
    Image cabinetImage;
    Image canImage;
    Image failImage;
    Image finalPlaneImage;
    Image flashImage;
    Image fontPicImage;
    Image crosshairImage;
    Image enemyImage;
    Image iconImage;
    Image islandImage;
    Image jerricanImage;
    Image menuImage;
    Image menu2Image;
    Image menuBgImage;
    Image menuBg1Image;
    Image logoImage;
    Image planeImage;
    Image planeBlastImage;
    Image planeOverImage;
    Image rackImage;
    Image thunderPropImage;
    Image scatterGunImage;
    Image sharpshooterImage;
    Image stageImage;
    Image stelaeImage;
    Image thunderImage;
    Image towerImage;
    Image winPlayerImage;
    /**
     * render draws the whole frame into bufferImage through bufferGraphics, and paint only copies
     * the finished image, so the screen never shows a half-drawn frame.
     */
    Graphics bufferGraphics;
    Image bufferImage;
    int scatterHits;
    int helicoptersDowned;
    /**
     * Set when the helicopter leaves past x -33 or its blast animation ends. The helicopter is
     * retired on a later updateHelicopter, depending on the paratrooper.
     */
    boolean helicopterGone;
    int helicopterLife;
    /**
     * 0 while flying and drawn from planeFrames, 1 while drawHelicopter plays the blast frames.
     */
    int helicopterState;
    int endingPlaneX;
    int islandPlaneX;
    /**
     * The helicopter as {x, y, free flag}; the flag is 1 while it waits to respawn.
     */
    int[] helicopter;
    int islandPlaneY;
    boolean helicopterHit;
    BulletAim helicopterAim;
    int helicopterBulletIndex;
    int[][] reservedRects;
    int planeFrame;
    int planeBlastFrame;
    int paratrooperFrame;
    int paratrooperTimer;
    /**
     * Indirection from animation step to playerFrames row for walking and throwing.
     */
    int[] playerFrameMap;
    int playerHitHeight;
    /**
     * 0 to 5. Each hit costs 1, a health pickup gives up to 3, and reaching 0 costs a life and
     * refills to 5.
     */
    int health;
    /**
     * Spare lives. A new game sets 2, and the game ends when a loss takes it to -1, so the player
     * has three lives in all.
     */
    int lives;
    int playerState;
    int playerHitWidth;
    int missileY;
    int missileFrame;
    int[][] cursorFrames;
    int[][] hudIcons;
    int[][] explosionFrames;
    int[][] enemyFrames;
    int[][] enemyThrowFrames;
    int[][] finalPlaneFrames;
    int[][] barrelFrames;
    int[][] digitFrames;
    int[][] planeFrames;
    int[][] islandPlaneFrames;
    int[][] planeBlastFrames;
    int[][] playerFrames;
    int[][] grenadeFrames;
    int[][] paratrooperFrames;
    int[][] winPlayerFrames;
    /**
     * Ticks the current item has been falling or lying; past 180 the item vanishes.
     */
    int itemTimer;
    int itemX;
    int itemY;
    /**
     * Racks as {x, destroyed flag}. A destroyed rack is skipped by the stage scenery and can't
     * stop another barrel.
     */
    int[][] racks;
    Random enemyRandom;
    Random spawnRandom;
    int enemyShotVariant;
    Random itemRandom;
    Random helicopterRandom;
    int helicopterRow;
    int targetMarkX;
    long elapsed;
    int scatterAmmo;
    boolean targetMarkVisible;
    boolean sniperHit;
    boolean sniperAiming;
    int sniperBlink;
    int sniperX;
    int sniperY;
    int snipersKilled;
    BulletAim sniperAim;
    SoundPlayer stepWinSound;
    int[] tanTable;
    /**
     * Screen to go back to from the sound, help, about and exit pages. Main menu and pause set it
     * on every tick they run, so these pages return to whichever one opened them.
     */
    int menuReturnState;
    int stageEndTimer;
    Thread thread;
    int grenades;
    /**
     * Nine player grenades, each {x, y, free flag, blast y}. Column 3 is the y that grenade-hit
     * tests use; it is set from the flight y when the blast starts.
     */
    int[][] playerGrenades;
    int nextGrenadeIndex;
    int helicopterDeathTimer;
    int helicopterRespawnTimer;
    /**
     * True once the paratrooper has landed or been shot; either ends its drawing and lets
     * updateHelicopter retire the helicopter.
     */
    boolean paratrooperDone;
    int paratrooperHeight;
    int paratrooperType;
    int paratrooperWidth;
    int paratrooperX;
    int paratrooperY;
    boolean paratrooperDropped;
    boolean paratrooperEnemySpawned;
    BulletAim paratrooperAim;
    boolean paratrooperFiring;
    int paratrooperFallTimer;
    int missileTimer;
    SoundPlayer winSound;
    int winPlayerY;

    static {
        repeatDelay = 4;
        repeatStep = 2;
    }

    /**
     * Builds every table, pool, sound and helper before starting the game thread, so the thread
     * never sees a half-built canvas. The screen size is read once here and the off-screen buffer
     * is made to match it.
     */
    public SharpShooterCanvas(SMIDlet midlet) {
        // Each row is {frame, x, y} for drawEndingExplosions; every frame starts at 0.
        endingExplosions = new int[][]{{0, 60, 125}, {0, 95, 135}, {0, 75, 145}, {0, 85, 135}, {0, 105, 135}};
        playerRollLeft = 1;
        playerRollRight = -1;
        playerThrowLeft = 2;
        playerThrowRight = -2;
        playerStandLeft = 3;
        playerStandRight = -3;
        playerWalkLeft = 4;
        playerWalkRight = -4;
        // Player frames as {x, y, width, height} in playerImage, then an x offset for unflipped
        // draws and one for flipped draws. Rows 0 to 4 are the roll, row 5 is standing, and walk
        // and throw rows are reached through playerFrameMap.
        playerFrames = new int[][]{{0, 0, 32, 38, 0, 0}, {32, 0, 31, 38, 0, 0}, {63, 0, 40, 38, 0, 0}, {103, 0, 37, 38, 0, 0},
                {140, 0, 16, 38, 0, 0}, {157, 0, 25, 38, -1, 1}, {182, 0, 22, 38, 4, 0}, {204, 0, 26, 38, 0, 0},
                {230, 0, 16, 38, 4, 7}, {247, 0, 29, 38, 0, 0}, {276, 0, 32, 38, 2, -4}, {309, 0, 33, 38, 0, 0},
                {343, 0, 17, 38, 4, 0}};
        // drawPlayer reads entries 5 to 10 as the six walk steps (rows 7, 6, 8, 5, 6, 8) and
        // entries 11 to 15 as the five throw steps (rows 9, 10, 10, 11, 12).
        playerFrameMap = new int[]{4, 3, 2, 1, 0, 7, 6, 8, 5, 6, 8, 9, 10, 10, 11, 12};
        // Rows 0 and 1 alternate as the plane in the final scene, row 2 is a 21 by 90 piece drawn
        // fixed at (82, 80), and rows 3 and 4 alternate as the rising missile.
        finalPlaneFrames = new int[][]{{0, 14, 113, 46}, {0, 63, 113, 46}, {113, 2, 21, 90}, {113, 92, 9, 19}, {125, 92, 9, 19}};
        soundEnabled = true;
        optionSoundOn = 0;
        optionSoundOff = 1;
        paratrooperHigh = 1;
        paratrooperMiddle = -1;
        paratrooperLow = 2;
        enemyWalkLeft = 0;
        enemyWalkRight = 1;
        enemyShootLeft = -1;
        enemyShootRight = 2;
        enemyDying = 3;
        enemyThrowLeft = 4;
        enemyThrowRight = -4;
        // Seven racks. Stage index 3 uses racks 0 to 2, index 4 uses 3 and 4, and index 5 uses 5
        // and 6, matching both the scenery loops and the ranges passed to checkBarrelHits.
        racks = new int[][]{{64, 0}, {94, 0}, {124, 0}, {30, 0}, {133, 0}, {70, 0}, {100, 0}};
        // The helicopter's shots cycle through enemy-bullet slots 9 to 11, starting at 9.
        helicopterBulletIndex = 9;
        // Slots 0 to 2 walk rows 0, 1 and 2. Slot 3's entry is overwritten from helicopterRow
        // before a landed paratrooper is spawned there.
        enemyTypes = new int[]{0, 1, 2, 0};
        helicopterRandom = new Random();
        enemyRandom = new Random();
        itemRandom = new Random();
        spawnRandom = new Random();
        // Number of enemy row types; the spawn code switches on exactly these three.
        enemyKinds = 3;
        // HUD pieces in hudImage. Row 0 is the health bar, 24 px wide at full health; drawHud
        // trims it by 5 px per lost point.
        hudIcons = new int[][]{{0, 0, 24, 9}, {31, 0, 11, 10}, {48, 1, 11, 7}, {61, 0, 9, 12}, {71, 1, 8, 8}};
        // Indexed by value, so digitFrames[n] draws the digit n; the 0 sits last in the strip at x
        // 73, which is why row 0 points there.
        digitFrames = new int[][]{{73, 13, 6, 9}, {0, 13, 6, 9}, {7, 13, 6, 9}, {15, 13, 6, 9}, {23, 13, 7, 9}, {32, 13, 6, 9},
                {40, 13, 6, 9}, {48, 13, 6, 9}, {56, 13, 6, 9}, {65, 13, 6, 9}};
        // Two helicopter frames alternated every tick; column 4 is an x offset added to
        // helicopter[0].
        planeFrames = new int[][]{{0, 0, 39, 32, -7}, {48, 0, 32, 21, 0}};
        // Five frames, each larger than the last, shown one after another as the plane flies
        // up-left in the island scene.
        islandPlaneFrames = new int[][]{{0, 88, 28, 27}, {28, 68, 66, 61}, {94, 64, 76, 70}, {170, 25, 134, 125}, {305, 1, 178, 166}};
        // Four blast frames for a downed helicopter. Column 4 is an x offset, and they are drawn
        // 12 px above the helicopter.
        planeBlastFrames = new int[][]{{0, 0, 35, 41, 0}, {35, 0, 32, 41, -2}, {67, 0, 26, 41, -4}, {98, 0, 33, 41, -2}};
        // Paratrooper frames in groups of six: 0 to 5 for paratrooperLow, 6 to 11 for
        // paratrooperMiddle and 12 to 17 for paratrooperHigh. In each group the first frame
        // drifts, the second fires and the rest play the landing.
        paratrooperFrames = new int[][]{{0, 29, 29, 38, 0}, {29, 29, 28, 38, 0}, {57, 29, 23, 38, 0}, {80, 29, 20, 38, 0},
                {100, 29, 20, 38, 0}, {120, 29, 33, 38, 0}, {153, 38, 21, 29, 0}, {174, 38, 20, 29, 0},
                {194, 38, 18, 29, 0}, {212, 38, 14, 29, 0}, {0, 67, 15, 29, 0}, {15, 67, 28, 29, 0},
                {43, 76, 15, 20, 0}, {58, 76, 14, 20, 0}, {72, 76, 13, 20, 0}, {85, 76, 12, 20, 0}, {97, 76, 11, 20, 0},
                {108, 76, 22, 20, 0}};
        // Three throw frames per row type. The base in enemies[i][10] is 0 for type 2, 3 for type
        // 1 and 6 for type 0, so the lowest row on screen, type 2, uses the largest frames.
        enemyThrowFrames = new int[][]{{161, 67, 11, 29}, {144, 67, 14, 29}, {130, 67, 14, 29}, {197, 74, 10, 22}, {185, 74, 12, 22},
                {173, 74, 12, 22}, {227, 79, 7, 17}, {217, 79, 10, 17}, {207, 79, 10, 17}};
        // Row 0 is the small grenade and row 1 the larger one shown mid-flight, for both player
        // and enemy grenades.
        grenadeFrames = new int[][]{{0, 9, 11, 10}, {13, 0, 17, 19}, {35, 11, 8, 8}};
        // Six blast frames shared by grenades, barrels and the island scene. Column 4 is an x
        // offset added to the blast position.
        explosionFrames = new int[][]{{0, 0, 40, 32, -6}, {52, 0, 35, 32, -6}, {98, 0, 36, 32, -6}, {146, 0, 36, 32, -5},
                {191, 0, 30, 32, -5}, {231, 0, 29, 32, -4}};
        // Enemy frames as {x, y, width, height, unflipped x offset, flipped x offset}. Walk frames
        // are reached through enemyWalkFrames, while shoot and dying frames are picked directly by
        // enemies[i][7] and [8].
        enemyFrames = new int[][]{{0, 1, 20, 13, 0, 0}, {2, 17, 16, 10, 0, 0}, {20, 6, 27, 17, 0, 0}, {47, 0, 23, 29, 0, 0},
                {70, 0, 15, 29, 2, 6}, {85, 0, 19, 29, 2, 2}, {104, 0, 15, 29, 0, 0}, {119, 5, 20, 24, 0, 0},
                {139, 5, 13, 24, 3, 4}, {152, 5, 16, 24, 3, 2}, {168, 5, 13, 24, 0, 0}, {181, 11, 15, 18, 0, 0},
                {196, 11, 10, 18, 2, 3}, {206, 11, 12, 18, 2, 1}, {218, 11, 9, 18, 0, 0}};
        // Five pairs of frames, 54, 42, 32, 27 and 21 px tall. Column 4 shifts the narrower ones
        // right: a 22 px frame drawn at 80 + 3 has its middle at 94, like the 28 px frame at 80.
        winPlayerFrames = new int[][]{{0, 0, 28, 54, 0}, {28, 0, 28, 54, 0}, {56, 0, 22, 42, 3}, {79, 0, 22, 42, 3},
                {0, 54, 17, 32, 5}, {18, 54, 17, 32, 5}, {36, 56, 14, 27, 7}, {51, 56, 14, 27, 7}, {65, 62, 10, 21, 9},
                {75, 62, 11, 21, 9}};
        // Three walk frames per row type. Base 0 gives frames 3 to 5 for type 2, base 3 gives 7 to
        // 9 for type 1, and base 6 gives 11 to 13 for type 0.
        enemyWalkFrames = new int[]{3, 4, 5, 7, 8, 9, 11, 12, 13};
        // Four sizes of two frames each. drawBarrels adds a base of 0, 2, 4 or 6 to the animation
        // step as the barrel moves down.
        barrelFrames = new int[][]{{0, 0, 12, 10}, {0, 10, 12, 10}, {0, 21, 17, 13}, {0, 35, 17, 13}, {14, 0, 25, 19},
                {40, 0, 25, 19}, {18, 20, 38, 28}, {18, 49, 38, 28}};
        sinCosTable = new int[][]{{0, 1000}, {34, 999}, {87, 996}, {139, 990}, {174, 985}, {207, 978}, {258, 965}, {309, 951},
                {342, 940}, {374, 927}, {422, 906}, {467, 882}, {500, 866}, {529, 848}, {573, 819}, {615, 788},
                {643, 766}, {669, 743}, {707, 707}, {743, 669}, {766, 643}, {788, 615}, {819, 573}, {848, 529},
                {866, 500}, {882, 469}, {906, 422}, {927, 374}, {940, 342}, {951, 309}, {965, 258}, {978, 207},
                {985, 174}, {990, 139}, {996, 87}, {999, 34}, {1000, 0}};
        tanTable = new int[]{0, 34, 87, 140, 176, 212, 267, 324, 364, 404, 466, 531, 577, 624, 700, 781, 839, 900, 1000, 1110,
                1191, 1279, 1428, 1600, 1732, 1880, 2144, 2475, 2747, 3077, 3732, 4704, 5671, 7115, 11430, 28636};
        // Four cursor frames cycled by drawCursor.
        cursorFrames = new int[][]{{81, 96, 15, 16}, {97, 96, 15, 16}, {113, 96, 15, 16}, {128, 96, 15, 16}};
        this.midlet = midlet;
        firstShow = true;
        // Read once. Most drawing still uses fixed 176 by 208 coordinates; these values size the
        // buffer and centre the logo picture.
        screenWidth = getWidth();
        screenHeight = getHeight();
        bufferImage = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = bufferImage.getGraphics();
        // Pool sizes: 10 player shots, 9 player grenades, 2 barrels, 4 enemies and 13 enemy
        // bullets. Loops elsewhere use these counts as literals, so a change of size must be
        // repeated there.
        playerBullets = new int[10][2];
        playerGrenades = new int[9][4];
        helicopter = new int[3];
        reservedRects = new int[3][4];
        barrels = new int[2][6];
        barrelExploding = new boolean[2];
        barrelRespawnTimer = new int[2];
        enemies = new int[4][12];
        enemyGone = new boolean[4];
        enemyFiring = new boolean[4];
        enemyBullets = new int[13][6];
        bulletActive = new boolean[13];
        isGrenade = new boolean[13];
        grenadeHit = new boolean[13];
        enemyWidth = new int[4];
        enemyHeight = new int[4];
        hitboxInset = new int[4];
        playerGrenadeBoomFrame = new int[9];
        enemyGrenadeBoomFrame = new int[8];
        bulletStepTimer = new int[13];
        walkFrame = new int[4];
        dyingTimer = new int[4];
        walkTimer = new int[4];
        actionTimer = new int[4];
        throwFrame = new int[4];
        // One BulletAim per kind of shooter. For each shot the code calls aim with the start point
        // and the player's x, then reads getStepX and getStepY as that projectile's per-step
        // movement.
        sniperAim = new BulletAim(this);
        enemyAim = new BulletAim(this);
        helicopterAim = new BulletAim(this);
        paratrooperAim = new BulletAim(this);
        objectiveText = new TextBox();
        briefingText = new TextBox();
        // Four players load the same boom file, so grenade, enemy-grenade, barrel and helicopter
        // blasts are started and stopped on separate objects.
        boomSound = new SoundPlayer("/sound/boom.mid", "audio/midi", false);
        fireSound = new SoundPlayer("/sound/fire.mid", "audio/midi", false);
        grenadeBoomSound = new SoundPlayer("/sound/boom.mid", "audio/midi", false);
        barrelBoomSound = new SoundPlayer("/sound/boom.mid", "audio/midi", false);
        planeBoomSound = new SoundPlayer("/sound/boom.mid", "audio/midi", false);
        // The last constructor argument is true only for the menu music and the ending music.
        bgmSound = new SoundPlayer("/sound/bgm.mid", "audio/midi", true);
        stepWinSound = new SoundPlayer("/sound/stepWin.mid", "audio/midi", false);
        winSound = new SoundPlayer("/sound/win.mid", "audio/midi", true);
        failSound = new SoundPlayer("/sound/fail.mid", "audio/midi", false);
        // Sets the small system font once; the text screens that use bufferGraphics rely on it.
        bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The thread starts last, after every field it reads exists. running is static, so
        // clearing it anywhere ends the loop.
        thread = new Thread(this);
        running = true;
        thread.start();
    }

    /**
     * Plays the island blasts as a growing chain. Rows 0 to explosionCount are animated; when one
     * reaches frame 6 it is rewound to 0, explosionCount grows by one, and the method returns
     * without drawing later rows that tick. Past 4 the count wraps to 0, so the chain restarts
     * with one blast.
     */
    public void drawEndingExplosions() {
        for (int i = 0; i < explosionCount + 1; i++) {
            // Frame 6 is one past the last of the six blast frames, so reaching it ends that
            // blast.
            if (endingExplosions[i][0] < 7 && endingExplosions[i][0] == 6) {
                endingExplosions[i][0] = 0;
                explosionCount++;
                if (explosionCount > 4) {
                    explosionCount = 0;
                }
                return;
            }
            GameUtils.drawImageClip(bufferGraphics, boomImage, explosionFrames[endingExplosions[i][0]][0],
                    explosionFrames[endingExplosions[i][0]][1], explosionFrames[endingExplosions[i][0]][2],
                    explosionFrames[endingExplosions[i][0]][3],
                    endingExplosions[i][1] + explosionFrames[endingExplosions[i][0]][4], endingExplosions[i][2]);
            // Frames advance one per tick, so each blast lasts six ticks.
            endingExplosions[i][0]++;
        }
    }

    /**
     * Brings each retired barrel back 40 ticks after it left. It picks one of the three x
     * positions at random and places the barrel at y 30; a barrel that is still rolling keeps its
     * timer untouched.
     */
    public void respawnBarrels(int firstX, int secondX, int thirdX) {
        for (int i = 0; i < 2; i++) {
            if (barrels[i][2] == 1) {
                barrelRespawnTimer[i]++;
                if (barrelRespawnTimer[i] == 40) {
                    // nextInt can be negative, and Java's % keeps the sign, so Math.abs is taken
                    // first to get a choice of 0, 1 or 2.
                    switch (Math.abs(itemRandom.nextInt()) % 3) {
                        case 0:
                            barrels[i][0] = firstX;
                            barrels[i][1] = 30;
                            barrels[i][2] = 0;
                            break;
                        case 1:
                            barrels[i][0] = secondX;
                            barrels[i][1] = 30;
                            barrels[i][2] = 0;
                            break;
                        case 2:
                            // a third position of 0 means this stage has none
                            if (thirdX == 0) {
                                barrels[i][2] = 1;
                                barrelRespawnTimer[i] = 0;
                                break;
                            }
                            barrels[i][0] = thirdX;
                            barrels[i][1] = 30;
                            barrels[i][2] = 0;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws and moves the scatter-gun shots the same way drawPlayerBullets does, only with
     * bigBulletImage.
     */
    public void drawScatterBullets(Graphics graphics) {
        for (int i = 0; i < playerBullets.length; i++) {
            if (playerBullets[i][1] != 1) {
                graphics.drawImage(bigBulletImage, playerX + 6, playerBullets[i][0], 0);
                playerBullets[i][0] -= 10;
                // A shot is spent once it rises to the crosshair's top; hits are tested in update
                // before it gets there.
                if (playerBullets[i][0] < aimY + 1) {
                    playerBullets[i][1] = 1;
                }
            }
        }
    }

    /**
     * Advances one player grenade's blast by one frame per call, drawn 12 px above y with each
     * frame's x offset. On the seventh call it rewinds the frame, stops the sound and clears
     * grenadeExploding, which tells drawPlayerGrenades to free the slot.
     */
    public void drawGrenadeExplosion(Graphics graphics, int x, int y, int index) {
        // The boom is started on every call while the blast lasts, not only the first; the stop at
        // the end ends it.
        if (soundEnabled) {
            boomSound.play();
        }
        if (playerGrenadeBoomFrame[index] < 7) {
            if (playerGrenadeBoomFrame[index] == 6) {
                playerGrenadeBoomFrame[index] = 0;
                if (soundEnabled) {
                    boomSound.stop();
                }
                grenadeExploding = false;
                return;
            }
            GameUtils.drawSprite(graphics, boomImage, x + explosionFrames[playerGrenadeBoomFrame[index]][4], y - 12,
                    explosionFrames[playerGrenadeBoomFrame[index]][0], explosionFrames[playerGrenadeBoomFrame[index]][1],
                    explosionFrames[playerGrenadeBoomFrame[index]][2], explosionFrames[playerGrenadeBoomFrame[index]][3], 0);
            playerGrenadeBoomFrame[index]++;
        }
    }

    /**
     * Counts kills from shots and grenade blasts. Enemies that are dying or whose slot is free are
     * skipped, and a shot is spent on its first hit, so it can't kill twice.
     */
    public void checkEnemyHits() {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 4; j++) {
                // A shot hits only while it overlaps both the enemy's box, shrunk by hitboxInset
                // on every side, and the crosshair band at (playerX + 4, aimY), so only enemies at
                // the aimed depth die. With aimY 60, shots are tested at y 138, 128 and so on down
                // to 68, and only 68 is within 10 px of aimY, giving one chance per shot. Example
                // box: a type 2 enemy at (100, 105) on a 23 by 29 frame has the box (103, 108, 17,
                // 23).
                if (enemies[j][2] != 1 && playerBullets[i][1] != 1 && enemies[j][3] != enemyDying && (GameUtils.rectsOverlap(playerX + 6, playerBullets[i][0], 5, 5,
                        enemies[j][0] + hitboxInset[j], enemies[j][1] + hitboxInset[j], enemyWidth[j] - 2 * hitboxInset[j], enemyHeight[j] - 2 * hitboxInset[j])
                        && GameUtils.rectsOverlap(playerX + 6, playerBullets[i][0], 5, 10, playerX + 4, aimY, 5, 10))) {
                    enemies[j][3] = enemyDying;
                    playerBullets[i][1] = 1;
                    killCount++;
                }
                // The sniper test sits inside the enemy loop but spends the shot when it hits, so
                // it counts once. A hit also zeroes eventTimer, which restarts the sniper cycle in
                // updateSniper.
                if (sniperVisible && !sniperHit && playerBullets[i][1] != 1 && (GameUtils.rectsOverlap(playerX + 6, playerBullets[i][0], 5, 5, sniperX - 2, sniperY, 10, 14)
                        && GameUtils.rectsOverlap(playerX + 6, playerBullets[i][0], 5, 10, playerX + 4, aimY, 5, 10))) {
                    sniperHit = true;
                    eventTimer = 0;
                    playerBullets[i][1] = 1;
                    snipersKilled++;
                }
            }
        }
        // Grenades kill through a 30 by 8 strip at column 0 and the blast y in column 3, and only
        // while grenadeExploding is set.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 4; j++) {
                if (enemies[j][2] != 1 && playerGrenades[i][2] != 1 && grenadeExploding && enemies[j][3] != enemyDying && GameUtils.rectsOverlap(playerGrenades[i][0], playerGrenades[i][3], 30, 8,
                        enemies[j][0] + hitboxInset[j], enemies[j][1] + hitboxInset[j], enemyWidth[j] - 2 * hitboxInset[j], enemyHeight[j] - 2 * hitboxInset[j])) {
                    System.out.println("OK");
                    enemies[j][3] = enemyDying;
                    playerGrenades[i][2] = 1;
                    killCount++;
                }
            }
        }
    }

    /**
     * Turns each enemyFiring flag raised by drawEnemies into a projectile. It starts 3 px right of
     * and 15 px below the enemy's corner and is aimed at the player's current x; weapon 0 or 1
     * becomes a bullet and weapon 2 a grenade.
     */
    public void fireEnemyBullets() {
        for (int i = 0; i < 4; i++) {
            if (enemyFiring[i]) {
                enemyBullets[nextEnemyBulletIndex][0] = enemies[i][0] + 3;
                enemyBullets[nextEnemyBulletIndex][1] = enemies[i][1] + 15;
                enemyBullets[nextEnemyBulletIndex][5] = playerX;
                enemyAim.aim(enemyBullets[nextEnemyBulletIndex][0], enemyBullets[nextEnemyBulletIndex][1], enemyBullets[nextEnemyBulletIndex][5]);
                enemyBullets[nextEnemyBulletIndex][3] = enemyAim.getStepX();
                enemyBullets[nextEnemyBulletIndex][4] = enemyAim.getStepY();
                enemyShotVariant = Math.abs(enemyRandom.nextInt()) % 5;
                if (enemies[i][11] != 0 && enemies[i][11] != 1) {
                    if (enemies[i][11] == 2) {
                        isGrenade[nextEnemyBulletIndex] = true;
                    }
                } else {
                    bulletActive[nextEnemyBulletIndex] = true;
                }
                // Clearing the flag makes one shoot or throw yield exactly one projectile.
                enemyFiring[i] = false;
                nextEnemyBulletIndex++;
                // Soldier projectiles cycle through slots 0 to 7, leaving 8 to 12 to the
                // paratrooper, helicopter and sniper. A ninth soldier shot while eight are in
                // flight takes over the oldest slot.
                if (nextEnemyBulletIndex >= 8) {
                    nextEnemyBulletIndex = 0;
                }
            }
        }
    }

    /**
     * Handles every way a barrel can explode: touching the player, being shot, reaching a rack, or
     * meeting a player grenade. Each sets the barrel's exploding flag, frees it and restarts its
     * respawn timer. firstRack and lastRack are the half-open range of racks that belong to the
     * current stage.
     */
    public void checkBarrelHits(int firstRack, int lastRack) {
        for (int i = 0; i < 2; i++) {
            // A barrel that rolls into the player costs one health and starts the hurt period. The
            // player box starts 5 px below playerY, and the barrel box starts 10 px higher and is
            // 10 px shorter than the barrel frame.
            if (barrels[i][2] != 1 && GameUtils.rectsOverlap(playerX, playerY + 5, playerHitWidth, playerHitHeight, barrels[i][0], barrels[i][1] - 10, barrelWidth, barrelHeight - 10)) {
                barrelExploding[i] = true;
                barrels[i][2] = 1;
                barrelRespawnTimer[i] = 0;
                health--;
                playerHurt = true;
            }
        }
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 2; j++) {
                // Shots explode a barrel only inside a crosshair band 13 px tall. The shot is not
                // spent here, so in the same tick it can still hit an enemy.
                if (barrels[j][2] != 1 && playerBullets[i][1] != 1 && (GameUtils.rectsOverlap(playerX + 6, playerBullets[i][0], 5, 5, barrels[j][0] + barrels[j][4],
                        barrels[j][1] + barrels[j][5], barrelWidth, barrelHeight) && GameUtils.rectsOverlap(playerX + 6, playerBullets[i][0], 5, 5, playerX + 4, aimY, 5, 13))) {
                    barrelExploding[j] = true;
                    barrels[j][2] = 1;
                    barrelRespawnTimer[j] = 0;
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            for (int j = firstRack; j < lastRack; j++) {
                // A barrel that reaches a live rack's strip at y 155 explodes and destroys the
                // rack. The rack then disappears from the stage scenery and stays destroyed until
                // a new game clears the flags.
                if (racks[j][1] != 1 && GameUtils.rectsOverlap(racks[j][0], 155, 29, 15, barrels[i][0], barrels[i][1] - 6, barrelWidth, barrelHeight)) {
                    barrelExploding[i] = true;
                    barrels[i][2] = 1;
                    barrelRespawnTimer[i] = 0;
                    racks[j][1] = 1;
                }
            }
        }
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 2; j++) {
                // A player grenade in flight, tested at its flight y rather than its blast y,
                // explodes a barrel when both are in the crosshair band.
                if (barrels[j][2] != 1 && playerGrenades[i][2] != 1 && (GameUtils.rectsOverlap(playerGrenades[i][0] + 6, playerGrenades[i][1], 5, 5, barrels[j][0] + barrels[j][4],
                        barrels[j][1] + barrels[j][5], barrelWidth, barrelHeight) && GameUtils.rectsOverlap(playerGrenades[i][0] + 6, playerGrenades[i][1], 5, 5, playerX + 4, aimY, 5, 10))) {
                    barrelExploding[j] = true;
                    barrels[j][2] = 1;
                    barrelRespawnTimer[j] = 0;
                }
            }
        }
    }

    /**
     * Marks the helicopter gone once it flies past x -33. If its life is spent it counts 8 ticks,
     * then sets helicopterState to 1 so drawHelicopter plays the blast; that animation sets
     * helicopterGone itself when it ends.
     */
    public void updateHelicopterDeath() {
        if (helicopter[2] != 1 && !helicopterGone) {
            if (helicopter[0] < -33) {
                helicopterGone = true;
            }
            if (helicopterLife <= 0) {
                helicopterDeathTimer++;
                if (helicopterDeathTimer > 7) {
                    helicopterState = 1;
                    helicopterDeathTimer = 0;
                }
            }
        }
    }

    /**
     * Applies player damage to the helicopter, moves it, and decides when to retire it. A retired
     * helicopter comes back after a pause. The paratrooper it drops keeps it active until the
     * paratrooper is done, and a paratrooper that landed rather than being shot then becomes a
     * walking enemy in slot 3.
     */
    public void updateHelicopter() {
        for (int i = 0; i < 9; i++) {
            // One grenade blast is enough, since helicopterLife starts at 1. helicopterHit latches
            // so a blast that lasts several ticks counts once, and helicoptersDowned rises at the
            // hit, before the wreck animation is shown.
            if (playerGrenades[i][2] != 1 && helicopter[2] != 1 && grenadeExploding && !helicopterHit && GameUtils.rectsOverlap(playerGrenades[i][0], playerGrenades[i][3], 11, 10, helicopter[0], helicopterHitY, 32, 18)) {
                helicoptersDowned++;
                helicopterHit = true;
                helicopterLife--;
            }
        }
        // Scatter shots wear the helicopter down. Every tick a live shot overlaps both it and the
        // crosshair band adds one to scatterHits, and from the fifth overlap on it counts as
        // downed. The shot is not spent, so one shot can add on several ticks.
        if (scatterGunActive) {
            for (int i = 0; i < 10; i++) {
                if (playerBullets[i][1] != 1 && helicopter[2] != 1 && !helicopterHit && (GameUtils.rectsOverlap(playerX + 6, playerBullets[i][0], 5, 5, helicopter[0] + 4, helicopterHitY, 28, 18)
                        && GameUtils.rectsOverlap(playerX + 6, playerBullets[i][0], 5, 5, playerX + 4, aimY, 13, 13))) {
                    scatterHits++;
                    if (scatterHits > 4) {
                        helicoptersDowned++;
                        helicopterHit = true;
                        helicopterLife--;
                    }
                }
            }
        }
        if (helicopter[2] != 1) {
            moveHelicopter();
            updateHelicopterDeath();
            // A landed paratrooper turns into enemy slot 3 on the helicopter's row at x 73, where
            // it was dropped. paratrooperEnemySpawned makes this happen once per drop.
            if (paratrooperDone) {
                if (!paratrooperEnemySpawned) {
                    enemyTypes[3] = helicopterRow;
                    spawnEnemies(3, 4);
                    enemies[3][0] = 73;
                    paratrooperEnemySpawned = true;
                }
                if (helicopterGone) {
                    helicopter[2] = 1;
                    helicopterHit = false;
                }
            } else if (!paratrooperDropped && helicopterGone) {
                helicopter[2] = 1;
                helicopterHit = false;
            }
        } else if (helicopter[2] == 1) {
            // Retired helicopters return after 101 ticks through resetHelicopter, on a newly
            // chosen row.
            helicopterRespawnTimer++;
            if (helicopterRespawnTimer > 100) {
                resetHelicopter();
                helicopterRespawnTimer = 0;
            }
        }
    }

    /**
     * Costs the player one health for a bullet or grenade blast that reaches the hit box
     * drawPlayer set in the last render. Each hit starts an immune period during which no other
     * projectile counts.
     */
    public void checkPlayerHits() {
        for (int i = 0; i < 13; i++) {
            if (bulletActive[i] && !playerHurt) {
                if (playerState != playerRollLeft && playerState != playerRollRight) {
                    // Standing, walking or throwing, the target is the drawn frame shrunk by 4 px
                    // on every side. A bullet that hits is removed.
                    if (GameUtils.rectsOverlap(playerHitX + 4, playerHitY + 4, playerHitWidth - 8, playerHitHeight - 8, enemyBullets[i][0], enemyBullets[i][1], bulletWidth, bulletHeight)) {
                        bulletActive[i] = false;
                        if (!playerHurt) {
                            health--;
                        }
                        playerHurt = true;
                    }
                } else if (GameUtils.rectsOverlap(playerHitX + 5, playerHitY + 20, playerHitWidth - 10, playerHitHeight - 20, enemyBullets[i][0], enemyBullets[i][1], bulletWidth, bulletHeight)) {
                    // a rolling player has a smaller target
                    bulletActive[i] = false;
                    if (!playerHurt) {
                        health--;
                    }
                    playerHurt = true;
                }
            } else if (isGrenade[i] && !grenadeHit[i] && !playerHurt && grenadeBlastActive && GameUtils.rectsOverlap(playerHitX, 175, playerHitWidth, playerHitHeight - 10, enemyBullets[i][0] - 12, enemyBullets[i][1], 32, 8)) {
                grenadeHit[i] = true;
                grenadeBlastActive = false;
                if (!playerHurt) {
                    health--;
                }
                playerHurt = true;
            }
        }
        // Immunity lasts 31 ticks after a hit; render flickers the player meanwhile.
        if (playerHurt) {
            hurtTimer++;
            if (hurtTimer > 30) {
                playerHurt = false;
                hurtTimer = 0;
            }
        }
    }

    /**
     * Moves and collects the falling item. Items fall 3 px a tick until they rest at y 174 or
     * lower, and they are collected when the player's box touches their 18 by 16 box. For health
     * and scatter pickups the player's box is narrowed by 3 px on each side. Every pickup sets
     * itemX and itemTimer back to 0.
     */
    public void updateItems() {
        if (healthDropping) {
            if (itemY < 174) {
                itemY += 3;
            }
            if (GameUtils.rectsOverlap(playerX + 3, playerY, playerHitWidth - 6, playerHitHeight, itemX, itemY, 18, 16)) {
                // Health +3, capped at 5: at 1 health the pickup gives 4, and at 3 it gives 5.
                health += 3;
                itemX = 0;
                itemTimer = 0;
                if (health > 5) {
                    health = 5;
                }
                healthDropping = false;
            }
        }
        if (scatterGunDropping) {
            if (itemY < 174) {
                itemY += 3;
            }
            if (GameUtils.rectsOverlap(playerX + 3, playerY, playerHitWidth - 6, playerHitHeight, itemX, itemY, 18, 16)) {
                scatterGunActive = true;
                scatterGunDropping = false;
                itemX = 0;
                itemTimer = 0;
                // A pickup always sets the ammo to 100, even if some was left.
                scatterAmmo = 100;
            }
        }
        if (grenadeDropping) {
            if (itemY < 174) {
                itemY += 3;
            }
            if (GameUtils.rectsOverlap(playerX + 3, playerY, playerHitWidth, playerHitHeight, itemX, itemY, 18, 16)) {
                grenadeDropping = false;
                grenades++;
                itemX = 0;
                itemTimer = 0;
                // Capped at 9 because drawHud shows the grenade count as one digit.
                if (grenades > 9) {
                    grenades = 9;
                }
            }
        }
    }

    /**
     * Lets player shots and grenades stop a falling paratrooper, moves it, and launches its shot
     * when drawParatrooper asked for one. Collision and movement run only while the helicopter is
     * active.
     */
    public void updateParatrooper() {
        if (helicopter[2] != 1) {
            if (paratrooperDropped && !paratrooperDone) {
                for (int i = 0; i < 10; i++) {
                    // Any live shot touching the paratrooper below its top 10 px stops it. No
                    // crosshair test applies, and grenades count while still in flight. The shot
                    // is not spent.
                    if (playerBullets[i][1] != 1 && GameUtils.rectsOverlap(playerX + 6, playerBullets[i][0], 5, 5, paratrooperX, paratrooperY + 10, paratrooperWidth, paratrooperHeight - 10)) {
                        paratrooperDone = true;
                        // Setting paratrooperEnemySpawned together with paratrooperDone keeps
                        // updateHelicopter from turning a shot paratrooper into a walker.
                        paratrooperEnemySpawned = true;
                    }
                    if (i < 9 && (playerGrenades[i][2] != 1 && GameUtils.rectsOverlap(playerGrenades[i][0] + 6, playerGrenades[i][3], 5, 5, paratrooperX, paratrooperY + 10, paratrooperWidth, paratrooperHeight - 10))) {
                        paratrooperDone = true;
                        paratrooperEnemySpawned = true;
                    }
                }
            }
            moveParatrooper();
        }
        // The paratrooper always fires from slot 8, starting 8 px right of and 15 px below its
        // corner and aimed at the player's x of this tick.
        if (paratrooperFiring) {
            enemyBullets[8][0] = paratrooperX + 8;
            enemyBullets[8][1] = paratrooperY + 15;
            enemyBullets[8][5] = playerX;
            paratrooperAim.aim(enemyBullets[8][0], enemyBullets[8][1], enemyBullets[8][5]);
            enemyBullets[8][3] = paratrooperAim.getStepX();
            enemyBullets[8][4] = paratrooperAim.getStepY();
            bulletActive[8] = true;
            paratrooperFiring = false;
        }
    }

    /**
     * Forgets held, previous and repeat keys so that no key stays down after the canvas is hidden.
     * Event bits still pending are folded in by the next updateKeys.
     */
    public static final void resetKeys() {
        heldKeys = 0;
        previousKeys = 0;
        repeatKeys = 0;
    }

    /**
     * Fills the buffer white before each frame; screens that don't cover the whole area show this
     * white.
     */
    public void clearScreen(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Foreground pieces drawn after the enemies, so walkers pass behind them. Stage index 0 puts
     * the stelae on the right at (142, 55) and the tower on the left.
     */
    public void drawTowerStage1() {
        GameUtils.drawImageClip(bufferGraphics, stelaeImage, 0, 0, 34, 50, 142, 55);
        GameUtils.drawImageClip(bufferGraphics, towerImage, 0, 0, 45, 55, 0, 50);
    }

    /**
     * Stage index 1 mirrors the stelae to the left edge, moves the tower to the right and adds two
     * cans in front.
     */
    public void drawTowerStage2() {
        GameUtils.drawSprite(bufferGraphics, stelaeImage, 0, 15, 0, 0, 34, 50, DirectGraphics.FLIP_HORIZONTAL);
        GameUtils.drawImageClip(bufferGraphics, towerImage, 0, 0, 45, 50, 148, 18);
        bufferGraphics.drawImage(canImage, 0, 78, 0);
        bufferGraphics.drawImage(canImage, 16, 78, 0);
    }

    /**
     * Stage index 2 uses the layout of index 0 with a shorter tower slice, 35 px tall, drawn
     * higher.
     */
    public void drawTowerStage3() {
        GameUtils.drawImageClip(bufferGraphics, stelaeImage, 0, 0, 34, 50, 142, 55);
        GameUtils.drawImageClip(bufferGraphics, towerImage, 0, 0, 45, 35, 0, 25);
    }

    /**
     * Stage index 3 shows a 60 px tower slice at the top left and the stelae at (142, 50).
     */
    public void drawTowerStage4() {
        GameUtils.drawImageClip(bufferGraphics, stelaeImage, 0, 0, 34, 50, 142, 50);
        GameUtils.drawImageClip(bufferGraphics, towerImage, 0, 0, 45, 60, 0, 2);
    }

    /**
     * Stage index 4 mirrors a 40 px stelae slice on the left and puts the tower on the right at x
     * 156.
     */
    public void drawTowerStage5() {
        GameUtils.drawSprite(bufferGraphics, stelaeImage, 0, 28, 0, 0, 34, 40, DirectGraphics.FLIP_HORIZONTAL);
        bufferGraphics.drawImage(canImage, 0, 80, 0);
        GameUtils.drawImageClip(bufferGraphics, towerImage, 0, 0, 45, 50, 156, 20);
    }

    /**
     * Stage index 5 draws the stelae at (142, 50), the tower at the top left, and three cans
     * overlapping it.
     */
    public void drawTowerStage6() {
        GameUtils.drawImageClip(bufferGraphics, stelaeImage, 0, 0, 34, 45, 142, 50);
        bufferGraphics.drawImage(canImage, 0, 80, 0);
        GameUtils.drawImageClip(bufferGraphics, towerImage, 0, 0, 45, 60, 0, 0);
        bufferGraphics.drawImage(canImage, 15, 80, 0);
        bufferGraphics.drawImage(canImage, 0, 88, 0);
    }

    /**
     * Cycles four cursor frames, advancing every second call. The wrap sits before drawing, so
     * frames 0 to 3 are shown and index 4 is never drawn.
     */
    public void drawCursor(int x, int y) {
        if (cursorFrame < 5) {
            if (cursorFrame == 4) {
                cursorFrame = 0;
            }
            GameUtils.drawImageClip(bufferGraphics, menuBg1Image, cursorFrames[cursorFrame][0], cursorFrames[cursorFrame][1], cursorFrames[cursorFrame][2], cursorFrames[cursorFrame][3], x, y);
            cursorTimer++;
            if (cursorTimer > 1) {
                cursorFrame++;
                cursorTimer = 0;
            }
        }
    }

    /**
     * Two frames, each held for 2 calls, driven by menuFrameCounter.
     */
    void drawMenuAnimation() {
        // Counts 0 and 1 show the first 86 by 94 frame at (45, 53), and counts 2 and 3 the one
        // beside it in the image.
        if (menuFrameCounter < 2) {
            GameUtils.drawImageClip(bufferGraphics, menuBg1Image, 0, 0, 86, 94, 45, 53);
        } else if (menuFrameCounter < 4) {
            GameUtils.drawImageClip(bufferGraphics, menuBg1Image, 87, 1, 86, 94, 45, 53);
        }
        menuFrameCounter++;
        if (menuFrameCounter == 4) {
            menuFrameCounter = 0;
        }
    }

    /**
     * Draws the blue panel with a tiled border used by the story, instructions and keys pages.
     */
    public void drawTextFrame() {
        bufferGraphics.setColor(40, 95, 239);
        bufferGraphics.fillRect(0, 0, 176, 208);
        // The border uses 16 px tiles: 9 across the top and bottom from x 16, and 11 down each
        // side from y 16. The corners are added after the loop.
        for (int row = 0; row < 11; row++) {
            for (int column = 0; column < 9; column++) {
                GameUtils.drawImageClip(bufferGraphics, stringBgImage, 16, 0, 16, 16, 16 + 16 * column, 0);
                GameUtils.drawImageClip(bufferGraphics, stringBgImage, 0, 16, 16, 16, 0, 16 + 16 * row);
                GameUtils.drawImageClip(bufferGraphics, stringBgImage, 31, 16, 16, 16, 160, 16 + 16 * row);
                GameUtils.drawImageClip(bufferGraphics, stringBgImage, 16, 32, 16, 16, 16 + 16 * column, 192);
            }
        }
        GameUtils.drawImageClip(bufferGraphics, stringBgImage, 0, 0, 16, 16, 0, 0);
        GameUtils.drawImageClip(bufferGraphics, stringBgImage, 31, 0, 16, 16, 160, 0);
        GameUtils.drawImageClip(bufferGraphics, stringBgImage, 0, 32, 16, 16, 0, 192);
        GameUtils.drawImageClip(bufferGraphics, stringBgImage, 31, 32, 16, 16, 160, 192);
        // The inner fill from (5, 5) paints over the inner part of every border tile, leaving only
        // a 5 px frame visible.
        bufferGraphics.setColor(40, 95, 239);
        bufferGraphics.fillRect(5, 5, 166, 198);
    }

    /**
     * Draws the bottom status bar, 17 px tall at y 190, split into three parts at x 40 and x 86.
     * It shows lives, the health bar, the scatter ammo or its icon, and the grenade count.
     */
    public void drawHud() {
        bufferGraphics.setColor(118, 110, 177);
        bufferGraphics.fillRect(0, 190, 176, 17);
        bufferGraphics.setColor(255, 255, 255);
        bufferGraphics.drawRect(0, 190, 176, 17);
        bufferGraphics.drawLine(40, 190, 40, 207);
        bufferGraphics.drawLine(86, 190, 86, 207);
        bufferGraphics.drawImage(iconImage, 2, 191, 0);
        // Only one digit fits, so lives and grenades are drawn modulo 10.
        int livesDigit = lives % 10;
        GameUtils.drawImageClip(bufferGraphics, hudImage, digitFrames[livesDigit][0], digitFrames[livesDigit][1], digitFrames[livesDigit][2], digitFrames[livesDigit][3], 30, 194);
        // the health bar shrinks by 5 pixels per lost point
        GameUtils.drawImageClip(bufferGraphics, hudImage, hudIcons[0][0], hudIcons[0][1], hudIcons[0][2] - (5 - health) * 5, hudIcons[0][3], 51, 194);
        GameUtils.drawImageClip(bufferGraphics, hudImage, hudIcons[1][0], hudIcons[1][1], hudIcons[1][2], hudIcons[1][3], 93, 194);
        GameUtils.drawImageClip(bufferGraphics, hudImage, hudIcons[3][0], hudIcons[3][1], hudIcons[3][2], hudIcons[3][3], 138, 193);
        GameUtils.drawImageClip(bufferGraphics, hudImage, hudIcons[4][0], hudIcons[4][1], hudIcons[4][2], hudIcons[4][3], 20, 195);
        GameUtils.drawImageClip(bufferGraphics, hudImage, hudIcons[4][0], hudIcons[4][1], hudIcons[4][2], hudIcons[4][3], 150, 195);
        int grenadesDigit = grenades % 10;
        GameUtils.drawImageClip(bufferGraphics, hudImage, digitFrames[grenadesDigit][0], digitFrames[grenadesDigit][1], digitFrames[grenadesDigit][2], digitFrames[grenadesDigit][3], 160, 194);
        if (!scatterGunActive) {
            GameUtils.drawImageClip(bufferGraphics, hudImage, hudIcons[2][0], hudIcons[2][1], hudIcons[2][2], hudIcons[2][3], 108, 196);
        } else if (scatterAmmo == 100) {
            GameUtils.drawImageClip(bufferGraphics, hudImage, digitFrames[1][0], digitFrames[1][1], digitFrames[1][2], digitFrames[1][3], 108, 194);
            GameUtils.drawImageClip(bufferGraphics, hudImage, digitFrames[0][0], digitFrames[0][1], digitFrames[0][2], digitFrames[0][3], 116, 194);
            GameUtils.drawImageClip(bufferGraphics, hudImage, digitFrames[0][0], digitFrames[0][1], digitFrames[0][2], digitFrames[0][3], 124, 194);
        } else {
            // Below 100 the ammo is two digits: 47 gives tens 4 and ones 7.
            int tens = scatterAmmo / 10;
            int ones = scatterAmmo % 10;
            GameUtils.drawImageClip(bufferGraphics, hudImage, digitFrames[tens][0], digitFrames[tens][1], digitFrames[tens][2], digitFrames[tens][3], 108, 194);
            GameUtils.drawImageClip(bufferGraphics, hudImage, digitFrames[ones][0], digitFrames[ones][1], digitFrames[ones][2], digitFrames[ones][3], 116, 194);
        }
    }

    /**
     * Background props for stage index 0, drawn before the enemies so walkers pass in front of
     * them: cans at the top left, the bases of the tower and stelae, and six racks along y 150.
     */
    public void drawStage1Scenery() {
        bufferGraphics.drawImage(canImage, 0, 20, 0);
        bufferGraphics.drawImage(canImage, 15, 20, 0);
        bufferGraphics.drawImage(canImage, -5, 25, 0);
        bufferGraphics.drawImage(canImage, 10, 25, 0);
        bufferGraphics.drawImage(canImage, 0, 30, 0);
        GameUtils.drawImageClip(bufferGraphics, stelaeImage, 0, 50, 34, 14, 142, 105);
        GameUtils.drawImageClip(bufferGraphics, towerImage, 0, 55, 45, 9, 0, 105);
        bufferGraphics.drawImage(rackImage, 2, 150, 0);
        bufferGraphics.drawImage(rackImage, 31, 150, 0);
        bufferGraphics.drawImage(rackImage, 59, 150, 0);
        bufferGraphics.drawImage(rackImage, 88, 150, 0);
        bufferGraphics.drawImage(rackImage, 117, 150, 0);
        bufferGraphics.drawImage(rackImage, 145, 150, 0);
    }

    /**
     * Stage index 1 props: the mirrored stelae base, the tower base on the right, two stage blocks
     * at the ends and three racks.
     */
    public void drawStage2Scenery() {
        GameUtils.drawSprite(bufferGraphics, stelaeImage, 0, 65, 0, 50, 34, 14, DirectGraphics.FLIP_HORIZONTAL);
        GameUtils.drawImageClip(bufferGraphics, towerImage, 0, 50, 45, 14, 148, 68);
        bufferGraphics.drawImage(stageImage, -33, 150, 0);
        bufferGraphics.drawImage(rackImage, 40, 150, 0);
        bufferGraphics.drawImage(rackImage, 70, 150, 0);
        bufferGraphics.drawImage(rackImage, 110, 150, 0);
        bufferGraphics.drawImage(stageImage, 140, 150, 0);
        bufferGraphics.drawImage(canImage, 162, 98, 0);
        bufferGraphics.drawImage(canImage, 162, 106, 0);
    }

    /**
     * Stage index 2 props: three cans, the stelae and tower bases, and racks and stage blocks
     * along y 150.
     */
    public void drawStage3Scenery() {
        bufferGraphics.drawImage(canImage, 30, 20, 0);
        bufferGraphics.drawImage(canImage, 45, 20, 0);
        bufferGraphics.drawImage(canImage, 110, 20, 0);
        GameUtils.drawImageClip(bufferGraphics, stelaeImage, 0, 50, 34, 14, 142, 105);
        GameUtils.drawImageClip(bufferGraphics, towerImage, 0, 35, 45, 29, 0, 60);
        bufferGraphics.drawImage(rackImage, 2, 150, 0);
        bufferGraphics.drawImage(stageImage, 32, 150, 0);
        bufferGraphics.drawImage(rackImage, 105, 150, 0);
        bufferGraphics.drawImage(rackImage, 135, 150, 0);
        bufferGraphics.drawImage(stageImage, 165, 150, 0);
    }

    /**
     * Stage index 3 props. Its three racks are drawn from racks 0 to 2 and vanish once a barrel
     * destroys them.
     */
    public void drawStage4Scenery() {
        bufferGraphics.drawImage(canImage, 115, 20, 0);
        bufferGraphics.drawImage(canImage, 130, 20, 0);
        GameUtils.drawImageClip(bufferGraphics, stelaeImage, 0, 50, 34, 14, 142, 100);
        GameUtils.drawImageClip(bufferGraphics, towerImage, 0, 60, 45, 4, 0, 62);
        bufferGraphics.drawImage(stageImage, -10, 150, 0);
        for (int i = 0; i < 3; i++) {
            if (racks[i][1] != 1) {
                bufferGraphics.drawImage(rackImage, racks[i][0], 150, 0);
            }
        }
        bufferGraphics.drawImage(stageImage, 154, 150, 0);
    }

    /**
     * Stage index 4 props, with racks 3 and 4 drawn only while intact.
     */
    public void drawStage5Scenery() {
        bufferGraphics.drawImage(canImage, 50, 20, 0);
        bufferGraphics.drawImage(canImage, 115, 20, 0);
        bufferGraphics.drawImage(canImage, 132, 20, 0);
        bufferGraphics.drawImage(canImage, 162, 95, 0);
        GameUtils.drawSprite(bufferGraphics, stelaeImage, 0, 68, 0, 40, 34, 24, DirectGraphics.FLIP_HORIZONTAL);
        GameUtils.drawImageClip(bufferGraphics, towerImage, 0, 50, 45, 14, 156, 70);
        bufferGraphics.drawImage(stageImage, -44, 150, 0);
        for (int i = 3; i < 5; i++) {
            if (racks[i][1] != 1) {
                bufferGraphics.drawImage(rackImage, racks[i][0], 150, 0);
            }
        }
        bufferGraphics.drawImage(stageImage, 60, 150, 0);
        bufferGraphics.drawImage(stageImage, 163, 150, 0);
    }

    /**
     * Stage index 5 props, with racks 5 and 6 drawn only while intact.
     */
    public void drawStage6Scenery() {
        bufferGraphics.drawImage(canImage, 115, 20, 0);
        bufferGraphics.drawImage(canImage, 130, 20, 0);
        bufferGraphics.drawImage(canImage, 123, 28, 0);
        GameUtils.drawImageClip(bufferGraphics, stelaeImage, 0, 45, 34, 19, 142, 95);
        GameUtils.drawImageClip(bufferGraphics, towerImage, 0, 60, 45, 4, 0, 60);
        bufferGraphics.drawImage(canImage, 165, 95, 0);
        bufferGraphics.drawImage(stageImage, -4, 150, 0);
        for (int i = 5; i < 7; i++) {
            if (racks[i][1] != 1) {
                bufferGraphics.drawImage(rackImage, racks[i][0], 150, 0);
            }
        }
        bufferGraphics.drawImage(stageImage, 130, 150, 0);
    }

    /**
     * Draws whichever pickup is falling at itemX and itemY; the three flags share one position.
     */
    public void drawItems() {
        if (healthDropping) {
            bufferGraphics.drawImage(cabinetImage, itemX, itemY, 0);
        }
        if (scatterGunDropping) {
            bufferGraphics.drawImage(scatterGunImage, itemX, itemY, 0);
        }
        if (grenadeDropping) {
            bufferGraphics.drawImage(thunderPropImage, itemX, itemY, 0);
        }
    }

    /**
     * Draws the sniper while it is visible. After a hit it blinks, drawn on blink counts 0, 2 and
     * 4, and after five calls it is hidden and its hit flag cleared.
     */
    public void drawSniper() {
        if (sniperVisible) {
            if (sniperHit) {
                if (sniperBlink % 2 == 0) {
                    bufferGraphics.drawImage(sharpshooterImage, sniperX, sniperY, 0);
                }
                sniperBlink++;
                if (sniperBlink > 4) {
                    sniperBlink = 0;
                    sniperHit = false;
                    sniperVisible = false;
                }
            } else {
                bufferGraphics.drawImage(sharpshooterImage, sniperX, sniperY, 0);
            }
        }
    }

    /**
     * Draws the mark at the x the sniper locked onto, 12 px below the player's top. targetMarkX is
     * set once per aim, so the mark stays put while the player moves away.
     */
    public void drawTargetMark() {
        if (targetMarkVisible) {
            bufferGraphics.drawImage(bullseyeImage, targetMarkX + 6, playerY + 12, 0);
        }
    }

    /**
     * Animates and moves every live enemy by its action code. Each branch also stores the drawn
     * frame's width and height as the hit box that checkEnemyHits uses in the next update.
     * Finishing a shot or throw raises enemyFiring and returns the enemy to walking, and finishing
     * the dying blink frees the slot.
     */
    public void drawEnemies(Graphics graphics) {
        for (int i = 0; i < 4; i++) {
            if (!enemyGone[i]) {
                if (enemies[i][3] == enemyWalkLeft) {
                    // walkFrame goes 0, 1, 2 and is wrapped at 3 before drawing. Each step holds
                    // two ticks, so a full stride takes six ticks.
                    if (walkFrame[i] < 4) {
                        if (walkFrame[i] == 3) {
                            walkFrame[i] = 0;
                        }
                        GameUtils.drawImageClip(graphics, enemyImage, enemyFrames[enemyWalkFrames[walkFrame[i] + enemies[i][6]]][0], enemyFrames[enemyWalkFrames[walkFrame[i] + enemies[i][6]]][1],
                                enemyFrames[enemyWalkFrames[walkFrame[i] + enemies[i][6]]][2], enemyFrames[enemyWalkFrames[walkFrame[i] + enemies[i][6]]][3],
                                enemies[i][0] + enemyFrames[enemyWalkFrames[walkFrame[i] + enemies[i][6]]][4], enemies[i][1]);
                        enemyWidth[i] = enemyFrames[enemyWalkFrames[walkFrame[i] + enemies[i][6]]][2];
                        enemyHeight[i] = enemyFrames[enemyWalkFrames[walkFrame[i] + enemies[i][6]]][3];
                        // Walking moves 1 px per tick, so x passes through every integer and the
                        // exact-stop test in updateEnemies can't step over a stop.
                        enemies[i][0]--;
                        walkTimer[i]++;
                        if (walkTimer[i] > 1) {
                            walkFrame[i]++;
                            walkTimer[i] = 0;
                        }
                    }
                } else if (enemies[i][3] == enemyWalkRight) {
                    if (walkFrame[i] < 4) {
                        if (walkFrame[i] == 3) {
                            walkFrame[i] = 0;
                        }
                        // Right-walking frames are drawn flipped, with the flipped x offset from
                        // column 5.
                        GameUtils.drawSprite(graphics, enemyImage, enemies[i][0] + enemyFrames[enemyWalkFrames[walkFrame[i] + enemies[i][6]]][5], enemies[i][1], enemyFrames[enemyWalkFrames[walkFrame[i] + enemies[i][6]]][0],
                                enemyFrames[enemyWalkFrames[walkFrame[i] + enemies[i][6]]][1], enemyFrames[enemyWalkFrames[walkFrame[i] + enemies[i][6]]][2], enemyFrames[enemyWalkFrames[walkFrame[i] + enemies[i][6]]][3],
                                DirectGraphics.FLIP_HORIZONTAL);
                        enemyWidth[i] = enemyFrames[enemyWalkFrames[walkFrame[i] + enemies[i][6]]][2];
                        enemyHeight[i] = enemyFrames[enemyWalkFrames[walkFrame[i] + enemies[i][6]]][3];
                        enemies[i][0]++;
                        walkTimer[i]++;
                        if (walkTimer[i] > 1) {
                            walkFrame[i]++;
                            walkTimer[i] = 0;
                        }
                    }
                } else if (enemies[i][3] == enemyShootLeft) {
                    GameUtils.drawImageClip(graphics, enemyImage, enemyFrames[enemies[i][7]][0], enemyFrames[enemies[i][7]][1], enemyFrames[enemies[i][7]][2], enemyFrames[enemies[i][7]][3], enemies[i][0],
                            enemies[i][1]);
                    enemyWidth[i] = enemyFrames[enemies[i][7]][2];
                    enemyHeight[i] = enemyFrames[enemies[i][7]][3];
                    actionTimer[i]++;
                    // After nine ticks of aiming, the enemy walks on and steps 1 px off its stop,
                    // so updateEnemies doesn't start another shot at the same spot. enemyFiring
                    // makes fireEnemyBullets release the bullet in the next update.
                    if (actionTimer[i] > 8) {
                        enemies[i][3] = enemyWalkLeft;
                        enemies[i][0]--;
                        enemyFiring[i] = true;
                        actionTimer[i] = 0;
                    }
                } else if (enemies[i][3] == enemyShootRight) {
                    GameUtils.drawSprite(graphics, enemyImage, enemies[i][0], enemies[i][1], enemyFrames[enemies[i][7]][0], enemyFrames[enemies[i][7]][1], enemyFrames[enemies[i][7]][2],
                            enemyFrames[enemies[i][7]][3], DirectGraphics.FLIP_HORIZONTAL);
                    enemyWidth[i] = enemyFrames[enemies[i][7]][2];
                    enemyHeight[i] = enemyFrames[enemies[i][7]][3];
                    actionTimer[i]++;
                    if (actionTimer[i] > 8) {
                        enemies[i][3] = enemyWalkRight;
                        enemyFiring[i] = true;
                        enemies[i][0]++;
                        actionTimer[i] = 0;
                    }
                } else if (enemies[i][3] == enemyDying) {
                    // The dying frame shows only on ticks 0, 3, 6, 9 and 12, which makes it blink.
                    // After 13 ticks the slot is freed for spawnEnemies.
                    if (dyingTimer[i] % 3 == 0) {
                        // Drawn 8 px left of and 8 px below the live sprite's position.
                        GameUtils.drawImageClip(graphics, enemyImage, enemyFrames[enemies[i][8]][0], enemyFrames[enemies[i][8]][1], enemyFrames[enemies[i][8]][2], enemyFrames[enemies[i][8]][3],
                                enemies[i][0] - 8, enemies[i][1] + 8);
                    }
                    dyingTimer[i]++;
                    if (dyingTimer[i] > 12) {
                        enemies[i][2] = 1;
                        enemyGone[i] = true;
                        dyingTimer[i] = 0;
                    }
                } else if (enemies[i][3] == enemyThrowLeft) {
                    // Three throw frames, each held three ticks, then the grenade is released and
                    // the enemy walks on, stepping 1 px off the stop as with shooting.
                    if (throwFrame[i] < 3) {
                        GameUtils.drawImageClip(graphics, enemyImage, enemyThrowFrames[throwFrame[i] + enemies[i][10]][0], enemyThrowFrames[throwFrame[i] + enemies[i][10]][1], enemyThrowFrames[throwFrame[i] + enemies[i][10]][2],
                                enemyThrowFrames[throwFrame[i] + enemies[i][10]][3], enemies[i][0], enemies[i][1]);
                        enemyWidth[i] = enemyThrowFrames[throwFrame[i] + enemies[i][10]][2];
                        enemyHeight[i] = enemyThrowFrames[throwFrame[i] + enemies[i][10]][3];
                        actionTimer[i]++;
                        if (actionTimer[i] > 2) {
                            throwFrame[i]++;
                            actionTimer[i] = 0;
                        }
                    }
                    if (throwFrame[i] >= 3) {
                        throwFrame[i] = 0;
                        enemyFiring[i] = true;
                        enemies[i][3] = enemyWalkLeft;
                        enemies[i][0]--;
                    }
                } else if (enemies[i][3] == enemyThrowRight) {
                    if (throwFrame[i] < 3) {
                        GameUtils.drawSprite(graphics, enemyImage, enemies[i][0], enemies[i][1], enemyThrowFrames[throwFrame[i] + enemies[i][10]][0], enemyThrowFrames[throwFrame[i] + enemies[i][10]][1],
                                enemyThrowFrames[throwFrame[i] + enemies[i][10]][2], enemyThrowFrames[throwFrame[i] + enemies[i][10]][3], DirectGraphics.FLIP_HORIZONTAL);
                        enemyWidth[i] = enemyThrowFrames[throwFrame[i] + enemies[i][10]][2];
                        enemyHeight[i] = enemyThrowFrames[throwFrame[i] + enemies[i][10]][3];
                        actionTimer[i]++;
                        if (actionTimer[i] > 2) {
                            throwFrame[i]++;
                            actionTimer[i] = 0;
                        }
                    }
                    if (throwFrame[i] >= 3) {
                        throwFrame[i] = 0;
                        enemyFiring[i] = true;
                        enemies[i][3] = enemyWalkRight;
                        enemies[i][0]++;
                    }
                }
            }
        }
    }

    /**
     * Draws and moves every enemy projectile. Bullets fly on their aimed steps until they pass y
     * 210. Grenades change size with height, stop at y 170, then play a six-frame blast during
     * which grenadeBlastActive lets checkPlayerHits hurt the player.
     */
    public void drawEnemyBullets(Graphics graphics) {
        for (int i = 0; i < 13; i++) {
            if (bulletActive[i]) {
                // A bullet past y 210 is retired, but it is still drawn and moved once in this
                // tick.
                if (enemyBullets[i][1] > 210) {
                    bulletActive[i] = false;
                }
                graphics.drawImage(bulletImage, enemyBullets[i][0], enemyBullets[i][1], 0);
                bulletWidth = 5;
                bulletHeight = 5;
                // Slot 12, the sniper's, moves every tick; the other slots move every second tick.
                if (i == 12) {
                    bulletDelay = 0;
                } else {
                    bulletDelay = 1;
                }
                bulletStepTimer[i]++;
                if (bulletStepTimer[i] > bulletDelay) {
                    enemyBullets[i][0] += enemyBullets[i][3];
                    enemyBullets[i][1] += enemyBullets[i][4];
                    bulletStepTimer[i] = 0;
                }
            } else if (isGrenade[i]) {
                // A grenade is drawn larger between y 130 and 147 and small again below that. It
                // moves only while above y 170, where it explodes.
                if (enemyBullets[i][1] < 130) {
                    GameUtils.drawImageClip(graphics, thunderImage, grenadeFrames[0][0], grenadeFrames[0][1], grenadeFrames[0][2], grenadeFrames[0][3], enemyBullets[i][0] + 6, enemyBullets[i][1]);
                } else if (enemyBullets[i][1] < 148) {
                    GameUtils.drawImageClip(graphics, thunderImage, grenadeFrames[1][0], grenadeFrames[1][1], grenadeFrames[1][2], grenadeFrames[1][3], enemyBullets[i][0] + 6, enemyBullets[i][1]);
                } else if (enemyBullets[i][1] < 170) {
                    GameUtils.drawImageClip(graphics, thunderImage, grenadeFrames[0][0], grenadeFrames[0][1], grenadeFrames[0][2], grenadeFrames[0][3], enemyBullets[i][0] + 6, enemyBullets[i][1]);
                } else {
                    if (soundEnabled) {
                        grenadeBoomSound.play();
                    }
                    // The blast takes six frames. grenadeBlastActive is one flag for all slots: a
                    // drawing blast sets it, and a finishing blast clears it.
                    if (enemyGrenadeBoomFrame[i] < 7) {
                        if (enemyGrenadeBoomFrame[i] == 6) {
                            if (soundEnabled) {
                                grenadeBoomSound.stop();
                            }
                            enemyGrenadeBoomFrame[i] = 0;
                            grenadeHit[i] = false;
                            isGrenade[i] = false;
                            grenadeBlastActive = false;
                            // continue skips the movement step for the finished grenade, whose
                            // slot is now free.
                            continue;
                        }
                        grenadeBlastActive = true;
                        GameUtils.drawSprite(graphics, boomImage, enemyBullets[i][0] + explosionFrames[enemyGrenadeBoomFrame[i]][4], enemyBullets[i][1] - 12, explosionFrames[enemyGrenadeBoomFrame[i]][0], explosionFrames[enemyGrenadeBoomFrame[i]][1],
                                explosionFrames[enemyGrenadeBoomFrame[i]][2], explosionFrames[enemyGrenadeBoomFrame[i]][3], 0);
                        enemyGrenadeBoomFrame[i]++;
                    }
                }
                bulletStepTimer[i]++;
                if (bulletStepTimer[i] > bulletDelay && enemyBullets[i][1] < 170) {
                    enemyBullets[i][0] += enemyBullets[i][3];
                    enemyBullets[i][1] += enemyBullets[i][4];
                    bulletStepTimer[i] = 0;
                }
            }
        }
    }

    /**
     * Marks all four enemy slots free and hidden, so spawnEnemies can refill them from scratch at
     * the start of a stage.
     */
    public void clearEnemies() {
        for (int i = 0; i < 4; i++) {
            enemies[i][2] = 1;
            enemyGone[i] = true;
        }
    }

    /**
     * Fills each free slot in the range [from, to) with a new walker. It picks a random side, two
     * random stops, a weapon, and the row, sprite bases and hit inset of the slot's type. Slots
     * still in use are left alone.
     */
    public void spawnEnemies(int from, int to) {
        for (int i = from; i < to; i++) {
            if (enemies[i][2] == 1) {
                enemies[i][2] = 0;
                enemies[i][3] = Math.abs(spawnRandom.nextInt()) % 2;
                // Stops are random x values from 0 to 154. The enemy shoots or throws as it walks
                // over each stop.
                enemies[i][4] = Math.abs(spawnRandom.nextInt()) % 155;
                enemies[i][5] = Math.abs(spawnRandom.nextInt()) % 155;
                enemies[i][9] = 1;
                // Weapons 0 and 1 shoot and 2 throws, so about one enemy in three throws grenades.
                enemies[i][11] = Math.abs(spawnRandom.nextInt()) % 3;
                enemyGone[i] = false;
                // Equal stops would make only one. Moving the second 4 px keeps two, and 154
                // becomes 158, which a walker crossing the screen still passes.
                if (enemies[i][4] == enemies[i][5]) {
                    enemies[i][5] = enemies[i][4] + 4;
                }
                // each enemy type walks on its own row with its own sprite set
                switch (enemyTypes[i]) {
                    case 0:
                        enemies[i][1] = 44;
                        enemies[i][6] = 6;
                        enemies[i][7] = 14;
                        enemies[i][8] = 1;
                        enemies[i][10] = 6;
                        hitboxInset[i] = 1;
                        break;
                    case 1:
                        enemies[i][1] = 70;
                        enemies[i][6] = 3;
                        enemies[i][7] = 10;
                        enemies[i][8] = 0;
                        enemies[i][10] = 3;
                        hitboxInset[i] = 2;
                        break;
                    case 2:
                        enemies[i][1] = 105;
                        enemies[i][6] = 0;
                        enemies[i][7] = 6;
                        enemies[i][8] = 2;
                        enemies[i][10] = 0;
                        hitboxInset[i] = 3;
                        break;
                    default:
                        break;
                }
                // Side 0 enters at the right edge, x 176, walking left; side 1 enters at x 0
                // walking right.
                switch (enemies[i][3]) {
                    case 0:
                        enemies[i][3] = enemyWalkLeft;
                        enemies[i][0] = 176;
                        break;
                    case 1:
                        enemies[i][3] = enemyWalkRight;
                        enemies[i][0] = 0;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the final scene on a dark fill: the plane alternating two frames at (30, 50), a fixed
     * piece at (82, 80), and a missile that rises 1 px per call from missileY. update moves on to
     * the island once the missile is above y 80, about 81 ticks after loadFinalPlaneImages set it
     * to 160.
     */
    public void drawFinalPlane(Graphics graphics) {
        bufferGraphics.setColor(0, 0, 32);
        bufferGraphics.fillRect(0, 0, 176, 208);
        bufferGraphics.drawImage(bg1Image, 0, 11, 0);
        if (finalPlaneFrame < 3) {
            if (finalPlaneFrame == 2) {
                finalPlaneFrame = 0;
            }
            GameUtils.drawImageClip(graphics, finalPlaneImage, finalPlaneFrames[finalPlaneFrame][0], finalPlaneFrames[finalPlaneFrame][1], finalPlaneFrames[finalPlaneFrame][2], finalPlaneFrames[finalPlaneFrame][3], 30, 50);
            finalPlaneFrame++;
        }
        GameUtils.drawImageClip(graphics, finalPlaneImage, finalPlaneFrames[2][0], finalPlaneFrames[2][1], finalPlaneFrames[2][2], finalPlaneFrames[2][3], 82, 80);
        if (missileFrame < 3) {
            if (missileFrame == 2) {
                missileFrame = 0;
            }
            GameUtils.drawImageClip(graphics, finalPlaneImage, finalPlaneFrames[missileFrame + 3][0], finalPlaneFrames[missileFrame + 3][1], finalPlaneFrames[missileFrame + 3][2], finalPlaneFrames[missileFrame + 3][3], 89, missileY);
            missileY--;
            missileTimer++;
            // The missile alternates its two frames every third call.
            if (missileTimer > 2) {
                missileFrame++;
                missileTimer = 0;
            }
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so the frame is on screen before run measures
     * the tick and sleeps.
     */
    protected final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Dropping the references and calling System.gc lets a small heap reclaim a phase's pictures
     * before the next phase loads its own.
     */
    private void releaseLogoImages() {
        logoImage = null;
        cpImage = null;
        bootstrapImage = null;
        System.gc();
    }

    final void collectGarbage() {
        System.gc();
    }

    /**
     * Frees the enemy, sniper, barrel and helicopter pictures at a stage clear; loadEnemyImages
     * brings them back at the next briefing.
     */
    public void releaseEnemyImages() {
        sharpshooterImage = null;
        enemyImage = null;
        jerricanImage = null;
        planeImage = null;
        planeBlastImage = null;
        System.gc();
    }

    public void releaseFinalPlaneImages() {
        finalPlaneImage = null;
        bg1Image = null;
        System.gc();
    }

    public void releaseIslandImages() {
        islandImage = null;
        planeOverImage = null;
        System.gc();
    }

    /**
     * Frees the menu pictures once play starts or the pause menu closes with RIGHT_SOFT;
     * loadMenuImages reloads them when a menu is shown again.
     */
    public void releaseMenuImages() {
        menuBgImage = null;
        menuBg1Image = null;
        flashImage = null;
        menuImage = null;
        menu2Image = null;
        stringBgImage = null;
        fontPicImage = null;
        System.gc();
    }

    /**
     * Frees the play-field pictures before the final scene; a new game reloads them through
     * loadGameImages.
     */
    public void releaseGameImages() {
        iconImage = null;
        backgroundImage = null;
        playerImage = null;
        stageImage = null;
        rackImage = null;
        towerImage = null;
        bullseyeImage = null;
        crosshairImage = null;
        bulletImage = null;
        bigBulletImage = null;
        canImage = null;
        stelaeImage = null;
        thunderImage = null;
        System.gc();
    }

    public void releaseWinPlayerImage() {
        winPlayerImage = null;
        System.gc();
    }

    public void releaseFailImage() {
        failImage = null;
        System.gc();
    }

    /**
     * Returns the fold of keys down after the last updateKeys, which already excludes keys
     * released in that tick.
     */
    public static final int getHeldKeys() {
        return heldKeys;
    }

    /**
     * Refills the row slots on a timer and drives each live enemy's decisions. It switches a
     * walker to its shoot or throw action at a stop, frees a walker that has left the screen, and
     * sets the dying action when column 9 has dropped to 0 or below.
     */
    public void updateEnemies() {
        spawnTimer++;
        // Every 31 ticks the three row slots are refilled if free. Slot 3 is left to the
        // paratrooper.
        if (spawnTimer > 30) {
            spawnTimer = 0;
            spawnEnemies(0, 3);
        }
        for (int i = 0; i < 4; i++) {
            if (enemies[i][2] != 1) {
                // at one of its two random stops the enemy shoots or throws
                if (enemies[i][0] == enemies[i][4] || enemies[i][0] == enemies[i][5]) {
                    // The walking direction picks the matching left or right action; an enemy
                    // already shooting, throwing or dying is not switched.
                    if (enemies[i][3] == enemyWalkLeft) {
                        if (enemies[i][11] != 0 && enemies[i][11] != 1) {
                            if (enemies[i][11] == 2) {
                                enemies[i][3] = enemyThrowLeft;
                            }
                        } else {
                            enemies[i][3] = enemyShootLeft;
                        }
                    } else if (enemies[i][3] == enemyWalkRight) {
                        if (enemies[i][11] != 0 && enemies[i][11] != 1) {
                            if (enemies[i][11] == 2) {
                                enemies[i][3] = enemyThrowRight;
                            }
                        } else {
                            enemies[i][3] = enemyShootRight;
                        }
                    }
                }
                if (enemies[i][3] == enemyWalkLeft) {
                    // Walkers leave below x -30 on the left or past x 180 on the right, freeing
                    // their slot without a kill.
                    if (enemies[i][0] < -30) {
                        enemies[i][2] = 1;
                        enemyGone[i] = true;
                    }
                } else if (enemies[i][3] == enemyWalkRight && enemies[i][0] > 180) {
                    enemies[i][2] = 1;
                    enemyGone[i] = true;
                }
                if (enemies[i][9] <= 0) {
                    enemies[i][3] = enemyDying;
                }
            }
        }
    }

    /**
     * Starts at most one falling item at a time, in two ways. A low-health roll runs when health
     * is 1 or less, and a kill-based roll runs on each multiple of six kills. Items left
     * uncollected vanish after 181 ticks.
     */
    public void spawnItems() {
        // itemX doubles as a latch. The low-health roll runs only while itemX is 0, and only a
        // pickup sets it back to 0. A failed roll, two chances in five, writes 1 so the roll
        // doesn't repeat every tick.
        if (health <= 1 && !healthDropping && !scatterGunDropping && !grenadeDropping && itemX == 0) {
            switch (Math.abs(itemRandom.nextInt()) % 5) {
                case 0:
                case 1:
                case 2:
                    healthDropping = true;
                    itemX = 60;
                    itemY = 0;
                    break;
                default:
                    itemX = 1;
                    break;
            }
            return;
        }
        // Any falling item gives up after 181 ticks; itemX keeps its value.
        if (healthDropping || scatterGunDropping || grenadeDropping) {
            itemTimer++;
            if (itemTimer > 180) {
                itemTimer = 0;
                healthDropping = false;
                scatterGunDropping = false;
                grenadeDropping = false;
            }
        }
        // On a multiple of six kills, killCount is bumped by one so the same multiple doesn't roll
        // again next tick; the extra count also goes toward the stage's kill goal. The chances are
        // 1 in 5 scatter gun, 1 in 5 health, 2 in 5 grenade and 1 in 5 nothing.
        if (!healthDropping && !grenadeDropping && killCount % 6 == 0 && killCount != 0 && !scatterGunDropping) {
            int choice = Math.abs(itemRandom.nextInt()) % 5;
            killCount++;
            switch (choice) {
                case 0:
                    if (!scatterGunDropping) {
                        scatterGunDropping = true;
                        itemX = 45;
                        itemY = 0;
                    }
                    break;
                case 1:
                    if (!healthDropping) {
                        healthDropping = true;
                        itemX = 135;
                        itemY = 0;
                    }
                    break;
                case 3:
                case 4:
                    if (!grenadeDropping) {
                        grenadeDropping = true;
                        itemX = 75;
                        itemY = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The system calls this when the canvas leaves the screen. It stops the loop's work and pauses
     * the playing sound, then drops held keys so none stays stuck down on return.
     */
    protected final void hideNotify() {
        pauseGame();
        resetKeys();
    }

    /**
     * Logo pictures for the first two screens. A load failure is swallowed and leaves the field
     * null.
     */
    private void loadLogoImages() {
        try {
            logoImage = Image.createImage("/image/logo0.png");
            cpImage = Image.createImage("/image/cp.png");
            bootstrapImage = Image.createImage("/image/bootstrap.png");
        } catch (IOException e) {}
    }

    /**
     * Moves, animates and sizes both barrels, and plays any barrel blast. Both barrels share the
     * timers and the animation step, so they fall and change frame together.
     */
    public void drawBarrels(Graphics graphics) {
        barrelMoveTimer++;
        barrelFrameTimer++;
        for (int i = 0; i < 2; i++) {
            if (barrels[i][2] != 1) {
                // barrelMoveTimer passes 1 on every second tick, so barrels fall 1 px per two
                // ticks. It is reset after the loop so both barrels see the same value.
                if (barrelMoveTimer > 1) {
                    barrels[i][1]++;
                }
                // The shared step alternates 0 and 1, advancing every fourth tick.
                if (barrelFrame < 3) {
                    if (barrelFrame == 2) {
                        barrelFrame = 0;
                    }
                    // the barrel grows as it rolls towards the player
                    if (barrels[i][1] < 60) {
                        barrels[i][3] = 0;
                        barrels[i][4] = 13;
                    } else if (barrels[i][1] < 110) {
                        barrels[i][3] = 2;
                        barrels[i][4] = 10;
                        barrels[i][5] = 2;
                    } else if (barrels[i][1] < 164) {
                        barrels[i][3] = 4;
                        barrels[i][4] = 6;
                        barrels[i][5] = 5;
                    } else {
                        barrels[i][3] = 6;
                        barrels[i][4] = 0;
                        barrels[i][5] = 9;
                    }
                    GameUtils.drawImageClip(graphics, jerricanImage, barrelFrames[barrelFrame + barrels[i][3]][0], barrelFrames[barrelFrame + barrels[i][3]][1], barrelFrames[barrelFrame + barrels[i][3]][2],
                            barrelFrames[barrelFrame + barrels[i][3]][3], barrels[i][0] + barrels[i][4], barrels[i][1] + barrels[i][5]);
                    // barrelWidth and barrelHeight are one pair for both barrels, and after the
                    // loop they hold the size last drawn. checkBarrelHits reads them for both.
                    barrelWidth = barrelFrames[barrelFrame + barrels[i][3]][2];
                    barrelHeight = barrelFrames[barrelFrame + barrels[i][3]][3];
                    if (barrelFrameTimer > 3) {
                        barrelFrame++;
                        barrelFrameTimer = 0;
                    }
                    // A barrel past y 212 has left the screen and is freed without a blast;
                    // respawnBarrels counts from here.
                    if (barrels[i][1] > 212) {
                        barrels[i][2] = 1;
                        barrelRespawnTimer[i] = 0;
                    }
                }
            }
            // The blast is drawn 6 px below the barrel's y, at the x where it was.
            if (barrelExploding[i]) {
                drawBarrelExplosion(bufferGraphics, barrels[i][0], barrels[i][1] + 6, barrelExploding[i], i);
            }
        }
        if (barrelMoveTimer > 1) {
            barrelMoveTimer = 0;
        }
    }

    /**
     * Plays one barrel blast frame per call, 12 px above y. barrelBoomFrame is a single counter,
     * so two barrels exploding at once share its frames, and the first to reach frame 6 rewinds
     * it.
     */
    public void drawBarrelExplosion(Graphics graphics, int x, int y, boolean exploding, int index) {
        if (soundEnabled) {
            barrelBoomSound.play();
        }
        if (exploding && barrelBoomFrame < 7) {
            if (barrelBoomFrame == 6) {
                barrelBoomFrame = 0;
                if (soundEnabled) {
                    barrelBoomSound.stop();
                }
                barrelExploding[index] = false;
                return;
            }
            GameUtils.drawSprite(graphics, boomImage, x + explosionFrames[barrelBoomFrame][4], y - 12, explosionFrames[barrelBoomFrame][0], explosionFrames[barrelBoomFrame][1], explosionFrames[barrelBoomFrame][2], explosionFrames[barrelBoomFrame][3], 0);
            barrelBoomFrame++;
        }
    }

    /**
     * Places both barrels at y 40 for the start of a barrel stage. Their later spots come from
     * respawnBarrels.
     */
    public void placeBarrels(int firstX, int secondX) {
        barrels[0][0] = firstX;
        barrels[0][1] = 40;
        barrels[0][2] = 0;
        barrels[1][0] = secondX;
        barrels[1][1] = 40;
        barrels[1][2] = 0;
    }

    /**
     * Reads the key sets for the current screen and changes state or game fields. It calls
     * updateKeys last, so the presses seen here were folded at the end of the previous tick and
     * input lags by one tick.
     */
    protected void handleInput() {
        switch (state) {
            case STATE_SPLASH:
                // Setting frameCounter to 30 makes update leave the splash on the next frame, since
                // it moves on above 30.
                if (isKeyPressed(ANY_KEY)) {
                    frameCounter = 30;
                }
                break;
            case STATE_MAIN_MENU:
                // Recorded every tick so the sound, help, about and exit pages return to the main
                // menu.
                menuReturnState = STATE_MAIN_MENU;
                // LEFT_SOFT is the select key in menus.
                if (isKeyPressed(LEFT_SOFT)) {
                    // The shared text box is zeroed before any page that uses it opens.
                    objectiveText.revealPos = 0;
                    objectiveText.revealCount = 0;
                    objectiveText.lineIndex = 0;
                    switch (mainMenuIndex) {
                        case 0:
                            // Choosing start only raises startingGame. update runs the fade and
                            // sets up the game once the fade ends.
                            startingGame = true;
                            break;
                        case 1:
                            state = STATE_SOUND;
                            break;
                        case 2:
                            state = STATE_HELP_MENU;
                            helpMenuIndex = 0;
                            break;
                        case 3:
                            state = STATE_ABOUT;
                            break;
                        case 4:
                            state = STATE_EXIT;
                            break;
                        default:
                            break;
                    }
                }
                // The index wraps over the five items.
                if (isKeyPressed(UP_KEYS)) {
                    mainMenuIndex--;
                    if (mainMenuIndex < 0) {
                        mainMenuIndex = 4;
                    }
                }
                if (isKeyPressed(DOWN_KEYS)) {
                    mainMenuIndex++;
                    if (mainMenuIndex > 4) {
                        mainMenuIndex = 0;
                    }
                }
                break;
            case STATE_PAUSE:
                // Recorded every tick so pages opened from here come back to the pause menu.
                menuReturnState = STATE_PAUSE;
                if (isKeyPressed(LEFT_SOFT)) {
                    // Rows 0 to 3 are resume, sound, help and back to the main menu.
                    switch (pauseMenuIndex) {
                        case 0:
                            state = STATE_PLAYING;
                            break;
                        case 1:
                            state = STATE_SOUND;
                            break;
                        case 2:
                            state = STATE_HELP_MENU;
                            helpMenuIndex = 0;
                            break;
                        case 3:
                            state = STATE_MAIN_MENU;
                            break;
                        default:
                            break;
                    }
                }
                // RIGHT_SOFT returns to play and releases the menu images.
                if (isKeyPressed(RIGHT_SOFT)) {
                    state = STATE_PLAYING;
                    releaseMenuImages();
                }
                if (isKeyPressed(UP_KEYS)) {
                    pauseMenuIndex--;
                    if (pauseMenuIndex < 0) {
                        pauseMenuIndex = 3;
                    }
                }
                if (isKeyPressed(DOWN_KEYS)) {
                    pauseMenuIndex++;
                    if (pauseMenuIndex > 3) {
                        pauseMenuIndex = 0;
                    }
                }
                break;
            case STATE_PLAYING:
                // Walking does not interrupt a roll or a throw.
                // playerState stays playerWalkLeft after the pulse, so update moves the player every frame
                // until the key is released.
                if (isKeyHeld(LEFT_KEYS) && (playerState != playerRollLeft && playerState != playerRollRight && playerState != playerThrowLeft && playerState != playerThrowRight)) {
                    playerState = playerWalkLeft;
                }
                if (isKeyReleased(LEFT_KEYS)) {
                    playerState = playerStandLeft;
                    playerFrame = 0;
                }
                if (isKeyHeld(RIGHT_KEYS) && (playerState != playerRollLeft && playerState != playerRollRight && playerState != playerThrowLeft && playerState != playerThrowRight)) {
                    playerState = playerWalkRight;
                }
                if (isKeyReleased(RIGHT_KEYS)) {
                    playerState = playerStandRight;
                    playerFrame = 0;
                }
                // NUM7 rolls to the left and NUM9 to the right.
                if (isKeyPressed(NUM7)) {
                    playerState = playerRollLeft;
                }
                if (isKeyPressed(NUM9)) {
                    playerState = playerRollRight;
                }
                // The grenade itself leaves, and is counted off, at the end of the throw animation
                // in drawPlayer.
                if (isKeyPressed(NUM0)) {
                    if (playerState == playerStandLeft) {
                        playerState = playerThrowLeft;
                    } else if (playerState == playerStandRight) {
                        playerState = playerThrowRight;
                    }
                }
                // A NUM0 release ends input for this tick, skipping aim, fire and the pause key.
                if (isKeyReleased(NUM0)) {
                    break;
                }
                if (isKeyHeld(DOWN_KEYS)) {
                    // The crosshair moves 8 px per repeat pulse; updatePlayerBounds keeps it
                    // between 2 and 125.
                    aimY += 8;
                }
                if (isKeyHeld(UP_KEYS)) {
                    aimY -= 8;
                }
                // Through auto-repeat, holding fire gives one shot at once,
                // then one every third frame after a four-frame pause. Shots start at y 138 and
                // reuse the ten slots in turn.
                if (isKeyHeld(FIRE_KEYS)) {
                    if (soundEnabled) {
                        fireSound.stop();
                        fireSound.play();
                    }
                    if (!scatterGunActive) {
                        // A new shot starts at y 138 and rises 10 px per tick in
                        // drawPlayerBullets.
                        playerBullets[nextBulletIndex][0] = 138;
                        playerBullets[nextBulletIndex][1] = 0;
                        nextBulletIndex++;
                        if (nextBulletIndex == 10) {
                            nextBulletIndex = 0;
                        }
                    } else {
                        playerBullets[nextBulletIndex][0] = 138;
                        playerBullets[nextBulletIndex][1] = 0;
                        nextBulletIndex++;
                        if (nextBulletIndex == 10) {
                            nextBulletIndex = 0;
                        }
                        // The scatter gun gives up when the last round is fired.
                        scatterAmmo--;
                        if (scatterAmmo <= 0) {
                            scatterGunActive = false;
                        }
                    }
                }
                // The pause menu opens on a LEFT_SOFT press in any tick where FIRE_KEYS were not
                // released.
                if (isKeyReleased(FIRE_KEYS) || !isKeyPressed(LEFT_SOFT)) {
                    break;
                }
                state = STATE_PAUSE;
                pauseMenuIndex = 0;
                loadMenuImages();
                break;
            case STATE_BRIEFING:
                // The briefing ignores keys for its first 21 ticks, so a key still pressed from
                // the previous screen doesn't skip it.
                eventTimer++;
                if (isKeyPressed(ANY_KEY) && eventTimer > 20) {
                    objectiveText.revealPos = 0;
                    objectiveText.revealCount = 0;
                    objectiveText.lineIndex = 0;
                    briefingText.revealPos = 0;
                    briefingText.lineIndex = 0;
                    briefingText.revealCount = 0;
                    eventTimer = 0;
                    playerHurt = false;
                    healthDropping = false;
                    scatterGunDropping = false;
                    grenadeDropping = false;
                    // Every stage starts with empty enemy slots, full health, five grenades and no
                    // projectiles; lives, kills and the stage number carry on.
                    clearEnemies();
                    loadEnemyImages();
                    resetPlayer();
                    resetProjectiles();
                    state = STATE_PLAYING;
                    // Stage indices 3 to 5 also reset the helicopter and put both barrels at their
                    // start positions.
                    switch (stage) {
                        case 3:
                            resetHelicopter();
                            placeBarrels(60, 120);
                            break;
                        case 4:
                            resetHelicopter();
                            placeBarrels(26, 129);
                            break;
                        case 5:
                            resetHelicopter();
                            placeBarrels(66, 96);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case STATE_GAME_OVER:
                // Back to the main menu from game over; the stage resets here, and lives reset
                // when a new game starts.
                if (isKeyPressed(FIRE_KEYS)) {
                    if (soundEnabled) {
                        failSound.stop();
                    }
                    stage = 0;
                    frameCounter = 0;
                    loadMenuImages();
                    state = STATE_MAIN_MENU;
                }
                break;
            case STATE_HELP_MENU:
                // Back to whichever of the main menu or pause menu opened help.
                if (isKeyPressed(RIGHT_SOFT)) {
                    state = menuReturnState;
                }
                if (isKeyPressed(LEFT_SOFT)) {
                    objectiveText.revealPos = 0;
                    objectiveText.revealCount = 0;
                    objectiveText.lineIndex = 0;
                    // Rows 0 to 2 are story, instructions and keys.
                    switch (helpMenuIndex) {
                        case 0:
                            state = STATE_STORY;
                            break;
                        case 1:
                            state = STATE_INSTRUCTIONS;
                            break;
                        case 2:
                            state = STATE_KEYS;
                            break;
                        default:
                            break;
                    }
                }
                if (isKeyPressed(UP_KEYS)) {
                    helpMenuIndex--;
                    if (helpMenuIndex < 0) {
                        helpMenuIndex = 2;
                    }
                }
                if (isKeyPressed(DOWN_KEYS)) {
                    helpMenuIndex++;
                    if (helpMenuIndex > 2) {
                        helpMenuIndex = 0;
                    }
                }
                break;
            // Falls through: the instructions page scrolls and shares the back key with the story
            // and keys pages.
            case STATE_INSTRUCTIONS:
                objectiveText.handleKeys();
            case STATE_STORY:
            case STATE_KEYS:
                if (isKeyPressed(RIGHT_SOFT)) {
                    state = STATE_HELP_MENU;
                    objectiveText.revealPos = 0;
                    objectiveText.lineIndex = 0;
                }
                break;
            case STATE_LOGO:
                // The first key during the logo jumps to the second logo picture; a key after that
                // sets 60, which update passes on the next tick to reach the splash.
                if (isKeyPressed(ANY_KEY)) {
                    if (frameCounter < 30) {
                        frameCounter = 30;
                        break;
                    }
                    frameCounter = 60;
                }
                break;
            case STATE_ABOUT:
                if (isKeyPressed(RIGHT_SOFT)) {
                    state = menuReturnState;
                }
                break;
            case STATE_SOUND:
                if (isKeyPressed(RIGHT_SOFT)) {
                    state = menuReturnState;
                }
                if (isKeyPressed(LEFT_SOFT)) {
                    // Row 0 turns sound on and row 1 off, then returns. The row itself is reset
                    // from soundEnabled by update.
                    switch (soundMenuIndex) {
                        case 0:
                            soundEnabled = true;
                            break;
                        case 1:
                            soundEnabled = false;
                            break;
                        default:
                            break;
                    }
                    state = menuReturnState;
                }
                if (isKeyPressed(UP_KEYS)) {
                    soundMenuIndex--;
                    if (soundMenuIndex < 0) {
                        soundMenuIndex = 1;
                    }
                }
                if (isKeyPressed(DOWN_KEYS)) {
                    soundMenuIndex++;
                    if (soundMenuIndex > 1) {
                        soundMenuIndex = 0;
                    }
                }
                break;
            case STATE_EXIT:
                if (isKeyPressed(RIGHT_SOFT)) {
                    state = menuReturnState;
                }
                if (isKeyPressed(LEFT_SOFT)) {
                    // Clearing running ends the run loop after this tick, and run then exits the
                    // MIDlet.
                    running = false;
                }
                break;
            case STATE_TRIAL_OVER:
                trialTimer++;
                // The trial notice ignores keys for 31 ticks before any key quits.
                if (isKeyPressed(ANY_KEY) && trialTimer > 30) {
                    running = false;
                }
                break;
            default:
                break;
        }
        // Folding the events last means a key pressed now is first seen by the next tick's
        // handleInput.
        updateKeys();
    }

    /**
     * Maps raw key codes to bits. The negative codes -1 to -7 become UP, DOWN, LEFT, RIGHT, FIRE,
     * LEFT_SOFT and RIGHT_SOFT, and the keypad codes become NUM0 to NUM9. Other codes are ignored.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
                pressedKeys |= RIGHT_SOFT;
                break;
            case -6:
                pressedKeys |= LEFT_SOFT;
                break;
            case -5:
                pressedKeys |= FIRE;
                break;
            case -4:
                pressedKeys |= RIGHT;
                break;
            case -3:
                pressedKeys |= LEFT;
                break;
            case -2:
                pressedKeys |= DOWN;
                break;
            case -1:
                pressedKeys |= UP;
                break;
            case KEY_NUM0:
                pressedKeys |= NUM0;
                break;
            case KEY_NUM1:
                pressedKeys |= NUM1;
                break;
            case KEY_NUM2:
                pressedKeys |= NUM2;
                break;
            case KEY_NUM3:
                pressedKeys |= NUM3;
                break;
            case KEY_NUM4:
                pressedKeys |= NUM4;
                break;
            case KEY_NUM5:
                pressedKeys |= NUM5;
                break;
            case KEY_NUM6:
                pressedKeys |= NUM6;
                break;
            case KEY_NUM7:
                pressedKeys |= NUM7;
                break;
            case KEY_NUM8:
                pressedKeys |= NUM8;
                break;
            case KEY_NUM9:
                pressedKeys |= NUM9;
                break;
            case KEY_CODE_1024:
                pressedKeys |= KEY_CODE_1024;
                break;
            case KEY_CODE_2048:
                pressedKeys |= KEY_CODE_2048;
                break;
            default:
                break;
        }
    }

    /**
     * True only in the tick a key went down, because newKeys holds keys down now that were not
     * down in the previous fold.
     */
    public static final boolean isKeyPressed(int keys) {
        return (newKeys & keys) != 0;
    }

    /**
     * Mirrors keyPressed, recording releases in their own set so a press and a release arriving in
     * one tick can both be seen.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                releasedKeys |= RIGHT_SOFT;
                break;
            case -6:
                releasedKeys |= LEFT_SOFT;
                break;
            case -5:
                releasedKeys |= FIRE;
                break;
            case -4:
                releasedKeys |= RIGHT;
                break;
            case -3:
                releasedKeys |= LEFT;
                break;
            case -2:
                releasedKeys |= DOWN;
                break;
            case -1:
                releasedKeys |= UP;
                break;
            case KEY_NUM0:
                releasedKeys |= NUM0;
                break;
            case KEY_NUM1:
                releasedKeys |= NUM1;
                break;
            case KEY_NUM2:
                releasedKeys |= NUM2;
                break;
            case KEY_NUM3:
                releasedKeys |= NUM3;
                break;
            case KEY_NUM4:
                releasedKeys |= NUM4;
                break;
            case KEY_NUM5:
                releasedKeys |= NUM5;
                break;
            case KEY_NUM6:
                releasedKeys |= NUM6;
                break;
            case KEY_NUM7:
                releasedKeys |= NUM7;
                break;
            case KEY_NUM8:
                releasedKeys |= NUM8;
                break;
            case KEY_NUM9:
                releasedKeys |= NUM9;
                break;
            case KEY_CODE_1024:
                releasedKeys |= KEY_CODE_1024;
                break;
            case KEY_CODE_2048:
                releasedKeys |= KEY_CODE_2048;
                break;
            default:
                break;
        }
    }

    /**
     * Reads the raw release bits gathered since the last updateKeys, not a folded set. A release
     * is therefore seen in the same handleInput whose closing updateKeys folds it in.
     */
    public static final boolean isKeyReleased(int keys) {
        return (releasedKeys & keys) != 0;
    }

    /**
     * Despite its name this reads repeatKeys, the auto-repeat pulse. That pulse is on in the tick
     * a key goes down and then on only at repeat points while the key stays down.
     */
    public static final boolean isKeyHeld(int keys) {
        return (repeatKeys & keys) != 0;
    }

    // merges the key events of this frame into the held, new and auto-repeat key sets
    public final void updateKeys() {
        heldKeys |= pressedKeys;
        // Drops keys released this tick unless they were also pressed this tick. For a tap inside
        // one tick, pressed ^ released has the bit clear, so the key stays held for this fold and
        // still registers as new.
        heldKeys &= ~(releasedKeys & (pressedKeys ^ releasedKeys));
        // New means down now and not down in the previous fold.
        newKeys = heldKeys & (heldKeys ^ previousKeys);
        if ((heldKeys & previousKeys) != 0) {
            // Trace of a held key: tick 1 goes through the else branch and pulses. Ticks 2 to 5
            // raise the counter from 0 to 4 with no pulse. Tick 6 pulses and drops the counter to
            // 2, ticks 7 and 8 raise it back to 4, and tick 9 pulses, so pulses fall on ticks 1,
            // 6, 9, 12 and so on.
            if (repeatDelay <= repeatCounter) {
                repeatCounter -= repeatStep;
                repeatKeys = heldKeys;
            } else {
                repeatKeys = 0;
                repeatCounter++;
            }
        } else {
            repeatCounter = 0;
            // With nothing carried over from last tick the counter restarts, and the pulse holds
            // just the keys newly down.
            repeatKeys = ~previousKeys & heldKeys;
        }
        previousKeys = heldKeys;
        // A tapped key is removed only after newKeys and repeatKeys were computed, so it counts
        // exactly once.
        heldKeys &= ~releasedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * The enemyImage null test makes repeat calls at each briefing cheap: the set loads only after
     * releaseEnemyImages cleared it. A load failure is swallowed.
     */
    public void loadEnemyImages() {
        try {
            if (enemyImage == null) {
                sharpshooterImage = Image.createImage("/image/sharpshooter.png");
                enemyImage = Image.createImage("/image/enemy.png");
                jerricanImage = Image.createImage("/image/jerrican.png");
                planeImage = Image.createImage("/image/plane.png");
                planeBlastImage = Image.createImage("/image/planeblast.png");
            }
        } catch (Exception e) {}
    }

    /**
     * Pictures kept for the whole session. It also sets lives to 2 and the final scene's plane x
     * to 176, so it must run before those are used.
     */
    public void loadCommonImages() {
        try {
            lives = 2;
            endingPlaneX = 176;
            thunderPropImage = Image.createImage("/image/rhunderprop.png");
            scatterGunImage = Image.createImage("/image/scatterGun.png");
            cabinetImage = Image.createImage("/image/cabinet.png");
            boomImage = Image.createImage("/image/boom.png");
            portraitImage = Image.createImage("/image/aga.png");
            hudImage = Image.createImage("/image/bloodbar.png");
        } catch (Exception e) {}
    }

    /**
     * Loaded only when the game is lost; nothing shown here releases it before the next loss
     * reloads it.
     */
    public void loadFailImage() {
        try {
            failImage = Image.createImage("/image/fail.png");
        } catch (Exception e) {}
    }

    /**
     * One loop over 13 covers pools of different sizes by index range. Indices 0 to 3 also clear
     * enemyFiring, 0 to 8 free player grenades, 0 to 9 free player shots, and all 13 clear the
     * enemy bullet and grenade flags.
     */
    public void resetProjectiles() {
        for (int i = 0; i < 13; i++) {
            if (i < 4) {
                enemyFiring[i] = false;
                playerGrenades[i][2] = 1;
                playerBullets[i][1] = 1;
                enemyBullets[i][2] = 1;
            } else if (i < 9) {
                playerGrenades[i][2] = 1;
                playerBullets[i][1] = 1;
                enemyBullets[i][2] = 1;
            } else if (i < 10) {
                playerBullets[i][1] = 1;
                enemyBullets[i][2] = 1;
            } else if (i < 13) {
                enemyBullets[i][2] = 1;
            }
            bulletActive[i] = false;
            isGrenade[i] = false;
        }
    }

    /**
     * Guarded by stringBgImage, so a call while the menu set is loaded does nothing.
     */
    public void loadMenuImages() {
        try {
            if (stringBgImage == null) {
                stringBgImage = Image.createImage("/image/Stringbg.png");
                menuBgImage = Image.createImage("/image/menubg.png");
                menuBg1Image = Image.createImage("/image/menubg1.png");
                flashImage = Image.createImage("/image/flash.png");
                menuImage = Image.createImage("/image/menu.png");
                menu2Image = Image.createImage("/image/menu02.png");
                fontPicImage = Image.createImage("/image/fontpic.png");
            }
        } catch (Exception e) {}
    }

    /**
     * Guarded by iconImage, so only the first briefing after releaseGameImages loads the set.
     */
    public void loadGameImages() {
        try {
            if (iconImage == null) {
                iconImage = Image.createImage("/image/icon.png");
                backgroundImage = Image.createImage("/image/BG0.png");
                playerImage = Image.createImage("/image/player.png");
                stageImage = Image.createImage("/image/stage.png");
                rackImage = Image.createImage("/image/rack.png");
                towerImage = Image.createImage("/image/tower.png");
                bullseyeImage = Image.createImage("/image/bull'seye.png");
                crosshairImage = Image.createImage("/image/green.png");
                bulletImage = Image.createImage("/image/bullet.png");
                bigBulletImage = Image.createImage("/image/bigbullet.png");
                canImage = Image.createImage("/image/can.png");
                stelaeImage = Image.createImage("/image/stelae.png");
                thunderImage = Image.createImage("/image/thunder.png");
            }
        } catch (Exception e) {}
    }

    /**
     * Start of every stage: player at (70, 150) facing left, crosshair at y 60, health 5, five
     * grenades and the plain gun. Lives and kill counts are kept.
     */
    public void resetPlayer() {
        playerX = 70;
        playerY = 150;
        aimY = 60;
        playerState = playerStandLeft;
        health = 5;
        grenades = 5;
        scatterGunActive = false;
    }

    /**
     * Also restarts the missile at y 160 for drawFinalPlane.
     */
    public void loadFinalPlaneImages() {
        try {
            missileY = 160;
            finalPlaneImage = Image.createImage("/image/finalplane.png");
            bg1Image = Image.createImage("/image/bg1.png");
        } catch (Exception e) {}
    }

    /**
     * Also puts the island plane at (50, 120); each of its frames then moves it 15 px up and left.
     */
    public void loadIslandImages() {
        try {
            islandPlaneX = 50;
            islandPlaneY = 120;
            islandImage = Image.createImage("/image/island.png");
            planeOverImage = Image.createImage("/image/planeover.png");
        } catch (Exception e) {}
    }

    /**
     * Advances the current screen by one tick: timers, transitions, sounds and, during play, the
     * game rules of the current stage. Drawing-driven movement happens later in render.
     */
    protected void update() {
        switch (state) {
            case STATE_INIT:
                // The first tick loads the logo and session pictures, then shows the logo.
                loadLogoImages();
                loadCommonImages();
                state = STATE_LOGO;
                break;
            case STATE_SPLASH:
                frameCounter++;
                if (frameCounter > 30) {
                    // The splash ends after 31 ticks; the logo pictures are freed and the menu set
                    // loaded in their place.
                    releaseLogoImages();
                    loadMenuImages();
                    stage = 0;
                    frameCounter = 0;
                    state = STATE_MAIN_MENU;
                }
                break;
            case STATE_MAIN_MENU:
                // play and stop run every tick, so toggling sound in the menu takes effect at
                // once.
                if (soundEnabled) {
                    bgmSound.play();
                } else {
                    bgmSound.stop();
                }
                if (startingGame) {
                    // fadeWidth grows 2 px a tick. On the ninth tick it has reached 16, the tiles
                    // cover the screen, and the game is set up: lives 2, stage 0, counters and
                    // racks cleared, and the menu pictures swapped for game pictures.
                    if (fadeWidth >= 16) {
                        bgmSound.stop();
                        fadeWidth = 0;
                        fadeHeight = 0;
                        frameCounter = 0;
                        briefingText.lineIndex = 0;
                        briefingText.revealCount = 0;
                        lives = 2;
                        stage = 0;
                        killCount = 0;
                        snipersKilled = 0;
                        helicoptersDowned = 0;
                        grenadeExploding = false;
                        for (int i = 0; i < racks.length; i++) {
                            racks[i][1] = 0;
                        }
                        releaseMenuImages();
                        loadGameImages();
                        startingGame = false;
                        state = STATE_BRIEFING;
                    }
                    fadeWidth += 2;
                    fadeHeight += 2;
                }
                // Keeps the sound menu's highlighted row in step with the current setting.
                if (soundEnabled) {
                    soundMenuIndex = optionSoundOn;
                    break;
                }
                soundMenuIndex = optionSoundOff;
                break;
            case STATE_PAUSE:
                if (soundEnabled) {
                    soundMenuIndex = optionSoundOn;
                    break;
                }
                soundMenuIndex = optionSoundOff;
                break;
            case STATE_PLAYING:
                // 3600 ticks is three minutes at 50 ms. Only this branch resets the timer, so play
                // time adds up across games in one session.
                trialTimer++;
                if (trialTimer > 3600) {
                    state = STATE_TRIAL_OVER;
                    trialTimer = 0;
                }
                // The player moves here, and updatePlayerBounds then undoes any step that crossed
                // the edge.
                if (playerState == playerWalkLeft) {
                    playerX -= 4;
                } else if (playerState == playerWalkRight) {
                    playerX += 4;
                } else if (playerState == playerRollLeft) {
                    playerX -= 8;
                } else if (playerState == playerRollRight) {
                    playerX += 8;
                }
                switch (stage) {
                    case 0:
                        updatePlayerBounds();
                        checkEnemyHits();
                        fireEnemyBullets();
                        checkPlayerHits();
                        spawnItems();
                        updateItems();
                        // Enemies keep spawning while killCount is 50 or less. Past 50 the field
                        // empties while stageEndTimer counts 151 ticks to the stage-clear screen.
                        if (killCount <= 50) {
                            updateEnemies();
                            break;
                        }
                        if (killCount > 50) {
                            stageEndTimer++;
                            if (stageEndTimer > 150) {
                                stageEndTimer = 0;
                                releaseEnemyImages();
                                killCount = 0;
                                state = STATE_STAGE_CLEAR;
                                // stage++ readies the next briefing; sniperX and sniperY are where
                                // drawSniper shows the next stage's sniper.
                                stage++;
                                sniperX = 153;
                                sniperY = 28;
                                loadWinPlayerImage();
                            }
                        }
                        break;
                    case 1:
                        updatePlayerBounds();
                        checkEnemyHits();
                        fireEnemyBullets();
                        checkPlayerHits();
                        spawnItems();
                        updateItems();
                        // Two sniper kills end stage index 1, after a 151-tick wait with the
                        // sniper hidden.
                        if (snipersKilled >= 2) {
                            targetMarkVisible = false;
                            sniperVisible = false;
                            stageEndTimer++;
                            if (stageEndTimer > 150) {
                                stageEndTimer = 0;
                                releaseEnemyImages();
                                loadWinPlayerImage();
                                killCount = 0;
                                snipersKilled = 0;
                                frameCounter = 0;
                                state = STATE_STAGE_CLEAR;
                                stage++;
                                sniperX = 3;
                                sniperY = 40;
                                return;
                            }
                            break;
                        }
                        updateEnemies();
                        // The sniper starts after 1400 ticks, about 70 s; render begins fireSniper
                        // and drawSniper at the same point.
                        if (frameCounter <= 1400) {
                            frameCounter++;
                            break;
                        }
                        if (frameCounter > 1400) {
                            updateSniper();
                        }
                        break;
                    case 2:
                        updatePlayerBounds();
                        checkEnemyHits();
                        fireEnemyBullets();
                        checkPlayerHits();
                        spawnItems();
                        updateItems();
                        // Stage index 2 is won by lasting. Enemies and the sniper run until tick
                        // 3300, the field stays quiet until 3550, and render shows the arriving
                        // plane from tick 3450.
                        frameCounter++;
                        if (frameCounter < 3300) {
                            updateEnemies();
                            updateSniper();
                            break;
                        }
                        if (frameCounter < 3550) {
                            targetMarkVisible = false;
                            sniperVisible = false;
                            break;
                        }
                        releaseEnemyImages();
                        loadWinPlayerImage();
                        killCount = 0;
                        snipersKilled = 0;
                        frameCounter = 0;
                        state = STATE_STAGE_CLEAR;
                        stage++;
                        sniperX = 3;
                        sniperY = 14;
                        return;
                    case 3:
                        updatePlayerBounds();
                        checkEnemyHits();
                        checkBarrelHits(0, 3);
                        fireEnemyBullets();
                        checkPlayerHits();
                        spawnItems();
                        updateItems();
                        // 60 kills and 4 snipers end stage index 3 after 161 ticks.
                        if (killCount >= 60 && snipersKilled >= 4) {
                            targetMarkVisible = false;
                            sniperVisible = false;
                            stageEndTimer++;
                            if (stageEndTimer > 160) {
                                stageEndTimer = 0;
                                releaseEnemyImages();
                                loadWinPlayerImage();
                                killCount = 0;
                                snipersKilled = 0;
                                state = STATE_STAGE_CLEAR;
                                stage++;
                                sniperX = 159;
                                sniperY = 35;
                                return;
                            }
                            break;
                        }
                        updateEnemies();
                        updateSniper();
                        // Retired barrels come back at x 60, 90 or 120.
                        respawnBarrels(60, 90, 120);
                        break;
                    case 4:
                        frameCounter++;
                        // In stage 4 the helicopter appears after 1200 frames; three downed end the
                        // stage. Only this stage calls fireHelicopterBullets.
                        if (frameCounter > 1200) {
                            fireHelicopterBullets(30, 80, 130);
                            updateHelicopter();
                            updateParatrooper();
                        }
                        updatePlayerBounds();
                        checkEnemyHits();
                        fireEnemyBullets();
                        checkBarrelHits(3, 5);
                        checkPlayerHits();
                        spawnItems();
                        updateItems();
                        // Three downed helicopters end this stage after 181 ticks.
                        if (helicoptersDowned >= 3) {
                            targetMarkVisible = false;
                            sniperVisible = false;
                            stageEndTimer++;
                            if (stageEndTimer > 180) {
                                stageEndTimer = 0;
                                releaseEnemyImages();
                                loadWinPlayerImage();
                                helicoptersDowned = 0;
                                killCount = 0;
                                snipersKilled = 0;
                                frameCounter = 0;
                                state = STATE_STAGE_CLEAR;
                                stage++;
                                sniperX = 3;
                                sniperY = 11;
                                return;
                            }
                            break;
                        }
                        updateEnemies();
                        updateSniper();
                        // A third x of 0 leaves two respawn spots, 26 and 129.
                        respawnBarrels(26, 129, 0);
                        break;
                    case 5:
                        // Here the helicopter and paratrooper run from the first tick, with no
                        // delay.
                        updateHelicopter();
                        updateParatrooper();
                        checkEnemyHits();
                        fireEnemyBullets();
                        checkBarrelHits(5, 7);
                        checkPlayerHits();
                        updatePlayerBounds();
                        spawnItems();
                        updateItems();
                        // Stage 5 needs 80 kills, 4 helicopters and 6 snipers.
                        if (killCount >= 80 && helicoptersDowned >= 4 && snipersKilled >= 6) {
                            stageEndTimer++;
                            targetMarkVisible = false;
                            sniperVisible = false;
                            if (stageEndTimer > 180) {
                                stageEndTimer = 0;
                                releaseEnemyImages();
                                loadWinPlayerImage();
                                killCount = 0;
                                helicoptersDowned = 0;
                                snipersKilled = 0;
                                stage++;
                                state = STATE_STAGE_CLEAR;
                                return;
                            }
                            break;
                        }
                        updateEnemies();
                        updateSniper();
                        respawnBarrels(66, 96, 0);
                        break;
                    default:
                        break;
                }
                break;
            case STATE_ENDING:
                // The ending music keeps running into the island scene and stops when that scene
                // returns to the menu.
                if (soundEnabled) {
                    winSound.play();
                }
                // render raises the missile 1 px a tick, so this switch comes about 81 ticks after
                // the final scene starts.
                if (missileY < 80) {
                    releaseFinalPlaneImages();
                    loadIslandImages();
                    state = STATE_ISLAND;
                }
                break;
            case STATE_STAGE_CLEAR:
                // Picks the frame pair by height as the figure climbs from y 143: above 100 the
                // largest pair, then smaller ones every 20 px. Below 20 it moves on, about 62
                // ticks after the stage ended.
                if (winPlayerY > 100) {
                    winSpriteOffset = 0;
                    if (soundEnabled) {
                        stepWinSound.play();
                    }
                    break;
                }
                if (winPlayerY > 80) {
                    winSpriteOffset = 2;
                    break;
                }
                if (winPlayerY > 60) {
                    winSpriteOffset = 4;
                    break;
                }
                if (winPlayerY > 40) {
                    winSpriteOffset = 6;
                    break;
                }
                if (winPlayerY > 20) {
                    winSpriteOffset = 8;
                    break;
                }
                if (winPlayerY <= 20) {
                    if (soundEnabled) {
                        stepWinSound.stop();
                    }
                    releaseWinPlayerImage();
                    // stage was already advanced, so indices 0 to 5 go to the next briefing and 6
                    // goes to the final scene.
                    if (stage < 6) {
                        state = STATE_BRIEFING;
                        break;
                    }
                    releaseGameImages();
                    loadFinalPlaneImages();
                    state = STATE_ENDING;
                }
                break;
            case STATE_ISLAND:
                // After its five frames the island plane is done, and the session returns to the
                // main menu with stage 0.
                if (islandPlaneFrame == 5) {
                    loadMenuImages();
                    releaseIslandImages();
                    stage = 0;
                    islandPlaneFrame = 0;
                    frameCounter = 0;
                    if (soundEnabled) {
                        winSound.stop();
                    }
                    state = STATE_MAIN_MENU;
                }
                break;
            case STATE_LOGO:
                // The logo runs 61 ticks: the first logo picture for 30, then the second centred
                // on screen.
                frameCounter++;
                if (frameCounter > 60) {
                    state = STATE_SPLASH;
                    frameCounter = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only copies the finished buffer; all drawing happens in render on the game thread.
     */
    public final void paint(Graphics graphics) {
        graphics.drawImage(bufferImage, 0, 0, 0);
    }

    /**
     * Draws the current screen into bufferImage. Many calls here also advance animations and game
     * objects, such as enemies, bullets, grenades, barrels and the player's throw, so render must
     * run once per tick, after update.
     */
    protected void render() {
        clearScreen(bufferGraphics);
        switch (state) {
            case STATE_SPLASH:
                bufferGraphics.drawImage(bootstrapImage, 0, 0, 0);
                break;
            case STATE_MAIN_MENU:
                {
                    bufferGraphics.drawImage(menuBgImage, 0, 0, 0);
                    // In the menu states, drawMenuAnimation keeps menuFrameCounter cycling from 0
                    // to 3. The flash therefore shows when the value is 3, one frame in four.
                    if (menuFrameCounter % 3 == 0 && menuFrameCounter != 0) {
                        bufferGraphics.drawImage(flashImage, 3, 19, 0);
                    }
                    drawMenuAnimation();
                    GameUtils.drawImageClip(bufferGraphics, menu2Image, 0, 42, 25, 13, 5, 190);
                    // Five items in rows 14 px tall in menuImage, drawn 15 px apart from y 62.
                    for (int item = 0; item < 5; item++) {
                        GameUtils.drawImageClip(bufferGraphics, menuImage, 0, item * 14, 59, 14, 63, 62 + item * 15);
                    }
                    // Highlight bar behind the chosen item, then the item's highlighted strip
                    // taken 61 px to the right in menuImage.
                    GameUtils.drawImageClip(bufferGraphics, menuBg1Image, 0, 96, 72, 15, 52, 61 + mainMenuIndex * 15);
                    GameUtils.drawImageClip(bufferGraphics, menuImage, 61, mainMenuIndex * 14, 59, 14, 62, 62 + mainMenuIndex * 15);
                    drawCursor(51, 61 + mainMenuIndex * 15);
                    if (startingGame) {
                        // growing tiles fade the menu out
                        bufferGraphics.setColor(40, 88, 48);
                        // 11 by 13 cells of 16 px cover 176 by 208, and each square grows from its
                        // cell's corner until it fills the cell.
                        for (int tileRow = 0; tileRow < 13; tileRow++) {
                            for (int tileColumn = 0; tileColumn < 11; tileColumn++) {
                                bufferGraphics.fillRect(tileColumn * 16, tileRow * 16, fadeWidth, fadeHeight);
                            }
                        }
                    }
                    break;
                }
            case STATE_PAUSE:
                bufferGraphics.drawImage(menuBgImage, 0, 0, 0);
                if (menuFrameCounter % 3 == 0 && menuFrameCounter != 0) {
                    bufferGraphics.drawImage(flashImage, 3, 19, 0);
                }
                drawMenuAnimation();
                GameUtils.drawImageClip(bufferGraphics, menu2Image, 0, 42, 25, 13, 5, 190);
                GameUtils.drawImageClip(bufferGraphics, menu2Image, 29, 42, 24, 13, 145, 190);
                // Rows 14 and 28 are the same strips as main-menu items 1 and 2, matching the
                // sound and help actions both menus share.
                GameUtils.drawImageClip(bufferGraphics, menuImage, 0, 71, 60, 14, 65, 62);
                GameUtils.drawImageClip(bufferGraphics, menuImage, 0, 14, 60, 14, 65, 77);
                GameUtils.drawImageClip(bufferGraphics, menuImage, 0, 28, 60, 14, 65, 92);
                GameUtils.drawImageClip(bufferGraphics, menuImage, 0, 85, 60, 14, 65, 107);
                GameUtils.drawImageClip(bufferGraphics, menuBg1Image, 0, 96, 72, 15, 52, 61 + pauseMenuIndex * 15);
                switch (pauseMenuIndex) {
                    case 0:
                        GameUtils.drawImageClip(bufferGraphics, menuImage, 60, 71, 59, 14, 64, 62);
                        drawCursor(51, 61);
                        break;
                    case 1:
                        GameUtils.drawImageClip(bufferGraphics, menuImage, 60, 14, 59, 14, 63, 77);
                        drawCursor(51, 76);
                        break;
                    case 2:
                        GameUtils.drawImageClip(bufferGraphics, menuImage, 60, 28, 59, 14, 63, 92);
                        drawCursor(51, 91);
                        break;
                    case 3:
                        GameUtils.drawImageClip(bufferGraphics, menuImage, 60, 85, 59, 14, 64, 107);
                        drawCursor(51, 106);
                        break;
                    default:
                        break;
                }
                break;
            case STATE_PLAYING:
                switch (stage) {
                    // Draw order per stage: background, scenery, enemies, foreground tower,
                    // bullets and items, then the player and HUD on top. A hurt player is drawn
                    // only on even flicker counts.
                    case 0:
                        bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
                        drawStage1Scenery();
                        drawEnemies(bufferGraphics);
                        drawTowerStage1();
                        drawEnemyBullets(bufferGraphics);
                        drawItems();
                        if (!scatterGunActive) {
                            drawPlayerBullets(bufferGraphics);
                        } else {
                            drawScatterBullets(bufferGraphics);
                        }
                        if (playerHurt) {
                            flickerCounter++;
                            if (flickerCounter % 2 == 0) {
                                drawPlayer();
                            }
                        } else {
                            flickerCounter = 0;
                            drawPlayer();
                        }
                        drawPlayerGrenades(bufferGraphics);
                        drawHud();
                        break;
                    case 1:
                        bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
                        drawStage2Scenery();
                        drawEnemies(bufferGraphics);
                        drawTowerStage2();
                        drawEnemyBullets(bufferGraphics);
                        drawItems();
                        if (!scatterGunActive) {
                            drawPlayerBullets(bufferGraphics);
                        } else {
                            drawScatterBullets(bufferGraphics);
                        }
                        // The sniper's shot starts from the spot passed to fireSniper, which is
                        // fixed per stage.
                        if (frameCounter > 1400) {
                            fireSniper(148, 26);
                            drawSniper();
                        }
                        if (playerHurt) {
                            flickerCounter++;
                            if (flickerCounter % 2 == 0) {
                                drawPlayer();
                            }
                        } else {
                            flickerCounter = 0;
                            drawPlayer();
                        }
                        drawPlayerGrenades(bufferGraphics);
                        drawTargetMark();
                        drawHud();
                        break;
                    case 2:
                        bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
                        drawStage3Scenery();
                        drawEnemies(bufferGraphics);
                        drawTowerStage3();
                        drawEnemyBullets(bufferGraphics);
                        fireSniper(5, 50);
                        drawItems();
                        // The plane shown during the last quiet stretch of stage index 2.
                        if (frameCounter > 3450) {
                            drawEndingPlane();
                        }
                        if (!scatterGunActive) {
                            drawPlayerBullets(bufferGraphics);
                        } else {
                            drawScatterBullets(bufferGraphics);
                        }
                        drawPlayerGrenades(bufferGraphics);
                        drawSniper();
                        if (playerHurt) {
                            flickerCounter++;
                            if (flickerCounter % 2 == 0) {
                                drawPlayer();
                            }
                        } else {
                            flickerCounter = 0;
                            drawPlayer();
                        }
                        drawTargetMark();
                        drawHud();
                        break;
                    case 3:
                        bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
                        // Barrels are drawn before the scenery, so racks and stage blocks cover
                        // them.
                        drawBarrels(bufferGraphics);
                        drawStage4Scenery();
                        drawEnemies(bufferGraphics);
                        drawTowerStage4();
                        fireSniper(7, 24);
                        drawEnemyBullets(bufferGraphics);
                        drawItems();
                        if (!scatterGunActive) {
                            drawPlayerBullets(bufferGraphics);
                        } else {
                            drawScatterBullets(bufferGraphics);
                        }
                        drawSniper();
                        if (playerHurt) {
                            flickerCounter++;
                            if (flickerCounter % 2 == 0) {
                                drawPlayer();
                            }
                        } else {
                            flickerCounter = 0;
                            drawPlayer();
                        }
                        drawTargetMark();
                        drawPlayerGrenades(bufferGraphics);
                        drawHud();
                        break;
                    case 4:
                        bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
                        drawBarrels(bufferGraphics);
                        drawStage5Scenery();
                        drawEnemies(bufferGraphics);
                        // The paratrooper is drawn before the tower, so the tower covers it.
                        drawParatrooper(bufferGraphics);
                        drawTowerStage5();
                        fireSniper(160, 35);
                        drawItems();
                        drawEnemyBullets(bufferGraphics);
                        if (frameCounter > 1200) {
                            drawHelicopter(bufferGraphics);
                        }
                        if (!scatterGunActive) {
                            drawPlayerBullets(bufferGraphics);
                        } else {
                            drawScatterBullets(bufferGraphics);
                        }
                        drawSniper();
                        if (playerHurt) {
                            flickerCounter++;
                            if (flickerCounter % 2 == 0) {
                                drawPlayer();
                            }
                        } else {
                            flickerCounter = 0;
                            drawPlayer();
                        }
                        drawPlayerGrenades(bufferGraphics);
                        drawTargetMark();
                        drawHud();
                        break;
                    case 5:
                        bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
                        drawBarrels(bufferGraphics);
                        drawStage6Scenery();
                        drawEnemies(bufferGraphics);
                        drawEnemyBullets(bufferGraphics);
                        drawParatrooper(bufferGraphics);
                        drawTowerStage6();
                        fireSniper(8, 20);
                        drawItems();
                        drawHelicopter(bufferGraphics);
                        if (!scatterGunActive) {
                            drawPlayerBullets(bufferGraphics);
                        } else {
                            drawScatterBullets(bufferGraphics);
                        }
                        drawSniper();
                        if (playerHurt) {
                            flickerCounter++;
                            if (flickerCounter % 2 == 0) {
                                drawPlayer();
                            }
                        } else {
                            flickerCounter = 0;
                            drawPlayer();
                        }
                        drawPlayerGrenades(bufferGraphics);
                        drawTargetMark();
                        drawHud();
                        break;
                    default:
                        break;
                }
                break;
            case STATE_BRIEFING:
                // Three green panels: one under the portrait, one for the goal line and a large
                // one for the story text.
                bufferGraphics.setColor(40, 88, 48);
                bufferGraphics.fillRect(3, 3, 60, 60);
                bufferGraphics.fillRect(66, 3, 107, 60);
                bufferGraphics.fillRect(3, 66, 170, 138);
                bufferGraphics.drawImage(portraitImage, 3, 3, 0);
                switch (stage) {
                    case 0:
                        bufferGraphics.setColor(255, 255, 255);
                        // Each stage has its goal line in objectiveText and a longer text in
                        // briefingText; the numbers after each string are passed straight to
                        // TextBox.showText.
                        objectiveText.showText(bufferGraphics, "  \u6d88\u706d\u7d27\u5b88\u654c\u65b9\u8981\u585e\u524d\u6cbf\u7684\u8054\u961f\uff0c\u7ea650\u4eba\u3002",
                                72, 4, 1, 90, 60, 0);
                        briefingText.showText(bufferGraphics, "  \u6709\u4e00\u4e2a\u8054\u961f\u5927\u7ea650\u4e2a\u4eba\uff0c\u4ed6\u4eec\u7d27\u5b88\u7740\u8981\u585e\u7684\u6700\u524d\u6cbf\uff0c\u60f3\u8981\u7a81\u7834\u8981\u585e\uff0c\u5fc5\u987b\u5148\u6d88\u706d\u4ed6\u4eec\u3002",
                                4, 70, 2, 166, 60, 1);
                        break;
                    case 1:
                        bufferGraphics.setColor(255, 255, 255);
                        objectiveText.showText(bufferGraphics, "  \u5e72\u6389\u654c\u4eba2\u4e2a\u72d9\u51fb\u624b\u3002", 72, 4, 2, 90, 60, 0);
                        briefingText.showText(bufferGraphics, "  \u5f88\u597d\uff0c\u6211\u4eec\u5df2\u7ecf\u8fdb\u5165\u4e86\u4ed6\u4eec\u7684\u8981\u585e\uff0c\u4f46\u662f\u60f3\u8981\u8fbe\u5230\u76ee\u7684\u5730\u8fd8\u5f88\u8fdc\uff0c\u8bb0\u4f4f\uff0c\u6211\u4eec\u7684\u4efb\u52a1\u662f\u70b8\u6389\u4ed6\u4eec\u7684\u519b\u706b\u5e93\uff0c\u4f46\u662f\u654c\u4eba\u4e0d\u4f1a\u8ba9\u6211\u4eec\u4e00\u5e06\u98ce\u987a\u7684\u3002\u524d\u65b9\u4f9d\u7136\u6709\u963b\u6321\uff0c\u9996\u5148\uff0c\u9700\u8981\u626b\u9664\u7d27\u5b88\u7740\u8981\u585e\u7684\u536b\u5175\uff0c\u8fd9\u56de\u548c\u4e0a\u6b21\u4e0d\u4e00\u6837\uff0c\u4ed6\u4eec\u914d\u5907\u4e86\u72d9\u51fb\u624b\uff0c\u6240\u4ee5\u8981\u5f53\u5fc3\u3002",
                                4, 70, 2, 166, 135, 1);
                        break;
                    case 2:
                        bufferGraphics.setColor(255, 255, 255);
                        objectiveText.showText(bufferGraphics, "  \u575a\u6301\u4f5c\u6218\u76f4\u5230\u6211\u65b9\u76f4\u5347\u673a\u5230\u6765\u3002",
                                72, 4, 1, 90, 60, 0);
                        briefingText.showText(bufferGraphics, "  \u6211\u4eec\u7ed9\u4e88\u4e86\u654c\u4eba\u5f88\u5927\u7684\u6253\u51fb\uff0c\u79bb\u5b8c\u6210\u4efb\u52a1\u53c8\u8fd1\u4e86\u4e00\u6b65\uff0c\u4f46\u662f\u6211\u4eec\u4f9d\u7136\u4e0d\u80fd\u677e\u61c8\uff0c\u677e\u61c8\u610f\u5473\u7740\u6211\u4eec\u53ef\u80fd\u4e22\u6389\u6027\u547d\uff0c\u8fd8\u6709\u5f88\u591a\u4e8b\u60c5\u9700\u8981\u6211\u4eec\u53bb\u505a\uff0c\u524d\u65b9\u7684\u654c\u4eba\u52a0\u5f3a\u4e86\u4ed6\u4eec\u7684\u5175\u529b\uff0c\u4ed6\u4eec\u4f3c\u4e4e\u53d1\u89c9\u4e86\u6211\u4eec\u7684\u610f\u56fe\uff0c\u6211\u4eec\u8981\u6562\u5728\u4ed6\u4eec\u524d\u9762\u7a81\u7834\u9632\u5b88\uff0c\u575a\u6301\u5230\u6211\u65b9\u7684\u589e\u63f4\u5230\u6765\uff0c\u6211\u4eec\u7684\u6b66\u88c5\u76f4\u5347\u673a\u4f1a\u70b8\u5230\u4ed6\u4eec\u7684\u5927\u95e8\uff0c\u4f46\u662f\uff0c\u4e3a\u4e86\u9632\u6b62\u654c\u4eba\u7684\u53cd\u51fb\u7834\u574f\u6211\u4eec\u7684\u8ba1\u5212,\u6211\u4eec\u5fc5\u987b\u62d6\u4f4f\u4ed6\u4eec\u3002",
                                4, 70, 2, 166, 128, 1);
                        break;
                    case 3:
                        bufferGraphics.setColor(255, 255, 255);
                        objectiveText.showText(bufferGraphics, "  \u5e72\u638960\u540d\u654c\u4eba\uff0c4\u4e2a\u72d9\u51fb\u624b\u3002", 72, 4, 1, 90,
                                60, 0);
                        briefingText.showText(bufferGraphics, "  \u73b0\u5728\u654c\u4eba\u7684\u7b2c\u4e00\u9053\u5c01\u9501\u7ebf\u5df2\u7ecf\u88ab\u6211\u4eec\u7a81\u7834\u4e86\uff0c\u4f46\u662f\u654c\u4eba\u5f88\u660e\u663e\u5bdf\u89c9\u5230\u4e86\u6211\u4eec\u7684\u610f\u56fe\u548c\u76ee\u6807\uff0c\u4ed6\u4eec\u5f00\u59cb\u96c6\u5408\u5175\u529b\u9632\u5b88\u4ed6\u4eec\u7684\u7b2c\u4e8c\u9053\u9632\u7ebf\uff0c\u8fd9\u5bf9\u6211\u4eec\u6765\u8bf4\u662f\u4e2a\u6311\u6218\u3002\u5e72\u6389\u4ed6\u4eec\u7684\u9632\u536b\u961f\uff0c\u6211\u4eec\u5c31\u80fd\u7ee7\u7eed\u524d\u8fdb\u3002",
                                4, 70, 2, 166, 128, 1);
                        break;
                    case 4:
                        bufferGraphics.setColor(255, 255, 255);
                        objectiveText.showText(bufferGraphics, "  \u70b8\u6389\u654c\u4eba3\u67b6\u6b66\u88c5\u76f4\u5347\u673a\u3002", 72, 4, 1, 90,
                                60, 0);
                        briefingText.showText(bufferGraphics, "  \u654c\u4eba\u5df2\u7ecf\u8d8a\u6765\u8d8a\u614c\u4e71\u4e86\u3002\u4ed6\u4eec\u751a\u81f3\u9884\u611f\u5230\u4e86\u4ed6\u4eec\u90a3\u6beb\u65e0\u5e0c\u671b\u7684\u672a\u6765\u3002\u4f46\u662f\uff0c\u73b0\u5728\u8fd8\u4e0d\u662f\u5e86\u795d\u80dc\u5229\u7684\u65f6\u5019\u3002\u654c\u4eba\u53ef\u80fd\u5c31\u8981\u8fdb\u884c\u731b\u70c8\u7684\u53cd\u6251\u4e86\u3002\u5bf9\u6b64\u6211\u6beb\u4e0d\u6000\u7591\uff0c\u4ed6\u4eec\u751a\u81f3\u5df2\u7ecf\u5f00\u59cb\u8c03\u96c6\u5175\u529b\u5411\u8fd9\u91cc\u5f00\u59cb\u589e\u63f4\u3002\u6211\u4eec\u9700\u8981\u5236\u6b62\u8fd9\u79cd\u60c5\u51b5\u7684\u53d1\u751f\u3002",
                                4, 70, 2, 166, 128, 1);
                        break;
                    case 5:
                        bufferGraphics.setColor(255, 255, 255);
                        objectiveText.showText(bufferGraphics, "  \u5e72\u638980\u4e2a\u654c\u4eba\uff0c6\u4e2a\u72d9\u51fb\u624b\uff0c4\u67b6\u6b66\u88c5\u76f4\u5347\u673a\u3002",
                                72, 4, 1, 90, 60, 0);
                        briefingText.showText(bufferGraphics, "  \u5411\u4f60\u795d\u8d3a\uff0c\u6211\u7684\u52c7\u58eb\uff0c\u4f60\u79bb\u529f\u6210\u540d\u5c31\u8fd8\u5dee\u6700\u540e\u4e00\u6b65\uff0c\u4f46\u662f\u5982\u679c\u4f60\u4e0d\u5c0f\u5fc3\u7684\u8bdd\uff0c\u9001\u6389\u6027\u547d\u7684\u53ef\u80fd\u6027\u4f9d\u7136\u5f88\u5927\u3002\u6211\u4eec\u7684\u76ee\u6807\u5c31\u5728\u773c\u524d\u4e86\uff0c\u654c\u4eba\u7684\u519b\u706b\u5e93\u3002\u662f\u7684\uff0c\u4f46\u662f\u6709\u5f88\u591a\u58eb\u5175\u5b88\u7740\u5b83\uff0c\u654c\u4eba\u4f9d\u65e7\u5728\u4e0d\u65ad\u7684\u589e\u63f4\uff0c\u4f60\u9700\u8981\u5c0f\u5fc3\u654c\u4eba\u4f5c\u51fa\u7684\u4efb\u4f55\u884c\u4e3a\u3002\u597d\u4e86\uff0c\u6211\u4e0d\u591a\u8bf4\u4e86\uff0c\u795d\u4f60\u597d\u8fd0\u3002",
                                4, 70, 2, 166, 128, 1);
                        break;
                    default:
                        break;
                }
                break;
            case STATE_GAME_OVER:
                bufferGraphics.setColor(0, 0, 0);
                bufferGraphics.fillRect(0, 0, 176, 208);
                // Drawn on black at y 70; failImage was loaded when the last life was lost.
                bufferGraphics.drawImage(failImage, 0, 70, 0);
                break;
            case STATE_ENDING:
                drawFinalPlane(bufferGraphics);
                break;
            case STATE_STAGE_CLEAR:
                bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
                // Alternates the current pair's two frames every third tick. winSpriteOffset from
                // update picks the pair, and the figure rises 2 px per tick.
                if (winFrame < 3) {
                    if (winFrame == 2) {
                        winFrame = 0;
                    }
                    GameUtils.drawImageClip(bufferGraphics, winPlayerImage, winPlayerFrames[winFrame + winSpriteOffset][0], winPlayerFrames[winFrame + winSpriteOffset][1], winPlayerFrames[winFrame + winSpriteOffset][2], winPlayerFrames[winFrame + winSpriteOffset][3], 80 + winPlayerFrames[winFrame + winSpriteOffset][4], winPlayerY);
                    winPlayerY -= 2;
                    winFrameTimer++;
                    if (winFrameTimer > 2) {
                        winFrame++;
                        winFrameTimer = 0;
                    }
                }
                break;
            case STATE_ISLAND:
                bufferGraphics.setColor(40, 16, 200);
                bufferGraphics.fillRect(0, 0, 176, 208);
                bufferGraphics.drawImage(islandImage, 0, 0, 0);
                drawEndingExplosions();
                if (islandPlaneFrame < 5) {
                    // Each island frame is held four ticks, then the next, larger one is drawn 15
                    // px further up and left.
                    GameUtils.drawImageClip(bufferGraphics, planeOverImage, islandPlaneFrames[islandPlaneFrame][0], islandPlaneFrames[islandPlaneFrame][1], islandPlaneFrames[islandPlaneFrame][2], islandPlaneFrames[islandPlaneFrame][3], islandPlaneX, islandPlaneY);
                    endingFrameTimer++;
                    if (endingFrameTimer > 3) {
                        endingFrameTimer = 0;
                        islandPlaneFrame++;
                        islandPlaneX -= 15;
                        islandPlaneY -= 15;
                    }
                }
                break;
            case STATE_HELP_MENU:
                {
                    bufferGraphics.drawImage(menuBgImage, 0, 0, 0);
                    if (menuFrameCounter % 3 == 0 && menuFrameCounter != 0) {
                        bufferGraphics.drawImage(flashImage, 3, 19, 0);
                    }
                    drawMenuAnimation();
                    GameUtils.drawImageClip(bufferGraphics, menu2Image, 0, 42, 25, 13, 5, 190);
                    GameUtils.drawImageClip(bufferGraphics, menu2Image, 29, 42, 24, 13, 145, 190);
                    bufferGraphics.setColor(255, 255, 255);
                    for (int item = 0; item < 3; item++) {
                        GameUtils.drawImageClip(bufferGraphics, menu2Image, 0, item * 14, 49, 14, 68, 70 + item * 16);
                    }
                    // Highlight bar and highlighted strip for the chosen help row, rows 16 px
                    // apart.
                    GameUtils.drawImageClip(bufferGraphics, menuBg1Image, 0, 96, 72, 15, 52, 69 + helpMenuIndex * 16);
                    GameUtils.drawImageClip(bufferGraphics, menu2Image, 59, helpMenuIndex * 14, 49, 14, 68, 70 + helpMenuIndex * 16);
                    drawCursor(51, 69 + helpMenuIndex * 15);
                    break;
                }
            case STATE_STORY:
                drawTextFrame();
                GameUtils.drawImageClip(bufferGraphics, menu2Image, 29, 42, 24, 13, 145, 190);
                bufferGraphics.setColor(255, 255, 255);
                // Each text page has a title at (64, 5) and scrolls its body through the shared
                // objectiveText.
                bufferGraphics.drawString("\u6e38\u620f\u6545\u4e8b", 64, 5, 0);
                objectiveText.showText(bufferGraphics, "  \u90aa\u6076\u7684\u57fa\u5730\u7ec4\u7ec7\u5728\u593a\u547d\u5c9b\u5efa\u7acb\u4e86\u81ea\u5df1\u7684\u519b\u706b\u5e93\uff0c\u4f01\u56fe\u653b\u51fb\u653f\u5e9c\uff0c\u603b\u7edf\u5f97\u77e5\u8fd9\u4e2a\u6d88\u606f\u4e4b\u540e\uff0c\u59d4\u6d3e\u79d8\u5bc6\u7684\u7279\u79cd\u90e8\u961f\u8c03\u67e5\u6b64\u4e8b\uff0c\u4e8e\u662f\uff0c\u7279\u79cd\u5175\u5927\u536b\u63a5\u5230\u4e86\u8fd9\u4e2a\u4efb\u52a1\uff0c\u5b64\u8eab\u4e00\u4eba\u6df1\u5165\u864e\u7a74\u2026\u2026",
                        8, 25, 3, 155, 150, 0);
                break;
            case STATE_INSTRUCTIONS:
                drawTextFrame();
                GameUtils.drawImageClip(bufferGraphics, menu2Image, 29, 42, 24, 13, 145, 190);
                bufferGraphics.setColor(255, 255, 255);
                bufferGraphics.drawString("\u6e38\u620f\u73a9\u6cd5", 64, 5, 0);
                objectiveText.showText(bufferGraphics, "  \u5728\u6e38\u620f\u4e2d\uff0c\u73a9\u5bb6\u626e\u6f14\u7279\u79cd\u5175\u5927\u536b\uff0c\u53bb\u5b8c\u6210\u4e00\u4e2a\u53c8\u4e00\u4e2a\u4efb\u52a1\uff0c\u6700\u7ec8\u70b8\u6bc1\u654c\u4eba\u7684\u519b\u706b\u5e93\u3002\u73a9\u5bb6\u9700\u8981\u4e0d\u505c\u7684\u8c03\u6574\u81ea\u5df1\u7684\u4f4d\u7f6e\uff0c\u5408\u7406\u7684\u8fd0\u7528\u7ffb\u6eda\u6765\u8eb2\u95ea\u654c\u4eba\u5c04\u6765\u7684\u5b50\u5f39\u3002\u540c\u65f6\uff0c\u8fd0\u7528\u5de6\u53f3\u4e0a\u4e0b\u79fb\u52a8\u7eff\u8272\u9776\u5fc3\u6765\u6d88\u706d\u654c\u4eba\uff0c\u9700\u8981\u6ce8\u610f\u7684\u662f\uff0c\u6709\u4e9b\u654c\u4eba\u662f\u4e0d\u80fd\u7528\u67aa\u6765\u6d88\u706d\u7684\uff0c\u76f4\u5347\u673a\u5c31\u53ea\u80fd\u7528\u624b\u96f7\u548c\u91cd\u673a\u67aa\u6765\u6d88\u706d\u3002\u8fd8\u6709\u4e00\u79cd\u654c\u4eba\u5c31\u662f\u654c\u65b9\u7684\u72d9\u51fb\u624b\uff0c\u4ed6\u4eec\u4e00\u51fa\u6765\u5c31\u4f1a\u7acb\u523b\u5728\u4f60\u8eab\u4e0a\u6253\u4e0a\u7ea2\u8272\u9776\u5fc3\u7684\u6807\u8bb0\u3002\u4f60\u9700\u8981\u7acb\u523b\u79fb\u52a8\u6216\u8005\u7ffb\u6eda\u8eb2\uff0c\u5426\u5219\u4f1a\u7acb\u6bd9\u5f53\u573a\u3002\u5b8c\u6210\u672c\u5173\u7684\u4efb\u52a1\u4f1a\u51fa\u73b0\u63d0\u793a\u3002\u8fdb\u5165\u4efb\u52a1\u753b\u9762\u67e5\u770b\u4efb\u52a1\u4e4b\u540e\u5c31\u4f1a\u8fdb\u5165\u4e0b\u4e00\u573a\u6218\u6597\u3002",
                        8, 25, 3, 155, 145, 0);
                break;
            case STATE_KEYS:
                drawTextFrame();
                GameUtils.drawImageClip(bufferGraphics, menu2Image, 29, 42, 24, 13, 145, 190);
                bufferGraphics.setColor(255, 255, 255);
                bufferGraphics.drawString("\u6309\u952e\u8bbe\u7f6e", 64, 5, 0);
                objectiveText.showText(bufferGraphics, "2\u952e\uff1a\u9776\u5fc3\u4e0a\u79fb      8\u952e\uff1a\u9776\u5fc3\u4e0b\u79fb      4\u952e\uff1a\u4eba\u7269\u5de6\u79fb      6\u952e\uff1a\u4eba\u7269\u53f3\u79fb      5\u952e\uff1a\u53d1\u5b50\u5f39       0\u952e\uff1a\u6254\u624b\u96f7       9\u30017\u952e\uff1a\u671d\u5de6\u53f3\u65b9\u5411\u7ffb\u6eda \u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u6e38\u620f\u4e2d\u83dc\u5355/\u786e\u5b9a            \u53f3\u8f6f\u952e\uff1a\u8fd4\u56de",
                        8, 25, 3, 155, 157, 0);
                break;
            case STATE_LOGO:
                if (frameCounter < 30) {
                    // First logo picture for the first 30 ticks, then the second centred on the
                    // screen.
                    bufferGraphics.drawImage(logoImage, 28, 61, 0);
                    break;
                }
                bufferGraphics.drawImage(cpImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case STATE_ABOUT:
                bufferGraphics.drawImage(fontPicImage, 0, 0, 0);
                GameUtils.drawImageClip(bufferGraphics, menu2Image, 29, 42, 24, 13, 145, 190);
                break;
            case STATE_SOUND:
                bufferGraphics.drawImage(menuBgImage, 0, 0, 0);
                if (menuFrameCounter % 3 == 0 && menuFrameCounter != 0) {
                    bufferGraphics.drawImage(flashImage, 3, 19, 0);
                }
                drawMenuAnimation();
                GameUtils.drawImageClip(bufferGraphics, menu2Image, 0, 56, 25, 13, 72, 62);
                GameUtils.drawImageClip(bufferGraphics, menu2Image, 29, 56, 13, 13, 80, 78);
                GameUtils.drawImageClip(bufferGraphics, menu2Image, 45, 56, 13, 13, 80, 94);
                // Rows 16 px apart from y 78; the chosen row's icon comes from a strip at x 88 +
                // 16 * row.
                GameUtils.drawImageClip(bufferGraphics, menuBg1Image, 0, 96, 72, 15, 52, 77 + soundMenuIndex * 16);
                GameUtils.drawImageClip(bufferGraphics, menu2Image, 88 + soundMenuIndex * 16, 56, 13, 13, 80, 78 + soundMenuIndex * 16);
                GameUtils.drawImageClip(bufferGraphics, menu2Image, 0, 42, 25, 13, 5, 190);
                GameUtils.drawImageClip(bufferGraphics, menu2Image, 29, 42, 24, 13, 145, 190);
                drawCursor(51, 77 + soundMenuIndex * 15);
                break;
            case STATE_EXIT:
                bufferGraphics.setColor(0, 0, 0);
                bufferGraphics.fillRect(0, 0, 176, 208);
                bufferGraphics.setColor(255, 255, 255);
                // Exit confirmation with the two soft-key labels; handleInput maps LEFT_SOFT to
                // quit and RIGHT_SOFT to back.
                bufferGraphics.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", 46, 100, 0);
                GameUtils.drawImageClip(bufferGraphics, menu2Image, 0, 42, 25, 13, 5, 190);
                GameUtils.drawImageClip(bufferGraphics, menu2Image, 29, 42, 24, 13, 145, 190);
                break;
            case STATE_TRIAL_OVER:
                bufferGraphics.setColor(0, 0, 0);
                bufferGraphics.fillRect(0, 0, 176, 208);
                bufferGraphics.setColor(255, 255, 255);
                // Nine fixed lines, 15 px apart from y 30.
                bufferGraphics.drawString("\u60a8\u597d\uff01\u60a8\u5f53\u524d\u4f7f\u7528\u7684\u7248", 25, 30, 0);
                bufferGraphics.drawString("\u672c\u662f\u514d\u8d39\u8bd5\u7528\u7248\u672c\uff0c\u82e5", 25, 45, 0);
                bufferGraphics.drawString("\u60a8\u9700\u8981\u7ee7\u7eed\u6e38\u620f\u8bf7\u4f60\u5230", 25, 60, 0);
                bufferGraphics.drawString("\u79fb\u52a8\u68a6\u7f51-\u6d59\u6c5f\u98ce\u91c7-\u6e38", 25, 75, 0);
                bufferGraphics.drawString("\u620fZone-\u52a8\u4f5c\u6e38\u620f\u680f\u76ee", 25, 90, 0);
                bufferGraphics.drawString("\u4e0b\u8f7d\u6b63\u5f0f\u7248\u672c\u3002\u79fb\u52a8\u68a6", 25, 105, 0);
                bufferGraphics.drawString("\u7f51\u6d59\u6c5f\u98ce\u91c7\u7f51\u5740\u662f:", 25, 120, 0);
                bufferGraphics.drawString("http://wap.zj.", 25, 135, 0);
                bufferGraphics.drawString("monternet.com", 25, 150, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the flying helicopter or its blast. helicopterHitY is refreshed from helicopter[1]
     * only here, so the helicopter's hit box exists once it has been drawn.
     */
    public void drawHelicopter(Graphics graphics) {
        if (!helicopterGone) {
            if (helicopterState == 0) {
                // The two flight frames alternate every tick; planeFrame is wrapped at 2 before
                // drawing.
                if (planeFrame < 3) {
                    if (planeFrame == 2) {
                        planeFrame = 0;
                    }
                    GameUtils.drawSprite(graphics, planeImage, helicopter[0] + planeFrames[planeFrame][4], helicopter[1], planeFrames[planeFrame][0], planeFrames[planeFrame][1], planeFrames[planeFrame][2], planeFrames[planeFrame][3], 0);
                    helicopterHitY = helicopter[1];
                    planeFrame++;
                }
            } else if (helicopterState == 1) {
                if (soundEnabled) {
                    planeBoomSound.play();
                }
                // Four blast frames, 12 px above the helicopter; the fifth call sets
                // helicopterGone, stops the sound and draws nothing.
                if (planeBlastFrame < 5) {
                    if (planeBlastFrame == 4) {
                        planeBlastFrame = 0;
                        helicopterGone = true;
                        if (soundEnabled) {
                            planeBoomSound.stop();
                        }
                        return;
                    }
                    GameUtils.drawSprite(graphics, planeBlastImage, helicopter[0] + planeBlastFrames[planeBlastFrame][4], helicopter[1] - 12, planeBlastFrames[planeBlastFrame][0], planeBlastFrames[planeBlastFrame][1], planeBlastFrames[planeBlastFrame][2], planeBlastFrames[planeBlastFrame][3], 0);
                    planeBlastFrame++;
                }
            }
        }
    }

    /**
     * Flies the helicopter left 1 px per tick until it is gone or hit. At x 73 it drops the
     * paratrooper 18 px below itself, with a type matching its row.
     */
    public void moveHelicopter() {
        if (!helicopterGone && helicopterState == 0) {
            helicopter[0]--;
            // the paratrooper jumps when the helicopter passes x = 73
            if (helicopter[0] == 73) {
                paratrooperDropped = true;
                paratrooperX = helicopter[0];
                paratrooperY = helicopter[1] + 18;
                switch (helicopterRow) {
                    case 0:
                        paratrooperType = paratrooperHigh;
                        break;
                    case 1:
                        paratrooperType = paratrooperMiddle;
                        break;
                    case 2:
                        paratrooperType = paratrooperLow;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Three shots per pass, fired as the helicopter crosses the x values given, reached from right
     * to left since it flies left. Each starts 6 px right of and 20 px below the helicopter and is
     * aimed at the player's x of that tick, cycling through slots 9 to 11.
     */
    public void fireHelicopterBullets(int firstX, int secondX, int thirdX) {
        if (helicopter[2] != 1 && (helicopter[0] == firstX || helicopter[0] == secondX || helicopter[0] == thirdX)) {
            enemyBullets[helicopterBulletIndex][0] = helicopter[0] + 6;
            enemyBullets[helicopterBulletIndex][1] = helicopter[1] + 20;
            enemyBullets[helicopterBulletIndex][5] = playerX;
            helicopterAim.aim(enemyBullets[helicopterBulletIndex][0], enemyBullets[helicopterBulletIndex][1], enemyBullets[helicopterBulletIndex][5]);
            enemyBullets[helicopterBulletIndex][3] = helicopterAim.getStepX();
            enemyBullets[helicopterBulletIndex][4] = helicopterAim.getStepY();
            bulletActive[helicopterBulletIndex] = true;
            helicopterBulletIndex++;
            if (helicopterBulletIndex >= 12) {
                helicopterBulletIndex = 9;
            }
        }
    }

    /**
     * Puts the helicopter 2 px past the right edge with one hit of life, clears the hit counters
     * and all paratrooper flags, and picks a new row.
     */
    public void resetHelicopter() {
        helicopter[0] = 178;
        helicopter[2] = 0;
        helicopterLife = 1;
        scatterHits = 0;
        helicopterGone = false;
        paratrooperDropped = false;
        paratrooperDone = false;
        paratrooperFiring = false;
        paratrooperEnemySpawned = false;
        helicopterState = 0;
        chooseHelicopterRow();
    }

    /**
     * Row 0, 1 or 2 sets helicopter y 0, 22 or 40. The same row later picks the paratrooper type
     * and the walking row of enemy slot 3.
     */
    public void chooseHelicopterRow() {
        helicopterRow = Math.abs(helicopterRandom.nextInt()) % 3;
        switch (helicopterRow) {
            case 0:
                helicopter[1] = 0;
                break;
            case 1:
                helicopter[1] = 22;
                break;
            case 2:
                helicopter[1] = 40;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the player for its current state, advances that state's animation, and stores the
     * drawn frame as the hit box that checkPlayerHits and the sniper read. Rolls and throws end by
     * returning to standing in the same direction, and a throw's last frame releases the grenade.
     * The crosshair is drawn last.
     */
    public void drawPlayer() {
        if (playerState == playerStandLeft) {
            // Standing uses frame 5, shifted 4 px right when facing left and 4 px left when facing
            // right.
            GameUtils.drawSprite(bufferGraphics, playerImage, playerX + 4, playerY, playerFrames[5][0], playerFrames[5][1], playerFrames[5][2], playerFrames[5][3], 0);
            playerHitX = playerX + 4;
            playerHitY = playerY;
            playerHitWidth = playerFrames[5][2];
            playerHitHeight = playerFrames[5][3];
        } else if (playerState == playerStandRight) {
            GameUtils.drawSprite(bufferGraphics, playerImage, playerX - 4, playerY, playerFrames[5][0], playerFrames[5][1], playerFrames[5][2], playerFrames[5][3], DirectGraphics.FLIP_HORIZONTAL);
            playerHitX = playerX - 4;
            playerHitY = playerY;
            playerHitWidth = playerFrames[5][2];
            playerHitHeight = playerFrames[5][3];
        } else if (playerState == playerRollLeft) {
            // Five roll frames, one per tick. With the 8 px step in update, a roll covers 40 px
            // before the player stands again.
            if (playerFrame < 5) {
                GameUtils.drawSprite(bufferGraphics, playerImage, playerX, playerY, playerFrames[playerFrame][0], playerFrames[playerFrame][1], playerFrames[playerFrame][2], playerFrames[playerFrame][3], 0);
                playerHitX = playerX;
                playerHitY = playerY;
                playerHitWidth = playerFrames[playerFrame][2];
                playerHitHeight = playerFrames[playerFrame][3];
                playerFrame++;
                if (playerFrame == 5) {
                    playerState = playerStandLeft;
                    playerFrame = 0;
                }
            }
        } else if (playerState == playerRollRight) {
            if (playerFrame < 5) {
                GameUtils.drawSprite(bufferGraphics, playerImage, playerX, playerY, playerFrames[playerFrame][0], playerFrames[playerFrame][1], playerFrames[playerFrame][2], playerFrames[playerFrame][3], DirectGraphics.FLIP_HORIZONTAL);
                playerHitX = playerX;
                playerHitY = playerY;
                playerHitWidth = playerFrames[playerFrame][2];
                playerHitHeight = playerFrames[playerFrame][3];
                playerFrame++;
                if (playerFrame == 5) {
                    playerState = playerStandRight;
                    playerFrame = 0;
                }
            }
        } else if (playerState == playerWalkLeft) {
            // playerFrame cycles 0 to 5, wrapped at 6 before drawing, and picks walk frames 7, 6,
            // 8, 5, 6, 8 through playerFrameMap.
            if (playerFrame < 7) {
                if (playerFrame == 6) {
                    playerFrame = 0;
                }
                GameUtils.drawSprite(bufferGraphics, playerImage, playerX + playerFrames[playerFrameMap[playerFrame + 5]][4], playerY, playerFrames[playerFrameMap[playerFrame + 5]][0], playerFrames[playerFrameMap[playerFrame + 5]][1], playerFrames[playerFrameMap[playerFrame + 5]][2],
                        playerFrames[playerFrameMap[playerFrame + 5]][3], 0);
                playerHitX = playerX + playerFrames[playerFrameMap[playerFrame + 5]][4];
                playerHitY = playerY;
                playerHitWidth = playerFrames[playerFrameMap[playerFrame + 5]][2];
                playerHitHeight = playerFrames[playerFrameMap[playerFrame + 5]][3];
                playerFrame++;
            }
        } else if (playerState == playerWalkRight) {
            if (playerFrame < 7) {
                if (playerFrame == 6) {
                    playerFrame = 0;
                }
                GameUtils.drawSprite(bufferGraphics, playerImage, playerX + playerFrames[playerFrameMap[playerFrame + 5]][5], playerY, playerFrames[playerFrameMap[playerFrame + 5]][0], playerFrames[playerFrameMap[playerFrame + 5]][1], playerFrames[playerFrameMap[playerFrame + 5]][2],
                        playerFrames[playerFrameMap[playerFrame + 5]][3], DirectGraphics.FLIP_HORIZONTAL);
                playerHitX = playerX + playerFrames[playerFrameMap[playerFrame + 5]][5];
                playerHitY = playerY;
                playerHitWidth = playerFrames[playerFrameMap[playerFrame + 5]][2];
                playerHitHeight = playerFrames[playerFrameMap[playerFrame + 5]][3];
                playerFrame++;
            }
        } else if (playerState == playerThrowLeft) {
            // Five throw frames, one per tick, picked through playerFrameMap entries 11 to 15. The
            // left throw is drawn flipped and the right throw unflipped.
            if (playerFrame < 5) {
                GameUtils.drawSprite(bufferGraphics, playerImage, playerX + playerFrames[playerFrameMap[playerFrame + 11]][4], playerY, playerFrames[playerFrameMap[playerFrame + 11]][0], playerFrames[playerFrameMap[playerFrame + 11]][1], playerFrames[playerFrameMap[playerFrame + 11]][2],
                        playerFrames[playerFrameMap[playerFrame + 11]][3], DirectGraphics.FLIP_HORIZONTAL);
                playerHitX = playerX + playerFrames[playerFrameMap[playerFrame + 11]][4];
                playerHitY = playerY;
                playerHitWidth = playerFrames[playerFrameMap[playerFrame + 11]][2];
                playerHitHeight = playerFrames[playerFrameMap[playerFrame + 11]][3];
                playerFrame++;
                if (playerFrame == 5) {
                    playerState = playerStandLeft;
                    // the grenade leaves the hand at the end of the throw
                    if (grenades > 0) {
                        playerGrenades[nextGrenadeIndex][0] = playerX;
                        playerGrenades[nextGrenadeIndex][1] = 138;
                        playerGrenades[nextGrenadeIndex][2] = 0;
                        playerGrenades[nextGrenadeIndex][3] = 138;
                        nextGrenadeIndex++;
                        if (nextGrenadeIndex == 9) {
                            nextGrenadeIndex = 0;
                        }
                        grenades--;
                    }
                    playerFrame = 0;
                }
            }
        } else if (playerState == playerThrowRight && playerFrame < 5) {
            GameUtils.drawSprite(bufferGraphics, playerImage, playerX + playerFrames[playerFrameMap[playerFrame + 11]][5], playerY, playerFrames[playerFrameMap[playerFrame + 11]][0], playerFrames[playerFrameMap[playerFrame + 11]][1], playerFrames[playerFrameMap[playerFrame + 11]][2],
                    playerFrames[playerFrameMap[playerFrame + 11]][3], 0);
            playerHitX = playerX + playerFrames[playerFrameMap[playerFrame + 11]][5];
            playerHitY = playerY;
            playerHitWidth = playerFrames[playerFrameMap[playerFrame + 11]][2];
            playerHitHeight = playerFrames[playerFrameMap[playerFrame + 11]][3];
            playerFrame++;
            if (playerFrame == 5) {
                playerState = playerStandRight;
                if (grenades > 0) {
                    playerGrenades[nextGrenadeIndex][0] = playerX;
                    playerGrenades[nextGrenadeIndex][1] = 138;
                    playerGrenades[nextGrenadeIndex][2] = 0;
                    playerGrenades[nextGrenadeIndex][3] = 138;
                    nextGrenadeIndex++;
                    if (nextGrenadeIndex == 9) {
                        nextGrenadeIndex = 0;
                    }
                    grenades--;
                }
                playerFrame = 0;
            }
        }
        // The crosshair sits at playerX + 2 and shots rise from playerX + 6, so aiming is only up
        // and down in the player's own column.
        bufferGraphics.drawImage(crosshairImage, playerX + 2, aimY, 0);
    }

    /**
     * Draws each live shot and moves it 10 px up. A shot is spent once it reaches aimY: with aimY
     * 60, a shot is drawn at 138, 128 and so on down to 68, then moves to 58 and is spent.
     */
    public void drawPlayerBullets(Graphics graphics) {
        for (int i = 0; i < playerBullets.length; i++) {
            if (playerBullets[i][1] != 1) {
                graphics.drawImage(bulletImage, playerX + 6, playerBullets[i][0], 0);
                playerBullets[i][0] -= 10;
                if (playerBullets[i][0] < aimY + 1) {
                    playerBullets[i][1] = 1;
                }
            }
        }
    }

    /**
     * Keeps the player and crosshair on screen and handles a lost life. If the player stands past
     * the edge while moving outward, this tick's step is taken back: at x 150 a right walk goes to
     * 154 in update and back to 150 here.
     */
    public void updatePlayerBounds() {
        if (playerX > 150) {
            if (playerState == playerWalkRight) {
                playerX -= 4;
            } else if (playerState == playerRollRight) {
                playerX -= 8;
            }
        } else if (playerX < 0) {
            if (playerState == playerWalkLeft) {
                playerX += 4;
            } else if (playerState == playerRollLeft) {
                playerX += 8;
            }
        }
        // The crosshair stays between y 2 and 125.
        if (aimY < 2) {
            aimY = 2;
        } else if (aimY > 125) {
            aimY = 125;
        }
        // Losing all health costs a life and refills health to 5. With lives at 2, the third loss
        // takes it to -1 and ends the game with the fail sound.
        if (health <= 0) {
            lives--;
            health = 5;
            if (lives == -1) {
                if (soundEnabled) {
                    failSound.play();
                }
                state = STATE_GAME_OVER;
                loadFailImage();
            }
        }
    }

    /**
     * Flies each live player grenade up towards the crosshair in three phases, then plays its
     * blast.
     */
    public void drawPlayerGrenades(Graphics graphics) {
        for (int i = 0; i < playerGrenades.length; i++) {
            if (playerGrenades[i][2] != 1 && playerGrenades[i] != null) {
                // the grenade lands two thirds of the way towards the crosshair
                int landingY = 140 - (140 - aimY) * 2 / 3 + 5;
                // Trace with aimY 60: the landing point is 140 - 80 * 2 / 3 + 5 = 92. The grenade
                // is drawn small at 138 down to 98 in 8 px steps, large at 90 and 86 in 4 px
                // steps, then small at 82 to 64 in 6 px steps, and it explodes at 58. aimY is read
                // every tick, so moving the crosshair reshapes a flight in progress.
                if (playerGrenades[i][1] > landingY) {
                    GameUtils.drawImageClip(graphics, thunderImage, grenadeFrames[0][0], grenadeFrames[0][1], grenadeFrames[0][2], grenadeFrames[0][3], playerGrenades[i][0] + 6, playerGrenades[i][1]);
                    playerGrenades[i][1] -= 8;
                } else if (landingY - 10 < playerGrenades[i][1] && playerGrenades[i][1] <= landingY) {
                    GameUtils.drawImageClip(graphics, thunderImage, grenadeFrames[1][0], grenadeFrames[1][1], grenadeFrames[1][2], grenadeFrames[1][3], playerGrenades[i][0] + 6, playerGrenades[i][1]);
                    playerGrenades[i][1] -= 4;
                } else if (landingY - 5 >= playerGrenades[i][1] && playerGrenades[i][1] > aimY) {
                    GameUtils.drawImageClip(graphics, thunderImage, grenadeFrames[0][0], grenadeFrames[0][1], grenadeFrames[0][2], grenadeFrames[0][3], playerGrenades[i][0] + 6, playerGrenades[i][1]);
                    playerGrenades[i][1] -= 6;
                } else {
                    // Column 3 keeps the blast y, 2 px above the grenade, for the hit tests; the
                    // slot is freed once drawGrenadeExplosion clears grenadeExploding.
                    grenadeExploding = true;
                    playerGrenades[i][3] = playerGrenades[i][1] - 2;
                    drawGrenadeExplosion(graphics, playerGrenades[i][0] - 1, playerGrenades[i][1] - 4, i);
                    if (!grenadeExploding) {
                        playerGrenades[i][2] = 1;
                    }
                }
            }
        }
    }

    /**
     * Restarts the loop's work and resumes the sound that belongs to the current screen, mirroring
     * pauseGame.
     */
    protected void resumeGame() {
        paused = false;
        if (state == STATE_MAIN_MENU) {
            bgmSound.resume();
        }
        if (state == STATE_ENDING || state == STATE_ISLAND) {
            winSound.resume();
        }
        if (state == STATE_GAME_OVER) {
            failSound.resume();
        }
        if (state == STATE_STAGE_CLEAR) {
            stepWinSound.resume();
        }
    }

    /**
     * Game loop. Each tick it measures the time since the last tick, runs input, update and render
     * unless paused, then sleeps what is left of the 50 ms frame. When running turns false it
     * frees memory and exits the MIDlet.
     */
    public final void run() {
        lastTime = System.currentTimeMillis();
        while (running) {
            now = System.currentTimeMillis();
            frameDelta = (int) (now - lastTime);
            // A clock jump backwards or a gap over a second, such as after the app was hidden,
            // counts as one nominal tick.
            if (frameDelta < 0 || frameDelta > 1000) {
                frameDelta = frameTime;
            }
            lastTime = now;
            // While paused the loop keeps ticking and sleeping but does no work.
            if (!paused) {
                handleInput();
                update();
                render();
                repaintNow();
            }
            now = System.currentTimeMillis();
            elapsed = now - lastTime;
            // A work time outside 0 to 1000 ms is taken as 25 ms.
            if (elapsed < 0L || elapsed > 1000L) {
                elapsed = frameTime / 2;
            }
            // Sleeping only the remainder keeps ticks near 50 ms; a tick whose work took longer
            // runs the next one at once.
            if (elapsed < frameTime) {
                try {
                    Thread.sleep(frameTime - elapsed);
                } catch (InterruptedException e) {}
            }
        }
        System.out.println("quit");
        collectGarbage();
        SMIDlet.exit();
    }

    // sniper cycle: appear, mark the player, shoot, hide
    public void updateSniper() {
        eventTimer++;
        // At 50 ms a tick, the sniper appears 2 s into the cycle, marks the player's x 1 s later,
        // fires and hides at tick 80, and the mark clears at 110. After tick 130 the cycle
        // restarts.
        if (eventTimer == 40) {
            sniperVisible = true;
            sniperAiming = false;
        } else if (eventTimer == 60) {
            sniperAiming = true;
            targetMarkVisible = true;
            targetMarkX = playerHitX;
        } else if (eventTimer == 80) {
            sniperAiming = true;
            sniperVisible = false;
        } else if (eventTimer == 110) {
            targetMarkVisible = false;
        } else if (eventTimer > 130) {
            eventTimer = 0;
            sniperAiming = false;
        }
        // These checks keep the mark off whenever the sniper is neither shown nor aiming, and
        // before tick 80 when a hit has hidden the sniper early.
        if (!sniperVisible && !sniperAiming) {
            targetMarkVisible = false;
        }
        if (!sniperVisible && eventTimer < 80) {
            targetMarkVisible = false;
        }
    }

    /**
     * At tick 60 the sniper shot is placed at (x + 6, y + 18) in slot 12 and aimed at the player's
     * x of that moment; at tick 80 it is released. A player who moves away in those 20 ticks
     * dodges it.
     */
    public void fireSniper(int x, int y) {
        if (sniperAiming) {
            if (eventTimer == 60) {
                enemyBullets[12][0] = x + 6;
                enemyBullets[12][1] = y + 18;
                sniperAim.aim(enemyBullets[12][0], enemyBullets[12][1], playerX);
                enemyBullets[12][3] = sniperAim.getStepX();
                enemyBullets[12][4] = sniperAim.getStepY();
            } else if (eventTimer == 80) {
                bulletActive[12] = true;
            }
        }
    }

    /**
     * The first show comes right after construction and needs no resume; later ones follow a
     * hideNotify.
     */
    protected final void showNotify() {
        if (firstShow) {
            firstShow = false;
        } else {
            resumeGame();
        }
    }

    /**
     * Slides the plane in from endingPlaneX, which starts at 176, to x 73, 1 px per tick, and
     * keeps it there at y 60. planeFrame is shared with drawHelicopter.
     */
    public void drawEndingPlane() {
        if (planeFrame < 3) {
            if (planeFrame == 2) {
                planeFrame = 0;
            }
            GameUtils.drawSprite(bufferGraphics, planeImage, endingPlaneX + planeFrames[planeFrame][4], 60, planeFrames[planeFrame][0], planeFrames[planeFrame][1], planeFrames[planeFrame][2], planeFrames[planeFrame][3], 0);
            planeFrame++;
            if (endingPlaneX > 73) {
                endingPlaneX--;
            }
        }
    }

    /**
     * Stops the loop's work and pauses whichever sound the current screen plays. Sounds of other
     * screens are left as they are.
     */
    protected void pauseGame() {
        paused = true;
        if (state == STATE_MAIN_MENU) {
            bgmSound.pause();
        }
        if (state == STATE_ENDING || state == STATE_ISLAND) {
            winSound.pause();
        }
        if (state == STATE_GAME_OVER) {
            failSound.pause();
        }
        if (state == STATE_STAGE_CLEAR) {
            stepWinSound.pause();
        }
    }

    /**
     * Drops start at helicopter y + 18 (18, 40 or 58). Each type fires at one height (30, 55 or
     * 78), then plays its landing frames. At 1 px per 5 frames, paratrooperLow fires about 100 frames
     * after the drop.
     */
    public void drawParatrooper(Graphics graphics) {
        // Drawing and falling share paratrooperY: moveParatrooper lowers it during the fall, and
        // the landing frames below lower it 1 px per frame change.
        if (helicopter[2] != 1 && (!paratrooperDone && paratrooperDropped)) {
            if (paratrooperType == paratrooperHigh) {
                if (paratrooperY == 30) {
                    GameUtils.drawImageClip(graphics, enemyImage, paratrooperFrames[13][0], paratrooperFrames[13][1], paratrooperFrames[13][2], paratrooperFrames[13][3], paratrooperX, paratrooperY);
                    paratrooperWidth = paratrooperFrames[13][2];
                    paratrooperHeight = paratrooperFrames[13][3];
                    // paratrooperFiring is raised on every tick spent at the firing height.
                    // updateParatrooper turns each raise into a shot from slot 8, so slot 8 is
                    // relaunched from the paratrooper until the next fall step moves it on.
                    paratrooperFiring = true;
                } else if (paratrooperY < 34) {
                    GameUtils.drawImageClip(graphics, enemyImage, paratrooperFrames[12][0], paratrooperFrames[12][1], paratrooperFrames[12][2], paratrooperFrames[12][3], paratrooperX, paratrooperY);
                    paratrooperWidth = paratrooperFrames[12][2];
                    paratrooperHeight = paratrooperFrames[12][3];
                    paratrooperFiring = false;
                } else if (paratrooperFrame < 18) {
                    GameUtils.drawImageClip(graphics, enemyImage, paratrooperFrames[paratrooperFrame][0], paratrooperFrames[paratrooperFrame][1], paratrooperFrames[paratrooperFrame][2], paratrooperFrames[paratrooperFrame][3], paratrooperX + paratrooperFrames[paratrooperFrame][4], paratrooperY + 2);
                    paratrooperWidth = paratrooperFrames[paratrooperFrame][2];
                    // The high type's landing hit box is 4 px shorter than the frame.
                    paratrooperHeight = paratrooperFrames[paratrooperFrame][3] - 4;
                    paratrooperTimer++;
                    if (paratrooperTimer > 2) {
                        paratrooperFrame++;
                        paratrooperY++;
                        paratrooperTimer = 0;
                    }
                    if (paratrooperFrame == 17) {
                        paratrooperDone = true;
                    }
                }
            } else if (paratrooperType == paratrooperMiddle) {
                if (paratrooperY == 55) {
                    GameUtils.drawImageClip(graphics, enemyImage, paratrooperFrames[7][0], paratrooperFrames[7][1], paratrooperFrames[7][2], paratrooperFrames[7][3], paratrooperX, paratrooperY);
                    paratrooperWidth = paratrooperFrames[7][2];
                    paratrooperHeight = paratrooperFrames[7][3];
                    paratrooperFiring = true;
                } else if (paratrooperY < 62) {
                    GameUtils.drawImageClip(graphics, enemyImage, paratrooperFrames[6][0], paratrooperFrames[6][1], paratrooperFrames[6][2], paratrooperFrames[6][3], paratrooperX, paratrooperY);
                    paratrooperWidth = paratrooperFrames[6][2];
                    paratrooperHeight = paratrooperFrames[6][3];
                    paratrooperFiring = false;
                } else if (paratrooperFrame < 12) {
                    GameUtils.drawImageClip(graphics, enemyImage, paratrooperFrames[paratrooperFrame][0], paratrooperFrames[paratrooperFrame][1], paratrooperFrames[paratrooperFrame][2], paratrooperFrames[paratrooperFrame][3], paratrooperX + paratrooperFrames[paratrooperFrame][4], paratrooperY + 2);
                    paratrooperWidth = paratrooperFrames[paratrooperFrame][2];
                    paratrooperHeight = paratrooperFrames[paratrooperFrame][3];
                    paratrooperTimer++;
                    if (paratrooperTimer > 2) {
                        paratrooperFrame++;
                        paratrooperY++;
                        paratrooperTimer = 0;
                    }
                    if (paratrooperFrame == 11) {
                        paratrooperDone = true;
                    }
                }
            } else if (paratrooperType == paratrooperLow) {
                if (paratrooperY == 78) {
                    GameUtils.drawImageClip(graphics, enemyImage, paratrooperFrames[1][0], paratrooperFrames[1][1], paratrooperFrames[1][2], paratrooperFrames[1][3], paratrooperX, paratrooperY);
                    paratrooperWidth = paratrooperFrames[1][2];
                    paratrooperHeight = paratrooperFrames[1][3];
                    paratrooperFiring = true;
                } else if (paratrooperY < 90) {
                    GameUtils.drawImageClip(graphics, enemyImage, paratrooperFrames[0][0], paratrooperFrames[0][1], paratrooperFrames[0][2], paratrooperFrames[0][3], paratrooperX, paratrooperY);
                    paratrooperWidth = paratrooperFrames[0][2];
                    paratrooperHeight = paratrooperFrames[0][3];
                    paratrooperFiring = false;
                } else if (paratrooperFrame < 6) {
                    GameUtils.drawImageClip(graphics, enemyImage, paratrooperFrames[paratrooperFrame][0], paratrooperFrames[paratrooperFrame][1], paratrooperFrames[paratrooperFrame][2], paratrooperFrames[paratrooperFrame][3], paratrooperX + paratrooperFrames[paratrooperFrame][4], paratrooperY + 4);
                    paratrooperWidth = paratrooperFrames[paratrooperFrame][2];
                    paratrooperHeight = paratrooperFrames[paratrooperFrame][3];
                    paratrooperTimer++;
                    if (paratrooperTimer > 2) {
                        paratrooperFrame++;
                        paratrooperY++;
                        paratrooperTimer = 0;
                    }
                    if (paratrooperFrame == 5) {
                        paratrooperDone = true;
                        // Only the low type rewinds paratrooperFrame here. The other types get
                        // their start frame back from the next drop's fall steps.
                        paratrooperFrame = 0;
                    }
                }
            }
        }
    }

    /**
     * Falls 1 px every fifth call until the row's limit: below 38, 62 or 90 for paratrooperHigh,
     * paratrooperMiddle and paratrooperLow.
     */
    public void moveParatrooper() {
        if (helicopter[2] != 1 && (!paratrooperDone && paratrooperDropped)) {
            if (paratrooperType == paratrooperHigh) {
                if (paratrooperY < 38) {
                    // paratrooperFallTimer counts to 4 and the fall step runs on the fifth tick.
                    // Each step also sets the type's first landing frame: 14, 8 or 2.
                    if (paratrooperFallTimer > 3) {
                        paratrooperFallTimer = 0;
                        paratrooperY++;
                        paratrooperFrame = 14;
                    }
                    paratrooperFallTimer++;
                }
            } else if (paratrooperType == paratrooperMiddle) {
                if (paratrooperY < 62) {
                    if (paratrooperFallTimer > 3) {
                        paratrooperFallTimer = 0;
                        paratrooperY++;
                        paratrooperFrame = 8;
                    }
                    paratrooperFallTimer++;
                }
            } else if (paratrooperType == paratrooperLow && paratrooperY < 90) {
                if (paratrooperFallTimer > 3) {
                    paratrooperFallTimer = 0;
                    paratrooperY++;
                    paratrooperFrame = 2;
                }
                paratrooperFallTimer++;
            }
        }
    }

    /**
     * Also puts the stage-clear figure back at y 143, the start of its climb; the reset runs only
     * if the image loads, since it follows createImage inside the try.
     */
    public void loadWinPlayerImage() {
        try {
            winPlayerImage = Image.createImage("/image/winplayer.png");
            winPlayerY = 143;
        } catch (Exception e) {}
    }
}
