/*
 * Plays and clears the first stage with a file-based record store under a temporary user.home,
 * quits through the pause menu, then starts a second host and picks Continue. The second host must
 * report level 1 and the score and lives the first one had, so progress has to survive on disk
 * between the two emulator runs.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.microemu.MIDletBridge;

/** Job 15: a cleared stage saves progress in "BlockBreaker"; after quitting and a restart (file RMS under a temporary user.home), Continue resumes it. */
class SaveContinueTest {
    static MidpHost start() {
        // --rms file keeps record stores as files, so a host started later reads what an earlier
        // one wrote.
        return new MidpHost("cMIDlet", "-d", "host/device128x140.xml", "--propertiesjad", "game.jad", "--rms", "file").toMenu();
    }

    @Test void clearedStageIsSavedAndContinuedAfterRestart(@TempDir Path home) {
        // Set before the first start so the emulator's files land in the temporary directory.
        System.setProperty("user.home", home.toString());
        MidpHost host = start();
        host.newGame().enterStage();
        host.set("GameCanvas.score", 54321L);
        host.set("GameCanvas.lives", 7);
        for (byte[] column : (byte[][]) host.get("GameCanvas.board.tiles")) Arrays.fill(column, (byte) 0);
        host.set("GameBoard.dirty", true);
        // With every tile zero, FIRE taps move on until the next stage, level 1, is in play.
        host.tapUntil(MidpHost.FIRE, () -> host.scene() == 5 && host.getInt("GameCanvas.level") == 1, 60);
        host.tapUntil(MidpHost.FIRE, () -> host.getInt("GameCanvas.introStep") == 2, 30);
        // Key 22 opens the pause menu; UP reaches item 4, then FIRE, LEFT and FIRE answer yes and
        // quit.
        host.tapUntil(22, () -> host.scene() == 7, 5);
        host.tapUntil(MidpHost.UP, () -> host.getInt("GameCanvas.cursor") == 4, 5);
        host.tap(MidpHost.FIRE);
        host.tap(MidpHost.LEFT);
        host.press(MidpHost.FIRE);
        host.waitScene(-1, 10000);
        // Waits until the emulator no longer holds this MIDlet, so the second start is a separate
        // run.
        MidpHost.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != host.midlet, 10000);
        // Read after quitting, since clearing the stage has already added points.
        long score = host.getLong("GameCanvas.score");
        host.close();

        MidpHost again = start();
        // DOWN then FIRE picks the second main-menu item, which resumes the saved game.
        again.tap(MidpHost.DOWN);
        again.tap(MidpHost.FIRE);
        again.waitScene(5, 30000);
        assertEquals(1, again.getInt("GameCanvas.level"));
        assertEquals(score, again.getLong("GameCanvas.score"));
        assertEquals(7, again.getInt("GameCanvas.lives"));
        assertTrue(Files.isDirectory(home.resolve(".microemulator")));
        again.close();
    }
}
