/*
 * Picks a background from files under the FileConnection roots in the emulator's home folder. With
 * no roots, the file option shows the no-files item. With roots, an empty folder shows no-access
 * and a large image shows too-large. The small image becomes the background, which the saved state
 * keeps across a restart.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * J8: a background from a file, through the FileConnection roots.
 */
public class FileBackgroundTest
{
    /**
     * Finds the entry's index among the listed names, steps the selection down until it reaches
     * that index, then fires. A name not listed fails the test.
     */
    static void open(String name)
    {
        for(int i = 0; i < GameCanvas.fileEntryCount; i++)
            if(GameCanvas.fileEntryNames[i].equals(name))
            {
                while(Host.selected() != i)
                    Host.press(Host.DOWN);
                Host.press(Host.FIRE);
                return;
            }
        throw new AssertionError("no entry " + name);
    }

    @Test
    public void foldersLeadToAnImageThatIsKept() throws Exception
    {
        // The FileSystem implementation gives the MIDlet the File API. Its roots folder is still
        // empty here.
        File roots = Host.startInHome("--impl", "org.microemu.cldc.file.FileSystem");
        Host.toHome();
        Host.choose(4);
        Host.choose(29);
        Host.select(399);
        // No roots: the no-files item.
        Host.press(Host.FIRE);
        assertEquals(GameCanvas.noFilesItemId, Host.top());
        Host.press(Host.RIGHT_SOFT);
        assertEquals(29, Host.top());

        File pics = new File(roots, "card/pics");
        pics.mkdirs();
        new File(roots, "card/empty").mkdirs();
        // The 200x250 image is the one refused as too large below; the 64x80 one is accepted.
        ImageIO.write(new BufferedImage(64, 80, BufferedImage.TYPE_INT_RGB), "png", new File(pics, "small.png"));
        ImageIO.write(new BufferedImage(200, 250, BufferedImage.TYPE_INT_RGB), "png", new File(pics, "big.png"));
        Host.press(Host.FIRE);
        assertEquals(GameCanvas.folderListItemId, Host.top());
        open("card/");
        // folderDepth counts the folders entered: card/ makes 1, then pics/ makes 2.
        assertEquals(1, GameCanvas.folderDepth);
        open("empty/");
        assertEquals(GameCanvas.noAccessItemId, Host.top());
        Host.press(Host.RIGHT_SOFT);
        open("pics/");
        assertEquals(2, GameCanvas.folderDepth);
        open("big.png");
        assertEquals(GameCanvas.fileTooLargeItemId, Host.top());
        // The first right soft closes the too-large notice; the second goes up one folder.
        Host.press(Host.RIGHT_SOFT);
        // Up a folder and down again.
        Host.press(Host.RIGHT_SOFT);
        assertEquals(1, GameCanvas.folderDepth);
        open("pics/");
        open("small.png");
        assertEquals(GameCanvas.fileOpenedItemId, Host.top());
        // Index -1 marks a file background, whose path is kept instead.
        assertEquals(-1, MenuScreens.backgroundIndex);
        assertEquals("card/pics/small.png", MenuScreens.backgroundPath);
        assertEquals(64, MenuScreens.background.getWidth());
        // The notice's fire goes home.
        Host.press(Host.FIRE);
        assertEquals(GameCanvas.homeItemId, Host.top());
        // Exiting saves the state that the restarted JVM then prints.
        Host.exit();
        Map<String, String> state = Host.restart();
        assertEquals("-1", state.get("backgroundIndex"));
        assertEquals("card/pics/small.png", state.get("backgroundPath"));
        assertEquals("64", state.get("backgroundWidth"));
    }
}
