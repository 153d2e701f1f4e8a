/*
 * Stand-in for the native particle library (libnative-particles-lib) that
 * se.prirevo.engine.gfx.particles.NativeParticleSystem loads: a renderer that is not in the tree.
 * It keeps particle systems (with their color) and their emitters by handle; it draws nothing.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int used;
    float color[4];
    int emitterCount;
    char **emitters;
} System;

static System *systems = NULL;
static int systemCount = 0;

static System *lookup(int handle) {
    if (handle < 0 || handle >= systemCount || !systems[handle].used) {
        return NULL;
    }
    return &systems[handle];
}

JNIEXPORT jint JNICALL Java_se_prirevo_engine_gfx_particles_NativeParticleSystem_create(
        JNIEnv *env, jobject self, jstring name, jstring particlesXml, jfloat particleSize) {
    int handle = 0;
    while (handle < systemCount && systems[handle].used) {
        handle++;
    }
    if (handle == systemCount) {
        System *grown = realloc(systems, sizeof(System) * (systemCount + 1));
        if (grown == NULL) {
            return -1;
        }
        systems = grown;
        systemCount++;
    }
    System *s = &systems[handle];
    memset(s, 0, sizeof(System));
    s->used = 1;
    s->color[0] = s->color[1] = s->color[2] = s->color[3] = 1.0f;
    return handle;
}

JNIEXPORT jint JNICALL Java_se_prirevo_engine_gfx_particles_NativeParticleSystem_createEmitter(
        JNIEnv *env, jobject self, jint handle, jstring emitterName) {
    System *s = lookup(handle);
    if (s == NULL || emitterName == NULL) {
        return -1;
    }
    const char *chars = (*env)->GetStringUTFChars(env, emitterName, NULL);
    char **grown = realloc(s->emitters, sizeof(char *) * (s->emitterCount + 1));
    if (grown == NULL) {
        (*env)->ReleaseStringUTFChars(env, emitterName, chars);
        return -1;
    }
    s->emitters = grown;
    s->emitters[s->emitterCount] = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, emitterName, chars);
    return s->emitterCount++;
}

JNIEXPORT void JNICALL Java_se_prirevo_engine_gfx_particles_NativeParticleSystem_scatter(
        JNIEnv *env, jobject self, jint handle, jint emitter, jfloatArray matrix) {
    /* Nothing to place: no particles are simulated. */
}

JNIEXPORT void JNICALL Java_se_prirevo_engine_gfx_particles_NativeParticleSystem_fire(
        JNIEnv *env, jobject self, jint handle, jint emitter, jfloatArray matrix) {
    /* Nothing to emit: no particles are simulated. */
}

JNIEXPORT void JNICALL Java_se_prirevo_engine_gfx_particles_NativeParticleSystem_setColor(
        JNIEnv *env, jobject self, jint handle, jfloatArray rgba) {
    System *s = lookup(handle);
    if (s != NULL && rgba != NULL && (*env)->GetArrayLength(env, rgba) >= 4) {
        (*env)->GetFloatArrayRegion(env, rgba, 0, 4, s->color);
    }
}

JNIEXPORT void JNICALL Java_se_prirevo_engine_gfx_particles_NativeParticleSystem_render(
        JNIEnv *env, jobject self, jint handle, jfloatArray projection) {
    /* Draws nothing. */
}

JNIEXPORT void JNICALL Java_se_prirevo_engine_gfx_particles_NativeParticleSystem_destroy(
        JNIEnv *env, jobject self, jint handle) {
    System *s = lookup(handle);
    if (s == NULL) {
        return;
    }
    for (int i = 0; i < s->emitterCount; i++) {
        free(s->emitters[i]);
    }
    free(s->emitters);
    memset(s, 0, sizeof(System));
}
