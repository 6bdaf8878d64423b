/*
 * Shows and picks a user's avatar, stored as one string: a preset id, a Base64-encoded photo, or
 * an empty string. UserAvatar resolves that string in a fixed order (preset, then decoded photo,
 * then a person icon). AvatarPickerDialog offers the presets in a grid, a gallery photo or
 * removal, and reports the new string through onAvatarSelected. While a picked photo is handled in
 * a coroutine, isProcessingPhoto stays true. processPickedImage turns a picked image into a small
 * Base64 JPEG string.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.CinemaCard
import com.example.ui.theme.CinemaDark
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaTextGray
import com.example.ui.theme.CinemaTextWhite
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

/** The avatars to pick from; an account's avatar is one of their ids, a Base64 photo, or "". */
val avatarPresets = listOf(
    AvatarPreset("cat", "Кот", "🐱"), AvatarPreset("fox", "Лиса", "🦊"), AvatarPreset("owl", "Сова", "🦉"),
    AvatarPreset("bear", "Медведь", "🐻"), AvatarPreset("panda", "Панда", "🐼"), AvatarPreset("alien", "Пришелец", "👽"),
    AvatarPreset("robot", "Робот", "🤖"), AvatarPreset("ghost", "Призрак", "👻"), AvatarPreset("popcorn", "Попкорн", "🍿")
)

/** An avatar in a circle: a preset's emoji, the photo, or a person icon. */
@Composable
fun UserAvatar(avatar: String, size: Dp, modifier: Modifier = Modifier) {
    // The preset match is checked first, so a string equal to a preset id is never treated as
    // Base64 photo data.
    val preset = avatarPresets.firstOrNull { it.id == avatar }
    // Keyed on avatar, so the Base64 and bitmap decoding reruns only when the string changes. Bad
    // Base64 throws and becomes null through runCatching, and bytes that are not an image make
    // decodeByteArray return null, so both cases fall through to the icon.
    val photo = remember(avatar) {
        if (preset != null || avatar.isEmpty()) null
        else runCatching { Base64.decode(avatar, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap() }.getOrNull()
    }
    Box(modifier.size(size).clip(CircleShape).background(CinemaCard), contentAlignment = Alignment.Center) {
        when {
            // The emoji's font size is half the circle's diameter. For example, a size of 48.dp
            // gives 24.sp.
            preset != null -> Text(preset.emoji, fontSize = (size.value * 0.5f).sp)
            photo != null -> Image(photo, "Аватар", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else -> Icon(Icons.Default.Person, "Аватар", tint = CinemaTextGray)
        }
    }
}

/** Picks a preset, a photo from the gallery, or no avatar ("Удалить аватар"). */
@Composable
fun AvatarPickerDialog(currentAvatar: String, onAvatarSelected: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isProcessingPhoto = remember { mutableStateOf(false) }
    // A cancelled pick delivers a null uri and changes nothing.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // The flag is set before the coroutine starts. This swaps the gallery button for the
            // spinner at once, so a second pick cannot be launched while the first is still being
            // handled.
            isProcessingPhoto.value = true
            scope.launch { handlePickedPhoto(context, uri, isProcessingPhoto, onAvatarSelected, onDismiss) }
        }
    }
    // This builds one cell renderer per composition, and the grid calls it for each preset index.
    val cell = AvatarGridItemContent(avatarPresets, currentAvatar, onAvatarSelected, onDismiss)
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = CinemaDark) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Аватар", color = CinemaTextWhite, fontSize = 18.sp, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, content = AvatarPickerSlots.closeIcon)
                }
                // Adaptive cells fit as many 56.dp columns as the dialog width allows. The height
                // cap makes the grid scroll inside the dialog instead of growing it.
                LazyVerticalGrid(GridCells.Adaptive(56.dp), Modifier.heightIn(max = 240.dp)) {
                    items(avatarPresets.size) { cell(this, it) }
                }
                if (isProcessingPhoto.value) CircularProgressIndicator(color = CinemaPrimary)
                else TextButton(onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                    Text("Фото из галереи", color = CinemaPrimary)
                }
                // Removing the avatar is offered only when one is set. It reports an empty string
                // and then closes the dialog.
                if (currentAvatar.isNotEmpty()) {
                    TextButton(onClick = { onAvatarSelected(""); onDismiss() }, content = AvatarPickerSlots.removeAvatarButtonContent)
                }
            }
        }
    }
}

/** The picked image, at most 256 px a side, as a Base64 JPEG; null when it can't be read. */
internal fun processPickedImage(context: Context, uri: Uri): String? = runCatching {
    // If the stream can't be opened, or the bytes are not a decodable image, the whole function
    // returns null. Any thrown exception also ends up as null through runCatching.
    val bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) ?: return null
    // This only ever shrinks the image, never enlarges it. For example, 1024×512 gives a scale of
    // 0.25 and becomes 256×128. An image of 100×80 gives min(1, 2.56) = 1 and keeps its size.
    val scale = minOf(1f, 256f / maxOf(bitmap.width, bitmap.height))
    // The floor of 1 keeps very thin images valid. For example, 4000×10 scales the height to 0.64,
    // which truncates to 0, so it is raised to 1; createScaledBitmap does not accept a zero
    // dimension.
    val scaled = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
    // NO_WRAP produces the Base64 string without line breaks, and UserAvatar's DEFAULT decoder
    // accepts that form.
    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}.getOrNull()
