/*
 * Holds one group record as immutable fields, with the member ids kept in one string.
 */
package id.dalvefen.app.network

data class RemoteGroupDto(
    val groupId: String,
    val name: String,
    val meshGroupHex: String,
    val memberIdsCsv: String,
    val createdAt: Long
)
