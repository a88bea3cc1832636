/*
 * Records a video clip through MovieRecorderView, plays it back on a SurfaceView with a
 * MediaPlayer, and then either returns to recording or hands the file path to
 * MediaAddInfoActivity. The handle button toggles isRecording, and the record listener enables
 * stopping once the count reaches MinCount. Both a manual stop and onMaxRecordEnd switch to the
 * preview layout through changeRecordMode(false) and start playback through handlePlayRecorder.
 * The camera is opened and closed as the fragment's visibility hint changes, and it is reopened
 * after the add-info activity returns. The single player is created in onCreate and released in
 * onDestroy.
 */
package com.jalnotix.android.prepare.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalnotix.android.R;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.activity.MediaAddInfoActivity;
import com.jalnotix.android.prepare.view.MovieRecorderView;
import com.jalnotix.shared.dto.ScopeBase;

public class MovieRecorderFragment extends Fragment implements View.OnClickListener {

    private Context mContext;

    private ImageView mHandleButton;
    private ProgressBar mProgressBar;

    /**
     * Set to true only after recorderView.record() succeeds, and set back to false on a manual
     * stop or when the maximum length is reached.
     */
    private boolean isRecording = false;

    // Constants
    private final int MinCount = 3;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private final int Request_Add_Info = 100;

    // 预览
    private View mShowLayout;
    private SurfaceView playView;
    private MediaPlayer player;
    /**
     * Set to true by surfaceCreated, after which handlePlayRecorder plays the file directly
     * instead of waiting for the surface.
     */
    private boolean isCreateShowView = false;
    //录制
    private View mRecordLayout;
    private MovieRecorderView recorderView;
    //传视频 图片等到Activity中
    private ScopeBase mScopeBase;
    /**
     * Defaults to true unless the "is_open_camera" argument overrides it, and is handed to
     * recorderView in initView.
     */
    private boolean isOpenCamera = true;
    private ScopeUserSharedPreference mScopeUserSharedPreference;
    private long mUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        // The preference singleton is initialised here if needed, because getUserId is read from
        // it on the next step.
        if (!ScopeUserSharedPreference.isInitialized()) {
            mScopeUserSharedPreference.init(mContext);
        }
        mUserId = mScopeUserSharedPreference.getUserId();

        if (getArguments() != null) {
            // If the "Scope" argument is absent, mScopeBase stays null and tv_ok sends ScopeId -1
            // with no ScopeName.
            mScopeBase = (ScopeBase) getArguments().getSerializable("Scope");
            isOpenCamera = getArguments().getBoolean("is_open_camera", true);
        }
        // One player serves the fragment's whole life: playRecorder resets it for each playback
        // and onDestroy releases it.
        player = new MediaPlayer();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_recorder_layout, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        view.findViewById(R.id.iv_exit).setOnClickListener(this);
        mHandleButton = (ImageView) view.findViewById(R.id.btn_handle);
        mHandleButton.setOnClickListener(this);

        // 视频预览
        mShowLayout = view.findViewById(R.id.ll_show);
        //录制布局
        mRecordLayout = view.findViewById(R.id.ll_record);
        view.findViewById(R.id.tv_record).setOnClickListener(this);
        view.findViewById(R.id.tv_ok).setOnClickListener(this);
        recorderView = (MovieRecorderView) view.findViewById(R.id.view_recorder);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pb_progress);

        // The progress bar, camera flag and listener are given to recorderView before any take can
        // start.
        recorderView.setProgressBar(mProgressBar);
        recorderView.setIsOpenCamera(isOpenCamera);
        recorderView.setRecordListener(mRecordListener);
        playView = (SurfaceView) view.findViewById(R.id.view_show);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        //isVisibleToUser 是否显示出来了
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("mylog", "movie visible " + isVisibleToUser);
        // This hint can arrive before onCreateView, while recorderView is still null, so camera
        // work is skipped in that case. Becoming visible closes and then reopens the camera, and
        // becoming hidden only closes it.
        if (recorderView != null) {
            try {
                if (isVisibleToUser) {
                    recorderView.closeCamera();
                    recorderView.openCamera();
                } else {
                    recorderView.closeCamera();
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recorderView != null) {
            recorderView.stop();
        }
    }


    private MovieRecorderView.RecordListener mRecordListener = new MovieRecorderView.RecordListener() {
        @Override
        public void onTimeRecord(int currentCount) {
            // Because this is an equality test, the stop button is enabled only on the tick whose
            // count is exactly 3. Until then it stays disabled, as onClick left it when recording
            // started.
            if (currentCount == MinCount) {
                //已达到最小录制时间，允许停止录制。
                mHandleButton.setEnabled(true);
                mHandleButton.setImageResource(R.drawable.btn_camera_stop);
            }
        }

        @Override
        public void onMaxRecordEnd() {
            try {
                isRecording = false;
                changeRecordMode(false);
                mHandleButton.setImageResource(R.drawable.btn_camera_record);
                handlePlayRecorder();
            }catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    };

    //开始预览
    private void handlePlayRecorder() {
        // On the first playback a callback is registered and playback waits for surfaceCreated.
        if (isCreateShowView) {//预览Surface已创建，直接播放
            playRecorder();
        } else {
            playView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    isCreateShowView = true;
                    playRecorder();
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

                }
            });

        }
    }

    private void playRecorder() {
        try {
            // reset puts the player back in its idle state so setDataSource is allowed after an
            // earlier playback. prepare is synchronous, and any failure, such as an unreadable
            // file, is printed and playback is skipped.
            player.reset();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(recorderView.getRecordFile().getAbsolutePath());
            player.setDisplay(playView.getHolder());
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            try {
                // stop throws IllegalStateException if the player was never prepared, so it is
                // caught here to make sure release still runs.
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            player.release();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_exit:
                getActivity().finish();
                break;
            case R.id.btn_handle:
                if (!isRecording) {
                    // A take that could not start leaves the button as it was.
                    if (!recorderView.record()) {
                        break;
                    }
                    // The button stays disabled until onTimeRecord reports MinCount, so a take
                    // cannot be stopped before then.
                    isRecording = true;
                    v.setEnabled(false);
                    ((ImageView) v).setImageResource(R.drawable.btn_camera_enable);
                } else {
                    isRecording = false;
                    // Stops the take before showing the preview layout, so that playback reads the
                    // file the take produced.
                    recorderView.stop();
                    changeRecordMode(false);
                    ((ImageView) v).setImageResource(R.drawable.btn_camera_record);

                    handlePlayRecorder();
                }
                break;
            case R.id.tv_record:
                // Leaves the preview for the record layout and reopens the camera for a new take.
                changeRecordMode(true);
                recorderView.openCamera();
                break;
            case R.id.tv_ok:
                // The record layout is shown before launching, and the camera itself is reopened
                // in onActivityResult.
                changeRecordMode(true);
                Intent uploadIntent = new Intent(getActivity(), MediaAddInfoActivity.class);
                uploadIntent.putExtra("UserId", mUserId);
                if (mScopeBase != null) {
                    uploadIntent.putExtra("ScopeId", mScopeBase.getId());
                    uploadIntent.putExtra("ScopeName", mScopeBase.getCaption());
                } else {
                    // -1L marks that no scope was supplied in the arguments.
                    uploadIntent.putExtra("ScopeId", -1L);
                }

                // Sends the path of the most recent take as reported by recorderView.
                uploadIntent.putExtra("file_path", recorderView.getRecordFile()
                        .getAbsolutePath());
                startActivityForResult(uploadIntent, Request_Add_Info);
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Request_Add_Info:
                if (recorderView != null) {
                    // Any result code, including a cancel, reopens the camera for the next take.
                    recorderView.openCamera();
                }
                break;
        }
    }

    private void changeRecordMode(boolean startRecord) {
        // Passing true shows the record layout and hides the preview; false does the reverse. The
        // player is stopped in both cases, so leaving the preview halts playback, and an
        // IllegalStateException from a player that was never started is caught and printed.
        mShowLayout.setVisibility(startRecord ? View.GONE : View.VISIBLE);
        mRecordLayout.setVisibility(startRecord ? View.VISIBLE : View.GONE);
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }


}
