package com.intellij.platform.dap

import com.intellij.execution.ExecutionResult
import com.intellij.execution.runners.ExecutionEnvironment
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.StateFlow
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient

/**
 * One debug adapter session: the adapter is started by [initialize], the debuggee by [start].
 */
interface DapDebugSession {
  val sessionId: String
  val threads: StateFlow<DapThreadsListState>
  val processState: StateFlow<DapProcessState>
  val commandProcessor: DapCommandProcessor
  val capabilities: StateFlow<Capabilities>

  /** The adapter's output events; closed when the session stops. */
  val output: ReceiveChannel<OutputEventArguments?>
  /**
   * Completes once the session's resources are released.
   */
  val sessionStopped: Deferred<Unit>
  val breakpointManager: DapBreakpointManager

  /**
   * Must run before [start]. Throws DapInitializationException when the adapter cannot be started
   * or does not answer `initialize`.
   */
  suspend fun initialize(executionEnvironment: ExecutionEnvironment, executionResult: ExecutionResult?)
  /**
   * A failed request throws DapInitializationException. A timeout stops the session instead.
   */
  suspend fun start(request: DapStartRequest, arguments: Map<String, Any?>)
  fun resume()
  /**
   * Returns at once. The release runs in the background, and [sessionStopped] completes when it is
   * done.
   */
  fun stop()
}

enum class DapStartRequest { Launch, Attach }

sealed interface DapProcessState {
  /**
   * Before the adapter has reported the debuggee.
   */
  data object Unknown : DapProcessState

  /** The adapter's `process` event: the debuggee runs. */
  data class Started(val name: String, val systemProcessId: Int?) : DapProcessState

  data class Exited(val exitCode: Int) : DapProcessState
}

class DapInitializationException(override val message: String, cause: Throwable? = null) : Exception(message, cause)

interface DapThreadsListState {
  val threads: List<DapThread>
  /**
   * Null when no thread is stopped.
   */
  val stoppedAtThread: DapThread?
}

/** Receives the adapter's events. */
interface DapEventConsumer : IDebugProtocolClient
