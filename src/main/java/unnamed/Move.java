package unnamed;

/**
 * A move in ChessGame's linked move list.
 */
final class Move {
    final int fromRow;
    final int fromCol;
    final int toRow;
    final int toCol;
    /** 0 for a plain move; for en passant the captured pawn's column offset, +1 or -1. */
    final int flag;
    Move next;

    Move(final int fromRow, final int fromCol, final int toRow, final int toCol) {
        this(fromRow, fromCol, toRow, toCol, 0, null);
    }

    Move(final int fromRow, final int fromCol, final int toRow, final int toCol, final Move next) {
        this(fromRow, fromCol, toRow, toCol, 0, next);
    }

    Move(final int fromRow, final int fromCol, final int toRow, final int toCol, final int flag) {
        this(fromRow, fromCol, toRow, toCol, flag, null);
    }

    Move(final int fromRow, final int fromCol, final int toRow, final int toCol, final int flag, final Move next) {
        this.fromRow = fromRow;
        this.fromCol = fromCol;
        this.toRow = toRow;
        this.toCol = toCol;
        this.flag = flag;
        this.next = next;
    }
}
