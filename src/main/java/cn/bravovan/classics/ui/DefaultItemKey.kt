/*
 * Key function returning null for any item, so none gets a key.
 */
package cn.bravovan.classics.ui

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
