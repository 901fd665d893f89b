/*
 * Builds two children in code rather than inflating them: an image scaled to fit inside the view,
 * and a spinner centred on top of it that starts hidden. Callers reach both through the getters,
 * and they set the image and show or hide the spinner themselves.
 */
package com.nortevia.contactexporter.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * An image that is downloaded: an ImageView filling the view and a ProgressBar centred over it,
 * hidden until a download is under way.
 */
public class DownloadableView extends RelativeLayout {

    private ImageView imgView;
    private ProgressBar progress;

    public DownloadableView(Context context) {
        super(context);
        init(context);
    }

    public DownloadableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors run this, so a view made in code and one made from XML get the same
     * children.
     */
    private void init(Context context) {
        imgView = new AppCompatImageView(context);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imgView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The spinner is added after the image, so the RelativeLayout draws it above the image.
        progress = new ProgressBar(context);
        progress.setVisibility(View.GONE);
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.addRule(CENTER_IN_PARENT);
        addView(progress, progressParams);
    }

    public ImageView getImgView() {
        return imgView;
    }

    public ProgressBar getProgress() {
        return progress;
    }
}
