// Stand-in for the host IDE's execution API: the members that the module and the example call.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.actionSystem.AnAction

interface ExecutionResult {
  fun getExecutionConsole(): ExecutionConsole
  fun getActions(): Array<AnAction>
  fun getProcessHandler(): ProcessHandler
}

class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** The run or debug executor that a run was started with; the stand-in carries no members. */
interface Executor
