/*
 * Closed set of three lookup outcomes, matched exhaustively by `when`.
 */
package com.welvator.core.store

sealed interface SeenLookupResult {
    data object New : SeenLookupResult
    data object Duplicate : SeenLookupResult
    data object Conflict : SeenLookupResult
}
