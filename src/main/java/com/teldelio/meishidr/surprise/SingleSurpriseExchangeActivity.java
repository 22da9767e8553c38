/*
 * Shows one surprise passed in as a MySurpriseBean under the intent extra "msb" and walks the user
 * through redeeming it. The screen has three steps, each a LinearLayout, plus a tip text: step 1
 * shows the surprise, step 2 takes a password or shows the final tip, and step 3 offers permit or
 * deny. currentStatus records the step so that both back paths can either go back one step or
 * finish with the latest status. Password checks and exchange uploads run in AsyncTasks; each
 * writes the shared verifyResult on a worker thread and reads it back on the UI thread in
 * onProgressUpdate, which also closes the shared progress dialog.
 */
package com.teldelio.meishidr.surprise;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvarix.meishitai.R;

import common.file.AsyncImageLoader;
import common.framework.ToastFactory;
import common.framework.activity.stat.StatActivity;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.util.Map;

/**
 * 显示惊喜兑换信息，使用户对惊喜兑换结果有相关的感受
 *
 */
public class SingleSurpriseExchangeActivity extends StatActivity{
    private AsyncImageLoader imageLoader;
    // 代表当前的bean，界面显示的是哪一个bean
    private MySurpriseBean msb;
    // 页面中不需要改变的值
    private String surpriseId;
    /**
     * This is copied from the bean on entry. A permit or deny that the server has recorded
     * overwrites it, and the latest value is what goes back to the caller.
     */
    private String status;
    private String completeFoods;
    /**
     * Set only by the password confirm button, so exchange sends whatever was last entered, or
     * null if no password was ever submitted.
     */
    private String pwd;
    // 确定当前界面显示界面的标示，用于管理返回按钮的返回逻辑
    // 1代表主界面，2代表第一个转换界面，3代表第二个转换界面
    private int currentStatus = 1;
    // 显示正在处理的对话框
    private ProgressDialog mProgressDialog;
    // 验证密码的验证结果，true代表验证通过，反之
    private boolean verifyResult = false;
    // 界面联动效果需要的值
    private TextView tvTip;
    // 三个布局LinearLayout
    private LinearLayout ll1;
    private LinearLayout ll2;
    private LinearLayout ll3;
    /**
     * Looked up on first use in ensurePic rather than in initRect.
     */
    private ImageView ivPic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置windowFeature，无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature must come before this call, because Android rejects window features
        // once content is set; every findViewById below depends on this layout.
        setContentView(R.layout.single_surprise_exchange);

        // Must run first: it loads msb and status, which setCurrentStatusContent, backStrategy and
        // ensurePic all read, and would throw NullPointerException without them.
        ensureUnChange();
        ensureBackButtom();
        // 初始化界面，布局等
        initRect();
        // initRect has already looked up ll1 to ll3 and tvTip, which the switch methods need; the
        // loader must exist before ensurePic calls loadBitmap on it.
        imageLoader = new AsyncImageLoader();
        // 设置界面的状态
        setCurrentStatusContent();
        // Runs last, after the layout and views are ready, and starts an image download that
        // completes later through the callback.
        ensurePic();

    }

    /**
     * 根据状态值设置对应的initContent
     */
    private void setCurrentStatusContent() {
        // Statuses "0", "1" and "3" open straight on the step 2 tip. Any other value, such as "2",
        // makes no switch, so the views keep their visibility as inflated and currentStatus stays
        // 1.
        if ("0".equals(status) || "1".equals(status)
                || "3".equals(status)) {
            switchToTwo();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the hardware back key through the same step logic as the on-screen back button.
        backStrategy();
    }

    @Override
    protected void onDestroy() {
        // 页面销毁时关闭等待对话框，以免其窗口泄漏
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 返回逻辑
     */
    private void backStrategy() {
        // From steps 1 and 2 the screen closes and returns the current status. For example, after
        // a recorded permit the status is "1", so the list receives "1".
        if (currentStatus == 1 || currentStatus == 2) {
            Intent data = new Intent();
            data.putExtra("status", status);
            setResult(MySurpriseListActivity.MY_SURPRISE_LIST_RESULT_CODE, data);
            finish();
        } else if (currentStatus == 3) {
            // Mirrors the step 1 confirm button: with auth "0" step 3 was reached straight from
            // step 1, so back returns there; otherwise it returns to the password step.
            if ("0".equals(msb.getAuth())) {
                switchToOne();
            } else {
                switchToTwo();
            }
        }
    }

    /**
     * 显示图片及日期
     */
    private void ensurePic() {
        if (ivPic == null) {
            ivPic = (ImageView) findViewById(R.id.ivPic);
        }
        String comFood = msb.getCompleteFoods();
        // getCompleteFoods must not be null here. An empty string skips both the image and the
        // date; otherwise only the first parsed entry supplies "url" and "date".
        if (comFood.length() != 0) {
            Map<String, String> map = CompleteFoodParser.parseAll(comFood)
                    .get(0);
            String imageUrl = HttpUrl.MEISHITAI_URL() + map.get("url");
            System.out.println("imageUrl:" + imageUrl);

            // These are the sizes set in the layout, or Android's negative MATCH_PARENT or
            // WRAP_CONTENT constants if the layout uses those.
            int width = ivPic.getLayoutParams().width;
            int height = ivPic.getLayoutParams().height;
            AsyncImageLoader.ImageCallback callback = new AsyncImageLoader.ImageCallback() {
                @Override
                public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                    // A null bitmap leaves whatever the ImageView already shows.
                    if (imageBitmap != null) {
                        ivPic.setImageBitmap(imageBitmap);
                    }
                }
            };
            imageLoader.loadBitmap(imageUrl, width, height, callback);
            // 设置日期
            ((TextView) findViewById(R.id.tvJoinDate)).setText(map.get("date"));
        }
    }

    /**
     * 确定页面中不需要改变的值
     */
    private void ensureUnChange() {
        // The extra must hold a MySurpriseBean; a missing extra leaves msb null, and the getters
        // below then throw NullPointerException.
        msb = (MySurpriseBean) getIntent().getSerializableExtra("msb");
        String food = msb.getCafeName();
        String desc = msb.getDescription();
        surpriseId = msb.getId();
        completeFoods = msb.getCompleteFoods();
        status = msb.getStatus();

        ((TextView) findViewById(R.id.tvFood)).setText(food);
        ((TextView) findViewById(R.id.tvContent)).setText(desc);
    }

    /**
     * 设置返回按键的功能
     */
    private void ensureBackButtom() {
        // Both this button and onBackPressed end in backStrategy.
        findViewById(R.id.btnSurpriseExchangeBack)
                .setOnClickListener(btnBackStatus1ClickListener);
    }

    /**
     * 按下返回键的监听器，调用返回按钮的处理逻辑。
     */
    View.OnClickListener btnBackStatus1ClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            backStrategy();
        }
    };

    /**
     * 设置进度条对话框的各项参数并显示等待对话框
     */
    private void showProgeressDialog(String content) {
        // The dialog is built only once and reused; each call sets its own message.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // 设置进度条对话框是不可以按返回键取消的。
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(content);
        mProgressDialog.show();
    }

    /**
     * 结果为失败时显示验证失败的toast。
     *
     * @param result
     */
    private void showToastResult(boolean result) {
        // Success shows nothing here; the callers switch steps on success.
        if (!result) {
            ToastFactory.Toast(this.getString(R.string.verifying_fail), this);
        }
    }

    /**
     * 验证输入的口令的真假。
     *
     * @param pwd
     *            口令
     * @param surpriseId
     *            惊喜ID
     */
    private void verifyPwd(String pwd, String surpriseId) {
        showProgeressDialog(this.getString(R.string.verifying));
        // doInBackground does the network call off the UI thread, and publishProgress moves the
        // result to onProgressUpdate on the UI thread, where views and the dialog may be touched.
        new AsyncTask() {
            @Override
            protected void onProgressUpdate(Object[] values) {
                super.onProgressUpdate(values);
                mProgressDialog.dismiss();
                if (verifyResult) {
                    switchToThree();
                } else {
                    showToastResult(verifyResult);
                }
            }

            @Override
            protected Object doInBackground(Object... params) {
                // The result goes into the verifyResult field that exchange also writes, so
                // whichever task finishes last decides its value.
                verifyResult = SurpriseUpload.verifyPwd(
                        SingleSurpriseExchangeActivity.this, pwd, surpriseId);
                publishProgress();
                return null;
            }
        }.execute();
    }

    /**
     * 初始化各个Rect，为其添加相应的事件监听器和作出页面的改变...
     */
    private void initRect() {
        // 此方法控制进入下一页及返回到上一页，所以在初始化各个LinearLayout的时候一并进行
        ll1 = (LinearLayout) findViewById(R.id.ll1);
        ll2 = (LinearLayout) findViewById(R.id.ll2);
        ll3 = (LinearLayout) findViewById(R.id.ll3);
        tvTip = (TextView) findViewById(R.id.tvTip);

        // RectOne只有一个按钮
        findViewById(R.id.btnSurpriseCafeConfirm).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Auth "0" means no password is asked: the user goes straight to the
                        // permit and deny step.
                        if ("0".equals(msb.getAuth())) {
                            switchToThree();
                        } else {
                            switchToTwo();
                        }
                    }
                });

        findViewById(R.id.btnSurpriseExchangeConfirm).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        pwd = ((EditText) findViewById(R.id.etPassword))
                                .getText().toString();
                        // Blank input is rejected locally with a toast, and no request or dialog
                        // starts.
                        if (StringFactory.isBlank(pwd)) {
                            ToastFactory.Toast(R.string.can_not_null_password,
                                    SingleSurpriseExchangeActivity.this);
                        } else {
                            verifyPwd(pwd, surpriseId);
                        }
                    }
                });

        findViewById(R.id.btnSurpriseExchangeCancel).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Returns to step 1 without clearing the text already typed into the
                        // password field.
                        switchToOne();
                    }
                });

        findViewById(R.id.btnSurpriseExchangePermit).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The status and the accepted tip follow once the server has recorded it.
                        exchange("1");
                    }
                });

        findViewById(R.id.btnSurpriseExchangeDeny).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Status "0" then makes switchToTwo show the given-up tip.
                        exchange("0");
                    }
                });
    }

    /**
     * 提交惊喜兑换。
     *
     * @param action
     *            兑换惊喜的值，1代表接受惊喜，0代表放弃惊喜
     */
    private void exchange(final String action) {
        showProgeressDialog(this.getString(R.string.submitting));
        // Same pattern as verifyPwd: the upload runs in doInBackground, and the UI thread handles
        // the result in onProgressUpdate.
        new AsyncTask() {
            @Override
            protected void onProgressUpdate(Object[] values) {
                super.onProgressUpdate(values);
                mProgressDialog.dismiss();
                // Only a recorded choice changes the status and shows its tip. Failures are toasted
                // only when a password was required; with auth "0" they stay silent.
                if (verifyResult) {
                    // For example, a recorded deny sets status to "0", and switchToTwo then shows
                    // surprise_in_vain and sets step 2, so the next back finishes with "0".
                    status = action;
                    switchToTwo();
                } else if (!"0".equals(msb.getAuth())) {
                    showToastResult(verifyResult);
                }
            }

            @Override
            protected Object doInBackground(Object... params) {
                // With auth "0", pwd may still be null here because the password step was skipped.
                verifyResult = SurpriseUpload.uploadSurpriseExchange(
                        SingleSurpriseExchangeActivity.this, pwd, surpriseId,
                        action);
                publishProgress();
                return null;
            }
        }.execute();
    }

    /**
     * 当进入到界面一时，调用的处理逻辑。这个界面始终是进入了应用程序之后点进详细信息之后就会出现的第一个界面
     */
    private void switchToOne() {
        // 当进入界面一时，只显示ll1，其它界面内容全部隐藏
        ll1.setVisibility(View.VISIBLE);
        // INVISIBLE hides a panel but keeps its space in the layout.
        ll2.setVisibility(View.INVISIBLE);
        ll3.setVisibility(View.INVISIBLE);
        tvTip.setVisibility(View.INVISIBLE);

        currentStatus = 1;
    }

    /**
     * 当进入到界面二的时候调用的处理逻辑，这个界面是单次惊喜页面
     */
    private void switchToTwo() {
        // 当进入界面二时，根据当前Status的值决定显示的内容
        if ("0".equals(status)) {
            // Each recognised status leaves exactly one view visible. A status outside "0" to "4"
            // changes no visibility, yet still sets step 2.
            tvTip.setText(R.string.surprise_in_vain);
            ll1.setVisibility(View.INVISIBLE);
            ll2.setVisibility(View.INVISIBLE);
            ll3.setVisibility(View.INVISIBLE);
            tvTip.setVisibility(View.VISIBLE);
        } else if ("1".equals(status) || "3".equals(status)) {
            tvTip.setText(R.string.has_exchanged);
            ll1.setVisibility(View.INVISIBLE);
            ll2.setVisibility(View.INVISIBLE);
            ll3.setVisibility(View.INVISIBLE);
            tvTip.setVisibility(View.VISIBLE);
        } else if ("2".equals(status) || "4".equals(status)) {
            ll1.setVisibility(View.INVISIBLE);
            ll2.setVisibility(View.VISIBLE);
            ll3.setVisibility(View.INVISIBLE);
            tvTip.setVisibility(View.INVISIBLE);
        }

        // Set for every status, so a back press from here always finishes the screen.
        currentStatus = 2;
    }

    /**
     * 当进入到界面三的时候调用的处理逻辑，只显示ll3
     */
    private void switchToThree() {
        ll1.setVisibility(View.INVISIBLE);
        ll2.setVisibility(View.INVISIBLE);
        ll3.setVisibility(View.VISIBLE);
        tvTip.setVisibility(View.INVISIBLE);

        // From step 3, backStrategy returns to step 1 or 2 depending on auth.
        currentStatus = 3;
    }


}
