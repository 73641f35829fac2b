/* Stand-in for whisper.cpp (C API, see whisper.h): no speech model runs here. Opening needs a
 * readable model file; whisper_full finds the voiced stretches of the PCM (10 ms frames, 300 ms of
 * silence ends one) and makes each a segment whose start is in 10 ms units and whose text names
 * its order and length. Silence gives no segment; the abort callback stops the run. */
#include "whisper.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FRAME 160          /* 10 ms at 16 kHz */
#define VOICED_RMS 0.015f  /* frame loudness that counts as speech */
#define END_FRAMES 30      /* 300 ms of silence ends a segment */

struct segment { int64_t t0; char text[96]; };

struct whisper_context {
    struct segment * segments;
    int count;
};

struct whisper_context_params whisper_context_default_params(void) {
    struct whisper_context_params params = { true };
    return params;
}

struct whisper_context * whisper_init_from_file_with_params(const char * path_model, struct whisper_context_params params) {
    (void) params;
    FILE * model = fopen(path_model, "rb");
    if (!model) return NULL;
    fclose(model);
    return calloc(1, sizeof(struct whisper_context));
}

struct whisper_full_params whisper_full_default_params(enum whisper_sampling_strategy strategy) {
    struct whisper_full_params params;
    memset(&params, 0, sizeof params);
    params.strategy = strategy;
    params.n_threads = 4;
    params.language = "en";
    return params;
}

static void add_segment(struct whisper_context * ctx, int64_t start, int64_t end) {
    struct segment * grown = realloc(ctx->segments, (ctx->count + 1) * sizeof(struct segment));
    if (!grown) return;
    ctx->segments = grown;
    grown[ctx->count].t0 = start;
    snprintf(grown[ctx->count].text, sizeof grown[ctx->count].text, " 말소리 %d번 구간 %lld밀리초",
             ctx->count + 1, (long long) (end - start) * 10);
    ctx->count++;
}

int whisper_full(struct whisper_context * ctx, struct whisper_full_params params, const float * samples, int n_samples) {
    free(ctx->segments);
    ctx->segments = NULL;
    ctx->count = 0;
    int64_t start = -1, end = 0;
    int silent = 0;
    for (int64_t frame = 0; (frame + 1) * FRAME <= n_samples; frame++) {
        if (params.abort_callback && params.abort_callback(params.abort_callback_user_data)) return -6;
        double energy = 0;
        for (int i = 0; i < FRAME; i++) energy += samples[frame * FRAME + i] * samples[frame * FRAME + i];
        if (sqrt(energy / FRAME) >= VOICED_RMS) {
            if (start < 0) start = frame;
            silent = 0;
            end = frame + 1;
        } else if (start >= 0 && ++silent >= END_FRAMES) {
            add_segment(ctx, start, end);
            start = -1;
            silent = 0;
        }
    }
    if (start >= 0) add_segment(ctx, start, end);
    return 0;
}

int whisper_full_n_segments(struct whisper_context * ctx) { return ctx->count; }

int64_t whisper_full_get_segment_t0(struct whisper_context * ctx, int i_segment) { return ctx->segments[i_segment].t0; }

const char * whisper_full_get_segment_text(struct whisper_context * ctx, int i_segment) { return ctx->segments[i_segment].text; }

void whisper_free(struct whisper_context * ctx) {
    if (!ctx) return;
    free(ctx->segments);
    free(ctx);
}
