// Stand-in for the host IDE's terminal console: it writes what it is given to standard output.
package com.intellij.terminal

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.project.Project

class TerminalExecutionConsole(project: Project, processHandler: ProcessHandler?) : ConsoleViewImpl(project, true) {
  /**
   * The flag is ignored; the IDE's console converts line ends.
   */
  fun withConvertLfToCrlfForNonPtyProcess(convert: Boolean): TerminalExecutionConsole = this
}
