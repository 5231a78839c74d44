/*
 * Declares one method, getFunctionDelegate, which returns a U6.c_2.
 */
package kotlin.jvm.internal;

public interface g_2 {

    U6.c_2 getFunctionDelegate();

}
