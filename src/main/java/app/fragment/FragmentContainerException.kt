package app.fragment

import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Also carries the container the fragment was being added to, next to the fragment held by the
 * base class.
 */
class FragmentContainerException : FragmentException {
    val container: ViewGroup

    /**
     * [kind] 1 reports a container that is not a FragmentContainerView; any other value
     * reports use of the <fragment> tag.
     */
    constructor(
        fragment: Fragment,
        container: ViewGroup,
        kind: Int,
    ) : super(
        fragment,
        if (kind == 1) {
            "Attempting to add fragment $fragment to container $container which is not a " +
                "FragmentContainerView"
        } else {
            "Attempting to use <fragment> tag to add fragment $fragment to container $container"
        }
    ) {
        this.container = container
    }
}
