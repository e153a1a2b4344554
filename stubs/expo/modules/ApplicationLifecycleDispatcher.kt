/*
 * Plain stand-in for Expo's ApplicationLifecycleDispatcher (Expo cannot run on the JVM): with no Expo
 * modules to tell, it keeps the application it was told of and its last configuration.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  var application: Application? = null
    private set
  var configuration: Configuration? = null
    private set

  fun onApplicationCreate(application: Application) {
    this.application = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}
