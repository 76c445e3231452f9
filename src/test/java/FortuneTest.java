import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J9: a fortune screen: the start slide, the idle character, the prompt, the shake and the
 * answer, then home.
 */
public class FortuneTest
{
    /**
     * From the idle character: fire shows the prompt, a held fire shakes, the release answers.
     */
    static void shake()
    {
        Host.waitFor(() -> MenuScreens.mode == 0, 5000);
        Host.press(Host.FIRE);
        Host.waitFor(() -> MenuScreens.mode == 10, 5000);
        Host.down(Host.FIRE);
        assertEquals(25, MenuScreens.mode);
        Host.frames(8);
        assertTrue(MenuScreens.timer > 3);
        Host.up(Host.FIRE);
        Host.waitFor(() -> MenuScreens.mode == 30, 10000);
    }

    @Test
    public void shakingPicksAnAnswerOfTheSlot()
    {
        Host.start();
        Host.toHome();
        // The about screen draws in font 1; the panel text still wraps on the page shown.
        Host.choose(7);
        Host.waitFor(() -> GameCanvas.currentFont == 1, 5000);
        Host.press(Host.RIGHT_SOFT);
        Host.choose(302);
        assertEquals(14, Host.top());
        assertEquals(4, GameCanvas.itemOptionCount[14]);
        Host.press(Host.FIRE);
        assertEquals(3, GameCanvas.gameState);
        assertEquals(0, MenuScreens.slot);
        assertEquals(1, MenuScreens.mode);
        shake();
        assertTrue(GameCanvas.fontWrapParts[0][44].length > 1);
        assertEquals(1, GameCanvas.fontWrapParts[1][44].length);
        int answer = MenuScreens.slotSequence[0][MenuScreens.pickIndex];
        assertTrue(answer >= 45 && answer <= 64);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(GameCanvas.homeItemId, Host.top());
    }
}
