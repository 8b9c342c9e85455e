import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 1: the start runs the splash and the loading steps and ends in the main menu with its seven items. */
class StartTest {
    static MidpHost host;

    @BeforeAll static void start() { host = MidpHost.start(); }
    @AfterAll static void stop() { host.close(); }

    @Test void splashLoadingThenMainMenu() {
        MidpHost.waitUntil(() -> host.getInt("GameCanvas.currentScene") == 11, 10000);
        host.toMenu();
        Object[] sprites = (Object[]) host.get("GameCanvas.sprites");
        assertEquals(48, sprites.length);
        assertNotNull(host.get("GameCanvas.menuSprites"));
        assertEquals(-1, host.getInt("GameCanvas.loadStep"));

        String[] texts = (String[]) host.get("GameCanvas.texts");
        String[] items = (String[]) host.get("GameCanvas.mainMenuItems");
        assertArrayEquals(new String[] {texts[0], texts[1], texts[242], texts[8], texts[9], texts[151], texts[10]}, items);

        BufferedImage shot = host.screenshot();
        assertEquals(128, shot.getWidth());
        assertEquals(140, shot.getHeight());

        // the cursor walks the seven items and wraps at both ends
        host.tap(MidpHost.UP);
        assertEquals(6, host.getInt("GameCanvas.cursor"));
        host.tap(MidpHost.DOWN);
        host.tap(MidpHost.DOWN);
        assertEquals(1, host.getInt("GameCanvas.cursor"));
        assertEquals(20, host.getInt("GameCanvas.currentScene"));
        assertNull(MidpHost.uncaught);
    }
}
