package app.analytics

import android.content.Context
import android.os.Build
import android.util.JsonReader
import android.util.JsonToken
import androidx.datastore.preferences.protobuf.w0_2
import app.billing.PackCatalog
import app.core2.ScopedStateMap
import app.pack.AdStatus
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.calnebex.ralnovik.RalnoVik
import com.calnebex.ralnovik.ext.Pack
import fragment.Operation
import fragment.OperationState
import id3.TagValues
import panels.PanelViews
import settings.ServiceSettings
import timing.ServiceClock
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor chosen sets kind and the payload type: 0 is a MeasurementService, 2 an
 * Operation, 3 TagValues, and 4 a ConcurrentHashMap of packs keyed by name. The Int constructor
 * leaves payload null. The methods below cast payload to one of these types and fail if the kind
 * is different.
 */
abstract class BasePackHandler : MeasurementScope {

    @JvmField
    val kind: Int

    @JvmField
    var payload: Any? = null

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(service: MeasurementService) {
        kind = 0
        com.google.android.gms.common.internal.B_2.h(service)
        payload = service
    }

    constructor(values: TagValues) {
        kind = 3
        payload = values
    }

    constructor() {
        kind = 4
        payload = ConcurrentHashMap<String, Pack>()
    }

    constructor(operation: Operation) {
        kind = 2
        payload = operation
    }

    abstract fun getName(): String

    @Throws(IOException::class)
    abstract fun parseStyles(context: Context, name: String): ScopedStateMap?
    abstract fun onCallback(styles: PanelViews)

    /**
     * None of the MeasurementScope accessors is available here; each one throws
     * NullPointerException.
     */
    override fun getEventLogger(): EventLogger {
        throw NullPointerException()
    }

    override fun getScheduler(): WorkScheduler {
        throw NullPointerException()
    }

    override fun getClock(): ServiceClock {
        throw NullPointerException()
    }

    override fun getSettings(): ServiceSettings {
        throw NullPointerException()
    }

    override fun getContext(): Context {
        throw NullPointerException()
    }

    fun storePack(styleName: String, pack: Pack, styles: ScopedStateMap) {
        var changed = false
        val uniqueStyle = styles.getOrCreateState(styleName, styles, this)
        val packName = pack.name
        // The pack is added to the inner state and stored only when the outer state accepts its
        // name.
        if (uniqueStyle.enqueue(packName)) {
            styles.getOrCreateState(styleName, styles.inner, this)
                .enqueue(packName)
            changed = true
        }
        if (changed && pack.state.status == AdStatus.PAID) {
            RalnoVik.appContext
            w0_2.i().a(pack.midFileLazy.value)
        }
        if (changed) {
            @Suppress("UNCHECKED_CAST")
            val packMap = payload as ConcurrentHashMap<String, Pack>
            // Both branches keep the first pack stored under a name and never replace it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                packMap.putIfAbsent(packName, pack)
            } else {
                if (!packMap.containsKey(packName)) {
                    packMap[packName] = pack
                }
            }
        }
    }

    fun isViewHidden(): Boolean {
        val operation = payload as Operation
        val view = operation.fragment.view
        // A fragment with no view has a null state. The result is false only when the two states
        // differ and one of them is VISIBLE.
        val state = if (view != null) OperationState.Companion.from(view) else null
        val finalState = operation.finalState
        if (state != finalState) {
            val visible = OperationState.VISIBLE
            if (state == visible || finalState == visible) {
                return false
            }
        }
        return true
    }

    @Throws(IOException::class)
    fun readPackArray(context: Context, reader: JsonReader, styles: ScopedStateMap): JsonToken {
        // Field names are not checked, only their order: style name, an optional "span", then the
        // array. Inside each pack the order is file name, srcID, status, and an optional
        // "dd.MM.yy" date. A pack that fails to parse is recorded and skipped.
        reader.beginObject()
        var packToken: JsonToken

        reader.nextName()
        val styleName = reader.nextString()
        val uniqueStyle = styles.getOrCreateState(styleName, styles, this)
        if (reader.nextName() == "span") {
            uniqueStyle.limit = reader.nextInt()
            reader.nextName()
        }
        reader.beginArray()
        packToken = reader.peek()
        while (packToken != JsonToken.END_ARRAY) {
            reader.beginObject()
            val pack: Pack? = try {
                reader.nextName()
                val fileName = reader.nextString()
                reader.nextName()
                val srcID = reader.nextInt()
                reader.nextName()
                val statusStr = reader.nextString()
                val status = AdStatus.valueOf(statusStr)
                Pack(fileName, styleName, srcID, status)
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                null
            }
            if (pack != null) {
                pack.updatePurchaseState(context)
                storePack(styleName, pack, styles)
                packToken = reader.peek()
                if (JsonToken.NAME == packToken) {
                    reader.nextName()
                    try {
                        pack.date = SimpleDateFormat("dd.MM.yy", Locale.ENGLISH)
                            .parse(reader.nextString())
                    } catch (ex: ParseException) {
                        FirebaseCrashlytics.getInstance().recordException(ex)
                    }
                }
            }
            reader.endObject()
            packToken = reader.peek()
        }
        reader.endArray()
        reader.endObject()
        packToken = reader.peek()
        // The token after the closing object is returned so the caller can decide whether another
        // style follows.
        return packToken
    }

    @Synchronized
    fun loadPackBase(context: Context) {
        val packBaseFile = File(context.filesDir, "PackBase.json")
        val content: String?
        if (packBaseFile.exists()) {
            content = FileReader(packBaseFile)
                .use { it.readText() }
        } else {
            content = null
        }
        // A missing or empty file leaves the current pack set in place.
        val text = content
            ?.takeIf { it.isNotEmpty() }
        if (text != null) {
            val set = parseStyles(context, text)
            if (set == null) {
                // An unparsable file is deleted so later loads do not try it again.
                packBaseFile.delete()
            } else {
                // The new set takes over the old listener before replacing the old set. The
                // listener then runs once.
                set.adoptListener(PackCatalog.packSet.listener)
                PackCatalog.packSet = set
                set.listener.run()
            }
        }
    }

    fun refreshPacks() {
        val scheduler = (payload as MeasurementService).scheduler
        // This method is only valid for kind 0, and it must run on the scheduler's worker thread.
        MeasurementService.checkInitialized(scheduler)
        scheduler.checkOnWorkerThread()
    }

    override fun toString(): String {
        // Only kind 3 has its own text. All other kinds use the default toString.
        return when (kind) {
            3 -> {
                StringBuffer("{ID3Tag. ").append("values: " + (payload as TagValues)).append(" }").toString()
            }

            else -> {
                super.toString()
            }
        }
    }
}
