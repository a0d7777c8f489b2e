/*
 * Lists fonts for note editing, a built-in default plus downloadable ones, and lets the user pick
 * a font or fetch it. Each row's holder checks whether its font is the default, already on disk
 * under AppConstants.PATH.FONTS, or still downloading, and sets the icon, download button and
 * progress bar to match. The selected row is kept in the adapter's checkedIndex. Choosing an
 * available font or finishing a download changes it, redraws every row and posts
 * NOTE_EDIT_TYPEFACE_CHANGE on RxBus. Downloads in progress sit in a static map that every adapter
 * instance shares.
 */
package com.torvevel.lyprint.ui.home.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.base.BaseRecyclerViewHolder;
import com.core.http.OnDownloadListener;
import com.core.http.RxHttpClient;
import com.core.rxjava.RxBus;
import com.core.widget.imageloader.CoreImageLoader;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.ui.home.bean.FontBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TxtTypefaceAdapter extends RecyclerView.Adapter<TxtTypefaceAdapter.ViewHolder> {

    private List<FontBean> data;

    /**
     * A row whose name equals this value is the built-in font: it is never downloaded, always
     * counts as available, and is reported by this name instead of by a URL.
     */
    public static final String DEFAULT_FONTNAME = "默认字体";

    /**
     * Keys are the URLs of downloads in progress. Because the map is static it outlives any one
     * adapter, so the constructor empties it, and downLoad refuses to start while it holds any
     * entry.
     */
    private static Map<String, String> downloadingResMap = new HashMap<>();
    private static final int SELECTED_COLOR = Color.parseColor("#D9E0FF");

    public TxtTypefaceAdapter(List<FontBean> data) {
        this.data = data;
        downloadingResMap.clear();
    }

    @NonNull
    @Override
    public TxtTypefaceAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.adapter_txt_typeface_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TxtTypefaceAdapter.ViewHolder holder, int position) {
        holder.bindData(position, getItem(position));
    }

    @Override
    public int getItemCount() {
        return ObjectUtils.isEmpty(data) ? 0 : data.size();
    }

    /**
     * Returns null for positions outside 0..getItemCount()-1, which covers every position when
     * data is null or empty.
     */
    public FontBean getItem(int position) {
        return position > -1 && position < getItemCount() ? data.get(position) : null;
    }

    /**
     * Not static, so it can read and change the adapter's checkedIndex and call
     * notifyDataSetChanged. The item and position fields come from the base holder.
     */
    class ViewHolder extends BaseRecyclerViewHolder<FontBean> {

        private ImageView imgIcon;
        private TextView textDefaultFontname;
        private ImageButton btnDownload;
        private View progressbar;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void initView() {
            super.initView();
            imgIcon = findViewById(R.id.img_icon);
            textDefaultFontname = findViewById(R.id.text_default_fontname);
            btnDownload = findViewById(R.id.btn_download);
            progressbar = findViewById(R.id.progressbar);
        }

        @Override
        public void initData() {
            super.initData();
            progressbar.setVisibility(View.GONE);
            // The default font has no icon or download control, only the text label.
            if (DEFAULT_FONTNAME.equals(item.getName())) {
                btnDownload.setVisibility(View.GONE);
                progressbar.setVisibility(View.GONE);
                imgIcon.setImageResource(0);
                textDefaultFontname.setVisibility(View.VISIBLE);
            } else {
                textDefaultFontname.setVisibility(View.GONE);
                CoreImageLoader.load(item.getIcon(), imgIcon);

                btnDownload.setVisibility(hasDownload() ? View.GONE : View.VISIBLE);
                btnDownload.setOnClickListener((v) -> {
                    downLoad(true);
                });

                if (isDownloading()) {
                    progressbar.setVisibility(View.VISIBLE);
                } else {
                    progressbar.setVisibility(View.GONE);
                }
            }

            // Highlights the icon background of the selected row. Since checkedIndex starts at 0,
            // the first row is highlighted at first.
            if (checkedIndex == position) {
                imgIcon.setBackgroundColor(SELECTED_COLOR);
            } else {
                imgIcon.setBackgroundResource(0);
            }

            // A tap selects the font if it is available, shows a reminder if its download is
            // running, or else starts the download.
            itemView.setOnClickListener((v) -> {
                if (hasDownload()) {
                    checkedIndex = position;
                    notifyDataSetChanged();
                    RxBus.post("NOTE_EDIT_TYPEFACE_CHANGE", getTypefacePath());
                } else if (isDownloading()) {
                    progressbar.setVisibility(View.VISIBLE);
                    ToastUtils.showShort("下载中...");
                } else {
                    downLoad(true);
                }
            });
        }

        /**
         * Only one download runs at a time across all rows: while the map holds any URL, another
         * tap only shows a toast. The URL goes into the map before the request starts, so rows
         * rebound during the download show the progress bar.
         */
        private void downLoad(boolean findStroke) {
            if (downloadingResMap.size() > 0) {
                ToastUtils.showShort("下载中...");
                return;
            }
            if (!NetworkUtils.isConnected()) {
                ToastUtils.showShort("下载失败，请检查网络连接");
                return;
            }
            String url = item.getUrl();
            downloadingResMap.put(url, url);
            progressbar.setVisibility(View.VISIBLE);
            RxHttpClient.download(url, AppConstants.PATH.FONTS, new OnDownloadListener() {
                @Override
                public void onDownloadSuccess() {
                    // On success the finished row becomes the selection and the new typeface is
                    // posted, the same event a tap on an available font sends.
                    downloadingResMap.remove(url);
                    ToastUtils.showShort("下载成功");
                    checkedIndex = position;
                    notifyDataSetChanged();
                    RxBus.post("NOTE_EDIT_TYPEFACE_CHANGE", getTypefacePath());

                }

                @Override
                public void onDownloading(int progress) {
                }

                @Override
                public void onDownloadFailed() {
                    ToastUtils.showShort("失败");
                    // Redrawing every row resets each progress bar from isDownloading and each
                    // download button from hasDownload.
                    notifyDataSetChanged();
                    downloadingResMap.remove(url);
                }
            });
        }

        /**
         * For a downloaded font this gives the font's URL, not its local file path.
         */
        private String getTypefacePath() {
            return DEFAULT_FONTNAME.equals(item.getName()) ? DEFAULT_FONTNAME : item.getUrl();
        }

        /**
         * Looks in the fonts folder for the file named by the URL's last segment. For example, a
         * URL ending in /kai.ttf is found at AppConstants.PATH.FONTS + "kai.ttf".
         */
        private boolean hasDownload() {
            return DEFAULT_FONTNAME.equals(item.getName()) ||
                    FileUtils.isFileExists(AppConstants.PATH.FONTS + FileUtils.getFileName(item.getUrl()));
        }

        private boolean isDownloading() {
            return DEFAULT_FONTNAME.equals(item.getName()) ? false : downloadingResMap.containsKey(item.getUrl());
        }
    }

    /**
     * Position of the selected row. Taps, finished downloads and setCheckedIndex change it.
     */
    private int checkedIndex = 0;

    /**
     * Redraws every row, because the row that was highlighted before also needs its background
     * cleared.
     */
    public void setCheckedIndex(int checkedIndex) {
        this.checkedIndex = checkedIndex;
        notifyDataSetChanged();
    }
}
