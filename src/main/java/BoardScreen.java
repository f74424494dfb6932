/*
 * Runs one match-three board level on a J2ME canvas. advanceTick sends each frame to updateIntro,
 * updatePlay or updateResult by GameCanvas.screenPhase, and onTick and onRender draw the board and
 * the HUD. startGame (called from reset) sets up sprites, unit stats and the optional guided
 * tutorial, then calls loadLevel, which sizes the board, derives per-type tile counts and fills
 * it. During play the player lifts a type 1 tile (or bombs another) and slides a row or column
 * into the gap; the subState machine then marks, removes, collapses and refills tiles and feeds
 * the gather counters that drive stats, battle hits and the win test. Much of the state is static
 * and public, and the board always uses a row stride of 16 cells whatever its width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen extends GameCanvas {
    /**
     * Indexed by tile type 0 to 12; each set bit i names a gather counter that removing a tile of
     * that type feeds. gatherTile splits 2 points over the set bits, so type 2 adds 2 to counter 0
     * while type 6 (0x9) adds 1 to counter 0 and 1 to counter 3; types 0, 1, 11 and 12 feed none.
     */
    private static final int[] gatherMasks = {
             0, 0,
            0x1, 0x2, 0x4, 0x8, 0x9, 0x5,0xa, 0x6,
        0x10, 0, 0
    };
    /**
     * Maps slide direction 1 to 4 to the selectSprites sequence played for the fall and fill
     * animations: 1 gives 3, 2 gives 4, 3 gives 1 and 4 gives 2; entry 0 is not reached because
     * those paths run only with a direction set.
     */
    private static final int[] animByDirection =
    {
        0,
        3, 4,
        1, 2
    };    
	/**
	 * Scratch characters for the one- or two-digit bomb or shuffle count that drawCursor draws.
	 */
	private static char[] digits = new char[2];
	
    
	/**
	 * Tile counts per type still to place, rebuilt by fillBoard as expected minus the tiles
	 * already on the board.
	 */
	private static final int[] remaining = new int[13];
	/**
	 * Relative spawn weight per tile type, with index 0 left at zero; loadLevel and setWeights
	 * fill it, and fillBoard skips types whose weight is zero.
	 */
	private static final int[] weights = new int[13];
	/**
	 * Tile count per type for a full board, computed as totalCells * weight / totalWeight and
	 * rounded down.
	 */
	private static final int[] expected = new int[13];
 	/**
 	 * Weights for the custom board mode (phase 5), shifted by one so that entry 0 becomes the
 	 * weight of type 1.
 	 */
 	private static final byte[] bonusWeights = new byte[12];
	// Rows are 16 cells apart; the low byte of a cell is the tile type, bit 8 marks a match,
	// bit 9 the cross highlight, bits 10 to 12 the fill, fall and shuffle animations,
	// and the bits from 16 up hold the fall distance.
    private static int[] board = new int[16*16];

	/**
	 * Largest number of cells any tile moved in the last collapse. subState 4 waits 2 frames per
	 * cell, because tiles move 7 pixels a frame across 14-pixel cells.
	 */
	private int maxShift;
	/**
	 * Longest run of empty cells the last fillBoard refilled in one row or column; subState 5 uses
	 * it the same way to time the fill animation.
	 */
	private int maxStreak;

	/**
	 * Per-row and per-column count of the cells the last fillBoard filled; drawFillingTile slides
	 * every new tile in a line by that whole count.
	 */
	private static int[] rowRuns = new int[16];
	private static int[] colRuns = new int[16];
	
	/**
	 * Pairs of sprite resource id and fragment index for tile types 0 to 12; startGame reads them
	 * to build both tile sprite arrays.
	 */
	private static final int[] levelTable = {
		 0, 0,  1, 0,  6, 0,  3, 0,
		 0, 0,  9, 0,  5, 0,  8, 0, 
		 4, 0,  2, 0,  4, 2,  7, 0, 
		 4, 1
	};
	/**
	 * Index into the GameCanvas site tables (siteLevel, siteEnemy, siteElement); currentLevel is
	 * the level id looked up from it.
	 */
	public static int levelIndex;
	/**
	 * Index into the unit stat tables of GameCanvas and GameSettings.
	 */
	public static int unitSlot;
	public static int currentLevel;
	/**
	 * Number of tile types with nonzero weight, set by loadLevel; at seven or more, awardCombo
	 * lowers its special-combo threshold by one tile.
	 */
	private int typeCount;
	/**
	 * Milliseconds of play, counted only while no rage cooldown runs; the loss test for levels
	 * without an enemy compares it with timeLimit.
	 */
	private int elapsed;
	private int boardW;
	private int boardH;
	private int subState;
	private int cursorX;
	private int cursorY;
	/**
	 * Frame counter for the animated subStates, reset to 0 on entry and advanced once per
	 * updatePlay.
	 */
	private int animTick;
	/**
	 * Last slide direction: 1 moves tiles right, 2 left, 3 down and 4 up, as keyToDirection maps
	 * the keys; it is 0 only between lifting a tile and choosing a direction.
	 */
	private byte direction;
	private boolean selected;
	private boolean comboEnabled;
	private int timeLimit;
	/**
	 * Pixel origin of the board, centered in the area above the 78-pixel bottom panel; each cell
	 * is 14 pixels wide and high.
	 */
	private int boardX;
	private int boardY;
	/**
	 * Tiles removed across all cascades of the current move; awardCombo consumes the total and it
	 * is then reset to 0.
	 */
	private int removedCount;
	/**
	 * Number of consecutive settled moves after which isClustered was true; the third such move
	 * triggers a shuffle.
	 */
	private int warnCount;
	/**
	 * GameCanvas.elapsedTime of the latest cluster warning; a warning left standing for more than
	 * 20000 ms forces a shuffle.
	 */
	private int lastWarningTime;
	/**
	 * Overtime counts expired 6000 ms periods of timeLeft. Only level 11 starts with a finite
	 * timeLeft; every other level starts at Integer.MAX_VALUE.
	 */
	private int overtimeCount;
	private int overtimeLimit;
	private int timeLeft;

	/**
	 * Bit i is set while gather counter i is full. On a level without an enemy, bits 0, 1 and 3
	 * all set win, and on a locked site bit 4 is needed as well.
	 */
	public static int flags;	
	public static boolean hasEnemy;
	public static boolean isLocked;
	/**
	 * Five gather counters filled by gatherTile; counter 4 also takes what overflows from the
	 * other counters.
	 */
	public static final int[] gathered = new int[5];
	/**
	 * Each entry grows by the points gatherTile actually added to that counter, and drawGatherBar
	 * counts it down by one per draw, hiding the bar on odd values so that it blinks.
	 */
	public static final int[] lost = new int[5];
	/**
	 * Cap for each counter: twice the level's capacity without an enemy, since a single-counter
	 * tile gives 2 points, and 100000 with an enemy.
	 */
	public static final int[] gatherCapacity = new int[5];

	public static int health, maxHealth;
	public static int attack, defense;
	/**
	 * Charges (gathered points / 2) that counter 0 or counter 3 must reach before applyBattleGains
	 * deals a hit; the battle gauges are also scaled against it.
	 */
	public static int damageUnit;
	/**
	 * Health restored per heal charge, capped at maxHealth.
	 */
	public static int healUnit;
	public static int enemyHp, enemyMaxHp;
	public static int enemyAttack;
	/**
	 * rage counts milliseconds toward rageLimit; once it passes the limit, takeEnemyHit strikes
	 * and resets it.
	 */
	public static int rageLimit, rage;

	/**
	 * Bomb and shuffle charges won by awardCombo, each capped at maxBombs; when both are held,
	 * drawCursor shows the bomb count.
	 */
	private int bombCount;
	private int shuffleCount;
	/**
	 * Milliseconds of freeze from rage bonuses; the clocks stop while it is above 0. It can drop
	 * below 0, so code that adds to it clamps it with Math.max first.
	 */
	private int cooldown;
	/**
	 * Each positive value doubles one combo score in awardCombo and is then lowered by one.
	 */
	private int chainBonus;
	/**
	 * Extra damage percent for the next blow only; it is reset once applied.
	 */
	private int extraPercent;
	private int maxBombs;
	/**
	 * Number of auto-advances in phase 4; each one adds 10 percent to enemy health, attack and
	 * rage time in loadLevel.
	 */
	private int retries;
	
	/**
	 * Stat bonus per counter for the level; it is added to the stats when counters 0, 1 and 3
	 * fill, and onAction stores it in GameSettings on a rewarded finish.
	 */
	private byte[] levelBonuses;

	private Sprite background;
	private Sprite overlay;
	private Sprite splash;
	private Sprite effectSprite;
	private Sprite burstEffect;
	private Sprite[] tileSprites;
	private Sprite[] selectSprites;
	private Sprite cursor;
	private Sprite bombIcon;
	private Sprite inPlay;
	private Sprite rightGauge;
	private Sprite leftGauge;
	private Sprite footer;
    private Sprite rightCounter;
    private Sprite leftCounter;
	
	/**
	 * Tutorial step. 0 is normal play, 1 asks for each direction, 2, 4 and 6 wait for select on
	 * targetCell, 3, 5 and 7 wait for one direction, 8 waits for the board to settle, and 10 is
	 * the gathering part that follows the moves.
	 */
	private int state;
	/**
	 * Bitmask of unlocked achievements. pendingRewards holds the ones already announced, and
	 * updatePlay shows one dialog per frame for each bit that still differs.
	 */
	private int achievements;
	private int pendingRewards;
	/**
	 * Key action k is accepted by updatePlay only while bit k is set here; -1 accepts every key.
	 */
	private int allowedMask;
	/**
	 * Direction bits (1 << direction) the tutorial still wants pressed; drawCursor shows an arrow
	 * for each.
	 */
	private int pressMask;
	/**
	 * Board index (x + y*16) that the tutorial highlights and expects select on, or -1 for none.
	 */
	private int targetCell;
	/**
	 * In tutorial state 8, the subState value to wait for before switching to nextState and, if
	 * pendingSound is not -1, showing that dialog.
	 */
	private int waitFrames;
	private int nextState;
	private int pendingSound;
	private int overtimeDamage;
	private int totalDamage;
	private int lastDamage;
	/**
	 * Sound queued for the next advanceTick, or -1 for none; markMatches sets it to the best
	 * bonusRank, which is -1 when nothing matched.
	 */
	private int soundId;
	/**
	 * tickCount of the latest showText, used to stack popups that come close together.
	 */
	private int lastTextTick;
	/**
	 * When false, isClustered is not checked after a move; the tutorial paths clear it.
	 */
	private boolean inPlayFlag;
	/**
	 * Forces a shuffle at the next idle frame of subState 0 or 1; shuffleBoard clears it again.
	 */
	private boolean aborted;
	
	/**
	 * Off-screen image holding the static frame and bottom panel. renderBackground draws it once
	 * per loadLevel and onTick copies it to the screen; createBackBuffer must run before either.
	 */
	private static Image backBuffer;
	private static Graphics backGraphics;

	
    
    /**
     * Resets the whole screen for a fresh start and ends by calling loadLevel; reset and the retry
     * path in updateResult call it. The tile sprites are built on the first call only and kept for
     * later starts.
     */
    private void startGame() {
        lastTextTick = GameCanvas.tickCount;
        GameCanvas.clearPopups();
        GameCanvas.resetMessages();

        // The bottom panel is 78 pixels tall; messages are centered vertically within its header
        // image (image 19) and moved 2 pixels down.
        int panelTop = BaseCanvas.screenHeight - 78;
        GameCanvas.messageY = panelTop;
        GameCanvas.messageY += (GMIDlet.imageHeight(19) - FontLoader.lineHeight(2)) / 2 + 2;
        GameCanvas.screenPhase = 1;
        elapsed = 0;
        if (tileSprites == null) {
            // Each tile type gets two sprite copies: tileSprites for still tiles, and
            // selectSprites for the animation that all tiles of that type share.
            tileSprites = new Sprite[13];
            selectSprites = new Sprite[13];
            
            for (int i = 0; i < tileSprites.length; i++) {
                int resId = levelTable[i*2 + 0];
                int fragment = levelTable[i*2 + 1];
                
                Sprite tileSprite = new Sprite(GameCanvas.acquireSprite(resId));
                tileSprite.running = true;
                tileSprite.active = true;
                tileSprite.fragmentIndex = fragment;
                tileSprites[i] = tileSprite;
                
                Sprite selectSprite = new Sprite(GameCanvas.acquireSprite(resId));
                selectSprite.running = true;
                selectSprite.active = true;
                selectSprite.fragmentIndex = fragment;
                selectSprites[i] = selectSprite;
            }
            
            effectSprite = GameCanvas.acquireSprite(10);
            burstEffect = new Sprite(GameCanvas.acquireSprite(10));
            burstEffect.running = true;
        }
        
        GameCanvas.score = 0;
        subState = 0;
        currentLevel = GameCanvas.siteLevel[levelIndex];
        
        cursor = GameCanvas.acquireSprite(30);
        bombIcon = GameCanvas.acquireSprite(31);
        rightGauge = new Sprite(GameCanvas.acquireSprite(29));
        rightGauge.running = true;
        leftGauge = new Sprite(GameCanvas.acquireSprite(29));
        leftGauge.running = true;
        footer = GameCanvas.acquireSprite(33);
        
        Sprite gaugeFrame = GameCanvas.acquireSprite(16);
        gaugeFrame.fragmentIndex = -1;
        
        cursor.setSequence(5, false);
        // Bomb and shuffle stocks are capped at 3, or at 99 in phase 4.
        maxBombs = 3;
        if (GameSettings.phase == 4) {
            maxBombs = 99;
        }
        
        GameCanvas.showDialog(-1);
        retries = 0;
        bombCount = 0;
        shuffleCount = 0;
        chainBonus = 0;
        extraPercent = 0;
        
        if (GameSettings.extraBombCheat) {
            bombCount++;
            // Icon sequence 2 is shown while bombs are held, and sequence 0 when only shuffles
            // remain.
            bombIcon.setSequence(2, false);
        }
        
        health = GameCanvas.unitHealth[unitSlot];
        attack = GameCanvas.unitAttack[unitSlot];
        defense = GameCanvas.unitDefense[unitSlot];
        
        // Phase 3 adds the stat bonuses earned on earlier levels, which onAction saved.
        if (GameSettings.phase == 3) {
            health += GameSettings.unitHealthBonus[unitSlot];
            attack += GameSettings.unitAttackBonus[unitSlot];
            defense += GameSettings.unitDefenseBonus[unitSlot];
        }
        
        maxHealth = health;
        comboEnabled = true;
        // -1 sets every bit, so unlockAchievement changes nothing and no achievement dialog
        // appears; only phase 3 tracks real achievements, loaded from GameSettings.scoreTotal.
        achievements = -1;
        
        boolean hintsEnabled = GMIDlet.getSetting(64) == 1;
        boolean guided = false;
        
        // Phase 6 always runs the tutorial and turns off special combos. Phase 3 runs it on the
        // first site when hints are on and that site has never been played.
        if (GameSettings.phase == 6) {
            comboEnabled = false;
            guided = true;
        }
        
        if (GameSettings.phase == 3) {
            achievements = GameSettings.scoreTotal;
            comboEnabled = GameSettings.currentLevel >= 2;
            
            guided = hintsEnabled && (levelIndex == 0) 
                       && (GameSettings.playCounts[levelIndex] == 0);
        }
        
        state = 0;
        pendingRewards = achievements;
        allowedMask = -1;
        pressMask = 0;
        targetCell = -1;
        
        if (guided) {
            inPlayFlag = false;
            state = 1;
            // Tutorial state 1 accepts only key actions 2 to 5 (the directions) and needs each of
            // directions 1 to 4 pressed once.
            allowedMask = (1 << 2) | (1 << 3) | (1 << 4) | (1 << 5);
            pressMask = (1 << 1) | (1 << 2) | (1 << 3) | (1 << 4);
            targetCell = -1;
            
            // Phase 3 first asks in dialog 47 whether to take the tutorial; updateIntro handles
            // the answer.
            if (GameSettings.phase == 3) {
                GameCanvas.openDialog(47, false);
            } else {
                GameCanvas.showDialog(4);
            }
        }
        
        splash = GameCanvas.acquireSprite(57);
        // The intro animation and sound play only in normal play; updateIntro leaves the intro
        // phase once the splash stops playing.
        if (state == 0 && splash.sequences.length > 0) {
            SoundPlayer.play(15);
            splash.setSequence(0, false);
        }
        
        overlay = GameCanvas.acquireSprite(58);
        overlay.maxTicks = -1;
        
        // The left portrait depends on the unit slot modulo 9, with a fixed id on the last site.
        int iconBase = 20 + unitSlot % 9;
        if (levelIndex == GameCanvas.siteElement.length - 1) {
            iconBase = 52;
        }
        
        leftCounter = GameCanvas.acquireSprite(iconBase);
        leftCounter.setSequence(0, false);
        
        loadLevel(currentLevel);
    }

	
	/**
	 * Prepares a level. It resets the per-level counters, sets enemy stats, board size and
	 * position, gather caps and tile weights, clears and fills the board, and redraws the back
	 * buffer. It reads state, so the stored layout is used only when startGame set a tutorial
	 * state first.
	 */
	private void loadLevel(int levelId) {
		inPlayFlag = true;
		aborted = false;
		warnCount = 0;
		overtimeCount = 0;
		overtimeLimit = 0;
		timeLeft = Integer.MAX_VALUE;

		removedCount = 0;
		cooldown = 0;
		overtimeDamage = 0;
		totalDamage = 0;
		lastDamage = 0;
		
		rage = 0;
		// Only level 11 has overtime: each 6000 ms that passes counts one period, and the sixth
		// period forces a shuffle.
		if(levelId == 11){
			overtimeLimit = 6;
			timeLeft = 6000;
		}
		
		int enemyIdx = GameCanvas.siteEnemy[levelIndex];

		// In phase 4 the last entry of the enemy tables is replaced by the one before it.
		if (GameSettings.phase == 4) {
			if (enemyIdx == GameCanvas.enemyBaseHealth.length-1) {
				enemyIdx--;
			}
		}
		hasEnemy = (enemyIdx >= 0);
			
		if (hasEnemy) {
			enemyHp = GameCanvas.enemyBaseHealth[enemyIdx];
			enemyAttack = GameCanvas.enemyBaseAttack[enemyIdx];
			rageLimit = GameCanvas.enemyRageSeconds[enemyIdx] * 1000;
			
			
			// Enemy stats grow by 10 percent per retry; for example, retries 2 gives 120 percent,
			// so health 500 becomes 600.
			int pct = 100 + 10*retries;
			
			enemyHp = enemyHp * pct / 100;
			enemyAttack = enemyAttack * pct / 100;			
			rageLimit = rageLimit * pct / 100;
			enemyMaxHp = enemyHp;
		}
		
		int element = GameCanvas.siteElement[levelIndex];
		int ownElement = GameCanvas.unitElement[unitSlot];
		
		// In phase 3, once mask bits 0 to 2 are all unlocked, fighting an enemy on a site of a
		// different element halves attack and defense, rounding up (7 becomes 4).
		if (!GameSettings.anyElementCheat && GameSettings.phase == 3 
			&& (GameSettings.activeMask & 7) == 7 && hasEnemy && element != ownElement) {
			attack = (attack + 1) / 2;
			defense = (defense + 1) / 2;
		}
		
		int boardWidth, boardHeight, timeMs;
		byte[] weightData, initialBoard;
		
		// Custom mode: the settings give width, height, the weight of type 1 and the number of
		// other types, which share the rest of 100 equally. For example, 40 and 4 types give type
		// 1 a weight of 40 and types 2 to 5 a weight of 15 each.
		if (GameSettings.phase == 5) {
		    int[] settings = GameSettings.settingValues;
		    boardWidth = settings[0];
		    boardHeight = settings[1];
		    timeMs = GameCanvas.levelSeconds[0] * 1000;
		    initialBoard = null;		    
		    weightData = bonusWeights;
		    
		    for (int i = 0; i < bonusWeights.length; i++) {
		        bonusWeights[i] = 0;
		    }
		    
		    int typesCount = settings[3];
		    int mainWeight = settings[2];
		    int otherWeight = (100 - mainWeight) / typesCount;
		    
		    bonusWeights[0] = (byte)mainWeight;
		    for (int i = 0; i < typesCount; i++) {
		        bonusWeights[1 + i] = (byte)otherWeight;
		    }
		} else {
		    // The board is clamped to at most 11 by 9 cells.
		    boardWidth = Math.min(11, GameCanvas.levelWidth[levelId]);
		    boardHeight = Math.min(9, GameCanvas.levelHeight[levelId]);
		    timeMs = GameCanvas.levelSeconds[levelId] * 1000;
		    weightData = GameCanvas.levelWeights[levelId];
		    initialBoard = GameCanvas.levelLayout[levelId];
		}
		
		boardW = boardWidth;
		boardH = boardHeight;
		timeLimit = timeMs;
		
		// Centers the board above the panel; for example, a 176-pixel-wide screen and 11 columns
		// give boardX = (176 - 154) / 2 = 11.
		boardX = (BaseCanvas.screenWidth - boardW * 14) / 2;
		boardY = (BaseCanvas.screenHeight - 78 - boardH * 14) / 2;
		
		cursorX = boardW / 2;
		cursorY = boardH / 2;
		
		direction = 1;
		flags = 0;
	
		if (!hasEnemy){
			// Without an enemy, each counter's cap is twice the level capacity, because a
			// single-counter tile adds 2 points; with an enemy the caps are set to 100000.
			short[] capacities = GameCanvas.levelCapacities[levelId];
			for(int i =0; i< 5; i++){
				gathered[i] = 0;
				lost[i] = 0;
				gatherCapacity[i] = 2 * capacities[i];
			}
		}
		else{
			for(int i =0; i< 5; i++){
				gathered[i] = 0;
				lost[i] = 0;
				gatherCapacity[i] = 100000;
			}
		}
	
		int totalWeight = 0;
		
		for (int i = 0; i < weights.length; i++) {
			weights[i] = 0;
		}
		
		// Level weight data starts at type 1, so entry i sets weights[i + 1].
		for (int i = 0; i < weightData.length; i++) {
			weights[i + 1] = weightData[i];
			totalWeight += weightData[i];
		}
		
		// When a no-enemy phase 3 level is replayed with mask bits 0 to 2 unlocked, each type's
		// weight grows by the level's boost weight times the number of earlier plays.
		if (GameSettings.phase == 3 && !hasEnemy) {
			int clears = GameSettings.playCounts[levelIndex];
			boolean allUnlocked = (GameSettings.activeMask & 7) == 7;
			
			if (clears > 0 && allUnlocked) {
				byte[] boostWeights = GameCanvas.levelBoostWeights[levelId];
				
				for (int i = 0; i < boostWeights.length; i++) {
					weights[i + 1] += clears * boostWeights[i];
					// totalWeight grows by the raw boost, not by boost times clears, so with
					// several clears the expected counts can add up to more than the board holds;
					// fillBoard clamps through remaining.
					totalWeight += boostWeights[i];
				}
			}
		}
		
		typeCount = 0;
		int totalCells = boardW * boardH;
		
		// expected holds the full-board count per type, rounded down; for example, 99 cells at
		// weight 20 out of 100 give 19. typeCount counts every type with nonzero weight, type 1
		// included.
		for (int i = 0; i < expected.length; i++) {
			int weight = weights[i];
			expected[i] = totalCells * weight / totalWeight;
			
			if (weight != 0) {
				typeCount++;
			}
		}
		
		// Only the active area is cleared, and the board scans read only within boardW by boardH.
		for (int y = 0; y < boardH; y++) {
			for (int x = 0; x < boardW; x++) {
				board[x + y*16] = 0;
			}
		}
		
		// The stored layout is used only on a first tutorial run; later phase 3 plays and normal
		// starts (state 0) get a random board.
		if (GameSettings.phase == 3 && GameSettings.playCounts[levelIndex] > 0) {
			initialBoard = null;
		}

		
		if (state == 0) {
			initialBoard = null;
		}		
		// Layout bytes are shifted by one, so byte 0 becomes type 1; a layout of the wrong size is
		// ignored and the board is random.
		if (initialBoard != null && initialBoard.length == boardW * boardH) {
			for (int y = 0; y < boardH; y++) {
				for (int x = 0; x < boardW; x++){
	    				int dstIdx = x + y*16;
	    				int srcIdx = x + y*boardW;
	    			
	    				board[ dstIdx ] = initialBoard[ srcIdx ] + 1;
				}
			}
		}
		// fillBoard(0) fills whatever cells are still empty, with no animation bit.
		fillBoard(0);
		levelBonuses = GameCanvas.levelStatBonuses[levelId];

		damageUnit = GameCanvas.levelDamageUnit[levelId];
		healUnit = GameCanvas.levelHealUnit[levelId];
		isLocked = false;

		// A phase 3 site without an enemy is locked while its lock bit in activeMask is clear;
		// counter 4 must then be full as well to win.
		if (GameSettings.phase == 3) {
			int lockBit = GameCanvas.siteLockSlot[levelIndex];			
			isLocked = (!hasEnemy && (GameSettings.activeMask & (1<<lockBit)) == 0);
		} 
		int bgId = 11;

		if (hasEnemy) {
			bgId = 12 + element;
			int iconId = 17 + (enemyIdx % 3);
			if (GameSettings.phase == 3 && levelIndex == GameCanvas.siteElement.length-1) {
				iconId = 53;
			}
			rightCounter = GameCanvas.acquireSprite(iconId);
			rightCounter.setSequence(0, false);
		}
		
		background = GameCanvas.acquireSprite(bgId);
		
		GameCanvas.clearPopups();
		GameCanvas.resetMessages();
		// The back buffer is redrawn here because the frame depends on the new board size and
		// position.
		renderBackground();
	}
	
	/**
	 * Intro phase (screenPhase 1). It handles the tutorial question in dialog 47, waits for open
	 * dialogs and the splash animation, and then switches to play.
	 */
	private void updateIntro() {
		if(GameCanvas.activeDialog == 47){
			// A positive action starts the tutorial with dialog 4 and lifts the lock. A negative
			// one drops back to normal play and sets aborted, so the tutorial layout is reshuffled
			// at the first idle frame without the announcement.
			int action = BaseCanvas.mapKeyDirection(GameCanvas.keyCode);
			GameCanvas.keyCode = 0;
			if(action > 0){
				GameCanvas.showDialog(-1);
				inPlayFlag = false;
				isLocked = false;
				gatherCapacity[4] = 100000;
				GameCanvas.showDialog(4);
			}
			if(action<0){
				GameCanvas.showDialog(-1);
				inPlayFlag=true;
				aborted=true;
				state=0;
				allowedMask=-1;
				pressMask=0;
				targetCell=-1;
			}
		}if (GameCanvas.handleDialogKey(GameCanvas.keyCode)) {
    			return;
    		}
		if (splash.isPlaying()) {
			return;
		} else {
			GameCanvas.keyAction = 0;
			GameCanvas.keyCode = 0;
			GameCanvas.screenPhase = 2;
			// Tutorial boards then refill with types 1 and 3 only, at half each.
			if(state != 0){
				setWeights(50, 50, 0, 0);
			}
		}
	}
	/**
	 * Replaces the spawn weights and recomputes the expected counts for later fills; the second
	 * argument sets type 3 and the third sets type 2.
	 */
	private void setWeights(int w1, int w3, int w2, int w5){
		for(int i=0; i < weights.length; i++){
			weights[i] = 0;
		}
		weights[1] = w1;
		weights[2] = w2;
		weights[3] = w3;
		weights[5] = w5;

		int totalWeight = w1+w2+w3+w5;
		
		int totalCells = boardW * boardH;
		
		for (int i = 0; i < expected.length; i++) {
			int weight = weights[i];
			// Unlike loadLevel, typeCount is left as it was; the caller must keep totalWeight above
			// zero.
			expected[i] = totalCells * weight / totalWeight;
		}
	}
	/**
	 * Sets the achievement's bit; updatePlay announces it on a later frame.
	 */
	private void unlockAchievement(int achievement) {
        int bit = 1 << achievement;
        if ((achievements & bit) == 0) {
            achievements |= bit;
        }
    }

	private void showOverlay(int iconId) {
	    overlay.setSequence(iconId, false);
	}
	/**
	 * Runs one play frame. In order: tutorial key gating, clocks, win and loss tests, overtime,
	 * one step of the subState machine (0 idle, 1 tile lifted, 2 remove and collapse, 3 match
	 * flash, 4 fall, 5 refill and rewards, 6 and 7 shuffle), and then an enemy hit if rage has
	 * passed its limit. updateResult also calls it every frame.
	 */
	private void updatePlay() {
	    if (GameCanvas.handleDialogKey(GameCanvas.keyCode)) {
	        return;
	    }
	    // The shared select animations advance once per frame here, not once per drawn tile.
	    for (int i = 0; i < selectSprites.length; ++i) {
	        Sprite s = selectSprites[i];
	        s.update();
	    }
	    
	    // Shows one achievement dialog per frame, lowest bit first: with differing bits 0b10100,
	    // achievement 2 shows now and achievement 4 on a later frame.
	    if (achievements != pendingRewards) {
	        int diff = achievements ^ pendingRewards;
	        int achievement = GMIDlet.lowestBit(diff);
	        pendingRewards |= 1 << achievement;
	        GameCanvas.showDialog(achievement);
	        return;
	    }
	    boolean playing = GameCanvas.screenPhase == 2;
	    int key = GameCanvas.keyAction;
	    
	    GameCanvas.keyAction = 0;
	    // Key actions not allowed by allowedMask become key 0, which moveCursor and keyToDirection
	    // ignore.
	    if ((allowedMask & (1 << key)) == 0) {
	        key = 0;
	    }
	    if (state == 1) 
	    {
	        // With key 0, keyToDirection returns 0 and bit 0 is never in pressMask, so only
	        // direction keys count.
	        int bit = 1 << keyToDirection(key, 0);
	        if ((pressMask & bit) != 0)
	        {
	            pressMask ^= bit;
	        }
	        if (pressMask == 0)
	        {
	            state = 2;
	            allowedMask = -1;
	            // Once all four directions have been pressed, the tutorial targets its first cell
	            // and waits for select.
	            targetCell = (GameCanvas.tutorialX1 + GameCanvas.tutorialY1*16);
	            pressMask = 0;
	            GameCanvas.showDialog(5);
	        }
	    } else if (state == 2 || state == 4 || state == 6) 
	    {
	        if (key == 1) 
	        {
	            int curCell = cursorX + cursorY*16;
	            
	            if (curCell == targetCell) 
	            {
	                targetCell = -1;
	                
	                if (state == 2) 
	                {
	                    state = 3;
	                    pressMask = (1 << GameCanvas.tutorialDirection1);
	                    GameCanvas.showDialog(6);
	                } else if (state == 4) 
	                {
	                    state = 5;
	                    pressMask = (1 << GameCanvas.tutorialDirection2);
	                } else if (state == 6) 
	                {
	                    state = 7;
	                    pressMask = (1 << GameCanvas.tutorialDirection3);
	                }
	            } else 
	            {
	                // Select away from targetCell is swallowed, so no tile is lifted.
	                key = 0;
	            }
	        }
	    } else if (state == 3 || state == 5 || state == 7) 
	    {
	        int bit = 1 << keyToDirection(key, 0);
	        if ((pressMask & bit) != 0) 
	        {
	            // The correct direction passes through to the slide further down; state 8 then
	            // waits for the board to settle before the next step.
	            pressMask = 0;
	            waitFrames = 0;
	            nextState = 4;
	            pendingSound = -1;
	            if (state == 3) 
	            {
	                nextState = 4;
	                targetCell = (GameCanvas.tutorialX2 + GameCanvas.tutorialY2*16);
	            } else if (state == 5) 
	            {
	                nextState = 6;
	                targetCell = (GameCanvas.tutorialX3 + GameCanvas.tutorialY3*16);
	            } else if (state == 7)
	            {
	                nextState = 10;
	                pendingSound = 7;
	                targetCell = -1;
	            }
	            
	            state = 8;
	        } else
	        {
	            // In these tutorial steps any other key is swallowed.
	            key = 0;
	        }
	    } else if (state == 8) {
	        // waitFrames is 0, so this fires once subState is back to idle.
	        if (subState == waitFrames) {
	            state = nextState;
	            if (pendingSound != -1) {
	                GameCanvas.showDialog(pendingSound);
	            }
	            pendingSound = -1;
	        }
	    }
	    // Clocks run only in live play outside the tutorial, and all three stop while a rage-bonus
	    // cooldown is positive.
	    if (playing && (state == 0)) {
	        cooldown -= GameCanvas.frameDelta;
	        if (cooldown <= 0) {
	            elapsed += GameCanvas.frameDelta;
	            timeLeft -= GameCanvas.frameDelta;
	            rage += GameCanvas.frameDelta;
	        }
	    }
	    // A dead enemy or all required counters full wins. Time running out loses only without an
	    // enemy, and health running out loses only with one.
	    if (playing) {
	        if (hasEnemy) {
	            if (enemyHp <= 0) {
	                onAction(3, 1);
	                return;
	            }
	        } else {
	            // Counters 0, 1 and 3 are required, plus counter 4 on a locked site; counter 2 is
	            // not required, because updateGatherFlags empties it into the cooldown.
	            int mask = (1 << 0) + (1 << 1) + (1 << 3);
	            if (isLocked) {
	                mask += 1 << 4;
	            }
	            if (playing && ((flags & mask) == mask)) {
	                onAction(3, 1);
	                return;
	            }
	        }
	        if (!hasEnemy && elapsed > timeLimit) {
	            onAction(3, 2);
	            return;
	        }
	        if (hasEnemy && health <= 0) {
	            onAction(3, 2);
	            return;
	        }
	    }
	     // A cluster warning older than 20000 ms, or the aborted flag, forces a shuffle once the
	     // board is idle or a tile is lifted.
	     int sinceWarning = GameCanvas.elapsedTime - lastWarningTime;		
		 boolean forceShuffle = ((warnCount > 0) && sinceWarning > 20000) | aborted;
		
		 // Each expired 6000 ms period counts once. The last period forces a shuffle; earlier ones
		 // post a message with the seconds left, for example 24 for a limit of 6 after 2 periods.
		 if (timeLeft < 0) {
			 overtimeCount++;
		
		      if (overtimeCount >= overtimeLimit) {
		         forceShuffle = true;
		      } else {
			      if (overtimeCount == 1) {
			          showText(GameSettings.altStrings[20], 30);
			      } else {
		              int secondsLeft = (overtimeLimit - overtimeCount) * 6000 / 1000;
		              showText(GameSettings.altStrings[21] + " " + secondsLeft, 30);
			      }
		      }
		
		      timeLeft = 6000;
		  }
	    switch(subState){
		    case 0:
		    {
		    	// No moves are taken outside the play phase, such as while the result dialogs are
		    	// shown.
		    	if(!playing){ 
		    		 break;
		    	}
	    		// Key code 48 also shuffles when the shuffle-key setting is on.
	    		forceShuffle |= (GameSettings.shuffleKeyCheat && GameCanvas.keyCode == 48);
	    		if(forceShuffle){
	    			shuffleBoard(!aborted);
	    			break;
	    		}
	    		boolean selectPressed = moveCursor(key);
	    		if (selectPressed) {
	    			int cell = cursorX + cursorY*16;
	    			int type = board[cell]& 255;
	    		
	    			// Selecting a type 1 tile lifts it: the cell is emptied and subState 1 waits
	    			// for a direction.
	    			if (type == 1){
	    				board[cell] = 0;
	    				selected = true;
	    				subState = 1;
	    				direction = 0;
	    				cursor.setSequence(4, false);
	    			}
	    			else{
	    				// Type 11 shows a one-time tip when selected.
	    				if (type == 11) {
	    					GameCanvas.showTipOnce( 0, 4);
	    				}
	    				// Types 2 to 12 can take a power. A bomb empties the cell and continues as
	    				// a lift, so a line is slid into it. Without bombs, a shuffle charge turns
	    				// the tile into type 12, which isMatch pairs with any two tiles of one
	    				// other type, and matches are checked at once.
	    				if ( isInMask(type, 8188)) {
	    					if (bombCount > 0) {
	    						soundId = 12;
	    						effectSprite.setSequence(0, false);
	    						bombCount--;
	    						
	    						board[cell] = 0;
	    						selected = true;
	    						subState = 1;
	    						direction = 0;
	    						cursor.setSequence(4, false);
	    						
	    						// When bombs run out but shuffles remain, the icon switches to
	    						// sequence 0.
	    						if (bombCount == 0 && shuffleCount > 0) {
	    							bombIcon.setSequence(0, false);
	    						}
	    					} else if (shuffleCount > 0) {
	    						soundId = 13;
	    						effectSprite.setSequence(1, false);
	    						shuffleCount--;
	    						// A lift that was put back leaves no direction, so the collapse after a
	    						// match falls back to the starting direction 1.
	    						if (direction == 0) direction = 1;
	    						board[cell] = 12;
	    						if (markMatches()){
	    							removedCount = 0;
	    							subState = 3;
	    							animTick = 0;
	    							playSelectAnimation(5);
	    							
	    							burstEffect.setSequence(2, false);
	    						}
	    					}
	    				}
	    			}
	    			// Any lift queues sound 4, which replaces a sound set above.
	    			if (selected) {
	    				animTick = GameCanvas.elapsedTime;
	    				soundId = 4;
	    			}
	    		}
	    		break;
		    }
		    case 1:
		    {
		        // Pressing select again puts a type 1 tile into the lifted cell, even when a bomb
		        // emptied that cell.
		        if (key == 1) {
		            selected = false;
		            subState = 0;
		            cursor.setSequence(5, false);
		            
		            int cell = cursorX + cursorY*16;
		            board[cell] = 1;
		            
		        } else if (forceShuffle) { 
		            shuffleBoard(!aborted);
		            break;
		        } else {
		            // For keys that are not directions, keyToDirection keeps the previous value,
		            // which is 0 after a lift.
		            direction = (byte)keyToDirection(key, direction);
		            if (direction != 0) {
		                // The cross highlight is cleared and the line slides into the gap. A match
		                // starts the flash in subState 3; otherwise new tiles fill the empty cells
		                // with fill bit 10 and subState 5 animates them.
		                markCross(false);
		                
		                selected = false;
		                cursor.setSequence(5, false);
		                
		                slideLine(cursorX, cursorY, direction);
		                
		                if (markMatches()) {
		                    removedCount = 0;
		                    subState = 3;
		                    animTick = 0;
		                    playSelectAnimation(5);
		                    
		                    burstEffect.setSequence(2, false);
		                    
		                } else {
		                    subState = 0;
		                    fillBoard(1024);
		                    
		                    subState = 5;
		                    animTick = 0;
		                    playSelectAnimation(animByDirection[ direction ]);
		                }
		            }
		            
		        }
		        break;
		    }
		    // Removes the marked tiles (feeding the gather counters), then packs every line toward
		    // the slide direction and animates the falls.
		    case 2:
		    {
		    	moveCursor(key);
		    	
		        removedCount += removeMarked();
		        
		        collapse(direction);
		        
		        subState = 4;
		        animTick = 0;
		        playSelectAnimation(animByDirection[ direction ]);
		        break;
		    }
		    case 3:
		    {
		    	moveCursor(key);
		        
		        animTick++;
		        // Matched tiles flash for 10 frames before they are removed.
		        if (animTick >= 10) {
		            subState = 2;
		        }
		        break;
		    }
		    case 4:
		    {
		    	moveCursor(key);
		        
		        animTick++;
		        // Falls take 2 frames per cell of the longest move (14 * maxShift / 7); for
		        // example, 3 cells take 6 frames.
		        int maxTicks = 14 * maxShift / 7;
		        
		        if (animTick >= maxTicks) {
		            clearFlag(1 << 11);
		            
		            // Cascades: tiles that landed in a new triple go back to the flash; otherwise
		            // the board refills.
		            if (markMatches()) {
		                subState = 3;
		                animTick = 0;
		                playSelectAnimation(5);
		                
		                burstEffect.setSequence(2, false);
		            } else {
		                fillBoard(1 << 10);
		                
		                subState = 5;
		                animTick = 0;
		                playSelectAnimation(animByDirection[ direction ]);
		            }
		        }
		        break;
		    }
		    case 5:
		    {
		    	moveCursor(key);
		        
		        animTick++;
		        // The fill animation waits 2 frames per cell of the longest refilled run.
		        int maxTicks = 14 * maxStreak / 7;
		        
		        if (animTick >= maxTicks) {
		            clearFlag(1 << 10);
		            
		            // Rewards are counted once per move, after all cascades: the combo first, then
		            // battle gains or gather flags.
		            awardCombo(removedCount);
		            
		            if (hasEnemy) {
		                if (removedCount > 0) {
		                    applyBattleGains();
		                }
		            } else {
		                updateGatherFlags();
		            }
		            removedCount = 0;
		            // When the type 1 tiles crowd into one quadrant, the first such move shows
		            // dialog 45 and the third in a row shuffles.
		            boolean stillStuck = inPlayFlag && isClustered();
		            
		            if (stillStuck) {
		                warnCount++;
		                lastWarningTime = GameCanvas.elapsedTime;
		                
		                if (warnCount == 3) {
		                    shuffleBoard(true);
		                    break;
		                } else if (warnCount == 1) {
		                    GameCanvas.showDialog(45);
		                }
		            } else {
		                warnCount = 0;
		            }
		            
		            subState = 0;
		        }
		        
		        break;
		    }
		    case 6:
		    {
		        // Shuffle, part one: after 25 frames of the shuffle animation, every cell is
		        // emptied and refilled with reveal bit 12, which onTick clips to a square that
		        // grows 2 pixels a frame.
		        animTick++;
		        if (animTick >= 25) {
		        	maskBoard(0, 0);               
		            fillBoard(1 << 12);                
		            animTick = 0;
		            subState = 7;
		        }
		        break;
		    }
		    case 7:
		    {
		        animTick++;
		        if (animTick >= 8) {
		        	// Shuffle, part two: after 8 frames the reveal bit is cleared and play
		        	// resumes.
		        	maskBoard(~(1 << 12), 0);                
		            subState = 0;
		        }
		        break;
		    }
	}
    // Rage is checked every frame, whatever the subState.
    if (hasEnemy && rage > rageLimit) {
        takeEnemyHit();
    }
    
    GameCanvas.keyCode = 0;
}
	/**
	 * Starts sequence animId on each type's shared select sprite that has that sequence with at
	 * least one variant, and deactivates the rest.
	 */
	private void playSelectAnimation(int animId) {
		for (int i = 0; i < selectSprites.length; i++) {
			Sprite s = selectSprites[i];
			s.active = false;
			s.selectVariant(0, 0);
			
			if (animId < s.sequences.length 
					&& s.getVariantCount(animId) != 0) 
			{
				s.active = true;
				s.setSequence(animId, false);
			}
		}
	}
	/**
	 * Moves the cursor within the board by key action (2 left, 3 right, 4 up, 5 down) and reports
	 * whether select (1) was pressed; other keys do nothing.
	 */
	private boolean moveCursor(int key){
		boolean selectPressed = false;
		switch (key) { 
			case 2: 
				cursorX = Math.max(0, cursorX-1);
				break;
			case 4: 
				cursorY = Math.max(0, cursorY-1);
				break;
			case 3: 
				cursorX = Math.min(boardW-1, cursorX+1);
				break;
			case 5: 
			    cursorY = Math.min(boardH-1, cursorY+1);
			    break;
			case 1: 
				selectPressed = true;
				break;
		}
		return selectPressed;
	}
	/**
	 * Turns a direction key into a slide direction: key 3 gives 1 (tiles move right), key 2 gives
	 * 2 (left), key 5 gives 3 (down) and key 4 gives 4 (up); any other key returns the given
	 * default.
	 */
	private int keyToDirection(int key, int direction) {

	    switch (key) {
	        case 2 : return 2;
	        case 4 : return 4;          
	        case 3 : return 1;           
	        case 5 : return 3;          
	        default: 
	            return direction;
	    }    
	}
	
    /**
     * Ends the level with a result (1 win, 2 loss) and shows the matching dialog. It stores
     * achievements and, in phase 3, the stat bonuses, then hands over to the inherited setPhase.
     */
    public final void onAction(int phase, int result) {	
		if (GameSettings.phase == 3) GameSettings.scoreTotal |= pendingRewards;
		if (result == 1) GameCanvas.showDialog(hasEnemy ? 36 : 38);
		if (result == 2) {
			int dialogId = hasEnemy? 37 : 39;
			// A loss on a locked site whose counter 4 is not full uses dialog 42.
			boolean lockUnfilled = (flags & (1<<4)) == 0;
			if (isLocked && lockUnfilled) dialogId = 42;
			GameCanvas.openDialog(dialogId, true);
		}	
		// On a win in phase 4, play moves to the next site, wrapping at the end of the site list.
		if (GameSettings.phase == 4) {
			if (result == 1) {
				int len = GameCanvas.siteNames.length;
				levelIndex = (levelIndex + 1) % len;
			}
		}
		// Bonuses for full counters 0, 1 and 3 are stored while mask bits 0 to 2 are all unlocked
		// or the site has been played fewer than three times; otherwise those flag bits are
		// cleared (~11 clears bits 0, 1 and 3).
		if (GameSettings.phase == 3 && (result != 3)) {
			int clears = GameSettings.playCounts[levelIndex];
			int  allUnlocked = (GameSettings.activeMask & 7) != 7? 0:1;
			boolean rewarded = allUnlocked != 0 || (clears < 3);
			
			if (rewarded) {					
				if ((flags & (1<<0)) != 0) {
					GameSettings.unitAttackBonus[unitSlot] += levelBonuses[0];
				}
				if ((flags & (1<<1)) != 0) {
					GameSettings.unitHealthBonus[unitSlot] += levelBonuses[1];
				}
				if ((flags & (1<<3)) != 0) {
					GameSettings.unitDefenseBonus[unitSlot] += levelBonuses[3];
				}
			} else {
				flags &= ~11;
			}
		}
		super.setPhase(phase, result);		
	}
	
	/**
	 * Turns gathered points into battle effects after a move; counters hold 2 points per charge,
	 * so halving gives charges. Attack and defense hit only at damageUnit charges or more, each
	 * adding the unit's stat to the blow and emptying its counter. Each rage charge adds 4000 ms
	 * of cooldown, and each heal charge restores healUnit, up to maxHealth.
	 */
	private void applyBattleGains() {
		int attackBonus = gathered[0]/2;
		int healBonus = gathered[1]/2;
		int rageBonus = gathered[2]/2;
		int defBonus = gathered[3]/2;
		if (attackBonus > 0) {
			GameCanvas.showTipOnce( 0, 5);
			unlockAchievement(10);
		}
		if (healBonus > 0) {
			GameCanvas.showTipOnce( 0, 6);
			unlockAchievement(12);
		}
		if (rageBonus > 0) {
			GameCanvas.showTipOnce( 0, 7);
			unlockAchievement(15);
	         if (!overlay.isPlaying()) {
		            	showOverlay(0);
	         }
		}
		if (defBonus > 0) {
			GameCanvas.showTipOnce( 0, 8);
			unlockAchievement(11);
		}
		int damage = 0;
		if (attackBonus >= damageUnit) {
			damage += attack;
			gathered[0] = 0;
			soundId = 10;
		}
		if (defBonus >= damageUnit) {
			damage += defense;
			gathered[3] = 0;
			soundId = 11;
		}
		if (rageBonus > 0) {
			cooldown = Math.max(0, cooldown) + rageBonus*4000;
			gathered[2] = 0;
		}
		if (healBonus > 0) {
			health = Math.min(maxHealth, health + healBonus*healUnit);
			gathered[1] = 0;
		}
		if (damage > 0) {
			GameCanvas.showTipOnce( 0, 9);
	        unlockAchievement(13);
			
			// extraPercent applies to one blow only; for example, 40 damage at 25 percent deals
			// 50.
			int realDamage = damage + damage*extraPercent/100;
			extraPercent = 0;
			
			enemyHp = Math.max(0, enemyHp - realDamage);
			
			showText(GameSettings.textStrings[31], 30);
			rightGauge.setSequence(0, false);
			leftCounter.setSequence(1, false);
			rightCounter.setSequence(2, false);
			
			lastDamage = realDamage;
			totalDamage += realDamage;
		}
	}
	
	/**
	 * Enemy strike when rage passes rageLimit: it restarts rage, takes enemyAttack off health (not
	 * below 0) and plays the hit feedback.
	 */
	private void takeEnemyHit() {
		rage = 0;
		
		health = Math.max(0, health - enemyAttack);
		overtimeDamage += enemyAttack;
		
		soundId = 10;
		showText(GameSettings.textStrings[32], 30);
		rightCounter.setSequence(1, false);
		leftCounter.setSequence(2, false);
		leftGauge.setSequence(0, false);
		GameCanvas.showTipOnce( 0, 10);	    	
	    	unlockAchievement(14);
	}
	
	/**
	 * Adds the level score on a win. With an enemy it adds the base score. Without one it adds the
	 * base times the number of full counters, plus up to 1000 for time left; for example, 30 s
	 * used of 120 s gives 750.
	 */
	private void addLevelScore(int result) {
		if (result == 1) {
			int base = GameCanvas.levelScore[currentLevel];
			
			if (hasEnemy) {
				GameCanvas.score += base;
					
			} else {			
				int bonus = base * GMIDlet.bitCount(flags);
				int timeBonus = 1000 * Math.max(0, timeLimit - elapsed) / timeLimit;
				
				GameCanvas.score += bonus + timeBonus;
			}
		}
	}
		
	/**
	 * Result phase. It keeps updating the board, offers a retry on the loss dialogs outside phase
	 * 4, and auto-advances to the next enemy site after a phase 4 win; otherwise it scores and
	 * exits with GameCanvas.screenResult.
	 */
	private void updateResult() {
    	updatePlay();
    	// The retry reloads the level and restarts; startGame resets the stats and then calls
    	// loadLevel again.
    	if (GameSettings.phase != 4 && 
    			(GameCanvas.activeDialog == 37 || GameCanvas.activeDialog == 39 || GameCanvas.activeDialog == 42) &&
    			GameCanvas.keyCode == GMIDlet.keyCodes[0]) {
    		GameCanvas.showDialog(-1);
    		loadLevel(currentLevel);
    		startGame();
    		return;
    	}
    	
		if (GameCanvas.handleDialogKey(GameCanvas.keyCode)) {
			return;
		}
		if (GameSettings.phase == 4) {
			// In demo mode, phase 4 does not auto-advance.
			int autoLoading = BaseCanvas.demo? 0 
					: ((GameCanvas.screenResult == 1) ? 1 : 0);
			if (autoLoading != 0) {
				int lastLevel = GameCanvas.siteNames.length-1; 
				// The search pre-increments, so it starts after the current site; from the last
				// site it wraps to 0 and the search begins at site 1.
				if (levelIndex == lastLevel) {
					levelIndex = 0;
				}
				while (GameCanvas.siteEnemy[++levelIndex] == -1);
				// Each advance makes enemies 10 percent stronger in loadLevel.
				retries++;
				
				currentLevel = GameCanvas.siteLevel[levelIndex];
				loadLevel(currentLevel);
				
				GameCanvas.keyAction = 0;
				GameCanvas.keyCode = 0;
				GameCanvas.screenPhase = 2;
				return;
			}
		}
		addLevelScore(GameCanvas.screenResult);
		setExitCode(GameCanvas.screenResult);
	}
	/**
	 * Marks bit 8 on every tile in a horizontal or vertical triple of matchable types (2 to 10 and
	 * 12). Each cell is tried as the start of a triple, so a run of four is marked by two
	 * overlapping triples. The highest bonusRank among the matched types becomes the queued sound,
	 * or -1 when nothing matched.
	 */
	private boolean markMatches() {
		int bestRank = -1;
		boolean isMatched = false;
		
		for (int y = 0; y < boardH; y++) {
			for (int x = 0; x < boardW; x++) {
				int cell = x + y * 16;
				int type = board[cell] & 0xFF;
				
				if (!isInMask(type, 0x17fc)) {
					continue;
				} if (x < boardW - 2) {
					int t1 = board[cell + 1] & 0xFF;
					int t2 = board[cell + 2] & 0xFF;
					
					if (isInMask(t1, 0x17fc) && isInMask(t2, 0x17fc) && isMatch(type, t1, t2)) {
						isMatched = true;
						
						board[cell + 0] |= 1 << 8;
						board[cell + 1] |= 1 << 8;
						board[cell + 2] |= 1 << 8;
						
						int rank = bonusRank[type];
						rank = Math.max(rank, bonusRank[t1]);
						rank = Math.max(rank, bonusRank[t2]);
						
						bestRank = Math.max(bestRank, rank);
					}
				}

				if (y < boardH - 2) {
					int t1 = board[cell + 16] & 0xFF;
					int t2 = board[cell + 32] & 0xFF;
					
					if (isInMask(t1, 0x17fc) && isInMask(t2, 0x17fc) && isMatch(type, t1, t2)) {
						isMatched = true;
						
						board[cell + 0] |= 1 << 8;
						board[cell + 16] |= 1 << 8;
						board[cell + 32] |= 1 << 8;
						
						int rank = bonusRank[type];
						rank = Math.max(rank, bonusRank[t1]);
						rank = Math.max(rank, bonusRank[t2]);
						
						bestRank = Math.max(bestRank, rank);
					}
				}
			}
		}
		
		soundId = bestRank;
		return isMatched;
	}
	/**
	 * Sets (highlight true) or clears bit 9 on the cursor's row and column, leaving type 1 cells
	 * untouched.
	 */
	private void markCross(boolean highlight) {
		int keep = -1;
		int value = 1 << 9;
		
		if (!highlight) {
			keep = ~(1 << 9);
			value = 0;
		}
		
		int y = cursorY;

		for (int x = 0; x < boardW; x++) {
			int cell = x + y*16;
			int type = board[ cell ] & 255;
			if (type != 1) {
				board[ cell ] = (board[ cell ] & keep) | value;
			}
		}
		int x = cursorX;

		for (y = 0; y < boardH; y++) {
			int cell = x + y*16;
			int type = board[ cell ] & 255;
			if (type != 1) {
				board[ cell ] = (board[ cell ] & keep) | value;
			}
		}
	}	
    /**
     * True when bit number type is set in mask; for example, 0x17fc covers types 2 to 10 and type
     * 12.
     */
    private boolean isInMask(int type, int mask)
    {
        return (1 << type & mask) != 0;
    }
    // Types 0, 1 and 12 are ignored, so the three tiles match when exactly one other type is left
    private boolean isMatch(int t1, int t2, int t3)
    {
    	// For example, types 3, 3, 12 leave only bit 3 and match; types 3, 4, 12 leave two bits
    	// and types 12, 12, 12 leave none, so neither of those matches.
    	int mask = (1 << t1) | (1 << t2) | (1 << t3);
        if (GMIDlet.bitCount(mask & ~0x1003) == 1)
        {
            return true;
        }
        return false;
    }	
	/**
	 * Clears the given animation bits from every board cell.
	 */
	private void clearFlag(int mask) {
		for (int y = 0; y < boardH; y++) {
			for (int x = 0; x < boardW; x++) {
				board[x + y*16] &= ~mask;
			}
		}
	}
	/**
	 * Empties every cell that has bit 8, credits its type to the gather counters and returns the
	 * number of cells removed.
	 */
	private int removeMarked() {
		int removed = 0;
		
		for (int y = 0; y < boardH; y++) {
			for (int x = 0; x < boardW; x++) {
				int index = x + y*16;
				boolean isMatched = (board[index] & (1 << 8)) != 0;
				
				if (isMatched) {
					gatherTile(board[ index ] & 255);
					removed++;
					board[ index ] = 0;
				}
			}
		}
		
		return removed;
	}
	
	/**
	 * Packs each row (directions 1 and 2) or column (3 and 4) toward the edge the tiles move to,
	 * closing the gaps. A moved tile gets fall bit 11 and its distance from bit 16 up, and any
	 * older distance bits are dropped. For example, direction 2 on a row ". A . B" puts A at 0
	 * (moved 1) and B at 1 (moved 2), so maxShift is 2. Direction 0 throws.
	 */
	private void collapse(int direction) {
		int startIndex = 0;
		int lineCount = 0;
		int cellCount = 0;
		int lineStep = 0;
		int nextLineStep = 0;
		
		// startIndex begins at the edge the tiles pack against and lineStep walks away from it:
		// direction 1 packs right, 2 left, 3 down and 4 up.
		switch (direction) {
			case 1: {
				lineCount = boardH;
				cellCount = boardW;
				lineStep = -1;
				nextLineStep = 16;
				
				startIndex = boardW - 1;
				
				break;
			}
			case 2: {
				lineCount = boardH;
				cellCount = boardW;
				lineStep = 1;
				nextLineStep = 16;
				
				startIndex = 0;
				
				break;
			}
			case 3: {
				lineCount = boardW;
				cellCount = boardH;
				lineStep = -16;
				nextLineStep = 1;
				
				startIndex = 16*(boardH - 1);
				
				break;
			}
			case 4: {
				lineCount = boardW;
				cellCount = boardH;
				lineStep = 16;
				nextLineStep = 1;
				
				startIndex = 0;
				
				break;
			}
			default: {
				throw new IllegalArgumentException();
			}
		}
		int spaceSteps;
		int maxSpaceSteps = 0;
		
		for (int line = 0; line < lineCount; line++) {			
			int lineStart = startIndex;
			int hole = startIndex;
			
			for (int cell = 0; cell < cellCount; cell++) {
				int value = board[ startIndex ];
				
				boolean empty = (value & 0xFF) == 0;
				if (empty) {
					startIndex += lineStep;
				} else {
					spaceSteps = startIndex - hole;
					
					if (spaceSteps != 0) {
						spaceSteps = Math.abs( spaceSteps / lineStep );
						
						maxSpaceSteps = Math.max(maxSpaceSteps, spaceSteps);
						
						value = (value & 0xFFFF) | 0x800 | (spaceSteps << 16);
					}
					// Zero is written before the tile, so a tile that stays in place (startIndex
					// equal to hole) is not wiped out.
					board[ startIndex ] = 0;
					board[ hole] = value;
					
					startIndex += lineStep;
					hole += lineStep;
				}
			}
			
			// lineStart is reset per line and moved by nextLineStep, so each line starts from the
			// same edge no matter how far the inner loop walked.
			startIndex = lineStart + nextLineStep;
		}
		
		maxShift = maxSpaceSteps;
	}
	/**
	 * Shifts the tiles between the gap at (cx, cy) and the board edge behind it one step toward
	 * the gap, so the gap ends at that edge; for example, direction 1 on row "A B C _" with the
	 * gap at x 3 gives "_ A B C". Cells are tested as whole ints, and empty ones are skipped,
	 * which also closes any gaps on the way.
	 */
	private void slideLine(int cx, int cy, int direction) {
	    int lineStep = 0;
	    int maxSteps = 0;
	    
	    int hole;
	    int start = hole = cx + cy*16;
	    
	    switch (direction) 
	    {
	        case 1:
	            lineStep = -1;
	            maxSteps = cx;
	            start--;
	            break; 
	            
	        case 3:
	            lineStep = -16;
	            maxSteps = cy;
	            start -= 16;
	            break;
	            
	        case 2:
	            lineStep = 1;
	            maxSteps = boardW - cx - 1;
	            start++;
	            break;
	            
	        case 4:
	            lineStep = 16;
	            maxSteps = boardH - cy - 1;
	            start += 16;
	            break;
	    }
	    
	    for (int i = 0; i < maxSteps; i++) 
	    {
	        int cell = board[ start ];
	        if (cell == 0) 
	        {
	            start += lineStep;
	        } else 
	        {
	            board[ start ] = 0;
	            board[ hole ] = cell;
	            
	            start += lineStep;
	            hole += lineStep;
	        }
	    }
	}
	
	/**
	 * Fills every empty cell with a new tile and ORs animSetFlag into it. Types are drawn by
	 * weight from the counts left in expected after counting the tiles already on the board. A
	 * pick other than type 1 is replaced when it would complete a triple with its neighbors, and
	 * if no type that is tried fits, the cell becomes type 1. It also records how many cells it
	 * filled per row and column, and the longest such run in maxStreak.
	 */
	private void fillBoard(int animSetFlag) {
		for (int i = 0; i < remaining.length; i++) {
			remaining[i] = expected[i];
		}
		
		for (int y = 0; y < boardH; y++) {
			for (int x = 0; x < boardW; x++) {
				int type = board[x + y*16]& 255;
				// Empty cells decrement remaining[0]; the clamp below sets it back to 0, so type 0
				// is never picked.
				remaining[type]--;
			}
		}
		int allowed = 0;
		
		for (int i = 0; i < remaining.length; i++) {
			remaining[i] = Math.max(0, remaining[i]);
			allowed += remaining[i];
		}
		int streakLen = 0;
		
		for (int i = 0; i < rowRuns.length; i++) {
			rowRuns[i] = 0;
		}
		
		for (int i = 0; i < colRuns.length; i++) {
			colRuns[i] = 0;
		}
		
		for (int y = 0; y < boardH; y++) {
			for (int x = 0; x < boardW; x++) {
				int index = x + y*16;
				
				if (board[index] != 0) {
					continue;
				}
				rowRuns[y]++;
				streakLen = Math.max(streakLen, rowRuns[y]);
				
				colRuns[x]++;
				streakLen = Math.max(streakLen, colRuns[x]);
			
				// When no counts remain, pickWeighted returns type 1.
				int type = pickWeighted(remaining, remaining.length, allowed, 1);
				
				if (type == 1) {
					board[index] = animSetFlag | 1;
					
					// Counts are lowered only while positive, so a board can end up with more
					// tiles of a type than expected.
					if (remaining[type] > 0) {
						allowed--;
						remaining[ type ]--;
					}
				} else {
					// The offsets add up, so starting from type 2 the types tried are 2, 3, 5, 8,
					// 12, 6, 12, 8, 5, 3, 2; types with weight 0 are skipped.
					for (int offset = 1; offset <= 11; offset++) {
						if (weights[type] > 0) {
							board[index] = type;
							
							boolean makesMatch = hasMatchAround(x, y);
							
							if (!makesMatch) {
								if (remaining[type] > 0) {
									allowed--;
									remaining[type]--;
								}
								break;
							}
						}
						
						board[index] = 0;
						
						type = 2 + (type - 2 + offset) % 11;
					}
					
					// When no type that was tried fits, the cell becomes type 1, which markMatches
					// never counts in a triple.
					if (board[index] == 0) {
						board[index] = 1;
						
						if (remaining[1] > 0) {
							allowed--;
							remaining[1]--;
						}
					}
					
					board[index] |= animSetFlag;
				}
			}
		}
		
		maxStreak = streakLen;
	}
	/**
	 * Picks an index with a chance proportional to its weight, using a running sum. For example,
	 * weights 0, 3, 2 with total 5 give index 1 for random values 0 to 2 and index 2 for 3 or 4.
	 * The last index is returned without a check, and a total of 0 or less gives defaultValue.
	 */
	private int pickWeighted(int[] weights, int count, int total, int defaultValue) {
		if (total <= 0) {
			return defaultValue;
		}
		
		int cur = 0;
		int random = GMIDlet.randomInt(0, total-1);
		
		for (int i = 0; i < count - 1; i++) {
			cur += weights[i];
			
			if (random < cur) {
				return i;
			}
		}
		
		return count - 1;
	}
	/**
	 * Tests whether the tile at (cx, cy) is part of a horizontal triple along row cy or a vertical
	 * one along column cx, checking every triple that starts within two cells of it. cntX is the
	 * window width minus 2; for example, cx 5 on a wide board checks starts 3, 4 and 5, while cx 0
	 * checks only start 0. Empty cells (type 0) are in neither mask, so unfilled neighbors never
	 * count.
	 */
	private boolean hasMatchAround(int cx, int cy) {
		int minX = Math.max(0, cx - 2);
		int maxX = Math.min(boardW - 1, cx + 2);
		int cntX = maxX - minX - 1;
		
		int minY = Math.max(0, cy - 2);
		int maxY = Math.min(boardH - 1, cy + 2);
		int cntY = maxY - minY - 1;
		
		int index = minX + cy*16;
		
		for (int i = 0; i < cntX; i++) {
			int t1 = board[index] & 255;

			if (isInMask(t1, 0x17fe)) {
				int t2 = board[index + 1] & 255;
				int t3 = board[index + 2] & 255;

				if (isInMask(t2, 0x17fc) && isInMask(t3, 0x17fc) && isMatch(t1, t2, t3)) {
					return true;
				}
			}
			
			index++;
		}
		
		index = cx + minY*16;
		
		for (int i = 0; i < cntY; i++) {
			int t1 = board[index] & 255;

			if (isInMask(t1, 0x17fe)) {
				int t2 = board[index + 16] & 255;
				int t3 = board[index + 32] & 255;

				if (isInMask(t2, 0x17fc) && isInMask(t3, 0x17fc) && isMatch(t1, t2, t3)) {
					return true;
				}
			}
			
			index += 16;
		}
		
		return false;
	}	
	/**
	 * Credits a removed tile to its counters, splitting 2 points over the counters in gatherMasks
	 * (2 to one counter, or 1 each to two). Points over a counter's cap spill into counter 4, up
	 * to counter 4's own cap; for example, a cap of 20 holding 19 that gains 2 keeps 20 and spills
	 * 1. The amount actually added also starts the bar blink in lost.
	 */
	private void gatherTile(int type) {
		int counters = gatherMasks[type];
		if (counters == 0){
			return;
		}
		int spillCapacity = gatherCapacity[4];
		int gain = 2 / (GMIDlet.bitCount(counters));

		for (int i = 0; i < 5; i++) {
			if ((counters & (1<<i)) != 0) {
				int capacity = gatherCapacity[i];
				
				int origin = gathered[i];
				int rawTotal = origin + gain;
				
				int overflow = Math.max(0, rawTotal - capacity);
				
				gathered[i] = Math.min(capacity, rawTotal);
				
				lost[i] += (gathered[i] - origin);
				gathered[4] = Math.min(spillCapacity, gathered[4] + overflow);
			}
		}
	}
	
	/**
	 * Recomputes the full-counter flags after a move and applies one-time effects for each bit
	 * that changed: stat bonuses from levelBonuses for counters 0, 1 and 3, the tutorial's next
	 * weight set in state 10, and a message for counter 4 on a locked site. Counter 2 is then
	 * emptied into the cooldown at 4000 ms per 2 points; for example, 4 points freeze the clocks
	 * for 8000 ms.
	 */
	private void updateGatherFlags() {
		int curFlags = 0;
		
		for (int i = 0; i < 5; i++) {
			boolean fullBar = gathered[i] == gatherCapacity[i];
			curFlags |= (fullBar? 1 : 0) << i;
		}
		
		int flagsDif = flags ^ curFlags;
		
		if (flagsDif != 0) {
			for (int i = 0; i < 5; i++) {
				if ((flagsDif & (1<<i)) == 0) {
					continue;
				}
				switch (i) {
					case 0: {
							GameCanvas.showTipOnce( 0, 0);
						attack += levelBonuses[ i ];
						
						if (state == 10) {
							setWeights(20, 10, 10, 20);
							aborted = true;
							GameCanvas.showDialog(48);
						}
						
						break;
					}
					case 1: {
						GameCanvas.showTipOnce( 0, 1);
						health += levelBonuses[ i ];
						
						if (state == 10) {
							setWeights(20, 10, 20, 0);
							aborted = true;
							GameCanvas.showDialog(48);
						}
						
						break;
					}
					// Filling counter 3 ends the tutorial: counter 4 is emptied and given counter
					// 0's cap, the lock returns in phase 3, and state goes back to 0.
					case 3: {
						GameCanvas.showTipOnce( 0, 3);
						defense += levelBonuses[ i ];
						
						if (state == 10) {
							setWeights(20, 10, 10, 10);
							aborted = true;
							gathered[4] = 0;
							lost[4] = 0;
							gatherCapacity[4] = gatherCapacity[0];
							isLocked = GameSettings.phase == 3;
							state = 0;
							
							if (isLocked) {
								GameCanvas.showDialog(16);
							}
						}
						
						break;
					}
					case 4: {
						if (isLocked) {
							showText(GameSettings.textStrings[7], 50);
						}
						break;
					}
				}	
			}
		}
		
		flags = curFlags;
		
		int rageBonus = gathered[2] / 2;
		
		if (gathered[2] > 0) {
			cooldown = Math.max(0, cooldown) + rageBonus*4000;
			gathered[2] = 0;
			GameCanvas.showTipOnce( 0, 2);
		}
	}
	/**
	 * Scores and rewards one move's removed tiles. Four or more tiles score 30 each, halved for
	 * exactly four (60) and doubled while chainBonus lasts, and the score is shown as a popup at
	 * the cursor. From seven tiles (one extra is counted when seven or more types are in play),
	 * with combos enabled, an odd roll gives shuffles or bombs; an even one gives battle boosts
	 * with an enemy or chain bonuses without one.
	 */
	private void awardCombo(int removed) {
		if (removed >= 4) {
			int base = 30 * removed;
			
			if (removed == 4) {
				base >>= 1;
			}
			
			if (chainBonus > 0) {
				base *= 2;
				chainBonus = Math.max(0, chainBonus - 1);
			}
			
			GameCanvas.score += base;
			
			GameCanvas.addPopup(boardX + cursorX*14 + 7, boardY + cursorY*14 + 7, 10, 
				"+" + String.valueOf(base));
		}
		if (typeCount >= 7) {
			removed += 1;
		}
		if (comboEnabled && removed >= 7) {
			int roll = GMIDlet.random(8);
			boolean resource = (roll & 1) != 0;
			
	           if (resource) {
	              switch (removed) {
	                 case 7:
	                 case 8:
	                 {
	            		GameCanvas.showTipOnce( 0, 11);
	            		unlockAchievement(8);
	                	showOverlay(3);
	                     
	                    // 7 tiles give 1 shuffle and 8 give 2, capped at maxBombs.
	                    shuffleCount = Math.min( maxBombs, shuffleCount + Math.min(3, removed-7+1) );
	                     
	                     if (bombCount == 0) {
			                		bombIcon.setSequence(0, false);
	                     }
	                     
	                     break;
	                 }
	                 default:
	                 {
	            		GameCanvas.showTipOnce( 0, 12);
	            		unlockAchievement(9);
	                	showOverlay(2);
	                     
	                    // 9 tiles give 1 bomb, 10 give 2, and 11 or more give 3, capped at
	                    // maxBombs.
	                    bombCount = Math.min( maxBombs, bombCount + Math.min(3, removed-9+1) );
	                    
	                    bombIcon.setSequence(2, false);
	                     
	                     break;
	                 }
	              }
			} else {
				if (hasEnemy) {
					switch (removed) {
					  	case 7: break;		            	   
					  	case 8:
					  	{
					    		GameCanvas.showTipOnce( 0, 16);
					    		showOverlay(4);
		                           extraPercent = 25;
                    
		                           break;
					  	}
					  	case 9:
					  	case 10:
					  	{
		                         GameCanvas.showTipOnce( 0, 17);
		                         showOverlay(5);
		                         
	                         if ((roll & 2) != 0) {
	                             // 2 * damageUnit points make exactly damageUnit charges, so
	                             // applyBattleGains, which runs right after this in subState 5,
	                             // strikes at once.
	                             gathered[0] = 2 * damageUnit;
	                             
	                         } else {
				        	    	gathered[3] = 2 * damageUnit;
	                         }
	                     
	                     break;
		            }
		            default:
		            {
	            		GameCanvas.showTipOnce( 0, 18);
                        showOverlay(5);
		                	    gathered[0] = 2 * damageUnit;
	
		                gathered[3] = 2 * damageUnit;
		                break;
		            }
	            }
			} 
			else{
		        	switch (removed) {
		              case 7: break;                 
		              case 8:
		              case 9:
		              {		            	  
	            		GameCanvas.showTipOnce( 0, 13);
	                    showOverlay(6);
		                chainBonus++;
	
		                	break;
	              }
	              case 10:
	              case 11:
	              {
	            		GameCanvas.showTipOnce( 0, 14);
	                     showOverlay(7);
	                     
		                chainBonus += 3;
	
		                	break;
	              }
	              default:
	              {
	            		GameCanvas.showTipOnce( 0, 15);
	                     showOverlay(7);
	                     
	                    // 65535 is enough to double every later combo.
	                    chainBonus += 65535;
	                     
		                break;
	              }
	          }
	       }
		}
	}
	}
	
	/**
	 * Starts a shuffle. It marks every cell with bit 9, so onTick draws the select sprites playing
	 * sequence 6, and enters subState 6, where the board is emptied and refilled. It clears
	 * aborted and the cluster warning, and if overtime has begun, it restarts overtime with a new
	 * limit from GMIDlet.randomInt(5, 7).
	 */
	private void shuffleBoard(boolean announce) {
		soundId = 14;
		aborted = false;
		warnCount = 0;
		maskBoard(-1, 1 << 9);
		
		animTick = 0;
		subState = 6;
		
		playSelectAnimation(6);
		
		if (announce) {
			showText(GameSettings.altStrings[19], 30);
		}
		
		if (overtimeCount > 0) {
			overtimeCount = 0;
			overtimeLimit = GMIDlet.randomInt(5, 7); 
			timeLeft = 6000;
		}
	}
	/**
	 * Posts a centered popup just above the panel; a popup within 6 ticks of the previous one goes
	 * one line lower, so the two do not overlap.
	 */
	private void showText(String text, int color) {
		int sinceLast = GameCanvas.tickCount - lastTextTick;
		lastTextTick = GameCanvas.tickCount;
		
		int h = FontLoader.lineHeight( 6 );
		int x = BaseCanvas.screenWidth/2;
		int y = BaseCanvas.screenHeight - 78 - h;
		
		if (sinceLast < 6) {
			y += h;
		}
		GameCanvas.addPopup(x, y, color, text);		
	}
	
	/**
	 * Sets every cell to (cell & keep) | set; (0, 0) empties the board.
	 */
	private void maskBoard(int keep, int set) {
		for (int y = 0; y < boardH; y++) {
			for (int x = 0; x < boardW; x++) {
				int index = x + y*16;
												
				board[ index ] = (board[ index ] & keep) | set;
			}
		}
	}	
	/**
	 * Reports whether 60 percent or more of the type 1 tiles lie in one quadrant. Quadrants are
	 * halves rounded up (11 columns split into 6 and 5), and the four counts are packed one per
	 * byte of quad. For example, 10 type 1 tiles with 6 in the top-left quadrant give 60 and
	 * return true.
	 */
	private boolean isClustered() {
		int quad = 0;
		int cells = 0;
		
		int w = (boardW + 1)/2;
		int h = (boardH + 1)/2;
		
		for (int y = 0; y < boardH; y++) {
			for (int x = 0; x < boardW; x++) {
				int type = board[x + y*16] & 255;
				
				
				if (type != 1) {
					continue;
				} else {
					cells++;
				
					int qx = x / w;
					int qy = y / h;
					quad += 1 << 8*(qx + 2*qy);
				}
			}
		}
		
		int zone0 = (100*((quad >> 0*8) & 255)) / cells;
		int zone1 = (100*((quad >> 1*8) & 255)) / cells;
		int zone2 = (100*((quad >> 2*8) & 255)) / cells;
		int zone3 = (100*((quad >> 3*8) & 255)) / cells;
		
		int coverage = Math.max(zone3, Math.max(zone2, Math.max(zone0, zone1)));
		
		return coverage >= 60;
	}
	
	/**
	 * Key codes: 87 fills counter 4 on a locked site, 84 loses, 85 adds 1000 to the score, 89
	 * shuffles, and 86 sets the win flags and wins.
	 */
	public final void onKeyRepeat(int keyCode) {
		switch (keyCode) {
			case 87: {
				if (isLocked) {
					gathered[4] = gatherCapacity[4];
					updateGatherFlags();
				}
			} break;
			case 84: { 
				onAction(3, 2);
			} break;
			case 85: { 
				GameCanvas.score += 1000;
			} break;
			case 89: { 
				shuffleBoard(true);
			} break;
			case 86: { 
					flags = ((1<<0) | (1<<1)) | ((1<<3) | (1<<4));
					onAction(3, 1);
			} break;
		}
	}	
	/**
	 * While a loss dialog that offers a retry (outside phase 4) or the tutorial question is open,
	 * the raw key is stored for updateResult or updateIntro instead of going to the default
	 * handling.
	 */
	public final void keyPressed(int key) {
		if (GameSettings.phase != 4 && (GameCanvas.activeDialog == 37 || GameCanvas.activeDialog == 39 || GameCanvas.activeDialog == 42 || GameCanvas.activeDialog == 47)) {
			GameCanvas.keyCode = key;
			return;
		}
		super.keyPressed(key);
	}	
    /**
     * Restarts music 1 on enemy levels and music 2 otherwise.
     */
    public final void resume() {
		super.resume();
		if (hasEnemy) {
			SoundPlayer.play(1);
		} else {
			SoundPlayer.play(2);
		}
	}	
    /**
     * Stops intro sound 15 if it is still playing, then starts the level again.
     */
    public final void reset() {
		super.reset();
		soundId = -1;
		
		if (SoundPlayer.isPlaying(15)) {
			SoundPlayer.stopSound();
		}
		startGame();
	}
    /**
     * Plays the sound queued on the previous tick before updating, so a sound set during this
     * update plays on the next tick.
     */
    public final void advanceTick() {
		if (soundId != -1) {
			SoundPlayer.play(soundId);
			soundId = -1;
		}
		switch (GameCanvas.screenPhase) {
			case 1: {
				updateIntro();
			} break;
			case 2: {
				updatePlay();
			} break;
			case 3: {
				updateResult();
			} break;
		}
		super.advanceTick();
	}
	
	public static final void createBackBuffer() {
		backBuffer = Image.createImage( BaseCanvas.screenWidth, BaseCanvas.screenHeight );
		backGraphics = backBuffer.getGraphics();
	}
	/**
	 * Draws the frame and the bottom panel into the back buffer by pointing the Graphics used by
	 * GMIDlet and FontLoader at it, then restores the previous one.
	 */
	private void renderBackground() {
		Graphics savedGraphics = GMIDlet.graphics;
		
		FontLoader.graphics = backGraphics;
		GMIDlet.graphics = backGraphics;
		backGraphics.setClip( 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight );
		drawFrame();
		drawBottomPanel();
		FontLoader.graphics = savedGraphics;
		GMIDlet.graphics = savedGraphics;
	}
	
	private void drawBackground() {
		Graphics graphics = GMIDlet.graphics;
		graphics.setClip( 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight );
		
		graphics.drawImage( backBuffer, 0, 0, 0 );
	}
	/**
	 * Draws the messages and tints the left or right half of the panel, below its header, red
	 * while the matching hit gauge animation plays.
	 */
	private void drawHitFlash() {
		Graphics graphics = GMIDlet.graphics;
		
		int screenW = BaseCanvas.screenWidth;
		int screenH = BaseCanvas.screenHeight;
		
		GameCanvas.drawMessages();
		
		int gaugeHeight = GMIDlet.imageHeight(19);
		
		int panelTop = screenH - 78;
		
		int gaugeY = panelTop + gaugeHeight;
		
		if (leftGauge.isPlaying()) {
			graphics.setColor( 0x76000b );
			graphics.setClip( 0, 0, screenW, screenH );
			graphics.fillRect( 0, gaugeY, screenW/2, screenH - gaugeY );
		}
		
		if (rightGauge.isPlaying()) {
			graphics.setColor( 0x76000b );
			graphics.setClip( 0, 0, screenW, screenH );
			graphics.fillRect( screenW/2, gaugeY, screenW/2, screenH - gaugeY );
		}
	}
	
	public final void onRender() {
		int screenW = BaseCanvas.screenWidth;
		int screenH = BaseCanvas.screenHeight;
		Graphics graphics = GMIDlet.graphics;
		graphics.setClip( 0, 0, screenW, screenH );
		drawHitFlash();
		if (hasEnemy) {
			drawBattleHud();
		} else {
			drawTimerHud();
		}
	}
	
	/**
	 * Sets soft key labels for the retry dialogs (not in phase 4) and for the tutorial question;
	 * other dialogs use the default labels.
	 */
	public final void drawBottomMenu() {
		switch (GameCanvas.activeDialog) {
			case 37:
			case 39:
			case 42: {
				if (GameSettings.phase != 4) {
					GameCanvas.drawSoftKeyLabels(BaseCanvas.texts[35], BaseCanvas.texts[38]);
					return;	                	
				}
				break;
			}
			case 47: {
				GameCanvas.drawSoftKeyLabels(BaseCanvas.texts[9], BaseCanvas.texts[10]);
				return;
			}
		}
		super.drawBottomMenu();
	}
	
	/**
	 * Draws the stat gauges, the gather bars and the time left as m:ss; for example, 125 s shows
	 * 2:05, and minutes above 9 wrap around. During a cooldown the timer uses font 5 and blinks in
	 * its last 2000 ms.
	 */
	private void drawTimerHud() {
		Graphics graphics = GMIDlet.graphics;
		
		int screenW = BaseCanvas.screenWidth;
		int screenH = BaseCanvas.screenHeight;
		
		graphics.setClip( 0, 0, screenW, screenH );

		drawLeftGauge();
		drawGatherBars();
		
		graphics.setClip( 0, 0, screenW, screenH );
		
		int totalSeconds = Math.max(0, (timeLimit - elapsed)/1000);
		int minutes = (totalSeconds / 60) % 10;
			
		GameCanvas.charBuffer[0] = (char)( '0' + minutes );
		GameCanvas.charBuffer[1] = ':';
		
		int seconds = totalSeconds % 60;
		GameCanvas.charBuffer[2] = (char)( '0' + seconds/10 );
		GameCanvas.charBuffer[3] = (char)( '0' + seconds%10 );
		
		int fontIndex = cooldown > 0 ? 5 : 4;
		
		// tickCount bit 1 toggles every two ticks, so the timer is hidden for two ticks out of
		// four.
		if (cooldown > 0 && cooldown < 2000 && (GameCanvas.tickCount & 2) == 0) {
			return;
		}
		
		int anchorX = screenW/2; 
		int anchorY = screenH - 78 + 2 + GMIDlet.imageHeight(19);	
		
		FontLoader.drawChars( fontIndex, GameCanvas.charBuffer, 0, 4, anchorX, anchorY, 1 + 16 );
	}	
	/**
	 * Draws both gauges and the player and enemy health bars side by side at the bottom; a bar
	 * below a third of its maximum blinks.
	 */
	private void drawBattleHud() {
		Graphics graphics = GMIDlet.graphics;
		
		int screenW = BaseCanvas.screenWidth;
		int screenH = BaseCanvas.screenHeight;
		
		graphics.setClip( 0, 0, screenW, screenH );
		
		drawLeftGauge();
		drawRightGauge();
			
		boolean criticalEnemy = enemyHp < enemyMaxHp/3;
		boolean criticalHp = health < maxHealth/3;
		
		Image imgBar = GMIDlet.images[ 11 ];
		Image imgMask = GMIDlet.images[ 11+1 ];
		
		int barWidth = imgBar.getWidth();
		int barHeight = imgBar.getHeight();
		
		int centerX = screenW/2; 
		int barY = screenH - 6 - barHeight;
		
		boolean blink = ((GameCanvas.tickCount & 2) == 0);
		
		if (!criticalHp || !blink) {
			GameCanvas.drawProgressBar(graphics, centerX - 2 - barWidth, barY, barWidth, barHeight, imgBar, imgMask, health, maxHealth);
		}
		
		if (!criticalEnemy || !blink) {
			GameCanvas.drawProgressBar(graphics, centerX + 2, barY, barWidth, barHeight, imgBar, imgMask, enemyHp, enemyMaxHp);
		}
	}
	
	/**
	 * Draws the attack and defense gauges (0 to 12 steps) with the unit portrait. In battle they
	 * show charges toward damageUnit; otherwise they show attack out of 250 and defense out of
	 * 200. While the hit animation plays, the enemy's attack value is drawn over it.
	 */
	private void drawLeftGauge() {
		int screenH = BaseCanvas.screenHeight;
		
		int panelTop = screenH - 78;
		
		int gaugeHeight = GMIDlet.imageHeight(19);		
		int gaugeY = panelTop + gaugeHeight;
		
		Sprite gauge = GameCanvas.acquireSprite(16);
		gauge.fragmentIndex = 0;
		
		Sprite subgauge = GameCanvas.acquireSprite(15);
		
		int gaugeW = gauge.originX();
		int gaugeH = gauge.originY();
		
		int gx = 9 + gaugeW;
		int gy = gaugeY + 1 + gaugeH;
		
		int attackSteps, defenseSteps;
		
		if (hasEnemy) {
			int attackCharge = gathered[0]/2;
			int defenseCharge = gathered[3]/2;
			
			attackSteps = gaugeSteps( attackCharge, damageUnit );
			defenseSteps = gaugeSteps( defenseCharge, damageUnit );
		} else {
			attackSteps = gaugeSteps(attack, 250);
			defenseSteps = gaugeSteps(defense, 200);
		}
		
		gauge.variant = attackSteps;
		gauge.draw(gx, gy);
		subgauge.variant = defenseSteps;
		subgauge.draw(gx, gy);
		
		if (!leftCounter.isPlaying()) {
				leftCounter.setSequence(0, false);
		}
		leftCounter.update();
		leftCounter.draw(gx, gy);
		
		if (leftGauge.isPlaying()) {
			leftGauge.update();
			leftGauge.draw(gx, gy);
			FontLoader.drawNumber( 0, enemyAttack, gx, gy, 1 + 2 );
		}
	}
	/**
	 * Scales val to 0 to 12 steps; for example, 3000 of 10000 gives 3, and values above max are
	 * capped at 12.
	 */
	private int gaugeSteps(int val, int max) {
		return Math.min(12, 12*val/max);
	}
	/**
	 * Right-aligns the vertical gather bars within six tab widths: counters 1, 0 and 3 first,
	 * then, on a locked site, counter 4 one tab further along with a bomb image filled from the
	 * bottom in proportion to gathered[4].
	 */
	private void drawGatherBars() {
		Graphics graphics = GMIDlet.graphics;
		
		int screenW = BaseCanvas.screenWidth;
		int screenH = BaseCanvas.screenHeight;
		
		int panelTop = screenH - 78;
		int gaugeHeight = GMIDlet.imageHeight(19);
		
		int gaugeY = panelTop + gaugeHeight;
		
		Image imgBg = GMIDlet.images[ 3 ];
		
		int barWidth = imgBg.getWidth();
		int barHeight = 6*imgBg.getHeight();
		
		int tabWidth = barWidth + 2;
		
		int tabX = screenW - 6*tabWidth; 
		int tabY = gaugeY + (screenH - gaugeY - barHeight)/2;
		
		drawGatherBar(1, 6, 10, tabX, tabY, barWidth, barHeight);	tabX += tabWidth;
		drawGatherBar(0, 5, 9, tabX, tabY, barWidth, barHeight);	tabX += tabWidth;
		drawGatherBar(3, 4, 8, tabX, tabY, barWidth, barHeight);
		
		if (isLocked) {
			tabX += 2*tabWidth;
			
		    drawGatherBar(4, 3, 7, tabX, tabY, barWidth, barHeight);
	        
	        int cx = tabX + barWidth/2;
	        int cy = tabY + barHeight/2;
	
	        Sprite bomb = GameCanvas.acquireSprite(36);
	        
	        bomb.selectVariant(0, 0);
	        
	        int px = cx + bomb.getLeft();
	        int py = cy + bomb.getTop();
	        
	        int w = bomb.getWidth();
	        int maxH = bomb.getHeight();
	        int h = Math.min(maxH, maxH*gathered[4]/gatherCapacity[4]);
	
	        graphics.setClip( 0, 0, screenW, screenH );    
	        
	        bomb.fragmentIndex = 0;
	        bomb.draw(cx, cy);
	        
	        // The clip keeps only the lowest h pixels of the bomb, so a half-full counter shows
	        // the filled fragment over the lower half.
	        graphics.setClip( px, py + (maxH - h), w, h );
	        
	        bomb.fragmentIndex = 1;
	        bomb.draw(cx, cy);
		}
	}
	
	/**
	 * Draws one counter's vertical bar, skipping odd frames while its blink count in lost runs
	 * down.
	 */
	private void drawGatherBar(int type, int imgBackId, int imgMaskId, int tabX, int tabY, int barWidth, int barHeight) {
		Graphics graphics = GMIDlet.graphics;
		
		Image imgBg = GMIDlet.images[ imgBackId ];
		Image imgMask = GMIDlet.images[ imgMaskId ];
		int value = gathered[ type ];
		int blinkFrames = lost[ type ];
		int capacity = gatherCapacity[ type ];
		if (blinkFrames > 0) {
			lost[ type ]--;
			
			if ((blinkFrames & 1) != 0) {
				return;
			}
		}
		
		GameCanvas.drawVerticalProgressBar(graphics, tabX, tabY, barWidth, barHeight, imgBg, imgMask, value, capacity);
	}
	/**
	 * Draws the enemy rage gauge in steps toward rageLimit, using fragment 2 while a cooldown
	 * holds the rage, together with the enemy portrait and, during the hit animation, the last
	 * damage dealt.
	 */
	private void drawRightGauge() {		
		int screenW = BaseCanvas.screenWidth;
		int screenH = BaseCanvas.screenHeight;
		
		
		int panelTop = screenH - 78;
		
		int gaugeHeight = GMIDlet.imageHeight(19);
		int gaugeY = panelTop + gaugeHeight;
		
		Sprite gauge = GameCanvas.acquireSprite(16);
		gauge.fragmentIndex = cooldown > 0 ? 2 : 0;
		
		int gaugeW = gauge.originX();
		int gaugeH = gauge.originY();
		
		int gx = screenW - 9 - gaugeW;
		
		int gy = gaugeY + 1 + gaugeH;
		
		gauge.variant = gaugeSteps(rage, rageLimit);
		gauge.draw(gx, gy);
		
		if (!rightCounter.isPlaying()) {
	            	rightCounter.setSequence(0, false);
		}
		rightCounter.update();
		rightCounter.draw(gx, gy);
		
		if (rightGauge.isPlaying()) {
			rightGauge.update();
			rightGauge.draw(gx, gy);
			FontLoader.drawNumber( 0, lastDamage, gx, gy, 1 + 2 );
		}
	}
	/**
	 * Draws the board each frame: the back buffer first, then each tile clipped to the board area,
	 * chosen by its bits in order of priority: match (8), highlight (9), shuffle reveal (12), fall
	 * (11), fill (10), otherwise still. The cursor, splash and overlay are drawn last.
	 */
	public final void onTick() {
		Graphics graphics = GMIDlet.graphics;
		
		int screenW = BaseCanvas.screenWidth;
		int screenH = BaseCanvas.screenHeight;
		
		graphics.setClip( 0, 0, screenW, screenH );
		
		drawBackground();		
		
		graphics.setClip( boardX, boardY, boardW*14, boardH*14 );
		
		for (int y = 0; y < boardH; y++) {
			for (int x = 0; x < boardW; x++) {
				int sx = 7 + (boardX + x*14);
				int sy = 7 + (boardY + y*14);
				
				int index = x + y*16;
				int cell = board[index];
				int type = cell&255;
				
				if (type == 0) {
					continue;
				}
				
				// The tutorial target blinks only while the board is idle.
				boolean activeCell = (index == targetCell) && (subState == 0);
				
				if (activeCell && ((GameCanvas.tickCount & 2) == 0)) {
					continue;
				}
				
				if ((cell & (1 << 8)) != 0) {
					Sprite s = selectSprites[type];
					
					// Types whose match sequence has more than one variant animate their own
					// sprite; the others show the burst effect instead.
					if (s.getVariantCount( 5 ) > 1) {
						if (!s.finished) {
							s.draw(sx, sy);
						}
					} else {
						if (burstEffect.isPlaying()) {
							burstEffect.update();
							burstEffect.draw(sx, sy);
						}
					}
					
				} else if ((cell & (1 << 9)) != 0) {
					Sprite s = selectSprites[type];
					
					s.draw(sx, sy);
				} else if ((cell & (1 << 12)) != 0) {
					// The reveal clip is a square of side 2 * animTick around the tile center, so
					// it covers the whole 14-pixel cell from frame 7 on.
					graphics.setClip( sx - animTick, sy - animTick, 2*animTick, 2*animTick );
					
					Sprite s = tileSprites[type];
					
					s.draw(sx, sy);
				} else if ((cell & (1 << 11)) != 0) {
					drawFallingTile(cell, x, y, sx, sy);					
				} else if ((cell & (1 << 10)) != 0) {
					drawFillingTile(type, x, y, sx, sy);					
				} else {
					Sprite s = tileSprites[type];
					
					s.draw(sx, sy);
				}
				
				if (activeCell) {
					graphics.setColor( 255 + (255 << 8) + (255 << 16) );
					graphics.drawRect( sx - 7, sy - 7, 13, 13 );
				}
			}
		}
		
		drawCursor();
		
		if (splash.isPlaying()) {
            	splash.draw( screenW/2, screenH/2 );
            	splash.update();
        }
        
        if (overlay.isPlaying()) {
        		overlay.draw(0, 0);
        		overlay.update();
        }
	}
	/**
	 * Draws the cursor, the power effect, and the bomb or shuffle count next to it (bombs first,
	 * two digits from 10 up), plus the tutorial direction arrows while no dialog is open.
	 */
	private void drawCursor() {
		GMIDlet.graphics.setClip( 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight );
		
		int centerX = boardX + cursorX*14 + 7;
		int centerY = boardY + cursorY*14 + 7;
		
		cursor.variant = 0;
		cursor.update();
		cursor.draw(centerX, centerY);
		
		if (effectSprite.isPlaying()) {
			effectSprite.update();
			effectSprite.draw(centerX, centerY);
		}
		
		int resources = bombCount | shuffleCount;
		
		if (resources != 0) {
			bombIcon.update();
			bombIcon.draw(centerX, centerY);
			
			int countX = centerX + bombIcon.originX();
			int countY = centerY + bombIcon.getTop();
			
			int count = bombCount > 0? bombCount : shuffleCount;
			
			int chars = count < 10? 1 : 2;
			
			if (count < 10) {
				digits[0] = (char)( '0' + count );
			} else {
				digits[0] = (char)( '0' + count/10 );
				digits[1] = (char)( '0' + count%10 );
			}
			
			FontLoader.drawChars( 2, digits, 0, chars, countX, countY, 0 );
		}
		
		if (pressMask != 0 && GameCanvas.activeDialog == -1) { 
			if ((pressMask & (1 << 1)) != 0) { cursor.variant = 1; cursor.draw(centerX, centerY); }
			if ((pressMask & (1 << 2)) != 0) { cursor.variant = 2; cursor.draw(centerX, centerY); }
			if ((pressMask & (1 << 3)) != 0) { cursor.variant = 4; cursor.draw(centerX, centerY); }
			if ((pressMask & (1 << 4)) != 0) { cursor.variant = 3; cursor.draw(centerX, centerY); }
		}
	}
	/**
	 * Draws a falling tile offset back toward where it came from. It starts 14 pixels per cell
	 * away and closes 7 pixels per frame, so a 2-cell fall in direction 1 starts at -28 and lands
	 * after 4 frames. The shared select sprite is used while the tile moves.
	 */
	private boolean drawFallingTile(int cell, int tx, int ty, int sx, int sy) {
		int type = cell & 255;
		int fallCells = cell >> 16;
		
		int pixelStep = 0;
		int targetX = 0;
		int targetY = 0;
		int mx = 0;
		int my = 0;
		
		switch (direction) {
			case 1: {
				pixelStep = 7;
				mx = -14*fallCells;
				targetX = Math.abs(mx)/7;
				break;
			}
			case 2: {
				pixelStep = -7;
				mx = 14*fallCells;
				targetX = Math.abs(mx)/7;
				break;
			}
			case 3: {
				pixelStep = 7;
				my = -14*fallCells;
				targetY = Math.abs(my)/7;
				break;
			}
			case 4: {
				pixelStep = -7;
				my = 14*fallCells;
				targetY = Math.abs(my)/7;
				break;
			}
		}
		
		int progress = Math.min(targetX, animTick);
		
		mx += pixelStep * progress;
		progress = Math.min(targetY, animTick);
		
		my += pixelStep * progress;
		
		boolean endAnim = animTick >= Math.max(targetX, targetY);
		
		Sprite sprite = tileSprites[type];
		
		if (!endAnim) {
			sprite = selectSprites[type];
		}
		
		sprite.draw(sx + mx, sy + my);
		return endAnim;
	}
	/**
	 * Works like drawFallingTile, but the start offset is the run count fillBoard recorded for the
	 * row (directions 1 and 2) or column (3 and 4), so all new tiles in that line enter together.
	 */
	private void drawFillingTile(int type, int tx, int ty, int sx, int sy) {
		int pixelStep = 0;
		int mx = 0;
		int my = 0;
		int progress = 0;
		int targetX = 0;
		int targetY = 0;
		
		switch (direction) {
			case 1: {
				pixelStep = 7;
				mx = -14*rowRuns[ty];
				targetX = Math.abs(mx)/7;
				break;
			}
			case 2: {
				pixelStep = -7;
				mx = 14*rowRuns[ty];
				targetX = Math.abs(mx)/7;
				break;
			}
			case 3: {
				pixelStep = 7;
				my = -14*colRuns[tx];
				targetY = Math.abs(my)/7;
				break;
			}
			case 4: {
				pixelStep = -7;
				my = 14*colRuns[tx];
				targetY = Math.abs(my)/7;
				break;
			}
		}
		
		progress = Math.min(targetX, animTick);
		mx += pixelStep * progress;
		
		progress = Math.min(targetY, animTick);
		my += pixelStep * progress;
		
		boolean endAnim = animTick >= Math.max(targetX, targetY);
		
		Sprite sprite = tileSprites[type];
		
		if (!endAnim) {
			sprite = selectSprites[type];
		}
		
		sprite.draw(sx + mx, sy + my);
	}
	/**
	 * Sound id per tile type for a match; the highest among the matched types wins. Types 0 and 1
	 * have -1, since markMatches never matches them.
	 */
	private static final int[]
	bonusRank = {-1, -1, 5, 7, 6,
	             8, 6, 6, 6, 7,
	             6, 5, 5};
	
	/**
	 * Scratch x, y, width and height filled by getFragmentRegion.
	 */
	private static final int[]
     regionRects = new int[4];
	
	
	
	/**
	 * Paints the level background: fragment 1 stretched over the area above the panel, fragment 0
	 * over the board, fragments 3 and 2 along the top and bottom edges, 5 and 4 along the sides,
	 * and 6, 9, 7 and 8 at the corners.
	 */
	private void drawFrame() {
		Graphics graphics = GMIDlet.graphics;
		
		int screenW = BaseCanvas.screenWidth;
		int screenH = BaseCanvas.screenHeight;
		
		graphics.setClip( 0, 0, screenW, screenH );
		
		int left = boardX;
		int top = boardY;
		int width = boardW*14;
		int height = boardH*14;
		
		background.selectVariant(0, 0);
		
		Image img = background.getFragmentImage(0);
		
		background.getFragmentRegion(1, regionRects);		
		BaseCanvas.drawImage( 0, 0, screenW, screenH - 78, img,
		regionRects[0], regionRects[1], regionRects[2], regionRects[3]);
  	
		background.getFragmentRegion(0, regionRects);		
		BaseCanvas.drawImage( left, top, width, height, img,
		regionRects[0], regionRects[1], regionRects[2], regionRects[3]);		
		background.getFragmentRegion(3, regionRects);

		// The edges are drawn outside the board, each as thick as its fragment's height or width.
		BaseCanvas.drawImage( left, top - regionRects[3], width, regionRects[3], img,
		regionRects[0], regionRects[1], regionRects[2], regionRects[3]);
		background.getFragmentRegion(2, regionRects);

		BaseCanvas.drawImage( left, top + height, width, regionRects[3], img,
		regionRects[0], regionRects[1], regionRects[2], regionRects[3]);
		background.getFragmentRegion(5, regionRects);

		BaseCanvas.drawImage( left - regionRects[2], top, regionRects[2], height, img,
		regionRects[0], regionRects[1], regionRects[2], regionRects[3]);
		background.getFragmentRegion(4, regionRects);

		BaseCanvas.drawImage( left + width, top, regionRects[2], height, img,
		regionRects[0], regionRects[1], regionRects[2], regionRects[3]);
		
		background.getFragmentRegion(6, regionRects);
		// the top-left corner's size places all four corners
		int cornerW = regionRects[2];
		int cornerH = regionRects[3];
		
		BaseCanvas.drawRegion(graphics, img, regionRects[0], regionRects[1], regionRects[2], regionRects[3],
		left - cornerW + 1, top - cornerH);		
		background.getFragmentRegion(9, regionRects);
		BaseCanvas.drawRegion(graphics, img, regionRects[0], regionRects[1], regionRects[2], regionRects[3],
		left + width, top - cornerH);		
		background.getFragmentRegion(7, regionRects);
		BaseCanvas.drawRegion(graphics, img, regionRects[0], regionRects[1], regionRects[2], regionRects[3],
		left - cornerW + 1, top + height);		
		background.getFragmentRegion(8, regionRects);
		BaseCanvas.drawRegion(graphics, img, regionRects[0], regionRects[1], regionRects[2], regionRects[3],
		left + width, top + height);
	}
	
	/**
	 * Paints the static bottom panel into the back buffer: the header image with messages, a
	 * frame, the hit tints, side stripes mirrored with forcedDirection 1 and 3, the footer
	 * corners, and the footer middle stretched between them.
	 */
	private void drawBottomPanel() {
		Graphics graphics = GMIDlet.graphics;
		
		int screenW = BaseCanvas.screenWidth;
		int screenH = BaseCanvas.screenHeight;
		
		graphics.setClip( 0, 0, screenW, screenH );
		int panelTop = screenH - 78;
		
		Image headerImage = GMIDlet.images[ 19 ];
		
		int headerH = headerImage.getHeight();
		
		BaseCanvas.drawImage( 0, panelTop, screenW, headerH, headerImage );
		
		GameCanvas.drawMessages();
		
		int panelY = panelTop + headerH;
		
		GameCanvas.drawFrame( 0, panelY, screenW, screenH - panelY - 3 - 5 );
		
		int gaugeHeight = GMIDlet.imageHeight(19);
		int gaugeY = panelTop + gaugeHeight;
		
		if (leftGauge.isPlaying()) {
			graphics.setColor( 0x76000b );
			graphics.setClip( 0, 0, screenW, screenH );
			graphics.fillRect( 0, gaugeY,
					screenW/2, screenH - gaugeY );
		}
		
		if (rightGauge.isPlaying()) {
			graphics.setColor( 0x76000b );
			graphics.setClip( 0, 0, screenW, screenH );
			graphics.fillRect( screenW/2, gaugeY,
					screenW/2, screenH - gaugeY );
		}
		graphics.setClip( 0, 0, screenW, screenH );
		
		Sprite stripe = GameCanvas.acquireSprite(34);
		
		stripe.selectVariant(0, 5);
		stripe.forcedDirection = 1;
		stripe.draw(0, panelTop);
		stripe.forcedDirection = 3;
		stripe.draw(screenW, panelTop);
		
		graphics.setClip( 0, 0, screenW, screenH );
		
		footer.selectVariant(0, 0);
		
		footer.forcedDirection = 1;
		footer.draw(0, screenH);
		
		footer.forcedDirection = 3;
		footer.draw(screenW, screenH);
		
		int footerW = footer.getWidth(),
		    footerH = 0;
		
		footer.forcedDirection = -1;
		
		footer.selectVariant(0, 1);
		
		// The footer middle is drawn only when the screen is wider than the two corners together.
		int middleW = screenW - 2*footerW;
		
		if (middleW > 0) {
			Image img = footer.getFragmentImage(0);
			footer.getFragmentRegion( 0, regionRects );
			
			footerH = regionRects[3];
			
			BaseCanvas.drawImage( footerW, screenH - footerH, middleW, footerH, img,
			regionRects[0], regionRects[1], regionRects[2], regionRects[3]);
		}		
	}
}
