/*
 * Holds immutable values with a nullable username and an ordered list of string pairs.
 */
package com.solnelio.keyboard

data class Profile(
  val name: String,
  val username: String?,
  val streak: Int,
  val longest: Int,
  val groups: List<Pair<String, String>>
)
