/*
 * Tests the static rules of MenuScreens after one Host.start() shared by all tests. The first two
 * tests check the slot text-id tables and call the private pickOutcome by reflection, counting
 * which index group each pick lands in. The third fills the lists and one list's items, then reads
 * the option counts and actions that refresh writes into GameCanvas. The last saves to a byte
 * array, blanks the fields and loads them back. Tests that use the lists call reset first, because
 * the state is static and carries over from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the fortune screens and the own lists: the slots' text ids, the answer groups,
 * the list limits and the saved record.
 */
public class ScreenRulesTest
{
    @BeforeClass
    public static void start()
    {
        Host.start();
    }

    @Test
    public void slotsUseTheirTextIds()
    {
        int first[] = { 45, 67, 79, 91 };
        int names[] = { 43, 65, 77, 89 };
        // Each slot's item id sits one above its name id, and its sequence ids count up from its
        // first id. For slot 1 that gives 65, 66, then 67, 68 and so on.
        for(int slot = 0; slot < 4; slot++)
        {
            assertEquals(names[slot], MenuScreens.slotBaseId[slot]);
            assertEquals(names[slot] + 1, MenuScreens.slotItemId[slot]);
            for(int i = 0; i < MenuScreens.slotLength[slot]; i++)
                assertEquals(first[slot] + i, MenuScreens.slotSequence[slot][i]);
        }
        // Only slot 0's length is fixed here, to 20, so its ids run from 45 to 64.
        assertEquals(20, MenuScreens.slotLength[0]);
    }

    @Test
    public void slotZeroAnswersFromThreeGroups() throws Exception
    {
        Method pick = MenuScreens.class.getDeclaredMethod("pickOutcome");
        pick.setAccessible(true);
        int count[] = new int[3];
        // pickOutcome takes no arguments and reads the static slot, so slot must be set before it
        // is invoked.
        MenuScreens.slot = 0;
        for(int i = 0; i < 4000; i++)
        {
            pick.invoke(null);
            count[MenuScreens.pickIndex < 10 ? 0 : MenuScreens.pickIndex < 15 ? 1 : 2]++;
            assertTrue(MenuScreens.pickIndex < 20);
        }
        // 0 to 50 of a 0..99 roll is group A, 51 to 75 B, the rest C.
        assertTrue(count[0] > 1800 && count[0] < 2300);
        // Out of 4000 picks, B expects 25%, about 1000, and C expects 24%, about 960; A's window
        // above is centred near 51%, about 2040.
        assertTrue(count[1] > 800 && count[1] < 1200);
        assertTrue(count[2] > 760 && count[2] < 1160);
        // Slot 2 draws only from indexes 0 to 9.
        MenuScreens.slot = 2;
        for(int i = 0; i < 200; i++)
        {
            pick.invoke(null);
            assertTrue(MenuScreens.pickIndex < 10);
        }
    }

    @Test
    public void fullListsOfferNoAddEntry()
    {
        MenuScreens.reset();
        for(int i = 0; i < 9; i++)
            MenuScreens.addList("L" + i);
        MenuScreens.refreshListNames();
        // Nine lists give ten options, so one extra option with action 305 leads the list entries.
        assertEquals(10, GameCanvas.itemOptionCount[20]);
        assertEquals(305, GameCanvas.itemOptionActions[20][0]);
        // At ten lists the extra option goes away: ten options remain, and all of them have action
        // 301.
        MenuScreens.addList("L9");
        MenuScreens.refreshListNames();
        assertEquals(10, GameCanvas.itemOptionCount[20]);
        for(int i = 0; i < 10; i++)
            assertEquals(301, GameCanvas.itemOptionActions[20][i]);

        for(int i = 0; i < 10; i++)
            MenuScreens.addItem("T" + i, 3);
        MenuScreens.refreshItems(3);
        assertEquals(12, GameCanvas.itemOptionCount[21]);
        assertEquals(314, GameCanvas.itemOptionActions[21][0]);
        assertEquals(308, GameCanvas.itemOptionActions[21][10]);
        assertEquals(22, GameCanvas.itemOptionActions[21][11]);
        MenuScreens.removeItem(3, 0);
        MenuScreens.refreshItems(3);
        // With one item removed the count stays at 12, but the first action changes from 314 to
        // 311.
        assertEquals(12, GameCanvas.itemOptionCount[21]);
        assertEquals(311, GameCanvas.itemOptionActions[21][0]);
    }

    @Test
    public void recordReadsBackInTheOrderWritten() throws Exception
    {
        MenuScreens.reset();
        MenuScreens.addList("B");
        MenuScreens.addList("A");
        MenuScreens.addItem("X", 0);
        MenuScreens.currentTitle = "NAME";
        MenuScreens.backgroundIndex = -1;
        MenuScreens.backgroundPath = "c/p.png";
        MenuScreens.characterIndex = 7;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MenuScreens.save(new DataOutputStream(bytes));
        // reset does not clear these fields, so they are blanked by hand and only load can restore
        // them.
        MenuScreens.reset();
        MenuScreens.currentTitle = "";
        MenuScreens.backgroundPath = "";
        MenuScreens.characterIndex = 0;
        MenuScreens.listNames[0].setLength(0);
        MenuScreens.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("NAME", MenuScreens.currentTitle);
        assertEquals(6, MenuScreens.slotCount);
        // B was added before A, yet A comes back at index 0.
        assertEquals("A", MenuScreens.listNames[0].toString());
        assertEquals("B", MenuScreens.listNames[1].toString());
        assertEquals(1, MenuScreens.listItemCounts[0]);
        assertEquals("X", MenuScreens.listItems[0][0].toString());
        assertEquals(-1, MenuScreens.backgroundIndex);
        assertEquals(7, MenuScreens.characterIndex);
        assertEquals("c/p.png", MenuScreens.backgroundPath);
    }
}
