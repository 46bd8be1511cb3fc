package chess.board3;

import app.search.Evaluator;
import main.Game;

// Evaluates chess position
public final class BoardEvaluator extends Evaluator
{
	private int[] sideScores, shieldBonus, openBonus;
	private ChessBoard position;

	// Initialize fields
	public BoardEvaluator (Game parent_game)
	{
		// Collects per-side material, king and pawn-structure terms; final scores are white minus
		// black, negated for black to move.
		super (8, 8, parent_game);
		sideScores = new int [2];
		shieldBonus = new int [2];
		openBonus = new int [2];
	}

	// Set board position
	public final void setPosition (ChessBoard boardPos)
	{
		position = boardPos;
	}

	// Returns bonus for passed pawns in file
	private int passedPawnBonus (int color, int file)
	{
		int result = 0;
		int square, rank, count;
		if (color == 0)
		{
			// pawnFiles gives the pawn count on the file, so the scan stops once that many pawns
			// are found.
			count = position.pawnFiles [color][file];
			square = file + 8;
			rank = 1;
			while (count > 0)
			{
				// White pawn
				if (position.board[square] == 17)
				{
					// Bonus grows with distance from the home edge: rank counts 1 from the second
					// rank, so a white pawn on the fifth rank gets 4 times passedPawnValue.
					result += passedPawnBonus * rank;
					count--;
				}
				square += 8;
				rank++;
			}
		}
		else
		{
			count = position.pawnFiles [color][file];
			// Black pawns are scanned downward from the seventh rank so rank counts advancement
			// the same way as for white.
			square = file + 48;
			rank = 1;
			while (count > 0)
			{
				// Black pawn
				if (position.board[square] == 33)
				{
					result += passedPawnBonus * rank;
					count--;
				}
				square -= 8;
				rank++;
			}
		}
		return result;
	}

	// Calculate board evaluation from the side to move's perspective
	@Override
	public final int evaluate (int alpha, int beta)
	{
		int positionGap = position.positionScore [0] -
			position.positionScore [1];
		int materialGap = position.material [0] -
			position.material [1];
		// Endgame weight rises as material falls; with no material it is 78, giving threshold
		// pawnValue + endgamePawnValueBonus.
		int endgame = 78 - position.material [0] -
			position.material [1];
		int threshold = pawnValue + (endgame * endgamePawnValueBonus) / 78;

		// Lazy evaluation
		if (lazyEvaluation)
		{
			// The lazy score uses only material and positional gaps; a cutoff is returned when even a
			// lazyEvalMargin*threshold swing cannot cross the bound.
			int result = materialGap * threshold + positionGap;
			if (noise > 0)
				result += random.nextInt (2 * noise - 1) -
					noise + 1;
			if (position.sideToMove == 1) result = -result;

			if (result - lazyEvalMargin * threshold >= beta)
				return result;

			if (result + lazyEvalMargin * threshold <= alpha)
				return result;
		}

		// Cache board position
		byte[] clone_board = position.board;

		// Initialize evaluation scores
		sideScores [0] = position.positionScore [0];
		sideScores [1] = position.positionScore [1];

		// Calculate structure-based positional value
		if (useStrategyAnalyse)
		{
			// King placement and shelter weights for both sides
			for (int i = 0; i < 2; i++)
			{
				// King safety
				int opening =
					position.material [i] - position.pawnCounts [i];
				// Clamped to 32 so the king tables are blended in 32nds: start table weight
				// opening, end table weight 32-opening.
				if (opening > 32) opening = 32;

				// Access king tables and evaluate king positions
				// (start -> end)
				int kingBonus = (pieceSquareTables [i][6][position
				   .kingSquares [i]] * opening + pieceSquareTables [i][7]
				   [position.kingSquares [i]] * (32 - opening)) >> 5;
				sideScores [i] += kingBonus;
				// Shelter bonuses scale up as opening falls, with >>5 dividing by 32.
				shieldBonus [i] = (kingAttackValue * (32 - opening)) >> 5;
				openBonus [i] = (kingDefenceValue * (32 - opening)) >> 5;
			}

			// Penalize a side that lost its castling rights without
			// castling
			if ((position.castlingRights & 3) == 0 &&
				!position.whiteCastled)
				sideScores [0] -= castlingLostPenalty;
			if ((position.castlingRights & 0xc) == 0 &&
				!position.blackCastled)
				sideScores [1] -= castlingLostPenalty;

			// Full shelter bonus for a side that has castled
			if (position.whiteCastled)
			{
				// Castling overrides the scaled values with the full bonus.
				shieldBonus [0] = kingAttackValue;
				openBonus [0] = kingDefenceValue;
			}
			if (position.blackCastled)
			{
				shieldBonus [1] = kingAttackValue;
				openBonus [1] = kingDefenceValue;
			}

			// Analyze structures if non-endgame
			if (position.pawnCounts [0] +
				position.pawnCounts [1] > 0)
			{
				for (int color = 0; color < 2; color++)
				{
					// Get other color
					int other_color;
					if (color == 0)
						other_color = 1;
					else
						other_color = 0;

					// Check for pawn structure around king
					if (shieldBonus [color] > 0)
					{
						// Get pawn code
						int pawn_code;
						if (color == 0)
							pawn_code = 17;
						else
							pawn_code = 33;

						// Extract king position
						int kingFile = position.kingSquares [color] & 7;
						int kingRank = position.kingSquares [color] >> 3;
						// Window of up to 5x5 squares around the king, clipped at the edges;
						// adjacent pawns earn shieldBonus, farther ones openBonus.
						int statFile = kingFile - 2;
						int endFile = kingFile + 2;
						int statRank = kingRank - 2;
						int endRank = kingRank + 2;
						if (statFile < 0) statFile = 0;
						if (statRank < 0) statRank = 0;
						if (endFile > 7) endFile = 7;
						if (endRank > 7) endRank = 7;
						for (int j = statRank; j <= endRank; j++)
						for (int k = statFile; k <= endFile; k++)
						{
							if (clone_board [(j << 3) + k] ==
								pawn_code)
							{
								if (Math.abs (k - kingFile) <= 1 &&
									Math.abs (j - kingRank) <= 1)
									sideScores [color] +=
										shieldBonus [color];
								else
									sideScores [color] +=
										openBonus [color];
							}
						}
					}

					// Check pawn structure in file #0
					if (position.pawnFiles [color][0] > 0)
					{
						// Check for doubled pawns
						if (position.pawnFiles [color][0] > 1)
						{
							// The penalty is multiplied by the full count, so two pawns on one
							// file cost 2*doubledPenalty.
							sideScores [color] -= doubledPawnPenalty *
								position.pawnFiles [color][0];
						}

						// Check for isolated pawns
						if (position.pawnFiles [color][1] == 0)
						{
							// Edge files have only one neighbour, so files 0 and 7 are handled
							// apart from files 1 to 6.
							sideScores [color] -= isolatedPawnPenalty *
								position.pawnFiles [color][0];

							// Check for blocked pawns
							if (position.pawnFiles [other_color][0] > 0 ||
								position.pawnFiles [other_color][1] > 0)
								sideScores [color] -= weakIsolatedPawnPenalty *
									position.pawnFiles [color][0];
						}

						// Check for passed pawns
						if (position.pawnFiles [other_color][0] == 0 &&
							position.pawnFiles [other_color][1] == 0)
							sideScores [color] += passedPawnBonus (color, 0);
					}

					// Check pawn structure in file #7
					if (position.pawnFiles [color][7] > 0)
					{
						// Check for doubled pawns
						if (position.pawnFiles [color][7] > 1)
						{
							sideScores [color] -= doubledPawnPenalty *
								position.pawnFiles [color][7];
						}

						// Check for isolated pawns
						if (position.pawnFiles [color][6] == 0)
						{
							sideScores [color] -= isolatedPawnPenalty *
								position.pawnFiles [color][7];

							// Check for blocked pawns
							if (position.pawnFiles [other_color][7] > 0 ||
								position.pawnFiles [other_color][6] > 0)
								sideScores [color] -= weakIsolatedPawnPenalty *
									position.pawnFiles [color][7];
						}

						// Check for passed pawns
						if (position.pawnFiles [other_color][7] == 0 &&
							position.pawnFiles [other_color][6] == 0)
							sideScores [color] += passedPawnBonus (color, 7);
					}

					// Check pawn structure in files 1 to 6
					for (int i = 1; i < 7; i++)
					{
						if (position.pawnFiles [color][i] > 0)
						{
							// Check for doubled pawns
							if (position.pawnFiles [color][i] > 1)
							{
								sideScores [color] -= doubledPawnPenalty *
									position.pawnFiles [color][i];
							}

							// Check for isolated pawns
							if (position.pawnFiles [color][i - 1] == 0 &&
							    position.pawnFiles [color][i + 1] == 0)
							{
								sideScores [color] -= isolatedPawnPenalty *
									position.pawnFiles [color][i];

								// Check for blocked pawns
								if (position.pawnFiles [other_color][i] > 0 ||
									position.pawnFiles [other_color][i - 1] > 0 ||
									position.pawnFiles [other_color][i + 1] > 0)
									sideScores [color] -= weakIsolatedPawnPenalty *
										position.pawnFiles [color][i];
							}

							// Check for passed pawns
							if (position.pawnFiles [other_color][i] == 0 &&
								position.pawnFiles [other_color][i - 1] == 0 &&
								position.pawnFiles [other_color][i + 1] == 0)
								sideScores [color] += passedPawnBonus (color, i);
						}
					}
				}
			}
		}

		// Combine phase and side scores, then add random noise
		int final_score = materialGap * threshold +
			(sideScores [0] - sideScores [1]);
		if (noise > 0)
			final_score += random.nextInt (2 * noise - 1) -
				noise + 1;

		// Return score relative to side to move
		if (position.sideToMove == 0) 
			return final_score;
		else
			return -final_score;
	}
}
