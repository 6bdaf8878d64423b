package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80    = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80      = Color(0xFFEFB8C8)

val Purple40    = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40      = Color(0xFF7D5260)

val CinemaBlack     = Color(0xFF0C0C10) // Near-black, non-pure
val CinemaDark      = Color(0xFF14141E) // Dark charcoal
/**
 * The schemes do not use this. Their surface role is CinemaDark.
 */
val CinemaSurface   = Color(0xFF1E1E2A) // App surface color
/**
 * Same value as CinemaSurface, so cards do not contrast with it.
 */
val CinemaCard      = Color(0xFF1E1E2A) // Card background color

val CinemaPrimary   = Color(0xFFFF2D55) // Vivid pinkish red
val CinemaSecondary = Color(0xFF323246) // Muted grayish blue
val CinemaAmber     = Color(0xFFFFB300) // Amber yellow
val CinemaGreen     = Color(0xFF4CAF50)

val CinemaTextWhite  = Color(0xFFF5F5FA) // Soft white, not blinding
val CinemaTextGray   = Color(0xFF9E9EAF) // Slightly bluish gray
val CinemaMuted      = Color(0xFF5A5A72)

val CinemaBorder     = Color(0xFF2A2A3C)
