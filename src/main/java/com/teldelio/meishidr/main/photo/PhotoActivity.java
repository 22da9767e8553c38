/*
 * Lets the user take or pick a food photo, tag it with a cafe, a dish, an optional event tag and a
 * description, and save it for upload. A photo comes from a shared stream, the camera or a content
 * picker. Each path decodes it on a worker thread, crops the centre square, scales it to
 * PIC_FINAL_WIDTH, stores it in photoImage and then posts ensureUi to the UI thread to redraw.
 * Cafe, dish and event choices return through onActivityResult from picker screens and are kept in
 * fields that ensureUi and insertInfoSQL read. Confirming checks the local account on a worker
 * thread, then either opens login or writes the JPEG file and an infos row before starting
 * UploadService.
 */
package com.teldelio.meishidr.main.photo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.account.LoginActivity;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.teldelio.meishidr.main.UploadService;
import com.selvarix.meishitai.R;

import common.file.LocalFileAndDirectory;
import common.framework.ToastFactory;
import common.framework.activity.stat.StatActivity;
import common.framework.tabhost.HistoricalTabContentFactory;
import common.location.LocationFactory;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoActivity extends StatActivity {

    /**
     * Request code for the login screen. Because it equals 1 it also matches the source dialog id,
     * so showDialog(LOGIN) opens the photo source dialog.
     */
    private final static int LOGIN = 1;

    /**
     * Request code for a camera capture; its result is decoded from photoPath, or from the
     * returned thumbnail when no file was written.
     */
    private final static int CAMERA = 2;

    private final static int GALLERY = 3;

    /**
     * Request codes for the cafe, dish and event pickers; each RESULT_OK overwrites the matching
     * fields and redraws through ensureUi.
     */
    private final static int CAFE = 4;

    private final static int FOOD = 5;

    private final static int HUODONG = 6;

	/**
	 * Request codes passed when a share toggle needs login or binding; onActivityResult does not
	 * switch on them, and the toggle state is re-read from the account in onResume instead.
	 */
	private final static int SYNC_SINA = 7;

	private final static int SYNC_RENREN = 8;
	
	private final static int SYNC_LOGIN = 9;

    /**
     * Share toggles; their checked state at save time is passed to UploadService by doUpload.
     */
    private ToggleButton tbSina;

    private ToggleButton tbRenren;

    HistoricalTabContentFactory factory;

    String from;

    /**
     * Side length in pixels of the square photo that both decode paths produce, and the divisor
     * used to pick the subsampling factor.
     */
    float PIC_FINAL_WIDTH = HttpUrl.PIC_FINAL_WIDTH;

    /**
     * Builder for the source dialog, created once in onCreateDialog and reused by every later
     * create().
     */
    private AlertDialog.Builder dialog;

    /**
     * Target file for a camera capture, chosen when the camera option is tapped; reset to null
     * when the camera left no file or an empty one.
     */
    private String photoPath = null;

    private String cafeName = null;

    private String cafeId = null;

    private String foodName = null;

    private String foodId = null;

    /**
     * Coordinates kept as strings; they start from the LocationFactory defaults, are reset on each
     * new photo, are replaced by a cafe pick, and are saved unchanged in the infos row.
     */
    private String longitude = null;

    private String latitude = null;

    private String city = null;

    /**
     * Latest description text, copied by the TextWatcher so ensureUi can restore it and
     * insertInfoSQL can save it.
     */
    private String descriptionText = null;

    /**
     * Event tag from the starting intent or from the event picker; a blank tag is saved as an
     * empty string.
     */
    private String huodongTag = null;

    /**
     * Dish list from the starting intent, read only when a cafe extra is present, and forwarded to
     * the dish picker.
     */
    private String assingedFoods;

    /**
     * Cropped and scaled photo shown on screen and compressed on save; null means no photo is
     * ready, which blocks confirm and lets a cancelled source dialog close the screen.
     */
    Bitmap photoImage = null;

    String returnString = null;

    /**
     * Last worker thread started by a decode or by the account check; the shared cancel listener
     * interrupts it.
     */
    Thread thread = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.photo_activity2);
        huodongTag = getIntent().getStringExtra("huodong");
        ensureHeader();
        ensureFooter();
        // First draw wires the click listeners and loads a remembered cafe from preferences when
        // none is set yet.
        ensureUi();
        latitude = LocationFactory.getDefaultLat(PhotoActivity.this);
        longitude = LocationFactory.getDefaultLon(PhotoActivity.this);
        // A photo shared into this screen arrives as EXTRA_STREAM. A copy of the intent with that
        // Uri as its data lets readGalleryPic treat it like a picker result, and the source dialog
        // is then skipped.
        Uri sendUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (sendUri != null) {
            Intent localIntent = (Intent) getIntent().clone();
            localIntent.setData(sendUri);

            readGalleryPic(localIntent);
        } else
            showDialog(1);
        // Runs after ensureUi, so a cafe passed in the intent replaces any remembered cafe that
        // ensureUi has just loaded.
        ensureCafe();
		// Must run before onResume, whose ensureTBStatus uses tbSina and tbRenren.
		initToggleButton();
        from = getIntent().getStringExtra("from");
    }

    @Override
    protected void onResume() {
        super.onResume();
		ensureTBStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Recycles the held bitmap so its pixel memory is released along with the screen.
        clearImageView();
        super.onDestroy();
    }

    /**
     * Reads a cafe passed as a single extra in the form id,name. For example "12,Noodle House"
     * gives cafeId 12 and cafeName Noodle House. A value that splits into any other count of parts
     * leaves both fields unchanged. The cafe row is marked selected when the name is blank, and
     * assigned foods are read only when this extra exists.
     */
    private void ensureCafe() {
        Intent startIntent = getIntent();
        if (startIntent != null) {
            String info = getIntent().getStringExtra("cafe_id&cafe_name");
            if (info != null) {
                String[] idAndName = info.split(",");
                if (idAndName != null && idAndName.length == 2) {
                    cafeId = idAndName[0];
                    cafeName = idAndName[1];
                }
                TextView tvCafename = (TextView) PhotoActivity.this
                        .findViewById(R.id.cafe);
                tvCafename.setText(cafeName);
                if (StringFactory.isBlank(cafeName))
                    findViewById(R.id.cafe_layout).setSelected(true);
                assingedFoods = getIntent().getStringExtra("assigned_foods");
            }
        }
    }

    /**
     * Starts the next screen for a result. Only LOGIN is handled; its RESULT_OK comes back to
     * onActivityResult, which then uploads.
     */
    private void onNextActivity(int which) {
        Intent intent;
        switch (which) {
            case LOGIN:
                intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, LOGIN);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case LOGIN:
                if (resultCode == RESULT_OK) {
                    // A successful login goes straight to doUpload and skips the account check
                    // that led here.
                    doUpload();
                }
                break;
            case CAMERA:
                if (resultCode == RESULT_OK) {
                    // Recycles the previous photo first, so photoImage stays null until the worker
                    // finishes.
                    clearImageView();
                    final ProgressDialog progressDialog = ProgressDialog
                            .show(PhotoActivity.this,
                                    getString(R.string.waiting),
                                    getString(R.string.loading_image), true);
                    // Cancelling the progress dialog interrupts the worker through the shared
                    // listener.
                    progressDialog.setOnCancelListener(listener);
                    progressDialog.setCancelable(true);
                    Runnable initRunnable = new Runnable() {

                        public void run() {
                            // Coordinates are reset to the defaults for every new photo, which
                            // drops any cafe coordinates picked earlier.
                            latitude = LocationFactory.getDefaultLat(PhotoActivity.this);
                            longitude = LocationFactory.getDefaultLon(PhotoActivity.this);

                            // A capture that left no file or an empty file clears photoPath, so
                            // the branch below falls back to the thumbnail bitmap in the result
                            // extras.
                            if (!StringFactory.isBlank(photoPath)) {
                                File outputFile = new File(photoPath);
                                if (outputFile == null || !outputFile.exists() || outputFile.length() <= 0) {
                                    photoPath = null;
                                }
                            }
                            if (!StringFactory.isBlank(photoPath)) {
                                // Registers the saved capture with the media store. Coordinates
                                // are added only when both strings parse as doubles.
                                ContentValues values = new ContentValues(7);
                                String[] parts = photoPath.split("/");
                                String picName = parts[parts.length - 1];
                                values.put(Images.Media.TITLE, picName);
                                values.put(Images.Media.DISPLAY_NAME, picName);
                                values.put(Images.Media.DATE_TAKEN, System
                                        .currentTimeMillis());
                                values.put(Images.Media.MIME_TYPE,
                                        "image/jpeg");
                                values.put(Images.Media.ORIENTATION,
                                        0);
                                try {
                                    // A parse failure, including a null coordinate, is swallowed,
                                    // and the row is then registered without a location.
                                    double lat = Double
                                            .valueOf(latitude);
                                    double lon = Double
                                            .valueOf(longitude);
                                    values.put(
                                            Images.Media.LATITUDE, lat);
                                    values.put(
                                            Images.Media.LONGITUDE, lon);
                                } catch (Exception e) {
                                }
                                values.put(Images.Media.DATA, photoPath);
                                ContentResolver resolver = getContentResolver();
                                // 新系统不许写入_data，登记失败时照片照常使用
                                try {
                                    resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
                                } catch (Exception e) {
                                }
                                // decodeImage
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.outHeight = (int) PIC_FINAL_WIDTH;
                                // Two-pass decode. The bounds pass reads only the dimensions, and
                                // the shorter side divided by PIC_FINAL_WIDTH gives the
                                // subsampling factor. For example, a 4000x3000 photo with a target
                                // of 600 gives 3000/600 = 5. The decoder then uses a power of two
                                // at or below that factor, and any factor under 1 decodes at full
                                // size.
                                opts.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(photoPath, opts);
                                double ratio = 0d;
                                int srcWidth = opts.outWidth;
                                int srcHeight = opts.outHeight;
                                if (srcWidth > srcHeight) {
                                    ratio = srcHeight / PIC_FINAL_WIDTH;
                                } else {
                                    ratio = srcWidth / PIC_FINAL_WIDTH;
                                }
                                opts.inSampleSize = (int) ratio;
                                // The second pass decodes the pixels at the reduced size.
                                opts.inJustDecodeBounds = false;
                                photoImage = BitmapFactory.decodeFile(
                                        photoPath, opts);

                            } else {
                                try {
                                    // The thumbnail is used only when no file was written. A
                                    // missing extra leaves photoImage null, and the screen shows
                                    // no photo.
                                    photoImage = data
                                            .getExtras().getParcelable(
                                                    "data");
                                } catch (Exception e) {
                                }
                            }

                            if (photoImage != null) {
                                // crop
                                int width = photoImage.getWidth();
                                int height = photoImage.getHeight();

                                int cropWidth = width; // 裁切后所取的正方形区域边长
                                int retX = 0;
                                int retY = 0;
                                if (width > height) {
                                    cropWidth = height;
                                    retX = (width - height) / 2; // 基于原图，取正方形左上角x坐标
                                } else {
                                    retY = (height - width) / 2;
                                }
                                // Maps the square onto PIC_FINAL_WIDTH, for example 600/1200 =
                                // 0.5; createBitmap applies this scale together with the crop.
                                float scaleWidth = PIC_FINAL_WIDTH
                                        / cropWidth; // 缩放比例
                                // 围绕原地进行缩放
                                Matrix matrix = new Matrix();
                                matrix.postScale(scaleWidth, scaleWidth);
                                try {
                                    photoImage = Bitmap.createBitmap(
                                            photoImage, retX, retY, cropWidth,
                                            cropWidth, matrix, true);
                                } catch (OutOfMemoryError ome) {
                                    // On out-of-memory, the uncropped decoded bitmap stays in
                                    // photoImage and is shown as it is.
                                    ome.printStackTrace();
                                }
                            }
                            // cancel also runs the shared cancel listener, and at this point the
                            // worker is the current thread.
                            progressDialog.cancel();
                            // Views may be touched only on the UI thread, so the redraw is posted
                            // there.
                            PhotoActivity.this.runOnUiThread(new Runnable() {

                                public void run() {
                                    ensureUi();
                                }
                            });
                        }
                    };
                    thread = new Thread(null, initRunnable, "init");
                    thread.start();
                    // setResult runs as soon as the worker starts, not when decoding ends.
                    setResult(RESULT_OK);
                }
                break;
            case GALLERY:
                if (resultCode == RESULT_OK) {
                    // The picker result carries the chosen image Uri as its data.
                    readGalleryPic(data);
                }
                break;
            case CAFE:
                if (resultCode == RESULT_OK) {
                    // A new cafe clears the chosen dish, so a dish from the previous cafe is not
                    // kept, and takes over the cafe's coordinates.
                    cafeId = data.getExtras().getString("cafeId");
                    cafeName = data.getExtras().getString("cafeName");
                    foodId = null;
                    foodName = null;
                    latitude = data.getExtras().getString("lat");
                    longitude = data.getExtras().getString("lon");
                    ensureUi();
                }
                break;
            case FOOD:
                if (resultCode == RESULT_OK) {
                    foodId = data.getExtras().getString("foodId");
                    foodName = data.getExtras().getString("foodName");
                    ensureUi();
                }
                break;
            case HUODONG:
                if (resultCode == RESULT_OK) {
                    huodongTag = data.getExtras().getString("huodong");
                    ensureUi();
                }
                break;
        }
    }

    /**
     * Decodes an image Uri on a worker thread with the same bounds pass, subsampling, centre crop
     * and scale as the camera branch, then redraws on the UI thread. The stream is opened twice
     * because the bounds pass consumes the first one. Any exception while opening or decoding
     * leaves photoImage null, since clearImageView ran first.
     */
    private void readGalleryPic(final Intent data) {
        clearImageView();
        final ProgressDialog progressDialog = ProgressDialog
                .show(PhotoActivity.this, getString(R.string.waiting),
                        getString(R.string.loading_image), true);
        progressDialog.setOnCancelListener(listener);
        progressDialog.setCancelable(true);
        Runnable initRunnable = new Runnable() {

            public void run() {
                // Coordinates are reset to the defaults here, as in the camera branch.
                latitude = LocationFactory.getDefaultLat(PhotoActivity.this);
                longitude = LocationFactory.getDefaultLon(PhotoActivity.this);
                Uri uri = data.getData();
                try {
                    InputStream is = getContentResolver().openInputStream(uri);
                    // decodeImage
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.outHeight = (int) PIC_FINAL_WIDTH;
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, opts);
                    is.close();
                    double ratio = 0d;
                    int srcWidth = opts.outWidth;
                    int srcHeight = opts.outHeight;
                    if (srcWidth > srcHeight) {
                        ratio = srcHeight / PIC_FINAL_WIDTH;
                    } else {
                        ratio = srcWidth / PIC_FINAL_WIDTH;
                    }
                    opts.inSampleSize = (int) ratio;
                    opts.inJustDecodeBounds = false;
                    is = getContentResolver().openInputStream(uri);
                    photoImage = BitmapFactory.decodeStream(is, null, opts);
                    is.close();
                } catch (Exception e) {
                }
                if (photoImage != null) {
                    // crop
                    int width = photoImage.getWidth();
                    int height = photoImage.getHeight();
                    int cropWidth = width; // 裁切后所取的正方形区域边长
                    int retX = 0;
                    int retY = 0;
                    if (width > height) {
                        cropWidth = height;
                        retX = (width - height) / 2; // 基于原图，取正方形左上角x坐标
                    } else {
                        retY = (height - width) / 2;
                    }
                    float scaleWidth = PIC_FINAL_WIDTH / cropWidth; // 缩放比例
                    // 围绕原地进行缩放
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleWidth);
                    photoImage = Bitmap.createBitmap(photoImage, retX, retY,
                            cropWidth, cropWidth, matrix, true);
                }
                progressDialog.cancel();
                PhotoActivity.this.runOnUiThread(new Runnable() {

                    public void run() {
                        ensureUi();
                    }
                });
            }
        };
        thread = new Thread(null, initRunnable, "init");
        thread.start();
    }

	/**
	 * Mirrors the account's binding state into the toggles each time the screen resumes, so a
	 * binding completed in another screen shows on return. setChecked fires the listeners from
	 * initToggleButton whenever it changes the state.
	 */
	private void ensureTBStatus() {
		Account ab = AccountFactory.getAccountBean(PhotoActivity.this);
		System.out.println(ab.sinaAsynced() + "," + ab.renrenAsynced());
		tbSina.setChecked(ab.sinaAsynced());
		tbRenren.setChecked(ab.renrenAsynced());
	}
	
	/**
	 * Each toggle needs a logged-in account: with none, any change opens the login screen. Once
	 * logged in, switching on a service that is not yet bound opens the binding screen, with type
	 * naming the service. Switching off, or switching on a service that is already bound, changes
	 * only the toggle.
	 */
	private void initToggleButton() {
		tbSina = (ToggleButton) findViewById(R.id.tb_sina_sync);
		tbSina.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
                Account ab = AccountFactory
               .getAccountBean(PhotoActivity.this);
		        if (!ab.hasLogged()) {
		            Intent intent = new Intent(
		                    "android.intent.action.Login");
        			intent.setData(Uri.parse("msdata://login"));
		            PhotoActivity.this.startActivityForResult(intent,
		            		PhotoActivity.SYNC_LOGIN);
		        }else if (!ab.sinaAsynced() && isChecked) {
					Intent intent = new Intent(
							"android.intent.action.SinaAsync");
					intent.setData(Uri.parse("msdata://syncsina"));
					intent.putExtra("type","sina");
					PhotoActivity.this.startActivityForResult(intent,
							PhotoActivity.SYNC_SINA);
				}
			}
		});
		tbRenren = (ToggleButton) findViewById(R.id.tb_renren_sync);
		tbRenren.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
                Account ab = AccountFactory.getAccountBean(PhotoActivity.this);
		        if (!ab.hasLogged()) {
		            Intent intent = new Intent(
		                    "android.intent.action.Login");
        			intent.setData(Uri.parse("msdata://login"));
		            PhotoActivity.this.startActivityForResult(intent,
		            		PhotoActivity.SYNC_LOGIN);
		        }else if (!ab.renrenAsynced() && isChecked) {
					Intent intent = new Intent(
							"android.intent.action.SinaAsync");
					intent.setData(Uri.parse("msdata://syncrenren"));
					intent.putExtra("type","renren");
					PhotoActivity.this.startActivityForResult(intent,
							PhotoActivity.SYNC_SINA);
				}
			}
		});
	}
	
    /**
     * Builds the photo source dialog for id 1 only; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog2 = null;
        if (1 == id) {
            final CharSequence[] items = {getString(R.string.from_camera),
                    getString(R.string.from_gallery),
                    getString(R.string.cancel)};
            AlertDialog.Builder builder = null;
            // The builder, with its item and cancel listeners, is built once and cached in the
            // dialog field.
            if (dialog == null) {
                builder = new AlertDialog.Builder(this)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case 0:
                                        MobclickAgent.onEvent(PhotoActivity.this, "upload",
                                                "camera");
                                        // The camera writes to photoPath, a timestamped name such
                                        // as IMG_yyyyMMdd_HHmmss.jpg under the image directory.
                                        // return-data also asks for a thumbnail, which the CAMERA
                                        // branch uses when the file is missing.
                                        Intent intent = new Intent(
                                                MediaStore.ACTION_IMAGE_CAPTURE);
                                        intent.putExtra(
                                                MediaStore.EXTRA_VIDEO_QUALITY,
                                                1);
                                        String imageDir = LocalFileAndDirectory
                                                .getCurrentPath(HttpUrl.IMAGE_LOCATION);
                                        photoPath = imageDir + File.separator
                                                + "IMG_" + getNowData()
                                                + ".jpg";
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
                                                        photoPath)));
                                        intent.putExtra("return-data", true);
                                        startActivityForResult(intent, CAMERA);
                                        break;
                                    case 1:
                                        MobclickAgent.onEvent(PhotoActivity.this, "upload",
                                                "gallery");
                                        // Content picker for any image type, limited to openable
                                        // items that readGalleryPic can stream.
                                        intent = new Intent(
                                                Intent.ACTION_GET_CONTENT);
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                                        intent.setType("image/*");
                                        startActivityForResult(intent, GALLERY);
                                        break;
                                    case 2:
                                        MobclickAgent.onEvent(PhotoActivity.this, "upload",
                                                "cancel");
                                        // Cancelling fires the cancel listener below, which closes
                                        // the screen if no photo is loaded yet.
                                        dialog.cancel();
                                        break;
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                // With no photo loaded, leaving the dialog closes the screen; with
                                // a photo already shown, the form stays open.
                                if (photoImage == null)
                                    finish();
                            }
                        });

                dialog = builder;
            }
            dialog2 = dialog.create();
        }

        return dialog2;
    }

    /**
     * The back button closes the screen without saving anything.
     */
    private void ensureHeader() {
        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                MobclickAgent.onEvent(PhotoActivity.this, "upload", "cancel");
                finish();
            }
        });
    }

    private void ensureFooter() {
        Button confirm = (Button) findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {

            // Confirm first requires a cafe name and a dish name, then a photo. Blank coordinates
            // are refilled from the defaults and that tap ends there, so the upload starts on a
            // later tap. With coordinates present, it starts the account check.
            public void onClick(View v) {
                if (StringFactory.isBlank(cafeName) || StringFactory.isBlank(foodName)) {
                    ToastFactory.Toast(R.string.cafe_food_noempty,
                            PhotoActivity.this);
                    return;
                } else {
                    if (photoImage == null) {
                        ToastFactory.Toast(R.string.no_image,
                                PhotoActivity.this);
                        return;
                    }
                    if (StringFactory.isBlank(longitude) || StringFactory.isBlank(latitude)) {
                        latitude = LocationFactory.getDefaultLat(PhotoActivity.this);
                        longitude = LocationFactory
                                .getDefaultLon(PhotoActivity.this);
                    } else {
                        MobclickAgent.onEvent(PhotoActivity.this, "upload",
                                "confirm");
                        doAccount();
                    }
                }
            }
        });

    }

    private View.OnClickListener photoClick = new View.OnClickListener() {

        // Tapping the photo reopens the source dialog, since LOGIN equals the dialog id 1.
        public void onClick(View v) {
            MobclickAgent.onEvent(PhotoActivity.this, "upload", "photo");
            showDialog(LOGIN);
        }
    };

    /**
     * Opens the event picker with the current tag; the choice returns under HUODONG.
     */
    private View.OnClickListener huodongClick = new View.OnClickListener() {
        public void onClick(View v) {
            MobclickAgent.onEvent(PhotoActivity.this, "upload", "huodong");
            Intent intentHuodong = new Intent(PhotoActivity.this,
                    PhotoDetailHuodongsActivity.class);
            intentHuodong.putExtra("huodong", huodongTag);
            startActivityForResult(intentHuodong, PhotoActivity.HUODONG);
        }
    };

    /**
     * Opens the cafe picker with the current cafe and coordinates; the choice returns under CAFE.
     */
    private View.OnClickListener cafeClick = new View.OnClickListener() {
        public void onClick(View v) {
            MobclickAgent.onEvent(PhotoActivity.this, "upload", "cafe");
            Intent intentCafeName = new Intent(PhotoActivity.this,
                    PhotoDetailCafeNamesActivity.class);
            intentCafeName.putExtra("cafeId", cafeId);
            intentCafeName.putExtra("cafeName", cafeName);
            intentCafeName.putExtra("lon", longitude);
            intentCafeName.putExtra("lat", latitude);
            startActivityForResult(intentCafeName, CAFE);
        }

    };

    /**
     * Opens the dish picker with the current cafe and dish and the dish list from the starting
     * intent; the choice returns under FOOD.
     */
    private View.OnClickListener foodClick = new View.OnClickListener() {
        public void onClick(View v) {
            MobclickAgent.onEvent(PhotoActivity.this, "upload", "food");
            Intent intentFoodName = new Intent(PhotoActivity.this,
                    PhotoDetailFoodNamesActivity.class);
            intentFoodName.putExtra("cafeId", cafeId);
            Log.i("intentFoodName_cafeid", ""
                    + intentFoodName.getStringExtra("cafeId"));
            intentFoodName.putExtra("cafeName", cafeName);
            Log.i("intentFoodName", ""
                    + intentFoodName.getStringExtra("cafeName"));
            intentFoodName.putExtra("foodId", foodId);
            intentFoodName.putExtra("foodName", foodName);
            intentFoodName.putExtra("assinged_foods", assingedFoods);
            Log.i("food click", ""
                    + intentFoodName.getStringExtra("assinged_foods"));
            startActivityForResult(intentFoodName, PhotoActivity.FOOD);
        }
    };

    /**
     * Redraws the form from the fields and rewires the click listeners. It runs at start, after
     * each decode and after each picker result.
     */
    private void ensureUi() {
        LinearLayout cafe_layout = (LinearLayout) findViewById(R.id.cafe_layout);
        LinearLayout food_layout = (LinearLayout) findViewById(R.id.food_layout);

        TextView cafe = (TextView) PhotoActivity.this.findViewById(R.id.cafe);
        TextView food = (TextView) PhotoActivity.this.findViewById(R.id.food);
        final EditText description = (EditText) PhotoActivity.this
                .findViewById(R.id.description);
        ImageView photo = (ImageView) PhotoActivity.this
                .findViewById(R.id.photo);

        cafe_layout.setOnClickListener(cafeClick);
        food_layout.setOnClickListener(foodClick);
        findViewById(R.id.huodong_layout).setOnClickListener(huodongClick);
        photo.setOnClickListener(photoClick);
        
		// Copies the text on every change so descriptionText survives redraws; each ensureUi call
		// adds another such watcher.
		TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
                descriptionText = description.getText().toString();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		};
		description.addTextChangedListener(fieldValidatorTextWatcher);
        // A chosen cafe is remembered in the ACCOUNT preferences as pre_cafe and pre_cafe_id, so
        // the next photo starts with it.
        if (!StringFactory.isBlank(cafeName)) {
            SharedPreferences sp = getSharedPreferences(
                    "ACCOUNT", MODE_PRIVATE);
            sp.edit()
                    .putString("pre_cafe", cafeName)
                    .commit();
            sp.edit()
                    .putString("pre_cafe_id",
                            cafeId).commit();
            
            cafe.setText(cafeName);
            cafe_layout.setSelected(true);
        } else {
            // With no cafe chosen, the remembered one is loaded. The id is taken only when
            // non-blank. With nothing stored, cafeName becomes an empty string and the row is not
            // marked selected here.
            SharedPreferences sp = getSharedPreferences(
                    "ACCOUNT", MODE_PRIVATE);
            String preCafe = sp.getString(
                    "pre_cafe", "");
            String preCafeId = sp.getString(
                    "pre_cafe_id", "");
            cafe.setText(preCafe);
            cafeName = preCafe;
            if (!StringFactory.isBlank(preCafeId))
                cafeId = preCafeId;
            if(!StringFactory.isBlank(preCafe))
                cafe_layout.setSelected(true);
        }
        if (!StringFactory.isBlank(foodName)) {
            food.setText(foodName);
            
            food_layout.setSelected(true);
        } else {
            food.setText("");
            food_layout.setSelected(false);
        }
        // Restoring the text fires the watcher, which writes the same value back.
        if (!StringFactory.isBlank(descriptionText)) {
            description.setText(descriptionText);
        }
        if (photoImage != null) {
            photo.setImageBitmap(photoImage);
        } else {
            clearImageView();
        }

    }

    /**
     * Detaches the bitmap from the view before recycling it, so the view never draws a recycled
     * bitmap. The field is then set to null so later checks see no photo.
     */
    private void clearImageView() {
        ImageView photo = (ImageView) PhotoActivity.this
                .findViewById(R.id.photo);
        photo.setImageBitmap(null);
        if (photoImage != null) {
            photoImage.recycle();
            photoImage = null;
        }
    }
    /**
     * Checks the local account off the UI thread, then acts on the UI thread. A result of 1 or 2
     * uploads; -1 or -2 opens login, whose success uploads through onActivityResult; any other
     * value shows a network error toast.
     */
    private void doAccount() {

        final ProgressDialog progressDialog = ProgressDialog.show(
                PhotoActivity.this, getString(R.string.waiting),
                getString(R.string.checking_account), true);
        progressDialog.setOnCancelListener(listener);
        progressDialog.setCancelable(true);
        Runnable accountRunnable = new Runnable() {

            public void run() {
                final Integer checkLocalFlag = AccountFactory
                        .checkLocalAccount(PhotoActivity.this);

                Runnable accountEndRunnable = new Runnable() {

                    public void run() {
                        progressDialog.cancel();
                        if (1 == checkLocalFlag.intValue()
                                || 2 == checkLocalFlag.intValue()) {
                            doUpload();
                        } else if (-1 == checkLocalFlag.intValue()
                                || -2 == checkLocalFlag.intValue()) {
                            onNextActivity(LOGIN);
                        } else {
                            ToastFactory.Toast(R.string.error_net_upload,
                                    PhotoActivity.this);
                            return;
                        }
                    }
                };
                PhotoActivity.this.runOnUiThread(accountEndRunnable);
            }
        };
        thread = new Thread(null, accountRunnable, "account");
        thread.start();
    }

    /**
     * Falls back to default coordinates once more before saving. If saving fails the screen stays
     * with its photo; otherwise the toggle states are passed to UploadService and the screen closes.
     */
    private void doUpload() {
        if (StringFactory.isBlank(longitude) || StringFactory.isBlank(latitude)) {
            latitude = LocationFactory.getDefaultLat(PhotoActivity.this);
            longitude = LocationFactory.getDefaultLon(PhotoActivity.this);
        }
        if (!writeSDCardAndSQLite()) {
            ToastFactory.Toast(R.string.upload_failed, PhotoActivity.this);
            return;
        }
        Intent intent = new Intent(this, UploadService.class);
		// Toggle states are read from the views at save time, not from the account.
		boolean sync_sina = ((ToggleButton) PhotoActivity.this
		        .findViewById(R.id.tb_sina_sync)).isChecked();
		boolean sync_renren = ((ToggleButton) PhotoActivity.this
		        .findViewById(R.id.tb_renren_sync)).isChecked();
		intent.putExtra("sync_sina", sync_sina);
		intent.putExtra("sync_renren", sync_renren);
        // The intent carries only the two flags; the photo and its details were saved to the file
        // and the infos row just before.
        startService(intent);
        ToastFactory.Toast(R.string.upload_save, PhotoActivity.this);
        finish();
    }

    /**
     * Opens and closes the database once through DatabaseHelper before the insert; nothing is
     * read.
     */
    private void createInfoSQL() {
        DatabaseHelper dbHelper = new DatabaseHelper(this,
                HttpUrl.DATABASE_SQLLITE);
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        sqliteDatabase.close();
    }

    /**
     * Writes one infos row describing a saved photo file. Blank cafe and dish ids are stored as
     * empty strings, while names are stored as they are. Description and city are omitted when
     * blank. The event tag goes into expand1, and a blank tag is also normalised to an empty
     * string in the field. type, rate and clientName are fixed values.
     */
    private void insertInfoSQL(String filePath) {
        ContentValues values = new ContentValues();
        values.put("filePath", filePath);
        values.put("frustratedUpload", false);
        values.put("deletableFlag", false);
        values.put("qualified", true);
        if (StringFactory.isBlank(foodId)) {
            values.put("foodId", "");
        } else {
            values.put("foodId", foodId);
        }
        values.put("foodName", foodName);
        values.put("type", 1);
        if (StringFactory.isBlank(cafeId)) {
            values.put("cafeId", "");
        } else {
            values.put("cafeId", cafeId);
        }
        values.put("cafeName", cafeName);
        if (!StringFactory.isBlank(descriptionText)) {
            values.put("descriptionText", descriptionText);
        }
        values.put("rate", 2);
        values.put("clientName", "Android");
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        if (!StringFactory.isBlank(city)) {
            values.put("city", city);
        }
        if (StringFactory.isBlank(huodongTag)) {
            huodongTag = "";
        }
        values.put("expand1", huodongTag);
        DatabaseHelper dbHelper = new DatabaseHelper(this,
                HttpUrl.DATABASE_SQLLITE, DatabaseHelper.VERSION);
        SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
        sqliteDatabase.insert("infos", null, values);
        sqliteDatabase.close();
        dbHelper.close();
    }

    /**
     * 把照片写入SD卡上的上传目录，并在SQLite中记录上传信息
     */
    private Boolean writeSDCardAndSQLite() {
        // 仅在SD卡已挂载时写入
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try {
                // The file name is the current time in milliseconds plus .pakdat. An existing file
                // with that name is reused and truncated by the FileOutputStream.
                long fileNameID = System.currentTimeMillis();
                File meishiUploadDir = new File(HttpUrl.MSDR_UPLOAD_LOCATION);
                meishiUploadDir.mkdirs();
                String filePath = meishiUploadDir + File.separator + fileNameID
                        + ".pakdat";

                // 创建文件
                File myFile = new File(filePath);
                if (!myFile.exists()) {
                    myFile.createNewFile();
                }
                FileOutputStream outputStream = new FileOutputStream(myFile);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The JPEG is built in memory first and then written in one call.
                photoImage.compress(Bitmap.CompressFormat.JPEG,
                        HttpUrl.PICTURE_QUALITY, baos);
                byte[] bytes = baos.toByteArray();
                outputStream.write(bytes);
                if (baos != null)
                    baos.close();
                outputStream.flush();
                // freeing
                outputStream.close();
                // SQLITE：文件写好后才登记，写失败不会留下指向坏文件的记录
                createInfoSQL();
                insertInfoSQL(filePath);
                return true;
            } catch (Exception e) {
                // Any failure, including an unwritable directory or a null photo, is logged and
                // reported as false, so doUpload keeps the screen open.
                Log.e("WRITE_SDCARD",
                        "error happened while write packed data into SDCard");
            }
        }
        // Also reached when external storage is not mounted.
        return false;
    }

    /**
     * Formats the current local time as yyyyMMdd_HHmmss for camera file names, so two captures in
     * the same second get the same name.
     */
    private String getNowData() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return sdf.format(new Date());
    }

    /**
     * Shared by every progress dialog: cancelling interrupts the last started worker if it is
     * still running.
     */
    DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

        public void onCancel(DialogInterface dialog) {
            if (thread != null && thread.isAlive())
                thread.interrupt();
        }
    };
}
