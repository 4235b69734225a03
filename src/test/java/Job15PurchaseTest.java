/*
 * Drives one SMS shop purchase through the real menus and checks the purchase rules against the
 * shared static counters in GameData. An unpaid answer grants nothing, and the item is granted
 * only after two paid sends. The unpaid answer is read from the console log.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Job 15: a paid item asks to confirm and sends; unpaid grants nothing, two paid sends grant it. */
public class Job15PurchaseTest {
    @Test
    public void confirmSendUnpaidThenTwoPaidSends() throws Exception {
        Game.newGame();
        // SOFT_R opens the function menu, and three DOWNs and FIRE choose its shop row, which is
        // screen 12.
        Emu.key(Emu.SOFT_R, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        // The confirmation is the item's prompt joined to the first confirm text; later sends
        // switch to the second.
        assertEquals(GameData.smsPrompts[2] + GameData.smsConfirmTexts[0], Game.text(Game.menu()));

        // The paint that shows the answer also logs it.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Auto-flush and UTF-8 keep the Chinese answer whole in the buffer; the finally block puts
        // System.out back even if a step throws.
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            Emu.key(Emu.SOFT_L);
            Game.answered();
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString("UTF-8").contains("失败"));
        assertEquals(0, GameData.itemCounts[0]);
        // A failed send leaves this item's counter at zero, so it does not count toward the two.
        assertEquals(0, GameData.smsCounters[2]);
        assertFalse(Game.menu().isActive());

        Emu.key(Emu.FIRE, Emu.SOFT_L);
        Game.paid();
        assertEquals(0, GameData.itemCounts[0]);
        // The first paid send grants nothing yet and asks again with the second confirm text.
        assertEquals(GameData.smsPrompts[2] + GameData.smsConfirmTexts[1], Game.text(Game.menu()));
        Emu.key(Emu.SOFT_L);
        Game.paid();
        // The second paid send grants ten and resets the counter, ready for another purchase.
        assertEquals(10, GameData.itemCounts[0]);
        assertEquals(0, GameData.smsCounters[2]);
        assertTrue(Game.text(Game.menu()).startsWith("发送成功"));
    }
}
