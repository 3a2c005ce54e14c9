/*
 * Runs one race stage: it loads a track profile from a resource, spawns 35 racers in seven teams
 * of five, moves and scores them each tick, and paints the scrolling side view, the top HUD and a
 * bottom panel. loadTrack must run before update or paint, because it builds trackFlags, the
 * checkpoints, the sprite arrays and the player. update applies the command that paint read from
 * the keys, moves sprites, awards checkpoint points and ends the race. drawHud also drives the
 * energy model through updateRacers. Positions, depth, speed and energy are 16.16 fixed point, and
 * sprites reach this screen through the static Sprite.screen.
 */
package Game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen {

    /**
     * Height in pixels of the bottom panel, set to 42 by the constructor; the track area is the
     * view minus this panel and the 24-pixel HUD.
     */
    private static int panelHeight;
    /**
     * Scales the energy bar in drawHud. With 42, a full 50 units of energy gives
     * (43<<16)/50*50>>16 = 42 pixels, which fits inside the 43-wide outline drawn at x 16.
     */
    private static int speedLevel;
    /**
     * Byte tick counter that wraps; only its low bits are used, as & 3 and & 7, so the wrap keeps
     * the cycle.
     */
    public static byte tickCount = 0;
    public static byte selectedIndex = 0;
    /**
     * Updates since the last racer switch; switching needs more than 10.
     */
    public static int idleTicks = 0;
    /**
     * Incremented on every paint; the bottom panel is redrawn when its low four bits are zero.
     * Setting it to 15 forces a redraw on the next paint.
     */
    public static byte animTickA = 14;
    /**
     * Same scheme as animTickA but for the top HUD. Starting at 14, the first HUD redraw happens
     * on the second paint.
     */
    public static byte animTickB = 14;
    /**
     * Toggle count: odd shows the race command panel, even shows the effort panel.
     */
    public static byte menuOpen = 0;
    /**
     * Latch so that holding key bit 64 toggles menuOpen only once until it is released.
     */
    public static byte menuState = 0;
    public static int selectedEntry = 127;
    /**
     * Command chosen in paint from the keys; update applies it and clears it.
     */
    public static byte pendingCommand = 0;
    /**
     * Countdown for the standings overlay drawn by drawScores.
     */
    public static byte flashTimer = 0;
    /**
     * 0, 2 or 3 from the track kind; selects which team skill levels give an energy bonus in
     * updateRacers.
     */
    public static byte trackType = 0;
    /**
     * Recomputed when the race panel is redrawn; command 5 only works while it is 1.
     */
    private byte boostReady = 0;
    /**
     * Entry from the lengths table in loadTrack: the number of distance units shown in the HUD,
     * and a factor in speedFactor.
     */
    private int stepLength = 0;
    /**
     * Added to distanceAcc on each update, so it sets how fast the race clock runs.
     */
    private int speedFactor = 0;
    public Image sheetImage;
    public Image panelHeader = null;
    public Image titleImage = null;
    public Image markerImage = null;
    public Image barImage;
    public Image iconImage;
    public Image cursorImage;
    /**
     * Seventeen slots, but loadImages fills only indices 1 to 13.
     */
    public Image[] frameImages;
    /**
     * Indexed by racer id, which is row*5+col, so team t holds ids 5t to 5t+4.
     */
    public Sprite[] allSprites;
    /**
     * Same sprites sorted by ascending depth, so paint draws them back to front.
     */
    public Sprite[] drawOrder;
    /**
     * Same racers sorted by descending position, so index 0 is the leader and an index is a
     * standings place.
     */
    public Racer[] racers;
    /**
     * Slot 0 holds the overall time leader, slot 2 the climb-points leader, slot 3 the
     * sprint-points leader, and slot 1 unconditionally racer 5.
     */
    public Sprite[] podium;
    public Racer player;
    /**
     * Pixel x of each flagged segment, followed by trackEnd as the last entry.
     */
    public int[] checkpoints;
    public int hudTop;
    /**
     * Race clock; finish times are taken from it.
     */
    public int distanceAcc;
    private static byte[] stepTableA;
    private static byte[] stepTableB;
    /**
     * Either GameCanvas.sprintPoints or climbPoints, indexed by racer id; checkpoint points are
     * added here.
     */
    public int[] placePoints;
    /**
     * Points for each place at a checkpoint; places past its length score nothing.
     */
    public byte[] pointsTable;
    public int leftBound;
    public int trackEnd;
    /**
     * Set in update to the player's index in the sorted racers, so leaderIndex+1 is the player's
     * place.
     */
    public static int leaderIndex;
    /**
     * Two bytes per 32-pixel segment: the even byte is a height level read unsigned, and bit 2 of
     * the odd byte marks a checkpoint.
     */
    public byte[] trackFlags;
    public int trackLength;
    /**
     * Set to 64 by loadImages; lifts the track baseline in paint.
     */
    private int cameraOffset;
    public int viewWidth;
    public int viewHeight;
    /**
     * Track pixel at the left edge of the view.
     */
    public int cameraX;
    /**
     * Set by drawRaceMenu to 1 when an unfinished teammate is ahead of the player; command 2 needs
     * it.
     */
    public byte leaderAhead = 0;

    /**
     * Three ints per track index: the first is the resource loadTrack reads, and the third picks
     * the kind (1 gives trackType 2, 2 gives trackType 3, anything else gives 0).
     */
    public static final int[] trackData = { 62, 61, 0, 63, 61, 0, 64, 61, 0, 65, 61, 0, 66, 61, 0, 67, 61, 0, 68, 61, 0, 69, 61, 2, 70, 61, 1, 71,
            61, 1, 72, 61, 0, 73, 61, 0, 74, 61, 0, 75, 61, 0, 76, 61, 2, 77, 61, 1, 78, 61, 1, 79, 61, 0, 80, 61, 0, 81, 61, 0, 82, 61, 0, 75, 61,
            0, 75, 61, 0, 75, 61, 0, 75, 61, 0 };
    /**
     * Green for kind-0 tracks and red otherwise; it colours checkpoint lines and decides which
     * points tables loadTrack uses.
     */
    private int markerColor;
    /**
     * Teammate pulled along near the player while the player's action is 2; cleared otherwise.
     */
    public Racer target = null;

    /**
     * Takes the screen size, fixes the panel sizes and registers itself in Sprite.screen so that
     * sprites can query the track; detach clears that link.
     */
    public RaceScreen() {
        if (viewWidth == 0) {
            viewWidth = GameCanvas.screenWidth;
            viewHeight = GameCanvas.screenHeight;
        }
        panelHeight = 42;
        speedLevel = 42;
        Sprite.screen = this;
    }

    public final void detach() {
        Sprite.screen = null;
    }

    /**
     * Resets the menu and animation state and loads every image the race draws, so each race
     * starts on the effort panel (menuOpen even).
     */
    private final void loadImages(int index) {
        menuOpen = 0;
        animTickA = 14;
        animTickB = 14;
        menuState = 0;
        frameImages = new Image[17];
        frameImages[1] = GameCanvas.loadImage(96);
        frameImages[2] = GameCanvas.loadImage(97);
        frameImages[3] = GameCanvas.loadImage(98);
        frameImages[4] = GameCanvas.loadImage(99);
        frameImages[5] = GameCanvas.loadImage(100);
        frameImages[6] = GameCanvas.loadImage(101);
        frameImages[7] = GameCanvas.loadImage(102);
        frameImages[8] = GameCanvas.loadImage(103);
        frameImages[9] = GameCanvas.loadImage(104);
        frameImages[13] = GameCanvas.loadImage(95);
        frameImages[12] = GameCanvas.loadImage(94);
        frameImages[10] = GameCanvas.loadImage(93);
        frameImages[11] = GameCanvas.loadImage(126);
        // paint's baseline depends on this value, which is one reason loadTrack must run before
        // painting.
        cameraOffset = 64;
        sheetImage = GameCanvas.loadImage(105);
        titleImage = GameCanvas.loadImage(85);
        panelHeader = GameCanvas.loadImage(84);
        barImage = GameCanvas.loadImage(111);
        iconImage = GameCanvas.loadImage(112);
        cursorImage = GameCanvas.loadImage(118);
    }

    /**
     * Builds a race for a track index from 0 to 24; both lengths and trackData hold 25 entries. It
     * reads the segment profile, finds checkpoints, creates all racers and chooses jerseys and the
     * player.
     */
    public final void loadTrack(int track) {
        short[] lengths = { 8, 203, 167, 236, 190, 184, 200, 197, 165, 161, 229, 180, 179, 54, 197, 196, 218, 188, 210, 55, 130, 245, 253, 246,
                220 };
        selectedIndex = (byte) track;
        stepLength = lengths[track];
        int trackBase = track * 3;
        int flag = 0;
        markerColor = 0xff0000;
        int lane;

        // Example: track 7 reads trackData[23], which is 2, giving trackType 3 and lane 3; track 8
        // reads 1, giving trackType 2.
        switch (trackData[trackBase + 2]) {
            case 1:
                trackType = 2;
                lane = 2;
                break;
            case 2:
                trackType = 3;
                lane = 3;
                break;
            default:
                trackType = 0;
                if (track != 20) {
                    lane = track & 1;
                } else {
                    lane = 4;
                }
                markerColor = 0xff00;
                break;
        }

        // markerColor is only green for kind 0, so this test chooses the sprint tables for kind 0
        // and the climb tables for the others.
        if (markerColor == 0xff00) {
            pointsTable = stepTableA;
            placePoints = GameCanvas.sprintPoints;
        } else {
            pointsTable = stepTableB;
            placePoints = GameCanvas.climbPoints;
        }

        loadImages(lane);

        try {
            Object placeholder = null;
            byte[] data = GameCanvas.loadResource(trackData[trackBase]);
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
            DataInputStream input;
            // The resource starts with a short segment count, followed by two bytes per segment.
            short count = (input = new DataInputStream(bytesIn)).readShort();
            // Evaluated left to right in integers. Example: stepLength 203, 100 segments,
            // difficulty 2: 525*203/100 = 1065, times 3 gives 3195 per update. Difficulty 5 gives
            // zero.
            speedFactor = 525 * stepLength / count * (5 - GameCanvas.difficulty);
            trackFlags = new byte[count << 1];
            input.read(trackFlags);
            trackLength = (trackFlags.length >> 1) * 32;
            leftBound = 32;
            this.trackEnd = trackLength - 32;
        } catch (Exception ex) {
            // Any read failure, including a missing resource, becomes an unchecked exception.
            throw new RuntimeException(new StringBuffer().append("Unable to load: ").append(ex).toString());
        }

        // Room for 16 checkpoints; a profile that flags more would overflow this array.
        int[] found = new int[16];
        int checkCount = 0;

        for (int pos = 0; pos < trackFlags.length; pos += 2) {
            if ((trackFlags[pos + 1] & 2) != 0) {
                // Segment index times 32 is the pixel x; the shifts keep only its low 16 bits,
                // sign-extended.
                found[checkCount] = (pos >> 1) * 32 << 16 >> 16;
                checkCount++;
            }
        }

        checkpoints = new int[checkCount + 1];
        int j;
        for (j = 0; j < checkCount; j++) {
            checkpoints[j] = found[j];
        }

        // The finish line is the last checkpoint, so passing every entry means finishing.
        checkpoints[j] = this.trackEnd;
        int spare = 0;
        allSprites = new Sprite[35];
        int maxBarIndex = 0;
        int maxPlaceIndex = 0;
        int minFlagIndex = 0;
        byte bonusIndex = 0;
        int spriteIndex = 0;
        // -40<<16, so the first rider starts 40 pixels before the track origin.
        int startX = -2621440;

        // Seven team rows of five; each new rider starts 40 pixels further back, or 120 on tracks
        // of length 80 or less.
        for (int row = 0; row < 7; row++) {
            // Restarting the offset puts the player's team level with the front row instead of
            // further back.
            if (row == GameCanvas.teamNumber - 1) {
                startX = -2621440;
            }
            for (int col = 0; col < 5; col++) {
                Racer racer = new Racer();
                allSprites[spriteIndex] = racer;
                racer.id = (byte) spriteIndex;
                racer.position = startX;
                if (lengths[selectedIndex] > 80) {
                    // nextInt()%64 can be negative, so depth ranges over -63 to 63 pixels; short
                    // tracks put everyone at 32.
                    racer.depth = (GameCanvas.random.nextInt() % 64) << 16;
                } else {
                    racer.depth = 0x200000;
                }
                racer.jersey = (byte) row;
                if (row == GameCanvas.teamNumber - 1 && selectedIndex > 20) {
                    racer.jersey = 7;
                }
                // Carries energy from the last stage and adds 10% in whole hundreds. Example: 40
                // gives 40/100*10 = 0, so energy becomes (40+6)<<16; 120 becomes 130.
                if (row == GameCanvas.teamNumber - 1 && GameCanvas.teamEnergy[0] != 0) {
                    GameCanvas.teamEnergy[bonusIndex] += GameCanvas.teamEnergy[bonusIndex] / 100 * 10;
                    racer.energy = (GameCanvas.teamEnergy[bonusIndex] + 6) << 16;
                    bonusIndex++;
                } else {
                    racer.energy = 0x320000;
                }
                // Bit 1 marks a sprite as active; update moves and paint draws only active
                // sprites.
                racer.flags = (byte) (racer.flags | 1);
                racer.team = (byte) row;
                racer.action = 1;
                racer.actionTimer = 0;
                GameCanvas.finishTimes[spriteIndex] = 0;
                // Strict comparisons keep the lowest id on ties.
                if (GameCanvas.climbPoints[spriteIndex] > GameCanvas.climbPoints[maxPlaceIndex]) {
                    maxPlaceIndex = spriteIndex;
                }
                if (GameCanvas.sprintPoints[spriteIndex] > GameCanvas.sprintPoints[maxBarIndex]) {
                    maxBarIndex = spriteIndex;
                }
                if (GameCanvas.totalTimes[spriteIndex] < GameCanvas.totalTimes[minFlagIndex]) {
                    minFlagIndex = spriteIndex;
                }
                spriteIndex++;
                if (lengths[selectedIndex] > 80) {
                    startX -= 2621440;
                } else {
                    startX -= 7864320;
                }
            }
        }

        // With no sprint or climb points yet, those leaders fall back to the time leader.
        if (GameCanvas.sprintPoints[maxBarIndex] == 0) {
            maxBarIndex = minFlagIndex;
        }
        if (GameCanvas.climbPoints[maxPlaceIndex] == 0) {
            maxPlaceIndex = minFlagIndex;
        }
        podium = new Sprite[4];
        // A nonzero total for racer 0 is taken as proof that an earlier stage ran. If one racer
        // leads several classifications, the later assignment wins, so jersey 7 beats 8 and 8
        // beats 9.
        if (GameCanvas.totalTimes[0] != 0) {
            ((Racer) allSprites[maxBarIndex]).jersey = 9;
            ((Racer) allSprites[maxPlaceIndex]).jersey = 8;
            ((Racer) allSprites[minFlagIndex]).jersey = 7;
            podium[3] = allSprites[maxBarIndex];
            podium[2] = allSprites[maxPlaceIndex];
            podium[0] = allSprites[minFlagIndex];
        } else {
            podium[0] = null;
            podium[2] = null;
            podium[3] = null;
        }
        podium[1] = allSprites[5];
        // The selected racer is moved to depth 32 whatever its random depth was.
        player = (Racer) allSprites[GameCanvas.selectedRacer];
        player.depth = 0x200000;
        drawOrder = new Sprite[allSprites.length];
        for (int k = 0; k < drawOrder.length; k++) {
            drawOrder[k] = allSprites[k];
        }
        racers = new Racer[35];
        for (int k = 0; k < 35; k++) {
            racers[k] = (Racer) allSprites[k];
        }
    }

    /**
     * Clears only the camera and the clock; the racers are rebuilt by loadTrack.
     */
    public final void resetRace() {
        cameraX = 0;
        distanceAcc = 0;
    }

    /**
     * Insertion sort of drawOrder by ascending depth. It runs every 8 ticks on an almost sorted
     * array, so few swaps are needed, and equal depths keep their order.
     */
    private final void sortByPosition() {
        for (int pass = 1; pass < drawOrder.length; pass++) {
            for (int pos = pass; pos > 0 && drawOrder[pos].depth < drawOrder[pos - 1].depth; pos--) {
                Sprite tmp = drawOrder[pos];
                drawOrder[pos] = drawOrder[pos - 1];
                drawOrder[pos - 1] = tmp;
            }
        }
    }

    /**
     * Insertion sort of racers by descending position, which produces the standings.
     */
    private final void sortByDistance() {
        for (int pass = 1; pass < racers.length; pass++) {
            for (int pos = pass; pos > 0 && racers[pos].position > racers[pos - 1].position; pos--) {
                Racer tmp = racers[pos];
                racers[pos] = racers[pos - 1];
                racers[pos - 1] = tmp;
            }
        }
    }

    /**
     * One simulation tick: it applies the pending command, moves every active sprite once or more
     * by difficulty, re-sorts and scores every 8 ticks, handles racer switching, and sets the
     * camera, ending the race once the player has finished and the camera reaches the end.
     */
    public final void update() {
        tickCount++;
        distanceAcc += speedFactor;
        // Adds 1, 2, 3, 4 in turn; updateRacers uses the low bits to pick AI riders.
        GameCanvas.frameCounter += (tickCount & 3) + 1;
        // Commands are applied only while the player's action is below 6.
        if (player.action < 6 || player.action == 2) {
            switch (pendingCommand) {
                case 1:
                    player.action = 1;
                    break;
                case 2:
                    // Re-issuing command 2 does not restart its 80-tick timer.
                    if (player.action != 2) {
                        player.action = 2;
                        player.actionTimer = 80;
                    }
                    break;
                case 3:
                    // Same energy threshold that updateRacers uses to force riders back to action
                    // 1; the attack adds 8<<16 to speed.
                    if (player.energy >= 300012) {
                        player.action = 3;
                        player.speed += 0x80000;
                        player.actionTimer = 0;
                    }
                    break;
                case 4:
                    player.action = 4;
                    player.actionTimer = 60;
                    break;
                case 5:
                    if (boostReady == 1) {
                        player.action = 5;
                        player.speed += 0x90000;
                        player.actionTimer = 0;
                    }
                    break;
            }
        }
        // Clearing keyStates as well stops a held key from acting again on the next tick.
        if (pendingCommand != 0) {
            pendingCommand = 0;
            GameCanvas.keyStates = 0;
        }
        // Difficulty 1 gives 4 move steps per tick, 2 gives 3, 3 gives 2 and any other gives 1.
        byte steps = 1;
        if (GameCanvas.difficulty == 3) {
            steps = 2;
        }
        if (GameCanvas.difficulty == 2) {
            steps = 3;
        }
        if (GameCanvas.difficulty == 1) {
            steps = 4;
        }
        for (; steps > 0; steps--) {
            for (int i = 0; i < allSprites.length; i++) {
                Sprite sprite;
                if (((sprite = allSprites[i]).flags & 1) != 0) {
                    sprite.move();
                }
            }
        }
        if ((tickCount & 7) == 0) {
            sortByPosition();
            sortByDistance();
        }
        if ((tickCount & 7) == 0) {
            for (int i = 0; i < racers.length; i++) {
                Racer racer;
                if ((racer = racers[i]) == player) {
                    leaderIndex = i;
                }
                byte slot = racer.id;
                // Riders behind the first segment are set to speed 15<<16.
                if (racer.position >> 16 < leftBound) {
                    racer.speed = 0xf0000;
                } else if (racer.checkpointIndex < checkpoints.length && racer.position >> 16 >= checkpoints[racer.checkpointIndex]) {
                    byte points = 0;
                    if (i < pointsTable.length) {
                        points = pointsTable[i];
                    }
                    placePoints[slot] += points;
                    racer.checkpointIndex++;
                    if (racer.checkpointIndex == checkpoints.length) {
                        int gap;
                        // The overshoot past the line is divided by speed>>8. Example: 4 pixels
                        // past at speed 8<<16 gives t = 262144/2048 = 128, and the finish time is
                        // the clock minus 100*64>>8 = 25.
                        int t = (gap = racer.position - (trackEnd << 16)) / (racer.speed >> 8);
                        GameCanvas.finishTimes[slot] = distanceAcc - (100 * (t >> 1) >> 8);
                    }
                }
            }
        }
        // Key bit 1 steps down and bit 2 steps up within the team block teamIndex*5 to +4,
        // wrapping around. Finished riders are skipped for up to 5 tries. Example: teamIndex 2 at
        // slot 10 going down wraps to 14.
        if (idleTicks++ > 10 && ((GameCanvas.keyStates & 1) != 0 || (GameCanvas.keyStates & 2) != 0)) {
            int tries = 0;
            do {
                int slot = player.id;
                if ((GameCanvas.keyStates & 1) != 0) {
                    slot--;
                    if (slot < GameCanvas.teamIndex * 5) {
                        slot = (GameCanvas.teamIndex + 1) * 5 - 1;
                    }
                }
                if ((GameCanvas.keyStates & 2) != 0) {
                    slot++;
                    if (slot >= (GameCanvas.teamIndex + 1) * 5) {
                        slot = GameCanvas.teamIndex * 5;
                    }
                }
                player = (Racer) allSprites[slot];
            } while (GameCanvas.finishTimes[player.id] != 0 && ++tries < 5);
            idleTicks = 0;
            GameCanvas.selectedRacer = player.id;
        }
        selectedEntry = player.id;
        // Keeps the player 24 pixels from the left edge, limited to the track.
        cameraX = (player.position >> 16) - 24;
        int limit = trackLength - viewWidth;
        if (cameraX > limit) {
            cameraX = limit;
            // Once the player has finished, every rider behind the player's place gets a time
            // equal to the previous time plus the pixel gap to the rider ahead. Example: 5000,
            // then 40 pixels behind gives 5040. Those riders also collect their remaining
            // checkpoint points at that place.
            if (GameCanvas.finishTimes[player.id] != 0) {
                int carry = GameCanvas.finishTimes[player.id];
                for (int place = leaderIndex + 1; place < racers.length; place++) {
                    Racer r = racers[place];
                    carry += racers[place - 1].position - r.position >> 16;
                    GameCanvas.finishTimes[r.id] = carry;
                    while (r.checkpointIndex < checkpoints.length) {
                        if (place < pointsTable.length) {
                            placePoints[r.id] += pointsTable[place];
                        }
                        r.checkpointIndex++;
                    }
                }
                for (int i = 0; i < 35; i++) {
                    GameCanvas.totalTimes[i] += GameCanvas.finishTimes[i];
                }
                // Resetting the timer and switching to state 26 hands control back to GameCanvas;
                // the return skips the camera clamp.
                GameCanvas.stateTimer = 0;
                GameCanvas.state = 26;
                return;
            }
        } else if (cameraX < 0) {
            cameraX = 0;
        }
    }

    /**
     * Pixel to segment index, clamped to the profile. Example: 100 gives 3. Java division
     * truncates, so -10 already gives 0.
     */
    public final int indexAt(int pos) {
        int index;
        if ((index = pos / 32) < 0) {
            index = 0;
        }
        if (index >= trackFlags.length >> 1) {
            index = (trackFlags.length >> 1) - 1;
        }
        return index;
    }

    /**
     * Unsigned height difference from the previous segment; segment 0 compares with itself and
     * returns 0. The other methods only treat -1, 0 and 1 specially.
     */
    public final int slopeAt(int index) {
        byte before;
        if (index == 0) {
            before = trackFlags[0];
        } else {
            before = trackFlags[index - 1 << 1];
        }
        return (trackFlags[index << 1] & 0xff) - (before & 0xff);
    }

    /**
     * Position within a sloped segment, in steps of 4 pixels from 0 to 7, signed by the slope.
     * Example: x 70 with slope 1 gives 6>>2 = 1.
     */
    public final int slopeOffset(int x) {
        int slope = slopeAt(indexAt(x));
        int offset = 0;
        switch (slope) {
            case -1:
                offset = -(x % 32) / 4;
                break;
            case 1:
                offset = x % 32 >> 2;
                break;
        }
        return offset;
    }

    /**
     * Height in pixels, interpolated from the previous level to this one. Example: level 10 after
     * level 9 at offset 12 gives 80 - 1*(8-3) = 75; offset 0 gives 72 and offset 31 gives 79.
     */
    public final int heightAt(int x) {
        if (x < 0) {
            x = 0;
        } else if (x >= (trackFlags.length >> 1) * 32) {
            x = (trackFlags.length >> 1) * 32 - 1;
        }
        int index = indexAt(x);
        return ((trackFlags[index << 1] & 0xff) << 3) - slopeAt(index) * (8 - (x % 32 >> 2));
    }

    /**
     * Height at the camera's left edge minus the height at x, so higher ground gives a negative
     * result.
     */
    public final int relativeHeight(int x) {
        int base = heightAt(cameraX);
        int other;
        return -((other = heightAt(x)) - base);
    }

    /**
     * Draws value with 4x5 digit glyphs cut from cursorImage at digit*4, 5 pixels apart, and
     * returns the digit count. Divisor 0 picks the largest power of ten not above value. Example:
     * 305 starts at 100 and draws 3, 0, 5; 0 draws a single 0.
     */
    private final int drawNumber(Graphics graphics, int value, int divisor, int x, int y) {
        int unit = divisor;
        if (divisor == 0) {
            for (unit = 1000000; unit > value && unit > 1; unit /= 10) {
            }
        }
        int count = 0;
        while (unit != 0) {
            int digit = value / unit;
            value %= unit;
            ImageDraw.drawRegion(graphics, cursorImage, digit << 2, 0, 4, 5, 0, x, y, 20);
            count++;
            unit /= 10;
            x += 5;
        }
        return count;
    }

    /**
     * Paints one 32-pixel column for segment lane with its top at y and returns the y change for
     * the next column, which is -8 per level climbed. The ground fill runs from the surface down
     * to the panel, shaded by slope, and the surface tile is 0, 32 or 64 in sheetImage for slopes
     * -1, 0 and 1.
     */
    private final int drawLane(Graphics graphics, int lane, int x, int y) {
        int slope = slopeAt(lane);
        int frameX = 32 * (slope + 1);
        int inset = slope == -1 ? 0 : 7;
        int left = x;
        int baseY;
        int top = (baseY = y - inset) + (slope == 0 ? 17 : 10);
        graphics.setColor(8355711);
        if (slope == -1) {
            graphics.setColor(9408399);
        }
        if (slope == 1) {
            graphics.setColor(7303023);
        }
        graphics.fillRect(left, top, 32, viewHeight - panelHeight - top);
        // The marker image is loaded lazily, chosen by track index; the column that loads it does
        // not draw it that frame.
        if (markerImage == null) {
            switch (selectedIndex) {
                case 0:
                case 20:
                    markerImage = GameCanvas.loadImage(107);
                    break;
                case 1:
                case 5:
                case 9:
                case 13:
                case 17:
                    markerImage = GameCanvas.loadImage(108);
                    break;
                case 2:
                case 6:
                case 10:
                case 14:
                case 18:
                    markerImage = GameCanvas.loadImage(109);
                    break;
                case 3:
                case 7:
                case 11:
                case 15:
                case 19:
                    markerImage = GameCanvas.loadImage(110);
                    break;
                default:
                    markerImage = GameCanvas.loadImage(106);
                    break;
            }
        } else {
            graphics.drawImage(markerImage, left, baseY - 18, 0);
        }
        if (left + 32 > 4 && left < 124) {
            ImageDraw.drawRegion(graphics, sheetImage, frameX, 0, 32, 17, 0, left, baseY, 20);
        }
        int flagIndex = (lane << 1) + 1;
        // White stripe on the start column (leftBound) and the finish column (trackEnd).
        if (lane == leftBound / 32 || lane == trackEnd / 32) {
            graphics.setColor(0xffffff);
            graphics.fillRect(left, baseY + 17, 3, 64);
        }
        if ((trackFlags[flagIndex] & 2) != 0) {
            graphics.setColor(markerColor);
            graphics.drawLine(left, baseY + 17, left, baseY + 17 + 64);
        }
        return -(slope * 8);
    }

    /**
     * Draws one frame and reads the keys. The HUD and the bottom panel are redrawn only every 16
     * frames or when fullRedraw is set. The track, the sprites and the standings overlay are drawn
     * every frame, and commands picked here wait for the next update.
     */
    public final void paint(Graphics graphics) {
        animTickA++;
        animTickB++;
        // drawHud also runs updateRacers, so the energy model advances only when the HUD is
        // redrawn.
        if ((animTickB & 0xf) == 0 || GameCanvas.fullRedraw != 0) {
            graphics.translate(0, 0);
            drawHud(graphics);
        }
        graphics.translate(0, 24);
        // Track area: below the 24-pixel HUD and above the panel.
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight - panelHeight - 24);
        graphics.setColor(8707839);
        graphics.fillRect(0, 0, this.viewWidth, this.viewHeight >> 1);
        int spareA = 0;
        int spareB = 0;
        int viewWidth = this.viewWidth;
        int spareC = 0;
        int spareD = 0;
        // Centres the track vertically, then shifts it by cameraOffset and the player's depth.
        // Example: viewHeight 160 gives 48 + 59 - 64 - 32 = 11.
        int baseLine = 48 + ((this.viewHeight - panelHeight >> 1) - cameraOffset - (player.depth >> 16));
        int spareE = 0;
        hudTop = baseLine + 10 + 1;
        int lane = cameraX / 32;
        int x = -(cameraX % 32);
        // Starting at slopeOffset makes a column cut at the left edge line up with its neighbours.
        int y = baseLine + slopeOffset(cameraX);
        for (; x < viewWidth; x += 32) {
            y += drawLane(graphics, lane, x, y);
            lane++;
        }
        if (player.action == 2) {
            chooseTarget();
        } else {
            target = null;
        }
        for (int i = 0; i < drawOrder.length; i++) {
            Sprite sprite;
            int rel;
            // Skips sprites more than 10 pixels left of the view, more than 5 past its right edge,
            // or inactive.
            if ((rel = ((sprite = drawOrder[i]).position >> 16) - cameraX) + 10 > 0 && rel - 5 < this.viewWidth && (sprite.flags & 1) != 0) {
                drawOrder[i].draw(graphics);
            }
        }
        if (menuState == 0 && !GameCanvas.paused) {
            // Codes 35 and 42 are the MIDP '#' and '*' keys; they change effort in steps of 10
            // within 0 to 100, consume the key and force a panel redraw.
            if (GameCanvas.keyPressed == 35 && player.effort > 9) {
                animTickA = 15;
                GameCanvas.keyPressed = 127;
                player.effort -= 10;
            }
            if (GameCanvas.keyPressed == 42 && player.effort < 90) {
                animTickA = 15;
                GameCanvas.keyPressed = 127;
                player.effort += 10;
            }
        }
        // Key bit 64 or the last game action 64 toggles the panel once per press; menuState holds
        // the latch until release.
        if ((GameCanvas.keyStates & 64) == 0 && GameCanvas.lastGameAction != 64) {
            menuState = 0;
        } else if (menuState == 0) {
            GameCanvas.keyPressed = 127;
            menuOpen++;
            menuState = 1;
            animTickA = 15;
            GameCanvas.keyStates = 0;
        }
        if ((menuOpen & 1) == 1 && !GameCanvas.paused) {
            // New commands are accepted only near the end of an action timer, or while the
            // player's action is 2.
            if (player.actionTimer < 5 || player.action == 2) {
                switch (GameCanvas.keyPressed) {
                    case 1:
                        pendingCommand = 1;
                        break;
                    case 2:
                        // Command 2 needs a teammate ahead; once pending it is not set again.
                        if (leaderAhead == 1 && pendingCommand != 2) {
                            pendingCommand = 2;
                        }
                        break;
                    case 3:
                        pendingCommand = 3;
                        break;
                    case 7:
                        pendingCommand = 4;
                        break;
                    case 9:
                        pendingCommand = 5;
                        break;
                }
            }
            GameCanvas.keyPressed = 127;
        } else {
            pendingCommand = 0;
        }
        // keyPressed 0 opens the standings overlay for about 40 frames; pressing it again while
        // the overlay is shown closes it.
        if (GameCanvas.keyPressed == 0 && flashTimer != 0) {
            GameCanvas.keyPressed = 127;
            flashTimer = 0;
        }
        if (GameCanvas.keyPressed == 0 || flashTimer != 0) {
            drawScores(graphics);
        }
        if ((animTickA & 0xf) == 0 || GameCanvas.fullRedraw != 0) {
            switch (menuOpen & 1) {
                case 0:
                    drawActionMenu(graphics);
                    break;
                case 1:
                    int gap = (trackEnd << 16) - player.position;
                    // Boost needs the attack energy threshold and a remaining distance under
                    // 84000000 in 16.16 units.
                    if (player.energy >= 300012 && gap < 84000000) {
                        boostReady = 1;
                    } else {
                        boostReady = 0;
                    }
                    drawRaceMenu(graphics);
                    break;
            }
        }
        // Undoes every translation made during the frame, so the next caller starts from the
        // origin.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.fullRedraw = 0;
    }

    /**
     * While the player's action is 2, the first teammate more than 2600000 ahead becomes the
     * target. On later calls it is held between 2600000 and 2900000 ahead (pulled back by 500000,
     * capped at 6400000), its depth is eased toward the player's by 65000, and the player gains
     * (speed>>14)<<6 energy. Example: 3000000 ahead drops to 2500000, then snaps to 2600000.
     */
    public final void chooseTarget() {
        if (target != null) {
            int pos = player.position;
            int lateral = player.depth;
            if (target.position > pos + 6400000) {
                target.position = pos + 6400000;
            }
            if (target.position > pos + 2900000) {
                target.position -= 500000;
            } else {
                target.position = pos + 2600000;
            }
            if (target.depth > lateral) {
                target.depth -= 65000;
            } else {
                target.depth += 65000;
            }
            int boost = player.speed >> 14;
            player.energy += boost << 6;
            return;
        }
        for (byte index = 0; index < 35 && target == null; index++) {
            Racer r = (Racer) allSprites[index];
            if (GameCanvas.teamNumber - 1 == r.team && r.position > player.position + 2600000) {
                target = (Racer) allSprites[index];
            }
        }
    }

    /**
     * Energy model for every racer, run by drawHud. It forces riders to recover when low, gives AI
     * riders random actions, drains energy by speed, slope and action, restores it while resting,
     * and gives the player's team skill bonuses and clamps before storing into teamEnergy.
     */
    public final void updateRacers() {
        byte slot = 0;
        for (byte i = 0; i < 35; i++) {
            Racer r;
            // boost is speed>>14. Example: speed 8<<16 gives 32, a base drain of 8192 per call,
            // and 16384 more when slope+1 is 2.
            int boost = (r = (Racer) allSprites[i]).speed >> 14;
            if (r.energy <= 300012 && r.action != 4 && r.action != 2) {
                r.action = 1;
                r.actionTimer = 0;
            }
            if (r.team != GameCanvas.teamNumber - 1) {
                if (r.actionTimer > 0) {
                    r.actionTimer--;
                } else {
                    r.action = 1;
                    // AI riders whose id matches the low bits of frameCounter get action 4 or 3
                    // for 60 calls; when both match, action 3 wins.
                    if ((GameCanvas.frameCounter & 0x3f) == i) {
                        r.actionTimer = 60;
                        r.action = 4;
                    }
                    if ((GameCanvas.frameCounter & 0x7f) == i) {
                        r.actionTimer = 60;
                        r.action = 3;
                    }
                }
            }
            if (GameCanvas.fatigue > 0 && r.team == GameCanvas.teamNumber - 1) {
                r.energy -= 8164 * GameCanvas.fatigue;
            }
            if (r.action != 4 && r.energy > 0x48000) {
                if (r.slope + 1 == 2) {
                    r.energy -= boost << 8 << 1;
                }
                r.energy -= boost << 8;
                if (r.slope + 1 != 0) {
                    if (r.action == 3) {
                        r.energy -= boost << 8 << 2;
                    }
                    if (r.action == 5) {
                        r.energy -= boost << 8 << 3;
                    }
                }
            }
            // Resting (action 4) or riding with effort 50 or more below 50 units of energy
            // restores about 2 or 1 units per call.
            if ((r.action == 4 || r.effort >= 50 && r.action == 1) && 50 > r.energy >> 16) {
                if (r.action == 4) {
                    r.energy += 0x1fffe;
                } else {
                    r.energy += 0xffff;
                }
            }
            if (i / 5 + 1 == GameCanvas.teamNumber) {
                switch (trackType) {
                    case 0:
                        if (GameCanvas.sprintLevel > 7) {
                            r.energy += boost << 8 << 1;
                        }
                        if (GameCanvas.enduranceLevel > 7) {
                            r.energy += boost << 8 << 1;
                        }
                        break;
                    case 2:
                        if (GameCanvas.climbLevel > 7) {
                            r.energy += boost << 8 << 1;
                        }
                        break;
                    case 3:
                        if (GameCanvas.climbLevel > 7) {
                            r.energy += boost << 8 << 1;
                        }
                        if (GameCanvas.sprintLevel > 7) {
                            r.energy += boost << 8 << 1;
                        }
                        break;
                }
                // The player's team is clamped to 4 to 48 units; slot numbers its five riders in
                // id order for teamEnergy, which loadTrack carries into the next stage.
                if (r.energy < 0x40000) {
                    r.energy = 0x40000;
                }
                if (r.energy > 0x300000) {
                    r.energy = 0x300000;
                }
                GameCanvas.teamEnergy[slot] = r.energy >> 16;
                slot++;
            }
        }
    }

    /**
     * Paints the top bar: the player's place out of 35, the energy bar, a tier icon (0 below 20
     * units, 2 above 36.75), the name, the speed, and the distance units left.
     */
    public final void drawHud(Graphics graphics) {
        graphics.setColor(10526904);
        graphics.fillRect(0, 0, viewWidth, 24);
        drawNumber(graphics, leaderIndex + 1, 0, 62, 1);
        ImageDraw.drawRegion(graphics, cursorImage, 53, 0, 4, 5, 0, 71, 1, 20);
        drawNumber(graphics, 35, 0, 77, 1);
        graphics.setColor(0);
        graphics.drawRect(16, 1, 43, 5);
        int barWidth;
        if ((barWidth = (speedLevel + 1 << 16) / 50 * (player.energy >> 16) >> 16) > 0) {
            ImageDraw.drawRegion(graphics, barImage, 0, 0, barWidth, 4, 0, 17, 2, 20);
        }
        int tier = 1;
        if (player.energy < 0x140000) {
            tier = 0;
        }
        if (player.energy > 0x24c000) {
            tier = 2;
        }
        ImageDraw.drawRegion(graphics, iconImage, 10 * tier, 0, 10, 11, 0, 2, 2, 20);
        graphics.drawString(GameCanvas.racerName(player.id), 16, 8, 0);
        drawNumber(graphics, player.speed >> 14, 0, viewWidth - 32, 2);
        ImageDraw.drawRegion(graphics, cursorImage, 44, 0, 17, 5, 0, viewWidth - 18, 2, 20);
        ImageDraw.drawRegion(graphics, cursorImage, 68, 0, 6, 5, 0, viewWidth - 40, 2, 20);
        // Pixels per distance unit are trackEnd/stepLength. Example: 6400/200 = 32, so pixel 3200
        // shows 100 left; the display never goes below 1.
        int progress = (player.position >> 16) / (trackEnd / stepLength);
        int remaining;
        if ((remaining = stepLength - progress) < 1) {
            remaining = 1;
        }
        drawNumber(graphics, remaining, 0, viewWidth - 32, 9);
        ImageDraw.drawRegion(graphics, cursorImage, 44, 0, 10, 5, 0, viewWidth - 16, 9, 20);
        ImageDraw.drawRegion(graphics, cursorImage, 62, 0, 6, 5, 0, viewWidth - 40, 9, 20);
        if (!GameCanvas.paused) {
            // The missing breaks make the cases fall through: difficulty 1 calls updateRacers 8
            // times, 2 six times, 3 four times, 4 twice, and any other value never.
            switch (GameCanvas.difficulty) {
                case 1:
                    updateRacers();
                    updateRacers();
                case 2:
                    updateRacers();
                    updateRacers();
                case 3:
                    updateRacers();
                    updateRacers();
                case 4:
                    updateRacers();
                    updateRacers();
                    break;
            }
        }
    }

    /**
     * Command panel: the player's current action box is highlighted yellow using offsets (actions
     * 0, 1, 6 and 7 share a position). The boost box turns red when boost is not ready, and the
     * command-2 box turns red when the player leads or no teammate is ahead. Labels are indexed by
     * GameCanvas.language from 0 to 5.
     */
    public final void drawRaceMenu(Graphics graphics) {
        String[] backLabels = { "Back", "Retour", "Zur\u00fcck", "Atr\u00e1s", "Torna", "Terug" };
        String[] menuLabels = { "Menu", "Menu", "Men\u00fc", "Men\u00fa", "Menu", "Menu" };
        leaderAhead = 0;
        for (byte i = 0; i < 35; i++) {
            Racer r = racers[i];
            // A standings index below leaderIndex means that teammate is ahead of the player.
            if (GameCanvas.teamNumber - 1 == r.team && GameCanvas.finishTimes[r.id] == 0 && i + 1 < leaderIndex + 1) {
                leaderAhead = 1;
            }
        }
        graphics.setClip(0, viewHeight - panelHeight - 24, viewWidth, panelHeight);
        graphics.translate(0, viewHeight - panelHeight - 24);
        graphics.setColor(10526904);
        graphics.fillRect(0, 0, viewWidth, panelHeight);
        graphics.setColor(0xffff00);
        byte[] offsets = { -60, -60, -35, -10, 16, 40, -60, -60 };
        graphics.fillRect((viewWidth >> 1) + offsets[player.action], 2, 21, 16);
        if (boostReady == 0) {
            graphics.setColor(0xff0000);
            graphics.fillRect((viewWidth >> 1) + offsets[5], 2, 21, 16);
        }
        if (leaderIndex + 1 < 2 || leaderAhead == 0) {
            graphics.setColor(0xff0000);
            graphics.fillRect((viewWidth >> 1) + offsets[2], 2, 21, 16);
        }
        graphics.drawImage(titleImage, (viewWidth >> 1) - 20, 29, 0);
        graphics.setColor(10526904);
        graphics.fillRect((viewWidth >> 1) + 22, 29, viewWidth >> 1, 14);
        graphics.drawImage(panelHeader, (viewWidth >> 1) - (panelHeader.getWidth() >> 1), 1, 0);
        graphics.setColor(0);
        drawSoftKeys(graphics, menuLabels[GameCanvas.language], backLabels[GameCanvas.language]);
    }

    /**
     * Effort panel: a white bar effort/2 wide ending at the same right edge, the number
     * 100-effort, and a 120-pixel mini-map with one dot per unfinished teammate coloured by
     * energy. Example: effort 60 draws a 30-wide bar starting 76 pixels into the title.
     */
    public final void drawActionMenu(Graphics graphics) {
        String[] actionLabels = { "Action", "Action", "Action", "Acci\u00f3n", "Azione", "Actie" };
        String[] menuLabels = { "Menu", "Menu", "Men\u00fc", "Men\u00fa", "Menu", "Menu" };
        graphics.setClip(0, viewHeight - panelHeight - 24, viewWidth, panelHeight);
        graphics.translate(0, viewHeight - panelHeight - 24);
        graphics.setColor(10526904);
        graphics.fillRect(0, 0, viewWidth, panelHeight);
        graphics.drawImage(titleImage, (viewWidth >> 1) - (titleImage.getWidth() >> 1), panelHeight - 38, 0);
        graphics.setColor(0xffffff);
        graphics.fillRect((viewWidth >> 1) - (titleImage.getWidth() >> 1) + 56 + (50 - (player.effort >> 1)), panelHeight - 36,
                50 - (50 - (player.effort >> 1)), 7);
        drawNumber(graphics, 100 - player.effort, 0, (viewWidth >> 1) + 15, panelHeight - 35);
        graphics.setColor(0);
        drawSoftKeys(graphics, menuLabels[GameCanvas.language], actionLabels[GameCanvas.language]);
        for (byte i = 0; i < 35; i++) {
            Racer r = racers[i];
            if (GameCanvas.teamNumber - 1 == r.team) {
                int x;
                if ((x = (viewWidth >> 1) - 63 + (r.position >> 16) / (trackEnd / 120)) < (viewWidth >> 1) - 63) {
                    x = (viewWidth >> 1) - 63;
                }
                if (GameCanvas.finishTimes[r.id] == 0) {
                    // Only the entry at the player's standings place gets its place number.
                    if (leaderIndex + 1 == i + 1) {
                        drawNumber(graphics, i + 1, 0, x - 4, panelHeight - 23);
                    }
                    graphics.setColor(0xffff00);
                    if (r.energy < 0x24c000) {
                        graphics.setColor(0xff8000);
                    }
                    if (r.energy < 0x140000) {
                        graphics.setColor(0xff0000);
                    }
                    graphics.fillRect(x, panelHeight - 26, 2, 3);
                }
            }
        }
    }

    /**
     * The first call starts a 40-frame countdown and later calls decrement it; draws the top three
     * from racers as sorted at the last scoring pass.
     */
    public final void drawScores(Graphics graphics) {
        GameCanvas.keyPressed = 127;
        if (flashTimer == 0) {
            flashTimer = 40;
        } else {
            flashTimer--;
        }
        graphics.setColor(16233728);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, 90);
        Racer first;
        byte slot1 = (first = racers[0]).id;
        Racer second;
        byte slot2 = (second = racers[1]).id;
        Racer third;
        byte slot3 = (third = racers[2]).id;
        graphics.setColor(0xffffff);
        graphics.drawString(new StringBuffer().append("1 - ").append(GameCanvas.racerName(slot1)).toString(), 3, (GameCanvas.screenHeight >> 1) - 51, 0);
        graphics.drawString(new StringBuffer().append("2 - ").append(GameCanvas.racerName(slot2)).toString(), 2, (GameCanvas.screenHeight >> 1) - 36, 0);
        graphics.drawString(new StringBuffer().append("3 - ").append(GameCanvas.racerName(slot3)).toString(), 2, (GameCanvas.screenHeight >> 1) - 21, 0);
    }

    /**
     * Anchor values 20 and 24 are the MIDP TOP|LEFT and TOP|RIGHT combinations, so the labels hug
     * the left and right edges.
     */
    public final void drawSoftKeys(Graphics graphics, String leftText, String rightText) {
        int y = panelHeight - GameCanvas.fontHeight;
        if (leftText != "") {
            GameCanvas.drawText(graphics, leftText, 4, y, 20);
        }
        if (rightText != "") {
            GameCanvas.drawText(graphics, rightText, GameCanvas.screenWidth - 4, y, 24);
        }
    }

    static {
        // Points per place at a checkpoint: table A, with 19 places, is used on kind-0 tracks, and
        // table B, with 15 places, on the others.
        stepTableA = new byte[] { 35, 30, 26, 24, 22, 20, 18, 16, 14, 12, 10, 8, 7, 6, 5, 4, 3, 2, 1 };
        stepTableB = new byte[] { 40, 35, 30, 26, 22, 18, 16, 14, 12, 10, 8, 6, 4, 2, 1 };
        leaderIndex = 0;
    }
}
