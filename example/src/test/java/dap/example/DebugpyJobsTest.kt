/*
 * Drives the example's console host end to end against a real debugpy, one scenario per test. Each
 * Host runs ConsoleHost.run on its own thread, feeds it commands through a pipe and reads back
 * what it printed. When the class loads, the companion tees System.out into one shared buffer, so
 * a Host notes the buffer's length when made and sees only later text. Tests wait by polling that
 * text, each wait capped at 30 seconds, and need /usr/bin/python3 with debugpy.
 */
package dap.example

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PipedReader
import java.io.PipedWriter
import java.io.PrintStream
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail
import org.junit.jupiter.api.io.TempDir

/** Each job as a user runs it: the example's console host with debugpy. */
class DebugpyJobsTest {
  @TempDir
  lateinit var dir: File

  /**
   * Tests break at these lines: 5 is total = a + b, 7 the return, 10 the for, 11 the call and 12
   * the print. Results are 10, 11 and 12. os._exit skips shutdown, hence the flush before it, and
   * exits with 3.
   */
  private val loop = """
    |import os, sys
    |
    |
    |def add(a, b):
    |    total = a + b
    |    items = [a, b, total]
    |    return total
    |
    |
    |for i in range(3):
    |    r = add(i, 10)
    |    print("result", r)
    |sys.stdout.flush()
    |os._exit(3)
    |""".trimMargin()

  private fun script(name: String, text: String) = File(dir, name).apply { writeText(text) }.canonicalPath

  private inner class Host(vararg args: String) {
    private val commands = PipedWriter()
    private val input = PipedReader(commands).buffered()
    /**
     * Text printed before this host was made is skipped, so the second host in the pause test
     * cannot match the first one's output.
     */
    private val start = output.size()
    private val run = thread { ConsoleHost().run(args.toList(), input) }

    val text: String
      get() = synchronized(output) { output.toString().substring(start) }

    fun send(command: String) = commands.apply { write("$command\n"); flush() }

    fun await(expected: String, count: Int = 1): Host = apply {
      val deadline = System.currentTimeMillis() + 30_000
      // Overlapping matches count too, so count 2 waits for the second stop at the same place. A
      // text shorter than expected yields no windows, so the count is 0.
      while (text.windowed(expected.length).count { it == expected } < count) {
        if (System.currentTimeMillis() > deadline) fail("'$expected' not seen in:\n$text")
        Thread.sleep(50)
      }
    }

    fun awaitEnd(): String {
      run.join(30_000)
      assertFalse(run.isAlive, text)
      return text
    }
  }

  @Test
  fun `debug launches the program to its end`() {
    val text = Host("debug", script("prog.py", "import os, sys\nprint('one')\nprint('two')\nsys.stdout.flush()\nos._exit(3)\n")).awaitEnd()
    assertTrue(text.contains("one\ntwo\n"), text)
    assertTrue(text.contains("Process finished with exit code 3"), text)
  }

  @Test
  fun `attach waits for the program and ends with it`() {
    // Port 0 gets a free port from the OS, released at once for the host. The sleep gives the host
    // time to be ready before debugpy --connect dials it.
    val port = ServerSocket(0).use { it.localPort }
    val host = Host("attach", "127.0.0.1:$port")
    Thread.sleep(5000)
    val program = ProcessBuilder("/usr/bin/python3", "-m", "debugpy", "--connect", "127.0.0.1:$port",
                                 script("prog.py", "import time\ntime.sleep(1)\nprint('attached')\n")).redirectErrorStream(true).start()
    assertEquals("attached", program.inputReader().readText().lines().first { it == "attached" })
    assertEquals(0, program.waitFor())
    host.awaitEnd()
  }

  @Test
  fun `breakpoints stop the program and continue resumes it`() {
    val prog = script("loop.py", loop)
    val host = Host("debug", prog, "$prog:5").await("at add, loop.py:5:1 (breakpoint loop.py:5)")
    host.send("break $prog:12")
    host.send("continue")
    host.await("at <module>, loop.py:12:1 (breakpoint loop.py:12)").send("continue")
    host.await("(breakpoint loop.py:5)", 2).send("continue")
    host.await("(breakpoint loop.py:12)", 2).send("continue")
    host.await("(breakpoint loop.py:5)", 3).send("continue")
    host.await("(breakpoint loop.py:12)", 3).send("continue")
    assertTrue(host.awaitEnd().contains("result 12\nProcess finished with exit code 3"))
  }

  @Test
  fun `several paused threads are shown in turn`() {
    val prog = script("threads.py", """
      |import os, threading, time
      |done = threading.Event()
      |t = threading.Thread(target=lambda: done.wait(), name="Worker")
      |t.start()
      |x = 1
      |done.set()
      |t.join()
      |os._exit(0)
      |""".trimMargin())
    val host = Host("debug", prog, "$prog:5").await("Stopped: thread MainThread")
    // A step shows the stepped thread's new stop, not a context queued before the step.
    host.send("next")
    host.await("at <module>, threads.py:6:1 (step)")
    assertFalse(host.text.substringBefore("threads.py:6:1").contains("thread Worker"), host.text)
    host.send("continue")
    host.await("Stopped: thread Worker").send("continue")
    assertTrue(host.awaitEnd().contains("exit code 0"))
  }

  @Test
  fun `pause stops a running program and an uncaught exception shows its text`() {
    val host = Host("debug", script("spin.py", "import time\nprint('up', flush=True)\nwhile True:\n    time.sleep(0.05)\n")).await("up")
    host.send("continue")
    // Pause acts on the threads known so far, which the adapter may not have listed yet: try again.
    repeat(20) { if (!host.text.contains("Stopped")) host.send("pause").also { Thread.sleep(500) } }
    host.await("at <module>, spin.py:").send("stop")
    host.awaitEnd()
    val text = Host("debug", script("fail.py", "x = 1\nraise ValueError('broken')\n")).await("(exception: broken)").apply { send("stop") }.awaitEnd()
    assertTrue(text.contains("at <module>, fail.py:2:1"), text)
  }

  @Test
  fun `frames, variables and evaluation at a stop`() {
    val prog = script("loop.py", loop)
    val host = Host("debug", prog, "$prog:7").await("(breakpoint loop.py:7)")
    host.send("frames")
    host.await("#1 <module>, loop.py:11:1")
    assertTrue(host.text.contains("#0 add, loop.py:7:1"))
    host.send("vars")
    host.await("items = [0, 10, 10] (list)").await("2 = 10 (int)")
    host.send("eval a + b")
    host.await("a + b = 10 (int)")
    host.send("eval nope")
    host.await("NameError").send("stop")
    host.awaitEnd()
  }

  @Test
  fun `step into, over and out, and run to a position`() {
    val prog = script("loop.py", loop)
    // The host stops at 10, steps to 11, into add at 5, over to 6, and out back to 11, which so
    // appears a second time; then it runs to 12.
    val host = Host("debug", prog, "$prog:10").await("at <module>, loop.py:10:1")
    host.send("step")
    host.await("at <module>, loop.py:11:1 (step)").send("step")
    host.await("at add, loop.py:5:1 (step)").send("next")
    host.await("at add, loop.py:6:1 (step)").send("out")
    host.await("at <module>, loop.py:11:1 (step)", 2).send("runto $prog:12")
    // On continuing, the for line is reached for i = 1, for i = 2 and when range is used up: three
    // more stops at 10, counts 2 to 4.
    host.await("at <module>, loop.py:12:1").send("continue")
    // The breakpoint on line 10 stops again, the temporary one on line 12 does not.
    repeat(3) { host.await("(breakpoint loop.py:10)", it + 2).send("continue") }
    val text = host.awaitEnd()
    // loop.py:12:1 with its trailing space is 13 characters, and only the run-to stop may print
    // it.
    assertEquals(1, text.windowed(13).count { it == "loop.py:12:1 " }, text)
  }

  @Test
  fun `run without debugging reports the exit code, and stop ends a running program`() {
    val text = Host("run", script("prog.py", "import sys\nprint('one')\nprint('two')\nsys.exit(3)\n")).awaitEnd()
    assertTrue(text.contains("one\ntwo\nProcess finished with exit code 3"), text)
    // Python exits with 2 when it cannot open its script.
    assertTrue(Host("run", File(dir, "missing.py").path).awaitEnd().contains("exit code 2"))
    val spin = Host("run", script("spin.py", "import time\nprint('up', flush=True)\nwhile True:\n    time.sleep(0.05)\n")).await("up")
    spin.send("stop")
    assertTrue(spin.awaitEnd().contains("Process finished with exit code"))
  }

  @Test
  fun `an adapter that cannot start fails with a message`() {
    // With no interpreter at that path the adapter cannot start. The descriptor reads the property
    // at every start, and finally restores the default for later tests.
    System.setProperty("debugpy.python", File(dir, "no-python").path)
    try {
      assertTrue(Host("debug", script("prog.py", "print(1)\n")).awaitEnd().contains("Failed to launch the debug adapter debugpy"))
    }
    finally {
      System.clearProperty("debugpy.python")
    }
  }

  companion object {
    private val output = ByteArrayOutputStream()

    init {
      val console = System.out
      // Each byte goes to the buffer and to the real console under the lock that Host.text also
      // takes.
      System.setOut(PrintStream(object : java.io.OutputStream() {
        override fun write(b: Int) = synchronized(output) { output.write(b); console.write(b) }
      }, true))
    }
  }
}
