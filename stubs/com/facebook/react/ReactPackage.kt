/* Plain stand-in for React Native's ReactPackage (React Native cannot run on the JVM). */
package com.facebook.react

interface ReactPackage
