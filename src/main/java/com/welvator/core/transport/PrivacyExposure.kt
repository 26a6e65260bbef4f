/*
 * Names whether a transport exposes local proximity or internet metadata.
 */
package com.welvator.core.transport

enum class PrivacyExposure { LOCAL_PROXIMITY, INTERNET_METADATA }
