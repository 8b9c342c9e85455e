/*
 * Checks how the game handles being hidden, and being hidden and then paused during play. In the
 * main menu, hiding the canvas and showing it again leaves the game in scene 20. During play,
 * hiding plus pauseApp holds it in scene 7 while animTick stops. After startApp, FIRE taps lead to
 * scene 5.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 17: a hide returns to the same screen, but during play it opens the pause menu, which stays through pauseApp and startApp until the player resumes. */
class SuspendTest {
    static MidpHost host;

    @BeforeAll static void start() { host = MidpHost.start(); }
    @AfterAll static void stop() { host.close(); }

    @Test void hideAndPauseAppDuringPlayKeepThePauseMenu() throws Exception {
        Display display = Display.getDisplay(host.midlet);
        MIDletAccess access = MIDletBridge.getMIDletAccess(host.midlet);
        Displayable canvas = (Displayable) host.get("GameCanvas.instance");
        host.toMenu();
        // Making an empty Form current hides the canvas, and the test waits for the paused flag;
        // showing the canvas again must clear it.
        display.setCurrent(new Form(""));
        MidpHost.waitUntil(() -> host.is("GameCanvas.paused"), 10000);
        display.setCurrent(canvas);
        MidpHost.waitUntil(() -> !host.is("GameCanvas.paused"), 10000);
        host.frames(2);
        assertEquals(20, host.scene());

        host.newGame().enterStage();
        host.tap(MidpHost.FIRE);
        host.set("GameCanvas.ballsFrozen", true);
        display.setCurrent(new Form(""));
        MidpHost.waitUntil(() -> host.is("GameCanvas.paused") && host.scene() == 7, 10000);
        access.pauseApp();
        int tick = host.getInt("GameCanvas.animTick");
        long loopTime = host.getLong("GameCanvas.frameMillis");
        // frameMillis must move more than 1000 past its saved value, so a second of loop time
        // passes; animTick staying the same then shows nothing advanced while paused.
        MidpHost.waitUntil(() -> host.getLong("GameCanvas.frameMillis") > loopTime + 1000, 10000);
        assertEquals(7, host.scene());
        assertEquals(tick, host.getInt("GameCanvas.animTick"));

        access.startApp();
        MidpHost.waitUntil(() -> !host.is("GameCanvas.paused") && display.getCurrent() == canvas, 10000);
        host.frames(3);
        assertEquals(7, host.scene());
        // At most three FIRE taps are allowed to reach scene 5.
        host.tapUntil(MidpHost.FIRE, () -> host.scene() == 5, 3);
        assertNull(MidpHost.uncaught);
    }
}
