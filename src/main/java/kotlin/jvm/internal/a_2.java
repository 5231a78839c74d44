/*
 * Describes a callable reference by receiver, owner class, name, signature, arity and flags, and
 * bases equality and hashing on all of these. getOwner and toString pass the stored data to z_2
 * and A_2 to build their results.
 */
package kotlin.jvm.internal;

import java.io.Serializable;

import app.pack.cache.PackLoader;

public class a_2 implements h_2, Serializable {
    protected final Object receiver;
    private final int arity;
    private final int flags;
    private final boolean isTopLevel;
    private final String name;
    private final Class owner;
    private final String signature;

    public a_2(int arity, Object receiver, Class owner, String name, String signature, int i) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.isTopLevel = false;
        this.arity = arity;
        // Only i shifted right by one is kept, so the lowest bit of i is dropped: i = 5 gives
        // flags 2.
        this.flags = i >> 1;
    }

    @Override
    public int getArity() {
        return this.arity;
    }

    public o7.d_2 getOwner() {
        Class cls = this.owner;
        // With no owner class there is nothing to describe, so the method returns null before it
        // reaches z_2.
        if (cls == null) {
            return null;
        }
        if (this.isTopLevel) {
            z_2.a.getClass();
            return new q_2(cls);
        }
        return z_2.a(cls);
    }

    public int hashCode() {
        Object obj = this.receiver;
        int hashCode = (obj != null ? obj.hashCode() : 0) * 31;
        Class cls = this.owner;
        // Each field is folded in with multiplier 31, a null receiver or owner counts as 0, and
        // isTopLevel adds 1231 or 1237. The hash covers every field that equals compares, so equal
        // objects get equal hashes.
        return ((PackLoader.hashMix(PackLoader.hashMix((hashCode + (cls != null ? cls.hashCode() : 0)) * 31, 31, this.name), 31, this.signature) + (this.isTopLevel ? 1231 : 1237)) * 31 + this.arity) * 31 + this.flags;
    }

    public String toString() {
        z_2.a.getClass();
        return A_2.a(this);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof a_2)) {
            return false;
        }
        a_2 other = (a_2) obj;
        // name and signature are compared through their own equals, so a null name or signature in
        // this object throws NullPointerException.
        return this.isTopLevel == other.isTopLevel && this.arity == other.arity && this.flags == other.flags && k.c(this.receiver, other.receiver) && k.c(this.owner, other.owner) && this.name.equals(other.name) && this.signature.equals(other.signature);
    }
}
