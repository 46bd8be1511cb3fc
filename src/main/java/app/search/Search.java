/*
 * Chooses a move for the side to move on board 0 by iterative deepening over a negamax alpha-beta
 * search, after first asking an opening book. The search uses a transposition table, killer moves,
 * null-move pruning, late move reductions and an optional quiescence search. findBestMove calls
 * prepareSearch and then searchRoot at each depth; searchRoot runs alphaBeta directly for one
 * thread, or runs parallelSearch, which hands root moves to SearchThread workers that report back
 * through reportRootResult on this object's monitor. Root scores collect in bestMoves/bestScores,
 * are kept in savedMoves/savedScores after each finished depth, and chooseFinalMove picks among
 * tied moves by a history count. Clock fields drive the time budget, and per-thread stopped flags,
 * checked every 1024 nodes, end a search early.
 */
package app.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import main.Game;
import main.Main;

public final class Search
{

    // parameters

    private Board engines[];
    /**
     * One evaluator per search thread, indexed like engines; index 0 also supplies scoreUnit for
     * printed scores and the static score used in analysis.
     */
    private Evaluator evaluators[];
    /**
     * One move generator per thread; index 0 also parses book moves and generates the moves at the
     * root of a parallel search.
     */
    private MoveGenerator moveGenerators[];
    /**
     * When false, leaf nodes return the static evaluation instead of running quiescence, and a
     * depth-1 result is re-scored by filterPreviousBest.
     */
    private boolean quiescenceSearch = true;
    /**
     * The book is consulted in findBestMove only when this flag and the board's bookEnabled are
     * both set; getLine clears it for the length of its own searches.
     */
    private boolean useOpenBook = true;
    /**
     * Enables the null-move test in alphaBeta at non-root nodes that are not in check and have
     * more than one ply left.
     */
    private boolean nullMove = true;
    /**
     * When true, a null-move fail-high cuts one ply from the node's remaining depth instead of
     * returning at once.
     */
    private boolean nullMoveVerified = true;
    /**
     * Enables reduced-depth, zero-window searches of later moves with a sortValue of zero or less
     * that do not give check.
     */
    private boolean lmr = true;
    /**
     * Passed to the generator for quiescence captures; it also makes the quiescence loop end at
     * the first move with a negative sortValue.
     */
    private boolean seeQuiescencePruning = true;
    /**
     * Plies removed from the null-move search on top of the usual one: with remDepth 5 and a
     * reduce of 2, the null search gets max(5 - 1 - 2, 0) = 2.
     */
    private int nullMoveReduce;
    /**
     * Share of generated moves, in percent, dropped at random at every node below the root; 0
     * turns this off.
     */
    private int randomMistakesPercent = 0;
    /**
     * Bit mask of TIME and DEPTH; with both bits set the depth limit and the time checks apply
     * together.
     */
    private int levelMode = Search.TIME;
    /**
     * Moves per time-control period; 0 means a single period covers the whole game.
     */
    private int timeMoves = 0;
    /**
     * Milliseconds per period; the default of 300000 is five minutes.
     */
    private int timeLimit = 300000;
    /**
     * Milliseconds added per move played, counted through moveCount in getTimeBudget.
     */
    private int timeIncrement = 0;
    /**
     * Last iteration depth allowed when the DEPTH bit is set; getLine lowers it one ply per step.
     */
    private int depthLimit = 4;
    /**
     * Amounts added to a move's sortValue so that killer and table moves sort ahead of others.
     */
    private int killerBonus, ttMoveBonus, ttExactDepthBonus;
    /**
     * Root moves in the order searched by the most recent root search, parallel to bestScores.
     */
    private Move bestMoves[];
    /**
     * Scores for bestMoves by index; a move keeps -30000 until its result arrives, so illegal root
     * moves stay there.
     */
    private int bestScores[];
    /**
     * Moves and scores of the last finished iteration, put back when a deeper iteration is aborted
     * or finds a mate score.
     */
    private Move savedMoves[];
    private int savedScores[];
    /**
     * Candidate moves left after the last findBestMove, or the single book move; getBestMoves
     * returns this array.
     */
    private Move finalMoves[];
    /**
     * Per-thread lists indexed by ply; killers holds the newest cutoff move at that ply and
     * secondKillers the one it replaced.
     */
    private ArrayList killers[], secondKillers[];
    /**
     * Length is a power of two so that hash & (length - 1) gives a slot; every slot holds an entry
     * because the entries double as locks.
     */
    private TableEntry transpositionTable[];
    /**
     * Per-thread search statistics, reset in prepareSearch and summed for the log at the end of
     * findBestMove.
     */
    private int maxDepths[];
    private int alphaBetaNodes[];
    private int quiescenceNodes[];
    /**
     * Counts, by from and to square, how often a root move tied the best score of a finished
     * iteration; cleared before each search and used to break ties.
     */
    private int history[][] = new int[192][192];

    // state

    private int moveCount;
    /**
     * Offset added to the budget by correctTime so that getTimeBudget matches a clock reported
     * from outside.
     */
    private int timeCorrection;
    /**
     * Milliseconds spent in searches since the last reset; creditTime subtracts a whole period
     * from it.
     */
    private int timeSpent;
    /**
     * Wall-clock start of the current search, the base for every elapsed-time check.
     */
    private long searchStart;
    /**
     * True from the start of a search until it returns; read through isSearching.
     */
    private boolean searching;
    /**
     * Per-thread abort flags; setAllStopped sets every one at once so that all threads unwind,
     * each returning 0 from its nodes.
     */
    private boolean stopped[];
    /**
     * False during the first iteration so that no time check can stop it; set true before deeper
     * iterations.
     */
    private boolean checkTime;
    /**
     * Set by iterativeSearch for analysis: shouldStop then uses a fixed one-second limit and
     * alphaBeta checks time even in pure DEPTH mode.
     */
    private boolean puzzleMode;
    /**
     * Last depth iterativeSearch finished, reported by the analysis methods.
     */
    private int depthReached;
    /**
     * When set, time checks use the time left in the current period instead of the per-move
     * budget.
     */
    private boolean timePuzzle;
    /**
     * Drives both the random move drops and the final choice among tied moves.
     */
    private Random random = new Random();
    /**
     * Opening book loaded in the constructor and searched by the board's bookKey.
     */
    private OpeningBook book;    

    // level modes

    private static final int TIME = 0x00000001;
    /**
     * TIME and DEPTH are separate bits so levelMode can hold either or both.
     */
    private static final int DEPTH = 0x00000002;

    // for multi-threading

    private SearchThread threads[];
    /**
     * Number of threads used by a search; never above Config.threads, and prepareSearch lowers it
     * to the processor count.
     */
    private int threadCount;
    /**
     * Index of the next root move to hand out; read and written only under this object's monitor.
     */
    private int nextMoveIndex;
    /**
     * Workers still busy at the root; parallelSearch waits until it reaches zero.
     */
    private int pendingThreads;
    /**
     * Best root bound and best root score so far, shared between parallelSearch and the workers'
     * reports.
     */
    private int rootAlpha, rootBest;
    /**
     * bestMove is set only when a move raised rootAlpha; fallbackMove holds the best-scoring move
     * even when none did.
     */
    private Move bestMove, fallbackMove;

    public OpeningBook getBook()
    {
        return book;
    }

    /**
     * The board, generator and evaluator arrays need at least Config.threads entries each, one per
     * thread. Optional settings keep their field defaults when the key is absent, while the other
     * keys are read unconditionally. Workers start only when more than one thread is configured.
     */
    public Search(Board engines[], MoveGenerator moveGenerators[],
                  Evaluator evaluators[], Game game)
    {
        this.engines = engines;
        this.evaluators = evaluators;
        this.moveGenerators = moveGenerators;
        book = new OpeningBook(game);        
        maxDepths = new int[Config.threads];
        alphaBetaNodes = new int[Config.threads];
        quiescenceNodes = new int[Config.threads];
        stopped = new boolean[Config.threads];

        // With a single thread, threads stays null and searchRoot always uses alphaBeta.
        if (Config.threads > 1)
        {
            threads = new SearchThread[Config.threads];
            
            for (int i = 0; i < threads.length; i++)
            {
                threads[i] = new SearchThread(i, this);
                // Each worker is started here, before the killer lists and the transposition table
                // below are allocated.
                threads[i].start();
            }
        }
        
        threadCount = Config.threads;
        killers = new ArrayList[Config.threads];
        secondKillers = new ArrayList[Config.threads];
        
        for (int i = 0; i < killers.length; i++)
        {
            killers[i] = new ArrayList<>(8);
            secondKillers[i] = new ArrayList<>(8);
        }
        killerBonus = game.getInt("MoveOrdering.KillerMove");
        Main.log("MoveOrdering.KillerMove = " + killerBonus, false);
        ttMoveBonus = game.getInt("MoveOrdering.TranspositionTableMove");
        Main.log("MoveOrdering.TranspositionTableMove = " + ttMoveBonus, false);
        ttExactDepthBonus = game.getInt("MoveOrdering.TranspositionTableMove.ExactDepth");
        Main.log("MoveOrdering.TranspositionTableMove.ExactDepth = " + ttExactDepthBonus, false);
        // Every slot gets an entry up front because storeTableEntry and the probes synchronize on
        // the entry in a slot.
        int tableSize = tableSizeFor(game);
        transpositionTable = new TableEntry[tableSize];
        
        for (int i = 0; i < tableSize; i++)
        {
            transpositionTable[i] = new TableEntry();
        }

        if (game.has("<OptionalValue>Algorithm.QuiescenceSearch.Default"))
        {
            quiescenceSearch = game.getBoolean("<OptionalValue>Algorithm.QuiescenceSearch.Default");
            Main.log("Algorithm.QuiescenceSearch.Default = " + quiescenceSearch, false);
        }

        nullMove = game.getBoolean("Algorithm.NullMove");
        Main.log("Algorithm.NullMove = " + nullMove, false);
        nullMoveVerified = game.getBoolean("Algorithm.NullMove.Verified");
        Main.log("Algorithm.NullMove.Verified = " + nullMoveVerified, false);
        nullMoveReduce = game.getInt("Algorithm.NullMove.Reduce");        
        Main.log("Algorithm.NullMove.Reduce = " + nullMoveReduce, false);        
        lmr = game.getBoolean("Algorithm.LMR");
        Main.log("Algorithm.LMR = " + lmr, false);
        seeQuiescencePruning = game.getBoolean("Algorithm.SEEQuiescencePruning");
        Main.log("Algorithm.SEEQuiescencePruning = " + seeQuiescencePruning, false);
        randomMistakesPercent = game.getInt("Algorithm.RandomMistakesPercent");
        Main.log("Algorithm.RandomMistakesPercent = " + randomMistakesPercent, false);

        if (game.has("<OptionalValue>Algorithm.OpenBook.Default"))
        {
            useOpenBook = game.getBoolean("<OptionalValue>Algorithm.OpenBook.Default");
            Main.log("<OptionalValue>Algorithm.OpenBook.Default = " + useOpenBook, false);
        }

        if (game.has("<OptionalValue>Algorithm.Level.Mode.Default"))
        {
            String mode;
            // A mode other than Time or Depth sets both bits.
            if ((mode = game.getString("<OptionalValue>Algorithm.Level.Mode.Default")).equals("Time"))
                levelMode = TIME;
            else if (mode.equals("Depth"))
                levelMode = DEPTH;
            else
                levelMode = TIME | DEPTH;
            Main.log("Algorithm.Level.Mode.Default = " + levelMode, false);
        }

        if (game.has("<OptionalValue>Algorithm.Level.TimeMoves.Default"))
        {
            timeMoves = game.getInt("<OptionalValue>Algorithm.Level.TimeMoves.Default");
            Main.log("Algorithm.Level.TimeMoves.Default = " + timeMoves, false);
        }
        
        if (game.has("<OptionalValue>Algorithm.Level.Time.Default"))
        {
            // The setting is in seconds and the field in milliseconds, so 300 becomes 300000.
            timeLimit = game.getInt("<OptionalValue>Algorithm.Level.Time.Default") * 1000;
            Main.log("Algorithm.Level.Time.Default = " + timeLimit, false);
        }

        if (game.has("<OptionalValue>Algorithm.Level.TimeIncrement.Default"))
        {
            timeIncrement = game.getInt("<OptionalValue>Algorithm.Level.TimeIncrement.Default") * 1000;
            Main.log("Algorithm.Level.TimeIncrement.Default = " + timeIncrement, false);
        }        
        
        if (game.has("<OptionalValue>Algorithm.Level.Depth.Default"))
        {
            depthLimit = game.getInt("<OptionalValue>Algorithm.Level.Depth.Default");            
            Main.log("Algorithm.Level.Depth.Default = " + depthLimit, false);
        }
        
        Main.log("", false);
        // The book file is loaded only after every setting has been read and logged.
        book.load("ArabianKnight.book");
    }

    /**
     * Caps the configured megabytes at Integer.highestOneBit(0x1FFFF) = 65536, then rounds the
     * derived count down to a power of two. For 64 MB: 64 << 10 = 65536, / 64 = 1024, << 10 =
     * 1048576, and highestOneBit leaves 1048576 entries.
     */
    public static int tableSizeFor(Game game)
    {
        int maxSize = 0x1FFFF;
        int pow2 = Integer.highestOneBit(maxSize);
        int mb = game.getInt("TranspositionTableMemory(MB)");
        int size;

        if (mb > pow2)
            mb = pow2;
        Main.log("TranspositionTableMemory(MB) = " + mb, false);
        size = (mb << 10) / 64;
        pow2 = Integer.highestOneBit(size << 10);
        return pow2;
    }

    public int getTableSize()
    {
        return transpositionTable.length;
    }

    /**
     * Releases every entry and the array before allocating a new table of the same length, so the
     * old entries can be collected by the garbage-collection request first.
     */
    public void clearTable()
    {
        int len = transpositionTable.length;

        for (int i = 0; i < len; i++)
            transpositionTable[i] = null;
        transpositionTable = null;
        System.gc();
        transpositionTable = new TableEntry[len];
        for (int i = 0; i < len; i++)
            transpositionTable[i] = new TableEntry();
    }

    /**
     * Ignored when only one thread is configured and capped at Config.threads; prepareSearch may
     * lower the value further to the processor count.
     */
    public void setThreads(int count)
    {
        if (Config.threads == 1)
            return;
        if (count == threadCount)
            return;
        if (count > Config.threads)
            count = Config.threads;
        threadCount = count;
    }

    public int getThreads()
    {
        return threadCount;
    }

    public int getRandomMistakesPercent()
    {
        return randomMistakesPercent;
    }

    public void setRandomMistakesPercent(int percent)
    {
        randomMistakesPercent = percent;
    }
    
    public int getLevelMode()
    {
        return levelMode;
    }

    public boolean isSearching()
    {
        return searching;
    }

    public void setTimeForPuzzle(boolean tfp)
    {
        timePuzzle = tfp;
    }

    /**
     * Grants one timeLimit per started period plus one increment per move played, minus time
     * already spent, plus the correction. With 40 moves per period, 45 moves played, 300000 ms per
     * period, 250000 ms spent and a 2000 ms increment: 2 × 300000 - 250000 + 90000 = 440000.
     */
    public int getTimeBudget()
    {
        int fullMoves = 1;

        if (timeMoves > 0)
            fullMoves = moveCount / timeMoves + 1;
        return (timeLimit * fullMoves - timeSpent) + 
        		(timeIncrement * moveCount) + timeCorrection;
    }

    /**
     * Meaningful only during a search, since it subtracts the time elapsed since searchStart.
     */
    public int getTimeLeft()
    {
        return getTimeBudget() - (int)(System.currentTimeMillis() - searchStart);
    }

    /**
     * In puzzle mode the limit is a fixed 1000 ms. With timePuzzle set it is the time left in the
     * period. Otherwise the search stops once elapsed time reaches a third of the budget that
     * would remain, which works out to a quarter of the budget: with a budget of 120000, (120000 -
     * 30000) / 3 = 30000 stops the search at 30000 ms.
     */
    private boolean shouldStop()
    {
        if (puzzleMode)
        {
            if (1000 - (int)(System.currentTimeMillis() - searchStart) <= 0)
                return true;
            return false;
        }
        else if (timePuzzle)
        {
            int spent = (int)(System.currentTimeMillis() - searchStart);

            if (timeLimit - timeSpent - spent <= 0)
                return true;
            return false;
        }
        else
        {
            int spent = (int)(System.currentTimeMillis() - searchStart);
            if (spent >= (getTimeBudget() - spent) / 3)
                return true;
            return false;
        }
    }

    public void setLevelMode(int mode)
    {
        levelMode = mode;
    }

    /**
     * Resets the move count, spent time and correction so that the new control starts from a clean
     * budget.
     */
    public void setTimeControl(int moves, int time, int increment)
    {
        moveCount = 0;
        timeSpent = 0;
        timeCorrection = 0;
        timeMoves = moves;
        timeLimit = time;
        timeIncrement = increment;
    }

    public int getTime()
    {
        return timeLimit;
    }

    /**
     * Moves timeCorrection by the gap between the reported time and the computed budget, so the
     * next getTimeBudget returns newTime: a budget of 50000 and a report of 45000 lower the
     * correction by 5000.
     */
    public void correctTime(int newTime)
    {
        int oldTime = getTimeBudget();
        timeCorrection += newTime - oldTime;
        if (newTime != oldTime)
        {
            Main.logSearch("Time correction = " + timeCorrection, false, false);
            Main.logSearch("", false, false);
        }
    }

    /**
     * Divides by the score unit of evaluator 0; a score of 250 with a unit of 100 prints as "2.5".
     */
    private String formatScore(int score)
    {
        return Float.toString((float)score / (float)evaluators[0].scoreUnit);
    }

    public void resetTime()
    {
        moveCount = 0;
        timeSpent = 0;
        timeCorrection = 0;
    }

    /**
     * Lowering timeSpent by one timeLimit raises every later budget by a whole period.
     */
    public void creditTime()
    {
        timeSpent -= timeLimit;
    }

    public void setDepthLimit(int limit)
    {
        depthLimit = limit;
    }

    public int getDepthLimit()
    {
        return depthLimit;
    }

    public boolean isQuiescenceSearch()
    {
        return quiescenceSearch;
    }

    public void setQuiescenceSearch(boolean qs)
    {
        quiescenceSearch = qs;
    }

    public boolean isOpenBook()
    {
        return useOpenBook;
    }

    public void setOpenBook(boolean o)
    {
        useOpenBook = o;
    }

    public boolean isNullMove()
    {
        return nullMove;
    }

    public void setNullMove(boolean o)
    {
        nullMove = o;
    }

    public boolean isLmr()
    {
        return lmr;
    }

    public void setLmr(boolean o)
    {
        lmr = o;
    }

    public void setSeeQuiescencePruning(boolean value)
    {
        seeQuiescencePruning = value;
    }

    public boolean isSeeQuiescencePruning()
    {
        return seeQuiescencePruning;
    }

    // sorts the moves of list; with zerosLast set, moves with a zero value
    // are moved to the end and only the others are sorted

    private static Move[] sortMoves(ArrayList list, boolean zerosLast)
    {
        // Zero-valued moves are swapped to the tail with two indexes moving inward. For values
        // 5,0,3,0,7: last starts at the 7, the 0 at index 1 swaps with it, giving 5,7,3,0,0, and
        // the scan stops with pos at 2.
        Move moves[] = new Move[list.size()];
        list.toArray(moves);
        if (zerosLast)
        {
            Move tmp;
            int pos = 0, last;

            for (last = moves.length - 1; last > 0 && moves[last].sortValue == 0; last--);
            while (pos < last)
            {
                if ((tmp = moves[pos]).sortValue == 0)
                {
                    moves[pos] = moves[last];
                    moves[last] = tmp;
                    pos++;
                    last--;
                    for (; pos < last && moves[last].sortValue == 0; last--);
                }
                else
                    pos++;
            }
            // pos may rest on a non-zero move that the loop did not step past, as the 3 above, so
            // it is moved on to include it; the sort then covers the first three moves only.
            if (pos < moves.length && moves[pos].sortValue != 0)
                pos++;
            // Arrays.sort on objects uses Move's own ordering and is stable, so moves with equal
            // keys keep their generated order.
            Arrays.sort(moves, 0, pos);
        }
        else
            Arrays.sort(moves, 0, moves.length);
        return moves;
    }

    /**
     * Grows both lists with nulls so that the index for this ply exists, then pushes the old
     * killer into the second slot; storing the same move twice leaves it in both slots.
     */
    private void storeKiller(int thread, Move move, int depth)
    {
        while (killers[thread].size() <= depth)
           killers[thread].add(null);
        while (secondKillers[thread].size() <= depth)
            secondKillers[thread].add(null);        
        secondKillers[thread].set(depth, killers[thread].get(depth));
        killers[thread].set(depth, move);        
    }
    
    /**
     * Adds the bonus to the first killer if it is in the list and stops. The second killer is
     * tried only when a first killer exists but is not among the moves, and it gets the same
     * bonus.
     */
    private void applyKillers(int thread, ArrayList list, int depth)
    {
        Move move;
        
        if (killers[thread].size() <= depth)
            return;
        if ((move = (Move)killers[thread].get(depth)) == null)
            return;
        for (int i = 0, l = list.size(); i < l; i++)
        {
            Move m;
            if ((m = (Move)list.get(i)).sameAs(move))
            {
                m.sortValue += killerBonus;
                return;
            }
        }
        if ((move = (Move)secondKillers[thread].get(depth)) == null)
            return;
        for (int i = 0, l = list.size(); i < l; i++)
        {
            Move m;
            if ((m = (Move)list.get(i)).sameAs(move))
            {
                m.sortValue += killerBonus;
                break;
            }
        }
    }

    /**
     * A slot is overwritten when the new search is at least as deep or the slot holds another
     * position, so collisions always replace. Values are narrowed to short, which holds the ±30000
     * score range; bestMove must not be null.
     */
    private void storeTableEntry(Board board, int remDepth, int value, int flag, Move bestMove)
    {
        int index = (int)(board.hash & transpositionTable.length - 1);

        synchronized (transpositionTable[index])
        {
            TableEntry entry = transpositionTable[index];

            if (remDepth >= entry.depth || board.hash != entry.hash)
            {
                entry.flag = (byte)flag;
                entry.value = (short)value;
                entry.hash = board.hash;
                entry.depth = (short)remDepth;
                entry.from = bestMove.from;
                entry.to = bestMove.to;
                entry.type = bestMove.promotion;
            }
        }
    }

    /**
     * Only the first move matching from, to and promotion gets the bonus; exactDepth chooses the
     * bonus for an entry searched to exactly the remaining depth.
     */
    private void applyTableMove(short from, short to, byte type, ArrayList list, boolean exactDepth)
    {
        for (int i = 0, l = list.size(); i < l; i++)
        {
            Move m = (Move)list.get(i);
            if (m.from == from && m.to == to && m.promotion == type)
            {
                if (exactDepth)
                    m.sortValue += ttExactDepthBonus;
                else
                    m.sortValue += ttMoveBonus;
                break;
            }
        }
    }

    /**
     * Extends the search past the horizon with generated tactical moves until the position is
     * quiet. When not in check the static evaluation acts as a stand-pat lower bound; in check
     * every evasion is searched.
     */
    private int quiescence(int thread, int depth, int alpha, int beta)
    {
        // An aborted search returns 0; callers check stopped right after and discard the value.
        if (stopped[thread])
            return 0;
        quiescenceNodes[thread]++;
        if (maxDepths[thread] < depth)
            maxDepths[thread] = depth;
        // (quiescenceNodes & 1023) == 0 limits the clock check to one node in 1024; pure DEPTH
        // mode never checks here.
        if (checkTime && (quiescenceNodes[thread] & 1023) == 0 && 
                levelMode != DEPTH && shouldStop())
        {
            setAllStopped(true);
            return 0;
        }

        // Whether the side to move is in check is taken from whether the last move made gives
        // check.
        boolean inCheck = engines[thread].givesCheck(engines[thread].getLastMove());
        boolean moveFound = false;
        int value = -30000;

        // The evaluation serves as a lower bound: if it already reaches beta the node fails high
        // without searching, and moveFound is set so a quiet position is never scored as mate.
        if (!inCheck)
        {
            value = evaluators[thread].evaluate(alpha, beta);
            if (value >= beta)
                return value;
            if (value > alpha)
                alpha = value;
            moveFound = true;
        }

        ArrayList list;
        Move moves[];

        if (inCheck)
        {
            // In check this uses the same generator arguments as full-width nodes in alphaBeta; an
            // empty list returns -30000 without a legality scan.
            list = moveGenerators[thread].generate(false, true, false);
            if (list.size() == 0)
                return value;
            moves = sortMoves(list, true);
        }
        else
        {
            list = moveGenerators[thread].generate(true, true, seeQuiescencePruning);
            if (list.size() == 0)
                return value;
            moves = sortMoves(list, false);
        }
        for (int i = 0; i < moves.length; i++)
        {
            Move move;
            int tmp;

            engines[thread].makeMove((move = moves[i]));
            // The move is made before the test, so it must be unmade before leaving the loop;
            // every later move in the sorted array is skipped.
            if (seeQuiescencePruning && !inCheck && move.sortValue < 0)
            {
                engines[thread].unmakeMove();
                break;
            }            
            // Legality is tested after the move is made, using the in-check state from before it.
            if (engines[thread].isIllegal(inCheck, move))
            {
                engines[thread].unmakeMove();
                continue;
            }
            moveFound = true;
            // A position the board marks as drawn scores 0 without searching further.
            if (engines[thread].drawn)
                tmp = 0;
            else
                tmp = -quiescence(thread, depth + 1, -beta, -alpha);
            engines[thread].unmakeMove();
            if (stopped[thread])
                return 0;
            if (tmp >= beta)
                return tmp;
            if (tmp > value)
            {
                value = tmp;
                if (tmp > alpha)
                    alpha = tmp;
            }
        }
        // Reached only when in check with no legal evasion, since a stand-pat sets moveFound;
        // -29990 is the mate score the table and the iteration loop look for.
        if (!moveFound)
            return -29990;
        return value;
    }

    /**
     * Negamax search where depth counts plies from the root and remDepth plies left. nullSearch
     * marks a subtree below a null-move test, reduced one below a late-move reduction, and
     * nullWindow one entered through a zero-window probe; each suppresses the full-window
     * re-searches used on the principal line. At depth 0 it also fills bestMoves and bestScores
     * for the root.
     */
    int alphaBeta(int thread, int depth, int remDepth, int alpha, int beta,
                  boolean inCheck, boolean nullWindow, boolean nullSearch, 
                  boolean reduced)
    {
        if (stopped[thread])
            return 0;
        alphaBetaNodes[thread]++;
        if (maxDepths[thread] < depth)
            maxDepths[thread] = depth;
        // Unlike quiescence, a pure DEPTH search still checks the clock here when puzzleMode is
        // set.
        if (checkTime && (alphaBetaNodes[thread] & 1023) == 0 && 
                (levelMode != DEPTH || puzzleMode) && shouldStop())
        {
            setAllStopped(true);
            return 0;
        }
        // A check extends the remaining depth by one ply before the table probe compares depths.
        if (inCheck)
            remDepth++;

        boolean exactDepth = false;
        short ttFrom = -1, ttTo = -1;
        byte ttType = 0;
        
        // find transposition table entry

        int index = (int)(engines[thread].hash & transpositionTable.length - 1);
        
        synchronized (transpositionTable[index])
        {
            TableEntry entry;
            
            // Entries with mate-range values are ignored entirely, for bounds and for move
            // ordering, because their depth-relative scores would be reused at other plies.
            if ((entry = transpositionTable[index]).hash == engines[thread].hash && 
                    entry.value > -29990 &&
                            entry.value < 29990)
            {
                if (entry.depth >= remDepth)
                {
                    // Plies 0 and 1 never return or narrow their window from the table, so the
                    // root's children always get searched scores.
                    if (depth >= 2)
                    {
                        // flags: 1 = lower bound, 2 = upper bound, 3 = exact
                        if (entry.flag == 3)
                            return entry.value;
                        if (entry.flag == 1 && entry.value > alpha)
                            alpha = entry.value;
                        else if (entry.flag == 2 && entry.value < beta)
                            beta = entry.value;
                        if (alpha >= beta)
                            return entry.value;
                    }
                    // An entry of exactly the remaining depth earns the larger ordering bonus
                    // through applyTableMove.
                    if (entry.depth == remDepth)
                        exactDepth = true;
                }
                ttFrom = entry.from; ttTo = entry.to; ttType = entry.type;
            }
        }
                
        // activate null move heuristic

        if (nullMove && !nullSearch && !inCheck && depth > 0 && remDepth > 1)
        {
            // En passant and the move clocks are cleared for the null search and restored
            // afterwards, with syncState called before and after it.
            engines[thread].syncState();

            int savedEnPassant = engines[thread].enPassantFile;
            int savedHalfmoveClock = engines[thread].halfmoveClock;
            int savedReversible = engines[thread].reversibleMoves;

            engines[thread].enPassantFile = -1;
            engines[thread].halfmoveClock = 0;
            engines[thread].reversibleMoves = 0;

            // The window (-beta, -beta + 1) only asks whether the score reaches beta; with
            // remDepth 4 and a reduce of 2 the null search gets max(4 - 1 - 2, 0) = 1 ply.
            int tmp = -alphaBeta(thread, depth + 1, Math.max(remDepth - 1 - nullMoveReduce, 0),
                                 -beta, -beta + 1, false, nullWindow, true, reduced);

            engines[thread].enPassantFile = savedEnPassant;
            engines[thread].halfmoveClock = savedHalfmoveClock;
            engines[thread].reversibleMoves = savedReversible;
            engines[thread].syncState();
            // Without verification a fail-high returns at once; with it, the node loses one ply
            // and is searched normally, which may send it straight to the leaf test below.
            if (tmp >= beta)
            {
                if (!nullMoveVerified)
                    return tmp;
                remDepth--;
            }
        }

        // Leaves go to quiescence when enabled, otherwise to the static evaluation with the
        // current window.
        if (remDepth <= 0)
        {
            if (quiescenceSearch)
                return quiescence(thread, depth, alpha, beta);
            return evaluators[thread].evaluate(alpha, beta);
        }

        ArrayList list = moveGenerators[thread].generate(false, true, false);
        // Weakens play by dropping dropCount random moves below the root. Example: 20 moves at 10%
        // removes 2. At least one move is always kept.
        if (randomMistakesPercent > 0 && depth > 0)
        {
            int dropCount = list.size() * randomMistakesPercent / 100;

            for (int i = 0; i < dropCount; i++)
                if (list.size() > 1)
                    list.remove(random.nextInt(list.size()));
        }
        // Killer and table bonuses are added before sorting; moves still at zero are then put last
        // and left unsorted.
        applyKillers(thread, list, depth);
        if (ttFrom >= 0)
            applyTableMove(ttFrom, ttTo, ttType, list, exactDepth);
        
        // search all moves

        Move moves[] = sortMoves(list, true);        
        // True only until the first legal move is searched, so only that move gets the full window
        // on the principal line.
        boolean pvSearch = true;

        // At the root the sorted array itself becomes bestMoves, so bestScores[i] matches moves[i]
        // as indexed in the loop.
        if (depth == 0)
        {
            bestMoves = moves;
            bestScores = new int[moves.length];
            Arrays.fill(bestScores, -30000);
        }

        Move alphaMove = null, topMove = null;
        int value = -30000;
        boolean moveFound = false;
                
        for (int i = 0; i < moves.length; i++)
        {
            Move move;
            int tmp;

            engines[thread].makeMove((move = moves[i]));
            if (engines[thread].isIllegal(inCheck, move))
            {
                engines[thread].unmakeMove();
                continue;
            }
            tmp = -30000;

            if (engines[thread].drawn)
                tmp = 0;
            else
            {
                boolean virtualCheck;
                boolean search;

                // The check state is passed to the child as its inCheck, which extends the child
                // by one ply.
                virtualCheck = engines[thread].givesCheck(move);
                search = false;

                // lmr

                if (lmr && !reduced && !inCheck && !pvSearch && remDepth > 1 && move.sortValue <= 0 && !virtualCheck)
                    if (depth == 0)
                        tmp = -alphaBeta(thread, depth + 1, Math.max(remDepth - 2, 0), 
                                         -alpha - 1, -alpha + 1, virtualCheck, nullWindow, nullSearch, true);
                    else
                        tmp = -alphaBeta(thread, depth + 1, Math.max(remDepth - 2, 0), 
                                         -alpha - 1, -alpha, virtualCheck, nullWindow, nullSearch, true);
                else
                    search = true;

                // Full-depth search follows when no reduction was tried or when the reduced search
                // beat alpha.
                if (search || tmp > alpha)
                {
                    // The root uses -alpha + 1 instead of -alpha, widening the parent's window to
                    // alpha - 1 so a move that ties alpha still returns its exact score;
                    // chooseFinalMove relies on those ties.
                    if (pvSearch || nullWindow || nullSearch || reduced)
                    {
                        if (depth == 0)
                            tmp = -alphaBeta(thread, depth + 1, remDepth - 1, 
                                             -beta, -alpha + 1, virtualCheck, nullWindow, nullSearch, reduced);
                        else
                            tmp = -alphaBeta(thread, depth + 1, remDepth - 1, 
                                             -beta, -alpha, virtualCheck, nullWindow, nullSearch, reduced);
                    }
                    else
                    {
                        // A zero-window probe first; only a score strictly between alpha and beta
                        // is searched again, with the probe's score as the new lower bound.
                        if (depth == 0)
                            tmp = -alphaBeta(thread, depth + 1, remDepth - 1, 
                                             -alpha - 1, -alpha + 1, virtualCheck, true, nullSearch, reduced);
                        else
                            tmp = -alphaBeta(thread, depth + 1, remDepth - 1, 
                                             -alpha - 1, -alpha, virtualCheck, true, nullSearch, reduced);
                        if (tmp > alpha && tmp < beta)
                        {
                            if (depth == 0)
                                tmp = -alphaBeta(thread, depth + 1, remDepth - 1, 
                                                 -beta, -tmp + 1, virtualCheck, false, nullSearch, reduced);
                            else
                                tmp = -alphaBeta(thread, depth + 1, remDepth - 1, 
                                                 -beta, -tmp, virtualCheck, false, nullSearch, reduced);
                        }
                    }
                }
            }
            
            // Set after every legal move, whether or not it was searched at full width.
            pvSearch = false;
            moveFound = true;
            engines[thread].unmakeMove();
            // The move is unmade first so the board stays consistent even when the search was
            // aborted.
            if (stopped[thread])
                return 0;
            // Every legal root move records its score, including fail-low bounds.
            if (depth == 0)
                bestScores[i] = tmp;
            // A cutoff stores the move as a killer and as a lower-bound entry (flag 1).
            if (tmp >= beta)
            {
                storeKiller(thread, move, depth);
                storeTableEntry(engines[thread], remDepth, tmp, 1, move);                
                return tmp;
            }
            // topMove tracks the best score even below alpha, while alphaMove changes only when
            // alpha rises.
            if (tmp > value)
            {
                value = tmp;
                topMove = move;
                if (tmp > alpha)
                {
                    alphaMove = move;
                    alpha = tmp;
                }
            }
        }
        // With no legal move the node is mate (-29990) when in check and stalemate (0) otherwise,
        // and nothing is stored.
        if (!moveFound)
        {
            if (inCheck)
                value = -29990;
            else
                value = 0;
        }
        else if (alphaMove != null)
        {
            storeKiller(thread, alphaMove, depth);
            storeTableEntry(engines[thread], remDepth, value, 3, alphaMove);
        }
        else if (topMove != null)
            storeTableEntry(engines[thread], remDepth, value, 2, topMove);
        return value;
    }

    /**
     * Scans every configured thread, not just the threadCount in use.
     */
    private boolean anyStopped()
    {
        for (int i = 0; i < Config.threads; i++)
            if (stopped[i])
                return true;
        return false;
    }

    public void setAllStopped(boolean b)
    {
        for (int i = 0; i < Config.threads; i++)
            stopped[i] = b;
    }

    /**
     * Removes illegal moves by making and unmaking each one on board 0; it runs under this
     * object's monitor.
     */
    private synchronized void filterRootMoves(int thread, ArrayList list, boolean inCheck)
    {
        int i = 0;

        while (i < list.size())
        {
            Move move;

            engines[0].makeMove((move = (Move)list.get(i)));
            if (engines[0].isIllegal(inCheck, move))
                list.remove(i);
            else
                i++;
            engines[0].unmakeMove();
        }
    }

    /**
     * Root and upper levels of the parallel search, running under this object's monitor: the first
     * move is searched by recursing into parallelSearch with the move made on every active board,
     * then the remaining moves go to workers. wait releases the monitor so that workers can call
     * reportRootResult.
     */
    private synchronized int parallelSearch(int depth, int remDepth, int alpha, int beta, boolean inCheck)
    {
        alphaBetaNodes[0]++;
        short ttFrom = -1, ttTo = -1;
        byte ttType = 0;
        boolean exactDepth = false;
        
        // find transposition table entry
        
        if (depth >= 2)
        {
            int index = (int)(engines[0].hash & transpositionTable.length - 1);
            
            synchronized (transpositionTable[index])
            {
                TableEntry entry;
                if ((entry = transpositionTable[index]).hash == engines[0].hash && 
                        entry.value > -29990 &&
                                entry.value < 29990)
                {
                    if (entry.depth >= remDepth)
                    {
                        if (depth >= 2)
                        {
                            if (entry.flag == 3)
                                return entry.value;
                            if (entry.flag == 1)
                                alpha = Math.max(alpha, entry.value);
                            else if (entry.flag == 2)
                                beta = Math.min(beta, entry.value);
                            if (alpha >= beta)
                                return entry.value;
                        }
                        if (entry.depth == remDepth)
                            exactDepth = true;
                    }
                    ttFrom = entry.from; ttTo = entry.to; ttType = entry.type;
                }
            }
        }
        
        if (inCheck)
            remDepth++;

        // generate moves

        ArrayList list = moveGenerators[0].generate(false, true, false);
        // Removing illegal moves up front means every dispatched move is legal and an empty list
        // means mate or stalemate.
        filterRootMoves(0, list, inCheck);
        if (list.size() == 0)
        {
            if (inCheck)
                return -29990;
            return 0;
        }

        // Killers from every thread at this ply contribute bonuses, since any worker may have
        // found them.
        for (int i = 0; i < threadCount; i++)
            applyKillers(i, list, depth);
        if (ttFrom >= 0)
            applyTableMove(ttFrom, ttTo, ttType, list, exactDepth);
        int value = 0;

        // search all moves

        Move moves[] = sortMoves(list, true);

        if (depth == 0)
        {
            bestMoves = moves;
            bestScores = new int[moves.length];
            Arrays.fill(bestScores, -30000);
        }

        // pos is 1 when the first move was searched ahead of dispatch, so workers start at the
        // second move.
        int pos = 0;
        
        // These are the fields reportRootResult updates while the workers run.
        rootAlpha = alpha; rootBest = -30000;
        bestMove = null; fallbackMove = null;

        // search one move first to reduce alpha

        if (remDepth > 1)
        {
            int tmp;
            // The first move of the sorted order is searched alone to set a bound before the
            // workers start.
            Move move = moves[pos];

            // All active boards play the move so that any worker at the deeper level starts from
            // the same position.
            for (int i = 0; i < threadCount; i++)
                engines[i].makeMove(move);
            if (engines[0].drawn)
                tmp = 0;
            else
                tmp = -parallelSearch(depth + 1, remDepth - 1, -beta, -alpha,
                                      engines[0].givesCheck(move));
            
            // the nested search overwrote the shared root state, so reset it
            
            rootAlpha = alpha; rootBest = -30000;
            bestMove = null; fallbackMove = null;
            for (int i = 0; i < threadCount; i++)
                engines[i].unmakeMove();
            if (depth == 0)
                bestScores[pos] = tmp;
            // The first move's result goes through the same update as a worker's report.
            if (tmp > rootBest)
            {
                rootBest = tmp;
                fallbackMove = move;
                if (tmp > rootAlpha)
                {
                    rootAlpha = tmp;
                    bestMove = move;
                }
            }
            pos++;
        }

        // dispatch parallel search

        int initial = Math.min(threadCount, moves.length - pos);

        // dispatch initial moves to threads 

        for (int i = 0; i < initial; i++)
        {
        	// Worker i gets board i and move i + pos with the current rootAlpha; the flag is true
        	// only for the move at index 0. With 3 threads, 10 moves and pos 1, moves 1 to 3 go
        	// out and nextMoveIndex becomes 4.
        	Move move = moves[i + pos];
        	threads[i].assign(engines[i], moves, move, i + pos, i + pos == 0,
                depth, remDepth, rootAlpha, beta, inCheck);
        	threads[i].resume();
        }

        // then dispatch other moves dynamically as threads start giving results

        nextMoveIndex = initial + pos;
        // Set before waiting begins; the monitor is held throughout, so no report can count down
        // before this.
        pendingThreads = initial;

        // The loop rechecks the count after each wake-up; any exception while waiting is logged
        // and the wait goes on.
        while (pendingThreads > 0)
        {
            try
            {
                wait();
            }
            catch (Exception e)
            {
                Main.logError(e);
            }
        }
        
        // After an abort the partial result is dropped and 0 returned, like an aborted alphaBeta.
        value = rootBest;
        if (anyStopped())
            return 0;
        // A root result that raised alpha is exact and becomes a killer for every thread;
        // otherwise it is stored as an upper bound.
        if (bestMove != null)
        {
            for (int i = 0; i < threadCount; i++)
                storeKiller(i, bestMove, depth);
            storeTableEntry(engines[0], remDepth, rootBest, 3, bestMove);
        }
        else if (fallbackMove != null)
            storeTableEntry(engines[0], remDepth, rootBest, 2, fallbackMove);
        return value;
    }

    /**
     * Called by a worker with its move's result, under the same monitor that parallelSearch waits
     * on. It folds the result into the shared root state, then gives the same worker the next
     * unsearched move and returns true, or counts the worker as finished, wakes the waiting search
     * after the last one and returns false.
     */
    public synchronized boolean reportRootResult(int thread, Move moves[],
                                                 Move move, 
                                                 int index, int depth,
                                                 int result)
    {
        if (depth == 0)
            bestScores[index] = result;
        if (result > rootBest)
        {
            rootBest = result;
            fallbackMove = move;
            if (result > rootAlpha)
            {
                rootAlpha = result;
                bestMove = move;
            }
        }
        if (nextMoveIndex < moves.length)
        {
        	// The reassigned move gets the current rootAlpha, so later moves search a tighter
        	// window.
        	threads[thread].reassign(moves[nextMoveIndex], nextMoveIndex,
        		nextMoveIndex == 0, rootAlpha);
            nextMoveIndex++;
            return true;
        }
        pendingThreads--;
        if (pendingThreads == 0)
            notify();
        return false;
    }

    /**
     * The check state comes from the last move when one exists, otherwise from a board query; both
     * paths search the full ±30000 window.
     */
    private int searchRoot(int depth, int alpha, int beta)
    {
        Move m;
        boolean inCheck;

        if ((m = engines[0].getLastMove()) != null)
            inCheck = engines[0].givesCheck(m);
        else
            inCheck = engines[0].isInCheck();
        if (threadCount > 1)
            return parallelSearch(0, depth, -30000, 30000, inCheck);
        else
            return alphaBeta(0, 0, depth, -30000, 30000, inCheck, false, false, false);
    }

    /**
     * Drops the moves board 0 marks as excluded while keeping bestScores aligned with them; the
     * arrays are rebuilt only when a move was removed. The best score among the remaining moves is
     * returned.
     */
    private int filterPreviousBest()
    {
        ArrayList list = new ArrayList(), slist = new ArrayList();
        for (int i = 0; i < bestMoves.length; i++)
        {
            if (!engines[0].isExcluded(bestMoves[i]))
            {
                list.add(bestMoves[i]);
                slist.add(Integer.valueOf(bestScores[i]));
            }
        }
        if (bestMoves.length != list.size())
        {
            bestMoves = new Move[list.size()];
            bestScores = new int[slist.size()];
            for (int i = 0; i < slist.size(); i++)
            {
                bestMoves[i] = (Move)list.get(i);
                bestScores[i] = (Integer)slist.get(i);
            }
        }
        int score = bestScores[0];
        for (int i = 1; i < bestScores.length; i++)
            if (bestScores[i] > score)
                score = bestScores[i];
        return score;
    }
                
    /**
     * Each root move that scored exactly value gains one count, so a move tied for best at depths
     * 1, 2 and 3 reaches 3.
     */
    private void updateHistory(int value)
    {
        for (int i = 0; i < bestMoves.length; i++)
        {
            Move move = bestMoves[i];
            if (bestScores[i] == value)
                history[move.from][move.to]++;
        }
    }
    
    /**
     * Narrows the root moves twice: first to those scoring bestScore, then to those with the
     * highest history count, and picks one of these at random. With scores 40, 40, 10 and history
     * counts 2, 3 for the first two, only the second remains. Returns null if no move has the
     * score.
     */
    private Move chooseFinalMove(int bestScore)
    {
        int scoreCount = 0;

        for (int i = 0; i < bestMoves.length; i++)
        {
            if (bestScores[i] == bestScore)
                scoreCount++;
        }
        if (scoreCount == 0)
            return null;
        Main.logSearch("Best Moves Count = " + scoreCount, true, false);
        finalMoves = new Move[scoreCount];
        
        // choose all moves with best scores first

        String moves = new String("Best Moves: ");
        int count = 0;

        for (int i = 0; i < bestMoves.length; i++)
        {
            if (bestScores[i] == bestScore)
            {
                finalMoves[count] = bestMoves[i];
                moves += bestMoves[i].toString() + " ";
                count++;
            }
        }
        assert count == scoreCount;
        Main.logSearch(moves, true, false);
        int histScores[] = new int[finalMoves.length];
        // maxHistory starts at 0, so when every candidate has a zero count each one is counted by
        // histCount and kept.
        int maxHistory = 0, histCount = 0;
                
        for (int i = 0; i < finalMoves.length; i++)
        {
            Move move = finalMoves[i];
            
            histScores[i] = history[move.from][move.to];
            if (histScores[i] > maxHistory)
            {
                maxHistory = histScores[i];
                histCount = 1;
            }
            else if (histScores[i] == maxHistory)
                histCount++;
        }
        Move tmpFinalMoves[] = new Move[histCount];
        moves = new String("Final Moves: ");
        count = 0;
        for (int i = 0; i < finalMoves.length; i++)
        {
            if (histScores[i] == maxHistory)
            {
                tmpFinalMoves[count] = finalMoves[i];
                moves += finalMoves[i].toString() + " ";
                count++;
            }
        }
        assert count == histCount;
        Main.logSearch(moves, true, false);
        finalMoves = tmpFinalMoves;
        return finalMoves[random.nextInt(histCount)];
    }

    /**
     * Counts slots whose stored hash is non-zero.
     */
    public int countTableEntries()
    {
        int count = 0;
        
        for (int i = 0; i < transpositionTable.length; i++)
        {
            if (transpositionTable[i].hash != 0)
                count++;
        }
        return count;
    }

    /**
     * Builds a line of depth moves by searching each position in depth mode with the book off, one
     * ply less each step; a position with no move ends it early. The first move is initialMove when
     * it is given. The moves made are then unmade and the previous settings, spent time and move
     * count restored, so board 0 and the clock end where they started.
     */
    public String getLine(Move initialMove, int depth)
    {
        int oldLevelMode = levelMode;
        int oldDepthLimit = depthLimit;
        boolean oldUseOpenBook = useOpenBook;
        int oldTimeSpent = timeSpent;
        int oldMoveCount = moveCount;
        levelMode = Search.DEPTH;
        depthLimit = depth;
        useOpenBook = false;

        String line = new String();

        // Each step searches to the current depthLimit, so later moves get shallower searches.
        while (depthLimit > 0)
        {
            Move move;
            
            if (depthLimit == depth && initialMove != null)
                move = initialMove;
            else
                move = findBestMove();
            if (move == null)
                break;
            line += move.toString() + " ";                
            engines[0].makeMove(move);
            depthLimit--;
        }
        // Unmakes depth - depthLimit moves, exactly the number made: with depth 3 and a stop after
        // two moves, depthLimit is 1 and two moves are unmade.
        for (int i = depthLimit; i < depth; i++)
            engines[0].unmakeMove();
        levelMode = oldLevelMode;
        depthLimit = oldDepthLimit;
        useOpenBook = oldUseOpenBook;
        timeSpent = oldTimeSpent;
        moveCount = oldMoveCount;
        return line;
    }

    /**
     * Readies every thread's state for a new search. threadCount lowered here stays lowered until
     * setThreads raises it.
     */
    private void prepareSearch()
    {
        int availableProcessors;

        if ((availableProcessors = java.lang.Runtime.getRuntime().availableProcessors()) < threadCount)
            threadCount = availableProcessors;
        engines[0].prepareForSearch();

        // update secondary board states
        
        if (Config.threads > 1)
        {
            // Secondary boards are copied from board 0 so that every worker starts from the same
            // position.
            for (int i = 1; i < Config.threads; i++)
                engines[i].copyFrom(engines[0]);
        }

        // reset nodes

        for (int i = 0; i < Config.threads; i++)
        {
            maxDepths[i] = 0;
            alphaBetaNodes[i] = 0;
            quiescenceNodes[i] = 0;
        }

        // reset stopped

        setAllStopped(false);
        // Keeps the clock from stopping the first iteration that follows.
        checkTime = false;

        // reset killer moves

        for (int i = 0; i < killers.length; i++)
        {
            // Killer slots are nulled in place, so the lists keep their length and storeKiller
            // does not grow them again.
            for (int j = 0; j < killers[i].size(); j++)
            {
                killers[i].set(j, null);
                secondKillers[i].set(j, null);
            }
        }

        // reset move history

        for (int i = 0; i < history.length; i++)
        {
            // history is square, so its length serves for both dimensions.
            for (int j = 0; j < history.length; j++)
                history[i][j] = 0;
        }
    }
    
    /**
     * Returns a book move when one parses, counting it as a move played but adding no time.
     * Otherwise it deepens one ply per iteration until a depth or time limit or a mate score, then
     * picks from the last finished iteration. Returns null when the first iteration scores mate or
     * worse, which includes having no legal move.
     */
    public Move findBestMove()
    {
        String moveString;
        
        // The book sees the moves of the game on the board, however they were made or taken back.
        engines[0].updateBookKey();
        if (useOpenBook && engines[0].bookEnabled &&
                (moveString = book.findMove(engines[0].bookKey)) != null)
        {
            Move move;
            // A book entry that does not parse falls through to a normal search.
            if ((move = moveGenerators[0].parse(moveString, false)) != null)
            {
                finalMoves = new Move[] { move };
                moveCount++;
                return move;
            }
        }
        prepareSearch();

        int time = 0;

        Main.logSearch(Integer.toString((engines[0].getPly() / 2) + 1) + ".", true, false);
        searchStart = System.currentTimeMillis();
        searching = true;
        if ((levelMode & TIME) > 0)
        {
            if (timePuzzle)
            {
                int timeForPuzzle = timeLimit - timeSpent;
                Main.logSearch("timeForPuzzle = " + timeForPuzzle, true, false);
            }
            else
                Main.logSearch("timeLeft = " + getTimeLeft(), true, false);
        }
        int depth = 1;
        int fallbackScore, tmpScore;

        // Depth 1 runs with checkTime false, so the clock cannot cut it short.
        tmpScore = fallbackScore = searchRoot(depth, -30000, 30000);
        updateHistory(tmpScore);
        if (tmpScore <= -29990)
        {
            searching = false;
            return null;
        }
        savedMoves = bestMoves;
        savedScores = bestScores;
        // From depth 2 on, nodes may stop the search when shouldStop reports time is up.
        checkTime = true;
        while (true)
        {
            depth++;

            // check depth and time

            boolean limit = false;

            if ((levelMode & DEPTH) > 0 && depth > depthLimit)
                limit = true;
            else if ((levelMode & TIME) > 0)
            {
                time = (int)(System.currentTimeMillis() - searchStart);
                if (timePuzzle)
                {
                    int timeForPuzzle = timeLimit - timeSpent;
                    // time * 4 >= 2T - time means 5 × time >= 2T, stopping after 40% of the puzzle
                    // time T: with T = 10000, 4000 ms gives 16000 >= 16000.
                    if (time * 3 + time >= (timeForPuzzle << 1) - time)
                        limit = true;
                }
                else if (depth > 3)
                {
                    // Depths 2 and 3 skip these estimates, so in time mode they are stopped only
                    // from inside the search.
                    int budget = getTimeBudget();

                    time = (int)(System.currentTimeMillis() - searchStart);
                    // Stops after a sixteenth of the budget: with a budget of 160000, 4 × 10000 =
                    // 40000 reaches 160000 / 4 at 10000 ms.
                    if (time * 3 + time >= budget / 4)
                        limit = true;
                    else
                    {
                        // estimate if search will go deeper

                        int nextFactor, availableFactor;
                        int movesLeft;

                        // Estimated moves left is three times the smaller of countPieces(0) and
                        // countPieces(1), and at least the current depth.
                        nextFactor = 3 * Math.min(engines[0].countPieces(0),
                            engines[0].countPieces(1));
                        
                        movesLeft = Math.max(nextFactor, depth);

                        // spread available time to remaining moves

                        if (timeMoves > 0)
                            movesLeft = Math.min(movesLeft, timeMoves - moveCount % timeMoves);
                        // Per-move share: a budget of 60000 over 20 moves with a 1000 increment
                        // gives 4000, capped at budget / 4 = 15000.
                        availableFactor = budget / movesLeft + timeIncrement;

                        // cap single search time

                        if (availableFactor > budget / 4)
                            availableFactor = budget / 4;

                        // stop if the next depth would exceed the time for this move

                        if (time * 3 + time >= (availableFactor << 1) - time)
                        {
                            limit = true;
                        }
                    }
                }
            }

            // A mate score from the last finished iteration also ends deepening; depth is lowered
            // back because the incremented depth was never searched.
            if (limit || fallbackScore >= 29990 || fallbackScore <= -29990)
            {
                depth--;
                break;
            }

            // continue search

            Main.logSearch("Depth " + (depth - 1) + " done  Time passed " + (int)(System.currentTimeMillis() -
                                                                                 searchStart) + "ms", true, false);
            tmpScore = searchRoot(depth, -30000, 30000);
            // A mated or aborted iteration is thrown away and the root lists of the previous depth
            // are restored.
            if (tmpScore <= -29990 || (anyStopped()))
            {
                if (tmpScore <= -29990)
                    Main.logSearch("Depth " + depth + " found hit checkmate but continue playing", true, false);
                else
                    Main.logSearch("Depth " + depth + " aborted", true, false);
                bestMoves = savedMoves;
                bestScores = savedScores;
                depth--;
                break;
            }
            else
            {
                // A finished iteration becomes the new fallback and adds to history before being
                // saved.
                fallbackScore = tmpScore;
                updateHistory(fallbackScore);
                savedMoves = bestMoves;
                savedScores = bestScores;
            }
        }

        // Spent time counts against the budget of later moves.
        int spent = (int)(System.currentTimeMillis() - searchStart);

        timeSpent += spent;
        moveCount++;
        searching = false;

        int abNodes = 0, qNodes = 0, maxDepth = 0;

        for (int i = 0; i < Config.threads; i++)
        {
            abNodes += alphaBetaNodes[i];
            qNodes += quiescenceNodes[i];
            if (maxDepth < maxDepths[i])
                maxDepth = maxDepths[i];
        }

        Main.logSearch("depth = " + depth + "/" + maxDepth + " time(ms) = " + spent, true, false);
        Main.logSearch("nodes = " + (abNodes + qNodes) + 
               " alpha-beta nodes = " + abNodes +
               " quiescence nodes = " + qNodes, true, false);
        Main.logSearch("bestMoveValue = " + formatScore(fallbackScore), true, false);
        // At depth 1 without quiescence, excluded moves are removed and the best score recomputed
        // over the rest.
        if (depth == 1 && !quiescenceSearch)
            fallbackScore = filterPreviousBest();
        return chooseFinalMove(fallbackScore);
    }

    /**
     * Returns every final candidate, of which findBestMove chose one at random.
     */
    public Move[] getBestMoves()
    {
        findBestMove();
        return finalMoves;
    }

    // iterative deepening used for analysis

    private int iterativeSearch(boolean limitDepth, int limit)
    {
        // With limitDepth set it searches depths up to limit without the clock, since checkTime
        // stays as prepareSearch left it; otherwise it runs with puzzleMode's one-second limit.
        // Callers must run prepareSearch first; neither history nor timeSpent changes here.
        int depth = 1;
        int fallbackScore, tmpScore;

        Main.logSearch(Integer.toString((engines[0].getPly() / 2) + 1) + ".", true, false);
        searchStart = System.currentTimeMillis();
        searching = true;
        tmpScore = fallbackScore = searchRoot(depth, -30000, 30000);

        if (tmpScore <= -29990)
        {
            searching = false;
            return tmpScore;
        }
        savedMoves = bestMoves;
        savedScores = bestScores;
        
        if (!limitDepth)
            checkTime = true;
        puzzleMode = true;
        // With a limit of 3, depths 2 and 3 are searched after depth 1.
        while (!limitDepth || depth < limit)
        {
            if (fallbackScore >= 29990 || fallbackScore <= -29990)
                break;

            // continue search

            Main.logSearch("Depth " + (depth) + " done  Time passed " + (int)(System.currentTimeMillis() -
                                                                      searchStart) + "ms", true, false);
            tmpScore = searchRoot(depth + 1, -30000, 30000);
            if (tmpScore <= -29990 || (anyStopped()))
            {
                if (tmpScore <= -29990)
                    Main.logSearch("Depth " + (depth + 1) + " found his checkmate", true, false);
                else
                    Main.logSearch("Depth " + (depth + 1) + " aborted", true, false);
                bestMoves = savedMoves;
                bestScores = savedScores;
                break;
            }
            else
            {
                depth++;
                fallbackScore = tmpScore;
                savedMoves = bestMoves;
                savedScores = bestScores;
            }
        }
        
        checkTime = true;
        puzzleMode = false;
        searching = false;
        // depth counts only finished iterations, because it is incremented after a successful
        // search.
        depthReached = depth;

        int spent = (int)(System.currentTimeMillis() - searchStart);

        Main.logSearch("depth = " + depth + " time(ms) = " + spent, true, false);
        Main.logSearch("bestMoveValue = " + formatScore(fallbackScore), true, false);
        return fallbackScore;
    }

    /**
     * Returns null when userMove is among the best moves. Otherwise it lists the best moves, and
     * in concise form adds the position's scores, the user move's score and a line for each best
     * move.
     */
    public String analyse(Move userMove, boolean concise)
    {
        String result = new String();

        prepareSearch();

        int score = iterativeSearch(false, 0);
        boolean first = false;
        String bestString = new String();
        
        for (int i = 0; i < bestMoves.length; i++)
        {
            if (bestScores[i] == score)
            {
                // A best move that matches the user's move ends the analysis with no report.
                if (userMove != null && bestMoves[i].sameAs(userMove))
                    return null;
                if (first)
                    bestString += ", " + bestMoves[i].toString();
                else
                {
                    first = true;
                    bestString += bestMoves[i].toString();
                }
            }
        }

        // Saved because the user-move search and getLine both replace bestMoves, bestScores and
        // depthReached.
        Move pvMoves[] = bestMoves;
        int pvScores[] = bestScores;
        int depth = depthReached;

        if (concise)
        {
            result += "Current position score: " + formatScore(evaluators[0].score(0));
            result += "\nCurrent position after " + depth + " move(s) score: " + formatScore(score);
            if (userMove != null)
            {
                engines[0].makeMove(userMove);
                prepareSearch();

                // The user's move is already made, so it gets one ply less; the score is negated
                // because the search scores from the opponent's side.
                int userScore = -iterativeSearch(true, depthReached - 1);
                engines[0].unmakeMove();
                result += "\nYour move " + userMove.toString() + " (score: " + formatScore(userScore) + ")";
            }
            result += "\n\nBest move(s) are:\n";
        }
        result += bestString;
        if (concise)            
        {
            result += " (score: " + formatScore(score) + ")";
            result += "\n\nGame path(s) could be:\n";
            for (int i = 0; i < pvMoves.length; i++)
            {
                if (pvScores[i] == score)
                {
                    // Each tied best move is played out to the analysed depth and all moves are
                    // unmade again.
                    String line = getLine(pvMoves[i], depth);

                    result += line + "\n";
                }
            }
            result += "\nQuick analyse depth = " + depth;
        }
        return result;
    }

    /**
     * A one-second puzzle-mode search of the current position that reports only its score.
     */
    public String analyseCurrentScore()
    {
    	int score;
    	String result;
    	
        prepareSearch();
        score = iterativeSearch(false, 0);
        result = "Current position after " + depthReached + " move(s) score: " + formatScore(score);
        return result;
    }

    /**
     * True when the static score(0) of evaluator 0 is at least one score unit.
     */
    public boolean isWinning()
    {
        if (evaluators[0].score(0) >= evaluators[0].scoreUnit)
            return true;
        return false;
    }
    
}
