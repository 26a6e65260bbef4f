/*
 * Wraps System.currentTimeMillis as a () -> Long time source.
 */
package com.welvator.app.fake

private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
