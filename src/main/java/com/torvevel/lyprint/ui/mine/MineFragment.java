/*
 * Drives the profile tab. It fills the user header from the current user, loads follower, fan,
 * feed and like counts plus the mall link and service phone from the statistics API, and routes
 * taps on its views to native screens or bundled web pages. Initial setup and each return to
 * visibility both rerun initUser and loadStaticInfo. When a printer is connected, initUser sends
 * an info query, and the reply comes back through the RxBus subscription in onBlueResponse, which
 * shows the print mileage. RxBus registration happens in initView and is undone in onDestroyView.
 */
package com.torvevel.lyprint.ui.mine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.tellenex.bean.UserBean;
import com.core.CoreConstants;
import com.core.base.CoreFragment;
import com.core.http.ResponseSubscriber;
import com.core.rxjava.RxBus;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreUtil;
import com.core.widget.CommonAlertDialog;
import com.core.widget.imageloader.CoreImageLoader;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.torvevel.lyprint.ApexmicApp;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.ui.TestActivity;
import com.torvevel.lyprint.ui.mine.bean.StatisticsInfoBean;
import com.torvevel.lyprint.utils.PrinterDeviceUtil;
import com.torvevel.lyprint.utils.print.DeviceInfo;
import com.torvevel.lyprint.utils.print.PackageResponse;
import com.torvevel.lyprint.utils.print.PrinterUtil;
import com.torvevel.lyprint.widget.CommonListItem;
import com.router.Router;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.text.DecimalFormat;

public class MineFragment extends CoreFragment implements View.OnClickListener {

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    private View layoutTitle;
    private ImageView mImgAvatar;
    private TextView mTextNickname;
    private TextView mTextSexCodeid;

    private TextView mTextFollowerNum;
    private LinearLayout mLayoutFollowers;

    private TextView mTextFansNum;
    private LinearLayout mLayoutFans;

    private TextView mTextFeedNum;
    private LinearLayout mLayoutFeed;

    private TextView mTextFavoriteNum;
    private LinearLayout mLayoutFavorite;

    private CardView mBannerCardview;

    private CommonListItem mViewSwitchLanguage;
    private CommonListItem viewUseTutorial;
    private CommonListItem viewCallCustomer;
    private CommonListItem viewHelp;
    private CommonListItem viewSetUp;
    private View viewMall;
    private View viewMessage;

    private View viewPrintHistory;
    private CommonListItem viewPrintMileage;
    private View btnScanCode;

    RxPermissions rxPermissions;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reruns initUser and loadStaticInfo each time the tab becomes visible, so profile values,
     * counts and the printer mileage refresh without recreating the fragment.
     */
    @Override
    public void onUserVisible() {
        super.onUserVisible();
        initUser();
        loadStaticInfo();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    protected void initView() {
        super.initView();
        // Registers for bus events so onBlueResponse can receive printer replies, until
        // onDestroyView.
        RxBus.register(this);
        layoutTitle = findViewById(R.id.layout_title);
        mImgAvatar = findViewById(R.id.img_avatar);
        mTextNickname = findViewById(R.id.text_nickname);
        mTextSexCodeid = findViewById(R.id.text_sex_codeid);
        mTextFollowerNum = findViewById(R.id.text_follower_num);
        mLayoutFollowers = findViewById(R.id.layout_followers);
        mTextFansNum = findViewById(R.id.text_fans_num);
        mLayoutFans = findViewById(R.id.layout_fans);
        mTextFeedNum = findViewById(R.id.text_feed_num);
        mLayoutFeed = findViewById(R.id.layout_feed);
        mTextFavoriteNum = findViewById(R.id.text_favorite_num);
        mLayoutFavorite = findViewById(R.id.layout_favorite);
        mBannerCardview = findViewById(R.id.banner_cardview);
        mViewSwitchLanguage = findViewById(R.id.view_switch_language);
        viewUseTutorial = findViewById(R.id.view_use_tutorial);
        viewCallCustomer = findViewById(R.id.view_call_customer);
        viewHelp = findViewById(R.id.view_help);
        viewSetUp = findViewById(R.id.view_set_up);
        viewMall = findViewById(R.id.view_mall);
        viewMessage = findViewById(R.id.view_message);
        viewPrintHistory = findViewById(R.id.view_print_history);
        viewPrintMileage = findViewById(R.id.view_print_mileage);
        btnScanCode = findViewById(R.id.btn_scancode);


        // A long press on the customer-service row opens TestActivity; the listener returns false,
        // so the long press is not reported as consumed.
        viewCallCustomer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ActivityUtils.startActivity(TestActivity.class);
                return false;
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view is torn down so onBlueResponse no longer runs against views
        // that are being destroyed.
        RxBus.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void init() {
        super.init();
        initUser();
        loadStaticInfo();

    }

    private void initUser() {
        UserBean userBean = ApexmicApp.getCurrentUser();
        CoreImageLoader.loadCirecle(userBean.getUserPic(), R.mipmap.common_ic_defaultavatar, mImgAvatar);
        // Nicknames longer than 8 characters are cut to the first 8 plus "...": a 10-character
        // name is shown as 11 characters, while an 8-character name is kept whole.
        String nick = userBean.getNickName().length() > 8 ? userBean.getNickName().substring(0, 8) + "..." : userBean.getNickName();
        mTextNickname.setText(nick);
        mTextSexCodeid.setText(String.format("%s ID：%s", userBean.getSex(), userBean.getCodeId()));

        // Ask the connected printer for its info; the reply arrives in onBlueResponse
        if (PrinterDeviceUtil.getInstance().isConnected()){
            // Only the first element of the list returned by queryPrinterInfo is sent. With no
            // connected printer nothing is sent, and the mileage row keeps its previous text.
            PrinterDeviceUtil.getInstance().sendData(PrinterUtil.queryPrinterInfo((byte) 0x88).get(0));
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        // These fifteen views are exactly the ones whose ids have a case in onClick;
        // viewPrintMileage and layoutTitle are not listed and have no case there.
        RxViewHelper.setRxViewClicks(this, btnScanCode, mImgAvatar, mBannerCardview,
                mLayoutFans, mLayoutFollowers, mLayoutFeed, mLayoutFavorite,
                mViewSwitchLanguage, viewUseTutorial, viewCallCustomer, viewHelp, viewSetUp,
                viewMall, viewMessage, viewPrintHistory);
    }


    /**
     * Results arrive asynchronously, and until onSuccess runs, shopInfo and customTel stay null,
     * so the mall and call actions only show their empty-value toasts. On failure nothing is
     * changed, leaving previously shown counts in place.
     */
    private void loadStaticInfo() {
        AppApiService.getStatisticsInfo(ApexmicApp.getCurrentUserId()).subscribe(new ResponseSubscriber<StatisticsInfoBean>() {
            @Override
            public void onSuccess(StatisticsInfoBean bean) {
                mTextFansNum.setText(String.valueOf(bean.getFansCount()));
                mTextFollowerNum.setText(String.valueOf(bean.getFollowCount()));
                mTextFeedNum.setText(String.valueOf(bean.getFeedCount()));
                mTextFavoriteNum.setText(String.valueOf(bean.getLikeCount()));
                // Cached for showMallDialog, toMall and call; customTel is also shown on the
                // customer-service row.
                shopInfo = bean.getShopUrl();
                customTel = bean.getServiceTel();
                viewCallCustomer.setMoreText(customTel);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Most cases open the "/app/commonweb" route with a bundled asset page picked by the part
        // after '#' and a title; the rest open native routes or local dialogs.
        switch (v.getId()) {
            case R.id.btn_scancode:
                // Unlike the plain navigations, this one passes the hosting activity and the
                // SCAN_QRCODE request code, so the scan screen is launched for a result.
                Router.build("/zxing/scanqrcode").navigation(getActivity(), CoreConstants.ACTIVITY_REQUEST_CODE.SCAN_QRCODE);
                break;
            case R.id.img_avatar:
                Router.build("/app/personalhome")
                        .withString("userId", ApexmicApp.getCurrentUserId())
                        .navigation();
                break;
            case R.id.banner_cardview:
                Router.build("/app/commonweb")
                        .withString("url", "file:///android_asset/index.html#pages/mine/pages/personal-info/index")
                        .withString("title", "\u4e2a\u4eba\u4fe1\u606f")
                        .navigation();
                break;
            case R.id.layout_fans:
                Router.build("/app/commonweb")
                        .withString("url", "file:///android_asset/index.html#pages/community/pages/fans-list/index")
                        .withString("title", "\u6211\u7684\u7c89\u4e1d")
                        .navigation();
                break;
            case R.id.layout_followers:
                Router.build("/app/commonweb")
                        .withString("url", "file:///android_asset/index.html#pages/community/pages/fans-list/index?type=follow")
                        .withString("title", "\u6211\u7684\u5173\u6ce8")
                        .navigation();
                break;
            case R.id.layout_feed:
                // The count is parsed from the number currently shown in mTextFeedNum as filled by
                // loadStaticInfo; a displayed "12" is passed as feedCount 12.
                Router.build("/app/favoritefeedlist")
                        .withInt("feedCount", Integer.parseInt(mTextFeedNum.getText().toString()))
                        .navigation();
                break;
            case R.id.layout_favorite:
                // Same route as the feed case, but without a feedCount extra.
                Router.navigation("/app/favoritefeedlist");
                break;
            case R.id.view_switch_language:
                Router.build("/app/commonweb")
                        .withString("url", "file:///android_asset/index.html#pages/mine/pages/switch-language/index")
                        .withString("title", "\u8bed\u8a00\u5207\u6362")
                        .navigation();
                break;
            case R.id.view_use_tutorial:
                // Matches the @Route path of HelperCenterActivity, which shows the two manual
                // tabs.
                Router.build("/app/helperCenter").navigation();
                break;
            case R.id.view_call_customer:
                call();
                break;
            case R.id.view_help:
                Router.build("/app/commonweb")
                        .withString("url", "file:///android_asset/index.html#pages/mine/pages/feedback/index")
                        .withString("title", "\u5e2e\u52a9\u4e0e\u53cd\u9988")
                        .navigation();
                break;
            case R.id.view_set_up:
                Router.build("/app/commonweb")
                        .withString("url", "file:///android_asset/index.html#pages/mine/pages/settings/index")
                        .withString("title", "\u8bbe\u7f6e")
                        .navigation();
                break;

            case R.id.view_mall:
                showMallDialog();
                break;
            case R.id.view_message:
                Router.build("/app/commonweb")
                        .withString("url", "file:///android_asset/index.html#pages/community/pages/message-center/index")
                        .withString("title", "\u6d88\u606f\u4e2d\u5fc3")
                        .navigation();
                break;
            case R.id.view_print_history:
                Router.build("/app/commonweb")
                        .withString("url", "file:///android_asset/index.html#pages/mine/pages/print-history/index")
                        .withString("title", "\u6253\u5370\u5386\u53f2")
                        .navigation();
                break;
        }
    }

    private String shopInfo;

    /**
     * Asks for confirmation before leaving the app. The message is the open_app_title text
     * followed by a label chosen from the link's prefix, and confirming dismisses the dialog and
     * calls toMall. With no shop link loaded yet, only a toast is shown.
     */
    private void showMallDialog() {
        if (StringUtils.isEmpty(shopInfo)) {
            ToastUtils.showShort(R.string.no_mall_tip);
            return;
        }

        StringBuffer buffer = new StringBuffer(getString(R.string.open_app_title));
        if (shopInfo.startsWith("http")) {
            buffer.append(getString(R.string.other_web));
        } else {
            if (shopInfo.startsWith("pinduoduo")) {
                buffer.append(getString(R.string.pinduoduo));
            } else {
                buffer.append(getString(R.string.taobao));
            }
        }

        CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(getActivity());
        builder.setMessage(buffer.toString());
        builder.setLeftBtn(getString(R.string.cancel));
        builder.setRightBtn(getString(R.string.confirm), (dialog, which) -> {
            dialog.dismiss();
            toMall();
        });
        builder.show();
    }

    private void toMall() {
        // Repeats the empty check from showMallDialog so the startsWith tests below never run on a
        // null value.
        if (StringUtils.isEmpty(shopInfo)) {
            ToastUtils.showShort(R.string.no_mall_tip);
            return;
        }

        Intent intent = new Intent();
        // Web links open through a generic VIEW intent that carries the link as its data.
        if (shopInfo.startsWith("http")) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(shopInfo));
            ActivityUtils.startActivity(intent);
        } else if (shopInfo.startsWith("pinduoduo")) {
            if (AppUtils.isAppInstalled("com.xunmeng.pinduoduo")) {
                ActivityUtils.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shopInfo)));
            } else {
                ToastUtils.showShort(R.string.please_install_pinduoduoapp);
            }
        } else {
            // Fallback branch: the value is handed to CoreUtil.copy, then the app is started by
            // explicit activity class with FLAG_ACTIVITY_NEW_TASK. The intent itself carries no
            // data.
            if (AppUtils.isAppInstalled("com.taobao.taobao")) {
                CoreUtil.copy(getContext(), shopInfo);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.taobao.taobao", "com.taobao.tao.welcome.Welcome");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityUtils.startActivity(intent);
            } else {
                ToastUtils.showShort(R.string.please_install_tbapp);
            }
        }
    }

    /**
     * Public and static, so the value is held at class level rather than per instance; it is
     * filled in loadStaticInfo.
     */
    public static String customTel;

    /**
     * Shows a confirm dialog before dialing, and with no service number loaded it only shows a
     * toast. Confirming hands off to permissionApply. The RxPermissions instance is created once,
     * on first use.
     */
    @SuppressLint("CheckResult")
    private void call() {
        if (StringUtils.isEmpty(customTel)) {
            ToastUtils.showShort(R.string.no_custom_tel);
            return;
        }

        if (ObjectUtils.isEmpty(rxPermissions))
            rxPermissions = new RxPermissions(this);

        CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.contact_customer));
        builder.setLeftBtn(getString(R.string.cancel));
        builder.setSuppotCancle(true);
        builder.setRightBtn(getString(R.string.confirm), (dialog, which) -> {
            dialog.dismiss();
            permissionApply();
        });
        builder.show();

    }

    /**
     * When CALL_PHONE is granted, a DIAL intent with a "tel:" URI for customTel is started.
     * Otherwise the permission is requested and a toast is shown, and this method does not dial
     * afterwards, so the user must confirm again once the permission is granted.
     */
    private void permissionApply() {
        boolean isGranted = ContextCompat.checkSelfPermission(ApexmicApp.getInstance(), Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        if (isGranted) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + customTel));
            startActivity(intent);
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 777);
            ToastUtils.showShort(R.string.please_open_call_auth);
        }
    }

    DecimalFormat df = new DecimalFormat("#.00");


    /**
     * Shows the print mileage from the printer info reply.
     *
     * @param packageResponse
     */
    @Subscribe(tags = {@Tag("BLUE_RECEIVED_DATA")}, thread = EventThread.MAIN_THREAD)
    public void onBlueResponse(PackageResponse packageResponse) {
        // Only replies whose value is a DeviceInfo are used; other payloads posted under the same
        // tag are ignored. The subscription runs on the main thread, so the row can be updated
        // here, and a reading of 120 is shown as "120m".
        if (ObjectUtils.isNotEmpty(packageResponse) && ObjectUtils.isNotEmpty(packageResponse.value) && packageResponse.value instanceof DeviceInfo) {
            LogUtils.e("\u67e5\u8be2\u8bbe\u5907\u4fe1\u606f\u56de\u8c03", packageResponse.value.toString());
            DeviceInfo deviceInfo = (DeviceInfo) packageResponse.value;
            viewPrintMileage.setMoreText(deviceInfo.getPrintMiles() + "m");
        }
    }

}
