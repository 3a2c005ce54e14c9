/*
 * Runs the game's canvas loop and the services around it. The per-frame update advances a zoom
 * transition, swaps between the menu screen and the race screen, and passes them the key bitmask
 * built by the key handlers. It also drives a small in-race menu, while paint draws the same
 * screens plus the growing black rectangle of the transition. A screen change is requested by
 * writing requestedScreen: the old screen is left at the end of one frame and the new one is
 * entered at the start of the next, with painting suppressed in between. Almost all state is
 * static and shared with other classes. The rest is record-store persistence of the career and
 * money, text wrapping, sorting, score and drawing helpers.
 */
package Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas-driven engine: update is the per-frame update, paint draws, and the key handlers fill
 * keyStates that the update and the screens consume.
 */
public final class GameMain extends GameScreen2 implements Runnable {
    public static int firstRider = 0;
    /**
     * Holds the digit 0-9, or 35/42 for '#'/'*', from the most recent key press; Byte.MAX_VALUE
     * means the last key was not one of these.
     */
    public static byte heldKey = Byte.MAX_VALUE;
    public static int saveVersion = 0x00000000;
    /**
     * Starting amount, also used as the floor that saveProgress clamps to and the value loadMoney
     * resets to when no money record exists.
     */
    public static int money = 69000;
    public static int sponsorTeam = 0;
    public static int playerTeam = 0;
    /**
     * Set by loadData to the loaded saveVersion plus one, so it stays -1 until a record has been
     * loaded.
     */
    public static int nextRecordId = -1;
    public static byte speedSetting = 0;
    public static byte physioLevel = 0;
    public static byte dieticianLevel = 0;
    public static int frameCounter = 0;
    public static byte soundOn = 0;
    public static byte resumeFlag = 0;
    public static byte gameFlag = 0;
    public static byte raceFlag = 0;
    public static byte menuFlag = 0;
    public static byte stageFlag = 0;
    public static byte logisticsLevel = 4;
    public static byte legacyFlag = 0;
    /**
     * Six slots, but saveData and loadData persist only the first five.
     */
    public static int[] riderFitness = {0, 0, 0, 0, 0, 0};
    public static TDF2007 midlet2; // reference to MIDlet
    public static int[] bestTimes;
    public static int[] bestClimbScores;
    public static int[] bestSprintScores;
    public static Font font = null;
    public static int lineHeight;      // height of font in pixels
    public static boolean paused = false;   // flag for pause state
    public static boolean transitioning = true; // flag to block rendering while screens change, and before the first
    /**
     * Bitmask of held actions (1 left, 2 right, 4 up, 8 down, 16 fire, 32/64 soft keys); set on
     * press, cleared on release, and wiped on screen entry and when the race menu closes.
     */
    public static byte keyStates;
    /**
     * Action bit of the last key press, or -1 once the frame has consumed it; menus read it for
     * single presses rather than held keys.
     */
    public static byte keyPressed;
    /**
     * Screen whose resources are currently allocated; it differs from requestedScreen only between
     * a change request and the next update, which calls enterScreen.
     */
    private static int activeScreen = -1;
    public static int requestedScreen = 0;
    /**
     * 1 while a zoom-in is running and -1 when idle; paint also clips differently when it is 0.
     */
    public static int transitionState = -1; // state of the zoom transition between screens
    private static int transitionTarget = -1; // target screen while transitioning
    public static byte pendingScreen = 0;
    private static boolean hasTimeLimit = false;
    private static long deadline = 0;
    /**
     * Half of the transition rectangle's width, in 16.16 fixed point, so the rectangle is centred
     * on the screen and grows outwards.
     */
    private static int zoomX;
    private static int zoomY;    // zoom rectangle size (16.16 fixed point)
    /**
     * Per-frame growth of zoomX and zoomY; set by startRace so the rectangle keeps the screen's
     * aspect ratio.
     */
    private static int zoomStepX;
    private static int zoomStepY;    // zoom step amount for x and y
    public GameScreen menuScreen;  // menu component
    public static int screenWidth;
    public static int screenHeight;
    public static boolean menuOpen;
    private int menuSelection;                  // selected menu option
    public static RaceView raceScreen; // gameplay component
    public static String playerName = "Player";           // current player name
    public static int sponsorIndex;
    public static int stageIndex;
    public static Random random;
    /**
     * Thirty-five names, the same count as the length of the ranking arrays below.
     */
    public static String[] driverNames = {"A.Klogen", "M.Robers", "P.Sinwitz", "G.Guarini", "E.Mazoli"
            , "C.Sartres", "F.Sleke", "C.Vandel", "J.Voit", "D.Zadisie", "D.Manhov", "M.Bogard", "M.Rasmur",
            "J.Fletcha", "J.Posduma", "H.Zubelnia", "I.Kamano", "I.Andaluze", "I.Ixasi", "G.Vertigo",
            "F.Lanfis", "A.Merx", "K.Moerout", "A.Maas", "N.Jamaber", "J.Abevodo"
            , "Y.Pomytch", "G.Inkapy", "E.Nartinez", "V.Echimov", "P.Cochili", "P.Halmand",
            "A.Botchanev", "C.Le Mebel", "S.Hibault"};
    public byte[] jerseyFrames = {1, 0, 0, 2, 3, 4, 5};
    /**
     * Per-entry stat table of 36 values ending in 0, like riderSprint and riderRecovery.
     */
    public static byte[] riderEndurance = {50
            , 70
            , 35
            , 30
            , 40
            , 60
            , 70
            , 80
            , 40
            , 45
            , 90
            , 50
            , 70
            , 35
            , 30
            , 50
            , 40
            , 30
            , 32
            , 30
            , 40
            , 30
            , 32
            , 30
            , 75
            , 75
            , 70
            , 80
            , 30
            , 80
            , 70
            , 80
            , 30
            , 80
            , 90
            , 0};
    public static byte[] riderSprint = {30
            , 53
            , 70
            , 80
            , 50
            , 30
            , 37
            , 35
            , 40
            , 60
            , 30
            , 53
            , 70
            , 80
            , 50
            , 80
            , 79
            , 65
            , 50
            , 56
            , 95
            , 79
            , 65
            , 50
            , 56
            , 70
            , 86
            , 50
            , 90
            , 70
            , 70
            , 86
            , 50
            , 90
            , 70
            , 0};
    public static byte[] riderRecovery = {60
            , 40
            , 30
            , 42
            , 50
            , 70
            , 80
            , 50
            , 30
            , 48
            , 60
            , 40
            , 30
            , 42
            , 50
            , 63
            , 80
            , 60
            , 40
            , 67
            , 50
            , 80
            , 60
            , 40
            , 67
            , 27
            , 78
            , 60
            , 70
            , 90
            , 27
            , 78
            , 60
            , 70
            , 90
            , 0};
    public static int[] overallTimes = new int[35];
    public static int[] sprintPoints = new int[35];
    public static int[] climbPoints = new int[35];
    public static int[] stageTimes = new int[35];
    public static byte speedMode = 1;
    public static byte soundEnabled = 0; // music on or off
    public static boolean soundActive = false; // flag to keep track of sound system state
    public static byte language = 0; // 0 English, 1 French, 2 German, 3 Spanish, 4 Italian, 5 Dutch
    public static byte redrawFlag = 0;
    /**
     * Star counts of the equipment bought before a stage; above 7 they speed up the team's riders
     * on plain, mountain and time-trial stages.
     */
    public static byte plainBonus = 0;
    public static byte timeTrialBonus = 0;
    public static byte mountainBonus = 0;
    public static byte skippedPurchases = 0; // equipment categories skipped before a stage
    public static int stagePrize = 0;
    public static int equipmentSpent = 0;
    public static byte menuMusicStarted = 0;
    public static byte settingsChanged = 0;
    /**
     * The frame loop thread; null while the game is paused or quit.
     */
    private static Thread frameLoop;

    /**
     * Creates the persistent store with three empty records on first run, so record IDs 1 to 3
     * exist and hasRecord can later report them as empty rather than failing.
     */
    public GameMain(TDF2007 midlet) {
        super(midlet);

        // Full-screen mode must be set before the width and height are read below, or they would
        // leave out the area the system reserves.
        canvas.setFullScreenMode(true);
        GameSettings.init(0);

        // check if records all exist, if not we create empty ones
        try {
            RecordStore rs = RecordStore.openRecordStore("TDF2007", true);

            if (rs.getNumRecords() == 0) {
                // Records are added with no data, so their size is 0, which is what hasRecord
                // treats as "no save".
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }

        // init game specific things
        midlet2 = midlet;
        screenWidth = canvas.getWidth();   // store screen width
        screenHeight = canvas.getHeight();  // store screen height
        raceScreen = null;    // gameplay screen
        menuScreen = null;
        zoomY = -1;
        zoomX = -1;
        // initialize arrays
        bestTimes = new int[5];
        bestClimbScores = new int[5];
        bestSprintScores = new int[5];

        // init randomizer
        random = new Random(currentTime());

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight(); // store font height

        // Restores the career from record 1 if it holds data; otherwise the defaults above stay in
        // effect.
        loadData(1);
    }

    /**
     * Starts a zoom-in that covers the screen and, once it has covered it, switches
     * requestedScreen to target; with timed set the covered screen stays up for five seconds or
     * until a key is held.
     */
    public static void startRace(int target, boolean timed) {
        // set target screen and start screen zoom
        transitionTarget = target;
        transitionState = 1;
        hasTimeLimit = timed;
        if (timed) {
            deadline = GameMain.currentTime() + 5000;
        }
        zoomX = 0;
        zoomY = 0;
        // 8 pixels per frame in 16.16 fixed point. On a 176x208 screen zoomStepY is
        // (208*8<<16)/176 = 619613, about 9.45 pixels, so both edges reach full size together.
        zoomStepX = 1 << 19;
        zoomStepY = (screenHeight * 8 << 16) / screenWidth;
    }

    private static void initSound() {
        SoundManager.allocate(1);
        SoundManager.setVolume(10);
    }

    /**
     * Only one sound is loaded at a time: any sound already loaded is released before the new data
     * is handed to SoundManager.
     */
    public static void loadSound(int which) {
        if (soundActive) {
            // a sound is still loaded, release it first
            releaseSound();
        }
        // load sound
        SoundManager.loadMidi(GameSettings.getData(which));
        soundActive = true;
    }

    public static void playSound() {
        // only if music is on
        if (soundEnabled != 0) {
            SoundManager.playSound(0);
        }
    }

    public static void stopSound(){
        SoundManager.stopLoadedSound(0);
    }

    /**
     * The flag is cleared even when nothing was loaded, so repeated calls are harmless.
     */
    public static void releaseSound() {
        if (soundActive) {
            // release resources used by sound
            SoundManager.releaseAll();
        }
        soundActive = false;
    }

    /**
     * Starts the frame loop unless it runs already.
     */
    public static void startGame() {
        if (frameLoop == null) {
            // a start after pauseGame resumes into the race menu, as showing the canvas again does
            TDF2007.gameCore.resume();
            frameLoop = new Thread(TDF2007.gameCore);
            frameLoop.start();
        }
    }

    /**
     * Stops the frame loop and pauses the core.
     */
    public static void pauseGame() {
        stopLoop();
        TDF2007.gameCore.pause();
    }

    /**
     * Stops the frame loop and releases the sound.
     */
    public static void quitGame() {
        stopLoop();
        releaseSound();
    }

    /**
     * Waits for the loop to end, unless the loop itself asks (the exit screen quits from inside it).
     */
    private static void stopLoop() {
        Thread loop = frameLoop;
        frameLoop = null;
        if (loop != null && loop != Thread.currentThread()) {
            // wakes the loop if it waits for a repaint
            loop.interrupt();
            try {
                loop.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The frame loop: about twenty updates and paints a second.
     */
    public final void run() {
        while (frameLoop == Thread.currentThread()) {
            long start = currentTime();
            update();
            canvas.refresh();
            long wait = 50 - (currentTime() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Clears the team choice that a purchase sets.
     */
    public static void resetTeamData() {
        sponsorIndex = -1;
        firstRider = 0;
    }

    /**
     * Called at the end of an update whose screen changed; setting transitioning makes paint skip
     * drawing until enterScreen has built the next screen.
     */
    private void exitScreen() {
        // release what the previous screen used
        transitioning = true;
        switch (activeScreen) {
            case 0: // main menu
                // cleanup
                menuScreen = null;
                break;

            case 1: // race
                // cleanup
                RaceView.detachListener();
                raceScreen = null;
                break;

            default:
                break;
        }
        releaseSound();
    }

    /**
     * Allocates the requested screen's component and sound; it runs at the start of the update
     * after exitScreen, so the old screen's resources are already gone.
     */
    private void enterScreen() {
        activeScreen = requestedScreen;
        // allocate resources depending on screen
        initSound();
        switch (activeScreen) {
            case 0: // main menu
                loadSound(84);
                menuScreen = new GameScreen();
                menuScreen.initScreen();
                break;

            case 1: // race
                // A failed race setup is rethrown as a RuntimeException, so a broken track stops
                // the game instead of leaving raceScreen null.
                try {
                    raceScreen = new RaceView();
                    raceScreen.setTrack(stageIndex);
                    raceScreen.reset();
                    releaseSound();
                    // load sound
                    loadSound(85);
                    playSound();
                    // A race always starts with its menu closed, whatever state the previous race
                    // left.
                    menuOpen = false; // no menu at start
                    break;

                } catch (Exception e) {
                    throw new RuntimeException("Unable to load: " + e);
                }

            default:
                break;
        }
        // Keys held through the change are dropped so the new screen does not act on a press meant
        // for the old one.
        keyStates = 0;
        keyPressed = -1;    // clear key status

        transitioning = false;   // stop blocking screen display
    }

    /**
     * Per-frame update, in a fixed order: advance the zoom, enter a newly requested screen, update
     * the active screen, clear the single-press key, then exit the screen if a change was
     * requested during this frame.
     */
    public final void update() {
        // advance the zoom transition between screens
        if (transitionState != -1) {
            zoomX += zoomStepX;
            zoomY += zoomStepY;

            // Finished once the half-width passes half the screen plus one step. Until a timed
            // deadline expires with no key held, the size is clamped back to full screen below, so
            // the rectangle just stays at full size.
            if (zoomX > (screenWidth << 15) + (1 << 19)) {
                boolean finished = true;
                if (hasTimeLimit) {
                    if (currentTime() < deadline && keyStates == 0) {
                        finished = false;
                    }
                }
                if (finished) {
                    hasTimeLimit = false;
                    // The target becomes the requested screen only after the rectangle has fully
                    // covered the display, so the swap happens behind the black fill.
                    if (transitionState == 1) {
                        requestedScreen = transitionTarget; // must have reached full screen
                    }

                    transitionState = -1;
                }
                zoomX = screenWidth << 15;
                zoomY = screenHeight << 15;
            }
        }

        // handle screen changes
        if (requestedScreen != activeScreen) {
            enterScreen();           // enter requested screen
        }
        // update whatever the screen needs
        switch (activeScreen) {
            case 0: // main menu
                menuScreen.update();
                break;

            case 1: // race
                if (menuOpen) {
                    // reflect what's selected on menu
                    if (keyStates == 4) { // up
                        keyStates = 0;
                        menuSelection--;
                        if (menuSelection < 0) {
                            menuSelection = 1; // set to last selectable item
                        }
                    } else if (keyStates == 8) { // down
                        keyStates = 0;
                        menuSelection++;
                        if (menuSelection >= 2) {
                            menuSelection = 0; // wrap to first option
                        }
                    } else if ((keyStates & 0x10) != 0 || (keyStates & 0x20) != 0) { // fire or soft key
                        keyStates &= ~0x30;
                        menuOpen = false;
                        resumeFlag = 1;
                        RaceView.blinkTimer = 14;
                        if (menuSelection != 0) { // option 0: return to game, otherwise quit
                            requestedScreen = 0;    // generate exit screen event
                            pendingScreen = 5;
                        }
                    }
                    if (!menuOpen) {
                        // fully closing menu
                        keyStates = 0;  // clear because we just exited from pause - game shouldn't see it
                        keyPressed = -1;
                    }
                } else {
                    // check if we can activate menu
                    if ((keyStates & 0x20) != 0) {
                        keyStates &= ~0x20;
                        openMenu();
                    }
                    // update gameplay
                    raceScreen.update();
                }
                break;

            case 3: // exit
                midlet2.exit();
                break;

            default:
                break;
        }
        // Cleared after every screen has had its chance, so a press is only seen for one frame.
        keyPressed = -1;    // clear key status after everything has gotten input

        // test if screen change can happen
        if (requestedScreen != activeScreen) {
            exitScreen(); // exit current screen
        }
    }

    /**
     * Draws from requestedScreen rather than activeScreen, so the null checks cover the frame
     * before enterScreen has built the component.
     */
    public final void paint(Graphics g) {
        // only draw if not in background transition
        if (transitioning) {
            return;
        }

        // reset font
        g.setFont(font);

        // clipping for the zoom transition
        if (transitionState == 0) {
            // Limits drawing to the centred rectangle: its left edge is the centre minus zoomX in
            // whole pixels, and its width is twice that (shift 15 instead of 16).
            g.setClip((screenWidth >> 1) - ((zoomX) >> 16), (screenHeight >> 1) - ((zoomY) >> 16), (zoomX) >> 15, (zoomY) >> 15);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // draw game
        int i, actionWidth;

        switch (requestedScreen) {
            case 0: // game menu
                if (menuScreen != null) {
                    menuScreen.render(g);
                }
                break;

            case 1: // playing game
                if (raceScreen == null) {
                    break;
                }

                GameMain.raceScreen.paint(g);    // get gameplay component to render

                if (menuOpen) {
                    // draw menu over
                    byte margin = 2;
                    byte extra = 4;
                    String title;

                    // Each entry gets the font height plus 4 pixels; the panel is two entries tall
                    // and is vertically centred with 8 extra pixels allowed.
                    int highLineHeight = extra + font.getHeight();
                    int panelHeight;
                    int y;

                    // title and actionWidth are measured here but not used later in this block.
                    title = GameMain.getString(47) + "-><-";
                    actionWidth = font.stringWidth(title);

                    panelHeight = 2 * highLineHeight;
                    y = (screenHeight - (panelHeight + 8)) >> 1;

                    // draw background
                    g.setColor(0xF7B500);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    for (i = 0; i < 2; i++) {
                        switch (i) {
                            case 0:
                                title = GameMain.getString(47);
                                break;
                            case 1:
                                title = GameMain.getString(4);
                                break;
                        }
                        // The selected entry is marked by wrapping it in arrows.
                        if (i == menuSelection) {
                            title = "->" + title + "<-";
                        }

                        y += highLineHeight;
                        g.setColor(0);

                        // Drawn once in black offset by one pixel, then in white on top, to give a
                        // drop shadow.
                        drawText(g, title, (screenWidth >> 1) + 1, y + 1, Graphics.BOTTOM | Graphics.HCENTER);
                        // setColor uses only the low 24 bits, so this is white.
                        g.setColor(0xfffffff);
                        drawText(g, title, (screenWidth >> 1), y, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    g.setColor(0);
                    String label = "Ok";
                    int x = 2;
                    // "Ok" sits at the bottom-left, one line plus 2 pixels above the bottom edge.
                    y = screenHeight - (margin + lineHeight);
                    drawText(g, label, x, y, 0);
                }
                break;

            default:
                break;
        }
        // The black rectangle is drawn last so it covers the screen beneath it; the message
        // differs between a timed and an untimed transition.
        if (transitionState == 1) { // zoom in
            g.setClip((screenWidth >> 1) - ((zoomX) >> 16), (screenHeight >> 1) - ((zoomY) >> 16), (zoomX) >> 15, (zoomY) >> 15);
            g.setColor(0x00000000);
            g.fillRect(0, 0, screenWidth, screenHeight); // fills clip in background color
            g.setColor(0xffffffff);
            if (hasTimeLimit) {
                drawText(g, GameMain.getString(3), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                drawText(g, GameMain.getString(36), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    public static void showMenu() {
        canvas.postEvent(66, 1);
    }

    public static void flushScreen() {
        canvas.refresh();
    }

    public static void repaintScreen() {
        canvas.refresh();
    }

    // maps a key code to an input bit: 1 left, 2 right, 4 up, 8 down, 16 fire, 32/64 soft keys
    private static byte mapKeyToAction(int event) {
        try {
            switch (event) {
                case -7:
                    return 64;
                case -6:
                    return 32;
                case 50:
                    return 4;
                case 52:
                    return 1;
                case 53:
                    return 16;
                case 54:
                    return 2;
                case 56:
                    return 8;
                default:
                    switch (canvas.getGameAction(event)) {
                        case 1: // up
                            return 4;
                        case 2: // left
                            return 1;
                        case 5: // right
                            return 2;
                        case 6: // down
                            return 8;
                        case 8: // fire
                            return 16;
                        default:
                            return 0;
                    }
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Records the digit key, then ORs the action bit into keyStates so several held keys combine;
     * keyPressed keeps only this press.
     */
    public final void onKeyPressed(int event) {
        // save last digit key
        switch (event) {
            case Canvas.KEY_POUND:
                heldKey = 35; // #
                break;
            case Canvas.KEY_STAR:
                heldKey = 42; // *
                break;
            case Canvas.KEY_NUM0:
                heldKey = 0;
                break;
            case Canvas.KEY_NUM1:
                heldKey = 1;
                break;
            case Canvas.KEY_NUM2:
                heldKey = 2;
                break;
            case Canvas.KEY_NUM3:
                heldKey = 3;
                break;
            case Canvas.KEY_NUM4:
                heldKey = 4;
                break;
            case Canvas.KEY_NUM5:
                heldKey = 5;
                break;
            case Canvas.KEY_NUM6:
                heldKey = 6;
                break;
            case Canvas.KEY_NUM7:
                heldKey = 7;
                break;
            case Canvas.KEY_NUM8:
                heldKey = 8;
                break;
            case Canvas.KEY_NUM9:
                heldKey = 9;
                break;
            default:
                heldKey = Byte.MAX_VALUE;
        }
        byte k = mapKeyToAction(event);
        keyStates |= k;  // set key bit depending on key pressed
        keyPressed = k;    // store last key event for menus
    }

    public final void onKeyReleased(int event) {
        byte k = mapKeyToAction(event);
        // Clears the action's bit; since two keys can map to the same bit (digit 2 and up),
        // releasing either one clears it.
        keyStates &= ~k;
    }

    /**
     * When not already paused, drops all key state and sets paused; a second call does nothing
     * until resume runs.
     */
    public final void pause() {
        if (paused) {
            return;
        }
        keyStates = 0;
        keyPressed = -1;
        paused = true;
    }

    private void openMenu() {
        // Music stops even when the menu is not opened, for example outside a race.
        stopSound();
        if (menuOpen || activeScreen != 1) {
            return;
        }
        menuOpen = true;
        menuSelection = 0;
    }

    /**
     * Only acts after pause has set paused: it opens the race menu and clears the flag, so play
     * resumes behind the menu.
     */
    public final void resume() {
        if (!paused) {
            return;
        }
        openMenu();
        paused = false;
    }

    public final void onPointerPressed(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Returns the order of indices by value without changing values, using insertion sort over an
     * index array. For {3,1,2} the result is {1,2,0} ascending and {0,2,1} descending; when
     * descending, equal values are swapped too, so the later one comes first.
     */
    public static int[] sortIndices(int[] values, boolean descending) {
        int[] indices = new int[values.length];
        int i;
        for (i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        for (i = 1; i < indices.length; i++) {
            int j = i;
            // XOR flips the swap test: ascending swaps while the current value is smaller than the
            // previous one; descending swaps while it is not smaller.
            while ((j > 0) && (descending ^ (values[indices[j]] < values[indices[j - 1]]))) {
                int temp = indices[j];
                indices[j] = indices[j - 1];
                indices[j - 1] = temp;
                j--;
            }
        }
        return indices;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Splits text into lines no wider than maxLineWidth in the shared font. It inserts '\n' at the
     * last space before the limit, or just before the overflowing character when the line has no
     * space, then splits on '\n'. At 5 px per character and a 20 px limit, "ab cd ef" becomes
     * {"ab","cd","ef"}.
     */
    public static String[] wrapText(String text, int maxLineWidth) {
        int i;
        int j;
        int lines;
        String formattedText;
        int wordStart;
        int wordEnd;
        int textLength;
        char[] charArray;
        int trimmedStart;
        formattedText = "";
        textLength = text.length();
        charArray = new char[textLength];
        text.getChars(0, textLength, charArray, 0);
        i = 0;
        lines = 0;
        wordStart = 0;
        wordEnd = -1;
        trimmedStart = 0;
        while (i < textLength) {
            // get next character and its width
            char charAt;
            charAt = charArray[i++];
            // trimmedStart holds the pixel width of the current line so far; font must already be
            // set by the constructor.
            trimmedStart += font.charWidth(charAt);
            // if character is new line break line (don't include the new line character in the line)
            if (charAt == '\n') {
                formattedText += text.substring(wordStart, i - 1) + '\n';
                wordStart = i;
                wordEnd = -1;
                trimmedStart = 0;
                lines++;
            } else if (charAt == ' ') {// if character is a space store the index
                // Only the last space on the line is remembered; the break drops that space and
                // the next line starts after it.
                wordEnd = i - 1;
            }

            // if line length is bigger than allowed...
            if (trimmedStart > maxLineWidth) {
                if (wordEnd == -1) {// no space on line: break the word
                    // Backing i up by one makes the overflowing character the first one on the
                    // next line.
                    formattedText += text.substring(wordStart, --i) + '\n';
                } else {
                    // cut up to last space
                    formattedText += text.substring(wordStart, wordEnd) + '\n';
                    // reset pointer to after whitespace
                    i = wordEnd + 1;
                }
                // update indexes
                wordStart = i;
                wordEnd = -1;
                trimmedStart = 0;
                // lines counts the inserted breaks, so the result array below needs lines + 1
                // slots.
                lines++;
            }
        }

        formattedText = formattedText + text.substring(wordStart);

        // now split result on newlines and return that as array
        String[] result = new String[lines + 1];
        textLength = formattedText.length();
        charArray = new char[textLength];
        formattedText.getChars(0, textLength, charArray, 0);
        j = 0;
        trimmedStart = 0;
        wordStart = 0;
        while (trimmedStart < textLength) {
            if (charArray[trimmedStart] == '\n') {
                result[j++] = formattedText.substring(wordStart, trimmedStart);
                trimmedStart++;
                wordStart = trimmedStart;
            } else {
                trimmedStart++;
            }
        }
        // Text after the last break, possibly empty, fills the final slot.
        result[j] = formattedText.substring(wordStart);

        return result;
    }

    /**
     * From stageIndex 21 on, indices 0 to 4 return the names of the local list instead of
     * driverNames; other indices always read driverNames.
     */
    public static String riderName(int driverIndex) {
        String[] retiredNames = {"Mercx.", "Indurein.", "Hivault.", "Armstrog.", "Anquetilt."};
        if ((stageIndex >= 21) && (driverIndex <= 4)) {
            return retiredNames[driverIndex];
        }
        return driverNames[driverIndex];
    }

    /**
     * Lines are spaced by lineHeight; any line whose y lies more than a line above the top or
     * below the bottom is skipped rather than drawn.
     */
    public static void drawLines(Graphics g, String[] lines, int x, int y, int flags) {
        if (lines == null) {
            return;
        }

        int posY;

        for (int i = 0; i < lines.length; i++) {
            posY = y + (lineHeight * i);
            if (posY < -lineHeight || posY > screenHeight) {
                continue;
            }
            g.drawString(lines[i], x, posY, flags);
        }
    }

    public static void drawText(Graphics g, String line, int x, int y, int flags) {
        int posY = y;
        if (posY < -lineHeight || posY > screenHeight) {
            return;
        }
        g.drawString(line, x, posY, flags);
    }

    /**
     * A record counts as present only when it has data. A missing store or an ID that was never
     * added makes the record-store call throw, which is caught, so the answer is false.
     */
    public static synchronized boolean hasRecord(int recordId) {
        boolean result = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("TDF2007", false);
            result = rs.getRecordSize(recordId) != 0;
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Writes money as a single int into record 1 of the separate money store, after raising it to
     * at least 69000; the store is opened without creation, so if it does not exist the exception
     * is caught and nothing is saved.
     */
    public static synchronized void saveProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("TDF2007M", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (money < 69000) {
                money = 69000;
            }
            dos.writeInt(money);
            dos.flush();
            byte[] data = baos.toByteArray();
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when an int was read into money. The else branch resets money to 69000,
     * and any exception leaves money unchanged and returns false.
     */
    public static synchronized boolean loadMoney() {
        boolean result = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("TDF2007M", false);
            if (rs.getNumRecords() != 0 && rs.getRecordSize(1) != 0) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                money = dis.readInt();
                result = true;
            } else { // no money record, restart at the default amount
                money = 69000;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The field order here is the record format and must match loadData exactly. Byte fields are
     * widened to ints, and only riderFitness 0 to 4 plus five entries of each best list are stored,
     * followed by logisticsLevel.
     */
    public static synchronized void saveData(int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore("TDF2007", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(saveVersion);
            dos.writeInt(playerTeam);
            dos.writeInt(sponsorIndex);
            dos.writeInt(money);
            dos.writeUTF(playerName);
            dos.writeInt(speedSetting);
            dos.writeInt(physioLevel);
            dos.writeInt(dieticianLevel);
            dos.writeInt(firstRider);
            dos.writeInt(sponsorTeam);
            dos.writeInt(stageIndex);
            dos.writeInt(riderFitness[0]);
            dos.writeInt(riderFitness[1]);
            dos.writeInt(riderFitness[2]);
            dos.writeInt(riderFitness[3]);
            dos.writeInt(riderFitness[4]);
            for (int i = 0; i < 5; i++) {
                dos.writeInt(bestTimes[i]);
                dos.writeInt(bestClimbScores[i]);
                dos.writeInt(bestSprintScores[i]);
            }
            dos.writeInt(logisticsLevel);
            dos.flush();
            byte[] data = baos.toByteArray();
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads fields in the same order saveData writes them and returns true only if all were read.
     * If an exception occurs midway, the fields already read keep their new values and the rest
     * keep their old ones.
     */
    public static synchronized boolean loadData(int id) {
        boolean result = false;
        try {
            // Asked before the store is opened: hasRecord closes it, and MicroEmulator closes a
            // store for every opener at the first close.
            boolean present = hasRecord(id);
            RecordStore rs = RecordStore.openRecordStore("TDF2007", false);
            if (present) {
                byte[] data = rs.getRecord(id);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                saveVersion = dis.readInt();
                // nextRecordId is derived from the loaded saveVersion, one above it.
                nextRecordId = saveVersion + 1;
                playerTeam = dis.readInt();
                sponsorIndex = dis.readInt();
                money = dis.readInt();
                playerName = dis.readUTF();
                speedSetting = (byte) dis.readInt();
                physioLevel = (byte) dis.readInt();
                dieticianLevel = (byte) dis.readInt();
                firstRider = dis.readInt();
                sponsorTeam = dis.readInt();
                stageIndex = dis.readInt();
                riderFitness[0] = dis.readInt();
                riderFitness[1] = dis.readInt();
                riderFitness[2] = dis.readInt();
                riderFitness[3] = dis.readInt();
                riderFitness[4] = dis.readInt();
                for (int i = 0; i < 5; i++) {
                    bestTimes[i] = dis.readInt();
                    bestClimbScores[i] = dis.readInt();
                    bestSprintScores[i] = dis.readInt();
                }
                // When legacyFlag is nonzero the trailing int is not read and logisticsLevel keeps its
                // current value.
                if (legacyFlag == 0) {
                    logisticsLevel = (byte) dis.readInt();
                }
                result = true;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Overwrites the record with zero bytes, so hasRecord reports it as absent from then on while
     * its ID stays valid.
     */
    public static synchronized void clearRecord(int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore("TDF2007", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.flush();
            byte[] data = baos.toByteArray();
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the lowest entry if result is strictly greater; ties pick the first lowest.
     * {5,2,7,2} with 4 becomes {5,4,7,2}. The array is left unsorted, and an empty array throws at
     * scores[0].
     */
    public static void insertScore(int[] scores, int result) {
        int min = scores[0];
        int index = 0;

        // find lowest score to replace
        for (int i = 0; i < scores.length; i++) {
            if (scores[i] < min) {
                min = scores[i];
                index = i;
            }
        }
        // if result is better than lowest score, add score, if not don't
        if (result > scores[index]) {
            // place score in position
            scores[index] = result;
        }
    }

    /**
     * Sorts in place with O(n^2) comparisons; for example {5,4,7,2} becomes {7,5,4,2}.
     */
    public static void sortScores(int[] scores) {
        // simple exchange sort, highest first
        for (int i = 0; i < scores.length; i++) {
            for (int j = i + 1; j < scores.length; j++) {
                if (scores[i] < scores[j]) {
                    int temp = scores[i];
                    scores[i] = scores[j];
                    scores[j] = temp;
                }
            }
        }
    }

    public static Image getImage(int indx) {
        return GameSettings.getImage(indx);
    }

    public static byte[] loadTrackData(int indx) {
        return GameSettings.getData(indx);
    }

    public static String getString(int indx) {
        return GameSettings.getText(indx);
    }

    // draws frame frameRef of a horizontal strip of totalFrames frames
    public static void drawFrame(Graphics g, Image sheet, int totalFrames, int frameRef, int posX, int posY, int width, int height) {
        int sheetWidth = sheet.getWidth();
        // Multiplying before dividing keeps the frame offset exact: a 96-pixel sheet with 4 frames
        // puts frame 2 at x = 48 with width 24.
        ImageUtil.drawRegionClipped(g, sheet, sheetWidth * frameRef / totalFrames, 0, sheetWidth / totalFrames, sheet.getHeight(), posX, posY, width, height);
    }
}
