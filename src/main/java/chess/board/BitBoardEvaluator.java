/*
 * Scores a chess position from the side to move's point of view as material plus positional terms,
 * using 64-bit boards where a square's bit index is rank * 8 + file. The constructor reads the
 * weights from the game's properties and precomputes the center, upper-half and king-zone masks.
 * setPosition must supply a board before evaluate runs, and evaluate then reads that board's
 * occupancy sets, piece counts and scores. evaluate may return early with a material-only
 * estimate; otherwise it adds king-safety and pawn-structure terms when useStrategyAnalyse is set,
 * and square-control terms when advanceStrategyAnalyse is set. The per-side arrays are instance
 * fields reused on every call, so concurrent evaluate calls on one instance would share them.
 */
package chess.board;

import app.search.Evaluator;

import main.Game;
import main.Main;

public final class BitBoardEvaluator extends Evaluator
{
	/**
	 * Turns the square-control block of evaluate on or off; it starts from the properties and can
	 * be changed at any time through the setter.
	 */
	private boolean  advanceStrategyAnalyse;
	/**
	 * Each weight multiplies one white-minus-black count in evaluate's final sum. The pairing is
	 * set by that sum, not by the names: for example, protectingPieceScore multiplies the count of
	 * own pieces that own attacks cover.
	 */
	private int      protectingPieceScore,
				     attackingPieceScore,
					 attackingNotProtectedPieceScore,
					 attackingNonCenterFriendlyFieldScore,
					 attackingNonCenterEnemyFieldScore,
					 attackingCenterFriendlyFieldScore,
					 attackingCenterEnemyFieldScore,
				     weakFieldInPawnStructurePenalty, 
					 attackNotProtectedKingNeighbourFieldScore,
					 pinningEnemyPieceWithKingAward;

	/**
	 * This is the board being scored. It stays null until setPosition is called, and evaluate
	 * dereferences it on its first line.
	 */
	private ChessBoard     position;

	/**
	 * Per-side values indexed by color 0 and 1. scores starts from each side's position score,
	 * while attackScore and defenceScore hold king-pawn weights that grow as non-pawn material
	 * leaves the board.
	 */
	private int[]          scores = new int[2], 
				attackScore = new int[2], 
				defenceScore = new int[2];

	/**
	 * centerFields holds the 16 squares whose file and rank both lie in 2..5, and upperHalfFields
	 * holds bits 32-63, which are ranks 4-7. Together they split the board into the four regions
	 * counted in evaluate.
	 */
	private long           centerFields, upperHalfFields;

	/**
	 * For each square, this holds every square within two files and two ranks of it, the square
	 * itself included, clipped at the board edge. A corner square therefore gets 9 bits, and a
	 * square with file and rank in 2..5 gets 25 bits.
	 */
	private long[]         kingZoneMasks = new long[64];

	/**
	 * Per-side boards rebuilt by the advanced pass. attackedFields collects knight, slider and
	 * pawn attacks, and controlledFields adds the king's neighbour squares to it.
	 */
	private final long[]   attackedFields		 = new long[2],			pawnAdvanceFields       = new long[2],
						   kingAttackMasks       = new long[2],			mutualAttacks           = new long[2],
						   controlledFields      = new long[2],			crossAttacks            = new long[2],
						   attackedPieceFields   = new long[2],			exclusiveAttacks        = new long[2],
						   attackedEnemyPieceFields = new long[2];
	
	/**
	 * Counts x-ray hits recorded by addSlidingAttacks. It only ever increments, so evaluate zeroes
	 * it before each advanced pass.
	 */
	private final int[]	   threatCount			 = new int[2];	
	
	// ================================================================
	//  Constructor
	// ================================================================

	public BitBoardEvaluator (Game game)
	{ 
		// call base class constructor
		
		super (8, 8, game);

		// read evaluation parameters from application properties

		advanceStrategyAnalyse = game.getBoolean("Evaluator.BitBoard.UseAdvanceStrategyAnalyse");
		Main.log("Evaluator.BitBoard.UseAdvanceStrategyAnalyse = " + advanceStrategyAnalyse, false);

		protectingPieceScore = game.getInt("Evaluator.BitBoard.ProtectingPieceScore");
		Main.log("Evaluator.BitBoard.ProtectingPieceScore = " + protectingPieceScore, false);
		
		attackingPieceScore = game.getInt("Evaluator.BitBoard.AttackingPieceScore");
		Main.log("Evaluator.BitBoard.AttackingPieceScore = " + attackingPieceScore, false);

		attackingNotProtectedPieceScore = game.getInt("Evaluator.BitBoard.AttackingNotProtectedPieceScore");
		Main.log("Evaluator.BitBoard.AttackingNotProtectedPieceScore = " + attackingNotProtectedPieceScore, false);

		attackingNonCenterFriendlyFieldScore = game.getInt("Evaluator.BitBoard.AttackingNonCenterFriendlyFieldScore");
		Main.log("Evaluator.BitBoard.AttackingNonCenterFriendlyFieldScore = " + attackingNonCenterFriendlyFieldScore, false);

		attackingNonCenterEnemyFieldScore = game.getInt("Evaluator.BitBoard.AttackingNonCenterEnemyFieldScore");
		Main.log("Evaluator.BitBoard.AttackingNonCenterEnemyFieldScore = " + attackingNonCenterEnemyFieldScore, false);

		attackingCenterFriendlyFieldScore = game.getInt("Evaluator.BitBoard.AttackingCenterFriendlyFieldScore");
		Main.log("Evaluator.BitBoard.AttackingCenterFriendlyFieldScore = " + attackingCenterFriendlyFieldScore, false);

		attackingCenterEnemyFieldScore = game.getInt("Evaluator.BitBoard.AttackingCenterEnemyFieldScore");
		Main.log("Evaluator.BitBoard.AttackingCenterEnemyFieldScore = " + attackingCenterEnemyFieldScore, false);

		weakFieldInPawnStructurePenalty = game.getInt("Evaluator.BitBoard.WeakFieldInPawnStructurePenalty");
		Main.log("Evaluator.BitBoard.WeakFieldInPawnStructurePenalty = " + weakFieldInPawnStructurePenalty, false);

		attackNotProtectedKingNeighbourFieldScore = game.getInt("Evaluator.BitBoard.AttackNotProtectedKingNeighbourFieldScore");
		Main.log("Evaluator.BitBoard.AttackNotProtectedKingNeighbourFieldScore = " + attackNotProtectedKingNeighbourFieldScore, false);

		pinningEnemyPieceWithKingAward = game.getInt("Evaluator.BitBoard.PinningEnemyPieceWithKingAward");
		Main.log("Evaluator.BitBoard.PinningEnemyPieceWithKingAward = " + pinningEnemyPieceWithKingAward, false);

		Main.log("", false);

		// define center fields and upper half fields of the chess board and all king fields of the board in a lookup table
		
		centerFields |=  1L << 18;
		centerFields |=  1L << 19;
		centerFields |=  1L << 20;
		centerFields |=  1L << 21;
		centerFields |=  1L << 26;
		centerFields |=  1L << 27;
		centerFields |=  1L << 28;
		centerFields |=  1L << 29;
		centerFields |=  1L << 34;
		centerFields |=  1L << 35;
		centerFields |=  1L << 36;
		centerFields |=  1L << 37;
		centerFields |=  1L << 42;
		centerFields |=  1L << 43;
		centerFields |=  1L << 44;
		centerFields |=  1L << 45;
		
		// The upper half is ranks 4 to 7, which is the black side of the board in the
		// white-minus-black split used later.
		for (int i = 32; i < 64; i++)
			upperHalfFields |=  1L << i;
			
		// Each mask is stored under index (rank << 3) + file, the same bit order used by every
		// other board here.
		for (int file = 0; file < 8; file++)
			for (int rank = 0; rank < 8; rank++)
			{
				for (int shiftFile = -2; shiftFile <= 2; shiftFile++)
					for (int shiftRank = -2; shiftRank <= 2; shiftRank++)
					{
						int newFile = file + shiftFile; 
						int newRank = rank + shiftRank;
						// Offsets that would leave the board are dropped, so no bit wraps around
						// onto a neighbouring rank or file.
						if (newFile >= 0 && newRank >= 0 && newFile < 8 && newRank < 8) 
							kingZoneMasks [(rank << 3) + file] |= 1L << ((newRank << 3) + newFile);
					}
			}		
	}

	public final void setPosition (ChessBoard position) 
	{ 
		// Only the reference is kept, so later changes to that board are seen by the next evaluate
		// call.
		this.position = position; 
	}

	// ================================================================
	//  Helper method to compute the attacked fields of sliding pieces.
	// ================================================================

	private void addSlidingAttacks (int color, int square, int ad, boolean forward, long ownPieces, long occupied, long kingZone)
	{
		// am is the full ray from the square in direction ad, and f keeps the pieces on it taken
		// from occupancy[0], the same all-pieces set that evaluate passes in as occupied.
		long am = ChessBoard.attackMasks[ad][square];
  		long f  = am & position.occupancy[0];
  		
  		// This step cuts the ray at its nearest blocker and keeps the blocker itself. Forward rays
  		// grow toward higher bits, so the lowest set bit is the nearest blocker; backward rays
  		// grow toward lower bits, so the highest set bit is.
  		if (f != 0)
  		{
  			// Example: with a forward ray am = {10,18,26,34} and pieces on 26 and 34, f & -f is
  			// bit 26 and am & (bit26 - 1) gives {10,18}, so f becomes {10,18,26}. With a backward
  			// ray {2,10,18} and pieces on 2 and 10, the highest set bit is 10, which keeps
  			// {10,18}.
  			if (forward)
  				f = (f & (-f)) | (am & ((f & (-f)) - 1));
  			else
  				f = am & ~(Long.highestOneBit (f) - 1);
  		}
  		else
  			f = am;

  		// The first blocker counts as attacked whatever its color, so pieces of the attacker's own
  		// side show up as covered squares.
  		attackedFields[color] |= f;

  		// When the ray is stopped by one of its own side's pieces, no x-ray is looked for behind
  		// it.
  		if ((f & ownPieces) != 0)
  			return;
  			
  		// XOR with the full ray leaves only the squares behind the first blocker. With no blocker,
  		// f equals am and this gives zero, so nothing below can count.
  		f ^= am;
  		
  		// The caller passes the enemy king's bit as kingZone; the masks below, built with "- 1",
  		// cut the ray at that square.
  		if ((f & kingZone) != 0)
  	  	{
  			// Example: on a forward ray {10,18,...,58} with an enemy blocker on 26 and the
  			// kingZone bit on 50, f is {34,42,50,58}. It becomes {34,42} after the cut, and the
  			// count rises only if 34 and 42 are both empty. A blocker right next to that bit
  			// leaves f empty, so nothing is counted.
  			if (forward)
  	  			f &= kingZone - 1;
  	  		else
  	  			f &= ~(kingZone - 1 | kingZone);
  	  		// A threat is counted only when something is left past the cut and none of it overlaps
  	  		// the occupied squares.
  	  		if (f != 0 && (f & occupied) == 0)
  	  			threatCount[color]++;
  	  	}
	}
	
	// ================================================================
	//  Helper method for the computation of the pawn formation bonus.
	// ================================================================

	private int pawnBonus (int t, int file)
	{
		// The result is passedPawnBonus times a multiplier for every pawn of side t on the file,
		// where the multiplier is how many ranks the scan has walked from that side's starting
		// rank.
		int bonus = 0, 
		    mult  = 1, 
		    count = position.pieceCounts[t][file];
		long f;

		// White scans upward from bit 8 + file and black scans downward from bit 48 + file.
		// Example: a white pawn on file 3, rank 4 is found at bit 35 on the fourth step, so it
		// adds 4 * passedPawnBonus.
		if (t == 0)
			for (f = 256L << file; count > 0; f <<= 8)
			{
				// The loop ends only after count pawns are found, so pieceCounts[t][file] must not
				// exceed the pawns that occupancy holds on that file.
				if ((f & position.occupancy[1]) > 0)
				{
					bonus += (passedPawnBonus * mult);
					count--;
				}
				mult++;
			}
		else
			for (f = 0x1000000000000L << file; count > 0; f >>>= 8)
			{
				if ((f & position.occupancy[9]) > 0)
				{
					bonus += (passedPawnBonus * mult);
					count--;
				}
				mult++;
			}
		return bonus;
	}
	
	// =====================================================================
	//  This method is the main evaluation routine and returns the
	//  evaluation score. 
	// =====================================================================

	@Override
	public final int evaluate(int lowerBound, int upperBound) 
	{		
		// compute material, positional and endgame evaluation scores and complete parameters
		
		int positionScore = 
			position.positionScore[0] - position.positionScore[1], 
			materialScore =
    		position.material[0] - position.material[1],
    		endgameScore = 78 - position.material[0] - position.material[1], 
    		evalScore = this.pawnValue + (endgameScore * this.endgamePawnValueBonus) / 78;
    	
		// The quick score is material times pawnValue plus the position difference, turned to the
		// mover's side. If even lazyEvalMargin * evalScore cannot bring it inside (lowerBound,
		// upperBound), it is returned without the full evaluation.
		if (lazyEvaluation)
		{
			int s = (materialScore * this.pawnValue) + positionScore;
			// nextInt(2 * noise - 1) gives 0 to 2 * noise - 2, so the shift ranges from -(noise -
			// 1) to noise - 1. For noise = 3 that is -2 to 2.
			if (noise > 0)
				s += random.nextInt((noise << 1) - 1) - noise + 1;
			// This turns the white-minus-black sum into the score for the side to move.
			if (position.sideToMove == 1)
				s = -s;

			// do not make an assessment if the evaluation score cannot fall within
			// (lowerBound, upperBound) using the quick evaluation
			if (s - (lazyEvalMargin * evalScore) >= upperBound)
				return s;
			// Worked case for evalScore: with material 39 on each side, endgameScore is 0 and
			// evalScore is pawnValue. With half of that total left, evalScore gains half of
			// endgamePawnValueBonus.
			if (s + (lazyEvalMargin * evalScore) <= lowerBound)
				return s;
		}
		
		// attack masks are among evaluation parameters: compute king attack masks
		
		kingAttackMasks [0] = ChessBoard.attackMasks [Direction.KING.ordinal()] [position.kingSquares [0]];
		// These are each king's neighbour squares, used for the pawn shield here and for the
		// king-square attacks in the advanced pass.
		kingAttackMasks [1] = ChessBoard.attackMasks [Direction.KING.ordinal()] [position.kingSquares [1]];
		
		// store material evaluation scores

		scores[0] = position.positionScore [0];
		scores[1] = position.positionScore [1];
		
		if (useStrategyAnalyse)
		{
			// king positional score
			for (int t = 0; t < 2; t++)
			{
				// x is non-pawn material capped at 32. The king square value blends table 6
				// weighted by x with table 7 weighted by 32 - x; at x = 16 it is their average.
				int x = position.material[t] - position.pawnCounts [t];
				if (x > 32) 
					x = 32;
				int s = ((pieceSquareTables[t][6] [position.kingSquares [t]] * x) + (pieceSquareTables[t][7] [position.kingSquares [t]] * (32 - x)))>> 5; 
				scores [t] += s;
			
				// set the effective attack value and defence value
				attackScore[t] = (kingAttackValue * (32-x)) >> 5;
				// At x = 32 both weights are zero, and at x = 0 they are the full kingAttackValue
				// and kingDefenceValue.
				defenceScore[t] = (this.kingDefenceValue * (32-x)) >> 5;
			}
			
			// penalize a king that can no longer castle
			
			if ((position.castlingRights & 3) == 0 && !position.whiteCastled)
				scores [0] -= castlingLostPenalty;
			// Bits 1 and 2 hold white's castling rights and bits 4 and 8 hold black's. The penalty
			// applies only when a side has none left and has not castled.
			if ((position.castlingRights & 12) == 0 && !position.blackCastled)
				scores [1] -= castlingLostPenalty;
		
			// use the full attack and defence values
			
			if (position.whiteCastled)
			{
				// After castling, the full values replace the tapered ones whatever material
				// remains.
				attackScore[0] = kingAttackValue;
				defenceScore[0] = this.kingDefenceValue;
			}
			if (position.blackCastled)
			{
				attackScore[1] = kingAttackValue;
				defenceScore[1] = this.kingDefenceValue;
			}
			
			// The whole pawn block, passed pawns included, is skipped when neither side has a
			// pawn.
			if (position.pawnCounts [0] + position.pawnCounts [1] > 0)
			{
				// reward white pawns around and next to the white king
				long v = kingZoneMasks [position.kingSquares[0]] & position.occupancy [1];
				long u = (kingAttackMasks [0] & position.occupancy [1]);
				// A neighbour square also lies in the 5x5 zone, so a pawn next to the king earns
				// defenceScore plus (attackScore - defenceScore), which is attackScore in total. A
				// pawn two squares away earns only defenceScore.
				scores [0] += (defenceScore[0] * Long.bitCount(v));
				int attackBonus = attackScore[0]-defenceScore[0];
				scores [0] += (attackBonus * Long.bitCount(u)); 
	
				// reward black pawns around and next to the black king
				v = kingZoneMasks [position.kingSquares[1]] & position.occupancy [9];
				u = (kingAttackMasks [1] & position.occupancy [9]);
				scores [1] += (defenceScore[1] * Long.bitCount(v));
				attackBonus = attackScore[1]-defenceScore[1];
				scores [1] += (attackBonus * Long.bitCount(u)); 
	
				// penalize a player for doubled and isolated pawns, reward passed pawns
				
				for (int t = 0; t < 2; t++)
				{
					int otherColor = t == 0 ? 1 : 0;
					
					// The a-file and h-file are handled on their own so that the neighbour-file
					// lookups never index file -1 or file 8.
					if (position.pieceCounts [t][0] > 0)
					{
						// we have at least one pawn on the a-file
						if (position.pieceCounts [t][0] > 1)
							scores [t] -= (doubledPawnPenalty * position.pieceCounts [t][0]);
						// A pawn is isolated when no own pawn stands on a neighbour file. It is
						// weak as well when enemy pawns occupy its file or a neighbour file, and
						// each pawn on the file is charged.
						if (position.pieceCounts [t][1] == 0)
						{
							scores [t] -= (isolatedPawnPenalty * position.pieceCounts [t][0]);
							if (position.pieceCounts [otherColor] [0] > 0 || position.pieceCounts [otherColor] [1] > 0)
								scores [t] -= (weakIsolatedPawnPenalty * position.pieceCounts [t][0]);
						}
						// Passed status is judged by files only: no enemy pawn may stand on the
						// file or beside it, whatever the ranks.
						if (position.pieceCounts [otherColor] [0] == 0 && position.pieceCounts [otherColor] [1] == 0)
							scores [t] += pawnBonus (t, 0);
					}
					if (position.pieceCounts [t][7] > 0)
					{
						// we have at least one pawn on the h-file
						if (position.pieceCounts [t][7] > 1)
							scores [t] -= (doubledPawnPenalty * position.pieceCounts [t][7]);
						if (position.pieceCounts [t][6] == 0)
						{
							scores [t] -= (isolatedPawnPenalty * position.pieceCounts [t][7]);
							if (position.pieceCounts [otherColor] [7] > 0 || position.pieceCounts [otherColor] [6] > 0)
								scores [t] -= (weakIsolatedPawnPenalty * position.pieceCounts [t][7]);
						}
						if (position.pieceCounts [otherColor] [7] == 0 && position.pieceCounts [otherColor] [6] == 0)
							scores [t] += pawnBonus (t, 7);
					}
					// Doubling charges every pawn on the file, so two pawns cost 2 *
					// doubledPawnPenalty.
					for (int pawnFile = 1; pawnFile < 7; pawnFile++)
						if (position.pieceCounts [t][pawnFile] > 0)
						{
							// we have at least one pawn on the pawnFile-file
							if (position.pieceCounts [t][pawnFile] > 1)
								scores [t] -= (doubledPawnPenalty * position.pieceCounts [t][pawnFile]);
							if (position.pieceCounts [t][pawnFile-1] == 0 && position.pieceCounts [t][pawnFile+1] == 0)
							{
								scores [t] -= (isolatedPawnPenalty * position.pieceCounts [t][pawnFile]);
								if (position.pieceCounts [otherColor] [pawnFile] > 0 || position.pieceCounts [otherColor] [pawnFile-1] > 0 || position.pieceCounts [otherColor] [pawnFile+1] > 0)
									scores [t] -= (weakIsolatedPawnPenalty * position.pieceCounts [t][pawnFile]);
							}
							if (position.pieceCounts [otherColor][pawnFile] == 0 && position.pieceCounts [otherColor] [pawnFile-1] == 0 && position.pieceCounts [otherColor] [pawnFile+1] == 0)
								scores [t] += pawnBonus (t, pawnFile);
						}
				}
			}
		}
	
		// These counts stay zero when advanceStrategyAnalyse is off, so their terms drop out of
		// the final sum.
		int controlledAreaInMiddle_Color1     = 0,
			controlledAreaInMiddle_Color0     = 0,
			controlledAreaInUpperHalf_Color1  = 0,
			controlledAreaInUpperHalf_Color0  = 0,
			attackingPieces                   = 0,
			threats							  = 0,
			controlledKingNeighbourFields     = 0,
			pinningEnemyPieceWithKingScore    = 0,
			attackedEnemyPieces               = 0,
			pinningEnemyPieces                = 0;
		
		if (advanceStrategyAnalyse)
		{
			BitBoardEvaluator thisObj = this;
			long []occupancy = thisObj.position.occupancy;
			byte []pieces = thisObj.position.board;
			// addSlidingAttacks and the pawn step OR into these boards, so they must start empty
			// on every call.
			thisObj.attackedFields[0] = thisObj.attackedFields[1] = thisObj.controlledFields[0] = thisObj.controlledFields[1] = thisObj.attackedPieceFields[0] = 
			thisObj.attackedPieceFields[1] = thisObj.attackedEnemyPieceFields[0] = thisObj.attackedEnemyPieceFields[1] = 0L;
			thisObj.threatCount[0] = thisObj.threatCount[1] = 0;
		
			// allPieces is occupancy[0], the set the sliding helper uses as occupied.
			long allPieces = occupancy[0], f, f2, enemyPieces, myPieces;
	
	    	for (int t = 0; t < 2; t++)
	     	{
	    		// The sliding helper receives these sets in the order (own pieces, all pieces,
	    		// enemy king), which matches its (ownPieces, occupied, kingZone) parameters.
	    		if (t == 0)
	    		{
	    			myPieces    = occupancy [7];
	    			enemyPieces = occupancy [14];
	    		}
	    		else
	    		{
	    			myPieces    = occupancy [15];
	    			enemyPieces = occupancy [6];
	    		}
	    		                       
	    		// A square byte above zero holds a piece; bit 3 gives its color and the low three
	    		// bits its type.
	    		for (int sq = 0; sq < 64; sq++)
	    			if (pieces[sq] > 0 && ((pieces[sq] & 8) >> 3) == t)
	    			{
	    				// Only codes 2 to 5 add attacks here; every other code takes the default
	    				// branch. Pawns and kings are handled later through pawn shifts and
	    				// kingAttackMasks.
	    				switch (pieces [sq] & 7)
	        	    	{
	        	    		case 2: thisObj.attackedFields[t] |= ChessBoard.attackMasks[Direction.KNIGHT.ordinal()][sq];
	        	    		         break;
	            	    
	        	    		// Odd direction indices are passed as forward, so each direction table
	        	    		// must list its rays in that order.
	        	    		case 3: for (int ad = 0; ad < 4; ad++)
	            			    			thisObj.addSlidingAttacks(t, sq, ChessBoard.BISHOP_DIRS[ad], (ad & 1) == 1, myPieces, allPieces, enemyPieces);
	        	    		         break;
	            				
	        	    		case 4: for (int ad = 0; ad < 4; ad++)
	            			    			thisObj.addSlidingAttacks(t, sq, ChessBoard.ROOK_DIRS[ad], (ad & 1) == 1, myPieces, allPieces, enemyPieces);
	        	    		         break;
	            					
	        	    		case 5: for (int ad = 0; ad < 8; ad++)
	            			    			thisObj.addSlidingAttacks(t, sq, ChessBoard.ALL_DIRS[ad], (ad & 1) == 1, myPieces, allPieces, enemyPieces);
	        	    		         break;
	            					
	        	    		default: break;
	        	    	}
	    			}
	     	}
	
	    	// Pawn attacks are merged in here after the slider pass. myPieces is occupancy[7] or
	    	// occupancy[15] with the set the first pass gave as kingZone removed, and enemyPieces
	    	// is the other side's full set.
	    	for (int t = 0; t <= 1; t++)
	     	{
	    		if (t == 0)
	    		{
	    			myPieces    = occupancy [7] & ~occupancy [6];
	    			enemyPieces = occupancy [15];
	    			// White pawn captures are shifts of 7 and 9 bits upward and black's are shifts
	    			// downward. The side masks remove captures that would wrap onto the opposite
	    			// edge.
	    			f           = (occupancy [1] << 7) & ChessBoard.queensideMask[0];
	    			f2          = (occupancy [1] << 9) & ChessBoard.kingsideMask[0];
	    		}
	    		else
	    		{
	    			myPieces    = occupancy [15] & ~occupancy [14];
	    			enemyPieces = occupancy [7];
	    			f           = (occupancy [9] >> 9) & ChessBoard.queensideMask[1];
	    			f2          = (occupancy [9] >> 7) & ChessBoard.kingsideMask[1];
	    		}
	    		
	    		thisObj.attackedFields[t] |= f | f2;

	    		controlledFields[t] = thisObj.attackedFields[t] | kingAttackMasks[t];
	
	    		// attackedEnemyPieceFields[t] ends up holding squares of t's own set that t
	    		// attacks, while attackedPieceFields[t] holds the other side's pieces that t
	    		// attacks.
	    		attackedEnemyPieceFields[t] = thisObj.attackedFields[t] & myPieces;
				attackedPieceFields[t] = thisObj.attackedFields[t] & enemyPieces;
	     	}
	
			// These are pieces hit by one side and not covered by the other side's attacks.
			exclusiveAttacks[0] = attackedPieceFields[0] & ~attackedEnemyPieceFields[1];
			exclusiveAttacks[1] = attackedPieceFields[1] & ~attackedEnemyPieceFields[0];
	
			// mutualAttacks is a side's attacks on its own king's neighbours; crossAttacks is its
			// attacks on the enemy king's neighbours.
			mutualAttacks[0] = (thisObj.attackedFields[0] & kingAttackMasks[0]);
			mutualAttacks[1] = (thisObj.attackedFields[1] & kingAttackMasks[1]);
			
			crossAttacks[0] = (thisObj.attackedFields[0] & kingAttackMasks[1]);
			crossAttacks[1] = (thisObj.attackedFields[1] & kingAttackMasks[0]);
	
			f = occupancy [1]; f2 = occupancy [9];
	
			long fa = (occupancy [1] << 7) & ChessBoard.queensideMask[0],
		   	     fb = (occupancy [1] << 9) & ChessBoard.kingsideMask[0],
		   	     fc = (occupancy [9] >> 9) & ChessBoard.queensideMask[1],
		   	     fd = (occupancy [9] >> 7) & ChessBoard.kingsideMask[1],
		   	     u, v,w,z;
	
			// u and v are the squares not covered by that side's pawn captures. pawnAdvanceFields
			// keeps the squares one step ahead of a pawn that no own pawn guards.
			u = ~(fa | fb);
			v = ~(fc | fd);
	
			w = (f << 8);
			z = (f2 >> 8);
	
			pawnAdvanceFields[0]  = w & u;
	    	pawnAdvanceFields[1]  = z & v;
	
	        // Each count is white minus black. The first is each side's center squares in its own
	        // half, the second is center squares in the enemy half, and the next two are the same
	        // split for non-center squares.
	        controlledAreaInMiddle_Color1    = Long.bitCount (controlledFields[0] & centerFields & ~upperHalfFields) - 
	    									   Long.bitCount (controlledFields[1] & centerFields & upperHalfFields);
	    	controlledAreaInMiddle_Color0    = Long.bitCount (controlledFields[0] & centerFields & upperHalfFields) - 
										       Long.bitCount (controlledFields[1] & centerFields & ~upperHalfFields);
	    	attackingPieces                  = Long.bitCount (controlledFields[0] & ~centerFields & ~upperHalfFields) - 
											   Long.bitCount (controlledFields[1] & ~centerFields & upperHalfFields);
	    	controlledAreaInUpperHalf_Color0 = Long.bitCount (controlledFields[0] & ~centerFields & upperHalfFields) - 
											   Long.bitCount (controlledFields[1] & ~centerFields & ~upperHalfFields);
	    	controlledKingNeighbourFields    = Long.bitCount (attackedEnemyPieceFields [0]) - Long.bitCount (attackedEnemyPieceFields [1]);
		    attackedEnemyPieces              = Long.bitCount (attackedPieceFields [0]) - Long.bitCount (attackedPieceFields [1]);
	
		    int wec = Long.bitCount (exclusiveAttacks [0]), bec = Long.bitCount (exclusiveAttacks [1]);
	    	// The side to move can answer one undefended hit, so the opponent's count drops by
	    	// one. Example: with black to move and wec = 2, bec = 1, the score is 1 - 1 = 0.
	    	if (position.sideToMove == 1 && wec > 0)
	    		wec--;
	    	if (position.sideToMove == 0 && bec > 0)
	    		bec--;
	    	pinningEnemyPieceWithKingScore = wec - bec;
	    	controlledAreaInUpperHalf_Color1 = Long.bitCount (pawnAdvanceFields[0]) - Long.bitCount (pawnAdvanceFields[1]);
	    	// This counts enemy king neighbours a side attacks that the defending side's own
	    	// attacks do not cover.
	    	threats = Long.bitCount (crossAttacks[0] & ~mutualAttacks[1]) - Long.bitCount (crossAttacks[1] & ~mutualAttacks[0]);
	    	// Every term in the final sum is white minus black. The pawn-advance count is
	    	// subtracted as a penalty, and noise uses the same range as the lazy path.
	    	pinningEnemyPieces = threatCount[0] - threatCount[1];
		}
		
		// finally compute evaluation score 
		
		int evaluation = (scores [0] - scores [1]) + 
		                 (materialScore * evalScore) +
				         (controlledAreaInMiddle_Color1 * this.attackingCenterFriendlyFieldScore) +
		         		 (controlledAreaInMiddle_Color0 * this.attackingCenterEnemyFieldScore) +
		                 (attackingPieces * this.attackingNonCenterFriendlyFieldScore) +
		                 (controlledAreaInUpperHalf_Color0 * this.attackingNonCenterEnemyFieldScore) +
		                 (controlledKingNeighbourFields * this.protectingPieceScore) +
		                 (attackedEnemyPieces * this.attackingPieceScore) +
		                 (pinningEnemyPieceWithKingScore * this.attackingNotProtectedPieceScore) +
		                 (threats * this.attackNotProtectedKingNeighbourFieldScore) +
		                 (pinningEnemyPieces * this.pinningEnemyPieceWithKingAward) -
		                 (this.weakFieldInPawnStructurePenalty * controlledAreaInUpperHalf_Color1);
		
		// introduce noise into the evaluation

		if (noise > 0)
			evaluation += random.nextInt ((noise << 1) - 1) - noise + 1;
		
		// return evaluation, if noise is added, two identical positions may now have different evaluations
		return position.sideToMove == 0 ? evaluation : -evaluation;
	}

	/**
	 * Reports whether evaluate runs the square-control block.
	 */
	public final boolean isAdvanceStrategyAnalyse()
	{
		return advanceStrategyAnalyse;
	}

	/**
	 * The new setting applies from the next evaluate call on.
	 */
	public final void setAdvanceStrategyAnalyse(boolean advanceStrategyAnalyse)
	{
		this.advanceStrategyAnalyse = advanceStrategyAnalyse;
	}

}
