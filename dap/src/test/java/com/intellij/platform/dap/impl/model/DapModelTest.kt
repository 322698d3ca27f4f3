/*
 * Exercises the session model against a fake adapter: an in-process IDebugProtocolServer answers
 * each request with fixed data and records what it was sent. A CommandScope over that server lets
 * the tests call scope-bound operations directly. Each test instance builds a session whose
 * command processor starts on the fake in init. The tests cover breakpoint matching and temporary
 * breakpoints, the threads list, paging and lazy resolution of variables, and exception stops in
 * the frame tree. They also cover cancelling a start mid-handshake over a real socket, the error
 * for an unknown adapter id, and the process handler's exit code.
 */
package com.intellij.platform.dap.impl.model

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ProgramRunner
import com.intellij.platform.dap.DapSessionStarter
import com.intellij.platform.dap.DapStartRequest
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.CommandScope
import com.intellij.platform.dap.DapBreakpointsDescription
import com.intellij.platform.dap.DapLazyVariable
import com.intellij.platform.dap.DapProcessState
import com.intellij.platform.dap.DapStructuredVariable
import com.intellij.platform.dap.DapThreadState
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.DebugAdapterId
import com.intellij.platform.dap.ValueKind
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.dap.impl.model.DapDebugSessionImpl.DapThreadsListStateImpl
import com.intellij.platform.dap.xdebugger.DefaultDapXDebuggerPresentationFactory
import com.intellij.platform.dap.xdebugger.DefaultDapXStackFrame
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink
import com.intellij.xdebugger.frame.XValueChildrenList
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.debug.*
import org.eclipse.lsp4j.debug.launch.DSPLauncher
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DapModelTest {
  /**
   * A bare line breakpoint type, used for the descriptor and for every breakpoint the tests
   * register.
   */
  private class LineType : XLineBreakpointType<Nothing?>("line", "line")

  /**
   * A real temporary file, so frame sources and breakpoint URLs name the same canonical path.
   */
  private val file = File.createTempFile("prog", ".py").canonicalPath
  private val project = Project("test")
  /**
   * The descriptor hands out whatever the given factory returns as the adapter handle.
   */
  private fun session(handle: () -> DebugAdapterHandle) = DapDebugSessionImpl(project, CoroutineScope(Dispatchers.Default), object : DapNotificationHandler {
    override fun notify(message: String, type: NotificationType) {}
  }, object : DebugAdapterDescriptor<DebugAdapterId>(object : DebugAdapterId {
    override val type = "test"
    override val presentableName = "test"
  }, DapBreakpointsDescription(LineType::class.java)) {
    override fun createDebugAdapterHandle(environment: ExecutionEnvironment, executionResult: ExecutionResult?) = handle()
  }, "1")

  /**
   * Its handle factory throws, so this session is only driven through the command processor
   * against the fake.
   */
  private val session = session { error("not started") }

  /** The lines of each setBreakpoints request, and the variables requests. */
  private val sentBreakpoints = LinkedBlockingQueue<List<Int>>()
  private val variableRequests = ArrayList<VariablesArguments>()
  /**
   * How many variables the fake returns: by default five paged by start and count; for example,
   * start 4 with count 2 gives min(2, 5 - 4) = 1, and no count from start 0 gives 5.
   */
  private var variablesReply: (VariablesArguments) -> Int = { minOf(it.count ?: 5, 5 - (it.start ?: 0)) }
  /** The request that the adapter leaves unanswered: initialize, else launch. */
  private var unanswered = "initialize"
  /**
   * Names of the handshake requests left hanging, so a test can wait until the start is stuck.
   */
  private val pending = LinkedBlockingQueue<String>()

  private val server = object : IDebugProtocolServer {
    override fun setBreakpoints(args: SetBreakpointsArguments) = completedFuture(SetBreakpointsResponse().apply {
      sentBreakpoints += args.breakpoints.map { it.line }
      breakpoints = args.breakpoints.map { b -> Breakpoint().apply { id = b.line + 100; isVerified = true } }.toTypedArray()
    })

    override fun setExceptionBreakpoints(args: SetExceptionBreakpointsArguments) = completedFuture(SetExceptionBreakpointsResponse())

    override fun stackTrace(args: StackTraceArguments) = completedFuture(StackTraceResponse().apply {
      stackFrames = arrayOf(StackFrame().apply { id = 9; name = "f"; line = 3; column = 1; source = Source().apply { path = file } })
    })

    override fun exceptionInfo(args: ExceptionInfoArguments) = completedFuture(ExceptionInfoResponse().apply {
      description = "boom"
      // err is the name under which the exception value appears in the frame tree.
      details = ExceptionDetails().apply { evaluateName = "err" }
    })

    override fun evaluate(args: EvaluateArguments) = completedFuture(EvaluateResponse().apply { result = "ValueError(${args.expression})" })

    override fun scopes(args: ScopesArguments) = completedFuture(ScopesResponse().apply {
      scopes = arrayOf(Scope().apply { name = "Locals"; variablesReference = 1 })
    })

    override fun threads() = completedFuture(ThreadsResponse().apply {
      // Threads are listed as 2 then 1, not sorted by id.
      threads = arrayOf(2, 1).map { i -> org.eclipse.lsp4j.debug.Thread().apply { id = i; name = "t$i" } }.toTypedArray()
    })

    // Either leaves initialize hanging and records it, or answers with default capabilities.
    override fun initialize(args: InitializeRequestArguments): CompletableFuture<Capabilities> =
      if (unanswered == "initialize") CompletableFuture<Capabilities>().also { pending += "initialize" } else completedFuture(Capabilities())

    // Launch never answers, and is reached only when initialize was answered.
    override fun launch(args: Map<String, Any>) = CompletableFuture<Void>().also { pending += "launch" }

    override fun variables(args: VariablesArguments) = completedFuture(VariablesResponse().apply {
      variableRequests += args
      // Returns variables v0, v1 and so on, with values 0, 1 and so on, as many as variablesReply
      // gives.
      variables = Array(variablesReply(args)) { i -> Variable().apply { name = "v$i"; value = "$i" } }
    })
  }
  /**
   * Lets the tests call scope extensions outside a command.
   */
  private val scope = object : CommandScope {
    override val server = this@DapModelTest.server
  }

  init {
    session.commandProcessor.startProcessing(server)
  }

  /**
   * Builds x = 1 with reference 5: a hint sets its kind, the hint lazy also marks it lazy, and
   * indexed sets its indexed child count, which the tests use as structured or lazy variables.
   */
  private fun variable(hint: String? = null, indexed: Int = 0) = DapVariableBase.create(Variable().apply {
    name = "x"
    value = "1"
    variablesReference = 5
    indexedVariables = indexed
    presentationHint = hint?.let { VariablePresentationHint().apply { kind = it; lazy = it == "lazy" } }
  }, null)

  private fun pause(event: StoppedEventArguments) = runBlocking {
    // Applies the stop event to a running thread 1 named main and returns the paused thread.
    with(DapThreadImpl) { scope.applyPauseEvent(session, "main", DapThreadImpl.createRunningThread(session, 1, "main"), event) }
  }

  private fun breakpointEvent(reason: String = "breakpoint") = StoppedEventArguments().apply { this.reason = reason; threadId = 1 }

  @Test
  fun `hit breakpoints match by id, else by the top frame's position, and temporary ones are gone after the stop`() = runBlocking {
    val manager = session.breakpointManager
    listOf(2, 3).forEach { manager.registerBreakpoint(XLineBreakpoint(LineType(), "file://$file", it, null)) }
    manager.sendConfiguration()
    assertEquals(listOf(3, 4), sentBreakpoints.poll())
    val frame = pause(breakpointEvent()).topFrame!!
    assertEquals(listOf(103), manager.findHitBreakpoints(listOf(103), frame).map { it.id })
    assertEquals(listOf(103), manager.findHitBreakpoints(null, frame).map { it.id })

    with(manager) { scope.addTemporaryBreakpoint(frame.startPosition.copy(line = 4)) }
    assertEquals(listOf(3, 4, 4), sentBreakpoints.poll())
    val stop = pause(breakpointEvent()).state as DapThreadState.Paused
    // The stop removes the temporary breakpoint, and a new request sends only 3 and 4.
    assertEquals(listOf(3, 4), sentBreakpoints.poll())
    assertEquals(listOf(103), stop.hitBreakpoints.map { it.id })
  }

  @Test
  fun `threads list - unpause one and all, thread started, duplicate and exited`() = runBlocking {
    val paused = pause(breakpointEvent())
    val other = with(DapThreadImpl) { scope.applyPauseEvent(session, "other", DapThreadImpl.createRunningThread(session, 2, "other"), breakpointEvent()) }
    // Threads 1 and 2 are both paused, and the state is stopped at thread 1.
    val state = DapThreadsListStateImpl(listOf(paused, other), paused)
    with(DapThreadsListStateImpl.Companion) {
      // Unpausing thread 2 leaves thread 1 paused and still the stopped-at thread.
      val one = state.unpause(session, 2)
      assertEquals(listOf(DapThreadState.Paused::class, DapThreadState.Running::class), one.threads.map { it.state::class })
      assertSame(paused, one.stoppedAtThread)
      val all = state.unpause(session)
      assertTrue(all.threads.all { it.state == DapThreadState.Running } && all.stoppedAtThread == null)
      // An unknown id returns the very same state object.
      assertSame(state, state.unpause(session, 3))
    }

    val consumer = DapEventConsumerImpl(session)
    fun thread(reason: String, id: Int): List<Int> = runBlocking {
      consumer.thread(ThreadEventArguments().apply { this.reason = reason; threadId = id })
      session.commandProcessor.submitCommandAndJoin { session.threads.value.threads.map { it.id } }
    }
    assertEquals(listOf(1), thread("started", 1))
    // A repeated start adds no duplicate.
    assertEquals(listOf(1), thread("started", 1))
    assertEquals(listOf(1, 2), thread("started", 2))
    assertEquals(listOf(2), thread("exited", 1))
    // The exit of an unknown thread changes nothing.
    assertEquals(listOf(2), thread("exited", 7))

    // The server lists its threads in its own order, not sorted by id.
    consumer.stopped(breakpointEvent())
    // The fake lists thread 2 first, yet the stopped-at thread is 1, as the event says.
    val stopped = withTimeout(5000) { session.threads.first { s -> s.threads.any { it.state is DapThreadState.Paused } } }
    assertEquals(1, stopped.stoppedAtThread?.id)
  }

  @Test
  fun `variables page in batches, a short batch ends it, no batch size means one request`() = runBlocking {
    val structured = variable(indexed = 5) as DapStructuredVariable
    // Loads every page of the given size and gives each batch's size and remaining count.
    suspend fun batches(size: Int) = with(structured) { scope.loadVariables(null, size) }.toList().map { it.variables.size to it.remaining }
    // Five indexed children in pages of 2: 2 with 3 left, 2 with 1 left, then 1 with 0 left.
    assertEquals(listOf(2 to 3, 2 to 1, 1 to 0), batches(2))
    variablesReply = { if (it.start == 0) it.count else 1 }
    // The second page brings 1 of the 2 asked for; a short batch ends the list, so remaining reads
    // 0.
    assertEquals(listOf(2 to 3, 1 to 0), batches(2))
    variablesReply = { 5 }
    variableRequests.clear()
    // Size 0 sends one request with no count, and its five results end the list.
    assertEquals(listOf(5 to 0), batches(0))
    assertNull(variableRequests.single().count)
  }

  @Test
  fun `a lazy variable resolves to its only child, retries a failure and keeps a success`() = runBlocking {
    val lazy = variable("lazy") as DapLazyVariable
    variablesReply = { 2 }
    // Two children cannot be the lazy value's single child, so resolve gives null.
    assertNull(with(lazy) { scope.resolve() })
    variablesReply = { 1 }
    val resolved = with(lazy) { scope.resolve() }
    assertEquals("v0", resolved?.name)
    variablesReply = { 2 }
    // The fake would now answer with 2 children, yet the earlier result comes back unchanged.
    assertSame(resolved, with(lazy) { scope.resolve() })
  }

  @Test
  fun `value kinds`() {
    // A known hint maps to its kind, an unknown one to Other with the hint text, and no hint to
    // null.
    assertEquals(ValueKind.Property, variable("property").kind)
    assertEquals(ValueKind.Other("data"), variable("data").kind)
    assertNull(variable().kind)
  }

  @Test
  fun `an exception stop shows the exception's value before the scopes`() {
    // Turns on the exceptionInfo capability before the exception stop.
    session.capabilities.value = Capabilities().apply { supportsExceptionInfoRequest = true }
    val thread = pause(breakpointEvent("exception"))
    assertEquals("boom", (thread.state as DapThreadState.Paused).exceptionInfo?.message)
    val received = LinkedBlockingQueue<Pair<XValueChildrenList, Boolean>>()
    DefaultDapXStackFrame(DefaultDapXDebuggerPresentationFactory(), session.commandProcessor, thread, thread.topFrame!!)
      .computeChildren(object : XCompositeNode {
        override fun addChildren(children: XValueChildrenList, last: Boolean) {
          received.add(children to last)
        }
        override fun setErrorMessage(errorMessage: String) {}
        override fun setMessage(message: String, icon: Icon?, attributes: SimpleTextAttributes, link: XDebuggerTreeNodeHyperlink?) {}
      })
    // The first batch is the exception value alone, named err, and it is marked not last because
    // scopes follow.
    val exception = received.poll(5, TimeUnit.SECONDS)!!
    assertEquals(listOf("err" to false), exception.first.values.map { it.first }.zip(listOf(exception.second)))
    assertEquals(listOf("Locals"), received.poll(5, TimeUnit.SECONDS)!!.first.topGroups.map { it.name })
  }

  @Test
  fun `a start cancelled while initialize or launch is unanswered still disconnects the adapter`() {
    // Runs once with the handshake stuck at initialize and once stuck at launch.
    for (request in listOf("initialize", "launch")) {
      // This adapter also refuses the disconnect request, which shutdown goes past.
      unanswered = request
      val disconnected = LinkedBlockingQueue<String>()
      // A loopback listener on a free port; the accepted socket serves the fake over DAP.
      ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { listener ->
        val client = Socket(listener.inetAddress, listener.localPort)
        val adapter = listener.accept()
        DSPLauncher.createServerLauncher(server, adapter.getInputStream(), adapter.getOutputStream()).startListening()
        // The session's handle is the client end, and disconnect closes it and records which
        // request was hanging.
        val connected = session {
          object : DebugAdapterHandle {
            override val input = client.getInputStream()
            override val output = client.getOutputStream()
            override fun disconnect() = client.close().also { disconnected += request }
          }
        }
        val start = CoroutineScope(Dispatchers.Default).launch {
          connected.initialize(ExecutionEnvironment(project, object : ProgramRunner<Nothing> {}), null)
          connected.start(DapStartRequest.Launch, emptyMap())
        }
        // Waits for the hanging request, so the cancel lands mid-handshake.
        assertEquals(request, pending.poll(5, TimeUnit.SECONDS))
        start.cancel()
        // Cancelling the start must still have disconnected the adapter.
        assertEquals(request, disconnected.poll(5, TimeUnit.SECONDS))
        adapter.close()
      }
    }
  }

  @Test
  fun `an unknown adapter id fails the start with a message`() {
    val environment = ExecutionEnvironment(project, object : ProgramRunner<Nothing> {})
    val state = object : RunProfileState {
      override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult? = null
    }
    val error = assertThrows(ExecutionException::class.java) {
      // The descriptor's id, test, is unknown to the starter, so the start throws.
      DapSessionStarter.startDebugSession(environment, object : Executor {}, state, session.descriptor.id, DapStartRequest.Launch, emptyMap())
    }
    assertEquals("Could not find a debug adapter with id test", error.message)
  }

  @Test
  fun `the process handler ends with the reported exit code, else 0, after the output sent before it`() {
    val told = LinkedBlockingQueue<String>()
    // Runs a process handler on the session and returns the exit code that processTerminated
    // reports within 5 seconds.
    fun exitCode(end: DapDebugSessionImpl.() -> Unit): Int {
      val codes = LinkedBlockingQueue<Int>()
      val handler = DapProcessHandler(CoroutineScope(Dispatchers.Default), session)
      handler.addProcessListener(object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: ProcessOutputType) {
          // A slow console: the exit comes in while the first line is still being shown.
          java.lang.Thread.sleep(200)
          told += event.text!!
        }

        override fun processTerminated(event: ProcessEvent) {
          told += "end"
          codes += event.exitCode
        }
      })
      // startNotify comes before the session is ended, so no event is missed.
      handler.startNotify()
      session.end()
      return codes.poll(5, TimeUnit.SECONDS)!!
    }
    assertEquals(5, exitCode {
      // Two output lines, then exit code 5, then a late process event.
      for (text in listOf("one", "two")) output.trySend(OutputEventArguments().apply { output = text })
      val events = DapEventConsumerImpl(this)
      events.exited(ExitedEventArguments().apply { exitCode = 5 })
      // debugpy sends the `process` event after the exit when the program ends at once.
      events.process(ProcessEventArguments().apply { name = "prog" })
    })
    // Both lines are delivered before termination, even with a slow listener.
    assertEquals(listOf("one", "two", "end"), told.toList())
    session.processState.value = DapProcessState.Unknown
    // With the process state Unknown and only sessionStopped completed, the handler reports 0.
    assertEquals(0, exitCode { sessionStopped.complete(Unit) })
  }
}
