/*
 * Starts the host with the test classes first on the application classpath, so the
 * com.samsung.util AudioClip and Vibration classes the game calls are ones that count calls in
 * static fields. Sound and vibration are switched off in options and a stage action must reach
 * neither; both are then switched on from the pause menu and the same action must reach both.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 18: sounds and vibration reach the device only while switched on (--appclasspath puts the recording stand-ins of src/test/java first). */
class SoundVibrationTest {
    static MidpHost host;

    @BeforeAll static void start() {
        host = new MidpHost("cMIDlet", "-d", "host/device128x140.xml", "--propertiesjad", "game.jad", "--appclasspath", "target/test-classes").toMenu();
    }
    @AfterAll static void stop() { host.close(); }

    static int count(String cls, String field) {
        try {
            // Looks the class up through the host, so the counter read belongs to the class the
            // game itself loaded.
            return host.type("com.samsung.util." + cls).getField(field).getInt(null);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    static int plays() { return count("AudioClip", "plays"); }

    @Test void soundAndVibrationOnlyWhileSwitchedOn() {
        host.tapUntil(MidpHost.DOWN, () -> host.getInt("GameCanvas.cursor") == 2, 3);
        host.tapUntil(MidpHost.FIRE, () -> host.scene() == 47, 2);
        int plays = plays();
        // The toggle itself adds one play before sound goes off.
        host.tap(MidpHost.FIRE);
        assertFalse(host.is("GameCanvas.soundOn"));
        assertEquals(plays + 1, plays());
        host.tap(MidpHost.DOWN);
        host.tap(MidpHost.FIRE);
        assertFalse(host.is("GameCanvas.vibrationOn"));
        host.tapUntil(21, () -> host.scene() == 20, 2);
        host.newGame().enterStage();
        host.tap(MidpHost.FIRE);
        // Sets bit value 8 in the player's flags, so the next FIRE triggers the effect that later
        // starts one vibration; with both switched off no counter may move.
        host.set("GameCanvas.player.flags", host.getInt("GameCanvas.player.flags") | 8);
        host.tap(MidpHost.FIRE);
        assertEquals(plays + 1, plays());
        assertEquals(0, count("Vibration", "starts"));

        host.tapUntil(22, () -> host.scene() == 7, 3);
        host.tap(MidpHost.DOWN);
        host.tap(MidpHost.FIRE);
        assertTrue(host.is("GameCanvas.soundOn"));
        host.tap(MidpHost.DOWN);
        // With sound back on, moving down the pause menu adds a play.
        assertEquals(plays + 2, plays());
        host.tap(MidpHost.FIRE);
        assertTrue(host.is("GameCanvas.vibrationOn"));
        host.tapUntil(21, () -> host.scene() == 5, 2);
        host.tap(MidpHost.FIRE);
        // The same FIRE with vibration on starts and stops exactly one vibration.
        assertEquals(1, count("Vibration", "starts"));
        assertEquals(1, count("Vibration", "stops"));
    }
}
