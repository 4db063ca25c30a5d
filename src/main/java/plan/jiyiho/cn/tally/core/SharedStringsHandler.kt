/*
 * A SAX handler that appends one string per <si> item to out, joining the text of all its <t>
 * children. As a result, an item's position in the list matches the shared-string index that cells
 * refer to.
 */
package plan.jiyiho.cn.tally.core

import java.util.ArrayList

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/** sharedStrings.xml：收集 <si> 内所有 <t> 的拼接文本（富文本分多段） */
internal class SharedStringsHandler(private val out: ArrayList<String>) : DefaultHandler() {
    private var inItem = false
    private var inText = false
    private val text = StringBuilder()
    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        if (qName == "si") {
            inItem = true
            text.clear()
        } else if (qName == "t") {
            inText = true
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        // Only text inside both an <si> and a <t> is kept, so whitespace between tags is dropped.
        if (inItem && inText) text.append(ch, start, length)
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        if (qName == "t") {
            inText = false
        } else if (qName == "si") {
            if (inItem) out.add(text.toString())
            inItem = false
        }
    }
}
