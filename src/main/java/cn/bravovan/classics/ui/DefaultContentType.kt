/*
 * Returns null for every item, so all items share one content type.
 */
package cn.bravovan.classics.ui

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
