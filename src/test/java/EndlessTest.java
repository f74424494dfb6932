/*
 * Plays endless mode on one emulator, with the tests run in name order and each building on the
 * state the one before left. It covers two wins in a row, a loss that files a score and takes a
 * typed name, a fresh run lost without points, and the limits of the name editor. Helpers read
 * private fields of the board and settings by reflection. startEndless first backs out with the
 * right soft key until the title menu shows, so a test can begin from whatever menu the last one
 * left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Endless battles, the loss that ends them, and the name entry of the score table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndlessTest {
    static GameSettings game;

    @BeforeClass
    public static void start() {
        game = Emulator.startWithoutHints();
    }

    static void startEndless() {
        while (game.activeWidget != game.titleWidget) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
        Emulator.choose("Play");
        Emulator.choose("Endless");
        // The left soft key passes the screen that opens after choosing Endless; the board counts
        // as running once the mode reaches 5.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("a board", () -> BaseCanvas.screen == GameSettings.boardScreen && BaseCanvas.mode == 5);
    }

    static void lose() {
        Emulator.code("54");
        Emulator.waitFor("the loss dialog", () -> GameCanvas.activeDialog == 37);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the score table", () -> game.activeWidget == Emulator.field(game, "scoreScreen"));
    }

    static int retries() {
        return (Integer) Emulator.field(GameSettings.boardScreen, "retries");
    }

    static String typed() {
        // nameLength is one less than the number of letters shown, so a one-letter name has
        // nameLength 0 and the string takes nameLength + 1 chars.
        return new String((char[]) Emulator.field(game, "nameChars"), 0, (Integer) Emulator.field(game, "nameLength") + 1);
    }

    @Test
    public void a_eachWinLeadsToTheNextEnemyTenPercentStronger() {
        startEndless();
        assertEquals(4, GameSettings.phase);
        assertEquals(1, BoardScreen.levelIndex);
        assertEquals(0, retries());
        assertEquals(100, BoardScreen.enemyHp);
        for (int win = 1; win <= 2; win++) {
            Emulator.code("56");
            Emulator.waitFor("the win dialog", () -> GameCanvas.activeDialog == 36);
            Emulator.press(Emulator.FIRE);
            int wins = win;
            // retries counts the wins of the run, so it equals the loop count once the next board
            // is set up; wins copies win because the lambda needs an effectively final value.
            Emulator.waitFor("the next battle", () -> retries() == wins);
            // Each win skips a site: win 1 leads to site 3, win 2 to site 5.
            int site = 1 + 2 * win;
            assertEquals(site, BoardScreen.levelIndex);
            // The site's enemy base health grows by 10 per cent per win, with integer division: a
            // base of 120 gives 120 * 120 / 100 = 144 after win 2.
            int hp = GameCanvas.enemyBaseHealth[GameCanvas.siteEnemy[site]] * (100 + 10 * win) / 100;
            assertEquals(hp, BoardScreen.enemyHp);
            assertEquals(hp, BoardScreen.enemyMaxHp);
            assertTrue(BaseCanvas.screen == GameSettings.boardScreen);
        }
    }

    @Test
    public void b_aLossFilesTheScoreInTableZeroAndTheTypedNameIsSaved() {
        // Five #55* codes build a score of at least 5000 before the loss, so the score is filed in
        // the table.
        Emulator.code("55");
        Emulator.code("55");
        Emulator.code("55");
        Emulator.code("55");
        Emulator.code("55");
        int score = GameCanvas.score;
        assertTrue(score >= 5000);
        lose();
        assertEquals(0, Emulator.field(game, "tableIndex"));
        assertTrue((Boolean) Emulator.field(game, "nameEditing"));
        int row = (Integer) Emulator.field(game, "nameCursor");
        // The new score takes row 2 of table 0, the endless table, and that row is the one being
        // named.
        assertEquals(2, row);
        assertEquals(score, GameSettings.scoreTable[0][row]);
        // Down moves A to B, right starts a second letter at A, and up twice steps it back through
        // Z to Y, giving "BY".
        Emulator.press(Emulator.DOWN, Emulator.RIGHT, Emulator.UP, Emulator.UP);
        assertEquals("BY", typed());
        Emulator.press(Emulator.SOFT_LEFT);
        assertFalse((Boolean) Emulator.field(game, "nameEditing"));
        assertEquals("BY", GameSettings.nameTable[0][row]);
        // The row is cleared in memory and loadHighScores is called, so the checks that follow see
        // only what the left soft key stored.
        GameSettings.nameTable[0][row] = "";
        GameSettings.scoreTable[0][row] = 0;
        game.loadHighScores();
        assertEquals("BY", GameSettings.nameTable[0][row]);
        assertEquals(score, GameSettings.scoreTable[0][row]);
        // The row below keeps -4000 as its stored score while its text reads "4000", so stored
        // value and shown text differ.
        assertEquals(-4000, GameSettings.scoreTable[0][row + 1]);
        assertEquals("4000", GameSettings.scoreText[0][row + 1]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(game.activeWidget == game.titleWidget);
    }

    @Test
    public void c_aNewRunStartsAfreshAndALossWithoutPointsAsksNoName() {
        startEndless();
        assertEquals(1, BoardScreen.levelIndex);
        assertEquals(0, retries());
        assertEquals(100, BoardScreen.enemyHp);
        // A loss straight after the start has no points, so the table opens with the name editor
        // closed.
        lose();
        assertFalse((Boolean) Emulator.field(game, "nameEditing"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(game.activeWidget == game.titleWidget);
    }

    @Test
    public void d_theNameKeepsOneToSevenLettersFromAToZUntilStored() {
        startEndless();
        Emulator.code("55");
        lose();
        assertEquals("A", typed());
        // Left on a one-letter name removes nothing, up from A wraps to Z, and down wraps back to
        // A.
        Emulator.press(Emulator.LEFT, Emulator.UP);
        assertEquals("Z", typed());
        Emulator.press(Emulator.DOWN);
        assertEquals("A", typed());
        // Seven rights on "A" stop at seven letters: six add an A each and the seventh adds
        // nothing.
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT,
                Emulator.RIGHT, Emulator.RIGHT);
        assertEquals("AAAAAAA", typed());
        // back and fire leave the entry open
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.FIRE);
        assertTrue((Boolean) Emulator.field(game, "nameEditing"));
        // Seven lefts bring the name back to its one-letter minimum.
        Emulator.press(Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT,
                Emulator.LEFT, Emulator.LEFT);
        assertEquals("A", typed());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("A", GameSettings.nameTable[0][(Integer) Emulator.field(game, "nameCursor")]);
    }
}
