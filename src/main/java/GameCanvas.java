/*
 * Drives a fixed-rate frame loop and the overlays drawn on top of each game screen. tick measures
 * the frame time, advances the tick counter, then calls the overridable onTick and render hooks.
 * render draws the screen itself and then dialog panels, soft keys and popups over it, while
 * throttleFrame repaints and sleeps to hold about 71 ms per frame. loadData must run before any
 * dialog opens, since openDialog and setupDialogStep index the tables it fills. Key, timer,
 * ticker, dialog and popup state is static and shared, and resetMessages must run before addPopup
 * can find a free slot.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for game screens, covering frame timing, key state, tables loaded from the data stream, the
 * message ticker, dialogs and popups. Nearly all of this state is static, so it is shared by
 * every instance.
 */
public abstract class GameCanvas {
	/**
	 * Game time in milliseconds, advanced only by frameDelta in updateFrameDelta, so it stops
	 * while paused and resume restores it.
	 */
	public static int elapsedTime;
	public static int tickCount;
	/**
	 * Milliseconds since the previous tick, as returned by clampValue with the bounds 0 and 125.
	 */
	public static int frameDelta;
	/**
	 * Holds elapsedTime across suspend and resume.
	 */
	private int savedTime;
	/**
	 * Wall-clock reading from the previous frame. reset and resume set it to now, so a pause is
	 * not counted as one long frame.
	 */
	private int lastTime;
	public static int keyCode;
	public static int keyAction;
	/**
	 * One bit per action from mapKeyToAction, set on press and cleared on release, so several held
	 * keys can be tested at once. Unmapped keys share bit 0.
	 */
	public static int keyMask;
	/**
	 * A non-zero value makes throttleFrame return true, and reset sets it back to 0.
	 */
	public static int exitCode;
	public static boolean paused;
	public static final char[] charBuffer = new char[32];
	public static int tutorialX1;
	public static int tutorialY1;
	public static int tutorialDirection1;
	public static int tutorialX2;
	public static int tutorialY2;
	public static int tutorialDirection2;
	public static int tutorialX3;
	public static int tutorialY3;
	public static int tutorialDirection3;
	public static String[] unitNames;
	public static int[] unitElement, unitHealth, unitAttack, unitDefense;
	public static String[] enemyNames;
	public static int[] enemyBaseHealth, enemyBaseAttack, enemyRageSeconds;
	public static int mapColumns;
	public static int mapRows;
	public static String[] siteNames;
	public static int[] siteX, siteY, siteLevel, siteElement, siteEnemy, siteLockSlot, siteSprite, siteStage, siteDoneStage, siteDescription;
	public static int[] decorationX, decorationY, decorationKind, decorationLook;
	public static int[] levelUnitSlot, levelSeconds, levelWidth, levelHeight, levelDamageUnit, levelHealUnit, levelScore;
	public static short[][] levelCapacities;
	public static byte[][] levelStatBonuses, levelWeights, levelLayout, levelBoostWeights;
	public static int[] dialogLayouts, dialogOffsets;
	public static int[][] dialogSides, dialogLines;
	public static int screenPhase;
	public static int screenResult;
	public static int score;
	public static int messageY;
	public static int messageCount;
	/**
	 * One bit per tip already shown by showTipOnce, counted from the caller's firstId.
	 */
	private static int shownMask;
	public static boolean messagesEnabled = true;
	/**
	 * Pixels the ticker and title move left per draw. resetMessages sets it to 6.
	 */
	private static int scrollStep;
	/**
	 * Ring storage for the ticker, where messageHead is the oldest slot and messageCount the
	 * number of slots in use.
	 */
	private static int[] messageWidths = new int[16];
	private static String[] messageTexts = new String[16];
	private static int messageHead;
	public static int titleX;
	/**
	 * Screen x of the oldest ticker entry. It decreases by scrollStep on each drawMessages call.
	 */
	private static int messageScrollX;
	public static int messageStartX;
	/**
	 * Score value that the cached titleText was built from.
	 */
	private static int titleCacheKey;
	private static String titleText = "";
	private static int dialogTextWidth;
	private static int dialogPanelHeight;
	public static int dialogState = 0;
	public static int activeDialog = -1;
	private static int dialogStep;
	/**
	 * Milliseconds after dialogStartTime at which handleDialogKey closes the dialog. -1 means no
	 * timeout.
	 */
	private static int dialogTimeout = -1;
	private static int dialogStartTime;
	private static Sprite leftPortrait;
	private static Sprite rightPortrait;
	public static int leftPortraitY;
	public static int rightPortraitY;
	public static int rightPortraitOffset;
	public static int leftPortraitOffset;
	private static String[] leftLines;
	private static String[] rightLines;
	/**
	 * Y of the cursor sprite, or -1 when the layout draws no cursor.
	 */
	private static int cursorY;
	private static Sprite dialogCursor;
	private static boolean dialogCloseable;
	/**
	 * Number of popups still running, recounted by each updatePopups call.
	 */
	private static int pendingCount;
	private static short[] pendingX = new short[8];
	private static short[] pendingY = new short[8];
	/**
	 * Frames each popup slot has run, or -1 for a free slot. The array starts zeroed, so no slot
	 * is free until clearPopups runs.
	 */
	private static int[] pendingTimer = new int[8];
	private static int[] pendingDuration = new int[8];
	private static Object[] pendingObjects = new Object[8];

	/**
	 * Stores the raw code, then handles it one of two ways. The key held in keyCodes[11] pauses
	 * and skips the mapping and the mask. Any other key stores its mapped action in keyAction and
	 * sets that action's bit.
	 */
	public void keyPressed(int keyCode) {
		GameCanvas.keyCode = keyCode;
		if (keyCode == GMIDlet.keyCodes[11]) {
			paused = true;
			return;
		}
		keyAction = mapKeyToAction(keyCode);
		keyMask |= 1 << keyAction;
	}

	public final void keyReleased(int keyCode) {
		// Releasing any key with the same action clears the bit, even if another key mapped to
		// that action is still held.
		keyMask &= ~(1 << mapKeyToAction(keyCode));
	}

	/**
	 * Digit keys 2, 4, 5, 6 and 8 map directly. Any other code goes through BaseCanvas.mapKey, and
	 * codes it does not map become action 0.
	 */
	private int mapKeyToAction(int keyCode) {
		switch (keyCode) {
			case '2':
				return 4;
			case '4':
				return 2;
			case '5':
				return 1;
			case '6':
				return 3;
			case '8':
				return 5;
			default:
				switch (BaseCanvas.mapKey(keyCode)) {
					case 3:
						return 1;
					case 7:
						return 4;
					case 8:
						return 5;
					case 9:
						return 2;
					case 10:
						return 3;
					default:
						return 0;
				}
		}
	}

	private static int currentTime() {
		// The value is truncated to int, but only differences between readings are used, so the
		// wrap cancels out in the subtraction.
		return (int) System.currentTimeMillis();
	}

	/**
	 * Clears held keys, so a key released while suspended does not stay set.
	 */
	public final void suspend() {
		paused = true;
		keyMask = 0;
		savedTime = elapsedTime;
	}

	public void resume() {
		keyMask = 0;
		elapsedTime = savedTime;
		lastTime = currentTime();
		paused = false;
	}

	public void onKeyRepeat(int keyCode) {
	}

	/**
	 * Repaints and waits, then sleeps for whatever is left of a 71 ms budget. A repaint taking 30
	 * ms is followed by a 41 ms sleep, while one taking 80 ms only yields. Exceptions from repaint
	 * or sleep are swallowed, so the exit check still runs.
	 */
	public final boolean throttleFrame() {
		try {
			int start = currentTime();
			BaseCanvas.repaintAndWait();
			int remaining;
			if ((remaining = 71 - (currentTime() - start)) > 0) {
				Thread.sleep(Math.min(71, remaining));
			} else {
				Thread.yield();
			}
		} catch (Exception ignored) {
		}
		if (exitCode != 0) {
			return true;
		}
		return false;
	}

	private void updateFrameDelta() {
		int now;
		// The raw wall-clock gap goes through clampValue before being added, so elapsedTime never
		// grows by more than that result per tick.
		int delta = (now = currentTime()) - lastTime;
		lastTime = now;
		frameDelta = GameSettings.clampValue(delta, 0, 125);
		elapsedTime += frameDelta;
	}

	/**
	 * Synchronized on the instance, so one frame's update and drawing do not overlap another call
	 * on the same screen.
	 */
	public final synchronized void tick() {
		if (paused) {
			return;
		}
		updateFrameDelta();
		advanceTick();
		// Checked again because advanceTick can be overridden and may pause the game. In that case
		// onTick and render are skipped for this frame.
		if (paused) {
			return;
		}
		onTick();
		render();
	}

	public void onTick() {
	}

	public final void setExitCode(int exitCode) {
		GameCanvas.exitCode = exitCode;
	}

	/**
	 * Zeroes the clocks and the tick count and takes a fresh wall-clock reading, so the first tick
	 * afterwards gets a small delta.
	 */
	public void reset() {
		exitCode = 0;
		lastTime = currentTime();
		savedTime = 0;
		elapsedTime = 0;
		tickCount = 0;
	}

	public void advanceTick() {
		++tickCount;
	}

	/**
	 * Reads the tables in one fixed sequence: three tutorial x, y and direction triples, units,
	 * enemies, map size and sites, decorations, levels, then dialog parts. Each section begins
	 * with its own count, so reading any field out of order shifts every later section.
	 */
	public static final void loadData(DataInputStream dataInputStream) throws Exception {
		int count;
		tutorialX1 = dataInputStream.readUnsignedByte();
		tutorialY1 = dataInputStream.readUnsignedByte();
		tutorialDirection1 = dataInputStream.readUnsignedByte();
		tutorialX2 = dataInputStream.readUnsignedByte();
		tutorialY2 = dataInputStream.readUnsignedByte();
		tutorialDirection2 = dataInputStream.readUnsignedByte();
		tutorialX3 = dataInputStream.readUnsignedByte();
		tutorialY3 = dataInputStream.readUnsignedByte();
		tutorialDirection3 = dataInputStream.readUnsignedByte();
		// The count is a signed short. A count of 5 gives arrays of length 6, with entries 0 to 4
		// filled and entry 5 left null and zero.
		count = dataInputStream.readShort();
		// one spare slot is allocated past the entries read from the stream
		unitNames = new String[++count];
		unitHealth = new int[count];
		unitAttack = new int[count];
		unitDefense = new int[count];
		unitElement = new int[count];
		count--;
		for (int i = 0; i < count; ++i) {
			unitNames[i] = dataInputStream.readUTF();
			unitHealth[i] = dataInputStream.readUnsignedShort();
			unitAttack[i] = dataInputStream.readUnsignedShort();
			unitDefense[i] = dataInputStream.readUnsignedShort();
			unitElement[i] = dataInputStream.readUnsignedShort();
		}
		enemyNames = new String[(count = dataInputStream.readShort())];
		enemyBaseHealth = new int[count];
		enemyBaseAttack = new int[count];
		enemyRageSeconds = new int[count];
		for (int j = 0; j < count; ++j) {
			enemyNames[j] = dataInputStream.readUTF();
			enemyBaseHealth[j] = dataInputStream.readUnsignedShort();
			enemyBaseAttack[j] = dataInputStream.readUnsignedShort();
			enemyRageSeconds[j] = dataInputStream.readUnsignedShort();
		}
		mapColumns = dataInputStream.readUnsignedShort();
		mapRows = dataInputStream.readUnsignedShort();
		siteNames = new String[(count = dataInputStream.readUnsignedShort())];
		siteX = new int[count];
		siteY = new int[count];
		siteLevel = new int[count];
		siteElement = new int[count];
		siteEnemy = new int[count];
		siteLockSlot = new int[count];
		siteSprite = new int[count];
		siteStage = new int[count];
		siteDoneStage = new int[count];
		siteDescription = new int[count];
		for (int k = 0; k < count; ++k) {
			siteNames[k] = dataInputStream.readUTF();
			siteX[k] = dataInputStream.readUnsignedShort();
			siteY[k] = dataInputStream.readUnsignedShort();
			siteLevel[k] = dataInputStream.readUnsignedByte();
			siteElement[k] = dataInputStream.readUnsignedByte();
			// These are read as signed bytes, so they can hold negative values such as -1.
			siteEnemy[k] = dataInputStream.readByte();
			siteLockSlot[k] = dataInputStream.readByte();
			siteSprite[k] = dataInputStream.readByte();
			// Both stage values are stored one-based, so a stored 0 reads back as -1.
			siteStage[k] = dataInputStream.readUnsignedByte() - 1;
			siteDoneStage[k] = dataInputStream.readUnsignedByte() - 1;
			siteDescription[k] = dataInputStream.readByte();
		}
		decorationX = new int[(count = dataInputStream.readUnsignedShort())];
		decorationY = new int[count];
		decorationKind = new int[count];
		decorationLook = new int[count];
		for (int l = 0; l < count; ++l) {
			// The stream order is kind, x, y, look.
			decorationKind[l] = dataInputStream.readUnsignedByte();
			decorationX[l] = dataInputStream.readUnsignedShort();
			decorationY[l] = dataInputStream.readUnsignedShort();
			decorationLook[l] = dataInputStream.readUnsignedByte();
		}
		levelUnitSlot = new int[(count = dataInputStream.readShort())];
		levelSeconds = new int[count];
		levelWidth = new int[count];
		levelHeight = new int[count];
		levelDamageUnit = new int[count];
		levelHealUnit = new int[count];
		levelScore = new int[count];
		levelCapacities = new short[count][];
		levelStatBonuses = new byte[count][];
		levelWeights = new byte[count][];
		levelLayout = new byte[count][];
		levelBoostWeights = new byte[count][];
		int levelIndex = 0;
		// Levels are read back to back, each by loadBoardLevel in the field order it defines.
		while (levelIndex < count) {
			loadBoardLevel(dataInputStream, levelIndex++);
		}
		dialogLayouts = new int[count = dataInputStream.readShort()];
		dialogOffsets = new int[count];
		dialogSides = new int[count][];
		dialogLines = new int[count][];
		int partIndex = 0;
		while (partIndex < count) {
			// Each dialog part is a layout byte, a signed offset into the text table, a short pair
			// count, then that many side and line byte pairs.
			dialogLayouts[partIndex] = dataInputStream.readUnsignedByte();
			dialogOffsets[partIndex] = dataInputStream.readByte();
			final short pairs;
			dialogSides[partIndex] = new int[pairs = dataInputStream.readShort()];
			dialogLines[partIndex] = new int[pairs];
			for (int m = 0; m < pairs; m++) {
				dialogSides[partIndex][m] = dataInputStream.readUnsignedByte();
				dialogLines[partIndex][m] = dataInputStream.readUnsignedByte();
			}
			++partIndex;
		}
	}

	private static void loadBoardLevel(DataInputStream dataInputStream, int level) throws Exception {
		// All fields are read into locals first, so a stream failure leaves this level's slots
		// untouched. The heal unit byte comes after the four byte arrays in the stream.
		final int unitSlot = dataInputStream.readUnsignedByte();
		final int seconds = dataInputStream.readUnsignedShort();
		final int width = dataInputStream.readUnsignedByte();
		final int height = dataInputStream.readUnsignedByte();
		final int damageUnit = dataInputStream.readUnsignedByte();
		final int score = dataInputStream.readUnsignedShort();
		final short[] capacities = GMIDlet.readShorts(dataInputStream);
		final byte[] statBonuses = GMIDlet.readBytes(dataInputStream);
		final byte[] weights = GMIDlet.readBytes(dataInputStream);
		final byte[] layout = GMIDlet.readBytes(dataInputStream);
		final byte[] boostWeights = GMIDlet.readBytes(dataInputStream);
		final int healUnit = dataInputStream.readUnsignedByte();
		levelUnitSlot[level] = unitSlot;
		levelSeconds[level] = seconds;
		levelWidth[level] = width;
		levelHeight[level] = height;
		levelDamageUnit[level] = damageUnit;
		levelHealUnit[level] = healUnit;
		levelScore[level] = score;
		levelCapacities[level] = capacities;
		levelStatBonuses[level] = statBonuses;
		levelWeights[level] = weights;
		levelLayout[level] = layout;
		levelBoostWeights[level] = boostWeights;
	}

	public void setPhase(int phase, int result) {
		screenPhase = phase;
		screenResult = result;
	}

	/**
	 * Draw order sets the stacking: the game first, then dialog panels, soft keys and popups on
	 * top.
	 */
	public final void render() {
		onRender();
		drawDialogPanels();
		drawBottomMenu();
		drawPopups();
	}

	public void onRender() {
	}

	/**
	 * Resets the clip to the full screen first, because earlier overlays may leave a narrower
	 * clip.
	 */
	public void drawBottomMenu() {
		GMIDlet.graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		if (activeDialog != -1) {
			// While a dialog is open, the right soft key shows its label. The left icon is always
			// drawn.
			drawSoftKeys(BaseCanvas.texts[38]);
			return;
		}
		drawSoftKeys(null);
	}

	public final void drawSoftKeys(String rightLabel) {
		// The left icon is images[22]. There is no right icon and no left label.
		drawSoftKeyIcons(GMIDlet.images[22], null);
		drawSoftKeyLabels(null, rightLabel);
	}

	public static final void drawSoftKeyIcons(Image leftIcon, Image rightIcon) {
		if (leftIcon != null) {
			// Anchor 36 is Graphics LEFT|BOTTOM, so the icon's bottom-left corner sits 1 px inside
			// the screen corner.
			FontLoader.graphics.drawImage(leftIcon, 1, BaseCanvas.screenHeight - 1,36);
		}
		if (rightIcon != null) {
			// Anchor 40 is RIGHT|BOTTOM, which mirrors the left icon at the bottom-right corner.
			FontLoader.graphics.drawImage(rightIcon, BaseCanvas.screenWidth - 1, BaseCanvas.screenHeight - 1,40);
		}
	}

	public static final void drawSoftKeyLabels(String leftLabel, String rightLabel) {
		final int lineHeight = FontLoader.lineHeight(0);
		// Labels sit one line height plus 1 px above the bottom edge.
		final int labelY = BaseCanvas.screenHeight - lineHeight - 1;
		if (leftLabel != null) {
			FontLoader.drawString(0, leftLabel, 1, labelY,20);
		}
		if (rightLabel != null) {
			FontLoader.drawString(0, rightLabel, BaseCanvas.screenWidth - 1, labelY,24);
		}
	}

	public static final void drawProgressBar(Graphics graphics, int x, int y, int w, int h, Image imgBg, Image imgFg, int current, int max) {
		// The fill width scales current against max and is capped at w. With w 40, current 30 and
		// max 60 it is 20. A max of 0 throws ArithmeticException.
		final int fillWidth = Math.min(w, current * w / max);
		BaseCanvas.drawImage(x, y, w, h, imgBg);
		BaseCanvas.drawImage(x, y, fillWidth, h, imgFg);
	}

	public static final void drawVerticalProgressBar(Graphics graphics, int x, int y, int w, int h, Image imgBg, Image imgFg, int current, int max) {
		// Fills upward from the bottom. With h 50, current 1 and max 4 the fill is 12 px and
		// starts at y + 38.
		final int fillHeight = Math.min(h, current * h / max);
		tileImageVertically(x, y, w, h, imgBg);
		tileImageVertically(x, y + h - fillHeight, w, fillHeight, imgFg);
	}

	// repeats the image upwards from the bottom edge of the clipped area
	private static void tileImageVertically(int x, int y, int w, int h, Image img) {
		// The loop draws until a tile starts above y. With y 0, h 20 and an 8 px image, tiles
		// start at 12, 4 and -4, and the clip trims the top one. The clip is left set to this
		// rectangle.
		final int height = img.getHeight();
		Graphics graphics = GMIDlet.graphics;
		graphics.setClip(x, y, w, h);
		int posY = y + h;
		while (posY >= y) {
			posY -= height;
			graphics.drawImage(img, x, posY, 20);
		}
	}

	public static final Sprite acquireSprite(int index) {
		// Returns the shared instance from Sprite.sprites, so repeated calls with one index give
		// the same object.
		final Sprite sprite = Sprite.sprites[index];
		sprite.active = true;
		sprite.running = true;
		return sprite;
	}

	public static final void drawFrame(int x, int y, int width, int height) {
		Image img = GMIDlet.images[2];
		// Drawn in this order: stretched fill, left edge, right edge, top edge, bottom edge. The
		// right and bottom pieces sit 8 px in from x+width and y+height.
		BaseCanvas.drawImage(x, y, width, height, img, 0, 0, 8, 8);
		BaseCanvas.drawImage(x, y, 8, height, img, 8, 0, 8, 8);
		BaseCanvas.drawImage(x + width - 8, y, 8, height, img, 16, 0, 8, 8);
		BaseCanvas.drawImage(x, y, width, 8, img, 24, 0, 8, 8);
		// The strips are drawn over the fill, and the top and bottom strips are drawn over the
		// side strips at the corners.
		BaseCanvas.drawImage(x, y + height - 8, width, 8, img, 32, 0, 8, 8);
	}

	/**
	 * Empties the ticker and places the title two screen widths to the right. On a 176 px screen
	 * it starts at 352 and drawTitle moves it 6 px per call. Also frees every popup slot.
	 */
	public static final void resetMessages() {
		titleCacheKey = -1;
		messageHead = 0;
		messageCount = 0;
		messageScrollX = BaseCanvas.screenWidth;
		scrollStep = 6;
		messageStartX = 2 * BaseCanvas.screenWidth;
		clearPopups();
	}

	public static final void showTipOnce(int firstId, int id) {
		// Operator precedence makes this 1 << (id - firstId).
		int bit = 1 << id - firstId;
		// Each tip is queued at most once while its bit stays set.
		if (messagesEnabled && (shownMask & bit) == 0) {
			shownMask |= bit;
			addMessage(GameSettings.altStrings[id]);
		}
	}

	/**
	 * The ticker is a 16-slot ring starting at messageHead. messageWidths holds each entry's
	 * horizontal advance in pixels, and a full queue drops the new text.
	 */
	public static final void addMessage(String text) {
		if (!messagesEnabled) {
			return;
		}
		if (messageCount == 16) {
			return;
		}
		// Appending to a queue that is already moving: with scroll x -10 and widths 60 and 50, the
		// queue ends at 100 on a 176 px screen. The last entry grows by 76, so the new text starts
		// at 176.
		if (messageCount > 0) {
			// stretch the last queued entry so the new one starts no earlier than the right screen edge
			int end = messageScrollX;
			int length = messageTexts.length;
			for (int k = 0; k < messageCount; k++) {
				end += messageWidths[(messageHead + k) % length];
			}
			int gap = Math.max(0, BaseCanvas.screenWidth - end);
			int last = (messageHead + messageCount - 1) % 16;
			messageWidths[last] += gap;
		} else {
			// With an empty queue, the title on screen first becomes a ticker entry that ends at
			// the right edge, so it scrolls out ahead of the new text. A title at x 40 on a 176 px
			// screen gets width 136.
			int slot = (messageHead + messageCount) % 16;
			messageWidths[slot] = BaseCanvas.screenWidth - messageStartX;
			messageTexts[slot] = titleText;
			++messageCount;
			messageScrollX = messageStartX;
		}
		int slot = (messageHead + messageCount) % 16;
		// Each entry's advance is its text width plus four 'A' widths of spacing.
		messageWidths[slot] = FontLoader.stringWidth(2, text) + 4 * FontLoader.charWidth(2, 'A');
		messageTexts[slot] = text;
		++messageCount;
	}

	/**
	 * Works in three passes. It drops entries that have scrolled fully past the left edge, finds
	 * how many reach the right edge, then draws those and moves the ticker left by scrollStep.
	 */
	public static final void drawMessages() {
		drawTitle();
		if (messageCount == 0) {
			return;
		}
		GMIDlet.graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		int screenWidth = BaseCanvas.screenWidth;
		int x = messageScrollX;
		int y = messageY;
		int count = messageCount;
		int head = messageHead;
		int length = messageTexts.length;
		int first;
		// Dropping an entry adds its width to x and saves that as the new scroll position, so the
		// next entry keeps its place on screen.
		for (first = 0; first < count; first++) {
			int slot = (head + first) % length;
			int width = messageWidths[slot];
			if (x + width > 0) {
				break;
			}
			x += width;
			messageHead = (messageHead + 1) % length;
			messageCount--;
			messageScrollX = x;
			if (messageCount == 0) {
				// An emptied queue restarts at the right edge and draws nothing this frame, after
				// drawTitle has already run.
				messageScrollX = screenWidth;
				return;
			}
		}
		int sum = x;
		// Stops after the first entry whose end reaches screenWidth, since later entries are off
		// screen.
		for (int k = first; k < count; k++) {
			int slot = (head + k) % length;
			if ((sum += messageWidths[slot]) >= screenWidth) {
				count = k + 1;
				break;
			}
		}
		for (; first < count; first++) {
			int slot = (head + first) % length;
			String text = messageTexts[slot];
			int width = messageWidths[slot];
			FontLoader.drawString(2, text, x, y, 20);
			x += width;
		}
		messageScrollX -= scrollStep;
	}

	public static final void drawTitle() {
		// While the ticker runs, the title is hidden and its start is parked at the right edge, so
		// it slides back in once the queue empties.
		if (messageCount != 0) {
			messageStartX = BaseCanvas.screenWidth;
			return;
		}
		// The title string is rebuilt only when score changes. resetMessages sets the key to
		// -1 to force a rebuild.
		if (titleCacheKey != score) {
			titleCacheKey = score;
			titleText = new StringBuffer().append(BaseCanvas.texts[34]).append(" ").append(score)
					.toString();
			titleX = (BaseCanvas.screenWidth - FontLoader.stringWidth(2, titleText)) / 2;
		}
		// Moves left by scrollStep each call and stops at the centered titleX.
		messageStartX = Math.max(titleX, messageStartX - scrollStep);
		FontLoader.drawString(2, titleText, messageStartX, messageY, 20);
	}

	public static final void showDialog(int index) {
		openDialog(index, true);
	}

	/**
	 * Sets up the portraits, cursor and layout for dialog part index, then shows its first step.
	 * closeable only controls whether drawDialogPanel shows the close icon.
	 */
	public static final void openDialog(int index, boolean closeable) {
		dialogCloseable = closeable;
		// An index of -1 closes any open dialog instead of opening one.
		if (index == -1) {
			dialogState = 0;
			activeDialog = -1;
			return;
		}
		// Clears the stored key, so the key that opened the dialog is not handled again as input.
		BaseCanvas.keyCode = keyCode = 0;
		leftPortrait = acquireSprite(47);
		leftPortrait.selectVariant(0, 0);
		rightPortrait = acquireSprite(48);
		rightPortrait.selectVariant(0, 0);
		// Negated top edges, used to place each portrait and its panel relative to the portrait's
		// y.
		leftPortraitOffset = -leftPortrait.getTop();
		rightPortraitOffset = -rightPortrait.getTop();
		dialogCursor = acquireSprite(49);
		dialogState = 1;
		activeDialog = index;
		dialogStep = 0;
		dialogStartTime = (int) System.currentTimeMillis();
		// The text area is the screen minus the wider portrait and 8 px. A 176 px screen with a 48
		// px portrait gives 120.
		dialogTextWidth = BaseCanvas.screenWidth - Math.max(leftPortrait.getWidth(), rightPortrait.getWidth());
		// The panel height matches the taller portrait.
		dialogPanelHeight = Math.max(leftPortrait.getHeight(), rightPortrait.getHeight());
		dialogTextWidth -= 8;
		int top = 0;
		int screenHeight = BaseCanvas.screenHeight;
		int cursor = -1;
		// The part type picks the layout. A y of -1 hides that side's panel in drawDialogPanels.
		switch (dialogLayouts[activeDialog]) {
			case 0:
				leftPortraitY = screenHeight;
				rightPortraitY = screenHeight;
				break;
			case 1:
				leftPortraitY = top - leftPortraitOffset;
				rightPortraitY = top - rightPortraitOffset;
				break;
			case 2:
				leftPortraitY = screenHeight;
				rightPortraitY = screenHeight;
				// Only this layout shows the cursor, centered vertically on the screen height
				// minus the right portrait's offset. Dialog 34 uses sequence 1 and all other
				// dialogs use sequence 0.
				cursor = (screenHeight - rightPortraitOffset) / 2;
				if (index == 34) {
					(dialogCursor = acquireSprite(49)).setSequence(1, false);
				} else {
					(dialogCursor = acquireSprite(49)).setSequence(0, false);
				}
				break;
			case 3:
				leftPortraitY = screenHeight;
				rightPortraitY = -1;
				break;
			case 4:
				leftPortraitY = messageY - 3;
				rightPortraitY = -1;
				break;
			case 5:
				leftPortraitY = -1;
				rightPortraitY = messageY - 3;
				break;
			case 6:
				leftPortraitY = screenHeight;
				rightPortraitY = -1;
				break;
			case 7:
				leftPortraitY = -1;
				rightPortraitY = screenHeight;
		}
		// A layout value outside 0 to 7 keeps both portrait positions from the previous dialog.
		cursorY = cursor;
		dialogStep = 0;
		setupDialogStep();
	}

	/**
	 * Looks up the text at the part's offset plus this step's line and wraps it to the text width,
	 * passing 3 to wrapText. The speaking side gets the lines, its portrait plays sequence 1 and
	 * the other plays sequence 0. Side values other than 0 and 1 leave the previous lines and
	 * sequences unchanged.
	 */
	private static void setupDialogStep() {
		int offset = dialogOffsets[activeDialog];
		int side = dialogSides[activeDialog][dialogStep];
		int line = dialogLines[activeDialog][dialogStep];
		String[] texts = GameSettings.texts;

		switch (side) {
			case 0:
				leftLines = ListMenu.wrapText(texts[offset + line], dialogTextWidth, 3);
				// Clearing the other side's lines stops drawDialogPanels from drawing that panel.
				rightLines = null;
				leftPortrait.setSequence(1, false);
				rightPortrait.setSequence(0, false);
				break;
			case 1:
				leftLines = null;
				rightLines = ListMenu.wrapText(texts[offset + line], dialogTextWidth, 3);
				leftPortrait.setSequence(0, false);
				rightPortrait.setSequence(1, false);
				break;
		}
	}

	public static final void drawDialogPanels() {
		if (activeDialog == -1) {
			return;
		}
		// The cursor is drawn first, centered horizontally at cursorY, under any panel.
		if (cursorY != -1) {
			Graphics graphics = GMIDlet.graphics;
			int screenWidth = BaseCanvas.screenWidth;
			graphics.setClip(0, 0, screenWidth, BaseCanvas.screenHeight);
			dialogCursor.update();
			dialogCursor.draw(screenWidth / 2, cursorY);
		}
		// A panel needs both a visible position and text, so only the speaking side is drawn.
		if (leftPortraitY != -1 && leftLines != null) {
			leftPortrait.update();
			drawDialogPanel(leftLines, leftPortrait, leftPortraitOffset, 8, leftPortraitY);
		}
		if (rightPortraitY != -1 && rightLines != null) {
			rightPortrait.update();
			drawDialogPanel(rightLines, rightPortrait, rightPortraitOffset, 4, rightPortraitY);
		}
	}

	/**
	 * Alignment 4 puts the portrait at the left edge with the panel to its right, and 8 mirrors
	 * it. The panel is a frame plus three one-pixel outline lines in three colors, then the
	 * portrait, the centered text lines and, if closeable, the close icon.
	 */
	private static void drawDialogPanel(String[] lines, Sprite sprite, int portraitOffset, int alignment, int portraitY) {
		Graphics graphics = GMIDlet.graphics;
		int screenWidth = BaseCanvas.screenWidth;
		int screenHeight = BaseCanvas.screenHeight;
		// Centers the panel on the portrait's top edge, since subtracting portraitOffset adds the
		// sprite's top to portraitY.
		int y = portraitY - portraitOffset - dialogPanelHeight / 2;
		int dialogPanelHeight = GameCanvas.dialogPanelHeight;
		Image image = GMIDlet.images[2];
		int x;
		int textX;
		int regionX;
		int regionW;
		if (alignment == 4) {
			// The portrait's left edge is at x 0, and the text is centered in the area after the
			// portrait's right edge.
			textX = (x = 0 - sprite.getLeft()) + sprite.getRight() + dialogTextWidth / 2;
			graphics.setClip(x, 0, screenWidth - x, screenHeight);
			regionX = x;
			regionW = screenWidth - regionX;
		} else {
			// The portrait's right edge is at the screen edge, and the text is centered 8 px in
			// from the left.
			x = screenWidth - sprite.getRight();
			textX = dialogTextWidth / 2;
			textX += 8;
			graphics.setClip(0, 0, x, screenHeight);
			regionX = 0;
			regionW = x;
		}
		if (alignment == 4) {
			// The frame extends 8 px past the screen edge, so its far edge piece falls off screen
			// and the panel stays open on that side. The corner piece from source x 48 covers the
			// top corner at regionX.
			drawFrame(regionX, y, regionW + 8, dialogPanelHeight);
			BaseCanvas.drawRegion(
					graphics, image, 48, 0, 8, 8, regionX, y);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int lx = regionX + 1;
			int rx = screenWidth;
			int ty = y - 1;
			int by = y + dialogPanelHeight;
			// The three outline passes each step out one pixel, along the top and bottom and down
			// the portrait-side edge, with a short diagonal at the top corner.
			graphics.setColor(29477);
			graphics.drawLine(lx, ty, rx, ty);
			graphics.drawLine(lx, by, rx, by);
			graphics.drawLine(regionX - 1, y + 1, regionX - 1, y + dialogPanelHeight);
			graphics.drawLine(regionX - 1, y, regionX, y - 1);
			graphics.setColor(2811223);
			graphics.drawLine(lx, ty - 1, rx, ty - 1);
			graphics.drawLine(lx, by + 1, rx, by + 1);
			graphics.drawLine(regionX - 2, y + 1, regionX - 2, y + dialogPanelHeight);
			graphics.drawLine(regionX - 2, y, regionX, y - 2);
			graphics.setColor(16777215);
			graphics.drawLine(lx, ty - 2, rx, ty - 2);
			graphics.drawLine(lx, by + 2, rx, by + 2);
			graphics.drawLine(regionX - 3, y + 1, regionX - 3, y + dialogPanelHeight);
			graphics.drawLine(regionX - 3, y, regionX, y - 3);
		} else {
			// Mirrored case: the frame starts 8 px left of the screen so its left edge piece is
			// off screen, and the corner piece from source x 56 sits at the top right.
			drawFrame(regionX - 8, y, regionW + 8, dialogPanelHeight);
			BaseCanvas.drawRegion(
					graphics, image, 56, 0, 8, 8, regionX + regionW - 8, y);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int lx = regionX + regionW - 2;
			int rx = 0;
			int ty = y - 1;
			int by = y + dialogPanelHeight;
			int ex = regionX + regionW - 1;
			graphics.setColor(29477);
			graphics.drawLine(lx, ty, rx, ty);
			graphics.drawLine(lx, by, rx, by);
			graphics.drawLine(ex + 1, y + 1, ex + 1, y + dialogPanelHeight);
			graphics.drawLine(ex + 1, y, ex, y - 1);
			graphics.setColor(2811223);
			graphics.drawLine(lx, ty - 1, rx, ty - 1);
			graphics.drawLine(lx, by + 1, rx, by + 1);
			graphics.drawLine(ex + 2, y + 1, ex + 2, y + dialogPanelHeight);
			graphics.drawLine(ex + 2, y, ex, y - 2);
			graphics.setColor(16777215);
			graphics.drawLine(lx, ty - 2, rx, ty - 2);
			graphics.drawLine(lx, by + 2, rx, by + 2);
			graphics.drawLine(ex + 3, y + 1, ex + 3, y + dialogPanelHeight);
			graphics.drawLine(ex + 3, y, ex, y - 3);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		sprite.draw(x, portraitY);
		if (lines != null) {
			int length = lines.length;
			int fontId = 3;
			int lineHeight = FontLoader.lineHeight(3);
			// Centers the lines vertically. A 48 px panel with a 12 px line height and 3 lines
			// leaves 6 px above.
			int offsetY = (dialogPanelHeight - lineHeight * length) / 2;
			int textY = y + offsetY;
			for (int i = 0; i < length; i++) {
				FontLoader.drawString(fontId, lines[i], textX, textY,17);
				textY += lineHeight;
			}
		}
		// The close icon, images[21], is anchored RIGHT|BOTTOM at the right end of the text area,
		// 3 px below the panel.
		if (dialogCloseable) {
			Image rightIcon = GMIDlet.images[21];
			int iconX = textX + dialogTextWidth / 2;
			y = y + dialogPanelHeight + 3;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(rightIcon, iconX, y,40);
		}
	}

	/**
	 * Returns false at once when no dialog is open, so callers can pass every key through it.
	 */
	public static final boolean handleDialogKey(int key) {
		if (dialogState == 0) {
			return false;
		}
		// Confirm keys move to the next step, and after the last step they close the dialog.
		if (key == GMIDlet.keyCodes[12] || key == GMIDlet.keyCodes[3] || key == '5') {
			keyAction = 0;
			BaseCanvas.keyCode = keyCode = 0;
			// The step count comes from the length of the part's side and line arrays.
			int lastStep = dialogSides[activeDialog].length - 1;
			if (dialogStep < lastStep) {
				++dialogStep;
				setupDialogStep();
			} else {
				dialogState = 0;
				activeDialog = -1;
			}
		}
		// The timeout is only checked here, on keys handled while the dialog is open, not on
		// ticks.
		switch (dialogState) {
			case 1:
				int elapsed = (int) System.currentTimeMillis() - dialogStartTime;
				if (dialogTimeout != -1 && elapsed > dialogTimeout) {
					dialogState = 0;
					activeDialog = -1;
				}
				break;
		}
		// Returns true only while a dialog stays open, so the key that closes it is reported as not
		// consumed, although the key fields are already cleared.
		if (dialogState != 0) {
			return true;
		}
		return false;
	}

	public static final void addPopup(int x, int y, int duration, Object object) {
		// Takes the first free slot and drops the popup when all 8 slots are in use. x and y are
		// stored as shorts.
		byte index = -1;
		for (int i = 0; i < 8; i++) {
			if (pendingTimer[i] == -1) {
				index = (byte) i;
				break;
			}
		}
		if (index == -1) {
			return;
		}
		pendingX[index] = (short) x;
		pendingY[index] = (short) y;
		pendingTimer[index] = 0;
		pendingDuration[index] = duration;
		pendingObjects[index] = object;
		pendingCount++;
	}

	/**
	 * Advances every popup before drawing, so a new popup is first drawn 2 px above its given y.
	 * Only String objects are drawn, and other objects hold a slot until their time runs out.
	 */
	public static final void drawPopups() {
		if (pendingCount == 0) {
			return;
		}
		GMIDlet.graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		updatePopups();
		for (int i = 0; i < 8; i++) {
			if (pendingTimer[i] != -1) {
				short x = pendingX[i];
				short y = pendingY[i];
				Object object;
				if ((object = pendingObjects[i]) instanceof String) {
					FontLoader.drawString(6, (String) object, x, y,17);
				}
			}
		}
	}

	/**
	 * Each call adds one frame, and while the timer is below duration the popup rises 2 px. A
	 * duration of 10 is drawn on 9 calls and rises 18 px. A duration of 0 or 1 frees the slot
	 * before it is ever drawn.
	 */
	private static void updatePopups() {
		int count = 0;
		int duration;

		for (int i = 0; i < 8; i++) {
			if (pendingTimer[i] != -1) {
				duration = pendingDuration[i];
				if (++pendingTimer[i] < duration) {
					pendingY[i] -= 2;
					count++;
				} else if (pendingTimer[i] >= duration) {
					pendingTimer[i] = -1;
				}
			}
		}

		pendingCount = count;
	}

	/**
	 * Frees every slot and drops the object references.
	 */
	public static final void clearPopups() {
		pendingCount = 0;
		for (int i = 0; i < 8; i++) {
			pendingTimer[i] = -1;
			pendingObjects[i] = null;
		}
	}
}
