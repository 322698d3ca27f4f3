// Stand-in for the host IDE's debug session and its manager: the session keeps the suspend context and
// its top frame, registers line breakpoints with the process's handlers, and tells its listeners.
package com.intellij.xdebugger

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.notification.NotificationGroup
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class XDebugProcessStarter {
  abstract fun start(session: XDebugSession): XDebugProcess
}

fun interface XDebuggerManagerListener {
  fun processStarted(debugProcess: XDebugProcess)
}

interface XDebugSessionListener {
  fun sessionPaused() {}
  fun sessionResumed() {}
  fun sessionStopped() {}
}

class XDebugSession internal constructor(val project: Project, private val manager: XDebuggerManager) {
  lateinit var debugProcess: XDebugProcess
    private set
  lateinit var consoleView: ConsoleView
    private set

  @Volatile
  var suspendContext: XSuspendContext? = null
    private set

  @Volatile
  var currentStackFrame: XStackFrame? = null
    private set

  @Volatile
  var isStopped: Boolean = false
    private set

  var isPauseActionSupported: Boolean = false
    private set

  private val listeners = CopyOnWriteArrayList<XDebugSessionListener>()

  @Volatile
  private var breakpointsInitialized = false

  internal fun start(starter: XDebugProcessStarter) {
    debugProcess = starter.start(this)
    consoleView = debugProcess.createConsole() as ConsoleView
  }

  fun addSessionListener(listener: XDebugSessionListener) {
    listeners += listener
  }

  fun setPauseActionSupported(supported: Boolean) {
    isPauseActionSupported = supported
  }

  fun initBreakpoints() {
    breakpointsInitialized = true
    manager.breakpointManager.allBreakpoints.forEach(::register)
  }

  internal fun register(breakpoint: XLineBreakpoint<*>) {
    if (!breakpointsInitialized || isStopped) return
    @Suppress("UNCHECKED_CAST")
    debugProcess.getBreakpointHandlers().filter { it.breakpointTypeClass.isInstance(breakpoint.type) }
      .forEach { (it as XBreakpointHandler<XLineBreakpoint<*>>).registerBreakpoint(breakpoint) }
  }

  fun positionReached(context: XSuspendContext) {
    suspendContext = context
    currentStackFrame = context.getActiveExecutionStack()?.getTopFrame()
    listeners.forEach { it.sessionPaused() }
  }

  /** The stand-in has no breakpoint conditions: every reached breakpoint suspends. */
  fun breakpointReached(breakpoint: XBreakpoint<*>, evaluatedLogExpression: String?, context: XSuspendContext): Boolean {
    positionReached(context)
    return true
  }

  /** Runs [command] with the current suspend context and forgets it, when the session is paused and the process takes commands. */
  private fun leaveSuspension(command: (XSuspendContext) -> Unit) {
    val context = suspendContext ?: return
    if (!debugProcess.checkCanPerformCommands()) return
    suspendContext = null
    currentStackFrame = null
    listeners.forEach { it.sessionResumed() }
    command(context)
  }

  fun resume() = leaveSuspension { debugProcess.resume(it) }
  /**
   * The stub ignores ignoreBreakpoints. In the host IDE, stepping over with it set to true skips
   * breakpoints hit during the step.
   */
  fun stepOver(ignoreBreakpoints: Boolean) = leaveSuspension { debugProcess.startStepOver(it) }
  fun stepInto() = leaveSuspension { debugProcess.startStepInto(it) }
  fun stepOut() = leaveSuspension { debugProcess.startStepOut(it) }
  /**
   * The stub ignores ignoreBreakpoints here too. In the host IDE, setting it to true runs to the
   * position without stopping at breakpoints on the way.
   */
  fun runToPosition(position: XSourcePosition, ignoreBreakpoints: Boolean) = leaveSuspension { debugProcess.runToPosition(position, it) }

  fun pause() {
    if (suspendContext == null && isPauseActionSupported && debugProcess.checkCanPerformCommands()) debugProcess.startPausing()
  }

  fun stop() {
    if (isStopped) return
    isStopped = true
    debugProcess.stopAsync().onProcessed {
      manager.sessions -= this
      listeners.forEach { it.sessionStopped() }
    }
  }

  /**
   * The stub only prints the message to standard output. The host IDE shows it to the user as an
   * error notification.
   */
  fun reportError(message: String) {
    println("[ERROR] $message")
  }

  /** Stands for redrawing the debugger views; the stand-in has none. */
  fun rebuildViews() {}
}

class XDebuggerManager private constructor(val project: Project) {
  val breakpointManager: XBreakpointManager = XBreakpointManager(this)
  internal val sessions = CopyOnWriteArrayList<XDebugSession>()
  private val listeners = CopyOnWriteArrayList<XDebuggerManagerListener>()

  fun addListener(listener: XDebuggerManagerListener) {
    listeners += listener
  }

  /** Makes the session, lets the starter make its process, then tells the process that the session is initialized. */
  fun startSession(environment: ExecutionEnvironment, starter: XDebugProcessStarter): XDebugSession {
    val session = XDebugSession(project, this)
    session.start(starter)
    sessions += session
    listeners.forEach { it.processStarted(session.debugProcess) }
    session.debugProcess.sessionInitialized()
    return session
  }

  companion object {
    private val managers = ConcurrentHashMap<Project, XDebuggerManager>()

    @JvmStatic
    fun getInstance(project: Project): XDebuggerManager = managers.computeIfAbsent(project, ::XDebuggerManager)
  }
}

class XBreakpointManager internal constructor(private val manager: XDebuggerManager) {
  val allBreakpoints = CopyOnWriteArrayList<XLineBreakpoint<*>>()

  fun <P> addLineBreakpoint(type: XLineBreakpointType<P>, fileUrl: String, line: Int, properties: P): XLineBreakpoint<P> {
    val breakpoint = XLineBreakpoint(type, fileUrl, line, properties)
    allBreakpoints += breakpoint
    manager.sessions.forEach { it.register(breakpoint) }
    return breakpoint
  }
}
