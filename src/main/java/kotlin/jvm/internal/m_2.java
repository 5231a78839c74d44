package kotlin.jvm.internal;

/**
 * Abstract property reference whose computeReflected returns the object itself. getDelegate reads
 * from getReflected(), and invoke with no arguments returns get().
 */
public abstract class m_2 extends p_2 implements o7.h_2 {
    public m_2(Object receiver, Class owner, String name, String signature, int i) {
        super(receiver, owner, name, signature, i);
    }

    public o7.b_2 computeReflected() {
        z_2.a.getClass();
        return this;
    }

    public Object getDelegate() {
        return ((o7.h_2) getReflected()).getDelegate();
    }

    public o7.k getGetter() {
        ((o7.h_2) getReflected()).getGetter();
        return null;
    }

    public o7.g_2 getSetter() {
        ((o7.h_2) getReflected()).getSetter();
        return null;
    }

    public o7.j_2 getGetter_2() {
        // Runs the plain getter and then returns null; getSetter_2 follows the same pattern.
        getGetter();
        return null;
    }

    public o7.f_2 getSetter_2() {
        getSetter();
        return null;
    }

    public Object invoke() {
        return get();
    }
}
