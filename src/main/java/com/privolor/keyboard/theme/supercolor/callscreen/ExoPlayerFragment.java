/*
 * Builds a fresh player in each onStart and releases it in each onStop. A player therefore exists
 * only while the fragment is started, and none is held in the background. The URL comes from the
 * arguments that newInstance sets.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import common.TextUtil;

/** Plays a preview video in a loop while it is started; an empty URL plays nothing. */
public class ExoPlayerFragment extends Fragment {

    public static final String ARG_URL = "url";
    public static final String ARG_MEDIA_TYPE = "media_type";

    private PlayerView playerView;
    private SimpleExoPlayer player;

    public static ExoPlayerFragment newInstance(String url, String mediaType) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_MEDIA_TYPE, mediaType);
        ExoPlayerFragment fragment = new ExoPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        playerView = new PlayerView(requireContext());
        // No playback controls are shown; the video plays by itself.
        playerView.setUseController(false);
        return playerView;
    }

    @Override
    public void onStart() {
        super.onStart();
        String url = requireArguments().getString(ARG_URL);
        // With an empty URL no player is made, so player stays null and onStop skips the release.
        if (TextUtil.isEmpty(url)) {
            return;
        }
        player = new SimpleExoPlayer.Builder(requireContext()).build();
        // REPEAT_MODE_ALL restarts the item when it ends, which gives the loop.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.setMediaItem(MediaItem.fromUri(url));
        playerView.setPlayer(player);
        player.prepare();
        // Playback starts as soon as prepare has readied the media.
        player.setPlayWhenReady(true);
    }

    @Override
    public void onStop() {
        if (player != null) {
            // The view is detached before release so it keeps no released player. Nulling the
            // field lets the next onStart build a new one.
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
        super.onStop();
    }
}
