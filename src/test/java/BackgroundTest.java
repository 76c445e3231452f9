import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/**
 * J7: the built-in background picker, here without the File API, where the preview is the
 * background itself.
 */
public class BackgroundTest
{
    static int colour()
    {
        int pixel[] = new int[1];
        MenuScreens.background.getRGB(pixel, 0, 1, 64, 80, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void pickerPreviewsKeepsAndCancels() throws Exception
    {
        Host.startInHome();
        Host.toHome();
        Host.choose(4);
        // Without the File API the settings option opens the picker at once.
        Host.choose(342);
        assertEquals(28, Host.top());
        assertEquals(0xc8dcf0, colour());
        Host.press(Host.RIGHT);
        assertEquals(0xc8f0c8, colour());
        Host.press(Host.RIGHT_SOFT);
        assertEquals(4, Host.top());
        assertEquals(0xc8dcf0, colour());
        assertEquals(0, MenuScreens.backgroundIndex);

        Host.press(Host.FIRE);
        Host.press(Host.LEFT);
        assertEquals(0xf0e6b4, colour());
        Host.press(Host.FIRE);
        assertEquals(4, Host.top());
        assertEquals(2, MenuScreens.backgroundIndex);
        Map<String, String> state = Host.restart();
        assertEquals("2", state.get("backgroundIndex"));
        // The File API's background source offers the picker, unless only /b0 ships: then it
        // offers files alone, and the menu still loads.
        assertEquals("342,399,", state.get("sourceActions"));
        state = Host.restartWithout("b[12]");
        assertEquals("399,", state.get("sourceActions"));
        assertEquals(String.valueOf(GameCanvas.startItemId), state.get("top"));
    }
}
