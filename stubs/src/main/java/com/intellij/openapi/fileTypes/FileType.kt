// Stand-in for the host IDE's file types.
package com.intellij.openapi.fileTypes

interface FileType {
  fun getName(): String
}

object PlainTextFileType : FileType {
  @JvmField
  val INSTANCE: FileType = this
  override fun getName(): String = "PLAIN_TEXT"
}
