// Stand-in for the host IDE's concurrency helpers.
package com.intellij.util

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ConcurrencyUtil {
  @JvmStatic
  fun newSingleThreadExecutor(name: String): ThreadPoolExecutor =
    ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) { r -> Thread(r, name).apply { isDaemon = true } }
}
