// Stand-in for the host IDE's virtual files: a file on the local disk, named by its canonical path.
package com.intellij.openapi.vfs

import java.io.File

data class VirtualFile(val path: String) {
  val name: String
    get() = File(path).name
}

class LocalFileSystem {
  fun findFileByPath(path: String): VirtualFile? = File(path).takeIf { it.exists() }?.let { VirtualFile(it.canonicalPath) }

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic
    fun getInstance(): LocalFileSystem = instance
  }
}
