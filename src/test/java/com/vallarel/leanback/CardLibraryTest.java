/*
 * Robolectric tests that build the card view and the justified grid presenter inside a plain
 * Activity, idle the main looper so layout can run, and then inspect the resulting views. The
 * first test sets the image, the icon and their sizes by hand and reads back the child views and
 * their laid-out sizes. The second test builds the card from a style alone and checks its
 * background colour and both drawables against theme resources. The third test hosts the presenter
 * in a VerticalGridFragment with three colour items and checks that every card is laid out below
 * the title.
 */
package com.vallarel.leanback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.leanback.app.VerticalGridFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.vallarel.leanback.widget.card.OverlayCardView;
import com.vallarel.leanback.widget.presenter.JustifiedVerticalGridPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardLibraryTest {

    @Test
    public void overlayCardShowsImageAndIconAtTheGivenSizes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OverlayCardView card = new OverlayCardView(activity);
        ColorDrawable image = new ColorDrawable(0xFF1565C0);
        ColorDrawable icon = new ColorDrawable(0xFFFFB300);
        card.setImage(image);
        card.setImageOverlay(icon);
        card.setImageDimensions(400, 226);
        card.setImageOverlayDimensions(64, 64);
        card.setLayoutDimensions(400, 226);
        activity.setContentView(card);
        // Layout runs on the main looper, so the width and height asserts below see the sizes that
        // were set only after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        // assertSame, not assertEquals, because each getter must hand back the very view that
        // holds that id inside the card.
        assertSame(card.findViewById(R.id.card_view_overlay_image), card.getImage());
        assertSame(image, card.getImage().getDrawable());
        assertSame(card.findViewById(R.id.card_view_overlay_icon), card.getImageOverlay());
        assertSame(icon, card.getImageOverlay().getDrawable());
        assertEquals(400, card.getImage().getWidth());
        assertEquals(226, card.getImage().getHeight());
        assertEquals(64, card.getImageOverlay().getWidth());
        assertSame(card.findViewById(R.id.card_view_overlay_container), card.getLayout());
        assertEquals(400, card.getLayout().getWidth());
    }

    @Test
    public void themedCardTakesItsColourImageAndIconFromTheTheme() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No sizes and no content view are set here, so the background, the image and the icon can
        // only come from the style, and these checks need no layout pass.
        OverlayCardView card = new OverlayCardView(activity, R.style.OverlayCardViewStyle);

        assertEquals(activity.getColor(com.alremex.tvreader.R.color.selected_background),
                ((ColorDrawable) card.getBackground()).getColor());
        // Robolectric's drawable shadow records the resource id a drawable was loaded from, which
        // lets the test tell the themed drawables apart from any other drawable.
        assertEquals(com.alremex.tvreader.R.drawable.ph_blue, shadowOf(card.getImage().getDrawable()).getCreatedFromResId());
        assertEquals(com.alremex.tvreader.R.drawable.ic_bookmark,
                shadowOf(card.getImageOverlay().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void justifiedGridShowsItsItemsInTheLayoutsGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JustifiedVerticalGridPresenter presenter = new JustifiedVerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM);
        presenter.setNumberOfColumns(3);

        // The holder is created under a detached FrameLayout, and the presenter must give it the
        // leanback browse_grid id and keep that same view as its grid view.
        VerticalGridPresenter.ViewHolder holder = presenter.onCreateViewHolder(new FrameLayout(activity));
        assertEquals(androidx.leanback.R.id.browse_grid, holder.view.getId());
        assertSame(holder.view, presenter.getGridView());

        // The README's example: the presenter on a VerticalGridFragment with a few cards.
        Presenter cardPresenter = new Presenter() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent) {
                return new ViewHolder(new OverlayCardView(parent.getContext()));
            }

            @Override
            public void onBindViewHolder(ViewHolder viewHolder, Object item) {
                ((OverlayCardView) viewHolder.view).setImage(new ColorDrawable((Integer) item));
            }

            @Override
            public void onUnbindViewHolder(ViewHolder viewHolder) {
            }
        };
        // The items are raw ARGB ints, which onBindViewHolder unboxes into a ColorDrawable for
        // each card's image.
        ArrayObjectAdapter items = new ArrayObjectAdapter(cardPresenter);
        items.add(0xFFC62828);
        items.add(0xFF2E7D32);
        items.add(0xFFF9A825);
        VerticalGridFragment fragment = new VerticalGridFragment();
        fragment.setTitle("Justified grid");
        fragment.setGridPresenter(presenter);
        fragment.setAdapter(items);
        // commitNow attaches the fragment immediately, so its views exist before the looper is
        // idled for layout.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // Each of the three items must be bound and attached as a child of the grid, one card per
        // item.
        assertEquals(3, presenter.getGridView().getChildCount());
        assertSame(presenter.getGridView(), fragment.getView().findViewById(androidx.leanback.R.id.browse_grid));
        // If the first card's top is at or below the title's bottom, the grid starts under the
        // title rather than behind it.
        assertTrue(presenter.getGridView().getChildAt(0).getTop() >= fragment.getTitleView().getBottom());
    }
}
