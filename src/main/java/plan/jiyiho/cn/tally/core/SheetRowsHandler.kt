/*
 * A SAX handler that turns worksheet XML into rows of cell strings, placing each cell at the
 * column given by its r reference. Per-cell state lives in the Ref holders passed in; it is set
 * when a <c> starts and consumed when it ends. Finished rows are appended to rows.
 */
package plan.jiyiho.cn.tally.core

import java.util.ArrayList

import kotlin.jvm.internal.Ref

import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/** sheet*.xml：按 <row>/<c> 物化成稀疏行（列位置靠 r 属性） */
internal class SheetRowsHandler(
    private val currentRow: Ref.ObjectRef<ArrayList<String>?>,
    private val cellCol: Ref.IntRef,
    private val cellType: Ref.ObjectRef<String>,
    private val cellText: StringBuilder,
    private val inValue: Ref.BooleanRef,
    private val shared: List<String>,
    private val rows: ArrayList<List<String>>
) : DefaultHandler() {
    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        when (qName) {
            "row" -> currentRow.element = ArrayList()
            "c" -> {
                // A missing or unparsable r gives column -1, and the cell is then dropped at its
                // end tag.
                cellCol.element = BillImporter.columnIndex(attributes?.getValue("r")) ?: -1
                cellType.element = attributes?.getValue("t") ?: ""
                cellText.clear()
            }

            "v", "t" -> inValue.element = true
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        if (inValue.element) cellText.append(ch, start, length)
    }

    @Throws(SAXException::class)
    override fun endElement(uri: String?, localName: String?, qName: String?) {
        when (qName) {
            "v", "t" -> inValue.element = false

            "c" -> {
                val row = currentRow.element
                val col = cellCol.element
                if (row != null && col >= 0) {
                    // Pads the row with empty strings up to col, so col 2 on an empty row yields
                    // ["", "", value].
                    while (row.size <= col) row.add("")
                    var value = cellText.toString()
                    // Type s means the text is an index into shared; a bad or out-of-range index
                    // gives an empty string.
                    if (cellType.element == "s") value = shared.getOrNull(value.toIntOrNull() ?: -1) ?: ""
                    row[col] = value
                }
                cellCol.element = -1
                cellType.element = ""
            }

            "row" -> {
                val row = currentRow.element
                // Rows are appended in document order and the row's own number is not used, so
                // missing rows leave no gap.
                if (row != null) rows.add(row)
                // Parsing stops with a SAXException once more than 120080 rows are collected.
                if (rows.size > 120080) {
                    throw SAXException("账单超过 120000 行")
                }
                currentRow.element = null
            }
        }
    }
}
