package app.observers

/** Observer of a changing value (e.g. the selected bottom-navigation index); also usable as a function. */
interface ValueObserver<T> : (T) -> Unit {
    fun onChanged(value: T)
}
