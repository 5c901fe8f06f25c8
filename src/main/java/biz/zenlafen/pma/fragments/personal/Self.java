package biz.zenlafen.pma.fragments.personal;

import biz.zenlafen.pma.R;

/**
 * Pager page with the trend of the self ("s") scores.
 */
public class Self extends Other  {
	public Self() {
		key = "s";
		color = R.color.dark_orange;
	}
}
