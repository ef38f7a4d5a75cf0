/*
 * Renders an analog clock as a tilted 3D disc over a full-screen photo or striped background, and
 * can also render a static, hand-less version as two widget bitmaps. setSize and relayout derive
 * the model-to-screen scale k and origin, then rebuild the face, shadow and rim bitmaps at
 * resolution fs. draw refreshes the face when the date or second changes, paints the cached
 * background, and projects shadow, side quads and face through one shared homography before adding
 * the reflection. Layout fields, pts, src, homography and the bitmaps are shared mutable state, so
 * calls must stay on one thread, and draw needs a prior layout with non-zero width.
 */
package fr.garlelin.horloge.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import fr.garlelin.horloge.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Rendu de l'horloge « à plat » : fond (photo ou rayures), disque 3D avec ses côtés,
 * cadran calé sur l'heure courante, ombre portée et reflet suivant l'inclinaison.
 *
 * [draw] compose le fond et la montre dans un seul canvas en pleine taille de l'écran ;
 * le cadran n'est redessiné qu'au changement de seconde.
 */
internal class FlatClockRenderer(private val context: Context) {

    /** Photo choisie, ou null pour les rayures sans photo. */
    private var photoFile: File? = null
    /** Fond pleine taille déjà cadré, recyclé à chaque changement de taille ou de photo. */
    private var background: Bitmap? = null

    /** Taille de l'écran. */
    private var width = 0
    /**
     * Pixel size of the target; a width of 0 means no layout yet, which relayout checks before
     * building anything.
     */
    private var height = 0
    /** k = échelle des coordonnées du modèle (orbe r=130) vers l'écran. */
    private var k = 1.0
    /**
     * Screen pixel position of model point (0,0); toScreen maps a model x to originX + x·k.
     */
    private var originX = 0.0
    private var originY = 0.0
    /**
     * Only drawStripes reads it, to turn stripe periods into pixels.
     */
    private var density = 1f

    /**
     * Orb diameter as a fraction of the shorter screen side; this and verticalFraction take effect
     * only after relayout.
     */
    var sizeFraction = 0.8f
    /**
     * Vertical position of the orb centre as a fraction of the height, so 0.5 centres it.
     */
    var verticalFraction = 0.5f

    /**
     * res×res bitmap holding faceBase plus the hands; it is the bitmap drawn each frame, and it is
     * null after renderWidget.
     */
    private var face: Bitmap? = null
    /**
     * Same size as face but without hands; null makes relayout rebuild and makes ensureFace redraw
     * the date.
     */
    private var faceBase: Bitmap? = null
    /**
     * Blurred disc warped onto the shadow plane; its side is 300·fs to match the -20..280 plane
     * passed to planeTo.
     */
    private var shadowBmp: Bitmap? = null
    private var refletRim: Bitmap? = null
    /** Date affichée sur [faceBase], qui n'est reconstruit qu'au changement de date. */
    private var faceDate = ""
    /**
     * Epoch second last drawn into face; -1 never equals now/1000 for a non-negative now, so it
     * forces a redraw.
     */
    private var faceSecond = -1L

    /** fs = résolution du cadran ([face]) relativement à l'espace modèle (260×260). */
    private var fs = 1f

    /**
     * Bitmap filtering smooths face, shadow and rim when the homography stretches them.
     */
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val sidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = TEAL }
    /**
     * Rewound and refilled each frame so all visible side quads go out in a single drawPath.
     */
    private val sidePath = Path()
    /** Quatre coins sortis par [M4.project] (x,y par paire), puis en coordonnées écran. */
    private val pts = FloatArray(8)
    /** Coins sources du mapping plan→quad, par position (0,0 / bw,0 / bw,bh / 0,bh). */
    private val src = FloatArray(8)
    /**
     * Output of planeTo; each caller must use it (drawBitmap or concat) before the next planeTo
     * overwrites it.
     */
    private val homography = Matrix()
    /** Côtés du disque : 50 quads de 4 coins (x,y,z) en coordonnées modèle, calculés une fois. */
    private val sideCorners: Array<DoubleArray> = buildSides()
    /**
     * Works in face model units once drawReflet has concatenated the homography. Centre (180,180)
     * lies 50 right of and below the orb centre, and the radius ≈254.6 reaches the far corner of
     * the 260 square. 42 % white holds to 8 % of the radius and fades to clear at 70 %.
     */
    private val refletPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = RadialGradient(180f, 180f, (180 * sqrt(2.0)).toFloat(),
            intArrayOf(white(0.42f), white(0.42f), white(0f), white(0f)),
            floatArrayOf(0f, 0.08f, 0.7f, 1f), Shader.TileMode.CLAMP)
    }
    /**
     * Reused each frame to slide the gradient against the tilt.
     */
    private val refletShift = Matrix()

    fun setPhoto(file: File?) {
        // A missing file counts as no photo and gives stripes; the cached background is dropped at
        // once and rebuilt lazily by the next draw.
        photoFile = if (file != null && file.exists()) file else null
        background?.recycle()
        background = null
    }

    fun setSize(w: Int, h: Int, dens: Float) {
        // Unchanged size and density keep the current background and bitmaps, so repeated calls
        // cost nothing.
        if (w == width && h == height && dens == density) return
        width = w
        height = h
        density = dens
        background?.recycle()
        background = null
        relayout()
    }

    /** Recale le cadran sur la zone d'affichage. */
    fun relayout() {
        // Nothing can be laid out before setSize provides a width.
        if (width == 0) return
        // Example: 1080×2400 at sizeFraction 0.8 gives s=864 and k≈3.323, with originX=108 and, at
        // verticalFraction 0.5, originY=1200-432=768.
        val s = min(width, height) * sizeFraction
        val newK = s / SIZE
        originX = (width - s) / 2.0
        originY = height * verticalFraction - s / 2.0
        // Only a scale change or a missing faceBase rebuilds bitmaps; moving the orb vertically
        // only shifts the origin.
        if (newK != k || faceBase == null) {
            k = newK
            rebuildBitmaps()
        }
    }

    /**
     * Dessine fond + montre inclinée de [rx]/[ry] degrés.
     */
    fun draw(canvas: Canvas, rx: Double, ry: Double, now: Long) {
        // Must run before face!!: it builds faceBase on first use and refreshes the hands. It
        // requires relayout to have created face.
        ensureFace(now)
        // Paint order is background, then shadow, sides and face, then the reflection on top.
        canvas.drawBitmap(ensureBackground(), 0f, 0f, null)
        drawBody(canvas, rx, ry, face!!)
        drawReflet(canvas, rx, ry)
    }

    // ── Géométrie 3D en coordonnées modèle (origine en haut à gauche) ──
    // Les rotations pivotent autour du centre de l'orbe (130,130).

    private fun perspective(): DoubleArray =
        M4.around(HALF, HALF, M4.persp(PERSPECTIVE))

    /** L'ombre est un plan décalé selon l'inclinaison, retourné et agrandi, placé
     *  derrière l'orbe (translateZ -400), puis tourné comme l'orbe. */
    private fun shadowMatrix(rx: Double, ry: Double): DoubleArray =
        M4.mul(perspective(),
            M4.around(HALF, HALF, M4.mul(
                M4.t(65.0 - ry * SHADOW_PARALLAX, 65.0 + SHADOW_PARALLAX * rx, -400.0),
                M4.ry(180.0),
                M4.s(1.6))),
            M4.around(HALF, HALF, M4.mul(M4.rx(rx - 180.0), M4.ry(ry - 180.0))))

    /**
     * Tilt matrix shared by the sides, the face and the reflection, so all three stay aligned for
     * the same rx and ry.
     */
    private fun rotator(rx: Double, ry: Double): DoubleArray =
        M4.mul(perspective(), M4.around(HALF, HALF,
            M4.mul(M4.rx(rx), M4.ry(ry))))

    /** (ré)crée les bitmaps de la montre pour une nouvelle échelle (cf. [fs]/[face]). */
    private fun rebuildBitmaps() {
        // Old bitmaps are freed first; faceBase is set to null below so ensureFace rebuilds it at
        // the new size.
        listOf(faceBase, face, shadowBmp, refletRim).forEach { it?.recycle() }
        // Résolution du cadran bornée entre 64 et 2048 px.
        val res = (k * SIZE).roundToInt().coerceIn(64, 2048)
        // fs comes from the clamped res, not from k. At k≈3.323, res=864 and fs≈3.323, but a tiny
        // k clamps res to 64 and gives fs≈0.246.
        fs = res / 260f
        face = Bitmap.createBitmap(res, res, Bitmap.Config.ARGB_8888)
        faceBase = null
        faceSecond = -1L                               // force le redessin des aiguilles
        // buildShadow and buildRefletRim read fs, so fs must be set before they run.
        shadowBmp = buildShadow()
        refletRim = buildRefletRim(res)
    }

    /**
     * Loaded once at construction and reused for the date and the digits.
     */
    private val typeface: Typeface = context.resources.getFont(R.font.orbitron)

    /**
     * The formatted string (abbreviated weekday, day, month in French) is also the key deciding
     * when faceBase is rebuilt. SimpleDateFormat keeps mutable state, so this instance must not be
     * used from two threads at once.
     */
    private val dateFormat = SimpleDateFormat("EEE d MMM", Locale.FRENCH)

    /**
     * Reconstruit [faceBase] au changement de date et redessine les aiguilles sur
     * [face] à chaque nouvelle seconde.
     */
    private fun ensureFace(now: Long) {
        // Calendar uses the default time zone, so the date and hands follow local time.
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        val date = dateFormat.format(cal.time)
        // A new date, or the first call, rebuilds the hand-less base and resets faceSecond so the
        // hands are redrawn too.
        if (faceBase == null || date != faceDate) {
            faceBase?.recycle()
            faceBase = buildFaceBase(face!!.width, date)
            faceDate = date
            faceSecond = -1L
        }
        // Integer division, so every frame within one epoch second reuses face untouched.
        val second = now / 1000
        if (second == faceSecond) return
        faceSecond = second
        val c = Canvas(face!!)
        // Clearing first keeps the transparent corners outside the disc from keeping old hands.
        c.drawColor(0, PorterDuff.Mode.CLEAR)
        c.drawBitmap(faceBase!!, 0f, 0f, null)
        val s = cal.get(Calendar.SECOND)
        val m = cal.get(Calendar.MINUTE)
        val h = cal.get(Calendar.HOUR_OF_DAY)
        // The seconds hand goes first and the hour hand last, so the thickest hand ends on top.
        // Angles are 6° per second and per minute; the hour gets 30° per hour plus 0.5° per
        // minute, e.g. 14:30 → 435°, the same as 75°, halfway between 2 and 3.
        drawHand(c, 2f, 36f, s * 6f)
        drawHand(c, 4f, 52f, 6f * m)
        drawHand(c, 8f, 64f, h * 30f + m / 2f)
    }

    /**
     * Rend le cadran à la date de [now] (sans aiguilles) en deux calques à la taille du
     * widget : corps avec son ombre portée, et reflet séparé.
     */
    fun renderWidget(now: Long): WidgetLayers {
        // Overwrites the screen layout fields with the widget's fixed size.
        width = WIDGET_SIDE
        height = WIDGET_SIDE_H
        // A model half-size of 133 leaves 3 units of margin around the 130 orb: k=1280/266≈4.812,
        // and originX≈14.4, originY≈67.4 centre the orb in 1280×1386.
        k = width / (2 * WIDGET_HALF)
        originX = width / 2.0 - k * HALF
        originY = height / 2.0 - k * HALF

        // Rebuilds at the widget scale: res=round(4.812·260)=1251, within the 2048 cap.
        rebuildBitmaps()

        val date = dateFormat.format(Calendar.getInstance().apply { timeInMillis = now }.time)
        // Only the hand-less base is used; face serves just for its width.
        val faceLayer = buildFaceBase(face!!.width, date)

        val layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val lc = Canvas(layer)
        // The widget shadow is a flat blurred circle 6 model units below the orb centre (136 vs
        // 130) instead of the tilted shadowBmp, hence withShadow=false below.
        lc.drawCircle((originX + k * HALF).toFloat(), (originY + k * 136).toFloat(), (k * HALF).toFloat(),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = black(WIDGET_SHADOW_ALPHA)
                // Sigma is 3·k≈14.4 px, converted to a BlurMaskFilter radius.
                maskFilter = BlurMaskFilter(sigmaToRadius((WIDGET_SHADOW_SIGMA * k).toFloat()), BlurMaskFilter.Blur.NORMAL)
            })
        // With rx=ry=0 the face is seen head-on.
        drawBody(lc, 0.0, 0.0, faceLayer, withShadow = false)
        val refletLayer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Drawn on its own transparent bitmap so the caller can composite it separately.
        drawReflet(Canvas(refletLayer), 0.0, 0.0)

        // faceBase is already null here after rebuildBitmaps; the safe call skips it.
        for (b in listOf(faceLayer, face, faceBase, shadowBmp, refletRim)) b?.recycle()
        this.face = null                                   // draw() ne doit pas réutiliser ces bitmaps recyclés
        // A null faceBase makes the next relayout call rebuildBitmaps at the screen scale.
        this.faceBase = null
        shadowBmp = null
        refletRim = null
        return WidgetLayers(body = layer, reflet = refletLayer)
    }

    /**
     * The caller receives both bitmaps; the renderer keeps no reference to them.
     */
    class WidgetLayers(
        /** Ombre portée + corps du cadran. */
        val body: Bitmap,
        /** Reflet, sur fond transparent. */
        val reflet: Bitmap,
    )

    /** Mappe un plan local ([x0..x1]×[y0..y1]) sur le quad écran. */
    private fun planeTo(m: DoubleArray, x0: Double, y0: Double, x1: Double, y1: Double,
                        bw: Float, bh: Float) {
        /**
         * Corners go into pts in the order (x0,y0), (x1,y0), (x1,y1), (x0,y1), the same order as
         * src below, so setPolyToPoly pairs them corner for corner.
         */
        M4.project(m, x0, y0, 0.0, pts, 0)
        M4.project(m, x1, y0, 0.0, pts, 2)
        M4.project(m, x1, y1, 0.0, pts, 4)
        M4.project(m, x0, y1, 0.0, pts, 6)
        toScreen(pts)
        src[0] = 0f; src[1] = 0f
        src[2] = bw; src[3] = 0f
        src[4] = bw; src[5] = bh
        src[6] = 0f; src[7] = bh
        /**
         * Four point pairs give a full perspective mapping from bitmap pixels to screen pixels.
         */
        homography.setPolyToPoly(src, 0, pts, 0, 4)
    }

    /**
     * Works in place on all four pairs; k>0 scales and translates without mirroring, so the
     * winding order from model space is kept.
     */
    private fun toScreen(a: FloatArray) {
        for (i in 0 until 8 step 2) {
            a[i] = (originX + a[i] * k).toFloat()
            a[i + 1] = (originY + a[i + 1] * k).toFloat()
        }
    }

    /** Côtés : 50 rectangles de 17×10 répartis sur le bord (rayon 130), tournés vers l'extérieur. */
    private fun buildSides(): Array<DoubleArray> {
        // cx0+8.5 and cy0+5 both equal 129, so every 17×10 quad starts centred on (129,129) before
        // its ring offset.
        val cx0 = (258.0 - 17) / 2
        val cy0 = (258.0 - 10) / 2
        // 50 steps of 7.2°. Each quad is 17 wide while the ring circumference is about 816.8, so
        // neighbours overlap by about 0.66 and leave no gaps.
        return Array(50) { i ->
            val a = i * (2 * PI) / 50
            val x = cos(a) * HALF + cx0
            val y = sin(a) * HALF + cy0
            val deg = Math.toDegrees(a + PI / 2)
            val m = M4.mul(M4.t(1.0, 1.0, -4.0), M4.around(8.5, 5.0,
                M4.mul(M4.t(x, y), M4.rx(90.0), M4.ry(deg))))
            val quad = doubleArrayOf(0.0, 0.0, 17.0, 0.0, 17.0, 10.0, 0.0, 10.0)
            val corners = DoubleArray(12)
            for (j in 0 until 4) {
                val u = quad[j * 2]
                val v = quad[j * 2 + 1]
                // Input z is 0, so the third column of m is skipped; dividing by w turns the
                // homogeneous result into model coordinates, computed once at construction.
                val w = m[12] * u + m[13] * v + m[15]
                corners[j * 3] = (m[0] * u + m[1] * v + m[3]) / w
                corners[j * 3 + 1] = (m[4] * u + m[5] * v + m[7]) / w
                corners[j * 3 + 2] = (m[8] * u + m[9] * v + m[11]) / w
            }
            corners
        }
    }

    /** Fond pleine taille : photo cadrée « cover », ou rayures à défaut. */
    private fun ensureBackground(): Bitmap {
        // Cached until setPhoto or setSize drops it.
        background?.let { return it }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // An unreadable file decodes to null and falls back to stripes.
        val photo = photoFile?.let { BitmapFactory.decodeFile(it.path) }
        if (photo != null) {
            // Cover scaling: the larger ratio fills both axes, and the overflow is centred
            // off-screen. Example: 1000×1000 on 1080×2400 gives scale 2.4, a 2400×2400 image
            // shifted by -660 horizontally and 0 vertically.
            val scale = max(width.toFloat() / photo.width, height.toFloat() / photo.height)
            val matrix = Matrix()
            matrix.setScale(scale, scale)
            matrix.postTranslate((width - photo.width * scale) / 2f, (height - photo.height * scale) / 2f)
            canvas.drawBitmap(photo, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
            // The decoded photo is freed once copied into the cached background.
            photo.recycle()
        } else {
            drawStripes(canvas)
        }
        background = bitmap
        return bitmap
    }

    /** Fond sarcelle et quatre couches de rayures verticales blanches semi-transparentes. */
    private fun drawStripes(c: Canvas) {
        c.drawColor(TEAL)
        // Each triple is (period in dp, opacity, whether the white half comes first).
        val stripes = listOf(
            Triple(53f, 0.19f, false),
            Triple(37f, 0.17f, false),
            Triple(29f, 0.13f, true),
            Triple(13f, 0.07f, true))
        val paint = Paint()
        for ((period, alpha, leading) in stripes) {
            val white = white(alpha)
            // Hard stops at 0.5 make each period half white and half clear; e.g. period 53 at
            // density 3 repeats every 159 px, with white from 79.5 px when leading is false.
            val colors = if (leading) intArrayOf(white, white, 0, 0) else intArrayOf(0, 0, white, white)
            paint.shader = LinearGradient(0f, 0f, period * density, 0f, colors,
                floatArrayOf(0f, 0.5f, 0.5f, 1f), Shader.TileMode.REPEAT)
            // The four layers have different periods, so their overlaps give uneven stripes.
            c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }
    }

    /**
     * Ombre (si [withShadow]), côtés visibles du disque, puis [faceBmp] plaqué sur la
     * face avant.
     */
    private fun drawBody(c: Canvas, rx: Double, ry: Double, faceBmp: Bitmap?, withShadow: Boolean = true) {
        if (withShadow) {
            // The plane spans -20..280, i.e. 300 model units, matching shadowBmp's 300·fs side, so
            // the blurred disc lands behind the orb with its 20-unit margin.
            planeTo(shadowMatrix(rx, ry), -20.0, -20.0, 280.0, 280.0, shadowBmp!!.width.toFloat(), shadowBmp!!.height.toFloat())
            c.drawBitmap(shadowBmp!!, homography, bitmapPaint)
        }
        // A null face bitmap skips the sides and the face, leaving only the shadow.
        faceBmp ?: return

        val m = rotator(rx, ry)
        sidePath.rewind()
        // pts is projected in model units first; toScreen runs only for quads that are kept.
        for (q in sideCorners) {
            for (i in 0 until 4) {
                val o = i * 3
                M4.project(m, q[o], q[o + 1], q[o + 2], pts, i * 2)
            }
            // Aire signée (shoelace) : seules les faces tournées vers l'écran sont tracées.
            var area = 0f
            for (i in 0 until 4) {
                val j = (i + 1) % 4
                area += pts[i * 2] * pts[j * 2 + 1] - pts[j * 2] * pts[i * 2 + 1]
            }
            // Zero area covers edge-on quads. The sign depends on the corner order set in
            // buildSides, and because toScreen scales by k>0, the sign found here also holds on
            // screen.
            if (area <= 0f) continue
            toScreen(pts)
            sidePath.moveTo(pts[0], pts[1])
            sidePath.lineTo(pts[2], pts[3])
            sidePath.lineTo(pts[4], pts[5])
            sidePath.lineTo(pts[6], pts[7])
            sidePath.close()
        }
        // One drawPath for all kept quads, in the same flat TEAL as the face disc.
        c.drawPath(sidePath, sidePaint)
        // The face is drawn after the sides, so it covers any side quad that pokes behind it.
        planeTo(m, 0.0, 0.0, SIZE, SIZE, faceBmp.width.toFloat(), faceBmp.height.toFloat())
        c.drawBitmap(faceBmp, homography, bitmapPaint)
    }

    /**
     * Reflet : gradient radial décalé selon l'inclinaison, puis le liseré
     * ([refletRim]) par-dessus, sur un plan juste devant la face.
     */
    private fun drawReflet(c: Canvas, rx: Double, ry: Double) {
        // src is 260×260, so after concat one canvas unit equals one model unit on the face.
        planeTo(M4.mul(rotator(rx, ry), M4.t(0.0, 0.0, 1.0)),
            0.0, 0.0, SIZE, SIZE, 260f, 260f)
        c.save()                                       // coordonnées écran → face (modèle)
        c.concat(homography)
        // The gradient slides 5 units per degree of ry and 1 unit per degree of rx; e.g. ry=10
        // moves the bright centre 50 units left, from x=180 to 130.
        refletShift.setTranslate((-5 * ry).toFloat(), (-rx).toFloat())
        refletPaint.shader.setLocalMatrix(refletShift)
        c.drawCircle(130f, 130f, 130f, refletPaint)
        // The rim bitmap is res wide and res/fs equals 260, so it exactly covers the face square.
        c.scale(1f / fs, 1f / fs)                      // retour à la résolution du bitmap du liseré
        // Requires rebuildBitmaps to have created refletRim.
        c.drawBitmap(refletRim!!, 0f, 0f, bitmapPaint)
        c.restore()
    }

    /** Ombre portée : disque noir flou (alpha .15) avec une marge de 20 autour de l'orbe. */
    private fun buildShadow(): Bitmap {
        // Example at fs≈3.323: a 997-px square with the disc centred at 498.5 and radius ≈432,
        // blurred with sigma 5·fs≈16.6 px.
        val res = (300.0 * fs).roundToInt()
        val b = Bitmap.createBitmap(res, res, Bitmap.Config.ARGB_8888)
        Canvas(b).drawCircle(150f * fs, 150f * fs, 130f * fs, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = black(0.15f)
            maskFilter = BlurMaskFilter(sigmaToRadius(5f * fs), BlurMaskFilter.Blur.NORMAL)
        })
        return b
    }

    /**
     * Liseré du reflet : trois ombres intérieures blanches sur le disque, à la
     * résolution [res].
     */
    private fun buildRefletRim(res: Int): Bitmap {
        val b = Bitmap.createBitmap(res, res, Bitmap.Config.ARGB_8888)
        val rim = Canvas(b)
        val disc = Path().apply {
            addCircle(130f * fs, 130f * fs, 130f * fs, Path.Direction.CW)
        }
        // Three layers, one centred and two offset by (5,10) and (-5,-10), brighten opposite
        // edges.
        insetShadow(rim, disc, 0f, 0f, 5f, white(.2f))
        insetShadow(rim, disc, 5f, 10f, 10f, white(.2f))
        insetShadow(rim, disc, -5f, -10f, 10f, white(.2f))
        return b
    }

    /**
     * Ombre intérieure : anneau épais, flouté si [blurCss] > 0, découpé au disque.
     */
    private fun insetShadow(c: Canvas, disc: Path,
                            dx: Float, dy: Float, blurCss: Float, color: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            // A stroke of 60 on radius 160 covers 130..190. Unshifted, its inner edge meets the
            // disc edge and only the blur reaches inside; an offset pushes the ring into the disc
            // on one side.
            strokeWidth = 60f * fs
            if (blurCss > 0f) maskFilter = blur(blurCss)
        }
        c.save()
        // The clip keeps only the part inside the disc.
        c.clipPath(disc)
        c.drawCircle((130f + dx) * fs, (130f + dy) * fs, 160f * fs, paint)
        c.restore()
    }

    // ── Dessin ──

    private fun drawHand(c: Canvas, w: Float, top: Float, deg: Float) {
        val hw = w / 2
        // Each hand runs from top down to 146, 16 units past the centre. Widths 2, 4, 8 with tops
        // 36, 52, 64 give the seconds hand the longest reach. Corner radius min(4, hw) never
        // exceeds half the width, so thin hands are fully rounded.
        val path = Path().apply {
            addRoundRect(RectF((130 - hw) * fs, top * fs, (130 + hw) * fs, 146 * fs),
                min(4f, hw) * fs, min(4f, hw) * fs, Path.Direction.CW)
        }
        c.save()
        c.rotate(deg, 130 * fs, 130 * fs)           // autour du centre du cadran
        c.save()
        // Ombre floue autour de l'aiguille, sans déborder sous elle.
        c.clipOutPath(path)
        // A blurred 25 % black halo; the hand itself is filled at 40 % white after the clip is
        // released.
        c.drawPath(path, blurPaint(black(.25f), 3f))
        c.restore()
        c.drawPath(path, fill(white(.4f)))
        c.restore()
    }

    /**
     * Fond du cadran en [n]×[n] : disque, date, chiffres des heures, graduations et
     * disque central.
     */
    private fun buildFaceBase(n: Int, date: String): Bitmap {
        val b = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)

        // c0 = 130·fs is both centre and radius, so the disc touches all four edges of the n×n
        // bitmap.
        val c0 = 130 * fs
        val disc = Path().apply { addCircle(c0, c0, c0, Path.Direction.CW) }
        c.drawPath(disc, fill(TEAL))
        // Dark 50 % inner rim with a light 2-unit blur.
        insetShadow(c, disc, 0f, 0f, 2f, black(.5f))

        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.typeface = typeface

        // Date : 16px, blanc 33 %, centrée.
        p.textSize = 16 * fs
        p.color = white(.33f)
        // The box from 170 to 194 vertically puts the date below the centre, across the full face
        // width.
        drawLine(c, p, date, x = 0f, y = 170f, w = 260f, h = 24f, glow = null)

        // Chiffres des heures.
        p.textSize = 24 * fs
        // Copy of p at 24·fs, in blurred 25 % white, drawn under each digit as a glow; later
        // changes to p.color do not affect it.
        val digit = Paint(p).apply { color = white(.25f); maskFilter = blur(2f) }
        for (h in 0 until 12) {
            val angle = Math.toRadians(h * 30 + 270.0)  // 270 = 12 en haut
            // cx, cy are the top-left of a 36-unit square whose centre lies 112 from the orb
            // centre: h=3 gives (224,112) with centre (242,130), and h=0 gives (112,0) with centre
            // (130,18).
            val cx = (cos(angle) * 112 + 112).toFloat()
            val cy = (sin(angle) * 112 + 112).toFloat()
            // 12, 3, 6 and 9 are drawn at 90 % white, the other digits at 33 %.
            p.color = if (h % 3 == 0) white(.9f) else white(.33f)
            // Chiffre dans un carré de 36, tourné autour du centre du carré pour suivre le cadran.
            c.save()
            // The angle reduces to h·30 mod 360, so each digit's top points outward: 12 stays
            // upright, 3 is turned 90°.
            c.rotate((h * 30f + 270f + 90f) % 360f, (cx + 18f) * fs, (cy + 18f) * fs)
            // Hour 0 is shown as 12.
            drawLine(c, p, (if (h == 0) 12 else h).toString(), cx, cy, 36f, 36f, digit)
            c.restore()
        }

        // Graduations : un petit rectangle par heure sur le cercle de rayon 90.
        val tick = fill(white(.4f))
        for (h in 0 until 12) {
            // Same 270° start as the digits, so h=0 sits at the top, at tx=130, ty=40.
            val deg = h * 30f + 270f
            val angle = Math.toRadians(deg.toDouble())
            val tx = (130 + cos(angle) * 90).toFloat()
            val ty = (130 + 90 * sin(angle)).toFloat()
            c.save()
            c.rotate(deg + 90f, tx * fs, ty * fs)
            // A 2×8 rectangle rotated by deg+90, so its long side lies along the radius.
            c.drawRect((tx - 1) * fs, (ty - 4) * fs, (tx + 1) * fs, (ty + 4) * fs, tick)
            c.restore()
        }

        // Disque central (rayon 94) : halos flous autour, puis voile blanc.
        val inner = Path().apply { addCircle(c0, c0, 94 * fs, Path.Direction.CW) }
        c.save()
        // Halos are drawn only outside the 94 circle; the inside gets the plain 16 % veil.
        c.clipOutPath(inner)
        c.drawPath(inner, blurPaint(white(.2f), 10f))
        c.drawPath(inner, blurPaint(black(.2f), 3f))
        c.restore()
        c.drawPath(inner, fill(white(.16f)))
        return b
    }

    /**
     * Trace une ligne centrée dans le rectangle (x,y,w,h) en coordonnées modèle,
     * précédée de [glow] s'il est fourni.
     */
    private fun drawLine(c: Canvas, p: Paint, text: String,
                         x: Float, y: Float, w: Float, h: Float, glow: Paint?) {
        val fm = p.fontMetrics
        // Centred horizontally; text wider than the box is left-aligned at x rather than
        // overflowing to the left.
        val tx = x * fs + max(0f, (w * fs - p.measureText(text)) / 2)
        // fm.ascent is negative, so subtracting it moves from the top of the vertically centred
        // text box down to the baseline.
        val ty = y * fs + (h * fs - (fm.descent - fm.ascent)) / 2 - fm.ascent
        // The glow is drawn first so the sharp text sits on top.
        if (glow != null) c.drawText(text, tx, ty, glow)
        c.drawText(text, tx, ty, p)
    }

    // ── Helpers ([a] = opacité de 0 à 1) ──

    /** Flou façon CSS blur([blurCss]) à l'échelle du cadran. */
    private fun blur(blurCss: Float) =
        BlurMaskFilter(sigmaToRadius(blurCss / 2 * fs), BlurMaskFilter.Blur.NORMAL)

    /**
     * Uses sigma = blurCss/2·fs; e.g. blur 3 at fs≈3.323 gives sigma ≈5 and a radius ≈7.8 after
     * sigmaToRadius, which never returns less than 0.1.
     */
    private fun blurPaint(color: Int, blurCss: Float) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; maskFilter = blur(blurCss) }

    private fun fill(color: Int) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    /** Rayon de BlurMaskFilter pour un sigma donné (sigma = 0.57735·rayon + 0.5). */
    private fun sigmaToRadius(sigma: Float) = max(0.1f, (sigma - 0.5f) / 0.57735f)

    /**
     * Opacity from 0 to 1 is scaled to 0..255 and rounded, e.g. 0.42 → 107; callers keep a within
     * 0..1.
     */
    private fun white(a: Float): Int = Color.argb((a * 255).roundToInt(), 255, 255, 255)
    private fun black(a: Float): Int = Color.argb((a * 255).roundToInt(), 0, 0, 0)

    private companion object {
        /** Espace modèle du cadran : orbe de diamètre 260, demi-taille [HALF]. */
        const val SIZE = 260.0
        const val HALF = 130.0
        /** Distance de perspective. */
        const val PERSPECTIVE = 700.0
        /** Marge du plan de l'ombre autour de l'orbe. */
        const val SHADOW_PAD = 20f
        /** Décalage de l'ombre par degré d'inclinaison. */
        const val SHADOW_PARALLAX = 2.0
        /** Taille du rendu widget. */
        const val WIDGET_SIDE = 1280
        // The widget is taller than it is wide; originY centres the orb vertically within that
        // height.
        const val WIDGET_SIDE_H = 1386
        // Sets the widget scale: k = WIDGET_SIDE / (2·133).
        const val WIDGET_HALF = 133.0
        const val WIDGET_HALF_H = 144.0
        /** Ombre portée du widget. */
        const val WIDGET_SHADOW_ALPHA = 0.55f
        const val WIDGET_SHADOW_DY = 6.0
        const val WIDGET_SHADOW_SIGMA = 3f
        // Shared by the striped background, the face disc and the side quads.
        val TEAL = Color.rgb(0x02, 0x68, 0x73)
    }
}
