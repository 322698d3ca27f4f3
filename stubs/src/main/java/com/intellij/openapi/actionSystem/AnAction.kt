// Stand-in for the host IDE's action type.
package com.intellij.openapi.actionSystem

abstract class AnAction {
  companion object {
    @JvmField
    val EMPTY_ARRAY: Array<AnAction> = emptyArray()
  }
}
