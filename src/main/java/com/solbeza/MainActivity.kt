package com.solbeza

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solbeza.ui.MainViewModel
import com.solbeza.ui.ModelsScreen
import com.solbeza.ui.Screen
import com.solbeza.ui.ServerScreen

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val viewModel: MainViewModel = viewModel()
                val screens = listOf(Screen.Models, Screen.Server)
                var route by rememberSaveable { mutableStateOf(Screen.Models.route) }
                Scaffold(
                    topBar = {
                        TabRow(selectedTabIndex = screens.indexOfFirst { it.route == route }) {
                            screens.forEach { screen ->
                                Tab(
                                    selected = screen.route == route,
                                    onClick = { route = screen.route },
                                    text = { Text(screen.label) },
                                )
                            }
                        }
                    },
                ) { padding ->
                    Box(Modifier.padding(padding)) {
                        when (route) {
                            Screen.Server.route -> ServerScreen(viewModel)
                            else -> ModelsScreen(viewModel)
                        }
                    }
                }
            }
        }
    }
}
