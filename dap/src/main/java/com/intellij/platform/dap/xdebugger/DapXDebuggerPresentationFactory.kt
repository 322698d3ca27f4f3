/*
 * Builds the debugger tree for an adapter: frames, scope groups and values all come from one
 * presentation factory, and child loading and lazy resolution run as commands on the command
 * processor. A scope group borrows a DapXValue's child loading, so scopes and structured variables
 * page their children the same way. The evaluator runs an expression in a command and wraps a
 * success with the same factory, so evaluated values open like tree values.
 */
package com.intellij.platform.dap.xdebugger

import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapEvaluationResult
import com.intellij.platform.dap.DapExpressionEvaluator
import com.intellij.platform.dap.DapLazyVariable
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapStructuredVariable
import com.intellij.platform.dap.DapThread
import com.intellij.platform.dap.DapVariable
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueGroup
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import javax.swing.Icon

/** How frames, values and scopes of an adapter are shown; an adapter's XDebugProcess may give its own. */
interface DapXDebuggerPresentationFactory {
  fun createFrame(commandProcessor: DapCommandProcessor, thread: DapThread, frame: DapStackFrame): XStackFrame
  fun createValue(commandProcessor: DapCommandProcessor, variable: DapVariable, icon: Icon? = null): XNamedValue
  fun createScope(commandProcessor: DapCommandProcessor, scope: DapStructuredVariable, index: Int): XValueGroup
}

open class DefaultDapXDebuggerPresentationFactory : DapXDebuggerPresentationFactory {
  override fun createFrame(commandProcessor: DapCommandProcessor, thread: DapThread, frame: DapStackFrame): XStackFrame =
    DefaultDapXStackFrame(this, commandProcessor, thread, frame)

  override fun createValue(commandProcessor: DapCommandProcessor, variable: DapVariable, icon: Icon?): XNamedValue =
    DapXValue(this, commandProcessor, variable, icon)

  /** The first scope opens by itself. */
  override fun createScope(commandProcessor: DapCommandProcessor, scope: DapStructuredVariable, index: Int): XValueGroup {
    val value = DapXValue(this, commandProcessor, scope, null)
    return object : XValueGroup(scope.name) {
      // Only index 0 expands by itself: with Locals at 0 and Globals at 1, only Locals is expanded
      // automatically.
      override fun isAutoExpand(): Boolean = index == 0
      override fun computeChildren(node: XCompositeNode) = value.computeChildren(node)
    }
  }

  companion object {
    /**
     * Page size for child loading: 250 children arrive as batches of 100, 100 and 50, with 150, 50
     * and 0 remaining.
     */
    const val BATCH_SIZE: Int = 100
  }
}

/** A variable in the tree: a lazy one is resolved when it is shown; a structured one lists its children in batches. */
internal class DapXValue(
  private val factory: DapXDebuggerPresentationFactory,
  private val commandProcessor: DapCommandProcessor,
  private val variable: DapVariable,
  private val icon: Icon?,
) : XNamedValue(variable.name) {
  override fun computePresentation(node: XValueNode, place: XValuePlace) {
    // An eager variable already carries its type and value, so it is shown at once without a
    // command.
    if (variable !is DapLazyVariable) {
      node.setPresentation(icon, variable.type, variable.value, variable is DapStructuredVariable)
      return
    }
    commandProcessor.submitCommand {
      // A null from resolve keeps the lazy variable's own type and value on screen.
      val resolved = with(variable) { resolve() } ?: variable
      node.setPresentation(icon, resolved.type, resolved.value, resolved is DapStructuredVariable)
    }
  }

  override fun computeChildren(node: XCompositeNode) {
    commandProcessor.submitCommand {
      // resolve is called again here, and only a structured result has children to list.
      val structured = (if (variable is DapLazyVariable) with(variable) { resolve() } else variable) as? DapStructuredVariable
      // Anything else gets an empty list marked last, so the node is closed out.
      if (structured == null) return@submitCommand node.addChildren(XValueChildrenList.EMPTY, true)
      // Each batch is added as it arrives, and it is marked last only when no variables remain.
      with(structured) { loadVariables(null, DefaultDapXDebuggerPresentationFactory.BATCH_SIZE) }.collect { batch ->
        val children = XValueChildrenList()
        // Children come from the factory, so an adapter's own factory also shapes nested values.
        batch.variables.forEach { children.add(factory.createValue(commandProcessor, it)) }
        node.addChildren(children, batch.remaining == 0)
      }
    }
  }
}

class DefaultDapXDebuggerEvaluator(
  private val commandProcessor: DapCommandProcessor,
  private val factory: DapXDebuggerPresentationFactory,
  private val evaluator: DapExpressionEvaluator,
) : XDebuggerEvaluator() {
  override fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?) {
    commandProcessor.submitCommand {
      // A success becomes a factory value, a failure reports its message, and any other result
      // reports its text form.
      when (val result = evaluator.evaluate(this, expression)) {
        is DapEvaluationResult.Success -> callback.evaluated(factory.createValue(commandProcessor, result.variable))
        is DapEvaluationResult.Failure -> callback.errorOccurred(result.message)
        else -> callback.errorOccurred(result.toString())
      }
    }
  }
}
