package com.zenreVex.persibantheme;

/** The styleable attribute sets that the app's custom views read. */
public final class ViewResources {
	public static final class StyleableAttrs {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
