package kotlin.jvm.internal;

/**
 * Property reference with no receiver and flag 0, whose computeReflected returns the object
 * itself.
 */
public final class o_2 extends p_2 implements o7.i_2 {
    public o_2(Class owner, String name, String signature) {
        super(c_2.NO_RECEIVER, owner, name, signature, 0);
    }

    public final o7.b_2 computeReflected() {
        z_2.a.getClass();
        return this;
    }

    public final void getGetter() {
        ((o_2) (o7.i_2) getReflected()).getGetter();
    }

    public final Object invoke(Object obj) {
        // Runs getGetter, then throws, so this method never returns a value.
        getGetter();
        throw null;
    }
}
