/*
 * Plain stand-in for React Native's DefaultNewArchitectureEntryPoint (React Native cannot run on the
 * JVM): the release level the app sets and whether loading React Native turned the new
 * architecture on.
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
  var fabricEnabled: Boolean = false
    internal set
}
