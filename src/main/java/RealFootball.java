/*
 * Shows the match canvas and runs its frame loop on a thread of its own. The first startApp
 * creates both, and later calls only publish the running instance again. Ending the MIDlet just
 * notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * {@code RealFootball} is the MIDlet: it shows the {@link MatchCanvas} and
 * starts its frame loop.
 */
public class RealFootball extends MIDlet {
    /** The running MIDlet, read by the canvas for its properties. */
    public static RealFootball instance;

    /** True once the canvas thread has been started. */
    private boolean started;

    /**
     * Shows the canvas and starts its {@code run()} thread the first time.
     */
    protected void startApp() {
        instance = this;
        // MIDP calls startApp again when a paused MIDlet resumes, so this guard stops a second
        // canvas and a second loop thread from being made.
        if (started)
            return;
        started = true;
        MatchCanvas canvas = new MatchCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    /** Nothing to do: the canvas pauses itself in hideNotify. */
    protected void pauseApp() {
    }

    /**
     * Ends the MIDlet.
     *
     * @param unconditional ignored, the MIDlet always ends
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
