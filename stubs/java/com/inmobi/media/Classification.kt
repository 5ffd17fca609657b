/*
 * Plain stand-ins for the SDK's internal classification types, not the SDK. There is no model: a
 * task's classification is the cleaned text it was given. The queue runs one task at a time; when
 * a task ends or is cancelled, the next pending one starts. A pending task that waits past its
 * timeout leaves the queue with failure 5. Events go to the log.
 */
package com.inmobi.media

import android.util.Log

import com.inmobi.ads.InMobiContent
import com.inmobi.ads.InMobiContentClassifier

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

enum class ClassifierState { IDLE, BUSY, DESTROYED }

enum class ContextStatus { INITIAL }

sealed class ClassificationResult

class ClassificationSuccess(val classification: List<String>, val details: Map<String, Any>? = null) : ClassificationResult()

class ClassificationFailure(
    val errorCode: Int,
    val message: String,
    val details: Map<String, Any>? = null,
    val internalErrorCode: Int? = null,
) : ClassificationResult()

class ClassificationTask(
    val classifier: InMobiContentClassifier,
    val content: InMobiContent,
    val items: List<String>,
    val callback: (ClassificationResult) -> Unit,
    val timeoutMillis: Long,
) {
    var queueTimeoutJob: Job? = null

    fun execute() {
        callback(ClassificationSuccess(items))
        ClassificationQueue.startNext(this)
    }

    suspend fun awaitQueueTimeout() {
        delay(timeoutMillis)
        if (synchronized(ClassificationQueue.lock) { ClassificationQueue.pendingTasks.remove(this) }) {
            callback(ClassificationFailure(5, "The request waited too long in the queue."))
        }
    }
}

object ClassificationQueue {
    val lock = Any()
    var activeTask: ClassificationTask? = null
    val pendingTasks = ArrayDeque<ClassificationTask>()

    fun prepare() {}

    fun cancel(classifier: InMobiContentClassifier): Boolean {
        val active = synchronized(lock) {
            if (pendingTasks.removeAll { it.classifier === classifier }) return true
            activeTask?.takeIf { it.classifier === classifier }
        } ?: return false
        startNext(active)
        return true
    }

    /** Frees the slot of [done] and starts the first pending task in it. */
    fun startNext(done: ClassificationTask) {
        val next = synchronized(lock) {
            if (activeTask !== done) return
            activeTask = pendingTasks.removeFirstOrNull()
            activeTask
        } ?: return
        next.queueTimeoutJob?.cancel()
        SdkCoroutineScopes.classificationScope.launch { next.execute() }
    }
}

object ClassificationContext {
    var contextValues: MutableMap<String, Any?> = LinkedHashMap()
    var contextLabels: MutableMap<String, Any?> = LinkedHashMap()
    var status = ContextStatus.INITIAL
}

object ClassificationEventTracker {
    fun track(
        eventName: String,
        details: Map<String, Any>? = null,
        errorCode: Int? = null,
        internalErrorCode: Int? = null,
        latencyMillis: Long? = null,
    ) {
        EventReporter.report(
            eventName,
            mapOf("details" to details, "errorCode" to errorCode, "internalErrorCode" to internalErrorCode, "latency" to latencyMillis),
        )
    }
}

object EventReporter {
    fun report(eventName: String, values: Map<String, Any?>) {
        Log.d("InMobi", "$eventName $values")
    }
}
