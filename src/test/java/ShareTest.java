import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Title > Extras > Share scores requests the community link; the request ends the app. */
public class ShareTest {
    static volatile String request;

    @Test
    public void shareSendsTheKeptIdTheLanguageAndBothBestScores() throws Exception {
        Message.addListener((level, title, text, e) -> request = text.substring(text.indexOf("URL:") + 4).trim());
        GameSettings game = Emulator.startToTitle();
        Emulator.code("000");
        Emulator.choose("Options");
        Emulator.choose("Hints");
        Emulator.press(Emulator.SOFT_RIGHT);
        // an endless game scoring 1000 fills table 0
        Emulator.choose("Play");
        Emulator.choose("Endless");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the board", () -> BaseCanvas.screen == GameSettings.storageData && BaseCanvas.mode == 5);
        Emulator.code("55");
        Emulator.code("54");
        Emulator.waitFor("the lost dialog", () -> GameCanvas.menuIndex == 37);
        assertEquals(1000, GameCanvas.levelNumber);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("name entry", () -> (Boolean) Emulator.field(game, "nameEditing"));
        Emulator.press(Emulator.SOFT_LEFT, Emulator.SOFT_RIGHT);
        Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
        Emulator.choose("Extras");
        Emulator.choose("Share scores");
        // the id kept with the options
        RecordStore store = RecordStore.openRecordStore(Emulator.store("_op"), false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.skipBytes(3);
        String uid = String.format("%016x%08x%08x", in.readLong(), in.readInt(), in.readInt());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the request", () -> request != null);
        // table 1 (best 0) first, then table 0 (1000), each ^ 0x40c2a537 after its check byte
        assertEquals("http://localhost/community?game=tiles&uid=" + uid + "&l=en&s=2240c2a537/7940c2a6df", request);
    }
}
