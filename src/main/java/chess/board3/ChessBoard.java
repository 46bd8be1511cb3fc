/*
 * Holds a chess position as 64 piece bytes and keeps material, piece-square scores, pawn counts
 * per file, king squares, castling rights, en passant file and an XOR hash of random keys up to
 * date. makeMove applies a move step by step, then calls syncState and counts the new hash in
 * repetitionCounts; it flags fifty-move and threefold-repetition draws. unmakeMove pops the last
 * move and restores hash, castling, en passant and clocks from fields stored in that Move, so
 * moves must be unmade in reverse order of making. isSquareAttacked, givesCheck and isIllegal walk
 * rays with rayAttacker and add knight, pawn and king tests. setPiece and setEnPassant edit the
 * position directly, clear the move history or repetition table and recompute legalCache.
 */
package chess.board3;

import app.search.Board;
import app.search.Move;
import main.Game;
import main.Main;

import java.util.Arrays;
import java.util.Random;

public final class ChessBoard extends Board {
	/**
	 * Direction tables: the dx and dy entries at the same index form one step; the rook and bishop
	 * pairs drive the ray scans below.
	 */
	public static final int[] knightDx = { 2, 2, -2, -2, -1, 1, -1, 1 }, knightDy = { -1, 1, -1, 1, 2, 2, -2, -2 },
			kingDx = { -1, 0, 1, -1, 1, -1, 0, 1 }, kingDy = { -1, -1, -1, 0, 0, 1, 1, 1 },
			rookDx = { -1, 1, 0, 0 }, rookDy = { 0, 0, -1, 1 },
			bishopDx = { -1, -1, 1, 1 }, bishopDy = { -1, 1, -1, 1 },
			neighborDx = { -1, 1, 0, 0, -1, -1, 1, 1 }, neighborDy = { 0, 0, -1, 1, -1, 1, -1, 1 };
	/**
	 * One byte per square at index rank * 8 + file, 0 when empty; bit 0x10 marks white, 0x20
	 * black, and the low nibble is the type (1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen, 6 king),
	 * so 17 is a white pawn and 38 a black king.
	 */
	byte[] board = new byte[64];
	/**
	 * Pawn count per side (0 white, 1 black) on each file, changed only incrementally by makeMove,
	 * unmakeMove and setPiece and zeroed by resetBoard.
	 */
	int[][] pawnFiles = new int[2][8];
	private BoardEvaluator evaluator;
	/**
	 * Working buffers for the repetition check in makeMove; they are refilled on each use and
	 * carry no position state, so copyFrom leaves them alone.
	 */
	private byte[] scratch = new byte[64], boardCopy = new byte[64];

	public ChessBoard(BoardEvaluator evaluator, Game game, boolean reset) {
		super(game);
		this.evaluator = evaluator;
		// The key tables are filled only while pieceKeys is still null; the fixed seed makes every
		// run produce the same keys and so the same hash for a given position.
		if (pieceKeys == null) {
			pieceKeys = new long[2][7][64];
			Random random = new Random();
			random.setSeed(0x123456789ABCDEF1L);
			for (int side = 0; side < pieceKeys.length; side++)
				for (int piece = 0; piece < pieceKeys[side].length; piece++)
					for (int square = 0; square < pieceKeys[side][piece].length; square++)
						pieceKeys[side][piece][square] = random.nextLong();
			// An empty square maps to side index 0 and type 0, and this copy gives it the same key
			// under side index 1 as well.
			for (int square = 0; square < pieceKeys[0][0].length; square++)
				pieceKeys[1][0][square] = pieceKeys[0][0][square];
			sideKeys = new long[2];
			// Sixteen entries cover every value of the four-bit castling mask: 0x1 and 0x2 guard
			// the white rooks on squares 7 and 0, 0x4 and 0x8 the black rooks on 63 and 56.
			castlingKeys = new long[16];
			enPassantKeys = new long[9];
			for (int index = 0; index < sideKeys.length; index++)
				sideKeys[index] = random.nextLong();
			for (int index = 0; index < castlingKeys.length; index++)
				castlingKeys[index] = random.nextLong();
			for (int index = 0; index < enPassantKeys.length; index++)
				enPassantKeys[index] = random.nextLong();
		}
		// Runs only after the key tables are filled.
		initialize(reset);
	}

	@Override
	public final void copyFrom(Board other) {
		// The cast means other must be a ChessBoard; board and both rows of pawnFiles are copied
		// into this object's own arrays.
		super.copyFrom(other);
		System.arraycopy(((ChessBoard) other).board, 0, board, 0, 64);
		System.arraycopy(((ChessBoard) other).pawnFiles[0], 0, pawnFiles[0], 0, 8);
		System.arraycopy(((ChessBoard) other).pawnFiles[1], 0, pawnFiles[1], 0, 8);
	}

	/**
	 * Steps from (file, rank) by (dFile, dRank) to the first occupied square and returns that
	 * piece's type if its colour bits equal attacker, else 0; leaving the board also gives 0.
	 * Example: from e1 (file 4, rank 0) stepping (0, 1) with a black rook 36 on e5 and attacker
	 * 0x20, the result is 4.
	 */
	private int rayAttacker(int attacker, int file, int rank, int dFile, int dRank) {
		int square;
		do {
			file += dFile;
			rank += dRank;
			if (file < 0 || rank < 0 || file >= 8 || rank >= 8)
				return 0;
			square = (rank << 3) + file;
		} while (board[square] == 0);
		if ((board[square] & 0x30) == attacker)
			return board[square] & 0xF;
		return 0;
	}

	@Override
	public final boolean isSquareAttacked(int square) {
		int attacker;
		// The attacker is the side not to move: with white (0) to move, black pieces (0x20) are
		// looked for.
		if (sideToMove == 0)
			attacker = 0x20;
		else
			attacker = 0x10;
		int file = square & 7, rank = square >> 3, found;
		for (int idx = 0; idx < 4; idx++) {
			// A queen (5) counts on orthogonal rays as well as on diagonal ones.
			found = rayAttacker(attacker, file, rank, rookDx[idx], rookDy[idx]);
			if (found == 4 || found == 5)
				return true;
		}
		for (int idx = 0; idx < 4; idx++) {
			found = rayAttacker(attacker, file, rank, bishopDx[idx], bishopDy[idx]);
			if (found == 3 || found == 5)
				return true;
		}
		for (int idx = 0; idx < 8; idx++) {
			int targetFile = file + knightDx[idx], targetRank = rank + knightDy[idx];
			if (targetFile >= 0 && targetRank >= 0 && targetFile < 8 && targetRank < 8)
				if (board[(targetRank << 3) + targetFile] == (attacker | 2))
					return true;
		}
		// Black pawns capture toward lower ranks, so a square is hit by a black pawn on square + 7
		// (one rank up, one file left) or square + 9; the file checks stop wrapping to the other
		// board edge. Example: e4 (28) is attacked from d5 (35) or f5 (37).
		if (sideToMove == 0) {
			if (rank + 1 < 8) {
				if (file - 1 >= 0 && board[square + 7] == 33)
					return true;
				if (file + 1 < 8 && board[square + 9] == 33)
					return true;
			}
		} else if (rank - 1 >= 0) {
			if (file - 1 >= 0 && board[square - 9] == 17)
				return true;
			if (file + 1 < 8 && board[square - 7] == 17)
				return true;
		}
		// The enemy king counts as an attacker on any of the eight neighbouring squares.
		int enemyKingFile = kingSquares[opponent] & 7, enemyKingRank = kingSquares[opponent] >> 3;
		if (Math.abs(file - enemyKingFile) <= 1 && Math.abs(rank - enemyKingRank) <= 1)
			return true;
		return false;
	}

	// Tests whether the king of the side to move is attacked, examining sliding attacks only along
	// the lines from the king through the move's origin and destination squares.
	@Override
	public final boolean givesCheck(Move move) {
		if (move == null)
			return isSquareAttacked(kingSquares[sideToMove]);
		// With castling the rook has also moved, to a square on neither line tested below, so the
		// whole attack test is used instead.
		if ((board[move.to] & 0x0F) == 6 && Math.abs(move.to - move.from) == 2)
			return isSquareAttacked(kingSquares[sideToMove]); // move of the king onto a castling square
		int fromFile = move.from & 7, fromRank = move.from >> 3,
			toFile = move.to & 7, toRank = move.to >> 3;
		// An en passant capture also empties a third square, so run the full attack test.
		byte piece;
		// A pawn landing on rank index 5 (white) or 2 (black) on the file that was open for en
		// passant before the move is taken as an en passant capture; unmakeMove uses the same
		// test.
		if (((piece = board[move.to]) & 0x0F) == 1)
			if ((piece & 0x30) == 0x10 && toRank == 5 && move.enPassantFile == toFile
					|| (piece & 0x30) == 0x20 && toRank == 2 && move.enPassantFile == toFile)
				return isSquareAttacked(kingSquares[sideToMove]);
		int attacker;
		if (sideToMove == 0)
			attacker = 0x20;
		else
			attacker = 0x10;
		int kingSquare = kingSquares[sideToMove];
		int kingFile = kingSquare & 7, kingRank = kingSquare >> 3,
			fromLine = -1, toLine = -1;
		// Decide which line from the king (if any) passes through each of the two squares.
		for (int part = 0; part < 2; part++) {
			int sqFile, sqRank;
			if (part == 0) {
				sqFile = fromFile;
				sqRank = fromRank;
			} else {
				sqFile = toFile;
				sqRank = toRank;
			}
			// Line codes 0 to 3 are the diagonals toward lower or higher file and rank, 4 and 5
			// the file downward and upward, 6 and 7 the rank leftward and rightward; -1 means the
			// square shares no line with the king. Example: king on e8 (file 4, rank 7) and origin
			// b5 (file 1, rank 4) differ by 3 and 3, both lower, giving code 0.
			int dir = -1;
			if (Math.abs(sqFile - kingFile) == Math.abs(sqRank - kingRank)) {
				if (sqFile < kingFile)
					if (sqRank < kingRank) dir = 0;
					else                   dir = 1;
				else if (sqRank < kingRank) dir = 2;
				else                        dir = 3;
			} else if (sqFile == kingFile) {
				if (sqRank < kingRank) dir = 4;
				else                   dir = 5;
			} else if (sqRank == kingRank) {
				if (sqFile < kingFile) dir = 6;
				else                   dir = 7;
			}
			if (part == 0)
				fromLine = dir;
			else
				toLine = dir;
		}
		int hit;
		// Each ray is scanned only if the origin or destination lies on it; diagonal rays report
		// bishop or queen, orthogonal rays rook or queen.
		if (fromLine == 0 || toLine == 0) {
			if ((hit = rayAttacker(attacker, kingFile, kingRank, -1, -1)) == 3 || hit == 5) return true;
		}
		if (fromLine == 1 || toLine == 1) {
			if ((hit = rayAttacker(attacker, kingFile, kingRank, -1,  1)) == 3 || hit == 5) return true;
		}
		if (fromLine == 2 || toLine == 2) {
			if ((hit = rayAttacker(attacker, kingFile, kingRank,  1, -1)) == 3 || hit == 5) return true;
		}
		if (fromLine == 3 || toLine == 3) {
			if ((hit = rayAttacker(attacker, kingFile, kingRank,  1,  1)) == 3 || hit == 5) return true;
		}
		if (fromLine == 4 || toLine == 4) {
			if ((hit = rayAttacker(attacker, kingFile, kingRank,  0, -1)) == 4 || hit == 5) return true;
		}
		if (fromLine == 5 || toLine == 5) {
			if ((hit = rayAttacker(attacker, kingFile, kingRank,  0,  1)) == 4 || hit == 5) return true;
		}
		if (fromLine == 6 || toLine == 6) {
			if ((hit = rayAttacker(attacker, kingFile, kingRank, -1,  0)) == 4 || hit == 5) return true;
		}
		if (fromLine == 7 || toLine == 7) {
			if ((hit = rayAttacker(attacker, kingFile, kingRank,  1,  0)) == 4 || hit == 5) return true;
		}
		// No sliding attack found; check knights, pawns and the enemy king.
		for (int idx = 0; idx < 8; idx++) {
			int targetFile = kingFile + knightDx[idx], targetRank = kingRank + knightDy[idx];
			if (targetFile >= 0 && targetRank >= 0 && targetFile < 8 && targetRank < 8)
				if (board[(targetRank << 3) + targetFile] == (attacker | 2))
					return true;
		}
		// Same pawn directions as in isSquareAttacked, now measured from the king's square.
		if (sideToMove == 0) {
			if (kingRank + 1 < 8) {
				if (kingFile - 1 >= 0 && board[kingSquare + 7] == 33) return true;
				if (kingFile + 1 < 8 && board[kingSquare + 9] == 33) return true;
			}
		} else if (kingRank - 1 >= 0) {
			if (kingFile - 1 >= 0 && board[kingSquare - 9] == 17) return true;
			if (kingFile + 1 < 8 && board[kingSquare - 7] == 17) return true;
		}
		int enemyKingFile = kingSquares[opponent] & 7, enemyKingRank = kingSquares[opponent] >> 3;
		if (Math.abs(kingFile - enemyKingFile) <= 1 && Math.abs(kingRank - enemyKingRank) <= 1)
			return true;
		return false;
	}

	// Tests the king of the side to move: fully if checkKing is set or the move lands on the king's
	// square, otherwise only along the line from the king through the move's origin square.
	@Override
	public final boolean isIllegal(boolean checkKing, Move move) {
		// Both calls to syncState bracket the probe: the first gives the move back to the side that
		// made it, whose king is tested, and the second hands it on again.
		syncState();
		// After the first syncState this is the king of the side that just moved.
		int kingSquare = kingSquares[sideToMove];
		boolean result;
		if (checkKing)
			result = isSquareAttacked(kingSquare);
		else if (move.to == kingSquare) {
			// A king move lands on the king's own square, so its new square needs the full test.
			result = isSquareAttacked(kingSquare);
		} else {
			int attacker;
			if (sideToMove == 0)
				attacker = 0x20;
			else
				attacker = 0x10;
			int kingFile = kingSquare & 7, kingRank = kingSquare >> 3,
				fromFile = move.from & 7, fromRank = move.from >> 3;
			// Origin on a diagonal through the king: the one diagonal ray toward it is walked
			// twice, once to look for a bishop (3) and once for a queen (5).
			if (Math.abs(fromFile - kingFile) == Math.abs(fromRank - kingRank)) {
				if (fromFile < kingFile)
					result = (fromRank < kingRank ? rayAttacker(attacker, kingFile, kingRank, -1, -1)
							: rayAttacker(attacker, kingFile, kingRank, -1, 1)) == 3
							|| (fromRank < kingRank ? rayAttacker(attacker, kingFile, kingRank, -1, -1)
									: rayAttacker(attacker, kingFile, kingRank, -1, 1)) == 5;
				else
					result = (fromRank < kingRank ? rayAttacker(attacker, kingFile, kingRank, 1, -1)
							: rayAttacker(attacker, kingFile, kingRank, 1, 1)) == 3
							|| (fromRank < kingRank ? rayAttacker(attacker, kingFile, kingRank, 1, -1)
									: rayAttacker(attacker, kingFile, kingRank, 1, 1)) == 5;
			} else {
				// hit stays 0 when the origin shares no line with the king, and the result is then
				// false.
				int hit = 0;
				if (fromFile == kingFile) {
					if (fromRank < kingRank)
						hit = rayAttacker(attacker, kingFile, kingRank, 0, -1);
					else
						hit = rayAttacker(attacker, kingFile, kingRank, 0, 1);
				} else if (fromRank == kingRank) {
					if (fromFile < kingFile)
						hit = rayAttacker(attacker, kingFile, kingRank, -1, 0);
					else
						hit = rayAttacker(attacker, kingFile, kingRank, 1, 0);
				}
				if (hit == 4 || hit == 5)
					result = true;
				else
					result = false;
			}
		}
		syncState();
		return result;
	}

	private int pieceSquareScore(int side, int piece, int square) {
		// Kings always score 0, so the king-square updates in makeMove and unmakeMove add or
		// subtract nothing; masking with 0xF lets callers pass the whole piece byte.
		if ((piece & 0xF) == 6)
			return 0;
		return evaluator.pieceSquareTables[side][piece & 0xF][square];
	}

	@Override
	public final void makeMove(Move move) {
		// Recorded first; unmakeMove pops this entry and reads its saved fields.
		moveHistory.add(move);
		byte piece = board[move.from];
		if (enPassantFile >= 0) {
			// Clearing takes the old file's key out and puts the "none" key (slot 0) in; a double
			// pawn push below may set a file again.
			hash ^= enPassantKeys[enPassantFile + 1];
			enPassantFile = -1;
			hash ^= enPassantKeys[enPassantFile + 1];
		}
		// Capturing a rook on its corner clears that corner's castling right.
		if ((move.captured & 0x0F) == 4 && (move.to == 0 || move.to == 7 || move.to == 56 || move.to == 63)) {
			hash ^= castlingKeys[castlingRights];
			// Corner 0 clears 0x2, 7 clears 0x1, 56 clears 0x8 and 63 clears 0x4.
			castlingRights &= move.to == 0 ? ~0x2 : move.to == 7 ? ~0x1 : move.to == 56 ? ~0x8 : ~0x4;
			hash ^= castlingKeys[castlingRights];
		}
		// Remove the original origin square from the evaluation.
		positionScore[sideToMove] -= pieceSquareScore(sideToMove, piece, move.from);
		// The hash holds one key per square for its content, with empty squares using the side 0,
		// type 0 key; these two lines take out the moving piece and whatever stands on the target
		// (captured piece or empty), and each branch below adds the new contents back.
		hash ^= pieceKeys[sideToMove][piece & 0xF][move.from];
		hash ^= pieceKeys[(board[move.to] & 0x30) >> 5][board[move.to] & 0xF][move.to];
		// Promotion: the pawn leaves the origin and the new piece takes the target, with any
		// captured piece's material and square score removed.
		if (move.promotion > 0) {
			if (move.captured > 0) {
				material[opponent] -= pieceValues[move.captured & 0xF];
				positionScore[opponent] -= pieceSquareScore(opponent, move.captured, move.to);
			}
			board[move.to] = move.promotion;
			board[move.from] = 0;
			// The extra 1 is subtracted here and added back in unmakeMove, so the promoted total is
			// the new piece value minus one pawn unit. Here the pawn's value is not removed
			// separately.
			material[sideToMove] += pieceValues[move.promotion & 0xF] - 1;
			positionScore[sideToMove] += pieceSquareScore(sideToMove, move.promotion, move.to);
			// Adds the empty key at the origin and the promoted piece's key at the target.
			hash ^= pieceKeys[0][0][move.from];
			hash ^= pieceKeys[sideToMove][move.promotion & 0xF][move.to];
			if (sideToMove == 0) {
				pawnCounts[0]--;
				pawnFiles[0][move.from & 7]--;
			} else {
				pawnCounts[1]--;
				pawnFiles[1][move.from & 7]--;
			}
			// A promotion is irreversible, so both the fifty-move clock and the repetition window
			// restart.
			halfmoveClock = 0;
			reversibleMoves = 0;
			updateCaches();
			syncState();
			// The bucket index masks the low bits of the hash; different positions can share a
			// bucket, so a count is only a hint.
			repetitionCounts[(int) hash & (repetitionCounts.length - 1)]++;
			return;
		}
		if ((piece & 0x0F) == 1) {
			// Set to -1 so that the shared non-capture path below increments them to exactly 0 for
			// a plain pawn push.
			halfmoveClock = -1;
			reversibleMoves = -1;
			int fromFile = move.from & 7, fromRank = move.from >> 3,
				toFile = move.to & 7, toRank = move.to >> 3;
			// A diagonal pawn move onto an empty square is en passant; the captured pawn stands on
			// the origin rank at the target file. Example: white e5 (36) to d6 (43) gives
			// capSquare 4 * 8 + 3 = 35, d5.
			if (fromFile != toFile && board[move.to] == 0) {
				int capSquare = (fromRank << 3) + toFile;
				material[opponent] -= pieceValues[move.captured & 0xF];
				positionScore[opponent] -= pieceSquareScore(opponent, move.captured, capSquare);
				positionScore[sideToMove] += pieceSquareScore(sideToMove, piece, move.to);
				// Hash: the captured pawn's key leaves capSquare here; the empty key goes in at
				// origin and capSquare and the pawn's key at the target, matching the empty key
				// removed from the target earlier.
				hash ^= pieceKeys[opponent][1][capSquare];
				// The captured side loses a pawn on the target file while the capturing pawn moves
				// its file count from origin file to target file.
				if (move.captured == 0x11) {
					pawnCounts[0]--;
					pawnFiles[0][toFile]--;
					pawnFiles[1][toFile]++;
					pawnFiles[1][fromFile]--;
				} else if (move.captured == 0x21) {
					pawnCounts[1]--;
					pawnFiles[1][toFile]--;
					pawnFiles[0][toFile]++;
					pawnFiles[0][fromFile]--;
				}
				board[capSquare] = 0;
				board[move.to] = board[move.from];
				board[move.from] = 0;
				hash ^= pieceKeys[0][0][move.from];
				hash ^= pieceKeys[sideToMove][1][move.to];
				hash ^= pieceKeys[0][0][capSquare];
				halfmoveClock = 0;
				reversibleMoves = 0;
				updateCaches();
				syncState();
				repetitionCounts[(int) hash & (repetitionCounts.length - 1)]++;
				return;
			}
			// A double push opens en passant only if an enemy pawn stands directly beside the
			// landing square, so the en passant key enters the hash only when that capture can
			// follow. Example: e2 to e4 (12 to 28) with a black pawn on d4 (27) sets file 4.
			if (toFile == fromFile && Math.abs(toRank - fromRank) == 2) {
				int enemyPawn;
				if (piece == 17)
					enemyPawn = 33;
				else
					enemyPawn = 17;
				if (toFile > 0 && board[(toRank << 3) + toFile - 1] == enemyPawn || toFile < 7
						&& board[(toRank << 3) + toFile + 1] == enemyPawn) {
					hash ^= enPassantKeys[enPassantFile + 1];
					enPassantFile = toFile;
					hash ^= enPassantKeys[enPassantFile + 1];
				}
			}
		} else if (piece == 22) {
			// Any white king move removes both white castling rights.
			kingSquares[0] = move.to;
			hash ^= castlingKeys[castlingRights];
			castlingRights &= ~0x1;
			castlingRights &= ~0x2;
			hash ^= castlingKeys[castlingRights];
			// Kingside castling also moves the rook from 7 to 5. The origin king and the empty
			// target were hashed out above; here the rook on 7 and the empty 5 go out and empty 4,
			// rook 5, king 6 and empty 7 go in.
			if (move.from == 4 && move.to == 6) {
				whiteCastled = true;
				positionScore[0] += pieceSquareScore(0, 22, 6);
				positionScore[0] -= pieceSquareScore(0, 20, 7);
				positionScore[0] += pieceSquareScore(0, 20, 5);
				hash ^= pieceKeys[0][4][7];
				hash ^= pieceKeys[0][0][5];
				board[4] = 0;
				board[5] = 20;
				board[6] = 22;
				board[7] = 0;
				hash ^= pieceKeys[0][0][4];
				hash ^= pieceKeys[0][4][5];
				hash ^= pieceKeys[0][6][6];
				hash ^= pieceKeys[0][0][7];
				// Castling advances the fifty-move clock but restarts the repetition window, since
				// earlier positions had other castling rights.
				halfmoveClock++;
				if (halfmoveClock >= 100) {
					drawn = true;
					drawReason = 2;
				}
				reversibleMoves = 0;
				syncState();
				repetitionCounts[(int) hash & (repetitionCounts.length - 1)]++;
				return;
			}
			// Queenside castling moves the rook from 0 to 3 with the same hash pattern.
			if (move.from == 4 && move.to == 2) {
				whiteCastled = true;
				positionScore[0] += pieceSquareScore(0, 22, 2);
				positionScore[0] -= pieceSquareScore(0, 20, 0);
				positionScore[0] += pieceSquareScore(0, 20, 3);
				hash ^= pieceKeys[0][4][0];
				hash ^= pieceKeys[0][0][3];
				board[0] = 0;
				board[2] = 22;
				board[3] = 20;
				board[4] = 0;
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
				repetitionCounts[(int) hash & (repetitionCounts.length - 1)]++;
				return;
			}
		} else if (piece == 38) {
			// Black king: same steps as for white, on squares 60, 62, 63 and 61 or 60, 58, 56 and
			// 59.
			kingSquares[1] = move.to;
			hash ^= castlingKeys[castlingRights];
			castlingRights &= ~0x4;
			castlingRights &= ~0x8;
			hash ^= castlingKeys[castlingRights];
			if (move.from == 60 && move.to == 62) {
				blackCastled = true;
				positionScore[1] += pieceSquareScore(1, 38, 62);
				positionScore[1] -= pieceSquareScore(1, 36, 63);
				positionScore[1] += pieceSquareScore(1, 36, 61);
				hash ^= pieceKeys[1][4][63];
				hash ^= pieceKeys[0][0][61];
				board[60] = 0;
				board[61] = 36;
				board[62] = 38;
				board[63] = 0;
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
				repetitionCounts[(int) hash & (repetitionCounts.length - 1)]++;
				return;
			}
			if (move.from == 60 && move.to == 58) {
				blackCastled = true;
				positionScore[1] += pieceSquareScore(1, 38, 58);
				positionScore[1] -= pieceSquareScore(1, 36, 56);
				positionScore[1] += pieceSquareScore(1, 36, 59);
				hash ^= pieceKeys[1][4][56];
				hash ^= pieceKeys[0][0][59];
				board[56] = 0;
				board[58] = 38;
				board[59] = 36;
				board[60] = 0;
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
				repetitionCounts[(int) hash & (repetitionCounts.length - 1)]++;
				return;
			}
		}
		// A rook leaving its corner removes that side's right on that wing.
		if ((piece & 0x0F) == 4) {
			int oldCastling = castlingRights;
			if (move.from == 0)  castlingRights &= ~0x2;
			if (move.from == 7)  castlingRights &= ~0x1;
			if (move.from == 56) castlingRights &= ~0x8;
			if (move.from == 63) castlingRights &= ~0x4;
			// Only a real change of rights touches the hash, and it resets reversibleMoves because
			// earlier positions can no longer come back.
			if (oldCastling != castlingRights) {
				hash ^= castlingKeys[oldCastling];
				hash ^= castlingKeys[castlingRights];
				reversibleMoves = 0;
			}
		}
		// The moving piece's score at the destination, for every move that reaches this point.
		positionScore[sideToMove] += pieceSquareScore(sideToMove, piece, move.to);
		if (move.captured > 0) {
			material[opponent] -= pieceValues[move.captured & 0xF];
			positionScore[opponent] -= pieceSquareScore(opponent, move.captured, move.to);
			if (move.captured == 0x11) {
				pawnCounts[0]--;
				pawnFiles[0][move.to & 7]--;
			} else if (move.captured == 0x21) {
				pawnCounts[1]--;
				pawnFiles[1][move.to & 7]--;
			}
			// A capturing pawn changes file, so its own side's file counts move too.
			if (piece == 33) {
				pawnFiles[1][move.from & 7]--;
				pawnFiles[1][move.to & 7]++;
			} else if (piece == 17) {
				pawnFiles[0][move.from & 7]--;
				pawnFiles[0][move.to & 7]++;
			}
			halfmoveClock = 0;
			reversibleMoves = 0;
			updateCaches();
		} else {
			// Non-capture: the clock reaching 100 half-moves flags the fifty-move draw (reason 2),
			// and reversibleMoves is then not advanced.
			halfmoveClock++;
			if (halfmoveClock >= 100) {
				drawn = true;
				drawReason = 2;
			} else
				reversibleMoves++;
		}
		board[move.to] = board[move.from];
		board[move.from] = 0;
		// board[move.from] is already 0 here, so this adds the empty-square key at the origin.
		hash ^= pieceKeys[(board[move.from] & 0x30) >> 5][board[move.from] & 0xF][move.from];
		hash ^= pieceKeys[sideToMove][board[move.to] & 0xF][move.to];
		syncState();
		repetitionCounts[(int) hash & (repetitionCounts.length - 1)]++;
		// Possible threefold repetition: replay the reversible moves backwards and compare positions.
		if (move.captured == 0 && !drawn && reversibleMoves >= 8
				&& repetitionCounts[(int) hash & (repetitionCounts.length - 1)] >= 3) {
			Arrays.fill(scratch, (byte) 0);
			System.arraycopy(board, 0, boardCopy, 0, board.length);
			int balance = 0, matches = 0, turn = sideToMove;
			// This walks back over the last reversibleMoves moves, undoing each one on boardCopy.
			// scratch counts the net moves in and out of each square, and balance is the number of
			// squares whose count is nonzero. A balance of zero means every piece is back where it
			// started, so a full board compare is only worth doing then.
			for (int idx = moveHistory.size() - 1; idx >= moveHistory.size() - reversibleMoves; idx--) {
				Move past = (Move) moveHistory.get(idx);
				scratch[past.from]++;
				if (scratch[past.from] == 0)
					balance--;
				else
					balance++;
				scratch[past.to]--;
				if (scratch[past.to] == 0)
					balance--;
				else
					balance++;
				// Reversible moves never capture, so undoing one is putting the piece back and
				// emptying the target.
				boardCopy[past.from] = boardCopy[past.to];
				boardCopy[past.to] = 0;
				// turn follows the side to move of the position boardCopy now holds, starting from
				// the current side.
				if (turn == 0)
					turn = 1;
				else
					turn = 0;
				// past.enPassantFile is the en passant file before that move, which is the
				// position boardCopy now shows.
				if (balance == 0 && turn == sideToMove && past.enPassantFile == enPassantFile
						&& Arrays.equals(board, boardCopy))
					if (++matches == 2) {
						drawn = true;
						drawReason = 3;
						return;
					}
			}
		}
	}

	@Override
	public final void unmakeMove() {
		Move move = (Move) moveHistory.get(moveHistory.size() - 1);
		moveHistory.remove(moveHistory.size() - 1);
		// The bucket is decremented with the current hash before that hash is restored, undoing
		// the increment from makeMove.
		repetitionCounts[(int) hash & (repetitionCounts.length - 1)]--;
		// Hands the turn back to the mover, so sideToMove and opponent mean the same as during
		// makeMove.
		syncState();
		// makeMove does not write key, prevCastling, prevHalfmove or prevFlags, so these must hold
		// the pre-move values before makeMove is called.
		hash = move.key;
		enPassantFile = move.enPassantFile;
		castlingRights = move.prevCastling;
		halfmoveClock = move.prevHalfmove;
		reversibleMoves = move.prevFlags;
		drawn = false;
		int piece = board[move.to];
		if (move.promotion > 0)
			piece = (move.promotion & 0x30) | 1;
		positionScore[sideToMove] += pieceSquareScore(sideToMove, piece, move.from);
		if (move.promotion > 0) {
			if (move.captured > 0) {
				material[opponent] += pieceValues[move.captured & 0xF];
				positionScore[opponent] += pieceSquareScore(opponent, move.captured, move.to);
			}
			board[move.from] = (byte) ((move.promotion & 0x30) | 1);
			board[move.to] = move.captured;
			// Reverses the promotion's material change, the new value minus one, exactly.
			material[sideToMove] -= pieceValues[move.promotion & 0xF] - 1;
			positionScore[sideToMove] -= pieceSquareScore(sideToMove, move.promotion, move.to);
			if (sideToMove == 0) {
				pawnCounts[0]++;
				pawnFiles[0][move.from & 7]++;
			} else {
				pawnCounts[1]++;
				pawnFiles[1][move.from & 7]++;
			}
			return;
		} else if ((piece & 0x0F) == 1) {
			int fromFile = move.from & 7, fromRank = move.from >> 3,
				toFile = move.to & 7, toRank = move.to >> 3;
			// Same en passant test as givesCheck, using the en passant file restored above.
			if ((piece & 0x30) == 0x10 && toRank == 5 && move.enPassantFile == toFile
					|| (piece & 0x30) == 0x20 && toRank == 2 && move.enPassantFile == toFile) {
				int capSquare = (fromRank << 3) + toFile;
				board[capSquare] = move.captured;
				board[move.from] = board[move.to];
				board[move.to] = 0;
				material[opponent] += pieceValues[move.captured & 0xF];
				positionScore[opponent] += pieceSquareScore(opponent, move.captured, capSquare);
				positionScore[sideToMove] -= pieceSquareScore(sideToMove, piece, move.to);
				if (move.captured == 0x11) {
					pawnCounts[0]++;
					pawnFiles[0][toFile]++;
					pawnFiles[1][toFile]--;
					pawnFiles[1][fromFile]++;
				} else if (move.captured == 0x21) {
					pawnCounts[1]++;
					pawnFiles[1][toFile]++;
					pawnFiles[0][toFile]--;
					pawnFiles[0][fromFile]++;
				}
				return;
			}
		} else if (piece == 22) {
			kingSquares[0] = move.from;
			if (move.from == 4 && move.to == 6) {
				whiteCastled = false;
				// King terms are always 0 from pieceSquareScore; only the rook terms change the
				// score.
				positionScore[0] -= pieceSquareScore(0, 22, 6);
				positionScore[0] += pieceSquareScore(0, 20, 7);
				positionScore[0] -= pieceSquareScore(0, 20, 5);
				board[4] = 22;
				board[5] = board[6] = 0;
				board[7] = 20;
				return;
			} else if (move.from == 4 && move.to == 2) {
				whiteCastled = false;
				positionScore[0] -= pieceSquareScore(0, 22, 2);
				positionScore[0] += pieceSquareScore(0, 20, 0);
				positionScore[0] -= pieceSquareScore(0, 20, 3);
				board[0] = 20;
				board[2] = board[3] = 0;
				board[4] = 22;
				return;
			}
		} else if (piece == 38) {
			kingSquares[1] = move.from;
			if (move.from == 60 && move.to == 62) {
				blackCastled = false;
				positionScore[1] -= pieceSquareScore(1, 38, 62);
				positionScore[1] += pieceSquareScore(1, 36, 63);
				positionScore[1] -= pieceSquareScore(1, 36, 61);
				board[60] = 38;
				board[61] = board[62] = 0;
				board[63] = 36;
				return;
			} else if (move.from == 60 && move.to == 58) {
				blackCastled = false;
				positionScore[1] -= pieceSquareScore(1, 38, 58);
				positionScore[1] += pieceSquareScore(1, 36, 56);
				positionScore[1] -= pieceSquareScore(1, 36, 59);
				board[56] = 36;
				board[58] = board[59] = 0;
				board[60] = 38;
				return;
			}
		}
		// Ordinary move: the piece goes back and the target gets its captured byte, 0 when nothing
		// was taken.
		board[move.from] = board[move.to];
		board[move.to] = move.captured;
		positionScore[sideToMove] -= pieceSquareScore(sideToMove, piece, move.to);
		if (move.captured > 0) {
			material[opponent] += pieceValues[move.captured & 0xF];
			positionScore[opponent] += pieceSquareScore(opponent, move.captured, move.to);
			if (move.captured == 0x11) {
				pawnCounts[0]++;
				pawnFiles[0][move.to & 7]++;
			} else if (move.captured == 0x21) {
				pawnCounts[1]++;
				pawnFiles[1][move.to & 7]++;
			}
			if (piece == 33) {
				pawnFiles[1][move.from & 7]++;
				pawnFiles[1][move.to & 7]--;
			} else if (piece == 17) {
				pawnFiles[0][move.from & 7]++;
				pawnFiles[0][move.to & 7]--;
			}
		}
	}

	@Override
	public final int countPieces(int side) {
		int count = 0;
		for (int square = 0; square < board.length; square++)
			if (board[square] != 0 && (board[square] & 0x30) >> 5 == side)
				count++;
		return count;
	}

	@Override
	public final void resetBoard(boolean reset) {
		super.resetBoard(reset);
		// Rebuilds the hash from nothing for an empty board: the empty key of each square, then
		// the side, castling and en passant keys.
		hash = 0;
		for (int square = 0; square < 64; square++) {
			board[square] = 0;
			hash ^= pieceKeys[0][0][square];
		}
		hash ^= sideKeys[sideToMove];
		hash ^= castlingKeys[castlingRights];
		// The en passant index is offset by one so that "none" (-1) uses slot 0. enPassantKeys
		// has 9 entries for that reason.
		hash ^= enPassantKeys[enPassantFile + 1];
		for (int file = 0; file < 8; file++)
			pawnFiles[0][file] = pawnFiles[1][file] = 0;
	}

	@Override
	public final char getPiece(int file, int rank) {
		// Uppercase letters for white, lowercase for black, '.' for an empty square or any other
		// byte.
		switch (board[(rank << 3) + file]) {
		case 17:
			return 'P';
		case 18:
			return 'N';
		case 19:
			return 'B';
		case 20:
			return 'R';
		case 21:
			return 'Q';
		case 22:
			return 'K';
		case 33:
			return 'p';
		case 34:
			return 'n';
		case 35:
			return 'b';
		case 36:
			return 'r';
		case 37:
			return 'q';
		case 38:
			return 'k';
		default:
			return '.';
		}
	}

	@Override
	public final void setPiece(int file, int rank, char symbol, boolean log) {
		// A symbol outside the twelve letters leaves newPiece 0 and clears the square.
		int square = (rank << 3) + file, newPiece = 0;
		switch (symbol) {
		case 'P':
			newPiece = 17;
			break;
		case 'N':
			newPiece = 18;
			break;
		case 'B':
			newPiece = 19;
			break;
		case 'R':
			newPiece = 20;
			break;
		case 'Q':
			newPiece = 21;
			break;
		case 'K':
			newPiece = 22;
			break;
		case 'p':
			newPiece = 33;
			break;
		case 'n':
			newPiece = 34;
			break;
		case 'b':
			newPiece = 35;
			break;
		case 'r':
			newPiece = 36;
			break;
		case 'q':
			newPiece = 37;
			break;
		case 'k':
			newPiece = 38;
			break;
		default:
			break;
		}
		// kingSquares changes only when a king is placed, not when one is removed.
		if (newPiece == 22)
			kingSquares[0] = square;
		else if (newPiece == 38) kingSquares[1] = square;
		if      (board[square] == 17) pawnFiles[0][file]--;
		else if (board[square] == 33) pawnFiles[1][file]--;
		if      (newPiece == 17) pawnFiles[0][file]++;
		else if (newPiece == 33) pawnFiles[1][file]++;
		// Swaps the square's old content key for the new one, empty keys included.
		hash ^= pieceKeys[(board[square] & 0x30) >> 5][board[square] & 0xF][square];
		hash ^= pieceKeys[(newPiece & 0x30) >> 5][newPiece & 0xF][square];
		if (board[square] > 0 && (board[square] & 0xF) != 6) {
			if ((board[square] & 0x30) == 16) {
				material[0] -= pieceValues[board[square] & 0xF];
				positionScore[0] -= pieceSquareScore(0, board[square], square);
			} else {
				material[1] -= pieceValues[board[square] & 0xF];
				positionScore[1] -= pieceSquareScore(1, board[square], square);
			}
			if (board[square] == 17) pawnCounts[0]--;
			if (board[square] == 33) pawnCounts[1]--;
		}
		board[square] = (byte) newPiece;
		if (newPiece > 0) {
			if ((newPiece & 0x30) == 16) {
				material[0] += pieceValues[newPiece & 0xF];
				positionScore[0] += pieceSquareScore(0, newPiece, square);
			} else {
				material[1] += pieceValues[newPiece & 0xF];
				positionScore[1] += pieceSquareScore(1, newPiece, square);
			}
			if (newPiece == 17) pawnCounts[0]++;
			if (newPiece == 33) pawnCounts[1]++;
		}
		// The move history cannot be replayed across a direct edit, so it is cleared while
		// historyOffset keeps the running count of moves already made.
		historyOffset += moveHistory.size();
		moveHistory.clear();
		cacheValid = false;
		legalCache = computeCache();
		// Repetition tracking restarts with only the edited position counted once.
		Arrays.fill(repetitionCounts, (byte) 0);
		repetitionCounts[(int) hash & (repetitionCounts.length - 1)]++;
		// Example: file 4, rank 3 and 'P' send "setfield e 4 P", followed by an empty line.
		if (log) {
			Main.send("setfield " + (char) (file + 'a') + " " + (char) (rank + '1') + " " + symbol,
					false, false);
			Main.send("", false, false);
		}
	}

	@Override
	public final int getEnPassantFile() {
		return enPassantFile;
	}

	@Override
	public final void setEnPassant(int file) {
		// file must lie in -1 to 7 so that file + 1 indexes one of the 9 keys; -1 means none.
		hash ^= enPassantKeys[enPassantFile + 1];
		enPassantFile = file;
		hash ^= enPassantKeys[enPassantFile + 1];
		Arrays.fill(repetitionCounts, (byte) 0);
		repetitionCounts[(int) hash & (repetitionCounts.length - 1)]++;
		legalCache = computeCache();
	}

	@Override
	public final void printBoard() {
		// Prints rank 8 at the top down to rank 1, one character and a space per square.
		for (int rank = 7; rank >= 0; rank--) {
			Main.print("" + (rank + 1) + " ");
			for (int file = 0; file < 8; file++) {
				switch (board[(rank << 3) + file]) {
				case 0:
					Main.print(".");
					break;
				case 17:
					Main.print("P");
					break;
				case 18:
					Main.print("N");
					break;
				case 19:
					Main.print("B");
					break;
				case 20:
					Main.print("R");
					break;
				case 21:
					Main.print("Q");
					break;
				case 22:
					Main.print("K");
					break;
				case 33:
					Main.print("p");
					break;
				case 34:
					Main.print("n");
					break;
				case 35:
					Main.print("b");
					break;
				case 36:
					Main.print("r");
					break;
				case 37:
					Main.print("q");
					break;
				case 38:
					Main.print("k");
					break;
				default:
					break;
				}
				Main.print(" ");
			}
			Main.log("", false);
		}
		Main.log("  a b c d e f g h", false);
		char sideChar;
		if (sideToMove == 0)
			sideChar = 'W';
		else
			sideChar = 'B';
		// Status line: e shows file + 1, so e0 means no en passant file; cf is the castling mask;
		// w and b are the material totals.
		Main.log("p" + sideChar + " e" + (enPassantFile + 1) + " cf" + castlingRights + " w" + material[0]
				+ " b" + material[1], false);
		// Fifty-move clock, repetition window length and number of moves in the history.
		Main.log("50m" + halfmoveClock + " 3r" + reversibleMoves + " h" + moveHistory.size(), false);
		Main.log("hashCode " + hash, false);
		if (drawn)
			Main.log("DRAW", false);
	}
}
