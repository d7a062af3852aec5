/*
 * Immutable track record whose fields are all final and set once in the constructor.
 */
package com.mivorio.dev476632.app654257;

/**
 * One track of a playlist.
 */
public class AudioItem
{
    public final String title;
    public final String url;
    public final String description;
    public final String trackType;

    public AudioItem(String title, String url, String description, String trackType)
    {
        this.title = title;
        this.url = url;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * ArrayAdapter displays toString, so list rows show the title.
     */
    @Override
    public String toString()
    {
        return title;
    }
}
