/*
 * Plays chess positions through Phone: each test builds a board from text rows, plays the peer's
 * moves with peerMove and its own by simulated arrow and fire keys, then checks the move list,
 * squares, check count, end message or screen pixels. The emulator starts once for the class; the
 * canvases these games sit on are never started, so the address given to the MIDlet is never
 * dialed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on a server's board (row 0 its back rank) unless said otherwise. */
public class RulesTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        // Phone.start may run only once per JVM, so it runs once for the whole class.
        Phone.start("localhost:1");
    }

    @Test
    public void singleCheckIsMetByCaptureBlockOrKingMoveAndShowsTheIcon() {
        // position leaves the peer on turn, so each test opens with a peer move.
        final ChessGame game = Phone.position(true,
                "....k...",
                "........",
                "........",
                "........",
                ".......r",
                "..N.....",
                "R.......",
                "....K...");
        // The rook goes to (3,4) and checks the king on (0,4) along column 4.
        Phone.peerMove(game, 3, 7, 3, 4);
        assertEquals(1, game.checkerCount);
        // Only answers to the check are listed: the rook blocks on (1,4) but not (1,3), the knight
        // takes the checker but (0,3) helps nothing, and the king leaves column 4 rather than walk
        // along it.
        assertTrue(Phone.canMove(game, 1, 0, 1, 4));
        assertFalse(Phone.canMove(game, 1, 0, 1, 3));
        assertTrue(Phone.canMove(game, 2, 2, 3, 4));
        assertFalse(Phone.canMove(game, 2, 2, 0, 3));
        assertTrue(Phone.canMove(game, 0, 4, 0, 3));
        assertFalse(Phone.canMove(game, 0, 4, 1, 4));
        // White, in check, is on turn here: the check icon stands at the sidebar's right.
        assertEquals(0xFF0000, Phone.pixel(226 + 7, 246 + 2));
        Phone.play(game, 1, 0, 1, 4);
        assertEquals(3, game.squares[1][4].piece);
        assertFalse(game.localToMove);
    }

    @Test
    public void pinnedPiecesMoveOnlyAlongThePin() {
        final ChessGame game = Phone.position(true,
                "....k...",
                "........",
                "....r...",
                "........",
                ".......b",
                "........",
                "....RB..",
                "....K...");
        // The king step only hands over the turn; the rook on (1,4) is pinned by the rook on
        // (5,4), the bishop on (1,5) by the bishop on (3,7).
        Phone.peerMove(game, 7, 4, 7, 3);
        // A pinned piece may take its pinner along the pin line but may not leave that line in any
        // direction.
        assertTrue(Phone.canMove(game, 1, 4, 5, 4));
        assertFalse(Phone.canMove(game, 1, 4, 1, 3));
        assertTrue(Phone.canMove(game, 1, 5, 3, 7));
        assertFalse(Phone.canMove(game, 1, 5, 2, 4));
        assertFalse(Phone.canMove(game, 1, 5, 0, 6));
    }

    @Test
    public void doubleCheckLeavesOnlyKingMoves() {
        final ChessGame game = Phone.position(true,
                "....k...",
                "....r...",
                "........",
                "....n...",
                "........",
                "R.......",
                "........",
                "....K...");
        // The knight checks from (2,3) and uncovers the rook on (6,4), so two pieces check at
        // once.
        Phone.peerMove(game, 4, 4, 2, 3);
        assertEquals(2, game.checkerCount);
        assertTrue(Phone.canMove(game, 0, 4, 0, 3));
        assertFalse(Phone.canMove(game, 0, 4, 1, 4));
        // With two checkers no block or capture helps, so even the rook on (2,0), which could take
        // the knight, must be missing and every move must start from the king.
        for (Move move = game.moveList; move != null; move = move.next) {
            assertEquals(5, game.squares[move.fromRow][move.fromCol].piece);
        }
    }

    /**
     * The peer's rook on (5,7) is moved in each game to choose which squares it attacks.
     */
    private static final String[] CASTLING = {
            "....k...",
            "........",
            ".......r",
            "........",
            "........",
            "........",
            "........",
            "R...K..R" };

    @Test
    public void castlingBothWaysButNotThroughAnAttackedSquareOrOutOfCheck() {
        ChessGame game = Phone.position(true, CASTLING);
        Phone.peerMove(game, 5, 7, 4, 7);
        Phone.play(game, 0, 4, 0, 6);
        assertEquals(5, game.squares[0][6].piece);
        assertEquals(3, game.squares[0][5].piece);
        assertEquals(6, game.squares[0][7].piece);
        game = Phone.position(true, CASTLING);
        // With column 5 attacked the king would pass an attacked square, so only long castling is
        // left.
        Phone.peerMove(game, 5, 7, 5, 5);
        assertFalse(Phone.canMove(game, 0, 4, 0, 6));
        Phone.play(game, 0, 4, 0, 2);
        assertEquals(5, game.squares[0][2].piece);
        assertEquals(3, game.squares[0][3].piece);
        assertEquals(6, game.squares[0][0].piece);
        game = Phone.position(true, CASTLING);
        // On column 4 the rook checks the king, and neither castling is listed.
        Phone.peerMove(game, 5, 7, 5, 4);
        assertFalse(Phone.canMove(game, 0, 4, 0, 6));
        assertFalse(Phone.canMove(game, 0, 4, 0, 2));
    }

    @Test
    public void clientMeasuresACheckFromItsKingOnColumn3() {
        final ChessGame game = Phone.position(false,
                "...k....",
                "........",
                "......b.",
                "........",
                "........",
                "........",
                "........",
                "...K..N.");
        // The bishop on (4,7) checks the client's king on column 3 along the diagonal through
        // (2,5), which the knight can block while (2,7) stays off the line.
        Phone.peerMove(game, 5, 6, 4, 7);
        assertEquals(1, game.checkerCount);
        assertFalse(Phone.canMove(game, 0, 6, 2, 7));
        Phone.play(game, 0, 6, 2, 5);
        assertEquals(1, game.squares[2][5].piece);
    }

    @Test
    public void aStateLoadedInCheckLeavesOnlyTheMovesThatMeetTheCheck() {
        final ChessGame game = Phone.game(false);
        // The state arrives with this side on turn and its king already in check, so the check is
        // found on loading, with no move played.
        game.receiveData(Phone.state(false,
                "...k....",
                "........",
                ".....r..",
                "........",
                "R.......",
                "........",
                "........",
                ".....K.."));
        assertTrue(Phone.canMove(game, 3, 0, 3, 5));
        assertFalse(Phone.canMove(game, 3, 0, 3, 1));
        Phone.play(game, 3, 0, 3, 5);
        assertEquals(3, game.squares[3][5].piece);
    }

    /**
     * The client's king stands on column 3 between its rooks; the knight and the pawn on (1,4)
     * serve the second game.
     */
    private static final String[] CLIENT_CASTLING = {
            "r..k...r",
            "......p.",
            "........",
            "........",
            "........",
            ".......N",
            ".P..P...",
            "R..K...R" };

    @Test
    public void clientCastlesBothWaysAndPlaysTheServersCastling() {
        // A move each first: squares moved from at move 0 still count as unmoved.
        ChessGame game = Phone.position(false, CLIENT_CASTLING);
        Phone.peerMove(game, 6, 6, 5, 6);
        Phone.play(game, 1, 1, 2, 1);
        // The server's short castling arrives toward column 0.
        Phone.peerMove(game, 7, 3, 7, 1);
        assertEquals(3, game.squares[7][2].piece);
        assertEquals(6, game.squares[7][0].piece);
        // Castling toward column 7 moves the king two squares to (0,5) and its rook to (0,4).
        Phone.play(game, 0, 3, 0, 5);
        assertEquals(5, game.squares[0][5].piece);
        assertEquals(3, game.squares[0][4].piece);
        assertEquals(1, game.squares[0][4].color);
        assertEquals(6, game.squares[0][7].piece);
        game = Phone.position(false, CLIENT_CASTLING);
        Phone.peerMove(game, 6, 6, 5, 6);
        // This move counts as this side's first and puts the knight between king and rook.
        Phone.play(game, 2, 7, 0, 6);
        // The pawn on (1,4) keeps the rook off the square the king would pass.
        Phone.peerMove(game, 7, 3, 7, 5);
        assertEquals(3, game.squares[7][4].piece);
        // Toward column 7 the knight on column 6 is in the way.
        assertFalse(Phone.canMove(game, 0, 3, 0, 5));
        Phone.play(game, 0, 3, 0, 1);
        assertEquals(5, game.squares[0][1].piece);
        assertEquals(3, game.squares[0][2].piece);
        assertEquals(6, game.squares[0][0].piece);
    }

    @Test
    public void enPassantTakesThePawnThatPassedAndAPawnOnTheLastRowBecomesAQueen() {
        final ChessGame game = Phone.position(true,
                "....k...",
                "...p....",
                "........",
                "....P...",
                "........",
                "........",
                "P.......",
                "....K...");
        // The peer's pawn goes two rows to (4,3) beside the pawn on (4,4), which takes it en
        // passant by moving to (5,3).
        Phone.peerMove(game, 6, 3, 4, 3);
        Phone.play(game, 4, 4, 5, 3);
        assertEquals(0, game.squares[5][3].piece);
        assertEquals(6, game.squares[4][3].piece);
        Phone.peerMove(game, 7, 4, 7, 5);
        // These moves pass the turns until the pawn on (6,3) checks the king on (7,4); after the
        // king steps aside the pawn reaches row 7 as a queen.
        Phone.play(game, 1, 0, 3, 0);
        Phone.peerMove(game, 7, 5, 7, 4);
        Phone.play(game, 5, 3, 6, 3);
        Phone.peerMove(game, 7, 4, 7, 5);
        Phone.play(game, 6, 3, 7, 3);
        assertEquals(4, game.squares[7][3].piece);
        assertEquals(1, game.squares[7][3].color);
    }

    @Test
    public void stalemateAndMateShowTheirMessages() {
        ChessGame game = Phone.position(true,
                "........",
                "........",
                "...q....",
                "........",
                "........",
                ".....k..",
                "........",
                "....K...");
        // The queen and king cover every square next to the king on (0,4) without checking it, so
        // this is stalemate.
        Phone.peerMove(game, 5, 3, 2, 3);
        // One more frame runs before the message fields are read.
        Phone.render(game, 0);
        assertTrue(game.showMessage);
        assertEquals(3, game.messageId);
        game = Phone.position(true,
                "....k...",
                "...ppp.p",
                "........",
                "........",
                "........",
                "........",
                "........",
                "R...K...");
        Phone.peerMove(game, 6, 7, 5, 7);
        // The rook reaches row 7 behind the peer's pawns and mates.
        Phone.play(game, 0, 0, 7, 0);
        Phone.render(game, 0);
        assertTrue(game.showMessage);
        assertEquals(1, game.messageId);
    }

    @Test
    public void badPacketsAndIllegalMovesAreIgnored() {
        final ChessGame game = Phone.game(true);
        final byte[] before = game.serialize();
        // Each bad packet must leave the serialized game unchanged: empty, too short, a move out
        // of turn, piece code 7, and a pawn of this side on row 7 or row 0.
        game.receiveData(new byte[0]);
        game.receiveData(new byte[] { 0, 12 });
        // Out of turn: the server is on turn.
        game.receiveData(new byte[] { 0, 12, 28, 0 });
        final byte[] badPiece = Phone.state(false, "....k...", "........", "........", "........", "........", "........", "........", "....K...");
        badPiece[10] = 7;
        game.receiveData(badPiece);
        game.receiveData(Phone.state(false, "....k...", "........", "........", "........", "........", "........", "........", "P...K..."));
        game.receiveData(Phone.state(false, "P...k...", "........", "........", "........", "........", "........", "........", "....K..."));
        Phone.render(game, 0);
        assertArrayEquals(before, game.serialize());
        Phone.play(game, 1, 4, 3, 4);
        // The peer's pawn may not go three rows.
        Phone.peerMove(game, 6, 4, 3, 4);
        assertEquals(0, game.squares[6][4].piece);
        assertFalse(game.localToMove);
    }

    @Test
    public void screenShowsBothPieceSetsTheSidebarAndTheTurnIcon() {
        // For the server and then the client, the bottom-left cell must show this side's color,
        // the top-left one the other color, and (7,135) an empty square.
        for (int side = 0; side < 2; ++side) {
            final ChessGame game = Phone.game(side == 0);
            Phone.render(game, 0);
            final int own = (side == 0) ? 0xFFFFFF : 0;
            assertEquals(own, Phone.pixel(7, 225));
            assertEquals(own ^ 0xFFFFFF, Phone.pixel(7, 15));
            assertEquals(0xEED8B0, Phone.pixel(7, 135));
            // "Beyaz" in white on the server's left, "Siyah" in black on the client's left.
            assertTrue(contains(18, 118, own));
            assertTrue(contains(130, 222, own ^ 0xFFFFFF));
        }
    }

    /**
     * Looks for one pixel of exactly that color from fromX up to toX, over the 13 rows from the
     * sidebar text's top at 246.
     */
    private static boolean contains(final int fromX, final int toX, final int color) {
        for (int x = fromX; x < toX; ++x) {
            for (int y = 246; y < 259; ++y) {
                if ((Phone.pixel(x, y)) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void bigNumberIsExactForWholeNumbersAndPerfectSquares() {
        // sqrt(9) gives 3.000000, which equals 3 once both are normalized.
        final BigNumber three = BigNumber.sqrt(new BigNumber(9L));
        assertEquals(BigNumber.normalize(new BigNumber(3L)), BigNumber.normalize(three));
        // -24 * 10^12 / 3000000 gives -8.000000.
        assertEquals(-8L, new BigNumber(-24L).divide(three).longValue());
        // sqrt(2) is 1.414213, and 8 / 1.414213 is 5.656856, whose whole part is 5.
        assertEquals(5L, new BigNumber(8L).divide(BigNumber.sqrt(new BigNumber(2L))).longValue());
        // -20 / 3 is -6.666666, truncated toward zero, so the whole part is -6, not -7.
        assertEquals(-6L, new BigNumber(-20L).divide(new BigNumber(3L)).longValue());
        // -1 plus 1.000000 is 0.000000, equal to ZERO only after normalize drops its six places.
        assertEquals(BigNumber.ZERO, BigNumber.normalize(new BigNumber(-1L).plus(BigNumber.ONE.divide(BigNumber.ONE))));
        // 35 * 10 * 2 * 2 + 1 is 1401, and 1401 / 200 is 7.005000.
        assertEquals(7L, new BigNumber(35L).times(10L).times(new BigNumber(2L)).multiply(new BigNumber(2L)).plus(1L).divide(new BigNumber(200L)).longValue());
    }
}
