package app.pack.cache

/** Outcome of a pack update check. */
enum class LoadResult { SUCCESS, ERROR }
