/*
 * The callback that TrackMetadata.load posts to once reading ends.
 */
package com.mivorio.dev476632.app654257;

/**
 * Gets a track's metadata on the main thread; null when it could not be read.
 */
public interface MetadataListener
{
    void onMetadataLoaded(TrackMetadata metaData);
}
