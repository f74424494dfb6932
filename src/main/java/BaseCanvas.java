/*
 * Drives a full-screen MIDlet canvas: one worker thread started by startThread walks a state
 * machine from resource loading through menu navigation to a running GameCanvas, while the event
 * thread delivers keys and visibility changes through shared static fields. Loading reads packed
 * resource streams for tables, sprites, sound, languages, a font and strings, showing an intro
 * image and then a splash with a progress bar. Menus are ListMenu widgets whose keys are polled
 * once per frame; startGame hands keys and painting to the game screen. Painting goes to a back
 * buffer only when repaintAndWait asks for it, and options, progress and scores persist as
 * one-record stores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Subclasses supply the title, language and action hooks and must override createScreen before
 * startGame can run; the read and write hooks for options, progress, scores and strings are theirs
 * to extend.
 */
public abstract class BaseCanvas extends FullCanvas implements Runnable {
    /**
     * Set by the constructor so static helpers such as loadImage, pumpLoading and repaintAndWait
     * can reach the canvas.
     */
    public static BaseCanvas instance = null;
    /**
     * Worker-thread state: 0 start, 1 loading, 2 menus, 3 game, 4 finished; gameLoop returns once
     * it reads 4.
     */
    public int state = 0;
    /**
     * Selects what paint draws: 0 draws nothing new, 3 the intro image, 1 and 2 the splash with
     * progress bar, 4 the active widget, 5 the game screen, which then also receives keys
     * directly.
     */
    public static int mode = 0;
    private static Thread thread;
    public static GameCanvas screen;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Last key pressed for the menu loop; written by the event thread and read-and-cleared by the
     * worker, both under the BaseCanvas.class lock. Zero means no key.
     */
    public static int keyCode;
    private boolean hasLanguages;
    /**
     * Count of languages whose text file exists; -1 until loadLanguages runs, 0 when there is no
     * language list.
     */
    public static int langCount = -1;
    /**
     * Index into langCodes, restored from options and otherwise picked from the device locale; -1
     * when unset.
     */
    public static int langIndex = -1;
    public static String[] langCodes;
    public static String[] texts;
    public static String bonusURL;
    public static String portalURL;
    public static String communityURL;
    public static boolean demo;
    public static String[] demoMessages;
    public static String[] demoURLs;
    /**
     * Digits entered after '#', four bits each, at most four digits, and how many have been typed.
     */
    private int codeValue;
    private int codeLength;
    /**
     * Set by entering three zero digits in code mode; after that '#' can start entries at any time
     * and paint shows the overlay.
     */
    private boolean codeUnlocked;
    private boolean codeMode;
    /**
     * Digit entry started by '*', up to eight digits packed four bits each into hexValue, ended by
     * '#'.
     */
    private boolean hexMode;
    private byte hexLength;
    private int hexValue;
    public ListMenu activeWidget;
    public ListMenu titleWidget;
    public ListMenu splashWidget;
    public ListMenu mainWidget;
    /**
     * Held while readStrings replaces texts and while painting widgets flagged 0x40, so those
     * widgets are not drawn while the table is being rewritten.
     */
    private final Object paintLock = new Object();
    /**
     * visible follows showNotify and hideNotify; paused is set on hide and consumed by handlePause
     * on the worker thread.
     */
    private boolean visible;
    private boolean paused;
    /**
     * Set after a pause outside the game so the next key, rather than the resume itself, restarts
     * sound 0; cleared by that key or by entering the game.
     */
    private static boolean transitioning;
    /**
     * Time the current loading phase began, compared against in updateLoading; progress counts
     * updateLoading calls in the splash phase.
     */
    private static int stateStartTime;
    private static int progress;
    private Image splashImage;
    private Image progressBarImage;
    private Image introImage;
    /**
     * Off-screen image at the halved canvas size, created on the first requested paint and copied
     * to the real Graphics at the end of each paint.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * True from repaintAndWait until paint finishes; paint ignores calls that arrive while it is
     * false.
     */
    private static volatile boolean repainting;

    /**
     * Millisecond clock truncated to int; the difference of two readings stays correct across
     * wraparound while it is under about 24 days.
     */
    public final static int currentTime() {
        return (int) System.currentTimeMillis();
    }

    static {
        int[] darkColors = {0x7f0000, 0x7F7F00, 0x007F00};
        int[] brightColors = {0xFF0000, 0xFFFF00, 0x00FF00};
    }

    /**
     * Registers this as instance, which every static helper dereferences, so it must run before
     * any of them.
     */
    public BaseCanvas() {
        instance = this;
        new Random(System.currentTimeMillis());
    }

    /**
     * Starts the worker that executes run; the thread reference is kept in a static field.
     */
    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Requests shutdown: the worker leaves its inner loop, returns from gameLoop at the next state
     * check, and run then destroys the MIDlet.
     */
    public final void finish() {
        state = 4;
        SoundPlayer.stopSound();
    }

    public final void showNotify() {
        visible = true;
        currentTime();
    }

    /**
     * Called on the event thread when the canvas is hidden: marks the pause for handlePause, stops
     * sound and suspends any running game screen at once.
     */
    public final void hideNotify() {
        paused = true;
        visible = false;
        currentTime();
        SoundPlayer.stopSound();
        if (screen != null) {
            screen.suspend();
        }
    }

    /**
     * Runs on the worker: consumes a pending pause, flags transitioning unless in game mode or on
     * the main widget, and blocks in 100 ms steps until showNotify makes the canvas visible again.
     * Returns true only when a pause was consumed.
     */
    private boolean handlePause() {
        if (paused) {
            paused = false;
            if (mode != 5 && activeWidget != mainWidget) {
                transitioning = true;
            }
            try {
                while (!visible) {
                    Thread.sleep(100);
                }
            } catch (Exception ex) {
            }
            return true;
        }
        return false;
    }

    // '#' and '*' start hidden digit-code entries; digits are packed four bits each
    public final void keyPressed(int key) {
        // In code mode '*' ends entry: once unlocked it reports the packed value to canCommit,
        // whose result is ignored; before that only the digits 0, 0, 0 unlock. Any non-digit key,
        // or a fifth digit, just leaves the mode.
        if (codeMode) {
            if (key == 42) {
                if (codeUnlocked) {
                    this.canCommit(codeValue, codeLength);
                } else if (codeValue == 0 && codeLength == 3) {
                    codeUnlocked = true;
                }
                codeMode = false;
                return;
            }
            if (codeLength != 4 && key >= 48 && key <= 57) {
                // Example: typing 1 then 2 gives (0x1 << 4) | 2 = 0x12 with codeLength 2.
                codeValue = (codeValue << 4) | (key - 48);
                ++codeLength;
                return;
            }
            codeMode = false;
            return;
        }
        // '#' opens code entry only once unlocked or while no game screen exists; otherwise it is
        // swallowed.
        if (key == 35 && !hexMode) {
            if (codeUnlocked || screen == null) {
                codeValue = 0;
                codeLength = 0;
                codeMode = true;
            }
            return;
        }
        // Hex entry: '#' hands value and digit count to canCancel, digits shift in up to eight
        // (filling 32 bits), and any other key aborts.
        if (hexMode) {
            if (key == 35) {
                this.canCancel(hexValue, hexLength);
                hexMode = false;
                return;
            }
            if (hexLength != 8 && key >= 48 && key <= 57) {
                hexValue = (hexValue << 4) | (key - 48);
                ++hexLength;
                return;
            }
            hexMode = false;
            return;
        }
        if (key == 42) {
            hexValue = 0;
            hexLength = 0;
            hexMode = true;
            return;
        }
        // In game mode keys go straight to the screen on this event thread and never reach
        // keyCode.
        if (mode == 5) {
            screen.keyPressed(key);
            return;
        }
        // Only the latest key is kept; one arriving before the worker reads the previous one
        // replaces it.
        synchronized (BaseCanvas.class) {
            keyCode = key;
        }
    }

    /**
     * Releases matter only to the game screen; menus react to presses alone.
     */
    public final void keyReleased(final int key) {
        if (mode == 5) {
            screen.keyReleased(key);
        }
    }

    /**
     * Any exception ends the loop; the MIDlet is destroyed whether gameLoop returned or threw.
     */
    public final void run() {
        try {
            gameLoop();
        } catch (Exception ex) {
        }
        GMIDlet.instance.notifyDestroyed();
    }

    private void gameLoop() {
        // Shows this canvas, then caches its size through the halving getters.
        if (GMIDlet.display.getCurrent() != this) {
            GMIDlet.display.setCurrent(this);
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        ListMenu.canvas = this;
        while (true) {
            if (state == 4) {
                return;
            }
            switch (state) {
                // Falls through into the loading case with no break.
                case 0: {
                    state = 1;
                }
                case 1: {
                    // Loading steps are interleaved with updateLoading so the intro and splash
                    // phases advance between them. Order matters: loadTables fills keyCodes, and
                    // loadLanguages relies on the langIndex read by the first loadOptions before
                    // loadStrings picks its file by language.
                    updateLoading();
                    loadTables();
                    updateLoading();
                    loadSprites();
                    loadOptions();
                    updateLoading();
                    hasLanguages = loadLanguages();
                    // Read again once communityURL is known, which the stored uid parts need; the
                    // first read gives loadLanguages the stored language.
                    loadOptions();
                    updateLoading();
                    loadFont();
                    updateLoading();
                    loadStrings();
                    updateLoading();
                    // Waits, repainting, until the splash has been shown for over two seconds; in
                    // mode 3 updateLoading returns false until it has switched to mode 2.
                    while (!updateLoading()) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ex2) {
                        }
                    }
                    // Drops the splash images; drawLoading then returns at once because
                    // splashImage is null.
                    loadLoadingImages(false);
                    titleWidget = createMainWidget();
                    // The language chooser appears only when loadLanguages found no valid stored
                    // choice and more than one language file exists.
                    if (hasLanguages && langCount > 1) {
                        setActiveWidget(createLanguageWidget());
                    } else {
                        setActiveWidget(getTitleWidget());
                    }
                    state = 2;
                    // Mode 4 makes paint draw the active widget; any key pressed during loading is
                    // discarded.
                    mode = 4;
                    keyCode = 0;
                    break;
                }
                case 2: {
                    boolean wasPaused;
                    int key;
                    while (state == 2) {
                        // Sound 0 restarts here only when handlePause left transitioning clear;
                        // otherwise the first key below restarts it.
                        wasPaused = handlePause();
                        if (wasPaused && activeWidget != mainWidget && !transitioning) {
                            SoundPlayer.play(0);
                        }
                        // keyCode is written by the event thread, so it is read and cleared once
                        // per pass, under the lock that keyPressed writes it with.
                        synchronized (BaseCanvas.class) {
                            key = keyCode;
                            keyCode = 0;
                        }
                        if (key != 0) {
                            if (transitioning) {
                                transitioning = false;
                                if (activeWidget != mainWidget) {
                                    SoundPlayer.play(0);
                                }
                            }
                            handleKey(activeWidget, key);
                            // handleKey may have started the game or finished; leave at once so
                            // gameLoop enters the new state.
                            if (state != 2) {
                                break;
                            }
                        }
                        // One pass takes about 100 ms plus paint time; end-of-media checks pause
                        // while transitioning.
                        waitFrame();
                        if (!transitioning) {
                            SoundPlayer.checkEndOfMedia();
                        }
                    }
                    break;
                }
                case 3: {
                    boolean wasPaused;
                    int key;
                    while (state == 3) {
                        // Keys go straight to the screen in mode 5, so keyCode is simply kept
                        // empty here.
                        keyCode = 0;
                        key = 0;
                        wasPaused = handlePause();
                        // A hide or a pause raised by the game itself sends play back to the menu
                        // on mainWidget; sound is stopped here only for the in-game pause, since
                        // hideNotify already stopped it.
                        boolean inputLocked = GameCanvas.paused;
                        if (wasPaused || inputLocked) {
                            if (inputLocked) {
                                screen.suspend();
                            }
                            state = 2;
                            mainWidget.resetScroll();
                            setActiveWidget(mainWidget);
                            if (!wasPaused) {
                                SoundPlayer.stopSound();
                            }
                            break;
                        }
                        // A true result from throttleFrame returns to the title; returnToTitle
                        // sets state 2, which ends this loop after the media check.
                        if (screen.throttleFrame()) {
                            returnToTitle();
                        }
                        SoundPlayer.checkEndOfMedia();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Repaints synchronously, then sleeps 100 ms; the menu loop's frame rate comes from this pair.
     */
    public final void waitFrame() {
        this.repaintAndWait();
        try {
            Thread.sleep(100);
        } catch (Exception ex2) {
        }
    }

    /**
     * Advances the startup display and returns true once loading may finish. Mode 0 loads the
     * intro and enters mode 3; mode 3 after 5 s swaps the intro for the splash images and enters
     * mode 2; mode 2 counts progress, repaints and returns true after 2 s in that phase. Other
     * modes return true at once.
     */
    public final boolean updateLoading() {
        final int elapsed = currentTime() - BaseCanvas.stateStartTime;
        switch (mode) {
            case 2: {
                ++progress;
                this.repaintAndWait();
                if (elapsed > 2000) {
                    return true;
                }
                return false;
            }
            case 3: {
                if (elapsed > 5000) {
                    this.loadIntro(false);
                    this.loadLoadingImages(true);
                    mode = 2;
                    this.repaintAndWait();
                    stateStartTime = currentTime();
                }
                return false;
            }
            case 0: {
                this.loadIntro(true);
                mode = 3;
                this.repaintAndWait();
                stateStartTime = currentTime();
                return false;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Lets long loading code elsewhere keep the intro and progress moving; it does nothing outside
     * state 1.
     */
    public static final void pumpLoading() {
        if (BaseCanvas.instance != null && BaseCanvas.instance.state == 1) {
            BaseCanvas.instance.updateLoading();
        }
    }

    /**
     * Reads the font file chosen by FontLoader; when it chooses none nothing is read, and read
     * errors are ignored.
     */
    public final void loadFont() {
        if (!FontLoader.selectFontForLocale()) {
            return;
        }
        final InputStream in = getClass().getResourceAsStream(FontLoader.currentFontPath);
        new StringBuffer().append("missing font file: ").append(FontLoader.currentFontPath).toString();
        try {
            final DataInputStream dis = new DataInputStream(in);
            FontLoader.loadFont(dis);
        } catch (Exception ex) {
        } finally {
            try {
                in.close();
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Returns true when it picked langIndex from the locale, so the language menu may be offered,
     * and false when the list is missing or a stored index is still valid.
     */
    private boolean loadLanguages() {
        final InputStream in = getClass().getResourceAsStream("/lang");
        if (in == null) {
            langCount = 0;
            langCodes = null;
            return false;
        }
        try {
            final DataInputStream dis = new DataInputStream(in);
            langCodes = GMIDlet.readStringArray(dis);
            // Compacts the list to the languages whose text file exists, keeping order. Example:
            // en, fr, de with no French file leaves en, de in the first two slots and langCount 2;
            // slots from langCount on are leftovers and must not be used.
            langCount = 0;
            for (int i = 0; i < langCodes.length; ++i) {
                final String langPath = "/text__".concat(langCodes[i]).concat(".txt");
                final InputStream langIn = getClass().getResourceAsStream(langPath);
                if (langIn == null) {
                    langCodes[i] = null;
                } else {
                    langCodes[langCount++] = langCodes[i];
                    langIn.close();
                }
            }
            // The demo arrays get one slot per compacted language.
            demoURLs = new String[langCount];
            demoMessages = new String[langCount];
            // key/value pairs are read until the end of the stream
            while (true) {
                // 'demo' alone has no value; every other key is followed by one UTF value.
                final String key = dis.readUTF();
                if ("demo".equals(key)) {
                    demo = true;
                } else {
                    final String value = dis.readUTF();
                    final int keyLen = key.length();
                    if ("portalURL".equals(key)) {
                        portalURL = value;
                    }
                    if ("bonusURL".equals(key)) {
                        bonusURL = value;
                    }
                    if ("communityURL".equals(key)) {
                        communityURL = value;
                    }
                    // Only keys with exactly two characters after the prefix count; those two are
                    // matched against each language code with startsWith at that offset, so
                    // demoURL__de fills the slot of code de.
                    if (key.startsWith("demoURL__") && keyLen == "demoURL__".length() + 2) {
                        for (int i = 0; i < langCount; ++i) {
                            if (key.startsWith(langCodes[i], keyLen - 2)) {
                                demoURLs[i] = value;
                            }
                        }
                    }
                    if (!key.startsWith("demoMsg__") || keyLen != "demoMsg__".length() + 2) {
                        continue;
                    }
                    for (int i = 0; i < langCount; ++i) {
                        if (key.startsWith(langCodes[i], keyLen - 2)) {
                            demoMessages[i] = value;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // The read loop never exits normally; reaching the end of the stream throws, so the
            // language choice below runs in this handler.
            try {
                in.close();
            } catch (Exception ex2) {
            }
            // A stored index from the first loadOptions that still fits the compacted list wins.
            if (langIndex >= 0 && langIndex < langCount) {
                return false;
            }
            // Otherwise the first code that prefixes the device locale is chosen, so locale fr-FR
            // picks fr; no locale or no match falls back to 0.
            final String locale = System.getProperty("microedition.locale");
            if (locale == null) {
                langIndex = 0;
            } else {
                for (langIndex = 0; langIndex < langCount && !locale.startsWith(langCodes[langIndex]); ++langIndex) {
                }
                if (langIndex >= langCount) {
                    langIndex = 0;
                }
            }
            return true;
        } finally {
            try {
                in.close();
            } catch (Exception ex3) {
            }
        }
    }
    /**
     * Reads the main data file: a skipped short, the key code table, a skipped byte, then a table
     * count followed by image tables, sound data and a subclass's extra data. Any read error
     * silently stops the rest.
     */
    public void loadTables() {
        final InputStream in = getClass().getResourceAsStream("/l");
        try {
            final DataInputStream dis = new DataInputStream(in);
            dis.readShort();
            dis.readFully(GMIDlet.keyCodes);
            this.updateLoading();
            dis.readByte();
            final int numTables = dis.readByte() & 0xFF;
            GMIDlet.initTables(23);
            int t = 0;
            while (t < numTables) {
                // tableSizes[t] as set by this read decides how far t advances and how many more
                // rows follow: a size of 3 reads two more with index 0 and advances t by 3; a size
                // of 0 still advances by 1.
                GMIDlet.loadImages(dis, GMIDlet.images, GMIDlet.tableSizes, t, -1);
                final int rowCount = GMIDlet.tableSizes[t];
                t += Math.max(1, rowCount);
                for (int row = rowCount; row > 1; --row) {
                    GMIDlet.loadImages(dis, GMIDlet.images, GMIDlet.tableSizes, 0, -1);
                }
                this.updateLoading();
            }
            SoundPlayer.load(dis);
            this.readExtra(dis);
        } catch (Exception ex) {
        } finally {
            try {
                in.close();
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Hook for subclasses to read data that follows the sound section; the base reads nothing.
     */
    public void readExtra(final DataInputStream in) throws Exception {
    }

    /**
     * Reads model and fragment data, then each sprite in index order, then acquires every sprite
     * before releaseUnusedImages runs.
     */
    public final void loadSprites() {
        final InputStream in = getClass().getResourceAsStream("/spr");
        try {
            final DataInputStream dis = new DataInputStream(in);
            final int numModels = dis.readByte() & 0xFF;
            Sprite.initImageTable(numModels);
            Sprite.loadFragments(dis);
            final short numSprites = dis.readShort();
            Sprite.initSprites(numSprites);
            Sprite firstEmpty = null;
            for (int i = 0; i < numSprites; ++i) {
                Sprite sprite = new Sprite();
                sprite.spriteIndex = i;
                sprite.load(dis);
                // sprites without frames share a single instance
                if (sprite.frames.length == 0) {
                    if (firstEmpty == null) {
                        firstEmpty = sprite;
                    } else {
                        sprite = firstEmpty;
                    }
                }
                Sprite.sprites[i] = sprite;
            }
            for (int i = 0; i < numSprites; ++i) {
                Sprite.acquire(i);
            }
            Sprite.releaseUnusedImages();
        } catch (Exception ex) {
        } finally {
            try {
                in.close();
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Shows the empty splash widget first, then builds, resets and resumes the game screen;
     * setActiveWidget(null) switches paint and keys to it in mode 5.
     */
    public final void startGame() {
        this.showLoading();
        screen = createScreen();
        screen.reset();
        screen.resume();
        state = 3;
        setActiveWidget(null);
    }

    /**
     * The base throws IllegalArgumentException, so a subclass must override it before startGame is
     * reached.
     */
    public GameCanvas createScreen() {
        throw new IllegalArgumentException();
    }

    /**
     * Drops the game screen and returns to menu painting in state 2, restarting sound 0.
     */
    public void returnToTitle() {
        state = 2;
        mode = 4;
        screen = null;
        SoundPlayer.play(0);
    }

    /**
     * Re-enters the existing screen without reset, unlike startGame.
     */
    public final void resumeGame() {
        setActiveWidget(null);
        screen.resume();
        state = 3;
    }

    /**
     * Runs on the event thread. Calls not requested by repaintAndWait only point the shared
     * Graphics at g; requested ones draw into the back buffer by mode, copy it to g, overlay the
     * code state, and always clear repainting, even after an exception.
     */
    public final synchronized void paint(final Graphics g) {
        FontLoader.graphics = g;
        GMIDlet.graphics = g;
        if (!repainting) {
            return;
        }
        if (backBuffer == null) {
            backBuffer = Image.createImage(getWidth(), getHeight());
            backGraphics = backBuffer.getGraphics();
        }
        FontLoader.graphics = backGraphics;
        GMIDlet.graphics = backGraphics;
        try {
            final Graphics gg = GMIDlet.graphics;
            // Undoes any translation left by earlier drawing so every frame starts at the origin.
            gg.translate(-gg.getTranslateX(), -gg.getTranslateY());
            switch (mode) {
                case 4: {
                    paintWidget(activeWidget);
                    break;
                }
                case 5: {
                    // In game mode the screen's tick runs inside paint, so it runs once per
                    // requested repaint.
                    BaseCanvas.screen.tick();
                    break;
                }
                case 1: {
                    drawLoading();
                    break;
                }
                case 2: {
                    BaseCanvas.screenWidth = getWidth();
                    BaseCanvas.screenHeight = getHeight();
                    drawLoading();
                    break;
                }
                case 3: {
                    BaseCanvas.screenWidth = getWidth();
                    BaseCanvas.screenHeight = getHeight();
                    drawIntro();
                    break;
                }
            }
            FontLoader.graphics = g;
            GMIDlet.graphics = g;
            GMIDlet.drawBuffer(backBuffer, g, 0, 0);
            if (codeUnlocked) {
                // Overlay: 'C' once unlocked, plus '#' and the digits typed while in code mode;
                // codeValue 0x12 with length 2 shows C#12.
                final char[] chars = GameCanvas.charBuffer;
                int len = 0;
                chars[len++] = 'C';
                if (codeMode) {
                    chars[len++] = '#';
                    // Each digit is read out of its own four bits, as keyPressed packs them.
                    int shift = 4 * codeLength - 4;
                    for (int k = 0; k < codeLength; ++k) {
                        final int part = codeValue >> shift & 0xF;
                        chars[len++] = (char) (48 + part);
                        shift -= 4;
                    }
                }
                g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                g.setColor(65280);
                g.drawChars(chars, 0, len, 0, 0, 0);
            }
        } catch (Exception ex) {
        }
        repainting = false;
    }

    /**
     * true reads the splash and progress bar images from one stream in that order; false drops
     * both.
     */
    private void loadLoadingImages(final boolean load) {
        if (!load) {
            splashImage = null;
            progressBarImage = null;
            return;
        }
        final InputStream in = getClass().getResourceAsStream("/lm");
        try {
            final DataInputStream dis = new DataInputStream(in);
            splashImage = GMIDlet.readImage(dis, -1);
            progressBarImage = GMIDlet.readImage(dis, -1);
        } catch (Exception ex) {
        } finally {
            try {
                in.close();
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * progress is clamped to 0..9 and scaled to 0..256. Example: progress 4 gives 256*4/9 = 113,
     * and on a 120-wide canvas a fill of 113*120/256 = 52 pixels. The bar image is tiled
     * full-width at the top and to the fill width at the bottom.
     */
    private void drawLoading() {
        if (splashImage == null) {
            return;
        }
        final Graphics g = GMIDlet.graphics;
        g.setColor(255, 255, 255);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        GMIDlet.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
        int percentage = (256 * (GameSettings.clampValue(progress, 0, 9) - 0)) / 9;
        int barHeight = progressBarImage.getHeight();
        int fillWidth = percentage * screenWidth / 256;
        drawImage(0, 0, BaseCanvas.screenWidth, barHeight, progressBarImage);
        drawImage(0, screenHeight - barHeight, fillWidth, barHeight, progressBarImage);
    }

    /**
     * Draws the intro image centred (anchor 3) on black; nothing while it is unloaded.
     */
    private void drawIntro() {
        if (introImage == null) {
            return;
        }
        final Graphics g = GMIDlet.graphics;
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(introImage, screenWidth / 2, screenHeight / 2, 3);
    }

    private void loadIntro(final boolean load) {
        if (load) {
            introImage = loadImage("/br");
            return;
        }
        introImage = null;
    }

    /**
     * Returns null for a missing resource or an image that fails to decode; requires instance to
     * be set.
     */
    public static final Image loadImage(final String path) {
        final InputStream in = BaseCanvas.instance.getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        return readImage(in);
    }

    /**
     * Closes the stream in every case and pauses 50 ms after a successful decode.
     */
    private static Image readImage(final InputStream in) {
        try {
            final Image img = Image.createImage(in);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            }
            return img;
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Clips to the destination so only the w by h region shows, drawn untransformed with its
     * top-left at (dx, dy).
     */
    public final static void drawRegion(final Graphics g, final Image image, final int x, final int y, final int w, final int h, final int dx, final int dy) {
        g.setClip(dx, dy, w, h);
        g.drawRegion(image, x, y, w, h, 0, dx, dy, 20);
    }

    public final static void drawImage(final int x, final int y, final int w, final int h, final Image image) {
        fillTiled(x, y, x, y, w, h, image, 0, 0, image.getWidth(), image.getHeight());
    }

    public final static void drawImage(final int dx, final int dy, final int dw, final int dh, final Image image, final int x, final int y, final int w, final int h) {
        fillTiled(dx, dy, dx, dy, dw, dh, image, x, y, w, h);
    }

    /**
     * Tiles the source region (ix, iy, iw, ih) from (x, y) in steps of iw and ih until past the
     * clip rectangle (cx, cy, cw, ch), which trims the last tiles. iw and ih must be positive or
     * the loops never end. Example: x 0, cw 120, iw 16 draws at 0, 16, ..., 112.
     */
    public final static void fillTiled(final int x, final int y, final int cx, final int cy, final int cw, final int ch, final Image image, final int ix, final int iy, final int iw, final int ih) {
        final Graphics g = GMIDlet.graphics;
        g.setClip(cx, cy, cw, ch);
        final int x2 = cx + cw;
        final int y2 = cy + ch;
        for (int dy = y; dy < y2; dy += ih) {
            for (int dx = x; dx < x2; dx += iw) {
                g.drawRegion(image, ix, iy, iw, ih, 0, dx, dy, 20);
            }
        }
    }

    /**
     * Stops any ListMenu render thread by clearing renderThread and waiting until running drops,
     * then swaps widgets. A widget moves game mode back to mode 4 and refreshes its labels, and
     * the title widget also starts sound 0; null enters mode 5 and clears transitioning. Setting
     * the current widget again does nothing.
     */
    public final void setActiveWidget(final ListMenu widget) {
        if (this.activeWidget == widget) {
            return;
        }
        ListMenu.renderThread = null;
        try {
            while (ListMenu.running) {
                Thread.sleep(10);
            }
        } catch (Exception ex) {
        }
        activeWidget = null;
        if (widget != null) {
            activeWidget = widget;
            if (BaseCanvas.mode == 5) {
                BaseCanvas.mode = 4;
            }
            activeWidget.updateLabels();
            if (widget == titleWidget) {
                SoundPlayer.play(0);
                return;
            }
            return;
        }
        activeWidget = null;
        BaseCanvas.mode = 5;
        transitioning = false;
    }

    /**
     * Builds a centred text menu (anchor 17, x at mid-screen) from texts[36] wrapped to screen
     * width minus 8, one type-1 item per line, with soft items built from 9 and 10 that refer to
     * parent, and this canvas as listener.
     */
    public final ListMenu createMenu(final ListMenu parent, final int usedFont) {
        final ListMenu menu = new ListMenu(BaseCanvas.screenWidth - 8, BaseCanvas.screenHeight, -1, -1);
        menu.itemX = BaseCanvas.screenWidth >> 1;
        menu.itemAnchor = 17;
        menu.flags |= 0x2001;
        final String text = texts[36];
        final String[] lines = ListMenu.wrapText(text, BaseCanvas.screenWidth - 8, usedFont);
        for (int k = 0; k < lines.length; ++k) {
            final MenuItem item = new MenuItem(1, null, lines[k]);
            item.fontIndex = (byte) usedFont;
                        item.top = 2;
            menu.addItem(item);
        }
                final MenuItem item = new MenuItem(3, 9, parent);
                item.alignment = 1;
                menu.leftItem = item;
                menu.rightItem = new MenuItem(3, 10, parent);
        menu.listener = this;
                        menu.resetScroll();
        return menu;
    }

    /**
     * A left-aligned text page 20 pixels narrower than the screen: two text groups come from dis
     * when given, otherwise from the language text file after skipping four groups, so it gets two
     * pages.
     */
    public final ListMenu createPanel(final DataInputStream dis, final MenuItem rightItem) {
        final ListMenu menu = new ListMenu(BaseCanvas.screenWidth - 20, BaseCanvas.screenHeight, -1, -1);
        menu.rightItem = rightItem;
        menu.flags = 280;
        menu.itemAnchor = 20;
        menu.itemX = 10;
        if (dis != null) {
            this.readText(menu, dis, 2);
        } else {
            this.loadText(menu, 4, 2);
        }
        return menu;
    }

    /**
     * Same layout as createPanel with a title line (marked DEMO when demo is set), one text group
     * from dis or after six groups of the text file, then a blank line and a version line labelled
     * by texts[15].
     */
    public final ListMenu createTitleWidget(final DataInputStream dis, final MenuItem rightItem) {
        final ListMenu menu = new ListMenu(BaseCanvas.screenWidth - 20, BaseCanvas.screenHeight, -1, -1);
        menu.rightItem = rightItem;
        menu.flags = 280;
        menu.itemAnchor = 20;
        menu.itemX = 10;
        String title = "Spectrobes";
        if (BaseCanvas.demo) {
            title = new StringBuffer().append(title).append(" DEMO").toString();
        }
        menu.addItem(2, title);
        if (dis != null) {
            this.readText(menu, dis, 1);
        } else {
            this.loadText(menu, 6, 1);
        }
        menu.addItem(2, "");
        menu.addItem(2, BaseCanvas.texts[15].concat(": ").concat("1.1.0"));
        return menu;
    }

    /**
     * Text files are a series of groups, each a short line count and that many UTF strings; this
     * skips skipGroups groups and hands the rest to readText. Example: skipGroups 4 discards four
     * counts with their lines. Read errors leave the menu with what was added.
     */
    public final ListMenu loadText(final ListMenu menu, final int skipGroups, final int usedGroups) {
        String path = "/text.txt";
        if (BaseCanvas.langCodes != null) {
            path = "/text__".concat(BaseCanvas.langCodes[BaseCanvas.langIndex]).concat(".txt");
        }
        final InputStream in = getClass().getResourceAsStream(path);
        new StringBuffer().append("missing ").append(path).toString();
        try {
            final DataInputStream dis = new DataInputStream(in);
            for (int group = 0; group < skipGroups; ++group) {
                final int numLines = dis.readShort();
                for (int k = 0; k < numLines; ++k) {
                    dis.readUTF();
                }
            }
            this.readText(menu, dis, usedGroups);
        } catch (Exception ex) {
        } finally {
            try {
                in.close();
            } catch (Exception ex2) {
            }
        }
        return menu;
    }

    /**
     * One group appends its lines to menu.items. More groups each become a page in itemGroups, the
     * first continuing any items already present; extraHeight holds the page index, starting at
     * page 0 with only the bottom arrow shown. A read error keeps what was read, and scroll is
     * reset either way.
     */
    public final ListMenu readText(final ListMenu menu, final DataInputStream dis, final int groups) {
        done: {
            try {
                multiGroup: {
                    if (groups != 1) {
                        break multiGroup;
                    }
                    short lineCount = dis.readShort();
                    while (lineCount-- > 0) {
                        this.addLine(menu, dis.readUTF());
                    }
                    break done;
                }
                // each group becomes its own page of items
                final Vector[] groupArray = new Vector[groups];
                for (int group = 0; group < groups; ++group) {
                    short lineCount = dis.readShort();
                    while (lineCount-- > 0) {
                        this.addLine(menu, dis.readUTF());
                    }
                    groupArray[group] = menu.items;
                    if (group + 1 < groups) {
                        menu.items = new Vector();
                    }
                }
                menu.itemGroups = groupArray;
                menu.extraHeight = 0;
                menu.showTopArrow = false;
                menu.showBottomArrow = true;
                menu.items = groupArray[0];
            } catch (Exception ex) {
            }
        }
        menu.resetScroll();
        return menu;
    }

    // lines starting with "@I" followed by one or two digits show an icon before the text
    public final void addLine(final ListMenu menu, final String line) {
        // Examples: '@I3 Hi' gives icon 3 and text 'Hi'; '@I12Hi' gives icon 12 and 'Hi'; '@I12
        // Hi' keeps the space, ' Hi'; '@I3' alone adds just the icon; '@I' or '@Ix' adds nothing.
        // Icon lines are added disabled.
        if (line.startsWith("@I")) {
            int pos = 2;
            final int len = line.length();
            if (pos >= len) {
                return;
            }
            int icon = line.charAt(pos) - '0';
            if (icon >= 0 && icon <= 9) {
                ++pos;
                if (pos < len) {
                    final char next = line.charAt(pos);
                    if (next == ' ') {
                        ++pos;
                    } else if (next >= '0' && next <= '9') {
                        icon = 10 * icon + next - 48;
                        ++pos;
                    }
                }
                final MenuItem item;
                if (pos < len) {
                    item = menu.addItem(9, new MenuItem[] { createIcon(menu, icon), new MenuItem(1, -1, line.substring(pos)) });
                } else {
                    item = createIcon(menu, icon);
                    menu.addItem(item);
                }
                item.enabled = false;
                return;
            }
            return;
        } else {
            menu.addItem(2, line);
        }
    }

    public final MenuItem createIcon(ListMenu menu, int index) {
        throw new IllegalArgumentException();
    }

    /**
     * paintBackground's result is the top offset for content. On the first paint (fixedHeight
     * below 0) the layout is fixed: with flag 0x10, itemY becomes 5 unless 0x1 asks to add the
     * offset, and the height runs to the screen bottom; without it the offset is added and 8
     * pixels are left below. Example: screen 160 high and itemY 5 give 155 with 0x10.
     */
    public void paintWidget(final ListMenu widget) {
        if (widget == null) {
            return;
        }
        final Graphics g = GMIDlet.graphics;
        int top = this.paintBackground(widget, false);
        if ((widget.flags & 0x10) != 0x0) {
            if (widget.fixedHeight < 0) {
                if ((widget.flags & 0x1) != 0x0) {
                    widget.itemY += top;
                } else {
                    widget.itemY = 5;
                }
                widget.fixedHeight = BaseCanvas.screenHeight - widget.itemY;
                                widget.resetScroll();
            }
            if ((widget.flags & 0x40) != 0x0) {
                synchronized (paintLock) {
                    widget.paint(g);
                }
            } else {
                widget.paint(g);
            }
        } else {
            if (widget.fixedHeight < 0) {
                widget.itemY += top;
                widget.fixedHeight = BaseCanvas.screenHeight - widget.itemY - 8;
                                widget.resetScroll();
            }
            if ((widget.flags & 0x40) != 0x0) {
                synchronized (paintLock) {
                    widget.paint(g);
                }
            } else {
                widget.paint(g);
            }
        }
        // Clears the translation the widget left for the next drawing step.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * The base fills the screen with one dark colour and reports no offset; subclasses may draw
     * more and return the content top.
     */
    public int paintBackground(final ListMenu widget, final boolean drawCharm) {
        GMIDlet.graphics.setColor(4112);
        GMIDlet.graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        return 0;
    }

    /**
     * Deletes the options store, the progress store or both; high scores are left.
     */
    public final void clearSaves(final boolean options, final boolean progress) {
        if (options) {
            deleteStore("Spectrobes_op");
        }
        if (progress) {
            deleteStore("Spectrobes_le");
        }
    }

    private void deleteStore(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Returns record 1 of an existing store. Any failure, including a store that does not exist,
     * returns null and deletes the store.
     */
    private byte[] readStore(final String name) {
        RecordStore rs = null;
        boolean corrupt = false;
        byte[] result = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            result = rs.getRecord(1);
            return result;
        } catch (Exception ex) {
            corrupt = true;
            return result;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex2) {
                }
            }
            if (corrupt) {
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (RecordStoreException ex3) {
                }
            }
        }
    }

    /**
     * Creates the store if needed and writes data as record 1, adding it the first time; reading
     * its size back throws if record 1 is missing. On any failure the store is deleted.
     */
    private void writeStore(final String name, final byte[] data) {
        RecordStore rs = null;
        boolean corrupt = false;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.getRecordSize(1);
        } catch (Exception ex) {
            corrupt = true;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                if (corrupt) {
                    RecordStore.deleteRecordStore(name);
                }
            } catch (RecordStoreException ex2) {
            }
        }
    }

    /**
     * A stored record that fails to parse deletes the options store, so defaults stay in effect
     * next time.
     */
    public final void loadOptions() {
        final byte[] data = readStore("Spectrobes_op");
        if (data != null) {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                readOptions(in);
            } catch (Exception ex) {
                deleteStore("Spectrobes_op");
            }
        }
    }

    public final void saveOptions() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(150);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeOptions(out);
            writeStore("Spectrobes_op", bytes.toByteArray());
        } catch (Exception ex) {
        }
    }

    /**
     * Format: settings byte, then langIndex as a signed byte, so -1 survives a round trip;
     * writeOptions must keep the same order.
     */
    public void readOptions(final DataInputStream in) throws Exception {
        GMIDlet.settings = in.readByte();
        langIndex = in.readByte();
    }

    public void writeOptions(final DataOutputStream out) throws Exception {
        out.writeByte(GMIDlet.settings);
        out.writeByte(BaseCanvas.langIndex);
    }

    /**
     * Unlike loadOptions, parse errors here leave the store in place.
     */
    public final void loadProgress() {
        final byte[] data = readStore("Spectrobes_le");
        if (data != null) {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                readProgress(in);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Buffers start at 150 bytes and grow; nothing is written when the hook throws.
     */
    public final void saveProgress() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(150);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeProgress(out);
            writeStore("Spectrobes_le", bytes.toByteArray());
        } catch (Exception ex) {
        }
    }

    /**
     * Empty hooks; subclasses define the progress format, and read and write must match.
     */
    public void readProgress(final DataInputStream in) throws Exception {
    }

    public void writeProgress(final DataOutputStream out) throws Exception {
    }

    public final void loadHighScores() {
        final byte[] data = readStore("Spectrobes_hi");
        if (data != null) {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                readHighScores(in);
            } catch (Exception ex) {
            }
        }
    }

    public final void saveHighScores() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(150);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeHighScores(out);
            writeStore("Spectrobes_hi", bytes.toByteArray());
        } catch (Exception ex) {
        }
    }

    /**
     * Empty hooks for the score format; read and write must match.
     */
    public void readHighScores(final DataInputStream in) throws Exception {
    }

    public void writeHighScores(final DataOutputStream out) throws Exception {
    }

    /**
     * Picks the default or per-language text file by langIndex, replaces strings under paintLock,
     * then refreshes the active widget's labels so they use the new strings.
     */
    public final void loadStrings() {
        String path = "/text.txt";
        if (BaseCanvas.langCodes != null) {
            path = "/text__".concat(BaseCanvas.langCodes[BaseCanvas.langIndex]).concat(".txt");
        }
        final InputStream in = getClass().getResourceAsStream(path);
        new StringBuffer().append("missing ").append(path).toString();
        try {
            synchronized (paintLock) {
                final DataInputStream dis = new DataInputStream(in);
                readStrings(dis);
            }
        } catch (Exception ex) {
        } finally {
            try {
                in.close();
            } catch (Exception ex2) {
            }
        }
        final ListMenu widget;
        if ((widget = activeWidget) != null) {
            widget.updateLabels();
        }
    }

    public void readStrings(final DataInputStream in) throws Exception {
        texts = mergeStrings(texts, in);
    }

    /**
     * With no table the read array is used as is; otherwise its entries overwrite the old array in
     * place from index 0, later entries stay and the same array is returned. Example: old 50
     * entries and new 40 keep entries 40..49. A longer new array throws.
     */
    public final static String[] mergeStrings(String[] strings, final DataInputStream in) throws Exception {
        final String[] newStrings = GMIDlet.readStringArray(in);
        if (strings == null) {
            strings = newStrings;
        } else {
            for (int k = 0; k < newStrings.length; ++k) {
                strings[k] = newStrings[k];
            }
        }
        return strings;
    }

    /**
     * Blocks the calling thread until paint has run for this request, polling every 10 ms.
     */
    public final static void repaintAndWait() {
        BaseCanvas.repainting = true;
        final BaseCanvas canvas;
        // The area is given in full, because repaint() covers getWidth() by getHeight(), which
        // report half the display.
        (canvas = BaseCanvas.instance).repaint(0, 0, 2 * screenWidth, 2 * screenHeight);
        canvas.serviceRepaints();
        try {
            while (BaseCanvas.repainting) {
                Thread.sleep(10);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Widgets with pages use keyCodes[10] or '6' to go forward and keyCodes[9] or '4' to go back.
     * Example with 3 pages: from page 0, forward twice reaches 2 and hides the bottom arrow; back
     * from 1 to 0 hides the top arrow. Page keys are consumed even at an end; all other keys go to
     * the widget.
     */
    public void handleKey(final ListMenu widget, final int key) {
        if (widget == null) {
            return;
        }
        if (widget.itemGroups != null) {
            if (key == GMIDlet.keyCodes[10] || key == GMIDlet.keyCodes[9] || key == 52 || key == 54) {
                if (key != GMIDlet.keyCodes[10] && key != 54) {
                    if (widget.showTopArrow) {
                        widget.showBottomArrow = true;
                        if (--widget.extraHeight == 0) {
                            widget.showTopArrow = false;
                        } else {
                            widget.showTopArrow = true;
                        }
                    }
                } else if (widget.showBottomArrow) {
                    widget.showTopArrow = true;
                    if (++widget.extraHeight == widget.itemGroups.length - 1) {
                        widget.showBottomArrow = false;
                    } else {
                        widget.showBottomArrow = true;
                    }
                }
                widget.items = widget.itemGroups[widget.extraHeight];
                                widget.resetScroll();
                                return;
            }
        }
        widget.handleKey(key);
    }

    /**
     * The empty splash widget is created once and painted synchronously, so it is on screen before
     * slow game setup starts.
     */
    public final void showLoading() {
        if (splashWidget == null) {
            splashWidget = new ListMenu(BaseCanvas.screenWidth, BaseCanvas.screenHeight, -1, -1);
        }
        setActiveWidget(splashWidget);
        repaintAndWait();
    }

    // the canvas reports half of the real display size
    public final int getWidth() {
        return super.getWidth() >> 1;
    }

    /**
     * Halved like getWidth.
     */
    public final int getHeight() {
        return super.getHeight() >> 1;
    }

    /**
     * Translates device key codes to the indices used for keyCodes: '0' gives 14 and the negative
     * codes give 0, 1, 3, 7, 8, 9 or 10; anything else gives -1.
     */
    public final static int mapKey(final int key) {
        switch (key) {
            case 48: {
                return 14;
            }
            case -7: {
                return 1;
            }
            case -3: {
                return 9;
            }
            case -4: {
                return 10;
            }
            case -1: {
                return 7;
            }
            case -2: {
                return 8;
            }
            case -5: {
                return 3;
            }
            case -6: {
                return 0;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Digits 5, 4, 6, 2, 8 give actions 1 to 5; other keys go through mapKey, so -5 also gives 1,
     * -3 gives 2, -4 gives 3, -1 gives 4, -2 gives 5, and -6 and -7 give 6 and 7. Unknown keys
     * give 0.
     */
    public final static int mapKeyAction(final int key) {
        switch (key) {
            case 53: {
                return 1;
            }
            case 56: {
                return 5;
            }
            case 52: {
                return 2;
            }
            case 54: {
                return 3;
            }
            case 50: {
                return 4;
            }
            default: {
                final int mappedKey = mapKey(key);
                switch (mappedKey) {
                    case 3: {
                        return 1;
                    }
                    case 9: {
                        return 2;
                    }
                    case 10: {
                        return 3;
                    }
                    case 7: {
                        return 4;
                    }
                    case 8: {
                        return 5;
                    }
                    case 0: {
                        return 6;
                    }
                    case 1: {
                        return 7;
                    }
                    default: {
                        return 0;
                    }
                }
            }
        }
    }

    /**
     * Example: -6 gives action 6 and so 1, -7 gives action 7 and so -1; all other keys give 0.
     */
    public final static int mapKeyDirection(final int key) {
        final int action = mapKeyAction(key);
        if (action == 6) {
            return 1;
        }
        if (action == 7) {
            return -1;
        }
        return 0;
    }

    /**
     * Receives the packed code and its digit count from keyPressed, which ignores the result; the
     * base accepts everything.
     */
    public boolean canCommit(final int value, final int length) {
        return true;
    }

    /**
     * Receives the packed hex entry when '#' ends it; the result is likewise ignored.
     */
    public boolean canCancel(final int value, final int length) {
        return true;
    }

    /**
     * Chosen by gameLoop when no language menu is shown.
     */
    public ListMenu getTitleWidget() {
        return this.titleWidget;
    }

    public abstract ListMenu createMainWidget();

    public abstract ListMenu createLanguageWidget();

    public abstract void handleAction(final MenuItem item, final ListMenu widget);

    public void onWidgetEvent(final ListMenu widget, final MenuItem item, final int event) {
    }
}
