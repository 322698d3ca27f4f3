/*
 * Adapts one DAP stack frame to the IDE debugger's frame view. It draws the frame's label, gives
 * its source position, evaluator and an equality key, and loads its children. Children load only
 * while the thread is paused, inside a command sent to the command processor: any exception comes
 * first, then the frame's scopes as top groups. The evaluator and the source position are each
 * built lazily, once per frame object.
 */
package com.intellij.platform.dap.xdebugger

import com.intellij.icons.AllIcons
import com.intellij.platform.dap.DapBundle
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapEvaluationResult
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapThread
import com.intellij.platform.dap.DapThreadState
import com.intellij.platform.dap.StackFrameType
import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.NamedColorUtil
import com.intellij.xdebugger.XDebuggerBundle
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import org.jetbrains.annotations.ApiStatus

/**
 * This is a default implementation of [XStackFrame] for DAP debug adapter.
 */
@ApiStatus.Experimental
class DefaultDapXStackFrame(
  val factory: DapXDebuggerPresentationFactory,
  val commandProcessor: DapCommandProcessor,
  val thread: DapThread,
  val frame: DapStackFrame
) : XStackFrame() {
  private val _sourcePosition: XSourcePosition? by lazy {
    frame.source?.let {
      // Subtracts one to get the 0-based line that createPosition takes, so a frame whose start
      // line is 10 maps to 9.
      XDebuggerUtil.getInstance().createPosition(frame.source, frame.startPosition.line - 1)
    }
  }
  private val _evaluator: XDebuggerEvaluator by lazy {
    DefaultDapXDebuggerEvaluator(commandProcessor, factory, frame)
  }

  private val LABEL_ATTRIBUTES = SimpleTextAttributes(
    SimpleTextAttributes.STYLE_BOLD or SimpleTextAttributes.STYLE_UNDERLINE,
    NamedColorUtil.getInactiveTextColor()
  )

  override fun computeChildren(node: XCompositeNode) {
    val state = thread.state
    if (state is DapThreadState.Paused) {
      // The thread state is read before the command is submitted, so the command uses the paused
      // state captured here.
      commandProcessor.submitCommand {
        val scopes = frame.scopes(this)
        val result = XValueChildrenList()
        val exceptionInfo = state.exceptionInfo
        val evaluateName = exceptionInfo?.rawDetails?.evaluateName
        // With an evaluable exception name, its value is shown as a single child ahead of the
        // scopes, and false leaves the node open for more children. A non-success result adds
        // nothing, and the message branch is skipped.
        if (evaluateName != null) {
          val evaluationResult = frame.evaluate(this, evaluateName)
          when (evaluationResult) {
            is DapEvaluationResult.Success -> node.addChildren(
              XValueChildrenList.singleton(factory.createValue(commandProcessor, evaluationResult.variable, AllIcons.Nodes.ExceptionClass)),
              false
            )
          }
        } else if (exceptionInfo != null) {
          exceptionInfo.message?.let { node.setMessage(it, AllIcons.Nodes.ExceptionClass, SimpleTextAttributes.ERROR_ATTRIBUTES, null) }
        }
        // Each scope's position in the list is passed on with it.
        scopes.forEachIndexed { index, scope ->
          result.addTopGroup(factory.createScope(commandProcessor, scope, index))
        }
        // true marks this as the last batch, which completes the node.
        node.addChildren(result, true)
      }
    } else {
      node.setErrorMessage(XDebuggerBundle.message("debugger.frames.dialog.message.not.available.for.unsuspended"))
    }
  }

  override fun customizePresentation(component: ColoredTextContainer) {
    val location = frame.startPosition
    val source = frame.source

    // Label frames are bold, underlined and inactive-colored; normal frames are grayed when they
    // have no source.
    val attributes = when (frame.type) {
      StackFrameType.Label -> LABEL_ATTRIBUTES
      StackFrameType.Normal -> if (source != null) SimpleTextAttributes.REGULAR_ATTRIBUTES else SimpleTextAttributes.GRAYED_ATTRIBUTES
    }

    component.append(frame.name, attributes)
    if (source != null) {
      component.append(", " + source.name, attributes)
      // Line and column are shown as stored in the frame, for example "main, App.kt:10:5".
      component.append(":${location.line}:${location.column}", attributes)
    }
    else {
      component.append(", ", attributes)
      component.append(DapBundle.message("dap.frames.unknown_source"), attributes)
    }
    component.setIcon(AllIcons.Debugger.Frame)
  }

  override fun getEvaluator(): XDebuggerEvaluator {
    return _evaluator
  }

  override fun getSourcePosition(): XSourcePosition? {
    return _sourcePosition
  }

  override fun getEqualityObject(): Any {
    val source = frame.source
    // Frames at the same path, line and column compare equal; with no source, Kotlin turns the
    // null path into the text "null".
    return source?.path + ":" + frame.startPosition.line + ":" + frame.startPosition.column
  }
}
