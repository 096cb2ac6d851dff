package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator inside the test JVM through org.microemu.app.Headless, with the
 * record store in memory, and drives a game the way its canvas does.
 */
final class Phone {
    private Phone() {
    }

    /** Starts the MIDlet with Chess-Server set to address; once per JVM. */
    static void start(final String address) throws Exception {
        final File jad = File.createTempFile("satranc", ".jad");
        jad.deleteOnExit();
        try (FileWriter writer = new FileWriter(jad)) {
            writer.write("MIDlet-1: Satranc,,unnamed.ChessMIDlet\nMIDlet-Name: Satranc\nChess-Server: " + address + "\n");
        }
        Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "unnamed.ChessMIDlet", "--propertiesjad", jad.getPath() });
        waitFor(() -> display().getCurrent() != null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Picks entry index on the first screen and returns the game screen that follows. */
    static GameCanvas pick(final int index) throws InterruptedException {
        final List menu = (List) display().getCurrent();
        menu.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, menu);
        // The emulator may show the new screen a moment later.
        waitFor(() -> display().getCurrent() instanceof GameCanvas);
        return (GameCanvas) display().getCurrent();
    }

    /** Taps the keys of the given game actions, one after the other, on the running canvas. */
    static void tap(final GameCanvas canvas, final int... gameActions) throws InterruptedException {
        for (int i = 0; i < gameActions.length; ++i) {
            final int keyCode = canvas.getKeyCode(gameActions[i]);
            display().keyPressed(keyCode);
            frames(2);
            display().keyReleased(keyCode);
            frames(2);
        }
    }

    /** Writes a packet as GameCanvas.sendData does: its length, then its bytes. */
    static void send(final DataOutputStream out, final byte[] data) throws IOException {
        out.writeShort(data.length);
        out.write(data);
        out.flush();
    }

    /** Reads a packet that GameCanvas.sendData wrote. */
    static byte[] read(final DataInputStream in) throws IOException {
        final byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        return data;
    }

    static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(10L);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void frames(final int count) throws InterruptedException {
        final int end = GameCanvas.frameCounter + count;
        waitFor(() -> GameCanvas.frameCounter >= end);
    }

    /**
     * A game with a canvas that is not started, no frame loop and no connection, after its first
     * frame.
     */
    static ChessGame game(final boolean server) {
        final ChessGame game = new GameCanvas(server, null).game;
        render(game, 0);
        return game;
    }

    static Image screen;

    /** One frame with these keys, as the canvas renders it, drawn on screen. */
    static void render(final ChessGame game, final int keys) {
        if (screen == null) {
            screen = Image.createImage(240, 320);
        }
        game.render(screen.getGraphics(), keys);
    }

    /** The color of a pixel of screen. */
    static int pixel(final int x, final int y) {
        final int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Moves the cursor to the square by the arrow keys and presses fire, then lets a frame pass. */
    static void click(final ChessGame game, final int row, final int col) {
        for (int i = 0; i < 7; ++i) {
            render(game, 0x40);
            render(game, 0x4);
        }
        for (int i = 0; i < row; ++i) {
            render(game, 0x2);
        }
        for (int i = 0; i < col; ++i) {
            render(game, 0x20);
        }
        render(game, 0x100);
        render(game, 0);
    }

    /** Plays a local move with two clicks. */
    static void play(final ChessGame game, final int fromRow, final int fromCol, final int toRow, final int toCol) {
        click(game, fromRow, fromCol);
        click(game, toRow, toCol);
    }

    /** The peer's move, given in this board's coordinates, arrives and is played on the next frame. */
    static void peerMove(final ChessGame game, final int fromRow, final int fromCol, final int toRow, final int toCol) {
        game.receiveData(new byte[] { 0, (byte) ((7 - fromRow) * 8 + 7 - fromCol), (byte) ((7 - toRow) * 8 + 7 - toCol), 0 });
        render(game, 0);
    }

    /** A game whose peer sent this position with the peer on turn; see state. */
    static ChessGame position(final boolean server, final String... rows) {
        final ChessGame game = game(server);
        game.receiveData(state(true, rows));
        return game;
    }

    /**
     * A state packet as the peer sends it. The rows are as the receiver's screen shows them, row 7
     * first: PNBRQK for the receiver's pieces, pnbrqk for the peer's, '.' empty.
     */
    static byte[] state(final boolean peerOnTurn, final String... rows) {
        final byte[] data = new byte[66];
        data[0] = 1;
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                final char c = rows[7 - row].charAt(col);
                final int piece = "pnbrqk".indexOf(Character.toLowerCase(c));
                data[1 + row * 8 + col] = (byte) ((piece < 0) ? 6 : piece | (Character.isUpperCase(c) ? 0x80 : 0x40));
            }
        }
        data[65] = (byte) (ChessGame.side | (peerOnTurn ? 2 : 0));
        return data;
    }

    /** Whether the move is in the game's current move list. */
    static boolean canMove(final ChessGame game, final int fromRow, final int fromCol, final int toRow, final int toCol) {
        for (Move move = game.moveList; move != null; move = move.next) {
            if (move.fromRow == fromRow && move.fromCol == fromCol && move.toRow == toRow && move.toCol == toCol) {
                return true;
            }
        }
        return false;
    }
}
