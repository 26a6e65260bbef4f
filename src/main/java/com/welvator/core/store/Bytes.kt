package com.welvator.core.store

/**
 * Immutable byte sequence with content-based equality.
 *
 * The backing array stays private; all access goes through [toByteArray], which copies.
 */
class Bytes private constructor(private val backing: ByteArray) {

    /** Length in bytes. */
    val size: Int get() = backing.size

    fun isEmpty(): Boolean = backing.isEmpty()

    /** Defensive copy. */
    fun toByteArray(): ByteArray = backing.copyOf()

    /** Lowercase hex. */
    fun toHexLower(): String {
        val out = CharArray(backing.size * 2)
        val hex = HEX_CHARS
        for (i in backing.indices) {
            // Masking undoes sign extension: byte -1 becomes 255, giving "ff" rather than a
            // negative index.
            val v = backing[i].toInt() and BYTE_MASK
            out[i * 2]     = hex[v ushr HIGH_NIBBLE_SHIFT]
            out[i * 2 + 1] = hex[v and LOW_NIBBLE_MASK]
        }
        return String(out)
    }

    /**
     * Equality and hash both follow content, so equal byte sequences work as the same map or set
     * key.
     */
    override fun equals(other: Any?): Boolean =
        other is Bytes && backing.contentEquals(other.backing)

    override fun hashCode(): Int = backing.contentHashCode()

    // Redacted: only the size is shown.
    override fun toString(): String = "Bytes(size=${backing.size})"

    companion object {
        private const val BYTE_MASK: Int = 0xFF
        private const val HIGH_NIBBLE_SHIFT: Int = 4
        private const val LOW_NIBBLE_MASK: Int = 0x0F
        private val HEX_CHARS = "0123456789abcdef".toCharArray()

        /** Takes a defensive copy of [source]. */
        fun copyOf(source: ByteArray): Bytes = Bytes(source.copyOf())

        /**
         * Parse a lowercase or uppercase hex string.
         */
        fun fromHex(hex: String): Bytes {
            // Each byte takes two digits, so odd lengths are rejected; an empty string gives empty
            // Bytes.
            require(hex.length % 2 == 0) { "Hex string must have even length" }
            // For example, "aB" gives hi 10 and lo 11, so (10 shl 4) or 11 = 171, which is byte
            // 0xAB.
            val result = ByteArray(hex.length / 2) { i: Int ->
                val hi = hexDigit(hex[i * 2])
                val lo = hexDigit(hex[i * 2 + 1])
                ((hi shl HIGH_NIBBLE_SHIFT) or lo).toByte()
            }
            // The result array is freshly built here, so no defensive copy is needed.
            return Bytes(result)
        }

        private fun hexDigit(c: Char): Int = when {
            c in '0'..'9' -> c - '0'
            c in 'a'..'f' -> c - 'a' + 10
            c in 'A'..'F' -> c - 'A' + 10
            else -> throw IllegalArgumentException("Invalid hex character: $c")
        }
    }
}
