/*
 * Starts Debug Adapter Protocol sessions for a run configuration, either as an IDE debugger
 * session or as a plain run with debugging turned off. Both paths find the adapter provider by id,
 * let the adapter prepare and execute the run profile state, and build a DapDebugSessionImpl in
 * its own child scope under the project's service scope. The debug path passes everything to
 * XDebuggerManager, which calls back so the adapter can build the XDebugProcess. The no-debug path
 * either reuses the state's own execution result or has the adapter launch the program and wraps
 * the process in a console, then shows the run content on the EDT.
 */
package com.intellij.platform.dap

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.RunContentBuilder
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.impl.DapCoroutineScopeHolder
import com.intellij.platform.dap.impl.model.DapDebugSessionImpl
import com.intellij.platform.dap.impl.model.DapNotificationHandler
import com.intellij.platform.dap.impl.model.DapProcessHandler
import com.intellij.platform.util.coroutines.childScope
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.XDebuggerManagerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.util.UUID

object DapSessionStarter {
  /**
   * Steps run in a fixed order: the adapter lookup throws ExecutionException before any state
   * runs, the state is executed before the DAP session exists, and the XDebugProcess is built only
   * when XDebuggerManager calls start. A null execution result is passed through unchanged.
   */
  fun startDebugSession(
    environment: ExecutionEnvironment,
    executor: Executor,
    state: RunProfileState,
    adapterId: DebugAdapterId,
    request: DapStartRequest,
    arguments: Map<String, Any?>,
  ): XDebugSession {
    val project = environment.project
    val serviceScope = DapCoroutineScopeHolder.scope(project)
    val adapter = createDebugAdapterDescriptor(project, adapterId)
    val debuggerManager = XDebuggerManager.getInstance(project)

    // Each debugger session gets its own child of the service scope, so cancelling the service
    // scope also cancels this session's work.
    val xDebugProcessScope = serviceScope.childScope("XDebugger session (adapterId: ${adapterId.type})")
    val xDebuggerNotificationGroup = XDebuggerManagerImpl.getNotificationGroup()
    val notificationHandler = PopupNotificationHandler(project, xDebuggerNotificationGroup)

    // The execution result may be null when the state starts no process of its own.
    val executionResult = executeState(environment, executor, state, adapter)

    val dapSession = createDapDebugSession(project, serviceScope, adapter, notificationHandler)

    return debuggerManager.startSession(environment, object : XDebugProcessStarter() {
      override fun start(session: XDebugSession): XDebugProcess {
        return adapter.createXDebugProcess(
          session, dapSession, xDebugProcessScope, serviceScope,
          adapter, environment, executionResult, request, arguments,
        )
      }
    })
  }

  /**
   * Returns at once with a Deferred that completes when the program has launched and its run tab
   * is shown, or fails with ExecutionException.
   */
  fun startNoDebugSession(
    environment: ExecutionEnvironment,
    executor: Executor,
    state: RunProfileState,
    adapterId: DebugAdapterId,
    request: DapStartRequest,
    arguments: Map<String, Any?>,
  ): Deferred<RunContentDescriptor> {
    val project = environment.project
    val serviceScope = DapCoroutineScopeHolder.scope(project)
    // For example, {"program": "a"} becomes {"program": "a", "noDebug": true}. A caller's own
    // "noDebug" entry is replaced, because map plus lets the right side win.
    val launchArguments = arguments + Pair("noDebug", true)

    val adapter = createDebugAdapterDescriptor(project, adapterId)
    val executionResult = executeState(environment, executor, state, adapter)

    // A null result means nothing was started, so the adapter must launch the program itself.
    // Otherwise the existing result is reused and no DAP session is created.
    val executionResultProvider: suspend () -> ExecutionResult =
      if (executionResult == null) {
        // The !! throws if no "Execution" notification group is registered.
        val executionNotificationGroup = NotificationGroupManager.getInstance().getNotificationGroup("Execution")!!
        val notificationHandler = PopupNotificationHandler(project, executionNotificationGroup)

        val dapSession = createDapDebugSession(project, serviceScope, adapter, notificationHandler)

        val dapProcessWrapperScope = serviceScope.childScope("ProcessHandler (adapterId: ${adapter.id.type})")

        // The launch is wrapped in a suspend lambda so it runs later inside the async block on the
        // service scope, not on the caller's thread.
        suspend {
          val processHandler = DapProcessHandler.startDapSessionWithoutDebugging(dapProcessWrapperScope, project, environment,
                                                                                adapter.id, dapSession, request, launchArguments)
          // A null handler means the launch failed. The thrown ExecutionException makes the
          // returned Deferred fail.
          createStubExecutionResult(project, processHandler
            ?: throw ExecutionException(DapBundle.message("dap.notification.failed.to.launch.program")))
        }
      }
      else {
        suspend { executionResult }
      }

    return serviceScope.async {
      val executionResult = executionResultProvider()
      // Run content UI has to be built on the EDT. contentToReuse lets an existing run tab be
      // replaced instead of opening a new one.
      withContext(Dispatchers.EDT) {
        RunContentBuilder(executionResult, environment).showRunContent(environment.contentToReuse)
      }
    }
  }

  private fun createDebugAdapterDescriptor(project: Project, adapterId: DebugAdapterId): DebugAdapterDescriptor<out DebugAdapterId> {
    // When several providers share an id, the first registered one wins.
    val provider = DebugAdapterSupportProvider.EP_NAME.extensionList.firstOrNull { it.adapterId == adapterId }
    if (provider == null) {
      throw ExecutionException(DapBundle.message("error.message.could.not.find.debug.adapter.with.id", adapterId.type))
    }
    return provider.createDebugAdapterDescriptor(project)
  }

  private fun executeState(
    environment: ExecutionEnvironment,
    executor: Executor,
    state: RunProfileState,
    adapter: DebugAdapterDescriptor<out DebugAdapterId>,
  ): ExecutionResult? {
    val project = environment.project
    adapter.beforeSessionStart(project)
    adapter.configureProfileState(environment, state)

    return state.execute(executor, environment.runner)
  }

  private fun createDapDebugSession(
    project: Project,
    scope: CoroutineScope,
    adapter: DebugAdapterDescriptor<out DebugAdapterId>,
    notificationHandler: PopupNotificationHandler,
  ): DapDebugSessionImpl {
    val dapSessionScope = scope.childScope("Debug Adapter session (adapterId: ${adapter.id.type})")
    // The random UUID keeps sessions from the same adapter apart.
    val sessionId = UUID.randomUUID().toString()

    return DapDebugSessionImpl(project, dapSessionScope, notificationHandler, adapter, sessionId)
  }

  /**
   * Builds a minimal ExecutionResult. A new console is attached to the handler so the process
   * output shows up, and no extra toolbar actions are added.
   */
  internal fun createStubExecutionResult(project: Project, handler: ProcessHandler): ExecutionResult {
    val console = ConsoleViewImpl(project, true).also {
      it.attachToProcess(handler)
    }

    return object : ExecutionResult {
      override fun getExecutionConsole(): ExecutionConsole = console
      override fun getActions(): Array<AnAction> = AnAction.EMPTY_ARRAY
      override fun getProcessHandler(): ProcessHandler = handler
    }
  }

  private class PopupNotificationHandler(
    private val project: Project,
    private val group: NotificationGroup,
  ) : DapNotificationHandler {
    /**
     * Messages from the adapter appear as IDE notifications in the given group, tied to this
     * project.
     */
    override fun notify(message: String, type: NotificationType) {
      group.createNotification(message, type).notify(project)
    }
  }
}
