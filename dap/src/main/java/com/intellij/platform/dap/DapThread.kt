package com.intellij.platform.dap

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.debug.ExceptionDetails
import org.eclipse.lsp4j.debug.StoppedEventArguments

/**
 * Every stepping call defaults to StepSize.Line.
 */
interface SteppingTarget {
  fun stepInto(stepSize: StepSize = StepSize.Line)
  fun stepOver(stepSize: StepSize = StepSize.Line)
  fun stepOut(stepSize: StepSize = StepSize.Line)
  fun stepBack(stepSize: StepSize = StepSize.Line)
  fun pause()
  fun resume()
  /**
   * The position's line and column are 1-based, as in [SourcePosition].
   */
  fun runToPosition(position: SourcePosition)
}

/** The DAP stepping granularity; sent only to adapters that support it. */
enum class StepSize { Statement, Line, Instruction }

interface DapThread : SteppingTarget {
  /**
   * The adapter's thread id, sent as threadId in requests such as `continue`.
   */
  val id: Int
  val name: String
  val state: DapThreadState

  /** Known while the thread is paused. */
  val topFrame: DapStackFrame?

  suspend fun CommandScope.stackFrames(): List<DapStackFrame>
}

sealed interface DapThreadState {
  data object Running : DapThreadState

  /**
   * hitBreakpoints holds only IDE breakpoints. A stop on a step or a temporary breakpoint gives an
   * empty list.
   */
  data class Paused(
    val hitBreakpoints: List<DapBreakpoint>,
    val exceptionBreakpoint: DapBreakpoint?,
    val exceptionInfo: DapExceptionInfo?,
    val event: StoppedEventArguments,
  ) : DapThreadState
}

/**
 * Both parts are null when the adapter gives no details.
 */
data class DapExceptionInfo(val message: String?, val rawDetails: ExceptionDetails?)

/** [line] and [column] are 1-based, as DAP sends them. */
data class SourcePosition(val file: VirtualFile?, val line: Int, val column: Int)

enum class StackFrameType { Normal, Label }

interface DapStackFrame : DapExpressionEvaluator {
  val id: Int
  val name: String
  val source: VirtualFile?
  val startPosition: SourcePosition
  val type: StackFrameType

  /** The frame's scopes, each presented as a structured variable. */
  suspend fun scopes(scope: CommandScope): List<DapStructuredVariable>
}
