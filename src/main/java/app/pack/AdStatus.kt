package app.pack

/**
 * Paid state of a pack. The names are the status strings of the pack list JSON.
 */
enum class AdStatus { FREE, AD, PAID, BOUGHT }
