package com.mirora.android.sdk.compose

import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState

import com.mirora.android.sdk.MiroraRum

/**
 * Composable effect for tracking view changes in Jetpack Compose navigation.
 *
 * Automatically updates the Mirora RUM view context when the current navigation
 * destination changes.
 *
 * Example:
 * ```kotlin
 * @Composable
 * fun App(navController: NavController) {
 *     NavigationTrackingEffect(navController)
 *
 *     NavHost(navController = navController, startDestination = "home") {
 *         composable("home") { HomeScreen() }
 *         composable("details") { DetailsScreen() }
 *     }
 * }
 * ```
 *
 * @param navController the NavController managing the navigation graph
 */
@Composable
fun NavigationTrackingEffect(navController: NavController) {
    NavigationTrackingEffectInternal(navController) {
        MiroraRum.setViewContext(it)
    }
}

/**
 * The callback parameter lets tests observe reported routes without calling MiroraRum.
 */
@VisibleForTesting
@Composable
fun NavigationTrackingEffectInternal(
    navController: NavController,
    onNavigate: (String) -> Unit
) {
    // Reading this State recomposes on every back stack change, giving LaunchedEffect a new key to
    // compare.
    val navBackStack by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStack?.destination

    // Only call when the destination actually changes
    LaunchedEffect(currentDestination) {
        // Nothing is reported before the first back stack entry or for a destination without a
        // route.
        currentDestination?.route?.let { route ->
            onNavigate(route)
        }
    }
}
