package com.ixverix.dittosenderlib;

import android.graphics.ColorMatrix;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.concurrent.TimeUnit;

/**
 * Ditto constants.
 */
public interface Constants {
	/**
	 * Integer representing no color value.
	 * 
	 * @param DEFAULT_COLOR
	 */
	int DEFAULT_COLOR = Integer.MAX_VALUE;

	/**
	 * Timeout thresholds are for synchronous actions.
	 * 
	 * @param TIMEOUT_THRESHOLD
	 * @param ALLOW_TIMEOUT
	 */
	long TIMEOUT_THRESHOLD = TimeUnit.SECONDS.toMillis(5);
	/**
	 * TIMEOUT_THRESHOLD above is 5 s, which is 5000 ms.
	 */
	boolean ALLOW_TIMEOUT = false;

	/**
	 * Duration for the screen to be inactive before the UI for {@link DittoSenderService} takes inactive action.
	 * 
	 * @param SCREEN_TIMER_DURATION
	 */
	double SCREEN_TIMER_DURATION = 60;

	/**
	 * Duration for the screen to be inactive before the primary {@link Toolbar} takes inactive action.
	 * 
	 * @param TOOLBAR_TIMER_DURATION
	 */
	double TOOLBAR_TIMER_DURATION = 5;

	/**
	 * Null {@link android.graphics.Point} constant.
	 * 
	 * @param NULL_POINT
	 */
	Point NULL_POINT = new Point(0, 0);

	/**
	 * Null {@link android.graphics.Rect} constant.
	 * 
	 * @param NULL_RECT
	 */
	Rect NULL_RECT = new Rect(0, 0, 0, 0);

	/**
	 * Version threshold for network handling.
	 * 
	 * @param NETWORK_VERSION_THRESHOLD
	 */
	int NETWORK_VERSION_THRESHOLD = 21;

	/**
	 * Duration of message time (Toasts).
	 * 
	 * @param MESSAGE_DURATION
	 */
	int MESSAGE_DURATION = 1;

	/**
	 * String representation of a <b>NULL</b> pointer.
	 * 
	 * @param NULL
	 */
	String NULL = "NULL";

	/**
	 * New line string.
	 * 
	 * @param NEW_LINE
	 */
	String NEW_LINE = "\n";

	/**
	 * Length of a 4 character password.
	 * 
	 * @param PASSWORD_LENGTH
	 */
	int PASSWORD_LENGTH = 4;

	/**
	 * Minimum length in characters of the <code>ROOM CODE</code>.
	 * 
	 * @param ROOM_CODE_LENGTH_MIN
	 */
	int ROOM_CODE_LENGTH_MIN = 6;

	/**
	 * Maximum length in characters of the <code>ROOM CODE</code>.
	 * 
	 * @param ROOM_CODE_LENGTH_MAX
	 */
	int ROOM_CODE_LENGTH_MAX = 25;

	/**
	 * Minimum length in characters of an address when using <code>DIRECT CONNECTION</code>.
	 * 
	 * @param ADDRESS_LENGTH_MIN
	 */
	int ADDRESS_LENGTH_MIN = 3;

	/**
	 * Scroll duration per text line in the services UI.
	 * 
	 * @param SCROLL_DURATION_PER_LINE (milliseconds)
	 */
	int SCROLL_DURATION_PER_LINE = 500;

	/**
	 * Forces the Huawei QR reader.
	 * 
	 * @param FORCE_HUAWEI_QR
	 */
	boolean FORCE_HUAWEI_QR = false;

	/**
	 * Default log sensitivity. Set to the minimum log level to show by default.
	 * 
	 * @param DEFAULT_LOG_LEVEL
	 */
	String DEFAULT_LOG_LEVEL = LogLevel.V.name();

	/**
	 * Minimum amount of bits required to represent the full range of a color component.
	 * 
	 * @param COLOR_COMPONENT_BITS
	 */
	int COLOR_COMPONENT_BITS = (int)Utilities.getLogarithm(Constants.COLOR_COMPONENT_SIZE, 2); // 8

	/**
	 * Minimum color component value.
	 * 
	 * @param COLOR_COMPONENT_VALUE_MINIMUM
	 */
	int COLOR_COMPONENT_VALUE_MINIMUM = 0;

	/**
	 * Maximum color component value.
	 * 
	 * @param COLOR_COMPONENT_VALUE_MAXIMUM
	 */
	int COLOR_COMPONENT_VALUE_MAXIMUM = 0xFF;

	/**
	 * Number of RGBA color components.
	 * 
	 * @param COLOR_COMPONENT_COUNT
	 * @param COLOR_COMPONENT_SIZE     Range of a color component.
	 */
	int COLOR_COMPONENT_COUNT = 4;

	/**
	 * 0x100 is 256 values, 0 to 255. COLOR_COMPONENT_BITS reads this before its declaration and
	 * gets log2(256) = 8. That works only because this is a compile-time constant, so it must stay
	 * one.
	 */
	int COLOR_COMPONENT_SIZE = 0x100;

	/**
	 * RGBA Index: Red component offset.
	 * 
	 * @param COLOR_COMPONENT_INDEX_RED
	 */
	int COLOR_COMPONENT_INDEX_RED = 0;

	/**
	 * RGBA Index: Green component offset.
	 * 
	 * @param COLOR_COMPONENT_INDEX_GREEN
	 */
	int COLOR_COMPONENT_INDEX_GREEN = COLOR_COMPONENT_INDEX_RED + 1;

	/**
	 * RGBA Index: Blue component offset.
	 * 
	 * @param COLOR_COMPONENT_INDEX_BLUE
	 */
	int COLOR_COMPONENT_INDEX_BLUE = COLOR_COMPONENT_INDEX_GREEN + 1;

	/**
	 * RGBA Alpha component offset.
	 * 
	 * @param COLOR_COMPONENT_INDEX_ALPHA
	 */
	int COLOR_COMPONENT_INDEX_ALPHA = COLOR_COMPONENT_INDEX_BLUE + 1;

	/**
	 * Android ColorMatrix array length.
	 * 
	 * @param COLOR_MATRIX_LENGTH
	 */
	int COLOR_MATRIX_LENGTH = new ColorMatrix().getArray().length;

	/**
	 * Android ColorMatrix array matrices stride length.
	 * 
	 * @param COLOR_MATRIX_STRIDE
	 */
	int COLOR_MATRIX_STRIDE = COLOR_MATRIX_LENGTH / COLOR_COMPONENT_COUNT;

	/**
	 * RGB color matrix transformation length.
	 * 
	 * @param TRANSFORMATION_MATRIX_LENGTH
	 */
	int TRANSFORMATION_MATRIX_LENGTH = 16;

	/**
	 * SSP version establishment level request.
	 * 
	 * @param SSP_VERSION_CHECK
	 * @param SSP_VERSION_FORCE_FAULT
	 */
	boolean SSP_VERSION_CHECK = true;
	boolean SSP_VERSION_FORCE_FAULT = false;

    int THREAD_LOCK_PREVENTION = 250;

	/**
	 * Buffer flush trigger.
	 * 
	 * @param BUFFER_FLUSH_TRIGGER
	 */
	String BUFFER_FLUSH_TRIGGER = "\n";

	/**
	 * Report path.
	 * 
	 * @param REPORT_PATH
	 */
	String REPORT_PATH = "Smart";

	// Ditto Notification Channels
	boolean SINGULAR_NOTIFICATION_CHANNEL = true;
	String NOTIFICATION_CHANNEL = "Ditto Sender Notifications";

	/**
	 * Check if network services are available to the device.
	 * 
	 * @param NETWORK_CONNECTIVITY_DETECTION
	 */
	boolean NETWORK_CONNECTIVITY_DETECTION = true;

	/**
	 * Default for whether the activity is focused.
	 * 
	 * @param IS_ACTIVITY_FOCUSED_DEFAULT
	 */
	boolean IS_ACTIVITY_FOCUSED_DEFAULT = false;

	/**
	 * Used to determine if the service is bound yet, so we can avoid redundant code.
	 * 
	 * @param IS_SERVICE_BOUND_DEFAULT
	 */
	boolean IS_SERVICE_BOUND_DEFAULT = false;

	/**
	 * Stop action and request codes.
	 * 
	 * @param STOP_ACTION
	 * @param REQUEST_CODE
	 * @param SERVICE_CODE
	 * @param REJECTION_CODE
	 * @param WIFI_CODE
	 * @param BARCODE_READER_CODE
	 * @param AUDIO_RECORD_CODE
	 * @param REQUEST_MEDIA_PROJECTION_CODE
	 * @param WRITE_CODE
	 */
	String STOP_ACTION = "STOP_DITTO_SENDER";

	/**
	 * Request codes 0 to 9 must stay distinct so that result callbacks can tell them apart. New
	 * codes should continue the sequence.
	 */
	int REQUEST_CODE = 0;
	int SERVICE_CODE = 1;
	int REJECTION_CODE = 2;
	int WIFI_CODE = 3;
    int BARCODE_READER_CODE = 4;
    int AUDIO_RECORD_CODE = 5;
    int REQUEST_MEDIA_PROJECTION_CODE = 6;
    int WRITE_CODE = 7;

	/**
	 * Request codes for read access and the report graph.
	 * 
	 * @param READ_CODE
	 * @param REPORT_GRAPH_CODE
	 */
	int READ_CODE = 8;
	/**
	 * Continues after WRITE_CODE (7).
	 */
	int REPORT_GRAPH_CODE = 9;

	/**
	 * Path to the acknowledgments page.
	 * 
	 * @param ABOUT
	 */
	String ABOUT = "About/Acknowledgments.html";

	/**
	 * "305" parses to 305. A non-numeric DITTO_BUILD throws when this interface is initialized.
	 */
	int BUILD_CODE = Integer.parseInt(BuildConfig.DITTO_BUILD);

	/**
	 * Boolean.valueOf(String) is true only for "true", ignoring case. Any other text is false, and
	 * so is null. These flags are set at run time, not inlined.
	 */
	boolean AUDIO_USAGE = Boolean.valueOf(BuildConfig.DITTO_ENABLE_AUDIO);
	boolean VIDEO_USAGE = Boolean.valueOf(BuildConfig.DITTO_ENABLE_VIDEO);
	boolean ADDRESS_USAGE = Boolean.valueOf(BuildConfig.DITTO_ENABLE_DIRECT_CONNECTION);
	boolean API_SERVER_USAGE = Boolean.valueOf(BuildConfig.DITTO_ENABLE_API_SERVER);
	boolean QR_USAGE = Boolean.valueOf(BuildConfig.DITTO_ENABLE_QR);
    boolean CUSTOMIZATION_USAGE = Boolean.valueOf(BuildConfig.DITTO_ENABLE_CUSTOMIZATION);
	boolean STATS_CAPTURE_USAGE = Boolean.valueOf(BuildConfig.DITTO_ENABLE_STATS_CAPTURE);
	boolean INTERNAL_USAGE = Boolean.valueOf(BuildConfig.DITTO_INTERNAL);
	boolean QA_USAGE = Boolean.valueOf(BuildConfig.DITTO_QA);
}
