/*
 * Stand-in for the app's phrase-editing native library libts_edit. Its natives (PhraseEdit,
 * PhraseLearn, Sim2TradActivity.s2t, InmdListEdit.gtabCname, GcinTools.setGcinFileTs, ...) live in
 * engine.c, built as libgcinimclient.so; this library only depends on it (DT_NEEDED, rpath
 * $ORIGIN), so the JVM finds those Java_* symbols when only libts_edit is loaded, and both
 * libraries share one engine state when both are.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
