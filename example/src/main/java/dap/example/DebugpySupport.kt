/*
 * Plugs debugpy into the DAP layer. The provider answers with the debugpy id and a descriptor. The
 * descriptor pairs that id with a Python line breakpoint type and, for each debug session, starts
 * `python -m debugpy.adapter` as a child process that talks the protocol over its standard
 * streams. The interpreter path is read at each start, so a changed system property applies to the
 * next session.
 */
package dap.example

import com.intellij.execution.ExecutionResult
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapBreakpointsDescription
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.DebugAdapterId
import com.intellij.platform.dap.DebugAdapterSupportProvider
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.dap.connection.ProcessDebugAdapterHandle
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

object DebugpyAdapterId : DebugAdapterId {
  override val type: String = "debugpy"
  override val presentableName: String = "debugpy"
}

class DebugpyLineBreakpointType : XLineBreakpointType<Nothing?>("debugpy-line", "Python line breakpoint")

/** debugpy's adapter talks DAP over its standard input and output. */
class DebugpyAdapterDescriptor : DebugAdapterDescriptor<DebugpyAdapterId>(
  DebugpyAdapterId, DapBreakpointsDescription(DebugpyLineBreakpointType::class.java),
) {
  /**
   * Neither argument is used. Standard error is inherited, so the adapter's messages reach the
   * host's error stream rather than the protocol pipe.
   */
  override fun createDebugAdapterHandle(environment: ExecutionEnvironment, executionResult: ExecutionResult?): DebugAdapterHandle =
    ProcessDebugAdapterHandle(ProcessBuilder(python, "-m", "debugpy.adapter").redirectError(ProcessBuilder.Redirect.INHERIT).start())

  companion object {
    /** The interpreter that runs the adapter: the system property `debugpy.python`, else Debian's python3. */
    val python: String
      get() = System.getProperty("debugpy.python", "/usr/bin/python3")
  }
}

class DebugpySupportProvider : DebugAdapterSupportProvider {
  override val adapterId: DebugAdapterId = DebugpyAdapterId

  override fun createDebugAdapterDescriptor(project: Project): DebugAdapterDescriptor<out DebugAdapterId> = DebugpyAdapterDescriptor()
}
