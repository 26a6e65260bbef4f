/*
 * Imports a bundle read from the given Uri into chat and shows the returned text as status.
 */
package com.welvator.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun importBundle(
    context: Context,
    uri: Uri,
    sneakernetStatus: MutableState<String>,
) {
    sneakernetStatus.value = importBundleIntoChat(context.contentResolver, uri)
}
