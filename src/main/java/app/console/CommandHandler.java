/*
 * Interprets split command words for a chess engine, covering console setup and test commands as
 * well as the xboard protocol, by comparing the first word in one long if chain inside
 * handleCommand. The handler holds the board, move generator, evaluator and search taken from one
 * Config and drives them directly; the perft and EPD helpers run on the same board the game uses.
 * A word that matches no command and none of the silently ignored protocol words is parsed as the
 * opponent's move, after which the engine searches and answers unless force mode is on. The values
 * of enginePlayer and forceMode carry over from one call to the next.
 */
package app.console;

import app.search.Board;
import app.search.Config;
import app.search.Evaluator;
import app.search.Move;
import app.search.MoveGenerator;
import app.search.OpeningBook;
import app.search.Search;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import main.Main;
import main.Protocol;

public final class CommandHandler {
    private Config config = null;
    private Board board = null;
    private MoveGenerator moveGenerator = null;
    private Evaluator evaluator = null;
    private Search search = null;

    // player the engine moved for last; decides how the game is saved
    private int enginePlayer = 1;
    /**
     * Set by "force" and cleared by "go"; while true, an accepted opponent move is played on the
     * board but the engine does not answer it.
     */
    private boolean forceMode = false;
    /**
     * Running total for perft; the perft command resets it to zero before each run and reads it
     * afterwards for the report.
     */
    private int nodeCount;

    /**
     * Takes instance 0 of the board, generator and evaluator from the config; the references are
     * copied once, so every command works on those same objects for the life of the handler.
     */
    public CommandHandler(Config config) {
        this.config = config;
        this.board = this.config.getBoard(0);
        this.moveGenerator = this.config.getMoveGenerator(0);
        this.evaluator = this.config.getEvaluator(0);
        this.search = this.config.getSearch();
    }

    /**
     * Measures raw generation only: each result is discarded and no move is made, so every call
     * works on the same unchanged position.
     */
    private void runGeneratorTest(int count) {
        for(int i = 0; i < count; ++i) {
            this.moveGenerator.generate(false, true, false);
        }

    }

    // Walks the move tree down to the given depth, counting every visited node.
    private void perft(int ply, int depth) {
        // The node is counted on entry, so the root and every inner node are included, not only
        // leaves; at depth 1 with 20 generated moves that are all legal and none ending the game,
        // the total is 21.
        ++this.nodeCount;
        // A depth of zero or below stops the recursion once the node has been counted.
        if (depth <= 0) {
            ;
        } else {
            // Check status is taken before any move is made because isIllegal is given the
            // status of the position the move starts from.
            boolean inCheck = this.board.isInCheck(this.board.getSideToMove());
            ArrayList moves = this.moveGenerator.generate(false, true, false);

            for(int i = 0; i < moves.size(); ++i) {
                Move move;
                // The move is made first and only then checked with isIllegal, so only moves that
                // pass and do not end the game are expanded; skipped moves add nothing to the
                // count.
                this.board.makeMove(move = (Move)moves.get(i));
                if (!this.board.isIllegal(inCheck, move) && !this.board.isGameOver()) {
                    this.perft(ply + 1, depth - 1);
                }

                // Unmake runs for expanded and skipped moves alike, restoring the position for the
                // next move in the list and, at the end, for the caller.
                this.board.unmakeMove();
            }

        }
    }

    /**
     * Scores the search against an EPD file: each non-blank line is loaded, searched, and its
     * expected move compared with the engine's set of best moves; every position is also written
     * to a file named "epdtest" and logged.
     */
    private void runEpdTest(String fileName) {
        BufferedReader reader = null;
        BufferedWriter writer = null;

        try {
            reader = new BufferedReader(new FileReader(fileName));
            writer = new BufferedWriter(new FileWriter("epdtest"));
            int positions = 0;
            int score = 0;
            // Puzzle timing is switched on for the whole run and switched back off both after the
            // loop and in the exception handler, so a failing file does not leave it on.
            this.search.setTimeForPuzzle(true);
            long startTime = System.currentTimeMillis();

            String line;
            while((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                ++positions;
                // Everything after the first semicolon is dropped and the rest is split on single
                // spaces, so the first four words are the EPD board, side, castling and en passant
                // fields.
                String epd = line.split(";")[0];
                String[] fields = epd.split(" ");
                // the last field holds the expected best move
                String bestMove = fields[fields.length - 1];
                // The check mark is stripped first so that the promotion test below sees the "=X"
                // at the end; "e8=Q+" becomes "e8=Q" and then "e8".
                if (bestMove.charAt(bestMove.length() - 1) == '+') {
                    bestMove = bestMove.substring(0, bestMove.length() - 1);
                }

                if (bestMove.charAt(bestMove.length() - 2) == '=') {
                    bestMove = bestMove.substring(0, bestMove.length() - 2);
                }

                // Only the four position fields are passed, each followed by a space; the position
                // must be set before toMoveString, which takes the board to turn the move text
                // into the form compared against Move.toString below.
                this.board.setPosition(fields[0] + " " + fields[1] + " " + fields[2] + " " + fields[3] + " ");
                bestMove = Config.toMoveString(this.board, this.moveGenerator, bestMove, false);
                this.search.creditTime();
                Move[] foundMoves = this.search.getBestMoves();
                this.search.clearTable();
                // Positions are numbered from 1 in file order, counting only non-blank lines.
                String entry = "" + positions + ". " + epd;
                writer.write(entry, 0, entry.length());
                writer.newLine();
                Main.log(entry, false);
                boolean found = false;

                // The expected move counts as found if its string equals that of any returned best
                // move.
                for(int i = 0; i < foundMoves.length; ++i) {
                    if (foundMoves[i].toString().equals(bestMove)) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    // a match as the only best move scores a full point, otherwise half a point
                    score += foundMoves.length == 1 ? 2 : 1;
                } else {
                    // On a miss the first returned move is reported as the engine's choice.
                    Main.send("Failed: " + epd + " my move: " + foundMoves[0].toString(), true, false);
                }
            }

            // Elapsed time is truncated to whole seconds by integer division.
            long seconds = (System.currentTimeMillis() - startTime) / 1000L;
            System.out.println("Time (s) = " + seconds);
            this.search.setTimeForPuzzle(false);
            reader.close();
            writer.close();
            // The score holds half-points, so it is halved for the report; three positions scoring
            // 2, 1 and 0 print "Passed 1.5/3".
            Main.send("Passed " + score / 2.0F + "/" + positions, true, false);
        } catch (Exception e) {
            e.printStackTrace();
            this.search.setTimeForPuzzle(false);
        }

        // These closes cover the case where the loop threw before the closes inside the try block
        // ran.
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (writer != null) {
            try {
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void printBoard() {
        this.board.printBoard();
        Main.log("", false);
    }

    /**
     * Returns false only for "exit" or "quit", after saving to LastGame.pgn, and true for all
     * other input, including input that throws, which goes to Main.reportError. A known word whose
     * arguments don't fit (too few, unparsable or an unknown value) does not return in its branch,
     * so it falls through to the later checks and ends at the move parser.
     */
    public final boolean handleCommand(String[] args) {
        try {
            // An empty args array throws here and is reported as an error, with true returned.
            if (!args[0].equals("exit") && !args[0].equals("quit")) {
                if (args[0].equals("clearboard")) {
                    // After clearing, the side to move is set to white (0), the castling flags to
                    // 0 and en passant to -1.
                    this.board.clear(true);
                    this.board.setSideToMove(0);
                    this.board.setCastlingFlags(0);
                    this.board.setEnPassant(-1);
                    this.printBoard();
                    return true;
                }
                if (args[0].equals("setplayer") && args.length > 1) {
                    // Only the first letter is read, so "white" and "w" both select side 0, and
                    // "black" or "b" select side 1.
                    if (args[1].charAt(0) == 'w') {
                        this.board.setSideToMove(0);
                        return true;
                    }
                    if (args[1].charAt(0) == 'b') {
                        this.board.setSideToMove(1);
                        return true;
                    }
                }
                if (args[0].equals("setcastlingflags") && args.length > 1) {
                    // Castling flags and the en passant square are passed as raw integers with no
                    // range check here.
                    this.board.setCastlingFlags(Integer.parseInt(args[1]));
                    return true;
                }
                if (args[0].equals("setenpassant") && args.length > 1) {
                    this.board.setEnPassant(Integer.parseInt(args[1]));
                    return true;
                }
                if (args[0].equals("setfield") && args.length > 1) {
                    try {
                        // field given as file letter, rank digit and piece character, e.g. "e4P"
                        int file = args[1].charAt(0) - 97;
                        // Subtracting 97 ('a') and 49 ('1') maps files a to h and ranks 1 to 8
                        // onto 0 to 7; "e4P" yields file 4, rank 3 and piece 'P'.
                        int rank = args[1].charAt(1) - 49;
                        char piece = args[1].charAt(2);
                        this.board.setPiece(file, rank, piece, true);
                        this.printBoard();
                        return true;
                    } catch (Exception e) {
                    }
                }
                if (args[0].equals("setboard") && args.length > 1) {
                    // The remaining words are joined back together with a space after each, so a
                    // position string split by the tokenizer reaches setPosition whole.
                    String position = new String();
                    for(int i = 1; i < args.length; ++i) {
                        position = position + args[i] + " ";
                    }

                    this.board.setPosition(position);
                    this.printBoard();
                    return true;
                }
                if (args[0].equals("savegame") && args.length > 1) {
                    // The two boolean arguments to saveGame are swapped according to the side the
                    // engine last moved for, where 0 is the side "setplayer w" selects.
                    if (this.enginePlayer == 0) {
                        this.board.saveGame(args[1] + ".pgn", true, false, null);
                        return true;
                    }
                    this.board.saveGame(args[1] + ".pgn", false, true, null);
                    return true;
                }
                if (args[0].equals("loadgame") && args.length > 1) {
                    // ".pgn" is appended to the given name, as in savegame.
                    this.board.loadGame(args[1] + ".pgn", this.moveGenerator);
                    this.printBoard();
                    return true;
                }
                if (args[0].equals("loadboard") && args.length > 1) {
                    try {
                        // With one argument it is the index into the default bench file; with two,
                        // the first names the file and the second is the index.
                        String boardFile = "ArabianKnight.bench";
                        int index;
                        if (args.length > 2) {
                            boardFile = args[1];
                            index = Integer.parseInt(args[2]);
                        } else {
                            index = Integer.parseInt(args[1]);
                        }

                        this.board.loadBoard(boardFile, index);
                        this.printBoard();
                        return true;
                    } catch (Exception e) {
                    }
                }
                if (args[0].equals("createopenbook") && args.length > 1) {
                    // Both book commands call createBook on the search's book and differ only in
                    // the boolean passed.
                    this.search.getBook().createBook(args[1], false);
                    return true;
                }
                if (args[0].equals("createfullbook") && args.length > 1) {
                    this.search.getBook().createBook(args[1], true);
                    return true;
                }
                if (args[0].equals("bookproduct") && args.length > 1) {
                    OpeningBook.createBookProduct(args[1]);
                    return true;
                }
                if (args[0].equals("debugpath") && args.length > 1) {
                    try {
                        int depth = Integer.parseInt(args[1]);
                        String path = this.search.getLine(null, depth);
                        System.out.println("debug path: " + path);
                        return true;
                    } catch (Exception e) {
                    }
                }
                if (args[0].equals("tableinfo")) {
                    // Reports how many transposition table entries are in use out of the table's
                    // total size.
                    int usedSpace = this.search.countTableEntries();
                    int tableSize = this.search.getTableSize();
                    System.out.println("transposition table used space: " + usedSpace + " of " + tableSize);
                    return true;
                }
                if (args[0].equals("generatortest") && args.length > 1) {
                    try {
                        int count = Integer.parseInt(args[1]);
                        // Only the generator loop is timed; printing the board comes after the
                        // measurement.
                        long time = System.currentTimeMillis();
                        this.runGeneratorTest(count);
                        time = System.currentTimeMillis() - time;
                        this.printBoard();
                        Main.log("" + time + "ms", true);
                        return true;
                    } catch (Exception e) {
                    }
                }
                if ((args[0].equals("treetest") || args[0].equals("perftest")) && args.length > 1) {
                    try {
                        int depth = Integer.parseInt(args[1]);
                        long time = System.currentTimeMillis();
                        // The counter is reset before the walk because perft only adds to it.
                        this.nodeCount = 0;
                        this.perft(0, depth);
                        time = System.currentTimeMillis() - time;
                        this.printBoard();
                        Main.log("nodes " + this.nodeCount + " time " + time + "ms", true);
                        return true;
                    } catch (Exception e) {
                    }
                }
                if (args[0].equals("epdtest") && args.length > 1) {
                    this.runEpdTest(args[1] + ".epd");
                    return true;
                }
                if (args[0].equals("protover")) {
                    // Answers the xboard feature handshake; setboard=1 matches the setboard
                    // command handled above.
                    System.out.println("feature myname=\"" + Main.engineName + "\"");
                    System.out.println("feature setboard=1");
                    System.out.println("feature time=1");
                    System.out.println("feature analyze=0");
                    System.out.println("feature done=1");
                    return true;
                }
                if (args[0].equals("xboard")) {
                    Main.protocol = Protocol.XBOARD.ordinal();
                    return true;
                }
                if (args[0].equals("newgame") || args[0].equals("new")) {
                    // Starting a new game also resets the search clock.
                    this.board.newGame(true);
                    this.search.resetTime();
                    this.printBoard();
                    return true;
                }
                if (args[0].equals("takeback") || args[0].equals("undo")) {
                    // The command word is echoed before one move is undone; "remove" below undoes
                    // two, one for each side.
                    Main.send("takeback", false, false);
                    Main.send("", false, false);
                    this.board.unmakeMove();
                    this.printBoard();
                    return true;
                }
                if (args[0].equals("remove")) {
                    Main.send("remove", false, false);
                    Main.send("", false, false);
                    this.board.unmakeMove();
                    this.board.unmakeMove();
                    this.printBoard();
                    return true;
                }
                if (args[0].equals("hint")) {
                    if (args.length > 1) {
                        // Any second word, whatever it says, makes analyse run with true.
                        Main.show("Hint: " + this.search.analyse(null, true));
                        return true;
                    }
                    Main.show("Hint: " + this.search.analyse(null, false));
                    return true;
                }
                if (args[0].equals("print")) {
                    this.printBoard();
                    return true;
                }
                if (args[0].equals("eval")) {
                    // The position is scored for side 0 and shown in units of scoreUnit; a raw
                    // score of twice scoreUnit prints as 2.0.
                    int score = this.evaluator.score(0);
                    Main.log("Score = " + (float)score / this.evaluator.scoreUnit, true);
                    Main.log("", false);
                    return true;
                }
                if (args[0].equals("draw")) {
                    // The offer is printed only when the search does not report a winning
                    // position; otherwise the command is accepted silently.
                    if (!this.search.isWinning()) {
                        System.out.println("offer draw");
                    }
                    return true;
                }
                if (args[0].equals("quiescencesearch") && args.length > 1) {
                    if (args[1].equals("on")) {
                        this.search.setQuiescenceSearch(true);
                        return true;
                    }
                    if (args[1].equals("off")) {
                        this.search.setQuiescenceSearch(false);
                        return true;
                    }
                }
                if (args[0].equals("usebook") && args.length > 1) {
                    if (args[1].equals("on")) {
                        this.search.setOpenBook(true);
                        return true;
                    }
                    if (args[1].equals("off")) {
                        this.search.setOpenBook(false);
                        return true;
                    }
                }
                if ((args[0].equals("depth") || args[0].equals("sd")) && args.length > 1) {
                    int depth = Integer.parseInt(args[1]);
                    this.search.setDepthLimit(depth);
                    // The modes are those set by "levelmode": 1 time, 2 depth, 3 time&depth;
                    // giving a depth while in time mode switches to 3, while depth mode stays as
                    // it is.
                    if (this.search.getLevelMode() == 1) {
                        this.search.setLevelMode(3);
                    }
                    return true;
                }
                if ((args[0].equals("level") || args[0].equals("st")) && args.length >= 4) {
                    // level <moves> <minutes[:seconds]> <increment seconds>
                    int moves = Integer.parseInt(args[1]);
                    String[] timeParts;
                    int minutes = Integer.parseInt((timeParts = args[2].split(":"))[0]);
                    int seconds = 0;
                    if (timeParts.length > 1) {
                        seconds = Integer.parseInt(timeParts[1]);
                    }

                    // For "level 40 5:30 2" this gives 330 seconds, so setTimeControl receives
                    // 330000 ms and an increment of 2000 ms; "st" also needs at least four words
                    // to match.
                    int totalSeconds = minutes * 60 + seconds;
                    int increment = Integer.parseInt(args[3]);
                    this.search.setTimeControl(moves, totalSeconds * 1000, increment * 1000);
                    // Mirrors the depth command: setting a time control while in depth mode (2)
                    // switches to mode 3.
                    if (this.search.getLevelMode() == 2) {
                        this.search.setLevelMode(3);
                    }
                    return true;
                }
                if (args[0].equals("time") && args.length > 1) {
                    // time is given in centiseconds
                    int time = Integer.parseInt(args[1]);
                    // Multiplying by 10 gives milliseconds; "time 6000" passes 60000.
                    this.search.correctTime(time * 10);
                    return true;
                }
                if (args[0].equals("levelmode") && args.length > 1) {
                    if (args[1].equals("depth")) {
                        this.search.setLevelMode(2);
                        return true;
                    }
                    if (args[1].equals("time")) {
                        this.search.setLevelMode(1);
                        return true;
                    }
                    if (args[1].equals("time&depth")) {
                        this.search.setLevelMode(3);
                        return true;
                    }
                }
                if (args[0].equals("force")) {
                    this.forceMode = true;
                    return true;
                }
                if (args[0].equals("go")) {
                    this.forceMode = false;
                    // The engine plays for whichever side is to move now, and that side is
                    // recorded so saving picks the matching saveGame arguments.
                    this.enginePlayer = this.board.getSideToMove();
                    Move engineMove;
                    if ((engineMove = this.search.findBestMove()) == null) {
                        // A null best move is answered with "resign" and no move is made on the
                        // board.
                        Main.send("resign", true, false);
                        return true;
                    }

                    // The move is sent before it is made on the board; a second word "silent"
                    // suppresses the board print.
                    Main.send("move " + engineMove.toString(), true, false);
                    Main.send("", true, false);
                    this.board.makeMove(engineMove);
                    if (args.length <= 1 || !args[1].equals("silent")) {
                        this.printBoard();
                    }

                    this.config.checkGameOver(true, true);
                    System.gc();
                    return true;
                }
                if (args[0].equals("ping") && args.length > 1) {
                    // A value that is not a number throws and is reported through the outer catch.
                    int number = Integer.parseInt(args[1]);
                    System.out.println("pong " + number);
                    return true;
                }
                // These protocol words are accepted and ignored; they fall through to the final
                // return true.
                if (!args[0].equals("accepted") && !args[0].equals("rejected") && !args[0].equals("random") && !args[0].equals("?") && !args[0].equals("result") && !args[0].equals("hard") && !args[0].equals("easy") && !args[0].equals("name") && !args[0].equals("rating") && !args[0].equals("computer") && !args[0].equals("post") && !args[0].equals("nopost") && !args[0].equals("otim")) {
                    // anything else is tried as the opponent's move
                    Move playerMove = null;
                    // A word the generator cannot parse as a move in this position ends with
                    // "Unknown command".
                    if ((playerMove = this.moveGenerator.parse(args[0], false)) != null) {
                        Main.send(args[0], false, false);
                        Main.send("", false, false);
                        this.board.makeMove(playerMove);
                        if (args.length <= 1 || !args[1].equals("silent")) {
                            this.printBoard();
                        }

                        // If the opponent's move ends the game, the engine does not search;
                        // otherwise afterOpponentMove runs before any reply.
                        if (this.config.checkGameOver(false, true)) {
                            return true;
                        }

                        this.config.afterOpponentMove();
                        // Same reply sequence as "go", skipped while force mode is on so that
                        // moves can be entered for both sides.
                        if (!this.forceMode) {
                            this.enginePlayer = this.board.getSideToMove();
                            Move engineMove = null;
                            if ((engineMove = this.search.findBestMove()) == null) {
                                Main.send("resign", true, false);
                                return true;
                            }

                            Main.send("move " + engineMove.toString(), true, false);
                            Main.send("", true, false);
                            this.board.makeMove(engineMove);
                            if (args.length <= 1 || !args[1].equals("silent")) {
                                this.printBoard();
                            }

                            this.config.checkGameOver(true, true);
                            System.gc();
                        }
                        return true;
                    }
                    System.out.println("Unknown command");
                    return true;
                }

                // Reached only by the ignored protocol words listed above.
                return true;
            }

            // Reached only for exit or quit; the game is saved with the same enginePlayer-based
            // arguments as savegame before false is returned.
            if (this.enginePlayer == 0) {
                this.board.saveGame("LastGame.pgn", true, false, null);
            } else {
                this.board.saveGame("LastGame.pgn", false, true, null);
            }
        } catch (Exception e) {
            Main.reportError(e);
            return true;
        }

        return false;
    }
}
