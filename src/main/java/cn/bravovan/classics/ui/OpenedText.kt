/*
 * Pairs a cloud chapter with its published text, for the reading view.
 */
package cn.bravovan.classics.ui

import cn.bravovan.classics.data.CloudChapter
import cn.bravovan.classics.data.PublishedText

data class OpenedText(val chapter: CloudChapter, val text: PublishedText)
