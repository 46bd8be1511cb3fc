/*
 * Keeps a chess position on a 16-column by 12-row mailbox and updates it move by move. makeMove
 * and unmakeMove update the squares, the Zobrist hash, material, piece-square scores, pawn counts
 * per file, king squares, castling rights, the en passant file, the fifty-move clock and
 * threefold-repetition detection. isSquareAttacked, givesCheck and isIllegal answer king-safety
 * questions by scanning rays from a square with scanRay. makeMove pushes each Move onto
 * moveHistory, and unmakeMove pops it, taking the hash, en passant file, castling rights and
 * counters from fields stored in that Move, so calls must nest last-in first-out. The step tables,
 * board masks and hash keys are static and are built once by the first constructor; every instance
 * then shares them.
 */
package search.board;

import app.search.Move;

import java.util.Arrays;
import java.util.Random;

import main.Game;
import main.Main;

/**
 * Fields such as hash, sideToMove, opponent, material, positionScore, kingSquares, castlingRights
 * and moveHistory are not declared here, so they come from the superclass and are kept in step by
 * the methods below.
 */
public final class Board
    extends app.search.Board
{
    
    /**
     * Row and column deltas are paired by index; each pair is packed into a single index offset in
     * the tables below.
     */
    private static int[] knightColSteps = { 2, 2, -2, -2, -1, 1, -1, 1 };
    private static int[] knightRowSteps = { -1, 1, -1, 1, 2, 2, -2, -2 };
    private static int[] kingColSteps = { -1, 0, 1, -1, 1, -1, 0, 1 };
    private static int[] kingRowSteps = { -1, -1, -1, 0, 0, 1, 1, 1 };
    private static int[] rookColSteps = { -1, 1, 0, 0 };
    private static int[] rookRowSteps = { 0, 0, -1, 1 };
    private static int[] bishopColSteps = { -1, -1, 1, 1 };
    private static int[] bishopRowSteps = { -1, 1, -1, 1 };
    private static int[] queenColSteps = { -1, 1, 0, 0, -1, -1, 1, 1 };
    private static int[] queenRowSteps = { 0, 0, -1, 1, -1, 1, -1, 1 };
    /**
     * Each step is (rowDelta << 4) + colDelta, so adding it to a square index moves row and column
     * at once. Example: knight pair 0 is row -1, col +2, giving -16 + 2 = -14. The two-row and
     * four-column margin means a knight step or one sliding step from any playable square still
     * lands inside the 192-byte array, on an index marked offBoard if it leaves the board.
     */
    public static final int[] knightSteps =
        {
            (knightRowSteps[0] << 4) + knightColSteps[0], (knightRowSteps[1] << 4) + knightColSteps[1],
            (knightRowSteps[2] << 4) + knightColSteps[2], (knightRowSteps[3] << 4) + knightColSteps[3],
            (knightRowSteps[4] << 4) + knightColSteps[4], (knightRowSteps[5] << 4) + knightColSteps[5],
            (knightRowSteps[6] << 4) + knightColSteps[6], (knightRowSteps[7] << 4) + knightColSteps[7],
        };
    public static final int[] kingSteps =
        {
            (kingRowSteps[0] << 4) + kingColSteps[0], (kingRowSteps[1] << 4) + kingColSteps[1],
            (kingRowSteps[2] << 4) + kingColSteps[2], (kingRowSteps[3] << 4) + kingColSteps[3],
            (kingRowSteps[4] << 4) + kingColSteps[4], (kingRowSteps[5] << 4) + kingColSteps[5],
            (kingRowSteps[6] << 4) + kingColSteps[6], (kingRowSteps[7] << 4) + kingColSteps[7],
        };
    public static final int[] rookSteps =
        {
            (rookRowSteps[0] << 4) + rookColSteps[0], (rookRowSteps[1] << 4) + rookColSteps[1],
            (rookRowSteps[2] << 4) + rookColSteps[2], (rookRowSteps[3] << 4) + rookColSteps[3],
        };
    public static final int[] bishopSteps =
        {
            (bishopRowSteps[0] << 4) + bishopColSteps[0], (bishopRowSteps[1] << 4) + bishopColSteps[1],
            (bishopRowSteps[2] << 4) + bishopColSteps[2], (bishopRowSteps[3] << 4) + bishopColSteps[3],
        };
    public static final int[] queenSteps =
        {
            (queenRowSteps[0] << 4) + queenColSteps[0], (queenRowSteps[1] << 4) + queenColSteps[1],
            (queenRowSteps[2] << 4) + queenColSteps[2], (queenRowSteps[3] << 4) + queenColSteps[3],
            (queenRowSteps[4] << 4) + queenColSteps[4], (queenRowSteps[5] << 4) + queenColSteps[5],
            (queenRowSteps[6] << 4) + queenColSteps[6], (queenRowSteps[7] << 4) + queenColSteps[7],
        };
    // 16x12 mailbox; playable squares are rows 2-9 and columns 4-11.
    // A piece is its color (0x10 white, 0x20 black) ORed with its type (1 pawn .. 6 king).
    byte[] squares = new byte[192];
    /**
     * Indexed [side][internal column]; only columns 4 to 11 are ever changed.
     */
    public int[][] pawnFileCounts = new int[2][16];
    // scratch buffers for the repetition check in makeMove
    private byte[] repeatCounts = new byte[192];
    private byte[] repeatBoard = new byte[192];
    /**
     * Shared by all instances; they are built once by the first constructor, and scanRay, the
     * attack tests and the step tables depend on them.
     */
    static boolean[] playable;
    static boolean[] offBoard;
    /**
     * Supplies the pieceSquareTables that tableWeight reads.
     */
    private app.search.Evaluator evaluator;
    
    public Board(final app.search.Evaluator evaluator, final Game game, final boolean fromStart)
    {
        super(game);
        this.evaluator = evaluator;
        // Zobrist keys, generated from a fixed seed
        if (pieceKeys == null)
        {
            // pieceKeys is indexed [color plane][piece type 0-6][square]; type 0 stands for an
            // empty square. Because the seed is fixed, every run and every instance hashes the
            // same position to the same value.
            pieceKeys = new long[2][7][192];
            final Random random;
            (random = new Random()).setSeed(1311768467463790321L);
            for (int plane = 0; plane < pieceKeys.length; plane++)
                for (int piece = 0; piece < pieceKeys[plane].length; piece++)
                    for (int square = 0; square < pieceKeys[plane][piece].length; square++)
                        pieceKeys[plane][piece][square] = random.nextLong();
            // empty squares use the same keys in both color planes
            for (int square = 0; square < pieceKeys[0][0].length; square++)
                pieceKeys[1][0][square] = pieceKeys[0][0][square];
            // castlingKeys has one key per 4-bit rights value, 0 to 15. enPassantKeys is indexed
            // by enPassantFile + 1, so index 0 means no file and internal columns 4 to 11 use
            // indices 5 to 12.
            sideKeys = new long[2];
            castlingKeys = new long[16];
            enPassantKeys = new long[17];
            for (int side = 0; side < sideKeys.length; side++)
                sideKeys[side] = random.nextLong();
            for (int rights = 0; rights < castlingKeys.length; rights++)
                castlingKeys[rights] = random.nextLong();
            for (int file = 0; file < enPassantKeys.length; file++)
                enPassantKeys[file] = random.nextLong();
        }
        if (playable == null)
        {
            playable = new boolean[16 * 12];
            offBoard = new boolean[16 * 12];
            for (int row = 0; row < 12; row++)
                for (int col = 0; col < 16; col++)
                {
                    // Example: index 36 is row 2, column 4, the a1 corner, so it is playable;
                    // index 35 is column 3, inside the margin, so it is off the board.
                    playable[(row << 4) + col] = row >= 2 && row <= 9 && col >= 4 && col <= 11;
                    offBoard[(row << 4) + col] = !playable[(row << 4) + col];
                }
        }
        // Runs only after the shared keys and masks above exist.
        initialize(fromStart);
    }
    
    @Override
    public final void copyFrom(final app.search.Board source)
    {
        super.copyFrom(source);
        
        // Offset 32 is the start of row 2, and 16 * 8 bytes cover rows 2 to 9 in full, through
        // index 159. The margin rows are never copied; they stay 0 in both boards.
        System.arraycopy(((Board) source).squares, 32, squares, 32, 16 * 8);
        // Only columns 4 to 11 hold pawn counts, so 8 entries from offset 4 are copied for each
        // side.
        System.arraycopy(((Board) source).pawnFileCounts[0], 4, pawnFileCounts[0], 4, 8);
        System.arraycopy(((Board) source).pawnFileCounts[1], 4, pawnFileCounts[1], 4, 8);
    }
    
    /**
     * Walks from the square along the step and returns the type of the first piece met
     * if it has the given color, else 0.
     */
    private int scanRay(final int color, int square, final int step)
    {
        // The step is taken before any test, so the starting square itself is never examined. The
        // offBoard test comes before any read of squares. Example: from a1 (36) with step -16 the
        // first index is 20, which is off the board, so the result is 0.
        do
            if (offBoard[square += step])
                return 0;
        while (squares[square] == 0);
        // Bits 0x30 hold the color (16 or 32) and the low nibble holds the type. A piece of the
        // other color blocks the ray and gives 0.
        return (squares[square] & 0x30) == color ? (squares[square] & 0xF) : 0;
    }
    
    @Override
    public final boolean isSquareAttacked(final int square)
    {
        // The attacker is always the side not to move, whichever piece stands on the square being
        // tested.
        int attackerColor;
        if (sideToMove == 0)
            attackerColor = 32;
        else
            attackerColor = 16;
        int ray;
        
        // Check for attacking rooks or queens
        for (int i = 0; i < 4; i++)
            if ((ray = scanRay(attackerColor, square, rookSteps[i])) == 4
                || ray == 5)
                return true;
        
        // Check for attacking bishops or queens
        for (int i = 0; i < 4; i++)
            if ((ray = scanRay(attackerColor, square, bishopSteps[i])) == 3
                || ray == 5)
                return true;
        
        // Check for attacking knights
        for (int i = 0; i < 8; i++)
        {
            final int target = square + knightSteps[i];
            if (playable[target] && squares[target] == (attackerColor | 2))
                return true;
        }
        
        // Check for attacking pawns
        if (sideToMove == 0)
        {
            // Black pawns capture toward lower rows, so a black pawn attacks the square from one
            // row higher: +15 is row +1, column -1, and +17 is row +1, column +1. The playable
            // test keeps the read off the margin.
            if (playable[square + 15] && squares[square + 15] == 33)
                return true;
            if (playable[square + 17] && squares[square + 17] == 33)
                return true;
        }
        else
        {
            // White pawns attack from one row lower, at -17 and -15.
            if (playable[square - 17] && squares[square - 17] == 17)
                return true;
            if (playable[square - 15] && squares[square - 15] == 17)
                return true;
        }
        
        // Check for enemy king next to the square
        final int squareCol = square & 0xF, squareRow = square >> 4;
        // King adjacency is tested by coordinates from kingSquares instead of by scanning squares.
        final int oppCol = kingSquares[opponent] & 0xF, oppRow = kingSquares[opponent] >> 4;
        if (Math.abs(squareCol - oppCol) <= 1 && Math.abs(squareRow - oppRow) <= 1)
            return true;
        
        return false;
    }
    
    @Override
    public final boolean givesCheck(final Move move)
    {
        // This reads the piece on move.to as the piece that moved, so the move must already be on
        // the board; the test is whether the side now to move is in check. A null move, or a king
        // that moved two columns (castling, where the rook moved as well), falls back to the full
        // test.
        if (move == null)
            return isSquareAttacked(kingSquares[sideToMove]);
        else if ((squares[move.to] & 0xF) == 6
            && Math.abs(move.to - move.from) == 2)
            return isSquareAttacked(kingSquares[sideToMove]);
        
        final int fromCol = move.from & 0xF, fromRow = move.from >> 4;
        final int toCol = move.to & 0xF, toRow = move.to >> 4;
        // En-passant captures may be discovered checks
        final byte piece;
        // An en passant capture empties a third square, which the from/to direction shortcut below
        // cannot see. A white pawn landing on row 7 (the sixth rank) or a black pawn on row 4, in
        // the column recorded as the en passant file before the move, marks such a capture.
        if (((piece = squares[move.to]) & 0xF) == 1
            && ((piece & 0x30) == 16 && toRow == 7 && move.enPassantFile == toCol
                || (piece & 0x30) == 32 && toRow == 4 && move.enPassantFile == toCol))
            return isSquareAttacked(kingSquares[sideToMove]);
        
        int attackerColor;
        if (sideToMove == 0)
            attackerColor = 32;
        else
            attackerColor = 16;
        final int kingSq = kingSquares[sideToMove];
        final int kingCol = kingSq & 0xF, kingRow = kingSq >> 4;
        // dirFrom and dirTo record the line from the king to the from-square and to the to-square,
        // if either lies on one.
        int dirFrom = -1, dirTo = -1, col, row, dir;
        // Direction of the from and to squares seen from the king:
        // 0-3 diagonals, 4-5 same file, 6-7 same rank, -1 none
        for (int pass = 0; pass < 2; pass++)
        {
            if (pass == 0)
            {
                col = fromCol;
                row = fromRow;
            }
            else
            {
                col = toCol;
                row = toRow;
            }
            final int vector;
            // Example: king on e1 (40: row 2, column 8) and from-square c3 (70: row 4, column 6).
            // The distances are |6 - 8| = 2 and |4 - 2| = 2, with a lower column and a higher row,
            // so dir is 1 and step +15 is scanned below.
            if (Math.abs(vector = col - kingCol) == Math.abs(row - kingRow))
            {
                if (col < kingCol)
                    if (row < kingRow)
                        dir = 0;
                    else
                        dir = 1;
                else if (row < kingRow)
                    dir = 2;
                else
                    dir = 3;
            }
            else if (vector == 0)
            {
                if (row < kingRow)
                    dir = 4;
                else
                    dir = 5;
            }
            else if (row == kingRow)
                if (col < kingCol)
                    dir = 6;
                else
                    dir = 7;
            else
                dir = -1;
            
            if (pass == 0)
                dirFrom = dir;
            else
                dirTo = dir;
        }
        int scan;
        // Lines that pass through neither the from-square nor the to-square are unchanged by the
        // move, so only the rays pointing at those squares are scanned. Diagonals accept a bishop
        // or queen, ranks and files a rook or queen.
        if ((dirFrom == 0 || dirTo == 0)
            && ((scan = scanRay(attackerColor, kingSq, -17)) == 3 || scan == 5))
            return true;
        if ((dirFrom == 1 || dirTo == 1)
            && ((scan = scanRay(attackerColor, kingSq, 15)) == 3 || scan == 5))
            return true;
        if ((dirFrom == 2 || dirTo == 2)
            && ((scan = scanRay(attackerColor, kingSq, -15)) == 3 || scan == 5))
            return true;
        if ((dirFrom == 3 || dirTo == 3)
            && ((scan = scanRay(attackerColor, kingSq, 17)) == 3 || scan == 5))
            return true;
        if ((dirFrom == 4 || dirTo == 4)
            && ((scan = scanRay(attackerColor, kingSq, -16)) == 4 || scan == 5))
            return true;
        if ((dirFrom == 5 || dirTo == 5)
            && ((scan = scanRay(attackerColor, kingSq, 16)) == 4 || scan == 5))
            return true;
        if ((dirFrom == 6 || dirTo == 6)
            && ((scan = scanRay(attackerColor, kingSq, -1)) == 4 || scan == 5))
            return true;
        if ((dirFrom == 7 || dirTo == 7)
            && ((scan = scanRay(attackerColor, kingSq, 1)) == 4 || scan == 5))
            return true;
        
        // Check for attacking knights
        for (int i = 0; i < 8; i++)
        {
            final int target = kingSq + knightSteps[i];
            if (playable[target] && squares[target] == (attackerColor | 2))
                return true;
        }
        // Check for attacking pawns
        if (sideToMove == 0)
        {
            if (playable[kingSq + 15]
                && squares[kingSq + 15] == 33)
                return true;
            if (playable[kingSq + 17]
                && squares[kingSq + 17] == 33)
                return true;
        }
        else
        {
            if (playable[kingSq - 17]
                && squares[kingSq - 17] == 17)
                return true;
            if (playable[kingSq - 15]
                && squares[kingSq - 15] == 17)
                return true;
        }
        
        // Check for enemy king next to own king
        final int oppCol = kingSquares[opponent] & 0xF, oppRow = kingSquares[opponent] >> 4;
        if (Math.abs(kingCol - oppCol) <= 1 && Math.abs(kingRow - oppRow) <= 1)
            return true;
        
        return false;
    }
    
    @Override
    public final boolean isIllegal(final boolean inCheck, final Move move)
    {
        // The test runs between two syncState calls; keep them paired if an early return is ever
        // added. The king checked is kingSquares[sideToMove] as it stands between the calls.
        syncState();
        final Move undo = move;
        final int kingSq = kingSquares[sideToMove];
        
        final boolean result;
        // When the side was already in check, or when the king itself moved (its square equals the
        // move's destination), only the full attack test is reliable.
        if (inCheck)
            result = isSquareAttacked(kingSq);
        else if (undo.to == kingSq)
        {
            result = isSquareAttacked(kingSq);
        }
        else
        {
            final int attackerColor;
            if (sideToMove == 0)
                attackerColor = 32;
            else
                attackerColor = 16;
            final int kingCol = kingSq & 0xF, kingRow = kingSq >> 4;
            final int fromCol = undo.from & 0xF, fromRow = undo.from >> 4;
            // only a slider behind the vacated square can give a check
            if (Math.abs(fromCol - kingCol) == Math.abs(fromRow - kingRow))
            {
                // Example: king on e1 (40) and the move left d2 (55: row 3, column 7). The column
                // is lower and the row higher, so the scan goes along +15 through c3 and b4; a
                // bishop or queen found there makes the move illegal.
                final int slider;
                if (fromCol < kingCol)
                    if (fromRow < kingRow)
                        slider = scanRay(attackerColor, kingSq, -17);
                    else
                        slider = scanRay(attackerColor, kingSq, 15);
                else if (fromRow < kingRow)
                    slider = scanRay(attackerColor, kingSq, -15);
                else
                    slider = scanRay(attackerColor, kingSq, 17);
                result = (slider == 3 || slider == 5);
            }
            else
            {
                // A vacated square on no line with the king leaves slider at 0, so the result is
                // false.
                int slider = 0;
                if (fromCol == kingCol)
                {
                    if (fromRow < kingRow)
                        slider = scanRay(attackerColor, kingSq, -16);
                    else
                        slider = scanRay(attackerColor, kingSq, 16);
                }
                else if (fromRow == kingRow)
                {
                    if (fromCol < kingCol)
                        slider = scanRay(attackerColor, kingSq, -1);
                    else
                        slider = scanRay(attackerColor, kingSq, 1);
                }
                result = (slider == 4 || slider == 5);
            }
        }
        syncState();
        return result;
    }
    
    /**
     * piece is a full piece byte and only its low nibble picks the table; side picks the color's
     * table; square is the internal index from 0 to 191.
     */
    private int tableWeight(final int side, final int piece, final int square)
    {
        // kings have no table weight
        if ((piece & 0xF) == 6)
            return 0;
        return evaluator.pieceSquareTables[side][piece & 0xF][square];
    }
    
    @Override
    public final void makeMove(final Move move)
    {
        final Move undo = move;
        
        // Pushed first so that unmakeMove can pop this same Move; all the undo data comes from it.
        moveHistory.add(undo);
        
        // The moving piece is read before any square changes.
        final byte movedPiece = squares[undo.from];
        
        // Clear the en passant file on board and hash
        if (enPassantFile >= 0)
        {
            // The hash holds one content key for every one of the 192 indices (the empty key
            // included) plus castling and en passant keys. Here the old file's key is replaced by
            // the key at index 0, which means no file.
            hash ^= enPassantKeys[enPassantFile + 1];
            enPassantFile = -1;
            hash ^= enPassantKeys[enPassantFile + 1];
        }
        
        // capturing a rook on its corner forfeits that corner's castle right
        if ((undo.captured & 0xF) == 4 && (undo.to == 36 || undo.to == 43 || undo.to == 148 || undo.to == 155))
        {
            hash ^= castlingKeys[castlingRights];
            // The corner decides the bit: a1 (36) clears 2, h1 (43) clears 1, a8 (148) clears 8,
            // and h8 (155) clears 4. The hash swaps the old rights key for the new one.
            castlingRights &= undo.to == 36 ? ~2 : undo.to == 43 ? ~1 : undo.to == 148 ? ~8 : ~4;
            hash ^= castlingKeys[castlingRights];
        }
        
        // remove piece from 'from' square
        positionScore[sideToMove] -= tableWeight(sideToMove, movedPiece, undo.from);
        // The moved piece's key leaves the hash here; each branch below adds the empty key for the
        // from-square and the piece's key at its destination.
        hash ^= pieceKeys[sideToMove][movedPiece & 0xF][undo.from];
        
        // remove the content of the 'to' square from the hash
        hash ^= pieceKeys[(squares[undo.to] & 0x30) >> 5][squares[undo.to] & 0xF][undo.to];
        // promotion
        if (undo.promotion > 0)
        {
            if (undo.captured > 0)
            {
                material[opponent] -= pieceValues[undo.captured & 0xF];
                positionScore[opponent] -= tableWeight(opponent, undo.captured, undo.to);
            }
            // undo.promotion is a full piece byte with its color bits, so it is written to the
            // square as it is.
            squares[undo.to] = undo.promotion;
            squares[undo.from] = 0;
            material[sideToMove] += pieceValues[undo.promotion & 0xF] - 1;
            positionScore[sideToMove] += tableWeight(sideToMove, undo.promotion, undo.to);
            // After these two keys the hash again holds exactly one key per square: empty at from
            // and the promoted piece at to.
            hash ^= pieceKeys[0][0][undo.from];
            hash ^= pieceKeys[sideToMove][undo.promotion & 0xF][undo.to];
            
            // The promoting pawn stops counting as a pawn, on the file it started from.
            if (sideToMove == 0)
            {
                pawnCounts[0]--;
                pawnFileCounts[0][undo.from & 0xF]--;
            }
            else
            {
                pawnCounts[1]--;
                pawnFileCounts[1][undo.from & 0xF]--;
            }
            
            halfmoveClock = 0;
            reversibleMoves = 0;
            
            updateCaches();
            syncState();
            // Masking the hash with length - 1 acts as a modulo only when repetitionCounts.length
            // is a power of two.
            repetitionCounts[(int) hash & repetitionCounts.length - 1]++;
            return;
        }
        
        // if we move a pawn
        if ((movedPiece & 0xF) == 1)
        {
            // Both counters are set to -1 because a pawn push ends on the quiet path below, whose
            // increments bring them to 0. Example: halfmoveClock becomes -1, then 0, which is
            // under 100, so reversibleMoves goes from -1 to 0.
            halfmoveClock = reversibleMoves = -1;
            
            final int fromCol = undo.from & 0xF, fromRow = undo.from >> 4;
            final int toCol = undo.to & 0xF, toRow = undo.to >> 4;
            // is en passant move?
            if (fromCol != toCol && squares[undo.to] == 0)
            {
                // The captured pawn stands on the mover's starting row, in the destination column.
                // Example: white e5 (104) takes on d6 (119), so the black pawn on d5, (6 << 4) + 7
                // = 103, is removed.
                final int capturedSq = (fromRow << 4) + toCol;
                material[opponent] -= pieceValues[undo.captured & 0xF];
                positionScore[opponent] -= tableWeight(opponent, undo.captured, capturedSq);
                positionScore[sideToMove] += tableWeight(sideToMove, movedPiece, undo.to);
                hash ^= pieceKeys[opponent][1][capturedSq];
                // update pawn count
                if (undo.captured == 17)
                {
                    // A captured white pawn leaves its file, and the capturing black pawn moves
                    // from its own file to the destination file.
                    pawnCounts[0]--;
                    pawnFileCounts[0][toCol]--;
                    pawnFileCounts[1][toCol]++;
                    pawnFileCounts[1][fromCol]--;
                }
                else if (undo.captured == 33)
                {
                    pawnCounts[1]--;
                    pawnFileCounts[1][toCol]--;
                    pawnFileCounts[0][toCol]++;
                    pawnFileCounts[0][fromCol]--;
                }
                
                squares[capturedSq] = 0;
                
                squares[undo.to] = squares[undo.from];
                squares[undo.from] = 0;
                
                // With the captured pawn's key removed above and the empty key of the destination
                // removed earlier, these three keys restore one key per square: from and
                // capturedSq become empty, and the pawn now stands on to.
                hash ^= pieceKeys[0][0][undo.from];
                hash ^= pieceKeys[sideToMove][1][undo.to];
                hash ^= pieceKeys[0][0][capturedSq];
                
                halfmoveClock = 0;
                reversibleMoves = 0;
                
                updateCaches();
                syncState();
                repetitionCounts[(int) hash & repetitionCounts.length - 1]++;
                return;
            }
            
            // a double pawn step next to an enemy pawn sets the en passant file
            if (toCol == fromCol && Math.abs(toRow - fromRow) == 2)
            {
                final int flag;
                if (movedPiece == 17)
                    flag = 33;
                else
                    flag = 17;
                
                // flag is the enemy pawn byte. The file is recorded only when an enemy pawn stands
                // beside the destination, so the en passant key enters the hash only when the
                // capture is possible. The column guards keep the neighbor on the board. Example:
                // white e2-e4 goes from 56 to 88 and checks 87 and 89 for 33.
                if ((toCol > 4 && squares[(toRow << 4) + toCol - 1] == flag)
                    || (toCol < 11 && squares[(toRow << 4) + toCol + 1] == flag))
                {
                    hash ^= enPassantKeys[enPassantFile + 1];
                    enPassantFile = toCol;
                    hash ^= enPassantKeys[enPassantFile + 1];
                }
            }
        }
        else if (movedPiece == 22)
        {
            // white king
            kingSquares[0] = undo.to;
            // Any king move gives up both rights of its color; the hash swaps the old rights key
            // for the new one.
            hash ^= castlingKeys[castlingRights];
            castlingRights &= ~1;
            castlingRights &= ~2;
            hash ^= castlingKeys[castlingRights];
            // e1g1
            if (undo.from == 40 && undo.to == 42)
            {
                whiteCastled = true;
                positionScore[0] += tableWeight(0, 22, 42);
                positionScore[0] -= tableWeight(0, 20, 43);
                positionScore[0] += tableWeight(0, 20, 41);
                hash ^= pieceKeys[0][4][43];
                hash ^= pieceKeys[0][0][41];
                squares[40] = 0;
                squares[41] = 20;
                squares[42] = 22;
                squares[43] = 0;
                hash ^= pieceKeys[0][0][40];
                hash ^= pieceKeys[0][4][41];
                hash ^= pieceKeys[0][6][42];
                hash ^= pieceKeys[0][0][43];
                // Castling advances the fifty-move clock like a quiet move, but it resets
                // reversibleMoves because the castling rights changed, which ends the repetition
                // window.
                halfmoveClock++;
                if (halfmoveClock >= 100)
                {
                    drawn = true;
                    drawReason = 2;
                }
                reversibleMoves = 0;
                syncState();
                repetitionCounts[(int) hash & repetitionCounts.length - 1]++;
                return;
            }
            // e1c1
            if (undo.from == 40 && undo.to == 38)
            {
                whiteCastled = true;
                positionScore[0] += tableWeight(0, 22, 38);
                positionScore[0] -= tableWeight(0, 20, 36);
                positionScore[0] += tableWeight(0, 20, 39);
                hash ^= pieceKeys[0][4][36];
                hash ^= pieceKeys[0][0][39];
                squares[36] = 0;
                squares[38] = 22;
                squares[39] = 20;
                squares[40] = 0;
                hash ^= pieceKeys[0][0][36];
                hash ^= pieceKeys[0][6][38];
                hash ^= pieceKeys[0][4][39];
                hash ^= pieceKeys[0][0][40];
                halfmoveClock++;
                if (halfmoveClock >= 100)
                {
                    drawn = true;
                    drawReason = 2;
                }
                reversibleMoves = 0;
                syncState();
                repetitionCounts[(int) hash & repetitionCounts.length - 1]++;
                return;
            }
        }
        else if (movedPiece == 38)
        {
            // black king
            kingSquares[1] = undo.to;
            // Mirrors the white king: bits 4 and 8 are black's rights, and the castling squares
            // are 152 to 155 and 148 to 152.
            hash ^= castlingKeys[castlingRights];
            castlingRights &= ~4;
            castlingRights &= ~8;
            hash ^= castlingKeys[castlingRights];
            
            // e8g8
            if (undo.from == 152 && undo.to == 154)
            {
                blackCastled = true;
                positionScore[1] += tableWeight(1, 38, 154);
                positionScore[1] -= tableWeight(1, 36, 155);
                positionScore[1] += tableWeight(1, 36, 153);
                hash ^= pieceKeys[1][4][155];
                hash ^= pieceKeys[0][0][153];
                squares[152] = 0;
                squares[153] = 36;
                squares[154] = 38;
                squares[155] = 0;
                hash ^= pieceKeys[0][0][152];
                hash ^= pieceKeys[1][4][153];
                hash ^= pieceKeys[1][6][154];
                hash ^= pieceKeys[0][0][155];
                halfmoveClock++;
                if (halfmoveClock >= 100)
                {
                    drawn = true;
                    drawReason = 2;
                }
                reversibleMoves = 0;
                syncState();
                repetitionCounts[(int) hash & repetitionCounts.length - 1]++;
                return;
            }
            // e8c8
            if (undo.from == 152 && undo.to == 150)
            {
                blackCastled = true;
                positionScore[1] += tableWeight(1, 38, 150);
                positionScore[1] -= tableWeight(1, 36, 148);
                positionScore[1] += tableWeight(1, 36, 151);
                hash ^= pieceKeys[1][4][148];
                hash ^= pieceKeys[0][0][151];
                squares[148] = 0;
                squares[150] = 38;
                squares[151] = 36;
                squares[152] = 0;
                hash ^= pieceKeys[0][0][148];
                hash ^= pieceKeys[1][6][150];
                hash ^= pieceKeys[1][4][151];
                hash ^= pieceKeys[0][0][152];
                halfmoveClock++;
                if (halfmoveClock >= 100)
                {
                    drawn = true;
                    drawReason = 2;
                }
                reversibleMoves = 0;
                syncState();
                repetitionCounts[(int) hash & repetitionCounts.length - 1]++;
                return;
            }
        }
        
        // a rook leaving its start square forfeits the corresponding castle right
        if ((movedPiece & 0xF) == 4)
        {
            // Positions before a change of rights cannot repeat the current one, so
            // reversibleMoves is reset only when a bit actually cleared.
            final int oldRights = castlingRights;
            if (undo.from == 36)
            {
                castlingRights &= ~2;
            }
            if (undo.from == 43)
            {
                castlingRights &= ~1;
            }
            if (undo.from == 148)
            {
                castlingRights &= ~8;
            }
            if (undo.from == 155)
            {
                castlingRights &= ~4;
            }
            if (oldRights != castlingRights)
            {
                hash ^= castlingKeys[oldRights];
                hash ^= castlingKeys[castlingRights];
                reversibleMoves = 0;
            }
        }
        
        // Every move that reaches this point, pawn moves that are not en passant included, gets
        // its destination weight here.
        positionScore[sideToMove] += tableWeight(sideToMove, movedPiece, undo.to);
        // capture piece, update the material value
        if (undo.captured > 0)
        {
            // The captured piece leaves both the material and the positional score of the
            // opponent.
            material[opponent] -= pieceValues[undo.captured & 0xF];
            positionScore[opponent] -= tableWeight(opponent, undo.captured, undo.to);
            
            if (undo.captured == 17)
            {
                pawnCounts[0]--;
                pawnFileCounts[0][undo.to & 0xF]--;
            }
            else if (undo.captured == 33)
            {
                pawnCounts[1]--;
                pawnFileCounts[1][undo.to & 0xF]--;
            }
            // a capturing pawn changes its file
            if (movedPiece == 33)
            {
                pawnFileCounts[1][undo.from & 0xF]--;
                pawnFileCounts[1][undo.to & 0xF]++;
            }
            else if (movedPiece == 17)
            {
                pawnFileCounts[0][undo.from & 0xF]--;
                pawnFileCounts[0][undo.to & 0xF]++;
            }
            
            halfmoveClock = 0;
            reversibleMoves = 0;
            
            updateCaches();
        }
        else
        {
            // Reaching 100 quiet half-moves sets drawn with reason 2 and leaves reversibleMoves
            // where it was.
            halfmoveClock++;
            if (halfmoveClock >= 100)
            {
                drawn = true;
                drawReason = 2;
            }
            else
                reversibleMoves++;
        }
        
        // finally, move the piece
        squares[undo.to] = squares[undo.from];
        squares[undo.from] = 0;
        // squares[undo.from] is already 0, so this adds the empty key pieceKeys[0][0][from].
        hash ^= pieceKeys[(squares[undo.from] & 0x30) >> 5][squares[undo.from] & 0xF][undo.from];
        hash ^= pieceKeys[sideToMove][squares[undo.to] & 0xF][undo.to];
        
        syncState();
        repetitionCounts[(int) hash & repetitionCounts.length - 1]++;
        
        // threefold repetition check over the recent quiet moves
        if (undo.captured == 0 && !drawn)
        {
            // A third occurrence needs at least 8 half-moves since the first, because each side
            // must leave and come back twice. Fewer than 3 hits in this hash bucket also rules it
            // out, so the costly scan is skipped.
            if (reversibleMoves < 8 || repetitionCounts[(int) hash & repetitionCounts.length - 1] < 3)
                return;
            
            Arrays.fill(repeatCounts, (byte) 0);
            // repeatBoard starts as the current position, and the loop rewinds it one move at a
            // time.
            System.arraycopy(squares, 0, repeatBoard, 0, squares.length);
            int balance = 0;
            int matches = 0;
            int side = sideToMove;
            int size;
            // The window is the last reversibleMoves moves. Captures and pawn moves reset that
            // counter, so each move in the window is a non-capture piece move, and rewinding it
            // only moves the piece back and empties the to-square.
            for (int i = (size = moveHistory.size()) - 1; i >= size - reversibleMoves; i--)
            {
                Move past = (Move) moveHistory.get(i);
                
                // balance is the number of squares that differ from the current position
                repeatCounts[past.from]++;
                // Each from-square tallies +1 and each to-square -1; a tally that returns to zero
                // takes one off balance, and any other change adds one.
                if (repeatCounts[past.from] == 0)
                    balance--;
                else
                    balance++;
                repeatCounts[past.to]--;
                if (repeatCounts[past.to] == 0)
                    balance--;
                else
                    balance++;
                repeatBoard[past.from] = repeatBoard[past.to];
                repeatBoard[past.to] = 0;
                
                if (side == 0)
                    side = 1;
                else
                    side = 0;
                // balance == 0 is a cheap filter before the full array compare. Only positions
                // with the same side to move are compared. past.enPassantFile is the file in force
                // before that move, which matches repeatBoard, now the position before it.
                if (balance == 0 && side == sideToMove && past.enPassantFile == enPassantFile)
                    if (Arrays.equals(squares, repeatBoard))
                    {
                        // Two earlier matches plus the current position make three occurrences, so
                        // the game is drawn with reason 3.
                        if (++matches == 2)
                        {
                            drawn = true;
                            drawReason = 3;
                            return;
                        }
                    }
            }
        }
    }
    
    @Override
    public final void unmakeMove()
    {
        // This must undo the most recent makeMove; the Move popped here holds every value needed
        // to restore the position.
        final Move undo = (Move) moveHistory.get(moveHistory.size() - 1);
        moveHistory.remove(moveHistory.size() - 1);
        
        // The bucket is decremented while hash is still the position being left; doing it after
        // the restore would lower the wrong bucket.
        repetitionCounts[(int) hash & repetitionCounts.length - 1]--;
        syncState();
        
        // The hash and the scalar state come back from values saved in the Move, so none of the
        // branches below XORs any keys.
        hash = undo.key;
        enPassantFile = undo.enPassantFile;
        castlingRights = undo.prevCastling;
        halfmoveClock = undo.prevHalfmove;
        reversibleMoves = undo.prevFlags;
        // Any draw flag set by makeMove is dropped here.
        drawn = false;
        
        // the piece to move back; a promoted piece goes back as a pawn
        int movedPiece = squares[undo.to];
        // A promoted piece returns as a pawn of the same color. Example: a white queen 0x15
        // becomes 0x11.
        if (undo.promotion > 0)
            movedPiece = (undo.promotion & 0x30) | 1;
        // The moved piece's from-square weight is added before the branches, and each branch then
        // removes its weight at the destination; a king's weight is 0.
        positionScore[sideToMove] += tableWeight(sideToMove, movedPiece, undo.from);
        
        // undo promotion
        if (undo.promotion > 0)
        {
            if (undo.captured > 0)
            {
                material[opponent] += pieceValues[undo.captured & 0xF];
                positionScore[opponent] += tableWeight(opponent, undo.captured, undo.to);
            }
            // The pawn returns to from, and the to-square gets back whatever the promotion
            // captured, or 0.
            squares[undo.from] = (byte) (undo.promotion & 0x30 | 1);
            squares[undo.to] = undo.captured;
            material[sideToMove] -= pieceValues[undo.promotion & 0xF] - 1;
            positionScore[sideToMove] -= tableWeight(sideToMove, undo.promotion, undo.to);
            if (sideToMove == 0)
            {
                pawnCounts[0]++;
                pawnFileCounts[0][undo.from & 0xF]++;
            }
            else
            {
                pawnCounts[1]++;
                pawnFileCounts[1][undo.from & 0xF]++;
            }
            return;
        }
        
        // move a pawn
        if ((movedPiece & 0xF) == 1)
        {
            final int fromCol = undo.from & 0xF, fromRow = undo.from >> 4;
            final int toCol = undo.to & 0xF, toRow = undo.to >> 4;
            // check if it was an en passant move
            if (((movedPiece & 0x30) == 16 && toRow == 7 && undo.enPassantFile == toCol)
                || ((movedPiece & 0x30) == 32 && toRow == 4 && undo.enPassantFile == toCol))
            {
                // Example: white e5xd6 restores the black pawn at (6 << 4) + 7 = 103, d5.
                final int capturedSq = (fromRow << 4) + toCol;
                squares[capturedSq] = undo.captured;
                squares[undo.from] = squares[undo.to];
                squares[undo.to] = 0;
                material[opponent] += pieceValues[undo.captured & 0xF];
                positionScore[opponent] += tableWeight(opponent, undo.captured, capturedSq);
                positionScore[sideToMove] -= tableWeight(sideToMove, movedPiece, undo.to);
                // update pawn count
                if (undo.captured == 0x11)
                {
                    pawnCounts[0]++;
                    pawnFileCounts[0][toCol]++;
                    pawnFileCounts[1][toCol]--;
                    pawnFileCounts[1][fromCol]++;
                    return;
                }
                if (undo.captured == 0x21)
                {
                    pawnCounts[1]++;
                    pawnFileCounts[1][toCol]++;
                    pawnFileCounts[0][toCol]--;
                    pawnFileCounts[0][fromCol]++;
                }
                return;
            }
        }
        // undo a white king move
        else if (movedPiece == 22)
        {
            // The king square is restored for every king move; the castling branches also put the
            // rook back.
            kingSquares[0] = undo.from;
            // e1g1
            if (undo.from == 40 && undo.to == 42)
            {
                whiteCastled = false;
                positionScore[0] -= tableWeight(0, 22, 42);
                positionScore[0] += tableWeight(0, 20, 43);
                positionScore[0] -= tableWeight(0, 20, 41);
                squares[40] = 22;
                squares[41] = 0;
                squares[42] = 0;
                squares[43] = 20;
                return;
            }
            // e1c1
            if (undo.from == 40 && undo.to == 38)
            {
                whiteCastled = false;
                positionScore[0] -= tableWeight(0, 22, 38);
                positionScore[0] += tableWeight(0, 20, 36);
                positionScore[0] -= tableWeight(0, 20, 39);
                squares[36] = 20;
                squares[38] = 0;
                squares[39] = 0;
                squares[40] = 22;
                return;
            }
        }
        // undo a black king move
        else if (movedPiece == 38)
        {
            kingSquares[1] = undo.from;
            // e8g8
            if (undo.from == 152 && undo.to == 154)
            {
                blackCastled = false;
                positionScore[1] -= tableWeight(1, 38, 154);
                positionScore[1] += tableWeight(1, 36, 155);
                positionScore[1] -= tableWeight(1, 36, 153);
                squares[152] = 38;
                squares[153] = 0;
                squares[154] = 0;
                squares[155] = 36;
                return;
            }
            // e8c8
            if (undo.from == 152 && undo.to == 150)
            {
                blackCastled = false;
                positionScore[1] -= tableWeight(1, 38, 150);
                positionScore[1] += tableWeight(1, 36, 148);
                positionScore[1] -= tableWeight(1, 36, 151);
                squares[148] = 36;
                squares[150] = 0;
                squares[151] = 0;
                squares[152] = 38;
                return;
            }
        }
        
        // move the piece back
        squares[undo.from] = squares[undo.to];
        // undo.captured is the piece byte that stood on the to-square, or 0 for a quiet move.
        squares[undo.to] = undo.captured; //captured piece or 0
        
        // The moved piece's weight at the destination is removed, completing the swap that began
        // at the from-square.
        positionScore[sideToMove] -= tableWeight(sideToMove, movedPiece, undo.to);
        
        // undo normal capture
        if (undo.captured > 0)
        {
            material[opponent] += pieceValues[undo.captured & 0xF];
            positionScore[opponent] += tableWeight(opponent, undo.captured, undo.to);
            if (undo.captured == 0x11)
            {
                pawnCounts[0]++;
                pawnFileCounts[0][undo.to & 0xF]++;
            }
            else if (undo.captured == 0x21)
            {
                pawnCounts[1]++;
                pawnFileCounts[1][undo.to & 0xF]++;
            }
            // A pawn that captured goes back to its original file in the counts.
            if (movedPiece == 0x21)
            {
                pawnFileCounts[1][undo.from & 0xF]++;
                pawnFileCounts[1][undo.to & 0xF]--;
                return;
            }
            if (movedPiece == 0x11)
            {
                pawnFileCounts[0][undo.from & 0xF]++;
                pawnFileCounts[0][undo.to & 0xF]--;
            }
        }
    }
    
    @Override
    public final int countPieces(final int side)
    {
        int count = 0;
        // All 192 indices are scanned; margin bytes stay 0, and the non-zero test keeps empty
        // squares out of white's plane 0.
        for (int i = 0; i < squares.length; i++)
            if (squares[i] != 0 && ((squares[i] & 0x30) >> 5) == side)
                count++;
        return count;
    }
    
    @Override
    public final void resetBoard(final boolean fromStart)
    {
        super.resetBoard(fromStart);
        
        // clear the board
        hash = 0L;
        // Every index, margin included, contributes its empty key. Moves never touch the margin
        // keys, so those stay a constant part of every hash.
        for (int i = 0; i < 12 * 16; i++)
        {
            squares[i] = 0;
            hash ^= pieceKeys[0][0][i];
        }
        // Uses sideToMove, castlingRights and enPassantFile as they stand after super.resetBoard.
        hash ^= sideKeys[sideToMove];
        hash ^= castlingKeys[castlingRights];
        hash ^= enPassantKeys[enPassantFile + 1];
        // All 16 columns are cleared, although only 4 to 11 are ever used.
        for (int col = 0; col < 16; col++)
            pawnFileCounts[0][col] = pawnFileCounts[1][col] = 0;
    }
    
    @Override
    public final char getPiece(final int col, final int row)
    {
        // col and row run from 0 to 7 from a1; example: col 0, row 0 reads index (2 << 4) + 4 =
        // 36.
        switch (squares[((row + 2) << 4) + (col + 4)])
        {
            case 0x11 :
                return 'P';
            case 0x12 :
                return 'N';
            case 0x13 :
                return 'B';
            case 0x14 :
                return 'R';
            case 0x15 :
                return 'Q';
            case 0x16 :
                return 'K';
            case 0x21 :
                return 'p';
            case 0x22 :
                return 'n';
            case 0x23 :
                return 'b';
            case 0x24 :
                return 'r';
            case 0x25 :
                return 'q';
            case 0x26 :
                return 'k';
        }
        return '.';
    }
    
    @Override
    public final void setPiece(final int col, final int row, final char symbol, final boolean log)
    {
        // Example: col 4, row 0 maps to (2 << 4) + 8 = 40, e1.
        final int fileIdx = col + 4, rowIdx = row + 2, square = (rowIdx << 4) + fileIdx;
        
        int newPiece = 0;
        // A symbol not listed leaves newPiece at 0, so the square is cleared.
        switch (symbol)
        {
            case '.' :
                newPiece = 0x0;
                break;
            case 'P' :
                newPiece = 0x11;
                break;
            case 'N' :
                newPiece = 0x12;
                break;
            case 'B' :
                newPiece = 0x13;
                break;
            case 'R' :
                newPiece = 0x14;
                break;
            case 'Q' :
                newPiece = 0x15;
                break;
            case 'K' :
                newPiece = 0x16;
                break;
            case 'p' :
                newPiece = 0x21;
                break;
            case 'n' :
                newPiece = 0x22;
                break;
            case 'b' :
                newPiece = 0x23;
                break;
            case 'r' :
                newPiece = 0x24;
                break;
            case 'q' :
                newPiece = 0x25;
                break;
            case 'k' :
                newPiece = 0x26;
                break;
        }
        
        // update king squares and pawn file counts
        if (newPiece == 0x16)
            kingSquares[0] = square;
        else if (newPiece == 0x26)
            kingSquares[1] = square;
        // The old piece's pawn count leaves its file before the new piece's count is added, so
        // replacing a pawn with a pawn nets zero.
        if (squares[square] == 0x11)
            pawnFileCounts[0][fileIdx]--;
        else if (squares[square] == 0x21)
            pawnFileCounts[1][fileIdx]--;
        if (newPiece == 0x11)
            pawnFileCounts[0][fileIdx]++;
        else if (newPiece == 0x21)
            pawnFileCounts[1][fileIdx]++;
        
        // The old content's key is swapped for the new content's key, keeping one key per square
        // in the hash.
        hash ^= pieceKeys[(squares[square] & 0x30) >> 5][squares[square] & 0xF][square];
        hash ^= pieceKeys[(newPiece & 0x30) >> 5][newPiece & 0xF][square];
        // remove the old piece, unless the square is empty or holds a king
        if (squares[square] > 0 && (squares[square] & 0xF) != 6)
        {
            // The old piece's material and table weight come off its own side, chosen by its color
            // bits.
            if ((squares[square] & 0x30) == 16)
            {
                material[0] -= pieceValues[squares[square] & 0xF];
                positionScore[0] -= tableWeight(0, squares[square], square);
            }
            else
            {
                material[1] -= pieceValues[squares[square] & 0xF];
                positionScore[1] -= tableWeight(1, squares[square], square);
            }
            if (squares[square] == 0x11)
                pawnCounts[0]--;
            if (squares[square] == 0x21)
                pawnCounts[1]--;
        }
        squares[square] = (byte) newPiece;
        if (newPiece > 0)
        {
            if ((newPiece & 0x30) == 16)
            {
                material[0] += pieceValues[newPiece & 0xF];
                positionScore[0] += tableWeight(0, newPiece, square);
            }
            else
            {
                material[1] += pieceValues[newPiece & 0xF];
                positionScore[1] += tableWeight(1, newPiece, square);
            }
            if (newPiece == 0x11)
                pawnCounts[0]++;
            if (newPiece == 0x21)
                pawnCounts[1]++;
        }
        
        // Editing the board makes the move list meaningless: historyOffset advances by the number
        // of moves dropped, the caches are rebuilt, and repetition counting restarts with the
        // current hash only.
        historyOffset += moveHistory.size();
        moveHistory.clear();
        cacheValid = false;
        legalCache = computeCache();
        Arrays.fill(repetitionCounts, (byte) 0);
        repetitionCounts[(int) hash & repetitionCounts.length - 1]++;
        
        if (log)
        {
            // col + 97 gives the file letter and row + 49 the rank digit; example: col 4, row 3
            // sends "setfield e 4" followed by the symbol.
            Main.send(
                "setfield " + (char) (col + 97) + " " + (char) (row + 49) + " " + symbol, false,
                false);
            Main.send("", false, false);
        }
    }
    
    @Override
    public final int getEnPassantFile()
    {
        // Converts the internal column 4 to 11 back to file 0 to 7; -1 means no file.
        if (enPassantFile < 0)
            return -1;
        else
            return enPassantFile - 4;
    }
    
    @Override
    public final void setEnPassant(final int file)
    {
        // remove old en passant flag and add new one in hash
        hash ^= enPassantKeys[enPassantFile + 1];
        if (file < 0)
            enPassantFile = -1;
        else
            enPassantFile = file + 4;
        hash ^= enPassantKeys[enPassantFile + 1];
        
        // Earlier counts are dropped, and only the current hash is counted.
        Arrays.fill(repetitionCounts, (byte) 0);
        repetitionCounts[(int) hash & repetitionCounts.length - 1]++;
        
        legalCache = computeCache();
    }
    
    @Override
    public final void printBoard()
    {
        // Ranks print from 8 down to 1, so white's side ends up at the bottom.
        for (int row = 7; row >= 0; row--)
        {
            Main.print(row + 1 + " ");
            for (int col = 0; col < 8; col++)
            {
                switch (squares[((row + 2) << 4) + (col + 4)])
                {
                    case 0 :
                        Main.print(".");
                        break;
                    case 0x11 :
                        Main.print("P");
                        break;
                    case 0x12 :
                        Main.print("N");
                        break;
                    case 0x13 :
                        Main.print("B");
                        break;
                    case 0x14 :
                        Main.print("R");
                        break;
                    case 0x15 :
                        Main.print("Q");
                        break;
                    case 0x16 :
                        Main.print("K");
                        break;
                    case 0x21 :
                        Main.print("p");
                        break;
                    case 0x22 :
                        Main.print("n");
                        break;
                    case 0x23 :
                        Main.print("b");
                        break;
                    case 0x24 :
                        Main.print("r");
                        break;
                    case 0x25 :
                        Main.print("q");
                        break;
                    case 0x26 :
                        Main.print("k");
                        break;
                }
                Main.print(" ");
            }
            Main.log("", false);
        }
        Main.log("  a b c d e f g h", false);
        final int enPassant;
        // The en passant file prints as 1 to 8 for files a to h (internal column 4 gives 1), and 0
        // when none is set.
        if (enPassantFile > 0)
            enPassant = enPassantFile - 3;
        else
            enPassant = 0;
        Main.log("p" + (sideToMove == 0 ? 'W' : 'B') + " e" + enPassant
            + " cf" + castlingRights + " w" + material[0] + " b" + material[1], false);
        Main.log("50m" + halfmoveClock + " 3r" + reversibleMoves + " h" + moveHistory.size(), false);
        Main.log("hashCode " + hash, false);
        if (drawn)
            Main.log("DRAW", false);
    }
}
