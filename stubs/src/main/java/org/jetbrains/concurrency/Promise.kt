// Stand-in for the host IDE's promises, backed by a CompletableFuture.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.function.Consumer

interface Promise<T> {
  /** Runs [processed] once the promise is done, with its result, or null when it failed. */
  fun onProcessed(processed: Consumer<in T?>): Promise<T>
}

class AsyncPromise<T> : Promise<T> {
  private val future = CompletableFuture<T>()

  fun setResult(result: T?) {
    future.complete(result)
  }

  fun setError(error: Throwable): Boolean = future.completeExceptionally(error)

  override fun onProcessed(processed: Consumer<in T?>): Promise<T> {
    future.whenComplete { result, _ -> processed.accept(result) }
    return this
  }
}
