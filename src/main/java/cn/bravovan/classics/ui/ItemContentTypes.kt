/*
 * Generic form that maps an index to the content type of items[index].
 */
package cn.bravovan.classics.ui

class ItemContentTypes<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
