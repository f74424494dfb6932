/*
 * Exercises Extras > Wallpapers on one emulator, with the tests run in name order. It browses the
 * three previews and their locks. It raises the unlock tier by passing story levels with a level
 * code and quitting from the map. It then requests an unlocked wallpaper. askFor tells the request
 * screen from the locked note by the active widget and backs out with three right soft keys, while
 * tierAfterStoryLevel returns GameSettings.unlockTier after each quit.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Extras > Wallpapers: previews, locks, the tiers the story unlocks, the request. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest {
    static GameSettings game;
    static volatile String request;

    @BeforeClass
    public static void start() {
        // Keeps the text after "URL:" of the message the emulator shows when the MIDlet asks for a
        // platform request.
        Message.addListener((level, title, text, e) -> request = text.substring(text.indexOf("URL:") + 4).trim());
        game = Emulator.startWithoutHints();
    }

    static void toPreview(int index) {
        Emulator.choose("Extras");
        Emulator.choose("Wallpapers");
        Emulator.waitFor("the preview", () -> game.activeWidget == Emulator.field(game, "wallpaperPreviewScreen"));
        while (GameSettings.wallpaperIndex != index) {
            // Moves one wallpaper per key press towards index, so the loop ends once the preview
            // shows it.
            Emulator.press(GameSettings.wallpaperIndex < index ? Emulator.RIGHT : Emulator.LEFT);
        }
    }

    /** The request screen (true) or the locked note (false). */
    static boolean askFor(int index) {
        toPreview(index);
        Emulator.press(Emulator.SOFT_LEFT);
        boolean unlocked = game.activeWidget == Emulator.field(game, "urlScreen");
        // A locked wallpaper shows a note whose left soft key is empty.
        assertTrue(unlocked || game.activeWidget.leftItem == null);
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
        return unlocked;
    }

    static void toMap() {
        Emulator.choose("Play");
        Emulator.choose("Story");
        // A Story menu with two rows offers Continue; otherwise New game starts the story.
        Emulator.choose(game.activeWidget.items.size() == 2 ? "Continue" : "New game");
        Emulator.waitFor("the map", () -> BaseCanvas.screen == GameSettings.mapScreen && BaseCanvas.mode == 5);
    }

    static int tierAfterStoryLevel(int level) {
        toMap();
        // The code is 9 followed by the level plus one in two digits: level 2 gives #903*.
        Emulator.code(String.format("9%02d", level + 1));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the pause menu", () -> game.activeWidget == game.mainWidget);
        Emulator.choose("Quit");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the title menu", () -> game.activeWidget == game.titleWidget);
        return GameSettings.unlockTier;
    }

    @Test
    public void a_threePreviewsBrowseWithinTheEndsAndAllStartLocked() {
        toPreview(0);
        assertFalse(Arrays.asList(GameSettings.wallpaperImages).contains(null));
        // Left at index 0 and a third right at index 2 leave the index within 0 to 2.
        Emulator.press(Emulator.LEFT);
        assertEquals(0, GameSettings.wallpaperIndex);
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(2, GameSettings.wallpaperIndex);
        // leaving the preview releases the images
        Emulator.press(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
        assertNull(GameSettings.wallpaperImages[0]);
        assertFalse(askFor(0));
    }

    @Test
    public void b_storyLevelThreeUnlocksTheFirstWallpaperOnly() {
        assertEquals(0, tierAfterStoryLevel(2));
        assertEquals(1, tierAfterStoryLevel(3));
        // Tier 1 opens wallpaper 0 but not wallpaper 1, and browsing alone sends no request.
        assertTrue(askFor(0) && !askFor(1));
        assertNull(request);
    }

    @Test
    public void c_levelNineUnlocksTheSecondAndTiersNeverDrop() {
        assertEquals(2, tierAfterStoryLevel(9));
        // the story's end gives tier 3 (StoryTest); the unlock code stands in for it here
        Emulator.code("76");
        // Passing level 0 after that shows the tier stays at 3 and does not drop to a lower tier.
        assertEquals(3, tierAfterStoryLevel(0));
    }

    @Test
    public void d_anUnlockedWallpaperIsRequestedWithItsCheckedCode() {
        toPreview(2);
        // The first left soft key opens the request screen and the second sends the request.
        Emulator.press(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
        Emulator.waitFor("the request", () -> request != null);
        // key 0x40c2a537, check 0x99, 2944 ^ key
        assertEquals("http://localhost/bonus?game=tiles&wallpaper=40c2a537" + "9940c2aeb7", request);
    }
}
