// Stand-in for the host IDE's console view: it writes what it is given to standard output.
package com.intellij.execution.impl

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project

open class ConsoleViewImpl(val project: Project, val viewer: Boolean) : ConsoleView {
  /**
   * Unlike the IDE's console, the stub drops the content type and writes to standard output.
   */
  override fun print(text: String, contentType: ConsoleViewContentType) {
    System.out.print(text)
    System.out.flush()
  }

  fun attachToProcess(handler: ProcessHandler) {
    handler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: ProcessOutputType) {
        print(event.text.orEmpty(), ConsoleViewContentType.getConsoleViewType(outputType))
      }
    })
  }
}
