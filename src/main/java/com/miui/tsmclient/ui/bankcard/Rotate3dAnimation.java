/*
 * Rotates a view about the X or Y axis with android.graphics.Camera. The angle is interpolated
 * linearly between two bounds while the view moves along Z, and the rotation pivots on a fixed
 * center point. The Camera is created in initialize, which the animation framework calls before
 * applyTransformation. The axis starts as X and can be switched with setRotateAxis.
 */
package com.miui.tsmclient.ui.bankcard;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation {
    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    private final float mDepthZ;
    /**
     * When true, the Z offset grows from 0 to mDepthZ; when false, it shrinks from mDepthZ to 0.
     */
    private final boolean mReverse;
    private Camera mCamera;

    private final float mScale;

    private int mRotationAxis;

    public static final int ROTATE_X = 1;
    public static final int ROTATE_Y = 2;

    public Rotate3dAnimation(Context context, float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;

        mCenterX = centerX;
        mCenterY = centerY;
        mDepthZ = depthZ;
        mReverse = reverse;

        // Screen density, used later to scale down the perspective terms of the matrix.
        mScale = context.getResources().getDisplayMetrics().density;
        mRotationAxis = ROTATE_X;
    }


    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The angle is linear in the interpolated time, so 0 to 90 degrees at 0.5 gives 45.
        final float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);

        final float centerX = mCenterX;
        final float centerY = mCenterY;

        final Camera camera = mCamera;

        final Matrix matrix = t.getMatrix();

        Log.i("interpolatedTime", String.valueOf(interpolatedTime));
        // save and restore bracket each frame's translate and rotate, so they do not pile up
        // across frames.
        camera.save();
        if (mReverse) {
            camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
        }
        switch (mRotationAxis) {
            case ROTATE_X:
                camera.rotateX(degrees);
                break;
            case ROTATE_Y:
                camera.rotateY(degrees);
                break;
            default:
                camera.rotateX(degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();

        float[] mValues = new float[9];
        matrix.getValues(mValues);

        // Entries 6 and 7 of the row-major 3x3 matrix are the perspective terms. Dividing them by
        // density weakens the perspective, so at density 3 they become one third.
        mValues[6] = mValues[6] / mScale;
        mValues[7] = mValues[7] / mScale;

        matrix.setValues(mValues);
        // Moving the center to the origin before the rotation and back afterwards makes the view
        // pivot around (centerX, centerY).
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    public void setRotateAxis(int rotateAxis) {
        // Any other value is ignored and the previous axis is kept.
        if (rotateAxis == ROTATE_X || rotateAxis == ROTATE_Y) {
            mRotationAxis = rotateAxis;
        }
    }

}
