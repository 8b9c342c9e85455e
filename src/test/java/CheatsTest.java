/*
 * Types the two cheat codes on the main menu and checks their effects and their on-screen message.
 * It then starts a new game and opens world 1 at once. Losing balls there keeps the life count.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;

/** Job 16: on the main menu '*' '#' '1' '3' unlocks everything and '*' '#' '7' '9' makes lost balls cost no life. */
class CheatsTest {
    static MidpHost host;

    @BeforeAll static void start() { host = MidpHost.start().toMenu(); }
    @AfterAll static void stop() { host.close(); }

    /**
     * Taps each key in order; tap holds the key for two frames so the game sees each one.
     */
    void type(int... keys) {
        for (int k : keys) host.tap(k);
    }

    @Test void unlockAllAndFreeLives() {
        String[] t = (String[]) host.get("GameCanvas.texts");
        type('*', '#', '1', '3');
        // 255 means all eight map entry bits are set.
        assertEquals(255, host.getInt("GameCanvas.unlockMask"));
        for (boolean owned : (boolean[]) host.get("GameCanvas.unlockedPictures")) assertTrue(owned);
        for (boolean done : (boolean[]) host.get("GameCanvas.worldCompleteShown")) assertTrue(done);
        assertEquals(t[168], host.get("GameCanvas.cheatMessage"));
        assertTrue(host.shows(0, 64, 70, "Cheat activated: " + t[168], 2));
        // A lost ball costs 1 life until the second code is typed.
        assertEquals(1, host.getInt("GameCanvas.lifeCost"));
        type('*', '#', '7', '9');
        assertEquals(0, host.getInt("GameCanvas.lifeCost"));
        assertEquals(t[169], host.get("GameCanvas.cheatMessage"));
        assertTrue(host.shows(0, 64, 70, "Cheat activated: " + t[169], 2));
        // Both codes leave the game on the main menu.
        assertEquals(20, host.scene());

        host.newGame();
        // Two RIGHT taps move the map cursor to world 1's entry, whose label t[32] must be drawn.
        host.tap(MidpHost.RIGHT);
        host.tap(MidpHost.RIGHT);
        assertTrue(host.shows(0, 64, 1, t[32], 2));
        host.tap(MidpHost.FIRE);
        assertEquals(49, host.scene());
        assertEquals(1, host.getInt("GameCanvas.world"));
        host.enterStage();
        assertEquals(10, host.getInt("GameCanvas.level"));
        int lives = host.getInt("GameCanvas.lives");
        host.tapUntil(MidpHost.FIRE, () -> host.getInt("GameCanvas.introStep") == 2, 5);
        // While the stage is running, the ball is pushed to y 40000 on every poll until scene 51,
        // the scene LosingTest reaches after a lost ball with lives left.
        MidpHost.waitUntil(() -> {
            if (host.scene() == 5) host.set("GameCanvas.balls.0.y", 40000);
            return host.scene() == 51;
        }, 10000);
        // Solid tiles remain, so the stage was lost and not cleared, and the lives are unchanged.
        assertTrue(host.getInt("GameBoard.solidCount") > 0);
        assertEquals(lives, host.getInt("GameCanvas.lives"));
        assertNull(MidpHost.uncaught);
    }
}
