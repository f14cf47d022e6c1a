/*
 * Lets the user pick files by browsing a small set of root folders (storage root and
 * received-files directory) and their children, then returns the chosen paths in the result intent
 * under "select_result". onCreate reads the max count, single mode and earlier selection from the
 * intent, then builds views, listeners, the root folder list and the file list in that order.
 * initFileList needs the roots already built and opens the first one. Folder switches go through
 * switchFolder, which does nothing until the file adapter exists. Storage permission is requested
 * with code 17, and a trip to app settings is followed by a fresh check in onStart.
 */
package com.donkingliang.imageselector;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import adapter.FileAdapter;
import adapter.FolderAdapter;
import model.ImageFolder;
import contacts.PermissionUtils;
import app.contacts.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ng.stn.app.enterprise.R;

/**
 * 文件选择页
 */
public class FileSelectorActivity extends AppCompatActivity {

    /**
     * Paths from the "selected" extra. May be null, and is only read when the file list is first
     * built.
     */
    private ArrayList<String> selectedPaths;
    /**
     * Is 0 when the extra is absent; the confirm label then shows the count with no upper bound.
     */
    private int maxCount;
    private boolean singleMode;
    /**
     * Root folders only. onKeyDown treats any current folder not in this list as a subfolder and
     * goes up from it.
     */
    private ArrayList<ImageFolder> folders = new ArrayList<>(2);
    private TextView folderNameView;
    private TextView selectView;
    private TextView confirmView;
    private TextView titleView;
    private FrameLayout confirmButton;
    private RecyclerView folderList;
    private RecyclerView fileList;
    private TextView emptyView;
    /**
     * Becomes true only when at least one root folder was found; until then the folder button does
     * nothing.
     */
    private boolean hasFolders;
    /**
     * Flips as soon as an animation starts, not when it ends, so a quick second tap reverses it.
     */
    private boolean folderShown;
    private View maskView;
    private FileAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Set when the user leaves for app settings from the storage permission prompt, so onStart
     * knows to check again.
     */
    private boolean returnFromSettings = false;

    /**
     * The folder whose children the file list is showing. Null until the first switchFolder.
     */
    ImageFolder currentFolder = null;

    private void checkStoragePermission() {
        // With no mounted external storage no permission is requested at all.
        if (!FileUtils.isExternalStorageMounted()) {
            return;
        }
        // From Android 13 the permission is never granted; the app's own folders need none.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {//未开启相册权限
            // Code 17 is the code onRequestPermissionsResult handles with the dialog that can
            // return to settings.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 17);
        }
    }

    private void hideFolderList() {
        if (folderShown) {
            maskView.setVisibility(View.GONE);
            // Slides the list from its resting place down by its own height. It is set GONE only
            // at the end so it stays visible while moving.
            ObjectAnimator animator = ObjectAnimator.ofFloat(folderList, "translationY", 0, folderList.getHeight()).setDuration(300);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    folderList.setVisibility(View.GONE);
                }
            });
            animator.start();
            // Cleared right away so a tap during the animation goes to showFolderList.
            folderShown = false;
        }
    }

    private void confirmSelection() {
        // With no adapter, the activity neither sets a result nor finishes.
        if (adapter == null)
            return;
        ArrayList<ImageFolder> selectedImages = adapter.getSelectedItems();
        ArrayList<String> paths = new ArrayList<>();

        for (ImageFolder image : selectedImages) {
            paths.add(image.getPath());
        }
        // setResultAndFinish only stores the result intent; the finish() call below is what closes
        // the activity.
        setResultAndFinish(paths, false);
        finish();
    }


    /**
     * 提前隐藏图片文件夹列表
     */
    private void hideFolderListInitially() {
        // Posting waits for layout, so getHeight returns the measured height; before layout it is
        // 0 and the offset would do nothing.
        folderList.post(new Runnable() {
            @Override
            public void run() {
                folderList.setTranslationY(folderList.getHeight());
                folderList.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 初始化图片文件去列表
     */
    private void initFolderList() {
        // Fills the roots first, because the empty check below and the first folder picked in
        // initFileList depend on them.
        addStorageFolders();
        if (folders != null && !folders.isEmpty()) {
            hasFolders = true;
            folderList.setLayoutManager(new LinearLayoutManager(this));
            FolderAdapter adapter = new FolderAdapter(this, folders);
            // Picking a folder sets both labels, loads its children and slides the list away.
            adapter.setOnFolderSelectListener(new FolderAdapter.OnFolderSelectListener() {
                @Override
                public void onFolderSelect(ImageFolder folder) {
                    folderNameView.setText(folder.getName());
                    titleView.setText(folder.getName());
                    switchFolder(folder);
                    hideFolderList();
                }
            });
            folderList.setAdapter(adapter);
        }
    }

    /**
     * 初始化图片列表
     */
    private void initFileList() {
        layoutManager = new LinearLayoutManager(this);
        fileList.setLayoutManager(layoutManager);
        // The adapter must exist before the earlier selection is copied into its selected items.
        adapter = new FileAdapter(this, maxCount, singleMode);
        // The caller's earlier selection starts out checked; paths gone since are dropped.
        if (selectedPaths != null) {
            for (String path : selectedPaths) {
                ImageFolder file = ImageFolder.create(null, path, new File(path).getName());
                if (file != null) {
                    adapter.getSelectedItems().add(file);
                }
            }
        }
        fileList.setAdapter(adapter);
        ((SimpleItemAnimator) fileList.getItemAnimator()).setSupportsChangeAnimations(false);

        if (folders != null && !folders.isEmpty()) {
            // The storage root comes first when present, else the received directory, because of
            // the order in addStorageFolders.
            ImageFolder folder = folders.get(0);
            titleView.setText(folder.getName());
            folderNameView.setText(folder.getName());
            switchFolder(folder);
        }

        adapter.setOnSelectListener(new FileAdapter.OnSelectListener() {
            @Override
            public void onSelected(ImageFolder image, boolean select, int selectCount) {
                // The count after a toggle updates both the select label and the confirm button.
                selectView.setText(getString(R.string.string_select) + selectCount);
                updateConfirmText(selectCount);
            }
        });
        adapter.setOnItemClickListener(new FileAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ImageFolder image, int selectCount) {
                // A clicked entry is opened as a folder. One with no children shows the empty view
                // and an empty list.
                switchFolder(image);
            }
        });
    }

    private void initClickListeners() {
        //回退
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //确定按钮
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        //点击文件夹按钮
        findViewById(R.id.btn_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no root folders the button is inert.
                if (!hasFolders) {
                    return;
                }
                if (folderShown) {
                    hideFolderList();
                } else {
                    showFolderList();
                }
            }
        });

        //点击黑色不透明区域
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFolderList();
            }
        });
    }

    private void findViews() {
        fileList = findViewById(R.id.rv_files);
        folderList = findViewById(R.id.rv_folder);
        confirmView = findViewById(R.id.tv_confirm);
        emptyView = findViewById(R.id.tv_empty);
        confirmButton = findViewById(R.id.btn_confirm);
        selectView = findViewById(R.id.tv_select);
        // INVISIBLE keeps the preview button's space in the layout while hiding it.
        findViewById(R.id.btn_preview).setVisibility(View.INVISIBLE);
        folderNameView = findViewById(R.id.tv_folder_name);
        maskView = findViewById(R.id.masking);
        titleView = findViewById(R.id.title);
    }


    /**
     * Appends the storage root, then the received directory, skipping any empty path or any entry
     * that ImageFolder.create returns as null. It adds to the existing list, so a second call
     * would repeat entries.
     */
    private void addStorageFolders() {
        String sdcardPath = FileUtils.getStorageRoot(this);
        if (!TextUtils.isEmpty(sdcardPath)) {
            ImageFolder sdFolder = ImageFolder.create(null, sdcardPath, getString(R.string.string_sdcard));
            if (sdFolder != null) {
                folders.add(sdFolder);
            }
        }

        String recvFileDir = FileUtils.getReceivedDir(FileSelectorActivity.this);
        if (!TextUtils.isEmpty(recvFileDir)) {
            ImageFolder receiveFolder = ImageFolder.create(null, recvFileDir, getString(R.string.string_portfile));
            if (receiveFolder != null) {
                folders.add(receiveFolder);
            }
        }
    }

    /**
     * 显示图片文件夹列表
     */
    private void showFolderList() {
        if (!folderShown) {
            maskView.setVisibility(View.VISIBLE);
            // The reverse of hideFolderList: it starts one height down and ends at 0, becoming
            // VISIBLE as the animation starts.
            ObjectAnimator animator = ObjectAnimator.ofFloat(folderList, "translationY", folderList.getHeight(), 0).setDuration(300);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    folderList.setVisibility(View.VISIBLE);
                }
            });
            animator.start();
            folderShown = true;
        }
    }

    /**
     * 切换图片文件夹
     */
    private void switchFolder(ImageFolder folder) {
        // A null folder, such as a missing parent, or a missing adapter leaves the current view
        // unchanged.
        if (folder != null && adapter != null) {
            currentFolder = folder;
            // Jumps to the top so the new folder is not shown at the old scroll offset.
            fileList.scrollToPosition(0);
            List<ImageFolder> currentImages = folder.getChildren();
            if (currentImages == null || currentImages.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            // The children go to the adapter even when null or empty; only the empty view reflects
            // that case.
            adapter.setItems(currentImages);
        }
    }

    /**
     * 将选择的图片路径集合传递出
     */
    private void setResultAndFinish(ArrayList<String> images, boolean isCameraImage) {
        // Callers read "select_result" for the paths. confirmSelection always passes false for
        // "is_camera_image".
        Intent data = new Intent();
        data.putStringArrayListExtra("select_result", images);
        data.putExtra("is_camera_image", isCameraImage);
        setResult(Activity.RESULT_OK, data);
    }

    /**
     * 更新确定按钮的文本
     */
    private void updateConfirmText(int selectCount) {
        String confirm = getString(R.string.string_sure);
        // For example, with maxCount 9 and two items picked, the label is the string_sure text
        // followed by (2/9). With maxCount 0 it is followed by (2), and in single mode it gets no
        // count.
        if (selectCount == 0) {
            confirmButton.setEnabled(false);
            confirmView.setText(confirm);
        } else {
            confirmButton.setEnabled(true);
            if (singleMode) {
                confirmView.setText(confirm);
            } else {
                if (maxCount > 0) {
                    confirmView.setText(confirm + "(" + selectCount + "/" + maxCount + ")");
                } else {
                    confirmView.setText(confirm + "(" + selectCount + ")");
                }
            }
        }
    }

    /**
     * 设置状态栏颜色
     */
    private void setStatusBar() {
        Window window = getWindow();
        //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor works only with the flag added above.
        window.setStatusBarColor(Color.parseColor("#373c3d"));
    }

    /**
     * 显示权限提示，可选择“确认”或“取消”，选择取消后，直接退出。
     */
    private void showPermissionDialog(final boolean fromSettings) {
        //弹框提示
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.string_tips)
                .setMessage(getString(R.string.label_album_tips))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        PermissionUtils.openAppSettings(FileSelectorActivity.this, 0);
                        if (fromSettings) {
                            // Only the storage-permission path (fromSettings true) arranges for
                            // onStart to check again on return.
                            returnFromSettings = true;
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 18) {
            // A true "is_confirm" from request 18 finishes with the current selection. Otherwise
            // every item is redrawn and the label is recounted from the adapter's selection.
            if (data != null && data.getBooleanExtra("is_confirm", false)) {
                confirmSelection();
            } else {
                adapter.notifyDataSetChanged();
                updateConfirmText(adapter.getSelectedItems().size());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select);

        Intent intent = getIntent();
        // 0 when absent, which means no maximum in the confirm label.
        maxCount = intent.getIntExtra("max_select_count", 0);
        singleMode = intent.getBooleanExtra("is_single", false);
        selectedPaths = intent.getStringArrayListExtra("selected");
        setStatusBar();

        findViews();
        initClickListeners();
        initFolderList();
        // Must follow initFolderList: it opens folders.get(0) and sets the adapter that
        // switchFolder needs.
        initFileList();
        checkStoragePermission();
        // Runs after the lists are set up, so the folder list starts hidden below its own height.
        hideFolderListInitially();
        // Starts at the caller's selection, so with none the confirm button begins disabled.
        updateConfirmText(adapter.getSelectedItems().size());
    }


    /**
     * 监听后退键，如果当前展示着图片文件夹列表，则隐藏它；
     * 否则如果当前不在根文件夹，则回到上一级文件夹
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open folder list. Otherwise, while in a subfolder, it moves up to
        // the parent instead of leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (folderShown) {
                hideFolderList();
                return true;
            }
        // Roots are the entries of folders. A current folder that is one of them falls through to
        // the default back handling.
        if (folders != null && currentFolder != null && !folders.contains(currentFolder)) {
            switchFolder(currentFolder.getParent());
            return true;
        }
        }
        return super.onKeyDown(keyCode, event);
    }

    //设置获取权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 17) {
            // An empty result array, seen when the request is interrupted, is treated the same as
            // a denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog(true);
            }
        } else if (requestCode == 18) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog(false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (returnFromSettings) {
            // The flag is cleared before the check, so only one recheck happens per visit to
            // settings; a further denial shows the dialog again.
            returnFromSettings = false;
            checkStoragePermission();
        }
    }
}
