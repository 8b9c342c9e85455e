/*
 * Drives a running stage of the game through MidpHost and checks the ball's movement, paddle
 * bounce, overlap test, velocity rescaling, the paddle-aimed action, the ball-speed rule and the
 * table square root. One host is started for the whole class and the stage is entered once. Every
 * test begins with the game paused, and the first, ordered test unpauses it to watch live play.
 * Most tests write fields of ball slot 3 by path, call a Ball or GameCanvas method through a
 * method handle and read the fields back. The tests therefore share one game state and reset what
 * they change.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.invoke.MethodHandle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Rules of the ball, its speed and the table square root, in stage 0: live play first, then with the game frozen. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BallRulesTest {
    static MidpHost host;
    /**
     * Ball slot 3 serves as a scratch ball whose fields the tests set directly while the game is
     * paused.
     */
    static Object ball;
    /**
     * Handle for the argument-free computeBallSpeed, reused by speed() and the speed tests.
     */
    static MethodHandle speedRule;

    @BeforeAll static void start() {
        host = MidpHost.start().toMenu().newGame().enterStage();
        ball = host.get("GameCanvas.balls.3");
        speedRule = host.handle("GameCanvas", "computeBallSpeed", 0);
    }
    @AfterAll static void stop() { host.close(); }
    /**
     * Runs before every test, including the ordered live-play one, which unpauses the game itself.
     */
    @BeforeEach void frozen() { host.set("GameCanvas.paused", true); host.sync(); }

    /**
     * Takes name, value pairs, so it needs an even number of arguments.
     */
    static void put(Object... nv) {
        for (int i = 0; i < nv.length; i += 2) host.set("GameCanvas.balls.3." + nv[i], nv[i + 1]);
    }
    static int b(String name) { return host.getInt("GameCanvas.balls.3." + name); }
    /**
     * Looks up the Ball method by name and argument count and calls it with ball slot 3 as the
     * receiver, which prepend puts first.
     */
    static Object run(String method, Object... args) {
        return MidpHost.call(host.handle("Ball", method, args.length), prepend(ball, args));
    }
    static Object[] prepend(Object first, Object[] rest) {
        Object[] all = new Object[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }
    /**
     * Allows 2 % of the wanted length, because lengths come from the table square root; for
     * example 1024 accepts 1003.5 to 1044.5.
     */
    static void assertLength(int want, int dx, int dy) {
        assertEquals(want, Math.hypot(dx, dy), want * 0.02, "velocity (" + dx + ", " + dy + ")");
    }

    // In play the ball stays inside the walls and below the top, and the paddle bounce keeps its speed.
    @Test @Order(1) void launchedBallStaysInTheFieldAndLeavesThePaddleAtItsSpeed() {
        // Empties every cell's item so that no bonus drops during live play.
        for (byte[] column : (byte[][]) host.get("GameCanvas.board.cellItems")) java.util.Arrays.fill(column, (byte) 0);
        host.set("GameCanvas.paused", false);
        host.tapUntil(MidpHost.FIRE, () -> host.get("GameCanvas.player.carried") == null, 5);
        assertTrue(host.getInt("GameCanvas.balls.0.dy") < 0, "released upward");
        assertLength(host.getInt("GameCanvas.balls.0.speed"), host.getInt("GameCanvas.balls.0.dx"), host.getInt("GameCanvas.balls.0.dy"));
        // A one-element array, so the lambda can keep the previous poll's dy.
        int[] last = {0};
        // Each poll checks the ball's box against the walls in 8.8 (2560 = 10 px, 30464 = 119 px,
        // 3840 = 15 px), zeroes the speed-up timer and moves the paddle under the ball. The wait
        // ends at the first poll where dy has turned from falling to rising below 100 px, a paddle
        // bounce, whose length is checked against speed.
        MidpHost.waitUntil(() -> {
            int x = host.getInt("GameCanvas.balls.0.x"), y = host.getInt("GameCanvas.balls.0.y"), r = host.getInt("GameCanvas.balls.0.radius");
            int dx = host.getInt("GameCanvas.balls.0.dx"), dy = host.getInt("GameCanvas.balls.0.dy");
            assertTrue(x - r >= 2560 && x + r <= 30464 && y - r >= 3840, "ball at " + x + ", " + y);
            host.set("GameCanvas.speedupTimer", 0);
            host.set("GameCanvas.player.x", x);
            boolean bounced = last[0] > 0 && dy < 0 && y > 100 * 256;
            if (bounced) assertLength(host.getInt("GameCanvas.balls.0.speed"), dx, dy);
            last[0] = dy;
            return bounced;
        }, 30000);
    }

    // Ball.move steps by half of (dx, dy), called twice a frame, and reflects and clamps at the walls (10, 119 px) and the top (15 px).
    @Test void moveKeepsTheBallInsideTheWallsAndBelowTheTop() {
        // Each row is x, y, dx, dy before and after one move, with radius 768 (3 px). Row 2: x =
        // 3428 − 150 = 3278, whose left edge 2510 is past 2560, so x becomes 2560 + 768 = 3328 (13
        // px) and dx becomes 300. Row 3 clamps the right edge to x = 29696, row 4 the top to y =
        // 4608, row 5 both at once.
        int[][] cases = {
            {64 * 256, 80 * 256, 300, -200, 64 * 256 + 150, 80 * 256 - 100, 300, -200},
            {13 * 256 + 100, 80 * 256, -300, -200, 13 * 256, 80 * 256 - 100, 300, -200},
            {116 * 256 - 100, 80 * 256, 400, 200, 116 * 256, 80 * 256 + 100, -400, 200},
            {64 * 256, 18 * 256 + 50, 100, -300, 64 * 256 + 50, 18 * 256, 100, 300},
            {13 * 256, 18 * 256, -300, -300, 13 * 256, 18 * 256, 300, 300}};
        put("size", 1536, "radius", 768);
        for (int[] c : cases) {
            put("x", c[0], "y", c[1], "dx", c[2], "dy", c[3]);
            run("move");
            assertArrayEquals(new int[] {c[4], c[5], c[6], c[7]}, new int[] {b("x"), b("y"), b("dx"), b("dy")});
        }
    }

    // Ball.bounce turns only a ball moving toward that paddle, to aim + spin, keeping the speed.
    @Test void bounceTurnsOnlyABallComingTowardThatPaddleAndKeepsItsSpeed() {
        // Speed 1024 with dy −900 is a rising ball, so the player's bounce refuses it and leaves
        // the velocity alone.
        put("speed", 1024, "dx", 100, "dy", -900);
        assertFalse((Boolean) run("bounce", 200, 40, true), "a rising ball passed the player's paddle");
        assertArrayEquals(new int[] {100, -900}, new int[] {b("dx"), b("dy")});
        put("dy", 900);
        // Now falling: dx becomes 240 and dy becomes −sqrt(1024² − 240²) ≈ −996.
        assertTrue((Boolean) run("bounce", 200, 40, true));
        assertEquals(240, b("dx"), "aim plus spin");
        assertTrue(b("dy") < 0);
        assertLength(1024, b("dx"), b("dy"));
        put("dy", 900);
        // Aim 5000 is clamped to 7/8 of 1024 = 896, which leaves dy ≈ −496, so even this hit
        // rises.
        assertTrue((Boolean) run("bounce", 5000, 0, true));
        assertTrue(b("dx") < 1024 && b("dy") < 0, "an edge hit still climbs");
        assertLength(1024, b("dx"), b("dy"));
        put("dy", 900);
        assertFalse((Boolean) run("bounce", 0, 0, false), "a falling ball bounced off the rival's paddle");
        put("dy", -900);
        // The rival's paddle takes a rising ball and sends it down: dx −300, dy ≈ +979.
        assertTrue((Boolean) run("bounce", -300, 0, false));
        assertEquals(-300, b("dx"));
        assertTrue(b("dy") > 0);
        assertLength(1024, b("dx"), b("dy"));
    }

    // Ball.touches is the strict overlap of the ball's box and the paddle's, on each of the four sides.
    @Test void touchesIsTheOverlapOfBallAndPaddle() {
        // The expected box spans x ± half the frame width, and from posY to 10 px below; mid is
        // its vertical middle.
        int px = host.getInt("GameCanvas.player.x"), top = host.getInt("GameCanvas.player.posY");
        int half = host.getInt("GameCanvas.player.frameWidth") / 2, bottom = top + 10 * 256, mid = top + 5 * 256, r = 768;
        Object player = host.get("GameCanvas.player");
        // Each row is a ball position just clear of one side, since the exact edge misses under
        // strict inequality. It is followed by a one-unit step inward (1/256 px) that must
        // overlap.
        int[][] edges = {
            {px - half - r, mid, 1, 0}, {px + half + r, mid, -1, 0}, {px, top - r, 0, 1}, {px, bottom + r, 0, -1}};
        put("size", 1536, "radius", r);
        for (int[] e : edges) {
            put("x", e[0], "y", e[1]);
            assertFalse((Boolean) run("touches", player), "clear at " + e[0] + ", " + e[1]);
            put("x", e[0] + e[2], "y", e[1] + e[3]);
            assertTrue((Boolean) run("touches", player), "touching at " + e[0] + ", " + e[1]);
        }
    }

    // recalcVelocity keeps the direction and sets the length to speed.
    @Test void recalcVelocityKeepsTheDirectionAndSetsTheLengthToSpeed() {
        // Covers all four quadrants, a purely vertical and a purely horizontal vector, and lengths
        // both below and above 1280.
        int[][] velocities = {{300, -400}, {-50, 120}, {-3000, -1000}, {0, 700}, {2000, 0}};
        put("speed", 1280);
        for (int[] v : velocities) {
            put("dx", v[0], "dy", v[1]);
            run("recalcVelocity");
            int dx = b("dx"), dy = b("dy");
            assertLength(1280, dx, dy);
            // A positive dot product rules out a reversal, and the normalised cross product is the
            // sine of the turn, which must stay within 0.02.
            assertTrue(dx * v[0] + dy * v[1] > 0, "reversed");
            assertEquals(0, ((long) dx * v[1] - (long) dy * v[0]) / (Math.hypot(dx, dy) * Math.hypot(v[0], v[1])), 0.02, "turned");
        }
    }

    // An action's first tick aims every ball at the paddle's centre at its own speed; a ball already there is skipped.
    @Test void actionAimsTheBallsAtThePaddle() {
        Object player = host.get("GameCanvas.player");
        int px = host.getInt("GameCanvas.player.x"), py = host.getInt("GameCanvas.player.posY");
        // Ball 0 sits on the paddle's point moving up; ball 1 is 40 px above it moving sideways.
        // The loop writes four fields for each ball from v.
        int[] v = {px, py, 0, -700, px, py - 40 * 256, 700, 0};
        String[] names = {"x", "y", "dx", "dy"};
        for (int i = 0; i < 8; i++) host.set("GameCanvas.balls." + i / 4 + "." + names[i % 4], v[i]);
        // Two balls are in play for the tick, then one again so later tests see a single ball.
        host.set("GameCanvas.ballCount", 2);
        // Timer 10 makes this tickShots the action's first tick, which takes the timer to 9.
        host.set("Player.actionTimer", 10);
        MidpHost.invoke(player, "tickShots");
        host.set("GameCanvas.ballCount", 1);
        assertEquals(9, host.getInt("Player.actionTimer"));
        // Ball 0, already at the paddle, keeps (0, −700); ball 1 turns to (0, ≈700), within 2 % of
        // its speed.
        assertArrayEquals(new int[] {0, -700, 0}, new int[] {host.getInt("GameCanvas.balls.0.dx"), host.getInt("GameCanvas.balls.0.dy"),
                host.getInt("GameCanvas.balls.1.dx")});
        assertEquals(700, host.getInt("GameCanvas.balls.1.dy"), 14, "aimed down at the paddle at its speed");
        host.set("Player.actionTimer", 0);
    }

    /**
     * Sets the level and the board's counts, then sets currentSpeed 1536 and speedUpdateTime 0 so
     * the speed is worked out afresh instead of taken from the cache.
     */
    static int speed(int level, int total, int left) {
        host.set("GameCanvas.level", level);
        host.set("GameBoard.tileCount", total);
        host.set("GameBoard.occupiedCount", left);
        host.set("GameCanvas.currentSpeed", 1536);
        host.set("GameCanvas.speedUpdateTime", 0L);
        return (Integer) MidpHost.call(speedRule);
    }

    // computeBallSpeed: 768 + 5 * level on a full board up to 1536, one brick's share per rise, cached 500 ms, bonus steps.
    @Test void speedFollowsTheBoardBetweenTheLevelMinimumAnd1536() {
        host.set("GameCanvas.speedRamping", false);
        host.set("GameCanvas.speedBonus", 0);
        // Level 0 on a full board gives 768 and level 40 gives 768 + 5 × 40 = 968. Ten of fifty
        // removed lifts level 0 to 1045, and forty removed reaches the 1536 cap.
        assertEquals(768, speed(0, 50, 50), "a full board gives the minimum");
        assertEquals(968, speed(40, 50, 50), "the minimum rises by 5 a level");
        assertEquals(1045, speed(0, 50, 40), "a removed brick counts 1.8");
        assertEquals(1536, speed(0, 50, 10));
        // Resets the cache, then asks again from currentSpeed 768 toward 1045: it rises only by
        // 768 / 50 = 15, to 783.
        speed(0, 50, 50);
        host.set("GameBoard.occupiedCount", 40);
        host.set("GameCanvas.currentSpeed", 768);
        host.set("GameCanvas.speedUpdateTime", 0L);
        assertEquals(768 + 768 / 50, (Integer) MidpHost.call(speedRule), "one brick's share per rise");
        // The previous call just refreshed speedUpdateTime, so this call returns the cached 500
        // raised to the 768 minimum.
        host.set("GameCanvas.currentSpeed", 500);
        assertEquals(768, (Integer) MidpHost.call(speedRule), "the cached speed within 500 ms, at least the minimum");
        // Rows are bonus, bricks left of 50 and expected speed: +1 on a full board gives 1024, −2
        // falls back to 768, and +3 with ten removed is capped at 1536.
        int[][] bonus = {{1, 50, 1024}, {-2, 50, 768}, {3, 40, 1536}};
        for (int[] c : bonus) {
            host.set("GameCanvas.speedBonus", c[0]);
            assertEquals(c[2], speed(0, 50, c[1]), "speed bonus " + c[0]);
        }
        host.set("GameCanvas.speedBonus", 0);
    }

    // Boss, challenge and exit stages use 1408 plus bonus, within the level minimum and 1536.
    @Test void bossChallengeAndExitStagesUseTheFixedSpeed() {
        host.set("GameCanvas.speedBonus", 0);
        // Each flag on its own gives 1408 even with 40 of 50 bricks gone, and is cleared again
        // afterwards.
        for (String flag : new String[] {"GameCanvas.bossStage", "GameCanvas.challengeRun", "GameBoard.hasExit"}) {
            host.set(flag, true);
            assertEquals(1408, speed(0, 50, 10), flag);
            host.set(flag, false);
        }
        host.set("GameCanvas.bossStage", true);
        host.set("GameCanvas.speedBonus", 1);
        // Bonus +1 on a boss stage reaches the 1536 cap, and bonus −3 at level 40 stops at that
        // level's 968.
        assertEquals(1536, speed(0, 50, 50));
        host.set("GameCanvas.speedBonus", -3);
        assertEquals(968, speed(40, 50, 50), "the level's minimum");
        host.set("GameCanvas.speedBonus", 0);
        host.set("GameCanvas.bossStage", false);
    }

    // After a lost life the speed ramps from the level minimum to the board speed over 25 s.
    @Test void afterALostLifeTheSpeedRampsFromTheMinimumToTheBoardSpeedIn25s() {
        host.set("GameCanvas.speedBonus", 0);
        host.set("GameCanvas.speedRamping", false);
        // Level 20's minimum is 868, and with 40 of 50 left the board speed is 1109.
        int board = speed(20, 50, 40);
        assertEquals(1109, board);
        host.set("GameCanvas.speedRamping", true);
        host.set("GameCanvas.rampSpeed", 768);
        host.set("GameCanvas.speedUpdateTime", 0L);
        assertEquals(868, (Integer) MidpHost.call(speedRule), "the new ball starts at the level's minimum");
        int[] seconds = {0, 10, 25};
        // The step per second is (1109 − 868) / 25 = 9 in integer division, so 10 s gives 958 and
        // 25 s gives 1093, short of 1109.
        int[] want = {868, 868 + 10 * ((board - 868) / 25), 868 + 25 * ((board - 868) / 25)};
        for (int i = 0; i < seconds.length; i++) {
            // Backdates the ramp start by the seconds plus 300 ms, so each reading falls inside
            // the second being checked.
            host.set("GameCanvas.speedUpdateTime", System.currentTimeMillis() - seconds[i] * 1000L - 300);
            assertEquals(want[i], (Integer) MidpHost.call(speedRule), "after " + seconds[i] + " s");
        }
        // At 26.3 s the ramp is over: the speed stays 1093 and speedRamping is cleared.
        host.set("GameCanvas.speedUpdateTime", System.currentTimeMillis() - 26300L);
        assertEquals(want[2], (Integer) MidpHost.call(speedRule), "the ramp ends on its last value");
        assertFalse(host.is("GameCanvas.speedRamping"));
        host.set("GameCanvas.level", 0);
    }

    // lookupScaled is sqrt within 1 below 256, 6.3 % below 65536, 1.53 % above (resources.md 1.1's 6 % and 1.5 %, unrounded).
    @Test void lookupScaledIsTheSquareRootOnEveryBranch() {
        MethodHandle sqrt = host.handle("GameCanvas", "lookupScaled", 1);
        // Steps through every value below 2^20, then by about 1/4096 of v up to Integer.MAX_VALUE;
        // v is a long so that the last step cannot wrap.
        for (long v = 0; v <= Integer.MAX_VALUE; v += v < 1 << 20 ? 1 : v >> 12) {
            int got = (Integer) MidpHost.call(sqrt, (int) v);
            double want = Math.sqrt(v), tol = v < 256 ? 1 : v < 65536 ? want * 0.063 : want * 0.0153;
            if (Math.abs(got - want) > tol) fail("lookupScaled(" + v + ") = " + got);
        }
        assertEquals(0, (Integer) MidpHost.call(sqrt, -5));
    }
}
