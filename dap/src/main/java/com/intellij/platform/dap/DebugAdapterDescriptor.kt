/*
 * Declares how a language plugin plugs a debug adapter into the module. A
 * DebugAdapterSupportProvider registered at the extension point names an adapter id and builds a
 * DebugAdapterDescriptor for each project. The descriptor holds that id and the breakpoint type
 * the adapter takes, and opens the connection to the adapter through createDebugAdapterHandle. It
 * also offers open hooks for the client, the run profile state and the XDebugProcess, each with a
 * default that a subclass may override.
 */
package com.intellij.platform.dap

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.dap.xdebugger.DapXDebugProcess
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

interface DebugAdapterId {
  /** Sent as the adapter id of the `initialize` request; also used in names and log lines. */
  val type: String
  /**
   * Shown to the user, for example in the message raised when the adapter fails to launch.
   */
  val presentableName: String
}

/** The breakpoint types that an adapter takes from the IDE. */
class DapBreakpointsDescription(val sourceBreakpointType: Class<out XLineBreakpointType<*>>)

/**
 * What a language plugin tells the module about its debug adapter.
 */
abstract class DebugAdapterDescriptor<T : DebugAdapterId>(val id: T, val breakpointsDescription: DapBreakpointsDescription) {
  /**
   * Defaults to the plain protocol interface; the type bound only lets an override name a subtype
   * of IDebugProtocolServer.
   */
  open val debugAdapterServerClass: Class<out IDebugProtocolServer> = IDebugProtocolServer::class.java

  /** Starts or connects to the adapter; [DebugAdapterHandle.disconnect] ends that connection. */
  abstract fun createDebugAdapterHandle(environment: ExecutionEnvironment, executionResult: ExecutionResult?): DebugAdapterHandle

  /**
   * By default the event consumer itself serves as the lsp4j client; an override may return a
   * different IDebugProtocolClient built around it.
   */
  open fun createClient(eventConsumer: DapEventConsumer): IDebugProtocolClient = eventConsumer

  /**
   * Does nothing by default.
   */
  open fun beforeSessionStart(project: Project) {}

  /**
   * Does nothing by default; lets the descriptor adjust the run profile state for the given
   * environment.
   */
  open fun configureProfileState(environment: ExecutionEnvironment, state: RunProfileState) {}

  /**
   * By default builds the module's DapXDebugProcess, passing every argument, both coroutine scopes
   * included, through unchanged.
   */
  open fun createXDebugProcess(
    session: XDebugSession,
    dapSession: DapDebugSession,
    xDebugProcessScope: CoroutineScope,
    globalScope: CoroutineScope,
    descriptor: DebugAdapterDescriptor<*>,
    environment: ExecutionEnvironment,
    executionResult: ExecutionResult?,
    request: DapStartRequest,
    arguments: Map<String, Any?>,
  ): XDebugProcess = DapXDebugProcess(session, dapSession, xDebugProcessScope, globalScope, descriptor, environment,
                                      executionResult, request, arguments)
}

interface DebugAdapterSupportProvider {
  val adapterId: DebugAdapterId

  /**
   * Called with a project, so each project gets a descriptor of its own.
   */
  fun createDebugAdapterDescriptor(project: Project): DebugAdapterDescriptor<out DebugAdapterId>

  companion object {
    // Providers are registered under this name in plugin XML.
    val EP_NAME: ExtensionPointName<DebugAdapterSupportProvider> =
      ExtensionPointName.create("com.intellij.platform.dap.debugAdapterSupportProvider")
  }
}
