package com.example.appdeiptv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No lambda literal here: the compiler would write its own ComposableSingletons$MainActivityKt.
        setContent(content = `ComposableSingletons$MainActivityKt`.`lambda$795854014`)
    }
}
