/*
 * Keeps the session's breakpoint list and mirrors it to the adapter file by file. IDE line
 * breakpoints come in through registerBreakpoint and unregisterBreakpoint. Until sendConfiguration
 * runs, these calls only change the list. Afterwards each change submits a command that resends
 * every breakpoint of the affected file, because DAP's setBreakpoints replaces a file's whole set.
 * Ids and verification from replies and from breakpoint events are written back into the shared
 * DapBreakpoint objects, and stops are matched against the list by id or by position.
 */
package com.intellij.platform.dap.impl.model

import com.intellij.openapi.project.Project
import com.intellij.platform.dap.CommandScope
import com.intellij.platform.dap.DapBreakpoint
import com.intellij.platform.dap.DapBreakpointManager
import com.intellij.platform.dap.DapBreakpointsDescription
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapExceptionInfo
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.SourcePosition
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.Breakpoint
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.SetExceptionBreakpointsArguments
import org.eclipse.lsp4j.debug.Source
import org.eclipse.lsp4j.debug.SourceBreakpoint

internal enum class DapBreakpointUpdateReason {
  Changed, New, Removed;

  companion object {
    /** A reason that this module does not know counts as a change. */
    fun from(reason: String?): DapBreakpointUpdateReason = entries.firstOrNull { it.name.equals(reason, ignoreCase = true) } ?: Changed
  }
}

internal class DapBreakpointManagerImpl(
  private val project: Project,
  private val commandProcessor: DapCommandProcessor,
  override val capabilities: StateFlow<Capabilities>,
  private val breakpointDescription: DapBreakpointsDescription,
) : DapBreakpointManager {
  /**
   * Copy-on-write, so command coroutines can iterate it while IDE callbacks add and remove
   * entries.
   */
  private val breakpoints = CopyOnWriteArrayList<DapBreakpoint>()

  /** The adapter takes breakpoint changes at once only after its configuration was sent. */
  @Volatile
  private var configurationSent = false

  /** The adapter's default exception filters, which the IDE has no breakpoint of its own for. */
  private val defaultExceptionBreakpoint = DapBreakpoint(null, null, 0)

  override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) {
    val dapBreakpoint = DapBreakpoint(breakpoint, File(breakpoint.fileUrl.removePrefix("file://")).canonicalPath, breakpoint.line + 1)
    breakpoints += dapBreakpoint
    sendIfConfigured(dapBreakpoint.path)
  }

  override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>) {
    // Matched by IDE breakpoint, so every DapBreakpoint made for it is removed, and each affected
    // file is resent once.
    val removed = breakpoints.filter { it.ideBreakpoint == breakpoint }
    breakpoints.removeAll(removed.toSet())
    removed.mapNotNull { it.path }.distinct().forEach(::sendIfConfigured)
  }

  private fun sendIfConfigured(path: String?) {
    // Before configuration nothing is sent, since sendConfiguration later sends every file. A null
    // path has no file to send.
    if (configurationSent && path != null) commandProcessor.submitCommand { sendBreakpoints(path) }
  }

  override suspend fun sendConfiguration() {
    // Set before submitting, so any change from here on is also sent on its own; a file sent twice
    // just gets its full current set again.
    configurationSent = true
    commandProcessor.submitCommandAndJoin {
      breakpoints.mapNotNull { it.path }.distinct().forEach { sendBreakpoints(it) }
      val caps = capabilities.value
      server.setExceptionBreakpoints(SetExceptionBreakpointsArguments().apply {
        // Only filters the adapter marks as default are enabled; with no filters in the
        // capabilities an empty array is sent.
        filters = caps.exceptionBreakpointFilters.orEmpty().filter { it.default_ == true }.map { it.filter }.toTypedArray()
      }).await()
      // Sent last, after all breakpoints and exception filters were acknowledged, and only to
      // adapters that declare support for it.
      if (caps.supportsConfigurationDoneRequest == true) {
        server.configurationDone(ConfigurationDoneArguments()).await()
      }
    }
  }

  /** Sends every breakpoint of [path]; the reply's ids and verification are matched by order. */
  private suspend fun CommandScope.sendBreakpoints(path: String) {
    // Temporary and adapter-made entries with this path are included, so a resend keeps them at
    // the adapter.
    val fileBreakpoints = breakpoints.filter { it.path == path }
    val response = server.setBreakpoints(SetBreakpointsArguments().apply {
      source = Source().apply {
        this.path = path
        name = File(path).name
      }
      breakpoints = fileBreakpoints.map { SourceBreakpoint().apply { line = it.line } }.toTypedArray()
    }).await()
    // zip stops at the shorter list: if three are sent and two come back, the third keeps its old
    // id and verified flag.
    response.breakpoints.orEmpty().zip(fileBreakpoints) { reply, breakpoint ->
      breakpoint.id = reply.id
      breakpoint.verified = reply.isVerified
    }
  }

  fun updateBreakpoint(reason: DapBreakpointUpdateReason, breakpoint: Breakpoint) {
    // The null check keeps breakpoints without an id from matching an event that has none.
    // Breakpoints not yet given an id never match.
    val known = breakpoints.firstOrNull { it.id != null && it.id == breakpoint.id }
    when (reason) {
      DapBreakpointUpdateReason.Changed -> known?.verified = breakpoint.isVerified
      DapBreakpointUpdateReason.Removed -> known?.let { breakpoints.remove(it) }
      DapBreakpointUpdateReason.New -> if (known == null) {
        breakpoints += DapBreakpoint(null, breakpoint.source?.path, breakpoint.line ?: 0).apply {
          id = breakpoint.id
          verified = breakpoint.isVerified
        }
      }
    }
  }

  /** Only the IDE's own breakpoints count: a stop on a temporary or adapter-made one is a plain stop. */
  override fun findHitBreakpoints(hitBreakpointIds: Iterable<Int>?, topFrame: DapStackFrame): List<DapBreakpoint> {
    val ids = hitBreakpointIds?.toSet().orEmpty()
    val path = topFrame.source?.path
    return breakpoints.filter {
      it.ideBreakpoint != null && if (ids.isNotEmpty()) it.id in ids else path != null && it.path == path && it.line == topFrame.startPosition.line
    }
  }

  /**
   * Every exception stop maps to the one default breakpoint, whatever the exception info holds.
   */
  override fun findExceptionBreakpointOrDefault(exceptionInfo: DapExceptionInfo): DapBreakpoint = defaultExceptionBreakpoint

  override suspend fun CommandScope.addTemporaryBreakpoint(position: SourcePosition) {
    // A position without a file adds nothing. The line is taken as already 1-based.
    val path = position.file?.path ?: return
    breakpoints += DapBreakpoint(null, path, position.line, temporary = true)
    sendBreakpoints(path)
  }

  override suspend fun CommandScope.removeTemporaryBreakpoints() {
    val temporary = breakpoints.filter { it.temporary }
    // A call with no temporary breakpoints sends no request.
    if (temporary.isEmpty()) return
    breakpoints.removeAll(temporary.toSet())
    temporary.mapNotNull { it.path }.distinct().forEach { sendBreakpoints(it) }
  }
}
