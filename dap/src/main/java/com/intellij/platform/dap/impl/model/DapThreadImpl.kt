/*
 * Represents one debuggee thread as a snapshot that is replaced rather than changed whenever its
 * state changes. createRunningThread and unpause produce Running snapshots, and rename copies one
 * under a new name. applyPauseEvent turns a stopped event into a Paused snapshot: it loads frames,
 * resolves hit breakpoints and exception details, and drops temporary breakpoints. All snapshots
 * of a thread share one clearable state-updater processor. Stack frames may be fetched lazily and
 * are cached on the instance. Stepping and resume calls are forwarded to a SteppingTarget built
 * from the same processor, breakpoint manager and thread id.
 */
package com.intellij.platform.dap.impl.model

import com.intellij.platform.dap.CommandScope
import com.intellij.platform.dap.DapBreakpointManager
import com.intellij.platform.dap.DapClearableCommandProcessor
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapExceptionInfo
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapThread
import com.intellij.platform.dap.DapThreadState
import com.intellij.platform.dap.SourcePosition
import com.intellij.platform.dap.StepSize
import com.intellij.platform.dap.SteppingTarget

import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.ExceptionInfoArguments
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.StoppedEventArguments

/**
 * Unless a target is passed in, each instance builds its own stepping target. Only rename carries
 * the existing one across.
 */
internal class DapThreadImpl private constructor(
  override val id: Int,
  override val name: String,
  val stateUpdaterProcessor: DapClearableCommandProcessor,
  private val breakpointManager: DapBreakpointManager,
  override val state: DapThreadState,
  override val topFrame: DapStackFrame?,
  private var stackFrames: List<DapStackFrame>? = null,
  private val steppingTarget: SteppingTarget = DapSteppingTargetImpl(stateUpdaterProcessor, breakpointManager, id),
) : DapThread, SteppingTarget {

  companion object {
    fun createRunningThread(
      session: DapDebugSession,
      id: Int,
      threadName: String,
      statusUpdaterCommandProcessor: DapClearableCommandProcessor? = null,
    ): DapThreadImpl {
      // Without a given processor, a child scope named after the thread id is created and cast to
      // the clearable type.
      return DapThreadImpl(id, threadName,
                           statusUpdaterCommandProcessor ?: session.commandProcessor.withChildScope("ThreadStatusUpdater[threadId=${id}]") as DapClearableCommandProcessor,
                           session.breakpointManager,
                           DapThreadState.Running, null, null)
    }

    /**
     * Keeps state, top frame, cached frames and stepping target, so only the name differs.
     */
    fun rename(thread: DapThreadImpl, newName: String): DapThreadImpl {
      return DapThreadImpl(
        thread.id, newName,
        thread.stateUpdaterProcessor,
        thread.breakpointManager,
        thread.state, thread.topFrame, thread.stackFrames, thread.steppingTarget
      )
    }

    fun unpause(session: DapDebugSession, thread: DapThreadImpl): DapThreadImpl {
      logger.info("Clearing status updater for thread $thread because it was resumed")
      // The processor is cleared and then handed to the new Running snapshot, so the thread keeps
      // the same updater scope across pause and resume.
      thread.stateUpdaterProcessor.clear()
      return createRunningThread(session, thread.id, thread.name, thread.stateUpdaterProcessor)
    }

    suspend fun CommandScope.applyPauseEvent(
      session: DapDebugSessionImpl,
      threadName: String,
      thread: DapThreadImpl,
      event: StoppedEventArguments,
    ): DapThreadImpl {
      // TODO: handle allThreadsStopped

      val caps = session.capabilities.value

      val topFrame: DapStackFrame
      val stackFrames: List<DapStackFrame>?
      if (caps.supportsDelayedStackTraceLoading == true) {
        topFrame = loadStackFrames(thread, 1).first()
        stackFrames = null // lazy
      } else {
        val allFrames = loadStackFrames(thread)
        topFrame = allFrames.first()
        stackFrames = allFrames
      }

      val hitBreakpoints = with(session.breakpointManager) {
        // hitBreakpointIds may be null and is passed on as a null iterable.
        findHitBreakpoints(event.hitBreakpointIds?.asIterable(), topFrame)
      }

      val exceptionInfo = computeExceptionInfo(caps, thread, event)
      val exceptionBreakpoint = exceptionInfo?.let { with(session.breakpointManager) { findExceptionBreakpointOrDefault(it) } }

      // This runs after findHitBreakpoints, so a temporary breakpoint is still present when the
      // hit list is resolved.
      with(session.breakpointManager) { removeTemporaryBreakpoints() }

      val threadState = DapThreadState.Paused(
        hitBreakpoints.toList(),
        exceptionBreakpoint,
        exceptionInfo,
        event
      )

      // No stepping target is passed, so the paused snapshot gets a fresh one.
      return DapThreadImpl(
        thread.id, threadName,
        thread.stateUpdaterProcessor,
        session.breakpointManager,
        threadState, topFrame, stackFrames
      )
    }

    private suspend fun CommandScope.computeExceptionInfo(
      caps: Capabilities,
      thread: DapThread,
      event: StoppedEventArguments,
    ): DapExceptionInfo? {
      // Only stops whose reason is exactly "exception" carry exception info. Other reasons give
      // null.
      if (event.reason != "exception") {
        return null
      }
      if (caps.supportsExceptionInfoRequest == true) {
        val excInfoResp = server.exceptionInfo(
          ExceptionInfoArguments().also {
            it.threadId = thread.id
          }).await()
        // The server's description wins, and the event text is used only when the description is
        // null.
        return DapExceptionInfo(
          excInfoResp.description ?: event.text,
          excInfoResp.details,
        )
      } else {
        return DapExceptionInfo(
          event.text,
          null,
        )
      }
    }

    private suspend fun CommandScope.loadStackFrames(
      thread: DapThread,
      maxFrames: Int? = null,
    ): List<DapStackFrame> {
      return server.stackTrace(
        StackTraceArguments().also {
          it.threadId = thread.id
          // A null maxFrames leaves levels unset, which DAP treats as "all frames".
          it.levels = maxFrames
        }).await().stackFrames
        .map { DapFrameImpl.create(thread, it) }
    }
  }

  /**
   * Returns the cached list if present. Otherwise it loads the full trace and stores it on this
   * snapshot, so later calls issue no request.
   */
  override suspend fun CommandScope.stackFrames(): List<DapStackFrame> {
    val cached = stackFrames
    if (cached != null) return cached
    val loaded = loadStackFrames(this@DapThreadImpl)
    stackFrames = loaded
    return loaded
  }

  override fun toString(): String {
    return "Thread#${id}[${name}]: ${state}"
  }

  /**
   * Equality covers id, name, state and top frame only. Cached frames, processor and stepping
   * target are ignored, so a renamed thread is unequal to its original.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as DapThreadImpl

    if (id != other.id) return false
    if (name != other.name) return false
    if (state != other.state) return false
    if (topFrame != other.topFrame) return false

    return true
  }

  override fun hashCode(): Int {
    // Combines the same four fields as equals with the usual 31 multiplier, keeping hashCode
    // consistent with equality.
    var result = id
    result = 31 * result + name.hashCode()
    result = 31 * result + state.hashCode()
    result = 31 * result + (topFrame?.hashCode() ?: 0)
    return result
  }

  /**
   * Every stepping, pause, resume and run-to-position call is forwarded unchanged to
   * steppingTarget.
   */
  override fun stepInto(stepSize: StepSize) {
    steppingTarget.stepInto(stepSize)
  }

  override fun stepOver(stepSize: StepSize) {
    steppingTarget.stepOver(stepSize)
  }

  override fun stepOut(stepSize: StepSize) {
    steppingTarget.stepOut(stepSize)
  }

  override fun stepBack(stepSize: StepSize) {
    steppingTarget.stepBack(stepSize)
  }

  override fun pause() {
    steppingTarget.pause()
  }

  override fun resume() {
    steppingTarget.resume()
  }

  override fun runToPosition(position: SourcePosition) {
    steppingTarget.runToPosition(position)
  }
}
