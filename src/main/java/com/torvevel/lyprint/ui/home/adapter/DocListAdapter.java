/*
 * Shows local document files in a RecyclerView and opens them for printing on tap. Each FileHolder
 * takes its icon, name, size and modification time from the bound File. Spreadsheet files go to
 * DocPrintActivity's WPS dialog, and every other file is routed to the document print detail page
 * with its absolute path.
 */
package com.torvevel.lyprint.ui.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.core.base.BaseRecyclerViewHolder;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.ui.home.DocPrintActivity;
import com.router.Router;

import java.io.File;
import java.util.List;

public class DocListAdapter extends RecyclerView.Adapter<BaseRecyclerViewHolder<File>> {
    private List<File> data;
    public DocListAdapter(List<File> data) {
        this.data = data;
    }

    @NonNull
    @Override
    public BaseRecyclerViewHolder<File> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_doc_list_item, parent, false);
        return new FileHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseRecyclerViewHolder<File> holder, int position) {
        holder.bindData(position, getItem(position));
    }

    public File getItem(int pos) {
        // Out-of-range positions, and any position when the list is null, return null instead of
        // throwing.
        return pos > -1 && pos < getItemCount() ? this.data.get(pos) : null;
    }


    @Override
    public int getItemCount() {
        return ObjectUtils.isEmpty(data) ? 0 : data.size();
    }

    public static class FileHolder extends BaseRecyclerViewHolder<File> {
        private ImageView imgTypeIcon;
        private TextView textTitle;
        private TextView textDesc;

        public FileHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void initView() {
            super.initView();
            imgTypeIcon = findViewById(R.id.img_type_icon);
            textTitle = findViewById(R.id.text_title);
            textDesc = findViewById(R.id.text_desc);
        }

        @Override
        public void setListener() {
            // The file is read from item when the tap happens, not when the listener is set.
            itemView.setOnClickListener(view -> {
                // The extension is lowercased and matched by substring, so both xls and xlsx take
                // the WPS dialog path.
                if(FileUtils.getFileExtension(item).toLowerCase().contains("xls")){
                    DocPrintActivity.showWpsDialog(item.getAbsolutePath(),null);
                }else{
                    // The same absolute path is sent as both url and srcUrl.
                    Router.build("/app/docprintdetail")
                            .withString("url", item.getAbsolutePath())
                            .withString("srcUrl", item.getAbsolutePath())
                            .navigation();
                }
            });
        }

        @Override
        public void initData() {
            textTitle.setText(FileUtils.getFileName(item));
            // Size and last-modified time share one line, separated by spaces; the time uses the
            // TimeUtils default format.
            textDesc.setText(FileUtils.getSize(item) + "       " + TimeUtils.millis2String(item.lastModified()));
            FileUtils.getSize(item);
            String fileExtend = FileUtils.getFileExtension(item).toLowerCase();
            // Substring checks in this order give doc and docx the Word icon, pdf the PDF icon,
            // xls and xlsx the Excel icon, and every other extension the text icon.
            if (fileExtend.contains("doc")) {
                imgTypeIcon.setImageResource(R.mipmap.icon_word);

            } else if (fileExtend.contains("pdf")) {
                imgTypeIcon.setImageResource(R.mipmap.icon_pdf);
            } else if (fileExtend.contains("xls")) {
                imgTypeIcon.setImageResource(R.mipmap.icon_excel);
            } else {
                imgTypeIcon.setImageResource(R.mipmap.icon_txt);
            }
        }
    }
}
