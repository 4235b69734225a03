import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: up and down move over the seven options and wrap, continue is skipped without a save, the music entry toggles sound. */
public class Job02TitleMenuTest {
    @Test
    public void moveWrapAndToggleMusic() {
        Emu.title(false);
        assertEquals(0, Emu.top());
        Emu.key(Emu.DOWN);
        assertEquals("continue skipped, music entry showing off", 3, Emu.top());
        Emu.key(Emu.FIRE);
        assertTrue(MainCanvas.musicOn);
        assertEquals(Emu.tune("title"), Emu.playing());
        assertEquals(2, Emu.top());

        Emu.key(Emu.DOWN, Emu.DOWN, Emu.DOWN);
        assertEquals(6, Emu.top());
        Emu.key(Emu.DOWN);
        assertEquals(0, Emu.top());
        Emu.key(Emu.UP);
        assertEquals(6, Emu.top());

        Emu.key(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertFalse(MainCanvas.musicOn);
        assertEquals(-1, Emu.playing());
        assertEquals(3, Emu.top());
    }
}
