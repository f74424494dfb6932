/*
 * Opens a quick battle once before the class, then works through its pause menu in name order.
 * Each test starts where the previous one stopped: tests b and c leave the pause menu open, and
 * test d quits to the title. Pausing is checked through GameCanvas.elapsedTime, which must not
 * change while the game is held.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a quick battle: resume, options, help, quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static GameSettings game;

    @BeforeClass
    public static void start() {
        game = Emulator.startWithoutHints();
        Emulator.choose("Play");
        Emulator.choose("Quick battle");
    }

    static void untilBoard() {
        Emulator.waitFor("the board", () -> BaseCanvas.screen == GameSettings.boardScreen && BaseCanvas.mode == 5);
    }

    static void untilPauseMenu() {
        Emulator.waitFor("the pause menu", () -> game.activeWidget == game.mainWidget);
    }

    @Test
    public void a_thePauseKeyStopsTheClockAndResumeGoesOn() {
        untilBoard();
        Emulator.press(Emulator.SOFT_LEFT);
        untilPauseMenu();
        // The clock is read once the menu is up and must not change across half a second.
        int time = GameCanvas.elapsedTime;
        Emulator.sleep(500);
        assertEquals(time, GameCanvas.elapsedTime);
        Emulator.choose("Resume");
        untilBoard();
        Emulator.waitFor("the clock", () -> GameCanvas.elapsedTime > time);
    }

    @Test
    public void b_hidingTheAppHoldsTheGameAndShowsThePauseMenuOnReturn() {
        untilBoard();
        // hideNotify and showNotify are called directly; after the return the pause menu, not the
        // board, must be active.
        game.hideNotify();
        int time = GameCanvas.elapsedTime;
        Emulator.sleep(500);
        assertEquals(time, GameCanvas.elapsedTime);
        game.showNotify();
        untilPauseMenu();
    }

    @Test
    public void c_optionsWithoutLanguageAndHelpComeBackToThePauseMenu() {
        Emulator.choose("Options");
        // Options opened during a game must not list sizeItem.
        assertFalse(game.activeWidget.items.contains(Emulator.field(game, "sizeItem")));
        Emulator.press(Emulator.SOFT_RIGHT);
        untilPauseMenu();
        Emulator.choose("Help");
        // The help screen is recognised by having itemGroups set.
        assertTrue(game.activeWidget.itemGroups != null);
        Emulator.press(Emulator.SOFT_RIGHT);
        untilPauseMenu();
    }

    @Test
    public void d_quitAsksFirstThenEndsTheGame() {
        Emulator.choose("Quit");
        // The right soft key on the quit question keeps the board; the left soft key ends it,
        // clears the canvas screen and sets exitCode 3.
        Emulator.press(Emulator.SOFT_RIGHT);
        untilPauseMenu();
        assertTrue(BaseCanvas.screen == GameSettings.boardScreen);
        Emulator.choose("Quit");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
        assertNull(BaseCanvas.screen);
        assertEquals(3, GameCanvas.exitCode);
    }
}
