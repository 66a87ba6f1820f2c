/*
 * Holds two lookup tables, filled once in static initializers when the class loads, that map the
 * same 16 text emoticons to drawable resource ids: one image set for the vanilla look and one for
 * the paper look.
 */
package com.zalmerix.android.elsalin;

import java.util.Map;
import java.util.TreeMap;

public final class Emoticons {
	
	/**
	 * A TreeMap keeps keys in String natural order, so iterating yields emoticons sorted by
	 * character code, not in the order they are put here; the map is public and any caller can
	 * change it.
	 */
	public final static Map<String, Integer> VANILLA = new TreeMap<String, Integer>();
	static {
		VANILLA.put(":-)", R.drawable.emo_im_happy);
		VANILLA.put(":-(", R.drawable.emo_im_sad);
		VANILLA.put(";-)", R.drawable.emo_im_winking);
		VANILLA.put(":-P", R.drawable.emo_im_tongue_sticking_out);
		VANILLA.put("=-O", R.drawable.emo_im_surprised);
		VANILLA.put(":-*", R.drawable.emo_im_kissing);
		VANILLA.put(":O", R.drawable.emo_im_yelling);
		VANILLA.put("B-)", R.drawable.emo_im_cool);
		VANILLA.put(":-$", R.drawable.emo_im_money_mouth);
		VANILLA.put(":-!", R.drawable.emo_im_foot_in_mouth);
		VANILLA.put("O:-)", R.drawable.emo_im_angel);
		VANILLA.put(":'(", R.drawable.emo_im_crying);
		VANILLA.put(":-X", R.drawable.emo_im_lips_are_sealed);
		VANILLA.put(":-D", R.drawable.emo_im_laughing);
		VANILLA.put("o_O", R.drawable.emo_im_wtf);
		VANILLA.put("<3", R.drawable.emo_im_heart);
	}
	
	/**
	 * Uses exactly the same keys as VANILLA, so a key found in one is found in the other.
	 */
	public final static Map<String, Integer> PAPER = new TreeMap<String, Integer>();
	static{
		PAPER.put(":-)", R.drawable.paper_emo_im_happy);
		PAPER.put(":-(", R.drawable.paper_emo_im_sad);
		PAPER.put(";-)", R.drawable.paper_emo_im_winking);
		PAPER.put(":-P", R.drawable.paper_emo_im_tongue_sticking_out);
		PAPER.put("=-O", R.drawable.paper_emo_im_surprised);
		PAPER.put(":-*", R.drawable.paper_emo_im_kissing);
		PAPER.put(":O", R.drawable.paper_emo_im_yelling);
		PAPER.put("B-)", R.drawable.paper_emo_im_cool);
		PAPER.put(":-$", R.drawable.paper_emo_im_money_mouth);
		PAPER.put(":-!", R.drawable.paper_emo_im_foot_in_mouth);
		PAPER.put("O:-)", R.drawable.paper_emo_im_angel);
		PAPER.put(":'(", R.drawable.paper_emo_im_crying);
		PAPER.put(":-X", R.drawable.paper_emo_im_lips_are_sealed);
		PAPER.put(":-D", R.drawable.paper_emo_im_laughing);
		PAPER.put("o_O", R.drawable.paper_emo_im_wtf);
		PAPER.put("<3", R.drawable.paper_emo_im_heart);
	};
}
