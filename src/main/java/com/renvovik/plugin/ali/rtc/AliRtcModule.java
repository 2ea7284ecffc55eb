/*
 * Exposes JavaScript methods to a uni-app page for starting video or voice calls, checking
 * permissions, hanging up, and moving a live call into a floating window. A call start first
 * checks whether a call is already live. If one is, it broadcasts an intent that brings the
 * existing call page back. Otherwise it stores json and mode and requests the camera (video only)
 * and then the microphone. Once both are granted it opens AliAtcActivity for a result, whose
 * "data" extra goes to the registered callback. The isCall and isEnteringFloatWindow flags decide
 * how permission results are routed and whether cleanup tears down the engine.
 */
package com.renvovik.plugin.ali.rtc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.ding.rtc.DingRtcEngine;
import com.renvovik.plugin.ali.rtc.base.OnNotifyListener;
import com.renvovik.plugin.ali.rtc.base.PeriodicTask;
import com.renvovik.plugin.ali.rtc.base.PermissionUtil;
import com.renvovik.plugin.ali.rtc.base.RtcEngineEventHandler;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class AliRtcModule extends UniModule{
    /**
     * Sent to the call activity as the "mode" extra; checkPluginPermission asks for the camera
     * only when mode equals MODE_VIDEO.
     */
    public static final String MODE_VIDEO = "00";  // 视频通话模式
    public static final String MODE_VOICE = "01";  // 语音通话模式
    private static final String TAG = "AliRtcModule";
    /**
     * These request codes route the answers in onRequestPermissionsResult and onActivityResult
     * back to the right branch.
     */
    private final int REQUEST_CODE_PERMISSIONS_CAMERA = 1;
    private final int REQUEST_CODE_PERMISSIONS_RECORD_AUDIO = 2;
    private final int ACTIVITY_RESULT_CODE = 3;
    /**
     * json and mode keep the last call request so the permission callbacks can still call
     * toNextPage after the user answers the system prompt.
     */
    public String json = "";
    public String mode = "";
    /**
     * True during the call flow (set in checkPermission), false after isCameraPermission,
     * isRecordAudioPermission, hangUp or cleanup. It decides whether a granted permission opens
     * the call page or answers jsCallback.
     */
    private boolean isCall = true;

    // 单例实例
    private static AliRtcModule instance;
    
    // 最近一次发起通话的模块实例
    public static AliRtcModule aliRtcModule;

    // 回调对象
    private UniJSCallback callback;

    // 日志回调
    private UniJSCallback logCallback;

    // Context成员变量
    private Context context;

    // 权限查询回调
    private JSCallback jsCallback;

    // 通知监听器
    private OnNotifyListener listener;

    // RTC引擎实例
    private DingRtcEngine engine;
    
    // RTC事件监听器
    private RtcEngineEventListener rtcListener = new RtcEngineEventListener();
    
    // 远程用户信息
    private RtcUser remoteUser;

    // 周期性任务管理器
    private PeriodicTask periodicTask;

    // 屏幕共享类型
    private boolean shareScreen = false;
    
    // 事件处理器列表
    private List<RtcEngineEventHandler> eventHandlers = new ArrayList<>();

    // 是否正在进入悬浮窗模式
    private boolean isEnteringFloatWindow = false;

    // 获取单例实例的方法
    public static synchronized AliRtcModule getInstance() {
        // Lazily created with the no-argument constructor; the synchronized method keeps
        // concurrent callers from building two instances.
        if (instance == null) {
            instance = new AliRtcModule();
        }
        return instance;
    }
    
    // 获取远程用户信息
    public RtcUser getRemoteUser() {
        return remoteUser;
    }

    // 设置远程用户信息
    public void setRemoteUser(RtcUser user) {
        this.remoteUser = user;
    }
    
    // 检查是否正在共享屏幕
    public boolean isShareScreen() {
        return shareScreen;
    }
    
    // 设置屏幕共享状态
    public void setShareScreen(boolean isShare) {
        this.shareScreen = isShare;
    }

    @UniJSMethod(uiThread = true)
    public void initRTCSdk() {
        // 使用当前实例的上下文创建引擎
        this.context = mUniSDKInstance.getContext();
        // The engine is built from the page context. The listener is attached before any stream
        // calls so that engine events reach the handlers registered through rtcListener.
        this.engine = DingRtcEngine.create(context, "");
        
        // 设置事件处理
        engine.setRtcEngineEventListener(rtcListener);
        
        // 启用音频
        engine.publishLocalAudioStream(true);
        // Local audio is published and remote audio and video are subscribed right away, before
        // any call page is opened.
        engine.subscribeAllRemoteAudioStreams(true);
        
        // 启用视频
        engine.subscribeAllRemoteVideoStreams(true);

        
        log("initRTCSdk");
    }
    
    // 获取RTC引擎实例
    public DingRtcEngine getEngine() {
        // After cleanup has nulled the engine, the next caller gets a new engine bound to the new
        // rtcListener that cleanup created.
        if (engine == null) {
            initRTCSdk();
        }
        return engine;
    }
    
    // 注册事件处理器
    public void registerEventHandler(RtcEngineEventHandler handler) {
        // Handlers are added to the current rtcListener only. Cleanup replaces that listener, so
        // handlers must be registered again for each new call.
        rtcListener.addHandler(handler);
    }
    
    // 移除事件处理器
    public void removeEventHandler(RtcEngineEventHandler handler) {
        rtcListener.removeHandler(handler);
    }

    @UniJSMethod(uiThread = true)
    public void startVideoCall(String json) {
        // Only proceeds when the context is an Activity, because the permission requests and
        // startActivityForResult cast it to Activity; otherwise nothing happens.
        log("加入视频通话：" + json);

        // 获取上下文
        this.context = mUniSDKInstance.getContext();

        // 确保上下文是Activity
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            // 缓存当前实例
            aliRtcModule = this;

            // 检查是否已经在通话中
            if (isCurrentlyInCall()) {
                // A second start while a call is live brings back the existing call page instead
                // of opening another, and the new json is ignored.
                log("当前正在通话中，返回通话页面并关闭悬浮窗");
                // 返回通话页面并关闭悬浮窗
                returnToCallPageAndCloseFloatWindow();
                return;
            }

            // 重置悬浮窗标志
            isEnteringFloatWindow = false;

            // isEnteringFloatWindow was reset on the line above so that a later cleanup is not
            // skipped because of an earlier floating-window request.
            checkPermission(json, MODE_VIDEO);
        }
    }

    @UniJSMethod(uiThread = true)
    public void startVoiceCall(String json) {
        try {
            log("开始语音通话流程");
            log("接收到的参数: " + json);
            
            // 获取上下文
            this.context = mUniSDKInstance.getContext();
            log("获取到上下文: " + (this.context != null ? "成功" : "失败"));

            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                log("上下文是Activity实例，准备检查权限");
                // Same flow as startVideoCall, but only the microphone is requested because the
                // mode is MODE_VOICE.
                aliRtcModule = this;

                // 检查是否已经在通话中
                if (isCurrentlyInCall()) {
                    log("当前正在通话中，返回通话页面并关闭悬浮窗");
                    returnToCallPageAndCloseFloatWindow();
                    return;
                }

                // 重置悬浮窗标志
                isEnteringFloatWindow = false;

                checkPermission(json, MODE_VOICE);
            } else {
                log("错误：上下文不是Activity实例");
            }
        } catch (Exception e) {
            log("启动语音通话时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = true)
    public void addRliRtcCallback(UniJSCallback callback) {
        this.context = mUniSDKInstance.getContext();
        // This callback stays registered across calls and receives the "data" extra each time the
        // call activity returns RESULT_OK.
        this.callback = callback;
    }

    // 日志回调方法
    @UniJSMethod(uiThread = false)
    public void addLogCallback(UniJSCallback callback) {
        // Registered with uiThread false, so log messages can be forwarded from any thread.
        this.logCallback = callback;
    }

    // 输出日志并转发给日志回调
    public void log(String text) {
        Log.v(TAG, text);
        if (logCallback != null) {
            // invokeAndKeepAlive keeps the callback usable, so every later log line reaches the
            // page too.
            logCallback.invokeAndKeepAlive(text);
        }
    }

    @UniJSMethod(uiThread = true)
    public void hangUp() {
        try {
            log("开始挂断通话");

            // 重置悬浮窗标志
            isEnteringFloatWindow = false;

            // 标记通话已结束
            isCall = false;
            // The flags are cleared at once, while the teardown itself is posted to the UI thread
            // below.
            shareScreen = false;

            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                Activity context = (Activity) mUniSDKInstance.getContext();
                context.runOnUiThread(() -> {
                    try {
                        // 清理资源后发送广播通知通话页面关闭
                        cleanup();
                        Intent intent = new Intent("com.renvovik.plugin.ali.rtc.HANG_UP");
                        // 设置明确的包名
                        intent.setPackage(context.getPackageName());
                        context.sendBroadcast(intent);
                        log("挂断广播已发送");

                        // 关闭当前页面
                        context.finish();
                    } catch (Exception e) {
                        log("挂断时发生错误: " + e.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            log("hangUp error: " + e.getMessage());
        }
    }

    // 设置通知监听器
    public void setOnNotifyListener(OnNotifyListener listener) {
        this.listener = listener;
    }

    // 保存通话参数并检查所需权限
    private void checkPermission(String json, String mode) {
        // The parameters are stored before any request so the permission result handler can resume
        // with the same json and mode.
        this.json = json;
        this.mode = mode;
        isCall = true;
        checkPluginPermission();
    }

    private void checkPluginPermission() {
        // Video asks for the camera and then the microphone, while voice asks for the microphone
        // only. A false return stops here, and onRequestPermissionsResult continues the flow under
        // the matching request code.
        if (mode.equals(MODE_VIDEO)) {
            if(!checkCameraPermission()) {
                return;
            }
        }
        if(!checkRecordAudioPermission()) {
            return;
        }
        toNextPage(json, mode);
    }

    private void toNextPage(String json, String mode) {
        try {
            log("准备启动通话页面");
            Intent intent = new Intent(mUniSDKInstance.getContext(), AliAtcActivity.class);
            intent.putExtra("json", json);
            intent.putExtra("mode", mode);
            log("设置Intent参数: json=" + json + ", mode=" + mode);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, ACTIVITY_RESULT_CODE);
            log("成功启动通话页面");
        } catch (Exception e) {
            log("启动通话页面时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or other results are dropped, so the callback fires only for RESULT_OK.
        if(resultCode != Activity.RESULT_OK){
            return;
        }
        switch (requestCode) {
            case ACTIVITY_RESULT_CODE:
                if (callback != null) {
                    callback.invokeAndKeepAlive(data.getStringExtra("data"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS_CAMERA:
                // Android delivers empty result arrays when a request is interrupted, and that
                // case is handled as a denial.
                if(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isCall) {
                        // A granted camera in the call flow still needs the microphone. If it is
                        // already available the page opens; otherwise a new request with code 2
                        // continues in the microphone case.
                        if (checkRecordAudioPermission()) {
                            toNextPage(json, mode);
                        }
                    } else {
                        // In a standalone query from isCameraPermission, the answer goes to the
                        // stored JavaScript callback.
                        jsCallback.invoke(true);
                    }
                    toast("相机权限被允许");
                } else {
                    toast("相机权限被禁止");
                    if (!isCall) {
                        jsCallback.invoke(false);
                    } else {
                        // A denial during a call shows a dialog that can lead to the settings
                        // screen, and the call page is not opened.
                        showDialog("该功能需要获取相机权限才能正常使用！");
                    }
                }
                break;
            case REQUEST_CODE_PERMISSIONS_RECORD_AUDIO:
                if(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toast("麦克风权限被允许");
                    if (isCall) {
                        // The microphone is the last permission in both modes, so granting it
                        // opens the call page with the stored json and mode.
                        toNextPage(json, mode);
                    } else {
                        jsCallback.invoke(true);
                    }
                } else {
                    toast("麦克风权限被禁止");
                    if (!isCall) {
                        jsCallback.invoke(false);
                    } else {
                        showDialog("该功能需要获取麦克风权限才能正常使用！");
                    }
                }
                break;
        }
    }

    private void toast(String text) {
        Toast.makeText(mUniSDKInstance.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    // 检查相机权限
    private boolean checkCameraPermission() {
        // The cast to Activity relies on the start methods having already checked the context
        // type.
        return PermissionUtil.request((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSIONS_CAMERA);
    }

    // 检查麦克风权限
    private boolean checkRecordAudioPermission() {
        return PermissionUtil.request((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSIONS_RECORD_AUDIO);
    }

    @UniJSMethod(uiThread = true)
    public void isCameraPermission(JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        // Setting isCall to false routes the later permission result to jsCallback. If the
        // permission is already available, the answer is given here immediately.
        isCall = false;
        if(PermissionUtil.request((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSIONS_CAMERA)) {
            jsCallback.invoke(true);
        }
    }

    @UniJSMethod(uiThread = true)
    public void isRecordAudioPermission(JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        isCall = false;
        // Works the same way as isCameraPermission, but with the microphone request code.
        if(PermissionUtil.request((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSIONS_RECORD_AUDIO)) {
            jsCallback.invoke(true);
        }
    }

    private void showDialog(String msg) {
        // The dialog cannot be dismissed by tapping outside it, so the user must choose.
        // Confirming opens the app's system settings page, and cancelling just closes the dialog.
        new AlertDialog.Builder(mUniSDKInstance.getContext())
                .setTitle("提示")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("确定", (dialog, which) -> {
                    goIntentSetting((Activity) mUniSDKInstance.getContext());
                    dialog.dismiss();
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * 跳转到权限设置界面
     */
    private static void goIntentSetting(Activity context) {
        // Opens this app's system details screen, where permissions can be changed; if no activity
        // can handle the intent, the exception is only printed.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清理所有资源
     */
    public void cleanup() {
        try {
            // 如果正在进入悬浮窗模式，不执行资源清理
            if (isEnteringFloatWindow) {
                log("正在进入悬浮窗模式，跳过资源清理");
                return;
            }

            log("开始执行完整清理");
            
            // 重置所有状态标志
            isCall = false;
            isEnteringFloatWindow = false;
            shareScreen = false;
            
            // 清空所有引用，避免内存泄漏
            // The script's result and log callbacks stay registered for the next call.
            remoteUser = null;
            jsCallback = null;
            
            // 移除所有事件监听器
            if (rtcListener != null) {
                // Handlers are detached from the old listener before it is replaced, so the old
                // engine stops reaching them.
                rtcListener.removeAllHandlers();
                // A fresh listener for the engine that getEngine() builds for the next call.
                rtcListener = new RtcEngineEventListener();
            }
            
            // 清空事件处理器列表
            eventHandlers.clear();
            
            // 清理定时器
            if (periodicTask != null) {
                // Stopping and dropping the timer means isCurrentlyInCall no longer reports a live
                // call because of it.
                periodicTask.stop();
                periodicTask = null;
            }

            // 清理 RTC 引擎
            if (engine != null) {
                try {
                    // Streams are stopped and any screen share is ended before leaving the
                    // channel. The engine is then destroyed and nulled so getEngine builds a new
                    // one.
                    engine.publishLocalAudioStream(false);
                    engine.subscribeAllRemoteAudioStreams(false);
                    if (engine.isScreenSharePublished()) {
                        engine.stopScreenShare();
                    }
                    engine.leaveChannel();
                    engine.destroy();
                    engine = null;

                    log("RTC引擎已完全清理");
                } catch (Exception e) {
                    log("清理 RTC 引擎时发生错误: " + e.getMessage());
                }
            }
            
            // 清空 Context 引用
            context = null;
            
            log("所有资源已完全清理");
        } catch (Exception e) {
            log("cleanup error: " + e.getMessage());
        }
    }

    // 检查悬浮窗状态
    public boolean isEnteringFloatWindow() {
        return isEnteringFloatWindow;
    }

    // 设置悬浮窗状态
    public void setEnteringFloatWindow(boolean entering) {
        log("设置悬浮窗状态: " + entering);
        this.isEnteringFloatWindow = entering;
    }

    /**
     * 设置周期性任务
     */
    public void setPeriodicTask(PeriodicTask task) {
        this.periodicTask = task;
    }
    
    /**
     * 获取周期性任务
     */
    public PeriodicTask getPeriodicTask() {
        return this.periodicTask;
    }

    // 检查通话状态
    private boolean isCurrentlyInCall() {
        try {
            // 检查 DingRtcEngine 的通话状态
            if (engine != null && engine.isInCall()) {
                log("RTC引擎检测到正在通话中");
                return true;
            }

            // 检查通话计时器是否在运行
            if (periodicTask != null && periodicTask.isRunning()) {
                log("检测到通话计时器正在运行");
                return true;
            }

            // 检查是否有远程用户存在
            if (remoteUser != null) {
                log("检测到远程用户存在");
                return true;
            }

            log("当前没有检测到正在进行的通话");
            return false;
        } catch (Exception e) {
            log("检查通话状态时发生错误: " + e.getMessage());
            return false;
        }
    }

    // 模拟悬浮窗点击，返回通话页面并关闭悬浮窗
    private void returnToCallPageAndCloseFloatWindow() {
        try {
            log("开始返回通话页面 - 模拟悬浮窗点击事件");

            // 发送广播通知通话页面打开并关闭悬浮窗
            Intent intent = new Intent("com.renvovik.plugin.ali.rtc.FLOAT_WINDOW_CLICK");
            // 设置明确的包名
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            log("已发送悬浮窗点击事件广播");
        } catch (Exception e) {
            log("返回通话页面时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // 关闭通话页面但保持通话（用于JS调用）
    @UniJSMethod(uiThread = true)
    public void closeCallPage() {
        try {
            log("开始关闭通话页面，保持通话状态");

            // 检查是否有正在进行的通话
            if (!isCurrentlyInCall()) {
                // Without a live call there is no page to move into a floating window, so the
                // method just returns.
                log("当前没有进行中的通话，无需关闭页面");
                return;
            }

            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                Activity context = (Activity) mUniSDKInstance.getContext();

                // 标记即将进入悬浮窗模式
                isEnteringFloatWindow = true;

                // 发送广播通知通话页面进入悬浮窗模式
                Intent intent = new Intent("com.renvovik.plugin.ali.rtc.CLOSE_CALL_PAGE");
                // 设置明确的包名
                intent.setPackage(context.getPackageName());
                // The keepCall extra tells the receiving page to keep the call running while it
                // closes.
                intent.putExtra("keepCall", true); // 保持通话
                context.sendBroadcast(intent);
                log("已发送关闭通话页面的广播");
            } else {
                log("错误：无法获取Activity实例");
            }
        } catch (Exception e) {
            log("关闭通话页面时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
