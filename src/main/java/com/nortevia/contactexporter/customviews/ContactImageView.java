/*
 * Shows a contact's initial over a colored circle. The attribute constructor reads the color,
 * circle size, text size and letter from XML into fields. init then inflates the child layout into
 * this view and pushes those fields onto the circle ImageView and the letter TextView. The public
 * setters change the letter and the color at run time. init relies on the fields already being
 * set, so each constructor calls it last.
 */
package com.nortevia.contactexporter.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortevia.contactexporter.R;

/**
 * Custom contact image view to display contact first letter along with colored background
 */

public class ContactImageView extends RelativeLayout {

  private Context context;
  private ImageView circleView;
  private TextView txtFirstLetter;
  /**
   * Sizes are pixel values from getDimension cut to int, so 40.7px becomes 40. The one- and
   * three-argument constructors read nothing, so in them all four stay 0.
   */
  private int circleHeight, circleWidth, circleTextSize, circleColor;
  private String firstLetterStr;
  private RelativeLayout circleContainer;

  public ContactImageView(Context context) {
    super(context);
    init(context);
  }

  public ContactImageView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);

    TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ContactImageView);
    // Only attributes given a value in XML are counted, so an omitted one leaves its field at 0 or
    // null.
    int count = a.getIndexCount();

    for (int i = 0; i < count; i++) {
      int attr = a.getIndex(i);
      // indices within the ContactImageView styleable
      switch (attr) {
        case R.styleable.ContactImageView_circleColor:
          circleColor = a.getColor(attr, 0);
          break;
        case R.styleable.ContactImageView_circleHeight:
          circleHeight = (int) a.getDimension(attr, 0);
          break;
        case R.styleable.ContactImageView_circleLetter:
          firstLetterStr = a.getString(attr);
          break;
        case R.styleable.ContactImageView_circleTextSize:
          circleTextSize = (int) a.getDimension(attr, 0);
          break;
        case R.styleable.ContactImageView_circleWidth:
          circleWidth = (int) a.getDimension(attr, 0);
          break;
      }
    }
    a.recycle();  //to avoid memory leaks

    init(context);
  }

  public ContactImageView(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    init(context);
  }

  /**
   * Initialise all elements
   *
   * @param context activity context
   */
  private void init(Context context) {
    this.context = context;
    // With this as root, the inflated layout is attached here and inflate returns this view, so
    // the cast holds.
    circleContainer = (RelativeLayout) inflate(getContext(), R.layout.view_contact_image, this);
    circleView = (ImageView) findViewById(R.id.circle);
    txtFirstLetter = (TextView) findViewById(R.id.firstLetter);
    txtFirstLetter.setText(firstLetterStr);
    // The attribute was read as a dimension in pixels.
    txtFirstLetter.setTextSize(TypedValue.COMPLEX_UNIT_PX, circleTextSize);
    // The cast needs the circle's parent in view_contact_image to be a RelativeLayout.
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) circleView.getLayoutParams();
    layoutParams.width = circleWidth;
    layoutParams.height = circleHeight;
    circleView.setLayoutParams(layoutParams);
    setCircleColor(circleColor);
  }


  /**
   * set first letter of the contact
   *
   * @param firstLetter string of contact first letter
   */
  public void setFirstLetter(String firstLetter) {
    // Uppercases with the default locale, and a null argument throws NullPointerException. The
    // letter set from XML in init is shown as written.
    firstLetterStr = firstLetter.toUpperCase();
    txtFirstLetter.setText(firstLetterStr);
  }


  /**
   * set circle background color
   *
   * @param circleColor color for background
   */
  public void setCircleColor(int circleColor) {
    this.circleColor = circleColor;
    // The circle background must be a LayerDrawable holding a GradientDrawable layer with id
    // shape_id, or the casts or the layer lookup fail.
    LayerDrawable drawable = (LayerDrawable) circleView.getBackground();
    ((GradientDrawable) drawable.findDrawableByLayerId(R.id.shape_id)).setColor(circleColor);
  }
}
