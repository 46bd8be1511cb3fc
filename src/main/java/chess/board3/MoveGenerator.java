package chess.board3;

import app.search.Board;

import java.util.ArrayList;
import java.util.List;

// Generates chess moves
// with the option to generate just captures and promotions and to skip the
// legality check, scoring each move by SEE or by the board's capture and
// promotion tables
public final class MoveGenerator extends app.search.MoveGenerator
{
	/**
	 * The cache holds one answer for one square; callers reset cacheValid before asking about a
	 * new square, since the index is not checked.
	 */
	private boolean cacheValid, cachedAttack;
	private ChessBoard board;

	// Caches the result of one square attack calculation
	private boolean isAttackedCached (int index)
	{
		// Return cached result if valid
		if (cacheValid) return cachedAttack;

		// Calculate and cache square attack
		cachedAttack = board.isSquareAttacked (index);
		// Only valid until the next reset; castling code clears it once per side so both castling
		// checks share the king-square test.
		cacheValid = true;
		return cachedAttack;
	}

	// Set internal board reference
	public MoveGenerator (ChessBoard move_board)
	{
		board = move_board;
	}

	// Score a move and add it to the moves list
	private void addMove (List moves, int from, int to, int capturedPiece,
		int promotionPiece, boolean captures_only, boolean no_illegal,
		boolean use_see)
	{
		// In captures-only mode add only captures and promotions
		if (!captures_only || capturedPiece > 0 || promotionPiece > 0)
		{
			// Calculate move score
			int score = 0;
			// SEE is run only for captures and promotions; quiet moves keep score 0 before the
			// capture and promotion terms.
			if (use_see)
			{
				if (capturedPiece + promotionPiece > 0)
				{
					// Get SEE score
					byte targetPiece = movePiece (to, from);
					// syncState hands the move to the opponent around the trial move, so that
					// exchangeGain looks for the opponent's recaptures.
					board.syncState ();
					// The score is the negative of the opponent's best gain from recapturing; a
					// piece with no recapturer gives 0 here.
					score = -exchangeGain (to & 7, to >> 3, to);
					board.syncState ();
					// Restores both squares; must follow the second syncState so the board is back
					// to its prior state before the move is stored.
					placePiece (to, from, targetPiece);
				}

				// Add evaluation of captured piece
				if (capturedPiece > 0)
					score += Board.pieceValues[capturedPiece & 15];

				// Add evaluation of promoted piece minus the pawn
				if (promotionPiece > 0)
					score += Board.pieceValues[promotionPiece & 15] -
						Board.pieceValues[1];
			}
			else
			{
				// Capture score table
				if (capturedPiece > 0)
					score += board.captureScores
							[board.board[from] & 15][capturedPiece & 15];

				// Promotion score table
				if (promotionPiece > 0)
					score += board.promotionScores [promotionPiece & 15];
			}

			// Add the move to the moves list
			Move move = new Move (from, to, capturedPiece, promotionPiece,
				board.enPassantFile, board.castlingRights, board.halfmoveClock,
				board.reversibleMoves, board.hash, score);
			// The legality test is skipped when no_illegal is set, so callers get pseudo-legal
			// moves and must filter them.
			if (no_illegal || !board.isIllegal (move))
				moves.add (move);
		}
	}

	// Generate rook, bishop and queen moves
	private void addSlidingMoves (List moves, int fromFile, int fromRank,
		int dx, int dy, int fromIndex, boolean captures_only,
		boolean no_illegal, boolean use_see)
	{
		// Reads the live board array, not a copy; SEE inside addMove edits and restores this same
		// array.
		byte[] clone_board = board.board;
		int toFile = fromFile + dx;
		int toRank = fromRank + dy;
		int toIndex = (toRank << 3) + toFile;
		// The bounds test runs before the array read, so a ray leaving the board never indexes
		// outside 0..63.
		while (toFile >= 0 && toRank >= 0 && toFile < 8 && toRank < 8 &&
			clone_board[toIndex] == 0)
		{
			// Add move
			if (!captures_only)
				addMove (moves, fromIndex, toIndex, 0, 0, captures_only,
					no_illegal, use_see);
			toFile += dx;
			toRank += dy;
			toIndex = (toRank << 3) + toFile;
		}
		// Add capture if the blocking piece is the opponent's
		if (toFile >= 0 && toRank >= 0 && toFile < 8 && toRank < 8 &&
			(clone_board[fromIndex] & 0x30) !=
			(clone_board[toIndex] & 0x30))
		{
			// The own-colour test uses bits 0x30; an empty square never reaches here, as the loop
			// above consumes them.
			addMove (moves, fromIndex, toIndex, clone_board[toIndex], 0,
				captures_only, no_illegal, use_see);
		}
	}

	// Generate king moves
	private void addKingMoves (List moves, int fromFile, int fromRank,
		int fromIndex, boolean captures_only, boolean no_illegal,
		boolean use_see)
	{
		byte[] clone_board = board.board;
		for (int i = 0; i < 8; i++)
		{
			int toFile = fromFile + ChessBoard.kingDx[i];
			int toRank = fromRank + ChessBoard.kingDy[i];
			if (toFile >= 0 && toRank >= 0 && toFile < 8 && toRank < 8)
			{
				// Add move if empty square or capture
				int toIndex = (toRank << 3) + toFile;
				// An empty target has colour bits 0 and differs from the mover, so this one test
				// admits both quiet moves and captures.
				if ((clone_board[fromIndex] & 0x30) !=
					(clone_board[toIndex] & 0x30))
				{
					addMove (moves, fromIndex, toIndex,
						clone_board[toIndex], 0, captures_only, no_illegal,
						use_see);
				}
			}
		}

		// Castling is quiet, so it is never produced in captures-only mode and is passed
		// captures_only false below.
		if (!captures_only)
		{
			// Castling needs the king square and the square it crosses unattacked; the landing
			// square is left to the legality check.
			if (board.sideToMove == 0)
			{
				// Check for white castling flags
				if ((board.castlingRights & 3) > 0)
				{
					// Reset attack cache
					cacheValid = false;

					// Add kingside castling (e1-g1, rook on h1)
					if ((board.castlingRights & 1) > 0 &&
						clone_board[5] == 0 &&
						clone_board[6] == 0 &&
						clone_board[7] == 20 &&
						!isAttackedCached (4) &&
						!board.isSquareAttacked (5))
					{
						// Rook code 20 on h1 is required; the king square itself is not checked
						// for a king.
						addMove (moves, 4, 6, 0, 0,
							false, no_illegal, use_see);
					}

					// Add queenside castling (e1-c1, rook on a1)
					if ((board.castlingRights & 2) > 0 &&
						clone_board[3] == 0 &&
						clone_board[2] == 0 &&
						clone_board[1] == 0 &&
						clone_board[0] == 20 &&
						!isAttackedCached (4) &&
						!board.isSquareAttacked (3))
					{
						// b1 must be empty but need not be unattacked, as the king never crosses
						// it.
						addMove (moves, 4, 2, 0, 0,
							false, no_illegal, use_see);
					}
				}
			}
			else
			{
				// Check for black castling flags
				if ((board.castlingRights & 0xc) > 0)
				{
					// Reset attack cache
					cacheValid = false;

					// Add kingside castling (e8-g8, rook on h8)
					if ((board.castlingRights & 4) > 0 &&
						clone_board[61] == 0 &&
						clone_board[62] == 0 &&
						clone_board[63] == 36 &&
						!isAttackedCached (60) &&
						!board.isSquareAttacked (61))
					{
						// Black rook code 36 on h8 mirrors the white test with squares offset by
						// 56.
						addMove (moves, 60, 62, 0, 0,
							false, no_illegal, use_see);
					}

					// Add queenside castling (e8-c8, rook on a8)
					if ((board.castlingRights & 8) > 0 &&
						clone_board[59] == 0 &&
						clone_board[58] == 0 &&
						clone_board[57] == 0 &&
						clone_board[56] == 36 &&
						!isAttackedCached (60) &&
						!board.isSquareAttacked (59))
					{
						// Black queenside mirrors white: d8 crossed square is checked for attack,
						// b8 only for emptiness.
						addMove (moves, 60, 58, 0, 0,
							false, no_illegal, use_see);
					}
				}
			}
		}
	}

	// Generate knight moves
	private void addKnightMoves (List moves, int fromFile, int fromRank,
		int fromIndex, boolean captures_only, boolean no_illegal,
		boolean use_see)
	{
		byte[] clone_board = board.board;
		for (int i = 0; i < 8; i++)
		{
			int toFile = fromFile + ChessBoard.knightDx[i];
			int toRank = fromRank + ChessBoard.knightDy[i];
			if (toFile >= 0 && toRank >= 0 && toFile < 8 && toRank < 8)
			{
				// Add move if empty square or capture
				int toIndex = (toRank << 3) + toFile;
				if ((clone_board[fromIndex] & 0x30) !=
					(clone_board[toIndex] & 0x30))
				{
					addMove (moves, fromIndex, toIndex,
						clone_board[toIndex], 0, captures_only, no_illegal,
						use_see);
				}
			}
		}
	}

	// Generate the move list
	@Override
	public final ArrayList generate (boolean captures_only,
		boolean no_illegal, boolean use_see)
	{
		// Get board as byte array
		byte[] clone_board = board.board;

		// Initialize arraylist for result list
		ArrayList result_list = new ArrayList ();
		// Only a size hint; the list grows past 32 entries as needed.
		result_list.ensureCapacity (32);

		// Determine whether moving side is white (whitemove) or black
		// (blackmove)
		boolean whitemove, blackmove;
		if (board.sideToMove == 0)
		{
			whitemove = true;
			blackmove = false;
		}
		else
		{
			whitemove = false;
			blackmove = true;
		}

		// Go through all squares
		int index = 0;
		// index follows rank*8+file because it is incremented once per inner iteration, so a1 is 0
		// and h8 is 63.
		for (int rank = 0; rank < 8; rank++)
		for (int file = 0; file < 8; file++)
		{
			// Check if square is occupied by a piece of moving side
			// (white pieces carry bit 16, black pieces bit 32)
			if ((blackmove && (clone_board[index] & 32) > 0) ||
				(whitemove && (clone_board[index] & 16) > 0))
			{
				// Generate the move depending on piece type
				switch (clone_board[index] & 15)
				{
				// The low four bits give the piece type: 1 pawn, 2 knight, 3 bishop, 4 rook, 5
				// queen, 6 king.
				case 6:
					// King
					addKingMoves (result_list, file, rank, index,
						captures_only, no_illegal, use_see);
					break;

				case 5:
					// Queen
					for (int i = 0; i < 8; i++)
					{
						addSlidingMoves (result_list, file, rank,
							ChessBoard.neighborDx [i],
							ChessBoard.neighborDy [i], index,
							captures_only, no_illegal, use_see);
					}
					break;

				case 4:
					// Rook
					for (int i = 0; i < 4; i++)
					{
						addSlidingMoves (result_list, file, rank,
							ChessBoard.rookDx [i], ChessBoard.rookDy [i],
							index, captures_only, no_illegal, use_see);
					}
					break;

				case 3:
					// Bishop
					for (int i = 0; i < 4; i++)
					{
						addSlidingMoves (result_list, file, rank,
							ChessBoard.bishopDx [i], ChessBoard.bishopDy [i],
							index, captures_only, no_illegal, use_see);
					}
					break;

				case 2:
					// Knight
					addKnightMoves (result_list, file, rank, index,
						captures_only, no_illegal, use_see);
					break;

				case 1:
					// Pawn
					if (whitemove)
					{
						// Forward move
						if (!captures_only)
						{
							// Advance pawn
							if (rank + 1 < 7 &&
								clone_board[index + 8] == 0)
							{
								// Generate normal pawn move
								addMove (result_list, index, index + 8, 0, 0,
									captures_only, no_illegal, use_see);
							}

							// Move pawn two squares
							if (rank == 1 &&
								clone_board[file + 16] == 0 &&
								clone_board[file + 24] == 0)
							{
								// Generate first move pawn move
								addMove (result_list, index, file + 24, 0, 0,
									captures_only, no_illegal, use_see);
							}
						}

						// Capture
						if (rank + 1 < 7)
						{
							// Capture left
							if (file - 1 >= 0 &&
								(clone_board[index + 7] & 0x30) == 32)
							{
								// Generate capture move
								addMove (result_list, index, index + 7,
									clone_board[index + 7], 0,
									captures_only, no_illegal, use_see);
							}

							// Capture right
							if (file + 1 < 8 &&
								(clone_board[index + 9] & 0x30) == 32)
							{
								// Generate capture move
								addMove (result_list, index, index + 9,
									clone_board[index + 9], 0,
									captures_only, no_illegal, use_see);
							}
						}

						// En passant
						if (rank == 4)
						{
							// Left
							if (board.enPassantFile >= 0 &&
								board.enPassantFile == file - 1)
							{
								// Generate en passant capture
								addMove (result_list, index, index + 7,
									clone_board[index - 1], 0,
									captures_only, no_illegal, use_see);
							}

							// Right
							if (board.enPassantFile >= 0 &&
								board.enPassantFile == file + 1)
							{
								// Generate en passant capture
								addMove (result_list, index, index + 9,
									clone_board[index + 1], 0,
									captures_only, no_illegal, use_see);
							}
						}

						// White promotion pawn moves
						// (queen 21, knight 18, rook 20, bishop 19)
						if (rank == 6)
						{
							// Straight pawn move
							if (clone_board[index + 8] == 0)
							{
								// Generate promotion moves
								addMove (result_list, index, index + 8, 0,
									21,
									captures_only, no_illegal, use_see);
								// Each promotion adds four moves in the order queen, knight, rook,
								// bishop.
								addMove (result_list, index, index + 8, 0,
									18,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index + 8, 0,
									20,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index + 8, 0,
									19,
									captures_only, no_illegal, use_see);
							}

							// Capture left
							if (file - 1 >= 0 &&
								(clone_board[index + 7] & 0x30) == 32)
							{
								// Generate promotion moves
								addMove (result_list, index, index + 7,
									clone_board[index + 7],
									21,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index + 7,
									clone_board[index + 7],
									18,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index + 7,
									clone_board[index + 7],
									20,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index + 7,
									clone_board[index + 7],
									19,
									captures_only, no_illegal, use_see);
							}

							// Capture right
							if (file + 1 < 8 &&
								(clone_board[index + 9] & 0x30) == 32)
							{
								// Generate promotion moves
								addMove (result_list, index, index + 9,
									clone_board[index + 9],
									21,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index + 9,
									clone_board[index + 9],
									18,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index + 9,
									clone_board[index + 9],
									20,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index + 9,
									clone_board[index + 9],
									19,
									captures_only, no_illegal, use_see);
							}
						}
					}
					else
					{
						// Black pawn moves
						// Forward move
						if (!captures_only)
						{
							// Move pawn one square
							if (rank - 1 > 0 && clone_board[index - 8] == 0)
							{
								// Generate normal pawn move
								addMove (result_list, index, index - 8, 0, 0,
									captures_only, no_illegal, use_see);
							}

							// Move pawn two squares
							if (rank == 6 &&
								clone_board[file + 40] == 0 &&
								clone_board[file + 32] == 0)
							{
								// Generate first move pawn move
								addMove (result_list, index, file + 32, 0, 0,
									captures_only, no_illegal, use_see);
							}
						}

						// Capture
						if (rank - 1 > 0)
						{
							// Capture left
							if (file - 1 >= 0 &&
								(clone_board[index - 9] & 0x30) == 16)
							{
								// Generate capture move
								addMove (result_list, index, index - 9,
									clone_board[index - 9], 0,
									captures_only, no_illegal, use_see);
							}

							// Capture right
							if (file + 1 < 8 &&
								(clone_board[index - 7] & 0x30) == 16)
							{
								// Generate capture move
								addMove (result_list, index, index - 7,
									clone_board[index - 7], 0,
									captures_only, no_illegal, use_see);
							}
						}

						// En passant
						if (rank == 3)
						{
							// Left
							if (board.enPassantFile >= 0 &&
								board.enPassantFile == file - 1)
							{
								// Generate en passant capture
								addMove (result_list, index, index - 9,
									clone_board[index - 1], 0,
									captures_only, no_illegal, use_see);
							}

							// Right
							if (board.enPassantFile >= 0 &&
								board.enPassantFile == file + 1)
							{
								// Generate en passant capture
								addMove (result_list, index, index - 7,
									clone_board[index + 1], 0,
									captures_only, no_illegal, use_see);
							}
						}

						// Promotion pawn moves
						// (queen 37, knight 34, rook 36, bishop 35)
						if (rank == 1)
						{
							// Straight pawn move
							if (clone_board[index - 8] == 0)
							{
								// Generate promotion moves
								addMove (result_list, index, index - 8, 0,
									37,
									captures_only, no_illegal, use_see);
								// Black promotion codes add 32 to the type, for example knight
								// 32+2=34.
								addMove (result_list, index, index - 8, 0,
									34,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index - 8, 0,
									36,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index - 8, 0,
									35,
									captures_only, no_illegal, use_see);
							}

							// Capture left
							if (file - 1 >= 0 &&
								(clone_board[index - 9] & 0x30) == 16)
							{
								// Generate promotion moves
								addMove (result_list, index, index - 9,
									clone_board[index - 9],
									37,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index - 9,
									clone_board[index - 9],
									34,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index - 9,
									clone_board[index - 9],
									36,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index - 9,
									clone_board[index - 9],
									35,
									captures_only, no_illegal, use_see);
							}

							// Capture right
							if (file + 1 < 8 &&
								(clone_board[index - 7] & 0x30) == 16)
							{
								// Generate promotion moves
								addMove (result_list, index, index - 7,
									clone_board[index - 7],
									37,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index - 7,
									clone_board[index - 7],
									34,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index - 7,
									clone_board[index - 7],
									36,
									captures_only, no_illegal, use_see);
								addMove (result_list, index, index - 7,
									clone_board[index - 7],
									35,
									captures_only, no_illegal, use_see);
							}
						}
					}
				}
			}

			// Next square
			index++;
		}

		// The list holds Move objects and is raw-typed; callers cast elements.
		return result_list;
	}

	// Static exchange evaluation: gain for the side to move when it
	// captures on the square with its least valuable attacker
	private int exchangeGain (int file, int rank, int square)
	{
		// Initialize result
		int result = 0;

		// Tries attackers from cheapest to dearest: pawn, knight, bishop, rook, then queen only if
		// no rook was found.
		byte[] clone_board = board.board;

		// Check for pawns
		int index = -1;
		// At call time sideToMove is the side that would recapture, so it picks that side's pawns
		// and knights.
		if (board.sideToMove == 0)
		{
			// A white pawn capturing onto rank r stands on rank r-1; rank>1 is required by this
			// code before looking below.
			if (rank > 1)
			{
				if (file > 0 && clone_board[square - 9] == 17)
					index = square - 9;
				else if (file < 7 && clone_board[square - 7] == 17)
					index = square - 7;
			}
		}
		else if (rank < 6)
		{
			// Black pawns capture downward, so they stand one rank above the square, at +7 or +9.
			if (file > 0 && clone_board[square + 7] == 33)
				index = square + 7;
			else if (file < 7 && clone_board[square + 9] == 33)
				index = square + 9;
		}

		// Check for knights
		if (index < 0)
		{
			int knight_code;
			if (board.sideToMove == 0)
				knight_code = 18;
			else
				knight_code = 34;
			for (int i = 0; i < 8; i++)
			{
				int toFile = file + ChessBoard.knightDx[i];
				int toRank = rank + ChessBoard.knightDy[i];
				if (toFile >= 0 && toRank >= 0 && toFile < 8 && toRank < 8)
				{
					// Check for knight
					int toIndex = (toRank << 3) + toFile;
					// Exact code match, so only this side's knight is accepted.
					if (clone_board[toIndex] == knight_code)
					{
						// Next on attackers list
						index = toIndex;
						break;
					}
				}
			}
		}

		// Check for sliding pieces
		if (index < 0)
		{
			// Initialize queen index
			int queen_index = -1;

			// Check bishop and queen
			for (int i = 0; i < 4; i++)
			{
				// Scan for first attacker
				int toIndex = scanRay (file, rank, ChessBoard.bishopDx[i],
					ChessBoard.bishopDy[i]);
				// scanRay returns only the first piece on the ray and only if it belongs to the
				// side to move.
				if (toIndex >= 0)
				{
					// A queen found on a diagonal is kept as a fallback so a bishop on another
					// diagonal is preferred.
					int type = clone_board[toIndex] & 15;

					// Bishop
					if (type == 3)
					{
						index = toIndex;
						break;
					}

					// Store queen attacker
					if (type == 5)
						queen_index = toIndex;
				}
			}

			// Check rook and queen
			if (index < 0)
			{
				for (int i = 0; i < 4; i++)
				{
					// Scan for first attacker
					int toIndex = scanRay (file, rank, ChessBoard.rookDx[i],
						ChessBoard.rookDy[i]);
					if (toIndex >= 0)
					{
						int type = clone_board[toIndex] & 15;

						// Rook
						if (type == 4)
						{
							index = toIndex;
							break;
						}

						// Store queen attacker
						if (type == 5)
							queen_index = toIndex;
					}
				}

				// Use queen if no rook attackers
				if (index < 0 && queen_index >= 0)
					index = queen_index;
			}
		}

		// Check if attacking piece found
		if (index >= 0)
		{
			// Emulate capture
			byte capturedPiece = movePiece (square, index);
			// The recursion reads the board after this capture, so recaptures see the new
			// occupant.
			board.syncState ();

			// Captured value minus the opponent's gain, never below
			// standing pat
			result = Math.max (0, Board.pieceValues [capturedPiece & 15] -
				exchangeGain (file, rank, square));
			board.syncState ();
			// Undoes the capture before returning, keeping the board unchanged for the caller.
			placePiece (square, index, capturedPiece);
		}

		// Return SEE result
		return result;
	}

	// Moves piece from source position to target position
	// and returns the piece that stood on the target square
	private byte movePiece (int to, int from)
	{
		byte[] clone_board = board.board;
		// Returns the previous occupant, including 0 for an empty square, so placePiece can
		// restore it.
		byte newCaptured = clone_board[to];
		clone_board[to] = clone_board[from];
		clone_board[from] = 0;
		return newCaptured;
	}

	// Moves the piece back to the source square and puts the previously
	// captured piece back on the target square
	private void placePiece (int to, int from, byte newCaptured)
	{
		byte[] clone_board = board.board;
		// Must be called with the same to and from as movePiece, otherwise the wrong square is
		// emptied.
		clone_board[from] = clone_board[to];
		clone_board[to] = newCaptured;
	}

	// Scans the given ray and returns the square of the first piece found
	// if it belongs to the side to move, else -1
	private int scanRay (int file, int rank, int df, int dr)
	{
		int result = -1;

		// Get board for local access
		byte[] clone_board = board.board;

		// Go through ray
		int toFile = file, toRank = rank, toIndex = 0;
		do
		{
			// Move on ray
			toFile += df;
			toRank += dr;
			if (toFile < 0 || toRank < 0 || toFile >= 8 || toRank >= 8)
			{
				// Off board
				result = -1;
				break;
			}
			else
			{
				// Get target square
				toIndex = (toRank << 3) + toFile;

				// Check for piece
				if (clone_board[toIndex] != 0)
				{
					// Check if piece belongs to the side to move
					if ((clone_board[toIndex] >> 5) == board.sideToMove)
					{
						result = toIndex;
					}
					break;
				}
			}
		} while (true);

		return result;
	}
}
