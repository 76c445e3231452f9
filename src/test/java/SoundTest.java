import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * J3 and J20: the sound prompt at each start, and the looping MIDI track of /0s.
 */
public class SoundTest
{
    @Test
    public void promptPlaysAtTheSavedVolumeOrMutes() throws Exception
    {
        Host.startInHome();
        Host.press(Host.FIRE);
        assertEquals(GameCanvas.startItemId, Host.top());
        Player player = GameCanvas.musicPlayers[0];
        assertEquals("audio/midi", player.getContentType());
        Host.press(Host.FIRE);
        assertTrue(GameCanvas.musicOn);
        assertEquals(5, GameCanvas.volumeLevel);
        assertEquals(GameCanvas.homeItemId, Host.top());
        assertEquals(Player.STARTED, player.getState());
        // playTrack asked the host's player to loop.
        Field loops = player.getClass().getDeclaredField("iLoopCount");
        loops.setAccessible(true);
        assertEquals(255, loops.getInt(player));

        // Music off, then volume 3: the prompt at the next start plays at 3.
        Host.choose(4);
        Host.select(102);
        Host.press(Host.RIGHT);
        assertFalse(GameCanvas.musicOn);
        Host.select(114);
        Host.press(Host.RIGHT, Host.RIGHT, Host.RIGHT);
        assertEquals(3, GameCanvas.volumeLevel);
        Host.press(Host.RIGHT_SOFT);
        Host.exit();
        Map<String, String> state = Host.restart(Host.FIRE);
        assertEquals("true", state.get("musicOn"));
        assertEquals("3", state.get("volumeLevel"));
        state = Host.restart(Host.RIGHT_SOFT);
        assertEquals("false", state.get("musicOn"));
        assertEquals("0", state.get("volumeLevel"));
        assertEquals(String.valueOf(GameCanvas.homeItemId), state.get("top"));
    }
}
