/*
 * Opens menu items 3, 4 and 5 and checks each page by drawing its expected text and comparing it
 * with the screen. It also checks that each page leads back to the main menu.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;

/** Job 13: the help pages (item 3), the about pages with the JAD's version (item 4) and the extras page (item 5). */
class InfoPagesTest {
    static MidpHost host;

    @BeforeAll static void start() { host = MidpHost.start().toMenu(); }
    @AfterAll static void stop() { host.close(); }

    /**
     * Moves down with up to 7 DOWN taps until the cursor is on the item, then opens it.
     */
    void open(int item, int scene) {
        host.tapUntil(MidpHost.DOWN, () -> host.getInt("GameCanvas.cursor") == item, 7);
        host.tap(MidpHost.FIRE);
        assertEquals(scene, host.scene());
    }

    @Test void helpAboutAndExtrasPages() {
        String[] t = (String[]) host.get("GameCanvas.texts");
        open(3, 23);
        assertTrue(host.shows(2, 64, 25, t[7], 2));
        host.tap(MidpHost.FIRE);
        assertEquals(23, host.scene());
        // Only the part of the text before '*' is expected at y 20.
        assertTrue(host.shows(0, 64, 20, t[264].substring(0, t[264].indexOf('*')), 2));
        host.tap(MidpHost.FIRE);
        assertEquals(20, host.scene());

        open(4, 24);
        // "1.0.0" is the version given in game.jad.
        assertTrue(host.shows(0, 64, 108, t[176] + " 1.0.0", 2));
        String[] headings = {t[178], t[184], t[250]};
        int[] ys = {20, 19, 45};
        for (int page = 1; page <= 3; page++) {
            host.tap(MidpHost.FIRE);
            // The cursor counts the about page, from 1 to 3; each page heading has its own y in
            // ys.
            assertEquals(page, host.getInt("GameCanvas.cursor"));
            assertTrue(host.shows(2, 64, ys[page - 1], headings[page - 1], 2), "about page " + page);
        }
        host.tap(MidpHost.FIRE);
        assertEquals(20, host.scene());

        host.set("GameCanvas.score", 4321L);
        open(5, 43);
        assertTrue(host.shows(2, 64, 45, t[143], 2));
        // The score of 4321 set above is shown as "$4321".
        assertTrue(host.shows(2, 64, 118, "$4321", 2));
        host.tap(MidpHost.FIRE);
        assertEquals(43, host.scene());
        // FIRE keeps the extras page open; key code 21 returns to the menu.
        host.tap(21);
        assertEquals(20, host.scene());
        assertNull(MidpHost.uncaught);
    }
}
