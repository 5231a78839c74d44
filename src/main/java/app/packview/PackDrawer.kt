package app.packview

import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.calnebex.ralnovik.components.packview.PackView
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

class PackDrawer(@JvmField val owner: Any, @JvmField val kind: Int) : Function2<Any, Any, Any?> {

    @OptIn(InternalCoroutinesApi::class)
    override fun invoke(p1: Any, p2: Any): Any? {
        val result = Unit

        var match: Any? = null

        when (this.kind) {
            0 -> {
                val packView = this.owner as PackView

                val canvas = p1 as Canvas
                val rect = p2 as RectF
                // Each draw turns the spinner 5 degrees, so one full turn takes 72 frames.
                // invalidate() then requests the next frame, so it keeps spinning while this is
                // drawn.
                packView.animProgress += 5.0f
                canvas.rotate(packView.animProgress, rect.centerX(), rect.centerY())
                // Radius is a fixed share of the width: a 70 px wide rect gives 20 px.
                canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 3.5f, packView.scanPaint)
                packView.invalidate()

                return result
            }

            1 -> {
                val drawable: Drawable = this.owner as Drawable

                val canvas = p1 as Canvas
                val rect = p2 as RectF
                // The drawable's bounds are set from the rect, rounded to whole pixels, before
                // every draw.
                rect.round(drawable.bounds)
                drawable.draw(canvas)

                return result
            }

            2 -> {
                val charArray = this.owner as CharArray
                val other = p1 as CharSequence
                val startIndex = p2 as Int

                // Result is (index, 1) for the first char from the array at or after startIndex,
                // or null when none occurs.
                val index = other.indexOfAny(charArray, startIndex, false)
                if (index >= 0) {
                    match = Pair(index, 1)
                }

                return match
            }

            3 -> {
                val list = this.owner as List<String>
                val other = p1 as CharSequence
                val startIndex = p2 as Int
                var pair: Pair<Int, String>? = null

                val strings = list as Collection<String>

                // With one string, plain indexOf is used, and the match length is that string's
                // length.
                if (strings.size == 1) {
                    val first = strings.single()
                    val endIndex = other.indexOf(first, startIndex)
                    if (endIndex >= 0) {
                        pair = Pair(endIndex, first)
                    }
                } else {
                    // A negative start is clamped to 0. The loop runs up to length inclusive, so
                    // an empty string can match at the very end.
                    val offset = if (startIndex >= 0) startIndex else 0

                    if (other is String) {
                        for (index in offset..other.length) {
                            // At each position the first string in list order wins, not the
                            // longest, and matching is case-sensitive.
                            val found = strings.firstOrNull { it.regionMatches(0, other, index, it.length, false) }
                            if (found != null) {
                                pair = Pair(index, found)
                                break
                            }
                        }
                    } else {
                        for (index in offset..other.length) {
                            val found = strings.firstOrNull { it.regionMatches(0, other, index, it.length, false) }
                            if (found != null) {
                                pair = Pair(index, found)
                                break
                            }
                        }
                    }
                }

                if (pair != null) {
                    match = Pair(pair.first, pair.second.length)
                }

                return match
            }

/* cut from the build: a kind nothing in the app creates, on kotlinx.coroutines flow-collector types that are not present
            else -> {
                val collector = this.owner as x7.s_2
                var count = p1 as Int
                val element = p2 as CoroutineContext.Element

                val key = element.key
                val collectElement = collector.m[key]
                // For the Job key, walk up from the emitting job through y7.r_2 jobs until
                // reaching the collecting job or a job of another type.
                if (key === Job) {
                    val collectJob = collectElement as Job?
                    var job: Job? = element as Job
                    var emissionParent: Job? = null

                    // climb through scoped coroutines to the job that really emits
                    while (job != null) {
                        if (job === collectJob || job !is y7.r_2) {
                            emissionParent = job
                            break
                        }
                        val handle = t7.t0_2.c.get(job) as ChildHandle?
                        job = handle?.parent
                    }

                    // Emission is allowed only when that walk ends at the collecting job;
                    // otherwise this throws.
                    if (emissionParent !== collectJob) {
                        throw IllegalStateException(
                            ("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of $emissionParent, expected child of $collectJob.\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'")
                                .toString()
                        )
                    }

                    if (collectJob != null) {
                        count++
                    }
                } else if (element !== collectElement) {
                    // An element that differs from the one stored under its key drives the count
                    // to Int.MIN_VALUE, and later increments leave it negative.
                    count = Int.MIN_VALUE
                } else {
                    count++
                }

                return count
            }
*/
            else -> return result
        }
    }
}
