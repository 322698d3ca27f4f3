// Stand-in for the host IDE's registry: values are the `registryKey` defaults of the plugin.xml files on the class path.
package com.intellij.openapi.util.registry

import com.intellij.openapi.extensions.PluginDescriptors

class RegistryValue(val key: String, private val value: String) {
  fun asInteger(): Int = value.trim().toInt()
}

object Registry {
  @JvmStatic
  fun get(key: String): RegistryValue {
    val element = PluginDescriptors.extensions("com.intellij.registryKey").firstOrNull { it.getAttribute("key") == key }
      ?: throw java.util.MissingResourceException("Registry key $key is not defined", Registry::class.java.name, key)
    return RegistryValue(key, element.getAttribute("defaultValue"))
  }
}
