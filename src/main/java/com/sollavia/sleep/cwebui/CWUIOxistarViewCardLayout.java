/*
 * Card that ties the base Oxistar card to one sensor through OxistarManager and fills its views
 * from the sensor's callbacks. The base class calls onReadyToConnect with an address, which
 * attaches mAttachment. onConnected marks the card connected and reads the serial number, and
 * success shows the sensor view and may offer a firmware upgrade. A failed read, or a failed close
 * after a connection, shows a retry message and detaches. onHide detaches and cancels the
 * callbacks posted on mHandler, which onCreateSensorUIView creates, so that view must be built
 * before a beat, a prompt or a hide.
 */
package com.sollavia.sleep.cwebui;

import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavia.bledevices2.BaseBleDevice;
import com.sollavia.bledevices2.BaseOxistarDevice;
import com.sollavia.bledevices2.BaseTransmitDevice;
import com.sollavia.sleep.FwVersionUtil;
import com.sollavia.sleep.R;
import com.sollavia.sleep.SerialNumberUtil;
import com.sollavia.sleep.cwebui.base.CWUIOxistarCardLayout;
import com.sollavia.sleep.devices.OxistarAttachment;
import com.sollavia.sleep.devices.OxistarManager;
import com.sollavia.sleep.views.BatteryLevelIconView;
import com.sollavia.sleep.views.GaugeView;
import com.sollavia.sleep.views.PlethView;
import com.sollavia.stdresult.ResultListener;
import com.sollavia.webui.WUIBaseActivity;
import com.sollavia.webui.WUILayout;
import com.sollavia.webui.WUILayoutFactory;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Card that connects to an Oxistar sensor and shows its live readings: SpO2, heart rate, PI,
 * signal quality, battery and a pleth trace. The toolbar shows only while a connection is up.
 */
public class CWUIOxistarViewCardLayout extends CWUIOxistarCardLayout
{
    /**
     * Both are read with a null default, so leaving either key out of the JSON turns off the
     * upgrade prompt.
     */
    private String mLatestFirmwareVersion;
    private String mSensorUpgradeHref;

    public CWUIOxistarViewCardLayout(WUIBaseActivity activity, JSONObject jsonObject, Map<String, String> actionFields) throws Exception
    {
        super(activity, jsonObject, actionFields);

        mLatestFirmwareVersion = jsonObject.optString("latestFirmwareVersion", null);
        mSensorUpgradeHref = jsonObject.optString("sensorUpgradeHref", null);
    }

    @Override
    protected void startConnect()
    {
        // Cleared on each attempt so that onClosed ignores a failed close until onConnected sets
        // it again, and a sensor that never connects shows no disconnect message.
        mConnectedOnce = false;
        super.startConnect();
    }

    @Override
    protected View onCreateSensorUIView(ViewGroup parent)
    {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.cwui_layout_card_oxistar_view, parent, false);
        mTvSensorName = view.findViewById(R.id.tvSensorName);
        mTvBatt = view.findViewById(R.id.tvBatt);
        mPvPleth = view.findViewById(R.id.pvPleth);
        mTvSpO2 = view.findViewById(R.id.tvSpO2);
        mTvHeartRate = view.findViewById(R.id.tvHeartRate);
        mTvPI = view.findViewById(R.id.tvPI);
        mBlBatt = view.findViewById(R.id.bvBattery);
        mGvMovt = view.findViewById(R.id.gvMovt);
        mTvFwRevision = view.findViewById(R.id.tvFwRevision);
        mIvHeart = view.findViewById(R.id.ivHeart);

        // The same handler runs the heart flash reset and the delayed upgrade prompt, so onHide
        // can cancel both with one call.
        mHandler = new Handler();

        mPvPleth.setOnHeartBeatListener(new PlethView.OnHeartBeatListener()
        {
            @Override
            public void onHeartBeat()
            {
                // The flag drops beats that arrive while a flash is showing: the filled heart is
                // set at once and the outline comes back 200 ms later, so two beats 100 ms apart
                // give one flash.
                if (!mHeartBeat)
                {
                    mHeartBeat = true;
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The layout can be destroyed within the 200 ms delay, and its views
                            // must not be touched then.
                            if (isDestroyed())
                                return;

                            mIvHeart.setImageResource(R.drawable.ic_heart);
                            mHeartBeat = false;
                        }
                    }, 200L);
                    mIvHeart.setImageResource(R.drawable.ic_heart_fill);
                }
            }
        });

        return view;
    }

    @Override
    protected boolean requestToolbarVisibility()
    {
        // The activity asks again each time updateToolbarVisibility is called, which happens
        // whenever mConnected changes.
        return mConnected;
    }

    /**
     * Used on hide, on a failed serial number read and on a failed close after a connection. It
     * clears the flag before refreshing the toolbar so the toolbar hides, then releases the
     * attachment.
     */
    private void detach()
    {
        mConnected = false;
        getActivity().updateToolbarVisibility();
        OxistarManager.getInstance().detach(mAttachment);
    }

    @Override
    protected void onReadyToConnect(String address, String sensorName)
    {
        mTvSensorName.setText(sensorName);
        switchToProgressIndeterminate(getActivity().getString(R.string.msg_connecting_to_sensor));
        // From here the connection and data callbacks arrive through mAttachment.
        OxistarManager.getInstance().attach(address, mAttachment);
    }

    private void startReadDeviceSerialNumber()
    {
        // Runs on each connection from onConnected, and its result decides whether the card shows
        // the sensor view or an error with a retry button.
        mAttachment.getDevice().postCmdReadInfo(49, new ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.ReadInfoResponse>>()
        {
            @Override
            public void onResult(BaseTransmitDevice.CommandResult<BaseOxistarDevice.ReadInfoResponse> result)
            {
                // The reply can come after the card is destroyed, and nothing should change then.
                if (isDestroyed())
                    return;

                if (result.isSuccess())
                {
                    mSerialNumber = SerialNumberUtil.getSerialNumber(result.successResult.data);

                    String fwRevision = mAttachment.getDevice().getFwRevision();
                    // The trace is cleared before the sensor view appears so no samples from
                    // before the read are drawn.
                    mPvPleth.reset();
                    mTvFwRevision.setText(getActivity().getString(R.string.msg_serial_no_fw_version, SerialNumberUtil.formatSerialNumber(mSerialNumber), FwVersionUtil.formatFwVersion(fwRevision)));

                    switchToSensor();

                    // Prompts only when both upgrade fields were given and the latest version is
                    // newer than the device revision, part by part as numbers. For example, "1.10"
                    // against "1.9" prompts, and equal versions do not.
                    if (mLatestFirmwareVersion != null && mSensorUpgradeHref != null && FwVersionUtil.compareFwVersions(mLatestFirmwareVersion, fwRevision) > 0)
                    {
                        // Shown a second after the sensor view appears. Because it is posted on
                        // mHandler, hiding the card within that second cancels the dialog.
                        mHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.msg_upgrade_sensor)
                                    .setMessage(R.string.msg_upgrade_available)
                                    .setNegativeButton(R.string.msg_no, null)
                                    .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            getActivity().followHref(mSensorUpgradeHref);
                                        }
                                    })
                                    .show();
                            }
                        }, 1000L);
                    }
                }
                else
                {
                    // Try again calls startConnect, which clears mConnectedOnce before the base
                    // class connects again.
                    switchToMessage(R.drawable.cwui_ic_large_no_sensors, getActivity().getString(R.string.msg_error_sensor_command), getActivity().getString(R.string.wui_try_again), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            startConnect();
                        }
                    });
                    detach();
                }
            }
        });
    }

    @Override
    public void onHide()
    {
        // Detaching first refreshes the toolbar and stops the sensor callbacks, then removing the
        // pending callbacks stops a heart reset or upgrade dialog from running after the hide.
        detach();
        mHandler.removeCallbacksAndMessages(null);
        super.onHide();
    }

    // OxistarAttachment

    private boolean mHeartBeat;
    private Handler mHandler;
    /**
     * True from onConnected until detach, and read by requestToolbarVisibility.
     */
    private boolean mConnected;

    private final OxistarAttachment mAttachment = new OxistarAttachment()
    {
        @Override
        protected void onConnected()
        {
            mConnected = true;
            getActivity().updateToolbarVisibility();
            mConnectedOnce = true;
            startReadDeviceSerialNumber();
        }

        @Override
        protected void onClosed(BaseBleDevice.CloseResult result)
        {
            // A close that succeeds, or one that fails before onConnected ran for this attempt,
            // changes nothing on screen.
            if (result.isFailure() && mConnectedOnce)
            {
                switchToMessage(R.drawable.cwui_ic_large_no_sensors, getActivity().getString(R.string.msg_error_sensor_disconnected), getActivity().getString(R.string.wui_try_again), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startConnect();
                    }
                });
                detach();
            }
        }

        @Override
        protected void onOximeterData(byte[] data, int spO2, int heartRate, double pi, int status, int sqi, int battery)
        {
            // Starts as opaque white for each packet, so the text becomes fully opaque again once
            // status returns to zero.
            int colour = 0xffffffff;

            // 0xff is treated as no reading and shows "--".
            mTvSpO2.setText(spO2 == 0xff ? "--" : String.format(Locale.US, "%d", spO2));
            mTvHeartRate.setText(heartRate == 0xff ? "--" : String.format(Locale.US, "%d", heartRate));
            mTvPI.setText(spO2 == 0xff ? "--" : String.format("%.1f", pi));
            // The SQI maps onto 0..1 over 254, so 127 gives 0.5. A missing value shows an empty
            // gauge.
            mGvMovt.setLevel(sqi == 0xff ? 0 : sqi / 254.0f);
            // A battery value of 0xff hides the text and the icon. Otherwise 75 shows "75%" and an
            // icon level of 0.75.
            if (battery == 0xff)
            {
                mTvBatt.setVisibility(View.GONE);
                mBlBatt.setVisibility(View.GONE);
            }
            else
            {
                mTvBatt.setVisibility(View.VISIBLE);
                mTvBatt.setText(String.format(Locale.US, "%d%%", battery));
                mBlBatt.setVisibility(View.VISIBLE);
                mBlBatt.setLevel(battery / 100.0f);
            }
            // half-transparent white while the reading is flagged
            if (status != 0)
                colour = (colour & 0xffffff) | 0x80000000;
            mTvSpO2.setTextColor(colour);
            mTvHeartRate.setTextColor(colour);
            mTvPI.setTextColor(colour);
        }

        @Override
        protected void onOximeterView(byte[] data, int drop, float[] viewSignalsA, float[] viewSignalsB, float viewXa, float viewYa, float viewZa)
        {
            // Dropped samples are removed before the new block is added, and only viewSignalsB is
            // drawn in the trace.
            if (drop != 0)
                mPvPleth.dropSamples(drop);
            mPvPleth.addSamples(viewSignalsB);
        }
    };

    private TextView mTvSensorName;
    private TextView mTvBatt;
    private PlethView mPvPleth;
    private TextView mTvSpO2;
    private TextView mTvHeartRate;
    private TextView mTvPI;
    private BatteryLevelIconView mBlBatt;
    private GaugeView mGvMovt;
    private TextView mTvFwRevision;
    private ImageView mIvHeart;
    private String mSerialNumber;
    /**
     * Set in onConnected and cleared in startConnect, so it is true only after the current attempt
     * has connected.
     */
    private boolean mConnectedOnce;

    /**
     * Creates the card from its JSON description and the action fields, which go unchanged to the
     * base class.
     */
    public static class Factory implements WUILayoutFactory
    {
        @Override
        public WUILayout newInstance(WUIBaseActivity activity, JSONObject jsonObject, Map<String, String> actionFields) throws Exception
        {
            return new CWUIOxistarViewCardLayout(activity, jsonObject, actionFields);
        }
    }
}
