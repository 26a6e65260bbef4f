package com.welvator.core.service

/**
 * The outcome of a service operation: its value, or the typed error that stopped it.
 */
sealed class ServiceResult<out T> {
    data class Success<out T>(val value: T) : ServiceResult<T>()

    data class Failure(val error: ServiceError) : ServiceResult<Nothing>()
}
