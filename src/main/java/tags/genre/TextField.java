/*
 * Binary field that also carries a text value and an optional description.
 */
package tags.genre;

import app.pack.cache.PackLoader;

public final class TextField extends BinaryField {
    public final String value;

    public final String description;

    public TextField(String name, String value, String description, byte[] data) {
        super(name, data);
        this.value = value;
        this.description = description;
    }

    @Override
    public final String toString() {
        StringBuilder strBuilder = new StringBuilder("{").append(this.name).append(": ").append(this.value);
        // Renders as {name: value (description)} and drops the bracketed part when description is
        // null, e.g. {title: Song} versus {title: Song (main)}.
        String secondStr = (this.description == null) ? "" : " (" + this.description + ")";
        return strBuilder.append(secondStr).append("}").toString();
    }
}
