/*
 * Maps an index to the content type of the item at that index in items.
 */
package id.dalvefen.app.ui

class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
