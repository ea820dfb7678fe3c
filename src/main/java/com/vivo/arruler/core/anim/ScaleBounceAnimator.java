/*
 * Scales a view down while it is pressed and back up when it is released, keeping one set of four
 * ObjectAnimators per view id in a nested SparseArray. press and release look up that set,
 * building it on first use, and play the X and Y animators of one phase together in a fresh
 * AnimatorSet. press first cancels any running release animators. A cancel listener on the release
 * X animator then moves the press start to the scale already reached, so a quick re-press shrinks
 * from there instead of jumping back to full size. cancelAll stops the cached animators of every
 * view.
 */
package com.vivo.arruler.core.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * 控制view的缩放动画
 * 通过press和release方法来给view添加放大和缩小的动画
 */
public class ScaleBounceAnimator {

    // 缩小到press状态的时间
    private int pressDuration = 50;
    // 恢复到Release状态的时间
    private int releaseDuration = 250;

    // 动画的起始尺寸
    private float maxScale = 1.0f;
    // 动画的终点尺寸
    private float minScale = 0.75f;


    /**
     * Outer key is the view id. Inner keys 1 and 2 hold press X/Y and 3 and 4 hold release X/Y.
     * Views sharing an id share the set built for the first of them, whose animators target that
     * first view.
     */
    private volatile SparseArray<SparseArray<ObjectAnimator>> animators = new SparseArray<>();

    // 各动画使用的贝塞尔插值器
    private final BezierInterpolator pressInterpolator = new BezierInterpolator(0.38f, 0.60f, 0.58f, 1f);
    /**
     * Each interpolator instance is shared by the X and Y animators of every view. It resets its
     * search index whenever an input falls below its last position, so interleaved callers still
     * get correct values.
     */
    private final BezierInterpolator releaseInterpolator = new BezierInterpolator(0.12f, 0, 0.20f, 1);
    private final BezierInterpolator settleInterpolator = new BezierInterpolator(0.30f, 0.95f, 0.33f, 1f);

    public ScaleBounceAnimator() {
    }

    /**
     * 执行按下动画
     *
     * @param view 需要执行动画的View
     */
    public void press(final View view) {
        // 获取View的动画信息
        SparseArray<ObjectAnimator> animators = this.animators.get(view.getId());
        // animators is always null here, so the null check inside getOrCreateAnimators always
        // passes on this path.
        if (animators == null) {
            // 新注册的View需要创建动画
            animators = getOrCreateAnimators(view, animators);
        }
        AnimatorSet animatorSet = new AnimatorSet();

        // 取消之前可能会有的残余动画
        cancelIfRunning(animators.get(3));
        cancelIfRunning(animators.get(4));
        animatorSet.cancel();
        // This runs after the release cancels above, so the press animators start from whatever
        // values the cancel listener just wrote. X and Y shrink in parallel over pressDuration (50
        // ms).
        animatorSet.play(animators.get(1)).with(animators.get(2));
        animatorSet.start();
    }

    /**
     * 执行弹回动画
     *
     * @param view 需要执行弹回动画的View
     */
    public void release(final View view) {
        // 获取View的动画信息
        SparseArray<ObjectAnimator> animators = this.animators.get(view.getId());
        if (animators == null) {
            animators = getOrCreateAnimators(view, animators);
        }
        ObjectAnimator pressAnimScaleX = animators.get(1);
        AnimatorSet animatorSet = new AnimatorSet();
        if (pressAnimScaleX.isStarted()) {
            animatorSet.play(animators.get(3)).with(animators.get(4));
        } else {
            animatorSet.play(animators.get(3)).with(animators.get(4));
        }
        // Release always runs from minScale 0.75 to maxScale 1.0 over 250 ms, because only the
        // press animators' start values are ever rewritten.
        animatorSet.start();
    }

    /**
     * 获取缓存中的动画，如没有则新建
     *
     * @param view 缓存需要的View
     * @return 返回所有的动画
     */
    private SparseArray<ObjectAnimator> getOrCreateAnimators(View view, SparseArray<ObjectAnimator> animators) {
        if (animators == null) {
            final ObjectAnimator pressX = createScaleAnimator(view, maxScale, minScale, pressDuration, pressInterpolator, "scaleX");
            final ObjectAnimator pressY = createScaleAnimator(view, maxScale, minScale, pressDuration, pressInterpolator, "scaleY");
            ObjectAnimator releaseX = createScaleAnimator(view, minScale, maxScale, releaseDuration, releaseInterpolator, "scaleX");
            ObjectAnimator releaseY = createScaleAnimator(view, minScale, maxScale, releaseDuration, releaseInterpolator, "scaleY");
            animators = new SparseArray<>();
            animators.put(1, pressX);
            animators.put(2, pressY);
            animators.put(3, releaseX);
            animators.put(4, releaseY);
            // The set is cached before the listener is attached. The listener is added only when
            // the set is created, so each release X carries exactly one cancel listener.
            this.animators.put(view.getId(), animators);

            // releaseX被取消时，将按下动画的起点重置为releaseX当前的缩放值
            releaseX.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animator) {
                    super.onAnimationCancel(animator);
                    // This is the scale release X had reached when cancelled. For example, if it
                    // is cancelled at 0.9, the next press animates 0.9 → 0.75 instead of 1.0 →
                    // 0.75.
                    float fromValue = (float) ((ObjectAnimator) animator).getAnimatedValue();
                    if (fromValue == maxScale) {
                        pressX.setFloatValues(maxScale, minScale);
                        pressY.setFloatValues(maxScale, minScale);
                    } else {
                        pressX.setFloatValues(fromValue, minScale);
                        pressY.setFloatValues(fromValue, minScale);
                    }
                }
            });
        }
        return animators;
    }

    /**
     * 创建一个具体的动画
     *
     * @param view         控件
     * @param from         起始尺寸
     * @param to           终点尺寸
     * @param duration     动画时长
     * @param interpolator 动画插值器
     * @param propertyName 动画属性名
     * @return 创建的动画
     */
    private ObjectAnimator createScaleAnimator(View view, float from, float to, int duration, Interpolator interpolator, String propertyName) {
        final ObjectAnimator anim = ObjectAnimator.ofFloat(view, propertyName, from, to);
        anim.setDuration(duration);
        anim.setInterpolator(interpolator);
        return anim;
    }

    /**
     * Cached animators stay in the map, so a later press reuses them. Cancelling a running release
     * X here also rewrites the press start through its listener.
     */
    public void cancelAll() {
        if (animators.size() > 0) {
            for (int i = 0; i < animators.size(); i++) {
                SparseArray<ObjectAnimator> viewAnimators = animators.valueAt(i);
                if (viewAnimators != null) {
                    cancelIfRunning(viewAnimators.get(1));
                    cancelIfRunning(viewAnimators.get(2));
                    cancelIfRunning(viewAnimators.get(3));
                    cancelIfRunning(viewAnimators.get(4));
                }
            }
        }
    }

    private void cancelIfRunning(ObjectAnimator anim) {
        // isStarted is also true during a start delay. Animators that were never started are
        // skipped, so their cancel listeners do not fire.
        if (anim != null && anim.isStarted()) {
            anim.cancel();
        }
    }
}
