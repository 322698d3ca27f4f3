package com.intellij.platform.dap.impl.commands

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.dap.CommandScope
import com.intellij.platform.dap.DapBundle
import com.intellij.platform.dap.DapClearableCommandProcessor
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.impl.model.DapNotificationHandler
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

private val logger = Logger.getInstance(DapGlobalCommandProcessor::class.java.name)

/**
 * The session's command processor. All commands of the session and of its child processors run on one
 * serial dispatcher, so they start one at a time in submission order; each runs until it suspends, and a
 * command that waits for an adapter reply lets later ones start meanwhile.
 *
 * Commands submitted before [startProcessing] wait for it. [clear] drops the unfinished commands of this
 * processor only; [stop] ends every command of the session and refuses new ones.
 */
internal class DapGlobalCommandProcessor private constructor(
  private val shared: Shared,
  private val name: String,
) : DapClearableCommandProcessor, CommandScope {

  // Shared by a processor and all its children. server, pending and stopped are read and written
  // only under synchronized(shared).
  private class Shared(val notificationHandler: DapNotificationHandler, val lifetime: CompletableJob) {
    @OptIn(ExperimentalCoroutinesApi::class)
    val dispatcher = Dispatchers.IO.limitedParallelism(1)
    var server: IDebugProtocolServer? = null
    val pending = ArrayList<Deferred<*>>()
    var stopped = false
  }

  // A supervisor child of the shared lifetime. stop cancels it, clear cancels only its commands,
  // and one failing command does not cancel the others.
  private val commandsJob: CompletableJob = SupervisorJob(shared.lifetime)
  private val scope = CoroutineScope(commandsJob + shared.dispatcher + CoroutineName(name))

  override val server: IDebugProtocolServer
    get() = shared.server ?: error("Command processor $name has not started")

  fun startProcessing(server: IDebugProtocolServer) {
    val pending = synchronized(shared) {
      shared.server = server
      shared.pending.toList().also { shared.pending.clear() }
    }
    // Commands start outside the lock, in the order they were submitted.
    pending.forEach { it.start() }
  }

  override fun <T> submitCommandAsync(block: suspend CommandScope.() -> T): Deferred<T> {
    // LAZY lets the command be queued, started or cancelled under the lock before it runs.
    val command = scope.async(start = CoroutineStart.LAZY) { block(this@DapGlobalCommandProcessor) }
    synchronized(shared) {
      when {
        // After stop, the command comes back already cancelled, and await throws
        // CancellationException.
        shared.stopped -> command.cancel(CancellationException("Command processor $name is stopped"))
        shared.server == null -> shared.pending += command
        else -> command.start()
      }
    }
    return command
  }

  override fun submitCommand(block: suspend CommandScope.() -> Unit) {
    submitCommandAsync(block).invokeOnCompletion { error ->
      if (error == null || error is CancellationException) return@invokeOnCompletion
      // Only real failures are reported. Cancellation, as from clear or stop, stays silent.
      logger.warn("Command failed ($name)", error)
      shared.notificationHandler.notify(DapBundle.message("dap.notification.command.failed", error.message ?: error.toString()))
    }
  }

  override suspend fun <T> submitCommandAndJoin(block: suspend CommandScope.() -> T): T = submitCommandAsync(block).await()

  // The child shares the dispatcher, server and lifetime. Its name nests, for example
  // "a-7-Commands/x".
  override fun withChildScope(name: String): DapCommandProcessor = DapGlobalCommandProcessor(shared, "${this.name}/$name")

  override fun clear() {
    // Cancels only running children, so the processor still takes new commands afterwards.
    commandsJob.cancelChildren()
  }

  fun stop() {
    // The flag is set under the lock before cancelling, so a later submission is cancelled at
    // once.
    synchronized(shared) { shared.stopped = true }
    shared.lifetime.cancel()
  }

  companion object {
    fun create(notificationHandler: DapNotificationHandler, scope: CoroutineScope, prefix: String): DapGlobalCommandProcessor =
      DapGlobalCommandProcessor(Shared(notificationHandler, SupervisorJob(scope.coroutineContext.job)), "$prefix-Commands")
  }
}
