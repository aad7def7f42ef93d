/*
 * Shows saved lighting scenes in a three-column grid and lets the user apply, create, rename, edit
 * or delete them for the lamps passed in the fragment arguments. loadScenes reads scenes from
 * SceneDao, sorts them by creation time, seeds three asset-backed defaults on a first run with an
 * empty store, and appends an empty SceneBean as the trailing add tile. A new scene passes through
 * several activity results: an image is picked or photographed, cropped into temp1.jpg, stored as
 * the scene bitmap, named in a dialog, then opened in SceneActivity. It is saved only if
 * SceneActivity returns isSave. Applying a scene sends BLE commands per device address, with the
 * builder chosen by the shared deviceType field.
 */
package com.Welrerio.LEDBluetoothV2;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.Common.AppPreferences;
import com.Welrerio.LEDBluetoothV2.Data.SceneBean;
import com.Welrerio.LEDBluetoothV2.Data.SceneDao;
import com.Welrerio.LEDBluetoothV2.Data.SceneLampBean;
import com.Welrerio.LEDBluetoothV2.Data.SceneLampDao;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.Welrerio.LEDBluetoothV2.adapter.SceneAdapter;
import com.lanlevio.util.ImageUtils;
import com.easyinno.meshblelight.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import smb.android.controls.SMBActivityBase;
import smb.android.controls.SMBFragmentActivity;

public class SceneFragment extends BaseActivityFragment {
	private GridView sceneGrid;
	private LinearLayout rootLayout;
	
	/**
	 * Ids from the "DeviceUniIDs" argument, forwarded to SceneActivity; deviceIds holds the same
	 * ids as an array for the apply loop.
	 */
	private ArrayList<String> deviceUniIdList;
	private SceneAdapter adapter;
	/**
	 * Shared with the adapter, so adapter positions index straight into it; loadScenes adds the
	 * add-tile placeholder as its last element.
	 */
	private ArrayList<SceneBean> scenes;
	
	/**
	 * Carries the scene being created across the image pick, crop, naming and SceneActivity round
	 * trips; startNewScene replaces it and a non-saving SceneActivity result clears it.
	 */
	private SceneBean editingScene; // new scene for edit

	String[] deviceIds;
	/**
	 * Selects the ProtocolCodec builder in applyColor and applyBrightness; it stays 0 without
	 * arguments, and neither method sends anything for 0.
	 */
	int deviceType;

	Context context;
	SceneFragment self = this;

	private boolean enabled = true;
	
	/**
	 * Long press on a real scene opens a sheet whose codes 1, 2 and 3 map to rename, edit and
	 * delete; a tap or long press on the add tile starts a new scene, and a tap on a real scene
	 * applies it.
	 */
	SceneAdapter.SceneActionListener adapterListener = new SceneAdapter.SceneActionListener() {
		
		@Override
		public void onSceneLongClick(final int position, boolean isAdd) {
			if (!isAdd) {
				ArrayList<NamedValue> actions = new ArrayList<NamedValue>();
				actions.add(new NamedValue(1, getString(R.string.txt_Rename)));
				actions.add(new NamedValue(2, getString(R.string.txt_Edit)));
				actions.add(new NamedValue(3, getString(R.string.txt_delete)));
				// position is final so the sheet callback can still use it after show returns; it
				// indexes the list as it was at the long press.
				ActionSheet actionSheet = new ActionSheet(context) {
					@Override
					public void onItemSelected(int index, NamedValue item) {
						if (item.value == 1) { // Rename
							renameScene(position);
						} else if (item.value == 2) { // Edit
							editScene(position);
						} else if (item.value == 3) { // Delete
							deleteScene(position);
						}
					}
				};
				actionSheet.setItems(actions);
				actionSheet.show(rootLayout);
			} else {
				startNewScene();
			}
		}
		
		@Override
		public void onSceneClick(int position, boolean isAdd) {		
			if (isAdd) {
				startNewScene();
			} else {
				applySceneState(position);
			}
		}

	};


	@TargetApi(Build.VERSION_CODES.M)
	private void pickImageFromGallery(){
		LEDControlTabFragmentActivityBase activity = (LEDControlTabFragmentActivityBase) self.getActivity();
		if(!activity.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			activity.requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, self.getActivity().getString(R.string.permission_store2), 113, new LEDControlTabFragmentActivityBase.PermissionCallback() {
				@Override
				public void onPermissionResult(boolean ret) {
					if(ret){
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						SceneFragment.this.startActivityForResult(intent, 25);
					}
				}
			});
		}else{
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			this.startActivityForResult(intent, 25);
		}
	}

	/**
	 * Launches the camera with its output directed to temp.jpg on external storage under request
	 * code 2, asking for CAMERA first with code 111; a refusal shows the permission text as a
	 * toast.
	 */
	private void takePhoto() {
		LEDControlTabFragmentActivityBase activity = (LEDControlTabFragmentActivityBase) self.getActivity();
		if(!activity.hasPermission(android.Manifest.permission.CAMERA)){
			activity.requestPermission(android.Manifest.permission.CAMERA, self.getActivity().getString(R.string.permission_camere), 111, new LEDControlTabFragmentActivityBase.PermissionCallback() {
				@Override
				public void onPermissionResult(boolean ret) {
					if(ret){
						Uri imageUri = Uri.fromFile(new File(Environment
								.getExternalStorageDirectory(), "temp.jpg"));
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						// 启动拍照,并保存到临时文件
						startActivityForResult(intent, 2);
					}else{
						Toast.makeText(SceneFragment.this.getActivity(), SceneFragment.this.getActivity().getString(R.string.permission_camere), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}else{
			Uri imageUri = Uri.fromFile(new File(Environment
					.getExternalStorageDirectory(), "temp.jpg"));
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			// 启动拍照,并保存到临时文件
			this.startActivityForResult(intent, 2);
		}


	}

	/**
	 * Rebuilds the list and a new adapter on each call, so rename, delete and save all reload
	 * through here; scenes are ordered oldest first.
	 */
	private void loadScenes() {
		SceneDao sceneDao = new SceneDao(context);
		scenes = sceneDao.getAllScenes();
		if(scenes == null) scenes = new ArrayList<SceneBean>();

		if (scenes.size() > 0) {
			Collections.sort(scenes, new Comparator<SceneBean>() {
				public int compare(SceneBean lhs, SceneBean rhs) {
					return lhs.getCreateTime().compareTo(rhs.getCreateTime());
				}
			});
		} else {
			// Seeding is keyed on the "LEDSceneFragment" first-run flag and clears it only after
			// the three defaults are saved, so unmounted storage leaves the flag set and seeding
			// is tried again on a later load.
			if(AppPreferences.getInstance().isFirstRunFlag("LEDSceneFragment")){
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					File files = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
					if(files == null){
						Toast.makeText(context, context.getText(R.string.scene_notStorage), Toast.LENGTH_SHORT).show();
						return;
					}
					AssetManager am = context.getAssets();
					SceneBean sceneBean = new SceneBean();
					sceneBean.setUniId(UUID.randomUUID().toString());
					sceneBean.setColor(Color.WHITE);
					sceneBean.setName(getString(R.string.text_Coral));
					// The defaults take create times from successive clock reads; equal times keep
					// insertion order because Collections.sort is stable.
					sceneBean.setCreateTime(new Date(System.currentTimeMillis()));
					scenes.add(sceneBean);
					Bitmap bmp = null;
					try {
						bmp = BitmapFactory.decodeStream(am.open("scene1.jpg"));
						// The bitmap is stored under the scene's uniId, the same key deleteBitmap
						// uses; if the asset cannot be opened, the scene is still saved without an
						// image.
						AppPreferences.getInstance().saveBitmap(sceneBean.getUniId(), bmp, files);
					} catch (IOException e) {
						e.printStackTrace();
					}

					sceneBean = new SceneBean();
					sceneBean.setUniId(UUID.randomUUID().toString());
					sceneBean.setColor(Color.YELLOW);
					sceneBean.setName(getString(R.string.text_Dusk));
					sceneBean.setCreateTime(new Date(System.currentTimeMillis()));
					scenes.add(sceneBean);
					try {
						bmp = BitmapFactory.decodeStream(am.open("scene2.jpg"));
						AppPreferences.getInstance().saveBitmap(sceneBean.getUniId(), bmp, files);
					} catch (IOException e) {
						e.printStackTrace();
					}

					sceneBean = new SceneBean();
					sceneBean.setUniId(UUID.randomUUID().toString());
					sceneBean.setColor(Color.BLUE);
					sceneBean.setName(getString(R.string.text_Steppe));
					sceneBean.setCreateTime(new Date(System.currentTimeMillis()));
					scenes.add(sceneBean);
					try {
						bmp = BitmapFactory.decodeStream(am.open("scene3.jpg"));
						AppPreferences.getInstance().saveBitmap(sceneBean.getUniId(), bmp, files);
					} catch (IOException e) {
						e.printStackTrace();
					}
					sceneDao.saveScene(scenes.get(0));
					sceneDao.saveScene(scenes.get(1));
					sceneDao.saveScene(scenes.get(2));
					AppPreferences.getInstance().setFirstRunFlag("LEDSceneFragment", false);
				}else{
					Toast.makeText(context, context.getText(R.string.scene_notStorage), Toast.LENGTH_SHORT).show();
				}
			}
		}
		// The empty bean backs the add tile, so the list holds the real scenes plus one.
		scenes.add(new SceneBean()); // add for place "add img"
		adapter = new SceneAdapter(context, adapterListener, scenes);
		sceneGrid.setAdapter(adapter);
	}
	
	/**
	 * Sheet code 2 means gallery and 1 means camera; both paths write temp files to external
	 * storage, so the menu is offered only when it is mounted.
	 */
	private void showSceneSourceMenu() {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			ArrayList<NamedValue> actions = new ArrayList<NamedValue>();
			actions.add(new NamedValue(2, (String)this.context.getText(R.string.scene_profiles_selectedepot)));
			actions.add(new NamedValue(1, (String)this.context.getText(R.string.scene_profiles_selectecamera)));
			ActionSheet actionSheet = new ActionSheet(context) {
				@Override
				public void onItemSelected(int index, NamedValue item) {
					if (item.value == 2) {// "Picture from Gallery"
						pickImageFromGallery();
					} else if (item.value == 1) {
						// Take Photo
						takePhoto();
					}
				}
			};
			actionSheet.setItems(actions);
			actionSheet.show(rootLayout);
		}else{
			Toast.makeText(context, context.getText(R.string.scene_notStorage), Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * The id is made before an image is chosen because the bitmap is stored under it before the
	 * scene row exists; white is the fallback colour applySceneState uses for lamps with no saved
	 * record.
	 */
	private void startNewScene() {
		editingScene = new SceneBean();
		editingScene.setUniId(UUID.randomUUID().toString());
		editingScene.setColor(Color.WHITE);
		showSceneSourceMenu();
	}

	/**
	 * Splits the colour into 0..255 channels, e.g. Color.YELLOW gives r=255, g=255, b=0; type 68
	 * sends the RGBW command with white 0 and mask 0xF0.
	 */
	private void applyColor(int color, String address) {
		int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
		if (deviceType == 3) {
			byte[] data = ProtocolCodec.buildColorCommand(r, g, b);
			BleManager.getInstance().sendCommand(address, data);
		} else if(deviceType == 20 || deviceType == 21 || deviceType == 52 || deviceType == 245 || deviceType == 36 || deviceType == 22) {
			byte[] data = ProtocolCodec.buildTripleCommand(r, g, b);
			BleManager.getInstance().sendCommand(address, data);
		} else if (deviceType == 68) {
			byte[] data = ProtocolCodec.buildRgbwCommand(r, g, b, 0, (byte) 0xF0);
			BleManager.getInstance().sendCommand(address, data);
		}
	}
	
	/**
	 * The stored brightness is passed unscaled; types 2, 18, 34 and 50 share the brightness
	 * command, and type 68 sets only the white channel with mask 0x0F.
	 */
	private void applyBrightness(int brightness, String address) {
		if (deviceType == 4) {
			byte[] data = ProtocolCodec.buildEffectCommand(0, 0, 0, brightness);
			BleManager.getInstance().sendCommand(address, data);
		} else if (deviceType == 20 || deviceType == 21 || deviceType == 52 || deviceType == 245 || deviceType == 36 || deviceType == 22) {
			byte[] data = ProtocolCodec.buildWhiteCommand(brightness);
			BleManager.getInstance().sendCommand(address, data);
		} else if (deviceType == 2 || deviceType == 18) {
			byte[] data = ProtocolCodec.buildBrightnessCommand(brightness, 0);
			BleManager.getInstance().sendCommand(address, data);
		} else if (deviceType == 34 || deviceType == 50) {
			byte[] data = ProtocolCodec.buildBrightnessCommand(brightness, 0);
			BleManager.getInstance().sendCommand(address, data);
		} else if (deviceType == 68) {
			byte[] data = ProtocolCodec.buildRgbwCommand(0, 0, 0, brightness, (byte) 0x0F);
			BleManager.getInstance().sendCommand(address, data);
		}
	}
	
	
	private void initViews(View view) {
		sceneGrid = (GridView)view.findViewById(R.id.fragment_scene_gridView1);
		rootLayout = (LinearLayout)view.findViewById(R.id.fragment_scene_layoutRoot);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Each column gets a third of the screen width, e.g. 1080 px gives 360 px columns.
		int width = metrics.widthPixels / 3;
		sceneGrid.setColumnWidth(width);
	}

	/**
	 * Each device is looked up in SceneLampDao for this scene: mode 1 sends its colour, mode 2 its
	 * brightness, and any other mode sends nothing. A device with no record gets the scene's own
	 * colour.
	 */
	private void applySceneState(int position) {
		SceneLampDao dao = new SceneLampDao(context);
		for (String address : deviceIds) {
			SceneLampBean sceneLamp = dao.findLamp(scenes.get(position).getUniId(), address);
			if (sceneLamp != null) {
				if (sceneLamp.getMode() == 1) { // color
					applyColor(sceneLamp.getColor(), address);
				} else if (sceneLamp.getMode() == 2) { // white(brightness)
					applyBrightness(sceneLamp.getBrightness(), address);
				}
			} else {
				applyColor(scenes.get(position).getColor(), address);
			}
		}
	}

	/**
	 * The dialog is prefilled with the current name; the text is saved as typed, and the reload
	 * shows it in the grid.
	 */
	private void renameScene(final int position) {
		((SMBFragmentActivity)self.getActivity()).showInputDialog("Rename", "",
				scenes.get(position).getName(), new SMBActivityBase.StringInputListener() {
					@Override
					public void onInput(String text) {
						SceneBean sceneBean = scenes.get(position);
						sceneBean.setName(text);
						new SceneDao(context).saveScene(sceneBean);
						loadScenes();
					}
				});
	}
	
	/**
	 * The scene row, its bitmap and its per-lamp settings are all keyed by uniId; all three reads
	 * happen before loadScenes replaces the list.
	 */
	private void deleteScene(int position) {
		new SceneDao(context).deleteScene(scenes.get(position).getUniId());

		File files = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

		AppPreferences.getInstance().deleteBitmap(scenes.get(position).getUniId(), files);
		new SceneLampDao(context).deleteLampsForScene(scenes.get(position).getUniId());
		
		loadScenes();
	}
	
	/**
	 * Opens an existing scene in SceneActivity under request code 3; the grid reloads only if that
	 * activity returns result code 3 with isBackgroundBitmapChange set.
	 */
	private void editScene(int position) {
		Intent intent = new Intent(context, SceneActivity.class);
		intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIdList);
		intent.putExtra("SceneUniId", scenes.get(position).getUniId());
		intent.putExtra("SceneName", scenes.get(position).getName());
		intent.putExtra("DeviceType", deviceType);
		startActivityForResult(intent, 3);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, final Bundle bundle) {
    	View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_scene, null);
    	context = this.getActivity();

		if(this.getArguments() != null){
			deviceUniIdList = this.getArguments().getStringArrayList("DeviceUniIDs");
			deviceIds = new String[deviceUniIdList.size()];
			deviceIds = deviceUniIdList.toArray(deviceIds);
			deviceType = this.getArguments().getInt("DeviceType");
		}

		initViews(view);
		
		loadScenes();
		
		return view;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (requestCode == 1) {
			final File file = new File(Environment
					.getExternalStorageDirectory(), "temp.jpg");

			Uri imageUri = Uri.fromFile(file);

			try {
				// 读取照片，使用ContentProvider通过URI获取
				Bitmap bitmap = BitmapFactory
						.decodeStream(context.getContentResolver()
								.openInputStream(imageUri));

				// The temp file is removed once decoded; the bitmap is kept under the editing
				// scene's id.
				file.delete();
				File files = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

				AppPreferences.getInstance().saveBitmap(editingScene.getUniId(), bitmap, files);

				Intent intent = new Intent(context, SceneActivity.class);
				intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIdList);
				intent.putExtra("SceneUniId", editingScene.getUniId());
				intent.putExtra("SceneName", editingScene.getName());
				intent.putExtra("DeviceType", deviceType);
				this.startActivityForResult(intent, 4);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else if (requestCode == 2 && resultCode == android.app.Activity.RESULT_OK) { // camera
			File outImgFile = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");

			Uri outImgURI = Uri.fromFile(new File(Environment
					.getExternalStorageDirectory(), "temp.jpg"));

			Uri cropImageUri = Uri.fromFile(outImgFile);

			Intent cropIntent = ImageUtils.createCropIntent(outImgURI, cropImageUri);
			
			this.startActivityForResult(cropIntent, 5);
		} else if (requestCode == 3 && resultCode == 3) {
			boolean isBgBitmapChanged = result.getBooleanExtra("isBackgroundBitmapChange", false);
			if (isBgBitmapChanged) {
				loadScenes();
			}
		} else if (requestCode == 4 && result != null) {
			if (result.getBooleanExtra("isSave", false)) {
				// Stamping the time at save puts the new scene after the existing ones in the
				// sorted grid.
				editingScene.setCreateTime(new Date(System.currentTimeMillis()));
				new SceneDao(context).saveScene(editingScene);
				loadScenes();
			} else {
				File files = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				// On a discard, the bitmap stored earlier under this id is removed along with the
				// pending scene.
				AppPreferences.getInstance().deleteBitmap(editingScene.getUniId(), files);
				editingScene = null;
			}
		} else if (requestCode == 5) {
			// temp.jpg exists only after the camera path, so it is checked first; the cropped
			// temp1.jpg is deleted after decoding.
			final File file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
			if(file.exists()){
				file.delete();
			}
			final File imgFile = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");

			Uri imageUri = Uri.fromFile(imgFile);

			try {
				// 读取照片，使用ContentProvider通过URI获取
				Bitmap bitmap = BitmapFactory
						.decodeStream(context.getContentResolver()
								.openInputStream(imageUri));

				imgFile.delete();
				File files = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

				AppPreferences.getInstance().saveBitmap(editingScene.getUniId(), bitmap, files);

				showNameDialog((String)context.getText(R.string.scene_createScene)
						, (String)context.getText(R.string.scene_SceneName)
						, (String)context.getText(R.string.scene_newScene));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}else if(requestCode == 25 && result != null){
			Uri dataUri = result.getData();
			String[] filePathColumn = {
					MediaStore.Images.Media.DATA
			};
			// The gallery returns a content URI; the DATA column gives a file path for the crop.
			// With no row or column the path is null and nothing happens.
			Cursor cursor = context.getContentResolver().query(dataUri,filePathColumn,null,null,null);
			if(cursor != null){
				boolean found = cursor.moveToFirst();
				int column = cursor.getColumnIndex(filePathColumn[0]);
				String path = found && column >= 0 ? cursor.getString(column) : null;
				cursor.close();
				if(path != null) {
					Uri data = Uri.fromFile(new File(path));
					File outImgFile = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");
					Uri cropImageUri = Uri.fromFile(outImgFile);
					Intent cropIntent = ImageUtils.createCropIntent(data, cropImageUri);
					this.startActivityForResult(cropIntent, 5);
				}
			}
		}
	}
	
	/**
	 * Confirm stores the typed name and opens SceneActivity under request code 4. Cancel only
	 * dismisses the dialog, leaving editingScene and its stored bitmap as they are.
	 */
	public void showNameDialog(String title, String prompt, String defaultValue) {
		final EditText input = new EditText(context);
		input.setText(defaultValue != null ? defaultValue: "");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(prompt);
		builder.setView(input);
		builder.setPositiveButton(R.string.str_confirm,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				editingScene.setName(input.getText().toString());
				Intent intent = new Intent(context, SceneActivity.class);
				intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIdList);
				intent.putExtra("SceneUniId", editingScene.getUniId());
				intent.putExtra("SceneName", editingScene.getName());
				intent.putExtra("DeviceType", deviceType);
				startActivityForResult(intent, 4);
			}
		});
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
