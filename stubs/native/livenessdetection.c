/*
 * Stand-in for the liveness vendor's native frame writer: CameraView.write1, in the library
 * "livenessdetection" that LivenessDetectionHelper.init() loads.
 *
 * Each call takes one NV21 preview frame and appends it to the video fullPath names, and also to
 * the one partialPath names when ifPartial is set. The frame is stored as the preview shows it:
 * CameraView uses the front camera, whose preview is mirrored, so the frame is mirrored and then
 * turned clockwise by orientation (the display orientation). The camera frame is height x width
 * (CameraView passes its frame size crosswise), so with a quarter turn the stored picture is
 * width x height.
 *
 * The videos are uncompressed AVI files: one stream of I420 (YUV 4:2:0) frames at 30 fps (the
 * rate CameraView fixes), no audio, with an index. The layout is fixed, and LivenessDetector
 * reads it back:
 *   0    RIFF size "AVI "
 *   12   LIST 192 "hdrl": avih (frame count at 48, width at 64, height at 68), LIST "strl" with
 *        strh (frame count at 140) and strf (BITMAPINFOHEADER, compression I420)
 *   212  LIST size "movi"
 *   224  frames, each "00dc" size data
 *   then "idx1" with one entry per frame
 * A recording is fp frames. The first frame of a recording starts both files anew: that is when
 * the full video is missing, already holds fp frames, or has another picture size.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>

#define FPS 30
#define MOVI_DATA 224 /* where the first frame chunk starts */

static void put32(FILE *f, long offset, uint32_t value) {
    unsigned char b[4] = {value, value >> 8, value >> 16, value >> 24};
    fseek(f, offset, SEEK_SET);
    fwrite(b, 1, 4, f);
}

static uint32_t get32(FILE *f, long offset) {
    unsigned char b[4] = {0, 0, 0, 0};
    fseek(f, offset, SEEK_SET);
    if (fread(b, 1, 4, f) != 4)
        return 0;
    return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24;
}

static void put_tag(FILE *f, long offset, const char *tag) {
    fseek(f, offset, SEEK_SET);
    fwrite(tag, 1, 4, f);
}

/* Writes the headers of an empty video of w x h frames. */
static void write_header(FILE *f, int w, int h) {
    uint32_t frame_size = w * h * 3 / 2;
    unsigned char zero[MOVI_DATA] = {0};
    fwrite(zero, 1, MOVI_DATA, f);

    put_tag(f, 0, "RIFF");
    put_tag(f, 8, "AVI ");
    put_tag(f, 12, "LIST");
    put32(f, 16, 192);
    put_tag(f, 20, "hdrl");

    put_tag(f, 24, "avih");
    put32(f, 28, 56);
    put32(f, 32, 1000000 / FPS);      /* microseconds per frame */
    put32(f, 36, frame_size * FPS);   /* max bytes per second */
    put32(f, 44, 0x10);               /* AVIF_HASINDEX */
    put32(f, 56, 1);                  /* streams */
    put32(f, 60, frame_size);         /* suggested buffer size */
    put32(f, 64, w);
    put32(f, 68, h);

    put_tag(f, 88, "LIST");
    put32(f, 92, 116);
    put_tag(f, 96, "strl");
    put_tag(f, 100, "strh");
    put32(f, 104, 56);
    put_tag(f, 108, "vids");
    put_tag(f, 112, "I420");
    put32(f, 128, 1);                 /* scale */
    put32(f, 132, FPS);               /* rate: rate / scale frames per second */
    put32(f, 144, frame_size);        /* suggested buffer size */
    put32(f, 148, 0xFFFFFFFF);        /* quality: default */
    put32(f, 160, (uint32_t) h << 16 | w); /* frame rectangle right and bottom */

    put_tag(f, 164, "strf");
    put32(f, 168, 40);
    put32(f, 172, 40);                /* BITMAPINFOHEADER size */
    put32(f, 176, w);
    put32(f, 180, h);
    put32(f, 184, 12 << 16 | 1);      /* planes 1, 12 bits per pixel */
    put_tag(f, 188, "I420");
    put32(f, 192, frame_size);

    put_tag(f, 212, "LIST");
    put32(f, 216, 4);
    put_tag(f, 220, "movi");
}

/* Appends one frame after the ones the file holds, then rewrites the index and the counts. */
static void append_frame(FILE *f, const unsigned char *data, uint32_t size) {
    uint32_t count = get32(f, 48);
    uint32_t chunk = 8 + size;
    uint32_t i;

    put_tag(f, MOVI_DATA + (long) count * chunk, "00dc");
    put32(f, MOVI_DATA + (long) count * chunk + 4, size);
    fwrite(data, 1, size, f);
    count++;

    fwrite("idx1", 1, 4, f);
    unsigned char entry[16];
    uint32_t len = 16 * count;
    unsigned char b[4] = {len, len >> 8, len >> 16, len >> 24};
    fwrite(b, 1, 4, f);
    for (i = 0; i < count; i++) {
        uint32_t offset = 4 + i * chunk; /* from the "movi" tag */
        uint32_t v[3] = {0x10, offset, size}; /* AVIIF_KEYFRAME */
        int k;
        entry[0] = '0'; entry[1] = '0'; entry[2] = 'd'; entry[3] = 'c';
        for (k = 0; k < 3; k++) {
            entry[4 + 4 * k] = v[k];
            entry[5 + 4 * k] = v[k] >> 8;
            entry[6 + 4 * k] = v[k] >> 16;
            entry[7 + 4 * k] = v[k] >> 24;
        }
        fwrite(entry, 1, 16, f);
    }

    put32(f, 4, MOVI_DATA + count * chunk + 8 + 16 * count - 8);
    put32(f, 48, count);
    put32(f, 140, count);
    put32(f, 216, 4 + count * chunk);
    fflush(f);
}

/* Opens path to add to it, or anew (truncated) when fresh is set or the file is missing. */
static FILE *open_video(const char *path, int fresh, int w, int h) {
    FILE *f = fresh ? NULL : fopen(path, "r+b");
    if (f == NULL) {
        f = fopen(path, "w+b");
        if (f != NULL)
            write_header(f, w, h);
    }
    return f;
}

/* Index in a turned pw x ph plane of the point (x, y): mirrored, then turned clockwise. */
static long turned_index(int x, int y, int pw, int ph, int orientation) {
    int mx = pw - 1 - x;
    switch (orientation) {
        case 90:
            return (long) mx * ph + (ph - 1 - y);
        case 180:
            return (long) (ph - 1 - y) * pw + (pw - 1 - mx);
        case 270:
            return (long) (pw - 1 - mx) * ph + y;
        default:
            return (long) y * pw + mx;
    }
}

/* NV21 frame of in_w x in_h (Y plane, then V/U pairs) to a turned I420 frame (Y, U, V planes). */
static void nv21_to_turned_i420(const unsigned char *in, unsigned char *out,
                                int in_w, int in_h, int orientation) {
    int cw = in_w / 2, ch = in_h / 2;
    const unsigned char *vu = in + in_w * in_h;
    unsigned char *u = out + in_w * in_h;
    unsigned char *v = u + cw * ch;
    int x, y;
    for (y = 0; y < in_h; y++)
        for (x = 0; x < in_w; x++)
            out[turned_index(x, y, in_w, in_h, orientation)] = in[y * in_w + x];
    for (y = 0; y < ch; y++)
        for (x = 0; x < cw; x++) {
            long i = turned_index(x, y, cw, ch, orientation);
            v[i] = vu[2 * (y * cw + x)];
            u[i] = vu[2 * (y * cw + x) + 1];
        }
}

JNIEXPORT void JNICALL
Java_org_zenrorel_livenessdetection_ui_CameraView_write1(JNIEnv *env, jobject thiz,
                                                         jbyteArray frame,
                                                         jstring fullPath,
                                                         jstring partialPath,
                                                         jint width,
                                                         jint height,
                                                         jint fp,
                                                         jboolean ifPartial,
                                                         jint orientation) {
    int in_w = height, in_h = width;
    int quarter = orientation == 90 || orientation == 270;
    int out_w = quarter ? in_h : in_w, out_h = quarter ? in_w : in_h;
    uint32_t size = in_w * in_h * 3 / 2;
    const char *full, *partial;
    FILE *ff, *pf;
    int fresh;
    jbyte *in;
    unsigned char *out;

    if ((*env)->GetArrayLength(env, frame) < (jsize) size)
        return;

    full = (*env)->GetStringUTFChars(env, fullPath, NULL);
    partial = (*env)->GetStringUTFChars(env, partialPath, NULL);

    ff = fopen(full, "rb");
    fresh = ff == NULL || get32(ff, 48) >= (uint32_t) fp
            || get32(ff, 64) != (uint32_t) out_w || get32(ff, 68) != (uint32_t) out_h;
    if (ff != NULL)
        fclose(ff);
    if (fresh)
        remove(partial);

    out = malloc(size);
    in = (*env)->GetByteArrayElements(env, frame, NULL);
    nv21_to_turned_i420((const unsigned char *) in, out, in_w, in_h, orientation);
    (*env)->ReleaseByteArrayElements(env, frame, in, JNI_ABORT);

    ff = open_video(full, fresh, out_w, out_h);
    if (ff != NULL) {
        append_frame(ff, out, size);
        fclose(ff);
    }
    if (ifPartial) {
        pf = open_video(partial, 0, out_w, out_h);
        if (pf != NULL) {
            append_frame(pf, out, size);
            fclose(pf);
        }
    }

    free(out);
    (*env)->ReleaseStringUTFChars(env, fullPath, full);
    (*env)->ReleaseStringUTFChars(env, partialPath, partial);
}
