package com.calnebex.ralnovik.components.launchpad

/**
 * Frame-delta clock for the animated views: each elapsedMillis() returns the milliseconds since the
 * previous call. The first call after a reset (lastNanos = -1) returns 0.
 */
class ElapsedTimer {
    @JvmField
    var lastNanos: Double = -1.0

    fun elapsedMillis(): Double {
        val now = System.nanoTime().toDouble()
        val elapsed = if (lastNanos < 0) 0.0 else (now - lastNanos) / 1_000_000.0
        lastNanos = now
        return elapsed
    }
}
