/*
 * Base screen for a one-to-one RTC call. Subclasses supply engine setup, the local preview, remote
 * preview, hang-up and closing. onCreate sets the system bars, inflates the layout and finds the
 * views. It then calls initData, which must get engine from initRTCSdk before any surface is made
 * from it, and only then wires the listeners. Buttons switch from the video layout to the voice
 * layout, toggle mic and speaker, start or stop screen sharing through the system capture prompt,
 * and shrink the call into a floating-window service by finishing this activity. State is shared
 * through engine, isVideo, micEnabled, isRequestingFloatWindow and flags set on the AliRtcModule
 * instance.
 */
package com.renvovik.plugin.ali.rtc.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.ding.rtc.DingRtcEngine;
import com.renvovik.plugin.ali.rtc.AliRtcModule;
import com.renvovik.plugin.ali.rtc.FloatWindowService;
import com.renvovik.plugin.ali.rtc.R;
import com.renvovik.plugin.ali.rtc.imageloader.UrlImageView;
import com.renvovik.plugin.ali.rtc.systemBarUtils.SystemBarUtil;

abstract public class BaseAliRtcActivity extends BasePermissionActivity {
    /**
     * Request code for the screen-capture consent activity; onActivityResult starts sharing only
     * for a result carrying this code.
     */
    private static final int SYSTEM_CAPTURE_REQUEST = 3000;

    /**
     * Must be set by the subclass in initRTCSdk. Most methods here use it without a null check, so
     * it has to be non-null from initData onward; only isInCall and the mic and speaker handlers
     * check for null.
     */
    protected DingRtcEngine engine;
    protected SurfaceView mLocalView;
    protected SurfaceView mRemoteView;

    protected FrameLayout mLocalContainer;//本地图像容器
    protected FrameLayout remoteFl;//远端图像
    protected FrameLayout screenContainer;//屏幕共享容器
    protected String TAG = "aliRTC";
    private LinearLayout videoBtnLayout;//视频状态下的按钮
    private LinearLayout voiceBtnLayout;//音频状态下的按钮
    private LinearLayout btnSwitch, btnHangUp, btnAudioVideo, btnMic, btnVoiceHangUp, btnVoiceBugle;
    private RelativeLayout rlVideoLayout, rlVoiceLayout;


    private TextView tvUserName, tvVoice, tvBugle;
    protected TextView tvTime, tvVoiceTime;
    private UrlImageView ivAvatar;

    /**
     * true shows the video backdrop and buttons, false the voice ones. In this class it only goes
     * from true to false, when the audio-video button is tapped.
     */
    public boolean isVideo = true;

    // 共享屏幕相关控件
    protected LinearLayout btnShare;
    protected SurfaceView screenView;
    private ImageView zoomSmallBtn;
    /**
     * The mic state as this screen last set it, starting on. The mic button reads it before
     * flipping it, and the speaker handler falls back to it when engine is null.
     */
    protected boolean micEnabled = true;

    // 用于标记是否正在处理悬浮窗权限请求
    private boolean isRequestingFloatWindow = false;

    /**
     * The camera, audio, storage and location grant callbacks need no action on this screen.
     */
    @Override
    protected void onCameraPermissionOpened() {

    }

    @Override
    protected void onRecordAudioPermissionOpened() {

    }

    @Override
    protected void onExternalStoragePermissionOpened() {

    }

    @Override
    protected void onLocationPermissionOpened() {

    }

    /**
     * A grant is handled in one of two ways. If it follows the shrink dialog
     * (isRequestingFloatWindow set there), the current speaker and mic state is passed to the
     * floating-window service and the activity finishes. Otherwise only a toast is shown.
     */
    @Override
    protected void onAlertWindowPermissionOpened() {
        if (isRequestingFloatWindow) {
            try {
                // The flag is cleared before any engine call, so a throw further down cannot leave
                // it set; the catch clears it as well.
                isRequestingFloatWindow = false;
                boolean isSpeakerEnabled = engine.isSpeakerphoneEnabled();
                // The mic state handed to the service is read from the engine and left as it is.
                boolean isMicEnabled = !engine.isLocalMicMuted();

                AliRtcModule.aliRtcModule.setEnteringFloatWindow(true);

                // 启动悬浮窗服务
                Intent intent = new Intent(this, FloatWindowService.class);
                intent.putExtra("isSpeakerEnabled", isSpeakerEnabled);
                intent.putExtra("isMicEnabled", isMicEnabled);
                startService(intent);

                // 关闭当前页面
                finish();
            } catch (Exception e) {
                // On failure the activity stays open, and with the flag reset a later grant only
                // shows the toast.
                Log.e(TAG, "启动悬浮窗失败: " + e.getMessage());
                isRequestingFloatWindow = false;
            }
        } else {
            // 如果是普通的权限检查，只显示提示
            Toast.makeText(this, "悬浮窗权限已开启", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initView must find the views before initData adds surfaces to the
        // containers, and setListener needs both the views and the engine.
        super.onCreate(savedInstanceState);
        //设置沉浸式
        setSystemBarStatus(true, true, false);
        setContentView(getLayoutResId());
        initView();
        initData();
        setListener();
    }

    private int getLayoutResId() {
        return R.layout.activity_add_rtc_layout;
    }

    //初始化视图
    private void initView() {
        // Every control used later is looked up here. An id missing from the layout yields null,
        // which throws on first use in initData or setListener.
        mLocalContainer = findViewById(R.id.f1);
        remoteFl = findViewById(R.id.remote_fl);
        screenContainer = findViewById(R.id.screen_fl);

        btnSwitch = findViewById(R.id.switch_camera);
        btnHangUp = findViewById(R.id.hang_up);
        btnAudioVideo = findViewById(R.id.audio_video);

        tvTime = findViewById(R.id.tv_time);
        rlVideoLayout = findViewById(R.id.rl_video);
        videoBtnLayout = findViewById(R.id.video_layout);
        voiceBtnLayout = findViewById(R.id.voice_layout);
        btnMic = findViewById(R.id.switch_mic);
        btnVoiceHangUp = findViewById(R.id.voice_hang_up);
        btnVoiceBugle = findViewById(R.id.loudspeaker);
        tvVoice = findViewById(R.id.tv_voice);
        tvBugle = findViewById(R.id.tv_bugle);
        tvVoiceTime = findViewById(R.id.tv_voice_time);
        rlVoiceLayout = findViewById(R.id.rl_voice);
        tvUserName = findViewById(R.id.tv_user_name);
        ivAvatar = findViewById(R.id.iv_avatar);

        btnShare = findViewById(R.id.btn_share);
        zoomSmallBtn = findViewById(R.id.zoom_small);
    }

    private void initData() {
        // initRTCSdk must leave engine set, because each config step below creates a render
        // surface from it.
        initRTCSdk();
        setLocalViewConfig();
        setRemoteViewConfig();
        setScreenViewConfig();

        // When the engine already reports an active call and the module holds a remote user, that
        // user's video track is previewed at once.
        if (isInCall() && AliRtcModule.aliRtcModule.getRemoteUser() != null) {
            preViewRemoteVideo(AliRtcModule.aliRtcModule.getRemoteUser().getUserId(),
                    AliRtcModule.aliRtcModule.getRemoteUser().getVideoTrack());
        }

        // 初始化屏幕共享按钮状态
        changeShareBtn();
    }

    /**
     * Creates the screen-share surface and adds it to its container. If a call with a remote user
     * is already active, that user's screen track is bound to it in crop mode.
     * setZOrderMediaOverlay places this surface above ordinary surface views.
     */
    private void setScreenViewConfig() {
        screenView = engine.createRenderSurfaceView(getApplicationContext());
        screenView.setZOrderMediaOverlay(true);

        screenContainer.addView(screenView);

        if (isInCall() && AliRtcModule.aliRtcModule.getRemoteUser() != null) {
            DingRtcEngine.DingRtcVideoCanvas remoteCanvas = new DingRtcEngine.DingRtcVideoCanvas();
            remoteCanvas.view = screenView;
            remoteCanvas.renderMode = DingRtcEngine.DingRtcRenderMode.DingRtcRenderModeCrop;
            engine.setRemoteViewConfig(remoteCanvas, AliRtcModule.aliRtcModule.getRemoteUser().getUserId(),
                    DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackScreen);
        }

    }

    /**
     * 初始化阿里云SDK
     */
    protected abstract void initRTCSdk();

    /**
     * Returns false while engine is unset, so it can be called before initRTCSdk without throwing.
     */
    protected boolean isInCall() {
        if (null == engine) {
            return false;
        }
        Log.v(TAG, "isInCall：" + engine.isInCall());
        return engine.isInCall();
    }

    /**
     * 设置本地流
     */
    protected abstract void setLocalViewConfig();

    /**
     * 设置远端流
     */
    private void setRemoteViewConfig() {
        // Only creates and attaches the remote surface; binding a user's track to it is left to
        // preViewRemoteVideo.
        mRemoteView = engine.createRenderSurfaceView(getApplicationContext());
        mRemoteView.setZOrderMediaOverlay(true);

        remoteFl.addView(mRemoteView);
    }

    /**
     * 获取远程预览
     */
    protected abstract void preViewRemoteVideo(String userId, DingRtcEngine.DingRtcVideoTrack track);

    /**
     * 创建频道
     */
    protected abstract void addChannel();

    /**
     * A tap on either call backdrop toggles the button bar of the current mode. Both backdrops
     * follow the same rule, so a tap works whichever one is visible.
     */
    protected void setListener() {
        //设置按钮监听
        setVideoBtnClickListener();
        setVoiceBtnClickListener();
        rlVideoLayout.setOnClickListener(v -> {
            if (isVideo) {
                changeVideoBtnLayout();//视频挂断布局改变
            } else {
                changeVoiceBtnLayout();//语音挂断布局改变
            }
        });
        rlVoiceLayout.setOnClickListener(v -> {
            if (isVideo) {
                changeVideoBtnLayout();//视频挂断布局改变
            } else {
                changeVoiceBtnLayout();//语音挂断布局改变
            }
        });
        // 设置屏幕共享按钮监听
        setBtnShareClickListener();

        // 设置缩小按钮监听
        setZoomSmallBtnListener();
    }

    /**
     * With overlay permission, the service starts with no extras, unlike the grant path in
     * onAlertWindowPermissionOpened, which passes the speaker and mic state. Without it, a dialog
     * asks first. Confirming sets isRequestingFloatWindow so that the grant callback opens the
     * float window instead of toasting.
     */
    private void setZoomSmallBtnListener() {
        zoomSmallBtn.setOnClickListener(v -> {
            // 检查悬浮窗权限
            if (canDrawOverlays()) {
                // 设置正在进入悬浮窗标志
                AliRtcModule.aliRtcModule.setEnteringFloatWindow(true);
                // 启动悬浮窗服务
                Intent intent = new Intent(BaseAliRtcActivity.this, FloatWindowService.class);

                startService(intent);

                // 关闭当前页面
                finish();

            } else {
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("缩小窗口需要你授权使用悬浮窗权限")
                        .setNegativeButton("取消", (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setPositiveButton("确定", (dialog, which) -> {
                            dialog.dismiss();
                            isRequestingFloatWindow = true;
                            checkAlertWindowPermission();
                        }).create().show();
            }
        });
    }

    private void setBtnShareClickListener() {
        btnShare.setOnClickListener(v -> {
            // The engine's own publish state, not a field here, decides whether a tap starts or
            // stops sharing.
            if (!engine.isScreenSharePublished()) {
                startShareScreen();
            } else {
                stopShareScreen();
            }

        });
    }

    /**
     * Sharing does not start here. This only asks the system for capture consent, and the rest
     * happens in onActivityResult; if the projection service is unavailable, the button is just
     * refreshed.
     */
    private void startShareScreen() {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager != null) {
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), SYSTEM_CAPTURE_REQUEST);
        } else {
            changeShareBtn();
        }
    }

    /**
     * 停止共享屏幕
     */
    protected void stopShareScreen() {
        // Mutes the screen track, then stops the capture, logs the engine's return code and
        // redraws the button from the engine's state.
        engine.muteLocalCamera(true, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackScreen);
        int result = engine.stopScreenShare();
        AliRtcModule.aliRtcModule.log("关闭屏幕共享结果：" + result);
        changeShareBtn();
    }

    protected void shareScreenEnabled(boolean enabled) {
        btnShare.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Label and colour follow engine.isScreenSharePublished(): red with the stop label while
     * published, green otherwise. The button's first child is cast to TextView, so it must be one.
     */
    private void changeShareBtn() {
        AliRtcModule.aliRtcModule.log("isScreenSharePublished：" + engine.isScreenSharePublished());
        btnShare.setBackgroundResource(engine.isScreenSharePublished() ? R.drawable.share_btn_red : R.drawable.share_btn_green);
        TextView tvShareText = (TextView) btnShare.getChildAt(0);
        tvShareText.setText(engine.isScreenSharePublished() ? "关闭\n共享" : "屏幕\n共享");
    }

    /**
     * Also records the flag on the module. Container and button are opposites: true gives the
     * container VISIBLE and the share button GONE.
     */
    protected void enabledShareScreen(boolean enabled) {
        AliRtcModule.aliRtcModule.setShareScreen(enabled);
        screenContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
        btnShare.setVisibility(enabled ? View.GONE : View.VISIBLE);

    }

    /**
     * Toggles the bar: VISIBLE becomes GONE, while GONE or INVISIBLE becomes VISIBLE.
     */
    private void changeVideoBtnLayout() {
        boolean isHide = videoBtnLayout.getVisibility() == View.VISIBLE;
        videoBtnLayout.setVisibility(isHide ? View.GONE : View.VISIBLE);
    }

    private void changeVoiceBtnLayout() {
        boolean isHide = voiceBtnLayout.getVisibility() == View.VISIBLE;
        voiceBtnLayout.setVisibility(isHide ? View.GONE : View.VISIBLE);
    }

    private void setVideoBtnClickListener() {
        //切换摄像头
        btnSwitch.setOnClickListener(v -> {
            engine.switchCamera();
        });
        //挂断电话
        btnHangUp.setOnClickListener(v -> {
            onHangUp();
        });
        //切换为语音
        btnAudioVideo.setOnClickListener(v -> {
            // The flag is set before toVoiceMode and enabledVideo so the layout switch reads
            // false. There is no path back to video in this class.
            isVideo = false;
            //切换为语音
            toVoiceMode();
            enabledVideo();
        });
    }

    /**
     * Stops sending and receiving video and turns off camera capture and preview. Audio publishing
     * and subscription are left as they were.
     */
    private void toVoiceMode() {
        engine.publishLocalVideoStream(false);//不发布本地视频流
        engine.subscribeAllRemoteVideoStreams(false);//不订阅远端视频流
        engine.muteLocalCamera(true, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera);//关闭本地视频流的渲染
        engine.enableLocalVideo(false);//停止摄像头采集
        engine.stopPreview();//退出预览
        engine.subscribeAllRemoteVideoStreams(false);
    }

    private void setVoiceBtnClickListener() {
        // Icon and background are picked from micEnabled before it flips: true means the mic is
        // about to be muted, so the off icon is shown. The first child must be an ImageView.
        btnMic.setOnClickListener(v -> {
            if (micEnabled) {
                btnMic.setBackgroundResource(R.drawable.bg_switch_camera);
                ((ImageView) btnMic.getChildAt(0)).setImageResource(R.mipmap.voice_off);
            } else {
                btnMic.setBackgroundResource(R.drawable.bg_switch_camera_white);
                ((ImageView) btnMic.getChildAt(0)).setImageResource(R.mipmap.voice_open);
            }

            // 检查engine是否为null，以防止空指针异常
            if (engine != null) {
                // Remote audio stays subscribed whatever the mic does.
                engine.subscribeAllRemoteAudioStreams(true);
                // The mic call uses micEnabled before it is flipped. On the first tap (true), the
                // mic is muted, the label reads 麦克风已关, and the flag becomes false.
                engine.muteLocalMic(micEnabled, DingRtcEngine.DingRtcMuteLocalAudioMode.DingRtcMuteAudioModeDefault);//静音麦克风
            } else {
                Log.e(TAG, "engine is null, cannot switch mic state");
            }

            /**
             * 因为此时micEnabled未取反，所以前两步操作是取反
             * */
            tvVoice.setText(micEnabled ? "麦克风已关" : "麦克风已开");
            micEnabled = !micEnabled;
        });

        btnVoiceHangUp.setOnClickListener(v -> onHangUp());

        //切换扬声器
        btnVoiceBugle.setOnClickListener(v -> {
            // Any exception from the engine or the icon cast is caught and logged, so a failed tap
            // leaves the screen as it is.
            try {
                // The icon follows the engine's speaker state, which this tap inverts; the mic's
                // flag micEnabled is left to the mic button.
                if (engine == null ? micEnabled : engine.isSpeakerphoneEnabled()) {
                    // Example: the engine reports the speaker on, so this branch shows the off
                    // icon, and the code below sends enableSpeakerphone(false) and sets the label
                    // to 扬声器已关.
                    btnVoiceBugle.setBackgroundResource(R.drawable.bg_switch_camera);
                    ((ImageView) btnVoiceBugle.getChildAt(0)).setImageResource(R.mipmap.loudspeaker_off);
                } else {
                    btnVoiceBugle.setBackgroundResource(R.drawable.bg_switch_camera_white);
                    ((ImageView) btnVoiceBugle.getChildAt(0)).setImageResource(R.mipmap.loudspeaker_open);
                }

                // 检查engine是否为null
                if (engine != null) {
                    // 获取当前扬声器状态
                    boolean isSpeakerEnabled = engine.isSpeakerphoneEnabled();
                    // The new speaker state is the inverse of what the engine reports, not of
                    // micEnabled.
                    boolean newSpeakerState = !isSpeakerEnabled;

                    // 更新扬声器状态
                    engine.enableSpeakerphone(newSpeakerState);

                    // 更新UI
                    tvBugle.setText(newSpeakerState ? "扬声器已开" : "扬声器已关");

                    // 记录日志
                    Log.v(TAG, "Speaker state changed from " + isSpeakerEnabled + " to " + newSpeakerState);
                } else {
                    // Without an engine only the icon and label change; no audio route is touched.
                    Log.e(TAG, "engine is null, cannot switch speaker state");
                    // 即使engine为null，也更新UI以提供用户反馈
                    tvBugle.setText(!micEnabled ? "扬声器已开" : "扬声器已关");
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to switch speaker state: " + e.getMessage());
            }
        });
    }

    protected abstract void onHangUp();

    /**
     * Exactly one mode is shown. With isVideo false, the video backdrop and buttons go GONE and
     * the voice ones VISIBLE. A bar hidden by a backdrop tap is shown again here.
     */
    protected void enabledVideo() {
        rlVideoLayout.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        videoBtnLayout.setVisibility(isVideo ? View.VISIBLE : View.GONE);

        rlVoiceLayout.setVisibility(isVideo ? View.GONE : View.VISIBLE);
        voiceBtnLayout.setVisibility(isVideo ? View.GONE : View.VISIBLE);
    }

    /**
     * 设置透明状态栏
     */
    public void setSystemBarStatus(boolean hasFocus, boolean androidNativeStatusBar, boolean androidNativeLightStatusBar) {
        // hasFocus drives both the fits-system-windows flag and whether the light status bar
        // setting is applied. onCreate passes true, true, false, so the status bar becomes
        // translucent and the light status bar is set to false.
        SystemBarUtil.setRootViewFitsSystemWindows(this, hasFocus);
        if (androidNativeStatusBar) {
            SystemBarUtil.setTranslucentStatus(this);
        }
        if (hasFocus) {
            SystemBarUtil.setAndroidNativeLightStatusBar(this, androidNativeLightStatusBar);
        }
    }

    /**
     * 关闭页面
     */
    protected abstract void stop(int code);

    protected void setTime(String time) {
        // Posted to the UI thread, so it can be called from any thread. Both modes' time labels
        // get the same text, so switching mode needs no refresh.
        runOnUiThread(() -> {
            tvTime.setText(time);
            tvVoiceTime.setText(time);
        });
    }


    protected void setUserInfo(JSONObject object) {
        // Expects the keys userName, userId and avatar; the image view is given the user id along
        // with the avatar URL.
        tvUserName.setText(object.getString("userName"));
        ivAvatar.loadUrl(object.getString("userId"), object.getString("avatar"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing happens unless the user consents (RESULT_OK). On consent, the screen track is
        // unmuted, local audio and video publishing and remote video subscription are turned on,
        // and the button is redrawn.
        if (requestCode == SYSTEM_CAPTURE_REQUEST) {
            if (resultCode == RESULT_OK) {
                int result = engine.startScreenShare(data, DingRtcEngine.DingRtcScreenShareMode.DingRtcScreenShareAllMode);
                AliRtcModule.aliRtcModule.log("启动屏幕共享结果：" + result);
                engine.muteLocalCamera(false, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackScreen);//开启屏幕共享推送
                engine.publishLocalVideoStream(true);//恢复发布流
                engine.publishLocalAudioStream(true);
                engine.subscribeAllRemoteVideoStreams(true);
                changeShareBtn();
            }
        }

        // 处理悬浮窗权限请求
        if (requestCode == SYSTEM_ALERT_WINDOW_CODE) {
            // If the overlay permission is still missing after the shrink dialog's request, the
            // flag is cleared so a later grant from another path only shows the toast.
            if (!canDrawOverlays()) {
                if (isRequestingFloatWindow) {
                    // 用户拒绝了权限，重置标志
                    isRequestingFloatWindow = false;
                    Log.d(TAG, "悬浮窗权限被拒绝，重置请求标志位");
                }
            }
        }
    }
}
