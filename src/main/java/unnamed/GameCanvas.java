package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen, 240x320: the board in 30-pixel cells at the top and the sidebar below it. It
 * creates the ChessGame, runs its frame loop, and keeps the connection to the peer, over which
 * every packet goes with its length in front.
 */
public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    static Font font;
    static int frameCounter;
    final boolean isServer;
    final ChessGame game;
    final Persistence persistence;
    final int cellWidth = 30;
    final int cellHeight = 30;
    final int boardX = 0;
    final int boardY = 0;
    final int sidebarTop = 240;
    // The turn and check icons are 14 pixels wide, at x 3 and at the right edge.
    final int leftTextX = 18;
    final int rightTextX = 222;
    final int textY = 246;
    final Image whitePieces = load("/white.png");
    final Image blackPieces = load("/black.png");
    final Image whiteTurnIcon = load("/turn-white.png");
    final Image blackTurnIcon = load("/turn-black.png");
    final Image whiteCheckIcon = load("/check-white.png");
    final Image blackCheckIcon = load("/check-black.png");
    final Image whiteWinsImage = load("/msg-white.png");
    final Image blackWinsImage = load("/msg-black.png");
    final Image stalemateImage = load("/msg-stalemate.png");
    private final Image boardImage = load("/board.png");
    private final Image cursorImage = load("/cursor.png");
    private final Image selectionImage = load("/selection.png");
    /** host:port of the server; the server takes only the port. */
    private final String address;
    /** 0 connected, 1 no connection. */
    volatile int status;
    private volatile DataOutputStream output;

    GameCanvas(final boolean isServer, final String address) {
        super(false);
        this.setFullScreenMode(true);
        this.isServer = isServer;
        this.address = address;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.game = new ChessGame(this);
        this.persistence = new Persistence(this.game);
        this.game.newGame();
        this.setStatus(1);
    }

    private static Image load(final String name) {
        try {
            return Image.createImage(name);
        }
        catch (IOException ex) {
            throw new RuntimeException(name + ": " + ex);
        }
    }

    Image getBoardImage() {
        return this.boardImage;
    }

    Image getCursorImage() {
        return this.cursorImage;
    }

    Image getSelectionImage() {
        return this.selectionImage;
    }

    /** Draws cell piece of a sheet of six: pawn, knight, bishop, rook, queen, king. */
    static void drawPiece(final Image sheet, final Graphics graphics, final int piece, final int x, final int y) {
        final int size = sheet.getWidth() / 6;
        graphics.drawRegion(sheet, piece * size, 0, size, sheet.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void setStatus(final int status) {
        this.status = status;
    }

    /** Starts the frame loop and the connection. */
    void start() {
        new Thread(this).start();
        new Thread(new Runnable() {
            public void run() {
                GameCanvas.this.connect();
            }
        }).start();
    }

    public void run() {
        final Graphics graphics = this.getGraphics();
        int heldKeys = 0;
        while (true) {
            // A tapped key stays in the key states for two frames or more (the emulator releases
            // it 50 ms late), so render gets only the keys pressed since the last frame.
            final int keys = this.getKeyStates();
            // render and receiveData both change the board, so they take turns on the game.
            synchronized (this.game) {
                this.game.render(graphics, keys & ~heldKeys);
            }
            heldKeys = keys;
            if (this.status != 0) {
                graphics.setFont(font);
                graphics.setColor(0xFFFF00);
                graphics.drawString("Ba\u011flant\u0131 yok", 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
            }
            this.flushGraphics();
            ++frameCounter;
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * The server waits for one peer on the port, the client tries the address until it answers.
     * Once connected the server sends its game, and every packet read goes to the game.
     */
    void connect() {
        StreamConnection connection = null;
        try {
            if (this.isServer) {
                final StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("socket://" + this.address.substring(this.address.lastIndexOf(':')));
                connection = notifier.acceptAndOpen();
                notifier.close();
            }
            while (connection == null) {
                try {
                    connection = (StreamConnection) Connector.open("socket://" + this.address);
                }
                catch (IOException ex) {
                    Thread.sleep(1000L);
                }
            }
            final DataInputStream input = connection.openDataInputStream();
            this.output = connection.openDataOutputStream();
            this.setStatus(0);
            if (this.isServer) {
                byte[] state;
                synchronized (this.game) {
                    state = this.game.serialize();
                }
                this.sendData(state);
            }
            while (true) {
                final byte[] data = new byte[input.readUnsignedShort()];
                input.readFully(data);
                synchronized (this.game) {
                    this.game.receiveData(data);
                }
            }
        }
        catch (Exception ex) {
            System.out.println("ba\u011flant\u0131 bitti: " + ex);
        }
        this.output = null;
        this.setStatus(1);
        try {
            if (connection != null) {
                connection.close();
            }
        }
        catch (IOException ex) {
        }
    }

    /** Writes one packet to the peer; with no connection it sends nothing. */
    synchronized void sendData(final byte[] data) {
        if (this.output == null) {
            return;
        }
        try {
            this.output.writeShort(data.length);
            this.output.write(data);
            this.output.flush();
        }
        catch (IOException ex) {
            System.out.println("g\u00f6nderilemedi: " + ex);
        }
    }
}
