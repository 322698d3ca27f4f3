// Stand-in for the host IDE's plug-in loading: it reads the META-INF/plugin.xml files on the class path
// as the host does when it loads a plug-in (extensions and registry key defaults).
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class ExtensionPointName<T : Any>(val name: String) {
  val extensionList: List<T>
    @Suppress("UNCHECKED_CAST")
    get() = PluginDescriptors.extensions(name).map { PluginDescriptors.instantiate(it) as T }

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}

object PluginDescriptors {
  /** Every element of every `<extensions>` block, under its qualified name (`defaultExtensionNs.tag`). */
  private val elements: List<Pair<String, Element>> by lazy {
    val loader = Thread.currentThread().contextClassLoader ?: PluginDescriptors::class.java.classLoader
    loader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
      val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
      val blocks = document.getElementsByTagName("extensions")
      (0 until blocks.length).flatMap { i ->
        val block = blocks.item(i) as Element
        val ns = block.getAttribute("defaultExtensionNs")
        val children = block.childNodes
        (0 until children.length).mapNotNull { children.item(it) as? Element }.map { "$ns.${it.tagName}" to it }
      }
    }
  }

  fun extensions(name: String): List<Element> = elements.filter { it.first == name }.map { it.second }

  fun instantiate(element: Element): Any {
    val loader = Thread.currentThread().contextClassLoader ?: PluginDescriptors::class.java.classLoader
    val type = Class.forName(element.getAttribute("implementation"), true, loader)
    return runCatching { type.getField("INSTANCE").get(null) }.getOrNull() ?: type.getDeclaredConstructor().newInstance()
  }
}
