/*
 * Plain stand-in for React Native's ReactHost (React Native cannot run on the JVM): it holds the
 * packages it was made with and the component started in it; no JavaScript runs.
 */
package com.facebook.react

import android.content.Context

class ReactHost(val context: Context, val packages: List<ReactPackage>) {
  var component: String? = null
    private set

  fun start(name: String) {
    component = name
  }
}
