package com.intellij.platform.dap.impl.model

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapBundle
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapInitializationException
import com.intellij.platform.dap.DapProcessState
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DebugAdapterId
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.io.OutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

/**
 * It's a simple [ProcessHandler] implementation for DAP.
 * Through this handler the run console is filled and the start/stop process handling is managed.
 */
internal class DapProcessHandler(private val scope: CoroutineScope, internal val session: DapDebugSession) : ProcessHandler() {
  /**
   * Volatile because shutdown can swap this callback from another thread while the coroutine
   * launched in startNotify reads it once the session ends.
   */
  @Volatile
  private var processStopCallback: (Int) -> Unit = ::notifyProcessTerminated

  /**
   * Holds output forwarding until startNotify, so no text is sent before the handler has started
   * notifying.
   */
  private val canSendEvents = CompletableDeferred<Unit>()

  /**
   * Output forwarding and the end run one at a time, in the order they come in: output that the
   * adapter sent before the exit is told before the end, and none is cut off by it.
   */
  private val dispatcher = Dispatchers.Default.limitedParallelism(1)

  init {
    scope.launch(dispatcher) {
      canSendEvents.await()
      for (outEvent in session.output) {
        // Null output events are skipped and not forwarded to the console.
        if (outEvent == null) continue

        notifyTextAvailable(
          outEvent.output,
          when (outEvent.category) {
            "stderr" -> ProcessOutputType.STDERR
            "console" -> ProcessOutputType.SYSTEM
            else -> ProcessOutputType.STDOUT
          }
        )
      }
    }
  }

  override fun getProcessInput(): OutputStream? = null
  override fun detachIsDefault(): Boolean = false

  override fun startNotify() {
    canSendEvents.complete(Unit)
    scope.launch(dispatcher) {
      val defaultExitState = DapProcessState.Exited(0)
      // Whichever finishes first decides the status: the session stopping, or the handler's own
      // stop. Both fall back to exit code 0 when no exit code is known.
      val status = select {
        session.sessionStopped.onAwait {
          sessionStoppedStatus(defaultExitState)
        }
        async {
          handlerStopStatus(this@DapProcessHandler)
        }.onAwait {
          handlerExitStatus(defaultExitState)
        }
      }
      // Uses the callback that destroy or detach set, so a detach is reported as detached and not
      // as terminated.
      processStopCallback(status.exitCode)

      //finish the handler scope with finishing the handler itself
      scope.cancel()
    }

    // Output can only flow after canSendEvents is completed above, so the console does not miss
    // text.
    super.startNotify()
  }

  override fun destroyProcessImpl() {
    shutdown(::notifyProcessTerminated)
  }

  override fun detachProcessImpl() {
    shutdown { notifyProcessDetached() }
  }

  /** The exit code that the adapter reported, else [default]. */
  private fun sessionStoppedStatus(default: DapProcessState.Exited): DapProcessState.Exited =
    session.processState.value as? DapProcessState.Exited ?: default

  /** The debuggee has exited: its exit code, else [default]. */
  private fun handlerExitStatus(default: DapProcessState.Exited): DapProcessState.Exited = sessionStoppedStatus(default)

  private fun shutdown(callback: (Int) -> Unit) {
    // Set the callback before stopping the session, so the stop coroutine already sees it when the
    // session ends.
    processStopCallback = callback
    session.stop()
  }

  companion object {
    /** Returns once the adapter reports that the debuggee has exited. */
    private suspend fun handlerStopStatus(handler: DapProcessHandler): DapProcessState =
      handler.session.processState.first { it is DapProcessState.Exited }

    /**
     * Starts the adapter and the program without debugging. When the adapter cannot start or the program
     * cannot be launched, the user is told and no handler is made.
     */
    internal suspend fun startDapSessionWithoutDebuggingAction(
      session: DapDebugSessionImpl,
      executionEnvironment: ExecutionEnvironment,
      request: DapStartRequest,
      processScope: CoroutineScope,
      launchArguments: Map<String, Any?>,
    ): DapProcessHandler? {
      try {
        session.initialize(executionEnvironment, null)
        session.start(request, launchArguments)
      }
      catch (e: DapInitializationException) {
        logger.warn("Failed to start a session without debugging (sessionId: ${session.sessionId})", e)
        session.notificationHandler.notify(e.message)
        session.stop()
        processScope.cancel()
        return null
      }
      return DapProcessHandler(processScope, session)
    }

    internal suspend fun startDapSessionWithoutDebugging(
      processScope: CoroutineScope,
      project: Project,
      executionEnvironment: ExecutionEnvironment,
      adapterId: DebugAdapterId,
      session: DapDebugSessionImpl,
      request: DapStartRequest,
      launchArguments: Map<String, Any?>,
    ): DapProcessHandler? {
      return withBackgroundProgress(
        project,
        DapBundle.message("message.initializing.debug.adapter", adapterId.presentableName)
      ) {
        startDapSessionWithoutDebuggingAction(session, executionEnvironment, request, processScope, launchArguments)
      }
    }
  }
}
