/*
 * Maps a list index to the content type the supplied function gives that attempt row.
 */
package cn.bravovan.classics.ui

import cn.bravovan.classics.data.AttemptRow

class AttemptItemContentTypes(
    private val contentType: (AttemptRow) -> Any?,
    private val items: List<AttemptRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
