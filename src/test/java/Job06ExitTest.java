import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 6: exit from the title menu and from the in-game system menu saves progress and settings and ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Job06ExitTest {
    @Test
    public void exit1FromTitleMenu() {
        Emu.title(false);
        assertFalse("no save yet", new SaveStore().hasRecord("dcRms_sms_sms_1"));
        Emu.key(Emu.UP);
        assertEquals(6, Emu.top());
        Emu.key(Emu.FIRE);
        Emu.waitFor("end", Emu::ended);

        assertTrue(new SaveStore().hasRecord("dcRms_sms"));
        assertTrue(new SaveStore().hasRecord("dcRms_sms_sms_1"));
    }

    @Test
    public void exit2FromSystemMenu() {
        Emu.title(false);
        Emu.newGame();
        GameScene.experience = 77; // as kills would give it
        Emu.key(Emu.SOFT_L);
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
        assertEquals(8, MainCanvas.gameCanvas.dialog.getCursor());
        Emu.key(Emu.FIRE);
        Emu.waitFor("end", Emu::ended);

        GameScene.experience = 0;
        new SaveStore().loadAll();
        assertEquals(77, GameScene.experience);
    }
}
