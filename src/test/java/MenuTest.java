/*
 * Checks the options, about, help and high-score screens of the title menu, and how a damaged
 * options store is handled, on one emulator. The tests have no fixed order, so each one first uses
 * toTitle, which backs out with the right soft key until the title menu is active. The options
 * test changes values through the menus, then proves with loadOptions that they were stored. It
 * switches back to English at the end, so the other tests still find their English labels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static GameSettings game;

    @BeforeClass
    public static void start() {
        game = Emulator.startToTitle();
    }

    static void toTitle() {
        while (game.activeWidget != game.titleWidget) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
    }

    @Test
    public void optionsChangeLanguageSoundAndHintsAndKeepThem() throws Exception {
        toTitle();
        Emulator.choose("Options");
        Emulator.choose("Sound");
        // Choosing Sound sets the option to 1; two more fires give 3 and a third wraps it to 0.
        assertEquals(1, SoundPlayer.getSoundOption());
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        assertEquals(3, SoundPlayer.getSoundOption());
        Emulator.press(Emulator.FIRE);
        assertEquals(0, SoundPlayer.getSoundOption());
        Emulator.choose("Hints");
        // Setting 64 follows the Hints row and reads 0 after it is chosen once.
        assertEquals(0, GMIDlet.getSetting(64));
        Emulator.choose("Language");
        // Choosing Language switches the texts to Russian and loads the font from "/font__ru".
        Emulator.waitFor("the Russian texts", () -> "Русский".equals(BaseCanvas.texts[0]));
        assertEquals("/font__ru", FontLoader.currentFontPath);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
        // what was saved comes back as the next start reads it
        GMIDlet.setSetting(64, 1);
        BaseCanvas.langIndex = 0;
        game.loadOptions();
        assertEquals(0, GMIDlet.getSetting(64));
        assertEquals(1, BaseCanvas.langIndex);
        // The labels are now Russian, so the menu is walked by them to switch back to English.
        Emulator.choose("Настройки");
        Emulator.choose("Язык");
        Emulator.waitFor("the English texts", () -> "English".equals(BaseCanvas.texts[0]));
        assertEquals("/font", FontLoader.currentFontPath);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void aboutShowsTheVersionAndHelpFlipsItsPages() {
        toTitle();
        Emulator.choose("About");
        Emulator.waitFor("the about screen", () -> game.activeWidget != game.titleWidget);
        MenuItem last = (MenuItem) game.activeWidget.items.lastElement();
        assertEquals("Version: 1.1.0", last.content);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.choose("Help");
        ListMenu help = game.activeWidget;
        // Help keeps two pages as item groups, and right and left set items to one group or the
        // other.
        assertEquals(2, help.itemGroups.length);
        assertTrue(help.items == help.itemGroups[0]);
        Emulator.press(Emulator.RIGHT);
        assertTrue(help.items == help.itemGroups[1]);
        Emulator.press(Emulator.LEFT);
        assertTrue(help.items == help.itemGroups[0]);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void highScoresOpenEitherTable() throws Exception {
        java.lang.reflect.Field table = GameSettings.class.getDeclaredField("tableIndex");
        table.setAccessible(true);
        toTitle();
        Emulator.choose("High scores");
        ListMenu chooser = game.activeWidget;
        Emulator.choose("Story");
        Emulator.waitFor("a score table", () -> game.activeWidget != chooser);
        // Story opens table 1 and Endless opens table 0.
        assertEquals(1, table.getInt(game));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.choose("Endless");
        Emulator.waitFor("a score table", () -> game.activeWidget != chooser);
        assertEquals(0, table.getInt(game));
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
    }

    @Test
    public void aBrokenOptionsStoreIsDeletedSoDefaultsApply() throws Exception {
        String options = Emulator.store("_op");
        RecordStore store = RecordStore.openRecordStore(options, true);
        // Two bytes replace record 1, or become the first record of an empty store, so the options
        // record can't be read.
        byte[] broken = {0, 1};
        if (store.getNumRecords() == 0) {
            store.addRecord(broken, 0, broken.length);
        } else {
            store.setRecord(1, broken, 0, broken.length);
        }
        store.closeRecordStore();
        game.loadOptions();
        // loadOptions must have deleted the store it could not read, so no store keeps its name.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            assertTrue(!options.equals(stores[i]));
        }
        // With no store left, the load falls back to the defaults, which leave langIndex at 1; the
        // test then sets it back to 0.
        game.loadOptions();
        assertEquals(1, BaseCanvas.langIndex);
        BaseCanvas.langIndex = 0;
    }
}
