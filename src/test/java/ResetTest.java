/*
 * Sets a list, a background and a character directly, runs the reset from the settings, and checks
 * both the live values and those a restart reads back.
 */
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/**
 * J15: reset clears the lists and the background, takes the first character again and saves.
 */
public class ResetTest
{
    @Test
    public void resetClearsAndSaves() throws Exception
    {
        Host.startInHome();
        Host.toHome();
        MenuScreens.addList("X");
        MenuScreens.backgroundIndex = 2;
        MenuScreens.characterIndex = 4;
        Host.choose(4);
        Host.choose(31);
        assertEquals(31, Host.top());
        Host.press(Host.FIRE);
        Host.waitFor(() -> GameCanvas.gameState == 2, 5000);
        assertEquals(4, Host.top());
        // One list made five slots; after the reset four remain. Host.main reads slotCount less
        // four as the list count.
        assertEquals(4, MenuScreens.slotCount);
        assertEquals(0, MenuScreens.backgroundIndex);
        assertEquals(0, MenuScreens.characterIndex);
        Map<String, String> state = Host.restart();
        // An empty string means no lists were saved.
        assertEquals("", state.get("lists"));
        assertEquals("0", state.get("backgroundIndex"));
        assertEquals("0", state.get("characterIndex"));
    }
}
