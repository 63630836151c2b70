/*
 * Builds MainActivity through create, start and resume only. It prints the application class, the
 * activity's private mResumed flag, the main component name and each registered module's functions
 * and events.
 */
package app.fenvatec.shop

import expo.modules.ExpoReactHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the app as Android does here and prints what started: `mvn -q test -Dtest=Start`. It asserts
 * nothing, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    // Unlike setup(), this chain skips postCreate and visible, so the printout reflects only these
    // three steps.
    val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
    println("application: ${activity.application.javaClass.name}")
    println("activity: ${activity.javaClass.name}, resumed: ${ReflectionHelpers.getField<Boolean>(activity, "mResumed")}")
    println("main component: ${activity.reactActivityDelegate.mainComponentName}")
    ((activity.application as MainApplication).reactHost as ExpoReactHost).modules.forEach { (name, module) ->
      println("module $name: functions ${module.functions.keys}, events ${module.eventNames}")
    }
  }
}
