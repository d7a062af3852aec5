/*
 * Holds the resolved address that TrackInfoLoader finds to play; the value is fixed once built.
 */
package com.mivorio.dev476632.app654257;

/**
 * The track an item plays: its own url, or the first entry of the playlist it names.
 */
public class TrackInfo
{
    public final String url;

    public TrackInfo(String url)
    {
        this.url = url;
    }
}
