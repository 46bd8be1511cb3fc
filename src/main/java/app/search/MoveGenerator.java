package app.search;

import java.util.ArrayList;

/**
 * Generates the moves of the side to move on its board.
 */
public abstract class MoveGenerator
{
    public abstract ArrayList generate(boolean capturesOnly, boolean noLegalityCheck, boolean useSee);

    /**
     * Returns the generated move whose text (such as e2e4 or e7e8q) is the given one, or null.
     */
    public Move parse(String text, boolean noLegalityCheck)
    {
        // Unless noLegalityCheck is set, only a legal move can match.
        ArrayList moves = generate(false, noLegalityCheck, false);
        for (int i = 0; i < moves.size(); i++)
            if (moves.get(i).toString().equals(text))
                return (Move) moves.get(i);
        return null;
    }
}
