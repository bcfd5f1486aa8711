// Stand-in for com.github.paolorotolo:appintro (ISlideBackgroundColorHolder): a slide that gives its own background colour.
package com.github.paolorotolo.appintro;

public interface ISlideBackgroundColorHolder {
    int getDefaultBackgroundColor();

    void setBackgroundColor(int backgroundColor);
}
