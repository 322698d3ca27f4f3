package com.intellij.platform.dap.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.io.PrintWriter
import java.io.Writer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** The project-wide scope that every DAP session and process of that project runs under. */
internal object DapCoroutineScopeHolder {
  /**
   * Entries are never removed, so a project's scope lives as long as this object.
   */
  private val scopes = ConcurrentHashMap<Project, CoroutineScope>()

  fun scope(project: Project): CoroutineScope = scopes.computeIfAbsent(project) {
    // With a SupervisorJob, one failed session does not cancel the project's other sessions.
    CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("DAP (project: ${it.name})"))
  }
}

private val traceLogger = Logger.getInstance("#com.intellij.platform.dap.trace")

/**
 * A writer for lsp4j's message tracing: each flushed message goes to the debug log from a coroutine in
 * [scope], so the adapter's reader thread never waits for the log.
 */
internal fun createMessageTracer(scope: CoroutineScope, prefix: String): PrintWriter {
  // Unlimited, so trySend succeeds while the channel is open and the writer never waits.
  val messages = Channel<String>(Channel.UNLIMITED)
  scope.launch(CoroutineName("$prefix-MessageTracer")) {
    // Ends when the channel is closed or the scope is cancelled.
    for (message in messages) traceLogger.debug("[$prefix] $message")
  }
  return PrintWriter(object : Writer() {
    private val buffer = StringBuilder()

    override fun write(cbuf: CharArray, off: Int, len: Int) {
      synchronized(buffer) { buffer.appendRange(cbuf, off, off + len) }
    }

    override fun flush() {
      // Takes and clears the buffer under one lock, so text written meanwhile goes into the next
      // message.
      val message = synchronized(buffer) { buffer.toString().also { buffer.setLength(0) } }
      // Blank flushes, such as a lone line break, are dropped. After close, trySend fails and the
      // message is lost.
      if (message.isNotBlank()) messages.trySend(message)
    }

    override fun close() {
      messages.close()
    }
  })
}
