/*
 * Stand-in for the camera's native library (libjnilib.so), used when the app runs under
 * Robolectric, where neither the camera nor its library exists. It implements every native
 * method of com.melmelor.toupview.TpLib and calls back into TpLib as the real library would.
 * The cameras are simulated from a setting file; no GL runs here, so step() does nothing.
 *
 * Setting file: its path is in the environment variable TPLIB_CAMERAS. It is read again on every
 * enumCams(), addIp(), initCamera() and openDevice(), and once a second while a camera is open.
 * No variable or no file: no camera. One entry per line, fields separated by blanks, '#' starts a
 * comment that runs to the end of the line, unknown or short lines are skipped:
 *
 *   net  <name> <id> <ip-address> <flags> <sta 0|1> <preview 0|1>
 *   usb  <vendor-id-hex> <product-id-hex> <flags> [name ...]
 *   wifi <net-camera-id> <ssid> [ssid ...]
 *
 *   net   a network camera; flags are ToupView's TOUPNAM_FLAG_* bits (0x prefix for hex), sta 1
 *         when it can join a Wi-Fi network (STA), preview 1 when it gives list thumbnails.
 *         Names, ids and SSIDs are single words.
 *   usb   a USB camera, opened through openDevice(vid, pid, ...); flags are one of ToupView's
 *         TOUPSAM_FLAG_* values (0x1001 normal, 0x1002 xcam, 0x1004 alpha, 0x1008 4k, 0x1010 xu).
 *         Its id (getCamID) is the vendor id in decimal, as CamListItem names a USB camera.
 *   wifi  the Wi-Fi networks that network camera sees (getWifiList).
 *
 * Example:
 *   net Microscope-A CAM0001 127.0.0.2 0x0b 1 1
 *   wifi CAM0001 LabNet Office
 *   usb 0547 1234 0x1001 USB Microscope
 *
 * Index i of getCamNamebyIndex/getCamIDbyIndex/getSupportSTA/getSupportPreview/changeActiveCamera
 * is the i-th network camera of the last read, in file order; enumCams() returns their count.
 * When that list changes between two reads (not on the first read after init()), EnumCallBack()
 * is called. When the open camera leaves the file, ErrorCallBack(1) is called.
 *
 * Every camera offers 1920x1080, 1280x720 and 640x480 (live size at first: 1920x1080). While open
 * and not paused it streams 10 frames a second, each reported by DoUpdateFrame(w, h) from a thread
 * of its own. A frame is a generated picture: a colour gradient that differs per camera, with a
 * white band whose place follows the frame counter, mirrored by the camera's own flips.
 *
 * Files written:
 *  - snapshot (takeSnapShotLocal/SD): 24-bit uncompressed BMP of the current frame at the capture
 *    size (the largest size when the camera supports still capture, else the live size).
 *  - thumbnail (capturePreviewImg): 160x90 BMP bytes through PreviewCallBack(cameraId, bytes).
 *  - recording (startRecord): "TPRAWVID", uint32 width, uint32 height, uint32 frame interval in ms,
 *    then per frame: uint32 frame number, uint32 ms since start, width*height*3 bytes RGB, rows top
 *    down; frames are stored at 1/8 of the live size. All integers little-endian.
 *  - picture data (saveExifToFile): a trailer after the image bytes: [data][uint32 length][8 bytes
 *    "TPLIBMRK"]; an existing trailer is replaced. The trailer marks the picture as this app's
 *    (isPrivatePicture); extractExifFromFile gives the data back. Image decoders ignore it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <time.h>
#include <arpa/inet.h>

#define J(ret, name) JNIEXPORT ret JNICALL Java_com_melmelor_toupview_TpLib_##name
#define MAXCAM 32
#define NPARAM 131
#define MAXWIFI 16
#define NSIZES 3
#define MAGIC "TPLIBMRK"

enum { NET, USB };
/* TOUPNAM flag bits and TOUPSAM flag values (ToupView) */
enum { F_CAPTURE = 0x08, F_UVC = 0x20, F_WBGAIN = 0x40, F_AWBROI = 0x0800 };
enum { S_XCAM = 0x1002, S_ALPHA = 0x1004, S_4K = 0x1008, S_XU = 0x1010 };

static const int SIZES[NSIZES][2] = {{1920, 1080}, {1280, 720}, {640, 480}};

/* Parameter ids by role, for network (TOUPNAM) and USB (TOUPSAM) cameras; -1: none */
enum { I_AE, I_TARGET, I_EXPT, I_GAIN, I_AWB, I_TEMP, I_TINT, I_R, I_G, I_B, I_VFLIP, I_HFLIP,
       I_ROIL, I_ROIT, NID };
static const int ID[2][NID] = {
    {11, 3, 1, 2, 12, 4, 5, 19, 20, 21, 36, 37, 32, 33},
    {1, 3, 4, 20, 5, 6, -1, 10, 9, 8, 24, 25, 30, 31},
};

/* When a parameter is available */
enum { A_ALL, A_TEMP, A_TINT, A_GAINS, A_ROI, A_UVC, A_NOUVC, A_STA };
static const struct { int kind, id, min, max, def, avail; } PDEF[] = {
    {NET, 1, 100, 1000000, 10000, A_ALL},   /* exposure time, us */
    {NET, 2, 100, 1000, 100, A_ALL},        /* analog gain, % */
    {NET, 3, 16, 220, 120, A_ALL},          /* auto exposure target */
    {NET, 4, 2000, 15000, 6503, A_TEMP},    /* colour temperature */
    {NET, 5, 200, 2500, 1000, A_TINT},      /* tint */
    {NET, 6, -100, 100, 0, A_ALL},          /* contrast */
    {NET, 7, -180, 180, 0, A_ALL},          /* hue */
    {NET, 8, 0, 255, 128, A_ALL},           /* saturation */
    {NET, 9, -64, 64, 0, A_ALL},            /* brightness */
    {NET, 10, 20, 180, 100, A_ALL},         /* gamma */
    {NET, 11, 0, 1, 1, A_ALL},              /* auto exposure */
    {NET, 12, 0, 2, 0, A_ALL},              /* white balance: 0 manual, 1 auto, 2 ROI */
    {NET, 14, 0, 2, 2, A_ALL},              /* light: 0 AC 60 Hz, 1 AC 50 Hz, 2 DC */
    {NET, 17, 0, 1, 0, A_UVC},              /* low light compensation */
    {NET, 18, 0, 100, 50, A_ALL},           /* sharpness */
    {NET, 19, -127, 127, 0, A_GAINS}, {NET, 20, -127, 127, 0, A_GAINS}, {NET, 21, -127, 127, 0, A_GAINS}, /* R G B */
    {NET, 22, 0, 100, 0, A_ALL},            /* denoise */
    {NET, 23, 0, 1, 0, A_STA},              /* STA mode */
    /* white balance ROI: left, top, width, height */
    {NET, 32, 0, 1920, 0, A_ROI}, {NET, 33, 0, 1080, 0, A_ROI}, {NET, 34, 0, 1920, 1920, A_ROI}, {NET, 35, 0, 1080, 1080, A_ROI},
    {NET, 36, 0, 1, 0, A_NOUVC}, {NET, 37, 0, 1, 0, A_NOUVC},  /* vertical, horizontal flip by the camera */
    {NET, 129, 0, 1, 0, A_ALL}, {NET, 130, 0, 1, 0, A_ALL},    /* vertical, horizontal flip kept for the app */
    {USB, 1, 0, 1, 1, A_ALL},               /* auto exposure */
    {USB, 3, 16, 220, 120, A_ALL},          /* exposure target */
    {USB, 4, 100, 1000000, 10000, A_ALL},   /* exposure time, us */
    {USB, 5, 0, 2, 0, A_ALL},               /* white balance: 0 manual, 1 auto, 2 ROI */
    {USB, 6, 2000, 15000, 6503, A_TEMP},    /* colour temperature */
    {USB, 8, -127, 127, 0, A_GAINS}, {USB, 9, -127, 127, 0, A_GAINS}, {USB, 10, -127, 127, 0, A_GAINS}, /* B G R */
    {USB, 11, 0, 1, 0, A_ALL},              /* backlight (low light) compensation */
    {USB, 13, -180, 180, 0, A_ALL},         /* hue */
    {USB, 15, 0, 255, 128, A_ALL},          /* saturation */
    {USB, 16, -64, 64, 0, A_ALL},           /* brightness */
    {USB, 17, -100, 100, 0, A_ALL},         /* contrast */
    {USB, 19, 20, 180, 100, A_ALL},         /* gamma */
    {USB, 20, 100, 1000, 100, A_ALL},       /* gain, % */
    {USB, 21, 0, 2, 2, A_ALL},              /* power line frequency */
    {USB, 22, 0, 100, 50, A_ALL},           /* sharpness */
    {USB, 23, 0, 100, 0, A_ALL},            /* denoise */
    {USB, 24, 0, 1, 0, A_ALL}, {USB, 25, 0, 1, 0, A_ALL},      /* vertical, horizontal flip */
    /* white balance ROI: left, top, right, bottom */
    {USB, 30, 0, 1920, 0, A_ROI}, {USB, 31, 0, 1080, 0, A_ROI}, {USB, 32, 0, 1920, 1920, A_ROI}, {USB, 33, 0, 1080, 1080, A_ROI},
};

typedef struct { int min, max, def, val, able; } param;
typedef struct {
    int kind, present, flags, sta, preview, vid, pid, live, nwifi;
    unsigned ip, seed;
    char name[64], id[64], wifi[MAXWIFI][64];
    param p[NPARAM];
} cam;

static struct {
    JavaVM *vm;
    jobject obj;                       /* the TpLib given to init() */
    jmethodID frame, error, preview, enumcb, paramcb, capture, wifi;
    pthread_mutex_t mu;                /* around all the state below */
    pthread_cond_t cv;
    cam cams[MAXCAM], *net[MAXCAM];    /* every camera seen; network cameras of the last read */
    int ncams, nnet, loaded;
    char sig[4096];                    /* the network list of the last read */
    cam *active, *open;
    pthread_t th;
    int running, paused, lost, hw, wb_pending, rec_w, rec_h;
    unsigned frames, rec_n;
    long long ts[64], rec_t0;          /* times of the last frames, ms */
    FILE *rec;
} g = {.mu = PTHREAD_MUTEX_INITIALIZER};

static long long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static void le32(unsigned char *b, unsigned v) { b[0] = v, b[1] = v >> 8, b[2] = v >> 16, b[3] = v >> 24; }
static unsigned rd32(const unsigned char *b) { return b[0] | b[1] << 8 | b[2] << 16 | (unsigned) b[3] << 24; }

/* ---------- cameras and the setting file ---------- */

static int avail(const cam *c, int a)
{
    int f = c->flags;
    if (c->kind == USB) {
        int gains = f == S_XCAM || f == S_ALPHA || f == S_4K || f == S_XU;
        return a == A_ALL || (a == A_TEMP && !gains) || (a == A_GAINS && gains)
               || (a == A_ROI && (f == S_4K || f == S_XU));
    }
    switch (a) {
    case A_TEMP: return !(f & (F_WBGAIN | F_AWBROI));
    case A_TINT: return !(f & (F_WBGAIN | F_AWBROI | F_UVC));
    case A_GAINS: return (f & (F_WBGAIN | F_AWBROI)) != 0;
    case A_ROI: return (f & F_AWBROI) != 0;
    case A_UVC: return (f & F_UVC) != 0;
    case A_NOUVC: return !(f & F_UVC);
    case A_STA: return c->sta;
    default: return 1;
    }
}

static void init_params(cam *c)
{
    memset(c->p, 0, sizeof c->p);
    for (size_t i = 0; i < sizeof PDEF / sizeof PDEF[0]; i++) {
        if (PDEF[i].kind != c->kind)
            continue;
        param *p = &c->p[PDEF[i].id];
        p->min = PDEF[i].min;
        p->max = PDEF[i].max;
        p->def = p->val = PDEF[i].def;
        p->able = avail(c, PDEF[i].avail);
    }
}

/* The parameter when the camera offers it */
static param *par(cam *c, int id) { return c && id >= 0 && id < NPARAM && c->p[id].able ? &c->p[id] : NULL; }

static cam *find_or_add(int kind, const char *id, int vid, int pid)
{
    for (int i = 0; i < g.ncams; i++) {
        cam *c = &g.cams[i];
        if (c->kind == kind && (kind == NET ? !strcmp(c->id, id) : c->vid == vid && c->pid == pid))
            return c;
    }
    if (g.ncams == MAXCAM)
        return NULL;
    cam *c = &g.cams[g.ncams++];
    memset(c, 0, sizeof *c);
    c->kind = kind, c->vid = vid, c->pid = pid, c->flags = -1;
    if (kind == NET)
        snprintf(c->id, sizeof c->id, "%s", id);
    else
        snprintf(c->id, sizeof c->id, "%d", vid);                  /* as CamListItem names it */
    c->seed = 2166136261u;                                  /* FNV-1a of the key */
    for (const char *s = kind == NET ? id : c->id; *s; s++)
        c->seed = (c->seed ^ (unsigned char) *s) * 16777619u;
    c->seed ^= pid * 2654435761u;
    return c;
}

static void set_flags(cam *c, int flags, int sta)
{
    if (c->flags != flags || c->sta != sta) {
        c->flags = flags;
        c->sta = sta;
        init_params(c);
    }
}

/*
 * Reads the setting file (under the lock). Returns bit 1 when the network cameras differ from
 * the last read (not on the first read), bit 2 when the open camera has just left the file.
 */
static int reload(void)
{
    char sig[sizeof g.sig] = "", line[1024], *tok[24], *s;
    size_t sl = 0;
    for (int i = 0; i < g.ncams; i++)
        g.cams[i].present = g.cams[i].nwifi = 0;
    g.nnet = 0;
    const char *path = getenv("TPLIB_CAMERAS");
    FILE *f = path ? fopen(path, "r") : NULL;
    for (int pass = 0; f && pass < 2; pass++) {            /* cameras first, then their Wi-Fi */
        rewind(f);
        while (fgets(line, sizeof line, f)) {
            if ((s = strchr(line, '#')))
                *s = 0;
            int n = 0;
            for (char *t = strtok_r(line, " \t\r\n", &s); t && n < 24; t = strtok_r(NULL, " \t\r\n", &s))
                tok[n++] = t;
            if (n == 0)
                continue;
            if (pass == 0 && !strcmp(tok[0], "net") && n >= 7) {
                struct in_addr a;
                cam *c;
                if (inet_pton(AF_INET, tok[3], &a) != 1 || !(c = find_or_add(NET, tok[2], 0, 0)) || c->present)
                    continue;
                snprintf(c->name, sizeof c->name, "%s", tok[1]);
                c->ip = ntohl(a.s_addr);
                set_flags(c, (int) strtol(tok[4], NULL, 0), atoi(tok[5]) != 0);
                c->preview = atoi(tok[6]) != 0;
                c->present = 1;
                g.net[g.nnet++] = c;
                if (sl < sizeof sig)
                    sl += snprintf(sig + sl, sizeof sig - sl, "%s|%s|%08x|%x|%d|%d;", c->id, c->name,
                                   c->ip, c->flags, c->sta, c->preview);
            } else if (pass == 0 && !strcmp(tok[0], "usb") && n >= 4) {
                cam *c = find_or_add(USB, NULL, (int) strtol(tok[1], NULL, 16), (int) strtol(tok[2], NULL, 16));
                if (!c)
                    continue;
                set_flags(c, (int) strtol(tok[3], NULL, 0), 0);
                c->name[0] = 0;
                for (int i = 4; i < n; i++)
                    snprintf(c->name + strlen(c->name), sizeof c->name - strlen(c->name), "%s%s", i > 4 ? " " : "", tok[i]);
                if (!c->name[0])
                    strcpy(c->name, "USB Camera");
                c->present = 1;
            } else if (pass == 1 && !strcmp(tok[0], "wifi") && n >= 3) {
                for (int i = 0; i < g.nnet; i++)
                    if (!strcmp(g.net[i]->id, tok[1]))
                        for (int k = 2; k < n && g.net[i]->nwifi < MAXWIFI; k++)
                            snprintf(g.net[i]->wifi[g.net[i]->nwifi++], 64, "%s", tok[k]);
            }
        }
    }
    if (f)
        fclose(f);
    int ret = g.loaded && strcmp(sig, g.sig) ? 1 : 0;
    strcpy(g.sig, sig);
    g.loaded = 1;
    if (g.open && !g.open->present && !g.lost) {
        g.lost = 1;
        if (g.rec)
            fclose(g.rec), g.rec = NULL;
        ret |= 2;
    }
    return ret;
}

static cam *net_at(int i) { return i >= 0 && i < g.nnet ? g.net[i] : NULL; }
/* The camera the preview works with: the open one, else the active one */
static cam *pcam(void) { return g.open ? g.open : g.active; }

/* ---------- pictures ---------- */

typedef struct { unsigned seed, frame; int hf, vf; } shot;

static shot take_shot(cam *c, unsigned frame)
{
    shot s = {c->seed, frame, 0, 0};
    param *v = par(c, ID[c->kind][I_VFLIP]), *h = par(c, ID[c->kind][I_HFLIP]);
    s.vf = v && v->val;
    s.hf = h && h->val;
    return s;
}

static void pix(const shot *s, int x, int y, int w, int h, unsigned char *rgb)
{
    if (s->hf)
        x = w - 1 - x;
    if (s->vf)
        y = h - 1 - y;
    if (x * 32 / w == (int) (s->frame % 32)) {
        rgb[0] = rgb[1] = rgb[2] = 255;
        return;
    }
    rgb[0] = (x * 255 / w + s->seed) & 255;
    rgb[1] = y * 255 / h;
    rgb[2] = (s->seed >> 8) & 255;
}

/* A 24-bit uncompressed BMP of the shot */
static unsigned char *bmp(const shot *s, int w, int h, size_t *len)
{
    size_t row = (w * 3 + 3) & ~3, n = 54 + row * h;
    unsigned char *b = calloc(1, n), rgb[3];
    if (!b)
        return NULL;
    b[0] = 'B', b[1] = 'M', b[26] = 1, b[28] = 24;
    le32(b + 2, n), le32(b + 10, 54), le32(b + 14, 40), le32(b + 18, w), le32(b + 22, h);
    le32(b + 34, row * h), le32(b + 38, 2835), le32(b + 42, 2835);
    for (int y = 0; y < h; y++) {
        unsigned char *r = b + 54 + (size_t) (h - 1 - y) * row;       /* rows bottom up, BGR */
        for (int x = 0; x < w; x++, r += 3) {
            pix(s, x, y, w, h, rgb);
            r[0] = rgb[2], r[1] = rgb[1], r[2] = rgb[0];
        }
    }
    *len = n;
    return b;
}

static int still(const cam *c) { return c->kind == USB || (c->flags & F_CAPTURE); }
/* With still capture the largest size, else the live size */
static const int *capture_size(cam *c) { return still(c) ? SIZES[0] : SIZES[c->live]; }

/* ---------- the stream ---------- */

typedef struct { int n, ev[16][2]; } events;

static void report(events *e, cam *c, int id, int v)
{
    param *p = par(c, id);
    if (!p || p->val == v || e->n == 16)
        return;
    p->val = v;
    e->ev[e->n][0] = id;
    e->ev[e->n++][1] = v;
}

static int clampi(int v, const param *p) { return v < p->min ? p->min : v > p->max ? p->max : v; }

/* Auto exposure: time (then gain) moves halfway per frame toward what the target needs */
static void auto_exposure(cam *c, events *e)
{
    const int *id = ID[c->kind];
    param *ae = par(c, id[I_AE]), *tg = par(c, id[I_TARGET]), *et = par(c, id[I_EXPT]), *gn = par(c, id[I_GAIN]);
    if (!ae || !ae->val || !tg || !et || !gn)
        return;
    long long need = (long long) tg->val * (40 + c->seed % 80);  /* us at gain 100 % */
    int t = clampi((int) (need < et->max ? need : et->max), et);
    int gv = clampi((int) (need * 100 / t), gn);
    int nt = et->val + (t - et->val) / 2, ng = gn->val + (gv - gn->val) / 2;
    report(e, c, id[I_EXPT], abs(nt - t) < 2 ? t : nt);
    report(e, c, id[I_GAIN], abs(ng - gv) < 2 ? gv : ng);
}

/* One white balance: the camera picks temperature, tint and gains for its scene (and ROI) */
static void white_balance(cam *c, events *e)
{
    const int *id = ID[c->kind];
    param *roil = par(c, id[I_ROIL]), *roit = par(c, id[I_ROIT]), *p;
    unsigned s = c->seed + (roil ? roil->val * 7 + roit->val * 13 : 0);
    int v[5] = {3000 + s % 7000, 600 + (s >> 8) % 900, (int) ((s >> 4) % 101) - 50,
                (int) ((s >> 12) % 41) - 20, (int) ((s >> 20) % 101) - 50};
    for (int k = 0; k < 5; k++)
        if ((p = par(c, id[I_TEMP + k])))
            report(e, c, id[I_TEMP + k], clampi(v[k], p));
}

/* A callback's exception, on the stream's own thread, is printed and cleared */
static void chk(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env), (*env)->ExceptionClear(env);
}

static void write_rec_frame(cam *c, long long t)
{
    unsigned char hdr[8], *buf = malloc((size_t) g.rec_w * g.rec_h * 3);
    if (!buf)
        return;
    shot s = take_shot(c, g.frames);
    for (int y = 0; y < g.rec_h; y++)
        for (int x = 0; x < g.rec_w; x++)
            pix(&s, x, y, g.rec_w, g.rec_h, buf + ((size_t) y * g.rec_w + x) * 3);
    le32(hdr, g.rec_n++);
    le32(hdr + 4, (unsigned) (t - g.rec_t0));
    fwrite(hdr, 1, 8, g.rec);
    fwrite(buf, 1, (size_t) g.rec_w * g.rec_h * 3, g.rec);
    free(buf);
}

static void *stream_main(void *arg)
{
    JNIEnv *env;
    JavaVMAttachArgs aa = {JNI_VERSION_1_6, "tplib-stream", NULL};
    if ((*g.vm)->AttachCurrentThreadAsDaemon(g.vm, (void **) &env, &aa) != JNI_OK)
        return NULL;
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    pthread_mutex_lock(&g.mu);
    for (int tick = 1; g.running; tick++) {
        next.tv_nsec += 100000000;                          /* a frame every 100 ms */
        if (next.tv_nsec >= 1000000000)
            next.tv_sec++, next.tv_nsec -= 1000000000;
        while (g.running && pthread_cond_timedwait(&g.cv, &g.mu, &next) != ETIMEDOUT)
            ;
        if (!g.running)
            break;
        events e = {0};
        int w = 0, h = 0, what = tick % 10 == 0 ? reload() : 0;
        cam *c = g.open;
        if (c && !g.paused && !g.lost) {
            long long t = now_ms();
            g.ts[++g.frames % 64] = t;
            w = SIZES[c->live][0], h = SIZES[c->live][1];
            if (g.rec)
                write_rec_frame(c, t);
            auto_exposure(c, &e);
            if (g.wb_pending)
                white_balance(c, &e), g.wb_pending = 0;
        }
        jobject o = g.obj ? (*env)->NewLocalRef(env, g.obj) : NULL;
        pthread_mutex_unlock(&g.mu);
        if (o) {
            if (w)
                (*env)->CallVoidMethod(env, o, g.frame, w, h), chk(env);
            for (int i = 0; i < e.n; i++)
                (*env)->CallVoidMethod(env, o, g.paramcb, e.ev[i][0], e.ev[i][1]), chk(env);
            if (what & 1)
                (*env)->CallVoidMethod(env, o, g.enumcb), chk(env);
            if (what & 2)
                (*env)->CallVoidMethod(env, o, g.error, 1), chk(env);
            (*env)->DeleteLocalRef(env, o);
        }
        pthread_mutex_lock(&g.mu);
    }
    pthread_mutex_unlock(&g.mu);
    (*g.vm)->DetachCurrentThread(g.vm);
    return arg;
}

/* Starts streaming c (under the lock); 0 on success */
static int open_stream(cam *c, int hw)
{
    g.open = g.active = c;
    g.paused = g.lost = g.wb_pending = 0;
    g.hw = hw;
    g.frames = 0;
    memset(g.ts, 0, sizeof g.ts);
    g.running = 1;
    if (pthread_create(&g.th, NULL, stream_main, NULL)) {
        g.running = 0;
        g.open = NULL;
        return -2;
    }
    return 0;
}

static void close_stream(void)
{
    pthread_mutex_lock(&g.mu);
    int had = g.running;
    pthread_t th = g.th;
    g.running = 0;
    pthread_cond_broadcast(&g.cv);
    pthread_mutex_unlock(&g.mu);
    if (had && pthread_equal(th, pthread_self()))
        pthread_detach(th);
    else if (had)
        pthread_join(th, NULL);
    pthread_mutex_lock(&g.mu);
    if (g.rec)
        fclose(g.rec), g.rec = NULL;
    g.open = NULL;
    g.paused = g.lost = 0;
    pthread_mutex_unlock(&g.mu);
}

/* ---------- JNI helpers ---------- */

static jobject tplib(JNIEnv *env)
{
    pthread_mutex_lock(&g.mu);
    jobject o = g.obj ? (*env)->NewLocalRef(env, g.obj) : NULL;
    pthread_mutex_unlock(&g.mu);
    return o;
}

static void call_void(JNIEnv *env, jmethodID m, int argc, int a)
{
    jobject o = tplib(env);
    if (!o)
        return;
    if (argc)
        (*env)->CallVoidMethod(env, o, m, a);
    else
        (*env)->CallVoidMethod(env, o, m);
    (*env)->DeleteLocalRef(env, o);
}

/* Reports what reload() found to the calling Java thread's TpLib */
static void after_reload(JNIEnv *env, int what)
{
    if (what & 1)
        call_void(env, g.enumcb, 0, 0);
    if ((what & 2) && !(*env)->ExceptionCheck(env))
        call_void(env, g.error, 1, 1);
}

static int jstr(JNIEnv *env, jstring js, char *buf, size_t n)
{
    buf[0] = 0;
    if (!js)
        return 0;
    const char *s = (*env)->GetStringUTFChars(env, js, NULL);
    if (!s)
        return 0;
    snprintf(buf, n, "%s", s);
    (*env)->ReleaseStringUTFChars(env, js, s);
    return 1;
}

static jintArray int2(JNIEnv *env, int a, int b)
{
    jint v[2] = {a, b};
    jintArray r = (*env)->NewIntArray(env, 2);
    if (r)
        (*env)->SetIntArrayRegion(env, r, 0, 2, v);
    return r;
}

static unsigned char *read_file(const char *path, size_t *len)
{
    FILE *f = fopen(path, "rb");
    if (!f)
        return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    unsigned char *b = n >= 0 ? malloc(n + 1) : NULL;
    if (b && (fseek(f, 0, SEEK_SET) || fread(b, 1, n, f) != (size_t) n))
        free(b), b = NULL;
    fclose(f);
    *len = n;
    return b;
}

/* Finds the trailer: returns the image length and sets *data and *dlen, or -1 without a trailer */
static long trailer(const unsigned char *b, size_t len, const unsigned char **data, size_t *dlen)
{
    if (len < 12 || memcmp(b + len - 8, MAGIC, 8))
        return -1;
    size_t n = rd32(b + len - 12);
    if (n > len - 12)
        return -1;
    *data = b + len - 12 - n;
    *dlen = n;
    return (long) (len - 12 - n);
}

/* ---------- native methods ---------- */

#define ENV JNIEnv *env, jobject thiz
#define LOCKED(T, expr) { pthread_mutex_lock(&g.mu); T r_ = (expr); pthread_mutex_unlock(&g.mu); return r_; }
#define STR(s) (*env)->NewStringUTF(env, s)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    pthread_condattr_t a;
    pthread_condattr_init(&a);
    pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
    pthread_cond_init(&g.cv, &a);
    g.vm = vm;
    return JNI_VERSION_1_6;
}

J(void, init)(ENV, jobject am)
{
    close_stream();
    jclass k = (*env)->GetObjectClass(env, thiz);
    pthread_mutex_lock(&g.mu);
    if (g.obj)
        (*env)->DeleteGlobalRef(env, g.obj);
    g.obj = (*env)->NewGlobalRef(env, thiz);
    g.frame = (*env)->GetMethodID(env, k, "DoUpdateFrame", "(II)V");
    g.error = (*env)->GetMethodID(env, k, "ErrorCallBack", "(I)V");
    g.preview = (*env)->GetMethodID(env, k, "PreviewCallBack", "(Ljava/lang/String;[B)V");
    g.enumcb = (*env)->GetMethodID(env, k, "EnumCallBack", "()V");
    g.paramcb = (*env)->GetMethodID(env, k, "ParamCallBack", "(II)V");
    g.capture = (*env)->GetMethodID(env, k, "CaptureCallBack", "(I)V");
    g.wifi = (*env)->GetMethodID(env, k, "updateWifiList", "([Ljava/lang/String;)V");
    g.ncams = g.nnet = g.loaded = 0;                       /* a fresh start: no camera known */
    g.sig[0] = 0;
    g.active = NULL;
    pthread_mutex_unlock(&g.mu);
}

J(void, fini)(ENV)
{
    close_stream();
    pthread_mutex_lock(&g.mu);
    if (g.obj)
        (*env)->DeleteGlobalRef(env, g.obj);
    g.obj = NULL;
    g.active = NULL;
    pthread_mutex_unlock(&g.mu);
}

J(jint, enumCams)(ENV)
{
    pthread_mutex_lock(&g.mu);
    int what = reload(), n = g.nnet;
    pthread_mutex_unlock(&g.mu);
    after_reload(env, what);
    return n;
}

/* ip is a.b.c.d as (a << 24 | b << 16 | c << 8 | d), mask a prefix length (24 or 32) */
J(jboolean, addIp)(ENV, jlong ip, jint mask)
{
    unsigned m = 0xffffffffu << (32 - mask), found = 0;
    pthread_mutex_lock(&g.mu);
    int what = reload();
    for (int i = 0; i < g.nnet; i++)
        found |= (g.net[i]->ip & m) == ((unsigned) ip & m);
    pthread_mutex_unlock(&g.mu);
    after_reload(env, found ? (what | 1) : what);
    return JNI_TRUE;
}

J(jstring, getCamNamebyIndex)(ENV, jint i) LOCKED(jstring, STR(net_at(i) ? net_at(i)->name : ""))
J(jstring, getCamIDbyIndex)(ENV, jint i) LOCKED(jstring, STR(net_at(i) ? net_at(i)->id : ""))
J(jboolean, getSupportSTA)(ENV, jint i) LOCKED(jboolean, net_at(i) && net_at(i)->sta)
J(jboolean, getSupportPreview)(ENV, jint i) LOCKED(jboolean, net_at(i) && net_at(i)->preview)
/* Out of range: false, and then no camera is active */
J(jboolean, changeActiveCamera)(ENV, jint i) LOCKED(jboolean, (g.active = net_at(i)) != NULL)
J(jstring, getCamName)(ENV) LOCKED(jstring, STR(g.active ? g.active->name : ""))
J(jstring, getCamID)(ENV) LOCKED(jstring, STR(g.active ? g.active->id : ""))
J(jint, getCamFlag)(ENV) LOCKED(jint, g.active ? g.active->flags : 0)

/* Opens the active camera; with none (the demo tile) opens nothing and succeeds */
J(jint, initCamera)(ENV, jboolean hw)
{
    close_stream();
    pthread_mutex_lock(&g.mu);
    int what = reload(), r = 0;
    if (g.active)
        r = g.active->present ? open_stream(g.active, hw) : -1;
    pthread_mutex_unlock(&g.mu);
    after_reload(env, what);
    return r;
}

J(jint, openDevice)(ENV, jint vid, jint pid, jint bus, jint dev, jint fd, jstring usbfs)
{
    close_stream();
    pthread_mutex_lock(&g.mu);
    int what = reload(), r = -1;
    for (int i = 0; i < g.ncams && r; i++) {
        cam *c = &g.cams[i];
        if (c->kind == USB && c->present && c->vid == vid && c->pid == pid)
            r = open_stream(c, 0);
    }
    pthread_mutex_unlock(&g.mu);
    after_reload(env, what);
    return r;
}

J(void, pauseCamera)(ENV) { pthread_mutex_lock(&g.mu); g.paused = 1; pthread_mutex_unlock(&g.mu); }

/* Resumes the open camera, which becomes the active one again */
J(jboolean, restartCamera)(ENV)
{
    pthread_mutex_lock(&g.mu);
    int r = g.open && !g.lost;
    if (r)
        g.paused = 0, g.active = g.open;
    pthread_mutex_unlock(&g.mu);
    return r;
}

J(void, releaseCamera)(ENV) { close_stream(); }
J(void, step)(ENV, jint id) {}
J(jboolean, isAlive)(ENV) LOCKED(jboolean, g.open && !g.lost)
J(jboolean, isHWDecode)(ENV) LOCKED(jboolean, g.open && g.hw)
J(jboolean, haveData)(ENV) LOCKED(jboolean, g.open && !g.paused && !g.lost && g.frames > 0)

/* Frames in the last second */
J(jdouble, getFps)(ENV)
{
    long long t = now_ms();
    int n = 0;
    pthread_mutex_lock(&g.mu);
    for (int i = 0; g.open && i < 64; i++)
        n += g.ts[i] && t - g.ts[i] < 1000;
    pthread_mutex_unlock(&g.mu);
    return n;
}

J(jobjectArray, getSupportSize)(ENV)
{
    pthread_mutex_lock(&g.mu);
    int have = pcam() != NULL;
    pthread_mutex_unlock(&g.mu);
    jclass k = have ? (*env)->FindClass(env, "[I") : NULL;
    jobjectArray r = k ? (*env)->NewObjectArray(env, NSIZES, k, NULL) : NULL;
    for (int i = 0; r && i < NSIZES; i++) {
        jintArray a = int2(env, SIZES[i][0], SIZES[i][1]);
        (*env)->SetObjectArrayElement(env, r, i, a);
        (*env)->DeleteLocalRef(env, a);
    }
    return r;
}

/* {0, 0} without a camera */
static jintArray size2(JNIEnv *env, int capture)
{
    pthread_mutex_lock(&g.mu);
    const int *s = !pcam() ? NULL : capture ? capture_size(pcam()) : SIZES[pcam()->live];
    pthread_mutex_unlock(&g.mu);
    return int2(env, s ? s[0] : 0, s ? s[1] : 0);
}

J(jintArray, getLiveSize)(ENV) { return size2(env, 0); }
J(jintArray, getCaptureSize)(ENV) { return size2(env, 1); }

J(jint, getLiveSizeIndex)(ENV) LOCKED(jint, pcam() ? pcam()->live : -1)
J(jboolean, setLiveSize)(ENV, jint i) LOCKED(jboolean, pcam() && i >= 0 && i < NSIZES && (pcam()->live = i, 1))
J(jboolean, supportStillCapture)(ENV) LOCKED(jboolean, pcam() && still(pcam()))

J(jint, getParamMax)(ENV, jint id) LOCKED(jint, par(pcam(), id) ? par(pcam(), id)->max : 0)
J(jint, getParamMin)(ENV, jint id) LOCKED(jint, par(pcam(), id) ? par(pcam(), id)->min : 0)
J(jint, getParamDft)(ENV, jint id) LOCKED(jint, par(pcam(), id) ? par(pcam(), id)->def : 0)
J(jint, getParamValue)(ENV, jint id) LOCKED(jint, par(pcam(), id) ? par(pcam(), id)->val : 0)
/* 0: available */
J(jint, getParamIsAble)(ENV, jint id) LOCKED(jint, par(pcam(), id) ? 0 : 1)

/* 0 on success, 1 when the open camera's value changed; an unavailable id or a value out of range fails */
static int set_param(cam *c, int id, int v)
{
    param *p = par(c, id);
    if (!p || v < p->min || v > p->max)
        return -1;
    int changed = p->val != v && c == g.open;
    p->val = v;
    if (id == ID[c->kind][I_AWB] && v && c == g.open)
        g.wb_pending = 1;                                   /* the stream does the balance */
    return changed;
}

/* A value that a write changes on the open camera is reported, as the camera reports its own changes */
static jint write_param(JNIEnv *env, int dialog, int id, int v)
{
    pthread_mutex_lock(&g.mu);
    int r = set_param(dialog ? (g.active ? g.active : g.open) : pcam(), id, v);
    pthread_mutex_unlock(&g.mu);
    jobject o = r > 0 ? tplib(env) : NULL;
    if (o)
        (*env)->CallVoidMethod(env, o, g.paramcb, id, v), (*env)->DeleteLocalRef(env, o);
    return r < 0 ? r : 0;
}

J(jint, setParamValue)(ENV, jint id, jint v) { return write_param(env, 0, id, v); }
/* From the camera settings dialog: the active camera */
J(jint, setParamValueByID)(ENV, jint id, jint v) { return write_param(env, 1, id, v); }

/* A 160x90 thumbnail of the active camera, when it gives thumbnails */
J(void, capturePreviewImg)(ENV)
{
    size_t len = 0;
    unsigned char *b = NULL;
    char id[64] = "";
    pthread_mutex_lock(&g.mu);
    cam *c = g.active;
    if (c && c->present && c->preview) {
        shot s = take_shot(c, c == g.open ? g.frames : (unsigned) (now_ms() / 100));
        b = bmp(&s, 160, 90, &len);
        strcpy(id, c->id);
    }
    pthread_mutex_unlock(&g.mu);
    jobject o = b ? tplib(env) : NULL;
    jbyteArray a = o ? (*env)->NewByteArray(env, len) : NULL;
    jstring js = a ? STR(id) : NULL;
    if (js) {
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) b);
        (*env)->CallVoidMethod(env, o, g.preview, js, a);
    }
    free(b);
}

/* CaptureCallBack: 0 written, 1 no streaming camera, 2 not written */
static void snapshot(JNIEnv *env, jstring jpath)
{
    char path[4096];
    size_t len = 0;
    unsigned char *b = NULL;
    int err = 1;
    jstr(env, jpath, path, sizeof path);
    pthread_mutex_lock(&g.mu);
    if (g.open && !g.paused && !g.lost) {
        const int *s = capture_size(g.open);
        shot sh = take_shot(g.open, g.frames);
        b = bmp(&sh, s[0], s[1], &len);
    }
    pthread_mutex_unlock(&g.mu);
    if (b) {
        FILE *f = path[0] ? fopen(path, "wb") : NULL;
        err = f && fwrite(b, 1, len, f) == len ? 0 : 2;
        if (f && fclose(f))
            err = 2;
        free(b);
    }
    call_void(env, g.capture, 1, err);
}

J(void, takeSnapShotLocal)(ENV, jstring path) { snapshot(env, path); }
J(void, takeSnapShotSD)(ENV, jstring path) { snapshot(env, path); }

J(jboolean, startRecord)(ENV, jstring jpath)
{
    char path[4096];
    unsigned char hdr[20] = "TPRAWVID";
    int r = 0;
    jstr(env, jpath, path, sizeof path);
    pthread_mutex_lock(&g.mu);
    if (g.open && !g.paused && !g.lost && !g.rec && path[0] && (g.rec = fopen(path, "wb"))) {
        g.rec_w = SIZES[g.open->live][0] / 8;
        g.rec_h = SIZES[g.open->live][1] / 8;
        g.rec_n = 0;
        g.rec_t0 = now_ms();
        le32(hdr + 8, g.rec_w), le32(hdr + 12, g.rec_h), le32(hdr + 16, 100);
        if (!(r = fwrite(hdr, 1, 20, g.rec) == 20))
            fclose(g.rec), g.rec = NULL;
    }
    pthread_mutex_unlock(&g.mu);
    return r;
}

J(jboolean, stopRecord)(ENV)
{
    pthread_mutex_lock(&g.mu);
    int r = g.rec && fclose(g.rec) == 0;
    g.rec = NULL;
    pthread_mutex_unlock(&g.mu);
    return r;
}

J(jboolean, isRecording)(ENV) LOCKED(jboolean, g.rec != NULL)

/* The networks the setting lists for the active network camera */
J(void, getWifiList)(ENV)
{
    char list[MAXWIFI][64];
    int n = -1;
    pthread_mutex_lock(&g.mu);
    if (g.active && g.active->kind == NET) {
        n = g.active->nwifi;
        memcpy(list, g.active->wifi, sizeof list);
    }
    pthread_mutex_unlock(&g.mu);
    jobject o = n >= 0 ? tplib(env) : NULL;
    jclass k = o ? (*env)->FindClass(env, "java/lang/String") : NULL;
    jobjectArray a = k ? (*env)->NewObjectArray(env, n, k, NULL) : NULL;
    for (int i = 0; a && i < n; i++) {
        jstring s = STR(list[i]);
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    if (a)
        (*env)->CallVoidMethod(env, o, g.wifi, a);
}

/* A network camera that can join a Wi-Fi network takes any non-empty SSID */
J(jboolean, putWifi)(ENV, jstring ssid, jstring pass)
{
    char s[64];
    jstr(env, ssid, s, sizeof s);
    LOCKED(jboolean, g.active && g.active->kind == NET && g.active->sta && s[0])
}

/* Copies file to newFile (in place when newFile is empty or the same) with data as its trailer */
J(jboolean, saveExifToFile)(ENV, jstring jfile, jstring jnew, jbyteArray data)
{
    char src[4096], dst[4096];
    size_t len, dlen;
    const unsigned char *old;
    unsigned char tail[12];
    if (!jstr(env, jfile, src, sizeof src) || !src[0])
        return JNI_FALSE;
    if (!jstr(env, jnew, dst, sizeof dst) || !dst[0])
        strcpy(dst, src);
    unsigned char *b = read_file(src, &len);
    if (!b)
        return JNI_FALSE;
    long body = trailer(b, len, &old, &dlen);
    size_t blen = body < 0 ? len : (size_t) body, n = data ? (size_t) (*env)->GetArrayLength(env, data) : 0;
    jbyte *d = n ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    le32(tail, n);
    memcpy(tail + 4, MAGIC, 8);
    FILE *f = fopen(dst, "wb");
    int ok = f && fwrite(b, 1, blen, f) == blen && (!n || (d && fwrite(d, 1, n, f) == n))
             && fwrite(tail, 1, 12, f) == 12;
    if (f && fclose(f))
        ok = 0;
    if (d)
        (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    free(b);
    return ok;
}

/* The data of the trailer, null when there is none */
J(jbyteArray, extractExifFromFile)(ENV, jstring jpath)
{
    char path[4096];
    size_t len, dlen;
    const unsigned char *d;
    jbyteArray r = NULL;
    jstr(env, jpath, path, sizeof path);
    unsigned char *b = path[0] ? read_file(path, &len) : NULL;
    if (b && trailer(b, len, &d, &dlen) >= 0 && (r = (*env)->NewByteArray(env, dlen)))
        (*env)->SetByteArrayRegion(env, r, 0, dlen, (const jbyte *) d);
    free(b);
    return r;
}

J(jboolean, isPrivatePicture)(ENV, jstring jpath)
{
    char path[4096];
    unsigned char tail[12];
    int r = 0;
    jstr(env, jpath, path, sizeof path);
    FILE *f = path[0] ? fopen(path, "rb") : NULL;
    if (f && !fseek(f, -12, SEEK_END) && fread(tail, 1, 12, f) == 12)
        r = !memcmp(tail + 4, MAGIC, 8) && rd32(tail) <= (unsigned long) ftell(f) - 12;
    if (f)
        fclose(f);
    return r;
}
