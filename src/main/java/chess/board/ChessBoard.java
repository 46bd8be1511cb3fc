/*
 * Keeps a chess position as a 64-square array of piece codes plus bitboards indexed by piece code,
 * and updates both together with a Zobrist-style hash, material and piece-square scores and
 * per-file pawn counts as moves are made and taken back. makeMove applies a move incrementally,
 * then calls syncState and counts the new hash in repetitionCounts. unmakeMove must undo moves in
 * reverse order: it restores hash, castling, en passant and clocks from the popped Move and
 * reverses the rest step by step. Attack tests use jump and ray masks built once in the
 * constructor, and isIllegal and givesCheck scan only the rays a move can have opened where they
 * can. setPiece and setEnPassant edit the position directly and reset history and repetition
 * counts.
 */
package chess.board;

import app.search.Board;

import app.search.Move;

import java.util.Arrays;
import java.util.Random;

import main.Game;
import main.Main;

/**
 * board and occupancy describe the same position and must be changed together, which is why every
 * square edit goes through clearSquare, setSquare or replacePiece.
 */
public final class ChessBoard extends Board {

	/**
	 * Bitboards: index 0 holds all occupied squares, 1-6 and 9-14 hold one bit per piece of that
	 * code, 7 holds all white pieces and 15 all black ones; bit n is square n, with n = rank * 8 +
	 * file.
	 */
	long[] occupancy = new long[16];

	// Piece codes: 1-6 are white P N B R Q K, 9-14 the black ones (bit 8 marks black), 0 is empty
	byte[] board = new byte[64];

	/**
	 * Pawns per color and file: pieceCounts[0][f] goes up and down as white pawns enter and leave
	 * file f, pieceCounts[1][f] does the same for black pawns.
	 */
	int[][] pieceCounts = new int[2][8];

	/**
	 * Scratch copy of board that the repetition scan in makeMove unwinds move by move.
	 */
	private byte[] savedBoard = new byte[64];

	/**
	 * One mask per Direction ordinal and square: the KING and KNIGHT rows hold the squares one
	 * step or jump away, the LINE_ rows every square along that ray up to the edge, with the start
	 * square left out.
	 */
	static long[][] attackMasks;

	/**
	 * Paired by index, these are the left, right, down and up steps, in the same order as
	 * ROOK_DIRS.
	 */
	public static final int[] FILE_DELTAS = {-1, 1, 0, 0};
	public static final int[] RANK_DELTAS = {0, 0, -1, 1};

	/**
	 * At odd indices (right, up) square numbers grow along the ray, which is why isSquareAttacked
	 * passes (i & 1) == 1 as the forward flag.
	 */
	public final static int[] ROOK_DIRS = {Direction.LINE_LEFT.ordinal(), Direction.LINE_RIGHT.ordinal(), Direction.LINE_DOWN.ordinal(), Direction.LINE_UP.ordinal()};

	/**
	 * Paired by index: down-left, up-left, down-right and up-right, matching BISHOP_DIRS.
	 */
	public final static int[] DIAG_FILE_DELTAS = {-1, -1, 1, 1};
	public final static int[] DIAG_RANK_DELTAS = {-1, 1, -1, 1};

	/**
	 * As with ROOK_DIRS, the odd entries (up-left, up-right) are the rays on which square numbers
	 * grow.
	 */
	public final static int[] BISHOP_DIRS = {Direction.LINE_DOWN_LEFT.ordinal(), Direction.LINE_UP_LEFT.ordinal(), Direction.LINE_DOWN_RIGHT.ordinal(), Direction.LINE_UP_RIGHT.ordinal()};

	/**
	 * The four orthogonal rays followed by the four diagonal ones.
	 */
	public final static int[] ALL_DIRS = {Direction.LINE_LEFT.ordinal(), Direction.LINE_RIGHT.ordinal(), Direction.LINE_DOWN.ordinal(), Direction.LINE_UP.ordinal(), Direction.LINE_DOWN_LEFT.ordinal(),
			Direction.LINE_UP_LEFT.ordinal(), Direction.LINE_DOWN_RIGHT.ordinal(), Direction.LINE_UP_RIGHT.ordinal()};

	/**
	 * Bitboards for each color, filled in the constructor: index 0 covers all files on ranks 3-7,
	 * index 1 covers ranks 2-6.
	 */
	static long[] centerMask;
	/**
	 * Same rank bands as centerMask, limited to files a-g.
	 */
	static long[] queensideMask;
	/**
	 * Same rank bands as centerMask, limited to files b-h.
	 */
	static long[] kingsideMask;

	/**
	 * Supplies the piece-square tables read by evalPieceSquare.
	 */
	private BitBoardEvaluator evaluator;

	/**
	 * Off-board targets are dropped here, so callers can pass every jump offset without checking
	 * edges first.
	 */
	private static void setAttackBit(int piece, int index, int f, int r) {
		if (f < 0 || f >= 8 || r < 0 || r >= 8) return;

		attackMasks[piece][index] |= 1L << ((r << 3) + f);
	}

	/**
	 * Walks from the square next to (f, r) in steps of (dx, dy) until it leaves the board.
	 * Example: h1 (index 7) with dx = -1 sets bits 0-6.
	 */
	private static void markRay(int index, int f, int r, int pieceIndex, int dx, int dy) {
		int cr = r + dy;
		int cf = f + dx;

		while (cf >= 0 && cr >= 0 && cf < 8 && cr < 8) {
			attackMasks[pieceIndex][index] |= (1L << ((cr << 3) + cf));
			cf += dx;
			cr += dy;
		}
	}

	/**
	 * Shared tables are built here only while still null, then initialize(gen) sets up the
	 * position.
	 */
	public ChessBoard(BitBoardEvaluator evaluator, Game game, boolean gen) {
		super(game);

		this.evaluator = evaluator;

		if (pieceKeys == null) {
			pieceKeys = new long[2][7][64];

			Random random;

			random = new Random();

			// The fixed seed makes the keys, and so every hash, the same on each run and in
			// every instance.
			random.setSeed(1311768467463790321L);

			// Indices are color, piece type (0 = empty square, 1-6 = pawn to king) and square.
			for (int c = 0; c < pieceKeys.length; c++) {
				for (int p = 0; p < pieceKeys[c].length; p++) {
					for (int i = 0; i < pieceKeys[c][p].length; i++) {
						pieceKeys[c][p][i] = random.nextLong();
					}
				}
			}

			// Gives the empty-square key the same value for both color indices, so
			// pieceKeys[c][0][sq] is one value whichever c a lookup computes, as in makeMove's
			// (board[x] & 8) >> 3 on an empty square.
			for (int i = 0; i < pieceKeys[0][0].length; i++) {
				pieceKeys[1][0][i] = pieceKeys[0][0][i];
			}

			sideKeys = new long[2];

			// Indexed directly by the 4-bit castling mask: 1 and 2 are white's h1 and a1 rights, 4
			// and 8 black's h8 and a8 rights.
			castlingKeys = new long[16];

			// Indexed by enPassantFile + 1, so slot 0 stands for no en passant file (-1) and slots
			// 1-8 for files a-h.
			enPassantKeys = new long[8 + 1];

			for (int i = 0; i < sideKeys.length; i++) {
				sideKeys[i] = random.nextLong();
			}

			for (int i = 0; i < castlingKeys.length; i++) {
				castlingKeys[i] = random.nextLong();
			}

			for (int i = 0; i < enPassantKeys.length; i++) {
				enPassantKeys[i] = random.nextLong();
			}
		}

		// One row per Direction constant before COUNT.
		if (attackMasks == null) {
			attackMasks = new long[Direction.COUNT.ordinal()][64];

			// Square index splits as file = index & 7 and rank = index >> 3; e.g. 28 is file 4,
			// rank 3 (e4).
			for (int index = 0; index < 64; index++) {
				int f = index & 7;
				int r = index >> 3;

				// The eight king steps.
				setAttackBit(Direction.KING.ordinal(), index, f - 1, r + 1);
				setAttackBit(Direction.KING.ordinal(), index, f, r + 1);
				setAttackBit(Direction.KING.ordinal(), index, f + 1, r + 1);
				setAttackBit(Direction.KING.ordinal(), index, f - 1, r - 1);
				setAttackBit(Direction.KING.ordinal(), index, f, r - 1);
				setAttackBit(Direction.KING.ordinal(), index, f + 1, r - 1);
				setAttackBit(Direction.KING.ordinal(), index, f - 1, r);
				setAttackBit(Direction.KING.ordinal(), index, f + 1, r);
				// The eight knight jumps.
				setAttackBit(Direction.KNIGHT.ordinal(), index, f - 1, r + 2);
				setAttackBit(Direction.KNIGHT.ordinal(), index, f + 1, r + 2);
				setAttackBit(Direction.KNIGHT.ordinal(), index, f - 1, r - 2);
				setAttackBit(Direction.KNIGHT.ordinal(), index, f + 1, r - 2);
				setAttackBit(Direction.KNIGHT.ordinal(), index, f - 2, r - 1);
				setAttackBit(Direction.KNIGHT.ordinal(), index, f - 2, r + 1);
				setAttackBit(Direction.KNIGHT.ordinal(), index, f + 2, r - 1);
				setAttackBit(Direction.KNIGHT.ordinal(), index, f + 2, r + 1);

				// Full rays to the edge; getRayAttack picks the nearest occupied square out of
				// them.
				markRay(index, f, r, Direction.LINE_LEFT.ordinal(), -1, 0);
				markRay(index, f, r, Direction.LINE_RIGHT.ordinal(), 1, 0);
				markRay(index, f, r, Direction.LINE_UP.ordinal(), 0, 1);
				markRay(index, f, r, Direction.LINE_DOWN.ordinal(), 0, -1);
				markRay(index, f, r, Direction.LINE_UP_LEFT.ordinal(), -1, 1);
				markRay(index, f, r, Direction.LINE_UP_RIGHT.ordinal(), 1, 1);
				markRay(index, f, r, Direction.LINE_DOWN_LEFT.ordinal(), -1, -1);
				markRay(index, f, r, Direction.LINE_DOWN_RIGHT.ordinal(), 1, -1);
			}

			// @formatter:off
			for (int f = 0; f <= 7; f++) { for (int r = 2; r <= 6; r++) { centerMask[0] |= (1L << ((r << 3) + f)); } }
			// The two center bands are offset by one rank between the colors (indices 2-6 for
			// white, 1-5 for black).
			for (int f = 0; f <= 7; f++) { for (int r = 1; r <= 5; r++) { centerMask[1] |= (1L << ((r << 3) + f)); } }

			// Side masks use the same rank bands, with files a-g for queensideMask and b-h for
			// kingsideMask.
			for (int f = 0; f <= 6; f++) { for (int r = 2; r <= 6; r++) { queensideMask[0] |= (1L << ((r << 3) + f)); } }
			for (int f = 1; f <= 7; f++) { for (int r = 2; r <= 6; r++) { kingsideMask[0] |= (1L << ((r << 3) + f)); } }
			for (int f = 0; f <= 6; f++) { for (int r = 1; r <= 5; r++) { queensideMask[1] |= (1L << ((r << 3) + f)); } }
			for (int f = 1; f <= 7; f++) { for (int r = 1; r <= 5; r++) { kingsideMask[1] |= (1L << ((r << 3) + f)); } }
		}
		// @formatter:on

		initialize(gen);
	}

	/**
	 * Copies the position arrays after the base state; other must be a ChessBoard or the cast
	 * throws. savedBoard is scratch and is not copied.
	 */
	@Override
	public final void copyFrom(Board other) {
		super.copyFrom(other);

		System.arraycopy(((ChessBoard) other).board, 0, board, 0, 64);
		System.arraycopy(((ChessBoard) other).occupancy, 0, occupancy, 0, 16);
		System.arraycopy(((ChessBoard) other).pieceCounts[0], 0, pieceCounts[0], 0, 8);
		System.arraycopy(((ChessBoard) other).pieceCounts[1], 0, pieceCounts[1], 0, 8);
	}

	/**
	 * Returns the type (1-6) of the nearest piece along the ray if it belongs to the enemy set,
	 * and 0 when the ray holds no enemy piece or the nearest piece is in own.
	 */
	private int getRayAttack(long own, long enemy, int index, int pieceIndex, boolean forward) {
		long ray = attackMasks[pieceIndex][index];
		// Quick exit: with no enemy anywhere on the ray, nothing can attack along it.
		if ((ray & enemy) == 0) return 0;

		// Not empty here, since at least one enemy piece lies on the ray.
		long blockers = ray & occupancy[0];
		if (forward) {
			// On a forward ray square numbers grow away from index, so the nearest piece is the
			// lowest set bit.
			blockers = blockers & -blockers; // Isolates LSB
		} else {
			// On a backward ray the nearest piece is the highest set bit; the shifts copy it into
			// every lower bit.
			blockers |= blockers >> 1;
			blockers |= blockers >> 2;
			blockers |= blockers >> 4;
			blockers |= blockers >> 8;
			blockers |= blockers >> 16;
			blockers |= blockers >> 32;
			// Example: blockers 0b0100100 smears to 0b0111111, plus one is 0b1000000, shifted
			// right gives 0b0100000. Bit 63 never lies on a backward ray, so the add cannot wrap.
			blockers = (blockers + 1) >>> 1; // Isolates MSB
		}

		boolean blocked = (blockers & own) != 0;
		if (!blocked) {
			// The nearest piece belongs to neither own nor... it is not in own, and its code
			// masked with 7 gives its type.
			return board[Long.numberOfTrailingZeros(blockers)] & 7;
		}

		return 0;
	}

	/**
	 * Tests whether index is attacked by the pieces in occupancy[15] when sideToMove is 0, or by
	 * those in occupancy[7] otherwise, checking sliders first, then knights, pawns and the king.
	 */
	@Override
	public final boolean isSquareAttacked(int index) {
		int f = index & 7;
		int r = index >> 3;

		long own, enemy;
		if (sideToMove == 0) {
			own = occupancy[7];
			enemy = occupancy[15];
		} else {
			own = occupancy[15];
			enemy = occupancy[7];
		}

		// Rook rays only count a rook (4) or queen (5) as the nearest enemy; bishop rays below
		// count a bishop (3) or queen.
		for (int i = 0; i < 4; i++) {
			int type = getRayAttack(own, enemy, index, ROOK_DIRS[i], (i & 1) == 1);
			if (type == 4 || type == 5) return true; // Rook or queen
		}

		for (int i = 0; i < 4; i++) {
			int type = getRayAttack(own, enemy, index, BISHOP_DIRS[i], (i & 1) == 1);
			if (type == 3 || type == 5) return true; // Bishop or queen
		}

		long knightAttacks = attackMasks[Direction.KNIGHT.ordinal()][index];
		long enemyKnights;

		if (opponent == 0) enemyKnights = occupancy[2];
		else enemyKnights = occupancy[10];

		if ((knightAttacks & enemyKnights) != 0) return true;

		// A black pawn attacks downward, so it must stand one rank above index and one file to
		// either side; the file guards keep index + 7 and index + 9 from wrapping to the other
		// edge.
		if (sideToMove == 0) {
			if (r + 1 < 8) {
				// Example: for index 12 (e2), a black pawn on 19 (d3) is index + 7.
				if (f - 1 >= 0 && board[index + 7] == 9) return true;

				if (f + 1 < 8 && board[index + 9] == 9) return true;
			}
		} else {
			if (r - 1 >= 0) {
				if (f - 1 >= 0 && board[index - 9] == 1) return true;

				if (f + 1 < 8 && board[index - 7] == 1) return true;
			}
		}

		// The enemy king counts as an attacker too, so king moves next to it are caught.
		long kingMask = attackMasks[Direction.KING.ordinal()][index];
		long enemyKing;

		if (opponent == 0) enemyKing = occupancy[6];
		else enemyKing = occupancy[14];

		if ((kingMask & enemyKing) != 0) return true;

		return false;
	}

	/**
	 * Tests whether the king at kingSquares[sideToMove] is attacked, read after move has been
	 * made, since board[move.to] must hold the moved piece. Castling, en passant and a null move
	 * get the full test; otherwise only the slider rays through the move's from and to squares are
	 * scanned.
	 */
	@Override
	public final boolean givesCheck(Move move) {
		if (move == null) return isSquareAttacked(kingSquares[sideToMove]);

		// Castling
		if ((board[move.to] & 7) == 6 && Math.abs(move.to - move.from) == 2) return isSquareAttacked(kingSquares[sideToMove]);

		// Check en passant
		int fromF = move.from & 7;
		int fromR = move.from >> 3;
		int toF = move.to & 7;
		int toR = move.to >> 3;

		// An en passant capture empties a third square that can open a line of its own, so it gets
		// the full test. A pawn landing on rank index 5 (white) or 2 (black) on move.enPassantFile
		// is taken as that capture.
		byte type = board[move.to];
		if ((type & 7) == 1) {
			if (((type & 8) == 0 && toR == 5 && move.enPassantFile == toF) || ((type & 8) == 8 && toR == 2 && move.enPassantFile == toF)) {
				return isSquareAttacked(kingSquares[sideToMove]);
			}
		}

		int kIdx = kingSquares[sideToMove];
		int kF = kIdx & 7;
		int kR = kIdx >> 3;

		long own, enemy;
		if (sideToMove == 0) {
			own = occupancy[7];
			enemy = occupancy[15];
		} else {
			own = occupancy[15];
			enemy = occupancy[7];
		}

		// Direction from the king toward the from square (dir1) and toward the to square (dir2);
		// -1 when the square is on no line with the king.
		int dir1 = -1;
		int dir2 = -1;

		for (int i = 0; i < 2; i++) {
			int x = (i == 0) ? fromF : toF;
			int y = (i == 0) ? fromR : toR;

			int dir = -1;

			// A square equal to the king's own square also passes this test and gets
			// LINE_UP_RIGHT.
			if (Math.abs(x - kF) == Math.abs(y - kR)) // Diagonal
			{
				if (x < kF) {
					if (y < kR) dir = Direction.LINE_DOWN_LEFT.ordinal(); // BL
					else dir = Direction.LINE_UP_LEFT.ordinal(); // TL
				} else {
					if (y < kR) dir = Direction.LINE_DOWN_RIGHT.ordinal(); // BR
					else dir = Direction.LINE_UP_RIGHT.ordinal(); // TR
				}
			} else if (x == kF) // Line
			{
				if (y < kR) dir = Direction.LINE_DOWN.ordinal(); // L D
				else dir = Direction.LINE_UP.ordinal(); // L U
			} else if (y == kR) // Line
			{
				if (x < kF) dir = Direction.LINE_LEFT.ordinal(); // L L
				else dir = Direction.LINE_RIGHT.ordinal(); // L R
			}

			if (i == 0) dir1 = dir;
			else dir2 = dir;
		}

		// Check Diagonals
		int attack;
		// Only rays through the from square (a line the move may have opened) or the to square
		// (the moved piece itself) can hold a new slider attack.
		if (dir1 == Direction.LINE_DOWN_LEFT.ordinal() || dir2 == Direction.LINE_DOWN_LEFT.ordinal()) {
			if ((attack = getRayAttack(own, enemy, kIdx, Direction.LINE_DOWN_LEFT.ordinal(), false)) == 3 || attack == 5) return true;
		}
		if (dir1 == Direction.LINE_UP_LEFT.ordinal() || dir2 == Direction.LINE_UP_LEFT.ordinal()) {
			if ((attack = getRayAttack(own, enemy, kIdx, Direction.LINE_UP_LEFT.ordinal(), true)) == 3 || attack == 5) return true;
		}
		if (dir1 == Direction.LINE_DOWN_RIGHT.ordinal() || dir2 == Direction.LINE_DOWN_RIGHT.ordinal()) {
			if ((attack = getRayAttack(own, enemy, kIdx, Direction.LINE_DOWN_RIGHT.ordinal(), false)) == 3 || attack == 5) return true;
		}
		if (dir1 == Direction.LINE_UP_RIGHT.ordinal() || dir2 == Direction.LINE_UP_RIGHT.ordinal()) {
			if ((attack = getRayAttack(own, enemy, kIdx, Direction.LINE_UP_RIGHT.ordinal(), true)) == 3 || attack == 5) return true;
		}

		// Check Orthogonals
		if (dir1 == Direction.LINE_DOWN.ordinal() || dir2 == Direction.LINE_DOWN.ordinal()) {
			if ((attack = getRayAttack(own, enemy, kIdx, Direction.LINE_DOWN.ordinal(), false)) == 4 || attack == 5) return true;
		}
		if (dir1 == Direction.LINE_UP.ordinal() || dir2 == Direction.LINE_UP.ordinal()) {
			if ((attack = getRayAttack(own, enemy, kIdx, Direction.LINE_UP.ordinal(), true)) == 4 || attack == 5) return true;
		}
		if (dir1 == Direction.LINE_LEFT.ordinal() || dir2 == Direction.LINE_LEFT.ordinal()) {
			if ((attack = getRayAttack(own, enemy, kIdx, Direction.LINE_LEFT.ordinal(), false)) == 4 || attack == 5) return true;
		}
		if (dir1 == Direction.LINE_RIGHT.ordinal() || dir2 == Direction.LINE_RIGHT.ordinal()) {
			if ((attack = getRayAttack(own, enemy, kIdx, Direction.LINE_RIGHT.ordinal(), true)) == 4 || attack == 5) return true;
		}

		// Knight, pawn and king attacks do not run along rays, so they are tested in full for
		// every move.
		long knightAttacks = attackMasks[Direction.KNIGHT.ordinal()][kIdx];
		long enemyKnights;

		if (opponent == 0) enemyKnights = occupancy[2];
		else enemyKnights = occupancy[10];

		if ((knightAttacks & enemyKnights) != 0) return true;

		if (sideToMove == 0) {
			if (kR + 1 < 8) {
				if (kF - 1 >= 0 && board[kIdx + 7] == 9) return true;

				if (kF + 1 < 8 && board[kIdx + 9] == 9) return true;
			}
		} else {
			if (kR - 1 >= 0) {
				if (kF - 1 >= 0 && board[kIdx - 9] == 1) return true;
				if (kF + 1 < 8 && board[kIdx - 7] == 1) return true;
			}
		}

		long kingMask = attackMasks[Direction.KING.ordinal()][kIdx];
		long enemyKing;

		if (opponent == 0) enemyKing = occupancy[6];
		else enemyKing = occupancy[14];

		if ((kingMask & enemyKing) != 0) return true;

		return false;
	}

	/**
	 * Tests, after a move, whether the mover's king is attacked. A king that was in check or has
	 * just moved gets the full test; otherwise only the line from the king through rec.from can
	 * carry a newly opened check.
	 */
	@Override
	public final boolean isIllegal(boolean wasInCheck, Move rec) {
		// The test reads kingSquares[sideToMove] and the own/enemy sets between these two
		// syncState calls.
		syncState();

		// If wasInCheck is set, the full attack test is used; otherwise only the ray from the king
		// through the moved piece's from square is checked, for discovered checks.
		ChessBoard board = this;

		boolean inCheck = false;
		int kIdx = board.kingSquares[board.sideToMove];

		if (wasInCheck) {
			inCheck = board.isSquareAttacked(kIdx);
		} else {
			// rec.to equal to the king's square means the king itself moved, and any attacker may
			// reach its new square.
			if (rec.to == kIdx) {
				inCheck = board.isSquareAttacked(kIdx);
			} else {
				int kF = kIdx & 7;
				int kR = kIdx >> 3;
				int nF = rec.from & 7;
				int nR = rec.from >> 3;

				long own, enemy;
				if (board.sideToMove == 0) {
					own = board.occupancy[7];
					enemy = board.occupancy[15];
				} else {
					own = board.occupancy[15];
					enemy = board.occupancy[7];
				}

				int attack = 0;

				// From square on a diagonal of the king: only a bishop or queen behind it can now
				// give check.
				if (Math.abs(nF - kF) == Math.abs(nR - kR)) // Diagonal
				{
					if (nF < kF) {
						if (nR < kR) attack = board.getRayAttack(own, enemy, kIdx, Direction.LINE_DOWN_LEFT.ordinal(), false);
						else attack = board.getRayAttack(own, enemy, kIdx, Direction.LINE_UP_LEFT.ordinal(), true);
					} else {
						if (nR < kR) attack = board.getRayAttack(own, enemy, kIdx, Direction.LINE_DOWN_RIGHT.ordinal(), false);
						else attack = board.getRayAttack(own, enemy, kIdx, Direction.LINE_UP_RIGHT.ordinal(), true);
					}
					inCheck = (attack == 3 || attack == 5);
				} else // Check rook-like ray
				{
					// When the from square shares neither file nor rank with the king, attack
					// stays 0 and the move cannot have opened a check.
					if (nF == kF) {
						if (nR < kR) attack = board.getRayAttack(own, enemy, kIdx, Direction.LINE_DOWN.ordinal(), false);
						else attack = board.getRayAttack(own, enemy, kIdx, Direction.LINE_UP.ordinal(), true);
					} else if (nR == kR) {
						if (nF < kF) attack = board.getRayAttack(own, enemy, kIdx, Direction.LINE_LEFT.ordinal(), false);
						else attack = board.getRayAttack(own, enemy, kIdx, Direction.LINE_RIGHT.ordinal(), true);
					}
					inCheck = (attack == 4 || attack == 5);
				}
			}
		}

		syncState();

		return inCheck;
	}

	/**
	 * Removes the piece from board and from its type, all-pieces and color bitboards.
	 */
	private void clearSquare(int index) {
		byte type = board[index];
		board[index] = 0;
		long mask = ~(1L << index);

		occupancy[type] &= mask;
		occupancy[0] &= mask;

		if ((type & 8) == 0) occupancy[7] &= mask;
		else occupancy[15] &= mask;
	}

	/**
	 * Expects an empty square: the old code's bitboard is not cleared, so use replacePiece when a
	 * piece is already there.
	 */
	private void setSquare(int index, int type) {
		board[index] = (byte) type;
		long mask = (1L << index);

		occupancy[type] |= mask;
		occupancy[0] |= mask;

		if ((type & 8) == 0) occupancy[7] |= mask;
		else occupancy[15] |= mask;
	}

	/**
	 * Swaps the code on an occupied square; occupancy[0] is left alone because the square stays
	 * occupied.
	 */
	private void replacePiece(int index, int type) {
		byte origType = board[index];
		long mask = (1L << index);
		long nmask = ~mask;

		occupancy[origType] &= nmask;

		if ((origType & 8) == 0) occupancy[7] &= nmask;
		else occupancy[15] &= nmask;

		board[index] = (byte) type;
		occupancy[type] |= mask;

		if ((type & 8) == 0) occupancy[7] |= mask;
		else occupancy[15] |= mask;
	}

	/**
	 * Returns 0 for kings, so every king term in the castling updates adds or removes nothing.
	 */
	private int evalPieceSquare(int c, int p, int index) {
		if ((p & 7) == 6) return 0; // Kings carry no piece-square score

		return evaluator.pieceSquareTables[c][p & 7][index];
	}

	/**
	 * Applies m and pushes it on moveHistory. Each branch updates board, bitboards, hash, scores
	 * and clocks, then calls syncState and counts the new hash; quiet moves may also set drawn by
	 * the fifty-move or threefold rule.
	 */
	@Override
	public final void makeMove(Move m) {
		Move rec = m;
		moveHistory.add(rec);

		int p = board[rec.from];
		// The hash always holds exactly one en passant key, so the old one is taken out and the
		// no-file key (slot 0) put in.
		if (enPassantFile >= 0) {
			hash ^= enPassantKeys[enPassantFile + 1];
			enPassantFile = -1;
			hash ^= enPassantKeys[enPassantFile + 1];
		}
		// Capturing a rook on its corner clears that corner's castling right.
		if ((rec.captured & 7) == 4 && (rec.to == 0 || rec.to == 7 || rec.to == 56 || rec.to == 63)) {
			hash ^= castlingKeys[castlingRights];
			// Corner to right: a1 (0) clears 2, h1 (7) clears 1, a8 (56) clears 8, h8 (63) clears
			// 4.
			castlingRights &= rec.to == 0 ? ~2 : rec.to == 7 ? ~1 : rec.to == 56 ? ~8 : ~4;
			hash ^= castlingKeys[castlingRights];
		}

		// The matching add at the destination happens per branch, since promotion, en passant and
		// castling place different pieces.
		positionScore[sideToMove] -= evalPieceSquare(sideToMove, p, rec.from); // Remove from

		// Hash scheme: each square carries one key, the shared empty key when free. A move XORs
		// out the old key of each square it changes and XORs in the new one; these two lines take
		// out the mover at from and whatever stood on the target.
		hash ^= pieceKeys[sideToMove][p & 7][rec.from];
		hash ^= pieceKeys[(board[rec.to] & 8) >> 3][board[rec.to] & 7][rec.to];

		// Promotion: the pawn leaves from and the promoted piece appears on to, replacing any
		// captured piece.
		if (rec.promotion > 0) {
			if (rec.captured > 0) {
				material[opponent] -= pieceValues[rec.captured & 7];
				positionScore[opponent] -= evalPieceSquare(opponent, rec.captured, rec.to);
				replacePiece(rec.to, rec.promotion);
			} else {
				setSquare(rec.to, rec.promotion);
			}

			clearSquare(rec.from);

			material[sideToMove] += pieceValues[rec.promotion & 7] - 1; // Promo, subtract pawn
			positionScore[sideToMove] += evalPieceSquare(sideToMove, rec.promotion, rec.to);

			// Puts the empty key in at from and the new piece's key in at to, matching the two
			// keys removed above.
			hash ^= pieceKeys[0][0][rec.from];
			hash ^= pieceKeys[sideToMove][rec.promotion & 7][rec.to];

			// The promoting pawn leaves its file's count.
			if (sideToMove == 0) {
				pawnCounts[0]--; // One less pawn
				pieceCounts[0][rec.from & 7]--;
			} else {
				pawnCounts[1]--; // One less pawn
				pieceCounts[1][rec.from & 7]--;
			}

			halfmoveClock = 0;
			reversibleMoves = 0;

			updateCaches();
			syncState();

			// repetitionCounts is indexed by the low bits of the hash, which needs its length to be
			// a power of two.
			repetitionCounts[((int) hash) & (repetitionCounts.length - 1)]++;
			return;
		}

		// Both clocks start at -1 so that the increment for a quiet move below brings them to 0;
		// captures set them to 0 directly.
		if ((p & 7) == 1) {
			halfmoveClock = reversibleMoves = -1;
			int f = rec.from & 7;
			int r = rec.from >> 3;
			int nf = rec.to & 7;
			int nr = rec.to >> 3;

			// A pawn changing file onto an empty square can only be capturing en passant.
			if (f != nf && board[rec.to] == 0) // En passant
			{
				// The captured pawn sits on the mover's starting rank and target file. Example:
				// white e5 (36) takes on d6 (43): r = 4, nf = 3, so idx = 35 (d5).
				int idx = (r << 3) + nf;
				material[opponent] -= pieceValues[board[idx] & 7];
				positionScore[opponent] -= evalPieceSquare(opponent, rec.captured, idx);
				positionScore[sideToMove] += evalPieceSquare(sideToMove, p, rec.to);

				hash ^= pieceKeys[opponent][1][idx];

				// rec.captured names the removed pawn's color: that color loses a pawn on nf, and
				// the capturing pawn moves from file f to nf.
				if (rec.captured == 1) {
					pawnCounts[0]--;
					pieceCounts[0][nf]--;
					pieceCounts[1][nf]++;
					pieceCounts[1][f]--;
				} else if (rec.captured == 9) {
					pawnCounts[1]--;
					pieceCounts[1][nf]--;
					pieceCounts[0][nf]++;
					pieceCounts[0][f]--;
				}

				clearSquare(idx);
				setSquare(rec.to, board[rec.from]);
				clearSquare(rec.from);

				hash ^= pieceKeys[0][0][rec.from];
				hash ^= pieceKeys[sideToMove][1][rec.to];
				hash ^= pieceKeys[0][0][idx];

				halfmoveClock = 0;
				reversibleMoves = 0;

				updateCaches();
				syncState();

				repetitionCounts[((int) hash) & (repetitionCounts.length - 1)]++;
				return;
			}

			// A double step only sets the en passant file when an enemy pawn stands beside the
			// target and could capture, so positions where no capture is possible hash alike.
			// Example: e2-e4 (12 to 28) with a black pawn on d4 (27) sets file 4.
			if (nf == f && Math.abs(nr - r) == 2) // Double step
			{
				int checkType = (p == 1) ? 9 : 1;
				if ((nf > 0 && board[(nr << 3) + nf - 1] == checkType)// Can be captured
						|| (nf < 7 && board[(nr << 3) + nf + 1] == checkType)) // Can be captured
				{
					hash ^= enPassantKeys[enPassantFile + 1];
					enPassantFile = nf;
					hash ^= enPassantKeys[enPassantFile + 1];
				}
			}
		} else if (p == 6) {
			// Any white king move drops both white castling rights; plain king steps fall through
			// to the common path below.
			kingSquares[0] = rec.to;
			hash ^= castlingKeys[castlingRights];
			castlingRights &= ~1;
			castlingRights &= ~2;
			hash ^= castlingKeys[castlingRights];

			// Check standard castle
			if (rec.from == 4 && rec.to == 6) {
				// Kingside castling: the rook goes from h1 (7) to f1 (5) as well.
				whiteCastled = true;

				// Null out old weights
				positionScore[0] += evalPieceSquare(0, 6, 6);
				// The rook's table score moves from h1 to f1; the king terms return 0.
				positionScore[0] -= evalPieceSquare(0, 4, 7);
				positionScore[0] += evalPieceSquare(0, 4, 5);

				// Together with the mover and target keys taken out earlier, these four XORs give
				// every changed square (e1, f1, g1, h1) its old key out and new key in.
				hash ^= pieceKeys[0][4][7];
				hash ^= pieceKeys[0][0][5];

				clearSquare(4);
				setSquare(5, 4);
				setSquare(6, 6);
				clearSquare(7);

				hash ^= pieceKeys[0][0][4];
				hash ^= pieceKeys[0][4][5];
				hash ^= pieceKeys[0][6][6];
				hash ^= pieceKeys[0][0][7];

				// Castling is a quiet move for the fifty-move count but cannot be reversed, so
				// reversibleMoves restarts at 0.
				halfmoveClock++;
				if (halfmoveClock >= 100) {
					drawn = true;
					drawReason = 2;
				}

				reversibleMoves = 0;

				syncState();

				repetitionCounts[((int) hash) & (repetitionCounts.length - 1)]++;
				return;
			}

			// Check queenside castle
			if (rec.from == 4 && rec.to == 2) {
				// Queenside castling moves the rook from a1 (0) to d1 (3), with the same hash and
				// clock handling as kingside.
				whiteCastled = true;

				positionScore[0] += evalPieceSquare(0, 6, 2);
				positionScore[0] -= evalPieceSquare(0, 4, 0);
				positionScore[0] += evalPieceSquare(0, 4, 3);

				hash ^= pieceKeys[0][4][0];
				hash ^= pieceKeys[0][0][3];

				clearSquare(0);
				setSquare(2, 6);
				setSquare(3, 4);
				clearSquare(4);

				hash ^= pieceKeys[0][0][0];
				hash ^= pieceKeys[0][6][2];
				hash ^= pieceKeys[0][4][3];
				hash ^= pieceKeys[0][0][4];

				halfmoveClock++;
				if (halfmoveClock >= 100) {
					drawn = true;
					drawReason = 2;
				}

				reversibleMoves = 0;

				syncState();

				repetitionCounts[((int) hash) & (repetitionCounts.length - 1)]++;
				return;
			}
		} else if (p == 14) {
			// Same handling as white, with black's rights 4 and 8 and the squares on rank 8.
			kingSquares[1] = rec.to;
			hash ^= castlingKeys[castlingRights];
			castlingRights &= ~4;
			castlingRights &= ~8;
			hash ^= castlingKeys[castlingRights];

			// Check standard castle
			if (rec.from == 60 && rec.to == 62) {
				blackCastled = true;

				// Null out old weights
				positionScore[1] += evalPieceSquare(1, 14, 62);
				positionScore[1] -= evalPieceSquare(1, 12, 63);
				positionScore[1] += evalPieceSquare(1, 12, 61);

				hash ^= pieceKeys[1][4][63];
				hash ^= pieceKeys[0][0][61];

				clearSquare(60);
				setSquare(61, 12);
				setSquare(62, 14);
				clearSquare(63);

				hash ^= pieceKeys[0][0][60];
				hash ^= pieceKeys[1][4][61];
				hash ^= pieceKeys[1][6][62];
				hash ^= pieceKeys[0][0][63];

				halfmoveClock++;
				if (halfmoveClock >= 100) {
					drawn = true;
					drawReason = 2;
				}

				reversibleMoves = 0;

				syncState();

				repetitionCounts[((int) hash) & (repetitionCounts.length - 1)]++;
				return;
			}

			// Check queenside castle
			if (rec.from == 60 && rec.to == 58) {
				blackCastled = true;

				positionScore[1] += evalPieceSquare(1, 14, 58);
				positionScore[1] -= evalPieceSquare(1, 12, 56);
				positionScore[1] += evalPieceSquare(1, 12, 59);

				hash ^= pieceKeys[1][4][56];
				hash ^= pieceKeys[0][0][59];

				clearSquare(56);
				setSquare(58, 14);
				setSquare(59, 12);
				clearSquare(60);

				hash ^= pieceKeys[0][0][56];
				hash ^= pieceKeys[1][6][58];
				hash ^= pieceKeys[1][4][59];
				hash ^= pieceKeys[0][0][60];

				halfmoveClock++;
				if (halfmoveClock >= 100) {
					drawn = true;
					drawReason = 2;
				}

				reversibleMoves = 0;

				syncState();

				repetitionCounts[((int) hash) & (repetitionCounts.length - 1)]++;
				return;
			}
		}

		// A rook leaving a corner drops that corner's right; reversibleMoves restarts only when a
		// right was actually lost.
		if ((p & 7) == 4) {
			int oldCastling = castlingRights;

			if (rec.from == 0) castlingRights &= ~2;
			if (rec.from == 7) castlingRights &= ~1;
			if (rec.from == 56) castlingRights &= ~8;
			if (rec.from == 63) castlingRights &= ~4;

			if (oldCastling != castlingRights) {
				hash ^= castlingKeys[oldCastling];
				hash ^= castlingKeys[castlingRights];
				reversibleMoves = 0;
			}
		}

		positionScore[sideToMove] += evalPieceSquare(sideToMove, p, rec.to); // Add to

		// Capture: the victim's material, table score and pawn-file count go, and a capturing pawn
		// moves its file count from the from file to the to file.
		if (rec.captured > 0) {
			material[opponent] -= pieceValues[rec.captured & 7]; // Remove Victim
			positionScore[opponent] -= evalPieceSquare(opponent, rec.captured, rec.to); // Remove Victim

			if (rec.captured == 1) {
				pawnCounts[0]--;
				pieceCounts[0][rec.to & 7]--;
			} else if (rec.captured == 9) {
				pawnCounts[1]--;
				pieceCounts[1][rec.to & 7]--;
			}

			if (p == 9) {
				pieceCounts[1][rec.from & 7]--;
				pieceCounts[1][rec.to & 7]++;
			} else if (p == 1) {
				pieceCounts[0][rec.from & 7]--;
				pieceCounts[0][rec.to & 7]++;
			}

			halfmoveClock = 0;
			reversibleMoves = 0;

			// Must run while board[rec.from] still holds the mover, before clearSquare below.
			replacePiece(rec.to, board[rec.from]);

			updateCaches();
		} else {
			// Quiet move: once the clock reaches 100 the game is drawn, and reversibleMoves is not
			// advanced.
			setSquare(rec.to, board[rec.from]);
			halfmoveClock++;
			if (halfmoveClock >= 100) {
				drawn = true;
				drawReason = 2;
			} else reversibleMoves++;
		}

		clearSquare(rec.from);

		// board[rec.from] is 0 after clearSquare, so this puts the empty key in at from; the next
		// line puts the mover in at to.
		hash ^= pieceKeys[(board[rec.from] & 8) >> 3][board[rec.from] & 7][rec.from];
		hash ^= pieceKeys[sideToMove][board[rec.to] & 7][rec.to];

		syncState();

		repetitionCounts[((int) hash) & (repetitionCounts.length - 1)]++;

		// The full scan runs only for quiet moves after at least 8 reversible moves whose hash
		// bucket has been counted 3 or more times; the bucket is shared by colliding hashes, so it
		// only filters.
		if (rec.captured != 0 || drawn || reversibleMoves < 8 || repetitionCounts[((int) hash) & (repetitionCounts.length - 1)] < 3) return;

		// Walk back through the reversible moves and count exact repeats of the current position
		long occupied = occupancy[0];
		// occupied and savedBoard are unwound copies; the live position stays untouched.
		System.arraycopy(board, 0, savedBoard, 0, board.length);
		int checkPlayer = sideToMove;
		int count = 0;
		int size;
		// Undoes the last reversibleMoves moves, newest first, each by moving the piece from its
		// to square back to its from square.
		for (int i = (size = moveHistory.size()) - 1; i >= size - reversibleMoves; i--) {
			Move temprec = (Move) moveHistory.get(i);
			occupied &= ~(1L << temprec.to);
			occupied |= (1L << temprec.from);
			savedBoard[temprec.from] = savedBoard[temprec.to];
			savedBoard[temprec.to] = 0;

			// checkPlayer flips with every undone move, so only positions with the same side to
			// move as now are compared.
			if (checkPlayer == 0) checkPlayer = 1;
			else checkPlayer = 0;

			// The cheap bitboard test runs before the full array compare. Two earlier matches plus
			// the current position make three, which sets drawReason 3.
			if (occupied == occupancy[0] && checkPlayer == sideToMove && temprec.enPassantFile == enPassantFile && Arrays.equals(board, savedBoard)) if (++count == 2) {
				drawn = true;
				drawReason = 3;
				break;
			}
		}
	}

	/**
	 * Undoes the last move made. Hash, en passant file, castling rights and both clocks come back
	 * from the popped Move; board, bitboards, scores and counts are reversed step by step.
	 */
	@Override
	public final void unmakeMove() {
		Move rec = (Move) moveHistory.get(moveHistory.size() - 1);
		moveHistory.remove(moveHistory.size() - 1);

		// The current position's repetition count is removed before its hash is replaced.
		repetitionCounts[((int) hash) & (repetitionCounts.length - 1)]--;
		syncState();

		hash = rec.key;
		enPassantFile = rec.enPassantFile;
		castlingRights = rec.prevCastling;
		halfmoveClock = rec.prevHalfmove;
		reversibleMoves = rec.prevFlags;
		// A draw found in the position being left does not carry over to the earlier one.
		drawn = false;

		int p = board[rec.to];
		// After a promotion the piece that moved was a pawn of the promoting color: e.g. black
		// queen 13 gives (13 & 8) | 1 = 9.
		if (rec.promotion > 0) p = rec.promotion & 8 | 1;

		positionScore[sideToMove] += evalPieceSquare(sideToMove, p, rec.from);

		if (rec.promotion > 0) {
			if (rec.captured > 0) {
				material[opponent] += pieceValues[rec.captured & 7]; // Add Victim
				positionScore[opponent] += evalPieceSquare(opponent, rec.captured, rec.to); // Add Victim
				replacePiece(rec.to, rec.captured);
			} else {
				clearSquare(rec.to);
			}

			// The pawn returns to its from square after the target has been restored.
			setSquare(rec.from, rec.promotion & 8 | 1);

			material[sideToMove] -= pieceValues[rec.promotion & 7] - 1; // Promo, subtract pawn
			positionScore[sideToMove] -= evalPieceSquare(sideToMove, rec.promotion, rec.to);

			if (sideToMove == 0) {
				pawnCounts[0]++; // Pawn is back
				pieceCounts[0][rec.from & 7]++;
			} else {
				pawnCounts[1]++; // Pawn is back
				pieceCounts[1][rec.from & 7]++;
			}

			return;
		}

		// A pawn move counts as en passant when the pawn stands on rank index 5 (white) or 2
		// (black) on the file that was open to en passant before the move.
		if ((p & 7) == 1) {
			int f = rec.from & 7;
			int r = rec.from >> 3;
			int nf = rec.to & 7;
			int nr = rec.to >> 3;

			if (((p & 8) == 0 && nr == 5 && rec.enPassantFile == nf) || ((p & 8) == 8 && nr == 2 && rec.enPassantFile == nf)) {
				int idx = (r << 3) + nf;

				// rec.captured holds the captured pawn's code, put back beside the from square;
				// the material line below reads it from board[idx] once restored.
				setSquare(idx, rec.captured);
				setSquare(rec.from, board[rec.to]);
				clearSquare(rec.to);

				material[opponent] += pieceValues[board[idx] & 7]; // Add Victim
				positionScore[opponent] += evalPieceSquare(opponent, rec.captured, idx); // Add Victim
				positionScore[sideToMove] -= evalPieceSquare(sideToMove, p, rec.to);

				if (rec.captured == 1) {
					pawnCounts[0]++;
					pieceCounts[0][nf]++;
					pieceCounts[1][nf]--;
					pieceCounts[1][f]++;
				} else if (rec.captured == 9) {
					pawnCounts[1]++;
					pieceCounts[1][nf]++;
					pieceCounts[0][nf]--;
					pieceCounts[0][f]++;
				}

				return;
			}
		} else if (p == 6) {
			// Castling moves restore king and rook directly; other king moves fall through to the
			// common path.
			kingSquares[0] = rec.from;
			if (rec.from == 4 && rec.to == 6) {
				whiteCastled = false;

				positionScore[0] -= evalPieceSquare(0, 6, 6);
				positionScore[0] += evalPieceSquare(0, 4, 7);
				positionScore[0] -= evalPieceSquare(0, 4, 5);

				setSquare(4, 6);
				clearSquare(5);
				clearSquare(6);
				setSquare(7, 4);
				return;
			} else if (rec.from == 4 && rec.to == 2) {
				whiteCastled = false;

				positionScore[0] -= evalPieceSquare(0, 6, 2);
				positionScore[0] += evalPieceSquare(0, 4, 0);
				positionScore[0] -= evalPieceSquare(0, 4, 3);

				setSquare(0, 4);
				clearSquare(2);
				clearSquare(3);
				setSquare(4, 6);
				return;
			}
		} else if (p == 14) {
			kingSquares[1] = rec.from;
			if (rec.from == 60 && rec.to == 62) {
				blackCastled = false;

				positionScore[1] -= evalPieceSquare(1, 14, 62);
				positionScore[1] += evalPieceSquare(1, 12, 63);
				positionScore[1] -= evalPieceSquare(1, 12, 61);

				setSquare(60, 14);
				clearSquare(61);
				clearSquare(62);
				setSquare(63, 12);
				return;
			} else if (rec.from == 60 && rec.to == 58) {
				blackCastled = false;

				positionScore[1] -= evalPieceSquare(1, 14, 58);
				positionScore[1] += evalPieceSquare(1, 12, 56);
				positionScore[1] -= evalPieceSquare(1, 12, 59);

				setSquare(56, 12);
				clearSquare(58);
				clearSquare(59);
				setSquare(60, 14);
				return;
			}
		}

		// Must run while board[rec.to] still holds the mover, before the target is overwritten or
		// cleared.
		setSquare(rec.from, board[rec.to]);

		if (rec.captured > 0) replacePiece(rec.to, rec.captured);
		else clearSquare(rec.to);

		positionScore[sideToMove] -= evalPieceSquare(sideToMove, p, rec.to);

		if (rec.captured > 0) {
			material[opponent] += pieceValues[rec.captured & 7]; // Add Victim
			positionScore[opponent] += evalPieceSquare(opponent, rec.captured, rec.to); // Add Victim

			if (rec.captured == 1) {
				pawnCounts[0]++;
				pieceCounts[0][rec.to & 7]++;
			} else if (rec.captured == 9) {
				pawnCounts[1]++;
				pieceCounts[1][rec.to & 7]++;
			}

			if (p == 9) {
				pieceCounts[1][rec.from & 7]++;
				pieceCounts[1][rec.to & 7]--;
			} else if (p == 1) {
				pieceCounts[0][rec.from & 7]++;
				pieceCounts[0][rec.to & 7]--;
			}
		}
	}

	/**
	 * Counts the color's pieces from its color bitboard, king included.
	 */
	@Override
	public final int countPieces(int c) {
		if (c == 0) return Long.bitCount(occupancy[7]);
		else return Long.bitCount(occupancy[15]);
	}

	/**
	 * Clears the board and rebuilds the hash from scratch: the empty key for all 64 squares plus
	 * the side, castling and en passant keys for the current values.
	 */
	@Override
	public final void resetBoard(boolean gen) {
		super.resetBoard(gen);

		hash = 0;
		for (int i = 0; i < 64; i++) {
			board[i] = 0;

			hash ^= pieceKeys[0][0][i];
		}

		hash ^= sideKeys[sideToMove];
		hash ^= castlingKeys[castlingRights];
		hash ^= enPassantKeys[enPassantFile + 1];

		for (int i = 0; i < 8; i++) {
			pieceCounts[0][i] = 0;
			pieceCounts[1][i] = 0;
		}

		for (int i = 0; i < occupancy.length; i++) occupancy[i] = 0;
	}

	/**
	 * Maps a piece code to its letter, uppercase for white; any other code, including 0, gives
	 * '.'.
	 */
	@Override
	public final char getPiece(int f, int r) {
		switch (board[(r << 3) + f]) {
		case 1:
			return 'P';
		case 2:
			return 'N';
		case 3:
			return 'B';
		case 4:
			return 'R';
		case 5:
			return 'Q';
		case 6:
			return 'K';
		case 9:
			return 'p';
		case 10:
			return 'n';
		case 11:
			return 'b';
		case 12:
			return 'r';
		case 13:
			return 'q';
		case 14:
			return 'k';
		default:
			return '.';
		}
	}

	/**
	 * Places the piece for a letter on (f, r) and keeps king squares, pawn counts, hash, material
	 * and table scores in step. A letter outside PNBRQK/pnbrqk leaves type 0 and empties the
	 * square.
	 */
	@Override
	public final void setPiece(int f, int r, char piece, boolean log) {
		int index = (r << 3) + f;
		int type = 0;
		switch (piece) {
		case 'P':
			type = 1;
			break;
		case 'N':
			type = 2;
			break;
		case 'B':
			type = 3;
			break;
		case 'R':
			type = 4;
			break;
		case 'Q':
			type = 5;
			break;
		case 'K':
			type = 6;
			break;
		case 'p':
			type = 9;
			break;
		case 'n':
			type = 10;
			break;
		case 'b':
			type = 11;
			break;
		case 'r':
			type = 12;
			break;
		case 'q':
			type = 13;
			break;
		case 'k':
			type = 14;
			break;
		}

		if (type == 6) kingSquares[0] = index;
		else if (type == 14) kingSquares[1] = index;

		// The old occupant's pawn-file count is dropped before the new one's is added, so
		// replacing a pawn with a pawn leaves it unchanged.
		if (board[index] == 1) pieceCounts[0][f]--;
		else if (board[index] == 9) pieceCounts[1][f]--;

		if (type == 1) pieceCounts[0][f]++;
		else if (type == 9) pieceCounts[1][f]++;

		// Old key out and new key in; an empty square on either side uses the shared empty key.
		hash ^= pieceKeys[(board[index] & 8) >> 3][board[index] & 7][index];
		hash ^= pieceKeys[(type & 8) >> 3][type & 7][index];

		if (board[index] > 0 && (board[index] & 7) != 6) {
			if ((board[index] & 8) == 0) {
				material[0] -= pieceValues[board[index] & 7];
				positionScore[0] -= evalPieceSquare(0, board[index], index);
			} else {
				material[1] -= pieceValues[board[index] & 7];
				positionScore[1] -= evalPieceSquare(1, board[index], index);
			}

			if (board[index] == 1) pawnCounts[0]--;
			if (board[index] == 9) pawnCounts[1]--;
		}

		// Picks the square edit that keeps the bitboards right: clear for type 0, set on an empty
		// square, replace on an occupied one.
		if (type == 0) clearSquare(index);
		else if (board[index] == 0) setSquare(index, type);
		else replacePiece(index, type);

		if (type > 0) {
			if ((type & 8) == 0) {
				material[0] += pieceValues[type & 7];
				positionScore[0] += evalPieceSquare(0, type, index);
			} else {
				material[1] += pieceValues[type & 7];
				positionScore[1] += evalPieceSquare(1, type, index);
			}

			if (type == 1) pawnCounts[0]++;
			if (type == 9) pawnCounts[1]++;
		}

		// An edited position has no move history to undo; historyOffset keeps the count of moves
		// dropped.
		historyOffset += moveHistory.size();
		moveHistory.clear();
		cacheValid = false;
		legalCache = computeCache();

		// Repetitions restart from this position, which counts once.
		Arrays.fill(repetitionCounts, (byte) 0);
		repetitionCounts[((int) hash) & (repetitionCounts.length - 1)]++;

		if (log) {
			Main.send("setfield " + (char) (f + 'a') + " " + (char) (r + '1') + " " + piece, false, false);
			Main.send("", false, false);
		}
	}

	@Override
	public final int getEnPassantFile() {
		return enPassantFile;
	}

	/**
	 * Replaces the en passant key in the hash, then restarts repetition counts and recomputes the
	 * cache for the changed position.
	 */
	@Override
	public final void setEnPassant(int f) {
		hash ^= enPassantKeys[enPassantFile + 1];
		enPassantFile = f;
		hash ^= enPassantKeys[enPassantFile + 1];

		Arrays.fill(repetitionCounts, (byte) 0);
		repetitionCounts[((int) hash) & (repetitionCounts.length - 1)]++;

		legalCache = computeCache();
	}

	/**
	 * Prints ranks 8 down to 1 and checks each square against the all, white and black bitboards.
	 * On a mismatch it sends an error and skips that square's output.
	 */
	@Override
	public final void printBoard() {
		for (int i = 7; i >= 0; i--) {
			Main.print("" + (i + 1) + " ");
			for (int j = 0; j < 8; j++) {
				int index = (i << 3) + j;
				boolean occupied = board[(i << 3) + j] > 0;
				boolean occupied2 = ((occupancy[0] & (1L << index)) != 0);
				if (occupied != occupied2) {
					Main.send("Internal Error Occupied vs Board", true, true);
					Main.send("", true, false);
					continue;
				}

				if (board[(i << 3) + j] > 0) {
					boolean black = (board[(i << 3) + j] & 8) > 0;
					boolean white = black == false;

					boolean black2 = ((occupancy[15] & (1L << index)) != 0);
					boolean white2 = ((occupancy[7] & (1L << index)) != 0);

					if (black != black2) {
						Main.send("Internal Error Blacks vs Board", true, true);
						Main.send("", true, false);
						continue;
					}

					if (white != white2) {
						Main.send("Internal Error Whites vs Board", true, true);
						Main.send("", true, false);
						continue;
					}
				}

				switch (board[(i << 3) + j]) {
				case 0:
					Main.print(".");
					break;
				case 1:
					Main.print("P");
					break;
				case 2:
					Main.print("N");
					break;
				case 3:
					Main.print("B");
					break;
				case 4:
					Main.print("R");
					break;
				case 5:
					Main.print("Q");
					break;
				case 6:
					Main.print("K");
					break;
				case 9:
					Main.print("p");
					break;
				case 10:
					Main.print("n");
					break;
				case 11:
					Main.print("b");
					break;
				case 12:
					Main.print("r");
					break;
				case 13:
					Main.print("q");
					break;
				case 14:
					Main.print("k");
					break;
				}

				Main.print(" ");
			}
			Main.log("", false);
		}
		Main.log("  a b c d e f g h", false);
		// The en passant value is printed as file + 1, so 0 means no file.
		Main.log("p" + ((sideToMove == 0) ? 'W' : 'B') + " e" + (enPassantFile + 1) + " cf" + castlingRights + " w" + material[0] + " b" + material[1], false);
		Main.log("50m" + halfmoveClock + " 3r" + reversibleMoves + " h" + moveHistory.size(), false);
		Main.log("hashCode " + hash, false);
		if (drawn) Main.log("DRAW", false);
	}

	static {
		// Static initializers run when the class loads, before any constructor, so these arrays
		// exist by the time the constructor fills them.
		centerMask = new long[2];
		queensideMask = new long[2];
		kingsideMask = new long[2];
	}
}
