/*
 * Camera preview and video capture widget. It inflates a layout holding a SurfaceView and a
 * progress bar, opens the back camera once the surface exists, and records 640x480 H.264/AAC MP4
 * into a new timestamped file under external storage. A Timer ticks once per second on its own
 * thread, bumps the shared mTimeCount and posts to mHandler, which reports progress and stops
 * everything at RecordMaxTime seconds. The camera must be configured, previewing and unlocked
 * before initRecord hands it to MediaRecorder, and stop() tears down in reverse: recorder stopped,
 * recorder released, camera locked and released. The isOpenCamera flag decides whether the surface
 * callbacks or record() opens the camera.
 */
package com.jalnotix.android.prepare.view;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jalnotix.android.R;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频录制组件
 */
public class MovieRecorderView extends LinearLayout {

    /**
     * 录制视频最大时间长度，单位秒
     */
    public final int RecordMaxTime = 15;
    /**
     * Mediarecorder
     */
    private MediaRecorder mMediaRecorder;
    /**
     * 摄像头对象
     */
    private Camera mCamera;
    /**
     * Camera是否打开的判断
     */
    private boolean isOpenCamera = true;
    /**
     * 时间计数器
     */
    private int mTimeCount = 0;
    /**
     * 保存录制对象的文件
     */
    private File mRecordFile = null;


    /**
     * 显示进度的ProgressBar
     */
    private ProgressBar mProgressBar;
    /**
     * 显示视频预览的SurfaceView
     */
    private SurfaceView mSurfaceView;
    /**
     * 负责设置surfaceView
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * 定时器，监控录制的时间
     */
    private Timer mTimer;


    /**
     * View的宽度
     */
    private int viewWidth;
    /**
     * View的高度
     */
    private int viewHeight;
    /**
     * 录制监听
     */
    private RecordListener mRecordListener;

    /**
     * 进度条消息
     */
    private final int Handler_Progress = 100;
    /**
     * 录制结束消息
     */
    private final int Handler_Record_End = 200;

    /**
     * 监控录制时间的处理
     */
    private Handler mHandler = new Handler() {
        // Progress messages report the mTimeCount field rather than msg.arg1; the end message runs
        // stop() first, so onMaxRecordEnd sees the recorder and camera already released.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Handler_Progress:
                    if (mRecordListener != null) {
                        mRecordListener.onTimeRecord(mTimeCount);
                    }
                    break;

                case Handler_Record_End:
                    MovieRecorderView.this.stop();
                    if (mRecordListener != null) {
                        mRecordListener.onMaxRecordEnd();
                    }
                    break;
            }
        }
    };

    /**
     * 允许通过Java代码创建该类
     *
     * @param context
     */
    public MovieRecorderView(Context context) {
        // Both shorter constructors funnel into the three-argument one with null attributes and
        // defStyle 0.
        this(context, null);
    }

    /**
     * 允许通过XML的方式创建该类
     *
     * @param context
     * @param attrs
     */
    public MovieRecorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 创建该View，并且开启画面
     */
    @SuppressWarnings("deprecation")
    public MovieRecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout must supply view_camera, which is dereferenced without a check;
        // pb_inside_progress is optional.
        LayoutInflater.from(context).inflate(R.layout.layout_recorder_view, this);

        mSurfaceView = (SurfaceView) findViewById(R.id.view_camera);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_inside_progress);
        if (mProgressBar != null) {
            // With max equal to RecordMaxTime, each one-second tick advances the bar one step,
            // full at 15.
            mProgressBar.setMax(RecordMaxTime);
        }
        mSurfaceHolder = mSurfaceView.getHolder();
        // Opening the camera waits for surfaceCreated in mCallBack, since preview needs a live
        // surface.
        mSurfaceHolder.addCallback(mCallBack);
    }

    /**
     * 设置录制监听
     *
     * @param recordListener
     */
    public void setRecordListener(RecordListener recordListener) {
        this.mRecordListener = recordListener;
    }


    /**
     * A null argument is ignored and the current bar kept; a new bar gets the same max.
     */
    public void setProgressBar(ProgressBar progressBar) {
        if (progressBar != null) {
            mProgressBar = progressBar;
            mProgressBar.setMax(RecordMaxTime);
        }
    }

    /**
     * 记录View的宽高
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    /**
     * 初始化摄像头
     *
     * @throws IOException
     */
    private void initCamera() throws IOException {
        // 显示SurfaceView
        mSurfaceView.setVisibility(View.VISIBLE);


        // Releasing any earlier camera first keeps at most one Camera held by this view.
        if (mCamera != null) {
            freeCameraResource();
        }

        try {
            // 打开后置
            mCamera = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
            // On a failed open mCamera stays null, so the setup block below is skipped and nothing
            // is thrown to the caller.
            freeCameraResource();
        }

        // Order matters: parameters, orientation and preview surface are set before preview
        // starts, and unlock comes last so MediaRecorder can take the camera in initRecord.
        if (mCamera != null) {
            // 初始化录制的相关参数
            setCameraParams();
            // 设置camera的显示方向
            mCamera.setDisplayOrientation(90);
            // 把SurfaceViewHolder放进Camera
            mCamera.setPreviewDisplay(mSurfaceHolder);
            // 开启画面
            mCamera.startPreview();
            mCamera.unlock();
        }
    }


    /**
     * 释放Camera资源
     */
    private void freeCameraResource() {
        // lock() reclaims the camera from MediaRecorder before release(); nulling the field makes
        // repeat calls no-ops.
        if (mCamera != null) {
            // 去掉各种回调
            mCamera.setPreviewCallback(null);
            // 预览停止
            mCamera.stopPreview();
            // 上锁camera
            mCamera.lock();
            // 释放camera
            mCamera.release();
            // 置空
            mCamera = null;
        }
    }

    /**
     * 打开摄像头
     */
    public void openCamera() {
        // Exceptions are printed and swallowed, so a failed open gives the caller no signal.
        try {
            initCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放摄像头资源
     */
    public void closeCamera() {
        freeCameraResource();
    }


    /**
     * 获取宽度大于阈值的最小4:3尺寸
     *
     * @param sizeList
     * @param thres
     * @return 符合条件的尺寸，没有则为null
     */
    private Camera.Size getFitSize(List<Camera.Size> sizeList, int thres) {
        // Sorts the camera's list in place by ascending width, so the first hit is the narrowest
        // exact 4:3 size wider than thres. Example with thres 800: 1280x720, 640x480, 1024x768
        // sort to 640, 1024, 1280; 640 is too narrow, 1024x768 passes since 3*1024 = 4*768 = 3072,
        // and 1280 is never checked.
        Collections.sort(sizeList, new CameraSizeComparator());
        for (Camera.Size size : sizeList) {
            if (size.width > thres && 3 * size.width == 4 * size.height) {
                return size;
            }
        }
        // Null tells setCameraParams to keep the camera's default size.
        return null;
    }

    /**
     * 是否为同等比例
     *
     * @param s    Size
     * @param rate 同等比例
     * @return boolean
     */
    public boolean equalRate(Camera.Size s, float rate) {
        // Tolerance is inclusive: 1280x720 gives about 1.78, which against rate 1.33 differs by
        // about 0.44 and fails; 1024x768 matches exactly.
        float r = (float) (s.width) / (float) (s.height);
        return Math.abs(r - rate) <= 0.2;
    }

    /**
     * 设置Camera的各种参数
     */
    private void setCameraParams() {
        if (mCamera != null) {
            // Changes collect in this Parameters copy and take effect only in the single
            // setParameters call at the end.
            Camera.Parameters mParams = mCamera.getParameters();

            /**
             * 设置相机的横竖向
             */
            mParams.set("orientation", "portrait");
            // A camera without this mode, such as a fixed-focus one, refuses the whole set.
            if (mParams.getSupportedFocusModes() != null
                    && mParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }


            /**
             * 设置图片和预览尺寸
             */
            if (mParams.getSupportedPictureSizes() != null) {
                // Picture and preview sizes are chosen independently with the same 4:3,
                // wider-than-800 rule.
                Camera.Size mPictureSize = getFitSize(mParams.getSupportedPictureSizes(), 800);
                if (mPictureSize != null) {
                    mParams.setPictureSize(mPictureSize.width, mPictureSize.height);
                    Log.i("mylog", "mPictureSize : " + mPictureSize.width);
                }
            }
            if (mParams.getSupportedPreviewSizes() != null) {
                Camera.Size mPreviewSize = getFitSize(mParams.getSupportedPreviewSizes(), 800);
                if (mPreviewSize != null) {
                    mParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                    Log.i("mylog", "mPreviewSize : " + mPreviewSize.width);
                }
            }

            // A value the camera rejects makes this throw a RuntimeException, which leaves
            // initCamera before preview starts.
            mCamera.setParameters(mParams);
        }
    }

    /**
     * 创建录制文件，必须有SD的访问权限
     */
    private void createRecordDir() {
        // mkdirs also creates any missing parent directories.
        File videoDir = new File(Environment.getExternalStorageDirectory() + File.separator + "ScopeVideo/");
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
        try {
            // The millisecond timestamp gives each record() call a new name; the file itself is
            // written by MediaRecorder, not created here.
            mRecordFile = new File(videoDir, "recording" + System.currentTimeMillis() + ".mp4");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否打开了摄像头
     *
     * @param isOpenCamera
     */
    public void setIsOpenCamera(boolean isOpenCamera) {
        // True lets the surface callbacks open and free the camera; false leaves opening to
        // record(), which also frees it on failure.
        this.isOpenCamera = isOpenCamera;
    }

    /**
     * 开始录制
     *
     * @return false when the camera or recorder could not be set up or started; nothing is then
     * recorded, and the recorder and a camera opened here are freed.
     */
    public boolean record() {
        // 创建录制文件
        createRecordDir();
        try {
            // 没有打开摄像头，需要开启
            if (!isOpenCamera) {
                initCamera();
            }
            // 初始化视频录制
            initRecord();
            // 准备录制
            mMediaRecorder.prepare();
            // 开始录制
            mMediaRecorder.start();
            // 定时器清零
            mTimeCount = 0;
            // A cancelled Timer cannot be reused, so each recording gets a new one; first tick
            // after one second, then every second.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTimeCount++;
                    if (mProgressBar != null) {
                        mProgressBar.setProgress(mTimeCount);
                    }
                    // Progress is reset in this timer thread and the Handler carries the callback
                    // to the thread that built the view.
                    mHandler.sendMessage(Message.obtain(mHandler, Handler_Progress, mTimeCount, 0));

                    // Equality fires exactly once, on the fifteenth tick; the timer keeps running
                    // until stopRecord cancels it.
                    if (mTimeCount == RecordMaxTime) {
                        mHandler.sendEmptyMessage(Handler_Record_End);
                    }
                }
            }, 1000, 1000);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // The camera is freed only when record() opened it; otherwise the surface callbacks
            // still own it.
            releaseRecord();
            if (!isOpenCamera) {
                freeCameraResource();
            }
            return false;
        }
    }

    /**
     * 停止拍摄
     */
    public void stop() {
        // 让预览成为隐藏状态
        mSurfaceView.setVisibility(View.GONE);
        // Stopping before release finishes the output file; the camera goes last, regardless of
        // isOpenCamera.
        stopRecord();
        releaseRecord();
        freeCameraResource();
    }

    /**
     * 停止录制视频
     */
    public void stopRecord() {
        // Resets the bar and cancels the timer but keeps mMediaRecorder, which releaseRecord frees
        // separately.
        if (mProgressBar != null) {
            mProgressBar.setProgress(0);
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.setOnErrorListener(null);
            mMediaRecorder.setPreviewDisplay(null);
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was captured,
                // for instance right after start; it is caught so teardown continues.
                mMediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 释放视频录制资源
     */
    private void releaseRecord() {
        // The field is nulled even when release throws, so initRecord always builds a fresh
        // recorder afterwards.
        if (mMediaRecorder != null) {
            mMediaRecorder.setOnErrorListener(null);
            try {
                mMediaRecorder.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mMediaRecorder = null;
    }


    /**
     * 得到录制时间
     *
     * @return
     */
    public int getTimeCount() {
        return mTimeCount;
    }

    /**
     * Holds the file named by the latest record() call, even if that recording failed to start.
     */
    public File getRecordFile() {
        return mRecordFile;
    }

    /**
     * 初始化视频录制
     *
     * @throws IOException
     */
    private void initRecord() throws IOException {
        // reset() returns a reused recorder to its initial state before reconfiguration.
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }
        mMediaRecorder.reset();
        // Without a camera here, setCamera is skipped and the recorder relies on the CAMERA video
        // source alone.
        if (mCamera != null) {
            mMediaRecorder.setCamera(mCamera);
        }
        mMediaRecorder.setOnErrorListener(mErrorRecorderListener);
        // Setters follow MediaRecorder's required order: sources, then output format, then
        // encoders, size, bit rate and file; crossing that boundary throws IllegalStateException.
        mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
        // 视频源
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // 声音源
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // 录制完成后视频的封装格式THREE_GPP为3gp.MPEG_4为mp4
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // 音频编码
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 视频尺寸
        mMediaRecorder.setVideoSize(640, 480);
        mMediaRecorder.setVideoEncodingBitRate(2073600);
        // Matches setDisplayOrientation(90) so playback shows the same portrait view as the
        // preview.
        mMediaRecorder.setOrientationHint(90);
        // 设置录制的视频编码h263 h264
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // 设置录制视频文件的输出路径
        mMediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
    }

    /**
     * 录制监听
     */
    public interface RecordListener {

        /**
         * 录制时时间变化
         *
         * @param secondTime
         */
        public void onTimeRecord(int secondTime);

        /**
         * 录制完成
         */
        public void onMaxRecordEnd();

    }

    /**
     * 按宽度升序排列的尺寸比较器
     *
     */
    public class CameraSizeComparator implements Comparator<Camera.Size> {
        /**
         * Only width is compared; equal widths return 0, and the stable Collections.sort keeps
         * their original order.
         */
        public int compare(Camera.Size lhs, Camera.Size rhs) {

            if (lhs.width == rhs.width) {
                return 0;
            } else if (lhs.width > rhs.width) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * 录制错误处理
     */
    private MediaRecorder.OnErrorListener mErrorRecorderListener = new MediaRecorder.OnErrorListener() {

        // Only resets the recorder to its initial state; the exception is caught because reset can
        // fail in a bad state.
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            if (mr != null) {
                try {
                    mr.reset();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Ties camera lifetime to the preview surface, but only while isOpenCamera is true.
     */
    private SurfaceHolder.Callback mCallBack = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i("mylog", "surfaceCreate");
            if (isOpenCamera) {
                try {
                    initCamera();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Only refreshes the stored size; the camera is not reconfigured on surface changes.
            viewWidth = getWidth();
            viewHeight = getHeight();
            Log.i("mylog", "surfaceChanged");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // 当销毁的时候，Camera就应该停止并且释放
            if (isOpenCamera) {
                // The surface is going away, so the camera's preview target is lost and it is
                // released here.
                freeCameraResource();
            }
        }

    };
}
