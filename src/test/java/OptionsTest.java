/*
 * Fills every progress field with a non-default value, walks the options menu to toggle sound and
 * vibration, then resets progress through the yes/no prompt. A first FIRE on the prompt with the
 * default answer returns to options with nothing changed; a second round with yes wipes progress,
 * shows a message scene and saves. The saved "BlockBreaker" record is then read straight from the
 * record store and its bytes checked, before key 21 leaves to the main menu.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.*;

/** Job 12: options toggle sound and vibration; reset progress asks yes/no, resets through scene 52 and saves it. */
class OptionsTest {
    static MidpHost host;

    @BeforeAll static void start() { host = MidpHost.start().toMenu(); }
    @AfterAll static void stop() { host.close(); }

    @Test void soundVibrationAndResetProgress() throws Exception {
        String[] t = (String[]) host.get("GameCanvas.texts");
        // Each value set here differs from what a reset restores, so each later assertion proves
        // the reset touched that field.
        host.set("GameCanvas.gameStarted", true);
        host.set("GameCanvas.unlockMask", 255);
        host.set("GameCanvas.score", 123456L);
        host.set("GameCanvas.highestLevel", 25);
        host.set("GameCanvas.level", 25);
        host.set("GameCanvas.world", 2);
        host.set("GameCanvas.lives", 3);
        host.set("GameCanvas.unlockedPictures.7", true);
        host.set("GameCanvas.worldCompleteShown.1", true);
        host.set("GameCanvas.secretUnlocked", true);
        // Main menu item 2 opens the options scene; tapUntil gives up after three DOWN taps.
        host.tapUntil(MidpHost.DOWN, () -> host.getInt("GameCanvas.cursor") == 2, 3);
        host.tap(MidpHost.FIRE);
        assertEquals(47, host.scene());
        // Each option row is drawn as a caption text followed by an on or off text, so the toggled
        // state can be read from the screen.
        assertTrue(host.shows(2, 90, 100, t[154] + t[5], 2));
        host.tap(MidpHost.FIRE);
        assertFalse(host.is("GameCanvas.soundOn"));
        assertTrue(host.shows(2, 90, 100, t[154] + t[6], 2));
        host.tap(MidpHost.DOWN);
        host.tap(MidpHost.FIRE);
        assertFalse(host.is("GameCanvas.vibrationOn"));
        assertTrue(host.shows(2, 90, 100, t[240] + t[6], 2));
        host.tap(MidpHost.DOWN);
        assertTrue(host.shows(2, 90, 100, t[241], 2));

        host.tap(MidpHost.FIRE);
        assertEquals(40, host.scene());
        // The prompt records scene 47, so both answers come back to the options.
        assertEquals(47, host.getInt("GameCanvas.confirmReturnScene"));
        // FIRE with the default answer leaves unlockMask at 255, so nothing was reset.
        host.tap(MidpHost.FIRE);
        assertEquals(47, host.scene());
        assertEquals(255, host.getInt("GameCanvas.unlockMask"));
        host.tap(MidpHost.FIRE);
        // After LEFT the prompt answer is yes.
        host.tap(MidpHost.LEFT);
        assertTrue(host.is("GameCanvas.confirmYes"));
        host.tap(MidpHost.FIRE);
        host.waitScene(38, 10000);
        assertEquals(t[272], host.get("GameCanvas.messageText"));
        assertEquals(3, host.getInt("GameCanvas.unlockMask"));
        assertEquals(100, host.getLong("GameCanvas.score"));
        assertEquals(0, host.getInt("GameCanvas.highestLevel"));
        assertEquals(0, host.getInt("GameCanvas.level"));
        assertEquals(0, host.getInt("GameCanvas.world"));
        assertEquals(10, host.getInt("GameCanvas.lives"));
        assertFalse(host.is("GameCanvas.gameStarted"));
        assertFalse(host.is("GameCanvas.unlockedPictures.7"));
        assertFalse(host.is("GameCanvas.worldCompleteShown.1"));
        assertFalse(host.is("GameCanvas.secretUnlocked"));
        // Reset turns sound and vibration back on even though both were switched off above.
        assertTrue(host.is("GameCanvas.soundOn"));
        assertTrue(host.is("GameCanvas.vibrationOn"));
        host.tap(MidpHost.FIRE);
        assertEquals(47, host.scene());

        // Reading the store directly shows the reset was written out, not only applied in memory.
        RecordStore store = RecordStore.openRecordStore("BlockBreaker", false);
        byte[] r = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(145, r.length);
        assertArrayEquals(new byte[] {1, 0, 0, 1, 1, 3, 0, 0, 0, 100, 0, 0, 0}, java.util.Arrays.copyOf(r, 13));
        // ORing the six bytes lets one assertion check that all of them are zero.
        assertEquals(0, r[67 + 7] | r[119 + 2] | r[128] | r[129] | r[131] | r[141]);
        assertEquals(10, r[137]);

        // Key 21 leaves the options scene for the main menu, whose first item is compared with
        // text 0.
        host.tap(21);
        assertEquals(20, host.scene());
        assertEquals(t[0], ((String[]) host.get("GameCanvas.mainMenuItems"))[0]);
        assertNull(MidpHost.uncaught);
    }
}
