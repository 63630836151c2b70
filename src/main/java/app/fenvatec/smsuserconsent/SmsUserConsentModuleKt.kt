package app.fenvatec.smsuserconsent

import android.os.Build
import android.os.Bundle
import android.os.Parcelable

@Suppress("DEPRECATION")
internal fun <T : Parcelable> Bundle.parcelable(key: String, type: Class<T>): T? =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
    // On older versions the typed getter is skipped.
    getParcelable(key, type)
  } else {
    // An entry of another type gives null instead of a ClassCastException.
    getParcelable<Parcelable>(key)?.takeIf { type.isInstance(it) }?.let { type.cast(it) }
  }

/**
 * Matched in OnActivityResult to pick out the consent screen's result.
 */
internal const val CONSENT_REQUEST_CODE = 23565

internal const val PLAY_SERVICES_PACKAGE = "com.google.android.gms"
