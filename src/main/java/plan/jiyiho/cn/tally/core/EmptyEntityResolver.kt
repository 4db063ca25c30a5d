/*
 * Answers every external entity lookup with an empty input source, so a SAX parser using it reads
 * no outside content.
 */
package plan.jiyiho.cn.tally.core

import java.io.ByteArrayInputStream

import org.xml.sax.EntityResolver
import org.xml.sax.InputSource

/** 禁用外部实体解析，XXE 防护 */
internal class EmptyEntityResolver : EntityResolver {
    override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
        InputSource(ByteArrayInputStream(ByteArray(0)))
}
