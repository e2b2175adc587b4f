/*
 * Runs requests as coroutines on a shared pool of five threads and counts how many are pending.
 * submitRequest counts up, subscribes to the request's signal to count down and report completion,
 * then launches execute. submitSimpleRequest counts down in a finally block and reports nothing.
 * Completion passes through onRequestFinished, which marks the request finished and notifies the
 * listener unless the queue is disabled.
 */
package app.tiles.tasks

import app.event.Listener
import app.radar.model.requests.CapabilitiesRequest
import app.radar.model.requests.Request
import app.tiles.tasks.thread.RequestThreads
import engine.ThreadContext
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.plus
import support.core.Logger

class RequestQueue {

  /**
   * Built on first use, so ThreadContext.current() is captured on the first submitting thread and
   * that value is set in the thread-local for every later coroutine.
   */
  private val requestManagerScope by lazy { CoroutineScope(fixedThreadPoolContext) + RequestThreads.threadLocal().asContextElement(ThreadContext.current()) }
  private val fixedThreadPoolContext by lazy { newFixedThreadPoolContext(5, "Request manager") }

  /**
   * Atomic because it is incremented on the caller's thread and decremented on pool threads.
   */
  private val requestCounter= atomic(0)

  fun getPendingCount() : Int = requestCounter.value

  private var listener: RequestListener? = null

  private var loggingEnabled: Boolean = false

  private var finished = false

  fun setListener(listener: RequestListener?) {
    this.listener = listener
  }

  fun setEnabled(enabled: Boolean) {
    // Disabling neither stops nor rejects requests; it only makes onRequestFinished skip marking
    // the request and notifying the listener.
    finished = !enabled
  }

  fun setLogging(loggingEnabled: Boolean) {
    this.loggingEnabled = loggingEnabled
  }

  fun submitRequest(request : Request) {
    requestCounter.incrementAndGet()
    // Subscribing before launch means a request that completes immediately cannot signal before
    // the listener is attached.
    request.signal.add(object : Listener<Boolean> {
      override fun onEvent(value: Boolean?) {
        requestCounter.decrementAndGet()
        onRequestFinished(request.isSuccess(), request)
      }
    })
    requestManagerScope.launch {
      request.execute()
    }
  }

  fun submitSimpleRequest(request: CapabilitiesRequest<Any>) {
    requestCounter.incrementAndGet()
    requestManagerScope.launch {
      try {
        request.execute()
      } finally {
        // The decrement runs even when execute throws, keeping the pending count from leaking.
        requestCounter.decrementAndGet()
      }
    }
  }

  fun onRequestFinished(success: Boolean, request: Request) {
    logDebug("onRequestFinished: success=" + success + ", request=" + request)

    // The counter is already decremented by the signal handler, so pending counts stay accurate
    // while disabled.
    if (finished) return



    request.setFinished(true)

    this.listener?.onRequest(request)
  }

  private fun logDebug(msg: String) {
    if (loggingEnabled) Logger.writeLog("YoRadar::RequestManager", msg)
  }

  interface RequestListener {
    fun onRequest(request: Request)
  }

  companion object
}
