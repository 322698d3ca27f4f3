package com.intellij.platform.dap

import kotlinx.coroutines.Deferred
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

/** What a command runs with: the adapter it talks to. */
interface CommandScope {
  /**
   * Always set inside a running command, since commands wait until the processor starts.
   */
  val server: IDebugProtocolServer
}

/**
 * Runs commands against the adapter. Commands start one at a time in submission order; a command that
 * waits for a reply does not keep later ones from starting.
 */
interface DapCommandProcessor {
  /** Fire and forget: a failure is logged and reported to the user. */
  fun submitCommand(block: suspend CommandScope.() -> Unit)

  /**
   * Failure and cancellation surface only from the returned Deferred; nothing is reported to the
   * user.
   */
  fun <T> submitCommandAsync(block: suspend CommandScope.() -> T): Deferred<T>

  /**
   * Suspends until the command completes and rethrows its failure.
   */
  suspend fun <T> submitCommandAndJoin(block: suspend CommandScope.() -> T): T

  /** A processor for a group of commands of its own, under the same adapter and lifetime. */
  fun withChildScope(name: String): DapCommandProcessor
}

interface DapClearableCommandProcessor : DapCommandProcessor {
  /** Drops this processor's commands that have not finished. */
  fun clear()
}
