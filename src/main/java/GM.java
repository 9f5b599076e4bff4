import javax.microedition.midlet.MIDlet;

/**
 * appState is 0 before the first start, 1 while paused and 2 while running; startApp reads it to
 * start the world only once.
 */
public class GM extends MIDlet
{
    public static GM instance;
    public GameState world;
    public byte appState;


    public GM()
    {
        instance = this;
        appState = 0;
        world = new GameState();
    }


    public final void startApp()
    {
        // Only the first start initialises the world; later starts after a pause only resume it.
        if(appState == 0)
            world.start();
        world.resume();
        appState = 2;
    }


    public final void pauseApp()
    {
        appState = 1;
        world.pause();
    }


    public final void destroyApp(boolean unconditional)
    {
    }

}
