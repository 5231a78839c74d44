package app.popup

/** Popup callback: receives the popup it belongs to (the return value is ignored). */
typealias Callback = (Any?) -> Any?
