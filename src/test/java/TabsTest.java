import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J21: the five help tabs: left and right move between them, wrapping, and the parent's selection
 * follows.
 */
public class TabsTest
{
    @Test
    public void leftAndRightMoveThroughTheTabs()
    {
        Host.start();
        Host.toHome();
        Host.choose(8);
        Host.press(Host.FIRE);
        assertEquals(9, Host.top());
        Host.press(Host.RIGHT);
        assertEquals(10, Host.top());
        assertEquals(1, GameCanvas.itemSelectedIndex[8]);
        Host.press(Host.LEFT, Host.LEFT);
        assertEquals(13, Host.top());
        assertEquals(4, GameCanvas.itemSelectedIndex[8]);
        Host.press(Host.RIGHT);
        assertEquals(9, Host.top());
        assertEquals(0, GameCanvas.itemSelectedIndex[8]);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(8, Host.top());
    }
}
