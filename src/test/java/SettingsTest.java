import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/**
 * J5: the settings item's values change with left, right and fire, and vibration and volume come
 * back at the next start.
 */
public class SettingsTest
{
    @Test
    public void valuesCycleAndAreRestored() throws Exception
    {
        Host.startInHome();
        Host.toHome();
        Host.choose(4);
        assertEquals(4, Host.top());
        // Music: 0 (off) to 5 (MAX), both ways round.
        Host.select(102);
        Host.press(Host.LEFT, Host.LEFT);
        assertEquals(4, GameCanvas.volumeLevel);
        assertTrue(GameCanvas.musicOn);
        Host.press(Host.RIGHT, Host.RIGHT);
        assertEquals(0, GameCanvas.volumeLevel);
        assertFalse(GameCanvas.musicOn);
        Host.press(Host.LEFT);
        assertEquals(5, GameCanvas.volumeLevel);
        // Volume: 1 to 5, no 0.
        Host.select(114);
        Host.press(Host.RIGHT);
        assertEquals(1, GameCanvas.volumeLevel);
        Host.press(Host.LEFT);
        assertEquals(5, GameCanvas.volumeLevel);
        Host.press(Host.LEFT, Host.LEFT);
        assertEquals(3, GameCanvas.volumeLevel);
        // The two ON/OFF values flip with fire.
        Host.choose(103);
        assertFalse(GameCanvas.vibrationOn);
        Host.choose(113);
        assertFalse(GameCanvas.useSecondStat);
        Host.press(Host.RIGHT_SOFT);
        Host.exit();
        Map<String, String> state = Host.restart();
        assertEquals("false", state.get("vibrationOn"));
        assertEquals("3", state.get("volumeLevel"));
    }
}
