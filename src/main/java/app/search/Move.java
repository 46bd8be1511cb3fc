package app.search;

/**
 * A move with the board state from before it was made, so that it can be taken back. Moves sort
 * with the higher sortValue first.
 */
public abstract class Move implements Comparable<Move>
{
    public short from, to;
    public byte captured, promotion, enPassantFile, prevCastling, prevHalfmove, prevFlags;
    public long key;
    public short sortValue;

    public abstract int fromFile();

    public abstract int fromRank();

    public abstract int toFile();

    public abstract int toRank();

    public boolean sameAs(Move other)
    {
        // Only the squares and the promotion count; the saved board state does not.
        return from == other.from && to == other.to && promotion == other.promotion;
    }

    @Override
    public int compareTo(Move other)
    {
        // Higher sortValue first. The values are shorts, so the difference cannot overflow an int.
        return other.sortValue - sortValue;
    }
}
