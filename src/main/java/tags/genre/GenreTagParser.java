/*
 * Reads a genre field's text and writes a numeric "genre_id" and a "genre" name into the tag map.
 * A leading parenthesised number such as "(17)Rock", or a bare number such as "17", is looked up
 * in Genres.BY_ID, and any text left over is stored as the genre, replacing the looked-up name.
 * Because getId returns null, GenreTable places this parser's field type in its list of types
 * without an id.
 */
package tags.genre;

import org.apache.regexp.RE;

import tagdata.TagMap;
import tagparsers.TagFieldParser;
import tagtypes.FieldType;
import tagtypes.Genres;

/**
 * Parses a genre text field into "genre_id" and "genre" entries
 */
public final class GenreTagParser extends TagFieldParser {

    /**
     * parses genre from the field's value
     *
     * @param tagContext  map receiving the parsed entries
     * @param tag         field holding a genre id representation or genre text
     */
    @Override
    public final void parse(TagMap tagContext, TextField tag) {
        String style = tag.value;
        if (style == null) {
            return;
        }

        // Any failure, such as a number too large for an int throwing NumberFormatException, is
        // swallowed, and entries already put stay in the map.
        try {
            String ref;
            if (style.trim().length() < 1) {
                return;
            }
            // Example: "(17)Rock" stores id 17, then "Rock" overwrites any looked-up name;
            // "(0)Pop" stores no id but still keeps "Pop".
            if (new RE("^\\(\\d+\\)").match(style)) {
                int end = style.indexOf(')');
                ref = style.substring(1, end).trim();
                if (GenreTable.isNumeric(ref)) {
                    Number n = new Integer(ref);
                    // Zero counts as no genre, so it is recorded neither as an id nor as a
                    // looked-up name.
                    if (n.intValue() != 0) {
                        tagContext.put("genre_id", n);
                        String genre = (String) (Genres.BY_ID.get(n));
                        if (genre != null) {
                            tagContext.put("genre", genre);
                        }
                    }
                    style = style.substring(end + 1);
                }
            } else if (new RE("^\\d+$").match(style)) {
                Number n = new Integer(style);
                if (n.intValue() != 0) {
                    tagContext.put("genre_id", n);
                    String genre = (String) (Genres.BY_ID.get(n));
                    if (genre != null) {
                        tagContext.put("genre", genre);
                    }
                }
                style = "";
            }
            // Text that matched neither number form, e.g. "Rock", is stored unchanged as the
            // genre.
            if (style.length() > 0) {
                tagContext.put("genre", style);
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public final Object getId() {
        return null;
    }

    @Override
    public final FieldType getFieldType() {
        return FieldType.GENRE;
    }
}
