package com.intellij.platform.dap.xdebugger

import com.intellij.platform.dap.DapClearableCommandProcessor
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapThread
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.platform.dap.SourcePosition

/**
 * One stop of one thread. [commandProcessor] holds this suspension's commands (frames and values), which
 * are dropped when the thread moves on.
 */
class DapXSuspendContext(
  thread: DapThread,
  val commandProcessor: DapCommandProcessor,
  val presentationFactory: DapXDebuggerPresentationFactory,
  val suspensionIndex: Int,
) : XSuspendContext() {
  /**
   * Held as nullable though the constructor always gets a thread, so callers such as the run-to
   * action and the console host test for null.
   */
  val activeThread: DapThread? = thread

  private val executionStack = DapXExecutionStack(thread, commandProcessor, presentationFactory)

  override fun getActiveExecutionStack(): XExecutionStack = executionStack
}

/** The top frame is known at the stop; the rest load on request. */
internal class DapXExecutionStack(
  private val thread: DapThread,
  private val commandProcessor: DapCommandProcessor,
  private val factory: DapXDebuggerPresentationFactory,
) : XExecutionStack(thread.name) {
  /**
   * Built on first use and then kept, so repeated getTopFrame calls return the same frame object;
   * it stays null when the thread has no top frame.
   */
  private val top: XStackFrame? by lazy { thread.topFrame?.let { factory.createFrame(commandProcessor, thread, it) } }

  override fun getTopFrame(): XStackFrame? = top

  override fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer) {
    // Goes through this suspension's processor, so it is dropped with that suspension's other
    // commands when the thread moves on.
    commandProcessor.submitCommand {
      val frames = with(thread) { stackFrames() }
      // Frames before firstFrameIndex are skipped: with four frames and index 1, frames 1 to 3 are
      // added in one call marked as the last.
      container.addStackFrames(frames.drop(firstFrameIndex).map { factory.createFrame(commandProcessor, thread, it) }, true)
    }
  }
}

/** Hands the IDE's line breakpoints of [sourceBreakpointType] to the session's breakpoint manager. */
class DapSourceBreakpointHandler(
  sourceBreakpointType: Class<out XLineBreakpointType<*>>,
  private val dapDebugSession: DapDebugSession,
  session: XDebugSession,
) : XBreakpointHandler<XLineBreakpoint<*>>(sourceBreakpointType) {
  override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) {
    dapDebugSession.breakpointManager.registerBreakpoint(breakpoint)
  }

  /**
   * Temporary or not, the breakpoint is removed the same way.
   */
  override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>, temporary: Boolean) {
    dapDebugSession.breakpointManager.unregisterBreakpoint(breakpoint)
  }
}

/** Runs the paused thread of [context], or of the session's current one, to [position]. */
internal fun runToPositionAction(position: XSourcePosition, process: DapXDebugProcess, context: XSuspendContext?) {
  // Falls back to the session's current context; if neither is a DapXSuspendContext, nothing
  // happens.
  val dapContext = (context ?: process.session.suspendContext) as? DapXSuspendContext ?: return
  val thread = dapContext.activeThread ?: return
  (dapContext.commandProcessor as? DapClearableCommandProcessor)?.clear()
  thread.runToPosition(SourcePosition(position.getFile(), position.getLine() + 1, 1))
}
