package com.shop.btofbagsystemdemo.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Holds the dashboard's shared state holders and hands each tab screen the values it reads and
 * setters that write back into the same holders, so a change made on one tab is seen on the
 * others.
 */
internal class DashboardContent(
    private val session: UserSession,
    private val onLogout: () -> Unit,
    private val tabState: MutableState<Int>,
    private val refreshKeyState: MutableState<Int>,
    private val inventoryImmersiveState: MutableState<Boolean>,
    private val styleCategoryState: MutableState<String>,
    private val warningThresholdState: MutableState<String>
) {

    @Composable
    operator fun invoke(
        paddingValues: PaddingValues
    ) {
        // Plain aliases of the constructor fields: the lambdas below capture these same
        // MutableState objects, not copies of their values.
        val currentSession = session
        val currentLogoutHandler = onLogout
        val currentTabBlock = tabState
        val currentRefreshBlock = refreshKeyState
        val currentImmersiveBlock = inventoryImmersiveState
        val currentStyleBlock = styleCategoryState
        val currentThresholdBlock = warningThresholdState

        Column(
            Modifier.padding(paddingValues).fillMaxSize(),
            Arrangement.Top
        ) {
            // Tabs 0..3 show the inventory in different modes, 4 is admin/profile, the rest messages
            when (currentTabBlock.value) {
                0 -> {
                    val currentRefreshKeyValue = currentRefreshBlock.value

                    // remember has no keys, so the lambda keeps the holders from the first
                    // composition of this branch. Because it reads .value when run, it still sees
                    // the current count. Each branch has its own remembered slots, and these are
                    // dropped when the tab changes.
                    val incrementRefreshAction = remember {
                        { currentRefreshBlock.value = currentRefreshBlock.value + 1 }
                    }

                    val setImmersiveAction = remember {
                        { value: Boolean -> currentImmersiveBlock.value = value }
                    }

                    val setTabAction = remember {
                        { value: Int -> currentTabBlock.value = value }
                    }

                    val currentStyleCategory = currentStyleBlock.value
                    val setStyleAction = remember {
                        { value: String -> currentStyleBlock.value = value }
                    }

                    // All four inventory tabs share this call. Only the mode string differs: HOME,
                    // STYLES, ADD or STOCK.
                    com.shop.btofbagsystemdemo.mobile.InventoryScreen(
                        currentSession,
                        currentRefreshKeyValue,
                        incrementRefreshAction,
                        "HOME",
                        setImmersiveAction,
                        setTabAction,
                        currentStyleCategory,
                        setStyleAction,
                        currentThresholdBlock.value
                    )
                }

                1 -> {
                    val currentRefreshKeyValue = currentRefreshBlock.value

                    val incrementRefreshAction = remember {
                        { currentRefreshBlock.value = currentRefreshBlock.value + 1 }
                    }

                    val setImmersiveAction = remember {
                        { v: Boolean -> currentImmersiveBlock.value = v }
                    }

                    val setTabAction = remember {
                        { v: Int -> currentTabBlock.value = v }
                    }

                    val currentStyleCategory = currentStyleBlock.value
                    val setStyleAction = remember {
                        { v: String -> currentStyleBlock.value = v }
                    }

                    com.shop.btofbagsystemdemo.mobile.InventoryScreen(
                        currentSession,
                        currentRefreshKeyValue,
                        incrementRefreshAction,
                        "STYLES",
                        setImmersiveAction,
                        setTabAction,
                        currentStyleCategory,
                        setStyleAction,
                        currentThresholdBlock.value
                    )
                }

                2 -> {
                    val currentRefreshKeyValue = currentRefreshBlock.value

                    val incrementRefreshAction = remember {
                        { currentRefreshBlock.value = currentRefreshBlock.value + 1 }
                    }

                    val setImmersiveAction = remember {
                        { v: Boolean -> currentImmersiveBlock.value = v }
                    }

                    val setTabAction = remember {
                        { v: Int -> currentTabBlock.value = v }
                    }

                    val currentStyleCategory = currentStyleBlock.value
                    val setStyleAction = remember {
                        { v: String -> currentStyleBlock.value = v }
                    }

                    com.shop.btofbagsystemdemo.mobile.InventoryScreen(
                        currentSession,
                        currentRefreshKeyValue,
                        incrementRefreshAction,
                        "ADD",
                        setImmersiveAction,
                        setTabAction,
                        currentStyleCategory,
                        setStyleAction,
                        currentThresholdBlock.value
                    )
                }

                3 -> {
                    val currentRefreshKeyValue = currentRefreshBlock.value

                    val incrementRefreshAction = remember {
                        { currentRefreshBlock.value = currentRefreshBlock.value + 1 }
                    }

                    val setImmersiveAction = remember {
                        { value: Boolean -> currentImmersiveBlock.value = value }
                    }

                    val setTabAction = remember {
                        { v: Int -> currentTabBlock.value = v }
                    }

                    val currentStyleCategory = currentStyleBlock.value
                    val setStyleAction = remember {
                        { v: String -> currentStyleBlock.value = v }
                    }

                    com.shop.btofbagsystemdemo.mobile.InventoryScreen(
                        currentSession,
                        currentRefreshKeyValue,
                        incrementRefreshAction,
                        "STOCK",
                        setImmersiveAction,
                        setTabAction,
                        currentStyleCategory,
                        setStyleAction,
                        currentThresholdBlock.value
                    )
                }

                4 -> {
                    // Exact, case-sensitive match. Any other role, including an empty one, gets
                    // the profile screen instead.
                    if (currentSession.role == "ADMIN") {
                        val activeRefreshKey = currentRefreshBlock.value

                        val triggerRefreshAction = remember {
                            { currentRefreshBlock.value = currentRefreshBlock.value + 1 }
                        }

                        val activeWarningThreshold = currentThresholdBlock.value

                        // Stores the text as given. No parsing or range check happens here.
                        val changeThresholdHandler = remember {
                            { updatedVal: String -> currentThresholdBlock.value = updatedVal }
                        }

                        com.shop.btofbagsystemdemo.mobile.AdminScreen(
                            currentSession,
                            activeRefreshKey,
                            currentLogoutHandler,
                            triggerRefreshAction,
                            activeWarningThreshold,
                            changeThresholdHandler
                        )
                    } else {
                        com.shop.btofbagsystemdemo.mobile.ProfileScreen(
                            currentSession,
                            currentLogoutHandler
                        )
                    }
                }

                else -> {
                    val activeRefreshKey = currentRefreshBlock.value

                    val refreshHandler = remember {
                        { currentRefreshBlock.value = currentRefreshBlock.value + 1 }
                    }

                    com.shop.btofbagsystemdemo.mobile.MessageScreen(
                        currentSession,
                        activeRefreshKey,
                        refreshHandler
                    )
                }
            }
        }
    }
}
