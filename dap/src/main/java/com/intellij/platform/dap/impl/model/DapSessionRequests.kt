/*
 * Holds the session's plain protocol requests as free functions over a CommandScope: initialize,
 * launch or attach, terminate and disconnect. Each sends one request to the scope's server and
 * suspends until the adapter answers. A failure to create the adapter connection becomes a
 * DapInitializationException carrying a user message, and the adapter's process event maps to a
 * process state.
 */
package com.intellij.platform.dap.impl.model

import com.intellij.execution.ExecutionResult
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.dap.CommandScope
import com.intellij.platform.dap.DapBundle
import com.intellij.platform.dap.DapInitializationException
import com.intellij.platform.dap.DapProcessState
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.connection.DebugAdapterHandle
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.InitializeRequestArgumentsPathFormat
import org.eclipse.lsp4j.debug.ProcessEventArguments
import org.eclipse.lsp4j.debug.TerminateArguments
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

internal val logger: Logger = Logger.getInstance("#com.intellij.platform.dap")

/** Tells the user what went wrong with a session. */
internal interface DapNotificationHandler {
  fun notify(message: String, type: NotificationType = NotificationType.ERROR)
}

/** An adapter that cannot be started or reached fails the session's initialization. */
internal fun createDebugAdapterHandle(
  session: DapDebugSessionImpl,
  executionEnvironment: ExecutionEnvironment,
  executionResult: ExecutionResult?,
): DebugAdapterHandle = try {
  session.descriptor.createDebugAdapterHandle(executionEnvironment, executionResult)
}
catch (e: Exception) {
  logger.warn("Failed to launch debug adapter (sessionId: ${session.sessionId})", e)
  // The cause is logged with the session id and kept as the exception's cause; the message names
  // the adapter by its presentable name.
  throw DapInitializationException(DapBundle.message("dap.notification.failed.to.launch.debug.adapter", session.descriptor.id.presentableName), e)
}

/**
 * A null reply is read as an adapter with no capabilities.
 */
internal suspend fun initializeCapabilities(session: DapDebugSessionImpl, scope: CommandScope): Capabilities =
  scope.server.initialize(InitializeRequestArguments().apply {
    clientID = "dap"
    adapterID = session.descriptor.id.type
    // Lines and columns are asked to start at 1, which is why frame positions and breakpoint lines
    // elsewhere are 1-based; paths are plain file paths rather than URIs.
    linesStartAt1 = true
    columnsStartAt1 = true
    pathFormat = InitializeRequestArgumentsPathFormat.PATH
    supportsVariableType = true
    // Paging support lets the adapter take a start and count when children are loaded in batches.
    supportsVariablePaging = true
  }).await() ?: Capabilities()

/**
 * The arguments go to the adapter unchanged; only the adapter gives them meaning.
 */
internal suspend fun CommandScope.sendStartRequest(request: DapStartRequest, arguments: Map<String, Any?>) {
  when (request) {
    DapStartRequest.Launch -> server.launch(arguments).await()
    DapStartRequest.Attach -> server.attach(arguments).await()
  }
}

/**
 * An error reply is not caught here, so it fails the calling command.
 */
internal suspend fun terminateDebugSession(scope: CommandScope) {
  scope.server.terminate(TerminateArguments()).await()
}

/** Whether the debuggee ends with the connection is left to the adapter's default for the start request. */
/** An adapter that refuses the request is only logged: shutdown goes on either way. */
internal suspend fun CommandScope.sendDisconnectRequest() {
  try {
    server.disconnect(DisconnectArguments()).await()
  }
  catch (e: ResponseErrorException) {
    logger.info("Debug adapter refused to disconnect", e)
  }
}

/**
 * Only the name and system process id are kept; the rest of the event is dropped.
 */
internal fun ProcessEventArguments.toProcessState(): DapProcessState = DapProcessState.Started(name, systemProcessId)
