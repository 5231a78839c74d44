/*
 * Holds five untyped slots whose meaning depends on which constructor built the object, and each
 * method casts the slots it uses, so calling it on an object built by another constructor fails
 * with a ClassCastException. Built from a ComponentDefinition, it checks each request against the
 * dependency sets that component declared and passes allowed ones on to the parent container,
 * throwing DependencyException otherwise. Built with no arguments, it reads two length-prefixed
 * byte blocks from an asset and releases a latch when done. Built from a map, it stores saved
 * values and pushes each update to flows registered under the same key; with all five slots set
 * directly, it builds and dispatches transport events.
 */
package container

import android.content.Context
import android.content.res.AssetManager

import callbacks.SavedStateCallback

import com.facebook.appevents.n_2

import eventapi.OutgoingEvent
import eventapi.PayloadEncoding
import eventapi.PayloadTransformer
import eventapi.ScheduleCallback

import events.EventPublisher

import flow.FlowState
import flow.MutableFlow

import inject.ProviderType

import java.io.IOException
import java.io.InputStream
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

import maps.MapUtils

import platform.ContextPlatform
import platform.RuntimePlatform

import scheduling.DefaultScheduler
import scheduling.Scheduler

import stream.BufferedInput
import stream.ByteBlock
import stream.InputSource
import stream.ReadTimeout

import tasks.DispatchRunnable

import transport.EncodedPayload
import transport.EventBuilder
import transport.EventRecord
import transport.EventRuntime
import transport.TransportContext

import util.Closeables

/**
 * Serves several unrelated uses; what the five slots hold depends on the constructor used.
 */
class DependencyContainer : ComponentContainer {


    /* ===================== COMMON ===================== */

    @JvmField val allowedDirect: Any?              // allowed direct dependencies | loaded flag | transport context | saved values
    @JvmField val allowedProviders: Any?           // allowed provider dependencies | read latch | transport name | state flows
    @JvmField var allowedDeferred: Any? = null     // allowed deferred dependencies | public suffix bytes | payload encoding | state flows
    /**
     * Stays null after the no-argument constructor until loadLookupTables succeeds.
     */
    @JvmField var allowedSets: Any? = null         // allowed set dependencies | exception bytes | payload transformer | state flows
    @JvmField val delegate: Any?                   // parent container | asset name | transport runtime | saved state callback

    constructor(allowedDirect: Any?, allowedProviders: Any?, allowedDeferred: Any?, allowedSets: Any?, delegate: Any?) {
        this.allowedDirect = allowedDirect
        this.allowedProviders = allowedProviders
        this.allowedDeferred = allowedDeferred
        this.allowedSets = allowedSets
        this.delegate = delegate
    }

    /* ===================== COMPONENT CONTAINER ===================== */

    constructor(component: ComponentDefinition,
                parent: ComponentContainer) {
        // Every declaration goes into exactly one of these five sets, chosen by its injection and
        // type values.
        val directDeps = HashSet<Dependency>()
        val providerDeps = HashSet<Dependency>()
        val deferredDeps = HashSet<Dependency>()
        val directSetDeps = HashSet<Dependency>()
        val providerSetDeps = HashSet<Dependency>()
        for (declaration in component.dependencies as Set<DependencyDeclaration>) {
            // Injection 0 is a direct request, where type 2 means a set, so injection 0 with type
            // 2 goes to directSetDeps.
            if (declaration.injection == 0) {
                val dependency: Dependency = declaration.target
                val type = declaration.type
                if (type == 2) {
                    directSetDeps.add(dependency)
                } else {
                    directDeps.add(dependency)
                }
            } else {
                val injection = declaration.injection
                val dependency2: Dependency = declaration.target
                // Injection 2 goes to the deferred set whatever its type; any other nonzero
                // injection is a provider, split by type as above, so injection 1 with type 2 goes
                // to providerSetDeps.
                if (injection == 2) {
                    deferredDeps.add(dependency2)
                } else if (declaration.type == 2) {
                    providerSetDeps.add(dependency2)
                } else {
                    providerDeps.add(dependency2)
                }
            }
        }
        // A component that publishes events may always request EventPublisher directly, so get
        // passes its check for that class.
        if (!component.publishedEvents.isEmpty()) {
            directDeps.add(Dependency.of(EventPublisher::class.java))
        }
        // Wrapped read-only so the allowed sets cannot change after construction.
        this.allowedDirect = Collections.unmodifiableSet(directDeps)
        this.allowedProviders = Collections.unmodifiableSet(providerDeps)
        this.allowedDeferred = Collections.unmodifiableSet(deferredDeps)
        this.allowedSets = Collections.unmodifiableSet(directSetDeps)
        Collections.unmodifiableSet(providerSetDeps)
        this.delegate = parent
    }

    override fun get(component: Class<*>): Any? {
        // Undeclared classes are rejected before the parent is asked, so the parent is never
        // consulted for them.
        if (!(allowedDirect as Set<Dependency>).contains(Dependency.of(component))) {
            throw DependencyException("Attempting to request an undeclared dependency " + component + ".")
        }
        val value = (delegate as ComponentContainer).get(component)
        if (component != EventPublisher::class.java) {
            return value
        }
        val publisher = value as EventPublisher
        return ProviderWrapper()
    }

    override fun getDependency(dependency: Dependency): Any? {
        // Checks the same direct set as get, but returns the parent's value without the
        // EventPublisher special case.
        if (!(allowedDirect as Set<Dependency>).contains(dependency)) {
            throw DependencyException("Attempting to request an undeclared dependency " + dependency + ".")
        }
        return (delegate as ComponentContainer).getDependency(dependency)
    }

    override fun getDeferred(dependency: Dependency): DeferredType? {
        // Only dependencies declared with injection 2 pass this check.
        if (!(allowedDeferred as Set<Dependency>).contains(dependency)) {
            throw DependencyException("Attempting to request an undeclared dependency Deferred<" + dependency + ">.")
        }
        return (delegate as ComponentContainer).getDeferred(dependency)
    }

    override fun getProvider(component: Class<*>): ProviderType? {
        // Converts the class and applies the same provider check as getProviderFor.
        return getProviderFor(Dependency.of(component))
    }

    override fun getProviderFor(dependency: Dependency): ProviderType? {
        if (!(allowedProviders as Set<Dependency>).contains(dependency)) {
            throw DependencyException("Attempting to request an undeclared dependency Provider<" + dependency + ">.")
        }
        return (delegate as ComponentContainer).getProviderFor(dependency)
    }

    override fun getSetOf(dependency: Dependency): Set<*>? {
        // Only direct set declarations (injection 0, type 2) are in this set; provider set
        // declarations are not checked here.
        if (!(allowedSets as Set<Dependency>).contains(dependency)) {
            throw DependencyException("Attempting to request an undeclared dependency Set<" + dependency + ">.")
        }
        return (delegate as ComponentContainer).getSetOf(dependency)
    }

    override fun getDeferredFor(component: Class<*>): DeferredType? {
        return getDeferred(Dependency.of(component))
    }

    /**
     * Unlike the other class-based lookups, this one does not override an interface method.
     */
    fun getSetFor(component: Class<*>): Set<*>? {
        return getSetOf(Dependency.of(component))
    }

    constructor() {
        // Set up for loadLookupTables: the latch starts at one and is released exactly once per
        // load attempt, and the delegate holds the asset name that openAssetReader opens.
        allowedDirect = AtomicBoolean(false)
        allowedProviders = CountDownLatch(1)
        delegate = "PublicSuffixDatabase.list"
    }

    constructor(initialState: Map<String, Any?>) {
        // Copies the initial state; the two flow maps start empty.
        this.allowedDirect = MapUtils.toMutableMap(initialState)
        this.allowedProviders = LinkedHashMap<Any?, Any?>()
        this.allowedDeferred = LinkedHashMap<Any?, Any?>()
        this.allowedSets = LinkedHashMap<Any?, Any?>()
        this.delegate = SavedStateCallback(this, 3)
    }

    // ===================== HELPER =====================
    @Throws(IOException::class)
    fun openAssetReader(): InputSource {
        val platform = RuntimePlatform.current
        var context: Context? = null
        // A current platform that is not a ContextPlatform fails this cast with a
        // ClassCastException rather than an IOException.
        val contextPlatform: ContextPlatform? = if (platform != null) platform as ContextPlatform else null
        if (contextPlatform != null) {
            context = contextPlatform.applicationContext()
        }
        // A missing platform, context or AssetManager all end in the same IOException below.
        if (context != null) {
            val assets: AssetManager? = context.assets
            if (assets != null) {
                val inputStream: InputStream = assets.open(delegate as String)
                return InputSource(inputStream, ReadTimeout())
            }
        }
        throw IOException("Platform applicationContext not initialized")
    }

    // ===================== LOAD TABLES METHOD =====================
    @Throws(IOException::class)
    fun loadLookupTables() {
        try {
            // If opening the asset throws, the finally block still releases the latch and both
            // table slots stay null.
            val source: BufferedInput = n_2.c(openAssetReader())
            val publicSuffixBytes: ByteBlock
            val exceptionBytes: ByteBlock
            try {
                // Each block is preceded by its length as an int, and the order is fixed: the
                // public suffix block first, then the exception block.
                publicSuffixBytes = source.readByteBlock(source.readInt())
                exceptionBytes = source.readByteBlock(source.readInt())
            } catch (th: Throwable) {
                // On a read failure the source is closed together with the pending throwable,
                // which is then rethrown.
                Closeables.closeFinally(source, th)
                throw th
            }
            source.close()
            // Both tables are published together under the object's lock, so a reader holding the
            // same lock sees neither or both.
            synchronized(this) {
                this.allowedDeferred = publicSuffixBytes
                this.allowedSets = exceptionBytes
            }
        } finally {
            (allowedProviders as CountDownLatch).countDown()
        }
    }

    // ===================== STATE/DATA INJECTION/LOAD METHODS =====================
    fun send(event: OutgoingEvent, callback: ScheduleCallback) {
        // Uses the slots as set by the five-argument constructor; a missing transport name or
        // transformer throws a NullPointerException before anything is built, while a null
        // encoding is passed on.
        val runtime = delegate as EventRuntime
        val context = allowedDirect as TransportContext
        val transportName = this.allowedProviders as String?
        if (transportName == null) {
            throw NullPointerException("Null transportName")
        } else {
            val transformer = this.allowedSets as PayloadTransformer?
            if (transformer == null) {
                throw NullPointerException("Null transformer")
            } else {
                val encoding = this.allowedDeferred as PayloadEncoding?
                val scheduler: Scheduler = runtime.scheduler
                // The stored context is not modified; a copy carrying the event's priority is
                // dispatched instead.
                val prioritized: TransportContext = context.withPriority(event.priority)
                val builder = EventBuilder()
                builder.metadata = HashMap()
                // Two clocks from the runtime are read: one for the event time and one for the
                // uptime.
                builder.eventMillis = runtime.eventClock.currentTime()
                builder.uptimeMillis = runtime.uptimeClock.currentTime()
                builder.transportName = transportName
                // The payload is converted by the transformer, and the result must be a ByteArray
                // or null.
                builder.encodedPayload = EncodedPayload(encoding, transformer.apply(event.payload) as ByteArray?)
                builder.code = null
                val record: EventRecord = builder.build()
                // The scheduler must be a DefaultScheduler; the record is dispatched on its
                // executor rather than on the calling thread.
                val defaultScheduler = scheduler as DefaultScheduler
                defaultScheduler.executor.execute(DispatchRunnable(defaultScheduler, prioritized, callback, record, 4))
            }
        }
    }

    /**
     * The value is always stored, then both flow maps are checked for the same key. For example,
     * putState("a", 5) with a flow under "a" only in allowedDeferred stores 5 and sets that one
     * flow to 5, while a key with no flows only updates the stored values.
     */
    fun putState(key: String, data: Any?) {
        (allowedDirect as LinkedHashMap<String, Any?>).put(key, data)
        val flow = (allowedDeferred as LinkedHashMap<String, MutableFlow?>).get(key)
        if (flow != null) {
            (flow as FlowState).setValue(data)
        }
        val savedFlow = (allowedSets as LinkedHashMap<String, MutableFlow?>).get(key)
        if (savedFlow != null) {
            (savedFlow as FlowState).setValue(data)
        }
    }
}
