/*
 * Builds a plain text list whose rows are refilled from the local file database on every onResume.
 * Files saved while the page was hidden therefore appear when it comes back. Each row is the
 * photo_item string filled with the file name, the camera id and the kind.
 */
package com.brasalia.meiboyi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brasalia.meiboyi.DataCenter.LuLocalFileModel;
import com.brasalia.meiboyi.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.brasalia.meiboyi.R;
import com.brasalia.meiboyi.fragment.base.BaseFragment;
import com.brasalia.meiboyi.util.FileUtil;

/**
 * The photo page: the snapshots and recordings the app saved, the newest first.
 */
public class PhotoFragment extends BaseFragment {
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        setTitle(getString(R.string.tabbar_photo), rootView);
        ListView photoLv = rootView.findViewById(R.id.photo_lv);
        // One text line per row; the adapter starts empty, and onResume fills it.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        photoLv.setAdapter(adapter);
        // This text shows while the database holds no files.
        photoLv.setEmptyView(rootView.findViewById(R.id.photo_empty_tv));
        return rootView;
    }

    /** Reads the list again each time the page is shown. */
    @Override
    public void onResume() {
        super.onResume();
        adapter.clear();
        for (LuLocalFileModel model : LuLocalFileSQLiteOpenHelper.getInstance(getActivity()).getAllModels()) {
            // Only the last path part is shown, so "/x/ABC/photo/a.jpg" gives "a.jpg". Type 0
            // reads as a photo; any other value reads as a video.
            adapter.add(getString(R.string.photo_item, FileUtil.lastPathComponent(model.path), model.devId,
                    getString(model.type == 0 ? R.string.photo_type_photo : R.string.photo_type_video)));
        }
    }
}
