/*
 * The app's start under Robolectric, as Android starts it: the application is created, the main
 * screen launched and the recorder service bound and switched on; then the service's log is printed.
 * Run it with the README's start command; `mvn test` leaves it out.
 */
package ro.lanlalia

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ro.lanlalia.app.MainActivity
import ro.lanlalia.rec.CallRecService
import ro.lanlalia.rec.Store

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val service = Robolectric.buildService(CallRecService::class.java).create().bind().get()
    CallRecService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }
      .invoke(service)
    print(Store.readLog(app))
  }
}
