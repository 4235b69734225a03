/*
 * Checks that the title menu's help and about rows open the shared text panel with their texts,
 * that down scrolls help and up brings it back to the top, and that the right soft key closes each
 * panel with the menu still on the row that opened it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: Help and About open from the title menu; a key scrolls, back closes. */
public class Job03HelpAboutTest {
    @Test
    public void helpScrollsAndAboutCloses() {
        Emu.title(false);
        // Up wraps from row 0 to row 6, so three presses go 0, 6, 5, then 4.
        Emu.key(Emu.UP, Emu.UP, Emu.UP);
        assertEquals(4, Emu.top());
        Emu.key(Emu.FIRE);
        TextPanel panel = MainCanvas.textPanel;
        assertTrue(panel.isActive());
        // The help text joins entries 0, 1, 2 and 4, leaving out entry 3.
        assertEquals(GameData.helpTexts[0] + GameData.helpTexts[1] + GameData.helpTexts[2] + GameData.helpTexts[4],
                new String((char[]) Emu.get(panel, "text")));
        assertEquals(0, Emu.get(panel, "scrollPos"));
        Emu.key(Emu.DOWN);
        assertTrue((Integer) Emu.get(panel, "scrollPos") > 0);
        Emu.key(Emu.UP);
        assertEquals(0, Emu.get(panel, "scrollPos"));
        Emu.key(Emu.SOFT_R);
        assertFalse(panel.isActive());
        assertEquals(4, Emu.top());

        // Down moves from help on row 4 to about on row 5.
        Emu.key(Emu.DOWN, Emu.FIRE);
        assertTrue(panel.isActive());
        assertTrue(new String((char[]) Emu.get(panel, "text")).endsWith("0000-00000000"));
        Emu.key(Emu.SOFT_R);
        assertFalse(panel.isActive());
        assertEquals(5, Emu.top());
    }
}
