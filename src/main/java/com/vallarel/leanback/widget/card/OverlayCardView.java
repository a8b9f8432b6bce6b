package com.vallarel.leanback.widget.card;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.BaseCardView;

import com.vallarel.leanback.R;

public class OverlayCardView extends BaseCardView {

  private ImageView image;
  private ImageView imageOverlay;
  private FrameLayout layout;

  public OverlayCardView(Context context, int theme) {
    super(new ContextThemeWrapper(context, theme), null, 0);
    // The context is already wrapped with the theme, so 0 is passed as the
    // defStyleAttr to avoid reapplying a default style attribute.
    initOverlayCardView(theme);
  }

  public OverlayCardView(Context context) {
    this(context, null);
  }

  public OverlayCardView(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.imageCardViewStyle);
  }

  public OverlayCardView(
    Context context,
    AttributeSet attrs,
    int defStyleAttr
  ) {
    super(
      getStyledContext(context, attrs, defStyleAttr),
      attrs,
      defStyleAttr
    );
    // This resolves the same style that wrapped the context passed to super, so the view's theme
    // and the overlay attributes read below come from one source.
    initOverlayCardView(getOverlayCardViewStyle(context, attrs, defStyleAttr));
  }

  private static int getOverlayCardViewStyle(
    Context context,
    AttributeSet attrs,
    int defStyleAttr
  ) {
    // The style set on the XML element wins. Only when there is none, or attrs is null, is
    // overlay_theme read from the context's current theme. The result is 0 when neither is set.
    int style = (attrs == null) ? 0 : attrs.getStyleAttribute();
    if (style == 0) {
      final TypedArray a = context.obtainStyledAttributes(
        R.styleable.OverlayCardView
      );
      style = a.getResourceId(R.styleable.OverlayCardView_overlay_theme, 0);
      a.recycle();
    }
    return style;
  }

  private static Context getStyledContext(
    Context context,
    AttributeSet attrs,
    int defStyleAttr
  ) {
    int style = getOverlayCardViewStyle(context, attrs, defStyleAttr);
    return new ContextThemeWrapper(
      context,
      style
    );
  }

  private void initOverlayCardView(int theme) {
    setFocusable(true);
    setFocusableInTouchMode(true);
    setCardType(BaseCardView.CARD_TYPE_MAIN_ONLY);
    Context context = getContext();
  
    LayoutInflater inflater = LayoutInflater.from(context);
    // The layout is attached to this card. This must run before the findViewById calls below, or
    // they return null.
    inflater.inflate(R.layout.card_view_overlay, this);

    TypedArray styledAttrs = context.obtainStyledAttributes(
      theme,
      R.styleable.OverlayCardView
    );
    // The default_background color is used when the theme does not define
    // overlay_background_color.
    int background = styledAttrs.getInt(
      R.styleable.OverlayCardView_overlay_background_color,
      ContextCompat.getColor(getContext(), R.color.default_background)
    );
    // A value of -1 means the attribute is absent. The image then keeps whatever the inflated
    // layout gives it.
    int image = styledAttrs.getResourceId(
      R.styleable.OverlayCardView_overlay_image,
      -1
    );

    int icon = styledAttrs.getResourceId(R.styleable.OverlayCardView_overlay_icon, -1);

    layout = findViewById(R.id.card_view_overlay_container);
    this.image = findViewById(R.id.card_view_overlay_image);
    imageOverlay = findViewById(R.id.card_view_overlay_icon);


    // The setters use the views found just above, so this step must come after those lookups.
    setCardBackgroundColor(background);
    if(image != -1) {
      setImage(image);
    }
    if(icon != -1) {
      setImageOverlay(icon);
    }

    // The TypedArray is recycled only after every value has been read from it.
    styledAttrs.recycle();
  }

  public ImageView getImage() {return image;}

  public ImageView getImageOverlay() {return imageOverlay;}

  public FrameLayout getLayout() {return layout;}

  @Override
  public boolean hasOverlappingRendering() {
    // Returning false lets the framework apply alpha to this card without an offscreen buffer.
    // Overlapping children are then blended one by one.
    return false;
  }


  /**
   * Sets the background color of the card.
   * @param color A color value for the background.
   */
  public void setCardBackgroundColor(int color) {
    setBackgroundColor(color);
  }

  /**
   * Sets the image resource id.
   * @param image A resource id of the image.
   */
  public void setImage(int image) {
    this.image.setImageResource(image);
  }

  /**
   * Sets the image drawable.
   * @param image Drawable to set to the image card.
   */
  public void setImage(Drawable image) {
    this.image.setImageDrawable(image);
  }

  /**
   * Sets the width and height of the image card.
   * The dimensions arguments are the same used for LayoutParams.
   * @param width A dimension or one of the special values:
   *              WRAP_CONTENT/MATCH_PARENT
   * @param height A dimension or one of the special values:
   *               WRAP_CONTENT/MATCH_PARENT
   */
  public void setImageDimensions(int width, int height) {
    // This needs layout params already assigned by inflation into the container. Re-setting the
    // changed params requests a new layout.
    ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
    layoutParams.width = width;
    layoutParams.height = height;
    image.setLayoutParams(layoutParams);
  }

  /**
   * Sets the image resource id.
   * @param icon A resource id of the image.
   */
  public void setImageOverlay(int icon) {
    this.imageOverlay.setImageResource(icon);
  }

  /**
   * Sets the image drawable.
   * @param icon Drawable to set to the image overlay card.
   */
  public void setImageOverlay(Drawable icon) {
    this.imageOverlay.setImageDrawable(icon);
  }

  /**
   * Sets the width and height of the image overlay.
   * The dimensions arguments are the same used for LayoutParams.
   * @param width A dimension or one of the special values:
   *              WRAP_CONTENT/MATCH_PARENT
   * @param height A dimension or one of the special values:
   *               WRAP_CONTENT/MATCH_PARENT
   */
  public void setImageOverlayDimensions(int width, int height) {
    ViewGroup.LayoutParams layoutParams = imageOverlay.getLayoutParams();
    layoutParams.width = width;
    layoutParams.height = height;
    imageOverlay.setLayoutParams(layoutParams);
  }

  /**
   * Sets the width and height of the card.
   * The dimensions arguments are the same used for LayoutParams.
   * @param width A dimension or one of the special values:
   *              WRAP_CONTENT/MATCH_PARENT
   * @param height A dimension or one of the special values:
   *               WRAP_CONTENT/MATCH_PARENT
   */
  public void setLayoutDimensions(int width, int height) {
    ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
    layoutParams.width = width;
    layoutParams.height = height;
    layout.setLayoutParams(layoutParams);
  }


}
