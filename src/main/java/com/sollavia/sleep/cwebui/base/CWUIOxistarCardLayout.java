/*
 * Guides the user step by step until a subclass can connect to an Oxistar sensor. The steps are
 * location permission, then turning Bluetooth on with polling, then either a preselected address
 * and name or a 4 second BLE scan that keeps only matching devices. The scan result leads to one
 * of three outcomes: a troubleshooting message that checks location settings, a list sorted by
 * signal, or a direct handoff through onReadyToConnect. The switchTo methods keep one of four
 * panels visible: device list, message, progress or the subclass's sensor UI. mHwAddress and
 * mSensorName hold the chosen sensor across steps and are exported by getFormFields. A main-looper
 * Handler runs the delayed steps, and onHide cancels them.
 */
package com.sollavia.sleep.cwebui.base;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavia.androidbledrv.ABleScanner;
import com.sollavia.blebase.BleDeviceList;
import com.sollavia.blebase.BleScanner;
import com.sollavia.blebase.BleUtil;
import com.sollavia.bledevices2.OxistarDevice;
import com.sollavia.sleep.LocationUtil;
import com.sollavia.sleep.R;
import com.sollavia.sleep.activities.PermissionActivity;
import com.sollavia.webui.WUIBaseActivity;
import com.sollavia.webui.WUILayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base class for card layouts that may interact with an Oxistar sensor.
 * <p>The layout handles location permissions, location activation, bluetooth activation and interactive sensor search.
 */
public abstract class CWUIOxistarCardLayout extends WUILayout {

    private static final int MY_REQUEST_PERMISSIONS = 1;
    /**
     * Requested both on the first attempt in startConnect and on every retry after a denial.
     */
    private static final String[] PERMISSIONS_LOCATION = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Passed to the location resolution starter and matched in onActivityResult to route the reply
     * to onLocationActivityResult.
     */
    private static final int LOCATION_RESULT = 1;

    /**
     * Created in onCreateRootView on the main looper, so delayed runnables touch views on the UI
     * thread; every pending callback is dropped in onHide.
     */
    private Handler mHandler;
    /**
     * Optional link; when null, the "sensor not found" message shows no help button.
     */
    private String mSensorNotFoundHelpHref;
    /**
     * Optional link used by both location messages; when null they show no help button.
     */
    private String mLocationHelpHref;
    private FrameLayout mFlContainer;
    private LinearLayout mLlError;
    private LinearLayout mLlDeviceList;
    private RelativeLayout mRlProgress;
    private TextView mTvProgress;
    private TextView mBtErrorAction;
    private ImageView mIvErrorIcon;
    private TextView mTvErrorMsg;
    private TextView mTvErrorHelp;
    private ListView mLvDeviceList;
    private ProgressBar mPbDeterminate;
    private ProgressBar mPbIndeterminate;

    /**
     * Built by the subclass and put into mFlContainer; every switchTo method sets its visibility,
     * so it must exist before any of them runs.
     */
    private View mSensorUIView;

    /**
     * Replaced at the start of each scan, so results from an earlier scan never reach the new
     * device list.
     */
    private BleDeviceList mBleDeviceList;
    /**
     * Stays null until the first scan, which is why onHide checks it before closing.
     */
    private ABleScanner mDeviceScanner;

    /**
     * Filled from the action fields, from a single scan hit or from a list tap; together with
     * mHwAddress it decides whether scanning is skipped.
     */
    private String mSensorName;
    private String mHwAddress;

    /**
     * Initializes the layout.
     */
    public CWUIOxistarCardLayout(WUIBaseActivity activity, JSONObject layoutModel, Map<String, String> actionFields) throws Exception {
        super(activity);
        // optString with a null default leaves the help button off when the model has no such key.
        mSensorNotFoundHelpHref = layoutModel.optString("sensorNotFoundHelpHref", null);
        mLocationHelpHref = layoutModel.optString("locationHelpHref", null);
        // Map.get yields null for a missing key, so only a pair of both fields marks a preselected
        // sensor.
        mSensorName = actionFields.get("sensorName");
        mHwAddress = actionFields.get("hwAddress");
    }

    @Override
    protected View onCreateRootView(Bundle savedState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.cwui_layout_card_base_oxistar, null, false);

        // Created here rather than in the constructor, so delayed work can be posted only after
        // the root view exists.
        mHandler = new Handler(Looper.getMainLooper());

        mFlContainer = rootView.findViewById(R.id.flContainer);
        mLlError = rootView.findViewById(R.id.llError);
        mLlDeviceList = rootView.findViewById(R.id.llDeviceList);
        mRlProgress = rootView.findViewById(R.id.rlProgress);
        mTvProgress = rootView.findViewById(R.id.tvProgress);
        mBtErrorAction = rootView.findViewById(R.id.btErrorAction);
        mIvErrorIcon = rootView.findViewById(R.id.ivErrorIcon);
        mTvErrorMsg = rootView.findViewById(R.id.tvErrorMsg);
        mTvErrorHelp = rootView.findViewById(R.id.tvErrorHelp);
        mLvDeviceList = rootView.findViewById(R.id.lvDeviceList);
        mPbDeterminate = rootView.findViewById(R.id.pbDeterminate);
        mPbIndeterminate = rootView.findViewById(R.id.pbIndeterminate);

        // The subclass view is created before the panel switching starts, since every switchTo
        // method dereferences it.
        mSensorUIView = onCreateSensorUIView(mFlContainer);
        mFlContainer.addView(mSensorUIView);

        mLvDeviceList.setOnItemClickListener(mLvDeviceListItemClick);

        // Cleared so onHide does not close anything until startScan has opened a scanner.
        mDeviceScanner = null;

        return rootView;
    }

    @Override
    public void getFormFields(Map<String, String> formFields) {
        super.getFormFields(formFields);
        // Exported only as a pair; if just one of the two is known, neither is written.
        if (mHwAddress != null && mSensorName != null) {
            formFields.put("hwAddress", mHwAddress);
            formFields.put("sensorName", mSensorName);
        }
    }

    /**
     * Creates the UI for the sensor interaction.
     * <p>The UI is made visible when the switchToSensor() method is called.
     * @param container the parent ViewGroup that will hold the returned UI.
     * @return the sensor UI.
     */
    protected abstract View onCreateSensorUIView(ViewGroup container);

    /**
     * Called when a sensor has been selected so a connection may be established.
     * @param hwAddress the sensor hardware bluetooth address.
     * @param deviceName the device name.
     */
    protected abstract void onReadyToConnect(String hwAddress, String deviceName);

    /**
     * Hides the UI.
     */
    protected void switchToNone() {
        // Hides all four panels, leaving a blank card while the permission screen is up.
        mLlDeviceList.setVisibility(View.GONE);
        mLlError.setVisibility(View.GONE);
        mRlProgress.setVisibility(View.GONE);
        mSensorUIView.setVisibility(View.GONE);
    }

    /**
     * Displays a message.
     * @param iconRes resource of the icon to display.
     * @param msg the message.
     * @param actionMsg the message of the action button.
     * @param actionListener the OnClickListener of the action button.
     * @param helpMsg the message of the help button or null if none.
     * @param helpListener the OnClickListener of the help button or null if none.
     */
    protected void switchToMessage(@DrawableRes int iconRes, String msg, String actionMsg, View.OnClickListener actionListener, String helpMsg, View.OnClickListener helpListener) {
        mLlDeviceList.setVisibility(View.GONE);
        mLlError.setVisibility(View.VISIBLE);
        mRlProgress.setVisibility(View.GONE);
        mSensorUIView.setVisibility(View.GONE);
        mIvErrorIcon.setImageResource(iconRes);
        mTvErrorMsg.setText(msg);
        mBtErrorAction.setText(actionMsg);
        mBtErrorAction.setOnClickListener(actionListener);
        // The help link appears only when both a text and a listener are given; otherwise it is
        // hidden, so a help link from an earlier message does not stay.
        if (helpMsg != null && helpListener != null) {
            mTvErrorHelp.setVisibility(View.VISIBLE);
            mTvErrorHelp.setText(helpMsg);
            mTvErrorHelp.setOnClickListener(helpListener);
        } else {
            mTvErrorHelp.setVisibility(View.GONE);
        }
    }

    /**
     * Displays a message without help button.
     * @param iconRes resource of the icon to display.
     * @param msg the message.
     * @param actionMsg the message of the action button.
     * @param actionListener the OnClickListener of the action button.
     */
    protected void switchToMessage(@DrawableRes int iconRes, String msg, String actionMsg, View.OnClickListener actionListener) {
        switchToMessage(iconRes, msg, actionMsg, actionListener, null, null);
    }

    /**
     * Displays the list of Oxistars found.
     */
    protected void switchToList() {
        mLlDeviceList.setVisibility(View.VISIBLE);
        mLlError.setVisibility(View.GONE);
        mRlProgress.setVisibility(View.GONE);
        mSensorUIView.setVisibility(View.GONE);
    }

    /**
     * Displays the progress bar in indeterminate mode.
     * @param msg message to display.
     */
    protected void switchToProgressIndeterminate(String msg) {
        mLlDeviceList.setVisibility(View.GONE);
        mLlError.setVisibility(View.GONE);
        mRlProgress.setVisibility(View.VISIBLE);
        mSensorUIView.setVisibility(View.GONE);
        mPbDeterminate.setVisibility(View.GONE);
        mPbIndeterminate.setVisibility(View.VISIBLE);
        mTvProgress.setText(msg);
    }

    /**
     * Displays the progress bar in determinate mode.
     * @param msg message to display.
     * @param durationMS animation duration in milliseconds.
     */
    protected void switchToProgressDeterminate(String msg, int durationMS) {
        mLlDeviceList.setVisibility(View.GONE);
        mLlError.setVisibility(View.GONE);
        mRlProgress.setVisibility(View.VISIBLE);
        mSensorUIView.setVisibility(View.GONE);
        mPbDeterminate.setVisibility(View.VISIBLE);
        mPbIndeterminate.setVisibility(View.GONE);
        // Animates progress linearly from 0 to 1000 over durationMS; for example, 2000 ms into a
        // 4000 ms run the value is 500.
        ObjectAnimator animation = ObjectAnimator.ofInt(mPbDeterminate, "progress", 0, 1000);
        animation.setDuration(durationMS);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
        mTvProgress.setText(msg);
    }

    /**
     * Displays the sensor UI.
     */
    protected void switchToSensor() {
        mLlDeviceList.setVisibility(View.GONE);
        mLlError.setVisibility(View.GONE);
        mRlProgress.setVisibility(View.GONE);
        mSensorUIView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShow() {
        super.onShow();
        // Each time the card is shown, the whole flow restarts from the permission request.
        startConnect();
    }

    @Override
    public void onHide() {
        // Cancels pending Bluetooth checks and the scan-finish runnable, so none of them changes
        // the UI while the card is hidden.
        mHandler.removeCallbacksAndMessages(null);
        if (mDeviceScanner != null) {
            mDeviceScanner.close();
        }
        super.onHide();
    }

    /**
     * Starts the connection process.
     */
    protected void startConnect() {
        switchToNone();
        // mOnPermissionResult continues the flow once the permission screen finishes.
        PermissionActivity.show(getActivity(), PERMISSIONS_LOCATION, getActivity().getString(R.string.msg_location_permission_rationale), mOnPermissionResult);
    }

    private void activateBluetooth() {
        // Get Bluetooth Adapter and check its state.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No default adapter means the device has no Bluetooth; the flow stops here until the user
        // tries again.
        if (bluetoothAdapter == null) {
            switchToMessage(R.drawable.cwui_ic_large_error,
                    getActivity().getString(R.string.msg_bluetooth_adapter_not_found),
                    getActivity().getString(R.string.wui_try_again), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startConnect();
                        }
                    });
            return;
        }

        if (bluetoothAdapter.isEnabled()) {
            startScan();
        } else {
            // Activate bluetooth adapter.
            bluetoothAdapter.enable();

            // enable() only starts turning the adapter on, so the code polls its state instead of
            // scanning right away.
            switchToProgressIndeterminate(getActivity().getString(R.string.msg_activating_bluetooth));
            mHandler.postDelayed(new Runnable() {
                // The counter belongs to this runnable instance, which reposts itself with
                // postDelayed(this), so it builds up across checks and restarts at zero on every
                // new activateBluetooth call.
                private int mFailedChecks = 0;

                @Override
                public void run() {
                    // Fetches the adapter again on each check and reads its current state.
                    if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        startScan();
                    } else {
                        mFailedChecks++;
                        // The first check runs 1 s after enable(), then every second. The sixth
                        // failed check makes mFailedChecks 6, so the error appears after about 6 s.
                        if (mFailedChecks > 5) {
                            switchToMessage(R.drawable.cwui_ic_large_error,
                                    getActivity().getString(R.string.msg_activate_bluetooth_error_instructions),
                                    getActivity().getString(R.string.wui_try_again), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            startConnect();
                                        }
                                    });
                        } else {
                            // Continue checking.
                            mHandler.postDelayed(this, 1000);
                        }
                    }
                }
            }, 1000);
        }
    }

    private void startScan() {
        // With both values preselected, no scanner is opened and the subclass is asked to connect
        // at once.
        if (mSensorName != null && mHwAddress != null) {
            // Device has been pre-selected.
            onReadyToConnect(mHwAddress, mSensorName);
        } else {
            // Scan for Oxistars.
            switchToProgressDeterminate(getActivity().getString(R.string.msg_searching_sensors), 4000);
            // Uses the same 4000 ms as the progress animation, so the bar is full when the scan
            // results are processed.
            mHandler.postDelayed(mFinishScanRunnable, 4000);
            mBleDeviceList = new BleDeviceList(0);
            mDeviceScanner = new ABleScanner();
            // Reacts only to a failed close; it cancels the pending finish step so the error
            // message is not overwritten by result processing. A successful close, such as the one
            // in mFinishScanRunnable, does nothing here.
            mDeviceScanner.setOnClosedListener(new BleScanner.OnClosedListener() {
                @Override
                public void onClosed(BleScanner.CloseResult result) {
                    if (!result.isSuccess()) {
                        // An error occurred during the scan.
                        mHandler.removeCallbacks(mFinishScanRunnable);
                        switchToMessage(R.drawable.cwui_ic_large_error,
                                getActivity().getString(R.string.msg_find_sensor_error),
                                getActivity().getString(R.string.wui_try_again), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        startConnect();
                                    }
                                });
                    }
                }
            });
            mDeviceScanner.setOnScanListener(new BleScanner.OnScanListener() {
                @Override
                public void onScan(byte[] bdAddr, String deviceName, int rssi, byte[] scanRsp) {
                    // Accept Oxistar only.
                    if ("BXPO_001".equals(deviceName)) {
                        // Filters only on the advertised name here; the check on manufacturer data
                        // runs when the scan finishes.
                        mBleDeviceList.notifyDevice(bdAddr, deviceName, rssi, scanRsp);
                    }
                }
            });
            // Opened after both listeners are set, so no early callback is missed.
            mDeviceScanner.open();
        }
    }

    private final Runnable mFinishScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Closes the scanner before reading the list, so no further notifications arrive while
            // the list is built.
            mDeviceScanner.close();

            ArrayList<DevListItem> list = new ArrayList<>();
            for (BleDeviceList.Device device : mBleDeviceList.getList()) {
                // Uses each device's most recent scan response; a device is kept only if its
                // manufacturer data is exactly 4 bytes and byte 2 equals the OXIMETER mode value,
                // and any other device is dropped.
                byte[] manufacturerData = BleUtil.getManufacturerSpecificData(device.lastScanRsp);
                if (manufacturerData.length == 4 && manufacturerData[2] == OxistarDevice.SensorMode.OXIMETER.value) {
                    String hwAddress = BleUtil.bdAddrToString(device.bdAddr);
                    String sensorName = "Oxistar";
                    // Byte 3 is read unsigned through & 0xFF; values 0 to 99 give a numbered name,
                    // for example 7 gives "Oxistar -07", while values 100 to 255 keep the plain
                    // name.
                    if ((manufacturerData[3] & 0xFF) < 100) {
                        // Numbered name.
                        sensorName = String.format(Locale.US, "%s -%02d", "Oxistar", manufacturerData[3] & 0xFF);
                    }
                    // RSSI is stored as the signal strength and used only to sort the list.
                    list.add(new DevListItem(sensorName, hwAddress, device.rssi));
                }
            }
            // No match leads to troubleshooting, several matches lead to a list, and exactly one
            // match is connected without asking.
            if (list.isEmpty()) {
                sensorNotFoundTroubleshoot();
            } else if (list.size() > 1) {
                // Show list.
                Collections.sort(list, new Comparator<DevListItem>() {
                    @Override
                    public int compare(DevListItem e1, DevListItem e2) {
                        // Negating the comparison sorts from strongest to weakest, so an RSSI of
                        // -45 comes before -70.
                        return -Float.compare(e1.signalStrength, e2.signalStrength);
                    }
                });
                // The adapter picks signal icons by rank in this sorted order.
                mLvDeviceList.setAdapter(new DevListAdapter(getActivity(), list));
                switchToList();
            } else {
                // Oxistar found.
                mHwAddress = list.get(0).hwAddress;
                mSensorName = list.get(0).name;
                onReadyToConnect(mHwAddress, mSensorName);
            }
        }
    };

    private void sensorNotFoundTroubleshoot() {
        // Shows a spinner while the location settings check runs asynchronously.
        switchToProgressIndeterminate(getActivity().getString(R.string.msg_searching_sensors));

        LocationUtil.displayLocationSettingsRequest(getActivity(), new LocationUtil.OnResultListener() {
            @Override
            public void onResult(int statusCode, final LocationUtil.ResolutionStarter resolutionStarter) {
                // Any status other than 0 takes the location-activation branch.
                if (statusCode == 0) {
                    // No device was found and the location is ON; ask the user to try again re-positioning the sensor.
                    String helpMsg = null;
                    View.OnClickListener helpListener = null;
                    if (mSensorNotFoundHelpHref != null) {
                        helpMsg = getActivity().getString(R.string.msg_troubleshoot);
                        helpListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getActivity().followHref(v, mSensorNotFoundHelpHref);
                            }
                        };
                    }
                    switchToMessage(R.drawable.cwui_ic_large_no_sensors,
                            getActivity().getString(R.string.msg_no_sensor_found),
                            getActivity().getString(R.string.wui_try_again),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startConnect();
                                }
                            }, helpMsg, helpListener);
                } else {
                    // Request the activation of the location.
                    View.OnClickListener helpListener = null;
                    String helpMsg = null;
                    if (mLocationHelpHref != null) {
                        helpMsg = getActivity().getString(R.string.msg_more_info);
                        helpListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getActivity().followHref(v, mLocationHelpHref);
                            }
                        };
                    }
                    switchToMessage(R.drawable.cwui_ic_large_location,
                            getActivity().getString(R.string.msg_location_activation_rationale),
                            getActivity().getString(R.string.msg_activate),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // With no resolution starter, or if start returns false, the
                                    // code falls back to the system location settings screen. Only
                                    // the starter path produces a LOCATION_RESULT reply.
                                    if (resolutionStarter != null && resolutionStarter.start(getActivity(), LOCATION_RESULT)) {
                                        switchToProgressIndeterminate(getActivity().getString(R.string.msg_activating_location_services));
                                    } else {
                                        // Manually display the settings screen in case of error.
                                        try {
                                            // Started without asking for a result, so no
                                            // onActivityResult follows; the message stays until
                                            // the user taps again or the card is shown again.
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            getActivity().startActivity(intent);
                                        } catch (Exception e) {
                                            // Display an error message.
                                            new AlertDialog.Builder(getActivity())
                                                    .setMessage(getActivity().getString(R.string.msg_location_activation_error))
                                                    .setPositiveButton(getActivity().getString(R.string.msg_ok), null)
                                                    .show();
                                        }
                                    }
                                }
                            }, helpMsg, helpListener);
                }
            }
        });
    }


    /**
     * Receives the permission outcome: a grant moves on to Bluetooth, and a denial shows a message
     * whose button asks again.
     */
    private final PermissionActivity.OnFinishListener mOnPermissionResult = new PermissionActivity.OnFinishListener() {
        @Override
        public void onFinish(boolean granted) {
            if (granted) {
                activateBluetooth();
            } else {
                // User did not grant permission. Display message with help button if available.
                String helpMsg = null;
                View.OnClickListener helpListener = null;
                if (mLocationHelpHref != null) {
                    helpMsg = getActivity().getString(R.string.msg_more_info);
                    helpListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().followHref(v, mLocationHelpHref);
                        }
                    };
                }
                View.OnClickListener buttonAction = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchToNone();
                        // Asks again with this same listener, so the deny-and-retry loop can
                        // repeat until the user grants the permission.
                        PermissionActivity.show(getActivity(), PERMISSIONS_LOCATION, getActivity().getString(R.string.msg_location_permission_rationale), mOnPermissionResult);
                    }
                };
                switchToMessage(R.drawable.cwui_ic_large_location, getActivity().getString(R.string.msg_location_permission_rationale), getActivity().getString(R.string.msg_ok), buttonAction, helpMsg, helpListener);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the location resolution reply is handled here; any other request code goes to the
        // base class.
        switch (requestCode) {
            case LOCATION_RESULT:
                onLocationActivityResult(resultCode, intent);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void onLocationActivityResult(int resultCode, Intent intent) {
        // On success the flow restarts from the permission step, which leads to a fresh scan.
        if (resultCode == Activity.RESULT_OK) {
            // Proceed to next step.
            startConnect();
        } else {
            // Location must be still disabled; place screen in "not found" state.
            sensorNotFoundTroubleshoot();
        }
    }

    private final AdapterView.OnItemClickListener mLvDeviceListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The position refers to the sorted list the adapter was built from.
            DevListItem item = ((DevListAdapter) mLvDeviceList.getAdapter()).getItem(i);
            mHwAddress = item.hwAddress;
            mSensorName = item.name;
            onReadyToConnect(mHwAddress, mSensorName);
        }
    };

    /**
     * Oxistar device list item.
     */
    private static class DevListItem {
        /**
         * Display name, either "Oxistar" or the numbered form.
         */
        public String name;
        public String hwAddress;
        /**
         * Holds the scan RSSI and is used only for sorting.
         */
        public float signalStrength;

        public DevListItem(String name, String hwAddress, float signalStrength) {
            this.name = name;
            this.hwAddress = hwAddress;
            this.signalStrength = signalStrength;
        }
    }

    /**
     * Oxistar device list adapter.
     */
    private static class DevListAdapter extends ArrayAdapter<DevListItem> {

        /**
         * Ordered best to worst so that a lower rank index picks a stronger-looking icon.
         */
        private static final int[] SIGNAL_ICON_RES = new int[]{R.drawable.ic_signal_good, R.drawable.ic_signal_medium, R.drawable.ic_signal_low};

        /**
         * @param context The current context.
         * @param objects The objects to represent in the ListView.
         */
        public DevListAdapter(Context context, List<DevListItem> objects) {
            // Passes 0 as the resource because getView inflates its own row layout.
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                // Inflates a row only when the ListView offers no recycled view to reuse.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_my_devices_list_card, null);
            }

            DevListItem item = getItem(position);
            // The icon reflects rank, not the actual RSSI. The index is 3 * position / count; with
            // 5 items, positions 0 and 1 give good, 2 and 3 give medium, and 4 gives low. Since
            // position is always less than count, the index never goes past 2.
            int signalIconIdx = (SIGNAL_ICON_RES.length * position) / getCount();

            ((TextView) convertView.findViewById(R.id.tvName)).setText(item.name);
            ((ImageView) convertView.findViewById(R.id.ivIcon)).setImageResource(SIGNAL_ICON_RES[signalIconIdx]);

            return convertView;
        }
    }
}
