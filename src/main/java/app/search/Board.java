package app.search;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import main.Game;
import main.Main;

/**
 * The state every board shares, and what the game does with a board: positions, game files and
 * the moves of the game. Files are 0-7 from a to h and ranks 0-7 from 1 to 8; side 0 is White.
 */
public abstract class Board
{
    /**
     * Only the four fields that setPosition reads; the move counters are left out.
     */
    public static final String START_POSITION = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq -";

    // Zobrist keys, built by the first board of a kind and sized by it
    public static long[][][] pieceKeys;
    public static long[] sideKeys, castlingKeys, enPassantKeys;

    // material in pawn units by piece type, 1 pawn to 6 king
    public static final int[] pieceValues = { 0, 1, 3, 3, 5, 9, 0 };
    // move ordering without SEE: [moving type][captured type], most valuable victim first, and
    // [promotion type]
    public static final int[][] captureScores = new int[7][7];
    /**
     * Indexed by piece type, as pieceValues: the queen ranks first, then the rook, then type 2,
     * then type 3.
     */
    public static final int[] promotionScores = { 0, 0, 2, 1, 3, 4, 0 };

    static
    {
        for (int attacker = 1; attacker < 7; attacker++)
            for (int victim = 1; victim < 7; victim++)
                captureScores[attacker][victim] = 8 * victim - attacker + 8;
    }

    /**
     * opponent is always 1 - sideToMove; syncState keeps the two in step.
     */
    public int sideToMove, opponent = 1;
    public int[] kingSquares = new int[2];
    public ArrayList moveHistory = new ArrayList();
    public int enPassantFile = -1;
    public long hash;
    public int[] positionScore = new int[2], material = new int[2], pawnCounts = new int[2];
    public int halfmoveClock, reversibleMoves;
    /**
     * Indexed by the low bits of the hash, so the length must stay a power of two for the mask to
     * work.
     */
    public byte[] repetitionCounts = new byte[4096];
    public int castlingRights;
    public boolean whiteCastled, blackCastled;
    // a draw by rule: 1 insufficient material, 2 fifty moves, 3 threefold repetition
    public boolean drawn;
    public int drawReason;
    // plies dropped from the history by board edits
    public int historyOffset;
    // whether the side to move is in check in the position after the last edit
    public boolean cacheValid, legalCache;
    // the book is asked while the game runs from the start position; its key is the game's moves
    public boolean bookEnabled;
    public String bookKey = "";
    // the result that Config.checkGameOver found last, for the saved game
    public String result = "*";
    // the hash of the start position, to tell a game that began there without taking moves back
    private long startHash;
    // moves taken back by goToStart, for goToEnd
    private ArrayList undoneMoves = new ArrayList();

    // Each board sets itself up with initialize() once its own arrays exist.
    public Board(Game game)
    {
    }

    // ------------------------------------------------------------------
    // what each board does its own way
    // ------------------------------------------------------------------

    // is the square attacked by the side not to move
    public abstract boolean isSquareAttacked(int square);

    // after makeMove(move): is the side now to move in check (null: full test)
    public abstract boolean givesCheck(Move move);

    // after makeMove(move): did the move leave the mover's king attacked
    public abstract boolean isIllegal(boolean inCheck, Move move);

    public abstract void makeMove(Move move);

    public abstract void unmakeMove();

    public abstract int countPieces(int side);

    // piece letter at (file, rank): PNBRQK for White, pnbrqk for Black, '.' for empty
    public abstract char getPiece(int file, int rank);

    public abstract void setPiece(int file, int rank, char piece, boolean log);

    public abstract int getEnPassantFile();

    public abstract void setEnPassant(int file);

    public abstract void printBoard();

    // ------------------------------------------------------------------
    // shared state
    // ------------------------------------------------------------------

    public void copyFrom(Board other)
    {
        // The squares are not copied here; each board copies its own.
        sideToMove = other.sideToMove;
        opponent = other.opponent;
        System.arraycopy(other.kingSquares, 0, kingSquares, 0, 2);
        moveHistory.clear();
        moveHistory.addAll(other.moveHistory);
        enPassantFile = other.enPassantFile;
        hash = other.hash;
        System.arraycopy(other.positionScore, 0, positionScore, 0, 2);
        System.arraycopy(other.material, 0, material, 0, 2);
        System.arraycopy(other.pawnCounts, 0, pawnCounts, 0, 2);
        halfmoveClock = other.halfmoveClock;
        reversibleMoves = other.reversibleMoves;
        System.arraycopy(other.repetitionCounts, 0, repetitionCounts, 0, repetitionCounts.length);
        castlingRights = other.castlingRights;
        whiteCastled = other.whiteCastled;
        blackCastled = other.blackCastled;
        drawn = other.drawn;
        drawReason = other.drawReason;
        historyOffset = other.historyOffset;
        cacheValid = other.cacheValid;
        legalCache = other.legalCache;
        bookEnabled = other.bookEnabled;
        bookKey = other.bookKey;
    }

    // Empties the state; each board then clears its squares and hashes the empty board.
    public void resetBoard(boolean fromStart)
    {
        sideToMove = 0;
        opponent = 1;
        enPassantFile = -1;
        castlingRights = 0;
        halfmoveClock = 0;
        reversibleMoves = 0;
        Arrays.fill(positionScore, 0);
        Arrays.fill(material, 0);
        Arrays.fill(pawnCounts, 0);
        Arrays.fill(repetitionCounts, (byte) 0);
        whiteCastled = blackCastled = false;
        drawn = false;
        drawReason = 0;
        historyOffset = 0;
        moveHistory.clear();
        undoneMoves.clear();
        result = "*";
    }

    // Sets up the start position, or an empty board.
    protected void initialize(boolean fromStart)
    {
        // setPosition clears bookEnabled, so bookEnabled is set after it.
        if (fromStart)
            setPosition(START_POSITION);
        else
            resetBoard(false);
        bookEnabled = fromStart;
        bookKey = "";
        // An empty board leaves startHash as it was.
        if (fromStart)
            startHash = hash;
    }

    // Passes the move to the other side: swaps the sides and the side key in the hash.
    public void syncState()
    {
        // The old side's key is taken out and the new one put in, so the hash holds exactly one
        // side key.
        hash ^= sideKeys[sideToMove];
        opponent = sideToMove;
        sideToMove = 1 - sideToMove;
        hash ^= sideKeys[sideToMove];
    }

    // After a capture or promotion: bare kings, or kings and one minor piece, cannot mate.
    public void updateCaches()
    {
        // King values count 0 and a minor piece 3, so material of 3 or less with no pawns is kings
        // alone or kings and one minor piece. Two minor pieces make 6 and are not a draw here.
        if (pawnCounts[0] + pawnCounts[1] == 0 && material[0] + material[1] <= 3)
        {
            drawn = true;
            drawReason = 1;
        }
    }

    public boolean computeCache()
    {
        cacheValid = true;
        return isInCheck();
    }

    public void prepareForSearch()
    {
        if (!cacheValid)
            legalCache = computeCache();
    }

    // Nothing in this program marks a move as excluded from the search's choice.
    public boolean isExcluded(Move move)
    {
        return false;
    }

    // For the generator: makes the move, tests it fully and takes it back.
    public boolean isIllegal(Move move)
    {
        makeMove(move);
        boolean illegal = isIllegal(true, move);
        unmakeMove();
        return illegal;
    }

    public boolean isInCheck()
    {
        return isInCheck(sideToMove);
    }

    public boolean isInCheck(int side)
    {
        // isSquareAttacked looks at the side not to move, so the sides are swapped for the test.
        // The second syncState restores both the sides and the hash.
        if (side != sideToMove)
        {
            syncState();
            boolean check = isSquareAttacked(kingSquares[side]);
            syncState();
            return check;
        }
        return isSquareAttacked(kingSquares[side]);
    }

    public Move getLastMove()
    {
        if (moveHistory.isEmpty())
            return null;
        return (Move) moveHistory.get(moveHistory.size() - 1);
    }

    public int getSideToMove()
    {
        return sideToMove;
    }

    public void setSideToMove(int side)
    {
        if (side != sideToMove)
            syncState();
        // Repetitions are counted again from this position, which counts once.
        Arrays.fill(repetitionCounts, (byte) 0);
        // The cast binds before the mask, so the index is the hash's low 12 bits, 0 to 4095.
        repetitionCounts[(int) hash & (repetitionCounts.length - 1)]++;
        cacheValid = false;
    }

    public void setCastlingFlags(int flags)
    {
        // castlingKeys is indexed by the whole set of rights, 0 to 15, not by a single right.
        hash ^= castlingKeys[castlingRights];
        castlingRights = flags;
        hash ^= castlingKeys[castlingRights];
        Arrays.fill(repetitionCounts, (byte) 0);
        repetitionCounts[(int) hash & (repetitionCounts.length - 1)]++;
    }

    // the game is drawn by rule
    public boolean isGameOver()
    {
        return drawn;
    }

    // The book key is the game's moves from the start position.
    public void updateBookKey()
    {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < moveHistory.size(); i++)
            key.append(i > 0 ? " " : "").append(moveHistory.get(i));
        bookKey = key.toString();
    }

    public int getPly()
    {
        return historyOffset + moveHistory.size();
    }

    public int getMoveNumber()
    {
        return historyOffset;
    }

    public int getMoveCount()
    {
        return moveHistory.size();
    }

    public ArrayList getMoveHistory()
    {
        return moveHistory;
    }

    public int getMaterial(int side)
    {
        return material[side];
    }

    // ------------------------------------------------------------------
    // positions
    // ------------------------------------------------------------------

    // Sets the position from the first four FEN fields: pieces, side, castling, en passant.
    public void setPosition(String fen)
    {
        String[] fields = fen.trim().split("\\s+");
        // The board is emptied before the pieces are placed; pieces are put on from rank 8 down,
        // and a digit skips that many files.
        resetBoard(false);
        int file = 0, rank = 7;
        for (char c : fields[0].toCharArray())
        {
            if (c == '/')
            {
                file = 0;
                rank--;
            }
            else if (c >= '1' && c <= '8')
                file += c - '0';
            else
                setPiece(file++, rank, c, false);
        }
        // A missing side field means White to move.
        setSideToMove(fields.length > 1 && fields[1].startsWith("b") ? 1 : 0);
        int flags = 0;
        if (fields.length > 2)
            for (char c : fields[2].toCharArray())
                flags |= "KQkq".indexOf(c) >= 0 ? 1 << "KQkq".indexOf(c) : 0;
        setCastlingFlags(flags);
        // Only the file letter of the en passant square is kept.
        setEnPassant(fields.length > 3 && !fields[3].equals("-") ? fields[3].charAt(0) - 'a' : -1);
        bookEnabled = false;
    }

    public void newGame(boolean log)
    {
        initialize(true);
        if (log)
            Main.send("new", false, false);
    }

    public void clear(boolean log)
    {
        initialize(false);
        if (log)
            Main.send("clearboard", false, false);
    }

    // Sets up the start position with the given side to move.
    public void reset(int side)
    {
        initialize(true);
        setSideToMove(side);
        // The book is only used when White moves first.
        bookEnabled = side == 0;
    }

    public void goToStart(boolean log)
    {
        while (!moveHistory.isEmpty())
        {
            // Each move is added at the front, so the list ends in game order for goToEnd.
            undoneMoves.add(0, getLastMove());
            unmakeMove();
        }
        if (log)
            Main.send("goto start", false, false);
    }

    // Replays what goToStart took back, unless other moves were made since.
    public void goToEnd(boolean log)
    {
        // Moves made after goToStart break the line that was taken back, so it is dropped.
        if (!moveHistory.isEmpty())
            undoneMoves.clear();
        while (!undoneMoves.isEmpty())
            makeMove((Move) undoneMoves.remove(0));
        if (log)
            Main.send("goto end", false, false);
    }

    // The position before the game's first move as FEN: the moves are taken back and made again.
    public String getStartPosition()
    {
        // A copy, because unmakeMove shrinks moveHistory while the moves are taken back.
        ArrayList moves = new ArrayList(moveHistory);
        boolean wasDrawn = drawn;
        int reason = drawReason;
        for (int i = 0; i < moves.size(); i++)
            unmakeMove();
        StringBuilder fen = new StringBuilder();
        for (int rank = 7; rank >= 0; rank--)
        {
            int empty = 0;
            for (int file = 0; file < 8; file++)
            {
                char piece = getPiece(file, rank);
                if (piece != '.')
                    fen.append(empty > 0 ? String.valueOf(empty) : "").append(piece);
                // Empty squares are counted as runs: a rank of p, empty, P and five empty squares
                // gives "p1P5".
                empty = piece == '.' ? empty + 1 : 0;
            }
            fen.append(empty > 0 ? String.valueOf(empty) : "").append(rank > 0 ? "/" : " ");
        }
        fen.append(sideToMove == 0 ? "w " : "b ");
        for (int i = 0; i < 4; i++)
            fen.append((castlingRights & 1 << i) != 0 ? "KQkq".substring(i, i + 1) : "");
        fen.append(castlingRights == 0 ? "- " : " ");
        // With White to move, the pawn that could be taken went past rank 6; with Black to move,
        // past rank 3.
        fen.append(enPassantFile < 0 ? "-" : (char) ('a' + enPassantFile) + (sideToMove == 0 ? "6" : "3"));
        // The fullmove number is historyOffset / 2 + 1, so an offset of 0 gives move 1 and an
        // offset of 3 gives move 2.
        fen.append(" " + halfmoveClock + " " + (historyOffset / 2 + 1));
        for (int i = 0; i < moves.size(); i++)
            makeMove((Move) moves.get(i));
        // The draw flag and reason are restored as they were before the moves were taken back and
        // made again.
        drawn = wasDrawn;
        drawReason = reason;
        return fen.toString();
    }

    // Loads position index (1 for the first line) of a file of positions, one FEN a line.
    public void loadBoard(String fileName, int index) throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName)))
        {
            String line = null;
            // The index-th line is the one used; with index 1 that is the first line.
            for (int i = 0; i < index; i++)
                line = reader.readLine();
            setPosition(line);
        }
    }

    // ------------------------------------------------------------------
    // game files
    // ------------------------------------------------------------------

    /**
     * Saves the game as PGN; the flags say whether the engine played White or Black, and each
     * header "Key value" becomes a tag. A game that did not begin at the start position gets the
     * SetUp and FEN tags of the position before its first move.
     */
    public void saveGame(String fileName, boolean engineWhite, boolean engineBlack, ArrayList headers)
    {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName)))
        {
            writer.write("[Event \"Game\"]\n[Site \"?\"]\n");
            writer.write("[Date \"" + new SimpleDateFormat("yyyy.MM.dd").format(new Date()) + "\"]\n[Round \"-\"]\n");
            writer.write("[White \"" + (engineWhite ? Main.engineName : "Player") + "\"]\n");
            writer.write("[Black \"" + (engineBlack ? Main.engineName : "Player") + "\"]\n");
            writer.write("[Result \"" + result + "\"]\n");
            // The key of the first move is compared with the start hash; with no moves, the
            // current hash is compared.
            if ((moveHistory.isEmpty() ? hash : ((Move) moveHistory.get(0)).key) != startHash)
                writer.write("[SetUp \"1\"]\n[FEN \"" + getStartPosition() + "\"]\n");
            for (int i = 0; headers != null && i < headers.size(); i++)
            {
                String header = (String) headers.get(i);
                int split = header.indexOf(' ');
                // The key ends at the first space: "Event Club match" becomes [Event "Club
                // match"].
                writer.write("[" + header.substring(0, split) + " \"" + header.substring(split + 1) + "\"]\n");
            }
            writer.write("\n");
            for (int i = 0; i < moveHistory.size(); i++)
                writer.write((i % 2 == 0 ? (i / 2 + 1) + ". " : "") + moveHistory.get(i) + " ");
            writer.write(result + "\n");
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    // Loads the first game of a PGN file; returns its tags as "Key value".
    public ArrayList loadGame(String fileName, MoveGenerator generator)
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName)))
        {
            return readGame(reader, generator);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the next game of a PGN file and plays its moves from the start position, or from the
     * position of its FEN tag; returns its tags as "Key value", or null at the end of the file.
     * Moves may be in SAN or as e2e4.
     */
    public ArrayList readGame(BufferedReader reader, MoveGenerator generator) throws IOException
    {
        ArrayList headers = new ArrayList();
        String line;
        boolean started = false;
        // Without a FEN tag the game starts at the start position with the book on; a FEN tag
        // turns the book off through setPosition.
        initialize(true);
        while ((line = reader.readLine()) != null)
        {
            line = line.trim();
            if (line.startsWith("["))
            {
                int split = line.indexOf(' ');
                // The value lies between the first and the last quote of the line.
                String value = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
                headers.add(line.substring(1, split) + " " + value);
                // a game from a set-up position starts there
                if (line.startsWith("[FEN "))
                    setPosition(value);
                // A game with tags but no moves still counts as read.
                started = true;
                continue;
            }
            for (String token : line.replaceAll("\\{[^}]*\\}", " ").split("\\s+"))
            {
                // Move numbers are removed, including Black's "12...", so "1.e4" becomes "e4".
                token = token.replaceAll("^[0-9]+\\.+", "");
                if (token.isEmpty())
                    continue;
                started = true;
                // The result ends the game; the rest of the file is left for the next call.
                if (token.equals("1-0") || token.equals("0-1") || token.equals("1/2-1/2") || token.equals("*"))
                {
                    result = token;
                    updateBookKey();
                    return headers;
                }
                // Moves are tried first as coordinate text, then as SAN.
                Move move = generator.parse(token, false);
                if (move == null)
                    move = generator.parse(Config.toMoveString(this, generator, token, false), false);
                if (move == null)
                    throw new IOException("illegal move " + token + " in " + headers);
                makeMove(move);
            }
        }
        updateBookKey();
        // null only when nothing of a game was read before the end of the file.
        return started ? headers : null;
    }
}
