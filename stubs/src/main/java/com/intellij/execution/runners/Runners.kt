// Stand-in for the host IDE's runners: the environment of a run and the run tab's builder.
package com.intellij.execution.runners

import com.intellij.execution.ExecutionResult
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.project.Project

/** The runner that a run was started with; the stand-in carries no members. */
interface ProgramRunner<Settings>

class ExecutionEnvironment(
  val project: Project,
  val runner: ProgramRunner<*>,
  val contentToReuse: RunContentDescriptor? = null,
)

class RunContentBuilder(private val executionResult: ExecutionResult, private val environment: ExecutionEnvironment) {
  /** Stands for showing the run tab: the handler starts notifying, so the attached console prints. */
  fun showRunContent(contentToReuse: RunContentDescriptor?): RunContentDescriptor {
    // contentToReuse is ignored here; the IDE reuses that tab.
    val handler = executionResult.getProcessHandler()
    handler.startNotify()
    return RunContentDescriptor(executionResult.getExecutionConsole(), handler)
  }
}
