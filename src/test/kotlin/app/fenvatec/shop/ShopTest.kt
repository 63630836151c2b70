/*
 * Checks the app's startup wiring against the stub React Native and Expo runtime. Starting
 * MainActivity must set the stable release level, load React Native, give the splash screen the
 * activity, wrap the delegate in Expo's wrapper and register exactly the two modules. Back must
 * move the task back on Android R but finish the activity on S. An application configuration
 * change must reach Expo's lifecycle listeners.
 */
package app.fenvatec.shop

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import expo.modules.ExpoReactHost
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ShopTest {
  @Test
  fun startRegistersBothModules() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    assertSame(activity, SplashScreenManager.activity)
    val delegate = activity.reactActivityDelegate
    assertTrue(delegate is ReactActivityDelegateWrapper)
    assertEquals("main", delegate.mainComponentName)
    val modules = ((activity.application as MainApplication).reactHost as ExpoReactHost).modules
    assertEquals(setOf("BankTerminalRuntime", "SmsUserConsent"), modules.keys)
    // containsAll rather than equality, so the module may offer more functions than these three.
    assertTrue(modules.getValue("BankTerminalRuntime").functions.keys.containsAll(listOf("connect", "read", "write")))
    assertEquals(listOf("onMessage"), modules.getValue("SmsUserConsent").eventNames)
  }

  @Test
  fun backMovesTheRootTaskBackOnRAndFinishesOnS() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    old.onBackPressed()
    assertFalse(old.isFinishing)
    // On R the press leaves the activity running and only moves its task to the back.
    assertTrue(shadowOf(old).isTaskMovedToBack)
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S)
    val current = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    current.onBackPressed()
    assertTrue(current.isFinishing)
  }

  @Test
  fun configurationChangeReachesExpo() {
    val seen = mutableListOf<Configuration>()
    // The dispatcher is an object, and this listener is never removed again.
    ApplicationLifecycleDispatcher.listeners += object : ApplicationLifecycleListener {
      override fun onConfigurationChanged(newConfig: Configuration) {
        seen += newConfig
      }
    }
    val config = Configuration().apply { fontScale = 2f }
    RuntimeEnvironment.getApplication().onConfigurationChanged(config)
    // Exactly one notification, equal to the configuration handed to the application.
    assertEquals(listOf(config), seen)
  }
}
