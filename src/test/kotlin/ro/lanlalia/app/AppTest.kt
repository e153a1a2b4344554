package ro.lanlalia.app

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun appStarts() {
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    DefaultNewArchitectureEntryPoint.releaseLevel = ReleaseLevel.CANARY
    app.onCreate()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(app, ApplicationLifecycleDispatcher.application)
    assertSame(app.applicationContext, app.reactHost.context)
    assertTrue(app.reactHost.packages.isEmpty())
    val config = Configuration(app.resources.configuration)
    app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.configuration)
  }

  @Test
  fun mainScreenOpensComponentMain() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(R.style.AppTheme, ReflectionHelpers.callInstanceMethod<Int>(activity, "getThemeResId"))
    assertEquals("main", app.reactHost.component)
  }

  @Test
  fun backMovesTaskToBackUpToAndroid11() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    old.onBackPressed()
    assertFalse(old.isFinishing)
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    val new = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    new.onBackPressed()
    assertTrue(new.isFinishing)
  }
}
