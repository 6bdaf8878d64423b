package com.example.ui.theme

import androidx.compose.material3.Typography

/** The app's type scale: Material 3 defaults, coloured by the cinema scheme. */
val Typography = Typography()
