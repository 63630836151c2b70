// Stand-in for Google Play services' SMS Retriever API: the consent request succeeds when the device
// has Google Play services installed. The retrieved-SMS broadcast and the consent screen are the
// device's part.
package com.google.android.gms.auth.api.phone

import android.content.Context
import com.google.android.gms.tasks.Task

object SmsRetriever {
  const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
  const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"
  const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"
  const val EXTRA_CONSENT_INTENT = "com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT"
  const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"

  @JvmStatic
  fun getClient(context: Context) = SmsRetrieverClient(context)
}

class SmsRetrieverClient(private val context: Context) {
  /**
   * senderPhoneNumber is ignored here, while the real client limits consent to messages from that
   * sender.
   */
  fun startSmsUserConsent(senderPhoneNumber: String?): Task<Void?> = try {
    context.packageManager.getPackageInfo("com.google.android.gms", 0)
    Task(null, null)
  } catch (error: Exception) {
    Task(null, error)
  }
}
