package cn.fentelin.ufile.activity;

import android.content.Intent;

import cn.fentelin.ufile.R;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The search screen over the files of a category, which the category screen puts in
 * CATEGORY_DATA before starting this one. A tapped result is returned with result code 999 and its
 * full name and id paths.
 */
public class ActivitySearchCategory extends ActivitySearchResult {
    public static List<AbsFile> CATEGORY_DATA = new ArrayList<>();

    @Override
    void initPath(Intent intent) {
    }

    @Override
    void search(String keyword) {
        results.clear();
        for (AbsFile file : CATEGORY_DATA) {
            if (!keyword.isEmpty() && file.getFileName().toLowerCase().contains(keyword.toLowerCase())) {
                results.add(file);
            }
        }
        adapterFile.notifyDataSetChanged();
        tv_state.setText(getString(R.string.search_result_count, results.size()));
    }

    @Override
    Intent resultOf(AbsFile file) {
        return new Intent().putExtra("RESULT_NAME_PATH", file.getFullPath().namePath())
                .putExtra("RESULT_ID_PATH", file.getFullPath().idPath());
    }
}
