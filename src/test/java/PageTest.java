import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/**
 * J2 and J6: the text page is picked at the first start, changed in the settings, and saved.
 */
public class PageTest
{
    @Test
    public void firstStartAsksThenSettingsChangeThePage() throws Exception
    {
        Host.startInHome();
        // The page list shows one entry a page, each picking it.
        assertEquals(GameCanvas.optionsItemId, Host.top());
        assertEquals(2, GameCanvas.itemOptionCount[GameCanvas.optionsItemId]);
        Host.press(Host.DOWN, Host.FIRE);
        assertEquals(1, GameCanvas.currentPage);
        assertEquals(1, GameCanvas.chosenTextPage);
        assertEquals(GameCanvas.startItemId, Host.top());
        // A restart does not ask again: the sound prompt comes first.
        Map<String, String> state = Host.restart();
        assertEquals("1", state.get("chosenTextPage"));
        assertEquals(String.valueOf(GameCanvas.startItemId), state.get("top"));

        Host.press(Host.RIGHT_SOFT);
        Host.choose(4);
        Host.choose(GameCanvas.backItemId);
        assertEquals(GameCanvas.backItemId, Host.top());
        Host.press(Host.FIRE);
        assertEquals(0, GameCanvas.currentPage);
        assertEquals(4, Host.top());
        assertEquals("0", Host.restart().get("chosenTextPage"));
    }
}
