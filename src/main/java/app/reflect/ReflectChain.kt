/*
 * Runs a fixed four-step reflective call chain through AppUtils.invokeMethod, passing each step's
 * result on as input to the next. A null result at any step ends the chain with null. CrashGuard
 * can skip the whole call and also absorbs any thrown error, which likewise yields null.
 */
package app.reflect

import app.core2.AppUtils
import guard.CrashGuard
import java.lang.reflect.Method
import java.util.ArrayList

class ReflectChain(
    val rootClass: Class<*>,
    val valueClass: Class<*>,
    val firstMethod: Method,
    val secondMethod: Method,
    val thirdMethod: Method,
    val finalMethod: Method
) {

    // Calls the static first method, then passes each result through the next method; stops with null at the first null result.
    fun invokeChain(productType: ProductType?, list: ArrayList<*>?): Any? {
        if (CrashGuard.isCrashing(this)) return null
        try {
            val obj = AppUtils.invokeMethod(this.firstMethod, this.rootClass, null as Any?)
            if (obj == null) return null
            // A null productType throws here, after firstMethod has already run. The catch block
            // turns that into a null result.
            val invokeMethod = AppUtils.invokeMethod(this.secondMethod, this.valueClass, obj, productType!!.type)
                ?: return null
            val invokeMethod2 =
                AppUtils.invokeMethod(this.thirdMethod, this.valueClass, invokeMethod, list)
                    ?: return null
            return AppUtils.invokeMethod(this.finalMethod, this.valueClass, invokeMethod2)
        } catch (e: Throwable) {
            CrashGuard.handleThrowable(this, e)
            return null
        }
    }

    companion object {
        /**
         * Shared holder that starts as null.
         */
        var instance: ReflectChain? = null
        val reflector = Helper()
    }
}
