/* Plain stand-in for React Native's ReactApplication (React Native cannot run on the JVM). */
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
