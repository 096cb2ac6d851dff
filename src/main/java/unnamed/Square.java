package unnamed;

/**
 * One square of the board as ChessGame keeps it.
 */
final class Square {
    /** Piece code: 0 pawn, 1 knight, 2 bishop, 3 rook, 4 queen, 5 king, 6 empty. */
    int piece;
    /** 1 for the local player's pieces, -1 for the opponent's. */
    int color;
    /** The move number of the last move from or to this square. */
    int lastMoved;
    /** Attacks on this square: [0] by color 1, [1] by color -1. */
    int[] attacks = new int[2];
    /** Pin code: 0 none, 1 row, 2 column, 3 rising diagonal, 4 falling diagonal. */
    int pin;
}
