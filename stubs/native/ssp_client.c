/*
 * Stand-in for the native sender core "ssp-client" (libssp-client.so), which the app loads with
 * System.loadLibrary and drives through DittoWrapper's native methods. There is no receiver and
 * no network here: each answer is computed from what the app hands in (the typed address or the
 * scanned QR config), the connection states follow the core's order, and the wrapper's callbacks
 * are called back on the calling thread, or on a timer thread of its own for the two timers.
 *
 * The QR config is JSON: {"address": "...", "password": "...", "name": "...",
 * "organization": "...", "help": "..."}; only "address" is needed. A receiver that a config names
 * with a password wants it: the stand-in remembers it by the receiver's address while the library
 * stays loaded, and every connect to that address, typed, stored or scanned, waits on the password
 * until the right one is given. Reconnects to that receiver then go through, until a config for
 * another receiver, forgetEverything or the next setup.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define PKG "com/ixverix/dittosenderlib/"
#define TEXT 512
#define STATS 32

static JavaVM *vm;
static jobject instance;  /* global ref to the WeakReference<DittoWrapper> */
static jmethodID weakGet;
static jclass stateClass, roomErrorClass, directErrorClass;
static jmethodID mChangedState, mDidConnect, mDidNotConnect, mDidDisconnect, mGettingConfig,
        mGotConfig, mBadIPAddress, mBadQRCode, mWantsPassword, mToolbarTimer, mDidTurnOffScreen,
        mDidCompleteGatheringReports, mWrite, mAppendLog;

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t timerChanged = PTHREAD_COND_INITIALIZER;

static struct {
    char address[TEXT], password[TEXT], name[TEXT], organization[TEXT], help[TEXT];
    char roomCode[TEXT];
    char unlocked[TEXT];  /* the receiver whose password was given in this session */
    const char *state;  /* a ConnectionState name */
    int sharing, stats, gathering, reports;
    char reportFolder[TEXT];
    long long videoFrames, videoBytes, audioFrames, timestamps[STATS], counts[STATS];
    unsigned toolbarTimer, screenTimer;  /* generations: a timer fires only if still current */
} core;

static const char *CONNECTED = "CONNECTED", *DISCONNECTED = "DISCONNECTED",
        *CONNECTING = "CONNECTING", *WAITING_ON_AUTH = "WAITING_ON_AUTH";

/* Receivers that a QR config named with a password, by address. */
#define RECEIVERS 16
static struct { char address[TEXT], password[TEXT]; } receivers[RECEIVERS];
static int receiverCount;

/* ---- calling back into the wrapper ---- */

static jobject enumValue(JNIEnv *env, jclass cls, const char *sig, const char *name) {
    jfieldID field = (*env)->GetStaticFieldID(env, cls, name, sig);
    return field ? (*env)->GetStaticObjectField(env, cls, field) : NULL;
}

static jobject stateValue(JNIEnv *env, const char *name) {
    return enumValue(env, stateClass, "L" PKG "ConnectionState;", name);
}

static jobject directError(JNIEnv *env, const char *name) {
    return enumValue(env, directErrorClass, "L" PKG "DirectConnectError;", name);
}

static jobject roomError(JNIEnv *env, const char *name) {
    return enumValue(env, roomErrorClass, "L" PKG "RoomError;", name);
}

static void clearException(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static jobject wrapper(JNIEnv *env) {
    jobject reference = NULL;
    pthread_mutex_lock(&mutex);
    if (instance) reference = (*env)->NewLocalRef(env, instance);
    pthread_mutex_unlock(&mutex);
    if (!reference) return NULL;
    jobject target = (*env)->CallObjectMethod(env, reference, weakGet);
    clearException(env);
    (*env)->DeleteLocalRef(env, reference);
    return target;
}

static void callback(JNIEnv *env, jmethodID method, ...) {
    jobject target = wrapper(env);
    if (!target) return;
    va_list args;
    va_start(args, method);
    (*env)->CallVoidMethodV(env, target, method, args);
    va_end(args);
    clearException(env);
    (*env)->DeleteLocalRef(env, target);
}

static void logLine(JNIEnv *env, const char *level, const char *text) {
    jstring key = (*env)->NewStringUTF(env, level), tag = (*env)->NewStringUTF(env, "DT-SSP"),
            message = (*env)->NewStringUTF(env, text);
    callback(env, mAppendLog, key, tag, message);
}

static void changeState(JNIEnv *env, const char *newState) {
    pthread_mutex_lock(&mutex);
    const char *oldState = core.state;
    core.state = newState;
    pthread_mutex_unlock(&mutex);
    callback(env, mChangedState, stateValue(env, oldState), stateValue(env, newState));
}

static void setFlag(int *flag, int value) {
    pthread_mutex_lock(&mutex);
    *flag = value;
    pthread_mutex_unlock(&mutex);
}

static int isState(const char *state) {
    pthread_mutex_lock(&mutex);
    int result = core.state == state;
    pthread_mutex_unlock(&mutex);
    return result;
}

/* ---- small helpers ---- */

static void copyString(JNIEnv *env, jstring from, char *to) {
    to[0] = 0;
    if (!from) return;
    const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
    snprintf(to, TEXT, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, from, chars);
}

static jstring field(JNIEnv *env, const char *value) {
    pthread_mutex_lock(&mutex);
    jstring result = (*env)->NewStringUTF(env, value);
    pthread_mutex_unlock(&mutex);
    return result;
}

static int validAddress(const char *address) {
    unsigned char buffer[sizeof(struct in6_addr)];
    return inet_pton(AF_INET, address, buffer) == 1 || inet_pton(AF_INET6, address, buffer) == 1;
}

/* Reads the string value of "key" in a flat JSON object; returns 1 when found. */
static int jsonString(const char *json, const char *key, char *out) {
    char quoted[TEXT];
    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    const char *at = strstr(json, quoted);
    out[0] = 0;
    if (!at) return 0;
    at += strlen(quoted);
    while (*at == ' ' || *at == '\t' || *at == '\n' || *at == '\r') at++;
    if (*at++ != ':') return 0;
    while (*at == ' ' || *at == '\t' || *at == '\n' || *at == '\r') at++;
    if (*at++ != '"') return 0;
    size_t length = 0;
    while (*at && *at != '"' && length < TEXT - 1) {
        if (*at == '\\' && at[1]) at++;
        out[length++] = *at++;
    }
    out[length] = 0;
    return *at == '"';
}

/* ---- timers ---- */

typedef struct { unsigned *generation; unsigned mine; double seconds; jmethodID method; } Timer;

static void *runTimer(void *argument) {
    Timer timer = *(Timer *) argument;
    free(argument);
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    long long nanoseconds = deadline.tv_nsec + (long long) (timer.seconds * 1e9);
    deadline.tv_sec += nanoseconds / 1000000000LL;
    deadline.tv_nsec = nanoseconds % 1000000000LL;
    pthread_mutex_lock(&mutex);
    while (*timer.generation == timer.mine &&
           pthread_cond_timedwait(&timerChanged, &mutex, &deadline) == 0) {
    }
    int fire = *timer.generation == timer.mine;
    pthread_mutex_unlock(&mutex);
    JNIEnv *env;
    if (!fire || (*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) return NULL;
    callback(env, timer.method);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* SSP_CLIENT_TIME_SCALE (a positive factor, 1 when unset) shortens the timers for tests. */
static double timeScale(void) {
    const char *scale = getenv("SSP_CLIENT_TIME_SCALE");
    double factor = scale ? atof(scale) : 1.0;
    return factor > 0 ? factor : 1.0;
}

static void startTimer(unsigned *generation, double seconds, jmethodID method) {
    Timer *timer = malloc(sizeof *timer);
    pthread_mutex_lock(&mutex);
    timer->generation = generation;
    timer->mine = ++*generation;
    timer->seconds = seconds < 0 ? 0 : seconds * timeScale();
    timer->method = method;
    pthread_cond_broadcast(&timerChanged);
    pthread_mutex_unlock(&mutex);
    pthread_t thread;
    if (pthread_create(&thread, NULL, runTimer, timer) == 0) pthread_detach(thread);
    else free(timer);
}

static void stopTimer(unsigned *generation) {
    pthread_mutex_lock(&mutex);
    ++*generation;
    pthread_cond_broadcast(&timerChanged);
    pthread_mutex_unlock(&mutex);
}

/* ---- lifecycle ---- */

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_ixverix_dittosenderlib_DittoWrapper_##name

static void resetConnection(void) {
    core.address[0] = core.password[0] = core.name[0] = core.organization[0] = core.help[0] = 0;
    core.roomCode[0] = 0;
}

NATIVE(void, setup)(JNIEnv *env, jobject self, jobject context, jstring version) {
    (*env)->GetJavaVM(env, &vm);
    jclass cls = (*env)->GetObjectClass(env, self);
#define METHOD(var, name, sig) var = (*env)->GetMethodID(env, cls, name, sig)
    METHOD(mChangedState, "changedState", "(L" PKG "ConnectionState;L" PKG "ConnectionState;)V");
    METHOD(mDidConnect, "didConnect", "()V");
    METHOD(mDidNotConnect, "didNotConnect", "()V");
    METHOD(mDidDisconnect, "didDisconnect", "()V");
    METHOD(mGettingConfig, "gettingConfigForRoomCode", "(Ljava/lang/String;)V");
    METHOD(mGotConfig, "gotConfigForRoomCode", "(Ljava/lang/String;L" PKG "RoomError;)V");
    METHOD(mBadIPAddress, "badIPAddress", "(L" PKG "DirectConnectError;)V");
    METHOD(mBadQRCode, "badQRCode", "(L" PKG "DirectConnectError;)V");
    METHOD(mWantsPassword, "wantsPassword", "()V");
    METHOD(mToolbarTimer, "toolbarTimer", "()V");
    METHOD(mDidTurnOffScreen, "didTurnOffScreen", "()V");
    METHOD(mDidCompleteGatheringReports, "didCompleteGatheringReports",
           "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    METHOD(mWrite, "write", "(Ljava/lang/String;Ljava/lang/String;)Z");
    METHOD(mAppendLog, "appendLog", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
#undef METHOD
    jclass weak = (*env)->FindClass(env, "java/lang/ref/WeakReference");
    weakGet = (*env)->GetMethodID(env, weak, "get", "()Ljava/lang/Object;");
    pthread_mutex_lock(&mutex);
    if (!stateClass) {
        stateClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, PKG "ConnectionState"));
        roomErrorClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, PKG "RoomError"));
        directErrorClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, PKG "DirectConnectError"));
    }
    unsigned toolbarTimer = core.toolbarTimer + 1, screenTimer = core.screenTimer + 1;
    memset(&core, 0, sizeof core);
    core.toolbarTimer = toolbarTimer;  /* timers still pending from before never fire */
    core.screenTimer = screenTimer;
    core.state = DISCONNECTED;
    pthread_cond_broadcast(&timerChanged);
    pthread_mutex_unlock(&mutex);
}

NATIVE(void, registerInstance)(JNIEnv *env, jobject self, jobject reference, jstring name,
                               jstring cache, jstring version, jboolean development) {
    jobject global = (*env)->NewGlobalRef(env, reference);
    pthread_mutex_lock(&mutex);
    jobject old = instance;
    instance = global;
    pthread_mutex_unlock(&mutex);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

NATIVE(void, unregisterInstance)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    jobject old = instance;
    instance = NULL;
    core.toolbarTimer++;
    core.screenTimer++;
    pthread_cond_broadcast(&timerChanged);
    pthread_mutex_unlock(&mutex);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

NATIVE(void, setError)(JNIEnv *env, jobject self, jstring error) {
    char text[TEXT];
    copyString(env, error, text);
    logLine(env, "E", text);
}

/* ---- configs ---- */

/* Takes a receiver's config: its address and, from a QR config's JSON, the rest. */
static jboolean takeConfig(JNIEnv *env, const char *address, const char *json) {
    jstring value = (*env)->NewStringUTF(env, address);
    callback(env, mGettingConfig, value);
    pthread_mutex_lock(&mutex);
    if (strcmp(core.unlocked, address) != 0) core.unlocked[0] = 0;
    resetConnection();
    snprintf(core.address, TEXT, "%s", address);
    if (json) {
        jsonString(json, "password", core.password);
        jsonString(json, "name", core.name);
        jsonString(json, "organization", core.organization);
        jsonString(json, "help", core.help);
    }
    int known = 0;
    while (known < receiverCount && strcmp(receivers[known].address, address) != 0) known++;
    if (core.password[0] && known < RECEIVERS) {
        if (known == receiverCount) receiverCount++;
        snprintf(receivers[known].address, TEXT, "%s", address);
        snprintf(receivers[known].password, TEXT, "%s", core.password);
    } else if (known < receiverCount) {
        snprintf(core.password, TEXT, "%s", receivers[known].password);
    }
    pthread_mutex_unlock(&mutex);
    callback(env, mGotConfig, value, roomError(env, "NONE"));
    return JNI_TRUE;
}

NATIVE(jboolean, getConfigWithEndpointAddress)(JNIEnv *env, jobject self, jstring endpoint) {
    char address[TEXT];
    copyString(env, endpoint, address);
    if (!validAddress(address)) {
        callback(env, mBadIPAddress, directError(env, "BAD_IP_ADDRESS"));
        return JNI_FALSE;
    }
    return takeConfig(env, address, NULL);
}

NATIVE(jboolean, getConfigWithQR)(JNIEnv *env, jobject self, jstring text) {
    char json[4 * TEXT], address[TEXT];
    json[0] = 0;
    if (text) {
        const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
        snprintf(json, sizeof json, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    if (!jsonString(json, "address", address) || !validAddress(address)) {
        callback(env, mBadQRCode, directError(env, "BAD_QR_CODE"));
        return JNI_FALSE;
    }
    return takeConfig(env, address, json);
}

/* Room codes are looked up on the API server, which this build leaves out. */
NATIVE(jboolean, getConfigWithRoomCode)(JNIEnv *env, jobject self, jstring code) {
    pthread_mutex_lock(&mutex);
    copyString(env, code, core.roomCode);
    pthread_mutex_unlock(&mutex);
    return JNI_FALSE;
}

NATIVE(void, forgetEverything)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    resetConnection();
    core.unlocked[0] = 0;
    pthread_mutex_unlock(&mutex);
}

/* The room screen turns the receiver query on and the share screen turns it off; with no
 * receivers around, there is nothing to query. */
NATIVE(void, setQuery)(JNIEnv *env, jobject self, jboolean query) {}

/* ---- connection ---- */

static jboolean doConnect(JNIEnv *env) {
    if (isState(CONNECTED)) return JNI_TRUE;
    pthread_mutex_lock(&mutex);
    int configured = core.address[0] != 0,
            password = core.password[0] != 0 && strcmp(core.unlocked, core.address) != 0;
    pthread_mutex_unlock(&mutex);
    changeState(env, CONNECTING);
    if (!configured) {
        changeState(env, DISCONNECTED);
        callback(env, mDidNotConnect);
        return JNI_FALSE;
    }
    if (password) {
        changeState(env, WAITING_ON_AUTH);
        callback(env, mWantsPassword);
        return JNI_TRUE;
    }
    changeState(env, CONNECTED);
    callback(env, mDidConnect);
    return JNI_TRUE;
}

NATIVE(jboolean, connect)(JNIEnv *env, jobject self) { return doConnect(env); }

NATIVE(jboolean, reconnect)(JNIEnv *env, jobject self) { return doConnect(env); }

NATIVE(void, enterPassword)(JNIEnv *env, jobject self, jstring password) {
    char given[TEXT];
    copyString(env, password, given);
    if (!isState(WAITING_ON_AUTH)) return;
    pthread_mutex_lock(&mutex);
    int right = strcmp(given, core.password) == 0;
    if (right) snprintf(core.unlocked, TEXT, "%s", core.address);
    pthread_mutex_unlock(&mutex);
    if (right) {
        changeState(env, CONNECTED);
        callback(env, mDidConnect);
    } else {
        callback(env, mWantsPassword);  /* the receiver asks again */
    }
}

NATIVE(jboolean, disconnect)(JNIEnv *env, jobject self) {
    setFlag(&core.sharing, 0);
    if (isState(DISCONNECTED)) return JNI_FALSE;
    changeState(env, DISCONNECTED);
    callback(env, mDidDisconnect);
    return JNI_TRUE;
}

NATIVE(jboolean, checkConnection)(JNIEnv *env, jobject self) {
    return isState(CONNECTED) ? JNI_TRUE : JNI_FALSE;
}

/* ---- sharing ---- */

NATIVE(void, share)(JNIEnv *env, jobject self) { setFlag(&core.sharing, 1); }

NATIVE(void, unshare)(JNIEnv *env, jobject self) { setFlag(&core.sharing, 0); }

static jboolean takeFrame(JNIEnv *env, jbyteArray data, long long *frames, long long *bytes) {
    pthread_mutex_lock(&mutex);
    int taken = core.sharing && core.state == CONNECTED && data != NULL;
    if (taken) {
        ++*frames;
        if (bytes) *bytes += (*env)->GetArrayLength(env, data);
    }
    pthread_mutex_unlock(&mutex);
    return taken ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jboolean, sendVideoData)(JNIEnv *env, jobject self, jbyteArray data, jlong timestamp,
                                jint width, jint height, jbyteArray extra, jboolean flags) {
    return takeFrame(env, data, &core.videoFrames, &core.videoBytes);
}

NATIVE(jboolean, sendAudioData)(JNIEnv *env, jobject self, jbyteArray data, jlong timestamp,
                                jint rate, jint channels, jint encoding, jboolean flags) {
    return takeFrame(env, data, &core.audioFrames, NULL);
}

NATIVE(void, startStats)(JNIEnv *env, jobject self) { setFlag(&core.stats, 1); }

NATIVE(void, stopStats)(JNIEnv *env, jobject self) { setFlag(&core.stats, 0); }

NATIVE(void, captureTimestampStat)(JNIEnv *env, jobject self, jint stat, jint value) {
    pthread_mutex_lock(&mutex);
    if (core.stats && stat >= 0 && stat < STATS) core.timestamps[stat]++;
    pthread_mutex_unlock(&mutex);
}

NATIVE(void, captureCountStat)(JNIEnv *env, jobject self, jint stat, jint count) {
    pthread_mutex_lock(&mutex);
    if (core.stats && stat >= 0 && stat < STATS) core.counts[stat] += count;
    pthread_mutex_unlock(&mutex);
}

/* ---- reports ---- */

NATIVE(jboolean, startGatheringReports)(JNIEnv *env, jobject self, jstring folder) {
    char path[TEXT];
    copyString(env, folder, path);
    pthread_mutex_lock(&mutex);
    int started = !core.gathering && path[0];
    if (started) {
        core.gathering = 1;
        snprintf(core.reportFolder, TEXT, "%s", path);
        core.videoFrames = core.videoBytes = core.audioFrames = 0;
        memset(core.timestamps, 0, sizeof core.timestamps);
        memset(core.counts, 0, sizeof core.counts);
    }
    pthread_mutex_unlock(&mutex);
    return started ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jboolean, stopGatheringReports)(JNIEnv *env, jobject self) {
    char id[64], path[2 * TEXT], report[4 * TEXT];
    pthread_mutex_lock(&mutex);
    if (!core.gathering) {
        pthread_mutex_unlock(&mutex);
        return JNI_FALSE;
    }
    core.gathering = 0;
    snprintf(id, sizeof id, "%08lx-%04x", (unsigned long) time(NULL), ++core.reports & 0xffff);
    snprintf(path, sizeof path, "%s/report-%s.txt", core.reportFolder, id);
    int length = snprintf(report, sizeof report,
            "report %s\nreceiver %s\nstate %s\nvideo frames %lld\nvideo bytes %lld\naudio frames %lld\n",
            id, core.address, core.state, core.videoFrames, core.videoBytes, core.audioFrames);
    for (int i = 0; i < STATS && length < (int) sizeof report - 64; i++) {
        if (core.timestamps[i]) length += snprintf(report + length, sizeof report - length,
                                                    "timestamp stat %d %lld\n", i, core.timestamps[i]);
        if (core.counts[i]) length += snprintf(report + length, sizeof report - length,
                                                "count stat %d %lld\n", i, core.counts[i]);
    }
    pthread_mutex_unlock(&mutex);

    jboolean written = JNI_FALSE;
    jobject target = wrapper(env);
    if (target) {
        written = (*env)->CallBooleanMethod(env, target, mWrite, (*env)->NewStringUTF(env, path),
                                            (*env)->NewStringUTF(env, report));
        clearException(env);
        (*env)->DeleteLocalRef(env, target);
    }
    char error[2 * TEXT + 32] = "";
    if (!written) snprintf(error, sizeof error, "could not write %s", path);
    callback(env, mDidCompleteGatheringReports, (*env)->NewStringUTF(env, written ? path : ""),
             (*env)->NewStringUTF(env, written ? id : ""), (*env)->NewStringUTF(env, error));
    return JNI_TRUE;
}

/* ---- timers ---- */

NATIVE(void, startToolbarTimer)(JNIEnv *env, jobject self, jdouble seconds) {
    startTimer(&core.toolbarTimer, seconds, mToolbarTimer);
}

NATIVE(void, stopToolbarTimer)(JNIEnv *env, jobject self) { stopTimer(&core.toolbarTimer); }

NATIVE(void, turnOffScreen)(JNIEnv *env, jobject self, jdouble seconds) {
    startTimer(&core.screenTimer, seconds, mDidTurnOffScreen);
}

NATIVE(void, turnOnScreen)(JNIEnv *env, jobject self) { stopTimer(&core.screenTimer); }

/* ---- what the share screen shows ---- */

NATIVE(jstring, getEndpointAddress)(JNIEnv *env, jobject self) { return field(env, core.address); }

NATIVE(jstring, getRoomCode)(JNIEnv *env, jobject self) { return field(env, core.roomCode); }

NATIVE(jstring, getRoomName)(JNIEnv *env, jobject self) {
    return field(env, core.name[0] ? core.name : core.address);
}

NATIVE(jstring, getConnectionLabel)(JNIEnv *env, jobject self) {
    return field(env, core.name[0] ? core.name : core.address);
}

NATIVE(jstring, getConnectionLabels)(JNIEnv *env, jobject self) {
    char labels[3 * TEXT];
    pthread_mutex_lock(&mutex);
    snprintf(labels, sizeof labels, "Name: %s\nAddress: %s", core.name[0] ? core.name : core.address,
             core.address);
    pthread_mutex_unlock(&mutex);
    return (*env)->NewStringUTF(env, labels);
}

NATIVE(jstring, getOrganizationName)(JNIEnv *env, jobject self) {
    return field(env, core.organization[0] ? core.organization : "SMART Technologies");
}

NATIVE(jstring, getAgreedVersionDTSSP)(JNIEnv *env, jobject self) {
    return field(env, core.state == CONNECTED ? "2.1.0" : "");
}

NATIVE(jstring, getAgreedVersionSSP)(JNIEnv *env, jobject self) {
    return field(env, core.state == CONNECTED ? "1.3.0" : "");
}

/* The core has no help of its own to show. */
NATIVE(jboolean, showHelp)(JNIEnv *env, jobject self) { return JNI_FALSE; }

/* ---- this build's customization ---- */

#define TEXT_GETTER(name, value) \
    NATIVE(jstring, name)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, value); }

TEXT_GETTER(getCustomCompanyShortName, "SMART")
TEXT_GETTER(getCustomCompanyDisplayName, "SMART Technologies")
TEXT_GETTER(getCustomCompanyLongName, "SMART Technologies ULC")
TEXT_GETTER(getCustomProductShortName, "Screen Share")
TEXT_GETTER(getCustomProductDisplayName, "SMART Screen Share")
TEXT_GETTER(getCustomBrandingBackgroundColorBegin, "")
TEXT_GETTER(getCustomBrandingBackgroundColorEnd, "")
TEXT_GETTER(getCustomBrandingConnectText, "Enter the address shown on the SMART Board to connect.")
TEXT_GETTER(getCustomBrandingConnectTextColor, "#1A1A1A")
TEXT_GETTER(getCustomBrandingConnectButtonBackgroundColor, "#1F6FD1")
TEXT_GETTER(getCustomBrandingConnectButtonTextColor, "#FFFFFF")
TEXT_GETTER(getCustomBrandingHighlightColor, "#1F6FD1")
TEXT_GETTER(getCustomBrandingConnectCodeTerm, "receiver address")
TEXT_GETTER(getCustomMarketingURL, "")
TEXT_GETTER(getCustomVersionDTSSP, "2.1.0")
TEXT_GETTER(getCustomVersionSSP, "1.3.0")
TEXT_GETTER(getCustomMinimumVersionDTSSP, "2.1.0")
TEXT_GETTER(getCustomMinimumVersionSSP, "1.3.0")
TEXT_GETTER(getCustomSentinel, "")
TEXT_GETTER(getCustomKey, "")
TEXT_GETTER(getEncodedBanner, "")
TEXT_GETTER(getEncodedLogo, "")

/* The help address comes with the receiver's config; the info button opens it when there is one. */
NATIVE(jstring, getCustomHelpURL)(JNIEnv *env, jobject self) { return field(env, core.help); }

NATIVE(jboolean, getCustomInfoButtonOpensHelpURL)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    jboolean opens = core.help[0] ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&mutex);
    return opens;
}

NATIVE(jdouble, getCustomBrandingBackgroundColorOffset)(JNIEnv *env, jobject self) { return 0.0; }

/* Touchback is off in this build: the receiver never offers it. */
NATIVE(void, touchbackConfirm)(JNIEnv *env, jobject self) {}

NATIVE(void, touchbackDeny)(JNIEnv *env, jobject self) {}
