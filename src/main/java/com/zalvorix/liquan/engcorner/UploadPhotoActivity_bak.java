/*
 * Hosts a web page for uploading the user's photo and answers the page's file-input requests with
 * an image that is picked, cropped and saved on the device. When the page opens a file chooser,
 * the WebChromeClient stores the page's callback and launches the gallery picker. onActivityResult
 * passes the picked image, or a camera capture, to a 1:1 crop, then decodes the cropped file,
 * saves it to the gallery and to app storage, and returns its URI through sendUriToWebView, which
 * then clears the stored callbacks. When the page navigates to the save-photo URL, the
 * WebViewClient intercepts it and a background thread sends the same GET through OkHttp, posting
 * the reply to a Handler that shows a failure dialog or, on success, awards points once and
 * closes. The config shared-preferences file holds the user id, the saved photo name and the
 * score.
 */
package com.zalvorix.liquan.engcorner;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalvorix.liquan.engcorner.circleimgview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Expects onCreate to build the handler and the WebView before any page callback or activity
 * result arrives, because the fields they fill are read from those callbacks.
 */
public class UploadPhotoActivity_bak extends AppCompatActivity implements View.OnClickListener {

    private TextView tv_load_tip;
    private WebView wv_showInfo;
    private ImageButton ibtn_selphoto_back;
    private Button btn_selphoto_back;
    private FrameLayout webViewContainer;
    private CircleImageView img_sel_photo;
    /**
     * Camera output file, named entemp_photo.jpg in the external storage root; the crop writes to
     * the same path, so deleting it after a crop also removes the cropped output.
     */
    private File tempFile;
    /**
     * True only when initUserPhoto finds an existing stored photo file; it stops notifyImageSaveOK
     * from awarding the upload bonus a second time.
     */
    private boolean bIsRegitedPhoto;
    /**
     * Set in onCreate and cleared in onDestroy; the handler checks it so a network reply that
     * arrives after the activity is gone is dropped.
     */
    private boolean mb_isActivityRun;

    private static final String PHOTO_FILE_NAME = "entemp_photo.jpg";
    /**
     * Message codes for the handler: OK carries the trimmed response body in obj, and NOK carries
     * nothing.
     */
    private static final int MSG_SAVEIMG_OK = 1818;
    private static final int MSG_SAVEIMG_NOK = 1717;
    /**
     * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart.
     */
    private static final int PHOTO_REQUEST_CAREMA = 1;
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int PHOTO_REQUEST_CUT = 3;
    /**
     * Where the crop activity is told to write its output; the crop branch of onActivityResult
     * reads the bitmap back from here.
     */
    private Uri m_uritempFile;
    private Handler mh_ProcessHandler;
    /**
     * Pending file-chooser callbacks from the WebView: the single-Uri form comes from the
     * openFileChooser overloads and the array form from onShowFileChooser. Each is answered once
     * and then cleared.
     */
    private ValueCallback<Uri> mFilePathCallback4;
    private ValueCallback<Uri[]> mFilePathCallback5;

    /**
     * Static nested class holding only a weak reference, so a message still queued from the upload
     * thread does not keep a finished activity alive.
     */
    private static class UpLoadPhotoHandler extends Handler {
        private final WeakReference<UploadPhotoActivity_bak> mActivity;

        public UpLoadPhotoHandler(UploadPhotoActivity_bak activity) {
            mActivity = new WeakReference<UploadPhotoActivity_bak>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UploadPhotoActivity_bak the_Activity = mActivity.get();
            // Drops the message when the activity has been collected or onDestroy has already run,
            // so no dialog is shown on a dead window.
            if (the_Activity == null || the_Activity.mb_isActivityRun == false)
                return;

            switch (msg.what) {
                case MSG_SAVEIMG_NOK:
                    the_Activity.notifyImageSaveFail();
                    break;
                case MSG_SAVEIMG_OK:
                    String str_res = (String) msg.obj;
                    Log.i("zlq-保存图片结果=", str_res);
                    // Any body that contains the substring "success" counts as saved; every other
                    // body, including an empty one, shows the failure dialog.
                    if (str_res.contains("success")) {
                        the_Activity.notifyImageSaveOK();
                    } else {
                        the_Activity.notifyImageSaveFail();
                    }
                    break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        List<String> lackedPermission = new ArrayList<String>();
        // Collects only the permissions not yet granted, so the request dialog asks for nothing
        // the user already allowed.
        if (!(checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(android.Manifest.permission.CAMERA);
        }

        if (!(checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // 权限都已经有了，直接拍照
        if (lackedPermission.size() == 0) {
            // Starts the capture straight away; otherwise the capture waits for
            // onRequestPermissionsResult with request code 1021.
            takePhoto();
        } else {
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);

            // 请求权限, 请求码为1021
            requestPermissions(requestPermissions, 1021);
        }
    }

    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        // An empty grantResults array has nothing denied in it, so this returns true for it.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code, or any denial, answers the page with null so its file input is
        // released instead of left waiting.
        if (requestCode == 1021 && hasAllPermissionsGranted(grantResults)) {
            takePhoto();
        } else {
            sendUriToWebView(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // resultCode is checked only for the crop; elsewhere a null Intent is what cancels the chooser.
        if (requestCode == PHOTO_REQUEST_GALLERY) {
            try {
                if (data != null) {
                    Uri thisUri = data.getData();
                    // Shows the picked image right away as a preview; the crop result replaces it
                    // later.
                    img_sel_photo.setImageURI(thisUri);
                    crop(thisUri);
                } else
                    sendUriToWebView(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == PHOTO_REQUEST_CAREMA) {
            try {
                if (hasSdcard()) {
                    if (tempFile != null && tempFile.exists()) {
                        // The camera wrote to tempFile through EXTRA_OUTPUT, so the existence
                        // check is how a completed capture is told apart from a cancelled one.
                        crop(Uri.fromFile(tempFile));
                    } else
                        sendUriToWebView(null);
                } else {
                    Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == PHOTO_REQUEST_CUT) {
            Uri thisUri = null;
            try {
                if (resultCode != RESULT_OK) {
                    sendUriToWebView(null);
                } else {
                    // Reads back the file the crop wrote to m_uritempFile, because crop() asks for
                    // return-data false instead of a bitmap in the Intent.
                    InputStream in = getContentResolver().openInputStream(m_uritempFile);
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        // Closing in finally releases the stream even when decoding throws; the
                        // outer catch then answers the page with null.
                        in.close();
                    }
                    img_sel_photo.setImageBitmap(bitmap);
                    // The page receives the gallery URI when the MediaStore insert succeeds, and
                    // otherwise a file URI of the saved JPEG.
                    thisUri = saveImageToGalleryAndToLocal(UploadPhotoActivity_bak.this, bitmap);
                    sendUriToWebView(thisUri);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendUriToWebView(null);
            }
            try {
                // Runs whether or not the crop succeeded, so the shared temporary file does not
                // remain after the flow ends.
                if (tempFile != null)
                    tempFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds the bonus to the stored score only while no photo is registered. For example, a stored
     * 250 plus 100 writes and returns 350; once a photo exists, storage is left unchanged and the
     * added value itself is returned.
     */
    private int calcUserScoreToConfig(int iAddScoreValue) {
        Resources resources = getResources();
        // The same config file holds the user id, the photo name and the score, so every key here
        // must come from those string resources.
        final SharedPreferences sharedPreferences = getSharedPreferences(resources.getString(R.string.config_file), Context.MODE_PRIVATE);
        if (!bIsRegitedPhoto) {
            String strScoreKey = resources.getString(R.string.user_score_key);
            int iCurScore = sharedPreferences.getInt(strScoreKey, 0) + iAddScoreValue;
            SharedPreferences.Editor editor;
            editor = sharedPreferences.edit();
            editor.putInt(strScoreKey, iCurScore);
            editor.apply();
            return iCurScore;
        }
        return iAddScoreValue;
    }

    /**
     * Feeds the result to whichever callback is pending and passes null to mean cancelled. Both
     * fields are nulled afterwards so a later result cannot reach a callback that has already been
     * answered.
     */
    private void sendUriToWebView(Uri uri) {
        if (mFilePathCallback4 != null) {
            if (uri != null)
                mFilePathCallback4.onReceiveValue(uri);
            else
                mFilePathCallback4.onReceiveValue(null);
        }
        if (mFilePathCallback5 != null) {
            if (uri != null)
                mFilePathCallback5.onReceiveValue(new Uri[]{uri});
            else
                mFilePathCallback5.onReceiveValue(null);
        }
        mFilePathCallback4 = null;
        mFilePathCallback5 = null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadphoto);

        mb_isActivityRun = true;
        // The handler is created here on the main thread, so messages posted by the download
        // thread are handled on the UI thread.
        mh_ProcessHandler = new UploadPhotoActivity_bak.UpLoadPhotoHandler(UploadPhotoActivity_bak.this);

        // init builds the WebView through createHTMLView and may leave wv_showInfo null, which the
        // check below relies on.
        init();

        if (wv_showInfo != null) {
            String strFileName = getResources().getString(R.string.config_file);
            String strUserKey = getResources().getString(R.string.user_key);
            String strLastUserId = getSharedPreferences(strFileName, Context.MODE_PRIVATE).getString(strUserKey, "");
            // Appends the last stored user id as a query parameter: a stored id of 42 gives the
            // upload address followed by ?userid=42, and no stored id gives an empty userid value.
            String strRequestInfo = getResources().getString(R.string.upload_photo_address) + "?userid=" + strLastUserId;
            wv_showInfo.loadUrl(strRequestInfo);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("初始化异常，暂时无法上传照片！")
                    .setNegativeButton("OK", null)
                    .show();
        }
        // Runs after the page starts loading; it also sets bIsRegitedPhoto, which decides whether
        // a later successful save earns the bonus.
        initUserPhoto();
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    private void init() {
        tv_load_tip = (TextView) findViewById(R.id.tv_load_tip);
        ibtn_selphoto_back = (ImageButton) findViewById(R.id.ibtn_selphoto_back);
        btn_selphoto_back = (Button) findViewById(R.id.btn_selphoto_back);
        img_sel_photo = (CircleImageView) findViewById(R.id.img_sel_photo);
        webViewContainer = (FrameLayout) findViewById(R.id.selphoto_web_container);

        // Both back controls simply finish the activity, which onClick maps to the same case.
        ibtn_selphoto_back.setOnClickListener(this);
        btn_selphoto_back.setOnClickListener(this);
        createHTMLView();
    }

    private void initUserPhoto() {
        Resources resources = getResources();
        String strUserPhotoKey = resources.getString(R.string.user_photo_file);
        String strFileName = resources.getString(R.string.config_file);
        SharedPreferences sharedPreferences = getSharedPreferences(strFileName, Context.MODE_PRIVATE);
        String cur_photo_path = sharedPreferences.getString(strUserPhotoKey, "");
        // A blank or whitespace-only stored name is treated like no name: the default bunny image
        // is shown and the user counts as not registered.
        if (cur_photo_path != null && cur_photo_path.trim().length() > 0) {
            // The stored value is only a file name; CacheInfoMgr turns it into the full path under
            // its own directory before the existence check.
            String strUserPhotoPath = CacheInfoMgr.Instance().getSystemDBFilePath(this, cur_photo_path);
            if (CacheInfoMgr.Instance().isFileExist(strUserPhotoPath)) {
                bIsRegitedPhoto = true;
                Glide.with(this).load(strUserPhotoPath).asBitmap().fitCenter()
                        .into(img_sel_photo);
            } else {
                bIsRegitedPhoto = false;
                Glide.with(this).load(R.drawable.bunny).asBitmap().fitCenter()
                        .into(img_sel_photo);
            }
        } else {
            bIsRegitedPhoto = false;
            Glide.with(this).load(R.drawable.bunny).asBitmap().fitCenter()
                    .into(img_sel_photo);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_selphoto_back:
            case R.id.btn_selphoto_back:
                this.finish();
                break;
        }
    }

    private boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    private void crop(Uri uri) {
        try {
            // Uses the camera app's crop action with a square aspect and a 100 by 100 JPEG output
            // written to m_uritempFile. If no activity handles it, the catch answers the page with
            // null.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 100);
            intent.putExtra("outputY", 100);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", false);
            // Grants the crop activity read and write access to the source and output URIs.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            m_uritempFile = Uri.parse("file:" + Environment.getExternalStorageDirectory()
                    .getPath() + "/" + PHOTO_FILE_NAME);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uritempFile);
            startActivityForResult(intent, PHOTO_REQUEST_CUT);
        } catch (Exception e) {
            e.printStackTrace();
            sendUriToWebView(null);
        }
    }

    private Uri saveImageToGalleryAndToLocal(Context context, Bitmap bmp) {
        // Creates a single-level folder under external storage named by the app_photo_exstore
        // resource; mkdir does not create missing parent directories.
        File appDir = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_photo_exstore));
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // Naming by current milliseconds gives each save its own file; a value of 1234 would give
        // 1234.jpg, and the same name is reused for the local copy and the preference entry.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        Uri resultUri = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Gallery copy uses JPEG quality 90, while saveImageToLocal writes its copy at quality
            // 100.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // insertImage copies the file into MediaStore and returns the new content URI as a
            // string, or null when the insert fails.
            String strResUri = MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
            if (strResUri != null)
                resultUri = Uri.parse(strResUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The private copy and the stored photo name are written only when the gallery insert
        // succeeded; the fallback path still returns a URI but leaves the stored name unchanged.
        if (resultUri != null) {
            saveImageToLocal(bmp, fileName);
        } else {
            if (file.exists())
                resultUri = Uri.parse("file:" + file.getAbsolutePath());
        }
        // Null only when both the MediaStore insert and the file write failed.
        return resultUri;
    }

    private void saveImageToLocal(Bitmap bmp, String tempName) {
        // Ensures the cache directory for the photo exists before the file path inside it is
        // opened.
        String basePath = CacheInfoMgr.Instance().getSystemDBPath(this, tempName);
        File baseDir = new File(basePath);
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            baseDir.mkdir();
        }
        String photoPath = CacheInfoMgr.Instance().getSystemDBFilePath(this, tempName);
        File saveFile = new File(photoPath);
        try {
            FileOutputStream fos = new FileOutputStream(saveFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Resources resources = getResources();
        String strFileName = resources.getString(R.string.config_file);
        String strUserPhotoKey = resources.getString(R.string.user_photo_file);

        SharedPreferences sharedPreferences = getSharedPreferences(strFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = sharedPreferences.edit();
        // Records just the file name; initUserPhoto resolves it through CacheInfoMgr on the next
        // launch.
        editor.putString(strUserPhotoKey, tempName);
        editor.apply();
        Log.i("zlq-newphoto-local-", tempName);
    }

    /**
     * Every file-chooser request from the page goes to the gallery picker; the camera path starts
     * only from checkAndRequestPermission.
     */
    private void doPhotoChooser() {
        choosePhoto();
    }

    private boolean canOpenCamera() {
        return true;
    }

    private void choosePhoto() {
        try {
            // ACTION_PICK with an image type opens the gallery; cancelling returns a null Intent,
            // which onActivityResult answers with null.
            Intent openPhotoIntent = new Intent(Intent.ACTION_PICK);
            openPhotoIntent.setType("image/*");
            startActivityForResult(openPhotoIntent, PHOTO_REQUEST_GALLERY);
        } catch (Exception e) {
            e.printStackTrace();
            sendUriToWebView(null);
        }
    }

    private void takePhoto() {
        String status = Environment.getExternalStorageState();
        // Returns without starting an activity when storage is not mounted, leaving any pending
        // chooser callback unanswered.
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        try {
            Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (hasSdcard()) {
                tempFile = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);
                Uri thisUri;
                // From Android N on, a file URI cannot be handed to another app, so the capture
                // target is wrapped by FileProvider, using the package name as the authority.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    thisUri = FileProvider.getUriForFile(this, getPackageName(), tempFile);
                    intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intentFromCapture.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else
                    thisUri = Uri.fromFile(tempFile);
                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, thisUri);
            }
            startActivityForResult(intentFromCapture, PHOTO_REQUEST_CAREMA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean NeedInterActionWeb(String urlstr) {
        // Matches by substring, so any URL that contains the save_userphoto_asp resource string is
        // intercepted, whatever its host or query.
        if (urlstr.contains(getResources().getString(R.string.save_userphoto_asp))) {
            Log.i("zl1-拦截保存图片url=", urlstr);
            return true;
        } else
            return false;
    }

    private void ProcInterActionWeb(WebView view, String url) {
        Log.i("zl1-服务器保存图片url=", url);
        // Sends the intercepted URL itself as a GET from the app, so any query parameters the page
        // built reach the server unchanged.
        DownLoad_Link_String(url);
    }

    private void notifyImageSaveFail() {
        new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("网络或服务器问题，保存图片失败！")
                .setPositiveButton("知道了", null)
                .show();
    }

    private void notifyImageSaveOK() {
        // Puts result=ok on the launching Intent and sets result code 16, so the caller can tell a
        // completed upload apart from a back press.
        Intent intent = this.getIntent();
        intent.putExtra("result", "ok");
        this.setResult(16, intent);
        // A first upload earns 100 points and shows a dialog that cannot be dismissed except by
        // OK, which finishes the activity; a repeat upload just finishes.
        if (!bIsRegitedPhoto) { //--完成奖励
            calcUserScoreToConfig(100);
            String strMsg = " 奖励积分： " + Integer.toString(100) + "，上传完成！  ";
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage(strMsg)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UploadPhotoActivity_bak.this.finish();
                        }
                    })
                    .show();
        } else
            this.finish();
    }

    private void DownLoad_Link_String(final String strUrl) {
        final String strRequestUrl = strUrl;
        // A plain thread keeps the blocking execute call off the main thread; its outcome is
        // passed back only as a handler message.
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder thisBuilder = new OkHttpClient.Builder();
                // Connect and read each give up after 15 seconds, which surfaces as an IOException
                // and then a NOK message.
                thisBuilder.connectTimeout(15, TimeUnit.SECONDS);
                thisBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient okHttpClient = thisBuilder.build();
                Request.Builder builder = new Request.Builder();
                Request request = builder.get().url(strRequestUrl).build();
                Call call = okHttpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // The body is read and trimmed here on the worker thread, so the handler
                        // only receives a String.
                        String strResult = response.body().string().trim();
                        if (mh_ProcessHandler != null) {
                            Message thismsg = mh_ProcessHandler.obtainMessage();
                            thismsg.what = MSG_SAVEIMG_OK;
                            thismsg.obj = strResult;
                            mh_ProcessHandler.sendMessage(thismsg);
                        }
                    } else {
                        // The body of an unsuccessful response is never read, so closing the
                        // response releases its connection.
                        response.close();
                        if (mh_ProcessHandler != null)
                            mh_ProcessHandler.sendEmptyMessage(MSG_SAVEIMG_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_ProcessHandler != null)
                        mh_ProcessHandler.sendEmptyMessage(MSG_SAVEIMG_NOK);
                }
            }
        }.start();
    }

    private void createHTMLView() {
        // The WebView is built only if the provider hook ran without an exception. On any failure
        // wv_showInfo stays null and the container is hidden, which onCreate turns into an error
        // dialog.
        if (CanWebViewHook()) {
            try {
                wv_showInfo = new WebView(this);
                webViewContainer.addView(wv_showInfo);
                ViewGroup.LayoutParams vLp = wv_showInfo.getLayoutParams();
                // Layout params exist only after addView, so the size is set after the view is
                // attached, filling the FrameLayout.
                vLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                vLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wv_showInfo.setLayoutParams(vLp);
                // A color of 0 makes the WebView background transparent, so the layout behind it
                // shows through until the page paints.
                wv_showInfo.setBackgroundColor(0);

                initWebViewSettings();
            } catch (Exception e) {
                e.printStackTrace();
                wv_showInfo = null;
                webViewContainer.setVisibility(View.GONE);
            }
        } else {
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }
    }

    private boolean CanWebViewHook() {
        try {
            hookWebView();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Creates the WebView provider instance through reflection if none exists yet
    public static void hookWebView() {
        // The internal names used below differ by release: API level 23 and up exposes
        // getProviderClass, level 22 exposes getFactoryClass, and lower levels are left alone.
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            // A provider already created by the framework is kept, so the reflective path runs
            // only before the first WebView in the process.
            if (sProviderInstance != null) {
                Log.d("hookWebView", "sProviderInstance isn't null");
                return;
            }

            Method getProviderClassMethod;
            if (sdkInt > 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.i("hookWebView", "Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            // The method is static, so the class object passed as the receiver is ignored and only
            // the returned provider class is used.
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
                delegateConstructor.setAccessible(true);
                // Builds a WebViewDelegate through its hidden no-argument constructor and passes
                // it to the provider's constructor, which takes the delegate.
                sProviderInstance = providerConstructor.newInstance(delegateConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                // Because the field is static, Field.set ignores its first argument and writes the
                // new provider into the class-level slot.
                field.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initWebViewSettings() {
        WebSettings webSettings = wv_showInfo.getSettings();
        // Wide viewport together with overview mode fits the whole page width on screen;
        // JavaScript is enabled for the page's upload form.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        wv_showInfo.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the save URL itself, because the
                // activity sends that request through OkHttp and handles the reply.
                if (NeedInterActionWeb(url)) {
                    ProcInterActionWeb(view, url);
                    return true;
                } else
                    return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Sub-resource failures such as images or scripts are ignored; only a failed main
                // page is replaced by the inline message.
                if (!request.isForMainFrame())
                    return;
                String strContent = "<html><body><h2>Connecting... failed! Please check network settings! <h2></body></html>";
                view.loadData(strContent, "text/html", "UTF-8");
                tv_load_tip.setVisibility(View.INVISIBLE);
            }
        });
        wv_showInfo.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress reaching 100 hides the loading tip; onReceivedError also hides it,
                // because a failed load may never reach 100.
                if (newProgress == 100) {
                    tv_load_tip.setVisibility(View.INVISIBLE);
                }
            }

            // These openFileChooser overloads are not in the public API, so they carry no
            // @Override; older WebView versions call them by name, and each stores the single-Uri
            // callback.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mFilePathCallback4 = uploadMsg;
                doPhotoChooser();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mFilePathCallback4 = uploadMsg;
                doPhotoChooser();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mFilePathCallback4 = uploadMsg;
                doPhotoChooser();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Returning true commits to calling filePathCallback exactly once, which
                // sendUriToWebView does with the chosen URI or with null.
                mFilePathCallback5 = filePathCallback;
                doPhotoChooser();
                return true;
            }
        });
    }
}
