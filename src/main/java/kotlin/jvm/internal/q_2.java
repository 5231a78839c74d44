package kotlin.jvm.internal;

/**
 * Wraps a Java Class and takes equality and hashing from that class; toString adds a note that
 * Kotlin reflection is not available.
 */
public final class q_2 implements d_2 {
    public final Class b;

    public q_2(Class cls) {
        // k.h gets the class under the label jClass before it is stored.
        k.h(cls, "jClass");
        this.b = cls;
    }

    public final Class a() {
        return this.b;
    }

    public final boolean equals(Object obj) {
        return (obj instanceof q_2) && k.c(this.b, ((q_2) obj).b);
    }

    public final int hashCode() {
        return this.b.hashCode();
    }

    public final String toString() {
        return this.b + " (Kotlin reflection is not available)";
    }
}
