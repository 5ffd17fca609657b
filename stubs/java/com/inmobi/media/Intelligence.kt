/*
 * Plain stand-ins for the SDK's internal intelligence services, not the SDK: one fixed
 * configuration, no on-device model and no taxonomy resources, an app taken as in the foreground
 * until told otherwise, two coroutine scopes on the default dispatcher, and posting to the main
 * looper.
 */
package com.inmobi.media

import android.os.Handler
import android.os.Looper

import com.inmobi.media.core.config.models.IntelligenceConfig

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object IntelligenceInitializer {
    fun initialize() {}
}

object ConfigRegistry {
    val provider = ConfigProvider()
}

class ConfigProvider {
    private val intelligence = IntelligenceConfig()

    fun <T> getConfig(type: Class<T>): T = type.cast(intelligence)
}

object OnDeviceModelManager {
    val isSupported: Lazy<Boolean> = lazyOf(false)
    var isLoading = false
    var lastLoadedAtMillis = 0L

    fun startLoading() {}
}

object TaxonomyResourceLoader {
    var isLoading = false

    fun isAvailable() = false
}

class ModelResources(val files: Map<String, Any>?)

object ModelResourcesHolder {
    var current: ModelResources? = null
}

object AppForegroundTracker {
    val isInForeground = AtomicBoolean(true)
}

object SdkCoroutineScopes {
    val classificationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val timerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}

object MainThreadRunner {
    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
