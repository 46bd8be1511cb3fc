package app.search;

import main.Main;

/**
 * A worker of the root split: it plays its root move on its own board, searches it and reports
 * the score, and goes on with the next move Search gives it until none is left.
 */
final class SearchThread implements Runnable
{
    private final int thread;
    private final Search search;
    private boolean assigned;
    private Board board;
    private Move moves[];
    private Move move;
    private int index, depth, remDepth, alpha, beta;
    private boolean first;

    SearchThread(int thread, Search search)
    {
        this.thread = thread;
        this.search = search;
    }

    void start()
    {
        Thread worker = new Thread(this, "search-" + thread);
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * The fields are set under this object's lock, which run also takes before it reads assigned,
     * so the worker sees them once resume wakes it.
     */
    synchronized void assign(Board board, Move moves[], Move move, int index, boolean first,
                             int depth, int remDepth, int alpha, int beta, boolean inCheck)
    {
        this.board = board;
        this.moves = moves;
        this.depth = depth;
        this.remDepth = remDepth;
        this.beta = beta;
        reassign(move, index, first, alpha);
    }

    // Called from reportRootResult on this worker's own thread.
    void reassign(Move move, int index, boolean first, int alpha)
    {
        this.move = move;
        this.index = index;
        this.first = first;
        this.alpha = alpha;
    }

    synchronized void resume()
    {
        assigned = true;
        notify();
    }

    @Override
    public void run()
    {
        while (true)
        {
            synchronized (this)
            {
                while (!assigned)
                {
                    try
                    {
                        // An interrupt is only logged and the wait goes on; the loop leaves only
                        // once assigned is set.
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        Main.logError(e);
                    }
                }
                // Cleared before searching, so a resume that comes during the search starts one
                // more round once this one is reported.
                assigned = false;
            }
            int result;
            do
            {
                board.makeMove(move);
                // A drawn position scores 0 and is not searched.
                result = 0;
                if (!board.drawn)
                {
                    boolean check = board.givesCheck(move);
                    // At the root the window is one wider, so moves that tie get exact scores.
                    int top = depth == 0 ? 1 : 0;
                    if (first)
                        result = -search.alphaBeta(thread, depth + 1, remDepth - 1, -beta, -alpha + top, check, false, false, false);
                    else
                    {
                        // This is a null window just above alpha. For example, alpha 10 gives the
                        // window -11..-10, or -11..-9 at depth 0. Only a result strictly between
                        // alpha and beta is searched again with the full window.
                        result = -search.alphaBeta(thread, depth + 1, remDepth - 1, -alpha - 1, -alpha + top, check, true, false, false);
                        if (result > alpha && result < beta)
                            result = -search.alphaBeta(thread, depth + 1, remDepth - 1, -beta, -result + top, check, false, false, false);
                    }
                }
                // The move is unmade before the report, so the board is back at the root when the
                // next move is played on it.
                board.unmakeMove();
            }
            while (search.reportRootResult(thread, moves, move, index, depth, result));
        }
    }
}
