// Stand-in for com.github.florent37:expectanim: the expected end states of an animated view.
package com.github.florent37.expectanim.core;

import android.view.View;

public final class Expectations {
    private Expectations() {
    }

    /** The state a view is animated to; fields left null keep the view's own value. */
    public static final class Target {
        public Float alpha;
        public Integer visibility;
        public Float translationY;
    }

    /** Fills in the part of a view's target state that it expects. */
    public interface Expectation {
        void apply(View view, Target target);
    }

    public static Expectation alpha(float alpha) {
        return (view, target) -> target.alpha = alpha;
    }

    public static Expectation visible() {
        return (view, target) -> target.visibility = View.VISIBLE;
    }

    public static Expectation invisible() {
        return (view, target) -> target.visibility = View.INVISIBLE;
    }

    /** The view's top ends level with the other view's top. */
    public static Expectation alignTop(View other) {
        return (view, target) -> target.translationY = view.getTranslationY() + windowY(other) - windowY(view);
    }

    /** The view's top ends at the other view's bottom. */
    public static Expectation belowOf(View other) {
        return (view, target) -> target.translationY =
                view.getTranslationY() + windowY(other) + other.getHeight() - windowY(view);
    }

    private static int windowY(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }
}
