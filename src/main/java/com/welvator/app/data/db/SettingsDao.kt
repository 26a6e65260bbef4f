package com.welvator.app.data.db

import kotlinx.coroutines.flow.Flow

/** The single app_settings row; null until the first save. */
interface SettingsDao {
  fun observe(): Flow<AppSettingsEntity?>

  suspend fun get(): AppSettingsEntity?

  suspend fun upsert(entity: AppSettingsEntity)
}
