package chess.board;

// Indexes of ChessBoard.attackMasks: king and knight steps, then the eight rays; COUNT is last.
enum Direction {
	/**
	 * COUNT is no direction: its ordinal, 10, is the number of the others.
	 */
	KING, KNIGHT, LINE_LEFT, LINE_RIGHT, LINE_DOWN, LINE_UP, LINE_DOWN_LEFT, LINE_UP_LEFT, LINE_DOWN_RIGHT, LINE_UP_RIGHT, COUNT
}
