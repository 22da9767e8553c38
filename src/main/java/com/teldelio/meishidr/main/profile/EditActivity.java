/*
 * Lets the user change a profile picture, display name and sex, then sends the changes to the
 * server. onCreate reads the starting bitmap, sex and name from the launching Intent and shows
 * them through ensureContent. Tapping the logo opens a chooser that starts the camera or a content
 * picker, and onActivityResult crops the returned image on a worker thread to a centered square of
 * PIC_FINAL_WIDTH pixels. The confirm button runs doUpload on another worker, which posts the
 * image as a multipart body only if a new one was picked, then posts name and sex as XML, and
 * reports back on the UI thread. The fields are shared between these workers and the UI listeners,
 * and the thread field lets the shared cancel listener interrupt whichever worker started last.
 */
package com.teldelio.meishidr.main.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.selvarix.meishitai.R;

import common.framework.ToastFactory;
import common.framework.activity.stat.StatActivity;
import common.http.Http;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlSerializer;

public class EditActivity extends StatActivity
{
    /**
     * Side length, in pixels, of the square logo that is shown and uploaded; kept as a float so
     * the scale divisions below give fractional results.
     */
    float PIC_FINAL_WIDTH = HttpUrl.LOGO_FINAL_WIDTH;

    /**
     * Logo shown in the image view; replaced by each cropped pick and compressed to JPEG by
     * doUpload.
     */
    Bitmap photoImage = null;

    /**
     * "1" means male and "0" female; onCreate turns any other value, null included, into "0".
     */
    String sex = null;
    /**
     * Kept in step with the name field on every keystroke, with blanks removed.
     */
    String name = null;

    /**
     * Most recently started worker; each start overwrites it, so the cancel listener can only
     * reach the latest one.
     */
    Thread thread = null;

    /**
     * Body of the logo upload response, or "true" when no new logo is sent; a blank value makes
     * doUpload report a network error.
     */
    String returnString = null;
    String returnStringInfo = null;
    String asyncReturn = null;
    
    /**
     * Set only once a picked image has been cropped, so a bitmap that merely came in through the
     * Intent is never uploaded.
     */
    boolean logoFlag = false;

    /**
     * Shared by every progress dialog in this class, so cancelling any of them targets the worker
     * held in thread.
     */
    DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            // isAlive skips threads that have already finished.
            if (thread != null && thread.isAlive())
            {
                thread.interrupt();
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.edit_activity);

        // May be null, in which case ensureContent leaves the layout's own image in the logo view.
        photoImage = getIntent().getParcelableExtra("bitmap");
        sex = getIntent().getStringExtra("sex");
        name = getIntent().getStringExtra("name");

        // After this, sex is always "0" or "1"; for example a missing extra shows female and is
        // later sent as "0".
        if (!"1".equalsIgnoreCase(sex))
        {
            sex = "0";
        }

        // The header buttons are wired once here; ensureContent runs again after every pick to
        // show the new image.
        ensureHeader();
        ensureContent();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Request code 0 comes from the camera and 1 from the content picker, as started in
        // onCreateDialog.
        switch (requestCode)
        {
        case 0:
            if (resultCode == Activity.RESULT_OK)
            {
                // Indeterminate and cancelable; cancelling it goes through listener.
                final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.waiting), getString(R.string.loading_image), true);
                progressDialog.setOnCancelListener(listener);
                progressDialog.setCancelable(true);

                // Cropping runs off the UI thread, and the view update is posted back with
                // runOnUiThread.
                Runnable initRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Bitmap picked = null;
                        try
                        {
                            // If the result carries no "data" extra, nothing is picked, and the
                            // shown logo and logoFlag stay as they were.
                            picked = data.getExtras().getParcelable("data");
                        } catch (Exception e)
                        {}
                        
                        if (picked != null)
                        {
                            photoImage = picked;
                            int width = photoImage.getWidth();
                            int height = photoImage.getHeight();
                            int lineLength = 0;
                            int left = 0;
                            int top = 0;
                            // The shorter side sets the square and the longer side is trimmed
                            // evenly; for a 640 by 480 photo, lineLength is 480, left is 80 and
                            // top is 0.
                            if (width > height)
                            {
                                lineLength = height;
                                int diff = width - height;
                                left = diff / 2;
                            }
                            else
                            {
                                lineLength = width;
                                int diff = height - width;
                                top = diff / 2;
                            }

                            // Maps the square's side onto the target size; a 480 side with a
                            // target of W gives a scale of W/480 on both axes.
                            float scaleWidth = PIC_FINAL_WIDTH / lineLength;

                            Matrix matrix = new Matrix();
                            matrix.postScale(scaleWidth, scaleWidth);

                            // Cuts out the centered square and scales it with filtering in one
                            // step, giving a bitmap about PIC_FINAL_WIDTH on each side.
                            photoImage = Bitmap.createBitmap(photoImage, left, top, lineLength, lineLength, matrix, true);
                            
                            logoFlag = true;
                        }
                        // Closed whether or not an image was picked.
                        progressDialog.cancel();

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // ensureContent touches views, so it must run on the UI thread.
                                ensureContent();
                            }
                        });
                    }
                };

                thread = new Thread(null, initRunnable, "init");
                thread.start();
                
            }
            else
            {
                // Any result other than OK, such as the user backing out, shows the chooser again.
                showDialog(0);
            }

            break;
        // The picker returns a Uri, which is read twice: once for the image bounds and once for
        // sampled pixels.
        case 1:
            if (resultCode == Activity.RESULT_OK)
            {
                final ProgressDialog progressDialog = ProgressDialog
                        .show(this, getString(R.string.waiting), getString(R.string.loading_image), true);
                progressDialog.setOnCancelListener(listener);
                progressDialog.setCancelable(true);

                Runnable initRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Uri uri = data.getData();
                        // A Uri that cannot be opened or decoded picks nothing, like the camera
                        // branch.
                        Bitmap picked = null;

                        try
                        {
                            InputStream is = getContentResolver().openInputStream(uri);

                            BitmapFactory.Options opts = new BitmapFactory.Options();

                            opts.outHeight = (int) PIC_FINAL_WIDTH;
                            // With inJustDecodeBounds set, the first decode fills outWidth and
                            // outHeight without allocating pixels.
                            opts.inJustDecodeBounds = true;

                            BitmapFactory.decodeStream(is, null, opts);
                            // The stream is used up by the bounds pass, so it is opened again
                            // before the real decode.
                            is.close();

                            int srcWidth = opts.outWidth;
                            int srcHeight = opts.outHeight;

                            double ratio = 0;

                            // The shorter side sets the downsampling; if it is 3.5 times the
                            // target, ratio is 3.5 and inSampleSize becomes 3, and the crop below
                            // scales the rest exactly.
                            if (srcWidth > srcHeight)
                            {
                                ratio = srcHeight / PIC_FINAL_WIDTH;
                            }
                            else
                            {
                                ratio = srcWidth / PIC_FINAL_WIDTH;
                            }

                            // A shorter side smaller than the target gives 0 here, which the
                            // decoder treats like 1, so the image is decoded at full size.
                            opts.inSampleSize = (int) ratio;
                            opts.inJustDecodeBounds = false;

                            is = getContentResolver().openInputStream(uri);

                            // decodeStream returns null when the data is not an image, which
                            // leaves picked null.
                            picked = BitmapFactory.decodeStream(is, null, opts);
                            is.close();
                        } catch (Exception e)
                        {
                        }
                        
                        // Same centered square crop and scale as the camera branch.
                        if (picked != null)
                        {
                            photoImage = picked;
                            int width = photoImage.getWidth();
                            int height = photoImage.getHeight();
                            int lineLength = 0;
                            int left = 0;
                            int top = 0;
                            if (width > height)
                            {
                                lineLength = height;
                                int diff = width - height;
                                left = diff / 2;
                            }
                            else
                            {
                                lineLength = width;
                                int diff = height - width;
                                top = diff / 2;
                            }

                            float scaleWidth = PIC_FINAL_WIDTH / lineLength;

                            Matrix matrix = new Matrix();
                            matrix.postScale(scaleWidth, scaleWidth);

                            photoImage = Bitmap.createBitmap(photoImage, left, top, lineLength, lineLength, matrix, true);
                            
                            logoFlag = true;
                        }
                        progressDialog.cancel();

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ensureContent();
                            }
                        });
                    }
                };

                thread = new Thread(null, initRunnable, "init");
                thread.start();
            }
            else
            {
                showDialog(0);
            }

            break;
        default:
            break;
        }
    }

    /**
     * Only id 0, the image source chooser, is built; the Activity keeps the created dialog and
     * reuses it on later showDialog calls.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        if (id == 0)
        {
            // The third item, cancel, reaches the default case, so tapping it only closes the
            // list.
            final CharSequence[] items = { getString(R.string.from_camera), getString(R.string.from_gallery), getString(R.string.cancel) };
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case 0:

                        // Records an analytics event naming the chosen source.
                        MobclickAgent.onEvent(EditActivity.this, "upload", "camera");

                        Intent intents = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intents.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        // Asks the camera app to return a small bitmap in the "data" extra, which
                        // is what the request code 0 branch reads.
                        intents.putExtra("return-data", true);

                        startActivityForResult(intents, 0);
                        break;

                    case 1:

                        MobclickAgent.onEvent(EditActivity.this, "upload", "gallery");

                        // The openable category limits the choice to content that openInputStream
                        // can read.
                        Intent intent = new Intent("android.intent.action.GET_CONTENT");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        startActivityForResult(intent, 1);
                        break;

                    default:
                        break;
                    }
                }
            });

            dialog = builder.create();
        }
        return dialog;
    }

    private void ensureHeader()
    {
        Button confirm = (Button) findViewById(R.id.confirm);
        Button cancel = (Button) findViewById(R.id.back);
        confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doUpload();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // No result is set, so the caller receives RESULT_CANCELED.
                finish();
            }
        });
    }

    /**
     * Shows a cancelable progress dialog, then does all network work on a worker thread and hands
     * the outcome to the UI thread.
     */
    private void doUpload()
    {
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.waiting), getString(R.string.uploading), true);
        progressDialog.setOnCancelListener(listener);
        progressDialog.setCancelable(true);

        Runnable uploadRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Without a newly picked logo nothing is uploaded, and returnString is set to
                // "true" so that step counts as success.
                if (logoFlag && photoImage != null)
                {
                    try
                    {
                        // The Content-Type header names "Boundary" plus this value as the
                        // boundary, and each delimiter in the body is that string prefixed by
                        // "--".
                        String BOUNDARY = "_1_19106770_1279107383418";
                        String MULTIPART_MIX_DATA = "multipart/mixed";
                        String FILE_DATA = "Content-TYPE: application/octet-stream";

                        HttpURLConnection conn = (HttpURLConnection) (new URL(HttpUrl.POST_LOGO).openConnection());
                        conn.setReadTimeout(HttpUrl.TIMEOUT_READIMAGE);
                        /* 允许Input、Output，不使用Cache */
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);
                        /* 设定传送的method=POST */
                        conn.setRequestMethod("POST");

                        // The stored account supplies the Basic credentials, user id and token
                        // cookie.
                        Account account = AccountFactory.getAccountBean(EditActivity.this);
                        
                        conn.setRequestProperty("Authorization", "Basic " + account.toBase64());

                        // The cookie is added only when both token and token secret are non-blank.
                        if (!StringFactory.isBlank(account.getSinaToken()) && !StringFactory.isBlank(account.getSinaTokenSecret()))
                        {
                            String cookie = "sina_oauth_cookie_key=" + account.getSinaToken() + ";" + "sina_oauth_securet_cookie=" + account.getSinaTokenSecret();

                            conn.setRequestProperty("Cookie", cookie);
                        }

                        conn.setRequestProperty("user", account.getUserId());
                        conn.setRequestProperty("Charset", "UTF-8");

                        conn.setRequestProperty("Content-Type", MULTIPART_MIX_DATA + ";boundary=Boundary" + BOUNDARY);

                        conn.setRequestProperty("MIME-Version", "1.0");
                        conn.setRequestProperty("User-Agent", HttpUrl.getClient(EditActivity.this));
                        conn.setRequestProperty("Connection", "keep-alive");

                        conn.setRequestProperty("Accept", "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2 ");

                        conn.setRequestProperty("accept", "application/xml");

                        // Opening the output stream starts the request, so every header has to be
                        // set before this line.
                        DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());

                        StringBuilder sb1 = new StringBuilder();

                        // Opens the single part: delimiter, CRLF, part header, then a blank line
                        // before the image bytes.
                        sb1.append("--Boundary" + BOUNDARY);
                        sb1.append("\r\n");
                        sb1.append(FILE_DATA + "\r\n\r\n");
                        outStream.write(sb1.toString().getBytes());

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The whole JPEG is held in memory at quality HttpUrl.PICTURE_QUALITY
                        // before it is written.
                        photoImage.compress(Bitmap.CompressFormat.JPEG, HttpUrl.PICTURE_QUALITY, baos);
                        byte[] imageData = baos.toByteArray();

                        outStream.write(imageData);

                        if (baos != null)
                        {
                            baos.close();
                        }

                        // CRLF ending the part data, needed before the closing delimiter.
                        outStream.write("\r\n".getBytes());

                        // The body ends with the closing delimiter, the boundary followed by "--".
                        byte[] end_data = ("--Boundary" + BOUNDARY + "--\r\n").getBytes();
                        outStream.write(end_data);
                        outStream.flush();

                        // Reading the status code finishes sending the body and waits for the
                        // server's reply.
                        int res = conn.getResponseCode();

                        // A status outside 2xx throws, and the catch below skips storing any
                        // response.
                        if (res < 200 || res >= 300)
                        {
                            throw new RuntimeException(getString(R.string.error_net));
                        }

                        StringBuilder resultString = new StringBuilder();
                        InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
                        BufferedReader reader = new BufferedReader(inputStreamReader);
                        // Lines are joined without separators; only whether the result is blank
                        // matters below.
                        for (String readString = reader.readLine(); null != readString; readString = reader.readLine())
                        {
                            resultString.append(readString);
                        }

                        returnString = resultString.toString();

                        outStream.close();
                        conn.disconnect();

                    } catch (Exception e)
                    {

                    }
                }
                else
                {
                    returnString = "true";
                }

                // Because sex is always "0" or "1" after onCreate and the radio listener, this
                // check passes every time, so name and sex are always posted.
                if ("0".equalsIgnoreCase(sex) || "1".equalsIgnoreCase(sex) || !StringFactory.isBlank(name))
                {
                    String xmlContentToSend = getUserInfoXML(name,sex);

                    // The result of this post is not read, so the message shown depends only on
                    // the logo step.
                    Http.Post(HttpUrl.POST_USERINFO, AccountFactory.getAccountBean(EditActivity.this), xmlContentToSend, false, EditActivity.this);
                }
                
                Runnable uploadEndRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the UI thread, so the dialog and toasts can be used here.
                        progressDialog.cancel();

                        if (StringFactory.isBlank(returnString))
                        {
                            ToastFactory.Toast(R.string.error_net, EditActivity.this);
                        }
                        else
                        {
                            ToastFactory.Toast(R.string.set_done, EditActivity.this);
                            // RESULT_OK tells the caller that the profile changed.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }
                };

                runOnUiThread(uploadEndRunnable);
            }
        };

        thread = new Thread(null, uploadRunnable, "upload");
        thread.start();
    }

    /**
     * Copies photoImage, name and sex into the views and wires their listeners; called from
     * onCreate and again after each picked image.
     */
    private void ensureContent()
    {
        ImageView logoImageView = (ImageView) findViewById(R.id.logo);
        EditText nameEditText = (EditText) findViewById(R.id.name);
        RadioGroup sexRadioGroup = (RadioGroup) findViewById(R.id.sex);
        
        if (photoImage != null)
        {
            logoImageView.setImageBitmap(photoImage);
        }
        
        // A blank name leaves whatever the field already holds.
        if (!StringFactory.isBlank(name))
        {
            nameEditText.setText(name);
        }
        
        // Only "0" or "1" checks a radio button; other values leave the group as it is.
        if ("0".equalsIgnoreCase(sex))
        {
            sexRadioGroup.check(R.id.female);
        }
        else if ("1".equalsIgnoreCase(sex))
        {
            sexRadioGroup.check(R.id.male);
        }
        
        logoImageView.setOnClickListener(logoClick);

        TextWatcher fieldValidatorTextWatcher = new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Stores the text with blanks removed, while the field keeps showing what was
                // typed.
                name = StringFactory.ReplaceBlank(s.toString());
            }
        };

        nameEditText.addTextChangedListener(fieldValidatorTextWatcher);
        
        sexRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Any other id, such as -1 when the group is cleared, leaves sex unchanged.
                if (R.id.female == checkedId)
                {
                    sex = "0";
                }
                else if (R.id.male == checkedId)
                {
                    sex = "1";
                }
            }
        });
    }

    /**
     * 验证过用户信息内容，不能为空
     */
    public static String getUserInfoXML(String name, String sex)
    {
        // Stays null when sex is neither "0" nor "1" and name is blank, so callers may get no XML
        // at all.
        String string = null;

        if ("0".equalsIgnoreCase(sex) || "1".equalsIgnoreCase(sex) || !StringFactory.isBlank(name))
        {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            try
            {
                serializer.setOutput(writer);

                // Builds a userInfo root with optional name and sex children; name "Ann" with sex
                // "1" gives <userInfo><name>Ann</name><sex>1</sex></userInfo>, without an XML
                // declaration since startDocument is never called.
                serializer.startTag("", "userInfo");

                if (!StringFactory.isBlank(name))
                {
                    serializer.startTag("", "name");
                    serializer.text(name);
                    serializer.endTag("", "name");
                }

                if ("0".equalsIgnoreCase(sex) || "1".equalsIgnoreCase(sex))
                {
                    serializer.startTag("", "sex");
                    serializer.text(sex);
                    serializer.endTag("", "sex");
                }

                serializer.endTag("", "userInfo");

                // endDocument flushes the serializer so the writer holds the complete text.
                serializer.endDocument();
                string = writer.toString();
            } catch (Exception e)
            {
                // Serializer errors are rethrown unchecked, so callers need no checked exception
                // handling.
                throw new RuntimeException(e);
            }
        }

        return string;
    }
    
    /**
     * Created as a field initializer, before onCreate, so it is ready when ensureContent attaches
     * it.
     */
    private View.OnClickListener logoClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            showDialog(0);
        }
    };
}
