/* Stand-in for VTM's org.oscim.renderer.GLMatrix (the real one keeps its 4x4 matrix in a native
 * library that only the vtm-android / desktop backends load): the same public members, done in
 * plain Java on a column-major float[16] (OpenGL order), so that org.oscim.map.Map and its
 * Viewport can be built and used in a plain JVM / Robolectric. Nothing here draws. */
package org.oscim.renderer;

import android.opengl.Matrix;

import org.oscim.backend.GLAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GLMatrix {

    private final float[] m = new float[16];
    private final float[] tmp = new float[16];

    public GLMatrix() {
        setIdentity();
    }

    public void set(float[] values) {
        check(values, 16);
        System.arraycopy(values, 0, m, 0, 16);
    }

    public void get(float[] out) {
        check(out, 16);
        System.arraycopy(m, 0, out, 0, 16);
    }

    public void copy(GLMatrix other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    /** Transforms the point vec[0..2] (w = 1) in place, divided by the resulting w. */
    public void prj(float[] vec) {
        check(vec, 3);
        transform(vec, 0, vec, 0, vec[2], true);
    }

    /** Transforms cnt points of three floats each, starting at offset, in place. */
    public void prj3D(float[] vec, int offset, int cnt) {
        for (int i = 0; i < cnt; i++) {
            int p = offset + i * 3;
            transform(vec, p, vec, p, vec[p + 2], true);
        }
    }

    /** Transforms cnt points of two floats each (z = 0), starting at offset, in place. */
    public void prj2D(float[] vec, int offset, int cnt) {
        prj2D(vec, offset, vec, offset, cnt);
    }

    public void prj2D(float[] src, int srcOffset, float[] dst, int dstOffset, int cnt) {
        for (int i = 0; i < cnt; i++) {
            transform(src, srcOffset + i * 2, dst, dstOffset + i * 2, 0, false);
        }
    }

    /** this = this * rhs */
    public void multiplyRhs(GLMatrix rhs) {
        mul(m, rhs.m);
    }

    /** this = lhs * this */
    public void multiplyLhs(GLMatrix lhs) {
        mul(lhs.m, m);
    }

    /** this = lhs * rhs */
    public void multiplyMM(GLMatrix lhs, GLMatrix rhs) {
        mul(lhs.m, rhs.m);
    }

    /** this = transpose of mat */
    public void transposeM(GLMatrix mat) {
        Matrix.transposeM(tmp, 0, mat.m, 0);
        System.arraycopy(tmp, 0, m, 0, 16);
    }

    /** Rotation by angle degrees around the axis (x, y, z). */
    public void setRotation(float angle, float x, float y, float z) {
        Matrix.setRotateM(m, 0, angle, x, y, z);
    }

    public void setTranslation(float x, float y, float z) {
        setIdentity();
        m[12] = x;
        m[13] = y;
        m[14] = z;
    }

    public void setScale(float x, float y, float z) {
        setIdentity();
        m[0] = x;
        m[5] = y;
        m[10] = z;
    }

    /** Translation by (tx, ty) and scaling of x and y by scale. */
    public void setTransScale(float tx, float ty, float scale) {
        setIdentity();
        m[0] = scale;
        m[5] = scale;
        m[12] = tx;
        m[13] = ty;
    }

    /** Hands the matrix to the current GL as a shader uniform; does nothing when there is no GL. */
    public void setAsUniform(int location) {
        if (GLAdapter.gl == null)
            return;
        FloatBuffer buffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(m).flip();
        GLAdapter.gl.uniformMatrix4fv(location, 1, false, buffer);
    }

    public void setValue(int pos, float value) {
        m[pos] = value;
    }

    /** Shifts the depth of transformed points slightly, by delta steps (only matters when drawing). */
    public void addDepthOffset(int delta) {
        m[14] += m[15] * delta * (1f / (1 << 16));
    }

    public void setIdentity() {
        Matrix.setIdentityM(m, 0);
    }

    public static void frustumM(float[] m, int offset, float left, float right,
                                float bottom, float top, float near, float far) {
        Matrix.frustumM(m, offset, left, right, bottom, top, near, far);
    }

    public static boolean invertM(float[] mInv, int mInvOffset, float[] m, int mOffset) {
        return Matrix.invertM(mInv, mInvOffset, m, mOffset);
    }

    public static void lookAt(float[] rm, int rmOffset, float eyeX, float eyeY, float eyeZ,
                              float centerX, float centerY, float centerZ,
                              float upX, float upY, float upZ) {
        Matrix.setLookAtM(rm, rmOffset, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    public static void orthoM(float[] m, int offset, float left, float right,
                              float bottom, float top, float near, float far) {
        Matrix.orthoM(m, offset, left, right, bottom, top, near, far);
    }

    private void mul(float[] a, float[] b) {
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++)
                    sum += a[k * 4 + row] * b[col * 4 + k];
                tmp[col * 4 + row] = sum;
            }
        }
        System.arraycopy(tmp, 0, m, 0, 16);
    }

    private void transform(float[] src, int s, float[] dst, int d, float z, boolean is3D) {
        float x = src[s], y = src[s + 1];
        float w = m[3] * x + m[7] * y + m[11] * z + m[15];
        float nx = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w;
        float ny = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
        float nz = (m[2] * x + m[6] * y + m[10] * z + m[14]) / w;
        dst[d] = nx;
        dst[d + 1] = ny;
        if (is3D)
            dst[d + 2] = nz;
    }

    private static void check(float[] a, int min) {
        if (a == null || a.length < min)
            throw new IllegalArgumentException("array too short");
    }
}
