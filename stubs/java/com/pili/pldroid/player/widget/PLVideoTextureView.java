// Stand-in for PLDroid player's PLVideoTextureView: hands playback on to the platform's MediaPlayer on a TextureView.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

public class PLVideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private MediaPlayer mPlayer;
    private String mPath;
    private Surface mSurface;
    private boolean mWantPlay;

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setVideoPath(String path) {
        stopPlayback();
        mPath = path;
    }

    public void setDisplayOrientation(int degrees) { setRotation(degrees); }

    public void start() {
        mWantPlay = true;
        if (mPlayer != null) mPlayer.start();
        else if (mSurface != null && mPath != null) open();
    }

    public void pause() {
        mWantPlay = false;
        if (mPlayer != null && mPlayer.isPlaying()) mPlayer.pause();
    }

    public void stopPlayback() {
        mWantPlay = false;
        if (mPlayer != null) mPlayer.release();
        mPlayer = null;
    }

    private void open() {
        final MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        try {
            player.setDataSource(mPath);
            player.setSurface(mSurface);
            // This stub always loops, unlike the PLDroid player, which plays a video once unless
            // looping is turned on.
            player.setLooping(true);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) { if (mPlayer == player && mWantPlay) mp.start(); }
            });
            player.prepareAsync();
        } catch (Exception e) {
            Log.w("PLVideoTextureView", "cannot play " + mPath, e);
            stopPlayback();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        mSurface = new Surface(texture);
        if (mWantPlay && mPlayer == null && mPath != null) open();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        stopPlayback();
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
}
