/*
 * Full-screen landscape video player opened by the plugin's playVideo intent, reading url, title
 * and meta extras. onCreate builds a black FrameLayout with a PlayerView and a translucent title
 * strip drawn over its top edge, then starts playback. A new intent, as delivered when the
 * activity is reused, replaces the stream, because startPlayer always releases the previous
 * ExoPlayer first. Resume and pause map to play and pause, and onDestroy releases the player.
 */
package com.evtanor.iptvplayer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

public class PlayerActivity extends AppCompatActivity {
    private ExoPlayer player;
    private PlayerView playerView;
    private TextView titleLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Applied again in onResume because the system can restore the bars while the activity is
        // in the background.
        enableImmersiveMode();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(this);
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        playerView.setControllerAutoShow(true);
        // Playback controls hide after 4.5 seconds of inactivity.
        playerView.setControllerShowTimeoutMs(4500);
        root.addView(playerView);

        titleLabel = new TextView(this);
        titleLabel.setTextColor(Color.WHITE);
        titleLabel.setTextSize(15);
        titleLabel.setBackgroundColor(0x99000000);
        titleLabel.setPadding(20, 12, 20, 12);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Added after the PlayerView so it draws on top; a FrameLayout child with default gravity
        // sits at the top edge.
        root.addView(titleLabel, titleParams);

        setContentView(root);
        startFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent() calls see the latest stream.
        setIntent(intent);
        startFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableImmersiveMode();
        if (player != null) player.play();
    }

    @Override
    protected void onPause() {
        if (player != null) player.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void startFromIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        String meta = intent.getStringExtra("meta");
        // A missing or blank URL shows a toast and closes the activity, so no player is created.
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, "Lien video indisponible.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (titleLabel != null) titleLabel.setText(formatTitle(title, meta));
        startPlayer(url);
    }

    private void startPlayer(String url) {
        // Releasing first prevents two players running when a new stream arrives through
        // onNewIntent.
        releasePlayer();
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // Errors are only reported to the user; the player is left in its error state and
                // is not retried.
                Toast.makeText(PlayerActivity.this, "Lecture impossible: " + error.getErrorCodeName(), Toast.LENGTH_LONG).show();
            }
        });
        player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
        player.prepare();
        player.play();
    }

    private void releasePlayer() {
        // Detaches the view before release so it never holds a released player.
        if (playerView != null) playerView.setPlayer(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private String formatTitle(String title, String meta) {
        String safeTitle = title == null || title.trim().isEmpty() ? "Lecture" : title.trim();
        String safeMeta = meta == null ? "" : meta.trim();
        // Blank title becomes "Lecture"; title " Ch1 " with meta "HD" gives "Ch1  |  HD".
        return safeMeta.isEmpty() ? safeTitle : safeTitle + "  |  " + safeMeta;
    }

    private void enableImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
    }
}
