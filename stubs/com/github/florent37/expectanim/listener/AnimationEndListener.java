// Stand-in for com.github.florent37:expectanim: called when an ExpectAnim ends.
package com.github.florent37.expectanim.listener;

import com.github.florent37.expectanim.ExpectAnim;

public interface AnimationEndListener {
    void onAnimationEnd(ExpectAnim expectAnim);
}
