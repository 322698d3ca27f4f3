// Stand-in for the host IDE's breakpoint API: line breakpoints are plain values that the host's session
// registers with the debug process's handlers.
package com.intellij.xdebugger.breakpoints

interface XBreakpoint<P> {
  val isEnabled: Boolean
  val type: XBreakpointType<*, P>
}

abstract class XBreakpointType<B : XBreakpoint<P>, P>(val id: String, val title: String)

abstract class XLineBreakpointType<P>(id: String, title: String) : XBreakpointType<XLineBreakpoint<P>, P>(id, title)

class XLineBreakpoint<P>(
  override val type: XLineBreakpointType<P>,
  val fileUrl: String,
  /** 0-based. */
  val line: Int,
  val properties: P,
) : XBreakpoint<P> {
  @Volatile
  override var isEnabled: Boolean = true
}

abstract class XBreakpointHandler<B : XBreakpoint<*>>(val breakpointTypeClass: Class<out XBreakpointType<*, *>>) {
  abstract fun registerBreakpoint(breakpoint: B)
  abstract fun unregisterBreakpoint(breakpoint: B, temporary: Boolean)
}
