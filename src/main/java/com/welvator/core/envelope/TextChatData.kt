/*
 * Holds chat text plus a reply id string that defaults to empty.
 */
package com.welvator.core.envelope

data class TextChatData(
    val text: String,
    val replyToMsgIdHex: String = "",
)
