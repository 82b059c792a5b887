/*
 * Maps an index to the key of the item at that index in items.
 */
package id.dalvefen.app.ui

class ItemKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
