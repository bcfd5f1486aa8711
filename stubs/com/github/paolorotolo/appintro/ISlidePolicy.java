// Stand-in for com.github.paolorotolo:appintro (ISlidePolicy): a slide that may refuse to be left by Next.
package com.github.paolorotolo.appintro;

public interface ISlidePolicy {
    boolean isPolicyRespected();

    void onUserIllegallyRequestedNextPage();
}
