/*
 * Shows or hides a given ImageView and runs the rotate animation from resources on it. hide clears
 * the animation before setting the view GONE.
 */
package com.video.naruto.shippuden.utils;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.video.naruto.R;

/**
 * A spinning image used as the progress indicator.
 */
public class Loading {

    private final ImageView imageView;

    public Loading(ImageView imageView) {
        this.imageView = imageView;
    }

    public void show() {
        imageView.setVisibility(View.VISIBLE);
        imageView.startAnimation(AnimationUtils.loadAnimation(imageView.getContext(), R.anim.rotate));
    }

    public void hide() {
        imageView.clearAnimation();
        imageView.setVisibility(View.GONE);
    }
}
