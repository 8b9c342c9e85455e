/*
 * Opens map entry 7 with unlockMask 0x83 and checks it plays a generated board 11 columns wide and
 * 13 rows high. The board is then emptied and FIRE tapped until a different board object is in
 * play in scene 5, with the same level number and different tiles. Tiles are snapshotted because
 * the live arrays keep changing while the game runs.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 9: map entry 7, open once the special item is owned, plays a random board; clearing it replays the same stage number on a new one. */
class RandomBoardTest {
    static MidpHost host;

    @BeforeAll static void start() { host = MidpHost.start().toMenu().newGame(); }
    @AfterAll static void stop() { host.close(); }

    static byte[][] tiles() {
        // Copies each column, so the snapshot no longer follows the live board.
        return Arrays.stream((byte[][]) host.get("GameCanvas.board.tiles")).map(byte[]::clone).toArray(byte[][]::new);
    }

    @Test void randomBoardPlaysAndReplaysWhenCleared() {
        // 0x83 sets bits 0, 1 and 7: the two starting entries plus entry 7.
        host.set("GameCanvas.unlockMask", 0x83);
        // From entry 0, one LEFT wraps straight to entry 7; the limit of three leaves room.
        host.tapUntil(MidpHost.LEFT, () -> host.getInt("GameCanvas.mapCursor") == 7, 3);
        host.enterStage();
        assertTrue(host.is("CustomLevelMap.isActive"));
        assertEquals(11, host.getInt("GameBoard.width"));
        assertEquals(13, host.getInt("GameBoard.height"));
        // Tiles are only read once at least one solid tile is counted.
        MidpHost.waitUntil(() -> host.getInt("GameBoard.solidCount") > 0, 10000);
        int level = host.getInt("GameCanvas.level");
        Object board = host.get("GameCanvas.board");
        byte[][] first = tiles();
        boolean bottom = false;
        // Tiles are indexed [column][row], so rows 11 and 12 are the last two of the 13.
        for (int c = 0; c < 11; c++) bottom |= first[c][11] != 0 || first[c][12] != 0;
        assertTrue(bottom, "the generated rows 11 and 12 stand on the board");

        for (byte[] column : (byte[][]) host.get("GameCanvas.board.tiles")) Arrays.fill(column, (byte) 0);
        // Marks the board changed after the direct edit.
        host.set("GameBoard.dirty", true);
        // Comparing by identity with the saved board tells the replacement board from the old one.
        host.tapUntil(MidpHost.FIRE, () -> host.scene() == 5 && host.get("GameCanvas.board") != board, 60);
        assertEquals(level, host.getInt("GameCanvas.level"));
        assertTrue(host.is("CustomLevelMap.isActive"));
        assertFalse(Arrays.deepEquals(first, tiles()));
        MidpHost.waitUntil(() -> host.getInt("GameBoard.solidCount") > 0, 10000);
    }
}
