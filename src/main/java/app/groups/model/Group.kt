package app.groups.model

import app.accounts.model.AccountInfo

// 読み：グループ情報。
data class Group(
    val id: String?,
// 読み：名前。
    val name: String,
// 読み：アカウント。
    val account: AccountInfo?,
// 読み：連絡先数。
    val contactCount: Int?,
) {
    // 読み：マップへ変換。
    fun toMap(): LinkedHashMap<String, Any?> = linkedMapOf<String, Any?>("name" to name).apply {
        // id is always written, even when null; account and contactCount are left out when null.
        this["id"] = id
        account?.let { this["account"] = it.toMap() }
        contactCount?.let { this["contactCount"] = it }
    }
}
