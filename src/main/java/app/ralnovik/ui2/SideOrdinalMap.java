/*
 * NONE gets no entry and keeps 0, so switches over Side send it to their default branch.
 */
package app.ralnovik.ui2;

// Maps each side's ordinal to its case number in switches over Side
public abstract class SideOrdinalMap {
    public static final int[] $SwitchMap$app$ralnovik$ui2$Side;

    static {
        int[] mapping = new int[Side.values().length];
        // Each entry has its own try, so a constant absent at run time leaves only its own slot at
        // 0.
        try {
            mapping[Side.LEFT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Side.RIGHT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Side.BOTTOM.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Side.TOP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$ralnovik$ui2$Side = mapping;
    }
}
