/*
 * Runs one Debug Adapter Protocol session: it connects to a debug adapter, wires an lsp4j
 * DebugLauncher to the adapter's streams, and sends the initialize, launch/attach, configuration,
 * terminate and disconnect requests through one shared command processor. Callers run initialize
 * first, which creates the connection, starts the listener and stores the adapter's capabilities,
 * and then start, which queues launch/attach and waits for it with a timeout. The lifecycle lives
 * in sessionState (NotStarted, Initialized, Stopped). The stop, shutdown and connection-monitor
 * paths all swap it to Stopped with getAndUpdate, so only the caller that sees Initialized
 * releases the handle, listener thread, scope and output channel.
 */
package com.intellij.platform.dap.impl.model

import com.intellij.execution.ExecutionResult
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.dap.DapBundle
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapExpressionEvaluator
import com.intellij.platform.dap.DapInitializationException
import com.intellij.platform.dap.DapProcessState
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DapThreadsListState
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.dap.impl.createMessageTracer
import com.intellij.platform.dap.impl.commands.DapGlobalCommandProcessor
import com.intellij.util.ConcurrencyUtil
import com.intellij.util.io.await
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.ContinueArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.debug.DebugLauncher

/**
 * Expression evaluation is delegated to a fresh DapExpressionEvaluatorImpl. sessionScope hosts
 * every coroutine launched here and is cancelled when the session shuts down.
 */
internal class DapDebugSessionImpl(
  project: Project,
  private val sessionScope: CoroutineScope,
  internal val notificationHandler: DapNotificationHandler,
  internal val descriptor: DebugAdapterDescriptor<*>,
  override val sessionId: String,
) : DapDebugSession, DapExpressionEvaluator by DapExpressionEvaluatorImpl() {
  /**
   * Replaced as a whole value by fetchThreads and resume, never mutated in place; starts with no
   * threads and no stopped thread.
   */
  override val threads: MutableStateFlow<DapThreadsListStateImpl> = MutableStateFlow(
    DapThreadsListStateImpl(
      threads = emptyList(),
      stoppedAtThread = null,
    ),
  )
  override val processState: MutableStateFlow<DapProcessState> = MutableStateFlow(DapProcessState.Unknown)

  /**
   * Prefix for thread names, coroutine names, trace output and log lines; adapter type "T" with
   * session id "7" gives "T-7".
   */
  private val sessionPrefix = "${descriptor.id.type}-${sessionId}"

  /**
   * Processes nothing until initialize calls startProcessing with the remote proxy; doShutdown
   * clears and stops it.
   */
  override val commandProcessor: DapGlobalCommandProcessor = DapGlobalCommandProcessor.create(notificationHandler, sessionScope, sessionPrefix)

  /**
   * Holds empty Capabilities until the initialize response arrives, and every flag read here
   * defaults to false on null. The breakpoint manager gets this same flow, so it sees the update.
   */
  override val capabilities: MutableStateFlow<Capabilities> = MutableStateFlow(Capabilities())

  /**
   * Unlimited capacity means senders never suspend; doShutdown closes the channel.
   */
  override val output: Channel<OutputEventArguments?> = Channel(Channel.UNLIMITED)

  /**
   * Signals that the adapter is ready to receive breakpoints; collected by [launchConfigurationSender].
   */
  internal val sessionInitialized: MutableSharedFlow<Unit> = MutableSharedFlow(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  /**
   * Completed by doShutdown, or at once by stop when the adapter never started.
   */
  override val sessionStopped: CompletableDeferred<Unit> = CompletableDeferred()

  override val breakpointManager: DapBreakpointManagerImpl = DapBreakpointManagerImpl(
    project = project,
    commandProcessor = commandProcessor,
    capabilities = capabilities,
    breakpointDescription = descriptor.breakpointsDescription
  )

  /**
   * Only Initialized carries resources, and those are exactly what doShutdown releases.
   */
  private sealed interface DapSessionState {
    data object NotStarted : DapSessionState

    data class Initialized(
      val handle: DebugAdapterHandle,
      val listenerThread: ThreadPoolExecutor,
      val listenerFuture: Future<Void>,
    ) : DapSessionState

    data object Stopped : DapSessionState
  }

  /**
   * Moves NotStarted to Initialized in initialize, and from any state to Stopped in stop or
   * shutdown; nothing here moves it back out of Stopped.
   */
  private val sessionState: MutableStateFlow<DapSessionState> = MutableStateFlow(DapSessionState.NotStarted)

  /**
   * Written by start and read by sendTerminationRequest, which may run on another thread.
   */
  @Volatile
  private var startRequest: DapStartRequest? = null

  /**
   * Has a value of `true` if the connection has been manually disconnected by calling [DebugAdapterHandle.disconnect]
   * or early terminated on debug adapter's own side.
   */
  @Volatile
  private var connectionClosed: Boolean = false

  override suspend fun initialize(
    executionEnvironment: ExecutionEnvironment,
    executionResult: ExecutionResult?,
  ) {
    // Runs on the IO dispatcher so the connection setup is kept off the caller's dispatcher.
    val handle = withContext(Dispatchers.IO) {
      createDebugAdapterHandle(this@DapDebugSessionImpl, executionEnvironment, executionResult)
    }
    val eventConsumer = DapEventConsumerImpl(this@DapDebugSessionImpl)

    // If the client can't be created, the handle is disconnected (its own failure ignored) and
    // sessionState stays NotStarted, so no shutdown is needed.
    val client = try {
      descriptor.createClient(eventConsumer)
    } catch (e: Throwable) {
      logger.error("Failed to launch debug adapter", e)

      runCatching {
        handle.disconnect()
      }

      throw DapInitializationException(DapBundle.message("dap.notification.failed.to.launch.debug.adapter", descriptor.id.presentableName), e)
    }

    // Single thread on which lsp4j reads and dispatches incoming messages; doShutdown shuts it
    // down.
    val listenerThread = ConcurrencyUtil.newSingleThreadExecutor("$sessionPrefix-MessageReceiver")
    val tracePrinter = createMessageTracer(sessionScope, sessionPrefix)

    val launcher = DebugLauncher.Builder<IDebugProtocolServer>().apply {
      setLocalService(client)
      setRemoteInterface(descriptor.debugAdapterServerClass)
      traceMessages(tracePrinter)
      setExecutorService(listenerThread)
      setInput(handle.input)
      setOutput(handle.output)
    }.create()

    // The returned future finishes when the listener stops reading, which is what
    // launchConnectionMonitor waits for.
    val listenerFuture = launcher.startListening()

    // Start processing commands
    commandProcessor.startProcessing(launcher.remoteProxy)

    // Set before the monitor and the initialize request start, so any shutdown they trigger finds
    // the resources to release.
    sessionState.value = DapSessionState.Initialized(handle, listenerThread, listenerFuture)

    launchConnectionMonitor(sessionScope, listenerFuture)

    sendInitializeRequest()
  }

  /**
   * The initialize command is given a registry timeout; a null result means it timed out. Either a
   * timeout or any other failure shuts the session down with the startup-error disconnect timeout.
   * When the timeout's exception reaches the catch block, shutdown runs a second time but returns
   * at once, because the state is already Stopped.
   */
  private suspend fun sendInitializeRequest() {
    try {
      val capabilitiesResponse = commandProcessor.submitCommandAndJoin {
        withTimeoutOrNull(Registry.get("dap.timeout.initialize").asInteger().milliseconds) {
          initializeCapabilities(this@DapDebugSessionImpl, this@submitCommandAndJoin)
        }
      }
      if (capabilitiesResponse != null) {
        capabilities.value = capabilitiesResponse
        return
      }

      logger.warn("Debug adapter initialization timeout (sessionId: $sessionPrefix)")
      shutdown(true)
      throw DapInitializationException(DapBundle.message("dap.notification.initialization.timeout"))
    }
    catch (e: Throwable) {
      // NonCancellable lets shutdown finish its suspending disconnect even when this coroutine was
      // cancelled.
      withContext(NonCancellable) { shutdown(true) }
      if (e is CancellationException)
        return
      // The timeout's own failure above is passed on unchanged.
      if (e is DapInitializationException) throw e

      logger.warn("Failed to initialize debug adapter (sessionId: $sessionPrefix)", e)
      throw DapInitializationException(DapBundle.message("dap.notification.failed.to.initialize.debug.adapter", e))
    }
  }

  /**
   * Sends the breakpoint configuration to the adapter and fetches threads each time [sessionInitialized] emits.
   */
  private fun launchConfigurationSender(sessionScope: CoroutineScope) {
    // Runs for every emission until sessionScope is cancelled; with replay = 1, an emission made
    // before this collector starts is still delivered.
    sessionScope.launch(CoroutineName("$sessionPrefix-ConfigurationSender")) {
      sessionInitialized.collect {
        try {
          breakpointManager.sendConfiguration()
          fetchThreads()
        } catch (e: Exception) {
          // return@collect only leaves the handler for this emission; the collection itself
          // continues.
          if (e is CancellationException) {
            return@collect
          }

          logger.warn("Failed to sync breakpoints", e)
          notificationHandler.notify(DapBundle.message("dap.notification.failed.to.initialize.breakpoints"))
          // Uses the normal disconnect timeout, since causedByStartupError defaults to false.
          shutdown() // Stop session as debug adapter in the invalid state
        }
      }
    }
  }

  /**
   * Queued without waiting; the new list marks every reported thread as running and clears
   * stoppedAtThread.
   */
  private fun fetchThreads() {
    commandProcessor.submitCommand {
      val response = server.threads().await()
      val serverThreads = response.threads.map {
        DapThreadImpl.createRunningThread(this@DapDebugSessionImpl, it.id, it.name)
      }

      threads.value = DapThreadsListStateImpl(
        threads = serverThreads,
        stoppedAtThread = null,
      )
    }
  }

  /**
   * runCatching turns both normal completion and failure of the listener future, including
   * cancellation by doShutdown, into a result, so this path always goes on to shut down.
   */
  private fun launchConnectionMonitor(sessionScope: CoroutineScope, listenerFuture: Future<Void>) {
    sessionScope.launch(CoroutineName("$sessionPrefix-ConnectionMonitor")) {
      val result = runCatching { listenerFuture.await() }
      // Set before shutdown so doShutdown skips the disconnect request over a connection that is
      // already gone.
      connectionClosed = true
      logger.info("Debug adapter connection closed $sessionPrefix $result")

      // The user is notified only when the close wasn't caused by a stop already in progress.
      if (sessionState.value != DapSessionState.Stopped) {
        notificationHandler.notify(DapBundle.message("dap.notification.connection.closed"))
      }
      shutdown(causedByStartupError = true)
    }
  }

  override suspend fun start(
    request: DapStartRequest,
    arguments: Map<String, Any?>,
  ) {
    startRequest = request
    try {
      // Queue the `launch` / `attach` request in the command processor
      val startResponse = commandProcessor.submitCommandAsync {
        sendStartRequest(request, arguments)
      }

      // Started only after launch/attach is queued, so configuration commands line up behind it.
      launchConfigurationSender(sessionScope)

      val timeoutDuration = when (request) {
        DapStartRequest.Launch -> Registry.get("dap.timeout.launch").asInteger()
        DapStartRequest.Attach -> Registry.get("dap.timeout.attach").asInteger()
      }.milliseconds

      // A null result, which a timeout gives, notifies the user and shuts down without throwing.
      withTimeoutOrNull(timeoutDuration) {
        // Wait for the `launch` / `attach` response
        startResponse.await()
      } ?: run {
        logger.warn("Debug adapter start request timeout (sessionId: $sessionPrefix)")
        val notificationMessage = when (request) {
          DapStartRequest.Launch -> DapBundle.message("dap.notification.launch.debuggee.timeout")
          DapStartRequest.Attach -> DapBundle.message("dap.notification.attach.to.debuggee.timeout")
        }
        notificationHandler.notify(notificationMessage)
        shutdown()
      }
    }
    catch (e: Exception) {
      // Shutdown runs before the cancellation check, so resources are released on every failure
      // path, including cancellation, whose shutdown must not stop at its first suspension.
      withContext(NonCancellable) { shutdown() }

      // Cancellation ends the call quietly once shutdown has run.
      if (e is CancellationException)
        return
      logger.warn("Failed to launch program", e)

      val notificationMessage = when (request) {
        DapStartRequest.Launch -> DapBundle.message("dap.notification.failed.to.launch.program")
        DapStartRequest.Attach -> DapBundle.message("dap.notification.failed.to.attach.to.the.program")
      }
      // Only the message is passed on; the cause is logged above.
      throw DapInitializationException(notificationMessage)
    }
  }

  /**
   * Continues through the first known thread and does nothing when the list is empty. singleThread
   * is set to false only when the adapter reports support for it.
   */
  override fun resume() {
    commandProcessor.submitCommand {
      val state = threads.value
      val supportsSingleThreadExecution = capabilities.value.supportsSingleThreadExecutionRequests ?: false
      val thread = state.threads.firstOrNull() ?: return@submitCommand

      server.continue_(ContinueArguments().apply {
        threadId = thread.id
        if (supportsSingleThreadExecution) {
          singleThread = false
        }
      }).await()

      // Reads threads.value again after the await, so changes made while waiting are kept; no
      // threadId is passed, so every thread is unpaused and the stop state is cleared.
      threads.value = with(DapThreadsListStateImpl.Companion) {
        threads.value.unpause(this@DapDebugSessionImpl)
      }
    }
  }

  /**
   * A second stop, or a stop after shutdown, sees Stopped and does nothing.
   */
  override fun stop() {
    // Atomically mark as Stopped to prevent concurrent shutdown
    val prevState = sessionState.getAndUpdate { DapSessionState.Stopped }
    // A session whose adapter never started has nothing to release, and is stopped at once.
    if (prevState == DapSessionState.NotStarted) sessionStopped.complete(Unit)
    if (prevState !is DapSessionState.Initialized) return

    // Runs in sessionScope, so terminate and disconnect happen after stop returns; doShutdown uses
    // the normal disconnect timeout.
    sessionScope.launch {
      sendTerminationRequest()
      doShutdown(prevState, false)
    }
  }

  /**
   * Triggers a proper shutdown process, cleans up resources associated with this session.
   *
   * It comprises several steps:
   * 1. Marks the session as stopped; does nothing if it was not initialized.
   * 2. Cleans up unfinished command queue from [DapGlobalCommandProcessor].
   * 3. Sends the "disconnect" request to the DAP server unless the connection is already closed.
   * 4. Stops the command processor and disconnects the client-server connection.
   * 5. Cancels the DAP server listener, the session scope and the output channel.
   */
  private suspend fun shutdown(causedByStartupError: Boolean = false) {
    // Atomically mark as Stopped to prevent concurrent shutdown
    val prevState = sessionState.getAndUpdate { DapSessionState.Stopped }
    if (prevState !is DapSessionState.Initialized) return

    doShutdown(prevState, causedByStartupError)
  }

  private suspend fun doShutdown(initialized: DapSessionState.Initialized, causedByStartupError: Boolean) {
    // Drops pending commands so the disconnect request isn't queued behind them.
    commandProcessor.clear()

    if (!connectionClosed) {
      val disconnectRequestTimeout = if (causedByStartupError) {
        Registry.get("dap.timeout.disconnect.causedByStartupError").asInteger().milliseconds
      }
      else {
        Registry.get("dap.timeout.disconnect.normal").asInteger().milliseconds
      }
      val result = commandProcessor.submitCommandAsync {
        sendDisconnectRequest()
      }
      // The result is ignored; on timeout, shutdown continues without an exception.
      withTimeoutOrNull(disconnectRequestTimeout) {
        result.await()
      }
    }

    // Stopped only after the disconnect attempt, since that request goes through the processor.
    commandProcessor.stop()

    try {
      initialized.handle.disconnect()
      connectionClosed = true
    } catch (e: Throwable) {
      logger.warn("Failed to disconnect debug adapter (sessionId: $sessionPrefix)", e)
    }

    // cancel(true) and shutdownNow interrupt the listener if it is still reading.
    initialized.listenerFuture.cancel(true)
    initialized.listenerThread.shutdownNow()

    // This may cancel the coroutine running doShutdown itself, but the remaining two calls don't
    // suspend, so they still run.
    sessionScope.cancel("Debug session stopped")
    output.close()

    sessionStopped.complete(Unit)
  }

  /**
   * Terminate is sent only for launched programs whose adapter supports it. A timeout or failure
   * is logged, and ensureActive then rethrows if the calling coroutine itself was cancelled.
   */
  private suspend fun sendTerminationRequest() {
    try {
      commandProcessor.submitCommandAndJoin {
        if (capabilities.value.supportsTerminateRequest ?: false && startRequest == DapStartRequest.Launch) {
          withTimeout(Registry.get("dap.timeout.terminate").asInteger().milliseconds) {
            terminateDebugSession(this@submitCommandAndJoin)
          }
        }
      }
    }
    catch (e: Exception) {
      logger.info("Graceful shutdown failed ($sessionPrefix)", e)
      currentCoroutineContext().ensureActive()
    }
  }

  // Currently a no-op
  internal fun restart(restartArgs: Any) {

  }

  /**
   * An immutable snapshot of the thread list; updates build a new instance.
   */
  data class DapThreadsListStateImpl(
    override val threads: List<DapThreadImpl>,
    override val stoppedAtThread: DapThreadImpl?,
  ) : DapThreadsListState {

    companion object {
      /**
       * Clears the current stop state and unpauses given thread(s)
       *
       * @param threadId - if set, only clears the stopped state of that thread. Otherwise, clears the global stop state
       */
      fun DapThreadsListStateImpl.unpause(session: DapDebugSession, threadId: Int? = null): DapThreadsListStateImpl {
        // The stopped thread is kept only when a different thread is being unpaused: stopped at 5,
        // unpause(3) keeps 5, while unpause(5) or unpause() clears it.
        val newStopAtThread = stoppedAtThread?.takeIf {
          threadId != null && it.id != threadId
        }

        // Becomes false as soon as one thread is unpaused. It stays true only for an empty list,
        // or when no thread matches threadId.
        var noContinued = true
        val newThreads = if (threadId == null) {
          threads.map {
            DapThreadImpl.unpause(session, it).also {
              noContinued = false
            }
          }
        }
        else {
          threads.map {
            if (it.id == threadId) {
              DapThreadImpl.unpause(session, it).also {
                noContinued = false
              }
            }
            else it
          }
        }

        // Returns the same instance, stoppedAtThread included, so the flow's value is left as it
        // was.
        if (noContinued) {
          logger.info("No threads to continue")
          return this
        }

        return DapThreadsListStateImpl(newThreads, newStopAtThread)
      }
    }
  }

}
