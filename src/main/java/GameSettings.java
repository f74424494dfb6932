/*
 * Runs the game's menu layer on top of BaseCanvas. createMainWidget builds every menu screen and
 * button once. handleAction handles selections, handleKey handles key presses, and paintWidget
 * with its helpers draws each screen's own content. Progress, options and two high-score tables
 * live in static fields, which readProgress/writeProgress, readOptions/writeOptions and
 * readHighScores/writeHighScores store in fixed byte layouts. When a game ends, returnToTitle
 * folds the result into that progress, decides whether to save, and chooses the next screen: the
 * map, unit choice, the level-complete screen or name entry. It also builds the share and
 * wallpaper request strings, each value carrying a hex check prefix.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameSettings extends BaseCanvas {
    /**
     * Text indexes of Off and On, used as the choices of both on/off items built in
     * createMainWidget.
     */
    private static final int[] offOnTextIndexes = {8, 7};
    private String[] soundLabels;
    /**
     * Set when the first action arrives and cleared each time options are written, so the share
     * button saves options only while the session-start values are still unsaved.
     */
    private static boolean started;
    /**
     * Together with firstActionClock and seedValue this forms the 32-digit uid in the score
     * request. All three are read and written with the options only when a community link exists.
     */
    private static long startTime;
    /**
     * Zero until the first handled action, which stores the low 32 bits of the clock here. A
     * nonzero value also keeps that setup from running again.
     */
    private static int firstActionClock;
    private static int seedValue;
    private MenuItem playButton;
    private MenuItem exitButton;
    private MenuItem helpButton;
    private MenuItem aboutButton;
    private MenuItem highScoresButton;
    private MenuItem retryButton;
    private MenuItem menuToTitle;
    private MenuItem backToTitle;
    private MenuItem backToGameMenu;
    private MenuItem backToPlayMenu;
    private MenuItem sharedBack;
    private ListMenu playMenuScreen;
    private MenuItem quickBattleButton;
    private MenuItem freeBattleButton;
    private MenuItem storyButton;
    private MenuItem endlessButton;
    private MenuItem customButton;
    private MenuItem tutorialButton;
    private ListMenu storyScreen;
    private MenuItem newGameButton;
    private MenuItem newGameYesButton;
    private MenuItem storyContinueButton;
    private ListMenu scoreTablesScreen;
    private MenuItem endlessScoresButton;
    private MenuItem storyScoresButton;
    private MenuItem backToScoreTables;
    private MenuItem quitButton;
    private MenuItem resumeButton;
    private MenuItem quitYesButton;
    private MenuItem exitYesButton;
    private MenuItem optionsButton;
    private ListMenu fullSettingsScreen;
    private ListMenu compactSettingsScreen;
    private MenuItem confirmButton;
    private MenuItem soundItem;
    private MenuItem vibrationItem;
    private MenuItem sizeItem;
    private MenuItem effectsItem;
    private MenuItem hintsItem;
    private MenuItem moreGamesButton;
    private ListMenu urlScreen;
    private MenuItem extrasButton;
    private MenuItem backToWallpaperMenu;
    private ListMenu wallpaperMenuScreen;
    private MenuItem shareButton;
    private MenuItem wallpaperLoadButton;
    private ListMenu wallpaperPreviewScreen;
    private MenuItem backToPreview;
    private MenuItem selectWallpaperButton;
    private MenuItem urlButton;
    /**
     * Records that a choice on a settings screen changed, so the confirm button saves options only
     * when something was touched.
     */
    private boolean optionsChanged;
    private ListMenu levelPageScreen;
    private ListMenu unitScreen;
    private ListMenu levelCompleteScreen;
    private ListMenu customScreen;
    private MenuItem backToMapButton;
    private MenuItem levelSelectButton;
    private MenuItem unitChoiceButton;
    private MenuItem backToCustom;
    private MenuItem okButton;
    private MenuItem storyFightButton;
    private ListMenu scoreScreen;
    private MenuItem nameSubmit;
    /**
     * True while the high-score screen takes keys for name entry. handleNameKey then consumes
     * every key.
     */
    private boolean nameEditing;
    /**
     * Picks which of the two score tables (0 or 1) is drawn, filled by insertScore and edited by
     * name entry.
     */
    private int tableIndex;
    private int nameCursor;
    private int cursorX;
    private int cursorY;
    /**
     * Index of the character being edited, not a count. A committed name has nameLength + 1
     * characters, so the value stays within 0 to 6 for the seven-slot buffer.
     */
    private int nameLength;
    public static String[] textStrings;
    public static String[] altStrings;
    public static String[] extraStrings;
    /**
     * createScreen hands out mapScreen when this is 1 and boardScreen otherwise. returnToTitle
     * flips it between the two as play moves from the map to a level and back.
     */
    public static int viewMode;
    /**
     * Game phase set by the menu buttons (1 to 6). The lock checks use activeMask in phase 3 and
     * unlockedBits otherwise, and returnToTitle updates progress only in phase 3.
     */
    public static int phase;
    public static int levelCount;
    /**
     * Bumped on every paintWidget call. Its low bits drive the blinking of the lock text, the stat
     * deltas and the name cursor.
     */
    public static int frameCounter;
    private int soundOption = 1;
    /**
     * One bit per unit slot ever unlocked. resetProgress, canCommit and returnToTitle only OR bits
     * in; nothing here clears them.
     */
    public static int unlockedBits;
    public static int currentLevel;
    public static int scoreTotal;
    public static int storyStarted;
    public static int storyScore;
    /**
     * Slots active in the current run, one bit per slot with 16 used. It also decides which offset
     * triples readProgress and writeProgress carry.
     */
    public static int activeMask;
    /**
     * Per-slot stat adjustments added on top of the unit tables, indexed by the same slot number
     * as the mask bits.
     */
    public static int[] unitHealthBonus = new int[16];
    public static int[] unitAttackBonus = new int[16];
    public static int[] unitDefenseBonus = new int[16];
    /**
     * One counter per level sequence entry. It is allocated in readExtra, so readExtra must run
     * before resetProgress or readProgress touch it.
     */
    public static int[] playCounts;
    /**
     * Two tables of six rows. Names, raw scores and display text share row indexes and must always
     * be shifted together.
     */
    public static String[][] nameTable;
    public static int[][] scoreTable;
    public static String[][] scoreText;
    private Sprite headerSprite;
    /**
     * Height of the header sprite. paintBackground and drawScoreList push content down by it on
     * screens with flag 0x1.
     */
    private short headerHeight;
    /**
     * Request string kept between building a confirm screen and running its action, which passes
     * it to platformRequest.
     */
    private String pendingUrl;
    /**
     * Level being browsed, paired with selectedSlot for the unit. Both are copied into
     * BoardScreen.levelIndex and unitSlot just before a game starts.
     */
    private static int selectedIndex;
    private static int selectedSlot;
    /**
     * Slot unlocked by the last finished level, or -1 when there is none. returnToTitle resets it
     * on every call.
     */
    public static int newUnitSlot;
    /**
     * Used by the level-complete screen. While false, the next key the message layer does not
     * consume shows message 40 first; once true, the next such key continues.
     */
    private boolean confirmPending;
    public static BoardScreen boardScreen;
    public static PlayScreen mapScreen;
    /**
     * Seven-character buffer for the name being entered. Only the first nameLength + 1 entries are
     * used.
     */
    private char[] nameChars = new char[7];
    private Sprite portraitFrame;
    private Sprite panelPieceSprite;
    private Sprite navArrowSprite;
    /**
     * Screen with no items, shown after the last level. paintWidget draws the world and messages
     * on it, and handleKey leaves it for returnScreen.
     */
    private ListMenu finalScreen = new ListMenu(0, 0, -1, -1);
    /**
     * Where finalScreen goes on the next key. When null, the final screen's action item is run
     * instead.
     */
    private ListMenu returnScreen;
    private ListMenu mismatchScreen;
    private Sprite bgSprite;
    private Sprite bgShadow;
    /**
     * Right edge of the background sprite's first variant. drawFocusBand starts the stretched
     * image there.
     */
    private short bgOffset;
    private short bgHeight;
    /**
     * Pan state for the title backdrop. animStep picks the next sequence entry, and
     * targetX/targetY hold that entry's position times 8.
     */
    private int animStep;
    private int targetX;
    private int targetY;
    public static boolean shuffleKeyCheat;
    public static boolean extraBombCheat;
    public static boolean anyElementCheat;
    /**
     * Dialog shown on dialogBrowserScreen. handleDialogBrowserKey keeps it within 0 to 47.
     */
    private int dialogIndex;
    private ListMenu dialogBrowserScreen;
    /**
     * Button whose action waits behind the confirm dialog. It is replayed after the dialog or
     * after the phase-6 game.
     */
    private MenuItem pendingButton;
    private boolean confirmShown;
    /**
     * Highest wallpaper tier earned (0 to 3). Wallpapers with an index below it can be requested.
     */
    public static int unlockTier;
    private static final int[] wallpaperCodes;
    public static int wallpaperIndex;
    public static Image[] wallpaperImages;
    private static final int[] sliceBounds;
    private static final int[] elementColors;
    private static final String[] elementNames;
    /**
     * Index of the text last wrapped into wrappedLines. A value of -1 forces a rewrap; readStrings
     * sets it after a language load.
     */
    private int cachedIndex;
    private String[] wrappedLines;
    /**
     * Four adjustable values drawn by drawSettingsList. Each stays between the matching
     * settingMins and settingMaxs entries, and entry 2 is shown with a percent sign.
     */
    public static int[] settingValues;
    private static int[] settingMins;
    private static int[] settingMaxs;
    private int settingIndex;
    /**
     * Last value passed to setViewMode. A repeated value returns early.
     */
    private int currentView;

    static {
        // Both game screens are created once when the class loads and then reused; createScreen
        // only chooses between them.
        GameSettings.boardScreen = new BoardScreen();
        GameSettings.mapScreen = new PlayScreen();
        // Indexed by wallpaperIndex (0 to 2) and passed through formatChecksum when a wallpaper
        // request is built.
        wallpaperCodes = new int[] { 2942, 2943, 2944 };
        // Filled by loadImages for the preview and set back to null when the preview screen is
        // left.
        wallpaperImages = new Image[3];
        // Scratch buffer that getFragmentRegion fills in drawBackgroundBars. Entry 3 is used as
        // the slice height.
        sliceBounds = new int[4];
        // Disc fill colour for a locked unit, indexed by the unit's element value in
        // drawUnitInfo.
        elementColors = new int[] { 7143020, 10680056, 15987553 };
        elementNames = new String[] { "Corona", "Aurora", "Flash" };
        // Parallel arrays: value, minimum and maximum for each of the four rows on customScreen.
        // The starting values already lie inside their ranges.
        GameSettings.settingValues = new int[] { 8, 7, 20, 6 };
        GameSettings.settingMins = new int[] { 5, 5, 5, 4 };
        GameSettings.settingMaxs = new int[] { 11, 9, 30, 9 };
    }

    /**
     * Sets defaults before any stored data is read. The clock value, both settings and the
     * disabled sound can all be replaced later by readOptions and the sound option.
     */
    public GameSettings() {
        this.cachedIndex = -1;
        this.settingIndex = 0;
        GameSettings.startTime = System.currentTimeMillis();
        // Both settings default to 1. Setting 64 turns on the confirm dialog in checkTutorialOffer,
        // and setting 32 is the value effectsItem shows.
        GMIDlet.setSetting(32, 1);
        GMIDlet.setSetting(64, 1);
        SoundPlayer.enabled = false;
        // Entry 0 is a text label and entries 1 to labelCount-1 are bars two slashes longer per
        // step. Example: three volume levels give labelCount = 4 and the entries "//", "////" and
        // "//////". The source holds eight slashes, so at most four levels fit before substring
        // runs past its end.
        final int labelCount = 1 + SoundPlayer.VOLUME_LEVELS.length;
        this.soundLabels = new String[labelCount];
        // With labelCount = 2 the loop is skipped, and readStrings fills entry 1 with text instead.
        if (labelCount > 2) {
            final String slashes = "////////";
            for (int i = 1; i < labelCount; ++i) {
                this.soundLabels[i] = slashes.substring(0, 2 * i);
            }
        }
        this.initTables();
    }

    /**
     * Allocates two six-row tables and seeds the first three rows of each with negative scores.
     * The sign marks seeded rows: scoreText shows absolute values, insertScore compares against
     * absolute values, and maxScore ignores them because it starts from zero. Rows 3 to 5 stay
     * null, which writeHighScores and drawScoreList treat as the end of the table.
     */
    private void initTables() {
        GameSettings.nameTable = new String[2][];
        GameSettings.scoreTable = new int[2][];
        GameSettings.scoreText = new String[2][];
        for (int i = 0; i < 2; ++i) {
            GameSettings.nameTable[i] = new String[6];
            GameSettings.scoreTable[i] = new int[6];
            GameSettings.scoreText[i] = new String[6];
        }
        for (int j = 0; j < 2; ++j) {
            GameSettings.nameTable[j][0] = "RALLEN";
            GameSettings.nameTable[j][1] = "JEENA";
            GameSettings.nameTable[j][2] = "ALDOUS";
        }
        GameSettings.scoreTable[0][0] = -14000;
        GameSettings.scoreTable[0][1] = -8000;
        GameSettings.scoreTable[0][2] = -4000;
        GameSettings.scoreTable[1][0] = -3400;
        GameSettings.scoreTable[1][1] = -2400;
        GameSettings.scoreTable[1][2] = -1400;
        for (int k = 0; k < 2; ++k) {
            GameSettings.scoreText[k][0] = Integer.toString(Math.abs(GameSettings.scoreTable[k][0]));
            GameSettings.scoreText[k][1] = Integer.toString(Math.abs(GameSettings.scoreTable[k][1]));
            GameSettings.scoreText[k][2] = Integer.toString(Math.abs(GameSettings.scoreTable[k][2]));
        }
    }

    /**
     * resetProgress sets progress to a new game first, so loadProgress and loadHighScores can then
     * overwrite it with stored data. Running them the other way round would wipe a loaded save.
     * The sprite setup that follows caches sizes the painting helpers rely on.
     */
    private void initProgressAndSprites() {
        this.resetProgress();
        this.loadProgress();
        this.loadHighScores();
        GameSettings.mapScreen.enter();
        GameSettings.mapScreen.reset();
        this.setViewMode(1, true);
        (this.headerSprite = GameCanvas.acquireSprite(61)).setSequence(0, false);
        this.headerHeight = (short)this.headerSprite.getBottom();
        this.bgSprite = GameCanvas.acquireSprite(60);
        // A second Sprite over the same data, so it can play animation 1 while bgSprite plays
        // animation 0.
        this.bgShadow = new Sprite(this.bgSprite);
        this.bgSprite.selectVariant(0, 0);
        // Both sizes are measured after selecting variant 0, which is the variant drawFocusBand
        // draws.
        this.bgOffset = (short)this.bgSprite.getRight();
        this.bgHeight = (short)(this.bgSprite.getBottom() + 1);
        this.bgSprite.setSequence(0, false);
        this.bgShadow.setSequence(1, false);
        (this.portraitFrame = new Sprite(GameCanvas.acquireSprite(16))).active = true;
        this.portraitFrame.setSequence(2, false);
        this.panelPieceSprite = GameCanvas.acquireSprite(34);
        (this.navArrowSprite = new Sprite(GameCanvas.acquireSprite(34))).active = true;
        this.navArrowSprite.setSequence(1, false);
    }

    /**
     * code holds one decimal digit per 4-bit nibble and digitCount is its digit count, so the shift
     * leaves only the top digit. Example: code = 0x912 with digitCount = 3 shifts by 8 to give 9,
     * keeps 0x12, and reads level 1*10+2-1 = 11, clamped to 0 to levelCount-1. Other codes act
     * only with exactly two digits. An unmatched two-digit code still returns true, while codes of
     * other lengths return false.
     */
    public final boolean canCommit(final int code, final int digitCount) {
        final int topDigit = code >>> 4 * digitCount - 4;
        if (topDigit == 9) {
            // the low digits are a two-digit level number
            final int lowDigits = code & (1 << 4 * digitCount - 4) - 1;
            final int level = (lowDigits >> 4 & 0xF) * 10 + (lowDigits & 0xF) - 1;
            GameSettings.currentLevel = clampValue(level, 0, GameSettings.levelCount - 1);
            return true;
        }
        if (digitCount != 2) {
            return false;
        }
        switch (code) {
            case 121: {
                GameSettings.currentLevel = GameSettings.levelCount - 1;
                break;
            }
            case 136: {
                // dialogBrowserScreen exists only after createMainWidget. The message is placed at
                // the screen bottom and shows the current dialog.
                if (this.dialogBrowserScreen != null) {
                    GameCanvas.messageY = BaseCanvas.screenHeight;
                    GameCanvas.showDialog(this.dialogIndex);
                    this.setActiveWidget(this.dialogBrowserScreen);
                    break;
                }
                break;
            }
            case 17: {
                this.clearSaves(true, true);
                GMIDlet.reset();
                break;
            }
            case 116: {
                GameSettings.unlockTier = 0;
                break;
            }
            case 118: {
                GameSettings.unlockTier = 3;
                break;
            }
            case 84:
            case 85:
            case 86:
            case 87:
            case 89: {
                // Forwarded to the running game screen only while the base state is 3.
                if (this.state == 3) {
                    BaseCanvas.screen.onKeyRepeat(code);
                    break;
                }
                break;
            }
            case 119: {
                // Activates all 16 slots and adds them to the unlocked set.
                GameSettings.unlockedBits |= (GameSettings.activeMask = 65535);
                break;
            }
        }
        return true;
    }

    /**
     * Compares the whole code with three fixed values and raises one of three flags; it always
     * returns true. anyElementCheat lets a story fight skip the element match and turns off
     * automatic slot choice and the match text.
     */
    public final boolean canCancel(final int code, final int digitCount) {
        if (code == 168257) {
            GameSettings.shuffleKeyCheat = true;
        }
        else if (code == 268137) {
            GameSettings.extraBombCheat = true;
        }
        else if (code == 299604) {
            GameSettings.anyElementCheat = true;
        }
        return true;
    }

    /**
     * Every selection lands here. Tests run in order and the first match returns, so the
     * unitScreen lock test and the list-flag tests come before any button comparison. Items on
     * those lists never reach the button branches.
     */
    public final void handleAction(MenuItem menuItem, final ListMenu listMenu) {
        // Runs on the first call only, recording the session start parts that buildScoreUrl later
        // formats into the uid.
        if (GameSettings.firstActionClock == 0) {
            GameSettings.started = true;
            GameSettings.firstActionClock = (int)System.currentTimeMillis();
            GameSettings.seedValue = GMIDlet.getStoredValue(32);
        }
        if (menuItem == null) {
            return;
        }
        if (listMenu == this.unitScreen && menuItem == this.unitScreen.leftItem) {
            // A locked unit cannot be confirmed. Example: selectedSlot 2 in phase 3 with
            // activeMask 0b011 tests bit 0b100, which is clear, so the action is dropped.
            if ((((GameSettings.phase == 3) ? GameSettings.activeMask : GameSettings.unlockedBits) & 1 << GameSettings.selectedSlot) == 0) {
                return;
            }
        }
        // Flag 0x1000 marks the language grid from createLanguageWidget, whose flags 4640 include
        // it. The item id is the language index, so options are saved before strings and font are
        // reloaded.
        if ((listMenu.flags & 0x1000) != 0x0) {
            BaseCanvas.langIndex = menuItem.alignment;
            this.saveOptions();
            this.loadStrings();
            this.loadFont();
            this.setActiveWidget(this.getTitleWidget());
            return;
        }
        // An item id above zero turns sound on at level 1 or more; id zero turns it off.
        if ((listMenu.flags & 0x2000) != 0x0) {
            if (menuItem.alignment > 0) {
                this.soundOption = Math.max(1, this.soundOption);
                this.applySoundOption(this.soundOption);
                return;
            }
            this.applySoundOption(0);
            return;
        }
        if (menuItem == this.moreGamesButton) {
            this.pendingUrl = BaseCanvas.portalURL;
            this.urlScreen = this.createRequestScreen(this.okButton, this.titleWidget, BaseCanvas.texts[25]);
            this.setActiveWidget(this.urlScreen);
            return;
        }
        if (menuItem == this.extrasButton) {
            this.setActiveWidget(this.wallpaperMenuScreen);
            return;
        }
        // Leaving the preview releases the three images. There is no return, so the back item is
        // still checked against the later branches.
        if (listMenu == this.wallpaperPreviewScreen && menuItem == this.wallpaperPreviewScreen.rightItem) {
            for (int i = 0; i < GameSettings.wallpaperImages.length; ++i) {
                GameSettings.wallpaperImages[i] = null;
            }
        }
        if (menuItem == this.wallpaperLoadButton) {
            this.loadImages("/wl", GameSettings.wallpaperImages);
            this.setActiveWidget(this.wallpaperPreviewScreen);
            return;
        }
        if (menuItem == this.selectWallpaperButton) {
            // Wallpapers below unlockTier get a request screen that returns to the preview. Others
            // show a text-only screen whose back item also leads to the preview.
            if (GameSettings.wallpaperIndex < GameSettings.unlockTier) {
                this.pendingUrl = this.buildWallpaperUrl();
                this.urlScreen = this.createRequestScreen(this.okButton, this.wallpaperPreviewScreen, GameSettings.textStrings[4]);
                this.setActiveWidget(this.urlScreen);
            }
            else {
                this.setActiveWidget(this.buildLabelScreen(GameSettings.textStrings[5], null, this.backToPreview));
            }
            return;
        }
        if (menuItem == this.shareButton) {
            // Options are saved first while started is set, so the stored uid parts match the
            // string about to be sent.
            if (GameSettings.started) {
                this.saveOptions();
            }
            this.pendingUrl = this.buildScoreUrl();
            this.urlScreen = this.createRequestScreen(this.okButton, this.wallpaperMenuScreen, GameSettings.textStrings[2]);
            this.setActiveWidget(this.urlScreen);
            return;
        }
        // Sound is stopped before the platform request. The app is destroyed whether or not
        // platformRequest throws.
        if (listMenu == this.urlScreen && menuItem == this.urlScreen.leftItem) {
            SoundPlayer.stopSound();
            try {
                ((MIDlet)GMIDlet.instance).platformRequest(this.pendingUrl);
            }
            catch (Exception ex) {}
            GMIDlet.instance.destroyApp(true);
            return;
        }
        if (menuItem == this.backToMapButton) {
            GameSettings.phase = 3;
            GameSettings.viewMode = 1;
            this.startGame();
            return;
        }
        if (menuItem == this.resumeButton) {
            this.resumeGame();
            return;
        }
        if (menuItem == this.aboutButton) {
            // When chosen from the in-game menu, back returns there through backToGameMenu; from
            // any other list it returns through backToTitle.
            this.setActiveWidget(this.createTitleWidget(null, (listMenu != this.mainWidget) ? this.backToTitle : this.backToGameMenu));
            return;
        }
        if (menuItem == this.helpButton) {
            this.setActiveWidget(this.createPanel(null, (listMenu != this.mainWidget) ? this.backToTitle : this.backToGameMenu));
            return;
        }
        if (menuItem == this.exitButton) {
            this.setActiveWidget(this.createYesNoScreen(this.exitYesButton, this.titleWidget, BaseCanvas.texts[33]));
            return;
        }
        if (menuItem == this.exitYesButton) {
            this.finish();
            return;
        }
        if (menuItem == this.quitButton) {
            this.setActiveWidget(this.createYesNoScreen(this.quitYesButton, this.mainWidget, BaseCanvas.texts[11]));
            return;
        }
        if (menuItem == this.quitYesButton) {
            GameCanvas.exitCode = 3;
            this.returnToTitle();
            return;
        }
        // With no game running, the full settings screen with the language item is shown; during a
        // game the compact one is shown.
        if (menuItem == this.optionsButton) {
            this.refreshItems();
            this.optionsChanged = false;
            if (BaseCanvas.screen == null) {
                this.setActiveWidget(this.fullSettingsScreen);
                return;
            }
            this.setActiveWidget(this.compactSettingsScreen);
            return;
        }
        if (menuItem == this.soundItem) {
            this.optionsChanged = true;
            // The chosen index is applied as the sound option at once, not only on confirm.
            this.applySoundOption(this.soundItem.selectedIndex);
            return;
        }
        if (menuItem == this.vibrationItem) {
            GMIDlet.setSetting(4, this.vibrationItem.selectedIndex);
            return;
        }
        if (menuItem == this.sizeItem) {
            this.optionsChanged = true;
            // The language switches at once; it is saved only when confirm sees optionsChanged.
            BaseCanvas.langIndex = (byte)this.sizeItem.selectedIndex;
            this.loadStrings();
            this.loadFont();
            return;
        }
        if (menuItem == this.effectsItem) {
            this.optionsChanged = true;
            GMIDlet.setSetting(32, this.effectsItem.selectedIndex);
            return;
        }
        if (menuItem == this.hintsItem) {
            this.optionsChanged = true;
            GMIDlet.setSetting(64, this.hintsItem.selectedIndex);
            return;
        }
        if (menuItem == this.confirmButton) {
            if (this.optionsChanged) {
                this.saveOptions();
            }
            if (this.sizeItem != null) {
                this.sizeItem.top = 0;
            }
            if (BaseCanvas.screen == null) {
                this.setActiveWidget(this.titleWidget);
                return;
            }
            this.setActiveWidget(this.mainWidget);
            return;
        }
        if (menuItem == this.retryButton) {
            // A phase-4 retry restarts from level index 0.
            if (GameSettings.phase == 4) {
                BoardScreen.levelIndex = 0;
            }
            this.startGame();
            return;
        }
        if (menuItem == this.unitChoiceButton) {
            // In phases 1 and 5, back on the unit screen returns through the shared back item to
            // the screen the player came from, and its confirm becomes okButton.
            if (GameSettings.phase == 1) {
                this.linkScreen(this.unitScreen, this.levelPageScreen);
                this.unitScreen.leftItem = this.okButton;
            }
            if (GameSettings.phase == 5) {
                this.linkScreen(this.unitScreen, this.customScreen);
                this.unitScreen.leftItem = this.okButton;
            }
            this.setActiveWidget(this.unitScreen);
            return;
        }
        if (menuItem == this.levelSelectButton) {
            GameSettings.selectedIndex = 1;
            this.levelPageScreen.rightItem = this.backToCustom;
            this.setActiveWidget(this.levelPageScreen);
            return;
        }
        // Starts phase 6 at level 0, world 0. handleKey also calls it when the confirm dialog is
        // declined.
        if (menuItem == this.tutorialButton) {
            GameSettings.viewMode = 0;
            GameSettings.phase = 6;
            BoardScreen.levelIndex = 0;
            BoardScreen.unitSlot = 0;
            this.startGame();
            return;
        }
        if (menuItem == this.quickBattleButton) {
            if (!this.checkTutorialOffer(menuItem)) {
                return;
            }
            GameSettings.viewMode = 0;
            GameSettings.phase = 2;
            int startIndex;
            // The start index is the last level whose stage equals currentLevel, at least 1,
            // stepped down past levels without an opponent. Example: stages {0,0,1,1,2},
            // currentLevel 1 gives 3; if entry 3 has no opponent, it steps to 2. Some available
            // index must exist at or below the start.
            for (startIndex = Math.max(1, this.findLevelIndex(GameSettings.currentLevel, 1)); !this.isLevelAvailable(startIndex); --startIndex) {}
            BoardScreen.levelIndex = startIndex;
            // Demo builds always start level 1.
            if (BaseCanvas.demo) {
                BoardScreen.levelIndex = 1;
            }
            BoardScreen.unitSlot = 0;
            this.startGame();
            return;
        }
        if (menuItem == this.freeBattleButton) {
            if (BaseCanvas.demo) {
                this.showUrlScreen();
                return;
            }
            if (!this.checkTutorialOffer(menuItem)) {
                return;
            }
            GameSettings.viewMode = 0;
            GameSettings.phase = 1;
            GameSettings.selectedIndex = 1;
            this.levelPageScreen.rightItem = this.backToPlayMenu;
            this.setActiveWidget(this.levelPageScreen);
            return;
        }
        if (menuItem == this.endlessButton) {
            if (BaseCanvas.demo) {
                this.showUrlScreen();
                return;
            }
            if (!this.checkTutorialOffer(menuItem)) {
                return;
            }
            GameSettings.viewMode = 0;
            // Phase 4 starts at level 1 and goes through the unit screen. returnToTitle later
            // files its score into table 0.
            GameSettings.phase = 4;
            BoardScreen.levelIndex = 1;
            GameSettings.selectedIndex = 1;
            this.unitScreen.rightItem = this.backToPlayMenu;
            this.unitScreen.leftItem = this.okButton;
            this.setActiveWidget(this.unitScreen);
            return;
        }
        if (menuItem == this.customButton) {
            if (!this.checkTutorialOffer(menuItem)) {
                return;
            }
            // Phase 5 begins at the level reached, capped at siteNames.length - 2 and stepped down
            // to an available level. customScreen then lets the four values be tuned before
            // unitChoiceButton moves on to unit choice.
            GameSettings.viewMode = 0;
            GameSettings.phase = 5;
            GameSettings.selectedSlot = 0;
            final int reachedIndex = this.findLevelIndex(GameSettings.currentLevel, 1);
            int startIndex = Math.max(1, Math.min(reachedIndex, GameCanvas.siteNames.length - 2));
            while (!this.isLevelAvailable(startIndex)) {
                --startIndex;
            }
            GameSettings.selectedIndex = startIndex;
            BoardScreen.levelIndex = GameSettings.selectedIndex;
            BoardScreen.unitSlot = GameSettings.selectedSlot;
            this.setActiveWidget(this.customScreen);
            return;
        }
        if (menuItem == this.okButton) {
            if (!this.checkTutorialOffer(menuItem)) {
                return;
            }
            // Copies the browsed level and slot into BoardScreen, the same handoff the story fight
            // branch does.
            BoardScreen.levelIndex = GameSettings.selectedIndex;
            BoardScreen.unitSlot = GameSettings.selectedSlot;
            this.startGame();
            return;
        }
        // The mismatch screen's action starts the game anyway. No return follows, but its action
        // item is a private MenuItem that matches no later branch.
        if (listMenu == this.mismatchScreen && menuItem == this.mismatchScreen.leftItem) {
            this.startGame();
        }
        if (menuItem == this.storyButton) {
            if (BaseCanvas.demo) {
                this.showUrlScreen();
                return;
            }
            GameSettings.phase = 3;
            this.rebuildStoryList();
            this.setActiveWidget(this.storyScreen);
            return;
        }
        if (menuItem == this.storyFightButton) {
            GameSettings.viewMode = 0;
            GameSettings.phase = 3;
            BoardScreen.levelIndex = GameSettings.selectedIndex;
            BoardScreen.unitSlot = GameSettings.selectedSlot;
            // The fight needs the unit's element to match the level unless anyElementCheat is set.
            // Otherwise dialog 41 and mismatchScreen appear, and mismatchScreen's action still
            // starts the game.
            if (!this.isElementMatch() && !GameSettings.anyElementCheat) {
                GameCanvas.openDialog(41, false);
                this.setActiveWidget(this.mismatchScreen);
                return;
            }
            this.startGame();
            return;
        }
        // With fewer than two items there is no continue entry and so no progress to lose. It
        // falls through to a fresh start without asking. Otherwise the branch below asks first,
        // with newGameYesButton as the confirm action.
        if (menuItem == this.newGameButton && this.storyScreen.items.size() < 2) {
            menuItem = this.newGameYesButton;
        }
        if (menuItem == this.newGameYesButton) {
            // Wipes progress, rebuilds the list, then continues as storyContinueButton to start
            // the map.
            this.resetProgress();
            this.rebuildStoryList();
            menuItem = this.storyContinueButton;
        }
        if (menuItem == this.storyContinueButton) {
            GameSettings.phase = 3;
            GameSettings.viewMode = 1;
            this.startGame();
            return;
        }
        if (menuItem == this.newGameButton) {
            this.setActiveWidget(this.createYesNoScreen(this.newGameYesButton, this.storyScreen, BaseCanvas.texts[40]));
            return;
        }
        if (menuItem == this.playButton) {
            GameSettings.viewMode = 0;
            this.setActiveWidget(this.playMenuScreen);
            return;
        }
        if (menuItem == this.highScoresButton) {
            // Sets the score screen's back item to return to the table chooser before showing it.
            this.scoreScreen.rightItem = this.backToScoreTables;
            this.setActiveWidget(this.scoreTablesScreen);
            return;
        }
        if (menuItem == this.endlessScoresButton) {
            // endlessScoresButton opens score table 0 and storyScoresButton opens table 1.
            this.tableIndex = 0;
            this.setActiveWidget(this.scoreScreen);
            return;
        }
        if (menuItem == this.storyScoresButton) {
            this.tableIndex = 1;
            this.setActiveWidget(this.scoreScreen);
        }
    }

    /**
     * Blocks only on the play submenu, outside demo builds, while setting 64 is 1 and no dialog is
     * showing. The first time, it stores the button, shows dialog 46 and returns false. handleKey
     * then resolves it: action 7 runs the pending button and clears setting 64, action 6 runs
     * tutorialButton. While confirmShown is true every check passes, which the phase-6 replay in
     * returnToTitle relies on.
     */
    private boolean checkTutorialOffer(final MenuItem menuItem) {
        if (BaseCanvas.demo) {
            return true;
        }
        if (this.activeWidget != this.playMenuScreen) {
            return true;
        }
        if (GMIDlet.getSetting(64) == 1) {
            if (!this.confirmShown) {
                this.pendingButton = menuItem;
                this.confirmShown = true;
                GameCanvas.openDialog(46, false);
                return false;
            }
        }
        return true;
    }

    /**
     * sharedBack is one shared item, so each call replaces its target; every screen using it as a
     * back item follows the latest link.
     */
    private void linkScreen(final ListMenu listMenu, final ListMenu target) {
        this.sharedBack.content = target;
        listMenu.rightItem = this.sharedBack;
    }

    /**
     * Paints one list item. The highlight is drawn only when the list has flag 0x20 (set by
     * newScreen) and the item has focus. The language grid gets a full-width band, and the item is
     * moved 6 px right only while it paints, then restored so layout is unchanged. Other lists get
     * drawFocusBand.
     */
    public final void onWidgetEvent(final ListMenu listMenu, final MenuItem menuItem, final int anchor) {
        final boolean focused = (listMenu.flags & 0x20) != 0x0 && listMenu.currentItem == menuItem;
        int indent = 0;
        if (focused) {
            if ((listMenu.flags & 0x1000) != 0x0) {
                indent = 6;
                final Graphics graphics = GMIDlet.graphics;
                final int translateX = graphics.getTranslateX();
                final int translateY = graphics.getTranslateY();
                // The translation is undone so the band is drawn in screen coordinates; the
                // original offset is put back after drawing.
                graphics.translate(-translateX, -translateY);
                // The band starts 2 px above the item and is one font line plus 4 tall. The outer
                // line pair marks its edges and the inner pair sits 2 px inside.
                final int top = menuItem.positionX - 2;
                final int screenWidth = BaseCanvas.screenWidth;
                final int bandHeight = FontLoader.lineHeight(0) + 4;
                graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                graphics.setColor(14364);
                graphics.fillRect(0, top, screenWidth, bandHeight);
                graphics.setColor(5501440);
                graphics.drawLine(0, top, 0 + screenWidth, top);
                graphics.drawLine(0, top + bandHeight - 1, 0 + screenWidth, top + bandHeight - 1);
                graphics.setColor(553011);
                graphics.drawLine(0, top + 2, 0 + screenWidth, top + 2);
                graphics.drawLine(0, top + bandHeight - 1 - 2, 0 + screenWidth, top + bandHeight - 1 - 2);
                graphics.translate(translateX, translateY);
            }
            else {
                this.drawFocusBand(menuItem);
            }
        }
        final Graphics graphics = GMIDlet.graphics;
        menuItem.left += indent;
        menuItem.paint(graphics, anchor);
        menuItem.left -= indent;
    }

    /**
     * Draws the focused-row header behind a menu item. centreY is the band's vertical centre; for
     * example, item y 60 with line height 12 gives top 56, height 16 and centre 64. Screens with
     * flag 0x20000 get only the stretched image. Others get the sprite, the image stretched from
     * bgOffset to the right edge, and the overlay sprite.
     */
    private void drawFocusBand(final MenuItem menuItem) {
        final Graphics graphics = GMIDlet.graphics;
        final int translateX = graphics.getTranslateX();
        final int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        final int top = menuItem.positionX - 4;
        final int bandHeight = FontLoader.lineHeight(0) + 4;
        final int centreY = top + bandHeight / 2;
        final Image image = GMIDlet.images[0];
        final int height = image.getHeight();
        if ((this.activeWidget.flags & 0x20000) == 0x0) {
            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            this.bgSprite.update();
            this.bgSprite.draw(0, centreY);
            final int imageX = 0 + this.bgOffset;
            // The image is placed so its bottom meets the sprite's bottom, bgHeight below the
            // centre line.
            BaseCanvas.drawImage(imageX, centreY + this.bgHeight - height, BaseCanvas.screenWidth - imageX, height, image);
            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            this.bgShadow.update();
            this.bgShadow.draw(0, centreY);
        }
        else {
            BaseCanvas.drawImage(0, centreY + this.bgHeight - height, BaseCanvas.screenWidth - 0, height, image);
            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
        graphics.translate(translateX, translateY);
    }

    /**
     * Draws up to four arrow images and returns early when all flags are false. The first two form
     * a centred pair near the bottom edge, right at centreX+arrowWidth and left at
     * centreX-arrowWidth. The last two sit at the left and right edges at mid height. Both
     * arrowWidth and arrowHeight are half the width of image 1.
     */
    public static final void drawArrows(final boolean down, final boolean up, final boolean left, final boolean right) {
        if (!(down | up | left | right)) {
            return;
        }
        final int arrowWidth = GMIDlet.imageWidth(1) >> 1;
        final int arrowHeight = GMIDlet.imageWidth(1) >> 1;
        final int centreX = (BaseCanvas.screenWidth - arrowWidth) / 2;
        final int bottomY = BaseCanvas.screenHeight - 2 - arrowHeight;
        if (down) {
            GMIDlet.drawArrow(1, centreX + arrowWidth, bottomY, 1, 2, 0, 1);
        }
        if (up) {
            GMIDlet.drawArrow(1, centreX - arrowWidth, bottomY, 1, 2, 0, 0);
        }
        final int middleY = (BaseCanvas.screenHeight - arrowHeight) / 2;
        if (left) {
            GMIDlet.drawArrow(1, 0, middleY, 2, 1, 0, 0);
        }
        final int rightX = BaseCanvas.screenWidth - arrowWidth;
        if (right) {
            GMIDlet.drawArrow(1, rightX, middleY, 2, 1, 1, 0);
        }
    }

    /**
     * Applies a sound option and starts sound 0 only when sound goes from off to on while no game
     * screen is open. Example: enabled false, the option turns it on, screen is null, so it plays.
     */
    private void applySoundOption(final int option) {
        final boolean wasEnabled = SoundPlayer.enabled;
        SoundPlayer.setSoundOption(option);
        if (!wasEnabled & SoundPlayer.enabled & BaseCanvas.screen == null) {
            SoundPlayer.play(0);
        }
    }

    /**
     * Resets all progress for a new game. unlockedBits keeps earlier bits while the active set
     * drops to slot 0 alone. The player starts at sequence entry 0, scaled by 8, with 250 added to
     * y.
     */
    private void resetProgress() {
        GameSettings.currentLevel = 0;
        GameSettings.scoreTotal = 0;
        GameSettings.storyStarted = 0;
        GameSettings.storyScore = 0;
        GameSettings.unlockedBits |= (GameSettings.activeMask = 1);
        GameSettings.selectedSlot = 0;
        for (int i = 0; i < 16; ++i) {
            GameSettings.unitHealthBonus[i] = 0;
            GameSettings.unitAttackBonus[i] = 0;
            GameSettings.unitDefenseBonus[i] = 0;
        }
        for (int length = GameCanvas.siteNames.length, j = 0; j < length; ++j) {
            GameSettings.playCounts[j] = 0;
        }
        PlayScreen.playerX = GameCanvas.siteX[0] * 8;
        PlayScreen.playerY = GameCanvas.siteY[0] * 8 + 250;
        PlayScreen.facing = 2;
    }

    /**
     * The continue entry is listed only after a first run and while levels remain. newGameButton is
     * always present, so its branch in handleAction can count items.
     */
    private void rebuildStoryList() {
        this.storyScreen.items.removeAllElements();
        if (GameSettings.storyStarted != 0 && GameSettings.currentLevel < GameSettings.levelCount) {
            this.storyScreen.addItem(this.storyContinueButton);
        }
        this.storyScreen.addItem(this.newGameButton);
        this.storyScreen.resetScroll();
    }

    public final ListMenu getTitleWidget() {
        return this.createMenu(this.titleWidget, 2);
    }

    /**
     * Builds every screen and button; it must run once before handleAction or paintWidget use
     * them. initProgressAndSprites runs first so progress and sprites exist. The back items
     * (backToTitle, backToPlayMenu, backToScoreTables) are created before the screens that use
     * them.
     */
    public final ListMenu createMainWidget() {
        this.initProgressAndSprites();
        final ListMenu menu = this.newScreen();
        // 0x10000 gives this screen the panning backdrop in animateBackground, and 0x1 adds the
        // header offset in paintBackground.
        menu.flags |= 0x10201;
        this.playButton = this.newButton(42, 0);
        this.optionsButton = this.newButton(18, 1);
        this.highScoresButton = this.newButton(32, 1);
        this.helpButton = this.newButton(2, 1);
        this.aboutButton = this.newButton(3, 1);
        this.exitButton = this.newButton(1, 2);
        (this.soundItem = new MenuItem(0, -1, this.soundLabels)).prevFontIndex = 0;
        this.soundItem.initFontIndex = 1;
        this.soundItem.textIndex = 21;
        // sizeItem exists only with several languages. Otherwise it stays null, which
        // buildSettingsScreen and the confirm branch both allow for.
        if (BaseCanvas.langCount > 1) {
            final int[] textIndexes = new int[BaseCanvas.langCount];
            for (int i = 0; i < BaseCanvas.langCount; ++i) {
                textIndexes[i] = 0;
            }
            (this.sizeItem = new MenuItem(0, textIndexes, null)).textIndex = 19;
            this.sizeItem.prevFontIndex = 0;
            this.sizeItem.initFontIndex = 1;
        }
        (this.effectsItem = new MenuItem(0, GameSettings.offOnTextIndexes, null)).textIndex = 23;
        this.effectsItem.prevFontIndex = 0;
        this.effectsItem.initFontIndex = 1;
        (this.hintsItem = new MenuItem(0, GameSettings.offOnTextIndexes, null)).textIndex = 44;
        this.hintsItem.prevFontIndex = 0;
        this.hintsItem.initFontIndex = 1;
        this.resumeButton = this.newButton(14, 0);
        this.retryButton = this.newButton(35, 0);
        this.quitButton = this.newButton(4, 0);
        this.quitYesButton = new MenuItem(0, 9, menu);
        this.exitYesButton = new MenuItem(0, 9, menu);
        new MenuItem(0, 9, menu);
        this.menuToTitle = new MenuItem(3, 17, menu);
        this.backToTitle = new MenuItem(3, 5, menu);
        this.sharedBack = new MenuItem(3, 5, menu);
        menu.addItem(this.playButton);
        menu.addItem(this.highScoresButton);
        menu.addItem(this.optionsButton);
        menu.addItem(this.helpButton);
        menu.addItem(this.aboutButton);
        // Optional entries appear only when their link text exists.
        if (BaseCanvas.portalURL != null) {
            this.moreGamesButton = this.newButton(24, 2);
            menu.addItem(this.moreGamesButton);
        }
        if (BaseCanvas.communityURL != null) {
            (this.shareButton = this.newButton(1, 0)).texts = GameSettings.textStrings;
            // With a bonus link, a separate wallpaper menu holds share and load, plus a
            // full-screen preview. Without it, share sits on the main menu and wallpaperMenuScreen
            // points at the main menu, so share's request screen returns there.
            if (BaseCanvas.bonusURL != null) {
                (this.extrasButton = this.newButton(0, 0)).texts = GameSettings.textStrings;
                menu.addItem(this.extrasButton);
                (this.wallpaperMenuScreen = this.newScreen()).flags |= 0x30201;
                this.wallpaperMenuScreen.rightItem = this.backToTitle;
                this.backToWallpaperMenu = new MenuItem(3, 5, this.wallpaperMenuScreen);
                this.selectWallpaperButton = this.newButton(12, 0);
                (this.wallpaperLoadButton = this.newButton(3, 0)).texts = GameSettings.textStrings;
                (this.wallpaperPreviewScreen = new ListMenu(BaseCanvas.screenWidth, BaseCanvas.screenHeight, -1, -1)).flags |= 0x1;
                this.wallpaperPreviewScreen.rightItem = this.backToWallpaperMenu;
                this.wallpaperPreviewScreen.leftItem = this.selectWallpaperButton;
                this.wallpaperPreviewScreen.listener = this;
                this.wallpaperMenuScreen.addItem(this.shareButton);
                this.wallpaperMenuScreen.addItem(this.wallpaperLoadButton);
                this.wallpaperMenuScreen.resetScroll();
                this.backToPreview = new MenuItem(3, 5, this.wallpaperPreviewScreen);
            }
            else {
                this.wallpaperMenuScreen = menu;
                menu.addItem(this.shareButton);
            }
        }
        menu.addItem(this.exitButton);
        (this.mainWidget = this.newScreen()).flags |= 0x10201;
        this.mainWidget.addItem(this.resumeButton);
        this.mainWidget.addItem(this.optionsButton);
        this.mainWidget.addItem(this.helpButton);
        this.mainWidget.addItem(this.quitButton);
        this.mainWidget.resetScroll();
        this.backToGameMenu = new MenuItem(3, 5, this.mainWidget);
        this.quickBattleButton = this.newButton(29, 1);
        this.freeBattleButton = this.newButton(26, 1);
        this.storyButton = this.newButton(30, 1);
        this.endlessButton = this.newButton(27, 1);
        (this.customButton = this.newButton(9, 1)).texts = GameSettings.textStrings;
        this.tutorialButton = this.newButton(44, 1);
        (this.playMenuScreen = this.newScreen()).flags |= 0x10201;
        this.playMenuScreen.flags |= 0x1;
        this.playMenuScreen.rightItem = new MenuItem(3, 5, menu);
        this.playMenuScreen.addItem(this.storyButton);
        this.playMenuScreen.addItem(this.quickBattleButton);
        this.playMenuScreen.addItem(this.freeBattleButton);
        this.playMenuScreen.addItem(this.endlessButton);
        this.playMenuScreen.addItem(this.customButton);
        this.playMenuScreen.resetScroll();
        this.backToPlayMenu = new MenuItem(3, 5, this.playMenuScreen);
        (this.storyScreen = this.newScreen()).flags |= 0x10201;
        this.storyScreen.rightItem = this.backToPlayMenu;
        this.storyScreen.listener = this;
        this.storyContinueButton = this.newButton(31, 1);
        this.newGameButton = this.newButton(28, 1);
        this.newGameYesButton = this.newButton(9, 1);
        (this.scoreTablesScreen = this.newScreen()).flags |= 0x10201;
        this.scoreTablesScreen.rightItem = this.backToTitle;
        this.scoreTablesScreen.listener = this;
        this.endlessScoresButton = this.newButton(27, 0);
        this.storyScoresButton = this.newButton(30, 0);
        this.scoreTablesScreen.addItem(this.endlessScoresButton);
        this.scoreTablesScreen.addItem(this.storyScoresButton);
        this.scoreTablesScreen.resetScroll();
        this.backToScoreTables = new MenuItem(3, 5, this.scoreTablesScreen);
        this.okButton = new MenuItem(0, 31);
        this.storyFightButton = new MenuItem(0, 31);
        this.levelSelectButton = new MenuItem(0, 31);
        this.unitChoiceButton = new MenuItem(0, 31);
        (this.levelPageScreen = new ListMenu(BaseCanvas.screenWidth - 8, BaseCanvas.screenHeight, -1, -1)).flags |= 32768;
        this.levelPageScreen.rightItem = this.backToPlayMenu;
        this.levelPageScreen.leftItem = this.unitChoiceButton;
        this.levelPageScreen.listener = this;
        (this.unitScreen = new ListMenu(BaseCanvas.screenWidth, BaseCanvas.screenHeight, -1, -1)).flags |= 32768;
        this.unitScreen.listener = this;
        (this.levelCompleteScreen = new ListMenu(BaseCanvas.screenWidth, BaseCanvas.screenHeight, -1, -1)).flags |= 32768;
        this.levelCompleteScreen.listener = this;
        (this.customScreen = new ListMenu(BaseCanvas.screenWidth, BaseCanvas.screenHeight, -1, -1)).flags |= 32768;
        this.customScreen.rightItem = this.backToPlayMenu;
        this.customScreen.leftItem = this.unitChoiceButton;
        this.customScreen.listener = this;
        this.backToCustom = new MenuItem(3, 5, this.customScreen);
        this.backToMapButton = new MenuItem(0, 5);
        (this.scoreScreen = new ListMenu(BaseCanvas.screenWidth, BaseCanvas.screenHeight, -1, -1)).flags |= 65537;
        this.scoreScreen.rightItem = this.backToScoreTables;
        this.scoreScreen.listener = this;
        this.nameSubmit = new MenuItem(0, 20);
        (this.mismatchScreen = new ListMenu(BaseCanvas.screenWidth - 8, BaseCanvas.screenHeight, -1, -1)).flags |= 32768;
        this.mismatchScreen.listener = this;
        this.mismatchScreen.leftItem = new MenuItem(0, 9);
        this.mismatchScreen.rightItem = new MenuItem(3, 10, this.unitScreen);
        // Both settings screens share the same option items and the one confirm button, so a
        // change on either shows on the other.
        this.fullSettingsScreen = this.buildSettingsScreen(false);
        this.compactSettingsScreen = this.buildSettingsScreen(true);
        (this.dialogBrowserScreen = new ListMenu(BaseCanvas.screenWidth - 8, BaseCanvas.screenHeight, -1, -1)).listener = this;
        menu.resetScroll();
        return menu;
    }

    /**
     * Pins value into min..max. Example: (3, 0, 2) gives 2.
     */
    public static int clampValue(final int value, final int min, final int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Jumps to the opposite end instead of pinning. Example: (64, 65, 90) gives 90, so 'A' minus
     * one becomes 'Z'.
     */
    private static int wrapValue(final int value, final int min, final int max) {
        if (value < min) {
            return max;
        }
        if (value > max) {
            return min;
        }
        return value;
    }

    /**
     * Flags are assigned, not ORed, to 0x20, which turns on the focus highlight in onWidgetEvent.
     * Callers OR further bits in afterwards.
     */
    private ListMenu newScreen() {
        final ListMenu listMenu = new ListMenu(BaseCanvas.screenWidth - 8, BaseCanvas.screenHeight, -1, -1);
        listMenu.contentWidth = BaseCanvas.screenWidth - 8;
        listMenu.rowHeight = 24;
        listMenu.flags = 32;
        listMenu.listener = this;
        return listMenu;
    }

    private static MenuItem newButton(final int textIndex, final int n2) {
        final MenuItem menuItem = new MenuItem(0, textIndex);
        menuItem.prevFontIndex = 0;
        menuItem.initFontIndex = 1;
        return menuItem;
    }

    /**
     * Eight-column language grid. Each entry shows its flag image or, when none loads, its code as
     * text, and its id is the language index that handleAction reads. An exception for one entry
     * skips only that entry.
     */
    public final ListMenu createLanguageWidget() {
        final ListMenu menu = new ListMenu(BaseCanvas.screenWidth - 8, BaseCanvas.screenHeight, -1, -1);
        menu.flags |= 4640;
        menu.rowHeight = 20;
        menu.columns = 8;
        menu.contentWidth = BaseCanvas.screenWidth / 8;
        int maxHeight = 0;
        for (int i = 0; i < BaseCanvas.langCodes.length; ++i) {
            try {
                final Image flagImage = BaseCanvas.loadImage("/lp__" + BaseCanvas.langCodes[i]);
                final MenuItem menuItem;
                if (flagImage != null) {
                    maxHeight = Math.max(maxHeight, flagImage.getHeight());
                    menuItem = menu.addItem(0, flagImage, 0);
                }
                else {
                    menuItem = menu.addItem(0, BaseCanvas.langCodes[i], 0);
                }
                menuItem.alignment = (byte)i;
            }
            catch (Exception ex) {}
        }
        menu.leftItem = new MenuItem(4, null, BaseCanvas.loadImage("lpok"));
        menu.listener = this;
        menu.resetScroll();
        return menu;
    }

    /**
     * Text screen whose back item (type 3, argument 10) leads to backTarget. A null backTarget
     * leaves it without a back item.
     */
    private ListMenu createYesNoScreen(final MenuItem actionItem, final ListMenu backTarget, final String text) {
        MenuItem backItem = null;
        if (backTarget != null) {
            backItem = new MenuItem(3, 10, backTarget);
        }
        final ListMenu labelScreen = this.buildLabelScreen(text, actionItem, backItem);
        labelScreen.flags |= 65537;
        return labelScreen;
    }

    /**
     * Same as createYesNoScreen, but the back item is built with argument 5.
     */
    private ListMenu createRequestScreen(final MenuItem actionItem, final ListMenu backTarget, final String text) {
        MenuItem backItem = null;
        if (backTarget != null) {
            backItem = new MenuItem(3, 5, backTarget);
        }
        final ListMenu labelScreen = this.buildLabelScreen(text, actionItem, backItem);
        labelScreen.flags |= 65537;
        return labelScreen;
    }

    /**
     * One-row text screen, half the screen wide for wrapping, with the given action and back
     * items.
     */
    private ListMenu buildLabelScreen(final String text, final MenuItem actionItem, final MenuItem backItem) {
        final ListMenu listMenu = new ListMenu(BaseCanvas.screenWidth - 16, BaseCanvas.screenHeight, -1, -1);
        listMenu.flags |= 65537;
        listMenu.contentWidth = BaseCanvas.screenWidth >> 1;
        listMenu.rowHeight = 17;
        listMenu.addItem(2, text, 2);
        listMenu.leftItem = actionItem;
        listMenu.rightItem = backItem;
        listMenu.resetScroll();
        listMenu.listener = this;
        return listMenu;
    }

    /**
     * Compact screens omit the language item. confirmButton is created on the first call and
     * reused, so both screens share one back item and handleAction's single test covers both.
     */
    private ListMenu buildSettingsScreen(final boolean compact) {
        final ListMenu listMenu = this.newScreen();
        listMenu.flags |= 0x10201;
        listMenu.addItem(this.soundItem);
        if (!compact && BaseCanvas.langCount > 1) {
            listMenu.addItem(this.sizeItem);
            listMenu.flags |= 64;
        }
        listMenu.addItem(this.hintsItem);
        if (this.confirmButton == null) {
            this.confirmButton = new MenuItem(0, 5);
        }
        listMenu.rightItem = this.confirmButton;
        listMenu.listener = this;
        listMenu.resetScroll();
        return listMenu;
    }

    /**
     * Loads the current sound option, the language and both settings into their items before the
     * settings screen opens.
     */
    private void refreshItems() {
        this.soundItem.setSelectedIndex(SoundPlayer.getSoundOption());
        this.effectsItem.setSelectedIndex(GMIDlet.getSetting(32));
        this.hintsItem.setSelectedIndex(GMIDlet.getSetting(64));
        if (this.sizeItem != null) {
            this.sizeItem.setSelectedIndex(BaseCanvas.langIndex);
        }
    }

    /**
     * Byte layout: options byte, language, sound level, then a long and two ints only when a
     * community link exists. It must mirror writeOptions, and both sides must agree on whether
     * communityURL is set.
     */
    public final void readOptions(final DataInputStream dataInputStream) throws Exception {
        GMIDlet.settings = dataInputStream.readByte();
        BaseCanvas.langIndex = dataInputStream.readByte();
        this.soundOption = dataInputStream.readByte();
        if (BaseCanvas.communityURL != null) {
            GameSettings.startTime = dataInputStream.readLong();
            GameSettings.firstActionClock = dataInputStream.readInt();
            GameSettings.seedValue = dataInputStream.readInt();
        }
    }

    /**
     * Writes the current sound option into the slot readOptions loads into soundOption. Clearing
     * started records that the uid parts are now stored.
     */
    public final void writeOptions(final DataOutputStream dataOutputStream) throws Exception {
        dataOutputStream.writeByte(GMIDlet.settings);
        dataOutputStream.writeByte(BaseCanvas.langIndex);
        dataOutputStream.writeByte(SoundPlayer.getSoundOption());
        if (BaseCanvas.communityURL != null) {
            GameSettings.started = false;
            dataOutputStream.writeLong(GameSettings.startTime);
            dataOutputStream.writeInt(GameSettings.firstActionClock);
            dataOutputStream.writeInt(GameSettings.seedValue);
        }
    }

    /**
     * Demo builds keep defaults. A leading byte other than 12 ignores the record and leaves
     * current values in place. Offset triples follow only for active slots: activeMask 0b101 means
     * slots 0 and 2, 12 bytes in all. The play-count block length is siteNames.length at read time,
     * so the level data must match what was loaded when the record was written.
     */
    public final void readProgress(final DataInputStream dataInputStream) throws Exception {
        if (BaseCanvas.demo) {
            return;
        }
        if (dataInputStream.readUnsignedByte() != 12) {
            return;
        }
        GameSettings.unlockTier = dataInputStream.readByte();
        GameSettings.unlockedBits = dataInputStream.readInt();
        PlayScreen.announcedTier = GameSettings.unlockTier;
        GameSettings.currentLevel = dataInputStream.readUnsignedShort();
        GameSettings.scoreTotal = dataInputStream.readInt();
        GameSettings.storyStarted = dataInputStream.readInt();
        GameSettings.storyScore = dataInputStream.readInt();
        PlayScreen.playerX = dataInputStream.readInt();
        PlayScreen.playerY = dataInputStream.readInt();
        PlayScreen.facing = dataInputStream.readInt();
        GameSettings.activeMask = dataInputStream.readInt();
        for (int i = 0; i < 16; ++i) {
            if ((GameSettings.activeMask & 1 << i) != 0x0) {
                GameSettings.unitHealthBonus[i] = dataInputStream.readShort();
                GameSettings.unitAttackBonus[i] = dataInputStream.readShort();
                GameSettings.unitDefenseBonus[i] = dataInputStream.readShort();
            }
        }
        for (int length = GameCanvas.siteNames.length, j = 0; j < length; ++j) {
            GameSettings.playCounts[j] = dataInputStream.readShort();
        }
    }

    public final void writeProgress(final DataOutputStream dataOutputStream) throws Exception {
        dataOutputStream.writeByte(12);
        dataOutputStream.writeByte(GameSettings.unlockTier);
        dataOutputStream.writeInt(GameSettings.unlockedBits);
        dataOutputStream.writeShort(GameSettings.currentLevel);
        dataOutputStream.writeInt(GameSettings.scoreTotal);
        dataOutputStream.writeInt(GameSettings.storyStarted);
        dataOutputStream.writeInt(GameSettings.storyScore);
        dataOutputStream.writeInt(PlayScreen.playerX);
        dataOutputStream.writeInt(PlayScreen.playerY);
        dataOutputStream.writeInt(PlayScreen.facing);
        dataOutputStream.writeInt(GameSettings.activeMask);
        for (int i = 0; i < 16; ++i) {
            if ((GameSettings.activeMask & 1 << i) != 0x0) {
                dataOutputStream.writeShort(GameSettings.unitHealthBonus[i]);
                dataOutputStream.writeShort(GameSettings.unitAttackBonus[i]);
                dataOutputStream.writeShort(GameSettings.unitDefenseBonus[i]);
            }
        }
        for (int length = GameCanvas.siteNames.length, j = 0; j < length; ++j) {
            dataOutputStream.writeShort(GameSettings.playCounts[j]);
        }
    }

    /**
     * A leading byte other than 3 ignores the record. Each table's count must not exceed 6; rows
     * beyond it keep their seeded values.
     */
    public final void readHighScores(final DataInputStream dataInputStream) throws Exception {
        if (dataInputStream.readUnsignedByte() != 3) {
            return;
        }
        for (int i = 0; i < 2; ++i) {
            final short count = dataInputStream.readShort();
            for (int row = 0; row < count; ++row) {
                GameSettings.nameTable[i][row] = dataInputStream.readUTF();
                GameSettings.scoreTable[i][row] = dataInputStream.readInt();
                GameSettings.scoreText[i][row] = Integer.toString(Math.abs(GameSettings.scoreTable[i][row]));
            }
        }
    }

    /**
     * The row count written is the index of the first null name, so seeded rows and inserted rows
     * are both saved.
     */
    public final void writeHighScores(final DataOutputStream dataOutputStream) throws Exception {
        dataOutputStream.writeByte(3);
        for (int i = 0; i < 2; ++i) {
            int count;
            for (count = 0; count < 6; ++count) {
                if (GameSettings.nameTable[i][count] == null) {
                    break;
                }
            }
            dataOutputStream.writeShort(count);
            for (int row = 0; row < count; ++row) {
                dataOutputStream.writeUTF(GameSettings.nameTable[i][row]);
                dataOutputStream.writeInt(GameSettings.scoreTable[i][row]);
            }
        }
    }

    /**
     * After the base strings load, the three local string arrays are merged from the same stream
     * in a fixed order. The cached wrap and the request screen are dropped because both hold text
     * from the old language.
     */
    public final void readStrings(final DataInputStream dataInputStream) throws Exception {
        super.readStrings(dataInputStream);
        this.cachedIndex = -1;
        GameSettings.textStrings = BaseCanvas.mergeStrings(GameSettings.textStrings, dataInputStream);
        GameSettings.altStrings = BaseCanvas.mergeStrings(GameSettings.altStrings, dataInputStream);
        GameSettings.extraStrings = BaseCanvas.mergeStrings(GameSettings.extraStrings, dataInputStream);
        this.urlScreen = null;
        this.soundLabels[0] = BaseCanvas.texts[8];
        if (this.soundLabels.length == 2) {
            this.soundLabels[1] = BaseCanvas.texts[7];
        }
    }

    /**
     * The back buffer is created before the base tables load.
     */
    public final void loadTables() {
        BoardScreen.createBackBuffer();
        super.loadTables();
    }

    /**
     * levelCount is one past the last stage number; for example, a last stage of 17 gives 18.
     * playCounts is sized to the sequence table here.
     */
    public final void readExtra(final DataInputStream dataInputStream) throws Exception {
        GameCanvas.loadData(dataInputStream);
        GameSettings.levelCount = GameCanvas.siteStage[GameCanvas.siteStage.length - 1] + 1;
        GameSettings.playCounts = new int[GameCanvas.siteNames.length];
    }

    /**
     * Returns the y where list content starts: 0 for the splash, 4 for flag 0x8, otherwise 8. Flag
     * 0x1 adds lineHeight and draws the animated header.
     */
    public final int paintBackground(final ListMenu widget, final boolean drawCharm) {
        if (widget == this.splashWidget) {
            return 0;
        }
        final Graphics graphics = GMIDlet.graphics;
        final int flags = widget.flags;
        if ((flags & 0x8000) != 0x0) {
            drawLevelPreview(widget == this.unitScreen || widget == this.mismatchScreen);
            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
        else {
            graphics.setColor(4112);
            graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
        if ((flags & 0x8) != 0x0) {
            return 4;
        }
        int top = 8;
        if ((flags & 0x1) != 0x0) {
            top = 8 + this.headerHeight;
            this.animateBackground();
        }
        return top;
    }

    /**
     * On screens with flag 0x10000 the map camera moves at most 4 px per axis per frame toward the
     * target. Example: camera 90, target 100 moves to 94, 98, then 100; once both steps are zero,
     * the next sequence entry becomes the target. The header sprite is drawn centred on top
     * afterwards.
     */
    private void animateBackground() {
        if ((this.activeWidget.flags & 0x10000) != 0x0) {
            final int cameraX = GameSettings.mapScreen.cameraX;
            final int cameraY = GameSettings.mapScreen.cameraY;
            final int stepX = clampValue(this.targetX - cameraX, -4, 4);
            final int stepY = clampValue(this.targetY - cameraY, -4, 4);
            if (stepX == 0 && stepY == 0) {
                // camera reached the target; move on to the next level position
                ++this.animStep;
                final int site = this.animStep % GameCanvas.siteNames.length;
                this.targetX = 8 * GameCanvas.siteX[site];
                this.targetY = 8 * GameCanvas.siteY[site];
            }
            GameSettings.mapScreen.cameraX = cameraX + stepX;
            GameSettings.mapScreen.cameraY = cameraY + stepY;
            GameSettings.mapScreen.renderWorld(false);
        }
        final Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        this.headerSprite.update();
        this.headerSprite.draw(BaseCanvas.screenWidth / 2, 0);
    }

    /**
     * Draws one screen. frameCounter advances on every call, even for a null list, so blink timing
     * follows paint calls. Soft keys are hidden while the confirm dialog shows.
     */
    public final void paintWidget(final ListMenu widget) {
        ++GameSettings.frameCounter;
        ListMenu.showSoftKeys = !this.confirmShown;
        if (widget == null) {
            return;
        }
        if (widget == this.splashWidget) {
            this.drawSplash();
            return;
        }
        if (widget == this.dialogBrowserScreen) {
            final Graphics graphics = GMIDlet.graphics;
            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            GameCanvas.drawDialogPanels();
            GameCanvas.drawSoftKeyLabels(BaseCanvas.texts[6], BaseCanvas.texts[38]);
            return;
        }
        // The camera resets to the world origin before drawing, so the final screen always shows
        // the same view.
        if (widget == this.finalScreen) {
            GameSettings.mapScreen.cameraX = 0;
            GameSettings.mapScreen.cameraY = 0;
            GameSettings.mapScreen.renderWorld(false);
            GameCanvas.drawDialogPanels();
            GameCanvas.drawSoftKeyLabels(null, BaseCanvas.texts[38]);
            return;
        }
        // The base class paints the list items first; each branch below then overlays that
        // screen's own content.
        super.paintWidget(widget);
        if (widget == this.levelPageScreen) {
            this.drawLevelPage();
            return;
        }
        if (widget == this.unitScreen) {
            this.drawUnitChoice();
            return;
        }
        if (widget == this.levelCompleteScreen) {
            this.drawLevelComplete();
            return;
        }
        if (widget == this.customScreen) {
            this.drawSettingsList();
            return;
        }
        if (widget == this.scoreScreen) {
            this.drawScoreList();
            return;
        }
        if (widget == this.wallpaperPreviewScreen) {
            this.drawWallpaper();
            return;
        }
        if (widget == this.mismatchScreen) {
            this.drawUnitChoice();
            GameCanvas.drawDialogPanels();
            GameCanvas.drawSoftKeyLabels(BaseCanvas.texts[9], BaseCanvas.texts[10]);
            return;
        }
        if (widget == this.playMenuScreen && this.confirmShown) {
            GameCanvas.drawDialogPanels();
            GameCanvas.drawSoftKeyLabels(BaseCanvas.texts[9], BaseCanvas.texts[10]);
        }
    }

    private void drawSplash() {
        final Graphics graphics = GMIDlet.graphics;
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        // Anchor 20 (top and left) at one line height above the bottom edge puts the text in the
        // bottom-left corner.
        FontLoader.drawString(2, BaseCanvas.texts[16], 0, BaseCanvas.screenHeight - FontLoader.lineHeight(2), 20);
    }

    /**
     * Special screens take keys before the base list navigation. Each handler returns true when it
     * used the key, and only then is the base handler skipped.
     */
    public final void handleKey(final ListMenu widget, final int key) {
        if (widget == this.finalScreen) {
            // Keys the message layer consumes do nothing else; any other key leaves the final
            // screen.
            if (GameCanvas.handleDialogKey(key)) {
                return;
            }
            if (this.returnScreen != null) {
                this.setActiveWidget(this.returnScreen);
            }
            else {
                this.handleAction(this.finalScreen.leftItem, this.finalScreen);
            }
            return;
        }
        else if (widget == this.levelCompleteScreen) {
            if (GameCanvas.handleDialogKey(key)) {
                return;
            }
            // With a new unlocked slot, the first key shows message 40 and the second continues to
            // the next level.
            if (GameSettings.newUnitSlot != -1 && !this.confirmPending) {
                this.confirmPending = true;
                GameCanvas.showDialog(40);
            }
            else {
                this.handleAction(this.storyContinueButton, this.levelCompleteScreen);
            }
            return;
        }
        else {
            if (widget == this.levelPageScreen && this.handlePageKey(key)) {
                return;
            }
            if (widget == this.unitScreen && this.handleSlotKey(key)) {
                return;
            }
            if (widget == this.customScreen && this.handleSettingKey(key)) {
                return;
            }
            if (widget == this.scoreScreen && this.nameEditing && this.handleNameKey(key)) {
                return;
            }
            if (widget == this.wallpaperPreviewScreen && this.handleWallpaperKey(key)) {
                return;
            }
            if (widget == this.dialogBrowserScreen && this.handleDialogBrowserKey(key)) {
                return;
            }
            // While the dialog shows, action 6 declines into the phase-6 game and action 7 runs
            // the pending button and stops future dialogs. Every other key is swallowed.
            if (widget == this.playMenuScreen && this.confirmShown) {
                final int action = BaseCanvas.mapKeyAction(key);
                if (action == 6) {
                    this.handleAction(this.tutorialButton, widget);
                    this.confirmShown = false;
                }
                else if (action == 7) {
                    this.handleAction(this.pendingButton, widget);
                    this.confirmShown = false;
                    GMIDlet.setSetting(64, 0);
                    this.saveOptions();
                }
                return;
            }
            super.handleKey(widget, key);
            return;
        }
    }

    /**
     * Reads images.length images one after another from a single resource stream. A read failure
     * stops the loop, leaving the later entries as they were.
     */
    public final void loadImages(final String path, final Image[] images) {
        final InputStream stream = this.getClass().getResourceAsStream(path);
        new StringBuffer().append("missing ").append(path).toString();
        try {
            final DataInputStream dataInputStream = new DataInputStream(stream);
            for (int i = 0; i < images.length; ++i) {
                images[i] = GMIDlet.readImage(dataInputStream, -1);
            }
        }
        catch (Exception ex) {
        }
        finally {
            try {
                stream.close();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Centres the selected wallpaper. For a locked one, the lock text blinks beneath it on frames
     * where bit 2 is set, four on and four off. Arrows show while there are wallpapers to either
     * side.
     */
    private void drawWallpaper() {
        final Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        final int index = GameSettings.wallpaperIndex % GameSettings.wallpaperImages.length;
        final Image image = GameSettings.wallpaperImages[index];
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int x = (BaseCanvas.screenWidth - width) / 2;
        final int y = (BaseCanvas.screenHeight - height) / 2;
        graphics.setColor(16711680);
        graphics.drawImage(image, x, y, 0);
        final int textY = y + (height + FontLoader.lineHeight(0) / 2);
        if (GameSettings.wallpaperIndex >= GameSettings.unlockTier && (GameSettings.frameCounter & 0x4) != 0x0) {
            FontLoader.drawString(0, BaseCanvas.texts[43], BaseCanvas.screenWidth / 2, textY, 17);
        }
        drawArrows(false, false, GameSettings.wallpaperIndex > 0, GameSettings.wallpaperIndex < 2);
    }

    /**
     * Left and right move within 0 to 2; other keys go on to normal handling.
     */
    private boolean handleWallpaperKey(final int key) {
        switch (BaseCanvas.mapKeyAction(key)) {
            case 2: {
                GameSettings.wallpaperIndex = clampValue(GameSettings.wallpaperIndex - 1, 0, 2);
                return true;
            }
            case 3: {
                GameSettings.wallpaperIndex = clampValue(GameSettings.wallpaperIndex + 1, 0, 2);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Key code 11 leaves the dialog browser. Any key the message layer does not consume is treated
     * as action 3 and advances to the next dialog, so the dialogs can be read by pressing any key.
     */
    private boolean handleDialogBrowserKey(final int key) {
        if (key == GMIDlet.keyCodes[11]) {
            GameCanvas.showDialog(-1);
            this.setActiveWidget(this.titleWidget);
            return true;
        }
        int action = BaseCanvas.mapKeyAction(key);
        if (!GameCanvas.handleDialogKey(key)) {
            action = 3;
        }
        switch (action) {
            case 2: {
                this.dialogIndex = clampValue(this.dialogIndex - 1, 0, 47);
                GameCanvas.showDialog(this.dialogIndex);
                return true;
            }
            case 3: {
                this.dialogIndex = clampValue(this.dialogIndex + 1, 0, 47);
                GameCanvas.showDialog(this.dialogIndex);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Fills the area between the top and bottom 8 px bars with tiles. When asked, it draws the
     * level's element sprite in the bottom-left corner and the unit's in the top-right, then the
     * frame bars.
     */
    public static final void drawLevelPreview(final boolean drawElements) {
        final Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        GameCanvas.drawFrame(0, 8, BaseCanvas.screenWidth, BaseCanvas.screenHeight - 16);
        if (drawElements) {
            final int levelElement = GameCanvas.siteElement[GameSettings.selectedIndex];
            final int unitElement = GameCanvas.unitElement[GameSettings.selectedSlot];
            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            final Sprite elementSprite = GameCanvas.acquireSprite(35);
            final int top = 0 - elementSprite.getTop();
            elementSprite.imageBase = unitElement;
            elementSprite.forcedDirection = 1;
            elementSprite.draw(BaseCanvas.screenWidth, top);
            final int bottom = BaseCanvas.screenHeight - elementSprite.getBottom();
            elementSprite.imageBase = levelElement;
            elementSprite.forcedDirection = 3;
            elementSprite.draw(0, bottom);
        }
        drawBackgroundBars(true, true);
    }

    /**
     * drawTop draws the top bar and drawBottom the bottom one. Corner pieces are mirrored with
     * directions 1 and 3. The middle is a slice of variant 1 stretched across the gap, drawn only
     * when the screen is wider than two corners; for example, width 176 with 40 px corners leaves
     * 96 px.
     */
    private static void drawBackgroundBars(final boolean drawTop, final boolean drawBottom) {
        final Graphics graphics = GMIDlet.graphics;
        final Sprite bottomSprite = GameCanvas.acquireSprite(33);
        bottomSprite.selectVariant(0, 0);
        final Sprite topSprite = GameCanvas.acquireSprite(32);
        topSprite.selectVariant(0, 0);
        final int cornerWidth = bottomSprite.getWidth();
        final int middleWidth = BaseCanvas.screenWidth - 2 * cornerWidth;
        if (drawBottom) {
            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            bottomSprite.forcedDirection = 1;
            bottomSprite.draw(0, BaseCanvas.screenHeight);
            bottomSprite.forcedDirection = 3;
            bottomSprite.draw(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            if (middleWidth > 0) {
                bottomSprite.selectVariant(0, 1);
                bottomSprite.getFragmentRegion(0, GameSettings.sliceBounds);
                final int sliceHeight = GameSettings.sliceBounds[3];
                BaseCanvas.drawImage(cornerWidth, BaseCanvas.screenHeight - sliceHeight, middleWidth, sliceHeight, bottomSprite.getFragmentImage(0), GameSettings.sliceBounds[0], GameSettings.sliceBounds[1], GameSettings.sliceBounds[2], GameSettings.sliceBounds[3]);
            }
        }
        if (drawTop) {
            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            topSprite.forcedDirection = 1;
            topSprite.draw(0, 0);
            topSprite.forcedDirection = 3;
            topSprite.draw(BaseCanvas.screenWidth, 0);
            if (middleWidth > 0) {
                topSprite.selectVariant(0, 1);
                topSprite.getFragmentRegion(0, GameSettings.sliceBounds);
                BaseCanvas.drawImage(cornerWidth, 0, middleWidth, GameSettings.sliceBounds[3], topSprite.getFragmentImage(0), GameSettings.sliceBounds[0], GameSettings.sliceBounds[1], GameSettings.sliceBounds[2], GameSettings.sliceBounds[3]);
            }
        }
    }

    private void drawUnitInfo(final int healthDelta, final int attackDelta, final int defenseDelta) {
        final Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        // Locked means the slot's bit is clear in activeMask during phase 3, or in unlockedBits
        // otherwise.
        final boolean locked = (((GameSettings.phase == 3) ? GameSettings.activeMask : GameSettings.unlockedBits) & 1 << GameSettings.selectedSlot) == 0;
        // The unit sprite cycles through nine ids by slot. The last level index always uses sprite
        // 52 instead.
        int spriteId = 20 + GameSettings.selectedSlot % 9;
        if (GameSettings.selectedIndex == GameCanvas.siteElement.length - 1) {
            spriteId = 52;
        }
        final Sprite unitSprite = GameCanvas.acquireSprite(spriteId);
        final int radiusX = this.portraitFrame.getRight() - 1;
        final int radiusY = this.portraitFrame.getBottom() - 1;
        this.panelPieceSprite.forcedDirection = 3;
        this.panelPieceSprite.selectVariant(0, 0);
        this.panelPieceSprite.draw(0, 45);
        // A locked unit shows a disc coloured by its element; an unlocked one shows the portrait
        // frame with the unit on top.
        final int element = GameCanvas.unitElement[GameSettings.selectedSlot];
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        if (locked) {
            graphics.setColor(GameSettings.elementColors[element]);
            graphics.fillArc(36 - radiusX, 45 - radiusY, 2 * radiusX, 2 * radiusY, 0, 360);
            unitSprite.selectVariant(3, 0);
            unitSprite.draw(36, 45);
            final Sprite elementSprite = GameCanvas.acquireSprite(59);
            elementSprite.imageBase = element;
            elementSprite.selectVariant(0, 0);
            elementSprite.draw(36, 45);
            this.portraitFrame.draw(36, 45);
        }
        else {
            final Sprite elementSprite = GameCanvas.acquireSprite(59);
            elementSprite.imageBase = element;
            elementSprite.selectVariant(0, 1);
            elementSprite.draw(36, 45);
            this.portraitFrame.draw(36, 45);
            unitSprite.selectVariant(0, 0);
            unitSprite.draw(36, 45);
        }
        final int textY = 45 - radiusY - 4;
        final int textX = 36 + radiusX + 16;
        // Stats are the table value plus the passed deltas, plus the run's offsets in phase 3.
        int health = healthDelta + GameCanvas.unitHealth[GameSettings.selectedSlot];
        int attack = attackDelta + GameCanvas.unitAttack[GameSettings.selectedSlot];
        int defense = defenseDelta + GameCanvas.unitDefense[GameSettings.selectedSlot];
        if (GameSettings.phase == 3) {
            health += GameSettings.unitHealthBonus[GameSettings.selectedSlot];
            attack += GameSettings.unitAttackBonus[GameSettings.selectedSlot];
            defense += GameSettings.unitDefenseBonus[GameSettings.selectedSlot];
        }
        // Bars take 70% of the width right of the portrait. Example: screen 176 and portrait
        // radius 20 give x 72 and width 70*104/100 = 72.
        final int barWidth = 70 * (BaseCanvas.screenWidth - textX) / 100;
        final int barHeight = GMIDlet.imageHeight(13);
        final int lineHeight = FontLoader.lineHeight(3);
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        FontLoader.drawString(3, GameSettings.textStrings[15], textX, textY + 3, 20);
        final int attackBarY = textY + lineHeight;
        // The three bars show the second stat out of 250, the first out of 300 and the third out
        // of 200, in that order.
        GameCanvas.drawProgressBar(graphics, textX, attackBarY, barWidth, barHeight, GMIDlet.images[13], GMIDlet.images[14], attack, 250);
        final int healthLabelY = attackBarY + (barHeight + 1);
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        FontLoader.drawString(3, GameSettings.textStrings[14], textX, healthLabelY + 3, 20);
        final int healthBarY = healthLabelY + lineHeight;
        GameCanvas.drawProgressBar(graphics, textX, healthBarY, barWidth, barHeight, GMIDlet.images[15], GMIDlet.images[16], health, 300);
        final int defenseLabelY = healthBarY + (barHeight + 1);
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        FontLoader.drawString(3, GameSettings.textStrings[16], textX, defenseLabelY + 3, 20);
        GameCanvas.drawProgressBar(graphics, textX, defenseLabelY + lineHeight, barWidth, barHeight, GMIDlet.images[17], GMIDlet.images[18], defense, 200);
    }

    /**
     * Shows the level's opponent in the bottom-right panel with two bars and no third.
     */
    private void drawEnemyInfo(final int enemy) {
        this.drawUnitPanel(GameCanvas.acquireSprite(17 + enemy % 3), GameCanvas.siteElement[GameSettings.selectedIndex], GameCanvas.enemyBaseHealth[enemy], GameCanvas.enemyBaseAttack[enemy], -1, 0);
    }

    /**
     * Mirror of drawUnitInfo anchored at the bottom-right, with the text column to the left of
     * the portrait. defense = -1 leaves out the third bar, and offsetY moves the whole panel
     * vertically.
     */
    private void drawUnitPanel(final Sprite sprite, final int element, final int health, final int attack, final int defense, final int offsetY) {
        final Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        final int centerX = BaseCanvas.screenWidth - 36;
        final int centerY = BaseCanvas.screenHeight - 45 + offsetY;
        final int radiusX = this.portraitFrame.getRight() - 1;
        final int radiusY = this.portraitFrame.getBottom() - 1;
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        this.panelPieceSprite.forcedDirection = 1;
        this.panelPieceSprite.selectVariant(0, 0);
        this.panelPieceSprite.draw(BaseCanvas.screenWidth, centerY);
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        final Sprite elementSprite = GameCanvas.acquireSprite(59);
        elementSprite.imageBase = element;
        elementSprite.selectVariant(0, 1);
        elementSprite.draw(centerX, centerY);
        this.portraitFrame.draw(centerX, centerY);
        sprite.selectVariant(0, 0);
        sprite.draw(centerX, centerY);
        final int textY = centerY - radiusY - 4;
        // Example: screen 176 and radius 20 give space 104, bar width 72 and text x 32.
        final int columnWidth = centerX - radiusX - 16;
        final int barWidth = 70 * columnWidth / 100;
        final int textX = columnWidth - barWidth;
        final int barHeight = GMIDlet.imageHeight(13);
        final int lineHeight = FontLoader.lineHeight(3);
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        FontLoader.drawString(3, GameSettings.textStrings[15], textX, textY + 3, 20);
        final int attackBarY = textY + lineHeight;
        GameCanvas.drawProgressBar(graphics, textX, attackBarY, barWidth, barHeight, GMIDlet.images[13], GMIDlet.images[14], attack, 250);
        final int healthLabelY = attackBarY + (barHeight + 1);
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        FontLoader.drawString(3, GameSettings.textStrings[14], textX, healthLabelY + 3, 20);
        final int healthBarY = healthLabelY + lineHeight;
        GameCanvas.drawProgressBar(graphics, textX, healthBarY, barWidth, barHeight, GMIDlet.images[15], GMIDlet.images[16], health, 300);
        final int defenseLabelY = healthBarY + (barHeight + 1);
        if (defense != -1) {
            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            FontLoader.drawString(3, GameSettings.textStrings[16], textX, defenseLabelY + 3, 20);
            GameCanvas.drawProgressBar(graphics, textX, defenseLabelY + lineHeight, barWidth, barHeight, GMIDlet.images[17], GMIDlet.images[18], defense, 200);
        }
    }

    /**
     * Draws text entry textIndex wrapped to 80% of the screen width, centred below the two title
     * rows. Wrapping reruns only when textIndex changes.
     */
    private void drawDescription(final int textIndex) {
        final Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        final int bottom = this.portraitFrame.getBottom();
        this.panelPieceSprite.selectVariant(0, 7);
        final int height = this.panelPieceSprite.getHeight();
        // Distance from the portrait centre row down past the nav panel (variant 7's height) plus
        // gaps, then two title rows of image 19.
        final int titleY = 45 + bottom + 8 + height + 4;
        final int titleBottom = titleY + 2 * GMIDlet.images[19].getHeight();
        final int centerX = BaseCanvas.screenWidth / 2;
        int y = titleBottom + 4;
        final int wrapWidth = BaseCanvas.screenWidth * 80 / 100;
        if (this.cachedIndex != textIndex) {
            this.cachedIndex = textIndex;
            this.wrappedLines = ListMenu.wrapText(GameSettings.textStrings[textIndex], wrapWidth, 2);
        }
        final int lineHeight = FontLoader.lineHeight(2);
        for (int i = 0; i < this.wrappedLines.length; ++i) {
            FontLoader.drawString(2, this.wrappedLines[i], centerX, y, 17);
            y += lineHeight;
        }
    }

    /**
     * Top-left panel for a level: a black disc, its sprite, then its name and theme name as label
     * and value pairs.
     */
    private void drawLevelDetail(final int level) {
        final Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        final Sprite levelSprite = GameCanvas.acquireSprite(GameCanvas.siteSprite[level]);
        final int radiusX = this.portraitFrame.getRight() - 1;
        final int radiusY = this.portraitFrame.getBottom() - 1;
        this.panelPieceSprite.forcedDirection = 3;
        this.panelPieceSprite.selectVariant(0, 0);
        this.panelPieceSprite.draw(0, 45);
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillArc(36 - radiusX, 45 - radiusY, 2 * radiusX, 2 * radiusY, 0, 360);
        this.portraitFrame.draw(36, 45);
        levelSprite.draw(36, 45);
        final int textY = 45 - radiusY;
        final int textX = 36 + radiusX + 16;
        final int labelHeight = FontLoader.lineHeight(3);
        final int valueHeight = FontLoader.lineHeight(2);
        FontLoader.drawString(3, GameSettings.textStrings[17], textX, textY, 20);
        FontLoader.drawString(2, GameCanvas.siteNames[level], textX, textY + labelHeight, 20);
        FontLoader.drawString(3, GameSettings.textStrings[18], textX, textY + labelHeight + valueHeight, 20);
        FontLoader.drawString(2, GameSettings.elementNames[GameCanvas.siteElement[level]], textX, textY + labelHeight + valueHeight + labelHeight, 20);
    }

    /**
     * Side arrows animate where movement is possible and show a still panel piece otherwise. The
     * optional text is centred vertically in the panel.
     */
    private void drawNavPanel(final boolean canGoLeft, final boolean canGoRight, final String text) {
        final Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        final int panelY = 45 + this.portraitFrame.getBottom() + 8;
        this.panelPieceSprite.selectVariant(0, 6);
        this.navArrowSprite.update();
        if (canGoLeft) {
            this.navArrowSprite.forcedDirection = 1;
            this.navArrowSprite.draw(0, panelY);
        }
        else {
            this.panelPieceSprite.forcedDirection = 1;
            this.panelPieceSprite.draw(0, panelY);
        }
        if (canGoRight) {
            this.navArrowSprite.forcedDirection = 3;
            this.navArrowSprite.draw(BaseCanvas.screenWidth, panelY);
        }
        else {
            this.panelPieceSprite.forcedDirection = 3;
            this.panelPieceSprite.draw(BaseCanvas.screenWidth, panelY);
        }
        if (text != null) {
            final int textOffset = (this.panelPieceSprite.getHeight() - FontLoader.lineHeight(0)) / 2;
            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            FontLoader.drawString(0, text, BaseCanvas.screenWidth / 2, panelY + textOffset, 17);
        }
    }

    /**
     * Two rows of image 19 stretched across the screen: left text on the first row, right-aligned
     * text on the second. It returns the last pixel row used, and offsetY moves the block
     * vertically.
     */
    private int drawTitleBar(final String leftText, final String rightText, final int offsetY) {
        final Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        final int bottom = this.portraitFrame.getBottom();
        this.panelPieceSprite.selectVariant(0, 7);
        final int height = this.panelPieceSprite.getHeight();
        final int firstRowY = 45 + bottom + 8 + height + 4 + offsetY;
        final Image image = GMIDlet.images[19];
        final int rowHeight = image.getHeight();
        BaseCanvas.drawImage(0, firstRowY, BaseCanvas.screenWidth, rowHeight, image);
        final int secondRowY = firstRowY + rowHeight;
        BaseCanvas.drawImage(0, secondRowY, BaseCanvas.screenWidth, rowHeight, image);
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        final int textOffset = (rowHeight - FontLoader.lineHeight(2)) / 2 + 1;
        if (leftText != null) {
            FontLoader.drawString(2, leftText, 2, firstRowY + textOffset, 20);
        }
        if (rightText != null) {
            FontLoader.drawString(2, rightText, BaseCanvas.screenWidth - 2, secondRowY + textOffset, 24);
        }
        return secondRowY + rowHeight - 1;
    }

    private void drawLevelPage() {
        this.portraitFrame.update();
        this.drawLevelDetail(GameSettings.selectedIndex);
        this.drawEnemyInfo(Math.max(0, GameCanvas.siteEnemy[GameSettings.selectedIndex]));
        int lastAvailable;
        // The pre-decrement starts the search at length - 2, so the final entry is never a browse
        // target. An available entry must exist below it.
        for (lastAvailable = GameCanvas.siteNames.length - 1; !this.isLevelAvailable(--lastAvailable);) {}
        this.drawNavPanel(GameSettings.selectedIndex > 1, GameSettings.selectedIndex < lastAvailable, GameSettings.textStrings[30]);
        this.drawTitleBar(GameCanvas.siteNames[GameSettings.selectedIndex], GameCanvas.enemyNames[Math.max(0, GameCanvas.siteEnemy[GameSettings.selectedIndex])], 0);
    }

    /**
     * Left and right step to the nearest level with an opponent, within the same bound
     * drawLevelPage uses for its arrows. Demo builds cannot browse.
     */
    private boolean handlePageKey(final int key) {
        if (BaseCanvas.demo) {
            return false;
        }
        int lastAvailable;
        for (lastAvailable = GameCanvas.siteNames.length - 1; !this.isLevelAvailable(--lastAvailable);) {}
        switch (BaseCanvas.mapKeyAction(key)) {
            case 2: {
                if (GameSettings.selectedIndex > 1) {
                    while (!this.isLevelAvailable(--GameSettings.selectedIndex)) {}
                }
                return true;
            }
            case 3: {
                if (GameSettings.selectedIndex < lastAvailable) {
                    while (!this.isLevelAvailable(++GameSettings.selectedIndex)) {}
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * A level counts as available when it has an opponent entry.
     */
    private boolean isLevelAvailable(final int level) {
        return GameCanvas.siteEnemy[level] != -1;
    }

    /**
     * Returns the last index whose stage equals stage, or max when that is larger or nothing
     * matches. Example: stages {0,0,1,1} with stage = 1 and max = 1 gives 3.
     */
    private int findLevelIndex(final int stage, int max) {
        for (int length = GameCanvas.siteStage.length, i = 0; i < length; ++i) {
            if (stage == GameCanvas.siteStage[i]) {
                max = Math.max(max, i);
            }
        }
        return max;
    }

    /**
     * True when the level has no opponent or the unit's element matches the level's.
     */
    private boolean isElementMatch() {
        return GameCanvas.siteEnemy[GameSettings.selectedIndex] == -1 || GameCanvas.siteElement[GameSettings.selectedIndex] == GameCanvas.unitElement[GameSettings.selectedSlot];
    }

    private void drawUnitChoice() {
        final String unitName = GameCanvas.unitNames[GameSettings.selectedSlot];
        String enemyName = null;
        this.portraitFrame.update();
        this.drawUnitInfo(0, 0, 0);
        String message = null;
        // Phase 4 shows neither an opponent nor a description. Otherwise a level with an opponent
        // shows it and the match text; one without shows its description text, if any.
        if (GameSettings.phase != 4) {
            final int enemy = GameCanvas.siteEnemy[GameSettings.selectedIndex];
            if (enemy != -1) {
                enemyName = GameCanvas.enemyNames[enemy];
                this.drawEnemyInfo(enemy);
                if (!GameSettings.anyElementCheat) {
                    message = ((GameCanvas.siteElement[GameSettings.selectedIndex] == GameCanvas.unitElement[GameSettings.selectedSlot]) ? GameSettings.textStrings[19] : GameSettings.textStrings[20]);
                }
            }
            else {
                final int description = GameCanvas.siteDescription[GameSettings.selectedIndex];
                if (description != -1) {
                    this.drawDescription(21 + description);
                }
            }
        }
        // A locked unit replaces any other text with the lock message.
        if ((((GameSettings.phase == 3) ? GameSettings.activeMask : GameSettings.unlockedBits) & 1 << GameSettings.selectedSlot) == 0) {
            message = BaseCanvas.texts[43];
        }
        // The right arrow stops at length - 2, the same bound handleSlotKey uses, so the summed
        // final slot is never chosen by hand.
        this.drawNavPanel(GameSettings.selectedSlot > 0, GameSettings.selectedSlot < GameCanvas.unitNames.length - 1 - 1, message);
        this.drawTitleBar(unitName, enemyName, 0);
    }

    private void drawLevelComplete() {
        this.portraitFrame.update();
        final String unitName = GameCanvas.unitNames[GameSettings.selectedSlot];
        String newUnitName = null;
        int healthDelta = 0;
        int attackDelta = 0;
        int defenseDelta = 0;
        // On frames where bit 1 is set, each stat just raised is drawn minus its gain, so the bars
        // flicker between the old and new values.
        if ((GameSettings.frameCounter & 2) != 0x0) {
            // blink the stat bonuses just earned
            final int flags = BoardScreen.flags;
            final byte[] bonuses = GameCanvas.levelStatBonuses[BoardScreen.currentLevel];
            if ((flags & 0x2) != 0x0) {
                healthDelta = -bonuses[1];
            }
            if ((flags & 0x1) != 0x0) {
                attackDelta = -bonuses[0];
            }
            if ((flags & 0x8) != 0x0) {
                defenseDelta = -bonuses[3];
            }
        }
        this.drawUnitInfo(healthDelta, attackDelta, defenseDelta);
        this.panelPieceSprite.selectVariant(0, 7);
        // Half of 8 plus the panel height lifts both the new-unit panel and the title bar to make
        // room for the message.
        final int lift = (8 + this.panelPieceSprite.getHeight()) / 2;
        if (GameSettings.newUnitSlot != -1) {
            newUnitName = GameCanvas.unitNames[GameSettings.newUnitSlot];
            final int unit = GameSettings.newUnitSlot;
            this.drawUnitPanel(GameCanvas.acquireSprite(20 + unit % 9), GameCanvas.unitElement[unit], GameCanvas.unitHealth[unit], GameCanvas.unitAttack[unit], GameCanvas.unitDefense[unit], -lift);
        }
        final int titleBottom = this.drawTitleBar(unitName, newUnitName, -lift);
        // Message 40 is pinned to the title bar's bottom edge.
        if (GameCanvas.activeDialog == 40) {
            GameCanvas.leftPortraitY = titleBottom;
            GameCanvas.rightPortraitY = titleBottom;
        }
        GameCanvas.drawDialogPanels();
        GameCanvas.drawSoftKeyLabels(null, BaseCanvas.texts[38]);
    }

    /**
     * The last unit index is excluded; fillFinalUnit fills it.
     */
    private boolean handleSlotKey(final int key) {
        final int last = GameCanvas.unitNames.length - 1 - 1;
        switch (BaseCanvas.mapKeyAction(key)) {
            case 2: {
                GameSettings.selectedSlot = clampValue(GameSettings.selectedSlot - 1, 0, last);
                return true;
            }
            case 3: {
                GameSettings.selectedSlot = clampValue(GameSettings.selectedSlot + 1, 0, last);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * One label, value and bar per setting, with the selected row drawn in the alternate bar
     * images. Each row takes one line plus the bar height plus 4 px.
     */
    private void drawSettingsList() {
        FontLoader.drawString(0, GameSettings.textStrings[9], BaseCanvas.screenWidth / 2, 20, 17);
        int y = 20 + FontLoader.lineHeight(0);
        final int barWidth = 60 * BaseCanvas.screenWidth / 100;
        final int barHeight = GMIDlet.imageHeight(13);
        final int x = (BaseCanvas.screenWidth - barWidth) / 2;
        y += 4;
        final int lineHeight = FontLoader.lineHeight(3);
        final Graphics graphics = GMIDlet.graphics;
        for (int i = 0; i < 4; ++i) {
            final String label = GameSettings.textStrings[10 + i];
            final int value = GameSettings.settingValues[i];
            final int max = GameSettings.settingMaxs[i];
            Image barBack = GMIDlet.images[17];
            Image barFill = GMIDlet.images[18];
            if (i == this.settingIndex) {
                barBack = GMIDlet.images[15];
                barFill = GMIDlet.images[16];
            }
            final boolean percent = i == 2;
            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            final int valueX = x + barWidth;
            FontLoader.drawString(3, label, x, y, 20);
            // The value is right-aligned at the bar's end and the percent sign left-aligned there,
            // so it follows the number.
            FontLoader.drawNumber(3, value, valueX, y, 24);
            if (percent) {
                FontLoader.drawString(3, "%", valueX, y, 20);
            }
            y += lineHeight;
            GameCanvas.drawProgressBar(graphics, x, y, barWidth, barHeight, barBack, barFill, value, max);
            y += barHeight + 4;
        }
    }

    /**
     * Left and right change the selected value inside its range, and up and down move between rows
     * 0 to 3. Example: value 11 with maximum 11 stays 11 on right.
     */
    private boolean handleSettingKey(final int key) {
        final int value = GameSettings.settingValues[this.settingIndex];
        final int min = GameSettings.settingMins[this.settingIndex];
        final int max = GameSettings.settingMaxs[this.settingIndex];
        switch (BaseCanvas.mapKeyAction(key)) {
            case 2: {
                GameSettings.settingValues[this.settingIndex] = Math.max(min, Math.min(max, value - 1));
                return true;
            }
            case 3: {
                GameSettings.settingValues[this.settingIndex] = Math.max(min, Math.min(max, value + 1));
                return true;
            }
            case 4: {
                this.settingIndex = Math.max(0, this.settingIndex - 1);
                return true;
            }
            case 5: {
                this.settingIndex = Math.min(3, this.settingIndex + 1);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Starts a one-character name "A".
     */
    private void resetNameInput() {
        this.nameLength = 0;
        this.nameChars[0] = 'A';
    }

    /**
     * Left deletes the last character, right appends an 'A' up to seven characters, up and down
     * cycle the current letter through A to Z. Action 6 stores the name in the pending row, ends
     * editing, restores the back item and saves. Every key, including action 7, is consumed.
     */
    private boolean handleNameKey(final int key) {
        boolean handled = false;
        switch (BaseCanvas.mapKeyAction(key)) {
            case 2: {
                if (this.nameLength > 0) {
                    --this.nameLength;
                }
                handled = true;
                break;
            }
            case 3: {
                if (this.nameLength < 6) {
                    this.nameChars[++this.nameLength] = 'A';
                }
                handled = true;
                break;
            }
            case 4: {
                this.nameChars[this.nameLength] = (char)wrapValue(this.nameChars[this.nameLength] - 1, 65, 90);
                handled = true;
                break;
            }
            case 5: {
                this.nameChars[this.nameLength] = (char)wrapValue(this.nameChars[this.nameLength] + 1, 65, 90);
                handled = true;
                break;
            }
            case 6: {
                final String name = new String(this.nameChars, 0, this.nameLength + 1);
                GameSettings.nameTable[this.tableIndex][this.nameCursor] = name;
                this.nameEditing = false;
                this.scoreScreen.rightItem = this.menuToTitle;
                this.scoreScreen.leftItem = null;
                this.scoreScreen.updateLabels();
                this.saveHighScores();
                handled = true;
                break;
            }
            case 7: {
                handled = true;
                break;
            }
            default: {
                handled = true;
                break;
            }
        }
        return handled;
    }

    /**
     * Draws the finished characters, then the one being edited blinking on five of every eight
     * frames.
     */
    private void drawNameCursor() {
        FontLoader.drawChars(0, this.nameChars, 0, this.nameLength, this.cursorX, this.cursorY, 20);
        if ((GameSettings.frameCounter & 0x7) > 2) {
            FontLoader.drawChars(0, this.nameChars, this.nameLength, 1, this.cursorX + FontLoader.stringWidth(0, this.nameChars, this.nameLength), this.cursorY, 20);
        }
    }

    /**
     * Draws rows until the first empty one. While editing, the pending row's position is recorded
     * for drawNameCursor, which draws the typed name over that row's empty placeholder.
     */
    private void drawScoreList() {
        int y = 10;
        if ((this.scoreScreen.flags & 0x1) != 0x0) {
            y = 10 + this.headerHeight;
        }
        FontLoader.drawString(1, BaseCanvas.texts[32], BaseCanvas.screenWidth / 2, y, 17);
        y += FontLoader.lineHeight(1) + 2;
        final int scoreX = BaseCanvas.screenWidth - 10;
        final int rowHeight = FontLoader.lineHeight(0) + 2;
        for (int i = 0; i < 6; ++i) {
            final String name = GameSettings.nameTable[this.tableIndex][i];
            final String score = GameSettings.scoreText[this.tableIndex][i];
            if (name == null || score == null) {
                break;
            }
            if (this.nameEditing && i == this.nameCursor) {
                this.cursorX = 10;
                this.cursorY = y;
            }
            FontLoader.drawString(0, name, 10, y, 20);
            FontLoader.drawString(0, score, scoreX, y, 24);
            y += rowHeight;
        }
        if (this.nameEditing) {
            this.drawNameCursor();
        }
    }

    /**
     * Returns the row the score took, or -1. Scores of zero or below never enter. Empty rows hold
     * 0, so any positive score reaches the first empty row at the latest.
     */
    private int insertScore(final int score) {
        if (score <= 0) {
            return -1;
        }
        for (int i = 0; i < 6; ++i) {
            // Example: absolute scores 14000, 8000, 4000 and score = 5000 match at row 2. Rows 2
            // to 4 shift down, the last row is dropped, and row 2 gets an empty name.
            if (score >= Math.abs(GameSettings.scoreTable[this.tableIndex][i])) {
                if (i != 5) {
                    System.arraycopy(GameSettings.nameTable[this.tableIndex], i, GameSettings.nameTable[this.tableIndex], i + 1, 6 - i - 1);
                    System.arraycopy(GameSettings.scoreTable[this.tableIndex], i, GameSettings.scoreTable[this.tableIndex], i + 1, 6 - i - 1);
                    System.arraycopy(GameSettings.scoreText[this.tableIndex], i, GameSettings.scoreText[this.tableIndex], i + 1, 6 - i - 1);
                }
                GameSettings.nameTable[this.tableIndex][i] = "";
                GameSettings.scoreTable[this.tableIndex][i] = score;
                GameSettings.scoreText[this.tableIndex][i] = Integer.toString(score);
                return i;
            }
        }
        return -1;
    }

    /**
     * Hands out one of the two shared game screens and records the view it belongs to.
     */
    public final GameCanvas createScreen() {
        GameCanvas screen;
        if (GameSettings.viewMode == 1) {
            screen = GameSettings.mapScreen;
            this.setViewMode(3, true);
        }
        else {
            screen = GameSettings.boardScreen;
            this.setViewMode(2, true);
        }
        return screen;
    }

    /**
     * Called when a game ends. In phase 3 it updates progress, then saves if anything changed,
     * then picks the next screen: final score entry, the title, the map, unit choice, a score
     * table or the level-complete screen.
     */
    public final void returnToTitle() {
        this.setViewMode(1, true);
        boolean save = false;
        boolean finished = false;
        boolean bonus = false;
        GameSettings.newUnitSlot = -1;
        if (GameSettings.phase == 3) {
            if (GameSettings.storyStarted == 0) {
                save = true;
                GameSettings.storyStarted = 1;
            }
            GameSettings.selectedIndex = PlayScreen.selectedIndex;
            final boolean hasOpponent = GameCanvas.siteEnemy[GameSettings.selectedIndex] >= 0;
            // A level without an opponent, played on the board, counts as played.
            if (!hasOpponent && GameSettings.viewMode == 0) {
                save = true;
                GameSettings.playCounts[GameSettings.selectedIndex]++;
                // Exit code 3 comes from the in-game quit button, so a quit level counts as played
                // but unlocks nothing.
                if (GameCanvas.exitCode != 3) {
                    final boolean unitFound = (BoardScreen.flags & 0x10) != 0x0;
                    final int slot = GameCanvas.levelUnitSlot[BoardScreen.currentLevel];
                    // Flag 0x10 unlocks the level's unit slot, once. Example:
                    // stage 4 then raises currentLevel to at least 5, capped at levelCount.
                    if (unitFound && (GameSettings.activeMask & 1 << slot) == 0x0) {
                        GameSettings.activeMask |= 1 << slot;
                        GameSettings.unlockedBits |= GameSettings.activeMask;
                        GameSettings.newUnitSlot = slot;
                        final int stage = GameCanvas.siteStage[PlayScreen.selectedIndex];
                        GameSettings.currentLevel = Math.max(GameSettings.currentLevel, Math.min(GameSettings.levelCount, stage + 1));
                    }
                    bonus = (BoardScreen.flags & 0xB) != 0x0;
                }
            }
            // On exit code 1 a board game adds its score to storyScore, and levels with an
            // opponent advance by one.
            if (GameSettings.viewMode == 0 && GameCanvas.exitCode == 1) {
                save = true;
                if (hasOpponent) {
                    GameSettings.currentLevel = Math.min(GameSettings.levelCount, GameSettings.currentLevel + 1);
                }
                GameSettings.storyScore += GameCanvas.score;
            }
            // On the map, exit code 1 advances past the stage only once slots 0 to 2 are all
            // active.
            if (GameSettings.viewMode == 1 && GameCanvas.exitCode == 1 && !hasOpponent && (GameSettings.activeMask & 0x7) == 0x7) {
                save = true;
                final int stage = GameCanvas.siteStage[PlayScreen.selectedIndex];
                GameSettings.currentLevel = Math.max(GameSettings.currentLevel, Math.min(GameSettings.levelCount, stage + 1));
            }
            finished = GameSettings.currentLevel >= GameSettings.levelCount;
            if (BaseCanvas.bonusURL != null) {
                this.updateUnlockTier();
            }
        }
        // Progress is saved after the base class returns to title, before the next screen is
        // chosen.
        super.returnToTitle();
        if (save) {
            this.saveProgress();
        }
        if (BaseCanvas.demo) {
            this.showUrlScreen();
            return;
        }
        // After the last level, the message shows on the final screen. If storyScore makes table
        // 1, the next key opens name entry; otherwise it opens the title.
        if (finished) {
            GameCanvas.showDialog(34);
            this.finalScreen.leftItem = null;
            this.returnScreen = this.titleWidget;
            this.tableIndex = 1;
            final int row = this.insertScore(GameSettings.storyScore);
            if (row != -1) {
                this.resetNameInput();
                this.nameEditing = true;
                this.nameCursor = row;
                this.scoreScreen.rightItem = null;
                this.scoreScreen.leftItem = this.nameSubmit;
                this.returnScreen = this.scoreScreen;
            }
            this.setActiveWidget(this.finalScreen);
            return;
        }
        if (GameCanvas.exitCode == 3) {
            this.setActiveWidget(this.titleWidget);
            return;
        }
        // With no bonus and no new unit, the next screen follows directly; otherwise the pause
        // panel shows first.
        if (!bonus && GameSettings.newUnitSlot == -1) {
            if (GameSettings.phase == 3) {
                if (GameSettings.viewMode == 1) {
                    GameSettings.viewMode = 0;
                    GameSettings.phase = 3;
                    GameSettings.selectedIndex = PlayScreen.selectedIndex;
                    BoardScreen.levelIndex = GameSettings.selectedIndex;
                    // The last level plays with the summed final slot, and level 0 with slot 0.
                    // Any other level opens unit choice with fight and back-to-map actions.
                    if (GameSettings.currentLevel == GameSettings.levelCount - 1) {
                        BoardScreen.unitSlot = this.fillFinalUnit();
                        this.startGame();
                        return;
                    }
                    if (GameSettings.currentLevel == 0) {
                        BoardScreen.unitSlot = 0;
                        this.startGame();
                        return;
                    }
                    this.selectCurrentSlot();
                    this.unitScreen.rightItem = this.backToMapButton;
                    this.unitScreen.leftItem = this.storyFightButton;
                    this.setActiveWidget(this.unitScreen);
                    return;
                }
                // After a board level the map resumes.
                GameSettings.viewMode = 1;
                this.startGame();
                return;
            }
            // Phase-4 scores go into table 0, with name entry when they make the list.
            if (GameSettings.phase == 4) {
                this.tableIndex = 0;
                final int row = this.insertScore(GameCanvas.score);
                if (row != -1) {
                    this.resetNameInput();
                    this.nameEditing = true;
                    this.nameCursor = row;
                    this.scoreScreen.rightItem = null;
                    this.scoreScreen.leftItem = this.nameSubmit;
                }
                else {
                    this.scoreScreen.rightItem = this.backToTitle;
                }
                this.setActiveWidget(this.scoreScreen);
                return;
            }
            // Replays the button that waited behind the confirm dialog; confirmShown lets
            // checkTutorialOffer pass during the replay.
            if (GameSettings.phase == 6) {
                this.confirmShown = true;
                this.handleAction(this.pendingButton, this.playMenuScreen);
                this.confirmShown = false;
                return;
            }
            this.setActiveWidget(this.titleWidget);
            return;
        }
        this.setActiveWidget(this.levelCompleteScreen);
        if (bonus) {
            this.confirmPending = false;
            GameCanvas.showDialog(44);
            return;
        }
        this.confirmPending = true;
        GameCanvas.showDialog(40);
    }

    /**
     * Keeps the chosen unit when its element matches the level. Otherwise it picks the first
     * active unit that matches, and leaves the slot unchanged when none does.
     */
    private void selectCurrentSlot() {
        if (GameSettings.anyElementCheat) {
            return;
        }
        final int element = GameCanvas.siteElement[GameSettings.selectedIndex];
        if (element == GameCanvas.unitElement[GameSettings.selectedSlot]) {
            return;
        }
        for (int length = GameCanvas.unitElement.length, i = 0; i < length; ++i) {
            if ((GameSettings.activeMask & 1 << i) != 0x0 && element == GameCanvas.unitElement[i]) {
                GameSettings.selectedSlot = i;
                return;
            }
        }
    }

    /**
     * Shows the language's alternate text. When a link text exists for the language, an action
     * button opens it, and back returns through backToTitle.
     */
    private void showUrlScreen() {
        final String url = BaseCanvas.demoURLs[BaseCanvas.langIndex];
        final String message = BaseCanvas.demoMessages[BaseCanvas.langIndex];
        if (url != null) {
            if (this.urlButton == null) {
                this.urlButton = this.newButton(31, 0);
            }
            this.pendingUrl = url;
            (this.urlScreen = this.buildLabelScreen(message, this.urlButton, this.backToTitle)).flags |= 0x1;
            this.setActiveWidget(this.urlScreen);
            return;
        }
        this.setActiveWidget(this.buildLabelScreen(message, null, this.backToTitle));
    }

    /**
     * Tiers only rise. Example: currentLevel 9 passes the first two tests, so the tier becomes at
     * least 2.
     */
    private void updateUnlockTier() {
        if (GameSettings.currentLevel > 2) {
            GameSettings.unlockTier = Math.max(GameSettings.unlockTier, 1);
        }
        if (GameSettings.currentLevel > 8) {
            GameSettings.unlockTier = Math.max(GameSettings.unlockTier, 2);
        }
        if (GameSettings.currentLevel > 14) {
            GameSettings.unlockTier = Math.max(GameSettings.unlockTier, 3);
        }
    }

    /**
     * Sums each stat over active slots into the final unit slot and returns that index. Example:
     * slots 0 and 2 active with first stats 10 and 12 and offsets 3 and 0 give 25.
     */
    private int fillFinalUnit() {
        // the last unit slot holds the sum of all collected units
        final int last = GameCanvas.unitNames.length - 1;
        GameCanvas.unitNames[last] = "";
        int health = 0;
        int attack = 0;
        int defense = 0;
        for (int i = 0; i < 16; ++i) {
            if ((GameSettings.activeMask & 1 << i) != 0x0) {
                health += GameCanvas.unitHealth[i] + GameSettings.unitHealthBonus[i];
                attack += GameCanvas.unitAttack[i] + GameSettings.unitAttackBonus[i];
                defense += GameCanvas.unitDefense[i] + GameSettings.unitDefenseBonus[i];
            }
        }
        GameCanvas.unitHealth[last] = health;
        GameCanvas.unitAttack[last] = attack;
        GameCanvas.unitDefense[last] = defense;
        return last;
    }

    /**
     * The flag argument is not used; only a changed view is recorded.
     */
    private void setViewMode(final int currentView, final boolean b) {
        if (currentView == this.currentView) {
            return;
        }
        this.currentView = currentView;
    }

    /**
     * Starts from zero, so the negative seeded rows never count and an untouched table gives 0.
     */
    private int maxScore(final int table) {
        int max = 0;
        for (int i = 0; i < 6; ++i) {
            max = Math.max(max, GameSettings.scoreTable[table][i]);
        }
        return max;
    }

    /**
     * The uid, the language code, then both tables' best scores with check prefixes, table 1 first
     * and joined by "/".
     */
    public final String buildScoreUrl() {
        final String uid = formatUid(GameSettings.startTime, GameSettings.firstActionClock, GameSettings.seedValue);
        final String table1Score = formatChecksum(this.maxScore(1), 1086498103);
        final String table0Score = formatChecksum(this.maxScore(0), 1086498103);
        final StringBuffer sb = new StringBuffer();
        sb.append(BaseCanvas.communityURL);
        sb.append("&uid=");
        sb.append(uid);
        sb.append("&l=");
        sb.append(BaseCanvas.langCodes[BaseCanvas.langIndex]);
        sb.append("&s=");
        sb.append(table1Score);
        sb.append("/");
        sb.append(table0Score);
        return sb.toString();
    }

    /**
     * The fixed constant's eight hex digits go before the checked wallpaper code.
     */
    public final String buildWallpaperUrl() {
        final int code = GameSettings.wallpaperCodes[GameSettings.wallpaperIndex];
        final int key = 1086498103;
        final char[] keyHex = new char[8];
        writeHex(keyHex, 0, 8, key);
        final String checkedCode = formatChecksum(code, key);
        final StringBuffer sb = new StringBuffer();
        sb.append(BaseCanvas.bonusURL);
        sb.append("&wallpaper=");
        sb.append(keyHex);
        sb.append(checkedCode);
        return sb.toString();
    }

    /**
     * The check digits make the five bytes sum to zero modulo 256. Example: value 0x01020304 has
     * byte sum 10, so the check is 0xf6 and the result is "f61020304". The value is written
     * without leading zeros.
     */
    public static final String formatChecksum(final int code, final int key) {
        final int value = code ^ key;
        // two hex digits that make the byte sum of the value zero, then the value itself
        final String check = Integer.toHexString((0x100 - (((value & 0xFF) + (value >> 8 & 0xFF) + (value >> 16 & 0xFF) + (value >> 24 & 0xFF)) & 0xFF)) & 0xFF);
        final StringBuffer buffer = new StringBuffer();
        // A one-digit check (below 0x10, or "0" when the sum is already zero) is padded to two
        // digits.
        if (check.length() != 2) {
            buffer.append('0');
        }
        buffer.append(check);
        buffer.append(Integer.toHexString(value));
        return buffer.toString();
    }

    /**
     * 16 digits of the first value, then the low 8 hex digits of each int, 32 characters in all;
     * sign extension of a negative int does not reach those digits.
     */
    public static final String formatUid(final long time, final long screens, final long seed) {
        final char[] digits = new char[32];
        writeHex(digits, 0, 16, time);
        writeHex(digits, 16, 8, screens);
        writeHex(digits, 24, 8, seed);
        return new String(digits);
    }

    /**
     * Writes count lowercase hex digits of value, most significant first, starting at offset.
     * Example: 0x2A with four digits writes "002a".
     */
    private static void writeHex(final char[] digits, int offset, final int count, final long value) {
        for (int i = count - 1; i >= 0; --i) {
            digits[offset++] = "0123456789abcdef".charAt((int)(value >>> 4 * i) & 0xF);
        }
    }
}
