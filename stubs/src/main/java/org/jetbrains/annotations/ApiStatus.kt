// Stand-in for the host IDE's API status annotations.
package org.jetbrains.annotations

object ApiStatus {
  @Retention(AnnotationRetention.BINARY)
  annotation class Experimental
}
