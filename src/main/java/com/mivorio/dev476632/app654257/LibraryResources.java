package com.mivorio.dev476632.app654257;

/**
 * Resource ids the app's views read, gathered under one name.
 */
public final class LibraryResources
{
    public static final class Styleable
    {
        // index 0 keep-ratio flags, 1 height ratio, 2 ratio ancestor id, 3 width ratio
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
