import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J10: the name screen asks a name first; the name is the screen's title and is saved.
 */
public class NameTest
{
    @Test
    public void nameOpensScreenOneOrEmptyLeaves() throws Exception
    {
        Host.startInHome();
        Host.toHome();
        Host.choose(302);
        Host.choose(1001);
        assertEquals(27, Host.top());
        Host.press(Host.FIRE);
        assertEquals(27, Host.top());
        Host.press(Host.RIGHT_SOFT);
        assertEquals(14, Host.top());

        Host.press(Host.FIRE);
        Host.press('6', '6', '6');
        Host.press(Host.FIRE);
        assertEquals(3, GameCanvas.gameState);
        assertEquals(1, MenuScreens.slot);
        assertEquals("O", MenuScreens.currentTitle);
        // The next visit starts from the saved name.
        Host.press(Host.RIGHT_SOFT);
        Host.choose(302);
        Host.choose(1001);
        assertEquals("O", GameCanvas.inputText.toString());
        assertEquals("O", Host.restart().get("currentTitle"));
    }
}
