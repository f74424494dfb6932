/*
 * JUnit tests of the hidden key codes. They run in name order because they share one running game:
 * test a enters the unlock code that later tests need, and tests d and e each expect to start from
 * the title menu. The class setup chooses Hints on the options screen, which leaves option bit 64
 * cleared; test f relies on this when it checks that a reset sets the bit again.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Hidden codes: '#', digits, '*', taken only after #000*. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CodesTest {
    static GameSettings game;

    @BeforeClass
    public static void start() {
        game = Emulator.startToTitle();
        Emulator.choose("Options");
        Emulator.choose("Hints");
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    static void untilBoard() {
        // A board is ready once the board screen is current and the canvas mode is 5.
        Emulator.waitFor("a board", () -> BaseCanvas.screen == GameSettings.boardScreen && BaseCanvas.mode == 5);
    }
    static void untilTitle() {
        Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
    }

    @Test
    public void a_levelJumpWorksOnlyAfterTheUnlockCodeAndStaysInRange() {
        Emulator.code("912");
        // Before #000* the level code has no effect.
        assertEquals(0, GameSettings.currentLevel);
        Emulator.code("000");
        Emulator.code("912");
        // The digits after 9 give a level counted from 1, so 12 stores level 11.
        assertEquals(11, GameSettings.currentLevel);
        Emulator.code("999");
        // 99 is past the last level, so the level is clamped to levelCount - 1.
        assertEquals(GameSettings.levelCount - 1, GameSettings.currentLevel);
        Emulator.code("900");
        // 00 would give -1, so it is clamped up to 0.
        assertEquals(0, GameSettings.currentLevel);
    }

    @Test
    public void b_unitAndWallpaperCodes() {
        Emulator.code("77");
        // Code 77 sets all sixteen low bits of both the active mask and the unlocked bits.
        assertEquals(0xFFFF, GameSettings.activeMask);
        assertEquals(0xFFFF, GameSettings.unlockedBits & 0xFFFF);
        Emulator.code("76");
        // Code 76 sets unlock tier 3, and code 74 sets tier 0.
        assertEquals(3, GameSettings.unlockTier);
        Emulator.code("74");
        assertEquals(0, GameSettings.unlockTier);
    }

    @Test
    public void c_theMessageBrowserPagesThroughDialogPartsAndTheLeftSoftKeyLeaves() {
        Emulator.code("88");
        // Code 88 opens a message browser at dialog 0, and RIGHT steps to the next dialog.
        assertEquals(0, GameCanvas.activeDialog);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, GameCanvas.activeDialog);
        Emulator.press(Emulator.LEFT, Emulator.LEFT);
        // fire ends the one-part dialog 0, then the two parts of dialog 16
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameCanvas.activeDialog);
        while (GameCanvas.activeDialog != 16) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(16, GameCanvas.activeDialog);
        Emulator.press(Emulator.FIRE);
        assertEquals(17, GameCanvas.activeDialog);
        Emulator.press(Emulator.SOFT_LEFT);
        untilTitle();
        // Leaving the browser clears the active dialog to -1.
        assertEquals(-1, GameCanvas.activeDialog);
    }

    @Test
    public void d_inAQuickBattleScoreAndReshuffleWorkFillDoesNotAndLoseEndsIt() {
        Emulator.choose("Play");
        Emulator.choose("Quick battle");
        untilBoard();
        Emulator.code("55");
        // Code 55 sets the score to 1000, and code 59 starts a reshuffle (subState 6).
        assertEquals(1000, GameCanvas.score);
        Emulator.code("59");
        assertEquals(6, Emulator.field(GameSettings.boardScreen, "subState"));
        Emulator.code("57");
        // In a quick battle, fill (57) leaves counter 4 empty.
        assertEquals(0, BoardScreen.gathered[4]);
        // Code 54 loses the battle, bringing up the lost dialog.
        Emulator.code("54");
        Emulator.waitFor("the lost dialog", () -> GameCanvas.activeDialog == 37);
        Emulator.press(Emulator.FIRE);
        untilTitle();
    }

    @Test
    public void e_fillFindsAHiddenCreatureButQuittingTheSiteUnlocksNothing() {
        Emulator.choose("Play");
        Emulator.choose("Story");
        Emulator.choose("New game");
        Emulator.waitFor("the map intro", () -> GameCanvas.activeDialog == 17);
        Emulator.press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        Emulator.waitFor("the stage intro", () -> GameCanvas.activeDialog == 19);
        Emulator.press(Emulator.FIRE);
        untilBoard();
        assertTrue(BoardScreen.isLocked);
        Emulator.code("57");
        // In the story, fill tops counter 4 up to its capacity and sets flag 0x10, which marks a
        // found hidden creature.
        assertEquals(BoardScreen.gatherCapacity[4], BoardScreen.gathered[4]);
        assertTrue((BoardScreen.flags & 0x10) != 0);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the pause menu", () -> game.activeWidget == game.mainWidget);
        Emulator.choose("Quit");
        Emulator.press(Emulator.SOFT_LEFT);
        untilTitle();
        // Quitting unlocks no more units beyond the first (mask 1), but it still counts one play
        // of level 0.
        assertEquals(1, GameSettings.activeMask);
        assertEquals(1, GameSettings.playCounts[0]);
    }

    @Test
    public void f_resetDeletesTheSavesAndRestoresDefaultOptions() throws Exception {
        // The store names are read before code 11 runs, because that code deletes the stores.
        String progress = Emulator.store("_le");
        String options = Emulator.store("_op");
        assertEquals(0, GMIDlet.getSetting(64));
        Emulator.code("11");
        String[] stores = RecordStore.listRecordStores();
        assertFalse(stores != null && Arrays.asList(stores).contains(progress));
        assertFalse(stores != null && Arrays.asList(stores).contains(options));
        // After the reset, option bit 64 is back to 1, its default in GMIDlet.reset.
        assertEquals(1, GMIDlet.getSetting(64));
    }
}
