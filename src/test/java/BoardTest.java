/*
 * JUnit tests of board moves, which read and write BoardScreen's private fields by reflection. The
 * board array has a row stride of 16, and only the low byte of each cell is the tile type. lay
 * overwrites the whole 8 by 8 area before a test; move presses keys and waits until subState is
 * back to 0. seedResourceReward makes the game's own Random give a chosen reward, so the bomb and
 * shuffle rewards can be tested without chance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Moves on a quick-battle board, 8 by 8 with the cursor at 4,4. Tiles are hex digits: 1 lifts,
 * b (11) never matches, c (12) is wild, a (10) only adds two per tile to counter 4.
 */
public class BoardTest {
    static final int FIRE = Emulator.FIRE, UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT;
    static GameSettings game;

    @BeforeClass
    public static void start() {
        game = Emulator.startWithoutHints();
    }

    @Before
    public void quickBattle() {
        Emulator.quickBattle();
    }

    @After
    public void leave() {
        Emulator.leaveBoard();
    }

    static int get(String name) {
        return (Integer) Emulator.field(GameSettings.boardScreen, name);
    }

    static int[] board() {
        return (int[]) Emulator.field(BoardScreen.class, "board");
    }

    static int at(int x, int y) {
        // Cell (x, y) sits at x + 16 * y; masking with 255 keeps just the tile type.
        return board()[x + 16 * y] & 255;
    }

    /** Lays b tiles with type-1 tiles in each quarter on rows 0 and 7, then the rows from top. */
    static void lay(int top, String... rows) {
        for (int i = 0; i < 64; i++) {
            // Rows inside top to top + rows.length - 1 come from rows. Row 0 and row 7 (i / 8 % 7
            // == 0) otherwise get type-1 tiles, and every other row gets all b tiles. For example,
            // lay(3, r0, r1) puts r0 on row 3 and r1 on row 4.
            String row = i / 8 - top >= 0 && i / 8 - top < rows.length ? rows[i / 8 - top]
                    : i / 8 % 7 == 0 ? "1bb11bb1" : "bbbbbbbb";
            // Each character is read as one hex digit, so 'b' stores 11 and 'c' stores 12.
            board()[i % 8 + 16 * (i / 8)] = Character.digit(row.charAt(i % 8), 16);
        }
    }

    static void move(int... keys) {
        Emulator.press(keys);
        Emulator.waitFor("the board to settle", () -> get("subState") == 0);
    }

    /** Seeds the game's random numbers so that the reward draw after the refill draws is odd. */
    static void seedResourceReward(int refills) {
        // Tries seeds 0, 1, 2 and so on until one fits. refills must equal the number of nextInt
        // draws the game makes before the reward draw, or the parity found here will not line up.
        for (long seed = 0;; seed++) {
            Random r = new Random(seed);
            for (int i = 0; i < refills; i++) {
                r.nextInt();
            }
            // This repeats GMIDlet.random(8) on the draw that follows the skipped ones and keeps
            // the seed only when the result is odd.
            if ((r.nextInt() >>> 1) % 8 % 2 == 1) {
                ((Random) Emulator.field(GMIDlet.class, "random")).setSeed(seed);
                return;
            }
        }
    }

    @Test
    public void liftingATypeOneTileAndSlidingMakesAMatchThatCollapsesAndRefills() {
        // The 1 at 4,4 is lifted, and sliding right moves the a at 3,4 into the gap. This lines up
        // a tiles at 4,3, 4,4 and 4,5, and three a tiles at two each make 6 on counter 4.
        lay(3, "bbb1abbb", "bbba1bbb", "bbbbabbb");
        Emulator.press(FIRE);
        assertEquals(1, get("subState"));
        assertEquals(0, at(4, 4));
        move(RIGHT);
        assertEquals(6, BoardScreen.gathered[4]);
        // the rows closed up towards the slide and the gaps at their other end were refilled
        assertEquals(1, at(4, 3));
        // On row 3 the 1 from 3,3 moved into the cleared 4,3, and the b from 2,3 moved into 3,3.
        assertEquals(11, at(3, 3));
        for (int i = 0; i < 64; i++) {
            assertTrue(at(i % 8, i / 8) != 0);
        }
    }

    @Test
    public void theOtherThreeDirectionsSlideTheirLineAndCollapseTowardsIt() {
        lay(3, "bbb1abbb", "bbba1abb");
        move(FIRE, DOWN);
        assertEquals(1, at(3, 4));
        lay(3, "bbbbab1b", "bbbb1abb", "bbbbabbb");
        move(FIRE, LEFT);
        assertEquals(1, at(5, 3));
        lay(4, "bbba1abb", "bbb1abbb");
        move(FIRE, UP);
        assertEquals(1, at(3, 4));
        // The three moves each clear three a tiles, so counter 4 holds 3 * 6 = 18.
        assertEquals(18, BoardScreen.gathered[4]);
    }

    @Test
    public void theCursorStopsAtTheEdgesAndFireLiftsOnlyTypeOneTilesAndPutsThemBack() {
        lay(6, "bbbbbbbb", "1bbbbbbb");
        // Five LEFT presses from 4,4 stop at column 0. Each '8' moves the cursor down one row, to
        // row 6.
        Emulator.press(LEFT, LEFT, LEFT, LEFT, LEFT, '8', '8');
        assertEquals(0, get("cursorX"));
        assertEquals(6, get("cursorY"));
        Emulator.press(FIRE);
        assertEquals(0, get("subState"));
        // Fire on a b tile lifts nothing, so the tile stays and subState stays 0.
        assertEquals(11, at(0, 6));
        Emulator.press(DOWN, DOWN, FIRE);
        // The second DOWN stops at row 7.
        assertEquals(7, get("cursorY"));
        assertEquals(1, get("subState"));
        assertEquals(0, at(0, 7));
        // The '5' key puts the lifted 1 back where it came from.
        Emulator.press('5');
        assertEquals(0, get("subState"));
        assertEquals(1, at(0, 7));
    }

    @Test
    public void aWildTileStandsInForOneTypeButNeverForTwoOrForItself() {
        lay(1, "ca3bbbbb", "bbbbbbbb", "bbbbcbbb", "bbba1bbb", "bbbbabbb", "cccbbbbb");
        move(FIRE, RIGHT);
        // The c at 4,3 joins the a tiles at 4,4 and 4,5, but only the two a tiles count, so
        // counter 4 gets 4.
        assertEquals(4, BoardScreen.gathered[4]);
        // Row 1 (c, a, 3) is untouched, because the wild tile cannot join two types at once.
        assertEquals(12, at(0, 1));
        assertEquals(10, at(1, 1));
        assertEquals(3, at(2, 1));
        // The three wild tiles on row 6 do not match one another.
        assertEquals(12, at(2, 6));
    }

    @Test
    public void aLineOfFourClearsWholeAndScoresHalfOfThirtyATile() {
        lay(2, "bbbbabbb", "bbbbabbb", "bbba1bbb", "bbbbabbb");
        move(FIRE, RIGHT);
        // Four a tiles line up in column 4, giving 8 on counter 4.
        assertEquals(8, BoardScreen.gathered[4]);
        // The line of four scores half of 30 per tile: 4 * 15 = 60.
        assertEquals(60, GameCanvas.score);
    }

    @Test
    public void aMatchThatFallsIntoAnotherClearsBothInOneMoveAndScoresTheCombo() {
        // taking 4,3 closes the 3 up to the two right of it
        lay(3, "1bb3a33b", "bbba1bbb", "bbbbabbb");
        move(FIRE, RIGHT);
        assertEquals(6, BoardScreen.gathered[4]);
        // Two lines of three clear in one move and score the full 30 per tile: 6 * 30 = 180.
        assertEquals(6 * 30, GameCanvas.score);
        assertEquals(1, at(4, 3));
    }

    @Test
    public void nineTilesInOneMoveEarnTwoBombsUpToThreeAndABombClearsAnyTileLikeALift() {
        for (int bombs : new int[] {2, 3}) {
            // After the slide right, columns 2, 3 and 4 each hold three of a kind, so the move
            // clears nine tiles.
            lay(3, "bba4abbb", "ba4a1bbb", "bba4abbb");
            seedResourceReward(10);
            move(FIRE, RIGHT);
            // The first round earns 2 bombs. The second round adds more, but the count stops at 3.
            assertEquals(bombs, get("bombCount"));
        }
        // Each round scores 9 * 30 = 270.
        assertEquals(2 * 9 * 30, GameCanvas.score);
        lay(4, "bbbbb1bb");
        // With bombs in stock, fire lifts the b tile at 4,4 and uses one bomb (3 down to 2).
        Emulator.press(FIRE);
        assertEquals(2, get("bombCount"));
        assertEquals(1, get("subState"));
        assertEquals(0, at(4, 4));
        move(LEFT);
        assertEquals(1, at(4, 4));
    }

    @Test
    public void sixTilesInOneMoveEarnAShuffleThatTurnsATileWildEvenAfterALiftWasPutBack() {
        // Six tiles clear, in columns 3 and 4, which earns one shuffle and no bomb.
        lay(3, "bbb4abbb", "bb4a1bbb", "bbb4abbb", "bbbbbaab");
        seedResourceReward(7);
        move(FIRE, RIGHT);
        assertEquals(1, get("shuffleCount"));
        assertEquals(0, get("bombCount"));
        int gathered = BoardScreen.gathered[4];
        board()[4 + 16 * 4] = 1;
        // The 1 is lifted and put straight back. The shuffle must still be available after that.
        Emulator.press(FIRE, '5');
        assertEquals(1, at(4, 4));
        Emulator.press(DOWN, DOWN);
        // Fire on the b at 4,6 uses the shuffle and turns the tile wild. It then matches the two a
        // tiles beside it, adding 4 on counter 4.
        move(FIRE);
        assertEquals(0, get("shuffleCount"));
        assertEquals(gathered + 4, BoardScreen.gathered[4]);
    }

    /** Lays 16 of the 20 type-1 tiles in the top left quarter and moves one of them. */
    static void clusterAndMove() {
        // Sixteen tiles here plus the four lay puts on row 7 make twenty. LEFT and UP take the
        // cursor to 3,3, which is lifted and slid up.
        lay(0, "1111bbbb", "1111bbbb", "1111bbbb", "1111bbbb");
        move(LEFT, UP, FIRE, UP);
        Emulator.waitFor("the cluster warning", () -> GameCanvas.activeDialog == 45);
        Emulator.press(FIRE);
    }

    @Test
    public void aClusterOfTypeOneTilesWarnsOnTheFirstMoveAndReshufflesOnTheThird() {
        clusterAndMove();
        move(LEFT, FIRE, UP);
        // After the second move with the cluster still standing, the warning count is 2.
        assertEquals(2, get("warnCount"));
        Emulator.press(LEFT, FIRE, UP);
        // The third move triggers the reshuffle (subState 6), and the warning count goes back to
        // 0.
        Emulator.waitFor("the reshuffle", () -> get("subState") == 6);
        assertEquals(0, get("warnCount"));
    }

    @Test
    public void aClusterLeftStandingForTwentySecondsIsReshuffled() throws Exception {
        clusterAndMove();
        java.lang.reflect.Field lastWarningTime = BoardScreen.class.getDeclaredField("lastWarningTime");
        lastWarningTime.setAccessible(true);
        // The last warning is set back 20001 ms, one past twenty seconds, so the reshuffle starts
        // without another move.
        lastWarningTime.setInt(GameSettings.boardScreen, GameCanvas.elapsedTime - 20001);
        Emulator.waitFor("the reshuffle", () -> get("subState") == 6);
    }
}
