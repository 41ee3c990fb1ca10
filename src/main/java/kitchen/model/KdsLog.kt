/*
 * Holds one kitchen display log entry; only logId is non-null, and toString prints every field
 * under short keys.
 */
package kitchen.model

data class KdsLog(
    val logId: Long,
    val logTime: String?, // 操作时间
    val recvTime: Long?,
    val name: String?,
    val fs: Long?, // 菜品编号
    val state: Long?,
    val tag: String?, // 标签
    val content: String? // 内容
) {
    override fun toString(): String {
        return "Kds_log(logid=$logId, log_time=$logTime, recv_t=$recvTime, name=$name, fs=$fs, state=$state, tag=$tag, content=$content)"
    }
}
