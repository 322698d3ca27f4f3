// Stand-in for the host IDE's future helpers. A CompletableFuture gets its own, most specific overload, so a
// file that also imports kotlinx.coroutines.future.await resolves the call without ambiguity.
package com.intellij.util.io

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.future.await as awaitStage

suspend fun <T> CompletableFuture<T>.await(): T = awaitStage()

suspend fun <T> Future<T>.await(): T {
  if (this is CompletableFuture<T>) return awaitStage()
  return runInterruptible(Dispatchers.IO) {
    try {
      get()
    }
    catch (e: ExecutionException) {
      throw e.cause ?: e
    }
  }
}
