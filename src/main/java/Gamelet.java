/*
 * Starts the game once and stops its screen when the application is destroyed; pauseApp does
 * nothing, and instance exposes the running MIDlet statically.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: one GameScreen, shown and run on its own thread.
 */
public final class Gamelet extends MIDlet {
    public static Gamelet instance;
    private GameScreen screen;

    protected void startApp(){
        // Repeat starts after a pause reuse the existing screen and thread.
        if(screen != null)
            return;
        instance = this;
        screen = new GameScreen();
        Display.getDisplay(this).setCurrent(screen);
        new Thread(screen).start();
    }

    protected void pauseApp(){ }

    protected void destroyApp(boolean unconditional){
        screen.stop();
    }
}
