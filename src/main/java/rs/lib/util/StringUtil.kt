/*
 * Holds stateless string helpers: count abbreviation through the CountUnit enum, boolean text, CJK
 * and kana checks, hex conversion, URL decoding and zero padding. abbreviate asks CountUnitPicker
 * for the largest unit whose divisor fits the value and lets that unit format it. parseBoolean and
 * booleanText share the same two texts, so booleanText output always parses back. Hex digits are
 * built by hand through hexDigit.
 */
package rs.lib.util

import app.core.AppConfig.warning
import java.io.UnsupportedEncodingException
import java.math.RoundingMode
import java.net.URLDecoder
import java.text.DecimalFormat
import java.util.Date
import java.util.Locale

/**
 * String helpers; also abbreviates counts to thousands, millions etc., ie:
 *
 *
 * 1234 -> 1.2k
 * 12,345 -> 12.3k
 * 1,234,567 -> 1.23M
 */
object StringUtil {
    private val trueText: String = "true"
    private val falseText: String = "false"

    /**
     * Order matters: unitFor returns the first unit whose divisor is at most the value, so units
     * run from largest to smallest, ending with SMALL at divisor 0.
     */
    enum class CountUnit(divisor: Int, formatter: DecimalFormat?) {
        MLRDS(1000000000, null),
        MILLIONS(1000000, DecimalFormat("#.##M")),
        THOUSANDS(1000, DecimalFormat("#.#k")),
        SMALL(0, null);

        fun getDivisor(): Long = divisor

        fun formatValue(value: Long): String {
            return if (this == SMALL) {
                String.format("%d", value)
            } else if (this == MLRDS) {
                // a billion and more is shown as infinity
                String.format("\u221E")
            } else {
                // FLOOR rounding truncates, so 1999 gives "1.9k" and 1234567 gives "1.23M".
                formatter!!.format(value.toDouble() / divisor.toDouble())
            }
        }

        companion object CountUnitPicker {
            /**
             * Example: 12345 skips MLRDS and MILLIONS and stops at THOUSANDS; a negative value
             * matches nothing and falls back to SMALL.
             */
            fun unitFor(value: Long): CountUnit {
                for (unit in CountUnit.values()) {
                    if (unit.getDivisor() <= value) {
                        return unit
                    }
                }
                return SMALL
            }
        }

        private var divisor: Long

        private val formatter: DecimalFormat?

        init {
            this.formatter = formatter
            this.divisor = divisor.toLong()
            if (formatter != null) {
                formatter!!.setRoundingMode(RoundingMode.FLOOR)
            }
        }
    }

    /**
     * This takes a number and returns it as an abbreviated string, ex: 12345 ->
     * '12.3k'
     */
    fun abbreviate(value: Long): String {
        return CountUnit.CountUnitPicker.unitFor(value).formatValue(value)
    }

    fun booleanText(isTrue: Boolean): String {
        return if (isTrue) trueText else falseText
    }

    fun capitalize(s: String?): String? {
        // A non-null empty string throws, because substring(0, 1) needs one character.
        return if (s == null) null else s.substring(0, 1).uppercase(Locale.US) + s.substring(1)
    }

    fun containsCjk(s: String): Boolean {
        for (c in s.toCharArray()) {
            if (isCjkOrHangul(c)) {
                return true
            }
        }
        return false
    }

    fun containsString(array: Array<String?>, s: String): Boolean {
        for (compare in array) {
            if (Utils.equalsNullSafe(s, compare)) {
                return true
            }
        }
        return false
    }

    fun isCjkOrHangul(c: Char): Boolean {
        val block = Character.UnicodeBlock.of(c)
        // Only the base ideograph and Hangul syllable blocks count; kana and extension blocks
        // return false.
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                block == Character.UnicodeBlock.HANGUL_SYLLABLES
    }

    fun isKana(c: Char): Boolean {
        val block = Character.UnicodeBlock.of(c)
        return block == Character.UnicodeBlock.HIRAGANA ||
                block == Character.UnicodeBlock.KATAKANA ||
                block == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS
    }

    fun parseBoolean(rawValue: String?): Boolean {
        if (rawValue == null) {
            return false
        }

        // Matching is exact and case-sensitive: "True" or "" throws rather than returning false.
        if (trueText == rawValue) {
            return true
        } else if (falseText == rawValue) {
            return false
        }

        throw IllegalArgumentException("Not a boolean")
    }

    fun toHex(n: Long): String? {
        return toHexPadded(n)
    }

    fun toHexPadded(n: Long, leadingZeroes: Int = 0): String? {
        // -1 returns null without a warning; other negatives are reported through warning and also
        // return null.
        if (n == -1L) {
            return null
        }

        if (n < 0) {
            warning("hex(), negative number, n=$n")
            return null
        }

        var s = ""
        var num = n
        // Digits come least significant first and are prepended, so 255 gives 15 then 15, i.e.
        // "FF"; zero skips the loop and becomes "0".
        while (num != 0L) {
            val d = (num % 16).toInt()
            // num is non-negative here, so d is always 0..15 and hexDigit never returns null.
            s = hexDigit(d.toLong())!! + s
            num /= 16
        }
        if (s.isEmpty()) {
            s = "0"
        }
        // Pads to leadingZeroes characters, so 255 with 4 gives "00FF"; longer results are never
        // cut.
        if (leadingZeroes != 0 && s.length < leadingZeroes) {
            val padding = leadingZeroes - s.length
            for (i in 0 until padding) {
                s = "0$s"
            }
        }
        return s
    }

    private fun hexDigit(d: Long): String? {
        if (d < 0 || d > 15) {
            warning("D.getHexChar(), unexpected digit passed in, d=$d")
            return null
        }
        if (d < 10) {
            return "" + d
        } else if (d == 10L) {
            return "A"
        } else if (d == 11L) {
            return "B"
        } else if (d == 12L) {
            return "C"
        } else if (d == 13L) {
            return "D"
        } else if (d == 14L) {
            return "E"
        } else if (d == 15L) {
            return "F"
        }
        return null
    }

    fun bytesToHex(source: String): String {
        val hexChars = StringBuilder()
        val bytes = source.toByteArray()
        for (b in bytes) {
            // Each byte of the UTF-8 encoding becomes two lowercase hex characters, negative bytes
            // included.
            hexChars.append(String.format("%02x", b))
        }
        return hexChars.toString()
    }

    fun hexTimestamp(): String {
        return java.lang.Long.toHexString(Date().time)
    }

    fun urlDecode(str: String): String {
        try {
            // Turns "+" into a space; a malformed percent escape throws IllegalArgumentException,
            // which is not caught here.
            return URLDecoder.decode(str, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            return str
        }
    }

    fun twoDigits(value: Int): String {
        val strValue = "" + value
        // Only one-character strings get a leading zero: 7 gives "07", while -5 and 123 stay as
        // they are.
        return if (strValue.length == 1) "0$value" else strValue
    }
}
