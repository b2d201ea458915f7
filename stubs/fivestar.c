/*
 * Stand-in for the game engine library libfivestar.so, which is not available here.
 * It defines every JNI function that Engine, Input, Torrent, Unpacker and Archive
 * (package site.alrevo.app) declare, so Engine.load() succeeds and no call throws
 * UnsatisfiedLinkError. It keeps what it is given and answers neutral values:
 * zero, false, "" or null, zero-filled out-arrays, and no game data.
 */
#define _POSIX_C_SOURCE 200112L
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define KEYS 256
#define CHEATS 64

static jint memoryCap, selfRadioMode, sharperUpscaling, sandboxMemory, preloadLaneCount;
static jboolean modsOff, introPlaying, touchMouse, feedbackHintsWanted, hudHidden, playStationPrompts;
static jboolean torrentPaused, torrentDownloading;
static jdouble presentInterval, subtitleRaise;
static jboolean keys[KEYS], cheats[CHEATS];
static char assetServer[512];

static void zeroFill(JNIEnv *env, jarray array, size_t elementSize) {
  if (array == NULL) return;
  jsize length = (*env)->GetArrayLength(env, array);
  void *elements = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
  if (elements == NULL) return;
  memset(elements, 0, (size_t)length * elementSize);
  (*env)->ReleasePrimitiveArrayCritical(env, array, elements, 0);
}

static jstring emptyString(JNIEnv *env) { return (*env)->NewStringUTF(env, ""); }

/* Engine */
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_setSurface(JNIEnv *env, jobject self, jobject surface) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_setAssets(JNIEnv *env, jobject self, jobject assets, jstring cacheDir) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_configure(JNIEnv *env, jobject self, jobjectArray options, jint width, jint height, jint frameLimit) {}
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Engine_start(JNIEnv *env, jobject self, jstring dataFolder, jstring manifestFile, jstring filesRoot, jstring cacheFolder, jint mode, jstring language) { return JNI_FALSE; }
JNIEXPORT jbyteArray JNICALL Java_site_alrevo_app_Engine_drainLog(JNIEnv *env, jobject self) { return (*env)->NewByteArray(env, 0); }
JNIEXPORT jint JNICALL Java_site_alrevo_app_Engine_gameStatus(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_setMemoryCap(JNIEnv *env, jobject self, jint mb) { memoryCap = mb; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_setSelfRadioMode(JNIEnv *env, jobject self, jint mode) { selfRadioMode = mode; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_setModsOff(JNIEnv *env, jobject self, jboolean off) { modsOff = off; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_setPresentInterval(JNIEnv *env, jobject self, jdouble seconds) { presentInterval = seconds; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_setSharperUpscaling(JNIEnv *env, jobject self, jint on) { sharperUpscaling = on; }
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Engine_modsUsed(JNIEnv *env, jobject self) { return emptyString(env); }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Engine_pauseMenuActive(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_setIntroPlaying(JNIEnv *env, jobject self, jboolean on) { introPlaying = on; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_setAssetServer(JNIEnv *env, jobject self, jstring url) {
  const char *chars = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
  snprintf(assetServer, sizeof assetServer, "%s", chars ? chars : "");
  if (chars) (*env)->ReleaseStringUTFChars(env, url, chars);
}
JNIEXPORT jdouble JNICALL Java_site_alrevo_app_Engine_shownFrameHistogram(JNIEnv *env, jobject self, jintArray buckets) { zeroFill(env, buckets, sizeof(jint)); return 0.0; }
JNIEXPORT jdouble JNICALL Java_site_alrevo_app_Engine_renderedFramesPerSecond(JNIEnv *env, jobject self) { return 0.0; }
JNIEXPORT jint JNICALL Java_site_alrevo_app_Engine_prepareUserMusic(JNIEnv *env, jobject self, jstring folder, jstring filesRoot) { return 0; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_preloadPrepare(JNIEnv *env, jobject self, jstring manifest, jstring root, jstring cacheFolder) {}
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Engine_preloadStart(JNIEnv *env, jobject self, jint lanes) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_preloadLanes(JNIEnv *env, jobject self, jint lanes) { preloadLaneCount = lanes; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_preloadStop(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_preloadStatus(JNIEnv *env, jobject self, jlongArray out) { zeroFill(env, out, sizeof(jlong)); }
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_setEnv(JNIEnv *env, jobject self, jstring name, jstring value) {
  if (name == NULL || value == NULL) return;
  const char *n = (*env)->GetStringUTFChars(env, name, NULL);
  const char *v = (*env)->GetStringUTFChars(env, value, NULL);
  if (n && v) setenv(n, v, 1);
  if (n) (*env)->ReleaseStringUTFChars(env, name, n);
  if (v) (*env)->ReleaseStringUTFChars(env, value, v);
}
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Engine_getEnv(JNIEnv *env, jobject self, jstring name) {
  if (name == NULL) return emptyString(env);
  const char *n = (*env)->GetStringUTFChars(env, name, NULL);
  if (n == NULL) return NULL;
  const char *v = getenv(n);
  (*env)->ReleaseStringUTFChars(env, name, n);
  return (*env)->NewStringUTF(env, v ? v : "");
}
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_setSandboxMemory(JNIEnv *env, jobject self, jint flags) { sandboxMemory = flags; }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Engine_gpuReadsBC(JNIEnv *env, jobject self) { return JNI_FALSE; }

/* Input */
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setKey(JNIEnv *env, jobject self, jint key, jboolean down) { if (key >= 0 && key < KEYS) keys[key] = down; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setTouchMouse(JNIEnv *env, jobject self, jboolean on) { touchMouse = on; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setMouseFocus(JNIEnv *env, jobject self, jboolean focused, jboolean locked) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_mouseInput(JNIEnv *env, jobject self, jint dx, jint dy, jint buttons) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_mouseWheel(JNIEnv *env, jobject self, jint notches) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_requestPauseMenu(JNIEnv *env, jobject self) {}
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_inputReadWithin(JNIEnv *env, jobject self, jint action, jdouble maxAgeMs) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_inputGameReadWithin(JNIEnv *env, jobject self, jint action, jdouble maxAgeMs) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_inputPolledWithin(JNIEnv *env, jobject self, jint action, jdouble maxAgeMs) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_site_alrevo_app_Input_targetingMode(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_site_alrevo_app_Input_currentTouchContext(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_site_alrevo_app_Input_lastInputDevice(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_readControlHints(JNIEnv *env, jobject self, jint context, jintArray out) { zeroFill(env, out, sizeof(jint)); }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_readFeedbackHints(JNIEnv *env, jobject self, jintArray out) { zeroFill(env, out, sizeof(jint)); }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setFeedbackHintsWanted(JNIEnv *env, jobject self, jboolean wanted) { feedbackHintsWanted = wanted; }
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Input_readHelpText(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setHelpTextLayout(JNIEnv *env, jobject self, jdouble x, jdouble y, jdouble scale) {}
JNIEXPORT jint JNICALL Java_site_alrevo_app_Input_gameStatus(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_pauseMenuActive(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_site_alrevo_app_Input_loadSceneSeconds(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Input_storyContext(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_readRumble(JNIEnv *env, jobject self, jfloatArray out) { zeroFill(env, out, sizeof(jfloat)); }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setHUDHidden(JNIEnv *env, jobject self, jboolean hidden) { hudHidden = hidden; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setSubtitleRaise(JNIEnv *env, jobject self, jdouble raise) { subtitleRaise = raise; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setMinimapLayout(JNIEnv *env, jobject self, jdouble dx, jdouble dy, jdouble scale) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setHudPiece(JNIEnv *env, jobject self, jint piece, jdouble dx, jdouble dy, jdouble scale) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setButtonPrompts(JNIEnv *env, jobject self, jboolean playStation) { playStationPrompts = playStation; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_updateVirtualPad(JNIEnv *env, jobject self, jint buttons, jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat lt, jfloat rt) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_queueCameraSwipe(JNIEnv *env, jobject self, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_clearCameraSwipe(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_selfRadioNext(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setRadioWheelDirection(JNIEnv *env, jobject self, jfloat x, jfloat y, jboolean active) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_nextAircraftWeapon(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_releaseAllKeys(JNIEnv *env, jobject self) { memset(keys, 0, sizeof keys); }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_cheatEnabled(JNIEnv *env, jobject self, jint cheat) { return cheat >= 0 && cheat < CHEATS ? cheats[cheat] : JNI_FALSE; }
JNIEXPORT jint JNICALL Java_site_alrevo_app_Input_cheatStatus(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_queueCheat(JNIEnv *env, jobject self, jint command, jint value) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_setCheatEnabled(JNIEnv *env, jobject self, jint cheat, jboolean on) {
  if (cheat < 0 || cheat >= CHEATS) return JNI_FALSE;
  cheats[cheat] = on;
  return JNI_TRUE;
}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setPlayerCash(JNIEnv *env, jobject self, jint amount) {}
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_spawnVehicle(JNIEnv *env, jobject self, jint model, jboolean enter) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_site_alrevo_app_Input_vehicleSpawnStatus(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_requestVehicleCatalog(JNIEnv *env, jobject self) {}
JNIEXPORT jint JNICALL Java_site_alrevo_app_Input_vehicleCatalogCount(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Input_vehicleCatalogEntry(JNIEnv *env, jobject self, jint index) { return NULL; }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_archiveKeyAvailable(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_asiSetKeyRemap(JNIEnv *env, jobject self, jstring module, jint modKey, jint key) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_asiClearKeyRemaps(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_asiSetKey(JNIEnv *env, jobject self, jint key, jboolean down) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_asiKeyInfo(JNIEnv *env, jobject self, jbyteArray out) { zeroFill(env, out, sizeof(jbyte)); }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_asiModuleKeys(JNIEnv *env, jobject self, jstring module, jbyteArray out) { zeroFill(env, out, sizeof(jbyte)); return JNI_FALSE; }
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Input_asiBusyModName(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobjectArray JNICALL Java_site_alrevo_app_Input_asiTextRequest(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_asiTextFinish(JNIEnv *env, jobject self, jstring result) {}

/* Torrent (@JvmStatic) */
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Torrent_start(JNIEnv *env, jclass cls, jstring stateFolder) { return NULL; }
JNIEXPORT jint JNICALL Java_site_alrevo_app_Torrent_add(JNIEnv *env, jclass cls, jstring torrentFile, jstring savePath, jstring wanted, jboolean seedOnly) { return 0; }
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Torrent_poll(JNIEnv *env, jclass cls) { return emptyString(env); }
JNIEXPORT void JNICALL Java_site_alrevo_app_Torrent_setPaused(JNIEnv *env, jclass cls, jboolean paused) { torrentPaused = paused; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Torrent_setDownloading(JNIEnv *env, jclass cls, jboolean on) { torrentDownloading = on; }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Torrent_connectPeer(JNIEnv *env, jclass cls, jstring host, jint port) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Torrent_saveResume(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Torrent_reannounce(JNIEnv *env, jclass cls) {}
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Torrent_lastError(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Torrent_stop(JNIEnv *env, jclass cls, jdouble seconds) {}
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Torrent_status(JNIEnv *env, jclass cls, jlongArray out) { zeroFill(env, out, sizeof(jlong)); return JNI_FALSE; }

/* Unpacker (@JvmStatic) */
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Unpacker_version(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "stub"); }
JNIEXPORT jint JNICALL Java_site_alrevo_app_Unpacker_run(JNIEnv *env, jclass cls, jobject source, jobject sink, jobject buffer) { return -1; }

/* Archive (@JvmStatic) */
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Archive_modFileProblem(JNIEnv *env, jclass cls, jstring path) { return emptyString(env); }
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Archive_extract(JNIEnv *env, jclass cls, jstring archive, jstring folder) { return (*env)->NewStringUTF(env, "archives can't be opened by the engine stand-in"); }
