/*
 * Builds a fresh object on every invoke, picked by the integer g. Values 0 through 16 each select
 * their own class, and any other value, negative or above 16, falls through to op.
 */
package L6

// Creates the instance selected by g.
class zo(val h: Ao, val g: Int) :
    kotlin.jvm.internal.Lambda<Any?>(0), Function0<Any?> {

    override fun invoke(): Any? = when (g) {
        0 -> Mo()
        1 -> No()
        2 -> Oo()
        3 -> So()
        4 -> To()
        5 -> Uo()
        6 -> Xo()
        7 -> Yo()
        8 -> Zo()
        9 -> cp()
        10 -> dp()
        11 -> ep()
        12 -> hp()
        13 -> ip()
        14 -> jp_2()
        15 -> mp()
        16 -> np()
        else -> op()
    }
}
