package com.vallarel.leanback.widget.presenter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

public class JustifiedVerticalGridPresenter extends VerticalGridPresenter {
    private VerticalGridView gridView;

    public JustifiedVerticalGridPresenter(int focusZoomFactor) {
        super(focusZoomFactor);
    }

    @Override
    protected ViewHolder createGridViewHolder(ViewGroup parent) {
        // Inflate a custom layout and pick the grid out of it by the leanback grid ID
        // Overwritten on every call, so only the grid of the most recently created view holder is
        // kept.
        gridView = LayoutInflater.from(parent.getContext())
                .inflate(com.vallarel.leanback.R.layout.presenter_justified_vertical_grid, parent, false)
                .findViewById(androidx.leanback.R.id.browse_grid);
        return new ViewHolder(gridView);
    }

    /**
     * Returns null until createGridViewHolder has run at least once.
     */
    public VerticalGridView getGridView() {
        return gridView;
    }
}
