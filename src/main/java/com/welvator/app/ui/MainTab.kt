/*
 * Defines three fixed tabs, each pairing a text label with one icon for its selected state and one
 * for its unselected state.
 */
package com.welvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.PeopleOutline
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each entry's ordinal and the order returned by values(), so reordering
 * entries changes both.
 */
enum class MainTab(
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
) {
    CHATS(
        label = "Chats",
        selectedIcon = Icons.Rounded.ChatBubble,
        unselectedIcon = Icons.Rounded.ChatBubbleOutline
    ),
    CONTACTS(
        label = "Contacts",
        selectedIcon = Icons.Rounded.People,
        unselectedIcon = Icons.Rounded.PeopleOutline
    ),
    /**
     * Both icon fields use Tune, so this entry's icon looks the same whether selected or not.
     */
    SETTINGS(
        label = "Settings",
        selectedIcon = Icons.Rounded.Tune,
        unselectedIcon = Icons.Rounded.Tune
    )
}
