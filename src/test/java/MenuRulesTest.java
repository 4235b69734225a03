import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title menu's ring of options, with and without a save and with music on and off: each key
 * moves one step and wraps, and the two side highlights show the options before and after.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRulesTest {
    @Test
    public void ring1WithoutSave() {
        Emu.title(true);
        walkRing(0, 2, 4, 5, 6);
        Emu.key(Emu.DOWN, Emu.FIRE); // music off
        walkRing(3, 4, 5, 6, 0);
        Emu.key(Emu.UP, Emu.UP, Emu.FIRE); // exit, which saves
        Emu.waitFor("end", Emu::ended);
    }

    @Test
    public void ring2WithSave() {
        Emu.title(false);
        walkRing(1, 3, 4, 5, 6, 0);
        Emu.key(Emu.DOWN, Emu.FIRE); // music on
        walkRing(2, 4, 5, 6, 0, 1);
    }

    /** From the option shown first, goes once round each way, checking all three highlights at every step. */
    private static void walkRing(int... ring) {
        int n = ring.length;
        for (int i = 0; i <= n; i++) {
            assertShows(ring[(i + n - 1) % n], ring[i % n], ring[(i + 1) % n]);
            Emu.key(Emu.DOWN);
        }
        for (int i = n; i >= 0; i--) {
            Emu.key(Emu.UP);
            assertShows(ring[(i + n - 1) % n], ring[i % n], ring[(i + 1) % n]);
        }
    }

    private static void assertShows(int before, int option, int after) {
        String shown = Emu.get(MainCanvas.instance, "selectedMiddle") + " " + Emu.top() + " " + MainCanvas.instance.selectedBottom;
        assertEquals(before + " " + option + " " + after, shown);
    }
}
