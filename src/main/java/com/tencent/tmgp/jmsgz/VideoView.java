/*
 * A SurfaceView that registers itself as its own surface callback, so the MediaPlayer made in
 * setVideo is attached to the picture in surfaceCreated. setVideo prepares synchronously and
 * starts at once. On completion the player is released, the field is cleared and the listener is
 * told.
 */
package com.tencent.tmgp.jmsgz;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays a video over the game. Playback starts at once; the picture shows once the surface
 * exists.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
	public interface OnFinishListener {
		void onVideoFinish();
	}

	private OnFinishListener listener;
	private MediaPlayer player;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setOnFinishListener(OnFinishListener listener) {
		this.listener = listener;
	}

	public void setVideo(AssetFileDescriptor fd) throws IOException {
		player = new MediaPlayer();
		// The offset and length limit playback to the asset's region of the descriptor's file.
		player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				player = null;
				// listener is called without a null check, so setOnFinishListener must come before
				// the video ends.
				listener.onVideoFinish();
			}
		});
		player.prepare();
		player.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// After completion player is null, so a surface created later attaches nothing.
		if (player != null) {
			player.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
