/*
 * Runs a firmware upgrade of an Oxistar sensor from a web-UI card. It attaches to the sensor,
 * reads its firmware version and battery state, downloads the new image, then writes the image to
 * flash and shows progress. Control moves through callbacks: onReadyToConnect attaches,
 * onConnected on the attachment reads the version and asks for the device state, and the state
 * result either stops with a message or starts the download. The Continue button then starts
 * transmit mode and the flash write. mConnected controls toolbar visibility and makes the card
 * drop download results that arrive after detaching.
 */
package com.sollavia.sleep.cwebui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavia.bledevices2.BaseBleDevice;
import com.sollavia.bledevices2.BaseOxistarDevice;
import com.sollavia.bledevices2.BaseTransmitDevice;
import com.sollavia.bledevices2.FlashData;
import com.sollavia.bledevices2.OxistarDevice;
import com.sollavia.bxfile.util.StreamUtil;
import com.sollavia.sleep.FwVersionUtil;
import com.sollavia.sleep.R;
import com.sollavia.sleep.cwebui.base.CWUIOxistarCardLayout;
import com.sollavia.sleep.devices.OxistarAttachment;
import com.sollavia.sleep.devices.OxistarManager;
import com.sollavia.sleep.views.BatteryLevelIconView;
import com.sollavia.stdresult.Result;
import com.sollavia.stdresult.ResultListener;
import com.sollavia.webui.WUIAction;
import com.sollavia.webui.WUIBaseActivity;
import com.sollavia.webui.WUIContentFetcher;
import com.sollavia.webui.WUILayout;
import com.sollavia.webui.WUILayoutFactory;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CWUIOxistarUpgradeCardLayout extends CWUIOxistarCardLayout {

    private TextView mTvText;
    private TextView mTvInfo;
    private TextView mTvSensorName;
    private TextView mTvCurFwVersion;
    private TextView mTvLatestFwVersion;
    private BatteryLevelIconView mBlBatt;
    private TextView mTvBatt;
    private View mBtContinue;
    private TextView mTvStatus;
    private ProgressBar mProgressBar;

    /**
     * Read from the device on each connect and compared with mLatestFwVersion, which comes from
     * the card's JSON.
     */
    private String mCurFwVersion;
    private String mLatestFwVersion;
    /**
     * Fetched through WUIContentFetcher only after the device state shows an upgrade is needed and
     * the battery allows it.
     */
    private String mFirmwareImageHref;
    /**
     * True from onConnected until detach. requestToolbarVisibility reads it, and the download
     * callback reads it to ignore results that arrive after detaching.
     */
    private boolean mConnected;
    /**
     * Reset on every startConnect. A failed close before any connection is therefore silent, and
     * only a failed close after onConnected shows the disconnect error.
     */
    private boolean mConnectedOnce;

    /**
     * Set only when the download succeeds with an octet-stream type. That same path is the only
     * one that enables Continue, so startFwWrite runs only after this field has been assigned.
     */
    private File mFwFile;

    /**
     * json.getString throws if either key is missing, so the card cannot be built without both
     * values.
     */
    public CWUIOxistarUpgradeCardLayout(WUIBaseActivity activity, JSONObject json, Map<String, String> actionFields) throws Exception {
        super(activity, json, actionFields);

        mLatestFwVersion = json.getString("latestFirmwareVersion");
        mFirmwareImageHref = json.getString("firmwareImageHref");
    }

    /**
     * Each retry button calls this, so clearing mConnectedOnce here makes every new attempt start
     * with no earlier connection recorded.
     */
    @Override
    protected void startConnect() {
        mConnectedOnce = false;
        super.startConnect();
    }

    @Override
    protected View onCreateSensorUIView(ViewGroup parent) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.cwui_layout_card_oxistar_upgrade, parent, false);

        mTvText = view.findViewById(R.id.tvText);
        mTvInfo = view.findViewById(R.id.tvInfo);
        mTvSensorName = view.findViewById(R.id.tvSensorName);
        mTvCurFwVersion = view.findViewById(R.id.tvCurFwVersion);
        mTvLatestFwVersion = view.findViewById(R.id.tvLatestFwVersion);
        mBlBatt = view.findViewById(R.id.bvBattery);
        mTvBatt = view.findViewById(R.id.tvBatt);
        mBtContinue = view.findViewById(R.id.btContinue);
        mTvStatus = view.findViewById(R.id.tvStatus);
        mProgressBar = view.findViewById(R.id.progressBar);

        // The latest version is known from the JSON, so it is shown when the view is inflated. The
        // current version is filled in later by onConnected.
        mTvLatestFwVersion.setText(mLatestFwVersion);

        mBtContinue.setOnClickListener(mBtContinueOnClickListener);

        return view;
    }

    @Override
    protected boolean requestToolbarVisibility() {
        return mConnected;
    }

    /**
     * Clears the flag before the toolbar refresh so that requestToolbarVisibility already returns
     * false, then releases the attachment from OxistarManager.
     */
    private void detach() {
        mConnected = false;
        getActivity().updateToolbarVisibility();
        OxistarManager.getInstance().detach(mAttachment);
    }

    @Override
    protected void onReadyToConnect(String address, String name) {
        mTvSensorName.setText(name);
        switchToProgressIndeterminate(getActivity().getString(R.string.msg_connecting_to_sensor));
        OxistarManager.getInstance().attach(address, mAttachment);
    }

    @Override
    public void onHide() {
        detach();
        super.onHide();
    }

    /**
     * Asks the sensor for its state and chooses one of four outcomes: command error, no upgrade
     * needed, battery too low, or start the download.
     */
    private void startGetDeviceState() {
        mAttachment.getDevice().postCmdGetDeviceState(new ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.GetDeviceStateResponse>>() {
            @Override
            public void onResult(BaseTransmitDevice.CommandResult<BaseOxistarDevice.GetDeviceStateResponse> result) {
                // The reply can arrive after the card has been destroyed, and then its views must
                // not be touched.
                if (isDestroyed())
                    return;
                if (result.isFailure()) {
                    switchToMessage(R.drawable.cwui_ic_large_no_sensors,
                            getActivity().getString(R.string.msg_error_sensor_command),
                            getActivity().getString(R.string.wui_try_again),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startConnect();
                                }
                            });
                    detach();
                    return;
                }
                // For example, battPercentage 85 shows "85%" and sets the icon level to 0.85.
                mTvBatt.setText(String.format(Locale.US, "%s%%", result.successResult.battPercentage));
                mBlBatt.setLevel(result.successResult.battPercentage * 0.01f);
                if (FwVersionUtil.compareFwVersions(mLatestFwVersion, mCurFwVersion) > 0) { // latest bigger
                    // The sensor may upgrade if it is charging or has at least 30% battery. At 25%
                    // and not charging, the low-battery message is shown. At 25% and charging, the
                    // download starts.
                    if (result.successResult.mode == OxistarDevice.SensorMode.CHARGING.value || result.successResult.battPercentage >= 30) {
                        startFetchFirmwareImage();
                    } else {
                        mTvText.setText(R.string.msg_battery_insufficient_for_upgrade);
                        mTvInfo.setText(R.string.msg_upgrade_min_battery);
                        mTvStatus.setText("");
                        mProgressBar.setProgress(0);
                        mBtContinue.setEnabled(false);

                        // Shows the card with Continue disabled and offers no retry, so the user
                        // cannot start an upgrade from this state.
                        switchToSensor();
                    }
                } else {
                    mTvText.setText(R.string.msg_sensor_already_upgraded);
                    mTvInfo.setText("");
                    mTvStatus.setText("");
                    mProgressBar.setProgress(0);
                    mBtContinue.setEnabled(false);

                    switchToSensor();
                }
            }
        });
    }

    /**
     * Downloads the image with the activity's common action fields added to the request. On
     * success it stores the file and lets the user start the write.
     */
    private void startFetchFirmwareImage() {
        WUIAction action = new WUIAction(mFirmwareImageHref);
        getActivity().putCommonActionFields(action.fields);
        WUIContentFetcher.getInstance().startFetch(action, false, new WUIContentFetcher.SimpleFetchListener() {
            @Override
            public void onPostWork(Result<WUIContentFetcher.FetchResult, Exception> result) {
                // If the card detached while the download was running, for example through onHide
                // or an error, the result is dropped.
                if (isDestroyed() || !mConnected) {
                    return;
                }

                // A null content type, or any type not starting with application/octet-stream
                // (such as an HTML error page), is treated like a network failure.
                if (result.isFailure() || result.successResult.contentType == null || !result.successResult.contentType.startsWith("application/octet-stream")) {
                    switchToMessage(R.drawable.wui_ic_connection_error,
                            getActivity().getString(R.string.wui_msg_connection_error),
                            getActivity().getString(R.string.wui_try_again),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startConnect();
                                }
                            });
                    detach();
                    return;
                }

                mFwFile = result.successResult.file;

                mTvText.setText(R.string.msg_sensor_ready_to_upgrade);
                mTvInfo.setText(R.string.msg_sensor_upgrade_instr);
                mTvStatus.setText("");
                mProgressBar.setProgress(0);
                // This is the only place Continue becomes enabled.
                mBtContinue.setEnabled(true);

                switchToSensor();
            }
        });
    }

    /**
     * Receives connection events from OxistarManager after attach.
     */
    private final OxistarAttachment mAttachment = new OxistarAttachment() {
        @Override
        protected void onConnected() {
            mConnected = true;
            getActivity().updateToolbarVisibility();
            mConnectedOnce = true;
            // The firmware revision is read again on each connection, so a retry after an upgrade
            // sees the new version.
            mCurFwVersion = mAttachment.getDevice().getFwRevision();
            mTvCurFwVersion.setText(mCurFwVersion);
            startGetDeviceState();
        }

        @Override
        protected void onClosed(BaseBleDevice.CloseResult result) {
            // Only a failed close after at least one connection shows the disconnect error. A
            // normal close, or a failure before any connection, does nothing here.
            if (result.isFailure() && mConnectedOnce) {
                switchToMessage(R.drawable.cwui_ic_large_no_sensors, getActivity().getString(R.string.msg_error_sensor_disconnected), getActivity().getString(R.string.wui_try_again),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startConnect();
                            }
                        });
                detach();
            }
        }
    };

    private final View.OnClickListener mBtContinueOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled at once so that a second tap cannot start another transmit and write.
            mBtContinue.setEnabled(false);
            startSetTransmit();
        }
    };

    private void startSetTransmit() {
        // Shows 0% right away, before the sensor acknowledges the transmit command.
        mTvStatus.setText(getActivity().getString(R.string.msg_upgrading_x, 0));
        // The flash write starts only after this command succeeds. On failure the card shows an
        // error and detaches.
        mAttachment.getDevice().postCmdStartTransmit(1, new ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.StartTransmitResponse>>() {
            @Override
            public void onResult(BaseTransmitDevice.CommandResult<BaseOxistarDevice.StartTransmitResponse> result) {
                if (isDestroyed())
                    return;
                if (result.isFailure()) {
                    switchToMessage(R.drawable.cwui_ic_large_no_sensors,
                            getActivity().getString(R.string.msg_error_sensor_command),
                            getActivity().getString(R.string.wui_try_again),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startConnect();
                                }
                            });
                    detach();
                    return;
                }
                startFwWrite();
            }
        });
    }

    private void startFwWrite() {
        FlashData fd = new FlashData(BaseOxistarDevice.PACKET_SIZE_BYTES, BaseOxistarDevice.NB_PACKETS, null);
        // Reads the downloaded image into FlashData packets before any data goes to the sensor.
        try (InputStream in = new BufferedInputStream(new FileInputStream(mFwFile))) {
            // Read the image in 16-byte packets, padding the last one with 0xff
            for (int i = 0; ; i++) {
                // An image longer than NB_PACKETS packets raises a RuntimeException. The
                // IOException handler below does not catch it.
                if (i >= BaseOxistarDevice.NB_PACKETS) {
                    throw new RuntimeException("Too many packets in firmware image");
                }

                byte[] packet = new byte[BaseOxistarDevice.PACKET_SIZE_BYTES];
                // Pre-filling with 0xff keeps the bytes past the end of a short final read at
                // 0xff.
                Arrays.fill(packet, (byte)0xff);
                try {
                    // A false return ends the loop without storing that buffer. An EOFException
                    // instead stores the partly filled buffer first.
                    if (!StreamUtil.read(in, packet)) {
                        break;
                    }
                } catch (EOFException e) {
                    fd.setPacket(i, packet); // a short last packet keeps its 0xff tail
                    break;
                }
                fd.setPacket(i, packet);
            }
        } catch (IOException e) {
            // Any read error shows a preparation error with a retry and detaches without sending
            // anything to the sensor.
            e.printStackTrace();
            switchToMessage(R.drawable.cwui_ic_large_error,
                    getActivity().getString(R.string.msg_error_preparing_upgrade),
                    getActivity().getString(R.string.wui_try_again),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startConnect();
                        }
                    });
            detach();
            return;
        }

        // The number of valid packets becomes both the progress maximum and the divisor for the
        // percentage shown below.
        mProgressBar.setMax(fd.getNbValidPackets());

        mAttachment.getDevice().writeFlash(fd, new BaseOxistarDevice.WriteFlashListener() {
            // Counters kept per write. mNbWritten counts acknowledged packets, and mSkip limits
            // how often the UI updates.
            private int mSkip = 0;
            private int mNbWritten = 0;

            @Override
            public void onResult(BaseOxistarDevice.WriteFlashResult result) {
                if (isDestroyed())
                    return;

                // The session ends after the write either way, so the card detaches before showing
                // success or failure.
                detach();
                if (result.isFailure()) {
                    switchToMessage(R.drawable.cwui_ic_large_no_sensors,
                            getActivity().getString(R.string.msg_error_upgrading),
                            getActivity().getString(R.string.wui_try_again),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startConnect();
                                }
                            });
                } else {
                    switchToMessage(R.drawable.cwui_ic_large_success,
                            getActivity().getString(R.string.msg_sensor_upgraded),
                            getActivity().getString(R.string.msg_back),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // On success the button leaves the card through the activity's
                                    // back navigation instead of reconnecting.
                                    getActivity().onBackPressed();
                                }
                            });
                }
            }

            @Override
            public void onPacketWritten() {
                mNbWritten++;

                // The comparison uses the value before the increment, so the UI updates on packets
                // 11, 22, 33 and so on. For example, 110 written out of a maximum of 440 shows 110
                // * 100 / 440 = 25%, with integer division.
                if (mSkip++ == 10) {
                    mProgressBar.setProgress(mNbWritten);
                    mTvStatus.setText(getActivity().getString(R.string.msg_upgrading_x, mNbWritten * 100 / mProgressBar.getMax()));
                    mSkip = 0;
                }
            }
        });
    }

    /**
     * Registered with the web-UI layout system so that a card JSON can create this layout.
     */
    public static class Factory implements WUILayoutFactory {
        @Override
        public WUILayout newInstance(WUIBaseActivity activity, JSONObject json, Map<String, String> actionFields) throws Exception {
            return new CWUIOxistarUpgradeCardLayout(activity, json, actionFields);
        }
    }
}
