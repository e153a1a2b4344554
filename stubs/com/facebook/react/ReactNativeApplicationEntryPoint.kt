/*
 * Plain stand-in for React Native's ReactNativeApplicationEntryPoint (React Native cannot run on the
 * JVM): loading turns the new architecture on; no native library is loaded.
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.fabricEnabled = true
  }
}
