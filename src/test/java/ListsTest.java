import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J11: the player's own lists: add, open, add a text, edit, delete a text, rename, delete a
 * list; what is left comes back at the next start.
 */
public class ListsTest
{
    static void enter(char key, int action)
    {
        Host.press(key);
        Host.choose(action);
    }

    @Test
    public void listsAndTheirTextsAreEditedAndSaved() throws Exception
    {
        Host.startInHome();
        Host.toHome();
        Host.choose(300);
        assertEquals(20, Host.top());
        assertEquals(1, GameCanvas.itemOptionCount[20]);
        Host.choose(305);
        enter('2', 304);
        assertEquals(20, Host.top());
        assertEquals("A", MenuScreens.listNames[0].toString());
        Host.choose(301);
        assertEquals(21, Host.top());
        assertEquals(0, MenuScreens.selectedList);
        Host.choose(311);
        enter('3', 310);
        assertEquals("D", MenuScreens.listItems[0][0].toString());
        // Edit: the entry opens with the text.
        Host.choose(314);
        assertEquals(26, Host.top());
        enter('4', 313);
        assertEquals("DG", MenuScreens.listItems[0][0].toString());
        // A second text, then deleted by confirming it empty.
        Host.choose(311);
        enter('6', 310);
        assertEquals(2, MenuScreens.listItemCounts[0]);
        Host.choose(314);
        Host.press(Host.CLEAR);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(21, Host.top());
        assertEquals(1, MenuScreens.listItemCounts[0]);
        assertEquals("DG", MenuScreens.listItems[0][0].toString());
        Host.choose(308);
        assertEquals("A", GameCanvas.inputText.toString());
        enter('5', 307);
        assertEquals("AJ", MenuScreens.listNames[0].toString());
        Host.press(Host.RIGHT_SOFT);
        assertEquals(20, Host.top());

        // A second list, deleted through its confirm item.
        Host.choose(305);
        enter('7', 304);
        assertEquals("P", MenuScreens.listNames[0].toString());
        assertEquals("AJ", MenuScreens.listNames[1].toString());
        Host.press(Host.DOWN, Host.FIRE);
        Host.choose(22);
        Host.press(Host.FIRE);
        assertEquals(20, Host.top());
        assertEquals(5, MenuScreens.slotCount);
        assertEquals("AJ", MenuScreens.listNames[0].toString());
        Host.press(Host.RIGHT_SOFT);
        Host.exit();
        assertEquals("AJ:DG,;", Host.restart().get("lists"));
    }
}
