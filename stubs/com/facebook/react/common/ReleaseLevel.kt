// Stand-in for React Native's release levels.
package com.facebook.react.common

/**
 * Only STABLE here; React Native's enum also has EXPERIMENTAL and CANARY.
 */
enum class ReleaseLevel { STABLE }
