package a8

/** Listener of SliderRect (and ButtonsMenu): gets the new offset, a fraction of the width. */
fun interface OffsetListener {
    fun onOffsetChanged(offset: Float)
}
