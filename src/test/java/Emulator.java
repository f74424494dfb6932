import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, on a 480x640 display, and presses keys on
 * its canvas the way the phone delivers them. Each test class runs in a JVM of its own.
 */
final class Emulator {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int POUND = '#', STAR = '*';

    private Emulator() {
    }

    /** Starts the MIDlet; options go before the emulator's own, such as "--rms", "file". */
    static GameSettings start(String... options) {
        String[] args = {"--resizableDevice", "480", "640", "--appclassloader", "system", "GMIDlet"};
        String[] all = new String[options.length + args.length];
        System.arraycopy(options, 0, all, 0, options.length);
        System.arraycopy(args, 0, all, options.length, args.length);
        Headless.main(all);
        waitFor("the canvas", () -> BaseCanvas.instance != null);
        return (GameSettings) BaseCanvas.instance;
    }

    /** Starts the MIDlet and answers the first-run questions: language 0 and sound off. */
    static GameSettings startToTitle(String... options) {
        GameSettings game = start(options);
        waitFor("the language grid", () -> game.activeWidget != null && (game.activeWidget.flags & 0x1000) != 0);
        press(FIRE);
        waitFor("the sound question", () -> game.activeWidget != null && (game.activeWidget.flags & 0x2000) != 0);
        press(SOFT_RIGHT);
        waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
        return game;
    }

    /**
     * Presses each key once. The menu loop keeps only the latest key until it takes it, so each
     * key waits until the one before has been taken.
     */
    /** Starts to the title, unlocks the codes with #000* and switches the Hints option off. */
    static GameSettings startWithoutHints() {
        GameSettings game = startToTitle();
        code("000");
        choose("Options");
        choose("Hints");
        press(SOFT_RIGHT);
        return game;
    }

    /** From the title menu: Play > Quick battle, until the board takes moves. */
    static void quickBattle() {
        GameSettings game = (GameSettings) BaseCanvas.instance;
        waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
        choose("Play");
        choose("Quick battle");
        waitFor("play", () -> BaseCanvas.screen == GameSettings.boardScreen && GameCanvas.screenPhase == 2);
    }

    /** Loses a board that is still running with #54*, then closes the loss dialog. */
    static void leaveBoard() {
        if (BaseCanvas.screen == GameSettings.boardScreen) {
            code("54");
            waitFor("the loss dialog", () -> GameCanvas.activeDialog == 37);
            press(FIRE);
        }
    }

    /**
     * On an 8 by 8 board with the cursor at 4,4: lays rows 3 to 5 in hex digits (tile types) and
     * the others with stones and a few type-1 tiles, lifts the 1 at 4,4, slides its line right
     * and waits for the board to settle.
     */
    static void slide(String row3, String row4, String row5) {
        String[] rows = {"1bb11bb1", "bbbbbbbb", "bbbbbbbb", row3, row4, row5, "bbbbbbbb", "1bb11bb1"};
        int[] board = (int[]) field(BoardScreen.class, "board");
        for (int i = 0; i < 64; i++) {
            board[i % 8 + 16 * (i / 8)] = Character.digit(rows[i / 8].charAt(i % 8), 16);
        }
        press(FIRE, RIGHT);
        waitFor("the board to settle", () -> (Integer) field(GameSettings.boardScreen, "subState") == 0);
    }

    static void press(int... keys) {
        for (int key : keys) {
            waitFor("the menu to take the last key", () -> BaseCanvas.keyCode == 0);
            BaseCanvas.instance.keyPressed(key);
            BaseCanvas.instance.keyReleased(key);
            sleep(300);
        }
        waitFor("the menu to take the last key", () -> BaseCanvas.keyCode == 0);
    }

    /** Moves the focus of the active menu to the row showing label, then presses fire on it. */
    static void choose(String label) {
        ListMenu menu = BaseCanvas.instance.activeWidget;
        int target = -1;
        for (int i = 0; i < menu.items.size(); i++) {
            MenuItem item = (MenuItem) menu.items.elementAt(i);
            if (item.textIndex != -1 && label.equals(item.texts[item.textIndex])
                    || item.textIndex == -1 && item.indexes != null && label.equals(item.texts[item.indexes[0]])) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("no row " + label);
        }
        while (menu.selectedIndex != target) {
            press(menu.selectedIndex < target ? DOWN : UP);
        }
        press(FIRE);
    }

    /** The game's record store whose name ends with suffix: "_op" options, "_le" progress. */
    static String store(String suffix) {
        try {
            for (String name : javax.microedition.rms.RecordStore.listRecordStores()) {
                if (name.endsWith(suffix)) {
                    return name;
                }
            }
        } catch (NullPointerException e) {
            // no store at all
        }
        throw new AssertionError("no record store *" + suffix);
    }

    /** Reads a private field, for checks on state that the screens keep to themselves. */
    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Walks the hero on the map to a site: walks with up and turns to the nearest of the eight
     * facings with the left and right keys, passing by any other site that asks to be entered,
     * until this site's prompt opens.
     */
    static void walkTo(int site) {
        int x = GameCanvas.siteX[site] * 8;
        int y = GameCanvas.siteY[site] * 8;
        long end = System.currentTimeMillis() + 60000;
        press(UP);
        while (GameCanvas.activeDialog != 35 || (Integer) field(GameSettings.mapScreen, "hoverIndex") != site) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the hero did not reach site " + site);
            }
            int want = (GMIDlet.angle(PlayScreen.playerY - y, x - PlayScreen.playerX) + 16) / 32 & 7;
            if (GameCanvas.activeDialog == 35) {
                press(SOFT_RIGHT, UP);
            } else if (want != PlayScreen.facing) {
                press((want - PlayScreen.facing + 8) % 8 <= 4 ? LEFT : RIGHT);
            } else {
                sleep(50);
            }
        }
    }

    /** Closes the open dialog with fire, step by step (a dialog has at most a few steps). */
    static void closeDialogs() {
        for (int step = 0; step < 5 && GameCanvas.activeDialog != -1; step++) {
            press(FIRE);
        }
    }

    /** Enters a hidden code: '#', the digits, '*'. */
    static void code(String digits) {
        press(POUND);
        for (char c : digits.toCharArray()) {
            press(c);
        }
        press(STAR);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
