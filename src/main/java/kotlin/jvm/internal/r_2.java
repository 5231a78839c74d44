package kotlin.jvm.internal;

/**
 * Property reference with no receiver that passes its flag argument on, where o_2 fixes it at 0;
 * computeReflected returns the object itself.
 */
public final class r_2 extends t_2 implements o7.m_2 {
    public r_2(Class owner, String name, String signature, int i) {
        super(c_2.NO_RECEIVER, owner, name, signature, i);
    }

    public final o7.b_2 computeReflected() {
        z_2.a.getClass();
        return this;
    }

    public final void getGetter() {
        ((o7.m_2) getReflected()).getGetter();
    }

    public final Object invoke(Object obj) {
        // Runs getGetter, then throws, so no value is ever returned.
        getGetter();
        throw null;
    }
}
