// Stand-in for the host IDE's debug process base class: the hooks that the host's session calls.
package com.intellij.xdebugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.terminal.TerminalExecutionConsole
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XSuspendContext
import java.io.OutputStream
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

abstract class XDebugProcess(@get:JvmName("sessionProperty") val session: XDebugSession) {
  fun getSession(): XDebugSession = session

  /** Stands for the host's default handler of a debug process: it ends when it is told to. */
  open val processHandler: ProcessHandler by lazy {
    object : ProcessHandler() {
      override fun destroyProcessImpl() = notifyProcessTerminated(0)
      override fun detachProcessImpl() = notifyProcessDetached()
      override fun detachIsDefault(): Boolean = false
      override fun getProcessInput(): OutputStream? = null
    }
  }

  abstract fun getEditorsProvider(): XDebuggerEditorsProvider
  open fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = emptyArray()
  open fun checkCanPerformCommands(): Boolean = true
  open fun checkCanInitBreakpoints(): Boolean = true
  /**
   * The IDE's default says connected or disconnected; the stub gives an empty message.
   */
  open fun getCurrentStateMessage(): String = ""
  open fun getEvaluator(): XDebuggerEvaluator? = null
  open fun sessionInitialized() {}
  abstract fun startStepInto(context: XSuspendContext?)
  abstract fun startStepOver(context: XSuspendContext?)
  abstract fun startStepOut(context: XSuspendContext?)
  abstract fun startPausing()
  abstract fun resume(context: XSuspendContext?)
  abstract fun runToPosition(position: XSourcePosition, context: XSuspendContext?)
  open fun createConsole(): ExecutionConsole = TerminalExecutionConsole(session.project, processHandler)
  /**
   * The IDE's default calls stop() first; the stub resolves at once.
   */
  open fun stopAsync(): Promise<out Any?> = AsyncPromise<Any?>().apply { setResult(null) }
}
