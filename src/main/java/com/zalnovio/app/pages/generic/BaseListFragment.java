package com.zalnovio.app.pages.generic;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.Map;

/**
 * Fills the page's adapter_view list with the active feed's items, in the row layouts a page
 * names for each row type.
 */
public abstract class BaseListFragment<F extends BaseAdapterFragment.IAdapterFeedData<I>, I> extends BaseAdapterFragment<F, I>
{
	/** The key under which a row keeps its view holder. */
	public static final int VIEW_HOLDER_TAG = R.id.view_holder_tag;
	/**
	 * Every row uses type 0, so getRowViewTypesMap must have an entry under 0.
	 */
	private static final int ROW_TYPE = 0;
	/**
	 * Keys are in the "{$Name}" form that getTranslatedText expects.
	 */
	private static final String FAILED_LMS_KEY = "{$ErrorHandleTitle}";
	private static final String LOADING_LMS_KEY = "{$IndicatorLoading}";

	private ListView mListView;

	public BaseListFragment(FeedNavigationController feedNavigation)
	{
		super(feedNavigation);
	}

	protected abstract int getLayoutRes();

	/** Each row type's left-to-right and right-to-left row layouts. */
	public abstract Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap();

	/** Runs once for each row view that is inflated. */
	public abstract void processNewRowType(View row, int rowType);

	public abstract void bindRow(View convertView, int rowType, I item, int position, ViewGroup parent);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(getLayoutRes(), container, false);
		// The layout must contain a ListView with the id adapter_view.
		mListView = (ListView) view.findViewById(R.id.adapter_view);
		// Rows the adapter adds later are not reached by this call.
		LayoutApplier.getInstance().applyColors(view);
		// Runs each time the view is created, so returning to the page with Back reloads its feed.
		refreshData(true);
		return view;
	}

	/**
	 * Reloads the active feed and shows its items, with a progress dialog while it loads when
	 * showProgress is set.
	 */
	public void refreshData(boolean showProgress)
	{
		final F feed = getFeed();
		// The dialog needs the page to be attached, because getActivity returns null otherwise.
		final ProgressDialog progress = showProgress ? ProgressDialog.show(getActivity(), null,
				Utils.Strings.getTranslatedText(LOADING_LMS_KEY, feed.getCustomTranslation())) : null;
		feed.getFeedData(new FeedLoadListener()
		{
			@Override
			public void onDataReceived()
			{
				dismiss(progress);
				// A new adapter replaces the old one. If loading fails, the old items stay shown.
				mListView.setAdapter(new FeedAdapter(feed));
			}

			@Override
			public void onDataFailedToReceived()
			{
				dismiss(progress);
				Toast.makeText(getActivity(), Utils.Strings.getTranslatedText(FAILED_LMS_KEY, feed.getCustomTranslation()), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static void dismiss(ProgressDialog progress)
	{
		if (progress != null)
		{
			progress.dismiss();
		}
	}

	private class FeedAdapter extends BaseAdapter
	{
		private final F mFeed;
		/**
		 * The map is read once for each adapter.
		 */
		private final Map<Integer, Pair<Integer, Integer>> mRowLayouts = getRowViewTypesMap();

		FeedAdapter(F feed)
		{
			mFeed = feed;
		}

		@Override
		public int getCount()
		{
			return mFeed.getItemsCount();
		}

		@Override
		public I getItem(int position)
		{
			return mFeed.getFeedItem(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are positions, so they do not stay stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows skip inflating and processNewRowType. bindRow must therefore reset
			// everything it sets.
			if (convertView == null)
			{
				Pair<Integer, Integer> layouts = mRowLayouts.get(ROW_TYPE);
				// second holds the right-to-left layout and first the left-to-right one.
				convertView = LayoutInflater.from(parent.getContext()).inflate(mIsRTL ? layouts.second : layouts.first, parent, false);
				processNewRowType(convertView, ROW_TYPE);
			}
			bindRow(convertView, ROW_TYPE, getItem(position), position, parent);
			return convertView;
		}
	}
}
