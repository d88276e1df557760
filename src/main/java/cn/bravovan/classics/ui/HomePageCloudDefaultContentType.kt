package cn.bravovan.classics.ui

// Default content type for cloud items: none.
internal object HomePageCloudDefaultContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so every cloud item gets the same null type.
     */
    override fun invoke(item: Any?): Any? = null
}
