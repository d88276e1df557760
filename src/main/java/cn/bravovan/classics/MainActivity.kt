/*
 * Hosts the whole Compose UI: it draws edge to edge and hands ClassicsApp a view model that
 * outlives configuration changes such as rotation.
 */
package cn.bravovan.classics

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import cn.bravovan.classics.ui.ClassicsApp
import cn.bravovan.classics.ui.ClassicsViewModel

class MainActivity : ComponentActivity() {
    private val model: ClassicsViewModel by viewModels()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { ClassicsApp(model) }
    }
}
