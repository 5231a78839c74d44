package tags.genre;

public final class ExtendedField extends EncodedField {
    public final byte[] payload;

    public final String language;

    public final String description;

    public final int count;

    /**Constructor.
     * @param name: [extended field's Tag name]
     * @param data: [general data of the field]
     * @param encoding: [character encoding type]
     * @param payload: [field's data]
     * @param language: [field's language]
     * @param description: [extended field's description]
     * @param count: [count value]
     * 
     * **/
    public ExtendedField(String name, byte[] data, TextEncoding encoding, byte[] payload, String language, String description, int count) {
        // data goes to the base field while payload is held separately. Both arrays are stored as
        // given.
        super(name, data, encoding);
        this.payload = payload;
        this.language = language;
        this.description = description;
        // count is stored unchecked, and nothing here limits its range.
        this.count = count;
    }
}
