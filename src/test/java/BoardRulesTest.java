/*
 * Checks GameBoard's tile rules and the random boards of CustomLevelMap on the live board of a
 * running stage, with the game paused before every test. The static helpers lay out tiles, call
 * hitCell or collideWithCells through method handles, and read the tile grid and board fields back
 * through the host. Tiles are indexed [column][row] in board cells, while hitCell takes screen
 * cells, so hit adds offsetX and offsetY. Each test lays its own board first, which clears all
 * tiles and items.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rules of GameBoard's tiles and of the random boards, on the live board of stage 0 with the game frozen. */
class BoardRulesTest {
    static MidpHost host;
    static Object board, ball;
    static java.lang.invoke.MethodHandle apply, move;
    /**
     * The board's tile array, which the tests write and read directly and expect hitCell's changes
     * to show in.
     */
    static byte[][] tiles;
    /**
     * Board offsets in cells, added to a board column and row to give the cells hitCell takes.
     */
    static int ox, oy;

    @BeforeAll static void start() {
        host = MidpHost.start().toMenu().newGame().enterStage();
        freeze();
        board = host.get("GameCanvas.board");
        tiles = (byte[][]) host.get("GameCanvas.board.tiles");
        ox = host.getInt("GameBoard.offsetX");
        oy = host.getInt("GameBoard.offsetY");
        ball = host.get("GameCanvas.balls.3");
        // hitCell takes column, row, pierce, quadrant, ricochet and a sixth flag that the armour
        // test sets with a big ball 0; collideWithCells takes a single ball.
        apply = host.handle("GameBoard", "hitCell", 6);
        move = host.handle("GameBoard", "collideWithCells", 1);
    }
    @AfterAll static void stop() { host.close(); }
    @BeforeEach void frozen() { freeze(); }

    static void freeze() { host.set("GameCanvas.paused", true); host.sync(); }

    /**
     * Takes column, row, tile triples after clearing every tile and item, and sets dirty after the
     * direct array writes.
     */
    static void lay(int... cells) {
        for (byte[] column : tiles) java.util.Arrays.fill(column, (byte) 0);
        for (byte[] column : (byte[][]) host.get("GameCanvas.board.cellItems")) java.util.Arrays.fill(column, (byte) 0);
        for (int i = 0; i < cells.length; i += 3) tiles[cells[i]][cells[i + 1]] = (byte) cells[i + 2];
        host.set("GameBoard.dirty", true);
    }

    /**
     * Returns hitCell's weight, which the tests expect to be 1 for a tile that breaks or cracks
     * and 4 for armour or a closed side.
     */
    static int hit(int c, int r, boolean pierce, int quadrant, boolean ricochet) {
        return (Integer) MidpHost.call(apply, board, c + ox, r + oy, pierce, quadrant, ricochet, false);
    }
    static int hit(int c, int r) { return hit(c, r, false, 0, false); }
    static long score() { return host.getLong("GameCanvas.score"); }
    static byte[][] shields() { return (byte[][]) host.get("GameBoard.armourHits"); }

    /**
     * Reads a declared field of the object's own class by reflection and wraps any failure.
     */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(name, e); }
    }

    /**
     * Places scratch ball 3 by its pixel centre, converted to 8.8, with the normal 6 px size and
     * hits reset, so hits counts only this collision.
     */
    static Object ball(int px, int py, int dx, int dy) {
        int[] v = {px * 256, py * 256, dx, dy, 1536, 768, 0};
        String[] names = {"x", "y", "dx", "dy", "size", "radius", "hits"};
        for (int i = 0; i < v.length; i++) host.set("GameCanvas.balls.3." + names[i], v[i]);
        return ball;
    }
    static int b(String name) { return host.getInt("GameCanvas.balls.3." + name); }
    static boolean collide(Object ball) { return (Boolean) MidpHost.call(move, board, ball); }

    // Plain tiles break at once; 2 and 23 crack (2 -> 6 -> gone, 23 -> 11 -> 6 -> gone) unless the hit pierces.
    @Test void crackingTilesLoseOneLayerPerHit() {
        // Columns 0 to 5 on row 0 hold 1, 6, 2, 23, 23 and 2, and column 1 shows that 6 also
        // breaks in one hit.
        lay(0, 0, 1, 1, 0, 6, 2, 0, 2, 3, 0, 23, 4, 0, 23, 5, 0, 2);
        assertEquals(1, hit(0, 0));
        assertEquals(0, tiles[0][0]);
        assertEquals(1, hit(1, 0));
        assertEquals(0, tiles[1][0]);
        // Each chain is a column followed by the tile left after each hit: column 2 goes 2, 6, 0
        // and column 3 goes 23, 11, 6, 0.
        int[][] chains = {{2, 6, 0}, {3, 11, 6, 0}};
        for (int[] chain : chains)
            for (int i = 1; i < chain.length; i++) {
                assertEquals(1, hit(chain[0], 0));
                assertEquals(chain[i], tiles[chain[0]][0], "cracking " + i + " in column " + chain[0]);
            }
        assertEquals(1, hit(4, 0, true, 0, false));
        assertEquals(0, tiles[4][0], "a piercing hit breaks 23 at once");
        assertEquals(1, hit(5, 0, true, 0, false));
        assertEquals(0, tiles[5][0], "a piercing hit breaks 2 at once");
    }

    // Armour (tile 4, counter 25) weighs 4 a hit, breaks on the 25th, never while unbreakable, at once when pierced.
    @Test void armourTakes25HitsOrOnePiercingOne() {
        // Three armour tiles on row 1, each with armourHits 25.
        lay(5, 1, 4, 6, 1, 4, 7, 1, 4);
        shields()[5][1] = shields()[6][1] = shields()[7][1] = 25;
        // Hits 1 to 24 leave the tile, and the 25th, below, removes it.
        for (int i = 1; i < 25; i++) {
            assertEquals(4, hit(5, 1));
            assertEquals(4, tiles[5][1], "armour broke at hit " + i);
        }
        assertEquals(4, hit(5, 1));
        assertEquals(0, tiles[5][1]);
        host.set("GameCanvas.unbreakable", true);
        // Counter 1 is one hit from breaking, but with unbreakable set three hits still leave the
        // tile.
        shields()[6][1] = 1;
        for (int i = 0; i < 3; i++) assertEquals(4, hit(6, 1));
        assertEquals(4, tiles[6][1], "unbreakable armour broke");
        assertEquals(4, hit(6, 1, true, 0, false));
        assertEquals(0, tiles[6][1], "a piercing hit breaks even unbreakable armour");
        host.set("GameCanvas.unbreakable", false);
        // Makes ball 0 the big ball (size 2304) and passes true as the last hitCell argument,
        // which breaks armour whose counter is 25.
        host.set("GameCanvas.balls.0.size", 2304);
        MidpHost.call(apply, board, 7 + ox, 1 + oy, false, 0, false, true);
        host.set("GameCanvas.balls.0.size", 1536);
        assertEquals(0, tiles[7][1], "the big ball pierces armour");
    }

    // Tiles 12-15 break only from their open quadrants (12 left, 13 right, 14 top, 15 bottom), also through collideWithCells.
    @Test void oneSidedTilesBreakOnlyFromTheirOpenSide() {
        // Open quadrants for tiles 12 to 15. Each tile is tried from all four quadrants, and one
        // hit from a closed side is then broken with a piercing hit.
        int[][] open = {{0, 2}, {1, 3}, {0, 1}, {2, 3}};
        for (int t = 12; t <= 15; t++)
            for (int q = 0; q < 4; q++) {
                lay(5, 1, t);
                boolean opens = q == open[t - 12][0] || q == open[t - 12][1];
                int weight = hit(5, 1, false, q, false);
                if (!opens) assertEquals(4, weight, "weight of " + t + " from quadrant " + q);
                assertEquals(opens ? 0 : t, tiles[5][1], "tile " + t + " from quadrant " + q);
                if (!opens) hit(5, 1, true, q, false);
                assertEquals(0, tiles[5][1], "piercing hit on " + t);
            }
        // Row 3 − oy puts the tile on screen row 3. A ball at 58 px moving right meets its open
        // side and breaks it, with dx reversed. From 71 px moving left it meets the closed side:
        // the tile stays, dx is still reversed and hits grows by the weight 4.
        lay(5, 3 - oy, 12);
        assertTrue(collide(ball(58, 34, 600, 0)));
        assertEquals(0, tiles[5][3 - oy]);
        assertEquals(-600, b("dx"));
        lay(5, 3 - oy, 12);
        assertTrue(collide(ball(71, 34, -600, 0)));
        assertEquals(12, tiles[5][3 - oy]);
        assertEquals(600, b("dx"));
        assertEquals(4, b("hits"));
    }

    // A hit tile 3 waits in the queue; each tickQueue blasts one ring, 3s spread it, armour stays.
    @Test void explodingTilesChainRingByRing() {
        // Tile 3 at (3,1), plain tiles at (2,0), (2,2), (5,3) and (7,1), armour at (4,1), and a
        // second 3 at (4,2).
        lay(3, 1, 3, 2, 0, 1, 2, 2, 1, 4, 1, 4, 4, 2, 3, 5, 3, 1, 7, 1, 1);
        shields()[4][1] = 25;
        assertEquals(1, hit(3, 1));
        assertEquals(3, tiles[3][1], "the hit tile waits in the queue");
        int[][] rings = {{3, 1}, {2, 0, 2, 2, 4, 2}, {5, 3}};
        for (int k = 0; k < rings.length; k++) {
            // Before each tick the queue is not empty, head differing from tail.
            assertNotEquals(host.getInt("GameBoard.queueHead"), host.getInt("GameBoard.queueTail"));
            MidpHost.invoke(board, "tickQueue");
            // After tick k every ring up to k is cleared and later ones are intact: tick 0 clears
            // (3,1), tick 1 clears (2,0), (2,2) and the 3 at (4,2), and tick 2 clears (5,3), which
            // only (4,2) reaches. (7,1) is out of reach.
            for (int j = 0; j < rings.length; j++)
                for (int i = 0; i < rings[j].length; i += 2)
                    assertEquals(j <= k, tiles[rings[j][i]][rings[j][i + 1]] == 0, "ring " + j + " after tick " + k);
        }
        assertEquals(host.getInt("GameBoard.queueHead"), host.getInt("GameBoard.queueTail"));
        assertEquals(4, tiles[4][1], "armour is not blasted");
        assertEquals(1, tiles[7][1]);
    }

    // 18 turns 19; the running game clears every 19 (300 each) only once no 18 is left, dropping its bonus from the cell.
    @Test void markersVanishTogetherOnceNo18IsLeft() {
        // Two 18s on row 0 and plain tiles at (0,3) and (10,3).
        lay(1, 0, 18, 8, 0, 18, 0, 3, 1, 10, 3, 1);
        long s = score();
        hit(1, 0);
        assertEquals(19, tiles[1][0]);
        host.set("GameCanvas.paused", false);
        // 25 running frames with one 18 still on the board must not clear the 19.
        host.frames(25);
        freeze();
        assertEquals(19, tiles[1][0], "a 19 vanished while an 18 was left");
        hit(8, 0);
        host.set("GameCanvas.paused", false);
        // Once the last 18 is hit, both 19s go within 20 s for 300 each, 600 in all, while the
        // plain tile at (0,3) stays.
        MidpHost.waitUntil(() -> tiles[1][0] == 0 && tiles[8][0] == 0, 20000);
        freeze();
        assertEquals(600, score() - s);
        assertEquals(1, tiles[0][3]);
        lay(4, 1, 19);
        ((byte[][]) host.get("GameCanvas.board.cellItems"))[4][1] = 12;
        // With markerFrame at 17, a single updateMarkers call clears the 19 at (4,1) and drops
        // item 12 as a new bonus.
        host.set("GameBoard.markerFrame", 17);
        int n = host.getInt("GameCanvas.bonusCount");
        MidpHost.invoke(board, "updateMarkers");
        // The expected spot is in 8.8, where 2560, 1280 and 3840 are 10, 5 and 15 px.
        assertArrayEquals(new int[] {n + 1, (4 + ox) * 2560 + 3840, (2 + oy) * 1280 + 3840},
                new int[] {host.getInt("GameCanvas.bonusCount"), host.getInt("GameCanvas.bonuses." + n + ".x"), host.getInt("GameCanvas.bonuses." + n + ".y")},
                "the bonus drops from the cell on screen");
    }

    // Tile 24 clears its own row, two cells a side per advanceBlast, with no score.
    @Test void rowTileClearsItsRowTwoCellsASideEachStep() {
        // Empties the board, fills rows 0 to 2 with plain tiles and puts a 24 in the middle of row
        // 1.
        lay();
        for (int c = 0; c < 11; c++) tiles[c][0] = tiles[c][1] = tiles[c][2] = 1;
        tiles[5][1] = 24;
        hit(5, 1);
        assertEquals(0, tiles[5][1]);
        assertEquals(4, host.getInt("GameBoard.blastType"));
        long s = score();
        // Row 1 after each step: first columns 3 to 7 (two either side of 5), then 1 to 9, then
        // all eleven.
        String[] rows = {"11100000111", "10000000001", "00000000000"};
        for (String row : rows) {
            MidpHost.invoke(board, "advanceBlast");
            for (int c = 0; c < 11; c++) assertEquals(row.charAt(c) - '0', tiles[c][1], row + " at " + c);
        }
        // Three more steps end the blast, after which rows 0 and 2 are untouched and the score is
        // unchanged.
        for (int i = 0; i < 3; i++) MidpHost.invoke(board, "advanceBlast");
        assertEquals(-1, host.getInt("GameBoard.blastType"));
        for (int c = 0; c < 11; c++) assertEquals(2, tiles[c][0] + tiles[c][2]);
        assertEquals(s, score());
    }

    // Hit 25-27 cycle in a marker slot, slower and slower, for 80 ticks; only a 27 then goes (1500).
    @Test void cyclingTilesSlowDownAndGoOnlyFrom27() {
        lay(2, 1, 25, 7, 1, 25);
        // The second hit on (2,1) takes no new slot, so two slots are used for the two tiles.
        hit(2, 1);
        hit(7, 1);
        hit(2, 1);
        int[] timers = (int[]) host.get("GameCanvas.board.markerTimers");
        assertEquals(2, java.util.Arrays.stream(timers).filter(t -> t >= 0).count(), "slots taken");
        java.lang.invoke.MethodHandle slots = host.handle("GameBoard", "updateSlots", 0);
        int changes = 0;
        // 79 updateSlots calls keep both tiles within 25 to 27, and (2,1) changes 19 times as the
        // interval grows.
        for (int t = 1; t < 80; t++) {
            byte before = tiles[2][1];
            MidpHost.call(slots, board);
            assertTrue(tiles[2][1] >= 25 && tiles[2][1] <= 27 && tiles[7][1] >= 25 && tiles[7][1] <= 27);
            if (tiles[2][1] != before) changes++;
        }
        assertEquals(19, changes, "every 2, 4, 6 then 10 ticks");
        // The 80th call removes a tile showing 27 for 1500 and keeps one showing 26, after which
        // every slot is free (−1).
        tiles[2][1] = 27;
        tiles[7][1] = 26;
        long s = score();
        MidpHost.call(slots, board);
        assertEquals(0, tiles[2][1]);
        assertEquals(26, tiles[7][1]);
        assertEquals(1500, score() - s);
        assertTrue(java.util.Arrays.stream(timers).allMatch(t -> t == -1));
    }

    // 28 splits the ball on direct hits, 29 moves one size step per cooldown; neither tile goes.
    @Test void splitAndSwapTilesAreNeverDestroyed() throws Exception {
        lay(2, 1, 28, 6, 1, 29);
        // With ricochet true nothing splits; a direct hit then gives four balls and marks ball 3
        // as a ricochet.
        hit(2, 1, false, 0, true);
        assertEquals(1, host.getInt("GameCanvas.ballCount"), "a ricochet split the ball");
        hit(2, 1);
        assertEquals(4, host.getInt("GameCanvas.ballCount"));
        assertTrue(host.is("GameCanvas.balls.3.ricochet"));
        host.set("GameCanvas.ballCount", 1);
        assertEquals(28, tiles[2][1]);
        Object player = host.get("GameCanvas.player");
        // Fresh Player objects from the no-argument constructor replace player and rival, with
        // playerHitLast true and swapCooldown 0. After two hits the player is expected at size
        // index 3 and the rival at 1, then the original player is put back and the rival cleared.
        Constructor<?> k = host.type("Player").getDeclaredConstructor();
        k.setAccessible(true);
        host.set("GameCanvas.player", k.newInstance());
        host.set("GameCanvas.rival", k.newInstance());
        host.set("GameCanvas.playerHitLast", true);
        host.set("GameBoard.swapCooldown", 0);
        hit(6, 1);
        hit(6, 1);
        int mine = host.getInt("GameCanvas.player.sizeIndex"), theirs = host.getInt("GameCanvas.rival.sizeIndex");
        host.set("GameCanvas.player", player);
        host.set("GameCanvas.rival", null);
        assertEquals(3, mine, "one size step per cooldown");
        assertEquals(1, theirs);
        assertEquals(29, tiles[6][1]);
    }

    // collideWithCells and collideWithRect hit the cells under the ball's corners and reflect it by the corner mask.
    @Test void ballReflectsOffTheCornersItTouches() {
        // Two plain tiles on row 3. A ball at (30, 44) rising to the right touches both with its
        // top corners, mask 8 + 4 = 12, so dy turns positive, both tiles break and hits is 2.
        lay(1, 3, 1, 2, 3, 1);
        assertTrue(collide(ball(30, 44, 300, -700)), "from below into two cells");
        assertEquals(12, host.getInt("GameBoard.neighborMask"));
        assertArrayEquals(new int[] {300, 700, 2, 0, 0}, new int[] {b("dx"), b("dy"), b("hits"), tiles[1][3], tiles[2][3]});
        // Each row is dx, dy in and out against one tile touched only by the bottom-right corner
        // (mask 1): 600 down with 500 across is steep enough that dy flips, while 200 down with
        // 900 across flips dx.
        int[][] oneCorner = {{500, 600, 500, -600}, {900, 200, -900, 200}};
        for (int[] v : oneCorner) {
            lay(5, 0, 1);
            assertTrue(collide(ball(59, 24, v[0], v[1])));
            assertEquals(1, host.getInt("GameBoard.neighborMask"));
            assertArrayEquals(new int[] {v[2], v[3]}, new int[] {b("dx"), b("dy")}, "steep turns dy, shallow dx");
        }
        // Three tiles touch the top-left, top-right and bottom-left corners, mask 8 + 4 + 2 = 14,
        // which matches no pair, so both axes reverse.
        lay(1, 1, 1, 2, 1, 1, 1, 2, 1);
        assertTrue(collide(ball(30, 34, 300, -500)));
        assertEquals(14, host.getInt("GameBoard.neighborMask"));
        assertArrayEquals(new int[] {-300, 500, 3}, new int[] {b("dx"), b("dy"), b("hits")});
        // With no tiles near (60, 80) there is no collision. collideWithRect then tests the same
        // ball against given rectangles. Mask 3 makes dy negative, mask 10 makes dx positive and
        // keeps dy, a ball inside is moved back to y = 76 px and dy reversed, and a rectangle it
        // misses leaves dx alone.
        assertFalse(collide(ball(60, 80, 300, 500)));
        Object r = ball(60, 80, 300, 500);
        assertTrue((Boolean) MidpHost.invoke(board, "collideWithRect", r, 40 * 256, 66 * 256, 30 * 256, 20 * 256));
        assertArrayEquals(new int[] {3, 300, -500}, new int[] {host.getInt("GameBoard.neighborMask"), b("dx"), b("dy")});
        ball(60, 80, -300, 500);
        assertTrue((Boolean) MidpHost.invoke(board, "collideWithRect", r, 30 * 256, 50 * 256, 20 * 256, 30 * 256));
        assertArrayEquals(new int[] {10, 300, 500}, new int[] {host.getInt("GameBoard.neighborMask"), b("dx"), b("dy")});
        ball(60, 80, 0, 512);
        assertTrue((Boolean) MidpHost.invoke(board, "collideWithRect", r, 30 * 256, 60 * 256, 50 * 256, 30 * 256));
        assertArrayEquals(new int[] {76 * 256, -512}, new int[] {b("y"), b("dy")}, "a ball inside steps back, then bounces");
        ball(60, 80, 300, 500);
        assertFalse((Boolean) MidpHost.invoke(board, "collideWithRect", r, 80 * 256, 60 * 256, 20 * 256, 20 * 256));
        assertEquals(300, b("dx"));
    }

    // CustomLevelMap.generate gives only tiles GameBoard can clear, and 30 or more of them for its loop.
    @Test void randomBoardsHoldOnlyTilesGameBoardCanClearAndEnoughOfThem() throws Exception {
        // Builds the map through its no-argument constructor by reflection.
        Constructor<?> k = host.type("CustomLevelMap").getDeclaredConstructor();
        k.setAccessible(true);
        Object map = k.newInstance();
        java.lang.invoke.MethodHandle generate = host.handle("CustomLevelMap", "generate", 0);
        int full = 0;
        // Generates 100 random boards. Each cell must hold 0 or a tile below 28 other than 4, 5,
        // 7, 8 and 10. About half of the 143 cells are filled on average, about 71, so nearly
        // every board has 30 tiles or more, and at least 50 of the 100 must.
        for (int n = 0; n < 100; n++) {
            MidpHost.call(generate, map);
            int[] t = (int[]) field(map, "tiles");
            int filled = 0;
            for (int i = 0; i < 11 * 13; i++) {
                int tile = (byte) t[i];
                assertTrue(tile >= 0 && tile < 28 && tile != 4 && tile != 5 && tile != 7 && tile != 8 && tile != 10,
                        "tile " + tile);
                if (tile > 0) filled++;
            }
            if (filled >= 30) full++;
        }
        assertTrue(full >= 50, "boards with 30 tiles: " + full);
    }
}
