/*
 * nxhost.c — a plain stand-in for the native host program, not the host.
 *
 * The real host (libnxhost_<bundle>.so with libnxlaunch_<bundle>.so) runs a game; it is a
 * program of its own that this project does not rebuild. This small library only implements
 * every `native` method of dev.daltavik.android.Native under the same JNI names, so the app can
 * load it, start a "game" and drive it. It runs no game and draws nothing: it keeps the state
 * the app sets (arguments, environment, surface, lifecycle, devices, keys, axes, touches, caps,
 * cheats, pins, ...) and answers every query from that state. What it is told is written to the
 * log that openLog() names, one line per event, so a log exists to share.
 *
 * Built by stubs/build.sh once per bundle name (NX_BUNDLE), for example "oot" or "dkb".
 */
#include <jni.h>
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#ifndef NX_BUNDLE
#define NX_BUNDLE "stub"
#endif

#define MAX_ENV 128
#define MAX_DEV 16
#define MAX_CTRL 32
#define MAX_CHEATS 256
#define PORTS 8

/* Lifecycle events, as GameActivity sends them. */
enum { LC_START = 1, LC_RESUME, LC_PAUSE, LC_STOP, LC_DESTROY, LC_USER_PAUSE, LC_USER_RESUME,
       LC_LOW_MEMORY };

static FILE *logf;
static int started;
static char *env_names[MAX_ENV], *env_values[MAX_ENV];
static int env_count;
static char content_path[1024], system_dir[1024], pack_dir[1024], title_id[64];
static long ctl_at;
static int has_surface;
static int last_event, in_background, user_paused;

static struct { int id, player; char guid[64]; } devs[MAX_DEV];
static int dev_count;
static int had_input;

static int touch_on;
static float ctrl_xyr[MAX_CTRL * 3];
static int ctrl_count;
static float touch_layout[6];
static int last_touch_id, last_touch_action;
static float last_touch_x, last_touch_y;
static float place_x = 0.5f, place_y = 0.5f;

static unsigned buttons[PORTS];
static float axes_now[PORTS][16];
static int rumble_routes;
static jobject rumble_listener;

static char *cheat_names[MAX_CHEATS];
static int cheat_on[MAX_CHEATS];
static int cheat_count = -1;

static int overlay_slots;
static int motion_on;
static float motion_sens = 1.0f;
static int motion_rotation;
static float motion_last[6];

static int fps_limit, fps_cap, hold60, decouple, drs_kind, drs_n = 100;
static int gen_captured, gen_solid, gen_realized, gen_hud, gen_set;
static unsigned char ctrl_bytes[32];
static int graphics_modes[8];
static int graphics_state[4];
static int threads_pinned;
static int render_idx = -1, render_fps, render_h;
static int audio_interrupted, audio_routes;
static char *selftest_env[MAX_ENV];
static int selftest_env_count;

/* Companion (the oot bundle only). */
static int comp_page = -1, seq_tag = -1, seq_step = -1;
static float pins[8][3];
static int pin_mask;
static long long comp_sequence;
/* The twelve songs' notes, as the drawer's note lanes 0-4; playing a song's notes teaches it. */
static const char *song_notes[12] = {"342342", "432432", "123123", "214214", "201201", "014014",
                                     "043232", "10102121", "01223", "3220321", "010210", "424234"};
static int songs_learned;
static char notes_heard[9];

static void say(const char *fmt, ...) {
    if (!logf) return;
    time_t now = time(NULL);
    char stamp[32];
    strftime(stamp, sizeof stamp, "%H:%M:%S", localtime(&now));
    fprintf(logf, "%s [nxhost-stub %s] ", stamp, NX_BUNDLE);
    va_list ap;
    va_start(ap, fmt);
    vfprintf(logf, fmt, ap);
    va_end(ap);
    fputc('\n', logf);
    fflush(logf);
}

/* A Java string as a C string; free() the result. */
static char *cstr(JNIEnv *e, jstring s) {
    if (!s) return NULL;
    const char *u = (*e)->GetStringUTFChars(e, s, NULL);
    char *out = strdup(u ? u : "");
    if (u) (*e)->ReleaseStringUTFChars(e, s, u);
    return out;
}

static void copy_to(char *dst, size_t n, JNIEnv *e, jstring s) {
    char *c = cstr(e, s);
    snprintf(dst, n, "%s", c ? c : "");
    free(c);
}

static void env_set(const char *name, const char *value) {
    int i = env_count - 1;
    while (i >= 0 && strcmp(env_names[i], name) != 0) i--;
    if (i < 0) {
        if (env_count >= MAX_ENV) return;
        i = env_count++;
        env_names[i] = strdup(name);
    } else {
        free(env_values[i]);
    }
    env_values[i] = strdup(value);
}

/* ctl.txt in the app's external files folder, beside the system folder. */
static FILE *ctl_open(void) {
    char path[2048];
    snprintf(path, sizeof path, "%s/../ctl.txt", system_dir);
    return fopen(path, "r");
}

/* Takes the "env NAME=value" lines the app added to ctl.txt since the last look. */
static void take_ctl(void) {
    FILE *f = started && system_dir[0] ? ctl_open() : NULL;
    if (!f) return;
    char line[2048];
    fseek(f, ctl_at, SEEK_SET);
    while (fgets(line, sizeof line, f) && strchr(line, '\n')) {
        ctl_at = ftell(f);
        line[strcspn(line, "\r\n")] = 0;
        char *eq = strchr(line, '=');
        if (strncmp(line, "env ", 4) != 0 || !eq) continue;
        *eq = 0;
        env_set(line + 4, eq + 1);
        say("ctl env %s=%s", line + 4, eq + 1);
    }
    fclose(f);
}

static const char *env_get(const char *name) {
    take_ctl();
    for (int i = env_count - 1; i >= 0; i--)
        if (strcmp(env_names[i], name) == 0) return env_values[i];
    return NULL;
}

static int is_oot(void) { return strcmp(NX_BUNDLE, "oot") == 0; }

/* The frame rate a running game would show now: the limit or cap in force, else 60. */
static int rate_now(void) {
    if (!started || user_paused || in_background || !has_surface) return 0;
    if (fps_limit > 0) return fps_limit;
    if (fps_cap > 0) return fps_cap;
    return 60;
}

/* ── cheats: the names of the title's cheat files, as the app lists them ───────────────── */

static void add_cheat(const char *name) {
    if (cheat_count >= MAX_CHEATS) return;
    for (int i = 0; i < cheat_count; i++) if (strcmp(cheat_names[i], name) == 0) return;
    cheat_names[cheat_count] = strdup(name);
    cheat_on[cheat_count] = 0;
    cheat_count++;
}

static void read_cheat_file(const char *path) {
    FILE *f = fopen(path, "r");
    if (!f) return;
    char line[1024], name[1024] = "";
    int code = 0;
    while (fgets(line, sizeof line, f)) {
        char *s = line;
        while (*s == ' ' || *s == '\t') s++;
        size_t n = strlen(s);
        while (n > 0 && (s[n - 1] == '\n' || s[n - 1] == '\r' || s[n - 1] == ' ')) s[--n] = 0;
        if (n == 0) continue;
        int head = s[0] == '[' && s[n - 1] == ']';
        int master = s[0] == '{' && s[n - 1] == '}';
        if (!head && !master) { code = 1; continue; }
        if (name[0] && code) add_cheat(name);
        name[0] = 0;
        code = 0;
        if (master) continue;
        s[n - 1] = 0;
        char *in = s + 1;
        while (*in == ' ') in++;
        size_t m = strlen(in);
        while (m > 0 && in[m - 1] == ' ') in[--m] = 0;
        if (strstr(in, "SectionStart:") || strstr(in, "SectionEnd:")) continue;
        snprintf(name, sizeof name, "%s", in);
    }
    if (name[0] && code) add_cheat(name);
    fclose(f);
    say("cheats: read %s", path);
}

static void read_cheat_dir(const char *dir) {
    DIR *d = opendir(dir);
    if (!d) return;
    struct dirent *ent;
    while ((ent = readdir(d))) {
        size_t n = strlen(ent->d_name);
        if (n > 4 && strcasecmp(ent->d_name + n - 4, ".txt") == 0) {
            char path[2048];
            snprintf(path, sizeof path, "%s/%s", dir, ent->d_name);
            read_cheat_file(path);
        }
    }
    closedir(d);
}

/* The pack's cheats folder, and the app's cheats/<title> beside the system folder. */
static void load_cheats(void) {
    if (cheat_count >= 0) return;
    cheat_count = 0;
    char dir[2048];
    if (pack_dir[0]) {
        snprintf(dir, sizeof dir, "%s/cheats", pack_dir);
        read_cheat_dir(dir);
    }
    if (system_dir[0] && title_id[0]) {
        snprintf(dir, sizeof dir, "%s/../cheats/%s", system_dir, title_id);
        read_cheat_dir(dir);
    }
    say("cheats: %d known", cheat_count);
}

/* ── the JNI methods ─────────────────────────────────────────────────────────────────────── */

#define NX(ret, name) JNIEXPORT ret JNICALL Java_dev_daltavik_android_Native_##name

NX(jint, openLog)(JNIEnv *e, jclass c, jstring path) {
    char *p = cstr(e, path);
    if (logf) fclose(logf);
    logf = p ? fopen(p, "a") : NULL;
    say("log opened: %s", p ? p : "(none)");
    free(p);
    return logf ? 0 : -1;
}

NX(jint, start)(JNIEnv *e, jclass c, jobjectArray args, jobjectArray env, jstring content,
                jstring sys) {
    copy_to(content_path, sizeof content_path, e, content);
    copy_to(system_dir, sizeof system_dir, e, sys);
    jsize na = args ? (*e)->GetArrayLength(e, args) : 0;
    for (jsize i = 0; i < na; i++) {
        char *a = cstr(e, (*e)->GetObjectArrayElement(e, args, i));
        say("arg %d: %s", (int) i, a ? a : "");
        if (a && i + 1 < na) {
            if (strcmp(a, "--pack") == 0)
                copy_to(pack_dir, sizeof pack_dir, e, (*e)->GetObjectArrayElement(e, args, i + 1));
            else if (strcmp(a, "--title") == 0)
                copy_to(title_id, sizeof title_id, e, (*e)->GetObjectArrayElement(e, args, i + 1));
        }
        free(a);
    }
    for (int i = 0; i < env_count; i++) { free(env_names[i]); free(env_values[i]); }
    env_count = 0;
    jsize ne = env ? (*e)->GetArrayLength(e, env) : 0;
    for (jsize i = 0; i < ne && env_count < MAX_ENV; i++) {
        char *kv = cstr(e, (*e)->GetObjectArrayElement(e, env, i));
        if (!kv) continue;
        char *eq = strchr(kv, '=');
        if (eq) {
            *eq = 0;
            env_names[env_count] = strdup(kv);
            env_values[env_count] = strdup(eq + 1);
            env_count++;
            say("env %s=%s", kv, eq + 1);
        }
        free(kv);
    }
    say("start: content %s, system %s", content_path, system_dir);
    FILE *ctl = ctl_open();
    ctl_at = ctl && fseek(ctl, 0, SEEK_END) == 0 ? ftell(ctl) : 0;
    if (ctl) fclose(ctl);
    started = 1;
    cheat_count = -1;
    songs_learned = 0;
    notes_heard[0] = 0;
    return 0;
}

NX(void, setSurface)(JNIEnv *e, jclass c, jobject surface) {
    has_surface = surface != NULL;
    say("surface %s", has_surface ? "set" : "cleared");
}

NX(void, lifecycle)(JNIEnv *e, jclass c, jint event) {
    last_event = event;
    switch (event) {
        case LC_RESUME: case LC_START: in_background = 0; break;
        case LC_PAUSE: case LC_STOP: in_background = 1; break;
        case LC_USER_PAUSE: user_paused = 1; break;
        case LC_USER_RESUME: user_paused = 0; break;
        case LC_DESTROY: started = 0; break;
        default: break;
    }
    say("lifecycle %d", event);
}

NX(jint, paused)(JNIEnv *e, jclass c) {
    return user_paused ? 2 : in_background ? 1 : 0;
}

NX(jint, bifrostMode)(JNIEnv *e, jclass c) {
    const char *v = env_get("NX_BIFROST");
    if (v) return atoi(v);
    return is_oot() ? 1 : 0;
}

NX(void, drsSet)(JNIEnv *e, jclass c, jint kind, jint n) {
    drs_kind = kind;
    drs_n = n;
    say("drs %d %d", kind, n);
}

NX(jint, ndsrStatus)(JNIEnv *e, jclass c) {
    return drs_kind == 0 ? 100 : drs_n;
}

/* ── devices and input ───────────────────────────────────────────────────────────────────── */

static int dev_index(int id) {
    for (int i = 0; i < dev_count; i++) if (devs[i].id == id) return i;
    return -1;
}

static int free_player(void) {
    for (int p = 0; p < MAX_DEV; p++) {
        int used = 0;
        for (int i = 0; i < dev_count; i++) if (devs[i].player == p) used = 1;
        if (!used) return p;
    }
    return -1;
}

NX(jboolean, hasInput)(JNIEnv *e, jclass c) {
    return dev_count > 0 || had_input;
}

NX(jint, devicePlayer)(JNIEnv *e, jclass c, jint id) {
    int i = dev_index(id);
    return i < 0 ? -1 : devs[i].player;
}

NX(jint, deviceFirst)(JNIEnv *e, jclass c, jint id, jstring guid) {
    int i = dev_index(id);
    if (i < 0) return -1;
    for (int k = 0; k < dev_count; k++)
        if (devs[k].player == 0) devs[k].player = devs[i].player;
    devs[i].player = 0;
    say("device %d is player 1", id);
    return 0;
}

NX(jint, deviceAdded)(JNIEnv *e, jclass c, jint id, jstring guid, jboolean own) {
    int i = dev_index(id);
    if (i < 0) {
        if (dev_count >= MAX_DEV) return -1;
        i = dev_count++;
        devs[i].id = id;
        devs[i].player = -1;
        devs[i].player = free_player();
    }
    copy_to(devs[i].guid, sizeof devs[i].guid, e, guid);
    if (own && devs[i].player != 0) {
        for (int k = 0; k < dev_count; k++)
            if (k != i && devs[k].player == 0) devs[k].player = devs[i].player;
        devs[i].player = 0;
    }
    say("device %d added (%s) as player %d", id, devs[i].guid, devs[i].player + 1);
    return devs[i].player;
}

NX(void, deviceRemoved)(JNIEnv *e, jclass c, jint id) {
    int i = dev_index(id);
    if (i < 0) return;
    devs[i] = devs[--dev_count];
    say("device %d removed", id);
}

NX(jboolean, key)(JNIEnv *e, jclass c, jint port, jint id, jboolean down) {
    if (!started || port < 0 || port >= PORTS || id < 0 || id > 15) return JNI_FALSE;
    if (down) buttons[port] |= 1u << id;
    else buttons[port] &= ~(1u << id);
    had_input = 1;
    /* The game rumbles a player while one of its buttons is down, on the routes the app set. */
    if (rumble_listener && (rumble_routes >> port & 1)) {
        jclass k = (*e)->GetObjectClass(e, rumble_listener);
        jmethodID m = (*e)->GetMethodID(e, k, "rumble", "(IIII)V");
        if (m) (*e)->CallVoidMethod(e, rumble_listener, m, port, (id + 1) * 16 - 1, 0, down ? 500 : 0);
        (*e)->DeleteLocalRef(e, k);
    }
    return JNI_TRUE;
}

NX(jboolean, axes)(JNIEnv *e, jclass c, jint port, jintArray handles, jfloatArray values) {
    if (!started || port < 0 || port >= PORTS || !handles || !values) return JNI_FALSE;
    jsize n = (*e)->GetArrayLength(e, values);
    if (n > 16) n = 16;
    (*e)->GetFloatArrayRegion(e, values, 0, n, axes_now[port]);
    had_input = 1;
    return JNI_TRUE;
}

NX(void, touchControlsEnable)(JNIEnv *e, jclass c, jboolean on) {
    touch_on = on;
    say("touch controls %s", on ? "on" : "off");
}

NX(jint, touchControlsSet)(JNIEnv *e, jclass c, jfloatArray xyr) {
    if (!xyr) return 0;
    jsize n = (*e)->GetArrayLength(e, xyr) / 3;
    if (n > MAX_CTRL) n = MAX_CTRL;
    (*e)->GetFloatArrayRegion(e, xyr, 0, n * 3, ctrl_xyr);
    ctrl_count = n;
    return n;
}

/* mutedOut[0]: a bit per control that is not drawn; fromBottomOut[i]: how far control i's top
 * edge is from the lowest control's bottom edge. */
NX(void, touchControlsState)(JNIEnv *e, jclass c, jlongArray muted, jfloatArray fromBottom) {
    if (muted && (*e)->GetArrayLength(e, muted) > 0) {
        jlong m = touch_on ? 0 : (ctrl_count >= 63 ? -1 : ((jlong) 1 << ctrl_count) - 1);
        (*e)->SetLongArrayRegion(e, muted, 0, 1, &m);
    }
    if (fromBottom) {
        float bottom = 0;
        for (int i = 0; i < ctrl_count; i++) {
            float b = ctrl_xyr[i * 3 + 1] + ctrl_xyr[i * 3 + 2];
            if (b > bottom) bottom = b;
        }
        jsize n = (*e)->GetArrayLength(e, fromBottom);
        for (jsize i = 0; i < n && i < ctrl_count; i++) {
            float v = bottom - (ctrl_xyr[i * 3 + 1] - ctrl_xyr[i * 3 + 2]);
            (*e)->SetFloatArrayRegion(e, fromBottom, i, 1, &v);
        }
    }
}

NX(void, touch)(JNIEnv *e, jclass c, jint id, jint action, jfloat x, jfloat y) {
    last_touch_id = id;
    last_touch_action = action;
    last_touch_x = x;
    last_touch_y = y;
    had_input = 1;
}

NX(void, touchLayout)(JNIEnv *e, jclass c, jfloat on, jfloat ay, jfloat sx, jfloat sy,
                      jfloat tx, jfloat ty) {
    float v[6] = {on, ay, sx, sy, tx, ty};
    memcpy(touch_layout, v, sizeof v);
}

NX(void, picturePlace)(JNIEnv *e, jclass c, jfloat x, jfloat y) {
    place_x = x;
    place_y = y;
}

NX(void, rumbleRoute)(JNIEnv *e, jclass c, jint player, jboolean on) {
    if (player < 0 || player > 30) return;
    if (on) rumble_routes |= 1 << player;
    else rumble_routes &= ~(1 << player);
}

NX(jboolean, setRumbleListener)(JNIEnv *e, jclass c, jobject listener) {
    if (rumble_listener) (*e)->DeleteGlobalRef(e, rumble_listener);
    rumble_listener = listener ? (*e)->NewGlobalRef(e, listener) : NULL;
    return rumble_listener != NULL;
}

NX(jint, cheatSet)(JNIEnv *e, jclass c, jstring code, jboolean enable) {
    if (!started) return -2;
    load_cheats();
    char *name = cstr(e, code);
    int r = -1;
    for (int i = 0; name && i < cheat_count; i++) {
        if (strcmp(cheat_names[i], name) == 0) {
            cheat_on[i] = enable;
            r = 1;
        }
    }
    say("cheat \"%s\" %s: %d", name ? name : "", enable ? "on" : "off", r);
    free(name);
    return r;
}

/* ── overlay, notes, motion ──────────────────────────────────────────────────────────────── */

NX(jint, overlayState)(JNIEnv *e, jclass c) {
    return overlay_slots;
}

NX(jboolean, overlaySet)(JNIEnv *e, jclass c, jint slot, jobject pixels, jint w, jint h,
                         jint stride) {
    if (slot < 0 || slot > 7) return JNI_FALSE;
    if (!pixels || w <= 0 || h <= 0 || !(*e)->GetDirectBufferAddress(e, pixels)) {
        overlay_slots &= ~(1 << slot);
        return JNI_FALSE;
    }
    overlay_slots |= 1 << slot;
    return JNI_TRUE;
}

NX(void, note)(JNIEnv *e, jclass c, jstring text) {
    char *t = cstr(e, text);
    say("note: %s", t ? t : "");
    free(t);
}

NX(jboolean, motionStart)(JNIEnv *e, jclass c) {
    motion_on = started;
    return motion_on;
}

NX(void, motionStop)(JNIEnv *e, jclass c) { motion_on = 0; }

NX(void, motionSens)(JNIEnv *e, jclass c, jfloat sens) { motion_sens = sens; }

NX(void, motionRotation)(JNIEnv *e, jclass c, jint degrees) { motion_rotation = degrees; }

NX(jboolean, padMotion)(JNIEnv *e, jclass c, jint slot, jfloat ax, jfloat ay, jfloat az,
                        jfloat gx, jfloat gy, jfloat gz) {
    if (!motion_on) return JNI_FALSE;
    float v[6] = {ax, ay, az, gx * motion_sens, gy * motion_sens, gz * motion_sens};
    memcpy(motion_last, v, sizeof v);
    return JNI_TRUE;
}

/* ── pacing, frame generation, graphics ──────────────────────────────────────────────────── */

NX(jstring, skipStatus)(JNIEnv *e, jclass c) {
    const char *layer = env_get("NX_SHADER_LAYER");
    if (!started || !layer || strcmp(layer, "1") != 0) return (*e)->NewStringUTF(e, "");
    return (*e)->NewStringUTF(e, "0 built \xc2\xb7 0 waiting (stand-in host)");
}

NX(void, fpsLimitSet)(JNIEnv *e, jclass c, jint fps) {
    fps_limit = fps;
    say("fps limit %d", fps);
}

/* "active working rate whole": the cap in force, the modes that work (15, 20, 30 and other:
 * bits 0, 1, 2 and 5), the rate now and the whole-frame rate of a limit that does not divide 60. */
NX(jstring, fpsCapStatus)(JNIEnv *e, jclass c) {
    char s[64];
    int whole = 0;
    if (fps_limit > 0 && 60 % fps_limit != 0) whole = 60 / ((60 + fps_limit - 1) / fps_limit);
    snprintf(s, sizeof s, "%d %d %d %d", fps_cap, 0x27, rate_now(), whole);
    return (*e)->NewStringUTF(e, s);
}

NX(void, fpsCapSet)(JNIEnv *e, jclass c, jint cap) {
    fps_cap = cap;
    say("fps cap %d", cap);
}

NX(void, hold60Set)(JNIEnv *e, jclass c, jboolean on) { hold60 = on; }

NX(void, decoupleSet)(JNIEnv *e, jclass c, jboolean on) { decouple = on; }

NX(void, frameGenSet)(JNIEnv *e, jclass c, jboolean captured, jint solid, jint realized,
                      jint hud) {
    gen_set = 1;
    gen_captured = captured;
    gen_solid = solid;
    gen_realized = realized;
    gen_hud = hud;
}

NX(jstring, frameGenStatus)(JNIEnv *e, jclass c) {
    char s[128];
    const char *on = env_get("ENABLE_LSFG");
    const char *mul = env_get("LSFG_MULTIPLIER");
    if (gen_set)
        snprintf(s, sizeof s, "lsfg %s, %d made, %d shown", gen_captured ? "on" : "off",
                 gen_realized, gen_solid);
    else if (on && strcmp(on, "1") == 0)
        snprintf(s, sizeof s, "lsfg on x%s, no frames yet", mul ? mul : "2");
    else
        snprintf(s, sizeof s, "lsfg off");
    return (*e)->NewStringUTF(e, s);
}

NX(jbyteArray, ctrlState)(JNIEnv *e, jclass c) {
    jbyteArray out = (*e)->NewByteArray(e, sizeof ctrl_bytes);
    if (out) (*e)->SetByteArrayRegion(e, out, 0, sizeof ctrl_bytes, (const jbyte *) ctrl_bytes);
    return out;
}

NX(void, ctrlButton)(JNIEnv *e, jclass c, jint idx) {
    if (idx >= 0 && idx < (jint) sizeof ctrl_bytes) ctrl_bytes[idx] ^= 1;
}

NX(jboolean, graphicsModeSet)(JNIEnv *e, jclass c, jint mode, jint value) {
    if (!started || mode < 0 || mode >= 8) return JNI_FALSE;
    graphics_modes[mode] = value;
    say("graphics mode %d = %d", mode, value);
    return JNI_TRUE;
}

NX(jboolean, graphicsStateSet)(JNIEnv *e, jclass c, jint a, jint b, jint cc, jint d) {
    if (!started) return JNI_FALSE;
    graphics_state[0] = a;
    graphics_state[1] = b;
    graphics_state[2] = cc;
    graphics_state[3] = d;
    say("graphics state %d %d %d %d", a, b, cc, d);
    return JNI_TRUE;
}

NX(jboolean, renderSet)(JNIEnv *e, jclass c, jint idx, jint fps, jint h) {
    if (!started) return JNI_FALSE;
    render_idx = idx;
    render_fps = fps;
    render_h = h;
    say("render %d %d %d", idx, fps, h);
    return JNI_TRUE;
}

NX(jboolean, fps)(JNIEnv *e, jclass c, jfloatArray out) {
    if (!started || !out) return JNI_FALSE;
    int r = rate_now();
    float v[4] = {(float) r, r > 0 ? 1000.0f / r : 0, 0, 0};
    jsize n = (*e)->GetArrayLength(e, out);
    (*e)->SetFloatArrayRegion(e, out, 0, n < 4 ? n : 4, v);
    return JNI_TRUE;
}

NX(jint, pinThreads)(JNIEnv *e, jclass c) {
    threads_pinned = 1;
    return 0;
}

/* ── companion (oot) ─────────────────────────────────────────────────────────────────────── */

NX(jstring, companionDetail)(JNIEnv *e, jclass c, jintArray ints, jfloatArray flts) {
    if (!is_oot() || !started || !ints || !flts) return NULL;
    if ((*e)->GetArrayLength(e, ints) < 52 || (*e)->GetArrayLength(e, flts) < 412) return NULL;
    jint d[52];
    memset(d, 0, sizeof d);
    d[0] = 2;                 /* in game */
    d[1] = 1;                 /* can play the ocarina */
    d[2] = 1;                 /* write safe */
    d[4] = seq_tag >= 0;      /* playing */
    d[6] = user_paused;       /* menu open */
    d[8] = 1;                 /* pose valid */
    d[9] = 12; d[10] = 12;    /* life and maximum, quarter hearts */
    d[14] = 0; d[15] = 99;    /* rupees and wallet */
    d[20] = songs_learned;
    d[46] = 0;                /* no trail */
    d[47] = seq_tag;
    d[48] = seq_step;
    d[49] = pin_mask;
    d[50] = -1;               /* no dungeon */
    d[51] = comp_page;
    (*e)->SetIntArrayRegion(e, ints, 0, 52, d);
    float f[412];
    memset(f, 0, sizeof f);
    for (int p = 0; p < 8; p++) {
        f[388 + p * 3] = pins[p][0];
        f[389 + p * 3] = pins[p][1];
        f[390 + p * 3] = pins[p][2];
    }
    (*e)->SetFloatArrayRegion(e, flts, 0, 412, f);
    char text[512];
    int n = snprintf(text, sizeof text, "Stand-in host\nno game runs\n\n\n\n\n\n");
    for (int p = 0; p < 8 && n < (int) sizeof text; p++)
        n += snprintf(text + n, sizeof text - n, "\n%s", (pin_mask >> p & 1) ? "Pin" : "");
    return (*e)->NewStringUTF(e, text);
}

NX(void, companionSetPage)(JNIEnv *e, jclass c, jint page) { comp_page = page; }

NX(jboolean, companionPlaySong)(JNIEnv *e, jclass c, jint song, jboolean bank2) {
    if (!is_oot() || !started || song < 0 || song > 11 || !(songs_learned >> song & 1))
        return JNI_FALSE;
    seq_tag = song;
    seq_step = 0;
    say("play song %d%s", song, bank2 ? " (classic)" : "");
    return JNI_TRUE;
}

NX(jboolean, companionTapNote)(JNIEnv *e, jclass c, jint note, jboolean bank2) {
    if (!is_oot() || !started || note < 0 || note > 4) return JNI_FALSE;
    seq_tag = 100 + note;
    seq_step = 0;
    size_t n = strlen(notes_heard);
    if (n == sizeof notes_heard - 1) memmove(notes_heard, notes_heard + 1, n--);
    notes_heard[n++] = '0' + note;
    notes_heard[n] = 0;
    for (int s = 0; s < 12; s++) {
        size_t k = strlen(song_notes[s]);
        if (n >= k && strcmp(notes_heard + n - k, song_notes[s]) == 0) songs_learned |= 1 << s;
    }
    return JNI_TRUE;
}

NX(void, companionAbortSeq)(JNIEnv *e, jclass c) {
    seq_tag = -1;
    seq_step = -1;
}

/* cmd 0 adds a pin at the player (the origin here) and answers its slot, 1 removes slot,
 * 2 clears all; the answer is the slot, the pins left, or -1. */
NX(jint, companionPin)(JNIEnv *e, jclass c, jint cmd, jint slot, jstring query) {
    if (!is_oot()) return -1;
    if (cmd == 0) {
        for (int p = 0; p < 8; p++) {
            if (!(pin_mask >> p & 1)) {
                pin_mask |= 1 << p;
                pins[p][0] = pins[p][1] = pins[p][2] = 0;
                return p;
            }
        }
        return -1;
    }
    if (cmd == 1) {
        if (slot < 0 || slot > 7 || !(pin_mask >> slot & 1)) return -1;
        pin_mask &= ~(1 << slot);
    } else if (cmd == 2) {
        pin_mask = 0;
    } else {
        return -1;
    }
    int left = 0;
    for (int p = 0; p < 8; p++) left += pin_mask >> p & 1;
    return left;
}

/* Eight words, as CompanionState decodes them. */
NX(jboolean, companionState)(JNIEnv *e, jclass c, jlongArray out) {
    if (!is_oot() || !started || !out || (*e)->GetArrayLength(e, out) < 8) return JNI_FALSE;
    jlong w[8] = {++comp_sequence, 2, 12, 12, (user_paused ? 1 : 0) | (seq_tag >= 0 ? 2 : 0),
                  comp_page, 0, 0};
    (*e)->SetLongArrayRegion(e, out, 0, 8, w);
    return JNI_TRUE;
}

/* ── audio ───────────────────────────────────────────────────────────────────────────────── */

NX(void, audioRouteChanged)(JNIEnv *e, jclass c) {
    audio_routes++;
    say("audio route changed");
}

NX(void, audioInterrupt)(JNIEnv *e, jclass c, jboolean interrupted) {
    audio_interrupted = interrupted;
    say("audio %s", interrupted ? "interrupted" : "back");
}

/* ── self-test and readiness ─────────────────────────────────────────────────────────────── */

NX(jboolean, hasSelftest)(JNIEnv *e, jclass c) { return JNI_TRUE; }

NX(void, selftestEnv)(JNIEnv *e, jclass c, jobjectArray env) {
    for (int i = 0; i < selftest_env_count; i++) free(selftest_env[i]);
    selftest_env_count = 0;
    jsize n = env ? (*e)->GetArrayLength(e, env) : 0;
    for (jsize i = 0; i < n && selftest_env_count < MAX_ENV; i++)
        selftest_env[selftest_env_count++] = cstr(e, (*e)->GetObjectArrayElement(e, env, i));
}

/* Draws nothing: answers the frames a 60 Hz test would have drawn on the surface it was given,
 * or -2 without one. */
NX(jint, selftest)(JNIEnv *e, jclass c, jobject surface, jint seconds) {
    if (!surface) return -2;
    return seconds > 0 ? seconds * 60 : 0;
}

NX(jstring, readiness)(JNIEnv *e, jclass c, jobjectArray wanted) {
    char out[4096];
    int n = snprintf(out, sizeof out,
                     "OK Host: the stand-in host of %s (it runs no game and checks no GPU)", NX_BUNDLE);
    jsize k = wanted ? (*e)->GetArrayLength(e, wanted) : 0;
    for (jsize i = 0; i < k && n < (int) sizeof out; i++) {
        char *w = cstr(e, (*e)->GetObjectArrayElement(e, wanted, i));
        n += snprintf(out + n, sizeof out - n, "\nOK Window %s: taken", w ? w : "?");
        free(w);
    }
    return (*e)->NewStringUTF(e, out);
}
