/*
 * Validates an entered endpoint, saves it, then reloads the catalog from it and reconciles
 * content, reporting through the view model's state.
 */
package cn.bravovan.classics.ui

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import cn.bravovan.classics.core.CloudEndpointPolicy

class SaveEndpointAction(private val value: String, private val viewModel: ClassicsViewModel) {
    suspend operator fun invoke() {
        if (value.isBlank()) throw IllegalArgumentException("请填写云端 HTTPS 地址")
        val endpoint = CloudEndpointPolicy.effective(value)
        if (!endpoint.startsWith("https://")) throw IllegalArgumentException("请填写云端 HTTPS 地址")
        viewModel.app.preferences.edit { preferences -> preferences[stringPreferencesKey("endpoint")] = endpoint }
        // Clearing the catalog, loaded flag and open item first means nothing from the previous
        // endpoint shows while library() runs.
        viewModel.catalog.value = emptyList()
        viewModel.catalogLoaded.value = false
        viewModel.opened.value = null
        viewModel.catalog.value = viewModel.app.content.library(endpoint)
        viewModel.catalogLoaded.value = true
        viewModel.app.content.reconcile(endpoint)
        viewModel.message.value = "云端书库已连接"
    }
}
