/*
 * Runs a canvas whose background thread paces frames at about 66 ms and dispatches on gameState: 0
 * plays a timed splash, 1 runs numbered loading actions one per frame, 2 drives a data-defined
 * menu, and 3 hands input and drawing to MenuScreens. Key callbacks only record presses, and the
 * thread applies them before it updates and repaints. Layout, fonts and text pages load into
 * parallel static arrays, and a stack of item ids picks the item that is drawn and the command a
 * key reaches. Loading order matters: fonts and pages (action 1) come before the layout (action
 * 4), whose options action 6 edits.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state except isVisible is static, so it is shared by the game thread, the key callbacks and
 * MenuScreens, which reads and calls into it directly.
 */
public final class GameCanvas extends Canvas
{

    /**
     * The game thread starts before any loading, while gameState is still -1. In that state it
     * neither updates nor repaints, so it touches none of the arrays filled below until
     * setGameState runs at the end. That call picks the splash (0) when the /s sprite bank loads
     * and otherwise goes straight to loading (1).
     */
    public GameCanvas(GameMidlet midlet)
    {
        setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        instance = this;
        gameThread = new Thread() {

            public final void run()
            {
                // Starting 100 ms back makes the first measured frame time 100 ms, so the first
                // sleep is the 1 ms minimum and no full frame is lost at start-up.
                lastTime = System.currentTimeMillis() - 100L;
                while(running)
                {
                    if(canvas.isShown())
                    {
                        // lastTime briefly holds the time since the previous frame started, and
                        // the sleep tops the frame up to 66 ms, about 15 frames a second. E.g. 20
                        // ms of work sleeps 46 ms, while 70 ms of work still sleeps 1 ms.
                        lastTime = System.currentTimeMillis() - lastTime;
                        try
                        {
                            sleep(66L - lastTime <= 1L ? 1L : 66L - lastTime);
                        }
                        catch(InterruptedException interruptedexception) { }
                        lastTime = System.currentTimeMillis();
                        // Set on every shown frame, so the first pass after the canvas is hidden
                        // calls pauseOnHide once and that call clears the flag.
                        canvas.isVisible = true;
                        // Presses and releases are only flagged by the callbacks and are applied
                        // here, on this thread. The release runs after updateInput, so a press and
                        // release within one frame still give updateInput one frame with heldKey
                        // set.
                        if(gameState == 3 || gameState == 2)
                        {
                            if(keyPending)
                            {
                                canvas.processPendingKey();
                                keyPending = false;
                            }
                            canvas.updateInput();
                            if(keyReleasePending)
                            {
                                processKeyRelease();
                                keyReleasePending = false;
                            }
                        } else
                        if(gameState == 1)
                        {
                            // One loading action per frame lets the progress bar repaint between
                            // steps. Frames 0 to 7 do work, 8 to 10 only advance the bar, and
                            // after frame 10 the menu (state 2) starts.
                            runAction(introFrame);
                            if(++introFrame > 10)
                                setGameState((byte)2);
                            // Keys pressed during loading are thrown away so they do not act on
                            // the menu once it appears.
                            keyPending = false;
                            keyReleasePending = false;
                        } else
                        if(gameState == 0)
                        {
                            // Each splash step stays for its duration in ms, measured from
                            // stateStartTime, which setGameState(0) set. Once introStep passes the
                            // last step, the sprite bank is freed before loading begins.
                            short word0 = animDurations[introStep];
                            if(System.currentTimeMillis() - stateStartTime > word0)
                            {
                                introStep++;
                                stateStartTime = System.currentTimeMillis();
                            }
                            if(introStep >= animCount)
                            {
                                freeSpriteBank();
                                setGameState((byte)1);
                                keyPending = false;
                                keyReleasePending = false;
                            }
                        }
                        // State -1 (exit or released screens) stops repainting. The loop itself
                        // ends only when exitApp clears running.
                        if(gameState != -1)
                        {
                            canvas.repaint();
                            canvas.serviceRepaints();
                        }
                        continue;
                    }
                    // Runs while hidden, once: pauseOnHide clears isVisible.
                    if(canvas.isVisible)
                        canvas.pauseOnHide();
                    try
                    {
                        sleep(500L);
                    }
                    catch(InterruptedException _ex) { }
                }
                // Reached only after running turns false, so the midlet is destroyed from this
                // thread after its last frame.
                GameCanvas.midlet.destroyApp(true);
                GameCanvas.midlet.notifyDestroyed();
            }

            private long lastTime;
            // Set in the instance initializer so the anonymous thread calls instance methods on
            // the canvas that created it.
            private final GameCanvas canvas;

            {
                canvas = GameCanvas.this;
            }
        }
;
        gameThread.start();
        screens = new MenuScreens(midlet);
        SpriteRenderer.init();
        resetSavedData(false);
        // Built once from the application descriptor and drawn on the type-51 item's options 0, 1
        // and 4.
        versionText = (new StringBuffer()).append(" ").append(midlet.getAppProperty("MIDlet-Version")).toString();
        appNameUpper = midlet.getAppProperty("MIDlet-Name").toUpperCase();
        vendorUpper = midlet.getAppProperty("MIDlet-Vendor").toUpperCase();
        setGameState(loadSpriteBank() ? (byte)0 : (byte)1);
    }

    /**
     * Setting state -1 first makes later frames skip update and paint before the screen data is
     * dropped.
     */
    public static void releaseScreens()
    {
        gameState = -1;
        screens = null;
        SpriteRenderer.release();
        System.gc();
    }

    // Maps device key codes to the game's command codes (299..313).
    private static int mapKeyCode(int i)
    {
        // Codes are compared by absolute value, so -6 and 6 both give 304 (left soft key),
        // whichever sign the device uses. Digit keys become commands only outside text entry;
        // during text entry they must reach the multi-tap handler unchanged. Unmatched codes are
        // returned as they are, e.g. KEY_NUM5 during text entry stays KEY_NUM5.
        int abs = Math.abs(i);
        if(abs == keySoftLeft)
            return 304;
        if(abs == keySoftRight)
            return 305;
        if(abs == keyClear)
            return 306;
        if(abs == keyFire)
            return 299;
        if(abs == keyUp)
            return 300;
        if(abs == keyDown)
            return 301;
        if(abs == keyLeft)
            return 302;
        if(abs == keyRight)
            return 303;
        if(!textInputActive)
        {
            if(i == KEY_NUM5)
                return 299;
            if(i == KEY_NUM2)
                return 300;
            if(i == KEY_NUM8)
                return 301;
            if(i == KEY_NUM4)
                return 302;
            if(i == KEY_NUM6)
                return 303;
            if(i == KEY_NUM0)
                return 307;
            if(i == KEY_STAR)
                return 308;
            if(i == KEY_POUND)
                return 309;
            if(i == KEY_NUM1)
                return 310;
            if(i == KEY_NUM3)
                return 311;
            if(i == KEY_NUM7)
                return 312;
            if(i == KEY_NUM9)
                return 313;
        }
        return i;
    }

    public final void keyPressed(int i)
    {
        // Only the first press per frame is kept. Further presses before the game thread consumes
        // it are dropped, not queued.
        if(!keyPending)
        {
            pendingKey = i;
            keyPending = true;
        }
    }

    public final void keyReleased(int i)
    {
        // The released code is not used: processKeyRelease re-maps pendingKey, the last press.
        keyReleasePending = true;
    }

    public final void processPendingKey()
    {
        // While the overlay is shown every key is swallowed, except KEY_NUM8, which
        // closes it and restarts music.
        if(helpOverlayOn)
        {
            if(pendingKey == KEY_NUM8)
            {
                clearKeyAndOverlay();
                playMusicIfEnabled();
            }
            pendingKey = 0;
            return;
        }
        // In text entry the mapped code becomes heldKey for updateInput. In state 3 it goes to
        // MenuScreens as an action, and in state 2 to handleCommand.
        int i = mapKeyCode(pendingKey);
        if(textInputActive)
            heldKey = i;
        if(gameState == 3)
        {
            MenuScreens.setAction(i);
            return;
        }
        if(gameState == 2)
            handleCommand(i);
    }

    /**
     * Releases are swallowed while the help overlay is shown, matching processPendingKey.
     */
    public static void processKeyRelease()
    {
        if(helpOverlayOn)
            return;
        int i = mapKeyCode(pendingKey);
        // -1000 tells the multi-tap code that no key is held. In the menu, the release ends the
        // hold-to-scroll motion that up or down started.
        if(textInputActive)
            heldKey = -1000;
        if(gameState == 3)
        {
            MenuScreens.setNextAction(i);
            return;
        }
        if(gameState == 2)
            resetMoveFlags();
    }

    private static void cursorLeft()
    {
        // Moving the cursor resets charCycle, so the next press of a key starts at its first
        // letter.
        if(cursorPos > 0)
        {
            cursorPos--;
            charCycle = 0;
        }
    }

    private static void cursorRight()
    {
        if(cursorPos < inputText.length())
        {
            cursorPos++;
            charCycle = 0;
        }
    }

    /**
     * Deletes the character before the cursor. At position 0 it deletes the one under the cursor
     * instead, so text can still be emptied from the start. Resetting committedKey and pressIndex
     * makes the next keypress insert a new letter rather than change a neighbour of the deleted
     * one.
     */
    private static void deleteChar()
    {
        if(cursorPos != 0)
        {
            cursorPos--;
            charCycle = 0;
            inputText.deleteCharAt(cursorPos);
        } else
        if(inputText.length() > 0)
        {
            charCycle = 0;
            inputText.deleteCharAt(cursorPos);
        }
        committedKey = 0;
        pressIndex = 0;
        repeatCount = 0;
    }

    // Multi-tap text entry: repeated presses of a key cycle through its letters.
    private static void handleTextKey(int i)
    {
        // -2 arrives every frame while the right soft key (305) is held. The first frame records
        // 305 with repeatCount 0, and each later frame adds one; at 13, on the 14th frame, the
        // whole text and cursor are cleared.
        if(i == -2)
        {
            if(heldKey != committedKey)
            {
                committedKey = heldKey;
                pressIndex = 0;
                repeatCount = 0;
            } else
            {
                repeatCount++;
            }
            pressIndex++;
            if(repeatCount > 12)
            {
                committedKey = 0;
                heldKey = 0;
                pressIndex = 0;
                repeatCount = 0;
                cursorPos = 0;
                charCycle = 0;
                while(inputText.length() > 0) 
                    inputText.deleteCharAt(0);
            }
            return;
        }
        // i is the keypad index found by handleKeypadInput, or -1 for any other code, and heldKey
        // -1000 means released. A key different from the committed one inserts its first letter at
        // the cursor on its first held frame (pressIndex 0).
        if(i != -1 && heldKey != -1000)
        {
            if(heldKey != committedKey)
            {
                if(pressIndex == 0)
                {
                    charCycle = 0;
                    currentChar = keypadLetters[i].charAt(charCycle);
                    // The text holds at most 10 characters; at the limit no letter is inserted.
                    if(cursorPos < 10 && inputText.length() < 10)
                    {
                        if(cursorPos == inputText.length())
                        {
                            inputText.append(currentChar);
                            cursorPos++;
                        } else
                        {
                            inputText.insert(cursorPos, currentChar);
                            cursorPos++;
                        }
                    }
                }
                committedKey = heldKey;
            } else
            {
                // Same key as the committed one: a new press after release (pressIndex 0) moves to
                // the key's next letter, wrapping. E.g. pressing 2 three times types A, then B,
                // then C in the same position. Holding the key until pressIndex reaches 12 swaps
                // the letter for the key's digit.
                if(heldKey != committedKey || cursorPos <= 0)
                    return;
                if(pressIndex == 0)
                {
                    charCycle++;
                    if(charCycle >= keypadLetters[i].length())
                        charCycle = 0;
                    currentChar = keypadLetters[i].charAt(charCycle);
                } else
                if(pressIndex == 12)
                {
                    charCycle = 0;
                    currentChar = keypadDigitLabels[i].charAt(charCycle);
                }
                if(cursorPos - 1 < inputText.length())
                    inputText.setCharAt(cursorPos - 1, currentChar);
            }
            // Any frame with a keypad key held resets the idle count, and pressIndex counts the
            // frames the key has been held.
            idleTicks = 0;
            pressIndex++;
        } else
        {
            // Frames with no keypad key held: after exactly 12 of them the letter is committed,
            // and the same key then starts a new character.
            idleTicks++;
            pressIndex = 0;
            if(idleTicks == 12)
            {
                charCycle = 0;
                committedKey = 0;
            }
        }
    }

    /**
     * Looks heldKey up among the keypad codes; mapped command codes never match, so i stays -1 for
     * them. Codes other than fire, the soft keys and left/right (including released -1000 and
     * clear) go through handleTextKey. The right soft key feeds the clear-all counter, and the
     * rest set idleTicks to 13, past the 12 at which handleTextKey commits.
     */
    private static void handleKeypadInput()
    {
        int i = -1;
        for(int j = 0; j < keypadKeyCodes.length; j++)
            if(keypadKeyCodes[j] == heldKey)
            {
                i = j;
                break;
            }

        if(heldKey != 299 && heldKey != 304 && heldKey != 305 && heldKey != 302 && heldKey != 303)
        {
            handleTextKey(i);
            return;
        }
        if(heldKey == 305)
        {
            handleTextKey(-2);
            return;
        }
        idleTicks = 13;
    }

    public final void updateInput()
    {
        if(helpOverlayOn)
            return;
        short word0 = topNavItem();
        // Text entry is on only while the item on top of the stack has type 70. It is recomputed
        // each frame, and mapKeyCode reads it when the next key arrives.
        textInputActive = gameState == 2 && word0 != -1 && itemType[word0] == 70;
        if(textInputActive)
        {
            // Each press moves the cursor or deletes once: heldKey is zeroed right after, so
            // holding does not repeat. A held 305 deletes on its first frame only and stays held
            // for the clear-all counter.
            if(heldKey != 305 && heldKey != 306)
            {
                if(heldKey == 303)
                {
                    cursorRight();
                    heldKey = 0;
                } else
                if(heldKey == 302)
                {
                    cursorLeft();
                    heldKey = 0;
                }
            } else
            if(inputText.length() != 0 && (heldKey == 306 || pressIndex == 0))
            {
                MenuScreens.cursorBlink = 0;
                deleteChar();
                if(heldKey == 306)
                    heldKey = 0;
            }
            // Runs on every text-entry frame, with or without a key held, so idle frames are
            // counted.
            handleKeypadInput();
        }
        // MenuScreens is ticked from here, once per frame, while state 3 is active.
        if(gameState == 2)
        {
            updateNavigation();
            return;
        }
        if(gameState == 3)
            MenuScreens.tick();
    }

    /**
     * Counts background images /b0, /b1 and so on until the first missing one, at most 1000.
     * With only one there is nothing to pick, so the options that run the picker (342) go.
     */
    private static void countBackgrounds()
    {
        backgroundCount = 0;
        int i = 0;
        try
        {
            InputStream inputstream;
            // Each probe opens and closes a stream. Any exception stops the count at the number
            // found so far.
            for(; i < 1000 && (inputstream = midlet.getClass().getResourceAsStream((new StringBuffer()).append("/b").append(i).toString())) != null; i++)
            {
                inputstream.close();
                backgroundCount++;
            }
        }
        catch(Exception _ex) { }
        if(backgroundCount == 1)
            removeItemOption((short)342);
    }

    /**
     * Negative indices are treated as page 0. Load errors are ignored and leave the previous
     * state, so drawPreview may find nothing to draw.
     */
    private static void loadPreview(int i)
    {
        if(i < 0)
            i = 0;
        try
        {
            if(fileApiAvailable)
            {
                // Dropping the old image first means a failed load leaves previewImage null rather
                // than keeping the previous picture.
                previewImage = null;
                previewImage = Image.createImage((new StringBuffer()).append("/b").append(i).toString());
            } else
            {
                // Without the File API the preview is loaded straight into MenuScreens.background,
                // the live background.
                MenuScreens.loadBackground(i, false);
            }
            System.gc();
        }
        catch(Exception exception) { }
    }

    /**
     * Anchor 3 (HCENTER | VCENTER) centres the image at (64, 80), the middle of the 128×160
     * screen.
     */
    private static void drawPreview(Graphics g)
    {
        if(fileApiAvailable)
        {
            if(previewImage != null)
                g.drawImage(previewImage, 64, 80, 3);
        } else
        if(MenuScreens.background != null)
        {
            g.drawImage(MenuScreens.background, 64, 80, 3);
        }
    }

    /**
     * Expands palette indices into ARGB pixels. Bit 2 of rotation clear selects the plain variant
     * of an orientation and set selects the mirrored one, while bits 0 and 1 pick one of four
     * orientations. Index bytes at or beyond the palette size become 0, fully transparent. flag is
     * passed as createRGBImage's processAlpha.
     */
    public static Image decodeRotatedImage(int width, int height, byte rotation, byte data[], int palette[], boolean flag)
    {
        int pixels[] = new int[width * height];
        int srcIdx = 0;
        int paletteSize = palette.length;
        int step = (rotation & 4) == 0 ? 1 : 0;
        switch(rotation & 3)
        {
        case 0: // '\0'
            if(step != 0)
            {
                // Plain orientation 0 copies index for index; the loop runs backwards but each
                // pixel keeps its place. E.g. 2×1 data {1, 0} with palette {0, red} gives red and
                // then transparent.
                for(int idx = width * height - 1; idx >= 0; idx--)
                {
                    int b = data[idx] & 0xff;
                    pixels[idx] = b < paletteSize ? palette[b] : 0;
                }

            } else
            {
                for(int row = 0; row < height; row++)
                {
                    // Mirrored orientation 0 fills each row from its right end, so row 0 of a
                    // 3-wide image fills pixels 2, 1 and 0.
                    int rowEnd = (row + 1) * width - 1;
                    for(int col = width - 1; col >= 0; col--)
                    {
                        int b = data[srcIdx++] & 0xff;
                        pixels[rowEnd--] = b < paletteSize ? palette[b] : 0;
                    }

                }

            }
            break;

        case 1: // '\001'
            if(step != 0)
            {
                for(int row = 0; row < height; row++)
                {
                    // Output rows are height pixels long. Source pixel (r, c) lands at output row
                    // c, column height-1-r, a quarter turn clockwise: the first source row becomes
                    // the rightmost column.
                    int dstIdx = height - row - 1;
                    for(int col = width - 1; col >= 0; col--)
                    {
                        int b = data[srcIdx++] & 0xff;
                        pixels[dstIdx] = b < paletteSize ? palette[b] : 0;
                        dstIdx += height;
                    }

                }

            } else
            {
                for(int row = 0; row < height; row++)
                {
                    // Mirrored orientation 1 puts (r, c) at output row c, column r, swapping rows
                    // and columns.
                    int dstIdx = row;
                    for(int col = width - 1; col >= 0; col--)
                    {
                        int b = data[srcIdx++] & 0xff;
                        pixels[dstIdx] = b < paletteSize ? palette[b] : 0;
                        dstIdx += height;
                    }

                }

            }
            break;

        case 2: // '\002'
            if(step != 0)
            {
                // Plain orientation 2 fills rows from the last one, each reversed, so (r, c) goes
                // to (height-1-r, width-1-c), a half turn.
                for(int row = height; row > 0; row--)
                {
                    int rowEnd = row * width - 1;
                    for(int col = width - 1; col >= 0; col--)
                    {
                        int b = data[srcIdx++] & 0xff;
                        pixels[rowEnd--] = b < paletteSize ? palette[b] : 0;
                    }

                }

            } else
            {
                for(int row = height; row > 0; row--)
                {
                    // Mirrored orientation 2 writes rows bottom-up without reversing them,
                    // flipping the image vertically.
                    int dstIdx = (row - 1) * width;
                    for(int col = width - 1; col >= 0; col--)
                    {
                        int b = data[srcIdx++] & 0xff;
                        pixels[dstIdx++] = b < paletteSize ? palette[b] : 0;
                    }

                }

            }
            break;

        case 3: // '\003'
            if(step != 0)
            {
                for(int row = height; row > 0; row--)
                {
                    // Plain orientation 3 puts (r, c) at output row width-1-c, column r, a quarter
                    // turn counter-clockwise.
                    int dstIdx = width * height - row;
                    for(int col = width - 1; col >= 0; col--)
                    {
                        int b = data[srcIdx++] & 0xff;
                        pixels[dstIdx] = b < paletteSize ? palette[b] : 0;
                        dstIdx -= height;
                    }

                }

            } else
            {
                for(int row = height; row > 0; row--)
                {
                    // Mirrored orientation 3 puts (r, c) at output row width-1-c, column
                    // height-1-r.
                    int dstIdx = width * height - (height - row) - 1;
                    for(int col = width - 1; col >= 0; col--)
                    {
                        int b = data[srcIdx++] & 0xff;
                        pixels[dstIdx] = b < paletteSize ? palette[b] : 0;
                        dstIdx -= height;
                    }

                }

            }
            break;
        }
        // Odd orientations build a height-wide image, so the dimensions passed swap.
        if((rotation & 1) == 0)
            return Image.createRGBImage(pixels, width, height, flag);
        else
            return Image.createRGBImage(pixels, height, width, flag);
    }

    /**
     * Reads the resource /p followed by the number, as a short count followed by that many
     * big-endian shorts. Any failure prints a message, closes the stream if it was opened and
     * returns null.
     */
    private static short[] loadParameters(byte filename)
    {
        DataInputStream datainputstream = null;
        short values[];
        try
        {
            datainputstream = new DataInputStream(midlet.getClass().getResourceAsStream((new StringBuffer()).append("/p").append(filename).toString()));
            short count = datainputstream.readShort();
            values = new short[count];
            for(int i = 0; i < count; i++)
                values[i] = datainputstream.readShort();

            datainputstream.close();
        }
        catch(Exception _ex)
        {
            System.out.println("loadParameters Exception: B\u0142\u0105d pliku o nazwie:  0");
            values = null;
            if(datainputstream != null)
            {
                try
                {
                    datainputstream.close();
                }
                catch(Exception _ex2) { }
            }
        }
        return values;
    }

    /**
     * Reads an int count, then for each image an int length and that many encoded bytes. A length
     * of 0 or less stores null, so indices stay aligned with the data. Any error returns null
     * rather than a partly filled array.
     */
    private static Image[] loadImageArray(GameCanvas canvas, String s)
    {
        InputStream inputstream = null;
        DataInputStream datainputstream = null;
        Image images[];
        try
        {
            inputstream = canvas.getClass().getResourceAsStream(s);
            datainputstream = new DataInputStream(inputstream);
            int count = datainputstream.readInt();
            images = new Image[count];
            for(int index = 0; index < count; index++)
            {
                int length;
                if((length = datainputstream.readInt()) > 0)
                {
                    byte bytes[] = new byte[length];
                    datainputstream.readFully(bytes);
                    images[index] = Image.createImage(bytes, 0, bytes.length);
                } else
                {
                    images[index] = null;
                }
            }

            datainputstream.close();
            datainputstream = null;
        }
        catch(Exception _ex)
        {
            System.out.println((new StringBuffer()).append("loadImages Exception: B\u0142\u0105d pliku o nazwie:  ").append(s).toString());
            images = null;
            if(inputstream != null)
            {
                try
                {
                    inputstream.close();
                }
                catch(Exception _ex2) { }
            }
            if(datainputstream != null)
            {
                try
                {
                    datainputstream.close();
                }
                catch(Exception _ex3) { }
            }
        }
        return images;
    }

    /**
     * Called with introFrame 0 to 10, so the cases run in numeric order, not in the order they
     * appear in the switch. Ids 8 to 10 do nothing.
     */
    public static void runAction(int actionId)
    {
        switch(actionId)
        {
        default:
            break;

        case 0: // '\0'
            MenuScreens.initSlots();
            break;

        case 6: // '\006'
            countBackgrounds();
            break;

        case 1: // '\001'
            loadAllData(midlet);
            break;

        case 2: // '\002'
            loadSettings();
            break;

        case 3: // '\003'
            MenuScreens.loadCharacter(MenuScreens.characterIndex, true);
            break;

        case 4: // '\004'
            loadLayout();
            break;

        case 5: // '\005'
            MenuScreens.loadBackground(MenuScreens.backgroundIndex, true);
            break;

        case 7: // '\007'
            loadMusicTracks();
            break;
        }
    }

    /**
     * Entering 0 starts the splash clock, and entering 1 loads the menu sprite sheets before the
     * first loading frame draws the backdrop. Every other state only changes gameState.
     */
    public static void setGameState(byte newState)
    {
        if(newState == 0)
            stateStartTime = System.currentTimeMillis();
        else
        if(newState == 1)
            loadMenuAssets();
        gameState = newState;
    }

    private static void loadMenuAssets()
    {
        SpriteRenderer.load("/ma", "/mb", 0);
    }

    /**
     * Switching the page changes which lines textHeight and measureLine read, so the header
     * offsets and every item's content height are recomputed before MenuScreens refreshes its
     * texts.
     */
    private static void chooseTextPage(int index)
    {
        chosenTextPage = index;
        setCurrentPage(chosenTextPage);
        layoutHeaderSlots();
        recalcAllItemHeights();
        MenuScreens.refreshTexts();
    }

    private static void resetNavStack()
    {
        stackDepth = 0;
        // Holds ten nested items; a fresh array also clears ids left by earlier pops.
        navStack = new short[10];
    }

    private static short topNavItem()
    {
        // Needs at least one pushed item.
        return navStack[stackDepth - 1];
    }

    /**
     * Entering an item scrolls it to the top and resets the marquee (scrollOffset) and the slide
     * animation.
     */
    private static void pushNav(short item)
    {
        navStack[stackDepth] = item;
        itemScroll[item] = 0;
        stackDepth++;
        scrollOffset = 0;
        scrollAtEdge = false;
        scrollDrag = 0;
    }

    private static void popNav()
    {
        // The vacated slot becomes -1. The item below keeps its own scroll and selection, so going
        // back shows it as it was left.
        stackDepth--;
        navStack[stackDepth] = -1;
        scrollOffset = 0;
        scrollAtEdge = false;
        scrollDrag = 0;
    }

    private static void clearNav()
    {
        // Leaves the stack empty; callers push a new root right after.
        while(stackDepth > 0)
            popNav();
        scrollOffset = 0;
    }

    private static void loadLayout()
    {
        resetNavStack();
        // Parameter file 0 is a flat stream of shorts read in a fixed order. Its header is [0]
        // cursor sprite, [1] and [2] skipped, [3..6] the four corner button sprites, [7..9] the
        // on, off and max text ids and [10] the group count. Each bare i++ keeps i one past the
        // slot read by absolute index, so the group loop starts reading at 11.
        short aword0[] = loadParameters((byte)0);
        int i = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        i++;
        cursorSprite = aword0[0];
        i++;
        i++;
        for(k = 0; k < 4; k++)
            buttonSprites[k] = aword0[i++];

        i++;
        onTextId = aword0[7];
        i++;
        offTextId = aword0[8];
        i++;
        maxTextId = aword0[9];
        i++;
        groupCount = aword0[10];
        int j1;
        groupPartCount = new short[groupCount];
        groupPartSprite = new short[groupCount][];
        groupPartX = new short[groupCount][];
        groupPartY = new short[groupCount][];
        groupPartFrame = new short[groupCount][];
        for(k = 0; k < groupCount; k++)
        {
            groupPartCount[k] = aword0[i++];
            groupPartSprite[k] = new short[groupPartCount[k]];
            groupPartX[k] = new short[groupPartCount[k]];
            groupPartY[k] = new short[groupPartCount[k]];
            groupPartFrame[k] = new short[groupPartCount[k]];
            for(l = 0; l < groupPartCount[k]; l++)
            {
                groupPartSprite[k][l] = aword0[i++];
                j1 = aword0[i++];
                // Positions are a fraction in 128ths of the screen plus a pixel offset; the offset
                // passes through (100*v)/100 unchanged. x = frac*128/128 + offset and y =
                // frac*160/128 + offset, so an x fraction of 64 with offset -3 gives 61, and a y
                // fraction of 64 gives 80 before its offset.
                i1 = (100 * aword0[i++]) / 100;
                groupPartX[k][l] = (short)((j1 * 128 >> 7) + i1);
                j1 = aword0[i++];
                i1 = (100 * aword0[i++]) / 100;
                groupPartY[k][l] = (short)((j1 * 160 >> 7) + i1);
                groupPartFrame[k][l] = aword0[i++];
            }

        }

        // Slots are screen rectangles. Their right and bottom edges are stored in the same
        // fraction-plus-offset form and become width and height by subtracting the base.
        itemSlotCount = aword0[i++];
        itemBaseX = new short[itemSlotCount];
        itemBaseY = new short[itemSlotCount];
        itemWidth = new short[itemSlotCount];
        itemHeight = new short[itemSlotCount];
        itemFlags = new short[itemSlotCount];
        itemSpacing = new short[itemSlotCount];
        for(k = 0; k < itemSlotCount; k++)
        {
            j1 = aword0[i++];
            i1 = (100 * aword0[i++]) / 100;
            itemBaseX[k] = (short)((j1 * 128 >> 7) + i1);
            j1 = aword0[i++];
            i1 = (100 * aword0[i++]) / 100;
            itemBaseY[k] = (short)((j1 * 160 >> 7) + i1);
            j1 = (aword0[i++] * 128 >> 7) + (100 * aword0[i++]) / 100;
            itemWidth[k] = (short)(j1 - itemBaseX[k]);
            j1 = (aword0[i++] * 160 >> 7) + (100 * aword0[i++]) / 100;
            itemHeight[k] = (short)(j1 - itemBaseY[k]);
            itemFlags[k] = aword0[i++];
            itemSpacing[k] = aword0[i++];
        }

        // One pair of soft-key sprites per overlay index, with -1 meaning none.
        softKeyPairCount = aword0[i++];
        softKeyLeftSprite = new short[softKeyPairCount];
        softKeyRightSprite = new short[softKeyPairCount];
        for(k = 0; k < softKeyPairCount; k++)
        {
            softKeyLeftSprite[k] = aword0[i++];
            softKeyRightSprite[k] = aword0[i++];
        }

        // Named item ids follow, with two values skipped; they index the item arrays read next.
        homeItemId = aword0[i++];
        i++;
        startItemId = aword0[i++];
        optionsItemId = aword0[i++];
        backItemId = aword0[i++];
        fallbackItemId = aword0[i++];
        rootItemId = aword0[i++];
        i++;
        menuItemCount = aword0[i++];
        itemType = new short[menuItemCount];
        itemLayer = new short[menuItemCount];
        itemGroup = new short[menuItemCount];
        itemSlot = new short[menuItemCount];
        itemOverlay = new short[menuItemCount];
        itemScroll = new short[menuItemCount];
        itemSelectedIndex = new short[menuItemCount];
        itemContentHeight = new short[menuItemCount];
        itemAction = new short[menuItemCount];
        itemOptionCount = new short[menuItemCount];
        itemOptionIds = new short[menuItemCount][];
        itemOptionActions = new short[menuItemCount][];
        itemOptionEnabled = new boolean[menuItemCount][];
        for(k = 0; k < menuItemCount; k++)
        {
            itemScroll[k] = 0;
            itemSelectedIndex[k] = 0;
            itemContentHeight[k] = 0;
            itemType[k] = aword0[i++];
            itemAction[k] = aword0[i++];
            itemLayer[k] = aword0[i++];
            itemGroup[k] = aword0[i++];
            itemSlot[k] = aword0[i++];
            itemOverlay[k] = aword0[i++];
            itemOptionCount[k] = aword0[i++];
            itemOptionIds[k] = new short[itemOptionCount[k]];
            itemOptionActions[k] = new short[itemOptionCount[k]];
            itemOptionEnabled[k] = new boolean[itemOptionCount[k]];
            // Items below type 50 are choice lists and store an (option text, action) pair per
            // option. Types 50 and up store one shared action and then the option texts, so every
            // option runs the same action. Every option starts enabled.
            if(itemType[k] < 50)
            {
                for(l = 0; l < itemOptionCount[k]; l++)
                {
                    itemOptionIds[k][l] = aword0[i++];
                    itemOptionActions[k][l] = aword0[i++];
                    itemOptionEnabled[k][l] = true;
                }

            } else
            {
                short word0 = aword0[i++];
                for(l = 0; l < itemOptionCount[k]; l++)
                {
                    itemOptionIds[k][l] = aword0[i++];
                    itemOptionActions[k][l] = word0;
                    itemOptionEnabled[k][l] = true;
                }

            }
        }

        // Home is pushed under start, so popping start returns to home.
        pushNav(homeItemId);
        pushNav(startItemId);
        // setupPageItems needs textPageCount, and wrapping must finish before recalcAllItemHeights
        // measures line counts.
        setupPageItems();
        MenuScreens.initMenus();
        // Runs after the layout has filled item 4, whose options it may reroute.
        checkFileApi();
        for(int j = 0; j < textPageCount; j++)
            layoutPage(j);

        // Without the /mg icons, options whose action is fallbackItemId are removed from every
        // type-0 list.
        loadMoreGames();
        if(!moreGamesEnabled)
            removeItemOption(fallbackItemId);
        layoutHeaderSlots();
        recalcAllItemHeights();
        System.gc();
    }

    /**
     * Reads up to five WAP-n and MoreGames-n descriptor properties, n from 1, and upper-cases
     * them; missing ones stay null and are tested before use. The number of entries comes from the
     * /mg icon count, so icon i goes with properties i+1.
     */
    private static void loadMoreGames()
    {
        moreGameCount = 0;
        wapUrls = new String[5];
        moreGamesUrls = new String[5];

        for(int i = 0; i < 5; i++)
        {
            wapUrls[i] = midlet.getAppProperty((new StringBuffer()).append("WAP-").append(i + 1).toString());
            moreGamesUrls[i] = midlet.getAppProperty((new StringBuffer()).append("MoreGames-").append(i + 1).toString());

            if(wapUrls[i] != null)
                wapUrls[i] = wapUrls[i].toUpperCase();
            if(moreGamesUrls[i] != null)
                moreGamesUrls[i] = moreGamesUrls[i].toUpperCase();
        }

        moreGameIcons = loadImageArray(instance, "/mg");
        if(moreGameIcons == null)
        {
            moreGamesEnabled = false;
            return;
        } else
        {
            moreGameCount = moreGameIcons.length;
            return;
        }
    }

    /**
     * Content height sums each option's line height plus the slot spacing. Ids of 10000 and up are
     * single lines of font glyphFontIds[id-10000]; others use their wrapped height. Types 50 and
     * up drop the last spacing, so three 10-pixel options with spacing 4 give 42 for a list and 38
     * for a text item.
     */
    private static void recalcAllItemHeights()
    {
        for(int j = 0; j < menuItemCount; j++)
        {
            itemContentHeight[j] = 0;
            int l = itemSlot[j];
            for(int i1 = 0; i1 < itemOptionCount[j]; i1++)
                if(itemOptionIds[j][i1] >= 10000)
                    itemContentHeight[j] += fontGlyphHeights[glyphFontIds[itemOptionIds[j][i1] - 10000]] + itemSpacing[l];
                else
                    itemContentHeight[j] += textHeight(itemOptionIds[j][i1]) + itemSpacing[l];

            if(itemType[j] >= 50)
                itemContentHeight[j] -= itemSpacing[l];
        }

    }

    /**
     * Same sum for a single item, used after a folder listing replaces its options.
     */
    public static void recalcItemHeight(int j)
    {
        itemContentHeight[j] = 0;
        int l = itemSlot[j];
        for(int i1 = 0; i1 < itemOptionCount[j]; i1++)
            if(itemOptionIds[j][i1] >= 10000)
                itemContentHeight[j] += fontGlyphHeights[glyphFontIds[itemOptionIds[j][i1] - 10000]] + itemSpacing[l];
            else
                itemContentHeight[j] += textHeight(itemOptionIds[j][i1]) + itemSpacing[l];

        if(itemType[j] >= 50)
            itemContentHeight[j] -= itemSpacing[l];
    }

    private static void layoutPage(int j)
    {
        for(int i1 = 0; i1 < menuItemCount; i1++)
            if(itemType[i1] >= 50)
            {
                int l1 = itemSlot[i1];
                for(int j2 = 0; j2 < itemOptionCount[i1]; j2++)
                    if(itemOptionIds[i1][j2] < 10000)
                        wrapTextLine(itemOptionIds[i1][j2], itemWidth[l1], j);

            }

        wrapTextLine(15, 100, j);
        wrapTextLine(101, 126, j);
        wrapTextLine(102, 126, j);
    }

    private static void layoutHeaderSlots()
    {
        int i1 = textHeight(101) + 3;
        itemBaseY[3] = (short)(itemBaseY[2] + i1);
        itemHeight[3] = (short)(itemHeight[2] - i1);
        i1 = textHeight(102) + 3;
        itemBaseY[4] = (short)(itemBaseY[2] + i1);
        itemHeight[4] = (short)(itemHeight[2] - i1);
        i1 = textHeight(0) + 3;
        itemBaseY[5] = (short)(itemBaseY[2] + i1);
        itemHeight[5] = (short)(itemHeight[2] - i1);
    }

    private static void setupPageItems()
    {
        short count = (short)textPageCount;
        itemOptionCount[optionsItemId] = count;
        itemOptionIds[optionsItemId] = new short[count];
        itemOptionActions[optionsItemId] = new short[count];
        itemOptionEnabled[optionsItemId] = new boolean[count];
        for(int j = 0; j < count; j++)
        {
            itemOptionIds[optionsItemId][j] = 0;
            itemOptionActions[optionsItemId][j] = 104;
            itemOptionEnabled[optionsItemId][j] = true;
        }

        itemSelectedIndex[optionsItemId] = 0;
        itemOptionCount[backItemId] = count;
        itemOptionIds[backItemId] = new short[count];
        itemOptionActions[backItemId] = new short[count];
        itemOptionEnabled[backItemId] = new boolean[count];
        for(int j = 0; j < count; j++)
        {
            itemOptionIds[backItemId][j] = 0;
            itemOptionActions[backItemId][j] = 105;
            itemOptionEnabled[backItemId][j] = true;
        }

        itemSelectedIndex[backItemId] = 0;
        if(textPageCount == 1)
        {
            removeItemOption(backItemId);
            chosenTextPage = 0;
        } else
        {
            if(chosenTextPage == -1 && textPageCount > 1)
            {
                pushNav(optionsItemId);
                return;
            }
            setCurrentPage(chosenTextPage);
        }
    }

    /**
     * Removes, from every type-0 item, each option whose action matches, by shifting later ids and
     * actions down one place. Counts shrink while the arrays keep their length.
     */
    private static void removeItemOption(short action)
    {
        for(int j = 0; j < menuItemCount; j++)
            if(itemType[j] == 0)
            {
                for(int i1 = 0; i1 < itemOptionCount[j]; i1++)
                    if(itemOptionActions[j][i1] == action)
                    {
                        for(int j1 = i1; j1 < itemOptionCount[j] - 1; j1++)
                        {
                            itemOptionIds[j][j1] = itemOptionIds[j][j1 + 1];
                            itemOptionActions[j][j1] = itemOptionActions[j][j1 + 1];
                        }

                        itemOptionCount[j]--;
                    }

            }

    }

    private static void updateNavigation()
    {
        short word0 = topNavItem();
        frameTick++;
        // A slide started by moveOptionPrev or moveOptionNext (scrollDrag -1 or 1) plays animation
        // 2 or 1 until advanceFrame returns a negative frame.
        if(scrollDrag != 0)
        {
            scrollAnim = SpriteRenderer.advanceFrame(0, scrollDrag <= 0 ? 2 : 1, scrollAnim, 1);
            if(scrollAnim < 0)
            {
                scrollAnim = 0;
                scrollDrag = 0;
            }
        }
        measureSelection();
        // Marquee: when the selected text is wider than the slot, it slides left, speeding up to 3
        // px per frame, and then slides back once it reaches the end. E.g. width 150 in a 100 slot
        // runs scrollOffset from 0 down to -50, flips scrollAtEdge, and returns to 0.
        if(itemType[word0] < 50 || itemType[word0] == 54 || itemType[word0] == 55)
        {
            short word1 = itemSlot[word0];
            short word2 = itemWidth[word1];
            if(selectedWidth > word2)
            {
                scrollOffset += scrollAtEdge ? scrollVelocity : -scrollVelocity;
                scrollVelocity++;
                if(scrollVelocity > 3)
                    scrollVelocity = 3;
                if(scrollOffset < -selectedWidth + word2)
                {
                    scrollOffset = (short)(-selectedWidth + word2);
                    scrollAtEdge = true;
                    scrollVelocity = 0;
                } else
                if(scrollOffset > 0)
                {
                    scrollOffset = 0;
                    scrollAtEdge = false;
                    scrollVelocity = 0;
                }
            }
        }
        // moveLeft and moveRight are set by up (300) and down (301) and stay set until release.
        if(!moveLeft && !moveRight)
            return;
        // Text items scroll by swipeStep pixels per frame. The first held frame only counts the
        // cooldown from 1 to 0; then the step starts at 1 and grows by 1 per frame, up to 16. Up
        // (moveLeft) increases itemScroll, moving toward the top.
        if(itemType[word0] >= 50)
        {
            if(moveLeft)
            {
                if(moveCooldown <= 0)
                    itemScroll[word0] += swipeStep;
            } else
            if(moveRight && moveCooldown <= 0)
                itemScroll[word0] -= swipeStep;
            moveCooldown--;
            swipeStep++;
            if(swipeStep > 16)
                swipeStep = 16;
            short word3 = itemSlot[word0];
            short word6 = itemHeight[word3];
            short word8;
            // Scroll stays within [height - content, 0], and content that fits is pinned at 0.
            if((word8 = itemContentHeight[word0]) > word6 && itemScroll[word0] <= 0)
            {
                if(itemScroll[word0] < word6 - word8)
                    itemScroll[word0] = (short)(word6 - word8);
            } else
            {
                itemScroll[word0] = 0;
            }
        } else
        {
            // Lists with at least two options move one enabled option while held. The first frame
            // only counts down the cooldown, after which a step happens every fourth frame:
            // moveCooldown is reset to 4 after each step and drops by one per frame.
            if(itemOptionCount[word0] > 1)
            {
                if(moveLeft)
                {
                    if(moveCooldown <= 0)
                    {
                        moveOptionPrev(word0);
                        scrollOffset = 0;
                        scrollVelocity = 1;
                        moveCooldown = 4;
                    }
                } else
                if(moveRight && moveCooldown <= 0)
                {
                    moveOptionNext(word0);
                    scrollOffset = 0;
                    scrollVelocity = 1;
                    moveCooldown = 4;
                }
                moveCooldown--;
            }
        }
    }

    /**
     * selectedWidth is the width of the selected option, or of the current more-games address on
     * types 54 and 55. The marquee and cursor placement use it.
     */
    private static void measureSelection()
    {
        short word0 = topNavItem();
        if(itemType[word0] < 50)
        {
            selectedWidth = measureOption(word0, itemSelectedIndex[word0]);
            return;
        }
        // For types 54 and 55 with no address, the previous width is kept.
        if(itemType[word0] == 54 || itemType[word0] == 55)
            if(moreGamesUrls[moreGameIndex] != null || wapUrls[moreGameIndex] != null)
            {
                selectedWidth = measureTextBlock(-1, moreGamesUrls[moreGameIndex] != null ? moreGamesUrls[moreGameIndex] : wapUrls[moreGameIndex], glyphFontIds[0]);
            }
    }

    private static int measureOption(int parentId, int optionIndex)
    {
        int optionId = itemOptionIds[parentId][optionIndex];
        int specialWidth = measureSpecialOption(parentId, optionIndex, optionId);
        int action = itemOptionActions[parentId][optionIndex];
        // Custom texts (user lists, file names) return their width before any settings rule
        // applies.
        if(specialWidth >= 0)
            return specialWidth;
        // 102 shows the level number between 0 and the maximum, and line offTextId at 0 or
        // maxTextId at maximum.
        if(action == 102)
        {
            // E.g. level 3 of 5 measures the label followed by ": 3", while level 0 measures the
            // label and ": " followed by the off line.
            String s = "";
            int font = textLineFont[currentPage][optionId];
            if(volumeLevel != maxVolumeLevel && volumeLevel != 0)
                s = (new StringBuffer()).append(s).append(volumeLevel).toString();
            return measureTextBlock(optionId, (new StringBuffer()).append(": ").append(s).toString(), font) + (volumeLevel != maxVolumeLevel && volumeLevel != 0 ? 0 : measureLine(volumeLevel != maxVolumeLevel ? offTextId : maxTextId, 0, currentPage));
        }
        // 114 has no 0 state: only the maximum shows line maxTextId.
        if(action == 114)
        {
            String s1 = "";
            int font = textLineFont[currentPage][optionId];
            if(volumeLevel != maxVolumeLevel)
                s1 = (new StringBuffer()).append(s1).append(volumeLevel).toString();
            return measureTextBlock(optionId, (new StringBuffer()).append(": ").append(s1).toString(), font) + (volumeLevel != maxVolumeLevel ? 0 : measureLine(maxTextId, 0, currentPage));
        }
        // 103 and 113 are on/off options: the label, then ": ", then the on or off line.
        if(action == 103)
        {
            short valueId = offTextId;
            int font = textLineFont[currentPage][optionId];
            if(vibrationOn)
                valueId = onTextId;
            return measureTextBlock(optionId, ": ", font) + measureLine(valueId, 0, currentPage);
        }
        if(action == 113)
        {
            short valueId = offTextId;
            int font = textLineFont[currentPage][optionId];
            if(useSecondStat)
                valueId = onTextId;
            return measureTextBlock(optionId, ": ", font) + measureLine(valueId, 0, currentPage);
        }
        // Other ids of 10000 and up measure 0. Options of the two page lists are measured on the
        // page they stand for; all others use the current page.
        if(optionId >= 10000)
            return 0;
        else
            return measureLine(optionId, 0, parentId != optionsItemId && parentId != backItemId ? currentPage : optionIndex);
    }

    /**
     * Item 14 shows user list names from its fifth option on. Items 20 and 21 show the list names
     * and the selected list's entries for options with ids of 10000 and up, shifted down by one
     * when option 0 is a fixed text line. Type 40 shows file names. -1 means none of these apply.
     */
    private static int measureSpecialOption(int parentId, int optionIndex, int optionId)
    {
        if(parentId == 14 && optionIndex >= 4)
            return measureTextBlock(-1, MenuScreens.listNames[optionIndex - 4].toString(), glyphFontIds[0]);
        if(parentId == 20 && optionId >= 10000)
        {
            int i1 = itemOptionIds[parentId][0] >= 10000 ? 0 : -1;
            return measureTextBlock(-1, MenuScreens.listNames[optionIndex + i1].toString(), glyphFontIds[0]);
        }
        if(parentId == 21 && optionId >= 10000)
        {
            int j1 = itemOptionIds[parentId][0] >= 10000 ? 0 : -1;
            return measureTextBlock(-1, MenuScreens.listItems[MenuScreens.selectedList][optionIndex + j1].toString(), glyphFontIds[0]);
        }
        if(itemType[parentId] == 40)
            return measureTextBlock(-1, fileEntryNames[optionIndex].toUpperCase(), glyphFontIds[0]);
        else
            return -1;
    }

    private static void moveOptionPrev(short item)
    {
        do
        {
            // Wraps from the first option to the last and skips disabled options. scrollDrag -1
            // starts the slide that updateNavigation plays.
            itemSelectedIndex[item] = itemSelectedIndex[item] != 0 ? (short)(itemSelectedIndex[item] - 1) : (short)(itemOptionCount[item] - 1);
            scrollOffset = 0;
        } while(!itemOptionEnabled[item][itemSelectedIndex[item]]);
        scrollAtEdge = false;
        scrollAnim = 0;
        scrollDrag = -1;
        measureSelection();
    }

    private static void moveOptionNext(short item)
    {
        do
        {
            // Wraps from the last option to the first and skips disabled options; scrollDrag 1
            // starts the opposite slide.
            itemSelectedIndex[item] = itemSelectedIndex[item] != itemOptionCount[item] - 1 ? (short)(itemSelectedIndex[item] + 1) : 0;
            scrollOffset = 0;
        } while(!itemOptionEnabled[item][itemSelectedIndex[item]]);
        scrollAtEdge = false;
        scrollAnim = 0;
        scrollDrag = 1;
        measureSelection();
    }

    private static void clampScroll()
    {
        short word0;
        if((word0 = topNavItem()) == -1)
            return;
        short word1 = itemType[word0];
        short word2 = itemSlot[word0];
        short word3 = itemFlags[word2];
        short word4 = itemHeight[word2];
        short word5 = itemContentHeight[word0];
        // Lists that overflow keep the selection near the middle. With row height l1 and i2 whole
        // rows visible, scroll is -selected*l1 + l1*(i2/2), clamped to [l1*i2 - content, 0]. E.g.
        // rows of 14 in 70 pixels (5 rows) with selection 6: -84 + 28 = -56, and ten rows (140)
        // allow down to -70, so -56 stands. Row height uses option 0 for every row.
        if(word1 < 50)
        {
            if(word5 < word4)
            {
                itemScroll[word0] = 0;
                return;
            }
            short word6 = itemSelectedIndex[word0];
            int l1 = textHeight(itemOptionIds[word0][0]) + itemSpacing[word2];
            int i2 = word4 / l1;
            itemScroll[word0] = 0;
            itemScroll[word0] -= word6 * l1;
            itemScroll[word0] += l1 * (i2 >> 1);
            if(itemScroll[word0] <= 0)
            {
                if(itemScroll[word0] < l1 * i2 - word5)
                    itemScroll[word0] = (short)(l1 * i2 - word5);
            } else
            {
                itemScroll[word0] = 0;
                return;
            }
            return;
        }
        // Text that fits is centred when bit 2 of the slot flags is set and otherwise starts at
        // the top; longer text is clamped into [height - content, 0].
        if(word5 < word4)
        {
            if((word3 & 2) > 0)
                itemScroll[word0] = (short)(word4 - word5 >> 1);
            else
                itemScroll[word0] = 0;
        } else
        if(itemScroll[word0] > 0)
            itemScroll[word0] = 0;
        else
        if(itemScroll[word0] < word4 - word5)
            itemScroll[word0] = (short)(word4 - word5);
    }

    private void handleCommand(int i)
    {
        short word0 = topNavItem();
        short word1 = itemSelectedIndex[word0];
        // Fire (299) and left soft (304) run the selected option's action, and right soft (305)
        // runs the item's own action. Left and right (302, 303) change volume and on/off options,
        // cycle more-games entries on type 54, and on type 80 move between neighbouring items. Up
        // and down start held scrolling.
        if(i != 299 && i != 304)
        {
            if(i == 305)
            {
                executeItem(itemAction[word0], i);
            } else
            if(i == 302)
            {
                if(itemOptionActions[word0][word1] != 102 && itemOptionActions[word0][word1] != 103 && itemOptionActions[word0][word1] != 113 && itemOptionActions[word0][word1] != 114)
                {
                    if(itemType[word0] == 54)
                    {
                        moreGameIndex--;
                        if(moreGameIndex < 0)
                            moreGameIndex = moreGameCount - 1;
                        if(moreGameCount > 1)
                            scrollOffset = 0;
                    } else
                    if(itemType[word0] == 80)
                    {
                        // Type-80 items come in runs of five consecutive ids. Left from the first
                        // wraps to id+4, e.g. 30 goes to 34, and right from the last wraps to
                        // id-4. The parent's selection is moved as well, so it stays in step with
                        // the item shown.
                        short word2 = (short)(word0 - 1);
                        if(itemType[word2] != 80)
                            word2 = (short)(word0 + 4);
                        popNav();
                        moveOptionPrev(topNavItem());
                        pushNav(word2);
                    }
                } else
                {
                    executeItem(itemOptionActions[word0][word1], i);
                }
            } else
            if(i == 303)
            {
                if(itemOptionActions[word0][word1] != 102 && itemOptionActions[word0][word1] != 103 && itemOptionActions[word0][word1] != 113 && itemOptionActions[word0][word1] != 114)
                {
                    if(itemType[word0] == 54)
                    {
                        moreGameIndex++;
                        if(moreGameIndex >= moreGameCount)
                            moreGameIndex = 0;
                        if(moreGameCount > 1)
                            scrollOffset = 0;
                    } else
                    if(itemType[word0] == 80)
                    {
                        short word2 = (short)(word0 + 1);
                        if(itemType[word2] != 80)
                            word2 = (short)(word0 - 4);
                        popNav();
                        moveOptionNext(topNavItem());
                        pushNav(word2);
                    }
                } else
                {
                    executeItem(itemOptionActions[word0][word1], i);
                }
            } else
            if(i == 300)
            {
                moveLeft = true;
                moveRight = false;
                moveCooldown = 1;
            } else
            if(i == 301)
            {
                moveLeft = false;
                moveRight = true;
                moveCooldown = 1;
            }
        } else
        {
            executeItem(itemOptionActions[word0][word1], i);
        }
        // On the background preview item (type 90), left and right cycle previewIndex through
        // backgroundCount, wrapping, and load that image.
        if(itemType[word0] == 90)
        {
            if(i == 302)
            {
                pendingKey = 0;
                previewIndex--;
                if(previewIndex < 0)
                    previewIndex = backgroundCount - 1;
                loadPreview(previewIndex);
                pendingKey = 0;
                return;
            }
            if(i == 303)
            {
                pendingKey = 0;
                previewIndex++;
                if(previewIndex >= backgroundCount)
                    previewIndex = 0;
                loadPreview(previewIndex);
                pendingKey = 0;
            }
        }
    }

    private static void resetMoveFlags()
    {
        moveLeft = false;
        moveRight = false;
        swipeStep = 0;
        // Cooldown 1 gives the next hold its one-frame delay.
        moveCooldown = 1;
    }

    private static void executeItem(int action, int keyCode)
    {
        short word0 = topNavItem();
        short word1 = itemSelectedIndex[word0];
        // Actions below 100 are item ids to open; on a type-54 item they open only when that entry
        // has a WAP address. Text items open at their top.
        if(action >= 0 && action < 100)
        {
            if(itemType[word0] != 54 || wapUrls[moreGameIndex] != null)
            {
                if(itemType[action] >= 50)
                    itemScroll[action] = 0;
                pushNav((short)action);
            }
        } else
        if(action == 100)
        {
            popNav();
        } else
        if(action == 104)
        {
            chooseTextPage(word1);
            popNav();
            saveSettings();
        } else
        if(action == 108)
        {
            // 108: the right soft key turns music off and sets level 0. Any other key turns music
            // on, restores full volume if the level was 0, and plays.
            if(keyCode == 305)
            {
                musicOn = false;
                volumeLevel = 0;
                popNav();
            } else
            {
                musicOn = true;
                if(volumeLevel == 0)
                    volumeLevel = maxVolumeLevel;
                popNav();
                playMusicIfEnabled();
            }
        } else
        if(action == 114)
        {
            // 114 cycles volume through 1 to max with wrap-around and never reaches 0.
            if(keyCode == 302)
            {
                volumeLevel--;
                if(volumeLevel < 1)
                    volumeLevel = maxVolumeLevel;
            } else
            {
                volumeLevel++;
                if(volumeLevel > maxVolumeLevel)
                    volumeLevel = 1;
            }
            playMusicIfEnabled();
        } else
        if(action == 101)
        {
            itemSelectedIndex[word0] = 0;
            moveOptionPrev(word0);
        } else
        if(action == 107)
        {
            if(word0 != rootItemId && moreGamesEnabled)
            {
                clearNav();
                pushNav(rootItemId);
                // nextInt may be negative, so the absolute remainder gives an index from 0 to
                // moreGameCount-1.
                moreGameIndex = Math.abs(MenuScreens.random.nextInt() % moreGameCount);
                scrollOffset = 0;
            } else
            {
                // Reached from the more-games root itself, or when more games are disabled.
                exitApp();
            }
        } else
        if(action == 112 && wapUrls[moreGameIndex] != null)
        {
            openUrlPending = true;
            exitApp();
        } else
        if(action == 102)
        {
            // 102 cycles 0 to max, where 0 means music off. E.g. with max 5, right at 5 gives 0
            // and stops music, and left at 0 gives 5 and plays.
            if(keyCode == 302)
            {
                volumeLevel--;
                if(volumeLevel < 0)
                    volumeLevel = maxVolumeLevel;
            } else
            {
                volumeLevel++;
                if(volumeLevel > maxVolumeLevel)
                    volumeLevel = 0;
            }
            musicOn = volumeLevel != 0;
            scrollOffset = 0;
            if(musicOn)
                playMusicIfEnabled();
            else
                stopMusic();
        } else
        if(action == 103)
        {
            vibrationOn = !vibrationOn;
            scrollOffset = 0;
            // Runs after the toggle, so turning vibration on vibrates once as feedback.
            vibrate();
            saveSettings();
        } else
        if(action == 113)
        {
            useSecondStat = !useSecondStat;
            scrollOffset = 0;
            saveSettings();
        } else
        if(action == 105)
        {
            chooseTextPage(word1);
            popNav();
            saveSettings();
        } else
        if(action == 106)
        {
            resetSavedData(true);
            popNav();
            saveSettings();
        } else
        if(action == 109)
            setGameState((byte)3);
        else
        if(action == 110)
            goToRootMenu();
        else
        if(action >= 150)
            handleExtendedCommand(action);
        // Clears the raw code so processKeyRelease maps nothing left over from the handled press.
        pendingKey = 0;
    }

    private static void handleExtendedCommand(int commandId)
    {
        // Commands 1000 to 1100 open MenuScreens slot n-1000. Slot 1 first asks for a title on
        // text-entry item 27, filled with the current title, and command 330 confirms it.
        if(commandId >= 1000 && commandId <= 1100)
        {
            if(commandId - 1000 == 1)
            {
                setInputText(MenuScreens.currentTitle);
                pushNav((short)27);
                return;
            }
            enterScreen(commandId - 1000);
            return;
        }
        if(commandId == 350)
        {
            setGameState((byte)3);
            MenuScreens.openSelect();
            saveSettings();
            return;
        }
        int i = 0;
        // Commands 300 to 315 edit user lists through text-entry items: 23 new list, 24 rename
        // list, 25 new entry, 26 edit entry. Confirm commands (304, 307, 310, 313) act only on
        // non-empty text and save; 306, 309 and 312 leave only when the text is empty.
        if(commandId == 300)
        {
            MenuScreens.refreshListNames();
            pushNav((short)20);
        } else
        if(commandId == 301)
        {
            i = topNavItem();
            // The selected option index becomes a list index, minus one when option 0 is a fixed
            // text line.
            MenuScreens.refreshItems(itemSelectedIndex[i] + (itemOptionIds[i][0] < 10000 ? -1 : 0));
            pushNav((short)21);
        } else
        if(commandId == 302)
        {
            MenuScreens.buildListMenu();
            pushNav((short)14);
        } else
        if(commandId == 303)
        {
            // Two levels are popped after removal, with the names refreshed in between.
            MenuScreens.removeList(MenuScreens.selectedList);
            popNav();
            MenuScreens.refreshListNames();
            popNav();
            saveSettings();
        } else
        if(commandId == 305)
        {
            setInputText("");
            pushNav((short)23);
        } else
        if(commandId == 306)
        {
            if(inputText.length() == 0)
                popNav();
        } else
        if(commandId == 304)
        {
            if(inputText.length() > 0)
            {
                MenuScreens.addList(inputText.toString());
                MenuScreens.refreshListNames();
                popNav();
                saveSettings();
            }
        } else
        if(commandId == 308)
        {
            setInputText(MenuScreens.listNames[MenuScreens.selectedList].toString());
            pushNav((short)24);
        } else
        if(commandId == 309)
        {
            if(inputText.length() == 0)
                popNav();
        } else
        if(commandId == 307)
        {
            if(inputText.length() > 0)
            {
                MenuScreens.renameList(inputText.toString(), MenuScreens.selectedList);
                MenuScreens.refreshListNames();
                popNav();
                saveSettings();
            }
        } else
        if(commandId == 311)
        {
            setInputText("");
            pushNav((short)25);
        } else
        if(commandId == 312)
        {
            if(inputText.length() == 0)
                popNav();
        } else
        if(commandId == 310)
        {
            if(inputText.length() > 0)
            {
                MenuScreens.addItem(inputText.toString(), MenuScreens.selectedList);
                MenuScreens.refreshItems(MenuScreens.selectedList);
                popNav();
                saveSettings();
            }
        } else
        if(commandId == 314)
        {
            i = topNavItem();
            MenuScreens.selectedItem = itemSelectedIndex[i] + (itemOptionIds[i][0] < 10000 ? -1 : 0);
            setInputText(MenuScreens.listItems[MenuScreens.selectedList][MenuScreens.selectedItem].toString());
            pushNav((short)26);
        } else
        if(commandId == 315)
        {
            // Emptying an edited entry's text and confirming with 315 deletes the entry.
            if(inputText.length() == 0)
            {
                MenuScreens.removeItem(MenuScreens.selectedList, MenuScreens.selectedItem);
                MenuScreens.refreshItems(MenuScreens.selectedList);
                popNav();
                saveSettings();
            }
        } else
        if(commandId == 313)
        {
            if(inputText.length() > 0)
            {
                MenuScreens.renameItem(inputText.toString(), MenuScreens.selectedList, MenuScreens.selectedItem);
                MenuScreens.refreshItems(MenuScreens.selectedList);
                popNav();
                saveSettings();
            }
        } else
        if(commandId == 330)
        {
            if(inputText.length() > 0)
            {
                MenuScreens.currentTitle = inputText.toString();
                enterScreen(1);
                saveSettings();
                return;
            }
        } else
        if(commandId == 331)
        {
            if(inputText.length() == 0)
                popNav();
        } else
        if(commandId == 342)
        {
            // The preview starts at the current background, or at 0 when a file background (index
            // -1) is in use.
            previewIndex = MenuScreens.backgroundIndex >= 0 ? MenuScreens.backgroundIndex : 0;
            loadPreview(previewIndex);
            pushNav((short)28);
        } else
        if(commandId == 340)
        {
            // With the File API the preview is a separate image and is adopted only when it
            // loaded. Without it, loadPreview already replaced the background, so only the index
            // is recorded.
            if(fileApiAvailable)
            {
                if(previewImage != null)
                {
                    MenuScreens.backgroundIndex = previewIndex;
                    MenuScreens.background = null;
                    MenuScreens.background = previewImage;
                }
            } else
            if(MenuScreens.background != null)
                MenuScreens.backgroundIndex = previewIndex;
            popNav();
            saveSettings();
        } else
        if(commandId == 341)
        {
            // Cancel: without the File API the preview overwrote the background, so the saved
            // background is reloaded.
            if(!fileApiAvailable && MenuScreens.backgroundIndex != previewIndex)
                loadPreview(MenuScreens.backgroundIndex);
            popNav();
        }
        if(commandId == 398)
        {
            // Back in the file browser: depth 0 leaves it, depth 1 returns to the root listing,
            // and deeper goes up one folder. Any failure shows the no-files item.
            if(folderDepth == 0)
            {
                popNav();
                playMusicIfEnabled();
                return;
            }
            if(folderDepth == 1)
            {
                popNav();
                if(listFileRoots())
                {
                    pushNav((short)folderListItemId);
                    recalcItemHeight(folderListItemId);
                    clearKeyAndOverlay();
                    return;
                }
                pushNav((short)noFilesItemId);
                playMusicIfEnabled();
                clearKeyAndOverlay();
                return;
            }
            popNav();
            if(navigateFolder("", false))
            {
                pushNav((short)folderListItemId);
                recalcItemHeight(folderListItemId);
                return;
            }
            pushNav((short)noFilesItemId);
            playMusicIfEnabled();
            clearKeyAndOverlay();
            return;
        }
        if(commandId == 399)
        {
            // The no-files item is pushed first and swapped for the listing when roots are found,
            // so a failure leaves it showing.
            stopMusic();
            pushNav((short)noFilesItemId);
            if(listFileRoots())
            {
                popNav();
                pushNav((short)folderListItemId);
                recalcItemHeight(folderListItemId);
                clearKeyAndOverlay();
                return;
            }
            playMusicIfEnabled();
            clearKeyAndOverlay();
            return;
        }
        // Action 4000+i refers to fileEntryNames[i], and names ending in / are folders. A folder
        // with no image entries shows noAccessItemId; an error opening it shows noFilesItemId. An
        // image that loads replaces the listing with the opened item; otherwise the too-large item
        // goes on top.
        if(commandId >= 4000)
        {
            if(fileEntryNames[commandId - 4000].endsWith("/"))
            {
                if(navigateFolder(fileEntryNames[commandId - 4000], true))
                {
                    popNav();
                    pushNav((short)folderListItemId);
                    recalcItemHeight(folderListItemId);
                    return;
                }
                if(noFilesFound)
                {
                    pushNav((short)noAccessItemId);
                    noFilesFound = false;
                    return;
                }
                popNav();
                pushNav((short)noFilesItemId);
                clearKeyAndOverlay();
                playMusicIfEnabled();
                return;
            }
            if(loadImageFile(fileEntryNames[commandId - 4000]))
            {
                popNav();
                pushNav((short)fileOpenedItemId);
                playMusicIfEnabled();
                return;
            }
            pushNav((short)fileTooLargeItemId);
        }
    }

    private static void setInputText(String s)
    {
        // -1000 stops a key that is still held from typing into the new text. The cursor goes to
        // the end.
        heldKey = -1000;
        inputText.delete(0, inputText.length());
        inputText.append(s);
        cursorPos = inputText.length();
    }

    private static void enterScreen(int i)
    {
        // Switching to state 3 first lets MenuScreens tick and draw the slot from the next frame.
        setGameState((byte)3);
        MenuScreens.selectSlot(i);
    }

    /**
     * Rebuilds the stack with home alone and drops all queued input, so a key from the previous
     * screen cannot act on the menu.
     */
    public static void goToRootMenu()
    {
        setGameState((byte)2);
        clearNav();
        pushNav(homeItemId);
        itemSelectedIndex[homeItemId] = 0;
        itemScroll[homeItemId] = 0;
        measureSelection();
        moveLeft = false;
        moveRight = false;
        swipeStep = 0;
        pendingKey = 0;
        keyPending = false;
        keyReleasePending = false;
    }

    /**
     * Keeps the stack as it is; only motion and input are reset, and the selection width is
     * measured again for the marquee.
     */
    public static void resumeMenu()
    {
        setGameState((byte)2);
        measureSelection();
        moveLeft = false;
        moveRight = false;
        swipeStep = 0;
        pendingKey = 0;
        keyPending = false;
        keyReleasePending = false;
    }

    /**
     * Tiles frame 10 of sprite sheet 0 across the 128-pixel width, bottom-aligned at 160 - y; a
     * 30-wide tile is drawn 128/30 + 1 = 5 times. withGroup adds group 1's parts shifted by x and
     * up by y. Nothing is drawn for a zero-width tile.
     */
    public static void drawBackdrop(int x, int y, boolean withGroup, Graphics g)
    {
        short word0 = SpriteRenderer.frameWidths[0][10];
        short word1 = SpriteRenderer.frameHeights[0][10];
        if(word0 > 0)
        {
            int count = 128 / word0 + 1;
            int top = 160 - y - word1;
            for(int j = 0; j < count; j++)
                SpriteRenderer.drawSprite(0, 10, x + j * word0, top, 0, g);

            if(withGroup)
            {
                for(int j = 0; j < groupPartCount[1]; j++)
                    SpriteRenderer.drawSprite(0, groupPartSprite[1][j], x + groupPartX[1][j], -y + groupPartY[1][j], groupPartFrame[1][j], g);

            }
        }
    }

    private static void drawItem(Graphics g)
    {
        // Clamped every frame before drawing, so list scroll follows the selection.
        clampScroll();
        short word0 = topNavItem();
        short word1 = itemSelectedIndex[word0];
        short word2 = itemType[word0];
        short word3 = itemGroup[word0];
        short word4;
        // Only layer 0 draws the backdrop.
        if((word4 = itemLayer[word0]) != 2)
            if(word4 == 0)
                drawBackdrop(0, 0, false, g);
        if(word2 == 90)
            drawPreview(g);
        short word5 = groupPartCount[word3];
        for(int j = 0; j < word5; j++)
            SpriteRenderer.drawSprite(0, groupPartSprite[word3][j], groupPartX[word3][j], groupPartY[word3][j], groupPartFrame[word3][j], g);

        short word6 = itemSlot[word0];
        short word7 = itemOptionCount[word0];
        short word8 = itemFlags[word6];
        short word9 = itemBaseX[word6];
        short word10 = itemBaseY[word6];
        short word11 = itemWidth[word6];
        short word12 = itemHeight[word6];
        short word13 = itemContentHeight[word0];
        // k is the slot's horizontal centre and l the y of the first option, shifted by the
        // scroll.
        int k = word9 + (word11 >> 1);
        int l = itemScroll[word0] + word10;
        // Overflowing text gets a scrollbar right of the slot: a 5-pixel white track and a 3-pixel
        // thumb of length height²/content, moved down by -scroll*height/content. E.g. height 100
        // and content 200 give a 50-pixel thumb, and scroll -100 moves it down 50. Overflowing
        // lists draw corner buttons 2 and 3 instead. Content that fits is centred vertically.
        if(word13 > word12)
        {
            if(word2 >= 50)
            {
                int thumbWidth = 3;
                int barWidth = thumbWidth + 2;
                g.setColor(255, 255, 255);
                g.fillRect(word9 + word11 + 1, word10, barWidth, word12);
                g.setColor(0);
                int thumbLength = (word12 * word12) / word13;
                g.fillRect(((word9 + word11 + 1) - thumbWidth) + (barWidth + thumbWidth) / 2, (1 + word10) - (itemScroll[word0] * word12) / word13, thumbWidth, thumbLength - 1);
            } else
            {
                drawCornerButtons(2, 3, g);
            }
        } else
        {
            l = (word12 - word13) / 2 + word10;
        }
        // Slots 3 to 5 carry a header above their options, placed by layoutHeaderSlots.
        if(word6 == 3)
            drawTextBlock(101, k, word10, word9, 0, word11, (word13 > word12 ? word10 : l) - 3, g, 33);
        else
        if(word6 == 4)
            drawTextBlock(102, k, word10, word9, 0, word11, (word13 > word12 ? word10 : l) - 3, g, 33);
        else
        if(word6 == 5)
            drawTextAt(-1, MenuScreens.listNames[MenuScreens.selectedList].toString(), -1, glyphFontIds[0], k, word10, word9, 0, word11, (word13 > word12 ? word10 : l) - 3, g, 33);
        // i1 and j2 keep the selected row's y and height when that row lies fully inside the slot,
        // for placing the cursor.
        int i1 = 0;
        int j2 = 0;
        if(word2 != 54 && word2 != 55)
        {
            for(int i3 = 0; i3 < word7; i3++)
            {
                int j3 = itemOptionIds[word0][i3];
                int k3 = itemOptionActions[word0][i3];
                int l3 = 0;
                int i4;
                if(j3 < 10000)
                    i4 = textHeight(j3) + itemSpacing[word6];
                else
                    i4 = fontGlyphHeights[glyphFontIds[j3 - 10000]] + itemSpacing[word6];
                if(word2 < 50 && l >= word10 && l + i4 <= word10 + word12 && i3 == word1)
                {
                    i1 = l;
                    j2 = i4;
                }
                if(word2 < 50 && i3 == word1 && selectedWidth > word11)
                    l3 = 1;
                int j4 = k;
                int k4 = word8;
                // List rows are clipped to the slot. A row wider than the slot is left-aligned,
                // and only the selected one shifts by scrollOffset.
                if(word2 < 50)
                {
                    g.setClip(word9, 0, word11, 160);
                    if(measureOption(word0, i3) > word11)
                    {
                        k4 = 0;
                        j4 = word9 + (l3 == 0 ? 0 : scrollOffset);
                    }
                }
                // List rows outside the slot are skipped, while text items pass every part and
                // rely on the drawing clip test. drawEditableOption draws custom text first and
                // returns true when nothing more is needed.
                if((word2 >= 50 || l >= word10 && l + i4 <= word10 + word12) && !drawEditableOption(word0, i3, j4, l, word9, word10, word11, word12, k4, g))
                {
                    // Type 1 draws option i3 from page i3.
                    if(word2 == 1)
                        drawTextBlockAligned(j3, j4, l, word9, word10, word11, word12, g, k4, i3);
                    else
                    if(k3 == 102)
                    {
                        String s = "";
                        if(volumeLevel != maxVolumeLevel && volumeLevel != 0)
                            s = (new StringBuffer()).append(s).append(volumeLevel).toString();
                        drawTextAt(j3, (new StringBuffer()).append(": ").append(s).toString(), volumeLevel != maxVolumeLevel && volumeLevel != 0 ? -1 : volumeLevel == maxVolumeLevel ? maxTextId : offTextId, glyphFontIds[0], j4, l, word9, word10, word11, word12, g, k4);
                    } else
                    if(k3 == 114)
                    {
                        String s1 = "";
                        if(volumeLevel != maxVolumeLevel)
                            s1 = (new StringBuffer()).append(s1).append(volumeLevel).toString();
                        drawTextAt(j3, (new StringBuffer()).append(": ").append(s1).toString(), volumeLevel != maxVolumeLevel ? -1 : maxTextId, glyphFontIds[0], j4, l, word9, word10, word11, word12, g, k4);
                    } else
                    if(k3 == 103)
                    {
                        drawTextAt(j3, ": ", vibrationOn ? onTextId : offTextId, glyphFontIds[0], j4, l, word9, word10, word11, word12, g, k4);
                    } else
                    if(k3 == 113)
                    {
                        drawTextAt(j3, ": ", useSecondStat ? onTextId : offTextId, glyphFontIds[0], j4, l, word9, word10, word11, word12, g, k4);
                    } else
                    if(word2 == 51 && (i3 == 0 || i3 == 1 || i3 == 4))
                    {
                        if(i3 == 0)
                            drawTextAt(-1, appNameUpper, -1, glyphFontIds[j3 - 10000], k, l, word9, word10, word11, word12, g, word8);
                        else
                        if(i3 == 1)
                            drawTextAt(j3, versionText, -1, textLineFont[currentPage][j3], k, l, word9, word10, word11, word12, g, word8);
                        else
                        if(i3 == 4)
                            drawTextAt(-1, vendorUpper, -1, glyphFontIds[j3 - 10000], k, l, word9, word10, word11, word12, g, word8);
                    } else
                    if(j3 < 10000)
                        drawTextBlock(j3, j4, l, word9, word10, word11, word12, g, k4);
                }
                if(word2 < 50)
                    g.setClip(0, 0, 128, 160);
                l += i4;
            }

        } else
        {
            // More-games view: the icon is framed in gray and centred horizontally, with icon plus
            // text centred vertically by (height - content - icon height - 10)/2. The label of
            // option 0 and the address follow below, and the address scrolls as a marquee when
            // wider than the slot.
            if(moreGameIcons[moreGameIndex] != null)
            {
                int i5 = (word12 - word13 - moreGameIcons[moreGameIndex].getHeight() - 10) / 2 + itemBaseY[word6];
                g.setClip(word9, word10 - 2, word11, word12 + 4);
                g.setColor(148, 146, 148);
                int l5 = moreGameIcons[moreGameIndex].getWidth();
                g.drawRect(word9 + (word11 >> 1) - (l5 >> 1) - 2, i5 - 2, l5 + 3, moreGameIcons[moreGameIndex].getHeight() + 3);
                g.drawImage(moreGameIcons[moreGameIndex], word9 + (word11 >> 1), i5, 17);
                l = i5 + (moreGameIcons[moreGameIndex].getHeight() + 5);
                g.setClip(0, 0, 128, 160);
            }
            if(moreGamesUrls[moreGameIndex] != null || wapUrls[moreGameIndex] != null)
            {
                int j5 = textHeight(itemOptionIds[word0][0]) + itemSpacing[word6];
                drawTextBlock(itemOptionIds[word0][0], k, l, word9, word10, word11, word12, g, word8);
                int k5 = l + j5;
                int i6 = k;
                int j6 = word8;
                if(selectedWidth > word11)
                {
                    g.setClip(word9, word10, word11, word12);
                    j6 = 0;
                    i6 = word9 + scrollOffset;
                }
                drawTextAt(-1, moreGamesUrls[moreGameIndex] != null ? moreGamesUrls[moreGameIndex] : wapUrls[moreGameIndex], -1, glyphFontIds[0], i6, k5, word9, word10, word11, word12, g, j6);
                if(selectedWidth > word11)
                    g.setClip(0, 0, 128, 160);
            }
            // The left and right buttons show only when there is more than one entry to cycle.
            if(word2 == 54 && moreGameCount > 1)
                drawCornerButtons(0, 1, g);
        }
        // The cursor sprite sits 14 pixels left of the selected text, or of the slot edge when the
        // text is wider than the slot, at the middle of font 0's height. During a slide the slide
        // animation replaces the idle one, which frameTick drives.
        if(word2 < 50 && i1 >= word10 && i1 + j2 <= word10 + word12)
        {
            if(scrollDrag != 0)
                SpriteRenderer.drawAnimated(0, scrollDrag <= 0 ? 2 : 1, scrollAnim, (selectedWidth <= word11 ? k - selectedWidth / 2 : word9) - 14, i1 + fontGlyphHeights[glyphFontIds[0]] / 2, 0, g);
            else
                SpriteRenderer.drawAnimated(0, cursorSprite, (int)frameTick, (selectedWidth <= word11 ? k - selectedWidth / 2 : word9) - 14, i1 + fontGlyphHeights[glyphFontIds[0]] / 2, 0, g);
        }
        // drawEmptyHint may draw its own soft keys; otherwise the item's overlay pair is drawn.
        if(!drawEmptyHint(word0, g))
            drawSoftKeys(itemOverlay[word0], g);
    }

    /**
     * Anchor 36 (BOTTOM | LEFT) pins the left sprite to the bottom-left corner, and 40 (BOTTOM |
     * RIGHT) the right one to the bottom-right.
     */
    public static void drawSoftKeys(int overlay, Graphics g)
    {
        short left = softKeyLeftSprite[overlay];
        short right = softKeyRightSprite[overlay];
        if(left != -1)
            SpriteRenderer.drawSprite(0, left, 0, 160, 36, g);
        if(right != -1)
            SpriteRenderer.drawSprite(0, right, 128, 160, 40, g);
    }

    /**
     * The pair meets at the bottom centre: the first ends at x 62, the second starts at 66,
     * leaving a 4-pixel gap.
     */
    private static void drawCornerButtons(int first, int second, Graphics g)
    {
        if(buttonSprites[first] != -1)
            SpriteRenderer.drawSprite(0, buttonSprites[first], 62, 159, 40, g);
        if(buttonSprites[second] != -1)
            SpriteRenderer.drawSprite(0, buttonSprites[second], 66, 159, 36, g);
    }

    /**
     * Returns true when it replaced the soft keys: more-games items with no WAP address, and
     * text-entry items with empty text, get overlay 2 or 7. Types 80 and 90 also get the left and
     * right buttons but keep their normal soft keys.
     */
    private static boolean drawEmptyHint(int item, Graphics g)
    {
        short type = itemType[item];
        if(wapUrls != null)
        {
            if(type == 54 && wapUrls[moreGameIndex] == null)
            {
                drawSoftKeys(2, g);
                return true;
            }
            if(type == 55 && wapUrls[moreGameIndex] == null)
            {
                drawSoftKeys(7, g);
                return true;
            }
        }
        if(item == 23 || item == 24 || item == 25 || item == 27)
        {
            if(inputText.length() == 0)
            {
                drawSoftKeys(2, g);
                return true;
            }
        } else
        if(item == 26 && inputText.length() == 0)
        {
            drawSoftKeys(7, g);
            return true;
        }
        if(type != 80 && type != 90)
            return false;
        drawCornerButtons(0, 1, g);
        return false;
    }

    /**
     * Type 70 draws option 1 as the edited text with a red caret, then still returns false. Its id
     * is a glyph-font id (10000 and up), so the caller draws nothing more for it. Other custom
     * texts return true.
     */
    private static boolean drawEditableOption(int j, int i1, int k1, int l1, int i2, int j2, int k2, int l2, int i3, Graphics g)
    {
        short word0;
        if((word0 = itemType[j]) == 70)
        {
            if(i1 == 1)
            {
                int j3 = measureTextBlock(-1, inputText.toString(), glyphFontIds[0]);
                int k3 = 0;
                if(cursorPos > inputText.length())
                    k3 = j3;
                else
                if(cursorPos > 0)
                    k3 = measureTextBlock(-1, (inputText.toString()).substring(0, cursorPos), glyphFontIds[0]);
                drawTextAt(-1, inputText.toString(), -1, glyphFontIds[itemOptionIds[j][i1] - 10000], k1, l1, i2, j2, k2, l2, g, i3);
                g.setClip(i2, j2, k2, l2);
                // The caret assumes the text is centred in the slot: left + (width - text)/2 +
                // width before the cursor - 1. E.g. slot from 10, 100 wide, text 40 wide, 15
                // pixels before the cursor: 10 + 30 + 15 - 1 = 54.
                int l3 = ((i2 + (k2 - j3) / 2) + k3) - 1;
                g.setColor(0xff0000);
                g.drawLine(l3, l1 - 1, l3, 1 + l1 + fontGlyphHeights[glyphFontIds[itemOptionIds[j][i1] - 10000]]);
                g.setClip(0, 0, 128, 160);
            }
        } else
        {
            if(j == 14 && i1 >= 4)
            {
                drawTextAt(-1, MenuScreens.listNames[i1 - 4].toString(), -1, glyphFontIds[0], k1, l1, i2, j2, k2, l2, g, i3);
                return true;
            }
            if(j == 20 && itemOptionIds[j][i1] >= 10000)
            {
                int k4 = itemOptionIds[j][0] < 10000 ? -1 : 0;
                drawTextAt(-1, MenuScreens.listNames[i1 + k4].toString(), -1, glyphFontIds[0], k1, l1, i2, j2, k2, l2, g, i3);
                return true;
            }
            if(j == 21 && itemOptionIds[j][i1] >= 10000)
            {
                int l4 = itemOptionIds[j][0] < 10000 ? -1 : 0;
                drawTextAt(-1, MenuScreens.listItems[MenuScreens.selectedList][i1 + l4].toString(), -1, glyphFontIds[0], k1, l1, i2, j2, k2, l2, g, i3);
                return true;
            }
            if(word0 == 40)
            {
                drawTextAt(-1, fileEntryNames[i1].toUpperCase(), -1, glyphFontIds[0], k1, l1, i2, j2, k2, l2, g, i3);
                return true;
            }
        }
        return false;
    }

    public final void paint(Graphics g)
    {
        if(gameState == 3)
        {
            MenuScreens.render(g);
        } else
        if(gameState == 2)
            drawItem(g);
        else
        if(gameState == 0)
            try
            {
                // Splash: fills with the step colour and draws its parts, skipping null images.
                // Any exception while drawing the splash or the loading screen is swallowed.
                g.setColor(animColors[introStep]);
                g.fillRect(0, 0, 128, 160);
                for(int i = 0; i < animPartCounts[introStep]; i++)
                    if(imageBank[animPartIndex[introStep][i]] != null)
                        g.drawImage(imageBank[animPartIndex[introStep][i]], animPartX[introStep][i], animPartY[introStep][i], animPartFrame[introStep][i]);

            }
            catch(Exception _ex) { }
        else
        if(gameState == 1)
            try
            {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                drawBackdrop(0, 0, false, g);
                drawProgressBar(introFrame, 10, 7, 80, 115, 8, g);
            }
            catch(Exception _ex) { }
        // The help overlay is drawn over whatever state was painted.
        if(helpOverlayOn)
            drawHelpOverlay(g);
    }

    /**
     * Draws the remaining dots: from (done*5)/total up to 4. At 4 of 10 it draws 3 dots with
     * random frames. Line 13 is drawn only once the fonts are loaded.
     */
    public static final void drawProgressBar(int done, int total, int x, int y, int width, int height, Graphics g)
    {
        // Capping done keeps the first dot index at 5 or less, so an overshoot draws nothing.
        if(done >= total)
            done = total;
        if(resourcesLoaded)
            drawTextBlock(13, 0, 0, x, y + height / 2 + 14, width, 2 * height, g, 3);
        for(int dot = (done * 5) / total; dot < 5; dot++)
            SpriteRenderer.drawAnimated(0, cursorSprite, Math.abs(MenuScreens.random.nextInt() % 20), x + (dot * width) / 5 + width / 10, y + height / 2, 0, g);

    }

    /**
     * Reads /s: an image count, then length-prefixed encoded images, null when the length is 0 or
     * less, then the splash script. Returns false on any error, which skips the splash.
     */
    private static boolean loadSpriteBank()
    {
        DataInputStream datainputstream = null;
        try
        {
            datainputstream = new DataInputStream(midlet.getClass().getResourceAsStream("/s"));
            int j = datainputstream.readInt();
            imageBank = new Image[j];
            for(int k = 0; k < j; k++)
            {
                int i;
                if((i = datainputstream.readInt()) > 0)
                {
                    byte abyte0[] = new byte[i];
                    datainputstream.readFully(abyte0);
                    imageBank[k] = Image.createImage(abyte0, 0, abyte0.length);
                } else
                {
                    imageBank[k] = null;
                }
            }

            // The step count sits between two shorts that are read and ignored.
            datainputstream.readShort();
            animCount = (byte)datainputstream.readShort();
            datainputstream.readShort();
            animDurations = new short[animCount];
            animColors = new int[animCount];
            animPartCounts = new byte[animCount];
            animPartIndex = new byte[animCount][];
            animPartX = new short[animCount][];
            animPartY = new short[animCount][];
            animPartFrame = new short[animCount][];
            for(int l = 0; l < animCount; l++)
            {
                animDurations[l] = datainputstream.readShort();
                // The colour is stored as three shorts r, g and b combined into 0xRRGGBB; 255, 128
                // and 0 give 0xFF8000.
                short word0 = datainputstream.readShort();
                int l1 = word0 << 16;
                word0 = datainputstream.readShort();
                l1 = l1 | word0 << 8;
                word0 = datainputstream.readShort();
                l1 |= word0;
                animColors[l] = l1;
                animPartCounts[l] = (byte)datainputstream.readShort();
                animPartIndex[l] = new byte[animPartCounts[l]];
                animPartX[l] = new short[animPartCounts[l]];
                animPartY[l] = new short[animPartCounts[l]];
                animPartFrame[l] = new short[animPartCounts[l]];
                for(int i2 = 0; i2 < animPartCounts[l]; i2++)
                {
                    animPartIndex[l][i2] = (byte)datainputstream.readShort();
                    short word1 = datainputstream.readShort();
                    short word2 = datainputstream.readShort();
                    // Part positions use the same fraction-plus-offset form as the layout.
                    animPartX[l][i2] = (short)((word1 * 128 >> 7) + word2);
                    word1 = datainputstream.readShort();
                    word2 = datainputstream.readShort();
                    animPartY[l][i2] = (short)((word1 * 160 >> 7) + word2);
                    animPartFrame[l][i2] = datainputstream.readShort();
                }

            }

            datainputstream.close();
            datainputstream = null;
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
            return false;
        }
        System.gc();
        return true;
    }

    /**
     * Nulls the images and per-step arrays so they can be collected. A second call skips the body
     * because imageBank is already null.
     */
    public static void freeSpriteBank()
    {
        if(imageBank != null)
        {
            for(int i = 0; i < imageBank.length; i++)
                imageBank[i] = null;

            imageBank = null;
            for(int i = 0; i < animCount; i++)
            {
                animPartIndex[i] = null;
                animPartX[i] = null;
                animPartY[i] = null;
                animPartFrame[i] = null;
            }

            animDurations = null;
            animColors = null;
            animPartCounts = null;
            animPartIndex = null;
            animPartX = null;
            animPartY = null;
            animPartFrame = null;
        }
        System.gc();
    }

    private static void resetSavedData(boolean flag)
    {
        // With true: clears MenuScreens data, resets the background to image 0, and when a
        // non-default character is active resets it and opens MenuScreens' result screen, then
        // saves.
        if(flag)
        {
            MenuScreens.reset();
            previewIndex = 0;
            loadPreview(previewIndex);
            MenuScreens.backgroundIndex = 0;
            if(fileApiAvailable)
            {
                // With the File API, the preview just loaded becomes the background.
                MenuScreens.loadBackground(0, true);
                MenuScreens.background = previewImage;
            }
            if(MenuScreens.characterIndex != 0)
            {
                MenuScreens.characterIndex = 0;
                MenuScreens.cursor = 0;
                setGameState((byte)3);
                MenuScreens.openResult();
            }
            saveSettings();
        }
    }

    public static void saveSettings()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            // Record layout: vibration boolean, volume byte, text page int, then MenuScreens data,
            // and loadSettings reads it in that order. Record ids are never reused, so after each
            // delete-and-add the single record is again at getNextRecordID()-1. Errors are
            // ignored.
            dataoutputstream.writeBoolean(vibrationOn);
            dataoutputstream.writeByte(volumeLevel);
            dataoutputstream.writeInt(chosenTextPage);
            MenuScreens.save(dataoutputstream);
            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore("FUTRZAK2", true)).getNumRecords() != 0)
                recordstore.deleteRecord(recordstore.getNextRecordID() - 1);
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            recordstore.addRecord(abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
            dataoutputstream.close();
            bytearrayoutputstream.close();
        }
        catch(Exception _ex) { }
    }

    private static void loadSettings()
    {
        RecordStore recordstore;
        byte abyte0[] = null;
        try
        {
            // With no record the defaults stay. If reading fails, abyte0 stays null and the second
            // block fails quietly; fields read before a failure keep their new values.
            if((recordstore = RecordStore.openRecordStore("FUTRZAK2", true)).getNumRecords() == 0)
            {
                recordstore.closeRecordStore();
                return;
            }
            abyte0 = recordstore.getRecord(recordstore.getNextRecordID() - 1);
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
        try
        {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            vibrationOn = datainputstream.readBoolean();
            volumeLevel = datainputstream.readByte();
            chosenTextPage = datainputstream.readInt();
            MenuScreens.load(datainputstream);
        }
        catch(Exception _ex) { }
    }

    private static void playMusicIfEnabled()
    {
        // Plays only in the menu states, from the start of the track, since stopMusic rewinds it.
        if(musicOn && (gameState == 3 || gameState == 2))
            playTrack(0, true);
    }

    private static void loadMusicTracks()
    {
        // One MIDI player from /0s, realized and prefetched at load. It starts at volume 80 until
        // playTrack sets the level from volumeLevel.
        musicPlayers = new Player[1];
        for(int i = 0; i < 1; i++)
            try
            {
                InputStream inputstream = midlet.getClass().getResourceAsStream("/0s");
                musicPlayers[0] = Manager.createPlayer(inputstream, "audio/midi");
                musicPlayers[0].realize();
                musicPlayers[0].prefetch();
                musicVolume = (VolumeControl)musicPlayers[0].getControl("VolumeControl");
                if(musicVolume != null)
                    musicVolume.setLevel(80);
            }
            catch(Exception _ex) { }

    }

    private static void playTrack(int i, boolean flag)
    {
        stopMusic();
        try
        {
            // Loop count 255 plays the track that many times. Volume is 20 per level: 5 gives 100,
            // and 1 gives 20.
            if(flag)
                musicPlayers[i].setLoopCount(255);
            musicVolume = (VolumeControl)musicPlayers[i].getControl("VolumeControl");
            musicVolume.setLevel(20 * volumeLevel);
            musicPlayers[i].start();
        }
        catch(Exception _ex) { }
    }

    public static void stopMusic()
    {
        if(musicPlayers == null)
            return;
        for(int i = 0; i < 1; i++)
            try
            {
                musicPlayers[0].stop();
                // A negative media time is clipped to 0 by the player, so the next start plays
                // from the beginning.
                musicPlayers[0].setMediaTime(-1L);
            }
            catch(Exception _ex) { }

    }

    public static void vibrate()
    {
        if(vibrationOn)
            try
            {
                // Vibrates for 300 ms, only while enabled.
                midlet.display.vibrate(300);
            }
            catch(Exception _ex) { }
    }

    private static void exitApp()
    {
        // Saves first, then clears running so the game thread leaves its loop and destroys the
        // midlet; state -1 stops frame work meanwhile.
        saveSettings();
        running = false;
        stopMusic();
        setGameState((byte)-1);
    }

    /**
     * Shows the overlay unless a file-browser result is on top (folder list, no access, too
     * large), or the no-files item while music is off. Outside the menu it is always shown.
     */
    private static void updateHelpOverlay()
    {
        if(gameState == 2)
        {
            short word0;
            if((word0 = topNavItem()) == folderListItemId || word0 == noAccessItemId || word0 == fileTooLargeItemId)
            {
                helpOverlayOn = false;
                return;
            }
            if(word0 == noFilesItemId && !musicOn)
            {
                helpOverlayOn = false;
                return;
            }
        }
        helpOverlayOn = true;
    }

    /**
     * Hides the overlay and drops the pending key both here and in MenuScreens.
     */
    private static void clearKeyAndOverlay()
    {
        helpOverlayOn = false;
        pendingKey = 0;
        MenuScreens.resetActions();
    }

    private static void drawHelpOverlay(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        g.setColor(0xaaaaaa);
        for(int i = 0; i < 160; i += 2)
            g.fillRect(0, i, 128, 1);

        MenuScreens.drawFrame(14, 14, 100, 80, false, g);
        drawTextBlock(15, 0, 0, 14, 14, 100, 80, g, 3);
    }

    /**
     * Runs once from the game thread after the canvas stops being shown, while isVisible is still
     * true from the last shown frame. It shows the help overlay, stops music and clears held
     * motion and queued keys, so nothing resumes on return; music restarts only when key 8 closes
     * the overlay.
     */
    public final void pauseOnHide()
    {
        if(isVisible && (gameState == 3 || gameState == 2))
        {
            updateHelpOverlay();
            stopMusic();
            isVisible = false;
            moveLeft = false;
            moveRight = false;
            swipeStep = 0;
            pendingKey = 0;
            moveCooldown = 1;
            keyReleased(pendingKey);
            if(pendingKey != 0)
                processKeyRelease();
            keyPressed(-100);
            keyPending = false;
            keyReleasePending = false;
        }
    }

    /**
     * The game thread polls isShown, so hiding needs no work here.
     */
    public final void hideNotify()
    {
    }

    /**
     * Drops input from before the canvas was hidden and sets isVisible, so a later hide pauses
     * again.
     */
    public final void showNotify()
    {
        isVisible = true;
        moveLeft = false;
        moveRight = false;
        swipeStep = 0;
        pendingKey = 0;
        moveCooldown = 1;
        keyPending = false;
        keyReleasePending = false;
    }

    private static void loadAllData(MIDlet midlet)
    {
        // The steps share resourceStream and must run in order 0 to 3. drawProgressBar draws its
        // text line only once resourcesLoaded is set.
        resourcesLoaded = false;
        loadDataStep(midlet, 0);
        loadDataStep(midlet, 1);
        loadDataStep(midlet, 2);
        loadDataStep(midlet, 3);
        resourcesLoaded = true;
    }

    private static void loadDataStep(MIDlet midlet, int i)
    {
        try
        {
            switch(i)
            {
            case 0: // '\0'
                resourceStream = null;
                resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream("r"));
                readHeader(resourceStream);
                break;

            case 1: // '\001'
                readFontImages(resourceStream);
                readFontTables(resourceStream);
                break;

            case 2: // '\002'
                // Reads textPageCount pages, a count that step 1 set.
                for(int j = 0; j < textPageCount; j++)
                    readTextPage(resourceStream, j);

                break;

            case 3: // '\003'
                if(resourceStream != null)
                    resourceStream.close();
                resourceStream = null;
                break;
            }
        }
        catch(Exception _ex) { }
        System.gc();
    }

    private static void readHeader(DataInputStream datainputstream)
    {
        // Header: a skipped byte, a count n, then n+1 ints into dataTable, then the font count
        // that sizes every per-font array.
        try
        {
            datainputstream.readByte();
            byte byte0 = datainputstream.readByte();
            dataTable = new int[byte0 + 1];
            dataTable[0] = datainputstream.readInt();
            for(short word1 = 0; word1 < byte0; word1++)
                dataTable[word1 + 1] = datainputstream.readInt();

            fontCount = datainputstream.readByte();
            fontGlyphImages = new Image[fontCount][];
            fontGlyphWidths = new byte[fontCount][];
            fontExtraImages = new Image[fontCount][];
            fontExtraWidths = new byte[fontCount][];
            fontExtraHeights = new byte[fontCount][];
            fontGlyphHeights = new byte[fontCount];
            fontLetterSpacing = new byte[fontCount];
            fontPadding = new byte[fontCount];
        }
        catch(Exception _ex) { }
    }

    private static void readFontImages(DataInputStream datainputstream)
    {
        try
        {
            // Per font: glyph count, height, palette byte length, glyph widths, RGB palette, then
            // glyph pixels. Letter spacing is 1 where glyphFontIds has 1 at this font's index,
            // else -1.
            for(int fontIdx = 0; fontIdx < fontCount; fontIdx++)
            {
                fontLetterSpacing[fontIdx] = (byte)(glyphFontIds[fontIdx] != 1 ? -1 : 1);
                fontPadding[fontIdx] = 1;
                short glyphCount = datainputstream.readShort();
                fontGlyphImages[fontIdx] = new Image[glyphCount];
                fontGlyphWidths[fontIdx] = new byte[glyphCount];
                fontGlyphHeights[fontIdx] = datainputstream.readByte();
                short s3 = datainputstream.readShort();
                datainputstream.readFully(fontGlyphWidths[fontIdx]);
                byte paletteData[] = new byte[s3];
                datainputstream.readFully(paletteData);
                int palette[] = new int[s3 / 3];
                for(int p = 0; p < s3 / 3; p++)
                {
                    // Palette entry 0 is fully transparent and the rest are opaque: bytes 255, 0,
                    // 0 give 0xFFFF0000.
                    palette[p] = p <= 0 ? 0 : -16777216;
                    palette[p] |= (paletteData[p * 3 + 0] & 0xff) << 16 & 0xff0000;
                    palette[p] |= (paletteData[p * 3 + 1] & 0xff) << 8 & 0xff00;
                    palette[p] |= paletteData[p * 3 + 2] & 0xff & 0xff;
                }

                for(int g = 0; g < glyphCount; g++)
                {
                    // Stored widths include one advance pixel: a glyph of width 6 is decoded 5
                    // pixels wide, from height×5 bytes.
                    byte glyphData[] = new byte[fontGlyphHeights[fontIdx] * (fontGlyphWidths[fontIdx][g] - 1)];
                    datainputstream.readFully(glyphData);
                    fontGlyphImages[fontIdx][g] = decodeRotatedImage(fontGlyphWidths[fontIdx][g] - 1, fontGlyphHeights[fontIdx], (byte)0, glyphData, palette, true);
                }

                // Extra images carry their own widths, heights and palette and are drawn over base
                // glyphs. A count of 0 leaves the font without them.
                glyphCount = datainputstream.readShort();
                if(glyphCount != 0)
                {
                    fontExtraImages[fontIdx] = new Image[glyphCount];
                    fontExtraWidths[fontIdx] = new byte[glyphCount];
                    fontExtraHeights[fontIdx] = new byte[glyphCount];
                    s3 = datainputstream.readShort();
                    for(int g = 0; g < glyphCount; g++)
                    {
                        fontExtraWidths[fontIdx][g] = datainputstream.readByte();
                        fontExtraHeights[fontIdx][g] = datainputstream.readByte();
                    }

                    int palette1[] = new int[s3 / 3];
                    paletteData = new byte[s3];
                    datainputstream.readFully(paletteData);
                    for(int p = 0; p < s3 / 3; p++)
                    {
                        palette1[p] = p <= 0 ? 0 : -16777216;
                        palette1[p] |= (paletteData[p * 3 + 0] & 0xff) << 16 & 0xff0000;
                        palette1[p] |= (paletteData[p * 3 + 1] & 0xff) << 8 & 0xff00;
                        palette1[p] |= paletteData[p * 3 + 2] & 0xff & 0xff;
                    }

                    for(int g = 0; g < glyphCount; g++)
                    {
                        byte extraData[] = new byte[fontExtraWidths[fontIdx][g] * fontExtraHeights[fontIdx][g]];
                        datainputstream.readFully(extraData);
                        fontExtraImages[fontIdx][g] = decodeRotatedImage(fontExtraWidths[fontIdx][g], fontExtraHeights[fontIdx][g], (byte)0, extraData, palette1, true);
                    }

                } else
                {
                    fontExtraImages[fontIdx] = null;
                }
            }

        }
        catch(Exception _ex) { }
    }

    private static void readFontTables(DataInputStream datainputstream)
    {
        try
        {
            fontBaselines = new short[fontCount];
            fontCharCodes = new char[fontCount][];
            fontExtraChars = new char[fontCount][];
            fontExtraIndex = new byte[fontCount][][];
            fontExtraOffsetX = new byte[fontCount][];
            fontExtraOffsetY = new byte[fontCount][];
            for(short fontIdx = 0; fontIdx < fontCount; fontIdx++)
            {
                // Character codes are stored XORed with their index, so stored 0x0042 at index 3
                // gives 0x0041. The decoded table must be sorted ascending, because
                // layoutBufferedText binary-searches it; the extra-character table below is read
                // the same way.
                int charCount = datainputstream.readInt();
                fontCharCodes[fontIdx] = new char[charCount];
                for(short j = 0; j < charCount; j++)
                    fontCharCodes[fontIdx][j] = (char)(datainputstream.readChar() ^ j);

                byte byte0 = datainputstream.readByte();
                fontExtraChars[fontIdx] = new char[byte0];
                fontExtraIndex[fontIdx] = new byte[byte0][2];
                fontExtraOffsetX[fontIdx] = new byte[byte0];
                fontExtraOffsetY[fontIdx] = new byte[byte0];
                for(int j1 = 0; j1 < byte0; j1++)
                {
                    fontExtraChars[fontIdx][j1] = (char)(datainputstream.readChar() ^ j1);
                    fontExtraIndex[fontIdx][j1][0] = datainputstream.readByte();
                    fontExtraIndex[fontIdx][j1][1] = datainputstream.readByte();
                    fontExtraOffsetX[fontIdx][j1] = datainputstream.readByte();
                    fontExtraOffsetY[fontIdx][j1] = datainputstream.readByte();
                }

            }

            // The page table here is only skipped: pages of type 0 or 1 hold a string, others a
            // byte and length-prefixed chunks. Only the page count is kept, and readTextPage later
            // reads the page bodies.
            textPageCount = datainputstream.readByte();
            for(int pageIdx = 0; pageIdx < textPageCount; pageIdx++)
            {
                datainputstream.readUTF();
                byte byte1;
                if((byte1 = datainputstream.readByte()) == 0 || byte1 == 1)
                {
                    datainputstream.readUTF();
                } else
                {
                    datainputstream.readByte();
                    int partCount = datainputstream.readInt();
                    for(int part = 0; part < partCount; part++)
                        datainputstream.skipBytes(datainputstream.readInt());

                }
            }

            textLineFont = new byte[textPageCount][];
            fontWrapParts = new byte[textPageCount][][][];
        }
        catch(Exception _ex) { }
    }

    private static void readTextPage(DataInputStream datainputstream, int pageIndex)
    {
        if(pageIndex >= textPageCount)
            return;
        try
        {
            datainputstream.readUTF();
            int lineCount = datainputstream.readInt();
            textLineFont[pageIndex] = new byte[lineCount];
            fontWrapParts[pageIndex] = new byte[lineCount][][];
            for(int line = 0; line < lineCount; line++)
            {
                byte lineType;
                // A negative line type means an int follows and the font is -type-2; the line is
                // then treated as type 1. Types 2 and up give font type-2 followed by glyph-index
                // chunks, so type 3 uses font 1. Types 0 and 1 store no chunks.
                if((lineType = datainputstream.readByte()) < 0)
                {
                    datainputstream.readInt();
                    textLineFont[pageIndex][line] = (byte)(-lineType - 2);
                    lineType = 1;
                }
                if(lineType != 0 && lineType != 1)
                {
                    textLineFont[pageIndex][line] = (byte)(lineType - 2);
                    datainputstream.readByte();
                    int segCount = datainputstream.readInt();
                    fontWrapParts[pageIndex][line] = new byte[segCount][];
                    for(int seg = 0; seg < segCount; seg++)
                    {
                        int segLen = datainputstream.readInt();
                        fontWrapParts[pageIndex][line][seg] = new byte[segLen];
                        datainputstream.readFully(fontWrapParts[pageIndex][line][seg]);
                    }

                }
            }

        }
        catch(Exception _ex) { }
    }

    private static void setCurrentPage(int pageIndex)
    {
        // Out-of-range pages are ignored.
        if(pageIndex >= textPageCount)
            return;
        currentPage = pageIndex;
    }

    private static void drawTextLine(int id, int part, int x, int y, Graphics g, int page)
    {
        byte fontIdx = textLineFont[page][id];
        byte spacing = fontLetterSpacing[fontIdx];
        int length = fontWrapParts[page][id][part].length;
        for(int charPos = 0; charPos < length; charPos++)
        {
            // Glyph bytes of 0 and up index the font's glyphs. A negative byte -n-1 selects extra
            // entry n: a base glyph plus an overlay image moved by its stored offsets.
            byte glyphIdx = fontWrapParts[page][id][part][charPos];
            byte advance;
            if(glyphIdx < 0)
            {
                int lineIdx = -glyphIdx - 1;
                g.drawImage(fontGlyphImages[fontIdx][fontExtraIndex[fontIdx][lineIdx][0]], x - charPos, y, 20);
                g.drawImage(fontExtraImages[fontIdx][fontExtraIndex[fontIdx][lineIdx][1]], x - charPos + fontExtraOffsetX[fontIdx][lineIdx], y + fontExtraOffsetY[fontIdx][lineIdx], 20);
                advance = fontGlyphWidths[fontIdx][fontExtraIndex[fontIdx][lineIdx][0]];
            } else
            {
                g.drawImage(fontGlyphImages[fontIdx][glyphIdx], x - charPos, y, 20);
                advance = fontGlyphWidths[fontIdx][glyphIdx];
            }
            // Each glyph advances by its width plus spacing, while x - charPos pulls it back one
            // more pixel per position. With widths 6 and 6 and spacing 1, the second glyph starts
            // 6 pixels after the first.
            x += advance + spacing;
        }

    }

    public static void drawTextBlock(int id, int x, int y, int clipX, int clipY, int clipW, int clipH, Graphics g, int anchor)
    {
        drawTextBlockAligned(id, x, y, clipX, clipY, clipW, clipH, g, anchor, currentPage);
    }

    /**
     * Anchor bits: 1 centres horizontally, 8 right-aligns, 2 centres vertically, 32 bottom-aligns.
     * Otherwise x and y are used. Three 10-pixel lines with padding 1, centred in 60 pixels,
     * start 13 pixels down.
     */
    private static void drawTextBlockAligned(int id, int x, int y, int clipX, int clipY, int clipW, int clipH, Graphics g, int anchor, int page)
    {
        byte fontIdx = textLineFont[page][id];
        int len = fontWrapParts[page][id].length;
        int cellSize = fontGlyphHeights[fontIdx] + fontPadding[fontIdx];
        if((anchor & 2) > 0)
            y = clipY + (clipH - cellSize * len >> 1);
        else
        if((anchor & 32) > 0)
            y = clipY + clipH - cellSize * len;
        for(int part = 0; part < len; part++)
        {
            int partX;
            if((anchor & 8) > 0)
                partX = (clipX + clipW) - measureLine(id, part, page);
            else
            if((anchor & 1) > 0)
                partX = clipX + (clipW - measureLine(id, part, page) >> 1);
            else
                partX = x;
            // Parts are drawn only when they fit inside the clip height plus padding; the others
            // still advance y.
            if(y >= clipY && y + cellSize <= clipY + clipH + fontPadding[fontIdx])
                drawTextLine(id, part, partX, y, g, page);
            y += cellSize;
        }

    }

    private static void drawTextFromBuffer(int x, int y, Graphics g)
    {
        // Draws the indices layoutBufferedText left in lineGlyphIndices, with currentFont, offset
        // down by that font's baseline, using the same advance rule as drawTextLine.
        int y1 = y + fontBaselines[currentFont];
        for(int pos = 0; pos < lineGlyphCount; pos++)
        {
            byte glyphIdx;
            byte advance;
            if((glyphIdx = lineGlyphIndices[pos]) < 0)
            {
                int lineIdx = -glyphIdx - 1;
                g.drawImage(fontGlyphImages[currentFont][fontExtraIndex[currentFont][lineIdx][0]], x - pos, y1, 20);
                g.drawImage(fontExtraImages[currentFont][fontExtraIndex[currentFont][lineIdx][1]], x - pos + fontExtraOffsetX[currentFont][lineIdx], y1 + fontExtraOffsetY[currentFont][lineIdx], 20);
                advance = fontGlyphWidths[currentFont][fontExtraIndex[currentFont][lineIdx][0]];
            } else
            {
                g.drawImage(fontGlyphImages[currentFont][glyphIdx], x - pos, y1, 20);
                advance = fontGlyphWidths[currentFont][glyphIdx];
            }
            x += advance + fontLetterSpacing[currentFont];
        }

    }

    // Maps the characters in measureText to glyph indices (binary search) and returns the total width.
    private static int layoutBufferedText(int fontIdx)
    {
        currentFont = (byte)fontIdx;
        lineGlyphCount = 0;
        int spacing = fontLetterSpacing[fontIdx] - 1;
        int total = 0;
        int length;
        // Characters found in neither table add only spacing and no glyph. The extra table is
        // searched only when the main one misses, and the main one is skipped for characters above
        // its last code.
        if((length = measureText.length()) <= 0)
            return 0;
        char ac[] = new char[length];
        measureText.getChars(0, length, ac, 0);
        for(int charPos = 0; charPos < length; charPos++)
        {
            boolean notFound = true;
            char ch = ac[charPos];
            byte width = 0;
            int low = 0;
            int high = fontCharCodes[fontIdx].length - 1;
            if(ch <= fontCharCodes[fontIdx][high])
            {
                while(high - low >= 0)
                {
                    int mid = high + low >> 1;
                    char c1;
                    if((c1 = fontCharCodes[fontIdx][mid]) == ch)
                    {
                        notFound = false;
                        lineGlyphIndices[lineGlyphCount++] = (byte)mid;
                        width = fontGlyphWidths[fontIdx][mid];
                        break;
                    }
                    if(ch < c1)
                        high = mid - 1;
                    else
                        low = mid + 1;
                }
            }
            if(notFound)
            {
                low = 0;
                high = fontExtraChars[fontIdx].length - 1;
                while(high - low >= 0)
                {
                    int mid = high + low >> 1;
                    char c2;
                    if((c2 = fontExtraChars[fontIdx][mid]) == ch)
                    {
                        byte base = fontExtraIndex[fontIdx][mid][0];
                        lineGlyphIndices[lineGlyphCount++] = (byte)(-mid - 1);
                        width = fontGlyphWidths[fontIdx][base];
                        break;
                    }
                    if(ch < c2)
                        high = mid - 1;
                    else
                        low = mid + 1;
                }
            }
            // Width counts spacing-1 between glyphs and removes it after the last: widths 6 and 5
            // with spacing 1 give 11. The loop stops at 32 glyphs, the buffer size.
            total += width + spacing;
            if(lineGlyphCount >= 32)
                break;
        }

        return total - spacing;
    }

    public static int drawTextAt(int prefixId, String s, int suffixId, int font, int x, int y, int clipX, int clipY,
            int clipW, int clipH, Graphics g, int anchor)
    {
        int total = 0;
        int prefixWidth = 0;
        int textEnd = 0;
        // Only ids above 0 count as prefix or suffix. The three pieces form one run aligned like
        // drawTextBlockAligned. A 30-wide prefix, 20 of text and a 15-wide suffix centred in 100
        // start at 17. Returns the total width.
        if(prefixId > 0)
        {
            prefixWidth = total = measureLine(prefixId, 0, currentPage);
            textEnd = total;
        }
        if(s != null)
        {
            measureText.setLength(0);
            measureText.append(s);
            textEnd = total += layoutBufferedText(font);
        }
        if(suffixId > 0)
            total += measureLine(suffixId, 0, currentPage);
        int cell = fontGlyphHeights[font] + fontPadding[font];
        int drawX;
        if((anchor & 8) > 0)
            drawX = clipX + clipW - total;
        else
        if((anchor & 1) > 0)
            drawX = clipX + (clipW - total >> 1);
        else
            drawX = x;
        if((anchor & 2) > 0)
            y = clipY + (clipH - cell >> 1);
        else
        if((anchor & 32) > 0)
            y = clipY + clipH - cell;
        if(y >= clipY && y + cell <= clipY + clipH + fontPadding[font])
        {
            if(prefixId > 0)
                drawTextLine(prefixId, 0, drawX, y, g, currentPage);
            if(s != null)
                drawTextFromBuffer(drawX + prefixWidth, y, g);
            if(suffixId > 0)
                drawTextLine(suffixId, 0, drawX + textEnd, y, g, currentPage);
        }
        return total;
    }

    private static int measureTextBlock(int prefixId, String text, int fontIdx)
    {
        measureText.setLength(0);
        measureText.append(text);
        int width = 0;
        // A prefix of 0 or more is measured, and -1 means none.
        if(prefixId >= 0)
            width += measureLine(prefixId, 0, currentPage);
        return width + layoutBufferedText(fontIdx);
    }

    private static int measureLine(int id, int part, int page)
    {
        byte fontIdx = textLineFont[page][id];
        byte spacing = fontLetterSpacing[fontIdx];
        int wordCount = fontWrapParts[page][id][part].length;
        int width = 0;
        // Sums width + spacing - 1 per glyph, then removes the last gap. Widths 6 and 5 with
        // spacing 1 give 11, which matches where drawTextLine places the glyphs.
        for(int charPos = wordCount - 1; charPos >= 0; charPos--)
        {
            byte glyphIdx = fontWrapParts[page][id][part][charPos];
            byte charWidth;
            if(glyphIdx < 0)
            {
                byte base = fontExtraIndex[fontIdx][-glyphIdx - 1][0];
                charWidth = fontGlyphWidths[fontIdx][base];
            } else
            {
                charWidth = fontGlyphWidths[fontIdx][glyphIdx];
            }
            width += charWidth + spacing - 1;
        }

        return width - spacing + 1;
    }

    /**
     * Parts times line height plus padding between parts. 3 parts of 10 with padding 1 give
     * 32. Ids of 10000 and up are one line of their font.
     */
    public static int textHeight(int id)
    {
        if(id >= 10000)
            return fontGlyphHeights[glyphFontIds[id - 10000]];
        byte fontIdx = textLineFont[currentPage][id];
        int partCount;
        if((partCount = fontWrapParts[currentPage][id].length) > 0)
            return partCount * fontGlyphHeights[fontIdx] + (partCount - 1) * fontPadding[fontIdx];
        else
            return 0;
    }

    /**
     * Linear search returning -1 when the font lacks the character.
     */
    private static byte findGlyphIndex(char c, int i)
    {
        for(int j = 0; j < fontCharCodes[i].length; j++)
            if(fontCharCodes[i][j] == c)
                return (byte)j;

        return -1;
    }

    /**
     * Same width rule as measureLine for a loose chunk, with spacing passed in.
     */
    private static int measureByteLine(byte aabyte0[], int i, int j)
    {
        int j1 = 0;
        for(int k1 = aabyte0.length - 1; k1 >= 0; k1--)
        {
            byte l1;
            if(aabyte0[k1] < 0)
            {
                int byte2 = -aabyte0[k1] - 1;
                byte byte3 = fontExtraIndex[i][byte2][0];
                l1 = fontGlyphWidths[i][byte3];
            } else
            {
                l1 = fontGlyphWidths[i][aabyte0[k1]];
            }
            j1 += l1 + j - 1;
        }

        return j1 - j + 1;
    }

    // Re-splits a text entry into lines no wider than maxWidth, breaking at spaces.
    public static void wrapTextLine(int id, int maxWidth, int page)
    {
        // Each stored part is kept when it fits. Otherwise it is split at spaces and words are
        // greedily joined with one space while the width stays within maxWidth. E.g. maxWidth 50,
        // words 20 wide and a space of 4: 20+20+4 = 44 fits, the next word would make 68, so the
        // lines are two words and then one. A word wider than maxWidth stays alone.
        byte fontIdx = textLineFont[page][id];
        byte spaceIndex = findGlyphIndex(' ', fontIdx);
        int wordCount = fontWrapParts[page][id].length;
        byte spacing = fontLetterSpacing[fontIdx];
        byte aabyte0[] = new byte[1];
        aabyte0[0] = spaceIndex;
        int spaceWidth = measureByteLine(aabyte0, fontIdx, spacing);
        Vector vector = new Vector();
        for(int j1 = 0; j1 < wordCount; j1++)
            if(measureByteLine(fontWrapParts[page][id][j1], fontIdx, spacing) <= maxWidth)
            {
                vector.addElement(fontWrapParts[page][id][j1]);
            } else
            {
                byte aabyte1[][];
                int partCount;
                if((partCount = (aabyte1 = splitBytesOnSpace(fontWrapParts[page][id][j1], spaceIndex)).length) == 1)
                {
                    vector.addElement(fontWrapParts[page][id][j1]);
                } else
                {
                    byte aabyte2[] = aabyte1[0];
                    for(int k1 = 1; k1 < partCount; k1++)
                        if(measureByteLine(aabyte2, fontIdx, spacing) + measureByteLine(aabyte1[k1], fontIdx, spacing) + spaceWidth <= maxWidth)
                        {
                            byte aabyte3[] = new byte[aabyte2.length + aabyte1[k1].length + 1];
                            System.arraycopy(aabyte2, 0, aabyte3, 0, aabyte2.length);
                            aabyte3[aabyte2.length] = spaceIndex;
                            System.arraycopy(aabyte1[k1], 0, aabyte3, aabyte2.length + 1, aabyte1[k1].length);
                            aabyte2 = new byte[aabyte3.length];
                            System.arraycopy(aabyte3, 0, aabyte2, 0, aabyte3.length);
                        } else
                        {
                            vector.addElement(aabyte2);
                            aabyte2 = aabyte1[k1];
                        }

                    // An empty remainder is not added.
                    if(aabyte2.length > 0)
                        vector.addElement(aabyte2);
                }
            }

        fontWrapParts[page][id] = null;
        fontWrapParts[page][id] = new byte[vector.size()][];
        for(int l1 = vector.size() - 1; l1 >= 0; l1--)
            fontWrapParts[page][id][l1] = (byte[])vector.elementAt(l1);

    }

    /**
     * Cuts at each space that follows a non-space and drops that space, since wrapTextLine puts
     * one back when it joins chunks. Trailing spaces at the end are dropped: "ab cd" gives "ab"
     * and "cd". Input with no such space returns one chunk, which wrapTextLine keeps whole.
     */
    private static byte[][] splitBytesOnSpace(byte baby[], byte byte0)
    {
        Vector vector = new Vector();
        boolean flag = false;
        int i = baby.length;
        for(int k = 0; k < i; k++)
            if(baby[k] != byte0)
            {
                flag = true;
            } else
            {
                if(flag && baby[k] == byte0)
                    vector.addElement(new Integer(k));
                flag = false;
            }

        if(i > 0 && baby[i - 1] != byte0)
            vector.addElement(new Integer(i));
        byte aabyte0[][] = new byte[vector.size()][];
        int l = 0;
        for(int i1 = 0; i1 < aabyte0.length; i1++)
        {
            int j = ((Integer)vector.elementAt(i1)).intValue();
            int j1 = j - l;
            aabyte0[i1] = new byte[j1];
            System.arraycopy(baby, l, aabyte0[i1], 0, j1);
            l = j + 1;
        }

        return aabyte0;
    }

    private static void checkFileApi()
    {
        // Either the FileConnection or the PIM version property counts as File API support.
        // Without it, options of item 4 with action 29 are rerouted to 342, the picker that cycles
        // bundled backgrounds.
        fileApiAvailable = false;
        if(System.getProperty("microedition.io.file.FileConnection.version") != null || System.getProperty("microedition.pim.version") != null)
        {
            fileApiAvailable = true;
            return;
        }
        for(int i = 0; i < itemOptionCount[4]; i++)
            if(itemOptionActions[4][i] == 29)
                itemOptionActions[4][i] = 342;

    }

    /**
     * enter true opens folder rootName under currentFolderPath, and false goes up a level. Only
     * folders (ending in /) and files with an image extension are kept, up to 1000 entries. The
     * connection is closed in every case.
     */
    private static boolean navigateFolder(String rootName, boolean enter)
    {
        noFilesFound = false;
        try
        {
            if(!enter)
            {
                // Go up one level: strip the trailing slash and cut after the previous one.
                rootName = "";
                // E.g. "E:/Pics/Old/" drops its slash, then is cut after the last remaining slash,
                // giving "E:/Pics/".
                currentFolderPath = currentFolderPath.substring(0, currentFolderPath.length() - 1);
                int firstSlash = 0;
                int lastSlash = 0;
                boolean searching = true;
                while(searching)
                {
                    if((lastSlash = currentFolderPath.indexOf("/", firstSlash + 1)) == -1)
                    {
                        searching = false;
                        continue;
                    }
                    firstSlash = lastSlash;
                }
                currentFolderPath = currentFolderPath.substring(0, firstSlash + 1);
            }
            currentFile = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(currentFolderPath).append(rootName).toString(), 1);
            Enumeration enumeration = currentFile.list();
            // Only checks that the folder lists at least one entry of any kind.
            int totalCount = 0;
            if(enumeration.hasMoreElements())
                totalCount++;
            if(totalCount <= 0)
            {
                noFilesFound = true;
                clearKeyAndOverlay();
                return false;
            }
            fileEntryCount = 0;
            while(enumeration.hasMoreElements() && fileEntryCount < 1000)
            {
                String s = (String)enumeration.nextElement();
                String upper = s.toUpperCase();
                if(upper.endsWith("/") || upper.endsWith(".PNG") || upper.endsWith(".JPG") || upper.endsWith(".JPEG") || upper.endsWith(".BMP") || upper.endsWith(".GIF"))
                {
                    fileEntryNames[fileEntryCount] = s;
                    fileEntryCount++;
                }
            }
            if(fileEntryCount == 0)
            {
                noFilesFound = true;
                clearKeyAndOverlay();
                return false;
            }
        }
        catch(Exception _ex)
        {
            clearKeyAndOverlay();
            return false;
        }
        finally
        {
            try
            {
                currentFile.close();
            }
            catch(Exception _ex) { }
        }
        // Entering appends rootName and increments folderDepth, while going up decrements it.
        if(enter)
        {
            folderDepth++;
            currentFolderPath = (new StringBuffer()).append(currentFolderPath).append(rootName).toString();
        } else
        {
            folderDepth--;
        }
        if(fileEntryCount > 0)
        {
            itemOptionCount[folderListItemId] = (short)fileEntryCount;
            if(itemOptionIds[folderListItemId] == null || itemOptionIds[folderListItemId].length < fileEntryCount)
            {
                itemOptionIds[folderListItemId] = new short[fileEntryCount];
                itemOptionActions[folderListItemId] = new short[fileEntryCount];
                itemOptionEnabled[folderListItemId] = new boolean[fileEntryCount];
            }
            // Options get id 10000, one line of glyph font 0, and action 4000+i, which
            // handleExtendedCommand maps back to fileEntryNames[i]. The arrays are replaced only
            // when too short.
            for(int i = 0; i < fileEntryCount; i++)
            {
                itemOptionIds[folderListItemId][i] = 10000;
                itemOptionActions[folderListItemId][i] = (short)(4000 + i);
                itemOptionEnabled[folderListItemId][i] = true;
            }

            itemSelectedIndex[folderListItemId] = 0;
            clearKeyAndOverlay();
            return true;
        } else
        {
            clearKeyAndOverlay();
            return false;
        }
    }

    /**
     * Lists the file system roots at depth 0 with an empty path, using the same filter and option
     * setup as navigateFolder.
     */
    private static boolean listFileRoots()
    {
        fileEntryCount = 0;
        folderDepth = 0;
        currentFolderPath = "";
        try
        {
            Enumeration enumeration = FileSystemRegistry.listRoots();
            while(enumeration.hasMoreElements() && fileEntryCount < 1000)
            {
                String s = (String)enumeration.nextElement();
                String upper = s.toUpperCase();
                if(upper.endsWith("/") || upper.endsWith(".PNG") || upper.endsWith(".JPG") || upper.endsWith(".JPEG") || upper.endsWith(".BMP") || upper.endsWith(".GIF"))
                {
                    fileEntryNames[fileEntryCount] = s;
                    fileEntryCount++;
                }
            }
        }
        catch(Exception _ex)
        {
            clearKeyAndOverlay();
            return false;
        }
        if(fileEntryCount > 0)
        {
            itemOptionCount[folderListItemId] = (short)fileEntryCount;
            if(itemOptionIds[folderListItemId] == null || itemOptionIds[folderListItemId].length < fileEntryCount)
            {
                itemOptionIds[folderListItemId] = new short[fileEntryCount];
                itemOptionActions[folderListItemId] = new short[fileEntryCount];
                itemOptionEnabled[folderListItemId] = new boolean[fileEntryCount];
            }
            for(int i = 0; i < fileEntryCount; i++)
            {
                itemOptionIds[folderListItemId][i] = 10000;
                itemOptionActions[folderListItemId][i] = (short)(4000 + i);
                itemOptionEnabled[folderListItemId][i] = true;
            }

            itemSelectedIndex[folderListItemId] = 0;
            clearKeyAndOverlay();
            return true;
        } else
        {
            clearKeyAndOverlay();
            return false;
        }
    }

    public static boolean loadImageFile(String fileName)
    {
        Image img;
        InputStream inputStream = null;
        try
        {
            currentFile = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(currentFolderPath).append(fileName).toString(), 1);
            // Files of 200000 bytes or more are refused before reading.
            if(currentFile.fileSize() >= 200000L)
            {
                clearKeyAndOverlay();
                return false;
            }
            inputStream = currentFile.openInputStream();
            img = Image.createImage(inputStream);
        }
        catch(Exception e)
        {
            clearKeyAndOverlay();
            return false;
        }
        finally
        {
            try
            {
                if(inputStream != null)
                    inputStream.close();
                currentFile.close();
            }
            catch(Exception _ex) { }
        }
        if(img != null)
        {
            // Images must be under 192×240. On success the image becomes the background, index -1
            // marks a file background, and its path is kept.
            if(img.getWidth() < 192 && img.getHeight() < 240)
            {
                MenuScreens.background = null;
                MenuScreens.background = img;
                MenuScreens.backgroundIndex = -1;
                MenuScreens.backgroundPath = (new StringBuffer()).append(currentFolderPath).append(fileName).toString();
                clearKeyAndOverlay();
                return true;
            } else
            {
                clearKeyAndOverlay();
                return false;
            }
        } else
        {
            clearKeyAndOverlay();
            return false;
        }
    }

    public static Thread gameThread = null;
    public static GameMidlet midlet;
    public static GameCanvas instance;
    public static MenuScreens screens = null;
    public static String versionText;
    public static String appNameUpper;
    public static String vendorUpper;
    /**
     * Turned on only by actions 102 and 108.
     */
    public static boolean musicOn = false;
    public static boolean vibrationOn = true;
    public static boolean useSecondStat = true;
    /**
     * -1 until a page is chosen or loaded; while it is -1 and several pages exist, setupPageItems
     * pushes the page chooser.
     */
    public static int chosenTextPage = -1;
    public static int introFrame = 0;
    /**
     * Maps option ids of 10000 and up to fonts: 10000 and 10002 use font 0, and 10001 uses font 1.
     */
    public static final int glyphFontIds[] = {
        0, 1, 0
    };
    /**
     * Letters for keys 1 to 9, 0, * and #, in keypadKeyCodes order; each entry ends with the key's
     * own character.
     */
    public static final String keypadLetters[] = {
        ".,-?\u00bf!\u00a1@:;/()1", "ABC\u0104\u0106\u00c0\u00c2\u00c4\u00c1\u00c72", "DEF\u0118\u00c9\u00c8\u00cb\u00ca3", "GHI\u00ce\u00cf\u00cd\u00cc4", "JKL\u01415", "MNO\u0143\u00d3\u00d1\u00d4\u00d6\u00d26", "PQRS\u015a7", "TUV\u00da\u00d9\u00db\u00dc8", "WXYZ\u017b\u01799", "+0", 
        "*", " #"
    };
    public static final int keypadKeyCodes[] = {
        KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_NUM0, 
        KEY_STAR, KEY_POUND
    };
    /**
     * Replaces the letter when a key is held for 12 frames.
     */
    public static final String keypadDigitLabels[] = {
        "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", 
        "*", "#"
    };
    /**
     * -1000 means no key held; 0 means a move or delete was already consumed.
     */
    public static int heldKey = -1000;
    public static int pressIndex = 0;
    public static int repeatCount = 0;
    /**
     * Starts high, so idle frames commit nothing until a keypress resets it to 0.
     */
    public static int idleTicks = 1000;
    public static int committedKey = 0;
    public static StringBuffer inputText = new StringBuffer("");
    public static int cursorPos = 0;
    public static int charCycle = 0;
    public static char currentChar;
    /**
     * -1 none or exiting, 0 splash, 1 loading, 2 menu, 3 MenuScreens.
     */
    public static byte gameState = -1;
    /**
     * Positive forms of the usual soft, fire and arrow codes, matched against the absolute device
     * code.
     */
    public static final int keySoftLeft = Math.abs(-6);
    public static final int keySoftRight = Math.abs(-7);
    public static final int keyClear = Math.abs(-8);
    public static final int keyFire = Math.abs(-5);
    public static final int keyUp = Math.abs(-1);
    public static final int keyDown = Math.abs(-2);
    public static final int keyLeft = Math.abs(-3);
    public static final int keyRight = Math.abs(-4);
    /**
     * Raw code of the last accepted press, also re-mapped on release.
     */
    public static int pendingKey = 0;
    public static boolean keyPending = false;
    public static boolean keyReleasePending = false;
    public static int previewIndex;
    public static int backgroundCount;
    public static Image previewImage = null;
    /**
     * Frame counter that animates the idle cursor.
     */
    public static long frameTick = 0L;
    public static boolean textInputActive = false;
    public static short cursorSprite;
    public static short buttonSprites[] = new short[4];
    public static short swipeStep = 0;
    public static boolean moveLeft = false;
    public static boolean moveRight = false;
    public static int moveCooldown = 0;
    public static short onTextId;
    public static short offTextId;
    public static short maxTextId;
    public static short groupCount;
    public static short groupPartCount[];
    public static short groupPartSprite[][];
    public static short groupPartX[][];
    public static short groupPartY[][];
    public static short groupPartFrame[][];
    public static short itemSlotCount;
    public static short itemBaseX[];
    public static short itemBaseY[];
    public static short itemWidth[];
    public static short itemHeight[];
    public static short itemFlags[];
    public static short itemSpacing[];
    public static short softKeyPairCount;
    public static short softKeyLeftSprite[];
    public static short softKeyRightSprite[];
    public static short menuItemCount;
    /**
     * Marquee offset, from 0 down to slot width minus text width.
     */
    public static short scrollOffset;
    public static short scrollVelocity;
    public static int selectedWidth = 0;
    public static short backItemId;
    public static short optionsItemId;
    public static short startItemId;
    public static short homeItemId;
    public static short fallbackItemId;
    public static short rootItemId;
    public static short itemType[];
    public static short itemLayer[];
    public static short itemGroup[];
    public static short itemSlot[];
    public static short itemOverlay[];
    public static short itemScroll[];
    public static short itemContentHeight[];
    public static short itemSelectedIndex[];
    public static short itemAction[];
    public static short itemOptionCount[];
    public static short itemOptionIds[][];
    public static short itemOptionActions[][];
    public static boolean itemOptionEnabled[][];
    public static Image moreGameIcons[];
    public static boolean moreGamesEnabled = true;
    public static String wapUrls[];
    public static String moreGamesUrls[];
    public static boolean openUrlPending = false;
    public static int moreGameIndex = 0;
    public static int moreGameCount = 0;
    private static short stackDepth;
    private static short navStack[];
    /**
     * -1, 0 or 1: the direction of the running slide animation, 0 when none.
     */
    public static int scrollDrag = 0;
    public static int scrollAnim;
    public static boolean scrollAtEdge = false;
    public static int introStep = 0;
    public static long stateStartTime = 0L;
    public static Image imageBank[];
    public static byte animCount;
    public static short animDurations[];
    public static int animColors[];
    public static byte animPartCounts[];
    public static byte animPartIndex[][];
    public static short animPartX[][];
    public static short animPartY[][];
    public static short animPartFrame[][];
    /**
     * Volume levels run from 0 to 5, and playTrack uses 20 per level.
     */
    public static byte maxVolumeLevel = 5;
    public static byte volumeLevel = maxVolumeLevel;
    public static Player musicPlayers[];
    public static VolumeControl musicVolume;
    public static boolean running = true;
    /**
     * Set on every shown frame and cleared by pauseOnHide, so the pause runs once per hide.
     */
    public boolean isVisible;
    public static boolean helpOverlayOn = false;
    /**
     * Filled by measureTextBlock and drawTextAt just before layoutBufferedText reads it.
     */
    public static StringBuffer measureText = new StringBuffer();
    public static byte lineGlyphIndices[] = new byte[32];
    public static int lineGlyphCount = 0;
    public static int currentFont = 0;
    /**
     * Indexed [page][line][part][glyph]: each text line as wrapped parts of glyph indices,
     * negative for extra entries.
     */
    public static byte fontWrapParts[][][][];
    public static byte fontLetterSpacing[];
    public static byte fontPadding[];
    public static char fontCharCodes[][];
    public static char fontExtraChars[][];
    public static byte fontExtraIndex[][][];
    public static byte fontExtraOffsetX[][];
    public static byte fontExtraOffsetY[][];
    public static Image fontGlyphImages[][];
    public static byte fontGlyphWidths[][];
    public static Image fontExtraImages[][];
    public static byte fontExtraWidths[][];
    public static byte fontExtraHeights[][];
    public static byte fontGlyphHeights[];
    public static short fontBaselines[];
    public static byte textLineFont[][];
    public static int dataTable[];
    public static int currentPage = 0;
    public static int textPageCount = 0;
    public static int fontCount = 0;
    public static DataInputStream resourceStream = null;
    public static boolean resourcesLoaded = false;
    public static boolean fileApiAvailable = false;
    /**
     * Fixed item ids of the file-browser screens.
     */
    public static int folderListItemId = 15;
    public static int noFilesItemId = 16;
    public static int noAccessItemId = 17;
    public static int fileOpenedItemId = 18;
    public static int fileTooLargeItemId = 19;
    public static int folderDepth = 0;
    public static int fileEntryCount = 0;
    /**
     * Sized for the 1000-entry limit used by both listings.
     */
    public static String fileEntryNames[] = new String[1000];
    public static String currentFolderPath = "";
    public static FileConnection currentFile;
    public static boolean noFilesFound = false;

}
