/*
 * Static holder, with no instances, for the last playlist reported as loaded or expanded.
 */
package com.mivorio.dev476632.app654257;

/**
 * Receives the playlists that Audio180203_PlaylistManager loads or expands and keeps the last
 * one. It plays nothing.
 */
public final class AudioService
{
    /**
     * Volatile, so a write on one thread is seen by readers on another.
     */
    private static volatile Playlist playlist;

    private AudioService()
    {
    }

    static void playlistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }
}
