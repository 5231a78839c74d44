package text

/** Text helpers for log lines. */
object StringUtils {
    /** Event names in logs: underscores read as spaces; null as "null". */
    @JvmStatic
    fun normalize(text: String?): String = text?.replace('_', ' ') ?: "null"
}
