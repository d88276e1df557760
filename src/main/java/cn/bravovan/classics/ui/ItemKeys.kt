/*
 * Generic form that maps an index to the key the supplied function gives items[index].
 */
package cn.bravovan.classics.ui

class ItemKeys<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
