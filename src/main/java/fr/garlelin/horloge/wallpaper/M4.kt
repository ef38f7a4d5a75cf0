/*
 * Builds 4x4 row-major transforms as 16-element DoubleArrays and projects points through them:
 * factories start from id() and overwrite entries, mul chains them, and project divides by w.
 */
package fr.garlelin.horloge.wallpaper

import kotlin.math.cos
import kotlin.math.sin

/** Mini-algèbre matricielle 4x4 (ligne majeure) pour une projection perspective. */
object M4 {
    fun id() = doubleArrayOf(
        1.0, 0.0, 0.0, 0.0,
        0.0, 1.0, 0.0, 0.0,
        0.0, 0.0, 1.0, 0.0,
        0.0, 0.0, 0.0, 1.0
    )

    /**
     * Each r[i][j] sums row i of a times column j of b, so on a point mul(a, b) applies b first,
     * then a.
     */
    fun mul(a: DoubleArray, b: DoubleArray): DoubleArray {
        val r = DoubleArray(16)
        for (i in 0 until 4) for (j in 0 until 4) {
            var s = 0.0
            for (k in 0 until 4) s += a[i * 4 + k] * b[k * 4 + j]
            r[i * 4 + j] = s
        }
        return r
    }

    /**
     * Folds left to right, so the last matrix listed acts first, and an empty list makes reduce
     * throw.
     */
    fun mul(vararg ms: DoubleArray) = ms.reduce { acc, m -> mul(acc, m) }

    fun t(x: Double, y: Double, z: Double = 0.0) = id().also {
        it[3] = x; it[7] = y; it[11] = z
    }

    fun s(k: Double) = id().also { it[0] = k; it[5] = k }

    fun rx(deg: Double): DoubleArray {
        val r = Math.toRadians(deg)
        val c = cos(r); val s = sin(r)
        return id().also { it[5] = c; it[6] = -s; it[9] = s; it[10] = c }
    }

    fun ry(deg: Double): DoubleArray {
        val r = Math.toRadians(deg)
        val c = cos(r); val s = sin(r)
        return id().also { it[0] = c; it[2] = s; it[8] = -s; it[10] = c }
    }

    /** Perspective classique : caméra à la distance d, le plan z = 0 reste fixe. */
    fun persp(d: Double) = id().also { it[14] = -1.0 / d }

    /** Applique la transformation autour du point (ox, oy). */
    fun around(ox: Double, oy: Double, m: DoubleArray) = mul(t(ox, oy), m, t(-ox, -oy))

    /** Projette le point (x, y, z) et écrit x, y dans out[i], out[i + 1]. */
    fun project(m: DoubleArray, x: Double, y: Double, z: Double, out: FloatArray, i: Int) {
        val nx = m[0] * x + m[1] * y + m[2] * z + m[3]
        val ny = m[4] * x + m[5] * y + m[6] * z + m[7]
        // For persp(d) alone, only m[14] feeds w, giving w = 1 - z/d: z = d/2 doubles x and y, and
        // z = d yields non-finite output.
        val w  = m[12] * x + m[13] * y + m[14] * z + m[15]
        out[i] = (nx / w).toFloat(); out[i + 1] = (ny / w).toFloat()
    }
}
