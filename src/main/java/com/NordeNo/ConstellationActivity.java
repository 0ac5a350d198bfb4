/*
 * Shows today's and tomorrow's ratings and texts for one chosen constellation, and lets the user
 * switch constellation through a context menu on the switch button. On resume it takes the shared
 * ConstellationInfo from CityWeatherManager and restores the chosen id and publish time from
 * default shared preferences. With no id stored it opens the selection menu; otherwise it redraws
 * through init(), first starting a download when the stored publish time differs from
 * Utility.getCurDate(). UpdateConstellationAsyncTask writes the response to constellation.xml,
 * parses it into the shared info and redraws, while failures reach MsgHandler, which closes the
 * progress dialog and shows a toast. Tapping the detail area opens ConstellationDetailActivity,
 * which reads the same shared info.
 */
package com.NordeNo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.NordeNo.data.CityWeatherManager;
import com.NordeNo.data.ConstellationInfo;
import com.NordeNo.tools.MyTools;
import com.NordeNo.util.Utility;
import com.mobclick.android.MobclickAgent;
import com.nono.Ae77626a7345549f580d75bdcb2af4dc5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class ConstellationActivity extends Activity implements View.OnClickListener,
        View.OnTouchListener {

    /**
     * Created in onCreate on the main thread, so messages posted from the delay thread or the
     * download's worker thread are handled on the main thread.
     */
    private Handler mHandler = null;

    private Button mSwitchButton;

    /**
     * adLayout is the container and adViewLayout the view; onCreate passes both together to
     * MyTools.initAd.
     */
    private LinearLayout adLayout;
    private Ae77626a7345549f580d75bdcb2af4dc5 adViewLayout;

    /**
     * Holds the detail button image, which onTouch swaps between the pressed and normal drawables.
     */
    private ImageView mDetailImgView;

    /**
     * Context menu item ids start at this value. onContextItemSelected subtracts it again to get
     * the index.
     */
    private final static int CONSTELLATION_ID = 0x02;

    /**
     * Parallel arrays loaded from resources: index i of each describes the same constellation, and
     * ConstellationInfo.id is used directly as that index.
     */
    private String mConstellatoinNames[];
    private String mConstellationRanges[];

    /**
     * The same instance that CityWeatherManager holds, so changes made here and in the download
     * task are seen by ConstellationDetailActivity.
     */
    private ConstellationInfo mConstellationInfo = null;

    /**
     * Null whenever no dialog is showing; stopProgressDialog relies on that.
     */
    private ProgressDialog mProgressDlg = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.constellation);

        // the update task reports failures through this handler
        mHandler = new MsgHandler();

        LinearLayout layout = (LinearLayout) findViewById(R.id.constellation_detail_layout);
        layout.setOnTouchListener(this);
        layout.setOnClickListener(this);

        Button btn_return = (Button) findViewById(R.id.btn_return);
        btn_return.setOnClickListener(this);

        mSwitchButton = (Button) findViewById(R.id.switch_bn);
        mSwitchButton.setOnClickListener(switchClickListener);
        mSwitchButton
                .setOnCreateContextMenuListener(mSwitchCreateContextMenuListener);

        mConstellatoinNames = this.getResources().getStringArray(
                R.array.array_constellatoin_name);
        mConstellationRanges = this.getResources().getStringArray(
                R.array.array_constellatoin_range);

        mDetailImgView = (ImageView) findViewById(R.id.constellation_detail);

        adLayout = (LinearLayout) findViewById(R.id.adlayout);
        adViewLayout = new Ae77626a7345549f580d75bdcb2af4dc5(this);

        MyTools.initAd(this, adLayout, adViewLayout);
    }

    @Override
    protected void onResume() {
        // Loads stored data first when the manager holds no entries yet.
        if (CityWeatherManager.getInstance(this).getSize() <= 0) {
            CityWeatherManager.getInstance(this).loadCityWeather();
        }

        Utility.updateAppWidget(this);

        mConstellationInfo = CityWeatherManager.getInstance(this).mConstellationInfo;

        // The chosen constellation and its last publish date are restored from default shared
        // preferences; -1 and an empty string mean nothing has been stored.
        mConstellationInfo.id = PreferenceManager
                .getDefaultSharedPreferences(this).getInt("constellation_id",
                        -1);
        mConstellationInfo.publishtime = PreferenceManager
                .getDefaultSharedPreferences(this).getString(
                        "constellation_publishtime", "");

        if (mConstellationInfo.id == -1) {
            mHandler = new MsgHandler();

            // no constellation chosen yet: open the selection menu
            new Thread(new Runnable() {
                public void run() {
                    Message msg = new Message();
                    msg.what = 0;
                    // Sent with a 100 ms delay; MsgHandler then long-clicks the switch button on
                    // the main thread, which shows its context menu.
                    mHandler.sendMessageDelayed(msg, 100);
                }
            }).start();
        } else {
            // A stored publish time other than today's date starts a download. init still runs at
            // once with the data already held, and onPostExecute calls init again after parsing.
            if (!mConstellationInfo.publishtime.equals(Utility.getCurDate())) {
                // The request number is the array index plus one, so index 0 is requested as
                // cid=1.
                refreshConstellation(mConstellationInfo.id + 1);
            }

            init();
        }

        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Redraws both day blocks from mConstellationInfo. id must be a valid index into the name and
     * range arrays, since they are indexed directly.
     */
    private void init() {

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativelayout1);

        relativeLayout.setVisibility(View.VISIBLE);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearlayout3);

        linearLayout.setVisibility(View.VISIBLE);

        ImageView constellationIconView = (ImageView) findViewById(R.id.constellation_icon);
        constellationIconView.setBackgroundResource(Utility
                .getConstellationIco(mConstellationInfo.id));

        ImageView starView = (ImageView) findViewById(R.id.imgstar_today_zhys);
        // An empty rating string clears the star image with resource 0; otherwise the string is
        // parsed as an integer and mapped by getStar. The same pattern repeats for each rating
        // below.
        if (mConstellationInfo.today_zhys.equals("")) {
            starView.setBackgroundResource(0);
        } else {
            starView.setBackgroundResource(getStar(Integer
                    .valueOf(mConstellationInfo.today_zhys)));
        }

        starView = (ImageView) findViewById(R.id.imgstar_today_aqys);
        if (mConstellationInfo.today_aqys.equals("")) {
            starView.setBackgroundResource(0);
        } else {

            starView.setBackgroundResource(getStar(Integer
                    .valueOf(mConstellationInfo.today_aqys)));
        }

        starView = (ImageView) findViewById(R.id.imgstar_today_gzzt);
        if (mConstellationInfo.today_gzzt.equals("")) {
            starView.setBackgroundResource(0);
        } else {

            starView.setBackgroundResource(getStar(Integer
                    .valueOf(mConstellationInfo.today_gzzt)));
        }

        starView = (ImageView) findViewById(R.id.imgstar_today_lctz);
        if (mConstellationInfo.today_lctz.equals("")) {
            starView.setBackgroundResource(0);
        } else {

            starView.setBackgroundResource(getStar(Integer
                    .valueOf(mConstellationInfo.today_lctz)));
        }

        TextView nameView = (TextView) findViewById(R.id.text_constellation_name);
        nameView.setText(mConstellatoinNames[mConstellationInfo.id]);

        TextView publishDateView = (TextView) findViewById(R.id.text_constellation_publish_date);
        // The publish date view is filled with the constellation's range string from resources,
        // not with publishtime.
        publishDateView.setText(mConstellationRanges[mConstellationInfo.id]);

        TextView jkzsTodayView = (TextView) findViewById(R.id.text_jkzs_today);
        jkzsTodayView.setText(mConstellationInfo.today_jkzs);

        TextView stzsTodayView = (TextView) findViewById(R.id.text_stzs_today);
        stzsTodayView.setText(mConstellationInfo.today_stzs);

        TextView xyysTodayView = (TextView) findViewById(R.id.text_xyys_today);
        xyysTodayView.setText(mConstellationInfo.today_xyrs);

        TextView xyszTodayView = (TextView) findViewById(R.id.text_xysz_today);
        xyszTodayView.setText(mConstellationInfo.today_xysz);

        TextView spxzTodayView = (TextView) findViewById(R.id.text_spxz_today);
        spxzTodayView.setText(mConstellationInfo.today_spxz);

        starView = (ImageView) findViewById(R.id.imgstar_tomorrow_zhys);
        if (mConstellationInfo.tomorrow_zhys.equals("")) {
            starView.setBackgroundResource(0);
        } else {
            starView.setBackgroundResource(getStar(Integer
                    .valueOf(mConstellationInfo.tomorrow_zhys)));
        }

        starView = (ImageView) findViewById(R.id.imgstar_tomorrow_aqys);
        if (mConstellationInfo.tomorrow_aqys.equals("")) {
            starView.setBackgroundResource(0);
        } else {

            starView.setBackgroundResource(getStar(Integer
                    .valueOf(mConstellationInfo.tomorrow_aqys)));
        }

        starView = (ImageView) findViewById(R.id.imgstar_tomorrow_gzzt);
        if (mConstellationInfo.tomorrow_gzzt.equals("")) {
            starView.setBackgroundResource(0);
        } else {

            starView.setBackgroundResource(getStar(Integer
                    .valueOf(mConstellationInfo.tomorrow_gzzt)));
        }

        starView = (ImageView) findViewById(R.id.imgstar_tomorrow_lctz);
        if (mConstellationInfo.tomorrow_lctz.equals("")) {
            starView.setBackgroundResource(0);
        } else {

            starView.setBackgroundResource(getStar(Integer
                    .valueOf(mConstellationInfo.tomorrow_lctz)));
        }

        TextView jkzsTomorrowView = (TextView) findViewById(R.id.text_jkzs_tomorrow);
        jkzsTomorrowView.setText(mConstellationInfo.tomorrow_jkzs);

        TextView stzsTomorrowView = (TextView) findViewById(R.id.text_stzs_tomorrow);
        stzsTomorrowView.setText(mConstellationInfo.tomorrow_stzs);

        TextView xyysTomorrowView = (TextView) findViewById(R.id.text_xyys_tomorrow);
        xyysTomorrowView.setText(mConstellationInfo.tomorrow_xyrs);

        TextView xyszTomorrowView = (TextView) findViewById(R.id.text_xysz_tomorrow);
        xyszTomorrowView.setText(mConstellationInfo.tomorrow_xysz);

        TextView spxzTomorrowView = (TextView) findViewById(R.id.text_spxz_tomorrow);
        spxzTomorrowView.setText(mConstellationInfo.tomorrow_spxz);
    }

    /**
     * Maps a rating from 1 to 5 to the matching star drawable. Any other value, such as 0 or 6,
     * falls to default and keeps the one-star drawable; for example, 4 gives fourstar.
     */
    public int getStar(int value) {
        int ret = R.drawable.star;
        switch (value) {
        case 1:

            ret = R.drawable.star;
            break;
        case 2:
            ret = R.drawable.twostar;
            break;
        case 3:
            ret = R.drawable.threestar;
            break;
        case 4:
            ret = R.drawable.fourstar;
            break;
        case 5:
            ret = R.drawable.fivestar;
            break;
        default:
            break;
        }

        return ret;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Swaps the image only for the detail layout: the pressed drawable on down and the normal
        // one on up.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v.equals(findViewById(R.id.constellation_detail_layout))) {

                mDetailImgView
                        .setImageResource(R.drawable.constellation_detail_press);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v.equals(findViewById(R.id.constellation_detail_layout))) {
                mDetailImgView.setImageResource(R.drawable.constellation_detail);
            }
        }

        // Returning false leaves the event unconsumed, so the view's click handling still runs and
        // onClick can open the detail screen.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_return: {
            finish();
            break;
        }
        case R.id.constellation_detail_layout: {
            // The detail screen opens only once a constellation has been chosen; with id -1 the
            // tap does nothing.
            if (mConstellationInfo.id != -1) {
                Intent intent = new Intent(ConstellationActivity.this,
                        ConstellationDetailActivity.class);
                startActivity(intent);
            }

            break;
        }
        default:
            break;
        }
    }

    /**
     * A plain tap is forwarded as a long click, which makes the view show the context menu
     * registered in onCreate.
     */
    View.OnClickListener switchClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            mSwitchButton.performLongClick();
        }
    };

    View.OnCreateContextMenuListener mSwitchCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle("更换星座");

            // Adds one item per constellation, titled name plus range, with id CONSTELLATION_ID +
            // i; for i = 3 the id is 5, which onContextItemSelected maps back to index 3.
            for (int i = 0; i < mConstellatoinNames.length; i++) {
                String menutext = mConstellatoinNames[i];
                menutext += mConstellationRanges[i];
                menu.add(0, CONSTELLATION_ID + i, 0, menutext);
            }
        }

    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Subtracting CONSTELLATION_ID turns the item id back into the zero-based array index. The
        // view is redrawn from the cleared info before the download starts.
        mConstellationInfo.id = item.getItemId() - CONSTELLATION_ID;
        mConstellationInfo.clear();

        init();

        refreshConstellation(mConstellationInfo.id + 1);

        return true;
    }

    /**
     * Only shows a toast when Utility.isNetworkAvailable returns false; otherwise it shows a
     * progress dialog and starts a task that fills the shared info.
     */
    private void refreshConstellation(int id) {
        if (Utility.isNetworkAvailable(this)) {
            createProgressDialog();
            String url = "http://weather.example/xml/constell.jsp?cid="
                    + String.valueOf(id);

            UpdateConstellationAsyncTask task = new UpdateConstellationAsyncTask(
                    mConstellationInfo);
            task.execute(url);
        } else {
            Utility.showToast(this, "网络不可用");
        }
    }

    private void createProgressDialog() {
        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDlg.setMessage("正在更新数据，请稍候...");
        mProgressDlg.setIndeterminate(false);
        // Cancelable, so the user can dismiss the dialog while the download goes on; the task
        // still parses and redraws when it finishes.
        mProgressDlg.setCancelable(true);
        mProgressDlg.show();
    }

    /**
     * Clears the field after cancelling, so a second call does nothing, as when a failure message
     * and onPostExecute both run.
     */
    private void stopProgressDialog() {
        if (mProgressDlg != null) {
            mProgressDlg.cancel();
            mProgressDlg = null;
        }
    }

    /**
     * Downloads on a worker thread, then on the main thread stores the text to a file, parses it
     * into the given info object and redraws.
     */
    private class UpdateConstellationAsyncTask extends
            AsyncTask<String, Integer, String> {

        /**
         * Shadows the activity's field of the same name; the constructor is given that same
         * instance.
         */
        private ConstellationInfo mConstellationInfo = null;

        public UpdateConstellationAsyncTask(ConstellationInfo info) {
            mConstellationInfo = info;
        }

        protected String doInBackground(String... params) {
            String content = null;

            try {
                URL url = new URL(params[0]);
                URLConnection conn;
                // When Utility.isCmwap returns true, the connection goes through an HTTP proxy at
                // the system default host and port.
                if (Utility.isCmwap(ConstellationActivity.this)) {
                    Proxy proxy = new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress(
                                    android.net.Proxy.getDefaultHost(),
                                    android.net.Proxy.getDefaultPort()));
                    conn = url.openConnection(proxy);
                } else {
                    conn = url.openConnection();
                }

                if (conn != null) {
                    // Only the connect timeout is set, at 10 seconds; reading uses the
                    // connection's default.
                    conn.setConnectTimeout(10000);
                    InputStreamReader in = new InputStreamReader(conn
                            .getInputStream());
                    BufferedReader buffer = new BufferedReader(in);
                    // Only the first line of the response is kept, and it is treated as the whole
                    // document.
                    content = buffer.readLine();
                    buffer.close();
                    // An empty answer or a blank first line is a failed download too.
                    if (content == null || content.trim().length() == 0) {
                        throw new IOException("empty response");
                    }
                }
            } catch (Exception ex) {
                // Any failure posts what 1 to mHandler. When the failure comes from the
                // empty-response check, the blank content is returned and onPostExecute skips it.
                ex.printStackTrace();

                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessageDelayed(msg, 100);
            }

            return content;
        }

        protected void onPostExecute(String result) {
            // A null or blank result skips storing and redrawing and only closes the dialog; the
            // failure toast comes from MsgHandler.
            if (result != null && result.trim().length() != 0) {
                String filename = CityWeatherManager.FILE_PATH
                        + "/constellation.xml";
                File file = new File(filename);
                if (file != null) {
                    // The response replaces any earlier constellation.xml under
                    // CityWeatherManager.FILE_PATH and is then parsed back from that file.
                    try (FileOutputStream fos = new FileOutputStream(filename)) {
                        fos.write(result.getBytes());
                    } catch (Exception e) {
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessageDelayed(msg, 100);
                        // Returns before stopProgressDialog; the what 1 message closes the dialog
                        // instead.
                        return;
                    }

                    mConstellationInfo.readXML(Utility.openXML(filename));

                    CityWeatherManager.getInstance(ConstellationActivity.this)
                            .saveConstellationUpdateDate();

                    init();
                }

            }

            stopProgressDialog();
        }
    }

    /**
     * Runs on the main thread that created it: what 0 opens the constellation menu, what 1 closes
     * the progress dialog and shows an update failure toast, and other values are ignored.
     */
    private class MsgHandler extends Handler {
        public void handleMessage(Message message) {
            switch (message.what) {
            case 0: {
                mSwitchButton.performLongClick();
                break;
            }
            case 1: {
                stopProgressDialog();

                Utility.showToast(ConstellationActivity.this, "更新星座信息失败");
                break;
            }
            default:
                break;
            }
        }

    }
}
