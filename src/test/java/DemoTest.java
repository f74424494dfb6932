/*
 * Checks the demo build on one emulator started with BaseCanvas.demo set and the hidden codes
 * unlocked, with the tests run in name order and sharing its menus. Story, Free battle and Endless
 * must each lead to the buy screen, and saved progress must not come back. The quick battle must
 * open board 1 and end on the buy screen. The buy screen's left soft key must send the shop
 * request that the message listener catches.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The demo build: a buy screen instead of the full modes, a fixed quick battle, no saves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
    static GameSettings game;
    /**
     * Written from the emulator's message callback and polled by the test thread, hence volatile;
     * it keeps only the text after "URL:".
     */
    static volatile String request;

    @BeforeClass
    public static void start() {
        Message.addListener((level, title, text, e) -> request = text.substring(text.indexOf("URL:") + 4).trim());
        BaseCanvas.demo = true;
        game = Emulator.startToTitle();
        Emulator.code("000");
    }

    static void assertBuyScreen() {
        assertTrue(game.activeWidget == Emulator.field(game, "urlScreen"));
        // The buy screen's first row, trimmed, must be the start of the first demo message, which
        // ties the screen to the demo texts.
        String first = ((MenuItem) game.activeWidget.items.elementAt(0)).content.toString().trim();
        assertTrue(BaseCanvas.demoMessages[0].startsWith(first));
    }

    @Test
    public void a_storyFreeBattleAndEndlessShowTheBuyScreen() {
        for (String mode : new String[] {"Story", "Free battle", "Endless"}) {
            Emulator.choose("Play");
            Emulator.choose(mode);
            assertBuyScreen();
            Emulator.press(Emulator.SOFT_RIGHT);
            Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
        }
    }

    @Test
    public void b_savedProgressIsIgnored() {
        GameSettings.currentLevel = 5;
        game.saveProgress();
        GameSettings.currentLevel = 0;
        game.loadProgress();
        assertEquals(0, GameSettings.currentLevel);
    }

    @Test
    public void c_quickBattleIsAlwaysLevelOneAsksNothingAndEndsOnTheBuyScreen() {
        Emulator.code("912");
        // Code 912 puts the settings at level 11, so the later check that the board is level 1
        // shows the quick battle ignores the current level.
        assertEquals(11, GameSettings.currentLevel);
        Emulator.choose("Play");
        Emulator.choose("Quick battle");
        Emulator.waitFor("the board", () -> BaseCanvas.screen == GameSettings.boardScreen && BaseCanvas.mode == 5);
        assertEquals(1, BoardScreen.levelIndex);
        Emulator.code("56");
        Emulator.waitFor("the win dialog", () -> GameCanvas.activeDialog == 36);
        Emulator.press(Emulator.FIRE);
        // Fire on the win dialog leaves the board (screen null) for a menu, which must be the buy
        // screen and not the title.
        Emulator.waitFor("a menu", () -> BaseCanvas.screen == null && game.activeWidget != null);
        assertBuyScreen();
    }

    @Test
    public void d_theBuyLinkRequestsTheShopPage() {
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the request", () -> request != null);
        // The listener keeps only the part after "URL:", so the whole message must end with
        // exactly this address.
        assertEquals("http://localhost/buy?l=en", request);
    }
}
