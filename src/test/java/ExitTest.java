import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * J18: exit shows the last look with a more-games entry first; a second exit saves and ends the
 * MIDlet.
 */
public class ExitTest
{
    @Test
    public void exitShowsTheRootItemThenEnds() throws Exception
    {
        Host.startInHome();
        Host.toHome();
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.FIRE);
        assertEquals(GameCanvas.rootItemId, Host.top());
        assertEquals(1, Host.depth());
        assertTrue(GameCanvas.moreGameIndex >= 0 && GameCanvas.moreGameIndex < 2);
        GameCanvas.vibrationOn = false;
        Host.down(Host.RIGHT_SOFT);
        Host.waitFor(() -> !GameCanvas.gameThread.isAlive(), 5000);
        assertEquals(-1, GameCanvas.gameState);
        assertEquals(null, GameCanvas.screens);
        // notifyDestroyed gave the host back its launcher.
        Host.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet), 5000);
        assertEquals("false", Host.restart().get("vibrationOn"));
    }
}
