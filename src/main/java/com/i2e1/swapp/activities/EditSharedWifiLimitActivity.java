/*
 * Shows two five-step sliders for the data and time limits of a shared wifi place and saves the
 * chosen pair to the server. onCreate loads the allowed values and their display texts from
 * resource arrays and reads the Place from the intent. setupViews then puts each slider on the
 * index whose value equals the place's current limit. Slider moves write the chosen value straight
 * into the place's accessLimits object, and the save handler sends that object as it is. Only a
 * response with status 0 stores the place locally, announces the change on the event bus and
 * closes the screen.
 */
package com.i2e1.swapp.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.i2e1.api.ApiClient.ResponseCallback;
import com.i2e1.a.request.SetWifiPolicyRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.event.WifiShareUpdatedEvent;
import com.i2e1.swapp.model.Place;
import com.i2e1.swapp.types.ShopCategory;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.widget.CustomFontTextView;

import org.greenrobot.eventbus.EventBus;

/**
 * Lets the user change the data and time limits of a shared wifi.
 */
public class EditSharedWifiLimitActivity extends BaseActivity {

    /**
     * These arrays are static, so every instance shares them, and each onCreate reloads them from
     * resources. Index i in a values array matches index i in the texts array of the same kind and
     * slider position i.
     */
    private static int[] dataLimitValues, timeLimitValues;
    private static String[] dataLimitTexts, timeLimitTexts;
    SeekBar dataLimitSeekBar, timeLimitSeekBar;
    CustomFontTextView dataLimitTitle, timeLimitTitle;
    /**
     * There are exactly five labels per slider. setupViews derives each slider's maximum from
     * these array lengths, so slider positions run from 0 to 4.
     */
    CustomFontTextView[] dataLimitLabels = new CustomFontTextView[5];
    CustomFontTextView[] timeLimitLabels = new CustomFontTextView[5];
    /**
     * This is the place being edited. The sliders change its accessLimits in place, and that same
     * object is sent on save.
     */
    Place sharedData;
    View saveButton, cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shared_wifi_limits);
        dataLimitValues = getResources().getIntArray(R.array.wifi_data_limits_int);
        timeLimitValues = getResources().getIntArray(R.array.wifi_time_limits_int);
        dataLimitTexts = getResources().getStringArray(R.array.wifi_data_limits_text);
        timeLimitTexts = getResources().getStringArray(R.array.wifi_time_limits_text);
        sharedData = getIntent().getParcelableExtra("shared_data");
        // Without a place there is nothing to edit, so the screen closes before any view is wired
        // up.
        if (null != sharedData) {
            setupViews();
        } else {
            finish();
        }
    }

    private void setupViews() {
        setupToolbar();
        dataLimitTitle = (CustomFontTextView) findViewById(R.id.tvDataLimitTitle);
        timeLimitTitle = (CustomFontTextView) findViewById(R.id.tvTimeLimitTitle);
        saveButton = findViewById(R.id.btnSave);
        cancelButton = findViewById(R.id.btnCancel);
        dataLimitSeekBar = (SeekBar) findViewById(R.id.seekBarDataLimit);
        // The maximum is labels.length - 1 = 4, so progress is always a valid label index. The
        // values and texts arrays need at least five entries for the listeners to index them.
        dataLimitSeekBar.setMax(dataLimitLabels.length - 1);
        // Setting the secondary progress to the maximum draws the secondary track across the whole
        // bar.
        dataLimitSeekBar.setSecondaryProgress(dataLimitLabels.length - 1);
        timeLimitSeekBar = (SeekBar) findViewById(R.id.seekBarTimeLimit);
        timeLimitSeekBar.setMax(timeLimitLabels.length - 1);
        timeLimitSeekBar.setSecondaryProgress(timeLimitLabels.length - 1);
        dataLimitLabels[0] = (CustomFontTextView) findViewById(R.id.tvDataLimit1);
        dataLimitLabels[1] = (CustomFontTextView) findViewById(R.id.tvDataLimit2);
        dataLimitLabels[2] = (CustomFontTextView) findViewById(R.id.tvDataLimit3);
        dataLimitLabels[3] = (CustomFontTextView) findViewById(R.id.tvDataLimit4);
        dataLimitLabels[4] = (CustomFontTextView) findViewById(R.id.tvDataLimit5);
        timeLimitLabels[0] = (CustomFontTextView) findViewById(R.id.tvTimeLimit1);
        timeLimitLabels[1] = (CustomFontTextView) findViewById(R.id.tvTimeLimit2);
        timeLimitLabels[2] = (CustomFontTextView) findViewById(R.id.tvTimeLimit3);
        timeLimitLabels[3] = (CustomFontTextView) findViewById(R.id.tvTimeLimit4);
        timeLimitLabels[4] = (CustomFontTextView) findViewById(R.id.tvTimeLimit5);

        // This puts the slider on the current limit. If no resource value matches, the slider
        // stays at 0, nothing is highlighted and the title keeps its layout text. accessLimits
        // then keeps its original value until the user moves the slider.
        for (int i = 0; i < dataLimitValues.length; i++) {
            if (dataLimitValues[i] == sharedData.accessLimits.dataLimit) {
                dataLimitSeekBar.setProgress(i);
                highlightDataLimit(i);
                break;
            }
        }

        for (int i = 0; i < timeLimitValues.length; i++) {
            if (timeLimitValues[i] == sharedData.accessLimits.timeLimit) {
                timeLimitSeekBar.setProgress(i);
                highlightTimeLimit(i);
                break;
            }
        }

        // The listeners are attached after the initial setProgress calls, so positioning the
        // sliders above does not run them.
        dataLimitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Logger.logTagged("fatal", "sbDataLimit : " + progress);
                // The position is mapped to its resource value; for example, progress 2 stores
                // dataLimitValues[2]. fromUser is ignored, so any later programmatic setProgress
                // would write here too.
                sharedData.accessLimits.dataLimit = dataLimitValues[progress];
                highlightDataLimit(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        timeLimitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Logger.logTagged("fatal", "sbTimeLimit : " + progress);
                sharedData.accessLimits.timeLimit = timeLimitValues[progress];
                highlightTimeLimit(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request carries the listing id and the accessLimits object the sliders have
                // been editing, so it holds whatever positions are shown when the user taps.
                SetWifiPolicyRequest setWifiPolicyRequest = new SetWifiPolicyRequest(sharedData.getListingId(), sharedData.accessLimits);
                // The request is sent through the connectionPollerOn inherited from BaseActivity,
                // and each tap sends a new one.
                connectionPollerOn.sendRequest(EditSharedWifiLimitActivity.this, setWifiPolicyRequest, new ResponseCallback() {
                    @Override
                    public void onSuccess(String jsonResult) {
                        BaseResponse response = ResponseParser.parse("SetLinqWifiLimitParam", jsonResult);
                        // Status 0 counts as success. Any other status leaves the screen open with
                        // a generic error toast, so the user can tap save again.
                        if (response.status == 0) {
                            LocalDatabaseUtils localDatabase = LocalDatabaseUtils.getInstance(AppController.getInstance());
                            // Before the record is stored through insertSharedMarker, its type is
                            // set to the LINQ category code.
                            sharedData.setType(ShopCategory.LINQ.getCode());
                            localDatabase.insertSharedMarker(sharedData);
                            // The event is posted only after the local record is written, so
                            // subscribers can refresh from it. finish comes last, so the screen
                            // closes only on success.
                            EventBus.getDefault().post(new WifiShareUpdatedEvent());
                            finish();
                        } else {
                            AppUtils.showToast(EditSharedWifiLimitActivity.this, getString(R.string.message_something_went_wrong));
                        }
                    }

                    @Override
                    public void onError(BaseResponse errorResponse) {
                        Logger.logTagged("fatal", "error : " + errorResponse);
                        AppUtils.showToast(EditSharedWifiLimitActivity.this, getString(R.string.message_something_went_wrong));
                    }
                });
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Sets the title from the text for the chosen position, greys every label, then colours only
     * the chosen one with the accent colour. The result is that exactly one label stands out.
     */
    private void highlightDataLimit(int progress) {
        dataLimitTitle.setText(getString(R.string.label_data_limit_mb, dataLimitTexts[progress]));
        // The loop runs over the texts length but indexes dataLimitLabels, so the texts array must
        // have no more entries than the five labels.
        for (int i = 0; i < dataLimitTexts.length; i++) {
            dataLimitLabels[i].setTextColor(AppUtils.getColor(EditSharedWifiLimitActivity.this, R.color.secondary_text));
        }
        dataLimitLabels[progress].setTextColor(AppUtils.getColor(EditSharedWifiLimitActivity.this, R.color.colorAccent));
    }

    private void highlightTimeLimit(int progress) {
        timeLimitTitle.setText(getString(R.string.label_time_limit_hr, timeLimitTexts[progress]));
        for (int i = 0; i < timeLimitTexts.length; i++) {
            timeLimitLabels[i].setTextColor(AppUtils.getColor(EditSharedWifiLimitActivity.this, R.color.secondary_text));
        }
        timeLimitLabels[progress].setTextColor(AppUtils.getColor(EditSharedWifiLimitActivity.this, R.color.colorAccent));
    }

    /**
     * setSupportActionBar must come first so the calls below configure this toolbar. The up arrow
     * enabled here is handled in onOptionsItemSelected.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.label_share_wifi_settings));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    /**
     * The up arrow closes the screen without saving; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
