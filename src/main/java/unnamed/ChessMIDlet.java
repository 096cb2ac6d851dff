package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: its first screen picks server or client, then the game screen takes over. The
 * application property Chess-Server holds the server's host:port.
 */
public class ChessMIDlet extends MIDlet implements CommandListener {
    private List menu;

    protected void startApp() {
        if (this.menu == null) {
            this.menu = new List("Satran\u00e7", List.IMPLICIT, new String[] { "Sunucu", "\u0130stemci" }, null);
            this.menu.setCommandListener(this);
            Display.getDisplay(this).setCurrent(this.menu);
        }
    }

    public void commandAction(final Command command, final Displayable displayable) {
        final GameCanvas canvas = new GameCanvas(this.menu.getSelectedIndex() == 0, this.getAppProperty("Chess-Server"));
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }
}
