package app.ui4

/** Axis along which a [ScrollableContainer] lines up its children. */
enum class Orientation {
    HORIZONTAL,
    VERTICAL
}
