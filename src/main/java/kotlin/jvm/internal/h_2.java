/*
 * Extends U6.c_2 with getArity, the reference's parameter count.
 */
package kotlin.jvm.internal;

public interface h_2 extends U6.c_2 {

    int getArity();

}
