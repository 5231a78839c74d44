package app.ui

/** The name without its " (n)" clash counters (the regex RenameFileActivity keeps), so a new counter replaces them. */
fun Regex.removeCounter(name: String): String = replace(name, "")
