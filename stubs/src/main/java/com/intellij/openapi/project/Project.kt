// Stand-in for the host IDE's project.
package com.intellij.openapi.project

class Project(val name: String)
