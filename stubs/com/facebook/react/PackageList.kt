/*
 * Plain stand-in for the PackageList that React Native's autolinking generates from the JavaScript
 * dependencies; this project has none.
 */
package com.facebook.react

import android.app.Application

class PackageList(val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}
