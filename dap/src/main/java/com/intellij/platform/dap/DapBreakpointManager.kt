package com.intellij.platform.dap

import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import kotlinx.coroutines.flow.StateFlow
import org.eclipse.lsp4j.debug.Capabilities

/**
 * A breakpoint as the adapter knows it. [path] and [line] (1-based) are unset for exception breakpoints;
 * [ideBreakpoint] is unset for temporary and adapter-made ones.
 */
class DapBreakpoint(val ideBreakpoint: XBreakpoint<*>?, val path: String?, val line: Int, val temporary: Boolean = false) {
  /** Given by the adapter in its reply to `setBreakpoints` and in its `breakpoint` events. */
  @Volatile
  var id: Int? = null

  /**
   * False until the adapter confirms the breakpoint. It is updated from the same replies and
   * events as [id].
   */
  @Volatile
  var verified: Boolean = false

  /**
   * Shows a null id until the adapter has answered.
   */
  override fun toString(): String = "Breakpoint#$id[$path:$line]"
}

interface DapBreakpointManager {
  val capabilities: StateFlow<Capabilities>

  /** A change after the configuration was sent reaches the adapter at once. */
  fun registerBreakpoint(breakpoint: XLineBreakpoint<*>)
  fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>)

  /** Sends the breakpoints per file, the exception breakpoints and `configurationDone`. */
  suspend fun sendConfiguration()

  /** By the adapter's ids when it gives them; else by the top frame's file and line. */
  fun findHitBreakpoints(hitBreakpointIds: Iterable<Int>?, topFrame: DapStackFrame): List<DapBreakpoint>

  /**
   * Never returns null. A stop on an exception with no matching breakpoint gets a default one.
   */
  fun findExceptionBreakpointOrDefault(exceptionInfo: DapExceptionInfo): DapBreakpoint

  /** Sets a breakpoint that the next stop removes. */
  suspend fun CommandScope.addTemporaryBreakpoint(position: SourcePosition)

  /**
   * Resends the breakpoints of each file that held a temporary one.
   */
  suspend fun CommandScope.removeTemporaryBreakpoints()
}
