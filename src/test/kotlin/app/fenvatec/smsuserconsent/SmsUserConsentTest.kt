/*
 * Exercises the SmsUserConsent module through the stub React host. start registers a receiver for
 * the retrieved-SMS broadcast only when the Play services package is installed, and stop, ending
 * the host or one broadcast removes it. retrieve plays that broadcast and returns the consent
 * activity it started. Only a SUCCESS status naming the Play services package opens one, and it
 * arrives stripped of URI grant flags. Feeding the activity's result back emits onMessage with the
 * SMS text only when the user accepted.
 */
package app.fenvatec.smsuserconsent

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import app.fenvatec.shop.MainActivity
import app.fenvatec.shop.MainApplication
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsUserConsentTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val app = activity.application as MainApplication
  private val messages = mutableListOf<Any?>()
  /**
   * Every URI grant flag; the consent intent that the module starts must carry none of them.
   */
  private val grants = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION

  @Before
  fun installPlayServices() {
    // start needs this package installed, as the test that removes it shows.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = PLAY_SERVICES_PACKAGE })
    // Keeps each event's message, or null when the body itself is null.
    app.reactHost.addListener("SmsUserConsent", "onMessage") { messages += it?.get("message") }
  }

  private fun call(function: String) = app.reactHost.call("SmsUserConsent", function).get(10, TimeUnit.SECONDS)

  /**
   * Counts only receivers for the retrieved-SMS action, so other receivers the app registers don't
   * change the totals.
   */
  private fun receivers() = shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION) }

  /** Plays the retrieved-SMS broadcast and returns the consent intent that it started, if any. */
  private fun retrieve(status: Int, consentPackage: String = PLAY_SERVICES_PACKAGE): Intent? {
    val consent = Intent().setComponent(ComponentName(consentPackage, "$consentPackage.Consent")).addFlags(grants)
    app.sendBroadcast(
      Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
        .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
        .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent),
      SmsRetriever.SEND_PERMISSION,
    )
    // The broadcast is delivered on the main looper, so idling it runs the receiver before the
    // checks.
    shadowOf(Looper.getMainLooper()).idle()
    // null means no activity was started for a result; when one was, its request code must be
    // CONSENT_REQUEST_CODE.
    return shadowOf(activity).nextStartedActivityForResult?.also { assertEquals(CONSENT_REQUEST_CODE, it.requestCode) }?.intent
  }

  @Test
  fun startRegistersTheReceiver() {
    assertEquals(true, call("start"))
    assertEquals(1, receivers().size)
  }

  @Test
  fun stopAndDestroyDropTheReceiver() {
    call("start")
    call("stop")
    assertEquals(0, receivers().size)
    call("start")
    app.reactHost.destroy()
    assertEquals(0, receivers().size)
    // Once the host has ended, start resolves false instead of registering again.
    assertEquals(false, call("start"))
  }

  @Test
  fun startWithoutPlayServicesFailsAndLeavesNoReceiver() {
    shadowOf(app.packageManager).removePackage(PLAY_SERVICES_PACKAGE)
    assertEquals(false, call("start"))
    assertEquals(0, receivers().size)
  }

  @Test
  fun aRetrievedSmsOpensTheConsentScreenWithoutUriGrants() {
    call("start")
    val started = retrieve(CommonStatusCodes.SUCCESS)!!
    assertEquals(PLAY_SERVICES_PACKAGE, started.component!!.packageName)
    assertEquals(0, started.flags and grants)
    // The receiver is gone after a single broadcast.
    assertEquals(0, receivers().size)
  }

  @Test
  fun anotherStatusOrPackageOpensNothing() {
    call("start")
    // Any status other than SUCCESS opens nothing, yet it still removes the receiver, hence the
    // second start below.
    assertNull(retrieve(CommonStatusCodes.SUCCESS + 15))
    assertEquals(0, receivers().size)
    call("start")
    assertNull(retrieve(CommonStatusCodes.SUCCESS, "org.example.other"))
  }

  @Test
  fun anAcceptedConsentSendsTheMessageAndADeclinedOneNothing() {
    call("start")
    val consent = retrieve(CommonStatusCodes.SUCCESS)
    // receiveResult answers with the request code of the started consent intent, and a cancelled
    // result emits no event.
    shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
    assertEquals(listOf<Any?>(), messages)
    shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 4711"))
    assertEquals(listOf<Any?>("Code 4711"), messages)
  }
}
