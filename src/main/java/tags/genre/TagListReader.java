/*
 * Pack handler bound to a tag map that also keeps, by reference, a caller-supplied vector of
 * items.
 */
package tags.genre;

import app.analytics.BasePackHandler;

import java.util.Vector;

import tagdata.TagMap;

public final class TagListReader extends BasePackHandler {

    public final Vector items;

    public TagListReader(TagMap context, Vector items_) {
        super(context);
        items = items_;
    }
}
