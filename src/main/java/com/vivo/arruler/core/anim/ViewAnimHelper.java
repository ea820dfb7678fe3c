/*
 * Animates a measurement's item container between its measured pose on screen (center, size and
 * rotation from MeasureResult) and a centered, unscaled, upright pose, while fading a background
 * view in or out. playResultAnimation derives both end states from the container's current width
 * and height. It builds six ObjectAnimators with one shared duration and an accelerate-decelerate
 * curve, and plays them together. The result's animating flag prevents overlapping runs: it is set
 * before starting and cleared, with callback value 0, when the rotation animator ends.
 */
package com.vivo.arruler.core.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.vivo.arruler.core.util.ScreenUtils;
import com.vivo.arruler.data.callback.IntCallback;
import com.vivo.arruler.data.model.MeasureResult;
import com.vivo.arruler.ui.base.BaseActivity;

public class ViewAnimHelper {
    public static void playResultAnimation(final MeasureResult measureResult, final LinearLayout measureItemContainer, final View background, final BaseActivity mActivity, final IntCallback callback) {
        // A call made while an animation is running is dropped, not queued, so the selected state
        // is read only when a new run starts.
        if (measureResult.isAnimating()) {
            // 动画进行中，忽略本次调用
            return;
        }
        measureResult.setAnimating(true);
        int duration = measureResult.getDuration();

        float layoutIntoW = measureItemContainer.getWidth();
        float layoutIntoH = measureItemContainer.getHeight();
        // This is the translation that centers the container on screen. For example, a screen
        // width of 1080 and a container width of 400 give tx = 540 − 200 = 340.
        float tx = ScreenUtils.getScreenWidth(mActivity) * 1.0f / 2.0f - layoutIntoW * 1.0f / 2.0f;//距离中心位置的距离
        float ty = ScreenUtils.getScreenHeight(mActivity) * 1.0f / 2.0f - layoutIntoH * 1.0f / 2.0f;//距离中心位置的距离
        // Maps the container to the measured size. For example, a measured width of 200 on a
        // 400-wide container gives 0.5. The container must already be laid out with a nonzero
        // size.
        float scaleX = measureResult.getWidth() / layoutIntoW;
        float scaleY = measureResult.getHeight() / layoutIntoH;

        // Scale and rotation pivot on the view center by default, so this places the container's
        // center on the measured center. For example, centerX 300 with width 400 gives 100.
        float absTranslationX = measureResult.getCenterX() - layoutIntoW / 2;
        float absTranslationY = measureResult.getCenterY() - layoutIntoH / 2;

        float absRotation = measureResult.getRotation();

        ObjectAnimator rotationAnim;
        ObjectAnimator scaleXAnim;
        ObjectAnimator scaleYAnim;
        ObjectAnimator alphaAnim;
        ObjectAnimator translationAnimX;
        ObjectAnimator translationAnimY;
        // Selected runs from the measured pose to the centered one and fades the background in.
        // Unselected uses the same pairs with from and to swapped.
        if (measureResult.isSelected()) {
            // 入场动画
            rotationAnim = createAnimator(measureItemContainer, absRotation, 0.0f, duration, null, "rotation");
            scaleXAnim = createAnimator(measureItemContainer, scaleX, 1.0f, duration, null, "scaleX");
            scaleYAnim = createAnimator(measureItemContainer, scaleY, 1.0f, duration, null, "scaleY");
            translationAnimX = createAnimator(measureItemContainer, absTranslationX, tx, duration, null, "translationX");
            translationAnimY = createAnimator(measureItemContainer, absTranslationY, ty, duration, null, "translationY");
            alphaAnim = createAnimator(background, 0.0f, 1.0f, duration, null, "alpha");
        } else {
            // 退场动画
            rotationAnim = createAnimator(measureItemContainer, 0.0f, absRotation, duration, null, "rotation");
            scaleXAnim = createAnimator(measureItemContainer, 1.0f, scaleX, duration, null, "scaleX");
            scaleYAnim = createAnimator(measureItemContainer, 1.0f, scaleY, duration, null, "scaleY");
            translationAnimX = createAnimator(measureItemContainer, tx, absTranslationX, duration, null, "translationX");
            translationAnimY = createAnimator(measureItemContainer, ty, absTranslationY, duration, null, "translationY");
            alphaAnim = createAnimator(background, 1f, 0f, duration, null, "alpha");
        }
        // All six animators share a duration and start together, so the end of rotation marks the
        // end of the set. Android also calls onAnimationEnd after a cancel, so the flag is cleared
        // in that case too.
        rotationAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                measureResult.setAnimating(false);
                if (callback != null) {
                    callback.onResult(0);
                }
            }
        });
        AnimatorSet rotationAnimSet = new AnimatorSet();
        // Each with call anchors to the translationAnimX node, so all six animators start at the
        // same moment.
        rotationAnimSet.play(translationAnimX).with(translationAnimY).with(scaleXAnim).with(scaleYAnim).with(rotationAnim).with(alphaAnim);
        rotationAnimSet.start();
    }


    /**
     * A null interpolator falls back to AccelerateDecelerateInterpolator, which every call in this
     * class receives.
     */
    private static ObjectAnimator createAnimator(final View view, float from, float to, int duration, Interpolator interpolator, String propertyName) {
        final ObjectAnimator anim = ObjectAnimator.ofFloat(view, propertyName, from, to);
        anim.setDuration(duration);
        if (interpolator != null) {
            anim.setInterpolator(interpolator);
        } else {
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        return anim;
    }
}
