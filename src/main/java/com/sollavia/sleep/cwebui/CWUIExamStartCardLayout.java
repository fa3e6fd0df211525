/*
 * Runs the exam start card: it connects to the selected pulse oximeter, checks it, shows live
 * SpO2, heart rate and pleth readings, and starts the exam when the user continues. Control flows
 * from onReadyToConnect, which attaches mAttachment to OxistarManager and asks for the last known
 * location, to onConnected, then the device state query, then the serial number read, and finally
 * switchToSensor. Any failed step shows an error with a retry button that calls startConnect, and
 * detaches the attachment. The async callbacks fill the sensor and location fields, and
 * getFormFields reads them when the form is submitted.
 */
package com.sollavia.sleep.cwebui;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sollavia.bledevices2.BaseBleDevice;
import com.sollavia.bledevices2.BaseOxistarDevice;
import com.sollavia.bledevices2.BaseTransmitDevice;
import com.sollavia.bledevices2.OxistarDevice;
import com.sollavia.sleep.R;
import com.sollavia.sleep.SerialNumberUtil;
import com.sollavia.sleep.activities.PermissionActivity;
import com.sollavia.sleep.activities.SnoreHelpActivity;
import com.sollavia.sleep.cwebui.base.CWUIOxistarCardLayout;
import com.sollavia.sleep.devices.OxistarAttachment;
import com.sollavia.sleep.devices.OxistarManager;
import com.sollavia.sleep.views.BatteryLevelIconView;
import com.sollavia.sleep.views.PlethView;
import com.sollavia.stdresult.ResultListener;
import com.sollavia.webui.WUIBaseActivity;
import com.sollavia.webui.WUILayout;
import com.sollavia.webui.WUILayoutFactory;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class CWUIExamStartCardLayout extends CWUIOxistarCardLayout
{

	// Fields ================================================================================================================

	private static final String[] PERMISSIONS_RECORD_AUDIO = { Manifest.permission.RECORD_AUDIO };

	private final String mPatientName;
	/**
	 * True only when the "allowSnore" action field is exactly "true"; it controls whether the
	 * snore row is visible and is part of the submitted snoreEnabled value.
	 */
	private boolean mAllowSnore;
	/**
	 * Href followed by doStartExam; null when the layout JSON has no "startExamHref".
	 */
	private final String mHref;
	private String mFwVersion;
	private String mSerialNumber;
	private String mBdAddr;
	private String mSensorName;
	/**
	 * Set only after the battery check passes, so it stays 0 until a sensor of at least 50% is
	 * accepted.
	 */
	private int mBatt;
	/**
	 * Assigned a fresh random int on each start; 0 before the first start.
	 */
	private int mIdSensor;
	private FusedLocationProviderClient mFusedLocationClient;
	/**
	 * NaN marks "no fix yet"; getFormFields leaves out any location field that is still NaN.
	 */
	private double mLatitude = Double.NaN;
	private double mLongitude = Double.NaN;
	private double mLocationAccuracy = Double.NaN;
	/**
	 * Set by onConnected and cleared by startConnect, so onClosed shows the "disconnected" error
	 * only for a link that actually came up during the current attempt.
	 */
	private boolean mConnectedOnce;

	private TextView mTvPatient;
	private TextView mTvSensorName;
	private TextView mTvBatt;
	private TextView mTvSpO2;
	private TextView mTvHR;
	private PlethView mPvPleth;
	private BatteryLevelIconView mBvBattery;
	private TextView mBtContinue;
	private LinearLayout mLlSnore;
	private TextView mTvSnoreEnabled;
	private Switch mSwSnoreEnabled;
	private View mBtSnoreHelp;

	// Creation ==============================================================================================================

	public CWUIExamStartCardLayout( final WUIBaseActivity activity, final JSONObject layout, final Map<String,String> actionFields )
		throws Exception
	{
		super( activity, layout, actionFields );
		// optString with a null fallback, so a missing key gives null rather than an empty string.
		mHref = layout.optString( "startExamHref", null );
		mPatientName = actionFields.get( "patientName" );
		mAllowSnore = "true".equals( actionFields.get( "allowSnore" ) );
		}

	// Implementation ========================================================================================================

	@Override
	protected View onCreateSensorUIView( final ViewGroup parent )
		{
		LayoutInflater inflater = LayoutInflater.from( getActivity() );
		View v =  inflater.inflate( R.layout.cwui_layout_card_exam_start, parent, false );
		mTvPatient = v.findViewById( R.id.tvPatient );
		mTvSensorName = v.findViewById( R.id.tvSensorName );
		mTvBatt = v.findViewById( R.id.tvBatt );
		mTvSpO2 = v.findViewById( R.id.tvSpO2 );
		mTvHR = v.findViewById( R.id.tvHR );
		mPvPleth = v.findViewById( R.id.pvPleth );
		mBvBattery = v.findViewById( R.id.bvBattery );
		mBtContinue = v.findViewById( R.id.btContinue );
		mLlSnore = v.findViewById( R.id.llSnore );
		mTvSnoreEnabled = v.findViewById( R.id.tvSnoreEnabled );
		mSwSnoreEnabled = v.findViewById( R.id.swSnoreEnabled );
		mBtSnoreHelp = v.findViewById( R.id.btSnoreHelp );
		// The switch starts checked and its label is synced by an explicit call, because the
		// listener is attached only afterwards and would miss this initial state.
		mLlSnore.setVisibility( mAllowSnore ? View.VISIBLE : View.GONE );
		mSwSnoreEnabled.setChecked( true );
		updateSnoreEnabled();
		mSwSnoreEnabled.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
			{
			@Override
			public void onCheckedChanged( final CompoundButton buttonView, final boolean isChecked )
				{
				updateSnoreEnabled();
				}
			} );
		mBtSnoreHelp.setOnClickListener( new View.OnClickListener()
			{
			@Override
			public void onClick( final View v )
				{
				Intent intent = new Intent( getActivity(), SnoreHelpActivity.class );
				getActivity().startActivity( intent );
				}
			} );
		// "--" is shown when the action fields carry no patient name.
		mTvPatient.setText( mPatientName != null ? mPatientName : "--" );
		mBtContinue.setOnClickListener( mBtContinueOnClickListener );
		return v;
		}


	/**
	 * Shows Yes in white when the switch is on, or No in a dimmed colour when it is off.
	 */
	private void updateSnoreEnabled()
		{
		if( mSwSnoreEnabled.isChecked() )
			{
			mTvSnoreEnabled.setText( R.string.msg_yes );
			mTvSnoreEnabled.setTextColor( 0xFFFFFFFF );
			}
		else
			{
			mTvSnoreEnabled.setText( R.string.msg_no );
			mTvSnoreEnabled.setTextColor( ContextCompat.getColor( getActivity(), R.color.qn_white_dim ) );
			}
		}


	/**
	 * Values from steps that have not finished are put as null; snoreEnabled is "false" whenever
	 * snore is not allowed, even though the hidden switch is checked. Locale.US keeps a dot as the
	 * decimal separator: for example, longitude 2.1734 becomes "+2.17340" and accuracy 12.34
	 * becomes "12.3".
	 */
	@Override
	public void getFormFields( final Map<String,String> fields )
		{
		fields.put( "hwAddress", mBdAddr );
		fields.put( "sensorName", mSensorName );
		fields.put( "idSensor", Integer.toString( mIdSensor ) );
		fields.put( "initialSensorBatteryLevel", Integer.toString( mBatt ) );
		fields.put( "serialNumber", mSerialNumber );
		fields.put( "fwVersion", mFwVersion );
		fields.put( "snoreEnabled", Boolean.toString( mAllowSnore && mSwSnoreEnabled.isChecked() ) );
		if( !Double.isNaN( mLongitude ) )
			fields.put( "examLongitude", String.format( Locale.US, "%+.5f", mLongitude ) );
		if( !Double.isNaN( mLatitude ) )
			fields.put( "examLatitude", String.format( Locale.US, "%+.5f", mLatitude ) );
		if( !Double.isNaN( mLocationAccuracy ) )
			fields.put( "examLocationAccuracy", String.format( Locale.US, "%.1f", mLocationAccuracy ) );
		}


	@Override
	protected void startConnect()
		{
		// Cleared before reconnecting, so a failure while the new attempt is still connecting does
		// not reuse the previous attempt's flag.
		mConnectedOnce = false;
		super.startConnect();
		}


	@Override
	protected void onReadyToConnect( final String bdAddr, final String sensorName )
		{
		mBdAddr = bdAddr;
		mSensorName = sensorName;
		switchToProgressIndeterminate( getActivity().getString( R.string.msg_connecting_to_sensor ) );
		// Connection results arrive through mAttachment; the location lookup below runs alongside
		// it and never holds it up.
		OxistarManager.getInstance().attach( mBdAddr, mAttachment );
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient( getActivity() );
		try
			{
			// The success callback may deliver a null location; a SecurityException, such as when
			// location permission is missing, is only printed, and in both cases the coordinates
			// stay NaN.
			Task<Location> task = mFusedLocationClient.getLastLocation();
			task.addOnSuccessListener( new OnSuccessListener<Location>()
				{
				@Override
				public void onSuccess( final Location location )
					{
					if( location != null )
						{
						mLatitude = location.getLatitude();
						mLongitude = location.getLongitude();
						mLocationAccuracy = location.getAccuracy();
						}
					}
				} );
			}
		catch( SecurityException ex )
			{
			ex.printStackTrace();
			}
		}


	@Override
	public void onHide()
		{
		// Detached so that no sensor callbacks reach the card once it is hidden.
		OxistarManager.getInstance().detach( mAttachment );
		super.onHide();
		}


	private void showInvalidOximeterData()
		{
		// Placeholders in grey until the first reading with status 0 replaces them.
		mTvSpO2.setText( "--" );
		mTvSpO2.setTextColor( 0xFFCCCCCC );
		mTvHR.setText( "--" );
		mTvHR.setTextColor( 0xFFCCCCCC );
		}


	private void doStartExam()
		{
		// Any int, including a negative one, since nextInt is unbounded; it is set before the href
		// is followed.
		mIdSensor = new Random().nextInt();
		getActivity().followHref( mHref );
		}

	private final OnClickListener mBtContinueOnClickListener = new OnClickListener()
		{
		@Override
		public void onClick( final View v )
			{
			// The microphone permission is needed only when snore recording will actually run;
			// otherwise the exam starts at once.
			if( mAllowSnore && mSwSnoreEnabled.isChecked() )
				PermissionActivity.show( getActivity(), PERMISSIONS_RECORD_AUDIO, getActivity().getString( R.string.msg_need_microphone ),
										 mPermissionFinishListener );
			else
				doStartExam();
			}
		};

	private final PermissionActivity.OnFinishListener mPermissionFinishListener = new PermissionActivity.OnFinishListener()
		{
		@Override
		public void onFinish( final boolean success )
			{
			// On denial nothing happens, and the user stays on this card.
			if( success )
				doStartExam();
			}
		};

	private final OxistarAttachment mAttachment = new OxistarAttachment()
		{
		@Override
		protected void onConnected()
			{
			// Marks the link as up, resets the readouts and pleth trace, records the firmware
			// revision, then begins the check chain.
			mConnectedOnce = true;
			showInvalidOximeterData();
			mPvPleth.reset();
			mFwVersion = mAttachment.getDevice().getFwRevision();
			mTvSensorName.setText( mSensorName );
			startGetDeviceState();
			}

		@Override
		protected void onClosed( final BaseBleDevice.CloseResult result )
			{
			// Only a failure after a successful connection leads to the retry screen; other closes
			// leave the current view unchanged here.
			if( result.isFailure() && mConnectedOnce )
				{
				switchToMessage( R.drawable.cwui_ic_large_no_sensors, getActivity().getString( R.string.msg_error_sensor_disconnected ), getActivity().getString( R.string.wui_try_again ), new OnClickListener()
					{
					@Override
					public void onClick( final View v )
						{
						startConnect();
						}
					} );
				OxistarManager.getInstance().detach( mAttachment );
				}
			}

		@Override
		protected void onOximeterData( final byte[] data, final int spo2, final int hr, final double pi, final int status, final int sqi,
									   final int battery )
			{
			// A non-zero status means no valid reading, so the last values stay on screen but are dimmed as stale.
			if( status != 0 )
				{
				mTvSpO2.setTextColor( 0xFFCCCCCC );
				mTvHR.setTextColor( 0xFFCCCCCC );
				}
			else
				{
				// Values are updated only for status 0, and shown in full white.
				mTvSpO2.setText( String.format( Locale.US, "%d", spo2 ) );
				mTvSpO2.setTextColor( 0xFFFFFFFF );
				mTvHR.setText( String.format( Locale.US, "%d", hr ) );
				mTvHR.setTextColor( 0xFFFFFFFF );
				}
			}

		@Override
		protected void onOximeterView( final byte[] data, final int dropCount, final float[] viewSignalsA, final float[] viewSignalsB, final float viewXa, final float viewYa,
									   final float viewZa )
			{
			// The gap is recorded before the new samples are appended so the trace keeps its
			// timing.
			if( dropCount != 0 )
				mPvPleth.dropSamples( dropCount );
			// Only the B signal set is drawn on the pleth trace.
			mPvPleth.addSamples( viewSignalsB );
			}

		private void startGetDeviceState()
			{
			// First check: a charging sensor or one below 50% battery is rejected with its own
			// message; a failed command shows the generic command error.
			mAttachment.getDevice().postCmdGetDeviceState( new ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.GetDeviceStateResponse>>()
				{
				@Override
				public void onResult( final BaseTransmitDevice.CommandResult<BaseOxistarDevice.GetDeviceStateResponse> result )
					{
					// The card may be destroyed before the reply arrives, so the result is dropped
					// to avoid touching released views.
					if( isDestroyed() )
						return;
					if( result.isSuccess() )
						{
						if( result.successResult.mode == OxistarDevice.SensorMode.CHARGING.value )
							{
							switchToMessage( R.drawable.cwui_ic_large_sensor_charge, getActivity().getString( R.string.msg_error_sensor_charging ), getActivity().getString( R.string.wui_try_again ), new OnClickListener()
								{
								@Override
								public void onClick( final View v )
									{
									startConnect();
									}
								} );
							// Each rejection detaches, so the sensor sends no more data until a
							// retry restarts the connection.
							OxistarManager.getInstance().detach( mAttachment );
							}
						else
							{
							int currBatt = result.successResult.battPercentage;
							// For example, 49 gives the low-battery message formatted with 49,
							// while 50 is accepted, shows "50%" and sets the icon level to 0.5.
							if( currBatt < 50 )
								{
								switchToMessage( R.drawable.cwui_ic_large_low_battery,
												 getActivity().getString( R.string.msg_error_sensor_battery_low, currBatt ), getActivity().getString( R.string.wui_try_again ),
												 new OnClickListener()
												 {
												 @Override
												 public void onClick( final View v )
													 {
													 startConnect();
													 }
												 } );
								OxistarManager.getInstance().detach( mAttachment );
								}
							else
								{
								mBatt = currBatt;
								mTvBatt.setText( String.format( Locale.US, "%d%%", mBatt ) );
								mBvBattery.setLevel( mBatt * 0.01f );
								startReadDeviceSerialNumber();
								}
							}
						}
					else
						{
						switchToMessage( R.drawable.cwui_ic_large_no_sensors, getActivity().getString( R.string.msg_error_sensor_command ), getActivity().getString( R.string.wui_try_again ), new OnClickListener()
							{
							@Override
							public void onClick( final View v )
								{
								startConnect();
								}
							} );
						OxistarManager.getInstance().detach( mAttachment );
						}
					}
				} );
			}

		private void startReadDeviceSerialNumber()
			{
			// Second check: a successful read is turned into mSerialNumber by SerialNumberUtil,
			// and switchToSensor then reveals the live sensor view, which ends the chain.
			mAttachment.getDevice()
					   .postCmdReadInfo( 0x31, new ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.ReadInfoResponse>>()
					   {
					   @Override
					   public void onResult( final BaseTransmitDevice.CommandResult<BaseOxistarDevice.ReadInfoResponse> result )
						   {
						   if( isDestroyed() )
							   return;
						   if( result.isSuccess() )
							   {
							   mSerialNumber = SerialNumberUtil.getSerialNumber( result.successResult.data );
							   switchToSensor();
							   }
						   else
							   {
							   switchToMessage( R.drawable.cwui_ic_large_no_sensors, getActivity().getString( R.string.msg_error_sensor_command ),
												getActivity().getString( R.string.wui_try_again ), new OnClickListener()
												{
												@Override
												public void onClick( final View v )
													{
													startConnect();
													}
												} );
							   OxistarManager.getInstance().detach( mAttachment );
							   }
						   }
					   } );
			}
		};

	// Nested Types ==========================================================================================================

	public static class Factory implements WUILayoutFactory
	{
	@Override
	public WUILayout newInstance( final WUIBaseActivity activity, final JSONObject layout, final Map<String,String> actionFields )
		throws Exception
		{
		// Builds a new card for each layout JSON and action field map that the web UI supplies.
		return new CWUIExamStartCardLayout( activity, layout, actionFields );
		}
	}
}
