import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 17: the host's pauseApp stops the music and startApp plays it again; in play startApp opens the system menu first. */
public class Job17PauseTest {
    @Test
    public void pauseAndResume() throws Exception {
        Emu.title(true);
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        assertEquals(-1, Emu.playing());

        host.startApp();
        assertEquals(Emu.tune("title"), Emu.playing());
        Emu.newGame();
        GameCanvas game = MainCanvas.gameCanvas;
        Emu.waitFor("stage name gone", () -> !GameCanvas.messageVisible);
        assertEquals(Emu.tune("town"), Emu.playing());
        host.pauseApp();
        assertEquals(-1, Emu.playing());
        assertTrue(GameCanvas.paused);

        host.startApp();
        assertTrue(game.dialog.isActive());
        assertEquals(10, GameCanvas.screenId);
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.FIRE); // back to game
        assertFalse(game.dialog.isActive());
        assertEquals(Emu.tune("town"), Emu.playing());
    }
}
