/*
 * Wraps debug adapter variables from lsp4j as DapVariable models, choosing a lazy, structured or
 * plain wrapper from the presentation hint and variablesReference. fetchVariables sends a
 * variables request through the CommandScope's server, awaits the reply and wraps each child with
 * create, passing the requested reference as the parent. Structured variables stream their
 * children in pages through loadVariables. Lazy variables ask the server for their children and
 * keep the result only when exactly one child comes back.
 */
@file:JvmName("DapVariableBaseKt")

package com.intellij.platform.dap.impl.model

import com.intellij.platform.dap.CommandScope
import com.intellij.platform.dap.DapLazyVariable
import com.intellij.platform.dap.DapStructuredVariable
import com.intellij.platform.dap.DapVariable
import com.intellij.platform.dap.ValueKind
import com.intellij.platform.dap.VariableBatch
import com.intellij.platform.dap.VariableFilter
import com.intellij.util.io.await
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.eclipse.lsp4j.debug.Variable
import org.eclipse.lsp4j.debug.VariablePresentationHint
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.VariablesArgumentsFilter

internal open class DapVariableBase private constructor(
  protected val lsp4jVariable: Variable,
  private val parentReference: Int?,
) : DapVariable {
  override val name: String
    get() = lsp4jVariable.name

  override val type: String?
    get() = lsp4jVariable.type

  override val evaluateName: String?
    get() = lsp4jVariable.evaluateName

  override val kind: ValueKind?
    get() = lsp4jVariable.presentationHint?.valueKind()

  override val value: String
    get() = lsp4jVariable.value

  private class DapStructuredVariableImpl(
    lsp4jVariable: Variable,
    parentReference: Int?,
  ) : DapVariableBase(lsp4jVariable, parentReference), DapStructuredVariable {
    /**
     * A null count from the adapter is read as zero, which also makes loadVariables take its
     * single-request path.
     */
    override val namedVariables: Int
      get() = lsp4jVariable.namedVariables ?: 0

    override val indexedVariables: Int
      get() = lsp4jVariable.indexedVariables ?: 0

    /**
     * Example: with 25 named children and batchSize 10, requests start at 0, 10 and 20 and return
     * 10, 10 and 5 items, giving remaining values of 15, 5 and 0. The flow is cold, so each
     * collection sends its requests again.
     */
    override fun CommandScope.loadVariables(filter: VariableFilter?, batchSize: Int): Flow<VariableBatch> = flow {
      val totalVariables = when (filter) {
        null -> namedVariables + indexedVariables
        VariableFilter.Named -> namedVariables
        VariableFilter.Indexed -> indexedVariables
      }

      // A non-positive batch size or a zero advertised count leads to one request with no paging,
      // reported with remaining 0.
      if (batchSize <= 0 || totalVariables == 0) {
        val variablesBatch = fetchVariables(lsp4jVariable.variablesReference, filter = filter)
        emit(VariableBatch(variablesBatch, 0))
        return@flow
      }

      var start = 0

      do {
        val variablesBatch = fetchVariables(lsp4jVariable.variablesReference, start, batchSize, filter)

        start += variablesBatch.size

        // A batch shorter than requested means there is nothing left to load
        val remaining = if (variablesBatch.size < batchSize) 0 else (totalVariables - start).coerceAtLeast(0)

        emit(VariableBatch(variablesBatch, remaining))
      }
      while (remaining > 0)
    }
  }

  private class DapLazyVariableImpl(
    lsp4jVariable: Variable,
    parentReference: Int?,
  ) : DapVariableBase(lsp4jVariable, parentReference), DapLazyVariable {
    private var resolvedVariable: DapVariable? = null

    override suspend fun CommandScope.resolve(): DapVariable? {
      // The cache is set only when exactly one child is returned, so a null result causes the
      // server to be asked again on the next call.
      if (resolvedVariable != null) return resolvedVariable

      val variables = fetchVariables(lsp4jVariable.variablesReference)

      if (variables.size == 1) {
        resolvedVariable = variables.first()
        return resolvedVariable
      }

      return null
    }
  }

  companion object {
    /**
     * A lazy hint takes precedence over a positive variablesReference. A reference of zero or less
     * with no lazy hint yields a plain leaf with no children.
     */
    fun create(lsp4jVariable: Variable, parentReference: Int?): DapVariable =
      when {
        lsp4jVariable.presentationHint?.lazy == true -> DapLazyVariableImpl(lsp4jVariable, parentReference)
        lsp4jVariable.variablesReference > 0 && lsp4jVariable.presentationHint?.lazy != true -> DapStructuredVariableImpl(lsp4jVariable, parentReference)
        else -> DapVariableBase(lsp4jVariable, parentReference)
      }
  }
}

/**
 * Unrecognised non-null kind strings are kept as Other, and a null kind yields null.
 */
internal fun VariablePresentationHint.valueKind(): ValueKind? {
  return when (kind) {
    "property" -> ValueKind.Property
    "method" -> ValueKind.Method
    "class" -> ValueKind.Class
    "interface" -> ValueKind.Interface
    "event" -> ValueKind.Event
    else -> when (kind) {
      null -> null
      else -> ValueKind.Other(kind)
    }
  }
}

internal suspend fun CommandScope.fetchVariables(
  variablesReference: Int,
  start: Int? = null,
  count: Int? = null,
  filter: VariableFilter? = null,
): List<DapVariable> {
  // A null filter leaves the request unfiltered, so the adapter returns both named and indexed
  // children.
  val lsp4jFilter = when (filter) {
    null -> null
    VariableFilter.Indexed -> VariablesArgumentsFilter.INDEXED
    VariableFilter.Named -> VariablesArgumentsFilter.NAMED
  }
  val variables = server.variables(VariablesArguments().also {
    it.variablesReference = variablesReference
    it.start = start
    it.count = count
    it.filter = lsp4jFilter
  }).await()

  return variables.variables.map { DapVariableBase.create(it, variablesReference) }
}
