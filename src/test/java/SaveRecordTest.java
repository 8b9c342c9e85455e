/*
 * Round-trips the game's save record: sets 15 scalar fields, four flag arrays and the ten-entry
 * high-score table to known values, calls saveGame, overwrites all of them with different values,
 * calls loadSaveData and checks every saved value is back. paused is held true across the direct
 * writes and the two calls.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rule: saveGame then loadSaveData restores every field the save record holds. */
class SaveRecordTest {
    static MidpHost host;

    @BeforeAll static void start() { host = MidpHost.start().toMenu(); }
    @AfterAll static void stop() { host.close(); }

    static Object other(Object v) {
        // Returns a value of the same type that always differs: a boolean is negated, a long is
        // XORed with 0x5a5a5a and an int with 0x5a5a, e.g. level 23 becomes 23 ^ 0x5a5a = 23117.
        return v instanceof Boolean ? (Object) !(Boolean) v : v instanceof Long ? (Object) ((Long) v ^ 0x5a5a5a) : (Object) ((Integer) v ^ 0x5a5a);
    }

    @Test void saveRecordRoundTrip() {
        Object[][] fields = {{"level", 23}, {"difficulty", 2}, {"soundOn", false}, {"vibrationOn", true}, {"unlockMask", 0x8d},
            {"score", 2345678L}, {"specialOwned", true}, {"secretUnlocked", true}, {"gameStarted", true}, {"endingShown", false},
            {"highestLevel", 37}, {"bossStage", true}, {"finalBonusGiven", true}, {"lives", 42}, {"world", 3}};
        String[] flagArrays = {"enabledFlags", "unlockedPictures", "partialHintShown", "worldCompleteShown"};
        // Number of entries written and checked in each array above, in the same order.
        int[] flagCounts = {14, 50, 5, 5};
        long[] table = (long[]) host.get("GameCanvas.highScores");
        host.set("GameCanvas.paused", true);
        for (Object[] f : fields) host.set("GameCanvas." + f[0], f[1]);
        for (int a = 0; a < 4; a++)
            for (int i = 0; i < flagCounts[a]; i++) ((boolean[]) host.get("GameCanvas." + flagArrays[a]))[i] = (i + a) % 3 == 0;
        // Falling scores from 1000000 down to 1000000 - 90001 * 9 = 189991.
        for (int i = 0; i < 10; i++) table[i] = 1000000L - 90001L * i;
        host.call("GameCanvas", "saveGame");

        for (Object[] f : fields) host.set("GameCanvas." + f[0], other(f[1]));
        for (int a = 0; a < 4; a++)
            for (int i = 0; i < flagCounts[a]; i++) ((boolean[]) host.get("GameCanvas." + flagArrays[a]))[i] = (i + a) % 3 != 0;
        // table is the game's own array, so filling it overwrites the live high scores; the check
        // below reads that same array after loading.
        java.util.Arrays.fill(table, 7L);
        host.call("GameCanvas", "loadSaveData");
        host.set("GameCanvas.paused", false);

        for (Object[] f : fields) assertEquals(f[1], host.get("GameCanvas." + f[0]), (String) f[0]);
        for (int a = 0; a < 4; a++)
            for (int i = 0; i < flagCounts[a]; i++)
                assertEquals((i + a) % 3 == 0, ((boolean[]) host.get("GameCanvas." + flagArrays[a]))[i], flagArrays[a] + i);
        for (int i = 0; i < 10; i++) assertEquals(1000000L - 90001L * i, table[i], "highScores" + i);
    }
}
