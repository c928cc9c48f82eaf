/*
 * Shows one screen of a signed-in user's dashboard, chosen by the selected tab, and connects that
 * screen to state holders that all the tabs share. The caller owns the MutableState objects.
 * invoke reads the tab index, refresh key, style category and warning threshold, and passes down
 * remembered lambdas that write back into those same holders. When a child screen writes, for
 * example to bump the refresh key or pick another tab, invoke recomposes and passes the new values
 * on. Admins can edit the warning threshold that the inventory tabs read.
 */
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
 * Keeps no values of its own: every field refers to a holder owned by the caller, so the values
 * last as long as the caller keeps those holders, not as long as this object.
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

    /**
     * The active branch reads the .value of the states it uses, which subscribes this body to
     * them, so a write to any of those states recomposes it. inventoryImmersiveState is only
     * written here, never read.
     */
    @Composable
    operator fun invoke(
        paddingValues: PaddingValues
    ) {
        Column(
            Modifier.padding(paddingValues).fillMaxSize(),
            Arrangement.Top
        ) {
            // Tabs 0..3 show the inventory in different modes, 4 is admin/profile, the rest messages
            when (tabState.value) {
                0 -> {
                    // Remembered with no keys, so this lambda is built once when the branch enters
                    // composition and the same instance is passed on every recomposition.
                    // Switching to another tab drops it, and a new one is made on return. Example:
                    // key 3 becomes 4; at Int.MAX_VALUE the addition wraps to Int.MIN_VALUE, which
                    // still differs from the old key.
                    val incrementRefreshAction = remember {
                        { refreshKeyState.value = refreshKeyState.value + 1 }
                    }

                    val setImmersiveAction = remember {
                        { value: Boolean -> inventoryImmersiveState.value = value }
                    }

                    // Lets the inventory screen change tabs itself: the write recomposes invoke,
                    // and the when picks the new branch, which for tab 4 also depends on the role.
                    val setTabAction = remember {
                        { value: Int -> tabState.value = value }
                    }

                    val setStyleAction = remember {
                        { value: String -> styleCategoryState.value = value }
                    }

                    // The mode string is the only difference between the four inventory branches.
                    // Each branch is its own composition group, so moving between tabs 0 and 3
                    // drops any state remembered inside this call.
                    InventoryScreen(
                        session,
                        refreshKeyState.value,
                        incrementRefreshAction,
                        "HOME",
                        setImmersiveAction,
                        setTabAction,
                        styleCategoryState.value,
                        setStyleAction,
                        warningThresholdState.value
                    )
                }

                1 -> {
                    val incrementRefreshAction = remember {
                        { refreshKeyState.value = refreshKeyState.value + 1 }
                    }

                    val setImmersiveAction = remember {
                        { value: Boolean -> inventoryImmersiveState.value = value }
                    }

                    val setTabAction = remember {
                        { value: Int -> tabState.value = value }
                    }

                    val setStyleAction = remember {
                        { value: String -> styleCategoryState.value = value }
                    }

                    InventoryScreen(
                        session,
                        refreshKeyState.value,
                        incrementRefreshAction,
                        "STYLES",
                        setImmersiveAction,
                        setTabAction,
                        styleCategoryState.value,
                        setStyleAction,
                        warningThresholdState.value
                    )
                }

                2 -> {
                    val incrementRefreshAction = remember {
                        { refreshKeyState.value = refreshKeyState.value + 1 }
                    }

                    val setImmersiveAction = remember {
                        { value: Boolean -> inventoryImmersiveState.value = value }
                    }

                    val setTabAction = remember {
                        { value: Int -> tabState.value = value }
                    }

                    val setStyleAction = remember {
                        { value: String -> styleCategoryState.value = value }
                    }

                    InventoryScreen(
                        session,
                        refreshKeyState.value,
                        incrementRefreshAction,
                        "ADD",
                        setImmersiveAction,
                        setTabAction,
                        styleCategoryState.value,
                        setStyleAction,
                        warningThresholdState.value
                    )
                }

                3 -> {
                    val incrementRefreshAction = remember {
                        { refreshKeyState.value = refreshKeyState.value + 1 }
                    }

                    val setImmersiveAction = remember {
                        { value: Boolean -> inventoryImmersiveState.value = value }
                    }

                    val setTabAction = remember {
                        { value: Int -> tabState.value = value }
                    }

                    val setStyleAction = remember {
                        { value: String -> styleCategoryState.value = value }
                    }

                    InventoryScreen(
                        session,
                        refreshKeyState.value,
                        incrementRefreshAction,
                        "STOCK",
                        setImmersiveAction,
                        setTabAction,
                        styleCategoryState.value,
                        setStyleAction,
                        warningThresholdState.value
                    )
                }

                4 -> {
                    // Exact, case-sensitive match: any other role value, including a lowercase
                    // one, gets the profile screen, which receives no refresh key.
                    if (session.role == "ADMIN") {
                        val triggerRefreshAction = remember {
                            { refreshKeyState.value = refreshKeyState.value + 1 }
                        }

                        // Stores the admin's text exactly as typed, with no parsing here. The
                        // inventory tabs receive the new string the next time they compose.
                        val changeThresholdHandler = remember {
                            { value: String -> warningThresholdState.value = value }
                        }

                        AdminScreen(
                            session,
                            refreshKeyState.value,
                            onLogout,
                            triggerRefreshAction,
                            warningThresholdState.value,
                            changeThresholdHandler
                        )
                    } else {
                        ProfileScreen(
                            session,
                            onLogout
                        )
                    }
                }

                else -> {
                    // Catches every tab index not matched above, including negative values and
                    // anything above 4, so an out-of-range tab still shows the message screen.
                    val refreshHandler = remember {
                        { refreshKeyState.value = refreshKeyState.value + 1 }
                    }

                    // A refresh requested here bumps the same shared key that the inventory and
                    // admin screens read.
                    MessageScreen(
                        session,
                        refreshKeyState.value,
                        refreshHandler
                    )
                }
            }
        }
    }
}
