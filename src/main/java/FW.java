import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the game canvas M, runs the game thread on it and hands
 * the game the command last chosen.
 */
public class FW extends MIDlet implements CommandListener {

    public static FW fw;
    // The displayable that carries the game's commands: the game canvas.
    public static Displayable CD;
    // The command last chosen; the game loop takes it and sets it back to null.
    public static volatile Command LC;

    public void startApp() {
        // startApp runs again when the MIDlet resumes; the game starts on the first call only.
        if (fw == this) {
            return;
        }
        fw = this;
        M.instance = new M();
        // The game draws into this off-screen image, sized to the canvas at start.
        M.screenImage = Image.createImage(M.instance.getWidth(), M.instance.getHeight());
        M.graphics = M.screenImage.getGraphics();
        CD = M.instance;
        CD.setCommandListener(this);
        Display.getDisplay(this).setCurrent(CD);
        // The game loop runs on its own thread so that startApp returns and the event thread stays
        // free to deliver keys and commands.
        new Thread(M.instance).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        // A second command before the loop takes the first one replaces it.
        LC = c;
    }
}
