/*
 * Runs and draws one race stage of 35 cars in seven groups of five. setTrack() must run first: it
 * reads the track resource into two bytes per 32-px segment, picks the scenery, checkpoint colour
 * and points table, and places the cars. Each frame, update() applies the queued player command,
 * steps every active car, re-sorts, awards checkpoint points and moves the camera. paint() draws
 * scenery, cars and bars, turns keys into the pendingCommand that the next update() consumes, and
 * runs the energy model once every 16 unpaused paints. State is shared with GameMain and Actor
 * through static fields.
 */
package Game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Car distances, lateral positions, speeds and energy are 16.16 fixed point (value << 16), while
 * track offsets, cameraX and checkpoints are whole pixels; the code converts with >> 16 and << 16
 * where the two meet.
 */
public final class RaceView {
    /**
     * Height in pixels of the bottom bar: 42, or 44 when the screen is at least 160 px wide. It is
     * static, so every instance sees the value set by the last constructor.
     */
    private static int panelHeight;
    /**
     * Sets the full HUD energy bar width: barLevel + 1 = 43 px at energy 50.
     */
    private static int barLevel;

    /**
     * 0 or 2, chosen by screen width in the constructor; 2 enables the spark and flag animations
     * and selects the wider menu-bar button layout.
     */
    public static byte detailLevel = 2;

    /**
     * Counts update() calls and wraps as a byte; its low bits pace the frameCounter step, sorting
     * (every 4 frames) and scoring (every 8 frames).
     */
    public static byte frameTick = 0;
    /**
     * Track number from setTrack(); tracks 0 and 20 get the fixed, centred mid layer, and track 0
     * skips the trees, banner, posts, flags and roadside signs.
     */
    public static byte trackIndex = 0;
    /**
     * Frames since the last change of followed car; update() allows a switch only when it is above
     * 10.
     */
    public static int idleTicks = 0;
    /**
     * Incremented each paint, set to 15 when a bar or margin key is taken, lowered by one when a
     * bar image loads, and reset to 14 with the level images.
     */
    public static byte blinkTimer = 14;
    /**
     * Incremented each paint; when its low four bits are zero, applyDifficulty() runs the energy
     * model. Starting at 14, the first run falls on the second paint.
     */
    public static byte animTick = 14;
    /**
     * Bit 0 picks the bottom bar: even shows the action bar, and odd shows the menu bar, where
     * command keys are read.
     */
    public static byte drawPhase = 0;
    /**
     * Set to 1 after key 64 toggles the bar and held at 1 while the key stays down, so holding it
     * toggles only once; it also blocks the margin keys while set.
     */
    public static byte barKeyLatch = 0;
    /**
     * Copy of the followed car's carId, refreshed at the end of each update(); 127 until the first
     * update().
     */
    public static int focusIndex = 127;
    /**
     * Command 1 to 5 queued by paint() from a key and consumed and cleared by the next update(); 0
     * means none.
     */
    public static byte pendingCommand = 0;
    /**
     * Paints left on the leaderboard overlay; 0 while it is closed.
     */
    public static byte leaderboardTimer = 0;
    /**
     * -400 means no banner is moving; otherwise this is the banner's screen x.
     */
    private int bannerX = -400;
    /**
     * Paints to wait before the banner loads or tries to start: 50 at first, and 200 after a
     * refused start or a finished pass.
     */
    private int bannerDelay = 50;

    /**
     * Set by setTrack() to 0, 2 or 3 for track kinds 0, 1 and 2. It selects the terrain energy
     * bonuses, hides the roadside signs on 2 and allows the moving banner only on 0.
     */
    public static byte terrainType = 0;
    /**
     * 1 when the boost command is allowed. It is computed only while the menu bar is shown, so
     * update() uses the value from the last such paint.
     */
    private byte boostActive = 0;
    /**
     * Per-track value from setTrack(); it scales scrollSpeed and is the starting figure of the
     * HUD's remaining-distance readout.
     */
    private int baseSpeed = 0;
    /**
     * Added to totalDistance on each update(), so totalDistance works as the stage clock from
     * which finish times are taken.
     */
    private int scrollSpeed = 0;

    public Image backImage;
    public Image midImage;
    public Image nearImage;
    public Image bannerImage;
    public Image blockImage;
    /**
     * Loaded on the first drawActionBar() call, which draws nothing else.
     */
    public Image actionBarImage = null;
    /**
     * Loaded on the first drawMenuBar() call, which draws nothing else.
     */
    public Image menuBarImage = null;
    public Image postImage;
    /**
     * Set back to 300 when the followed car changes; if it was below 300 at that moment,
     * finishedFlag is cleared.
     */
    public int bannerPhase = 300;
    public byte finishedFlag = 1;
    public Image signImage;
    /**
     * Two sprite strips of 15-px frames, loaded together on the first visible tree pass;
     * drawTrees() shows A on 7 and B on 9 of every 16 ticks.
     */
    public Image sparkFrameA = null;
    public Image sparkFrameB = null;
    /**
     * Strip of 15-px flag frames selected by flagFrame 0..17, loaded on the first visible pass in
     * drawBanner().
     */
    public Image flagImage = null;
    public Image progressImage;
    public Image speedIconImage;
    /**
     * Horizontal strip of 4-px digit glyphs read by drawNumber(); drawHud() also clips other
     * slices of it at fixed offsets.
     */
    public Image digitImage;
    /**
     * 17 slots filled in loadLevelImages(); slots 0 and 14 to 16 stay null.
     */
    public Image[] hudImages;
    public Image markerImage;
    public Image auxImage;

    public Actor[] cars;           // all car actors
    public Actor[] carsByPosition; // same actors sorted by lateral position, for draw order
    public Unit[] carsByDistance;  // same actors sorted by distance, leader first
    public Actor[] podium;             // [0] lowest total time, [1] car 5, [2] most B points, [3] most A points
    public Unit playerCar;         // the car the camera follows
    public int[] checkpoints;          // stage bonus distances, terminated by the finish line
    public int horizonY;       // baseline of the roadside decorations
    public int totalDistance;// elapsed race distance

    /**
     * Either GameMain.sprintPoints or GameMain.climbPoints, indexed by carId. The array reference
     * is assigned, not copied, so points added here land in that GameMain array.
     */
    public int[] scores;
    /**
     * sprintPointsTable or climbPointsTable, indexed by a car's rank at the moment it passes a
     * checkpoint.
     */
    public byte[] pointsTable;
    /**
     * Track x in px (one 32-px segment) before which cars are held at a fixed speed and cannot
     * score.
     */
    public int startOffset;
    /**
     * Finish line x in px, trackLength - 32; it is also the last entry of checkpoints.
     */
    public int finishOffset;
    /**
     * 0-based index of the followed car in carsByDistance, refreshed every 8 frames.
     */
    public static int playerRank;

    /**
     * Two bytes per 32-px segment: the even byte is the unsigned ground elevation in 8-unit steps,
     * and the odd byte holds flags, where bit 1 marks a checkpoint.
     */
    public byte[] trackData;
    /**
     * Segment count times 32 px.
     */
    public int trackLength;
    /**
     * Total height of the three scenery layers plus their gaps; paint() subtracts it so the bottom
     * of the stack lands at half the play-area height, less the followed car's lateral pixels.
     */
    private int trackHeight;

    public int screenWidth;
    public int screenHeight;

    /**
     * World x in px at the left screen edge: the followed car's x minus 24, clamped to
     * 0..trackLength - screenWidth.
     */
    public int cameraX;
    /**
     * 1 when an unfinished car of the group whose state is GameMain.sponsorTeam - 1 (the
     * sponsorTeam group below) ranks ahead of the followed car; set in drawMenuBar() and required
     * for command 2.
     */
    public byte overtakeReady = 0;

    // Vertical gaps between the parallax layers and the ground fill colour,
    // loaded per level in loadLevelImages().
    private int gapAfterFar;
    private int gapAfterMid;
    private int shadowColor;

    // Points awarded per rank at each checkpoint (index 0 = leader).
    // The sprint table is used when the checkpoint colour is green, the climb table otherwise.
    private static byte[] sprintPointsTable = {
        35, 30, 26, 24, 22, 20, 18, 16, 14, 12,
        10, 8, 7, 6, 5, 4, 3, 2, 1
    };

    /**
     * Example: the third car at a red checkpoint gets 30; ranks 16 and beyond get nothing, because
     * update() stops at the table length.
     */
    private static byte[] climbPointsTable = {
        40, 35, 30, 26, 22, 18, 16, 14, 12, 10,
        8, 6, 4, 2, 1
    };

    // Table layout: five blocks of 6 entries, one block per level.
    // Each block = {back image, mid image, near image, gapAfterFar, gapAfterMid, shadowColor}.
    public static int[] levelTable = {
        91, 92, 93, 0, -6, 4866560,
        94, 95, 96, -4, -9, 10844977,
        97, 98, 99, -52, -30, 3236657,
        100, 101, 102, -6, -4, 1600322,
        91, 104, 105, -30, -48, 4344353
    };

    // Track table layout: three entries per track:
    // - track data resource id
    // - an unused value
    // - terrain kind (0, 1 or 2), which selects the level images
    public static final int[] trackTable = {
        0x3f, 0x3e, 0,
        0x40, 0x3e, 0,
        0x41, 0x3e, 0,
        0x42, 0x3e, 0,
        0x43, 0x3e, 0,
        0x44, 0x3e, 0,
        0x45, 0x3e, 0,
        0x46, 0x3e, 2,
        0x47, 0x3e, 1,
        0x48, 0x3e, 1,
        0x49, 0x3e, 0,
        0x4a, 0x3e, 0,
        0x4b, 0x3e, 0,
        0x4c, 0x3e, 0,
        0x4d, 0x3e, 2,
        0x4e, 0x3e, 1,
        0x4f, 0x3e, 1,
        0x50, 0x3e, 0,
        0x51, 0x3e, 0,
        0x52, 0x3e, 0,
        0x53, 0x3e, 0,
        0x4c, 0x3e, 0,
        0x4c, 0x3e, 0,
        0x4c, 0x3e, 0,
        0x4c, 0x3e, 0
    };

    // Checkpoint line colour
    private int markColor;

    /**
     * sponsorTeam-group car pulled toward the followed car while that car is in mode 2; null
     * otherwise.
     */
    public Unit chaseCar = null;
    /**
     * Frame column 0..12 of the spark strips, advanced only while no tree is visible.
     */
    public byte sparkFrame = 0;
    /**
     * Incremented once per visible tree per paint; its low four bits pick strip A or B.
     */
    public byte sparkTimer = 0;
    /**
     * Frame 0..17 of the flag strip, advanced only while no flag is visible.
     */
    public byte flagFrame = 0;

    /**
     * screenWidth has no initializer, so it is always 0 here and the size is always copied from
     * GameMain.
     */
    public RaceView() {
        if (this.screenWidth == 0) {
            this.screenWidth = GameMain.screenWidth;
            this.screenHeight = GameMain.screenHeight;
        }

        // Screens under 160 px keep the 42-px bar and detail 0; 160 px and wider get 44 px and
        // detail 2.
        detailLevel = 0;
        panelHeight = 42;
        if (GameMain.screenWidth >= 160) {
            panelHeight = 44;
            detailLevel = 2;
        }
        barLevel = 42;

        // Publishes this view through Actor.activeView; detachListener() sets it back to null.
        Actor.activeView = this;
    }

    public static void detachListener() {
        Actor.activeView = null;
    }

    /**
     * Loads the images for block levelIdx (0..4) of levelTable, plus HUD images that are the same
     * on every level. It also resets the bar state, so a new stage opens on the action bar with no
     * key latched.
     */
    private void loadLevelImages(int levelIdx) {
        drawPhase = 0;
        blinkTimer = 14;
        animTick = 14;
        barKeyLatch = 0;
        // Example: levelIdx 2 reads levelTable[12..17].
        int base = levelIdx * 6;

        this.hudImages = new Image[17];

        this.hudImages[1] = GameMain.getImage(0x7d);
        this.hudImages[2] = GameMain.getImage(0x7e);
        this.hudImages[3] = GameMain.getImage(0x7f);
        this.hudImages[4] = GameMain.getImage(0x80);
        this.hudImages[5] = GameMain.getImage(0x81);
        this.hudImages[6] = GameMain.getImage(0x82);
        this.hudImages[7] = GameMain.getImage(0x83);
        this.hudImages[8] = GameMain.getImage(0x84);
        this.hudImages[9] = GameMain.getImage(0x85);
        this.hudImages[13] = GameMain.getImage(0x7c);
        this.hudImages[12] = GameMain.getImage(0x7b);
        this.hudImages[10] = GameMain.getImage(0x7a);
        this.hudImages[11] = GameMain.getImage(0x9b);
        this.signImage = GameMain.getImage(0x86);
        this.bannerImage = null;

        // Track 0 keeps the level's back image but takes fixed mid and near images; paint() also
        // draws that mid image centred and unscrolled.
        switch (trackIndex) {
            case 0:
                this.backImage = GameMain.getImage(levelTable[base + 0]);
                this.midImage = GameMain.getImage(0x6e);
                this.nearImage = GameMain.getImage(0x67);
                break;
            default:

                this.backImage = GameMain.getImage(levelTable[base + 0]); // BACKGROUND
                this.midImage = GameMain.getImage(levelTable[base + 1]); // MID
                this.nearImage = GameMain.getImage(levelTable[base + 2]);

                break;
        }
        // Every gap in the table is zero or negative, so consecutive layers touch or overlap by
        // that many pixels.
        this.gapAfterFar = levelTable[base + 3];
        this.gapAfterMid = levelTable[base + 4];
        this.shadowColor = levelTable[base + 5];

        // Needs all three images loaded first. For heights 40, 30 and 20 with gaps -4 and -9, it
        // is 77.
        this.trackHeight = this.backImage.getHeight() + this.gapAfterFar + this.midImage.getHeight()
                + this.gapAfterMid + this.nearImage.getHeight();

        this.markerImage = GameMain.getImage(0x8c);
        this.auxImage = GameMain.getImage(0x8d);
        this.blockImage = GameMain.getImage(0x87);
        this.postImage = GameMain.getImage(0x89);
        this.progressImage = GameMain.getImage(0x8a);
        this.speedIconImage = GameMain.getImage(0x8b);

        this.digitImage = GameMain.getImage(0x93);

    }

    /**
     * Builds a stage for track 0..24: sets terrain, colours and scoring, loads images and track
     * data, derives checkpoints and creates the 35 cars. It must run before update() or paint(),
     * and a track outside 0..24 throws on the table lookups.
     */
    public final void setTrack(int track) {

        // One entry per track, in the same order as trackTable. Values of 80 or less (tracks 0, 13
        // and 19) space the start grid wider and start every car at lateral 32 instead of a random
        // value.
        short[] baseSpeeds = {
                0x08, 0xcb, 0xa7, 0xec, 0xbe,
                0xb8, 0xc8, 0xc5, 0xa5, 0xa1, 0xe5, 0xb4, 0xb3, 0x36, 0xc5,
                0xc4, 0xda, 0xbc, 0xd2, 0x37, 0x82, 0xf5, 0xfd,
                0xf6, 0xdc
        };

        trackIndex = (byte) track;
        baseSpeed = baseSpeeds[track];

        int tableBase = track * 3;

        int extra = 0;

        // Red unless the kind-0 branch below turns it green; markColor then also decides
        // pointsTable and scores.
        this.markColor = 0xff0000;

        int levelIndex;

        // Kind 1 uses level 2 and kind 2 uses level 3, both with red checkpoints. Kind 0 uses
        // level 4 on track 20 and otherwise level 0 or 1 by track parity, with green checkpoints
        // and the sprint table.
        switch (trackTable[tableBase + 2]) {
            case 1:

                terrainType = 2;
                levelIndex = 0x02;
                break;
            case 2:
                terrainType = 3;
                levelIndex = 0x03;
                break;
            default:
                terrainType = 0;

                switch (track) {
                    case 20:
                        levelIndex = 0x04;

                        break;
                    default:

                        // Example: track 4 (kind 0) gets level 0, and track 5 gets level 1.
                        levelIndex = track & 0x01;
                        break;
                }

                this.markColor = 0xff00;
                break;
        }


        // Green checkpoints score into sprint points with the sprint table; red ones score into
        // climb points with the climb table.
        if (this.markColor == 0xff00)
            this.pointsTable = sprintPointsTable;
        else
            this.pointsTable = climbPointsTable;

        if (this.markColor == 0xff00)
            this.scores = GameMain.sprintPoints;
        else
            this.scores = GameMain.climbPoints;

        loadLevelImages(levelIndex);

        try {

            byte[] trackBytes = null;
            // The resource holds a big-endian 16-bit segment count, read by readShort, followed by
            // two bytes per segment.
            byte[] rawBuffer = GameMain.loadTrackData(trackTable[tableBase]);
            DataInputStream rawStream = null;

            ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBuffer);

            rawStream = new DataInputStream(byteStream);

            short segmentCount = rawStream.readShort();

            // Integer steps run left to right, so the product is divided by segmentCount before
            // the speedSetting factor. Example: baseSpeed 203, 100 segments, speedSetting 1: 106575 /
            // 100 = 1065, times 4 = 4260 per frame. A zero segmentCount throws inside the try and
            // surfaces as the RuntimeException below.
            this.scrollSpeed = 525 * baseSpeed / segmentCount * (5 - GameMain.speedSetting);

            // A negative count makes this allocation throw NegativeArraySizeException, which is
            // reported through the catch below.
            trackBytes = new byte[segmentCount << 1];

            rawStream.read(trackBytes);

            trackData = trackBytes;

            // Example: 100 segments give trackLength 3200, startOffset 32 and finishOffset 3168.
            this.trackLength = (this.trackData.length >> 1) * 32;
            this.startOffset = 32;
            this.finishOffset = this.trackLength - this.startOffset;

        } catch (Exception e) {
            // The unchecked exception carries the text of the original one; fields assigned before
            // the failure keep their new values.
            throw new RuntimeException("Unable to load: " + e);
        }

        // Room for at most 16 flagged segments.
        int[] bonusOffsets = new int[16];
        int bonusCount = 0;
        int i;

        for (i = 0; i < this.trackData.length; i += 2) {
            // Bit 1 of a segment's flag byte puts a checkpoint at that segment's left edge.
            // Example: flagged segment 40 gives 1280 px. The << 16 >> 16 pair keeps only the low
            // 16 bits, sign-extended, which leaves offsets under 32768 unchanged.
            if ((this.trackData[i + 1] & 0x02) != 0) {
                int k = i >> 1;
                bonusOffsets[bonusCount] = (k * 32) << 16 >> 16;
                bonusCount++;
            }
        }

        // One extra slot so the finish is always the last checkpoint; a track with no flags gets
        // just {finishOffset}. A car's bonus field indexes the next entry it must reach.
        this.checkpoints = new int[bonusCount + 1];

        for (i = 0; i < bonusCount; i++) {
            this.checkpoints[i] = bonusOffsets[i];
        }

        this.checkpoints[i] = this.finishOffset;

        // Seven groups (slot 0..6) of five cars; carId equals the array index, and the group
        // number is carId / 5.
        this.cars = new Actor[35];

        int sprintLeader = 0;
        int climbLeader = 0;
        int overallLeader = 0;

        int teamRider = 0;

        i = 0;
        // startX is 16.16, and -0x280000 is 40 px behind the line; it drops by one grid gap per
        // car across all groups.
        int startX = -0x280000;
        for (int slot = 0; slot < 7; slot++) {

            // The sponsorTeam group restarts at -40 px and lines up at the front with group 0,
            // while later groups continue from the running value. Example with a 40-px gap and
            // sponsorTeam 3: group 0 at -40..-200, group 1 at -240..-400, group 2 at -40..-200,
            // group 3 from -240.
            if (slot == GameMain.sponsorTeam - 1)
                startX = -0x280000;

            for (int x = 0; x < 5; x++) {

                Unit unit = new Unit();
                this.cars[i] = unit;

                unit.carId = (byte) i;
                unit.distance = startX;

                // random.nextInt() % 64 lies in -63..63, so cars start up to 63 px either side of
                // 0; slow-base tracks put everyone at 32 px.
                if (baseSpeeds[trackIndex] > 80)
                    unit.lateralPos = GameMain.random.nextInt() % 64 << 16;
                else
                    unit.lateralPos = 0x200000;

                // 6 px per step in 16.16.
                unit.speed = 393216;
                unit.imageIndex = (byte) slot;

                // From track 21 on, the sponsorTeam group uses image 7 instead of its group
                // number; the leader images set below can still override it.
                if (slot == GameMain.sponsorTeam - 1 && track > 20)
                    unit.imageIndex = 7;

                // Raises the stored energy by 10 % in integer steps and writes it back to
                // GameMain.riderFitness, so the raise compounds on each setTrack(). Example: 300
                // becomes 330, then energy = 336 << 16. Values under 100 do not change.
                if (slot == GameMain.sponsorTeam - 1 && GameMain.riderFitness[0] != 0) {

                    GameMain.riderFitness[teamRider] += GameMain.riderFitness[teamRider] / 100 * 10;
                    unit.energy = (GameMain.riderFitness[teamRider] + 6) << 16;
                    teamRider++;
                } else {

                    // 50 << 16. The clamp in updateEnergy() brings cars of the current group down
                    // to 48 << 16 on its first pass.
                    unit.energy = 3276800;
                }

                // Bit 0 of flags makes update() step the car and paint() draw it. Mode 1 with
                // timer 0 is the state the other modes fall back to.
                unit.flags |= 1;
                unit.state = (byte) slot;
                unit.mode = 1;
                unit.modeTimer = 0;
                // 0 means the car has not finished this stage.
                GameMain.stageTimes[i] = 0;

                // Strict comparisons keep the lowest index on ties, so with all-zero tables every
                // leader stays car 0.
                if (GameMain.climbPoints[i] > GameMain.climbPoints[climbLeader])
                    climbLeader = i;

                if (GameMain.sprintPoints[i] > GameMain.sprintPoints[sprintLeader])
                    sprintLeader = i;

                if (GameMain.overallTimes[i] < GameMain.overallTimes[overallLeader])
                    overallLeader = i;

                i++;

                if (baseSpeeds[trackIndex] > 80)
                    startX -= 0x280000;
                else
                    startX -= 0x780000;

            }
        }

        // A classification with no points yet takes the overall leader as its leader.
        if (GameMain.sprintPoints[sprintLeader] == 0)
            sprintLeader = overallLeader;
        if (GameMain.climbPoints[climbLeader] == 0)
            climbLeader = overallLeader;

        this.podium = new Actor[4];

        // Leader images and podium entries are set only when overallTimes[0] is non-zero;
        // otherwise podium 0, 2 and 3 are null. The writes run sprint, climb, overall, so a car
        // leading more than one classification ends with image 7.
        if (GameMain.overallTimes[0] != 0) {
            ((Unit) this.cars[sprintLeader]).imageIndex = 9;
            ((Unit) this.cars[climbLeader]).imageIndex = 8;
            ((Unit) this.cars[overallLeader]).imageIndex = 7;
            this.podium[3] = this.cars[sprintLeader];
            this.podium[2] = this.cars[climbLeader];
            this.podium[0] = this.cars[overallLeader];
        } else {
            this.podium[0] = null;
            this.podium[2] = null;
            this.podium[3] = null;
        }

        // podium[1] is car 5 in every case.
        this.podium[1] = this.cars[5];
        // GameMain.playerTeam holds a carId here; the followed car starts at lateral 32 px.
        this.playerCar = (Unit) this.cars[GameMain.playerTeam];
        this.playerCar.lateralPos = 0x200000;
        // Both sort arrays start in carId order and are re-sorted in place by update().
        this.carsByPosition = new Actor[this.cars.length];
        for (int k = 0; k < this.carsByPosition.length; k++) {
            this.carsByPosition[k] = this.cars[k];
        }

        this.carsByDistance = new Unit[35];

        for (int k = 0; k < 35; k++) {
            this.carsByDistance[k] = (Unit) this.cars[k];
        }
    }

    /**
     * Returns the camera and the stage clock to zero; cars and track are untouched.
     */
    public final void reset() {

        this.cameraX = 0;
        this.totalDistance = 0;
    }

    /**
     * Insertion sort by ascending lateralPos, stable for equal values. It runs every 4 frames on
     * an array that is already mostly in order; paint() draws in this order, so cars later in it
     * appear on top.
     */
    private void sortByPosition() {
        for (int i = 1; i < this.carsByPosition.length; i++) {
            for (int j = i; j > 0 && this.carsByPosition[j].lateralPos < this.carsByPosition[j - 1].lateralPos; j--) {
                Actor tmp = this.carsByPosition[j];
                this.carsByPosition[j] = this.carsByPosition[j - 1];
                this.carsByPosition[j - 1] = tmp;
            }
        }
    }

    /**
     * Same insertion sort, but by descending distance, so index 0 is the car furthest along; the
     * index is the rank used for scoring and the HUD.
     */
    private void sortByDistance() {
        for (int i = 1; i < this.carsByDistance.length; i++) {
            for (int j = i; j > 0 && this.carsByDistance[j].distance > this.carsByDistance[j - 1].distance; j--) {
                Unit tmp = this.carsByDistance[j];
                this.carsByDistance[j] = this.carsByDistance[j - 1];
                this.carsByDistance[j - 1] = tmp;
            }
        }
    }

    /**
     * One simulation frame: apply the queued command to the followed car, step all active cars 1
     * to 4 times, re-sort, award checkpoint points, handle car switching and move the camera. When
     * the camera reaches the track end with the followed car finished, it settles the stage and
     * requests the next screen.
     */
    public final void update() {

        this.frameTick++;
        this.totalDistance += this.scrollSpeed;

        // Adds 1, 2, 3 and 4 in turn as frameTick advances, so 10 per four frames; frameCounter
        // also times the other groups' mode changes in updateEnergy().
        GameMain.frameCounter += (frameTick & 0x03) + 1;

        // Gives mode 7 for 60 frames when frameCounter hits 128 within a window of 4096, 8192 or
        // 16384 for logisticsLevel 0, 1 or 2. There is no such boost for logisticsLevel 3 and up.
        if (this.playerCar.modeTimer == 0 && GameMain.logisticsLevel < 3) {

            boolean specialBoost = false;
            switch (GameMain.logisticsLevel) {
                case 0:

                    if ((GameMain.frameCounter & 0x0fff) == 128)
                        specialBoost = true;
                    break;
                case 1:

                    if ((GameMain.frameCounter & 0x1fff) == 128)
                        specialBoost = true;
                    break;
                case 2:

                    if ((GameMain.frameCounter & 0x3fff) == 128)
                        specialBoost = true;
                    break;
                default:
                    specialBoost = false;
            }

            if (specialBoost) {

                this.playerCar.mode = 7;
                this.playerCar.modeTimer = 60;
            }
        }

        if ((GameMain.frameCounter & 0xfe) == 5 && this.playerCar.modeTimer == 0) {

            this.playerCar.mode = 6;
            this.playerCar.modeTimer = 60;
        }

        // While the followed car is in mode 6 or above, queued commands are ignored, but they are
        // still cleared below.
        if (this.playerCar.mode >= 6 && this.playerCar.mode != 2) {

        } else {
            switch (pendingCommand) {
                case 4:
                    this.playerCar.mode = 4;
                    this.playerCar.modeTimer = 60;
                    break;
                case 5:
                    if (boostActive == 1) {
                        this.playerCar.mode = 5;
                        // Mode 5 adds 9 px per step to speed (0x90000) and needs boostActive from
                        // the last menu-bar paint.
                        this.playerCar.speed += 0x90000;
                        this.playerCar.modeTimer = 0;
                    }
                    break;

                case 3:
                    // 300012 is about 4.58 in 16.16 units. Below it, mode 3 is refused, and
                    // updateEnergy() also forces mode 1.
                    if (this.playerCar.energy >= 300012) {

                        this.playerCar.mode = 3;
                        // Mode 3 adds 8 px per step to speed (0x80000).
                        this.playerCar.speed += 0x80000;
                        this.playerCar.modeTimer = 0;
                    }
                    break;
                case 1: // sets mode to 1
                    this.playerCar.mode = 1;
                    break;
                case 2:
                    // Mode 2 runs for 80 ticks of modeTimer and is not restarted while already
                    // active; paint() lets a car in mode 2 keep taking commands.
                    if (this.playerCar.mode != 2) {
                        this.playerCar.mode = 2;
                        this.playerCar.modeTimer = 80;
                    }
                    break;
            }

        }

        // Clearing both means each press yields one command; keyStates bits for car switching are
        // also dropped on a frame that carried a command.
        if (pendingCommand != 0) {
            pendingCommand = 0;
            GameMain.keyStates = 0;
        }

        // Actors step 4 times per frame at speedSetting 1, 3 at 2, 2 at 3 and once otherwise. Only
        // those with flag bit 0 set move.
        byte field = 1;
        if (GameMain.speedSetting == 3)
            field = 2;
        if (GameMain.speedSetting == 2)
            field = 3;
        if (GameMain.speedSetting == 1)
            field = 4;

        while (field > 0) {

            // Each pass steps every flagged car once, in carId order.
            for (int i = 0; i < cars.length; i++) {
                Actor object;
                if (((object = cars[i]).flags & 0x01) != 0)
                    object.update();
            }

            field--;
        }

        // With sorting every fourth frame, ranks and draw order can lag true positions by up to
        // three frames.
        if ((this.frameTick & 0x03) == 0) {
            sortByPosition();
            sortByDistance();

        }

        int j;
        // Every eighth frame, walk the cars leader first: record the followed car's rank and score
        // any checkpoint a car has reached. At most one checkpoint per car is scored per pass.
        if ((this.frameTick & 0x07) == 0) {

            for (int i = 0; i < this.carsByDistance.length; i++) {

                Unit object;
                if ((object = this.carsByDistance[i]) == this.playerCar)
                    playerRank = i;

                byte objectIndex = object.carId;

                if ((object.distance >> 16) >= this.startOffset) {

                    // bonus is the index of the next checkpoint; reaching its pixel offset scores
                    // pointsTable[rank], or 0 for ranks beyond the table. Example: rank 0 at a
                    // green checkpoint adds 35 to sprintPoints[carId].
                    if (object.bonus < this.checkpoints.length && (object.distance >> 16) >= this.checkpoints[object.bonus]) {

                        byte value = 0;
                        if (i < this.pointsTable.length)
                            value = this.pointsTable[i];

                        this.scores[objectIndex] += value;

                        object.bonus++;

                        if (object.bonus == this.checkpoints.length) {
                            // overshoot is how far past the finish the car is, in 16.16; dividing
                            // by speed >> 8 gives frames past times 256, and the time written is
                            // totalDistance less 50 per frame past. Example: 10 px past at 6 px
                            // per step: 655360 / 1536 = 426, >> 1 = 213, times 100 >> 8 = 83, so
                            // totalDistance - 83.
                            int overshoot = object.distance - (this.finishOffset << 16);
                            int framesPast = overshoot / (object.speed >> 8);

                            // A non-zero stageTimes entry marks the car as finished. Car
                            // switching, the menu bar and the minimap all skip such cars.
                            GameMain.stageTimes[objectIndex] = this.totalDistance
                                    - (100 * (framesPast >> 1) >> 8);
                        }
                    }
                } else {
                    // Cars not yet past startOffset are set to 15 px per step (0xf0000) on each
                    // scoring pass.
                    object.speed = 0xf0000;
                }
            }
        }

        // Switching the followed car needs keyStates bit 0 (previous) or bit 1 (next) and more
        // than 10 idle ticks. idleTicks is tested before it is incremented and is reset after a
        // switch, so there is at most one switch every 12 frames.
        if (this.idleTicks++ <= 10
                || (GameMain.keyStates & 0x01) == 0 && (GameMain.keyStates & 0x02) == 0) {
        } else {
            // Steps through the five cars of sponsorIndex, wrapping at both ends, and passes over
            // any car that has finished; after five steps every car has been tried.
            int tries = 0;
            do {
                j = this.playerCar.carId;

                if ((GameMain.keyStates & 0x01) != 0) {

                    j--;

                    if (j < GameMain.sponsorIndex * 5)
                        j = (GameMain.sponsorIndex + 1) * 5 - 1;
                }
                if ((GameMain.keyStates & 0x02) != 0) {

                    j++;

                    if (j >= (GameMain.sponsorIndex + 1) * 5)
                        j = GameMain.sponsorIndex * 5;
                }

                this.playerCar = (Unit) this.cars[j];

            } while (GameMain.stageTimes[this.playerCar.carId] != 0 && ++tries < 5);

            this.idleTicks = 0;

            // Changing the followed car restarts the banner state; finishedFlag drops to 0 if
            // bannerPhase had moved below 300.
            if (GameMain.playerTeam != this.playerCar.carId) {

                if (bannerPhase < 300)
                    finishedFlag = 0;

                bannerPhase = 300;
                bannerX = -400;
            }

            // playerTeam keeps the followed carId, which setTrack() reads again to choose the
            // followed car.
            GameMain.playerTeam = this.playerCar.carId;
        }

        focusIndex = this.playerCar.carId;
        // Puts the followed car 24 px from the left edge until the camera clamps.
        this.cameraX = (this.playerCar.distance >> 16) - 24;
        int cameraLimit = this.trackLength - this.screenWidth;

        // At the right end the camera stops, and the followed car can run on toward the screen
        // edge.
        if (this.cameraX > cameraLimit) {


            this.cameraX = cameraLimit;

            // Once the followed car has a finish time and the camera is at the end, every car
            // ranked behind it gets the time of the car ahead plus their gap in whole pixels. Each
            // such car is credited pointsTable[rank] for every checkpoint it has not reached.
            // Example: followed time 5000, next car 12 px back, the one after 3 px further: 5012
            // and 5015.
            if (GameMain.stageTimes[this.playerCar.carId] != 0) {

                int ahead = GameMain.stageTimes[this.playerCar.carId];
                for (j = playerRank + 1; j < this.carsByDistance.length; j++) {
                    Unit object = this.carsByDistance[j];

                    Unit carAhead = this.carsByDistance[j - 1];
                    ahead += (carAhead.distance - object.distance) >> 16;
                    GameMain.stageTimes[object.carId] = ahead;

                    while (object.bonus < this.checkpoints.length) {
                        if (j < this.pointsTable.length)
                            this.scores[object.carId] += this.pointsTable[j];
                        object.bonus++;
                    }
                }
                // Adds this stage's times to the running totals that setTrack() uses to pick
                // leaders, then asks GameMain for screen 26.
                for (j = 0; j < 35; j++)
                    GameMain.overallTimes[j] += GameMain.stageTimes[j];
                GameMain.requestedScreen = 0;
                GameMain.pendingScreen = 26;
            }

        } else if (this.cameraX < 0)
            this.cameraX = 0;
    }

    /**
     * Converts pixel x to a segment index clamped to 0..segments - 1. Java division truncates
     * toward zero, so -10 gives 0 and -40 gives -1 before the clamp; 5000 on a 100-segment track
     * clamps to 99.
     */
    public final int segmentIndex(int i) {
        int j;
        if ((j = i / 32) < 0)
            j = 0;

        if (j >= this.trackData.length >> 1)
            j = (this.trackData.length >> 1) - 1;

        return j;
    }

    /**
     * Elevation of segment i minus that of segment i - 1, both read as unsigned bytes; segment 0
     * has slope 0. There is no clamp, so i must be a valid segment index. The subtraction binds
     * before the shift, so the index read is (i - 1) * 2. Example: elevations 10 then 11 give 1.
     */
    public final int slopeAt(int i) {
        byte b;
        if (i == 0) {
            b = this.trackData[0];
        } else {
            b = this.trackData[i - 1 << 1];
        }

        int elevation = this.trackData[i << 1] & 0xff;

        return elevation - (b & 0xff);
    }

    /**
     * Extra vertical shift for the first, partial ground column. Only slopes -1 and 1 move it, by
     * one pixel per 4 px into the segment. Example: cameraX 75 on slope 1 gives 75 % 32 = 11, >> 2
     * = 2; on slope -1 it gives -11 / 4 = -2.
     */
    private int slopeOffset(int cameraX) {

        int slope = slopeAt(segmentIndex(cameraX));
        int offset = 0;

        switch (slope) {
            case -1:
                offset = -(cameraX % 32) / 4;
                break;
            case 1:
                offset = cameraX % 32 >> 2;
                break;
        }

        return offset;
    }

    /**
     * Ground height at pixel x, in 8 units per elevation step. With x clamped to the track, each
     * segment starts at the previous elevation times 8 and moves one unit per 4 px toward its own,
     * ending at elevation times 8 minus slope. Example: elevations 10 then 11: offset 0 gives 88 -
     * 8 = 80, and offset 16 gives 88 - 4 = 84.
     */
    private int heightAt(int i) {
        if (i < 0) {
            i = 0;
        } else if (i >= (this.trackData.length >> 1) * 32) {
            i = (this.trackData.length >> 1) * 32 - 1;
        }

        int h1 = ((trackData[segmentIndex(i) << 1] & 0xff) << 3);
        int h2 = slopeAt(segmentIndex(i)) * (8 - i % 32 / 4);

        return h1 - h2;
    }

    /**
     * Ground height at x relative to the ground at cameraX, negated so that higher ground gives a
     * smaller screen y. Example: 80 at the camera and 84 at x returns -4.
     */
    public final int relativeHeight(int i) {
        int j = heightAt(this.cameraX);
        return -(heightAt(i) - j);
    }

    /**
     * Draws pValue in 4-px glyphs spaced 5 px apart from pX and returns the number of digits
     * drawn. A non-zero place fixes the first divisor, so place 100 with value 7 draws 0, 0, 7.
     */
    private final int drawNumber(Graphics graphics, int pValue, int place, int pX, int pY) {
        int h = place;
        // place 0 means: start at the highest digit of the value
        if (place == 0) {
            // Finds the largest power of ten not above pValue, starting at 1000000. Example: 352
            // gives 100, so 3, 5 and 2 are drawn. The search stops at 1, so a pValue of 0 draws
            // one 0.
            for (h = 1000000; h > pValue && h > 1; h /= 10) ;
        }

        int digitCount;
        for (digitCount = 0; h != 0; h /= 10) {
            graphics.setClip(pX, pY, 4, 5);
            // pValue / h is the current digit; shifting the strip left 4 px per digit value puts
            // that glyph in the clip window. Anchor 20 is Graphics.TOP | LEFT.
            graphics.drawImage(this.digitImage, pX - pValue / h * 4, pY - 0, 20);
            // The clip is reset after each glyph so later drawing is not cut off.
            graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            pValue %= h;
            digitCount++;
            pX += 5;
        }
        return digitCount;
    }

    /**
     * Draws one 32-px ground column at pX whose surface top is pY, with its marker, fill and
     * lines. It returns the change in surface y for the next column, -8 per elevation step up,
     * which paint() adds to walk the surface across the screen.
     */
    private final int drawMarker(Graphics graphics, int segment, int pX, int pY) {
        int slope = slopeAt(segment);
        int markerHeight = slope * 8;
        // Selects the 32-px frame of blockImage for the slope: -1 gives 0, 0 gives 32 and 1 gives
        // 64.
        int halfMarker = 32 * (slope + 1);

        // Flat and rising columns are drawn from 7 px higher than falling ones.
        int shaftTopOffset = (slope == -1) ? 0 : 7;

        int topY = pY - shaftTopOffset;
        if (slope == 0) {
            graphics.drawImage(this.markerImage, pX, topY + 17, 20);
        } else {
            graphics.drawImage(this.markerImage, pX, topY + 10, 20);
        }

        int midY = topY + (slope == 0 ? 17 : 10) + markerImage.getHeight();

        graphics.setColor(0x6f6f6f);
        // Grey fill from just below the marker down to y screenHeight - panelHeight.
        graphics.fillRect(pX, midY, 32, (screenHeight - panelHeight) - midY);

        // The top 17 rows of the slope's frame form the visible surface.
        graphics.setClip(pX, topY, 32, 17);
        graphics.drawImage(this.blockImage, pX - halfMarker, topY - 0, 20);
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        // Sign near the start and the end of the track
        if ((segment <= (this.finishOffset / 32) - 20) && segment >= 15) {
        } else {
            // Example: with finishOffset 3168 (segment 99), signs show on segments 0..14 and 80
            // onward, except on track 0.
            if (trackIndex != 0) {
                graphics.drawImage(this.signImage, pX, topY + 15 - 23, 20);
            }
        }

        int stripLen = 74;

        int bonusAddr = 1 + (segment << 1);

        // A 9-row slice of the same frame, taken from row 17, is drawn 74 px below the column top.
        int cutY = topY + stripLen;

        graphics.setClip(pX, cutY, 32, 9);
        graphics.drawImage(this.blockImage, pX - halfMarker, cutY - 17, 20);
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        // =====================================================================
        // Start and finish lines
        // =====================================================================
        if ((segment == (this.startOffset / 32)) || (segment == (finishOffset / 32))) {
            // White 3-px bar, 64 px tall, on the start segment and on the finish segment.
            graphics.setColor(0xffffff);
            graphics.fillRect(pX, topY + 17, 3, 64);
        }

        // Checkpoint columns get a 1-px line in markColor, green or red as set by setTrack().
        if ((this.trackData[bonusAddr] & 0x02) != 0) {

            graphics.setColor(markColor);
            graphics.drawLine(pX, topY + 17, pX, topY + 17 + 64);
        }

        return -markerHeight;
    }

    /**
     * Draws one frame below a 28-px HUD strip: scenery, ground, decorations, cars, overlays and
     * the bottom bar, then the HUD. It also handles the bar, margin and command keys, so input and
     * drawing share this call, and it runs the energy model through applyDifficulty() before
     * drawing.
     */
    public final void paint(Graphics graphics) {

        this.blinkTimer++;
        this.animTick++;

        // The play area starts 28 px down and is clipped above the bottom bar.
        graphics.translate(0, 28);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight - panelHeight - 28);

        applyDifficulty();

        // sky
        graphics.setColor(0x84DEFF);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight >> 1);

        int screenWidth = this.screenWidth;

        Image backImg = this.backImage;

        int backH = backImg.getHeight();

        int dy;
        int nearImgWidth;

        // dy is the back layer's top: half the play area minus the layer stack minus the followed
        // car's lateral pixels, so a larger lateralPos lifts all the scenery. The layer is skipped
        // when its bottom is above the screen.
        if ((dy = ((this.screenHeight - panelHeight) >> 1) - this.trackHeight - (this.playerCar.lateralPos >> 16)) + backH > 0) {

            int backW = backImg.getWidth();

            // The back layer scrolls at one eighth of cameraX. Example: cameraX 800 with a 240-px
            // tile gives 100 % 240 = 100, so tiles start at x -100.
            int x = -((this.cameraX >> 3) % backW);

            while (x < screenWidth) {
                graphics.drawImage(backImg, x, dy, 20);
                x += backW;
            }
        }

        int nearY;
        int nearImgH;

        // Tracks 0 and 20 draw the mid image once, centred and fixed, and place the near layer 36
        // px plus the gap below it rather than the mid image's height.
        if (trackIndex == 0 || trackIndex == 0x14) {

            int midY;
            // midY is assigned inside the test, so it is set even when the mid image is off
            // screen.
            if ((midY = dy + (backH + this.gapAfterFar)) + 50 > 0) {
                int y = midY + 6;

                if (trackIndex == 0) {
                    y = y + 16;
                }
                graphics.drawImage(this.midImage, (this.screenWidth >> 1) - (midImage.getWidth() >> 1), y, 0);
            }

            nearY = midY + (36 + this.gapAfterMid);

            nearImgWidth = this.nearImage.getWidth();
            nearImgH = this.nearImage.getHeight();

            // The near layer scrolls at half of cameraX and is drawn 6 px below nearY, while the
            // horizon still uses nearY.
            int x = -((this.cameraX >> 1) % nearImgWidth);

            while (x < screenWidth) {
                graphics.drawImage(this.nearImage, x, nearY + 6, 20);

                x += nearImgWidth;
            }
        } else {
            // === PARALLAX LAYER 2 (mid) ======================================
            // Scrolls at a quarter of the camera speed.
            int midY = dy + (backH + this.gapAfterFar);
            int farHeight = this.midImage.getHeight();
            if (midY + farHeight > 0) {
                int tileW = this.midImage.getWidth();

                int x = -((this.cameraX >> 2) % tileW);
                while (x < screenWidth) {
                    graphics.drawImage(this.midImage, x, midY, 20);
                    x += tileW;
                }
            }

            // === PARALLAX LAYER 3 (near) =====================================
            nearY = midY + (farHeight + this.gapAfterMid);
            int tileW = this.nearImage.getWidth();
            nearImgH = this.nearImage.getHeight();
            if (nearY + nearImgH > 0) {
                int x = -((this.cameraX >> 1) % tileW); // scroll speed = cameraX / 2

                while (x < screenWidth) {
                    graphics.drawImage(this.nearImage, x, nearY, 20);
                    x += tileW;
                }
            }
        }

        int horizonWorldY = nearY + nearImgH; // screen Y of the horizon line

        // Baseline used by the roadside decorations.
        this.horizonY = horizonWorldY + 10 + 1;

        // === GROUND / ROADSIDE SEGMENT TILING ============================
        // Walk across the screen in 32-pixel column slices.
        // For each slice:
        //   1. Fill with the level's ground colour down to the segment's height.
        //   2. Call drawMarker() to draw the segment.
        int tileX = -(this.cameraX % 32);
        // The first column usually starts part-way into its segment, so slopeOffset() shifts the
        // starting surface by up to 7 px.
        int prevHorizon = horizonWorldY + slopeOffset(this.cameraX);
        int startX;

        // startX is the segment index of each column. The ground colour fills from the horizon to
        // 10 px below the column's surface before drawMarker() draws over it.
        for (startX = this.cameraX / 32; tileX < screenWidth; startX++) {
            graphics.setColor(this.shadowColor);
            graphics.fillRect(tileX, horizonWorldY, 32, prevHorizon - horizonWorldY + 10);
            prevHorizon += drawMarker(graphics, startX, tileX, prevHorizon);
            tileX += 32;
        }

        if (trackIndex != 0) {
            drawTrees(graphics, screenWidth);
        }

        // chaseCar is picked or pulled only while the followed car is in mode 2.
        if (this.playerCar.mode == 2) {
            chooseRival();

        } else {
            this.chaseCar = null;
        }

        for (int idx = 0; idx < this.carsByPosition.length; idx++) {
            Actor objectBase;
            int screenX;

            // Cars are drawn in lateral order, only when active and from 10 px left of the screen
            // to 5 px past its right edge.
            if ((screenX = ((objectBase = this.carsByPosition[idx]).distance >> 16) - this.cameraX) + 10 > 0 && screenX - 5 < this.screenWidth && (objectBase.flags & 1) != 0) {
                this.carsByPosition[idx].draw(graphics);
            }
        }

        if (trackIndex != 0) {
            drawBanner(graphics, tileX, screenWidth);
        }

        // Key 0 pressed while the leaderboard is open closes it: the key is consumed and the timer
        // cleared before the draw test below.
        if (GameMain.heldKey == 0 && leaderboardTimer != 0) {

            GameMain.heldKey = 127;
            leaderboardTimer = 0;
        }

        // =====================================================================
        // Draw the leaderboard overlay when key 0 was pressed or the
        // leaderboard timer is running.
        // =====================================================================
        if (GameMain.heldKey == 0 || leaderboardTimer != 0) {
            drawLeaderboard(graphics);
        }

        // Margin keys 35 and 42 change playerCar.margin by 10 only while the bar key is not
        // latched and the game is not paused. A decrease needs more than 9 and an increase needs
        // less than 90, so a margin inside 0..99 stays inside it.
        if (barKeyLatch == 0 && !GameMain.paused) {
            if (GameMain.heldKey == 35 && playerCar.margin > 9) {
                this.blinkTimer = 15;

                GameMain.heldKey = 127;
                playerCar.margin -= 10;
            }

            if (GameMain.heldKey == 42 && playerCar.margin < 90) {
                this.blinkTimer = 15;

                GameMain.heldKey = 127;
                playerCar.margin += 10;
            }
        }

        // =====================================================================
        // Key 64 switches between the action bar and the menu bar
        // =====================================================================
        if ((GameMain.keyStates & 64) != 0 || GameMain.keyPressed == 64) {

            // barKeyLatch latches while key 64 is held, so each press advances drawPhase once.
            if (barKeyLatch == 0) {
                GameMain.heldKey = 127;
                this.drawPhase++;
                barKeyLatch = 1;
                blinkTimer = 15;
                GameMain.keyStates = 0;
            }

        } else {
            barKeyLatch = 0;
        }

        // =====================================================================
        // Translate pending key codes into race commands.
        // =====================================================================
        if ((this.drawPhase & 0x01) == 1 && !GameMain.paused) {

            // Commands are taken only while the current mode's timer is under 5 or the car is in
            // mode 2. A sound plays only when the queued command changes, so a held key does not
            // repeat it.
            if (this.playerCar.modeTimer < 5 || this.playerCar.mode == 2) {

                switch (GameMain.heldKey) {

                    case 1:
                        pendingCommand = 1;
                        break;
                    case 2:
                        if (pendingCommand != 2) {

                            // Command 2 needs overtakeReady, which drawMenuBar() refreshes on each
                            // paint once its image is loaded.
                            if (overtakeReady == 1)
                                playSound(2);
                        }

                        if (overtakeReady == 1 && pendingCommand != 2) {
                            pendingCommand = 2;
                        }
                        break;
                    case 3:
                        if (pendingCommand != 3) {

                            playSound(1);
                        }
                        pendingCommand = 3;
                        break;
                    case 7:
                        if (pendingCommand != 4) {
                            playSound(3);
                        }
                        pendingCommand = 4;
                        break;

                    case 9:
                        if (pendingCommand != 5) {
                            playSound(1);
                        }
                        pendingCommand = 5;
                        break;
                }
            }

            // In the menu phase every key is consumed, whether or not it became a command.
            GameMain.heldKey = 127;
        } else {
            // In the action phase no command stays queued.
            pendingCommand = 0;
        }

        switch (this.drawPhase & 0x01) {
            case 0: // even phase: action bar
                drawActionBar(graphics);
                break;

            case 1: // odd phase: menu bar
                // 84000000 is about 1281.7 px in 16.16 units. Boost is offered only within that
                // distance of the finish and with energy at least 300012; otherwise the last
                // value is kept.
                int distanceToFinish = (this.finishOffset << 16) - this.playerCar.distance;

                if (this.playerCar.energy >= 300012 && distanceToFinish < 84000000)
                    this.boostActive = 1;
                else
                    boostActive = 0;

                this.drawMenuBar(graphics);
                break;
        }

        // Restore graphics translation and hand off to the HUD overlay.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        drawHud(graphics);

        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // GameMain.redrawFlag is cleared after each full paint.
        GameMain.redrawFlag = 0;
    }

    /**
     * While a chaseCar is set, keeps it between about 40 and 143 px ahead of the followed car,
     * eases it toward the same lateral position and feeds the followed car energy; otherwise it
     * looks for one. In 16.16, 9400000 is about 143.4 px, 2900000 about 44.3 px, 2600000 about
     * 39.7 px and 500000 about 7.6 px.
     */
    private void chooseRival() {

        if (this.chaseCar != null) {

            int playerDistance = this.playerCar.distance;
            int playerLateral = this.playerCar.lateralPos;

            if (this.chaseCar.distance > (playerDistance + 9400000)) {
                this.chaseCar.distance = (playerDistance + 9400000);
            }

            // More than 44.3 px ahead, it drops back 7.6 px per paint; at or under that, even
            // behind, it is set to 39.7 px ahead.
            if (this.chaseCar.distance > (playerDistance + 2900000)) {
                this.chaseCar.distance -= 500000;
            } else {
                this.chaseCar.distance = (playerDistance + 2600000);
            }

            // 65000 is just under 1 px, so the lateral gap closes by about a pixel per paint.
            if (this.chaseCar.lateralPos > playerLateral) {
                this.chaseCar.lateralPos -= 65000;
            } else {
                this.chaseCar.lateralPos += 65000;
            }

            // speed >> 14 is speed in quarter pixels, and shifted left by 6 it is the energy added
            // per paint. Example: 6 px per step gives 24, adding 1536, about 0.023 energy.
            int speedFactor = this.playerCar.speed >> 14;
            this.playerCar.energy += (speedFactor << 6);
        } else {
            // Takes the first sponsorTeam-group car in carId order that is more than 39.7 px
            // ahead; the pull starts on the next paint.
            for (byte carIndex = 0; carIndex < 35 && this.chaseCar == null; carIndex++) {
                Unit teamCar = (Unit) this.cars[carIndex];

                if (((GameMain.sponsorTeam - 1) == teamCar.state) && (teamCar.distance > (this.playerCar.distance + 2600000)))
                    this.chaseCar = (Unit) this.cars[carIndex];
            }
        }
    }

    /**
     * One step of energy bookkeeping for every car, in 16.16 units. Only cars of the current
     * stage's group (i / 5 + 1 == sponsorTeam) are clamped and copied into riderFitness[0..4] as
     * whole numbers.
     */
    private void updateEnergy() {
        // Index into riderFitness for the sponsorTeam group's cars, 0..4 in carId order.
        byte carIndex = 0;

        for (byte i = 0; i < 35; i++) {
            Unit car = (Unit) this.cars[i];

            // Speed in quarter pixels; each drain and gain below is a multiple of it shifted left
            // by 8. Example: 6 px per step gives 24, so the base drain is 6144, about 0.094 per
            // call.
            int speedFactor = car.speed >> 14;

            // At or below 300012, every car not in mode 4 or 2 falls back to mode 1.
            if (car.energy <= 300012 && car.mode != 4 && car.mode != 2) {
                car.mode = 1;
                car.modeTimer = 0;
            }

            // Cars outside the sponsorTeam group run their own mode timer. At 0 they return to
            // mode 1; when frameCounter's low 6 bits equal their index they take mode 4 for 60
            // calls, and when the low 7 bits match they take mode 3 instead.
            if (car.state != (GameMain.sponsorTeam - 1)) {
                if (car.modeTimer > 0)
                    car.modeTimer--;
                else {
                    car.mode = 1;

                    if ((GameMain.frameCounter & 0x3f) == i) {
                        car.modeTimer = 60;
                        car.mode = 4;
                    }
                    if ((GameMain.frameCounter & 0x7f) == i) {
                        car.modeTimer = 60;
                        car.mode = 3;
                    }

                }
            }

            // Each skipped purchase takes 8164, about 0.125, from every sponsorTeam-group car per
            // call.
            if (GameMain.skippedPurchases > 0) {
                if (car.state == (GameMain.sponsorTeam - 1)) {
                    car.energy -= 8164 * GameMain.skippedPurchases;
                }
            }

            // The drain applies above 4.5 (294912), except in mode 4. Slope 1 adds twice the base;
            // with slope other than -1, mode 3 adds four times and mode 5 eight times.
            if (car.mode != 4 && car.energy > 294912) {
                if ((car.slope + 1) == 2)
                    car.energy -= (speedFactor << 8) << 1;

                car.energy -= speedFactor << 8;

                if ((car.slope + 1) != 0) {
                    if (car.mode == 3) {
                        car.energy -= ((speedFactor << 8) << 2);
                    }

                    if (car.mode == 5) {
                        car.energy -= ((speedFactor << 8) << 3);
                    }
                }
            }

            // Recovery below 50: mode 4 adds 131070 (about 2.0), and mode 1 with margin 50 or more
            // adds 65535 (about 1.0) per call.
            if (((car.mode == 4) || (car.margin >= 50 && car.mode == 1)) && 50 > (car.energy >> 16)) {
                if (car.mode == 4)
                    car.energy += 131070;
                else
                    car.energy += 65535;
            }

            // Same group as the state test above, since setTrack() sets state to i / 5.
            if ((i / 5) + 1 == GameMain.sponsorTeam) {

                // Each GameMain bonus above 7 gives back twice the base drain: kind 0 uses
                // plainBonus and timeTrialBonus, kind 1 mountainBonus, and kind 2 both
                // mountainBonus and plainBonus.
                switch (terrainType) {

                    case 0:

                        if (GameMain.plainBonus > 7)
                            car.energy += (speedFactor << 8) << 1;

                        if (GameMain.timeTrialBonus > 7)
                            car.energy += (speedFactor << 8) << 1;

                        break;

                    case 2:

                        if (GameMain.mountainBonus > 7)
                            car.energy += (speedFactor << 8) << 1;
                        break;

                    case 3:

                        if (GameMain.mountainBonus > 7)
                            car.energy += (speedFactor << 8) << 1;

                        if (GameMain.plainBonus > 7)
                            car.energy += (speedFactor << 8) << 1;

                        break;

                }

                // 262144 is 4 << 16 and 3145728 is 48 << 16; the whole part stored in riderFitness
                // is what the next setTrack() raises and loads as energy.
                if (car.energy < 262144)
                    car.energy = 262144;

                if (car.energy > 3145728)
                    car.energy = 3145728;

                GameMain.riderFitness[carIndex] = car.energy >> 16;
                carIndex++;
            }
        }

    }

    private void applyDifficulty() {

        // Runs only on paints where animTick's low four bits are zero and the game is not paused,
        // which is once every 16 paints.
        if (!GameMain.paused && (this.animTick & 15) == 0) {
            // No breaks, so each case runs its own two calls and every case below it. Difficulty 1
            // gives 8 updateEnergy() calls, 2 gives 6, 3 gives 4, 4 gives 2, and any other value
            // gives none.
            switch (GameMain.speedSetting) {
                case 1:
                    updateEnergy();
                    updateEnergy();
                case 2:
                    updateEnergy();
                    updateEnergy();
                case 3:
                    updateEnergy();
                    updateEnergy();
                case 4:
                    updateEnergy();
                    updateEnergy();
            }
        }
    }

    /**
     * Draws the 28-px top strip from the followed car: rank out of 35, energy bar and rider name
     * on the left, speed and remaining distance with fixed glyph slices on the right, and an
     * energy icon.
     */
    private void drawHud(Graphics graphics) {

        graphics.setColor(0xa0a0b8);
        graphics.fillRect(0, 0, this.screenWidth, 28);
        graphics.setColor(0x444444);
        graphics.drawRect(0, 27, this.screenWidth, 1);

        // The rank is shown 1-based, starting at x 62.
        drawNumber(graphics, this.playerRank + 1, 0, 62, 1);

        graphics.setClip(71, 1, 4, 5);
        // A fixed slice of digitImage in a 4-px window at x 71, between the rank and the field
        // size.
        graphics.drawImage(this.digitImage, 18, 1, 20);
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        drawNumber(graphics, 35, 0, 77, 1);

        graphics.setColor(0);
        graphics.drawRect(16, 1, 43, 5);

        int barWidth;
        // The bar is 43 px at energy 50. Example: (43 << 16) / 50 = 56360, and at 48 that gives
        // 41 px.
        if ((barWidth = ((barLevel + 1 << 16) / 50 * (this.playerCar.energy >> 16)) >> 16) > 0) {
            graphics.setClip(17, 2, barWidth, 4);
            graphics.drawImage(this.progressImage, 17, 2, 20);
            graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        }

        graphics.drawString(GameMain.riderName(this.playerCar.carId), 16, 8, 0);

        // Speed in quarter pixels per step.
        drawNumber(graphics, this.playerCar.speed >> 14, 0, this.screenWidth - 32, 2);

        graphics.setClip(this.screenWidth - 18, 2, 17, 5);
        graphics.drawImage(this.digitImage, this.screenWidth - 18 - 44, 2, 20);
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        graphics.setClip(this.screenWidth - 40, 2, 6, 5);
        graphics.drawImage(this.digitImage, this.screenWidth - 40 - 68, 2, 20);
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        // Counts down from baseSpeed as the car advances, one unit per finishOffset / baseSpeed
        // px. Example: finishOffset 3168 and baseSpeed 203 give 15 px per unit, so at 1500 px it
        // shows 203 - 100 = 103; it never shows less than 1.
        int remainingKm = this.baseSpeed - (this.playerCar.distance >> 16) / (this.finishOffset / this.baseSpeed);

        if (remainingKm < 1) {
            remainingKm = 1;
        }

        drawNumber(graphics, remainingKm, 0, this.screenWidth - 32, 9);

        graphics.setClip(this.screenWidth - 16, 9, 10, 5);
        graphics.drawImage(this.digitImage, this.screenWidth - 16 - 44, 9, 20);
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        graphics.setClip(this.screenWidth - 40, 9, 6, 5);
        graphics.drawImage(this.digitImage, this.screenWidth - 40 - 62, 9, 20);
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        // Icon frame 0 below 20 units (0x140000), 2 above 36.75 (0x24c000) and 1 in between; each
        // frame is 10 px wide.
        int energyTier = 1;

        if (this.playerCar.energy < 0x140000) {
            energyTier = 0;
        }
        if (this.playerCar.energy > 0x24c000) {
            energyTier = 2;
        }

        graphics.setClip(2, 2, 10, 11);
        graphics.drawImage(this.speedIconImage, 2 - 10 * energyTier, 2, 20);
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
    }

    /**
     * The first call only loads the bar image. Later calls recompute overtakeReady, fill the panel
     * and mark the buttons: yellow for the current mode, red for boost when boostActive is 0, and
     * red for the mode-2 button when the followed car leads or overtakeReady is 0.
     */
    private void drawMenuBar(Graphics graphics) {

        String[] rightLabels = new String[]{"Back", "Retour", "Zur\u00fcck", "Atr\u00e1s", "Torna", "Terug"};
        String[] leftLabels = new String[]{"Menu", "Menu", "Men\u00fc", "Men\u00fa", "Menu", "Menu"};

        if (this.menuBarImage == null) {
            this.menuBarImage = GameMain.getImage(0x6f);
            this.blinkTimer--;
        } else {

            this.overtakeReady = 0;
            for (byte carIndex = 0; carIndex < 35; carIndex++) {


                Unit teamCar = this.carsByDistance[carIndex];

                // A car counts when it is in the sponsorTeam group, has no finish time and ranks
                // ahead of the followed car.
                if (((GameMain.sponsorTeam - 1) == teamCar.state) && GameMain.stageTimes[teamCar.carId] == 0 && (carIndex + 1) < (playerRank + 1)) {
                    this.overtakeReady = 1;
                }

            }

            graphics.setClip(0, (this.screenHeight - panelHeight) - 28, this.screenWidth, panelHeight);
            // From here y 0 is the panel top, at screen y screenHeight - panelHeight inside the
            // 28-px offset set by paint().
            graphics.translate(0, (this.screenHeight - panelHeight) - 28);

            graphics.setColor(10526904);
            graphics.fillRect(0, 0, screenWidth, panelHeight);

            graphics.setColor(4473924);
            graphics.drawRect(0, 0, screenWidth, 1);

            graphics.setColor(16776960);

            if (detailLevel == 2) {
                // x offsets from screen centre for modes 0..7; the highlight is indexed by
                // playerCar.mode, so the mode must stay within 0..7.
                byte[] buttons = new byte[]{-84, -84, -49, -14, 22, 56, -84, -84};

                graphics.fillRect((screenWidth >> 1) + buttons[playerCar.mode], 2, 28, 25);

                if (boostActive == 0) {
                    graphics.setColor(16711680);
                    graphics.fillRect((screenWidth >> 1) + buttons[5], 2, 28, 25);
                }

                if ((playerRank + 1) < 2 || overtakeReady == 0) {
                    graphics.setColor(16711680);
                    graphics.fillRect((screenWidth >> 1) + buttons[2], 2, 28, 25);
                }
                graphics.drawImage(this.menuBarImage, (screenWidth >> 1) - (this.menuBarImage.getWidth() >> 1), 1, 0);
            } else {
                byte[] buttons = new byte[]{-60, -60, -35, -10, 16, 40, -60, -60};

                graphics.fillRect((screenWidth >> 1) + buttons[playerCar.mode], 3, 21, 23);

                if (boostActive == 0) {
                    graphics.setColor(16711680);
                    graphics.fillRect((screenWidth >> 1) + buttons[5], 3, 21, 23);
                }

                if ((playerRank + 1) < 2 || overtakeReady == 0) {
                    graphics.setColor(16711680);
                    graphics.fillRect((screenWidth >> 1) + buttons[2], 3, 21, 23);
                }
                graphics.drawImage(this.menuBarImage, (screenWidth >> 1) - (this.menuBarImage.getWidth() >> 1), 1, 0);
            }

            graphics.setColor(0);
            // Label arrays are indexed by GameMain.language, 0..5.
            drawButtonLabels(graphics, leftLabels[GameMain.language], rightLabels[GameMain.language]);

        }
    }

    /**
     * The first call only loads the bar image. Later calls fill the panel, show the margin gauge
     * and its value, and draw a progress strip with one mark per unfinished sponsorTeam-group car,
     * coloured by energy, plus the rank number at one of the marks.
     */
    private void drawActionBar(Graphics graphics) {
        String[] rightLabels = new String[]{"Action", "Action", "Action", "Acci\u00f3n", "Azione", "Actie"};
        String[] leftLabels = new String[]{"Menu", "Menu", "Men\u00fc", "Men\u00fa", "Menu", "Menu"};

        if (this.actionBarImage == null) {
            this.actionBarImage = GameMain.getImage(0x70);
            this.blinkTimer--;
        } else {

            graphics.setClip(0, (this.screenHeight - panelHeight) - 28, this.screenWidth, panelHeight);
            graphics.translate(0, (this.screenHeight - panelHeight) - 28);

            graphics.setColor(10526904);
            graphics.fillRect(0, 0, screenWidth, panelHeight);

            graphics.setColor(4473924);
            graphics.fillRect(0, 0, screenWidth, 1);

            graphics.drawImage(this.actionBarImage, (screenWidth >> 1) - (actionBarImage.getWidth() >> 1), panelHeight - 40, 0);

            int effortBarX = 56;
            // The white gauge is margin / 2 wide and ends 50 px after offset 56. Example: margin
            // 60 gives barGap 20, so a 30-px bar from offset 76.
            int barGap = 50 - (playerCar.margin >> 1);

            graphics.setColor(0xffffff);
            graphics.fillRect((this.screenWidth >> 1) - (this.actionBarImage.getWidth() >> 1) + effortBarX + barGap, panelHeight - 36, 50 - barGap, 7);

            // Shows 100 - margin.
            drawNumber(graphics, 100 - playerCar.margin, 0, (screenWidth >> 1) + 15, panelHeight - 35);
            graphics.setColor(0);

            drawButtonLabels(graphics, leftLabels[GameMain.language], rightLabels[GameMain.language]);

            for (byte carIndex = 0; carIndex < 35; carIndex++) {
                Unit teamCar = this.carsByDistance[carIndex];
                if ((GameMain.sponsorTeam - 1) == teamCar.state) {
                    int teamCarX;
                    // Maps track x onto 120 px starting at centre - 63, dividing by finishOffset /
                    // 120. Example: finishOffset 3168 gives 26 px per strip pixel, so 1300 px
                    // lands at centre - 13; cars behind the line are held at the left end.
                    if ((teamCarX = (this.screenWidth >> 1) - 63 + (teamCar.distance >> 16) / (this.finishOffset / 120)) < ((this.screenWidth >> 1) - 63)) {
                        teamCarX = ((this.screenWidth >> 1) - 63);
                    }

                    if (GameMain.stageTimes[teamCar.carId] == 0) {

                        // The rank number is drawn only for the car at index playerRank of
                        // carsByDistance.
                        if (carIndex + 1 == playerRank + 1) {
                            drawNumber(graphics, carIndex + 1, 0, teamCarX - 4, panelHeight - 24);
                        }

                        // Yellow, orange below 36.75 units, red below 20.
                        graphics.setColor(16776960);
                        if (teamCar.energy < 0x24c000)
                            graphics.setColor(0xff8000);
                        if (teamCar.energy < 0x140000)
                            graphics.setColor(0xff0000);

                        graphics.fillRect(teamCarX, panelHeight - 19, 2, 5);
                    }
                }
            }
        }
    }

    /**
     * Covers the screen in orange with the names of the first three cars by distance. Opening sets
     * the timer to 40 and each later paint counts it down, so the overlay stays until the timer
     * returns to 0 or key 0 closes it.
     */
    private void drawLeaderboard(Graphics graphics) {

        // Sets the held key to 127, the value this class writes whenever it consumes a key.
        GameMain.heldKey = 127;

        // Count down the leaderboard timer while the leaderboard is displayed.
        if (leaderboardTimer == 0) {
            leaderboardTimer = 40;
        } else {
            leaderboardTimer--;
        }

        // Fill the screen with the orange overlay.
        graphics.setColor(16233728);
        graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        byte carOneId = carsByDistance[0].carId;
        byte carTwoId = carsByDistance[1].carId;

        byte carThreeId = carsByDistance[2].carId;

        // Draw the names of the first three cars.
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("1 - ").append(GameMain.riderName(carOneId)).toString(), 3, ((GameMain.screenHeight >> 1) - 51), 0);
        graphics.drawString(new StringBuffer().append("2 - ").append(GameMain.riderName(carTwoId)).toString(), 2, ((GameMain.screenHeight >> 1) - 36), 0);
        graphics.drawString(new StringBuffer().append("3 - ").append(GameMain.riderName(carThreeId)).toString(), 2, ((GameMain.screenHeight >> 1) - 21), 0);
    }

    /**
     * width is the screen width and bounds the tiling. Trees repeat every 345 px and scroll
     * at 1.5 times the camera.
     */
    private void drawTrees(Graphics graphics, int width) {

        int noneVisible = 1;
        // Wraps the 1.5x camera scroll into one 345-px period, so the first tree starts at or left
        // of x 0.
        for (int treeX = -((this.cameraX + (this.cameraX >> 1)) % 345); treeX < width; treeX += 345) {
            // A tree is drawn only at detailLevel 2 and when some of its 45 px is on screen.
            if (treeX + 45 >= 0 && treeX <= this.screenWidth && detailLevel >= 2) {
                // Base y is 65 px below horizonY, moved by the ground height at the tree's world
                // x.
                int treeY = this.horizonY + relativeHeight(this.cameraX + (treeX)) + 64 + 1;

                // The first visible pass loads both strips and draws nothing.
                if (this.sparkFrameA == null || this.sparkFrameB == null) {
                    this.sparkFrameA = GameMain.getImage(0x6b);
                    this.sparkFrameB = GameMain.getImage(0x6c);
                } else {

                    this.sparkTimer++;
                    // Low four bits 0..6 show strip A and 7..15 strip B; sparkFrame picks a 15-px
                    // column, with 37 rows starting 106 px above the base.
                    if ((this.sparkTimer & 15) < 7) {

                        int treeWidth = 15;

                        graphics.setClip(treeX, treeY - 106, treeWidth, 37);
                        graphics.drawImage(this.sparkFrameA, treeX - treeWidth * this.sparkFrame, treeY - 106 - 0, 20);
                        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                    }

                    if ((this.sparkTimer & 15) > 6) {

                        int treeWidth = 15;

                        graphics.setClip(treeX, treeY - 106, treeWidth, 37);
                        graphics.drawImage(this.sparkFrameB, treeX - treeWidth * this.sparkFrame, treeY - 106 - 0, 20);
                        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                    }
                }

                noneVisible = 0;
            }
        }

        // Advance the animation only while it is off screen.
        if (noneVisible == 1) {
            this.sparkFrame++;

            if (this.sparkFrame > 12)
                this.sparkFrame = 0;
        }

        // Signs every 500 px on the same scroll, except on terrainType 2; anchor 33 is
        // Graphics.BOTTOM | HCENTER.
        if (this.terrainType != 2) {
            for (int signX = -((this.cameraX + (this.cameraX >> 1)) % 500); signX < width; signX += 500) {

                if (signX + 28 >= 0 && signX <= this.screenWidth) {

                    int treeY = this.horizonY + relativeHeight(this.cameraX + signX) + 64 + 1;

                    graphics.drawImage(this.signImage, signX, treeY - 66, 33);
                }
            }
        }

    }

    /**
     * Draws the moving banner on terrainType 0, then roadside posts, signs and flags, all
     * scrolling at 1.5x the camera. baseX is paint()'s x just past the last ground column and is
     * used to sample the ground.
     */
    private void drawBanner(Graphics graphics, int baseX, int width) {

        int groundY;

        if (terrainType != 2 && terrainType != 3) {
            // The delay counts down first, the image loads on the next call, and only then are
            // starts tried.
            if (bannerDelay > 0) {

                bannerDelay--;
            } else if (bannerImage == null) {
                bannerImage = GameMain.getImage(0x79);
            } else {

                int slopeSum = 0;
                // Starts only at speedSetting 4, and only when the slopes of 100 samples 8 px apart,
                // from 150 px left of baseX, sum to 0. Rises and falls that cancel also pass.
                // Otherwise it waits 200 frames.
                if (this.bannerX == -400 && GameMain.speedSetting == 4) {
                    // Only start the banner over flat ground.
                    for (int step = 0; step < 100; step++) {

                        slopeSum += slopeAt(segmentIndex(this.cameraX + baseX - 150 + (step << 3)));
                    }

                    if (slopeSum == 0) {
                        this.bannerX = -60;
                    } else {
                        bannerDelay = 200;
                    }
                }

                if (this.bannerX != -400) {

                    // Moves 6 px per paint from -60; once past the right edge it resets to -400
                    // and waits 200 paints.
                    this.bannerX += 6;

                    // Drawn 35 px above the ground line at baseX, and only when that is above the
                    // bottom bar.
                    if ((groundY = this.horizonY + relativeHeight(this.cameraX + baseX) + 64 - 35) < (screenHeight - panelHeight)) {

                        graphics.drawImage(this.bannerImage, this.bannerX, groundY, 0);
                    }

                    if (bannerX > screenWidth) {
                        bannerX = -400;
                        bannerDelay = 200;

                    }
                }
            }
        } else if (this.bannerImage == null) {

            // Other terrains only load the alternative banner image and never draw it here.
            this.bannerImage = GameMain.getImage(0x78);
        }

        // Roadside posts
        for (int x = -((this.cameraX + (this.cameraX >> 1)) % 150); x < width; x += 150) {

            // Posts every 150 px, anchored bottom-centre, hidden when their base is below the bar.
            if (x + 8 >= 0 && x <= this.screenWidth && (groundY = this.horizonY + relativeHeight(this.cameraX + x) + 64 + 1) < (this.screenHeight - panelHeight)) {
                graphics.drawImage(this.postImage, x, groundY, 33);
            }
        }

        // Roadside signs
        if (this.terrainType != 2) {
            // Signs every 550 px, 5 px lower, except on terrainType 2.
            for (int x = -((this.cameraX + (this.cameraX >> 1)) % 550); x < width; x += 550) {

                if (x + 28 >= 0 && x <= this.screenWidth && (groundY = this.horizonY + relativeHeight(this.cameraX + x) + 64 + 1) < (this.screenHeight - panelHeight)) {
                    graphics.drawImage(this.signImage, x, groundY + 5, 33);
                }
            }
        }

        int noneVisible = 1;
        for (int x = -((this.cameraX + (this.cameraX >> 1)) % 365); x < width; x += 365) {

            if (x + 45 >= 0 && x <= this.screenWidth) {

                if (detailLevel >= 2) {

                    if ((groundY = this.horizonY + relativeHeight(this.cameraX + x) + 64 + 1) < (this.screenHeight - panelHeight)) {

                        if (this.flagImage == null) {

                            this.flagImage = GameMain.getImage(0x6d);
                        } else {

                            // Frames 0..6 show 45 px, 7..14 show 30 px and 15..17 show 15 px of
                            // the strip, starting 15 px further in per frame.
                            int flagWidth = 30;
                            if (this.flagFrame < 7)
                                flagWidth = 45;
                            if (this.flagFrame > 14) {

                                flagWidth = 15;
                            }

                            graphics.setClip(x, groundY - 35, flagWidth, 46);
                            graphics.drawImage(this.flagImage, x - 15 * this.flagFrame, groundY - 35 - 0, 20);
                            graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                        }
                    }
                    // A flag on screen counts as visible even when it is below the bar, which
                    // stops the frame advance.
                    noneVisible = 0;
                }
            }
        }

        // Advance the animation only while it is off screen.
        if (noneVisible == 1) {
            this.flagFrame++;

            if (this.flagFrame > 17)
                this.flagFrame = 0;
        }
    }

    private static void drawButtonLabels(Graphics graphics, String leftLabel, String rightLabel) {
        // labelY is measured from the panel top in the space set by the bar drawers; anchors 20
        // and 24 are the Graphics values of TOP | LEFT and TOP | RIGHT.
        int labelY = panelHeight - GameMain.lineHeight;

        if (leftLabel != "")
            GameMain.drawText(graphics, leftLabel, 4, labelY, 20);
        if (rightLabel != "")
            GameMain.drawText(graphics, rightLabel, GameMain.screenWidth - 4, labelY, 24);

    }

    /**
     * Stops the current sound and starts another only when sound is enabled: id 2 loads resource
     * 88, id 3 loads 89, and every other id loads 87.
     */
    private static void playSound(int soundId) {
        if (GameMain.soundEnabled != 0) {
            GameMain.releaseSound();

            switch (soundId) {

                case 2:
                    GameMain.loadSound(88);
                    break;

                case 3:
                    GameMain.loadSound(89);
                    break;

                default:
                    GameMain.loadSound(87);
                    break;
            }

            GameMain.playSound();
        }
    }

}
