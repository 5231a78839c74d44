/*
 * Holds ten int slots and a bitmask marking which were set; `copyFrom` merges only other's set
 * slots.
 */
package app.util.slots

class ValueSlots {
    fun copyFrom(other: ValueSlots) {
        (0 until 10).forEach {
            if ((1 shl it) and other.mask == 0)
                return@forEach
            setSlot(it, other.slots[it])
        }
    }
    var mask = 0

    val slots = IntArray(10)

    fun setSlot(index: Int, value: Int) {
        if (index !in slots.indices) return
        mask = mask or (1 shl index)
        slots[index] = value
    }

    fun getSlotOrMax(): Int {
        // 16 is bit 4, so slot 4 is returned only once set; otherwise 65535.
        slots[4].takeIf { mask.and(16) != 0 }?.also { return it }
        return 65535
    }
}
