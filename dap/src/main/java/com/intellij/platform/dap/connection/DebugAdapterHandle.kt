package com.intellij.platform.dap.connection

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

/** The two ends of a connection to a debug adapter. */
interface DebugAdapterHandle {
  val input: InputStream
  val output: OutputStream

  fun disconnect()
}

/** A connection to an adapter process that talks DAP over its standard input and output; disconnecting ends the process. */
class ProcessDebugAdapterHandle(private val process: Process) : DebugAdapterHandle {
  /**
   * The process's standard output, which carries the adapter's messages to the IDE.
   */
  override val input: InputStream
    get() = process.inputStream

  override val output: OutputStream
    get() = process.outputStream

  override fun disconnect() {
    // Asks the process to end and forces it after 5 seconds. The caller can block for up to that
    // long.
    process.destroy()
    if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
  }
}
