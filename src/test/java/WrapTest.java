import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Wrapping a text line to a width: parts break at spaces, fit the width unless one word is wider,
 * and keep every glyph but the spaces in order.
 */
public class WrapTest
{
    static byte[] withoutSpaces(byte runs[][], byte space)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(byte run[] : runs)
            for(byte b : run)
                if(b != space)
                    out.write(b);
        return out.toByteArray();
    }

    @Test
    public void linesBreakAtSpacesWithinTheWidth() throws Exception
    {
        Host.start();
        Method measure = GameCanvas.class.getDeclaredMethod("measureLine", int.class, int.class, int.class);
        measure.setAccessible(true);
        // Line 44 of page 1 is a panel text, one part until it is shown.
        int id = 44;
        assertEquals(1, GameCanvas.fontWrapParts[1][id].length);
        byte space = GameCanvas.fontWrapParts[1][id][0][5];
        byte glyphs[] = withoutSpaces(GameCanvas.fontWrapParts[1][id], space);
        GameCanvas.wrapTextLine(id, 50, 1);
        byte parts[][] = GameCanvas.fontWrapParts[1][id];
        assertTrue(parts.length > 3);
        for(int i = 0; i < parts.length; i++)
        {
            int width = ((Integer)measure.invoke(null, id, i, 1)).intValue();
            boolean oneWord = true;
            for(int j = 1; j < parts[i].length; j++)
                oneWord &= parts[i][j] != space;
            assertTrue(width <= 50 || oneWord);
        }
        assertArrayEquals(glyphs, withoutSpaces(parts, space));
    }
}
