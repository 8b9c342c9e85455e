/*
 * Plays the boss stage of each world, the secret challenge and the fee for map entry 6, using one
 * shared MidpHost. It taps keys and writes game fields through reflection. The tests run in
 * method-name order on a single game, so each one starts from the state the previous one left: a0
 * and w0 to w4 go through the worlds in turn, and x1 and x2 rely on the unlock mask those built.
 * Most helpers freeze the game, plant ball or boss state, then thaw it. Each wait polls a field
 * and fails after 30 seconds or as soon as a game thread dies.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 7, 10, 11: the bosses of worlds 0 to 4, the secret challenge (rival duels of worlds 5 to 9), the fee of map entry 6. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class BossTest {
    /**
     * Created once in start() and shared by every test, so no test can run on its own from a fresh
     * game.
     */
    static MidpHost host;
    static final int FIRE = MidpHost.FIRE;

    /**
     * Ends on the world map (scene 21), which toBossStage and the x tests expect as their starting
     * point.
     */
    @BeforeAll static void start() { host = MidpHost.start().toMenu().newGame(); }
    @AfterAll static void stop() { host.close(); }

    /**
     * Reads a GameCanvas field or array path as an int; for example, i("balls.0.x") reads
     * balls[0].x.
     */
    static int i(String f) { return host.getInt("GameCanvas." + f); }
    static void put(String f, Object v) { host.set("GameCanvas." + f, v); }
    static void until(BooleanSupplier c) { MidpHost.waitUntil(c, 30000); }

    /**
     * sync() after pausing lets the event thread finish the keys and paints already queued before
     * the test writes any positions.
     */
    static void freeze() { put("paused", true); host.sync(); }
    static void thaw() { put("paused", false); }

    /**
     * Moves ball 0 straight up or down with speed |dy|; for example, ball(3200, 6400, -1384) moves
     * it upward at 1384.
     */
    static void ball(int x, int y, int dy) {
        put("balls.0.x", x); put("balls.0.y", y); put("balls.0.dx", 0); put("balls.0.dy", dy); put("balls.0.speed", Math.abs(dy));
    }

    static void toBoss(int world) {
        toBossStage(world);
        launch();
    }

    static void toBossStage(int world) {
        // Picks the map entry for the world: world 0 uses 0, 1 uses 2, 2 uses 4, 3 uses 5 and 4
        // uses 6.
        int entry = new int[] {0, 2, 4, 5, 6}[world];
        // Opens that entry and keeps the other bits; world 3 sets bit 5 (32).
        put("unlockMask", i("unlockMask") | 1 << entry);
        // Sets the last level of the world, for example 29 for world 2, before the stage is
        // entered.
        put("highestLevel", world * 10 + 9);
        put("mapCursor", entry);
        host.enterStage();
        freeze();
        // The level is forced again after entering, and the scene jumps to 70, which in these
        // tests leads into the boss stage.
        put("level", world * 10 + 9);
        put("currentScene", 70);
        thaw();
        // Allows up to 10 FIRE taps to reach scene 5 with the ball waiting (introStep 1) and
        // bossStage set.
        host.tapUntil(FIRE, () -> host.scene() == 5 && i("introStep") == 1 && host.is("GameCanvas.bossStage"), 10);
        assertEquals(world, i("world"));
    }

    static void launch() {
        host.tap(FIRE);
        until(() -> i("introStep") == 2);
    }

    /**
     * After a lost ball the game shows scene 8. FIRE continues, and the boss stage must return
     * with the given bossHits before the next launch.
     */
    static void lostThenContinue(int hits) {
        host.waitScene(8, 30000);
        host.tapUntil(FIRE, () -> host.scene() == 5, 5);
        until(() -> i("introStep") == 1);
        assertTrue(host.is("GameCanvas.bossStage"));
        assertEquals(hits, i("bossHits"));
        launch();
    }

    /**
     * Sets the points already won, then sends the ball upward from (3200, 6400) at 1384.
     * rivalPoint(4) therefore plays for the fifth point, which wins.
     */
    static void rivalPoint(int hitsBefore) {
        freeze();
        put("bossHits", hitsBefore);
        ball(3200, 6400, -1384);
        thaw();
    }

    static void loseBall() {
        freeze();
        // Places the ball at y 32000 moving down, the same bound the a0 test treats as past the
        // paddle.
        ball(3000, 32000, 1384);
        thaw();
    }

    /**
     * Waits up to 60 s for scene 27, then allows up to 30 taps to reach scene s.
     */
    static void cleared(int s) {
        host.waitScene(27, 60000);
        host.tapUntil(FIRE, () -> host.scene() == s, 30);
    }

    // Ball rule: launched straight up at the boss speed, the ball falls back onto the paddle left where it is and bounces.
    @Test void a0LaunchedBallComesBackOntoThePaddle() {
        toBossStage(0);
        // Zeroes the dx of the carried ball and lets two frames pass, so the ball is launched
        // straight up.
        put("player.carried.dx", 0);
        host.frames(2);
        launch();
        assertEquals(1408, i("balls.0.speed"));
        // Waits for the ball to fall, then for it either to bounce (dy < 0) or to pass y 32000.
        // The assert then tells which of the two happened.
        until(() -> i("balls.0.dy") > 0);
        until(() -> i("balls.0.dy") < 0 || i("balls.0.y") > 32000);
        assertTrue(i("balls.0.y") < 32000, "the ball passed the paddle");
        assertEquals(0, i("stageCounter"));
    }

    // Job 7: the critter of world 0 walks, is lost, is stunned and beaten; world 0 cleared opens world 1.
    @Test void w0Critter() {
        toBoss(0);
        int x = i("critterX");
        // Checks that the critter moves before anything is planted.
        until(() -> i("critterX") != x);
        loseBall();
        // Losing the ball adds no hit: bossHits is still 0 after continuing.
        lostThenContinue(0);
        freeze();
        // Puts the ball 2560 right of and 1408 below the critter's position, moving slowly upward
        // so that it hits it.
        ball(i("critterX") + 2560, i("critterY") + 1408, -256);
        thaw();
        until(() -> i("critterState") == 2 && i("bossHits") == 1);
        // Waits for state 2 to end before the next hit is planted.
        until(() -> i("critterState") != 2);
        freeze();
        // With 9 hits recorded, the next hit is the tenth and leads to state 3.
        put("bossHits", 9);
        ball(i("critterX") + 2560, i("critterY") + 1408, -256);
        thaw();
        until(() -> i("critterState") == 3);
        cleared(28);
        assertEquals(2, i("mapCursor"));
        host.tapUntil(FIRE, () -> host.scene() == 21, 5);
        assertEquals(1, i("world"));
        assertEquals(10, i("level"));
        // 7 means bits 0 to 2 are set, so entry 2 of world 1 is open.
        assertEquals(7, i("unlockMask"));
    }

    // Job 7: the world 1 boss roams, catches the ball, its beam hits the paddle; beaten, it opens world 2 and the challenge.
    @Test void w1Beam() {
        toBoss(1);
        int y = i("targetY");
        until(() -> i("targetY") != y);
        freeze();
        // Puts the ball 768 up and left of the target so that the boss catches it (targetPhase 1)
        // and the hit count becomes 1.
        put("balls.0.x", i("targetX") - 768);
        put("balls.0.y", i("targetY") - 768);
        thaw();
        until(() -> i("targetPhase") == 1 && i("bossHits") == 1);
        freeze();
        // Puts the paddle under the boss so its beam hits it. Continuing then expects bossHits 0,
        // so the catch is not kept.
        put("player.x", i("targetX"));
        thaw();
        lostThenContinue(0);
        freeze();
        put("bossHits", 9);
        put("balls.0.x", i("targetX") - 768);
        put("balls.0.y", i("targetY") - 768);
        thaw();
        until(() -> i("targetPhase") == 2);
        cleared(28);
        // Bits 3 and 4 (8 and 16) are map entry 3, the challenge, and entry 4, the entry for world
        // 2.
        assertEquals(8 | 16, i("unlockMask") & (8 | 16));
        host.tapUntil(FIRE, () -> host.scene() == 21, 5);
        assertEquals(2, i("world"));
    }

    // Job 7: rows fall in world 2, each drop in play 3 frames sooner; a row at the bottom loses; cleared after 20 rows, world 3 opens.
    @Test void w2Rows() {
        toBossStage(2);
        put("player.carried.dx", 0);
        host.frames(2);
        launch();
        // The board is indexed tiles[column][row], as holeColumn with row 0 and column 0 with the
        // last row show.
        byte[][] t = (byte[][]) host.get("GameCanvas.board.tiles");
        // The paddle follows the ball on every poll, so the ball keeps returning until at least
        // two rows have counted.
        until(() -> { put("player.x", i("balls.0.x")); return i("bossHits") >= 2; });
        host.frames(2);
        freeze();
        // Each row shortens the drop interval by 3 from 120; with bossHits 3 the expected
        // stageCounter is 114.
        assertEquals(120 - 3 * (i("bossHits") - 1), i("stageCounter"));
        assertEquals(24, t[i("holeColumn")][0]);
        // A tile of 4 in the bottom row of column 0 stands for a row reaching the bottom, which
        // loses the ball.
        t[0][host.getInt("GameBoard.height") - 1] = 4;
        thaw();
        lostThenContinue(1);
        freeze();
        put("bossHits", 20);
        // An empty board together with 20 recorded rows and the GameBoard dirty flag lets the
        // stage clear.
        for (byte[] column : (byte[][]) host.get("GameCanvas.board.tiles")) java.util.Arrays.fill(column, (byte) 0);
        host.set("GameBoard.dirty", true);
        thaw();
        cleared(28);
        host.tapUntil(FIRE, () -> host.scene() == 21, 5);
        assertEquals(3, i("world"));
    }

    // Job 7: the slot machine slides, spins and pays out when hit; a lost ball loses; beaten, it opens map entry 6.
    @Test void w3Slot() {
        toBoss(3);
        int x = i("targetX");
        until(() -> i("targetX") != x);
        freeze();
        // Places the ball on the slot machine's position, moving slowly upward.
        ball(i("targetX"), i("targetY"), -256);
        thaw();
        until(() -> i("targetPhase") == 1 && i("bossHits") == 1);
        // After the spin the machine returns to phase 0 and must have paid at least one bonus.
        until(() -> i("targetPhase") == 0 && i("bonusCount") > 0);
        loseBall();
        lostThenContinue(0);
        freeze();
        // As in w0, 9 hits make the next hit final, here shown as targetPhase 3.
        put("bossHits", 9);
        ball(i("targetX"), i("targetY"), -256);
        thaw();
        until(() -> i("targetPhase") == 3);
        cleared(28);
        host.tapUntil(FIRE, () -> host.scene() == 21, 5);
        assertEquals(6, i("mapCursor"));
        // Bit 6 (64) is map entry 6.
        assertEquals(64, i("unlockMask") & 64);
    }

    // Job 7: the world 4 rival moves and concedes points; five lost balls lose; five points win, double the score, show the ending.
    @Test void w4RivalAndEnding() {
        toBoss(4);
        int x = host.getInt("GameCanvas.rival.x");
        until(() -> host.getInt("GameCanvas.rival.x") != x);
        rivalPoint(0);
        // A point takes the ball out of play; play continues only when ballCount is 1 again.
        until(() -> i("bossHits") == 1 && i("ballCount") == 1);
        host.tap(FIRE);
        // Taps FIRE until no ball is carried, so the ball is in flight before it is lost.
        until(() -> host.get("GameCanvas.player.carried") == null);
        freeze();
        // With stageCounter set to 4, the next lost ball leads to scene 8.
        put("stageCounter", 4);
        thaw();
        loseBall();
        lostThenContinue(0);
        // Sets the score to 1000 so that the doubling can be checked as 2000.
        put("score", 1000L);
        rivalPoint(4);
        host.waitScene(27, 60000);
        until(() -> host.getLong("GameCanvas.score") == 2000);
        host.tapUntil(FIRE, () -> host.scene() == 44, 5);
        host.tapUntil(FIRE, () -> host.scene() == 21, 5);
        assertTrue(host.is("GameCanvas.endingShown"));
    }

    // Job 10: map entry 3 is refused until every world is complete, then runs the rival duels of worlds 5 to 9.
    @Test void x1SecretChallenge() {
        // Opens map entry 3 so that the cursor can pick it.
        put("unlockMask", i("unlockMask") | 8);
        put("mapCursor", 3);
        host.tapUntil(FIRE, () -> host.scene() == 45, 3);
        // With the worlds not yet marked complete, FIRE leaves the game on scene 45 and
        // secretUnlocked stays false.
        host.tap(FIRE);
        assertEquals(45, host.scene());
        assertFalse(host.is("GameCanvas.secretUnlocked"));
        // Key code 21 leaves scene 45 for the map.
        host.tapUntil(21, () -> host.scene() == 21, 3);
        for (int w = 0; w < 5; w++) put("worldCompleteShown." + w, true);
        host.tapUntil(FIRE, () -> host.scene() == 45, 3);
        until(() -> host.is("GameCanvas.secretUnlocked"));
        host.tap(FIRE);
        host.waitScene(5, 30000);
        assertTrue(host.is("GameCanvas.challengeRun"));
        assertEquals(5, i("world"));
        // The first duel offers a reward of 10000; winning it adds exactly that to the score saved
        // at launch.
        until(() -> i("challengeReward") == 10000);
        host.tapUntil(FIRE, () -> i("introStep") == 1, 3);
        launch();
        long score = host.getLong("GameCanvas.score");
        rivalPoint(4);
        host.waitScene(50, 30000);
        host.waitScene(5, 60000);
        assertEquals(6, i("world"));
        assertEquals(1, i("rivalLevel"));
        assertEquals(score + 10000, host.getLong("GameCanvas.score"));
        freeze();
        // Jumps to the last duel, world 9 with rivalLevel 4.
        put("world", 9);
        put("rivalLevel", 4);
        thaw();
        host.tapUntil(FIRE, () -> i("introStep") == 1, 3);
        launch();
        rivalPoint(4);
        host.waitScene(50, 30000);
        assertEquals(2, i("resultType"));
        host.waitScene(21, 60000);
        // The total gain is 60000; after the first duel's 10000, the final duel pays 50000.
        assertEquals(score + 60000, host.getLong("GameCanvas.score"));
    }

    // Job 11: map entry 6 costs 1,000,000 until highestLevel reaches 40, and is refused with a message on a lower score.
    @Test void x2WorldFourFee() {
        String[] texts = (String[]) host.get("GameCanvas.texts");
        put("unlockMask", i("unlockMask") | 64);
        // Below 40 the entry fee applies.
        put("highestLevel", 39);
        // 500 is less than the fee of 1,000,000, so entry is refused and nothing changes.
        put("score", 500L);
        put("mapCursor", 6);
        host.tapUntil(FIRE, () -> host.scene() == 38, 3);
        assertEquals(texts[287], host.get("GameCanvas.messageText"));
        host.tapUntil(FIRE, () -> host.scene() == 21, 3);
        assertEquals(500, host.getLong("GameCanvas.score"));
        assertEquals(39, i("highestLevel"));
        // 1,200,000 minus the fee leaves 200,000, and paying raises highestLevel to 40.
        put("score", 1200000L);
        host.tapUntil(FIRE, () -> host.scene() == 38, 3);
        assertEquals(200000, host.getLong("GameCanvas.score"));
        assertEquals(40, i("highestLevel"));
        host.tapUntil(FIRE, () -> host.scene() == 49, 3);
        assertEquals(4, i("world"));
        // Leaving and entering again costs nothing now that highestLevel is 40; the score stays
        // 200,000.
        host.tapUntil(21, () -> host.scene() == 21, 3);
        host.tapUntil(FIRE, () -> host.scene() == 49, 3);
        assertEquals(200000, host.getLong("GameCanvas.score"));
    }
}
