/*
 * Turns a ticket JSONObject into one ESC/POS byte array for a thermal printer. encode writes
 * commands in print order into a ByteArrayOutputStream through private extension helpers, each of
 * which appends raw command bytes or GB18030 text. Style settings stay active on the printer until
 * overwritten, so each section sets its own alignment, emphasis and size. headerLines wraps the
 * title to a 384-dot line, and qrCode builds a separate GS ( k block that encode inserts only when
 * qr_url is not blank.
 */
package com.valdaren.tv

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import org.json.JSONObject

/**
 * ESC/POS 指令编码器：把票据 JSON 编码为热敏打印机字节流。
 *
 * 文本按 GB18030 编码；票尾走纸后切纸。
 */
object EscPosEncoder {

    private val CN: Charset = Charset.forName("GB18030")
    private const val ESC = 0x1B
    private const val GS = 0x1D

    /** 组装整张票据，入参为票据 JSON。 */
    fun encode(d: JSONObject): ByteArray {
        val out = ByteArrayOutputStream()

        // 重置打印机状态、设置行距
        out.rawCodes(ESC, 0x40)
        out.rawCodes(ESC, 0x33, 0x30) // ESC 3：行距 48 dots

        // 标题
        out.align(1); out.bold(true); out.size(2, 2)
        // A missing or blank header both fall back to 门诊.
        val header = d.optString("header", "门诊").ifBlank { "门诊" }
        for (line in headerLines(header)) { out.text(line); out.feed(1) }
        out.bold(false); out.size(1, 1)
        out.feed(1)
        out.separator()
        out.feed(1)

        // 您的号码（区块标签竖向放大）
        out.align(1)
        // tall(true) gives width 1 and height 2, and it stays in effect until size(3, 3) replaces
        // it for the number.
        out.tall(true); out.text("您的号码"); out.feed(1)
        out.rawCodes(ESC, 0x33, 0x50) // 行距加大到 80 dots，容纳特大号码
        out.size(3, 3)
        out.text(d.optString("index_number", ""))
        out.size(1, 1)
        // This feed still uses the 80-dot spacing, so the spacing is restored only after it.
        out.feed(1)
        out.rawCodes(ESC, 0x33, 0x30) // 号码行走纸后，行距恢复 48 dots
        out.separator()
        out.feed(1)

        // 排队细节（左对齐）
        out.align(0)
        // 取号时间/等待人数：宽1×高2
        out.tall(true)
        out.text("取号时间 " + d.optString("time", "")); out.feed(1)
        // optInt yields 0 when ahead is absent.
        out.text("前面还有 " + d.optInt("ahead", 0) + " 位等候"); out.feed(1)
        // 候诊时段与提示
        out.text(d.optString("period", "") + "号 · 请在候诊区等候"); out.feed(1)
        // 过号提示
        out.text("过号请到分诊台重新安排"); out.feed(1)
        // This size reset must come before the optional QR and footer, which do not reset it
        // themselves.
        out.tall(false)

        // 二维码区
        val qrUrl = d.optString("qr_url", "")
        if (qrUrl.isNotBlank()) {
            out.align(1); out.feed(1)
            out.write(qrCode(qrUrl))
            out.feed(1)
        }

        // 页脚
        val footer = d.optString("footer", "")
        if (footer.isNotBlank()) {
            out.align(1); out.tall(true); out.feed(1); out.text(footer); out.tall(false)
        }

        // 走纸后切纸
        out.rawCodes(ESC, 0x4A, 0xDC) // ESC J：走纸 220 dots
        out.rawCodes(GS, 0x56, 0x00) // GS V 0：切纸
        return out.toByteArray()
    }

    // ── 原始字节 ───────────────────────────────────────
    private fun ByteArrayOutputStream.rawCodes(vararg c: Int) { for (b in c) write(b) }
    private fun ByteArrayOutputStream.text(s: String) { write(s.toByteArray(CN)) }
    private fun ByteArrayOutputStream.align(a: Int) { rawCodes(ESC, 0x61, a) } // 0左 1中 2右
    private fun ByteArrayOutputStream.bold(b: Boolean) { rawCodes(ESC, 0x45, if (b) 1 else 0) }
    /** 按位组合宽高倍数（1–8） */
    private fun ByteArrayOutputStream.size(w: Int, h: Int) {
        // The width factor goes in the high nibble and the height in the low one. size(3, 3) sends
        // 0x22, and tall(true) sends 0x01. Values outside 1–8 are not checked.
        rawCodes(GS, 0x21, ((w - 1) shl 4) or (h - 1))
    }
    /** 竖向放大（高2倍）/ 还原，宽度恒 1 */
    private fun ByteArrayOutputStream.tall(on: Boolean) { size(1, if (on) 2 else 1) }
    /** 走纸 n 行（每行一次 ESC d 1） */
    private fun ByteArrayOutputStream.feed(n: Int = 1) {
        for (i in 0 until n) rawCodes(ESC, 0x64, 1)
    }
    /** 分隔线：先复位字号、左对齐，再打印 32 个“-” */
    private fun ByteArrayOutputStream.separator() {
        // Size stays at 1×1 and alignment stays left after this call, so callers set alignment
        // again afterwards, as encode does.
        size(1, 1)
        align(0)
        text("-".repeat(32))
    }


    // ── 标题折行：先拆成逻辑"字"（汉字单字，或一段连续 ASCII），再按 384 dots 宽度贪心装行。
    //    宽度估算：ASCII 每字 24 dots，其余每字 48 dots。
    private const val PAPER_DOTS = 384
    private fun headerLines(name: String): List<String> {
        fun dots(s: String): Int = s.sumOf { if (it.code in 0x20..0x7e) 24 else 48 } // ASCII 半角=24dot, 其余全角=48dot(×2)
        val chars = ArrayList<String>() // 每项是一个逻辑"字"（中文单字 或 一段英文/数字）
        val buf = StringBuilder()
        // For "ABC医院" the chunks are "ABC" (72 dots), "医" (48) and "院" (48). An ASCII run is kept
        // whole so that words are not split.
        for (c in name) {
            if (c.code in 0x20..0x7e) { // 空格/可打印 ASCII 视为西文，连成词再折行
                buf.append(c)
            } else {
                if (buf.isNotEmpty()) { chars.add(buf.toString()); buf.setLength(0) }
                chars.add(c.toString())
            }
        }
        if (buf.isNotEmpty()) chars.add(buf.toString())
        val lines = ArrayList<String>()
        val sb = StringBuilder()
        var w = 0
        for (ch in chars) {
            val cw = dots(ch)
            // With 48 dots per Han character, 10 of them wrap as 8 and then 2. The w > 0 check
            // stops an empty line being emitted, so a chunk wider than 384 dots still goes on its
            // own line.
            if (w + cw > PAPER_DOTS && w >0) { lines.add(sb.toString()); sb.clear(); w = 0 }
            sb.append(ch); w += cw
        }
        if (sb.isNotEmpty()) lines.add(sb.toString())
        return if (lines.isEmpty()) listOf("门诊") else lines
    }
    // ── QR（GS ( k）─────────
    private fun qrCode(url: String): ByteArray {
        val out = ByteArrayOutputStream()
        fun pl(vararg p: Int) { for (b in p) out.write(b) }
        pl(GS, 0x28, 0x6B, 4, 0, 49, 65, 50, 0)       // 模型 2
        pl(GS, 0x28, 0x6B, 3, 0, 49, 67, 6)            // 模块大小：6 dots
        pl(GS, 0x28, 0x6B, 3, 0, 49, 69, 48)           // 纠错等级 L
        val data = url.toByteArray(Charsets.US_ASCII)
        val n = data.size + 4
        // 存入数据，末尾附一个 0 字节（计入长度）
        pl(GS, 0x28, 0x6B, n and 0xFF, (n shr 8) and 0xFF, 49, 80, 48)
        out.write(data)
        out.write(0)
        pl(GS, 0x28, 0x6B, 3, 0, 49, 81, 48)           // 打印已存二维码
        return out.toByteArray()
    }

}
