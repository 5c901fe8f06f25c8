package biz.zenlafen.pma.fragments.personal;

import biz.zenlafen.pma.R;

/**
 * Pager page with the trend of the manager's ("m") scores.
 */
public class Manager extends Other  {
	public Manager() {
		key = "m";
		color = R.color.dark_blue;
	}
}
