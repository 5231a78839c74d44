package tags.genre;

import app.pack.cache.PackLoader;

public class EncodedField extends BinaryField {
    public final TextEncoding encoding;

    /**Constructor.
     * @param n: [name of the fields]
     * @param dt: [field's binary data]
     * @param enc: [field's encoding type]
     * 
     **/
    public EncodedField(String n, byte[] dt, TextEncoding enc) {
        super(n, dt);
        this.encoding = enc;
    }

    /**Returns String representation of field.
     * 
     * @return field's String representation (name and data length)
     * **/
    @Override
    public final String toString() {
        // Only the data length is passed on, never the bytes themselves.
        return PackLoader.appendIntAndGet(new StringBuilder("{").append(this.name).append(": "), this.data.length, "}");
    }
}
