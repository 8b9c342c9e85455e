/*
 * Drives the shop scene reached from map entry 1 in one shared host. The Order 1 test checks
 * prices and refusals and restores lives and unlockMask before it ends, so the Order 2 test starts
 * from a plain new game and can buy a life, a picture and the special item, then open entry 7.
 * buy() covers both direct purchases and those behind the yes/no prompt, returning the message
 * scene's text, or null when the prompt was declined.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShopTest {
    static MidpHost host;
    static String[] texts;

    @BeforeAll static void start() {
        host = MidpHost.start().toMenu().newGame();
        texts = (String[]) host.get("GameCanvas.texts");
    }
    @AfterAll static void stop() { host.close(); }

    static void toShop() {
        // Eight RIGHT taps are enough to come round to entry 1 from any of the eight entries.
        host.tapUntil(MidpHost.RIGHT, () -> host.getInt("GameCanvas.mapCursor") == 1, 8);
        host.tapUntil(MidpHost.FIRE, () -> host.scene() == 37, 2);
    }

    /**
     * Three DOWN taps reach any of the three rows.
     */
    static void row(int r) { host.tapUntil(MidpHost.DOWN, () -> host.getInt("GameCanvas.shopCursor") == r, 3); }

    static void set(String field, Object v) { host.set("GameCanvas." + field, v); }

    static String buy(Boolean yes) {
        // Scene to return to after the message or a declined prompt.
        int back = host.scene();
        host.tap(MidpHost.FIRE);
        // null means no prompt is expected; true moves to yes with LEFT before FIRE, false
        // confirms the default answer.
        if (yes != null) {
            host.waitScene(40, 10000);
            if (yes) host.tap(MidpHost.LEFT);
            host.tap(MidpHost.FIRE);
            // A declined prompt returns straight to the shop without a message.
            if (!yes) { host.waitScene(back, 10000); return null; }
        }
        host.waitScene(38, 10000);
        String message = (String) host.get("GameCanvas.messageText");
        // Dismisses the message and waits to be back where buy started.
        host.tapUntil(MidpHost.FIRE, () -> host.scene() == back, 2);
        return message;
    }

    /** Job 8: from map entry 1 the shop sells a life, a picture and the special item, which opens map entry 7. */
    @Test @Order(2) void buysLifePictureAndSpecialItemThatOpensEntry7() {
        toShop();
        set("score", 2000000L);
        // The life row needs no prompt.
        int lives = host.getInt("GameCanvas.lives");
        row(0);
        assertEquals(texts[202], buy(null));
        assertEquals(lives + 1, host.getInt("GameCanvas.lives"));
        row(1);
        // Row 1 opens the picture list in scene 39; pictures are bought from there.
        host.tapUntil(MidpHost.FIRE, () -> host.scene() == 39, 2);
        assertTrue(buy(true).startsWith(texts[213]));
        assertTrue(host.is("GameCanvas.unlockedPictures.0"));
        host.tapUntil(21, () -> host.scene() == 37, 2);
        row(2);
        assertEquals(texts[204], buy(true));
        // The three purchases took 10000 for the life, 1500 for picture 0 and 1500000 for the
        // special item.
        assertEquals(2000000L - 10000 - 1500 - 1500000, host.getLong("GameCanvas.score"));
        host.tapUntil(21, () -> host.scene() == 21, 2);
        host.tapUntil(MidpHost.LEFT, () -> host.getInt("GameCanvas.mapCursor") == 7, 3);
        host.tap(MidpHost.FIRE);
        MidpHost.waitUntil(() -> host.scene() == 5 && host.is("CustomLevelMap.isActive"), 20000);
    }

    /** Rule: prices and refusals of the three shop rows. */
    @Test @Order(1) void pricesAndRefusals() {
        toShop();
        row(0);
        set("score", 10000L);
        assertEquals(texts[203], buy(null));
        set("lives", 99);
        set("score", 50000L);
        // At 99 lives another life is refused with its own text, and neither lives nor score
        // change.
        assertEquals(texts[332], buy(null));
        assertEquals(99, host.getInt("GameCanvas.lives"));
        assertEquals(50000L, host.getLong("GameCanvas.score"));
        set("lives", 10);

        row(1);
        host.tapUntil(MidpHost.FIRE, () -> host.scene() == 39, 2);
        // Picture 3 costs 6000: 5999 is refused with text 203 plus "!", and 6000 buys it, leaving
        // a score of 0.
        host.tapUntil(MidpHost.DOWN, () -> host.getInt("GameCanvas.pictureCursor") == 3, 4);
        set("score", 5999L);
        assertEquals(texts[203] + "!", buy(null));
        set("score", 6000L);
        assertNull(buy(false));
        assertFalse(host.is("GameCanvas.unlockedPictures.3"));
        assertNotNull(buy(true));
        assertTrue(host.is("GameCanvas.unlockedPictures.3"));
        assertEquals(0L, host.getLong("GameCanvas.score"));
        set("score", 99999L);
        // A second purchase of picture 3 gives text 212, and picture 10 gives text 215; neither
        // charges the score.
        assertEquals(texts[212], buy(null));
        host.tapUntil(MidpHost.DOWN, () -> host.getInt("GameCanvas.pictureCursor") == 10, 8);
        assertEquals(texts[215], buy(null));
        assertEquals(99999L, host.getLong("GameCanvas.score"));
        host.tapUntil(21, () -> host.scene() == 37, 2);

        row(2);
        set("score", 1500000L);
        // 1500000 is refused for the special item; with 2000000 but bit 7 already in unlockMask it
        // is refused with text 285 and nothing is charged.
        assertEquals(texts[203], buy(null));
        set("score", 2000000L);
        set("unlockMask", 0x83);
        assertEquals(texts[285], buy(null));
        assertEquals(2000000L, host.getLong("GameCanvas.score"));
        set("unlockMask", 3);
        host.tapUntil(21, () -> host.scene() == 21, 2);
    }
}
