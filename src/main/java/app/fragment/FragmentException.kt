package app.fragment

import fragment.Fragment

/**
 * Base for fragment errors that keeps the offending fragment.
 */
abstract class FragmentException(
     val fragment: Fragment,
     message: String,
) : RuntimeException(message)
