package callbacks

import android.content.Context
import android.util.Log
import android.view.View
import androidx.datastore.preferences.protobuf.w0_2
/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
import bindings.PaidPackBinding
import cells.Cell
import collections.BaseCollection
import com.ironsource.sdk.controller.v_2
import com.ironsource.x8
*/
import com.calnebex.ralnovik.activities.AdLoadingActivity
import com.calnebex.ralnovik.activities.AdPack
import com.calnebex.ralnovik.activities.PaidPack
import com.calnebex.ralnovik.activities.PremiumActivity
import com.calnebex.ralnovik.activities.SaveAudioFileActivity
import com.calnebex.ralnovik.activities.SearchActivity
import com.calnebex.ralnovik.components.RenderPlayerItem
import com.calnebex.ralnovik.components.bottomSheet.PatternEditorSheet
import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet
import com.calnebex.ralnovik.components.packview.PackView
import com.calnebex.ralnovik.components.recycler.editor.PatternRecycler
import com.calnebex.core.CalnebexActivity
/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
import datastore.DataCorruptionException
import descriptors.Descriptor
import descriptors.DescriptorBuilder
import descriptors.DescriptorImpl
import descriptors.SerialKinds
import descriptorutil.Descriptors
import editor.EditorItem
import heartbeat.HeartBeatStorage
import indexed.IndexedLookup
import items.PackItem
import jobs.CancellableJob
import jobs.Completable
import jobs.CompletableJobImpl
import kotlin.jvm.internal.Ref
import lists.ListUtils
import migration.MigrateAction
import migration.MigrationKeys
import migration.ShouldRunMigration
import playback.Player
import preferences.MutablePrefs
import preferences.PrefKey
import prefsmigration.MigrationDefaults
import prefsmigration.SharedPrefsMigration
import serialinternal.GeneratedDescriptor
import serialinternal.StringSerialization
import serialinternal.TripleSerialization
import serializers.PolymorphicTypeSerializer
import sessions.SessionData
import sessions.SessionStore
import sources.PackSource
import startup.StartupCell
*/
import app.billing.AppPrefs
import app.ralnovik.views.PackViewHolder
import app.ui4.ViewDrawable
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref
import pattern.editor.MapCell
/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
import state.Schedulers
import storage.PreferencesStoreConfig
import tasks.PackViewUpdate
*/

/** Single-argument callback whose behaviour is selected by [kind], acting on the captured [target]. */
class DispatchLambda(
    val target: Any?,
    val kind: Int
) : (Any?) -> Any? {

/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
    /**
     * Selects kind 0 with the lock as target; the owner argument is never stored.
     */
    constructor(lock: SyncLock, owner: SyncLockOwner) : this(lock, 0)
*/
    /**
     * Kind 25 runs the block and returns its result, ignoring the argument.
     */
    constructor(block: () -> Any?) : this(block, 25)

    /**
     * Each kind casts target and arg to its own types; a mismatched pair throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? = when (kind) {
/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
        0 -> {
            val continuation = target as SyncLock
            val e = arg as Throwable
            // The throwable is only cast, never inspected; any failure releases the lock with a
            // null owner.
            continuation.unlock(null)
            Unit
        }

        1 -> {
            val corruptionHandler = target as SessionStore
            val error = arg as DataCorruptionException
            Log.w("FirebaseSessions", "CorruptionException in session data DataStore", error)
            // Corrupt session data is replaced by fresh data with a newly generated id instead of
            // failing the read.
            SessionData(corruptionHandler.idGenerator.generate(null), null, null)
        }

        2 -> {
            val serializer = target as PolymorphicTypeSerializer
            val buildClassSerialDescriptor = arg as DescriptorBuilder
            // Polymorphic layout: a "type" string element, then a contextual "value" element named
            // after the base class.
            DescriptorBuilder.element(buildClassSerialDescriptor, "type", StringSerialization.descriptor)
            DescriptorBuilder.element(
                buildClassSerialDescriptor,
                "value",
                Descriptors.build(
                    "kotlinx.serialization.Polymorphic<" + (serializer.baseClass as kotlin.jvm.internal.e_2).f() + '>',
                    SerialKinds.contextual,
                    arrayOf<Descriptor>()
                )
            )
            Unit
        }

        3 -> {
            val descriptor = target as DescriptorImpl
            val i = arg as Int
            // Renders element i as "name: serialName"; an index outside the element lists throws.
            descriptor.elementNames[i] + ": " + descriptor.elementDescriptors[i].serialName()
        }

        4 -> {
            val descriptor = target as GeneratedDescriptor
            val i = arg as Int
            descriptor.elementNames[i] + ": " + descriptor.getElementDescriptor(i).serialName()
        }

        5 -> {
            val serializer = target as TripleSerialization
            val buildClassSerialDescriptor2 = arg as DescriptorBuilder
            // Element order first, second, third fixes the encoded order of the triple.
            DescriptorBuilder.element(buildClassSerialDescriptor2, "first", serializer.first.descriptor)
            DescriptorBuilder.element(buildClassSerialDescriptor2, "second", serializer.second.descriptor)
            DescriptorBuilder.element(buildClassSerialDescriptor2, "third", serializer.third.descriptor)
            Unit
        }

        6 -> {
            val provideDataStore = target as PreferencesStoreConfig
            val context = arg as Context
            val sharedPreferencesName = provideDataStore.name
            val keysToMigrate = MigrationKeys.allKeys
            val shouldRunMigration = ShouldRunMigration(keysToMigrate, null)
            val migrate = MigrateAction(3, null)
            val defaultKeys = MigrationDefaults.allKeys
            // One migration from the shared preferences file named by the config, returned as a
            // single-item list.
            ListUtils.listOf(
                SharedPrefsMigration(context, sharedPreferencesName, defaultKeys, shouldRunMigration, migrate)
            )
        }
*/

        7 -> {
            val activity = target as AdLoadingActivity
            val rewarded = arg as Boolean
            if (rewarded) {
                System.currentTimeMillis()
                activity.dismissingCallback.run()
                // A false argument leaves the activity open; a true one cancels and clears the job
                // before finishing.
                activity.timerJob?.cancel()
                activity.timerJob = null
                activity.finish()
            }
            Unit
        }

        8 -> {
            val adPack = target as AdPack
            val rewarded = arg as Boolean
            if (rewarded) {
                adPack.dismissingCallback.run()
                adPack.resetViews()
            }
            Unit
        }

        9 -> {
            val paidPack = target as PaidPack
            val rewarded = arg as Boolean
            if (rewarded) {
                val currentTimeMillis = System.currentTimeMillis()
                // The purchase time is stored before the sell listener runs.
                AppPrefs.lastRewardTime.set(currentTimeMillis)
                paidPack.sellListener.run()
                paidPack.resetLayout()
            }
            Unit
        }

        10 -> {
            val binding = target as PackViewHolder
            val i = arg as Int
            val paidBinding = binding.packView
            // Progress reaches the pack view only while it has content; otherwise the value is
            // dropped.
            if (paidBinding.pack != null) {
                paidBinding.adCount = i
                paidBinding.postInvalidate()
            }
            Unit
        }

        11 -> {
            val premiumActivity = target as PremiumActivity
            val it = arg as View
            // Adds the top safe inset on every call, so repeated calls move the header further;
            // throws if no activity is current.
            premiumActivity.binding.header.y += CalnebexActivity.activeInstance!!.safeInsets().top
            Unit
        }

        12 -> {
            val job = target as CompletableJob
            if (arg as Boolean) {
                SaveAudioFileActivity.lastSaveTime = System.currentTimeMillis()
            }
            // The job completes whether or not the save succeeded; only success updates the last
            // save time.
            job.complete()
            Unit
        }

        13 -> {
            val activity = target as SearchActivity
            val view = arg as View

            if (!w0_2.q()) {
                activity.setBottomPadding(view.height)
            }

            Unit
        }

        14 -> {
            // The boolean is ignored: the referenced job is always cancelled and must already be
            // set.
            val jobRef = target as Ref.ObjectRef<*>
            (arg as Boolean)
            (jobRef.element as Job).cancel()
            Unit
        }

/* cut from the build: a kind on types that do not exist (sources.PackSource, items.PackItem)
        15 -> {
            val collection = target as Collection<PackSource>
            val item = arg as PackItem
            // True when no source is the same instance as the item's source; identity, not equals.
            collection.none { it === item.packSource }
        }
*/

/* cut from the build: an app kind whose members are missing (RenderPlayerItem has no bindFile; playback.Player does not exist)
        16 -> {
            RenderPlayerItem.bindFile(target as RenderPlayerItem, arg as Player)
            Unit
        }
*/

        17 -> {
            val collection = target as kotlin.collections.AbstractCollection<*>
            val item = arg
            // Guards against endless recursion when a collection contains itself.
            if (item === collection) "(this Collection)" else item.toString()
        }

        18 -> {
            val patternEditorSheet = target as PatternEditorSheet
            val item = arg
            patternEditorSheet.refreshPattern()
            Unit
        }

        19 -> {
            val voiceEditorSheet = target as VoiceEditorSheet
            val item = arg
            voiceEditorSheet.refreshVoice()
            Unit
        }

        20 -> {
            val packView = target as PackView
            val it = arg
            if (it != null) {
                packView.post(packView::invalidate)
            }
            // Redraws whether or not a player is present; a non-null player also posts an update
            // to the main thread.
            packView.postInvalidate()
            Unit
        }

/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
        21 -> {
            val storage = target as HeartBeatStorage
            val prefs = arg as MutablePrefs
            val countKey = HeartBeatStorage.countKey
            // Counts sets that still hold today's date, e.g. three with today and two without give
            // 3.
            var maxKey = 0L
            // Each stored date set keeps only today's entry; sets without it are removed.
            prefs.asMap()
                .filter {
                    (it.value is Set<*>)
                }
                .forEach {
                    val key = it.key as PrefKey<Set<String>>
                    val value = it.value as Set<String>
                    // Today's date is formatted per entry, so a run crossing midnight can compare
                    // entries against different days.
                    val dateNumber = storage.formatDate(System.currentTimeMillis())

                    if (value.contains(dateNumber)) {
                        prefs.set(key, setOf(dateNumber!!))
                        maxKey++
                    } else
                        prefs.remove(key)
                }

            // With no surviving sets the count key is removed rather than stored as zero.
            if (maxKey == 0L)
                prefs.remove(countKey)
            else
                prefs.set(countKey, maxKey)
            null
        }
*/

        22 -> {
            val cell = target as MapCell
            val clicked = arg as ViewDrawable
            cell.setExpanded(!cell.expanded)
            // The first step state mirrors the new expanded flag; tapping is cleared after the
            // toggle.
            cell.stepStates[0] = cell.expanded
            cell.setTapping(false)
            Unit
        }

/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
        23 -> {
            v_2.c(target as v_2, arg as x8)
        }

*/
        24 -> {
            val patternRecycler = target as PatternRecycler
            val it = arg as ViewDrawable
            patternRecycler.onPlusClick.invoke()
            Unit
        }

        25 -> {
            val block = target as () -> Any?
            block()
        }

/* cut from the build: an app kind whose members are missing (playback.Player does not exist)
        26 -> {
            val player = target as Player
            val it = arg as Player
            // Stops playback before clearing the callback; the argument is ignored.
            player.stop()
            player.callback = null
            Unit
        }
*/

        else -> {
            null // the library lookup kind (IndexedLookup) is cut: nothing in the app creates it
        }
    }
}
