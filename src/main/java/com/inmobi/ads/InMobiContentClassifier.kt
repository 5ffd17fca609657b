/*
 * Runs one text classification request from start to finish. It checks SDK initialization, the
 * remote configuration and foreground state, then cleans the input strings and hands a task to the
 * shared ClassificationQueue, which runs it now, queues it with a timer, or rejects it. An atomic
 * state moving IDLE→BUSY→IDLE allows one request per instance at a time. Every outcome is tracked
 * as an event on the calling thread and then posted to the main thread, where the BUSY→IDLE
 * transition decides whether the listener still hears it. destroy() moves the state to DESTROYED
 * so that late outcomes are dropped.
 */
package com.inmobi.ads

import android.os.SystemClock

import com.inmobi.media.AppForegroundTracker
import com.inmobi.media.ClassificationContext
import com.inmobi.media.ClassificationEventTracker
import com.inmobi.media.ClassificationFailure
import com.inmobi.media.ClassificationQueue
import com.inmobi.media.ClassificationResult
import com.inmobi.media.ClassificationSuccess
import com.inmobi.media.ClassificationTask
import com.inmobi.media.ClassifierState
import com.inmobi.media.ConfigRegistry
import com.inmobi.media.ContextStatus
import com.inmobi.media.EventReporter
import com.inmobi.media.IntelligenceInitializer
import com.inmobi.media.MainThreadRunner
import com.inmobi.media.ModelResourcesHolder
import com.inmobi.media.OnDeviceModelManager
import com.inmobi.media.SdkCoroutineScopes
import com.inmobi.media.TaxonomyResourceLoader
import com.inmobi.media.core.config.models.IntelligenceConfig
import com.inmobi.sdk.InMobiSdk

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.launch

/**
 * Classifies text content and reports the outcome to an [InMobiContentClassifierListener].
 */
class InMobiContentClassifier(
    listener: InMobiContentClassifierListener,
) {

    /**
     * Cleared by destroy(). The delivery methods read it on the main thread and return silently
     * when it is null.
     */
    internal val listenerRef = AtomicReference<InMobiContentClassifierListener?>(listener)

    /** Serializes classifier use so one callback never overlaps another. */
    private val state = AtomicReference(ClassifierState.IDLE)

    /**
     * Written when a request is accepted and read in notifyResult to compute success latency,
     * possibly on another thread; volatile makes the write visible there.
     */
    @Volatile
    private var classificationStartTime: Long = 0

    /**
     * Intelligence components are initialized eagerly only if the SDK is already up; isReady and
     * startClassification repeat the call later.
     */
    init {
        if (InMobiSdk.isSDKInitialized()) {
            IntelligenceInitializer.initialize()
        }
    }

    /**
     * Check if a model is ready to be used.
     *
     * @return true if a model is ready, false otherwise.
     */
    fun isReady(): Boolean {
        // Without an initialized SDK, nothing counts as ready and no model load is started.
        if (!InMobiSdk.isSDKInitialized()) {
            return false
        }

        IntelligenceInitializer.initialize()
        val config = ConfigRegistry.provider.getConfig(IntelligenceConfig::class.java).getFeatures().getContentClassifier()

        if (config.isOnDeviceModelEnabled()) {
            if (OnDeviceModelManager.isSupported.value) {
                // A load within the last 15 minutes counts as ready; otherwise a new load starts unless one is running.
                val isDownloading: Boolean =
                    if (!OnDeviceModelManager.isSupported.value) {
                        false
                    } else {
                        // Example: the last load finished at elapsed 1,000,000 ms and now is
                        // 1,600,000 ms. The difference is 600,000 < 900,000, so this counts as
                        // ready and no load starts. At 2,000,000 ms the difference is 1,000,000,
                        // so a new load starts and this branch does not report ready.
                        val inCooldown =
                            !OnDeviceModelManager.isLoading &&
                                OnDeviceModelManager.lastLoadedAtMillis > 0 &&
                                (SystemClock.elapsedRealtime() - OnDeviceModelManager.lastLoadedAtMillis) < 900000L
                        // A load is started only when the cooldown has expired and no load is
                        // already running.
                        if (!inCooldown &&
                            !OnDeviceModelManager.isLoading
                        ) {
                            OnDeviceModelManager.startLoading()
                        }
                        inCooldown
                    }

                if (isDownloading) {
                    return true
                }
            }
        }

        // Second route to readiness: taxonomy resources that are available, not loading, and
        // include the taxonomy JSON file.
        if (config.isTaxonomyResourcesEnabled()) {
            if (TaxonomyResourceLoader.isAvailable() &&
                !TaxonomyResourceLoader.isLoading
            ) {
                // Reading current may throw; runCatching turns that into null, so isReady returns
                // false instead of propagating the error.
                val resources = runCatching { ModelResourcesHolder.current }.getOrNull()
                if (resources != null) {
                    val buffer = resources.files
                    if (buffer != null && buffer.containsKey("InMobius-Taxon.resources.json")) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Classify the provided content.
     *
     * Null entries are skipped, every entry is cleaned up and cut to the configured length,
     * and entries that are not plain ASCII text with English letters or digits are dropped.
     *
     * @param content object containing a list of plain English text strings.
     */
    fun startClassification(content: InMobiContent?) {
        // The compare-and-set claims BUSY from IDLE. A second call while BUSY records a start
        // event and a concurrency failure (code 4), but leaves the state BUSY so the first
        // request's callback still arrives. A destroyed instance ignores the call.
        if (!state.compareAndSet(ClassifierState.IDLE, ClassifierState.BUSY)) {
            if (state.get() != ClassifierState.DESTROYED) {
                ClassificationEventTracker.track("ContentClassificationStart")
                notifyConcurrentCall()
            }
            return
        }

        // Set only after the state claim succeeds, so latency covers accepted requests only.
        classificationStartTime = SystemClock.elapsedRealtime()
        ClassificationEventTracker.track("ContentClassificationStart")

        // Each early failure below goes through notifyFailure, whose main-thread delivery moves
        // BUSY back to IDLE, so the instance can be used again after an error.
        if (!InMobiSdk.isSDKInitialized()) {
            notifyFailure(1, "InMobi SDK is not initialized. Call InMobiSdk.init() and wait for it to complete before calling classifyContent().")
            return
        }

        IntelligenceInitializer.initialize()
        val config = ConfigRegistry.provider.getConfig(IntelligenceConfig::class.java).getFeatures().getContentClassifier()
        if (!config.isEnabled()) {
            notifyFailure(
                2,
                "Content classification is not enabled for this app. Contact your InMobi account manager.",
            )
            return
        }
        if (!AppForegroundTracker.isInForeground.get()) {
            notifyFailure(6, "classifyContent() can only be called while the app is in the foreground.")
            return
        }

        // Example with maxItems 2 and content [null, "Hi", "héllo", "ok"]: the null is skipped
        // without counting, giving ["Hi", "héllo"]. "héllo" keeps its non-ASCII letter, fails
        // isSupportedText and is dropped, leaving ["Hi"].
        val sanitizedContent = sanitizeContentItems(
            content = content,
            maxItems = config.getInputLimits().getMaxItems(),
            maxCharsPerItem = config.getInputLimits().getMaxCharsPerItem(),
        )
        if (content == null || sanitizedContent == null) {
            notifyFailure(3, "No usable content. Provide at least one entry containing English letters or digits.")
            return
        }
        // Every task outcome, including a full-queue rejection, flows through notifyResult, so
        // tracking and main-thread delivery behave the same way.
        val callback: (ClassificationResult) -> Unit = { result ->
            notifyResult(result)
        }
        ClassificationQueue.prepare()
        val taskConfig = ConfigRegistry.provider.getConfig(IntelligenceConfig::class.java).getFeatures().getContentClassifier()
        val maxPending = taskConfig.getMaxPendingRequests()
        val task = ClassificationTask(this, content, sanitizedContent, callback, taskConfig.getRequestTimeoutMillis())
        // true: runs now, false: queued behind the active task, null: queue is full
        val startNow: Boolean? =
            synchronized(ClassificationQueue.lock) {
                // The queue is shared by all classifier instances; the lock makes the check of the
                // active slot and the claim of it one atomic step.
                if (ClassificationQueue.activeTask == null) {
                    ClassificationQueue.activeTask = task
                    true
                } else if (ClassificationQueue.pendingTasks.size < maxPending) {
                    ClassificationQueue.pendingTasks.addLast(task)
                    false
                } else {
                    null
                }
            }
        when (startNow) {
            true -> {
                task.queueTimeoutJob?.cancel()
                // The task runs on the classification scope, after the lock has been released.
                SdkCoroutineScopes.classificationScope.launch { task.execute() }
            }
            // A queued task gets a timer on the timer scope. The job is stored in the same field
            // that the immediate-start branch cancels.
            false -> task.queueTimeoutJob = SdkCoroutineScopes.timerScope.launch { task.awaitQueueTimeout() }
            // A full queue is reported through the task callback, so it is tracked as a failure
            // with details and clears BUSY when delivered.
            null -> callback(ClassificationFailure(4, "Too many classification requests are pending. Retry later."))
        }
    }

    fun classifyContent(content: InMobiContent?) {
        // Any throwable becomes failure 13. If the throw came after BUSY was claimed, delivery of
        // that failure resets the state to IDLE. If it came earlier, deliverFailure finds the
        // state not BUSY and stays silent.
        try {
            startClassification(content)
        } catch (_: Throwable) {
            notifyFailure(13, "An unexpected internal error occurred. Retry later.")
        }
    }

    /**
     * Releases this instance. A request still in flight is cancelled and its callback is suppressed.
     */
    fun destroy() {
        try {
            // getAndSet tells whether a request was in flight and makes repeated calls harmless.
            // After it, deliverResult and deliverFailure fail their BUSY→IDLE check and drop any
            // outcome already posted.
            val previousState = state.getAndSet(ClassifierState.DESTROYED)
            listenerRef.set(null)
            if (previousState == ClassifierState.BUSY) {
                // The cancellation event is reported only when ClassificationQueue.cancel returns
                // true for this instance.
                if (ClassificationQueue.cancel(this)) {
                    EventReporter.report(
                        "ContentClassificationFailure",
                        mutableMapOf(
                            "errorCode" to 2757.toShort(),
                        ),
                    )
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Reports a rejected overlapping call without touching the state, because BUSY belongs to the
     * running request; that is why delivery uses deliverFailureIfActive.
     */
    private fun notifyConcurrentCall() {
        ClassificationEventTracker.track(
            "ContentClassificationFailure",
            null,
            4,
            internalErrorCode = null,
        )
        MainThreadRunner.post {
            deliverFailureIfActive(
                4,
                "A classifyContent() call is already in progress on this classifier. Wait for its callback before calling again.",
            )
        }
    }

    /**
     * Tracking runs on the calling thread, with success latency measured from
     * classificationStartTime; only the listener call is posted to the main thread.
     */
    private fun notifyResult(result: ClassificationResult) {
        when (result) {
            is ClassificationSuccess ->
                ClassificationEventTracker.track(
                    "ContentClassificationSuccess",
                    result.details,
                    latencyMillis = SystemClock.elapsedRealtime() - classificationStartTime,
                )
            is ClassificationFailure ->
                ClassificationEventTracker.track(
                    "ContentClassificationFailure",
                    result.details,
                    result.errorCode,
                    internalErrorCode = result.internalErrorCode,
                )
        }
        MainThreadRunner.post { deliverResult(result) }
    }

    /**
     * Used for failures found before any task exists; the event uses no details and no internal
     * code.
     */
    private fun notifyFailure(errorId: Int, errorDesc: String) {
        ClassificationEventTracker.track(
            "ContentClassificationFailure",
            null,
            errorId,
            internalErrorCode = null,
        )
        MainThreadRunner.post { deliverFailure(errorId, errorDesc) }
    }

    private fun deliverResult(result: ClassificationResult) {
        // The state returns to IDLE before the listener runs, so a listener can start a new
        // classification from inside its callback. If the instance was destroyed or already reset,
        // the result is dropped.
        if (!state.compareAndSet(ClassifierState.BUSY, ClassifierState.IDLE)) {
            return
        }
        // A cleared listener still leaves the state IDLE.
        val delegate = listenerRef.get() ?: return
        // Exceptions thrown by the listener are caught and discarded, so the state change above
        // stands either way.
        try {
            when (result) {
                is ClassificationSuccess -> delegate.onClassificationSuccess(this, result.classification)
                is ClassificationFailure ->
                    delegate.onClassificationFailure(
                        this,
                        InMobiContentClassificationError(result.errorCode, result.message),
                    )
            }
        } catch (_: Throwable) {
        }
    }

    private fun deliverFailure(errorId: Int, errorDesc: String) {
        if (!state.compareAndSet(ClassifierState.BUSY, ClassifierState.IDLE)) {
            return
        }
        val registeredListener = listenerRef.get() ?: return
        try {
            registeredListener.onClassificationFailure(
                this,
                InMobiContentClassificationError(errorId, errorDesc),
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Unlike deliverFailure, this never changes the state, so it only checks that the instance has
     * not been destroyed.
     */
    private fun deliverFailureIfActive(errorId: Int, errorDesc: String) {
        if (state.get() == ClassifierState.DESTROYED) {
            return
        }
        val registeredListener = listenerRef.get() ?: return
        try {
            registeredListener.onClassificationFailure(
                this,
                InMobiContentClassificationError(errorId, errorDesc),
            )
        } catch (_: Throwable) {
        }
    }

    companion object {
        /**
         * Returns null for null content or when no item survives cleaning; the caller turns both
         * cases into failure 3.
         */
        private fun sanitizeContentItems(
            content: InMobiContent?,
            maxItems: Int,
            maxCharsPerItem: Int,
        ): List<String>? {
            content ?: return null
            val nonNullItems = ArrayList<String>()
            val iterator = content.content.iterator()
            // maxItems caps the non-null items collected, not the items inspected. With maxItems
            // of 0 or less, nothing is collected and the result is null.
            while (nonNullItems.size < maxItems && iterator.hasNext()) {
                val item = iterator.next() ?: continue
                nonNullItems.add(item)
            }
            val sanitizedItems = ArrayList<String>(nonNullItems.size)
            nonNullItems.forEach { item ->
                val sanitized = item.preparedText(maxCharsPerItem).takeIf { it.isSupportedText() }
                if (sanitized != null) {
                    sanitizedItems.add(sanitized)
                }
            }

            return sanitizedItems.takeIf { it.isNotEmpty() }
        }

        /**
         * Example: "--- !!" is rejected for having no ASCII letter or digit, and "abc é" is
         * rejected for its non-ASCII character. The loop returns at the first disallowed
         * character.
         */
        internal fun String.isSupportedText(): Boolean {
            if (isEmpty()) {
                return false
            }

            var hasEnglish = false
            forEach { character ->
                val allowedCharacter = character in ' '..'~' ||
                    character == '\t' ||
                    character == '\n' ||
                    character == '\r'
                if (!allowedCharacter) {
                    return false
                }

                if (character in 'a'..'z' ||
                    character in 'A'..'Z' ||
                    character in '0'..'9'
                ) {
                    hasEnglish = true
                }
            }

            return hasEnglish
        }

        /**
         * Builds a cleaned copy of at most maxChars UTF-16 units. It drops certain code points,
         * maps the listed quotes, dashes and the ellipsis to ASCII, and collapses whitespace runs
         * into one space with none at the start. It stops at the first piece that would exceed the
         * limit instead of cutting that piece.
         */
        internal fun String.preparedText(maxChars: Int): String {
            var hasEmittedContent = false
            var pendingSpace = false
            val sanitized =
                buildString {
                    // Every append passes through here. A multi-character replacement or a
                    // surrogate pair that would overflow ends the text instead of being split.
                    fun appendIfFits(value: String): Boolean {
                        if (length + value.length > maxChars) {
                            return false
                        }
                        append(value)
                        hasEmittedContent = true
                        pendingSpace = false
                        return true
                    }

                    var index = 0
                    while (index < this@preparedText.length) {
                        // Walking by code point keeps surrogate pairs whole; raw is the one- or
                        // two-character slice of the original.
                        val codePoint = this@preparedText.codePointAt(index)
                        index += Character.charCount(codePoint)
                        val raw = this@preparedText.substring(index - Character.charCount(codePoint), index)
                        if (shouldRemoveCodePoint(codePoint)) {
                            continue
                        }

                        val replacement =
                            when (codePoint) {
                                0x2018, 0x2019 -> "'"
                                0x201C, 0x201D -> "\""
                                0x2013, 0x2014 -> "-"
                                0x2026 -> "..."
                                else -> null
                            }
                        if (replacement != null) {
                            if (!appendIfFits(replacement)) {
                                break
                            }
                            continue
                        }

                        if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
                            // A space is emitted only after real content and once per run, because
                            // appendIfFits clears pendingSpace when content follows. Example: "  a
                            // \t b" becomes "a b".
                            if (hasEmittedContent && !pendingSpace) {
                                if (!appendIfFits(" ")) {
                                    break
                                }
                                pendingSpace = true
                            }
                            continue
                        }

                        if (!appendIfFits(raw)) {
                            break
                        }
                    }

                    // Example: "hi there" with maxChars 3 builds "hi " and stops at 't'; this step
                    // trims the result to "hi".
                    if (isNotEmpty() && last() == ' ') {
                        setLength(length - 1)
                    }
                }

            return sanitized
        }

        /**
         * Removes a fixed list of single code points and ranges, any non-ASCII character of type
         * OTHER_SYMBOL, and ISO control characters that are not whitespace. Tab, newline and
         * carriage return survive here and are later collapsed as whitespace.
         */
        private fun shouldRemoveCodePoint(codePoint: Int): Boolean =
            codePoint == 0x200D ||
                codePoint == 0xFE0E ||
                codePoint == 0xFE0F ||
                codePoint == 0x20E3 ||
                codePoint in 0xE0020..0xE007F ||
                codePoint == 0x200B ||
                codePoint == 0x200C ||
                codePoint == 0x2060 ||
                codePoint == 0xFEFF ||
                codePoint == 0x00AD ||
                codePoint in 0x1F3FB..0x1F3FF ||
                (
                    codePoint > 0x7F &&
                        Character.getType(codePoint) == Character.OTHER_SYMBOL.toInt()
                ) ||
                (
                    Character.isISOControl(codePoint) &&
                        !Character.isWhitespace(codePoint) &&
                        !Character.isSpaceChar(codePoint)
                )

        @JvmStatic
        fun resetContext() {
            // Clears the shared classification context.
            synchronized(ClassificationContext) {
                ClassificationContext.contextValues = LinkedHashMap()
                ClassificationContext.contextLabels = LinkedHashMap()
                ClassificationContext.status = ContextStatus.INITIAL
            }
        }
    }
}
