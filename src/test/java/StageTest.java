/*
 * Plays one stage end to end in a single test: intro panels, a bonus-goal offer forced by a rigged
 * Random, breaking bricks, two falling bonuses spawned through spawnBonus, clearing the board and
 * counting down the time bonus, then the next stage's launch and a jump to level 9 whose clear
 * leads to the boss stage. Direct writes to the board and fields happen while paused is true or
 * the balls are frozen, so the game loop does not act on a half-made change.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 4: a stage from its intro panel and bonus-goal offer through play, its end and result panels to the next stage; the tenth stage of a world leads to its boss. */
class StageTest {
    static MidpHost host;

    @BeforeAll static void start() { host = MidpHost.start(); }
    @AfterAll static void stop() { host.close(); }

    /**
     * Every wait here shares a 20 second limit.
     */
    static void until(BooleanSupplier cond) { MidpHost.waitUntil(cond, 20000); }
    static int i(String path) { return host.getInt(path); }
    static long score() { return host.getLong("GameCanvas.score"); }

    static void clearBoard() {
        host.set("GameCanvas.paused", true);
        for (byte[] column : (byte[][]) host.get("GameCanvas.board.tiles")) java.util.Arrays.fill(column, (byte) 0);
        // Marks the board changed after the direct edit.
        host.set("GameBoard.dirty", true);
        host.set("GameCanvas.paused", false);
    }

    @Test void stageToNextStageAndBoss() {
        host.toMenu().newGame();
        // Taps through intro and hints until the stage is in scene 5 at intro step 0 with at least
        // one hint seen.
        host.tapUntil(MidpHost.FIRE, () -> host.scene() == 5 && i("GameCanvas.introStep") == 0 && i("GameCanvas.hintsSeen") > 0, 30);
        // The first two nextInt calls return 1, giving bonus goal index 1 with a reward of 500;
        // later calls are random again.
        host.set("GameCanvas.random", new Random() {
            int n;
            @Override public int nextInt() { return n++ < 2 ? 1 : super.nextInt(); }
        });
        host.tap(MidpHost.FIRE);
        assertTrue(host.is("GameCanvas.bonusGoalActive"));
        assertEquals(1, i("GameCanvas.bonusGoalIndex"));
        assertEquals(500, i("GameCanvas.bonusReward"));
        host.tap(MidpHost.FIRE);
        assertEquals(1, i("GameCanvas.introStep"));

        long s = score();
        int solid = i("GameBoard.solidCount");
        host.tap(MidpHost.FIRE);
        // FIRE launches the ball; the wait ends once a solid tile is gone and the score has risen.
        until(() -> i("GameBoard.solidCount") < solid && score() > s);

        host.set("GameCanvas.paused", true);
        host.set("GameCanvas.ballsFrozen", true);
        byte[][] tiles = (byte[][]) host.get("GameCanvas.board.tiles"), items = (byte[][]) host.get("GameCanvas.board.cellItems");
        // Fills the last row of every column and removes every cell item.
        for (int c = 0; c < tiles.length; c++) tiles[c][tiles[c].length - 1] = 1;
        for (byte[] column : items) java.util.Arrays.fill(column, (byte) 0);
        host.set("GameBoard.dirty", true);
        long s1 = score();
        // Spawns bonus 14 at the player's x; catching it adds 300, shows text 29 and sets bit
        // value 8 in the player's flags.
        host.call("GameCanvas", "spawnBonus", 14, i("GameCanvas.player.x"), 26000);
        host.set("GameCanvas.paused", false);
        until(() -> i("GameCanvas.bonusCount") == 0);
        assertEquals(host.get("GameCanvas.texts.29"), host.get("GameCanvas.statusText"));
        assertEquals(s1 + 300, score());
        assertEquals(8, i("GameCanvas.player.flags") & 8);

        int occupied = i("GameBoard.occupiedCount");
        long s2 = score();
        host.tap(MidpHost.FIRE);
        // With that bit set, the next FIRE must remove occupied cells and add at least 300.
        until(() -> i("GameBoard.occupiedCount") < occupied && score() >= s2 + 300);

        long s3 = score();
        // Bonus 29, spawned 2048 units left of the player, is also caught: it unlocks picture 0,
        // shows wallName and adds 1500.
        host.call("GameCanvas", "spawnBonus", 29, i("GameCanvas.player.x") - 2048, 26000);
        until(() -> host.is("GameCanvas.unlockedPictures.0"));
        assertEquals(host.get("GameCanvas.wallName"), host.get("GameCanvas.statusText"));
        assertEquals(s3 + 1500, score());

        long s4 = score();
        clearBoard();
        host.tapUntil(MidpHost.FIRE, () -> host.scene() == 50, 10);
        // Clearing the board adds 2000 by the time scene 50 appears.
        assertEquals(s4 + 2000, score());
        host.waitScene(42, 20000);
        long s5 = score();
        long timeBonus = host.getLong("GameCanvas.timeBonus");
        host.tap(MidpHost.FIRE);
        host.waitScene(14, 10000);
        until(() -> host.getLong("GameCanvas.timeBonus") == 0);
        // Example: a timeBonus of 23500 gives 2 hundreds and 3 tens, so 500 + 200 + 30 = 730 is
        // added in all.
        assertEquals(s5 + 500 + timeBonus / 10000 * 100 + timeBonus % 10000 / 1000 * 10, score(), "counted down 100 per 10 s, then 10 a second");
        host.tap(MidpHost.FIRE);
        until(() -> host.scene() == 5 && i("GameCanvas.level") == 1);
        assertEquals(0, i("GameCanvas.introStep"));

        host.enterStage();
        int y = i("GameCanvas.balls.0.y");
        host.tap(MidpHost.FIRE);
        // After launch the ball must rise more than 2560 units.
        until(() -> i("GameCanvas.balls.0.y") < y - 2560);

        // Level 9 is the tenth stage of world 0; clearing it leads to the boss stage while the
        // level stays 9.
        host.set("GameCanvas.level", 9);
        clearBoard();
        until(() -> host.scene() == 42 || host.scene() == 14);
        host.tapUntil(MidpHost.FIRE, () -> host.scene() == 5 && host.is("GameCanvas.bossStage"), 10);
        assertEquals(9, i("GameCanvas.level"));
        assertNull(MidpHost.uncaught);
    }
}
