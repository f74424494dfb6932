/*
 * Drives the first story gathering board, then the overtime level, on one emulator, with the tests
 * run in name order and each starting from the board the one before left. The tests write the
 * board array and BoardScreen's private counters by reflection. This way a slide clears known
 * tiles, and the clock, cooldown or overtime can be pushed to a limit at once. The checks follow
 * the counters through normal slides, the rage pause of the clock and spill into the gauge. They
 * then cover the two time-out dialogs, the win with its score and unit bonuses, and the reshuffle
 * when overtime runs out on level 11.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Story gathering boards, in order: the first site (board level 0, 7 by 7, 150 s, locked until
 * its unit is caught), then the overtime level 11 at stage 8.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GatherTest {
    static GameSettings game;

    @BeforeClass
    public static void start() {
        game = Emulator.startWithoutHints();
        Emulator.choose("Play");
        Emulator.choose("Story");
        Emulator.choose("New game");
        Emulator.waitFor("the map", () -> GameCanvas.activeDialog == 17);
        // Fire steps through the dialog that opens on the map until the stage intro shows.
        Emulator.press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        Emulator.waitFor("the stage intro", () -> GameCanvas.activeDialog == 19);
        Emulator.press(Emulator.FIRE);
        untilPlay();
    }

    static void untilPlay() {
        Emulator.waitFor("play", () -> BaseCanvas.screen == GameSettings.boardScreen && GameCanvas.screenPhase == 2);
    }

    static int get(String name) {
        return (Integer) Emulator.field(GameSettings.boardScreen, name);
    }

    /**
     * Writes a private int of the running board screen, used for cooldown, elapsed, timeLeft and
     * the overtime counters.
     */
    static void set(String name, int value) throws Exception {
        java.lang.reflect.Field field = BoardScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(GameSettings.boardScreen, value);
    }

    /** Lays rows 2 to 4 in hex digits, lifts the type-1 tile at 6,3 and slides row 3 right. */
    static void slide(String row2, String row3, String row4) {
        // Rows 0, 1, 5 and 6 are fixed, and row 3 must end in the type-1 tile that gets lifted.
        String[] rows = {"1bb1b11", "bbbbb1b", row2, row3, row4, "bbbbb1b", "1bb1b11"};
        int[] board = (int[]) Emulator.field(BoardScreen.class, "board");
        for (int i = 0; i < 49; i++) {
            // The board array holds 16 cells per row, so cell x,y of the 7 by 7 layout is x + 16 *
            // y: column 6 of row 3 is index 54.
            board[i % 7 + 16 * (i / 7)] = Character.digit(rows[i / 7].charAt(i % 7), 16);
        }
        // The cursor moves right until column 6, where row 3's type-1 tile lies.
        while (get("cursorX") < 6) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE, Emulator.RIGHT);
        Emulator.waitFor("the board to settle", () -> get("subState") == 0);
    }

    @Test
    public void a_theFirstSiteIsALockedBoardWhoseClockRunsAndWhoseTilesFillTheirCounters() {
        assertFalse(BoardScreen.hasEnemy);
        assertTrue(BoardScreen.isLocked);
        assertEquals(150000, get("timeLimit"));
        // On this board timeLeft stays at Integer.MAX_VALUE, while elapsed counts up against the
        // 150000 ms in timeLimit.
        assertEquals(Integer.MAX_VALUE, get("timeLeft"));
        // each tile adds two, so the capacities are doubled
        assertArrayEquals(new int[] {16, 28, 12, 16, 12}, BoardScreen.gatherCapacity);
        int elapsed = get("elapsed");
        Emulator.sleep(500);
        assertTrue(get("elapsed") > elapsed);
        // attack, health, defence, attack-and-defence and gauge tiles; the mixed one adds one to each
        slide("bb2356a", "b2356a1", "bb2356a");
        assertArrayEquals(new int[] {9, 6, 0, 9, 6}, BoardScreen.gathered);
        // No counter has reached its capacity yet, since 9 < 16, 6 < 28, 9 < 16 and 6 < 12, so no
        // flag is set.
        assertEquals(0, BoardScreen.flags);
    }

    @Test
    public void b_rageTilesStopTheClockForFourSecondsEach() throws Exception {
        // Three rage tiles (type 4) add nothing to defence and set a cooldown of 3 × 4 = 12 s,
        // above the 10000 ms checked, during which elapsed stays put.
        slide("bbbbbb4", "bbbbb41", "bbbbbb4");
        assertEquals(0, BoardScreen.gathered[2]);
        int elapsed = get("elapsed");
        Emulator.sleep(1000);
        assertEquals(elapsed, get("elapsed"));
        assertTrue(get("cooldown") > 10000);
        set("cooldown", 0);
    }

    @Test
    public void c_aCounterPastItsCapacitySpillsIntoTheGaugeUpToItsCapacity() {
        // Attack at 14 of 16 gets three type-2 tiles worth 6: two fill it to 16 and the spare 4 go
        // to the gauge, giving 4 + 4 = 8.
        BoardScreen.gathered[0] = 14;
        BoardScreen.gathered[4] = 4;
        int attack = BoardScreen.attack;
        slide("bbbbbb2", "bbbbb21", "bbbbbb2");
        assertEquals(16, BoardScreen.gathered[0]);
        assertEquals(4 + 4, BoardScreen.gathered[4]);
        // a counter that fills sets its flag and pays the level's bonus once
        assertEquals(1, BoardScreen.flags);
        assertEquals(attack + 10, BoardScreen.attack);
        // A second slide sends all 6 to the gauge, which stops at its capacity of 12 (8 + 6 = 14)
        // and sets flag 16, while attack keeps its single +10.
        slide("bbbbbb2", "bbbbb21", "bbbbbb2");
        assertEquals(12, BoardScreen.gathered[4]);
        assertEquals(1 + 16, BoardScreen.flags);
        assertEquals(attack + 10, BoardScreen.attack);
    }

    @Test
    public void d_aTimeOutShowsDialog39WithTheUnitCaughtAnd42WithoutAndTheLeftSoftKeyRetries() throws Exception {
        set("elapsed", get("timeLimit") - 100);
        // The first time-out shows dialog 39 with screenResult 2, and the left soft key restarts
        // the board with empty counters, no flags and a fresh clock.
        Emulator.waitFor("the time-out dialog", () -> GameCanvas.activeDialog == 39);
        assertEquals(2, GameCanvas.screenResult);
        Emulator.press(Emulator.SOFT_LEFT);
        untilPlay();
        assertTrue(get("elapsed") < 10000);
        assertArrayEquals(new int[5], BoardScreen.gathered);
        assertEquals(0, BoardScreen.flags);
        set("elapsed", get("timeLimit") - 100);
        // The second time-out, after the retry, shows dialog 42 instead.
        Emulator.waitFor("the escape dialog", () -> GameCanvas.activeDialog == 42);
        Emulator.press(Emulator.SOFT_LEFT);
        untilPlay();
    }

    @Test
    public void e_fullCountersAndGaugeWinTheBoardWithATimeBonusAndStatRewards() {
        // Each counter is set to its capacity less what the first test's slide adds, so that slide
        // fills attack, health, attack-and-defence and the gauge at once, while defence stays
        // empty and its flag 4 stays off: 1 + 2 + 8 + 16.
        BoardScreen.gathered[0] = 16 - 9;
        BoardScreen.gathered[1] = 28 - 6;
        BoardScreen.gathered[3] = 16 - 9;
        BoardScreen.gathered[4] = 12 - 6;
        int[] stats = {GameSettings.unitAttackBonus[0], GameSettings.unitHealthBonus[0], GameSettings.unitDefenseBonus[0]};
        slide("bb2356a", "b2356a1", "bb2356a");
        Emulator.waitFor("the win dialog", () -> GameCanvas.activeDialog == 38);
        assertEquals(1 + 2 + 8 + 16, BoardScreen.flags);
        // Read while the win dialog is open: with 75000 ms elapsed the bonus is 1000 * 75000 /
        // 150000 = 500.
        int timeBonus = 1000 * (150000 - get("elapsed")) / 150000;
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the result panel", () -> game.activeWidget != null && BaseCanvas.screen == null);
        // 15 tiles at 30, the level's 300 for each of the four full counters, the time bonus
        assertEquals(15 * 30 + 4 * 300 + timeBonus, GameCanvas.score);
        // unit 0 keeps the level's attack, health and defence bonuses of 10
        assertEquals(stats[0] + 10, GameSettings.unitAttackBonus[0]);
        assertEquals(stats[1] + 10, GameSettings.unitHealthBonus[0]);
        assertEquals(stats[2] + 10, GameSettings.unitDefenseBonus[0]);
        assertEquals(3, GameSettings.activeMask);
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        Emulator.waitFor("the map", () -> BaseCanvas.screen == GameSettings.mapScreen && BaseCanvas.mode == 5);
    }

    @Test
    public void f_onTheOvertimeLevelTheBoardReshufflesWhenItsOvertimeRunsOut() throws Exception {
        // Dialogs left on the map are closed first, so the code and the walk to site 8 reach the
        // map itself.
        Emulator.closeDialogs();
        Emulator.code("909");
        Emulator.walkTo(8);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("unit choice", () -> BaseCanvas.screen == null && game.activeWidget != null);
        Emulator.press(Emulator.SOFT_LEFT);
        untilPlay();
        assertEquals(11, BoardScreen.currentLevel);
        // Level 11 starts with an overtime of 6 steps; setting timeLeft to 0 takes one step and
        // leaves the board in play with subState 0.
        assertEquals(6, get("overtimeLimit"));
        set("timeLeft", 0);
        Emulator.waitFor("the first overtime step", () -> get("overtimeCount") == 1);
        assertEquals(0, get("subState"));
        set("overtimeCount", 5);
        set("timeLeft", 0);
        // With overtimeCount at 5 of 6, one more step ends the overtime, and subState 6 is the
        // reshuffle before the new board returns to 0.
        Emulator.waitFor("the reshuffle", () -> get("subState") == 6);
        Emulator.waitFor("the new board", () -> get("subState") == 0);
        // a new overtime of five to seven steps starts
        assertEquals(0, get("overtimeCount"));
        assertTrue(get("overtimeLimit") >= 5 && get("overtimeLimit") <= 7);
    }
}
