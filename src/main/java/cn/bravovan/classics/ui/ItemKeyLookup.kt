package cn.bravovan.classics.ui

/**
 * Maps an index to its item's non-null key; an out-of-range index throws.
 */
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
