import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * J17: more games: an icon and a text an entry, left and right cycle, fire exits and the MIDlet
 * asks the host to open the entry's WAP address.
 */
public class MoreGamesTest
{
    @Test
    public void entriesCycleAndFireOpensTheAddress() throws Exception
    {
        Vector<String> messages = new Vector<String>();
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Host.startInHome();
        Host.toHome();
        assertEquals(2, GameCanvas.moreGameCount);
        Host.choose(GameCanvas.fallbackItemId);
        assertEquals(GameCanvas.fallbackItemId, Host.top());
        assertEquals(0, GameCanvas.moreGameIndex);
        assertEquals("GAME ONE, THE FOREST FORTUNE TELLER", GameCanvas.moreGamesUrls[0]);
        Host.press(Host.RIGHT);
        assertEquals(1, GameCanvas.moreGameIndex);
        Host.press(Host.RIGHT);
        assertEquals(0, GameCanvas.moreGameIndex);
        Host.press(Host.LEFT);
        assertEquals(1, GameCanvas.moreGameIndex);
        Host.down(Host.FIRE);
        Host.waitFor(() -> GameCanvas.screens == null, 5000);
        Host.waitFor(() -> messages.toString().contains("http://localhost:8080/game-two"), 5000);
        assertTrue(!messages.toString().contains("game-one"));
        // Without /mg the home menu has no option leading to more games.
        String actions = "," + Host.restartWithout("mg").get("homeActions");
        assertTrue(!actions.contains("," + GameCanvas.fallbackItemId + ","));
        assertTrue(Host.restart().get("homeActions").contains("," + GameCanvas.fallbackItemId + ","));
    }
}
