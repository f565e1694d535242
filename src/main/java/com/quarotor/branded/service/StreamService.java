/*
 * Plays the live stream at the stream_url string resource through the shared PlayerService flow.
 * PLAY starts the stream only when no player exists, so a repeated PLAY does not restart it. STOP
 * releases the player entirely, so the next PLAY connects afresh; every other action is ignored.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

// plays the live stream
public class StreamService extends PlayerService {

    @Override
    protected void onAction(String action) {
        if (action.equals("com.quarotor.k945.ACTION_PLAYER_PLAY")) {
            if (player == null) {
                play(getString(R.string.stream_url));
            }
        } else if (action.equals("com.quarotor.k945.ACTION_PLAYER_STOP")) {
            halt();
        }
    }

    @Override
    protected void halt() {
        if (player != null) {
            player.release();
            player = null;
        }
        setPlaying(false);
    }

    @Override
    protected void setPlaying(boolean playing) {
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        BrandedApplication.getContext().setPlaying(playing);
    }
}
