import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * J19: hidden and shown again, the canvas stops the music and shows the pause overlay until key
 * 8, which starts the music again.
 */
public class PauseTest
{
    @Test
    public void overlayHoldsUntilKeyEight()
    {
        Host.start();
        Host.press(Host.FIRE, Host.FIRE);
        Player player = GameCanvas.musicPlayers[0];
        assertEquals(Player.STARTED, player.getState());
        GameCanvas.midlet.display.setCurrent(new Form("call"));
        Host.waitFor(() -> GameCanvas.helpOverlayOn && player.getState() == Player.PREFETCHED, 5000);
        GameCanvas.midlet.display.setCurrent(GameCanvas.instance);
        Host.waitFor(() -> GameCanvas.instance.isShown(), 5000);
        // Other keys are swallowed.
        Host.press(Host.DOWN, Host.FIRE);
        assertTrue(GameCanvas.helpOverlayOn);
        assertEquals(GameCanvas.homeItemId, Host.top());
        assertEquals(0, Host.selected());
        Host.press('8');
        assertTrue(!GameCanvas.helpOverlayOn);
        assertEquals(Player.STARTED, player.getState());
    }
}
