/*
 * Track-info callback that removes dialog 3, fills the player's fields from the item's title and
 * description plus the TrackInfo's artist, album and year, then shows dialog 2. Unlike
 * ShowTrackInfoRunnable, prepareTrackInfo runs after the fields are set and updated.
 */
package com.jalnobex.zance;

final class TrackInfoResultListener implements TrackInfoListener {
    final Audio472694 player;
    final AudioItem item;

    TrackInfoResultListener(Audio472694 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfo();
        player.showingTrackInfo = true;
        player.prepareTrackInfo();
        player.showDialog(2);
    }
}
