/*
 * Fills a score table through an endless game, shares the scores and checks the requested address.
 * It then starts a second JVM that runs main against the same file-backed stores and must send the
 * same request. The id in that request is read straight from record 1 of the options store, so the
 * test can build the expected query. user.home points at a temporary folder in this JVM and is
 * passed to the child, so both use the same files. The child reports through stdout and its exit
 * code.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.app.ui.Message;

/**
 * Title > Extras > Share scores requests the community link; the request ends the app. The
 * stores are files under a home of the test's own, so a second start in another JVM finds them.
 */
public class ShareTest {
    static volatile String request;

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** The second start: answers the sound question, shares and prints the request. */
    public static void main(String[] args) {
        // Same listener as in the test: keeps the text after "URL:" in request.
        Message.addListener((level, title, text, e) -> request = text.substring(text.indexOf("URL:") + 4).trim());
        try {
            // This start waits for the sound question, not the title, and answers it with the
            // right soft key.
            GameSettings game = Emulator.start("--rms", "file");
            Emulator.waitFor("the sound question", () -> game.activeWidget != null && (game.activeWidget.flags & 0x2000) != 0);
            Emulator.press(Emulator.SOFT_RIGHT);
            Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
            Emulator.choose("Extras");
            Emulator.choose("Share scores");
            Emulator.press(Emulator.SOFT_LEFT);
            Emulator.waitFor("the request", () -> request != null);
            // The parent reads this line; any failure prints a trace and exits with 1, which fails
            // the parent's exit-code check.
            System.out.println("request " + request);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void shareSendsTheKeptIdTheLanguageAndBothBestScores() throws Exception {
        Message.addListener((level, title, text, e) -> request = text.substring(text.indexOf("URL:") + 4).trim());
        // Must be set before the emulator starts with file stores so the stores are created in the
        // temporary folder.
        System.setProperty("user.home", home.getRoot().getPath());
        GameSettings game = Emulator.startToTitle("--rms", "file");
        Emulator.code("000");
        Emulator.choose("Options");
        Emulator.choose("Hints");
        Emulator.press(Emulator.SOFT_RIGHT);
        // an endless game scoring 1000 fills table 0
        Emulator.choose("Play");
        Emulator.choose("Endless");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the board", () -> BaseCanvas.screen == GameSettings.boardScreen && BaseCanvas.mode == 5);
        // Codes 55 and 54 lead to loss dialog 37 with a score of 1000.
        Emulator.code("55");
        Emulator.code("54");
        Emulator.waitFor("the lost dialog", () -> GameCanvas.activeDialog == 37);
        assertEquals(1000, GameCanvas.score);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("name entry", () -> (Boolean) Emulator.field(game, "nameEditing"));
        // The two soft keys take the player from name entry to the title menu.
        Emulator.press(Emulator.SOFT_LEFT, Emulator.SOFT_RIGHT);
        Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
        Emulator.choose("Extras");
        Emulator.choose("Share scores");
        // the id kept with the options
        RecordStore store = RecordStore.openRecordStore(Emulator.store("_op"), false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The id follows three leading bytes as a long and two ints, printed as 16 + 8 + 8 = 32
        // hex digits.
        in.skipBytes(3);
        String uid = String.format("%016x%08x%08x", in.readLong(), in.readInt(), in.readInt());
        // The request is sent only after this confirm, so the id was read before it.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the request", () -> request != null);
        // table 1 (best 0) first, then table 0 (1000), each ^ 0x40c2a537 after its check byte
        assertEquals("http://localhost/community?game=tiles&uid=" + uid + "&l=en&s=2240c2a537/7940c2a6df", request);
        // the next start reads the same id back from the options
        Process next = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-Duser.home=" + home.getRoot().getPath(),
                "-cp", System.getProperty("java.class.path"), "ShareTest").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()));
        String line;
        String again = null;
        // All output is read before waitFor, so the child cannot block on a full pipe; the last
        // line starting with "request " wins.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("request ")) {
                again = line.substring(8);
            }
        }
        // Exit code 0 and an equal request show the id and scores came back from the stores.
        assertEquals(0, next.waitFor());
        assertEquals(request, again);
    }
}
