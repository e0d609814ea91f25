/*
 * Runs a foreground Android service that owns the capture session. onCreate registers the service
 * with the Ditto singleton, a screen on/off receiver and permissions through begin(), links itself
 * to the DittoApplication and posts an ongoing notification. Each start command then calls
 * connect() to create a single DittoCapture and make it the wrapper's listener. Wrapper and
 * capture events reach this class through the handler methods and are forwarded to the
 * DittoApplication when one is set. Bind and unbind calls are reported to a DittoServiceListener,
 * and onDestroy or task removal tear everything down through end() and disconnect().
 */
package com.ixverix.dittosenderlib;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.util.concurrent.atomic.AtomicBoolean;

public class DittoService extends IntentService implements
		ServiceBinder,
		DittoCaptureListener
{
	private static final String TAG                         = "DT-Service";
	
	
	/**
	 * Set in onCreate only when the Application is a DittoApplication; every forwarding handler
	 * below does nothing while it is null.
	 */
	private DittoApplication dittoApplication               = null;
	
	/**
	 * Non-null only after onCreate built the foreground notification; onStartCommand stops the
	 * service when it is null.
	 */
	private Notification notification                       = null;
	
	private Permissions permissions                         = null;
	/**
	 * Results of Permissions.acquire() from begin(), checked for a NONE entry to decide whether
	 * acquisition succeeded.
	 */
	private Object[] permissionsErrors                      = null;
	
	private ScreenCallback screenCallback                   = null;
	
	/**
	 * At most one capture exists at a time; connect() creates it and disconnect() ends it and sets
	 * it back to null.
	 */
	private DittoCapture dittoCapture                       = null;
	
	private DittoServiceBinder binder                       = null;
	/**
	 * Created lazily by both accessors, so either one may be called first.
	 */
	private AtomicBoolean isServiceBound                    = null;
	
	
	private DittoServiceListener listener                   = null;
	
	
	public DittoService()
	{
		this(DittoService.TAG);
	}
	
	public DittoService(String name)
	{
		super(name);
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// Removing the app's task clears the stored room code and sets the saved fragment back to
		// room connection before the service stops itself.
		getDittoApplication().getPreferences().setRoomCode("");
		getDittoApplication().getPreferences().setActiveFragment(DittoFragmentType.ROOM_CONNECTION.name());
		
		stopSelf();
	}
	
	@Override
	protected void onHandleIntent(@Nullable Intent intent)
	{
		if (intent == null)
			Logger.d(DittoService.TAG, "onHandleIntent");
		else
		{
			intent.getAction();
		}
	}
	
	@Override
	@Nullable
	public IBinder onBind(Intent intent)
	{
		// A new binder is made on each bind, and it only carries a reference to this service.
		binder = new DittoServiceBinder(this);
		onBound();
		return binder;
	}

	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind(intent);
		onBound();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		onUnbound();
		
		return super.onUnbind(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// begin() runs before the application link is set; nothing in it reads dittoApplication.
		begin();
		
		setIntentRedelivery(true);
		setDittoApplication();
		// The listener comes from the application held by the Ditto singleton rather than from the
		// field. setListener fires onServiceBound at once for a new listener.
		setListener(getDittoApplication().getDittoActivity());
		
		//Try and configure the foreground service notification...
		Class<?> activityClass = null;
		// The notification, and with it startForeground, is built only when the application is a
		// DittoApplication that supplies an activity class.
		if (dittoApplication != null)
			activityClass = dittoApplication.getDittoActivityClass();
		if (activityClass != null)
		{
			//Generate a pending intent which returns to the activity...
			Intent returnIntent = new Intent(this, activityClass);
			returnIntent.setAction("Resume");
			// Tapping the notification reopens that activity with the action Resume.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, returnIntent, 0);

			//Generate a pending intent to serve as an event for stopping the foreground service...
			Intent stopperIntent = new Intent(this, Stopper.class);
			stopperIntent.setAction("STOP_DITTO_SENDER");
			stopperIntent.putExtra("STOP_DITTO_SENDER", true);
			// The Stop button sends a broadcast to Stopper carrying the STOP_DITTO_SENDER action
			// and a true extra of the same name.
			PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopperIntent, 0);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Ditto.getNotifications(getContext(), Constants.SERVICE_CODE));
			builder.addAction(new NotificationCompat.Action(R.drawable.empty, getString(R.string.stop), stopPendingIntent));
			builder.setContentIntent(pendingIntent);
			builder.setContentText(dittoApplication.getName() + ": " + getString(R.string.running, dittoApplication.getName()));
			builder.setContentTitle(dittoApplication.getName());
			builder.setSmallIcon(dittoApplication.getNotificationIcon());
			builder.setColor(ContextCompat.getColor(getContext(), R.color.color_ditto_blue));
			builder.setShowWhen(false);
			builder.setOngoing(true);
			notification = builder.build();
			
			// Notification id 1 keeps the service in the foreground while it runs.
			startForeground(1, notification);
		}
		else
		{
			Logger.e(DittoService.TAG, "Could not get activity class from application...");
			
			notification = null;
		}
	}
	
	@Override
	public void onDestroy()
	{
		// end() runs before the superclass teardown, so the capture, receiver and permissions are
		// released first; exceptions from super.onDestroy are only printed.
		end();
		
		try
		{
			super.onDestroy();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Without a notification the service never went to the foreground, so this start is
		// stopped by its startId and no capture is created.
		if (notification == null)
		{
            Logger.e(DittoService.TAG, "Null notification...");
            this.stopSelf(startId);
        }
		else if ((Boolean.parseBoolean("false")) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q))
		{
			if (ContextCompat.checkSelfPermission(getDittoActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
				connect();
			else
				ActivityCompat.requestPermissions(getDittoActivity(), new String[] { Manifest.permission.RECORD_AUDIO }, Constants.AUDIO_RECORD_CODE);
		}
		else
			connect();

		// START_STICKY asks the system to recreate the service after it is killed. connect()
		// returns false without side effects on repeat starts once a capture exists.
		return START_STICKY;
	}
	
	private void onBound()
	{
		if (listener == null)
			return;
		else
			listener.onServiceBound();
	}
	
	private void onUnbound()
	{
		if (listener == null)
			return;
		else
			listener.onServiceUnbound();
	}
	
	/**
	 * Assigning a different listener, even null, triggers onBound, so a newly set listener hears
	 * onServiceBound immediately. Passing the current listener does nothing.
	 */
	public void setListener(DittoServiceListener listener)
	{
		if (this.listener == listener)
			return;
		else
			this.listener = listener;
		
		onBound();
	}
	
	
	@Override
	public Ditto getDitto()
	{
		return Ditto.getInstance();
	}
	
	@Override
	public DittoCapture getDittoCapture()
	{
		return dittoCapture;
	}
	
	@Override
	public DittoActivity getDittoActivity()
	{
		return getDitto().getDittoActivity();
	}
	
	@Override
	public DittoWrapper getDittoWrapper()
	{
		return getDitto().getDittoWrapper();
	}
	
	@Override
	public DittoApplication getDittoApplication()
	{
		return getDitto().getDittoApplication();
	}
	
	@Override
	public Class<?> getDittoHandlerClass()
	{
		return DittoService.class;
	}
	
	@Override
	public DittoHandlerType getType()
	{
		return DittoHandlerType.DittoService;
	}
	
	@Override
	public void begin()
	{
		Logger.i(DittoService.TAG, "!!! SERVICE BEGIN !!!");
		
		// This registration with the Ditto singleton is undone by end().
		getDitto().register(this);
		
		Context context = getContext();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		
		screenCallback = new ScreenCallback();
		registerReceiver(screenCallback, filter);
		
		permissions      = new Permissions(context);
		// acquire() returns a collection of errors; one without a NONE entry counts as failure,
		// which is only logged.
		permissionsErrors = permissions.acquire().toArray();
		if (!Utilities.include(permissionsErrors, Permissions.PermissionsError.NONE))
		{
			Logger.e(DittoService.TAG, "Permissions weren't acquired!");
		}
	}
	
	@Override
	public void end()
	{
		Logger.i(DittoService.TAG, "!!! SERVICE END !!!");
		
		// Undoes the steps of begin(): it unregisters, drops any capture, releases permissions and
		// removes the receiver. Each field is nulled, so a second call skips these steps.
		getDitto().unregister(this);
		
		disconnect();
		
		if (permissions != null)
		{
			if (!Utilities.include(permissions.release().toArray(), Permissions.PermissionsError.NONE))
			{
				Logger.e(DittoService.TAG, "Permissions weren't released!");
			}
			
			permissions = null;
		}
		
		if (screenCallback != null)
		{
			unregisterReceiver(screenCallback);
			screenCallback = null;
		}
	}
	
	public Context getContext()
	{
		return getApplicationContext();
	}
	
	
	private void setDittoApplication()
	{
		Application application = getApplication();
		
		dittoApplication = null;
		
		if (application instanceof DittoApplication)
		{
			dittoApplication = (DittoApplication)application;
			dittoApplication.setDittoService(this);
		}
	}

	@Override
	public boolean getIsServiceBound()
	{
		if (isServiceBound == null)
			isServiceBound = new AtomicBoolean(false);
		
		return isServiceBound.get();
	}

	@Override
	public void setIsServiceBound(boolean isServiceBound)
	{
		if (this.isServiceBound == null)
			this.isServiceBound = new AtomicBoolean(false);
		
		this.isServiceBound.set(isServiceBound);
	}
	
	
	@Override
	public void wrapperChangedState(DittoWrapper wrapper, ConnectionState lastState, ConnectionState state)
	{
		// Each handler below forwards to the DittoApplication and silently drops the event when no
		// application is linked.
		if (dittoApplication == null)
			return;
		else
			dittoApplication.wrapperChangedState(wrapper, lastState, state);
	}

	@Override
	public void gotConfigForRoomCode(String roomCode)
	{
		if (dittoApplication == null)
			return;
		else
			dittoApplication.gotConfigForRoomCode(roomCode);
	}

	@Override
	public void gettingConfigForRoomCode(String roomCode)
	{
		if (dittoApplication == null)
			return;
		else
			dittoApplication.gettingConfigForRoomCode(roomCode);
	}

	@Override
	public void roomCodeConfigError(RoomError error)
	{
		if (dittoApplication == null)
			return;
		else
			dittoApplication.roomCodeConfigError(error);
	}

	@Override
	public void badIPAddress(DirectConnectError error)
	{
		if (dittoApplication == null)
			return;
		else
			dittoApplication.badIPAddress(error);
	}

	@Override
	public void badQuickConnectCode(DirectConnectError error)
	{
		if (dittoApplication == null)
			return;
		else
			dittoApplication.badQuickConnectCode(error);
	}

	@Override
	public void badQRCode(DirectConnectError error)
	{
		if (dittoApplication == null)
			return;
		else
			dittoApplication.badQRCode(error);
	}

	@Override
	public void failsSSPNegotiation(DirectConnectError error)
	{
		if (dittoApplication == null)
			return;
		else
			dittoApplication.failsSSPNegotiation(error);
	}

	@Override
	public void cacheLimitError(DirectConnectError error)
	{
		if (dittoApplication == null)
			return;
		else
			dittoApplication.cacheLimitError(error);
	}

	@Override
	public void didStop()
	{
		Logger.i(DittoService.TAG, "Did Stop");
		
		// Unlike the other handlers, a missing application is logged here.
		if (dittoApplication == null)
			Logger.w(DittoService.TAG, "Did Stop Without Application");
		else
			dittoApplication.didStop();
	}

	@Override
	public void didConnect()
	{
		if (dittoApplication == null)
			return;
		else
			dittoApplication.didConnect();
	}

	@Override
	public void didNotConnect()
	{
		if (dittoApplication == null)
			return;
		else
			dittoApplication.didNotConnect();
	}

	@Override
	public void didNetworkChange()
	{
		if (dittoApplication == null)
			return;
		else
			dittoApplication.didNetworkChange();
	}

	@Override
	public void onEnterPassword()
	{
		if (dittoApplication == null)
			return;
		else
			dittoApplication.onEnterPassword();
	}

	@Override
	public void onWantPassword()
	{
		if (dittoApplication == null)
			return;
		else
			dittoApplication.onWantPassword();
	}

	@Override
	public void onLastActivity(long lastActivity)
	{
		if (dittoApplication == null)
			return;
		else
			dittoApplication.onLastActivity(lastActivity);
	}

	@Override
	public void onUpdateRequirement(String updateMessage)
	{
		if (dittoApplication == null)
			return;
		else
			dittoApplication.onUpdateRequirement(updateMessage);
	}
	
	@Override
	public void captureBegin()
	{
		Logger.i(DittoService.TAG, "CAPTURE BEGIN");
	}
	
	@Override
	public void captureEnd()
	{
		Logger.i(DittoService.TAG, "CAPTURE END");
	}
	
	/**
	 * Returns true only when a new capture is created. The capture becomes the wrapper's listener
	 * before it connects.
	 */
	public boolean connect()
	{
		if (dittoCapture == null)
		{
			dittoCapture = new DittoCapture(this, getContext());
			
			getDittoWrapper().setListener(dittoCapture);
			
			dittoCapture.connect();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true only when a capture existed. The capture is disconnected, stopped and ended,
	 * and wrapper events go back to the DittoApplication. The wrapper is disconnected with true
	 * before the field is cleared, so connect() can build a new capture.
	 */
	public boolean disconnect()
	{
		if (dittoCapture != null)
		{
			dittoCapture.disconnect();
			dittoCapture.stopCapture();
			dittoCapture.end();
			
			getDittoWrapper().setListener(dittoApplication);
			
			getDittoWrapper().disconnect(true);
			
			dittoCapture = null;
			
			return true;
		}
		
		return false;
	}

	@Override
	public DittoService getDittoService()
	{
		return this;
	}

	/**
	 * Handed to bound clients from onBind; getService gives them this service instance directly.
	 */
	public class DittoServiceBinder extends Binder
	{
		private static final String TAG = "DT-ServiceBinder";

		private DittoService service     = null;

		public DittoServiceBinder(DittoService service)
		{
			this.service = service;
		}

		public DittoService getService()
		{
			return service;
		}
	}

}
