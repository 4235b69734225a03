/*
 * Checks the title menu and the two record stores around a first save. Without a save the title
 * skips continue. A new game writes one record to each store, and going back to the title then
 * offers continue as option 1.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 19: both record stores are written on save, and the title offers continue only when a save exists. */
public class Job19SavesTest {
    @Test
    public void storesWrittenAndContinueOffered() throws Exception {
        Emu.title(false);
        Emu.key(Emu.DOWN);
        // One step down from the first option lands on 3 because option 1 is hidden while no save
        // exists.
        assertEquals("no continue without a save", 3, Emu.top());
        Emu.key(Emu.UP);

        Emu.newGame();
        // Passing false opens without creating, so this line throws if the new game did not write
        // the store.
        RecordStore progress = RecordStore.openRecordStore("dcRms_sms", false);
        RecordStore settings = RecordStore.openRecordStore("dcRms_sms_sms_1", false);
        assertEquals(1, progress.getNumRecords());
        assertEquals(1, settings.getNumRecords());
        assertEquals(1, progress.getRecord(progress.enumerateRecords(null, null, false).nextRecordId())[3]);
        // The settings record has a fixed size of 26 bytes.
        assertEquals(26, settings.getRecordSize(settings.enumerateRecords(null, null, false).nextRecordId()));
        progress.closeRecordStore();
        settings.closeRecordStore();

        // This is the system menu's back-to-title row, which saves on the way out.
        Emu.key(Emu.SOFT_L, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // back to the title
        Emu.waitFor("title", () -> Emu.shown() == MainCanvas.instance);
        assertEquals("continue offered", 1, Emu.top());
        // From continue, UP returns to option 0, so the ring has no gap there.
        Emu.key(Emu.UP);
        assertEquals(0, Emu.top());
    }
}
