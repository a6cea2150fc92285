/*
 * Shows the signed-in user's profile from UserData and opens editors for name, sex and area, or
 * replaces the avatar. onStart refreshes the fields and also splits UserData.area into
 * CityData.lastPprovince and CityData.lastArea, which the area editor reads. A new avatar comes
 * from the camera (request 1, written to saveDir) or the gallery (request 2, resolved to a file
 * path). Both routes end in postHeadAsync, which uploads the file at saveDir as multipart, stores
 * the returned path in UserData.headPhoto and reloads the image. saveDir is kept in the instance
 * state so the camera result still finds its file if the activity is recreated meanwhile.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.CityData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.BottomPubClass;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.NewCircleImageView;
import com.brimeria.hbc.tools.PostPartsBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInformation extends Activity{

	RelativeLayout information_back,rl_name,rl_sex,rl_address,rl_head;
	TextView information_account,information_name,information_address,information_sex;
	NewCircleImageView information_head;
	/**
	 * Path of the image to upload: set before the camera starts, or after a gallery pick decodes.
	 * It is read on the background thread in postHeadAsync.
	 */
	String saveDir;
	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the pending camera path after recreation; without it a request 1 result would
		// have no file to look for.
		if (savedInstanceState != null) {
			saveDir = savedInstanceState.getString("saveDir");
		}
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.user_information);
		//底部按钮
				BottomPubClass bottompub = new BottomPubClass(this,
						(ImageView) findViewById(R.id.bottom_img1),
						(ImageView) findViewById(R.id.bottom_img2),
						(ImageView) findViewById(R.id.bottom_img3),
						(TextView) findViewById(R.id.bottom_tv1),
						(TextView) findViewById(R.id.bottom_tv2),
						(TextView) findViewById(R.id.bottom_tv3),
						(RelativeLayout) findViewById(R.id.bottom_rl1),
						(RelativeLayout) findViewById(R.id.bottom_rl2),
						(RelativeLayout) findViewById(R.id.bottom_rl3), 3);
				bottompub.doFunc();

				
				information_back = (RelativeLayout) findViewById(R.id.information_back);
				information_head = (NewCircleImageView) findViewById(R.id.information_head);
				information_name = (TextView) findViewById(R.id.information_name);
				information_address = (TextView) findViewById(R.id.information_address);
				information_sex = (TextView) findViewById(R.id.information_sex);
				information_account = (TextView) findViewById(R.id.information_account);
				rl_name = (RelativeLayout) findViewById(R.id.rl_name);
				rl_sex = (RelativeLayout) findViewById(R.id.rl_sex);
				rl_address = (RelativeLayout) findViewById(R.id.rl_address);
				rl_head = (RelativeLayout) findViewById(R.id.rl_head);
				
				// The avatar URL is service_url followed by the relative path in
				// UserData.headPhoto.
				String url = getString(R.string.service_url)+UserData.headPhoto;
				Glide.with(getApplicationContext()).load(url).into(information_head);
				
				information_back.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						// Back opens UserActivity as a new screen rather than finishing this one.
						Intent intent = new Intent(UserInformation.this,UserActivity.class);
						startActivity(intent);
					}
					
				});
				
				rl_name.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(UserInformation.this,UserModifyName.class);
						startActivity(intent);
					}
					
				});
				
				rl_sex.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(UserInformation.this,UserModifySex.class);
						startActivity(intent);
						}
					
				});
				
				rl_address.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(UserInformation.this,UserModifyArea.class);
						startActivity(intent);
					}
					
				});
				
				rl_head.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showChoose();
					}
				});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("saveDir", saveDir);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Skips the load when no photo path is known, leaving whatever the view already shows.
		if(!UserData.headPhoto.isEmpty()){
			String url = getString(R.string.service_url)+UserData.headPhoto;
			Glide.with(getApplicationContext()).load(url).into(information_head);
		}
		information_name.setText(UserData.name);
		information_address.setText(UserData.area);
		// Splits on a single space: "P C" gives lastPprovince "P" and lastArea "C". An empty area
		// gives [""], so lastPprovince becomes "" and lastArea keeps its old value.
		String address[] = UserData.area.split(" ");
		CityData.lastPprovince = address[0];
		// 地区可能为空或不含城市部分
		if (address.length > 1) {
			CityData.lastArea = address[1];
		}
		
		information_account.setText(UserData.userName);
		
		// Only the exact string "false" shows 女; anything else, including an empty string, shows
		// 男.
		if(UserData.sex.equals("false")){
			information_sex.setText("女");
		}else{
			information_sex.setText("男");
		}
	}
	
/**
 * 选择获取图片地址拍照或者相册选择导入
 */
	private void showChoose(){
		// The item order must match the switch below: index 0 is the camera and index 1 is the
		// gallery.
		CharSequence[] items = { "拍照", "本地" }; // 创建一个以对话框的形式显示选择头像的对话框 
		new AlertDialog.Builder(UserInformation.this)
				.setTitle("请选择操作")
				.setAdapter(
						new ArrayAdapter<CharSequence>(UserInformation.this,
								android.R.layout.select_dialog_item, items),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									// The camera route needs mounted external storage, because the
									// photo is written there under CloudTree.
									if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
										Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										//按照指定的名字和路径创建文件
										SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddssSSS");
										// The name is "MT" plus the formatted time plus ".jpg".
										String file_name = "MT" + sdf.format(new Date()) + ".jpg";
										String root_path = Environment.getExternalStorageDirectory() + "/CloudTree/";
										File root_dir = new File(root_path);
										if (!root_dir.exists()) {
											root_dir.mkdir();
										}
										
										saveDir = root_path + file_name;
										//指定特定的uri路径。
										camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(saveDir)));
										startActivityForResult(camera_intent, 1);
									}else{
										Toast.makeText(UserInformation.this, "没有SD卡", Toast.LENGTH_LONG).show();
									}
									break;
								case 1:
									Intent intent = new Intent();
									/* 开启Pictures画面Type设定为image */
									intent.setType("image/*");
									/* 使用Intent.ACTION_GET_CONTENT这个Action */
									intent.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(intent, 2);
									break;
								}
							}
						}).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery result: the chosen image is resolved to a file path before anything is uploaded.
		if (requestCode == 2) {
			if (data != null) {
				Bitmap bmp = null;
				// The returned path is opened and decoded only to check that it yields an image;
				// the file itself is what gets uploaded, not this bitmap.
				String imagePath = new Function().getBitmapFromAndroidUrl(this, data, 300, 300);
				try {
					FileInputStream fileInputStream = new FileInputStream(imagePath);
					bmp = BitmapFactory.decodeStream(fileInputStream);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bmp != null) {
					// saveDir changes only after a successful decode, so a failed pick leaves the
					// earlier path untouched.
					saveDir = imagePath;
					startProgressDialog();
					postHeadAsync postHeadTask = new postHeadAsync();
					postHeadTask.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		}
		
		else if (requestCode == 1) {
			// Camera result: if no file was written at saveDir, nothing is uploaded.
			try {
				File file = new File(saveDir);
				if(file.exists()){
					
					Function.CutImage(saveDir, saveDir, 300.0f, 300.0f);
					FileInputStream fileInputStream = new FileInputStream(saveDir);
					Bitmap bmp = BitmapFactory.decodeStream(fileInputStream);
					if (bmp != null) {
						startProgressDialog();
						postHeadAsync postHeadTask = new postHeadAsync();
						postHeadTask.executeOnExecutor(Executors.newCachedThreadPool());
						}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		// The superclass is called last for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//上传文件
		public String postFile(File file, String uid, String url) {
			PostMethod filePost;
			// 实例化HttpClient
			HttpClient client = new HttpClient();
			filePost = new PostMethod(url);
			String responseString = "";
			try {

				PostPartsBuilder builder = new PostPartsBuilder();
				Part[] parts = builder.setUid(uid).setFileData(file).generateParams();

				filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost
						.getParams()));

				int status = client.executeMethod(filePost);
				if (status == HttpStatus.SC_OK) {
					responseString = filePost.getResponseBodyAsString();
				} else {
					responseString = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// 释放连接
				filePost.releaseConnection();
			}
			return responseString;
		}
		//提交提示框
		private void startProgressDialog() {
			// The dialog is reused while it exists; stopProgressDialog nulls it, so the next call
			// creates a fresh one.
			if (progressDialog == null) {
				progressDialog = CustomProgressDialog.createDialog(this);
				progressDialog.setMessage("提交中...");
			}
			progressDialog.show();
		}
		
		private void stopProgressDialog() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		
		class postHeadAsync extends AsyncTask<String, Integer, String> {

			@Override
			protected String doInBackground(String... params) {

				String url = getString(R.string.service_url)
						+ "/Home/Avatars";
				String data = postFile(new File(saveDir), UserData.id, url);
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				stopProgressDialog();

				// Empty means the upload threw or returned a status other than 200.
				if (result.isEmpty()) {
					Function.showToast(UserInformation.this);
				} else {

					// 解析接收到的json值
					try {
						JSONObject jsonObject = new JSONObject(result);
						// Obj is the new relative avatar path. If it is missing, the JSONException
						// leaves UserData.headPhoto unchanged.
						String Obj = jsonObject.getString("Obj");
						
						UserData.headPhoto = Obj;
						
						String url = getString(R.string.service_url)
								+ Obj;
						Glide.with(getApplicationContext()).load(url).into(information_head);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
}
