/*
 * Pages through charging station details, where every page is a PoiDetailView. setData swaps in a
 * new ChargingDetailsAdapter after unregistering the old one. As pages are added, addView counts
 * them and, when the count reaches the offscreen page limit, copies that page's preview and
 * partial heights. It then sizes the enclosing MapSlidingUpPanelLayout unless that layout's
 * detail-value flag is already set. Because the flag is shared, the panel is sized once while it
 * stays set.
 */
package com.torvatec.chargenow.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.torvatec.chargenow.adapter.ChargingDetailsAdapter;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiDetails;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/******************************************************************************
 * Pager of charging station detail views; sizes the surrounding sliding
 * panel from the height of its pages.
 */

public class ChargingStationsViewPager extends ViewPager
{

	/**
	 * Heights copied from the page that completed the last count; getPartialHeight sums them.
	 */
	private int mPreviewHeight;
	private int mPartialHeight;
	/**
	 * Resets to zero at the offscreen limit, so heights are read from every limit-th added page;
	 * with a limit of 1, each added page.
	 */
	private int viewsAdded;

	public ChargingStationsViewPager(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
	}

	public ChargingStationsViewPager(Context context)
	{
		super(context);
	}

	public void setData(PoiDetails userLocation)
	{
		// The old adapter is unregistered before it is replaced.
		if(getAdapter() != null)
		{
			((ChargingDetailsAdapter)getAdapter()).unregister();
		}

		setAdapter(new ChargingDetailsAdapter(userLocation));
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		super.addView(child, index, params);

		viewsAdded++;

		if(viewsAdded == getOffscreenPageLimit())
		{
			viewsAdded = 0;
			// Children must be PoiDetailView, or these casts throw ClassCastException.
			mPreviewHeight = ((PoiDetailView)child).getPreviewHeight();
			mPartialHeight = ((PoiDetailView)child).getPartialHeight();
			// Expects the grandparent view to be the map's sliding panel.
			MapSlidingUpPanelLayout mapSlidingUpPanelLayout = (MapSlidingUpPanelLayout)(getParent().getParent());
			if(!mapSlidingUpPanelLayout.isDetailValueSet())
				calculatePanelValues(mapSlidingUpPanelLayout);
		}
		
		((PoiDetailView)child).enableRightArrow(true);
	}
	
	/**
	 * Order: set the panel height, reset the anchor, run onLayout directly so the new height is
	 * laid out, collapse the panel, then mark it set so addView skips later passes.
	 */
	public void calculatePanelValues(MapSlidingUpPanelLayout mapSlidingUpPanelLayout)
	{
		mapSlidingUpPanelLayout.setPanelHeight(getPartialHeight());
		mapSlidingUpPanelLayout.setPartialAnchorPoint(MapSlidingUpPanelLayout.ToolbarOption.RESET);
		mapSlidingUpPanelLayout.onLayout(false, 0, 0, 0, 0);
		mapSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		mapSlidingUpPanelLayout.setDetailValueSet(true);
	}

	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);

		// Each page gets the pager's visibility as well.
		for(int i = 0; i<getChildCount(); i++)
		{
			getChildAt(i).setVisibility(visibility);
		}
	}

	public int getPartialHeight()
	{
		// Example: preview 120 px plus partial 80 px gives a 200 px panel height.
		return mPreviewHeight + mPartialHeight;
	}

}
