/*
 * Bridges the SMS User Consent API to JavaScript. start registers a one-shot broadcast receiver
 * and starts consent listening. When the retrieved broadcast arrives, the receiver removes itself
 * and opens the consent screen, and the result of that screen is emitted as onMessage. The
 * receiver field is shared by start, stop, the broadcast and module destruction, and all of them
 * unregister it.
 */
package app.fenvatec.smsuserconsent

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

@Suppress("PropertyName", "UNUSED_PARAMETER")
class SmsUserConsentModule : Module() {

  /**
   * Null when no receiver is registered.
   */
  private var receiver: BroadcastReceiver? = null

  override fun definition() = ModuleDefinition {
    Name("SmsUserConsent")
    Events("onMessage")

    AsyncFunction("start") { promise: Promise ->
      val context = appContext.reactContext
      // Without a React context, start resolves false instead of rejecting.
      if (context == null) {
        promise.resolve(false)
        return@AsyncFunction
      }
      register(context)
      SmsRetriever.getClient(context)
        .startSmsUserConsent(null)
        .addOnSuccessListener { promise.resolve(true) }
        .addOnFailureListener {
          // A failed request removes the receiver that was registered just before it.
          unregister()
          promise.resolve(false)
        }
    }

    Function("stop") {
      unregister()
    }

    OnActivityResult { activity: Activity, (requestCode: Int, resultCode: Int, data: Intent?) ->
      if (requestCode == CONSENT_REQUEST_CODE) {
        val message = data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
        if (resultCode == Activity.RESULT_OK && message != null) {
          sendEvent("onMessage", mapOf("message" to message))
        }
      }
    }

    OnDestroy {
      unregister()
    }
  }

  private fun register(context: Context) {
    // Replaces any earlier receiver, so repeated start calls keep only one registered.
    unregister()
    val created = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val extras = intent.extras ?: return
        // Unregisters on the first matching broadcast, even when the status or consent intent
        // turns out unusable, so later SMS need a new start.
        unregister()
        val status = extras.parcelable(SmsRetriever.EXTRA_STATUS, Status::class.java) ?: return
        if (status.statusCode != CommonStatusCodes.SUCCESS) return
        val consent = extras.parcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java) ?: return
        showConsent(consent)
      }
    }
    val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Both branches accept broadcasts only from senders holding SmsRetriever.SEND_PERMISSION,
      // and Android 13 and later also pass an explicit exported flag.
      context.registerReceiver(created, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
    } else {
      @Suppress("DEPRECATION")
      context.registerReceiver(created, filter, SmsRetriever.SEND_PERMISSION, null)
    }
    receiver = created
  }

  private fun unregister() {
    val active = receiver ?: return
    // The field is cleared first and IllegalArgumentException is swallowed, so every caller may
    // invoke this freely.
    receiver = null
    try {
      appContext.reactContext?.unregisterReceiver(active)
    } catch (_: IllegalArgumentException) {}
  }

  private fun showConsent(consent: Intent) {
    val activity = appContext.currentActivity ?: return
    val component = consent.resolveActivity(activity.packageManager) ?: return
    // The consent intent is launched only when it resolves to a Play services activity and is
    // otherwise dropped silently.
    if (component.packageName != PLAY_SERVICES_PACKAGE) return
    // Drop any URI permission grants carried by the consent intent.
    consent.removeFlags(
      Intent.FLAG_GRANT_READ_URI_PERMISSION or
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
    )
    activity.startActivityForResult(consent, CONSENT_REQUEST_CODE)
  }
}

@Suppress("DEPRECATION")
internal fun <T : Parcelable> Bundle.parcelable(key: String, type: Class<T>): T? =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
    getParcelable(key, type)
  } else {
    // Before API 34 the value is read untyped and returned only if it is an instance of type, else
    // null.
    getParcelable<Parcelable>(key)?.takeIf { type.isInstance(it) }?.let { type.cast(it) }
  }

internal const val CONSENT_REQUEST_CODE = 23565

internal const val PLAY_SERVICES_PACKAGE = "com.google.android.gms"
