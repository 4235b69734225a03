/*
 * Buys every SMS item directly by setting pendingAction and calling startSend, without walking the
 * menus. All tests share the one game that hub starts, so GameData keeps each earlier purchase.
 * Test order is not fixed, so each test reads its counts first and asserts only increases.
 */
import static org.junit.Assert.*;

import java.util.function.IntSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** Paid items: two paid sends each, counted per item; the second grants the item. */
public class PurchaseRulesTest {
    @BeforeClass
    public static void hub() {
        Game.newGame();
    }

    /**
     * Sends twice for the item. Each send gets the stand-in's unpaid answer first, which keeps the
     * count, then a paid one: the first asks again with the second prompt, the second grants.
     */
    private static void buy(int item, IntSupplier count) {
        // The byte chooses the item, and 16 is revive; revive's prompt sits in the dialog, while
        // every other item's prompt sits in the menu.
        Game.set("pendingAction", (byte) item);
        for (int sent = 0; sent < 2; sent++) {
            Game.call("startSend");
            Game.answered();
            // Before any paid send the count is 0, and after one it is 1; the unpaid answer leaves
            // it unchanged.
            assertEquals(sent, count.getAsInt());
            MainCanvas.gameCanvas.onSendResult(true);
            Game.answered();
            if (sent == 0) {
                String prompt = Game.text(item == 16 ? Game.dialog() : Game.menu());
                assertTrue(prompt.endsWith(GameData.smsConfirmTexts[1]));
            }
        }
        // After the second paid send the counter returns to 0, so the item could be bought again.
        assertEquals(0, count.getAsInt());
        assertTrue(Game.text(item == 16 ? Game.dialog() : Game.menu()).startsWith("发送成功"));
    }

    @Test
    public void shopItems() {
        int stones = GameData.gemCounts[4];
        buy(2, () -> GameData.smsCounters[0]);
        // Item 2 adds five 浩天石 (gemCounts[4]); item 3 adds two more, 7 in total, and marks the
        // first three gems owned; item 5 adds two more, 9 in total.
        assertEquals(stones + 5, GameData.gemCounts[4]);
        buy(3, () -> GameData.smsCounters[1]);
        assertArrayEquals(new byte[] {1, 1, 1, 0, 0}, GameData.gemsOwned);
        assertEquals(stones + 7, GameData.gemCounts[4]);
        int wings = GameData.itemCounts[0];
        buy(4, () -> GameData.smsCounters[2]);
        assertEquals(wings + 10, GameData.itemCounts[0]);
        buy(5, () -> GameData.smsCounters[3]);
        assertTrue(GameData.doubleExp);
        assertEquals(stones + 9, GameData.gemCounts[4]);
        buy(6, () -> GameData.smsCounters[4]);
        assertTrue(GameData.fullVersion);
    }

    @Test
    public void statLimits() {
        for (int stat = 0; stat < 4; stat++) {
            int s = stat;
            int wings = GameData.itemCounts[0];
            // Each stat's extension buy must not set its claimedRewards flag; only the removal buy
            // that follows does.
            buy(7 + s, () -> GameData.limitExtendCounters[s]);
            assertTrue(GameData.unlockedStages[s]);
            assertFalse(GameData.claimedRewards[s]);
            buy(11 + s, () -> GameData.limitRemoveCounters[s]);
            assertTrue(GameData.claimedRewards[s]);
            // Both buys for one stat give six wings together, counted from before the extension.
            assertEquals(wings + 6, GameData.itemCounts[0]);
            // Later stats stay untouched, so each purchase affects only its own stat.
            for (int other = s + 1; other < 4; other++) {
                assertFalse(GameData.unlockedStages[other] || GameData.claimedRewards[other]);
            }
        }
    }

    @Test
    public void allStages() {
        int stones = GameData.gemCounts[4];
        buy(15, () -> GameData.unlockStagesCounter);
        assertTrue(GameData.isMuted);
        assertEquals(stones + 2, GameData.gemCounts[4]);
        assertEquals(17, GameCanvas.screenId);
        // After buying, screen 17 shows with its cursor on 3; FIRE and SOFT_R then close it.
        assertEquals(3, Game.dialog().getCursor());
        Emu.key(Emu.FIRE, Emu.SOFT_R);
    }

    @Test
    public void revive() {
        int wings = GameData.itemCounts[0];
        GameScene.heroHealth = 0;
        GameScene.rage = 0;
        // Health and rage start at zero so the revive visibly restores them to full HP and 250
        // rage.
        buy(16, () -> GameData.reviveCounter);
        assertEquals(14, GameCanvas.screenId);
        assertEquals(GameData.statValues[0], GameScene.heroHealth);
        assertEquals(250, GameScene.rage);
        assertEquals(wings + 3, GameData.itemCounts[0]);
        Emu.key(Emu.FIRE);
    }
}
