/*
 * Runs the in-call screen for a voice or video call on a shared RTC engine: it applies the initial
 * mic, speaker and video state, joins the channel, loops a waiting tone until the other side's
 * tracks arrive, then shows elapsed call time. Engine callbacks drive the flow, and setRtcResult
 * hands each outcome back as a JSON activity result. State that must outlive one screen lives on
 * AliRtcModule.aliRtcModule: the engine, the recorded remote user, the timer and the
 * entering-floating-window flag. That lets a broadcast move the call into FloatWindowService and a
 * later launch with isFromFloatWindow take it back.
 */
package com.renvovik.plugin.ali.rtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ding.rtc.DingRtcAuthInfo;
import com.ding.rtc.DingRtcEngine;
import com.renvovik.plugin.ali.rtc.base.BaseAliRtcActivity;
import com.renvovik.plugin.ali.rtc.base.OnNotifyListener;
import com.renvovik.plugin.ali.rtc.base.PeriodicTask;
import com.renvovik.plugin.ali.rtc.base.RtcEngineEventHandler;
import com.renvovik.plugin.ali.rtc.base.Utils;

/**
 * The shared timer calls execute() on this class to repaint elapsed time. It is set on the module
 * as OnNotifyListener in initRTCSdk and registered there as the engine event handler; stop and the
 * normal onDestroy path remove it again.
 */
public class AliAtcActivity extends BaseAliRtcActivity implements PeriodicTask.Task, OnNotifyListener, RtcEngineEventHandler {

    private TextView tvBugle;
    private TextView tvVoice;
    /**
     * Speaker toggle; restoreCallState casts its first child to ImageView, so the layout must keep
     * the icon at index 0.
     */
    private LinearLayout btnVoiceBugle;
    /**
     * Mic toggle; same layout rule as the speaker button, with the icon as child 0 and tvVoice as
     * its label.
     */
    private LinearLayout btnMic;
    /**
     * Timer label; onRemoteUserOnLine falls back to the tv_voice_time view when tv_time was not
     * found, and starts no timer if neither exists.
     */
    private TextView tvTime;
    private int seconds = 0;
    /**
     * This activity's handle on the call timer; execute() paints only while it is the same object
     * the module holds, and clears it otherwise.
     */
    private PeriodicTask periodicTask;
    /**
     * Starts as MODE_VIDEO and is replaced by the intent's mode extra in addChannel;
     * onUserVideoEnabled compares it with MODE_VOICE.
     */
    private String mode = AliRtcModule.MODE_VIDEO;
    // 等待音频相关
    private MediaPlayer waitingPlayer;
    /**
     * Read from the JSON key waitingAudioUrl; null or empty means no tone is ever prepared or
     * started.
     */
    private String waitingAudioUrl;
    private AudioManager audioManager;
    /**
     * Built once in initAudioFocusListener and passed to both focus APIs; on older platforms
     * abandonAudioFocus must hand back this same object.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    /**
     * Kept from the last requestAudioFocus on API 26 and above, because abandonAudioFocusRequest
     * needs that exact request; while it is still null, abandoning focus does nothing.
     */
    private AudioFocusRequest audioFocusRequest;
    // 添加用于控制等待音频播放的标志
    private boolean shouldPlayWaitingAudio = true;
    
    // 添加关闭页面广播接收器
    private BroadcastReceiver closeCallPageReceiver;

    //---------- 事件 --------------
    private final int JOIN_CHANNEL = 1;          // 加入频道
    /**
     * Each of these codes is written as "code" into the result JSON by setRtcResult, which pairs
     * it with a fixed message.
     */
    private final int REMOTE_USER_ONLINE = 0;    // 对方上线
    private final int REMOTE_USER_OFFLINE = -1;  // 对方离线
    private final int REMOTE_USER_CLOSE_CAMERA = -2; // 相机流采集状态
    private final int LEAVE_CHANNEL = -3;        // 离开频道
    private final int ERROR = -4;                // 发生错误
    private final int HANG_UP = -5;              // 通话结束
    // onOccurError 中权限检查失败的错误码
    private final int PERMISSION_CHECK_FAILED = 0x01010451;
    //---------- 事件 --------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps run in a set order: the receiver is registered first so onDestroy can
        // unregister it, views are found before restoreCallState updates them, and the focus
        // listener exists before any playback asks for focus. Except for initRTCSdk, which logs
        // its own failures, the helpers rethrow, so a failure in any of them lands in the catch
        // below and finishes the screen.
        try {
            AliRtcModule.aliRtcModule.log("=== AliAtcActivity onCreate 开始 ===");
            super.onCreate(savedInstanceState);
            
            // 注册广播接收器来接收关闭页面的通知
            registerCloseCallPageReceiver();
            
            // 初始化音频管理器
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Without an AudioManager neither focus requests nor the speaker routing in
            // switchAudioState can work, so the screen closes before any view or engine setup.
            if (audioManager == null) {
                Log.e(TAG, "无法获取音频管理器");
                finish();
                return;
            }
            AliRtcModule.aliRtcModule.log("音频管理器初始化成功");

            // 初始化视图
            initViews();
            initRTCSdk();
            
            // 初始化音频焦点监听器
            initAudioFocusListener();
            
            // 获取并处理Intent数据
            handleIntentData();
            
            // 恢复通话状态
            restoreCallState();
            
            AliRtcModule.aliRtcModule.log("=== AliAtcActivity onCreate 完成 ===");
        } catch (Exception e) {
            Log.e(TAG, "Activity 创建时发生错误: " + e.getMessage());
            e.printStackTrace();
            finish();
        }
    }
    
    /**
     * 初始化视图组件
     */
    private void initViews() {
        // Rethrows on failure so onCreate finishes the activity instead of showing a half-built
        // screen.
        try {
            AliRtcModule.aliRtcModule.log("开始初始化UI组件");
            // 从父类获取关键视图组件
            tvVoiceTime = findViewById(R.id.tv_voice_time);
            tvTime = findViewById(R.id.tv_time);
            AliRtcModule.aliRtcModule.log("BaseAliRtcActivity关键视图组件初始化完成");

            // 初始化按钮和文本视图
            btnMic = findViewById(R.id.switch_mic);
            btnVoiceBugle = findViewById(R.id.loudspeaker);
            tvVoice = findViewById(R.id.tv_voice);
            tvBugle = findViewById(R.id.tv_bugle);
            
            // 确保tv_voice_time视图可见
            if (tvVoiceTime == null) {
                Log.e(TAG, "找不到tv_voice_time视图");
            } else {
                AliRtcModule.aliRtcModule.log("成功初始化tv_voice_time视图");
                tvVoiceTime.setVisibility(View.VISIBLE);
                
                // 如果是从悬浮窗返回，立即更新显示时间
                boolean isFromFloatWindow = getIntent().getBooleanExtra("isFromFloatWindow", false);
                if (isFromFloatWindow) {
                    // 获取当前计时器的秒数
                    PeriodicTask existingTask = AliRtcModule.aliRtcModule.getPeriodicTask();
                    if (existingTask != null) {
                        int currentSeconds = existingTask.getSeconds();
                        String currentTimeText = Utils.toTime(currentSeconds);
                        tvVoiceTime.setText(currentTimeText);
                        AliRtcModule.aliRtcModule.log("初始化时更新显示时间：" + currentTimeText);
                    }
                }
                AliRtcModule.aliRtcModule.log("设置tv_voice_time视图可见");
            }

            // 根据模式设置不同的布局显示
            String mode = getIntent().getStringExtra("mode");
            boolean isVideoMode = AliRtcModule.MODE_VIDEO.equals(mode);
            AliRtcModule.aliRtcModule.log("当前模式：" + mode + "，是否为视频模式：" + isVideoMode);

            // 设置语音通话布局
            RelativeLayout rlVoice = findViewById(R.id.rl_voice);
            if (rlVoice != null) {
                rlVoice.setVisibility(isVideoMode ? RelativeLayout.GONE : RelativeLayout.VISIBLE);
                AliRtcModule.aliRtcModule.log("设置语音通话布局" + (isVideoMode ? "隐藏" : "可见"));
            } else {
                Log.e(TAG, "找不到rl_voice布局");
            }

            // 设置视频通话布局
            RelativeLayout rlVideo = findViewById(R.id.rl_video);
            if (rlVideo != null) {
                rlVideo.setVisibility(isVideoMode ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
                AliRtcModule.aliRtcModule.log("设置视频通话布局" + (isVideoMode ? "可见" : "隐藏"));
            } else {
                Log.e(TAG, "找不到rl_video布局");
            }

            // 设置语音通话按钮布局
            LinearLayout voiceLayout = findViewById(R.id.voice_layout);
            if (voiceLayout != null) {
                voiceLayout.setVisibility(isVideoMode ? LinearLayout.GONE : LinearLayout.VISIBLE);
                AliRtcModule.aliRtcModule.log("设置语音通话按钮布局" + (isVideoMode ? "隐藏" : "可见"));
            } else {
                Log.e(TAG, "找不到voice_layout布局");
            }

            // 设置视频通话按钮布局
            LinearLayout videoLayout = findViewById(R.id.video_layout);
            if (videoLayout != null) {
                videoLayout.setVisibility(isVideoMode ? LinearLayout.VISIBLE : LinearLayout.GONE);
                AliRtcModule.aliRtcModule.log("设置视频通话按钮布局" + (isVideoMode ? "可见" : "隐藏"));
            } else {
                Log.e(TAG, "找不到video_layout布局");
            }
            
            AliRtcModule.aliRtcModule.log("UI组件初始化完成");
        } catch (Exception e) {
            Log.e(TAG, "初始化UI组件时发生错误: " + e.getMessage());
            throw e;
        }
    }
    
    /**
     * 初始化音频焦点监听器
     */
    private void initAudioFocusListener() {
        try {
            AliRtcModule.aliRtcModule.log("开始初始化音频焦点监听器");
            // Only gain, loss and transient loss are handled; other focus changes such as ducking
            // leave the tone as it is. On gain the tone resumes only while shouldPlayWaitingAudio
            // is still true, so a call answered during a focus loss is not interrupted by the
            // tone.
            audioFocusChangeListener = focusChange -> {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        AliRtcModule.aliRtcModule.log("重新获得音频焦点");
                        // 重新获得焦点，尝试恢复播放
                        if (waitingPlayer != null && shouldPlayWaitingAudio) {
                            waitingPlayer.start();
                        }
                        break;
                    // Permanent and transient loss are treated alike: the player is paused, not
                    // released, so a later gain can resume it.
                    case AudioManager.AUDIOFOCUS_LOSS:
                        AliRtcModule.aliRtcModule.log("长时间失去音频焦点");
                        // 长时间失去焦点，暂停播放
                        if (waitingPlayer != null && waitingPlayer.isPlaying()) {
                            waitingPlayer.pause();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        AliRtcModule.aliRtcModule.log("暂时失去音频焦点");
                        // 暂时失去焦点，暂停播放
                        if (waitingPlayer != null && waitingPlayer.isPlaying()) {
                            waitingPlayer.pause();
                        }
                        break;
                }
            };
            AliRtcModule.aliRtcModule.log("音频焦点监听器初始化完成");
        } catch (Exception e) {
            Log.e(TAG, "初始化音频焦点监听器时发生错误: " + e.getMessage());
            throw e;
        }
    }
    
    /**
     * 处理Intent中的数据
     */
    private void handleIntentData() {
        // Decides whether a waiting tone is prepared. On a return from the floating window any
        // player is torn down and focus dropped first, and a new one is built only when no remote
        // user is recorded; on a first launch the tone is prepared whenever the JSON has
        // waitingAudioUrl. A missing json extra or a parse failure is logged and leaves
        // shouldPlayWaitingAudio unchanged.
        try {
            AliRtcModule.aliRtcModule.log("开始处理Intent数据");
            String json = getIntent().getStringExtra("json");
            AliRtcModule.aliRtcModule.log("获取到的json: " + json);
            
            // 检查是否从悬浮窗返回
            boolean isFromFloatWindow = getIntent().getBooleanExtra("isFromFloatWindow", false);
            // The isFromFloatWindow extra is read separately in five methods; each defaults to
            // false, which means a fresh launch.
            AliRtcModule.aliRtcModule.log("是否从悬浮窗返回: " + isFromFloatWindow);

            if (json == null) {
                Log.e(TAG, "未获取到json参数");
            } else {
                // 解析JSON获取等待音频URL
                try {
                    JSONObject jsonObject = JSONObject.parseObject(json);
                    AliRtcModule.aliRtcModule.log("解析JSON对象成功");
                    
                    // 如果是从悬浮窗返回，需要停止所有可能正在播放的等待音频
                    if (isFromFloatWindow) {
                        AliRtcModule.aliRtcModule.log("从悬浮窗返回，检查通话状态");
                        
                        // 检查是否有远程用户
                        RtcUser existingRemoteUser = AliRtcModule.aliRtcModule.getRemoteUser();
                        boolean hasRemoteUser = existingRemoteUser != null;
                        
                        AliRtcModule.aliRtcModule.log("远程用户状态: " + (hasRemoteUser ? "已连接" : "未连接"));
                        
                        // 无论如何都要先停止正在播放的音频，避免冲突
                        if (waitingPlayer != null) {
                            try {
                                if (waitingPlayer.isPlaying()) {
                                    waitingPlayer.stop();
                                    AliRtcModule.aliRtcModule.log("停止了正在播放的旧等待音频");
                                }
                                waitingPlayer.release();
                                waitingPlayer = null;
                                AliRtcModule.aliRtcModule.log("释放了旧等待音频资源");
                            } catch (Exception e) {
                                Log.e(TAG, "停止旧等待音频失败: " + e.getMessage());
                                waitingPlayer = null; // 确保引用被清空
                            }
                        }
                        
                        // 释放音频焦点
                        abandonAudioFocus();
                        
                        // 从JSON中读取新的等待音频URL
                        if (jsonObject.containsKey("waitingAudioUrl")) {
                            waitingAudioUrl = jsonObject.getString("waitingAudioUrl");
                            AliRtcModule.aliRtcModule.log("等待音频URL: " + waitingAudioUrl);
                            
                            // Keyed on the remote user only; initWaitingAudio repeats that check
                            // and also bails out while this activity's timer runs.
                            if (!hasRemoteUser) {
                                // 只有在没有远程用户时才播放等待音频
                                AliRtcModule.aliRtcModule.log("通话未接通，需要播放等待音频");
                                shouldPlayWaitingAudio = true;
                                initWaitingAudio(); // 重新初始化等待音频
                            } else {
                                AliRtcModule.aliRtcModule.log("通话已接通，不需要播放等待音频");
                                shouldPlayWaitingAudio = false;
                            }
                        } else {
                            AliRtcModule.aliRtcModule.log("未找到等待音频URL");
                            shouldPlayWaitingAudio = false;
                        }
                    } else {
                        // 从JSON中读取等待音频URL（非悬浮窗返回的情况）
                        if (jsonObject.containsKey("waitingAudioUrl")) {
                            waitingAudioUrl = jsonObject.getString("waitingAudioUrl");
                            AliRtcModule.aliRtcModule.log("等待音频URL: " + waitingAudioUrl);
                            initWaitingAudio();
                        } else {
                            Log.w(TAG, "未找到waitingAudioUrl参数");
                            shouldPlayWaitingAudio = false;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析JSON失败: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            
            AliRtcModule.aliRtcModule.log("Intent数据处理完成");
        } catch (Exception e) {
            Log.e(TAG, "处理Intent数据时发生错误: " + e.getMessage());
            throw e;
        }
    }
    
    /**
     * 恢复通话状态（麦克风和扬声器设置）
     */
    private void restoreCallState() {
        // Re-applies mic and speaker state to the buttons and, on a return from the floating
        // window, stops FloatWindowService and takes over the shared timer. The isSpeakerEnabled
        // and isMicEnabled extras default to true, the same defaults initRTCSdk uses when it
        // applies them to the engine, so the buttons match the engine.
        try {
            AliRtcModule.aliRtcModule.log("开始恢复通话状态");
            
            // 从Intent中获取状态
            boolean isSpeakerEnabled = getIntent().getBooleanExtra("isSpeakerEnabled", true);
            boolean isMicEnabled = getIntent().getBooleanExtra("isMicEnabled", true);
            AliRtcModule.aliRtcModule.log("扬声器状态: " + isSpeakerEnabled + ", 麦克风状态: " + isMicEnabled);
            
            // 检查是否从悬浮窗返回
            boolean isFromFloatWindow = getIntent().getBooleanExtra("isFromFloatWindow", false);
            
            if (isFromFloatWindow) {
                AliRtcModule.aliRtcModule.log("从悬浮窗返回，开始销毁悬浮窗服务");
                // 在从悬浮窗返回时，立即销毁悬浮窗服务
                try {
                    // Stopping the service ends the floating window once the full screen is back;
                    // a failure is only logged and the restore goes on.
                    Intent stopFloatIntent = new Intent(this, FloatWindowService.class);
                    stopService(stopFloatIntent);
                    AliRtcModule.aliRtcModule.log("悬浮窗服务已停止");
                } catch (Exception e) {
                    Log.e(TAG, "停止悬浮窗服务失败: " + e.getMessage());
                }
            }
            
            // 麦克风状态已经在onCreate中通过initRTCSdk方法设置，这里只需要更新UI状态
            
            // 更新麦克风状态
            micEnabled = isMicEnabled;  // 同步麦克风状态
            
            // 更新麦克风UI
            if (btnMic != null) {
                // The enabled state uses the white background and the open icon; the disabled
                // state uses the plain background and the off icon.
                btnMic.setBackgroundResource(isMicEnabled ? R.drawable.bg_switch_camera_white : R.drawable.bg_switch_camera);
                ImageView micIcon = (ImageView) btnMic.getChildAt(0);
                if (micIcon != null) {
                    micIcon.setImageResource(isMicEnabled ? R.mipmap.voice_open : R.mipmap.voice_off);
                }
                // 更新麦克风文字提示
                tvVoice.setText(isMicEnabled ? "麦克风已开" : "麦克风已关");
                
                AliRtcModule.aliRtcModule.log("麦克风UI状态已更新");
            }
            
            // 更新扬声器UI
            if (btnVoiceBugle != null) {
                // 更新扬声器图标和背景
                btnVoiceBugle.setBackgroundResource(isSpeakerEnabled ? R.drawable.bg_switch_camera_white : R.drawable.bg_switch_camera);
                ImageView voiceIcon = (ImageView) btnVoiceBugle.getChildAt(0);
                if (voiceIcon != null) {
                    voiceIcon.setImageResource(isSpeakerEnabled ? R.mipmap.loudspeaker_open : R.mipmap.loudspeaker_off);
                }
                // 更新扬声器文字提示
                tvBugle.setText(isSpeakerEnabled ? "扬声器已开" : "扬声器已关");
                
                AliRtcModule.aliRtcModule.log("扬声器UI状态已更新");
            }
            
            // 如果从悬浮窗返回，恢复计时器
            if (isFromFloatWindow) {
                AliRtcModule.aliRtcModule.log("从悬浮窗返回，当前Activity哈希码：" + this.hashCode());
                // The module holds the timer that onDestroy handed over while the floating window
                // was shown; null here means no call time is being counted and the label is left
                // alone.
                PeriodicTask existingTask = AliRtcModule.aliRtcModule.getPeriodicTask();
                if (existingTask != null) {
                    int currentSeconds = existingTask.getSeconds();
                    AliRtcModule.aliRtcModule.log("从悬浮窗返回，恢复计时器，当前秒数：" + currentSeconds);
                    AliRtcModule.aliRtcModule.log("计时器运行状态：" + existingTask.isRunning());
                    
                    // 停止当前Activity的旧计时器，
                    // 然后将全局计时器绑定到这个新Activity
                    if (this.periodicTask != null && this.periodicTask != existingTask) {
                        AliRtcModule.aliRtcModule.log("停止当前Activity的旧计时器");
                        this.periodicTask.stop();
                    }
                    
                    // 无论如何都要将全局计时器任务绑定到当前Activity
                    AliRtcModule.aliRtcModule.log("将计时器任务绑定到新Activity（哈希码：" + this.hashCode() + "）");
                    // The timer first runs the no-op BackgroundTask, the calling thread then
                    // pauses for 200 ms, and only after that is this activity bound, so ticks
                    // during the pause do nothing.
                    existingTask.setTask(new BackgroundTask());
                    
                    // 短暂等待后再绑定当前Activity
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // 忽略中断异常
                    }
                    
                    // 设置为当前Activity
                    existingTask.setTask(this);
                    // Holding the shared object as this.periodicTask lets execute() pass its
                    // globalTask == periodicTask check; with a null field every tick would just
                    // log and paint nothing.
                    this.periodicTask = existingTask;
                    
                    // 确保计时器继续运行
                    if (!existingTask.isRunning()) {
                        AliRtcModule.aliRtcModule.log("计时器未运行，重新启动");
                        periodicTask.start();
                    } else {
                        AliRtcModule.aliRtcModule.log("计时器已在运行，继续执行");
                    }
                    
                    // 立即更新UI显示当前时间
                    runOnUiThread(() -> {
                        String currentTimeText = Utils.toTime(currentSeconds);
                        setTime(currentTimeText);
                        AliRtcModule.aliRtcModule.log("恢复时更新显示时间：" + currentTimeText);
                    });
                    
                    AliRtcModule.aliRtcModule.log("计时器恢复完成，当前秒数：" + currentSeconds + "，运行状态：" + periodicTask.isRunning());
                } else {
                    Log.e(TAG, "从悬浮窗返回时未找到计时器，可能通话已结束");
                }
            }
            
            AliRtcModule.aliRtcModule.log("通话状态恢复完成");
        } catch (Exception e) {
            Log.e(TAG, "恢复通话状态时发生错误: " + e.getMessage());
            throw e;
        }
    }

    /**
     * 初始化等待音频播放器
     */
    private void initWaitingAudio() {
        // Builds a fresh looping MediaPlayer for waitingAudioUrl and prepares it asynchronously;
        // playback starts in the prepared listener, not here. It does nothing while this
        // activity's timer runs or a remote user is recorded, and sets shouldPlayWaitingAudio to
        // false in both cases. It never asks for audio focus; in this class only startWaitingAudio
        // calls requestAudioFocus.
        try {
            // 检查是否已经接通（有远程用户）
            RtcUser remoteUser = AliRtcModule.aliRtcModule.getRemoteUser();
            // 如果正在计时进行，则不播放
            if (periodicTask!=null && periodicTask.isRunning()){
                AliRtcModule.aliRtcModule.log("计时器进行，无需播放");
                shouldPlayWaitingAudio = false;
                return;
            }
            if (remoteUser != null) {
                AliRtcModule.aliRtcModule.log("检测到远端用户存在，不初始化等待音频");
                shouldPlayWaitingAudio = false;
                return;
            }
            
            if (waitingAudioUrl != null && !waitingAudioUrl.isEmpty()) {
                AliRtcModule.aliRtcModule.log("开始初始化等待音频，URL: " + waitingAudioUrl);
                
                // 确保之前的MediaPlayer已经释放
                if (waitingPlayer != null) {
                    try {
                        waitingPlayer.release();
                    } catch (Exception e) {
                        Log.e(TAG, "释放旧的MediaPlayer失败: " + e.getMessage());
                    }
                }
                
                waitingPlayer = new MediaPlayer();
                AliRtcModule.aliRtcModule.log("创建MediaPlayer成功");
                
                // 设置音频流类型为媒体音频
                waitingPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                AliRtcModule.aliRtcModule.log("设置音频流类型为STREAM_MUSIC");
                
                // 设置数据源
                try {
                    waitingPlayer.setDataSource(waitingAudioUrl);
                    AliRtcModule.aliRtcModule.log("设置音频源成功");
                } catch (Exception e) {
                    Log.e(TAG, "设置音频源失败: " + e.getMessage());
                    return;
                }
                
                // 设置循环播放
                waitingPlayer.setLooping(true);
                AliRtcModule.aliRtcModule.log("设置循环播放");
                
                // 设置准备完成监听器
                waitingPlayer.setOnPreparedListener(player -> {
                    AliRtcModule.aliRtcModule.log("音频准备完成");
                    try {
                        // 再次检查是否有远程用户
                        if (AliRtcModule.aliRtcModule.getRemoteUser() != null) {
                            AliRtcModule.aliRtcModule.log("音频准备完成时检测到远端用户，不播放等待音频");
                            shouldPlayWaitingAudio = false;
                            return;
                        }
                        
                        // 只有在没有远程用户且应该播放时才开始播放
                        if (shouldPlayWaitingAudio && !player.isPlaying()) {
                            player.start();
                            AliRtcModule.aliRtcModule.log("音频开始播放");
                        } else {
                            AliRtcModule.aliRtcModule.log("不需要播放等待音频，跳过播放");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "音频准备完成后播放失败: " + e.getMessage());
                    }
                });
                
                // 设置错误监听器
                waitingPlayer.setOnErrorListener((player, what, extra) -> {
                    Log.e(TAG, "音频播放错误: what=" + what + ", extra=" + extra);
                    // 尝试重新准备音频
                    try {
                        player.reset();
                        player.setDataSource(waitingAudioUrl);
                        player.prepareAsync();
                        AliRtcModule.aliRtcModule.log("尝试重新准备音频");
                    } catch (Exception e) {
                        Log.e(TAG, "重新准备音频失败: " + e.getMessage());
                    }
                    return true;
                });
                
                // 设置播放完成监听器
                waitingPlayer.setOnCompletionListener(player -> {
                    AliRtcModule.aliRtcModule.log("音频播放完成");
                    try {
                        // 需要继续播放时重新开始
                        if (shouldPlayWaitingAudio && player.isLooping()) {
                            player.start();
                            AliRtcModule.aliRtcModule.log("重新开始播放音频");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "重新开始播放失败: " + e.getMessage());
                    }
                });
                
                // 异步准备音频
                try {
                    waitingPlayer.prepareAsync();
                    AliRtcModule.aliRtcModule.log("异步准备音频");
                } catch (Exception e) {
                    Log.e(TAG, "准备音频失败: " + e.getMessage());
                }
            } else {
                Log.w(TAG, "等待音频URL为空");
            }
        } catch (Exception e) {
            Log.e(TAG, "等待音频初始化失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 请求音频焦点
     * @return 是否成功获取音频焦点
     */
    private boolean requestAudioFocus() {
        // Asks for full, non-transient focus. On API 26 and above the request object is stored in
        // audioFocusRequest for abandonAudioFocus; older versions register the listener directly.
        // Only AUDIOFOCUS_REQUEST_GRANTED counts as success, so a delayed grant (allowed by
        // setAcceptsDelayedFocusGain) returns false, and the tone then starts later from the
        // listener's AUDIOFOCUS_GAIN branch if shouldPlayWaitingAudio is still true.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(audioFocusChangeListener)
                        .build();
                
                return audioManager.requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            } else {
                return audioManager.requestAudioFocus(
                        audioFocusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN
                ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        } catch (Exception e) {
            Log.e(TAG, "请求音频焦点失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 放弃音频焦点
     */
    private void abandonAudioFocus() {
        // Releases focus through the same API family that requested it; failures are only logged
        // because every teardown path calls this.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                }
            } else {
                audioManager.abandonAudioFocus(audioFocusChangeListener);
            }
        } catch (Exception e) {
            Log.e(TAG, "放弃音频焦点失败: " + e.getMessage());
        }
    }
    
    /**
     * 开始播放等待音频
     */
    private void startWaitingAudio() {
        // Starts or resumes the tone behind a focus request. With no player it only calls
        // initWaitingAudio and returns, leaving the start to the prepared listener, so no focus is
        // requested on that path. If start() throws, the player is rebuilt through
        // initWaitingAudio.
        try {
            AliRtcModule.aliRtcModule.log("尝试开始播放等待音频");
            
            if (waitingPlayer == null) {
                // 如果播放器未初始化，尝试重新初始化
                AliRtcModule.aliRtcModule.log("MediaPlayer为空，重新初始化");
                initWaitingAudio();
                return;
            }

            // 请求音频焦点
            if (!requestAudioFocus()) {
                AliRtcModule.aliRtcModule.log("无法获取音频焦点，无法播放等待音频");
                return;
            }

            // 如果音频已经在播放中，不需要重新开始
            if (waitingPlayer.isPlaying()) {
                AliRtcModule.aliRtcModule.log("音频已经在播放中");
                return;
            }

            // 安全地开始播放
            try {
                waitingPlayer.start();
                AliRtcModule.aliRtcModule.log("开始播放等待音频，当前播放位置: " + waitingPlayer.getCurrentPosition() + "ms");
            } catch (Exception e) {
                Log.e(TAG, "播放音频失败: " + e.getMessage());
                // 尝试重新初始化
                initWaitingAudio();
            }
        } catch (Exception e) {
            Log.e(TAG, "播放等待音频失败: " + e.getMessage());
            e.printStackTrace();
            // 发生异常时尝试重新初始化
            initWaitingAudio();
        }
    }

    /**
     * 停止播放等待音频
     */
    private void stopWaitingAudio() {
        // Pauses rather than stops, keeping the prepared player so the focus listener or
        // startWaitingAudio can resume it; callers that want it gone release it afterwards, as
        // stop and onOccurError do. Focus is abandoned even when nothing was playing.
        try {
            AliRtcModule.aliRtcModule.log("尝试停止播放等待音频");
            if (waitingPlayer != null) {
                if (waitingPlayer.isPlaying()) {
                    waitingPlayer.pause();
                    AliRtcModule.aliRtcModule.log("停止播放等待音频成功");
                } else {
                    AliRtcModule.aliRtcModule.log("音频未在播放中");
                }
            } else {
                AliRtcModule.aliRtcModule.log("MediaPlayer为空，无需停止");
            }
            // 放弃音频焦点
            abandonAudioFocus();
        } catch (Exception e) {
            Log.e(TAG, "停止等待音频失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup splits on the module's entering-floating-window flag, which the close-page
        // receiver sets before finishing. Both paths drop the waiting tone and focus. On the
        // floating-window path the timer is handed to the module bound to a no-op task and only
        // views are removed, so the engine and channel stay up; the flag is then reset for the
        // next destroy. Otherwise the timer stops, the channel is left, the engine reference is
        // dropped and this activity stops receiving engine events.
        try {
            AliRtcModule.aliRtcModule.log("onDestroy被调用 - Activity哈希码：" + this.hashCode() + 
                "，进入悬浮窗：" + AliRtcModule.aliRtcModule.isEnteringFloatWindow());
            
            // 注销广播接收器
            if (closeCallPageReceiver != null) {
                try {
                    unregisterReceiver(closeCallPageReceiver);
                    AliRtcModule.aliRtcModule.log("关闭页面广播接收器已注销");
                } catch (Exception e) {
                    Log.e(TAG, "注销广播接收器失败: " + e.getMessage());
                }
            }
            
            // 清理等待音频资源
            AliRtcModule.aliRtcModule.log("开始清理等待音频资源");
            // Cleared first so a focus or completion callback firing during teardown cannot start
            // the tone again.
            shouldPlayWaitingAudio = false;
            
            if (waitingPlayer != null) {
                try {
                    AliRtcModule.aliRtcModule.log("检测到waitingPlayer不为空，开始清理");
                    boolean isPlaying = false;
                    try {
                        isPlaying = waitingPlayer.isPlaying();
                        AliRtcModule.aliRtcModule.log("等待音频播放状态: " + isPlaying);
                    } catch (Exception e) {
                        Log.e(TAG, "检查播放状态失败: " + e.getMessage());
                    }
                    
                    if (isPlaying) {
                        try {
                            waitingPlayer.stop();
                            AliRtcModule.aliRtcModule.log("等待音频已停止播放");
                        } catch (Exception e) {
                            Log.e(TAG, "停止等待音频播放失败: " + e.getMessage());
                        }
                    }
                    try {
                        waitingPlayer.release();
                        AliRtcModule.aliRtcModule.log("等待音频资源已释放");
                    } catch (Exception e) {
                        Log.e(TAG, "释放等待音频资源失败: " + e.getMessage());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "清理waitingPlayer时发生错误: " + e.getMessage());
                } finally {
                    waitingPlayer = null;
                    AliRtcModule.aliRtcModule.log("waitingPlayer引用已清空");
                }
            } else {
                AliRtcModule.aliRtcModule.log("waitingPlayer为空，无需清理");
            }

            try {
                abandonAudioFocus();
                AliRtcModule.aliRtcModule.log("音频焦点已放弃");
            } catch (Exception e) {
                Log.e(TAG, "放弃音频焦点失败: " + e.getMessage());
            }
            
            // 如果不是进入悬浮窗，清理通话资源
            if (AliRtcModule.aliRtcModule.isEnteringFloatWindow()) {
                AliRtcModule.aliRtcModule.log("因进入悬浮窗而销毁，保留通话状态");
                // 保持计时器任务引用，避免停止执行
                if (periodicTask != null) {
                    // The module now holds the running timer; the returning activity reads it back
                    // in restoreCallState.
                    AliRtcModule.aliRtcModule.setPeriodicTask(periodicTask);
                    // 设置一个后台任务，确保计时器继续运行
                    periodicTask.setTask(new BackgroundTask());
                    AliRtcModule.aliRtcModule.log("进入悬浮窗，保持计时器运行，当前秒数：" + periodicTask.getSeconds() + "（Activity哈希码：" + this.hashCode() + "）");
                    // 不要在这里停止计时器，让它继续运行
                    this.periodicTask = null; // 只清空Activity的引用
                }
                
                // 清理UI资源（但不释放engine）
                if (mLocalView != null) {
                    mLocalContainer.removeView(mLocalView);
                    mLocalView = null;
                }
                if (mRemoteView != null) {
                    remoteFl.removeView(mRemoteView);
                    mRemoteView = null;
                }
                if (screenView != null) {
                    screenContainer.removeView(screenView);
                    screenView = null;
                }
                
                // 重置标志
                AliRtcModule.aliRtcModule.setEnteringFloatWindow(false);
            } else {
                AliRtcModule.aliRtcModule.log("正常销毁，执行完整清理");
                // 正常销毁，完整清理
                if (periodicTask != null) {
                    periodicTask.stop();
                    periodicTask = null;
                }
                
                // Tears down in the same order as stop: screen share, local audio, remote audio,
                // then leaving the channel.
                if (engine != null) {
                    try {
                        // 停止发布本地流
                        if (engine.isScreenSharePublished()) {
                            engine.stopScreenShare();
                        }
                        engine.publishLocalAudioStream(false);
                        // 取消订阅远端流
                        engine.subscribeAllRemoteAudioStreams(false);
                        // 退出频道
                        engine.leaveChannel();
                    } catch (Exception e) {
                        Log.e(TAG, "清理 RTC 资源时发生错误: " + e.getMessage());
                    }
                    engine = null;
                }
                AliRtcModule.aliRtcModule.removeEventHandler(this);
                
                // 清理 UI 资源
                if (mLocalView != null) {
                    mLocalContainer.removeView(mLocalView);
                    mLocalView = null;
                }
                if (mRemoteView != null) {
                    remoteFl.removeView(mRemoteView);
                    mRemoteView = null;
                }
                if (screenView != null) {
                    screenContainer.removeView(screenView);
                    screenView = null;
                }
            }
            AliRtcModule.aliRtcModule.log("onDestroy清理完成");
        } catch (Exception e) {
            Log.e(TAG, "Activity 销毁时发生错误: " + e.getMessage());
            e.printStackTrace();
            
            // 确保即使出现异常也进行基本的清理
            try {
                if (waitingPlayer != null) {
                    waitingPlayer.release();
                    waitingPlayer = null;
                }
                abandonAudioFocus();
            } catch (Exception ex) {
                Log.e(TAG, "异常清理时发生错误: " + ex.getMessage());
            }
        } finally {
            // In finally so the base class always runs its own teardown, even after a failure
            // above.
            super.onDestroy();
        }
    }

    /**
     * 初始化 RTC SDK
     */
    @Override
    protected void initRTCSdk() {
        // Applies the call's starting media state to the shared engine. Mic and speaker come from
        // the intent extras, each defaulting to true, and are applied on every launch, including a
        // return from the floating window, so the engine follows the states the floating window
        // passed back. Video is published and previewed only when the module's mode is MODE_VIDEO;
        // the layout, by contrast, follows the intent's mode extra. Any exception is logged and
        // skips the remaining steps, including event registration.
        try {
            AliRtcModule.aliRtcModule.setOnNotifyListener(this);
            JSONObject jsonObject = JSONObject.parseObject(getIntent().getStringExtra("json"));
            shareScreenEnabled(jsonObject.containsKey("shareScreenEnabled") ? jsonObject.getBoolean("shareScreenEnabled") : true);
            
            // 获取 engine 实例
            if (engine == null) {
                engine = AliRtcModule.aliRtcModule.getEngine();
                if (engine == null) {
                    Log.e(TAG, "无法获取 engine 实例");
                    return;
                }
            }

            // 检查是否从悬浮窗返回
            boolean isFromFloatWindow = getIntent().getBooleanExtra("isFromFloatWindow", false);
            
            // 获取状态
            boolean isSpeakerEnabled = getIntent().getBooleanExtra("isSpeakerEnabled", true);
            boolean isMicEnabled = getIntent().getBooleanExtra("isMicEnabled", true);
            
            // 设置音频状态（无论是否从悬浮窗返回都需要设置）
            engine.enableSpeakerphone(isSpeakerEnabled);
            // The mute flag is the inverse of the extra: isMicEnabled false mutes, true unmutes.
            engine.muteLocalMic(!isMicEnabled, DingRtcEngine.DingRtcMuteLocalAudioMode.DingRtcMuteAudioModeDefault);
            
            // 发布音频
            engine.publishLocalAudioStream(true);
            engine.subscribeAllRemoteAudioStreams(true);
            
            if (AliRtcModule.aliRtcModule.mode.equals(AliRtcModule.MODE_VIDEO)) {
                // 发布视频
                engine.publishLocalVideoStream(true);
                engine.subscribeAllRemoteVideoStreams(true);
                // 开始预览
                engine.enableLocalVideo(true);
                engine.startPreview();
            }
            engine.subscribeAllRemoteVideoStreams(true);
            
            // 注册事件处理器
            AliRtcModule.aliRtcModule.registerEventHandler(this);
            
            AliRtcModule.aliRtcModule.log("RTC SDK 初始化完成");
        } catch (Exception e) {
            Log.e(TAG, "初始化 RTC SDK 失败: " + e.getMessage());
        }
    }

    /**
     * Puts the engine's camera preview into mLocalContainer, clearing any earlier child first so a
     * repeat call does not stack two surfaces, and then joins through addChannel, so the join
     * comes only after the local canvas is configured.
     */
    @Override
    protected void setLocalViewConfig() {
        // 创建一个 SurfaceView 对象
        mLocalView = engine.createRenderSurfaceView(getApplicationContext());
        // setZOrderMediaOverlay places this preview surface above the other SurfaceViews in the
        // window, such as the remote video.
        mLocalView.setZOrderMediaOverlay(true);
        // 将SurfaceView添加到mLocalContainer之中
        mLocalContainer.removeAllViews();
        mLocalContainer.addView(mLocalView);
        DingRtcEngine.DingRtcVideoCanvas canvas = new DingRtcEngine.DingRtcVideoCanvas();
        // 视频画布
        canvas.view = mLocalView;
        // 视频显示的范围
        canvas.renderMode = DingRtcEngine.DingRtcRenderMode.DingRtcRenderModeCrop;
        engine.setLocalViewConfig(canvas, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera);
        // 开始预览
        engine.startPreview();
        // 加入频道
        addChannel();
    }

    @Override
    protected void addChannel() {
        // Both extras are read again from the intent; the mode extra must be present because it is
        // compared directly.
        String json = getIntent().getStringExtra("json");
        mode = getIntent().getStringExtra("mode");
        setPublishVideo(mode.equals(AliRtcModule.MODE_VIDEO));
        joinChannel(JSONObject.parseObject(json));
    }

    /**
     * Publishes local video only in video mode but always subscribes to remote video, and records
     * the choice in the base isVideo field before enabledVideo updates the screen.
     */
    private void setPublishVideo(boolean flag) {
        // 发布视频
        engine.publishLocalVideoStream(flag);
        engine.subscribeAllRemoteVideoStreams(true);
        isVideo = flag;
        enabledVideo();
    }

    /**
     * 加入频道
     */
    private void joinChannel(JSONObject jsonObject) {
        // Joins with the JSON credentials when the base class reports no call in progress. When a
        // call is already running it reattaches instead: with a recorded remote user it renders
        // that user's video (video mode only) and silences the tone; with none and a return from
        // the floating window, it restarts the waiting tone.
        setUserInfo(jsonObject);
        if (!isInCall()) {
            DingRtcAuthInfo authInfo = new DingRtcAuthInfo();
            authInfo.channelId = jsonObject.getString("channelId");
            authInfo.appId = jsonObject.getString("appId");
            authInfo.token = jsonObject.getString("token");
            authInfo.userId = jsonObject.getString("userId");
            // gslbServer is optional and defaults to an empty string; userId is also passed as the
            // second joinChannel argument, and the returned value is only logged.
            authInfo.gslbServer = jsonObject.containsKey("gslbServer") ? jsonObject.getString("gslbServer") : "";
            int result = engine.joinChannel(authInfo, jsonObject.getString("userId"));
            AliRtcModule.aliRtcModule.log("加入频道结果：" + result);
        } else {
            AliRtcModule.aliRtcModule.log("已在通话中，检查远程用户状态");
            RtcUser remoteUser = AliRtcModule.aliRtcModule.getRemoteUser();
            boolean isFromFloatWindow = getIntent().getBooleanExtra("isFromFloatWindow", false);
            if (remoteUser != null) {
                // 远程用户存在，渲染远程视频
                AliRtcModule.aliRtcModule.log("有远程用户，渲染视频");
                if (isVideo) {
                    preViewRemoteVideo(remoteUser.getUserId(), remoteUser.getVideoTrack());
                }
                // 停止播放等待音频
                shouldPlayWaitingAudio = false;
                stopWaitingAudio();
            } else {
                AliRtcModule.aliRtcModule.log("无远程用户");
                // 检查是否从悬浮窗返回
                if (isFromFloatWindow) {
                    // 从悬浮窗返回且等待远程用户，开始播放等待音频
                    if (waitingAudioUrl != null && !waitingAudioUrl.isEmpty()) {
                        AliRtcModule.aliRtcModule.log("从悬浮窗返回且无远程用户，开始播放等待音频");
                        shouldPlayWaitingAudio = true;
                        startWaitingAudio();
                    }
                }
            }
        }
    }

    @Override
    public void onHangUp() {
        AliRtcModule.aliRtcModule.log("AliAtcActivity hangUp()");
        stop(0);
    }

    @Override
    public void stop(int code) {
        try {
            AliRtcModule.aliRtcModule.log("开始停止通话，代码: " + code);
            
            // 停止周期任务
            if (periodicTask != null) {
                periodicTask.stop();
                periodicTask = null;
                AliRtcModule.aliRtcModule.log("周期性任务已停止");
            }
            
            // 清理等待音频相关资源
            AliRtcModule.aliRtcModule.log("开始清理等待音频资源");
            
            // Cleared before stopWaitingAudio so no focus-gain or completion callback can start
            // the tone again while the player is released.
            shouldPlayWaitingAudio = false;
            try {
                // 首先停止播放
                stopWaitingAudio();
                AliRtcModule.aliRtcModule.log("stopWaitingAudio方法执行完成");
            } catch (Exception e) {
                Log.e(TAG, "stopWaitingAudio方法执行失败: " + e.getMessage());
            }
            // 确保waitingPlayer完全被清理
            if (waitingPlayer != null) {
                try {
                    AliRtcModule.aliRtcModule.log("检测到waitingPlayer不为空，开始强制清理");
                    boolean isPlaying = false;
                    try {
                        isPlaying = waitingPlayer.isPlaying();
                        AliRtcModule.aliRtcModule.log("等待音频播放状态: " + isPlaying);
                    } catch (Exception e) {
                        Log.e(TAG, "检查播放状态失败: " + e.getMessage());
                    }
                    
                    if (isPlaying) {
                        try {
                            waitingPlayer.stop();
                            AliRtcModule.aliRtcModule.log("等待音频已停止播放");
                        } catch (Exception e) {
                            Log.e(TAG, "停止等待音频播放失败: " + e.getMessage());
                        }
                    }
                    
                    try {
                        waitingPlayer.release();
                        AliRtcModule.aliRtcModule.log("等待音频资源已释放");
                    } catch (Exception e) {
                        Log.e(TAG, "释放等待音频资源失败: " + e.getMessage());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "清理waitingPlayer时发生未知错误: " + e.getMessage());
                } finally {
                    waitingPlayer = null;
                    AliRtcModule.aliRtcModule.log("waitingPlayer引用已清空");
                }
            } else {
                AliRtcModule.aliRtcModule.log("waitingPlayer为空，无需清理");
            }

            try {
                abandonAudioFocus();
                AliRtcModule.aliRtcModule.log("音频焦点已放弃");
            } catch (Exception e) {
                Log.e(TAG, "放弃音频焦点失败: " + e.getMessage());
            }

            // 清理 RTC 资源
            if (engine != null) {
                try {
                    AliRtcModule.aliRtcModule.log("开始清理RTC资源");
                    
                    // 停止屏幕共享
                    if (engine.isScreenSharePublished()) {
                        engine.stopScreenShare();
                        AliRtcModule.aliRtcModule.log("屏幕共享已停止");
                    }
                    
                    // 停止视频
                    if (isVideo) {
                        try {
                            engine.enableLocalVideo(false);
                            engine.stopPreview();
                            engine.publishLocalVideoStream(false);
                            engine.subscribeAllRemoteVideoStreams(false);
                            AliRtcModule.aliRtcModule.log("视频资源已清理");
                        } catch (Exception e) {
                            Log.e(TAG, "清理视频资源失败: " + e.getMessage());
                        }
                    }
                    
                    // 停止音频
                    engine.publishLocalAudioStream(false);
                    engine.subscribeAllRemoteAudioStreams(false);
                    AliRtcModule.aliRtcModule.log("音视频流已停止");
                    
                    // 退出频道
                    engine.leaveChannel();
                    AliRtcModule.aliRtcModule.log("已离开频道");
                } catch (Exception e) {
                    Log.e(TAG, "清理 RTC 资源时发生错误: " + e.getMessage());
                } finally {
                    // Nulled in finally so a second stop skips the engine block.
                    engine = null;
                    AliRtcModule.aliRtcModule.log("engine引用已清空");
                }
            }

            // 移除事件监听器
            try {
                AliRtcModule.aliRtcModule.removeEventHandler(this);
                AliRtcModule.aliRtcModule.log("事件监听器已移除");
            } catch (Exception e) {
                Log.e(TAG, "移除事件监听器失败: " + e.getMessage());
            }
            
            // 清理视图资源
            try {
                if (mLocalView != null) {
                    mLocalContainer.removeView(mLocalView);
                    mLocalView = null;
                }
                if (mRemoteView != null) {
                    remoteFl.removeView(mRemoteView);
                    mRemoteView = null;
                }
                if (screenView != null) {
                    screenContainer.removeView(screenView);
                    screenView = null;
                }
                AliRtcModule.aliRtcModule.log("视图已清理");
            } catch (Exception e) {
                Log.e(TAG, "清理视图失败: " + e.getMessage());
            }
            
            // 重置通话状态
            try {
                // Clearing the shared remote user keeps a later call from looking connected to
                // handleIntentData, initWaitingAudio or joinChannel.
                AliRtcModule.aliRtcModule.setRemoteUser(null);
                AliRtcModule.aliRtcModule.log("远程用户信息已清理");
            } catch (Exception e) {
                Log.e(TAG, "清理远程用户信息失败: " + e.getMessage());
            }
            
            if (code == 0) {
                // 挂断结果
                setRtcResult(HANG_UP, "");
                AliRtcModule.aliRtcModule.log("设置挂断结果");
            }

            // finish is posted to the UI thread so stop can be called from any thread; the result
            // set above is what the launching screen receives.
            runOnUiThread(() -> {
                try {
                    AliRtcModule.aliRtcModule.log("准备结束Activity");
                    finish();
                } catch (Exception e) {
                    Log.e(TAG, "结束 Activity 时发生错误: " + e.getMessage());
                }
            });
            
            AliRtcModule.aliRtcModule.log("通话停止流程完成");
        } catch (Exception e) {
            Log.e(TAG, "停止通话时发生错误: " + e.getMessage());
            e.printStackTrace();
            
            // 确保即使出现异常也进行基本的清理
            try {
                if (waitingPlayer != null) {
                    waitingPlayer.release();
                    waitingPlayer = null;
                }
                abandonAudioFocus();
                AliRtcModule.aliRtcModule.setRemoteUser(null);
            } catch (Exception ex) {
                Log.e(TAG, "异常清理时发生错误: " + ex.getMessage());
            }
        }
    }

    /**
     * Starts a new call timer from zero, replacing any local one, and stores it on the module so
     * restoreCallState and execute() compare against the same object. It returns without a timer
     * if no label view exists.
     */
    private void onRemoteUserOnLine() {
        try {
            AliRtcModule.aliRtcModule.log("对方上线，准备启动计时器");
            
            if (periodicTask != null) {
                AliRtcModule.aliRtcModule.log("停止现有计时器");
                periodicTask.stop();
                periodicTask = null;
            }

            // 获取tvTime组件
            if (tvTime == null) {
                tvTime = findViewById(R.id.tv_voice_time);
                if (tvTime == null) {
                    Log.e(TAG, "找不到tv_voice_time视图");
                    return;
                }
                AliRtcModule.aliRtcModule.log("成功初始化tv_voice_time视图");
            }

            // 创建并启动新的计时器
            periodicTask = new PeriodicTask(this, 1000);
            AliRtcModule.aliRtcModule.setPeriodicTask(periodicTask);
            periodicTask.start();
            // 重置显示
            setTime(Utils.toTime(0));
            AliRtcModule.aliRtcModule.log("通话计时器已启动，当前秒数：0");
        } catch (Exception e) {
            Log.e(TAG, "启动通话计时器失败: " + e.getMessage());
        }
    }

    /**
     * Stops the count but keeps the reference; stop(1), posted 500 ms later by
     * onRemoteUserOffLineNotify, clears it.
     */
    private void onRemoteUserOffLine() {
        AliRtcModule.aliRtcModule.log("对方离线，准备停止计时器");
        PeriodicTask task = periodicTask;
        if (task == null) {
            AliRtcModule.aliRtcModule.log("计时器为空，无需停止");
            return;
        }
        task.stop();
        AliRtcModule.aliRtcModule.log("计时器已停止");
    }

    /**
     * Paints only while this activity is alive and still bound to the module's current timer. A
     * destroyed activity that still holds the shared timer hands it to BackgroundTask; an activity
     * whose timer is no longer the module's, for example after onRemoteUserOnLine stored a new
     * one, drops its reference so two timers never paint the same screen.
     */
    @Override
    public void execute() {
        try {
            // 检查Activity是否已经销毁
            if (isDestroyed() || isFinishing()) {
                AliRtcModule.aliRtcModule.log("Activity已销毁或正在结束，立即停止执行（Activity哈希码：" + this.hashCode() + "）");
                // 确保全局引用清空
                PeriodicTask globalTask = AliRtcModule.aliRtcModule.getPeriodicTask();
                if (globalTask != null && globalTask == periodicTask) {
                    AliRtcModule.aliRtcModule.log("检测到已销毁Activity仍绑定到计时器，切换到后台任务");
                    globalTask.setTask(new BackgroundTask());
                }
                periodicTask = null;
                return;
            }
            
            if (periodicTask == null) {
                Log.e(TAG, "periodicTask is null（Activity哈希码：" + this.hashCode() + "）");
                return;
            }
            
            // 检查当前 Activity 的计时器是否是最新的
            PeriodicTask globalTask = AliRtcModule.aliRtcModule.getPeriodicTask();
            if (globalTask != periodicTask) {
                AliRtcModule.aliRtcModule.log("当前Activity的计时器不是最新的，停止执行（Activity哈希码：" + this.hashCode() + "）");
                // 这个Activity的计时器已经不是最新的了，停止执行，避免重复的计时器
                // 清空本地引用
                periodicTask = null;
                return;
            }
            
            setTime(Utils.toTime(periodicTask.getSeconds()));
        } catch (Exception e) {
            Log.e(TAG, "执行计时任务失败: " + e.getMessage());
            e.printStackTrace();
            
            // Activity已销毁时清空计时器引用
            if (isDestroyed() || isFinishing()) {
                AliRtcModule.aliRtcModule.log("执行失败且Activity已销毁，清空计时器引用（Activity哈希码：" + this.hashCode() + "）");
                periodicTask = null;
            }
        }
    }

    /**
     * 声音按钮
     */
    private void setVoiceBtnClickListener() {
        // Toggles the speaker route. If the tone is playing it is paused first and, 100 ms later
        // on the main thread, stopped and released before the switch, so switchAudioState then
        // finds no player and only the engine's speakerphone flips; the tone stays off until
        // something rebuilds the player.
        try {
            if (engine == null) {
                Log.e(TAG, "engine is null");
                return;
            }

            // 首先暂停等待音频
            if (waitingPlayer != null && waitingPlayer.isPlaying()) {
                try {
                    waitingPlayer.pause();
                    // 使用Handler延迟停止音频，确保暂停操作完成
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            // 停止并释放MediaPlayer
                            waitingPlayer.stop();
                            waitingPlayer.release();
                            waitingPlayer = null;
                            AliRtcModule.aliRtcModule.log("等待音频已完全停止");
                            
                            // 切换音频路由
                            switchAudioState();
                        } catch (Exception e) {
                            Log.e(TAG, "停止等待音频失败: " + e.getMessage());
                        }
                    }, 100);
                } catch (Exception e) {
                    Log.e(TAG, "暂停等待音频失败: " + e.getMessage());
                }
            } else {
                // 如果音频没有播放，直接切换音频路由
                switchAudioState();
            }
        } catch (Exception e) {
            Log.e(TAG, "setVoiceBtnClickListener 执行失败: " + e.getMessage());
        }
    }
    
    /**
     * 切换音频状态
     */
    private void switchAudioState() {
        // Flips the engine speakerphone, for example enabled true becomes false, and mirrors the
        // new value onto AudioManager for the waiting player, pausing it around the route change
        // and resuming only while shouldPlayWaitingAudio is true.
        try {
            if (engine == null) {
                Log.e(TAG, "engine is null, cannot switch audio state");
                return;
            }
            
            // 切换扬声器状态
            boolean currentSpeakerState = engine.isSpeakerphoneEnabled();
            boolean newSpeakerState = !currentSpeakerState;
            
            // 设置扬声器状态
            engine.enableSpeakerphone(newSpeakerState);
            
            // 如果有等待音频，切换其路由
            if (waitingPlayer != null) {
                try {
                    if (waitingPlayer.isPlaying()) {
                        waitingPlayer.pause();
                    }
                    // 设置音频输出路径
                    audioManager.setSpeakerphoneOn(newSpeakerState);
                    // 根据shouldPlayWaitingAudio标志决定是否继续播放
                    if (shouldPlayWaitingAudio) {
                        waitingPlayer.start();
                    }
                    AliRtcModule.aliRtcModule.log("等待音频路由已切换到: " + (newSpeakerState ? "扬声器" : "听筒"));
                } catch (Exception e) {
                    Log.e(TAG, "切换等待音频路由失败: " + e.getMessage());
                }
            }
            
            AliRtcModule.aliRtcModule.log("音频状态切换完成，扬声器状态: " + newSpeakerState);
        } catch (Exception e) {
            Log.e(TAG, "切换音频状态失败: " + e.getMessage());
        }
    }

    // 设置通话结果
    private void setRtcResult(int code, String message) {
        // Builds {code, message, ali_rtc_message} and sets it as RESULT_OK data under "data". Each
        // call replaces the previous result, so the caller sees the last one set before finish; an
        // unknown code omits code and message and keeps only ali_rtc_message. For example, a
        // remote hang-up sets REMOTE_USER_OFFLINE with the reason text, and stop(1) sets nothing
        // after it.
        JSONObject jsonObject = new JSONObject();
        switch (code) {
            case JOIN_CHANNEL:
                jsonObject.put("code", code);
                jsonObject.put("message", "加入频道");
                break;
            case REMOTE_USER_ONLINE:
                jsonObject.put("code", code);
                jsonObject.put("message", "对方上线");
                break;
            case REMOTE_USER_OFFLINE:
                jsonObject.put("code", code);
                jsonObject.put("message", "对方离线");
                break;
            case REMOTE_USER_CLOSE_CAMERA:
                jsonObject.put("code", code);
                jsonObject.put("message", "对方关闭相机流采集");
                break;
            case LEAVE_CHANNEL:
                jsonObject.put("code", code);
                jsonObject.put("message", "离开频道");
                break;
            case ERROR:
                jsonObject.put("code", code);
                jsonObject.put("message", "发生错误");
                break;
            case HANG_UP:
                jsonObject.put("code", code);
                jsonObject.put("message", "通话结束");
                break;
        }
        jsonObject.put("ali_rtc_message", message);
        Intent intent = new Intent();
        intent.putExtra("data", jsonObject.toJSONString());
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {
        // The JOIN_CHANNEL result is set whatever the result value is. With a remote user already
        // recorded the tone is suppressed and audio plus speakerphone forced on; otherwise, with a
        // waiting URL, startWaitingAudio starts the tone behind a focus request.
        AliRtcModule.aliRtcModule.log("加入频道：result = " + result + "  channel = " + channel + "  userId = " + userId + "  elapsed = " + elapsed);
        setRtcResult(JOIN_CHANNEL, "");
        // 检查是否已经有远程用户
        if (AliRtcModule.aliRtcModule.getRemoteUser() != null) {
            // 如果已有远程用户，确保音频状态正常
            AliRtcModule.aliRtcModule.log("加入时已有远程用户在线，不播放等待音频");
            shouldPlayWaitingAudio = false;
            // 确保音频状态正常
            engine.publishLocalAudioStream(true);
            engine.subscribeAllRemoteAudioStreams(true);
            engine.enableSpeakerphone(true);
        } else if (waitingAudioUrl != null && !waitingAudioUrl.isEmpty()) {
            // 只有在没有远程用户且有等待音频URL时才播放
            AliRtcModule.aliRtcModule.log("加入时无远程用户，开始播放等待音频");
            shouldPlayWaitingAudio = true;
            startWaitingAudio();
        }
    }

    @Override
    public void onLeaveChannelResult(int result, DingRtcEngine.DingRtcStats stats) {
        AliRtcModule.aliRtcModule.log("离开频道：result = " + result + "  stats = " + stats);
        setRtcResult(LEAVE_CHANNEL, "");
    }

    @Override
    public void onOccurError(int error, String message) {
        // For the permission-check error the tone player is paused, released and rebuilt, then
        // engine audio and speakerphone are turned on again; the rebuild is skipped by
        // initWaitingAudio while the timer runs or a remote user is recorded. Every error, this
        // one included, ends with the ERROR result carrying the engine's message.
        Log.e(TAG, "错误回调：error = " + error + "  message = " + message);
        if (error == PERMISSION_CHECK_FAILED) {
            Log.e(TAG, "权限检查失败，尝试重新初始化音频");
            try {
                // 确保音频流程正常
                stopWaitingAudio();
                if (waitingPlayer != null) {
                    waitingPlayer.release();
                    waitingPlayer = null;
                }
                // 重新初始化音频
                initWaitingAudio();
                // 确保音频状态正常
                if (engine != null) {
                    engine.enableSpeakerphone(true);
                    engine.publishLocalAudioStream(true);
                    engine.subscribeAllRemoteAudioStreams(true);
                }
                AliRtcModule.aliRtcModule.log("音频重新初始化完成");
            } catch (Exception e) {
                Log.e(TAG, "重新初始化音频失败: " + e.getMessage());
            }
        }
        setRtcResult(ERROR, message);
    }

    @Override
    public void onRemoteUserOnLineNotify(String uid, int elapsed) {
        // A timer is started only if none is running, so a repeated online notice does not reset
        // the count to zero; the tone is stopped later, in onRemoteTrackAvailableNotify.
        AliRtcModule.aliRtcModule.log("远端用户上线：uid = " + uid + "  elapsed = " + elapsed);
        // 检查计时器状态
        if (periodicTask == null || !periodicTask.isRunning()) {
            onRemoteUserOnLine();
        } else {
           AliRtcModule.aliRtcModule.log("计时器已在运行，跳过启动");
        }
        AliRtcModule.aliRtcModule.log("等待远程音视频流变化通知");
        setRtcResult(REMOTE_USER_ONLINE, "");
    }

    @Override
    public void onRemoteTrackAvailableNotify(String uid, DingRtcEngine.DingRtcAudioTrack audioTrack, DingRtcEngine.DingRtcVideoTrack videoTrack) {
        AliRtcModule.aliRtcModule.log("收到远程音视频流：uid = " + uid + "  audioTrack = " + audioTrack + "   videoTrack = " + videoTrack);
        // Any non-null audio or video track counts as the call being answered: the tone stops for
        // good and audio plus speakerphone are turned on. Only a real video track, not
        // DingRtcVideoTrackNo, is rendered and recorded as the module's remote user, which other
        // methods treat as the connected mark.
        try {
            // 处理音频流
            if (audioTrack != null || videoTrack != null) {
                // 停止播放等待音频
                shouldPlayWaitingAudio = false;
                stopWaitingAudio();
                
                // 确保音频流正常
                try {
                    engine.publishLocalAudioStream(true);
                    engine.subscribeAllRemoteAudioStreams(true);
                    // 设置扬声器模式
                    engine.enableSpeakerphone(true);
                    AliRtcModule.aliRtcModule.log("启用本地音频和远程音频订阅，并切换到扬声器模式");
                } catch (Exception e) {
                    Log.e(TAG, "启用音频失败: " + e.getMessage());
                }
            }
            
            // 处理视频流
            if (videoTrack != null && videoTrack != DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackNo) {
                AliRtcModule.aliRtcModule.log("开始渲染远程视频流：videoTrack = " + videoTrack);
                preViewRemoteVideo(uid, videoTrack);
                AliRtcModule.aliRtcModule.setRemoteUser(new RtcUser(uid, videoTrack));
                AliRtcModule.aliRtcModule.log("远程视频流渲染完成");
            } else {
                AliRtcModule.aliRtcModule.log("没有可用的远程视频流，跳过渲染");
            }
            
            AliRtcModule.aliRtcModule.log("远程音视频流变化处理完成，计时器状态保持不变");
        } catch (Exception e) {
            Log.e(TAG, "处理远程音视频流时发生错误: " + e.getMessage());
        }
    }

    @Override
    public void onUserVideoEnabled(String uid, boolean isEnable) {
        // Ignored in voice mode and for any user other than the recorded remote user; otherwise
        // REMOTE_USER_CLOSE_CAMERA is reported for both enable and disable, and isVideo follows
        // isEnable on the UI thread.
        AliRtcModule.aliRtcModule.log("远端用户视频状态变化：uid = " + uid + "   isEnable = " + isEnable + "，当前模式 = " + mode + "，当前视频状态 = " + isVideo);
        
        // 如果模式为语音通话，直接忽略视频状态变化
        if (mode.equals(AliRtcModule.MODE_VOICE)) {
            AliRtcModule.aliRtcModule.log("当前为语音通话模式，忽略视频状态变化");
            return;
        }
        
        // 检查远程用户是否存在
        RtcUser remoteUser = AliRtcModule.aliRtcModule.getRemoteUser();
        if (remoteUser == null || !remoteUser.getUserId().equals(uid)) {
            AliRtcModule.aliRtcModule.log("远程用户不存在或不匹配，忽略视频状态变化");
            return;
        }
        
        // 只有在视频模式下才处理视频状态变化
        setRtcResult(REMOTE_USER_CLOSE_CAMERA, "");
        runOnUiThread(() -> {
            isVideo = isEnable;
            enabledVideo();
            AliRtcModule.aliRtcModule.log("视频状态已更新：isVideo = " + isEnable);
        });
    }

    @Override
    public void onScreenSharePublishStateChanged(DingRtcEngine.DingRtcPublishState oldState, DingRtcEngine.DingRtcPublishState newState, int elapseSinceLastState, String channel) {
        // 屏幕共享状态切换
        AliRtcModule.aliRtcModule.log("屏幕共享推流开始：oldState = " + oldState + "   newState = " + newState + "   elapseSinceLastState = " + elapseSinceLastState + "  channel = " + channel);
        // When local screen publishing falls to no-publish, enabledShareScreen(false) is posted to
        // screenContainer.
        if (newState == DingRtcEngine.DingRtcPublishState.DingRtcStatsNoPublish) {
            // 停止推流
            screenContainer.post(() -> enabledShareScreen(false));
        }
    }

    @Override
    public void onScreenShareSubscribeStateChanged(String uid, DingRtcEngine.DingRtcSubscribeState oldState, DingRtcEngine.DingRtcSubscribeState newState, int elapseSinceLastState, String channel) {
        // 屏幕共享状态切换
        AliRtcModule.aliRtcModule.log("屏幕共享订阅开始：oldState = " + oldState + "   newState = " + newState + "   elapseSinceLastState = " + elapseSinceLastState + "  channel = " + channel);
        // Reacts only to a remote share going from subscribed to unsubscribed: local sharing
        // stops, camera and audio streams are republished, speakerphone is turned on, and the
        // camera canvas is rebound to mRemoteView for the recorded remote user.
        if (oldState == DingRtcEngine.DingRtcSubscribeState.DingRtcStatsSubscribed && newState == DingRtcEngine.DingRtcSubscribeState.DingRtcStatsNoSubscribe) {
            // 停止订阅
            AliRtcModule.aliRtcModule.log("屏幕共享结束");
            try {
                // 先停止屏幕共享
                if (engine.isScreenSharePublished()) {
                    engine.stopScreenShare();
                }
                
                // 发布本地视频和音频流
                engine.publishLocalVideoStream(true);
                engine.subscribeAllRemoteVideoStreams(true);
                engine.publishLocalAudioStream(true);
                engine.subscribeAllRemoteAudioStreams(true);
                
                // 设置扬声器模式
                engine.enableSpeakerphone(true);
                
                // 更新UI
                runOnUiThread(() -> {
                    // 隐藏屏幕共享容器
                    screenContainer.setVisibility(android.view.View.GONE);
                    // 显示远程视频容器
                    screenContainer.post(() -> enabledShareScreen(true));
                    
                    // 重新设置远程视频视图
                    RtcUser remoteUser = AliRtcModule.aliRtcModule.getRemoteUser();
                    if (remoteUser != null) {
                        DingRtcEngine.DingRtcVideoCanvas canvas = new DingRtcEngine.DingRtcVideoCanvas();
                        canvas.view = mRemoteView;
                        canvas.renderMode = DingRtcEngine.DingRtcRenderMode.DingRtcRenderModeCrop;
                        engine.setRemoteViewConfig(canvas, remoteUser.getUserId(), DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera);
                    }
                });
                
                AliRtcModule.aliRtcModule.log("已恢复为语音通话模式");
            } catch (Exception e) {
                Log.e(TAG, "恢复语音通话失败: " + e.getMessage());
            }
        }
    }

    @Override
    protected void preViewRemoteVideo(String uid, DingRtcEngine.DingRtcVideoTrack videoTrack) {
        try {
            // Camera tracks render into mRemoteView; screen or both tracks render into screenView,
            // where only the screen track is bound. Each surface is created once and reused, so
            // repeated track notices only rebind the canvas; enabledShareScreen is posted false
            // for camera and true for screen.
            AliRtcModule.aliRtcModule.log("开始设置远程视频视图：uid = " + uid + ", videoTrack = " + videoTrack);
            
            // 设置远程视频画布
            if (videoTrack == DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera) {
                // 修改远程视频窗口
                if (mRemoteView == null) {
                    AliRtcModule.aliRtcModule.log("创建新的远程视频视图");
                    // 创建一个 SurfaceView 对象
                    mRemoteView = engine.createRenderSurfaceView(getApplicationContext());
                    mRemoteView.setZOrderMediaOverlay(true);
                    remoteFl.addView(mRemoteView);
                }

                DingRtcEngine.DingRtcVideoCanvas canvas = new DingRtcEngine.DingRtcVideoCanvas();
                // 视频画布
                canvas.view = mRemoteView;
                // 视频显示的范围
                canvas.renderMode = DingRtcEngine.DingRtcRenderMode.DingRtcRenderModeCrop;
                engine.setRemoteViewConfig(canvas, uid, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera);
                screenContainer.post(() -> enabledShareScreen(false));
                AliRtcModule.aliRtcModule.log("远程视频视图设置完成：DingRtcVideoTrackCamera");
            } else if (videoTrack == DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackScreen || videoTrack == DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackBoth) {
                // 屏幕共享视频窗口
                if (screenView == null) {
                    AliRtcModule.aliRtcModule.log("创建新的屏幕共享视图");
                    // 创建一个 SurfaceView 对象
                    screenView = engine.createRenderSurfaceView(getApplicationContext());
                    screenView.setZOrderMediaOverlay(true);
                    screenContainer.addView(screenView);
                }

                DingRtcEngine.DingRtcVideoCanvas canvas = new DingRtcEngine.DingRtcVideoCanvas();
                // 视频画布
                canvas.view = screenView;
                // 视频显示的范围
                canvas.renderMode = DingRtcEngine.DingRtcRenderMode.DingRtcRenderModeCrop;
                engine.setRemoteViewConfig(canvas, uid, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackScreen);

                screenContainer.post(() -> enabledShareScreen(true));
                AliRtcModule.aliRtcModule.log("远程视频视图设置完成：DingRtcVideoTrackScreen");
            } else {
                AliRtcModule.aliRtcModule.log("未知的视频轨道类型：" + videoTrack);
            }
        } catch (Exception e) {
            Log.e(TAG, "设置远程视频视图失败: " + e.getMessage());
            AliRtcModule.aliRtcModule.log("设置远程视频视图失败: " + e.getMessage());
        }
    }

    @Override
    public void onRemoteUserOffLineNotify(String uid, DingRtcEngine.DingRtcUserOfflineReason reason) {
        // The timer stops at once and REMOTE_USER_OFFLINE is set with the reason text, while
        // stop(1) runs 500 ms later from remoteFl's queue; code 1 does not set HANG_UP, so stop
        // leaves the offline result in place.
        AliRtcModule.aliRtcModule.log("远端用户离线：uid = " + uid + "  reason = " + reason);
        // 远端用户离线
        remoteFl.postDelayed(() -> {
            // 停止通话
            stop(1);
        }, 500);
        onRemoteUserOffLine();
        setRtcResult(REMOTE_USER_OFFLINE, reason.toString());
    }

    // 添加页面接受广播
    private void registerCloseCallPageReceiver() {
        try {
            // 创建广播接收器
            closeCallPageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.renvovik.plugin.ali.rtc.CLOSE_CALL_PAGE".equals(intent.getAction())) {
                        AliRtcModule.aliRtcModule.log("收到关闭页面广播");
                        // A CLOSE_CALL_PAGE broadcast with keepCall false does nothing. With true,
                        // the entering flag must be set before finish(), or onDestroy would take
                        // the full-cleanup path and leave the channel.
                        boolean keepCall = intent.getBooleanExtra("keepCall", false);
                        
                        if (keepCall) {
                            // 标记为正在进入悬浮窗，避免 onDestroy 中清理资源
                            AliRtcModule.aliRtcModule.setEnteringFloatWindow(true);
                            
                            // 保存当前状态
                            boolean isSpeakerEnabled = engine.isSpeakerphoneEnabled();
                            // The mic state is read, not changed. Both values reach
                            // FloatWindowService as the isSpeakerEnabled and isMicEnabled extras.
                            boolean isMicEnabled = !engine.isLocalMicMuted();
                            // 开启悬浮窗
                            Intent floatIntent = new Intent(AliAtcActivity.this, FloatWindowService.class);
                            floatIntent.putExtra("isSpeakerEnabled", isSpeakerEnabled);
                            floatIntent.putExtra("isMicEnabled", isMicEnabled);
                            startService(floatIntent);
                            // 结束当前页面
                            finish();
                        }
                    } else if ("com.renvovik.plugin.ali.rtc.HANG_UP".equals(intent.getAction())) {
                        onHangUp();
                    }
                }
            };
            
            // 注册广播接收器
            IntentFilter filter = new IntentFilter("com.renvovik.plugin.ali.rtc.CLOSE_CALL_PAGE");
            filter.addAction("com.renvovik.plugin.ali.rtc.HANG_UP");
            // While this screen exists, the broadcast with keepCall=true closes it into the
            // floating window, and the script's hang-up broadcast ends the call through onHangUp.
            // Not exported: only this app sends these broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(closeCallPageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(closeCallPageReceiver, filter);
            }
            AliRtcModule.aliRtcModule.log("关闭页面广播接收器注册成功");
        } catch (Exception e) {
            Log.e(TAG, "注册广播接收器失败: " + e.getMessage());
        }
    }

    // 空任务，Activity解绑计时器时使用
    private static class BackgroundTask implements PeriodicTask.Task {
        /**
         * Empty body; the shared timer stays bound to this while no activity should paint, as
         * during the floating window or the 200 ms pause in restoreCallState.
         */
        @Override
        public void execute() {
            // 空实现，不执行任何操作
        }
    }

    // 重写返回键处理
    @Override
    public void onBackPressed() {
        // 禁止返回键操作
    }
}
