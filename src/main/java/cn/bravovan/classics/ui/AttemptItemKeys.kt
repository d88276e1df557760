/*
 * Maps a list index to the key the supplied function derives from that attempt row.
 */
package cn.bravovan.classics.ui

import cn.bravovan.classics.data.AttemptRow

class AttemptItemKeys(
    private val key: (AttemptRow) -> Any?,
    private val items: List<AttemptRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
