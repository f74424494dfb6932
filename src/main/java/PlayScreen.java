/*
 * Runs a scrolling world-map screen where the player turns a hero through eight facings, walks
 * between placed entries and picks one. advanceTick dispatches on screenPhase: a menu phase runs
 * until startGame, then updatePlay runs each tick, then updateResult hands screenResult to
 * setExitCode.
 * updatePlay drives the mode state machine (idle, walking, confirm prompt, map overlay, automatic
 * walk) and an optional turn-and-move tutorial tracked by beamPhase, beamMask and pressedKeys.
 * onTick draws a half-speed parallax layer, the entries, drifting enemies, the hero and a HUD.
 * Player position, facing and moveFrame are static and are read by applyFacing, tryMove and
 * updateCamera.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayScreen extends GameCanvas {
    // x and y step for each of the eight facing directions
    private static final int[] directionOffsets = {1, 0, 1, -1, 0, -1, -1, -1, -1, 0, -1, 1, 0, 1, 1, 1};
    /**
     * Fragment index for each of the eight directions, used to pick the frame of the beam and
     * indicator sprites.
     */
    private static final int[] directionFrames = {3, 2, 1, 8, 7, 6, 5, 4};
    // base sequence and direction value for each facing direction
    private static final int[] facingSequences = {2, 1, 1, 1, 0, 3, 1, 3, 2, 3, 3, 3, 4, 3, 3, 1};

    /**
     * Side length of the square particle table; each row of the table holds one horizontal band of
     * particles.
     */
    private static int gridSize = 0;
    private static short[] particleX = null;
    private static short[] particleY = null;
    private static byte[] particleType = null;
    private static Sprite particleSprite = null;
    private static int particleFrames;
    /**
     * Eight enemy slots in parallel arrays: position, per-tick velocity and an index into
     * enemySprites.
     */
    private static short[] enemyX = null;
    private static short[] enemyY = null;
    private static short[] enemyDx = null;
    private static short[] enemyDy = null;
    private static short[] enemyType = null;
    /**
     * One sprite per sequence of template 54; all enemies of the same type share one sprite and
     * its animation state.
     */
    private static Sprite[] enemySprites = null;
    private static int spawnCounter = 0;
    /**
     * Entry chosen when a confirm is accepted or the automatic walk arrives.
     */
    public static int selectedIndex;
    public static int announcedTier;
    /**
     * Raised to currentLevel + 1 the first time a level is played, so the level's intro message
     * shows once.
     */
    public static int introsShown = 0;
    public static boolean showHints = false;
    public int cameraX = 0;
    public int cameraY = 0;
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    public static int playerX = 0;
    public static int playerY = 0;
    public static int moveFrame;
    public static int facing = 0;
    /**
     * Mode: 0 idle, 1 walking, 2 confirm prompt, 3 cancelled, 4 accepted, 5 map overlay, 6
     * automatic walk; -1 only before loadLevel.
     */
    private int mode = -1;
    /**
     * Mode to return to when the map overlay (mode 5) closes.
     */
    private int previousMode = 0;
    /**
     * Half-side of the square box used for player overlap tests, taken from the widest horizontal
     * extent of the hero's first variant.
     */
    private int playerRadius = 0;
    private Sprite heroSprite;
    private Sprite beamSprite;
    private Sprite indicatorSprite;
    /**
     * Player position limits kept 8 pixels inside the map edges; set by setMapBounds and used to
     * clamp in tryMove.
     */
    private int lowX;
    private int highX;
    private int lowY;
    private int highY;
    /**
     * Entry the player overlapped on the previous tick, or -1; the confirm prompt fires only when
     * this changes to a new entry.
     */
    private int hoverIndex = -1;
    /**
     * Bit set of keyAction values seen since the last tutorial step, built as 1 << keyAction.
     */
    private int pressedKeys = 0;
    /**
     * Tutorial arrows to draw: bit 4 and bit 8 are the two turn keys, bit 16 and bit 32 the go and
     * stop keys; bits clear as keys are pressed.
     */
    private int beamMask = 0;
    /**
     * Tutorial step: 0 off, 1 about to start, 2 waiting for both turn keys, 3 waiting for both
     * move keys.
     */
    private int beamPhase = 0;
    private static final int[] particleColors = {0x6C74C4, 0xFFFFFF, 0x374090, 0x133767};
    private static final int[] particleKinds = {1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1};

    public final void enter() {
        initParticles();
        initEnemies();
        this.viewX = 0;
        this.viewY = 0;
        // The view covers the whole screen; viewH is written relative to viewY so the two stay
        // consistent if viewY changes.
        this.viewW = BaseCanvas.screenWidth;
        this.viewH = BaseCanvas.screenHeight - this.viewY;
    }

    public final void resume() {
        super.resume();
        SoundPlayer.play(3);
        // The camera is recomputed here because player position is static and may have changed
        // while the screen was away.
        updateCamera();
    }

    public final void reset() {
        super.reset();
        loadLevel();
    }

    public final void advanceTick() {
        // screenPhase: 1 menu before play, 2 free play, 3 result; other values do nothing here.
        switch (screenPhase) {
            case 1:
                updateMenu();
                break;
            case 2:
                updatePlay();
                break;
            case 3:
                updateResult();
                break;
        }
        super.advanceTick();
    }

    public final void keyPressed(int key) {
        if (this.mode == 2) {
            // While the confirm prompt is open the raw key is stored and not passed to
            // super.keyPressed, so updateConfirm alone decides what it means.
            keyCode = key;
        } else {
            super.keyPressed(key);
        }
    }

    private void loadLevel() {
        resetMessages();
        clearPopups();
        screenPhase = 1;
        keyCode = 0;
        setMapBounds(mapColumns, mapRows);
        mode = 0;
        updateCamera();
        // Hints need option 64 to equal 1, the tutorial-done bit (sign bit of scoreTotal) to be
        // clear, and either level 1 or level 0 after the first run.
        int optionSet = GMIDlet.getSetting(64) == 1 ? 1 : 0;
        int tutorialDone = (GameSettings.scoreTotal & Integer.MIN_VALUE) != 0 ? 1 : 0;
        showHints = GameSettings.currentLevel == 1;
        showHints |= GameSettings.currentLevel == 0 && GameSettings.storyStarted > 0;
        showHints &= tutorialDone == 0 && optionSet != 0;
        heroSprite = acquireSprite(46);
        heroSprite.selectVariant(0, 0);
        // For example, extents left -6 and right 5 give radius 6, so the overlap box is symmetric
        // even if the sprite is not.
        playerRadius = Math.max(-heroSprite.getLeft(), heroSprite.getRight());
        moveFrame = 0;
        applyFacing(false);
        // Indicator and beam are copies of the hero sprite on sequences 20 and 21, so they share
        // its graphics but animate separately.
        indicatorSprite = new Sprite(heroSprite);
        indicatorSprite.setSequence(20, false);
        beamSprite = new Sprite(heroSprite);
        beamSprite.setSequence(21, false);
        acquireSprite(55).setSequence(0, false);
        // Seeding hoverIndex with the entry already under the player stops a prompt from firing on
        // the first step of play.
        hoverIndex = findNearbyIndex();
        showDialog(-1);
        if (GameSettings.storyStarted == 0) {
            showDialog(17);
            introsShown = GameSettings.currentLevel;
        }
        if (announcedTier != GameSettings.unlockTier && GameSettings.storyStarted > 0) {
            announcedTier = GameSettings.unlockTier;
            showDialog(43);
        }
        // On the first run the hero starts walking on its own (mode 6, start-walk frame) until
        // findNearbyIndex reaches an entry.
        if (GameSettings.storyStarted == 0) {
            mode = 6;
            moveFrame = 5;
            applyFacing(false);
        }
    }

    /**
     * Grid cells are 8 pixels: for 40 columns the map is 320 pixels wide and x may range from 8 to
     * 312.
     */
    private void setMapBounds(int columns, int rows) {
        this.lowX = 8;
        this.highX = (columns * 8) - 8;
        this.lowY = 8;
        this.highY = (rows * 8) - 8;
    }

    private void updateMenu() {
        // While handleDialogKey still consumes input the menu phase stays; the first tick it
        // returns false, play starts.
        if (handleDialogKey(keyCode)) {
            return;
        }
        startGame();
    }

    private void startGame() {
        keyAction = 0;
        screenPhase = 2;
        this.beamPhase = 0;
        this.beamMask = 0;
        if (showHints) {
            this.pressedKeys = 0;
            this.beamPhase = 1;
            // For the tutorial the hero is placed 40 pixels above the row of entry 0, keeping its
            // x.
            playerY = (siteY[0] * 8) - 40;
            updateCamera();
            applyFacing(false);
        }
        if (GameSettings.currentLevel >= introsShown) {
            introsShown = GameSettings.currentLevel + 1;
            showDialog(19 + GameSettings.currentLevel);
        }
    }

    private void updatePlay() {
        if (this.mode != 2 && handleDialogKey(keyCode)) {
            return;
        }
        // The map key toggles the overlay only from idle or walking; keyCode is cleared so the
        // same press does not close it in case 5.
        if ((this.mode == 0 || this.mode == 1) && BaseCanvas.mapKey(keyCode) == 1) {
            keyCode = 0;
            this.previousMode = this.mode;
            this.mode = 5;
        }
        switch (this.mode) {
            case 0:
                handleDirectionKey();
                break;
            case 1:
                handleDirectionKey();
                // tryMove returns true only when a bound stopped it, so the hero switches to idle
                // with the stop animation (frame 15).
                if (tryMove()) {
                    this.mode = 0;
                    moveFrame = 15;
                    applyFacing(false);
                }
                break;
            case 2:
                updateConfirm();
                break;
            case 3:
                this.mode = 0;
                break;
            case 4: {
                selectedIndex = hoverIndex;
                this.mode = 0;
                moveFrame = 0;
                applyFacing(false);
                // siteEnemy >= 0 marks an entry with a target, the same test isActive uses.
                int hasTarget = siteEnemy[selectedIndex] >= 0 ? 1 : 0;
                if (GameSettings.currentLevel == 1 && hasTarget != 0) {
                    showDialog(18);
                }
                setPhase(3, 1);
                break;
            }
            case 5:
                // Walking continues under the overlay if the player was moving when it opened.
                if (this.previousMode == 1) {
                    tryMove();
                }
                if (BaseCanvas.mapKey(keyCode) == 1) {
                    keyCode = 0;
                    this.mode = this.previousMode;
                }
                break;
            case 6:
                tryMove();
                break;
        }
        int nearbyIndex = findNearbyIndex();
        // Automatic walk ends on the first entry it touches and selects it directly, without a
        // confirm prompt.
        if (this.mode == 6 && nearbyIndex != -1) {
            moveFrame = 15;
            applyFacing(false);
            selectedIndex = nearbyIndex;
            setPhase(3, 1);
            return;
        }
        // The prompt is skipped during the tutorial and fires only on entering a different entry
        // than last tick, not while staying inside one.
        if (this.mode == 1 && this.beamPhase == 0 && nearbyIndex != this.hoverIndex && nearbyIndex != -1) {
            moveFrame = 15;
            applyFacing(false);
            this.mode = 2;
            openDialog(35, false);
        }
        this.hoverIndex = nearbyIndex;
        // Phase 1 exists so the first hint opens on the first play tick; returning skips the
        // animation checks below for that tick.
        if (this.beamPhase == 1) {
            this.beamPhase = 2;
            this.beamMask = 12;
            showDialog(0);
            return;
        }
        if (this.beamPhase == 2) {
            this.beamMask &= ~this.pressedKeys;
            // Both turn keys (bits 2 and 3) must have been pressed and the hero must be idle
            // before the move-key step starts.
            if ((this.pressedKeys & 12) == 12 && this.mode == 0) {
                this.pressedKeys = 0;
                this.beamMask = 48;
                this.beamPhase = 3;
                showDialog(1);
            }
        }
        if (this.beamPhase == 3) {
            this.beamMask &= ~this.pressedKeys;
            if ((this.pressedKeys & 48) == 48) {
                this.pressedKeys = 0;
                this.beamMask = 0;
                showDialog(2);
                // Setting the sign bit of scoreTotal marks the tutorial done; loadLevel reads it
                // to stop showing hints.
                GameSettings.scoreTotal |= Integer.MIN_VALUE;
                this.beamPhase = 0;
            }
        }
        // moveFrame 5 (start walking) ends in the looping walk frame 10, and 15 (stopping) ends in
        // the idle frame 0.
        if (heroSprite.finished) {
            if (moveFrame == 15) {
                moveFrame = 0;
                applyFacing(false);
            }
            if (moveFrame == 5) {
                moveFrame = 10;
                applyFacing(false);
            }
        }
    }

    private void updateResult() {
        if (handleDialogKey(keyCode)) {
            return;
        }
        // The result phase waits like the menu phase, then exits with screenResult as the code.
        setExitCode(screenResult);
    }

    private void updateConfirm() {
        int direction;
        // A positive direction accepts (mode 4) and a negative one cancels (mode 3); zero leaves
        // the prompt open. Keys are cleared every tick so one press is read once.
        if ((direction = BaseCanvas.mapKeyDirection(keyCode)) > 0) {
            showDialog(-1);
            this.mode = 4;
        }
        if (direction < 0) {
            showDialog(-1);
            this.mode = 3;
        }
        keyAction = 0;
        keyCode = 0;
    }

    private void handleDirectionKey() {
        // The bit is recorded before the switch, so the tutorial counts a key even when its action
        // is blocked below.
        this.pressedKeys |= 1 << keyAction;
        switch (keyAction) {
            case 2:
                facing = (facing + 1) % 8;
                applyFacing(true);
                break;
            case 3:
                // Adding 8 before subtracting keeps the result in 0..7 when facing is 0.
                facing = ((facing + 8) - 1) % 8;
                applyFacing(true);
                break;
            case 4:
                // During the turn-key tutorial step, start and stop keys are ignored so the hero
                // stays idle.
                if (this.beamPhase != 2 && this.mode != 1) {
                    this.mode = 1;
                    moveFrame = 5;
                    applyFacing(false);
                }
                break;
            case 5:
                if (this.beamPhase != 2 && this.mode != 0) {
                    this.mode = 0;
                    moveFrame = 15;
                    applyFacing(false);
                }
                break;
        }
        keyAction = 0;
    }

    /**
     * The sequence is the facing's base plus moveFrame (0 idle, 5 start, 10 walk, 15 stop), and
     * the second value goes to forcedDirection. For facing 3 while walking: base 1 + 10 gives
     * sequence 11 with direction 3. When skipFrames is set, the new sequence is advanced by the
     * old frameTime so turning keeps the animation phase. Nothing is reset when only the direction
     * changes.
     */
    private void applyFacing(boolean skipFrames) {
        int sequence = facingSequences[(facing * 2) + 0];
        int direction = facingSequences[(facing * 2) + 1];
        sequence += moveFrame;
        heroSprite.forcedDirection = direction;
        if (heroSprite.sequenceIndex != sequence) {
            int frames = heroSprite.frameTime;
            heroSprite.setSequence(sequence, false);
            if (skipFrames) {
                while (frames-- > 0) {
                    heroSprite.update();
                }
            }
        }
    }

    private boolean tryMove() {
        int dirX = directionOffsets[(facing * 2) + 0];
        int dirY = directionOffsets[(facing * 2) + 1];
        int step = 4;
        // For a diagonal both offsets are ±1 and their AND is nonzero, so diagonals move 4 pixels
        // per axis and straight moves 5.
        if ((dirX & dirY) == 0) {
            step = 5;
        }
        int moveX = dirX * step;
        int moveY = dirY * step;
        int newX = GameSettings.clampValue(playerX + moveX, this.lowX, this.highX);
        int newY = GameSettings.clampValue(playerY + moveY, this.lowY, this.highY);
        // Blocked only when a moving axis did not change at all; a move partly cut short by the
        // clamp still counts as a move, and the next tick reports the block.
        int blocked = ((moveX != 0 && playerX == newX) || (moveY != 0 && playerY == newY)) ? 1 : 0;
        if (blocked != 0) {
            return true;
        }
        playerX = newX;
        playerY = newY;
        updateCamera();
        return false;
    }

    private int findNearbyIndex() {
        int length = siteX.length;
        int index = 0;
        while (index < length) {
            // Done and inactive entries are skipped; the first overlapping entry in array order
            // wins.
            if (isActive(index)) {
                int x = siteX[index] * 8;
                int y = siteY[index] * 8;
                if (overlapsPlayer(Sprite.sprites[siteSprite[index]], x, y)) {
                    return index;
                }
            }
            index++;
        }
        return -1;
    }

    /**
     * Entry extents are doubled and offset by sprite.x and sprite.y, so the hit box is larger than
     * the drawn sprite. Touching edges count as overlap. Example: player at x 100 with radius 6
     * spans 94..106; an entry at x 96 with extents -4..4 spans 88..104, so they overlap.
     */
    private boolean overlapsPlayer(Sprite sprite, int x, int y) {
        int playerLeft = playerX - playerRadius;
        int playerRight = playerX + playerRadius;
        int playerTop = playerY - playerRadius;
        int playerBottom = playerY + playerRadius;
        int left = (x + sprite.x) + (sprite.getLeft() * 2);
        int right = (x + sprite.x) + (sprite.getRight() * 2);
        int top = (y + sprite.y) + (sprite.getTop() * 2);
        int bottom = (y + sprite.y) + (sprite.getBottom() * 2);
        if (playerRight < left || playerLeft > right || playerBottom < top || playerTop > bottom) {
            return false;
        }
        return true;
    }

    private void updateCamera() {
        // The camera centres on the player, then is clamped so the view never shows past the map's
        // right or bottom edge.
        int centerX = playerX - (BaseCanvas.screenWidth / 2);
        int centerY = playerY - (BaseCanvas.screenHeight / 2);
        int maxX = (mapColumns * 8) - this.viewW;
        int maxY = (mapRows * 8) - this.viewH;
        this.cameraX = GameSettings.clampValue(centerX, 0, maxX);
        this.cameraY = GameSettings.clampValue(centerY, 0, maxY);
    }

    private void drawLevelSelect() {
        GameSettings.drawLevelPreview(false);
        Graphics graphics = GMIDlet.graphics;
        int width = BaseCanvas.screenWidth;
        int height = BaseCanvas.screenHeight;
        graphics.setClip(0, 0, width, height);
        // The overlay is 80% of the screen, centred; a 240x320 screen gives a 192x256 map at (24,
        // 32), and column 20 of 40 lands at x 24 + 192 * 20 / 40 = 120.
        int mapWidth = (80 * width) / 100;
        int mapHeight = (80 * height) / 100;
        int mapX = (width - mapWidth) / 2;
        int mapY = (height - mapHeight) / 2;
        int columns = mapColumns;
        int rows = mapRows;
        int length = siteX.length;
        Sprite icons = acquireSprite(56);
        int variantCount = icons.getVariantCount(0);
        // first pass draws the icons, second pass the names
        for (int pass = 0; pass < 2; pass++) {
            int index = 0;
            while (index < length) {
                if (!isDone(index)) {
                    String name = siteNames[index];
                    int column = siteX[index];
                    int row = siteY[index];
                    int spriteId = siteSprite[index];
                    // Icon variants wrap by variantCount starting from sprite id 37.
                    icons.selectVariant(0, (spriteId - 37) % variantCount);
                    int iconX = mapX + ((mapWidth * column) / columns);
                    int iconY = mapY + ((mapHeight * row) / rows);
                    if (pass == 0) {
                        icons.draw(iconX, iconY);
                    } else if (spriteId != 44) {
                        // Anchor 17 is HCENTER | TOP, centring the name under the icon; sprite id
                        // 44 gets no name.
                        FontLoader.drawString(3, name, iconX, iconY + icons.getBottom() + 2, 17);
                    }
                }
                index++;
            }
        }
        Sprite marker = acquireSprite(55);
        // The marker uses the player's cell, scaled like the icons.
        int markerX = mapX + ((mapWidth * (playerX / 8)) / columns);
        int markerY = mapY + ((mapHeight * (playerY / 8)) / rows);
        marker.update();
        marker.draw(markerX, markerY);
    }

    private void initParticles() {
        // The background scrolls at half speed, so half the map size plus a 64-pixel margin covers
        // it. For 40 columns: width 160 + 64 = 224 and gridSize = (224 + 23) / 24 = 10, the
        // ceiling of 224 / 24.
        int width = ((mapColumns * 8) / 2) + 64;
        int height = ((mapRows * 8) / 2) + 64;
        gridSize = (width + 24) - 1;
        gridSize /= 24;
        // One spare slot past the last row lets drawParticles read on after a full last row.
        particleX = new short[(gridSize * gridSize) + 1];
        particleY = new short[(gridSize * gridSize) + 1];
        particleType = new byte[(gridSize * gridSize)];
        int total = gridSize * gridSize;
        for (int index = 0; index < total; index++) {
            // Unused slots keep Short.MAX_VALUE, which is always past the right edge, so
            // drawParticles ends the row there.
            particleX[index] = Short.MAX_VALUE;
        }
        int rowY = -24;
        int row = 0;
        // Rows are 40 pixels apart starting at -24; within a row x advances 24 to 40 pixels, so a
        // row holds at most gridSize particles.
        while (rowY < height) {
            int index = gridSize * row;
            int x = 0 + GMIDlet.randomInt(0, 40);
            while (x < width) {
                int y = rowY + GMIDlet.randomInt(24, 40);
                particleX[index] = (short) x;
                particleY[index] = (short) y;
                particleType[index] = (byte) GMIDlet.randomInt(0, 15);
                index++;
                x += GMIDlet.randomInt(24, 40);
            }
            rowY += 40;
            row++;
        }
        particleSprite = acquireSprite(51);
        particleSprite.selectVariant(0, 0);
        particleFrames = particleSprite.getVariantCount(0);
    }

    private void drawParticles(Graphics graphics) {
        int width = BaseCanvas.screenWidth;
        int height = BaseCanvas.screenHeight;
        // Drawing starts at the first row near the top of the camera instead of scanning every
        // row.
        int row = Math.max(0, (this.cameraY - 24) / 40);
        int rowY = -24 + (row * 40);
        int column = 0;
        int rowStart = row * gridSize;
        int offsetLeft = this.viewX - this.cameraX;
        int offsetTop = this.viewY - this.cameraY;
        while (true) {
            short x = particleX[rowStart + column];
            short y = particleY[rowStart + column];
            column++;
            // A row ends at the first particle past the right edge; particles left of the camera
            // are skipped, relying on x increasing along a row.
            if (column <= gridSize && x <= this.cameraX + width) {
                if (x < this.cameraX) {
                    continue;
                }
                byte type = particleType[rowStart + column - 1];
                int drawX = offsetLeft + x;
                int drawY = offsetTop + y;
                int kind;
                // Types whose value modulo 12 is 1 draw as a 1x1 pixel in one of four colours; all
                // others draw a frame of the particle sprite.
                if ((kind = type % particleKinds.length) == 1) {
                    int color = type % particleColors.length;
                    graphics.setColor(particleColors[color]);
                    graphics.fillRect(drawX, drawY, kind, kind);
                    continue;
                }
                int frame = type % particleFrames;
                particleSprite.selectVariant(0, frame);
                particleSprite.draw(drawX, drawY);
                continue;
            }
            column = 0;
            row++;
            rowY += 40;
            if (row >= gridSize) {
                return;
            }
            // Rows are stored top to bottom, so the first row below the view ends the whole pass.
            if (rowY > this.cameraY + height) {
                return;
            }
            rowStart += gridSize;
        }
    }

    private void initEnemies() {
        Sprite template = acquireSprite(54);
        int count = template.sequences.length;
        enemySprites = new Sprite[count];
        for (int index = 0; index < count; index++) {
            Sprite sprite = new Sprite(template);
            sprite.active = true;
            sprite.setSequence(index, false);
            enemySprites[index] = sprite;
        }
        enemyX = new short[8];
        enemyY = new short[8];
        enemyDx = new short[8];
        enemyDy = new short[8];
        enemyType = new short[8];
        for (int index = 0; index < 8; index++) {
            respawnEnemy(index);
        }
        for (int index = 0; index < 8; index++) {
            // Each enemy is moved forward 0 to 50 of its own steps so they do not all start at map
            // corners.
            int steps = GMIDlet.randomInt(0, 50);
            enemyX[index] = (short) (enemyX[index] + (steps * enemyDx[index]));
            enemyY[index] = (short) (enemyY[index] + (steps * enemyDy[index]));
        }
    }

    private void respawnEnemy(int slot) {
        int x = 0;
        int y = 0;
        int speedX = GMIDlet.randomInt(1, 3);
        int speedY = GMIDlet.randomInt(1, 3);
        // Every random value of 3 or more becomes type 3, so type 3 is chosen most often.
        int type = Math.min(GMIDlet.randomInt(0, enemySprites.length + 2), 3);
        // Normal enemies rotate through corners: 0 top-left moving down-right, 1 bottom-left
        // moving up-right, 2 bottom-right moving up-left, 3 top-right moving down-left. Type 3
        // always uses corner 3 at speed (-7, 4).
        int corner = spawnCounter % 4;
        spawnCounter++;
        if (type == 3) {
            corner = 3;
            speedX = 7;
            speedY = 4;
        }
        int mapWidth = mapColumns * 8;
        int mapHeight = mapRows * 8;
        switch (corner) {
            case 1:
                x = 0;
                y = mapHeight;
                speedY = -speedY;
                break;
            case 2:
                x = mapWidth;
                y = mapHeight;
                speedX = -speedX;
                speedY = -speedY;
                break;
            case 3:
                x = mapWidth;
                speedX = -speedX;
                break;
        }
        int offset = GMIDlet.randomInt(0, 50);
        // The start is moved along one axis, chosen by the parity of offset, by offset steps in
        // the direction of travel.
        if ((offset & 1) != 0) {
            x += offset * speedX;
        } else {
            y += offset * speedY;
        }
        enemyX[slot] = (short) x;
        enemyY[slot] = (short) y;
        enemyDx[slot] = (short) speedX;
        enemyDy[slot] = (short) speedY;
        enemyType[slot] = (short) type;
    }

    private void moveEnemies() {
        // Shared sprites are animated once per call, not once per enemy.
        int length = enemySprites.length;
        for (int index = 0; index < length; index++) {
            enemySprites[index].update();
        }
        int slot = 0;
        while (slot < 8) {
            int x = enemyX[slot] + enemyDx[slot];
            int y = enemyY[slot] + enemyDy[slot];
            Sprite sprite = enemySprites[enemyType[slot]];
            int right = sprite.getRight();
            int bottom = sprite.getBottom();
            int maxX = (mapColumns * 8) + right;
            int maxY = (mapRows * 8) + bottom;
            // An enemy respawns once it is more than its sprite's right or bottom extent beyond
            // the map on any side.
            if (x < (-right) || x > maxX || y < (-bottom) || y > maxY) {
                respawnEnemy(slot);
            } else {
                enemyX[slot] = (short) x;
                enemyY[slot] = (short) y;
            }
            slot++;
        }
    }

    private void drawEnemies() {
        for (int slot = 0; slot < 8; slot++) {
            int x = enemyX[slot];
            int y = enemyY[slot];
            int type = enemyType[slot];
            drawIfVisible(x, y, enemySprites[type]);
        }
    }

    public final void onRender() {
    }

    public final void drawBottomMenu() {
        int width = BaseCanvas.screenWidth;
        int height = BaseCanvas.screenHeight;
        Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, width, height);
        graphics.setClip(0, 0, width, height);
        // Soft-key labels depend on mode: prompt choices in mode 2, the overlay label in mode 5,
        // the base menu when a menu is open, else the map label.
        if (this.mode == 2) {
            drawSoftKeyLabels(BaseCanvas.texts[9], BaseCanvas.texts[10]);
        } else if (this.mode == 5) {
            drawSoftKeys(BaseCanvas.texts[5]);
        } else if (dialogState != 0) {
            super.drawBottomMenu();
        } else {
            drawSoftKeys(GameSettings.textStrings[6]);
        }
    }

    public final void onTick() {
        renderWorld(true);
        Graphics graphics = GMIDlet.graphics;
        int width = BaseCanvas.screenWidth;
        int height = BaseCanvas.screenHeight;
        graphics.setClip(0, 0, width, height);
        drawHero(graphics);
        switch (this.mode) {
            case 5:
                drawLevelSelect();
                break;
        }
        int textX = width - 2;
        graphics.setClip(0, 0, width, height);
        // Anchor 24 is RIGHT | TOP, so the caption and storyScore below it line up on the right
        // edge 2 pixels in.
        FontLoader.drawString(3, BaseCanvas.texts[34], textX, 2, 24);
        int textY = 2 + FontLoader.lineHeight(3);
        FontLoader.drawNumber(3, GameSettings.storyScore, textX, textY, 24);
    }

    public final void renderWorld(boolean withLabels) {
        Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        graphics.setColor(0);
        graphics.setClip(this.viewX, this.viewY, this.viewW, this.viewH);
        graphics.fillRect(this.viewX, this.viewY, this.viewW, this.viewH);
        int savedX = this.cameraX;
        int savedY = this.cameraY;
        // background layer scrolls at half speed
        this.cameraX /= 2;
        this.cameraY /= 2;
        drawParticles(graphics);
        int length = decorationX.length;
        for (int index = 0; index < length; index++) {
            drawDecoration(graphics, index);
        }
        this.cameraX = savedX;
        this.cameraY = savedY;
        length = siteX.length;
        for (int index = 0; index < length; index++) {
            drawEntity(graphics, index, withLabels);
        }
        // Enemies advance once per render call, so their speed follows the frame rate.
        moveEnemies();
        drawEnemies();
    }

    private void drawHero(Graphics graphics) {
        int drawX = this.viewX + (playerX - this.cameraX);
        int drawY = this.viewY + (playerY - this.cameraY);
        heroSprite.update();
        heroSprite.draw(drawX, drawY);
        // While tutorial arrows are shown, direction indicators are not drawn, and nothing more is
        // drawn while a dialog (activeDialog != -1) is open.
        if (this.beamMask != 0) {
            if (activeDialog != -1) {
                return;
            }
            beamSprite.update();
            // Bit 4 points 90 degrees counterclockwise of facing, bit 8 90 degrees clockwise, bit
            // 16 straight ahead and bit 32 behind; each uses its own arrow variant.
            if ((this.beamMask & 4) != 0) {
                int direction = (facing + 2) % 8;
                beamSprite.fragmentIndex = directionFrames[direction];
                beamSprite.draw(drawX, drawY);
                drawBeam(drawX, drawY, direction, 1);
            }
            if ((this.beamMask & 8) != 0) {
                int direction = ((facing + 8) - 2) % 8;
                beamSprite.fragmentIndex = directionFrames[direction];
                beamSprite.draw(drawX, drawY);
                drawBeam(drawX, drawY, direction, 2);
            }
            if ((this.beamMask & 16) != 0) {
                int direction = facing;
                beamSprite.fragmentIndex = directionFrames[direction];
                beamSprite.draw(drawX, drawY);
                drawBeam(drawX, drawY, direction, 0);
            }
            if ((this.beamMask & 32) != 0) {
                int direction = (facing + 4) % 8;
                beamSprite.fragmentIndex = directionFrames[direction];
                beamSprite.draw(drawX, drawY);
                drawBeam(drawX, drawY, direction, 3);
                return;
            }
            return;
        }
        indicatorSprite.update();
        // An indicator pointing to each entry whose level equals currentLevel is drawn on the
        // hero.
        int length = siteStage.length;
        int level = GameSettings.currentLevel;
        int index = 0;
        while (index < length) {
            if (siteStage[index] == level) {
                drawIndicator(graphics, index, drawX, drawY);
            }
            index++;
        }
    }

    private void drawBeam(int x, int y, int direction, int variant) {
        int distance = beamSprite.getWidth();
        int dirX = directionOffsets[(direction * 2) + 0];
        int dirY = directionOffsets[(direction * 2) + 1];
        // Diagonal arrows are placed at the beam sprite's height rather than its width from the
        // hero.
        if (!(dirX == 0 || dirY == 0)) {
            distance = beamSprite.getHeight();
        }
        int beamX = x + (distance * dirX);
        int beamY = y + (distance * dirY);
        Sprite arrow = acquireSprite(62);
        arrow.selectVariant(0, variant);
        arrow.draw(beamX, beamY);
    }

    private void drawIndicator(Graphics graphics, int index, int x, int y) {
        int frame = directionFrames[angleToDirection((siteX[index] * 8) - playerX, (siteY[index] * 8) - playerY)];
        indicatorSprite.fragmentIndex = frame;
        indicatorSprite.draw(x, y);
    }

    private int angleToDirection(int dx, int dy) {
        // dy is negated so screen-down becomes negative, then the angle is divided by 32 and
        // masked to one of eight directions.
        return (GMIDlet.angle(-dy, dx) / 32) & 7;
    }

    private boolean drawIfVisible(int worldX, int worldY, Sprite sprite) {
        int width = BaseCanvas.screenWidth;
        int height = BaseCanvas.screenHeight;
        int screenX = this.viewX + (worldX - this.cameraX);
        int screenY = this.viewY + (worldY - this.cameraY);
        int left = screenX + sprite.getLeft();
        int top = screenY + sprite.getTop();
        int right = screenX + sprite.getRight();
        int bottom = screenY + sprite.getBottom();
        // Culling tests the sprite's box against the full screen, not the view rectangle.
        if (right < 0 || left > width) {
            return false;
        }
        if (bottom < 0 || top > height) {
            return false;
        }
        sprite.draw(screenX, screenY);
        return true;
    }

    private void drawDecoration(Graphics graphics, int index) {
        Sprite decoration = acquireSprite(50);
        int length = decoration.sequences.length;
        // The decoration sequence wraps by decorationLook modulo the number of sequences.
        decoration.selectVariant(decorationLook[index] % length, 0);
        drawIfVisible(decorationX[index] * 8, decorationY[index] * 8, decoration);
    }

    private void drawEntity(Graphics graphics, int index, boolean withLabels) {
        if (isDone(index)) {
            return;
        }
        int spriteId = siteSprite[index];
        Sprite sprite = acquireSprite(spriteId);
        // Off-screen entries also skip their labels.
        if (!drawIfVisible(siteX[index] * 8, siteY[index] * 8, sprite)) {
            return;
        }
        int x = this.viewX + ((siteX[index] * 8) - this.cameraX);
        int y = this.viewY + ((siteY[index] * 8) - this.cameraY);
        int level = siteStage[index];
        int unlocked = level <= GameSettings.currentLevel ? 1 : 0;
        if (unlocked != 0 && withLabels) {
            int font = 1;
            // Font 1 marks active entries and font 0 inactive ones.
            if (!isActive(index)) {
                font = 0;
            }
            String name = siteNames[index];
            int labelY = y + sprite.getBottom() + 2;
            // the label of the current level blinks
            if (level != GameSettings.currentLevel || (tickCount & 4) == 0) {
                FontLoader.drawString(font, name, x, labelY, 17);
            }
        }
    }

    private boolean isDone(int index) {
        int doneLevel = siteDoneStage[index];
        // An entry is done once currentLevel reaches siteDoneStage, and done entries are neither
        // drawn nor selectable.
        if (GameSettings.currentLevel >= doneLevel) {
            return true;
        }
        return false;
    }

    private boolean isActive(int index) {
        if (isDone(index)) {
            return false;
        }
        int level = siteStage[index];
        int hasTarget;
        if (siteEnemy[index] >= 0) {
            hasTarget = 1;
        } else {
            hasTarget = 0;
        }
        // Entries with a target are active only on their own level; the others stay active from
        // their level onward.
        if (hasTarget != 0) {
            if (level == GameSettings.currentLevel) {
                return true;
            }
            return false;
        } else if (level <= GameSettings.currentLevel) {
            return true;
        } else {
            return false;
        }
    }
}
