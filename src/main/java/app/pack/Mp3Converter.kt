package app.pack

/** A native MP3 decoder that frees its native state in release(). */
interface Mp3Converter {
    fun release()
}
