package com.intellij.platform.dap

import kotlinx.coroutines.flow.Flow

interface DapVariable {
  val name: String
  /**
   * Null when the adapter sends no type.
   */
  val type: String?
  val evaluateName: String?
  val kind: ValueKind?
  val value: String
}

/** A variable with children, loaded in batches. */
interface DapStructuredVariable : DapVariable {
  /**
   * These child counts come from the adapter and decide how loading is split into batches.
   */
  val namedVariables: Int
  val indexedVariables: Int

  /** With a positive [batchSize] and a known child count, children come in batches; otherwise in one. */
  fun CommandScope.loadVariables(filter: VariableFilter?, batchSize: Int): Flow<VariableBatch>
}

/** A variable whose value is fetched only on request. */
interface DapLazyVariable : DapVariable {
  /**
   * Null when nothing could be resolved.
   */
  suspend fun CommandScope.resolve(): DapVariable?
}

sealed interface ValueKind {
  data object Property : ValueKind
  data object Method : ValueKind
  data object Class : ValueKind
  data object Interface : ValueKind
  data object Event : ValueKind
  /**
   * Carries any kind string from the adapter that none of the names above matches.
   */
  data class Other(val kind: String) : ValueKind
}

/** [remaining] counts the children still expected after this batch. */
data class VariableBatch(val variables: List<DapVariable>, val remaining: Int)

/**
 * Mirrors DAP's `named`/`indexed` filter. Without a filter, both kinds are loaded.
 */
enum class VariableFilter { Named, Indexed }

interface DapExpressionEvaluator {
  suspend fun evaluate(scope: CommandScope, expression: String): DapEvaluationResult
}

/**
 * Failure carries a message for the user instead of an exception.
 */
interface DapEvaluationResult {
  data class Success(val variable: DapVariable) : DapEvaluationResult
  data class Failure(val message: String) : DapEvaluationResult
}
