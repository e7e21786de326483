/*
 * Serves GLMatrix's native calls from Java. Each handle keys a float[16] and a direct buffer in
 * two concurrent maps. In vtm-jni the handle is a native pointer and the buffer wraps the matrix
 * memory itself. Here the buffer is a separate copy: every mutating call refreshes it through
 * sync, while get and the prj calls leave it untouched.
 */
package com.beldario.appid1028.shadows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.oscim.renderer.GLMatrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native half of VTM's org.oscim.renderer.GLMatrix (the vtm-jni library, whose
 * Android .so files do not load on this host). Each handle from alloc() owns a float[16]
 * column-major 4x4 matrix, as in vtm-jni; getBuffer() gives a direct buffer mirroring it.
 * Registered for the Robolectric run in robolectric.properties (shadows=).
 */
@Implements(value = GLMatrix.class, isInAndroidSdk = false)
public class ShadowGLMatrix {

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, float[]> MATRICES = new ConcurrentHashMap<>();
    private static final Map<Long, ByteBuffer> BUFFERS = new ConcurrentHashMap<>();

    private static float[] m(long ptr) {
        float[] m = MATRICES.get(ptr);
        if (m == null) {
            throw new IllegalStateException("GLMatrix handle not allocated: " + ptr);
        }
        return m;
    }

    /** Copies the matrix into its buffer after every change, as the native buffer is the matrix. */
    private static void sync(long ptr) {
        ByteBuffer b = BUFFERS.get(ptr);
        float[] m = MATRICES.get(ptr);
        if (b != null && m != null) {
            synchronized (b) {
                ByteBuffer d = b.duplicate().order(ByteOrder.nativeOrder());
                d.clear();
                d.asFloatBuffer().put(m);
            }
        }
    }

    /** r = lhs * rhs (column-major); r may alias either operand. */
    private static void multiply(float[] r, float[] lhs, float[] rhs) {
        float[] t = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float s = 0;
                for (int k = 0; k < 4; k++) {
                    s += lhs[i + 4 * k] * rhs[k + 4 * j];
                }
                t[i + 4 * j] = s;
            }
        }
        System.arraycopy(t, 0, r, 0, 16);
    }

    private static void setIdentity(float[] m) {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1 : 0;
        }
    }

    /** Projects (x, y, z, 1) and divides by w, as vtm-jni's matrix4_proj. */
    private static void project(float[] m, float[] src, int s, float[] dst, int d, boolean threeD) {
        float x = src[s], y = src[s + 1], z = threeD ? src[s + 2] : 0;
        float w = 1f / (x * m[3] + y * m[7] + z * m[11] + m[15]);
        dst[d] = (x * m[0] + y * m[4] + z * m[8] + m[12]) * w;
        dst[d + 1] = (x * m[1] + y * m[5] + z * m[9] + m[13]) * w;
        if (threeD) {
            dst[d + 2] = (x * m[2] + y * m[6] + z * m[10] + m[14]) * w;
        }
    }

    @Implementation
    protected static long alloc() {
        // Handles count up from 1 and are never reused, where vtm-jni returns the matrix's native
        // address.
        long ptr = NEXT.getAndIncrement();
        MATRICES.put(ptr, new float[16]);
        BUFFERS.put(ptr, ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()));
        return ptr;
    }

    @Implementation
    protected static void delete(long ptr) {
        // Only drops both map entries, where vtm-jni frees the native matrix; later calls with
        // this handle then throw in m().
        MATRICES.remove(ptr);
        BUFFERS.remove(ptr);
    }

    @Implementation
    protected static ByteBuffer getBuffer(long ptr) {
        m(ptr);
        return BUFFERS.get(ptr);
    }

    @Implementation
    protected static void set(long ptr, float[] src) {
        System.arraycopy(src, 0, m(ptr), 0, 16);
        sync(ptr);
    }

    @Implementation
    protected static void get(long ptr, float[] dst) {
        System.arraycopy(m(ptr), 0, dst, 0, 16);
    }

    @Implementation
    protected static void copy(long dst, long src) {
        System.arraycopy(m(src), 0, m(dst), 0, 16);
        sync(dst);
    }

    @Implementation
    protected static void identity(long ptr) {
        setIdentity(m(ptr));
        sync(ptr);
    }

    /** a = a * b */
    @Implementation
    protected static void mul(long a, long b) {
        multiply(m(a), m(a), m(b));
        sync(a);
    }

    /** r = a * b */
    @Implementation
    protected static void smul(long r, long a, long b) {
        multiply(m(r), m(a), m(b));
        sync(r);
    }

    /** r = r * rhs */
    @Implementation
    protected static void smulrhs(long r, long rhs) {
        multiply(m(r), m(r), m(rhs));
        sync(r);
    }

    /** r = lhs * r */
    @Implementation
    protected static void smullhs(long r, long lhs) {
        multiply(m(r), m(lhs), m(r));
        sync(r);
    }

    /** r = transpose(src) */
    @Implementation
    protected static void strans(long r, long src) {
        float[] s = m(src).clone();
        float[] d = m(r);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                d[i + 4 * j] = s[j + 4 * i];
            }
        }
        sync(r);
    }

    @Implementation
    protected static void prj(long ptr, float[] vec) {
        project(m(ptr), vec, 0, vec, 0, true);
    }

    /** Projects cnt 3D points in place, starting at point offset. */
    @Implementation
    protected static void prj3D(long ptr, float[] vec, int offset, int cnt) {
        float[] m = m(ptr);
        for (int i = offset * 3, end = Math.min((offset + cnt) * 3, vec.length - 2); i < end; i += 3) {
            project(m, vec, i, vec, i, true);
        }
    }

    /** Projects cnt 2D points (z = 0) in place, starting at point offset. */
    @Implementation
    protected static void prj2D(long ptr, float[] vec, int offset, int cnt) {
        float[] m = m(ptr);
        for (int i = offset * 2, end = (offset + cnt) * 2; i < end; i += 2) {
            project(m, vec, i, vec, i, false);
        }
    }

    /** Projects cnt 2D points from src (point offset srcOffset) into dst (point offset dstOffset). */
    @Implementation
    protected static void prj2D2(long ptr, float[] src, int srcOffset, float[] dst, int dstOffset, int cnt) {
        float[] m = m(ptr);
        for (int i = 0; i < cnt; i++) {
            project(m, src, (srcOffset + i) * 2, dst, (dstOffset + i) * 2, false);
        }
    }

    /** Rotation by a degrees around (x, y, z), as android.opengl.Matrix.setRotateM. */
    @Implementation
    protected static void setRotation(long ptr, float a, float x, float y, float z) {
        float[] rm = m(ptr);
        setIdentity(rm);
        double rad = Math.toRadians(a);
        float s = (float) Math.sin(rad), c = (float) Math.cos(rad);
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len != 1f && len != 0f) {
            x /= len;
            y /= len;
            z /= len;
        }
        float nc = 1f - c, xy = x * y, yz = y * z, zx = z * x, xs = x * s, ys = y * s, zs = z * s;
        rm[0] = x * x * nc + c;
        rm[4] = xy * nc - zs;
        rm[8] = zx * nc + ys;
        rm[1] = xy * nc + zs;
        rm[5] = y * y * nc + c;
        rm[9] = yz * nc - xs;
        rm[2] = zx * nc - ys;
        rm[6] = yz * nc + xs;
        rm[10] = z * z * nc + c;
        sync(ptr);
    }

    @Implementation
    protected static void setScale(long ptr, float x, float y, float z) {
        float[] m = m(ptr);
        setIdentity(m);
        m[0] = x;
        m[5] = y;
        m[10] = z;
        sync(ptr);
    }

    @Implementation
    protected static void setTranslation(long ptr, float x, float y, float z) {
        float[] m = m(ptr);
        setIdentity(m);
        m[12] = x;
        m[13] = y;
        m[14] = z;
        sync(ptr);
    }

    /** Scale in x and y, then translation (tx, ty). */
    @Implementation
    protected static void setTransScale(long ptr, float tx, float ty, float scale) {
        float[] m = m(ptr);
        setIdentity(m);
        m[0] = scale;
        m[5] = scale;
        m[12] = tx;
        m[13] = ty;
        sync(ptr);
    }

    @Implementation
    protected static void setValueAt(long ptr, int pos, float value) {
        m(ptr)[pos] = value;
        sync(ptr);
    }

    /** Pushes the depth by delta steps of 1/2048, as vtm-jni does. */
    @Implementation
    protected static void addDepthOffset(long ptr, int delta) {
        m(ptr)[10] *= 1f + delta * (1f / (1 << 11));
        sync(ptr);
    }
}
