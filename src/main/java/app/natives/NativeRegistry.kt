package app.natives

/** Per native wrapper class, a map of native handle -> number of wrappers sharing it (kept by their creators). */
object NativeRegistry {
    val handles = HashMap<Class<*>, Any>()
}
