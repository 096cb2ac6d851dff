/*
 * Runs a two-player chess game over a link: it keeps an 8x8 board, builds and filters the moves of
 * the side on turn, applies moves, exchanges single moves and whole-board states as byte packets,
 * and paints the board, cursor and sidebar. Each turn follows one path: generateMoves scans every
 * square and fills the move list together with per-square attack counts, pin codes, the check
 * count and a score; filterLegal then drops moves using exactly that data, so the two must run
 * back to back on the same board. A local fire press goes through clickSquare, which sends the
 * move and sets moveRequested, and a remote move arrives through receiveData and applyRemoteMove,
 * which set the same flag. render then looks the requested move up in moveList, applies it with
 * makeMove, raises moveCount and rebuilds the list before it handles keys and paints. The static
 * side and the localToMove flag, set by newGame or loadState, decide piece images, labels and
 * whose moves addMove keeps.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Networked two-player chess. Each device keeps the board from its own side, so its own pieces are
 * always color 1 on rows 0 and 1 moving up, and localToMove means the local player is on turn.
 * States and moves from the peer arrive rotated by 180 degrees.
 */
public final class ChessGame {
    /**
     * Indexed by piece code (0 pawn to 5 king, 6 empty) and filled by newGame and loadState with
     * 1, 3, 3, 5, 9, 10000 and 0; before either runs every entry reads zero.
     */
    int[] pieceValues;
    /**
     * Indexed [row][col] with row 0 the local back rank. newGame and loadState replace every entry
     * with a new Square, so a reference to a Square held across those calls points at a discarded
     * object.
     */
    Square[][] squares;
    /**
     * Head of the linked move list for the side on turn, rebuilt after each applied move. A null
     * head for the side on turn means it has no move left, which render treats as mate or
     * stalemate.
     */
    Move moveList;
    Move selectedMove;
    /**
     * Makes the next render paint the whole screen and return without reading keys or pending
     * moves.
     */
    public boolean firstPaint;
    /**
     * Once set it stays set until newGame clears it; meanwhile render keeps drawing the result
     * overlay and skips the sidebar.
     */
    public boolean showMessage;
    boolean gameEnded;
    /**
     * Picks the result overlay in render: 1 draws whiteWinsImage, 2 blackWinsImage, 3
     * stalemateImage.
     */
    int messageId;
    GameCanvas canvas;
    /**
     * Sum of positional terms from updateAttackMap and pawn terms from makeMove. clearMoveData
     * zeroes it at every generation, so it only holds what was added since the last generateMoves.
     */
    long score;
    /**
     * Running sum of captured piece values signed by the capturing color, plus the
     * queen-minus-pawn gain of each promotion; for example color -1 taking a rook adds -5.
     */
    long material;
    /**
     * Value of the piece whose moves are being generated. updateAttackMap weights its score terms
     * with it, so generatePieceMoves must set it before marking any square.
     */
    long moveValue;
    /**
     * Appended to move texts in parentheses, but only while showMoveCount is true.
     */
    int moveSuffix;
    /**
     * True when the local side, color 1, is on turn; addMove, addMoveWithFlag and makeMove read it
     * to decide which color may move.
     */
    boolean localToMove;
    /**
     * Half-moves applied so far. render derives the move number as moveCount / 2 + 1 and en
     * passant compares lastMoved stamps with moveCount - 1.
     */
    int moveCount;
    /**
     * Cursor square in board coordinates; row 0 is drawn at the bottom of the screen.
     */
    private short cursorRow;
    private short cursorCol;
    /**
     * From-square of the held piece, or of the mirrored peer move while applyRemoteMove runs.
     */
    int selectedRow;
    int selectedCol;
    /**
     * Destination recorded with moveRequested; render looks up selectedRow/selectedCol to
     * targetRow/targetCol in moveList.
     */
    int targetRow;
    int targetCol;
    /**
     * Index 0 holds the king of color 1 and index 1 the king of color -1. updateAttackMap and
     * isLegal read these, so every king move and every loaded state must keep them current.
     */
    int[] kingRow;
    int[] kingCol;
    /**
     * Number of captures onto a king found by the last generateMoves. isLegal reads it: 1 forces a
     * capture or block, 2 or more leaves only king moves.
     */
    int checkerCount;
    /**
     * Square of the last piece counted in checkerCount; isLegal uses it only when checkerCount is
     * 1.
     */
    int attackerRow;
    int attackerCol;
    /**
     * Set in render when no valid move is ready, so nothing is applied that frame; render clears
     * it again before drawing pieces.
     */
    boolean moveInvalid;
    /**
     * Set by clickSquare or applyRemoteMove and consumed by the next render, which looks the move
     * up again before applying it.
     */
    boolean moveRequested;
    boolean showMoveCount;
    /**
     * True while a local piece is selected; firing again on the same square clears it.
     */
    private boolean pieceHeld;
    /**
     * Static, so shared by every ChessGame. newGame sets 0 for the server and 1 for the client,
     * and loadState takes it from the packet; it picks piece images, labels, check icons and the
     * winner overlay.
     */
    static int side;
    /**
     * Sidebar text of the last peer move and, below, of the last local move, both built in render
     * just before makeMove runs.
     */
    String remoteMoveText;
    String localMoveText;

    /**
     * Sets the cursor to row 1, column 4 and the other fields to starting values. The squares
     * array holds only nulls until newGame or a loaded state fills it, so one of them must run
     * before render paints pieces.
     */
    public ChessGame(final GameCanvas canvas) {
        this.pieceValues = new int[7];
        this.squares = new Square[8][8];
        this.moveList = null;
        this.selectedMove = null;
        this.localToMove = true;
        this.moveCount = 0;
        this.cursorRow = 1;
        this.cursorCol = 4;
        this.pieceHeld = false;
        this.moveInvalid = false;
        this.moveRequested = false;
        this.showMoveCount = false;
        this.remoteMoveText = null;
        this.localMoveText = null;
        this.kingRow = new int[2];
        this.kingCol = new int[2];
        this.checkerCount = 0;
        this.attackerRow = -1;
        this.attackerCol = -1;
        this.loadImageEntry("/z", "font");
        // setupBoard reads canvas.isServer, so newGame works only once this assignment has run.
        this.canvas = canvas;
    }
    
    /**
     * Starts a fresh game: new squares, piece values, the start position from setupBoard, then
     * side, turn and cursor by role, and the first move list. setupBoard sets localToMove to true,
     * so the role branch below has to run after it for the client to start by waiting.
     */
    public final void newGame() {
        this.gameEnded = false;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                this.squares[i][j] = new Square();
            }
        }
        // The king's 10000 makes any king capture outweigh all other material, and empty squares
        // count 0 so a move onto an empty square adds nothing in makeMove.
        this.pieceValues[6] = 0;
        this.pieceValues[0] = 1;
        this.pieceValues[1] = 3;
        this.pieceValues[2] = 3;
        this.pieceValues[3] = 5;
        this.pieceValues[4] = 9;
        this.pieceValues[5] = 10000;
        this.setupBoard();
        this.firstPaint = true;
        this.localMoveText = "";
        this.remoteMoveText = "";
        this.showMessage = false;
        this.messageId = 0;
        // The client also plays color 1 locally but starts with localToMove false, so it waits for
        // the server's first move.
        if (!this.canvas.isServer) {
            ChessGame.side = 1;
            this.localToMove = false;
            this.cursorCol = 4;
            this.selectedRow = 4;
            this.cursorRow = 1;
            this.selectedCol = 1;
            System.out.println("-------------[CLIENT]-------------");
        }
        else {
            // The server starts on turn and draws with drawBoard, its color 1 pieces in the white
            // set.
            ChessGame.side = 0;
            this.localToMove = true;
            this.cursorCol = 4;
            this.selectedRow = 4;
            this.cursorRow = 1;
            this.selectedCol = 1;
            System.out.println("-------------[SERVER]-------------");
        }
        // addMove keeps only moves of the side localToMove names, so the server gets its own
        // opening moves and the client gets the server's.
        this.moveList = this.generateMoves();
    }
    
    /**
     * Scans all 64 squares row by row, passing one list through generatePieceMoves so every new
     * Move is built on the moves found before it. clearMoveData must run first because attack
     * counts, pins, the check count and the score only accumulate during the scan.
     */
    private Move generateMoves() {
        Move move = null;
        this.clearMoveData();
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                move = this.generatePieceMoves(i, j, move);
            }
        }
        return move;
    }
    
    /**
     * Resets only the per-turn data; pieces, colors, lastMoved and material stay. Without it,
     * attack counts from earlier positions would keep kings off squares that are now free.
     */
    private void clearMoveData() {
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                this.squares[i][j].attacks[0] = 0;
                this.squares[i][j].attacks[1] = 0;
                this.squares[i][j].pin = 0;
            }
        }
        this.score = 0L;
        this.checkerCount = 0;
    }
    
    // Layout: [0] = 1 (state packet), [1..64] = board seen from the other side
    // (piece in the low bits, 0x80 = black, 0x40 = white), [65] = side and turn flags.
    public final byte[] serialize() {
        System.out.println("eski_oyun_data g\u00f6nderiliyor");
        final byte[] data = new byte[66];
        // Tells the peer its side: 1 & (1 - side) gives 1 when side is 0 and 0 when side is 1, so
        // the receiver loads the opposite side.
        data[65] = (byte)(1 & 1 - ChessGame.side);
        // Bit 2 carries the local turn flag; loadState reads it inverted, so the receiver is on
        // turn exactly when the sender is not.
        data[65] |= this.localToMove ? 2 : 0;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                // Reads squares[7 - i][7 - j], so byte 1 (i 0, j 0) holds this board's square
                // (7,7); the receiver stores it at its own (0,0) with no further turning.
                final Square square = this.squares[7 - i][7 - j];
                data[1 + i * 8 + j] = (byte)square.piece;
                // The sender's color -1 gets 0x80, which loadState turns into color 1, and color 1
                // gets 0x40, which becomes -1; each side's pieces thus arrive as the receiver's
                // own or opposing pieces.
                if (square.color == -1) {
                    data[1 + i * 8 + j] |= -128;
                }
                else {
                    // A color other than 1 or -1 leaves both flag bits clear.
                    if (square.color != 1) {
                        continue;
                    }
                    data[1 + i * 8 + j] |= 64;
                }
            }
        }
        // The leading 1 lets receiveData tell a full state from a move packet, which starts with
        // 0.
        data[0] = 1;
        return data;
    }
    
    /**
     * Rebuilds the board from a 66-byte state that the sender already turned: fresh squares and
     * setupBoard give defaults for counters, lastMoved and king coordinates, then every square's
     * piece and color come from the packet. receiveData calls it only after isValidState, which
     * keeps piece codes within pieceValues.
     */
    private void loadState(final byte[] data) {
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                this.squares[i][j] = new Square();
            }
        }
        this.pieceValues[6] = 0;
        this.pieceValues[0] = 1;
        this.pieceValues[1] = 3;
        this.pieceValues[2] = 3;
        this.pieceValues[3] = 5;
        this.pieceValues[4] = 9;
        this.pieceValues[5] = 10000;
        this.setupBoard();
        for (int k = 0; k < 8; ++k) {
            for (int l = 0; l < 8; ++l) {
                // Only the low five bits carry the piece code; for example 0x43 gives piece 3, a
                // rook, with the 0x40 flag set.
                this.squares[k][l].piece = (data[1 + k * 8 + l] & 0x1F);
                // 0x80 marks the receiver's own pieces and 0x40 the opposing ones; a byte with
                // neither flag keeps the color setupBoard gave that square.
                if ((data[1 + k * 8 + l] & 0x80) != 0x0) {
                    this.squares[k][l].color = 1;
                }
                else {
                    if ((data[1 + k * 8 + l] & 0x40) == 0x0) {
                        continue;
                    }
                    this.squares[k][l].color = -1;
                }
            }
        }
        // setupBoard put the kings on their start squares; the check-block test and the scoring
        // read where they stand in the loaded board.
        for (int k = 0; k < 8; ++k) {
            for (int l = 0; l < 8; ++l) {
                if (this.squares[k][l].piece == 5) {
                    // Index 0 takes the king of color 1 and index 1 the other, matching how
                    // isLegal and updateAttackMap index kingRow.
                    this.kingRow[(this.squares[k][l].color > 0) ? 0 : 1] = k;
                    this.kingCol[(this.squares[k][l].color > 0) ? 0 : 1] = l;
                }
            }
        }
        // Bit 0 is the side the sender chose for this device; bit 1 set means the sender was on
        // turn, so this device is not.
        ChessGame.side = (data[65] & 0x1);
        this.localToMove = ((data[65] & 0x2) == 0x0);
        // Generation runs only after kings, side and turn are final because addMove and
        // updateAttackMap read them; filterLegal follows at once since it relies on the attack,
        // pin and check data of this same pass.
        this.moveList = this.generateMoves();
        this.moveList = this.filterLegal(this.moveList);
        // Each accepted state is followed by canvas.persistence.save().
        this.canvas.persistence.save();
    }
    
    // Piece codes: 0 pawn, 1 knight, 2 bishop, 3 rook, 4 queen, 5 king, 6 empty.
    private void setupBoard() {
        for (int i = 0; i < 8; ++i) {
            this.squares[1][i].piece = 0;
            this.squares[1][i].color = 1;
            this.squares[6][i].piece = 0;
            this.squares[6][i].color = -1;
            // Rows 2 to 5 become empty; their color fields are left as they were.
            for (int j = 2; j < 6; ++j) {
                this.squares[j][i].piece = 6;
            }
            this.squares[0][i].color = 1;
            this.squares[7][i].color = -1;
        }
        this.squares[0][0].piece = 3;
        this.squares[7][0].piece = 3;
        this.squares[0][1].piece = 1;
        this.squares[7][1].piece = 1;
        this.squares[0][2].piece = 2;
        this.squares[7][2].piece = 2;
        // The client's board is the server's turned by 180 degrees, so the queen and king columns
        // swap: the server's king on column 4 stands at column 7 - 4 = 3 on the client.
        if (this.canvas.isServer) {
            this.squares[0][3].piece = 4;
            this.squares[7][3].piece = 4;
            this.squares[0][4].piece = 5;
            this.squares[7][4].piece = 5;
        }
        else {
            this.squares[0][3].piece = 5;
            this.squares[7][3].piece = 5;
            this.squares[0][4].piece = 4;
            this.squares[7][4].piece = 4;
        }
        this.squares[0][5].piece = 2;
        this.squares[7][5].piece = 2;
        this.squares[0][6].piece = 1;
        this.squares[7][6].piece = 1;
        this.squares[0][7].piece = 3;
        this.squares[7][7].piece = 3;
        // lastMoved 0 marks a piece as unmoved, which the castling test in generatePieceMoves
        // relies on.
        for (int k = 0; k < 8; ++k) {
            for (int l = 0; l < 8; ++l) {
                this.squares[l][k].lastMoved = 0;
                this.squares[l][k].attacks[0] = 0;
                this.squares[l][k].attacks[1] = 0;
                this.squares[l][k].pin = 0;
            }
        }
        this.moveCount = 0;
        // King coordinates must match the columns chosen above, or the check and score logic would
        // look at empty squares.
        this.kingRow[0] = 0;
        this.kingCol[0] = this.canvas.isServer ? 4 : 3;
        this.kingRow[1] = 7;
        this.kingCol[1] = this.canvas.isServer ? 4 : 3;
        // Callers that need another turn flag, such as newGame for the client or loadState, set it
        // after this call.
        this.localToMove = true;
        this.checkerCount = 0;
        this.material = 0L;
        this.moveSuffix = 0;
        this.score = 0L;
    }
    
    /**
     * Keeps a move only when its piece belongs to the side on turn: with localToMove true color -1
     * is dropped, otherwise color 1. The returned Move is built on the given list and becomes its
     * new head; a null list starts a new one.
     */
    private Move addMove(final int fromRow, final int fromCol, final int toRow, final int toCol, final Move moves) {
        final int color = this.squares[fromRow][fromCol].color;
        if ((this.localToMove && color == -1) || (!this.localToMove && color == 1)) {
            return moves;
        }
        return (moves == null) ? new Move(fromRow, fromCol, toRow, toCol) : new Move(fromRow, fromCol, toRow, toCol, moves);
    }
    
    /**
     * Same ownership test as addMove for a move carrying a flag; generatePieceMoves passes +1 or
     * -1 for en passant, the column offset of the captured pawn, which makeMove reads.
     */
    private Move addMoveWithFlag(final int fromRow, final int fromCol, final int toRow, final int toCol, final int flag, final Move moves) {
        final int color = this.squares[fromRow][fromCol].color;
        if ((this.localToMove && color == -1) || (!this.localToMove && color == 1)) {
            return moves;
        }
        return (moves == null) ? new Move(fromRow, fromCol, toRow, toCol, flag) : new Move(fromRow, fromCol, toRow, toCol, flag, moves);
    }
    
    // Like addMove, but records the attacker when the target square holds a king.
    private Move addCheckMove(final int fromRow, final int fromCol, final int toRow, final int toCol, final Move moves) {
        // The king capture is counted before addMove filters by color, so the pieces of the side
        // not on turn still raise checkerCount; with two checkers the later one's square
        // overwrites the first.
        if (this.squares[toRow][toCol].piece == 5) {
            ++this.checkerCount;
            this.attackerRow = fromRow;
            this.attackerCol = fromCol;
        }
        return this.addMove(fromRow, fromCol, toRow, toCol, moves);
    }
    
    // Sliding scans keep going past the first enemy piece only to detect a pin
    // against the enemy king; pin codes: 1 row, 2 column, 3 diagonal, 4 anti-diagonal.
    private Move generatePieceMoves(final int row, final int col, Move moves) {
        // Square of the first enemy piece met in the current direction, which becomes pinned if
        // the enemy king stands behind it.
        int pinnedRow = 0;
        int pinnedCol = 0;
        // color is +1 or -1 and doubles as the pawn's row step.
        final int color = this.squares[row][col].color;
        // An empty square reads pieceValues[6], which is 0, and matches no case below, so it adds
        // nothing.
        this.moveValue = this.pieceValues[this.squares[row][col].piece];
        switch (this.squares[row][col].piece) {
            case 0: {
                // Pawns step toward higher rows for color 1 and lower rows for -1. makeMove
                // promotes on the far row and isValidState rejects pawns on rows 0 and 7, so row +
                // color stays on the board.
                if (this.squares[row + color][col].piece == 6) {
                    moves = this.addMove(row, col, row + color, col, moves);
                    // The two-step advance is nested in the one-step test, so it needs the start
                    // row (1 or 6) and both squares in front empty.
                    if (((color == 1 && row == 1) || (color == -1 && row == 6)) && this.squares[row + 2 * color][col].piece == 6) {
                        moves = this.addMove(row, col, row + 2 * color, col, moves);
                    }
                }
                if (col < 7) {
                    // A diagonal move needs a piece of another color there, but the square is
                    // marked attacked in any case, which keeps the enemy king from stepping there
                    // or taking a defended piece.
                    if (this.squares[row + color][col + 1].piece != 6 && this.squares[row + color][col + 1].color != color) {
                        moves = this.addCheckMove(row, col, row + color, col + 1, moves);
                    }
                    this.updateAttackMap(row + color, col + 1, color);
                    // en passant
                    if ((row == 3 || row == 4) && this.squares[row + 2 * color][col + 1].lastMoved == this.moveCount - 1 && this.squares[row][col + 1].lastMoved == this.moveCount - 1 && this.squares[row][col + 1].piece == 0 && this.squares[row][col + 1].color != color) {
                        // Flag +1 tells makeMove to remove the pawn at column col + 1 on this
                        // pawn's start row.
                        moves = this.addMoveWithFlag(row, col, row + color, col + 1, 1, moves);
                        this.updateAttackMap(row + color, col + 1, color);
                        this.updateAttackMap(row, col + 1, color);
                    }
                }
                if (col > 0) {
                    if (this.squares[row + color][col - 1].piece != 6 && this.squares[row + color][col - 1].color != color) {
                        moves = this.addCheckMove(row, col, row + color, col - 1, moves);
                    }
                    this.updateAttackMap(row + color, col - 1, color);
                    if ((row == 3 || row == 4) && this.squares[row + 2 * color][col - 1].lastMoved == this.moveCount - 1 && this.squares[row][col - 1].lastMoved == this.moveCount - 1 && this.squares[row][col - 1].piece == 0 && this.squares[row][col - 1].color != color) {
                        // Flag -1 points makeMove at the captured pawn on column col - 1.
                        moves = this.addMoveWithFlag(row, col, row + color, col - 1, -1, moves);
                        this.updateAttackMap(row + color, col - 1, color);
                        this.updateAttackMap(row, col - 1, color);
                    }
                }
                break;
            }
            // Knight: canStepTo rejects off-board targets, marks every on-board target as attacked
            // and allows it when empty or holding another color.
            case 1: {
                if (this.canStepTo(row + 2, col + 1, color)) {
                    moves = this.addCheckMove(row, col, row + 2, col + 1, moves);
                }
                if (this.canStepTo(row + 2, col - 1, color)) {
                    moves = this.addCheckMove(row, col, row + 2, col - 1, moves);
                }
                if (this.canStepTo(row + 1, col + 2, color)) {
                    moves = this.addCheckMove(row, col, row + 1, col + 2, moves);
                }
                if (this.canStepTo(row + 1, col - 2, color)) {
                    moves = this.addCheckMove(row, col, row + 1, col - 2, moves);
                }
                if (this.canStepTo(row - 1, col + 2, color)) {
                    moves = this.addCheckMove(row, col, row - 1, col + 2, moves);
                }
                if (this.canStepTo(row - 1, col - 2, color)) {
                    moves = this.addCheckMove(row, col, row - 1, col - 2, moves);
                }
                if (this.canStepTo(row - 2, col + 1, color)) {
                    moves = this.addCheckMove(row, col, row - 2, col + 1, moves);
                }
                if (this.canStepTo(row - 2, col - 1, color)) {
                    moves = this.addCheckMove(row, col, row - 2, col - 1, moves);
                }
                break;
            }
            case 2:
            case 4: {
                // Up-right diagonal. Before any enemy piece each square is marked attacked and
                // offered as a move; after the first enemy piece nothing more is marked or offered
                // and the scan only looks for the enemy king behind it.
                boolean foundUpRight = false;
                int i = 1;
                while (i < 8 && isOnBoard(row + i, col + i)) {
                    final Square square = this.squares[row + i][col + i];
                    if (!foundUpRight) {
                        this.updateAttackMap(row + i, col + i, color);
                        if (square.color != color || square.piece == 6) {
                            moves = this.addCheckMove(row, col, row + i, col + i, moves);
                        }
                        if (square.color == color && square.piece != 6) {
                            break;
                        }
                    }
                    if (square.piece != 6) {
                        if (square.color == color) {
                            break;
                        }
                        if (foundUpRight) {
                            // Enemy piece followed by the enemy king with only empty squares
                            // between: the remembered piece may then move only along this
                            // diagonal, code 3.
                            if (square.piece == 5) {
                                this.squares[pinnedRow][pinnedCol].pin = 3;
                            }
                            break;
                        }
                        else {
                            // A king met directly also gets the square behind it marked, so it
                            // cannot escape by stepping back along the same line.
                            if (square.piece == 5) {
                                this.attackIfOnBoard(row + i + 1, col + i + 1, color);
                                break;
                            }
                            // Example: a bishop on (0,0), an enemy knight on (2,2) and the enemy
                            // king on (4,4): (1,1) and (2,2) are marked and offered, (3,3) is
                            // passed over, and (4,4) sets the knight's pin to 3.
                            foundUpRight = true;
                            pinnedRow = row + i;
                            pinnedCol = col + i;
                        }
                    }
                    ++i;
                }
                // Down-left lies on the same diagonal, so a pin found here also gets code 3, whose
                // moves keep fromRow - toRow equal to fromCol - toCol.
                boolean foundDownLeft = false;
                int j = 1;
                while (j < 8 && isOnBoard(row - j, col - j)) {
                    final Square square = this.squares[row - j][col - j];
                    if (!foundDownLeft) {
                        this.updateAttackMap(row - j, col - j, color);
                        if (square.color != color || square.piece == 6) {
                            moves = this.addCheckMove(row, col, row - j, col - j, moves);
                        }
                        if (square.color == color && square.piece != 6) {
                            break;
                        }
                    }
                    if (square.piece != 6) {
                        if (square.color == color) {
                            break;
                        }
                        if (foundDownLeft) {
                            if (square.piece == 5) {
                                this.squares[pinnedRow][pinnedCol].pin = 3;
                            }
                            break;
                        }
                        else {
                            if (square.piece == 5) {
                                this.attackIfOnBoard(row - j - 1, col - j - 1, color);
                                break;
                            }
                            pinnedRow = row - j;
                            pinnedCol = col - j;
                            foundDownLeft = true;
                        }
                    }
                    ++j;
                }
                // Up-left and down-right share pin code 4, whose moves keep fromRow - toRow equal
                // to toCol - fromCol.
                boolean foundUpLeft = false;
                int k = 1;
                while (k < 8 && isOnBoard(row + k, col - k)) {
                    final Square square = this.squares[row + k][col - k];
                    if (!foundUpLeft) {
                        this.updateAttackMap(row + k, col - k, color);
                        if (square.color != color || square.piece == 6) {
                            moves = this.addCheckMove(row, col, row + k, col - k, moves);
                        }
                        if (square.color == color && square.piece != 6) {
                            break;
                        }
                    }
                    if (square.piece != 6) {
                        if (square.color == color) {
                            break;
                        }
                        if (foundUpLeft) {
                            if (square.piece == 5) {
                                this.squares[pinnedRow][pinnedCol].pin = 4;
                            }
                            break;
                        }
                        else {
                            if (square.piece == 5) {
                                this.attackIfOnBoard(row + k + 1, col - k - 1, color);
                                break;
                            }
                            pinnedRow = row + k;
                            pinnedCol = col - k;
                            foundUpLeft = true;
                        }
                    }
                    ++k;
                }
                boolean foundDownRight = false;
                int l = 1;
                while (l < 8 && isOnBoard(row - l, col + l)) {
                    final Square square = this.squares[row - l][col + l];
                    if (!foundDownRight) {
                        this.updateAttackMap(row - l, col + l, color);
                        if (square.color != color || square.piece == 6) {
                            moves = this.addCheckMove(row, col, row - l, col + l, moves);
                        }
                        if (square.color == color && square.piece != 6) {
                            break;
                        }
                    }
                    if (square.piece != 6) {
                        if (square.color == color) {
                            break;
                        }
                        if (foundDownRight) {
                            if (square.piece == 5) {
                                this.squares[pinnedRow][pinnedCol].pin = 4;
                            }
                            break;
                        }
                        else {
                            if (square.piece == 5) {
                                this.attackIfOnBoard(row - l - 1, col + l + 1, color);
                                break;
                            }
                            pinnedRow = row - l;
                            pinnedCol = col + l;
                            foundDownRight = true;
                        }
                    }
                    ++l;
                }
                // A bishop stops after the diagonals; a queen falls through into the rook scans
                // below.
                if (this.squares[row][col].piece == 2) {
                    break;
                }
            }
            // the queen falls through to the straight-line scans
            case 3: {
                // Straight scans follow the same steps as the diagonal ones; vertical lines pin
                // with code 2 and horizontal ones with code 1.
                boolean foundUp = false;
                int up = 1;
                while (up < 8 && isOnBoard(row + up, col)) {
                    final Square square = this.squares[row + up][col];
                    if (!foundUp) {
                        this.updateAttackMap(row + up, col, color);
                        if (square.color != color || square.piece == 6) {
                            moves = this.addCheckMove(row, col, row + up, col, moves);
                        }
                        if (square.color == color && square.piece != 6) {
                            break;
                        }
                    }
                    if (square.piece != 6) {
                        if (square.color == color) {
                            break;
                        }
                        if (foundUp) {
                            if (square.piece == 5) {
                                this.squares[pinnedRow][pinnedCol].pin = 2;
                            }
                            break;
                        }
                        else {
                            if (square.piece == 5) {
                                this.attackIfOnBoard(row + up + 1, col, color);
                                break;
                            }
                            pinnedRow = row + up;
                            pinnedCol = col;
                            foundUp = true;
                        }
                    }
                    ++up;
                }
                boolean foundDown = false;
                int down = 1;
                while (down < 8 && isOnBoard(row - down, col)) {
                    final Square square = this.squares[row - down][col];
                    if (!foundDown) {
                        this.updateAttackMap(row - down, col, color);
                        if (square.color != color || square.piece == 6) {
                            moves = this.addCheckMove(row, col, row - down, col, moves);
                        }
                        if (square.color == color && square.piece != 6) {
                            break;
                        }
                    }
                    if (square.piece != 6) {
                        if (square.color == color) {
                            break;
                        }
                        if (foundDown) {
                            if (square.piece == 5) {
                                this.squares[pinnedRow][pinnedCol].pin = 2;
                            }
                            break;
                        }
                        else {
                            if (square.piece == 5) {
                                this.attackIfOnBoard(row - down - 1, col, color);
                                break;
                            }
                            pinnedRow = row - down;
                            pinnedCol = col;
                            foundDown = true;
                        }
                    }
                    ++down;
                }
                boolean foundLeft = false;
                int left = 1;
                while (left < 8 && isOnBoard(row, col - left)) {
                    final Square square = this.squares[row][col - left];
                    if (!foundLeft) {
                        this.updateAttackMap(row, col - left, color);
                        if (square.color != color || square.piece == 6) {
                            moves = this.addCheckMove(row, col, row, col - left, moves);
                        }
                        if (square.color == color && square.piece != 6) {
                            break;
                        }
                    }
                    if (square.piece != 6) {
                        if (square.color == color) {
                            break;
                        }
                        if (foundLeft) {
                            if (square.piece == 5) {
                                this.squares[pinnedRow][pinnedCol].pin = 1;
                            }
                            break;
                        }
                        else {
                            if (square.piece == 5) {
                                this.attackIfOnBoard(row, col - left - 1, color);
                                break;
                            }
                            pinnedRow = row;
                            pinnedCol = col - left;
                            foundLeft = true;
                        }
                    }
                    ++left;
                }
                boolean foundRight = false;
                int right = 1;
                while (right < 8 && isOnBoard(row, col + right)) {
                    final Square square = this.squares[row][col + right];
                    if (!foundRight) {
                        this.updateAttackMap(row, col + right, color);
                        if (square.color != color || square.piece == 6) {
                            moves = this.addCheckMove(row, col, row, col + right, moves);
                        }
                        if (square.color == color && square.piece != 6) {
                            break;
                        }
                    }
                    if (square.piece != 6) {
                        if (square.color == color) {
                            break;
                        }
                        if (foundRight) {
                            if (square.piece == 5) {
                                this.squares[pinnedRow][pinnedCol].pin = 1;
                            }
                            break;
                        }
                        else {
                            if (square.piece == 5) {
                                this.attackIfOnBoard(row, col + right + 1, color);
                                break;
                            }
                            pinnedRow = row;
                            pinnedCol = col + right;
                            foundRight = true;
                        }
                    }
                    ++right;
                }
                break;
            }
            // King steps: canStepTo marks all eight neighbours as attacked by this king, which
            // keeps the two kings from standing side by side.
            case 5: {
                if (this.canStepTo(row + 1, col + 1, color)) {
                    moves = this.addCheckMove(row, col, row + 1, col + 1, moves);
                }
                if (this.canStepTo(row, col + 1, color)) {
                    moves = this.addCheckMove(row, col, row, col + 1, moves);
                }
                if (this.canStepTo(row - 1, col + 1, color)) {
                    moves = this.addCheckMove(row, col, row - 1, col + 1, moves);
                }
                if (this.canStepTo(row + 1, col, color)) {
                    moves = this.addCheckMove(row, col, row + 1, col, moves);
                }
                if (this.canStepTo(row - 1, col, color)) {
                    moves = this.addCheckMove(row, col, row - 1, col, moves);
                }
                if (this.canStepTo(row + 1, col - 1, color)) {
                    moves = this.addCheckMove(row, col, row + 1, col - 1, moves);
                }
                if (this.canStepTo(row, col - 1, color)) {
                    moves = this.addCheckMove(row, col, row, col - 1, moves);
                }
                if (this.canStepTo(row - 1, col - 1, color)) {
                    moves = this.addCheckMove(row, col, row - 1, col - 1, moves);
                }
                // castling while king and rook are unmoved and the squares between are empty
                if (this.squares[row][col].lastMoved == 0) {
                    // For the server's king on column 4 this needs columns 3, 2 and 1 empty and
                    // the column 0 rook unmoved; for the client's king on column 3 the column 1
                    // test repeats the col - 2 test.
                    if (this.squares[row][0].lastMoved == 0 && this.squares[row][col - 1].piece == 6 && this.squares[row][col - 2].piece == 6 && this.squares[row][1].piece == 6) {
                        moves = this.addMove(row, col, row, col - 2, moves);
                    }
                    // A king on column 4 tests columns 5, 6 and 6 again; one on column 3 tests 4,
                    // 5 and 6. Castling goes through addMove, so it neither marks squares nor
                    // counts as check; isLegal adds the attack and check tests.
                    if (this.squares[row][7].lastMoved == 0 && this.squares[row][col + 1].piece == 6 && this.squares[row][col + 2].piece == 6 && this.squares[row][6].piece == 6) {
                        moves = this.addMove(row, col, row, col + 2, moves);
                    }
                }
                break;
            }
        }
        return moves;
    }
    
    // Marks the square as attacked by the given side and adds positional terms to the score.
    private void updateAttackMap(final int row, final int col, final int color) {
        // attacks[0] counts attackers of color 1 and attacks[1] of color -1. Squares holding a
        // piece of the same color are counted too, which is how isLegal keeps kings from taking
        // defended pieces.
        this.squares[row][col].attacks[(color > 0) ? 0 : 1]++;
        // The score terms below are built with BigNumber from the row and column, each scaled by
        // 35 * 10, the moving piece's moveValue and moveCount + 1; color 1 adds to score and color
        // -1 subtracts.
        final BigNumber rowWeight = BigNumber.normalize(new BigNumber(35L).times(10L).times(new BigNumber(row)));
        final BigNumber colWeight = BigNumber.normalize(new BigNumber(35L).times(10L).times(new BigNumber(col)));
        if (color > 0) {
            this.score += new BigNumber(20L).divide(rowWeight.multiply(colWeight).plus(this.moveValue).plus(this.moveCount + 1)).longValue();
        }
        else {
            this.score += new BigNumber(-20L).divide(rowWeight.multiply(colWeight).plus(this.moveValue).plus(this.moveCount + 1)).longValue();
        }
        final int enemyKing = (color > 0) ? 1 : 0;
        // Offsets to the enemy king plus one; a zero result is replaced by ONE below so the
        // divisions never divide by zero.
        BigNumber rowDistance = BigNumber.normalize(new BigNumber(this.kingRow[enemyKing] - row).plus(new BigNumber(1L)));
        BigNumber colDistance = BigNumber.normalize(new BigNumber(this.kingCol[enemyKing] - col).plus(new BigNumber(1L)));
        if (colDistance.equals(BigNumber.ZERO)) {
            colDistance = BigNumber.ONE;
        }
        if (rowDistance.equals(BigNumber.ZERO)) {
            rowDistance = BigNumber.ONE;
        }
        if (color > 0) {
            this.score += new BigNumber(1L).divide(rowDistance).divide(colDistance).times(this.moveValue).longValue();
        }
        else {
            this.score += new BigNumber(-1L).divide(rowDistance).divide(colDistance).times(this.moveValue).longValue();
        }
    }
    
    /**
     * Rows and columns 0 through 7 count as on the board.
     */
    private static boolean isOnBoard(final int row, final int col) {
        return!(row > 7 || row < 0 || col > 7 || col < 0);
    }
    
    /**
     * Off-board targets return false before anything is marked; an on-board target is marked
     * attacked even when a piece of the same color stands on it, then allowed when empty or
     * holding another color.
     */
    private boolean canStepTo(final int row, final int col, final int color) {
        if (row > 7 || row < 0 || col > 7 || col < 0) {
            return false;
        }
        this.updateAttackMap(row, col, color);
        return this.squares[row][col].piece == 6 || this.squares[row][col].color != color;
    }
    
    /**
     * Marks the square behind a king on a slider's line, but only when that square exists.
     */
    private void attackIfOnBoard(final int row, final int col, final int color) {
        if (row > 7 || row < 0 || col > 7 || col < 0) {
            return;
        }
        this.updateAttackMap(row, col, color);
    }
    
    /**
     * Judges one generated move from the attack counts, pins, checkerCount and attacker square of
     * the same generateMoves pass, so its answer is only valid until the board changes again.
     */
    private boolean isLegal(final Move move) {
        final int fromRow = move.fromRow;
        final int fromCol = move.fromCol;
        final int toRow = move.toRow;
        final int toCol = move.toCol;
        // A pinned piece may move only along its pin line; for example pin 3 at (2,2) allows
        // (3,3), since 2 - 3 equals 2 - 3, but not (3,1). Codes outside 0 to 4 reject the move.
        switch (this.squares[fromRow][fromCol].pin) {
            case 1: {
                if (fromRow != toRow) {
                    return false;
                }
                break;
            }
            case 2: {
                if (fromCol != toCol) {
                    return false;
                }
                break;
            }
            case 3: {
                if (fromRow - toRow != fromCol - toCol) {
                    return false;
                }
                break;
            }
            case 4: {
                if (fromRow - toRow != toCol - fromCol) {
                    return false;
                }
                break;
            }
            case 0: {
                break;
            }
            default: {
                return false;
            }
        }
        // own indexes the moving side in attacks and kingRow; opponent is the other index, 1 -
        // own.
        final int own = (this.squares[fromRow][fromCol].color > 0) ? 0 : 1;
        // own is the moving side's index into attacks and kingRow, opponent the other side's.
        final int opponent = Math.abs(1 - own);
        // A king may never enter a square the opponent attacks, which also bars taking a defended
        // piece.
        if (this.squares[fromRow][fromCol].piece == 5) {
            if (this.squares[toRow][toCol].attacks[opponent] > 0) {
                return false;
            }
            // Castling also needs the passed square free of attack and the king not in check; the
            // landing square was tested just above.
            if (toCol - fromCol == 2) {
                if (this.squares[toRow][fromCol + 1].attacks[opponent] > 0) {
                    return false;
                }
                if (this.checkerCount > 0) {
                    return false;
                }
            }
            if (toCol - fromCol == -2) {
                if (this.squares[toRow][fromCol - 1].attacks[opponent] > 0) {
                    return false;
                }
                if (this.checkerCount > 0) {
                    return false;
                }
            }
            // A king move that passed these tests is accepted while in check, in single or double
            // check, without the block test below.
            if (this.checkerCount > 0) {
                return true;
            }
        }
        // In single check a move must capture the checker or block the line to the king.
        if (this.checkerCount == 1) {
            // Capturing the only checker resolves the check whatever piece makes the capture.
            if (toRow == this.attackerRow && toCol == this.attackerCol) {
                return true;
            }
            // Example: attacker on (0,0) and king on (4,4) give king deltas 4 and 4; a move to
            // (2,2) gives 2 and 2, the same direction after scaling each delta by 8 over the
            // length and no farther than the king, so it blocks, while (2,3) fails the direction
            // test.
            final int kingDeltaRow = this.kingRow[own] - this.attackerRow;
            final int kingDeltaCol = this.kingCol[own] - this.attackerCol;
            final int moveDeltaRow = toRow - this.attackerRow;
            final int moveDeltaCol = toCol - this.attackerCol;
            final BigNumber kingDistance = BigNumber.sqrt(new BigNumber(kingDeltaRow * kingDeltaRow + kingDeltaCol * kingDeltaCol));
            final BigNumber moveDistance = BigNumber.sqrt(new BigNumber(moveDeltaRow * moveDeltaRow + moveDeltaCol * moveDeltaCol));
            return new BigNumber(8 * kingDeltaRow).divide(kingDistance).longValue() == new BigNumber(8 * moveDeltaRow).divide(moveDistance).longValue() && new BigNumber(8 * kingDeltaCol).divide(kingDistance).longValue() == new BigNumber(8 * moveDeltaCol).divide(moveDistance).longValue() && Math.abs(moveDeltaRow) <= Math.abs(kingDeltaRow) && Math.abs(moveDeltaCol) <= Math.abs(kingDeltaCol);
        }
        // With no check any move that passed the pin test is kept; with two or more checkers every
        // non-king move fails here.
        return this.checkerCount <= 1;
    }
    
    /**
     * Unlinks illegal moves in place and returns the new head; previous trails the last kept move
     * so a removal links around the dropped one. Example: for A (illegal), B, C (illegal) the head
     * becomes B and B.next becomes C's next. An all-illegal list returns null.
     */
    private Move filterLegal(Move head) {
        Move previous;
        for (Move move = previous = head; move != null; move = move.next) {
            if (!this.isLegal(move)) {
                if (head == move) {
                    head = move.next;
                    previous = move.next;
                }
                else {
                    previous.next = move.next;
                }
            }
            else if (head != move) {
                previous = move;
            }
        }
        return head;
    }
    
    /**
     * Linear search returning the first move with the same four coordinates, or null. The flag is
     * not compared, so an en passant move is found by its squares and keeps the flag generation
     * gave it.
     */
    private static Move findMove(final int fromRow, final int fromCol, final int toRow, final int toCol, Move move) {
        while (move != null) {
            if (move.toRow == toRow && move.toCol == toCol && move.fromRow == fromRow && move.fromCol == fromCol) {
                return move;
            }
            move = move.next;
        }
        return null;
    }
    
    /**
     * Applies a move found in moveList, updating material, score, king coordinates, lastMoved and
     * the turn flag. A move whose piece belongs to the side not on turn returns early and leaves
     * the turn unchanged.
     */
    private void makeMove(final Move move) {
        final int toRow = move.toRow;
        final int toCol = move.toCol;
        final int fromRow = move.fromRow;
        final int fromCol = move.fromCol;
        final int color = this.squares[fromRow][fromCol].color;
        if ((this.localToMove && color == -1) || (!this.localToMove && color == 1)) {
            return;
        }
        if (this.squares[fromRow][fromCol].piece == 5) {
            // Castling is recognised only by the king moving two columns. The rook jumps from
            // column 7 or column 0 to the square the king passes, on the king's row.
            if (toCol - fromCol == 2) {
                // Example: the server's king from column 4 to 6 puts the column 7 rook on column
                // 5, the square between.
                this.squares[toRow][(fromCol + toCol) / 2].piece = this.squares[toRow][7].piece;
                this.squares[toRow][(fromCol + toCol) / 2].color = this.squares[toRow][7].color;
                this.squares[toRow][7].piece = 6;
            }
            if (toCol - fromCol == -2) {
                // Example: the server's king from column 4 to 2 puts the column 0 rook on column
                // 3.
                this.squares[toRow][(fromCol + toCol) / 2].piece = this.squares[toRow][0].piece;
                this.squares[toRow][(fromCol + toCol) / 2].color = this.squares[toRow][0].color;
                this.squares[toRow][0].piece = 6;
            }
            // Keeps the king coordinates current for updateAttackMap and isLegal.
            this.kingRow[(color > 0) ? 0 : 1] = toRow;
            this.kingCol[(color > 0) ? 0 : 1] = toCol;
        }
        // Adds the captured piece's value signed by the mover; color -1 taking a knight adds -3,
        // and an empty target adds pieceValues[6], which is 0.
        this.material += color * this.pieceValues[this.squares[toRow][toCol].piece];
        if (this.squares[toRow][toCol].piece == 0) {
            // Taking a pawn adds 5 times the color times the squared row (7 minus the row for
            // color -1), times 100, to the score.
            this.score += new BigNumber(color * 5 * ((color > 0) ? (toRow * toRow) : ((7 - toRow) * (7 - toRow)))).times(100L).longValue();
        }
        // en passant: the captured pawn stands beside the start square
        if (move.flag != 0) {
            // The en passant victim is always a pawn, so one pawn value is added; the score term
            // uses fromRow because the victim stands on the mover's start row.
            this.material += color * this.pieceValues[0];
            this.score += new BigNumber(color * 5 * ((color > 0) ? (fromRow * fromRow) : ((7 - fromRow) * (7 - fromRow)))).times(100L).longValue();
        }
        // The piece moves with its color, and both squares get lastMoved set to the current
        // moveCount, which the en passant test compares with moveCount - 1 after render raises the
        // count.
        this.squares[toRow][toCol].piece = this.squares[fromRow][fromCol].piece;
        this.squares[toRow][toCol].color = color;
        this.squares[toRow][toCol].lastMoved = this.moveCount;
        this.squares[fromRow][fromCol].piece = 6;
        this.squares[fromRow][fromCol].lastMoved = this.moveCount;
        // For en passant this clears the victim beside the start square; with flag 0 it only
        // clears the start square again.
        this.squares[fromRow][fromCol + move.flag].piece = 6;
        if (this.squares[toRow][toCol].piece == 0) {
            // A pawn reaching the far row becomes a queen and material gains the 9 - 1 = 8
            // difference signed by color. Other pawn moves score their advance: a color 1 pawn
            // from row 1 to row 3 builds 5 * (9 - 1) = 40 before the times(100) step.
            if ((color == 1 && toRow == 7) || (color == -1 && toRow == 0)) {
                this.squares[toRow][toCol].piece = 4;
                this.material += color * (this.pieceValues[4] - this.pieceValues[0]);
            }
            else {
                this.score += new BigNumber(color * 5 * ((color > 0) ? (toRow * toRow - fromRow * fromRow) : ((7 - toRow) * (7 - toRow) - (7 - fromRow) * (7 - fromRow)))).times(100L).longValue();
            }
        }
        // The turn flips only here, after the board is updated; render then rebuilds the move list
        // for the new side.
        this.localToMove = !this.localToMove;
    }
    
    /**
     * Maps columns 0 to 7 to a to h for the move texts, which render uppercases; any other value
     * gives a space.
     */
    private static String columnLetter(final int column) {
        switch (column) {
            case 0: {
                return "a";
            }
            case 1: {
                return "b";
            }
            case 2: {
                return "c";
            }
            case 3: {
                return "d";
            }
            case 4: {
                return "e";
            }
            case 5: {
                return "f";
            }
            case 6: {
                return "g";
            }
            case 7: {
                return "h";
            }
            default: {
                return " ";
            }
        }
    }
    
    /**
     * Handles fire on the local turn: it selects or releases a local piece under the cursor, then
     * tries the held piece's move to the cursor square. A found move is sent to the peer at once
     * but applied only by the next render through moveRequested, the same flag a peer move sets.
     */
    private void clickSquare() {
        // Cursor copies taken before the selection changes; the move lookup and the recorded
        // target use them.
        final short cursorCol = this.cursorCol;
        final short cursorRow = this.cursorRow;
        System.out.println("burdaa1");
        // Only pieces of color 1, the local side, can be picked.
        if (this.squares[this.cursorRow][this.cursorCol].color > 0 && this.localToMove && this.squares[this.cursorRow][this.cursorCol].piece != 6) {
            // Firing again on the held piece drops it; firing on another local piece moves the
            // selection there.
            if (this.pieceHeld && this.selectedRow == this.cursorRow && this.selectedCol == this.cursorCol) {
                this.pieceHeld = !this.pieceHeld;
            }
            else {
                this.selectedRow = this.cursorRow;
                this.selectedCol = this.cursorCol;
                System.out.println("burdaa2:" + this.selectedRow + "," + this.selectedCol);
                this.pieceHeld = true;
            }
        }
        System.out.println("burdaa4:" + this.pieceHeld);
        // Right after a piece is picked the lookup is from its square to itself, which matches no
        // generated move, so nothing is sent.
        final Move move = findMove(this.selectedRow, this.selectedCol, cursorRow, cursorCol, this.moveList);
        System.out.println("burdaa5:" + move);
        // Without a held piece nothing is sent, even if a move from the old selection matches.
        if (this.pieceHeld && move != null) {
            System.out.println("burdaa6:");
            this.targetRow = cursorRow;
            this.targetCol = cursorCol;
            this.moveRequested = true;
            this.pieceHeld = false;
            this.sendMove();
        }
    }
    
    /**
     * Dispatches on the first byte: 1 is a full state, loaded only if isValidState accepts it; 0
     * is a move, taken only while the peer is on turn and the packet has at least three bytes.
     * Null, empty and other packets are dropped.
     */
    public final void receiveData(final byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        if (data[0] == 1) {
            if (isValidState(data)) {
                this.loadState(data);
            }
            return;
        }
        if (data[0] == 0 && !this.localToMove && data.length >= 3) {
            this.receiveMove(data[1], data[2]);
            // canvas.setStatus(0) follows each accepted move packet.
            this.canvas.setStatus(0);
        }
    }
    
    /**
     * Move packet: 0, the from and to squares as row * 8 + col in local coordinates, then a
     * trailing 0; (1,4) to (3,4) sends 12 and 28. Values stay within 0 to 63 and so fit a signed
     * byte; the receiver mirrors them.
     */
    private void sendMove() {
        this.canvas.sendData(new byte[] { 0, (byte)(this.selectedRow * 8 + this.selectedCol), (byte)(this.cursorRow * 8 + this.cursorCol), 0 });
    }
    
    /**
     * Accepts a state only if it has at least 66 bytes, every square's low five bits give a piece
     * code of 6 or less, and no pawn stands on row 0 or 7, where pawn generation would index past
     * the board. Flag bits and the side byte are not checked.
     */
    private static boolean isValidState(final byte[] data) {
        if (data.length < 66) {
            return false;
        }
        for (int i = 1; i < 65; ++i) {
            final int piece = data[i] & 0x1F;
            if (piece > 6) {
                return false;
            }
            final int row = (i - 1) / 8;
            if (piece == 0 && (row == 0 || row == 7)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Splits square indexes into row and column: 28 becomes row 3, column 4.
     */
    private void receiveMove(final int from, final int to) {
        this.applyRemoteMove(from / 8, from % 8, to / 8, to % 8);
    }
    
    // The opponent sees the board rotated, so coordinates are mirrored.
    private void applyRemoteMove(final int fromRow, final int fromCol, final int toRow, final int toCol) {
        // The local cursor is saved here and restored at the end, so the player's cursor does not
        // jump while the peer's move is looked up.
        final short cursorRow = this.cursorRow;
        final short cursorCol = this.cursorCol;
        // Example: the peer's (1,4) to (3,4) becomes (6,3) to (4,3) on this board.
        this.selectedRow = 7 - fromRow;
        this.selectedCol = 7 - fromCol;
        this.cursorRow = (short)(7 - toRow);
        this.cursorCol = (short)(7 - toCol);
        final Move move = findMove(this.selectedRow, this.selectedCol, this.cursorRow, this.cursorCol, this.moveList);
        // An unmatched move sets nothing, so the next render finds no request and the peer's move
        // is not applied.
        if (move != null) {
            this.targetRow = this.cursorRow;
            this.targetCol = this.cursorCol;
            this.moveRequested = true;
        }
        this.cursorRow = cursorRow;
        this.cursorCol = cursorCol;
    }
    
    /**
     * Called each frame with the pressed keys: it first applies a requested move for the side on
     * turn or detects the end of the game, then acts on at most one key, then paints board image,
     * cursor, selection, sidebar, pieces and any result overlay.
     */
    public final void render(final Graphics graphics, final int keys) {
        // The first frame paints board, sidebar and pieces and returns, ignoring keys and pending
        // moves.
        if (this.firstPaint) {
            this.firstPaint = false;
            graphics.drawImage(this.canvas.getBoardImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
            this.drawSidebar(graphics);
            if (ChessGame.side == 0) {
                this.drawBoard(graphics);
            }
            else {
                this.drawBoardReversed(graphics);
            }
            return;
        }
        if (this.localToMove) {
            // No move left for the local side: in check the peer has won, shown as 1 (white wins)
            // when the local side is 1 and 2 otherwise; without check it is stalemate.
            if (this.moveList == null) {
                if (this.checkerCount > 0) {
                    this.messageId = ((ChessGame.side == 1) ? 1 : 2);
                }
                else {
                    this.messageId = 3;
                }
                this.showMessage = true;
                graphics.drawString(" ", 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            else if (this.moveRequested) {
                // The requested move is looked up again in the current list; if it is not there
                // the frame is marked invalid and nothing is applied.
                this.selectedMove = findMove(this.selectedRow, this.selectedCol, this.targetRow, this.targetCol, this.moveList);
                this.moveRequested = false;
                if (this.selectedMove == null) {
                    this.moveInvalid = true;
                }
            }
            else {
                // No move pending this frame, so moveInvalid blocks applying anything.
                this.moveInvalid = true;
            }
            if (this.selectedMove != null && !this.moveInvalid) {
                // The text is built before makeMove changes the board; moveCount 0 and a move from
                // (1,4) to (3,4) give "1. E2-E4", plus " (n)" with moveSuffix when showMoveCount
                // is true.
                this.localMoveText = new StringBuffer().append(String.valueOf(this.moveCount / 2 + 1)).append(". ").append(columnLetter(this.selectedMove.fromCol).toUpperCase()).append(this.selectedMove.fromRow + 1).append("-").append(columnLetter(this.selectedMove.toCol).toUpperCase()).append(this.selectedMove.toRow + 1).append(this.showMoveCount ? " (" : "").append(this.showMoveCount ? String.valueOf(this.moveSuffix) : "").append(this.showMoveCount ? ")" : "").toString();
                this.makeMove(this.selectedMove);
                // Order matters: moveCount rises after makeMove stamped lastMoved, then
                // generateMoves and filterLegal rebuild the list for the side makeMove put on
                // turn.
                ++this.moveCount;
                this.moveList = this.generateMoves();
                this.moveList = this.filterLegal(this.moveList);
            }
        }
        else {
            // No move left for the peer: in check the local side has won, shown as 2 (black wins)
            // when the local side is 1 and 1 otherwise; without check it is stalemate.
            if (this.moveList == null) {
                if (this.checkerCount > 0) {
                    this.messageId = ((ChessGame.side == 1) ? 2 : 1);
                    this.showMessage = true;
                }
                else {
                    this.messageId = 3;
                    this.showMessage = true;
                }
            }
            else if (this.moveRequested) {
                this.selectedMove = findMove(this.selectedRow, this.selectedCol, this.targetRow, this.targetCol, this.moveList);
                this.moveRequested = false;
                if (this.selectedMove == null) {
                    this.moveInvalid = true;
                }
            }
            else {
                this.moveInvalid = true;
            }
            if (this.selectedMove != null && !this.moveInvalid) {
                // The peer's move text uses the same format and goes to the right-hand column.
                this.remoteMoveText = new StringBuffer().append(String.valueOf(this.moveCount / 2 + 1)).append(". ").append(columnLetter(this.selectedMove.fromCol).toUpperCase()).append(this.selectedMove.fromRow + 1).append("-").append(columnLetter(this.selectedMove.toCol).toUpperCase()).append(this.selectedMove.toRow + 1).append(this.showMoveCount ? " (" : "").append(this.showMoveCount ? String.valueOf(this.moveSuffix) : "").append(this.showMoveCount ? ")" : "").toString();
                this.makeMove(this.selectedMove);
                ++this.moveCount;
                this.moveList = this.generateMoves();
                this.moveList = this.filterLegal(this.moveList);
            }
        }
        graphics.drawImage(this.canvas.getBoardImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        // At most one key acts per frame, checked in the order up, left, right, down, fire. Up
        // raises the row because row 0 is drawn at the bottom, and fire counts only on the local
        // turn.
        if ((keys & GameCanvas.UP_PRESSED) != 0) {
            if (this.cursorRow < 7) {
                ++this.cursorRow;
            }
        }
        else if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
            if (this.cursorCol > 0) {
                --this.cursorCol;
            }
        }
        else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
            if (this.cursorCol < 7) {
                ++this.cursorCol;
            }
        }
        else if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
            if (this.cursorRow > 0) {
                --this.cursorRow;
            }
        }
        else if ((keys & GameCanvas.FIRE_PRESSED) != 0 && this.localToMove) {
            this.clickSquare();
        }
        // The cursor image is clipped to its cell at x = col * cellWidth + boardX and y = (7 -
        // row) * cellHeight + boardY; the clip is then reset to the full 240 by 320 area.
        graphics.setClip(this.cursorCol * this.canvas.cellWidth + this.canvas.boardX, (7 - this.cursorRow) * this.canvas.cellHeight + this.canvas.boardY, this.canvas.cellWidth, this.canvas.cellHeight);
        graphics.drawImage(this.canvas.getCursorImage(), this.cursorCol * this.canvas.cellWidth + this.canvas.boardX, (7 - this.cursorRow) * this.canvas.cellHeight + this.canvas.boardY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
        if (this.pieceHeld) {
            graphics.drawImage(this.canvas.getSelectionImage(), this.selectedCol * this.canvas.cellWidth + this.canvas.boardX, (7 - this.selectedRow) * this.canvas.cellHeight + this.canvas.boardY, Graphics.TOP | Graphics.LEFT);
        }
        // While a result overlay is shown the sidebar is not drawn.
        if (!this.showMessage) {
            this.drawSidebar(graphics);
        }
        // selectedMove and moveInvalid last one frame; a later move needs moveRequested set again.
        this.selectedMove = null;
        this.moveInvalid = false;
        if (ChessGame.side == 0) {
            this.drawBoard(graphics);
        }
        else {
            this.drawBoardReversed(graphics);
        }
        if (this.showMessage) {
            // Overlays are centered at (120, 160), the middle of the 240 by 320 area.
            if (this.messageId == 2) {
                graphics.drawImage(this.canvas.blackWinsImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (this.messageId == 1) {
                graphics.drawImage(this.canvas.whiteWinsImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (this.messageId == 3) {
                graphics.drawImage(this.canvas.stalemateImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
    
    /**
     * Draws two 120-pixel-wide columns from sidebarTop down to the bottom edge, each with a color
     * label and the last move text, then the blinking turn and check icons.
     */
    private void drawSidebar(final Graphics graphics) {
        graphics.setFont(GameCanvas.font);
        graphics.drawRect(0, this.canvas.sidebarTop, 120, 320 - this.canvas.sidebarTop);
        graphics.drawRect(120, this.canvas.sidebarTop, 120, 320 - this.canvas.sidebarTop);
        // The local player's moves (localMoveText) are always in the left column. Only the label
        // colors follow the side.
        if (ChessGame.side == 0) {
            // 16777215 is 0xFFFFFF, white; the label drawn with it goes to the left column on side
            // 0 and to the right column on side 1.
            graphics.setColor(16777215);
            graphics.drawString("Beyaz", this.canvas.leftTextX + 2, this.canvas.textY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.localMoveText, this.canvas.leftTextX + 2, this.canvas.textY + 13, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0);
            graphics.drawString("Siyah", this.canvas.rightTextX, this.canvas.textY, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(this.remoteMoveText, this.canvas.rightTextX, this.canvas.textY + 13, Graphics.TOP | Graphics.RIGHT);
        }
        else {
            graphics.setColor(0);
            graphics.drawString("Siyah", this.canvas.leftTextX + 2, this.canvas.textY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.localMoveText, this.canvas.leftTextX + 2, this.canvas.textY + 13, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16777215);
            graphics.drawString("Beyaz", this.canvas.rightTextX, this.canvas.textY, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(this.remoteMoveText, this.canvas.rightTextX, this.canvas.textY + 13, Graphics.TOP | Graphics.RIGHT);
        }
        // icons blink: hidden for the last 5 of every 30 frames
        if (GameCanvas.frameCounter % 30 >= 25) {
            return;
        }
        // The turn icon appears at the left, the local column, on the local turn and at the right
        // otherwise.
        if (this.localToMove) {
            graphics.drawImage(this.canvas.whiteTurnIcon, 3, this.canvas.textY, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawImage(this.canvas.blackTurnIcon, 240 - this.canvas.blackTurnIcon.getWidth(), this.canvas.textY, Graphics.TOP | Graphics.LEFT);
        }
        // A check icon is drawn at the left while the peer is on turn and at the right while the
        // local side is; which icon image is used depends on side.
        if (this.checkerCount > 0 && !this.localToMove) {
            if (ChessGame.side == 1) {
                graphics.drawImage(this.canvas.whiteCheckIcon, 3, this.canvas.textY, Graphics.TOP | Graphics.LEFT);
            }
            else {
                graphics.drawImage(this.canvas.blackCheckIcon, 3, this.canvas.textY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (this.checkerCount > 0 && this.localToMove) {
            if (ChessGame.side == 1) {
                graphics.drawImage(this.canvas.blackCheckIcon, 240 - this.canvas.blackCheckIcon.getWidth(), this.canvas.textY, Graphics.TOP | Graphics.LEFT);
            }
            else {
                graphics.drawImage(this.canvas.whiteCheckIcon, 240 - this.canvas.whiteCheckIcon.getWidth(), this.canvas.textY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Pieces of color 1 use whitePieces and the rest blackPieces, row 7 at the top of the board;
     * render uses it when side is 0.
     */
    private void drawBoard(final Graphics graphics) {
        for (int i = 7; i >= 0; --i) {
            for (int j = 0; j < 8; ++j) {
                if (this.squares[i][j].piece != 6) {
                    GameCanvas.drawPiece((this.squares[i][j].color > 0) ? this.canvas.whitePieces : this.canvas.blackPieces, graphics, this.squares[i][j].piece, this.canvas.boardX + j * this.canvas.cellWidth, this.canvas.boardY + (7 - i) * this.canvas.cellHeight);
                }
            }
        }
    }
    
    /**
     * Same layout with the image sets swapped, so on side 1 the local pieces appear black while
     * the local rows stay at the bottom.
     */
    private void drawBoardReversed(final Graphics graphics) {
        for (int i = 7; i >= 0; --i) {
            for (int j = 0; j < 8; ++j) {
                if (this.squares[i][j].piece != 6) {
                    GameCanvas.drawPiece((this.squares[i][j].color > 0) ? this.canvas.blackPieces : this.canvas.whitePieces, graphics, this.squares[i][j].piece, this.canvas.boardX + j * this.canvas.cellWidth, this.canvas.boardY + (7 - i) * this.canvas.cellHeight);
                }
            }
        }
    }
    
    // Resource pack: entry count, then per entry a zero-terminated name and a
    // little-endian 16-bit size, followed by the entry data in the same order.
    private Image loadImageEntry(final String path, final String name) {
        // Returns null when the resource is missing, the table is cut short or malformed, the
        // entry is absent or its data is short; once the stream is open it is closed in every
        // path.
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
        if (resourceAsStream == null) {
            return null;
        }
        try {
            final Vector names = new Vector();
            final Vector sizes = new Vector();
            // The first byte is the entry count, 0 to 255; a read at end of stream gives -1 and
            // both loops are skipped.
            int count = resourceAsStream.read();
            final byte[] nameBuffer = new byte[32];
            for (int i = 0; i < count; ++i) {
                int j = 0;
                int ch;
                // Names are read until a zero byte, end of stream or 32 bytes; a name filling all
                // 32 bytes stops before its zero is read.
                while ((ch = resourceAsStream.read()) != -1 && ch != 0 && j < nameBuffer.length) {
                    nameBuffer[j++] = (byte)ch;
                }
                // Any stop other than the zero byte sets count to -1, which ends this loop and
                // skips the data loop, so the method returns null.
                if (ch != 0) {
                    count = -1;
                }
                final String entryName = new String(nameBuffer, 0, j).trim();
                final int low = resourceAsStream.read();
                final int high = resourceAsStream.read();
                names.addElement(entryName);
                // Size is little-endian: bytes 0x10 then 0x02 give 0x0210, which is 528.
                sizes.addElement(new Integer(high << 8 | low));
            }
            // Data blocks follow in table order, so each non-matching block is skipped by its size
            // to reach the next.
            for (int k = 0; k < count; ++k) {
                final int size = ((Integer) sizes.elementAt(k)).intValue();
                final String entryName = (String) names.elementAt(k);
                if (entryName.equals(name)) {
                    final byte[] data = new byte[size];
                    // One read call must return the whole block; a shorter read gives null instead
                    // of a partial image.
                    if (resourceAsStream.read(data) == size) {
                        return Image.createImage(data, 0, size);
                    }
                    return null;
                }
                else if (resourceAsStream.skip(size) != size) {
                    return null;
                }
            }
            return null;
        }
        catch (IOException ex) {
            return null;
        }
        finally {
            try {
                resourceAsStream.close();
            }
            catch (IOException ex2) {}
        }
    }
}
