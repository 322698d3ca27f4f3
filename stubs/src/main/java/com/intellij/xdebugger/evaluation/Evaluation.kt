// Stand-in for the host IDE's evaluation API.
package com.intellij.xdebugger.evaluation

import com.intellij.openapi.fileTypes.FileType
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XValue

abstract class XDebuggerEditorsProvider {
  abstract fun getFileType(): FileType
}

abstract class XDebuggerEvaluator {
  interface XEvaluationCallback {
    fun evaluated(result: XValue)
    fun errorOccurred(errorMessage: String)
  }

  abstract fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?)
}
