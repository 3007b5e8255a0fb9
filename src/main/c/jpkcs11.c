/*
 * The native part of com.ibm.pkcs11.nat.NativePKCS11: loads a PKCS #11
 * module with dlopen and calls its C API through the function list that
 * C_GetFunctionList hands back (the long that NativePKCS11 keeps as
 * functionList).
 */
#include <dlfcn.h>
#include <stdint.h>
#include <string.h>
#include <jni.h>
#include <p11-kit/pkcs11.h>

#define WRAPPER_VERSION 0x0100
#define WRAPPER_VERSION_STRING "1.00"

static void throwReason(JNIEnv *env, const char *reason)
{
    jclass cls = (*env)->FindClass(env, "com/ibm/pkcs11/PKCS11Exception");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, reason);
}

/* Throws a PKCS11Exception carrying rv unless rv is CKR_OK; returns rv. */
static CK_RV check(JNIEnv *env, CK_RV rv)
{
    if (rv != CKR_OK) {
        jclass cls = (*env)->FindClass(env, "com/ibm/pkcs11/PKCS11Exception");
        jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
        (*env)->Throw(env, (jthrowable) (*env)->NewObject(env, cls, init, (jlong) rv));
    }
    return rv;
}

static CK_FUNCTION_LIST_PTR functions(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetFieldID(env, cls, "functionList", "J");
    CK_FUNCTION_LIST_PTR list = (CK_FUNCTION_LIST_PTR) (intptr_t) (*env)->GetLongField(env, self, fid);

    if (list == NULL)
        throwReason(env, "no module loaded");
    return list;
}

/* A blank-padded field of the C API as a Java string, without the padding. */
static jstring padded(JNIEnv *env, const CK_UTF8CHAR *text, size_t len)
{
    char buf[65];
    while (len > 0 && text[len - 1] == ' ')
        len--;
    memcpy(buf, text, len);
    buf[len] = 0;
    return (*env)->NewStringUTF(env, buf);
}

static jint version(CK_VERSION v)
{
    return (v.major << 8) | v.minor;
}

static jobject slot(JNIEnv *env, CK_SLOT_ID id)
{
    jclass cls = (*env)->FindClass(env, "com/ibm/pkcs11/PKCS11Slot");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
    return (*env)->NewObject(env, cls, init, (jlong) id);
}

JNIEXPORT jlong JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_loadPKCS11Library(JNIEnv *env, jclass cls, jstring library)
{
    const char *path = (*env)->GetStringUTFChars(env, library, NULL);
    void *handle = dlopen(path, RTLD_NOW);
    CK_C_GetFunctionList getFunctionList;
    CK_FUNCTION_LIST_PTR list = NULL;

    (*env)->ReleaseStringUTFChars(env, library, path);
    if (handle == NULL) {
        throwReason(env, dlerror());
        return 0;
    }
    getFunctionList = (CK_C_GetFunctionList) dlsym(handle, "C_GetFunctionList");
    if (getFunctionList == NULL) {
        throwReason(env, dlerror());
        dlclose(handle);
        return 0;
    }
    if (check(env, getFunctionList(&list)) != CKR_OK)
        return 0;
    return (jlong) (intptr_t) list;
}

JNIEXPORT jint JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_dllversion(JNIEnv *env, jclass cls)
{
    return WRAPPER_VERSION;
}

JNIEXPORT void JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_libInitialize(JNIEnv *env, jobject self)
{
    CK_FUNCTION_LIST_PTR f = functions(env, self);

    if (f != NULL)
        check(env, f->C_Initialize(NULL));
}

/* initArgs: null, or a Number holding the flags of CK_C_INITIALIZE_ARGS. */
JNIEXPORT void JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_libInitializeArgs(JNIEnv *env, jobject self, jobject initArgs)
{
    CK_FUNCTION_LIST_PTR f = functions(env, self);
    CK_C_INITIALIZE_ARGS args;

    if (f == NULL)
        return;
    if (initArgs == NULL) {
        check(env, f->C_Initialize(NULL));
        return;
    }
    memset(&args, 0, sizeof args);
    args.flags = (*env)->CallIntMethod(env, initArgs,
        (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Number"), "intValue", "()I"));
    check(env, f->C_Initialize(&args));
}

JNIEXPORT void JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_libFinalize(JNIEnv *env, jobject self)
{
    CK_FUNCTION_LIST_PTR f = functions(env, self);

    if (f != NULL)
        check(env, f->C_Finalize(NULL));
}

JNIEXPORT jobject JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_getInfo(JNIEnv *env, jobject self)
{
    CK_FUNCTION_LIST_PTR f = functions(env, self);
    CK_INFO info;
    jclass cls;
    jmethodID init;

    if (f == NULL || check(env, f->C_GetInfo(&info)) != CKR_OK)
        return NULL;
    cls = (*env)->FindClass(env, "com/ibm/pkcs11/nat/NativePKCS11Info");
    init = (*env)->GetMethodID(env, cls, "<init>",
        "(ILjava/lang/String;ILjava/lang/String;ILjava/lang/String;)V");
    return (*env)->NewObject(env, cls, init, version(info.cryptokiVersion),
        padded(env, info.manufacturerID, sizeof info.manufacturerID), (jint) info.flags,
        padded(env, info.libraryDescription, sizeof info.libraryDescription),
        version(info.libraryVersion), (*env)->NewStringUTF(env, WRAPPER_VERSION_STRING));
}

JNIEXPORT jobjectArray JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_getSlotList(JNIEnv *env, jobject self, jboolean tokenPresent)
{
    CK_FUNCTION_LIST_PTR f = functions(env, self);
    CK_ULONG count = 0, i;
    jobjectArray result;

    if (f == NULL || check(env, f->C_GetSlotList(tokenPresent, NULL, &count)) != CKR_OK)
        return NULL;
    CK_SLOT_ID ids[count + 1];
    if (check(env, f->C_GetSlotList(tokenPresent, ids, &count)) != CKR_OK)
        return NULL;
    result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "com/ibm/pkcs11/PKCS11Slot"), NULL);
    for (i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, result, i, slot(env, ids[i]));
    return result;
}

JNIEXPORT jobject JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_waitForSlotEvent(JNIEnv *env, jobject self, jboolean noWait)
{
    CK_FUNCTION_LIST_PTR f = functions(env, self);
    CK_SLOT_ID id;
    CK_RV rv;

    if (f == NULL)
        return NULL;
    rv = f->C_WaitForSlotEvent(noWait ? CKF_DONT_BLOCK : 0, &id, NULL);
    if (rv == CKR_NO_EVENT)
        return NULL;
    if (check(env, rv) != CKR_OK)
        return NULL;
    return slot(env, id);
}
