// Stand-in for the host IDE's application threading: one UI thread, and read actions that run as they are.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

private val edtDispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
  Thread(r, "EDT").apply { isDaemon = true }
}.asCoroutineDispatcher()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher
  get() = edtDispatcher

suspend fun <T> readAction(action: () -> T): T = action()
