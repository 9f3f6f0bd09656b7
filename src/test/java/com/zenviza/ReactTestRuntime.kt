package com.zenviza

import android.app.Activity
import android.os.Looper
import android.view.View
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CxxCallbackImpl
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.soloader.nativeloader.NativeLoader
import com.facebook.soloader.nativeloader.NativeLoaderDelegate
import org.mockito.Mockito
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the part of React Native's runtime, which a device gives and this machine does not: the
 * application context with its queues, current activity and event dispatcher, the event emitter
 * that a TurboModule's emitOnX reaches, and the native-modules thread that module methods run on.
 */
class ReactTestRuntime(activity: Activity) {
  /** View events, as the UI manager would receive them. */
  val viewEvents = CopyOnWriteArrayList<Event<*>>()

  /** Module events, as name and payload. */
  val moduleEvents = CopyOnWriteArrayList<Pair<String, Any?>>()

  val context = TestReactContext(activity.application, viewEvents)

  init {
    // fbjni's HybridData loads "fbjni" as it is initialized; nothing native is loaded here.
    NativeLoader.initIfUninitialized(object : NativeLoaderDelegate {
      override fun loadLibrary(shortName: String, flags: Int) = true
      override fun getLibraryPath(libName: String): String? = null
      override fun getSoSourcesVersion() = 0
    })
    context.initializeMessageQueueThreads(
      ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it })
    context.onHostResume(activity)
  }

  fun themedContext() = ThemedReactContext(context, context.currentActivity!!)

  /** Every module of [packages], as an app's TurboModule manager creates them. */
  fun createModules(packages: List<ReactPackage>): Map<String, NativeModule> =
    packages.flatMap { reactPackage ->
      if (reactPackage is BaseReactPackage) {
        reactPackage.getReactModuleInfoProvider().getReactModuleInfos().keys.mapNotNull { reactPackage.getModule(it, context) }
      } else {
        reactPackage.createNativeModules(context)
      }
    }.associateBy { it.name }.onEach { (_, module) -> attachEventEmitter(module as BaseJavaModule) }

  /**
   * Sets one prop of [view] through [manager]'s delegate, as React Native's prop updater does.
   */
  fun <T : View> setProp(manager: ViewManager<T, *>, view: T, name: String, value: Any?) {
    @Suppress("UNCHECKED_CAST")
    val delegate = ViewManager::class.java.getDeclaredMethod("getDelegate")
      .apply { isAccessible = true }
      .invoke(manager) as ViewManagerDelegate<T>
    delegate.setProperty(view, name, value)
  }

  /** Hands [module] the event emitter callback that React Native sets on a TurboModule. */
  fun attachEventEmitter(module: BaseJavaModule) {
    val callback = Mockito.mock(CxxCallbackImpl::class.java) { invocation ->
      if (invocation.method.name == "invoke") {
        moduleEvents.add(invocation.arguments[0] as String to invocation.arguments.getOrNull(1))
      }
      null
    }
    BaseJavaModule::class.java.getDeclaredMethod("setEventEmitterCallback", CxxCallbackImpl::class.java)
      .apply { isAccessible = true }
      .invoke(module, callback)
  }

  /**
   * Runs [call] on a thread of its own, as React Native runs module methods, while the main looper
   * goes on, and rethrows what it threw.
   */
  fun onModuleThread(call: () -> Unit) {
    var failure: Throwable? = null
    val thread = Thread { try { call() } catch (t: Throwable) { failure = t } }
    thread.start()
    while (thread.isAlive) {
      idleMainLooper()
    }
    failure?.let { throw it }
  }

  /** Lets the main looper run until [done] holds, for at most [timeoutMs]. */
  fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < deadline) {
      idleMainLooper()
    }
  }

  private fun idleMainLooper() {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(5)
  }

  /** A bridgeless application context that hands out the recording event dispatcher. */
  class TestReactContext(base: android.content.Context, events: MutableList<Event<*>>) :
    BridgeReactContext(base), EventDispatcherProvider {
    private val dispatcher = Mockito.mock(EventDispatcher::class.java) { invocation ->
      if (invocation.method.name == "dispatchEvent") {
        events.add(invocation.getArgument(0))
      }
      null
    }

    override fun isBridgeless() = true

    override fun getEventDispatcher(): EventDispatcher = dispatcher
  }
}

/** The payload of a view event. */
fun Event<*>.payload(): ReadableMap? =
  Event::class.java.getDeclaredMethod("getEventData").apply { isAccessible = true }.invoke(this) as WritableMap?

/** A promise that records how it settled. */
class TestPromise : Promise {
  @Volatile var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?) {
    this.code = code
    this.message = message
    settled = true
  }

  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  override fun reject(throwable: Throwable) = reject("", throwable.message)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject("", throwable.message)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null as String?)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable?.message)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code ?: "", message)
  @Deprecated("") override fun reject(message: String) = reject("", message)
}
