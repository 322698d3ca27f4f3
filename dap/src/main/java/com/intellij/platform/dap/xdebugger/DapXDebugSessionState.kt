/*
 * Names the states of a debug session, each tied to a bundle key whose text is looked up on every
 * read of stateMessage, and gives every adapter a plain-text editor for expressions.
 */
package com.intellij.platform.dap.xdebugger

import com.intellij.platform.dap.DapBundle
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider

enum class DapXDebugSessionState(private val messageKey: String) {
  NotStarted("dap.state.not.started"),
  Connecting("dap.state.connecting"),
  Running("dap.state.running"),
  Paused("dap.state.paused"),
  Stopped("dap.state.stopped");

  val stateMessage: String
    get() = DapBundle.message(messageKey)
}

/** Expressions for any adapter are edited as plain text. */
class DefaultDapEditorsProvider : XDebuggerEditorsProvider() {
  override fun getFileType(): FileType = PlainTextFileType.INSTANCE
}
