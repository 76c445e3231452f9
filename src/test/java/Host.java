import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless host, in this JVM, with the shipped descriptor,
 * and presses keys the way the host does: through the canvas's key callbacks, waiting for the
 * game thread to take each one.
 */
public final class Host
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    /**
     * Starts the MIDlet with a memory record store and waits for the menu.
     */
    public static void start(String... extra)
    {
        String args[] = new String[extra.length + 6];
        args[0] = "--rms";
        args[1] = "memory";
        args[2] = "--appclassloader";
        args[3] = "system";
        args[4] = "--propertiesjad";
        args[5] = "game.jad";
        System.arraycopy(extra, 0, args, 6, extra.length);
        String all[] = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "GameMidlet";
        Headless.main(all);
        waitFor(() -> GameCanvas.gameState == 2, 20000);
    }

    public static void waitFor(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            sleep(5);
        }
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    public static void down(int key)
    {
        GameCanvas.instance.keyPressed(key);
        waitFor(() -> !GameCanvas.keyPending, 5000);
        // The release waits for the next frame, so the frame update sees the key held once.
        sleep(100);
    }

    public static void up(int key)
    {
        GameCanvas.instance.keyReleased(key);
        waitFor(() -> !GameCanvas.keyReleasePending, 5000);
        // One more frame, so the per-frame update has seen the release.
        frames(1);
    }

    public static void press(int... keys)
    {
        for(int key : keys)
        {
            down(key);
            up(key);
        }
    }

    /**
     * Holds a key for about n frames of the game loop.
     */
    public static void hold(int key, int n)
    {
        down(key);
        frames(n);
        up(key);
    }

    public static void frames(int n)
    {
        sleep(70L * n);
    }

    public static short top()
    {
        short stack[] = (short[])get("navStack");
        return stack[((Short)get("stackDepth")).intValue() - 1];
    }

    public static int depth()
    {
        return ((Short)get("stackDepth")).intValue();
    }

    static Object get(String name)
    {
        try
        {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * The option selected in the item on top.
     */
    public static int selected()
    {
        return GameCanvas.itemSelectedIndex[top()];
    }

    /**
     * Moves the selection of the menu on top to the option with that action.
     */
    public static void select(int action)
    {
        short item = top();
        for(int i = 0; i < GameCanvas.itemOptionCount[item]; i++)
            if(GameCanvas.itemOptionActions[item][i] == action)
            {
                while(GameCanvas.itemSelectedIndex[item] != i)
                    press(DOWN);
                return;
            }
        throw new AssertionError("no option " + action + " in item " + item);
    }

    /**
     * Picks the first text page and turns the sound off, from the first start to the home menu.
     */
    public static void toHome()
    {
        press(FIRE);
        press(RIGHT_SOFT);
        waitFor(() -> top() == GameCanvas.homeItemId, 2000);
    }
}
