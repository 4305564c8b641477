/*
 * Displays the files of a single category (music, video, documents or others) in a ListView and
 * handles taps. The category must be set by setType before use, since it chooses the static filter
 * that getFileFilter supplies and the title that getTitleResId returns. Results reach onFoundFiles
 * and are appended to fileList, the list the adapter is built over, so row positions index it
 * directly. A tap in view mode fills the selected-file list of the MySubjects singleton as a
 * playlist and starts a preview activity. In other modes a tap toggles selection, and a long press
 * shows file details.
 */
package cn.fentelin.ufile.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.AdapterFile;
import cn.fentelin.ufile.dialog.DialogFileDetail;
import cn.fentelin.ufile.preview.AudioPreview;
import cn.fentelin.ufile.preview.VideoPreview;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件分类2
 */
public class FragmentCategoryFiles2 extends FragmentCategoryBase {
    /**
     * Category codes, used both as filterArray keys and as getTitleResId cases; setType expects
     * one of these.
     */
    public static final int CATE_MUSIC = 1;
    public static final int CATE_VIDEO = 2;
    public static final int CATE_DOCUMENT = 3;
    public static final int CATE_OTHERS = 4;
    /**
     * -1 is no key in filterArray, so before setType getFileFilter yields null (SparseArray.get
     * returns null when absent) and the title is the "others" string.
     */
    private int cateType = -1;

    /**
     * Shared by all instances and filled once by the static block; each filter turns away
     * directories.
     */
    private static SparseArray<AbsFileFilter> filterArray = new SparseArray<>();

    ListView lv_files;
    /**
     * The adapter holds this same object, so it is only mutated in place and each change is
     * followed by notifyDataSetChanged.
     */
    protected List<AbsFile> fileList = new ArrayList<>();

    static {
        filterArray.append(CATE_MUSIC, new AbsFileFilter() {
            @Override
            public boolean accept(AbsFile file) {
                return !file.isDirectory() &&
                        FileUtil.checkAudioName(file.getFileName());
            }
        });
        filterArray.append(CATE_VIDEO, new AbsFileFilter() {
            @Override
            public boolean accept(AbsFile file) {
                return !file.isDirectory() &&
                        FileUtil.checkVideoName(file.getFileName());
            }
        });

        filterArray.append(CATE_DOCUMENT, new AbsFileFilter() {
            @Override
            public boolean accept(AbsFile file) {
                return !file.isDirectory() &&
                        FileUtil.checkDocumentName(file.getFileName());
            }
        });

        // "Other" means a non-directory file whose name fails the video, audio, image and document
        // checks; images thus fall in no category this class defines.
        filterArray.append(CATE_OTHERS, new AbsFileFilter() {
            @Override
            public boolean accept(AbsFile file) {
                return !file.isDirectory() &&
                        !FileUtil.checkVideoName(file.getFileName()) &&
                        !FileUtil.checkAudioName(file.getFileName()) &&
                        !FileUtil.checkImageName(file.getFileName()) &&
                        !FileUtil.checkDocumentName(file.getFileName());
            }
        });
    }

    public void setType(int cateType) {
        this.cateType = cateType;
    }

    public int getTitleResId() {
        switch (cateType) {
            case CATE_MUSIC:
                return R.string.classify_musics;
            case CATE_VIDEO:
                return R.string.classify_videos;
            case CATE_DOCUMENT:
                return R.string.classify_documents;
            case CATE_OTHERS:
            // Reached for cateType -1 or any unknown value as well.
            default:
                return R.string.classify_others;
        }
    }

    @Override
    public List<AbsFile> getCurrentFiles() {
        return fileList;
    }

    @Override
    void onSearchEnd() {

    }

    @Override
    void locateFile(String parentPath, String name) {
        // The index follows position in fileList, which matches the list row since the adapter
        // shows that list. It scrolls to the first file whose namePath equals parentPath and
        // idPath equals name; if none matches, there is no scroll.
        int index = 0;
        for (AbsFile file : fileList) {
            String filePath = file.getFullPath().namePath();
            String fileName = file.getFullPath().idPath();
            if (filePath.equals(parentPath) && fileName.equals(name)) {
                lv_files.smoothScrollToPosition(index);
                break;
            }
            index++;
        }
    }


    @Override
    protected int getContentViewResId() {
        return R.layout.fragment_category_files;
    }

    @Override
    protected void initView() {
        ListType = 2;
        lv_files = contentView.findViewById(R.id.lv_files);
        // Because the adapter wraps fileList, row positions in the listeners index it directly.
        adapterFile = new AdapterFile(getContext(), fileList);
        lv_files.setAdapter(adapterFile);
        lv_files.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                new DialogFileDetail(getContext(), fileList.get(position)).show();
                return true;
            }
        });

        lv_files.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AbsFile file = fileList.get(position);
                int mode = MySubjects.getInstance().getModeSubject().getMode();
                // In view mode a tap previews, and only a video in the video category or audio in the
                // music category. Any other mode toggles selection instead.
                if (mode == MySubjects.ModeSubject.MODE_VIEW) {
                    // Passed as the "type" extra: 1 for a local current server, 0 otherwise.
                    int local = MySubjects.getInstance().getServerSubject().isCurrentLocal() ? 1 : 0;
                    if (cateType == CATE_VIDEO &&
                            FileUtil.checkVideoName(file.getFileName())) {
                        previewVideo(file, local);
                    } else if (cateType == CATE_MUSIC &&
                            FileUtil.checkAudioName(file.getFileName())) {
                        previewAudio(file, local);
                    }
                } else {
                    MySubjects.getInstance().getSelectFileSubject().toggle(file);
                    // The flag is set by comparing counts after the toggle: 4 selected of 4 files
                    // sets it, and removing one gives 3 != 4 and clears it.
                    MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(
                            MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size()
                                    == fileList.size());
                    // Selection observers are notified before this list redraws its rows.
                    MySubjects.getInstance().getSelectFileSubject().Notify();
                    adapterFile.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    void clearData() {
        // Cleared in place so the adapter keeps the same list object.
        fileList.clear();
        adapterFile.notifyDataSetChanged();
    }

    @Override
    AbsFileFilter getFileFilter() {
        // Null whenever cateType is unset or unknown.
        return filterArray.get(cateType);
    }

    @Override
    public void onFoundFiles(List<AbsFile> fileList) {
        // this.fileList is needed because the parameter hides the field. While all-selected is on,
        // new results join the selection, keeping "all" true as the list grows.
        this.fileList.addAll(fileList);
        if (MySubjects.getInstance().getSelectFileSubject().isFileAllSelected()) {
            MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(fileList);
        }
        adapterFile.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        adapterFile.notifyDataSetChanged();
    }

    //预览视频
    public void previewVideo(AbsFile file, int mode) {
        // Turns the selected-file list into VideoPreview's playlist: any earlier selection is
        // cleared, then each video file is added in fileList order; the tapped file goes only by
        // name.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).isFile() && FileUtil.checkVideoName(fileList.get(i).getFileName())) {
                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(fileList.get(i));
            }
        }
        Intent intent = new Intent(getActivity(), VideoPreview.class);
        intent.putExtra("name", file.getFileName());
        intent.putExtra("type", mode);
        startActivity(intent);
    }

    //预览音频
    public void previewAudio(AbsFile file, int mode) {
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        // Audio preview gets all of fileList in order, without checking names.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().addAll(fileList);

        Intent intent = new Intent(getActivity(), AudioPreview.class);
        intent.putExtra("name", file.getFileName());
        intent.putExtra("type", mode);
        startActivity(intent);
    }

    //预览文件
    public void previewFile(AbsFile file, int mode) {
        // Does anything only for mode 1, which the click handler uses for a local server.
        // getOriginFile must return a java.io.File, or the cast throws.
        if (mode == 1) {
            File fComplete = (File) file.getOriginFile();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri apkUri = FileProvider.getUriForFile(getActivity(), "cn.fentelin.ufile.provider", fComplete);
                intent.setDataAndType(apkUri, FileUtil.getMIMEString(file));
            } else {
                // Before Android 7.0 the raw file URI is used; setFlags overwrites any flags with
                // NEW_TASK.
                Uri apkUri = Uri.fromFile(fComplete);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(apkUri, FileUtil.getMIMEString(file));
            }
            getActivity().startActivity(intent);
        }
    }
}
