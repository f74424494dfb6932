/*
 * Starts the game with no class-level setup and follows the first-launch screens: canvas mode 3,
 * then mode 2, then the language grid, the sound question and the title, each recognised by mode
 * or widget flags. It checks that two languages are offered and that picking the second loads its
 * texts and font. Sound must stay off until the left soft key answers the question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void introLoadingLanguageGridSoundQuestionThenTitle() {
        GameSettings game = Emulator.start();
        Emulator.waitFor("the intro", () -> BaseCanvas.mode == 3);
        Emulator.waitFor("the loading bar", () -> BaseCanvas.mode == 2);
        Emulator.waitFor("the language grid", () -> game.activeWidget != null && (game.activeWidget.flags & 0x1000) != 0);
        assertEquals(2, BaseCanvas.langCount);
        assertEquals(2, game.activeWidget.items.size());
        // the grid moves as a grid: right picks the second language
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        Emulator.waitFor("the sound question", () -> game.activeWidget != null && (game.activeWidget.flags & 0x2000) != 0);
        assertEquals("Русский", BaseCanvas.texts[0]);
        assertEquals("/font__ru", FontLoader.currentFontPath);
        assertFalse(SoundPlayer.enabled);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
        assertTrue(SoundPlayer.enabled);
    }
}
