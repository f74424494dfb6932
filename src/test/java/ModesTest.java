/*
 * Drives the running game through the emulator to check the three Play-menu modes from start to
 * finish, with one test per case. One GameSettings instance is started before the class and shared
 * by every test. Tests run in name order, so each one starts from whatever screen and settings the
 * previous test left. The helpers go back to the title, pick a mode, wait for the board, and force
 * a win that returns to the title. assertTitleBar redraws the title bar off screen and compares it
 * pixel by pixel with the last frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quick battle, free battle and the custom board, each from the Play menu to the board and back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {
    /**
     * Set once in start and never replaced, so every test sees the screens and slider values the
     * earlier tests left behind.
     */
    static GameSettings game;

    /**
     * Runs once before all tests; no test restarts the game.
     */
    @BeforeClass
    public static void start() {
        game = Emulator.startWithoutHints();
    }

    /**
     * Presses the right soft key until the title menu is active, whatever screen the previous test
     * left open, then picks Play and the mode by its menu label; if the title never becomes active
     * this loop does not end.
     */
    static void play(String mode) {
        while (game.activeWidget != game.titleWidget) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
        Emulator.choose("Play");
        Emulator.choose(mode);
    }

    /**
     * Both the board screen and canvas mode 5 must hold at the same moment before the wait ends.
     */
    static void untilBoard() {
        Emulator.waitFor("a board", () -> BaseCanvas.screen == GameSettings.boardScreen && BaseCanvas.mode == 5);
    }

    /**
     * Sends code 56, waits for dialog 36, confirms it with fire and waits for the title; the tests
     * use this to end a battle without playing it.
     */
    static void winToTitle() {
        Emulator.code("56");
        Emulator.waitFor("the win dialog", () -> GameCanvas.activeDialog == 36);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
    }

    /**
     * Tests compare the result by identity with activeWidget to tell which screen is showing.
     */
    static Object screen(String name) {
        return Emulator.field(game, name);
    }

    /**
     * Unboxes the value, so a field of another type throws ClassCastException.
     */
    static int intField(Object owner, String name) {
        return (Integer) Emulator.field(owner, name);
    }

    /**
     * The two rows of the title bar in the last frame must be those drawTitleBar draws with these
     * texts. Holding the canvas keeps its paint out while the rows are drawn aside.
     */
    static void assertTitleBar(String left, String right) throws Exception {
        // The private drawer takes the two texts and a y value and returns an int, which is used
        // below as the last row the bar covers.
        Method draw = GameSettings.class.getDeclaredMethod("drawTitleBar", String.class, String.class, int.class);
        Field buffer = BaseCanvas.class.getDeclaredField("backBuffer");
        draw.setAccessible(true);
        buffer.setAccessible(true);
        // Gives the game time to paint a frame with the current texts before the back buffer is
        // read.
        Emulator.sleep(300);
        synchronized (game) {
            Image shown = (Image) buffer.get(game);
            int width = shown.getWidth();
            // The bar is two rows of image 19, so an image 16 pixels high gives a band 32 pixels
            // tall.
            int height = 2 * GMIDlet.images[19].getHeight();
            // The aside image has the full screen size, so drawTitleBar draws at the same
            // coordinates as on screen.
            Image aside = Image.createImage(width, shown.getHeight());
            Graphics screen = GMIDlet.graphics;
            // Both shared Graphics references are pointed at the aside image so text and images go
            // there, and they are restored right after the draw, still inside the lock.
            FontLoader.graphics = GMIDlet.graphics = aside.getGraphics();
            // The top row is the returned last row plus one minus the height; for example 39 + 1 -
            // 32 = 8.
            int top = (Integer) draw.invoke(game, left, right, 0) + 1 - height;
            FontLoader.graphics = GMIDlet.graphics = screen;
            int[] expected = new int[width * height];
            int[] actual = new int[width * height];
            // The same band is copied from both images with scanline length width, so the two
            // arrays line up pixel by pixel.
            aside.getRGB(expected, 0, width, 0, top, width, height);
            shown.getRGB(actual, 0, width, 0, top, width, height);
            assertTrue("the title bar shows " + left + " / " + right, Arrays.equals(expected, actual));
        }
    }

    @Test
    public void a_quickBattlePlaysTheStageBattleWithUnitZeroThenGoesBackToTheTitle() {
        play("Quick battle");
        untilBoard();
        // Quick battle runs as phase 2 on site 1 with unit slot 0, and the enemy starts with the
        // base health of site 1's enemy.
        assertEquals(2, GameSettings.phase);
        assertEquals(1, BoardScreen.levelIndex);
        assertEquals(0, BoardScreen.unitSlot);
        assertEquals(GameCanvas.enemyBaseHealth[GameCanvas.siteEnemy[1]], BoardScreen.enemyHp);
        winToTitle();
        // the story does not move on
        assertEquals(0, GameSettings.currentLevel);
    }

    @Test
    public void b_quickBattleStepsBackToTheLastEnemySiteAndALossEndsAtTheTitleToo() {
        // Code 55 is not used here; code 905 brings currentLevel to 4, which the next line checks,
        // and code 901 is sent at the end.
        Emulator.code("905");
        assertEquals(4, GameSettings.currentLevel);
        play("Quick battle");
        untilBoard();
        // site 4 of stage 4 has no enemy, so the battle of site 3 is fought
        assertEquals(3, BoardScreen.levelIndex);
        // Code 54 leads to loss dialog 37, and its right soft key goes to the title; the level
        // still reads 4 afterwards.
        Emulator.code("54");
        Emulator.waitFor("the loss dialog", () -> GameCanvas.activeDialog == 37);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
        assertEquals(4, GameSettings.currentLevel);
        Emulator.code("901");
    }

    @Test
    public void c_freeBattleBrowsesEnemySitesThenPlaysTheChosenSiteWithTheChosenUnit() throws Exception {
        play("Free battle");
        // Free battle opens the level browser with site 1 selected.
        assertTrue(game.activeWidget == screen("levelPageScreen"));
        assertEquals(1, Emulator.field(GameSettings.class, "selectedIndex"));
        // each site's page and the unit choice name that site's own enemy
        assertTitleBar(GameCanvas.siteNames[1], GameCanvas.enemyNames[GameCanvas.siteEnemy[1]]);
        // The three presses end on site 3 rather than 2; every stop must be a site with an enemy,
        // as test d checks.
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.LEFT);
        assertEquals(3, Emulator.field(GameSettings.class, "selectedIndex"));
        assertTitleBar(GameCanvas.siteNames[3], GameCanvas.enemyNames[GameCanvas.siteEnemy[3]]);
        // Fire opens unit choice for the selected site; its bar pairs unit 0's name with site 3's
        // enemy.
        Emulator.press(Emulator.FIRE);
        assertTrue(game.activeWidget == screen("unitScreen"));
        assertTitleBar(GameCanvas.unitNames[0], GameCanvas.enemyNames[GameCanvas.siteEnemy[3]]);
        // The left soft key confirms unit 0 and starts the board; free battle runs as phase 1 on
        // the chosen site.
        Emulator.press(Emulator.SOFT_LEFT);
        untilBoard();
        assertEquals(1, GameSettings.phase);
        assertEquals(3, BoardScreen.levelIndex);
        assertEquals(0, BoardScreen.unitSlot);
        assertEquals(GameCanvas.enemyBaseHealth[GameCanvas.siteEnemy[3]], BoardScreen.enemyHp);
        winToTitle();
    }

    @Test
    public void d_freeBattleBrowserStopsAtTheFirstAndLastEnemySiteBeforeTheFinalOne() {
        play("Free battle");
        // Left at site 1 stays on site 1, the first stop.
        Emulator.press(Emulator.LEFT);
        assertEquals(1, Emulator.field(GameSettings.class, "selectedIndex"));
        // The expected end is the last site with an enemy, searching down from the second-to-last
        // site, so the final site is never a stop.
        int last = GameCanvas.siteNames.length - 2;
        while (GameCanvas.siteEnemy[last] == -1) {
            last--;
        }
        // Eight presses must be enough to reach the end. After each press the selection must still
        // be an enemy site, and any extra presses must leave it on last.
        for (int i = 0; i < 8; i++) {
            Emulator.press(Emulator.RIGHT);
            assertTrue(GameCanvas.siteEnemy[(Integer) Emulator.field(GameSettings.class, "selectedIndex")] != -1);
        }
        assertEquals(last, Emulator.field(GameSettings.class, "selectedIndex"));
        // The right soft key leaves the browser for the Play menu.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(game.activeWidget == screen("playMenuScreen"));
    }

    @Test
    public void e_freeBattleUnitChoiceStopsBeforeTheSpareSlotRefusesLockedUnitsAndGoesBack() {
        play("Free battle");
        // Right from site 1 and fire open unit choice; the browser keeps that site, which reads 3
        // after going back.
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        Object units = screen("unitScreen");
        // last is the slot before the spare final slot; pressing right last + 1 times must stop on
        // it and not move into the spare slot.
        int last = GameCanvas.unitNames.length - 2;
        for (int i = 0; i <= last; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals(last, Emulator.field(GameSettings.class, "selectedSlot"));
        // That slot's bit is clear in unlockedBits, so the confirm that follows leaves unit choice
        // open.
        assertEquals(0, GameSettings.unlockedBits & 1 << last);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(game.activeWidget == units);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(game.activeWidget == screen("levelPageScreen"));
        assertEquals(3, Emulator.field(GameSettings.class, "selectedIndex"));
        Emulator.press(Emulator.FIRE);
        // Left steps back to slot 0, and one more left must leave it at 0.
        while ((Integer) Emulator.field(GameSettings.class, "selectedSlot") > 0) {
            Emulator.press(Emulator.LEFT);
        }
        Emulator.press(Emulator.LEFT);
        assertEquals(0, Emulator.field(GameSettings.class, "selectedSlot"));
    }

    @Test
    public void f_customBoardUsesTheFourSliderValuesAfterTheUnitChoice() {
        play("Custom");
        assertTrue(game.activeWidget == screen("customScreen"));
        // Custom opens the slider screen with row 0 selected.
        assertEquals(0, intField(game, "settingIndex"));
        // defaults 8 wide, 7 high, 20 % main tiles, 6 other types
        Emulator.press(Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT, Emulator.DOWN, Emulator.RIGHT,
                Emulator.DOWN, Emulator.LEFT);
        assertEquals("[9, 6, 21, 5]", Arrays.toString(GameSettings.settingValues));
        // The first left soft key goes to unit choice; the second confirms unit 0 and builds the
        // board in phase 5.
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(game.activeWidget == screen("unitScreen"));
        Emulator.press(Emulator.SOFT_LEFT);
        untilBoard();
        assertEquals(5, GameSettings.phase);
        assertEquals(9, intField(GameSettings.boardScreen, "boardW"));
        assertEquals(6, intField(GameSettings.boardScreen, "boardH"));
        // Index 1 holds the main percentage 21, and indices 2 to 6 hold 15 each, one entry for
        // each of the five other types; 15 is (100 - 21) / 5 rounded down.
        int[] weights = (int[]) Emulator.field(BoardScreen.class, "weights");
        assertEquals("[0, 21, 15, 15, 15, 15, 15, 0, 0, 0, 0, 0, 0]", Arrays.toString(weights));
        winToTitle();
    }

    @Test
    public void g_customSlidersStayInTheirBoundsAndUnitChoiceGoesBackToThem() {
        play("Custom");
        // Four up presses from row 0 must leave the selection on row 0.
        Emulator.press(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP);
        assertEquals(0, intField(game, "settingIndex"));
        int[] mins = {5, 5, 5, 4};
        int[] maxs = {11, 9, 30, 9};
        for (int row = 0; row < 4; row++) {
            // Each row gets one press more than it needs to reach its bound, so the last press
            // checks that the value stops there; for example, row 0 at 9 gets 11 - 9 + 1 = 3
            // presses right, then 11 - 5 + 1 = 7 presses left.
            int[] keys = new int[maxs[row] - GameSettings.settingValues[row] + 1];
            Arrays.fill(keys, Emulator.RIGHT);
            Emulator.press(keys);
            assertEquals(maxs[row], GameSettings.settingValues[row]);
            keys = new int[maxs[row] - mins[row] + 1];
            Arrays.fill(keys, Emulator.LEFT);
            Emulator.press(keys);
            assertEquals(mins[row], GameSettings.settingValues[row]);
            // Down moves to the next row; after row 3 the fourth down must keep the selection on
            // row 3.
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(3, intField(game, "settingIndex"));
        // Unit choice's right soft key goes back to the sliders, and a further right soft key
        // returns to the Play menu.
        Emulator.press(Emulator.SOFT_LEFT, Emulator.SOFT_RIGHT);
        assertTrue(game.activeWidget == screen("customScreen"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(game.activeWidget == screen("playMenuScreen"));
    }
}
