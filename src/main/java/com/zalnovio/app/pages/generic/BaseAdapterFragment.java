package com.zalnovio.app.pages.generic;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.ConduitFragment;

import org.json.JSONObject;

/**
 * A page that shows the items of the feed its controller hands it.
 */
public abstract class BaseAdapterFragment<F extends BaseAdapterFragment.IAdapterFeedData<I>, I> extends ConduitFragment
{
	/**
	 * Hands a page the feed it shows.
	 */
	public interface FeedNavigationController
	{
		IAdapterFeedData<?> getActiveFeed();
	}

	/**
	 * A feed whose items are loaded from the server.
	 */
	public interface IAdapterFeedData<I>
	{
		void getFeedData(FeedLoadListener listener);

		int getItemsCount();

		I getFeedItem(int position);

		JSONObject getCustomTranslation();
	}

	public interface FeedLoadListener
	{
		void onDataReceived();

		void onDataFailedToReceived();
	}

	/**
	 * Read at construction, so IAppData must already be bound by then.
	 */
	protected final boolean mIsRTL;
	private final FeedNavigationController mFeedNavigation;

	public BaseAdapterFragment(FeedNavigationController feedNavigation)
	{
		mFeedNavigation = feedNavigation;
		mIsRTL = Injector.getInstance().inject(IAppData.class).isRtl();
	}

	/**
	 * The controller that hands this page its feed; reason tells why it is asked, 0 to show the
	 * feed.
	 */
	public FeedNavigationController getFeedNavigation(int reason)
	{
		// The reason is ignored here, so the same controller is returned every time. A subclass
		// can override this to answer per reason.
		return mFeedNavigation;
	}

	@SuppressWarnings("unchecked")
	protected F getFeed()
	{
		// The cast is not checked here. A feed of another type fails later, wherever it is used as
		// F.
		return (F) getFeedNavigation(0).getActiveFeed();
	}

	public JSONObject getFeedOverrideTranslation()
	{
		return getFeed().getCustomTranslation();
	}
}
