package com.welvator.app

import com.welvator.app.data.db.WelvaTorDatabase

/**
 * Closes the database for the live-wipe coordinator.
 *
 * Calls [db.close] and then [dependencies.onDatabaseClosed].
 */
internal class LiveWipeDatabaseCloser(
    private val db: WelvaTorDatabase,
    private val owner: AndroidWelvaTorService,
) {
    suspend operator fun invoke() {
        db.close()
        // Runs only after close returns. If close throws, this notification is skipped.
        owner.dependencies.onDatabaseClosed()
    }
}
