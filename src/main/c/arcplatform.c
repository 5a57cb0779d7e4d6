/*
 * The native library 'arcplatform' (JNI) for arc.platform: file attributes (stat), account and
 * group lookup by id (getpwuid_r/getgrgid_r) and the setuid family. Unix only; the Windows-only
 * arc.platform.windows.Environment natives are in windows_environment.c.
 */
#ifndef _WIN32

#include <jni.h>

#include <errno.h>
#include <grp.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <unistd.h>

/* SystemAccount.STATUS_ACTIVE */
#define STATUS_ACTIVE 1

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
	jclass c = (*env)->FindClass(env, cls);
	if (c != NULL) {
		(*env)->ThrowNew(env, c, msg);
	}
}

static void throwErrno(JNIEnv *env, const char *what, int err) {
	char msg[512];
	snprintf(msg, sizeof(msg), "%s: %s", what, strerror(err));
	throwNew(env, "java/io/IOException", msg);
}

/* A new arc.utils.DateTime for the instant, in milliseconds since the epoch. */
static jobject newDateTime(JNIEnv *env, const struct timespec *ts) {
	jclass c = (*env)->FindClass(env, "arc/utils/DateTime");
	if (c == NULL) {
		return NULL;
	}
	jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(J)V");
	if (init == NULL) {
		return NULL;
	}
	jlong ms = (jlong) ts->tv_sec * 1000 + (jlong) (ts->tv_nsec / 1000000);
	return (*env)->NewObject(env, c, init, ms);
}

static jobject newLong(JNIEnv *env, jlong v) {
	jclass c = (*env)->FindClass(env, "java/lang/Long");
	if (c == NULL) {
		return NULL;
	}
	jmethodID valueOf = (*env)->GetStaticMethodID(env, c, "valueOf", "(J)Ljava/lang/Long;");
	if (valueOf == NULL) {
		return NULL;
	}
	return (*env)->CallStaticObjectMethod(env, c, valueOf, v);
}

/*
 * private native static FileAttributes getFileAttributes(String filePath);
 * The times are the status change (ctime), modification and access times; the group and owner are
 * the numeric ids, as java.lang.Long.
 */
JNIEXPORT jobject JNICALL Java_arc_platform_FileAttributes_getFileAttributes(JNIEnv *env, jclass cls, jstring path) {
	if (path == NULL) {
		throwNew(env, "java/lang/NullPointerException", "path");
		return NULL;
	}
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL) {
		return NULL;
	}
	struct stat st;
	int rc = stat(p, &st);
	int err = errno;
	if (rc != 0) {
		char what[4200];
		snprintf(what, sizeof(what), "stat '%s'", p);
		(*env)->ReleaseStringUTFChars(env, path, p);
		throwErrno(env, what, err);
		return NULL;
	}
	(*env)->ReleaseStringUTFChars(env, path, p);

	jobject ctime = newDateTime(env, &st.st_ctim);
	if (ctime == NULL) return NULL;
	jobject mtime = newDateTime(env, &st.st_mtim);
	if (mtime == NULL) return NULL;
	jobject atime = newDateTime(env, &st.st_atim);
	if (atime == NULL) return NULL;
	jobject gid = newLong(env, (jlong) st.st_gid);
	if (gid == NULL) return NULL;
	jobject uid = newLong(env, (jlong) st.st_uid);
	if (uid == NULL) return NULL;

	jmethodID init = (*env)->GetMethodID(env, cls, "<init>",
			"(Larc/utils/DateTime;Larc/utils/DateTime;Larc/utils/DateTime;Ljava/lang/Object;Ljava/lang/Object;)V");
	if (init == NULL) {
		return NULL;
	}
	return (*env)->NewObject(env, cls, init, ctime, mtime, atime, gid, uid);
}

/* The numeric value of the id (a java.lang.Number, or text holding a number). */
static int idValue(JNIEnv *env, jobject id, jlong *v) {
	if (id == NULL) {
		throwNew(env, "java/lang/NullPointerException", "id");
		return 0;
	}
	jclass num = (*env)->FindClass(env, "java/lang/Number");
	if (num == NULL) {
		return 0;
	}
	if ((*env)->IsInstanceOf(env, id, num)) {
		jmethodID lv = (*env)->GetMethodID(env, num, "longValue", "()J");
		if (lv == NULL) {
			return 0;
		}
		*v = (*env)->CallLongMethod(env, id, lv);
		return !(*env)->ExceptionCheck(env);
	}
	jclass str = (*env)->FindClass(env, "java/lang/String");
	if (str != NULL && (*env)->IsInstanceOf(env, id, str)) {
		const char *s = (*env)->GetStringUTFChars(env, (jstring) id, NULL);
		if (s == NULL) {
			return 0;
		}
		char *end;
		errno = 0;
		long long l = strtoll(s, &end, 10);
		int ok = (*s != '\0' && *end == '\0' && errno == 0);
		(*env)->ReleaseStringUTFChars(env, (jstring) id, s);
		if (ok) {
			*v = (jlong) l;
			return 1;
		}
	}
	throwNew(env, "java/lang/IllegalArgumentException", "The id is not a number");
	return 0;
}

static jobject newAccount(JNIEnv *env, jclass cls, jobject id, const char *name) {
	jstring jname = (*env)->NewStringUTF(env, name);
	if (jname == NULL) {
		return NULL;
	}
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;I)V");
	if (init == NULL) {
		return NULL;
	}
	return (*env)->NewObject(env, cls, init, id, (jstring) NULL, jname, (jint) STATUS_ACTIVE);
}

static size_t bufferSize(int which) {
	long n = sysconf(which);
	return (n > 0) ? (size_t) n : 16384;
}

/* The account (group 0) or group (group 1) with the id; null when there is none. */
static jobject lookupById(JNIEnv *env, jclass cls, jobject id, int group) {
	jlong v;
	if (!idValue(env, id, &v)) {
		return NULL;
	}
	const char *what = group ? "getgrgid_r" : "getpwuid_r";
	size_t size = bufferSize(group ? _SC_GETGR_R_SIZE_MAX : _SC_GETPW_R_SIZE_MAX);
	for (;;) {
		char *buf = malloc(size);
		if (buf == NULL) {
			throwNew(env, "java/lang/OutOfMemoryError", what);
			return NULL;
		}
		struct passwd pw, *pwr = NULL;
		struct group gr, *grr = NULL;
		int rc = group ? getgrgid_r((gid_t) v, &gr, buf, size, &grr) : getpwuid_r((uid_t) v, &pw, buf, size, &pwr);
		if (rc == ERANGE) {
			free(buf);
			size *= 2;
			continue;
		}
		jobject a = NULL;
		if (rc != 0) {
			throwErrno(env, what, rc);
		} else if (pwr != NULL || grr != NULL) {
			a = newAccount(env, cls, id, group ? gr.gr_name : pw.pw_name);
		}
		free(buf);
		return a;
	}
}

/*
 * private native static SystemAccount lookupAccountById(Object id);
 * null when there is no such account.
 */
JNIEXPORT jobject JNICALL Java_arc_platform_SystemAccount_lookupAccountById(JNIEnv *env, jclass cls, jobject id) {
	return lookupById(env, cls, id, 0);
}

/*
 * private native static SystemAccount lookupGroupById(Object id);
 * null when there is no such group.
 */
JNIEXPORT jobject JNICALL Java_arc_platform_SystemAccount_lookupGroupById(JNIEnv *env, jclass cls, jobject id) {
	return lookupById(env, cls, id, 1);
}

/* arc.platform.unix.Unix: true when the call succeeds. */
JNIEXPORT jboolean JNICALL Java_arc_platform_unix_Unix_setuid(JNIEnv *env, jclass cls, jint uid) {
	return setuid((uid_t) uid) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_arc_platform_unix_Unix_seteuid(JNIEnv *env, jclass cls, jint euid) {
	return seteuid((uid_t) euid) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_arc_platform_unix_Unix_setgid(JNIEnv *env, jclass cls, jint gid) {
	return setgid((gid_t) gid) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_arc_platform_unix_Unix_setegid(JNIEnv *env, jclass cls, jint egid) {
	return setegid((gid_t) egid) == 0 ? JNI_TRUE : JNI_FALSE;
}

#endif
