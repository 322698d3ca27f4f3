// Stand-in for the host IDE's frame and value tree API: the host's tree calls these, here the example does.
package com.intellij.xdebugger.frame

import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import javax.swing.Icon

abstract class XSuspendContext {
  open fun getActiveExecutionStack(): XExecutionStack? = null
}

abstract class XExecutionStack(val displayName: String, val icon: Icon? = null) {
  interface XStackFrameContainer {
    fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean)
    fun errorOccurred(errorMessage: String)
  }

  abstract fun getTopFrame(): XStackFrame?
  abstract fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer)
}

abstract class XValueContainer {
  open fun computeChildren(node: XCompositeNode) {
    node.addChildren(XValueChildrenList.EMPTY, true)
  }
}

abstract class XStackFrame : XValueContainer() {
  @get:JvmName("evaluatorProperty")
  val evaluator: XDebuggerEvaluator?
    get() = getEvaluator()

  open fun getEqualityObject(): Any? = null
  open fun getEvaluator(): XDebuggerEvaluator? = null
  open fun getSourcePosition(): XSourcePosition? = null
  open fun customizePresentation(component: ColoredTextContainer) {}
}

enum class XValuePlace { TREE, TOOLTIP }

interface XValueNode {
  fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean)
}

abstract class XValue : XValueContainer() {
  abstract fun computePresentation(node: XValueNode, place: XValuePlace)
}

abstract class XNamedValue(val name: String) : XValue()

abstract class XValueGroup(val name: String) : XValueContainer() {
  open fun isAutoExpand(): Boolean = false
}

abstract class XDebuggerTreeNodeHyperlink(val linkText: String)

interface XCompositeNode {
  fun addChildren(children: XValueChildrenList, last: Boolean)
  fun setErrorMessage(errorMessage: String)
  fun setMessage(message: String, icon: Icon?, attributes: SimpleTextAttributes, link: XDebuggerTreeNodeHyperlink?)
}

class XValueChildrenList {
  val values = ArrayList<Pair<String, XValue>>()
  val topGroups = ArrayList<XValueGroup>()

  fun add(name: String, value: XValue) {
    values += name to value
  }

  fun add(value: XNamedValue) = add(value.name, value)

  fun addTopGroup(group: XValueGroup) {
    topGroups += group
  }

  companion object {
    @JvmField
    val EMPTY = XValueChildrenList()

    @JvmStatic
    fun singleton(value: XNamedValue): XValueChildrenList = XValueChildrenList().apply { add(value) }
  }
}
