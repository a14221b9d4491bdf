/*
 * Builds the activity's Compose UI: a Material theme and a full-size transparent surface host
 * CompendApp, which receives a MainViewModel made by its factory from the application context.
 */
package cn.fenririx.compend

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color.Transparent) {
                    // viewModel() returns the instance kept in this activity's ViewModelStore, so
                    // it survives configuration changes, and the factory runs only when no
                    // instance exists yet.
                    val viewModel = viewModel<MainViewModel>(
                        factory = MainViewModel.factory(
                            applicationContext
                        )
                    )
                    CompendApp(viewModel)
                }
            }
        }
    }
}
