package tags.genre;

import java.util.HashMap;
import java.util.Vector;

import org.apache.regexp.RE;

import tagparsers.TagFieldParser;

public final class GenreTable {

    /**
     * Registered field parsers
     */
    public static final TagFieldParser[] parsers = {
        new IndexedTagParser(10), new IndexedTagParser(11), new IndexedTagParser(12), new IndexedTagParser(13), new GenreTagParser(), new IndexedTagParser(14), new IndexedTagParser(15), new IndexedTagParser(16), new IndexedTagParser(17), new IndexedTagParser(0), new IndexedTagParser(1), new IndexedTagParser(2), new IndexedTagParser(3), new IndexedTagParser(4), new IndexedTagParser(5), new IndexedTagParser(6), new IndexedTagParser(7), new IndexedTagParser(8), new IndexedTagParser(9)};

    /**
     * Field types of the parsers that report an id, keyed by that id
     */
    public static final HashMap genreById = new HashMap();

    /**
     * Field types of the parsers that report no id
     */
    public static final Vector genreNames = new Vector();

    static {
        // Runs once at class load, in array order. A later parser with the same id replaces the
        // earlier entry in genreById.
        for (int i = 0; i < parsers.length; ++i) {
            TagFieldParser parser = parsers[i];
            Object id = parser.getId();
            if (id != null) {
                genreById.put(id, parser.getFieldType());
            } else {
                // GenreTagParser returns a null id, so its GENRE type lands here.
                genreNames.add(parser.getFieldType());
            }
        }
    }

    /**
     * test whether string is numeric
     *
     * @param i       tested string
     * @return true, if string contains number, false otherwise
     */
    public static boolean isNumeric(String i) {
        boolean isNumeric;
        // Accepts an optional leading minus, so "-5" counts as numeric while "+5" and "1.5" do
        // not.
        isNumeric = (new RE("^-?[0-9]+$").match(i));
        return isNumeric;
    }
}
