/*
 * Chooses Exit, confirms with the left soft key and waits until game.state reaches 4, where the
 * loop stops.
 */
import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheApplication() {
        GameSettings game = Emulator.startToTitle();
        Emulator.choose("Exit");
        Emulator.waitFor("the confirmation", () -> game.activeWidget != game.titleWidget);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the end of the loop", () -> game.state == 4);
    }
}
