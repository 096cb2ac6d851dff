package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A player picks server; this test is the client and mates it with the fool's mate. */
public class ServerPlayerTest {
    @Test
    public void serverSendsItsGameThenIsMatedOverTheConnection() throws Exception {
        final int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Phone.start("localhost:" + port);
        final GameCanvas canvas = Phone.pick(0);
        final ChessGame game = canvas.game;
        assertEquals(1, canvas.status);
        // Job 2: the server waits on the port; job 3: its game is the first packet.
        Socket socket = null;
        for (int i = 0; i < 100 && socket == null; ++i) {
            try {
                socket = new Socket("localhost", port);
            }
            catch (IOException ex) {
                Thread.sleep(50L);
            }
        }
        try {
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            final byte[] state = Phone.read(in);
            assertArrayEquals(game.serialize(), state);
            Phone.waitFor(() -> canvas.status == 0);
            // f2-f3 from the cursor's start on (1,4).
            Phone.tap(canvas, Canvas.RIGHT, Canvas.FIRE, Canvas.UP, Canvas.FIRE);
            assertArrayEquals(new byte[] { 0, 1 * 8 + 5, 2 * 8 + 5, 0 }, Phone.read(in));
            // e7-e5 as the client's board gives it.
            Phone.send(out, new byte[] { 0, 1 * 8 + 3, 3 * 8 + 3, 0 });
            Phone.waitFor(() -> game.localToMove);
            // g2-g4, the cursor now on (2,5).
            Phone.tap(canvas, Canvas.DOWN, Canvas.RIGHT, Canvas.FIRE, Canvas.UP, Canvas.UP, Canvas.FIRE);
            assertArrayEquals(new byte[] { 0, 1 * 8 + 6, 3 * 8 + 6, 0 }, Phone.read(in));
            // Qd8-h4 mates: job 9, the message of black's win.
            Phone.send(out, new byte[] { 0, 0 * 8 + 4, 4 * 8 + 0, 0 });
            Phone.waitFor(() -> game.showMessage);
            assertEquals(2, game.messageId);
            assertEquals(4, game.squares[3][7].piece);
        }
        finally {
            socket.close();
        }
    }
}
