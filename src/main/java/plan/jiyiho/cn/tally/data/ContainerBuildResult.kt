package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Crypto

/** 封装备份容器的结果：封好的字节，或失败原因。 */
sealed class ContainerBuildResult {
    class Ok(val blob: ByteArray) : ContainerBuildResult()
    class Failed(val reason: String) : ContainerBuildResult()
}

/** 检查封好的字节确是 TALLYBK1 容器、且未短于明文，才交出去。 */
internal fun container(plain: ByteArray, sealed: ByteArray): ContainerBuildResult =
    if (Crypto.isContainerBytes(sealed, "TALLYBK1") && sealed.size > plain.size) ContainerBuildResult.Ok(sealed)
    else ContainerBuildResult.Failed("备份加密失败，没有生成有效的备份文件")
