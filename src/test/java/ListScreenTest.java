import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J12: an own list played as a fortune screen; an empty one opens the empty-list item.
 */
public class ListScreenTest
{
    @Test
    public void listTitleAndTextsAreTheScreen()
    {
        Host.start();
        Host.toHome();
        // Two lists, as commands 304 and 310 make them: PETS with two texts, EMPTY with none.
        MenuScreens.addList("EMPTY");
        MenuScreens.addList("PETS");
        MenuScreens.addItem("CAT", 0);
        MenuScreens.addItem("DOG", 0);
        Host.choose(302);
        assertEquals(6, GameCanvas.itemOptionCount[14]);
        Host.choose(30);
        assertEquals(30, Host.top());
        Host.press(Host.RIGHT_SOFT);
        Host.choose(1004);
        assertEquals(4, MenuScreens.slot);
        assertEquals(0, MenuScreens.listIndex);
        assertEquals(2, MenuScreens.slotGroupA[4]);
        FortuneTest.shake();
        assertTrue(MenuScreens.pickIndex < 2);
        String answer = MenuScreens.listItems[0][MenuScreens.pickIndex].toString();
        assertTrue(answer.equals("DOG") || answer.equals("CAT"));
    }
}
