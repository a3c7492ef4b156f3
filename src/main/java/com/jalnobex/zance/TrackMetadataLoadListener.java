/*
 * Connects TrackMetadataLoader callbacks to the player: a successful load passes the item and
 * metadata to showTrackInfo, while a failure shows nothing and may only record the URL.
 */
package com.jalnobex.zance;

final class TrackMetadataLoadListener implements TrackMetadataLoader.LoadListener {
    final Audio472694 player;
    final AudioItem item;

    TrackMetadataLoadListener(Audio472694 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        player.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLoadError(String url, int errorCode) {
        // Only connection (-1) and IO (-3) errors remember the failing source
        switch (errorCode) {
            // Any other error code leaves lastBadUrl unchanged; the two recording cases end the
            // same way, whether by return or break.
            default:
                break;

            case -1:
                player.lastBadUrl = url;
                return;

            case -3:
                player.lastBadUrl = url;
                break;
        }
    }
}
