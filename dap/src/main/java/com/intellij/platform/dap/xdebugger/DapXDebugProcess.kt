/*
 * Connects a Debug Adapter Protocol session to the IDE debugger. sessionInitialized starts
 * coroutines that stop the IDE session when the adapter session ends, register breakpoints before
 * initializing and starting the adapter, turn each thread snapshot into queued suspend contexts,
 * and copy adapter output into the console. The sessionState flow decides whether commands are
 * accepted and supplies the status message. resume shows the next queued paused thread before it
 * really resumes the adapter. stopAsync marks the state Stopped, cancels the process scope, and
 * then waits for the adapter to confirm it has stopped.
 */
package com.intellij.platform.dap.xdebugger

import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.application.readAction
import com.intellij.platform.dap.DapClearableCommandProcessor
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapExpressionEvaluator
import com.intellij.platform.dap.DapInitializationException
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DapThread
import com.intellij.platform.dap.DapThreadState
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.impl.utils.toPromise
import com.intellij.terminal.TerminalExecutionConsole
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XSuspendContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.firstOrNull
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.concurrency.Promise
import java.util.concurrent.ConcurrentLinkedQueue

@ApiStatus.Experimental
open class DapXDebugProcess(
  session: XDebugSession,
  val dapDebugSession: DapDebugSession,
  private val xDebugProcessScope: CoroutineScope,
  private val globalScope: CoroutineScope,
  private val debugAdapterDescriptor: DebugAdapterDescriptor<*>,
  private val executionEnvironment: ExecutionEnvironment,
  private val executionResult: ExecutionResult?,
  private val startRequestType: DapStartRequest,
  private val startRequestArguments: Map<String, Any?>,
  ) : XDebugProcess(session) {

  /**
   * Names every coroutine and the per-suspension child scope; for example, type X and session 7
   * give "X-7".
   */
  private val sessionPrefix = "${debugAdapterDescriptor.id.type}-${dapDebugSession.sessionId}"

  private val _editorsProvider: DefaultDapEditorsProvider by lazy {
    DefaultDapEditorsProvider()
  }

  override fun getEditorsProvider(): XDebuggerEditorsProvider {
    return _editorsProvider
  }

  /**
   * Holds a single handler, for the adapter's source breakpoint type, which is created on first
   * request.
   */
  private val _breakpointHandlers: Array<XBreakpointHandler<*>> by lazy {
    arrayOf(DapSourceBreakpointHandler(debugAdapterDescriptor.breakpointsDescription.sourceBreakpointType, dapDebugSession, session))
  }

  override fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> {
    return _breakpointHandlers
  }

  protected open val presentationFactory: DapXDebuggerPresentationFactory = DefaultDapXDebuggerPresentationFactory()
  /**
   * Starts at NotStarted. The starter moves it to Connecting and then Running, applySuspendContext
   * sets Paused, step commands set Running, and stopAsync sets Stopped.
   */
  protected val sessionState: MutableStateFlow<DapXDebugSessionState> = MutableStateFlow(DapXDebugSessionState.NotStarted)
  /**
   * Holds suspend contexts for paused threads that are not yet shown. The thread listener fills it
   * and resume drains it, one context per call.
   */
  internal val suspensionQueue: ConcurrentLinkedQueue<DapXSuspendContext> = ConcurrentLinkedQueue()
  /**
   * Used only when no stack frame is selected, so expressions can still be evaluated at session
   * level.
   */
  private val globalExpressionEvaluator: XDebuggerEvaluator by lazy {
    DefaultDapXDebuggerEvaluator(dapDebugSession.commandProcessor, presentationFactory,
                                 dapDebugSession as DapExpressionEvaluator)
  }

  init {
    session.setPauseActionSupported(true)
  }

  /**
   * Commands are accepted only while Paused or Running; any other state, such as NotStarted,
   * Connecting or Stopped, refuses them.
   */
  override fun checkCanPerformCommands(): Boolean {
    return when (sessionState.value) {
      DapXDebugSessionState.Paused, DapXDebugSessionState.Running -> true
      else -> false
    }
  }

  /**
   * Breakpoints are registered by the starter coroutine instead, under a read action and before
   * the adapter is initialized.
   */
  override fun checkCanInitBreakpoints(): Boolean = false

  override fun getCurrentStateMessage(): String {
    return sessionState.value.stateMessage
  }

  override fun getEvaluator(): XDebuggerEvaluator? {
    return session.currentStackFrame?.evaluator ?: globalExpressionEvaluator
  }

  override fun sessionInitialized() {
    // Ends the IDE session once the adapter session reports it has stopped. It lives in the
    // process scope, so stopAsync cancels it.
    xDebugProcessScope.launch(CoroutineName("$sessionPrefix-SessionStopListener")) {
      dapDebugSession.sessionStopped.await()
      session.stop()
    }

    xDebugProcessScope.launch(CoroutineName("$sessionPrefix-SessionStarter")) {
      try {
        readAction {
          session.initBreakpoints()
        }
        // The state stays Connecting until start returns, so commands are refused while the
        // adapter is being set up.
        sessionState.value = DapXDebugSessionState.Connecting
        dapDebugSession.initialize(executionEnvironment, executionResult)
        dapDebugSession.start(startRequestType, startRequestArguments)
        sessionState.value = DapXDebugSessionState.Running
        session.rebuildViews()
      }
      catch (e: DapInitializationException) {
        session.reportError(e.message)
        session.stop()
      }
    }

    launchThreadStateListener(xDebugProcessScope)
    // Runs in globalScope, so output is still printed after stopAsync cancels xDebugProcessScope.
    launchOutputListener(globalScope)

  }

  override fun startStepInto(context: XSuspendContext?) {
    performThreadStateChangingCommand(context) { stepInto() }
  }

  override fun startStepOver(context: XSuspendContext?) {
    performThreadStateChangingCommand(context) { stepOver() }
  }

  override fun startStepOut(context: XSuspendContext?) {
    performThreadStateChangingCommand(context) { stepOut() }
  }

  override fun startPausing() {
    dapDebugSession.commandProcessor.submitCommand {
      // Pauses only the first thread of the first snapshot the threads flow yields, and does
      // nothing if there is no snapshot or thread.
      dapDebugSession.threads.firstOrNull()?.threads?.firstOrNull()?.pause()
    }
  }

  override fun resume(context: XSuspendContext?) {
    // For example, if three threads are paused, the listener shows the first; the next two calls
    // show the others, and only the third call resumes the adapter.
    val nextSuspendContext = suspensionQueue.poll()
    if (nextSuspendContext == null)
      dapDebugSession.resume()
    else
      applySuspendContext(nextSuspendContext)
  }

  override fun runToPosition(position: XSourcePosition, context: XSuspendContext?) {
    xDebugProcessScope.launch {
      runToPositionAction(position, this@DapXDebugProcess, context)
    }
  }

  private fun performThreadStateChangingCommand(context: XSuspendContext? = null, block: DapThread.() -> Unit) {
    // Falls back to the session's current context and returns silently if it is not a DAP context
    // or has no active thread.
    val dapCtx: DapXSuspendContext = (context ?: session.suspendContext) as? DapXSuspendContext ?: return
    val thread = dapCtx.activeThread ?: return
    val processor = dapCtx.commandProcessor
    // Clearing drops commands still pending for the old stop's frames and values before the thread
    // moves on.
    if (processor is DapClearableCommandProcessor) processor.clear()
    thread.block()
    sessionState.value = DapXDebugSessionState.Running
  }

  private fun launchThreadStateListener(scope: CoroutineScope) {
    scope.launch(CoroutineName("$sessionPrefix-ThreadStateListener")) {
      var suspensionIndex = 0
      // collectLatest cancels work on an older snapshot when a newer one arrives; the suspension
      // index keeps growing across snapshots so each context gets a distinct number. Contexts still
      // queued from an older snapshot are dropped, since they show outdated positions.
      dapDebugSession.threads.collectLatest {
        suspensionQueue.clear()
        for (thread in it.threads) {
          if (thread.state !is DapThreadState.Paused) {
            continue
          }
          // The index keeps growing across snapshots; for example, two paused threads after an
          // earlier snapshot that numbered up to 3 get 4 and 5.
          suspensionIndex++
          val dapCtx = DapXSuspendContext(thread, LocalCommandProcessor(), presentationFactory, suspensionIndex)
          suspensionQueue.add(dapCtx)
        }

        // The first paused thread is shown at once; the rest wait for resume.
        suspensionQueue.poll()?.let { cxt -> applySuspendContext(cxt) }
      }
    }
  }

  protected fun applySuspendContext(suspendContext: DapXSuspendContext) {
    // Only contexts built from paused threads are queued, so the active thread is expected to be
    // Paused.
    val pausedState = suspendContext.activeThread?.state as DapThreadState.Paused
    val exceptionBP = pausedState.exceptionBreakpoint?.ideBreakpoint
    // With no breakpoint involved, such as at the end of a step or a pause, the position is simply
    // shown.
    if (exceptionBP == null && pausedState.hitBreakpoints.isEmpty()) {
      session.positionReached(suspendContext)
      sessionState.value = DapXDebugSessionState.Paused
    }
    else {
      // The exception breakpoint is checked first, and any() stops at the first hit breakpoint
      // whose breakpointReached agrees to suspend. If none is enabled or agrees, such as when a
      // condition is false, the context is skipped through resume.
      val exceptionPoint = exceptionBP != null && exceptionBP.isEnabled && session.breakpointReached(exceptionBP, null, suspendContext)
      val hitPoint = exceptionPoint || pausedState.hitBreakpoints.any {
        val bp = it.ideBreakpoint
        bp != null && bp.isEnabled && session.breakpointReached(bp, null, suspendContext)
      }
      if (hitPoint) {
        sessionState.value = DapXDebugSessionState.Paused
      }
      else {
        resume(suspendContext)
      }
    }

  }


  private fun launchOutputListener(scope: CoroutineScope) {
    scope.launch(CoroutineName("$sessionPrefix-OutputListener")) {
      for (outEvent in dapDebugSession.output) {
        // Null events are skipped and do not end the loop.
        if (outEvent == null) {
          continue
        }
        // "console" maps to system output and "stderr" to error output; any other category prints
        // as standard output.
        val type = when (outEvent.category) {
          "console" -> ProcessOutputType.SYSTEM
          "stderr" -> ProcessOutputType.STDERR
          else -> ProcessOutputType.STDOUT
        }
        session.consoleView.print(outEvent.output,
                                    ConsoleViewContentType.getConsoleViewType(type))
      }
    }
  }


  /** One suspension's frames and values: a group of commands of its own, dropped when the thread moves on. */
  internal inner class LocalCommandProcessor : DapClearableCommandProcessor by
    dapDebugSession.commandProcessor.withChildScope("$sessionPrefix-Suspension") as DapClearableCommandProcessor

  override fun createConsole(): ExecutionConsole {
    // Line feeds become CRLF when the process has no pty, so each line starts at column zero.
    return TerminalExecutionConsole(session.project, processHandler).withConvertLfToCrlfForNonPtyProcess(true)
  }

  override fun stopAsync(): Promise<out Any?> {
    // This runs in globalScope because it cancels xDebugProcessScope. Stopped is set first so
    // commands are refused, and the promise completes only after the adapter confirms it has
    // stopped.
    return globalScope.async {
      sessionState.value = DapXDebugSessionState.Stopped
      xDebugProcessScope.cancel()
      dapDebugSession.stop()
      dapDebugSession.sessionStopped.await()
    }.toPromise()
  }
}
