/*
 * Drives a debugpy session from a terminal. The arguments pick debug, attach or run and set the
 * first breakpoints; then a daemon thread reads commands from stdin while the main thread waits on
 * a latch until the session or process ends. Debug and attach start through DapSessionStarter and
 * print each stop through a session listener, while run starts without debugging and watches the
 * returned process handler. Frames, variables and evaluation results print through small text
 * implementations of the IDE's tree nodes, which open scopes and values recursively.
 */
package dap.example

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.dap.DapProcessState
import com.intellij.platform.dap.DapSessionStarter
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DapThreadState
import com.intellij.platform.dap.xdebugger.DapXDebugProcess
import com.intellij.platform.dap.xdebugger.DapXSuspendContext
import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import java.io.BufferedReader
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.Icon
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/**
 * Printed for bad arguments and unknown commands.
 */
const val USAGE = """usage: debug <prog.py> [file:line ...] | attach <host:port> [file:line ...] | run <prog.py>
commands: frames, vars, eval <expr>, step, next, out, pause, continue, runto <file>:<line>, break <file>:<line>, stop"""

fun main(args: Array<String>) {
  // The host keeps its log out of the console: only severe records show.
  java.util.logging.Logger.getLogger("").level = java.util.logging.Level.SEVERE
  // Returns only when the session ends.
  ConsoleHost().run(args.toList(), System.`in`.bufferedReader())
}

/**
 * The host's and the caller's part for the example: it starts a debugpy session as a language plugin
 * would, and shows what the IDE would show, as text.
 */
class ConsoleHost {
  private val project = Project("example")
  private val environment = ExecutionEnvironment(project, object : ProgramRunner<Nothing> {})
  private val executor = object : Executor {}

  /** debugpy starts the program itself, so the state starts nothing. */
  private val state = object : RunProfileState {
    override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult? = null
  }
  private val breakpointType = DebugpyLineBreakpointType()
  /**
   * Counted down once by end, and run waits on it.
   */
  private val ended = CountDownLatch(1)
  /**
   * Lets end print only once, whichever caller comes first.
   */
  private val reportedEnd = AtomicBoolean()

  @Volatile
  private var session: XDebugSession? = null

  @Volatile
  private var handler: ProcessHandler? = null

  /** Returns when the session ends. */
  fun run(args: List<String>, input: BufferedReader) {
    try {
      // With fewer than two arguments, usage is printed and nothing waits; for example, debug
      // prog.py a.py:5 gives mode debug, target prog.py and one breakpoint.
      val (mode, target) = args.takeIf { it.size >= 2 } ?: return println(USAGE)
      // The remaining arguments are file:line breakpoints, added before the session starts.
      args.drop(2).forEach(::addBreakpoint)
      val program = mapOf("program" to File(target).absolutePath, "console" to "internalConsole")
      // For attach, the target splits at its last colon, so localhost:5678 gives host localhost
      // and port 5678; a port that is not a number throws and is printed below.
      when (mode) {
        "debug" -> debug(DapStartRequest.Launch, program)
        "attach" -> debug(DapStartRequest.Attach, mapOf("listen" to mapOf("host" to target.substringBeforeLast(":"),
                                                                       "port" to target.substringAfterLast(":").toInt())))
        "run" -> runWithoutDebugging(program)
        else -> return println(USAGE)
      }
    }
    catch (e: Exception) {
      // A failed start prints and returns without waiting on the latch.
      return println("[ERROR] ${e.message}")
    }
    // A daemon thread, so a blocked readLine does not keep the JVM alive once the latch releases.
    thread(isDaemon = true, name = "Commands") {
      while (true) {
        // At end of input the loop stops, and a failing command is printed without ending the
        // loop.
        val line = input.readLine() ?: break
        runCatching { execute(line.trim()) }.onFailure { println("[ERROR] ${it.message}") }
      }
    }
    ended.await()
  }

  private fun debug(request: DapStartRequest, arguments: Map<String, Any?>) {
    // Registered before the start, so the new process's session is captured.
    XDebuggerManager.getInstance(project).addListener { process ->
      session = process.session
      process.session.addSessionListener(object : XDebugSessionListener {
        override fun sessionPaused() = printStop(process.session)
        override fun sessionStopped() {
          // The exit code comes from an Exited process state; otherwise null prints Session ended.
          val exit = (process as? DapXDebugProcess)?.dapDebugSession?.processState?.value as? DapProcessState.Exited
          end(exit?.exitCode)
        }
      })
    }
    DapSessionStarter.startDebugSession(environment, executor, state, DebugpyAdapterId, request, arguments)
  }

  private fun runWithoutDebugging(arguments: Map<String, Any?>) {
    val descriptor = runBlocking {
      DapSessionStarter.startNoDebugSession(environment, executor, state, DebugpyAdapterId, DapStartRequest.Launch, arguments).await()
    }
    val processHandler = descriptor.processHandler ?: return
    handler = processHandler
    processHandler.addProcessListener(object : ProcessListener {
      override fun processTerminated(event: ProcessEvent) = end(event.exitCode)
    })
    // Covers a process that ended before the listener was added, and reportedEnd keeps a racing
    // listener from printing twice.
    if (processHandler.isProcessTerminated) end(processHandler.exitCode)
  }

  private fun end(exitCode: Int?) {
    if (!reportedEnd.compareAndSet(false, true)) return
    println(if (exitCode != null) "Process finished with exit code $exitCode" else "Session ended")
    ended.countDown()
  }

  private fun execute(line: String) {
    // Splits at the first space, so eval a + b gives command eval and argument a + b; a line with
    // no space has an empty argument.
    val command = line.substringBefore(' ')
    val argument = line.substringAfter(' ', "").trim()
    // Read once, so every branch sees the same session.
    val session = session
    // Commands that act on a session do nothing without one, frames and vars print Not paused, and
    // stop falls back to destroying the run-mode process.
    when (command) {
      "" -> {}
      "stop" -> session?.stop() ?: handler?.destroyProcess()
      "continue" -> session?.resume()
      "step" -> session?.stepInto()
      "next" -> session?.stepOver(false)
      "out" -> session?.stepOut()
      "pause" -> session?.pause()
      "break" -> addBreakpoint(argument)
      "runto" -> position(argument)?.let { session?.runToPosition(it, false) } ?: println("[ERROR] No such file: $argument")
      "frames" -> session?.suspendContext?.getActiveExecutionStack()?.let(::printFrames) ?: println("Not paused")
      "vars" -> session?.currentStackFrame?.computeChildren(TreeNode("  ", 1)) ?: println("Not paused")
      "eval" -> session?.debugProcess?.getEvaluator()?.evaluate(argument, object : XDebuggerEvaluator.XEvaluationCallback {
        // The result prints under the expression's own text and opens one level deep.
        override fun evaluated(result: XValue) = result.computePresentation(ValueNode("", argument, result, 1), XValuePlace.TREE)
        override fun errorOccurred(errorMessage: String) = println("[ERROR] $errorMessage")
      }, null)
      else -> println("Unknown command: $command\n$USAGE")
    }
  }

  /** `file:line`, line 1-based. */
  private fun addBreakpoint(spec: String) {
    val file = File(spec.substringBeforeLast(':')).canonicalPath
    XDebuggerManager.getInstance(project).breakpointManager
      .addLineBreakpoint(breakpointType, "file://$file", spec.substringAfterLast(':').toInt() - 1, null)
  }

  /**
   * Shifts the line to 0-based, as breakpoints do.
   */
  private fun position(spec: String): XSourcePosition? = XDebuggerUtil.getInstance().createPosition(
    LocalFileSystem.getInstance().findFileByPath(spec.substringBeforeLast(':')), spec.substringAfterLast(':').toInt() - 1)

  private fun printStop(session: XDebugSession) {
    // Prints only stops of a DAP suspend context that has an active thread.
    val thread = (session.suspendContext as? DapXSuspendContext)?.activeThread ?: return
    val paused = thread.state as? DapThreadState.Paused
    val exception = paused?.exceptionInfo
    val breakpoint = paused?.hitBreakpoints?.firstOrNull()
    // An exception wins over a breakpoint, which wins over the stop event's reason.
    val reason = when {
      exception != null -> "exception: ${exception.message}"
      breakpoint != null -> "breakpoint ${File(breakpoint.path.orEmpty()).name}:${breakpoint.line}"
      else -> paused?.event?.reason
    }
    println("Stopped: thread ${thread.name} at ${session.currentStackFrame?.let(::text)} ($reason)")
  }

  private fun printFrames(stack: XExecutionStack) {
    // The top frame prints at once, and the rest are asked for from index 1 and numbered from 1.
    stack.getTopFrame()?.let { println("  #0 ${text(it)}") }
    stack.computeStackFrames(1, object : XExecutionStack.XStackFrameContainer {
      override fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean) =
        stackFrames.forEachIndexed { index, frame -> println("  #${index + 1} ${text(frame)}") }

      override fun errorOccurred(errorMessage: String) = println("[ERROR] $errorMessage")
    })
  }

  private fun text(frame: XStackFrame): String {
    val text = StringBuilder()
    // Collects the frame's text fragments and drops their attributes and icon.
    frame.customizePresentation(object : ColoredTextContainer {
      override fun append(fragment: String, attributes: SimpleTextAttributes) {
        text.append(fragment)
      }

      override fun setIcon(icon: Icon?) {}
    })
    return text.toString()
  }

  /** Prints the children of a frame, scope or value; the first scope, and values down to [depth] levels, open. */
  private class TreeNode(private val indent: String, private val depth: Int) : XCompositeNode {
    override fun addChildren(children: XValueChildrenList, last: Boolean) {
      // The group that opens comes last, so its values follow its name.
      children.topGroups.sortedBy { it.isAutoExpand() }.forEach {
        println("$indent${it.name}:")
        // Only auto-expanding groups open, at the same depth.
        if (it.isAutoExpand()) it.computeChildren(TreeNode("$indent  ", depth))
      }
      children.values.forEach { (name, value) -> value.computePresentation(ValueNode(indent, name, value, depth), XValuePlace.TREE) }
    }

    override fun setErrorMessage(errorMessage: String) = println("$indent[ERROR] $errorMessage")

    override fun setMessage(message: String, icon: Icon?, attributes: SimpleTextAttributes, link: XDebuggerTreeNodeHyperlink?) =
      println("$indent$message")
  }

  private class ValueNode(private val indent: String, private val name: String, private val value: XValue, private val depth: Int) : XValueNode {
    override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) {
      println("$indent$name = $value${type?.let { " ($it)" }.orEmpty()}")
      // Children open only while depth is above 0, one less per level: vars starts at 1, so a
      // structured local opens once and its own children stay closed.
      if (hasChildren && depth > 0) this.value.computeChildren(TreeNode("$indent  ", depth - 1))
    }
  }
}
