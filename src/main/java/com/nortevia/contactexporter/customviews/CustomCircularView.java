/*
 * Fills a white circle in the top-left corner of this layout. The circle is sized from the
 * circle_view_width and circle_view_height dimensions, not from the view's measured size.
 */
package com.nortevia.contactexporter.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.nortevia.contactexporter.R;

/**
 * Custom circular view to draw a white circle sized by the circle height and width defined in resources.
 */

public class CustomCircularView extends RelativeLayout {

  private Paint paint;

  public CustomCircularView(Context context) {
    super(context);
    init();
  }

  public CustomCircularView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);

    TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.CustomElevationView);
    int count = a.getIndexCount();

    for (int i = 0; i < count; i++) {
      a.getIndex(i);
    }
    a.recycle();  //to avoid memory leaks
    init();
  }

  public CustomCircularView(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    init();
  }

  private void init() {
    // The Paint is created once here, so onDraw, which runs on every redraw, allocates none.
    paint = new Paint();
    paint.setColor(Color.WHITE);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int circleWidth = (int) getResources().getDimension(R.dimen.circle_view_width);
    int circleHeight = (int) getResources().getDimension(R.dimen.circle_view_height);

    // The center is half the width by half the height and the radius is half the width. For 100 by
    // 80 px this gives center (50, 40) and radius 50. Integer division drops odd pixels, so a
    // width of 101 gives 50.
    canvas.drawCircle(circleWidth / 2, circleHeight / 2, circleWidth / 2, paint);
  }
}
