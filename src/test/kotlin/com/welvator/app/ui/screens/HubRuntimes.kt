/*
 * Shared fixtures for the hub screen tests: real started runtimes, a pair of runtimes with a
 * queued message, and compose rule extensions for scrolling to hub entries, waiting on text and
 * answering activity-for-result launches. Each runtime gets its own no-backup folder, keys folder
 * and encrypted database file named after it. This keeps two runtimes in one test process apart.
 */
package com.welvator.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import com.welvator.app.AndroidRuntimeDependencies
import com.welvator.app.AndroidWelvaTorService
import com.welvator.app.data.db.WelvaTorDatabase
import com.welvator.core.service.ContactId
import com.welvator.core.service.ServiceResult
import com.welvator.stubs.keystore.SoftwareAndroidKeyStoreProvider
import java.io.File
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Shadows.shadowOf

/** A started runtime with its own keys, database and no-backup folder, as one phone holds. */
fun startedRuntime(context: Context, name: String): AndroidWelvaTorService = runBlocking {
    SoftwareAndroidKeyStoreProvider.install()
    // The name picks both the folder and the database file, so two runtimes with the same name in
    // one test would share them.
    val dir = File(context.noBackupFilesDir, name)
    val db = context.getDatabasePath("$name.db")
    val service = AndroidWelvaTorService(
        AndroidRuntimeDependencies(
            appContext = context,
            noBackupDirProvider = { dir },
            keysDirProvider = { File(dir, "keys") },
            databaseFileProvider = { db },
            databaseOpener = { ctx, keyStore -> WelvaTorDatabase.openEncrypted(ctx, keyStore, db) },
            initialDisplayName = name,
        ),
    )
    // The test fails right here unless start returns Success.
    check(service.start() is ServiceResult.Success)
    service
}

/** Alice holding a message for Bob in her queue; each holds the other's card. */
class QueuedPair(context: Context, val body: String = "Meet at the north gate") {
    val alice = startedRuntime(context, "alice")
    val bob = startedRuntime(context, "bob")
    /**
     * Alice imports Bob's card first so that she has a contact id to send to;
     * filterNotNull().first() suspends until each runtime has published its identity.
     */
    val aliceAtBob: ContactId = runBlocking {
        val bobAtAlice = (alice.importContactCard(bob.localIdentity.filterNotNull().first().contactCardPayload) as ServiceResult.Success).value
        check(alice.sendMessage(bobAtAlice.id, body) is ServiceResult.Success)
        (bob.importContactCard(alice.localIdentity.filterNotNull().first().contactCardPayload) as ServiceResult.Success).value.id
    }

    /**
     * Waits up to 10 s for any message with this body to appear in Bob's chat with Alice, and
     * fails with a timeout otherwise.
     */
    fun awaitInBobsChat() = runBlocking {
        withTimeout(10_000) { bob.observeMessages(aliceAtBob).first { list -> list.any { it.body == body } } }
    }
}

/**
 * Expects exactly one scrollable node and exactly one node with the label; it scrolls the label
 * into view before clicking.
 */
fun AndroidComposeTestRule<*, out ComponentActivity>.clickInHub(label: String) {
    onNode(hasScrollAction()).performScrollToNode(hasText(label))
    // The click action rather than an injected touch: touches miss under native graphics.
    onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)
}

/**
 * Matches substrings with a 15 s limit, so callers can wait on the start of a status line whose
 * tail varies.
 */
fun AndroidComposeTestRule<*, out ComponentActivity>.awaitText(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Answers the activity the hub just started for a result, as the system picker or scanner would. */
fun AndroidComposeTestRule<*, out ComponentActivity>.answerStartedActivity(data: Intent): Intent {
    val started = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    return started.intent
}
