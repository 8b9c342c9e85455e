/*
 * Opens the quit item from the main menu, answers no once and then yes. It checks that yes
 * destroys the MIDlet and that no thread is left running game code.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;
import org.microemu.MIDletBridge;

/** Job 14: main-menu item 6 asks yes/no; "no" returns to the menu, "yes" ends the run loop and the MIDlet. */
class ExitTest {
    static MidpHost host;

    @BeforeAll static void start() { host = MidpHost.start().toMenu(); }
    @AfterAll static void stop() { host.close(); }

    @Test void quitAsksThenEndsTheMidlet() throws Exception {
        // UP from item 0 wraps to the last item, 6.
        host.tap(MidpHost.UP);
        assertEquals(6, host.getInt("GameCanvas.cursor"));
        host.tap(MidpHost.FIRE);
        assertEquals(40, host.scene());
        assertEquals(20, host.getInt("GameCanvas.confirmReturnScene"));
        assertFalse(host.is("GameCanvas.confirmYes"));
        // With confirmYes false, FIRE means "no": the game returns to confirmReturnScene and the
        // menu cursor resets to 0.
        host.tap(MidpHost.FIRE);
        assertEquals(20, host.scene());
        assertEquals(0, host.getInt("GameCanvas.cursor"));

        host.tap(MidpHost.UP);
        host.tap(MidpHost.FIRE);
        assertEquals(40, host.scene());
        host.tap(MidpHost.RIGHT);
        assertTrue(host.is("GameCanvas.confirmYes"));
        // Only pressed and not released, because tap would wait for frames that stop once the
        // MIDlet ends.
        host.press(MidpHost.FIRE);
        MidpHost.waitUntil(() -> MIDletBridge.getMIDletContext(host.midlet) == null, 10000);
        assertEquals(-1, host.scene());
        // MIDlet keeps destroyed private, so the field is read through reflection.
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue((Boolean) destroyed.get(host.midlet));
        assertNotSame(host.midlet, MIDletBridge.getCurrentMIDlet());
        // Passes once no thread has a GameCanvas frame on its stack, showing that the run loop has
        // ended.
        MidpHost.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(th ->
                java.util.Arrays.stream(th.getStackTrace()).anyMatch(f -> f.getClassName().equals("GameCanvas"))), 10000);
        assertNull(MidpHost.uncaught);
    }
}
