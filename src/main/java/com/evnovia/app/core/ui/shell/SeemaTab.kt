/*
 * Defines five tabs, each pairing a route string with a rounded Material icon. Each tab maps to
 * display text taken from a SeemaStrings instance the caller supplies, so the labels follow
 * whichever strings object is passed.
 */
package com.evnovia.app.core.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.ui.graphics.vector.ImageVector
import com.evnovia.app.core.designsystem.SeemaStrings

enum class SeemaTab(
    val route: String,
    val icon: ImageVector,
) {
    Home("home", Icons.Rounded.Home),
    Search("search", Icons.Rounded.Search),
    Library("library", Icons.Rounded.Bookmark),
    Downloads("downloads", Icons.Rounded.Download),
    Profile("profile", Icons.Rounded.Person),
    /**
     * The semicolon ends the constant list and is needed because members follow it.
     */
    ;

    /**
     * The when covers all five constants with no else branch, so adding a tab without a matching
     * label branch fails to compile.
     */
    fun label(strings: SeemaStrings): String =
        when (this) {
            Home -> strings.tabHome
            Search -> strings.tabSearch
            Library -> strings.tabLibrary
            Downloads -> strings.tabDownloads
            Profile -> strings.tabProfile
        }
}
