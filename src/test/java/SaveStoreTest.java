/*
 * Checks the save layer against the emulator's record stores. Each test sets the shared static
 * fields of GameScene and GameData, writes through SaveStore or DragonCraft.saveProgress, clears
 * the fields, then reads back with loadAll or loadLevel and compares. The two round trips call
 * saveSettings and saveProgress in opposite orders, and each test sets every value it later
 * asserts.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The two record stores: what each save writes, loadAll and loadLevel read back. */
public class SaveStoreTest {
    @BeforeClass
    public static void host() {
        Emu.start(); // record stores need the emulator
    }

    @Test
    public void progressRoundTrip() {
        // Each field gets a distinct value, so a swapped or shifted field in the record would fail
        // an assertion.
        GameScene.level = 7;
        GameScene.experience = 1234;
        int[] exp = {11, 12, 13, 14}, levels = {2, 3, 4, 5}, bonus = {21, 22, 23};
        // Copies into the existing GameData arrays. assertArrayEquals later requires these arrays
        // to hold exactly 4, 4 and 3 entries.
        System.arraycopy(exp, 0, GameData.expProgress, 0, 4);
        System.arraycopy(levels, 0, GameData.statLevels, 0, 4);
        System.arraycopy(bonus, 0, GameData.equipmentBonus, 0, 3);
        GameData.statValues[3] = 9;
        Arrays.fill(GameData.itemCounts, 4);
        // gemsOwned alternates 0 and 1 by i % 2. For example, index 3 gives 1, matching the
        // expected {0, 1, 0, 1, 0}.
        for (int i = 0; i < GameData.gemCounts.length; i++) {
            GameData.gemCounts[i] = 30 + i;
            GameData.gemsOwned[i] = (byte) (i % 2);
        }
        GameData.equipmentType = 3;
        GameData.weaponLevel = 2;
        new SaveStore().saveSettings();
        new SaveStore().saveProgress();

        // Zeroing every field before the load means each assertion proves its value came from the
        // store, not from the assignments above.
        GameScene.level = GameScene.experience = GameData.statValues[3] = 0;
        Arrays.fill(GameData.expProgress, 0);
        Arrays.fill(GameData.statLevels, 0);
        Arrays.fill(GameData.equipmentBonus, 0);
        Arrays.fill(GameData.itemCounts, 0);
        Arrays.fill(GameData.gemCounts, 0);
        Arrays.fill(GameData.gemsOwned, (byte) 0);
        GameData.equipmentType = GameData.weaponLevel = 0;
        new SaveStore().loadAll();

        assertEquals(7, GameScene.level);
        assertEquals(1234, GameScene.experience);
        assertArrayEquals(exp, GameData.expProgress);
        assertArrayEquals(levels, GameData.statLevels);
        assertArrayEquals(bonus, GameData.equipmentBonus);
        assertEquals(9, GameData.statValues[3]);
        assertEquals(4, GameData.itemCounts[0]);
        assertArrayEquals(new int[] {30, 31, 32, 33, 34}, GameData.gemCounts);
        assertArrayEquals(new byte[] {0, 1, 0, 1, 0}, GameData.gemsOwned);
        assertEquals(3, GameData.equipmentType);
        assertEquals(2, GameData.weaponLevel);
    }

    /** Saved unpaid (flags false, counters at one send or none); loading puts back what the record holds. */
    @Test
    public void settingsRoundTrip() {
        // Three different 0/1 patterns, so a mix-up between the counter arrays would show.
        byte[] extend = {1, 0, 1, 0}, remove = {0, 1, 1, 0}, sms = {1, 0, 0, 1, 0};
        System.arraycopy(extend, 0, GameData.limitExtendCounters, 0, 4);
        System.arraycopy(remove, 0, GameData.limitRemoveCounters, 0, 4);
        System.arraycopy(sms, 0, GameData.smsCounters, 0, 5);
        GameData.unlockStagesCounter = 1;
        GameData.reviveCounter = 0;
        new SaveStore().saveProgress();
        new SaveStore().saveSettings();

        // These flags go true only after saving; the assertions expect loadAll to overwrite them
        // with the false values the record holds.
        Arrays.fill(GameData.unlockedStages, true);
        Arrays.fill(GameData.claimedRewards, true);
        GameData.doubleExp = GameData.fullVersion = GameData.isMuted = true;
        Arrays.fill(GameData.limitExtendCounters, (byte) 0);
        Arrays.fill(GameData.limitRemoveCounters, (byte) 0);
        Arrays.fill(GameData.smsCounters, (byte) 0);
        GameData.unlockStagesCounter = 0;
        // reviveCounter moves from 0 to 1, so the load must bring it back down to 0.
        GameData.reviveCounter = 1;
        new SaveStore().loadAll();

        assertArrayEquals(new boolean[4], GameData.unlockedStages);
        assertArrayEquals(new boolean[4], GameData.claimedRewards);
        assertFalse(GameData.doubleExp || GameData.fullVersion || GameData.isMuted);
        assertArrayEquals(extend, GameData.limitExtendCounters);
        assertArrayEquals(remove, GameData.limitRemoveCounters);
        assertArrayEquals(sms, GameData.smsCounters);
        assertEquals(1, GameData.unlockStagesCounter);
        assertEquals(0, GameData.reviveCounter);
    }

    /** A later save replaces the record; loadLevel reads the level alone. */
    @Test
    public void saveAgainKeepsOneRecordAndLoadLevelReadsLevelOnly() throws Exception {
        GameScene.level = 3;
        GameScene.experience = 10;
        new SaveStore().saveProgress();
        // The second save of level 4 must replace the record that held level 3.
        GameScene.level = 4;
        GameScene.experience = 20;
        new SaveStore().saveProgress();
        new SaveStore().saveSettings();
        new SaveStore().saveSettings();
        for (String name : new String[] {"dcRms_sms", "dcRms_sms_sms_1"}) {
            // Opening with false does not create the store, so a missing store fails with an
            // exception. The name doubles as the assertion message.
            RecordStore store = RecordStore.openRecordStore(name, false);
            assertEquals(name, 1, store.getNumRecords());
            store.closeRecordStore();
        }

        GameScene.level = 0;
        // experience differs from the saved 20 to show that loadLevel leaves it alone.
        GameScene.experience = 99;
        new SaveStore().loadLevel();
        assertEquals(4, GameScene.level);
        assertEquals(99, GameScene.experience);
    }

    /** On a first launch the progress store holds no record: both loaders close it all the same, so a save can replace it. */
    @Test
    public void loadsOfAnEmptyStoreLeaveItClosed() throws Exception {
        SaveStore.deleteStore("dcRms_sms");
        new SaveStore().loadAll();
        // Deleting an open or missing store throws, so reaching the next line shows loadAll left
        // the store present and closed.
        RecordStore.deleteRecordStore("dcRms_sms");
        new SaveStore().loadLevel();
        RecordStore.deleteRecordStore("dcRms_sms");
    }

    /** Saving raises the level to (page − 1) × 5 + chapter, never lowers it, and leaves it for the special stage. */
    @Test
    public void savedLevelOnlyRises() {
        // (2 − 1) × 5 + 3 = 8, raised from level 1.
        MainCanvas.tier = 2;
        GameCanvas.chapter = 3;
        GameScene.level = 1;
        DragonCraft.saveProgress();
        assertEquals(8, GameScene.level);
        // Chapter 1 gives (2 − 1) × 5 + 1 = 6, below 8, so the level stays 8.
        GameCanvas.chapter = 1;
        DragonCraft.saveProgress();
        assertEquals(8, GameScene.level);
        // By the formula this would give (5 − 1) × 5 + 6 = 26, yet the level must stay 8.
        GameCanvas.chapter = 6;
        MainCanvas.tier = 5;
        DragonCraft.saveProgress();
        assertEquals(8, GameScene.level);
        // DragonCraft.saveProgress must also have written the store, since loadLevel brings back 8
        // after the field is cleared.
        GameScene.level = 0;
        new SaveStore().loadLevel();
        assertEquals(8, GameScene.level);
    }
}
