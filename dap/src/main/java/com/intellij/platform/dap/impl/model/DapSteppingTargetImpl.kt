/*
 * Turns the stepping actions of one thread into DAP requests. Each action submits a
 * fire-and-forget command on the given processor, so it returns at once, and a failure is logged
 * and reported rather than thrown. The command waits only for the adapter's reply to the request.
 * Step sizes map one to one to DAP granularities, which are sent only when the adapter's
 * capabilities declare support.
 */
package com.intellij.platform.dap.impl.model

import com.intellij.platform.dap.DapBreakpointManager
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.SourcePosition
import com.intellij.platform.dap.StepSize
import com.intellij.platform.dap.SteppingTarget
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.ContinueArguments
import org.eclipse.lsp4j.debug.NextArguments
import org.eclipse.lsp4j.debug.PauseArguments
import org.eclipse.lsp4j.debug.StepBackArguments
import org.eclipse.lsp4j.debug.StepInArguments
import org.eclipse.lsp4j.debug.StepOutArguments
import org.eclipse.lsp4j.debug.SteppingGranularity

/** Moves one thread on, through that thread's own processor. */
internal class DapSteppingTargetImpl(
  private val commandProcessor: DapCommandProcessor,
  private val breakpointManager: DapBreakpointManager,
  private val threadId: Int,
) : SteppingTarget {

  /** Null, so the adapter's default applies, unless the adapter supports stepping granularity. */
  private fun granularity(stepSize: StepSize): SteppingGranularity? =
    if (breakpointManager.capabilities.value.supportsSteppingGranularity != true) null
    else when (stepSize) {
      // Read from the capabilities when the command runs, not when the action is called.
      StepSize.Statement -> SteppingGranularity.STATEMENT
      StepSize.Line -> SteppingGranularity.LINE
      StepSize.Instruction -> SteppingGranularity.INSTRUCTION
    }

  /**
   * Only the thread id is set; no single-thread flag is sent, so whether other threads move is
   * left to the adapter.
   */
  override fun stepInto(stepSize: StepSize) = commandProcessor.submitCommand {
    server.stepIn(StepInArguments().also { it.threadId = threadId; it.granularity = granularity(stepSize) }).await()
  }

  override fun stepOver(stepSize: StepSize) = commandProcessor.submitCommand {
    server.next(NextArguments().also { it.threadId = threadId; it.granularity = granularity(stepSize) }).await()
  }

  override fun stepOut(stepSize: StepSize) = commandProcessor.submitCommand {
    server.stepOut(StepOutArguments().also { it.threadId = threadId; it.granularity = granularity(stepSize) }).await()
  }

  override fun stepBack(stepSize: StepSize) = commandProcessor.submitCommand {
    server.stepBack(StepBackArguments().also { it.threadId = threadId; it.granularity = granularity(stepSize) }).await()
  }

  override fun pause() = commandProcessor.submitCommand {
    server.pause(PauseArguments().also { it.threadId = threadId }).await()
  }

  /**
   * Without a single-thread flag, the adapter may resume other threads as well.
   */
  override fun resume() = commandProcessor.submitCommand {
    server.continue_(ContinueArguments().also { it.threadId = threadId }).await()
  }

  /** Through a temporary breakpoint, which the next stop removes. */
  override fun runToPosition(position: SourcePosition) = commandProcessor.submitCommand {
    // Both steps run in one command, so the breakpoint is acknowledged before continue is sent.
    // For a position without a file no breakpoint is added and the thread simply continues.
    with(breakpointManager) { addTemporaryBreakpoint(position) }
    server.continue_(ContinueArguments().also { it.threadId = threadId }).await()
  }
}
