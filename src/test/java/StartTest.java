import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J1: the host starts GameMidlet; the intro plays, then the loading bar, then the menu.
 */
public class StartTest
{
    @Test
    public void introThenLoadingThenMenu()
    {
        long started = System.currentTimeMillis();
        Host.start();
        // The intro's two steps of 700 ms ran before the ten loading steps.
        assertTrue(System.currentTimeMillis() - started >= 1400);
        assertEquals(11, GameCanvas.introFrame);
        assertEquals(2, GameCanvas.textPageCount);
        // First start: no page chosen yet, so the page list is on top of the sound prompt.
        assertEquals(GameCanvas.optionsItemId, Host.top());
        assertEquals(3, Host.depth());
    }
}
