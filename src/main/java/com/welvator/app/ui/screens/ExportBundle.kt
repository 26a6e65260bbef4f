/*
 * Exports the queued bundle to the given Uri and shows the returned text as status.
 */
package com.welvator.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun exportBundle(
    context: Context,
    uri: Uri,
    sneakernetStatus: MutableState<String>,
) {
    sneakernetStatus.value = exportRealQueuedBundle(context.contentResolver, uri)
}
