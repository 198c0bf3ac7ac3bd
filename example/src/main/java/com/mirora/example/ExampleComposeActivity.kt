/*
 * Hosts a NavHost with two destinations, starting at orders, and hands the SDK's Compose helpers
 * what they work on. NavigationTrackingEffect receives the remembered controller, miroraMasked
 * marks the card text, and miroraName names the Details text that navigates to order-details.
 */
package com.mirora.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.mirora.android.sdk.compose.NavigationTrackingEffect
import com.mirora.android.sdk.compose.miroraMasked
import com.mirora.android.sdk.compose.miroraName

/**
 * A Compose screen: an order list whose Details button navigates, with the card number masked.
 */
class ExampleComposeActivity : ComponentActivity() {
    lateinit var navController: NavHostController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The remembered controller is also stored in navController, which ExampleRun uses to
            // navigate without a tap. The field is set only once setContent has composed, so
            // reading it earlier throws.
            val nav = rememberNavController().also { navController = it }
            NavigationTrackingEffect(nav)
            NavHost(nav, startDestination = "orders") {
                composable("orders") {
                    Column {
                        BasicText("Card 4242 4242", Modifier.miroraMasked())
                        BasicText("Details", Modifier.miroraName("DetailsButton").clickable { nav.navigate("order-details") })
                    }
                }
                composable("order-details") { BasicText("Order 17") }
            }
        }
    }
}
