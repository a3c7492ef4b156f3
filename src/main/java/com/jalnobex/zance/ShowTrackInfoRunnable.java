/*
 * Shows the track-info dialog from the AudioItem alone: it removes dialog 3, clears and prepares
 * the player's track-info fields, fills title and description from the item with artist, album,
 * year and shoutcast left empty, then shows dialog 2.
 */
package com.jalnobex.zance;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio472694 player;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio472694 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.prepareTrackInfo();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
