/*
 * Stand-in for the card engine's native library "getvitaleengine", which can't be had here.
 * It serves BilleoEngineJni's three natives and BleInterface's external functions:
 * gv_CallApi answers with a result built from the request, and every reader, slot, scan and
 * card report that BleInterface hands on reaches the callback set with gv_SetEventCardCallback
 * as an event code (see event_code below). Log lines go to stderr.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jobject event_callback = NULL;

/* Reader states 1..3; slot states 10 + state for CPS, 20 + state for VIT; other reports 30..35. */
enum { EVENT_SCAN_FOUND = 30, EVENT_SCAN_FAILED, EVENT_TRANSMIT_RESPONSE, EVENT_CONTROL_RESPONSE,
       EVENT_CARD_ERROR, EVENT_READER_LIST_ERROR };

static const char *READER_STATES[] = {"CONNECTED", "DISCONNECTED", "SLEEPING"};
static const char *SLOT_STATES[] = {"ABSENT", "PRESENT", "POWERED", "UNPOWERED"};

static int index_of(const char *value, const char **names, int count) {
    for (int i = 0; i < count; i++)
        if (strcmp(value, names[i]) == 0) return i;
    return -1;
}

static void emit(JNIEnv *env, int code) {
    if (event_callback == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, event_callback);
    jmethodID method = (*env)->GetMethodID(env, cls, "eventCard", "(I)V");
    (*env)->CallVoidMethod(env, event_callback, method, code);
}

static int slot_base(JNIEnv *env, jstring slot) {
    const char *name = (*env)->GetStringUTFChars(env, slot, NULL);
    int base = strcmp(name, "CPS") == 0 ? 10 : 20;
    (*env)->ReleaseStringUTFChars(env, slot, name);
    return base;
}

static void log_line(JNIEnv *env, const char *prefix, jstring message) {
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    fprintf(stderr, "%s%s\n", prefix, text);
    (*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT jint JNICALL Java_fr_minetor_pro_billeo_BilleoEngineJni_initJniContext(JNIEnv *env, jclass cls, jobject context) {
    return context == NULL ? 1 : 0;
}

/* Answers {"type": "Result", "result": {"request": <the request as a JSON string>}}; no request throws. */
JNIEXPORT jstring JNICALL Java_fr_minetor_pro_billeo_BilleoEngineJni_gv_1CallApi(JNIEnv *env, jclass cls, jstring message) {
    if (message == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "no request");
        return NULL;
    }
    const char *request = (*env)->GetStringUTFChars(env, message, NULL);
    size_t length = strlen(request);
    char *answer = malloc(length * 2 + 64);
    char *out = answer + sprintf(answer, "{\"type\": \"Result\", \"result\": {\"request\": \"");
    for (size_t i = 0; i < length; i++) {
        if (request[i] == '"' || request[i] == '\\') *out++ = '\\';
        *out++ = request[i];
    }
    strcpy(out, "\"}}");
    (*env)->ReleaseStringUTFChars(env, message, request);
    jstring result = (*env)->NewStringUTF(env, answer);
    free(answer);
    return result;
}

JNIEXPORT void JNICALL Java_fr_minetor_pro_billeo_BilleoEngineJni_gv_1SetEventCardCallback(JNIEnv *env, jclass cls, jobject callback) {
    if (event_callback != NULL) (*env)->DeleteGlobalRef(env, event_callback);
    event_callback = callback == NULL ? NULL : (*env)->NewGlobalRef(env, callback);
}

JNIEXPORT void JNICALL Java_fr_minetor_pro_billeo_BleInterface_updateReaderState(JNIEnv *env, jclass cls, jstring state) {
    const char *name = (*env)->GetStringUTFChars(env, state, NULL);
    int index = index_of(name, READER_STATES, 3);
    (*env)->ReleaseStringUTFChars(env, state, name);
    if (index >= 0) emit(env, 1 + index);
}

JNIEXPORT void JNICALL Java_fr_minetor_pro_billeo_BleInterface_updateSlotState(JNIEnv *env, jclass cls, jstring slot, jstring state, jbyteArray atr) {
    const char *name = (*env)->GetStringUTFChars(env, state, NULL);
    int index = index_of(name, SLOT_STATES, 4);
    (*env)->ReleaseStringUTFChars(env, state, name);
    if (index >= 0) emit(env, slot_base(env, slot) + index);
}

JNIEXPORT void JNICALL Java_fr_minetor_pro_billeo_BleInterface_logQuariTiaMessage(JNIEnv *env, jclass cls, jstring message) {
    log_line(env, "reader: ", message);
}

JNIEXPORT void JNICALL Java_fr_minetor_pro_billeo_BleInterface_logError(JNIEnv *env, jclass cls, jstring message) {
    log_line(env, "error: ", message);
}

JNIEXPORT void JNICALL Java_fr_minetor_pro_billeo_BleInterface_bleItfScanSuccessCallback(JNIEnv *env, jclass cls, jstring address) {
    log_line(env, "reader found: ", address);
    emit(env, EVENT_SCAN_FOUND);
}

JNIEXPORT void JNICALL Java_fr_minetor_pro_billeo_BleInterface_bleItfScanErrorCallback(JNIEnv *env, jclass cls, jint errno_) {
    emit(env, EVENT_SCAN_FAILED);
}

JNIEXPORT void JNICALL Java_fr_minetor_pro_billeo_BleInterface_onReaderListError(JNIEnv *env, jclass cls, jint error, jstring message, jstring detail) {
    log_line(env, "reader list error: ", message);
    emit(env, EVENT_READER_LIST_ERROR);
}

JNIEXPORT void JNICALL Java_fr_minetor_pro_billeo_BleInterface_onReaderOrCardError(JNIEnv *env, jclass cls, jstring slot, jint error, jstring message, jstring detail) {
    log_line(env, "card error: ", message);
    emit(env, EVENT_CARD_ERROR);
}

JNIEXPORT void JNICALL Java_fr_minetor_pro_billeo_BleInterface_onTransmitResponse(JNIEnv *env, jclass cls, jstring slot, jbyteArray response) {
    emit(env, EVENT_TRANSMIT_RESPONSE);
}

JNIEXPORT void JNICALL Java_fr_minetor_pro_billeo_BleInterface_onControlResponse(JNIEnv *env, jclass cls, jbyteArray response) {
    emit(env, EVENT_CONTROL_RESPONSE);
}
