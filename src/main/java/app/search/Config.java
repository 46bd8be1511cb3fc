package app.search;

import java.util.ArrayList;

import chess.board3.BoardEvaluator;
import chess.board3.ChessBoard;
import main.Game;
import main.Main;

/**
 * Builds one player from the settings: per search thread an evaluator, a board on it and a move
 * generator on the board, and one Search over them all.
 */
public final class Config
{
    // search threads, set from the settings before any Search is built
    public static int threads = 1;

    private Board[] boards;
    private MoveGenerator[] moveGenerators;
    private Evaluator[] evaluators;
    private Search search;

    public Config(Game game)
    {
        // Storing threads here, before the Search is built, is what the field's rule asks for.
        this(game, threads = game.getInt("Threads"));
        search = new Search(boards, moveGenerators, evaluators, game);
    }

    // Boards without a search, for tools such as the book maker.
    Config(Game game, int players)
    {
        boards = new Board[players];
        moveGenerators = new MoveGenerator[players];
        evaluators = new Evaluator[players];
        for (int i = 0; i < players; i++)
        {
            BoardEvaluator evaluator = new BoardEvaluator(game);
            ChessBoard board = new ChessBoard(evaluator, game, true);
            // The board is built on the evaluator, so the evaluator gets the board only
            // afterwards, both for its position and for score().
            evaluator.setPosition(board);
            evaluators[i] = evaluator;
            evaluators[i].board = board;
            boards[i] = board;
            moveGenerators[i] = new chess.board3.MoveGenerator(board);
        }
    }

    public Board getBoard(int i)
    {
        return boards[i];
    }

    public MoveGenerator getMoveGenerator(int i)
    {
        return moveGenerators[i];
    }

    public Evaluator getEvaluator(int i)
    {
        return evaluators[i];
    }

    public Search getSearch()
    {
        return search;
    }

    public int getPlayerCount()
    {
        return boards.length;
    }

    /**
     * Whether the game on the first board has ended: mate, stalemate or a draw by rule. With
     * announce set the result is sent. The result is kept on the board for the saved game.
     */
    public boolean checkGameOver(boolean afterEngineMove, boolean announce)
    {
        Board board = boards[0];
        String text = null;
        // The draw flag is read before the legality test below, which makes and takes back moves.
        if (board.isGameOver())
            text = "1/2-1/2 {" + new String[] { "", "Insufficient material", "Fifty move rule", "Threefold repetition" }[board.drawReason] + "}";
        else if (moveGenerators[0].generate(false, false, false).isEmpty())
        {
            // No moves means mate when in check, and then the side to move has lost.
            if (!board.isInCheck())
                text = "1/2-1/2 {Stalemate}";
            else if (board.sideToMove == 0)
                text = "0-1 {Black mates}";
            else
                text = "1-0 {White mates}";
        }
        // The result is the text up to its first space: "1-0 {White mates}" gives "1-0".
        board.result = text == null ? "*" : text.substring(0, text.indexOf(' '));
        if (text != null && announce)
            Main.send(text, true, false);
        return text != null;
    }

    // The opponent has moved: the book is asked for the game's moves so far.
    public void afterOpponentMove()
    {
        boards[0].updateBookKey();
    }

    /**
     * Turns a move in SAN (Nf3, Nbd7, exd5, e4, e8=Q or e8, O-O, O-O-O) into the text of the
     * matching generated move, or null. A promotion without its piece matches the first one
     * generated, the queen.
     */
    public static String toMoveString(Board board, MoveGenerator generator, String san, boolean noLegalityCheck)
    {
        // Squares never use the digit 0, so changing 0 to O only affects castling written "0-0".
        String text = san.replaceAll("[+#!?]", "").replace("0", "O"), target, from;
        char piece = 'P', promotion = 0;
        if (text.equals("O-O") || text.equals("O-O-O"))
        {
            piece = 'K';
            from = "e" + (board.sideToMove == 0 ? 1 : 8);
            // "O-O" has 3 characters and goes to the g file; "O-O-O" goes to the c file.
            target = (text.length() == 3 ? "g" : "c") + from.charAt(1);
        }
        else
        {
            if ("NBRQK".indexOf(text.charAt(0)) >= 0)
            {
                piece = text.charAt(0);
                text = text.substring(1);
            }
            text = text.replace("x", "").replace("=", "");
            if (Character.isLetter(text.charAt(text.length() - 1)))
            {
                promotion = Character.toLowerCase(text.charAt(text.length() - 1));
                text = text.substring(0, text.length() - 1);
            }
            // What is left is the origin hint and the target square: "Nbd7" gives target d7 with
            // hint "b", "exd5" target d5 with hint "e", and "e4" an empty hint that matches every
            // origin.
            target = text.substring(text.length() - 2);
            from = text.substring(0, text.length() - 2);
        }
        ArrayList moves = generator.generate(false, noLegalityCheck, false);
        for (int i = 0; i < moves.size(); i++)
        {
            Move move = (Move) moves.get(i);
            String moveText = move.toString();
            // The letter is compared in upper case, so one SAN form serves both sides. The move
            // text holds the origin at 0-2, the target at 2-4 and the promotion at 4.
            if (Character.toUpperCase(board.getPiece(move.fromFile(), move.fromRank())) == piece
                && moveText.substring(2, 4).equals(target)
                && moveText.substring(0, 2).contains(from)
                && (promotion == 0 || moveText.length() > 4 && moveText.charAt(4) == promotion))
                return moveText;
        }
        return null;
    }
}
