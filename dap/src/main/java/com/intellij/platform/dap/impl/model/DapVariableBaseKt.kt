@file:JvmName("DapVariableBaseKt")

package com.intellij.platform.dap.impl.model

import com.intellij.platform.dap.CommandScope
import com.intellij.platform.dap.DapVariable
import com.intellij.platform.dap.ValueKind
import com.intellij.platform.dap.VariableFilter
import com.intellij.util.io.await
import org.eclipse.lsp4j.debug.VariablePresentationHint
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.VariablesArgumentsFilter

/**
 * Unknown non-null kinds keep their raw string in Other; only a missing kind yields null.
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
  val lsp4jFilter = when (filter) {
    null -> null
    VariableFilter.Indexed -> VariablesArgumentsFilter.INDEXED
    VariableFilter.Named -> VariablesArgumentsFilter.NAMED
  }
  // Null start, count and filter mean a request for every child of the reference.
  val variables = server.variables(VariablesArguments().also {
    it.variablesReference = variablesReference
    it.start = start
    it.count = count
    it.filter = lsp4jFilter
  }).await()

  // Each child records the reference it was fetched from as its parent reference.
  return variables.variables.map { DapVariableBase.create(it, variablesReference) }
}
