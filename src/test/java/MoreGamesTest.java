/*
 * Checks that More games asks first. The right soft key declines and returns to the title with no
 * request, and the left soft key accepts. The emulator's message listener stores the text after
 * "URL:" in the volatile field, which the test polls until it is set.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Title > More games asks first; yes requests the portal link, which ends the app. */
public class MoreGamesTest {
    static volatile String request;

    @Test
    public void moreGamesAsksThenRequestsThePortal() {
        Message.addListener((level, title, text, e) -> request = text.substring(text.indexOf("URL:") + 4).trim());
        GameSettings game = Emulator.startToTitle();
        Emulator.choose("More games");
        Emulator.waitFor("the question", () -> game.activeWidget != game.titleWidget);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
        assertNull(request);
        Emulator.choose("More games");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the request", () -> request != null);
        assertEquals("http://localhost/games", request);
    }
}
