/*
 * libappconsts: AppConsts.getAppLicenseKey の実装。
 * アプリの Play ライセンスキーはこのライブラリに置かれるが、このリポジトリはキーを持たない。
 * 空文字を返す。
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_jp_valdefen_quizwiz_AppConsts_getAppLicenseKey(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, "");
}
