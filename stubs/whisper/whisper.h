/* Stand-in header for whisper.cpp's C API: only the types, fields and functions that
 * src/main/cpp/dalvavo_speech.c uses. whisper.cpp and its models are served by no registry. */
#ifndef WHISPER_H
#define WHISPER_H

#include <stdbool.h>
#include <stdint.h>

#ifdef __cplusplus
extern "C" {
#endif

struct whisper_context;

struct whisper_context_params {
    bool use_gpu;
};

enum whisper_sampling_strategy {
    WHISPER_SAMPLING_GREEDY,
    WHISPER_SAMPLING_BEAM_SEARCH,
};

typedef bool (*ggml_abort_callback)(void * data);

struct whisper_full_params {
    enum whisper_sampling_strategy strategy;
    int n_threads;
    bool translate;
    bool no_context;
    bool print_special;
    bool print_progress;
    bool print_realtime;
    bool print_timestamps;
    const char * language;
    ggml_abort_callback abort_callback;
    void * abort_callback_user_data;
};

struct whisper_context_params whisper_context_default_params(void);
struct whisper_context * whisper_init_from_file_with_params(const char * path_model, struct whisper_context_params params);
struct whisper_full_params whisper_full_default_params(enum whisper_sampling_strategy strategy);
int whisper_full(struct whisper_context * ctx, struct whisper_full_params params, const float * samples, int n_samples);
int whisper_full_n_segments(struct whisper_context * ctx);
int64_t whisper_full_get_segment_t0(struct whisper_context * ctx, int i_segment);
const char * whisper_full_get_segment_text(struct whisper_context * ctx, int i_segment);
void whisper_free(struct whisper_context * ctx);

#ifdef __cplusplus
}
#endif

#endif
