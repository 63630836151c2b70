// Stand-in for Google Play services' Status and its status codes.
package com.google.android.gms.common.api

import android.os.Parcel
import android.os.Parcelable

object CommonStatusCodes {
  const val SUCCESS = 0
}

/**
 * Parcels only statusCode, unlike Play services' Status, which also carries a message.
 */
class Status(val statusCode: Int) : Parcelable {
  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(statusCode)

  companion object CREATOR : Parcelable.Creator<Status> {
    override fun createFromParcel(source: Parcel) = Status(source.readInt())

    override fun newArray(size: Int) = arrayOfNulls<Status>(size)
  }
}
