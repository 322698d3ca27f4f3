// Stand-in for the host IDE's process handler: it notifies its listeners of text and of the end.
package com.intellij.execution.process

import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList

enum class ProcessOutputType { STDOUT, STDERR, SYSTEM }

class ProcessEvent(val processHandler: ProcessHandler, val text: String? = null, val exitCode: Int = 0)

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun onTextAvailable(event: ProcessEvent, outputType: ProcessOutputType) {}
  fun processTerminated(event: ProcessEvent) {}
}

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  @Volatile
  var exitCode: Int? = null
    private set

  @Volatile
  var isProcessTerminated: Boolean = false
    private set

  fun addProcessListener(listener: ProcessListener) {
    listeners += listener
  }

  open fun startNotify() {
    listeners.forEach { it.startNotified(ProcessEvent(this)) }
  }

  fun notifyTextAvailable(text: String, outputType: ProcessOutputType) {
    listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }
  }

  protected fun notifyProcessTerminated(exitCode: Int) {
    this.exitCode = exitCode
    isProcessTerminated = true
    listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode = exitCode)) }
  }

  /** A detached process goes on by itself; for its listeners the handler has ended all the same. */
  protected fun notifyProcessDetached() {
    isProcessTerminated = true
    listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode = -1)) }
  }

  /**
   * The IDE's handler acts only once, after startNotify, and warns listeners of termination first;
   * the stub calls the implementation at once, every time.
   */
  fun destroyProcess() = destroyProcessImpl()
  fun detachProcess() = detachProcessImpl()

  protected abstract fun destroyProcessImpl()
  protected abstract fun detachProcessImpl()
  abstract fun detachIsDefault(): Boolean
  abstract fun getProcessInput(): OutputStream?
}
