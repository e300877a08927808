/*
 * Launches camera, gallery and crop activities for images and turns their results into file paths.
 * Camera and crop output goes to a fresh file under the external cache's branovel/Camera_temp
 * directory, and the last such file is kept in a static field so a result handler can reach it
 * through getTempFile. Camera and storage permissions are checked first; when missing they are
 * requested and the launch is skipped, so the caller must try again after the permission result.
 * Results return through onActivityResult with request codes 168 (camera), 169 (gallery) and 170
 * (crop).
 */
package com.branovel.branovel.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

public class FileUtils {

	/**
	 * Most recent file from createTempFile; getPathFromData falls back to it when a result carries
	 * no Intent.
	 */
	private static File tempFile;
	private static int cropWidth;
	private static int cropHeight;

	/**
	 * 获取拍照缓存目录
	 * @param ctx context
	 * @return file
	 */
	public static File getCameraTempDir(Context ctx) {
		File dir = new File(ctx.getExternalCacheDir().getPath() +"/branovel/Camera_temp/");
		return dir;
	}

	/**
	 * 获取拍照缓存文件
	 * @return file
	 */
	public static File getTempFile() {
		if (tempFile == null) {
			return null;
		} else {
			return tempFile;
		}
	}

	/**
	 * 创建临时文件
	 * @param createFile 是否创建文件
	 * @return file
	 */
	public synchronized static File createTempFile(boolean createFile,Activity activity) {
		// 新建拍照缓存目录
		File tempDir = getCameraTempDir(activity);
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		// 根据当前时间和随机数生成文件名称
		Random r = new Random();
		// Current millis plus a random int from 0 to 99999998 are joined before hashing, so two
		// calls in the same millisecond still differ unless the random values match.
		String fileName = new Date().getTime() + "branovel" + r.nextInt(99999999);
		fileName = HashUtil.hash(fileName);
		tempFile = new File(tempDir, fileName);
		// With createFile false only the path is set up and the camera or cropper writes the file;
		// a failed createNewFile is printed and the path is still returned.
		if (tempFile.exists() == false && createFile) {
			try {
				tempFile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return tempFile;
	}

	public static boolean checkCameraPermission(Activity ctx){
		// Below API 23 permissions are granted at install; on newer versions a request with code
		// 171 is sent, and false tells the caller to wait for onRequestPermissionsResult.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.CAMERA}, 171);
				return false;
			}else {
				return true;
			}
		}
		return true;
	}

	public static boolean checkStoragePermission(Activity ctx){
		// Same flow as the camera check, with request code 172.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 172);
				return false;
			}else {
				return true;
			}
		}
		return true;
	}


	/**
	 * 获取拍照文件
	 */
	public static File takePhoto(Activity activity){
		if(!checkCameraPermission(activity)){
			return null;
		}
		File file = createTempFile(false,activity);
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// FileProvider's authority here is the package name plus .provider, which must match
			// the provider the app declares.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity.getApplicationContext(), activity.getApplicationContext().getPackageName()+".provider", file));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivityForResult(intent, 168);
		} catch (ActivityNotFoundException anf) {
			Toast.makeText(activity, "拍照失败", Toast.LENGTH_LONG).show();
		}
		// The file is returned even when no camera app exists, and it stays empty until the camera
		// writes it.
		return file;
	}

	/**
	 * 获取相册图片
	 */
	public static void pickImage(Activity activity) {
		if(!checkStoragePermission(activity)){
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			activity.startActivityForResult(intent, 169);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 裁剪图片方法实现
	 * @param activity activity
	 * @param uri uri
	 * @return file
	 */
	public static File cropImage(Activity activity, Uri uri) {
		File file = createTempFile(false,activity);
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", true);
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// 这个属性是设置剪切的图片的宽高
			intent.putExtra("outputX", cropWidth != 0 ? cropWidth : 200);
			intent.putExtra("outputY", cropHeight != 0 ? cropHeight : 200);

			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			// return-data false sends the cropped image to the EXTRA_OUTPUT file instead of the
			// result Intent.
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			activity.startActivityForResult(intent, 170);
		} catch (Exception e) {
			Log.e("PhotoUtil", "?\u00fc?:" + e.toString());
		}
		return file;
	}

	/**
	 * 获取图片路径
	 * @param activity activity
	 * @param data intent
	 * @return str
	 */
	public static String getImagePath(Activity activity,Intent data) {
		String path = "";
		if(RomUtil.isMiui()){
			path = getPathFromContentUri(activity, data);
		}else {
			path = getPathFromData(activity, data);
		}
		return path;
	}

	/**
	 * 获取图片路径
	 * @param activity activity
	 * @param data intent
	 * @return str
	 */
	public static String getPathFromData(Activity activity, Intent data) {
		String path = "";
		// A camera result written to EXTRA_OUTPUT can come back with a null Intent, so the path is
		// taken from the last temp file.
		if (data == null) {
			return FileUtils.getTempFile().toString();
		}
		Uri dataUri = data.getData();
		Uri uri = null;
		if (dataUri == null) {
			uri = Uri.parse(data.getAction());
		} else {
			uri = dataUri;
		}
		String[] img = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.managedQuery(uri, img, null, null, null);
		int _data_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// An empty cursor leaves the path as an empty string.
		if (cursor.moveToFirst()) {
			path = cursor.getString(_data_index);
		}
		return path;
	}

	private static String getPathFromContentUri(Activity activity,Intent data){
		Uri uri = data.getData();
		String path = "";
		String scheme = uri.getScheme();
		// content URIs are read through the _data column, file URIs give their path directly, and
		// any other scheme returns an empty string; the cursor is closed in finally even if
		// reading fails.
		if ("content".equals(scheme)) {
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			Cursor cursor = activity.getContentResolver().query(uri, filePathColumn, null, null, null);
			try {
				cursor.moveToFirst();
				path = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
			} finally {
				cursor.close();
			}
		} else if ("file".equals(scheme)) {
			path = uri.getPath();
		}
		return path;
	}
}
