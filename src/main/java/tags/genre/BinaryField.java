package tags.genre;

public abstract class BinaryField {
    public final String name;

    public final byte[] data;

    /**Constructor.
     * @param n: [name of the fields]
     * @param dt: [field's binary data]
     * 
     **/
    public BinaryField(String n, byte[] dt) {
        this.name = n;
        // The array is kept as given, so the caller and this field share it.
        this.data = dt;
    }

}
