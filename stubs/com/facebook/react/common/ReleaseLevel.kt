/* Plain stand-in for React Native's ReleaseLevel (React Native cannot run on the JVM). */
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
