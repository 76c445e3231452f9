import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It shows the one GameCanvas, which runs the game on its own
 * thread and calls destroyApp and notifyDestroyed itself when the player exits.
 */
public final class GameMidlet extends MIDlet
{

    public GameMidlet()
    {
    }

    protected void startApp()
    {
        // startApp runs again after every pause, and the canvas is made only the first time.
        if(display == null)
        {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    /**
     * Opens the address of the shown more-games entry when the player chose it before exit.
     */
    public void destroyApp(boolean unconditional)
    {
        GameCanvas.releaseScreens();
        if(GameCanvas.openUrlPending)
        {
            GameCanvas.openUrlPending = false;
            try
            {
                platformRequest(getAppProperty((new StringBuffer()).append("WAP-").append(GameCanvas.moreGameIndex + 1).toString()));
            }
            catch(Exception _ex) { }
        }
    }

    public Display display;
    private GameCanvas canvas;
}
