/*
 * Runs a floating call window as a service while a call continues outside the call page. onCreate
 * registers a receiver for click and hang-up broadcasts. onWindowView supplies the layout and
 * onInitView finds its views, and this must happen before initialize, which adds render surfaces
 * straight into those containers. initialize takes the shared engine from AliRtcModule, registers
 * this service for engine callbacks, creates the local, remote-camera and remote-screen surfaces
 * and re-applies the speaker and mic state. Callbacks swap the voice icon and the video area and
 * route remote tracks to the camera or screen surface. A click reopens the call activity with the
 * current state, while hang-up or the remote user going offline ends in stopService, guarded so
 * teardown runs once.
 */
package com.renvovik.plugin.ali.rtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ding.rtc.DingRtcEngine;
import com.renvovik.plugin.ali.rtc.base.BaseFloatWindowService;
import com.renvovik.plugin.ali.rtc.base.RtcEngineEventHandler;

/**
 * Android 悬浮窗服务类
 * 实现通话过程中的悬浮窗功能，包括音视频状态监听、窗口点击跳转等
 *
 * 功能特性：
 * - 语音/视频通话状态显示
 * - 点击悬浮窗返回主界面
 * - 监听对方离线等事件
 * - 自动释放资源和关闭悬浮窗
 */
public class FloatWindowService extends BaseFloatWindowService implements RtcEngineEventHandler {
    // RTC引擎实例，用于处理音视频通话
    protected DingRtcEngine engine;

    // 视图组件
    protected SurfaceView mLocalView;      // 本地视频显示区域
    protected SurfaceView mRemoteView;     // 远端视频显示区域
    /**
     * Renders only a remote screen-share track; it sits in screenContainer, which stays hidden
     * until preViewRemoteVideo routes a screen or both track to it.
     */
    protected SurfaceView screenView;      // 屏幕共享显示区域
    private FrameLayout localContainer;    // 本地视频容器
    private FrameLayout remoteContainer;   // 远端视频容器
    private ImageView ivVoiceView;         // 语音通话显示图标
    private RelativeLayout rlVideoView;    // 视频通话显示区域
    /**
     * Its visibility is changed only through enabledShareScreen, independently of the rlVideoView
     * and ivVoiceView toggle.
     */
    private FrameLayout screenContainer;   // 屏幕共享容器

    // 日志标签
    protected String TAG = "aliRTC";

    // 主线程Handler，用于UI操作
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 广播接收器，用于接收悬浮窗点击事件
     * 当用户点击悬浮窗时，会发送广播通知此接收器
     */
    private BroadcastReceiver clickReceiver;

    // 服务状态管理标志，防止重复停止服务
    private boolean isServiceStopping = false;

    /**
     * 服务创建时调用
     * 初始化广播接收器，注册点击事件监听器
     */
    @Override
    public void onCreate() {
        // The base setup runs first and the receiver is registered after it; onDestroy unregisters
        // the receiver before calling the base onDestroy, so the receiver's lifetime sits inside
        // the base service's.
        super.onCreate();

        // 初始化广播接收器
        clickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 检查广播类型是否为悬浮窗点击事件
                if ("com.renvovik.plugin.ali.rtc.FLOAT_WINDOW_CLICK".equals(intent.getAction())) {
                    Log.v(TAG, "收到悬浮窗点击广播，执行点击事件");
                    // 调用点击事件处理方法
                    onWindowClickEvent();
                } else if ("com.renvovik.plugin.ali.rtc.HANG_UP".equals(intent.getAction())) {
                    // Only the window teardown runs here. Unlike onRemoteUserOffLineNotify, this
                    // path does not call leaveChannel, stop the periodic task or clear the remote
                    // user.
                    stopService();
                }
            }
        };

        // 创建IntentFilter并注册广播接收器
        IntentFilter filter = new IntentFilter("com.renvovik.plugin.ali.rtc.FLOAT_WINDOW_CLICK");
        filter.addAction("com.renvovik.plugin.ali.rtc.HANG_UP");
        // The receiver routes a click broadcast to onWindowClickEvent and the script's hang-up
        // broadcast to stopService. It is unregistered in onDestroy. Not exported: only this app
        // sends these broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the three-argument overload carries the not-exported flag; older
            // versions have no such flag and take the two-argument form.
            registerReceiver(clickReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(clickReceiver, filter);
        }
        Log.v(TAG, "悬浮窗点击广播接收器已注册");
    }

    /**
     * 创建悬浮窗视图
     * @param inflater 布局填充器
     * @return 悬浮窗根视图
     */
    @Override
    protected View onWindowView(LayoutInflater inflater) {
        // Inflated with a null parent, so layout parameters declared on the layout's root element
        // are not applied by this call.
        return inflater.inflate(R.layout.float_window_layout, null);
    }

    /**
     * 初始化悬浮窗视图组件
     * @param view 悬浮窗根视图
     */
    @Override
    protected void onInitView(View view) {
        // 初始化语音模式视图组件
        ivVoiceView = view.findViewById(R.id.iv_voice_btn);

        // 初始化视频模式视图组件
        rlVideoView = view.findViewById(R.id.rl_video);

        // 根据通话模式设置初始显示状态
        showVideoView(AliRtcModule.aliRtcModule.mode.equals(AliRtcModule.MODE_VIDEO));

        // 初始化视频容器组件
        localContainer = view.findViewById(R.id.local_container);
        remoteContainer = view.findViewById(R.id.remote_container);
        // All three containers must be found before initialize runs, because the surface setup
        // methods call addView on them without a null check.
        screenContainer = view.findViewById(R.id.screen_container);

    }

    /**
     * Posts to the voice icon's message queue, so the change runs on the UI thread whichever
     * thread calls it; exactly one of the two views ends up visible, e.g. true gives icon GONE and
     * video area VISIBLE.
     */
    private void showVideoView(boolean isVideoMode) {
        ivVoiceView.post(() -> {
            ivVoiceView.setVisibility(isVideoMode ? View.GONE : View.VISIBLE);
            rlVideoView.setVisibility(isVideoMode ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * 初始化悬浮窗功能
     * 获取RTC引擎实例，设置音视频状态监听器
     */
    @Override
    protected void initialize() {
        // One try covers the whole setup, so an exception midway is only logged and the steps
        // after it are skipped; for example, a failure in setRemoteViewConfig leaves the screen
        // surface uncreated and the audio state not re-applied.
        try {
            // 获取RTC引擎实例
            engine = AliRtcModule.aliRtcModule.getEngine();
            // Returning here skips the handler registration, so no engine callbacks reach this
            // service; stopService and onDestroy both check engine for null before using it.
            if (engine == null) {
                Log.e(TAG, "无法获取 engine 实例");
                return;
            }

            // 获取当前音频状态
            boolean isSpeakerEnabled = engine.isSpeakerphoneEnabled();
            // The mic state is read from the engine, not changed.
            boolean isMicEnabled = !engine.isLocalMicMuted();

            // 注册RTC引擎事件处理器
            AliRtcModule.aliRtcModule.registerEventHandler(this);

            // Runs after the handler registration and in this fixed order, each adding one surface
            // to the container found in onInitView.
            setLocalViewConfig();
            setRemoteViewConfig();
            setScreenViewConfig();

            // 设置音频状态
            engine.enableSpeakerphone(isSpeakerEnabled);
            // Re-applies the mute state read above, so the mic stays as the call page left it.
            engine.muteLocalMic(!isMicEnabled, DingRtcEngine.DingRtcMuteLocalAudioMode.DingRtcMuteAudioModeDefault);

            // 确保音频流继续发布和订阅
            engine.publishLocalAudioStream(true);
            engine.subscribeAllRemoteAudioStreams(true);

            AliRtcModule.aliRtcModule.log("悬浮窗初始化完成，音频状态：扬声器=" + isSpeakerEnabled + ", 麦克风=" + isMicEnabled);
        } catch (Exception e) {
            Log.e(TAG, "初始化悬浮窗失败: " + e.getMessage());
        }
    }
    
    /**
     * 设置本地视图配置
     */
    private void setLocalViewConfig() {
        // 创建本地视频显示区域
        mLocalView = engine.createRenderSurfaceView(getApplicationContext());
        // A media-overlay Z order places this surface above a regular SurfaceView in the same
        // window but still behind the window's own views; the remote and screen surfaces use the
        // same setting.
        mLocalView.setZOrderMediaOverlay(true);
        localContainer.addView(mLocalView);

        // 配置并启动本地视频预览
        DingRtcEngine.DingRtcVideoCanvas videoCanvas = new DingRtcEngine.DingRtcVideoCanvas();
        videoCanvas.view = mLocalView;
        videoCanvas.renderMode = DingRtcEngine.DingRtcRenderMode.DingRtcRenderModeCrop;
        // Crop mode fills the view and cuts off edges when the camera's aspect ratio differs from
        // the container's.
        engine.setLocalViewConfig(videoCanvas, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera);
        engine.startPreview();
        // Remote video subscription is switched on here, before setRemoteViewConfig binds any
        // remote canvas to a user.
        engine.subscribeAllRemoteVideoStreams(true);
    }

    /**
     * If the module already knows a remote user, that user's current track is rendered at once;
     * otherwise the surface waits empty until onRemoteTrackAvailableNotify supplies a uid and
     * track.
     */
    private void setRemoteViewConfig() {
        // 创建远端视频显示区域
        mRemoteView = engine.createRenderSurfaceView(getApplicationContext());
        mRemoteView.setZOrderMediaOverlay(true);
        remoteContainer.addView(mRemoteView);
        // 显示已在远端频道内的屏幕共享或者相机视频
        RtcUser rtcUser = AliRtcModule.aliRtcModule.getRemoteUser();
        // With no remote user the surface has already been added, so the remote container holds a
        // blank surface rather than nothing.
        if (rtcUser == null) return;

        preViewRemoteVideo(rtcUser.getUserId(), rtcUser.getVideoTrack());
    }

    /**
     * Only creates and attaches the surface; binding it to a user's screen track happens later in
     * preViewRemoteVideo.
     */
    private void setScreenViewConfig() {
        // 创建屏幕共享显示区域
        screenView = engine.createRenderSurfaceView(getApplicationContext());
        screenView.setZOrderMediaOverlay(true);
        screenContainer.addView(screenView);
    }

    /**
     * 悬浮窗点击事件处理
     * 当用户点击悬浮窗时，启动对应的主界面Activity
     */
    @Override
    protected void onWindowClickEvent() {
        Log.v(TAG, "悬浮窗被点击，准备返回主界面");

        // Any exception while reading state or starting the activity falls to the catch below,
        // which still calls stopService, so the window closes even when the activity never opened.
        try {
            // 获取当前通话状态
            boolean isSpeakerEnabled = engine != null ? engine.isSpeakerphoneEnabled() : false;
            // The mic state is read as in initialize and passed to the activity unchanged. With
            // no engine, both flags are false.
            boolean isMicEnabled = engine != null ? !engine.isLocalMicMuted() : false;

            // 获取当前通话时长
            int callDuration = AliRtcModule.aliRtcModule.getPeriodicTask() != null ? AliRtcModule.aliRtcModule.getPeriodicTask().getSeconds() : 0;

            // 创建Intent跳转到AliAtcActivity
            Intent intent = new Intent(this, AliAtcActivity.class);
            // 从非Activity的Context启动Activity需要添加NEW_TASK标志
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The module's current json and mode are passed on so the activity can rebuild the
            // same call instead of starting a new one.
            intent.putExtra("json", AliRtcModule.aliRtcModule.json);
            intent.putExtra("mode", AliRtcModule.aliRtcModule.mode);
            intent.putExtra("isSpeakerEnabled", isSpeakerEnabled);
            intent.putExtra("isMicEnabled", isMicEnabled);
            intent.putExtra("isFromFloatWindow", true); // 标记为从悬浮窗返回
            // The elapsed seconds from the module's periodic task, or 0 when there is none; e.g. a
            // task at 95 seconds gives the activity 95.
            intent.putExtra("callDuration", callDuration); // 传递当前通话时长
            startActivity(intent);

            Log.v(TAG, "AliAtcActivity已启动，准备停止悬浮窗服务");

            // 跳转后停止当前服务
            stopService();
        } catch (Exception e) {
            Log.e(TAG, "启动AliAtcActivity失败: " + e.getMessage());
            // 即使启动失败，也要停止服务避免资源泄漏
            try {
                // stopService gets its own try here because the outer catch has already been
                // entered and would not catch a second failure.
                stopService();
            } catch (Exception stopException) {
                Log.e(TAG, "停止服务也失败: " + stopException.getMessage());
            }
        }
    }
    
    /**
     * 统一的服务停止和资源清理方法
     * 确保所有资源都被正确释放，避免内存泄漏
     */
    private void stopService() {
        // isServiceStopping is only ever set to true in this class, so a second trigger such as a
        // click arriving during an offline teardown returns here without repeating any step.
        if (isServiceStopping) {
            Log.v(TAG, "服务正在停止中，忽略重复调用");
            return;
        }
        
        isServiceStopping = true;
        Log.v(TAG, "开始停止悬浮窗服务");

        // Each step below has its own try, so a failure in one step is logged and the later steps
        // still run.
        try {
            // 1. 移除事件监听器
            try {
                AliRtcModule.aliRtcModule.removeEventHandler(this);
                Log.v(TAG, "事件监听器已移除");
            } catch (Exception e) {
                Log.e(TAG, "移除事件监听器失败: " + e.getMessage());
            }

            // 2. 停止视频预览
            if (engine != null) {
                try {
                    // Stopping the local camera preview here means the camera is released before
                    // the surfaces are detached on the main thread.
                    engine.stopPreview();
                    Log.v(TAG, "视频预览已停止");
                } catch (Exception e) {
                    Log.e(TAG, "停止视频预览失败: " + e.getMessage());
                }
            }
            
            // 3. 在主线程中清理视图
            mainHandler.post(() -> {
                // The view removal is posted to the main looper because views may be changed only
                // on the UI thread; this runnable runs later, after stopService has returned.
                try {
                    // 清理本地视图
                    if (mLocalView != null && localContainer != null) {
                        localContainer.removeView(mLocalView);
                        Log.v(TAG, "本地视图已移除");
                    }
                    // References are cleared even when a container is missing, so onDestroy and
                    // later code never see a stale surface.
                    mLocalView = null; // 清空引用
                    
                    // 清理远端视图
                    if (mRemoteView != null && remoteContainer != null) {
                        remoteContainer.removeView(mRemoteView);
                        Log.v(TAG, "远程视图已移除");
                    }
                    mRemoteView = null; // 清空引用

                    // 清理屏幕共享视图
                    if (screenView != null && screenContainer != null) {
                        screenContainer.removeView(screenView);
                        Log.v(TAG, "屏幕共享视图已移除");
                    }
                    screenView = null; // 清空引用
                    
                    // 清空视频容器
                    if (localContainer != null) {
                        // After the single surfaces are removed, removeAllViews clears anything
                        // else left in the containers.
                        localContainer.removeAllViews();
                    }
                    if (remoteContainer != null) {
                        remoteContainer.removeAllViews();
                    }
                    if (screenContainer != null) {
                        screenContainer.removeAllViews();
                    }

                    // 隐藏视图
                    if (rlVideoView != null) {
                        rlVideoView.setVisibility(View.GONE);
                    }
                    if (ivVoiceView != null) {
                        ivVoiceView.setVisibility(View.GONE);
                    }

                    Log.v(TAG, "所有视图已清理完成");

                    // 4. 延迟停止服务，确保UI操作完成
                    localContainer.postDelayed(() -> {
                        // Runs 100 ms later on the container's queue; the window removal and
                        // stopSelf happen only after the view cleanup above has been applied.
                        try {
                            // 移除悬浮窗
                            removeFloatView();
                            Log.v(TAG, "悬浮窗已移除");
                            
                            // 停止服务
                            stopSelf();
                            Log.v(TAG, "悬浮窗服务已停止");
                        } catch (Exception e) {
                            Log.e(TAG, "移除悬浮窗或停止服务失败: " + e.getMessage());
                            // 强制停止服务
                            try {
                                stopSelf();
                            } catch (Exception stopException) {
                                Log.e(TAG, "强制停止服务失败: " + stopException.getMessage());
                            }
                        }
                    }, 100); // 延迟100ms确保UI操作完成
                    
                } catch (Exception e) {
                    // This path is also taken when localContainer is null: the postDelayed call
                    // throws a NullPointerException, so the window is removed and the service
                    // stopped at once, without the delay.
                    Log.e(TAG, "清理视图时发生错误: " + e.getMessage());
                    // 即使清理失败，也要尝试停止服务
                    try {
                        removeFloatView();
                        stopSelf();
                    } catch (Exception finalException) {
                        Log.e(TAG, "清理失败后的强制停止也失败: " + finalException.getMessage());
                    }
                }
            });
            
        } catch (Exception e) {
            // Only failures in the synchronous part reach here; exceptions inside the posted
            // runnables occur later on the main thread and are handled by their own catches.
            Log.e(TAG, "停止服务时发生严重错误: " + e.getMessage());
            // 最终保险，确保服务被停止
            try {
                removeFloatView();
                stopSelf();
            } catch (Exception finalException) {
                Log.e(TAG, "最终保险措施也失败: " + finalException.getMessage());
            }
        }
    }

    // ==================== RTC引擎事件处理 ====================

    /**
     * 加入通道回调
     * @param result 加入通道结果
     * @param channel 通道ID
     * @param userId 用户ID
     * @param elapsed 耗时
     */
    @Override
    public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {
    }

    /**
     * 离开通道回调
     * @param result 离开通道结果
     * @param stats 通话统计信息
     */
    @Override
    public void onLeaveChannelResult(int result, DingRtcEngine.DingRtcStats stats) {
    }

    /**
     * 错误发生回调
     * @param error 错误码
     * @param message 错误信息
     */
    @Override
    public void onOccurError(int error, String message) {
    }

    /**
     * 远端用户上线通知
     * @param uid 用户ID
     * @param elapsed 耗时
     */
    @Override
    public void onRemoteUserOnLineNotify(String uid, int elapsed) {
    }

    /**
     * 远端用户离线通知
     * 当对方离线时，停止屏幕共享、结束通话并关闭悬浮窗服务
     *
     * @param uid 离线用户ID
     * @param reason 离线原因
     */
    @Override
    public void onRemoteUserOffLineNotify(String uid, DingRtcEngine.DingRtcUserOfflineReason reason) {
        // uid is used only in the log, so an offline notification for any user ends the call here.
        Log.v(TAG, "对方离线，准备关闭悬浮窗：uid = " + uid + ", reason = " + reason);

        // 检查是否正在屏幕共享
        if (engine != null && engine.isScreenSharePublished()) {
            // Screen sharing is stopped before the channel is left, and a failure to stop it is
            // only logged, so the call still ends.
            Log.v(TAG, "对方离线时本机正在屏幕共享，停止屏幕共享");
            try {
                engine.stopScreenShare();
                Log.v(TAG, "屏幕共享已停止");
            } catch (Exception e) {
                Log.e(TAG, "停止屏幕共享失败: " + e.getMessage());
            }
        }
        // The call ends with the other side, as on the call page: the channel is left, the timer
        // stopped and the remote user cleared, so a later startVideoCall starts a new call.
        if (engine != null) engine.leaveChannel();
        // Stopping the periodic task freezes the call duration, so a later click could not pass on
        // a growing value.
        if (AliRtcModule.aliRtcModule.getPeriodicTask() != null) AliRtcModule.aliRtcModule.getPeriodicTask().stop();
        AliRtcModule.aliRtcModule.setRemoteUser(null);

        // 在主线程中执行悬浮窗关闭操作
        if (localContainer != null) {
            // Posted through the container so stopService starts on the UI thread; stopService
            // then posts its view cleanup again, so the views are cleared two queue hops after
            // this callback.
            localContainer.post(() -> {
                Log.v(TAG, "在主线程中执行悬浮窗关闭操作");
                stopService();
            });
        } else {
            // 如果容器不可用，直接执行
            stopService();
        }
    }

    /**
     * 远端音视频流可用通知
     * 当远端用户发布或更新音视频流时触发，自动渲染视频画面
     *
     * @param uid 用户ID
     * @param audioTrack 音频通道
     * @param videoTrack 视频通道
     */
    @Override
    public void onRemoteTrackAvailableNotify(String uid, DingRtcEngine.DingRtcAudioTrack audioTrack,
                                             DingRtcEngine.DingRtcVideoTrack videoTrack) {
        // The uid and tracks come straight from the engine; the video track decides both the
        // surface binding and whether the video area or the voice icon is shown.
        Log.v(TAG, "渲染远端的视频画面：uid = " + uid + "  audioTrack = " + audioTrack + "   videoTrack = " + videoTrack);
        
        // 渲染远端的视频画面
        preViewRemoteVideo(uid, videoTrack);

        // 显示视频视图，只有音频时显示语音图标
        showVideoView(videoTrack != null && videoTrack != DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackNo);
    }

    /**
     * Camera binds mRemoteView and hides the screen container; Screen or Both binds screenView to
     * the screen track and shows it; No or null binds nothing and leaves earlier bindings and
     * visibility unchanged. With Both, only the screen track is bound here.
     */
    private void preViewRemoteVideo(String uid, DingRtcEngine.DingRtcVideoTrack videoTrack) {
        if (videoTrack == DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera) {
            // 渲染远程摄像头视频流
            DingRtcEngine.DingRtcVideoCanvas canvas = new DingRtcEngine.DingRtcVideoCanvas();
            canvas.view = mRemoteView;
            canvas.renderMode = DingRtcEngine.DingRtcRenderMode.DingRtcRenderModeCrop;
            // The engine call runs on the caller's thread, and only the visibility change is
            // posted to the UI thread.
            engine.setRemoteViewConfig(canvas, uid, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera);
            // 显示远端主路画面
            screenContainer.post(() -> {
                enabledShareScreen(false);
            });
        } else if (videoTrack == DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackScreen || videoTrack == DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackBoth) {
            // 渲染远程屏幕共享视频流
            DingRtcEngine.DingRtcVideoCanvas canvas = new DingRtcEngine.DingRtcVideoCanvas();
            canvas.view = screenView;
            canvas.renderMode = DingRtcEngine.DingRtcRenderMode.DingRtcRenderModeCrop;
            engine.setRemoteViewConfig(canvas, uid, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackScreen);
            // 显示屏幕共享画面
            screenContainer.post(() -> {
                enabledShareScreen(true);
            });
        }
    }

    /**
     * Touches a view directly, so it must run on the UI thread; the callers in this class reach it
     * through screenContainer.post.
     */
    protected void enabledShareScreen(boolean enabled) {
        screenContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * 用户视频启用状态变化回调
     * 当对方开启或关闭摄像头时触发，动态切换显示模式
     *
     * @param userId 用户ID
     * @param enabled 是否启用视频
     */
    @Override
    public void onUserVideoEnabled(String userId, boolean enabled) {
        // 根据对方的摄像头状态动态切换显示模式
        showVideoView(enabled);
    }

    /**
     * 屏幕共享发布状态变化回调
     *
     * @param oldState 旧状态
     * @param newState 新状态
     * @param elapsed 耗时
     * @param channel 频道ID
     */
    @Override
    public void onScreenSharePublishStateChanged(DingRtcEngine.DingRtcPublishState oldState, DingRtcEngine.DingRtcPublishState newState, int elapsed, String channel) {
    }

    /**
     * 屏幕共享订阅状态变化回调
     * @param uid 用户ID
     * @param oldState 旧状态
     * @param newState 新状态
     * @param elapsed 耗时
     * @param channel 频道ID
     */
    @Override
    public void onScreenShareSubscribeStateChanged(String uid, DingRtcEngine.DingRtcSubscribeState oldState, DingRtcEngine.DingRtcSubscribeState newState, int elapsed, String channel) {
    }

    /**
     * 服务销毁时调用
     * 执行最终的资源清理，确保没有内存泄漏
     */
    @Override
    public void onDestroy() {
        // Runs whether or not stopService ran first, so the preview stop and the handler removal
        // are repeated here for the case where the service is destroyed some other way.
        Log.v(TAG, "FloatWindowService onDestroy 被调用");

        try {
            // 注销广播接收器
            if (clickReceiver != null) {
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered, so the call is wrapped and only logged.
                    unregisterReceiver(clickReceiver);
                    Log.v(TAG, "广播接收器已注销");
                } catch (Exception e) {
                    Log.e(TAG, "注销广播接收器失败: " + e.getMessage());
                }
            }

            // 停止视频预览
            if (engine != null) {
                try {
                    engine.stopPreview();
                } catch (Exception e) {
                    Log.e(TAG, "onDestroy 停止预览失败: " + e.getMessage());
                }
            }

            // 清空视图引用
            mLocalView = null;
            // Only references are cleared here; the surfaces are detached from their containers
            // only by stopService's posted cleanup.
            mRemoteView = null;
            screenView = null;

            // 移除事件监听器
            try {
                // Removal is repeated here; when stopService has already removed this handler, any
                // exception from the module is caught and logged.
                AliRtcModule.aliRtcModule.removeEventHandler(this);
            } catch (Exception e) {
                Log.e(TAG, "onDestroy 移除事件监听器失败: " + e.getMessage());
            }

            Log.v(TAG, "FloatWindowService 资源清理完成");
        } catch (Exception e) {
            // Whatever fails above, the finally block still calls the base onDestroy.
            Log.e(TAG, "onDestroy 清理资源时发生错误: " + e.getMessage());
        } finally {
            // 调用父类销毁方法
            super.onDestroy();
        }
    }

    /**
     * 是否启用自动靠边吸附功能
     * @return false 表示禁用吸附功能，保持悬浮窗在用户拖动的位置
     */
    @Override
    protected boolean autoSuctionSide() {
        return false;
    }

    /**
     * IBinder 绑定接口
     * @param intent Intent
     * @return null，不支持绑定
     */
    @Override
    protected IBinder onIBinder(Intent intent) {
        return null;
    }
}
