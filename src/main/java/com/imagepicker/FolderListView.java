/*
 * A frame layout that lists image folders vertically through a FolderAdapter bound to the picker
 * activity. Only the constructor that takes the activity and a folder list inflates the layout and
 * wires the list. The two attribute-set constructors skip init, so their recyclerView and adapter
 * stay unset.
 */
package com.imagepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.imagepicker.adapter.FolderAdapter;
import com.imagepicker.model.ImageFolderBean;

import java.util.List;

public class FolderListView extends FrameLayout {
    private ImagePickerActivity imagePickerActivity;

    private RecyclerView recyclerView;
    private FolderAdapter folderAdapter;
    private List<ImageFolderBean> data;

    /**
     * Both fields must be set before init, because init hands them to the adapter.
     */
    public FolderListView(ImagePickerActivity context, List<ImageFolderBean> data) {
        super(context);
        this.imagePickerActivity = context;
        this.data = data;
        init();
    }

    public FolderListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FolderListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init() {
        // The layout is inflated with this view as the attached root, so findViewById below can
        // find the list inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.view_folder_list, this, true);
        recyclerView = findViewById(R.id.recyclerView);
        folderAdapter = new FolderAdapter(imagePickerActivity, data);
        // The list is laid out vertically, in normal order with no reverse layout.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(folderAdapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }
}
