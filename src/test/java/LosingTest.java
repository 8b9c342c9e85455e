/*
 * Loses balls on the first stage: first with lives left, then twice with one life. At zero lives
 * it checks the score cut, the high-score entry and both choices of the panel.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 5: a lost ball sinks the paddle and brings a new ball; with no lives left the continue panel continues at its cost or quits, and the high-score table takes the score. */
class LosingTest {
    static MidpHost host;

    @BeforeAll static void start() { host = MidpHost.start(); }
    @AfterAll static void stop() { host.close(); }

    /**
     * The FIRE tap launches the ball. The ball is then put at y 36864 moving down, with lives and
     * score changed only when given.
     */
    static void loseBall(Integer lives, Long score) {
        host.tap(MidpHost.FIRE);
        host.set("GameCanvas.paused", true);
        if (lives != null) host.set("GameCanvas.lives", lives);
        if (score != null) host.set("GameCanvas.score", score);
        host.set("GameCanvas.balls.0.y", 36864);
        host.set("GameCanvas.balls.0.dy", 512);
        host.set("GameCanvas.paused", false);
    }

    @Test void lostBallsThenContinueOrQuit() {
        host.toMenu().newGame().enterStage();
        loseBall(null, null);
        host.waitScene(51, 10000);
        // One lost ball leaves 9 lives, and play resumes with a new ball on the paddle.
        assertEquals(9, host.getInt("GameCanvas.lives"));
        MidpHost.waitUntil(() -> host.scene() == 5 && host.getInt("GameCanvas.ballCount") == 1
                && host.get("GameCanvas.player.carried") != null, 10000);

        loseBall(1, 300000L);
        host.waitScene(8, 10000);
        assertEquals(0, host.getInt("GameCanvas.lives"));
        // Losing the last ball takes 1000 from 300000. The 299000 that remains enters the
        // high-score table first.
        assertEquals(299000L, host.getLong("GameCanvas.score"));
        assertEquals(299000L, ((long[]) host.get("GameCanvas.highScores"))[0]);
        host.tap(MidpHost.FIRE);
        // Continuing costs 200000 (299000 becomes 99000) and restores 10 lives, leaving the panel.
        assertEquals(99000L, host.getLong("GameCanvas.score"));
        assertEquals(10, host.getInt("GameCanvas.lives"));
        assertNotEquals(8, host.scene());

        host.enterStage();
        loseBall(1, null);
        host.waitScene(8, 10000);
        // RIGHT moves the cursor to 1, and FIRE there quits to the main menu (scene 20) with lives
        // back at 10.
        host.tap(MidpHost.RIGHT);
        assertEquals(1, host.getInt("GameCanvas.cursor"));
        host.tap(MidpHost.FIRE);
        host.waitScene(20, 20000);
        assertEquals(10, host.getInt("GameCanvas.lives"));
        assertNull(MidpHost.uncaught);
    }
}
