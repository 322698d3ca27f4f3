/*
 * Checks the global command processor: commands queue until startProcessing, start in submission
 * order, and a failing one is reported without stopping the rest. It also checks that a suspended
 * command does not hold back later ones, that clear cancels only the clearing processor's
 * commands, and that stop cancels running work and refuses new submissions.
 */
package com.intellij.platform.dap.impl.commands

import com.intellij.notification.NotificationType
import com.intellij.platform.dap.DapClearableCommandProcessor
import com.intellij.platform.dap.impl.model.DapNotificationHandler
import java.util.Collections
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DapGlobalCommandProcessorTest {
  private val notifications = Collections.synchronizedList(ArrayList<String>())
  /**
   * Keeps every notification's text for the failure check.
   */
  private val processor = DapGlobalCommandProcessor.create(object : DapNotificationHandler {
    override fun notify(message: String, type: NotificationType) {
      notifications += message
    }
  }, CoroutineScope(Dispatchers.Default), "test")

  @Test
  fun `commands wait for the start, then start in submission order, and failures are reported`() = runBlocking {
    val order = Collections.synchronizedList(ArrayList<Int>())
    (1..3).forEach { i -> processor.submitCommand { order += i } }
    processor.submitCommand { error("boom") }
    val last = processor.submitCommandAsync { order += 4 }
    // Nothing has run yet, though five commands are queued.
    assertEquals(emptyList<Int>(), order)
    processor.startProcessing(object : IDebugProtocolServer {})
    withTimeout(5000) { last.await() }
    assertEquals(listOf(1, 2, 3, 4), order)
    // Exactly one notification, carrying the thrown message.
    assertTrue(notifications.single().contains("boom"))
  }

  @Test
  fun `a command awaiting a reply does not keep later ones from starting`() = runBlocking {
    processor.startProcessing(object : IDebugProtocolServer {})
    val reply = CompletableDeferred<String>()
    val waiting = processor.submitCommandAsync { reply.await() }
    // This later command completes the reply that the earlier one awaits; if commands ran one at a
    // time, the await would time out.
    processor.submitCommand { reply.complete("answered") }
    assertEquals("answered", withTimeout(5000) { waiting.await() })
  }

  @Test
  fun `clear drops only its own processor's commands, stop ends all and refuses new ones`() = runBlocking {
    processor.startProcessing(object : IDebugProtocolServer {})
    val child = processor.withChildScope("child") as DapClearableCommandProcessor
    val never = CompletableDeferred<Unit>()
    val global = processor.submitCommandAsync { never.await() }
    val own = child.submitCommandAsync { never.await() }
    // Clearing the child cancels only its own waiting command; the parent's keeps running.
    child.clear()
    assertTrue(own.isCancelled)
    assertTrue(global.isActive)
    processor.clear()
    assertTrue(global.isCancelled)
    // After a clear, the child still accepts and runs commands.
    assertEquals(2, withTimeout(5000) { child.submitCommandAndJoin { 2 } })
    val running = child.submitCommandAsync { never.await() }
    processor.stop()
    assertTrue(running.isCancelled)
    // After stop, a new submission comes back already cancelled.
    assertTrue(processor.submitCommandAsync { 1 }.isCancelled)
  }
}
