package biz.zenlafen.pma.fragments.personal;

import biz.zenlafen.pma.R;

/**
 * Pager page with the trend of the direct reports' ("d") scores.
 */
public class Sub extends Other  {
	public Sub() {
		key = "d";
		color = R.color.orange;
	}
}
