/*
 * String tags that name events, grouped into a Widget class and an App class. Tags are compared by
 * value, and every value here is distinct. Each value equals its field name except
 * ADD_FEED_COMPLETED and REFRESH_NEWST_FEED, whose values carry an "APP_" prefix.
 */
package com.tellenex.constants;

public class RxEventTag {
    /**
     * Widget
     */
    public static final class Widget {
        /**
         * Tag for deleting a picture from a widget; its value equals its name.
         */
        public static final String DELETE_PIC = "DELETE_PIC";
    }

    public static final class App {
        // 网络变化
        public static final String NETWORK_CHANGE = "NETWORK_CHANGE";
        // 设备开始扫描
        public static final String DEVICE_START_SCAN = "DEVICE_START_SCAN";
        // 设备停止扫描
        public static final String DEVICE_STOP_SCAN = "DEVICE_STOP_SCAN";
        // 设备连接
        public static final String DEVICE_CONNECT = "DEVICE_CONNECT";
        // 设备已连接
        public static final String DEVICE_CONNECTED = "DEVICE_CONNECTED";
        // 设备断开连接
        public static final String DEVICE_DISCONNECT = "DEVICE_DISCONNECT";
        // 设备已断开连接
        public static final String DEVICE_DISCONNECTED = "DEVICE_DISCONNECTED";
        // 设备搜索到
        public static final String DEVICE_FOUND = "DEVICE_FOUND";
        // 设备状态变化
        public static final String DEVICE_STATUS_CHANGED = "DEVICE_STATUS_CHANGED";
        // 发送命令
        public static final String DEVICE_SEND_COMMAND = "DEVICE_SEND_COMMAND";
        /**
         * The value matches the field name exactly, like the device tags above it.
         */
        public static final String DEVICE_UPDATE_CURRENT_STATUS
                = "DEVICE_UPDATE_CURRENT_STATUS";
        // 设备删除
        public static final String DEVICE_DELETE = "DEVICE_DELETE";
        // 设备刷新列表
        public static final String DEVICE_REFRESH_LIST = "DEVICE_REFRESH_LIST";

        // 蓝牙已接收数据
        public static final String BLUE_RECEIVED_DATA = "BLUE_RECEIVED_DATA";
        // 点赞分享点击
        public static final String LIKE_FEED_CLICK = "LIKE_FEED_CLICK";
        // 分享列表数据变化
        public static final String FEED_LIST_DATA_CHANGE = "FEED_LIST_DATA_CHANGE";
        // 点击好友列表
        public static final String FRIEND_ITEM_CLICK = "FRIEND_ITEM_CLICK";
        // 聊天列表数据变化通知
        public static final String REFRESH_CHAT_LIST = "REFRESH_CHAT_LIST";
        /**
         * A separate tag from REFRESH_CHAT_LIST, so listeners of one do not receive the other.
         */
        public static final String REFRESH_SHARED_PRINT_CHAT_LIST = "REFRESH_SHARED_PRINT_CHAT_LIST";
        /**
         * Tag for refreshing the unread-message state; its value equals its name.
         */
        public static final String REFRESH_UNREAD_MSG = "REFRESH_UNREAD_MSG";

        // 页面重新加载
        public static final String PAGE_RELOAD = "PAGE_RELOAD";
        // 页面加载完毕
        public static final String PAGE_LOAD_FINISH = "PAGE_LOAD_FINISH";
        // 更新错题本列表
        public static final String UPDATE_ERROR_BOOK_LIST = "UPDATE_ERROR_BOOK_LIST";
        // 删除错题本
        public static final String DELETE_ERROR_BOOK = "DELETE_ERROR_BOOK";
        // 发送笔记
        public static final String SEND_NOTE = "SEND_NOTE";
        // 添加分享完成
        public static final String ADD_FEED_COMPLETED = "APP_ADD_FEED_COMPLETED";
        // 刷新最新分享
        public static final String REFRESH_NEWST_FEED = "APP_REFRESH_NEWST_FEED";
        // 关注状态变化
        public static final String ATTENTION_STATUS_CHANGE = "ATTENTION_STATUS_CHANGE";
        // 下载次数变化
        public static final String FEED_DOWNLOAD_NUM_CHANGE = "FEED_DOWNLOAD_NUM_CHANGE";
        // 草稿列表点击
        public static final String DRAFTS_LIST_CLICK = "DRAFTS_LIST_CLICK";
        /**
         * These click tags each carry a different value, so a listener can tell which list sent
         * the click.
         */
        public static final String STICKER_LIST_CLICK = "STICKER_LIST_CLICK";
        public static final String TEMPLATE_LIST_CLICK = "TEMPLATE_LIST_CLICK";
        public static final String PAPER_LIST_ITEM_CLICT = "PAPER_LIST_ITEM_CLICT";
        public static final String TODO_LIST_EDIT_CLICK = "TODO_LIST_EDIT_CLICK";
        /**
         * A separate tag from CLEAR_SHARED_NOTES below, so the two clears can be handled apart.
         */
        public static final String CLEAR_NOTES = "CLEAR_NOTES";
        //清除分享处的pic和note
        public static final String CLEAR_SHARED_NOTES = "CLEAR_SHARED_NOTES";
        /**
         * Tag sent when a paper is checked; its value equals its name.
         */
        public static final String PAPER_CHECKED = "PAPER_CHECKED";
        public static final String NOTE_EDIT_TYPEFACE_CHANGE = "NOTE_EDIT_TYPEFACE_CHANGE";
        public static final String ADD_NOTE = "ADD_NOTE";
        public static final String WEB_DATA_CHANGE = "WEB_DATA_CHANGE";
        public static final String SAVE_NOTE_HISTORY = "SAVE_NOTE_HISTORY";

        /**
         * 停止录音
         */
        public static final String STOP_RECORDING = "STOP_RECORDING";
        /**
         * 版本更新检测
         */
        public static final String VERSION_CHECK = "VERSION_CHECK";
        /**
         * Paired with VERSION_CHECK: one names the check, this one names its result.
         */
        public static final String VERSION_CHECK_RESULT = "VERSION_CHECK_RESULT";
        /**
         * 打印图片
         */
        public static final String DEVICE_PRINT_PICTURE = "DEVICE_PRINT_PICTURE";
        /**
         * A separate tag from DEVICE_PRINT_PICTURE, so the two device actions stay apart.
         */
        public static final String DEVICE_UPGRADE_FIRMWARE = "DEVICE_UPGRADE_FIRMWARE";
    }
}
