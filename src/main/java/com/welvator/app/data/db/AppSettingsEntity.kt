package com.welvator.app.data.db

/** Single-row app settings. */
data class AppSettingsEntity(
  val id: Int = 1,
  val internetMode: String,
  val internetDisclosureAccepted: Boolean,
  val bridgeOptInAccepted: Boolean,
  val autoOffAtMs: Long?,
  val nostrRelaysNewline: String,
  val localDisplayName: String? = null,
)
