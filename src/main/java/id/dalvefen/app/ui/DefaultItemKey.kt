/*
 * A key function that returns null for every item, whatever the item is.
 */
package id.dalvefen.app.ui

object DefaultItemKey : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
