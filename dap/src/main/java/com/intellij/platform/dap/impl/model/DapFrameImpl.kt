/*
 * Builds stack frames from the adapter's stackTrace entries and evaluates expressions against
 * them. A frame's scopes and every evaluation result are recast as protocol Variable objects and
 * passed to DapVariableBase.create, so they become the module's variable types. Evaluation is
 * delegated to a DapExpressionEvaluatorImpl bound to the frame id; the same class without an id
 * evaluates globally.
 */
package com.intellij.platform.dap.impl.model

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.dap.CommandScope
import com.intellij.platform.dap.DapEvaluationResult
import com.intellij.platform.dap.DapExpressionEvaluator
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapStructuredVariable
import com.intellij.platform.dap.DapThread
import com.intellij.platform.dap.SourcePosition
import com.intellij.platform.dap.StackFrameType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.debug.EvaluateArgumentsContext
import org.eclipse.lsp4j.debug.ScopesArguments
import org.eclipse.lsp4j.debug.StackFrame
import org.eclipse.lsp4j.debug.StackFramePresentationHint
import org.eclipse.lsp4j.debug.Variable

internal data class DapFrameImpl(
  override val id: Int,
  override val name: String,
  override val source: VirtualFile?,
  override val startPosition: SourcePosition,
  override val type: StackFrameType,
) : DapStackFrame, DapExpressionEvaluator by DapExpressionEvaluatorImpl(id) {

  /** Scopes are presented as structured variables, so they page like any other. */
  override suspend fun scopes(scope: CommandScope): List<DapStructuredVariable> =
    scope.server.scopes(ScopesArguments().also { it.frameId = id }).await().scopes.mapNotNull {
      // A scope has no value of its own, so an empty one is set; its variablesReference and child
      // counts are what loading its children needs. Scopes for which create returns no
      // DapStructuredVariable are dropped.
      DapVariableBase.create(Variable().apply {
        name = it.name
        value = ""
        variablesReference = it.variablesReference
        namedVariables = it.namedVariables
        indexedVariables = it.indexedVariables
      }, null) as? DapStructuredVariable
    }

  companion object {
    fun create(thread: DapThread, frame: StackFrame): DapFrameImpl {
      // Only a source with a path that the local file system finds gets a file; otherwise source
      // is null and the position has no file.
      val source = frame.source?.path?.let { LocalFileSystem.getInstance().findFileByPath(it) }
      // Any hint other than label, including none, gives a normal frame.
      val type = if (frame.presentationHint == StackFramePresentationHint.LABEL) StackFrameType.Label else StackFrameType.Normal
      // Line and column are kept as the adapter sent them, 1-based since initialize asked for
      // that.
      return DapFrameImpl(frame.id, frame.name, source, SourcePosition(source, frame.line, frame.column), type)
    }
  }
}

/** Evaluates in the frame [frameId], or globally when it is null. */
internal class DapExpressionEvaluatorImpl(private val frameId: Int? = null) : DapExpressionEvaluator {
  override suspend fun evaluate(scope: CommandScope, expression: String): DapEvaluationResult {
    val response = try {
      scope.server.evaluate(EvaluateArguments().also {
        it.expression = expression
        it.frameId = frameId
        // A frame evaluation uses the watch context, a global one the REPL context.
        it.context = if (frameId != null) EvaluateArgumentsContext.WATCH else EvaluateArgumentsContext.REPL
      }).await()
    }
    catch (e: CancellationException) {
      // Rethrown so that cancelling the command still ends it instead of turning into a Failure.
      throw e
    }
    catch (e: Exception) {
      // Any other error, such as an error reply from the adapter, becomes a failed evaluation with
      // its message or, lacking one, its string form.
      return DapEvaluationResult.Failure(e.message ?: e.toString())
    }
    // The expression text serves as both name and evaluate name of the result.
    return DapEvaluationResult.Success(DapVariableBase.create(Variable().apply {
      name = expression
      value = response.result
      type = response.type
      evaluateName = expression
      presentationHint = response.presentationHint
      variablesReference = response.variablesReference
      namedVariables = response.namedVariables
      indexedVariables = response.indexedVariables
    }, null))
  }
}
