package com.solnelio.keyboard

/** A book of the Bible as the app lists it: aliases are lowercase, testament "ot" or "nt". */
data class Book(
  val id: Int,
  val name: String,
  val chapters: Int,
  val dial: String,
  val aliases: List<String>,
  val testament: String
)
