/*
 * Turns debug adapter events from the server into updates of the owning session's state: its
 * thread list, process state, capabilities, output and breakpoints. Handlers that read or replace
 * the thread list queue their work on the session's command processor. Per-thread pause work goes
 * through each thread's own state-updater processor. A 'stopped' event fetches the server's thread
 * list, matches it against the known threads by id, and pauses either one thread or all of them
 * before publishing the new list.
 */
package com.intellij.platform.dap.impl.model

import com.intellij.platform.dap.DapEventConsumer
import com.intellij.platform.dap.DapProcessState
import com.intellij.platform.dap.impl.model.DapDebugSessionImpl.DapThreadsListStateImpl
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.BreakpointEventArguments
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments
import org.eclipse.lsp4j.debug.ContinuedEventArguments
import org.eclipse.lsp4j.debug.ExitedEventArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.ProcessEventArguments
import org.eclipse.lsp4j.debug.ProgressEndEventArguments
import org.eclipse.lsp4j.debug.ProgressStartEventArguments
import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.Thread
import org.eclipse.lsp4j.debug.ThreadEventArguments

internal class DapEventConsumerImpl(private val session: DapDebugSessionImpl) : DapEventConsumer {

  override fun initialized() {
    // The signal is emitted from inside a queued command rather than on the calling thread.
    session.commandProcessor.submitCommand {
      session.sessionInitialized.emit(Unit)
    }
  }

  override fun terminated(args: TerminatedEventArguments?) {
    // A non-null restart payload restarts the session with that data. Null arguments, or a null
    // restart field, stop the session.
    if (args?.restart != null) {
      session.restart(args.restart)
    } else {
      session.stop()
    }
  }

  override fun breakpoint(args: BreakpointEventArguments?) {
    if (args == null) return
    // The reason string is mapped through DapBreakpointUpdateReason.from before the breakpoint is
    // passed on.
    session.breakpointManager.updateBreakpoint(
      DapBreakpointUpdateReason.from(args.reason),
      args.breakpoint
    )
  }

  private fun pause(pausedThread: DapThreadImpl, args: StoppedEventArguments): Deferred<DapThreadImpl> {
    logger.info("Clearing status updater for thread $pausedThread because 'stopped' event received")
    // Updates still queued for this thread are dropped before the pause command is submitted.
    pausedThread.stateUpdaterProcessor.clear()
    return pausedThread.stateUpdaterProcessor.submitCommandAsync {
      // The name is refreshed from the server's list. If the server no longer lists this id, the
      // cached name is kept.
      val threadInfo = server.threads().await().threads.find { it.id == pausedThread.id }
      with(DapThreadImpl) { applyPauseEvent(session, threadInfo?.name ?: pausedThread.name, pausedThread, args) }
    }
  }

  /**
   * The result follows the server's order, with one entry per server thread. Known ids are reused,
   * renamed if the server name differs. Unknown ids become new running threads. Local threads the
   * server no longer reports are dropped. Example: current [1, 2] and server [2, 3] give [2, new
   * 3].
   */
  private inline fun <T> syncThreads(
    currentThreads: List<DapThreadImpl>,
    serverThreads: Array<Thread>,
    transform: (DapThreadImpl) -> T,
  ): List<T> {
    val currentThreadsById = currentThreads.associateBy { it.id }
    return serverThreads.map { serverThread ->
      transform(
        currentThreadsById[serverThread.id]
          ?.let { currentThread ->
            if (currentThread.name != serverThread.name)
              DapThreadImpl.rename(currentThread, serverThread.name)
            else currentThread
          }
        ?: DapThreadImpl.createRunningThread(session, serverThread.id, serverThread.name)
      )
    }
  }

  override fun stopped(args: StoppedEventArguments?) {
    if (args == null) return
    session.commandProcessor.submitCommand {
      val serverThreads = server.threads().await().threads
      val currentThreads = session.threads.value.threads
      // A null id means every thread is paused. That happens when allThreadsStopped is true, or
      // when threadId is absent. With allThreadsStopped false and threadId 5, only thread 5 is
      // paused.
      val stoppedThreadId = if (args.allThreadsStopped != true) args.threadId else null
      // In the single-thread case the pause is awaited inside the mapping. In the all-threads case
      // every pause is started first and then awaited together.
      val newThreads = if (stoppedThreadId != null) syncThreads(currentThreads, serverThreads) {
        if (it.id == stoppedThreadId) pause(it, args).await() else it
      } else syncThreads(currentThreads, serverThreads) { pause(it, args) }.awaitAll()
      logger.info("Applying update for threads")
      // The list is replaced in one assignment, only after every pause has finished.
      session.threads.value = DapThreadsListStateImpl(
        newThreads,
        stoppedAtThread = args.threadId?.let {
          // newThreads follows the server's order, which need not be sorted by id. No match leaves
          // stoppedAtThread null.
          newThreads.find { t -> t.id == args.threadId }
        }
      )
    }
  }

  override fun continued(args: ContinuedEventArguments?) {
    if (args == null) return
    session.commandProcessor.submitCommand {
      session.threads.value = with(DapThreadsListStateImpl.Companion) {
        // The same rule as in stopped applies: a true allThreadsContinued flag or a missing
        // threadId unpauses every thread.
        session.threads.value.unpause(session, if (args.allThreadsContinued != true) args.threadId else null)
      }
    }
  }

  override fun thread(args: ThreadEventArguments?) {
    if (args == null) return
    session.commandProcessor.submitCommand {
      val threads = session.threads.value
      val indexOfThread = threads.threads.indexOfFirst { it.id == args.threadId }
      // The stopped-at thread is cleared only when that exact thread exits.
      val newStoppedAtThread = threads.stoppedAtThread?.takeIf {
        !(args.reason == "exited" && it.id == args.threadId)
      }
      val newThreadsList = when(args.reason) {
        "started" -> {
          // A duplicate 'started' event leaves the state untouched.
          if (indexOfThread >= 0)
            return@submitCommand logger.info("The thread with id ${args.threadId} already exists. This 'thread' event will be ignored.")
          // The next 'stopped' sync replaces this name with the one the server reports.
          val threadName = "Thread#${args.threadId}"
          threads.threads + DapThreadImpl.createRunningThread(session, args.threadId, threadName)
        }
        "exited" -> {
          if (indexOfThread < 0)
            return@submitCommand logger.info("The thread with id ${args.threadId} was not found while handling the 'thread' event. It might have already finished its execution.")
          val thread = threads.threads[indexOfThread]
          logger.info("Clearing status updater for thread $thread because it was exited")
          // Updates still queued for the exited thread are discarded.
          thread.stateUpdaterProcessor.clear()
          threads.threads.filterIndexed { index, _ -> index != indexOfThread }
        }
        else -> return@submitCommand logger.info("Unknown reason for 'thread' event: ${args.reason}")
      }
      // Unknown reasons and ignored cases return early, so the state is written only for valid
      // 'started' and 'exited' events.
      session.threads.value = DapThreadsListStateImpl(newThreadsList, newStoppedAtThread)
    }
  }

  override fun process(args: ProcessEventArguments?) {
    if (args == null) return
    // An adapter may pass on the `process` event only after the debuggee has exited: the exit stays.
    session.processState.update { if (it is DapProcessState.Exited) it else args.toProcessState() }
  }

  override fun exited(args: ExitedEventArguments?) {
    if (args == null) return
    // This overwrites any earlier state, and process() will not replace it afterwards.
    session.processState.value = DapProcessState.Exited(args.exitCode)
  }

  override fun capabilities(args: CapabilitiesEventArguments?) {
    if (args?.capabilities == null) return
    // A missing capabilities object keeps the previous value.
    session.capabilities.value = args.capabilities
  }

  override fun output(args: OutputEventArguments?) {
    // trySend does not suspend. Its result is ignored, so an event the channel cannot accept is
    // lost. Null arguments are forwarded as they are.
    session.output.trySend(args)
  }

  /**
   * Progress events are accepted and ignored.
   */
  override fun progressStart(args: ProgressStartEventArguments?) {
  }

  override fun progressUpdate(args: ProgressUpdateEventArguments?) {
  }

  override fun progressEnd(args: ProgressEndEventArguments?) {
  }
}
