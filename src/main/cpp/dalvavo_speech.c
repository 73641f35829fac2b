// JNI bridge of WhisperSpeech to whisper.cpp's C API: open and close a model, transcribe float PCM
// as Korean into "<start in 10 ms units>\t<text>" lines, and abort a running transcription.
#include <jni.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "whisper.h"

static atomic_bool abort_requested;

static bool should_abort(void * data) {
    (void) data;
    return atomic_load(&abort_requested);
}

JNIEXPORT jlong JNICALL Java_com_dalvavo_meet_WhisperSpeech_open(JNIEnv * env, jclass cls, jstring model) {
    (void) cls;
    const char * path = (*env)->GetStringUTFChars(env, model, NULL);
    if (!path) return 0;
    struct whisper_context_params params = whisper_context_default_params();
    params.use_gpu = false;
    struct whisper_context * ctx = whisper_init_from_file_with_params(path, params);
    (*env)->ReleaseStringUTFChars(env, model, path);
    return (jlong) (intptr_t) ctx;
}

// The text is whisper's UTF-8, which is handed to Java as bytes: NewStringUTF takes modified UTF-8.
static jstring utf8_string(JNIEnv * env, const char * text, size_t length) {
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) length);
    if (!bytes) return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) length, (const jbyte *) text);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = string ? (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V") : NULL;
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    if (!init || !charset) return NULL;
    return (jstring) (*env)->NewObject(env, string, init, bytes, charset);
}

JNIEXPORT jstring JNICALL Java_com_dalvavo_meet_WhisperSpeech_transcribe(JNIEnv * env, jclass cls, jlong handle, jfloatArray pcm) {
    (void) cls;
    struct whisper_context * ctx = (struct whisper_context *) (intptr_t) handle;
    if (!ctx || !pcm) return NULL;
    jsize count = (*env)->GetArrayLength(env, pcm);
    jfloat * samples = (*env)->GetFloatArrayElements(env, pcm, NULL);
    if (!samples) return NULL;
    struct whisper_full_params params = whisper_full_default_params(WHISPER_SAMPLING_GREEDY);
    params.language = "ko";
    params.translate = false;
    params.no_context = true;
    params.n_threads = 4;
    params.print_special = false;
    params.print_progress = false;
    params.print_realtime = false;
    params.print_timestamps = false;
    params.abort_callback = should_abort;
    params.abort_callback_user_data = NULL;
    int failed = whisper_full(ctx, params, samples, count);
    (*env)->ReleaseFloatArrayElements(env, pcm, samples, JNI_ABORT);
    if (failed) return NULL;
    size_t length = 0, capacity = 1024;
    char * out = malloc(capacity);
    if (!out) return NULL;
    int segments = whisper_full_n_segments(ctx);
    for (int i = 0; i < segments; i++) {
        const char * text = whisper_full_get_segment_text(ctx, i);
        char start[24];
        int head = snprintf(start, sizeof start, "%lld\t", (long long) whisper_full_get_segment_t0(ctx, i));
        size_t size = strlen(text), need = length + head + size + 1;
        if (need > capacity) {
            while (need > capacity) capacity *= 2;
            char * grown = realloc(out, capacity);
            if (!grown) { free(out); return NULL; }
            out = grown;
        }
        memcpy(out + length, start, head); length += head;
        memcpy(out + length, text, size); length += size;
        out[length++] = '\n';
    }
    jstring result = utf8_string(env, out, length);
    free(out);
    return result;
}

JNIEXPORT void JNICALL Java_com_dalvavo_meet_WhisperSpeech_requestAbort(JNIEnv * env, jclass cls) {
    (void) env; (void) cls;
    atomic_store(&abort_requested, true);
}

JNIEXPORT void JNICALL Java_com_dalvavo_meet_WhisperSpeech_resetAbort(JNIEnv * env, jclass cls) {
    (void) env; (void) cls;
    atomic_store(&abort_requested, false);
}

JNIEXPORT void JNICALL Java_com_dalvavo_meet_WhisperSpeech_close(JNIEnv * env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    whisper_free((struct whisper_context *) (intptr_t) handle);
}
