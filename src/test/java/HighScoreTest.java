/*
 * Forces game over with chosen scores and checks where each score lands in the ten-entry
 * high-score table.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rule: at game over the score enters highScores in descending order; a score not above the lowest entry does not enter. */
class HighScoreTest {
    static final long[] TABLE = {1000, 900, 800, 700, 600, 500, 400, 300, 200, 100};
    static MidpHost host;

    @BeforeAll static void start() { host = MidpHost.start(); }
    @AfterAll static void stop() { host.close(); }

    /**
     * Pauses the game, overwrites the game's own table in place with TABLE, and sets zero lives in
     * scene 5. It then resumes and waits for scene 8. It returns a copy because the next call
     * overwrites the same array.
     */
    static long[] gameOver(long score) {
        host.set("GameCanvas.paused", true);
        long[] table = (long[]) host.get("GameCanvas.highScores");
        System.arraycopy(TABLE, 0, table, 0, 10);
        host.set("GameCanvas.score", score);
        host.set("GameCanvas.lives", 0);
        host.set("GameCanvas.currentScene", 5);
        host.set("GameCanvas.paused", false);
        host.waitScene(8, 10000);
        return table.clone();
    }

    @Test void insertKeepsTableSortedDescending() {
        host.toMenu().newGame().enterStage();
        // 650 goes between 700 and 600 at index 4, and 100 drops off the end.
        assertArrayEquals(new long[] {1000, 900, 800, 700, 650, 600, 500, 400, 300, 200}, gameOver(650));
        assertArrayEquals(new long[] {1500, 1000, 900, 800, 700, 600, 500, 400, 300, 200}, gameOver(1500));
        // An 800 equal to an existing entry goes after it.
        assertArrayEquals(new long[] {1000, 900, 800, 800, 700, 600, 500, 400, 300, 200}, gameOver(800));
        assertArrayEquals(new long[] {1000, 900, 800, 700, 600, 500, 400, 300, 200, 101}, gameOver(101));
        // A score equal to the lowest entry, 100, does not enter.
        assertArrayEquals(TABLE, gameOver(100));
        assertArrayEquals(TABLE, gameOver(40));
    }
}
