/*
 * Several two-argument functions share one class, and the kind fixed at construction picks one of
 * them. Each branch casts its untyped arguments, so pairing a kind with the wrong argument types
 * throws ClassCastException.
 */
package errors

import E7.h_2
import app.coroutines2.E0_2
import app.collections.w_2

// Two-argument callbacks; [kind] selects which one runs.
class ReducerFunction(val kind: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            // Kinds 0 and 1 run the same lookup and differ only in the index given to h_2; kind 0
            // returns the raw result.
            0 -> {
                val kClass = p1 as o7.c_2
                val list = p2 as List<*>
                val bestConstructor =
                    e8.a_2.m(kClass, e8.a_2.q(L7.a_2.a, list, true)!!, h_2(list, 0))
                bestConstructor
            }
            1 -> {
                val kClass = p1 as o7.c_2
                val list = p2 as List<*>
                val bestConstructor =
                    e8.a_2.m(kClass, e8.a_2.q(L7.a_2.a, list, true)!!, h_2(list, 1))
                // A found result is passed through j.a_2.g, and no result gives null.
                if (bestConstructor != null) j.a_2.g(bestConstructor) else null
            }
            2 -> {
                val str = p1 as String
                val elem = p2 as Y6.h_2
                // Joins the element strings: "" with a gives "a", then "a" with b gives "a, b".
                if (str.length == 0) elem.toString() else "$str, $elem"
            }
            3 -> {
                val ctx = p1 as Y6.j_2
                val elem = p2 as Y6.h_2
                val k = elem.key
                val rem = ctx.minusKey(k)
                // If nothing is left after elem's key is removed, elem stands alone. Otherwise any
                // entry under Y6.f_2.b is pulled out and placed outermost, ahead of elem and the
                // rest.
                if (rem === Y6.k.b) elem
                else {
                    val existing = rem[Y6.f_2.b]
                    if (existing == null) Y6.d_2(elem, rem)
                    else {
                        val newRem = rem.minusKey(Y6.f_2.b)
                        if (newRem === Y6.k.b) Y6.d_2(existing, elem)
                        else Y6.d_2(existing, Y6.d_2(elem, newRem))
                    }
                }
            }
            4 -> p1 as Boolean
            5 -> (p1 as Y6.j_2).plus(p2 as Y6.h_2)
            6 -> (p1 as Y6.j_2).plus(p2 as Y6.h_2)
            7 -> (p1 as Int) + 1
            8 -> {
                val elem = p2 as Y6.h_2
                if (elem is E0_2) {
                    // A non-Int accumulator counts as 1, so null with an E0_2 element gives 2; an
                    // accumulator of 0 returns the element itself.
                    val i = p1 as? Int ?: 1
                    if (i == 0) elem else i + 1
                } else p1
            }
            // Prefers p1, and p2 counts only if it is an E0_2.
            9 -> ((p1 as E0_2?) ?: (p2 as? E0_2))
            else -> p1 as w_2?
        }
    }
}
