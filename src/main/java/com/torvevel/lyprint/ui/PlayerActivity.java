/*
 * Plays a tutorial video full screen. The URL comes from the "url" intent extra, and the system
 * MediaController supplies the play, pause and seek controls.
 */
package com.torvevel.lyprint.ui;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.core.base.CoreActivity;
import com.torvevel.lyprint.R;

/**
 * 教程视频播放：帮助中心点击教程时带 url 打开
 */
@Route(path = "/app/player")
public class PlayerActivity extends CoreActivity {

    private VideoView videoView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_player;
    }

    @Override
    protected void initView() {
        super.initView();
        videoView = findViewById(R.id.video_view);
        // The controller attaches to the VideoView, so the user gets pause and seek without custom
        // buttons.
        videoView.setMediaController(new MediaController(this));
    }

    /**
     * Requires the url extra: if it is missing, Uri.parse receives null and throws.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // ARouter 把 withString("url") 放在 intent 的 extras 中
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        // Calling start right after setting the URI is allowed, because VideoView holds the start
        // until the stream is prepared.
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        // Stops playback and releases the player before the activity is torn down.
        videoView.stopPlayback();
        super.onDestroy();
    }
}
