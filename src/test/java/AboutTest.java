import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J16: the about item shows the descriptor's name and vendor uppercased, and the version.
 */
public class AboutTest
{
    @Test
    public void aboutShowsTheDescriptor()
    {
        Host.start();
        Host.toHome();
        Host.choose(7);
        assertEquals(51, GameCanvas.itemType[Host.top()]);
        assertEquals("FORTUNE TOY", GameCanvas.appNameUpper);
        assertEquals("SAMPLE WORKS", GameCanvas.vendorUpper);
        assertEquals(" 1.0.0", GameCanvas.versionText);
        // Name and vendor stand in the item as its runtime lines, the version after line 40.
        short options[] = GameCanvas.itemOptionIds[Host.top()];
        assertEquals(10001, options[0]);
        assertEquals(40, options[1]);
        assertEquals(10001, options[4]);
    }
}
