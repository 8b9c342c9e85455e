/*
 * Exercises the pause menu opened by key 22 during play: resume, the sound and vibration toggles,
 * returning to the main menu after the yes/no prompt, and quitting. play() runs twice, each time
 * starting a new game, entering a stage, launching with FIRE and freezing the balls, so the menu
 * always opens on cursor 0. Quitting is detected by waiting for the thread running GameCanvas.run
 * to end.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 6: the Menu key pauses play; the pause menu resumes, toggles sound and vibration, returns to the main menu, and quits after yes/no. */
class PauseMenuTest {
    /**
     * Raw key codes of the menu and back soft keys.
     */
    static final int MENU = 22, BACK = 21;
    static MidpHost host;

    @BeforeAll static void start() { host = MidpHost.start(); }
    @AfterAll static void stop() { host.close(); }

    static void play() {
        host.newGame().enterStage();
        host.tap(MidpHost.FIRE);
        host.set("GameCanvas.ballsFrozen", true);
        host.tap(MENU);
        assertEquals(7, host.scene());
        assertEquals(0, host.getInt("GameCanvas.cursor"));
    }

    @Test void pauseMenuItems() {
        host.toMenu();
        play();
        int dx = host.getInt("GameCanvas.balls.0.dx");
        // Arms the speed-up timer; two frames later the first ball's dx must be unchanged, showing
        // the speed-up is held while paused.
        host.set("GameCanvas.speedupTimer", 128);
        host.frames(2);
        assertEquals(dx, host.getInt("GameCanvas.balls.0.dx"), "the ball sped up in the pause menu");
        host.tap(MidpHost.FIRE);
        assertEquals(5, host.scene());

        host.tap(MENU);
        boolean sound = host.is("GameCanvas.soundOn"), vibration = host.is("GameCanvas.vibrationOn");
        // From cursor 0, one RIGHT reaches the sound item and a second RIGHT the vibration item;
        // neither toggle leaves scene 7.
        host.tap(MidpHost.RIGHT);
        host.tap(MidpHost.FIRE);
        assertEquals(!sound, host.is("GameCanvas.soundOn"));
        host.tap(MidpHost.RIGHT);
        host.tap(MidpHost.FIRE);
        assertEquals(!vibration, host.is("GameCanvas.vibrationOn"));
        assertEquals(7, host.scene());
        host.tap(BACK);
        assertEquals(5, host.scene());

        host.tap(MENU);
        // LEFT from item 0 wraps to item 4, which opens the prompt; its default answer returns to
        // the pause menu.
        host.tap(MidpHost.LEFT);
        assertEquals(4, host.getInt("GameCanvas.cursor"));
        host.tap(MidpHost.FIRE);
        assertEquals(40, host.scene());
        host.tap(MidpHost.FIRE);
        assertEquals(7, host.scene());
        host.tap(MidpHost.LEFT);
        host.tap(MidpHost.FIRE);
        host.waitScene(20, 10000);

        play();
        // The game loop thread is found by its stack before quitting, because afterwards its end
        // is the only sign that the application stopped.
        Thread loop = Thread.getAllStackTraces().keySet().stream().filter(t -> java.util.Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().equals("GameCanvas") && f.getMethodName().equals("run"))).findFirst().get();
        host.tap(MidpHost.LEFT);
        host.tap(MidpHost.FIRE);
        host.tap(MidpHost.RIGHT);
        // After RIGHT the prompt answer is yes, so the next FIRE quits.
        assertTrue(host.is("GameCanvas.confirmYes"));
        host.press(MidpHost.FIRE);
        MidpHost.waitUntil(() -> !loop.isAlive(), 10000);
        // Scene reads -1 once the loop has ended.
        assertEquals(-1, host.scene());
        assertNull(MidpHost.uncaught);
    }
}
