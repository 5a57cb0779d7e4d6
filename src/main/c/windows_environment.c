/*
 * arc.platform.windows.Environment natives for the 'arcplatform' library on Windows: set and
 * append to environment variables of the process. Not built on other platforms.
 */
#ifdef _WIN32

#include <jni.h>
#include <windows.h>
#include <stdlib.h>
#include <wchar.h>

/* The characters of the string, NUL terminated; free with free(). */
static wchar_t *chars(JNIEnv *env, jstring s) {
	jsize len = (*env)->GetStringLength(env, s);
	wchar_t *w = malloc((len + 1) * sizeof(wchar_t));
	if (w == NULL) {
		return NULL;
	}
	(*env)->GetStringRegion(env, s, 0, len, (jchar *) w);
	w[len] = L'\0';
	return w;
}

/* public static native void set(String name, String value); */
JNIEXPORT void JNICALL Java_arc_platform_windows_Environment_set(JNIEnv *env, jclass cls, jstring name, jstring value) {
	wchar_t *n = chars(env, name);
	wchar_t *v = (value == NULL) ? NULL : chars(env, value);
	if (n != NULL) {
		SetEnvironmentVariableW(n, v);
	}
	free(n);
	free(v);
}

/* public static native void append(String name, String value); the parts are separated by ';'. */
JNIEXPORT void JNICALL Java_arc_platform_windows_Environment_append(JNIEnv *env, jclass cls, jstring name, jstring value) {
	wchar_t *n = chars(env, name);
	wchar_t *v = chars(env, value);
	if (n != NULL && v != NULL) {
		DWORD len = GetEnvironmentVariableW(n, NULL, 0);
		if (len == 0) {
			SetEnvironmentVariableW(n, v);
		} else {
			size_t vlen = wcslen(v);
			wchar_t *nv = malloc((len + 1 + vlen) * sizeof(wchar_t));
			if (nv != NULL) {
				DWORD got = GetEnvironmentVariableW(n, nv, len);
				nv[got] = L';';
				wcscpy(nv + got + 1, v);
				SetEnvironmentVariableW(n, nv);
				free(nv);
			}
		}
	}
	free(n);
	free(v);
}

#endif
