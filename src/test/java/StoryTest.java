/*
 * Plays story mode from a fresh start, one step per test, in name order over one shared game, so
 * each test begins where the previous one stopped: on the map, on a board or at name entry.
 * Progress is read from GameSettings statics such as currentLevel, activeMask and unlockedBits,
 * and dialogs are identified by their GameCanvas.activeDialog numbers. Emulator.code jumps levels
 * or ends a battle without playing it. The last test checks what a new game keeps once the story
 * is finished.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Story mode from a new game, in order: the first site, the map, a battle, the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    static GameSettings game;

    @BeforeClass
    public static void start() {
        game = Emulator.startWithoutHints();
    }

    /**
     * Both the map screen and canvas mode 5 must hold together.
     */
    static void untilMap() {
        Emulator.waitFor("the map", () -> BaseCanvas.screen == GameSettings.mapScreen && BaseCanvas.mode == 5);
    }

    static void untilBoard() {
        Emulator.waitFor("a board", () -> BaseCanvas.screen == GameSettings.boardScreen && BaseCanvas.mode == 5);
    }

    @Test
    public void a_newGameWalksToTheFirstSiteAndWinsItsBoard() {
        Emulator.choose("Play");
        Emulator.choose("Story");
        Emulator.choose("New game");
        untilMap();
        // A new game opens the map with dialog 17; three fires go through it, and dialog 19
        // follows.
        assertEquals(17, GameCanvas.activeDialog);
        Emulator.press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        Emulator.waitFor("the stage intro", () -> GameCanvas.activeDialog == 19);
        Emulator.press(Emulator.FIRE);
        // the hero walks on his own into the first site, and its board opens
        untilBoard();
        assertEquals(0, PlayScreen.selectedIndex);
        assertEquals(0, BoardScreen.currentLevel);
        Emulator.code("56");
        Emulator.waitFor("the win dialog", () -> GameCanvas.activeDialog == 38);
        Emulator.press(Emulator.FIRE);
        // After the win dialog the canvas screen is cleared and a widget shows the result.
        Emulator.waitFor("the result panel", () -> game.activeWidget != null && BaseCanvas.screen == null);
        // Winning site 0 sets currentLevel to 1, marks slot 1 as the new unit, and sets activeMask
        // to 3, with bits 0 and 1 set.
        assertEquals(1, GameSettings.currentLevel);
        assertEquals(1, GameSettings.newUnitSlot);
        assertEquals(3, GameSettings.activeMask);
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        untilMap();
        // the progress was saved
        GameSettings.currentLevel = 0;
        game.loadProgress();
        assertEquals(1, GameSettings.currentLevel);
        assertEquals(3, GameSettings.activeMask);
    }

    @Test
    public void b_theHeroTurnsWalksStopsAndTheMapOpens() {
        untilMap();
        Emulator.closeDialogs();
        // facing takes eight values; left adds one and right subtracts one, both mod 8, so from
        // facing 0 left gives 1 and two rights then give 7.
        int facing = PlayScreen.facing;
        Emulator.press(Emulator.LEFT);
        assertEquals((facing + 1) % 8, PlayScreen.facing);
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT);
        assertEquals((facing + 7) % 8, PlayScreen.facing);
        int x = PlayScreen.playerX;
        int y = PlayScreen.playerY;
        // Up starts a walk and down after 500 ms stops it; the position must then stay the same
        // across another 500 ms.
        Emulator.press(Emulator.UP);
        Emulator.sleep(500);
        Emulator.press(Emulator.DOWN);
        assertTrue(PlayScreen.playerX != x || PlayScreen.playerY != y);
        x = PlayScreen.playerX;
        y = PlayScreen.playerY;
        Emulator.sleep(500);
        assertEquals(x, PlayScreen.playerX);
        assertEquals(y, PlayScreen.playerY);
        // The right soft key switches the map screen's mode to 5 and back to 0.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(5, Emulator.field(GameSettings.mapScreen, "mode"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, Emulator.field(GameSettings.mapScreen, "mode"));
    }

    @Test
    public void c_aBattleSiteAsksThenOffersTheUnlockedUnitsOnly() {
        untilMap();
        // walkTo(1) brings the hero to site 1, and the left soft key enters it.
        Emulator.walkTo(1);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the advice before the first battle", () -> GameCanvas.activeDialog == 18);
        Emulator.press(Emulator.FIRE);
        // stage 1 sends the player to unit choice for the enemy of site 1
        Emulator.waitFor("unit choice", () -> BaseCanvas.screen == null && game.activeWidget != null);
        // Unit choice must be in phase 3 with site 1 selected; in any other phase the -1 fails the
        // check.
        assertEquals(1, GameSettings.phase == 3 ? (Integer) Emulator.field(GameSettings.class, "selectedIndex") : -1);
        assertEquals(0, Emulator.field(GameSettings.class, "selectedSlot"));
        ListMenu unitChoice = game.activeWidget;
        // slot 2 is locked: its confirm does nothing
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(2, Emulator.field(GameSettings.class, "selectedSlot"));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(game.activeWidget == unitChoice);
        // slot 1 has another element than the enemy: the mismatch dialog asks first
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the mismatch dialog", () -> GameCanvas.activeDialog == 41);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("unit choice", () -> game.activeWidget == unitChoice);
        Emulator.press(Emulator.LEFT, Emulator.SOFT_LEFT);
        untilBoard();
        assertEquals(0, BoardScreen.unitSlot);
        assertTrue(BoardScreen.hasEnemy);
    }

    @Test
    public void d_eachBattleTipShowsOnceAndWinningMovesTheStoryOn() {
        untilBoard();
        // The slides are sent only once screenPhase reads 2.
        Emulator.waitFor("play", () -> GameCanvas.screenPhase == 2);
        // The same slide is used twice: the first time brings tips 10 and 13, the second ends in
        // win dialog 36 with no tip.
        Emulator.slide("bbb22bbb", "bb221bbb", "bbb22bbb");
        Emulator.waitFor("the attack tip", () -> GameCanvas.activeDialog == 10);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the hit tip", () -> GameCanvas.activeDialog == 13);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("play", () -> GameCanvas.activeDialog == -1);
        // the second hit, with no tip this time, defeats the enemy
        Emulator.slide("bbb22bbb", "bb221bbb", "bbb22bbb");
        Emulator.waitFor("the win dialog", () -> GameCanvas.activeDialog == 36);
        // The bits of scoreTotal numbered like the two tip dialogs, 10 and 13, must both be set.
        assertEquals(1 << 10 | 1 << 13, GameSettings.scoreTotal & (1 << 10 | 1 << 13));
        Emulator.press(Emulator.FIRE);
        untilMap();
        // Winning site 1 brings currentLevel to 2.
        assertEquals(2, GameSettings.currentLevel);
    }

    @Test
    public void e_theLastStageEndsTheStoryWithTheScoreTable() {
        untilMap();
        Emulator.closeDialogs();
        // Quitting through the pause menu returns to the title and keeps the story save.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the pause menu", () -> game.activeWidget == game.mainWidget);
        Emulator.choose("Quit");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
        // Code 79 sets currentLevel to levelCount - 1, the last level.
        Emulator.code("79");
        assertEquals(GameSettings.levelCount - 1, GameSettings.currentLevel);
        Emulator.choose("Play");
        Emulator.choose("Story");
        // with a save, a new game asks first; no keeps the save
        ListMenu story = game.activeWidget;
        Emulator.choose("New game");
        Emulator.waitFor("the new-game question", () -> game.activeWidget != story);
        // The right soft key declines the new-game question and returns to the story menu with the
        // save kept.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the story menu", () -> game.activeWidget == story);
        Emulator.choose("Continue");
        untilMap();
        Emulator.closeDialogs();
        // The last site is the final index of siteNames.
        int last = GameCanvas.siteNames.length - 1;
        Emulator.walkTo(last);
        Emulator.press(Emulator.SOFT_LEFT);
        // the last stage fights with all units summed into the spare slot
        untilBoard();
        // The last board uses the spare slot, the final index of unitNames.
        assertEquals(GameCanvas.unitNames.length - 1, BoardScreen.unitSlot);
        // The score is set directly before the forced win; name entry then opens for table 1.
        GameCanvas.score = 5000;
        Emulator.code("56");
        Emulator.waitFor("the win dialog", () -> GameCanvas.activeDialog == 36);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the ending", () -> GameCanvas.activeDialog == 34);
        // Winning the last stage makes currentLevel equal levelCount, one past the last index.
        assertEquals(GameSettings.levelCount, GameSettings.currentLevel);
        // the end of the story unlocks the last wallpaper tier
        assertEquals(3, GameSettings.unlockTier);
        // Four fires go through the ending dialogs to name entry.
        Emulator.press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        Emulator.waitFor("name entry", () -> (Boolean) Emulator.field(game, "nameEditing"));
        assertEquals(1, Emulator.field(game, "tableIndex"));
    }

    @Test
    public void f_aNewGameKeepsTheUnitsFoundButStartsWithOne() {
        // The two soft keys leave name entry for the title.
        Emulator.press(Emulator.SOFT_LEFT, Emulator.SOFT_RIGHT);
        Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
        Emulator.choose("Play");
        Emulator.choose("Story");
        // with the story finished there is nothing to continue, so no question comes first
        Emulator.choose("New game");
        untilMap();
        assertEquals(0, GameSettings.currentLevel);
        // activeMask falls back to 1, so only slot 0 is active, while the low two bits of
        // unlockedBits stay set.
        assertEquals(1, GameSettings.activeMask);
        assertEquals(3, GameSettings.unlockedBits & 3);
    }
}
