package com.evnovia.app.feature.details

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.provider.model.ProviderCastMember
import java.util.Locale

/*
 * Draws one cast or crew member as a portrait card, with a photo or initials,
 * a name, and a role line.
 */

@Composable
private fun CastMemberPortraitCard(
    member: ProviderCastMember,
    motionEnabled: Boolean,
    context: Context
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    // Lowercasing with Locale.US keeps the match independent of the device language. Under a
    // Turkish locale, "DIRECTOR" would lowercase to a dotless "ı" and miss "director". Any other
    // role falls back to the character name, and a blank one becomes null.
    val roleLabel = when (member.role.lowercase(Locale.US)) {
        "director" -> strings.detailsRoleDirector
        "creator" -> strings.detailsRoleCreator
        else -> member.character?.takeUnless { it.isBlank() }
    }
    // This must match the same two roles as the when above, so crew cards get the accent border
    // and role colour.
    val isCrew = member.role.equals("director", ignoreCase = true) ||
        member.role.equals("creator", ignoreCase = true)
    Column(
        modifier = Modifier
            .width(104.dp)
            .clip(shapes.cardShape)
            .background(colors.elevated)
            .border(
                width = 1.dp,
                color = if (isCrew) colors.secondary.copy(alpha = 0.45f) else colors.border,
                shape = shapes.cardShape
            )
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(colors.surface)
                .border(
                    width = 1.5.dp,
                    color = if (isCrew) colors.secondary.copy(alpha = 0.7f) else colors.border,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            if (!member.profileUrl.isNullOrBlank()) {
                // Crossfade follows motionEnabled, so reduced-motion users get no fade.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(member.profileUrl)
                        .crossfade(motionEnabled)
                        .build(),
                    contentDescription = member.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Up to two initials from the first letters of the name's words
                val initials = member.name.trim()
                    .split(Regex("\\s+"))
                    .take(2)
                    .mapNotNull { it.firstOrNull()?.uppercaseChar() }
                    .joinToString("")
                // Initials are empty only for a blank name, so the generic person icon stands in.
                if (initials.isNotEmpty()) {
                    Text(
                        text = initials,
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.titleMedium
                    )
                } else {
                    // The name is shown as text below, so the icon needs no description.
                    Icon(
                        imageVector = Icons.Rounded.Person,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = colors.textSecondary
                    )
                }
            }
        }
        // minLines = 2 keeps every card the same height in a row, whether a name takes one line or
        // two.
        Text(
            text = member.name,
            modifier = Modifier.fillMaxWidth(),
            color = colors.textPrimary,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // An actor with no character name gets no role row.
        if (!roleLabel.isNullOrBlank()) {
            Text(
                text = roleLabel,
                modifier = Modifier.fillMaxWidth(),
                color = if (isCrew) colors.secondary else colors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
