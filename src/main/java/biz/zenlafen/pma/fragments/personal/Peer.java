package biz.zenlafen.pma.fragments.personal;

import biz.zenlafen.pma.R;

/**
 * Pager page with the trend of the peers' ("p") scores.
 */
public class Peer extends Other  {
	public Peer() {
		key = "p";
		color = R.color.green;
	}
}
