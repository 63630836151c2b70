// Stand-in for Google Play services' Task, for work that has already finished: each listener is
// called as it is added.
package com.google.android.gms.tasks

class Task<T>(private val result: T, private val exception: Exception?) {
  /**
   * Runs on the caller's thread; Play services calls these listeners on the main thread.
   */
  fun addOnSuccessListener(listener: (T) -> Unit) = apply { if (exception == null) listener(result) }

  fun addOnFailureListener(listener: (Exception) -> Unit) = apply { exception?.let(listener) }
}
