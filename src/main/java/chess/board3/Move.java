package chess.board3;

// Stores a chess move
public final class Move extends app.search.Move
{
	// Constructor
	public Move (int from, int to, int capturedPiece, int promotionPiece,
		int prevEnPassant, int prevCastling, int prevHalfmove, int prevFlags,
		long prevKey, int score)
	{
		this.from = (short) from;
		this.to = (short) to;
		// captured stores the captured piece code, not the moving piece.
		captured = (byte) capturedPiece;
		promotion = (byte) promotionPiece;
		this.prevCastling = (byte) prevCastling;
		enPassantFile = (byte) prevEnPassant;
		this.prevHalfmove = (byte) prevHalfmove;
		this.prevFlags = (byte) prevFlags;
		key = prevKey;
		// The score is narrowed to short, so values outside -32768..32767 wrap.
		sortValue = (short) score;
	}

	// Get file that this move starts from
	@Override
	public final int fromFile ()
	{
		return from & 7;
	}

	// Get rank that this move starts from
	@Override
	public final int fromRank ()
	{
		// Square 0 is a1 and 63 is h8: rank = square/8 and file = square%8.
		return from >> 3;
	}

	// Get file that this move ends on
	@Override
	public final int toFile ()
	{
		return to & 7;
	}

	// Get rank that this move ends on
	@Override
	public final int toRank ()
	{
		return to >> 3;
	}

	// Convert move to string
	@Override
	public final String toString ()
	{
		String result = new String ();
		int fromFile = fromFile ();
		int fromRank = fromRank ();
		int toFile = toFile ();
		int toRank = toRank ();
		result += (char) (fromFile + 'a');
		result += (char) (fromRank + '1');
		result += (char) (toFile + 'a');
		result += (char) (toRank + '1');
		// The low bits give the type; any colour of promotion piece prints the same lower-case
		// letter.
		switch (promotion & 15)
		{
		case 2:
			// Knight
			result += 'n';
			break;

		case 3:
			// Bishop
			result += 'b';
			break;

		case 4:
			// Rook
			result += 'r';
			break;

		case 5:
			// Queen
			result += 'q';
			break;
		}
		return result;
	}
}
