package biz.zenlafen.pma.fragments.personal;

import biz.zenlafen.pma.R;

/**
 * Pager page with the trend of the others' ("o") scores.
 */
public class Customer extends Other  {
	public Customer() {
		key = "o";
		color = R.color.turquoise;
	}
}
