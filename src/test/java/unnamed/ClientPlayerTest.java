package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** A player picks client and plays against a peer that this test plays as the server. */
public class ClientPlayerTest {
    @Test
    public void clientLoadsTheServersGameAndTheMovesGoBothWays() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            Phone.start("localhost:" + peer.getLocalPort());
            // Job 1: the first screen offers server and client.
            final List menu = (List) Phone.display().getCurrent();
            assertEquals("Sunucu", menu.getString(0));
            assertEquals("\u0130stemci", menu.getString(1));
            // The server's opening state, made by a server's own game before this player picks.
            final byte[] serverState = Phone.game(true).serialize();
            final GameCanvas canvas = Phone.pick(1);
            final ChessGame game = canvas.game;
            assertFalse(canvas.isServer);
            // Job 2: the client connects to the configured address.
            try (Socket socket = peer.accept()) {
                final DataInputStream in = new DataInputStream(socket.getInputStream());
                final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // Job 3: the state is checked, loaded and stored.
                Phone.send(out, serverState);
                Phone.waitFor(() -> recordCount() == 1);
                assertEquals(0, canvas.status);
                assertEquals(1, ChessGame.side);
                assertFalse(game.localToMove);
                final RecordStore store = RecordStore.openRecordStore(Persistence.STORE_NAME, false);
                assertArrayEquals(game.serialize(), store.getRecord(1));
                store.closeRecordStore();
                // Job 7: the server's e2-e4 arrives mirrored and is played on the next frame.
                Phone.send(out, new byte[] { 0, 1 * 8 + 4, 3 * 8 + 4, 0 });
                Phone.waitFor(() -> game.localToMove);
                assertEquals(0, game.squares[4][3].piece);
                assertEquals(-1, game.squares[4][3].color);
                assertEquals(6, game.squares[6][3].piece);
                // Jobs 5 and 6: the cursor starts on (1,4); the client plays its e7-e5 by the keys.
                Phone.tap(canvas, Canvas.LEFT, Canvas.FIRE, Canvas.UP, Canvas.UP, Canvas.FIRE);
                assertArrayEquals(new byte[] { 0, 1 * 8 + 3, 3 * 8 + 3, 0 }, Phone.read(in));
                Phone.waitFor(() -> !game.localToMove);
                assertEquals(0, game.squares[3][3].piece);
                assertEquals("1. D2-D4", game.localMoveText);
            }
            Phone.waitFor(() -> canvas.status == 1);
        }
    }

    /** Opens the store without creating it, so that the player alone creates it. */
    private static int recordCount() {
        try {
            final RecordStore store = RecordStore.openRecordStore(Persistence.STORE_NAME, false);
            final int count = store.getNumRecords();
            store.closeRecordStore();
            return count;
        }
        catch (RecordStoreNotFoundException ex) {
            return 0;
        }
        catch (RecordStoreException ex) {
            throw new AssertionError(ex);
        }
    }
}
