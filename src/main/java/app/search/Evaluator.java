package app.search;

import java.util.Random;

import main.Game;

/**
 * Scores positions; the parameters every evaluator shares are read from the settings here.
 */
public abstract class Evaluator
{
    public int scoreUnit;
    protected int pawnValue, endgamePawnValueBonus, lazyEvalMargin;
    public int noise;
    public boolean lazyEvaluation, useStrategyAnalyse;
    protected int kingAttackValue, kingDefenceValue, castlingLostPenalty, doubledPawnPenalty,
        isolatedPawnPenalty, weakIsolatedPawnPenalty, passedPawnBonus;
    protected Random random = new Random();
    /**
     * [side][type 1-5, 6 king in the opening, 7 king in the endgame][square]; the settings give
     * White's tables with the top rank first, and Black's are their mirror.
     */
    public int[][][] pieceSquareTables;
    // the board whose side to move score() reads
    Board board;

    public Evaluator(int width, int height, Game game)
    {
        pawnValue = game.getInt("Evaluator.PawnValue");
        // Scores are in the same units as the pawn value.
        scoreUnit = pawnValue;
        endgamePawnValueBonus = game.getInt("Evaluator.EndgamePawnValueBonus");
        lazyEvaluation = game.getBoolean("Evaluator.LazyEvaluation");
        lazyEvalMargin = game.getInt("Evaluator.LazyEvalMargin");
        noise = game.getInt("Evaluator.Noise");
        useStrategyAnalyse = game.getBoolean("Evaluator.UseStrategyAnalyse");
        kingAttackValue = game.getInt("Evaluator.KingAttackValue");
        kingDefenceValue = game.getInt("Evaluator.KingDefenceValue");
        castlingLostPenalty = game.getInt("Evaluator.CastlingLostPenalty");
        doubledPawnPenalty = game.getInt("Evaluator.DoubledPawnPenalty");
        isolatedPawnPenalty = game.getInt("Evaluator.IsolatedPawnPenalty");
        weakIsolatedPawnPenalty = game.getInt("Evaluator.WeakIsolatedPawnPenalty");
        passedPawnBonus = game.getInt("Evaluator.PassedPawnBonus");
        // The second index runs 0 to 7; slot 0 is never filled.
        pieceSquareTables = new int[2][8][width * height];
        for (int type = 1; type < 8; type++)
        {
            String[] values = game.getString("Evaluator.PieceSquareTable." + type).split("\\s+");
            for (int rank = 0; rank < height; rank++)
                for (int file = 0; file < width; file++)
                {
                    // The settings list the top rank first, so on 8 by 8, a1 reads entry 56.
                    // Black's table mirrors the ranks, so Black's a8 gets White's a1 value.
                    int value = Integer.parseInt(values[(height - 1 - rank) * width + file]);
                    pieceSquareTables[0][type][rank * width + file] = value;
                    pieceSquareTables[1][type][(height - 1 - rank) * width + file] = value;
                }
        }
    }

    // Score for the side to move; bounds outside the window allow a lazy answer.
    public abstract int evaluate(int alpha, int beta);

    // Score from the given side's point of view.
    public int score(int side)
    {
        // The full window rules out a lazy answer; evaluate scores for the side to move, so the
        // value is negated for the other side.
        int value = evaluate(-30000, 30000);
        return board.sideToMove == side ? value : -value;
    }
}
