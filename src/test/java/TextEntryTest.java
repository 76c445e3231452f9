import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J13: multi-tap text entry in the type-70 items.
 */
public class TextEntryTest
{
    static void type(String keys)
    {
        for(char key : keys.toCharArray())
            Host.press(key);
    }

    static String text()
    {
        return GameCanvas.inputText.toString();
    }

    @Test
    public void keysCycleLettersAndEdit()
    {
        Host.start();
        Host.toHome();
        Host.choose(300);
        Host.press(Host.FIRE);
        assertEquals(23, Host.top());
        assertTrue(GameCanvas.textInputActive);
        // Presses of one key in a row cycle its letters; after a pause the key starts a new one.
        type("22");
        assertEquals("B", text());
        Host.frames(16);
        type("2222");
        assertEquals("B\u0104", text());
        // Held, a key gives its digit.
        Host.hold('3', 16);
        assertEquals("B\u01043", text());
        // Left moves the cursor, clear deletes the letter before it.
        Host.press(Host.LEFT);
        assertEquals(2, GameCanvas.cursorPos);
        Host.press(Host.CLEAR);
        assertEquals("B3", text());
        Host.press(Host.RIGHT);
        assertEquals(2, GameCanvas.cursorPos);
        // Ten characters at most.
        type("454545454545");
        assertEquals("B3GJGJGJGJ", text());
        // Holding the right soft key empties the entry and leaves the editor open.
        Host.hold(Host.RIGHT_SOFT, 20);
        assertEquals("", text());
        assertEquals(23, Host.top());
        // Empty, the right soft key leaves.
        Host.press(Host.RIGHT_SOFT);
        assertEquals(20, Host.top());
    }
}
