/*
 * Suspend wrapper that hands the immediate internet shutdown to the service.
 */
package com.welvator.app.ui

import com.welvator.core.service.MessagingService

suspend fun disableInternet(service: MessagingService) = service.disableInternetImmediately()
