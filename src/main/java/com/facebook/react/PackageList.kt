// The app's autolinking output, which a React Native build generates: the packages of its native modules.
package com.facebook.react

import android.app.Application
import app.fenvatec.bankterminal.BankTerminalRuntimeModule
import app.fenvatec.smsuserconsent.SmsUserConsentModule
import expo.modules.ExpoModulesPackage

class PackageList(application: Application) {
  /**
   * Both module classes travel in one ExpoModulesPackage, which ShopTest expects to surface as the
   * modules BankTerminalRuntime and SmsUserConsent.
   */
  val packages: List<ReactPackage> =
    listOf(ExpoModulesPackage(listOf(BankTerminalRuntimeModule::class.java, SmsUserConsentModule::class.java)))
}
