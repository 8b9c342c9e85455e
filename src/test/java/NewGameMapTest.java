/*
 * Drives one shared emulator host from the main menu through a fresh game's two story pages onto
 * the world map, then across the map's eight entries into the first stage. The tests run in the
 * order their Order annotations give and share host state, so the second test carries on from the
 * map scene the first leaves; when it runs alone it starts a new game itself.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NewGameMapTest {
    static MidpHost host;
    /**
     * Text table read from the running game; captions are compared by fixed index so no string is
     * hard-coded.
     */
    static String[] t;

    @BeforeAll static void start() { host = MidpHost.start().toMenu(); t = (String[]) host.get("GameCanvas.texts"); }
    @AfterAll static void stop() { host.close(); }

    // Job 2: item 0 on a fresh start shows story page 1, then page 2, then the world map.
    @Test @Order(1) void storyPagesThenWorldMap() {
        // gameStarted is still false before item 0 is chosen and becomes true while page 1 shows.
        assertFalse(host.is("GameCanvas.gameStarted"));
        host.tap(MidpHost.FIRE);
        assertEquals(34, host.scene());
        assertFalse(host.is("GameCanvas.secondPage"));
        assertTrue(host.shows(2, 64, 41, t[150], 2));
        assertTrue(host.is("GameCanvas.gameStarted"));
        assertEquals(10, host.getInt("GameCanvas.lives"));
        host.tap(MidpHost.FIRE);
        assertEquals(34, host.scene());
        assertTrue(host.is("GameCanvas.secondPage"));
        assertFalse(host.shows(2, 64, 41, t[150], 2));
        host.tap(MidpHost.FIRE);
        assertEquals(21, host.scene());
        assertNull(MidpHost.uncaught);
    }

    // Job 3: the cursor walks the eight entries with their captions, locked ones refuse; entry 0 opens world 0.
    @Test @Order(2) void mapEntriesInfoPageFirstStage() {
        // Lets this test run either after the first test or on its own.
        if (host.scene() != 21) host.newGame();
        assertEquals(3, host.getInt("GameCanvas.unlockMask"));
        // Expected second caption line for each entry, indexed by cursor position; entry 0 shows a
        // text followed by "0", and entry 1 shows the current score after a dollar sign.
        String[] second = {t[236] + "0", "$" + host.getLong("GameCanvas.score"), t[39], t[284], t[39], t[39], t[39], t[283]};
        // Nine steps visit all eight entries and then check that one more RIGHT wraps the cursor
        // back to entry 0 (i = 8 gives e = 0).
        for (int i = 0; i < 9; i++) {
            int e = i % 8;
            assertEquals(e, host.getInt("GameCanvas.mapCursor"));
            // With unlockMask 3, only bits 0 and 1 are set, so only entries 0 and 1 are open; open
            // and locked captions are drawn at different positions.
            boolean open = e < 2;
            assertTrue(host.shows(0, 64, open ? 1 : 2, open ? t[30 + e] : t[238], 2), "caption of entry " + e);
            assertTrue(host.shows(0, open ? 61 : 64, open ? 9 : 10, second[e], 2), "second caption line of entry " + e);
            if (!open) {
                host.tap(MidpHost.FIRE);
                assertEquals(21, host.scene(), "locked entry " + e + " opened");
            }
            // No RIGHT follows the last check, so the cursor stays on entry 0.
            if (i < 8) host.tap(MidpHost.RIGHT);
        }
        // LEFT from entry 0 wraps to entry 7, and RIGHT brings it back to 0 before FIRE opens it.
        host.tap(MidpHost.LEFT);
        assertEquals(7, host.getInt("GameCanvas.mapCursor"));
        host.tap(MidpHost.RIGHT);
        host.tap(MidpHost.FIRE);
        assertEquals(49, host.scene());
        assertEquals(0, host.getInt("GameCanvas.world"));
        assertEquals(0, host.getInt("GameCanvas.level"));
        assertTrue(host.shows(2, 12, 25, t[30], 0));
        host.enterStage();
        assertEquals(0, host.getInt("GameCanvas.level"));
        assertEquals(0, host.getInt("GameCanvas.world"));
        assertNull(MidpHost.uncaught);
    }
}
