/*
 * Runs a chat screen. An in-memory message list feeds a list adapter, outgoing messages go out as
 * JSON over the shared websocket service in ConstantUtil, and replies reach per-message callbacks
 * by message id. A global listener from initGetMessageListener takes incoming messages on the UI
 * thread, completes a pending callback or appends or withdraws a chat line, and then reports
 * unread non-player messages as read. Startup loads history, and a status check then either shows
 * the input bar or asks for a rating through a tips dialog and a configurable bottom sheet. Picked
 * media and log files upload by HTTP multipart on a thread pool before they are sent.
 */
package com.t4f.aics.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.t4f.aics.adapter.MessageListAdapter;
import com.t4f.aics.bean.EvaluationSystemBean;
import com.t4f.aics.bean.Message;
import com.t4f.aics.bean.UploadResultBean;
import com.t4f.aics.http.HttpPostMultipart;
import com.t4f.aics.imageselector.CustomImgPickerPresenter;
import com.t4f.aics.listener.IGetMessageListener;
import com.t4f.aics.listener.ISendMessageListener;
import com.t4f.aics.thirdtool.ratingbar.BaseRatingBar;
import com.t4f.aics.ui.dialog.LoadingDialog;
import com.t4f.aics.ui.dialog.TipsDialog;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ErrorUtils;
import com.t4f.aics.utils.ResourceUtil;
import com.t4f.aics.utils.ThreadPoolUtils;
import com.t4f.aics.utils.Utils;
import com.t4f.aics.widget.FlowLayout;
import com.t4f.aics.widget.PullToRefreshListView;
import com.ypx.imagepicker.ImagePicker;
import com.ypx.imagepicker.bean.ImageItem;
import com.ypx.imagepicker.bean.MimeType;
import com.ypx.imagepicker.bean.PickerError;
import com.ypx.imagepicker.data.OnImagePickCompleteListener2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IMActivity extends BaseActivity {

    private static final String TAG = "aics.IMActivity";

    /**
     * Given to MessageListAdapter and checked in onActivityResult; only results carrying this code
     * merge the stashed messages and committed-form id back into the list.
     */
    private static final int IM_REQUEST_CODE = 10001;

    private EditText edInput;

    private FrameLayout editLayout;

    private EditText editText;

    private TextView tvWordCount;

    private Button submitBtn;

    private BaseRatingBar ratingBar;

    private TextView tvTagRemark;

    private FlowLayout tagFlowLayout;

    private Dialog bottomDialog;

    private CustomImgPickerPresenter customImgPickerPresenter;

    private View inputDivideLine;

    private LinearLayout inputLayout;

    public PullToRefreshListView messageListView; // 消息列表组件
    private MessageListAdapter messageListAdapter; // 消息列表适配器

    /**
     * First visible index seen at the previous user-driven scroll event. onScroll compares the new
     * index with it to tell an upward scroll from a downward one.
     */
    private int lastVisibleItemPosition = 0;

    /**
     * True from a touch or fling start until the list goes idle; while it is false, onScroll
     * ignores position changes entirely.
     */
    private boolean scrollFlag = false;

    /**
     * The single list the adapter shows. The send, receive, history, rating and upload paths all
     * add to it or edit entries in place, then rebind through refreshUI or notifyDataSetChanged.
     */
    private final List<Message> messages = new ArrayList<>();

    /**
     * Keyed by message id. sendMessage and preBuildMessage put an entry, and the global listener
     * looks it up when a message with the same id arrives. A null listener can be stored, as in
     * initData's work-order refresh; get then returns null and the reply is handled as an
     * unsolicited message. A second put under the same id replaces the first callback.
     */
    private final Map<String, ISendMessageListener> messageCallBackCacheMap = new HashMap<>();
    /**
     * The exact instance this screen placed in ConstantUtil.getMessageListener, kept so onDestroy
     * can tell whether the global slot still holds its own listener.
     */
    private IGetMessageListener messageListener;

    /**
     * Replaced by the current config's input limit in updateEvaluationSystemConfig. A value of
     * zero or less turns off both truncation and the live counter in the sheet's text watcher.
     */
    private int evaluationSystemMaxWordCount = 1000; // 评价最大字数限制

    /**
     * Config for the star count currently selected, or null when that count has none. Null leaves
     * the submit button's enabled state as it was.
     */
    private EvaluationSystemBean.EvaluateContentConfigs evaluateContentConfigs;

    /**
     * Ids of the currently checked tags. It is cleared each time the config is rebuilt, because
     * the old check boxes are removed without firing their listeners.
     */
    private List<Integer> tagList = new ArrayList<>();

    private boolean hasResetCheckBoxHeight = false;

    private TipsDialog tipsDialog;

    /**
     * Read once from the intent. When the status check finds chat closed, true skips the tips
     * dialog and requests the rating sheet at once; when chat is still open, true only adds the
     * expired toast.
     */
    private boolean shouldPullEvaluationPage = false;

    /**
     * Cursor for history requests. It starts at the current time, and each non-empty batch moves
     * it to the timestamp of that batch's first item, so the next pull-to-refresh asks from there.
     */
    private long lastGetHistoryMessageTimestamp = Utils.getRealTimeStamp(); // 上次获取历史消息的时间戳

    @Override
    protected String getViewName() {
        // Layout named by its resource name rather than a generated id, matching the string
        // lookups used throughout this screen.
        return "t4f_aics_activity_im";
    }

    /**
     * 初始化View
     */
    @Override
    protected void initView() {
        // Views are looked up and the tips dialog is built before initData runs at the end,
        // because initData hides the input bar and its callbacks can show the tips dialog.
        setAppNameTitle();
        // 从其他activity跳转过来的，为了展示客服强制评价页面
        shouldPullEvaluationPage = getIntent().getBooleanExtra("should_pull_evaluation_page", false);

        // 设置背景
        loadBackgroundImage((ViewGroup) findViewById("t4f_aics_im_root_layout"), false);

        // 使用自定义的图片选择器回调
        customImgPickerPresenter = new CustomImgPickerPresenter();

        // 滑动到底部提示
        LinearLayout toNewestMessageLayout = (LinearLayout) findViewById("t4f_aics_im_to_newest_message_layout");
        // Scrolls to the adapter count, one past the last index, so the list lands on its final
        // row, and hides the bar straight away without waiting for the idle check.
        toNewestMessageLayout.setOnClickListener(v -> {
            // 返回最新一条消息
            messageListView.smoothScrollToPosition(messageListAdapter.getCount());
            toNewestMessageLayout.setVisibility(View.GONE);
        });

        // 消息列表
        messageListView = (PullToRefreshListView) findViewById("t4f_aics_im_message_list");
        // 设置消息列表适配器
        messageListAdapter = new MessageListAdapter(this, messages, IMActivity.IM_REQUEST_CODE);
        messageListView.setAdapter(messageListAdapter);

        messageListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onPullRefresh() {
                // Requests older history. The reply's result is applied one second later on the
                // main thread, and onRefreshComplete runs whether the batch succeeded, failed or
                // came back empty, so the header never stays spinning.
                getHistoryMessage((isSuccess, errorCode, errorMsg, messageObject) -> runOnUiThread(() ->
                    new Handler().postDelayed(() -> {
                        if (isSuccess && messageObject.getHistoryMessageList() != null
                                && messageObject.getHistoryMessageList().size() > 0) {
                            // addHistoryData prepends the batch through the adapter; the cursor
                            // then moves so the next pull continues from this batch.
                            messageListAdapter.addHistoryData(messageObject.getHistoryMessageList());
                            lastGetHistoryMessageTimestamp =
                                    messageObject.getHistoryMessageList().get(0).getTimestamp();
                        }
                        messageListView.onRefreshComplete();
                    }, 1000)));
            }

            // Left empty: nothing loads at the bottom, since newer messages arrive through the
            // global listener instead.
            @Override
            public void onLoadMore() {

            }
        });

        messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // 空闲状态,停止滑动
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        scrollFlag = false;
                        // At rest on the last row, e.g. count 20 and last visible position 19, the
                        // jump-to-newest bar is no longer needed.
                        if (messageListView.getLastVisiblePosition() == (messageListView.getCount() - 1)) { // 滑动到底部
                            toNewestMessageLayout.setVisibility(View.GONE);
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        scrollFlag = true;
                        // Hiding the keyboard as soon as a drag or fling starts keeps it from
                        // covering the rows being scrolled.
                        Utils.hideKeyboard(IMActivity.this, messageListView); // 在开始滚动的时候 隐藏键盘
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollFlag) {
                    // Example: the previous first visible index is 12 and the new one is 10, so
                    // the user moved up and the bar appears. An equal index returns early without
                    // updating the stored position.
                    if (firstVisibleItem < lastVisibleItemPosition) {
                        // 处理上滑,firstVisibleItem向上滑动,index变小
                        toNewestMessageLayout.setVisibility(View.VISIBLE);
                    } else if (firstVisibleItem > lastVisibleItemPosition) {
                        // 处理下滑
                    } else { // 不动，不需要处理
                        return;
                    }
                    // Stored only when the index changed, so the next event compares against the
                    // last real move.
                    lastVisibleItemPosition = firstVisibleItem;
                }
            }
        });

        // 图片、视频选择
        ImageView ivImgPick = (ImageView) findViewById("t4f_aics_im_img_pick");
        ivImgPick.setOnClickListener(v -> imgPick());

        // 发送按钮
        ImageView messageSend = (ImageView) findViewById("t4f_aics_im_message_send");
        // Starts disabled; the text watcher below enables it once the input holds any non-blank
        // text.
        messageSend.setEnabled(false);
        messageSend.setOnClickListener(v -> {
            String contentText = edInput.getText().toString();
            // Guards the click as well, since whitespace-only text must never go out; the text
            // actually sent is the untrimmed original.
            if (contentText.trim().isEmpty()) {
                return; // 不发送
            }
            Message message = Message.createMessageWithText(contentText);
            // The receipt with this message's id later calls handleMessageSendResult, which flips
            // the row to SENT or FAILED.
            sendMessage(message, this::handleMessageSendResult);
            refreshUI();
            // Clearing the field fires the text watcher, which disables the send button again.
            edInput.setText("");
        });

        // 输入框
        edInput = (EditText) findViewById("t4f_aics_im_message_input");
        edInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input counts as empty, e.g. three spaces keep the button
                // disabled.
                if (edInput.getText().toString().trim().isEmpty()) {
                    // 输入为空
                    messageSend.setEnabled(false);
                } else {
                    //输入不为空
                    messageSend.setEnabled(true);
                }
            }
        });

        inputDivideLine = findViewById("t4f_aics_im_message_input_divider");
        inputLayout = (LinearLayout) findViewById("t4f_aics_im_message_input_layout");

        // 初始化tipsDialog
        tipsDialogConfig();

        // Runs last, after every view field and tipsDialog used by its callbacks has been
        // assigned.
        initData();
    }

    private void tipsDialogConfig() {

        // Built once and reused. Every caller checks isShowing before show, so repeated triggers
        // never stack copies of it.
        tipsDialog = new TipsDialog(this);
        tipsDialog.setTitle(getString("t4f_aics_force_evaluate_title"));
        tipsDialog.setContent(getString("t4f_aics_force_evaluate_content"));
        tipsDialog.setLeftButton(getString("t4f_aics_force_evaluate_left_btn_text"), v -> tipsDialog.dismiss());
        tipsDialog.setRightButton(getString("t4f_aics_force_evaluate_right_btn_text"), v -> {
            // The right button starts the rating flow; on success createRatingRequestMessage
            // dismisses this dialog and opens the bottom sheet.
            createRatingRequestMessage();
        });
    }

    /**
     * Asks the server for a rating form. On success it looks up the listed message whose content
     * id matches the returned rating message id, so showBottomDialog can jump to the evaluated
     * dialog when that form was already submitted. A null result, from no match or from an
     * exception during the search, still opens a fresh sheet.
     */
    private void createRatingRequestMessage() {
        Message message = Message.createRatingRequestMessage();
        sendMessage(message, (isSuccess, errorCode, errorMsg, messageObject) -> runOnUiThread(() -> {
            if (isSuccess) {
                Message tmpMsg = null;
                try {
                    for (Message msg : messages) {
                        if (msg
                                .getMessageContent() != null && msg
                                .getMessageContent()
                                .getMessageId()
                                .equals(messageObject.getRatingMessageId())) {
                            tmpMsg = msg;
                            break;
                        }
                    }
                } catch (Exception e) {

                }
                tipsDialog.dismiss();
                // Stops a second sheet from stacking when a rating request is repeated, for
                // example by both the tips dialog and the status check.
                if (bottomDialog != null && bottomDialog.isShowing()) {
                    return;
                }
                showBottomDialog(tmpMsg);
            } else {
                if (tipsDialog.isShowing()) {
                    tipsDialog.dismiss();
                }
                // A failed rating request falls back to the expired toast and unlocks the input
                // bar so chatting can continue.
                Utils.showToast(this, getString("t4f_aics_expired_tips"));
                setInputLayoutVisible(true);
            }
        }));
    }

    /**
     * INVISIBLE hides both views and stops them taking touches while keeping their layout space;
     * nothing here uses GONE.
     */
    private void setInputLayoutVisible(boolean isVisible) {
        if (isVisible) {
            inputDivideLine.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.VISIBLE);
        } else {
            inputDivideLine.setVisibility(View.INVISIBLE);
            inputLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends a status request and drives the input bar from the reply. Success with a work order
     * that forbids chat hides the input and then rates, either directly or through the tips
     * dialog. Success otherwise shows the input. Failure also shows it, so a bad status reply
     * never locks the player out.
     */
    private void inputLayoutConfig() {
        Message message = Message.createStatusMessage();
        sendMessage(message, (isSuccess, errorCode, errorMsg, messageObject) -> runOnUiThread(() -> {
            if (isSuccess) {
                if (messageObject.getWorkOrderInfo() != null && !messageObject.getWorkOrderInfo().isCanChat()) {
                    setInputLayoutVisible(false);
                    if (shouldPullEvaluationPage) {
                        createRatingRequestMessage(); // 通过心跳走到这里,在跳转页面的时机，和评价页面合并
                    } else {
                        if (!tipsDialog.isShowing()) {
                            tipsDialog.show();
                        }
                    }
                } else {
                    // 允许继续聊天，输入框展示
                    if (shouldPullEvaluationPage) {
                        // 展示toast提示
                        Utils.showToast(this, getString("t4f_aics_expired_tips"));
                    }
                    setInputLayoutVisible(true);
                }
                return;
            }
            setInputLayoutVisible(true);
        }));
    }

    /**
     * Callback for text sends. NOT_RATED opens the tips dialog and hides the input whatever
     * isSuccess says. The row with the same id is then marked SENT or FAILED; a message that was
     * never added to the list is simply not found.
     */
    public void handleMessageSendResult(boolean isSuccess, int errorCode, String errorMsg, Message message) {
        Log.d(TAG, "handleMessageSendResult msg: " + errorMsg);
        if (errorCode == ConstantUtil.MessageErrorCode.NOT_RATED) {
            if (!tipsDialog.isShowing()) {
                tipsDialog.show();
            }
            setInputLayoutVisible(false);
        }
        runOnUiThread(() -> {
            for (Message msg : messages) {
                if (msg
                        .getMessageId()
                        .equals(message.getMessageId())) {
                    if (isSuccess) {
                        msg.setSendStatus(Message.MessageSendStatus.SENT); // 消息发送状态
                    } else {
                        msg.setSendStatus(Message.MessageSendStatus.FAILED); // 消息发送状态
                    }
                    // 通知ListView刷新界面（避免彻底刷新并且滚到列表底部）
                    messageListAdapter.notifyDataSetChanged();
                    break;
                }
            }
        });
    }

    /**
     * Opens the picker for the listed image and video types, up to nine items, with no camera
     * entry.
     */
    private void imgPick() {
        Set<MimeType> types = new HashSet<>();
        types.add(MimeType.JPEG);
        types.add(MimeType.PNG);
        types.add(MimeType.GIF);
        types.add(MimeType.BMP);
        types.add(MimeType.WEBP);
        types.add(MimeType.MPEG);
        types.add(MimeType.MP4);
        types.add(MimeType.AVI);
        types.add(MimeType.MKV);
        types.add(MimeType.WEBM);
        types.add(MimeType.TS);
        types.add(MimeType.QUICKTIME);
        types.add(MimeType.THREEGPP);
        // 最多选择图片数
        final int maxSelectImageCount = 9;
        // The same presenter instance from initView serves every pick.
        ImagePicker.withMulti(customImgPickerPresenter) // 指定presenter
                .setMaxCount(maxSelectImageCount) // 设置最大选择数
                .setLanguageInGame(ConstantUtil.InitParams.gameLanguage)
                .setColumnCount(ConstantUtil.isLandscape ? 7 : 4) // 横屏模式下一行显示 7 个, 竖屏模式下 一行显示 4 个
                .setLandscapeOrientation(ConstantUtil.isLandscape) // 横屏模式
                .setOriginal(false) // 设置原图选项
                .mimeTypes(types)
                .setSelectMode(1)
                .setDefaultOriginal(false) // 设置默认原图
                .setPreviewVideo(true) //设置视频是否可以预览
                .showCamera(false) // 是否开启拍照功能
                .showCameraOnlyInAllMediaSet(false) // 设置相机旧版本入口是否仅显示在“全部”模式
                .setPreview(true) // 不设置该参数 或设置为true 则支持预览图片
                .setVideoSinglePick(false) // 设置视频是否单独选择 默认false
                .setSinglePickWithAutoComplete(false) // 是否开启单选后自动回调结束activity，默认否，如果想开启在setSelectMode 单选模式的情况下使用
                .setSinglePickImageOrVideoType(false) // 是否单选图片或视频,默认false, 不可与setSinglePickWithAutoComplete同时使用,不可与setVideoSinglePick同时使用
                .setSingleCropCutNeedTop(true)
                .pick(this, new OnImagePickCompleteListener2() {
                    @Override
                    public void onImagePickComplete(ArrayList<ImageItem> items) {
                        // Before any upload, a fresh status check confirms that chat is still
                        // allowed.
                        Message message = Message.createStatusMessage();
                        sendMessage(message, (isSuccess, errorCode, errorMsg, messageObject) -> runOnUiThread(() -> {
                            if (isSuccess) {
                                if (messageObject.getWorkOrderInfo() != null) {
                                    // 允许继续聊天，输入框展示
                                    if (!messageObject.getWorkOrderInfo().isCanChat()) {
                                        // Chat closed: the picks are dropped, the input hidden and
                                        // the tips dialog shown.
                                        setInputLayoutVisible(false);
                                        if (!tipsDialog.isShowing()) {
                                            tipsDialog.show();
                                        }
                                    } else {
                                        dealImagePickComplete(items);
                                    }
                                    return;
                                }
                            }
                            // Reached when the status request failed or returned no work order; in
                            // either case the picks go ahead.
                            dealImagePickComplete(items);
                        }));
                    }

                    // A failed pick ends silently, with no message and no toast.
                    @Override
                    public void onPickFailed(PickerError error) {
                    }
                });
    }

    /**
     * Turns picked items into messages. Files over 100 MB are skipped and flagged. Every other
     * item becomes a video or image message, is listed as SENDING and gets its receipt callback
     * through preBuildMessage, and is uploaded after the loop. Example: three picks with one of
     * 150 MB give two listed messages, two uploads and one toast.
     */
    private void dealImagePickComplete(ArrayList<ImageItem> items) {
        List<Message> cacheMessageArr = new ArrayList<>();
        boolean hasInvalidPic = false;
        for (ImageItem item : items) {
            String path = item.getPath();
            String fileName = new File(path).getName();
            long fileSizeInBytes = Utils.getFileSizeInBytes(this, new File(path));
            String fileSize = Utils.getFileSize(this, fileSizeInBytes);
            if (Utils.isFileSizeGreaterThan100MB(fileSizeInBytes)) {
                hasInvalidPic = true;
                continue;
            }

            Message message;
            if (item.isVideo()) {
                message = Message.createMessageWithVideo(fileName, fileSize, path, "", "", "",
                        "");
            } else {
                message = Message.createMessageWithImage(fileName, fileSize, path, "", "",
                        "", "");
            }
            // 发送消息前的操作，loading等待，将消息置入messages，显示到界面
            preBuildMessage(message, (isSuccess, errorCode, errorMsg, messageObject) -> runOnUiThread(() -> {
                // Receipt callback for one media message: NOT_RATED locks the input behind the
                // tips dialog, then the row with the matching id is marked SENT or FAILED and the
                // list rebound.
                if (errorCode == ConstantUtil.MessageErrorCode.NOT_RATED) {
                    if (!tipsDialog.isShowing()) {
                        tipsDialog.show();
                    }
                    setInputLayoutVisible(false);
                }
                for (Message msg : messages) {
                    if (!msg
                            .getMessageId()
                            .equals(messageObject.getMessageId())) {
                        continue;
                    }
                    if (isSuccess) {
                        msg.setSendStatus(Message.MessageSendStatus.SENT); // 消息发送状态
                    } else {
                        msg.setSendStatus(Message.MessageSendStatus.FAILED); // 消息发送状态
                    }
                    messageListAdapter.setData(messages);
                    break;
                }
            }));
            // Uploads wait until the loop ends, so every accepted item is already listed before
            // any upload begins.
            cacheMessageArr.add(message);
        }

        // One toast covers all oversized items, however many there were.
        if (hasInvalidPic) {
            Toast.makeText(IMActivity.this, getString("t4f_aics_pic_or_video_over_size"),
                    Toast.LENGTH_SHORT).show();
        }

        if (cacheMessageArr.size() > 0) {
            for (Message message : cacheMessageArr) {
                // The local path is read back from the message's first file entry, the same path
                // passed in when the message was built.
                uploadFile(
                        message.getMessageContent().getFiles().get(0).getLocalUrl(), message);
            }
        }
    }

    /**
     * 上传图片到文件服务
     *
     * @param sourceFilepath 图片原始地址
     * @param message        包含图片路径的消息
     */
    public void uploadFile(String sourceFilepath, Message message) {
        // Only local paths are uploaded; a path already starting with http: or https: makes this
        // method return without doing anything.
        if (!sourceFilepath.startsWith("https:") && !sourceFilepath.startsWith("http:")) {
            // 图片的原始路径
            ThreadPoolUtils
                    .getInstance()
                    .execute(() -> {
                        try {
                            HttpPostMultipart multipart = new HttpPostMultipart(null);
                            multipart.addFilePart("file",
                                    Utils.getCompressBitmapPath(IMActivity.this, sourceFilepath));
                            // Runs the blocking upload on the pool thread and returns the server's
                            // result bean.
                            UploadResultBean resultBean = multipart.finish();
                            if (resultBean.isSuccess()) {
                                // 上传成功，将message内部封装的原始路径替换为对应文件服务器的url
                                message.getMessageContent().getFiles().get(0)
                                        .setThumbnailUrl(resultBean.getFileThumbnailUrl());
                                message.getMessageContent().getFiles().get(0)
                                        .setUrl(resultBean.getFileUrl());
                                message.getMessageContent().getFiles().get(0)
                                        .setThumbnailUrlCn(resultBean.getFileThumbnailUrlCn());
                                message.getMessageContent().getFiles().get(0)
                                        .setUrlCn(resultBean.getFileUrlCn());
                                // 发送消息
                                if (ConstantUtil.webSocketService != null) {
                                    // Sent straight through the websocket rather than through
                                    // sendMessage, because preBuildMessage already listed the
                                    // message and registered its callback.
                                    ConstantUtil.webSocketService.sendMsg(Message
                                            .message2JsonStr(message));
                                } else {
                                    // Without a websocket service the message is neither sent nor
                                    // marked failed, so its row stays in SENDING.
                                    Log.d(TAG, "sendMessage null webSocketService");
                                }
                            } else {
                                Log.e(TAG, "upload file fail errMsg: " + resultBean.getMsg());
                                // Status changes go back to the UI thread, because the adapter
                                // reads this message while drawing.
                                runOnUiThread(() -> {
                                    message.setSendStatus(Message.MessageSendStatus.FAILED); // 消息发送状态
                                    messageListAdapter.notifyDataSetChanged();
                                });
                            }
                        } catch (Exception exception) {
                            // Any exception during compression or upload also ends with the row
                            // marked FAILED.
                            ErrorUtils.printExceptionInfo(exception);
                            runOnUiThread(() -> {
                                message.setSendStatus(Message.MessageSendStatus.FAILED); // 消息发送状态
                                messageListAdapter.notifyDataSetChanged();
                            });
                        }
                    });
        }
    }

    /**
     * Installs this screen as the global receiver. onBackPressed and onDestroy clear it, and
     * onActivityResult installs it again.
     */
    private void initGetMessageListener() {
        // 获取到消息回执
        ConstantUtil.getMessageListener = messageListener = (message) -> runOnUiThread(() -> {
            Log.d(TAG, "IMActivity get message: " + message.getMessageType());
            // Receipts for messages this screen sent carry the same id, which is how a pending
            // callback is found.
            ISendMessageListener sendMessageListener = messageCallBackCacheMap.get(message.getMessageId());
            if (sendMessageListener != null) { // 异步获取消息状态回执
                Log.d(TAG, "IMActivity get message ISendMessageListener is not null");
                if (message.getMessageReceiptBean() != null) {
                    Log.d(TAG, "IMActivity get message ISendMessageListener is not null, and messageReceiptBean is not null");
                    // The receipt bean's success flag, error code and text are passed on
                    // unchanged.
                    sendMessageListener.onResult(message
                            .getMessageReceiptBean()
                            .isSuccess(), message
                            .getMessageReceiptBean()
                            .getErrCode(), message
                            .getMessageReceiptBean()
                            .getErrorMsg(), message);
                } else {
                    Log.d(TAG, "IMActivity get message ISendMessageListener is not null, and messageReceiptBean is null");
                    // 默认回执成功
                    sendMessageListener.onResult(true, 0, "", message);
                }
            } else {
                Log.d(TAG, "IMActivity get message ISendMessageListener is null");
                // No callback: the message is unsolicited. A withdraw removes the listed message
                // with that id, a chat message is appended, and any other type only refreshes the
                // list.
                if (message.getMessageType() == Message.MessageType.CHAT_WITHDRAW) {
                    Log.d(TAG, "IMActivity get message ISendMessageListener is null, and messageType is CHAT_WITHDRAW");
                    for (Message historyMessage : messages) {
                        if (historyMessage
                                .getMessageId()
                                .equals(message.getMessageId())) {
                            messages.remove(historyMessage);
                            // Leaving the loop right after remove is required; continuing a
                            // for-each over a list just changed would throw
                            // ConcurrentModificationException.
                            break;
                        }
                    }
                } else if (message.getMessageType() == Message.MessageType.CHAT) {
                    Log.d(TAG, "IMActivity get message ISendMessageListener is null, and messageType is CHAT");
                    // Appended with no duplicate check; sendMessage's contains guard does not
                    // apply here.
                    messages.add(message);
                }
                refreshUI();
            }

            // A read-all message never triggers another read-all, so the receipt for one cannot
            // start a chain of them.
            if (message.getMessageType() != Message.MessageType.CHAT_READ_ALL) {
                List<Message> unreadMessages = new ArrayList<>();
                for (Message sourceMsg : messages) {
                    // Only non-player messages that are not yet read count; the player's own
                    // messages are never reported.
                    if (sourceMsg.getMessageSource() != Message.MessageSource.PLAYER) {
                        if (!sourceMsg.isRead()) {
                            unreadMessages.add(sourceMsg);
                        }
                    }
                }
                if (unreadMessages.size() > 0) {
                    sendChatReadMessage(unreadMessages);
                }
            }
        });
    }

    /**
     * 获取评价系统配置和历史消息,就是在该界面独有的可能需要首先获取数据的地方
     */
    private void initData() {
        // The input stays hidden until the status check decides; a failed history request skips
        // that check and the work-order refresh, so the bar stays hidden.
        setInputLayoutVisible(false);
        // 清空暂存数据
        if (ConstantUtil.tmpStashMessageList != null) {
            ConstantUtil.tmpStashMessageList.clear();
        }
        ConstantUtil.tmpStashFormMessageId = "";
        // Installed before the first send, so the history reply finds its callback.
        initGetMessageListener();

        // 历史消息获取
        new Handler().postDelayed(() -> getHistoryMessage((isSuccess, errorCode, errorMsg, messageObject) ->
            runOnUiThread(() -> {
                hideLoading();

                if (isSuccess) {
                    // 获取历史消息成功
                    if (messageObject
                            .getMessageType() == Message.MessageType.CHAT_RECORD) { // 适用于拉取离线消息
                        // 如果能正常拉取到离线消息
                        if (messageObject.getHistoryMessageList() != null
                                && messageObject.getHistoryMessageList().size() > 0) {
                            messages.addAll(messageObject.getHistoryMessageList());
                            refreshUI();
                            lastGetHistoryMessageTimestamp =
                                    messageObject.getHistoryMessageList().get(0).getTimestamp();
                        }
                    }

                    // 输入框视图控制
                    inputLayoutConfig();

                    // 工单刷新
                    Message message = Message.createWorkOrderMessage();
                    // A null callback is stored, so the work-order reply is routed as an
                    // unsolicited message: appended if its type is CHAT, otherwise only the list
                    // refreshes.
                    sendMessage(message, null);
                }
            })), 500);
    }

    private void getHistoryMessage(ISendMessageListener messageListener) {
        // The cursor bounds which history the server returns; see lastGetHistoryMessageTimestamp.
        Message historyCommand = Message.createHistoryMessage(lastGetHistoryMessageTimestamp); // 尝试获取一次离线消息
        sendMessage(historyCommand, messageListener);
    }

    /**
     * chat_read_all 告诉服务端我已看到
     */
    private void sendChatReadMessage(List<Message> readFlagMessageList) {
        // One read-all command covers every unread message; the list argument decides only whether
        // this method is called, not what is sent.
        Message chatReadMessage = Message.createChatReadAllMessage();
        // The empty callback makes the read-all receipt resolve through the map, so it is not
        // treated as an unsolicited message.
        sendMessage(chatReadMessage, (isSuccess, errorCode, errorMsg, messageObject) -> {
        });

        // 清空本地存留的未读数量
        if (ConstantUtil.unreadMessageCountListener != null) {
            // 刷新未读消息
            ConstantUtil.unreadMessageCountListener.onResult(0);
        }

        if (ConstantUtil.gameUnreadMessageCountListener != null) {
            // 刷新游戏方未读消息
            ConstantUtil.gameUnreadMessageCountListener.onResult(0);
        }
    }

    /**
     * Rebinds the whole list and scrolls to the end; paths that only change a row's status use
     * notifyDataSetChanged instead, so the position stays put.
     */
    private void refreshUI() {
        messageListAdapter.setData(messages);
        // 返回最新一条消息
        messageListView.smoothScrollToPosition(messageListAdapter.getCount());
    }

    /**
     * A form already submitted opens the evaluated dialog instead of a new sheet, and a sheet
     * already on screen is left alone. Otherwise a new sheet is built every time, full screen
     * width and anchored to the bottom, and cancelling it resets state through
     * bottomDialogDismiss.
     */
    public void showBottomDialog(Message message) {
        if (message != null) {
            if (message.isFormCommitted()) {
                showEvaluatedDialog();
                return;
            }
        }
        if (bottomDialog != null && bottomDialog.isShowing()) {
            return;
        }
        bottomDialog = new Dialog(this, ResourceUtil.getStyle(this, "BottomDialog"));
        //填充对话框的布局
        View inflate = LayoutInflater
                .from(this)
                .inflate(getLayoutId("t4f_aics_layout_bottom_dialog"), null);
        //初始化视图
        initDialogView(inflate, bottomDialog, message);
        bottomDialog.setContentView(inflate);
        // Must follow setContentView: a view inflated with a null parent has no layout params
        // until the dialog attaches it, so reading them earlier would give null.
        ViewGroup.LayoutParams layoutParams = inflate.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        inflate.setLayoutParams(layoutParams);
        Window dialogWindow = bottomDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        bottomDialog.setCanceledOnTouchOutside(true);
        dialogWindow.setWindowAnimations(ResourceUtil.getStyle(this, "BottomDialog_Animation"));
        bottomDialog.setOnCancelListener(dialog -> bottomDialogDismiss(bottomDialog));
        bottomDialog.show();
    }

    /**
     * Builds the rating sheet from the server config or from the local defaults. Star changes swap
     * the content config and rebuild tags, limit and prompt. The text watcher refers to
     * tvWordCount and submitBtn, which are only assigned further down; that works because the
     * watcher first fires on user input. updateEvaluationSystemConfig is called last, once every
     * view field is set.
     */
    private void initDialogView(View contentView, Dialog dialog, Message message) {
        EvaluationSystemBean evaluationSystemBean;
        // 获取评价配置
        if (ConstantUtil.evaluationSystemBean != null) {
            evaluationSystemBean = ConstantUtil.evaluationSystemBean;
        } else { // 无评价配置，使用本地代码中默认配置项
            evaluationSystemBean = EvaluationSystemBean.defaultEvaluationSystem(this);
        }

        contentView
                .findViewById(ResourceUtil.getId(this, "t4f_aics_close_dialog_img_layout"))
                .setOnClickListener(v -> bottomDialogDismiss(dialog));

        // 标题
        TextView evaluate_title = contentView.findViewById(ResourceUtil.getId(this, "t4f_aics_evaluate_dialog_title"));
        evaluate_title.setText(evaluationSystemBean.getTitleConfig().getTitle());

        // 滚动评分栏
        ratingBar = contentView.findViewById(ResourceUtil.getId(this, "t4f_aics_rating_bar"));
        int defaultStar = evaluationSystemBean.getStarConfig().getDefaultStar(); // 默认星星数
        ratingBar.setRating(defaultStar);
        // A config that forbids zero stars keeps the bar at one or more.
        ratingBar.setMinimumStars(evaluationSystemBean.getStarConfig().isAllowZeroStar() ? 0 : 1);
        ratingBar.setOnRatingChangeListener((ratingBar, rating, fromUser) -> {
            // The rating is cast to int, so a fractional value such as 3.5 selects the config for
            // 3.
            evaluateContentConfigs = evaluationSystemBean.getEvaluateContentConfigs((int) rating);
            updateEvaluationSystemConfig(evaluateContentConfigs, evaluationSystemBean.getSubmitConfig().getSubmitBtnText());
        });

        // 左最差的评分
        TextView evaluateStarOneDescription = contentView.findViewById(ResourceUtil.getId(this,
                "t4f_aics_evaluate_worst_description"));
        evaluateStarOneDescription.setText(evaluationSystemBean.getStarConfig().getOneStarRemark());
        // 右最好的评分
        TextView evaluateStarFiveDescription = contentView.findViewById(ResourceUtil.getId(this,
                "t4f_aics_evaluate_best_description"));
        evaluateStarFiveDescription.setText(evaluationSystemBean.getStarConfig().getFiveStarRemark());

        // 默认的评分配置
        evaluateContentConfigs = evaluationSystemBean.getEvaluateContentConfigs(defaultStar);

        // 标签备注文案
        tvTagRemark = contentView.findViewById(ResourceUtil.getId(this, "t4f_aics_evaluate_tag_remark_txt"));

        // 评价标签
        tagFlowLayout = contentView.findViewById(ResourceUtil.getId(this, "t4f_aics_evaluate_tag_flowlayout"));

        // 评价输入
        editLayout = contentView.findViewById(ResourceUtil.getId(this, "t4f_aics_evaluate_dialog_edittext_layout"));

        // 输入框
        editText = contentView.findViewById(ResourceUtil.getId(this, "t4f_aics_evaluate_dialog_edittext"));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Truncation calls setText, which re-enters this method with exactly the limit in
                // length, so it cuts only once. Example: limit 200 and a 250-character paste give
                // 200 characters, the caret at the end and the count 200/200.
                if (evaluationSystemMaxWordCount > 0) {
                    if (s.length() > evaluationSystemMaxWordCount) {
                        editText.setText(s.subSequence(0, evaluationSystemMaxWordCount));
                        editText.setSelection(evaluationSystemMaxWordCount);
                    }
                    tvWordCount.setText(editText.getText().toString().length() + "/" + evaluationSystemMaxWordCount);
                }
                // A star without a config leaves submit as it is, as updateEvaluationSystemConfig does.
                if (evaluateContentConfigs == null) {
                    return;
                }
                // Submit needs a checked tag only when tags are required, and non-empty text only
                // when input is required. Spaces count as text, e.g. a single space satisfies a
                // required input.
                boolean submitEnableFlag = (evaluateContentConfigs.isRequiredTag() ? tagList.size() > 0 : true) &&
                        (evaluateContentConfigs.isRequiredInput() ?
                                editText.getText().length() > 0 : true);
                submitBtn.setEnabled(submitEnableFlag);
            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 文字计数
        tvWordCount = contentView.findViewById(ResourceUtil.getId(this,
                "t4f_aics_evaluate_dialog_word_count"));

        // Initial counter; updateEvaluationSystemConfig at the end of this method sets it again
        // from the same config.
        if (evaluateContentConfigs == null) {
            tvWordCount.setVisibility(View.GONE);
        } else {
            tvWordCount.setText("0" + "/" + evaluateContentConfigs.getInputLimit());
            tvWordCount.setVisibility(evaluateContentConfigs.getInputLimit() > 0 ?
                    View.VISIBLE : View.GONE);
        }

        // 评价提交按钮
        submitBtn = contentView.findViewById(ResourceUtil.getId(this, "t4f_aics_evaluate_dialog_submit"));
        // Sends the score, the checked tag ids and the trimmed text. Success marks the request
        // message's form committed, appends the server's copy of the rating, closes the sheet,
        // shows the evaluated dialog and unlocks the input. Failure shows either the expired tip
        // or the server's own message text.
        submitBtn.setOnClickListener(v -> {
            // 提交评价
            int score = (int) ratingBar.getRating();

            LoadingDialog loadingDialog = new LoadingDialog(IMActivity.this);
            loadingDialog.show();

            // createRatingWithScore takes a primitive array, so the boxed tag ids are unboxed one
            // by one.
            int[] tagArr = new int[tagList.size()];
            for (int i = 0; i < tagList.size(); i++) {
                tagArr[i] = tagList.get(i);
            }

            Message evaluationMessage = Message.createRatingWithScore(tagArr, editText
                    .getText()
                    .toString()
                    .trim(), score);
            sendMessage(evaluationMessage, (isSuccess, errorCode, errorMsg, messageObject) -> runOnUiThread(() -> {
                loadingDialog.dismiss();
                if (isSuccess) {
                    if (message != null) {
                        message.setFormCommitted(true);
                    }
                    // The rating message itself is never listed by sendMessage, because its
                    // content type is excluded there; only this returned copy is shown.
                    messages.add(messageObject);
                    bottomDialogDismiss(dialog);
                    showEvaluatedDialog();
                    refreshUI();
                    // 输入框展示
                    setInputLayoutVisible(true);
                } else {
                    if (errorCode == ConstantUtil.MessageErrorCode.EXPIRED) {
                        Utils.showToast(IMActivity.this, getString("t4f_aics_expired_tips"));
                    } else {
                        Utils.showToast(IMActivity.this, messageObject.getMsg());
                    }
                }
            }));
        });

        // Applies the default star's config now that the word counter, editor, tag layout and
        // submit button are all assigned.
        updateEvaluationSystemConfig(evaluateContentConfigs, evaluationSystemBean.getSubmitConfig().getSubmitBtnText());


    }

    /**
     * 根据评价配置，更新ui界面
     *
     * @param evaluateContentConfigs 评价配置项
     * @param submitBtnText          提交按钮上的文案
     */
    private void updateEvaluationSystemConfig(EvaluationSystemBean.EvaluateContentConfigs evaluateContentConfigs,
                                              String submitBtnText) {
        try {
            // A null config leaves tags, limit and prompt as they were; only the button text
            // changes.
            if (evaluateContentConfigs != null) {
                tagList.clear();

                // The field is set before any setText below, so the text watcher fired by
                // truncation already uses the new limit.
                evaluationSystemMaxWordCount = evaluateContentConfigs.getInputLimit();
                tvWordCount.setText(editText.getText().length() + "/" + evaluationSystemMaxWordCount);
                if (evaluationSystemMaxWordCount > 0) {
                    if (editText.getText().length() > evaluationSystemMaxWordCount) {
                        // Text longer than a lower new limit is cut and the caret moved to its
                        // end, e.g. 300 characters under a new limit of 100 keep the first 100.
                        editText.setText(editText.getText().subSequence(0, evaluationSystemMaxWordCount));
                        editText.setSelection(evaluationSystemMaxWordCount);
                    }
                }
                tvWordCount.setVisibility(evaluationSystemMaxWordCount > 0 ? View.VISIBLE : View.GONE);

                // 标签备注
                tvTagRemark.setText(evaluateContentConfigs.getTagRemark());
                tvTagRemark.setVisibility(evaluateContentConfigs.isShowTagRemark() ? View.VISIBLE : View.GONE);

                // 评价标签
                tagFlowLayout.removeAllViews();
                tagFlowLayout.setVisibility(evaluateContentConfigs.isShowTags() ? View.VISIBLE : View.GONE);

                for (int i = 0; i < evaluateContentConfigs.getTags().length; i++) {
                    // 动态添加checkbox
                    CheckBox checkBox = (CheckBox) LayoutInflater
                            .from(IMActivity.this)
                            .inflate(getLayoutId("t4f_aics_evaluation_dialog_tag_checkbox"), null);

                    checkBox.setText(evaluateContentConfigs.getTags()[i].getTagName());

                    // The tag id doubles as the view id, so getId returns the tag id kept in
                    // tagList.
                    checkBox.setId(evaluateContentConfigs.getTags()[i].getTagId());

                    // tag监听
                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) {
                            tagList.add(checkBox.getId());
                        } else {
                            // Integer.valueOf selects List.remove(Object), which removes by value;
                            // with a plain int it would remove by index, e.g. unchecking tag 3
                            // from [7, 3] would target index 3 instead.
                            tagList.remove(Integer.valueOf(checkBox.getId()));
                        }

                        boolean submitEnableFlag = (evaluateContentConfigs.isRequiredTag() ? tagList
                                .size() > 0 : true) && (evaluateContentConfigs.isRequiredInput() ?
                                editText
                                        .getText()
                                        .length() > 0 : true);
                        submitBtn.setEnabled(submitEnableFlag);
                    });

                    tagFlowLayout.addView(checkBox);
                }

                editText.setHint(evaluateContentConfigs.getInputPrompt());
                editLayout.setVisibility(evaluateContentConfigs.isShowInput() ? View.VISIBLE :
                        View.GONE);

                // tagList is empty at this point, so a config that requires a tag always starts
                // with submit disabled.
                boolean enableSubmit = (evaluateContentConfigs.isRequiredTag() ? tagList.size() >
                        0 : true) && (evaluateContentConfigs.isRequiredInput() ? editText
                        .getText()
                        .length() > 0 : true);
                submitBtn.setEnabled(enableSubmit);
            }
            // Set even when the config is null, so the button text always follows the current
            // system config.
            submitBtn.setText(submitBtnText);
        } catch (Exception e) {

        }
    }

    /**
     * Shared by the close button, the cancel listener and a successful submit, so all three reset
     * the same state.
     */
    private void bottomDialogDismiss(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
        hasResetCheckBoxHeight = false;
    }

    /**
     * 展示对话框
     */
    private void showEvaluatedDialog() {
        // Centered and fading rather than sliding up, although it uses the same dialog style as
        // the sheet.
        Dialog dialog = new Dialog(this, ResourceUtil.getStyle(this, "BottomDialog"));
        dialog.setContentView(LayoutInflater
                .from(this)
                .inflate(getLayoutId("t4f_aics_layout_evaluate_finish_dialog"), null));

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(true);
        dialogWindow.setWindowAnimations(ResourceUtil.getStyle(this, "BottomDialog_FadeAnimation"));
        dialog.show();

        // The "rated" dialog closes itself after 5 seconds, unless the screen is gone by then.
        new Handler().postDelayed(() -> {
            if (!isDestroyed()) {
                dialog.dismiss();
            }
        }, 5000);
    }

    /**
     * 将待发送的消息置入列表并注册回执回调
     *
     * @param message 发送消息内容
     */
    public void preBuildMessage(Message message, ISendMessageListener messageListener) {
        // 0、消息加入到列表UI 中
        message.setSendStatus(Message.MessageSendStatus.SENDING); // 消息发送状态
        // Lists the message as SENDING and registers its callback without sending anything; for
        // media, uploadFile later does the actual send. Unlike sendMessage there is no type or
        // duplicate check: any message except CHAT_RECORD is appended.
        if (message.getMessageType() != Message.MessageType.CHAT_RECORD) {
            messages.add(message);
        }

        messageCallBackCacheMap.put(message.getMessageId(), messageListener);
        refreshUI();
    }

    /**
     * 点击发送的前置操作，然后用log文件对应的http url封装文件消息
     */
    public void uploadClientLogFile(Message message) {
        // The log file must be set, exist and be at most 10 MB. The upload runs on the pool, and
        // on success a file message carrying the server URL goes out under the original message's
        // id. Every failure path puts the clickable retry state back into the message text.
        if (!TextUtils.isEmpty(ConstantUtil.InitParams.logFilePath)
                && new File(ConstantUtil.InitParams.logFilePath).exists()) {
            long fileSizeInBytes = Utils.getFileSizeInBytes(this, new File(ConstantUtil.InitParams.logFilePath));
            if (Utils.isFileSizeGreaterThanMB(fileSizeInBytes, 10)) {
                // 展示toast提示
                Utils.showToast(this, getString("t4f_aics_send_fail_too_large_log_file_size"));
                return;
            }

            // The message text switches to the sending state before the upload starts, so a second
            // tap shows progress rather than the link.
            updateLogFileUploadMessageContent(message, "t4f_aics_sending", false); // 发送中状态
            ThreadPoolUtils
                    .getInstance()
                    .execute(() -> {
                        try {
                            HttpPostMultipart multipart = new HttpPostMultipart(null);
                            multipart.addFilePart("file", new File(ConstantUtil.InitParams.logFilePath));
                            UploadResultBean resultBean = multipart.finish();

                            if (resultBean.isSuccess()) {
                                // 上传成功,封装一个文件消息
                                String url = resultBean.getFileUrlCn();
                                // Reusing the original message id makes the receipt find the
                                // callback registered below, which replaces any earlier callback
                                // under that id. The file name is the game id plus the current
                                // millis, e.g. g_1700000000000.txt.
                                Message fileMessage = Message.createMessageWithFile(message.getMessageId(),
                                        ConstantUtil.InitParams.gameId + "_" + System.currentTimeMillis() + ".txt",
                                        "", url);
                                // Sent from the UI thread, which also reads the callbacks and the list.
                                runOnUiThread(() -> sendMessage(fileMessage, (isSuccess, errorCode, errorMsg, messageObject) -> runOnUiThread(() -> {
                                    if (isSuccess) {
                                        // The server's returned copy is appended; the list is not
                                        // rebound here, only scrolled, and the state update below
                                        // notifies the adapter.
                                        messages.add(messageObject);
                                        updateLogFileUploadMessageContent(message, "t4f_aics_sent",
                                                false);
                                        messageListView.smoothScrollToPosition(messageListAdapter.getCount());// 返回最新一条消息
                                    } else {
                                        if (errorCode == ConstantUtil.MessageErrorCode.EXPIRED) {
                                            Utils.showToast(IMActivity.this,
                                                    getString("t4f_aics_expired_tips"));
                                        } else if (errorCode == ConstantUtil.MessageErrorCode.NOT_RATED) {
                                            // NOT_RATED locks the input and shows the tips dialog
                                            // instead of a toast.
                                            setInputLayoutVisible(false);
                                            if (!tipsDialog.isShowing()) {
                                                tipsDialog.show();
                                            }
                                        } else {
                                            Utils.showToast(IMActivity.this, errorMsg);
                                        }
                                        updateLogFileUploadMessageContent(message,
                                                "t4f_aics_click_to_send",
                                                true);
                                    }
                                })));
                            } else {
                                Log.e(TAG, "uploadClientLogFile fail msg: " + resultBean.getMsg());
                                runOnUiThread(() -> {
                                    Utils.showToast(IMActivity.this,
                                            getString("t4f_aics_send_fail_try_again_later"));
                                    updateLogFileUploadMessageContent(message,
                                            "t4f_aics_click_to_send",
                                            true);
                                });
                            }
                        } catch (Exception exception) {
                            Log.e(TAG, "uploadClientLogFile exception e: " + exception);
                            runOnUiThread(() -> {
                                Utils.showToast(IMActivity.this,
                                        getString("t4f_aics_network_error_retry_later"));
                                updateLogFileUploadMessageContent(message,
                                        "t4f_aics_click_to_send",
                                        true);
                            });
                        }
                    });
        } else {
            Utils.showToast(this, getString("t4f_aics_send_fail_empty_log_file_path"));
        }

    }

    /**
     * Rewrites the message's HTML content in place. isClick true puts the state text inside an
     * anchor rather than a second paragraph, and every failure path in uploadClientLogFile uses
     * that form. The adapter is notified without a rebind or a scroll.
     */
    private void updateLogFileUploadMessageContent(Message message, String upload_state,
                                                   boolean isClick) {
        String content = "<p>" + getString("t4f_aics_upload_log_and_help_us_optimize") + "</p><p>" + getString(upload_state) + "</p>";

        if (isClick) {
            content = "<p>" + getString("t4f_aics_upload_log_and_help_us_optimize") + "</p><a " +
                    "href=\"aics://log_upload\">" + getString(upload_state) + "</a>";
        }

        message.getMessageContent().setContent(content);

        messageListAdapter.notifyDataSetChanged();
    }


    /**
     * 发送消息
     *
     * @param message 发送消息内容
     */
    public void sendMessage(Message message, ISendMessageListener messageListener) {
        // 0、消息加入到列表UI 中
        message.setSendStatus(Message.MessageSendStatus.SENDING); // 消息发送状态
        // Only CHAT messages not already in the list are added, using equals, so resending a
        // listed message does not duplicate its row. Rating scores and log-upload messages are
        // never listed here.
        if (message.getMessageType() == Message.MessageType.CHAT && !messages.contains(message)) {
            if (message.getContentType() != Message.MessageContentType.RATING_SCORE && message.getContentType() != Message.MessageContentType.CLIENT_APP_LOG_UPLOAD ) { //非评价消息展示
                messages.add(message);
            }
        }
        // Registered before the send, so even a very fast receipt finds its callback; a null
        // listener is stored as it is.
        messageCallBackCacheMap.put(message.getMessageId(), messageListener);

        // 1、发送消息
        if (ConstantUtil.webSocketService != null) {
            // Without a websocket service nothing is sent, the message stays SENDING and its
            // callback never fires.
            ConstantUtil.webSocketService.sendMsg(Message.message2JsonStr(message));
        } else {
            Log.d(TAG, "sendMessage null webSocketService");
        }
    }

    /**
     * 接收子页面返回的结果
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Stash data is merged only for an OK result with data under IM_REQUEST_CODE; the cleanup
        // below runs for every result.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == IM_REQUEST_CODE) { // 请求码
                // The form submitted on the child screen is marked committed here, so a later
                // rating request for it opens the evaluated dialog.
                String formMessageId = ConstantUtil.tmpStashFormMessageId;
                if (!TextUtils.isEmpty(formMessageId)) {
                    for (Message message : messages) {
                        if (message
                                .getMessageId()
                                .equals(formMessageId)) {
                            message.setFormCommitted(true);
                            break;
                        }
                    }
                }

                List<Message> tmpList = new ArrayList<>(ConstantUtil.tmpStashMessageList);
                if (tmpList.size() > 0) {
                    // Messages that arrived while the child screen was on top are reported as read
                    // before they are appended to the list.
                    sendChatReadMessage(tmpList);

                    messages.addAll(tmpList);
                    refreshUI();
                }
            }
        }

        if (ConstantUtil.tmpStashMessageList != null) {
            ConstantUtil.tmpStashMessageList.clear();
        }
        ConstantUtil.tmpStashFormMessageId = "";
        // Runs for every request and result code, including a cancelled child screen, so this
        // screen always receives again after returning.
        initGetMessageListener();
    }

    @Override
    public void onBackPressed() {
        // Cleared unconditionally, unlike onDestroy, which clears only its own listener.
        if (ConstantUtil.getMessageListener != null) {
            ConstantUtil.getMessageListener = null;
        }
        // Stashed data is dropped so it cannot leak into the next session of this screen.
        if (ConstantUtil.tmpStashMessageList != null) {
            ConstantUtil.tmpStashMessageList.clear();
        }
        ConstantUtil.tmpStashFormMessageId = "";

        // 主动隐藏输入软键盘
        Utils.hideKeyboard(IMActivity.this, messageListView);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A screen that closes other than by back stops receiving too.
        if (ConstantUtil.getMessageListener == messageListener) {
            // The identity check leaves in place a listener that another screen installed later.
            ConstantUtil.getMessageListener = null;
        }
        super.onDestroy();
    }
}
