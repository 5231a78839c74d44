/*
 * Keeps a set of names and runs every listener on each addName call, even when the name is already
 * present.
 */
package com.calnebex.ralnovik.ext

import a2.StyleOwner

open class Style(
    val name: String,
    val owner: StyleOwner
) {

    val names = mutableSetOf<String>()

    val listeners = mutableSetOf<Runnable>()

    fun addName(name: String) {
        names.add(name)
        listeners.forEach {
            it.run()
        }
    }

}
