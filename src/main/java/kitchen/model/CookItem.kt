/*
 * Holds one ordered dish as a plain value: who and where it was ordered, its quantity and price,
 * and its cooking timestamps and state. As a data class, it gets equality, hashing and copy from
 * its constructor properties, and its string form is replaced by a compact key list.
 */
package kitchen.model

/**
 * Every property is nullable, so any field may be absent and readers must handle null.
 */
data class CookItem(
    val userId: Long?, // 用户ID
    val account: Long?, // 门店ID
    val deviceId: String?, // 设备ID
    val deviceName: String?, // 设备名称
    val itemId: Long?, // 菜行ID
    val billId: String?, // 单号
    val fsCode: Long?, //菜品编号
    val cookSerial: Long?,
    val itemName: String?, // 菜品名称
    val floor: String?, // 楼层
    val desk: String?, // 桌号
    val waiter: String?, // 服务员
    val personCount: Long?, // 用餐人数
    val goods: String?, // 规格
    val quantity: Double?, // 数量
    val quantity2: Double?,
    val unit: String?, // 菜品单位
    val category: String?, // 菜品分类
    val price: Double?, // 菜品价格
    val amount: Double?, // 金额
    val time: String?, // 点菜时间
    val receiveTime: Long?, // 接收时间
    val doingTime: Long?, // 开始制作时间
    val doneTime: Long?, // 完成时间
    val duration: Long?, // 时长
    val keyword: String?, // 关键字
    val remark: String?, // 备注
    val state: Long?, // 菜品状态
    val hidden: Long?, // 是否已经隐藏
    val chef: String?, // 厨师
    val timeout: Long?, // 延时时长
    val delivery: String?, //配送方式
    val orderNo: Long?
) {
    override fun toString(): String {
        // Keys follow constructor order, with short names such as bz for remark, and a null field
        // prints as null.
        return "Cookitem(uid=$userId, account=$account, deviceid=$deviceId, devicename=$deviceName, itemid=$itemId, billid=$billId, fs=$fsCode, cooksn=$cookSerial, name=$itemName, floor=$floor, desk=$desk, waiter=$waiter, person=$personCount, gds=$goods, qty=$quantity, qty2=$quantity2, unit=$unit, cate=$category, prc=$price, amt=$amount, time=$time, recv_t=$receiveTime, doing_t=$doingTime, done_t=$doneTime, duration=$duration, kw=$keyword, bz=$remark, state=$state, hidden=$hidden, chef=$chef, timeout=$timeout, delivery=$delivery, ord=$orderNo)"
    }
}
