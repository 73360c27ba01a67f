/*
 * Stand-in for the ad SDK's banner view (mediba ad SDK), which can't be had here. It is a plain,
 * empty View with the members the app calls: it shows no ad, takes no height and fetches nothing.
 */
package mediba.ad.sdk.android.openx;

import android.content.Context;
import android.view.View;

public class MasAdView extends View {

	private String auid;

	public MasAdView(Context context) {
		super(context);
	}

	public void setAuid(String auid) {
		this.auid = auid;
	}

	public void start() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}
}
