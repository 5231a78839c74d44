/*
 * Pack handler bound to a tag map, adding nothing to its base class.
 */
package tags.genre;

import app.analytics.BasePackHandler;

import tagdata.TagMap;

public final class TagReader extends BasePackHandler {

    public TagReader(TagMap context) {
        super(context);
    }
}
