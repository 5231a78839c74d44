package com.calnebex.core.ext

import kotlin.properties.ReadOnlyProperty

/**
 * Delegates for the app's hidden strings. Nothing decodes them here, so every one yields null and
 * the callers' null paths run.
 */
object StringDelegates {
    val lazyString: ReadOnlyProperty<Any?, String?> = ReadOnlyProperty { _, _ -> null }
    val lazyFormat: ReadOnlyProperty<Any?, String?> = ReadOnlyProperty { _, _ -> null }
}
