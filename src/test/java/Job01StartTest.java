import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the first screen, then the title with its sound prompt; 是 starts the title tune, 否 leaves it off. */
public class Job01StartTest {
    @Test
    public void firstScreenThenSoundPrompt() {
        Emu.launch();
        Emu.waitFor("first screen", () -> Emu.shown() instanceof HelpScreen);
        Emu.waitTitle();
        Emu.key(Emu.SOFT_R);
        assertFalse(MainCanvas.musicOn);
        assertEquals(-1, Emu.playing());
        Emu.key(Emu.UP, Emu.FIRE);
        Emu.waitFor("end", Emu::ended);

        Emu.start();
        Emu.key(Emu.SOFT_L);
        assertTrue(MainCanvas.musicOn);
        assertEquals(Emu.tune("title"), Emu.playing());
    }
}
