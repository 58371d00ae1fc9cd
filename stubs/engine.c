/*
 * Stand-in for the game's native engine (not rebuilt). Built by the Maven build into each module
 * that SService loads. Every native method prints its name and argument through Java's
 * System.out and does nothing else.
 */
#include <jni.h>

static void say(JNIEnv *env, const char *name, jstring arg) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jfieldID outId = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, sys, outId);
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID concat = (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring line = (*env)->NewStringUTF(env, name);
	if (arg != NULL) {
		line = (*env)->CallObjectMethod(env, line, concat, (*env)->NewStringUTF(env, " "));
		line = (*env)->CallObjectMethod(env, line, concat, arg);
	}
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, line);
}

JNIEXPORT void JNICALL Java_com_pelredor_lib_SService_reload(JNIEnv *env, jclass cls, jstring path) {
	say(env, "reload", path);
}

JNIEXPORT void JNICALL Java_com_pelredor_lib_SService_schedule(JNIEnv *env, jclass cls) {
	say(env, "schedule", NULL);
}

JNIEXPORT void JNICALL Java_com_pelredor_lib_SService_breathe(JNIEnv *env, jclass cls) {
	say(env, "breathe", NULL);
}

JNIEXPORT void JNICALL Java_com_pelredor_lib_SUtility_runScript(JNIEnv *env, jclass cls, jstring script) {
	say(env, "runScript", script);
}

JNIEXPORT void JNICALL Java_com_pelredor_lib_SUtility_inputDone(JNIEnv *env, jclass cls, jstring text) {
	say(env, "inputDone", text);
}
