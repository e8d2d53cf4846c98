/*
 * Lets the user choose a new head image from the gallery or the camera and passes it through the
 * system crop activity, which writes a square 100x100 JPEG to a file. The decoded result is shown
 * in the round image view and kept in theLastSelHeadBmp. Upload then runs in two network steps: a
 * multipart POST of the image, whose JSON msg field is sent with the user id as a GET request, and
 * that second reply decides success. Background network results reach the UI only as Handler
 * messages, and the handler ignores them once the activity is destroyed. On final success the
 * image is saved locally, its file name is stored in preferences, a first-time upload adds reward
 * score, and the activity finishes.
 */
package com.zalvorix.liquan.engcorner;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;
import com.zalvorix.liquan.engcorner.circleimgview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class UploadPhotoActivity extends AppCompatActivity implements  View.OnClickListener
{

    /**
     * Request codes given to startActivityForResult; onActivityResult branches on them, so the
     * three values must stay distinct.
     */
    private static final int PHOTO_REQUEST_CAREMA = 1;// 拍照
    private static final int PHOTO_REQUEST_GALLERY = 2;// 相册
    private static final int PHOTO_REQUEST_CUT = 3;// 裁剪
    private ImageButton ibtn_selphoto_back;
    private Button btn_selphoto_back;
    private Button btn_upload;
    private Button btn_selimg;
    private TextView tv_load_tip;
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;

    private CircleImageView img_sel_photo;//头像控件
    /**
     * Null until a crop result decodes, and reset to null when decoding throws; the upload button
     * refuses to post while it is null.
     */
    private Bitmap theLastSelHeadBmp;//最后结果头像
    private ViewGroup webViewContainer;//webView容器
    /**
     * Created in onCreate; OkHttp callbacks and the save thread post result messages here so that
     * view and dialog work runs on the main thread.
     */
    private Handler mh_ProcessHandler;//消息
    /**
     * True from onCreate until onDestroy; the handler drops every message once it is false, so no
     * dialog is shown on a destroyed activity.
     */
    private boolean mb_isActivityRun;//是否在运行

    /**
     * Set by initUserPhoto to true only when a stored head image file still exists; it decides
     * whether an upload earns reward score.
     */
    private boolean bIsRegitedPhoto;
    /**
     * file: URI under the external storage root that crop() asks the crop activity to write to;
     * the crop branch of onActivityResult reads it back.
     */
    private Uri m_uritempFile;
    /**
     * Camera output file created by takePhoto; the camera result branch crops it and the crop
     * branch deletes it.
     */
    private File tempFile;


    /*
    *   Android6.0之后权限检查
    */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission()
    {
        // Only permissions not yet granted are collected, so the system prompt asks for just
        // those.
        List<String> lackedPermission = new ArrayList<String>();
        if (!(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED))
        {
            lackedPermission.add(Manifest.permission.CAMERA);
        }

        if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
        {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // 权限都已经有了，就直接拍照
        if (lackedPermission.size() == 0)
        {
            takePhoto();
        }
        else {
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            // 1021 is the request code that onRequestPermissionsResult checks before it opens the
            // camera.
            requestPermissions(requestPermissions, 1021);
        }
    }

    /**
     * Returns false as soon as one entry is PERMISSION_DENIED; an empty array also returns true.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults)
    {
        for (int grantResult : grantResults)
        {
            if (grantResult == PackageManager.PERMISSION_DENIED)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera opens only for the request from checkAndRequestPermission and only when every
        // requested permission was granted; a partial denial does nothing.
        if (requestCode == 1021 && hasAllPermissionsGranted(grantResults))
        {
            takePhoto();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Three-stage flow: a gallery or camera result is passed to crop(), and the crop result is
        // decoded into theLastSelHeadBmp and shown.
        ContentResolver contentReslover;
        //相册选择
        if (requestCode == PHOTO_REQUEST_GALLERY && resultCode == Activity.RESULT_OK)
        {
            if (data != null) {
                try {
                    // The gallery returns the chosen image's URI in getData, and crop() uses it
                    // unchanged.
                    Uri uri = data.getData();
                    crop(uri);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }
        //拍照
        else if (requestCode == PHOTO_REQUEST_CAREMA && resultCode == Activity.RESULT_OK)
        {
            try {
                if (hasSdcard()) {
                    // The camera wrote into tempFile through EXTRA_OUTPUT, so data is not read
                    // here; if the file is missing, nothing is cropped.
                    if (tempFile != null && tempFile.exists())
                    {
                        crop(Uri.fromFile(tempFile));
                    }
                } else {
                    Toast.makeText(UploadPhotoActivity.this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //裁剪
        else if (requestCode == PHOTO_REQUEST_CUT && resultCode == Activity.RESULT_OK)
        {
            try {
                contentReslover = this.getContentResolver();
                // crop() set return-data to false, so the image is not in the result intent and
                // has to be read from the file it named in EXTRA_OUTPUT.
                InputStream cropInput = contentReslover.openInputStream(m_uritempFile);
                theLastSelHeadBmp = BitmapFactory.decodeStream(cropInput);
                if (cropInput != null) cropInput.close();
                img_sel_photo.setImageBitmap(theLastSelHeadBmp);
            }catch (Exception e)
            {
                e.printStackTrace();
                // After a failure the selection is cleared, so the upload button reports that no
                // image is chosen instead of sending an earlier one.
                theLastSelHeadBmp = null;
            }
            //刪除临时文件
            try {
                if (tempFile != null) {
                    // tempFile and m_uritempFile both name PHOTO_FILE_NAME in the storage root, so
                    // when tempFile is set this removes the crop output as well as the camera
                    // shot.
                    tempFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds nAddScore to the stored score only when no head image was registered and returns the
     * new total; otherwise preferences are untouched and nAddScore itself is returned. Example:
     * stored 30 and nAddScore 10 gives 40, which is written and returned; if a photo was
     * registered it returns 10.
     */
    private int calcUserScoreToConfig(int nAddScore)
    {

        Resources res = this.getResources();
        SharedPreferences sharedPreferences = getSharedPreferences(res.getString(R.string.config_file), Context.MODE_PRIVATE);
        int nUserScore = 0;
        //首次上传头像才累加奖励积分
        if ( !bIsRegitedPhoto )
        {
            String strKey = res.getString(R.string.user_score_key);
            nUserScore = sharedPreferences.getInt(strKey, 0);
            nUserScore += nAddScore;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(strKey, nUserScore);
            editor.apply();
        }else{
            nUserScore = nAddScore;
        }
        return nUserScore;
    }


    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * in memory; get() returns null once it has been collected.
     */
    private static class UpLoadPhotoHandler extends Handler {
        private final WeakReference<UploadPhotoActivity> mActivity;

        public UpLoadPhotoHandler(UploadPhotoActivity activity)
        {
            mActivity = new WeakReference<UploadPhotoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            UploadPhotoActivity activity = mActivity.get();
            if (activity!=null && activity.mb_isActivityRun)
            {
                String strInfo;
                switch (msg.what)
                {
                    //网络相关错误
                    case MSG_POSTIMG_NOK:
                    // Either network step failed: restore the buttons and hide the loading view,
                    // then show the failure dialog.
                    case MSG_SAVEIMG_NOK:
                        activity.endUpLoad();
                        activity.notifyImageSaveFail();
                        break;
                    //网络提交成功
                    case MSG_POSTIMG_OK:
                        // The image POST succeeded; msg.obj holds the server's msg field, which is
                        // sent on as the filepath parameter while the loading view stays visible.
                        activity.tv_load_tip.setText("上传完成，正在更新...");
                        strInfo = (String) msg.obj;
                        activity.doUploadUserHeadImgInfo(strInfo);
                        break;
                    //服务器保存地址成功
                    case MSG_SAVEIMG_OK:
                        activity.endUpLoad();
                        strInfo = (String) msg.obj;
                        Log.i("engcorner-保存图片结果=", strInfo);
                        // The save reply counts as success whenever its trimmed body contains the
                        // substring "success" anywhere.
                        if (strInfo.contains("success"))
                        {
                            activity.notifyImageSaveOK();
                        }else{
                            activity.notifyImageSaveFail();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Message what codes; each one is handled in UpLoadPhotoHandler.handleMessage, and they must
     * differ from each other.
     */
    private static final int MSG_POSTIMG_NOK = 1710;
    private static final int MSG_POSTIMG_OK = 1810;

    private static final int MSG_SAVEIMG_NOK = 1717;
    private static final int MSG_SAVEIMG_OK = 1818;



    /**
     * One shared name for the camera shot and the crop output, both kept in the external storage
     * root.
     */
    private static final String PHOTO_FILE_NAME = "entemp_photo.jpg";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadphoto);
        // Must be true before any upload starts, because the handler ignores every message while
        // it is false.
        mb_isActivityRun = true;
        mh_ProcessHandler = new UpLoadPhotoHandler(this);
        theLastSelHeadBmp = null;
        // init has to run first, because initUserPhoto has Glide load into img_sel_photo, which
        // init looks up.
        init();
        initUserPhoto();
    }

    @Override
    protected void onDestroy()
    {
        mb_isActivityRun = false;
        super.onDestroy();
    }


    private void init()
    {
        tv_load_tip = (TextView) findViewById(R.id.tv_load_tip);
        ibtn_selphoto_back = (ImageButton)findViewById(R.id.ibtn_selphoto_back);
        btn_selphoto_back =  (Button) findViewById(R.id.btn_selphoto_back);
        img_sel_photo = (CircleImageView) findViewById(R.id.img_sel_photo);
        webViewContainer = (ViewGroup) findViewById(R.id.selphoto_web_container);
        btn_upload =  (Button) findViewById(R.id.btn_upload);
        btn_selimg =  (Button) findViewById(R.id.btn_selimg);
        tv_load_tip = (TextView) findViewById(R.id.tv_load_tip);
        gifImageView = (GifImageView) findViewById(R.id.gifImageView);

        ibtn_selphoto_back.setOnClickListener(this);
        btn_selphoto_back.setOnClickListener(this);
        btn_upload.setOnClickListener(this);
        btn_selimg.setOnClickListener(this);
        img_sel_photo.setOnClickListener(this);
    }

    private void initUserPhoto()
    {
        String strPhotoName;
        String localPhotoFilePath;
        Resources res = this.getResources();
        SharedPreferences sharedPreferences = getSharedPreferences(res.getString(R.string.config_file), Context.MODE_PRIVATE);
        // The empty default means no head image has been saved yet.
        strPhotoName = sharedPreferences.getString(res.getString(R.string.user_photo_file), "");

        if (strPhotoName!=null && strPhotoName.trim().length()>0)
        {
            // The stored name is resolved to a path through CacheInfoMgr; if the name is blank or
            // the file is gone, the bunny drawable is shown and bIsRegitedPhoto stays false.
            localPhotoFilePath = CacheInfoMgr.Instance().getSystemDBFilePath(this,strPhotoName);
            if ( CacheInfoMgr.Instance().isFileExist(localPhotoFilePath) )
            {
                bIsRegitedPhoto = true;
                Glide.with(this)
                        .load(localPhotoFilePath)
                        .asBitmap()
                        .fitCenter()
                        .into(img_sel_photo);
            }else{
                bIsRegitedPhoto = false;
                Glide.with(this)
                        .load(R.drawable.bunny)
                        .asBitmap()
                        .fitCenter()
                        .into(img_sel_photo);
            }
        }else{
            bIsRegitedPhoto = false;
            Glide.with(this)
                    .load(R.drawable.bunny)
                    .asBitmap()
                    .fitCenter()
                    .into(img_sel_photo);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Handles the two back controls, image selection and upload; any other id, such as the
        // head image view, matches no case and does nothing.
        switch (view.getId() )
        {
            case R.id.ibtn_selphoto_back:
            case R.id.btn_selphoto_back:
                finish();
                break;
            case R.id.btn_selimg:
                doPhotoChooser();
                break;
            case R.id.btn_upload:
                // Upload needs a decoded crop result; otherwise only the tip text changes.
                if ( theLastSelHeadBmp!=null )
                {
                    doPostImage(theLastSelHeadBmp);
                }else{
                    tv_load_tip.setText("头像图片未选择！");
                }
                break;
        }
    }

    /**
     * Undoes startUpLoad: stops the animation if it is running, hides the loading views and
     * enables both buttons again. It runs on every failure path and before the success dialog.
     */
    private void endUpLoad()
    {
        if ( gifDrawable!=null )
        {
            if ( gifDrawable.isRunning())
            {
                gifDrawable.stop();
            }
        }
        gifImageView.setVisibility(View.INVISIBLE);
        tv_load_tip.setVisibility(View.INVISIBLE);
        btn_upload.setEnabled(true);
        btn_selimg.setEnabled(true);
    }

    /**
     * The first call builds the GifDrawable from loading0; later calls restart it if endUpLoad
     * stopped it. Disabling both buttons stops a second upload or a new selection while requests
     * are in flight.
     */
    private void startUpLoad()
    {
        try
        {
            if( gifDrawable==null)
            {
                gifDrawable = new GifDrawable(getResources(), R.drawable.loading0);
                gifImageView.setImageDrawable(gifDrawable);
            }else{
                if (!gifDrawable.isRunning()) gifDrawable.start();
            }
            gifImageView.setVisibility(View.VISIBLE);
            tv_load_tip.setVisibility(View.VISIBLE);
            tv_load_tip.setText("正在努力上传头像......");
            btn_upload.setEnabled(false);
            btn_selimg.setEnabled(false);
        }catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, "stop gif failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount or any other state returns false.
     */
    private boolean hasSdcard()
    {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the system crop action on uri with aspect ratio 1:1 and a 100x100 JPEG written to
     * m_uritempFile, not returned in the intent. If no activity handles the action, the exception
     * is printed and the flow stops.
     */
    private void crop(Uri uri)
    {
        try {
            // 裁剪图片意图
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
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Rebuilt on each call, but it always resolves to the same path in the external
            // storage root.
            m_uritempFile = Uri.parse("file:" + Environment.getExternalStorageDirectory().getPath() + '/' + PHOTO_FILE_NAME);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uritempFile);
            startActivityForResult(intent, PHOTO_REQUEST_CUT);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Writes bmp as a JPEG at quality 90 under app_photo_exstore in external storage and registers
     * it with MediaStore. If registration gives a URI, the image is also copied to app storage
     * through saveImageToLocal; otherwise the method returns a file: URI of the written file, or
     * null when no file was written.
     */
    private Uri saveImageToGalleryAndToLocal(Context context, Bitmap bmp)
    {
        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_photo_exstore));
        if (!appDir.exists())
        {
            // mkdir creates only the last directory level, so the storage root must already exist.
            appDir.mkdir();
        }
        // The current time in milliseconds gives each saved image its own name, and
        // saveImageToLocal reuses that name.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try
        {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // 其次把文件插入到系统图库
        Uri uricreate = null;

        try {
            uricreate = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (uricreate != null)
        {
            saveImageToLocal(bmp, fileName);
        }else {
            if (file.exists())
            {
                uricreate = Uri.parse("file:" + file.getAbsolutePath());
            }
        }
        return uricreate;
    }

    /**
     * Same external JPEG write as saveImageToGalleryAndToLocal but without MediaStore.
     * saveImageToLocal still runs when the external write fails, so the app copy and the stored
     * name are updated anyway. A null bitmap returns at once.
     */
    private void saveImageToAppLocal(Bitmap bmp)
    {
        Bitmap bmpSave = bmp;
        if (bmpSave == null)
        {
            return;
        }

        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_photo_exstore));
        if (!appDir.exists())
        {
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try
        {
            FileOutputStream fos = new FileOutputStream(file);
            bmpSave.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        saveImageToLocal(bmpSave, fileName);
    }


    /**
     * Writes bmp at JPEG quality 100 to the path CacheInfoMgr gives for fileName, creating its
     * directory first. It then records fileName under user_photo_file so initUserPhoto finds it
     * next time, even if the file write failed.
     */
    private void saveImageToLocal(Bitmap bmp, String fileName)
    {
        String destPath = CacheInfoMgr.Instance().getSystemDBPath(this, fileName);

        File appDir2 = new File(destPath);
        if ( !appDir2.exists() || !appDir2.isDirectory())
        {
            // Runs when the directory is missing or the path is not a directory.
            appDir2.mkdir();
        }

        String destFileFullPath = CacheInfoMgr.Instance().getSystemDBFilePath(this, fileName);
        File file2 = new File(destFileFullPath);
        try
        {
            FileOutputStream fos2 = new FileOutputStream(file2);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos2);
            fos2.flush();
            fos2.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        //将新的照片名存到配置项中
        SharedPreferences.Editor editor = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE).edit();
        editor.putString(getResources().getString(R.string.user_photo_file), fileName);
        editor.apply();
        Log.i("engcorner-newphoto-local-", fileName);
    }

    /**
     *选择照片
     **/
    private void doPhotoChooser()
    {
        choosePhoto();
    }

    private void choosePhoto()
    {
        try {
            // Lets the user pick any image type; the result comes back under
            // PHOTO_REQUEST_GALLERY.
            Intent getAlbum = new Intent(Intent.ACTION_PICK);
            getAlbum.setType("image/*");
            startActivityForResult(getAlbum, PHOTO_REQUEST_GALLERY);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * On Android N and later the file is shared through FileProvider, with the package name as
     * authority, because passing file: URIs to other apps is not allowed there; older versions use
     * a plain file URI.
     */
    private void takePhoto()
    {
        // Returns silently when external storage is not mounted; hasSdcard below runs the same
        // check again.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        try
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (hasSdcard())
            {
                tempFile = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);
                Uri imageUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(this, getPackageName(), tempFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    imageUri = Uri.fromFile(tempFile);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            }
            startActivityForResult(intent, PHOTO_REQUEST_CAREMA);

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private boolean canOpenCamera()
    {
        return true;
    }

    /**
     * 将上传后的头像路径提交到服务器保存
     */

    private void doUploadUserHeadImgInfo(String strFilePath)
    {
        // Second upload step: a GET to save_imginfo_address with userid and filepath as query
        // parameters, and the reply comes back as MSG_SAVEIMG_OK or MSG_SAVEIMG_NOK. With no
        // stored user id no request is made, a dialog explains why and the loading view is
        // removed.
        String strUserId = UserInfoUtil.getUserNamefromLocal(this);
        if ( (strUserId!=null) && (strUserId.length()>0) )
        {
            DownLoad_Link_String(getResources().getString(R.string.save_imginfo_address)+"?userid="+strUserId+"&filepath="+strFilePath);
        }else{
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("用户账号ID信息为空，不能继续上传！")
                    .setPositiveButton("知道了", null).show();
            endUpLoad();
        }
    }

    private void notifyImageSaveFail()
    {
        // Shown for network errors, a bad upload reply and a save reply without "success"; it does
        // not close the activity.
        new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("网络或服务器问题，保存图片失败！")
                .setPositiveButton("知道了", null).show();
    }

    /**
     * Final step: saves the image locally, which updates user_photo_file, then hands result code
     * 16 with the extra result=ok back to the caller and finishes. A first-time upload first adds
     * NEW_PHOTO_SCORE and shows a dialog that cannot be cancelled; its OK button finishes the
     * activity.
     */
    private void notifyImageSaveOK()
    {
        //保存图片到应用本地来
        saveImageToAppLocal(theLastSelHeadBmp);
        Intent intent = getIntent();
        intent.putExtra("result","ok");
        setResult(16,intent);
        // bIsRegitedPhoto still holds the value from onCreate, so this check and the one in
        // calcUserScoreToConfig agree.
        if ( !bIsRegitedPhoto )
        {
            calcUserScoreToConfig(UserInfoUtil.NEW_PHOTO_SCORE);
            String strMsg = " 奖励积分： " + UserInfoUtil.NEW_PHOTO_SCORE + "，上传完成！  ";
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage(strMsg)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();

        }else{
            finish();
        }
    }

    private void doPostImage(@NonNull Bitmap selectedImgBmp)
    {
        if ( selectedImgBmp!=null )
        {
            // startUpLoad runs before the request is queued, so the buttons are already disabled
            // when a fast reply arrives.
            startUpLoad();
            postImage(selectedImgBmp);
        }
    }

    private void postImage( @NonNull Bitmap selectedImgBmp )
    {
        OkHttpClient client = new OkHttpClient();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The bitmap is compressed in memory at quality 100 and sent as form part "picture" with
        // the file name 1.jpg.
        selectedImgBmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("picture", "1.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), output.toByteArray()))

                .build();
        String urlbasic = getResources().getString(R.string.upload_photo_asp);
        Request request = new Request.Builder()
                .url(urlbasic)
                .post(requestBody)
                .build();

        // enqueue runs the callbacks on an OkHttp background thread, so they only send messages
        // and never touch views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if ( mh_ProcessHandler!=null )
                {
                    mh_ProcessHandler.sendEmptyMessage(MSG_POSTIMG_NOK);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    // The body must be JSON whose state equals "success" and whose msg is not
                    // empty; a missing key or a body that is not JSON throws JSONException, which
                    // is reported as failure.
                    JSONObject responseJson = new JSONObject(response.body().string());
                    String responseState = responseJson.getString("state");
                    String responseMsg = responseJson.getString("msg");
                    if ( (responseState!=null) && (responseState.equals("success"))
                            && (responseMsg!=null) && (responseMsg.length()>0) )
                    {
                        if (mh_ProcessHandler!=null)
                        {
                            Message msger = mh_ProcessHandler.obtainMessage();
                            msger.what = MSG_POSTIMG_OK;
                            msger.obj = responseMsg;
                            mh_ProcessHandler.sendMessage(msger);
                        }
                    }else{
                        if ( mh_ProcessHandler!=null )
                        {
                            mh_ProcessHandler.sendEmptyMessage(MSG_POSTIMG_NOK);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if ( mh_ProcessHandler!=null )
                    {
                        mh_ProcessHandler.sendEmptyMessage(MSG_POSTIMG_NOK);
                    }
                }

            }
        });
    }

    private void DownLoad_Link_String(String filePathUri)
    {
        // Held in a local variable so the anonymous thread can capture it.
        String strPathUrl = filePathUri;
        new Thread()
        {
            @Override
            public void run()
            {
                // A new client for each call, with 15-second connect and read timeouts; execute
                // blocks only this worker thread.
                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                httpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                httpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = httpBuilder.build();
                Request request = new Request.Builder().get().url(strPathUrl).build();
                Call call = client.newCall(request);

                try {
                    Response response = call.execute();
                    // isSuccessful covers codes 200 to 299; any other code closes the body and
                    // reports MSG_SAVEIMG_NOK.
                    if (response.isSuccessful())
                    {
                        String strResult = response.body().string().trim();
                        if ( mh_ProcessHandler!=null )
                        {
                            Message msger = mh_ProcessHandler.obtainMessage();
                            msger.what = MSG_SAVEIMG_OK;
                            msger.obj = strResult;
                            mh_ProcessHandler.sendMessage(msger);
                        }
                    }
                    else
                    {
                        response.body().close();
                        if ( mh_ProcessHandler!=null )
                        {
                            mh_ProcessHandler.sendEmptyMessage(MSG_SAVEIMG_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if ( mh_ProcessHandler!=null )
                    {
                        // Connection errors and timeouts are reported the same way as an
                        // unsuccessful status.
                        mh_ProcessHandler.sendEmptyMessage(MSG_SAVEIMG_NOK);
                    }
                }
            }
        }.start();
    }

}
