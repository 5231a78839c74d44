/*
 * Gathers the native functions of the app's sound engine into one Kotlin object, plus listener
 * sets and a few helpers around them. The views read and write it directly: RecyclerScroll reads
 * the selected pattern's iteration offset each frame, and VolumeRect sends its clamped volume. The
 * BPM time can only be set through setBpmTimeAndNotify. That function calls the native setter and
 * then tells each BpmListener in tickListeners.
 */
package com.calnebex.ralnovik.data

object Audio {

    // Kotlin callers write Audio.instance; Java callers Audio.INSTANCE
    val instance: Audio get() = this

    // Run when the selected effect changes (ClickHandler)
    val effectListeners = HashSet<Runnable>()

    // Property forms of the native getters, for Kotlin callers
    val selectedGroup: Int @JvmName("selectedGroupValue") get() = getSelectedGroup()
    val selectedPattern: Int @JvmName("selectedPatternValue") get() = getSelectedPattern()
    val selectedPage: Int @JvmName("selectedPageValue") get() = getSelectedPage()
    val selectedPatternState: Boolean @JvmName("selectedPatternStateValue") get() = getSelectedPatternState()
    val activePatternVolume: Float @JvmName("activePatternVolumeValue") get() = getActivePatternVolume()

    /**
     * Each external function binds to native code by its JVM name and signature, so renaming one,
     * changing its parameter types or moving the object changes the native symbol it needs.
     */
    external fun initialize()
    external fun playShot(pad: Int)
    external fun playSound(group: Int)
    external fun getPatternDurationMillis(state: Int): Int
    external fun getRecordState(): Boolean
    external fun getSelectedPage(): Int
    external fun setSelectedPattern(pattern: Int)
    external fun setSelectedGroup(group: Int)
    external fun getPadInternalState(pad: Int, selectedPattern: Int, selectedGroup: Int): Boolean
    external fun getPadRecordState(pad: Int, state: Int): Boolean
    external fun getSelectedPattern(): Int
    external fun getSelectedPatternState(): Boolean
    external fun getSelectedGroup(): Int
    external fun removeActivePattern()

    external fun getIteration(pattern: Int): Int
    external fun isPatternEmpty(pattern: Int): Boolean
    external fun isActivePatternEmpty(): Boolean
    external fun getActivePatternsCount(): Int
    external fun getActivePatternVolume(): Float
    /**
     * VolumeRect calls this on every drag step with its offset, a value between 0 and its
     * maxVolume.
     */
    external fun setActivePatternVolume(volume: Float)
    /**
     * RecyclerScroll multiplies this by its track length to place its dot, so values in 0..1 land
     * on the track.
     */
    external fun getIterationOffset(pattern: Int): Float
    external fun setActivePatternIteration(iteration: Float)
    external fun getCellIteration(pattern: Int): Int
    external fun getSoundSpeed(sound: Int): Float
    external fun setSoundSpeed(sound: Int, speed: Float)
    external fun getOffset(pattern: Int): Int
    external fun setPatternTime(pattern: Int, time: Int)
    external fun getPatternTime(pattern: Int): Int
    external fun getBPMTime(): Int
    external fun isActivePageEmpty(): Boolean
    external fun changeFxState(i: Int): Boolean
    external fun getFxState(index: Int): Boolean
    external fun getMaxPCM(): Int
    external fun getTick(): Int
    external fun resumeRecording()
    external fun pauseRecording()
    external fun showPatternEmptyTip(patternIndex: Int)
    external fun resumeSaving()
    external fun stopSaving()
    external fun pauseSaving()
    external fun startSaving(path: String): Boolean
    external fun isVoxExists(index: Int): Boolean
    external fun setVoxSelectedState(index: Int, state: Boolean)
    external fun stopVoice()
    external fun setEffectEnabled(enabled: Boolean)
    external fun setEffectParameter(x: Float, y: Float)
    external fun setEffectsState(state: Boolean)
    external fun setEffectIndex(index: Int)
    external fun getCurrentFilterX(): Float
    external fun getCurrentFilterY(): Float
    external fun isFXTouched(): Boolean
    external fun getCurrentFilterState(): Boolean
    external fun isSoundExists(pattern: Int, group: Int): Boolean
    external fun getSoundDurationMillis(position: Int, voiceId: Int): Int
    external fun stopVoiceRecord(state: Boolean)
    external fun startVoiceRecord(id: Int, targetRunnable: Runnable): Boolean
    external fun getVoiceOffset(id: Int): Float
    external fun getVoiceWaveValue(selectedRecordPattern: Int, i: Int): Short
    external fun setPadTouched(x: Int, y: Int): Boolean
    external fun shutdown()
    external fun getLastTouchedPattern(source: Int): Int
    external fun getPatternsTouchState(): Boolean
    external fun getPatternTouchState(id: Int): Boolean
    external fun setPadInternalState(x: Int, y: Int, z: Int): Boolean
    external fun isVoiceRecordExists(id: Int): Boolean
    external fun initVoiceWaves(id: Int)
    external fun saveVoicePattern(id: Int)
    external fun setPatternTouchState(id: Int, state: Boolean)
    external fun isProMode(): Boolean
    external fun setProMode(state: Boolean)

    /**
     * Private, so outside callers must go through setBpmTimeAndNotify and listeners are never
     * skipped.
     */
    private external fun setBPMTime(time: Int)
    private external fun getVoiceRecordStateNative(): Int

    fun setBpmTimeAndNotify(time: Int) {
        setBPMTime(time)
        // Listeners run after the native call returns, in unspecified HashSet order, and all
        // receive the same time; adding or removing a tick listener inside a callback can make
        // this loop throw ConcurrentModificationException.
        tickListeners.forEach { it.onBpmTimeChanged(time) }
    }

    val listeners = HashSet<Any>()
    /**
     * Adding the same listener twice registers it once; it keeps being called until it is removed
     * from this set.
     */
    val tickListeners = HashSet<BpmListener>()
    external fun isVoiceRecording(): Boolean
    external fun getPatternTactTime(): Int
    external fun initVisualizationQueue(queueLength: Int)
    external fun getDiagramPoint(index: Int): Int
    external fun getRecordOffset(): Float
}

/** Told the new BPM time whenever Audio.setBpmTimeAndNotify runs. */
fun interface BpmListener {
    /**
     * As a fun interface it can be built from a lambda, such as BpmListener { time -> ... }.
     */
    fun onBpmTimeChanged(time: Int)
}
