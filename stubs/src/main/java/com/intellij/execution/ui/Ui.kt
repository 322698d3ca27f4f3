// Stand-in for the host IDE's execution UI types: consoles are plain text sinks.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputType

interface ExecutionConsole

interface ConsoleView : ExecutionConsole {
  fun print(text: String, contentType: ConsoleViewContentType)
}

/**
 * Unlike the IDE's type, it carries only the output type and no text attributes.
 */
class ConsoleViewContentType private constructor(val outputType: ProcessOutputType) {
  companion object {
    private val types = ProcessOutputType.entries.associateWith { ConsoleViewContentType(it) }

    @JvmStatic
    fun getConsoleViewType(outputType: ProcessOutputType): ConsoleViewContentType = types.getValue(outputType)
  }
}

class RunContentDescriptor(val executionConsole: ExecutionConsole?, val processHandler: ProcessHandler?)
