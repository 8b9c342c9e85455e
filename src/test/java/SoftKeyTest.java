/*
 * Fires the canvas's left and right Command objects through the emulator's display access, queued
 * onto the display with callSerially, and checks each command's label and the scene it leads to.
 * The labels are checked on the story pages and again during play with the balls frozen, where the
 * right command opens and confirms the pause menu.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** Job 19: the canvas's left and right soft commands act like keys 21 and 22: Select and Next advance, Back returns, Menu pauses play. */
class SoftKeyTest {
    static MidpHost host;

    @BeforeAll static void start() { host = MidpHost.start(); }
    @AfterAll static void stop() { host.close(); }

    static void soft(String side, String label, int scene) {
        Command command = (Command) host.get("GameCanvas." + side + "Command");
        assertEquals(label, command.getLabel());
        Displayable canvas = (Displayable) host.get("GameCanvas.instance");
        Display.getDisplay(host.midlet).callSerially(() ->
                MIDletBridge.getMIDletAccess(host.midlet).getDisplayAccess().commandAction(command, canvas));
        // A scene of 0 means no scene change is awaited; only two frames pass.
        if (scene != 0) host.waitScene(scene, 10000);
        host.frames(2);
    }

    @Test void softCommandsActLikeKeys() {
        host.toMenu();
        soft("right", "Select", 34);
        // Next turns the story page without leaving scene 34, so the wait is on secondPage
        // instead.
        soft("right", "Next", 0);
        MidpHost.waitUntil(() -> host.is("GameCanvas.secondPage"), 10000);
        // Back from the second story page returns to main menu scene 20.
        soft("left", "Back", 20);

        host.newGame().enterStage();
        host.tap(MidpHost.FIRE);
        host.set("GameCanvas.ballsFrozen", true);
        soft("right", "Menu", 7);
        soft("left", "Back", 5);
        soft("right", "Menu", 7);
        // The pause menu opens on item 0, so Select resumes play in scene 5.
        soft("right", "Select", 5);
        assertNull(MidpHost.uncaught);
    }
}
