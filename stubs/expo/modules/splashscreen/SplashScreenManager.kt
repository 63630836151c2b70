// Stand-in for Expo's splash screen: there is no screen to draw here, so it only keeps the activity.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null
    private set

  /**
   * Expo's version installs the splash screen on this activity.
   */
  fun registerOnActivity(activity: Activity) {
    this.activity = activity
  }
}
