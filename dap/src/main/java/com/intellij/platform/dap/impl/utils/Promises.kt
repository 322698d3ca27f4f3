/*
 * Bridges a coroutine Deferred to an IntelliJ Promise: when the deferred completes, the promise
 * gets its value, or its cause if it failed or was cancelled.
 */
package com.intellij.platform.dap.impl.utils

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

@OptIn(ExperimentalCoroutinesApi::class)
internal fun <T> Deferred<T>.toPromise(): Promise<T> {
  val promise = AsyncPromise<T>()
  invokeOnCompletion { error ->
    if (error == null) promise.setResult(getCompleted()) else promise.setError(error)
  }
  return promise
}
