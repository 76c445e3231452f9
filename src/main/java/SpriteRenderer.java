import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sets: 0 the menu (/ma, /mb), 1 the character (f.ani, f.bgs). A sprite is a run of
 * frames, each an image drawn at an offset from the given point, and one frame lasts one tick.
 * Animation file: a short sprite count, then per sprite a short frame count and per frame three
 * shorts, the image index and the x and y offsets. Image file: an int skin count and an int image
 * count, then that many images per skin, each an int length and PNG bytes. Only the skin of the
 * chosen character, MenuScreens.characterIndex, is kept, or skin 0 when the file has fewer.
 */
public final class SpriteRenderer
{

    public static void init()
    {
        frameImages = new short[2][][];
        frameOffsetX = new short[2][][];
        frameOffsetY = new short[2][][];
        images = new Image[2][];
        frameWidths = new short[2][];
        frameHeights = new short[2][];
    }

    public static void release()
    {
        frameImages = null;
        frameOffsetX = null;
        frameOffsetY = null;
        images = null;
        frameWidths = null;
        frameHeights = null;
    }

    /**
     * A null animFile keeps the set's sprites and only reloads its images. A sprite's size is
     * the size of its first frame's image.
     */
    public static void load(String animFile, String imageFile, int set)
    {
        DataInputStream datainputstream = null;
        try
        {
            if(animFile != null)
            {
                datainputstream = new DataInputStream(SpriteRenderer.class.getResourceAsStream(animFile));
                int count = datainputstream.readShort();
                frameImages[set] = new short[count][];
                frameOffsetX[set] = new short[count][];
                frameOffsetY[set] = new short[count][];
                for(int i = 0; i < count; i++)
                {
                    int frames = datainputstream.readShort();
                    frameImages[set][i] = new short[frames];
                    frameOffsetX[set][i] = new short[frames];
                    frameOffsetY[set][i] = new short[frames];
                    for(int j = 0; j < frames; j++)
                    {
                        frameImages[set][i][j] = datainputstream.readShort();
                        frameOffsetX[set][i][j] = datainputstream.readShort();
                        frameOffsetY[set][i][j] = datainputstream.readShort();
                    }
                }

                datainputstream.close();
            }
            datainputstream = new DataInputStream(SpriteRenderer.class.getResourceAsStream(imageFile));
            int skins = datainputstream.readInt();
            int count = datainputstream.readInt();
            int skin = MenuScreens.characterIndex < skins ? MenuScreens.characterIndex : 0;
            // The old images are dropped first so they can be collected while the new ones load.
            images[set] = null;
            images[set] = new Image[count];
            for(int s = 0; s < skins; s++)
                for(int i = 0; i < count; i++)
                {
                    byte abyte0[] = new byte[datainputstream.readInt()];
                    datainputstream.readFully(abyte0);
                    if(s == skin)
                        images[set][i] = Image.createImage(abyte0, 0, abyte0.length);
                }

            datainputstream.close();
            datainputstream = null;
            frameWidths[set] = new short[frameImages[set].length];
            frameHeights[set] = new short[frameImages[set].length];
            for(int i = 0; i < frameImages[set].length; i++)
            {
                Image image = images[set][frameImages[set][i][0]];
                frameWidths[set][i] = (short)image.getWidth();
                frameHeights[set][i] = (short)image.getHeight();
            }

        }
        catch(Exception _ex)
        {
            if(datainputstream != null)
            {
                try
                {
                    datainputstream.close();
                }
                catch(Exception _ex2) { }
            }
        }
        System.gc();
    }

    public static void drawSprite(int set, int id, int x, int y, int anchor, Graphics g)
    {
        drawAnimated(set, id, 0, x, y, anchor, g);
    }

    /**
     * Draws the frame the tick falls on, counting round the sprite's frames.
     */
    public static void drawAnimated(int set, int id, int tick, int x, int y, int anchor, Graphics g)
    {
        int frame = tick <= 0 ? 0 : tick % frameImages[set][id].length;
        g.drawImage(images[set][frameImages[set][id][frame]], x + frameOffsetX[set][id][frame], y + frameOffsetY[set][id][frame], anchor);
    }

    /**
     * The tick after the given one. Past the last frame it is -1 when once is 1, else 0.
     */
    public static int advanceFrame(int set, int id, int tick, int once)
    {
        if(++tick < frameImages[set][id].length)
            return tick;
        return once == 1 ? -1 : 0;
    }

    public static short frameWidths[][];
    public static short frameHeights[][];
    private static short frameImages[][][];
    private static short frameOffsetX[][][];
    private static short frameOffsetY[][][];
    private static Image images[][];
}
