/*
 * Shows a full-screen buffering overlay: a white skull glyph is rasterized once from an SVG asset
 * into a square bitmap, then one canvas draws 50 drifting, rotating copies of it beneath an
 * optional caption pill near the bottom. The outer function builds the bitmap and passes it to the
 * particle canvas; if the bitmap cannot be built, only the caption appears. The draw pass writes
 * the canvas size into shared state. A frame loop waits for a nonzero size, seeds the particles,
 * then moves and wraps them each frame and bumps a tick counter that the draw pass reads to
 * redraw.
 */
package com.example.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Color as AndroidColor
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.PathParser
import com.example.ui.theme.CinemaTextWhite
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.isActive
import kotlin.math.max
import kotlin.random.Random

/**
 * Оверлей буферизации.
 *
 * Рисует множество летающих SVG-черепов (assets/skull_vector.svg) и подпись
 * внизу экрана. Лёгкий канвас-рендер (drawImage), без тяжёлых
 * blur/shadow/путей.
 */
@Composable
fun FallingSkullsBufferingOverlay(
    modifier: Modifier = Modifier,
    text: String = "Буферизация... Приятного просмотра!",
) {
    val context = LocalContext.current
    val density = LocalDensity.current.density

    // Парсим векторный SVG -> Bitmap (один раз) и помещаем центрированным в
    // квадратный холст фиксированного размера.
    val skullBitmap = remember(context, density) {
        // Keyed on context and density, so the bitmap is rebuilt only when either changes; every
        // failure path yields null.
        try {
            val svg = context.assets.open("skull_vector.svg")
                .bufferedReader().use { it.readText() }
            // Takes the first single- or double-quoted d attribute in the file; if none matches,
            // the result is empty and the function returns null.
            val d = Regex("d=[\"']([^\"']+)[\"']").find(svg)?.groupValues?.get(1).orEmpty()
            if (d.isEmpty()) return@remember null
            val glyph = PathParser.createPathFromPathData(d)
            // Example: density 2.0 gives 64 px; any result under 32 is raised to 32.
            val size = (32f * density).toInt().coerceAtLeast(32)
            val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = AndroidCanvas(out)
            val bounds = RectF()
            glyph.computeBounds(bounds, true)
            // The 1f floor keeps the scale division finite for a zero-width or zero-height glyph.
            val gw = max(bounds.width(), 1f)
            val gh = max(bounds.height(), 1f)
            // Fits the longer side to 88% of the square. Example: bounds 100×50 at size 64 give
            // scale 0.5632, so the glyph is 56.3×28.2 and is offset by 3.84 and 17.9 to center it.
            val scale = (size * 0.88f) / max(gw, gh)
            val m = Matrix().apply {
                postTranslate(-bounds.left, -bounds.top)
                postScale(scale, scale)
                postTranslate(
                    (size - gw * scale) / 2f,
                    (size - gh * scale) / 2f,
                )
            }
            val transformed = Path().also { glyph.transform(m, it) }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = AndroidColor.WHITE
                style = Paint.Style.FILL
            }
            canvas.drawPath(transformed, paint)
            out.asImageBitmap()
        } catch (e: Exception) {
            // Any exception while reading or parsing the asset leaves the overlay with only its
            // caption.
            null
        }
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        if (skullBitmap != null) {
            SkullsParticleCanvas(
                skull = skullBitmap,
                density = density,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // An empty string removes the caption pill entirely.
        if (text.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = 48.dp),
                contentAlignment = Alignment.BottomCenter,
            ) {
                Text(
                    text = text,
                    modifier = Modifier
                        .background(
                            color = Color.Black.copy(alpha = 0.55f),
                            shape = androidx.compose.foundation.shape.CircleShape,
                        )
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    color = CinemaTextWhite,
                    fontSize = 14.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Рендер всех черепов ОДНИМ канвасом.
 * Кадр тикает через счётчик tick, который читается при отрисовке.
 */
@Composable
private fun SkullsParticleCanvas(
    skull: ImageBitmap,
    density: Float,
    modifier: Modifier = Modifier,
) {
    // The particles are plain objects mutated in place, not state, so moving them does not trigger
    // a redraw by itself.
    val particles = remember { Array(50) { SkullParticle() } }
    var tick by remember { mutableLongStateOf(0) }

    // Состояние экрана (обновляется в onDraw, читается циклом анимации).
    var canvasW by remember { mutableFloatStateOf(0f) }
    var canvasH by remember { mutableFloatStateOf(0f) }
    // Stays false until the loop has seen a nonzero canvas size and seeded every particle.
    var initialized by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        var lastNanos = System.nanoTime()
        while (isActive) {
            awaitFrame()
            val now = System.nanoTime()
            // Elapsed time in seconds is clamped to 0.005–0.05. Example: a 200 ms stall counts as
            // 0.05 s, so particles never jump further than that in one frame.
            val dt = ((now - lastNanos) / 1_000_000_000f).coerceIn(0.005f, 0.05f)
            lastNanos = now

            val width = canvasW
            val height = canvasH
            // Before the first draw both sizes are 0, so particles are neither seeded nor moved.
            if (width > 0f && height > 0f) {
                if (!initialized) {
                    particles.forEach { it.initRandom(width, height, density) }
                    initialized = true
                }
                for (p in particles) {
                    p.x += p.vx * dt
                    p.y += p.vy * dt
                    // The remainder keeps rotation between -360 and 360 degrees.
                    p.rotation = (p.rotation + p.vRot * dt) % 360f

                    // Example: radius 10 at density 2 gives a margin of 25 + 32 = 57 px.
                    val margin = p.radius * 2.5f + 16f * density
                    // A particle leaving one side re-enters from the opposite margin at a random
                    // position along that edge.
                    if (p.x > width + margin) {
                        p.x = -margin
                        p.y = Random.nextFloat() * height
                    } else if (p.x < -margin) {
                        p.x = width + margin
                        p.y = Random.nextFloat() * height
                    }
                    if (p.y > height + margin) {
                        p.y = -margin
                        p.x = Random.nextFloat() * width
                    } else if (p.y < -margin) {
                        p.y = height + margin
                        p.x = Random.nextFloat() * width
                    }
                }
            }
            // Incremented on every frame, even while the size is still zero.
            tick++
        }
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // Records the size only when it changes, which is how the frame loop learns the bounds.
        if (w > 0f && h > 0f && (canvasW != w || canvasH != h)) {
            val oldW = canvasW
            canvasW = w
            canvasH = h
            // При расширении экрана разбрасываем черепов на лету.
            if (initialized && oldW > 0f && w > oldW) {
                // Example: growing from 1000 to 1600 px gives 0.375, so each particle has a 37.5%
                // chance of being rescattered. Any particle beyond the new width is always
                // rescattered.
                val chaosFactor = (w - oldW) / w
                for (p in particles) {
                    if (p.x > w || Random.nextFloat() < chaosFactor) {
                        p.x = Random.nextFloat() * w
                        p.y = Random.nextFloat() * h
                    }
                }
            }
        }

        // Чтение tick заставляет канвас перерисовываться на каждом кадре анимации.
        @Suppress("UNUSED_VARIABLE")
        val tickValue = tick

        val skullW = skull.width.toFloat()
        val skullH = skull.height.toFloat()
        // Integer halves of the bitmap size; the offset below uses them to put the bitmap's center
        // on the transformed origin.
        val halfW = (skullW / 2f).toInt()
        val halfH = (skullH / 2f).toInt()

        for (p in particles) {
            // Skips a particle whose radius box lies wholly outside the canvas on either axis.
            if (p.x + p.radius < 0f || p.x - p.radius > w) continue
            if (p.y + p.radius < 0f || p.y - p.radius > h) continue
            withTransform({
                translate(p.x, p.y)
                rotate(p.rotation)
            }) {
                drawImage(
                    image = skull,
                    dstOffset = IntOffset(-halfW, -halfH),
                    alpha = p.alpha,
                )
            }
        }
    }
}
