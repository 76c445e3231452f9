import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J4: moving through the menus, opening and closing items, the marquee and text scrolling.
 */
public class NavigationTest
{
    @Test
    public void menusWrapSkipOpenCloseAndScroll()
    {
        Host.start();
        Host.toHome();
        short home = GameCanvas.homeItemId;
        int last = GameCanvas.itemOptionCount[home] - 1;
        Host.press(Host.UP);
        assertEquals(last, Host.selected());
        Host.press(Host.DOWN);
        assertEquals(0, Host.selected());
        // A disabled option is stepped over both ways.
        GameCanvas.itemOptionEnabled[home][1] = false;
        Host.press(Host.DOWN);
        assertEquals(2, Host.selected());
        Host.press(Host.UP);
        assertEquals(0, Host.selected());
        GameCanvas.itemOptionEnabled[home][1] = true;
        // The right soft key (101) jumps to the last option.
        Host.press(Host.RIGHT_SOFT);
        assertEquals(last, Host.selected());

        // Help opens item 8, its first tab a text taller than its slot.
        Host.choose(8);
        assertEquals(8, Host.top());
        Host.press(Host.FIRE);
        short text = Host.top();
        short slot = GameCanvas.itemSlot[text];
        assertTrue(GameCanvas.itemContentHeight[text] > GameCanvas.itemHeight[slot]);
        Host.hold(Host.DOWN, 30);
        assertEquals(GameCanvas.itemHeight[slot] - GameCanvas.itemContentHeight[text], GameCanvas.itemScroll[text]);
        Host.hold(Host.UP, 30);
        assertEquals(0, GameCanvas.itemScroll[text]);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(8, Host.top());
        Host.press(Host.RIGHT_SOFT);
        assertEquals(home, Host.top());

        // An entry wider than its slot swings left and back.
        Host.choose(GameCanvas.fallbackItemId);
        assertTrue(GameCanvas.selectedWidth > GameCanvas.itemWidth[GameCanvas.itemSlot[GameCanvas.fallbackItemId]]);
        int end = GameCanvas.itemWidth[GameCanvas.itemSlot[GameCanvas.fallbackItemId]] - GameCanvas.selectedWidth;
        Host.waitFor(() -> GameCanvas.scrollOffset == end, 5000);
        Host.waitFor(() -> GameCanvas.scrollOffset == 0, 5000);
    }
}
