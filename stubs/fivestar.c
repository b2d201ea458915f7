/*
 * Stand-in for the game engine library libfivestar.so, which is not available here.
 * It defines every JNI function that Engine, Input, Torrent, Unpacker and Archive
 * (package site.alrevo.app) declare, so Engine.load() succeeds and no call throws
 * UnsatisfiedLinkError. It keeps what it is given and answers neutral values:
 * zero, false, "" or null, zero-filled out-arrays, and no game data.
 * Unpacker and Archive are the exceptions: they hand on to libarchive and really unpack, and
 * Archive reads a pack file's header. Torrent is a plain session whose swarm is a folder on this
 * machine, and the preload fetches the game through AssetServer.fetch (both below).
 * A run is plain too: start() answers true and each drainLog() moves it on, from loading (the
 * boot lines) to playing (WORLD_READY, 60 frames a second in the histogram); PG_STANDIN_STOP, read
 * at start, ends it as a fatal error would: its text is logged as the last line, then the stop.
 * Text starting "Native boot stopped:" stops it while it is still loading. PG_BENCHMARK, read at start
 * too, makes the run the game's benchmark: it ends by itself after its passes and leaves their
 * results file (below).
 * Cheats and script-mod keys are plain too (their block is under the run's).
 */
#define _GNU_SOURCE
#include <archive.h>
#include <archive_entry.h>
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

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
/* The run: 0 none, 1 loading, 2 playing, 3 stopped. gameStatus (Engine's and Input's) gives 0x10 (not counting frames)
 * while loading and 0x80 once stopped. */
static int runPhase;
static char runBoot[8192], runStop[1024];
static void benchmarkArm(JNIEnv *env);
static void benchmarkFrames(char *text, size_t size);

/* Cheats and script-mod keys. Read at start: PG_STANDIN_VEHICLES, the vehicle catalog ("modelhash
 * class_id model_name Display Name" entries, ';' between them), handed out while the run plays (count
 * -1, loading, before); PG_STANDIN_MODKEYS, the keys script mods read (codes, ',' between them: bank 0
 * of asiKeyInfo); PG_STANDIN_TEXT, a mod's text request ("title|initial|max length"), handed out once.
 * A spawn of a catalog model, cash and a queued cheat are done at once (status 1; a model not in the
 * catalog -1; 0 before any). Each is logged with what it was given, as are script keys, the finished
 * text and the virtual pad's buttons and triggers when they change (the lines drainLog hands out). */
static char vehicles[8192], *vehicle[256], modText[1024], said[8192];
static int vehicleCount, cheatState, spawnState, padButtons;
static jbyte modKeys[KEYS];
static jfloat padTriggers[2];

static void say(const char *format, ...) {
  size_t at = strlen(said);
  va_list args;
  va_start(args, format);
  vsnprintf(said + at, sizeof said - at, format, args);
  va_end(args);
  at = strlen(said);
  if (at < sizeof said - 1) snprintf(said + at, sizeof said - at, "\n");
}

static void cheatsStart(void) {
  const char *v = getenv("PG_STANDIN_VEHICLES"), *k = getenv("PG_STANDIN_MODKEYS"), *t = getenv("PG_STANDIN_TEXT");
  snprintf(vehicles, sizeof vehicles, "%s", v ? v : "");
  vehicleCount = 0;
  for (char *p = strtok(vehicles, ";"); p && vehicleCount < 256; p = strtok(NULL, ";")) vehicle[vehicleCount++] = p;
  memset(modKeys, 0, sizeof modKeys);
  for (char *p = (char *)(k ? k : ""), *end; *p; p = end + strspn(end, ", ")) {
    long key = strtol(p, &end, 0);
    if (end == p) break;
    if (key > 0 && key < KEYS) modKeys[key] = 1;
  }
  snprintf(modText, sizeof modText, "%s", t ? t : "");
  cheatState = spawnState = 0;
}
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Engine_start(JNIEnv *env, jobject self, jstring dataFolder, jstring manifestFile, jstring filesRoot, jstring cacheFolder, jint mode, jstring language) {
  const char *data = (*env)->GetStringUTFChars(env, dataFolder, NULL), *manifest = (*env)->GetStringUTFChars(env, manifestFile, NULL);
  const char *lang = (*env)->GetStringUTFChars(env, language, NULL), *stop = getenv("PG_STANDIN_STOP");
  snprintf(runBoot, sizeof runBoot, "Native boot: data %s, manifest %s, mode %d, language %s, mods %s\nMods active: 0 (0 add-on packs)\nScript mods active: 0\n",
           data, manifest, mode, lang, modsOff ? "off" : "on");
  snprintf(runStop, sizeof runStop, "%s", stop ? stop : "");
  (*env)->ReleaseStringUTFChars(env, dataFolder, data);
  (*env)->ReleaseStringUTFChars(env, manifestFile, manifest);
  (*env)->ReleaseStringUTFChars(env, language, lang);
  runPhase = 1;
  benchmarkArm(env);
  cheatsStart();
  return JNI_TRUE;
}
JNIEXPORT jbyteArray JNICALL Java_site_alrevo_app_Engine_drainLog(JNIEnv *env, jobject self) {
  char text[8192] = "";
  if (runPhase == 1 && runBoot[0]) {
    snprintf(text, sizeof text, "%s", runBoot);
    runBoot[0] = 0;
  } else if (runPhase == 1 && strncmp(runStop, "Native boot stopped:", 20) == 0) {
    snprintf(text, sizeof text, "%s\n", runStop);
    runPhase = 3;
  } else if (runPhase == 1) {
    snprintf(text, sizeof text, "WORLD_READY\n");
    runPhase = 2;
  } else if (runPhase == 2 && runStop[0]) {
    snprintf(text, sizeof text, "%s\nNative game thread stopped: fatal error\n", runStop);
    runPhase = 3;
  } else if (runPhase == 2) benchmarkFrames(text, sizeof text);
  snprintf(text + strlen(text), sizeof text - strlen(text), "%s", said);
  said[0] = 0;
  jsize length = (jsize) strlen(text);
  jbyteArray out = (*env)->NewByteArray(env, length);
  (*env)->SetByteArrayRegion(env, out, 0, length, (const jbyte *) text);
  return out;
}
JNIEXPORT jint JNICALL Java_site_alrevo_app_Engine_gameStatus(JNIEnv *env, jobject self) { return runPhase == 1 ? 0x10 : runPhase == 3 ? 0x80 : 0; }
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
/* While playing, every frame takes 16 ms: 60 a call. */
JNIEXPORT jdouble JNICALL Java_site_alrevo_app_Engine_shownFrameHistogram(JNIEnv *env, jobject self, jintArray buckets) {
  zeroFill(env, buckets, sizeof(jint));
  if (runPhase != 2) return 0.0;
  jint frames = 60;
  (*env)->SetIntArrayRegion(env, buckets, 16, 1, &frames);
  return 960.0;
}
JNIEXPORT jdouble JNICALL Java_site_alrevo_app_Engine_renderedFramesPerSecond(JNIEnv *env, jobject self) { return runPhase == 2 ? 60.0 : 0.0; }
JNIEXPORT jint JNICALL Java_site_alrevo_app_Engine_prepareUserMusic(JNIEnv *env, jobject self, jstring folder, jstring filesRoot) { return 0; }
/* The preload: preloadPrepare reads the manifest's [path, size] pairs and counts what the device
 * holds under <root>/AssetCache-server; preloadStart fetches the rest there on a thread, 4 KiB at a
 * time through AssetServer.fetch (the JNI call back into Kotlin), paced by the lane count. */
static JavaVM *vm;
static jclass assetServerClass;
static jmethodID assetFetch;
static struct preloadFile { char path[1024]; jlong size; } *preloadFiles;
static int preloadCount;
static char preloadRoot[4096];
static volatile jlong preloadTotal, preloadHere;
static volatile int preloadRunning, preloadUnreachable;

static jlong fileSize(const char *path) {
  struct stat st;
  return stat(path, &st) == 0 && S_ISREG(st.st_mode) ? st.st_size : -1;
}

static void makeParents(const char *path) {
  char folder[4096];
  snprintf(folder, sizeof folder, "%s", path);
  for (char *p = strchr(folder + 1, '/'); p; p = strchr(p + 1, '/')) { *p = 0; mkdir(folder, 0755); *p = '/'; }
}

/* The benchmark: under PG_BENCHMARK (set, not empty) a run in play runs BENCH_PASSES passes of
 * BENCH_PASS_FRAMES frames, 6 a drainLog call (100 ms at 60 frames a second). Then it writes
 * Benchmark-<time>.txt, each pass's frame rates and frame-time percentiles, into the folder the
 * app reads them from (CustomTuning.benchmarksFolder, asked through JNI: the game's own documents
 * folder isn't named here), and ends the run, as the game's benchmark does. */
#define BENCH_PASSES 3
#define BENCH_PASS_FRAMES 120
static int benchmark, benchFrames;
static double benchMS[BENCH_PASSES][BENCH_PASS_FRAMES];
static char benchFolder[4096];

static void benchmarkArm(JNIEnv *env) {
  const char *on = getenv("PG_BENCHMARK");
  benchmark = on && on[0];
  benchFrames = 0;
  if (!benchmark) return;
  jclass tuning = (*env)->FindClass(env, "site/alrevo/app/CustomTuning");
  jobject self = (*env)->GetStaticObjectField(env, tuning, (*env)->GetStaticFieldID(env, tuning, "INSTANCE", "Lsite/alrevo/app/CustomTuning;"));
  jobject folder = (*env)->CallObjectMethod(env, self, (*env)->GetMethodID(env, tuning, "getBenchmarksFolder", "()Ljava/io/File;"));
  jstring path = (*env)->CallObjectMethod(env, folder, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, folder), "getPath", "()Ljava/lang/String;"));
  const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
  snprintf(benchFolder, sizeof benchFolder, "%s", chars);
  (*env)->ReleaseStringUTFChars(env, path, chars);
}

static int byTime(const void *a, const void *b) { double x = *(const double *) a, y = *(const double *) b; return (x > y) - (x < y); }

/* One drainLog call of a benchmark run: its frames, and after the last pass the results file. */
static void benchmarkFrames(char *text, size_t size) {
  const int all = BENCH_PASSES * BENCH_PASS_FRAMES, percent[] = {50, 75, 80, 85, 90, 95, 99};
  if (!benchmark) return;
  for (int i = 0; i < 6 && benchFrames < all; i++, benchFrames++) benchMS[benchFrames / BENCH_PASS_FRAMES][benchFrames % BENCH_PASS_FRAMES] = 1000.0 / 60;
  if (benchFrames < all) return;
  char name[4352], stamp[32];
  time_t now = time(NULL);
  strftime(stamp, sizeof stamp, "%Y-%m-%d-%H-%M-%S", localtime(&now));
  snprintf(name, sizeof name, "%s/Benchmark-%s.txt", benchFolder, stamp);
  makeParents(name);
  FILE *f = fopen(name, "w");
  if (f) {
    fprintf(f, "Frames Per Second (Higher is better) Min, Max, Avg\n");
    for (int p = 0; p < BENCH_PASSES; p++) {
      double lo = benchMS[p][0], hi = lo, total = 0;
      for (int i = 0; i < BENCH_PASS_FRAMES; i++) { double ms = benchMS[p][i]; total += ms; lo = ms < lo ? ms : lo; hi = ms > hi ? ms : hi; }
      fprintf(f, "Pass %d, %f, %f, %f\n", p, 1000 / hi, 1000 / lo, 1000 * BENCH_PASS_FRAMES / total);
    }
    for (int p = 0; p < BENCH_PASSES; p++) {
      qsort(benchMS[p], BENCH_PASS_FRAMES, sizeof(double), byTime);
      fprintf(f, "\nPercentiles in ms for pass %d\n", p);
      for (int q = 0; q < 7; q++) fprintf(f, "%d%%, %f\n", percent[q], benchMS[p][BENCH_PASS_FRAMES * percent[q] / 100]);
    }
    fclose(f);
  }
  snprintf(text, size, "Benchmark: %d passes of %d frames, results in %s\n", BENCH_PASSES, BENCH_PASS_FRAMES, f ? name : "(not written)");
  benchmark = 0;
  runPhase = 3;
}

static void *preloadWork(void *unused) {
  JNIEnv *env;
  (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
  jlongArray total = (*env)->NewLongArray(env, 1);
  static char bytes[4096];
  for (int i = 0; i < preloadCount && preloadRunning; i++) {
    char path[8192];
    snprintf(path, sizeof path, "%s/%s", preloadRoot, preloadFiles[i].path);
    jlong have = fileSize(path) < 0 ? 0 : fileSize(path);
    while (have < preloadFiles[i].size && preloadRunning) {
      jlong want = preloadFiles[i].size - have < (jlong)sizeof bytes ? preloadFiles[i].size - have : (jlong)sizeof bytes;
      jobject out = (*env)->NewDirectByteBuffer(env, bytes, want);
      jstring name = (*env)->NewStringUTF(env, preloadFiles[i].path);
      jlong n = (*env)->CallStaticLongMethod(env, assetServerClass, assetFetch, name, have, out, total);
      if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); n = -1; }
      (*env)->DeleteLocalRef(env, out);
      (*env)->DeleteLocalRef(env, name);
      if (n < 0) { preloadUnreachable = 1; preloadRunning = 0; break; }
      if (n == 0) break;
      makeParents(path);
      int fd = open(path, O_WRONLY | O_CREAT, 0644);
      if (fd < 0 || pwrite(fd, bytes, (size_t)n, have) != n) preloadRunning = 0;
      if (fd >= 0) close(fd);
      have += n;
      preloadHere += n;
      usleep(1200000 / (preloadLaneCount > 0 ? preloadLaneCount : 1));
    }
  }
  preloadRunning = 0;
  (*vm)->DetachCurrentThread(vm);
  return NULL;
}

JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_preloadPrepare(JNIEnv *env, jobject self, jstring manifest, jstring root, jstring cacheFolder) {
  if (preloadRunning) return;
  const char *m = (*env)->GetStringUTFChars(env, manifest, NULL), *r = (*env)->GetStringUTFChars(env, root, NULL);
  snprintf(preloadRoot, sizeof preloadRoot, "%s/AssetCache-server", r);
  FILE *f = fopen(m, "r");
  (*env)->ReleaseStringUTFChars(env, manifest, m);
  (*env)->ReleaseStringUTFChars(env, root, r);
  preloadCount = 0;
  preloadTotal = preloadHere = 0;
  if (f == NULL) return;
  static char text[1 << 22];
  size_t length = fread(text, 1, sizeof text - 1, f);
  fclose(f);
  text[length] = 0;
  for (char *p = strstr(text, "[\""); p; p = strstr(p, "[\"")) {
    char *end = strchr(p + 2, '"'), *after;
    if (end == NULL) break;
    jlong size = strtoll(end + 1 + strspn(end + 1, " ,\t\r\n"), &after, 10);
    preloadFiles = realloc(preloadFiles, sizeof *preloadFiles * (size_t)(preloadCount + 1));
    struct preloadFile *file = &preloadFiles[preloadCount++];
    snprintf(file->path, sizeof file->path, "%.*s", (int)(end - p - 2), p + 2);
    file->size = size;
    char path[8192];
    snprintf(path, sizeof path, "%s/%s", preloadRoot, file->path);
    jlong have = fileSize(path);
    preloadTotal += size;
    preloadHere += have < 0 ? 0 : have < size ? have : size;
    p = after;
  }
}
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Engine_preloadStart(JNIEnv *env, jobject self, jint lanes) {
  if (preloadRunning) return JNI_TRUE;
  if (preloadCount == 0 || assetServer[0] == 0) return JNI_FALSE;
  preloadLaneCount = lanes;
  /* The class as this caller's class loader sees it (each Robolectric sandbox has its own). */
  (*env)->GetJavaVM(env, &vm);
  if (assetServerClass) (*env)->DeleteGlobalRef(env, assetServerClass);
  assetServerClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "site/alrevo/app/AssetServer"));
  assetFetch = (*env)->GetStaticMethodID(env, assetServerClass, "fetch", "(Ljava/lang/String;JLjava/nio/ByteBuffer;[J)J");
  preloadUnreachable = 0;
  preloadRunning = 1;
  pthread_t thread;
  if (pthread_create(&thread, NULL, preloadWork, NULL) != 0) { preloadRunning = 0; return JNI_FALSE; }
  pthread_detach(thread);
  return JNI_TRUE;
}
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_preloadLanes(JNIEnv *env, jobject self, jint lanes) { preloadLaneCount = lanes; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_preloadStop(JNIEnv *env, jobject self) { preloadRunning = 0; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Engine_preloadStatus(JNIEnv *env, jobject self, jlongArray out) {
  zeroFill(env, out, sizeof(jlong));
  jlong status[5] = { preloadRunning, preloadTotal, preloadHere, 0, preloadUnreachable };
  jsize length = (*env)->GetArrayLength(env, out);
  (*env)->SetLongArrayRegion(env, out, 0, length < 5 ? length : 5, status);
}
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
/* Physical and virtual input: what the app sends is kept. The keys held and the last virtual pad
 * can be read back as the environment's PG_STANDIN_KEYS ("65 160") and PG_STANDIN_PAD ("buttons lx
 * ly rx ry lt rt"), and the mouse's moves, buttons and wheel notches as PG_STANDIN_MOUSE ("dx dy
 * buttons notches", the moves and notches added up), through Engine.getEnv. */
static jboolean asiKeys[KEYS], mouseFocused, mouseLocked;
static jint mouseDx, mouseDy, mouseButtons, mouseNotches;
static void keepKeys(void) {
  char text[KEYS * 4] = "";
  for (int k = 0; k < KEYS; k++) if (keys[k]) snprintf(text + strlen(text), sizeof text - strlen(text), "%s%d", text[0] ? " " : "", k);
  setenv("PG_STANDIN_KEYS", text, 1);
}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setKey(JNIEnv *env, jobject self, jint key, jboolean down) { if (key >= 0 && key < KEYS) keys[key] = down; keepKeys(); }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setTouchMouse(JNIEnv *env, jobject self, jboolean on) { touchMouse = on; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setMouseFocus(JNIEnv *env, jobject self, jboolean focused, jboolean locked) { mouseFocused = focused; mouseLocked = locked; }
static void keepMouse(void) {
  char text[64];
  snprintf(text, sizeof text, "%d %d %d %d", mouseDx, mouseDy, mouseButtons, mouseNotches);
  setenv("PG_STANDIN_MOUSE", text, 1);
}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_mouseInput(JNIEnv *env, jobject self, jint dx, jint dy, jint buttons) { mouseDx += dx; mouseDy += dy; mouseButtons = buttons; keepMouse(); }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_mouseWheel(JNIEnv *env, jobject self, jint notches) { mouseNotches += notches; keepMouse(); }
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
JNIEXPORT jint JNICALL Java_site_alrevo_app_Input_gameStatus(JNIEnv *env, jobject self) { return Java_site_alrevo_app_Engine_gameStatus(env, self); }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_pauseMenuActive(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_site_alrevo_app_Input_loadSceneSeconds(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Input_storyContext(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_readRumble(JNIEnv *env, jobject self, jfloatArray out) { zeroFill(env, out, sizeof(jfloat)); }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setHUDHidden(JNIEnv *env, jobject self, jboolean hidden) { hudHidden = hidden; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setSubtitleRaise(JNIEnv *env, jobject self, jdouble raise) { subtitleRaise = raise; }
/* The HUD layout: kept as sent, each placement as dx, dy, scale; the minimap's can be read back as
 * the environment's PG_STANDIN_MINIMAP ("dx dy scale"), through Engine.getEnv. */
static jdouble minimapLayout[3], helpTextLayout[3], hudPieces[6][3];
static void keepPlacement(jdouble *kept, jdouble dx, jdouble dy, jdouble scale) { kept[0] = dx; kept[1] = dy; kept[2] = scale; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setHelpTextLayout(JNIEnv *env, jobject self, jdouble x, jdouble y, jdouble scale) { keepPlacement(helpTextLayout, x, y, scale); }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setMinimapLayout(JNIEnv *env, jobject self, jdouble dx, jdouble dy, jdouble scale) {
  char text[96];
  keepPlacement(minimapLayout, dx, dy, scale);
  snprintf(text, sizeof text, "%.3f %.3f %.3f", dx, dy, scale);
  setenv("PG_STANDIN_MINIMAP", text, 1);
}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setHudPiece(JNIEnv *env, jobject self, jint piece, jdouble dx, jdouble dy, jdouble scale) { if (piece >= 0 && piece < 6) keepPlacement(hudPieces[piece], dx, dy, scale); }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setButtonPrompts(JNIEnv *env, jobject self, jboolean playStation) { playStationPrompts = playStation; }
/* The touch overlay's input is kept: the camera swipe adds up until cleared, and the last virtual
 * pad, when it changes, goes into PG_STANDIN_PAD as "buttons lx ly rx ry lt rt" for Engine.getEnv. */
static jfloat cameraSwipe[2], radioWheel[3];
static char virtualPad[160];
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_updateVirtualPad(JNIEnv *env, jobject self, jint buttons, jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat lt, jfloat rt) {
  char pad[sizeof virtualPad];
  snprintf(pad, sizeof pad, "%d %.2f %.2f %.2f %.2f %.2f %.2f", buttons, lx, ly, rx, ry, lt, rt);
  if (strcmp(pad, virtualPad) != 0) setenv("PG_STANDIN_PAD", strcpy(virtualPad, pad), 1);
  if (buttons == padButtons && lt == padTriggers[0] && rt == padTriggers[1]) return;
  padButtons = buttons; padTriggers[0] = lt; padTriggers[1] = rt;
  say("Virtual pad: buttons %d, triggers %.1f %.1f", buttons, lt, rt);
}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_queueCameraSwipe(JNIEnv *env, jobject self, jfloat x, jfloat y) { cameraSwipe[0] += x; cameraSwipe[1] += y; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_clearCameraSwipe(JNIEnv *env, jobject self) { cameraSwipe[0] = cameraSwipe[1] = 0; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_selfRadioNext(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setRadioWheelDirection(JNIEnv *env, jobject self, jfloat x, jfloat y, jboolean active) { radioWheel[0] = x; radioWheel[1] = y; radioWheel[2] = active; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_nextAircraftWeapon(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_releaseAllKeys(JNIEnv *env, jobject self) { memset(keys, 0, sizeof keys); keepKeys(); }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_cheatEnabled(JNIEnv *env, jobject self, jint cheat) { return cheat >= 0 && cheat < CHEATS ? cheats[cheat] : JNI_FALSE; }
JNIEXPORT jint JNICALL Java_site_alrevo_app_Input_cheatStatus(JNIEnv *env, jobject self) { return cheatState; }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_queueCheat(JNIEnv *env, jobject self, jint command, jint value) {
  if (runPhase != 2) return JNI_FALSE;
  cheatState = 1;
  say("Cheat: command %d, value %d", command, value);
  return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_setCheatEnabled(JNIEnv *env, jobject self, jint cheat, jboolean on) {
  if (cheat < 0 || cheat >= CHEATS) return JNI_FALSE;
  cheats[cheat] = on;
  return JNI_TRUE;
}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_setPlayerCash(JNIEnv *env, jobject self, jint amount) {
  cheatState = 1;
  say("Cash: %d", amount);
}
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_spawnVehicle(JNIEnv *env, jobject self, jint model, jboolean enter) {
  if (runPhase != 2) return JNI_FALSE;
  spawnState = -1;
  for (int i = 0; i < vehicleCount; i++) if ((jint)strtoll(vehicle[i], NULL, 10) == model) spawnState = 1;
  say("Spawn: model %d%s, %s", model, enter ? " entered" : "", spawnState > 0 ? "done" : "not in the catalog");
  return JNI_TRUE;
}
JNIEXPORT jint JNICALL Java_site_alrevo_app_Input_vehicleSpawnStatus(JNIEnv *env, jobject self) { return spawnState; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_requestVehicleCatalog(JNIEnv *env, jobject self) {}
JNIEXPORT jint JNICALL Java_site_alrevo_app_Input_vehicleCatalogCount(JNIEnv *env, jobject self) { return runPhase == 2 ? vehicleCount : -1; }
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Input_vehicleCatalogEntry(JNIEnv *env, jobject self, jint index) {
  return index >= 0 && index < vehicleCount ? (*env)->NewStringUTF(env, vehicle[index]) : NULL;
}
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_archiveKeyAvailable(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_asiSetKeyRemap(JNIEnv *env, jobject self, jstring module, jint modKey, jint key) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_asiClearKeyRemaps(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_asiSetKey(JNIEnv *env, jobject self, jint key, jboolean down) { if (key >= 0 && key < KEYS) asiKeys[key] = down; say("Script key %d %s", key, down ? "down" : "up"); }
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_asiKeyInfo(JNIEnv *env, jobject self, jbyteArray out) {
  zeroFill(env, out, sizeof(jbyte));
  jsize length = (*env)->GetArrayLength(env, out);
  (*env)->SetByteArrayRegion(env, out, 0, length < KEYS ? length : KEYS, modKeys);
}
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Input_asiModuleKeys(JNIEnv *env, jobject self, jstring module, jbyteArray out) { zeroFill(env, out, sizeof(jbyte)); return JNI_FALSE; }
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Input_asiBusyModName(JNIEnv *env, jobject self) { return NULL; }
/* The request's fields, title, initial text and max length; a missing one is null. */
JNIEXPORT jobjectArray JNICALL Java_site_alrevo_app_Input_asiTextRequest(JNIEnv *env, jobject self) {
  if (modText[0] == 0) return NULL;
  jobjectArray out = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/String"), NULL);
  char *p = modText;
  for (int i = 0; i < 3 && p; i++) {
    char *bar = strchr(p, '|');
    if (bar) *bar = 0;
    (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, p));
    p = bar ? bar + 1 : NULL;
  }
  modText[0] = 0;
  return out;
}
JNIEXPORT void JNICALL Java_site_alrevo_app_Input_asiTextFinish(JNIEnv *env, jobject self, jstring result) {
  const char *text = result ? (*env)->GetStringUTFChars(env, result, NULL) : NULL;
  say("Script text: %s", text ? text : "(cancelled)");
  if (text) (*env)->ReleaseStringUTFChars(env, result, text);
}

/* Torrent (@JvmStatic): a plain session. Its swarm is the folder FIVESTAR_SWARM names, on this
 * machine, holding the other players' copy of the game: each torrent file at <swarm>/<torrent
 * name>/<path>. add() reads the torrent's name and files (length, path) and marks the wanted ones.
 * Each poll does one step: checking (a file counts as here when its bytes match the players' copy,
 * or only its size when there is no copy), then copying TORRENT_RATE bytes a second from the swarm
 * into <save path>/<torrent name>/, then sharing; a seed-only torrent copies only after
 * setDownloading(true). Nothing is sent or received over the network; connectPeer connects to
 * nothing. poll() hands out one message at a time, lastError() the error of state 4. */
#define TORRENT_RATE 4096
static struct torrentFile { char path[1024]; jlong length, here; int wanted; } *torrentFiles;
static int torrentCount, torrentWanted, torrentSeedOnly, torrentChecked, torrentStepDue;
static jlong torrentState, torrentRate;
static char torrentName[256], torrentSave[4096], torrentError[4200], torrentMessages[8192];

static void torrentSay(const char *line) {
  size_t at = strlen(torrentMessages);
  snprintf(torrentMessages + at, sizeof torrentMessages - at, "%s\n", line);
}

/* Where a torrent file is in the swarm (NULL: no swarm) or in the save path. */
static const char *swarmPath(char *path, size_t size, const struct torrentFile *file) {
  const char *swarm = getenv("FIVESTAR_SWARM");
  if (swarm == NULL || *swarm == 0) return NULL;
  snprintf(path, size, "%s/%s/%s", swarm, torrentName, file ? file->path : "");
  return path;
}
static void savedPath(char *path, size_t size, const struct torrentFile *file) { snprintf(path, size, "%s/%s/%s", torrentSave, torrentName, file->path); }

static int sameBytes(const char *a, const char *b, jlong length) {
  FILE *x = fopen(a, "rb"), *y = fopen(b, "rb");
  int same = x && y;
  char one[4096], other[4096];
  for (jlong at = 0; same && at < length;) {
    size_t n = fread(one, 1, sizeof one, x);
    same = n > 0 && fread(other, 1, n, y) == n && memcmp(one, other, n) == 0;
    at += (jlong)n;
  }
  if (x) fclose(x);
  if (y) fclose(y);
  return same;
}

static jlong torrentDone(jlong *total) {
  jlong done = 0;
  *total = 0;
  for (int i = 0; i < torrentCount; i++) if (torrentFiles[i].wanted) { done += torrentFiles[i].here; *total += torrentFiles[i].length; }
  return done;
}

static int torrentPeers(void) {
  char path[4096];
  struct stat st;
  return swarmPath(path, sizeof path, NULL) && stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static void torrentCheck(void) {
  for (int i = 0; i < torrentCount; i++) {
    struct torrentFile *file = &torrentFiles[i];
    char here[8192], there[8192];
    savedPath(here, sizeof here, file);
    jlong size = fileSize(here);
    file->here = size < 0 || size > file->length ? 0 : size;
    if (file->here > 0 && swarmPath(there, sizeof there, file) && fileSize(there) >= file->here && !sameBytes(here, there, file->here)) file->here = 0;
  }
  jlong total, done = torrentDone(&total);
  char line[100];
  snprintf(line, sizeof line, "checked: %lld of %lld bytes here", (long long)done, (long long)total);
  torrentSay(line);
}

static void torrentCopy(void) {
  jlong budget = TORRENT_RATE;
  for (int i = 0; i < torrentCount && budget > 0; i++) {
    struct torrentFile *file = &torrentFiles[i];
    char here[8192], there[8192], bytes[TORRENT_RATE];
    if (!file->wanted || file->here >= file->length || swarmPath(there, sizeof there, file) == NULL) continue;
    int from = open(there, O_RDONLY);
    if (from < 0) continue;
    ssize_t n = pread(from, bytes, (size_t)(file->length - file->here < budget ? file->length - file->here : budget), file->here);
    close(from);
    if (n <= 0) continue;
    savedPath(here, sizeof here, file);
    makeParents(here);
    int to = open(here, O_WRONLY | O_CREAT, 0644);
    if (to < 0 || pwrite(to, bytes, (size_t)n, file->here) != n) {
      snprintf(torrentError, sizeof torrentError, "%s: %s", file->path, strerror(errno));
      if (to >= 0) close(to);
      torrentState = 4;
      torrentSay(torrentError);
      return;
    }
    close(to);
    file->here += n;
    budget -= n;
    torrentRate += n;
  }
}

static void torrentStep(void) {
  jlong total;
  torrentRate = 0;
  if (torrentPaused || torrentCount == 0) return;
  if (torrentState == 1 && !torrentChecked) { torrentCheck(); torrentChecked = 1; }
  else if (torrentState == 1) torrentState = torrentDone(&total) == total ? 3 : 2;
  else if (torrentState == 2 && (!torrentSeedOnly || torrentDownloading)) {
    torrentCopy();
    if (torrentState == 2 && torrentDone(&total) == total) {
      char line[100];
      snprintf(line, sizeof line, "finished: all %d files here (%lld bytes)", torrentWanted, (long long)total);
      torrentState = 3;
      torrentSay(line);
    }
  }
}

JNIEXPORT jstring JNICALL Java_site_alrevo_app_Torrent_start(JNIEnv *env, jclass cls, jstring stateFolder) { return NULL; }
JNIEXPORT jint JNICALL Java_site_alrevo_app_Torrent_add(JNIEnv *env, jclass cls, jstring torrentFile, jstring savePath, jstring wanted, jboolean seedOnly) {
  const char *t = (*env)->GetStringUTFChars(env, torrentFile, NULL), *s = (*env)->GetStringUTFChars(env, savePath, NULL);
  snprintf(torrentSave, sizeof torrentSave, "%s", s);
  (*env)->ReleaseStringUTFChars(env, savePath, s);
  static char meta[1 << 22];
  FILE *f = fopen(t, "rb");
  size_t length = f ? fread(meta, 1, sizeof meta, f) : 0;
  if (f) fclose(f);
  snprintf(torrentError, sizeof torrentError, "%s: %s", t, f ? "not a torrent" : strerror(errno));
  (*env)->ReleaseStringUTFChars(env, torrentFile, t);
  torrentCount = torrentWanted = 0;
  /* The info dictionary's "name", and each "length" followed by its "path" list. */
  char *end = meta + length, *p = memmem(meta, length, "4:name", 6), *after;
  long n = p ? strtol(p + 6, &after, 10) : -1;
  if (n < 0 || n >= (long)sizeof torrentName || after + 1 + n > end) return -1;
  snprintf(torrentName, sizeof torrentName, "%.*s", (int)n, after + 1);
  for (p = memmem(meta, length, "6:lengthi", 9); p; p = memmem(p, (size_t)(end - p), "6:lengthi", 9)) {
    jlong fileLength = strtoll(p + 9, &p, 10);
    if (end - p < 8 || memcmp(p, "e4:pathl", 8) != 0) continue;
    torrentFiles = realloc(torrentFiles, sizeof *torrentFiles * (size_t)(torrentCount + 1));
    struct torrentFile *file = &torrentFiles[torrentCount++];
    *file = (struct torrentFile){ .length = fileLength };
    for (p += 8; p < end && *p != 'e';) {
      n = strtol(p, &p, 10);
      if (p + 1 + n > end) return -1;
      size_t at = strlen(file->path);
      snprintf(file->path + at, sizeof file->path - at, "%s%.*s", at ? "/" : "", (int)n, p + 1);
      p += 1 + n;
    }
  }
  if (torrentCount == 0) return -1;
  const char *w = (*env)->GetStringUTFChars(env, wanted, NULL);
  for (int i = 0; i < torrentCount; i++) {
    const char *at = strstr(w, torrentFiles[i].path);
    size_t len = strlen(torrentFiles[i].path);
    while (at && !((at == w || at[-1] == '\n') && (at[len] == 0 || at[len] == '\n'))) at = strstr(at + 1, torrentFiles[i].path);
    torrentWanted += torrentFiles[i].wanted = at != NULL;
  }
  (*env)->ReleaseStringUTFChars(env, wanted, w);
  torrentSeedOnly = seedOnly;
  torrentState = 1;
  torrentChecked = 0;
  torrentStepDue = 1;
  torrentError[0] = torrentMessages[0] = 0;
  return torrentWanted;
}
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Torrent_poll(JNIEnv *env, jclass cls) {
  if (torrentStepDue) { torrentStepDue = 0; torrentStep(); }
  char *line = strchr(torrentMessages, '\n');
  if (line == NULL) return NULL;
  *line = 0;
  jstring message = (*env)->NewStringUTF(env, torrentMessages);
  memmove(torrentMessages, line + 1, strlen(line + 1) + 1);
  return message;
}
JNIEXPORT void JNICALL Java_site_alrevo_app_Torrent_setPaused(JNIEnv *env, jclass cls, jboolean paused) {
  if (torrentCount > 0 && paused != torrentPaused) torrentSay(paused ? "paused" : "resumed");
  torrentPaused = paused;
}
JNIEXPORT void JNICALL Java_site_alrevo_app_Torrent_setDownloading(JNIEnv *env, jclass cls, jboolean on) { torrentDownloading = on; }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Torrent_connectPeer(JNIEnv *env, jclass cls, jstring host, jint port) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Torrent_saveResume(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_site_alrevo_app_Torrent_reannounce(JNIEnv *env, jclass cls) {}
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Torrent_lastError(JNIEnv *env, jclass cls) { return torrentError[0] ? (*env)->NewStringUTF(env, torrentError) : NULL; }
JNIEXPORT void JNICALL Java_site_alrevo_app_Torrent_stop(JNIEnv *env, jclass cls, jdouble seconds) { torrentCount = 0; torrentState = 0; torrentPaused = torrentDownloading = JNI_FALSE; torrentMessages[0] = 0; }
JNIEXPORT jboolean JNICALL Java_site_alrevo_app_Torrent_status(JNIEnv *env, jclass cls, jlongArray out) {
  zeroFill(env, out, sizeof(jlong));
  if (torrentCount == 0) return JNI_FALSE;
  jlong total, done = torrentDone(&total), peers = torrentPeers();
  jlong status[14] = { torrentState, torrentPaused, total > 0 ? done * 1000000 / total : 0, total, done, torrentRate, 0, peers, peers, 0, 0, 0, peers, peers };
  jsize length = (*env)->GetArrayLength(env, out);
  (*env)->SetLongArrayRegion(env, out, 0, length < 14 ? length : 14, status);
  torrentStepDue = 1;
  return JNI_TRUE;
}

/* Unpacker (@JvmStatic), through libarchive. run() answers 0 done, 1 cancelled, -3 write error,
 * -1 input stopped (fill() below 0, or a Java exception from any callback, which is left pending),
 * or libarchive's failing status (ARCHIVE_WARN/FAILED/FATAL) for an archive error. */
struct unpack {
  JNIEnv *env;
  jobject source, sink;
  jmethodID fill, wrote, entry, done, error;
  void *bytes;
  int stopped;
};

/* libarchive's read callback: fill() puts the next chunk at the start of the buffer; 0 is the end. */
static la_ssize_t readInput(struct archive *a, void *data, const void **block) {
  struct unpack *u = data;
  if (u->stopped) return -1;
  jint n = (*u->env)->CallIntMethod(u->env, u->source, u->fill);
  if ((*u->env)->ExceptionCheck(u->env) || n < 0) { u->stopped = 1; return -1; }
  *block = u->bytes;
  return n;
}

static void sinkError(struct unpack *u, const char *message, int code) {
  jstring text = (*u->env)->NewStringUTF(u->env, message ? message : "?");
  (*u->env)->CallVoidMethod(u->env, u->sink, u->error, text, (jint)code);
  (*u->env)->DeleteLocalRef(u->env, text);
}

static int writeFailed(struct unpack *u, const char *path, int code) {
  char message[4200];
  snprintf(message, sizeof message, "%s: %s", path, strerror(code));
  sinkError(u, message, code);
  return -3;
}

/* Code -1 means a password is needed; libarchive's own -1 (ARCHIVE_ERRNO_MISC) becomes EILSEQ. */
static int archiveFailed(struct unpack *u, struct archive *a, int locked, int status) {
  if (u->stopped) return -1;
  int code = archive_errno(a);
  sinkError(u, archive_error_string(a), locked ? -1 : code > 0 ? code : EILSEQ);
  return status;
}

static int writeData(struct unpack *u, struct archive *a, struct archive_entry *e, const char *path, jlong *written) {
  char folder[4096], chunk[65536];
  snprintf(folder, sizeof folder, "%s", path);
  for (char *p = strchr(folder + 1, '/'); p; p = strchr(p + 1, '/')) { *p = 0; mkdir(folder, 0755); *p = '/'; }
  int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
  if (fd < 0) return writeFailed(u, path, errno);
  for (;;) {
    la_ssize_t n = archive_read_data(a, chunk, sizeof chunk);
    if (n == 0) break;
    if (n < 0) { close(fd); return archiveFailed(u, a, archive_entry_is_encrypted(e), (int)n); }
    for (la_ssize_t at = 0; at < n;) {
      ssize_t w = write(fd, chunk + at, (size_t)(n - at));
      if (w < 0) { int code = errno; close(fd); return writeFailed(u, path, code); }
      at += w;
    }
    *written += n;
    jboolean more = (*u->env)->CallBooleanMethod(u->env, u->sink, u->wrote, (jlong)n);
    if ((*u->env)->ExceptionCheck(u->env)) { close(fd); return -1; }
    if (!more) { close(fd); return 1; }
  }
  return close(fd) == 0 ? 0 : writeFailed(u, path, errno);
}

/* entry() names the output path or null to skip; done() follows either way. A false done() after
 * a written entry is a write error (the sink could not place the file), after a skip a cancel. */
static int unpackEntry(struct unpack *u, struct archive *a, struct archive_entry *e) {
  JNIEnv *env = u->env;
  const char *name = archive_entry_pathname_utf8(e);
  if (name == NULL) name = archive_entry_pathname(e);
  const char *format = archive_format_name(a);
  int type = archive_entry_filetype(e);
  int zip = (archive_format(a) & ARCHIVE_FORMAT_BASE_MASK) == ARCHIVE_FORMAT_ZIP;
  jstring path = (*env)->NewStringUTF(env, name ? name : "");
  jstring formatName = format ? (*env)->NewStringUTF(env, format) : NULL;
  jstring out = (*env)->CallObjectMethod(env, u->sink, u->entry, path,
      (jlong)(archive_entry_size_is_set(e) ? archive_entry_size(e) : -1),
      (jint)(type == AE_IFREG ? 0 : type == AE_IFDIR ? 1 : 2),
      (jboolean)(archive_entry_is_encrypted(e) != 0),
      (jlong)(zip ? archive_read_header_position(a) : -1), formatName);
  (*env)->DeleteLocalRef(env, path);
  if (formatName) (*env)->DeleteLocalRef(env, formatName);
  if ((*env)->ExceptionCheck(env)) return -1;
  jlong written = 0;
  int result = 0;
  if (out) {
    const char *target = (*env)->GetStringUTFChars(env, out, NULL);
    result = writeData(u, a, e, target, &written);
    (*env)->ReleaseStringUTFChars(env, out, target);
  }
  if (result == 0) {
    jboolean more = (*env)->CallBooleanMethod(env, u->sink, u->done, out, written);
    result = (*env)->ExceptionCheck(env) ? -1 : more ? 0 : out ? -3 : 1;
  }
  if (out) (*env)->DeleteLocalRef(env, out);
  return result;
}

JNIEXPORT jstring JNICALL Java_site_alrevo_app_Unpacker_version(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, archive_version_string()); }
JNIEXPORT jint JNICALL Java_site_alrevo_app_Unpacker_run(JNIEnv *env, jclass cls, jobject source, jobject sink, jobject buffer) {
  jclass sourceClass = (*env)->GetObjectClass(env, source), sinkClass = (*env)->GetObjectClass(env, sink);
  struct unpack u = { env, source, sink,
    (*env)->GetMethodID(env, sourceClass, "fill", "()I"),
    (*env)->GetMethodID(env, sinkClass, "wrote", "(J)Z"),
    (*env)->GetMethodID(env, sinkClass, "entry", "(Ljava/lang/String;JIZJLjava/lang/String;)Ljava/lang/String;"),
    (*env)->GetMethodID(env, sinkClass, "done", "(Ljava/lang/String;J)Z"),
    (*env)->GetMethodID(env, sinkClass, "error", "(Ljava/lang/String;I)V"),
    (*env)->GetDirectBufferAddress(env, buffer), 0 };
  struct archive *a = archive_read_new();
  archive_read_support_format_all(a);
  archive_read_support_filter_all(a);
  int result = archive_read_open(a, &u, NULL, readInput, NULL);
  result = result < ARCHIVE_WARN ? archiveFailed(&u, a, 0, result) : 0;
  struct archive_entry *e;
  while (result == 0) {
    int r = archive_read_next_header(a, &e);
    if (r == ARCHIVE_EOF) break;
    result = r < ARCHIVE_WARN ? archiveFailed(&u, a, archive_read_has_encrypted_entries(a) > 0, r) : unpackEntry(&u, a, e);
  }
  archive_read_free(a);
  return result;
}

/* Archive (@JvmStatic). modFileProblem() reads a pack file's 16-byte header (magic "RPF7", entry
 * count, names length, encryption): null when the game can read it, else what is wrong with it. */
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Archive_modFileProblem(JNIEnv *env, jclass cls, jstring path) {
  const char *name = (*env)->GetStringUTFChars(env, path, NULL);
  unsigned char h[16];
  FILE *f = fopen(name, "rb");
  size_t n = f ? fread(h, 1, sizeof h, f) : 0;
  if (f) fclose(f);
  (*env)->ReleaseStringUTFChars(env, path, name);
  unsigned magic = h[0] | h[1] << 8 | h[2] << 16 | (unsigned)h[3] << 24, encryption = h[12] | h[13] << 8 | h[14] << 16 | (unsigned)h[15] << 24;
  if (n < sizeof h || magic != 0x52504637) return (*env)->NewStringUTF(env, "not a pack of this version of the game");
  if (encryption == 0 || encryption == 0x4e45504f) return (*env)->NewStringUTF(env, "a pack saved without encryption");
  return NULL;
}

/* extract() unpacks a whole archive into folder through libarchive: null when done, "password" for
 * an encrypted entry, "corrupted" for a damaged or unknown archive, else the write error. Entries
 * that would land outside the folder (through "..", or a link) are skipped. */
JNIEXPORT jstring JNICALL Java_site_alrevo_app_Archive_extract(JNIEnv *env, jclass cls, jstring archive, jstring folder) {
  const char *from = (*env)->GetStringUTFChars(env, archive, NULL), *to = (*env)->GetStringUTFChars(env, folder, NULL);
  struct archive *a = archive_read_new(), *disk = archive_write_disk_new();
  archive_read_support_format_all(a);
  archive_read_support_filter_all(a);
  archive_write_disk_set_options(disk, ARCHIVE_EXTRACT_SECURE_NODOTDOT | ARCHIVE_EXTRACT_SECURE_SYMLINKS);
  const char *problem = archive_read_open_filename(a, from, 65536) == ARCHIVE_OK ? NULL : "corrupted";
  char path[4096], text[4200];
  struct archive_entry *e;
  while (!problem) {
    int r = archive_read_next_header(a, &e);
    if (r == ARCHIVE_EOF) break;
    if (r < ARCHIVE_WARN || archive_entry_is_encrypted(e)) { problem = archive_read_has_encrypted_entries(a) > 0 ? "password" : "corrupted"; break; }
    snprintf(path, sizeof path, "%s/%s", to, archive_entry_pathname(e));
    archive_entry_set_pathname(e, path);
    if (archive_write_header(disk, e) < ARCHIVE_WARN) {
      if (archive_errno(disk) <= 0) continue; /* refused as outside the folder */
      snprintf(text, sizeof text, "%s", archive_error_string(disk));
      problem = text;
      break;
    }
    const void *block;
    size_t size;
    la_int64_t offset;
    while ((r = archive_read_data_block(a, &block, &size, &offset)) == ARCHIVE_OK)
      if (archive_write_data_block(disk, block, size, offset) < ARCHIVE_WARN) { snprintf(text, sizeof text, "%s", archive_error_string(disk)); problem = text; break; }
    if (!problem && r < ARCHIVE_WARN) problem = archive_entry_is_encrypted(e) ? "password" : "corrupted";
    if (!problem) archive_write_finish_entry(disk);
  }
  archive_read_free(a);
  archive_write_free(disk);
  (*env)->ReleaseStringUTFChars(env, archive, from);
  (*env)->ReleaseStringUTFChars(env, folder, to);
  return problem ? (*env)->NewStringUTF(env, problem) : NULL;
}
