package app.search;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import main.Game;
import main.Main;

/**
 * The opening book: for each sequence of moves from the start position, the moves played next and
 * how often. The file holds one line a move: the moves so far, the next move and its count,
 * separated by ';'.
 */
public final class OpeningBook
{
    // plies of each game that an opening book keeps
    public static final int OPENING_PLIES = 20;
    // the file the engine's book was last loaded from
    private static String bookFile;

    private final Game game;
    private final Random random = new Random();
    private TreeMap<String, TreeMap<String, Integer>> entries = new TreeMap<>();

    public OpeningBook(Game game)
    {
        this.game = game;
    }

    // Loads a book; a missing file is an empty book.
    public void load(String fileName)
    {
        // Kept in a static field, because createBook and createBookProduct write to the file
        // loaded last.
        bookFile = fileName;
        try
        {
            // read gives an empty book for a missing file. On a read error, the book loaded before
            // stays.
            entries = read(fileName);
        }
        catch (IOException e)
        {
            Main.logError(e);
        }
    }

    /**
     * A move played after the given moves, chosen at random by how often it was played, or null.
     */
    public String findMove(String key)
    {
        TreeMap<String, Integer> moves = entries.get(key);
        if (moves == null)
            return null;
        int total = 0;
        for (int count : moves.values())
            total += count;
        // With counts d2d4 1 and e2e4 3, a pick of 0 gives d2d4 and a pick of 1-3 gives e2e4,
        // because the moves are walked in key order.
        int pick = random.nextInt(total);
        for (Map.Entry<String, Integer> move : moves.entrySet())
            if ((pick -= move.getValue()) < 0)
                return move.getKey();
        return null;
    }

    /**
     * Builds the book from the games of a PGN file, the opening moves of each or with full set all
     * of them, and writes it where the engine loads its book from.
     */
    public void createBook(String pgnFile, boolean full) throws IOException
    {
        // One board and no search are needed to replay the games.
        Config tools = new Config(game, 1);
        Board board = tools.getBoard(0);
        TreeMap<String, TreeMap<String, Integer>> book = new TreeMap<>();
        int games = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(pgnFile)))
        {
            while (board.readGame(reader, tools.getMoveGenerator(0)) != null)
            {
                games++;
                String key = "";
                ArrayList moves = board.getMoveHistory();
                // a game from a set-up position adds nothing: the book's keys begin at the start
                for (int i = 0; board.bookEnabled && i < moves.size() && (full || i < OPENING_PLIES); i++)
                {
                    // The move is added under the moves before it, so a game's first move goes
                    // under the empty key; the key grows only afterwards.
                    add(book, key, moves.get(i).toString(), 1);
                    key += (i > 0 ? " " : "") + moves.get(i);
                }
            }
        }
        write(book, bookFile);
        // The new book replaces the loaded one.
        entries = book;
        Main.send("book: " + games + " games, " + book.size() + " positions", true, false);
    }

    /**
     * Makes the book product: the engine's book and the book in the given file together, the
     * counts of a move in both added, written where the engine loads its book from.
     */
    public static void createBookProduct(String fileName) throws IOException
    {
        // Both files are read afresh; counts of the same move under the same key are added
        // together.
        TreeMap<String, TreeMap<String, Integer>> book = read(bookFile), other = read(fileName);
        for (Map.Entry<String, TreeMap<String, Integer>> position : other.entrySet())
            for (Map.Entry<String, Integer> move : position.getValue().entrySet())
                add(book, position.getKey(), move.getKey(), move.getValue());
        write(book, bookFile);
        Main.send("book: " + book.size() + " positions", true, false);
    }

    private static void add(TreeMap<String, TreeMap<String, Integer>> book, String key, String move, int count)
    {
        // A repeated move adds its count to the one already there.
        book.computeIfAbsent(key, k -> new TreeMap<>()).merge(move, count, Integer::sum);
    }

    private static TreeMap<String, TreeMap<String, Integer>> read(String fileName) throws IOException
    {
        TreeMap<String, TreeMap<String, Integer>> book = new TreeMap<>();
        if (!new File(fileName).exists())
            return book;
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                String[] fields = line.split(";");
                // The first move's line starts with ';', and split keeps the empty key in front,
                // so it still has three fields; other lines are skipped.
                if (fields.length == 3)
                    add(book, fields[0], fields[1], Integer.parseInt(fields[2]));
            }
        }
        return book;
    }

    private static void write(TreeMap<String, TreeMap<String, Integer>> book, String fileName) throws IOException
    {
        // The file is written over, not added to.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName)))
        {
            for (Map.Entry<String, TreeMap<String, Integer>> position : book.entrySet())
                for (Map.Entry<String, Integer> move : position.getValue().entrySet())
                    writer.write(position.getKey() + ";" + move.getKey() + ";" + move.getValue() + "\n");
        }
    }
}
