/*
 * Sends code 000 at the title, then in name order plays the guided first story board, the map
 * hints, and the tutorial offer that a play mode shows first. The guided board moves through the
 * values of the board screen's state field as its keys are taken, so pressOnBoard sends keys one
 * at a time and waits after each. The last test declines the offer and checks that setting 64
 * reads 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** With the Hints option on: the guided first board, the map hints and the tutorial offer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
    static GameSettings game;

    @BeforeClass
    public static void start() {
        game = Emulator.startToTitle();
        Emulator.code("000");
    }

    /**
     * Reads the board screen's private state field; the guide's steps are checked against its
     * values.
     */
    static int boardState() {
        return (Integer) Emulator.field(GameSettings.boardScreen, "state");
    }

    /** The board reads one key a tick, so each key waits until the board has taken it. */
    static void pressOnBoard(int... keys) {
        for (int key : keys) {
            Emulator.press(key);
            // keyAction returning to 0 shows the board consumed the key before the next one is
            // sent.
            Emulator.waitFor("the board to take the key", () -> GameCanvas.keyAction == 0);
        }
    }

    @Test
    public void a_theFirstBoardGuidesThreeMovesThenPlaysFree() {
        Emulator.choose("Play");
        Emulator.choose("Story");
        Emulator.choose("New game");
        Emulator.waitFor("the story intro", () -> GameCanvas.activeDialog == 17);
        Emulator.press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        Emulator.waitFor("the stage intro", () -> GameCanvas.activeDialog == 19);
        Emulator.press(Emulator.FIRE);
        // Dialog 47 on the board is the guide's offer; the left soft key accepts it, and after the
        // dialogs close the state reads 1.
        Emulator.waitFor("the guide's offer", () -> BaseCanvas.screen == GameSettings.boardScreen && GameCanvas.activeDialog == 47);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.closeDialogs();
        assertEquals(1, boardState());
        // every direction once, then three lifts of the marked tile, each slid to the left
        pressOnBoard(Emulator.RIGHT, Emulator.LEFT, Emulator.DOWN, Emulator.UP);
        assertEquals(2, boardState());
        Emulator.closeDialogs();
        // Left, up, up and fire move the state to 3; one more left brings state 4, reached only
        // after the board processes it, hence the wait.
        pressOnBoard(Emulator.LEFT, Emulator.UP, Emulator.UP, Emulator.FIRE);
        assertEquals(3, boardState());
        Emulator.closeDialogs();
        pressOnBoard(Emulator.LEFT);
        Emulator.waitFor("the second mark", () -> boardState() == 4);
        // The next moves bring state 6, then state 10 together with dialog 7.
        pressOnBoard(Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.LEFT);
        Emulator.waitFor("the third mark", () -> boardState() == 6);
        pressOnBoard(Emulator.RIGHT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.LEFT);
        Emulator.waitFor("free play", () -> boardState() == 10 && GameCanvas.activeDialog == 7);
        // The three guided moves must gather at least 3 * 6 = 18 of type 1.
        assertTrue(BoardScreen.gathered[1] >= 3 * 6);
        Emulator.closeDialogs();
        Emulator.code("56");
        Emulator.waitFor("the win dialog", () -> GameCanvas.activeDialog == 38);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the result panel", () -> BaseCanvas.screen == null);
        // Two fires leave the result panel; the map's stage intro follows.
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
    }

    @Test
    public void b_theMapHintsTeachTurningThenWalking() {
        Emulator.waitFor("the stage intro", () -> BaseCanvas.screen == GameSettings.mapScreen && GameCanvas.activeDialog == 20);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the turning hint", () -> GameCanvas.activeDialog == 0);
        Emulator.closeDialogs();
        Emulator.press(Emulator.UP);
        // One up press must leave beamMask at 12.
        assertEquals(12, Emulator.field(GameSettings.mapScreen, "beamMask"));
        Emulator.press(Emulator.LEFT, Emulator.RIGHT);
        Emulator.waitFor("the walking hint", () -> GameCanvas.activeDialog == 1);
        Emulator.closeDialogs();
        Emulator.press(Emulator.UP, Emulator.DOWN);
        Emulator.waitFor("the last hint", () -> GameCanvas.activeDialog == 2);
        // The top bit of scoreTotal, Integer.MIN_VALUE, must be set once the last hint shows.
        assertEquals(Integer.MIN_VALUE, GameSettings.scoreTotal & Integer.MIN_VALUE);
        Emulator.closeDialogs();
        // Quits through the pause menu, so the title menu is showing when the next test starts.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose("Quit");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
    }

    @Test
    public void c_aPlayModeFirstOffersTheTutorialBoard() {
        Emulator.choose("Play");
        Emulator.choose("Quick battle");
        // Dialog 46 is the offer; the left soft key accepts it, and the tutorial board runs as
        // phase 6.
        Emulator.waitFor("the tutorial offer", () -> GameCanvas.activeDialog == 46);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the tutorial board", () -> BaseCanvas.screen == GameSettings.boardScreen && BaseCanvas.mode == 5);
        assertEquals(6, GameSettings.phase);
        Emulator.waitFor("the first hint", () -> GameCanvas.activeDialog == 4);
        Emulator.closeDialogs();
        Emulator.code("56");
        Emulator.waitFor("the win dialog", () -> GameCanvas.activeDialog == 38);
        Emulator.press(Emulator.FIRE);
        // after the tutorial the chosen mode starts
        Emulator.waitFor("the quick battle", () -> GameSettings.phase == 2 && BaseCanvas.screen == GameSettings.boardScreen);
        assertEquals(1, BoardScreen.levelIndex);
    }

    @Test
    public void d_declinedOnceTheOfferStaysAway() {
        // Code 54 loses the quick battle left running by the previous test.
        Emulator.code("54");
        Emulator.waitFor("the loss dialog", () -> GameCanvas.activeDialog == 37);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
        Emulator.choose("Play");
        Emulator.choose("Free battle");
        Emulator.waitFor("the tutorial offer", () -> GameCanvas.activeDialog == 46);
        // The right soft key declines the offer, and the level browser opens in phase 1.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the level browser", () -> GameSettings.phase == 1);
        assertEquals(0, GMIDlet.getSetting(64));
    }
}
