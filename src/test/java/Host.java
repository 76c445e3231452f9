import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
     * Starts the MIDlet, by default with a memory record store, and waits for the menu.
     */
    public static void start(String... extra)
    {
        String args[] = new String[extra.length + 5];
        args[0] = "--appclassloader";
        args[1] = "system";
        args[2] = "--propertiesjad";
        args[3] = "game.jad";
        System.arraycopy(extra, 0, args, 4, extra.length);
        args[args.length - 1] = "GameMidlet";
        Headless.main(args);
        waitFor(() -> GameCanvas.gameState == 2, 20000);
    }

    /**
     * Starts with the record store in files under a new home folder, so that restart can start
     * the MIDlet again on what this run saved. Returns the folder of the file roots.
     */
    public static File startInHome(String... extra) throws IOException
    {
        home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        File roots = new File(home, ".microemulator/filesystem");
        roots.mkdirs();
        String args[] = new String[extra.length + 2];
        args[0] = "--rms";
        args[1] = "file";
        System.arraycopy(extra, 0, args, 2, extra.length);
        start(args);
        return roots;
    }

    /**
     * Starts the MIDlet again in a new JVM on the same home, with the File API, presses the keys
     * there and returns what it then holds.
     */
    public static Map<String, String> restart(int... keys) throws Exception
    {
        return restartOn(System.getProperty("java.class.path"), keys);
    }

    /**
     * As restart, with the MIDlet's classes and resources copied but for the resources whose
     * names match a pattern.
     */
    public static Map<String, String> restartWithout(String resources, int... keys) throws Exception
    {
        File classes = new File("target/classes");
        File copy = Files.createTempDirectory("classes").toFile();
        for(File file : classes.listFiles())
            if(!file.getName().matches(resources))
                Files.copy(file.toPath(), new File(copy, file.getName()).toPath());
        return restartOn(System.getProperty("java.class.path").replace(classes.getAbsolutePath(), copy.getPath()), keys);
    }

    static Map<String, String> restartOn(String classpath, int... keys) throws Exception
    {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-Djava.awt.headless=true");
        command.add("-Duser.home=" + home.getPath());
        command.add("-cp");
        command.add(classpath);
        command.add("Host");
        for(int key : keys)
            command.add(String.valueOf(key));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Map<String, String> state = new HashMap<String, String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        for(String line; (line = reader.readLine()) != null; )
            if(line.startsWith("STATE "))
                state.put(line.substring(6, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        process.waitFor();
        return state;
    }

    /**
     * The restarted MIDlet: presses the keys given, then prints its state and exits.
     */
    public static void main(String args[]) throws Exception
    {
        try
        {
            start("--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem");
        }
        catch(AssertionError e)
        {
            // No menu, so no state; the host's threads would keep this JVM alive.
            System.exit(1);
        }
        for(String key : args)
            press(Integer.parseInt(key));
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        out.println("STATE top=" + top());
        out.println("STATE chosenTextPage=" + GameCanvas.chosenTextPage);
        out.println("STATE vibrationOn=" + GameCanvas.vibrationOn);
        out.println("STATE volumeLevel=" + GameCanvas.volumeLevel);
        out.println("STATE musicOn=" + GameCanvas.musicOn);
        out.println("STATE backgroundIndex=" + MenuScreens.backgroundIndex);
        out.println("STATE backgroundPath=" + MenuScreens.backgroundPath);
        out.println("STATE backgroundWidth=" + (MenuScreens.background == null ? -1 : MenuScreens.background.getWidth()));
        out.println("STATE characterIndex=" + MenuScreens.characterIndex);
        out.println("STATE currentTitle=" + MenuScreens.currentTitle);
        out.println("STATE homeActions=" + actions(GameCanvas.homeItemId));
        out.println("STATE sourceActions=" + actions(29));
        StringBuffer lists = new StringBuffer();
        for(int i = 0; i < MenuScreens.slotCount - 4; i++)
        {
            lists.append(MenuScreens.listNames[i]).append(':');
            for(int j = 0; j < MenuScreens.listItemCounts[i]; j++)
                lists.append(MenuScreens.listItems[i][j]).append(',');
            lists.append(';');
        }
        out.println("STATE lists=" + lists);
        System.exit(0);
    }

    static String actions(int item)
    {
        StringBuffer actions = new StringBuffer();
        for(int i = 0; i < GameCanvas.itemOptionCount[item]; i++)
            actions.append(GameCanvas.itemOptionActions[item][i]).append(',');
        return actions.toString();
    }

    private static File home;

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
     * Selects the option with that action in the menu on top and fires it.
     */
    public static void choose(int action)
    {
        select(action);
        press(FIRE);
    }

    /**
     * Exits from the home menu as the player does: exit, then exit again on the last look, and
     * waits for the MIDlet to be destroyed.
     */
    public static void exit()
    {
        choose(107);
        waitFor(() -> top() == GameCanvas.rootItemId, 2000);
        down(RIGHT_SOFT);
        waitFor(() -> GameCanvas.screens == null, 5000);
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
