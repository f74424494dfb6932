/*
 * JUnit tests of the battle rules in a quick battle, checked through the static fields of
 * BoardScreen, GameCanvas and GameSettings. The game starts once for the class, and each test then
 * gets a fresh quick battle and leaves the board afterwards. Several tests write health or rage
 * directly, so the next test relies on the per-test battle start to restore 120 HP, 100 enemy HP
 * and the rage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Quick battle: unit 0 (120 HP, attack 40, defence 30), enemy 0 (100 HP, hits 10 every 12 s). */
public class BattleTest {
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

    @Test
    public void attackAndDefenceTilesHitTheEnemyUntilItFallsAndTheBattleIsWon() {
        GameSettings.scoreTotal = 0;
        assertTrue(BoardScreen.hasEnemy);
        assertEquals(120, BoardScreen.health);
        assertEquals(100, BoardScreen.enemyHp);
        assertEquals(12000, BoardScreen.rageLimit);
        // One slide deals the attack and the defence value together, so 100 - 40 - 30 leaves the
        // enemy on 30.
        Emulator.slide("bbb25bbb", "bb251bbb", "bbb25bbb");
        assertEquals(100 - 40 - 30, BoardScreen.enemyHp);
        // Counters 0 and 3 must be empty again, so the hit used up what the slide gathered.
        assertEquals(0, BoardScreen.gathered[0] + BoardScreen.gathered[3]);
        Emulator.slide("bbb25bbb", "bb251bbb", "bbb25bbb");
        // The same slide would give 30 - 70 = -40, but the enemy's HP stops at 0.
        assertEquals(0, BoardScreen.enemyHp);
        Emulator.waitFor("the win dialog", () -> GameCanvas.activeDialog == 36);
        // A screenResult of 1 marks a won battle, and 2 a lost one.
        assertEquals(1, GameCanvas.screenResult);
        // achievements are earned in the story only
        assertEquals(0, GameSettings.scoreTotal);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
    }

    @Test
    public void attackTilesAddUpUntilHalfTheirCountReachesTheDamageUnitThenHitOnce() {
        // Four gathered attack tiles are not enough yet, so the enemy keeps all 100 HP.
        Emulator.slide("bbbbcbbb", "bbb21bbb", "bbbb2bbb");
        assertEquals(4, BoardScreen.gathered[0]);
        assertEquals(100, BoardScreen.enemyHp);
        // At eight tiles one hit of 40 lands (100 to 60) and counter 0 is emptied.
        Emulator.slide("bbbbcbbb", "bbb21bbb", "bbbb2bbb");
        assertEquals(0, BoardScreen.gathered[0]);
        assertEquals(60, BoardScreen.enemyHp);
    }

    @Test
    public void healTilesRestoreHealthButNeverAboveTheMaximum() {
        BoardScreen.health = 90;
        Emulator.slide("bbbb3bbb", "bbb31bbb", "bbbb3bbb");
        // Each of the three heal tiles restores 8, so 90 becomes 114.
        assertEquals(90 + 3 * 8, BoardScreen.health);
        Emulator.slide("bbbb3bbb", "bbb31bbb", "bbbb3bbb");
        // A second slide would reach 138, so health is capped at the 120 maximum.
        assertEquals(120, BoardScreen.health);
    }

    @Test
    public void theEnemyHitsWhenRagePassesItsLimitAndRageTilesHoldTheRageBack() {
        // Rage is put 300 short of the limit, so the enemy strikes within moments for its 10
        // points.
        BoardScreen.rage = BoardScreen.rageLimit - 300;
        Emulator.waitFor("the enemy's hit", () -> BoardScreen.health < 120);
        assertEquals(110, BoardScreen.health);
        // Rage falls back under 1000 after the hit.
        assertTrue(BoardScreen.rage < 1000);
        Emulator.slide("bbbb4bbb", "bbb41bbb", "bbbb4bbb");
        int rage = BoardScreen.rage;
        Emulator.sleep(1000);
        // After rage tiles are matched, rage does not grow for a whole second.
        assertEquals(rage, BoardScreen.rage);
    }

    @Test
    public void aLostBattleShowsDialog37WhoseLeftSoftKeyRestartsTheLevel() {
        Emulator.slide("bbbb2bbb", "bbb21bbb", "bbbb2bbb");
        // With 10 HP left, the enemy's next 10-point hit takes health to exactly 0.
        BoardScreen.health = 10;
        BoardScreen.rage = BoardScreen.rageLimit - 300;
        Emulator.waitFor("the loss dialog", () -> GameCanvas.activeDialog == 37);
        assertEquals(0, BoardScreen.health);
        assertEquals(2, GameCanvas.screenResult);
        Emulator.press(Emulator.SOFT_LEFT);
        // Screen phase 2 is play; the restart brings back full health on both sides.
        Emulator.waitFor("play", () -> GameCanvas.screenPhase == 2);
        assertEquals(-1, GameCanvas.activeDialog);
        assertEquals(120, BoardScreen.health);
        assertEquals(100, BoardScreen.enemyHp);
    }
}
