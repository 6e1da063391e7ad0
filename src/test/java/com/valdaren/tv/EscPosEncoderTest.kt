/*
 * Checks the bytes EscPosEncoder.encode produces for a ticket JSON by building the expected
 * sequences from raw byte values, GB18030 text and the one-line feed. title() asserts the fixed
 * prefix and cuts out the bytes up to bold off, and indexOf finds a sequence inside the whole
 * ticket. The tests cover title wrapping, defaults for missing fields, the number line and the QR
 * and footer blocks.
 */
package com.valdaren.tv

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.charset.Charset

class EscPosEncoderTest {

    /**
     * Text in the expected bytes is encoded with GB18030.
     */
    private val gb = Charset.forName("GB18030")
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    private fun text(s: String) = s.toByteArray(gb)
    /**
     * Appended after every printed line in the expected output.
     */
    private val feed = bytes(0x1B, 0x64, 1)

    /** ESC @, line spacing 48, centred, bold, 2×2: what comes before the title. */
    private val titleStart = bytes(0x1B, 0x40, 0x1B, 0x33, 0x30, 0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1D, 0x21, 0x11)

    private fun encode(json: String) = EscPosEncoder.encode(JSONObject(json))

    /**
     * Index of the first match at or after from, or -1; when part is longer than the array the
     * range is empty and the result is -1.
     */
    private fun ByteArray.indexOf(part: ByteArray, from: Int = 0): Int =
        (from..size - part.size).firstOrNull { i -> part.indices.all { this[i + it] == part[it] } } ?: -1

    /** The title's bytes: from after [titleStart] up to bold off. */
    private fun title(json: String): ByteArray {
        val all = encode(json)
        assertArrayEquals(titleStart, all.copyOfRange(0, titleStart.size))
        // The title ends at the first bold-off sequence after the prefix.
        return all.copyOfRange(titleStart.size, all.indexOf(bytes(0x1B, 0x45, 0)))
    }

    /**
     * Each line as its text followed by one feed.
     */
    private fun lines(vararg l: String) = l.fold(ByteArray(0)) { acc, s -> acc + text(s) + feed }

    @Test
    fun headerWrapsAt384DotsAndKeepsAsciiRunsWhole() {
        // Eight CJK characters fill a line and the rest wraps; an ASCII run moves whole to the
        // next line, and a 20-character ASCII title with a space stays on one line.
        assertArrayEquals(lines("一二三四五六七八", "九十"), title("""{"header":"一二三四五六七八九十"}"""))
        assertArrayEquals(lines("门诊", "ABCDEFGHIJKLMN"), title("""{"header":"门诊ABCDEFGHIJKLMN"}"""))
        assertArrayEquals(lines("ABC DEFGHIJKLMNOPQRS"), title("""{"header":"ABC DEFGHIJKLMNOPQRS"}"""))
    }

    @Test
    fun defaultsFillMissingFieldsAndLeaveOutQrAndFooter() {
        // A missing or blank header falls back to 门诊.
        assertArrayEquals(lines("门诊"), title("{}"))
        assertArrayEquals(lines("门诊"), title("""{"header":"  "}"""))
        val ticket = encode("{}")
        assertTrue(ticket.indexOf(text("取号时间 ") + feed) > 0)
        assertTrue(ticket.indexOf(text("前面还有 0 位等候") + feed) > 0)
        val end = text("过号请到分诊台重新安排") + feed +
            bytes(0x1D, 0x21, 0x00, 0x1B, 0x4A, 0xDC, 0x1D, 0x56, 0x00)
        // The footer text and closing bytes must sit at the very end, with nothing after them.
        assertEquals(ticket.size - end.size, ticket.indexOf(end))
    }

    @Test
    fun numberLineIsFedAt80DotsBeforeSpacingReturnsTo48() {
        // The number is printed between size changes, and its feed happens before the line spacing
        // returns to 48.
        val number = bytes(0x1B, 0x33, 0x50, 0x1D, 0x21, 0x22) + text("A012") + bytes(0x1D, 0x21, 0x00) +
            feed + bytes(0x1B, 0x33, 0x30)
        assertTrue(encode("""{"index_number":"A012"}""").indexOf(number) > 0)
    }

    @Test
    fun qrBlockStoresTheUrlWithItsLengthThenPrintsIt() {
        // The URL is 23 + 280 = 303 characters, so n = 307 needs two length bytes: 307 and 0xFF =
        // 51 low, 307 shr 8 = 1 high.
        val url = "http://kiosk.example/q/" + "x".repeat(280)
        val n = url.length + 4
        val qr = bytes(0x1B, 0x61, 1) + feed +
            bytes(0x1D, 0x28, 0x6B, 4, 0, 49, 65, 50, 0) +
            bytes(0x1D, 0x28, 0x6B, 3, 0, 49, 67, 6) +
            bytes(0x1D, 0x28, 0x6B, 3, 0, 49, 69, 48) +
            bytes(0x1D, 0x28, 0x6B, n and 0xFF, n shr 8, 49, 80, 48) + url.toByteArray() + bytes(0) +
            bytes(0x1D, 0x28, 0x6B, 3, 0, 49, 81, 48) + feed
        val footer = bytes(0x1B, 0x61, 1, 0x1D, 0x21, 0x01) + feed + text("谢谢") + bytes(0x1D, 0x21, 0x00)
        val ticket = encode("""{"qr_url":"$url","footer":"谢谢"}""")
        val at = ticket.indexOf(qr)
        assertTrue(at > 0)
        // The footer must start right where the QR block ends.
        assertEquals(at + qr.size, ticket.indexOf(footer))
    }
}
