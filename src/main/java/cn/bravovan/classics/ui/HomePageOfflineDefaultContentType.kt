package cn.bravovan.classics.ui

// Default content type for offline items: none.
internal object HomePageOfflineDefaultContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Any? = null
}
