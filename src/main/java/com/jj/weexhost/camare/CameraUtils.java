/*
 * Launches the system camera so it writes a photo into a new file in the app's external cache. It
 * then turns that file into an upright, resized Bitmap, and can save a Bitmap back as a JPEG.
 * openCamera creates the target file and returns its absolute path, which the caller must keep
 * until the camera activity returns to requestCode. That path is then passed to getScaleBitmap,
 * whose result can be written with saveBitmap2File. No state is kept between calls.
 */
package com.jj.weexhost.camare;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.jj.weexhost.tool.AppFileUtils;
import com.jj.weexhost.tool.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p>
 * 类说明：调用摄像头
 */


public class CameraUtils {
    private static final int REQUEST_CAMERA = 1;

    public static String openCamera(Activity activity,int requestCode) {
        /**打开相机*/
            File file=AppFileUtils.getExternalCacheDir(activity,"camera_pic");
            // Null tells the caller no photo can be taken, because the cache folder or the empty
            // image file could not be created; the camera is not started in that case.
            if(file==null){
                return null;
            }
            // The time stamp keeps file names apart between shots. The file exists before the
            // camera runs, so the camera writes into a file that is already there.
            String imgFileName="img_"+ TimeUtils.getCurTime()+".jpg";
            File fileImage=AppFileUtils.createNewFile(file,imgFileName);
            if(fileImage==null){return null;}
            String imgFileUrl=fileImage.getAbsolutePath();
            //设置Action，这是一个照相的Action
            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intentCamera.addCategory(Intent.CATEGORY_DEFAULT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //大于7.0时
                String authorityStr="com.jj.app.ywt";
                try {
                    // The provider authority is read from the activity's meta-data key
                    // camareAuthority. The fixed default above stays in use only if the activity
                    // can't be found.
                    ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo (activity.getComponentName(), PackageManager.GET_META_DATA);
                    authorityStr=activityInfo.metaData.getString ("camareAuthority"); } catch (PackageManager.NameNotFoundException e) { e.printStackTrace();
                }
                Uri imageUri = FileProvider.getUriForFile(activity, authorityStr, fileImage);
                // Read and write are also granted explicitly on the URI to one fixed package name,
                // besides the flags added to the intent below.
                activity.grantUriPermission("com.jj.app.ywt", imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.grantUriPermission("com.jj.app.ywt", imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                activity.startActivityForResult(intentCamera, requestCode); return imgFileUrl;
            } else { //7.0以下
                // 设置系统相机拍摄照片完成后图片文件的存放地址
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileImage));
                activity.startActivityForResult(intentCamera, requestCode);
                return imgFileUrl;
            }
    }


/**
 * 按EXIF信息纠正图片方向并缩放
 **/
public static Bitmap getScaleBitmap(String imgFileUrl,double width,double height) {
    // A failed EXIF read leaves degree at 0, and so does any orientation other than the three
    // plain rotations (normal, flipped or transposed). In those cases the image is only scaled.
    int degree=0;
    try {
            // 从指定路径下读取图片，并获取其EXIF信息
            ExifInterface exifInterface = new ExifInterface(imgFileUrl);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Log.d("图片的旋转信息", String.valueOf(orientation));
        switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: //在EXIF 中顺时针旋转90
                    degree=90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180: //在EXIF 中顺时针旋转180
                    degree=180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270: //在EXIF 中顺时针旋转270
                    degree=270;
                    break;
            }
        } catch(IOException e) {
                e.printStackTrace();
        }

        BitmapFactory.Options BitmapOptions = new BitmapFactory.Options();
        BitmapOptions.inJustDecodeBounds = false;
        // The file is decoded at full size. A missing or undecodable file gives null, and the
        // method then returns null.
        Bitmap bitmap = BitmapFactory.decodeFile (imgFileUrl);
        BitmapOptions.inJustDecodeBounds=false;

        if(null==bitmap){return null;}
        int mWidth=bitmap.getWidth();
        int mHeight=bitmap.getHeight();
        float x=0;
        float y=0;
        //图片长宽压缩判定
        if(mWidth<=mHeight){
            x=(float) (width/mWidth);
            y=(float) (height/mHeight); }else
            {
            x=(float) (height/mWidth);
            y=(float) (width/mHeight); }
            Matrix matrix=new Matrix();
            // Rotation comes first and scaling after it, so x and y act on the already rotated
            // axes. createBitmap with filter true builds the result, and the full-size source is
            // then recycled.
            matrix.postRotate(degree);
        Log.d("长宽对比","原始宽"+mWidth+"原始长"+mHeight+"缩放宽"+x+"缩放长"+y+"旋转角度"+degree);
        matrix.postScale(x,y);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap,0,0,mWidth,mHeight,matrix,true);
        //回收原始bitmap
            bitmap.recycle();
            return newBitmap;
}

    /**
     * 将bitmap文件写入本地
     * @param bitmap
     * @param pathName
     */
    public static File saveBitmap2File(Bitmap bitmap, String pathName)
    {
        // Missing parent folders are created first. The mkdirs result isn't checked, so a failure
        // there surfaces as the IOException below.
        File file = new File(pathName);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try
        {
                FileOutputStream fos = new FileOutputStream(file);
                // The bitmap is written as JPEG at quality 90. An IOException is printed and the
                // same File is still returned, so the return value alone does not show whether the
                // write succeeded.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace(); }
return file; }

}
