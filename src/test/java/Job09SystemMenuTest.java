import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: the in-game system menu: purchase prompts, back to game, sound, help, back to the title (saving). */
public class Job09SystemMenuTest {
    @Test
    public void systemMenuRows() {
        Emu.title(true);
        Emu.newGame();
        GameCanvas game = MainCanvas.gameCanvas;
        Emu.key(Emu.SOFT_L);
        assertEquals(10, GameCanvas.screenId);
        assertTrue(game.dialog.isActive());

        Emu.key(Emu.FIRE); // full version
        assertTrue(game.menu.isActive());
        assertEquals((byte) 6, Emu.get(game, "pendingAction"));
        Emu.key(Emu.SOFT_R);
        Emu.key(Emu.DOWN, Emu.FIRE); // double experience
        assertTrue(game.menu.isActive());
        assertEquals((byte) 5, Emu.get(game, "pendingAction"));
        Emu.key(Emu.SOFT_R);
        assertFalse(GameData.fullVersion || GameData.doubleExp);

        Emu.key(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // sound
        assertFalse(MainCanvas.musicOn);
        assertEquals(-1, Emu.playing());
        assertTrue(new String((char[]) Emu.get(game.dialog, "text")).contains("\u5173\u95ed"));
        Emu.key(Emu.DOWN, Emu.FIRE); // help
        assertTrue(game.menu.isActive());
        Emu.key(Emu.SOFT_R);
        Emu.key(Emu.UP, Emu.UP, Emu.UP, Emu.FIRE); // back to game
        assertFalse(game.dialog.isActive());

        Emu.key(Emu.SOFT_L, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // back to the title
        Emu.waitFor("title", () -> Emu.shown() == MainCanvas.instance);
        assertNull(MainCanvas.gameCanvas);
        assertEquals("continue offered", 1, Emu.top());
    }
}
