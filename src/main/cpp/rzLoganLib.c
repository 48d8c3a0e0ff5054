/*
 * rzLoganLib: the native log writer behind com.rz.gms.logan.sdk.FileLog. A handle holds the log
 * file's path and an in-memory buffer; text is buffered and appended to the file when the buffer
 * would overflow, on flush, on a path change and on release.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct {
    char *path;
    char *buffer;
    size_t size;
    size_t used;
    pthread_mutex_t lock;
} log_writer;

/* Makes every folder above the file, as mkdir -p would. */
static void make_parent_dirs(const char *path) {
    char *copy = strdup(path);
    if (copy == NULL) {
        return;
    }
    for (char *p = copy + 1; *p != '\0'; p++) {
        if (*p == '/') {
            *p = '\0';
            if (mkdir(copy, 0755) != 0 && errno != EEXIST) {
                break;
            }
            *p = '/';
        }
    }
    free(copy);
}

static void append_to_file(const char *path, const char *data, size_t length) {
    if (length == 0) {
        return;
    }
    FILE *file = fopen(path, "ab");
    if (file == NULL) {
        make_parent_dirs(path);
        file = fopen(path, "ab");
    }
    if (file != NULL) {
        fwrite(data, 1, length, file);
        fclose(file);
    }
}

/* Called with the lock held. */
static void flush_buffer(log_writer *writer) {
    append_to_file(writer->path, writer->buffer, writer->used);
    writer->used = 0;
}

static char *copy_string(JNIEnv *env, jstring text) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return copy;
}

JNIEXPORT jlong JNICALL
Java_com_rz_gms_logan_sdk_FileLog_initNative(JNIEnv *env, jclass clazz, jstring buffer_path,
                                             jint buffer_max_size, jstring path, jboolean is_debug) {
    if (path == NULL || buffer_max_size <= 0) {
        return 0;
    }
    log_writer *writer = calloc(1, sizeof(log_writer));
    if (writer == NULL) {
        return 0;
    }
    writer->size = (size_t) buffer_max_size;
    writer->buffer = malloc(writer->size);
    writer->path = copy_string(env, path);
    if (writer->buffer == NULL || writer->path == NULL) {
        free(writer->buffer);
        free(writer->path);
        free(writer);
        return 0;
    }
    pthread_mutex_init(&writer->lock, NULL);
    return (jlong) (intptr_t) writer;
}

JNIEXPORT void JNICALL
Java_com_rz_gms_logan_sdk_FileLog_writeNative(JNIEnv *env, jobject thiz, jlong handle, jstring msg) {
    log_writer *writer = (log_writer *) (intptr_t) handle;
    const char *text = (*env)->GetStringUTFChars(env, msg, NULL);
    size_t length = strlen(text);
    pthread_mutex_lock(&writer->lock);
    if (writer->used + length > writer->size) {
        flush_buffer(writer);
    }
    if (length > writer->size) {
        append_to_file(writer->path, text, length);
    } else {
        memcpy(writer->buffer + writer->used, text, length);
        writer->used += length;
    }
    pthread_mutex_unlock(&writer->lock);
    (*env)->ReleaseStringUTFChars(env, msg, text);
}

JNIEXPORT void JNICALL
Java_com_rz_gms_logan_sdk_FileLog_flushAsyncNative(JNIEnv *env, jobject thiz, jlong handle) {
    log_writer *writer = (log_writer *) (intptr_t) handle;
    pthread_mutex_lock(&writer->lock);
    flush_buffer(writer);
    pthread_mutex_unlock(&writer->lock);
}

JNIEXPORT void JNICALL
Java_com_rz_gms_logan_sdk_FileLog_changeLogPathNative(JNIEnv *env, jobject thiz, jlong handle, jstring path) {
    log_writer *writer = (log_writer *) (intptr_t) handle;
    char *new_path = copy_string(env, path);
    if (new_path == NULL) {
        return;
    }
    pthread_mutex_lock(&writer->lock);
    flush_buffer(writer);
    free(writer->path);
    writer->path = new_path;
    pthread_mutex_unlock(&writer->lock);
}

JNIEXPORT void JNICALL
Java_com_rz_gms_logan_sdk_FileLog_releaseNative(JNIEnv *env, jobject thiz, jlong handle) {
    log_writer *writer = (log_writer *) (intptr_t) handle;
    pthread_mutex_lock(&writer->lock);
    flush_buffer(writer);
    pthread_mutex_unlock(&writer->lock);
    pthread_mutex_destroy(&writer->lock);
    free(writer->buffer);
    free(writer->path);
    free(writer);
}
