// Stand-in for com.github.florent37:expectanim (ExpectAnim): animates views to the states they are expected to be in.
package com.github.florent37.expectanim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import com.github.florent37.expectanim.core.Expectations.Expectation;
import com.github.florent37.expectanim.core.Expectations.Target;
import com.github.florent37.expectanim.listener.AnimationEndListener;
import com.github.florent37.expectanim.listener.AnimationStartListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This stub keeps only alpha, translationY and visibility in each Target, so only those properties
 * change. The ExpectAnim library also has expectations for scale, rotation, size and other
 * positions, and none of them exist here.
 */
public class ExpectAnim {
    private final Map<View, List<Expectation>> expectations = new LinkedHashMap<>();
    private final List<AnimationStartListener> startListeners = new ArrayList<>();
    private final List<AnimationEndListener> endListeners = new ArrayList<>();
    private long duration = 300;

    /** The expectations for one view, given with toBe. */
    public class ViewExpectation {
        private final View view;

        ViewExpectation(View view) {
            this.view = view;
        }

        public ExpectAnim toBe(Expectation... list) {
            List<Expectation> forView = expectations.get(view);
            if (forView == null) expectations.put(view, forView = new ArrayList<>());
            for (Expectation expectation : list) forView.add(expectation);
            return ExpectAnim.this;
        }
    }

    public ViewExpectation expect(View view) {
        return new ViewExpectation(view);
    }

    public ExpectAnim toAnimation() {
        return this;
    }

    public ExpectAnim setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public ExpectAnim addStartListener(AnimationStartListener listener) {
        startListeners.add(listener);
        return this;
    }

    public ExpectAnim addEndListener(AnimationEndListener listener) {
        endListeners.add(listener);
        return this;
    }

    public void start() {
        List<View> views = new ArrayList<>(expectations.keySet());
        List<Target> targets = new ArrayList<>();
        float[] alphas = new float[views.size()];
        float[] translations = new float[views.size()];
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            Target target = new Target();
            for (Expectation expectation : expectations.get(view)) expectation.apply(view, target);
            targets.add(target);
            alphas[i] = view.getAlpha();
            translations[i] = view.getTranslationY();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> {
            float f = animation.getAnimatedFraction();
            for (int i = 0; i < views.size(); i++) {
                Target target = targets.get(i);
                if (target.alpha != null) views.get(i).setAlpha(alphas[i] + (target.alpha - alphas[i]) * f);
                if (target.translationY != null)
                    views.get(i).setTranslationY(translations[i] + (target.translationY - translations[i]) * f);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // a view that is to show is shown for the whole animation
                for (int i = 0; i < views.size(); i++)
                    if (Integer.valueOf(View.VISIBLE).equals(targets.get(i).visibility)) views.get(i).setVisibility(View.VISIBLE);
                for (AnimationStartListener listener : startListeners) listener.onAnimationStart(ExpectAnim.this);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for (int i = 0; i < views.size(); i++) {
                    Target target = targets.get(i);
                    if (target.alpha != null) views.get(i).setAlpha(target.alpha);
                    if (target.translationY != null) views.get(i).setTranslationY(target.translationY);
                    if (target.visibility != null) views.get(i).setVisibility(target.visibility);
                }
                for (AnimationEndListener listener : endListeners) listener.onAnimationEnd(ExpectAnim.this);
            }
        });
        animator.start();
    }
}
