/*
 * Checks the character choice on a 3x3 grid: the cursor wraps both within a row and between the
 * top and bottom rows. Fire on a new cell loads that character's images off the key thread. Fire
 * on the current choice returns home at once, and the choice survives a restart.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * J14: the character choice: a 3x3 grid whose moves wrap; fire loads and saves the choice.
 */
public class CharacterTest
{
    static int bodyColour() throws Exception
    {
        // Reads the private image table by reflection and takes the pixel at 0,0 of image [1][0],
        // with the alpha byte masked off.
        Field field = SpriteRenderer.class.getDeclaredField("images");
        field.setAccessible(true);
        Image body = ((Image[][])field.get(null))[1][0];
        int pixel[] = new int[1];
        body.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void gridWrapsAndTheChoiceIsLoaded() throws Exception
    {
        Host.startInHome();
        Host.toHome();
        assertEquals(0xa05a2c, bodyColour());
        Host.choose(350);
        assertEquals(3, GameCanvas.gameState);
        assertEquals(100, MenuScreens.mode);
        assertEquals(0, MenuScreens.cursor);
        Host.press(Host.UP);
        // Up from cell 0 wraps to 6 in the bottom row. Left from 6 wraps to 8 in the same row.
        assertEquals(6, MenuScreens.cursor);
        Host.press(Host.LEFT);
        assertEquals(8, MenuScreens.cursor);
        Host.press(Host.RIGHT);
        assertEquals(6, MenuScreens.cursor);
        Host.press(Host.DOWN);
        assertEquals(0, MenuScreens.cursor);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        // Loading ends with gameState back at 2, so the test polls for it instead of asserting at
        // once.
        Host.waitFor(() -> GameCanvas.gameState == 2, 5000);
        assertEquals(1, MenuScreens.characterIndex);
        assertEquals(0x808080, bodyColour());
        assertEquals(GameCanvas.homeItemId, Host.top());
        // The current choice returns at once, without loading.
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        assertEquals(2, GameCanvas.gameState);
        assertEquals("1", Host.restart().get("characterIndex"));
    }
}
