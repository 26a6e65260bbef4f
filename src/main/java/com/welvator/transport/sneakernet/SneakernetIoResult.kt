/*
 * Holds either a success value or a failure reason string.
 */
package com.welvator.transport.sneakernet

sealed interface SneakernetIoResult<out T> {
    data class Success<T>(val value: T) : SneakernetIoResult<T>
    data class Failure(val reason: String) : SneakernetIoResult<Nothing>
}
