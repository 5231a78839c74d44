package analytics

/** A screen that names itself in the analytics events of what is opened from it. */
interface Placement {
    fun placementName(): String
}
